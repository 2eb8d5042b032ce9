/*
 * Reads a purchase request from its start intent and the shared GooglePay.sendRequest flag, then
 * hands it to the helper with itself as the caller activity. It relays the buy screen's result
 * back to the helper, and its receiver lives from onCreate to onDestroy.
 */
package com.jalmeza.payutil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

// Runs Google Play's purchase flow for GooglePay and closes on GooglePay.ACTION_FINISH.
public class UnityProxyActivity extends Activity {
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(finishReceiver, new IntentFilter(GooglePay.ACTION_FINISH));
		// Clearing the flag first means a recreated proxy does not launch a second purchase.
		if (GooglePay.sendRequest) {
			GooglePay.sendRequest = false;
			Intent i = getIntent();
			// A missing inapp extra means an in-app item; false asks for a subscription.
			GooglePay.instance().mHelper.launchPurchaseFlow(this, i.getStringExtra("sku"),
					i.getBooleanExtra("inapp", true) ? "inapp" : "subs", GooglePay.RC_REQUEST,
					GooglePay.instance().getPurchaseFinishedListener(), i.getStringExtra("developerPayload"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper ignores results that carry other request codes.
		GooglePay.instance().mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
