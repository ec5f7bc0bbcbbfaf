/*
 * Stores standing orders as records in an RMS record store, each record holding three dates as
 * longs, and keeps a Hashtable index of them in processing-date order. The constructor opens the
 * store and borrows the index table from the parent MIDlet, so every insert here changes that
 * shared table directly. Methods that touch the store return 0, null or nothing when the store
 * failed to open, apart from getStandingOrder. A caller creates one instance, works through it and
 * then calls closeStandingOrderStore.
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

// - - - - - - - - - - - -
// 	 StandingOrderStore
// - - - - - - - - - - - -

public class StandingOrderStore {

	// Stays null if the store could not be opened.
	RecordStore rs = null;
	
	TortaVia parent = null;
	
	/**
	 * Short positions 0..size-1 to LongId(longProcessingDate, id), the next one due first. It is
	 * the same table as parent.standingOrderHt.
	 */
	Hashtable ht = null;
	
	public StandingOrderStore(TortaVia P) {
		parent = P;
		// The same Hashtable object as the parent's, not a copy, so a caller that swaps
		// parent.standingOrderHt for a new table must do it before building this store.
		ht = parent.standingOrderHt;
		try {
			// The three-argument MIDP 2 form opens an existing store by store name, vendor and
			// suite name, which lets the store belong to another MIDlet suite; no store is created
			// here.
			rs = RecordStore.openRecordStore("StandingOrders", "FreEPOC", "JabpLite");
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so1");
		}
	}
	
	void closeStandingOrderStore() {
		if (rs == null) return;
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so2");
		}
	}
	
	int getNumStandingOrders() {
		if (rs == null) return 0;
		int numS = 0;
		try {
			numS = rs.getNumRecords();
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so3");
		}
		return numS;
	}
	
	RecordEnumeration getStandingOrders() {
		if (rs == null) return null;
		RecordEnumeration re = null;
		try {
			re = rs.enumerateRecords(null,null,false);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so6");
			return null;
		}
		return re;
	}
	
	// The three dates; the id is the record id.
	byte[] toByteArray(StandingOrder S) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);
		try {
			// Three longs give a 24-byte record; fromByteArray must read the fields in this same
			// order.
			ds.writeLong(S.longProcessingDate);
			ds.writeLong(S.longStartDate);
			ds.writeLong(S.longEndDate);
			ds.close();
		} catch (IOException ie) {
		}
		return os.toByteArray();
	}
	
	StandingOrder fromByteArray(byte[] b) {
		StandingOrder S = new StandingOrder();
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(b));
			S.longProcessingDate = ds.readLong();
			S.longStartDate = ds.readLong();
			S.longEndDate = ds.readLong();
			ds.close();
		} catch (IOException ie) {
			System.err.println(ie + " so4a");
		}
		return S;
	}
	
	// Note: the id is set to the passed id.
	StandingOrder getStandingOrder(int id) {
		StandingOrder S = new StandingOrder();
		try {
			// If the read fails, the caller gets a blank order that still carries the requested
			// id.
			S = fromByteArray(rs.getRecord(id));
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so4");
		}
		S.id = id;
		return S;
	}
	
	void deleteStandingOrder(StandingOrder S) {
		if (rs == null) return;
		try {
			rs.deleteRecord(S.id);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so5");
		}
	}
	
	// Saves the record, then puts its entry in the index in date order.
	int saveNewStandingOrder(StandingOrder S) {
		if (rs == null) return 0;
		try {
			// getNextRecordID gives the id the following addRecord will assign, so S.id matches
			// the stored record without a second lookup.
			S.id = rs.getNextRecordID();
			byte[] b = toByteArray(S);
			rs.addRecord(b, 0, b.length);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " so7");
			return 0;
		}
		int s = ht.size();
		int ind = s;
		// Finds the first entry with a strictly later date, so equal dates go after existing ones:
		// keys 10, 20, 20, 30 and a new 20 give ind 3.
		for (int i = 0; i < s; i++) {
			if (((LongId) ht.get(new Short((short)i))).key > S.longProcessingDate) {ind = i; break;}
		}
		// Shifts entries up from the top down so no entry is overwritten before it moves; position
		// ind is then free for the new entry.
		for (int i = s - 1; i >= ind; i--) {
			ht.put(new Short((short)(i + 1)), ht.get(new Short((short)i)));
		}
		ht.put(new Short((short)ind), new LongId(S.longProcessingDate, S.id));
		return S.id;
	}
}
