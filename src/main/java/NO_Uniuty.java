/*
 * Drives a logged-in session against a remote ASP.NET web application through one shared Apache
 * HttpClient, collecting rows from result grids while a small always-on-top Swing window stays on
 * screen. Page bodies that need parsing are first saved to the scratch file named by filetemp and
 * then reparsed from disk with Jericho. That means filetemp must be set before any fetch, and each
 * save replaces the page the next parse reads. The expected order is optional proxy setup,
 * autentica for the session cookies, inizializzaricerca for the search form fields, then
 * recuperarighe or cicloavanti for rows, with spegni last. Every caught failure goes through
 * chiamaerrore, which reports it, disposes the window and ends the JVM with the error number as
 * exit code.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Extends JFrame only to show the progress window; the public fields below hold the HTTP session,
 * scratch-file path and addresses that all methods share.
 */
public class NO_Uniuty extends JFrame {
    
    /**
     * Shuts down the shared client's connection manager and closes its connections, so it belongs
     * after all fetching is done.
     */
    public void spegni(){
        httpclient.getConnectionManager().shutdown();
    }
    
    /**
     * Builds the form fields for a search postback. quale 0 and 2 first GET paginafind and save
     * its body in filetemp, while quale 1 reads whatever page filetemp already holds. The hidden
     * values are then read back from that file and returned in hidden's order. They are followed
     * by the search fields for quale 0 or just sTrova for quale 1; quale 2 gets only the hidden
     * fields.
     */
    public List inizializzaricerca(String anno, String mese, String pratica, String paginafind, String[] hidden, int quale){
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        Map mhidden;
        HttpGet       httpget=null;
        HttpResponse response = null;
            
        if(quale==0||quale==2){
            httpget = generaget(paginafind);
            response = eseguimetodoget(httpget);
                    
            try{
                // If the GET itself failed, eseguimetodoget has already exited; a failure while
                // saving ends the run with code 1 for quale 0 or 15 for quale 2.
                scrivicorpo(filetemp,response.getEntity());
            }//fine primo try 
            catch(Throwable t){
                t.printStackTrace();
                switch(quale){
                    case(0):
                        chiamaerrore(t,1);
                        break;
                    case(2):
                        chiamaerrore(t,15);
                        break;    
                }//fine switch        
            
            }//fine catch primo try                                 
        }//fine if quale      
         
        // recuperahidden puts a key for every requested name, with null when the element is
        // absent, so the map is empty only for an empty hidden array; that case ends the run with
        // code 2.
        mhidden=recuperahidden(filetemp, hidden);
        if(mhidden.isEmpty()){
            chiamaerrore(2);}//fine if Map vuota
            
        // Loops over the map size, not the array length; with the three-name hidden field both are
        // 3, so k runs 0 to 2. Duplicate names shrink the map and stop the loop early. A name
        // whose element was missing is sent with an empty value rather than dropped.
        for(int k=0;k<mhidden.size();k++){
            if(mhidden.get(hidden[k])!=null){
                nvps.add(new BasicNameValuePair(hidden[k],mhidden.get(hidden[k]).toString()));
            }//fine if get hidden
            else{
                nvps.add(new BasicNameValuePair(hidden[k],""));
            }//fine else get hidden        
        }//fine for ciclo hidden
         
        switch(quale){
            case 0:        
                // The .x and .y pairs are the click coordinates a browser sends for an image
                // submit button, here with the year, month and progressive number of the search.
                nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.x","1"));
                nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.y","1"));
                nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddAnno",anno));
                nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddMese",mese));
                nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtProgressivo",pratica));
                nvps.add(new BasicNameValuePair("sTrova","")); 
                break;
            case 1:
                nvps.add(new BasicNameValuePair("sTrova","")); 
                break;
        }//fine switch quale
        
        return (nvps);
    
    }//fine inizializzaricerca
    
