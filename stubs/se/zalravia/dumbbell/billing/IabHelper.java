/*
 * Stand-in for the client of the app-store billing service, which is not rebuilt here. It answers
 * as for a user who has not paid: setup succeeds, the inventory holds no purchase and every
 * purchase flow fails.
 */
package se.zalravia.dumbbell.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed;

	/**
	 * Both arguments are ignored here, unlike the real helper, which keeps them to bind the
	 * billing service and verify signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
						"Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable."), null);
			}
		});
	}

	/**
	 * Always false here; the real helper returns true for its own request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}

	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}
}
