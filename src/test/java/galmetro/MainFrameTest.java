/*
 * Checks the started program's `MainFrame` through its own fields. The tests cover the left panel
 * collapsing to a narrow dock that widens under the mouse, a tab with a close button for each
 * form, the request status icon, and the question asked on window close. All tests share one stub
 * and one program started in `@BeforeClass`. UI reads and writes go through `edt` and `waitFor`,
 * because the changes land on the event thread and some appear only later.
 */
package galmetro;

import static freelance.Gui.edt;
import static freelance.Gui.waitFor;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import freelance.Gui;
import programming.Frame1;
import stub.IxsaRexStub;

/** The main window of the started program: its toolbar and navigator dock, the form tabs, the status and the exit question. */
public class MainFrameTest {
    static IxsaRexStub stub;
    static Frame1 app;
    static MainFrame mf;

    @BeforeClass
    public static void open() throws Exception {
        stub = new IxsaRexStub(new File("src/main/apps"), 0);
        app = Gui.start(stub);
        mf = MainFrame.frame();
        // the first browse of a login asks for its default view by a blank request: the error box is closed
        SwingUtilities.invokeLater(() -> app.pf("MESTO").close());
        // The error box is modal, so the close above was queued rather than run with `edt`, which
        // would wait behind the dialog.
        JDialog err = Gui.dialog("IxsaRex Server");
        edt(err::dispose);
    }

    @AfterClass
    public static void stop() throws Exception {
        stub.stop();
        new File("local.properties").delete();
    }

    @Test
    public void mainWindowWithToolbarLeftDockTabsStatusAndExitQuestion() throws Exception {
        assertTrue(waitFor(() -> mf.getLeftPanel().isShowing() && app.commander.isShowing()));

        // the left bar floats in a narrow dock that opens while the mouse is over it
        edt(() -> mf.TB_CLOSE.doClick());
        // After `TB_CLOSE`, the left container moves into `leftDock`, which collapses to 24 px.
        assertTrue(waitFor(() -> mf.leftDock != null && mf.leftCont.getParent() == mf.leftDock && mf.leftDock.getWidth() == 24));
        // A mouse move at x 5 over the collapsed dock widens it to 310 px, with the container
        // inside at 305 px.
        edt(() -> mf.leftDock.dispatchEvent(new MouseEvent(mf.leftDock, MouseEvent.MOUSE_MOVED, 0, 0, 5, 100, 0, false)));
        assertTrue(waitFor(() -> mf.leftDock.getWidth() == 310 && mf.leftCont.getWidth() == 305));
        // Moving the mouse over the desktop collapses the dock to 24 px again.
        edt(() -> mf.desktop.dispatchEvent(new MouseEvent(mf.desktop, MouseEvent.MOUSE_MOVED, 0, 0, 500, 100, 0, false)));
        assertTrue(waitFor(() -> mf.leftDock.getWidth() == 24));
        edt(() -> mf.TB_CLOSE.doClick());
        // A second `TB_CLOSE` drops the dock and puts the container back in the split pane.
        assertTrue(waitFor(() -> mf.leftDock == null && mf.leftCont.getParent() == mf.splitPane && mf.getLeftPanel().isShowing()));

        // every form has a tab with a close button
        JInternalFrame[] f = new JInternalFrame[1];
        edt(() -> f[0] = app.pf("MESTO"));
        int tabs = MainFrame.formTabs.getTabCount();
        // `tab` maps the form to its panel in `formTabs`, and this takes that panel's tab
        // component.
        Component tab = MainFrame.formTabs.getTabComponentAt(tab(f[0]));
        assertTrue(tab instanceof MainFrame.ButtonTabComponent);
        // Child 1 of the tab panel is clicked as the close button; closing the form must also
        // remove its tab.
        edt(() -> ((AbstractButton) ((JPanel) tab).getComponent(1)).doClick());
        assertTrue(f[0].isClosed());
        assertEquals(tabs - 1, MainFrame.formTabs.getTabCount());

        // a running request shows its name and the progress icon in the status dock
        mf.startIxsaRex("bench.sqlimme");
        assertEquals("bench.sqlimme", MainFrame.statusDock.statText1);
        assertTrue(waitFor(() -> mf.TB_STATUS.getIcon() != null));
        mf.stopIxsaRex();
        assertTrue(waitFor(() -> mf.TB_STATUS.getIcon() == null));

        // closing the window asks first; "Ne" keeps the program running
        SwingUtilities.invokeLater(() -> mf.dispatchEvent(new WindowEvent(mf, WindowEvent.WINDOW_CLOSING)));
        JDialog q = Gui.dialog("Dotaz");
        // Clicks the second `JButton` of the question (index 1), the one the comment above names
        // Ne.
        edt(() -> button(q, 1).doClick());
        assertTrue(waitFor(() -> !q.isShowing()));
        assertTrue(mf.isShowing());
    }

    static int tab(JInternalFrame f) {
        return MainFrame.formTabs.indexOfComponent((Component) MainFrame.formTabs.panelsByForm.get(f));
    }

    static AbstractButton button(Component c, int[] n) {
        // `n` is shared by the whole recursion and decremented at each `JButton` in preorder; a
        // button is returned when the count was 0 on reaching it. For example, with i = 1 the
        // first button takes n from 1 to 0 and is skipped, and the second matches.
        if (c instanceof JButton && n[0]-- == 0) return (AbstractButton) c;
        if (c instanceof java.awt.Container) for (Component x : ((java.awt.Container) c).getComponents()) {
            AbstractButton b = button(x, n);
            if (b != null) return b;
        }
        return null;
    }

    static AbstractButton button(Component c, int i) { return button(c, new int[] {i}); }

    @Test
    public void formsAreAddedSelectedWithTheirToolbarsAndClosed() throws Exception {
        Form[] f = new Form[2];
        // Both forms are opened in one event-thread task, and the later one, `b`, is expected to
        // end up selected.
        edt(() -> { f[0] = app.pf("MESTO"); f[1] = app.wfx("ZAKAZKA"); });
        Form a = f[0], b = f[1];
        int ia = tab(a);
        assertTrue(waitFor(() -> b.isSelected() && b.toolbar.isShowing()));
        edt(() -> a.setTitle("Města"));
        assertEquals("Města", MainFrame.formTabs.getTitleAt(ia));

        edt(() -> MainFrame.formTabs.setSelectedIndex(ia));
        // Selecting a tab selects its form and swaps the shown toolbar from `b`'s to `a`'s.
        assertTrue(waitFor(() -> a.isSelected() && a.toolbar.isShowing() && !b.toolbar.isShowing()));
        assertSame(a, mf.getForm(a.getName()));

        int tabs = MainFrame.formTabs.getTabCount();
        edt(() -> b.close());
        assertTrue(b.isClosed());
        assertEquals(tabs - 1, MainFrame.formTabs.getTabCount());
        edt(() -> a.close());
        // Waited for because `a`'s toolbar is hidden some time after the close.
        assertTrue(waitFor(() -> MainFrame.formTabs.getTabCount() == tabs - 2 && !a.toolbar.isShowing()));
    }
}
