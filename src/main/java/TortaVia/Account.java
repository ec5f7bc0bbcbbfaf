package TortaVia;

import java.util.Date;

// - - - - 
// Account
// - - - -

public class Account {
	// This structure holds Account data.  There is a database of these.  The 
	// database includes the current balance of the Account and the balance 
	// at end of today.
	String name;     // The name of the account.  The account name is case-Sensitive.
	String description;// The account description.
	String currency; // The account currency.
	String type;
	int open;        // The opening or statement balance of the account.
	int current;     // Current balance after all entered transactions have been processed.
	int today;       // Balance after all todays transactions have been processed.
	int reconciled;
	int id;
	
	/**
	 * A new account has empty text, zero balances and id 0, which the stores treat as never saved.
	 */
	public Account() {
		name = "";
		description = "";
		currency = "";
		type = "";
		open = 0;
		current = 0;
		today = 0;
		reconciled = 0;
		id = 0;
	}
	// . . . . . . . . . . . . . . . . . . . . . . . 
	// 			Account.updateBalance
	// . . . . . . . . . . . . . . . . . . . . . . . 
	Account updateBalance(Transaction newT, Transaction oldT) {
		// Adds newT and takes out oldT. Pass null for one of them to only add or only remove, or
		// pass both to replace a transaction. The date is read once so both checks use the same
		// day.
		Date todayDate = new Date();
		
		if (newT != null) {
			current += newT.amount;
			// Only transactions dated today or earlier count toward today; later ones change
			// current alone.
			if (Utilities.longToDays(newT.longDate) <= Utilities.longToDays(todayDate.getTime())) today += newT.amount;
			if (newT.reconciled) reconciled += newT.amount;
		}
		if (oldT != null) {
			current -= oldT.amount;
			if (Utilities.longToDays(oldT.longDate) <= Utilities.longToDays(todayDate.getTime())) today -= oldT.amount;
			if (oldT.reconciled) reconciled -= oldT.amount;
		}
		return this;
	}

	// Copies the fields of the given account, except the current balance.
	Account clone(Account A) {
		name = A.name;
		description = A.description;
		currency = A.currency;
		type = A.type;
		open = A.open;
		today = A.today;
		reconciled = A.reconciled;
		id = A.id;
		return this;
	}
}
