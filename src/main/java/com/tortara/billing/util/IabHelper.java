/*
 * Binds to the Play Store billing service and runs purchase, owned-item query and consume requests
 * through it, with each purchase checked by the game's server before it is reported. startSetup
 * must have connected before any other call, since they all go through mService. Each operation
 * first claims the single async slot in flagStartAsync, and a second one throws until that slot is
 * released. Queries, consumes and verification run on worker threads, and finishAsync posts back
 * to the main looper to release the slot and call the listener. A purchase ends only when the
 * activity passes its result to handleActivityResult, and disposeWhenFinished holds back unbinding
 * until the running operation ends.
 */
package com.tortara.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.tortara.platform.Purchasing;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing (API 3) through the Play Store's billing service. One asynchronous
 * operation runs at a time; its listener is called on the main thread. Purchase data and
 * signatures are verified by the game's server (Purchasing.ServerCheckSecurityBack), so the
 * public key is not used here.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 are response codes of the billing service; the negative IABHELPER codes are
	 * made by this helper for failures on the client side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * Every service call here passes this item type, so subscriptions are never queried or bought.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	Context mContext;
	boolean mDebugLog = false;
	boolean mDisposed = false;
	/**
	 * These two fields form the single async slot; the operation name is used only in logs and in
	 * the exception message.
	 */
	boolean mAsyncInProgress = false;
	/**
	 * Set by disposeWhenFinished while an operation runs; flagEndAsync reads it and disposes once
	 * the slot is free.
	 */
	boolean mDisposeAfterAsync = false;
	String mAsyncOperation = "";
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * launchPurchaseFlow stores these, and handleActivityResult matches them; a null listener
	 * means no purchase is waiting for a result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so finishAsync delivers reports on the main thread even when it is
	 * called from a worker.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Keeps the application context, so the binding is not tied to the activity that created the
	 * helper.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * When the service resolves, the result arrives later in onServiceConnected. When it does not,
	 * the listener is called with code 3 before this method returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks for API version 3 with in-app items; code 0 means supported, and any
					// other code reaches the listener as a failure.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes only the Play Store's service match; Android 5 and later reject
		// implicit intents for bindService.
		serviceIntent.setPackage("com.android.vending");
		// Checking for a matching service before binding lets a device without the Play Store fail
		// at once with BILLING_UNAVAILABLE.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()) {
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			// Cleared so that dispose does not try to unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public void disposeWhenFinished() {
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	public boolean getAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * Callers claim the slot before they do any work, so a rejected call starts nothing. For
	 * example, consumeAsync during an inventory refresh throws with both operation names in the
	 * message.
	 */
	void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * The slot is released before any deferred dispose runs.
	 */
	void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
		if (mDisposeAfterAsync) {
			dispose();
		}
	}

	/** Ends the operation on the main thread, then reports it unless the helper was disposed. */
	void finishAsync(final Runnable report) {
		mHandler.post(new Runnable() {
			public void run() {
				// The slot is freed before the report runs, so the listener can start the next
				// operation from inside its callback without getting IabAsyncInProgressException.
				flagEndAsync();
				// When disposeWhenFinished was called during the operation, flagEndAsync has just
				// disposed and set mDisposed, so that operation's report is dropped.
				if (!mDisposed) {
					report.run();
				}
			}
		});
	}

	/** Asks the game's server; network I/O, so never on the main thread. */
	boolean verifyPurchase(Purchase p) {
		// The server answers 1 when it accepts the purchase; any other value counts as failed.
		return Purchasing.ServerCheckSecurityBack(p.getSku(), p.getOriginalJson(), p.getSignature()) == 1;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		try {
			// The developer payload is an empty string.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				endPurchase(listener, response, "Unable to buy item");
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only once a buy intent exists. The slot stays claimed until
			// handleActivityResult ends the purchase.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			endPurchase(listener, IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			endPurchase(listener, IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
	}

	/**
	 * Ends the purchase synchronously on the calling thread, always with a null purchase.
	 */
	void endPurchase(OnIabPurchaseFinishedListener listener, int response, String message) {
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, message), null);
	}

	/** Returns true when the result belongs to the purchase flow, which then reports it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for another request code, or when no purchase is pending. A second
		// delivery of the same result is ignored because the listener is cleared below.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (data == null) {
			endPurchase(listener, IABHELPER_BAD_RESPONSE, "Null data in IAB result");
			return true;
		}
		// A missing RESPONSE_CODE extra defaults to OK, so resultCode alone then decides the
		// outcome.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			final Purchase purchase;
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException | NullPointerException e) {
				endPurchase(listener, IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				return true;
			}
			// Verification makes a network request to the game's server, so it runs on a worker
			// thread. The listener receives the purchase even when verification fails.
			new Thread(new Runnable() {
				public void run() {
					final boolean verified = verifyPurchase(purchase);
					finishAsync(new Runnable() {
						public void run() {
							if (verified) {
								listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
							} else {
								listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
										"Signature verification failed for sku " + purchase.getSku()), purchase);
							}
						}
					});
				}
			}).start();
		} else if (resultCode == Activity.RESULT_OK) {
			// The user finished the flow, but the service refused, so its own code is passed on.
			endPurchase(listener, responseCode, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			endPurchase(listener, IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			endPurchase(listener, IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		queryInventoryAsync(false, null, null, listener);
	}

	/**
	 * Lists the owned in-app purchases that pass verification. No SKU details are fetched:
	 * nothing reads them, so querySkuDetails and the SKU lists change nothing.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// queryPurchases also verifies each owned purchase with the server, on this
					// worker thread.
					int response = queryPurchases(inv);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult fresult = result;
				// inv is reported even on failure, holding the purchases gathered before the
				// error.
				finishAsync(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(fresult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads page after page of owned items until the continuation token is null or empty. It
	 * returns the first non-OK code at once, keeps only the purchases that pass verification, and
	 * lets a later purchase with the same SKU replace an earlier one in the inventory map.
	 */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data list and the signature list are parallel, index for index.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
				if (verifyPurchase(purchase)) {
					inv.addPurchase(purchase);
				} else {
					logDebug("Purchase failed verification, not listed: " + purchase.getSku());
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(Purchase purchase, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
		consumeAsync(Collections.singletonList(purchase), listener);
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Consumes run in list order and a failure does not stop the rest, so results[i]
				// always describes purchases[i].
				for (Purchase purchase : purchases) {
					try {
						// The token was taken from the purchase JSON, either "token" or
						// "purchaseToken".
						int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku()));
					} catch (RemoteException e) {
						results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku()));
					}
				}
				finishAsync(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}
}
