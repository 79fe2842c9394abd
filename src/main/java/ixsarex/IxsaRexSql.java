package ixsarex;

/** SQL pres requester IxsaRex
Vysledek dotazu je text: hodnoty radku oddelene znakem 1, radek ukonceny znakem 2.
Kurzor nad vysledkem je cely v polich sqlimme* (volajici je ukladaji a obnovuji kolem vnoreneho dotazu):
sqlimmeret vysledek, sqlimmepos pozice dalsi hodnoty, sqlimmek konec aktualniho radku,
sqlimmej cislo aktualniho radku, sqlimmecnt pocet radku.
*/
public class IxsaRexSql {
	public String DB;
	public String USER;
	/** Po ulozeni se obnovuje spojeni s databazi (reconn)
	*/
	public boolean db_resetOnSave;
	public IxsaRex requester;
	public String sqlimmeret;
	public int sqlimmepos, sqlimmek, sqlimmej, sqlimmecnt;
	boolean fulltime;

	public IxsaRexSql(IxsaRex requester, String db, String user) {
		this.requester = requester;
		DB = db;
		USER = user;
		SqlImmeSetBatchResult(null);
	}

	public IxsaRex ixsaRex() {
		return requester;
	}

	/** Dotaz bez casoveho limitu serveru
	*/
	public void setFulltime(boolean b) {
		fulltime = b;
	}

	String sql(String task, String query, String more) {
		return requester.ixsarex(task, "Q=" + IxsaRex.string2WEB(query) + more + (fulltime ? "\u0007_ft=Y" : ""));
	}

	/** Provede dotaz a nastavi kurzor na prvni z nejvyse maxRows radku (-1 vsechny) o cols sloupcich
	*/
	public void SqlImmeRows(String query, int cols, int maxRows) {
		SqlImmeSetBatchResult(sql("sqlimme", query, "\u0007_cols=" + cols + "\u0007_max=" + maxRows));
	}

	public void SqlImme(String query, int cols) {
		SqlImmeRows(query, cols, 1);
	}

	public String[] SqlImmeBatch(String queries) {
		return SqlImmeBatch(queries, null);
	}

	/** @param queries dotazy oddelene '~'
	@param condition podminka na sloupce vysledku kazdeho dotazu
	@return vysledek kazdeho dotazu (pro SqlImmeSetBatchResult), null pri chybe
	*/
	public String[] SqlImmeBatch(String queries, String condition) {
		String s = sql("sqlbatch", queries, condition != null ? "\u0007Cond=" + IxsaRex.string2WEB(condition) : "");
		return s != null ? Utils.strTokenize(s, "\u0003") : null;
	}

	public void SqlImmeSetBatchResult(String res) {
		sqlimmeret = Utils.defStr(res);
		sqlimmepos = sqlimmej = sqlimmecnt = 0;
		for (int a = 0; (a = sqlimmeret.indexOf('\u0002', a) + 1) > 0; sqlimmecnt++) ;
		sqlimmek = sqlimmeret.indexOf('\u0002');
	}

	public boolean result() {
		return sqlimmej < sqlimmecnt;
	}

	/** Dalsi sloupec aktualniho radku; "" za koncem radku
	*/
	public String SqlImmeNext() {
		if (!result() || sqlimmepos > sqlimmek) return "";
		int a = sqlimmeret.indexOf('\u0001', sqlimmepos);
		if (a < 0 || a > sqlimmek) a = sqlimmek;
		String s = sqlimmeret.substring(sqlimmepos, a);
		sqlimmepos = a + 1;
		return s;
	}

	public void fetchNext() {
		if (!result()) return;
		sqlimmepos = sqlimmek + 1;
		sqlimmej++;
		sqlimmek = sqlimmeret.indexOf('\u0002', sqlimmepos);
	}

	public long rowcount() {
		return sqlimmecnt;
	}

	/** @return zobrazovana delka kazdeho sloupce vysledku, null pri chybe
	*/
	public int[] SqlGetLengths(String query) {
		String[] s = Utils.strTokenize(sql("sqllengths", query, ""), ",");
		if (s == null) return null;
		int[] r = new int[s.length];
		for (int i = 0; i < s.length; i++) r[i] = Utils.string2int(s[i]);
		return r;
	}

	/** Cislo spojeni s databazi na serveru
	*/
	public int getConn() {
		return requester.conn;
	}

	/** Server otevre nove spojeni s databazi
	*/
	public void reconn() {
		String s = requester.ixsarex("reconn", null);
		if (s != null) requester.conn = Utils.string2int(s);
	}
}
