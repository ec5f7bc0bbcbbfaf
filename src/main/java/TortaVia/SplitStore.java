/*
 * The splits of one transaction or regular, in the order they were added.
 */
package TortaVia;

import java.util.Vector;

class SplitStore {
    Vector v = new Vector();

    void addSplit(Split s) {
        v.addElement(s);
    }

    int size() {
        return v.size();
    }

    Split getSplit(int i) {
        return (Split) v.elementAt(i);
    }
}
