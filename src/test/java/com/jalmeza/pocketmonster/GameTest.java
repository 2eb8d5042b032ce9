/*
 * Robolectric tests that boot the game from its launcher, with a fake Play Store selling gem for
 * 0.99, and check the plug-in's behaviour through log lines. They cover analytics start, setup
 * without a billing service, cancelled, signed and forged purchases, and a held purchase found by
 * a query and consumed after a restart. State shared between tests, the GooglePay singleton and
 * the static keys, is reset by release and by startGame.
 */
package com.jalmeza.pocketmonster;

import static com.jalmeza.pocketmonster.PlayExample.await;
import static com.jalmeza.pocketmonster.PlayExample.init;
import static com.jalmeza.pocketmonster.PlayExample.proxy;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;
import com.jalmeza.payutil.GooglePay;
import com.jalmeza.payutil.UnityProxyActivity;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	PlayStore store;

	@Before
	public void startGame() throws Exception {
		store = PlayExample.startGame(Map.of("gem", "0.99"));
	}

	@After
	public void release() {
		// GooglePay.instance() outlives each test, so it is destroyed after every one.
		GooglePay.instance().onDestroy();
	}

	// A purchase of gem signed with key, held as by a paid store; returns Play's answer.
	Intent paid(String token, PrivateKey key) throws Exception {
		// The token doubles as developerPayload, so a later result shows which purchase came back.
		String json = new JSONObject(Map.of("productId", "gem", "purchaseToken", token, "developerPayload", token)).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		// Signs the very String that is stored and returned, because verification runs over these
		// exact bytes.
		signature.update(json.getBytes());
		String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		// Putting it in held makes the store list it as owned and answer 7 to another buy of gem
		// until it is consumed.
		store.held.put(token, new String[] {"gem", json, signed});
		return new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signed);
	}

	@Test
	public void applicationStartsAnalyticsAndLauncherShowsUnity() {
		// The first analytics line must end with the app id and the channel passed to init.
		assertTrue(ShadowLog.getLogsForTag("TalkingDataGA").get(0).msg.endsWith("YOUR_TALKINGDATA_APP_ID Google"));
		assertTrue(((ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void setupWithoutBillingService() throws Exception {
		// bindService now gives false, so IabHelper reports response 3 with no service.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		GooglePay.instance().Init("");
		await("OnBillingNotSupported", 1);
	}

	@Test
	public void unpaidPurchaseFailsAndNothingStartsBeforeInit() throws Exception {
		// Before Init, no proxy activity is started.
		GooglePay.instance().googlePurchaseProduct("gem", "early");
		assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
		await("OpenIAB UnityPlugin not initialized!", 1);
		init(1, "gem").googlePurchaseProduct("gem", "p");
		UnityProxyActivity proxy = proxy();
		// The cancel makes the helper report -1005, and the finish broadcast then closes the
		// proxy.
		shadowOf(proxy).callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_CANCELED, store.unpaid());
		assertTrue(await("OnPurchaseFailed", 1).contains("-1005"));
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void paidPurchaseSucceedsOnlyWhenSigned() throws Exception {
		init(1, "gem").googlePurchaseProduct("gem", "t1");
		// Signed with the key whose public half went to Init, so it verifies; held being empty
		// afterwards shows it was consumed.
		shadowOf(proxy()).callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_OK, paid("t1", PlayExample.keys.getPrivate()));
		String json = await("OnPurchaseSucceeded", 1);
		assertTrue(json.contains("\"sku\":\"gem\"") && json.contains("\"developerPayload\":\"t1\""));
		assertTrue(store.held.isEmpty());

		PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		GooglePay.instance().googlePurchaseProduct("gem", "t2");
		// Signed with a key Init never saw: Play's code is 0, but verification fails and gives
		// -1003.
		shadowOf(proxy()).callOnActivityResult(GooglePay.RC_REQUEST, Activity.RESULT_OK, paid("t2", other));
		assertTrue(await("OnPurchaseFailed", 1).contains("-1003"));
	}

	@Test
	public void heldPurchaseIsConsumedAfterRequeryAndRestart() throws Exception {
		paid("t3", PlayExample.keys.getPrivate());
		// t3 is held before Init, so the first query already finds it; queryInventory runs a
		// second query, hence await index 2.
		init(1, "gem").queryInventory();
		await(PlayExample.QUERY_DONE, 2);
		GooglePay.instance().onDestroy();
		// Logs survive onDestroy, so after the restart the query end to wait for is the third.
		init(3, "gem").googlePurchaseProduct("gem", "again");
		// No activity result is delivered here, so the success must come from the held t3 and not
		// from the new buy screen.
		proxy();
		assertTrue(await("OnPurchaseSucceeded", 1).contains("\"developerPayload\":\"t3\""));
		assertTrue(store.held.isEmpty());
	}
}
