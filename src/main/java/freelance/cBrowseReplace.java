/*
 * Captures the browse that opened the replace form in onNew and performs the replace in
 * onCustomSave.
 */
package freelance;

/** Eval formulare ../../common/wtx/replace (menu sloupce "Nahradit ve sloupci..."): ve sloupci, ktery byl aktualni
v seznamu cBrowse.activeBrowse, nahradi hodnotu OLD hodnotou NEW (<null>: prazdne bunky), jen ve vybranych radcich
(SELECTED) a i uvnitr textu (INSIDE)
*/
public class cBrowseReplace extends cUniEval {
  cBrowse b;
  int col;

  public void onNew() {
    if (cBrowse.activeBrowse != null) {
      b = cBrowse.activeBrowse;
      // Clearing activeBrowse claims the browse once; a later replace form gets none until
      // activeBrowse is set again.
      cBrowse.activeBrowse = null;
      col = b.colCurrent();
    }
  }

  public boolean onCustomSave() {
    // Without a captured browse the save fails; each flag counts as set only for the value "A".
    return b != null && b.replace(col, getText("OLD"), getText("NEW"), "A".equals(getText("SELECTED")), "A".equals(getText("INSIDE")));
  }
}
