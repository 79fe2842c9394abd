package freelance;

import static freelance.Gui.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ixsarex.XClassLoader;
import programming.BenchEval;
import programming.Frame1;
import stub.IxsaRexStub;

/** The shell's jobs as a user runs them from the program's start: navigator and toolbar menu codes, server documents in
the browser (a recorder stands in for it), the system menu, dialogs, profiles, extension classes and the reconnect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest {
  static Frame1 f;
  static IxsaRexStub stub;
  static File apps, rec;
  static int seen;

  @BeforeClass
  public static void start() throws Exception {
    Path src = Paths.get("src/main/apps"), to = Files.createTempDirectory("apps");
    try (java.util.stream.Stream<Path> s = Files.walk(src)) {
      for (Path p : (Iterable<Path>) s.skip(1)::iterator) Files.copy(p, to.resolve(src.relativize(p).toString()));
    }
    apps = to.toFile();
    jar(new File(apps, "ext.jar"));
    Files.copy(new File(apps, "ext.jar").toPath(), new File(apps, "jcl.jar").toPath());
    new File("cache/jcl.jar").delete();
    stub = new IxsaRexStub(apps, 0);
    rec = Gui.browser();
    f = Gui.start(stub);
  }

  @AfterClass
  public static void stop() throws Exception {
    stub.stop();
    new File("local.properties").delete();
    new File("cache/jcl.jar").delete();
    new File("cache/ext.jar").delete();
  }

  /** Builds a jar with the class ext.Rozsireni, an eval that takes the menu code 999 */
  static void jar(File jar) throws Exception {
    Path d = Files.createTempDirectory("ext");
    Path java = d.resolve("Rozsireni.java");
    Files.write(java, "package ext; public class Rozsireni extends freelance.cUniEval { public boolean onMenu(freelance.cMenu m) { return m.menuId == 999; } }".getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", d.toString(), "-cp", System.getProperty("java.class.path"), java.toString()));
    try (JarOutputStream o = new JarOutputStream(new FileOutputStream(jar))) {
      o.putNextEntry(new ZipEntry("ext/Rozsireni.class"));
      o.write(Files.readAllBytes(d.resolve("ext/Rozsireni.class")));
    }
  }

  /** A new login from arguments, as the program's start takes them */
  static void login(String user, String password) throws Exception {
    cApplet.argDatabase = "bench";
    cApplet.argUser = user;
    cApplet.argPassword = password;
    new Thread(() -> f.login()).start();
  }

  static String texts(Container c) {
    StringBuilder sb = new StringBuilder();
    find(c, x -> {
      if (x instanceof javax.swing.JLabel) sb.append(((javax.swing.JLabel) x).getText()).append('\n');
      return false;
    });
    return sb.toString();
  }

  /** Keeps a picture of the window in target/shots */
  static void look(Window w, String name) throws Exception {
    BufferedImage img = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
    edt(() -> {
      w.validate();
      w.paint(img.getGraphics());
    });
    new File("target/shots").mkdirs();
    ImageIO.write(img, "png", new File("target/shots/" + name + ".png"));
  }

  /** The next address the browser was given */
  static String opened() throws Exception {
    for (int i = 0; i < 100; i++, Thread.sleep(100)) {
      List<String> l = Files.readAllLines(rec.toPath());
      if (l.size() > seen) return l.get(seen++);
    }
    throw new AssertionError("the browser was not opened");
  }

  /** The page the stand-in gives for the next address the browser was given */
  static String page() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(opened()).openConnection();
    try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
      return new String(in.readAllBytes(), "UTF-8");
    }
  }

  static AbstractButton item(MenuElement m, String text) {
    for (MenuElement e : m.getSubElements()) {
      if (e instanceof AbstractButton && text.equals(((AbstractButton) e).getText())) return (AbstractButton) e;
      AbstractButton b = item(e, text);
      if (b != null) return b;
    }
    return null;
  }

  /** Opens the system menu (the first toolbar button) and clicks its item */
  static void sys(String text) throws Exception {
    JPopupMenu[] m = new JPopupMenu[1];
    edt(() -> {
      cApplet.ToolBar.ToolButton b = (cApplet.ToolBar.ToolButton) find(f.getContentPane(),
          c -> c instanceof cApplet.ToolBar.ToolButton && c.isShowing() && "Freelance".equals(((JComponent) c).getToolTipText()));
      b.doClick();
      m[0] = b.menu;
    });
    act(() -> item(m[0], text).doClick());
  }

  /** Types the text into the named field as keys */
  static void type(Container c, String name, String text) throws Exception {
    JTextField t = (JTextField) find(c, x -> x instanceof JTextField && name.equals(x.getName()));
    act(() -> {
      t.requestFocusInWindow();
      t.selectAll();
      for (char ch : text.toCharArray()) t.dispatchEvent(new java.awt.event.KeyEvent(t, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, 0, ch));
    });
  }

  /** Logs in from the login dialog */
  static void relogin(String user, String password) throws Exception {
    cApplet.Login login = (cApplet.Login) dialog("Login");
    look(login, "login");
    edt(() -> {
      login.user.setText(user);
      login.password.setText(password);
    });
    act(() -> button(login, "Ok").doClick());
  }

  static String html() throws Exception {
    String[] t = new String[1];
    edt(() -> t[0] = ((JEditorPane) find((Container) cApplet.curContainer, c -> c instanceof HtmlPane)).getText());
    return t[0];
  }

  @Test
  public void a_loginLoadsTheAppEvalItsRightsAndProfileAndTheClientLibrary() throws Exception {
    assertTrue(cApplet.uniEval instanceof BenchEval);
    assertTrue(f.getTitle().endsWith("[bench/jan, profil: zakladni]"));
    assertTrue(cUniEval.acmGranted("FIRMA_EDIT"));
    assertFalse(cUniEval.acmGranted("MESTO_EDIT"));
    assertFalse("a part of FIRMA_EDIT", cUniEval.acmGranted("EDIT"));
    assertArrayEquals(Files.readAllBytes(new File(apps, "jcl.jar").toPath()), Files.readAllBytes(Paths.get("cache/jcl.jar")));
  }

  @Test
  public void b_navigatorAndToolbarOpenServerDocumentsAndTheFormTakesItsCodes() throws Exception {
    nav("Dokumenty|firmy");
    assertTrue(page().contains("<td>Beta obchod a.s.</td>"));
    nav("Dokumenty|prehledMest");
    assertTrue(page().contains("<td>Praha</td><td>11000</td><td>1</td>"));
    nav("Dokumenty|data");
    String dx = page();
    assertTrue(dx.contains("NAZEV=Alfa stavby s.r.o.") && !dx.contains("Beta"));
    nav("Dokumenty|karta");
    assertTrue(page().contains("<h1>Karta firmy 1</h1>"));
    nav("Dokumenty|vychozi");
    String u = opened(), p;
    assertTrue(u, u.contains("CID=" + cApplet.CID + "&File=firmy&MESTO=Ostrava&MENA=CZK"));
    seen--;
    assertTrue((p = page()).contains("Gama servis") && !p.contains("Alfa"));
    nav("Dokumenty|navod");
    assertTrue(page().contains("<h1>Jak pracovat s programem</h1>"));
    nav("Dokumenty|napoveda");
    assertTrue(page().contains("<td>firmy</td><td>Firmy</td>"));
    nav("Dokumenty|skript");
    assertTrue(html().contains("Alfa stavby s.r.o."));
    JPopupMenu[] docs = new JPopupMenu[1];
    Container bar = ((galmetro.Form) f.desktop.getSelectedFrame()).toolbar;
    edt(() -> {
      button(bar, "Nápověda").doClick();
      docs[0] = ((cApplet.ToolBar.ToolButton) button(bar, "Dokumenty")).menu;
    });
    assertTrue(page().contains("<h1>Nápověda</h1>"));
    act(() -> button(docs[0], "Nápověda k firmám").doClick());
    assertTrue(page().contains("Evidence firem"));
    act(() -> button(docs[0], "Nápověda k programu").doClick());
    assertTrue(page().contains("Jak pracovat"));
    act(() -> ((AbstractButton) find(bar, c -> c instanceof AbstractButton && "Zavřít bez uložení".equals(((JComponent) c).getToolTipText()))).doClick());
    assertEquals(0, f.desktop.getAllFrames().length);
    File file = File.createTempFile("firmy", ".html");
    assertTrue(cApplet.copyIxsaRexIntoFile("wro", "File=firmy\u0007MESTO=Brno", file.getPath()));
    String copied = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertTrue(copied.contains("Beta obchod") && !copied.contains("Alfa"));
  }

  @Test
  public void c_navigatorOpensFormsAndRunsTheFocusedFormsButton() throws Exception {
    nav("Seznamy|ukoly");
    JDialog err = dialog("IxsaRex Server");
    assertTrue(texts(err).startsWith("Neznámá úloha bench."));
    edt(err::dispose);
    edt(() -> assertTrue(f.desktop.getSelectedFrame() instanceof cBrowseForm));
    nav("Formuláře|zakazka");
    edt(() -> assertTrue(f.desktop.getSelectedFrame() instanceof cWFXForm));
    edt(() -> assertEquals(1, Arrays.stream(f.desktop.getAllFrames()).filter(x -> x instanceof cWFXForm).count()));
    act(() -> ((cForm) f.desktop.getSelectedFrame()).close());
    nav("Formuláře|kontakt");
    type(f.desktop.getSelectedFrame(), "PRIJMENI", "Horák");
    type(f.desktop.getSelectedFrame(), "JMENO", "Petr");
    type(f.desktop.getSelectedFrame(), "FIRMA_ID", "1");
    nav("Formuláře|souhrn");
    JDialog box = dialog("Informace");
    look(box, "button-dx");
    assertTrue(texts(box).contains("<td>Alfa stavby s.r.o.</td><td>1</td><td>125000.00</td>"));
    edt(box::dispose);
    type(f.desktop.getSelectedFrame(), "TELEFON", "603222333");
    nav("Dokumenty|kartaKontaktu");
    assertTrue(page().contains("<h1>Karta firmy 1</h1>"));
    cApplet.sql().SqlImmeRows("SELECT PRIJMENI FROM KONTAKT WHERE TELEFON = '603222333'", 1, -1);
    assertEquals(((PF) f.desktop.getSelectedFrame()).getControl("PRIJMENI").getText(), cApplet.sql().SqlImmeNext());
  }

  @Test
  public void d_desktopsSplitMigrateSwitchAndJoin() throws Exception {
    nav("Dokumenty|skript");
    nav("Plochy|vedle");
    nav("Plochy|pod");
    assertNotNull(f.desktop2);
    edt(() -> assertEquals(JSplitPane.VERTICAL_SPLIT, ((JSplitPane) f.desktop1.getParent()).getOrientation()));
    JInternalFrame top = galmetro.FocusHandler.topmost();
    nav("Plochy|migrovat");
    assertSame(f.desktop2, top.getDesktopPane());
    Thread.sleep(300);
    edt(() -> {});
    JDesktopPane before = f.desktop;
    nav("Plochy|prepnout");
    edt(() -> {});
    assertNotSame(before, f.desktop);
    act(button((Container) cApplet.curContainer, "Zavřít")::doClick);
    nav("Dokumenty|skript"); // docked again, now after the split pane
    nav("Plochy|sloucit");
    assertNull(f.desktop2);
    assertSame(f.desktop1, top.getDesktopPane());
    edt(() -> assertTrue(f.desktop1.getParent() == f.desktopContainer && cApplet.curContainer.isShowing()));
  }

  @Test
  public void e_systemMenuRunsItsItems() throws Exception {
    sys("Connection Manager");
    JDialog cm = dialog("Connection Manager");
    look(cm, "connmgr");
    act(() -> button(cm, "Storno").doClick());
    sys("Java Console");
    JDialog con = dialog("Java Console");
    look(con, "console");
    act(() -> button(con, "Close").doClick());
    assertTrue(cApplet.ixsaRex().ixsarex("wcm", "_act=1\u0007Name=smlouva.txt\u0007Data=" + java.util.Base64.getEncoder().encodeToString("text".getBytes()) + "\u0007FIRMA_ID=1") != null);
    sys("Přehled dokumentů");
    assertTrue(page().contains("<td>smlouva.txt</td><td>FIRMA_ID=1</td><td>4</td><td>jan</td>"));
    sys("Hledat...");
    JDialog search = dialog("Databáze dokumentů");
    look(search, "inputbox");
    edt(() -> ((JTextField) find(search, c -> c instanceof JTextField)).setText("SMLOUVA"));
    act(() -> button(search, "OK").doClick());
    String u = opened();
    assertTrue(u, u.endsWith("_act=3&_folder=0&Text=SMLOUVA"));
    seen--;
    assertTrue(page().contains("<td>smlouva.txt</td>"));
    JInternalFrame xif = f.desktop.getAllFrames()[f.desktop.getAllFrames().length - 1];
    sys(xif.getTitle());
    assertSame(xif, f.desktop.getSelectedFrame());
    sys("English");
    assertEquals("Documents", f.findCommanderItem("Dokumenty").toString());
    sys("Výchozí");
    assertEquals("Dokumenty", f.findCommanderItem("Dokumenty").toString());
  }

  @Test
  public void f_javaTalkAndStatistics() throws Exception {
    nav("Systém|talk");
    JDialog talk = dialog("Java Talk");
    edt(() -> {
      ((JTextField) find(talk, c -> c instanceof JTextField)).setText("getParamText");
      ((JTextField) find(talk, c -> c instanceof JTextField && ((JTextField) c).getText().isEmpty())).setText("str:mena");
      button(talk, "Volat").doClick();
    });
    look(talk, "javatalk");
    edt(() -> assertEquals("getParamText(str:mena) = CZK\n", ((JTextArea) find(talk, c -> c instanceof JTextArea)).getText()));
    edt(talk::dispose);
    nav("Systém|statistika");
    assertTrue(page().contains("<td>jan</td><td>bench</td><td>bench</td>"));
  }

  @Test
  public void g_changePassword() throws Exception {
    nav("Systém|heslo");
    cApplet.Apwd pwd = (cApplet.Apwd) dialog("Změna hesla");
    look(pwd, "password");
    edt(() -> {
      pwd.op.setText("spatne");
      pwd.password.setText("nove");
      pwd.password2.setText("nove");
    });
    act(() -> button(pwd, "Ok").doClick());
    JDialog err = dialog("IxsaRex Server");
    assertTrue(texts(err).startsWith("Stávající heslo uživatele jan nesouhlasí."));
    edt(err::dispose);
    edt(() -> pwd.op.setText("heslo"));
    act(() -> button(pwd, "Ok").doClick());
    relogin("jan", "nove");
    assertFalse(pwd.isShowing());
    assertNotNull(cApplet.ixsaRex().DX("acm", "acm_db", "_act=ap\u0007_user=jan\u0007_op=nove\u0007_np=heslo\u0007_np2=heslo"));
  }

  @Test
  public void h_inputDialogsAndMessageBoxes() throws Exception {
    nav("Seznamy|noveMesto");
    JDialog fx = dialog("Nové město");
    look(fx, "inputfx");
    act(() -> button(fx, "Ok").doClick());
    JDialog empty = dialog("Chyba");
    assertTrue(texts(empty).startsWith("Položka musí být vyplněna. [NAZEV]"));
    act(() -> button(empty, "OK").doClick());
    type(fx, "NAZEV", "Plzeň");
    type(fx, "PSC", "30100");
    act(() -> button(fx, "Ok").doClick());
    assertFalse(fx.isShowing());
    cApplet.sql().SqlImmeRows("SELECT PSC FROM MESTO WHERE NAZEV = 'Plzeň'", 1, -1);
    assertEquals("30100", cApplet.sql().SqlImmeNext());
    String[][] out = new String[1][];
    act(() -> out[0] = f.inputParams("Parametry", "Od~Do~Druh", "1~~B", "YN~N~:>A;B"));
    JDialog par = dialog("Parametry");
    look(par, "inputparams");
    type(par, "Do", "5");
    act(() -> button(par, "Ok").doClick());
    assertArrayEquals(new String[] {"1", "5", "B"}, out[0]);
    act(() -> cApplet.handleException(new IllegalStateException("Zkušební chyba")));
    JDialog box = dialog("Při zpracování došlo k výjimce");
    look(box, "exception");
    act(() -> button(box, "OK+více informací").doClick());
    JDialog con = dialog("Java Console");
    edt(() -> assertTrue(((JTextArea) find(con, c -> c instanceof JTextArea)).getText().contains("IllegalStateException: Zkušební chyba")));
    act(() -> button(con, "Close").doClick());
    act(() -> cApplet.okBox("{{pf:xifedit}}Strom definic", "Informace"));
    JDialog more = dialog("Informace");
    act(() -> button(more, "OK+více informací").doClick());
    edt(() -> assertEquals("xifedit", f.desktop.getSelectedFrame().getName()));
  }

  @Test
  public void i_profileChoiceAtLoginAndFilter() throws Exception {
    login("novak", "novak");
    JDialog choice = dialog("Profil");
    look(choice, "profile");
    edt(() -> {
      JComboBox c = (JComboBox) find(choice, x -> x instanceof JComboBox);
      assertEquals(2, c.getItemCount());
      c.setSelectedItem("sklad");
      button(choice, "OK").doClick();
    });
    for (int i = 0; i < 50 && !f.getTitle().contains("profil: sklad"); i++) Thread.sleep(100);
    assertTrue(f.getTitle(), f.getTitle().endsWith("[bench/novak, profil: sklad]"));
    // kral's rights list the profiles zakladni and velkosklad: the profile sklad is not among them
    login("kral", "kral");
    for (int i = 0; i < 50 && !f.getTitle().contains("kral, profil"); i++) Thread.sleep(100);
    assertTrue(f.getTitle(), f.getTitle().endsWith("[bench/kral, profil: zakladni]"));
    assertNull(cUniEval.profiles.child.next);
  }

  @Test
  public void j_extensionJarThroughXClassLoaderAndClientLibraryUpdate() throws Exception {
    cApplet.addServerJar("ext.jar");
    cUniEval e = cUniEval.loadUniEval("ext.Rozsireni");
    assertTrue(e.getClass().getClassLoader() instanceof XClassLoader);
    assertTrue(e.onMenu(new cMenu(999, null)));
    Files.write(new File(apps, "velky.bin").toPath(), new byte[300000]);
    assertEquals(300000, cApplet.loadFastXURL("velky.bin").length);
    File jcl = new File(apps, "jcl.jar");
    Files.write(jcl.toPath(), "novejsi".getBytes());
    jcl.setLastModified(System.currentTimeMillis() + 60000);
    nav("Systém|login");
    relogin("jan", "heslo");
    assertEquals("novejsi", new String(Files.readAllBytes(Paths.get("cache/jcl.jar"))));
  }

  @Test
  public void z_reconnectAfterTheServerRestarts() throws Exception {
    int port = stub.port();
    stub.stop();
    stub = new IxsaRexStub(apps, port);
    nav("Dokumenty|skript");
    JDialog err = dialog("Chyba");
    look(err, "reconnect");
    assertTrue(texts(err), texts(err).contains("relogon"));
    act(err::dispose);
    relogin("jan", "heslo");
    nav("Dokumenty|skript");
    assertTrue(html().contains("Alfa stavby s.r.o."));
    cUniEval app = cApplet.uniEval;
    cApplet.uniEval = null; // an application without an evaluator
    String[] m = new String[1];
    edt(() -> {
      try {
        f.reconnectApp();
      } catch (RuntimeException e) {
        m[0] = e.getMessage();
      }
    });
    cApplet.uniEval = app;
    assertEquals("Bylo obnoveno připojení, prosím opakujte akci.", m[0]);
  }
}
