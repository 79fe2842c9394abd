package mineza;

import static org.junit.Assert.*;

import ixsarex.IxsaRex;
import ixsarex.Resource;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import stub.IxsaRexStub;

/** The sample reports of the bench app (src/main/apps/bench/reports) as the viewer shows them. */
public class ReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static String pdfFile;
	static StringBuffer errors = new StringBuffer();

	@BeforeClass
	public static void app() {
		Renderer.app = new App() {
			public Font getFont() { return new Font("Dialog", Font.PLAIN, 10); }
			public String openFileDlg(String filter, String ext, boolean save) { return pdfFile; }
			public boolean yesNoText(String text) { return true; }
			public void errText(String text) { errors.append(text); }
			public String inputChoice(String text, String choices) { return null; }
			public URL getURL(String path) {
				try {
					return new File("src/main/apps" + path).toURI().toURL();
				} catch (Exception e) {
					return null;
				}
			}
			public void saveData(String ext, String filename, StringBuffer sb) { }
			public Resource fetchResourceLibrary(String libid) { return null; }
			public void executeScript(String[] names, Object[] values, String code) { }
		};
	}

	static IxsaRex server;

	/** A report, or a data set (.dx) as the stand-in server makes it from its queries */
	static Resource load(String file) throws Exception {
		if (file.endsWith(".dx") && server == null) {
			server = new IxsaRex("localhost:" + new IxsaRexStub(new File("src/main/apps"), 0).port());
			server.login("bench", "bench", "jan", "heslo", false);
		}
		char[] b = (file.endsWith(".dx") ? server.ixsarex("dx", IxsaRex.param("File", "../reports/" + file))
				: new String(Files.readAllBytes(new File("src/main/apps/bench/reports", file).toPath()), "UTF-8")).toCharArray();
		Resource r = new Resource();
		Resource.load(r, b, b.length, 0);
		return r;
	}

	/** Like Viewer: the renderer of the report's first item with the data set, in a window's scroll pane. */
	static Renderer show(String report, String data) throws Exception {
		return show(load(report), load(data));
	}

	static Renderer show(Resource report, Resource data) {
		Renderer r = new Renderer(report.child, data);
		JPanel view = new JPanel();
		view.add(r);
		JFrame f = new JFrame();
		f.add(new JScrollPane(view));
		f.pack();
		return r;
	}

	static BufferedImage paint(Component c) {
		BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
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

	static String copy(Renderer r) {
		paint(r);
		Renderer.OutTextContext ctx = new Renderer.OutTextContext();
		ctx.decSeparator = ',';
		return r.textRepresentation(ctx).toString();
	}

	@Test
	public void reportWithListRowsFromDataPanelsAndPaging() throws Exception {
		Renderer r = show("ORDERS.report", "orders.dx");
		String p1 = copy(r);
		assertTrue(p1, p1.startsWith("Přehled objednávek\tVystaveno: 2024-05-02, sklad PRAHA-1\t4006381333931\tPRAHA-1\t"));
		// rows sorted by "no", amounts as N2
		assertTrue(p1, p1.indexOf("\nČíslo\tZákazník\tČástka Kč\n2401\tČermák s.r.o.\t12500,00\n2402\tPila Šumava\t9800,00\n") > 0);
		assertTrue(p1, p1.endsWith("\nStrana 1\tCelkem 285799.85 Kč\n"));
		// x=44 y=17 mm inside the header panel
		assertEquals(new Point(125, 48), r.findItem("label:code39").getLocation());

		assertTrue(r.nextPage());
		String p2 = copy(r);
		assertTrue(p2, p2.indexOf("Částka Kč\n2421\tZelenina Hájek\t240,50\n2422\t") > 0);
		assertEquals(22, p1.split("\n24").length - 1 + p2.split("\n24").length - 1);
		assertTrue(p2, p2.endsWith("\nStrana 2\tCelkem 285799.85 Kč\n"));
		assertFalse(r.nextPage());
		assertTrue(r.previousPage());
		assertEquals(p1, copy(r));
		// the page footer stays at the paper's foot at any zoom
		r.updateZoom(150);
		r.validate();
		Component foot = r.findItem("label:page").getParent();
		assertEquals(595, foot.getY() + foot.getHeight());
	}

	@Test
	public void pdfExportBatchAndSigning() throws Exception {
		Renderer r = show("ORDERS.report", "orders.dx");
		r.updateZoom(150);
		pdfFile = tmp.newFile("orders.pdf").getPath();
		new EI().pdfReport(r);
		PdfReader pdf = new PdfReader(pdfFile);
		assertEquals(2, pdf.getNumberOfPages());
		// the paper, not the zoomed view
		assertEquals(419, pdf.getPageSize(1).getWidth(), 1);
		// Czech text in Cp1250 (FontMapper1250), table cells laid out on the first page too
		PdfDictionary xo = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		String text = new String(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(
				xo.get((PdfName) xo.getKeys().iterator().next()))), "Cp1250");
		assertTrue(text, text.contains("(Čermák s.r.o.)") && text.contains("(Žďárská strojírna a.s.)"));

		EI batch = new EI();
		String all = tmp.getRoot() + "/all.pdf";
		batch.pdfReportCreate(all);
		r.firstPage();
		batch.pdfReportAdd(r);
		batch.pdfReportAdd(show("GRAPHS.report", "sales.dx"));
		batch.pdfReportClose(false);
		assertEquals(3, new PdfReader(all).getNumberOfPages());
		batch.pdfReportCreate(all);
		batch.pdfReportAdd(r);
		batch.pdfReportClose(true);
		assertFalse(new File(all).exists());

		String p12 = tmp.getRoot() + "/key.p12", signed = tmp.getRoot() + "/signed.pdf";
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "bench",
				"-keyalg", "RSA", "-dname", "CN=Bench", "-storetype", "PKCS12", "-keystore", p12,
				"-storepass", "heslo123", "-keypass", "heslo123").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		EI.signPDF(pdfFile, signed, p12, "heslo123");
		AcroFields af = new PdfReader(signed).getAcroFields();
		ArrayList names = af.getSignatureNames();
		assertEquals(1, names.size());
		assertTrue(af.verifySignature((String) names.get(0)).verify());
		assertEquals("", errors.toString());
		EI.signPDF(pdfFile, tmp.getRoot() + "/bad.pdf", p12, "jine");
		assertTrue(errors.toString(), errors.toString().startsWith("Error when signing PDF document"));
	}

	@Test
	public void barcodesInLabels() throws Exception {
		Renderer r = show("ORDERS.report", "orders.dx");
		String[] names = {"label:ean", "label:code39", "label:code128"};
		Class[] types = {BarcodeEAN.class, Barcode39.class, Barcode128.class};
		for (int i = 0; i < names.length; i++) {
			Renderer.Label l = (Renderer.Label) r.findItem(names[i]);
			assertEquals(types[i], ((EI.ITextBarcodePainter) l.barcodePainter).codeEAN.getClass());
			assertTrue(names[i], bars(paint(l)) > 20);
		}
		// a code the type can't take is written as text
		Resource res = new Resource();
		res.set("datatype", "barcodeEAN13");
		res.set("text", "ABC");
		Renderer.Label l = new Renderer.Label(res, r, r);
		l.setSize(100, 28);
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
		Renderer r = show("GRAPHS.report", "sales.dx");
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
	}
}
