package galmetro;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainFrameTest {
    static MainFrame mf;
    static int destroyed;

    /** A control: a text field that validates nothing itself. */
    static class Ed extends JTextField implements Control {
        Ed(String name) { setName(name); addFocusListener(new FocusHandler(this, null)); }
        public Component self() { return this; }
        public void openRelation() { }
    }

    @BeforeClass
    public static void open() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mf = new MainFrame("Freelance") { public void onDestroy() { destroyed++; } };
            mf.setVisible(true);
        });
    }

    static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static boolean waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 60; i++) {
            Boolean[] b = new Boolean[1];
            edt(() -> { try { b[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
            if (b[0]) return true;
            Thread.sleep(100);
        }
        return false;
    }

    static Form form(String name) throws Exception {
        Form f = new Form(name);
        f.toolbar = new JToolBar();
        JPanel p = new JPanel();
        p.add(new Ed("E_" + name));
        f.getContentPane().add(p);
        edt(() -> mf.addForm(f));
        return f;
    }

    @Test
    public void mainWindowWithToolbarLeftDockTabsStatusAndExitQuestion() throws Exception {
        JToolBar def = new JToolBar();
        def.add(new JButton("Nový"));
        edt(() -> mf.setDefaultToolbar(def));
        assertTrue(waitFor(() -> def.isShowing() && mf.getLeftPanel().isShowing()));

        // the left bar floats in a narrow dock that opens while the mouse is over it
        edt(() -> mf.TB_CLOSE.doClick());
        assertTrue(waitFor(() -> mf.leftDock != null && mf.leftCont.getParent() == mf.leftDock && mf.leftDock.getWidth() == 24));
        edt(() -> mf.leftDock.dispatchEvent(new MouseEvent(mf.leftDock, MouseEvent.MOUSE_MOVED, 0, 0, 5, 100, 0, false)));
        assertTrue(waitFor(() -> mf.leftDock.getWidth() == 310 && mf.leftCont.getWidth() == 305));
        edt(() -> mf.desktop.dispatchEvent(new MouseEvent(mf.desktop, MouseEvent.MOUSE_MOVED, 0, 0, 500, 100, 0, false)));
        assertTrue(waitFor(() -> mf.leftDock.getWidth() == 24));
        edt(() -> mf.TB_CLOSE.doClick());
        assertTrue(waitFor(() -> mf.leftDock == null && mf.leftCont.getParent() == mf.splitPane && mf.getLeftPanel().isShowing()));

        // every form has a tab with a close button
        Form f = form("tab");
        Component tab = MainFrame.formTabs.getTabComponentAt(0);
        assertTrue(tab instanceof MainFrame.ButtonTabComponent);
        edt(() -> ((AbstractButton) ((JPanel) tab).getComponent(1)).doClick());
        assertTrue(f.isClosed());
        assertEquals(0, MainFrame.formTabs.getTabCount());

        // a running request shows its name and the progress icon in the status dock
        mf.startIxsaRex("bench.sqlimme");
        assertEquals("bench.sqlimme", MainFrame.statusDock.statText1);
        assertTrue(waitFor(() -> mf.TB_STATUS.getIcon() != null));
        mf.stopIxsaRex();
        assertTrue(waitFor(() -> mf.TB_STATUS.getIcon() == null));

        // closing the window asks first; "Ne" keeps the program running
        SwingUtilities.invokeLater(() -> mf.dispatchEvent(new WindowEvent(mf, WindowEvent.WINDOW_CLOSING)));
        JDialog[] q = new JDialog[1];
        assertTrue(waitFor(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && "Dotaz".equals(((JDialog) w).getTitle())) q[0] = (JDialog) w;
            return q[0] != null;
        }));
        edt(() -> button(q[0], 1).doClick());
        assertTrue(waitFor(() -> !q[0].isShowing()));
        assertTrue(mf.isShowing());
        assertEquals(0, destroyed);
    }

    static AbstractButton button(Component c, int[] n) {
        if (c instanceof JButton && n[0]-- == 0) return (AbstractButton) c;
        if (c instanceof java.awt.Container) for (Component x : ((java.awt.Container) c).getComponents()) {
            AbstractButton b = button(x, n);
            if (b != null) return b;
        }
        return null;
    }

    static AbstractButton button(Component c, int i) { return button(c, new int[] {i}); }

    @Test
    public void formsAreAddedSelectedAnimatedAndClosed() throws Exception {
        Form a = form("A"), b = form("B");
        assertEquals(2, MainFrame.formTabs.getTabCount());
        assertTrue(b.isSelected() && b.toolbar.isShowing());
        edt(() -> a.setTitle("Firmy"));
        assertEquals("Firmy", MainFrame.formTabs.getTitleAt(0));

        edt(() -> MainFrame.formTabs.setSelectedIndex(0));
        assertTrue(a.isSelected() && a.toolbar.isShowing() && !b.toolbar.isShowing());
        assertSame(a, mf.getForm("a"));
        assertEquals("E_A", a.getComponent("E_A").getName());

        // the animator polls the selected form
        int[] steps = new int[1];
        Form c = new Form("C") {
            public boolean doAnimation() { return steps[0] < 3; }
            public void animate() { steps[0]++; }
        };
        edt(() -> mf.addForm(c));
        assertTrue(waitFor(() -> steps[0] == 3));

        edt(() -> c.doDefaultCloseAction());
        edt(() -> b.close());
        assertTrue(c.isClosed() && b.isClosed());
        assertEquals(1, MainFrame.formTabs.getTabCount());
        edt(() -> a.close());
        assertTrue(waitFor(() -> MainFrame.formTabs.getTabCount() == 0 && !a.toolbar.isShowing()));
    }

    @Test
    public void desktopsSplitSwitchedJoinedAndFormMigrated() throws Exception {
        Form a = form("M"), b = form("N");
        edt(() -> mf.splitDesktop(true));
        assertNotNull(mf.desktop2);
        edt(() -> mf.migrate(FocusHandler.topmost()));
        assertSame(mf.desktop2, b.getDesktopPane());
        assertTrue(b.isMaximum());
        // the current desktop follows the focus into the migrated form
        assertTrue(waitFor(() -> mf.desktop == mf.desktop2));

        Object[] s = new Object[2];
        edt(() -> { mf.doSwitchDesktops(); s[0] = mf.desktop; s[1] = FocusHandler.topmost(); });
        assertSame(mf.desktop1, s[0]);
        assertSame(a, s[1]);
        edt(() -> { mf.doSwitchDesktops(); s[0] = mf.desktop; s[1] = FocusHandler.topmost(); });
        assertSame(mf.desktop2, s[0]);
        assertSame(b, s[1]);

        edt(() -> mf.joinDesktops());
        assertNull(mf.desktop2);
        assertSame(mf.desktop1, b.getDesktopPane());
        assertTrue(waitFor(() -> b.isShowing() && mf.desktop1.isShowing()));
        edt(() -> { a.close(); b.close(); });
    }

    @Test
    public void leavingAControlValidatesItAndAPickerHandsItsValueBack() throws Exception {
        int[] checked = new int[1];
        Form[] picker = new Form[1];
        Ed pick = new Ed("P"), other = new Ed("O"), target = new Ed("T") {
            public void openRelation() {
                picker[0] = new Form("Vyber");
                picker[0].getContentPane().add(pick);
                mf.addForm(picker[0]);
            }
        };
        Form a = new Form("A") {
            public boolean controlValidate(Control c) { checked[0]++; return true; }
        };
        a.getContentPane().setLayout(new java.awt.FlowLayout());
        a.getContentPane().add(target);
        a.getContentPane().add(other);
        edt(() -> { mf.addForm(a); a.setSize(300, 200); });
        edt(() -> FocusHandler.focusFirstIn(a));
        assertTrue(waitFor(() -> target.hasFocus()));
        edt(() -> other.requestFocus());
        assertTrue(waitFor(() -> other.hasFocus() && checked[0] == 1));
        assertTrue(FocusHandler.validate(a));
        assertEquals(2, checked[0]);

        // a form opened from openRelation picks the value of its last focused control
        edt(() -> MainFrame.openRelation(target));
        assertSame(target, picker[0].pasteTarget);
        assertNull(mf.pasteTarget);
        edt(() -> { pick.setText("Praha"); pick.requestFocus(); });
        assertTrue(waitFor(() -> pick.hasFocus()));
        edt(() -> picker[0].close());
        assertEquals("Praha", target.getText());
        assertTrue(waitFor(() -> target.hasFocus()));
        edt(() -> a.close());
    }
}
