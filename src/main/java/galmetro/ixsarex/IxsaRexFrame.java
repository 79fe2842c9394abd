/*
 * Main frame that holds the IxsaRex server connection in static fields shared by the whole program
 * and remembers the login details for reconnecting.
 */
package galmetro.ixsarex;

import galmetro.MainFrame;
import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;

/**
 * Hlavni okno s pripojenim k serveru IxsaRex: requester a SQL prihlaseneho uzivatele.
 */
public class IxsaRexFrame extends MainFrame {
    static IxsaRex requester;
    static IxsaRexSql sql;
    String addr, app, db, user, password;
    boolean fst;

    public IxsaRexFrame(String title) {
        super(title);
    }

    /** Requester pripojeni, pred prihlasenim null. */
    public static IxsaRex ixsaRex() { return requester; }

    /** SQL pripojeni, pred prihlasenim null. */
    public static IxsaRexSql sql() { return sql; }

    /** Prihlasi se k serveru addr; pri neuspechu zustava dosavadni pripojeni. */
    public boolean connect(String addr, String app, String db, String user, String password, boolean fst) {
        IxsaRex fx = new IxsaRex(addr);
        if (!fx.login(app, db, user, password, fst)) return false;
        // Replaced only after a successful login, so a failed attempt keeps the previous requester
        // and SQL.
        requester = fx;
        sql = new IxsaRexSql(fx, db, user);
        this.addr = addr; this.app = app; this.db = db; this.user = user; this.password = password; this.fst = fst;
        return true;
    }

    /** Znovu se prihlasi se stejnymi udaji. */
    public boolean reconnectApp() {
        // Before any successful connect addr is null and nothing is sent.
        return addr != null && connect(addr, app, db, user, password, fst);
    }
}
