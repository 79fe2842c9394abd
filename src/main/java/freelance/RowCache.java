/*
 * Keeps blocks of rows in an access-ordered LinkedHashMap keyed by first row, so iteration starts
 * with the least recently used block. put and get swap row arrays with the caller's cibRowSet
 * instead of copying rows.
 */
package freelance;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Blocks of rows that left the model's two row buffers, by their first row; beyond size blocks the
 * least recently used one goes. A block's rows move between a buffer and the cache without copying:
 * put takes them and leaves empty rows in the set, get hands them back.
 */
public class RowCache {
  private final int size, colcount;
  /**
   * The final argument true makes iteration follow access order, so exists, get and put all
   * refresh a block.
   */
  private final LinkedHashMap<Integer,cibRowSet> sets=new LinkedHashMap<Integer,cibRowSet>(16,0.75f,true);

  public RowCache(int size, int colcount) {
    this.size=size;
    this.colcount=colcount;
  }

  public void reset() {
    sets.clear();
  }

  /** Whether the block starting at row from is kept; it counts as just used, so a put doesn't drop it. */
  public boolean exists(int from) {
    return sets.get(from)!=null;
  }

  public void put(cibRowSet s) {
    cibRowSet c=sets.remove(s.from);
    // Only when the block is new and the cache is full is the eldest entry dropped, and its
    // cibRowSet object is reused as the holder.
    if(c==null && sets.size()>=size) {
      Iterator<cibRowSet> i=sets.values().iterator();
      c=i.next();
      i.remove();
    }
    // Below the limit a fresh holder is made; its own rows array then goes to s.
    if(c==null) c=new cibRowSet(colcount);
    String[][] r=c.rows;
    c.rows=s.rows;
    // s receives the old holder's arrays, so the buffer keeps allocated rows to refill. For
    // example, evicting block 0 to store block 100 hands block 0's arrays to s.
    s.rows=r;
    c.from=s.from;
    c.to=s.to;
    sets.put(c.from,c);
  }

  /** Fills s with the kept block starting at s.from (its rows and its last row to); false if none. */
  public boolean get(cibRowSet s) {
    // The block is removed, so a kept block can be taken back only once; s.from stays as is
    // because it already matches the key.
    cibRowSet c=sets.remove(s.from);
    if(c==null) return false;
    s.rows=c.rows;
    s.to=c.to;
    return true;
  }
}
