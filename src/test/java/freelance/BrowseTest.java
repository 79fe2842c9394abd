/*
 * Runs the real program's GUI against an IxsaRexStub server built from src/main/apps. Tests open
 * browses from the navigator and act as a user would, through menus, mouse events and cell
 * editors. Actions are posted to the event thread with later and their effects awaited with
 * waitFor; edt runs a step there and returns its value. A daemon thread closes one-button message
 * boxes and keeps their texts in boxes, and box removes them as tests assert them. After each test
 * closeForms discards all open forms, and every open starts from an empty desktop.
 */
package freelance;

import static freelance.Gui.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.IxsaRexStub;

/** Browse jobs as a user runs them, from the program's start: the bench's WTX browse UKOLY (navigator "Úkoly"). */
public class BrowseTest {
  /**
   * A single server is shared by all tests; it starts before the first and stops after the last.
   */
  static IxsaRexStub stub;
  /** Texts of the message boxes closed on the way */
  static final List<String> boxes = new ArrayList<>();

  @BeforeClass
  public static void start() throws Exception {
    stub = new IxsaRexStub(new File("src/main/apps"), 0);
    Gui.start(stub);
    // The thread is a daemon because it loops forever and must not keep the JVM alive.
    Thread closer = new Thread(BrowseTest::closeBoxes);
    closer.setDaemon(true);
    closer.start();
  }

  /** Closes the forms a test left open, without asking about their changes */
  @org.junit.After
  public void closeForms() throws Exception {
    edt(() -> {
      // With checkModifyOnCancel off, close does not stop to ask about unsaved changes.
      for (javax.swing.JInternalFrame f : cApplet.instance().desktop.getAllFrames())
        if (f instanceof cForm) {
          ((cForm) f).checkModifyOnCancel = false;
          ((cForm) f).close();
        }
      return null;
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    stub.stop();
    // Removes the local.properties file the program leaves in the working directory.
    new File("local.properties").delete();
  }

  /** Closes message boxes (a JOptionPane with one button) and keeps their texts */
  static void closeBoxes() {
    // Every exception is ignored so that polling continues for the whole run.
    for (;;) try {
      Thread.sleep(100);
      // The scan runs on the event thread, so windows and their panes are read while Swing is not
      // changing them.
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          JOptionPane p = w.isShowing() && w instanceof JDialog ? (JOptionPane) find((Container) w, c -> c instanceof JOptionPane) : null;
          // Only panes with DEFAULT_OPTION and no input field are closed; input boxes, file
          // choosers and other dialogs stay open for input, choose and dialog.
          if (p != null && p.getOptionType() == JOptionPane.DEFAULT_OPTION && !p.getWantsInput()) {
            // The list is locked because box reads and removes entries from the test thread.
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
    // Polls up to 100 times at 100 ms, about 10 seconds. The first match is removed so that each
    // box is asserted once, and returning right after the removal ends the iteration.
    for (int i = 0; i < 100; i++, Thread.sleep(100)) synchronized (boxes) {
      for (String b : boxes) if (b.contains(part)) {
        boxes.remove(b);
        return b;
      }
    }
    throw new AssertionError("no box with " + part + " in " + boxes);
  }

  static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  /** Answers an input box: its text field gets the value, then OK */
  static void input(String title, String value) throws Exception {
    JDialog d = dialog(title);
    // The first text component gets the value, and the OK button is matched with either of its two
    // spellings.
    edt(() -> {
      ((JTextComponent) find(d, c -> c instanceof JTextComponent)).setText(value);
      ((AbstractButton) find(d, c -> c instanceof AbstractButton && ("OK".equals(((AbstractButton) c).getText()) || "Ok".equals(((AbstractButton) c).getText())))).doClick();
      return null;
    });
  }

  /** The browse form of the template, opened from the navigator as a user opens it */
  static cBrowse open(String item) throws Exception {
    // A throwaway instance is used because closeForms is an instance method and open is static.
    new BrowseTest().closeForms();
    later(() -> {
      cApplet a = cApplet.instance();
      // The navigator is walked two levels deep, folders then items, and every item whose resource
      // name matches is run.
      for (int i = 0; i < a.commander.tree.root.getChildCount(); i++) {
        cTreeCtl.CmdrItem f = (cTreeCtl.CmdrItem) a.commander.tree.root.getChildAt(i);
        for (int j = 0; j < f.getChildCount(); j++)
          if (((cTreeCtl.CmdrItem) f.getChildAt(j)).R.sName.equals(item)) a.commander.run(f.getChildAt(j));
      }
    });
    // Waits until the only frame is a browse form whose model has rows, so the browse returned is
    // loaded.
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof cBrowseForm && cApplet.instance().desktop.getAllFrames().length == 1
      && ((cBrowseForm) cApplet.instance().selectedForm()).browse.model.getRowCount() > 0));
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
      // visidx + 1 because view column 0 is the row header.
      java.awt.Rectangle r = h.getHeaderRect(b.cols[b.colID(col)].visidx + 1);
      // A press and a release carrying the click count are sent 5 px inside the header cell.
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
        h.dispatchEvent(new MouseEvent(h, id, 0, 0, r.x + 5, r.y + 5, clicks, false, MouseEvent.BUTTON1));
    });
  }

