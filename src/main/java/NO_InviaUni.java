/*
 * Uploads a batch of files to a web portal from the command line and records one receipt per file.
 * main reads the arguments through NO_GenUty and builds the working paths on a NO_Uniuty instance.
 * It loads the list of files with popolainput, logs in once, then for each file posts a multipart
 * form and calls seguiredirect and recuperaricevuta to save the PDF receipt. Each receipt adds a
 * fixed-width record to the output file. Every outcome ends with a coded status line written by
 * scrivierrore and a matching process exit code.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class NO_InviaUni {

    public static void main(String[] args) {

        NO_GenUty g = new NO_GenUty();

        // The returned map is later read under the keys USER, PASSWORD, DIR, DEBUG, PROXYH and
        // PROXYP. On null the error goes to a plain "esito" path, since the working directory is
        // not yet known.
        Map rigacomando = g.controlloparametri(args, "Utilizzo : InviaUni USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");

        if (rigacomando == null) {
            g.scrivierrore("01|Errore parametri riga di comando", "esito");
            System.exit(1);
        }

        // La password non viene mostrata a video
        Map stampa = new TreeMap(rigacomando);
        // Only the copy is masked, because autentica later needs the real password from
        // rigacomando.
        stampa.put("PASSWORD", "***");
        System.out.println(stampa.toString());

        // DEBUG must hold an integer, otherwise parseInt throws and main stops before any status
        // is written.
        if (Integer.parseInt(rigacomando.get("DEBUG").toString()) == 1) {
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        }

        NO_Uniuty u = new NO_Uniuty();

        u.dirtemp = rigacomando.get("DIR").toString();

        // Each relative name held in these fields gets the working directory prepended, so with
        // DIR set to /work a name X becomes /work/X. The prefixing must happen only once.
        u.filetemp = u.dirtemp + FS + "temphtml";
        u.dacbl = u.dirtemp + FS + u.dacbl;
        u.acbl = u.dirtemp + FS + u.acbl;
        u.esito = u.dirtemp + FS + u.esito;

        u.refurl = "https://aziende.inps.it/DM10/MENS/uniemens/InvioIndv.aspx?S=S";

        // An empty PROXYH means a direct connection.
        if (rigacomando.get("PROXYH").toString().length() > 0) {
            u.impostaproxy(rigacomando.get("PROXYH").toString(), rigacomando.get("PROXYP").toString());
        }

        File testcbl = new File(u.dacbl);
        if (!testcbl.exists()) {
            g.scrivierrore("02|File parametri non esistente", u.esito);
            System.exit(2);
        }
        // popolainput also returns an empty list when the file cannot be read, so exit 3 covers
        // both that case and a file with no usable rows.
        List<Map> elementi = popolainput(u.dacbl);

        if (elementi.isEmpty()) {
            g.scrivierrore("03|Nessuna operazione da eseguire", u.esito);
            System.exit(3);
        }

        // The old output is removed so that only records from this run appear in it.
        File delfile = new File(u.acbl);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(u.acbl);
        } catch (Throwable t) {
            t.printStackTrace();
            g.scrivierrore("90|Impossibile aprire file uscita", u.esito);
            System.exit(90);
        }

        u.setVisible(true);
        u.jLabel1.setText("Accesso sito INPS");
        if (!u.autentica(rigacomando.get("USER").toString(), rigacomando.get("PASSWORD").toString())) {
            g.scrivierrore("04|Errore Autenticazione", u.esito);
            u.dispose();
            System.exit(4);
        }

        u.jLabel1.setText("Invio Pratiche");
        String fileName = null;

        // Integer division: with 3 files the step is 33 and the bar ends at 99; with more than 100
        // files the step is 0 and the bar stays empty.
        int inc = 100 / elementi.size();
        int i = 0;
        for (Map elemento : elementi) {
            u.jLabel1.setText("Init : " + elemento.get("FILENAME").toString());

            // The form fields are fetched again for every file and sent as string parts next to
            // the file part.
            List nvps = u.inizializzaricerca("", "", "", u.mainsend, u.hiddentx, 2);
            HttpPost httpPost = new HttpPost(u.mainsend1);
            fileName = elemento.get("COMPLETO").toString();

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (int k = 0; k < nvps.size(); k++) {
                NameValuePair n = (NameValuePair) nvps.get(k);
                try {
                    reqEntity.addPart(n.getName(), new StringBody(n.getValue()));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            File ingresso = new File(fileName);
            FileBody bin = new FileBody(ingresso);
            reqEntity.addPart("ctl00$ContentPlaceHolder1$FileUpload1", bin);
            try {
                // The file name after the last separator goes in the button field. If this throws,
                // continue skips the file with no record written and no progress step.
                String nomefilecanonico = ingresso.getCanonicalPath().substring(ingresso.getCanonicalPath().lastIndexOf(File.separator)+1);
                
                reqEntity.addPart("ctl00$ContentPlaceHolder1$Button1", new StringBody(nomefilecanonico));
            } catch (Throwable t) {
                t.printStackTrace();
                continue;
            }
            httpPost.setEntity(reqEntity);

            u.jLabel1.setText("Invio : " + elemento.get("FILENAME").toString());
            HttpResponse response = null;
            try {
                response = u.httpclient.execute(httpPost);
            } catch (Throwable t) {
                t.printStackTrace();
                // The file may or may not have reached the portal: as with a missing receipt.
                g.scrivierrore("93|ERRORE IRREVERSIBILE, CONTROLLARE INVIO MANUALMENTE", u.esito);
                u.dispose();
                System.exit(93);
            }

            u.jLabel1.setText("Ricevuta : " + elemento.get("FILENAME").toString());
            u.seguiredirect(response);

            // An empty result means no receipt was saved. The output is closed first so the
            // records already written for earlier files are kept.
            String idpratica = recuperaricevuta(u, g);
            if (!idpratica.equals("")) {
                try {
                    // One fixed-width CRLF record per receipt: file path padded to 64, first id
                    // part zero-padded to 10 digits, second part to 4, then the saved PDF path
                    // padded to 64. For a span text "123/45" the name is "123_45_R1.PDF", giving
                    // 0000000123 and 0045. Non-numeric parts make the parsing throw, which ends the
                    // run with 91.
                    fout.write(String.format("%-64s%010d%04d%-64s\r\n", fileName, Long.parseLong(idpratica.split("_")[0]), Integer.parseInt(idpratica.split("_")[1]), u.dirtemp + FS + idpratica).getBytes());
                } catch (Throwable t) {
                    t.printStackTrace();
                    g.scrivierrore("91|Errore Scrittura Esito", u.esito);
                    System.exit(91);
                }
            } else {
                try {
                    fout.flush();
                    fout.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                g.scrivierrore("93|ERRORE IRREVERSIBILE, CONTROLLARE INVIO MANUALMENTE", u.esito);
                u.dispose();
                System.exit(93);
            }
            // The bar advances only for files that got a receipt.
            u.jProgressBar1.setValue((++i) * inc);
        }
        try {
            fout.flush();
            fout.close();
        } catch (Throwable t) {
            t.printStackTrace();
            g.scrivierrore("92|Errore chiusura file output", u.esito);
            System.exit(92);
        }
        // Reached only after every listed file produced a receipt record.
        g.scrivierrore("00|Operazione eseguita correttamente", u.esito);
        u.dispose();
        u = null;
        g = null;
        System.exit(0);
    }

    /**
     * Keeps only lines of exactly 64 characters whose trimmed text names an existing regular file.
     * Each kept line becomes a map of COMPLETO (the full path) and FILENAME (the bare name). Other
     * lines are printed and skipped. Any exception returns an empty list and drops rows that were
     * already read.
     */
    public static ArrayList popolainput(String nomefilein) {
        ArrayList Records = new ArrayList();
        BufferedReader bufferedreader = null;
        try {
            bufferedreader = new BufferedReader(new FileReader(nomefilein));
            String linea = bufferedreader.readLine();
            while (linea != null) {
                if (linea.length() != 64) {
                    System.out.println("Record Scartato : " + linea.length());
                } else {
                    Map Mappa = new TreeMap();
                    File testfile = new File(linea.substring(0, 64).trim());
                    System.out.println(testfile.getName());
                    if (testfile.exists() && testfile.isFile()) {
                        Mappa.put("COMPLETO", linea.substring(0, 64).trim());
                        Mappa.put("FILENAME", testfile.getName());
                        Records.add(Mappa);
                    } else {
                        System.out.println("File Inesistente : " + linea.substring(0, 64).trim());
                    }
                }
                linea = bufferedreader.readLine();
            }
            bufferedreader.close();
            return Records;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return new ArrayList();
        }
    }

    /**
     * Parses the page stored at u.filetemp and returns the name of the saved PDF receipt. It
     * returns "" when the id span or the PDF link is missing, when the id has no slash, when the
     * download is not application/pdf, when the download status is not 200, or when writing fails.
     */
    public static String recuperaricevuta(NO_Uniuty u, NO_GenUty g) {

        Source s = null;
        try {
            s = new Source(new URL("file:" + u.filetemp));
        } catch (Throwable t) {
            t.printStackTrace();
            u.chiamaerrore(6);
        }

        Element span = s.getElementById("ctl00_ContentPlaceHolder1_lblIdAnno");
        if (span == null) {
            return "";
        }
        String idsend = span.getTextExtractor().toString();
        if (idsend == null) {
            return "";
        }
        // A span text such as "123/45" splits into two parts; fewer than two means no receipt id.
        String[] aidsend = idsend.split("/");
        if (aidsend.length < 2) {
            return "";
        }

        Element link = s.getElementById("ctl00_ContentPlaceHolder1_hlPDFScritta");
        if (link == null) {
            return "";
        }

        // The href is treated as relative and appended to baseurl.
        HttpGet httpget = u.generaget(u.baseurl + link.getAttributeValue("href"));
        HttpResponse response = u.eseguimetodoget(httpget);
        String nomefile = "";
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity e = response.getEntity();
            if (e.getContentType() == null || !e.getContentType().getValue().equals("application/pdf")) {
                return "";
            }
            try {
                // The slash becomes an underscore, so "123/45" is saved as 123_45_R1.PDF in the
                // working directory; main splits this name on "_" to build its record.
                nomefile = idsend.replace("/", "_") + "_R1.PDF";
                u.scrivicorpo(u.dirtemp + FS + nomefile, e);
            } catch (Throwable t) {
                t.printStackTrace();
                return "";
            }
        }
        return nomefile;
    }

    /**
     * Being static, this is set when the class loads, before main builds any path with it.
     */
    private static String FS = File.separator;

}
