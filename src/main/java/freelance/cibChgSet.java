/*
 * All arrays are preallocated to WTXTableModel.rowbufsize, so a change set covers at most that
 * many rows; clean drops them both.
 */
package freelance;

/**
 * Edits of one block of rows from..to: flags[i] (ROW_EDITED, ROW_DELETED) and rows[i] (a full copy of
 * the edited row) belong to the row from+i.
 */
public class cibChgSet {
  public int from, to;
  public byte[] flags;
  public String[][] rows;

  public cibChgSet(int colcount) {
    flags=new byte[WTXTableModel.rowbufsize];
    // Each slot holds a full row of colcount cells.
    rows=new String[WTXTableModel.rowbufsize][colcount];
  }

  public void clean() {
    flags=null;
    rows=null;
  }
}
