package galmetro.ixsarex;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Test;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import stub.IxsaRexStub;

public class IxsaRexFrameTest {
  @Test
  public void connectsAndReconnectsToTheServer() throws Exception {
    IxsaRexStub stub = new IxsaRexStub(new File("src/main/apps"), 0);
    IxsaRexFrame[] f = new IxsaRexFrame[1];
    SwingUtilities.invokeAndWait(() -> f[0] = new IxsaRexFrame("Freelance"));
    IxsaRex.errorHandler = (err, reco) -> true;
    try {
      assertTrue(f[0].connect("localhost:" + stub.port(), "bench", "bench", "jan", "heslo", false));
      IxsaRex fx = IxsaRexFrame.ixsaRex();
      IxsaRexSql sql = IxsaRexFrame.sql();
      assertEquals("bench", fx.APP);
      assertEquals("jan", sql.USER);
      sql.SqlImme("SELECT NAZEV FROM FIRMA WHERE ID = 2", 1);
      assertEquals("Beta obchod a.s.", sql.SqlImmeNext());

      assertTrue(f[0].reconnectApp());
      assertNotSame(fx, IxsaRexFrame.ixsaRex());
      assertNotEquals(fx.CID(), IxsaRexFrame.ixsaRex().CID());
      assertSame(IxsaRexFrame.ixsaRex(), IxsaRexFrame.sql().requester);
      assertEquals("bench", IxsaRexFrame.sql().DB);

      // a failed login keeps the connection there is
      fx = IxsaRexFrame.ixsaRex();
      stub.stop();
      assertFalse(f[0].connect("localhost:" + stub.port(), "bench", "bench", "jan", "heslo", false));
      assertSame(fx, IxsaRexFrame.ixsaRex());
    } finally {
      IxsaRex.errorHandler = null;
      stub.stop();
      SwingUtilities.invokeAndWait(() -> f[0].dispose());
    }
  }
}
