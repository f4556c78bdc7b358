/*
 * STAND-IN of the INPS company portal, for runs and tests on machines that cannot reach it.
 * It serves only the pages and fields that the programs in src/main/java call (see README), with
 * answers computed from the data folder and the request. Not the real portal.
 *
 * Start: java stubs/PortaleInps.java PORT DATADIR   (e.g. 443 stubs/dati)
 * One port on 127.0.0.1 takes both a proxy client (CONNECT host:443, then TLS in the tunnel) and a
 * direct TLS client (NO_Connettore with -Djdk.net.hosts.file=stubs/hosts, the stand-in on 443).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortaleInps {

    static class Trasmissione {
        String utente, data, stato; long prog; int anno, mese; boolean r1;
        List<Denuncia> denunce = new ArrayList<>();
        boolean elaborata() { return !stato.startsWith("In ela"); }
    }

    static class Denuncia {
        Trasmissione t; String posizione, matricola, competenza, codfis;
    }

    static final String CP = "ctl00$ContentPlaceHolder1$";
    static final String BASEFIND = "/DM10/UNIEMENSConsultazione/";
    static final int RIGHELISTA = 5, RIGHEDETTAGLIO = 2, RIGHEFLUSSI = 2;
    static final String PASSWORD = "portale";
    static final Pattern RIGA = Pattern.compile("\\$ctl(\\d+)\\$(\\w+)$");

    static Map<String, String[]> utenti = new HashMap<>();       // utente -> password, profili
    static List<Trasmissione> trasmissioni = new ArrayList<>();
    static Map<String, String> sessioni = new HashMap<>();       // newSCCS -> utente
    static Map<String, String[]> inattesa = new HashMap<>();     // login da completare -> utente, uri
    static SecureRandom caso = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.out.println("Utilizzo : java stubs/PortaleInps.java PORTA DIRDATI"); System.exit(1); }
        caricadati(new File(args[1]));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, lo);
        File dir = new File(System.getProperty("java.io.tmpdir"), "portaleinps");
        File ks = creachiavi(dir);
        KeyStore chiavi = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { chiavi.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chiavi, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", PortaleInps::gestisci);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int interna = https.getAddress().getPort();

        System.out.println("Portale (stand-in) in ascolto su 127.0.0.1:" + ss.getLocalPort());
        System.out.println("-Djavax.net.ssl.trustStore=" + new File(dir, "trust.p12").getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.flush();
        while (true) {
            Socket c = ss.accept();
            new Thread(() -> smista(c, lo, interna)).start();
        }
    }

    /** Self-signed certificate for the four host names, made once with keytool, plus a trust store. */
    static File creachiavi(File dir) throws Exception {
        File ks = new File(dir, "portale.p12"), ts = new File(dir, "trust.p12"), cer = new File(dir, "portale.cer");
        if (ks.exists() && ts.exists()) return ks;
        dir.mkdirs(); ks.delete(); ts.delete();
        String kt = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        esegui(kt, "-genkeypair", "-alias", "portale", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
               "-dname", "CN=aziende.inps.it", "-ext", "SAN=dns:aziende.inps.it,dns:serviziweb.inps.it,dns:serviziweb2.inps.it,dns:servizi2.inps.it",
               "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        esegui(kt, "-exportcert", "-alias", "portale", "-keystore", ks.getPath(), "-storepass", PASSWORD, "-file", cer.getPath());
        esegui(kt, "-importcert", "-noprompt", "-alias", "portale", "-file", cer.getPath(),
               "-storetype", "PKCS12", "-keystore", ts.getPath(), "-storepass", PASSWORD);
        return ks;
    }

    static void esegui(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool fallito: " + String.join(" ", cmd));
    }

    /** Reads the first bytes: a CONNECT gets its tunnel, a TLS handshake goes straight through. */
    static void smista(Socket c, InetAddress lo, int interna) {
        try {
            InputStream in = c.getInputStream();
            int primo = in.read();
            if (primo < 0) { c.close(); return; }
            Socket s = new Socket(lo, interna);
            if (primo == 0x16) s.getOutputStream().write(primo);
            else {
                StringBuilder testa = new StringBuilder().append((char) primo);
                while (!testa.toString().endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) { c.close(); s.close(); return; }
                    testa.append((char) b);
                }
                if (!testa.toString().startsWith("CONNECT ")) {
                    c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    c.close(); s.close(); return;
                }
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            }
            new Thread(() -> travasa(s, c)).start();
            travasa(c, s);
        } catch (Exception e) {
            try { c.close(); } catch (Exception x) { }
        }
    }

    static void travasa(Socket da, Socket a) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = da.getInputStream();
            OutputStream out = a.getOutputStream();
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) { out.write(buf, 0, n); out.flush(); }
            a.shutdownOutput();
        } catch (Exception e) {
            try { a.close(); da.close(); } catch (Exception x) { }
        }
    }

    // ---------------------------------------------------------------- dati

    static void caricadati(File dir) throws Exception {
        for (String[] r : righe(new File(dir, "utenti.txt"))) utenti.put(r[0], new String[]{r[1], r[2]});
        Map<Long, Trasmissione> perprog = new HashMap<>();
        for (String[] r : righe(new File(dir, "trasmissioni.txt"))) {
            Trasmissione t = new Trasmissione();
            t.utente = r[0]; t.prog = Long.parseLong(r[1]); t.anno = Integer.parseInt(r[2]); t.mese = Integer.parseInt(r[3]);
            t.data = r[4]; t.stato = r[5]; t.r1 = r[6].equalsIgnoreCase("S");
            trasmissioni.add(t); perprog.put(t.prog, t);
        }
        for (String[] r : righe(new File(dir, "denunce.txt"))) {
            Denuncia d = new Denuncia();
            d.t = perprog.get(Long.parseLong(r[0]));
            d.posizione = r[1]; d.matricola = r[2]; d.competenza = r[3]; d.codfis = r[4];
            d.t.denunce.add(d);
        }
    }

    /** One record a line, fields separated by ';'; empty lines and lines starting with # are skipped. */
    static List<String[]> righe(File f) throws Exception {
        List<String[]> ritorno = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (l.isBlank() || l.startsWith("#")) continue;
            String[] campi = l.split(";", -1);
            for (int i = 0; i < campi.length; i++) campi[i] = campi[i].trim();
            ritorno.add(campi);
        }
        return ritorno;
    }

    static List<Trasmissione> cercatrasmissioni(String utente, String anno, String mese, String prog) {
        List<Trasmissione> ritorno = new ArrayList<>();
        for (Trasmissione t : trasmissioni) {
            if (!t.utente.equals(utente)) continue;
            if (!prog.isBlank()) { if (numero(prog) == t.prog) ritorno.add(t); }
            else if (numero(anno) == t.anno && numero(mese) == t.mese) ritorno.add(t);
        }
        return ritorno;
    }

    static List<Denuncia> cercaflussi(String utente, Map<String, String> q) {
        List<Denuncia> ritorno = new ArrayList<>();
        long anno = numero(q.get("anno")), mese = numero(q.get("mese"));
        String da = q.getOrDefault("da", ""), a = q.getOrDefault("a", ""), matr = q.getOrDefault("matr", "");
        for (Trasmissione t : trasmissioni) {
            if (!t.utente.equals(utente)) continue;
            String giorno = giornoordinabile(t.data.split(" ")[0]);
            if (!da.isBlank() && giorno.compareTo(giornoordinabile(da)) < 0) continue;
            if (!a.isBlank() && giorno.compareTo(giornoordinabile(a)) > 0) continue;
            for (Denuncia d : t.denunce) {
                String[] mmaaaa = d.competenza.split("-");
                if (numero(mmaaaa[1]) != anno || (mese != 0 && numero(mmaaaa[0]) != mese)) continue;
                if (!matr.isBlank() && !matr.trim().equals(d.matricola)) continue;
                ritorno.add(d);
            }
        }
        return ritorno;
    }

    /** dd/mm/yyyy as yyyymmdd, so that days compare as strings. */
    static String giornoordinabile(String g) {
        String[] p = g.trim().split("/");
        return String.format("%04d%02d%02d", numero(p[2]), numero(p[1]), numero(p[0]));
    }

    static long numero(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    // ---------------------------------------------------------------- richieste

    static class Risposta {
        int codice = 200; String tipo = "text/html; charset=utf-8"; byte[] corpo; Map<String, String> testate = new LinkedHashMap<>();
    }

    static void gestisci(HttpExchange ex) {
        try {
            byte[] corpo = ex.getRequestBody().readAllBytes();
            Risposta r;
            synchronized (PortaleInps.class) { r = rispondi(ex, corpo); }
            for (Map.Entry<String, String> h : r.testate.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", r.tipo);
            ex.sendResponseHeaders(r.codice, r.corpo.length);
            ex.getResponseBody().write(r.corpo);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Risposta rispondi(HttpExchange ex, byte[] corpo) throws Exception {
        String percorso = ex.getRequestURI().getPath().toLowerCase();
        boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
        Map<String, String> q = parametri(ex.getRequestURI().getRawQuery());
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        List<String[]> campi = post && tipo != null && tipo.startsWith("application/x-www-form-urlencoded")
                ? coppie(new String(corpo, StandardCharsets.ISO_8859_1)) : new ArrayList<>();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());

        if (percorso.equals("/passiweb/checklogin") && post) return login(campi);
        if (percorso.equals("/passiweb/sceltaprofilo") && post) return sceltaprofilo(campi);
        String utente = sessioni.get(cookie(ex, "newSCCS"));
        if (utente == null) return pagina(200, "Sessione non valida", "<p>Sessione scaduta o assente: effettuare il login.</p>");

        switch (percorso) {
            case "/dm10/menuaziende/default.aspx":
                return pagina(200, "Menu aziende", "<p>Benvenuto " + html(utente) + "</p>");
            case "/dm10/uniemensconsultazione/frmmenu.aspx":
                if (!post) return formricerca();
                return redirect(BASEFIND + "ListaTrasmissioni_new.aspx?" + query(
                        "anno", campo(campi, CP + "ddAnno"), "mese", campo(campi, CP + "ddMese"), "prog", campo(campi, CP + "txtProgressivo")));
            case "/dm10/uniemensconsultazione/listatrasmissioni_new.aspx":
                return lista(utente, q, campi);
            case "/dm10/uniemensconsultazione/dettagliotrasmissione.aspx":
                return dettaglio(utente, q, campi);
            case "/dm10/uniemensconsultazione/frmmenu2.aspx":
                if (!post) return formflussi();
                return redirect(BASEFIND + "ListaFlussi.aspx?" + query(
                        "anno", campo(campi, CP + "ddAnnoFlussi"), "mese", campo(campi, CP + "ddMeseFlussi"),
                        "da", campo(campi, CP + "txtdatada"), "a", campo(campi, CP + "txtdataa"), "matr", campo(campi, CP + "txtMatricola")));
            case "/dm10/uniemensconsultazione/listaflussi.aspx":
                return flussi(utente, q, campi);
            case "/dm10/menuaziende/menuaziende.aspx":
                return paginainvio();
            case "/servizi/uploader/invioindividuale.aspx":
                return invio(utente, ex, corpo);
            case "/servizi/uploader/ricevutainvio.aspx": {
                Trasmissione t = trasmissione(utente, q.get("id"));
                if (t == null) return errore("Trasmissione non trovata");
                return pagina(200, "Ricevuta invio", "<p>Invio acquisito con identificativo "
                        + "<span id=\"ctl00_ContentPlaceHolder1_lblIdAnno\">" + t.prog + "/" + t.anno + "</span></p>"
                        + "<a id=\"ctl00_ContentPlaceHolder1_hlPDFScritta\" href=\"/servizi/uploader/RicevutaPdf.aspx?id=" + t.prog + "\">Ricevuta</a>");
            }
            case "/servizi/uploader/ricevutapdf.aspx": {
                Trasmissione t = trasmissione(utente, q.get("id"));
                if (t == null) return errore("Trasmissione non trovata");
                return pdf(t.prog + "_R1.pdf", "Ricevuta R1 trasmissione " + t.prog);
            }
        }
        return pagina(404, "Pagina non trovata", "<p>" + html(percorso) + "</p>");
    }

    static Risposta login(List<String[]> campi) {
        String utente = campo(campi, "utente"), uri = campo(campi, "uri");
        String[] dati = utenti.get(utente);
        if (dati == null || !dati[0].equals(campo(campi, "password")))
            return pagina(200, "Accesso", "<p>Codice utente o password errati.</p>");
        String[] profili = dati[1].split(",");
        if (profili.length == 1) return accedi(utente, uri);
        String attesa = gettone();
        inattesa.put(attesa, new String[]{utente, uri});
        StringBuilder sb = new StringBuilder("<form id=\"sceltaProfilo\" name=\"sceltaProfilo\" action=\"/PassiWeb/SceltaProfilo\" method=\"post\">"
                + "<select name=\"profilo\" id=\"profilo\">");
        for (String p : profili) sb.append("<option value=\"").append(html(p)).append("\">").append(html(p)).append("</option>");
        sb.append("</select><input type=\"hidden\" name=\"login\" id=\"login\" value=\"").append(attesa).append("\">")
          .append("<input type=\"submit\" name=\"conferma\" value=\"Conferma\"></form>");
        return pagina(200, "Scelta profilo", sb.toString());
    }

    static Risposta sceltaprofilo(List<String[]> campi) {
        String[] attesa = inattesa.remove(campo(campi, "login"));
        String profilo = campo(campi, "profilo");
        if (attesa == null || !profilo.equalsIgnoreCase("CONSCOMM") || !(("," + utenti.get(attesa[0])[1] + ",").contains("," + profilo + ",")))
            return pagina(200, "Scelta profilo", "<p>Profilo non abilitato alla funzione richiesta.</p>");
        return accedi(attesa[0], attesa[1]);
    }

    static Risposta accedi(String utente, String uri) {
        String gettone = gettone();
        sessioni.put(gettone, utente);
        Risposta r = redirect(uri);
        r.testate.put("Set-Cookie", "newSCCS=" + gettone + "; Domain=.inps.it; Path=/");
        return r;
    }

    static Risposta formricerca() {
        StringBuilder sb = new StringBuilder("<select name=\"" + CP + "ddAnno\" id=\"ctl00_ContentPlaceHolder1_ddAnno\">" + opzioni(2005, 2026));
        sb.append("</select><select name=\"" + CP + "ddMese\" id=\"ctl00_ContentPlaceHolder1_ddMese\">" + opzioni(1, 12));
        sb.append("</select><input type=\"text\" name=\"" + CP + "txtProgressivo\" id=\"ctl00_ContentPlaceHolder1_txtProgressivo\" value=\"\">")
          .append(immagine(CP + "pbCerca", false));
        return modulo("Consultazione trasmissioni", "frmMenu.aspx?S=S", "ricerca", sb.toString());
    }

    static Risposta lista(String utente, Map<String, String> q, List<String[]> campi) {
        List<Trasmissione> elenco = cercatrasmissioni(utente, q.getOrDefault("anno", ""), q.getOrDefault("mese", ""), q.getOrDefault("prog", ""));
        int pagina = pagina(campi);
        String tasto = tasto(campi);
        if (tasto != null && tasto.endsWith("$Avanti")) pagina++;
        else if (tasto != null) {
            Trasmissione t = riga(elenco, pagina, RIGHELISTA, tasto);
            String quale = tasto.substring(tasto.lastIndexOf('$') + 1);
            if (t == null) return errore("Riga non trovata");
            if (quale.equals("ibR1") && t.r1) return pdf(t.prog + "_R1.pdf", "Ricevuta R1 trasmissione " + t.prog);
            if (quale.equals("ibR2") && t.elaborata()) return pdf(t.prog + "_R2.pdf", "Ricevuta R2 trasmissione " + t.prog);
            if (quale.equals("ibR3") && t.elaborata()) return paginadettaglio(t, 1);
            return errore("Documento non disponibile per la trasmissione " + t.prog);
        }
        int ultima = ultima(elenco.size(), RIGHELISTA);
        pagina = Math.min(pagina, ultima);
        StringBuilder sb = new StringBuilder("<table id=\"ctl00_ContentPlaceHolder1_gridTrasmissioni\"><tr><th>Progressivo</th><th>R1</th><th>Data invio</th><th>Stato</th><th>R2</th></tr>");
        for (int i = (pagina - 1) * RIGHELISTA; i < Math.min(elenco.size(), pagina * RIGHELISTA); i++) {
            Trasmissione t = elenco.get(i);
            String riga = CP + "gridTrasmissioni$ctl" + String.format("%02d", i - (pagina - 1) * RIGHELISTA + 2) + "$";
            sb.append("<tr><td>").append(t.prog).append("</td><td>").append(t.r1 ? immagine(riga + "ibR1", false) : "")
              .append("</td><td>").append(t.data).append("</td><td>").append(html(t.stato)).append(t.elaborata() ? immagine(riga + "ibR3", false) : "")
              .append("</td><td>").append(t.elaborata() ? immagine(riga + "ibR2", false) : "").append("</td></tr>");
        }
        sb.append("</table>");
        if (pagina < ultima) sb.append("<input type=\"submit\" name=\"ctl00$cphContent$Avanti\" id=\"ctl00_cphContent_Avanti\" value=\"Avanti\">");
        return modulo("Lista trasmissioni", "ListaTrasmissioni_new.aspx?" + query("anno", q.getOrDefault("anno", ""),
                "mese", q.getOrDefault("mese", ""), "prog", q.getOrDefault("prog", "")), "pagina:" + pagina, sb.toString());
    }

    static Risposta paginadettaglio(Trasmissione t, int pagina) {
        int ultima = ultima(t.denunce.size(), RIGHEDETTAGLIO);
        pagina = Math.min(pagina, ultima);
        StringBuilder sb = new StringBuilder("<p>Trasmissione " + t.prog + " del " + t.data + "</p><table id=\"ctl00_ContentPlaceHolder1_gridDettaglio\">"
                + "<tr><th>Posizione contributiva</th><th>Matricola</th><th>Competenza</th><th>Tipo</th><th>Esito</th><th>Dettaglio</th><th>PDF</th></tr>");
        for (int i = (pagina - 1) * RIGHEDETTAGLIO; i < Math.min(t.denunce.size(), pagina * RIGHEDETTAGLIO); i++) {
            Denuncia d = t.denunce.get(i);
            String riga = CP + "gridDettaglio$ctl" + String.format("%02d", i - (pagina - 1) * RIGHEDETTAGLIO + 2) + "$";
            sb.append("<tr><td>").append(html(d.posizione)).append("</td><td>").append(html(d.matricola)).append("</td><td>").append(html(d.competenza))
              .append("</td><td>DM10</td><td>").append(html(t.stato)).append("</td><td><input type=\"submit\" name=\"").append(riga).append("btnDettaglio\" value=\"Dettaglio\">")
              .append("</td><td>").append(immagine(riga + "ibPdf", false)).append("</td></tr>");
        }
        sb.append("</table>").append(immagine(CP + "pbDettaglioAvanti", pagina >= ultima));
        return modulo("Dettaglio trasmissione", "DettaglioTrasmissione.aspx?id=" + t.prog, "pagina:" + pagina, sb.toString());
    }

    static Risposta dettaglio(String utente, Map<String, String> q, List<String[]> campi) {
        Trasmissione t = trasmissione(utente, q.get("id"));
        if (t == null || !t.elaborata()) return errore("Trasmissione non trovata");
        int pagina = pagina(campi);
        String tasto = tasto(campi);
        if (tasto != null && tasto.endsWith("$pbDettaglioAvanti")) return paginadettaglio(t, pagina + 1);
        if (tasto == null) return paginadettaglio(t, pagina);
        return denuncia(riga(t.denunce, pagina, RIGHEDETTAGLIO, tasto), tasto);
    }

    static Risposta formflussi() {
        StringBuilder sb = new StringBuilder("<select name=\"" + CP + "ddAnnoFlussi\" id=\"ctl00_ContentPlaceHolder1_ddAnnoFlussi\">" + opzioni(2005, 2026));
        sb.append("</select><select name=\"" + CP + "ddMeseFlussi\" id=\"ctl00_ContentPlaceHolder1_ddMeseFlussi\">");
        for (int m = 0; m <= 12; m++) sb.append("<option value=\"").append(m).append("\">").append(m == 0 ? "Tutti" : m).append("</option>");
        sb.append("</select>");
        for (String c : new String[]{"txtdatada", "txtdataa", "txtMatricola"})
            sb.append("<input type=\"text\" name=\"" + CP + c + "\" id=\"ctl00_ContentPlaceHolder1_" + c + "\" value=\"\">");
        sb.append(immagine(CP + "pbCerca", false));
        return modulo("Ricerca flussi DM10", "frmMenu2.aspx?S=S", "flussi", sb.toString());
    }

    static Risposta flussi(String utente, Map<String, String> q, List<String[]> campi) {
        List<Denuncia> elenco = cercaflussi(utente, q);
        int pagina = pagina(campi);
        String tasto = tasto(campi);
        if (tasto != null && tasto.endsWith("$pbAvanti")) pagina++;
        else if (tasto != null) return denuncia(riga(elenco, pagina, RIGHEFLUSSI, tasto), tasto);
        int ultima = ultima(elenco.size(), RIGHEFLUSSI);
        pagina = Math.min(pagina, ultima);
        StringBuilder sb = new StringBuilder("<div id=\"ctl00_ContentPlaceHolder1_panelDM\"><table id=\"ctl00_ContentPlaceHolder1_gridDM\"><tr><th>Competenza</th><th>Matricola</th>"
                + "<th>Posizione contributiva</th><th>Data invio</th><th>Trasmissione</th><th>Stato</th><th>Tipo</th><th>Dettaglio</th><th>PDF</th></tr>");
        for (int i = (pagina - 1) * RIGHEFLUSSI; i < Math.min(elenco.size(), pagina * RIGHEFLUSSI); i++) {
            Denuncia d = elenco.get(i);
            String riga = CP + "gridDM$ctl" + String.format("%02d", i - (pagina - 1) * RIGHEFLUSSI + 2) + "$";
            sb.append("<tr><td>").append(html(d.competenza)).append("</td><td>").append(html(d.matricola)).append("</td><td>").append(html(d.posizione))
              .append("</td><td>").append(d.t.data).append("</td><td>").append(d.t.prog).append("</td><td>").append(html(d.t.stato))
              .append("</td><td>DM10</td><td>").append(immagine(riga + "ibDettaglio", false)).append("</td><td>").append(immagine(riga + "ibPdf", false)).append("</td></tr>");
        }
        sb.append("</table></div>").append(immagine(CP + "pbAvanti", pagina >= ultima));
        return modulo("Flussi DM10", "ListaFlussi.aspx?" + query("anno", q.getOrDefault("anno", ""), "mese", q.getOrDefault("mese", ""),
                "da", q.getOrDefault("da", ""), "a", q.getOrDefault("a", ""), "matr", q.getOrDefault("matr", "")), "pagina:" + pagina, sb.toString());
    }

    /** A row's buttons: the codice fiscale page, or the denuncia's PDF. */
    static Risposta denuncia(Denuncia d, String tasto) {
        if (d == null) return errore("Riga non trovata");
        if (tasto.endsWith("$ibPdf"))
            return pdf(d.t.prog + "_" + d.posizione + ".pdf", "Denuncia trasmissione " + d.t.prog + " posizione " + d.posizione
                    + " matricola " + d.matricola + " competenza " + d.competenza + " codice fiscale " + d.codfis);
        return pagina(200, "Dettaglio denuncia", "<p>Posizione " + html(d.posizione) + " matricola " + html(d.matricola) + "</p>"
                + "<p>Codice fiscale <span id=\"ctl00_ContentPlaceHolder1_lblCodFis\">" + html(d.codfis) + "</span></p>");
    }

    static Risposta paginainvio() {
        String corpo = "";
        for (String h : new String[]{"__EVENTARGUMENT", "__EVENTTARGET", "__PREVIOUSPAGE"})
            corpo += "<input type=\"hidden\" name=\"" + h + "\" id=\"" + h + "\" value=\"\">";
        return modulo("Invio individuale", "/servizi/uploader/InvioIndividuale.aspx?btn=ctl00_ContentPlaceHolder1_Button1", "invio",
                corpo + "<input type=\"file\" name=\"" + CP + "FileUpload1\" id=\"ctl00_ContentPlaceHolder1_FileUpload1\">"
                + "<input type=\"submit\" name=\"" + CP + "Button1\" id=\"ctl00_ContentPlaceHolder1_Button1\" value=\"Invia\">");
    }

    /** Multipart upload: stores a new transmission of the user and redirects to its receipt. */
    static Risposta invio(String utente, HttpExchange ex, byte[] corpo) {
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (tipo == null || !tipo.startsWith("multipart/form-data") || !tipo.contains("boundary=")) return errore("Richiesta non valida");
        String confine = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String nomefile = null;
        for (String parte : new String(corpo, StandardCharsets.ISO_8859_1).split(Pattern.quote(confine))) {
            int fine = parte.indexOf("\r\n\r\n");
            if (fine < 0) continue;
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; *filename=\"([^\"]*)\")?").matcher(parte.substring(0, fine));
            if (m.find() && m.group(1).equals(CP + "FileUpload1") && m.group(3) != null && !m.group(3).isEmpty()) nomefile = m.group(3);
        }
        if (nomefile == null) return errore("Nessun file allegato");
        Trasmissione t = new Trasmissione();
        t.utente = utente; t.stato = "In elaborazione"; t.r1 = true;
        for (Trasmissione x : trasmissioni) t.prog = Math.max(t.prog, x.prog);
        t.prog++;
        Date ora = new Date();
        t.data = new SimpleDateFormat("dd/MM/yyyy HH.mm.ss").format(ora);
        t.anno = Integer.parseInt(new SimpleDateFormat("yyyy").format(ora));
        t.mese = Integer.parseInt(new SimpleDateFormat("MM").format(ora));
        trasmissioni.add(t);
        System.out.println("Ricevuto " + nomefile + " da " + utente + ": trasmissione " + t.prog);
        return redirect("/servizi/uploader/RicevutaInvio.aspx?id=" + t.prog);
    }

    // ---------------------------------------------------------------- aiuti

    static Trasmissione trasmissione(String utente, String id) {
        for (Trasmissione t : trasmissioni) if (t.utente.equals(utente) && t.prog == numero(id)) return t;
        return null;
    }

    /** The number of pages of a grid, at least one. */
    static int ultima(int righe, int perpagina) {
        return Math.max(1, (righe + perpagina - 1) / perpagina);
    }

    /** The options of a numeric select, from da to a. */
    static String opzioni(int da, int a) {
        StringBuilder sb = new StringBuilder();
        for (int v = da; v <= a; v++) sb.append("<option value=\"").append(v).append("\">").append(v).append("</option>");
        return sb.toString();
    }

    /** The row of a grid button (ctlNN, from 02) on the given page; null when out of range. */
    static <T> T riga(List<T> elenco, int pagina, int perpagina, String tasto) {
        Matcher m = RIGA.matcher(tasto);
        if (!m.find()) return null;
        int i = (pagina - 1) * perpagina + Integer.parseInt(m.group(1)) - 2;
        return i >= 0 && i < elenco.size() && i < pagina * perpagina ? elenco.get(i) : null;
    }

    /** The page number kept in __VIEWSTATE ("pagina:N"); 1 when absent. */
    static int pagina(List<String[]> campi) {
        String v = campo(campi, "__VIEWSTATE");
        return v.startsWith("pagina:") ? (int) Math.max(1, numero(v.substring(7))) : 1;
    }

    /** The button pressed: the last image button (name.x) or submit button in the post. */
    static String tasto(List<String[]> campi) {
        String ritorno = null;
        for (String[] c : campi) {
            if (c[0].endsWith(".x")) ritorno = c[0].substring(0, c[0].length() - 2);
            else if (c[0].endsWith("$Avanti") || c[0].endsWith("$btnDettaglio")) ritorno = c[0];
        }
        return ritorno;
    }

    static String immagine(String nome, boolean disabilitato) {
        return "<input type=\"image\" name=\"" + nome + "\" id=\"" + nome.replace('$', '_') + "\" src=\"/img/pulsante.gif\""
                + (disabilitato ? " disabled=\"disabled\"" : "") + ">";
    }

    /**
     * __VIEWSTATE here carries the page number as plain text, and __EVENTVALIDATION a fresh random
     * value that no request reads back. In ASP.NET, by contrast, view state is an encoded and
     * integrity-checked blob, and event validation rejects a post whose controls the page did not
     * issue.
     */
    static Risposta modulo(String titolo, String azione, String stato, String corpo) {
        return pagina(200, titolo, "<form name=\"aspnetForm\" id=\"aspnetForm\" method=\"post\" action=\"" + html(azione) + "\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + html(stato) + "\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATEENCRYPTED\" id=\"__VIEWSTATEENCRYPTED\" value=\"\">"
                + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + Long.toHexString(caso.nextLong()) + "\">"
                + corpo + "</form>");
    }

    static Risposta pagina(int codice, String titolo, String corpo) {
        Risposta r = new Risposta();
        r.codice = codice;
        r.corpo = ("<html><head><title>" + titolo + "</title></head><body><h1>" + titolo + "</h1>" + corpo + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Risposta errore(String messaggio) {
        return pagina(200, "Errore", "<p>" + html(messaggio) + "</p>");
    }

    static Risposta redirect(String dove) {
        Risposta r = pagina(302, "Object moved", "<p>Object moved to <a href=\"" + html(dove) + "\">here</a>.</p>");
        r.testate.put("Location", dove);
        return r;
    }

    /** A small valid one-page PDF whose text is testo. */
    static Risposta pdf(String nomefile, String testo) {
        String flusso = "BT /F1 14 Tf 50 780 Td (" + testo.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] oggetti = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + flusso.length() + " >>\nstream\n" + flusso + "\nendstream"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (oggetti.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < oggetti.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
        }
        int inizio = sb.length();
        sb.append(xref).append("trailer\n<< /Size ").append(oggetti.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(inizio).append("\n%%EOF\n");
        Risposta r = new Risposta();
        r.tipo = "application/pdf";
        r.corpo = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
        r.testate.put("Content-Disposition", "attachment; filename=" + nomefile);
        return r;
    }

    static String gettone() { return Long.toHexString(caso.nextLong()) + Long.toHexString(caso.nextLong()); }

    static String cookie(HttpExchange ex, String nome) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(nome)) return kv[1];
            }
        return null;
    }

    static List<String[]> coppie(String s) {
        List<String[]> ritorno = new ArrayList<>();
        if (s == null || s.isEmpty()) return ritorno;
        for (String p : s.split("&")) {
            String[] kv = p.split("=", 2);
            ritorno.add(new String[]{URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""});
        }
        return ritorno;
    }

    static Map<String, String> parametri(String query) {
        Map<String, String> ritorno = new HashMap<>();
        for (String[] c : coppie(query)) ritorno.put(c[0].toLowerCase(), c[1]);
        return ritorno;
    }

    /** The last value posted under nome, "" when absent. */
    static String campo(List<String[]> campi, String nome) {
        String ritorno = "";
        for (String[] c : campi) if (c[0].equals(nome)) ritorno = c[1];
        return ritorno;
    }

    static String query(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i == 0 ? "" : "&").append(kv[i]).append("=").append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        return sb.toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
