import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_GetDettNewTest {
    @TempDir File dir;

    /** 23270002 was sent the same day: its flows are listed too, and left out by time and position. */
    @Test
    public void dettaglioDaiFlussiDM10() throws Exception {
        NO_GetDettaglioTest.verifica(dir, "NO_GetDettNew", "%010d%-16s%-20s%-64s", new String[]{"0023270001", "3000000001", "0023270005", "0099999999", "00232700"},
                "23270001 RSSMRA70A01H501S 4900200001 7020000011 02-2009",
                "23270001 VRDLGU75B12F205X 4900200002 7020000012 02-2009",
                "23270001 BNCGPP80C23L219K 4900200003 7020000013 02-2009",
                "3000000001 PLLGNN60A01H501U 4901000001 7100000011 04-2009");
    }

    /** Sent in January 2009, its flows are of competence December 2008: the search goes to 2008. */
    @Test
    public void gennaioCercaLAnnoPrima() throws Exception {
        NO_GetDettaglioTest.verifica(dir, "NO_GetDettNew", "%010d%-16s%-20s%-64s", new String[]{"0023260001"},
                "23260001 RSSMRA70A01H501S 4900100001 7010000011 12-2008",
                "23260001 VRDLGU75B12F205X 4900100002 7010000012 12-2008",
                "23260001 BNCGPP80C23L219K 4900100003 7010000013 12-2008");
    }
}
