package ixsarex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

/** Pozadavky na aplikacni server IxsaRex pres HTTP
Pozadavek jsou dvojice jmeno=hodnota oddelene znakem BEL (Task=app.uloha, CID, parametry),
odpoved je text; posledni odpoved je v readData a cte se od readPosition.
*/
public class IxsaRex {
	public interface Monitor {
		public void startIxsaRex(String txt);
		public void stopIxsaRex();
	}

	public interface ErrorHandler {
		/** @param reco chyba spojeni (ne odpoved serveru)
		@return chyba je vyrizena
		*/
		public boolean handleIxsarexError(String err, boolean reco);
	}

	/** Volani modulu serveru: uloha x s FnId=modul
	*/
	public static class XFCALL {
		IxsaRex fx;
		int module;

		public XFCALL(IxsaRex fx, int module) {
			this.fx = fx;
			this.module = module;
		}

		public String call(String params) {
			return fx.ixsarexNoCompressed("x", "FnId=" + module + "\u0007" + Utils.defStr(params));
		}
	}

	public static class XRESULT {
		public String data;
	}

	public static String useProxy;
	public static int useProxyPort;
	public static int useIxsaRexPort;
	public static boolean connectByHTTP;
	public static boolean connectWithHTTPS;
	public static boolean preInitialize;
	public static Monitor monitor;
	public static ErrorHandler errorHandler;
	/** Vklada se za ? do adres dokumentu pro prohlizec
	*/
	public static String wtp = "";
	static String encoding = "UTF-8";
	static HashMap cache = new HashMap();

	public String APP;
	public String errorText;
	public String readData;
	public int readPosition;
	/** Chybu jednoho pozadavku neohlasovat
	*/
	public boolean silent;
	String base, cid;
	int conn;
	boolean ok, gzip;
	Stack states = new Stack();
	ReentrantLock lock = new ReentrantLock();

	/** @param addr "host" nebo "host:port"
	*/
	public IxsaRex(String addr) {
		int a = addr.lastIndexOf(':');
		int port = a >= 0 ? Utils.string2int(addr.substring(a + 1)) : connectByHTTP ? 0 : useIxsaRexPort;
		base = (connectWithHTTPS ? "https://" : "http://") + (a >= 0 ? addr.substring(0, a) : addr) + (port > 0 ? ":" + port : "") + "/";
	}

	/** Prihlaseni, server vyda CID; preInitialize: prihlaseni zacina s prazdnou cache fastxcache
	@param fst server otevre spojeni s databazi az pri prvnim SQL
	*/
	public boolean login(String app, String db, String user, String password, boolean fst) {
		APP = app;
		cid = null;
		if (preInitialize) clearCache();
		if (ixsarexNoCompressed("login", "Db=" + string2WEB(db) + "\u0007User=" + string2WEB(user)
				+ "\u0007Password=" + string2WEB(password) + (fst ? "\u0007Fst=Y" : "")) == null) return false;
		cid = readR1();
		conn = Utils.string2int(readR1());
		return true;
	}

	public String CID() {
		return cid;
	}

	public void setApp(String app) {
		APP = app;
	}

	public void setGzip() {
		gzip = true;
	}

	public static void setEncoding(String enc) {
		encoding = enc;
	}

	public static void clearCache() {
		cache.clear();
	}

	public String serverPath() {
		return base;
	}

	public String ixsarexPath() {
		return base + "ixsarex?";
	}

	public boolean ok() {
		return ok;
	}

	/** Vyhradni pouziti requesteru pro vice pozadavku (opakovane a nadbytecne unlock nevadi)
	*/
	public void lock(Object owner) {
		lock.lock();
	}

	public void unlock() {
		if (lock.isHeldByCurrentThread()) lock.unlock();
	}

	// ----------------------------------------------------------------
	// Pozadavky
	// ----------------------------------------------------------------
	public String ixsarex(String task, String params) {
		return send(cmd(APP, task, params), true);
	}

	public String ixsarexNoCompressed(String task, String params) {
		return ixsarexNoCompressed(APP, task, params);
	}

	public String ixsarexNoCompressed(String app, String task, String params) {
		return send(cmd(app, task, params), false);
	}

	String cmd(String app, String task, String params) {
		return "Task=" + app + "." + task + (cid != null ? "\u0007CID=" + cid : "") + (Utils.nullStr(params) ? "" : "\u0007" + params);
	}

	/** Odpoved se pod klicem uschova do clearCache
	*/
	public void fastxcache(String app, String task, String params, String key) {
		String s = (String) cache.get(key);
		if (s == null) {
			if ((s = ixsarexNoCompressed(app, task, params)) != null) cache.put(key, s);
			return;
		}
		readData = s;
		readPosition = 0;
		ok = true;
	}

