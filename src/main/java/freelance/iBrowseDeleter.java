/*
 * Receives the browse and the row the delete or undelete concerns.
 */
package freelance;

/** Allows or refuses deleting (or undeleting) a browse row (cBrowse.setDeleter). */
public interface iBrowseDeleter {
  boolean iOnDeleteRow(cBrowse browse, int row);
}
