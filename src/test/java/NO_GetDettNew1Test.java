/*
 * Runs NO_GetDettNew1 through NO_GetDettaglioTest.verifica with a 128-character file-name field.
 * The inputs cover found transmissions, one above the int range, one in elaborazione, one unknown
 * and an 8-character line.
 */
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NO_GetDettNew1Test {
    @TempDir File dir;

    @Test
    public void dettaglioPerMatricolaECompetenza() throws Exception {
        NO_GetDettaglioTest.verifica(dir, "NO_GetDettNew1", "%010d%-16s%-20s%-128s", new String[]{"0023270006", "3000000001", "0023270007", "0099999999", "00232700"},
                "23270006 GRCMTT83L08F839H 4900600001 7060000011 02-2009",
                "23270006 PRNSLV71C62A662R 4900600002 7060000012 02-2009",
                "23270006 LMBDVD69E30D969U 4900600003 7060000013 02-2009",
                "3000000001 PLLGNN60A01H501U 4901000001 7100000011 04-2009");
    }
}
