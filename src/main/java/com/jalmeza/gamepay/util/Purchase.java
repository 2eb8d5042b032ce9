/*
 * Wraps one signed purchase record from Google Play: the JSON and its signature are kept verbatim,
 * and the getters read fields from a parsed copy.
 */
package com.jalmeza.gamepay.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mItemType;
	String mOriginalJson;
	String mSignature;
	JSONObject mJson;

	/**
	 * Throws JSONException on unparsable data; IabHelper.verifiedPurchase builds it only inside
	 * its try, so such data yields no purchase.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType() { return mItemType; }
	/**
	 * Missing fields read as an empty string or 0 rather than failing.
	 */
	public String getOrderId() { return mJson.optString("orderId"); }
	public String getPackageName() { return mJson.optString("packageName"); }
	public String getSku() { return mJson.optString("productId"); }
	public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }
	public int getPurchaseState() { return mJson.optInt("purchaseState"); }
	public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
	public String getToken() { return mJson.optString("purchaseToken"); }
	/**
	 * The exact signed text, which must stay as received because the signature covers its bytes.
	 */
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getAppstoreName() { return "com.google.play"; }
}