	public XRESULT DX(String name, String params) {
		return DX(APP, name, params);
	}

	/** Uloha x se souborem Name
	@return null pri chybe
	*/
	public XRESULT DX(String app, String name, String params) {
		String s = ixsarexNoCompressed(app, "x", "Name=" + name + (params != null ? "\u0007" + params : ""));
		if (s == null) return null;
		XRESULT r = new XRESULT();
		r.data = s;
		return r;
	}

	/** @param cmd cely pozadavek (Task=...)
	@return strom XIF z odpovedi, null pri chybe
	*/
	public Resource loadResourceCmd(String cmd) {
		String s = send(cmd, false);
		if (s == null) return null;
		Resource r = new Resource();
		Resource.load(r, s.toCharArray(), s.length(), 0);
		return r;
	}

	public Resource loadResourceCmd(String cmd, boolean lock) {
		if (lock) lock(this);
		try {
			return loadResourceCmd(cmd);
		} finally {
			if (lock) unlock();
		}
	}

	/** Soubor XIF aplikace APP
	*/
	public Resource loadResource(String name) {
		return loadResourceCmd(cmd(APP, "readxif", "Data=" + string2WEB(name)));
	}

	/** Posle pozadavek; pri chybe je ok() false, errorText nastaven a chyba ohlasena (neni-li silent)
	@return odpoved, null pri chybe
	*/
	String send(String req, boolean compressed) {
		boolean quiet = silent, io = false;
		lock(this);
		if (monitor != null) monitor.startIxsaRex(Utils.strReplace(Utils.strTokenize(req, "\u0007")[0], "Task=", ""));
		silent = ok = false;
		errorText = readData = null;
		readPosition = 0;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(ixsarexPath()).openConnection(proxy(useProxy, useProxyPort));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain; charset=" + encoding);
			if (compressed && gzip) c.setRequestProperty("Accept-Encoding", "gzip");
			try (OutputStream o = c.getOutputStream()) {
				o.write(req.getBytes(encoding));
			}
			ok = c.getResponseCode() == HttpURLConnection.HTTP_OK;
			InputStream in = ok ? c.getInputStream() : c.getErrorStream();
			String s = "";
			if (in != null) try (InputStream i = "gzip".equals(c.getContentEncoding()) ? new GZIPInputStream(in) : in) {
				s = new String(i.readAllBytes(), encoding);
			}
			if (ok) readData = s;
			else errorText = s.length() > 0 ? s : c.getResponseMessage();
		} catch (IOException e) {
			ok = false;
			errorText = e.toString();
			io = true;
		} finally {
			if (monitor != null) monitor.stopIxsaRex();
			unlock();
		}
		if (!ok && !quiet && (errorHandler == null || !errorHandler.handleIxsarexError(errorText, io)))
			Utils.okBox(errorText, "IxsaRex Server");
		return readData;
	}

	static Proxy proxy(String host, int port) {
		return Utils.nullStr(host) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	// ----------------------------------------------------------------
	// Cteni odpovedi: pole ukoncena znakem 1
	// ----------------------------------------------------------------
	/** Text od readPosition po znak c (ten se preskoci)
	@return null za koncem odpovedi
	*/
	public String readStringTo(char c) {
		if (readData == null || readPosition >= readData.length()) return null;
		int a = readData.indexOf(c, readPosition);
		if (a < 0) a = readData.length();
		String s = readData.substring(readPosition, a);
		readPosition = a + 1;
		return s;
	}

	/** Dalsi pole tak, jak je; null pro prazdne
	*/
	public String readPureTo1() {
		String s = readStringTo('\u0001');
		return Utils.nullStr(s) ? null : s;
	}

	/** Dalsi pole bez okrajovych mezer; null pro prazdne
	*/
	public String readR1() {
		String s = readPureTo1();
		return s == null || (s = s.trim()).length() == 0 ? null : s;
	}

	public void pushState() {
		states.push(new Object[] {readData, Integer.valueOf(readPosition)});
	}

	public void popState() {
		Object[] s = (Object[]) states.pop();
		readData = (String) s[0];
		readPosition = ((Integer) s[1]).intValue();
	}

	// ----------------------------------------------------------------
	// Adresy
	// ----------------------------------------------------------------
	/** Kodovani hodnoty do pozadavku a adresy: %XX v kodovani setEncoding, BEL je %07, '=' zustava
	*/
	public static String string2WEB(String s) {
		if (s == null) return "";
		return URLEncoder.encode(s, Charset.forName(encoding)).replace("+", "%20").replace("%3D", "=");
	}

	public static String param(String name, String value) {
		return name + "=" + string2WEB(value);
	}

	/** @return null pro neplatnou adresu
	*/
	public static URL getURL(String url) {
		try {
			return new URL(url);
		} catch (IOException e) {
			return null;
		}
	}
}
