/*
 * Parses the Play Store's purchase JSON once, when constructed, and keeps the raw text and the
 * signature unchanged for the server check. Fields missing from the JSON read as empty strings
 * through optString.
 */
package com.tortara.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase JSON that the Play Store signs. */
public class Purchase {
	String mOrderId;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// Prefers "token", falls back to "purchaseToken", and is empty when neither key is
		// present.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
