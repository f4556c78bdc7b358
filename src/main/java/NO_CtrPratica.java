/*
 * Runs a batch of searches. After the same argument parsing and path setup as the password check,
 * it reads fixed-width records from the dacbl file and logs in once. Each record's year, month and
 * number go to the NO_Uniuty search calls, and the row maps they return are collected. The rows
 * are then written as fixed-width lines to the acbl file. Every outcome goes to the esito file as
 * a two-digit code with text, and the process exits with that same number: 1 bad arguments, 2
 * missing input file, 3 no usable records, 4 failed login, 7 output write error, 0 success.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class NO_CtrPratica {

    private static String FS=File.separator;

    public static void main(String[] args) {
        NO_GenUty g=new NO_GenUty();
        Map rigacomando=g.controlloparametri(args,"Utilizzo : CtrPratica USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
        if (rigacomando==null){
            g.scrivierrore("01|Errore parametri riga di comando","esito");
            System.exit(1);
                             }
        // La password non viene mostrata a video
        Map stampa=new TreeMap(rigacomando);
        stampa.put("PASSWORD","***");
        System.out.println(stampa.toString());
        if (Integer.parseInt(rigacomando.get("DEBUG").toString())==1){
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
                                                                         }
        NO_Uniuty u=new NO_Uniuty();
        u.dirtemp=rigacomando.get("DIR").toString();
        u.filetemp=u.dirtemp+FS+"temphtml";
        u.dacbl=u.dirtemp+FS+u.dacbl;
        u.acbl=u.dirtemp+FS+u.acbl;
        u.esito=u.dirtemp+FS+u.esito;
        if (rigacomando.get("PROXYH").toString().length() > 0) u.impostaproxy(rigacomando.get("PROXYH").toString(),rigacomando.get("PROXYP").toString());
        // Checked before login, so a missing input file fails with code 2 without contacting the
        // site.
        File testcbl=new File(u.dacbl);
        if(!testcbl.exists()) {
                             g.scrivierrore("02|File parametri non esistente",u.esito);
                             System.exit(2);
                              }
        List<Map> elementi=popolainput(u.dacbl);
        // popolainput also returns an empty list on a read error, so that case is reported as code
        // 3 as well; past this check size is at least 1.
        if (elementi.isEmpty()){
                                g.scrivierrore("03|Nessuna operazione da eseguire",u.esito);
                                System.exit(3);
                               }
        u.setVisible(true);
        u.jLabel1.setText("Accesso sito INPS");
        if (!u.autentica(rigacomando.get("USER").toString(),rigacomando.get("PASSWORD").toString())) {
                                                                                                      g.scrivierrore("04|Errore Autenticazione",u.esito);
                                                                                                      u.dispose();
                                                                                                      System.exit(4);
                                                                                                     }
        u.jLabel1.setText("Controllo Pratiche");
        // Integer division: with 3 records the bar steps by 33 and ends at 99, and with more than
        // 100 records inc is 0 and the bar stays still.
        int inc=100/elementi.size();
        int i=0;
        List<Map> ritorno=new ArrayList<Map>();
        for (Map elemento : elementi){
                                      // For each record, rows from recuperarighe are added before
                                      // those from cicloavanti, and records keep their input order
                                      // in ritorno.
                                      List nvps=u.inizializzaricerca(elemento.get("ANNO").toString(),elemento.get("MESE").toString(),elemento.get("PRATICA").toString(),u.mainfind,u.hidden,0);
                                      /* Eseguo Ricerca  */
                                      HttpPost httpost=u.generapost(u.mainfind,nvps);
                                      HttpResponse response=u.eseguimetodopost(httpost);
                                      u.seguiredirect(response);
                                      ritorno.addAll(u.recuperarighe(u.filetemp,0));
                                      ritorno.addAll(u.cicloavanti(u.filetemp,u.httpclient,u.basefind,u.hidden,0));
                                      u.jProgressBar1.setValue((++i)*inc);
                                     }
        u.spegni();
        if (!g.scriviuscita(creauscita(ritorno),u.acbl)) {
                                                          g.scrivierrore("07|Errore scrittura file uscita (acbl)",u.esito);
                                                          u.dispose();
                                                          System.exit(7);
                                                         }
        g.scrivierrore("00|Operazione eseguita correttamente",u.esito);
        u.dispose();

        u=null;
        g=null;
        System.exit(0);
   }

  /**
   * Each line must be exactly 16 characters: columns 0-3 are ANNO, 4-5 MESE and 6-15 PRATICA, each
   * trimmed. For example, "201107      4567" gives "2011", "07" and "4567". Any exception while
   * reading drops all records and returns an empty list.
   */
  public static ArrayList popolainput(String nomefilein){
        ArrayList Records=new ArrayList();
        BufferedReader bufferedreader=null;
    try{
        bufferedreader=new BufferedReader(new FileReader(nomefilein));
        for (String linea = bufferedreader.readLine(); linea != null; linea = bufferedreader.readLine()) {
                                                                                                   // A line of any other length is skipped, and only
                                                                                                   // its length is printed.
                                                                                                   if (linea.length() != 16) System.out.println("Record Scartato : " + linea.length());
                                                                                                   else {
                                                                                                         Map Mappa=new TreeMap();
                                                                                                         Mappa.put("ANNO",linea.substring(0,4).trim());
                                                                                                         Mappa.put("MESE",linea.substring(4,6).trim());
                                                                                                         Mappa.put("PRATICA",linea.substring(6,16).trim());
                                                                                                         Records.add(Mappa);
                                                                                                        }
                                                                                               }
        bufferedreader.close();
        return Records;}
    catch(Throwable throwable){throwable.printStackTrace();return new ArrayList();}
                                 }
   /**
    * Turns each row map into one line: ID zero-padded to 10 digits, the DATARIC timestamp
    * reordered as year, month, day, hour, minute, second, STATO left-aligned in 50 columns, then
    * one digit each for R1 and R2. That is 76 characters when STATO fits; longer text is kept
    * whole and widens the line. A non-numeric ID or a DATARIC not shaped "d/m/y h.m.s" throws, and
    * nothing here catches it.
    */
   public static List creauscita(List<Map> lista){
        List ritorno=new ArrayList();
        for (Map mappa : lista){
                                    String uscita="";
                                    uscita+=String.format("%010d", Long.parseLong(mappa.get("ID").toString().trim()));
                                    // The date part before the first space is split on "/" and the
                                    // time part on ".", so "5/3/1 9.7.1" becomes 00010305090701.
                                    String ggmmaa[]=mappa.get("DATARIC").toString().trim().split(" ")[0].split("/");
                                    String hhmmss[]=mappa.get("DATARIC").toString().trim().split(" ")[1].split("\\.");
                                    uscita+=String.format("%04d", Integer.parseInt(ggmmaa[2]));
                                    uscita+=String.format("%02d", Integer.parseInt(ggmmaa[1]));
                                    uscita+=String.format("%02d", Integer.parseInt(ggmmaa[0]));
                                    uscita+=String.format("%02d", Integer.parseInt(hhmmss[0]));
                                    uscita+=String.format("%02d", Integer.parseInt(hhmmss[1]));
                                    uscita+=String.format("%02d", Integer.parseInt(hhmmss[2]));
                                    uscita+=String.format("%-50s",mappa.get("STATO").toString().trim());
                                    // Only a Boolean true gives "1"; a String "true" gives "0".
                                    if (mappa.get("R1").equals(true)) uscita+="1";else uscita+="0";
                                    if (mappa.get("R2").equals(true)) uscita+="1";else uscita+="0";
                                    ritorno.add(uscita);
                                }
        return ritorno;
                                                       }
}
