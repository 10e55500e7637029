/*
 * Wraps an in-app billing helper in static state that engine calls drive, and reports each outcome
 * back through NDKPlatform.SendToEngineSocialtoLua with a numeric code, a 0 or 1 flag and a
 * message. initPurchasing must run before buying or querying, or those calls report failure. It
 * loads a sku-to-price table and, when Google Play Services is available, starts the asynchronous
 * helper setup that sets helpisok. buyByProductId caches the caller's parameters per sku and
 * launches the purchase flow, and a finished purchase is consumed. ServerCheckSecurityBack posts
 * the purchase for server verification and marks the sku verified, and the consume listener
 * reports revenue once per verified order, keeping per-sku state in three SharedPreferences files.
 */
package com.tortara.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.tortara.billing.util.HttpUrl;
import com.tortara.billing.util.IabHelper;
import com.tortara.billing.util.IabResult;
import com.tortara.billing.util.Inventory;
import com.tortara.billing.util.Purchase;
import com.tortara.rome.MainAct;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Purchasing {
	/**
	 * Shared by every method and listener; it is null before init, after a failed setup and after
	 * onDestroy, and callers check it together with helpisok before use.
	 */
	private static IabHelper mHelper = null;
	/**
	 * Request code passed to launchPurchaseFlow for the purchase activity.
	 */
	static final int RC_REQUEST = 10001; // arbitrary code
	private static String TAG = "purchasing";
	static final Handler mHandler = new Handler();
	/**
	 * Becomes true only in the successful setup callback; buyByProductId and queryInventory refuse
	 * to work while it is false.
	 */
	public static boolean helpisok = false;
	/**
	 * Maps sku to a price string taken from initPurchasing; the consume listener parses the price
	 * as an integer in hundredths when it reports revenue.
	 */
	private static Map<String, String> m_Adjustproduct = new HashMap<String, String>();

	public static void initPurchasing(String mRechageParm) {

		// Example: "gold^499|gem^99" gives {gold=499, gem=99}; empty pieces are skipped, and a
		// piece that does not split into exactly two parts, such as "x" or "a^1^2", is ignored.
		String[] sArray = mRechageParm.split("\\|");
		for (int i = 0; i < sArray.length; i++) {
			if (sArray[i].equals(""))
				continue;

			// each entry has the form sku^price
			String[] sArray2 = sArray[i].split("\\^");
			if (sArray2.length == 2) {
				m_Adjustproduct.put(sArray2[0], sArray2[1]);
			}
		}
		try {
			// When Play Services is missing, failure is reported with code 130 instead of creating
			// the helper; a NullPointerException here is reported the same way.
			int playServicesStatus = GoogleApiAvailability.getInstance()
					.isGooglePlayServicesAvailable(MainAct.dipanMainAct);
			if (playServicesStatus == ConnectionResult.SUCCESS) {

				// ok
				init(MainAct.dipanMainAct);
			} else {

				NDKPlatform.SendToEngineSocialtoLua(
						130, 0,
						"Can't find GooglePlayServices", 1);
			}
		} catch (NullPointerException e) {
			Log.d(TAG, "GMS catch NullPointerException : " + e.getMessage());
			NDKPlatform.SendToEngineSocialtoLua(
					130, 0,
					"Google Play Services Exception : " + e.getMessage(), 1);
		}
	}

	/**
	 * Creates the helper only once; a repeated call re-reports the current state without
	 * restarting setup, so it reports failure while the first setup is still running.
	 */
	public static void init(Context ctx) {

		try {
			if (mHelper != null) {
				if (helpisok) {
					NDKPlatform.SendToEngineSocialtoLua(
							130, 1, "succ", 1);
				} else {
					NDKPlatform.SendToEngineSocialtoLua(
							130, 0, "mHelper==null", 1);
				}
			} else {
				// Create the helper, passing it our context and the public key
				// to verify signatures with
				mHelper = new IabHelper(ctx,
						NDKPlatform.GooglePlayPublicKey);

				// enable debug logging (for a production application, you
				// should set this to false).
				mHelper.enableDebugLogging(true);

				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				Log.d(TAG, "Starting setup.");
				// Setup completes asynchronously, so helpisok stays false until this callback
				// runs; on failure the helper is dropped so that the next init builds a new one.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished." + result);

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.

							mHelper = null;
							helpisok = false;
							NDKPlatform.SendToEngineSocialtoLua(
									130, 0,
									result.getMessage(), 1);

							return;
						}

						// Covers onDestroy having cleared the helper while setup was still
						// running.
						if (mHelper == null) {
							helpisok = false;

							NDKPlatform.SendToEngineSocialtoLua(
									130, 0, "failed", 1);
							return;
						}

						// It's asynchronous call back
						helpisok = true;
						NDKPlatform.SendToEngineSocialtoLua(
								130, 1, "succ", 1);
						Log.d(TAG, "Setup successful. Queryinginventory.");
					}
				});
			}
		} catch (NullPointerException e) {
			// Discards a partially built helper so that a later init starts over.
			mHelper = null;
			helpisok = false;

			NDKPlatform.SendToEngineSocialtoLua(
					130, 0, e.getMessage(), 1);
		}

	}

	
	/**
	 * Releases the helper once its pending work finishes and clears the reference; helpisok keeps
	 * its value, but buy and query also check mHelper.
	 */
	public static void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			// This should help you to avoid getting IllegalArgumentException:
			// "Service not registered" when destroying IabHelper but the
			// onServiceConnected(...) callback is not finished yet.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	/**
	 * Queries the '|'-separated skus, for example "gold|gem", and consumes whatever the account
	 * owns; it does nothing when Play Services is unavailable, and reports code 131 when the
	 * helper is not ready or is busy.
	 */
	public static void queryInventory(String content) {
		int playServicesStatus = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(MainAct.dipanMainAct);
		if (playServicesStatus == ConnectionResult.SUCCESS) {

			if (mHelper != null && helpisok) {

				List<String> skuList = new ArrayList<String>();
				String[] sArray1 = content.split("\\|");
				for (int i = 0; i < sArray1.length; i++) {
					if (sArray1[i].equals(""))
						continue;

					skuList.add(sArray1[i]);
				}

				try {
					if (!skuList.equals(""))
						mHelper.queryInventoryAsync(true, skuList, null,
								mGotInventoryListener);
					else
						mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IllegalStateException e) {
					NDKPlatform.SendToEngineSocialtoLua(131,
							0, e.getMessage(), 1);
				} catch (IabHelper.IabAsyncInProgressException e) {
					NDKPlatform.SendToEngineSocialtoLua(131,
							0, e.getMessage(), 1);
				}

			} else {
				NDKPlatform.SendToEngineSocialtoLua(131,
						0, "mHelper==null", 1);
			}
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On success, takes every owned purchase, reports the count and each sku under code 136,
		// and consumes them all in one call, which hands them to the consume listener.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				NDKPlatform.SendToEngineSocialtoLua(
						131, 0,
						result.getMessage(), 1);

				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			
			List<Purchase> aMissingPurchase;
			
			aMissingPurchase = inventory.getAllPurchases();
			NDKPlatform.SendToEngineSocialtoLua(
					136, 1,
					"aMissingPurchase.size():"
							+ aMissingPurchase.size(), 1);
			if (aMissingPurchase.size() > 0) {

				for (int i = 0; i < aMissingPurchase.size(); i++) {
					NDKPlatform.SendToEngineSocialtoLua(
							136, 1,
							"aMissingPurchase:"
									+ aMissingPurchase.get(i).getSku(), 1);
				}
				try {
					// Throws IabAsyncInProgressException when another helper operation is still
					// running, and the purchases are then not consumed in this pass.
					mHelper.consumeAsync(aMissingPurchase,
							mConsumeMultiFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {

					NDKPlatform.SendToEngineSocialtoLua(
							136, 0,
							"onQueryInventoryFinished => consumeAsync Exception : " + e.getMessage(), 1);
				}

			}
		}
	};

	// Listener that's called when consumption of purchases finishes
	static IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		// Used by both consume calls in this class; purchases and results are matched by index.
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {

			for (int i = 0; i < results.size(); i++) {
				if (results.get(i).isSuccess()) {
					// A successful consume clears the parameters that buyByProductId cached for
					// the sku.
					setCacheData(MainAct.dipanMainAct,
							0, purchases.get(i)
									.getSku(), "");
				}
				NDKPlatform.SendToEngineSocialtoLua(
						136, 1,
						"finished: Purchase: " + purchases.get(i).toString()
								+ ", result: " + results.get(i).toString(), 1);
				Log.d(TAG, "MultiConsumption finished. Purchase: "
						+ purchases.get(i).toString() + ", result: "
						+ results.get(i).toString());

				if (m_Adjustproduct.containsKey(purchases.get(i).getSku())) {

					String price = m_Adjustproduct.get(purchases.get(i)
							.getSku());

					int nvalue;
					try {
						// The table price is in hundredths: "499" becomes 499 and is logged below
						// as 4.99 USD.
						nvalue = Integer.parseInt(price);
					} catch (NumberFormatException e) {
						NDKPlatform.SendToEngineSocialtoLua(
								136, 1,
								"trackRevenue NumberFormatException:"
										+ purchases.get(i).getSku() + " prive:"
										+ price, 1);
						return;
					}
					// Reads the verification mark and the last reported order id before the mark
					// is cleared below, so one verification counts toward at most one consume.
					String scheck = getCacheData(MainAct.dipanMainAct,
							1, purchases.get(i)
									.getSku());
					String slastorderid = getCacheData(MainAct.dipanMainAct,
							2, purchases
									.get(i).getSku());

					setCacheData(MainAct.dipanMainAct,
							1, purchases.get(i)
									.getSku(), "");

					// report revenue only once per verified order
					if (scheck.equals("succ")
							&& !slastorderid.equals(purchases.get(i)
									.getOrderId())) {

						NDKPlatform.SendToEngineSocialtoLua(
								136, 1, "trackRevenue:"
										+ String.valueOf((double) nvalue), 1);

						if (MainAct.m_fblogger != null) {

							// 499 / 100 gives BigDecimal 4.99; the currency is always USD.
							MainAct.m_fblogger.logPurchase(
									BigDecimal.valueOf(((double) nvalue) / 100),
									Currency.getInstance("USD"));
						}

						// Remembers this order id so that a repeated consume of the same order
						// does not report revenue a second time.
						setCacheData(MainAct.dipanMainAct,
								2,
								purchases.get(i).getSku(), purchases.get(i)
										.getOrderId());
					}

				} else {

					NDKPlatform.SendToEngineSocialtoLua(
							136, 1,
							"trackRevenue not find:" + purchases.get(i).getSku(),
							1);
				}

			}

		}
	};
	/**
	 * Return values of ServerCheckSecurityBack and onActivityResult: 1 for verified or handled, 0
	 * otherwise.
	 */
	static final int checkRet1 = 1;
	static final int checkRet0 = 0;
	/**
	 * Reports the purchase outcome with code 132, then consumes a successful purchase; revenue
	 * tracking happens in the consume listener.
	 */
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {

				NDKPlatform.SendToEngineSocialtoLua(
						132, 0, result.getMessage(), 1);
				return;
			} else {

				NDKPlatform.SendToEngineSocialtoLua(
						132,
						1, "succ", 1);
			}

			Log.d(TAG, "Purchase successful.");

			try {
				mHelper.consumeAsync(purchase, mConsumeMultiFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				NDKPlatform.SendToEngineSocialtoLua(
						132, 0, e.getMessage(), 1);
			}

		}
	};

	/**
	 * Refuses with code 132 when setup has not succeeded or another helper operation is running.
	 * Otherwise it stores parm under the sku in the type 0 cache, which ServerCheckSecurityBack
	 * reads and the consume listener clears, then starts the purchase activity. Nothing is
	 * reported when Play Services is unavailable.
	 */
	public static void buyByProductId(final String pid, String parm) {
		if (mHelper == null || !helpisok) {
			NDKPlatform.SendToEngineSocialtoLua(
					132, 0, "no google", 1);
			return;
		}
		if (mHelper.getAsyncInProgress()) {
			NDKPlatform.SendToEngineSocialtoLua(
					132, 0, "busy", 1);
			return;
		}

		int playServicesStatus = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(MainAct.dipanMainAct);
		if (playServicesStatus == ConnectionResult.SUCCESS) {
			try {

				setCacheData(MainAct.dipanMainAct,
						0, pid, parm);
				if (null != mHelper) {
					mHelper.launchPurchaseFlow(MainAct.dipanMainAct, pid,
							RC_REQUEST, mPurchaseFinishedListener);
				}

			} catch (IllegalStateException e) {

				NDKPlatform.SendToEngineSocialtoLua(
						132, 0, e.getMessage(), 1);
			} catch (IabHelper.IabAsyncInProgressException e) {

				NDKPlatform.SendToEngineSocialtoLua(
						132, 0, e.getMessage(), 1);
			}
		}
	}

	/**
	 * Builds a form body from the url-encoded data and signature, the game id and the parm cached
	 * by buyByProductId, then posts it to PurchasingVerifyUrl. It returns 1 only when the reply is
	 * exactly "succ"; any exception is logged and yields 0.
	 */
	public static int ServerCheckSecurityBack(String pid, String sjson,
			String Signature) {

		try {
			String surl_param = "data=" + URLEncoder.encode(sjson, "utf-8");
			surl_param += "&signature=" + URLEncoder.encode(Signature, "utf-8");
			surl_param += "&gameid=" + NDKPlatform.gameId;

			String sparm = getCacheData(MainAct.dipanMainAct,
					0, pid);

			// The cached parm is appended unencoded; when none is cached the body ends in
			// "&nopid=1", for example "data=...&signature=...&gameid=7&nopid=1".
			if (sparm.equals(""))
				surl_param += "&nopid" + "=1";
			else
				surl_param += "&" + sparm;

			NDKPlatform.SendToEngineSocialtoLua(
					136, 1,
					"ServerCheckSecurityBack:" + surl_param, 1);
			NDKPlatform.SendToEngineSocialtoLua(
					136, 1, "http:"
							+ NDKPlatform.PurchasingVerifyUrl, 1);
			String result = HttpUrl.executeHttpPost(
					NDKPlatform.PurchasingVerifyUrl, surl_param);
			NDKPlatform.SendToEngineSocialtoLua(
					136, 1, "reslut:" + result, 1);
			if (result != null && result.equals("succ")) {

				// Marks the sku verified; the consume listener reads this mark and then clears it.
				setCacheData(MainAct.dipanMainAct,
						1, pid, "succ");
				return checkRet1;
			}
		} catch (Exception e) {
			Log.d(TAG, "ServerCheckSecurityBack:" + e.getMessage());
		}
		return checkRet0;

	}

	/**
	 * Returns 1 when the helper took the activity result, and 0 when there is no helper or the
	 * result was not its own, so the caller can handle it instead.
	 */
	public static int onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Pass on the activity result to the helper for handling
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (mHelper == null || !mHelper.handleActivityResult(requestCode,
				resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to
			// in-app
			// billing...
			return checkRet0;
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return checkRet1;
		}
	}

	/* share preferences */
	public static String getCacheData(Context con, int npruchastype,
			String pid) {

		final int _sdkLevel = Build.VERSION.SDK_INT;
		String stype = "purchasing";

		// Type 1 selects the verification marks, type 2 the last reported order ids, and any other
		// value, 0 included, the per-sku purchase parameters; each is a separate file keyed by
		// sku.
		if (npruchastype == 1) {

			stype = "purchasingchecksucc";
		} else if (npruchastype == 2) {

			stype = "lastorderid";
		}
		// Above SDK level 8 the file is opened with MODE_MULTI_PROCESS, otherwise in private mode
		// (0).
		SharedPreferences prefers = con
				.getSharedPreferences(stype,
						(_sdkLevel > 8) ? Context.MODE_MULTI_PROCESS : 0);

		// A missing key yields "", so callers compare against "" rather than null.
		String content = prefers.getString(pid, "");

		if (content == null || content.equals(""))
			content = "";
		else {
			Log.d(TAG, "getcache: " + pid + ", con: " + content);
		}

		return content;
	}

	/** Stores a purchase cache entry */
	public static void setCacheData(Context con, int npruchastype,
			String pid, String value) {

		final int _sdkLevel = Build.VERSION.SDK_INT;
		String stype = "purchasing";

		if (npruchastype == 1) {

			stype = "purchasingchecksucc";
		} else if (npruchastype == 2) {

			stype = "lastorderid";
		}
		SharedPreferences prefers = con
				.getSharedPreferences(stype,
						(_sdkLevel > 8) ? Context.MODE_MULTI_PROCESS : 0);

		SharedPreferences.Editor editor = prefers.edit();
		editor.putString(pid, value);
		// commit writes before returning, so a following getCacheData sees the value.
		editor.commit();

		Log.d(TAG, "setcache: " + pid + ", con: " + value);
	}

}
