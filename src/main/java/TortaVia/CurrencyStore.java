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

/**
 * The index keys are Shorts running without gaps from 0 to size-1, each mapping to a NameId of
 * code and record id. Every loop here walks 0 to size-1, so inserts and deletes must keep that
 * range without gaps.
 */
public class CurrencyStore {
	// This class maintains a currency store in a 'recordStore' file
	// called "Currencies". (This is equivalent to a database table).
	// It also (for some manipulations) uses a hashtable containing
	// the index "names" and ids of the currencies.
	// Note that, wherever an index of a Currency is used, it is 
	// the index (into the hashtable) of the Currency, not the id.
	// The id is used only for saving and retrieving a record from the 
	// store. Since the Currencies are ordered by the key in  this Hashtable,
	// the "index" is really an index into that table, which in turn 
	// contains the ids of the Currencies.
	
	RecordStore rs;
	TortaVia parent;
	Hashtable ht;
	
	public CurrencyStore(TortaVia p) {
		parent = p;
		// This is the parent's own table, so index changes made here are seen by the parent.
		// compressCurrencies replaces both references together.
		ht = parent.currencyHt;
		openCurrencyStore();
	}

	void openCurrencyStore() {
		// Open the recordstore called "Currencies".
		try {
			// This three-argument form opens an existing store and does not create one. If it
			// fails, rs stays null.
			rs = RecordStore.openRecordStore("Currencies", "FreEPOC", "JabpLite");
		} catch (RecordStoreException e) {
			System.err.println("" + e + " ccy1");
		}
	}

