/*
 * Checks that the Sort option reorders each account's index, held in transactionHt, so that keys
 * run from newest to oldest with every id kept beside its own date, and that an empty account
 * stays empty. The index is seeded directly, option 3 is run through the phone helper, and the
 * table is read only after the monitor reports the sort finished.
 */
package TortaVia;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Sort, the fourth entry of the options list, puts each account's index newest first.
 */
public class SortTest {

    @Test
    public void sortsEveryIndexNewestFirst() throws Exception {
        final TortaVia m = Phone.connect("sort");
        AccountStore as = new AccountStore(m);
        Account bank = as.getAccountFromName("Bank");
        as.getAccountFromName("Cash");
        as.closeAccountStore();
        Hashtable ht = (Hashtable) m.transactionHt.get("Bank");
        // Seeded out of order; each index position maps to a LongId of date key and id, with ids 1
        // to 4 in seeding order.
        long[] dates = { 300, 100, 400, 200 };
        for (int i = 0; i < dates.length; i++) ht.put(new Short((short) i), new LongId(dates[i], i + 1));

        assertEquals("Sort", m.cgOption.getString(3));
        Phone.action(m, 3);
        Phone.waitFor("the sort", () -> Phone.shows(m.monitorConn, "Finished sort"));
        // Expected keys after sorting are 400, 300, 200, 100.
        for (int i = 0; i < dates.length; i++) assertEquals(400 - 100 * i, ((LongId) ht.get(new Short((short) i))).key);
        // Date 400 was seeded at position 2 with id 3, so id 3 must travel with it to position 0.
        assertEquals(3, ((LongId) ht.get(new Short((short) 0))).id);
        assertEquals(0, ((Hashtable) m.transactionHt.get("Cash")).size());

        // The last day of one year must rank below the first day of the next, so calcDate has to
        // weigh the year above month and day.
        assertTrue(Sort.calcDate(new Date(ExportTest.transaction("", 0, 2025, 12, 31).longDate))
                < Sort.calcDate(new Date(ExportTest.transaction("", 0, 2026, 1, 1).longDate)));
    }
}
