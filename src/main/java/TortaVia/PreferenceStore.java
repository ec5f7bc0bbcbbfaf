/*
 * Saves and restores the application's preferences as one record in a record store, writing and
 * reading the parent's fields directly instead of keeping its own copy. toByteArray and
 * fromByteArray define a fixed field sequence, and getPasswordOnly depends on the first part of
 * that same sequence. The preferences always live in the record with id 1, which savePreferences
 * creates or overwrites and getPreferences reads.
 */
package TortaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PreferenceStore {
    RecordStore rs;
    TortaVia parent;
    
    /**
     * If opening fails, rs stays null; the null-guarded methods then act on an empty store.
     */
    public PreferenceStore(TortaVia mainWindow) {
        parent = mainWindow;
        try {
            rs = RecordStore.openRecordStore("Preferences","FreEPOC","JabpLite");
        }
        catch (RecordStoreException e) {
            System.err.println(e+" ps1");
        }
    }
    
    void closePreferenceStore() {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (RecordStoreException e) {
                System.err.println(e+" ps2");
            }
        }
    }
    
    int getNumPreferences() {
        if (rs == null)
            return 0;
        try {
            return rs.getNumRecords();
        }
        catch (RecordStoreException e) {
            System.err.println(e+" ps3");
            return 0;
        }
    }
    
    /**
     * This sequence is the stored format. Adding a field means appending it here and reading it at
     * the same point in fromByteArray, or older records will decode misaligned.
     */
    byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(parent.homeCurrency);
            dos.writeBoolean(parent.mediumSize);
            dos.writeInt(parent.fontAdjustment);
            dos.writeInt(parent.widthAdjustment);
            dos.writeInt(parent.colorHeading);
            dos.writeInt(parent.colorCursor);
            dos.writeInt(parent.colorBackground);
            dos.writeBoolean(parent.passwordMode);
            dos.writeUTF(parent.password);
            dos.writeInt(parent.dateFormat);
            dos.writeInt(parent.heightAdjustment);
            dos.writeBoolean(parent.numericEntry);
            dos.writeBoolean(parent.reuseForm);
            dos.writeBoolean(parent.quickStart);
            dos.writeUTF(parent.lastAccount);
            dos.writeBoolean(parent.createFormsInBackground);
            dos.writeBoolean(parent.showFullCanvas);
            dos.writeBoolean(parent.loadDataInBackground);
            dos.writeBoolean(parent.changedKeys);
            dos.writeBoolean(parent.runningTotal);
            dos.writeBoolean(parent.isEuropeanNumberFormat);
            dos.writeBoolean(parent.isGroupingUsed);
            dos.close();
        }
        catch (IOException e) {
        }
        return baos.toByteArray();
    }

    /**
     * Assigns each field as soon as it is read, so on a truncated record the earlier preferences
     * change and the later ones keep their current values.
     */
    void fromByteArray(byte[] buf) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            parent.homeCurrency = dis.readUTF();
            parent.mediumSize = dis.readBoolean();
            parent.fontAdjustment = dis.readInt();
            parent.widthAdjustment = dis.readInt();
            parent.colorHeading = dis.readInt();
            parent.colorCursor = dis.readInt();
            parent.colorBackground = dis.readInt();
            parent.passwordMode = dis.readBoolean();
            parent.password = dis.readUTF();
            parent.dateFormat = dis.readInt();
            parent.heightAdjustment = dis.readInt();
            parent.numericEntry = dis.readBoolean();
            parent.reuseForm = dis.readBoolean();
            parent.quickStart = dis.readBoolean();
            parent.lastAccount = dis.readUTF();
            parent.createFormsInBackground = dis.readBoolean();
            parent.showFullCanvas = dis.readBoolean();
            parent.loadDataInBackground = dis.readBoolean();
            parent.changedKeys = dis.readBoolean();
            parent.runningTotal = dis.readBoolean();
            parent.isEuropeanNumberFormat = dis.readBoolean();
            parent.isGroupingUsed = dis.readBoolean();
            dis.close();
        }
        catch (IOException e) {
            System.err.println(e+" ps4a");
        }
    }
    
    /**
     * Reads the format only as far as the password, discarding the boolean and five ints in
     * between, so the parent can check the password without applying the other settings. This
     * depends on the first nine fields of toByteArray keeping their order and types. homeCurrency
     * is also assigned, because it is the first field read.
     */
    void getPasswordOnly(byte[] buf) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            parent.homeCurrency = dis.readUTF();
            dis.readBoolean();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            parent.passwordMode = dis.readBoolean();
	    parent.password = dis.readUTF();
            dis.close();
        }
        catch (IOException e) {
            System.err.println(e+" ps4a");
        }
    }
    
    /**
     * An empty store returns without change, leaving the parent's current values in place as
     * defaults.
     */
    void getPreferences() {
        if (rs == null)
            return;
        try {
            if (rs.getNumRecords()==0)
                return;
            fromByteArray(rs.getRecord(1));
        }
        catch (RecordStoreException e) {
            System.err.println(e+" ps4");
        }
    }
    
    /**
     * The first addRecord to a store that has never held a record gets id 1, the id that
     * getPreferences and later saves use.
     */
    void savePreferences() {
        if (rs == null)
            return;
        try {
	    byte[] r = toByteArray();
	    if (rs.getNumRecords()>0)
		rs.setRecord(1,r,0,r.length);
	    else
		rs.addRecord(r,0,r.length);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" ps7");
        }
    }

    /**
     * Returns the bytes the store occupies, or 0 if the size cannot be read.
     */
    int getSize() {
	if (rs == null)
	    return 0;
	try {
	    return rs.getSize();
        }
        catch (RecordStoreException e) {
            System.err.println(e+" ps9");
        }
	return 0;
    }
}
