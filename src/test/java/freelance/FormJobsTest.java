/*
 * Drives form workflows through the running main frame against a stub server loaded from the apps
 * directory, with each step taken on the event thread as a user would take it. The class setup
 * starts the stub and the GUI once, and all tests share the static stub, frame and URL log.
 * Because of that shared state, every test relies on closeForms to close all internal frames
 * before the next test runs. The helpers act, focus, type, toolbar and button perform actions and
 * collect the message-box texts those actions raise. The helpers text, html and row read back the
 * screen and the stub database, through IxsaRexFrame.sql, so each step can be checked.
 */
package freelance;

import static freelance.Gui.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import galmetro.FocusHandler;
import galmetro.MainFrame;
import galmetro.ixsarex.IxsaRexFrame;
import programming.Frame1;
import stub.IxsaRexStub;

/** Form jobs run from the program's start as a user runs them: WFX and PF forms, FPB_ buttons, profiles and rights,
card view, script forms and the HTML result panel, attachments, form data to a file and back. */
public class FormJobsTest {
  /**
   * Shared by every test and stopped once in stop.
   */
  static IxsaRexStub stub;
  static Frame1 f;
  /**
   * File whose lines formPushButtons reads as the URLs opened by push buttons, first line first.
   */
  static File urls;

  @BeforeClass
  public static void start() throws Exception {
    stub = new IxsaRexStub(new File("src/main/apps"), 0);
    urls = Gui.browser();
    f = Gui.start(stub);
  }

  @AfterClass
  public static void stop() throws Exception {
    stub.stop();
    // Deletion runs after all tests; File.delete just returns false if the file is absent.
    new File("local.properties").delete();
  }

