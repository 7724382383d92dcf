/*
 * Represents a vehicle identified and ordered by its plate string, holding a list of Filler date
 * pairs.
 */
package util;

import java.util.LinkedList;

public class Vehiculo implements Comparable<Vehiculo> {

    public String placa;
    LinkedList<Filler> holes = new LinkedList<>();

    public Vehiculo(String pla) {
        placa = pla;
    }

    @Override
    public int compareTo(Vehiculo o
    ) {
        return placa.compareTo(o.placa);
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList<Filler> getHoles() {
        return holes;
    }
}
