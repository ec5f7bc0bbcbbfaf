/*
 * Stand-in for the personal-finance MIDlet that owns the record stores TortaVia works on. Having
 * that MIDlet installed means its stores exist: before the MIDlet starts, this creates each of
 * them, empty, where it is missing, and writes no records. Start MicroEmulator with
 * "--impl FinanceStores" to use it; the stores are files under MicroEmulator's config folder.
 *
 * It is also the record store manager, since MicroEmulator's own one departs from MIDP 2.0 on one
 * point that TortaVia relies on: opening a store that is already open must give the same
 * RecordStore, which stays open until each open has been closed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.util.RecordStoreImpl;

public class FinanceStores extends FileRecordStoreManager implements ImplementationInitialization {
    static final String[] NAMES = { "Accounts", "Categories", "Currencies", "Indices", "Investments",
            "Preferences", "Regulars", "StandingOrders", "Transactions" };

    Hashtable open = new Hashtable();

    public void registerImplementation(Map parameters) {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(this);
    }

    public void init(MicroEmulator emulator) {
        super.init(emulator);
        open.clear();
        for (int i = 0; i < NAMES.length; i++) {
            try {
                try {
                    openRecordStore(NAMES[i], false).closeRecordStore();
                } catch (RecordStoreNotFoundException e) {
                    openRecordStore(NAMES[i], true).closeRecordStore();
                    System.out.println("Created store " + NAMES[i]);
                }
            } catch (RecordStoreException e) {
                System.err.println("Store " + NAMES[i] + ": " + e);
            }
        }
    }

    public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        Shared s = (Shared) open.get(name);
        if (s == null || !s.isOpen()) {
            RecordStoreImpl r = (RecordStoreImpl) super.openRecordStore(name, create);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                r.write(new DataOutputStream(b));
                s = new Shared(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
            } catch (IOException e) {
                throw new RecordStoreException(e.toString());
            }
            r.closeRecordStore();
            s.setOpen(true);
            open.put(name, s);
        }
        s.opens++;
        return s;
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    class Shared extends RecordStoreImpl {
        int opens = 0;

        Shared(DataInputStream in) throws IOException {
            super(FinanceStores.this, in);
        }

        public void closeRecordStore() throws RecordStoreException {
            if (--opens <= 0) super.closeRecordStore();
        }
    }
}
