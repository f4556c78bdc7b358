/*
 * Shared helpers for the command-line tools. controlloparametri turns the argument array into a
 * map of settings. scriviuscita and scrivierrore replace a text file with the given lines, each
 * ending in CR LF. The two writers print the stack trace and return false on errors instead of
 * throwing.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NO_GenUty {
    /**
     * The first three arguments must be user, password and an existing directory; otherwise a
     * message is printed and null returned. Defaults set DEBUG to "0" and the proxy and TIPOLOGIA
     * keys to empty strings, so callers can read every key without null checks.
     */
    public Map controlloparametri(String[] args,String utilizzo) {
        Map ritorno=new TreeMap();
        if (args.length < 3) {
            System.out.println(utilizzo);
            return null;
                             }
        File chkdir = new File(args[2].trim());
        if (!chkdir.isDirectory()) {
            System.out.println("Direttorio di destinazione non valido");
            return null;
                                  }
        ritorno.put("USER", args[0].trim());
        ritorno.put("PASSWORD", args[1].trim());
        ritorno.put("DIR", args[2].trim());
        ritorno.put("DEBUG","0");
        ritorno.put("PROXYH","");
        ritorno.put("PROXYP","");
        ritorno.put("TIPOLOGIA","");
        // DEBUG in any letter case sets DEBUG to "1", TIPOLOGIA=x stores x, and PROXY=px:8080
        // stores "px" and "8080". A proxy entry with an empty host or a non-numeric port rejects
        // the whole command line with null. Other arguments are ignored, and a later argument
        // overrides an earlier one.
        for (int k = 3; k < args.length; k++) {
                                                String daprocessare=args[k].trim();
                                                int indiceuguale=args[k].indexOf("=");
                                                int indiceduepunti=args[k].indexOf(":");
                                                if (daprocessare.equalsIgnoreCase("DEBUG")) ritorno.put("DEBUG","1");
                                                else if (daprocessare.toUpperCase().startsWith("TIPOLOGIA") && indiceuguale!=-1) ritorno.put("TIPOLOGIA",daprocessare.substring(indiceuguale+1));
                                                else if (daprocessare.toUpperCase().startsWith("PROXY") && indiceduepunti!=-1){
                                                                                                                                String sproxyhost=daprocessare.substring(indiceuguale+1,indiceduepunti);
                                                                                                                                String sproxyport=daprocessare.substring(indiceduepunti+1);
                                                                                                                                try{Integer.parseInt(sproxyport.trim());}catch (Throwable t){return null;}
                                                                                                                                if (sproxyhost.length() == 0) return null;
                                                                                                                                ritorno.put("PROXYH",sproxyhost);
                                                                                                                                ritorno.put("PROXYP",sproxyport);
                                                                                                                                }
                                               }
            return ritorno;
                                                           }

    /**
     * The old file is deleted first, so if the open then fails no earlier content remains. Lines
     * use the platform default charset, and an empty list yields an empty file and true.
     */
    public boolean scriviuscita(List<String> lista,String fileuscita){
        File delfile = new File(fileuscita);
        delfile.delete();
        FileOutputStream fout=null;
        try{fout = new FileOutputStream(fileuscita);} catch(Throwable t){t.printStackTrace();System.out.println("Errore Apertura file uscita. Esco !!!");return false;}
        for (String stringa : lista){
                                     // On a write error the stream is closed and false returned;
                                     // lines already written stay in the file.
                                     try{fout.write((stringa+"\r\n").getBytes());}catch(Throwable t){t.printStackTrace();try{fout.close();}catch(Throwable x){}return false;}
                                    }
        try{
            fout.flush();
            fout.close();
            return true;
           }catch(Throwable t){t.printStackTrace();return false;}
                                }

        /**
         * Same delete, write and close steps for a single status line such as "04|KO"; main passes
         * the full esito path once it knows the directory.
         */
        public boolean scrivierrore(String stringa,String fileuscita){
        File delfile = new File(fileuscita);
        delfile.delete();
        FileOutputStream fout=null;
        try{fout = new FileOutputStream(fileuscita);} catch(Throwable t){t.printStackTrace();System.out.println("Errore Apertura file uscita. Esco !!!");return false;}
        try{fout.write((stringa+"\r\n").getBytes());}catch(Throwable t){t.printStackTrace();try{fout.close();}catch(Throwable x){}return false;}
        try{
            fout.flush();
            fout.close();
            return true;
           }catch(Throwable t){t.printStackTrace();return false;}
                                                             }

                                                                                 
    }
