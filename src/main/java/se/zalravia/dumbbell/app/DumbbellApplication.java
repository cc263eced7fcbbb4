/*
 * Holds the app-wide purchase flag and runs its own billing check when the process starts. It sets
 * up the helper, runs an inventory query that sets the flag if the unlock SKU is owned, then
 * disposes the helper. BillingActivity reads and writes the same flag and takes its key and SKU
 * from here.
 */
package se.zalravia.dumbbell.app;

import android.app.Application;

import se.zalravia.dumbbell.billing.IabHelper;
import se.zalravia.dumbbell.billing.IabResult;
import se.zalravia.dumbbell.billing.Inventory;

public class DumbbellApplication extends Application implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

	private IabHelper mHelper;
	/**
	 * Starts false and lives only in memory, so each process start depends on the query or a new
	 * purchase to set it.
	 */
	private boolean mHasPurchased = false;

	protected void setPurchaseActive(boolean active) {
		mHasPurchased = active;
	}

	protected boolean hasPurchased() {
		return mHasPurchased;
	}

	protected String getKey() {
		// The key handed to IabHelper is the two constants joined in order.
		return KEY_1 + KEY_2;
	}

	protected String getSKU() {
		return SKU_UNLOCK;
	}

	private static final String SKU_UNLOCK = "unlock";

	private static final String KEY_1 = "YOUR_BASE64_PUBLIC_KEY_PART_1";
	private static final String KEY_2 = "YOUR_BASE64_PUBLIC_KEY_PART_2";

	@Override
	public void onCreate() {
		super.onCreate();
		mHelper = new IabHelper(this, getKey());
		mHelper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			mHelper.queryInventoryAsync(this);
		} else {
			// The helper is disposed after a failed setup and also after the query, so it is never
			// reused.
			mHelper.dispose();
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess()) {
			// Only a successful query changes the flag; a failed one leaves the previous value.
			setPurchaseActive(inv.hasPurchase(getSKU()));
		}
		mHelper.dispose();
	}

}
