package TortaVia;

// - - - - -
// Currency
// - - - - -

public class Currency {
	String code;
	String description;
	int rate;        // Scaled by 100000, so 100000 is a rate of 1.0.
	int oldRate;
	int id;          // 0 until the currency is saved.

	public Currency() {
		code = "";
		description = "";
		rate = 100000;
		oldRate = 100000;
		id = 0;
	}
}
