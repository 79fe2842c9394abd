/*
 * Read-only HTML view that routes activated links. Links that resolve to a URL open through
 * cUniEval.openDocument. A description with a colon after its first character goes to the applet's
 * command handler, and anything else goes to cApplet.url.
 */
package freelance;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** HTML pohled; odkazy jdou aplikaci: URL do prohlizece, "prikaz:..." (hp:, wro:, xp:, pf:)
do cApplet.stdDlgCmdHandle, ostatni relativne k serveru.
*/
public class HtmlPane extends JEditorPane implements HyperlinkListener {
  /**
   * Set by createHtmlPane, so callers can reach the pane inside the scroll pane it returns.
   */
  public static HtmlPane createdHtmlPane; // pane posledniho createHtmlPane

  public HtmlPane() {
    setContentType("text/html");
    setEditable(false);
    addHyperlinkListener(this);
  }
  public static JScrollPane createHtmlPane() {
    createdHtmlPane = cApplet.instance().createAppHtmlPane();
    return new JScrollPane(createdHtmlPane);
  }
  /**
   * Uses the raw href text, which holds the relative links and command strings that have no URL.
   */
  public String getLink(HyperlinkEvent e) {
    return e.getDescription();
  }
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
    String link = getLink(e);
    // indexOf(':') > 0 requires a colon past the first character, so "wro:x" is a command while
    // ":x" goes to url.
    if (e.getURL() != null) cUniEval.openDocument(e.getURL());
    else if (link.indexOf(':') > 0) cApplet.instance().stdDlgCmdHandle(link);
    else cApplet.instance().url(link);
  }
}
