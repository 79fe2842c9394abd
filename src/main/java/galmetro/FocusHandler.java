/*
 * Checks a form field when focus leaves it for another field of the same form, and provides focus
 * and desktop helpers. Each field carries a FocusHandler: focusGained records the field as the
 * form's lastFocus, focusLost runs the form's check, and a field that fails is kept in the static
 * failed. The static validating flag makes focus events raised while a check runs be ignored.
 */
package galmetro;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * Kontrola controlu pri odchodu fokusu (Form.controlValidate, u jinych komponent
 * Form.componentValidate) a pomucky pro fokus a formulare v desktopu.
 */
public class FocusHandler implements FocusListener {
    Component comp;
    Form form;
    static boolean validating;
    static Component failed; // pole, jehoz kontrola neprosla: fokus se na nej vraci

    public FocusHandler(Component c, Form f) {
        comp = c;
        form = f;
    }

    Form form() {
        // Without an explicit form, the nearest Form ancestor is used; the result is null outside
        // any Form.
        return form != null ? form : (Form) SwingUtilities.getAncestorOfClass(Form.class, comp);
    }

    public void focusGained(FocusEvent e) {
        Form f = form();
        if (f != null) f.lastFocus = comp;
        // Focus is back on the failed field, so leaving it later is checked normally again.
        if (comp == failed) failed = null;
    }

    public void focusLost(FocusEvent e) {
        Form f = form();
        Component to = e.getOppositeComponent();
        // only moving to another field of the form leaves a field: not moving inside the control, to a tab,
        // to another window or back to the field whose check failed
        if (f == null || validating || e.isTemporary() || !comp.isShowing() || to == null || formOf(to) != f) return;
        // Moving into a child of the field is not a leave, and moving back to the failed field
        // must not check this one too.
        if (SwingUtilities.isDescendingFrom(to, comp) || to == failed) return;
        validating = true;
        // The finally resets validating even if a check throws.
        try { failed = check(f, comp) ? null : comp; } finally { validating = false; }
    }

    /** Formular pole s FocusHandlerem, jinak null. */
    static Form formOf(Component c) {
        FocusListener[] l = c.getFocusListeners();
        // Components without a FocusHandler give null, so focusLost ignores moves onto them.
        for (int i = 0; i < l.length; i++) if (l[i] instanceof FocusHandler) return ((FocusHandler) l[i]).form();
        return null;
    }

    static boolean check(Form f, Component c) {
        return c instanceof Control ? f.controlValidate((Control) c) : f.componentValidate(c);
    }

    /** Zkontroluje control formulare, ktery ma (nebo naposledy mel) fokus. */
    public static boolean validate(Form f) {
        Component c = getFocus(f);
        return c == null || check(f, c);
    }

    public static Component getFocus(Form f) {
        // lastFocus wins over the focus owner, so a toolbar button that took focus still checks
        // the field being edited.
        return f.lastFocus != null ? f.lastFocus : f.getFocusOwner();
    }

    public static void focusFirstIn(Form f) {
        doSetFocus(f.getFocusTraversalPolicy().getFirstComponent(f));
    }

    public static void doSetFocus(final Component c) {
        // Focus is requested after the events already queued.
        if (c != null) SwingUtilities.invokeLater(new Runnable() { public void run() { c.requestFocus(); }});
    }

    public static Component getFocusOwner() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    /** Formular (JInternalFrame), ve kterem komponenta lezi, nebo null. */
    public static Component getFocusParent(Component c) {
        while (c != null && !(c instanceof JInternalFrame)) c = c.getParent();
        return c;
    }

    public static JInternalFrame topmost() {
        return topmost(MainFrame.frame().desktop);
    }

    /** Vybrany formular desktopu, jinak ten nejvyse polozeny. */
    public static JInternalFrame topmost(JDesktopPane d) {
        JInternalFrame f = d.getSelectedFrame();
        if (f != null && (f.isClosed() || f.getDesktopPane() != d)) f = null; // closed or migrated
        Component[] cc = d.getComponents();
        // Falls back to the first visible internal frame in child order; null if there is none.
        for (int i = 0; f == null && i < cc.length; i++) {
            if (cc[i] instanceof JInternalFrame && cc[i].isVisible()) f = (JInternalFrame) cc[i];
        }
        return f;
    }
}
