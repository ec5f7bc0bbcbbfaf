/*
 * Exports a Bank account built once for the whole class and checks the files the PC side writes.
 * The fixture gives Bank an opening balance of 100.00 and three transactions: a reconciled one
 * with a reference and a category, a two-way split, and a transfer to Savings, which has no
 * transactions of its own. The export helper drives the Import/Export QIF form and waits on the PC
 * log. Each test reads back only the file it has just exported, so the tests do not depend on
 * their order.
 */
package TortaVia;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import/Export QIF with Export: QIF, CSV and TAB files of one account, and of all accounts.
 */
public class ExportTest {
    static TortaVia m;

    @BeforeClass
    public static void connectWithTwoAccounts() throws Exception {
        m = Phone.connect("export");
        AccountStore as = new AccountStore(m);
        Account bank = as.getAccountFromName("Bank");
        bank.open = 10000;
        as.saveExistingAccount(bank);
        as.getAccountFromName("Savings");
        as.closeAccountStore();
        TransactionStore ts = new TransactionStore(m, bank);
        Transaction t = transaction("Shop", -1234, 2026, 1, 5);
        t.category = "Food";
        t.reference = "r1";
        t.reconciled = true;
        ts.saveNewTransaction(t);
        t = transaction("Market", -3000, 2026, 2, 10);
        t.splitFlag = true;
        t.ss = new SplitStore();
        t.ss.addSplit(split(-1000, "Food"));
        t.ss.addSplit(split(-2000, "Household"));
        ts.saveNewTransaction(t);
        t = transaction("To savings", -5000, 2026, 3, 1);
        t.transferFlag = true;
        t.transferAccount = "Savings";
        ts.saveNewTransaction(t);
        ts.closeTransactionStore();
    }

    static Transaction transaction(String description, int amount, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence month - 1. Setting 12:00 local time keeps the same day
        // under a shift of a few hours, such as the two hours in DataTest.
        c.set(year, month - 1, day, 12, 0, 0);
        Transaction t = new Transaction();
        t.account = "Bank";
        t.description = description;
        t.amount = amount;
        t.longDate = c.getTime().getTime();
        return t;
    }

    static Split split(int amount, String category) {
        Split s = new Split();
        s.amount = amount;
        s.category = category;
        return s;
    }

    /** Fills the Import/Export QIF form as a user does and presses Export. */
    static void export(int account, int dateType, boolean openingBalance, boolean separateSplits, int type)
            throws Exception {
        Phone.action(m, 0);
        Phone.screen(m, "Import/Export QIF");
        m.cgAccount.setSelectedIndex(account, true);
        m.cgDateType.setSelectedIndex(dateType, true);
        m.cgOpeningBalance.setSelectedIndex(openingBalance ? 0 : 1, true);
        m.cgSeparateSplits.setSelectedIndex(separateSplits ? 0 : 1, true);
        m.cgExportType.setSelectedIndex(type, true);
        // Counted before the press, so earlier "File written" lines cannot end the wait.
        int written = Phone.pcCount("File written");
        Phone.press(m, TortaVia.exportCommand, m.qifForm);
        // The last entry of cgAccount exports all accounts, one file each; with Bank and Savings
        // that is entry 2, giving two files.
        int files = account == m.cgAccount.size() - 1 ? 2 : 1;
        Phone.waitFor("the files", () -> Phone.pcCount("File written") == written + files);
        // Waiting until the options screen is back lets the next action start from there.
        Phone.screen(m, "TortaVia options");
    }

    @Test
    public void exportsOneAccountAsQif() throws Exception {
        // Date type 6 writes ISO dates. The opening balance appears as T100.00 on the oldest
        // transaction's date, reconciled entries get Cx, and each split gives an E, $ and S line
        // under the transaction's description.
        export(0, 6, true, true, 0);
        assertEquals("!Type:Bank\n"
                + "D2026-01-05\nPOpening Balance\nT100.00\nCx\n^\n"
                + "D2026-01-05\nPShop\nT-12.34\nMr1\nLFood\nCx\n^\n"
                + "D2026-02-10\nPMarket\nT-30.00\nEMarket\n$-10.00\nSFood\nEMarket\n$-20.00\nSHousehold\n^\n"
                + "D2026-03-01\nPTo savings\nT-50.00\nL[Savings]\n^\n", Phone.pcFile("Bank.qif"));
    }

    @Test
    public void exportsOneAccountAsCsvAndTab() throws Exception {
        // With no opening balance and splits separated, Market gives one row per split and the
        // running total goes -12.34, -22.34, -42.34, -92.34; date type 0 writes day/month'year.
        export(0, 0, false, true, 1);
        assertEquals("\"Date\",\"Description\",\"Reference\",\"Category\",\"Amount\",\"Running Total\",\"Account\"\n"
                + "\"05/01'26\",\"Shop\",\"r1\",\"Food\",\"-12.34\",\"-12.34\",\"Bank\"\n"
                + "\"10/02'26\",\"Market\",\"\",\"Food\",\"-10.00\",\"-22.34\",\"Bank\"\n"
                + "\"10/02'26\",\"Market\",\"\",\"Household\",\"-20.00\",\"-42.34\",\"Bank\"\n"
                + "\"01/03'26\",\"To savings\",\"\",\"[Savings]\",\"-50.00\",\"-92.34\",\"Bank\"\n", Phone.pcFile("Bank.csv"));
        // Here Market stays one "(Split)" row and the opening balance starts the running total:
        // 100.00 - 12.34 = 87.66, then 57.66 after -30.00, then 7.66 after -50.00; date type 1
        // writes month/day'year.
        export(0, 1, true, false, 2);
        assertEquals("Date\tDescription\tReference\tCategory\tAmount\tRunning Total\tAccount\n"
                + "01/05'26\tOpening Balance\t\t\t100.00\t100.00\tBank\n"
                + "01/05'26\tShop\tr1\tFood\t-12.34\t87.66\tBank\n"
                + "02/10'26\tMarket\t\t(Split)\t-30.00\t57.66\tBank\n"
                + "03/01'26\tTo savings\t\t[Savings]\t-50.00\t7.66\tBank\n", Phone.pcFile("Bank.tab"));
    }

    @Test
    public void exportsAllAccounts() throws Exception {
        export(2, 6, false, true, 0);
        assertTrue(Phone.pcFile("Bank.qif").contains("PMarket"));
        // Savings.qif holds only the header, because the fixture stored the transfer in Bank
        // alone, with no partner.
        assertEquals("!Type:Bank\n", Phone.pcFile("Savings.qif"));
    }
}
