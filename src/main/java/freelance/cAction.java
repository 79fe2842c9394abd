/*
 * Callback applied to each control while cUniEval.allChildren walks a form.
 */
package freelance;

import galmetro.Control;

/** Akce nad prvky (cUniEval.allChildren); false ukonci prochazeni
*/
public abstract class cAction {
  public abstract boolean onAction(Control c);
}
