/*
 * Wraps one engine looked up by the name "nashorn". The constructor can run an initial script,
 * setVariable binds Java objects by name, evaluate runs code, and call invokes a function defined
 * by earlier code. Script errors go to cApplet.handleException and return null, so null can mean
 * an error or a null result.
 */
package freelance.plus.scripting;

import freelance.cApplet;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/** JavaScript (Nashorn) pro skripty formularu a sestav; promenne jsou objekty Javy
*/
public class JavaScripter {
  ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");

  /** @param script kod spusteny hned, null zadny */
  public JavaScripter(String script) {
    if (script != null) evaluate(script);
  }
  public void setVariable(String name, Object value) {
    engine.put(name, value);
  }
  public Object evaluate(String script) {
    try {
      return engine.eval(script);
    } catch (ScriptException e) {
      cApplet.handleException(e);
      return null;
    }
  }
  /** Zavola funkci skriptu; null, kdyz ji skript nema */
  public Object call(String function, Object... args) {
    try {
      // Only functions already defined in this engine are found; a missing one returns null
      // without reporting anything.
      return ((Invocable) engine).invokeFunction(function, args);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (ScriptException e) {
      cApplet.handleException(e);
      return null;
    }
  }
}
