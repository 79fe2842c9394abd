/*
 * Asked before a cell is edited, with the overload matching the cell's editor: a cEdit for text
 * cells or a JCheckBox for check cells.
 */
package freelance;

import javax.swing.JCheckBox;

/** Allows or refuses editing a browse cell (cBrowse.setEditor); the editor may be set up for the cell. */
public interface iBrowseEditor {
  boolean iOnEditCell(cBrowse browse, cEdit edit);

  boolean iOnEditCell(cBrowse browse, JCheckBox check);
}
