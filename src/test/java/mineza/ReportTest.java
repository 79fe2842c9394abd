/*
 * Opens the bench app's sample reports in the running program against an IxsaRexStub and checks
 * what they produce: one batch PDF made from two reports, a PKCS12 signature built with the JDK
 * keytool, barcode labels, and painted bar, line and pie graphs, an image, a map position and
 * tiled printing. Reports come through ViewerTest.open, so the same navigator path as the viewer
 * tests is used. The pixel helpers paint a component onto a white image, then count pixels of one
 * colour or dark/light edges along a row.
 */
package mineza;

import static freelance.Gui.*;
import static org.junit.Assert.*;

import ixsarex.Resource;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import freelance.Gui;
import stub.IxsaRexStub;

/** The sample reports of the bench app (src/main/apps/bench/reports) opened from the navigator after the program's
start: batch PDF, signing, barcodes, graphs. */
public class ReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static IxsaRexStub stub;

	@BeforeClass
	public static void login() throws Exception {
		stub = new IxsaRexStub(new File("src/main/apps"), 0);
		// Started once for the class, so every test shares one program instance and one server.
		Gui.start(stub);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Removes the properties file that the program leaves in the working directory.
		new File("local.properties").delete();
		stub.stop();
	}

	/**
	 * Renderer of the report that the navigator entry opened.
	 */
	static Renderer show(String entry) throws Exception {
		return ViewerTest.open(entry).VIEWER.R;
	}

	static BufferedImage paint(Component c) {
		// Takes the component's current size; a component still at zero size would make the
		// BufferedImage constructor throw.
		BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		// White first, so pixels the component leaves untouched count as 0xffffff in count.
		g.setColor(Color.white);
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		c.paint(g);
		g.dispose();
		return im;
	}

	static int count(BufferedImage im, int rgb) {
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++)
				if ((im.getRGB(x, y) & 0xffffff) == rgb) n++;
		return n;
	}

	@Test
	public void pdfBatchAndSigning() throws Exception {
		Renderer orders = show("objednavky"), graphs = show("grafy");
		EI batch = new EI();
		String all = tmp.getRoot() + "/all.pdf";
		edt(() -> {
			// Both reports go into one file between pdfReportCreate and pdfReportClose, all on the
			// event thread; the two reports together give three pages.
			batch.pdfReportCreate(all);
			batch.pdfReportAdd(orders);
			batch.pdfReportAdd(graphs);
			batch.pdfReportClose(false);
		});
		PdfReader pdf = new PdfReader(all);
		assertEquals(3, pdf.getNumberOfPages());
		// Czech text in Cp1250 (FontMapper1250), table cells laid out on the first page too
		PdfDictionary xo = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		// Reads the first XObject of page 1 and decodes its content stream as Cp1250, so Czech
		// text in PDF string syntax can be matched literally.
		String text = new String(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(
				xo.get((PdfName) xo.getKeys().iterator().next()))), "Cp1250");
		assertTrue(text, text.contains("(Čermák s.r.o.)") && text.contains("(Žďárská strojírna a.s.)"));
		String abandoned = tmp.getRoot() + "/abandoned.pdf";
		edt(() -> {
			batch.pdfReportCreate(abandoned);
			batch.pdfReportAdd(orders);
			// Closing with true abandons the batch, and the file must not be left behind.
			batch.pdfReportClose(true);
		});
		assertFalse(new File(abandoned).exists());

		String p12 = tmp.getRoot() + "/key.p12", signed = tmp.getRoot() + "/signed.pdf";
		// keytool of the running JDK creates an RSA key pair in a temporary PKCS12 store; its
		// output is discarded and only the exit code 0 is checked.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "bench",
				"-keyalg", "RSA", "-dname", "CN=Bench", "-storetype", "PKCS12", "-keystore", p12,
				"-storepass", "heslo123", "-keypass", "heslo123").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		EI.signPDF(all, signed, p12, "heslo123");
		AcroFields af = new PdfReader(signed).getAcroFields();
		ArrayList names = af.getSignatureNames();
		assertEquals(1, names.size());
		assertTrue(af.verifySignature((String) names.get(0)).verify());
		// A wrong store password makes signPDF show a modal error; it runs through invokeLater so
		// the test thread stays free to find the "Chyba" dialog and close it.
		SwingUtilities.invokeLater(() -> EI.signPDF(all, tmp.getRoot() + "/bad.pdf", p12, "jine"));
		JOptionPane err = (JOptionPane) find(dialog("Chyba"), c -> c instanceof JOptionPane);
		assertTrue(String.valueOf(err.getMessage()), String.valueOf(err.getMessage()).startsWith("Error when signing PDF document"));
		edt(() -> err.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	public void barcodesInLabels() throws Exception {
		Renderer r = show("objednavky");
		// Parallel arrays: label name and the iText barcode class its painter must hold.
		String[] names = {"label:ean", "label:code39", "label:code128"};
		Class[] types = {BarcodeEAN.class, Barcode39.class, Barcode128.class};
		for (int i = 0; i < names.length; i++) {
			Renderer.Label l = (Renderer.Label) r.findItem(names[i]);
			Barcode code = ((EI.ITextBarcodePainter) l.barcodePainter).barcode;
			assertEquals(types[i], code.getClass());
			// More than 20 dark/light changes on one scan line means bars were drawn, and the
			// barcode image must fit inside the label's width.
			assertTrue(names[i], bars(paint(l)) > 20);
			assertTrue(names[i], code.createAwtImage(Color.black, Color.white).getWidth(null) <= l.getWidth());
		}
		// a code the type can't take is written as text
		Resource res = new Resource();
		res.set("datatype", "barcodeEAN13");
		res.set("text", "ABC");
		Renderer.Label l = new Renderer.Label(res, r, r);
		l.setSize(100, 28);
		// Letters cannot be encoded as EAN-13, so no bars appear, yet some non-white pixels remain
		// from the text.
		assertEquals(0, bars(paint(l)));
		assertTrue(count(paint(l), 0xffffff) < 100 * 28);
	}

	/** black/white changes along the label's top row */
	static int bars(BufferedImage im) {
		int n = 0;
		for (int x = 1; x < im.getWidth(); x++)
			if ((im.getRGB(x, 4) & 0xff) < 128 != (im.getRGB(x - 1, 4) & 0xff) < 128) n++;
		return n;
	}

	@Test
	public void graphsBarsLinesPieImage() throws Exception {
		Renderer r = show("grafy");
		Resource page = r.getResource();
		// the plan series of the bars, solid #a0a0c0: six bars, twice as tall for 160 as for 80 above zero
		BufferedImage bars = paint((Component) page.findResource("graph.bars:sales").cargo);
		assertTrue(count(bars, 0xa0a0c0) > 2000);
		BufferedImage lines = paint((Component) page.findResource("graph.lines:trend").cargo);
		assertTrue(count(lines, 0x60b060) > 300);
		BufferedImage pie = paint((Component) page.findResource("graph.pie:share").cargo);
		assertTrue(count(pie, 0xff4000) > 500);
		BufferedImage logo = paint((Component) page.findResource("image:logo").cargo);
		assertEquals(0x3060c0, logo.getRGB(6, 24) & 0xffffff);
		// lon 14.42 lat 50.09 in a 130 x 75 mm map of 12..20.5 E, 48.5..51.1 N
		assertEquals(new Point(105, 82), r.findItem("label:praha").getLocation());
		// bars of values in a block of each row, picked by valueSelector
		Resource vb = new Resource();
		// The series reads n from the entries of each row's v block, picking the entry whose k
		// matches the legend; here the single entry has k=plan and n=80.
		char[] t = "bars{\nw=40\nh=40\ndata{\nrow{\nv{\na{\nk=plan\nn=80\n}}}}\nlines{\nl{\nvalueItem=n\nvalueBlock=v\nvalueSelector=k\nlegend=plan\ncolor=#a0a0c0\n}}}".toCharArray();
		Resource.load(vb, t, t.length, 0);
		Graph.Bars b = new Graph.Bars(vb.child, r, r);
		b.initialize();
		assertTrue(count(paint(b), 0xa0a0c0) > 2000);
		// the list page number in a panel that no list holds
		Resource n = new Resource();
		n.set("text", "Strana :(#listPageNumber)");
		// Outside any list the list page number resolves to 0.
		assertEquals("Strana 0", new Renderer.Label(n, r, (Renderable) page.cargo).getText());
		// subpage printing at 50 %: the second tile of a printer half as wide is the page's right half
		PageFormat pf = new PageFormat();
		Paper half = new Paper();
		half.setImageableArea(0, 0, r.PAPER_SIZE.width / 2, r.PAPER_SIZE.height);
		pf.setPaper(half);
		BufferedImage tile = new BufferedImage(r.PAPER_SIZE.width / 2, r.PAPER_SIZE.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D tg = tile.createGraphics();
		tg.setClip(0, 0, tile.getWidth(), tile.getHeight());
		edt(() -> {
			r.updateZoom(50);
			r.subpagePrinting = r.isPrinting = true;
			// Page 0 goes to a throwaway 1x1 graphics before page 1, the tile kept in tg, in the
			// order a print job requests pages.
			r.print(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), pf, 0);
			r.print(tg, pf, 1);
		});
		// Line-graph green showing in the tile proves it holds the page's right half.
		assertTrue(count(tile, 0x60b060) > 300);
	}
}
