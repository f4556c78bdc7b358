/*
 * Starts PortaleInps once per JVM as a child process and reads the trust-store settings it prints,
 * copying them into this JVM's system properties. Each program's main then runs as another JVM
 * with the same settings, the stubs hosts file and the built classes. leggi and scrivi read and
 * write the programs' text files.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The portal stand-in (stubs/PortaleInps.java on port 443, data stubs/dati), started once for
 * all tests, and the programs run against it as separate processes, as a user runs them.
 */
public class Portale {
    /**
     * Points the programs at the PortaleInps port, which answers CONNECT with a tunnel.
     */
    public static final String PROXY = "PROXY=localhost:443";
    private static String[] fiducia;
    public static String uscita = "";

    public static synchronized void avvia() throws Exception {
        // A non-null fiducia means the portal already runs; synchronized keeps two callers from
        // starting it twice.
        if (fiducia != null) return;
        Process p = new ProcessBuilder("java", "stubs/PortaleInps.java", "443", "stubs/dati").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String l = r.readLine(); l != null; l = r.readLine()) {
            if (l.startsWith("-Djavax.net.ssl.trustStore=")) { fiducia = l.trim().split(" "); break; }
        }
        if (fiducia == null) throw new IllegalStateException("Il portale (stand-in) non si avvia");
        // Keeps draining the portal's output, since a full pipe would block the portal when it
        // prints each request.
        new Thread(() -> { try { while (r.readLine() != null) { } } catch (Exception e) { } }).start();
        // Each -Dkey=value becomes a property; substring(2) drops the -D.
        for (String f : fiducia) System.setProperty(f.substring(2, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
    }

    /** Runs a program's main in dir (its working folder), returns its exit status; output in uscita. */
    public static int esegui(File lavoro, String classe, String... args) throws Exception {
        avvia();
        List<String> cmd = new ArrayList<>(List.of("java"));
        cmd.addAll(Arrays.asList(fiducia));
        cmd.add("-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath());
        cmd.addAll(List.of("-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + File.separator + "*", classe));
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile(classe, ".log");
        Process p = new ProcessBuilder(cmd).directory(lavoro).redirectErrorStream(true).redirectOutput(log).start();
        // A program still running after two minutes is killed and fails the test.
        if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new IllegalStateException(classe + " non termina"); }
        uscita = Files.readString(log.toPath());
        return p.exitValue();
    }

    public static String leggi(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    public static void scrivi(File f, String... righe) throws Exception {
        // Lines are joined by LF and end with one, while the programs' own output files are
        // checked for CRLF.
        Files.writeString(f.toPath(), String.join("\n", righe) + "\n");
    }
}
