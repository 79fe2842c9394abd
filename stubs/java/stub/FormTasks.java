// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import ixsarex.Resource;
import ixsarex.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/** Stand-in tasks (see IxsaRexStub): WFX forms, form saves, the java task and the document base.
x Name=wfo FnId=2048 wfx=<form>: the field stream that cWFXForm reads (each field ends with byte 1), made from the
  form description wfx/<form>.wfx: header keys, one block per tab, one block per control in it (README).
x Name=wfo FnId=2049 wfx=<form> <control>=<value>...: the values of the description's table columns written into the
  row with the description's key (update, or insert; an empty numeric key gets the next number), then the change set
  of the form's browse (BrowseTasks.applyChanges; one browse only; an inserted row's empty key column takes the form's
  key, so a new form's rows go under its new number), in one transaction; answer: the key values.
  A PF form (wtx/<FORM>.pf) is described the same way by its table and key.
java Class=<class>: the stand-in runs no server Java classes and says so.
wcm _act=1 Name=<file> Data=<base64> <bind>=<value>...: the file stored in the table DOKUMENT; answer: its number.
*/
public class FormTasks {
	/** Fields each control class reads after its common ones, in order, with the value sent when the description has none
	*/
	static final Map<String, String[]> FIELDS = new HashMap<>();

	static {
		FIELDS.put("cEdit", new String[] {"length=32767", "relation", "datatype=C", "notnull=N", "editable=Y", "ucase=N", "default", "selectFrom", "dataValues"});
		FIELDS.put("cCheckBox", new String[] {"text", "values", "default"});
		FIELDS.put("cChoice", new String[] {"selectFrom"});
		FIELDS.put("cList", new String[] {"selectFrom"});
		FIELDS.put("cLabel", new String[] {"text"});
		FIELDS.put("cButton", new String[] {"text"});
		IxsaRexStub.register("x Name=wfo", r -> {
			if (r.num("FnId") == 2048) return definition(r);
			if (r.num("FnId") == 2049) return save(r);
			throw new Exception("Neznámá funkce wfo FnId=" + r.get("FnId"));
		});
		IxsaRexStub.register("java", r -> {
			throw new Exception("Zástupný server nespouští serverové třídy Javy (Class=" + r.get("Class") + ")");
		});
		IxsaRexStub.register("wcm _act=1", FormTasks::attach);
	}

	static Resource xif(String text) {
		Resource d = new Resource();
		Resource.load(d, text.toCharArray(), text.length(), 0);
		return d;
	}

	static StringBuilder f(StringBuilder sb, Object v) {
		return sb.append(v != null ? v : "").append('\u0001');
	}

	static String definition(IxsaRexStub.Req r) throws Exception {
		Resource d = xif(r.read("wfx/" + r.get("wfx") + ".wfx"));
		StringBuilder sb = new StringBuilder();
		for (String k : new String[] {"title", "width", "height", "loadSelect", "loadInto"}) f(sb, d.get(k));
		f(sb, lengths(r, d.get("loadSelect")));
		for (String k : new String[] {"options", "evalClass", "saveCommand"}) f(sb, d.get(k));
		List<Resource> tabs = blocks(d);
		f(sb, tabs.size());
		for (Resource tab : tabs) {
			List<Resource> ctls = blocks(tab);
			f(f(f(sb, tab.sName), tab.get("menu")), ctls.size());
			for (Resource c : ctls) {
				String cls = c.get("class");
				f(f(f(sb, c.sName), ""), cls);
				String[] pos = Utils.strTokenize(c.get("pos"), ",");
				if (pos == null || pos.length != 4) throw new Exception("Prvek " + c.sName + ": pos=x,y,w,h");
				for (String p : pos) f(sb, p.trim());
				f(sb, "N".equals(c.get("visible")) ? "N" : "Y");
				String[] fields = FIELDS.get(cls.substring(cls.lastIndexOf('.') + 1));
				for (int i = 0; fields != null && i < fields.length; i++) {
					int a = fields[i].indexOf('=');
					String v = c.get(a < 0 ? fields[i] : fields[i].substring(0, a));
					f(sb, v != null || a < 0 ? v : fields[i].substring(a + 1));
				}
			}
		}
		return sb.toString();
	}

	static List<Resource> blocks(Resource r) {
		List<Resource> l = new ArrayList<>();
		for (Resource b = r.firstBlock(); b != null; b = r.nextBlock(b)) l.add(b);
		return l;
	}

	/** Display lengths of the columns of each load select (meta symbols read as NULL), comma separated
	*/
	static String lengths(IxsaRexStub.Req r, String selects) throws Exception {
		if (Utils.nullStr(selects)) return null;
		StringJoiner j = new StringJoiner(",");
		for (String q : selects.split("~")) j.add(SqlTasks.lengths(r.session().connection(), q.replaceAll("::\\([^)]*\\)", "NULL")));
		return j.toString();
	}

