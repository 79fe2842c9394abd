/*
 * String, number and dialog helpers. Number parsing never throws: string2int falls back to
 * string2double. string2double tries Java syntax first, then the format given to setNumberFormat,
 * and returns 0 when both fail. All dialogs take okFrame as parent.
 */
package ixsarex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/** Pomocne funkce: retezce, cisla a standardni dialogy
*/
public class Utils {
	/** Rodic vsech standardnich dialogu
	*/
	public static Component okFrame;
	/** Kdo zpracuje prikaz {{cmd:arg}} z tlacitka "OK+více informací"
	*/
	public static StdDlgCmdHandler stdDlgCmdHandler;
	/**
	 * Null until setNumberFormat is called; the fallback parse then throws and string2double
	 * returns 0.
	 */
	static NumberFormat numberFormat;

	public interface StdDlgCmdHandler {
		public void stdDlgCmdHandle(String s);
	}

	public static final boolean nullStr(String s) {
		return s == null || s.length() == 0;
	}

	public static final String defStr(String s) {
		return s != null ? s : "";
	}

	/** Rozdeli retezec podle oddelovace (i vice znaku), prazdne polozky zustavaji
	@return null pro null
	*/
	public static final String[] strTokenize(String src, String delim) {
		if (src == null) return null;
		// An empty delimiter gives the whole source as the single element.
		if (nullStr(delim)) return new String[] {src};
		ArrayList list = new ArrayList();
		int pos = 0, a;
		// Every match closes a token, empty ones included: "a,,b" split on "," gives "a", "", "b".
		while ((a = src.indexOf(delim, pos)) >= 0) {
			list.add(src.substring(pos, a));
			pos = a + delim.length();
		}
		list.add(src.substring(pos));
		return (String[]) list.toArray(new String[list.size()]);
	}

	public static final String strReplace(String src, String pattern, String replace) {
		// An empty pattern would match at pos forever without advancing, so the source is returned
		// unchanged.
		if (src == null || nullStr(pattern)) return src;
		StringBuffer sb = new StringBuffer();
		int pos = 0, a;
		while ((a = src.indexOf(pattern, pos)) >= 0) {
			// A null replacement counts as "", so each match is removed.
			sb.append(src.substring(pos, a)).append(defStr(replace));
			pos = a + pattern.length();
		}
		return sb.append(src.substring(pos)).toString();
	}

	/** @return 0 pro neplatne cislo
	*/
	public static final int string2int(String s) {
		try {
			// Null input throws here and ends at 0. Decimals fail parseInt and are truncated
			// toward zero, so "12,7" gives 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return (int) string2double(s);
		}
	}

	public static final String int2string(int i) {
		return Integer.toString(i);
	}

	/** Desetinna tecka i carka, mezery se vynechavaji
	@return 0 pro neplatne cislo
	*/
	public static final double string2double(String s) {
		if (nullStr(s)) return 0;
		try {
			// Commas become points and spaces are dropped, so "1 234,5" parses as 1234.5.
			// "1,234.5" becomes "1.234.5", fails, and goes to numberFormat.
			return Double.parseDouble(strReplace(s.replace(',', '.'), " ", "").trim());
		} catch (Exception e) {
			try {
				return numberFormat.parse(s.trim()).doubleValue();
			} catch (Exception e2) {
				return 0;
			}
		}
	}

	public static void setNumberFormat(NumberFormat nf) {
		numberFormat = nf;
	}

	public static void center(Component c) {
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize(), d = c.getSize();
		// A component larger than the screen is pinned at 0 instead of getting a negative
		// position.
		c.setLocation(Math.max(0, (scr.width - d.width) / 2), Math.max(0, (scr.height - d.height) / 2));
	}

	/** Zprava s tlacitkem OK; text zacinajici {{cmd:arg}} prida tlacitko "OK+více informací",
	ktere preda cmd:arg do stdDlgCmdHandler
	@return cislo stisknuteho tlacitka
	*/
	public static int okBox(String msg, String title) {
		msg = defStr(msg);
		String cmd = null;
		int a;
		// Only a leading {{...}} counts: "{{help:x}}Text" yields cmd "help:x" and the message
		// "<html>Text", so the rest renders as HTML.
		if (msg.startsWith("{{") && (a = msg.indexOf("}}")) > 0) {
			cmd = msg.substring(2, a);
			msg = msg.substring(a + 2);
			if (!msg.startsWith("<html>")) msg = "<html>" + msg;
		}
		// With no command or no handler, the plain dialog is shown and 0 is returned whatever the
		// user does.
		if (cmd == null || stdDlgCmdHandler == null) {
			JOptionPane.showMessageDialog(okFrame, msg, title, JOptionPane.INFORMATION_MESSAGE);
			return 0;
		}
		Object[] options = {"OK", "OK+více informací"};
		int ret = JOptionPane.showOptionDialog(okFrame, msg, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
		// ret is 0 for OK, 1 for the extra button and -1 when the dialog is closed. The command
		// runs only for 1, after the dialog has closed.
		if (ret == 1) stdDlgCmdHandler.stdDlgCmdHandle(cmd);
		return ret;
	}

	public static class StdDialog {
		public static boolean yesNo(String s) {
			// Closing the dialog counts as no.
			return JOptionPane.showConfirmDialog(okFrame, s, "Dotaz", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		}

		/** @return 0 ano, 1 ne, 2 nebo -1 zrusit
		*/
		public static int yesNoCancel(String s) {
			return JOptionPane.showConfirmDialog(okFrame, s, "Dotaz", JOptionPane.YES_NO_CANCEL_OPTION);
		}

		public static void error(String s) {
			JOptionPane.showMessageDialog(okFrame, s, "Chyba", JOptionPane.ERROR_MESSAGE);
		}

		public static void warn(String s) {
			JOptionPane.showMessageDialog(okFrame, s, "Upozornění", JOptionPane.WARNING_MESSAGE);
		}
	}
}