    /**
     * Copies the entity's content stream into Fileuscita in 8 KB chunks, after deleting any
     * existing file of that name. Returns true on completion; an IOException from opening, reading
     * or writing propagates to the caller.
     */
    public boolean scrivicorpo(String Fileuscita, HttpEntity entity) throws IOException{
        File      delfile;
        int       count=0;
        byte[]    bytes;     
        FileOutputStream  fout=null;
        BufferedInputStream br=null;
        
        delfile = new File(Fileuscita);
        delfile.delete();
        
        bytes=new byte[1024*8];
        
        fout     = new FileOutputStream(Fileuscita);
        br       = new BufferedInputStream(entity.getContent());

        // InputStream.read never returns more than the buffer length, so each pass writes exactly
        // the bytes just read and the loop ends when read returns -1.
        for(count=br.read(bytes); count!=-1 && count<=1024*8; count=br.read(bytes)){
            fout.write(bytes,0,count);
        }//fine for ciclo bytes
                
        if (count != -1){
            fout.write(bytes,0,count) ;
        }//fine if count=-1
        // Closing the fully read entity stream releases the connection back to the shared client.
        br.close();
        fout.flush();
        fout.close();
        return(true);
    }//fine scrivicorpo
   
    /**
     * Parses the HTML saved in filetemp and maps each requested name to the value attribute of the
     * element with that id, or to null when no such element exists. Lookup is by id, not by name
     * attribute. The TreeMap sorts keys, so callers index it by name, not by position.
     */
    public Map recuperahidden(String filetemp, String[] hidden){
        Source        s = null;
        Map           mhidden = new TreeMap ();
        
        try{
            // Jericho reads the page from a file: URL made by prefixing the path; a read failure
            // ends the run with code 3 before s is used.
            s =new Source(new URL( "file:"+filetemp));                    
        }//fine primo try     
        catch(Throwable t){
            t.printStackTrace();
            chiamaerrore(3);
        }//fine catch primo try                                    
            
        for(int k=0;k<hidden.length;k++){ 
            if(s.getElementById(hidden[k])!=null){
                mhidden.put (hidden[k], s.getElementById(hidden[k]).getAttributeValue("value"));
            }//fine if leggi hidden
            else{
                mhidden.put (hidden[k], null);
            }//fine else digit hidden
        }//fine ciclo for  hidden     
        return(mhidden);
    }//fine recuperahidden
   
    /**
     * Collects every hidden input inside form, matching the type case-insensitively, into a
     * name-to-value map; other input types are skipped and a repeated name keeps the last value.
     */
    public Map recuperahidden(Element form){
        List<Element> inputs;
        Map           mhidden = new TreeMap ();
        
        inputs=form.getAllElements("input");
        for(Element input:inputs){
            if("hidden".equalsIgnoreCase(input.getAttributeValue("type"))){
                mhidden.put(input.getAttributeValue("name"), input.getAttributeValue("value"));
            }//fine if rileva hidden
                
        }//fine for elenco input
        
        return(mhidden);
        
    }//fine recuperahidden
    
