// Stand-in for the Play Store's billing service (not rebuilt): a catalogue of sku to price and the
// purchases it holds. It never charges: nothing in it adds a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
	final Context context;
	final Map<String, String> catalogue;
	// purchase token to {sku, purchase JSON, signature}
	public final Map<String, String[]> held = new LinkedHashMap<>();

	public PlayStore(Context context, Map<String, String> catalogue) {
		this.context = context;
		this.catalogue = catalogue;
	}

	// What the buy screen answers: the user did not pay.
	public Intent unpaid() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	/**
	 * Always 0 in this stub, whatever the type or version, while Google Play answers 3 where
	 * billing is unavailable.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "price", catalogue.get(sku))).toString());
		}
		Bundle b = answer(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		for (String[] p : held.values()) {
			if (p[0].equals(sku)) return answer(7);
		}
		Bundle b = answer(0);
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * Ignores type and continuationToken and never sets INAPP_CONTINUATION_TOKEN, so all held
	 * purchases come back in one page; Google Play pages long lists.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = answer(0);
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] p : held.values()) {
			skus.add(p[0]);
			data.add(p[1]);
			signatures.add(p[2]);
		}
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return held.remove(purchaseToken) != null ? 0 : 8;
	}

	static Bundle answer(int response) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", response);
		return b;
	}
}
