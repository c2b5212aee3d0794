// Stand-in for the in-app billing helper: no store behind it. Setup and the inventory query
// succeed, the inventory holds only the skus a test granted through SetOwned, and a purchase
// always fails as it would with an unpaid store.
package cyleren.android.mutton.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	/** Skus owned by the player; only SetOwned changes it. */
	private static final Set<String> sOwned = new HashSet<String>();

	private boolean mDisposed;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Grants (owned true) or takes back (false) a sku. For tests; no app code calls it. */
	public static void SetOwned(String sku, boolean owned) {
		synchronized (sOwned) {
			if (owned)
				sOwned.add(sku);
			else
				sOwned.remove(sku);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (mDisposed || listener == null)
			return;
		listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (mDisposed || listener == null)
			return;
		Set<String> owned;
		synchronized (sOwned) {
			owned = new HashSet<String>(sOwned);
		}
		listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."),
				new Inventory(owned));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mDisposed || listener == null)
			return;
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
				"Billing unavailable, " + sku + " was not purchased"), null);
	}

	public void dispose() {
		mDisposed = true;
	}
}