    /**
     * Follows a result grid's paging button until it disappears, returning the rows of every page
     * reached by posting. Each pass reparses filetemp, posts the form back with fresh hidden
     * values plus the button's field, overwrites filetemp with the reply and appends
     * recuperarighe's rows for it. Rows of the page already in filetemp when called are not
     * included. Only quale 0 has button and form ids, so any other value returns an empty list at
     * once. The filetemp and httpclient parameters are used instead of the same-named fields.
     */
    public List cicloavanti(String filetemp,DefaultHttpClient httpclient,String basefind, String[] hidden, int quale){
        List <NameValuePair> nvps ;
        Map mhidden;
        HttpPost httpost;
        HttpResponse response;

        Source        s;
        Element       avanti;
        Element       form;
        String        azione;
        List          ritorno=new ArrayList();
        
        while(true){
            s=null;
            try{
                s =new Source(new URL( "file:"+filetemp));                    
            }//fine primo try          
            catch(Throwable t){
                t.printStackTrace();
                // A failed parse ends the run with code 4, so s is not read while null.
                chiamaerrore(4);
            }//fine catch primo try             
            
            avanti=null;
            switch (quale){
                case(0):
                    avanti=s.getElementById("ctl00_cphContent_Avanti");
                    break;                        
            }//fine switch da dove chiamo            
            // A page without the paging button is the last one, and this is the loop's normal
            // exit.
            if(avanti==null){
                return(ritorno);
            }        
            
            form=null;
            switch(quale){
                case(0):
                    form=s.getElementById("aspnetForm");
                    break;
            }//fine switch da dove chiamo
            if (form==null){return(ritorno);}
                
            response=null;
            // The form action is appended to basefind, so an action of "page.aspx" posts to
            // basefind + "page.aspx".
            azione= form.getAttributeValue("action");                                
            httpost=new HttpPost(basefind+azione);

            // Hidden values are taken from the page just saved, since each reply can carry new
            // values that the next postback must echo.
            mhidden=recuperahidden(filetemp, hidden);                
            nvps = new ArrayList <NameValuePair>();
            for(int k=0;k<mhidden.size();k++){
                if(mhidden.get(hidden[k])!=null){
                    nvps.add(new BasicNameValuePair(hidden[k],mhidden.get(hidden[k]).toString()));
                }//fine if get hidden
                else{
                    nvps.add(new BasicNameValuePair(hidden[k],""));
                }//fine else get hidden        
            }//fine for ciclo hidden
            
            response=null;
            switch(quale){
                case(0):
                    nvps.add(new BasicNameValuePair("sTrova","")); 
                    // The button's name with an empty value marks that control as the one that
                    // submitted the form.
                    nvps.add(new BasicNameValuePair("ctl00$cphContent$Avanti",""));
                    break;
            }//fine switch da dove chiamo
            

            try{
                httpost.setEntity(new UrlEncodedFormEntity(nvps, org.apache.http.protocol.HTTP.UTF_8));
                response = httpclient.execute(httpost);
                scrivicorpo(filetemp,response.getEntity());   
                ritorno.addAll(recuperarighe(filetemp,quale));
            }//fine primo try
            catch(Throwable t){
                t.printStackTrace();
                chiamaerrore(5);
                return(ritorno);
            }//fine catch primo try
            
        }//fine while true
    }//fine cicloavanti

