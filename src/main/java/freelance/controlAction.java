/*
 * Passes only cControl controls to the typed onAction; any other Control returns true without
 * running the action.
 */
package freelance;

import galmetro.Control;

/** Akce jen nad prvky cControl
*/
public abstract class controlAction extends cAction {
  public boolean onAction(Control c) {
    return !(c instanceof cControl) || onAction((cControl) c);
  }
  public abstract boolean onAction(cControl c);
}
