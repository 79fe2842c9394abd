/*
 * After iSetObject, colours are requested per cell and headers are drawn per row at offset x.
 */
package freelance;

import java.awt.Color;
import java.awt.Graphics;

/** Paints a browse's cell backgrounds and row headers (cBrowse.setVisualiser). */
public interface iBrowseVisualiser {
  void iSetObject(cBrowse browse);

  /** Background of the cell in view column c of row r. */
  Color iGetBkColor(boolean isSelected, int c, int r);

  /**
   * Draws the header of row r at x.
   */
  void iDrawRowHeader(Graphics g, int r, int x);
}
