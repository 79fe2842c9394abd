/*
 * Proxy placed in a form for a control shown in the side panel. Every cControl method forwards to
 * the wrapped control C, so walks over the form's children load, clear, validate and save it as if
 * it were in the form. Its preferred and maximum sizes are zero, so it takes no room in the form
 * layout.
 */
package freelance;

import ixsarex.IxsaRex;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;

/** Neviditelny zastupce prvku z postranniho panelu ve formulari: pres nej prvek
cte, maze, validuje a uklada formular (cUniEval.allChildren) a najde getControl.
Viditelny je jako jeho prvek, ale v rozlozeni formulare nezabira misto.
*/
public class cPair extends JComponent implements cControl {
  cControl C;

  public cPair(cControl c, cForm owner) {
    C = c;
    // Only edits and buttons learn their form; cButton uses it when cUniEval.getForm finds none.
    if (c instanceof cEdit) ((cEdit) c).ownerForm = owner;
    else if (c instanceof cButton) ((cButton) c).ownerForm = owner;
  }
  public String getName() { return C.getName(); }
  public void setName(String name) { C.setName(name); }
  /**
   * Visibility and enabling act on the real control; this component keeps its own state.
   */
  public void setVisible(boolean b) { C.setVisible(b); }
  public boolean isVisible() { return C.isVisible(); }
  public boolean isEnabled() { return C.isEnabled(); }
  public void setEnabled(boolean b) { C.self().setEnabled(b); }
  public String getText() { return C.getText(); }
  public void setText(String s) { C.setText(s); }
  public void setTextDirect(String s) { C.setTextDirect(s); }
  public boolean modified() { return C.modified(); }
  public void clearModify() { C.clearModify(); }
  public boolean onValidate() { return C.onValidate(); }
  public boolean isNotNull() { return C.isNotNull(); }
  public String getSaveString() { return C.getSaveString(); }
  public void readProperties(IxsaRex fx) { C.readProperties(fx); }
  public void openRelation() { C.openRelation(); }
  public Component self() { return C.self(); }
  /**
   * A new Dimension is 0 by 0, and the maximum returns the same, so layouts cannot stretch it.
   */
  public Dimension getPreferredSize() { return new Dimension(); }
  public Dimension getMaximumSize() { return getPreferredSize(); }
}
