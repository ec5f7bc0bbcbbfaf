/*
 * Exercises TransactionStore and the compress methods of the other stores on one TortaVia started
 * once for the class, with a Bank account created in setup. The tests cover where new entries land
 * in the index, the byte-record round trip with splits and transfers, that compressing keeps each
 * store's records and count, and the duplicate-transfer check. All tests share m and its tables,
 * so records one test saves stay visible to the others.
 */
package TortaVia;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the transaction store, and the compressing of the other stores, on MicroEmulator's
 * record stores and a TortaVia that MicroEmulator started.
 */
public class TransactionStoreTest {
    static TortaVia m;
    /**
     * Replaced in setup by the stored Bank account.
     */
    static Account bank = new Account();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        m = Phone.start("transactions", true);
        AccountStore as = new AccountStore(m);
        bank = as.getAccountFromName("Bank");
        as.closeAccountStore();
    }

    /**
     * Day counts whole days since 1970, so day 5 gives 5 × 86400000 = 432000000 ms, the date
     * expected in the round-trip test.
     */
    static Transaction transaction(long day, int amount) {
        Transaction t = new Transaction();
        t.account = "Bank";
        t.amount = amount;
        t.longDate = day * 86400000L;
        return t;
    }

    @Test
    public void indexesNewestFirstAndANewEntryAfterThoseOfItsDate() {
        TransactionStore ts = new TransactionStore(m, bank);
        int a = ts.saveNewTransaction(transaction(10, 1));
        int b = ts.saveNewTransaction(transaction(30, 2));
        int c = ts.saveNewTransaction(transaction(20, 3));
        int d = ts.saveNewTransaction(transaction(20, 4));
        // Newest first: b on day 30, then both day-20 entries in saving order, c before d, then a
        // on day 10; d goes after c because a new entry follows those already held for its date.
        int[] order = { b, c, d, a };
        assertEquals(4, ts.getNumTransactions());
        for (int i = 0; i < 4; i++) assertEquals(order[i], ts.getTransactionFromIndex(i).id);
        // The store works on the same table that transactionHt holds for Bank, not on a separate
        // one.
        assertSame(ts.ht, m.transactionHt.get("Bank"));
        ts.closeTransactionStore();
    }

    @Test
    public void keepsSplitsAndTransfersInTheRecord() {
        // A blank Account is enough here: the decoded record carries the transaction's own account
        // name, Bank.
        TransactionStore ts = new TransactionStore(m, new Account());
        Transaction t = transaction(5, -3000);
        t.description = "Market";
        t.reference = "r1";
        t.reconciled = true;
        t.splitFlag = true;
        t.ss = new SplitStore();
        t.ss.addSplit(ExportTest.split(-1000, "Food"));
        t.ss.addSplit(ExportTest.split(-2000, "Household"));
        Transaction s = ts.fromByteArray(ts.toByteArray(t));
        assertEquals("Bank Market r1 -3000 432000000 true", s.account + " " + s.description + " " + s.reference
                + " " + s.amount + " " + s.longDate + " " + s.reconciled);
        // Each flag decodes on its own: the split record brings back no transfer, and the transfer
        // record below brings back no splits and a null split store.
        assertFalse(s.transferFlag);
        assertEquals(2, s.ss.size());
        assertEquals("Household", s.ss.getSplit(1).category);
        assertEquals(-2000, s.ss.getSplit(1).amount);

        t = transaction(5, -5000);
        t.transferFlag = true;
        t.transferAccount = "Cash";
        t.transferAccountId = 7;
        s = ts.fromByteArray(ts.toByteArray(t));
        assertEquals("Cash", s.transferAccount);
        assertEquals(7, s.transferAccountId);
        assertFalse(s.splitFlag);
        assertNull(s.ss);
        ts.closeTransactionStore();
    }

    @Test
    public void compressingAStoreKeepsItsRecordsAndRebuildsItsIndex() {
        AccountStore as = new AccountStore(m);
        // Bank from setup holds index 0, so Savings, added here, must still be at index 1 after
        // compressing.
        as.getAccountFromName("Savings");
        as.compressAccounts();
        assertEquals("Savings", as.getAccountFromIndex(1).name);
        as.closeAccountStore();
        CategoryStore cs = new CategoryStore(m);
        cs.getCategoryFromName("Food");
        // The count taken before compressing must match both the count afterwards and the size of
        // categoryHt, so the rebuilt index has one entry per record.
        int categories = cs.getNumCategories();
        cs.compressCategories();
        assertEquals(categories, cs.getNumCategories());
        assertEquals(categories, m.categoryHt.size());
        cs.closeCategoryStore();
        CurrencyStore crs = new CurrencyStore(m);
        crs.getCurrencyFromName("EUR");
        crs.compressCurrencies();
        assertEquals("EUR", crs.getCurrencyFromIndex(0).code);
        crs.closeCurrencyStore();
        InvestmentStore is = new InvestmentStore(m);
        is.getInvestmentFromName("Shares");
        is.compressInvestments();
        assertEquals("Shares", is.getInvestmentFromIndex(0).name);
        is.closeInvestmentStore();
        RegularStore rs = new RegularStore(m);
        rs.getRegularFromName("Rent");
        rs.compressRegulars();
        assertEquals("Rent", rs.getRegularFromIndex(0).description);
        assertEquals(1, rs.getNumRegulars());
        rs.closeRegularStore();
    }

    @Test
    public void findsATransferAlreadyHeldFromTheOtherAccount() {
        Account cash = new Account();
        cash.name = "Cash";
        TransactionStore ts = new TransactionStore(m, cash);
        Transaction t = transaction(40, 5000);
        t.account = "Cash";
        t.transferFlag = true;
        t.transferAccount = "Bank";
        // Saves through a fresh Transaction rather than t itself, so the edits below change only
        // the probe.
        ts.saveNewTransaction(new Transaction().clone(t));
        // One hour later still counts as the same transfer, seen from the other account.
        t.longDate += 3600000L;
        assertTrue(ts.isDuplicateTransfer(t));
        t.amount = -5000;
        assertFalse(ts.isDuplicateTransfer(t));
        t.amount = 5000;
        t.transferAccount = "Savings";
        assertFalse(ts.isDuplicateTransfer(t));
        t.transferAccount = "Bank";
        // A whole day later no longer matches; nor do the opposite sign, a different transfer
        // account or a non-transfer tested around it.
        t.longDate += 86400000L;
        assertFalse(ts.isDuplicateTransfer(t));
        t.longDate -= 86400000L;
        t.transferFlag = false;
        assertFalse(ts.isDuplicateTransfer(t));
        ts.closeTransactionStore();
    }
}
