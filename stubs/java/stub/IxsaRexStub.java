// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import ixsarex.Utils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/** STAND-IN for the IxsaRex application server (the real server is not available).
A small HTTP server on loopback that answers the client's requests from the application definitions
in a folder (one subfolder per application) and from an H2 database per application, built at start
from the application's sql/*.sql files (in name order).
Usage: java stub.IxsaRexStub <apps folder> <port>
POST or GET /ixsarex: name=value pairs split by BEL (or by '&' when there is no BEL), values %XX-decoded;
Task=<app>.<task> picks the handler, CID=<id> the session. Any other path is a file under the apps folder.
An answer is text (HTTP 200); an error is HTTP 500 with the error text.
Task handlers live in the *Tasks classes of this package, one family per file; each registers its handlers
in a static block with register("task", ...) or register("task name=value", ...) (picked when the
request has that pair).
*/
public class IxsaRexStub implements HttpHandler {
	public interface Task {
		String run(Req r) throws Exception;
	}

	public static class Session {
		public String cid, app, db, user;
		public int conn;
		String url;
		Connection c;

		/** The session's own connection to its application's database
		*/
		public synchronized Connection connection() throws SQLException {
			if (url == null) throw new SQLException("Aplikace " + app + " nemá databázi");
			if (c == null) c = DriverManager.getConnection(url);
			return c;
		}

		public synchronized int reconnect() throws SQLException {
			if (c != null) c.close();
			c = null;
			conn = ++conns;
			connection();
			return conn;
		}
	}

	public static class Req {
		public final Map<String, String> p = new LinkedHashMap<>();
		/** The request text as sent
		*/
		public String raw, app, task, type = "text/plain";
		public Session session;
		public IxsaRexStub stub;

		public String get(String name) {
			return p.get(name);
		}

		public int num(String name) {
			return Utils.string2int(p.get(name));
		}

		public Session session() throws Exception {
			if (session == null) throw new Exception("Spojení se serverem vypršelo, přihlaste se znovu (relogon)");
			return session;
		}

		/** A file of the request's application; a path may lead to another folder under the apps folder
		*/
		public File file(String path) throws IOException {
			if (path == null) throw new FileNotFoundException("Chybí jméno souboru");
			return stub.file(app + "/" + path);
		}

		public String read(String path) throws IOException {
			File f = file(path);
			if (!f.isFile()) throw new FileNotFoundException("Soubor " + path + " nenalezen");
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
	}

	static final Map<String, Task> tasks = new HashMap<>();
	static int conns, instances;
	static boolean loaded;
	final File apps;
	final HttpServer http;
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final Map<String, String> databases = new HashMap<>();

	public static void register(String name, Task t) {
		tasks.put(name, t);
	}

	public static void main(String[] a) throws Exception {
		IxsaRexStub s = new IxsaRexStub(new File(a[0]), Integer.parseInt(a[1]));
		System.out.println("IxsaRex stand-in: http://localhost:" + s.port() + "/ (" + s.apps + ")");
	}

