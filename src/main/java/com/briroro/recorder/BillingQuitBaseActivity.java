/*
 * Base activity that connects an in-app billing helper to a quit-aware screen. onHide builds the
 * helper and starts setup. The setup callback marks billing ready, registers a purchase broadcast
 * receiver and may fetch owned purchases. Subclasses then call reportPageShow or
 * queryInventoryDetails, whose results reach onInventoryLoaded through inventoryListener, and
 * launchSubscription, whose outcome is logged through purchaseListener. setLoading also works as a
 * one-operation lock: asyncBusy stays true from the start of an async call until its callback or
 * error path clears it, and each entry point refuses to start while it is set.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.briroro.recorder.components.activities.PremiumSubActivity;
import com.briroro.recorder.components.activities.PremiumSubSaleActivity;
import com.briroro.recorder.components.activities.VideoCompressActivity;

import java.util.ArrayList;

/**
 * Defines application-specific billing functionality.
 */
public abstract class BillingQuitBaseActivity extends QuitBroadcastActivity implements CallbackReceiver.Callback {
	// Debug tag, for logging
	static final String TAG = "BillingQuitBaseActivity";

	// The helper object
	protected BillingCodes billingHelper;

	/**
	 * Set from PremiumGate.isPremium() each time onHide starts setup.
	 */
	protected boolean sandboxMode;

	// Tells whether the billing is ready
	protected boolean billingReady = false;

	/**
	 * True from startSetup until the setup callback runs on the UI thread.
	 */
	protected boolean setupInProgress = false;



	/**
	 * Cleared whenever an inventory query cannot start or finds the helper released.
	 */
	protected boolean quitPending = false;

	/**
	 * True while the pending inventory query is the detail query, so inventoryListener also writes
	 * its failures to the config-request log.
	 */
	protected boolean queryingDetails = false;

	/**
	 * Set by reportFailure and onOrderFailed; nothing in this class clears it.
	 */
	protected boolean orderFailed = false;

	/**
	 * Created and registered at most once, after the first successful setup, and unregistered in
	 * onDestroy.
	 */
	CallbackReceiver purchaseReceiver;

	/**
	 * When false, setup errors show a toast and a disconnected-service result finishes the
	 * activity.
	 */
	private boolean backEnabled = true;

	/**
	 * Built lazily by the first setLoading(true) call that finds the container view.
	 */
	private ProgressBar progressBar;

	/**
	 * The value PAGE_QUIT marks order-generated logs as quit-special.
	 */
	protected String pageName = "PAGE_BILLING";

	/**
	 * Lock flag and the reason text of the operation holding it; only setLoading writes them.
	 */
	protected boolean asyncBusy = false;
	protected String asyncReason = "";

	protected boolean onShow() {
		// Ready means setup succeeded and onCancel has not yet disposed of the helper and set it
		// to null.
		return billingHelper != null && billingReady;
	}

