package freelance.plus.controls;

import freelance.cControl;
import freelance.cForm;
import freelance.cWFXForm;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.Component;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledEditorKit;

import galmetro.FocusHandler;

/** Formatovany text (HTML); hodnotou je HTML, Ctrl+B/I/U tucne, kurziva, podtrzeni
*/
public class cRichText extends JScrollPane implements cControl, DocumentListener {
  public JEditorPane pane = new JEditorPane("text/html", "");
  boolean _modify, direct;

  public cRichText() {
    setViewportView(pane);
    key("ctrl B", new StyledEditorKit.BoldAction());
    key("ctrl I", new StyledEditorKit.ItalicAction());
    key("ctrl U", new StyledEditorKit.UnderlineAction());
    pane.getDocument().addDocumentListener(this);
  }
  void key(String stroke, StyledEditorKit.StyledTextAction a) {
    pane.getInputMap().put(KeyStroke.getKeyStroke(stroke), stroke);
    pane.getActionMap().put(stroke, a);
  }
  public void readProperties(IxsaRex fx) {
    pane.addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed)); // validuje se cely prvek
  }
  public String getText() { return pane.getText(); }
  public void setText(String s) { setTextDirect(s); }
  public void setTextDirect(String s) {
    direct = true;
    pane.setText(s);
    direct = false;
  }
  public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
  public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
  public void changedUpdate(DocumentEvent e) {
    if (direct) return;
    _modify = true;
    cForm.modify(this);
  }
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    pane.setEnabled(b);
  }
  public void requestFocus() { pane.requestFocus(); } // FocusHandler.doSetFocus(self())
  public boolean modified() { return _modify; }
  public void clearModify() { _modify = false; }
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  public String getSaveString() { return getName() + "=" + IxsaRex.string2WEB(Utils.defStr(getText())); }
  public void openRelation() {}
  public Component self() { return this; }
}