	/** The form named by a save: cForm sends "a/b" as "../a/../x/wfox/b"
	*/
	static Resource form(IxsaRexStub.Req r, String name) throws Exception {
		name = name.replaceFirst("^\\.\\./(.*/)\\.\\./x/wfox/", "$1");
		File wfx = r.file("wfx/" + name + ".wfx");
		return xif(r.read(wfx.isFile() ? "wfx/" + name + ".wfx" : "wtx/" + name.toUpperCase() + ".pf"));
	}

	static String save(IxsaRexStub.Req r) throws Exception {
		Resource d = form(r, r.get("wfx"));
		String table = d.get("table");
		String[] keys = Utils.strTokenize(d.get("key"), ",");
		if (table == null || keys == null) throw new Exception("Formulář " + r.get("wfx") + " neurčuje tabulku a klíč (table, key)");
		Connection c = r.session().connection();
		boolean auto = c.getAutoCommit();
		c.setAutoCommit(false);
		try {
			String answer = row(r, c, table, keys);
			List<String> lists = browses(d, new ArrayList<>());
			if (lists.size() > 1 && r.raw.contains("%01")) throw new Exception("Zástupný server neukládá změny více seznamů jednoho formuláře");
			if (lists.size() == 1) BrowseTasks.applyChanges(r, lists.get(0), r.raw, answer.substring(0, answer.indexOf('\u0001')));
			c.commit();
			return answer;
		} catch (Exception e) {
			c.rollback();
			throw e;
		} finally {
			c.setAutoCommit(auto);
		}
	}

	/** Names of the browses in a form description: WFX controls of class cBrowse, PF blocks PF.Browse
	*/
	static List<String> browses(Resource d, List<String> l) {
		for (Resource b : blocks(d)) {
			if ("freelance.cBrowse".equals(b.get("class"))) l.add(b.sName);
			if ("PF.Browse".equals(b.sName)) l.add(b.get("n"));
			browses(b, l);
		}
		return l;
	}

	static String row(IxsaRexStub.Req r, Connection c, String table, String[] keys) throws Exception {
		Map<String, Object> vals = new LinkedHashMap<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + " WHERE 1=0")) {
			ResultSetMetaData m = ps.getMetaData();
			for (int i = 1; i <= m.getColumnCount(); i++)
				if (r.p.containsKey(m.getColumnName(i))) vals.put(m.getColumnName(i), value(r.get(m.getColumnName(i)), m.getColumnType(i)));
		}
		StringJoiner where = new StringJoiner(" AND "), set = new StringJoiner(","), ins = new StringJoiner(","), qs = new StringJoiner(",");
		List<Object> key = new ArrayList<>();
		for (String k : keys) {
			where.add(k + "=?");
			key.add(vals.get(k));
		}
		boolean exists = !key.contains(null);
		if (exists) try (PreparedStatement ps = BrowseTasks.prepare(r, "SELECT 1 FROM " + table + " WHERE " + where, key)) {
			exists = ps.executeQuery().next();
		} else if (keys.length == 1) try (ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(" + keys[0] + "),0)+1 FROM " + table)) {
			rs.next();
			vals.put(keys[0], rs.getObject(1));
		}
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, Object> e : vals.entrySet()) {
			set.add(e.getKey() + "=?");
			ins.add(e.getKey());
			qs.add("?");
			args.add(e.getValue());
		}
		if (exists) args.addAll(key);
		BrowseTasks.update(r, exists ? "UPDATE " + table + " SET " + set + " WHERE " + where : "INSERT INTO " + table + " (" + ins + ") VALUES (" + qs + ")", args);
		StringBuilder sb = new StringBuilder();
		for (String k : keys) f(sb, vals.get(k));
		return sb.toString();
	}

	/** A form value for a column: empty is NULL, numbers lose spaces and take a decimal comma, dates d.m.yyyy [time]
	*/
	static Object value(String v, int type) {
		if (Utils.nullStr(v)) return null;
		switch (type) {
			case Types.DATE:
			case Types.TIMESTAMP:
				String[] p = v.trim().split("[. ]+", 4);
				return p.length < 3 ? v : String.format("%s-%02d-%02d", p[2], Utils.string2int(p[1]), Utils.string2int(p[0])) + (p.length > 3 ? " " + p[3] : "");
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
				return v.replace(" ", "").replace(',', '.');
		}
		return v;
	}

	static String attach(IxsaRexStub.Req r) throws Exception {
		StringJoiner binds = new StringJoiner("&");
		for (Map.Entry<String, String> e : r.p.entrySet())
			if (!",Task,CID,_act,Name,Data,".contains("," + e.getKey() + ",")) binds.add(e.getKey() + "=" + e.getValue());
		byte[] data = Base64.getDecoder().decode(Utils.defStr(r.get("Data")));
		try (PreparedStatement ps = r.session().connection().prepareStatement(
				"INSERT INTO DOKUMENT (NAZEV, VAZBA, DATA, VELIKOST, UZIVATEL) VALUES (?,?,?,?,?)", new String[] {"ID"})) {
			ps.setString(1, r.get("Name"));
			ps.setString(2, binds.toString());
			ps.setBytes(3, data);
			ps.setInt(4, data.length);
			ps.setString(5, r.session().user);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getString(1);
		}
	}
}
