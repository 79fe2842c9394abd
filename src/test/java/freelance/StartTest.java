package freelance;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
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
  static Window await(Predicate<Window> p) throws Exception {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) return w;
      Thread.sleep(100);
    }
    throw new AssertionError("window not shown");
  }

  static Component find(Container c, Predicate<Component> p) {
    for (Component x : c.getComponents()) {
      if (p.test(x)) return x;
      if (x instanceof Container && (x = find((Container) x, p)) != null) return x;
    }
    return null;
  }

  @Test
  public void startsWithConnectionManagerThenLoginAndLoadsTheBench() throws Exception {
    IxsaRexStub stub = new IxsaRexStub(new File("src/main/apps"), 0);
    new File("local.properties").delete();
    Thread start = new Thread(() -> new Frame1());
    start.start();
    ConnMgr cm = (ConnMgr) await(w -> w instanceof ConnMgr);
    assertTrue("a splash was made", java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow));
    SwingUtilities.invokeAndWait(() -> {});
    assertFalse("the splash is gone once the window is ready", anySplashShowing());
    SwingUtilities.invokeAndWait(() -> {
      cm.conns.addElement("test");
      cm.list.setSelectedValue("test", true);
      ((JTextField) cm.fields[0]).setText("localhost:" + stub.port());
      ((JTextField) cm.fields[1]).setText("bench");
      ((JTextField) cm.fields[2]).setText("jan");
      cm.ok.doClick();
    });
    JDialog login = (JDialog) await(w -> w instanceof JDialog && "Login".equals(((JDialog) w).getTitle()));
    SwingUtilities.invokeAndWait(() -> {
      ((JPasswordField) find(login, c -> c instanceof JPasswordField)).setText("heslo");
      ((AbstractButton) find(login, c -> c instanceof AbstractButton && "Ok".equals(((AbstractButton) c).getText()))).doClick();
    });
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
