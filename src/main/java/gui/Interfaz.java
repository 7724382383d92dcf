package gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import main.ClienteCCMF;
import main.SqliteWrapper;

/**
 * Ventana principal: los mensajes del cliente, el log local de hoy y los botones que la consola
 * ofrece como reset y test.
 */
public class Interfaz extends JFrame implements ExternalUI {

    JTextArea mensajes = new JTextArea(20, 90);
    TablaSqliteModel modelo = new TablaSqliteModel();
    JButton recargar = new JButton("Recargar log");
    private SqliteWrapper sqliteLog = new SqliteWrapper();
    ClienteCCMF app;

    public Interfaz() {
        super("Cliente Comunicaciones");
        mensajes.setEditable(false);
        JButton reset = new JButton("Reset");
        JButton test = new JButton("Test");
        JPanel botones = new JPanel();
        botones.add(recargar);
        botones.add(reset);
        botones.add(test);
        JPanel paneles = new JPanel(new GridLayout(2, 1));
        paneles.add(new JScrollPane(mensajes));
        paneles.add(new JScrollPane(new JTable(modelo)));
        add(paneles);
        add(botones, BorderLayout.SOUTH);

        recargar.addActionListener(e -> recargarLog());
        // Se atiende en run() despues del siguiente mensaje recibido, como en la consola.
        reset.addActionListener(e -> app.continuar = false);
        test.addActionListener(e -> new Thread(() -> showMsg("\n" + app.loadParametros() + "\n" + app.testDataBase() + "\n\n")).start());

        // Cerrar oculta la ventana mientras el icono de estado esta puesto; sin el, termina.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!SystemTray.isSupported() || SystemTray.getSystemTray().getTrayIcons().length == 0) {
                    System.exit(0);
                }
            }
        });

        app = new ClienteCCMF(this);
        app.start();
        recargarLog();
    }

    /**
     * Lee de nuevo el log de hoy (vLog, en el orden de columnas del modelo) fuera del hilo de
     * eventos; el modelo queda deshabilitado mientras tanto.
     */
    private void recargarLog() {
        modelo.enable(false);
        new Thread(() -> {
            Vector<Vector> datos = sqliteLog.getResultSet("select placa, lon, lat, dir, vel, fecLoc, evento, ack from vLog");
            SwingUtilities.invokeLater(() -> {
                if (datos != null) {
                    modelo.setData(datos);
                }
                modelo.enable(true);
            });
        }).start();
    }

    @Override
    public void showMsg(String msg) {
        // Se llama desde el hilo del cliente; '@' marca un salto de linea.
        SwingUtilities.invokeLater(() -> mensajes.append(msg.replaceAll("@", "\n> ") + "\n"));
    }

    @Override
    public void showError(String msg, Exception e) {
        showMsg(msg + " exc:" + e.getClass().getName() + " desc:" + e.getMessage());
    }
}
