/*
 * Value passed to the applet's onMenu handler: a numeric menu code plus a variant string, which
 * may be null.
 */
package freelance;

/** Polozka menu: kod MSG_... a jeho varianta (parametr)
*/
public class cMenu {
  public int menuId;
  String variant;
  public cMenu(int menuId, String variant) {
    this.menuId = menuId;
    this.variant = variant;
  }
  public String getVariant() { return variant; }
}