    /**
     * Parses the grid table in filetemp into one TreeMap per data row, keeping only tr elements
     * with exactly five td descendants, nested cells included. Returns an empty list when the
     * grid, the form or a non-empty form action is missing. quale 0 gives keys ID, R1, DATARIC,
     * STATO and R2. quale 1 gives AZIONE, ID, DATA and the flag and button-name pairs R1 to R3
     * with R1POST to R3POST. Any other quale picks no grid and returns empty.
     */
    public List recuperarighe(String filetemp, int quale){
        Source        s;
        Element       tabella;
        Element       form;
        String        azione;
        List          righe;
        List          input;
        List          ritorno=new ArrayList();
        
        s=null;
        try{
            s =new Source(new URL( "file:"+filetemp));                    
        }//fine primo try          
        catch(Throwable t){
            t.printStackTrace();
            chiamaerrore(6);
        }//fine catch primo try             

        tabella=null;
        switch(quale){
            case(0):
            case(1):
                tabella=s.getElementById("ctl00_ContentPlaceHolder1_gridTrasmissioni");
                break;
        }//fine switch quale
        if(tabella==null){
            return(ritorno);
        }//fine return tabella
            
        
        form=s.getElementById("aspnetForm");
        if (form==null){
            return(ritorno);
        }//fine if form null
            
        azione=form.getAttributeValue("action");
        // The action feeds quale 1's AZIONE value, but an empty action returns no rows in either
        // mode.
        if (azione.equals("")){
            return(ritorno);
        }//fine if azione vuoto
                
        righe=tabella.getAllElements("tr");
            
            input=new ArrayList();
            boolean trovato=false;
            String imgpost="";
            
            for(Element riga:(List<Element>)righe){
                List<Element> colonne=riga.getAllElements("td");
                if(colonne.size()!=5){
                    continue;
                }                    
                Map tracciato=new TreeMap();
                switch(quale){
                    case(0):
                        // Column 0 holds the row id and column 2 the request date; R1 is true when
                        // column 1 contains any input element.
                        tracciato.put("ID",colonne.get(0).getTextExtractor().toString());

                        input=colonne.get(1).getAllElements("input");
                        trovato=false;
                        if (!input.isEmpty()){
                            trovato=true;
                        }//fine if trovato variazioni
                        tracciato.put("R1",trovato);
                        tracciato.put("DATARIC",colonne.get(2).getTextExtractor().toString());
                        String inelabc=colonne.get(3).getTextExtractor().toString().trim();
                        tracciato.put("STATO",inelabc);
                        trovato=false;
                        // R2 is true unless the trimmed status starts with "In ela": "In
                        // elaborazione" gives false, and any other text, empty text included,
                        // gives true.
                        if (!inelabc.startsWith("In ela")){
                            trovato=true;
                        }
                        tracciato.put("R2",trovato);           
                        break;
                    case(1):
                        // AZIONE is the full post address for this row's buttons and is the same
                        // for every row of the page.
                        tracciato.put("AZIONE",basefind+azione);
                        tracciato.put("ID",colonne.get(0).getTextExtractor().toString());
                        tracciato.put("DATA",colonne.get(2).getTextExtractor().toString().trim());

                        // R1 records whether column 1 holds an input, and R1POST the name
                        // attribute of its first input, or "" when there is none.
                        input=colonne.get(1).getAllElements("input");
                        trovato=false;
                        imgpost="";
                        if(!input.isEmpty()){
                            trovato=true;
                            imgpost=((Element)input.get(0)).getAttributeValue("name");
                        }//fine if trovato
                        tracciato.put("R1",trovato);
                        tracciato.put("R1POST",imgpost);
                        
                        
                        trovato=false;
                        imgpost="";
                        // R2 and R2POST are found the same way from column 4.
                        input=colonne.get(4).getAllElements("input");
                        if(!input.isEmpty()){
                            trovato=true;
                            imgpost=((Element)input.get(0)).getAttributeValue("name");
                        }//fine if trovato
                        tracciato.put("R2",trovato);
                        tracciato.put("R2POST",imgpost);

                        trovato=false;
                        imgpost="";
                        String inelab=colonne.get(3).getTextExtractor().toString().trim();

                        // Column 3 is searched for an input only when its status text does not
                        // start with "In ela", so a row in that state always gets R3 false and an
                        // empty R3POST, even if the cell holds an input.
                        if (!inelab.startsWith("In ela")){
                            input=colonne.get(3).getAllElements("input");
                            if(!input.isEmpty()){
                                trovato=true;
                                imgpost=((Element)input.get(0)).getAttributeValue("name");
                            }//fine if trovato
                        }//in elaborazione                    
                        tracciato.put("R3",trovato);
                        tracciato.put("R3POST",imgpost);
                        break;
                }//fine quale

                // Every five-cell row yields a map, since other quale values already returned
                // before the loop.
                ritorno.add(tracciato);
            }//fine for elenco righe
                
        return (ritorno);
    } //fine recuperarighe
       
    /**
     * Wraps nvps as a UTF-8 url-encoded form body on a POST to Url; an encoding failure ends the
     * run with code 7.
     */
    public HttpPost  generapost(String Url, List<NameValuePair> nvps){
        HttpPost httpost = new HttpPost(Url);
        
        try{
            httpost.setEntity(new UrlEncodedFormEntity(nvps, org.apache.http.protocol.HTTP.UTF_8));
            return(httpost);
        }//fine try
        catch(Throwable t){
            t.printStackTrace(); 
            chiamaerrore(t,7);
            return(null);
        }//fine catch      
    }//fine generapost
    
    public HttpGet  generaget(String Url){
        HttpGet httpget = new HttpGet(Url);
        return(httpget);
    }//fine generaget
    
    /**
     * Sends the POST on the shared client, so cookies from earlier responses go with it and new
     * ones are stored; a transport failure ends the run with code 8.
     */
    public HttpResponse eseguimetodopost(HttpPost httpost){
    
        try{
            HttpResponse response = httpclient.execute(httpost);
            return (response);
        }//fine try
        catch(Throwable t){
            t.printStackTrace(); 
            chiamaerrore(t,8);
            return (null);
        }//fine catch        
    }//fine eseguimetodi
    
    /**
     * GET counterpart of eseguimetodopost, ending the run with code 9 on failure.
     */
    public HttpResponse eseguimetodoget(HttpGet httpget){
    
        try{
            HttpResponse response = httpclient.execute(httpget);
            return (response);
        }//fine try
        catch(Throwable t){
            t.printStackTrace(); 
            chiamaerrore(t,9);
            return (null);
        }//fine catch        
    }//fine eseguimetodi
        
