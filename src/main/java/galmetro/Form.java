/*
 * An internal frame that keeps its tab in MainFrame.formTabs in step with opening, activation,
 * title changes and closing, and shows its two toolbars in the main frame while active. Every
 * close request goes through close(), which can first paste the text of the last focused control
 * into pasteTarget, taken from MainFrame at construction. The hooks prePaste, postPaste, save,
 * controlValidate and componentValidate accept everything unless overridden.
 */
package galmetro;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Formular v desktopu hlavniho okna. Ma svou zalozku v MainFrame.formTabs a svou paletu, ktera se
 * pri aktivaci ukaze v hlavnim okne. Byl-li otevren pro vyber hodnoty (pasteTarget), preda ji pri
 * zavreni.
 */
public class Form extends JInternalFrame implements InternalFrameListener {
    public JToolBar toolbar, toolbar2;
    public JTabbedPane tabbedPane;
    public Control pasteTarget;
    Component lastFocus; // posledni control s FocusHandlerem, ktery mel fokus

    public Form(String name) {
        // Resizable, closable, maximizable and iconifiable.
        super(name, true, true, true, true);
        setName(name);
        // a form opened from MainFrame.openRelation picks a value for that control
        if (MainFrame.frame() != null) pasteTarget = MainFrame.frame().pasteTarget;
        // The close button then only fires internalFrameClosing, whose call to close() decides
        // whether the frame goes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(this);
    }

    public void setTitle(String title) {
        super.setTitle(title);
        if (MainFrame.formTabs != null) MainFrame.formTabs.retitleForm(this, title);
    }

    /** Preda vybranou hodnotu do pasteTarget, zavre formular a zavola onDestroy. */
    public boolean close() {
        // A form not opened for picking, or with no focused Control, closes without pasting.
        Object value = pasteTarget != null ? getPasteObject() : null;
        Control target = null;
        if (value != null) {
            // A false prePaste cancels the whole close.
            if (!prePaste()) return false;
            (target = pasteTarget).setText(value.toString());
            // false: the form stays open for the next pick
            if (!postPaste()) return false;
        }
        // dispose fires internalFrameClosed, which removes the tab.
        dispose();
        onDestroy();
        // The picking control gets focus back after the form is gone.
        if (target != null) FocusHandler.doSetFocus(target.self());
        return true;
    }

    protected void onDestroy() {
    }

    /** Hodnota pro pasteTarget: text controlu, ktery mel naposledy fokus. */
    public Object getPasteObject() {
        Component c = FocusHandler.getFocus(this);
        return c instanceof Control ? ((Control) c).getText() : null;
    }

    public boolean prePaste() { return true; }
    public boolean postPaste() { return true; }

    public boolean save() { return true; }
    public boolean controlValidate(Control c) { return true; }
    public boolean componentValidate(Component c) { return true; }

    public boolean doAnimation() { return false; }
    public void animate() { }

    public void maximize() {
        try {
            // An iconified frame is restored first; a listener's veto leaves the frame as it is.
            setIcon(false);
            setMaximum(true);
        } catch (PropertyVetoException ex) { }
    }

    /** Vrati komponentu daneho jmena kdekoli ve formulari. */
    public Component getComponent(String name) {
        return find(getContentPane(), name);
    }

    static Component find(Container c, String name) {
        Component[] cc = c.getComponents();
        for (int i = 0; i < cc.length; i++) {
            Component r = cc[i];
            // Depth-first: a component is tested before its children and the first match wins.
            if (name.equals(r.getName())) return r;
            if (r instanceof Container && (r = find((Container) r, name)) != null) return r;
        }
        return null;
    }

    public void internalFrameOpened(InternalFrameEvent e) {
        if (MainFrame.formTabs != null) MainFrame.formTabs.addForm(this);
    }

    public void internalFrameClosing(InternalFrameEvent e) {
        // A false result keeps the frame open.
        close();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
        if (MainFrame.formTabs != null) MainFrame.formTabs.removeForm(this);
        MainFrame m = MainFrame.frame();
        // Toolbars are cleared only when no other frame became selected.
        if (m != null && m.desktop.getSelectedFrame() == null) m.setToolbar(null);
    }

    public void internalFrameActivated(InternalFrameEvent e) {
        if (MainFrame.formTabs != null) MainFrame.formTabs.activateForm(this);
        if (MainFrame.frame() != null) MainFrame.frame().setToolbar(toolbar, toolbar2);
    }

    public void internalFrameDeactivated(InternalFrameEvent e) { }
    public void internalFrameIconified(InternalFrameEvent e) { }
    public void internalFrameDeiconified(InternalFrameEvent e) { }

    /** Ulozi formular, ktery je v popredi. */
    public static class SaveAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            JInternalFrame f = FocusHandler.topmost();
            // Frames that are not a Form are ignored.
            if (f instanceof Form) ((Form) f).save();
        }
    }
}
