/*
 * Checks a username and password from the command line. NO_GenUty parses the arguments, and they
 * are printed with the password masked. The NO_Uniuty object gets its working files placed in the
 * given directory and an optional proxy, and then autentica is called. The result is written to
 * the esito file as "00|OK" or "04|KO" and becomes exit code 0 or 4. Bad arguments write "01|..."
 * to a file named esito in the current directory and exit with 1.
 */
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class NO_Chkpwd {
    private static String FS=File.separator;

    public static void main(String[] args) {
        NO_GenUty g=new NO_GenUty();
        Map rigacomando=g.controlloparametri(args,"Utilizzo : Chkpwd USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
        if (rigacomando==null){
            g.scrivierrore("01|Errore parametri riga di comando","esito");
            System.exit(1);
                             }
        // La password non viene mostrata a video
        Map stampa=new TreeMap(rigacomando);
        stampa.put("PASSWORD","***");
        System.out.println(stampa.toString());
        // controlloparametri stores DEBUG only as "0" or "1", so parseInt cannot fail here; "1"
        // turns on HttpClient debug logging.
        if (Integer.parseInt(rigacomando.get("DEBUG").toString())==1){
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
                                                                         }
        NO_Uniuty u=new NO_Uniuty();
        u.setVisible(true);
        u.jLabel1.setText("Controllo Credenziali");
        u.dirtemp=rigacomando.get("DIR").toString();
        u.filetemp=u.dirtemp+FS+"temphtml";
        u.dacbl=u.dirtemp+FS+u.dacbl;
        u.acbl=u.dirtemp+FS+u.acbl;
        u.esito=u.dirtemp+FS+u.esito;
        if (rigacomando.get("PROXYH").toString().length() > 0) u.impostaproxy(rigacomando.get("PROXYH").toString(),rigacomando.get("PROXYP").toString());
        u.jProgressBar1.setValue(50);
        String serrore="00|OK";
        int ierrore=0;
        if(!u.autentica(rigacomando.get("USER").toString(),rigacomando.get("PASSWORD").toString())) {
            serrore="04|KO";
            ierrore=4;
                                              }
        u.jProgressBar1.setValue(100);
        g.scrivierrore(serrore,u.esito);
        u.dispose();
        u=null;
        g=null;
        System.exit(ierrore);
    }

}
