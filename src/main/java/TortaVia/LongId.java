/*
 * Pairs a long sort key with an id so sortLongId can order ids by that key.
 */
package TortaVia;

class LongId {
    long key;
    int id;
    LongId(long num, int id) {
        this.key = num;
        this.id = id;
    }
}
