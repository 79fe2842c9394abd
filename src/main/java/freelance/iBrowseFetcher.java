/*
 * The browse is set once through iSetObject, then iOnFetch is called for each arriving row.
 */
package freelance;

/** Fills a browse's computed columns as rows arrive (cBrowse.setFetcher); setColText writes straight into the row. */
public interface iBrowseFetcher {
  void iSetObject(cBrowse browse);

  void iOnFetch(int row);
}
