/*
 * Drives the running Swing program from a test thread. `start` writes a one-connection
 * `local.properties` and sets the login arguments, then builds `Frame1` on a thread of its own.
 * `await` and `dialog` poll the shown windows, and `find`, `findAll` and `button` search a
 * component tree by predicate. `act` and `edt` hand work to the event thread: `act` does not block
 * when the work opens a modal dialog, while `edt` waits for it to finish.
 */
package freelance;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import galmetro.MainFrame;
import programming.Frame1;
import stub.IxsaRexStub;

/** What the tests that run the program share: its start and login, a browser that writes down what it is given, the navigator,
the windows and components a user sees, the event thread. */
public class Gui {
  /** Starts the program with a connection to the stand-in (./local.properties) and logs in as jan to bench */
  public static Frame1 start(IxsaRexStub stub) throws Exception {
    // Overwritten on every call, with a single connection named test on the stub's port and
    // database bench.
    Files.write(Paths.get("local.properties"), ("CONNECTIONS=test\ntest__ADDR=localhost:" + stub.port() + "\ntest__DB=bench\n").getBytes());
    cApplet.argDatabase = "bench";
    cApplet.argUser = "jan";
    cApplet.argPassword = "heslo";
    // `Frame1` is built off the event thread and may block until login ends. `join` waits at most
    // 60000 ms and does not fail on timeout, so the frame is read whatever state it has reached.
    Thread t = new Thread(() -> new Frame1());
    t.start();
    t.join(60000);
    return (Frame1) MainFrame.frame();
  }

  /** The browser becomes a command that adds each address it is given as a line to the file returned */
  public static File browser() throws Exception {
    File rec = File.createTempFile("browser", ".txt"), sh = File.createTempFile("browser", ".sh");
    // The script's first argument is appended as one line to `rec`, so each address handed to it
    // becomes a new line.
    Files.write(sh.toPath(), ("#!/bin/sh\necho \"$1\" >> " + rec + "\n").getBytes());
    sh.setExecutable(true);
    System.setProperty("browser", sh.getPath());
    return rec;
  }

  /**
   * Polls every 100 ms, up to 300 times (about 30 s), and returns the first showing window the
   * predicate accepts. Call it off the event thread, or the windows it waits for cannot appear.
   */
  public static Window await(Predicate<Window> p) throws Exception {
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) return w;
      Thread.sleep(100);
    }
    throw new AssertionError("window not shown");
  }

  public static JDialog dialog(String title) throws Exception {
    return (JDialog) await(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
  }

  /**
   * Depth-first preorder search. A matching container is returned before its children are
   * searched, and the result is null when nothing matches.
   */
  public static Component find(Container c, Predicate<Component> p) {
    for (Component x : c.getComponents()) {
      if (p.test(x)) return x;
      if (x instanceof Container && (x = find((Container) x, p)) != null) return x;
    }
    return null;
  }

  public static List<Component> findAll(Container c, Predicate<Component> p) {
    List<Component> l = new ArrayList<>();
    // The predicate always answers false, so `find` visits every component and the matches are
    // collected in preorder.
    find(c, x -> {
      if (p.test(x)) l.add(x);
      return false;
    });
    return l;
  }

  public static AbstractButton button(Container c, String text) {
    return (AbstractButton) find(c, x -> x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()));
  }

  /** A user's action: it may open a modal dialog, so it is queued and then waited for */
  public static void act(Runnable r) throws Exception {
    SwingUtilities.invokeLater(r);
    // The empty `invokeAndWait` returns once `r` has finished. If `r` opened a modal dialog, it
    // returns once the dialog's own event loop runs it, so the caller is not stuck behind the
    // dialog.
    edt(() -> {});
  }

  /** Double-clicks the navigator entry (path of resource names) */
  public static void nav(String path) throws Exception {
    act(() -> {
      cApplet f = cApplet.instance();
      cTreeCtl tree = f.commander.tree;
      TreePath p = new TreePath(f.findCommanderItem(path).getPath());
      // Expanding the parent makes the row visible; for a collapsed row `getPathBounds` would give
      // null.
      tree.expandPath(p.getParentPath());
      Rectangle b = tree.getPathBounds(p);
      // Two `MOUSE_CLICKED` events 2 px inside the row, with click counts 1 then 2, stand for a
      // double click.
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 2, b.y + 2, 1, false));
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 2, b.y + 2, 2, false));
    });
  }

  public static void edt(Runnable r) throws Exception {
    // Throws an Error if called on the event thread itself.
    SwingUtilities.invokeAndWait(r);
  }

  public static boolean waitFor(Callable<Boolean> c) throws Exception {
    // Checks the condition on the event thread up to 100 times, 100 ms apart (about 10 s), and
    // returns false instead of throwing.
    for (int i = 0; i < 100; i++, Thread.sleep(100)) if (edt(c)) return true;
    return false;
  }

  public static <T> T edt(Callable<T> c) throws Exception {
    // The one-slot array carries the result out of the lambda. A checked exception is rethrown
    // wrapped, and `invokeAndWait` wraps it again in `InvocationTargetException`.
    Object[] r = new Object[1];
    edt(() -> {
      try {
        r[0] = c.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return (T) r[0];
  }
}
