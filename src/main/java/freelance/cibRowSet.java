/*
 * Reuses a single buffer of WTXTableModel.rowbufsize rows from block to block. reset marks the
 * buffer empty and nulls every cell, while clean drops the array itself.
 */
package freelance;

import java.util.Arrays;

/**
 * One block of fetched rows: rows[i] is the row from+i, to is the last row held (inclusive, -1 when
 * empty) and changes the index of the block's change set in the model's chgsets (-1 for none).
 */
public class cibRowSet {
  /**
   * -1 in all three fields means no block, no rows and no change set.
   */
  public int from=-1, to=-1, changes=-1;
  public String[][] rows;

  public cibRowSet(int colcount) {
    rows=new String[WTXTableModel.rowbufsize][colcount];
  }

  /** Empties the set for another block. */
  public void reset() {
    from=to=changes=-1;
    // Clears each row in place, keeping the allocation for the next block.
    for(String[] r:rows) Arrays.fill(r,null);
  }

  /** Frees the rows of a closed model. */
  public void clean() {
    from=to=changes=-1;
    rows=null;
  }
}
