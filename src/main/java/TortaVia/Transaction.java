package TortaVia;

// - - - - - - -
// Transaction
// - - - - - - -

public class Transaction {
	String account;          // The name of the account it belongs to.
	String description;
	String reference;
	String category;
	String transferAccount;  // The other account of a transfer.
	int amount;              // In hundredths.
	long longDate;
	int id;
	int transferAccountId;   // The id of the partner transaction of a transfer.
	boolean reconciled;
	boolean transferFlag;
	boolean splitFlag;
	SplitStore ss;           // Stays null unless the transaction is split.

	public Transaction() {
		account = "";
		description = "";
		reference = "";
		category = "";
		transferAccount = "";
		amount = 0;
		longDate = 0;
		id = 0;
		transferAccountId = 0;
		reconciled = false;
		transferFlag = false;
		splitFlag = false;
		ss = null;
	}

	// Copies every field of T into this one and returns this.
	Transaction clone(Transaction T) {
		account = T.account;
		description = T.description;
		reference = T.reference;
		category = T.category;
		transferAccount = T.transferAccount;
		amount = T.amount;
		longDate = T.longDate;
		id = T.id;
		transferAccountId = T.transferAccountId;
		reconciled = T.reconciled;
		transferFlag = T.transferFlag;
		splitFlag = T.splitFlag;
		ss = T.ss;
		return this;
	}
}
