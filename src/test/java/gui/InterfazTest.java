/*
 * Builds the window on the event thread against a loopback ServidorDePrueba and runs one batch
 * through the client that the window starts. It then checks both panes: the message area and the
 * log table after a reload.
 */
package gui;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import main.ServidorDePrueba;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The window start, under a display.
 */
public class InterfazTest {

    @Test
    public void ventanaMuestraMensajesYElLogTrasUnLote() throws Exception {
        try (ServidorDePrueba ccmf = new ServidorDePrueba()) {
            // A one-element array, so the lambda that runs on the event thread can hand the window
            // back to the test thread.
            Interfaz[] ui = new Interfaz[1];
            SwingUtilities.invokeAndWait(() -> {
                ui[0] = new Interfaz();
                ui[0].pack();
                ui[0].setVisible(true);
            });
            try {
                ccmf.aceptar();
                ServidorDePrueba.crearBaseDeEjemplo();
                ServidorDePrueba.limpiarLog();
                ccmf.lote(ServidorDePrueba.rango());
                // Three rows are sent, so the client's echo of the trailer <#3> shows that the
                // batch has finished.
                ServidorDePrueba.esperar(() -> ui[0].mensajes.getText().contains("SENT => <#3>"));
                SwingUtilities.invokeAndWait(() -> ui[0].recargar.doClick());
                // The reload reads on a background thread and sets the data later through
                // invokeLater, so the test polls instead of asserting at once.
                ServidorDePrueba.esperar(() -> ui[0].modelo.getRowCount() == 3 && "ABC123".equals(ui[0].modelo.getValueAt(0, 0)));
                // new data alone makes a table on the model take its columns again
                JTable tabla = new JTable(ui[0].modelo);
                SwingUtilities.invokeAndWait(() -> ui[0].modelo.setData(new Vector<Vector>()));
                assertEquals(0, tabla.getColumnCount());
            } finally {
                // Stops the client loop and disposes the window even when an assertion fails; the
                // try-with-resources then closes the server socket.
                ui[0].app.terminar = true;
                ui[0].dispose();
            }
        }
    }
}
