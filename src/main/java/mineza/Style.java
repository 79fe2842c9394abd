/*
 * Holds the visual attributes of a report item read from a style node, together with static
 * helpers for numbers, colours, gradients and number formatting. initialize overwrites only the
 * attributes the node sets, so a derived style is made by cloning a base style and calling
 * initialize with the derived node. The clone is shallow and shares Font and Border objects with
 * its base. This class always replaces those objects and never changes them.
 */
package mineza;

import ixsarex.Resource;
import ixsarex.Utils;
import freelance.cApplet;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Styl polozek reportu z uzlu style...{ color bgcolor font fontSize bold italic border borderColor
 * padding antiAliasing }. Barva je #rrggbb, bgcolor muze mit predponu prechodu &gt; &lt; ^ v.
 */
public class Style implements Cloneable {
	public static Border emptyLabelBorder = BorderFactory.createEmptyBorder(0, 2, 0, 2);
	public static Border emptyTextAreaBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);

	public Color foreground, background;
	/**
	 * Holds colorGradient's code: 0 means no gradient, ±1 horizontal and ±2 vertical.
	 */
	public int backgroundGradient;
	public Font font;
	public Border border, paddingBorder;
	public boolean antiAliasing;

	public Style(Renderer r, Resource res) {
		initialize(r, res);
	}

	/**
	 * Polozky uzlu prepisi dosavadni hodnoty (u odvozeneho stylu ty ze zakladu).
	 */
	public void initialize(Renderer r, Resource res) {
		String s = res.get("color");
		if (s != null) {
			foreground = string2color(s);
		}
		s = res.get("bgcolor");
		if (s != null) {
			background = string2color(s);
			backgroundGradient = colorGradient(s);
		}
		String name = res.get("font"), size = res.get("fontSize"), bold = res.get("bold"), italic = res.get("italic");
		if (name != null || size != null || bold != null || italic != null) {
			// Changes start from this style's own font, or from the renderer's font if it has
			// none, so a node that sets only bold keeps the name and size. For example a plain
			// 10-point base with bold=Y becomes bold 10-point. bold=N clears only the BOLD bit.
			Font f = font != null ? font : r.getFont();
			int style = f.getStyle();
			if (bold != null) {
				style = "Y".equals(bold) ? style | Font.BOLD : style & ~Font.BOLD;
			}
			if (italic != null) {
				style = "Y".equals(italic) ? style | Font.ITALIC : style & ~Font.ITALIC;
			}
			font = new Font(name != null ? name : f.getName(), style, size != null ? string2int(size) : f.getSize());
		}
		s = res.get("border");
		if (s != null) {
			int w = string2int(s);
			s = res.get("borderColor");
			// A width of zero or less sets border to null, which removes a border inherited from
			// the base. Without borderColor the line is black.
			border = w > 0 ? BorderFactory.createLineBorder(s != null ? string2color(s) : Color.black, w) : null;
		}
		s = res.get("padding");
		if (s != null) {
			int p = string2int(s);
			paddingBorder = BorderFactory.createEmptyBorder(p, p, p, p);
		}
		s = res.get("antiAliasing");
		if (s != null) {
			antiAliasing = "Y".equals(s);
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public static int string2int(String s) {
		return Utils.string2int(s);
	}

	public static double string2double(String s) {
		return Utils.string2double(s);
	}

	/**
	 * "#rrggbb", uvodni znaky &lt; &gt; ^ v # se preskoci; "#0" je cerna.
	 */
	public static Color string2color(String colstr) {
		Color col = null;
		if (colstr != null && colstr.length() != 0) {
			int i = 0;
			// All leading gradient marks and '#' characters are skipped and one '#' is put back,
			// so "rrggbb", "#rrggbb" and ">#rrggbb" decode alike. A remainder that is not hex
			// makes Color.decode throw NumberFormatException.
			while (i < colstr.length() && "<>^v#".indexOf(colstr.charAt(i)) != -1) {
				i++;
			}
			col = Color.decode("#" + colstr.substring(i));
		}
		return col;
	}

	/**
	 * @return 1 vodorovne, 2 svisle od barvy k bile; zaporne od bile k barve; 0 bez prechodu
	 */
	public static int colorGradient(String colstr) {
		if (colstr == null || colstr.length() == 0) {
			return 0;
		}
		int i = "><^v".indexOf(colstr.charAt(0));
		// Only the first character is checked. For example "^#rrggbb" gives index 2, which maps to
		// 2 (vertical, from the colour to white), and "<" gives -1 (horizontal, from white to the
		// colour).
		return i < 0 ? 0 : new int[] {1, -1, 2, -2}[i];
	}

	/**
	 * Skupiny po trech cislicich oddeli sep, desetinna mista se doplni nebo useknou (cApplet.formatDoubleString).
	 */
	public static String formatDoubleString(String p, int decimals, String sep) {
		return cApplet.formatDoubleString(p, decimals, sep);
	}

	/**
	 * Vyplni obdelnik barvou c, s prechodem k bile podle gradient (viz colorGradient).
	 */
	public static void gradientRect(Graphics2D g, int x, int y, int w, int h, Color c, int gradient) {
		// The previous Paint is saved because both setColor and setPaint replace it; restoring it
		// leaves the caller's graphics as they were.
		Paint p = g.getPaint();
		if (gradient == 0) {
			g.setColor(c);
		} else {
			boolean vertical = gradient == 2 || gradient == -2;
			Color c1 = gradient > 0 ? c : Color.white, c2 = gradient > 0 ? Color.white : c;
			// The gradient runs across the whole rectangle, top edge to bottom edge when vertical
			// and left edge to right edge otherwise.
			g.setPaint(vertical ? new GradientPaint(x, y, c1, x, y + h, c2) : new GradientPaint(x, y, c1, x + w, y, c2));
		}
		g.fillRect(x, y, w, h);
		g.setPaint(p);
	}
}
