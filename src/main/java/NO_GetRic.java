import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NO_GetRic {

	public static void main(String[] args) {

		// inizializzo la classe delle utilities Generali
		NO_GenUty g = new NO_GenUty();

		// controllo riga di comando
		Map rigacomando = g.controlloparametri(args,
				"Utilizzo : GetRic USERNAME PASSWORD DIRETTORIO <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
		// Exit codes: 00 success, 01 bad arguments, 02 input file missing, 03 nothing to do, 04
		// login failed, 07 output not written.
		if (rigacomando == null) {
			g.scrivierrore("01|Errore parametri riga di comando", "esito");
			System.exit(1);
		}

		// Debug Initialize
		// La password non viene mostrata a video
		Map stampa = new TreeMap(rigacomando);
		stampa.put("PASSWORD", "***");
		System.out.println(stampa.toString());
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

		// imposto l'url di riferimento
		u.refurl="https://aziende.inps.it/DM10/UNIEMENSConsultazione/frmMenu.aspx?S=S";
		
		// imposta proxy se richiesto
		if (rigacomando.get("PROXYH").toString().length() > 0) {
			u.impostaproxy(rigacomando.get("PROXYH").toString(), rigacomando
					.get("PROXYP").toString());
		}

		// setta i parametri di tipologia se li trova
		if (rigacomando.get("TIPOLOGIA").toString().length() > 0) {
			u.settaTipologia(rigacomando.get("TIPOLOGIA").toString());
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
		u.jLabel1.setText("Scarico Ricevute");
		int inc = 100 / elementi.size();
		int i = 0;

		List uscita = new ArrayList();

		for (Map elemento : elementi) {

			u.jLabel1.setText("Init Pratica : " + elemento.get("ID").toString());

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
				u.jProgressBar1.setValue(++i * inc);
				// Riprogrammo prendendo il prossimo record record
				continue;
			}

			// costruisco l'array per le chiamate successive
			// comune per tutte le chiamate
			List nvps1 = u.inizializzaricerca("", "", "", "", u.hidden, 1);

			for (Map riga : ritorno) {
				String pratica = riga.get("ID").toString();
				// devo scaricare R1 ?
				if (riga.get("R1").equals(true)
						&& Integer.parseInt(elemento.get("R1").toString()) == 1) {
					u.jLabel1.setText("Ric.1 Pratica : "
							+ elemento.get("ID").toString());
					if (recuperaricevuta(nvps1, riga.get("R1POST").toString(),
							u, g, pratica + "_R1.PDF", riga.get("AZIONE")
									.toString())) {
						// A record is added only when the PDF was saved. It holds the practice as
						// a 10-digit zero-padded number, then the file name padded to 20.
						uscita
								.add(String
										.format("%010d%-20s", Long
												.parseLong(pratica), pratica
												+ "_R1.PDF"));
					}
				}

				if (riga.get("R2").equals(true)
						&& Integer.parseInt(elemento.get("R2").toString()) == 1) {
					u.jLabel1.setText("Ric.2 Pratica : "
							+ elemento.get("ID").toString());
					if (recuperaricevuta(nvps1, riga.get("R2POST").toString(),
							u, g, pratica + "_R2.PDF", riga.get("AZIONE")
									.toString())) {
						uscita
								.add(String
										.format("%010d%-20s", Long
												.parseLong(pratica), pratica
												+ "_R2.PDF"));
					}
				}
			}

			u.jProgressBar1.setValue(++i * inc);

		}

		// Distruttore meraviglioso
		u.spegni();

		// Scrivo la risposta
		if (!g.scriviuscita(uscita, u.acbl)) {
			g.scrivierrore("07|Errore scrittura file uscita (acbl)", u.esito);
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
	// ID, R1, R2
	public static ArrayList popolainput(String nomefilein) {

		ArrayList Records = new ArrayList();
		BufferedReader bufferedreader = null;

		try {

			bufferedreader = new BufferedReader(new FileReader(nomefilein));
			String linea = bufferedreader.readLine();
			while (linea != null) {
				// Each line must be exactly 12 characters: the ID in characters 0-9, the R1 flag
				// in character 10 and the R2 flag in character 11. For example, "000000012310"
				// gives ID "0000000123", R1 "1" and R2 "0".
				if (linea.length() != 12) {
					System.out.println("Record Scartato : " + linea.length());
				} else {
					Map Mappa = new TreeMap();
					Mappa.put("ID", (linea.substring(0, 10)).trim());
					Mappa.put("R1", (linea.substring(10, 11)).trim());
					Mappa.put("R2", (linea.substring(11, 12)).trim());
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
	 * Returns true only for a 200 response whose content type is exactly "application/pdf". A type
	 * carrying extra parameters does not match and gives false.
	 */
	public static boolean recuperaricevuta(List nvps, String entita,
			NO_Uniuty u, NO_GenUty g, String nomefile, String url) {

		// Entra qui quando si clicca il tastino
		// guarda se é PDF e scarica il PDF valorizzando
		// il nome del file in funzione di R1 o R2

		nvps = new ArrayList(nvps);
		nvps.add(new BasicNameValuePair(entita + ".x", "1"));
		nvps.add(new BasicNameValuePair(entita + ".y", "1"));

		// richiamo la ricevuta
		HttpPost httpost = u.generapost(url, nvps);
		HttpResponse response = u.eseguimetodopost(httpost);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity e = response.getEntity();
			if (e != null && e.getContentType() != null
					&& e.getContentType().getValue().equals("application/pdf")) {
				try {
					u.scrivicorpo(u.dirtemp + FS + nomefile, e);
					return true;
				} catch (Throwable t) {
					// A write failure returns false and logs nothing.
					return false;
				}
			}
			// sempre
			if (e != null) {
				try {
					e.consumeContent();
				} catch (Throwable t) {
					t.printStackTrace();
					return false;
				}
			}
			return false;
		}
		// A non-200 body is consumed too; a failure while consuming is only logged.
		HttpEntity e = response.getEntity();
		if (e != null) {
			try {
				e.consumeContent();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return false;
	}

	private static String FS = File.separator;
}
