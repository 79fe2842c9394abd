// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import ixsarex.Resource;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringJoiner;

/** Stand-in tasks (see IxsaRexStub): rights and passwords of the application acm (task x, Name=acm_db).
_act=g: the rights of the session's user from acm_db.xif: users|<user> with rights= (comma list) and profiles=
(names under profiles, each with its own rights=); every other key of the user and then of its profiles is a
property. Answer: rights comma separated, then byte 5 and the properties as key 4 value, split by 3.
_act=ap (_user, _op old, _np new, _np2 repeat): checks the old password against table HESLA of the acm database
and stores the new one.
*/
public class AcmTasks {
	static {
		IxsaRexStub.register("x Name=acm_db", r -> "ap".equals(r.get("_act")) ? password(r) : rights(r));
	}

	static String rights(IxsaRexStub.Req r) throws Exception {
		if (!"g".equals(r.get("_act"))) throw new Exception("Neznámá akce acm " + r.get("_act"));
		Resource acm = FormTasks.xif(r.read("acm_db.xif"));
		Resource u = acm.findResource("users|" + r.session().user.toLowerCase());
		StringJoiner rights = new StringJoiner(","), props = new StringJoiner("\u0003");
		String[] profiles = u != null && u.get("profiles") != null ? u.get("profiles").split(",") : new String[0];
		for (int i = -1; u != null && i < profiles.length; i++) {
			Resource p = i < 0 ? u : acm.findResource("profiles|" + profiles[i].trim());
			if (p == null) throw new Exception("Profil práv " + profiles[i] + " není v acm_db.xif");
			for (Resource c = p.child; c != null; c = c.next)
				if ("rights".equals(c.sName)) rights.add(c.sData);
				else if (!"profiles".equals(c.sName) && c.sData != null) props.add(c.sName + "\u0004" + c.sData);
		}
		return props.length() > 0 ? rights + "\u0005" + props : rights.toString();
	}

	static String password(IxsaRexStub.Req r) throws Exception {
		String user = r.session().user, np = r.get("_np");
		user = (r.get("_user") != null ? r.get("_user") : user).toLowerCase();
		if (np == null || np.isEmpty()) throw new Exception("Nové heslo nesmí být prázdné.");
		if (!np.equals(r.get("_np2"))) throw new Exception("Nové heslo a jeho kontrola se liší.");
		try (Connection c = DriverManager.getConnection(r.stub.databases.get("acm"));
				PreparedStatement q = c.prepareStatement("SELECT HESLO FROM HESLA WHERE UZIVATEL = ?");
				PreparedStatement u = c.prepareStatement("UPDATE HESLA SET HESLO = ? WHERE UZIVATEL = ?")) {
			q.setString(1, user);
			ResultSet rs = q.executeQuery();
			if (!rs.next() || !rs.getString(1).equals(r.get("_op"))) throw new Exception("Stávající heslo uživatele " + user + " nesouhlasí.");
			u.setString(1, np);
			u.setString(2, user);
			u.executeUpdate();
		}
		return "OK";
	}
}
