/*
 * Thin wrapper over a StringBuilder for building queries and text. Each mutating method returns
 * this so calls chain, e.g. new StrBuffer("a").append('b').insert(0, "x") gives "xab".
 */
package freelance;

/** StringBuffer (je final) pro skladani dotazu a textu
*/
public class StrBuffer {
  StringBuilder B;
  public StrBuffer() { B = new StringBuilder(); }
  public StrBuffer(String s) { B = new StringBuilder(s); }
  public StrBuffer append(String s) { B.append(s); return this; }
  public StrBuffer append(char c) { B.append(c); return this; }
  /**
   * Appends the other buffer's builder contents directly, without going through toString.
   */
  public StrBuffer append(StrBuffer s) { B.append(s.B); return this; }
  public StrBuffer insert(int pos, String s) { B.insert(pos, s); return this; }
  public StrBuffer insert(int pos, char c) { B.insert(pos, c); return this; }
  public StrBuffer deleteCharAt(int pos) { B.deleteCharAt(pos); return this; }
  public char charAt(int pos) { return B.charAt(pos); }
  public int length() { return B.length(); }
  /**
   * Shortening truncates; lengthening pads with '\0' characters, as StringBuilder does.
   */
  public void setLength(int len) { B.setLength(len); }
  public String toString() { return B.toString(); }
}
