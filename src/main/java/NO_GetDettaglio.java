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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NO_GetDettaglio {


	public static void main(String[] args) {
		

		// inizializzo la classe delle utilities Generali
		NO_GenUty g = new NO_GenUty();

		
		// controllo riga di comando
		Map rigacomando = g.controlloparametri(args,
				"Utilizzo : GetDettaglio USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
		if (rigacomando == null) {
			// DIR is not known yet, so this outcome goes to "esito" in the current directory.
			g.scrivierrore("01|Errore parametri riga di comando", "esito");
			System.exit(1);
		}

		// Debug Initialize
		// La password non viene mostrata a video
		Map stampa = new TreeMap(rigacomando);
		stampa.put("PASSWORD", "***");
		System.out.println(stampa.toString());
		// DEBUG must parse as an integer. The logging properties are set before NO_Uniuty is
		// created.
		if (Integer.parseInt(rigacomando.get("DEBUG").toString()) == 1) {
			System.setProperty("org.apache.commons.logging.Log",
					"org.apache.commons.logging.impl.SimpleLog");
			System.setProperty(
					"org.apache.commons.logging.simplelog.log.org.apache.http",
					"debug");
		}

		// inizializzo la classe delle utilities
		NO_Uniuty u = new NO_Uniuty();

		// assegnamento utilities alfvariabili generali
		u.dirtemp = rigacomando.get("DIR").toString();
		u.filetemp = u.dirtemp + FS + "temphtml";

	
		// assegnamento percorsi file
		u.dacbl = u.dirtemp + FS + u.dacbl;
		u.acbl = u.dirtemp + FS + u.acbl;
		u.esito = u.dirtemp + FS + u.esito;

		// imposta proxy se richiesto
		if (rigacomando.get("PROXYH").toString().length() > 0) {
			u.impostaproxy(rigacomando.get("PROXYH").toString(), rigacomando
					.get("PROXYP").toString());
		}

		// Controllo se il file di input esiste
		File testcbl = new File(u.dacbl);
		if (!testcbl.exists()) {
			g.scrivierrore("02|File parametri non esistente", u.esito);
			System.exit(2);
		}

		// controllo corpo file di input
		List<Map> elementi = popolainput(u.dacbl);
		if (elementi.isEmpty()) {
			g.scrivierrore("03|Nessuna operazione da eseguire", u.esito);
			System.exit(3);
		}

		// Inizio Elaborazione
		u.setVisible(true);
		u.jLabel1.setText("Accesso sito INPS");

		// Autentica
		if (!u.autentica(rigacomando.get("USER").toString(),
				rigacomando.get("PASSWORD").toString())) {
			g.scrivierrore("04|Errore Autenticazione", u.esito);
			// Esco dopo aver fatto un minimo di pulizia
			u.dispose();
			System.exit(4);
		}

		// setto la finestra di attesa
		u.jLabel1.setText("Scarico Dettaglio");
		// Integer division, so the bar never quite reaches 100. For example, 3 entries give a step
		// of 33 and the bar ends at 99.
		int inc = 100 / elementi.size();
		int i = 0;
		
		List uscita= new ArrayList();
		
		
		for (Map elemento : elementi) {

			u.jLabel1.setText("Init Pratica : "
					+ elemento.get("ID").toString());

			// devo inizializzare la ricerca
			List<Map> ritorno = new ArrayList();
			List nvps = u.inizializzaricerca("2009", "1", elemento.get("ID")
					.toString(), u.mainfind, u.hidden, 0);
			HttpPost httpost = u.generapost(u.mainfind, nvps);
			HttpResponse response = u.eseguimetodopost(httpost);
			u.seguiredirect(response);
			ritorno.addAll(u.recuperarighe(u.filetemp, 1));

			// se ricevo vuoto allora
			if (ritorno.isEmpty()) {
				// The bar advances even when nothing was found, so it stays in step with the loop.
				u.jProgressBar1.setValue(++i * inc);
				// Riprogrammo prendendo il prossimo record record
				continue;
			}

			//costruisco l'array per le chiamate successive
			//comune per tutte le chiamate
			List nvps1 = u.inizializzaricerca("","","","",u.hidden,1);
			
			
			for (Map riga : ritorno) {
				String pratica= riga.get("ID").toString();
				//devo scaricare R3 ?
				if (riga.get("R3").equals(true)) {
				u.jLabel1.setText("Dettaglio : "
						+ elemento.get("ID").toString());
				uscita.addAll(recuperadettaglio(nvps1, riga
						.get("R3POST").toString(), u, g,pratica,riga.get("AZIONE").toString()));
				}
			}

			
			u.jProgressBar1.setValue(++i * inc);

		}

		// Distruttore meraviglioso
		u.spegni();
		
		// Scrivo la risposta
		if (!g.scriviuscita(uscita, u.acbl)) {
			g.scrivierrore("07|Errore scrittura file uscita (acbl)",
					u.esito);
			// Esco troppo velocemente
			u.dispose();
			System.exit(7);
		}
		
		
		// Esco dopo aver fatto un minimo di pulizia
		g.scrivierrore("00|Operazione eseguita correttamente", u.esito);
		u.dispose();
		u = null;
		g = null;
		System.exit(0);

	}

	
	// popolainput
	// Per ogni elemento abbiamo i seguenti campi
	// ID
	public static ArrayList popolainput(String nomefilein) {

		// Every line must be exactly 10 characters; any other line is logged and skipped. A read
		// error returns an empty list, which main reports as code 03.
		ArrayList Records = new ArrayList();
		BufferedReader bufferedreader = null;

		try {

			bufferedreader = new BufferedReader(new FileReader(nomefilein));
			String linea = bufferedreader.readLine();
			while (linea != null) {
				if (linea.length() != 10) {
					System.out.println("Record Scartato : " + linea.length());
				} else {
					Map Mappa = new TreeMap();
					Mappa.put("ID", (linea.substring(0, 10)).trim());
					Records.add(Mappa);
				}
				linea = bufferedreader.readLine();
			}
			bufferedreader.close();
			return Records;
		} // end of try
		catch (Throwable throwable) {
			throwable.printStackTrace();
			return new ArrayList();
		} // end of catch
	}

	/**
	 * Clicks the detail button for one row, then walks every result page. For each table row it
	 * saves a PDF and adds one fixed-width record. A non-200 response or a read error part way
	 * returns an empty list, which drops the records from earlier pages too.
	 */
	public static List recuperadettaglio(List nvps, String entita, NO_Uniuty u,NO_GenUty g,String pratica,String url) {

		// Entra qui quando si clicca il tastino
		// scorro per tutte le pagine e nel for scarico tutti i file

		List ritorno = new ArrayList();
		// An image button is submitted as its name plus .x and .y coordinates, so the server reads
		// these two pairs as a click. They go in a copy, as nvps serves every row.
		nvps = new ArrayList(nvps);
		nvps.add(new BasicNameValuePair(entita + ".x", "1"));
		nvps.add(new BasicNameValuePair(entita + ".y", "1"));

		HttpPost httpost = u.generapost(url, nvps);
		HttpResponse response = u.eseguimetodopost(httpost);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			boolean ciclo= true;
			int pagina = 1;
			int inc = 0;
			while (ciclo) {
				u.jLabel1.setText("Pratica : "+pratica+" Pagina : " + String.format("%02d", pagina));
				// The bar is reset to 0 for each page and then advanced by inc for each row.
				u.jProgressBar1.setValue(0);
				// parso il dettaglio
				HttpEntity e = response.getEntity();
				Source s = null;
				
				try {
					s = new Source(e.getContent());
				} catch (Throwable t) {
					t.printStackTrace();
					u.chiamaerrore(6);
				}
				Element tabella = null;
				Element form = null;
				String azione = null;
				form = s.getElementById("aspnetForm");

				// controllo quale tabella prendere
				tabella = s.getElementById("ctl00_ContentPlaceHolder1_gridDettaglio");

				
				// controllo quale azione assegnare
				if (form != null) {
					// The form action is relative, so it is prefixed with basefind.
					azione = u.basefind + form.getAttributeValue("action");
				}

				
				// senza tabella o form non ci sono altre pagine
				if (tabella == null || form == null) {
					// This is the normal exit: a page without the table or the form means there
					// are no more pages. It returns what has been gathered so far.
					return ritorno;
				}

				// se esiste la tabella e il form procedo al recupero
				// dei dettagli
				// mi salvo gli hidden del Form
				Map mhidden = u.recuperahidden(form);

				// creo una lista di NameValuePair ossia di tutti gli hidden
				// utili per l'aspx
				List<NameValuePair> nvps1 = new ArrayList();
				Iterator iterator = mhidden.keySet().iterator();
				while (iterator.hasNext()) {
					String chiave = iterator.next().toString();
					nvps1.add(new BasicNameValuePair(chiave, mhidden.get(chiave)
							.toString()));
				}

				// per ogni riga della tabella genero un PDF con il contenuto
				// desiderato

				// parsing della tabella
				// l'intestazione e' in th
				// per ogni riga in tr
				// per ogni colonna in td
				List<Element> righe = tabella.getAllElements("tr");

				// The first tr is the header, so it is left out of the step. For example, 1 header
				// plus 4 rows gives 25 per row. With only a header, inc keeps its previous value.
				if ((righe.size() - 1)>0) {
				      inc = 100 / (righe.size() - 1);				
				}
				
				
	
				// Ciclo sui rapporti
				for (Element riga : righe) {
					// prendo tutte le colonne
					List<Element> colonne = riga.getAllElements("td");
					// Header rows use th, not td, so they have no td cells and are skipped here.
					// Data rows need at least 7 cells because columns 6 and 7 are read below.
					if (colonne.size() < 7) {
						continue;
					}

					// prendo l'elemento all'interno della sesta colonna e
					// ricavo il suo nome
					Element idett = colonne.get(5).getAllElements(
							"input").get(0);
					String pdid = idett.getAttributeValue("name");
					String pdval = idett.getAttributeValue("value");

					// Each request starts from a fresh copy of the form's hidden fields, so pairs
					// added for one row never reach the next.
					List<NameValuePair> nvps2 = new ArrayList();
					nvps2.addAll(nvps1);
					nvps2.add(new BasicNameValuePair(pdid, pdval));
					nvps2.add(new BasicNameValuePair("sTrova", ""));

					// richiamo il dettaglio
					httpost = u.generapost(azione, nvps2);
					response = u.eseguimetodopost(httpost);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						return new ArrayList();
					}

					// A questo punto se e' tutto ok, andiamo a cercare
					// informazione sul codice fiscale
					e = response.getEntity();
					String codfis = "";
					if (e != null) {
						Source s1;
						try {
							s1 = new Source(e.getContent());
						} catch (Exception ex) {
							ex.printStackTrace();
							// Se c'è stato un eccezzione ritorna vuoto
							return new ArrayList();
						}

						// recupero del codice fiscale
						Element span = s1
								.getElementById("ctl00_ContentPlaceHolder1_lblCodFis");
						if (span != null) {
							codfis = span.getTextExtractor().toString().trim();
						}

					}

					// a questo punto scarico l'immagine ossia il PDF di
					// dettaglio
					Element ipdf = colonne.get(6).getAllElements(
							"input").get(0);
					String pipdf = ipdf.getAttributeValue("name");

					// clono i parametri
					nvps2 = new ArrayList();
					nvps2.addAll(nvps1);
					nvps2.add(new BasicNameValuePair(pipdf + ".x", "1"));
					nvps2.add(new BasicNameValuePair(pipdf + ".y", "1"));
					nvps2.add(new BasicNameValuePair("sTrova", ""));

					// richiamo la posizione Contributiva
					httpost = u.generapost(azione, nvps2);
					response = u.eseguimetodopost(httpost);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						return new ArrayList();
					}
					
					// A questo punto se tutto il lavoro e' corretto
					// scarico il PDF
					e = response.getEntity();

					String poscon = colonne.get(0).getTextExtractor()
							.toString().trim();
					
					// devo costruire il nome file
					String nomefile = u.dirtemp + FS + pratica.trim()+ "_" + codfis
							+ "_"+poscon+".pdf";
					
					if (e != null) {
						try {
							u.scrivicorpo(nomefile, e);
						} catch (Exception ex) {
							ex.printStackTrace();
							return new ArrayList();
						}

					}
					
					u.jProgressBar1.setValue(u.jProgressBar1.getValue()+ inc);
					// Output record layout: the practice as a 10-digit zero-padded number, then
					// the fiscal code padded to 16, the position padded to 20 and the file name
					// padded to 64. For example, practice "123" becomes "0000000123". Values
					// longer than their width are not cut. The practice must parse as a long.
					ritorno.add(String.format("%010d%-16s%-20s%-64s",Long.parseLong(pratica.trim()),codfis,poscon,nomefile));
				}

				// quindi a questo punto se esiste il tasto avanti in tabella
				Element avanti = s.getElementById("ctl00_ContentPlaceHolder1_pbDettaglioAvanti");
				if (avanti != null) {
					if (avanti.getAttributeValue("disabled") != null) {
						ciclo = false;
					} else {
						List<NameValuePair> nvps2 = new ArrayList();
						nvps2.addAll(nvps1);
						nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString()+ ".x", "1"));
						nvps2.add(new BasicNameValuePair(avanti.getAttributeValue("name").toString()+ ".y", "1"));

						httpost = u.generapost(azione, nvps2);
						response = u.eseguimetodopost(httpost);
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							return new ArrayList();
						}
					}
				} else ciclo = false;

				pagina++;
			}

		} else {
			
			return new ArrayList();

		}
		return ritorno;
	}
	
	

	
	private static String FS = File.separator;
}
