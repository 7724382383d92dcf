/*
 * Swing table model that shows rows held as a vector of row vectors, gated by an on/off flag.
 * While the flag is off it reports no rows and columns. setData swaps in new rows and turns the
 * flag on, and enable only toggles it. Both notify listeners so attached tables redraw.
 */
package gui;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class TablaSqliteModel extends AbstractTableModel {

    /**
     * Static, so every instance of this model shares one flag; it starts off.
     */
    static boolean habilitado = false;
    String[] nombresColumnas = {
        "Placa", "Lon", "Lat", "Dir", "Vel", "Fecha", "Evento", "ACK"
    };
    Vector<Vector> datos = new Vector<Vector>();

    public void enable(boolean activar) {
        habilitado = activar;
        fireTableDataChanged();
        fireTableStructureChanged();
    }

    public void setData(Vector<Vector> rs) {
        datos = rs;
        habilitado = true;
        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        if (habilitado) {
            return datos.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getColumnCount() {

        // Checked first because the column count comes from the first row's length, so an empty
        // data set gives zero columns even while enabled.
        if (datos.size() == 0) {
            return 0;
        }

        if (habilitado) {

            return datos.get(0).size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (habilitado) {
            return datos.get(row).get(column);
        } else {
            // Placeholder text returned while the flag is off.
            return "Obteniendo Resultado";
        }
    }

    @Override
    public String getColumnName(int column) {
        return nombresColumnas[column];

    }

}
