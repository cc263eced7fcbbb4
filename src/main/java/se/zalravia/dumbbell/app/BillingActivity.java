/*
 * Base activity that puts content behind one in-app purchase. onCreate starts an IabHelper setup.
 * A successful setup triggers an inventory query, whose result records whether the application's
 * SKU is owned and then refreshes the panels. Purchase state is stored on DumbbellApplication, so
 * it is shared with the application-level check and outlives this activity. Layouts may provide
 * purchasePanel and contentPanel; without purchasePanel every UI update here is skipped.
 */
package se.zalravia.dumbbell.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import se.zalravia.dumbbell.R;
import se.zalravia.dumbbell.billing.IabHelper;
import se.zalravia.dumbbell.billing.IabResult;
import se.zalravia.dumbbell.billing.Inventory;
import se.zalravia.dumbbell.billing.Purchase;

public class BillingActivity extends FragmentActivity implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * Created in onCreate and disposed in onDestroy; the billing callbacks and performPurchase use
	 * it in between.
	 */
	protected IabHelper mHelper;

	/**
	 * Click listener for a buy button that only delegates to performPurchase.
	 */
	public final class PurchaseTriggerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			performPurchase();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key and SKU come from the application object, so the application context must be a
		// DumbbellApplication or this cast throws ClassCastException.
		mHelper = new IabHelper(getApplicationContext(),
				((DumbbellApplication) getApplicationContext()).getKey());
		// Setup is asynchronous; the chain continues in onIabSetupFinished.
		mHelper.startSetup(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after the subclass's onCreate has set its content view, so the panels can be found;
		// it shows the state the application already knows before this activity's query returns.
		onPurchaseStatusChanged();
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		mHelper.dispose();
		super.onDestroy();
	}

	/**
	 * Called when the helper has finished initializing.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		// Only a successful setup goes on to query the inventory; a failure writes the message
		// into the panel and disables the button.
		if (result.isSuccess()) {
			mHelper.queryInventoryAsync(BillingActivity.this);
		} else {
			displayError("Problem setting up in-app billing: " + result);
		}
	}

	/**
	 * Does nothing when the layout has no purchasePanel; if the panel exists, button1 inside it is
	 * looked up and cast directly.
	 */
	private void setPurchaseEnabled(boolean enable) {
		View purchasePanel = findViewById(R.id.purchasePanel);
		if (purchasePanel != null) {
			Button button1 = (Button) purchasePanel.findViewById(R.id.button1);
			button1.setEnabled(enable);
		}
	}

	private void displayError(String error) {
		View purchasePanel = findViewById(R.id.purchasePanel);
		if (purchasePanel != null) {
			final TextView textView1 = (TextView) purchasePanel
					.findViewById(R.id.textView1);
			textView1.setText(error);
			setPurchaseEnabled(false);
		}
	}

	/**
	 * Purchase errors use a modal dialog instead of the panel text, and this path does not disable
	 * the button.
	 */
	private void displayPurchaseError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error);
		builder.setNeutralButton(android.R.string.ok, null);
		builder.show();
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// A failed query shows an error only when no purchase is recorded yet, so a known purchase
		// stays unlocked. A success overwrites the flag, and clears it when the SKU is absent from
		// the inventory.
		if (result.isFailure() && !hasPurchased()) {
			displayError("Failed to query inventory: " + result);
		} else if (result.isSuccess()) {
			setHasPurchase(inv
					.hasPurchase(((DumbbellApplication) getApplicationContext())
							.getSKU()));
		}
		// Runs for every query outcome, so the panels end up matching the stored flag.
		setPurchaseEnabled(true);
		onPurchaseStatusChanged();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Results from the purchase flow arrive here; any result the helper does not handle
		// (returns false) goes to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Request code passed with the purchase flow; onActivityResult hands the returned result to
	 * the helper.
	 */
	private static final int RC_REQUEST = 0x123;

	public void performPurchase() {
		mHelper.launchPurchaseFlow(
				BillingActivity.this,
				((DumbbellApplication) getApplicationContext()).getSKU(),
				RC_REQUEST, this);
	}

	public boolean hasPurchased() {
		return ((DumbbellApplication) getApplicationContext()).hasPurchased();
	}

	public void setHasPurchase(boolean active) {
		((DumbbellApplication) getApplicationContext())
				.setPurchaseActive(active);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// On success, only a purchase whose SKU equals the application's SKU unlocks;
		// TextUtils.equals tolerates null on either side, and any other SKU is ignored.
		if (result.isFailure()) {
			displayPurchaseError("Error purchasing: " + result);
		} else if (TextUtils.equals(
				((DumbbellApplication) getApplicationContext()).getSKU(),
				info.getSku())) {
			setHasPurchase(true);
			onPurchaseStatusChanged();
		}
	}

	/**
	 * Shows exactly one panel: when purchased, purchasePanel is hidden and contentPanel shown,
	 * otherwise the reverse; a missing contentPanel is simply skipped.
	 */
	public void onPurchaseStatusChanged() {
		View purchasePanel = findViewById(R.id.purchasePanel);
		if (purchasePanel != null) {
			View contentPanel = findViewById(R.id.contentPanel);
			if (hasPurchased()) {
				purchasePanel.setVisibility(View.GONE);
				if (contentPanel != null) {
					contentPanel.setVisibility(View.VISIBLE);
				}
			} else {
				purchasePanel.setVisibility(View.VISIBLE);
				if (contentPanel != null) {
					contentPanel.setVisibility(View.GONE);
				}
			}
		}
	}

}
