/*
 * Downloads detail records and PDF documents from a remote ASP.NET site for a list of
 * ten-character IDs, then writes one fixed-width line per downloaded document to an output file.
 * main validates the arguments, reads the IDs with popolainput, logs in and runs one search per
 * ID. For each result row flagged R3, recuperadettaglio pages through a detail grid to collect
 * codes, and recuperadettaglio1 then pages through a second grid to fetch a tax code and a PDF for
 * each matching code. Every outcome ends with a numbered status line written through scrivierrore
 * and a matching process exit code.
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

public class NO_GetDettNew
{
    /**
     * Exit codes follow the status prefixes: 1 bad arguments, 2 missing parameter file, 3 nothing
     * to process, 4 login failure, 7 output write failure, 0 success. The steps must run in this
     * order, because the file paths and the window used later are set up in the earlier steps.
     */
    public static void main(String args[])
    {                   
        // istanzia e inizializza le utility
        NO_GenUty g =   new NO_GenUty();
        
        //effettua controlli sui parametri di impostazione programma
        Map rigacomando = g.controlloparametri(args,"Utilizzo : GetDettNew USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");  
        // A null map means the arguments were rejected. u.esito is not built yet at this point, so
        // the error goes to a bare "esito" target instead of the file inside DIR.
        if(rigacomando==null)
        {//errore nei parametri di input
            g.scrivierrore("01|Errore parametri riga di comando","esito");
            System.exit(1);
        }   

        // La password non viene mostrata a video
        Map stampa = new TreeMap(rigacomando);
        // The masking is done on a copy, so rigacomando still holds the real password that
        // autentica reads later.
        stampa.put("PASSWORD","***");
        System.out.println(stampa.toString());   
         // abilita i messaggi di debug di HTTP client
        if(Integer.parseInt(rigacomando.get("DEBUG").toString())==1)
        {
            // These properties are set before NO_Uniuty is constructed, so they are already in
            // place when its HTTP client code runs.
            System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        }
        
        //istanzia e inizializza le librerie per la gestione della connessione internet
        NO_Uniuty u= new NO_Uniuty();  
        //imposta le variabili specifiche del programma
        u.dirtemp=rigacomando.get("DIR").toString();
        // dacbl, acbl and esito start out as bare file names inside u and are prefixed with DIR
        // here. Running this block a second time would prefix them twice.
        u.filetemp=u.dirtemp+ FS +"temphtml";
        u.dacbl=u.dirtemp+ FS + u.dacbl;
        u.acbl=u.dirtemp+ FS + u.acbl;
        u.esito=u.dirtemp+ FS + u.esito;
        
        // An empty PROXYH means no proxy. The key must still be present, because toString is
        // called on its value.
        if(rigacomando.get("PROXYH").toString().length()>0)
        { //se presente imposta il proxy
                u.impostaproxy(rigacomando.get("PROXYH").toString(),rigacomando.get("PROXYP").toString());
        }
        //controllo esistenza file parametri     
        File testcbl=new File(u.dacbl);
        if(!testcbl.exists())
        {
            g.scrivierrore("02|File parametri non esistente",u.esito);
            System.exit(2);
        } 
        // estrai elenco da trattare
        List<Map> elementi =  NO_GetDettNew.popolainput(u.dacbl);
        // popolainput also returns an empty list when reading fails, so I/O errors end up here as
        // status 03 as well.
        if(elementi.isEmpty())
        {
            g.scrivierrore("03|Nessuna operazione da eseguire",u.esito);
            System.exit(3);
        }  
        //mostra la finestra grafica con la barra di progresso
        u.setVisible(true);
          u.jLabel1.setText("Accesso sito INPS");
          
          
            //effettua l'autenticazione sul sito dell'INPS
        if(!u.autentica(rigacomando.get("USER").toString(),rigacomando.get("PASSWORD").toString()))
        {// se fallito esci
            g.scrivierrore("04|Errore Autenticazione",u.esito);
            u.dispose();
            System.exit(4);
        }
        u.jLabel1.setText("Scarico Dettaglio");
        // elementi is not empty here, so the division is safe. With 3 IDs inc is 33 and the bar
        // stops at 99. With more than 100 IDs inc is 0 and the bar stays at zero.
        int inc=100/elementi.size();
        int i=0;
        List uscita = new ArrayList();
        
        Iterator iel=elementi.iterator();
        HttpPost httpost=null;
        HttpResponse response=null;
        List nvps=null;

        while(iel.hasNext())
        { 
            Map elemento=(Map)iel.next();
            
            u.jLabel1.setText("Init Pratica : "+elemento.get("ID").toString());
            
            // Mi preparo a recuperare i dati da parsare
            List ritorno = new ArrayList();
            
            // First search for this ID, using the fixed arguments "2009" and "1" and mode 0
            // against the mainfind URL. The resulting page goes to filetemp, and recuperarighe
            // reads the rows from there.
            nvps = u.inizializzaricerca("2009", "1", elemento.get("ID").toString(),u.mainfind,u.hidden,0);
            // prepara metodo post
            httpost = u.generapost(u.mainfind,nvps);
            //Esegui post
            response=u.eseguimetodopost(httpost);
    
            //Controllo cambio URL Redirect
            u.seguiredirect(response);
            
            // recupera le righe dalla pagina
            ritorno.addAll(u.recuperarighe(u.filetemp,1));
          
            // No rows means the ID was not found. The progress bar still advances, so it stays in
            // step with the count of IDs processed.
            if(ritorno.isEmpty())
            {// passa oltre nella prossima ricerca la pratica non esiste
                  i++;
                  u.jProgressBar1.setValue(i*inc);
                  continue;
            }
            //prepara un inpusto di post utilizzabile con tutte le chiamate
            List nvps1=u.inizializzaricerca("","","","",u.hidden,1);
            
            //ciclo sulla pagine risultato
            Iterator iter=ritorno.iterator();
            while(iter.hasNext())
            {//estraggo una riga alla volta
                Map riga=(Map)iter.next();
                //se l'azione è per R3 recupera il dettaglio
                String pratica=riga.get("ID").toString();
                
                // The R3 value is compared with Boolean true. A String "true" would not match, and
                // the row would be skipped.
                if(riga.get("R3").equals(true))
                {//estrai dettagli
                    u.jLabel1.setText("Dettaglio : "+elemento.get("ID").toString());
                    // The arguments are passed in this order: the R3POST value is the button name
                    // that gets .x/.y appended, and AZIONE is the URL that is posted to.
                    List matricole=recuperadettaglio(nvps1,riga.get("R3POST").toString(),u,g,pratica,riga.get("AZIONE").toString());
                    // If no codes are found, only this row is skipped. The other rows of the same
                    // ID are still processed.
                    if(matricole.isEmpty()){continue;}

                    // DATA is the exact date text that recuperadettaglio1 matches against grid
                    // cell 3. It also supplies the year and month for that search.
                    uscita.addAll(recuperadettaglio1(u, riga.get("DATA").toString(), pratica, matricole));
                    
                }
            }
         
          i++;
          u.jProgressBar1.setValue(i*inc);
        }//fine while for elementi
        // The connection is shut down before the output file is written, so a write failure
        // (status 07) happens with no session open.
        u.spegni();
        // scrivo i dati nel file di uscita, in caso di errore scrivo nel file esito
        if(!g.scriviuscita(uscita,u.acbl))
        {//errore in chiusura    
            g.scrivierrore("07|Errore scrittura file uscita (acbl)",u.esito);
            u.dispose();
            System.exit(7);
        }

        // Success is reported through the same status-writing call as the errors, with prefix 00.
        g.scrivierrore("00|Operazione eseguita correttamente",u.esito);
        u.dispose();
        u=null;
        g=null;
        System.exit(0);
    }

    /**
     * Only lines of exactly 10 characters are kept, and each becomes a map with a single "ID"
     * entry. The entry is trimmed, so "  12345678" becomes "12345678". Any Throwable throws away
     * the records read so far and returns an empty list.
     */
    public static ArrayList popolainput(String nomefilein)
    {
            ArrayList Records = new ArrayList();
            BufferedReader in = null;
            try 
            {
                in = new BufferedReader(new FileReader(nomefilein));
                String contenuto_file = in.readLine();
                while (contenuto_file != null)
                {
                        // A line of 11 characters, for example, is rejected, and only its length
                        // is printed.
                        if(contenuto_file.length()!=10)
                        {
                            System.out.println("Record Scartato : "+contenuto_file.length());
                        }else
                        {
                          Map Mappa = new TreeMap();
                          Mappa.put("ID",contenuto_file.substring(0,10).trim());
                          Records.add(Mappa);
                        }
                        contenuto_file = in.readLine();
                }
                in.close();
            } catch (Throwable t) 
            {
                t.printStackTrace();
                return new ArrayList();
            }
        return Records;
    }
    
    /**
     * Returns the trimmed first-cell text of every data row across all pages of the detail grid.
     * It opens the grid by posting entita.x and entita.y, the way an image-button click is sent. A
     * non-200 response returns an empty list, even if earlier pages were read. A missing form or
     * grid returns whatever was collected so far.
     */
    public static List recuperadettaglio(List nvps,String entita,NO_Uniuty u,NO_GenUty g, String pratica,String url)
    {//recuperare gli stati del dettaglio
        List ritorno = new ArrayList();
                    
        // Copied so the caller's shared list does not get this row's button fields.
        nvps=new ArrayList(nvps);
        nvps.add(new BasicNameValuePair(entita+".x","1"));
        nvps.add(new BasicNameValuePair(entita+".y","1"));
        HttpPost httpost = u.generapost(url,nvps);
        HttpResponse response=u.eseguimetodopost(httpost);
        if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
        {
         return new ArrayList();    
        }
      
        boolean ciclo=true;
        int pagina=1;
        int inc=0;
       // One pass per grid page. The response handled at the top of the loop is either the first
       // post or the one sent by the next-button branch below.
       while(ciclo)
       {//by pass paging ...
            u.jLabel1.setText("Parse 1 : "+pratica+" Pagina : "+String.format("%02d", pagina));
            u.jProgressBar1.setValue(0);
            
            HttpEntity e=response.getEntity();
            Source s=null;
            try
            {
                // If the page cannot be parsed, error code 6 is passed to chiamaerrore.
                s = new Source(e.getContent());
            }catch(Throwable t)
            {
                t.printStackTrace();
                u.chiamaerrore(6);
            }
            Element tabella=null;
            Element form=null;
            String azione=null;
            
            form=s.getElementById("aspnetForm");
            
            tabella=s.getElementById("ctl00_ContentPlaceHolder1_gridDettaglio");
            
            // The post target for the next page comes from the form's action attribute, prefixed
            // with basefind.
            if(form!=null)azione=u.basefind+form.getAttributeValue("action");else return ritorno;
            
            if(tabella==null||form==null)
            {
                return ritorno;
            }
            // Recupero variabili nascoste della form           
            Map mhidden=u.recuperahidden(form);
            // Prepara la lista con i parametri POST da inviare
            List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
            // All hidden form fields are sent back with the next-page post, so the server-side
            // form state carries over from one page to the next.
            Iterator iter=mhidden.keySet().iterator();
            while(iter.hasNext())
            {
                String chiave=iter.next().toString();
                nvps1.add(new BasicNameValuePair(chiave, mhidden.get(chiave).toString()));
            } 

            List<Element> righe=tabella.getAllElements("tr");
            
            // The first row is assumed to be the header. For example, 11 rows give inc 10. With a
            // single row, inc keeps its value from the previous page, which is zero on the first
            // page.
            if((righe.size()-1)>0)    
                inc=100/(righe.size()-1);
            
            Iterator iterg=righe.iterator();
            while (iterg.hasNext())
            {
                Element riga=(Element)iterg.next();
                List<Element> colonne=riga.getAllElements("td");
                // Rows with fewer than 5 cells, such as header or pager rows, are skipped and do
                // not advance the bar.
                if(colonne.size()<5)continue;
                u.jProgressBar1.setValue(u.jProgressBar1.getValue()+inc);
                ritorno.add(colonne.get(0).getTextExtractor().toString().trim());
            }
            
            // Paging continues only while the next button exists and has no disabled attribute.
            Element avanti=s.getElementById("ctl00_ContentPlaceHolder1_pbDettaglioAvanti");
            if(avanti!=null)
            {//ciclo ancora finchè prossimo abilitato
                if(avanti.getAttributeValue("disabled")!=null)
                {//bottone disabilitato, esci
                    ciclo=false;
                }else
                {//ci sono altre pagine continua a recuperare
                    ciclo=true;
                    List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                    nvps2.addAll(nvps1);
                    // Posting name.x and name.y together with the hidden fields presses the next
                    // button. The new response is parsed at the top of the next pass.
                    nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString()+".x","1"));
                    nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString()+".y","1"));
                    httpost = u.generapost(azione, nvps2);
                    response=u.eseguimetodopost(httpost);
                    if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
                    {
                      return new ArrayList();  
                    }
                }
            } else ciclo=false;
              pagina++;
       }
       return ritorno;
    }
    
    /**
     * Opens the ricdm10 page, searches for the day given in data, and walks every result page. For
     * each row whose date equals data and whose code is in matricole, it fetches the tax code and
     * saves the PDF. matricole is the caller's list, and each matched code is removed from it. Any
     * non-200 response returns an empty list, discarding the records already built.
     */
    private static List recuperadettaglio1(NO_Uniuty u,String data,String pratica,List matricole)
    {
        HttpGet httpget = u.generaget(u.ricdm10);
        HttpResponse response =u.eseguimetodoget(httpget);
        HttpEntity entity = null;
        
        Source s=null;
        List ritorno = new ArrayList();
        List<NameValuePair> nvps=new ArrayList<NameValuePair>();
        
        try
        {
            entity = response.getEntity();
            // A missing entity ends the method with an empty result.
            if (entity == null) 
            {
                return ritorno;
            }           
            s= new Source (entity.getContent());
        }catch(Throwable t)
        {
            t.printStackTrace();
            u.chiamaerrore(6);
        }          
            
            Element form=null;
            String azione=null;
            
            form=s.getElementById("aspnetForm");
            if(form!=null)
            {
                azione=u.basefind+form.getAttributeValue("action");
            }else
            {
                return ritorno;
            }
           
            // Recupero variabili nascoste della form           
            
            Map mhidden=u.recuperahidden(form);
            Iterator iter=mhidden.keySet().iterator();
            while(iter.hasNext())
            {
                String chiave=iter.next().toString();
                nvps.add(new BasicNameValuePair(chiave, mhidden.get(chiave).toString()));
            }
        
            // data is split on the space and then on "/". For "15/01/2010 10:22", a2 is "2010" and
            // m2 is "01".
            String a2=data.split(" ")[0].split("/")[2];
            String m2=data.split(" ")[0].split("/")[1];
            
            int ianno =Integer.parseInt(a2);
            int mese  =Integer.parseInt(m2);
            // For a January date the search year goes back by one. In the example above, ianno
            // becomes 2009.
            if(mese==1)ianno--;
            
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddAnnoFlussi",String.format("%04d", ianno)));
            // Month "0" is sent, and the from and to dates are both the day part of data, so the
            // search covers that single day.
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddMeseFlussi","0"));
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtdatada",data.split(" ")[0]));
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtdataa",data.split(" ")[0]));
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtMatricola",""));
            
            // Sending the .x and .y coordinates of pbCerca submits the form the way an
            // image-button click is sent.
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.x","1"));
            nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.y","1"));
            
            HttpPost httpost = u.generapost(azione,nvps);
            response=u.eseguimetodopost(httpost);
                       
            Element div=null;
            Element table=null;
            boolean ciclo=true;
            int pagina=1;
            while(ciclo)
            {
                // inc is reset on each page here, unlike in recuperadettaglio.
                int inc=0;
                u.jLabel1.setText("Parse 2 : "+pratica+" Pagina : "+String.format("%02d", pagina));
                u.jProgressBar1.setValue(0);
            
                //verifica eventuali redirect
                response=u.seguiredirect1(response);
                if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
                {
                  return new ArrayList();  
                }
                try
                {
                    entity = response.getEntity();
                    if (entity == null) 
                    {
                        return ritorno;
                    }           
                    s= new Source (entity.getContent());
                }catch(Throwable t)
                {
                    t.printStackTrace();
                    u.chiamaerrore(6);
                }
                //estraggo form e tabella dalla pagina
                form=s.getElementById("aspnetForm");
                if(form==null)return ritorno;
                azione=u.basefind+form.getAttributeValue("action");
                //ctl00_ContentPlaceHolder1_panelDM
                //ctl00_ContentPlaceHolder1_gridDM
                div=s.getElementById("ctl00_ContentPlaceHolder1_panelDM");
                // Without the panelDM element the paging ends, and the records gathered so far are
                // returned.
                if(div==null)return ritorno;
                table=div.getSource().getElementById("ctl00_ContentPlaceHolder1_gridDM");
                
                if(table==null||form==null)
                {
                    return ritorno;
                }
                
                // Recupero variabili nascoste della form           
                mhidden=u.recuperahidden(form);
                // The hidden fields of this page are shared by the detail click, the PDF click and
                // the next-page click of every row on it.
                List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
                iter=mhidden.keySet().iterator();
                while(iter.hasNext())
                {
                    String chiave=iter.next().toString();
                    nvps1.add(new BasicNameValuePair(chiave, mhidden.get(chiave).toString()));
                }
                List<Element> righe=table.getAllElements("tr");
                if((righe.size()-1)>0)    
                    inc=100/(righe.size()-1);
                else
                    inc=0;
                Iterator iterg=righe.iterator();
                while (iterg.hasNext())
                {
                    Element riga=(Element)iterg.next();
                    List<Element> colonne=riga.getAllElements("td");
                    // At least 9 cells are required, because cells 2, 3, 7 and 8 are read below.
                    if(colonne.size()<9)continue;
                    // The untrimmed text of cell 3 must equal data exactly, including any time
                    // part.
                    if(!colonne.get(3).getTextExtractor().toString().equals(data))
                    {
                        u.jProgressBar1.setValue(u.jProgressBar1.getValue()+inc);
                        continue;//passa al prossimo non è la data richiesta
                    }
                    // Cell 2 holds the code. remove deletes only one occurrence, so a code listed
                    // once is downloaded only once, even if it appears on several rows.
                    if(!matricole.contains(colonne.get(2).getTextExtractor().toString().trim()))                            
                    {
                        u.jProgressBar1.setValue(u.jProgressBar1.getValue()+inc);
                        continue;//passa al prossimo non è una matricola richiesta
                    }else
                    {//rimuovi la matricola dalla lista in ingresso
                        matricole.remove(colonne.get(2).getTextExtractor().toString().trim());
                    }
                                       //DATI ESTRATTI COL CODFIS SE PRESENTE E COL PDF (OGNI RIGA IMPOSTABILI) 
                    Element idett=colonne.get(7).getAllElements("input").get(0);
                    String pdid=idett.getAttributeValue("name");
                    List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                    nvps2.addAll(nvps1);
                    nvps2.add(new BasicNameValuePair(pdid+".x","1"));
                    nvps2.add(new BasicNameValuePair(pdid+".y","1"));
                    nvps2.add(new BasicNameValuePair("sTrova",""));
                
                    httpost = u.generapost(azione,nvps2);
                    response=u.eseguimetodopost(httpost);
                    
                    if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
                    {
                      return new ArrayList();  
                    }
                        
                    entity = response.getEntity();
                    // codfis stays empty when there is no entity or no lblCodFis span. It is then
                    // empty in the file name and in the record.
                    String codfis="";
                    Source s1=null;
                    if (entity != null) 
                    {
                        try
                        {
                            // The detail page is parsed into s1, so s still holds the grid page
                            // and can be used for the next-button lookup below.
                            s1 = new Source (entity.getContent());
                        }catch(Exception ex)
                        {
                            ex.printStackTrace();
                            return new ArrayList();  
                        } 
                        Element span = s1.getElementById("ctl00_ContentPlaceHolder1_lblCodFis");
                        if(span!=null)
                        {
                            codfis= span.getTextExtractor().toString().trim();
                        }
                        
                    }
                    
                    // The first input in cell 8 is the PDF button. Its response body is saved as
                    // the file.
                    Element ipdf=colonne.get(8).getAllElements("input").get(0);
                    String pipdf=ipdf.getAttributeValue("name");
                    nvps2 = new ArrayList<NameValuePair>();
                    nvps2.addAll(nvps1);
                    nvps2.add(new BasicNameValuePair(pipdf+".x","1"));
                    nvps2.add(new BasicNameValuePair(pipdf+".y","1"));
                    nvps2.add(new BasicNameValuePair("sTrova",""));
                
                    httpost = u.generapost(azione,nvps2);
                    response=u.eseguimetodopost(httpost);
                    
                    if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
                    {
                      return new ArrayList();  
                    }
                        
                    entity = response.getEntity();
                    String poscon=colonne.get(2).getTextExtractor().toString().trim();
                    
                    // For example, pratica "0000001234", an empty codfis and poscon "ABC" give DIR
                    // followed by 0000001234__ABC.pdf.
                    String nomefile=u.dirtemp+FS+pratica.trim()+"_"+codfis+"_"+poscon+".pdf";
                    if (entity != null) 
                    {
                        try
                        {
                            // If writing the file fails, the whole method returns an empty list,
                            // dropping the records of earlier rows.
                            u.scrivicorpo(nomefile, entity);
                        }catch(Exception ex)
                        {
                            ex.printStackTrace();
                            return new ArrayList();  
                        } 
                    } 
                    u.jProgressBar1.setValue(u.jProgressBar1.getValue()+inc);
                    // Fixed-width record: pratica zero-padded to 10 digits, then codfis in 16
                    // columns, poscon in 20 and the file name in 64, all left-aligned. For
                    // example, pratica "1234" becomes "0000001234". Longer values are not cut, and
                    // pratica must parse as a long.
                    ritorno.add(String.format("%010d%-16s%-20s%-64s", Long.parseLong(pratica.trim()),codfis,poscon,nomefile));
                }
               // Paging stops unless an enabled pbAvanti button is found below. This id is
               // different from the one used in recuperadettaglio.
               ciclo=false; 
               Element avanti=s.getElementById("ctl00_ContentPlaceHolder1_pbAvanti");
               if(avanti!=null)
               {
                    if(avanti.getAttributeValue("disabled")!=null)
                    {//bottone disabilitato, esci
                        ciclo=false;
                    }else
                    {//ci sono altre pagine continua a recuperare
                        ciclo=true;
                        List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
                        nvps2.addAll(nvps1);
                        nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString()+".x","1"));
                        nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString()+".y","1"));                
                        httpost = u.generapost(azione, nvps2);
                        // This response goes through seguiredirect1 and the status check at the
                        // top of the next pass.
                        response=u.eseguimetodopost(httpost);
                        if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
                        {
                          return new ArrayList();  
                        }
                    }
                }                                             
                pagina++;
           }
            
        return ritorno;                
    }
    /**
     * Static fields are initialised when the class is loaded, before main runs, so FS is already
     * set where the paths are built.
     */
    private static String FS=File.separator;
}
