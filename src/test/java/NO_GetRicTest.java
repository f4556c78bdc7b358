/*
 * Checks NO_GetRic, which turns dacbl lines (an id plus two receipt flags) into downloaded receipt
 * PDFs and one acbl line per file. It is tested both in a full run and in its input parsing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_GetRicTest {
    @TempDir File dir;

    /**
     * Sorts the names of the .PDF files in dir, so the comparison does not depend on the order the
     * file system lists them in.
     */
    private String pdf() {
        String[] nomi = dir.list((d, n) -> n.endsWith(".PDF"));
        Arrays.sort(nomi);
        return String.join(" ", nomi);
    }

    @Test
    public void scaricaRicevute() throws Exception {
        // Each line is a 10-digit id, then the R1 and R2 flags. 002327000111 asks for both
        // receipts of 23270001, the 11-character 00232700011 is ignored, and 300000000110 asks for
        // R1 of 3000000001, above the int range.
        Portale.scrivi(new File(dir, "dacbl"), "002327000111", "002327000411", "00232700011", "300000000110");
        assertEquals(0, Portale.esegui(dir, "NO_GetRic", "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        assertFalse(Portale.uscita.contains("Segreta01"), Portale.uscita);
        assertEquals("00|Operazione eseguita correttamente\r\n", Portale.leggi(new File(dir, "esito")));
        // acbl has one line per saved file, in input order with R1 before R2: the id padded to 10,
        // then the file name padded to 20.
        assertEquals(String.format("%010d%-20s\r\n%010d%-20s\r\n%010d%-20s\r\n%010d%-20s\r\n%010d%-20s\r\n", 23270001, "23270001_R1.PDF", 23270001, "23270001_R2.PDF",
                23270004, "23270004_R1.PDF", 23270004, "23270004_R2.PDF", 3000000001L, "3000000001_R1.PDF"), Portale.leggi(new File(dir, "acbl")));
        assertEquals("23270001_R1.PDF 23270001_R2.PDF 23270004_R1.PDF 23270004_R2.PDF 3000000001_R1.PDF", pdf());
        assertTrue(Portale.leggi(new File(dir, "23270004_R2.PDF")).contains("(Ricevuta R2 trasmissione 23270004)"));
    }

    /** Flags at 0 are not asked for; R1 missing and R2 of a transmission in elaborazione are not there. */
    @Test
    public void ricevuteNonRichiesteOAssenti() throws Exception {
        Portale.scrivi(new File(dir, "dacbl"), "002327000110", "002327000311", "002327000211", "009999999911");
        assertEquals(0, Portale.esegui(dir, "NO_GetRic", "PAGHE01", "Segreta01", dir.getPath(), Portale.PROXY), Portale.uscita);
        assertEquals("23270001_R1.PDF 23270002_R2.PDF 23270003_R1.PDF", pdf());
        assertEquals(3, Portale.leggi(new File(dir, "acbl")).split("\r\n").length);
    }

    @Test
    public void popolainput() throws Exception {
        File f = new File(dir, "dacbl");
        // The 13-character line is dropped, and blanks around the id are trimmed, so "      12
        // 01" becomes ID 12 with R1 0 and R2 1.
        Portale.scrivi(f, "000000012310", "0000000123100", "      12  01");
        List<Map> r = NO_GetRic.popolainput(f.getPath());
        assertEquals("[{ID=0000000123, R1=1, R2=0}, {ID=12, R1=0, R2=1}]", r.toString());
    }
}
