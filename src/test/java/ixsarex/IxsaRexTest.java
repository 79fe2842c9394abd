package ixsarex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.IxsaRexStub;

public class IxsaRexTest {
  static IxsaRexStub stub;
  static IxsaRex fx;
  static IxsaRexSql sql;
  static List<String> errors = new ArrayList<>();

  @BeforeClass
  public static void start() throws Exception {
    stub = new IxsaRexStub(new File("src/main/apps"), 0);
    IxsaRex.errorHandler = (err, reco) -> errors.add((reco ? "io:" : "") + err);
    fx = new IxsaRex("localhost:" + stub.port());
    assertTrue(fx.login("bench", "bench", "jan", "heslo", false));
    sql = new IxsaRexSql(fx, "bench", "jan");
  }

  @AfterClass
  public static void stop() throws Exception {
    IxsaRex.errorHandler = null;
    stub.stop();
  }

  @Test
  public void readsParametersAndResources() throws Exception {
    Resource p = fx.loadResourceCmd("Task=bench.readxif\u0007parameters=Y\u0007CID=" + fx.CID());
    assertNotNull(p.findResource("localProfiles|zakladni|wfx"));
    assertEquals("Bench s.r.o.", p.get("database|default|firma"));
    assertNull(p.findResource("license"));
    Resource r = fx.loadResource("bench.xre");
    assertEquals("Chyba", r.get("Texts|base|error"));
    assertEquals("Uložit,#0,19,save", r.get("Menus|form|save"));
    assertEquals("freelance/img/save.gif", r.get("Images|save"));
    try (InputStream in = new URL(fx.ixsarexPath() + "Task=bench.readxif&CID=" + fx.CID() + "&Data=bench.xre").openStream()) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("Applet{"));
    }
    new URL(fx.serverPath() + "bench/bench.xre").openStream().close();
    fx.fastxcache("bench", "readxif", "Data=bench.xre", "k");
    fx.fastxcache("bench", "readxif", "Data=none.xre", "k");
    assertTrue(fx.ok() && fx.readData.startsWith("Applet{"));
    IxsaRex.clearCache();
    fx.silent = true;
    fx.fastxcache("bench", "readxif", "Data=none.xre", "k");
    assertFalse(fx.ok());
  }

  @Test
  public void runsSql() {
    sql.SqlImmeRows("SELECT ID, NAZEV, ICO FROM FIRMA ORDER BY ID", 3, -1);
    assertEquals(3, sql.rowcount());
    StringBuilder sb = new StringBuilder();
    for (; sql.result(); sql.fetchNext()) {
      sb.append(sql.SqlImmeNext()).append('/').append(sql.SqlImmeNext());
      int pos = sql.sqlimmepos, j = sql.sqlimmej, k = sql.sqlimmek, cnt = sql.sqlimmecnt;
      String ret = sql.sqlimmeret;
      sql.SqlImme("SELECT PSC, NAZEV FROM MESTO WHERE NAZEV='Brno'", 1);
      assertEquals("60200", sql.SqlImmeNext());
      assertEquals("", sql.SqlImmeNext());
      sql.sqlimmepos = pos; sql.sqlimmej = j; sql.sqlimmek = k; sql.sqlimmecnt = cnt; sql.sqlimmeret = ret;
      sb.append('/').append(sql.SqlImmeNext()).append(';');
    }
    assertEquals("1/Alfa stavby s.r.o./12345678;2/Beta obchod a.s./23456789;3/Gama servis/;", sb.toString());

    String[] b = sql.SqlImmeBatch("SELECT NAZEV FROM FIRMA WHERE ID=2~SELECT PSC FROM MESTO WHERE NAZEV='Nikde'~SELECT PSC, NAZEV FROM MESTO WHERE NAZEV='Brno'");
    assertEquals(3, b.length);
    sql.SqlImmeSetBatchResult(b[1]);
    assertFalse(sql.result());
    sql.SqlImmeSetBatchResult(b[2]);
    assertEquals("60200", sql.SqlImmeNext());
    assertEquals("Brno", sql.SqlImmeNext());

    int conn = sql.getConn();
    sql.reconn();
    assertNotEquals(conn, sql.getConn());
    sql.SqlImme("SELECT COUNT(*) FROM FIRMA", 1);
    assertEquals("3", sql.SqlImmeNext());
  }

  @Test
  public void reportsErrors() throws Exception {
    errors.clear();
    sql.SqlImmeRows("SELECT X FROM NIKDE", 1, -1);
    assertFalse(sql.result());
    assertNull(sql.SqlImmeBatch("SELECT X FROM NIKDE"));
    assertEquals(2, errors.size());
    assertEquals(fx.errorText, errors.get(1));

    IxsaRex lost = new IxsaRex("localhost:" + stub.port());
    lost.APP = "bench";
    lost.cid = "stale";
    new IxsaRexSql(lost, "bench", "jan").SqlImme("SELECT 1", 1);
    assertTrue(lost.errorText, lost.errorText.contains("relogon"));
  }
}
