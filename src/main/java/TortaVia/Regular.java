package TortaVia;

// - - - - -
// Regular
// - - - - -

public class Regular {
	// A regular transaction, kept by description so it can be entered again.
	String description;
	int amount;
	String reference;
	String category;
	boolean transferFlag;
	String transferAccount;
	boolean splitFlag;
	SplitStore ss;   // Stays null unless the regular is split.
	int id;

	public Regular() {
		description = "";
		amount = 0;
		reference = "";
		category = "";
		transferFlag = false;
		transferAccount = "";
		splitFlag = false;
		ss = null;
		id = 0;
	}
}