  /** The column menu from a click on the header, then its item with that label (#n: its n-th command) */
  static void colMenu(cBrowse b, String col, String label) throws Exception {
    header(b, col, 1);
    // A one-element array lets the lambda keep the item it found.
    JMenuItem[] item = new JMenuItem[1];
    assertTrue(label, waitFor(() -> {
      int n = 0;
      // "#n" counts ColMenu items in the order MenuElementsShowing lists them, "cmd:x" matches the
      // command, and anything else is compared with the text stripped of HTML tags. The last match
      // wins.
      for (MenuElement m : MenuElementsShowing())
        if (m instanceof cBrowse.ColMenu && (label.equals("#" + n++) || label.equals("cmd:" + ((cBrowse.ColMenu) m).command) || ((JMenuItem) m).getText().replaceAll("<[^>]*>", "").equals(label))) item[0] = (JMenuItem) m;
      return item[0] != null;
    }));
    // The item is clicked only after the wait found it, in a separate event.
    later(() -> item[0].doClick());
  }

  /** "Nahradit ve sloupci..." from the column's menu: its form gets the values, then "Uložit a zavřít" */
  static void replace(cBrowse b, String col, String old, String value) throws Exception {
    colMenu(b, col, "Nahradit ve sloupci...");
    assertTrue(waitFor(() -> "Nahradit ve sloupci".equals(cApplet.instance().selectedForm().getTitle())));
    cForm f = edt(() -> cApplet.instance().selectedForm());
    // The texts are set only after OLD owns the focus.
    later(() -> f.getControl("OLD").self().requestFocus());
    assertTrue(waitFor(() -> f.getControl("OLD").self().isFocusOwner()));
    edt(() -> {
      f.getControl("OLD").setText(old);
      f.getControl("NEW").setText(value);
      return null;
    });
    // Menu 12 is the form's save and close; the wait then checks that the browse's form is
    // selected again.
    later(() -> f.onMenu(new cMenu(12, null)));
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() == b.getForm()));
  }

  /** The column's texts in all rows */
  static List<String> column(cBrowse b, String col) throws Exception {
    return edt(() -> {
      List<String> l = new ArrayList<>();
      for (int r = 0; r < b.totalRows(); r++) l.add(b.getTableText(r, b.colID(col)));
      return l;
    });
  }

  /** Types a value into a cell as a user does; false when the browse refuses it (the edit is then cancelled) */
  static boolean type(cBrowse b, int row, String col, String text) throws Exception {
    return edt(() -> {
      int v = b.cols[b.colID(col)].visidx;
      b.scrollTo(row, v);
      // Model column v is view column v + 1 because of the row header.
      assertTrue(b.table.editCellAt(row, v + 1));
      b.editor.getEdit().setText(text);
      // stopCellEditing returns false when the browse's validation refuses the text.
      if (b.table.getCellEditor().stopCellEditing()) return true;
      // Cancelling discards the refused text, so the next edit starts with no editor open.
      b.table.getCellEditor().cancelCellEditing();
      return false;
    });
  }

  /** Double click on a cell (view column 0: the row header) */
  static void doubleClick(cBrowse b, int row, int viewCol) {
    later(() -> {
      java.awt.Rectangle r = b.table.getCellRect(row, viewCol, true);
      // Only a press with click count 2 is sent; the test relies on it being enough for the
      // double-click action.
      b.table.dispatchEvent(new MouseEvent(b.table, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 3, r.y + 3, 2, false, MouseEvent.BUTTON1));
    });
  }

  /** A row of a browse in a form gets the focus, so that the form's menu acts on it */
  static void focus(cBrowse b, int row) throws Exception {
    // requestFocusInWindow runs only when scrollTo returns true.
    edt(() -> b.scrollTo(row, 0) && b.table.requestFocusInWindow());
    assertTrue(waitFor(() -> b.table.isFocusOwner()));
  }

  static String sql(String q) throws Exception {
    return edt(() -> {
      ixsarex.IxsaRexSql s = cApplet.sql();
      s.SqlImmeRows(q, 1, -1);
      StringBuilder sb = new StringBuilder();
      // Each value is followed by ';', so two rows give "a;b;" and no rows give "".
      for (; s.result(); s.fetchNext()) sb.append(s.SqlImmeNext()).append(';');
      return sb.toString();
    });
  }

  /** Picks the file in the file dialog with that title */
  static void choose(String title, File f) throws Exception {
    JDialog d = dialog(title);
    edt(() -> {
      javax.swing.JFileChooser c = (javax.swing.JFileChooser) find(d, x -> x instanceof javax.swing.JFileChooser);
      // Setting the file and approving acts as if the user pressed the dialog's approve button.
      c.setSelectedFile(f);
      c.approveSelection();
      return null;
    });
  }

  static List<MenuElement> MenuElementsShowing() {
    List<MenuElement> l = new ArrayList<>();
    // Collects the items of the current menu selection path plus those of any showing popup inside
    // open windows, so an item may appear twice.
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
    // At first only MAXROWCOUNT rows are fetched; after scrolling to row 149 all 150 are loaded.
    assertEquals(WTXTableModel.MAXROWCOUNT, (int) edt(() -> b.model.getRowCount()));
    for (int r = 0; r < 150; r += 10) {
      int row = r;
      edt(() -> b.scrollTo(row, 0));
      // Names carry the row number plus one in three digits, for example row 10 reads "Úkol 011".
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
    // Sorted descending, ID 150 with 15000.00 comes first and 149 second.
    assertTrue(waitFor(() -> "150".equals(b.getTableText(0, 0))));
    assertEquals("15000.00", cell(b, 0, "CASTKA"));
    assertEquals("149", cell(b, 1, "ID"));
    // A double click asks for a value, sorts ascending and moves to the first row holding it. Row
    // 0 is then ID 1, and 4200.00 sits at row 41.
    header(b, "CASTKA", 2);
    input("Seřadit sloupec a najít hodnotu", "4200");
    assertTrue(waitFor(() -> "1".equals(b.getTableText(0, 0)) && b.rowCurrent() == 41));
    assertEquals("4200.00", cell(b, 41, "CASTKA"));
    // The decimal comma is accepted. Row 42 held 4300, and 4300.5 still sorts below row 43's 4400,
    // so the next find lands on row 42 again.
    assertTrue(type(b, 42, "CASTKA", "4300,5"));
    edt(() -> b.scrollTo(0, b.cols[b.colID("CASTKA")].visidx));
    header(b, "CASTKA", 2);
    input("Seřadit sloupec a najít hodnotu", "4300,5");
    assertTrue(waitFor(() -> b.rowCurrent() == 42));
    header(b, "TERMIN", 1);
    header(b, "TERMIN", 2);
    input("Seřadit sloupec a najít hodnotu", "25.3.2024");
    // A single click before the double click changes nothing here; the find makes TERMIN the first
    // sort column.
    assertTrue(waitFor(() -> b.model.orders[0] == b.colID("TERMIN") && b.rowCurrent() == 41));
    header(b, "NAZEV", 1);
    header(b, "NAZEV", 2);
    // The name column asks through the "Vyhledat" dialog, not an input box; it is cancelled.
    JDialog search = dialog("Vyhledat");
    edt(() -> button(search, "Storno").doClick());
  }

  @Test
  public void replacesInAColumnFromItsMenu() throws Exception {
    cBrowse b = open("ukoly");
    List<String> towns = column(b, "MESTO");
    // Every "Praha" becomes "Brno" and every other town stays.
    replace(b, "MESTO", "Praha", "Brno");
    List<String> expected = new ArrayList<>();
    for (String t : towns) expected.add("Praha".equals(t) ? "Brno" : t);
    assertEquals(expected, column(b, "MESTO"));
    int edited = 0;
    for (int r = 0; r < towns.size(); r++) {
      int row = r;
      if (edt(() -> b.getRowFlags(row)) == WTXTableModel.ROW_EDITED) edited++;
    }
    // Exactly the 50 rows that held Praha are flagged as edited.
    assertEquals(50, edited);
    menu(b, 1, null);
    assertTrue(waitFor(() -> b.totalRows() == 151));
    assertTrue(type(b, 150, "NAZEV", "Úkol bez města"));
    // The new row has no town, and "<null>" as the old value matches that empty cell.
    replace(b, "MESTO", "<null>", "Ostrava");
    expected.add("Ostrava");
    assertEquals(expected, column(b, "MESTO"));
  }

  @Test
  public void filtersEndAtBlankRequestsOrRunThroughTheApi() throws Exception {
    cBrowse b = open("ukoly");
    // The first item of the column menu asks the stub for a job it does not know, and the stub
    // replies with a server box.
    colMenu(b, "MESTO", "#0");
    assertTrue(box("Neznámá úloha bench.").startsWith("IxsaRex Server"));
    menu(b, 4, null);
    // Menu 4 ends in a box saying the file was not found.
    assertTrue(box("wtx/.pf").contains("nenalezen"));
    later(() -> b.filterColumnByValue(b.colID("MESTO"), "Praha"));
    assertTrue(waitFor(() -> b.totalRows() == 50));
    later(() -> b.filterColumnByLike(b.colID("NAZEV"), "úkol 01%"));
    // The lower-case pattern still matches "Úkol 01x" names, leaving 3 Praha rows.
    assertTrue(waitFor(() -> b.totalRows() == 3));
    assertEquals("Úkol 012", cell(b, 0, "NAZEV"));
    later(() -> {
      // A null value clears the town filter, so only the state filter is left.
      b.model.filterColumnByValue(b.colID("MESTO"), null, 0, false, false);
      b.model.filterColumnByValue(b.colID("STAV"), "N;H", 8);
    });
    assertTrue(waitFor(() -> b.totalRows() == 4));
    assertEquals("Hotová", cell(b, 0, "STAV"));
  }

  @Test
  public void editsWithValidationAddsCopiesDeletesAndSaves() throws Exception {
    cBrowse b = open("ukoly");
    // Each refused value cancels the edit and leaves a box that names the column.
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
    assertFalse(type(b, 2, "MESTO", "::(null,Praha)"));
    box("[MESTO]");
    assertTrue(type(b, 2, "MESTO", "Brno") && type(b, 2, "STAV", "Hotová") && type(b, 2, "CASTKA", "1234,5") && type(b, 2, "TERMIN", "1.2.2025"));
    // Input "1234,5" is shown as "1234.50" and "1.2.2025" as "01.02.2025".
    assertEquals("1234.50|Hotová|01.02.2025", cell(b, 2, "CASTKA") + "|" + cell(b, 2, "STAV") + "|" + cell(b, 2, "TERMIN"));
    menu(b, 1, null);
    assertTrue(waitFor(() -> b.totalRows() == 151 && b.rowCurrent() == 150));
    assertTrue(type(b, 150, "NAZEV", "Nový úkol"));
    // A new row starts in state "Nová".
    assertEquals("Nová", cell(b, 150, "STAV"));
    edt(() -> b.scrollTo(3, 1));
    // Menu 6 copies the current row (row 3, "Úkol 004") to the end.
    menu(b, 6, null);
    assertTrue(waitFor(() -> b.totalRows() == 152));
    assertEquals("Úkol 004|Hotová", cell(b, 151, "NAZEV") + "|" + cell(b, 151, "STAV"));
    edt(() -> b.scrollTo(4, 1));
    menu(b, 2, null);
    // Deleting only flags row 4; the row stays, so the count is unchanged.
    assertTrue(waitFor(() -> b.getRowFlags(4) == cBrowse.ROW_DELETED));
    assertEquals(WTXTableModel.ROW_EDITED, (int) edt(() -> b.getRowFlags(2)));
    // Saving goes to the stub, which does not know the job, so no flagged row is removed.
    menu(b, 19, null);
    assertEquals("IxsaRex Server: Neznámá úloha bench.", box("Neznámá úloha"));
    assertEquals(152, (int) edt(() -> b.totalRows()));
  }

  @Test
  public void detailFormFromARowSavesItsBrowseAndPicksAValueForARelation() throws Exception {
    cBrowse m = open("mesta");
    assertEquals("Ostrava", cell(m, 1, "NAZEV"));
    // A double click on row 1 opens the detail form of that town.
    doubleClick(m, 1, 1);
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof PF));
    PF f = edt(() -> (PF) cApplet.instance().selectedForm());
    cBrowse b = edt(() -> (cBrowse) f.getNamedComponent("UKOLY"));
    // The form's browse UKOLY shows that town's 50 tasks once the town is loaded.
    assertTrue(waitFor(() -> "70200".equals(f.getText("PSC")) && b.totalRows() == 50));
    assertEquals("Úkol 149", cell(b, 49, "NAZEV"));
    replace(b, "NAZEV", "Úkol 149", "Úkol 149 v Ostravě");
    focus(b, 49);
    later(() -> f.onMenu(new cMenu(1, null)));
    assertTrue(waitFor(() -> b.totalRows() == 51));
    // A row added in the detail browse takes its town from the form.
    assertEquals("Ostrava", cell(b, 50, "MESTO"));
    assertTrue(type(b, 50, "NAZEV", "Nový úkol v Ostravě"));
    // F2 on the town: each pick from the list of towns after the first adds a row (relationAutoInsert)
    focus(b, 50);
    edt(() -> b.scrollTo(50, b.cols[b.colID("MESTO")].visidx));
    // Menu 5 on the town cell opens the towns browse for picking.
    later(() -> f.onMenu(new cMenu(5, null)));
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof cBrowseForm));
    cBrowse towns = edt(() -> ((cBrowseForm) cApplet.instance().selectedForm()).browse);
    assertTrue(waitFor(() -> towns.totalRows() == 3));
    // The first pick fills the current row and the second adds a new row, as the autoInsPane item
    // count shows.
    doubleClick(towns, 1, 0);
    assertTrue(waitFor(() -> towns.autoInsPane != null && towns.autoInsPane.list.items.size() == 1));
    doubleClick(towns, 1, 0);
    assertTrue(waitFor(() -> towns.autoInsPane.list.items.size() == 2 && b.totalRows() == 52));
    assertEquals("Nový úkol v Ostravě|Nový úkol|Ostrava", cell(b, 50, "NAZEV") + "|" + cell(b, 51, "NAZEV") + "|" + cell(b, 51, "MESTO"));
    cForm pick = edt(() -> towns.getForm());
    later(() -> pick.close());
    assertTrue(waitFor(() -> pick.isClosed()));
    edt(() -> {
      // The detail form is selected again so that menu 19 saves it.
      f.setSelected(true);
      return null;
    });
    later(() -> f.onMenu(new cMenu(19, null)));
    assertTrue(waitFor(() -> !f.modified() && b.totalRows() == 52 && "Nový úkol v Ostravě".equals(b.getTableText(50, 1))));
    // The database confirms that both the replaced name and the new name were saved.
    assertEquals("Úkol 149 v Ostravě;Nový úkol v Ostravě;", sql("SELECT NAZEV FROM UKOL WHERE NAZEV LIKE '%Ostravě' ORDER BY ID"));
    assertEquals("Ostrava;Ostrava;", sql("SELECT MESTO FROM UKOL WHERE NAZEV LIKE 'Nový%' ORDER BY ID"));
    focus(b, 50);
    edt(() -> {
      // Both new rows are selected, so one delete flags them both.
      b.table.addRowSelectionInterval(50, 51);
      return null;
    });
    later(() -> f.onMenu(new cMenu(2, null)));
    assertTrue(waitFor(() -> b.getRowFlags(50) == cBrowse.ROW_DELETED && b.getRowFlags(51) == cBrowse.ROW_DELETED));
    later(() -> f.onMenu(new cMenu(19, null)));
    // After saving, the two flagged rows are gone from the browse.
    assertTrue(waitFor(() -> b.totalRows() == 50));
    assertEquals("", sql("SELECT NAZEV FROM UKOL WHERE NAZEV LIKE 'Nový%'"));

    cBrowse u = open("ukoly");
    edt(() -> {
      int v = u.cols[u.colID("MESTO")].visidx;
      u.scrollTo(5, v);
      return u.table.editCellAt(5, v + 1);
    });
    later(() -> {
      cEdit e = u.editor.getEdit();
      // A press 3 px from the editor's right edge opens the "Města" pick browse.
      e.dispatchEvent(new MouseEvent(e, MouseEvent.MOUSE_PRESSED, 0, 0, e.getWidth() - 3, 3, 1, false, MouseEvent.BUTTON1));
    });
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof cBrowseForm && "Města".equals(cApplet.instance().selectedForm().getTitle())));
    cBrowse p = edt(() -> ((cBrowseForm) cApplet.instance().selectedForm()).browse);
    assertTrue(waitFor(() -> p.totalRows() == 3));
    doubleClick(p, 2, 0);
    // Picking row 2 returns "Praha" to the open editor, and the pick form gives up the selection.
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() != p.getForm() && "Praha".equals(u.editor.getEdit().getText())));
    assertTrue(edt(() -> u.table.getCellEditor().stopCellEditing()));
    assertEquals("Praha", cell(u, 5, "MESTO"));
  }

  @Test
  public void exportsImportsCopiesAndSums() throws Exception {
    cBrowse b = open("ukoly");
    String count = sql("SELECT COUNT(*) FROM UKOL"), sum = sql("SELECT SUM(CASTKA) FROM UKOL");
    colMenu(b, "CASTKA", "Sečíst vše");
    // The column sum must equal the SQL SUM formatted to three decimals.
    assertEquals("Výsledek: " + cApplet.formatDouble(Double.parseDouble(sum.replace(";", "")), 3), box("Výsledek"));
    colMenu(b, "NAZEV", "Počet všech řádek");
    assertEquals("Výsledek: " + count.replace(";", ""), box("Výsledek"));
    File out = File.createTempFile("ukoly", ".txt");
    out.deleteOnExit();
    menu(b, 27, "#file");
    choose("Uložit", out);
    // The export has a header line plus one line per record, so lines.get(7) is ID 7.
    assertTrue(waitFor(() -> Files.readAllLines(out.toPath()).size() == Integer.parseInt(count.replace(";", "")) + 1));
    List<String> lines = Files.readAllLines(out.toPath());
    assertEquals("Číslo\tNázev\tMěsto\tStav\tSplněno\tTermín\tČástka\tHotovo %", lines.get(0));
    assertEquals("7\tÚkol 007\tBrno\tRozpracovaná\tN\t15.01.2024\t700.00\t49", lines.get(7));
    File in = File.createTempFile("import", ".txt");
    in.deleteOnExit();
    // The import's header names choose the columns; columns it lacks take their defaults, such as
    // state "Nová".
    Files.writeString(in.toPath(), "Název\tMěsto\tČástka\nDovoz 1\tPraha\t10\nDovoz 2\tOstrava\t20,5\n");
    int total = edt(() -> b.totalRows());
    menu(b, 102, "#file");
    choose("Otevřít", in);
    assertTrue(waitFor(() -> b.totalRows() == total + 2));
    menu(b, 27, "#clipboard");
    input("Parametry exportu", "");
    assertEquals("Dovoz 2|Ostrava|20.50|Nová", cell(b, total + 1, "NAZEV") + "|" + cell(b, total + 1, "MESTO") + "|" + cell(b, total + 1, "CASTKA") + "|" + cell(b, total + 1, "STAV"));
    assertTrue(box("Při zpracování došlo k výjimce").contains("Index 1 out of bounds for length 1"));
  }

  @Test
  public void checkboxAndProgressColumns() throws Exception {
    cBrowse b = open("ukoly");
    int c = edt(() -> b.cols[b.colID("SPLNENO")].visidx + 1);
    int p = edt(() -> b.cols[b.colID("HOTOVO")].visidx + 1);
    // Row 0 renders unchecked and row 4 checked.
    assertEquals("N|A", edt(() -> ((javax.swing.JCheckBox) b.table.prepareRenderer(b.table.getCellRenderer(0, c), 0, c)).isSelected() + "|"
      + ((javax.swing.JCheckBox) b.table.prepareRenderer(b.table.getCellRenderer(4, c), 4, c)).isSelected()).replace("false", "N").replace("true", "A"));
    // Scrolling to row 4 selects it, so its renderer takes the selection background.
    assertEquals(b.table.getSelectionBackground(), edt(() -> b.scrollTo(4, 0) ? b.table.prepareRenderer(b.table.getCellRenderer(4, c), 4, c).getBackground() : null));
    javax.swing.JProgressBar bar = edt(() -> (javax.swing.JProgressBar) b.table.prepareRenderer(b.table.getCellRenderer(13, p), 13, p));
    assertEquals(98, bar.getValue());
    assertEquals(java.awt.Color.red, bar.getForeground());
    edt(() -> {
      b.scrollTo(0, c - 1);
      // Clicking the editor's checkbox stores "A" and flags row 0 as edited.
      assertTrue(b.table.editCellAt(0, c));
      ((javax.swing.JCheckBox) b.table.getEditorComponent()).doClick();
      return b.table.isEditing();
    });
    assertEquals("A", cell(b, 0, "SPLNENO"));
    assertEquals(WTXTableModel.ROW_EDITED, (int) edt(() -> b.getRowFlags(0)));
  }

  @Test
  public void rowSplitterDistributesARowByPercent() throws Exception {
    cBrowse b = open("ukoly");
    int total = edt(() -> {
      // Row 9 (ID 10) becomes current with the amount column, which the split command uses.
      b.scrollTo(9, b.cols[b.colID("CASTKA")].visidx);
      return b.totalRows();
    });
    colMenu(b, "CASTKA", "cmd:split");
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() instanceof cBrowseRowSplitter));
    cBrowseRowSplitter s = edt(() -> (cBrowseRowSplitter) cApplet.instance().selectedForm());
    edt(() -> {
      // A new splitter row is added, and rows 1 and 2 get 60 and 40 percent.
      s.NEW.doClick();
      s.M.setValueAt("60", 1, 1000);
      s.M.setValueAt("40", 2, 1000);
      for (String col : new String[] {"CASTKA", "HOTOVO"}) {
        // PROC splits the selected column by those percents: amount 1000 becomes 600 and 400, and
        // progress 70 becomes 42 and 28.
        int c = b.cols[b.colID(col)].visidx + 1;
        s.T.getColumnModel().getSelectionModel().setAnchorSelectionIndex(c);
        s.PROC.doClick();
      }
      return null;
    });
    // The split appends one browse row at index total.
    assertEquals(total + 1, (int) edt(() -> b.totalRows()));
    assertEquals("600.00|42|400.00|28", cell(b, 9, "CASTKA") + "|" + cell(b, 9, "HOTOVO") + "|" + cell(b, total, "CASTKA") + "|" + cell(b, total, "HOTOVO"));
    java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection("1"), null);
    edt(() -> {
      for (int r : new int[] {0, 3}) {
        s.T.setRowSelectionInterval(r, r);
        s.paste();
      }
      s.NEW.doClick();
      s.M.setValueAt("10", 3, 1000);
      for (int r : new int[] {2, 1}) {
        s.T.setRowSelectionInterval(r, r);
        s.DELETE.doClick();
      }
      return null;
    });
    assertEquals("7", cell(b, 0, "HOTOVO"));
    assertEquals("10", edt(() -> s.M.getValueAt(2, 1000)));
    // The split row keeps its place and is not flagged as deleted.
    assertEquals(0, (int) edt(() -> b.getRowFlags(9) & cBrowse.ROW_DELETED));
    edt(() -> {
      s.CLOSE.doClick();
      return null;
    });
    assertTrue(waitFor(() -> cApplet.instance().selectedForm() == b.getForm()));
  }

  @Test
  public void viewsEndAtTheirBlankRequests() throws Exception {
    cBrowse b = open("ukoly");
    synchronized (boxes) {
      // Earlier texts are cleared so that the three boxes below come from saveView.
      boxes.clear();
    }
    assertFalse(edt(() -> {
      // Without default views no view applies and listViews returns null.
      cBrowse.defaultViews = null;
      return b.defaultView();
    }));
    assertNull(edt(() -> b.listViews()));
    later(() -> b.saveView());
    input("Zadejte jméno", "Můj pohled");
    // Saving the view makes three calls to the stub, each ending in a box about an unknown job.
    for (int i = 0; i < 3; i++) assertEquals("IxsaRex Server: Neznámá úloha bench.", box("Neznámá úloha"));
    edt(() -> {
      b.showColumns("HOTOVO", false);
      // Once HOTOVO is hidden, the move puts NAZEV at view index 1.
      b.moveColumns("NAZEV-HOTOVO");
      return null;
    });
    assertEquals(1, (int) edt(() -> b.cols[b.colID("NAZEV")].visidx));
  }
}
