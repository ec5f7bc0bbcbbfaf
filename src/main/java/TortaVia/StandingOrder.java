package TortaVia;

// - - - - - - - -
// StandingOrder
// - - - - - - - -

public class StandingOrder {
	long longProcessingDate;  // When the order next falls due.
	long longStartDate;
	long longEndDate;
	int id;

	public StandingOrder() {
		longProcessingDate = 0;
		longStartDate = 0;
		longEndDate = 0;
		id = 0;
	}
}
