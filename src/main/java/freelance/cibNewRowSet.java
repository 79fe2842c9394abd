/*
 * Has a fixed capacity of 1000 preallocated rows. reset zeroes count and the flags but leaves the
 * row strings in place, and clean drops both arrays.
 */
package freelance;

import java.util.Arrays;

/**
 * Rows added in the browse and not saved yet: rows[i] with flags[i] (ROW_NEW, ROW_DELETED) is the model
 * row sqlrowcount+i, for i below count (at most 1000, see cBrowse.addRow).
 */
public class cibNewRowSet {
  public int count;
  /**
   * The capacity matches the 1000 rows allocated in the constructor.
   */
  public byte[] flags=new byte[1000];
  public String[][] rows;

  public cibNewRowSet(int colcount) {
    rows=new String[1000][colcount];
  }

  public void reset() {
    count=0;
    Arrays.fill(flags,(byte)0);
  }

  public void clean() {
    count=0;
    flags=null;
    rows=null;
  }
}
