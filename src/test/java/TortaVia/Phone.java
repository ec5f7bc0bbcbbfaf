package TortaVia;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs TortaVia as its users do: the PC stand-in in a JVM of its own on its own emulated device,
 * and the MIDlet in MicroEmulator (Headless) with the store-owner stand-in.
 */
class Phone {
    static File pcFolder;
    static File pcLog;

    /** Starts the PC stand-in, which also starts the emulated Bluetooth's registry. */
    static void startPc(String name) throws Exception {
        if (pcFolder != null) return;
        pcFolder = new File("target/pc-" + name);
        pcLog = new File("target/pc-" + name + ".log");
        delete(pcFolder);
        pcFolder.mkdirs();
        String cp = "target/test-classes" + File.pathSeparator + jar(javax.bluetooth.LocalDevice.class)
                + File.pathSeparator + jar(com.intel.bluetooth.EmulatorTestsHelper.class);
        final Process p = new ProcessBuilder("java", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true",
                "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
                "-cp", cp, "PcCompanion", pcFolder.getPath()).redirectErrorStream(true).redirectOutput(pcLog).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                p.destroy();
            }
        });
        waitFor("the PC stand-in", () -> pcSays("Waiting for the phone") || !p.isAlive());
        if (!p.isAlive()) throw new AssertionError("the PC stand-in ended: see " + pcLog);
    }

    static boolean pcSays(String s) throws Exception {
        return new String(Files.readAllBytes(pcLog.toPath()), "UTF-8").contains(s);
    }

    static int pcCount(String s) throws Exception {
        return new String(Files.readAllBytes(pcLog.toPath()), "UTF-8").split(s, -1).length - 1;
    }

    static String pcFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(pcFolder, name).toPath()), "UTF-8");
    }

    /** Starts TortaVia in MicroEmulator; id names the folder of its record stores. */
    static TortaVia start(String id, boolean fresh) throws Exception {
        if (fresh) delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
        Headless.main(new String[] { "--id", id, "--appclassloader", "system", "--impl", "FinanceStores",
                "TortaVia.TortaVia" });
        return (TortaVia) MIDletBridge.getCurrentMIDlet();
    }

    /** Start, then Connect to the PC stand-in as a user does. */
    static TortaVia connect(String id) throws Exception {
        startPc(id);
        TortaVia m = start(id, true);
        connect(m);
        return m;
    }

    /** Connect, the PC's device in the list, OK, until "Connected". */
    static void connect(final TortaVia m) throws Exception {
        waitFor("the device list", () -> m.cgDevice != null && m.cgDevice.size() > 0);
        press(m, TortaVia.connectCommand, m.optionForm);
        screen(m, "DEVICES LIST");
        m.cgDevice.setSelectedIndex(0, true);
        press(m, TortaVia.okCommand, m.deviceForm);
        waitFor("Connected", () -> shows(m.monitorConn, "Connected") && m.display.getCurrent() == m.optionForm);
        waitFor("the PC to see the phone", () -> pcSays("Connected"));
    }

    /** Chooses an entry of the options list and presses Action. */
    static void action(TortaVia m, int option) {
        m.cgOption.setSelectedIndex(option, true);
        press(m, TortaVia.actionCommand, m.optionForm);
    }

    static void press(TortaVia m, Command c, Displayable d) {
        m.commandAction(c, d);
    }

    /** Waits until the phone's screen is the one titled title. */
    static void screen(final TortaVia m, final String title) throws Exception {
        waitFor("the screen " + title, () -> m.display.getCurrent() != null && title.equals(m.display.getCurrent().getTitle()));
    }

    static boolean shows(List l, String s) {
        for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(s)) return true;
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    static String jar(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) for (int i = 0; i < files.length; i++) delete(files[i]);
        f.delete();
    }
}
