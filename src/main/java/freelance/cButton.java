/*
 * Form button whose press passes its name to the form's uniEval.evalFormItem. As a cControl it
 * holds no value, never counts as modified and saves nothing.
 */
package freelance;

import ixsarex.IxsaRex;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import galmetro.FocusHandler;

/** Tlacitko formulare: stisk preda jeho jmeno evalu formulare (onValidate), tlacitka FPB_ tak spousti funkce
*/
public class cButton extends JButton implements cControl, ActionListener {
  /**
   * Set by cPair; used when cUniEval.getForm returns null.
   */
  cForm ownerForm; // formular tlacitka v postrannim panelu (cPair)

  public cButton() {
    addActionListener(this);
  }
  public void readProperties(IxsaRex fx) {
    addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed));
    // The definition's next value is the caption.
    setText(fx.readPureTo1());
  }
  public void actionPerformed(ActionEvent e) {
    cForm f = cUniEval.getForm(this);
    if (f == null) f = ownerForm;
    // Unnamed buttons, and forms without an eval, do nothing.
    if (f != null && f.uniEval != null && getName() != null) f.uniEval.evalFormItem(f, getName(), this, null);
  }
  public void setTextDirect(String s) {}
  public boolean modified() { return false; }
  public void clearModify() {}
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  public String getSaveString() { return null; }
  public void openRelation() {}
  public Component self() { return this; }
}
