/*
 * Starts the program with no `local.properties`, so it first shows `ConnMgr`. The test fills in a
 * connection there, then the password in the login dialog, and waits for the starting thread to
 * end. It then checks the loaded parameters, resources, navigator, title and first internal frame.
 */
package freelance;

import static freelance.Gui.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;

import galmetro.MainFrame;
import programming.Frame1;
import stub.IxsaRexStub;

/** The program's start as a user runs it: no connection yet, the Connection Manager, the login dialog, the login. */
public class StartTest {
  @Test
  public void startsWithConnectionManagerThenLoginAndLoadsTheBench() throws Exception {
    // `stub.port()` is read later instead of relying on a fixed port.
    IxsaRexStub stub = new IxsaRexStub(new File("src/main/apps"), 0);
    new File("local.properties").delete();
    // The constructor blocks through the connection manager and login, so it runs apart from the
    // test thread that drives those dialogs.
    Thread start = new Thread(() -> new Frame1());
    start.start();
    ConnMgr cm = (ConnMgr) await(w -> w instanceof ConnMgr);
    assertTrue("a splash was made", java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow));
    // Flushes every event queued so far, so the splash has had its chance to close before the
    // check.
    SwingUtilities.invokeAndWait(() -> {});
    assertFalse("the splash is gone once the window is ready", anySplashShowing());
    SwingUtilities.invokeAndWait(() -> {
      // The connection must be listed and selected before its fields are filled, since `fields` 0
      // to 2 hold the address, database and user of the selection.
      cm.conns.addElement("test");
      cm.list.setSelectedValue("test", true);
      ((JTextField) cm.fields[0]).setText("localhost:" + stub.port());
      ((JTextField) cm.fields[1]).setText("bench");
      ((JTextField) cm.fields[2]).setText("jan");
      cm.ok.doClick();
    });
    JDialog login = dialog("Login");
    SwingUtilities.invokeAndWait(() -> {
      ((JPasswordField) find(login, c -> c instanceof JPasswordField)).setText("heslo");
      button(login, "Ok").doClick();
    });
    // Waits, bounded at 60000 ms, for the constructor to return after login.
    start.join(60000);
    Frame1 f = (Frame1) MainFrame.frame();
    assertEquals("CZK", cUniEval.parameters.get("mena"));
    assertNotNull(cApplet.resources.findResource("Menus|form"));
    JTree nav = f.commander.tree;
    assertEquals("Seznamy", nav.getModel().getChild(f.commander.tree.root, 0).toString());
    assertTrue(f.getTitle().contains("bench/jan"));
    JInternalFrame xif = f.desktop.getAllFrames()[0];
    JTree tree = (JTree) find(xif.getContentPane(), c -> c instanceof JTree);
    assertTrue(tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);
    stub.stop();
  }

  static boolean anySplashShowing() {
    for (Window w : Window.getWindows()) if (w instanceof JWindow && w.isShowing()) return true;
    return false;
  }
}
