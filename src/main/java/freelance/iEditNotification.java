/*
 * Called with the edit whose text changed, on every change.
 */
package freelance;

/** Upozorneni na kazdou zmenu textu editu
*/
public interface iEditNotification {
  void iEdited(cEdit e);
}
