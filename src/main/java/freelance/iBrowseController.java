/*
 * A browse passes itself in through iSetObject, then calls the mouse and scroll hooks for its
 * clicks and cell moves.
 */
package freelance;

import java.awt.event.MouseEvent;

/** Takes over the mouse and follows the current cell of a browse (cBrowse.setController). */
public interface iBrowseController {
  void iSetObject(cBrowse browse);

  /** true consumes the click. */
  boolean iOnMouseClicked(MouseEvent me);

  /**
   * Like iOnMouseClicked, but for a double click.
   */
  boolean iOnMouseDblClicked(MouseEvent me);

  /** The current cell moved to row and view column col. */
  boolean iOnScrollTo(int row, int col);
}
