/*
 * Combo box control. Its items come from a "~"-separated definition value, getText returns the
 * selected item, and only selection changes made by the user set the modified flag and notify the
 * form.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import galmetro.FocusHandler;

/** Vyber z nabidky; hodnota je text vybrane polozky
*/
public class cChoice extends JComboBox<String> implements cControl, ItemListener {
  /**
   * direct is true while setTextDirect runs, so the item event it triggers is not taken for a user
   * change.
   */
  boolean _modify, direct;

  public void readProperties(IxsaRex fx) {
    addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed));
    String[] items = Utils.strTokenize(fx.readPureTo1(), "~");
    for (int i = 0; items != null && i < items.length; i++) addItem(items[i]);
    // The listener is added after filling, so the items added here do not count as modifications.
    addItemListener(this);
  }
  public String getText() {
    Object o = getSelectedItem();
    return o != null ? o.toString() : null;
  }
  public void setText(String s) { setTextDirect(s); }
  public void setTextDirect(String s) {
    direct = true;
    setSelectedItem(s);   // jen polozka z nabidky, jinak vyber zustava
    direct = false;
  }
  public void itemStateChanged(ItemEvent e) {
    // Deselect events are ignored, so switching items counts once.
    if (direct || e.getStateChange() != ItemEvent.SELECTED) return;
    _modify = true;
    cForm.modify(this);
  }
  public boolean modified() { return _modify; }
  public void clearModify() { _modify = false; }
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  /**
   * With no selection, the null passes through Utils.defStr before encoding.
   */
  public String getSaveString() { return getName() + "=" + IxsaRex.string2WEB(Utils.defStr(getText())); }
  /**
   * Opening a relation shows the item list, but only when enabled.
   */
  public void openRelation() { if (isEnabled()) showPopup(); }
  public Component self() { return this; }
}
