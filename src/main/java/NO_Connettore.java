/*
 * HTTP client for the remote portal, built on HttpClient and the Jericho HTML parser. Every
 * request goes through generaget or generapost, and elaboraentity stores the result in shared
 * fields: an HTML or JavaScript body is parsed into s, any other body stays unread in entity, and
 * ct and cdfn keep the content type and download file name. autentica, inizializzaricerca and
 * recuperaform(String) read s from the last request, so they must run right after the request
 * whose page they inspect, and scrivifile saves that same last response. Cookies live in the
 * client, so the login session carries over to later requests on the same client.
 */
import Uty.ElementAttribute;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.FormControl;
import net.htmlparser.jericho.FormControlType;
import net.htmlparser.jericho.HTMLElementName;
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
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NO_Connettore {
    public String FS=File.separator;
    /**
     * Static, like the last response and request fields below, so all instances share them, and
     * each new NO_Connettore replaces the client and its cookie store.
     */
    private static DefaultHttpClient httpclient;
    private static HttpResponse response;
    private static HttpGet httpget;
    private static HttpPost httppost;
    private static Header[] cd;
    /**
     * Per-instance context passed to every execute call; elaboraentity reads the target host back
     * from it.
     */
    private HttpContext localContext=new BasicHttpContext();
    /**
     * Scheme, host and port of the last request, used to make relative redirect and form action
     * paths absolute.
     */
    private HttpHost targethost;
    public String location;
    /**
     * Body of the last response when it was not parsed into s; null once parsed or when there was
     * no body.
     */
    public HttpEntity entity;
    public Source s;
    public String ct;
    public String cdfn;
    public boolean fatal;
    private String tipologia;

    public String checklogin="https://serviziweb.inps.it/PassiWeb/CheckLogin";
    public String baseurl="https://aziende.inps.it";
    /**
     * mainpage and basefind are built from baseurl, and mainfind from basefind, so changing
     * baseurl moves all of them.
     */
    public String mainpage=baseurl+"/dm10/menuaziende/default.aspx?S=S";
    public String basefind=baseurl+"/DM10/UNIEMENSConsultazione/";
    public String mainfind=basefind+"frmMenu.aspx?S=S";

    public NO_Connettore() {
        // The constructor always turns on HttpClient debug logging, whatever DEBUG flag the caller
        // received, but not the wire log, which would show the posted password in clear.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.wire", "info");
        this.httpclient = new DefaultHttpClient();
        // Retries up to 3 times, including requests that were already sent (the true flag), so the
        // credential POST can also be resent.
        httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));//Policy per i meccanismi di tentativi ripetuti quando avvengono errori di I/O
        // Lets a redirect chain come back to a URL it already visited instead of failing with a
        // circular-redirect error.
        httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
                           }

    /**
     * Connection-establish timeout in milliseconds, where 0 means no limit; it applies to requests
     * issued after the call.
     */
    public void settatimeout(int msec) {
        HttpParams p = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(p, msec);
                                       }

    /**
     * Socket read timeout in milliseconds, the longest wait for data once connected; 0 means no
     * limit.
     */
    public void settasotimeout(int msec) {
        HttpParams p = httpclient.getParams();
        HttpConnectionParams.setSoTimeout(p, msec);
                                       }

    public void settatipologia(String tipo){
        this.tipologia=tipo;
                                                 }
    /**
     * Compares names case-insensitively across every cookie the client holds, so a stored
     * "NEWSCCS" matches "newSCCS"; an empty store gives false.
     */
    private boolean trovacookie(String cookie){
        List<Cookie> cookies = httpclient.getCookieStore().getCookies();
        if (cookies.isEmpty()) {return false;}
        else {
              for (int i = 0; i < cookies.size(); i++) if (cookies.get(i).getName().equalsIgnoreCase(cookie)) return true;
             }
        return false;
                                              }
    /**
     * Releases the client's connections; call it only after the last request.
     */
    public void spegni(){httpclient.getConnectionManager().shutdown();}

    /**
     * Sends the pairs as a UTF-8 form body; on a 302 reply eseguimetodopost also fetches the
     * Location, so afterwards s or entity holds the final page.
     */
    public void generapost(String Url,List<NameValuePair> nvps) throws IOException{
        httppost=new HttpPost(Url);
        httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        eseguimetodopost();
                                                    }

    /**
     * Every GET sent through this overload, including redirects fetched by eseguimetodopost,
     * carries the same fixed Referer header.
     */
    public void generaget(String Url) throws IOException{
        httpget=new HttpGet(Url);
        httpget.addHeader("Referer","https://aziende.inps.it/DM10/UNIEMENSConsultazione/frmMenu.aspx?S=S");
        eseguimetodoget();
                                                    }
    /**
     * Appends the pairs as a UTF-8 query string: a=1 and b="x y" give Url?a=1&b=x+y. This overload
     * adds no Referer.
     */
    public void generaget(String Url,List<NameValuePair> nvps) throws IOException{
        httpget=new HttpGet(Url+"?"+EntityUtils.toString(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)));
        eseguimetodoget();
                                                  }
    private void eseguimetodopost() throws IOException{
        response=httpclient.execute(httppost,localContext);
        elaboraentity();
        // Only a 302 status is handled here, and only one hop, since the follow-up GET does not
        // check the status again.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
            Header[] locations=response.getHeaders("Location");
            // A non-HTML body is consumed so the connection is freed before the next request; an
            // HTML body was already read into s.
            if (entity!=null) entity.consumeContent();
            if (locations.length > 0) {
                if (locations[0].getValue().startsWith("http")) this.generaget(locations[0].getValue());
                else
                    this.generaget(targethost+locations[0].getValue());
                                     }
                                                                            }
        }

    private void eseguimetodoget() throws IOException{
        response=httpclient.execute(httpget,localContext);
        elaboraentity();
                                                    }
    public void elaboraentity() throws IOException{
        // Read from localContext, so it describes the last request executed with that context.
        targethost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        // The parse result, content type and file name are cleared first, so no value from an
        // earlier response survives when the new one lacks them.
        s = null;
        /*Inizializzo ed eseguo il parsing  */
        ct = null;
        cdfn=null;
        cd=response.getHeaders("Content-Disposition");
        // Only the first Content-Disposition header and its first element are read for the file
        // name; a header without one leaves cdfn null.
        if (cd.length>0 && cd[0].getElements()[0].getParameterByName("filename")!=null) cdfn=cd[0].getElements()[0].getParameterByName("filename").getValue();
        entity=response.getEntity();
        if (entity!=null && entity.getContentType()!=null) {
                          ct=entity.getContentType().getValue();
                          // HTML and JavaScript bodies are parsed into s and entity is cleared.
                          // Any other body, or one without a Content-Type, stays unread in entity
                          // for scrivifile, and s stays null.
                          if (ct.startsWith("text/html") || ct.startsWith("application/x-javascript")) {s=new Source(entity.getContent());entity=null;}
                          }
                                                                }
    /**
     * Takes the nform-th form, counting from 0, among all forms under e and returns its id, name,
     * action and method attributes, plus its input elements under TS_INPUT. No forms gives null,
     * and an index past the last form throws IndexOutOfBoundsException. A missing attribute is
     * stored as null.
     */
    public TreeMap<String,Object> recuperaform(Element e,int nform){
                        TreeMap<String,Object> mform=new TreeMap<String,Object>();
                        List<Element> eforms= e.getAllElements(HTMLElementName.FORM);
                        if (eforms.isEmpty()) return null;
                        Element eform=eforms.get(nform);
                        mform.put("id",eform.getAttributeValue("id"));
                        mform.put("name",eform.getAttributeValue("name"));
                        mform.put("action",eform.getAttributeValue("action"));
                        mform.put("method",eform.getAttributeValue("method"));
                        // getAllElements also collects inputs nested at any depth inside the form,
                        // not only direct children.
                        mform.put("TS_INPUT",eform.getAllElements("input"));
                        return mform;
                                                            }

    /**
     * Looks the form up by id in the last parsed page s; an unknown id returns null.
     */
    public TreeMap<String,Object> recuperaform(String idform){
                        TreeMap<String,Object> mform=new TreeMap<String,Object>();
                        Element eform=s.getElementById(idform);
                        if (eform==null) return null;
                        mform.put("id",eform.getAttributeValue("id"));
                        mform.put("name",eform.getAttributeValue("name"));
                        // The form must carry an action attribute; only the part before the first
                        // semicolon is kept, so "frm.aspx;x=1" becomes "frm.aspx".
                        String action[]=(eform.getAttributeValue("action").split(";"));
                        mform.put("action",action[0]);
                        mform.put("method",eform.getAttributeValue("method"));
                        mform.put("TS_INPUT",eform.getAllElements("input"));
                        return mform;
                                                            }

    /**
     * Posts the credentials to the login URL. If the returned page contains the profile-choice
     * form sceltaProfilo, that form is submitted as a second POST. Success depends only on the
     * cookie store holding newSCCS or newSCCSPS at the end. A network error ends the process with
     * status -1 instead of returning.
     */
    public boolean autentica(String utente,String password){
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("utente",utente));
        nvps.add(new BasicNameValuePair("password",password));
        nvps.add(new BasicNameValuePair("uri","https://aziende.inps.it/dm10/menuaziende/default.aspx?S=S"));
        nvps.add(new BasicNameValuePair("S","S"));
        nvps.add(new BasicNameValuePair("srcPortal","null"));
        nvps.add(new BasicNameValuePair("Submit"," Invia "));
        /* Eseguo autenticazione HTTPS */
        try{this.generapost(checklogin,nvps);}
        catch (IOException ex){System.exit(-1);}
        String action="";
        nvps.clear();
        boolean trovato=false;
        Element sceltaprofilo=null;
        if ((sceltaprofilo=s.getElementById("sceltaProfilo"))!=null) {
                                                                        ElementAttribute ea=new ElementAttribute(sceltaprofilo);
                                                                        if (!ea.contains("action")) {
                                                                                                System.out.println("Azione per form sceltaProfilo non rilevabile !");
                                                                                                return false;
                                                                                                    }
                                                                        action=ea.getattr("action");
                                                                        // A relative action is joined to the scheme, host
                                                                        // and port of the page that carried the form.
                                                                        if (!action.startsWith("http")) action=targethost.toURI()+action;
                                                                        List<FormControl> fc=sceltaprofilo.getFormControls();
                                                                        for (FormControl fcc : fc) {
                                                                                                    // A single-select control is sent only with its
                                                                                                    // CONSCOMM option, matched case-insensitively; if no
                                                                                                    // select offers it, trovato stays false and the
                                                                                                    // method returns false. Every other control sends
                                                                                                    // its first value, and controls with no value are
                                                                                                    // left out.
                                                                                                    if (fcc.getFormControlType() == FormControlType.SELECT_SINGLE){
                                                                                                            for(Iterator i = fcc.getOptionElementIterator(); i.hasNext();){
                                                                                                                    Element opt = (Element)i.next();
                                                                                                                    if ("CONSCOMM".equalsIgnoreCase(opt.getAttributeValue("value"))){
                                                                                                                            trovato=true;
                                                                                                                            nvps.add(new BasicNameValuePair(fcc.getName(),opt.getAttributeValue("value")));
                                                                                                                            break;
                                                                                                                                                  }
                                                                                                                                                             }
                                                                                                                                                          }
                                                                                                    else {
                                                                                                          if (fcc.getValues().isEmpty()) continue;
                                                                                                          else nvps.add(new BasicNameValuePair(fcc.getName(),fcc.getValues().get(0)));
                                                                                                         }
                                                                                                   }
                                                                        if (!trovato) {System.out.println("Credenziali non valide per la funzione richiesta (CONSCOMM)");return false;}
                                                                        /* Eseguo autenticazione fase 2 HTTPS */
                                                                        try{this.generapost(action,nvps);}
                                                                        catch (IOException ex){System.exit(-1);}
                                                                     }
        // Both the direct login and the profile-choice path end at this cookie check.
        if (!trovacookie("newSCCS") && !trovacookie("newSCCSPS")) {System.out.println("Autenticazione Fallita");return false;}
        return true;
                                               }


    /**
     * Fetches the search page and copies every hidden input of the form with id aspnetForm as a
     * name/value pair. It then appends the image-button click coordinates and fixed search field
     * values. It returns null when the form is missing or has no hidden inputs. The list is meant
     * to be posted back to mainfind, as main does.
     */
    public List inizializzaricerca(){
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        /* Acquisisco form principale */
        try{this.generaget(mainfind);}
        catch (IOException ex){System.exit(-1);}
        TreeMap<String,Object> formMap=recuperaform("aspnetForm");
        if (formMap==null) return null;
        List<Element> inputs=(List)formMap.get("TS_INPUT");
        // The type must be exactly "hidden", compared case-sensitively; any other input is
        // skipped.
        for (Element input : inputs){if ("hidden".equals(input.getAttributeValue("type"))) nvps.add(new BasicNameValuePair(input.getAttributeValue("name"), input.getAttributeValue("value")));}
        if (nvps.isEmpty()) return null;
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.x","1"));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$pbCerca.y","1"));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddAnno","2009"));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$ddMese","1"));
        nvps.add(new BasicNameValuePair("ctl00$ContentPlaceHolder1$txtProgressivo","23266794"));
        nvps.add(new BasicNameValuePair("sTrova",""));
        return nvps;
                                                  }
    /**
     * Deletes any old file and then writes the last response. If the body was not parsed, the
     * unread entity stream is copied; otherwise the parsed page text is written, encoded as
     * ISO-8859-1. Copying goes in chunks of up to 8192 bytes. Any error ends the process with
     * status -1.
     */
    public void scrivifile(String nomefile){
        File delfile = new File(nomefile);
        delfile.delete();
        int count=0;
        byte[] bytes = new byte[8192];
        FileOutputStream fout=null;
        BufferedInputStream br=null;
        try {
                fout = new FileOutputStream(nomefile);
                if (entity!=null) br=new BufferedInputStream(entity.getContent());
                else br=new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
                count=br.read(bytes);
                while ((count!=-1) && (count<=8192)){
                                                    fout.write(bytes,0,count);
                                                    count=br.read(bytes);
                                                    }
                if (count!=-1) fout.write(bytes,0,count);
                br.close();
                fout.flush();
                fout.close();
            }
        catch (Throwable t){System.exit(-1);}
                               }
    /**
     * Runs login, search setup and the search POST in that order; each step stops the process with
     * status -1 on failure.
     */
    public static void main(String[] args) {
     NO_Connettore connettore=new NO_Connettore();
     if (!connettore.autentica("USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER")) System.exit(-1);
     List nvps=connettore.inizializzaricerca();
     if (nvps==null || nvps.isEmpty()) System.exit(-1);
     try{connettore.generapost(connettore.mainfind,nvps);}
     catch (IOException ex){System.exit(-1);}
        }

}