	protected void onHide() {
		// With premium features off no helper is created, so onShow stays false and the inventory
		// and purchase calls return early.
		if (!PremiumGate.isPremiumFeatureEnabled()) {
			return;
		}
		sandboxMode = PremiumGate.isPremium();
		Logger.log(TAG, "Creating IAB helper.");

		// The lock is held through setup, so inventory queries and purchases are refused until
		// handleSetupFinished releases it.
		setLoading(true, "start_setup");

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


		billingHelper = new BillingCodes(this, base64EncodedPublicKey);

		if (DebugFlags.DISABLED) {
			billingHelper.enableDebugLogging(true);
		}
		setupInProgress = true;
		Logger.log(TAG, "Starting setup.");
		logSetupEvent();
		billingHelper.startSetup(new BillingCodes.SetupFinishedListener() {
			@Override
			public void onIabSetupFinished(final BillingResult result) {
				// Hops to the UI thread before touching fields, dialogs and views.
				BillingQuitBaseActivity.this.runOnUiThread(() -> handleSetupFinished(result));
			}

			private void handleSetupFinished(BillingResult result){
				Logger.log(TAG, "Setup finished.");
				setLoading(false,"");
				setupInProgress = false;

				// -2001 is the response that the log line below reports as a disconnected service.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					logFailureEvent("activity_setup_fail_" + BillingCodes.describeResponse(result.getResponse()));
					Logger.log(TAG, "Problem setting up in-app billing: " + result.getResponse() + " : " +
							(result.getResponse() == -2001 ? "\nservice disconnected, need to reconnect." : result.getMessage()));

					// A toast appears only for errors other than the disconnect, and only on
					// screens with back disabled.
					if (!(result.getResponse() == -2001) && !isBackEnabled()) {
						ToastUtils.showLongToast(R.string.fenix_billing_service_error);
					}
					billingReady = false;

					// A disconnect finishes a screen that has back disabled; any other error
					// leaves the activity open but unregisters the quit receiver.
					if (result.getResponse() == -2001) {
						if (!isBackEnabled()) {
							BillingQuitBaseActivity.this.finish();
						}
					}else {
						unregisterQuitReceiver();
					}
					return;
				}

				// onDestroy can dispose of the helper before this callback runs, leaving the field
				// null.
				if (billingHelper == null) {
					logFailureEvent("activity_iab_setup_fail_disposed");
					billingReady = false;
					return;
				}
				billingReady = true;

				// The null check keeps the receiver from being registered twice if setup runs
				// again.
				if (purchaseReceiver == null){
					purchaseReceiver = new CallbackReceiver(BillingQuitBaseActivity.this);
					IntentFilter purchasesUpdatedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(purchaseReceiver, purchasesUpdatedFilter);
				}

				// Owned purchases are fetched only when the repository holds none; a null purchase
				// list adds nothing.
				if (PremiumRepository.getInstance().hasNoOwnedSkus()) {
					try {
						billingHelper.queryPurchases(BillingQuitBaseActivity.this, new BillingCodes.QueryPurchasesListener() {
							@Override
							public void onQueryPurchasesFinished(BillingResult billingResult, ArrayList<Purchase> purchases) {
								if (purchases != null) {
									ArrayList<String> skus = new ArrayList<>();
									for (Purchase purchase : purchases) {
										skus.add(purchase.getSku());
									}
									PremiumRepository.getInstance().addOwnedSkus(skus);
								}
								registerQuitReceiver();
							}
						});
					} catch (BillingCodes.BillingException e) {
						// A failed purchase query is only printed; billingReady stays true.
						e.printStackTrace();
					}
				}
				registerQuitReceiver();
			}
		});
	}


	protected void reportPageShow() {
		// If the billing is not ready yet or the helper is released
		if(!onShow()) {
			setQuitPending(false);
			Logger.log(TAG, "IabHelper is released");
			return;
		}
		Logger.log(TAG, "Setup successful. Querying inventory.");
		// Only one async billing call may run at a time, so a busy lock makes this call a no-op.
		if (asyncBusy) {
			Logger.log(TAG, "Another async operation in progress. " + asyncReason);
			return;
		}
		try {
			setLoading(true, "query_inventory_owned");
			// Marks this as the owned-items query, so inventoryListener skips the config-failure
			// log.
			queryingDetails = false;
			billingHelper.queryInventory(inventoryListener);
		} catch (BillingCodes.BillingException e) {
			// Both error paths release the lock, so later calls are not refused.
			setQuitPending(false);
			setLoading(false, "");
			Logger.log(TAG, "Error querying inventory. Another async operation in progress.");
		} catch (IllegalStateException e) {
			setQuitPending(false);
			setLoading(false, "");
			Logger.log(TAG, e.getMessage());
		}
	}

	protected void queryInventoryDetails(ArrayList<String> skusDetail) {
		// The price request is logged before the checks, so each refusal below is logged after a
		// request entry.
		BillingLogger.logRequestSubPrice();
		if (!onShow()) {
			Logger.log(TAG, "IabHelper is released");
			BillingLogger.logRequestGpConfigFail("IabHelper is released");
			return;
		}
		Logger.log(TAG, "Setup successful. Querying inventory details.");
		if (asyncBusy) {
			BillingLogger.logRequestGpConfigFail("Another async operation in progress. " + asyncReason);
			Logger.log(TAG, "Another async operation in progress. " + asyncReason);
			return;
		}
		try {
				setLoading(true, "query_inverntory_details");
				queryingDetails = true;
				// The same inventoryListener receives the result, now with queryingDetails set.
				billingHelper.queryInventory(true, null, skusDetail, inventoryListener);
		} catch (BillingCodes.BillingException e) {
			// Error paths undo the flag and the lock and log the message as a config-request
			// failure.
			queryingDetails = false;
			Logger.log(TAG, "Error querying inventory. Another async operation in progress.");
			setLoading(false, "");
			BillingLogger.logRequestGpConfigFail(e.getMessage());
		} catch (IllegalStateException e) {
			queryingDetails = false;
			Logger.log(TAG, e.getMessage());
			setLoading(false, "");
			BillingLogger.logRequestGpConfigFail(e.getMessage());
		}
	}

	protected void launchSubscription(String skuId, ArrayList<String> oldSkuId) {
		// launch the subscription purchase UI flow.
		// We will be notified of completion via purchaseListener
		Logger.log(TAG, "Subscription button clicked.");
		Logger.log(TAG, "Launching purchase flow.");
		// If the billing is not ready yet or the helper is released
		if(!onShow()) {
			Logger.log(TAG, "IabHelper is released");
			reportFailure("IabHelper_is_released");
			return;
		}

		// A non-empty old SKU list sets hasOldSku, which every order log carries and which also
		// requires subscription-update support below.
		if (oldSkuId != null && oldSkuId.size() > 0) {
			for (String sku : oldSkuId) {
				Logger.log(TAG, "Old sku is " + sku);
			}
			hasOldSku = true;
		} else {
			hasOldSku = false;
		}

		// Example: oldSkuId ["a"] without update support fails here with response 3's description
		// and the error dialog, and the lock is left untouched.
		if (!billingHelper.isSubscriptionSupported() || (hasOldSku && !billingHelper.isSubscriptionUpdateSupported())){
			unregisterQuitReceiver();
			onOrderFailed(BillingCodes.describeResponse(3));
		} else {
			// The busy check comes after the support check, so an unsupported device fails even
			// while another call is running.
			if (asyncBusy) {
				reportFailure("waiting_dialog_showing_" + asyncReason);
				Logger.log(TAG, "Another async operation in progress. " + asyncReason);
				return;
			}
			setLoading(true, "launch_purchase");
			try {
				// Request code 10001 must match the check in onActivityResult, which forwards that
				// result to the helper.
				billingHelper.launchPurchaseFlow(this, skuId, "subs",
						oldSkuId, 10001, purchaseListener, "TODO:auto-generated-payload");

			} catch (BillingCodes.BillingException e) {
				Logger.log(TAG, "Error launching purchase flow. Another async operation in progress.");
				// Spaces and newlines become underscores, e.g. "Error launching" becomes
				// "Error_launching".
				reportFailure(new String("Error launching purchase flow Another async operation in progress.").replaceAll("[\\n ]", "_"));
				setLoading(false, "");
			} catch (IllegalStateException e) {
				Logger.log(TAG, e.getMessage());
				reportFailure(new String(e.getMessage()).replaceAll("[\\n ]", "_"));
				setLoading(false, "");
			} catch (NullPointerException e) {
				Logger.log(TAG, e.getMessage());
				reportFailure(new String(e.getMessage()).replaceAll("[\\n ]", "_"));
				setLoading(false, "");
			}
		}
	}

	/**
	 * Subclass that implements this method will be called when inventory is loaded.
	 */
	protected abstract void onInventoryLoaded(int responseCode, SkuCache inventory);

	protected void onBillingIdle() {
	}

	/**
	 * Unlike reportFailure, this also shows the error dialog, whose confirm button only dismisses
	 * it.
	 */
	protected void onOrderFailed(String errorId) {
		Logger.log(TAG, "failed to generate order.");
		showBillingErrorDialog((dialog, which) -> dismissDialog(dialog, which));
		reportBillingEvent(errorId);
		orderFailed = true;
	}

	/**
	 * Report SKus' detail when failed to generate an order
	 */

	protected void reportFailure(String errorId) {
		Logger.log(TAG, "failed to generate order.");
		reportBillingEvent(errorId);
		orderFailed = true;
	}

	/**
	 * Without setSkuDetails the log falls back to the no-price string, trial "0" and period
	 * "unknown".
	 */
	protected void reportBillingEvent(String errorId) {
		String price = getString(R.string.fenix_price_none);
		String freeTrialPeriod = "0";
		String subsPeriod = "unknown";
		if (skuDetails != null) {
			price = skuDetails.getPrice();
			freeTrialPeriod = skuDetails.getFreeTrialPeriod();
			subsPeriod = skuDetails.getSubscriptionPeriod();
		}

		BillingLogger.logOrderGenerateFail(errorId, price, entrySource, entryPoint, hasOldSku, freeTrialPeriod, subsPeriod);
	}

	private void reportOrderGenerated(){
		String price = getString(R.string.fenix_price_none);
		String freeTrial = "0";
		String subsPeriod = "unknown";
		if (skuDetails != null) {
			price = skuDetails.getPrice();
			freeTrial = skuDetails.getFreeTrialPeriod();
			subsPeriod = skuDetails.getSubscriptionPeriod();
		}
		// quitSpecial is true only for the page name PAGE_QUIT.
		boolean quitSpecial = pageName.equals("PAGE_QUIT");
		BillingLogger.logOrderGenerateSuccess(price, entrySource, entryPoint, hasOldSku,
				freeTrial, subsPeriod, quitSpecial);

	}

	/**
	 * Logs a pay failure, which purchaseListener reports for stage 2, using the same SKU fallbacks
	 * as reportBillingEvent.
	 */
	private void onSuccess(String errorId){
		String price = getString(R.string.fenix_price_none);
		String freeTrial = "0";
		String subsPeriod = "unknown";
		if (skuDetails != null) {
			price = skuDetails.getPrice();
			freeTrial = skuDetails.getFreeTrialPeriod();
			subsPeriod = skuDetails.getSubscriptionPeriod();
		}
		BillingLogger.logOrderPayFail(errorId, price, entrySource, entryPoint, hasOldSku, freeTrial, subsPeriod);
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	protected void showBillingErrorDialog(DialogInterface.OnClickListener dialogClickListener){
		View dialogContent = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
		dialogContent.findViewById(R.id.emoji_title).setVisibility(View.GONE);
		ImageView emojiImg = dialogContent.findViewById(R.id.emoji_icon);
		emojiImg.setImageResource(R.drawable.fenix_delete_dialog_icon);
		TextView emojiMessage = dialogContent.findViewById(R.id.emoji_message);
		// The message is the error reason followed by two numbered causes, each on its own line.
		emojiMessage.setText(getResources().getString(R.string.fenix_premium_error_reason) +
				"\n1. "+getResources().getString(R.string.fenix_not_login_google_account) +
				"\n2. "+ getResources().getString(R.string.fenix_google_billing_cannot_run));

		new CustomDialog.CustomDialogBuilder(this)
				.setView(dialogContent)
				.setPositiveButton(R.string.fenix_common_confirm, dialogClickListener)
				.setCancelable(true).show();
	}


	/**
	 * Initially query inventory data.
	 */
	BillingCodes.InventoryFinishedListener inventoryListener = new BillingCodes.InventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, SkuCache inventory) {
			Logger.log(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (!onShow()) {
				Logger.log(TAG, "IabHelper is released");
				setQuitPending(false);
				setLoading(false, "");
				if (queryingDetails){
					BillingLogger.logRequestGpConfigFail("AFTER_onQueryInventoryFinished_IabHelper_is_released");
				}
				return;
			}

			// Failures are not filtered out: detail-query failures are logged, and every result
			// still reaches onInventoryLoaded with its response code.
			if (result.isFailure() && queryingDetails) {
				BillingLogger.logRequestGpConfigFail("AFTER_" + BillingCodes.describeResponse(result.getResponse()));
			}

			Logger.log(TAG, "Query inventory was successful.");

			// Hide the progress indicator
			setLoading(false,"");

			// Notify whoever needs to know
			Logger.log(TAG, "Initial inventory query finished; enabling main UI.");
			onInventoryLoaded(result.getResponse(), inventory);
		}
	};

	private SkuDetails skuDetails;

	protected void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	protected String entrySource;
	protected String entryPoint;
	protected boolean hasOldSku;


	/**
	 * Payment result listener
	 */
	BillingCodes.PurchaseFinishedListener purchaseListener = new BillingCodes.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Logger.log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// A result counts as a failure only when both stage and response are nonzero; stage 1
			// logs an order-generation failure, stage 2 a pay failure, and other stages are
			// ignored.
			if (result.getStage() != 0 && result.getResponse() != 0) {
				if (result.getStage() == 1) {
					reportFailure(BillingCodes.describeResponse(result.getResponse()));
				} else if (result.getStage() == 2) {
					BillingQuitBaseActivity.this.onSuccess(BillingCodes.describeResponse(result.getResponse()));
				}
			}
		}

		@Override
		public void onPurchaseStateChanged(BillingResult result, Purchase purchase) {
			// Only stage 3 logs a generated order.
			if (result.getStage() == 3){
				reportOrderGenerated();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes go neither to the helper nor to super.
		if (requestCode == 10001) {
			Logger.log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			if (!onShow()) {
				Logger.log(TAG, "IabHelper is released");
				setLoading(false, "");
				return;
			}
			// Pass on the activity result to the helper for handling
			try {
				if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
					// not handled, so handle it ourselves (here's where you'd
					// perform any handling of activity results not related to in-app
					// billing...
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Logger.log(TAG, "onActivityResult handled by IABUtil.");
				}
			} catch (IllegalStateException e) {
				if (DebugFlags.DISABLED) {
					e.printStackTrace();
				}
				// On this path the lock is released, so later billing calls are not refused.
				setLoading(false,"");
			}
		}
	}

	protected void setLoading(boolean loading, String reason) {
		Logger.log(TAG, (loading ? "=======start " : "========stop ") + "show loading " + reason);
		// The flags are set before any view work, so the lock is taken even when no container is
		// found.
		asyncBusy = loading;
		asyncReason = reason;
		if (!loading) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return;
		}

		if (progressBar == null) {
			ProgressBar tempProgressBar = new ProgressBar(this);
			tempProgressBar.setIndeterminate(true);
			tempProgressBar.setProgressDrawable(getDrawable(R.drawable.fenix_create_live_avatar_loading));
			tempProgressBar.setVisibility(View.GONE);
			ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// 0 is ConstraintLayout's parent id, so the bar is centred in the container.
			params.leftToLeft = 0;
			params.rightToRight = 0;
			params.topToTop = 0;
			params.bottomToBottom = 0;
			ViewGroup container = findViewById(R.id.container);
			// Without a container view nothing is shown and progressBar stays null, so the next
			// call tries again.
			if (container == null) {
				return;
			}
			container.addView(tempProgressBar, params);
			progressBar = tempProgressBar;
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTriggered() {
		// A purchase-update broadcast re-queries owned inventory, but only once billing is ready.
		if(onShow()) {
			reportPageShow();
		}
	}

	protected abstract void registerQuitReceiver();

	protected abstract void unregisterQuitReceiver();

	private void onCancel() {
		Logger.log(TAG, "Destroying helper.");
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same gate as onHide: with premium features off, no receiver or helper was created.
		if (!PremiumGate.isPremiumFeatureEnabled()) {
			return;
		}
		if (purchaseReceiver != null) {
			unregisterReceiver(purchaseReceiver);
		}
		// Disposes of the helper and nulls it, so later callbacks see onShow return false.
		onCancel();

	}

	/**
	 * Billing screens that name no group get a null affinity: only a quit-all closes them.
	 */
	@Override
	protected String getAffinity() {
		return null;
	}

	public boolean getQuitPending() {
		return quitPending;
	}

	public void setQuitPending(boolean quitPending) {
		this.quitPending = quitPending;
	}

	public boolean isBackEnabled() {
		return backEnabled;
	}

	public void setBackEnabled(boolean value) {
		backEnabled = value;
	}

	/**
	 * A null context counts as dead; a context that is not an Activity always counts as alive.
	 */
	protected boolean isActivityAlive(Context context) {
		if (context == null) {
			return false;
		}

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			return  !(activity == null || activity.isDestroyed() || activity.isFinishing());
		}
		return  true;
	}

	private void logSetupEvent() {
		// Setup events are logged only for the four screen types that isPremiumScreen checks.
		if (isPremiumScreen()) {
			BillingLogger.logIabSetup();
		}
	}

	private void logFailureEvent(String msg) {
		if (isPremiumScreen()) {
			BillingLogger.logIabSetupFail(msg);
		}
	}

	private boolean isPremiumScreen() {
		return this instanceof PremiumSubActivity || this instanceof PremiumDialogActivity
				|| this instanceof PremiumSubSaleActivity || this instanceof VideoCompressActivity;
	}
}