  @After
  public void closeForms() throws Exception {
    // Posted through act, so any dialog a closing form still raises is answered with its first
    // option.
    act(() -> {
      // Every internal frame is cast to cForm, so another frame type on the desktop would throw
      // ClassCastException here.
      for (JInternalFrame x : f.desktop.getAllFrames()) {
        ((cForm) x).checkModifyOnCancel = false;
        ((cForm) x).close();
      }
      // Clears the desktop container so no later test inherits a container from this one.
      cApplet.setDesktopContainer(null);
    });
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void wfxFormNewTypeValidateSaveCloseLoadRefresh() throws Exception {
    navigate("Formuláře", "Zakázka");
    cWFXForm w = (cWFXForm) top();
    assertEquals("Zakázka", w.getTitle());
    assertEquals("Nová", text("STAV"));
    // Leaving a new, untouched form raises no message, because validation of KOD happens only when
    // focus moves from KOD to a field in the form (next lines).
    assertEquals(Arrays.asList(), act(f.commander.tree::requestFocusInWindow));
    assertEquals(Arrays.asList(), focus("KOD"));
    assertEquals(Arrays.asList("Položka musí být vyplněna. [KOD]"), focus("NAZEV"));
    type("KOD", "z-9");
    // The lowercase input comes back uppercased, so this field converts case as it is typed.
    assertEquals("Z-9", text("KOD"));
    type("NAZEV", "Nová stavba");
    type("TERMIN", "32.13.2026");
    assertEquals(Arrays.asList("Neplatné datum. [TERMIN]"), focus("CENA"));
    type("TERMIN", "1.2.2026");
    type("CENA", "12x");
    assertEquals(Arrays.asList("Neplatné číslo. [CENA]"), focus("MESTO"));
    // The space and comma are accepted as a Czech number; the saved row below shows 1500.50.
    type("CENA", "1 500,5");
    type("MESTO", "Plzeň");
    assertEquals(Arrays.asList("Hodnota není v seznamu povolených hodnot."), focus("FIRMA_ID"));
    type("MESTO", "Brno");
    type("FIRMA_ID", "7");
    // Code 7 is not in the lookup table; code 2 passes, and leaving the field fills FIRMA_NAZEV.
    assertEquals(Arrays.asList("Hodnota nebyla nalezena v číselníku. [FIRMA_ID]"), focus("STAV"));
    type("FIRMA_ID", "2");
    focus("STAV");
    assertEquals("Beta obchod a.s.", text("FIRMA_NAZEV"));
    cEdit stav = (cEdit) w.getControl("STAV");
    // Pressing 3 pixels from the right edge hits the drop-down part of the field; Down then Enter
    // picks the item after the default, which is stored as R.
    act(() -> stav.dispatchEvent(new MouseEvent(stav, MouseEvent.MOUSE_PRESSED, 0, 0, stav.getWidth() - 3, 5, 1, false, MouseEvent.BUTTON1)));
    act(() -> {
      stav.dispatchEvent(key(stav, KeyEvent.VK_DOWN));
      stav.dispatchEvent(key(stav, KeyEvent.VK_ENTER));
    });
    assertEquals("Rozpracovaná", text("STAV"));
    cEdit termin = (cEdit) w.getControl("TERMIN");
    // Posted without act, because the calendar is its own window rather than a JOptionPane, and
    // await waits for it instead.
    SwingUtilities.invokeLater(() -> termin.dispatchEvent(new MouseEvent(termin, MouseEvent.MOUSE_PRESSED, 0, 0, termin.getWidth() - 3, 5, 1, false, MouseEvent.BUTTON1)));
    Window cal = await(x -> x instanceof cCalendar.Dialog);
    act(() -> Gui.button(cal, "20").doClick());
    assertEquals("20.02.2026", text("TERMIN"));
    // An empty list means saving raised no message; the new record then gets key 3.
    assertEquals(Arrays.asList(), toolbar("Uložit"));
    assertEquals("3", text("ID"));
    assertEquals("Z-9|Nová stavba|2|Brno|1500.50|2026-02-20|R", row("SELECT KOD,NAZEV,FIRMA_ID,MESTO,CENA,TERMIN,STAV FROM ZAKAZKA WHERE ID=3"));

    act(() -> w.tabbedPane.setSelectedIndex(w.tabbedPane.indexOfTab("Popis")));
    type("NAZEV", "Nová stavba II");
    // Answer 2 goes to the save question and, as the assertion message says, cancels the login, so
    // the form stays open.
    assertEquals("a new login ends at Storno", Arrays.asList("Uložit změny?"), act(f::login, 2));
    // The default answer 0 saves the changes before the form closes, which the NAZEV query below
    // confirms.
    assertEquals(Arrays.asList("Uložit změny?"), act(w::doDefaultCloseAction));
    assertTrue(Arrays.stream(f.desktop.getAllFrames()).noneMatch(x -> x == w));
    assertEquals(-1, (int) edt(() -> MainFrame.formTabs.indexOfTab("Zakázka")));
    assertEquals("Nová stavba II", row("SELECT NAZEV FROM ZAKAZKA WHERE ID=3"));

    // Reopens record 3 by key; tab 2 holds the ZAKPOL item browse.
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"3"}));
    act(() -> ((cWFXForm) top()).tabbedPane.setSelectedIndex(2));
    toolbar("Přidat řádek");
    cBrowse first = (cBrowse) ((cWFXForm) top()).getControl("ZAKPOL");
    act(() -> {
      first.setColText(0, first.colID("PORADI"), "1");
      first.setColText(0, first.colID("TEXT"), "Výkop");
    });
    toolbar("Uložit");
    assertEquals("Výkop", row("SELECT TEXT FROM ZAKAZKA_POLOZKA WHERE ZAKAZKA_ID=3"));
    closeForms();

    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"1"}));
    assertEquals("Rekonstrukce kanceláří|Alfa stavby s.r.o.|31.03.2026|Rozpracovaná", text("NAZEV") + "|" + text("FIRMA_NAZEV") + "|" + text("TERMIN") + "|" + text("STAV"));
    cBrowse items = (cBrowse) ((cWFXForm) top()).getControl("ZAKPOL");
    assertEquals(3, items.totalRows());
    act(() -> items.setColText(0, items.colID("TEXT"), "Bourání"));
    act(() -> ((cWFXForm) top()).tabbedPane.setSelectedIndex(2));
    act(items.getTable()::requestFocusInWindow);
    toolbar("Přidat řádek");
    act(() -> {
      // Three seeded rows plus the added one make the new row index 3. Deleting row index 1 leaves
      // PORADI 1 and two others, so the check below expects a count of 2.
      items.setColText(3, items.colID("PORADI"), "4");
      items.setColText(3, items.colID("TEXT"), "Úklid");
      items.getTable().changeSelection(1, 1, false, false);
    });
    toolbar("Smazat řádek");
    toolbar("Uložit");
    assertEquals("Bourání", row("SELECT TEXT FROM ZAKAZKA_POLOZKA WHERE ZAKAZKA_ID=1 AND PORADI=1"));
    assertEquals("Úklid|2", row("SELECT MAX(TEXT),COUNT(*) FROM ZAKAZKA_POLOZKA WHERE ZAKAZKA_ID=1 AND PORADI<>1"));
    // The name is changed behind the form's back, so only Obnovit can bring it onto the screen.
    sql("UPDATE ZAKAZKA SET NAZEV='Přestavba' WHERE ID=1");
    toolbar("Obnovit");
    assertEquals("Přestavba", text("NAZEV"));
    closeForms();

    navigate("Formuláře", "Zakázka");
    type("KOD", "N-8");
    type("NAZEV", "S položkami");
    act(() -> ((cWFXForm) top()).tabbedPane.setSelectedIndex(2));
    cBrowse added = (cBrowse) ((cWFXForm) top()).getControl("ZAKPOL");
    // Both items are added before the first save, so they must be stored under the key the order
    // gets on that save.
    for (int i = 0; i < 2; i++) {
      toolbar("Přidat řádek");
      int r = i;
      act(() -> added.setColText(r, added.colID("PORADI"), "" + (r + 1)));
    }
    assertEquals(Arrays.asList(), toolbar("Uložit"));
    assertEquals("2", row("SELECT COUNT(*) FROM ZAKAZKA_POLOZKA WHERE ZAKAZKA_ID=" + text("ID")));
  }

  @Test
  public void pfFormFromItsResourceWithSidePanelLoadSaveAndTranslation() throws Exception {
    navigate("Formuláře", "Kontakt");
    PF p = (PF) top();
    // Each entry is a nested class of PF, and the Box$ entries are classes nested one level
    // deeper; every kind must appear at least once in the resource form.
    for (String kind : new String[] {"Edit", "BiEdit", "Text", "HtmlText", "List", "Browse", "Label", "Choice", "Password", "CheckBox", "MultiCheckBox",
        "Button", "EdTable", "GenComp", "Box$Generic", "Box$Grid", "Box$Flow", "Box$Horizontal", "Box$Vertical", "Box$Border", "Box$Labeled",
        "Box$Positioned", "Box$Section", "TabbedPane", "ScrollPane", "SplitPane"})
      assertNotNull(kind, find(p.getContentPane(), c -> c.getClass().getName().equals("freelance.PF$" + kind)));
    // The side panel lives on the main frame, not inside the form, and must carry the EMAIL field.
    Component side = find(f.getContentPane(), c -> c instanceof cForm.Extra);
    assertTrue(side.isShowing());
    assertNotNull(find((Container) side, c -> "EMAIL".equals(c.getName())));
    act(() -> {
      p.setSize(600, 800);
      p.validate();
    });
    // After the resize, the first cPair found is laid out with zero height.
    assertEquals(0, (int) edt(() -> find(p.getContentPane(), c -> c instanceof cPair).getHeight()));
    assertEquals(3, ((cBrowse) p.getNamedComponent("FIRMA")).totalRows());
    closeForms();
    act(f.commander.tree::requestFocusInWindow);
    // Reopening with the tree focused raises no required-field message for PRIJMENI, and focus
    // lands in that field.
    assertFalse(navigate("Formuláře", "Kontakt").toString().contains("[PRIJMENI]"));
    assertEquals("PRIJMENI", edt(() -> FocusHandler.getFocusOwner().getName()));
    assertTrue(edt(() -> find(f.getContentPane(), c -> c instanceof cForm.Extra).isShowing()));
    closeForms();

    act(() -> f.pf("KONTAKT", new String[] {"ID"}, new String[] {"1"}));
    assertEquals("Nováková|Alfa stavby s.r.o.|novakova@alfa.cz|Ředitel|Stavebnictví|A|08:00", text("PRIJMENI") + "|" + text("N_FIRMA_ID") + "|"
        + text("EMAIL") + "|" + text("ROLE") + "|" + text("OBOR") + "|" + text("AKTIVNI") + "|" + text("OD_0"));
    type("EMAIL", "jana@alfa.cz");
    type("HESLO", "tajne");
    type("OD_0", "07:30");
    // The choice is set in code, not by clicks, and the saved ROLE column shows it.
    act(() -> ((cChoice) top().getControl("ROLE")).setSelectedItem("Technik"));
    toolbar("Uložit");
    assertEquals("jana@alfa.cz|tajne|07:30|Technik", row("SELECT EMAIL,HESLO,OD_0,ROLE FROM KONTAKT WHERE ID=1"));
    toolbar("Nový záznam");
    type("PRIJMENI", "Dvořák");
    type("JMENO", "Karel");
    toolbar("Uložit");
    // After a new record is saved, the ID field shows the key the database assigned to it.
    assertEquals("Dvořák|" + row("SELECT ID FROM KONTAKT WHERE PRIJMENI='Dvořák'"), text("PRIJMENI") + "|" + text("ID"));

    // English is an item in the menu of the Systém toolbar button.
    AbstractButton english = Gui.button(((cApplet.ToolBar.ToolButton) Gui.button(top().toolbar, "Systém")).menu, "English");
    act(english::doClick);
    try {
      navigate("Forms", "Contact");
      assertEquals("Contact", top().getTitle());
      assertNotNull(find(top().getContentPane(), c -> c instanceof PF.Label && "Surname".equals(((PF.Label) c).getText())));
    } finally {
      // Resets the language in finally, so later tests see the original titles even if an
      // assertion fails.
      act(() -> cUniEval.setLanguage(null));
    }
  }

  @Test
  public void ordersAndContactsOpenFromTheirBrowsesInTheirForms() throws Exception {
    navigate("Seznamy", "Zakázky");
    // Row 1 is the second row of the browse; double-clicking it opens that record in its form.
    doubleClick(1);
    assertEquals("Z-002", text("KOD"));
    navigate("Seznamy", "Kontakty");
    doubleClick(1);
    assertEquals("Svoboda", text("PRIJMENI"));
  }

  @Test
  public void formPushButtons() throws Exception {
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"1"}));
    // Removed first, so the file holds only URLs opened by the two buttons that follow.
    urls.delete();
    button("FPB_HP@zakazka.hp@ID");
    button("FPB_WRO@zakazka@ID");
    List<String> opened = Files.readAllLines(urls.toPath());
    assertTrue(get(opened.get(0)).contains("Z-001"));
    assertTrue(get(opened.get(1)).contains("Bourací práce"));
    button("FPB_XP@zakazka@ID");
    assertTrue(html(cApplet.curContainer).contains("Výpočet zakázky 1"));
    // button returns the shown messages, and the first one must carry the company name.
    assertTrue(button("FPB_DX@zakazka_souhrn@FIRMA_ID").get(0).contains("Alfa stavby s.r.o."));
    assertTrue(button("FPB_JAVA@bench.Souhrn@ID").get(0).contains("nespouští serverové třídy Javy"));
    // The new PF form receives FIRMA_ID from the order; both it and ID read 1.
    button("FPB_PF@KONTAKT@FIRMA_ID");
    assertTrue(top() instanceof PF);
    assertEquals("1", text("FIRMA_ID"));
    assertEquals("1", text("ID"));
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"1"}));
    File out = File.createTempFile("zakazka", ".formdata");
    // Posted without act because the file chooser sits in a modal JDialog; await finds it, and the
    // approval runs on the event thread.
    SwingUtilities.invokeLater(() -> ((AbstractButton) ((cWFXForm) top()).getNamedComponent("FPB_SOUBOR")).doClick());
    JFileChooser fc = (JFileChooser) find(await(x -> x instanceof JDialog && find((Container) x, c -> c instanceof JFileChooser) != null), c -> c instanceof JFileChooser);
    act(() -> {
      fc.setSelectedFile(out);
      fc.approveSelection();
    });
    // The saved form data holds KOD as a tab-prefixed, newline-ended line.
    assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("\tKOD=Z-001\n"));
  }

  @Test
  public void profileAndRightsApplyToForms() throws Exception {
    navigate("Formuláře", "Zakázka");
    cWFXForm w = (cWFXForm) top();
    assertEquals(cApplet.notNullBkColor, ((JComponent) w.getControl("KOD")).getBackground());
    // A new order defaults TERMIN to today's date and STAV and ZARUKA to fixed values.
    assertEquals(ixsarex.ctDateTime.todayStr() + "|Nová|A", text("TERMIN") + "|" + text("STAV") + "|" + text("ZARUKA"));
    assertFalse("editable=N", ((Component) w.getControl("POZNAMKA")).isEnabled());
    assertFalse("jan has no right FAKTURACE", ((Component) w.getControl("FAKTURA")).isEnabled());
    // On a new form, focus order goes from NAZEV on to KOD.
    assertSame(w.getControl("KOD"), w.getFocusTraversalPolicy().getComponentAfter(w, (Component) w.getControl("NAZEV")));
    // State H disables NAZEV and takes KOD out of the focus step after NAZEV; a new record enables
    // NAZEV again.
    sql("UPDATE ZAKAZKA SET STAV='H' WHERE ID=2");
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"2"}));
    w = (cWFXForm) top();
    assertFalse(((Component) w.getControl("NAZEV")).isEnabled());
    assertTrue(((Component) w.getControl("STAV")).isEnabled());
    assertNotSame(w.getControl("KOD"), w.getFocusTraversalPolicy().getComponentAfter(w, (Component) w.getControl("NAZEV")));
    toolbar("Nový záznam");
    assertTrue(((Component) w.getControl("NAZEV")).isEnabled());
    act(() -> f.pf("KONTAKT"));
    assertFalse(((Component) top().getControl("ID")).isVisible());
    // edt returns the form that f.pf opened, which must exist even for a form without an
    // evaluator.
    assertNotNull("XIFEDIT has no evaluator", edt(() -> f.pf("XIFEDIT")));
  }

  @Test
  public void cardViewOpensAnEntityAndFollowsGoLinks() throws Exception {
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"1"}));
    toolbar("Souvislosti");
    List<Component> items = findAll(CardView.cardView, c -> c instanceof HtmlPane);
    // The first HtmlPane in the card view is the order's card.
    assertTrue(html(items.get(0)).contains("Bourací práce"));
    JEditorPane zakazka = (JEditorPane) items.get(0);
    javax.swing.text.html.HTMLDocument.Iterator a = ((javax.swing.text.html.HTMLDocument) zakazka.getDocument()).getIterator(javax.swing.text.html.HTML.Tag.A);
    // The first anchor in the order's card links to its company.
    String go = (String) a.getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.HREF);
    assertEquals("go:firma:1", go);
    act(() -> link(zakazka, go));
    // Following that link adds a company card, and opening firma:2 adds one more, so three panes
    // result.
    act(() -> CardView.open("firma:2"));
    items = findAll(CardView.cardView, c -> c instanceof HtmlPane);
    assertEquals(3, items.size());
    assertTrue(html(items.get(1)).contains("Alfa stavby s.r.o.") && html(items.get(1)).contains("Z-001"));
    assertTrue(html(items.get(2)).contains("Z-002") && !html(items.get(2)).contains("Z-001"));
  }

  @Test
  public void scriptFormAndHtmlResultPanel() throws Exception {
    act(() -> f.pf("KONTAKT", new String[] {"ID"}, new String[] {"2"}));
    // B_HTML opens a card form titled Vizitka, with an HTML page that must be laid out taller than
    // 100 pixels.
    button("B_HTML");
    cForm card = top();
    assertEquals("Vizitka", card.getTitle());
    assertTrue(card.isShowing() && card.getHeight() > 100);
    JEditorPane page = (JEditorPane) find(card.getContentPane(), c -> c instanceof HtmlPane);
    assertTrue(html(page).contains("Svoboda"));
    // A pf: link with ~-separated form, field and value opens that contact.
    act(() -> link(page, "pf:KONTAKT~ID~2"));
    assertEquals("Svoboda", text("PRIJMENI"));
    button("B_VYSLEDEK");
    // The result panel becomes cApplet.curContainer, and its Zavřít button sets it back to null.
    assertTrue(html(cApplet.curContainer).contains("Svoboda"));
    act(Gui.button((Container) cApplet.curContainer, "Zavřít")::doClick);
    assertNull(cApplet.curContainer);
  }

  @Test
  public void filesDroppedOnAFormGoToTheDocumentBase() throws Exception {
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"1"}));
    File file = File.createTempFile("priloha", ".txt");
    // Five bytes are written, matching the stored VELIKOST of 5.
    Files.write(file.toPath(), "obsah".getBytes());
    DropTarget dt = ((Component) ((cWFXForm) top()).tabbedPane.getComponentAt(0)).getDropTarget();
    Transferable files = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
      public boolean isDataFlavorSupported(DataFlavor d) { return d.equals(DataFlavor.javaFileListFlavor); }
      public Object getTransferData(DataFlavor d) { return Arrays.asList(file); }
    };
    // The event is subclassed so it hands over the file list and acceptDrop and dropComplete do
    // nothing, so no native drag session is needed.
    List<String> shown = act(() -> dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
      public boolean isDataFlavorSupported(DataFlavor d) { return files.isDataFlavorSupported(d); }
      public Transferable getTransferable() { return files; }
      public void acceptDrop(int a) {}
      public void dropComplete(boolean ok) {}
    }));
    assertEquals(Arrays.asList("Počet zapsaných příloh: 1"), shown);
    // The attachment row ties the file to table ZAKAZKA key 1 and records its size and the
    // logged-in user.
    assertEquals(file.getName() + "|Table=ZAKAZKA&Key=1|5|jan", row("SELECT NAZEV,VAZBA,VELIKOST,UZIVATEL FROM DOKUMENT"));
  }

  @Test
  public void formDataToAStringAndBack() throws Exception {
    act(() -> f.pf("KONTAKT", new String[] {"ID"}, new String[] {"2"}));
    // B_TEXT writes the form data into saveString, one NAME=value line per field.
    button("B_TEXT");
    assertTrue(top().saveString.contains("\nPRIJMENI=Svoboda"));
    toolbar("Nový záznam");
    assertEquals("", text("PRIJMENI"));
    button("B_ZPET");
    assertEquals("Svoboda|Petr|svoboda@beta.cz|Beta obchod a.s.", text("PRIJMENI") + "|" + text("JMENO") + "|" + text("EMAIL") + "|" + text("N_FIRMA_ID"));
    act(() -> f.wfx("ZAKAZKA", new String[] {"ID"}, new String[] {"1"}));
    cBrowse b = (cBrowse) ((cWFXForm) top()).getControl("ZAKPOL");
    // With three rows this keeps "2|" plus the text of row 2, which becomes row 1 once row 1 is
    // deleted.
    String kept = edt(() -> b.totalRows() - 1 + "|" + b.getNamedColText(2, "TEXT"));
    act(() -> {
      ((cWFXForm) top()).tabbedPane.setSelectedIndex(2);
      b.getTable().changeSelection(1, 1, false, false);
    });
    toolbar("Smazat řádek");
    // Captured after the delete, so the restored browse must omit the deleted row.
    String s = edt(top()::save2String);
    toolbar("Nový záznam");
    act(() -> top().loadFromString(s));
    assertEquals("the rows after a deleted one", kept, edt(() -> b.totalRows() + "|" + b.getNamedColText(1, "TEXT")));
  }

  // ---------------------------------------------------------------- how a user acts

  /** Runs a user action on the event thread; message boxes it shows are answered with answers (else the first option).
  @return the messages shown */
  static List<String> act(Runnable r, int... answers) throws Exception {
    // Posting r with invokeLater keeps this loop running even while r is blocked inside a modal
    // dialog.
    List<String> shown = new ArrayList<>();
    SwingUtilities.invokeLater(r);
    // The loop stops after four rounds in a row that find no visible option pane, each round being
    // an event-queue flush plus 50 ms; finding a dialog resets the count.
    for (int idle = 0; idle < 4; ) {
      SwingUtilities.invokeAndWait(() -> {});
      Thread.sleep(50);
      JOptionPane p = null;
      for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof JDialog && (p = (JOptionPane) find(w, c -> c instanceof JOptionPane)) != null) break;
      if (p == null) {
        idle++;
        continue;
      }
      idle = 0;
      shown.add(String.valueOf(p.getMessage()));
      JOptionPane op = p;
      // The nth message gets answers[n-1] or else 0; for example, act(f::login, 2) answers the
      // first dialog with 2 and any later ones with 0.
      Integer a = shown.size() <= answers.length ? answers[shown.size() - 1] : 0;
      // The Integer is set as the pane's value on the event thread, which closes its dialog; the
      // loop then waits until the dialog is hidden.
      SwingUtilities.invokeLater(() -> op.setValue(a));
      while (op.isShowing()) Thread.sleep(20);
    }
    return shown;
  }

  /**
   * Returns the messages raised as focus moves, such as validation of the field being left.
   */
  static List<String> focus(String name) throws Exception {
    Component c = (Component) top().getControl(name);
    return act(c::requestFocusInWindow);
  }

  static void type(String name, String text) throws Exception {
    JComponent c = (JComponent) top().getControl(name);
    // Focusing must raise nothing; a pending validation message here fails the test.
    assertEquals(Arrays.asList(), act(c::requestFocusInWindow));
    act(() -> {
      ((javax.swing.text.JTextComponent) c).selectAll();
      for (char ch : text.toCharArray()) c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
    });
  }

  static KeyEvent key(Component c, int code) {
    return new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
  }

  /**
   * Matches folder and item by toString at the first two tree levels. If nothing matches, Enter
   * acts on the current selection; the messages raised are returned.
   */
  static List<String> navigate(String folder, String item) throws Exception {
    return act(() -> {
      cTreeCtl t = f.commander.tree;
      for (int i = 0; i < t.root.getChildCount(); i++)
        if (folder.equals(t.root.getChildAt(i).toString()))
          for (int j = 0; j < t.root.getChildAt(i).getChildCount(); j++)
            if (item.equals(t.root.getChildAt(i).getChildAt(j).toString())) t.setSelectionPath(new TreePath(new Object[] {t.root, t.root.getChildAt(i), t.root.getChildAt(i).getChildAt(j)}));
      t.dispatchEvent(key(t, KeyEvent.VK_ENTER));
    });
  }

  /** Double-clicks the row of the browse in the top form */
  static void doubleClick(int row) throws Exception {
    JTable t = ((cBrowse) find(top().getContentPane(), c -> c instanceof cBrowse)).getTable();
    Rectangle r = edt(() -> t.getCellRect(row, 2, true));
    act(() -> {
      // Sends two presses, with click counts 1 and then 2, 2 pixels inside the cell in column 2.
      for (int n = 1; n <= 2; n++) t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, n, false, MouseEvent.BUTTON1));
    });
  }

  static List<String> toolbar(String tip) throws Exception {
    // Finds the button by its tooltip text; a missing tooltip gives null and a
    // NullPointerException on the click.
    AbstractButton b = (AbstractButton) find(top().toolbar, c -> c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText()));
    return act(b::doClick);
  }

  static List<String> button(String name) throws Exception {
    cForm form = top();
    // WFX forms look buttons up through getNamedComponent, other forms through getComponent(name).
    AbstractButton b = (AbstractButton) (form instanceof cWFXForm ? ((cWFXForm) form).getNamedComponent(name) : form.getComponent(name));
    return act(b::doClick);
  }

  static void link(JEditorPane p, String href) {
    // The href goes in as the event description, with a null URL.
    p.fireHyperlinkUpdate(new HyperlinkEvent(p, HyperlinkEvent.EventType.ACTIVATED, null, href));
  }

  // ---------------------------------------------------------------- what the user sees

  static cForm top() {
    return (cForm) FocusHandler.topmost();
  }

  static String text(String name) throws Exception {
    cForm form = top();
    // Read on the event thread from whatever form is topmost when the call starts.
    return edt(() -> (form instanceof cWFXForm ? ((cWFXForm) form).getControl(name) : form.getControl(name)).getText());
  }

  static String html(Component c) throws Exception {
    return edt(() -> {
      // Takes the component itself if it is an editor pane, otherwise the first editor pane inside
      // it.
      javax.swing.text.Document d = ((JEditorPane) (c instanceof JEditorPane ? c : find((Container) c, x -> x instanceof JEditorPane))).getDocument();
      return d.getText(0, d.getLength());
    });
  }

  static String row(String q) throws Exception {
    return edt(() -> {
      ixsarex.IxsaRexSql sql = IxsaRexFrame.sql();
      // The column list lies between "SELECT " (7 characters) and " FROM " and is split on commas,
      // so an expression may not contain a comma; for example, "MAX(TEXT),COUNT(*)" gives two
      // columns.
      String[] cols = q.substring(7, q.indexOf(" FROM ")).split(",");
      sql.SqlImme(q, cols.length);
      StringBuilder sb = new StringBuilder();
      // Reads one value per column of the first result row, joined by "|", for example "Úklid|2".
      for (int i = 0; i < cols.length; i++) sb.append(i > 0 ? "|" : "").append(sql.SqlImmeNext());
      return sb.toString();
    });
  }

  static void sql(String q) throws Exception {
    // Runs a statement that returns no columns.
    edt(() -> IxsaRexFrame.sql().SqlImme(q, 0));
  }

  static String get(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      // The whole response is read and decoded as UTF-8; the stream is closed by
      // try-with-resources.
      return new String(in.readAllBytes(), "UTF-8");
    }
  }
}
