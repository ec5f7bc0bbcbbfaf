/*
 * Pairs a name with a record id; the name-ordered indices hold these.
 */
package TortaVia;

class NameId {
    String name;
    int id;
    NameId(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
