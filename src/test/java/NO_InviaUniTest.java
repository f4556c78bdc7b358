/*
 * Checks NO_InviaUni, which uploads the files named in dacbl and records each transmission's
 * progressive, year and R1 receipt in acbl. It then feeds those progressives to NO_CtrPratica to
 * see that PortaleInps now lists them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_InviaUniTest {
    @TempDir File dir;

    /** Two files sent, then a later NO_CtrPratica run finds both new transmissions. */
    @Test
    public void inviaEPoiControlla() throws Exception {
        File uno = new File(dir, "uni1.xml"), due = new File(dir, "uni2.xml");
        Portale.scrivi(uno, "<UniEmens/>");
        Portale.scrivi(due, "<UniEmens/>");
        // Each dacbl line is a path padded to 64; the missing file in the middle gives no acbl
        // line, so two lines are expected.
        Portale.scrivi(new File(dir, "dacbl"), String.format("%-64s", uno), String.format("%-64s", new File(dir, "manca.xml")), String.format("%-64s", due));
        assertEquals(0, Portale.esegui(dir, "NO_InviaUni", "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        assertFalse(Portale.uscita.contains("Segreta01"), Portale.uscita);
        assertEquals("00|Operazione eseguita correttamente\r\n", Portale.leggi(new File(dir, "esito")));
        String[] righe = Portale.leggi(new File(dir, "acbl")).split("\r\n");
        assertEquals(2, righe.length);
        String ctr = "";
        for (int i = 0; i < 2; i++) {
            // An acbl line is the 64-character path, the 10-digit progressive, the 4-digit year,
            // and then the 64-character receipt path prog_anno_R1.PDF with prog without leading
            // zeros.
            String prog = righe[i].substring(64, 74), anno = righe[i].substring(74, 78);
            String nome = dir + File.separator + Long.parseLong(prog) + "_" + anno + "_R1.PDF";
            assertEquals(String.format("%-64s%s%s%-64s", (i == 0 ? uno : due), prog, anno, nome), righe[i]);
            assertTrue(Portale.leggi(new File(nome)).contains("(Ricevuta R1 trasmissione " + Long.parseLong(prog) + ")"));
            // Month 01 is used whatever the send date; this works because
            // PortaleInps.cercatrasmissioni matches on the progressive alone when one is given.
            ctr += anno + "01" + prog + "\n";
        }
        Portale.scrivi(new File(dir, "dacbl"), ctr.trim().split("\n"));
        assertEquals(0, Portale.esegui(dir, "NO_CtrPratica", "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        String[] trovate = Portale.leggi(new File(dir, "acbl")).split("\r\n");
        assertEquals(2, trovate.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(righe[i].substring(64, 74), trovate[i].substring(0, 10));
            // PortaleInps stores a new upload as In elaborazione with R1 available, so each record
            // ends with that state padded to 50 and flags 10.
            assertTrue(trovate[i].endsWith(String.format("%-50s10", "In elaborazione")), trovate[i]);
        }
    }

    @Test
    public void popolainput() throws Exception {
        File f = new File(dir, "dacbl"), c = new File(dir, "c.xml");
        Portale.scrivi(c, "x");
        // Only c.xml is kept; the missing file, the line padded to 63 instead of 64, and the
        // folder give no entry.
        Portale.scrivi(f, String.format("%-64s", c), String.format("%-64s", new File(dir, "manca.xml")), String.format("%-63s", c), String.format("%-64s", dir));
        List<Map> r = NO_InviaUni.popolainput(f.getPath());
        assertEquals("[{COMPLETO=" + c + ", FILENAME=c.xml}]", r.toString());
    }
}
