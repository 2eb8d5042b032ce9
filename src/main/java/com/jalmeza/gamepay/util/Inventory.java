/*
 * Holds what one IabHelper inventory query found: verified purchases and product details, both
 * keyed by productId and filled directly by IabHelper.queryInventory.
 */
package com.jalmeza.gamepay.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {
	/**
	 * Holds only the skus Play returned details for; getSkuDetails gives null for any other sku.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * One purchase per sku; hasPurchase tells whether a verified purchase was found for it.
	 */
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	// A product's details as Google Play lists them.
	public static class SkuDetails {
		JSONObject mJson;

		public SkuDetails(String json) throws JSONException { mJson = new JSONObject(json); }
		/**
		 * optString gives an empty string, not null, when the field is absent.
		 */
		public String getSku() { return mJson.optString("productId"); }
		public String getPrice() { return mJson.optString("price"); }
	}
}
