/*
 * Checks Utilities' money conversions in hundredths, where the last flag of stringToNumber and the
 * third flag of numberToString select the comma-decimal format, and that longToDays floors
 * milliseconds to whole days.
 */
package TortaVia;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Amounts to and from text, in both number formats, and dates to days.
 */
public class UtilitiesTest {

    @Test
    public void readsAmountsAsHundredths() {
        assertEquals(1234, Utilities.stringToNumber("12.34", 0, false, false));
        // The thousands comma is dropped and a single decimal digit counts as tenths: -1234.5
        // becomes -123450.
        assertEquals(-123450, Utilities.stringToNumber("-1,234.5", 0, false, false));
        assertEquals(700, Utilities.stringToNumber("7", 0, false, false));
        assertEquals(123456, Utilities.stringToNumber("1.234,56", 0, false, true));
        assertEquals(-5, Utilities.stringToNumber("-0,05", 0, false, true));
    }

    @Test
    public void writesHundredthsWithTwoDecimals() {
        assertEquals("12.34", Utilities.numberToString(1234, false, false, false));
        assertEquals("-0.05", Utilities.numberToString(-5, false, false, false));
        // The comma format writes no thousands separator.
        assertEquals("1234,56", Utilities.numberToString(123456, false, true, false));
        assertEquals("0.00", Utilities.numberToString(0, false, false, false));
    }

    @Test
    public void countsWholeDaysSince1970() {
        // 86399999 is one millisecond short of a day, so it still floors to day 0.
        assertEquals(0, Utilities.longToDays(86399999L));
        assertEquals(3, Utilities.longToDays(3 * 86400000L + 5));
    }
}
