/*
 * Event handlers for the bench application. One instance serves as the application-wide eval,
 * cApplet.uniEval; other instances serve forms and browses, and onMenu and onValidate tell them
 * apart by comparing with uniEval. For the order form, onLoad limits the item browse ZAKPOL to the
 * order's ID, and onSaveOk takes the ID of a new order from the server reply. drop, WCM_getBINDS
 * and cardViewID all key attachments, related records and the card view by that ID.
 */
package programming;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import freelance.CardView;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.DataTransfers;
import mineza.Viewer;

/** Eval aplikace bench (Applet|uniEval) a jejiho formulare ZAKAZKA: zakazku nacte podle cisla ID i s jejimi polozkami,
po ulozeni nove zakazky prevezme cislo od serveru, pretazene soubory zapise jako prilohy zakazky a na liste nabidne
Souvislosti. Aplikacni funkce FPB_SOUBOR ulozi data formulare do souboru. Po prihlaseni nabidne zmenu hesla
a ponecha jen profily, ktere uzivateli povoluji prava (vlastnost acm profiles_list).
*/
public class BenchEval extends cUniEval implements CardView.Client {
	public void onLogin() {
		cApplet.sysMenu_AlterPassword = true;
		cApplet.instance().filterProfilesByList(acmProperty("profiles_list"));
	}

	/** Polozky navigatoru aplikace: 1001 report (varianta report~datovy soubor), 1002 navrhar reportu, 1003 nove mesto;
	prikazy Pridat/Smazat radek formulare ZAKAZKA jdou seznamu Polozky (ZAKPOL), i kdyz nema fokus, ostatni prikazy radku seznamu s fokusem */
	public boolean onMenu(cMenu m) {
		// In a form eval, menu ids 1 and 2 always act on ZAKPOL; other ids pass null, which leaves
		// the choice of browse to handleBrowseMenu. When the eval belongs to a browse, the result
		// is always false.
		if (this != cApplet.uniEval) return browse == null && form.handleBrowseMenu(m, m.menuId == 1 || m.menuId == 2 ? (cBrowse) form.getControl("ZAKPOL") : null);
		if (m.menuId == 1001) {
			// The variant must contain "~", or a[1] is out of range.
			String[] a = cApplet.strTokenize(m.getVariant(), "~");
			cApplet.instance().addForm(new Viewer.Form(a[0], a[1]), true);
		} else if (m.menuId == 1002) cApplet.instance().addForm(new Viewer.DesignerForm(null, cApplet.APP), true);
		else if (m.menuId == 1003) cApplet.instance().inputFX("Nové město", "Název~PSČ", "NAZEV~PSC", "~", "YC~C", "x", "Name=mesto_nove");
		else return false;
		return true;
	}

	public void onCreate(String name) {
		super.onCreate(name);
		if (form != null) {
			// Every form accepts dropped files and gets the card view tool button.
			form.acceptDrop();
			CardView.addToolButton((cApplet.ToolBar) form.toolbar);
		} else if ("UKOLY".equals(name)) {
			// In the UKOLY browse, SPLNENO becomes a checkbox storing A or N, HOTOVO a progress
			// bar scaled to 100, and CASTKA and TERMIN allow ordering and finding.
			browse.setCheckEditor("SPLNENO", "A", "N");
			browse.setProgressRenderer("HOTOVO", 100, 0.5, 0.8);
			browse.allowORDER_AND_FIND = "CASTKA,TERMIN";
		}
	}

	public void onLoad() {
		String id = getText("ID");
		// string2int keeps the ID condition numeric whatever text the field holds.
		if (!Utils.nullStr(id)) ((cWFXForm) form).refreshWithCondition("ID=" + Utils.string2int(id));
		cBrowse b = (cBrowse) form.getControl("ZAKPOL");
		b.setPersistantWhereAndOrder("ZAKAZKA_ID=" + Utils.string2int(id), null);
		// Because this is the default value, rows added to ZAKPOL belong to the loaded order.
		b.cols[b.colID("ZAKAZKA_ID")].defvalue = id;
	}

	public void onSaveOk(IxsaRex fx) {
		// The ID is filled only when it was empty, that is, for an order saved for the first time.
		if (Utils.nullStr(getText("ID"))) form.setText("ID", fx.readR1());
	}

	public boolean onValidate(String name) {
		if (this == cApplet.uniEval && "FPB_SOUBOR".equals(name) && form instanceof cWFXForm) return ((cWFXForm) form).saveFormAs();
		return super.onValidate(name);
	}

	public String WCM_getBINDS() {
		// The related-records query is keyed by table ZAKAZKA and the order's ID.
		return "Table=ZAKAZKA" + cApplet.HTTPdelimiter + "Key=" + boundForm.getText("ID");
	}

	public boolean drop(DataTransfers.cDropTarget e) {
		return form_drop(this, boundForm, "ID", e);
	}

	public String cardViewID() {
		String id = boundForm.getText("ID");
		// An unsaved order has no ID and therefore no card.
		return Utils.nullStr(id) ? null : "zakazka:" + id;
	}
}
