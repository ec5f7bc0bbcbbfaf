/*
 * Holds one investment's name, currency, holding and price, and values the holding in the parent's
 * home currency.
 */
package TortaVia;

public class Investment {
		long priceLongDate;
		TortaVia parent;
		String name;
		String description;
		String currency;
		int holding;
		int price;
		int id;
		
		public Investment(TortaVia p) {
			parent = p;
			name = "";
			description = "";
			currency = "";
			holding = 0;
			price = 0;
			priceLongDate = 0;
			id = 0;
		}
		
		Investment clone(Investment a) {
			name = a.name;
			description = a.description;
			currency = a.currency;
			holding = a.holding;
			price = a.price;
			priceLongDate = a.priceLongDate;
			id = a.id;
			return this;
		}
		
		int calcValue(Investment a) {
			// Value in the home currency.
			int convValue = a.holding * a.price;
			if (!a.currency.equals(parent.homeCurrency)){
				CurrencyStore cs = new CurrencyStore(parent);
				Currency c = cs.getCurrencyFromName(a.currency);
				// Example: holding 10 and price 250 give 2500, and a rate of 200000 turns that
				// into 2500 * 100000 / 200000 = 1250. The long literal keeps the multiplication
				// from overflowing int, and a zero rate throws.
				convValue = (int) (convValue * 100000L / c.rate);
				cs.closeCurrencyStore();
			} 
			return convValue;
		}
		
	}
