/*
 * Runs one ClienteCCMF for the whole class against a ServidorDePrueba on loopback and gathers all
 * it would print in a shared buffer. Before each test the sample H2 database is rebuilt and
 * today's SQLite log is emptied, so every test starts from the same unsent rows whatever the
 * order. Tests send frames as the central server (batch requests, getId, ack, Bye) and check the
 * frames that come back, the lines in the buffer, or rows in the SQLite log and audit files. Tests
 * that change client fields or static settings put them back in finally, because later tests share
 * the same client.
 */
package main;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import de.javawi.jstun.test.demo.StunServer;

import gui.ExternalUI;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import SevenZip.Compression.LZMA.Decoder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The client as main() starts it, against the central server on loopback and the sample database.
 */
public class ClienteCCMFTest {

    /**
     * The connection is accepted once in iniciar and reused, so a test that drops it must accept
     * again before it ends, as reconectaTrasByeOFalla does.
     */
    static ServidorDePrueba ccmf;
    static ClienteCCMF cliente;
    /**
     * A StringBuffer, because the client thread appends to it while the test thread reads it.
     */
    static StringBuffer pantalla = new StringBuffer();

    @BeforeClass
    public static void iniciar() throws Exception {
        ccmf = new ServidorDePrueba();
        cliente = new ClienteCCMF(new ExternalUI() {
            @Override
            public void showMsg(String msg) {
                pantalla.append(msg).append('\n');
            }

            @Override
            public void showError(String msg, Exception e) {
                pantalla.append(msg).append(e).append('\n');
            }
        });
        // The client must be started before aceptar, which blocks until the client connects and
        // sends its name.
        cliente.start();
        ccmf.aceptar();
    }

    @AfterClass
    public static void terminar() throws Exception {
        cliente.terminar = true;
        ccmf.close();
    }

    @Before
    public void datosDeEjemplo() throws Exception {
        ServidorDePrueba.crearBaseDeEjemplo();
        // Without this, rows sent by an earlier test would be skipped as already sent (see
        // lasFilasYaEnviadasNoSeEnvianOtraVez).
        ServidorDePrueba.limpiarLog();
        pantalla.setLength(0);
    }

    @Test
    public void cargaParametros() {
        String ans = cliente.loadParametros();
        assertTrue(ans, ans.contains("==parametros cargados correctamente=="));
        assertTrue(ans, ans.contains("Puerto de Mensajes: 5050"));
        assertEquals("PANICO", ClienteCCMF.panicValue);
    }

    @Test
    public void confFaltanteOInvalida() throws Exception {
        // The same relative file the client reads. Its bytes are written back in finally so that
        // later tests can still load it.
        Path conf = Paths.get("conf", "Parametros.xml");
        byte[] original = Files.readAllBytes(conf);
        try {
            Files.delete(conf);
            assertTrue(cliente.loadParametros().contains("No se encuentra el archivo"));
            // A truncated document, so loading reaches the parse failure and not the missing-file
            // case.
            Files.write(conf, "<PARAMETROS><DATABASE".getBytes());
            assertTrue(cliente.loadParametros().contains("xml no valido"));
        } finally {
            Files.write(conf, original);
        }
    }

    @Test
    public void pruebaDeBaseMuestraElPrimerRegistro() {
        String ans = cliente.testDataBase();
        assertTrue(ans, ans.contains("****Consulta Exitosa"));
        assertTrue(ans, ans.contains("****ABC123 lat=-12.0464 lon=-77.0428 dir=90 vel=40"));
    }

    @Test
    public void pruebaDeBaseConJarOSqlErroneos() {
        String jar = cliente.jarRoute;
        String query = cliente.query;
        try {
            cliente.jarRoute = "noexiste.jar";
            // With the jar missing, the H2 driver class cannot be loaded, and the error is
            // returned in the text instead of being thrown.
            assertTrue(cliente.testDataBase().contains("No se puedo cargar: org.h2.Driver"));
            cliente.jarRoute = jar;
            // The table does not exist, so the failure comes from the database rather than from
            // loading the driver.
            cliente.query = "select placa from noexiste where fecha between # and !";
            assertTrue(cliente.testDataBase().contains("Error SQL"));
        } finally {
            cliente.jarRoute = jar;
            cliente.query = query;
        }
    }

    @Test
    public void reconectaTrasByeOFalla() throws Exception {
        // After Bye, aceptar expects the client to connect again and resend its name. cortar then
        // closes from the server side to check that the client also reconnects after a failure.
        ccmf.enviar("Bye");
        ccmf.aceptar();
        ccmf.cortar();
        ccmf.aceptar();
    }

