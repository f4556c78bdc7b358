/*
 * Exercises NO_Connettore inside this JVM against PortaleInps, started by Portale.avvia, which
 * also copies the trust-store properties here. It covers three cases: a login followed by a search
 * whose result page is written to a file, the main run as a child process, and which users get in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in this JVM: the surefire argLine points the portal's names at the stand-in on 443. */
public class NO_ConnettoreTest {
    @TempDir File dir;

    @BeforeAll
    public static void portale() throws Exception {
        Portale.avvia();
    }

    @Test
    public void ricercaDopoAutenticazione() throws Exception {
        NO_Connettore c = new NO_Connettore();
        assertTrue(c.autentica("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"));
        // PortaleInps puts __VIEWSTATE=ricerca only on its search form, and it answers with a
        // session error page when no valid session cookie is sent. So this value shows the login's
        // session was used.
        List nvps = c.inizializzaricerca();
        assertNotNull(nvps);
        assertTrue(nvps.toString().contains("__VIEWSTATE=ricerca"), nvps.toString());
        c.generapost(c.mainfind, nvps);
        File f = new File(dir, "lista.html");
        c.scrivifile(f.getPath());
        String pagina = Portale.leggi(f);
        // The saved page must hold the row of transmission 23266794 with its send date, so what
        // scrivifile writes is the list page the search post led to.
        assertTrue(pagina.contains("<td>23266794</td>") && pagina.contains("20/01/2009 12.00.00"), pagina);
    }

    /** The main run as a user starts it: debug log on, the posted password not in it. */
    @Test
    public void mainSenzaPasswordNelLog() throws Exception {
        assertEquals(0, Portale.esegui(dir, "NO_Connettore"), Portale.uscita);
        assertTrue(Portale.uscita.contains("[DEBUG]"), Portale.uscita);
        assertFalse(Portale.uscita.contains("PASSWORD_PLACEHOLDER"), Portale.uscita);
    }

    @Test
    public void sceltaProfilo() {
        // Each call uses a new connector, so no session carries over. PAGHE02 must be let in,
        // while PAGHE03 and a wrong password for PAGHE01 must be refused.
        assertTrue(new NO_Connettore().autentica("PAGHE02", "Segreta02"));
        assertFalse(new NO_Connettore().autentica("PAGHE03", "Segreta03"));
        assertFalse(new NO_Connettore().autentica("PAGHE01", "Sbagliata"));
    }
}