	void closeCurrencyStore() {
		// Close the record store.
		if (rs  != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				System.err.println("" + e + " ccy2");
			}
		}
	}

	int getNumCurrencies() {
		// Return the number of records in the store.
		if (rs != null) {
			try {
				return rs.getNumRecords();
			} catch (RecordStoreException e) {
				System.err.println("" + e + " ccy3");
				return 0;
			}
		} else
			return 0;
	}
	
	// The following are used to save, read and delete records.
	RecordEnumeration getCurrencies() {
		if (rs == null) return null;
		RecordEnumeration r = null;
		try {
			// No filter and no ordering, and the enumeration is not kept updated, so it is a
			// snapshot of all records in no set order.
			r = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreException e) {
			System.err.println("" + e + " ccy6");
			return null;
		}
		return r;
	}

	/**
	 * The field order must match fromByteArray: code, description, rate, oldRate. The id is not
	 * stored, because it is the record id. writeUTF needs code and description to be non-null.
	 */
	byte[] toByteArray(Currency a) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(baos);
	    try {
	    	dout.writeUTF(a.code);
	    	dout.writeUTF(a.description);
	    	dout.writeInt(a.rate);
	    	dout.writeInt(a.oldRate);
	        dout.close();
	      } catch(IOException ie) {}
	    return baos.toByteArray();
	}

	/**
	 * On a short or malformed record, the fields read before the error are kept and the rest stay
	 * as the new Currency left them.
	 */
	Currency fromByteArray(byte[] arr) {
		Currency a = new Currency();
		DataInputStream din;
		try {
			din = new DataInputStream(new ByteArrayInputStream(arr));
			a.code = din.readUTF();
			a.description = din.readUTF();
			a.rate = din.readInt();
			a.oldRate = din.readInt();
			din.close();
		} catch (IOException e) {
			System.err.println("" + e + " ccy4a");
		}
		return a;
	}

	Currency getCurrency(int record) {
		Currency a = new Currency();
		try {
			a = fromByteArray(rs.getRecord(record));
		} catch (RecordStoreException e) {
			System.err.println("" + e + " ccy4");
		}
		// The id is set from the record number even when the read failed.
		a.id = record;
		return a;
	}
	
	Currency getCurrencyFromIndex(int index) {
		// Return a Currency class corresponding to
		// the record id presented as an index into the store.
		return getCurrency(((NameId) ht.get(new Short((short) index))).id);
	}
	
	Currency getCurrencyFromName(String s) {
		// Return a Currency class corresponding to the given code.
		// If none exists, save a new one with that code.
		int numCurrencies = getNumCurrencies();
		// The loop bound is the record count, so this assumes ht holds exactly one entry per
		// record.
		for (int i = 0; i < numCurrencies; i++) {
			if (((NameId) ht.get(new Short((short) i))).name.equals(s))
				return getCurrency(((NameId) ht.get(new Short((short) i))).id);
		}
		// Not found, so a record is added that has only its code set.
		Currency c = new Currency();
		c.code = s;
		c.id = saveNewCurrency(c);
		return c;
	}

	void deleteCurrency(Currency a) {
		// Delete the given record.
		if (rs == null) return;
		try {
			rs.deleteRecord(a.id);
		} catch (RecordStoreException e) {
			System.err.println("" + e + " ccy5");
		}
	}

	int saveNewCurrency(Currency a) {
		// Save a new record and return its id.
		// Add an index for this currency
		if (rs  == null) return 0;
		try {
			// getNextRecordID gives the id the following addRecord will assign. It is read first
			// so that addIndex gets the right id.
			a.id = rs.getNextRecordID();
			byte[] arr = toByteArray(a);
			rs.addRecord(arr, 0, arr.length);
		} catch (RecordStoreException e) {
			System.err.println("" + e + " ccy7");
			return 0;
		}
		addIndex(a);
		return a.id;
	}

	void saveExistingCurrency(Currency a) {
		// Save the given record.
		if (rs == null) return;
		// Record ids start at 1, so 0 marks a Currency that was never saved.
		if (a.id == 0) {
			System.out.println("Id error in saveExistingCurrency()");
			return;
		}
		try {
			byte[] arr = toByteArray(a);
			rs.setRecord(a.id, arr, 0, arr.length);
		} catch  (RecordStoreException e) {
			System.err.println("" + e + " ccy7a");
		}
	}

	//	The following manipulate the index hashtable.
	int lookUpId(Currency c) {
		// Look up a Currency with c.code in the  hashtable
		// Return its id or 0 if it does not exist.
		c.id = 0;
		// Returning 0 for "not found" works because no record id is 0.
		int max = ht.size();
		for (int i = 0; i < max; i++) {
			Short s = new Short((short) i);
			if (((NameId) ht.get(s)).name.equals(c.code)){
				c.id = ((NameId) ht.get(s)).id;
				break;
			}
		}
		return  c.id;
	}
	
	int lookUpIndex(Currency c) {
		// Look up a Currency in the  hashtable
		// Return its index 
		int index = 0;
		// When not found this returns 0, which cannot be told apart from the first entry.
		int max = ht.size();
		for (int i = 0; i < max; i++) {
			Short s = new Short((short) i);
			if (((NameId) ht.get(s)).name.equals(c.code)){
				index = i;
				break;
			}
		}
		return  index;
	}

	/**
	 * Only the index changes; the record is not deleted. With size 4, deleting 1 copies 2 to 1 and
	 * 3 to 2, then removes key 3.
	 */
	void deleteIndex(int index) {	
		// adjust the entries to compensate for missing entry.
		int max = ht.size();
		for (int i = index; i < max -1; i++) {
			NameId q = (NameId) ht.get(new Short((short) (i+1)));
			ht.put(new Short((short) i), q);
		}
		ht.remove(new Short((short) (max-1)));
    }

	void addIndex(Currency currency) {
		// Insert the currency into the index, keeping it sorted by code.
		int max = ht.size();
		int index = max;
		// The new code goes before the first name that sorts after it, so an equal code goes after
		// the existing one. compareTo compares by char value, so upper case sorts before lower
		// case.
		for (int i = 0; i < max; i++) {
			NameId q = (NameId) ht.get(new Short((short) i));
			if (currency.code.compareTo(q.name) < 0) {
				index = i;
				break;
			}
		}
		if (index < max)
			for (int i = max -1; i >= index; i--) {
				int j = i + 1;
				NameId q = (NameId) ht.get(new Short((short) i));
				ht.put(new Short((short) j), q);
			}	
		NameId q = new NameId(currency.code, currency.id);
		ht.put(new Short((short) index), q);
	}
	
	/**
	 * Rebuilding the store gives the records consecutive new ids. The store must be closed before
	 * deleteRecordStore, and the index must be rebuilt because every id changes.
	 */
	void compressCurrencies() {
		// Save all current Currencies to a temporary
		// store.
		RecordStore t = null;
		try {
			t = RecordStore.openRecordStore("Temp", true); // create if necessary
			RecordEnumeration r = getCurrencies();
			while (r.hasNextElement()) {
				byte[] arr = r.nextRecord();
				t.addRecord(arr, 0, arr.length);
			}
			r.destroy();
			
			// Now delete current store, create new one and populate.
			closeCurrencyStore();
			RecordStore.deleteRecordStore("Currencies");
			RecordStore.openRecordStore("Currencies", true).closeRecordStore();
			openCurrencyStore();
			r = t.enumerateRecords(null, null, false);
			while (r.hasNextElement()) {
				byte[] arr = r.nextRecord();
				rs.addRecord(arr, 0, arr.length);
			}
			r.destroy();
			t.closeRecordStore();
			RecordStore.deleteRecordStore("Temp");
			t = null;
			// Remake the ht.
			parent.currencyHt = new Hashtable();
			ht = parent.currencyHt;
			RecordEnumeration rx = getCurrencies();
			while (rx.hasNextElement()) {
				Currency a = getCurrency(rx.nextRecordId());
				addIndex(a);
			}
			rx.destroy();
			rx = null;
		} catch (RecordStoreException e) {
			System.err.println("" + e + " ccys8");
			try {
				if (t != null) {
					t.closeRecordStore();
					RecordStore.deleteRecordStore("Temp");
				}
			} catch (RecordStoreException e2) {
				System.err.println("" + e2 + " ccys8a");
			}
		}
	}

}
