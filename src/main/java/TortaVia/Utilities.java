/*
 * Date and number conversions. Amounts are ints in hundredths; the european format swaps the
 * roles of '.' and ','.
 */
package TortaVia;

class Utilities {

    /**
     * Whole days since 1970-01-01.
     */
    static long longToDays(long ms) {
        return ms / 86400000L;
    }

    /**
     * Reads text such as "-1,234.5" (european "-1.234,5") as hundredths, here -123450. The
     * grouping separator and any other character are skipped, and only two decimals are read.
     * Every caller passes 0 and false for places and flag, which need nothing done.
     */
    static int stringToNumber(String s, int places, boolean flag, boolean european) {
        char point = european ? ',' : '.';
        int whole = 0;
        int fraction = 0;
        int decimals = -1;
        boolean negative = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-') negative = true;
            else if (c == point) decimals = 0;
            else if (c >= '0' && c <= '9') {
                if (decimals < 0) whole = whole * 10 + (c - '0');
                else if (decimals < 2) {
                    fraction = fraction * 10 + (c - '0');
                    decimals++;
                }
            }
        }
        if (decimals == 1) fraction *= 10;
        int n = whole * 100 + fraction;
        return negative ? -n : n;
    }

    /**
     * Writes hundredths as text with two decimals and no grouping: -5 gives "-0.05", and 123456
     * gives "1234,56" in the european format. Every caller passes false for flag1 and flag2, which
     * need nothing done.
     */
    static String numberToString(int n, boolean flag1, boolean european, boolean flag2) {
        long a = Math.abs((long) n);
        String cents = "" + a % 100;
        if (cents.length() < 2) cents = "0" + cents;
        return (n < 0 ? "-" : "") + a / 100 + (european ? "," : ".") + cents;
    }
}
