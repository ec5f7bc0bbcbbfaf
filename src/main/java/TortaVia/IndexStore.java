/*
 * Saves the parent's index hashtables into the "Indices" record store and loads them back.
 * saveIndices writes six fixed tables to records 1 to 6, then one transaction table per account
 * from record 7. getIndices reads the same records in the same order, so the two methods must
 * change together. Tables mapping Short positions to NameId use the ht1 format and those mapping
 * to LongId use ht2. Per-account tables use ht3, which puts the account name in front and hands it
 * back through the accountName field.
 */
package TortaVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class IndexStore {
	
	// Implements an index store.
	
	RecordStore rs;
	TortaVia parent;
	String accountName;

	public IndexStore(TortaVia p) {
		parent = p;
		try {
			// The three-argument open looks up an existing store by name, vendor and suite and
			// does not create it. On failure rs stays null, which closeIndexStore, getNumIndices
			// and saveIndices check before use.
			rs = RecordStore.openRecordStore("Indices", "FreEPOC", "JabpLite");
		} catch (RecordStoreException e) {
			System.err.println("" + e + " in1");
		}
	}

	void closeIndexStore() {
		// Close the record store.
		if (rs == null) return;
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			System.err.println("" + e + " in2");
		}
	}

	int getNumIndices() {
		// Return the number of records in the store.
		if (rs == null) return 0;
		try {
			return rs.getNumRecords();
		} catch (RecordStoreException e) {
			System.err.println("" + e + " in3");
			return 0;
		}
	}
	
	// Delete the whole index store.
	void selfDestruct() {
		try {
			// RMS deletes a store only when it is closed, so closeIndexStore should run first;
			// otherwise the exception is just printed.
			RecordStore.deleteRecordStore("Indices");
		} catch (RecordStoreException e) {
			System.err.println("" + e + " in4");
		}
	}
	
	// Array conversion routines
	byte[] ht1ToByteArray(Hashtable h) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(baos);
	    try {
	    	// Layout: the entry count, then for each entry its Short key, the name as UTF and the
	    	// int id. Hashtable enumeration order is unspecified, so each key is written beside
	    	// its value and the reader puts the value back under that key.
	    	dout.writeInt(h.size());
	    	for (Enumeration e = h.keys(); e.hasMoreElements();) {
	    		Short s = (Short) e.nextElement();
	    		dout.writeShort(s.shortValue());
	    		NameId q = (NameId) h.get(s);
	    		dout.writeUTF(q.name);
	    		dout.writeInt(q.id);
			}
	        dout.close();
	      } catch(IOException ie) {System.out.println("" + ie + " in8a");}
		return baos.toByteArray(); 
	}

	byte[] ht2ToByteArray(Hashtable h) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(baos);
	    try {
	    	dout.writeInt(h.size());
	    	for (Enumeration e = h.keys(); e.hasMoreElements();) {
	    		Short s = (Short) e.nextElement();
	    		dout.writeShort(s.shortValue());
	    		// Same layout as ht1, but each value is a LongId, stored as its long key and int
	    		// id.
	    		LongId q = (LongId)h.get(s);
	    		dout.writeLong(q.key);
	    		dout.writeInt(q.id);
			}
	        dout.close();
	      } catch(IOException ie) {System.out.println("" + ie + " in8b");}
		return baos.toByteArray(); 
	}

	byte[] ht3ToByteArray(Hashtable h, String name) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(baos);
	    try {
	    	// The account name goes first so the reader can check which account the record belongs
	    	// to.
	    	dout.writeUTF(name);
	    	dout.writeInt(h.size());
	    	for (Enumeration e = h.keys(); e.hasMoreElements();) {
	    		Short s = (Short) e.nextElement();
	    		dout.writeShort(s.shortValue());
	    		LongId q = (LongId)h.get(s);
	    		dout.writeLong(q.key);
	    		dout.writeInt(q.id);
			}
	        dout.close();
	      } catch(IOException ie) {System.out.println("" + ie + " in8c");}
		return baos.toByteArray(); 
	}

	Hashtable ht1FromByteArray(byte[] arr1) {
		Hashtable h1 = new Hashtable();
		DataInputStream din;
		try {
			din = new DataInputStream(new ByteArrayInputStream(arr1));
			// On an IOException the table keeps the entries read so far instead of failing.
			int n = din.readInt();
			for (int i = 0; i <  n; i++) {
				short nn = din.readShort();
		    	String q = din.readUTF();
		    	int n2 = din.readInt();
		    	h1.put(new Short(nn), new NameId(q, n2));
			}
			din.close();
		} catch (IOException e) {
			System.err.println("" + e + " in9a");
		}
		return h1;
	}

	Hashtable ht2FromByteArray(byte[] arr1) {
		// h1 stays null if even the count cannot be read, so callers can get null here, unlike
		// ht1FromByteArray.
		Hashtable h1 = null;
		DataInputStream din;
		try {
			din = new DataInputStream(new ByteArrayInputStream(arr1));
			int n = din.readInt();
			h1 = new Hashtable(n);
			for (int i = 0; i <  n; i++) {
				short nn = din.readShort();
		    	long l1 = din.readLong();
		    	int m = din.readInt();
		    	h1.put(new Short(nn), new LongId(l1, m));
			}
			din.close();
		} catch (IOException e) {
			System.err.println("" + e + " in9a");
		}
		return h1;
	}

	Hashtable ht3FromByteArray(byte[] arr1) {
		Hashtable h1 = null;
		DataInputStream din;
		try {
			din = new DataInputStream(new ByteArrayInputStream(arr1));
			// The name is left in accountName for the caller to read straight away, so getIndices
			// must use it before the next call.
			accountName = din.readUTF();
			int n = din.readInt();
			h1 = new Hashtable(n);
			for (int i = 0; i <  n; i++) {
				short nn = din.readShort();
		    	long l1 = din.readLong();
		    	int m = din.readInt();
		    	h1.put(new Short(nn), new LongId(l1, m));
			}
			din.close();
		} catch (IOException e) {
			System.err.println("" + e + " in9a");
		}
		return h1;
	}

	boolean getIndices() {
		// Return the indices. If succesful, return true.
		// Follow the order of the 'saveIndices()' routine.
		try {
			byte[] arr1 = rs.getRecord(1);
			parent.accountHt = ht1FromByteArray(arr1);
			arr1 = rs.getRecord(2);
			parent.categoryHt = ht1FromByteArray(arr1);
			arr1 = rs.getRecord(3);
			parent.currencyHt = ht1FromByteArray(arr1);
			arr1 = rs.getRecord(4);
			parent.standingOrderHt = ht2FromByteArray(arr1);
			arr1 = rs.getRecord(5);
			parent.regularHt = ht1FromByteArray(arr1);
			arr1 = rs.getRecord(6);
			parent.investmentHt = ht1FromByteArray(arr1);
			// Per-account transaction indices follow from record 7.
			for (int i = 0; i < parent.accountHt.size(); i++) {
				arr1 = rs.getRecord(7 + i);
				String s1 = ((NameId)parent.accountHt.get(new Short((short) i))).name;
				Hashtable h = ht3FromByteArray(arr1);
				// A mismatch is only reported; the table is still stored under the name read from
				// the record.
				if (!s1.equals(accountName))
					System.out.println("Name mismatch in getIndices()");
				parent.transactionHt.put(accountName, h);
			}
		} catch (RecordStoreException e) {
			// Tables assigned to the parent before the failing read keep their new values.
			System.err.println("" + e + " in5");
			return false;
		}
		return true;
	}

	void saveIndices() {
		// Save the index hashtables into records 1 to 6,
		// followed by one record per account.
		if (rs == null) return;
		try {
			boolean addBool = true;
			int numRecords = rs.getNumRecords();
			// A store with no records gets new records appended, and in a newly created store RMS
			// numbers them 1, 2, 3 and so on, matching the ids getIndices reads. Any existing
			// record switches the method to updating in place.
			if (numRecords > 0)
				addBool = false;
			else
				addBool = true;

			if (addBool) { 
				// just create the tables
				byte[] arr1 = ht1ToByteArray(parent.accountHt);
				rs.addRecord(arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.categoryHt);
				rs.addRecord(arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.currencyHt);
				rs.addRecord(arr1, 0, arr1.length);
				arr1 = ht2ToByteArray(parent.standingOrderHt);
				rs.addRecord(arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.regularHt);
				rs.addRecord(arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.investmentHt);
				rs.addRecord(arr1, 0, arr1.length);
				for (int i = 0; i < parent.accountHt.size(); i++) {
					String s1 = ((NameId)parent.accountHt.get(new Short((short) i))).name;
					// Every account name must have an entry in transactionHt, because
					// ht3ToByteArray calls size() on the table it is given.
					Hashtable h = (Hashtable)parent.transactionHt.get(s1);
					arr1 = ht3ToByteArray(h, s1);
					rs.addRecord(arr1, 0, arr1.length);
				}
			} else {
				// just update them
				byte[] arr1 = ht1ToByteArray(parent.accountHt);
				rs.setRecord(1, arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.categoryHt);
				rs.setRecord(2, arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.currencyHt);
				rs.setRecord(3, arr1, 0, arr1.length);
				arr1 = ht2ToByteArray(parent.standingOrderHt);
				rs.setRecord(4, arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.regularHt);
				rs.setRecord(5, arr1, 0, arr1.length);
				arr1 = ht1ToByteArray(parent.investmentHt);
				rs.setRecord(6, arr1, 0, arr1.length);
				for (int i = 0; i < parent.accountHt.size(); i++) {
					String s1 = ((NameId)parent.accountHt.get(new Short((short) i))).name;
					Hashtable h = (Hashtable)parent.transactionHt.get(s1);
					arr1 = ht3ToByteArray(h, s1);
					// Accounts added since the last save have no record yet, so their records are
					// appended. Example: numRecords is 8 (six tables plus two accounts) and there
					// are now three accounts. Positions 0 and 1 overwrite records 7 and 8, and
					// position 2, which needs record 9, is added.
					if (7+ i > numRecords)
						rs.addRecord(arr1, 0, arr1.length);
					else
						rs.setRecord(7 + i, arr1, 0, arr1.length);
				}
			}
		} catch (RecordStoreException e) {
			System.err.println("" + e + " in7");
		}
	}



}
