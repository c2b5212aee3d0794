// Stand-in for the in-app billing service's inventory: the skus owned when it was queried.
package cyleren.android.mutton.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private final Set<String> mOwned;

	Inventory(Set<String> owned) {
		mOwned = new HashSet<String>(owned);
	}

	/** The purchase of sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return mOwned.contains(sku) ? new Purchase(sku) : null;
	}
}
