/*
 * Saves password mode with a password, then restarts the MIDlet on the same record stores. It
 * checks that a wrong entry shows an error before the right one opens the options, and that a
 * third wrong entry ends the MIDlet.
 */
package TortaVia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The password check at start, with password mode in the preferences.
 */
public class PasswordTest {

    @Test
    public void asksForThePasswordAndExitsAtTheThirdWrongOne() throws Exception {
        Phone.startPc("password");
        TortaVia m = Phone.start("password", true);
        m.passwordMode = true;
        m.password = "sesame";
        PreferenceStore ps = new PreferenceStore(m);
        // Saved so that the next start, which keeps the record stores, reads password mode.
        ps.savePreferences();
        ps.closePreferenceStore();
        Phone.press(m, TortaVia.exitCommand, m.optionForm);

        m = Phone.start("password", false);
        Phone.screen(m, "Check Password");
        m.passwordField.setString("open");
        Phone.press(m, TortaVia.okCommand, m.passwordForm);
        Phone.screen(m, "Password error");
        Phone.screen(m, "Check Password");
        m.passwordField.setString("sesame");
        Phone.press(m, TortaVia.okCommand, m.passwordForm);
        Phone.screen(m, "TortaVia options");

        m = Phone.start("password", false);
        for (int i = 0; i < 3; i++) {
            // This is still the running MIDlet before each attempt, so the first two wrong entries
            // do not end it.
            assertSame(m, MIDletBridge.getCurrentMIDlet());
            m.passwordField.setString("open" + i);
            Phone.press(m, TortaVia.okCommand, m.passwordForm);
        }
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
