/*
 * Reuses cText's modify tracking and save string over a JEditorPane with HTML content, so getText
 * and setText carry HTML markup.
 */
package freelance.plus.controls;

import freelance.cText;

import javax.swing.JEditorPane;

/** Formatovany text (HTML); hodnotou je HTML
*/
public class cRichText extends cText {
  public cRichText() {
    super(new JEditorPane("text/html", ""));
  }
}
