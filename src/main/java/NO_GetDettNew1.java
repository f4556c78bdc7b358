/*
 * Reads a list of ten-character IDs, runs web searches for each one through form posts, and
 * collects fixed-width result records plus saved PDF files into a working directory. main checks
 * the parameters and calls u.autentica before any search. It loads the IDs with popolainput, then
 * walks each search's result rows. For each matching row it calls recuperadettaglio, which pages
 * through a first grid to collect String[2] pairs. For each pair it calls recuperadettaglio1,
 * which pages through a second grid, downloads a PDF per row and returns one text record per row.
 * The NO_Uniuty instance built in main holds the shared paths, form fields and progress widgets
 * used by all three methods. Every record is written to the acbl file at the end, and each exit
 * path writes a coded message to the esito file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds only static members; the working paths live on the NO_Uniuty instance passed between the
 * methods.
 */
public class NO_GetDettNew1 {
    
/**
 * Exit codes: 1 bad parameters, 2 missing input file, 3 no valid IDs, 4 u.autentica failed, 7
 * output write failed, 0 success.
 */
public static void main (String args[]) {
    
    NO_GenUty g = new NO_GenUty();
    
    /***************************Controllo e decodifica parametri**********************/
    Map rigacomando = g.controlloparametri(args, 
            "Utilizzo : GetDettNew1 USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
        // u.esito is not built yet here, so this error goes to the bare name "esito" instead of a
        // path inside the directory.
        if (rigacomando==null) {
            g.scrivierrore("01|Errore parametri riga di comando","esito");
            System.exit(1);
                             } 
        // La password non viene mostrata a video
        Map stampa = new TreeMap(rigacomando);
        // Only the TreeMap copy is masked, so rigacomando still holds the real password used by
        // u.autentica below.
        stampa.put("PASSWORD","***");
        System.out.println(stampa.toString());
    /***************************Inizializzazioni**************************************/    
    // se abilitati inizializza log apache
      if (Integer.parseInt(rigacomando.get("DEBUG").toString())==1) {
      // DEBUG must parse as an integer, and only the value 1 enables this logging. The properties
      // are set before any HTTP call in this file.
      System.setProperty("org.apache.commons.logging.Log",
        "org.apache.commons.logging.impl.SimpleLog");
      System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");    
             }
    // caricamento variabili 
    NO_Uniuty u = new NO_Uniuty();    
         // carica direttorio e file temporaneo  
        u.dirtemp=rigacomando.get("DIR").toString();
        // u.recuperarighe later reads the search results from this file.
        u.filetemp=u.dirtemp + FS + "temphtml";
         // carica file di comunicazione
        u.dacbl=u.dirtemp + FS + u.dacbl;
        // acbl and esito, like dacbl, start as bare names and become full paths inside the
        // directory given on the command line.
        u.acbl=u.dirtemp + FS + u.acbl;
        u.esito=u.dirtemp + FS + u.esito;      
        // inizializza proxy
      if (rigacomando.get("PROXYH").toString().length() > 0) {
          // rigacomando must contain PROXYH even when no proxy is wanted, as an empty string, or
          // the toString call above fails.
          u.impostaproxy(rigacomando.get("PROXYH").toString(),
                         rigacomando.get("PROXYP").toString());
                                                             } 
      // The existence check keeps a missing file apart from an empty one; popolainput would return
      // an empty list in both cases.
      File testcbl = new File(u.dacbl);
      if (testcbl.exists()==false) {
                             g.scrivierrore("02|File parametri non esistente",u.esito);
                             System.exit(2);
                                   }       
      // Each map holds a single key, ID, taken from one ten-character input line.
      List<Map> elementi = popolainput(u.dacbl);
    // An empty list also results when reading the file failed, because popolainput swallows the
    // exception.
    if (elementi.isEmpty()) {
                                g.scrivierrore("03|Nessuna operazione da eseguire",u.esito);
                                System.exit(3);
                            }
   
      // The window is shown only after the input has been validated.
      u.setVisible(true);
      u.jLabel1.setText("Accesso sito INPS");
    
      if (u.autentica(rigacomando.get("USER").toString(), rigacomando.get("PASSWORD").toString()) == false) {
                                g.scrivierrore("04|Errore Autenticazione",u.esito);    
                                u.dispose();
                                System.exit(4);
                                      }
      
      u.jLabel1.setText("Scarico Dettaglio");
            
      // elementi is not empty here, so the division is safe. Integer division: with 3 IDs inc is
      // 33 and the bar ends at 99; with more than 100 IDs inc is 0.
      int inc = 100 / elementi.size();
      int i = 0;
      List nvps = null;
      List ritorno = null;
      List matricole = null;
      List uscita = new ArrayList();
      List dm10 = null;
      
      
    for (Iterator it = elementi.iterator(); it.hasNext();) {
        Map elemento = (Map)it.next();        
        u.jLabel1.setText("Init Pratica : " + elemento.get("ID").toString());        
        // A new list for each ID keeps rows from earlier IDs from being processed again.
        ritorno = new ArrayList();
        // The first search always sends the literal values "2009" and "1" together with the ID,
        // whatever that ID is.
        nvps = u.inizializzaricerca("2009", "1", elemento.get("ID").toString(),u.mainfind,u.hidden,0);
        HttpPost httpost = u.generapost(u.mainfind, nvps);
        HttpResponse response = u.eseguimetodopost(httpost);
        u.seguiredirect(response);
        // Each row map must carry ID, R3, R3POST and AZIONE, which the loop below reads.
        ritorno.addAll(u.recuperarighe(u.filetemp, 1));
        if (!ritorno.isEmpty()) {    
        // The same list is passed to recuperadettaglio for every row of this element, and
        // recuperadettaglio adds the button coordinates to a copy of it.
        nvps = u.inizializzaricerca("","","","",u.hidden,1);
        for (Iterator it1 = ritorno.iterator(); it1.hasNext();) {
            Map riga = (Map)it1.next();
            String pratica = riga.get("ID").toString();
            // This matches only a Boolean true; a string "true" does not match, and a missing R3
            // throws.
            if (riga.get("R3").equals(true)) {                
                u.jLabel1.setText("Dettaglio : " + elemento.get("ID").toString());
                // The row's own ID (pratica) is passed, not the input ID shown in the label.
                matricole = recuperadettaglio(nvps, riga.get("R3POST").toString(), 
                                    u, g, pratica, riga.get("AZIONE").toString());
                
                if (matricole.isEmpty())
                    continue;
            // matricole is not empty here because of the continue above. Example: 3 entries give
            // 33.33, rounded to 33, 67 and 100, so the last entry always reaches 100.
            float matinc = 100f / matricole.size();
            
            for (int jj=0;jj < matricole.size();jj++) {
                u.jProgressBar1.setValue(Math.round((jj + 1) * matinc));
                // Each entry is {matricola, competenza} as built by recuperadettaglio.
                String[] damatricole = (String[])matricole.get(jj);
                int tenta=0;
                // al massimo 50 tentativi per matricola
                while(++tenta <= 50) {
                    // For example, try 7 shows "(07)", with the matricola padded to 25 characters.
                    u.jLabel1.setText(String.format("DM10 : %-25s (%02d)", damatricole[0], tenta));
                dm10 = recuperadettaglio1(u, pratica, damatricole[0], damatricole[1]);
                if (!dm10.isEmpty()) {
                    uscita.addAll(dm10);
                    break;
                              }
                }
            }
            } 
             
         }
            
        
        // The bar moves once per ID, whether or not any rows were found.
        u.jProgressBar1.setValue((i+1) * inc);
        
                          } else {    
            u.jProgressBar1.setValue((i+1) * inc);                 
           
             }
        
        i++;
        
    }
    // u.spegni runs after every ID has been processed and before the output is written.
    u.spegni();
        
    // uscita holds the fixed-width strings built in recuperadettaglio1.
    if (g.scriviuscita(uscita, u.acbl)==false) {
       g.scrivierrore("07|Errore scrittura file uscita (acbl)",u.esito);
       u.dispose();
       System.exit(7);
                  }
    
    g.scrivierrore("00|Operazione eseguita correttamente",u.esito);
    u.dispose();
    u=null; g=null;
    System.exit(0);
}

                  
 /**
  * Returns one map per line that is exactly 10 characters long. On any exception it prints the
  * trace and returns an empty list, dropping records already read.
  */
 public static ArrayList popolainput(String nomefilein) {
        ArrayList Records = new ArrayList();
        String la = null;
        Map Mappa = null;
        BufferedReader in;
        try {
           in = new BufferedReader(new FileReader(nomefilein));
           la = in.readLine();
                 while (la != null) {
                 
                 // Other lengths are skipped and only the length is printed. A 9-character line is
                 // rejected even if it is a valid ID.
                 if (la.length()!=10) {
                                      System.out.println("Record Scartato : " + la.length());
                                      la = in.readLine();
                                      continue;
                                          } else {
                                                     Mappa = new TreeMap();
                                                     //metti ID
                                                     Mappa.put("ID" , la.substring(0, 10).trim());
                                                             }
                  // Mappa is always a fresh map here, because rejected lines jump back before
                  // reaching this add.
                  Records.add(Mappa);
                  //carica una riga alla volta
                  la = in.readLine();
                                   }
                 in.close();
        } catch (Throwable t){
                t.printStackTrace();
                return new ArrayList();
                       }
        return Records;
    }

 /**
  * Posts a press of the button named by entita to azione, then reads gridDettaglio page by page.
  * Rows of seven or more cells give {cell 1, cell 2}. A non-200 post returns an empty list and
  * drops earlier pages; a missing table or form returns the rows collected so far.
  */
 public static List recuperadettaglio (List nvps, String entita, NO_Uniuty u,
                                NO_GenUty g, String pratica, String azione) {
    HttpResponse response;
    HttpEntity entity;
    Source s;
    List ritorno = new ArrayList();
    Element tabella;
    Element form;
    Element avanti;
    // imposta pulsante premuto
    nvps = new ArrayList(nvps);
    // Coordinates .x and .y of 1 reproduce an HTML image-button click at point (1,1).
    nvps.add(new BasicNameValuePair(entita + ".x", "1"));
    nvps.add(new BasicNameValuePair(entita + ".y", "1"));
    HttpPost httpost = u.generapost(azione, nvps);
    response = u.eseguimetodopost(httpost);
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        return new ArrayList();
    }
    /*** Legge la risposta e recupera i flussi */
    boolean ciclo = true;
    int pagina = 1;
    
    int inc=0;
    // Each pass parses the response currently held; a next-page post replaces it before the
    // following pass.
    while(ciclo) {
    u.jLabel1.setText("Parse 1 : " + pratica + " Pagina : " + String.format("%02d", pagina));
    // The bar restarts at 0 on each page and then rises by inc for each data row.
    u.jProgressBar1.setValue(0);
    entity = response.getEntity();
    s = null;
    try {s = new Source(entity.getContent());}
        catch (Throwable t) {t.printStackTrace();u.chiamaerrore(6);}
    tabella = null; form=null;        
    // recupera il form principale
    form = s.getElementById("aspnetForm");
    tabella = s.getElementById("ctl00_ContentPlaceHolder1_gridDettaglio");
    azione = null;
    if (form != null) {
        // azione now points at the page's own form action, so the next-page post goes there
        // instead of to the caller's URL.
        azione = u.basefind + form.getAttributeValue("action");
    } 
    if ((tabella==null) || (form==null)) {return ritorno;}
    // Hidden fields are read again from each page, so the next-page post carries that page's form
    // state.
    Map mhidden = u.recuperahidden(form);
    List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
    for (Iterator it = mhidden.keySet().iterator(); it.hasNext(); ) {
                    String chiave = it.next().toString();
                    nvps1.add(new BasicNameValuePair(chiave,mhidden.get(chiave).toString()));
          }
    List<Element> righe = tabella.getAllElements("tr");
    if (righe.size() - 1 > 0) {
        // One row is left out of the count; with 11 rows inc is 10.
        inc = 100 / (righe.size() - 1);
    }
    String matricola=null, competenza=null;
    for (Iterator it = righe.iterator(); it.hasNext();) {
        Element riga = (Element)it.next();
        List<Element> colonne = riga.getAllElements("td");
        // Rows with fewer than seven td cells, such as header rows, are skipped.
        if (colonne.size() < 7) {
            continue;
        }
        u.jProgressBar1.setValue(u.jProgressBar1.getValue() + inc);
        matricola = colonne.get(1).getTextExtractor().toString().trim(); 
        competenza = colonne.get(2).getTextExtractor().toString().trim();
        // Rows with no matricola, or with a competenza that is empty or "-", are not returned.
        if (matricola.equals("")||competenza.equals("-")||competenza.equals("")) continue;
        String[] arr = {matricola, competenza};
        ritorno.add(arr);
            
    }
    avanti = null;
    avanti = s.getElementById("ctl00_ContentPlaceHolder1_pbDettaglioAvanti");
    if (avanti != null) {
        // The presence of a disabled attribute stops paging, whatever its value.
        if (avanti.getAttributeValue("disabled") != null) {
                    //impossibile andare avanti                
                    ciclo = false;
        } else {
                    List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                    nvps2.addAll(nvps1);
                    nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString() + ".x", "1"));
                    nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString() + ".y", "1"));
                    // effettua chiamata post per ottenere la pagina successiva
                    httpost = u.generapost(azione, nvps2);
                    response = u.eseguimetodopost(httpost);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                   return new ArrayList();
                       }
                 }
                   
            } else ciclo = false;
    pagina      = pagina + 1;   
    
    }
    return ritorno;
}

 /**
  * Loads u.ricdm10, then posts a search for the given year, month and matricola. For each result
  * row of nine or more cells it clicks the input in cell 7 to read lblCodFis, clicks the input in
  * cell 8 to save the reply as a PDF, and adds one record, paging while the next button is
  * enabled.
  */
 private static List recuperadettaglio1 (NO_Uniuty u, String pratica, String matricola, String competenza) {
HttpGet httpget = u.generaget(u.ricdm10);
    HttpResponse response = u.eseguimetodoget(httpget);
    HttpEntity entity = null;
    String azione;
    Source s=null;
    Element form;
    List ritorno = new ArrayList();
     
    try {
      entity = response.getEntity();
      // A reply with no body gives an empty list.
      if (entity == null) return ritorno;
        s = new Source(entity.getContent());
        } 
      catch (Throwable t) {t.printStackTrace();
                           u.chiamaerrore(6);
                          }
    
    /*** Legge la risposta e recupera il form */
    form = s.getElementById("aspnetForm");
    azione = null;
    if (form != null) {
        azione = u.basefind + form.getAttributeValue("action");
        Map mhidden = u.recuperahidden(form);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (Iterator it = mhidden.keySet().iterator(); it.hasNext(); ) {
                    String chiave = it.next().toString();
                    nvps.add(new BasicNameValuePair(chiave,mhidden.get(chiave).toString()));
          }
        String[] adata = competenza.split("-");
        // competenza is expected as "month-year": "03-2009" gives month "3" (format then trim
        // drops the padding) and year "2009".
        String intero = String.format("%2d",Integer.parseInt(adata[0])).trim();
        // imposta dati ricerca
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddAnnoFlussi",adata[1]));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddMeseFlussi", intero));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtMatricola",matricola));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.x","1"));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.y","1"));
        
        HttpPost httpost = u.generapost(azione, nvps);
        response = u.eseguimetodopost(httpost);
        boolean ciclo = true;
        Element div=null, avanti=null;
        Element table=null;
        while (ciclo) {
                // Each pass passes the current response to seguiredirect1 and works on what it
                // returns.
                response = u.seguiredirect1(response);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    try {
                    HttpEntity HTMLErrore = response.getEntity();
                    // The error body is consumed before returning so the connection can be
                    // released.
                    HTMLErrore.consumeContent();
                    } catch (Throwable t) {t.printStackTrace();u.chiamaerrore(6);}
                    return new ArrayList();
                                                                     }
                try {
                    entity = response.getEntity();
                    if (entity == null) return ritorno;
                    s = new Source(entity.getContent());
                    } catch (Throwable t) {t.printStackTrace();u.chiamaerrore(6);}
                // svuota dati
                form = null; div=null; avanti=null;
                // legge la pagina ed il form
                form = s.getElementById("aspnetForm");
                if (form != null) {
                    azione = u.basefind + form.getAttributeValue("action");
                } else {
                return ritorno;
                }
                // Without panelDM, or without gridDM inside it, the records collected so far are
                // returned.
                div = s.getElementById("ctl00_ContentPlaceHolder1_panelDM");
                if (div == null) return ritorno;
                Source s1 = div.getSource();
                table = s1.getElementById("ctl00_ContentPlaceHolder1_gridDM");
                if ((table==null) || (form==null)) {return ritorno;}
                // These hidden fields, taken from the grid page, are reused for every row post on
                // this page and for the next-page post.
                mhidden = u.recuperahidden(form);
                List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
      for (Iterator it = mhidden.keySet().iterator(); it.hasNext(); ) {
                    String chiave = it.next().toString();
                    nvps1.add(new BasicNameValuePair(chiave,mhidden.get(chiave).toString()));
      }
        // cicla sulle righe di dettaglio recuperate
                int inc=0;
                List<Element> righe = table.getAllElements("tr");
                if (righe.size()-1>0)
                inc = 100 / (righe.size() - 1);
                for (Iterator it = righe.iterator();it.hasNext();) {
                      Element riga = (Element)it.next();
                      List<Element> colonne = riga.getAllElements("td");
                      // Rows with fewer than nine cells are skipped; each kept row must have an
                      // input in cells 7 and 8, or get(0) throws.
                      if ((colonne.size() < 9)) continue;
                      
      // Recupera i dati del dettaglio
                Element idett = colonne.get(7).getAllElements("input").get(0);
                String pdid = idett.getAttributeValue("name");
                List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                nvps2.addAll(nvps1);
                nvps2.add(new BasicNameValuePair(pdid + ".x", "1"));
                nvps2.add(new BasicNameValuePair(pdid + ".y", "1"));
                // Every row post sends sTrova with an empty value.
                nvps2.add(new BasicNameValuePair("sTrova",""));
                httpost = u.generapost(azione, nvps2);
                response = u.eseguimetodopost(httpost);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return new ArrayList();
                }
                entity = response.getEntity();
                Element span;
                String codfis;
                // codfis stays empty when there is no body or no lblCodFis span, giving names such
                // as "123__7.pdf".
                codfis = "";
                if (entity != null) {
                    try {s1 = new Source(entity.getContent());}
                    catch (Exception ex) {ex.printStackTrace();return new ArrayList();}
                    span = s1.getElementById("ctl00_ContentPlaceHolder1_lblCodFis");
                    if (span != null) {
                        codfis = span.getTextExtractor().toString().trim();
                    }
                }
      // Recupera il pdf            
                Element ipdf = colonne.get(8).getAllElements("input").get(0);
                String pipdf = ipdf.getAttributeValue("name");
                nvps2 = new ArrayList<NameValuePair>();
                nvps2.addAll(nvps1);
                nvps2.add(new BasicNameValuePair(pipdf + ".x", "1"));
                nvps2.add(new BasicNameValuePair(pipdf + ".y", "1"));
                nvps2.add(new BasicNameValuePair("sTrova",""));
                httpost = u.generapost(azione, nvps2);
                response = u.eseguimetodopost(httpost);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return new ArrayList();
                }
                entity = response.getEntity();            
                String poscon = colonne.get(2).getTextExtractor().toString().trim();
                // Example: pratica "123", codfis "ABC", poscon "7" give dirtemp + FS +
                // "123_ABC_7.pdf".
                String nomefile = u.dirtemp + FS + pratica.trim() + "_" + codfis + "_" + 
                            poscon + ".pdf";
                if (entity != null) {
                    try {u.scrivicorpo(nomefile, entity);}
                        catch (Exception ex) {ex.printStackTrace();return new ArrayList();}
                }
                // Layout: pratica as a zero-padded 10-digit number ("123" gives "0000000123"),
                // then codfis padded to 16, poscon to 20 and the file name to 128. Padding sets
                // only minimum widths, so longer values are not cut. pratica must be numeric.
                ritorno.add(String.format("%010d%-16s%-20s%-128s", Long.parseLong(pratica.trim()), codfis, poscon, nomefile));
        
                      }
        // Paging continues only when the enabled-button branch below sets ciclo back to true.
        ciclo=false;    
            
        // The next button is looked up in s, the grid page, not in the replies to the row posts.
        avanti = s.getElementById("ctl00_ContentPlaceHolder1_pbAvanti");
            if (avanti != null) {
                if (avanti.getAttributeValue("disabled") != null) {
                    //impossibile andare avanti                
                    ciclo = false;
                } else {
                    ciclo = true;
                    List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                    nvps2.addAll(nvps1);
                    nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString() + ".x", "1"));
                    nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString() + ".y", "1"));
                    // effettua chiamata post per ottenere la pagina successiva
                    httpost = u.generapost(azione, nvps2);
                    response = u.eseguimetodopost(httpost);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                   return new ArrayList();
                       }
                 }
                   
            } else {
                    ciclo = false;
                   }
            }
           
    } else {return ritorno;}
    return ritorno;
    }

/**
 * Path separator used to build every file path in this class.
 */
private static String FS = File.separator;    
}
