/*
 * Pairs a long sort key with an id so sortLongId can order ids by that key.
 */
package TortaVia;

class LongId {
    long lo;
    int id;
    LongId(long num, int id) {
        this.lo = num;
        this.id = id;
    }
}
