/*
 * One part of a split transaction: an amount in hundredths and its category.
 */
package TortaVia;

class Split {
    int amount = 0;
    String category = "";
}