    /**
     * Reports whether the shared client's cookie store holds a cookie with this name, compared
     * case-insensitively; an empty store gives false.
     */
    public boolean trovacookie(String cookie){
        List<Cookie>cookies;
        cookies = httpclient.getCookieStore().getCookies();
        if (cookies.isEmpty()){
            return(false);
        }//fine if send cookies empty
        for (int i = 0; i < cookies.size(); i++){
            if(cookies.get(i).getName().equalsIgnoreCase(cookie)){
                return (true);
            }//fine trovacookie   
        }//fine for ciclo cookies    
        return(false);
    }//fine trovacookie    
   
    /**
     * Logs in by posting the credentials and fixed login fields to checklogin, then GETs mainpage
     * on the same session. Success is judged only by cookies: if neither newSCCS nor newSCCSPS was
     * stored, it prints a message and returns false without exiting. Both bodies are consumed, not
     * saved, which frees the connection for the next request; failures there end the run with code
     * 10 or 11.
     */
    public boolean autentica(String utente,String password){
        HttpResponse  response;
        HttpEntity    entity;
        HttpPost      httpost; 
        HttpGet       httpget;
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();

        nvps.add(new BasicNameValuePair("utente"    ,utente));
        nvps.add(new BasicNameValuePair("password"  ,password));
        nvps.add(new BasicNameValuePair("uri"       ,"https://aziende.inps.it/dm10/menuaziende/default.aspx?S=S"));
        nvps.add(new BasicNameValuePair("S"         ,"S"));
        nvps.add(new BasicNameValuePair("srcPortal" ,"null"));
        nvps.add(new BasicNameValuePair("Submit"    ," Invia "));

        // generapost and eseguimetodopost exit on failure, so response is non-null past here.
        httpost=generapost(checklogin,nvps);
        response=eseguimetodopost(httpost);
         
        entity   = response.getEntity();
        if (entity != null){
            try{
                entity.consumeContent();
            }//fine try
            catch(Throwable t){
                t.printStackTrace(); 
                chiamaerrore(10);
            }//fine catch
        }//fine if entity null
        
        if(!trovacookie("newSCCS")&&!trovacookie("newSCCSPS")){
            System.out.println("Autenticazione Fallita");
            return(false);
        }//fine if cookie autenticazione
        
        httpget=generaget(mainpage);        
        response=eseguimetodoget(httpget);

        entity   = response.getEntity();
        
        if (entity != null){        
            try{
                entity.consumeContent(); 
            }//fine primo try  
            catch(Throwable t){
                t.printStackTrace(); 
                chiamaerrore(11);
            }//fine catch primo try
        }//fine if entity not null
        
        return(true);
    }//fine autentica

    /**
     * Routes later requests of the shared client through the given proxy. proxyp must be a decimal
     * port, or Integer.parseInt throws NumberFormatException to the caller. Returns true whenever
     * it completes.
     */
    public boolean impostaproxy(String proxyh,String proxyp){
        HttpHost hcProxyHost;
        hcProxyHost = new HttpHost(proxyh,Integer.parseInt(proxyp));
        httpclient.getParams().setParameter("http.route.default-proxy", hcProxyHost);
        return(true);
    }//fine impostaproxy       
    
    /**
     * Ends the run for a coded error: passes the ERRORI entry at that index to g.scrivierrore with
     * esito, so 3 sends "03|Errore recupero campi hidden". It then closes the window and exits the
     * JVM with the same number as status.
     */
    public void chiamaerrore(int errore){
        g.scrivierrore(ERRORI[errore],esito);
        this.dispose();
        System.exit(errore);
    }//fine chiamaerrore
    
    /**
     * Same, but the message is built from the exception: error 7 with an IOException whose message
     * is "closed" gives "07|IOException - closed", the code zero-padded to two digits.
     */
    public void chiamaerrore(Throwable t,int errore){
        g.scrivierrore(String.format("%02d",errore)+"|"+ t.getClass().getSimpleName()+" - "+t.getMessage(),esito);
        this.dispose();
        System.exit(errore);
    }//fine chiamaerrore con throwable
    
