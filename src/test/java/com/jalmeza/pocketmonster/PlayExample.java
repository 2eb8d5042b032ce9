/*
 * Shared test scaffolding, statically imported by GameTest, plus play(), a manual run that buys
 * and then cancels one product. startGame must run first: it sets keys, which init sends as the
 * app key, and wires the fake store to IabHelper's bind intent. Tests then drive the plug-in and
 * sync with it only through await, which pumps the main looper while scanning log lines.
 */
package com.jalmeza.pocketmonster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStore;
import com.jalmeza.payutil.GooglePay;
import com.jalmeza.payutil.UnityProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The hosts' part, run by hand (see README): Android, the Play Store and the game's scripts.
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
	/**
	 * The debug line that IabHelper.flagEndAsync writes when an inventory query ends.
	 */
	static final String QUERY_DONE = "Ending async operation: refresh inventory";
	/**
	 * A new pair for each startGame; its private half signs test purchases, and its public half is
	 * what the app verifies against.
	 */
	static KeyPair keys;

	// Starts the manifest's launcher and puts the Play Store behind the billing bind intent.
	static PlayStore startGame(Map<String, String> catalogue) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the launcher through create, start and resume, so its UnityPlayer, and
		// with it UnityPlayer.currentActivity, exist afterwards.
		Activity game = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		PlayStore store = new PlayStore(game, catalogue);
		// Must match IabHelper's bind intent exactly, action and package, or the bind finds
		// nothing.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), store);
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		return store;
	}

	// Creates the proxy activity from the intent that the plug-in started, as Android would.
	static UnityProxyActivity proxy() {
		// Pops the next intent started from UnityPlayer.currentActivity, so the proxy receives the
		// extras GooglePay put on it.
		Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		return Robolectric.buildActivity(UnityProxyActivity.class, started).setup().get();
	}

	// The game lists its skus, sets billing up and waits for the n-th inventory query to end.
	static GooglePay init(int queries, String... skus) throws Exception {
		GooglePay pay = GooglePay.instance();
		for (String sku : skus) pay.addKeyToList(sku, sku, "");
		// getEncoded gives the X.509 form that verifiedPurchase decodes with X509EncodedKeySpec;
		// NO_WRAP keeps it on one line.
		pay.Init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		await(QUERY_DONE, queries);
		return pay;
	}

	// Runs the main thread until the n-th log line that holds text, and returns that line.
	static String await(String text, int n) throws InterruptedException {
		// Up to 500 rounds with 10 ms sleeps, about five seconds of waiting before failing; idling
		// the main looper runs posted work such as the inventory listener.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				// Counts over every line logged since the test began, so n includes matches from
				// earlier steps: after a restart the third query end is n = 3.
				if (item.msg.contains(text) && ++seen == n) return item.msg;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("never logged: " + text);
	}

	@Test
	public void play() throws Exception {
		Map<String, String> catalogue = new LinkedHashMap<String, String>();
		// products is a comma list of sku=price, such as gem=0.99,coin=1.99; an entry without =
		// throws.
		for (String product : System.getProperty("products", "gem=0.99").split(",")) {
			catalogue.put(product.split("=")[0], product.split("=")[1]);
		}
		PlayStore store = startGame(catalogue);
		// The buy property names the product to buy, gem by default.
		init(1, catalogue.keySet().toArray(new String[0])).googlePurchaseProduct(System.getProperty("buy", "gem"), "example");
		shadowOf(proxy()).callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_CANCELED, store.unpaid());
		await("OnPurchaseFailed", 1);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Tags must match whole, so only Unity and TalkingDataGA lines are printed.
			if (item.tag.matches("Unity|TalkingDataGA")) System.out.println(item.tag + ": " + item.msg);
		}
	}
}
