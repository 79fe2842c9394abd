/*
 * Checkbox control whose value is text: getText gives the on or off string, and setText checks the
 * box only on an exact match with on. A user click marks it modified and tells the form. Setting
 * the value from code does neither, since setSelected fires no action event.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import galmetro.FocusHandler;

/** Zaskrtavaci prvek; hodnota je text pro zaskrtnuto / nezaskrtnuto (standardne A / N)
*/
public class cCheckBox extends JPanel implements cControl, ActionListener {
  public JCheckBox control = new JCheckBox();
  /**
   * Third definition value, only read and stored here.
   */
  public String defvalue;
  String on = "A", off = "N";
  boolean _modify;

  public cCheckBox() {
    super(new BorderLayout());
    setOpaque(false);
    control.setOpaque(false);
    control.addActionListener(this); // jen akce uzivatele, ne setSelected
    add(control, BorderLayout.CENTER);
  }
  public void readProperties(IxsaRex fx) {
    control.addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed)); // validuje se cely prvek
    setLabel(fx.readPureTo1());
    // The second definition value is "on~off"; anything that does not split into two parts keeps A
    // and N.
    String[] v = Utils.strTokenize(fx.readPureTo1(), "~");
    if (v != null && v.length == 2) setTextValues(v[0], v[1]);
    defvalue = fx.readPureTo1();
  }
  public JComponent getControl() { return control; }
  public void setLabel(String s) { control.setText(s); }
  public void setState(boolean b) { control.setSelected(b); }
  public void setTextValues(String on, String off) {
    this.on = on;
    this.off = off;
  }
  public String getText() { return control.isSelected() ? on : off; }
  public void setText(String s) { setTextDirect(s); }
  /**
   * Any value other than on unchecks, including null.
   */
  public void setTextDirect(String s) { control.setSelected(on.equals(s)); }
  public void actionPerformed(ActionEvent e) {
    _modify = true;
    cForm.modify(this);
  }
  /**
   * Both are disabled, so the inner box stops taking clicks too.
   */
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    control.setEnabled(b);
  }
  public void requestFocus() { control.requestFocus(); } // FocusHandler.doSetFocus(self())
  public boolean modified() { return _modify; }
  public void clearModify() { _modify = false; }
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  /**
   * Always saves a value, the off text when unchecked, e.g. "NAME=N" with the defaults.
   */
  public String getSaveString() { return getName() + "=" + IxsaRex.string2WEB(getText()); }
  public void openRelation() {}
  public Component self() { return this; }
}