	/** @param port 0: a free port
	*/
	public IxsaRexStub(File apps, int port) throws Exception {
		this.apps = apps.getCanonicalFile();
		families();
		int n = ++instances;
		for (File app : this.apps.listFiles()) {
			File[] sql = new File(app, "sql").listFiles((d, f) -> f.endsWith(".sql"));
			if (sql == null) continue;
			String url = "jdbc:h2:mem:" + app.getName() + "-" + n + ";DB_CLOSE_DELAY=-1";
			Arrays.sort(sql);
			try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
				for (File f : sql) st.execute("RUNSCRIPT FROM '" + f.getPath().replace("'", "''") + "' CHARSET 'UTF-8'");
			}
			databases.put(app.getName(), url);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Loads the task families: the classes *Tasks beside this one
	*/
	static synchronized void families() throws Exception {
		if (loaded) return;
		loaded = true;
		register("login", IxsaRexStub::login);
		File dir = new File(IxsaRexStub.class.getResource("IxsaRexStub.class").toURI()).getParentFile();
		for (String f : dir.list()) if (f.endsWith("Tasks.class")) Class.forName("stub." + f.substring(0, f.length() - 6));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() throws SQLException {
		http.stop(0);
		for (String url : databases.values()) try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("SHUTDOWN");
		}
	}

	File file(String path) throws IOException {
		File f = new File(apps, path).getCanonicalFile();
		if (!f.getPath().startsWith(apps.getPath())) throw new FileNotFoundException(path);
		return f;
	}

	/** Sign-in stand-in: accepts the user and password given and issues a CID.
	Answer: CID, 1, connection number, 1. Fst=Y opens the database connection at the first SQL.
	*/
	static String login(Req r) throws Exception {
		if (Utils.nullStr(r.get("User"))) throw new Exception("Chybí jméno uživatele");
		Session s = new Session();
		s.cid = UUID.randomUUID().toString();
		s.app = r.app;
		s.db = r.get("Db");
		s.user = r.get("User");
		s.url = r.stub.databases.get(r.app);
		s.conn = ++conns;
		if (!"Y".equals(r.get("Fst")) && s.url != null) s.connection();
		r.stub.sessions.put(s.cid, s);
		return s.cid + "\u0001" + s.conn + "\u0001";
	}

	public void handle(HttpExchange x) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type"), path = x.getRequestURI().getPath();
		Charset cs = type != null && type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
		byte[] body;
		int code = 200;
		try {
			if (path.equals("/ixsarex")) {
				Req r = new Req();
				r.stub = this;
				r.raw = new String(x.getRequestBody().readAllBytes(), cs);
				pairs(r, x.getRequestURI().getRawQuery(), cs);
				pairs(r, r.raw, cs);
				body = run(r).getBytes(cs);
				type = r.type + "; charset=" + cs.name();
			} else {
				File f = file(path);
				if (!f.isFile()) throw new FileNotFoundException(path);
				body = Files.readAllBytes(f.toPath());
				type = URLConnection.guessContentTypeFromName(f.getName());
				x.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)));
			}
		} catch (Exception e) {
			code = e instanceof FileNotFoundException && !path.equals("/ixsarex") ? 404 : 500;
			body = (e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(cs);
			type = "text/plain; charset=" + cs.name();
		}
		String enc = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (enc != null && enc.contains("gzip")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(b)) {
				z.write(body);
			}
			body = b.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	/** Pairs split by BEL, or by '&' in a text without BEL
	*/
	static void pairs(Req r, String text, Charset cs) {
		if (text != null) for (String pair : text.split(text.indexOf('\u0007') >= 0 ? "\u0007" : "&")) {
			int a = pair.indexOf('=');
			if (a > 0) r.p.put(pair.substring(0, a), decode(pair.substring(a + 1), cs));
		}
	}

	/** Finds the request's session and handler and runs it
	*/
	String run(Req r) throws Exception {
		String t = r.get("Task");
		int a = t != null ? t.indexOf('.') : -1;
		if (a < 0) throw new Exception("Chybí úloha (Task)");
		r.app = t.substring(0, a);
		r.task = t.substring(a + 1);
		if (r.get("CID") != null && (r.session = sessions.get(r.get("CID"))) == null) r.session();
		if (!new File(apps, r.app).isDirectory()) throw new Exception("Neznámá aplikace " + r.app);
		Task h = null;
		for (Map.Entry<String, String> e : r.p.entrySet())
			if ((h = tasks.get(r.task + " " + e.getKey() + "=" + e.getValue())) != null) break;
		if (h == null && (h = tasks.get(r.task)) == null) throw new Exception("Neznámá úloha " + t);
		return h.run(r);
	}

	static String decode(String v, Charset cs) {
		try {
			return URLDecoder.decode(v.replace("+", "%2B"), cs);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}
}
