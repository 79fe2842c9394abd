package freelance;

/** XP skripty na serveru (uloha <APP>.xp). file muze nest dalsi parametry oddelene \u0007
*/
public class cXP {
	/** Vystup skriptu; params jsou dalsi parametry oddelene \u0007
	*/
	public static String fetch(String file, String params) {
		return cApplet.ixsaRex().ixsarex("xp", "File=" + file + (cApplet.nullStr(params) ? "" : cApplet.HTTPdelimiter + params));
	}

	public static void run(String file) {
		run(file, null);
	}

	/** Spusti skript a jeho HTML vystup ukaze pod plochou
	*/
	public static void run(String file, String params) {
		if (!cApplet.connectOk()) {
			return;
		}
		String out = fetch(file, params);
		if (out != null) {
			cUniEval.setHtmlResult(out);
		}
	}
}
