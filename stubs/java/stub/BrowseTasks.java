// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import ixsarex.Resource;
import ixsarex.Utils;
import ixsarex.ctDateTime;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in tasks (see IxsaRexStub): WTX browses on the session's database.
A template is the XIF file wtx/<NAME>.wtx of the task's application: main{title, table (where the rows come from and
where saves go), key (its key column), defOrder, ..., columns{<name>{cibCol's keys}}}. A cursor (_cn) selects the
expressions of the columns with bind>0, in bind order, from the table, with the where and order last given.
x FnId=2059 wtx=<NAME> [_wh _or _noexec=Y _gcn]: the template with main|colcount and main|__cn (main|__err on a bad query);
x FnId=2055: (re)opens a cursor (_cn, or a new one for 0) with _wh/_or, answer cn and byte 2; FnId=2052 _wh _or _s: a new
where and order (_s: a query that takes the table's place); FnId=2051: the row count; FnId=2057: a new cursor for the
old one; FnId=2048: closes it. fetch _cn _fr _am: _am rows from row _fr, values ended by 1, a row's last by 2 (dates
dd.mm.yyyy). Macros in where and order: #upper[e], #oe[bind] (that column's expression), @@{[type~e~v1;v2]} (e IN values).
*/
public class BrowseTasks {
	static class Cursor {
		Resource t;
		/** null: no valid query */
		String from, order;
		List<Object> params;
		boolean exec;
	}

	static final Map<IxsaRexStub.Session, Map<Integer, Cursor>> cursors = new WeakHashMap<>();
	static int cursorNo;

	static {
		IxsaRexStub.register("x FnId=2059", r -> open(r, true));
		IxsaRexStub.register("x FnId=2055", r -> open(r, false));
		IxsaRexStub.register("x FnId=2052", r -> {
			Cursor c = cursor(r);
			c.exec = true;
			query(r, c, r.get("_wh"), r.get("_or"), r.get("_s"));
			return "";
		});
		IxsaRexStub.register("x FnId=2051", BrowseTasks::count);
		IxsaRexStub.register("x FnId=2057", r -> {
			Cursor c = cursor(r);
			cursors(r.session()).remove(r.num("_cn"));
			return "" + add(r.session(), c);
		});
		IxsaRexStub.register("x FnId=2048", r -> {
			cursors(r.session()).remove(r.num("_cn"));
			return "";
		});
		IxsaRexStub.register("fetch", BrowseTasks::fetch);
	}

	static Map<Integer, Cursor> cursors(IxsaRexStub.Session s) {
		synchronized (cursors) {
			return cursors.computeIfAbsent(s, k -> new HashMap<>());
		}
	}

	static synchronized int add(IxsaRexStub.Session s, Cursor c) {
		cursors(s).put(++cursorNo, c);
		return cursorNo;
	}

	static Cursor cursor(IxsaRexStub.Req r) throws Exception {
		Cursor c = cursors(r.session()).get(r.num("_cn"));
		if (c == null) throw new Exception("Kurzor " + r.get("_cn") + " není otevřen");
		return c;
	}

	static Resource template(IxsaRexStub.Req r, String wtx) throws Exception {
		Resource t = FormTasks.xif(r.read("wtx/" + wtx.toUpperCase() + ".wtx"));
		if (t.findResource("main|columns") == null) throw new Exception("Šablona " + wtx + " nemá sloupce");
		return t;
	}

	static String open(IxsaRexStub.Req r, boolean template) throws Exception {
		IxsaRexStub.Session s = r.session();
		if (r.get("_gcn") != null && r.num("_gcn") != s.conn) throw new Exception("Spojení " + r.get("_gcn") + " neexistuje");
		int cn = r.num("_cn");
		Cursor c = cursors(s).get(cn);
		if (c == null) {
			c = new Cursor();
			c.t = template(r, r.get("wtx"));
			cn = add(s, c);
		}
		c.exec = !"Y".equals(r.get("_noexec"));
		String order = Utils.nullStr(r.get("_or")) ? c.t.get("main|defOrder") : r.get("_or"), err = null;
		try {
			query(r, c, r.get("_wh"), order, r.get("_s"));
		} catch (Exception e) {
			if (!template) throw e;
			err = e.getMessage();
		}
		if (!template) return cn + "\u0002";
		Resource t = template(r, r.get("wtx"));
		int n = 0;
		for (Resource col = t.findResource("main|columns").child; col != null; col = col.next) n++;
		t.set("main|colcount", "" + n);
		t.set("main|__cn", "" + cn);
		if (err != null) t.set("main|__err", err);
		return t.toString();
	}

	/** Builds the cursor's query; a query the database refuses leaves the cursor without rows
	*/
	static void query(IxsaRexStub.Req r, Cursor c, String where, String order, String query) throws Exception {
		List<Object> p = new ArrayList<>();
		String table = c.t.get("main|table"), key = c.t.get("main|key");
		c.from = null;
		where = expand(Utils.defStr(where), c.t, p);
		order = expand(Utils.defStr(order), c.t, p);
		if (key != null) order += (order.isEmpty() ? "" : ", ") + key;
		String from = (Utils.nullStr(query) ? table : "(" + query + ") " + table) + (where.isEmpty() ? "" : " WHERE " + where);
		c.order = order.isEmpty() ? "" : " ORDER BY " + order;
		try (PreparedStatement ps = prepare(r, "SELECT * FROM " + from + c.order, p)) {
		}
		c.params = p;
		c.from = from;
	}

	static String def(String s, String d) {
		return Utils.nullStr(s) ? d : s;
	}

	static String expression(Resource t, String bind) throws Exception {
		for (Resource col = t.findResource("main|columns").child; col != null; col = col.next)
			if (bind.trim().equals(col.get("bind"))) return def(col.get("expression"), col.sName);
		throw new Exception("Šablona nemá sloupec s bind=" + bind);
	}

	/** Expands the macros; the values of a list become parameters
	*/
	static String expand(String s, Resource t, List<Object> p) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length();) {
			if (s.startsWith("#upper[", i)) {
				int e = i + 7;
				for (int depth = 0; e < s.length() && (s.charAt(e) != ']' || depth-- > 0); e++) if (s.charAt(e) == '[') depth++;
				b.append("UPPER(").append(expand(s.substring(i + 7, e), t, p)).append(')');
				i = e + 1;
			} else if (s.startsWith("#oe[", i)) {
				int e = s.indexOf(']', i);
				b.append(expression(t, s.substring(i + 4, e)));
				i = e + 1;
			} else if (s.startsWith("@@{[", i)) {
				int e = s.indexOf("]}", i);
				String[] l = Utils.strTokenize(s.substring(i + 4, e), "~"), v = Utils.strTokenize(l[2], ";");
				b.append(l[1]).append(" IN (");
				for (int j = 0; j < v.length; j++) {
					b.append(j > 0 ? ", ?" : "?");
					p.add(value(l[0].charAt(0), v[j].trim()));
				}
				b.append(')');
				i = e + 2;
			} else b.append(s.charAt(i++));
		}
		return b.toString();
	}

	/** A data code as a parameter of a column of type C, N or D; empty is null
	*/
	static Object value(char type, String v) {
		if (Utils.nullStr(v)) return null;
		if (type == 'N') try {
			return new BigDecimal(v.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return v;
		}
		if (type == 'D') {
			ctDateTime d = new ctDateTime(v);
			if (d.ok()) return new Timestamp(d.getCalendar().getTimeInMillis());
		}
		return v;
	}

	static PreparedStatement prepare(IxsaRexStub.Req r, String sql, List<Object> p) throws Exception {
		PreparedStatement ps = r.session().connection().prepareStatement(sql);
		for (int i = 0; i < p.size(); i++) ps.setObject(i + 1, p.get(i));
		return ps;
	}

	static String count(IxsaRexStub.Req r) throws Exception {
		Cursor c = cursor(r);
		if (!c.exec || c.from == null) return "0";
		try (PreparedStatement ps = prepare(r, "SELECT COUNT(*) FROM " + c.from, c.params); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getString(1);
		}
	}

	static String fetch(IxsaRexStub.Req r) throws Exception {
		Cursor c = cursor(r);
		if (!c.exec || c.from == null) return "";
		List<Resource> cols = new ArrayList<>();
		for (Resource col = c.t.findResource("main|columns").child; col != null; col = col.next)
			if (Utils.string2int(col.get("bind")) > 0) cols.add(col);
		cols.sort((a, b) -> Utils.string2int(a.get("bind")) - Utils.string2int(b.get("bind")));
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < cols.size(); i++) sql.append(i > 0 ? ", " : "").append(def(cols.get(i).get("expression"), cols.get(i).sName));
		List<Object> p = new ArrayList<>(c.params);
		p.add(r.num("_am"));
		p.add(r.num("_fr"));
		StringBuilder sb = new StringBuilder();
		try (PreparedStatement ps = prepare(r, sql + " FROM " + c.from + c.order + " LIMIT ? OFFSET ?", p); ResultSet rs = ps.executeQuery()) {
			int n = cols.size();
			while (rs.next())
				for (int i = 1; i <= n; i++) sb.append(text(rs, i)).append(i < n ? '\u0001' : '\u0002');
		}
		return sb.toString();
	}

	/** A value as its data code: dates dd.mm.yyyy[ hh:mm:ss], numbers without exponent, null empty
	*/
	static String text(ResultSet rs, int i) throws SQLException {
		int type = rs.getMetaData().getColumnType(i);
		if (rs.getObject(i) == null) return "";
		if (type == Types.DATE || type == Types.TIMESTAMP) {
			LocalDateTime d = rs.getTimestamp(i).toLocalDateTime();
			String s = ctDateTime.num2zs(d.getDayOfMonth()) + "." + ctDateTime.num2zs(d.getMonthValue()) + "." + d.getYear();
			return d.toLocalTime().toSecondOfDay() == 0 ? s
					: s + " " + ctDateTime.num2zs(d.getHour()) + ":" + ctDateTime.num2zs(d.getMinute()) + ":" + ctDateTime.num2zs(d.getSecond());
		}
		return rs.getObject(i) instanceof BigDecimal ? rs.getBigDecimal(i).toPlainString() : rs.getString(i);
	}

	static int update(IxsaRexStub.Req r, String sql, List<Object> p) throws Exception {
		try (PreparedStatement ps = prepare(r, sql, p)) {
			return ps.executeUpdate();
		}
	}

	/** Applies a browse's change set as it comes inside a form's save to the template's table, by its key columns
	(main|key, comma separated), in the caller's transaction.
	A record is WEB(seq[id=]op 1 v 1 v 1 ...) with op 11 update, 12 (13) insert, 14 delete, and the values of the
	template's columns whose bindflags (default 7 when bind>0) hold op-10; empty values are null, but an inserted record's
	empty key column takes the form's key; an error is the database's text.
	@param data request text (such as Req.raw): the parts between BEL that are not records are left out
	@param parent the form's key, as its save answers it
	*/
	public static void applyChanges(IxsaRexStub.Req r, String wtx, String data, String parent) throws Exception {
		Resource t = template(r, wtx);
		String table = t.get("main|table"), key = "," + t.get("main|key") + ",", where = t.get("main|key").replace(",", "=? AND ") + "=?";
		for (String part : data.split("\u0007")) {
			String rec = IxsaRexStub.decode(part, StandardCharsets.UTF_8);
			int a = rec.indexOf('\u0001');
			if (a < 3 || !rec.substring(0, a).matches("\\d+.*1[1-7]")) continue;
			String sql;
			int f = rec.charAt(a - 1) - '0';
			f = (f & 4) != 0 ? 4 : f;
			String[] v = rec.substring(a + 1).split("\u0001", -1);
			List<String> names = new ArrayList<>();
			List<Object> p = new ArrayList<>(), keys = new ArrayList<>();
			int i = 0;
			for (Resource col = t.findResource("main|columns").child; col != null; col = col.next) {
				int flags = Utils.string2int(def(col.get("bindflags"), Utils.string2int(col.get("bind")) > 0 ? "7" : "0"));
				if ((flags & f) == 0) continue;
				char type = def(col.get("type"), "C").charAt(0);
				Object o = value(type, i < v.length ? v[i] : null);
				i++;
				if (key.contains("," + col.sName + ",")) {
					if (o == null && (f & 2) != 0) o = value(type, parent);
					keys.add(o);
					if ((f & 2) != 0 && o != null) {
						names.add(col.sName);
						p.add(o);
					}
				} else if (o != null || (f & 2) == 0) {
					names.add(col.sName);
					p.add(o);
				}
			}
			if ((f & 4) != 0) {
				sql = "DELETE FROM " + table + " WHERE " + where;
				p.clear();
			} else if ((f & 2) != 0) {
				sql = "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
			} else sql = "UPDATE " + table + " SET " + String.join("=?, ", names) + "=? WHERE " + where;
			if ((f & 2) == 0) p.addAll(keys);
			if (update(r, sql, p) == 0) throw new Exception("Záznam " + keys + " nenalezen");
		}
	}
}
