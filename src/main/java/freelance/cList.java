/*
 * Single-selection list control inside a scroll pane. Its items come from a "~"-separated
 * definition value, getText is the selected item, and only user selection changes mark it modified
 * and notify the form. Focus handling, enabling and focus requests go to the inner JList, so the
 * pane acts as one control.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.Component;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import galmetro.FocusHandler;

/** Seznam polozek; hodnota je text vybrane polozky
*/
public class cList extends JScrollPane implements cControl, ListSelectionListener {
  DefaultListModel<String> items = new DefaultListModel<String>();
  public JList<String> control = new JList<String>(items);
  /**
   * direct suppresses the selection events that setTextDirect itself causes.
   */
  boolean _modify, direct;

  public cList() {
    setViewportView(control);
    control.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    control.addListSelectionListener(this);
  }
  public void readProperties(IxsaRex fx) {
    control.addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed)); // validuje se cely prvek
    String[] s = Utils.strTokenize(fx.readPureTo1(), "~");
    for (int i = 0; s != null && i < s.length; i++) addItem(s[i]);
  }
  public void addItem(String s) { items.addElement(s); }
  public void removeAll() { items.clear(); } // smaze polozky, ne posuvniky
  public String getText() { return control.getSelectedValue(); }
  public void setText(String s) { setTextDirect(s); }
  public void setTextDirect(String s) {
    direct = true;
    // null clears the selection; any other value is selected and scrolled into view.
    if (s == null) control.clearSelection();
    else control.setSelectedValue(s, true);
    direct = false;
  }
  public void valueChanged(ListSelectionEvent e) {
    // Events from an ongoing drag are skipped, so one change counts once.
    if (direct || e.getValueIsAdjusting()) return;
    _modify = true;
    cForm.modify(this);
  }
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
   * With no selection, the null passes through Utils.defStr before encoding.
   */
  public String getSaveString() { return getName() + "=" + IxsaRex.string2WEB(Utils.defStr(getText())); }
  public void openRelation() {}
  public Component self() { return this; }
}
