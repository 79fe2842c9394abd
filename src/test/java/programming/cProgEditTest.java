/*
 * Tests cProgEdit without a running UI loop: key events go straight to keyPressed, keyword
 * colouring is checked by painting into an image and searching for a colour, getMethods builds a
 * class outline from source text, and PagingPrint's page offset is checked. Each language editor
 * comes from its own factory method.
 */
package programming;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class cProgEditTest {
  static void key(cTextPanel e, int code, char ch, int mods) {
    // Calls keyPressed directly instead of posting through the event queue, so each key takes
    // effect before the next line runs.
    e.keyPressed(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, mods, code, ch));
  }

  static void type(cTextPanel e, String s) {
    // A newline is sent as key code 10; other characters use their extended key code.
    for (char c : s.toCharArray()) key(e, c == '\n' ? 10 : KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
  }

  static boolean painted(cProgEdit e, Color c) {
    BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    e.setSize(400, 200);
    e.paint(img.getGraphics());
    // Only the top-left 380 x 60 area is scanned, where the first line of text is painted.
    for (int x = 0; x < 380; x++)
      for (int y = 0; y < 60; y++)
        if (img.getRGB(x, y) == c.getRGB()) return true;
    return false;
  }

  @Test
  public void editsTextWithKeysSelectionAndClipboard() throws Exception {
    cProgEdit e = cProgEdit.getJavaEditor();
    JFrame f = new JFrame("editor");
    SwingUtilities.invokeAndWait(() -> { f.add(e); f.setSize(400, 200); f.setVisible(true); });
    try {
      type(e, "int a;\nb");
      // A typed newline is stored as CR LF.
      assertEquals("int a;\r\nb", e.getText());
      key(e, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
      key(e, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
      // Shift with Right extends the selection one character per press, three here.
      for (int i = 0; i < 3; i++) key(e, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_MASK);
      assertEquals("int", e.getSelection());
      key(e, KeyEvent.VK_C, (char) 3, KeyEvent.CTRL_MASK);
      key(e, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_MASK);
      key(e, KeyEvent.VK_V, (char) 22, KeyEvent.CTRL_MASK);
      // Copies "int", jumps to the end of the text and pastes it there.
      assertEquals("int a;\r\nbint", e.getText());
      key(e, KeyEvent.VK_BACK_SPACE, '\b', 0);
      assertEquals("int a;\r\nbin", e.getText());
      key(e, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, KeyEvent.CTRL_MASK);
      type(e, "x");
      assertEquals("xint a;\r\nbin", e.getText());
      e.setText("abc");
      e.selectAll();
      // setText clears the selection even right after selectAll.
      e.setText("ab");
      assertEquals("", e.getSelection());
    } finally {
      f.dispose();
    }
  }

  @Test
  public void coloursKeywordsPerLanguage() {
    cProgEdit j = cProgEdit.getJavaEditor();
    j.setText("class x");
    assertTrue(painted(j, new Color(16, 0, 192)));
    j.setText("klass x");
    assertFalse(painted(j, new Color(16, 0, 192)));
    j.setText("s=\"\u00e9\";int x");
    assertTrue("a keyword after an accented letter", painted(j, new Color(16, 0, 192)));
    cProgEdit s = cProgEdit.getSQLEditor();
    s.setText("select a");
    assertTrue(painted(s, new Color(0, 0, 255)));
    cProgEdit x = cProgEdit.getXEditor();
    x.setText("xstrcat a");
    assertTrue(painted(x, new Color(0, 128, 255)));
    cProgEdit h = cProgEdit.getHTMLEditor();
    h.setText("td <td>");
    assertTrue(painted(h, new Color(16, 0, 192)));
    h.setText("td x");
    assertFalse("a tag name outside < > stays black", painted(h, new Color(16, 0, 192)));
  }

  @Test
  public void outlinesAClass() {
    cProgEdit e = cProgEdit.getJavaEditor();
    String src = "public class A extends B {\n int a=1;\n void f(int x) { if (x) { g(); } }\n // c()\n String s=\"{\";\n}\n";
    String[] m = e.getMethods(true, src, "A");
    // Fields get a "V:" prefix, string literal contents are dropped, the comment and nested braces
    // are skipped, and a method is listed by its signature; the "{" inside the string is not
    // counted as a brace.
    assertArrayEquals(new String[] {"V:int a=1;", "void f(int x)", "V:String s=;"}, m);
    assertEquals("B", e.detectedExtends);
    // Unbalanced braces give null instead of an outline.
    assertNull(e.getMethods(true, "class A { void f() { \n", "A"));
    assertArrayEquals(new String[] {"V:int a;"}, e.getMethods(true, "public class A {\n int a;\n}", "A"));
    // An identifier with a non-ASCII letter is kept whole.
    assertArrayEquals(new String[] {"V:int \u010d;"}, e.getMethods(true, "public class A {\n int \u010d;\n}", "A"));
  }

  @Test
  public void printsPagesOnePageApart() {
    PagingPrint p = new PagingPrint();
    PageFormat pf = new PageFormat();
    Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
    // After pages 0 to 2, pageStartY is two imageable heights, one page height per page after the
    // first.
    for (int i = 0; i < 3; i++) p.print(g, pf, i);
    assertEquals(2 * (int) pf.getImageableHeight(), p.pageStartY, 0);
  }
}
