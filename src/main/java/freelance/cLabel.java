/*
 * Static text control: the definition's next value is its caption. As a cControl it takes no value
 * from the form, never counts as modified and saves nothing.
 */
package freelance;

import ixsarex.IxsaRex;

import java.awt.Component;

import javax.swing.JLabel;

/** Popisek; text nastavuje definice nebo eval, formular ho nemaze ani neuklada
*/
public class cLabel extends JLabel implements cControl {
  public void readProperties(IxsaRex fx) { setText(fx.readPureTo1()); }
  /**
   * Ignored, so loading or clearing a form leaves the caption alone.
   */
  public void setTextDirect(String s) {}
  public boolean modified() { return false; }
  public void clearModify() {}
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  public String getSaveString() { return null; }
  public void openRelation() {}
  public Component self() { return this; }
}
