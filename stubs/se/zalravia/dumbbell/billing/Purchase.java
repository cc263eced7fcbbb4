/*
 * Stand-in for the billing client's record of one purchase.
 */
package se.zalravia.dumbbell.billing;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
