// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import ixsarex.Resource;
import ixsarex.Utils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in tasks (see IxsaRexStub): documents that the client opens in the browser, and definitions that answer.
A page definition is XIF; its entries in order: title= (heading), text= (HTML), query= (a select: its rows as a table),
exec= (a statement), answer= (the answer instead of the page); :(name) takes the request parameter name, in SQL as
a bound parameter, elsewhere HTML-escaped. A page is one line, so that a message box shows it as HTML too.
wro File=<doc>: <app>/wro/<doc>[.wro]. form Data=<path> (hp pages): <app>/forms/<path>, the folder ../../common/forms
is shared by the applications. xp File=<name>: <app>/xp/<name>[.xp]; input=1 gives, instead of the queries, a form for the parameters of its
block input{name=label}; fetchExpression=<column> answers that column of the first query's first row.
x Name=<name> (when no other handler takes the request): <app>/x/<name>[.x]; a name under ../reports/ is a data set.
wcm _act=0 (list), 3 (search Text=): <app>/wcm/<act>.wcm.
dx File=<name>: <app>/dx/<name>[.dx], a data set in XIF with :(name) replaced; a query= entry becomes numbered
blocks, one per row (column=value), a values= entry the first row's column=value entries in its block. pst: the sessions of the stand-in.
*/
public class DocTasks {
	static final Pattern PAR = Pattern.compile("(?<!:):\\(([^)]*)\\)");

	static {
		IxsaRexStub.register("wro", r -> page(r, def(r, "wro/", r.get("File"), ".wro")));
		IxsaRexStub.register("form", r -> page(r, def(r, "forms/", r.get("Data"), "")));
		IxsaRexStub.register("xp", r -> page(r, def(r, "xp/", r.get("File"), ".xp")));
		IxsaRexStub.register("x", DocTasks::x);
		IxsaRexStub.register("dx", r -> data(r, def(r, "dx/", r.get("File"), ".dx")));
		IxsaRexStub.register("pst", DocTasks::stat);
		IxsaRexStub.register("wcm", r -> page(r, def(r, "wcm/", r.get("_act"), ".wcm")));
	}

	static String x(IxsaRexStub.Req r) throws Exception {
		String n = r.get("Name");
		if (n == null || n.isEmpty()) throw new Exception("Neznámá úloha " + r.app + ".x");
		return n.startsWith("../reports/") ? data(r, def(r, "x/", n, ".dx")) : page(r, def(r, "x/", n, ".x"));
	}

	static Resource def(IxsaRexStub.Req r, String folder, String name, String ext) throws Exception {
		if (name == null || name.isEmpty()) throw new Exception("Chybí jméno dokumentu");
		if (!r.file(folder + name).isFile()) name += ext;
		return FormTasks.xif(r.read(folder + name));
	}

	static String page(IxsaRexStub.Req r, Resource d) throws Exception {
		StringBuilder b = new StringBuilder();
		String answer = null, title = text(r, d.get("title") != null ? d.get("title") : ""), fetch = r.get("fetchExpression");
		boolean input = "1".equals(r.get("input"));
		for (Resource c = d.child; c != null; c = c.next) {
			if (c.sData == null || input && !c.sName.equals("text")) continue;
			if (c.sName.equals("text")) b.append("<p>").append(text(r, c.sData)).append("</p>");
			else if (c.sName.equals("answer")) answer = text(r, c.sData);
			else if (c.sName.equals("exec")) try (PreparedStatement ps = statement(r, c.sData)) {
				ps.execute();
			}
			else if (c.sName.equals("query")) try (PreparedStatement ps = statement(r, c.sData); ResultSet rs = ps.executeQuery()) {
				if (fetch != null) return rs.next() ? rs.getString(fetch) : "";
				table(b, rs);
			}
		}
		if (answer != null) return answer;
		if (input) b.append(input(r, d.findResource("input")));
		r.type = "text/html";
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + b + "</body></html>";
	}

