/*
 * Shows multi-line text in a scroll pane around a word-wrapping JTextArea, or around a pane a
 * subclass passes in. One document listener marks both the control and the form modified on every
 * insert, remove or attribute change. setText and setTextDirect raise the direct flag so that
 * filling the text programmatically counts as no edit. readProperties adds the FocusHandler that
 * validates the whole control.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import galmetro.FocusHandler;

/** Viceradkovy text s posuvniky
*/
public class cText extends JScrollPane implements cControl, DocumentListener {
  public JTextComponent pane;
  /**
   * _modify is set only by the listener and cleared by clearModify; direct is true only while
   * setTextDirect is running.
   */
  boolean _modify, direct;

  public cText() {
    this(new JTextArea());
    ((JTextArea) pane).setLineWrap(true);
    ((JTextArea) pane).setWrapStyleWord(true);
  }
  protected cText(JTextComponent pane) {
    this.pane = pane;
    setViewportView(pane);
    // Only this document is listened to, and the constructor creates the listener link once per
    // pane.
    pane.getDocument().addDocumentListener(this);
  }
  public void readProperties(IxsaRex fx) {
    pane.addFocusListener(new FocusHandler(this, cWFXForm.formToEmbed)); // validuje se cely prvek
  }
  public String getText() { return pane.getText(); }
  public void setText(String s) { setTextDirect(s); }
  public void setTextDirect(String s) {
    // JTextComponent.setText fires remove and insert events, which direct makes changedUpdate
    // ignore; moving the caret to 0 shows a long text from its start.
    direct = true;
    pane.setText(s);
    pane.setCaretPosition(0);
    direct = false;
  }
  /**
   * Inserts and removals take the same path as attribute changes.
   */
  public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
  public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
  public void changedUpdate(DocumentEvent e) {
    if (direct) return;
    _modify = true;
    cForm.modify(this);
  }
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    // The scroll pane's enabled state does not reach its viewport child, so the pane is switched
    // as well.
    pane.setEnabled(b);
  }
  public void requestFocus() { pane.requestFocus(); } // FocusHandler.doSetFocus(self())
  public boolean modified() { return _modify; }
  public void clearModify() { _modify = false; }
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  /**
   * The text passes through Utils.defStr before it is encoded as the value of "name=".
   */
  public String getSaveString() { return getName() + "=" + IxsaRex.string2WEB(Utils.defStr(getText())); }
  public void openRelation() {}
  public Component self() { return this; }
}
