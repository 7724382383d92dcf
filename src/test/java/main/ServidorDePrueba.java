/*
 * Acts as the central server for the tests: one socket listening on loopback port 5050 with a
 * backlog of one, holding at most one accepted client at a time. Frames are written as <text> in
 * ISO-8859-1 and read byte by byte up to '>'. Static helpers reset the sample H2 data and today's
 * SQLite log, build the date range for requests, and poll a condition. aceptar must run before
 * enviar, leer or lote.
 */
package main;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The central server played by a ServerSocket on loopback at the conf's MSG_PORT.
 */
public class ServidorDePrueba implements Closeable {

    private final ServerSocket servidor = new ServerSocket(5050, 1, InetAddress.getLoopbackAddress());
    private Socket ccmf;

    public ServidorDePrueba() throws IOException {
        // accept waits at most 60 s, so a client that never connects fails the test instead of
        // hanging it.
        servidor.setSoTimeout(60000);
    }

    /** Accepts the client, which first sends its NOMBRE. */
    public void aceptar() throws IOException {
        // Any earlier connection is closed first, so the client must connect again.
        close(ccmf);
        ccmf = servidor.accept();
        ccmf.setSoTimeout(60000);
        assertEquals("CLIENTE1", leer());
    }

    public void cortar() throws IOException {
        ccmf.close();
    }

    public void enviar(String trama) throws IOException {
        ccmf.getOutputStream().write(("<" + trama + ">").getBytes("ISO-8859-1"));
    }

    public String leer() throws IOException {
        InputStream in = ccmf.getInputStream();
        String trama = "";
        int c;
        // End of stream before '>' throws with the text read so far. Each byte becomes one char,
        // matching the ISO-8859-1 used by enviar.
        while ((c = in.read()) != '>') {
            if (c == -1) {
                throw new EOFException(trama);
            }
            trama += (char) c;
        }
        // Anything before '<' is dropped; with no '<', indexOf gives -1, and -1 + 1 = 0 keeps the
        // whole text.
        return trama.substring(trama.indexOf('<') + 1);
    }

    /** Sends a request and returns the positions sent back, checking the trailer <#n>. */
    public List<String> lote(String peticion) throws IOException {
        enviar(peticion);
        List<String> tramas = new ArrayList<>();
        String trama;
        // A frame starting with # ends the batch, and it must be '#' followed by the count; for
        // example, three positions are followed by <#3>.
        while (!(trama = leer()).startsWith("#")) {
            tramas.add(trama);
        }
        assertEquals("#" + tramas.size(), trama);
        return tramas;
    }

    /** From three days ago to a minute from now. */
    public static String rango() {
        SimpleDateFormat ccmf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long ahora = System.currentTimeMillis();
        // 3 * 24 * 3600 * 1000L = 259,200,000 ms back. The two dates are joined by ';' in the
        // format of the client's requests.
        return ccmf.format(ahora - 3 * 24 * 3600 * 1000L) + ";" + ccmf.format(ahora + 60000);
    }

    /** Runs the sample script, through the driver that the client registered. */
    public static void crearBaseDeEjemplo() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:h2:./flota", "sa", "")) {
            // H2 resolves the relative script path against the process's working directory.
            c.createStatement().execute("RUNSCRIPT FROM '../stubs/flota.sql'");
        }
    }

    /** Empties today's positions, so that the sample rows are sent again. */
    public static void limpiarLog() throws SQLiteException {
        // The same name the client uses: dbToday plus ".db".
        SQLiteConnection log = new SQLiteConnection(new File(SqliteWrapper.dbToday + ".db"));
        log.open();
        log.exec("delete from positions");
        log.dispose();
    }

    public static void esperar(Callable<Boolean> condicion) throws Exception {
        // Up to 300 checks 100 ms apart, about 30 s, then one last check is asserted.
        for (int i = 0; i < 300 && !condicion.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicion.call());
    }

    private static void close(Closeable c) throws IOException {
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void close() throws IOException {
        servidor.close();
        close(ccmf);
    }
}
