/*
 * Contract shared by form controls, so forms load, clear, validate and save them the same way.
 * cPair forwards every method to a wrapped control.
 */
package freelance;

import ixsarex.IxsaRex;

import galmetro.Control;

/** Ovladaci prvek formulare: hodnota, modifikace, validace a ukladaci retezec.
*/
public interface cControl extends Control {
  /**
   * True after a user change until clearModify.
   */
  boolean modified();
  void    clearModify();
  void    setTextDirect(String s);     // hodnota bez formatovani a bez priznaku modifikace
  boolean onValidate();                // vlastni kontrola prvku, hlasi si ji sam
  boolean isNotNull();
  String  getSaveString();             // "jmeno=hodnota", null nebo "" se neuklada
  void    readProperties(IxsaRex fx);  // vlastni pole prvku z definice WFX
  String  getName();
  void    setName(String name);
  void    setVisible(boolean b);
  boolean isVisible();
  boolean isEnabled();
}
