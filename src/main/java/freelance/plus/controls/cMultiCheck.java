/*
 * Paints a hand-drawn three-state box: empty, a green tick for A, or a red cross for N. A mouse
 * press or the space key calls toggle, which advances the value through setTextDirect, then marks
 * the control and the form modified. setText never marks a modification, and focus changes only
 * trigger a repaint so the border colour follows the focus.
 */
package freelance.plus.controls;

import freelance.cControl;
import freelance.cForm;
import freelance.cWFXForm;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import galmetro.FocusHandler;

/** Zaskrtavaci prvek se tremi stavy: A (zaskrtnuto), N (krizek) a nevyplneno (null).
Klik nebo mezernik je stridaji v poradi nevyplneno, A, N.
*/
public class cMultiCheck extends JComponent implements cControl {
  /**
   * Always null, "A" or "N", because setTextDirect maps anything else to null.
   */
  String value;
  boolean _modify;

  public cMultiCheck() {
    setFocusable(true);
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Takes the focus so that the key listener gets the space key and the border turns blue.
        requestFocusInWindow();
        toggle();
      }
    });
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE) toggle();
      }
    });
    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) { repaint(); }
      public void focusLost(FocusEvent e) { repaint(); }
    });
  }
  void toggle() {
    // A disabled control ignores both clicks and keys.
    if (!isEnabled()) return;
    // Cycles null to "A", "A" to "N", and "N" back to null.
    setTextDirect(value == null ? "A" : "A".equals(value) ? "N" : null);
    _modify = true;
    cForm.modify(this);
  }
  protected void paintComponent(Graphics g) {
    // The box side is at most 14 and shrinks with the height: a height of 10 gives s=8 and y=1,
    // and a height of 30 gives s=14 and y=8.
    int s = Math.min(14, getHeight() - 2), x = 1, y = (getHeight() - s) / 2;
    g.setColor(isEnabled() ? Color.white : getBackground());
    g.fillRect(x, y, s, s);
    g.setColor(hasFocus() ? Color.blue : Color.gray);
    g.drawRect(x, y, s, s);
    if ("A".equals(value)) {
      g.setColor(new Color(0, 128, 0));
      // With x=1 and s=14, the tick runs from (4,y+7) down to (7,y+10) and up to (12,y+3).
      g.drawLine(x + 3, y + s / 2, x + s / 2 - 1, y + s - 4);
      g.drawLine(x + s / 2 - 1, y + s - 4, x + s - 3, y + 3);
    }
    else if ("N".equals(value)) {
      g.setColor(Color.red);
      // Two diagonals, each inset 3 px from the corners.
      g.drawLine(x + 3, y + 3, x + s - 3, y + s - 3);
      g.drawLine(x + 3, y + s - 3, x + s - 3, y + 3);
    }
  }
  public void readProperties(IxsaRex fx) {
    addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed));
  }
  public String getText() { return value; }
  public void setText(String s) { setTextDirect(s); }
  public void setTextDirect(String s) {
    value = "A".equals(s) || "N".equals(s) ? s : null;
    repaint();
  }
  public boolean modified() { return _modify; }
  public void clearModify() { _modify = false; }
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  /**
   * A null value goes through Utils.defStr before encoding.
   */
  public String getSaveString() { return getName() + "=" + IxsaRex.string2WEB(Utils.defStr(value)); }
  public void openRelation() {}
  public Component self() { return this; }
}
