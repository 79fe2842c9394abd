/*
 * Maps AWT fonts to iText BaseFonts in the Cp1250 encoding and back. awtToPdf sorts a family into
 * one of three kinds (sans, serif, monospaced) and combines the kind with the bold and italic bits
 * into a cache key. On a cache miss it tries that kind's TrueType files in every directory of DIRS
 * and embeds the first file it finds; if none exists it uses the matching built-in PDF font. Each
 * key is created at most once per mapper. pdfToAwt reverses the guess, working from the PostScript
 * name.
 */
package mineza;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;

import java.awt.Font;
import java.io.File;
import java.util.HashMap;

/**
 * Pisma AWT do PDF v kodovani Cp1250 (cestina): TrueType ze systemu vlozene do PDF,
 * jinak vestavene pismo PDF (Helvetica, Times, Courier).
 */
public class FontMapper1250 implements FontMapper {
	// [druh: bezpatkove, patkove, neproporcionalni][styl AWT: PLAIN, BOLD, ITALIC, BOLD|ITALIC]
	static final String[][] BUILTIN = {
		{"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"},
		{"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"},
		{"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"}};
	/**
	 * Each row holds two sets of four file names in the AWT style order. awtToPdf starts at the
	 * style index and steps by 4, so it tries the first name in every directory before the second.
	 */
	static final String[][] TTF = {
		{"dejavu/DejaVuSans", "dejavu/DejaVuSans-Bold", "dejavu/DejaVuSans-Oblique", "dejavu/DejaVuSans-BoldOblique",
			"arial", "arialbd", "ariali", "arialbi"},
		{"dejavu/DejaVuSerif", "dejavu/DejaVuSerif-Bold", "dejavu/DejaVuSerif-Italic", "dejavu/DejaVuSerif-BoldItalic",
			"times", "timesbd", "timesi", "timesbi"},
		{"dejavu/DejaVuSansMono", "dejavu/DejaVuSansMono-Bold", "dejavu/DejaVuSansMono-Oblique", "dejavu/DejaVuSansMono-BoldOblique",
			"cour", "courbd", "couri", "courbi"}};
	static final String[] DIRS = {"/usr/share/fonts/truetype/", System.getenv("WINDIR") + "/Fonts/"};

	HashMap fonts = new HashMap();

	public BaseFont awtToPdf(Font font) {
		String n = font.getFamily().toLowerCase();
		// The mono and courier tests come first, so a family such as "DejaVu Sans Mono" gets kind
		// 2 even though it contains "sans". "SansSerif" gets 0 because it contains "sans", while
		// "Serif" and "Times New Roman" get 1.
		int kind = n.indexOf("mono") != -1 || n.indexOf("courier") != -1 || n.equals("dialoginput") ? 2
				: n.indexOf("serif") != -1 && n.indexOf("sans") == -1 || n.indexOf("times") != -1 ? 1 : 0;
		// The masked style is 0 to 3 (PLAIN 0, BOLD 1, ITALIC 2, both 3), so it indexes BUILTIN
		// and TTF directly.
		int style = font.getStyle() & (Font.BOLD | Font.ITALIC);
		// The key packs kind and style together, for example bold italic serif gives 1*4+3 = 7, so
		// there are twelve keys from 0 to 11.
		Integer key = new Integer(kind * 4 + style);
		BaseFont bf = (BaseFont) fonts.get(key);
		if (bf != null) {
			return bf;
		}
		try {
			for (int i = style; bf == null && i < TTF[kind].length; i += 4) {
				for (int d = 0; bf == null && d < DIRS.length; d++) {
					File f = new File(DIRS[d] + TTF[kind][i] + ".ttf");
					if (f.isFile()) {
						bf = BaseFont.createFont(f.getPath(), BaseFont.CP1250, BaseFont.EMBEDDED);
					}
				}
			}
			if (bf == null) {
				bf = BaseFont.createFont(BUILTIN[kind][style], BaseFont.CP1250, BaseFont.NOT_EMBEDDED);
			}
		} catch (Exception e) {
			// On failure nothing is cached, so the next call with the same key tries again.
			System.out.println(e);
			return null;
		}
		fonts.put(key, bf);
		return bf;
	}

	public Font pdfToAwt(BaseFont font, int size) {
		String n = font.getPostscriptFontName().toLowerCase();
		int style = (n.indexOf("bold") != -1 ? Font.BOLD : 0)
				| (n.indexOf("italic") != -1 || n.indexOf("oblique") != -1 ? Font.ITALIC : 0);
		String family = n.indexOf("mono") != -1 || n.indexOf("courier") != -1 ? Font.MONOSPACED
				: n.indexOf("serif") != -1 && n.indexOf("sans") == -1 || n.indexOf("times") != -1 ? Font.SERIF : Font.SANS_SERIF;
		return new Font(family, style, size);
	}
}
