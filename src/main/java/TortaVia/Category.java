package TortaVia;

// - - - - -
// Category
// - - - - -

public class Category {
	String name;
	String description;
	int open;
	int current;     // Balance after all entered transactions of this category.
	int id;          // 0 until the category is saved.

	public Category() {
		name = "";
		description = "";
		open = 0;
		current = 0;
		id = 0;
	}
	// Adds newS and takes out oldS, as Account.updateBalance does; either may be null.
	Category updateBalance(Split newS, Split oldS) {
		if (newS != null) current += newS.amount;
		if (oldS != null) current -= oldS.amount;
		return this;
	}
	// Adds newT and takes out oldT; either may be null.
	Category updateBalance(Transaction newT, Transaction oldT) {
		if (newT != null) current += newT.amount;
		if (oldT != null) current -= oldT.amount;
		return this;
	}
}
