/*
 * Runs NO_Chkpwd as a separate process against PortaleInps and checks two things: its exit status
 * and the one-line esito file it writes. It then calls NO_GenUty.controlloparametri directly to
 * fix how command-line arguments become a settings map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_ChkpwdTest {
    @TempDir File dir;

    @Test
    public void controllaCredenziali() throws Exception {
        // The right password gives status 0 and 00|OK, and a wrong password for the same user
        // gives 4 and 04|KO, so the status matches the esito code. Portale.uscita is the failure
        // message, so a failed run shows the program's log.
        assertEquals(0, Portale.esegui(dir, "NO_Chkpwd", "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        assertEquals("00|OK\r\n", Portale.leggi(new File(dir, "esito")));
        assertEquals(4, Portale.esegui(dir, "NO_Chkpwd", "PAGHE01", "Sbagliata", dir.getPath(), Portale.PROXY), Portale.uscita);
        assertEquals("04|KO\r\n", Portale.leggi(new File(dir, "esito")));
    }

    @Test
    public void parametriErratiScrivonoEsitoNelDirettorioCorrente() throws Exception {
        // The third argument names a folder that does not exist, yet esito still appears in dir,
        // the process's working folder.
        assertEquals(1, Portale.esegui(dir, "NO_Chkpwd", "PAGHE01", "Segreta01", new File(dir, "manca").getPath()));
        assertEquals("01|Errore parametri riga di comando\r\n", Portale.leggi(new File(dir, "esito")));
    }

    @Test
    public void controlloparametri() {
        NO_GenUty g = new NO_GenUty();
        String d = System.getProperty("java.io.tmpdir");
        // Two arguments or a missing folder give null. A valid call trims the user, leaves DEBUG
        // at 0, and leaves the proxy and TIPOLOGIA empty. Extra words set DEBUG, split
        // PROXY=host:port into PROXYH and PROXYP, and fill TIPOLOGIA, and an unknown word such as
        // ALTRO is accepted. A non-numeric port or an empty host gives null.
        assertNull(g.controlloparametri(new String[]{"u", "p"}, "uso"));
        assertNull(g.controlloparametri(new String[]{"u", "p", d + "/non/esiste"}, "uso"));
        Map m = g.controlloparametri(new String[]{" u ", "p", d}, "uso");
        assertEquals("u|0||", m.get("USER") + "|" + m.get("DEBUG") + "|" + m.get("PROXYH") + "|" + m.get("TIPOLOGIA"));
        m = g.controlloparametri(new String[]{"u", "p", d, "PROXY=proxy.local:8080", "debug", "TIPOLOGIA=R2", "ALTRO"}, "uso");
        assertEquals("1|proxy.local|8080|R2", m.get("DEBUG") + "|" + m.get("PROXYH") + "|" + m.get("PROXYP") + "|" + m.get("TIPOLOGIA"));
        assertNull(g.controlloparametri(new String[]{"u", "p", d, "PROXY=proxy.local:porta"}, "uso"));
        assertNull(g.controlloparametri(new String[]{"u", "p", d, "PROXY=:8080"}, "uso"));
    }
}
