package programming;

import freelance.cApplet;
import freelance.cUniEval;

/** Vyhodnocovani aplikace bench (Applet|uniEval): po prihlaseni zmena hesla v systemovem menu
a jen profily, ktere uzivateli povoluji prava (vlastnost acm profiles_list)
*/
public class BenchApp extends cUniEval {
	public void onLogin() {
		cApplet.sysMenu_AlterPassword = true;
		cApplet.instance().filterProfilesByList(acmProperty("profiles_list"));
	}
}
