// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import ixsarex.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

/** Stand-in tasks (see IxsaRexStub): SQL on the session's connection to its application's H2 database.
sqlimme Q=<sql> _cols=<n> _max=<rows, -1 all> [_ft=Y no time limit]: rows, each value followed by 1, the row's last by 2.
sqlbatch Q=<sql>~<sql>... [Cond=<condition on the columns of each>]: the results joined by 3.
sqllengths Q=<select>: display length of each column, comma separated. reconn: a new connection, its number.
*/
public class SqlTasks {
	static {
		IxsaRexStub.register("sqlimme", r -> rows(r, r.get("Q"), r.num("_cols"), r.num("_max")));
		IxsaRexStub.register("sqlbatch", SqlTasks::batch);
		IxsaRexStub.register("sqllengths", SqlTasks::lengths);
		IxsaRexStub.register("reconn", r -> "" + r.session().reconnect());
	}

	static String rows(IxsaRexStub.Req r, String q, int cols, int max) throws Exception {
		try (Statement st = r.session().connection().createStatement()) {
			if (max > 0) st.setMaxRows(max);
			st.setQueryTimeout("Y".equals(r.get("_ft")) ? 0 : 30);
			if (!st.execute(q)) return "";
			ResultSet rs = st.getResultSet();
			int n = rs.getMetaData().getColumnCount();
			if (cols > 0 && cols < n) n = cols;
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= n; i++) sb.append(Utils.defStr(rs.getString(i))).append(i < n ? '\u0001' : '\u0002');
			return sb.toString();
		}
	}

	static String batch(IxsaRexStub.Req r) throws Exception {
		String cond = r.get("Cond");
		StringJoiner j = new StringJoiner("\u0003");
		for (String q : r.get("Q").split("~")) {
			if (cond != null) q = "SELECT * FROM (" + q + ") WHERE " + cond;
			j.add(rows(r, q, 0, 0));
		}
		return j.toString();
	}

	/** A select cut off after "WHERE x=" (meta symbols taken out) is described without its WHERE part
	*/
	static String lengths(IxsaRexStub.Req r) throws Exception {
		Connection c = r.session().connection();
		String q = r.get("Q");
		try {
			c.prepareStatement(q).close();
		} catch (SQLException e) {
			int w = q.toLowerCase().indexOf(" where ");
			if (w < 0) throw e;
			q = q.substring(0, w);
		}
		return lengths(c, q);
	}

	/** Display length of each column of a select, comma separated
	*/
	static String lengths(Connection c, String q) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(q)) {
			ResultSetMetaData m = ps.getMetaData();
			StringJoiner j = new StringJoiner(",");
			for (int i = 1; i <= m.getColumnCount(); i++) j.add("" + m.getColumnDisplaySize(i));
			return j.toString();
		}
	}
}
