/*
 * Title bar of a collapsible section. It sits inside its owner panel, and a click toggles opened,
 * showing or hiding every other component of the owner while the bar itself stays visible.
 */
package freelance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** Titulek sbalitelne sekce: klik sekci otevre nebo zavre (ukaze nebo skryje ostatni prvky vlastnika)
*/
public class __SectBar extends JPanel {
  public static Border nullBorder = BorderFactory.createEmptyBorder();
  public PF.TitleLabel L = new PF.TitleLabel("", PF.ED_HEIGHT);
  JPanel owner;
  /**
   * Starts false, but the other components keep their visibility until open is first called.
   */
  boolean opened;

  public __SectBar(JPanel owner) {
    super(new BorderLayout());
    this.owner = owner;
    setBorder(nullBorder);
    add(L, BorderLayout.CENTER);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) { open(!opened); }
    });
  }
  public void open(boolean b) {
    opened = b;
    Component[] comps = owner.getComponents();
    for (int i = 0; i < comps.length; i++) {
      // The bar skips itself; otherwise the section could not be reopened.
      if (comps[i] != this) comps[i].setVisible(b);
    }
    // Revalidation lays out the owner again, so hidden components give up their space.
    owner.revalidate();
    owner.repaint();
  }
}
