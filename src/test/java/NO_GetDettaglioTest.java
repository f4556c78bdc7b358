/*
 * Holds verifica, the shared check used by the tests of NO_GetDettaglio, NO_GetDettNew and
 * NO_GetDettNew1, and runs it for NO_GetDettaglio. verifica writes the ids to dacbl, runs the
 * program as a process, and compares acbl and each PDF with what the expected denunce imply.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_GetDettaglioTest {
    @TempDir File dir;

    /**
     * Runs a detail program on dacbl and checks acbl: one record a denuncia, each "prog cf pos
     * matricola competenza", in that order, and each PDF's text.
     */
    static void verifica(File dir, String classe, String formato, String[] ids, String... denunce) throws Exception {
        Portale.scrivi(new File(dir, "dacbl"), ids);
        assertEquals(0, Portale.esegui(dir, classe, "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        // The password given on the command line must not appear in the program's output.
        assertFalse(Portale.uscita.contains("Segreta01"), Portale.uscita);
        assertEquals("00|Operazione eseguita correttamente\r\n", Portale.leggi(new File(dir, "esito")));
        String atteso = "";
        for (String d : denunce) {
            String[] c = d.split(" ");
            // Each PDF is named prog_cf_pos.pdf in dir, with prog without leading zeros, and acbl
            // lists prog padded to 10, cf to 16, pos to 20 and then the path in formato's last
            // width. For example, 23270004 MRNGNN66T01E506Q 4900500001 gives 0023270004, the code,
            // the position and dir/23270004_MRNGNN66T01E506Q_4900500001.pdf.
            String nome = dir + File.separator + c[0] + "_" + c[1] + "_" + c[2] + ".pdf";
            atteso += String.format(formato, Long.parseLong(c[0]), c[1], c[2], nome) + "\r\n";
            assertTrue(Portale.leggi(new File(nome)).contains("(Denuncia trasmissione " + c[0] + " posizione " + c[2]
                    + " matricola " + c[3] + " competenza " + c[4] + " codice fiscale " + c[1] + ")"), nome);
        }
        assertEquals(atteso, Portale.leggi(new File(dir, "acbl")));
    }

    /**
     * 23270004 has four denunce on two detail pages; 23270003 is in elaborazione, 99999999 unknown;
     * 3000000001 is past the int range.
     */
    @Test
    public void dettaglioSuTutteLePagine() throws Exception {
        verifica(dir, "NO_GetDettaglio", "%010d%-16s%-20s%-64s", new String[]{"0023270004", "3000000001", "0023270003", "0099999999", "00232700"},
                "23270004 MRNGNN66T01E506Q 4900500001 7050000011 02-2009",
                "23270004 SPSLRA79P41H294N 4900500002 7050000012 02-2009",
                "23270004 CNTPLA72R15B157D 4900500003 7050000013 02-2009",
                "23270004 DLCFBA88A22G478V 4900500004 7050000014 02-2009",
                "3000000001 PLLGNN60A01H501U 4901000001 7100000011 04-2009");
    }
}
