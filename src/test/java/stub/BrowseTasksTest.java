package stub;

import static org.junit.Assert.*;

import ixsarex.IxsaRex;
import ixsarex.Resource;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTasksTest {
  static IxsaRexStub stub;
  static IxsaRex fx;

  @BeforeClass
  public static void start() throws Exception {
    stub = new IxsaRexStub(new File("src/main/apps"), 0);
    IxsaRex.errorHandler = (err, reco) -> true;
    fx = new IxsaRex("localhost:" + stub.port());
    assertTrue(fx.login("bench", "bench", "jan", "heslo", false));
  }

  @AfterClass
  public static void stop() throws Exception {
    IxsaRex.errorHandler = null;
    stub.stop();
  }

  static String x(int cn, String params) {
    return fx.ixsarexNoCompressed("bench", "x", "Name=\u0007_cn=" + cn + "\u0007wtx=ukoly\u0007" + params);
  }

  static String fetch(int cn, int from) {
    return fx.ixsarex("fetch", "_cn=" + cn + "\u0007_fr=" + from + "\u0007_am=70\u0007_cc=8").replace('\u0001', '|').replace('\u0002', ';');
  }

  @Test
  public void opensFiltersAndSorts() {
    Resource t = fx.loadResourceCmd("Task=bench.x\u0007CID=" + fx.CID() + "\u0007Name=\u0007_cn=0\u0007wtx=UKOLY\u0007FnId=2059\u0007_wh=ID%3C100\u0007_or=", true);
    assertEquals("8", t.get("main|colcount"));
    int cn = Integer.parseInt(t.get("main|__cn"));
    assertEquals("99", x(cn, "FnId=2051"));
    assertTrue(fetch(cn, 70).startsWith("71|Úkol 071|Ostrava|R|N|22.05.2024|7100.00|93;72|"));
    assertTrue(fetch(cn, 70).endsWith(";99|Úkol 099|Praha|R|N|17.07.2024|9900.00|87;"));
    x(cn, "FnId=2052\u0007_wh=" + IxsaRex.string2WEB("#upper[NAZEV] LIKE 'ÚKOL 01%' AND NOT @@{[C~STAV~N; H]}")
      + "\u0007_or=" + IxsaRex.string2WEB("#oe[7] DESC") + "\u0007_s=");
    assertEquals("6", x(cn, "FnId=2051"));
    assertEquals("19,18,15,14,11,10,", fetch(cn, 0).replaceAll("\\|[^;]*;", ","));
    assertNull(x(cn, "FnId=2052\u0007_wh=NIC%3D1\u0007_or=\u0007_s="));
    assertEquals("", fetch(cn, 0));
    assertEquals(cn + 1 + "", x(cn, "FnId=2057"));
    assertNull(x(cn, "FnId=2051"));
  }

  @Test
  public void appliesChangeSets() throws Exception {
    IxsaRexStub.Req r = new IxsaRexStub.Req();
    r.stub = stub;
    r.app = "bench";
    r.session = stub.sessions.get(fx.CID());
    String data = "Name=wfo\u0007" + IxsaRex.string2WEB("011\u0001120\u0001Nový = úkol\u0001Brno\u0001R\u0001A\u000101.02.2025\u00011234.50\u000150\u0001")
      + "\u0007" + IxsaRex.string2WEB("112\u0001Nová\u0001\u0001N\u0001N\u0001\u0001\u0001\u0001")
      + "\u0007" + IxsaRex.string2WEB("214\u0001121\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001") + "\u0007";
    assertEquals(3, BrowseTasks.applyChanges(r, "ukoly", data));
    assertEquals("120|Nový = úkol|2025-02-01|1234.50;151|Nová||;", fx.ixsarexNoCompressed("sqlimme",
      "Q=" + IxsaRex.string2WEB("SELECT ID, NAZEV, TERMIN, CASTKA FROM UKOL WHERE ID IN (120, 121, 151)")).replace('\u0001', '|').replace('\u0002', ';'));
    try {
      BrowseTasks.applyChanges(r, "ukoly", IxsaRex.string2WEB("011\u0001120\u0001Jiná\u0001\u0001N\u0001N\u0001\u0001\u0001\u0001") + "\u0007"
        + IxsaRex.string2WEB("111\u0001120\u0001\u0001\u0001N\u0001N\u0001\u0001\u0001\u0001"));
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("<<1>>NULL not allowed"));
    }
    assertEquals("Nový = úkol", fx.ixsarexNoCompressed("sqlimme", "Q=SELECT NAZEV FROM UKOL WHERE ID=120").replaceAll("[\u0001\u0002]", ""));
  }
}
