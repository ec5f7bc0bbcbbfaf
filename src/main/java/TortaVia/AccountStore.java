/*
 * Keeps accounts in a record store plus a name-ordered index, the parent's account table, which
 * maps positions 0, 1, 2 and on, as Short keys, to name and record id pairs. Accounts are written
 * as byte records by toByteArray and read back by fromByteArray, and the record id is never part
 * of the bytes but comes from the record store. Saving a new account adds its record, inserts its
 * name into the index at its sorted place and gives it an empty transaction sub-table in the
 * parent, keyed by name. The constructor opens the store; compressAccounts rewrites every record
 * and rebuilds the index.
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

// - - - - - - - - - -
// 	  AccountStore
// - - - - - - - - - -

public class AccountStore extends Object {

	
	RecordStore rs = null;
	
	TortaVia parent = null;
	
	/**
	 * This is the same table object as the parent's account index, so inserts and shifts made here
	 * are seen by the parent; compressAccounts replaces both together.
	 */
	Hashtable ht = null;
	
	public AccountStore(TortaVia P) {
		parent =  P;	
		ht = parent.accountHt;
		openAccountStore();
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.openAccountStore
	// . . . . . . . . . . . . . . . . . . 
	void openAccountStore() {
		try {							
			// This MIDP form opens a store by name with a vendor and suite name; on failure rs
			// stays null, and most methods then return early or return 0.
			rs = RecordStore.openRecordStore("Accounts", "FreEPOC", "JabpLite");
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as1");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.closeAccountStore
	// . . . . . . . . . . . . . . . . . . 
	void closeAccountStore() {
		if (rs == null) return;
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as2");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.getNumAccounts
	// . . . . . . . . . . . . . . . . . . 
	int getNumAccounts() {
		// An unopened store reports no accounts.
		if (rs == null) return 0;
		int numAc = 0;
		try {
			numAc = rs.getNumRecords();
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as3");
		}
		return numAc;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.getAccounts
	// . . . . . . . . . . . . . . . . . . 
	// Returns a RecordEnumeration that can be used to get the list of 
	// all accounts.
	
	RecordEnumeration getAccounts() {
	
		if (rs == null) return null;
		
		RecordEnumeration re = null;

		try {			
			// A null filter and comparator with no tracking give every record, in an order the
			// platform chooses, as a snapshot that later changes do not alter.
			re = rs.enumerateRecords(null,null,false);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as6");
			return null;		}
		return re;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.toByteArray
	// . . . . . . . . . . . . . . . . . . 
	byte[] toByteArray(Account A) {
	// Convert an Account object to byte[] for storage.

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);
		try {
			// The write order here is the record layout and must match fromByteArray field for
			// field; the id is not written.
			ds.writeUTF(A.name);// Text
			ds.writeUTF(A.description);
			ds.writeUTF(A.currency);
			ds.writeUTF(A.type);
			ds.writeInt(A.open);// Ints
			ds.writeInt(A.current);
			ds.writeInt(A.today);
			ds.writeInt(A.reconciled);
			ds.close();
		} catch (IOException ie) 
		{
		}
		return os.toByteArray();
	}
		// . . . . . . . . . . . . . . . . . . 
		// 		AccountStore.fromByteArray
		// . . . . . . . . . . . . . . . . . .
		Account fromByteArray(byte[] b) {

		Account A = new Account();
		
		try {
			// If the bytes end early, the fields read so far are kept and the rest keep the
			// Account defaults.
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(b));	
			A.name = ds.readUTF();
			A.description = ds.readUTF();
			A.currency = ds.readUTF();
			A.type = ds.readUTF();
			A.open = ds.readInt();
			A.current = ds.readInt();
			A.today = ds.readInt();
			A.reconciled = ds.readInt();
			ds.close();
		} catch (IOException ie) {
			System.err.println(ie + " as4a");
		}
			return A;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.getAccount
	// . . . . . . . . . . . . . . . . . . 
	// Reads from storage an account for given id.
	// Note: the id is set to the passed id, not that in the record.

	Account getAccount(int id) {
				
		Account A = new Account();
		
		try {
			// If the record cannot be read, the blank Account is returned, still carrying the
			// requested id.
			A = fromByteArray(rs.getRecord(id));
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as4");
		}
		A.id = id;
		return A;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.getAccountFromIndex
	// . . . . . . . . . . . . . . . . . . 
	// Reads from the store the account with the given index.

	Account getAccountFromIndex(int index) {
				
		// Index positions are Short keys from 0 to size-1; an index outside that range finds no
		// entry.
		int idA = ((NameId) ht.get(new Short((short)index))).id;
		
		Account A = getAccount(idA);
		
		return A;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.getAccountFromName
	// . . . . . . . . . . . . . . . . . . 
	// Reads from the store the account with the given name.

	Account getAccountFromName(String name) {
				
		// The hashtable holds the names ordered.
		int numA = getNumAccounts();
		// The bound is the record count, so the index must hold one entry per record for this scan
		// to stay in range.
		for (short i = 0;i < numA; i++) {
			if (((NameId)(ht.get(new Short(i)))).name.equals(name)) {
				int idA = ((NameId)(ht.get(new Short(i)))).id;
				return getAccount(idA);
			}
		}
		// No account has this name, so create and save a new one for it.
		Account A = new Account();
		// An unknown name becomes a new account with the home currency and type Bank, saved at
		// once, so asking for a name always leaves it in the store.
		A.name = name;
		A.currency = parent.homeCurrency;
		A.type = "Bank";
		A.id = saveNewAccount(A);
		return A;
	}		
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.deleteAccount
	// . . . . . . . . . . . . . . . . . . 
	// Deletes a single account for given id.
	// Note: this does not delete any associated transactions.

	void deleteAccount(Account A) {
		
		if (rs == null) return;
		
		try {
			// Only the record is removed; the name stays in the index table and the transaction
			// sub-table stays in the parent.
			rs.deleteRecord(A.id);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as5");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.saveNewAccount
	// . . . . . . . . . . . . . . . . . . 
	// Saves a new account.
	int saveNewAccount(Account A) {

		if (rs == null) return 0;
		
		try {
			// We have to put it into a byte array to store it
			A.id = rs.getNextRecordID();
			byte[] b = toByteArray(A);
			rs.addRecord(b, 0, b.length);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as7");
			// 0 signals failure because record ids start at 1; the index and the sub-table are
			// then left untouched.
			return 0;
		}
		addIndex(A);
		// Create an empty sub-table for transactions referring to this account
		parent.transactionHt.put(A.name, new Hashtable());
		return A.id;
	}	
	// . . . . . . . . . . . . . . . . . . 
	// 		AccountStore.saveExistingAccount
	// . . . . . . . . . . . . . . . . . .  
	// Updates the database with the given (altered) account
	void saveExistingAccount(Account A) {

		if (rs == null) return;
		
		   // Id 0 marks an account that was never saved, so there is no record to overwrite.
		   if (A.id == 0) {
			   System.out.println("Id error in saveExistingAccount()");
			   return;
		   }
		   try {
			  // we have to put it into a byte array to store it
			 byte[] b = toByteArray(A);
			 rs.setRecord(A.id, b, 0,b.length);
		   } catch (RecordStoreException rse) {
			 System.err.println(rse + " as7a");
		   }
	}
	// . . . . . . . . . . . . . . . . . . 
	//    AccountStore.lookUpId
	// . . . . . . . . . . . . . . . . . .  
	int lookUpId(Account A) {

		A.id = 0;
		int s = ht.size();
		// A linear scan by exact, case-sensitive name; A.id stays 0 when nothing matches.
		for (int i = 0; i < s; i++) if (((NameId) ht.get(new Short((short)i))).name.equals(A.name)) {
			A.id =  ((NameId) ht.get(new Short((short)i))).id;
			break;
		}
		return A.id;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	//    AccountStore.lookUpIndex
	// . . . . . . . . . . . . . . . . . .  
	int lookUpIndex(Account A) {

		// Returns 0 both for a match at position 0 and for no match at all.
		int ind = 0;
		int s = ht.size();
		for (int i = 0; i < s; i++) if (((NameId) ht.get(new Short((short)i))).name.equals(A.name)) {
			ind = i;
			break;
		}
		return ind;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	//    AccountStore.deleteIndex
	// . . . . . . . . . . . . . . . . . .  
	void deleteIndex(int index) { // Using index reference for simplicity
		int s = ht.size();
		// Each later entry moves down one; for example, with size 3, deleting 0 moves entry 1 to 0
		// and entry 2 to 1, then key 2 is removed.
		for (int i = index; i < s - 1; i++) {
			NameId ni = (NameId) ht.get(new Short((short)(i + 1)));
			ht.put(new Short((short)i), ni);
		}
		
		ht.remove(new Short((short)(s - 1)));
		return;
	}
	
	// . . . . . . . . . . . . . . . . . . 
	//    AccountStore.addIndex
	// . . . . . . . . . . . . . . . . . .  
	void addIndex(Account A) { // Using index reference for simplicity
		int s = ht.size();
		int ind = s;
		// The loop finds the first stored name that sorts after the new one by String.compareTo,
		// which is case-sensitive; an equal name does not stop it, so a duplicate goes after its
		// twin, and with no later name ind stays s and the entry is appended.
		for (int i = 0; i < s; i++) {
			NameId ni = (NameId) ht.get(new Short((short)i));
			if (A.name.compareTo(ni.name) < 0) {ind = i; break;}		
		}
		if (ind < s) {
			// Entries shift from the top down so none is overwritten before it moves; for example,
			// adding Card to Bank, Cash puts it before Cash, so Cash moves from 1 to 2 and Card
			// takes 1.
			for (int i = s - 1; i >= ind; i--) {
				NameId ni = (NameId) ht.get(new Short((short)i));
				ht.put(new Short((short)(i + 1)), ni);
			}
		}
		NameId ni = new NameId(A.name, A.id);
		ht.put(new Short((short)ind), ni);
		return;
	}
	
	
	// . . . . . . . . . . . . . . . . . . 
	// AccountStore.updateTodayBalances
	// . . . . . . . . . . . . . . . . . . 
	
	void updateTodayBalances() {
		Account A = new Account();
		TransactionStore TS = new TransactionStore(parent, A);
		int nAccount = getNumAccounts();
		if (nAccount > 0) {
			for (int i = 0; i < nAccount; i++) {
				   A = getAccountFromIndex(i);
				   // Starts from the current balance and takes back transactions dated after
				   // today; for example, current 500 with a leading entry of -20 dated tomorrow
				   // gives today 520.
				   A.today = A.current;
				   if (parent.transactionHt.containsKey(A.name)) {
					   Hashtable ht = (Hashtable) parent.transactionHt.get(A.name);
					   int nTr = ht.size();
					   if (nTr > 0) {
						   for (int j = 0; j < nTr; j++) {
							   // The scan stops at the first entry dated today or earlier, so only
							   // the entries before it are taken back; this matches the
							   // later-dated transactions when the sub-table lists dates latest
							   // first.
							   if (Utilities.longToDays(((LongId)(ht.get(new Short((short)j)))).key) <= parent.todayDays) {
								    break;
									}
							   Transaction trans = TS.getTransaction(((LongId)(ht.get(new Short((short)j)))).id);
							  // A mismatch is only reported; the amount is still taken off.
							  if (!A.name.equals(trans.account)) System.err.println("Account name mismatch when updating today balances");
							  A.today -= trans.amount;
							}
						}
				   // Every account is rewritten, even when its today balance did not change.
				   saveExistingAccount(A);	 
			   }
		   }
		}
		
		TS.closeTransactionStore();
		A = null;
		TS = null;
	}
	
	// - - - - - - - - - - - - - - - - 
	// 	AccountStore.compressAccounts
	// - - - - - - - - - - - - - - - - 
	
	void compressAccounts() {			
		RecordStore tempRS = null;
		try {
			// Every record is copied to a temporary store, because the account store is about to
			// be deleted and recreated so that its records are renumbered.
			tempRS = RecordStore.openRecordStore("Temp",true);
			RecordEnumeration re = getAccounts();
			while (re.hasNextElement()) {
				byte[] b = re.nextRecord();
				tempRS.addRecord(b, 0, b.length);
			}
			re.destroy();
			closeAccountStore();
			RecordStore.deleteRecordStore("Accounts");
			// Creating and closing with the one-name form makes the store exist again before
			// openAccountStore reopens it with the vendor and suite form.
			RecordStore.openRecordStore("Accounts", true).closeRecordStore();
			openAccountStore();// Now empty
			re = tempRS.enumerateRecords(null,null,false);
			while (re.hasNextElement()) {
				byte[] b = re.nextRecord();
				// Records added back get fresh ids in enumeration order, so the old ids no longer
				// apply.
				rs.addRecord(b, 0, b.length);
			}
			re.destroy();
			tempRS.closeRecordStore();
			RecordStore.deleteRecordStore("Temp");
			tempRS = null;
			
			// And now put the accounts to the new Hashtable
			parent.accountHt = new Hashtable();
			ht = parent.accountHt;
			re = getAccounts();
			while (re.hasNextElement()) {addIndex(getAccount(re.nextRecordId()));}
			re.destroy();
			re = null;
		} catch (RecordStoreException rse) {
			System.err.println(rse + " as8");
			// On failure the temporary store is closed and deleted if it had been opened.
			try {
				if (tempRS != null) {
					tempRS.closeRecordStore();
					RecordStore.deleteRecordStore("Temp");
				}
			} catch (RecordStoreException e) {
				System.err.println(e + " as8a");
			}
		}
	}
}
	
// - - - - - - - - - - - - - - - - - - - - - - - 
// 			End of AccountStore Class
// - - - - - - - - - - - - - - - - - - - - - - -
