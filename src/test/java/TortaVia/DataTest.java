/*
 * Round-trips the phone's data through the PC. The test fills the stores, exports, changes the
 * password, then imports with a two-hour offset and the preferences entry selected; it then
 * exports and imports once more. Transactions are compared as sorted text, with ids dropped and
 * the offset taken off, so neither record order nor new record ids matter. The transfer pair is
 * saved with no links, and the test checks that the import links each side to the other.
 */
package TortaVia;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

/**
 * Export Data sends every store and the preferences to the PC; Import Data brings them back with
 * the hours offset, overwrites the preferences and links the transfers again.
 */
public class DataTest {
    TortaVia m;

    void exportData() throws Exception {
        // The count is taken before the press, so a "Kept data" line from an earlier export cannot
        // end the wait.
        int kept = Phone.pcCount("Kept data");
        Phone.action(m, 2);
        Phone.waitFor("the data", () -> Phone.pcCount("Kept data") == kept + 1);
    }

    /** Every transaction as text, its ids aside, with its date moved back by offset. */
    Vector transactions(long offset) throws Exception {
        Vector v = new Vector();
        // Only the record enumeration is read, and it spans every account, so the index that this
        // account selects plays no part in the result.
        TransactionStore ts = new TransactionStore(m, new Account());
        RecordEnumeration re = ts.getTransactions();
        while (re.hasNextElement()) {
            Transaction t = ts.fromByteArray(re.nextRecord());
            // Ids are left out because the import saves records under new ids, and only the first
            // split's category is kept. A date d imported with two hours becomes d + 7200000, and
            // subtracting the offset gives back d.
            v.addElement(t.account + t.description + t.amount + (t.longDate - offset) + t.transferAccount
                    + (t.splitFlag ? t.ss.getSplit(0).category : ""));
        }
        ts.closeTransactionStore();
        // Sorting makes the comparison independent of the order in which the records are
        // enumerated.
        java.util.Collections.sort(v);
        return v;
    }

    @Test
    public void exportsAndImportsAllData() throws Exception {
        m = Phone.connect("data");
        AccountStore as = new AccountStore(m);
        Account bank = as.getAccountFromName("Bank");
        Account cash = as.getAccountFromName("Cash");
        as.closeAccountStore();
        CurrencyStore crs = new CurrencyStore(m);
        crs.getCurrencyFromName("EUR");
        crs.closeCurrencyStore();
        StandingOrder so = new StandingOrder();
        so.longProcessingDate = 1000000000000L;
        StandingOrderStore sos = new StandingOrderStore(m);
        sos.saveNewStandingOrder(so);
        sos.closeStandingOrderStore();
        RegularStore rs = new RegularStore(m);
        rs.getRegularFromName("Rent");
        rs.closeRegularStore();
        InvestmentStore is = new InvestmentStore(m);
        is.getInvestmentFromName("Shares");
        is.closeInvestmentStore();
        TransactionStore ts = new TransactionStore(m, bank);
        Transaction t = ExportTest.transaction("Market", -3000, 2026, 2, 10);
        t.splitFlag = true;
        t.ss = new SplitStore();
        t.ss.addSplit(ExportTest.split(-3000, "Food"));
        ts.saveNewTransaction(t);
        t = ExportTest.transaction("Cash", -5000, 2026, 3, 1);
        t.transferFlag = true;
        t.transferAccount = "Cash";
        ts.saveNewTransaction(t);
        // The partner is a copy with the account, the other account and the sign swapped;
        // transferAccountId stays 0 on both sides.
        Transaction t2 = new Transaction().clone(t);
        t2.account = "Cash";
        t2.transferAccount = "Bank";
        t2.amount = 5000;
        // Switches the store to Cash's index so that t2 is listed under Cash, although it goes
        // into the same record store.
        ts.getIndex(cash);
        ts.saveNewTransaction(t2);
        ts.closeTransactionStore();
        m.password = "sesame";
        Vector before = transactions(0);

        exportData();
        // Changed after the export, so the assertion below shows that the import wrote back the
        // saved preferences.
        m.password = "changed";
        Phone.action(m, 1);
        Phone.screen(m, "Time Offset");
        // Hours "2" moves every date forward by 7200000 ms; with entry 1 of cgPreferences
        // selected, the import restores the password.
        m.hoursField.setString("2");
        m.cgPreferences.setSelectedIndex(1, true);
        Phone.press(m, TortaVia.okCommand, m.timeOffsetForm);
        Phone.waitFor("the import", () -> Phone.shows(m.monitorConn, "Finished importing data"));

        assertEquals("sesame", m.password);
        assertEquals(before, transactions(2 * 3600000L));
        as = new AccountStore(m);
        assertEquals(2, as.getNumAccounts());
        as.closeAccountStore();
        sos = new StandingOrderStore(m);
        assertEquals(1, sos.getNumStandingOrders());
        // The standing order index holds the shifted date: 1000000000000 + 7200000 =
        // 1000007200000.
        assertEquals(1000000000000L + 2 * 3600000L, ((LongId) m.standingOrderHt.get(new Short((short) 0))).key);
        sos.closeStandingOrderStore();
        ts = new TransactionStore(m, bank);
        // Index 0 is the newest transaction: the 2026-03-01 transfer in Bank, and its partner in
        // Cash.
        Transaction transfer = ts.getTransactionFromIndex(0);
        ts.getIndex(cash);
        Transaction partner = ts.getTransactionFromIndex(0);
        ts.closeTransactionStore();
        assertEquals(partner.id, transfer.transferAccountId);
        assertEquals(transfer.id, partner.transferAccountId);

        java.io.File data = new java.io.File(Phone.pcFolder, "data");
        long length = data.length();
        exportData();
        // The file length is the same after a second export, so the import did not add a second
        // copy of the records.
        assertEquals(length, data.length());

        // Cleared so that the wait below cannot match the previous import's message.
        m.monitorConn.deleteAll();
        Phone.action(m, 1);
        Phone.screen(m, "Time Offset");
        // An empty hours field applies no shift, and the second export already carries the two
        // hours, so the comparison still takes off 7200000.
        m.hoursField.setString("");
        Phone.press(m, TortaVia.okCommand, m.timeOffsetForm);
        Phone.waitFor("the import", () -> Phone.shows(m.monitorConn, "Finished importing data"));
        assertEquals(before, transactions(2 * 3600000L));
    }
}
