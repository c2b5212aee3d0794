// Stand-in for the in-app billing service's purchase: only the sku.
package cyleren.android.mutton.util;

public class Purchase {

	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
