/*
 * Drives the report viewer and designer of the running program: apps are copied into a temporary
 * folder that an IxsaRexStub serves, so saves from the designer leave src/main/apps unchanged. A
 * registered print service writes PostScript into printed.ps, and Gui.browser records opened URLs
 * into browsed. The helpers wait for option panes and answer them, open navigator entries, and
 * read the page label or the text copy of the shown page, all on the event thread. Actions that
 * open modal dialogs go through invokeLater, and files written in the background are polled with
 * bounded sleeps.
 */
package mineza;

import static freelance.Gui.*;
import static org.junit.Assert.*;

import ixsarex.Resource;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;

import freelance.Gui;
import freelance.cApplet;
import stub.IxsaRexStub;

/** The report viewer and designer in the running program, opened from the navigator through the bench eval, after a login to the stand-in. */
public class ViewerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static IxsaRexStub stub;
	static File apps, printed, browsed;

	@BeforeClass
	public static void login() throws Exception {
		apps = tmp.newFolder("apps");
		// Uses the cp command, and waitFor makes sure the copy is complete before the server reads
		// the folder.
		new ProcessBuilder("cp", "-r", "src/main/apps/.", apps.getPath()).start().waitFor();
		stub = new IxsaRexStub(apps, 0);
		Gui.start(stub);
		edt(() -> cApplet.instance().setSize(1200, 1000));
		// a printer that writes PostScript into a file, and a browser that writes down what it opens
		printed = tmp.newFile("printed.ps");
		// The first factory's service writes a pageable job as PostScript into printed.ps; every
		// lookup below returns that service, so print dialogs offer it by default.
		PrintService ps = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
				"application/postscript")[0].getPrintService(new FileOutputStream(printed));
		PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
			public PrintService getPrintService(DocFlavor f, AttributeSet a) { return ps; }
			public PrintService[] getPrintServices(DocFlavor f, AttributeSet a) { return new PrintService[] {ps}; }
			public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] f, AttributeSet a) { return new MultiDocPrintService[0]; }
			public PrintService getDefaultPrintService() { return ps; }
			public PrintService[] getPrintServices() { return new PrintService[] {ps}; }
		});
		browsed = Gui.browser();
	}

	@AfterClass
	public static void stop() throws Exception {
		new File("local.properties").delete();
		// The XLS export writes temp.xls in the working directory.
		new File("temp.xls").delete();
		stub.stop();
	}

	/** The next option pane shown (a message, a question or a choice) */
	static JOptionPane pane() throws Exception {
		// Waits for a JDialog holding a JOptionPane, then returns that pane.
		return (JOptionPane) find(await(w -> w instanceof JDialog && find(w, c -> c instanceof JOptionPane) != null), c -> c instanceof JOptionPane);
	}

	/** Answers the next option pane, gives its title and message */
	static String answer(Object value, Object input) throws Exception {
		JOptionPane p = pane();
		// Title and message are joined as "title: message", the form the tests assert on.
		String title = ((JDialog) SwingUtilities.getWindowAncestor(p)).getTitle() + ": " + p.getMessage();
		edt(() -> {
			// Input goes first, because setting the value ends the dialog and the caller then
			// reads the input.
			if (input != null) p.setInputValue(input);
			p.setValue(value);
		});
		return title;
	}

	static void press(Window w, String text) throws Exception {
		edt(() -> button(w, text).doClick());
	}

	/** The form that the navigator's entry opened */
	static Object form(String entry) throws Exception {
		nav(entry);
		// The desktop's selected internal frame is the form just opened.
		return edt(() -> cApplet.instance().desktop.getSelectedFrame());
	}

	/** A report opened from the navigator's Sestavy, as the bench eval opens it */
	static Viewer.ViewerPanel open(String entry) throws Exception {
		Viewer.Form f = (Viewer.Form) form("Sestavy|" + entry);
		// The form's content pane is the viewer panel.
		return edt(() -> (Viewer.ViewerPanel) f.getContentPane());
	}

	/** The page number that the report's footer shows */
	static String page(Viewer.ViewerPanel v) throws Exception {
		String[] s = new String[1];
		edt(() -> {
			// Paints the renderer first, then reads the text of label:page on the same
			// event-thread pass.
			ReportTest.paint(v.VIEWER.R);
			s[0] = ((Renderer.Label) v.VIEWER.R.findItem("label:page")).getText();
		});
		return s[0];
	}

	/** The shown page as the viewer's copy gives it */
	static String text(Viewer.ViewerPanel v) throws Exception {
		return edt(() -> {
			ReportTest.paint(v.VIEWER.R);
			Renderer.OutTextContext ctx = new Renderer.OutTextContext();
			// A decimal comma, so amounts come out as "12500,00" in the later checks.
			ctx.decSeparator = ',';
			return v.VIEWER.R.textRepresentation(ctx).toString();
		});
	}

	@Test
	public void viewerPagesZoomsPrintsCopiesAndExports() throws Exception {
		Viewer.ViewerPanel v = open("objednavky");
		// The report has two pages; NEXT, PREV, LAST and FIRST each move the page number shown in
		// the footer.
		assertEquals("Strana 1", page(v));
		edt(() -> v.NEXT.doClick());
		assertEquals("Strana 2", page(v));
		edt(() -> v.PREV.doClick());
		assertEquals("Strana 1", page(v));
		edt(() -> v.LAST.doClick());
		assertEquals("Strana 2", page(v));
		edt(() -> v.FIRST.doClick());
		assertEquals("Strana 1", page(v));

		int width = v.VIEWER.R.getWidth();
		edt(() -> v.ZOOM.setText("200%"));
		// 200 % zoom doubles the renderer's width, within one pixel.
		assertEquals(2 * width, v.VIEWER.R.getWidth(), 1);

		edt(() -> v.PRINT.doClick());
		// The JDK print dialog is found by class name, and its default button starts the job.
		JDialog print = (JDialog) await(w -> w.getClass().getName().equals("sun.print.ServiceDialog"));
		edt(() -> print.getRootPane().getDefaultButton().doClick());
		// Polls up to 10 s for the PostScript end marker; splitting on "%%Page: " yields one more
		// part than there are page markers, so 2 means two pages.
		for (int i = 0; i < 100 && !Files.readString(printed.toPath()).contains("%%EOF"); i++) Thread.sleep(100);
		assertEquals(2, Files.readString(printed.toPath()).split("%%Page: ").length - 1);

		// printing leaves the view on the last page
		edt(() -> v.FIRST.doClick());
		// COPY opens the modal "Parametry" dialog, whose Ok is pressed; the sleep lets the copy
		// reach the system clipboard.
		SwingUtilities.invokeLater(() -> v.COPY.doClick());
		press(await(w -> w instanceof JDialog && "Parametry".equals(((JDialog) w).getTitle())), "Ok");
		Thread.sleep(500);
		String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(text, text.contains("\tVystaveno: 2024-05-02, sklad PRAHA-1\t"));
		// Uses the panel's own decSeparator, since the copied amount is formatted with it.
		assertTrue(text, text.contains("\n2401\tČermák s.r.o.\t12500" + Viewer.ViewerPanel.decSeparator + "00\n"));

		edt(() -> v.VIEWER.XLS.doClick());
		// Waits up to 5 s for the browser file to get the URL the XLS export opened.
		for (int i = 0; i < 50 && browsed.length() == 0; i++) Thread.sleep(100);
		String url = Files.readString(browsed.toPath()).trim();
		assertTrue(url, url.startsWith("file:") && url.endsWith("/temp.xls"));
		// Row index 3 is the sheet's fourth row.
		assertEquals("Čermák s.r.o.", new HSSFWorkbook(new URL(url).openStream()).getSheet("Objednávky").getRow(3).getCell(1).getStringCellValue());

		File pdf = new File(tmp.getRoot(), "orders.pdf");
		SwingUtilities.invokeLater(() -> v.PDF.doClick());
		JFileChooser fc = (JFileChooser) find(await(w -> w instanceof JDialog && find(w, c -> c instanceof JFileChooser) != null), c -> c instanceof JFileChooser);
		edt(() -> {
			fc.setSelectedFile(pdf);
			fc.approveSelection();
		});
		// ISO-8859-1 maps every byte to one char, so the end marker is found in a binary PDF.
		for (int i = 0; i < 100 && !(pdf.exists() && Files.readString(pdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("%%EOF")); i++) Thread.sleep(100);
		PdfReader pdfr = new PdfReader(pdf.getPath());
		assertEquals(2, pdfr.getNumberOfPages());
		// the paper, not the zoomed view
		assertEquals(419, pdfr.getPageSize(1).getWidth(), 1);

		// a data library's rows (dataSet=lib:x:bench.sales|sales) again after the last page and FIRST, and opened again
		Viewer.ViewerPanel p = open("prodej");
		// The library's rows must show again after paging and after reopening, so paging and
		// reopening must not consume them.
		assertTrue(text(p), text(p).contains("\nleden\t120\t96\n"));
		edt(() -> p.LAST.doClick());
		edt(() -> p.FIRST.doClick());
		assertTrue(text(p), text(p).contains("\nleden\t120\t96\n"));
		assertTrue(text(open("prodej")).contains("\nleden\t120\t96\n"));

		// printDialog of a report not printed yet prints it
		SwingUtilities.invokeLater(() -> p.VIEWER.R.printDialog());
		JDialog again = (JDialog) await(w -> w.getClass().getName().equals("sun.print.ServiceDialog"));
		edt(() -> again.getRootPane().getDefaultButton().doClick());
		for (int i = 0; i < 100 && Files.readString(printed.toPath()).split("%%EOF").length < 3; i++) Thread.sleep(100);
		assertEquals(3, Files.readString(printed.toPath()).split("%%Page: ").length - 1);
	}

	/** Clicks the screen where the renderer paints the point p of item c (the renderer paints zoomed) */
	static void click(Renderer r, Component c, int x, int y) throws Exception {
		Point[] p = new Point[1];
		edt(() -> {
			// Converts the point into the renderer's coordinates and scales it by zoomX and zoomY,
			// because the renderer paints zoomed while its child components keep unzoomed
			// positions; the screen origin is then added.
			Point i = SwingUtilities.convertPoint(c, x, y, r), o = r.getLocationOnScreen();
			p[0] = new Point(o.x + (int) (i.x * r.zoomX), o.y + (int) (i.y * r.zoomY));
		});
		// A real Robot click needs a visible screen.
		Robot robot = new Robot();
		robot.mouseMove(p[0].x, p[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	public void clickActionRunsTheReportsScript() throws Exception {
		Viewer.ViewerPanel v = open("objednavky");
		// Lets the viewer finish laying out before locating the row label.
		Thread.sleep(500);
		Renderer r = v.VIEWER.R;
		Component row2 = find(r, c -> c instanceof Renderer.Label && "Pila Šumava".equals(((Renderer.Label) c).getText()));
		click(r, row2, 10, 5);
		assertEquals("Objednávka 2402: Pila Šumava, 9800.00 Kč", answer(JOptionPane.OK_OPTION, null));
		edt(() -> v.ZOOM.setText("150%"));
		Thread.sleep(500);
		// The same click at 150 % must hit the same row, which checks the zoom scaling in click.
		click(r, row2, 10, 5);
		assertEquals("Objednávka 2402: Pila Šumava, 9800.00 Kč", answer(JOptionPane.OK_OPTION, null));
		// the title's action counts the pages and leaves the first one shown
		click(r, r.findItem("label:title"), 10, 5);
		assertEquals("Přehled objednávek: Stran: 2", answer(JOptionPane.OK_OPTION, null));
		assertEquals("Strana 1", page(v));
		assertTrue(text(v).contains("\n2401\tČermák s.r.o.\t12500,00\n"));
	}

	/** Opens a report of the server's list in the designer */
	static void open(Viewer.DesignerForm d, String report) throws Exception {
		// OPEN first asks whether to save changes, answered No, then shows a list to choose from;
		// waits up to 5 s until FILE names the chosen report.
		SwingUtilities.invokeLater(() -> d.OPEN.doClick());
		assertEquals("Dotaz: Uložit změny?", answer(JOptionPane.NO_OPTION, null));
		JOptionPane list = pane();
		assertTrue(Arrays.asList(list.getSelectionValues()).contains(report));
		edt(() -> {
			list.setInputValue(report);
			list.setValue(JOptionPane.OK_OPTION);
		});
		for (int i = 0; i < 50 && !report.equals(d.FILE); i++) Thread.sleep(100);
		Thread.sleep(300);
	}

	static void mouse(Component c, int id, int x, int y, int mods) {
		// A synthetic BUTTON1 event with click count 1, dispatched straight to the component
		// without the Robot.
		c.dispatchEvent(new MouseEvent(c, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void tab(Viewer.DesignerForm d, int i) throws Exception {
		// Tab 0 is the designer, 1 the source and 2 the preview, as the tests use them.
		edt(() -> ((JTabbedPane) d.getContentPane()).setSelectedIndex(i));
		Thread.sleep(300);
	}

	@Test
	public void designerOpensPlacesAlignsEditsPreviewsSavesAndReopens() throws Exception {
		Viewer.DesignerForm d = (Viewer.DesignerForm) form("Sestavy|navrhar");
		open(d, "ORDERS");
		Designer ds = d.designer;
		String head = "list:orders|header|panel:head";
		assertNotNull(ds.doc.findResource(head + "|label:ean"));

		// a label dragged from the palette into the header panel, at 85 x 11 mm
		Component box = (Component) ds.doc.findResource(head).cargo;
		Robot robot = new Robot();
		Point from = d.LABEL.getLocationOnScreen(), to = box.getLocationOnScreen();
		robot.mouseMove(from.x + 20, from.y + 10);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			// Moves in 20 steps 30 ms apart along a straight line, so drag and drop sees
			// intermediate motion before the release.
			robot.mouseMove(from.x + 20 + (to.x + 241 - from.x - 20) * i / 20, from.y + 10 + (to.y + 31 - from.y - 10) * i / 20);
			Thread.sleep(30);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The new label gets the name label:1; polls up to 5 s for it.
		for (int i = 0; i < 50 && ds.doc.findResource(head + "|label:1") == null; i++) Thread.sleep(100);
		assertEquals("85", ds.doc.get(head + "|label:1|x"));

		// aligned left with the label "issued"
		edt(() -> {
			mouse((Component) ds.doc.findResource(head + "|label:1").cargo, MouseEvent.MOUSE_PRESSED, 5, 5, 0);
			// Ctrl adds label:issued to the selection, and AL_L then moves label:1 to x 0.
			mouse((Component) ds.doc.findResource(head + "|label:issued").cargo, MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.CTRL_DOWN_MASK);
			d.AL_L.doClick();
		});
		assertEquals("0", ds.doc.get(head + "|label:1|x"));

		// the title changed in the source
		tab(d, 1);
		// find must report the title's position in the source text; replace swaps the found text.
		assertTrue(d.SOURCE.find("Přehled objednávek", 0, false) > 0);
		edt(() -> d.SOURCE.replace("Objednávky skladu"));
		tab(d, 0);
		// Going back to tab 0 reparses the edited source into the designer's document, and tab 2
		// shows it in the preview.
		assertEquals("Objednávky skladu", d.designer.doc.get(head + "|label:title|text"));
		tab(d, 2);
		assertEquals("Objednávky skladu", ((Renderer.Label) d.viewer.VIEWER.R.findItem("label:title")).getText());

		// saved, and the viewer shows it
		tab(d, 0);
		edt(() -> d.SAVE.doClick());
		// Opening from the navigator reads the saved report back from the server.
		assertEquals("Objednávky skladu", ((Renderer.Label) open("objednavky").VIEWER.R.findItem("label:title")).getText());

		// saved under a new name, opened again from the list
		SwingUtilities.invokeLater(() -> d.SAVE_AS.doClick());
		// SAVE_AS asks for a name; the list later shows it as PREHLED, and the title's change away
		// from "Report: ORDERS" marks the save as done.
		answer(JOptionPane.OK_OPTION, "prehled");
		for (int i = 0; i < 50 && d.getTitle().equals("Report: ORDERS"); i++) Thread.sleep(100);
		open(d, "PREHLED");
		assertEquals("Objednávky skladu", d.designer.doc.get(head + "|label:title|text"));
		assertEquals("0", d.designer.doc.get(head + "|label:1|x"));
	}

	@Test
	public void designerConvertsMillimetresToPixels() throws Exception {
		Viewer.DesignerForm d = (Viewer.DesignerForm) form("Sestavy|navrhar");
		open(d, "ORDERS");
		// CONVERT rewrites the layout in pixels; the source text is then parsed into a Resource to
		// read the converted values.
		edt(() -> d.CONVERT.doClick());
		tab(d, 1);
		Resource r = new Resource();
		char[] b = edt(() -> d.SOURCE.getText()).toCharArray();
		Resource.load(r, b, b.length, 0);
		assertEquals("Y", r.get("layoutInPixels"));
		assertEquals("125", r.get("list:orders|header|panel:head|label:code39|x"));
		assertEquals("369", r.get("list:orders|header|panel:head|w"));
	}
}
