package freelance;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import galmetro.MainFrame;
import programming.Frame1;
import stub.IxsaRexStub;

/** Browse jobs as a user runs them, from the program's start: the bench's WTX browse UKOLY (navigator "Úkoly"). */
public class BrowseTest {
  static IxsaRexStub stub;
  /** Texts of the message boxes closed on the way */
  static final List<String> boxes = new ArrayList<>();

  @BeforeClass
  public static void start() throws Exception {
    stub = new IxsaRexStub(new File("src/main/apps"), 0);
    Files.writeString(new File("local.properties").toPath(), "CONNECTIONS=t\nt__ADDR=localhost:" + stub.port() + "\nt__DB=bench\nt__US=jan\n");
    cApplet.argDatabase = "bench";
    cApplet.argUser = "jan";
    cApplet.argPassword = "heslo";
    Thread t = new Thread(() -> new Frame1());
    t.start();
    t.join(60000);
    Thread closer = new Thread(BrowseTest::closeBoxes);
    closer.setDaemon(true);
    closer.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    stub.stop();
    new File("local.properties").delete();
  }

  /** Closes message boxes (a JOptionPane with one button) and keeps their texts */
  static void closeBoxes() {
    for (;;) try {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          JOptionPane p = w.isShowing() && w instanceof JDialog ? (JOptionPane) find((Container) w, c -> c instanceof JOptionPane) : null;
          if (p != null && p.getOptions() == null && p.getOptionType() == JOptionPane.DEFAULT_OPTION && p.getWantsInput() == false) {
            synchronized (boxes) {
              boxes.add(((JDialog) w).getTitle() + ": " + p.getMessage());
            }
            w.dispose();
          }
        }
      });
    } catch (Exception e) {
    }
  }

  static String box(String part) throws Exception {
    for (int i = 0; i < 100; i++, Thread.sleep(100)) synchronized (boxes) {
      for (String b : boxes) if (b.contains(part)) {
        boxes.remove(b);
        return b;
      }
    }
    throw new AssertionError("no box with " + part + " in " + boxes);
  }

  static Component find(Container c, Predicate<Component> p) {
    for (Component x : c.getComponents()) {
      if (p.test(x)) return x;
      if (x instanceof Container && (x = find((Container) x, p)) != null) return x;
    }
    return null;
  }

  static <T> T edt(Callable<T> c) throws Exception {
    Object[] r = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        r[0] = c.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return (T) r[0];
  }

  static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  static boolean waitFor(Callable<Boolean> c) throws Exception {
    for (int i = 0; i < 100; i++, Thread.sleep(100)) if (edt(c)) return true;
    return false;
  }

  static JDialog dialog(String title) throws Exception {
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
    throw new AssertionError("no dialog " + title);
  }

  /** Answers an input box: its text field gets the value, then OK */
  static void input(String title, String value) throws Exception {
    JDialog d = dialog(title);
    edt(() -> {
      ((JTextComponent) find(d, c -> c instanceof JTextComponent)).setText(value);
      ((AbstractButton) find(d, c -> c instanceof AbstractButton && ("OK".equals(((AbstractButton) c).getText()) || "Ok".equals(((AbstractButton) c).getText())))).doClick();
      return null;
    });
  }

  /** The browse form of the template, opened from the navigator as a user opens it */
  static cBrowse open(String item) throws Exception {
    later(() -> {
      cApplet a = cApplet.instance();
      for (int i = 0; i < a.commander.tree.root.getChildCount(); i++) {
        cTreeCtl.CmdrItem f = (cTreeCtl.CmdrItem) a.commander.tree.root.getChildAt(i);
        for (int j = 0; j < f.getChildCount(); j++)
          if (((cTreeCtl.CmdrItem) f.getChildAt(j)).R.sName.equals(item)) a.commander.run(f.getChildAt(j));
      }
    });
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof cBrowseForm && ((cBrowseForm) cApplet.instance().selectedForm()).browse.model.getRowCount() > 0));
    return edt(() -> ((cBrowseForm) cApplet.instance().selectedForm()).browse);
  }

  static String cell(cBrowse b, int row, String col) throws Exception {
    return edt(() -> b.getTableText(row, b.colID(col)));
  }

  static void menu(cBrowse b, int id, String variant) {
    later(() -> b.getForm().onMenu(new cMenu(id, variant)));
  }

  /** Clicks (count 1: opens the column menu, 2: sort and find) on the column's header */
  static void header(cBrowse b, String col, int clicks) {
    later(() -> {
      javax.swing.table.JTableHeader h = b.table.getTableHeader();
      java.awt.Rectangle r = h.getHeaderRect(b.cols[b.colID(col)].visidx + 1);
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        h.dispatchEvent(new MouseEvent(h, id, 0, 0, r.x + 5, r.y + 5, clicks, false, MouseEvent.BUTTON1));
    });
  }

  /** The column menu from a click on the header, then its item with that label (#n: its n-th command) */
  static void colMenu(cBrowse b, String col, String label) throws Exception {
    header(b, col, 1);
    JMenuItem[] item = new JMenuItem[1];
    assertTrue(label, waitFor(() -> {
      int n = 0;
      for (MenuElement m : MenuElementsShowing())
        if (m instanceof cBrowse.ColMenu && (label.equals("#" + n++) || ((JMenuItem) m).getText().replaceAll("<[^>]*>", "").equals(label))) item[0] = (JMenuItem) m;
      return item[0] != null;
    }));
    later(() -> item[0].doClick());
  }

  /** Types a value into a cell as a user does; false when the browse refuses it (the edit is then cancelled) */
  static boolean type(cBrowse b, int row, String col, String text) throws Exception {
    return edt(() -> {
      int v = b.cols[b.colID(col)].visidx;
      b.scrollTo(row, v);
      assertTrue(b.table.editCellAt(row, v + 1));
      b.editor.getEdit().setText(text);
      if (b.table.getCellEditor().stopCellEditing()) return true;
      b.table.getCellEditor().cancelCellEditing();
      return false;
    });
  }

  /** Double click on a cell (view column 0: the row header) */
  static void doubleClick(cBrowse b, int row, int viewCol) {
    later(() -> {
      java.awt.Rectangle r = b.table.getCellRect(row, viewCol, true);
      b.table.dispatchEvent(new MouseEvent(b.table, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 3, r.y + 3, 2, false, MouseEvent.BUTTON1));
    });
  }

  static String sql(String q) throws Exception {
    return edt(() -> {
      ixsarex.IxsaRexSql s = cApplet.sql();
      s.SqlImmeRows(q, 1, -1);
      StringBuilder sb = new StringBuilder();
      for (; s.result(); s.fetchNext()) sb.append(s.SqlImmeNext()).append(';');
      return sb.toString();
    });
  }

  static List<MenuElement> MenuElementsShowing() {
    List<MenuElement> l = new ArrayList<>();
    for (MenuElement m : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()) l.add(m);
    for (Window w : Window.getWindows()) collect(w, l);
    return l;
  }

  static void collect(Container c, List<MenuElement> l) {
    for (Component x : c.getComponents()) {
      if (x instanceof JPopupMenu && x.isShowing()) for (MenuElement m : ((JPopupMenu) x).getSubElements()) l.add(m);
      else if (x instanceof Container) collect((Container) x, l);
    }
  }

  @Test
  public void opensAndScrollsThroughAllRows() throws Exception {
    cBrowse b = open("ukoly");
    assertEquals("Úkoly", edt(() -> b.getForm().getTitle()));
    assertEquals(WTXTableModel.MAXROWCOUNT, (int) edt(() -> b.model.getRowCount()));
    for (int r = 0; r < 150; r += 10) {
      int row = r;
      edt(() -> b.scrollTo(row, 0));
      assertEquals("Úkol " + String.format("%03d", r + 1), cell(b, r, "NAZEV"));
    }
    edt(() -> b.scrollTo(149, 0));
    assertEquals("27.10.2024", cell(b, 149, "TERMIN"));
    assertEquals(150, (int) edt(() -> b.model.getRowCount()));
    assertEquals("Hotová", cell(b, 147, "STAV"));
    assertEquals(150, (int) edt(() -> b.totalRows()));
  }

  @Test
  public void sortsByAColumnBothWays() throws Exception {
    cBrowse b = open("ukoly");
    colMenu(b, "CASTKA", "Setřídit sestupně");
    assertTrue(waitFor(() -> "150".equals(b.getTableText(0, 0))));
    assertEquals("15000.00", cell(b, 0, "CASTKA"));
    assertEquals("149", cell(b, 1, "ID"));
    edt(() -> b.allowORDER_AND_FIND = "*");
    header(b, "CASTKA", 2);
    input("Seřadit sloupec a najít hodnotu", "4200");
    assertTrue(waitFor(() -> "1".equals(b.getTableText(0, 0)) && b.rowCurrent() == 41));
    assertEquals("4200.00", cell(b, 41, "CASTKA"));
  }

  @Test
  public void filtersEndAtBlankRequestsOrRunThroughTheApi() throws Exception {
    cBrowse b = open("ukoly");
    colMenu(b, "MESTO", "#0");
    assertTrue(box("Neznámá úloha bench.").startsWith("IxsaRex Server"));
    menu(b, 4, null);
    assertTrue(box("wtx/.pf").contains("nenalezen"));
    later(() -> b.filterColumnByValue(b.colID("MESTO"), "Praha"));
    assertTrue(waitFor(() -> b.totalRows() == 50));
    later(() -> b.filterColumnByLike(b.colID("NAZEV"), "úkol 01%"));
    assertTrue(waitFor(() -> b.totalRows() == 3));
    assertEquals("Úkol 012", cell(b, 0, "NAZEV"));
    later(() -> {
      b.model.filterColumnByValue(b.colID("MESTO"), null, 0, false, false);
      b.model.filterColumnByValue(b.colID("STAV"), "N;H", 8);
    });
    assertTrue(waitFor(() -> b.totalRows() == 4));
    assertEquals("Hotová", cell(b, 0, "STAV"));
  }

  @Test
  public void editsWithValidationAddsCopiesDeletesAndSaves() throws Exception {
    cBrowse b = open("ukoly");
    assertFalse(type(b, 2, "NAZEV", ""));
    assertEquals("Chyba: Položka musí být vyplněna. [NAZEV]", box("[NAZEV]"));
    assertFalse(type(b, 2, "STAV", "Zrušená"));
    assertEquals("Chyba: Hodnota není v seznamu povolených hodnot. [STAV]", box("[STAV]"));
    assertFalse(type(b, 2, "CASTKA", "abc"));
    assertEquals("Chyba: Neplatné číslo. [CASTKA]", box("[CASTKA]"));
    assertFalse(type(b, 2, "TERMIN", "32.13.2024"));
    assertEquals("Chyba: Neplatné datum. [TERMIN]", box("[TERMIN]"));
    assertFalse(type(b, 2, "MESTO", "Plzeň"));
    assertTrue(box("[MESTO]").endsWith("null [MESTO]"));
    assertTrue(type(b, 2, "MESTO", "Brno") && type(b, 2, "STAV", "Hotová") && type(b, 2, "CASTKA", "1234,5") && type(b, 2, "TERMIN", "1.2.2025"));
    assertEquals("1234.50|Hotová|01.02.2025", cell(b, 2, "CASTKA") + "|" + cell(b, 2, "STAV") + "|" + cell(b, 2, "TERMIN"));
    menu(b, 1, null);
    assertTrue(waitFor(() -> b.totalRows() == 151 && b.rowCurrent() == 150));
    assertTrue(type(b, 150, "NAZEV", "Nový úkol"));
    assertEquals("Nová", cell(b, 150, "STAV"));
    edt(() -> b.scrollTo(3, 1));
    menu(b, 6, null);
    assertTrue(waitFor(() -> b.totalRows() == 152));
    assertEquals("Úkol 004|Hotová", cell(b, 151, "NAZEV") + "|" + cell(b, 151, "STAV"));
    edt(() -> b.scrollTo(4, 1));
    menu(b, 2, null);
    assertTrue(waitFor(() -> b.getRowFlags(4) == cBrowse.ROW_DELETED));
    assertEquals(WTXTableModel.ROW_EDITED, (int) edt(() -> b.getRowFlags(2)));
    menu(b, 19, null);
    assertEquals("IxsaRex Server: Neznámá úloha bench.", box("Neznámá úloha"));
    assertEquals(152, (int) edt(() -> b.totalRows()));
  }

  @Test
  public void detailFormFromARowSavesItsBrowseAndPicksAValueForARelation() throws Exception {
    cBrowse m = open("mesta");
    assertEquals("Brno", cell(m, 0, "NAZEV"));
    doubleClick(m, 0, 1);
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof PF));
    PF f = edt(() -> (PF) cApplet.instance().selectedForm());
    cBrowse b = edt(() -> (cBrowse) f.getNamedComponent("UKOLY"));
    assertTrue(waitFor(() -> "60200".equals(f.getText("PSC")) && b.totalRows() == 50));
    assertEquals("Úkol 001", cell(b, 0, "NAZEV"));
    assertTrue(type(b, 0, "NAZEV", "Úkol 001 v Brně"));
    edt(() -> {
      b.scrollTo(1, 0);
      b.table.requestFocusInWindow();
      return null;
    });
    later(() -> f.onMenu(new cMenu(2, null)));
    assertTrue(waitFor(() -> b.getRowFlags(1) == cBrowse.ROW_DELETED));
    later(() -> f.onMenu(new cMenu(1, null)));
    assertTrue(waitFor(() -> b.totalRows() == 51));
    assertTrue(type(b, 50, "NAZEV", "Nový úkol v Brně") && type(b, 50, "MESTO", "Brno"));
    later(() -> f.onMenu(new cMenu(19, null)));
    assertTrue(waitFor(() -> !f.modified()));
    assertEquals("Úkol 001 v Brně;Nový úkol v Brně;", sql("SELECT NAZEV FROM UKOL WHERE NAZEV LIKE '%Brně' ORDER BY ID"));
    assertEquals("", sql("SELECT NAZEV FROM UKOL WHERE ID=4"));

    cBrowse u = open("ukoly");
    edt(() -> {
      int v = u.cols[u.colID("MESTO")].visidx;
      u.scrollTo(5, v);
      return u.table.editCellAt(5, v + 1);
    });
    later(() -> {
      cEdit e = u.editor.getEdit();
      e.dispatchEvent(new MouseEvent(e, MouseEvent.MOUSE_PRESSED, 0, 0, e.getWidth() - 3, 3, 1, false, MouseEvent.BUTTON1));
    });
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof cBrowseForm && "Města".equals(cApplet.instance().selectedForm().getTitle())));
    cBrowse p = edt(() -> ((cBrowseForm) cApplet.instance().selectedForm()).browse);
    assertTrue(waitFor(() -> p.totalRows() == 3));
    doubleClick(p, 2, 0);
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() != p.getForm() && "Praha".equals(u.editor.getEdit().getText())));
    assertTrue(edt(() -> u.table.getCellEditor().stopCellEditing()));
    assertEquals("Praha", cell(u, 5, "MESTO"));
  }
}
