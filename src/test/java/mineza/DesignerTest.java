package mineza;

import static org.junit.Assert.*;

import ixsarex.Resource;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The report designer of Viewer.DesignerForm on the bench sample report. */
public class DesignerTest {
	@BeforeClass
	public static void app() {
		ReportTest.app();
	}

	static Component box(Resource doc, String path) {
		return (Component) doc.findResource(path).cargo;
	}

	static void mouse(Component c, int id, int x, int y, int mods) {
		c.dispatchEvent(new MouseEvent(c, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static Designable palette(String name) throws Exception {
		return (Designable) Class.forName("mineza.Designer$" + name).newInstance();
	}

	@Test
	public void placeFromPaletteEditPropertiesAndDelete() throws Exception {
		Resource doc = ReportTest.load("ORDERS.report");
		Designer d = new Designer(doc);
		d.PROPTABLE = new JTable();
		// a label dropped 40 x 56 px into the header panel, at mm since the report is in mm
		Component head = box(doc, "list:orders|header|panel:head");
		d.place(palette("Label"), SwingUtilities.convertPoint(head, 40, 56, d));
		Resource label = doc.findResource("list:orders|header|panel:head|label:1");
		assertEquals("14.1", label.get("x"));
		assertEquals("19.8", label.get("y"));
		assertEquals("35.3", label.get("w"));
		assertSame(d.focused, label.cargo);
		// a tr dropped on the list's rows section, a label dropped on the tr becomes its last cell
		d.place(palette("TR"), SwingUtilities.convertPoint(box(doc, "list:orders|rows|tr:row").getParent(), 2, 2, d));
		d.place(palette("Label"), SwingUtilities.convertPoint(box(doc, "list:orders|rows|tr:1"), 2, 2, d));
		assertNotNull(doc.findResource("list:orders|rows|tr:1|label:2"));
		d.place(palette("Graph_Pie"), SwingUtilities.convertPoint(box(doc, "list:orders|footer|panel:foot"), 2, 2, d));
		assertEquals("70.6", doc.get("list:orders|footer|panel:foot|graph.pie:1|w"));

		d.showProperties(label.cargo);
		assertEquals("text", d.PROPTABLE.getValueAt(2, 0));
		d.PROPTABLE.setValueAt("Nový text", 2, 1);
		d.PROPTABLE.setValueAt("align", 5, 0);
		d.PROPTABLE.setValueAt("R", 5, 1);
		assertEquals("Nový text", label.get("text"));
		assertEquals("R", label.get("align"));
		d.PROPTABLE.setValueAt("", 5, 1);
		assertNull(label.findResource("align"));

		d.getKeyListeners()[0].keyPressed(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		assertNull(doc.findResource("list:orders|footer|panel:foot|graph.pie:1"));
		assertNotNull(doc.findResource("list:orders|header|panel:head|label:1"));
		assertNull(d.focused);
	}

	@Test
	public void selectMoveResizeAlignAndJoin() throws Exception {
		Resource doc = ReportTest.load("ORDERS.report");
		Designer d = new Designer(doc);
		String head = "list:orders|header|panel:head|";
		Component title = box(doc, head + "label:title");
		mouse(title, MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		mouse(title, MouseEvent.MOUSE_DRAGGED, 33, 19, 0);
		mouse(title, MouseEvent.MOUSE_RELEASED, 33, 19, 0);
		assertEquals("9.9", doc.get(head + "label:title|x"));
		assertEquals("4.9", doc.get(head + "label:title|y"));
		// the bottom right corner resizes
		Component issued = box(doc, head + "label:issued");
		mouse(issued, MouseEvent.MOUSE_PRESSED, issued.getWidth() - 2, issued.getHeight() - 2, 0);
		mouse(issued, MouseEvent.MOUSE_DRAGGED, issued.getWidth() + 26, issued.getHeight() - 2, 0);
		mouse(issued, MouseEvent.MOUSE_RELEASED, issued.getWidth() + 26, issued.getHeight() - 2, 0);
		assertEquals("90", doc.get(head + "label:issued|w"));
		assertEquals("5", doc.get(head + "label:issued|h"));

		mouse(box(doc, head + "label:code128"), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		mouse(box(doc, head + "label:code39"), MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.CTRL_DOWN_MASK);
		mouse(box(doc, head + "label:ean"), MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.CTRL_DOWN_MASK);
		assertSame(box(doc, head + "label:ean"), d.focused);
		d.alignSelectedBy((Component) d.focused, 2);
		assertEquals("40", doc.get(head + "label:code39|w"));
		assertEquals("40", doc.get(head + "label:code128|w"));
		d.joinSelectedBy((Component) d.focused, 2, true);
		assertEquals("0", doc.get(head + "label:code39|x"));
		assertEquals("28.9", doc.get(head + "label:code39|y"));
		assertEquals("40.9", doc.get(head + "label:code128|y"));
		d.alignSelectedBy((Component) d.focused, 1);
		assertEquals("17", doc.get(head + "label:code128|y"));
	}

	@Test
	public void saveUnitsAndPreview() throws Exception {
		Resource doc = ReportTest.load("ORDERS.report");
		Designer d = new Designer(doc);
		StringBuffer mm = new StringBuffer();
		d.save(mm, "");
		assertEquals(doc.toString(), mm.toString());
		d.layoutInPixels = true;
		d.showProperties(null);
		StringBuffer px = new StringBuffer();
		d.save(px, "");
		Resource r = new Resource();
		char[] b = px.toString().toCharArray();
		Resource.load(r, b, b.length, 0);
		assertEquals("Y", r.get("layoutInPixels"));
		assertEquals("125", r.get("list:orders|header|panel:head|label:code39|x"));
		assertEquals("369", r.get("list:orders|header|panel:head|w"));

		// a new report: a list, a tr in its rows and a label cell, previewed with data
		Resource n = new Resource();
		n.set("list", null);
		n.set("layoutInPixels", "Y");
		d.setResource(n);
		Component list = (Component) n.child.cargo;
		d.place(palette("TR"), SwingUtilities.convertPoint(list, 5, 5, d));
		d.place(palette("Label"), SwingUtilities.convertPoint((Component) n.findResource("list|rows|tr:1").cargo, 5, 5, d));
		d.PROPTABLE = new JTable();
		d.showProperties(n.findResource("list|rows|tr:1").cargo);
		d.PROPTABLE.setValueAt("dataSet", 0, 0);
		d.PROPTABLE.setValueAt("orders", 0, 1);
		d.showProperties(n.findResource("list|rows|tr:1|label").cargo);
		d.PROPTABLE.setValueAt(":(name)", 2, 1);
		StringBuffer sb = new StringBuffer();
		d.save(sb, "");
		Resource p = new Resource();
		b = sb.toString().toCharArray();
		Resource.load(p, b, b.length, 0);
		Renderer preview = ReportTest.show(p, ReportTest.load("orders.dx"));
		assertTrue(ReportTest.copy(preview), ReportTest.copy(preview).startsWith("Čermák s.r.o.\tText\nŘezníček a syn\tText\n"));
	}
}
