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

// - - - - - - - - - - -
// 	 TransactionStore
// - - - - - - - - - - -

public class TransactionStore {

	/**
	 * One record store holds the transactions of every account; stays null if it could not be
	 * opened.
	 */
	RecordStore rs = null;
	
	TortaVia parent = null;
	
	/**
	 * The index of one account: Short positions 0..size-1 to LongId(longDate, id), newest first.
	 */
	Hashtable ht = null;
	
	public TransactionStore(TortaVia P, Account A) {
		parent = P;
		openTransactionStore();
		getIndex(A);
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.openTransactionStore
	// . . . . . . . . . . . . . . . . . . 
	void openTransactionStore() {
		try {
			rs = RecordStore.openRecordStore("Transactions", "FreEPOC", "JabpLite");
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts1");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.closeTransactionStore
	// . . . . . . . . . . . . . . . . . . 
	void closeTransactionStore() {
		if (rs == null) return;
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts2");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.getIndex / setIndex
	// . . . . . . . . . . . . . . . . . . 
	// Takes the account's index from the parent, or a new empty one if it has none.
	void getIndex(Account A) {
		ht = (Hashtable) parent.transactionHt.get(A.name);
		if (ht == null) ht = new Hashtable();
	}
	
	void setIndex(Account A) {
		parent.transactionHt.put(A.name, ht);
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.getNumTransactions
	// . . . . . . . . . . . . . . . . . . 
	// The transactions of this account.
	int getNumTransactions() {
		return ht.size();
	}
	// The transactions of all accounts.
	int getNumAllTransactions() {
		if (rs == null) return 0;
		int numT = 0;
		try {
			numT = rs.getNumRecords();
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts3");
		}
		return numT;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.getTransactions
	// . . . . . . . . . . . . . . . . . . 
	RecordEnumeration getTransactions() {
		if (rs == null) return null;
		RecordEnumeration re = null;
		try {
			re = rs.enumerateRecords(null,null,false);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts6");
			return null;
		}
		return re;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.toByteArray
	// . . . . . . . . . . . . . . . . . . 
	// The transfer and split parts are written only behind their flags. The id is the record id.
	byte[] toByteArray(Transaction T) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);
		try {
			ds.writeUTF(T.account);
			ds.writeUTF(T.description);
			ds.writeUTF(T.reference);
			ds.writeUTF(T.category);
			ds.writeInt(T.amount);
			ds.writeLong(T.longDate);
			ds.writeBoolean(T.reconciled);
			ds.writeBoolean(T.transferFlag);
			if (T.transferFlag) {
				ds.writeUTF(T.transferAccount);
				ds.writeInt(T.transferAccountId);
			}
			ds.writeBoolean(T.splitFlag);
			if (T.splitFlag) {
				ds.writeInt(T.ss.size());
				for (int i = 0; i < T.ss.size(); i++) {
					Split s = T.ss.getSplit(i);
					ds.writeInt(s.amount);
					ds.writeUTF(s.category);
				}
			}
			ds.close();
		} catch (IOException ie) {
		}
		return os.toByteArray();
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.fromByteArray
	// . . . . . . . . . . . . . . . . . .
	Transaction fromByteArray(byte[] b) {
		Transaction T = new Transaction();
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(b));
			T.account = ds.readUTF();
			T.description = ds.readUTF();
			T.reference = ds.readUTF();
			T.category = ds.readUTF();
			T.amount = ds.readInt();
			T.longDate = ds.readLong();
			T.reconciled = ds.readBoolean();
			T.transferFlag = ds.readBoolean();
			if (T.transferFlag) {
				T.transferAccount = ds.readUTF();
				T.transferAccountId = ds.readInt();
			}
			T.splitFlag = ds.readBoolean();
			if (T.splitFlag) {
				T.ss = new SplitStore();
				int n = ds.readInt();
				for (int i = 0; i < n; i++) {
					Split s = new Split();
					s.amount = ds.readInt();
					s.category = ds.readUTF();
					T.ss.addSplit(s);
				}
			}
			ds.close();
		} catch (IOException ie) {
			System.err.println(ie + " ts4a");
		}
		return T;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.getTransaction
	// . . . . . . . . . . . . . . . . . . 
	// Note: the id is set to the passed id, not that in the record.
	Transaction getTransaction(int id) {
		Transaction T = new Transaction();
		try {
			T = fromByteArray(rs.getRecord(id));
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts4");
		}
		T.id = id;
		return T;
	}
	
	Transaction getTransactionFromIndex(int index) {
		return getTransaction(((LongId) ht.get(new Short((short)index))).id);
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.deleteTransaction
	// . . . . . . . . . . . . . . . . . . 
	// Deletes the record only; the index is left as it is.
	void deleteTransaction(Transaction T) {
		if (rs == null) return;
		try {
			rs.deleteRecord(T.id);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts5");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.saveNewTransaction
	// . . . . . . . . . . . . . . . . . . 
	// Saves the record and adds it to this account's index.
	int saveNewTransaction(Transaction T) {
		if (rs == null) return 0;
		try {
			T.id = rs.getNextRecordID();
			byte[] b = toByteArray(T);
			rs.addRecord(b, 0, b.length);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts7");
			return 0;
		}
		addIndex(T);
		return T.id;
	}
	// . . . . . . . . . . . . . . . . . . 
	// 	TransactionStore.saveExistingTransaction
	// . . . . . . . . . . . . . . . . . . 
	void saveExistingTransaction(Transaction T) {
		if (rs == null) return;
		// Record ids start at 1, so 0 marks a transaction never saved.
		if (T.id == 0) {
			System.out.println("Id error in saveExistingTransaction()");
			return;
		}
		try {
			byte[] b = toByteArray(T);
			rs.setRecord(T.id, b, 0, b.length);
		} catch (RecordStoreException rse) {
			System.err.println(rse + " ts7a");
		}
	}
	// . . . . . . . . . . . . . . . . . . 
	//    TransactionStore.addIndex
	// . . . . . . . . . . . . . . . . . .  
	// Newest first: the new entry goes before the first older one, so after those of its date.
	void addIndex(Transaction T) {
		int s = ht.size();
		int ind = s;
		for (int i = 0; i < s; i++) {
			if (((LongId) ht.get(new Short((short)i))).key < T.longDate) {ind = i; break;}
		}
		for (int i = s - 1; i >= ind; i--) {
			ht.put(new Short((short)(i + 1)), ht.get(new Short((short)i)));
		}
		ht.put(new Short((short)ind), new LongId(T.longDate, T.id));
	}
	// . . . . . . . . . . . . . . . . . . 
	//    TransactionStore.isDuplicateTransfer
	// . . . . . . . . . . . . . . . . . .  
	// True when this account already holds a transfer of the same day, amount and other account,
	// such as the partner that importing the other account made.
	boolean isDuplicateTransfer(Transaction T) {
		if (!T.transferFlag) return false;
		long days = Utilities.longToDays(T.longDate);
		int s = ht.size();
		for (int i = 0; i < s; i++) {
			if (Utilities.longToDays(((LongId) ht.get(new Short((short)i))).key) != days) continue;
			Transaction T2 = getTransactionFromIndex(i);
			if (T2.transferFlag && T2.amount == T.amount && T2.transferAccount.equals(T.transferAccount)) return true;
		}
		return false;
	}
}
	
// - - - - - - - - - - - - - - - - - - - - - - - 
// 			End of TransactionStore Class
// - - - - - - - - - - - - - - - - - - - - - - -
