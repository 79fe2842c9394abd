/*
 * The condition and the order are requested separately for each query.
 */
package freelance;

/** Adds its own condition and order to every query of a browse (cBrowse.setLoader); null adds nothing. */
public interface iBrowseLoader {
  String iGetWhere(cBrowse browse);

  String iGetOrderBy(cBrowse browse);
}
