package ixsarex;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest {
  @Test
  public void tokenizesOnLiteralDelimiters() {
    assertNull(Utils.strTokenize(null, ","));
    assertArrayEquals(new String[] {"7"}, Utils.strTokenize("7", "~"));
    assertArrayEquals(new String[] {"a", "", "b", ""}, Utils.strTokenize("a,,b,", ","));
    assertArrayEquals(new String[] {"a", "b,c"}, Utils.strTokenize("a,,b,c", ",,"));
    assertArrayEquals(new String[] {"a,b"}, Utils.strTokenize("a,b", ""));
  }

  @Test
  public void replacesAndConvertsNumbers() {
    assertEquals("x-y-z", Utils.strReplace("x, y, z", ", ", "-"));
    assertEquals("abab", Utils.strReplace("aa", "a", "ab"));
    assertEquals(12, Utils.string2int(" 12 "));
    assertEquals(0, Utils.string2int("abc"));
    assertEquals(1.5, Utils.string2double("1,5"), 0);
    assertEquals(1234.5, Utils.string2double("1 234.5"), 0);
    assertEquals(0, Utils.string2double(null), 0);
  }
}
