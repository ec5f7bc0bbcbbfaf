/*
 * Keeps investments in a record store and a name-sorted index of them in the shared table taken
 * from the parent, whose Short keys 0..n-1 map to NameId entries. Each record holds one serialized
 * Investment, and its record id serves as the investment's id rather than being stored in the
 * bytes. saveNewInvestment writes the record and then calls addIndex, so the store and the index
 * grow together. Deletion is split: deleteInvestment removes the record, and the caller must
 * remove the index entry separately through lookUpIndex and deleteIndex. compressInvestments
 * rebuilds both.
 */
package TortaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class InvestmentStore {
    RecordStore rs;
    TortaVia parent;
    Hashtable ht;
    
    public InvestmentStore(TortaVia mainWindow) {
        parent = mainWindow;
        ht = parent.investmentHt;
        openInvestmentStore();
    }
    
    /**
     * Opens the store by name together with the vendor and suite arguments; on failure rs stays
     * null, which every guarded method treats as an empty store.
     */
    void openInvestmentStore() {
        try {
            rs = RecordStore.openRecordStore("Investments","FreEPOC","JabpLite");
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is1");
        }
    }
    
    void closeInvestmentStore() {
        if (rs == null)
            return;
        try {
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is2");
        }
    }
    
    int getNumInvestments() {
        if (rs == null)
            return 0;
        try {
            return rs.getNumRecords();
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is3");
            return 0;
        }
    }
    
    RecordEnumeration getInvestments() {
        if (rs == null)
            return null;
        try {
            return rs.enumerateRecords(null,null,false);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is6");
            return null;
        }
    }
    
    /**
     * Field order here is the record format and must match fromByteArray exactly; the id is not
     * written.
     */
    byte[] toByteArray(Investment iv) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(iv.name);
            dos.writeUTF(iv.description);
            dos.writeUTF(iv.currency);
            dos.writeInt(iv.holding);
            dos.writeInt(iv.price);
            dos.writeLong(iv.priceLongDate);
            dos.close();
        }
        catch (IOException e) {
        }
        return baos.toByteArray();
    }

    /**
     * On a short or corrupt record the fields read so far are kept and the rest keep the defaults
     * from the Investment constructor.
     */
    Investment fromByteArray(byte[] buf) {
        Investment iv = new Investment(parent);
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            iv.name = dis.readUTF();
            iv.description = dis.readUTF();
            iv.currency = dis.readUTF();
            iv.holding = dis.readInt();
            iv.price = dis.readInt();
            iv.priceLongDate = dis.readLong();
            dis.close();
        }
        catch (IOException e) {
            System.err.println(e+" is4a");
        }
        return iv;
    }
    
    /**
     * The id is assigned after decoding because the bytes never contain it; if getRecord fails, a
     * blank Investment still comes back carrying recordId.
     */
    Investment getInvestment(int recordId) {
        Investment iv = new Investment(parent);
        try {
            iv = fromByteArray(rs.getRecord(recordId));
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is4");
        }
        iv.id = recordId;
        return iv;
    }

    /**
     * i is a position in the sorted index, not a record id; position 0 is the alphabetically first
     * name.
     */
    Investment getInvestmentFromIndex(int i) {
        return getInvestment(((NameId)ht.get(new Short((short)i))).id);
    }
    
    /**
     * Scans the index in name order; when no name matches, it creates and saves a new record
     * holding only the name, so the call always returns an investment with an id.
     */
    Investment getInvestmentFromName(String name) {
        int n = getNumInvestments();
        for (int i=0; i<n; i++)
            if (((NameId)ht.get(new Short((short)i))).name.equals(name))
                return getInvestment(((NameId)ht.get(new Short((short)i))).id);
        Investment iv = new Investment(parent);
        iv.name = name;
        iv.id = saveNewInvestment(iv);
        return iv;
    }
    
    void deleteInvestment(Investment iv) {
        if (rs == null)
            return;
        try {
            rs.deleteRecord(iv.id);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is5");
        }
    }
    
    /**
     * getNextRecordID is read before addRecord so iv.id equals the id the store is about to
     * assign. If the add fails, 0 is returned and no index entry is added.
     */
    int saveNewInvestment(Investment iv) {
        if (rs==null)
            return 0;
        try {
            iv.id = rs.getNextRecordID();
            byte[] r = toByteArray(iv);
            rs.addRecord(r,0,r.length);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is7");
            return 0;
        }
	addIndex(iv);
        return iv.id;
    }
    
    /**
     * Overwrites the record whose id is iv.id; id 0 is refused because record ids start at 1, so 0
     * means the investment was never saved.
     */
    void saveExistingInvestment(Investment iv) {
        if (rs == null)
            return;
    	if (iv.id == 0) {
    		System.out.println("Id error in saveExistingInvestment()");
    		return;
    	}
        try {
            byte[] r = toByteArray(iv);
            rs.setRecord(iv.id,r,0,r.length);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is7a");
        }
    }
    
    // Returns 0 if there is no match
    int lookUpId(Investment iv) {
        // Resetting first makes the no-match result 0, which can never be a real record id.
        iv.id = 0;
        int n = ht.size();
        for (int i=0; i<n; i++)
            if (( ((NameId)ht.get(new Short((short)i))).name.equals(iv.name) )) {
                iv.id = ((NameId)ht.get(new Short((short)i))).id;
		break;
	    }
        return iv.id;
    }
    
    // Returns 0 if there is no match
    int lookUpIndex(Investment iv) {
    	// Finds the first matching position; deleteIndex takes this position after a record is
    	// deleted.
    	int n = ht.size();
    	int index = 0;
        for (int i=0; i<n; i++)
            if (( ((NameId)ht.get(new Short((short)i))).name.equals(iv.name) )) {
    		index = i;
		break;
	    }
    	return index;
    }
    
    /**
     * Shifts each later entry down one place and then drops the last key, so the keys stay
     * contiguous. For example, with n=4 and index 1, entries 2 and 3 move to 1 and 2, and key 3 is
     * removed.
     */
    void deleteIndex(int index) {
    	int n = ht.size();
    	for (int i=index; i<n-1; i++)
            ht.put(new Short((short)i),ht.get(new Short((short)(i+1))));
    	ht.remove(new Short((short)(n-1)));
    }
    
    /**
     * Finds the first entry whose name sorts after the new one, then shifts entries up from the
     * top down so none is overwritten. For example, inserting B into A,C,D gives pos=1: D moves to
     * 3, C to 2, and B goes to 1. Because the test is strictly less than, a duplicate name goes
     * after the existing ones.
     */
    void addIndex(Investment iv) {
	int n = ht.size();
	int pos = n;
        for (int i=0; i<n; i++) {
            NameId n2 = (NameId)ht.get(new Short((short)i));
            if ((iv.name.compareTo(n2.name))<0) {
                pos = i;
                break;
            }
        }
        if (pos < n)
            for (int i=n-1; i>=pos; i--)
                ht.put(new Short((short)(i+1)),ht.get(new Short((short)i)));
        NameId n2 = new NameId(iv.name,iv.id);
        ht.put(new Short((short)pos),n2);
    }
    
    // Copies the records into a fresh store so that the ids are renumbered,
    // then rebuilds the index.
    void compressInvestments() {
        RecordStore rsTemp = null;
        try {
            // The temporary store is created if absent and deleted once its contents have been
            // copied back.
            rsTemp = RecordStore.openRecordStore("Temp",true);
            RecordEnumeration re = getInvestments();
            byte[] b;
            while (re.hasNextElement()) {
                b = re.nextRecord();
                rsTemp.addRecord(b,0,b.length);
            }
            re.destroy();
            closeInvestmentStore();
            RecordStore.deleteRecordStore("Investments");
            RecordStore.openRecordStore("Investments",true).closeRecordStore();
            openInvestmentStore();
            re = rsTemp.enumerateRecords(null,null,false);
            while (re.hasNextElement()) {
                b = re.nextRecord();
                rs.addRecord(b,0,b.length);
            }
            re.destroy();
            rsTemp.closeRecordStore();
            RecordStore.deleteRecordStore("Temp");
            rsTemp = null;
            // The parent's table is replaced as well as the local reference, so code that reads
            // parent.investmentHt sees the rebuilt index.
            parent.investmentHt = new Hashtable();
            ht = parent.investmentHt;
            re = getInvestments();
            // Enumeration order is not defined, but addIndex sorts each entry on insertion, so the
            // rebuilt index is in name order anyway.
            while (re.hasNextElement())
                addIndex(getInvestment(re.nextRecordId()));
            re.destroy();
            re = null;
        }
        catch (RecordStoreException e) {
            System.err.println(e+" is8");
            try {
                if (rsTemp != null) {
                    rsTemp.closeRecordStore();
                    RecordStore.deleteRecordStore("Temp");
                }
            }
            catch (RecordStoreException e2) {
                System.err.println(e2+" is8a");
            }
        }
    }
}
