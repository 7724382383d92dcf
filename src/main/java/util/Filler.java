/*
 * Holds a start and end date pair that update replaces together.
 */
package util;

import java.util.Date;

class Filler {

    Date ini;
    Date fin;

    public Filler(Date i, Date f) {
        ini = i;
        fin = f;
    }

    public void update(Date i, Date f) {
        ini = i;
        fin = f;
    }
}
