/*
 * Keeps regular transactions in a record store and a sorted index of them, keyed by description,
 * in the table taken from the parent, whose Short keys 0..n-1 map to NameId entries. A Regular's
 * record id is its id, and saveNewRegular adds the record and then its index entry. Removal needs
 * deleteRegular for the record and deleteIndex for the entry, usually at the position from
 * lookUpIndex. compressRegulars copies the records through a temporary store and rebuilds the
 * index.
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

public class RegularStore {
    RecordStore rs;
    Hashtable ht;
    TortaVia parent;
    
    public RegularStore(TortaVia mainWindow) {
        parent = mainWindow;
        ht = parent.regularHt;
        openRegularStore();
    }
    
    /**
     * On failure rs stays null, and the guarded methods behave as though the store were empty.
     */
    void openRegularStore() {
        try {
            rs = RecordStore.openRecordStore("Regulars","FreEPOC","JabpLite");
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs1");
        }
    }
    
    void closeRegularStore() {
        if (rs == null)
            return;
        try {
            rs.closeRecordStore();
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs2");
        }
    }
    
    int getNumRegulars() {
        if (rs == null)
            return 0;
        try {
            return rs.getNumRecords();
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs3");
            return 0;
        }
    }
    
    RecordEnumeration getRegulars() {
        if (rs == null)
            return null;
        try {
            return rs.enumerateRecords(null,null,false);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs6");
            return null;
        }
    }
    
    /**
     * The layout has optional parts. transferAccount is written only when transferFlag is true,
     * and when splitFlag is true a count follows, then that many amount and category pairs. For
     * example, a regular with no transfer and two splits stores description, amount, reference,
     * category, false, true, 2, then two int and UTF pairs.
     */
    byte[] toByteArray(Regular r) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(r.description);
            dos.writeInt(r.amount);
            dos.writeUTF(r.reference);
            dos.writeUTF(r.category);
            dos.writeBoolean(r.transferFlag);
            if (r.transferFlag)
                dos.writeUTF(r.transferAccount);
            dos.writeBoolean(r.splitFlag);
            if (r.splitFlag) {
                dos.writeInt(r.ss.size());
                for (int i=0; i<r.ss.size(); i++) {
                    Split s = r.ss.getSplit(i);
                    dos.writeInt(s.amount);
                    dos.writeUTF(s.category);
                }
            }
            dos.close();
        }
        catch (IOException e) {
        }
        return baos.toByteArray();
    }

    /**
     * The same flags control which optional fields are read, so this must change in step with
     * toByteArray. ss is created only for split records and is otherwise left as the Regular
     * constructor set it.
     */
    Regular fromByteArray(byte[] buf) {
        Regular r = new Regular();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            r.description = dis.readUTF();
            r.amount = dis.readInt();
            r.reference = dis.readUTF();
            r.category = dis.readUTF();
            r.transferFlag = dis.readBoolean();
            if (r.transferFlag)
                r.transferAccount = dis.readUTF();
            r.splitFlag = dis.readBoolean();
            if (r.splitFlag) {
                r.ss = new SplitStore();
                int n = dis.readInt();
                for (int i=0; i<n; i++) {
                    Split s = new Split();
                    s.amount = dis.readInt();
                    s.category = dis.readUTF();
                    r.ss.addSplit(s);
                }
            }
            dis.close();
        }
        catch (IOException e) {
            System.err.println(e+" rs4a");
        }
        return r;
    }
    
    /**
     * The id is set after decoding because the stored bytes never contain it; if getRecord fails,
     * a blank Regular with recordId is returned.
     */
    Regular getRegular(int recordId) {
        Regular r = new Regular();
        try {
            r = fromByteArray(rs.getRecord(recordId));
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs4");
        }
        r.id = recordId;
        return r;
    }

    Regular getRegularFromIndex(int i) {
        return getRegular(((NameId)ht.get(new Short((short)i))).id);
    }
    
    /**
     * Searches the index for a matching description. When none matches, it saves a new regular
     * holding only that description, so the caller always gets back a regular with an id.
     */
    Regular getRegularFromName(String s) {
        int n = getNumRegulars();
        for (int i=0; i<n; i++)
            if ( ((NameId)ht.get(new Short((short)i))).name.equals(s) )
                return getRegular(((NameId)ht.get(new Short((short)i))).id);
        Regular r = new Regular();
        r.description = s;
        r.id = saveNewRegular(r);
        return r;
    }
    
    void deleteRegular(Regular r) {
        if (rs == null)
            return;
        try {
            rs.deleteRecord(r.id);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs5");
        }
    }
    
    /**
     * Reading getNextRecordID before addRecord gives r.id the same id the store assigns. If the add
     * fails, 0 is returned and no index entry is added.
     */
    int saveNewRegular(Regular r) {
        if (rs==null)
            return 0;
        try {
            r.id = rs.getNextRecordID();
            byte[] b = toByteArray(r);
            rs.addRecord(b,0,b.length);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs7");
            return 0;
        }
        addIndex(r);
        return r.id;
    }

    /**
     * Id 0 is refused because record ids start at 1, so a regular with id 0 has never been saved.
     */
    void saveExistingRegular(Regular r) {
        if (rs == null)
            return;
        if (r.id==0) {
            System.out.println("Id error in saveExistingRegular()");
            return;
        }
        try {
            byte[] r2 = toByteArray(r);
            rs.setRecord(r.id,r2,0,r2.length);
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs7a");
        }
    }
    
    // Returns 0 if there is no match
    int lookUpId(Regular r) {
	// Clearing the id first means that when no description matches, the result is 0, which no
	// record can have.
	r.id = 0;
        int n = ht.size();
        for (int i=0; i<n; i++) {
            if (( ((NameId)ht.get(new Short((short)i))).name.equals(r.description)) ) {
		r.id = ((NameId)ht.get(new Short((short)i))).id;
		break;
	    }
	}
        return r.id;
    }
    
    // Returns 0 if there is no match
    int lookUpIndex(Regular r) {
    	// The position found here is what deleteIndex expects after deleteRegular has removed the
    	// record.
    	int n = ht.size();
    	int index = 0;
        for (int i=0; i<n; i++) {
            if (( ((NameId)ht.get(new Short((short)i))).name.equals(r.description)) ) {
    		index = i;
		break;
	    }
	}
    	return index;
    }
    
    /**
     * Moves every later entry down one key, then removes the highest key, keeping the keys 0..n-2
     * contiguous. With n=3 and index 0, entries 1 and 2 move to 0 and 1, and key 2 is removed.
     */
    void deleteIndex(int index) {
    	int n = ht.size();
    	for (int i=index; i<n-1; i++)
            ht.put(new Short((short)i),ht.get(new Short((short)(i+1))));
        ht.remove(new Short((short)(n-1)));
    }
    
    /**
     * Inserts at the first position whose name sorts after r.description. Entries are moved up
     * from the highest key down, so each one is copied before its old slot is overwritten. For
     * example, adding "Gas" to "Car","Rent" gives pos=1, moves "Rent" to 2, and puts "Gas" at 1.
     * Equal descriptions go after existing ones.
     */
    void addIndex(Regular r) {
	int n = ht.size();
	int pos = n;
        for (int i=0; i<n; i++) {
            NameId n2 = (NameId)ht.get(new Short((short)i));
            if ((r.description.compareTo(n2.name))<0) {
                pos = i;
                break;
            }
        }
        if (pos < n)
            for (int i=n-1; i>=pos; i--)
                ht.put(new Short((short)(i+1)),ht.get(new Short((short)i)));
        NameId n2 = new NameId(r.description,r.id);
        ht.put(new Short((short)pos),n2);
    }

	
    // Copies the records into a fresh store so that the ids are renumbered,
    // then rebuilds the index.
    void compressRegulars() {
        RecordStore rsTemp = null;
        try {
            // The temporary store holds the copies while "Regulars" is deleted and reopened, and
            // is itself deleted once they have been copied back.
            rsTemp = RecordStore.openRecordStore("Temp",true);
            RecordEnumeration re = getRegulars();
            byte[] b;
            while (re.hasNextElement()) {
                b = re.nextRecord();
                rsTemp.addRecord(b,0,b.length);
            }
            re.destroy();
            closeRegularStore();
            RecordStore.deleteRecordStore("Regulars");
            RecordStore.openRecordStore("Regulars",true).closeRecordStore();
            openRegularStore();
            re = rsTemp.enumerateRecords(null,null,false);
            while (re.hasNextElement()) {
                b = re.nextRecord();
                rs.addRecord(b,0,b.length);
            }
            re.destroy();
            rsTemp.closeRecordStore();
            RecordStore.deleteRecordStore("Temp");
            rsTemp = null;
            // The parent's table is replaced too, so other code that holds parent.regularHt reads
            // the rebuilt index.
            parent.regularHt = new Hashtable();
            ht = parent.regularHt;
            re = getRegulars();
            // Each record is decoded with getRegular and inserted in sorted position, so the
            // result is in name order even though the enumeration order is undefined.
            while (re.hasNextElement())
                addIndex(getRegular(re.nextRecordId()));
            re.destroy();
            re = null;
        }
        catch (RecordStoreException e) {
            System.err.println(e+" rs8");
            try {
                if (rsTemp != null) {
                    rsTemp.closeRecordStore();
                    RecordStore.deleteRecordStore("Temp");
                }
            }
            catch (RecordStoreException e2) {
                System.err.println(e2+" rs8a");
            }
        }
    }
}
