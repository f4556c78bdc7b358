/*
 * Checks NO_CtrPratica, which reads transmission requests from dacbl, asks PortaleInps for their
 * state and writes one fixed-width record each to acbl. The tests cover a full run, the paging of
 * the list through NO_Uniuty, the parsing of input lines, the shape of one output record and the
 * error exits 2, 3 and 4.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_CtrPraticaTest {
    @TempDir File dir;

    /**
     * Builds one expected acbl record: a 10-digit id, a 14-digit yyyymmddhhmmss date, the state
     * padded to 50 and the two receipt flags, then CRLF. That is 10+14+50+2 = 76 characters before
     * the line end.
     */
    private static String riga(String id, String data, String stato, String r) {
        return String.format("%s%s%-50s%s\r\n", id, data, stato, r);
    }

    /** Single transmissions (one past the int range), one not found, a line too short, then a whole month (two list pages). */
    @Test
    public void statoDelleTrasmissioni() throws Exception {
        // Each line is yyyy, mm and a 10-character pratica: 2009030023270001 asks for 0023270001
        // of March 2009, and 3000000001 is above 2147483647. 0099999999 gives no record, the
        // 14-character line is dropped, and a blank pratica asks for every transmission of the
        // month.
        Portale.scrivi(new File(dir, "dacbl"), "2009030023270001", "2009030023270005", "2009053000000001", "2009030099999999",
                "20090300232700", "200903          ");
        assertEquals(0, Portale.esegui(dir, "NO_CtrPratica", "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        assertEquals("00|Operazione eseguita correttamente\r\n", Portale.leggi(new File(dir, "esito")));
        String r1 = riga("0023270001", "20090316091502", "Elaborata", "11"), r5 = riga("0023270005", "20090319083059", "In elaborazione", "00");
        // Records follow the input order: the three single lookups, then the month's eight in list
        // order, so 0023270001 and 0023270005 each appear twice.
        assertEquals(r1 + r5 + riga("3000000001", "20090515100000", "Elaborata", "11") + r1
                + riga("0023270002", "20090316092040", "Elaborata", "01")
                + riga("0023270003", "20090317110213", "In elaborazione", "10")
                + riga("0023270004", "20090318154500", "Elaborata con avvertimenti", "11")
                + r5
                + riga("0023270006", "20090320101010", "Elaborata", "11")
                + riga("0023270007", "20090323160000", "In elaborazione", "10")
                + riga("0023270008", "20090325123456", "Elaborata", "11"), Portale.leggi(new File(dir, "acbl")));
    }

    /** A month of eight transmissions: the list shows five, cicloavanti brings the other three. */
    @Test
    public void cicloavantiPaginaLaLista() throws Exception {
        // NO_Uniuty is driven step by step inside this JVM, so avvia must run first to set the
        // trust store, and filetemp and esito are pointed into dir.
        Portale.avvia();
        NO_Uniuty u = new NO_Uniuty();
        u.filetemp = new File(dir, "temphtml").getPath();
        u.esito = new File(dir, "esito").getPath();
        // The proxy is the PortaleInps port itself, which answers CONNECT with a tunnel.
        u.impostaproxy("localhost", "443");
        assertTrue(u.autentica("PAGHE01", "Segreta01"));
        // Year 2009, month 03 and an empty progressive ask for the whole month. The post is
        // followed through its redirect before recuperarighe reads filetemp.
        List nvps = u.inizializzaricerca("2009", "03", "", u.mainfind, u.hidden, 0);
        u.seguiredirect(u.eseguimetodopost(u.generapost(u.mainfind, nvps)));
        // PortaleInps shows five rows a page, so a month of eight shows five here, and cicloavanti
        // must fetch rows 6 to 8 from the next page.
        assertEquals(5, u.recuperarighe(u.filetemp, 0).size());
        List<Map> dopo = u.cicloavanti(u.filetemp, u.httpclient, u.basefind, u.hidden, 0);
        List<String> id = new ArrayList<>();
        for (Map m : dopo) id.add(m.get("ID") + " " + m.get("STATO"));
        assertEquals(List.of("23270006 Elaborata", "23270007 In elaborazione", "23270008 Elaborata"), id);
        u.spegni();
        u.dispose();
    }

    @Test
    public void popolainputECreauscita() throws Exception {
        File f = new File(dir, "dacbl");
        // The 17-character line and the empty line give no entry, and a blank-padded pratica is
        // trimmed to 0000123.
        Portale.scrivi(f, "2009030023270001", "200903 0000123  ", "20090300232700012", "");
        List<Map> r = NO_CtrPratica.popolainput(f.getPath());
        assertEquals("[{ANNO=2009, MESE=03, PRATICA=0023270001}, {ANNO=2009, MESE=03, PRATICA=0000123}]", r.toString());
        // A missing input file gives an empty list rather than an exception.
        assertTrue(NO_CtrPratica.popolainput(new File(dir, "manca").getPath()).isEmpty());

        Map m = new TreeMap();
        m.put("ID", "123");
        m.put("DATARIC", "05/01/2010 07.05.09");
        m.put("STATO", "Elaborata");
        // R1 is a Boolean and R2 is the string "true", and the record's flags come out as 1 and 0.
        // The id 123 is padded to 0000000123, and 05/01/2010 07.05.09 becomes 20100105070509.
        m.put("R1", true);
        m.put("R2", "true");
        String uscita = NO_CtrPratica.creauscita(List.of(m)).get(0).toString();
        assertEquals(riga("0000000123", "20100105070509", "Elaborata", "10").trim(), uscita.trim());
        assertEquals(76, uscita.length());
    }

    @Test
    public void uscite020304() throws Exception {
        // No dacbl gives exit 2, and a single 15-character line leaves nothing to do, giving exit
        // 3. PAGHE02, which NO_Connettore lets in, must give exit 4 here; the first two runs pass
        // no PROXY argument.
        assertEquals(2, Portale.esegui(dir, "NO_CtrPratica", "PAGHE01", "Segreta01", dir.getPath()));
        assertEquals("02|File parametri non esistente\r\n", Portale.leggi(new File(dir, "esito")));
        Portale.scrivi(new File(dir, "dacbl"), "200903002327000");
        assertEquals(3, Portale.esegui(dir, "NO_CtrPratica", "PAGHE01", "Segreta01", dir.getPath()));
        assertEquals("03|Nessuna operazione da eseguire\r\n", Portale.leggi(new File(dir, "esito")));
        Portale.scrivi(new File(dir, "dacbl"), "2009030023270001");
        assertEquals(4, Portale.esegui(dir, "NO_CtrPratica", "PAGHE02", "Segreta02", dir.getPath(), Portale.PROXY));
        assertEquals("04|Errore Autenticazione\r\n", Portale.leggi(new File(dir, "esito")));
    }
}