    @Test
    public void getIdRespondeLaIpDelStunOUnknow() throws Exception {
        // the public STUN servers are not resolved here
        ccmf.enviar("getId");
        assertEquals("Unknow_CLIENTE1", ccmf.leer());
        // A local STUN server on two loopback addresses, which the client is pointed to below.
        StunServer stun = new StunServer(3478, InetAddress.getByName("127.0.0.1"), 3479, InetAddress.getByName("127.0.0.2"));
        stun.start();
        try {
            cliente.stunServers = new String[]{"127.0.0.1"};
            ccmf.enviar("getId");
            String ip = ccmf.leer();
            // The address returned must belong to an interface of this machine, since the STUN
            // server only sees the client over loopback.
            assertNotNull(ip, NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
        } finally {
            stun.stop();
        }
    }

    @Test
    public void loteEnviaLasValidasYMuestraLasRechazadas() throws Exception {
        List<String> tramas = new ArrayList<>();
        for (String trama : ccmf.lote(ServidorDePrueba.rango())) {
            // The date field depends on the current time, so it is replaced by FECHA before
            // comparing.
            tramas.add(trama.replaceAll(";[0-9-]+ [0-9:]+;", ";FECHA;"));
        }
        // Compared as sets because the row order is not asserted; the size check below catches
        // duplicates that the set would hide.
        assertEquals(new HashSet<>(Arrays.asList(
                "ABC123;-77.0428000;-12.0464000;90;40;FECHA;N",
                "ABC123;-77.0410000;-12.0450000;95;35;FECHA;N",
                "XYZ789;-71.5375000;-16.4090000;180;0;FECHA;P")), new HashSet<>(tramas));
        assertEquals(3, tramas.size());
        String rechazos = pantalla.toString();
        // Rejected rows are not sent; they only show up as messages in the screen buffer.
        assertTrue(rechazos, rechazos.contains("LATITUD 12.05 fuera de rangos"));
        assertTrue(rechazos, rechazos.contains("LONGITUD -85.0 fuera de rangos"));
        assertTrue(rechazos, rechazos.contains("DIRECCION 400 fuera de rangos"));
        assertTrue(rechazos, rechazos.contains("MNO345") && rechazos.contains("es demasiado antiguo"));
    }

    @Test
    public void lasFilasYaEnviadasNoSeEnvianOtraVez() throws Exception {
        // The first batch records its three rows in today's log. The second, over the same range,
        // finds them all sent and gets only <#0>.
        assertEquals(3, ccmf.lote(ServidorDePrueba.rango()).size());
        assertEquals(0, ccmf.lote(ServidorDePrueba.rango()).size());
    }

    @Test
    public void trackingEnviaSoloLaPlacaPedida() throws Exception {
        // Putting the plate before the range limits the request to that vehicle; two of the three
        // valid sample rows belong to ABC123.
        List<String> tramas = ccmf.lote("ABC123;" + ServidorDePrueba.rango());
        assertEquals(2, tramas.size());
        for (String trama : tramas) {
            assertTrue(trama, trama.startsWith("ABC123;"));
        }
    }

    @Test
    public void ackMarcaLasPosicionesDeHoy() throws Exception {
        String abc = null;
        String xyz = null;
        for (String trama : ccmf.lote(ServidorDePrueba.rango())) {
            // Field 5 is the date as yyyy-MM-dd HH:mm:ss; substring(11) keeps HH:mm:ss, and
            // removing the colons gives HHmmss.
            String hora = trama.split(";")[5].substring(11).replace(":", "");
            if (trama.startsWith("ABC123")) {
                abc = hora;
            } else {
                xyz = hora;
            }
        }
        // Three entries separated by ';': ABC123 with an explicit R, a malformed entry that must
        // not stop the others, and XYZ789 with no flag, which the expected result shows stored as
        // Y.
        ccmf.enviar("ack;ABC123|" + abc + "|R;mal;XYZ789|" + xyz);
        // frames are handled in order, so the ack is done once getId is answered
        ccmf.enviar("getId");
        ccmf.leer();
        // Reads the client's SQLite log directly, at the same path the client writes to.
        SQLiteConnection log = new SQLiteConnection(new File(SqliteWrapper.dbToday + ".db"));
        log.openReadonly();
        SQLiteStatement st = log.prepare("select placa || ' ' || ack from positions where ack is not null order by placa");
        List<String> acks = new ArrayList<>();
        while (st.step()) {
            acks.add(st.columnString(0));
        }
        log.dispose();
        // Two ABC123 rows were sent but only one is acked, so an ack matches on plate and time,
        // not on plate alone.
        assertEquals(Arrays.asList("ABC123 R", "XYZ789 Y"), acks);
    }

    @Test
    public void cadaLoteDejaSuFilaEnAudit() throws Exception {
        String crudo = "";
        // a default locale with a decimal comma
        Locale antes = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            for (String trama : ccmf.lote(ServidorDePrueba.rango())) {
                // Rebuilds the frames as they crossed the wire, brackets included and trailer left
                // out, because the audit hash below is compared against exactly this text.
                crudo += "<" + trama + ">";
            }
        } finally {
            Locale.setDefault(antes);
        }
        // Even under a decimal-comma default locale, coordinates must still use a dot.
        assertTrue(crudo, crudo.contains(";-77.0428000;-12.0464000;"));
        SQLiteConnection audit = new SQLiteConnection(new File("audit.db"));
        audit.openReadonly();
        // The newest audit row belongs to the batch just sent.
        SQLiteStatement st = audit.prepare("select nroRes, sha from audit order by id desc limit 1");
        assertTrue(st.step());
        assertEquals(3, st.columnInt(0));
        // The stored hash must equal the SHA-256 of the batch's raw frames encoded as US-ASCII.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(crudo.getBytes("US-ASCII")), st.columnBlob(1));
        audit.dispose();
    }

