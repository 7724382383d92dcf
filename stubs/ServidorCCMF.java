/*
 * Stand-in del servidor central (CCMF), no el servidor real: escucha en loopback, imprime cada
 * trama que recibe y envia cada linea escrita en la entrada estandar como una trama <linea>.
 * Uso: java stubs/ServidorCCMF.java PUERTO
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServidorCCMF {

    static volatile Socket cliente;

    public static void main(String[] args) throws IOException {
        ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        System.out.println("Esperando al cliente en " + servidor.getLocalSocketAddress());
        new Thread(() -> {
            while (true) {
                try (Socket s = servidor.accept()) {
                    cliente = s;
                    System.out.println("Cliente conectado desde " + s.getRemoteSocketAddress());
                    InputStream in = s.getInputStream();
                    StringBuilder trama = new StringBuilder();
                    int c;
                    while ((c = in.read()) != -1) {
                        trama.append((char) c);
                        if (c == '>') {
                            System.out.println("RECV <= " + trama);
                            trama.setLength(0);
                        }
                    }
                    System.out.println("Cliente desconectado");
                } catch (IOException e) {
                    System.out.println("Conexion perdida: " + e.getMessage());
                }
            }
        }).start();
        BufferedReader consola = new BufferedReader(new InputStreamReader(System.in));
        String linea;
        while ((linea = consola.readLine()) != null) {
            try {
                cliente.getOutputStream().write(("<" + linea + ">").getBytes("ISO-8859-1"));
                System.out.println("SENT => <" + linea + ">");
            } catch (IOException | NullPointerException e) {
                System.out.println("No hay cliente conectado");
            }
        }
        System.exit(0);
    }
}
