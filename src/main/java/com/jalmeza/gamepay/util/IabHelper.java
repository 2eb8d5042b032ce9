/*
 * Talks to Google Play's billing service through a bound AIDL interface. startSetup binds and
 * reports whether in-app billing is supported. launchPurchaseFlow opens Play's buy screen from a
 * caller's activity, and handleActivityResult, fed that activity's result, verifies and reports
 * the purchase. queryInventoryAsync reads owned purchases and product details on a worker thread
 * and answers on the main thread. Purchase objects are created here only after verifiedPurchase
 * has checked their RSA signature against the constructor's key. mAsyncOperation is the guard
 * shared by these flows, and dispose unbinds only while it is clear.
 */
package com.jalmeza.gamepay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Google Play in-app billing (API 3). One async operation at a time; its flag is down before its listener runs.
public class IabHelper {
	/**
	 * The one success code, which IabResult.isSuccess compares against; this class's own checks
	 * use the literal 0.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose; calls
	 * through it then throw and are caught as failures.
	 */
	IInAppBillingService mService;
	/**
	 * Non-null once a bind was requested and accepted; startSetup uses it to skip a second bind,
	 * and dispose uses it to know there is something to unbind.
	 */
	ServiceConnection mServiceConn;
	/**
	 * Name of the pending operation, or null. launchPurchaseFlow sets it on a successful buy
	 * intent and queryInventoryAsync sets it too; only flagEndAsync clears it, and the in-progress
	 * messages quote it.
	 */
	String mAsyncOperation;
	/**
	 * mRequestCode, mPurchaseListener and mPurchasingItemType carry one purchase from
	 * launchPurchaseFlow to handleActivityResult; a second launch while one is pending is refused
	 * with -1008, so they are not overwritten mid-flow.
	 */
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the binding does not depend on the activity passed in
		// and lasts until dispose.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	// Binds the billing service; a helper already bound asks it again.
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Already bound: there is no second bind, and support is asked through whatever mService
		// holds now, so a call made before onServiceConnected reports failure.
		if (mServiceConn != null) {
			checkBillingSupported(listener);
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Setup is answered only once the service connects, because binding is
				// asynchronous.
				checkBillingSupported(listener);
			}
		};
		// Both the action and the package must match for the service to be found; PlayExample
		// registers the fake store for exactly this intent.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService gives false when nothing answers the intent; the connection is dropped and
		// setup still ends, with response 3 because mService is null.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			checkBillingSupported(listener);
		}
	}

	void checkBillingSupported(OnIabSetupFinishedListener listener) {
		// Starts at 3, so a missing service or a failing call is reported as billing unavailable
		// rather than as success.
		int response = 3;
		try {
			response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
		} catch (Exception e) {
			Log.w("IabHelper", "No billing service: " + e);
		}
		listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing unavailable."));
	}

	/**
	 * Refuses while an operation is pending. Afterwards mServiceConn is null, so startSetup binds
	 * again from scratch.
	 */
	public void dispose() throws IabAsyncInProgressException {
		if (mAsyncOperation != null) throw new IabAsyncInProgressException(mAsyncOperation + " is in progress.");
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Answers through the listener either at once (busy gives -1008, a non-zero code from
	 * getBuyIntent is passed on, a throwing call gives -1001) or later through
	 * handleActivityResult; it does not throw IabAsyncInProgressException. act's onActivityResult
	 * must forward to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result = new IabResult(-1008, mAsyncOperation + " is in progress.");
		if (mAsyncOperation == null) try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			result = new IabResult(getResponseCode(buyIntentBundle), "Unable to buy item.");
			if (result.isSuccess()) {
				// The flag and the pending fields are set before the screen starts, since its
				// result can only be matched against them.
				mAsyncOperation = "launchPurchaseFlow";
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			result = new IabResult(-1001, "Cannot start the purchase flow: " + e);
			// Clears the flag in case startIntentSenderForResult failed after the flag was set.
			flagEndAsync();
		}
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Only the pending request code, with a listener still set, is handled; anything else
		// returns false. The listener is taken and cleared first, so one result is delivered once.
		if (requestCode != mRequestCode || listener == null) return false;
		mPurchaseListener = null;
		flagEndAsync();
		// A cancel wins over the extras: RESULT_CANCELED with RESPONSE_CODE 1, as PlayStore.unpaid
		// gives, still yields -1005.
		int response = resultCode == Activity.RESULT_CANCELED ? -1005 : getResponseCode(data.getExtras());
		Purchase purchase = response != 0 ? null : verifiedPurchase(mPurchasingItemType,
				data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// Play said OK, but the signature did not check out or the data was missing: this reports
		// -1003 with no purchase. GameTest signs with a second key to reach this case.
		if (response == 0 && purchase == null) response = -1003;
		listener.onIabPurchaseFinished(new IabResult(response, response == -1005 ? "User canceled." : "Purchase result."), purchase);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// Unlike launchPurchaseFlow, a busy helper makes this method throw instead of calling the
		// listener.
		if (mAsyncOperation != null) throw new IabAsyncInProgressException(mAsyncOperation + " is in progress.");
		mAsyncOperation = "refresh inventory";
		final Handler handler = new Handler(Looper.getMainLooper());
		// The service calls run on a new thread, and the listener runs on the main looper after
		// flagEndAsync. The flag stays set until that post runs, so a second query before then
		// throws.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				// Any exception turns this into -1001, but inv still carries whatever was
				// collected before the failure.
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				try {
					queryInventory(inv, querySkuDetails, moreItemSkus);
				} catch (Exception e) {
					result = new IabResult(-1001, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned in-app purchases until Play returns no continuation token (null or
	 * empty), keeping only those that verify; a later purchase of the same sku replaces the
	 * earlier one. Details are then asked for the owned skus plus moreItemSkus, without
	 * duplicates: owned {gem} and more [gem, coin] asks for [gem, coin]. moreItemSkus must not be
	 * null, and the data and signature lists must be parallel.
	 */
	void queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreItemSkus) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = ok(mService.getPurchases(3, mContext.getPackageName(), "inapp", continueToken));
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseDataList.size(); i++) {
				Purchase purchase = verifiedPurchase("inapp", purchaseDataList.get(i), signatureList.get(i));
				if (purchase != null) inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && !continueToken.isEmpty());
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		for (String sku : moreItemSkus) if (!skus.contains(sku)) skus.add(sku);
		// No details call goes out when details were not wanted or no sku is known, so
		// ITEM_ID_LIST is never sent empty.
		if (!querySkuDetails || skus.isEmpty()) return;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		for (String json : ok(mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query))
				.getStringArrayList("DETAILS_LIST")) {
			Inventory.SkuDetails details = new Inventory.SkuDetails(json);
			inv.mSkuMap.put(details.getSku(), details);
		}
	}

	/**
	 * Returns the bundle unchanged when its code is 0 and throws otherwise, so queryInventory
	 * stops at the first failing page.
	 */
	static Bundle ok(Bundle bundle) throws Exception {
		int response = getResponseCode(bundle);
		if (response != 0) throw new Exception("response " + response);
		return bundle;
	}

	static int getResponseCode(Bundle bundle) {
		Object o = bundle.get("RESPONSE_CODE"); // an int, or a long from some Play versions
		// A bundle without the key counts as success; a Long such as 0L is narrowed to 0.
		return o == null ? 0 : ((Number) o).intValue();
	}

	// The purchase when its JSON is signed (SHA1withRSA) with the app's key, else null.
	Purchase verifiedPurchase(String itemType, String purchaseData, String signature) {
		// The key is decoded anew on each call. Any failure (bad Base64, a malformed key, null
		// data, or JSON that Purchase cannot parse) is logged and gives null, the same as a bad
		// signature.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(itemType, purchaseData, signature);
		} catch (Exception e) {
			Log.w("IabHelper", "Cannot verify purchase: " + e);
		}
		return null;
	}

	/**
	 * This is the only place the flag drops. Its debug line is the text PlayExample.QUERY_DONE
	 * waits for, so those tests need debug logging on.
	 */
	void flagEndAsync() {
		if (mDebugLog) Log.d("IabHelper", "Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	/**
	 * Thrown by dispose and queryInventoryAsync while an operation is pending.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) { super(message); }
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