    @Test
    public void alCambiarElDiaElLogAnteriorSeComprime() throws Exception {
        String hoy = SqliteWrapper.dbToday;
        File ayer = new File("logAYER.db");
        byte[] contenido = "posiciones de ayer".getBytes();
        Files.write(ayer.toPath(), contenido);
        // Pointing dbToday at an older file makes the next SqliteWrapper see a change of day. It
        // resets dbToday to today and compresses the old file in the background, so the test waits
        // for that file to disappear.
        SqliteWrapper.dbToday = new File("logAYER").getAbsolutePath();
        new SqliteWrapper();
        assertEquals(hoy, SqliteWrapper.dbToday);
        ServidorDePrueba.esperar(() -> !ayer.exists());
        // The .7z file is read as a raw LZMA stream: five property bytes, an eight-byte length
        // that is skipped, then data decoded with size -1, meaning up to the end marker.
        DataInputStream in = new DataInputStream(new FileInputStream("logAYER.db.7z"));
        byte[] propiedades = new byte[5];
        in.readFully(propiedades);
        in.readLong();
        Decoder decoder = new Decoder();
        decoder.SetDecoderProperties(propiedades);
        ByteArrayOutputStream descomprimido = new ByteArrayOutputStream();
        assertTrue(decoder.Code(in, descomprimido, -1));
        in.close();
        assertArrayEquals(contenido, descomprimido.toByteArray());
    }

    @Test
    public void loteGmsSeGuardaYEnviaEnGradosDecimales() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:./flota", "sa", "")) {
            c.createStatement().execute("drop table if exists posiciones_gms");
            c.createStatement().execute("create table posiciones_gms (placa varchar(10), lon_g int, lon_m int, lon_s double,"
                    + " lat_g int, lat_m int, lat_s double, dir int, vel int, fecha timestamp(0), evento varchar(10))");
            PreparedStatement insert = c.prepareStatement("insert into posiciones_gms values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // All degree, minute and second fields are negative, so they add up to a negative
            // value: -(77 + 2/60 + 34.08/3600) = -(77 + 0.0333333 + 0.0094667) = -77.0428, and
            // -(12 + 0.0333333 + 47.04/3600) = -12.0464, matching the frame expected below.
            Object[] fila = {"GMS001", -77, -2, -34.08, -12, -2, -47.04, 90, 40,
                new Timestamp(System.currentTimeMillis() - 60000), "NORMAL"};
            for (int i = 0; i < fila.length; i++) {
                insert.setObject(i + 1, fila[i]);
            }
            insert.execute();
        }
        String query = cliente.query;
        cliente.query = "select placa, lon_g, lon_m, lon_s, lat_g, lat_m, lat_s, dir, vel, fecha, evento"
                + " from posiciones_gms where fecha between # and !";
        // A static setting shared with every later test, so it is set back to DEC in finally.
        ClienteCCMF.coorFormat = "GMS";
        try {
            List<String> tramas = ccmf.lote(ServidorDePrueba.rango());
            assertEquals(1, tramas.size());
            assertTrue(tramas.get(0), tramas.get(0).startsWith("GMS001;-77.0428000;-12.0464000;90;40;"));
        } finally {
            cliente.query = query;
            ClienteCCMF.coorFormat = "DEC";
        }
    }
}
