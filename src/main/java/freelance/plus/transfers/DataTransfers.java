package freelance.plus.transfers;

import ixsarex.IxsaRex;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractAction;

import freelance.cApplet;
import freelance.cUniEval;

/** Prenosy dat: radky do souboru a schranky (CSV s carkou, jinak tabulatory) a zpet,
vystup serveru do souboru, soubory pretazene na formular a databaze dokumentu (uloha <APP>.wcm)
*/
public class DataTransfers {
	/** Vazba priloh na zaznam formulare (parametry oddelene \u0007)
	*/
	public interface WCM_AttachmentHost {
		String WCM_getBINDS();
	}

	public interface Drop {
		boolean drop(cDropTarget dt);
	}

	public static void writeToCSVFile(File f, Freelance.BrowseExporter src, boolean titles) throws IOException {
		writeToFile(f, src, ",", titles);
	}

	public static void writeToTabedFile(File f, Freelance.BrowseExporter src, boolean titles) throws IOException {
		writeToFile(f, src, "\t", titles);
	}

	static void writeToFile(File f, Freelance.BrowseExporter src, String sep, boolean titles) throws IOException {
		try (Writer w = new FileWriter(f)) {
			write(w, src, sep, titles);
		}
	}

	/** Zapise (nazvy sloupcu a) radky; hodnotu s oddelovacem, uvozovkou nebo koncem radku da do uvozovek
	*/
	static void write(Writer w, Freelance.BrowseExporter src, String sep, boolean titles) throws IOException {
		for (String[] row = titles ? src.getTitles() : src.nextRow(); row != null; row = src.nextRow()) {
			for (int i = 0; i < row.length; i++) {
				String v = cApplet.defStr(row[i]);
				if (v.indexOf(sep) != -1 || v.indexOf('"') != -1 || v.indexOf('\n') != -1 || v.indexOf('\r') != -1) {
					v = '"' + cApplet.strReplace(v, "\"", "\"\"") + '"';
				}
				w.write(i > 0 ? sep + v : v);
			}
			w.write(System.lineSeparator());
		}
	}