	/** A form that opens the same document with the parameters filled in
	*/
	static String input(IxsaRexStub.Req r, Resource in) {
		StringBuilder b = new StringBuilder("<form method=\"get\" action=\"/ixsarex\">");
		for (String k : new String[] {"Task", "CID", "File"})
			if (r.get(k) != null) b.append("<input type=\"hidden\" name=\"" + k + "\" value=\"" + esc(r.get(k)) + "\">");
		for (Resource c = in != null ? in.child : null; c != null; c = c.next)
			b.append("<p>" + esc(c.sData) + " <input name=\"" + esc(c.sName) + "\" value=\"" + esc(r.get(c.sName)) + "\"></p>");
		return b + "<p><input type=\"submit\" value=\"Zobrazit\"></p></form>";
	}

	static String text(IxsaRexStub.Req r, String s) {
		Resource ctx = new Resource();
		for (Map.Entry<String, String> e : r.p.entrySet()) ctx.addChild(e.getKey(), esc(e.getValue()), null);
		return Resource.replXifs(s, ctx);
	}

	/** The statement with each :(name) as a parameter bound to the request's value
	*/
	static PreparedStatement statement(IxsaRexStub.Req r, String sql) throws Exception {
		Matcher m = PAR.matcher(sql);
		List<Object> values = new ArrayList<>();
		while (m.find()) values.add(r.get(m.group(1)));
		return BrowseTasks.prepare(r, m.replaceAll("?"), values);
	}

	static void table(StringBuilder b, ResultSet rs) throws Exception {
		ResultSetMetaData m = rs.getMetaData();
		b.append("<table border=\"1\"><tr>");
		for (int i = 1; i <= m.getColumnCount(); i++) b.append("<th>").append(esc(m.getColumnLabel(i))).append("</th>");
		b.append("</tr>");
		while (rs.next()) {
			b.append("<tr>");
			for (int i = 1; i <= m.getColumnCount(); i++) b.append("<td>").append(esc(rs.getString(i))).append("</td>");
			b.append("</tr>");
		}
		b.append("</table>");
	}

	static String data(IxsaRexStub.Req r, Resource d) throws Exception {
		Resource ctx = new Resource();
		for (Map.Entry<String, String> e : r.p.entrySet()) ctx.addChild(e.getKey(), e.getValue(), null);
		fill(r, d, ctx);
		return d.toString();
	}

	static void fill(IxsaRexStub.Req r, Resource block, Resource ctx) throws Exception {
		for (Resource c = block.child, n; c != null; c = n) {
			n = c.next;
			if (c.sData == null) fill(r, c, ctx);
			else if (!c.sName.equals("query") && !c.sName.equals("values")) c.sData = Resource.replXifs(c.sData, ctx);
			else try (PreparedStatement ps = statement(r, c.sData); ResultSet rs = ps.executeQuery()) {
				boolean rows = c.sName.equals("query");
				c.delete();
				ResultSetMetaData m = rs.getMetaData();
				for (int row = 0; (rows || row == 0) && rs.next(); row++) {
					Resource x = rows ? block.addChild("" + row, null, null) : block;
					for (int i = 1; i <= m.getColumnCount(); i++) x.addChild(m.getColumnLabel(i), Utils.defStr(rs.getString(i)), null);
				}
			}
		}
	}

	static String stat(IxsaRexStub.Req r) throws Exception {
		r.session();
		StringBuilder b = new StringBuilder("<p>Aplikace s databází: " + esc(String.join(", ", r.stub.databases.keySet())) + ", vydaných čísel spojení: "
				+ IxsaRexStub.conns + "</p><table border=\"1\"><tr><th>Uživatel</th><th>Aplikace</th><th>Databáze</th><th>Spojení</th></tr>");
		for (IxsaRexStub.Session s : r.stub.sessions.values())
			b.append("<tr><td>" + esc(s.user) + "</td><td>" + esc(s.app) + "</td><td>" + esc(s.db) + "</td><td>" + s.conn + "</td></tr>");
		r.type = "text/html";
		return "<html><head><meta charset=\"utf-8\"><title>IxsaRex</title></head><body><h1>IxsaRex: přihlášení (" + r.stub.sessions.size()
				+ ")</h1>" + b + "</table></body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
