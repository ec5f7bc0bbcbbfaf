/*
 * Imports a QIF file into Bank and then one into Savings, and checks the balances, the category
 * totals, the linked transfer pair and a re-export of Bank. The Bank import takes its opening
 * balance and creates the Savings partner of the transfer. The Savings import is set to leave its
 * opening balance out, and its own copy of the transfer is not stored a second time.
 */
package TortaVia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Import QIF: transactions, a new category, a split, a transfer to a new account, the opening
 * balance (taken or, when the user says No, left out) and the reconciled flag; the partner is not
 * stored twice by the other account's import.
 */
public class ImportQifTest {
    TortaVia m;

    void importQif(int account, String name, String text, int openingBalance) throws Exception {
        // The file goes into the PC's folder, where the import reads it by name.
        Files.write(new File(Phone.pcFolder, name).toPath(), text.getBytes("UTF-8"));
        Phone.action(m, 0);
        Phone.screen(m, "Import/Export QIF");
        m.cgAccount.setSelectedIndex(account, true);
        m.cgDateType.setSelectedIndex(6, true);
        m.cgOpeningBalance.setSelectedIndex(openingBalance, true);
        Phone.press(m, TortaVia.importCommand, m.qifForm);
        Phone.waitFor("the import", () -> Phone.shows(m.monitorConn, "Finished importing file"));
        // Clearing the monitor keeps the next import's wait from matching this message.
        m.monitorConn.deleteAll();
        Phone.screen(m, "TortaVia options");
    }

    @Test
    public void importsQifIntoTheChosenAccount() throws Exception {
        m = Phone.connect("importqif");
        AccountStore as = new AccountStore(m);
        as.getAccountFromName("Bank");
        as.closeAccountStore();
        importQif(0, "Bank.qif", "!Type:Bank\n"
                + "D2026-01-01\nPOpening Balance\nT250.00\nCx\n^\n"
                + "D2026-01-05\nPShop\nT-12.34\nMr1\nLFood\nCx\n^\n"
                + "D2026-02-10\nPMarket\nT-30.00\nEMarket\n$-10.00\nSGroceries\nEMarket\n$-20.00\nSHousehold\n^\n"
                + "D2026-03-01\nPTo savings\nT-50.00\nL[Savings]\n^\n", 0);
        // Entry 1 of cgOpeningBalance leaves the T900.00 out, so Savings opens at 0.
        importQif(1, "Savings.qif", "!Type:Bank\n"
                + "D2026-01-01\nPOpening Balance\nT900.00\n^\n"
                + "D2026-03-01\nPFrom bank\nT50.00\nL[Bank]\n^\n"
                + "D2026-04-01\nPInterest\nT1.00\nLInterest\n^\n", 1);

        as = new AccountStore(m);
        Account bank = as.getAccountFromName("Bank");
        Account savings = as.getAccountFromName("Savings");
        as.closeAccountStore();
        assertEquals(25000, bank.open);
        // 25000 - 1234 - 3000 - 5000 = 14766 is the opening balance less all three Bank amounts.
        // The reconciled total counts only the Cx entries, the opening balance and Shop, giving
        // 23766.
        assertEquals(25000 - 1234 - 3000 - 5000, bank.current);
        assertEquals(25000 - 1234, bank.reconciled);
        assertEquals(0, savings.open);
        // The partner's 5000 plus Interest's 100; From bank is not counted a second time.
        assertEquals(5000 + 100, savings.current);
        CategoryStore cs = new CategoryStore(m);
        assertEquals(-1234, cs.getCategoryFromName("Food").current);
        // Groceries appears only in the split, yet it holds the split's -1000.
        assertEquals(-1000, cs.getCategoryFromName("Groceries").current);
        assertEquals(-2000, cs.getCategoryFromName("Household").current);
        assertEquals(100, cs.getCategoryFromName("Interest").current);
        cs.closeCategoryStore();

        TransactionStore ts = new TransactionStore(m, savings);
        // Two entries, newest first: Interest at 0 and the transfer partner at 1.
        assertEquals(2, ts.getNumTransactions());
        Transaction partner = ts.getTransactionFromIndex(1);
        ts.getIndex(bank);
        // Shop, Market and the transfer; the opening balance is held on the account as bank.open,
        // not as a transaction.
        assertEquals(3, ts.getNumTransactions());
        Transaction transfer = ts.getTransactionFromIndex(0);
        ts.closeTransactionStore();
        assertEquals("Bank", partner.transferAccount);
        assertEquals(5000, partner.amount);
        assertEquals(transfer.id, partner.transferAccountId);
        assertEquals(partner.id, transfer.transferAccountId);

        // The export helper works on ExportTest's static instance, so it is pointed at this one.
        ExportTest.m = m;
        ExportTest.export(0, 6, true, true, 0);
        // The opening balance is written on the oldest transaction's date, 2026-01-05, not on the
        // 2026-01-01 of the imported file.
        assertEquals("!Type:Bank\n"
                + "D2026-01-05\nPOpening Balance\nT250.00\nCx\n^\n"
                + "D2026-01-05\nPShop\nT-12.34\nMr1\nLFood\nCx\n^\n"
                + "D2026-02-10\nPMarket\nT-30.00\nEMarket\n$-10.00\nSGroceries\nEMarket\n$-20.00\nSHousehold\n^\n"
                + "D2026-03-01\nPTo savings\nT-50.00\nL[Savings]\n^\n", Phone.pcFile("Bank.qif"));
    }
}
