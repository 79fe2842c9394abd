/*
 * Lays out a form tab with a null layout, so components keep the positions the caller gives them,
 * and paints etched frames from the shared frames list that addFrame fills. When its JTabbedPane
 * selects it while the form is showing, it swaps the form's toolbar for the one of its menu and
 * then runs the form's uniEval onShowTab with the tab's order, followed by endAction.
 */
package freelance;

import freelance.plus.transfers.DataTransfers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Zalozka formulare WFX: prvky na pevnych pozicich a kreslene ramecky.
Pri vyberu prepne nastrojovou listu na svou (menuName) a zavola onShowTab(poradi).
*/
public class cTab extends JPanel implements ChangeListener {
  /**
   * One border instance is shared by every tab and painted once per frame rectangle.
   */
  static final Border frameBorder = BorderFactory.createEtchedBorder();
  cWFXForm form;
  int order;
  public String menuName;
  /**
   * Holds Rectangle objects in the order addFrame added them, and frameB looks them up by that
   * index.
   */
  public Vector frames = new Vector(); // Rectangle

  public cTab(cWFXForm form, String name, int order) {
    super(null);
    this.form = form;
    this.order = order;
    setName(name);
    setBackground(cApplet.formColor);
  }
  public void addFrame(int x1, int y1, int x2, int y2) {
    // The corners are inclusive, so (10,20)-(109,69) gives a width of 100 and a height of 50.
    frames.add(new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1));
    repaint();
  }
  public int frameB(int i) {
    Rectangle r = (Rectangle) frames.get(i);
    // Returns the first y below the frame; for the example above it is 20+50=70.
    return r.y + r.height;
  }
  /** Rozmer prvku na pevnych pozicich (ramecky jsou okolo nich)
  */
  public Dimension getPreferredSize() {
    Dimension d = new Dimension();
    // The extent is measured from the origin, so a component at x=10 with width 100 makes the
    // width 110, and a tab with no components gives 0x0.
    for (Component c : getComponents()) d.setSize(Math.max(d.width, c.getX() + c.getWidth()), Math.max(d.height, c.getY() + c.getHeight()));
    return d;
  }
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    for (int i = 0; i < frames.size(); i++) {
      Rectangle r = (Rectangle) frames.get(i);
      frameBorder.paintBorder(this, g, r.x, r.y, r.width, r.height);
    }
  }
  public void acceptDrop() {
    DataTransfers.regDrop(this, form);
  }
  public void stateChanged(ChangeEvent e) {
    // jen vybrana zalozka zobrazeneho formulare (ne preskupeni zalozek pri nacitani)
    if (((JTabbedPane) e.getSource()).getSelectedComponent() != this || !form.isShowing()) return;
    // The tab's own menuName takes precedence over the form's; with neither set, bar stays null
    // and the toolbar is left as it is.
    String menu = menuName != null ? menuName : form.menuName;
    JToolBar bar = menu != null ? cApplet.instance().createToolBar(menu) : null;
    // The toolbar is reset only when a different bar instance comes back, so reselecting a tab
    // with the same bar does nothing.
    if (bar != null && bar != form.toolbar) form.resetToolbar(bar);
    if (form.uniEval != null) {
      // setForm must come before onShowTab so that the evaluator works on this form; endAction
      // closes the call.
      form.uniEval.setForm(form);
      form.uniEval.onShowTab(order);
      form.uniEval.endAction();
    }
  }
}