    /**
     * Makes filetemp hold the page a response leads to. On a 302 it drops the redirect body and
     * GETs baseurl plus the first Location header, so "/a/b.aspx" becomes baseurl + "/a/b.aspx".
     * It adds refurl as Referer when set and saves that reply. Any other status saves the given
     * body as is, and only one hop is followed.
     */
    public void seguiredirect(HttpResponse response){
        HttpEntity entity=null;
        HttpGet    httpget=null;

        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_MOVED_TEMPORARILY){
            entity   = response.getEntity();
            try{
                entity.consumeContent(); 
            }//fine try
            catch(Throwable t){
                t.printStackTrace(); 
                chiamaerrore(12);
                this.dispose();
                System.exit(12);
            }//fine catch

            Header[] h=response.getHeaders("Location");
            System.out.println("Redirect : "+h[0].getValue());
            
            httpget=new HttpGet(baseurl+h[0].getValue());
            if(!refurl.equals("")){
                httpget.addHeader("Referer", refurl);
            }//fine referer
            try{
                response=httpclient.execute(httpget);
                scrivicorpo(filetemp,response.getEntity());
            }//fine primo try
            catch(Throwable t){
                t.printStackTrace();
                chiamaerrore(13);
                this.dispose();
                System.exit(13);
            }//fine try redirect
        }//fine if statuscode
        else{
            try{
                scrivicorpo(filetemp,response.getEntity());
            }//fine primo try
            catch(Throwable t){
                chiamaerrore(14);
                this.dispose();
                System.exit(14);                
            }//fine catch
        }//fine else redirect 
    }//fine seguiredirect
    
    /**
     * Like seguiredirect, but returns the response instead of saving it. A 302 yields the reply to
     * one GET of baseurl plus Location, sent without a Referer; any other status yields the
     * argument itself.
     */
    public HttpResponse seguiredirect1(HttpResponse response){
        HttpResponse  ritorno=null;
        HttpEntity entity=null;
        HttpGet    httpget=null;
        
        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_MOVED_TEMPORARILY){
            entity   = response.getEntity();
            try{
                entity.consumeContent(); 
            }//fine try
            catch(Throwable t){
                t.printStackTrace(); 
                chiamaerrore(12);
                this.dispose();
                System.exit(12);
            }//fine catch

            Header[] h=response.getHeaders("Location");
            httpget=new HttpGet(baseurl+h[0].getValue());
            try{
                ritorno=httpclient.execute(httpget);
            }//fine primo try
            catch(Throwable t){
                t.printStackTrace();
                chiamaerrore(13);
                this.dispose();
                System.exit(13);
            }//fine try redirect
        }//fine if statuscode
        else{
            try{
                ritorno=response;
            }//fine primo try
            catch(Throwable t){
                chiamaerrore(14);
                this.dispose();
                System.exit(14);                
            }//fine catch
        }//fine else redirect 
        
        return(ritorno);
    }//fine seguiredirect
      
    public void settaTipologia(String in){
        tipologia=in;
    }//fine settatipologia
    
    /**
     * Single client used by the request methods; its cookie store carries the login session
     * between calls.
     */
    public DefaultHttpClient httpclient = new DefaultHttpClient();
    public NO_GenUty          g      = new NO_GenUty();
        
    /**
     * Names of ASP.NET hidden form fields read back from a page and re-sent with each postback;
     * the array order is the order of the posted pairs.
     */
    public String[] hidden={        
        "__VIEWSTATE",
        "__VIEWSTATEENCRYPTED",
        "__EVENTVALIDATION"};
    
    /**
     * Longer name list of the same kind that adds the event target and argument fields.
     */
    public String[] hiddena={
        "__VIEWSTATE",
        "__EVENTARGUMENT",
        "__EVENTTARGET",
        "__EVENTVALIDATION",
        "__VIEWSTATEENCRYPTED"};

    /**
     * Same kind of list that also carries the previous-page field.
     */
    public String[] hiddentx={
        "__VIEWSTATE",
        "__EVENTARGUMENT",
        "__EVENTTARGET",
        "__VIEWSTATEENCRYPTED",
        "__PREVIOUSPAGE",
        "__EVENTVALIDATION"};

    public String dirtemp="";    
    /**
     * Path of the scratch file that page bodies are saved to and reparsed from; it is empty by
     * default, so it must be set before any fetch.
     */
    public String filetemp="";
    public String dacbl="dacbl";
    public String acbl="acbl";
    /**
     * esito is passed to g.scrivierrore with each error message.
     */
    public String esito="esito";
    public String checklogin="https://serviziweb2.inps.it/PassiWeb/CheckLogin";

    /**
     * The addresses below are built by concatenation from baseurl and basefind; seguiredirect also
     * prefixes baseurl to Location headers.
     */
    public String baseurl=       "https://aziende.inps.it";
    
    public String mainpage =    baseurl+ "/dm10/menuaziende/default.aspx?S=S";
    public String basefind=      baseurl+"/DM10/UNIEMENSConsultazione/";
    public String mainfind =    basefind+"frmMenu.aspx?S=S";
    public String ricdm10=      basefind+"frmMenu2.aspx?S=S";
    public String consulta=     basefind+"ListaTrasmissioni_new.aspx";
   
    public String basesend= baseurl+"/DM10/MENS/uniemens/";
    public String mainsend=     "https://aziende.inps.it/DM10/MenuAziende/MenuAziende.aspx?ID=62";
    public String mainsend1=    "https://servizi2.inps.it/servizi/uploader/InvioIndividuale.aspx?btn=ctl00_ContentPlaceHolder1_Button1";
    
    /**
     * Indexed by the code passed to chiamaerrore(int), which also becomes the exit status; each
     * entry's two-digit prefix equals its index.
     */
    private final String[] ERRORI=new String[]{
        "00|Operazione conclusa correttamente",
        "01|Errore Scrittura / getentity",
        "02|Errore recupero hidden (Mappa Vuota)",
        "03|Errore recupero campi hidden",
        "04|Ciclo Avanti errore inizializzazione",
        "05|Ciclo Avanti errore composizione richiesta",
        "06|Recupera Righe errore inizializzazione",
        "07|Errore creazione metodo post",
        "08|Errore esecuzuone metodo post",
        "09|Errore esecuzione metodo get",
        "10|Errore ecsecuzione autenticazione (Step 1)",
        "11|Errore ecsecuzione autenticazione (Step 2)",
        "12|Seguo redirect 1",
        "13|Seguo redirect 2",
        "14|Seguo redirect 3",
        "15|Init trasmissione"       
    };    

    /**
     * Fraction by which the constructor cuts the window height.
     */
    public static double riduzione=0.00;
    
    /** Creates the progress window, centred on the screen */
    public NO_Uniuty() {
        
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jProgressBar1 = new JProgressBar();
        // The window's close button does nothing; it goes away only through dispose, as in
        // chiamaerrore.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	jLabel1.setText("");
        this.add(jLabel1);
        jLabel1.setBounds(10, 22, 190, 14);
        jProgressBar1.setStringPainted(true);
        jProgressBar1.setBorderPainted(false);
        this.add(jProgressBar1);
        jProgressBar1.setBounds(200, 20, 300, 21);
        jLabel2.setText("");
	this.add(jLabel2);
        this.setUndecorated(false);
        this.getContentPane().setBackground(Color.LIGHT_GRAY);
	this.setResizable(false);
	this.setAlwaysOnTop(true);
	this.setTitle("Collegamento con il Sito dell'INPS");
	// pack lays out the components first, and the setSize after it replaces the packed size with a
	// fixed 520 by 90.
	this.pack();
	this.setSize(520,90);
	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension dialogSize = this.getSize();
	// The compound assignment truncates back to int: riduzione 0.25 gives 90 * 0.75 = 67.5, stored
	// as 67; at 0.00 the height stays 90.
	dialogSize.height*=(1-riduzione);
	
        this.setSize(dialogSize.width, dialogSize.height);
	// On a 1920 by 1080 screen with a 520 by 90 window this gives x = 700 and y = 495.
	final int x = (d.width - dialogSize.width) / 2;
	final int y = (d.height - dialogSize.height) / 2;
	this.setLocation(x, y);
    }
 
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JProgressBar jProgressBar1;
    /**
     * seguiredirect sends refurl as the Referer header only when it is non-empty.
     */
    public String refurl="";
    public String tipologia=null;
    
}
