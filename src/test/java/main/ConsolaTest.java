/*
 * Starts the client's main in console mode as a separate JVM in its own working folder. It types
 * menu commands on standard input while a thread collects the merged output. The test then checks
 * the menu's replies and the reconnection that reset causes, with ServidorDePrueba acting as the
 * central server.
 */
package main;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The console start, as a new user runs it: any argument, commands typed on standard input.
 */
public class ConsolaTest {

    @Test
    public void menuDeConsola() throws Exception {
        // a folder of its own where test.log is a directory, so the log file can't be created
        Path carpeta = Files.createDirectories(Paths.get("consola", "test.log")).getParent();
        // The conf folder, the driver jar and the native SQLite library are linked in from the
        // parent folder, so the child process finds them relative to its own folder.
        for (String f : new String[] {"conf", "h2.jar", "libsqlite4java-linux-amd64.so"}) {
            Files.deleteIfExists(carpeta.resolve(f));
            // Any existing link is deleted first so that a second run does not fail on it.
            Files.createSymbolicLink(carpeta.resolve(f), Paths.get("..", f));
        }
        try (ServidorDePrueba ccmf = new ServidorDePrueba()) {
            // An empty hosts file leaves host names unresolvable, so the getId answer below starts
            // with Unknow.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=/dev/null",
                    "-cp", "../classes" + File.pathSeparator + "../lib/*", "main.ClienteCCMF", "consola")
                    .directory(carpeta.toFile()).redirectErrorStream(true).start();
            StringBuffer salida = new StringBuffer();
            // Output is read on its own thread so the child never blocks on a full pipe while the
            // test is writing to it.
            new Thread(() -> {
                try (InputStream in = p.getInputStream()) {
                    for (int c; (c = in.read()) != -1;) {
                        salida.append((char) c);
                    }
                } catch (Exception e) {
                    salida.append(e);
                }
            }).start();
            ccmf.aceptar();
            Writer consola = new OutputStreamWriter(p.getOutputStream());
            consola.write("about\nxyz\ntest\nreset\n4\n");
            consola.flush();
            // Polls until the menu has been printed twice before the test goes on.
            ServidorDePrueba.esperar(() -> veces(salida, "OPCIONES") == 2);
            // after reset the client disconnects once the next frame is answered, then connects again
            ccmf.enviar("getId");
            assertTrue(ccmf.leer().startsWith("Unknow"));
            ccmf.aceptar();
            consola.write("quit\n");
            consola.flush();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            String texto = salida.toString();
            assertTrue(texto, texto.contains("CLIENTE DE COMUNICACIONES"));
            assertTrue(texto, texto.contains("Opcion no valida!"));
            assertEquals(texto, 2, veces(salida, "==parametros cargados correctamente=="));
            assertEquals(texto, 2, veces(salida, "Test Query:"));
            assertTrue(texto, texto.contains("Adios!"));
        }
    }

    /**
     * The limit -1 keeps trailing empty pieces, so n matches always give n+1 pieces; for example,
     * "xAyA" split on "A" gives x, y and "", so the count is 3 - 1 = 2. quote makes the part match
     * literally.
     */
    private static int veces(StringBuffer texto, String parte) {
        return texto.toString().split(java.util.regex.Pattern.quote(parte), -1).length - 1;
    }
}