	/** Export (BrowseExporter) do schranky, nebo import textu ze schranky (BrowseImporter, radek nazvu sloupcu pozna sam)
	*/
	public static void processClipboard(Object o, boolean csv, boolean titles) {
		String sep = csv ? "," : "\t";
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (o instanceof Freelance.BrowseExporter) {
				StringWriter w = new StringWriter();
				write(w, (Freelance.BrowseExporter) o, sep, titles);
				StringSelection s = new StringSelection(w.toString());
				cb.setContents(s, s);
			} else {
				transfer(new FileReader(new BufferedReader(new StringReader((String) cb.getData(DataFlavor.stringFlavor))), sep), (Freelance.BrowseImporter) o);
			}
		} catch (Exception e) {
			cApplet.handleException(e);
		}
	}

	public static void transfer(FileReader src, Freelance.BrowseImporter dst) {
		try {
			for (String[] row; (row = src.nextRow()) != null && dst.putRow(row);) {
			}
		} catch (IOException e) {
			cApplet.handleException(e);
		}
	}

	/** Cteni radku textu s oddelovacem (zapis viz write)
	*/
	public static class FileReader {
		String file, sep;
		BufferedReader in;

		public FileReader(String file, String sep) {
			this.file = file;
			this.sep = sep;
		}

		FileReader(BufferedReader in, String sep) {
			this.in = in;
			this.sep = sep;
		}

		public String[] nextRow() throws IOException {
			if (in == null) {
				in = new BufferedReader(new java.io.FileReader(file));
			}
			String line = in.readLine();
			if (line == null) {
				in.close();
				return null;
			}
			List row = new ArrayList();
			StringBuffer v = new StringBuffer();
			boolean quoted = false;
			for (int i = 0;; i++) {
				if (i == line.length()) {
					if (!quoted || (line = in.readLine()) == null) {
						break;
					}
					v.append('\n');
					i = -1;
				} else if (quoted && line.charAt(i) == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						v.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else if (!quoted && line.charAt(i) == '"' && v.length() == 0) {
					quoted = true;
				} else if (!quoted && line.startsWith(sep, i)) {
					row.add(v.toString());
					v.setLength(0);
					i += sep.length() - 1;
				} else {
					v.append(line.charAt(i));
				}
			}
			row.add(v.toString());
			return (String[]) row.toArray(new String[row.size()]);
		}
	}

	/** Stahne URL (tvar jako pro cApplet.getURL) do souboru
	*/
	public static boolean copyURLIntoFile(String url, String file) {
		try (InputStream in = cApplet.getURL(url).openStream()) {
			Files.copy(in, Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			cApplet.handleException(e);
			return false;
		}
	}

	/** Soubory pretazene na target preda handler.drop
	*/
	public static void regDrop(Component target, Drop handler) {
		new cDropTarget(target, handler);
	}

	public static class cDropTarget extends DropTarget {
		Drop handler;
		File[] files;

		cDropTarget(Component c, Drop handler) {
			super(c, DnDConstants.ACTION_COPY, null);
			this.handler = handler;
		}

		public void drop(DropTargetDropEvent e) {
			if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				e.rejectDrop();
				return;
			}
			e.acceptDrop(DnDConstants.ACTION_COPY);
			try {
				files = (File[]) ((List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)).toArray(new File[0]);
				e.dropComplete(handler.drop(this));
			} catch (Exception x) {
				e.dropComplete(false);
				cApplet.handleException(x);
			}
		}

		public File[] getFileList() {
			return files;
		}
	}

	/** Databaze dokumentu je, pokud ji hlasi parametry serveru (WCM=Y)
	*/
	public static boolean WCM_available() {
		return cApplet.ixsaRex() != null && cUniEval.parameters != null && "Y".equals(cUniEval.parameters.get("WCM"));
	}

	/** Zapise soubor do databaze dokumentu jako prilohu zaznamu binds
	*/
	public static boolean WCM_attachFile(File f, String binds) {
		try {
			String data = Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
			return cApplet.ixsaRex().ixsarex("wcm", "_act=1" + cApplet.HTTPdelimiter + "Name=" + IxsaRex.string2WEB(f.getName())
					+ (cApplet.nullStr(binds) ? "" : cApplet.HTTPdelimiter + binds) + cApplet.HTTPdelimiter + "Data=" + IxsaRex.string2WEB(data)) != null;
		} catch (IOException e) {
			cApplet.handleException(e);
			return false;
		}
	}

	/** Akce databaze dokumentu: 1 vlozi vybrane soubory (prilohy hostu, je-li WCM_AttachmentHost),
	3 hleda text, jinak prehled; folder je slozka databaze (0 = vse)
	*/
	public static class WCMExecAction extends AbstractAction {
		Object host;
		int act, folder;

		public WCMExecAction() {
			this(null, 0, 0);
		}

		public WCMExecAction(Object host, int act, int folder) {
			super(act == 1 ? "Vložit soubory..." : act == 3 ? "Hledat..." : "Přehled dokumentů");
			this.host = host;
			this.act = act;
			this.folder = folder;
		}

		public void actionPerformed(ActionEvent e) {
			String p = "_act=" + act + cApplet.HTTPdelimiter + "_folder=" + folder;
			if (act == 1) {
				File[] files = cApplet.openFilesDlg(null, false, true);
				if (files == null) {
					return;
				}
				String binds = host instanceof WCM_AttachmentHost ? ((WCM_AttachmentHost) host).WCM_getBINDS() : null;
				int n = 0;
				for (int i = 0; i < files.length; i++) {
					if (WCM_attachFile(files[i], binds)) {
						n++;
					}
				}
				cUniEval.form_nofifyAttachments(n);
			} else if (act != 3) {
				cApplet.openIxsaRexDocument("wcm", p);
			} else if (cApplet.instance().inputBox("Hledaný text", "Databáze dokumentů")) {
				cApplet.openIxsaRexDocument("wcm", p + cApplet.HTTPdelimiter + "Text=" + IxsaRex.string2WEB(cApplet.instance().inputString()));
			}
		}
	}
}
