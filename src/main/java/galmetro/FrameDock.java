/*
 * A panel at the main frame's edge that is either a fixed status bar drawing two texts left and
 * right, or a floating strip that widens from size to openSize while the mouse is over it. The
 * floating kind watches all mouse motion through an AWT event listener added in addNotify and
 * removed in removeNotify, and resizes through its preferred width. A palette panel set by
 * setToolbarComponent is placed by doLayout at the left edge, full height.
 */
package galmetro;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InvocationEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Dok u okraje hlavniho okna. Pevny dok (stavova lista) je size px vysoky a ukazuje dva texty;
 * kresli je hned, i kdyz vlakno udalosti prave ceka na server. Plovouci dok (leva lista) je size px
 * siroky prouzek sve komponenty a pri najeti mysi se otevre na openSize px.
 */
public class FrameDock extends JPanel implements AWTEventListener {
    public String statText1, statText2;
    public boolean blockToolbar; // dok nebere komponentu palety
    public Object showMenu;      // kontextove menu doku (JPopupMenu)
    MainFrame frame;
    int size, openSize, compWidth;
    boolean floating;
    JPanel comp;

    public FrameDock(MainFrame frame, int size, int openSize) {
        this(frame, size, openSize, false);
    }

    public FrameDock(MainFrame frame, int size, int openSize, boolean floating) {
        super(new BorderLayout());
        this.frame = frame;
        this.size = size;
        this.openSize = openSize;
        this.floating = floating;
        // Fixed: height size, any width; floating: width size, any height.
        setPreferredSize(floating ? new Dimension(size, 0) : new Dimension(0, size));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e) && showMenu instanceof JPopupMenu) ((JPopupMenu) showMenu).show(FrameDock.this, e.getX(), e.getY());
            }
        });
    }

    public void setText1(String s) { statText1 = s; repaintNow(); }
    public void setText2(String s) { statText2 = s; repaintNow(); }

    /** Na vlakne udalosti kresli hned (ne uprostred kresleni, napr. kdyz seznam nacita radky), jinak necha prekreslit. */
    public void repaintNow() {
        AWTEvent e = EventQueue.getCurrentEvent();
        if (SwingUtilities.isEventDispatchThread() && isShowing() && !(e instanceof InvocationEvent || e instanceof PaintEvent)) paintImmediately(0, 0, getWidth(), getHeight());
        else repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        FontMetrics fm = g.getFontMetrics();
        // Centres the baseline: height 20, ascent 12 and descent 3 give y = (20 + 12 - 3) / 2 =
        // 14.
        int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
        g.setColor(getForeground());
        // Text 1 starts size + 8 px in; text 2 ends 8 px before the right edge.
        if (statText1 != null) g.drawString(statText1, size + 8, y);
        if (statText2 != null) g.drawString(statText2, getWidth() - fm.stringWidth(statText2) - 8, y);
    }

    /** Vlozi do doku komponentu sirokou width px (dok ji ukazuje od leveho okraje). */
    public void setToolbarComponent(JPanel c, int width) {
        if (blockToolbar) return;
        // The null layout leaves placement to doLayout.
        setLayout(null);
        add(comp = c);
        compWidth = width;
    }

    public void doLayout() {
        super.doLayout();
        if (comp != null) comp.setBounds(0, 0, compWidth, getHeight());
    }

    public void addNotify() {
        super.addNotify();
        if (floating) Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        super.removeNotify();
    }

    /** Plovouci dok je otevreny, dokud je nad nim mys. */
    public void eventDispatched(AWTEvent e) {
        MouseEvent m = (MouseEvent) e;
        // Mouse moves in other windows, such as dialogs, do not open or close the dock.
        if (!isShowing() || SwingUtilities.getWindowAncestor(m.getComponent()) != frame) return;
        Point p = SwingUtilities.convertPoint(m.getComponent(), m.getPoint(), this);
        // With size 8 and openSize 200, entering the 8 px strip widens it to 200 and leaving the
        // 200 px area narrows it back.
        int w = contains(p) ? openSize : size;
        // Relayout only on a change, since motion events arrive constantly.
        if (getPreferredSize().width != w) {
            setPreferredSize(new Dimension(w, 0));
            revalidate();
        }
    }
}
