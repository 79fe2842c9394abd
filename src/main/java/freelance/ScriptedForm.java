/*
 * Lets a script supply a form's behaviour. Validator is a cUniEval whose event methods forward to
 * script functions of the same name through a JavaScripter. setScript must run before any event,
 * since it binds the form as F and evaluates the script that defines those functions.
 */
package freelance;

import ixsarex.IxsaRex;

import freelance.plus.scripting.JavaScripter;

/** Formular PF ovladany skriptem (klic "script" definice PF)
*/
public class ScriptedForm {
  /** Eval formulare, ktery udalosti preda stejnojmennym funkcim skriptu (onCreate, onLoad,
  onNew, onValidate, onShowTab, onMenu, canSave, onSaveOk, onFormClose). Skript vidi eval
  jako L a formular jako F.
  */
  public static class Validator extends cUniEval {
    public JavaScripter scripter = new JavaScripter(null);

    public void setScript(String script, PF pf) {
      // F is bound before evaluation, so top-level script code can already use it.
      scripter.setVariable("F", pf);
      scripter.evaluate(script);
    }
    /**
     * The base onCreate runs first, then the script's function.
     */
    public void onCreate(String name) { super.onCreate(name); scripter.call("onCreate", name); }
    public void onLoad() { scripter.call("onLoad"); }
    public void onNew() { scripter.call("onNew"); }
    public void onShowTab(int tab) { scripter.call("onShowTab", tab); }
    public void onSaveOk(IxsaRex fx) { scripter.call("onSaveOk", fx); }
    public void onFormClose() { scripter.call("onFormClose"); }
    // false ze skriptu zamitne, jinak plati standardni zpracovani (tlacitka FPB_)
    public boolean onValidate(String name) {
      // Only an explicit false from the script rejects. Any other result falls through to the base
      // onValidate, which runs only when the script did not reject.
      return !Boolean.FALSE.equals(scripter.call("onValidate", name)) && super.onValidate(name);
    }
    /**
     * Unlike validation, a menu item counts as handled only when the script returns true.
     */
    public boolean onMenu(cMenu item) { return Boolean.TRUE.equals(scripter.call("onMenu", item)); }
    /**
     * Saving is allowed unless the script returns false.
     */
    public boolean canSave() { return !Boolean.FALSE.equals(scripter.call("canSave")); }
  }
}
