package TortaVia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Start, OK on the device list before the inquiry has filled it, About, Connect, Exit and the next
 * start, with the PC stand-in.
 */
public class StartTest {

    @Test
    public void startsConnectsAndKeepsTheIndicesOverExit() throws Exception {
        Phone.startPc("start");
        final TortaVia m = Phone.start("start", true);
        Phone.screen(m, "TortaVia options");
        assertEquals("\nSelect Connect to start", ((StringItem) m.optionForm.get(0)).getText());

        Phone.press(m, TortaVia.connectCommand, m.optionForm);
        // Connect shows the device screen before any inquiry has filled it, so OK must be handled
        // with no device list.
        assertNull(m.cgDevice);
        Phone.press(m, TortaVia.okCommand, m.deviceForm);

        Phone.press(m, TortaVia.aboutCommand, m.optionForm);
        Phone.screen(m, "About TortaVia");
        Phone.press(m, TortaVia.okCommand, m.about);
        Phone.screen(m, "TortaVia options");

        Phone.connect(m);
        assertEquals("Options", m.cgOption.getLabel());

        AccountStore as = new AccountStore(m);
        as.getAccountFromName("Cash");
        as.closeAccountStore();
        Phone.press(m, TortaVia.exitCommand, m.optionForm);
        // The companion prints this when it reads the bytes 2,2 that end a session.
        Phone.waitFor("the PC to see the disconnect", () -> Phone.pcSays("Disconnected"));

        TortaVia m2 = Phone.start("start", false);
        assertNotSame(m, m2);
        // Cash was the first account created, so index 0 of the reloaded account table must name
        // it.
        assertEquals("Cash", ((NameId) m2.accountHt.get(new Short((short) 0))).name);
        assertNotNull(m2.transactionHt.get("Cash"));
    }
}
