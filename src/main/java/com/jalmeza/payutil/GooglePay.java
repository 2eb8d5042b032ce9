/*
 * Bridges Unity game code to Google Play in-app billing. A single shared instance sets up an
 * IabHelper and also binds the billing service directly. It queries owned items for the registered
 * SKUs, launches purchases through a proxy activity, consumes finished purchases and reports each
 * outcome to a Unity object by name. Init must run first, since it captures the activity and
 * creates the helper that purchase launches check. Owned but unconsumed purchases are kept in
 * unconsumedMap by SKU, and several boolean flags steer a retry that re-initializes everything.
 */
package com.jalmeza.payutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.jalmeza.gamepay.util.IabHelper;
import com.jalmeza.gamepay.util.IabHelper.IabAsyncInProgressException;
import com.jalmeza.gamepay.util.IabResult;
import com.jalmeza.gamepay.util.Inventory;
import com.jalmeza.gamepay.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class GooglePay {
	// The helper object
	public IabHelper mHelper;
	// (arbitrary) request code for the purchase flow
	public static final int RC_REQUEST = 10001;
	// Debug tag, for logging
	private String Tag = "GooglePayToUnity";
	// Does the user have the premium upgrade?
	boolean mIsPremium = false;
	// UnityScriptObj
	private String ScriptObj = "OpenIABEventManager";
	// SkuKey
	private String m_SkuKey = "";
	// Google Play public key
	String base64EncodedPublicKey = "";
	/**
	 * Set from UnityPlayer.currentActivity in Init and handed to the IabHelper; the other calls
	 * read UnityPlayer.currentActivity directly.
	 */
	private Activity mGooglePayActivity;
	/**
	 * Cleared in onDestroy, so the next instance() call builds a fresh object with empty
	 * collections and reset flags.
	 */
	private static GooglePay _instance = null;
	// 未消耗的订单
	private Map<String, Purchase> unconsumedMap = new HashMap<String, Purchase>();
	// 商品列表
	private List<String> skuKeyList = new ArrayList<String>();
	// 是否第一次初始化
	private boolean isFirstInit = false;
	// 是否为第二次初始化
	private boolean isSecondInit = false;
	/**
	 * Raw billing service binding, used directly for the consume calls and getPurchases; it stays
	 * null until the asynchronous bind completes.
	 */
	private IInAppBillingService mService;
	private BroadcastReceiver broadcastReceiver;
	// 购买失败的回复
	private String purchaseResString;
	// 是否正常返回查询订单的集合
	private boolean isQuerySuccess;
	// 连接状态
	private boolean isConnectNet = false;

	/**
	 * Returns the shared instance, creating it on first use or after onDestroy has cleared it.
	 */
	public static GooglePay instance() {
		if (_instance == null) {
			_instance = new GooglePay();
		}
		return _instance;
	}

	/**
	 * name and value are ignored, and a repeated key is skipped, so adding the same SKU twice
	 * leaves one entry. Keys added after setup has finished are only queried on the next
	 * queryInventory call.
	 */
	public void addKeyToList(String key, String name, String value){
		
		if(!skuKeyList.contains(key))
		{
			skuKeyList.add(key);
		}
	}
	
	
	/**
	 * The bind is asynchronous: mService is filled only when onServiceConnected runs, and is
	 * nulled again on disconnect.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
                        	
		}
	};

	/**
	 * The helper must exist before startSetup uses it, and booleanInit resets the flags before the
	 * asynchronous setup callback can read them. The purchase listener also calls this again to
	 * rebuild everything on its retry path.
	 */
	public void Init(String key) {

		mGooglePayActivity = UnityPlayer.currentActivity;
		base64EncodedPublicKey = key;

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mGooglePayActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);
		// Clears failure text left over from an earlier purchase.
		purchaseResString = "";
		bindServiceIntent();
		booleanInit();
		startSetup();

	}

	// 绑定支付服务
	private void bindServiceIntent() {
		
		// 绑定用户内购买买服务
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes the bind explicit.
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later in mServiceConn.
		UnityPlayer.currentActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

	}

	// 初始化
	private void booleanInit() {
		isFirstInit = true;
		isQuerySuccess = false;
		isConnectNet = false;
	}

	// 销毁
	public void onDestroy() {
		if (mHelper != null)

		{
			try {
				// dispose can throw while an async helper operation is running; the exception is
				// only printed and the reference is dropped anyway.
				mHelper.dispose();
			} catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		mHelper = null;
		_instance = null;
		try {
			// unregisterReceiver throws if the receiver was never registered, so the exception is
			// caught and logged.
			UnityPlayer.currentActivity.unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			Log.d(Tag, "destroyBroadcasts exception:\n" + e.getMessage());
		}
		unconsumedMap.clear();
		boolValueInit();
		// Unbinds only while mService is set, that is, after a connection has been made.
		if (mService != null) {
			UnityPlayer.currentActivity.unbindService(mServiceConn);
		}
	}

	// 销毁时初始化
	private void boolValueInit() {
		isFirstInit = false;
		isQuerySuccess = false;
		isConnectNet = false;
	}

	// 重新查询订单
	public void queryInventory() {
		// Reruns the full helper setup, whose callback queries inventory again through
		// mQueryFinishedListener.
		startSetup();
	}

	// 购买商品的监听器
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,Purchase info) {

			// ACTION_FINISH is broadcast on every outcome before the result is inspected.
			UnityPlayer.currentActivity.sendBroadcast(new Intent(ACTION_FINISH));
			if (result.isFailure()) {

				// Here the inventory is queried again through mQueryNextListener. That listener
				// consumes the SKU if it turns out to be owned, then sends OnPurchaseFailed with
				// the text stored here.
				if (result.getResponse() == -1005) {
					try {

						mHelper.queryInventoryAsync(true, skuKeyList, null,
								mQueryNextListener);
						purchaseResString  =result.toString();
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
					}
				}

				else {
					// Response 7, with nothing stored and isConnectNet still false, triggers a
					// full re-init with isSecondInit set. Once mQueryFinishedListener finds an
					// owned item it sets isConnectNet. A later 7 then falls through to consuming
					// the stored purchase instead of re-initializing again.
					if (result.getResponse() == 7) {
						UnityPlayer.currentActivity.sendBroadcast(new Intent(ACTION_FINISH));
						if (unconsumedMap.size() == 0 && !isConnectNet) {
							isSecondInit = true;
							Init(base64EncodedPublicKey);
							return;
						}
					}
					// Otherwise a stored purchase for the SKU being bought is consumed and
					// reported as a success; with none stored, the failure text goes to Unity.
					if (unconsumedMap.size() > 0 && unconsumedMap.containsKey(m_SkuKey))
						tryToConsumePurchase(unconsumedMap.get(m_SkuKey));
					else
						SendInfoToUnity(ScriptObj, "OnPurchaseFailed", result.toString());
				}
			}

			else {
				getPurchasesInfo(info);
				// On success the purchase is consumed at once; only an OK consume result is
				// reported to Unity.
				tryToConsumePurchase(info);

			}
		}
	};

	// 获得购买的集合信息
	private void getPurchasesInfo(Purchase info) {
		Bundle ownedItems;
		try {
			// The response Bundle carries parallel lists of SKUs, purchase data and signatures.
			ownedItems = mService.getPurchases(3, info.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			Log.i(Tag, "拥有的   response  =" + response);
			if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  signatureList =
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				// The three lists are read at the same index, relying on them having equal length.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);
				}

			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}


	}

	// 出来购买商品
	private void tryToConsumePurchase(Purchase info) {
		try {
			// 内购商品重新获得时，消耗掉消息
			int response =
					mService.consumePurchase(3, info.getPackageName(), info.getToken());
			trySendInfoToUnity(response, info);
		} catch (RemoteException e) {
			e.printStackTrace();
			SendInfoToUnity(ScriptObj, "OnConsumePurchaseFailed", e.toString());
		}
	}

	/**
	 * Only an OK response does anything; any other code sends nothing to Unity. On success it
	 * removes the stored entry keyed by m_SkuKey, clears the current SKU and failure text, and
	 * sets isConnectNet so a later response 7 won't re-initialize.
	 */
	private void trySendInfoToUnity(int response,Purchase info) {
		if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
			// 购买成功
			String result = infoToJson(info);
			// An empty string means infoToJson failed to serialize the purchase.
			if (result.isEmpty())
				SendInfoToUnity(ScriptObj, "OnPurchaseFailed",
						"OnPurchaseFailed");
			else {
			
				SendInfoToUnity(ScriptObj, "OnPurchaseSucceeded", result);
		
				removeFromMap(unconsumedMap, m_SkuKey);
				m_SkuKey = "";
				isConnectNet = true;
				purchaseResString = "";
				mIsPremium = false;
			}

		}
	}

	// 查询订单监听器
	IabHelper.QueryInventoryFinishedListener mGetInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		// Reports only failures; a successful query sends nothing.
		@Override
		public void onQueryInventoryFinished(IabResult result,Inventory inv) {
			if (result.isFailure()) {
				SendInfoToUnity(ScriptObj, "OnQueryInventoryFailed", result.getMessage());
			}
		}

	};

	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// Startup inventory callback. Each owned SKU from skuKeyList is stored in unconsumedMap
		// without being consumed, so a later purchase of that SKU can consume the stored purchase.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {

			Log.i(Tag, "去查询可用于购买的物品");
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}
			Log.i(Tag, " 结果是否 = " + result.isFailure());
			
			if (result.isFailure()) {
				isQuerySuccess  =false;
				SendInfoToUnity(ScriptObj, "OnQueryInventoryFailed",
						result.getMessage());
			} else {

				for (int i = 0; i < skuKeyList.size(); i++) {
					inv.getSkuDetails(skuKeyList.get(i)).getPrice();
					// mIsPremium ends up holding the result for the last SKU in the list.
					mIsPremium = inv.hasPurchase(skuKeyList.get(i));
					if (mIsPremium) {
						
						String key = skuKeyList.get(i);
						Purchase purchase = inv.getPurchase(key);
						addToMap(unconsumedMap,key,purchase);
						// During a re-init triggered by response 7, the first owned item found
						// clears isSecondInit and sets isConnectNet.
						if(isSecondInit)
						{
							if(unconsumedMap.size()>0)
							{
								isSecondInit = false;
								isConnectNet  =true;
							}
						}
						
					}

				}
			}

		}
	};

	// 查询订单监听器
	IabHelper.QueryInventoryFinishedListener mQueryNextListener = new IabHelper.QueryInventoryFinishedListener() {
		// Only the SKU currently being bought is checked; if owned, it is stored and consumed
		// immediately.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {

			if (mHelper == null) {
				return;
			}
			if (result.isFailure()) {
				isQuerySuccess  =false;
				SendInfoToUnity(ScriptObj, "OnQueryInventoryFailed",
						result.getMessage());
			} else {

				for (int i = 0; i < skuKeyList.size(); i++) {
					
					if (skuKeyList.get(i).equals(m_SkuKey)) {
						
						mIsPremium = inv
								.hasPurchase(skuKeyList.get(i));
						if (mIsPremium) {
							
							Purchase nextPurchase = inv
									.getPurchase(skuKeyList.get(i));
							addToMap(unconsumedMap,skuKeyList.get(i),nextPurchase);

							try
							{
							int response = mService.consumePurchase(3,
										nextPurchase.getPackageName(),
										nextPurchase.getToken());
								trySendInfoToUnity(response, nextPurchase);
							} catch (RemoteException e) {
	
								e.printStackTrace();
							}
							
						}
					}
					

				}
                // Sent after every successful query, even when the loop has already consumed the
                // item and reported OnPurchaseSucceeded.
                SendInfoToUnity(ScriptObj, "OnPurchaseFailed",
						purchaseResString);
			}

		}
	};

	/**
	 * Broadcast by the purchase listener whenever a purchase flow returns.
	 */
	static final String ACTION_FINISH = "com.jalmeza.payutil.ACTION_FINISH";

	// 连接商店之后，查询订单
	private void startSetup() {
		// Setup is asynchronous; inventory is queried only inside this callback, after success.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					SendInfoToUnity(ScriptObj, "OnBillingNotSupported",
							result.toString());
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				else {
					if (mHelper == null) {
						SendInfoToUnity(ScriptObj, "OnBillingNotSupported",
								result.toString());
						return;
					}
					Log.i(Tag, "Hooray, IAB is fully set up! ="
							+ skuKeyList.size());
					// 商品列表

					try {
						// The first argument requests SKU details along with purchases, for the
						// SKUs in skuKeyList.
						mHelper.queryInventoryAsync(true, skuKeyList,
								null, mQueryFinishedListener);
					} catch (IabAsyncInProgressException e) {
						// If another helper operation is running, the query is skipped with only a
						// stack trace.
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 启动代理Activity
	public void googlePurchaseProduct(String skuKey, String devicePayload) {
		// The listeners treat this SKU as the current purchase until a successful consume clears
		// it.
		m_SkuKey = skuKey;

		startProxyPurchaseActivity(m_SkuKey, true, devicePayload);
	}

	// 启动代理Activity
	private void startProxyPurchaseActivity(String sku, boolean inapp,
			String developerPayload) {
		// mHelper is null before Init and after onDestroy, so no purchase is launched then.
		if (mHelper == null) {
			Log.e("OpenIAB-UnityPlugin", "OpenIAB UnityPlugin not initialized!");
			return;
		}

		// Raised before every launch; nothing in this class lowers it.
		sendRequest = true;
		Intent i = new Intent(UnityPlayer.currentActivity,
				UnityProxyActivity.class);
		i.putExtra("sku", sku);
		i.putExtra("inapp", inapp);
		i.putExtra("developerPayload", developerPayload);
		UnityPlayer.currentActivity.startActivity(i);
	}

	/**
	 * On failure, Unity is first sent OnConsumePurchaseFailed; callers then treat the empty result
	 * as a failure and send OnPurchaseFailed as well.
	 */
	private String infoToJson(Purchase info) {
		String result = "";
		try {
			result = purchaseToJson(info);
		} catch (JSONException e) {
			UnityPlayer.UnitySendMessage("OpenIABEventManager",
					"OnConsumePurchaseFailed", "Couldn't serialize the purchase");
			result = "";
		}
		return result;
	}

	static public boolean sendRequest = false;

	// 添加到Map（已存在则不覆盖）
	private Map<String, Purchase> addToMap(
			Map<String, Purchase> map, String key, Purchase value) {

		// An existing entry is never overwritten, so the first purchase stored for a SKU stays
		// until it is removed.
		if (map.containsKey(key)) {
			return map;
		} else {
			map.put(key, value);
		}

		return map;

	}

	// 从Map中取出
	private Map<String, Purchase> removeFromMap(
			Map<String, Purchase> map, String key) {
		// Removing a missing key does nothing; the same map is returned either way.
		if (map.containsKey(key)) {
			
			map.remove(key);
		} else {
			return map;
		}

		return map;
	}

	// 消耗
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase,IabResult result) {
			// The purchase is stored before the result is checked, so even a successful consume
			// leaves it in unconsumedMap.
			addToMap(unconsumedMap, purchase.getSku(), purchase);
			if (mHelper == null) {
				return;
			}
			if (result.isSuccess()) {
				String _json = infoToJson(purchase);
				if (_json.isEmpty())
					SendInfoToUnity(ScriptObj, "OnPurchaseFailed",
							"OnPurchaseFailed");
				else {

					SendInfoToUnity(ScriptObj, "OnConsumePurchaseSucceeded",
							_json);
				}
			} else {
				SendInfoToUnity(ScriptObj, "OnConsumePurchaseFailed",
						result.getMessage());
			}
		}

	};

	/**
	 * Exposes mPurchaseFinishedListener, the only way into the purchase-result handling.
	 */
	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
		return mPurchaseFinishedListener;
	}

	private String purchaseToJson(Purchase purchase) throws JSONException {
		// Builds one flat JSON object with the purchase fields under fixed key names, such as
		// itemType, sku and token.
		JSONStringer js = new JSONStringer().object().key("itemType")
				.value(purchase.getItemType()).key("orderId")
				.value(purchase.getOrderId()).key("packageName")
				.value(purchase.getPackageName()).key("sku")
				.value(purchase.getSku()).key("purchaseTime")
				.value(purchase.getPurchaseTime()).key("purchaseState")
				.value(purchase.getPurchaseState()).key("developerPayload")
				.value(purchase.getDeveloperPayload()).key("token")
				.value(purchase.getToken()).key("originalJson")
				.value(purchase.getOriginalJson()).key("signature")
				.value(purchase.getSignature()).key("appstoreName")
				.value(purchase.getAppstoreName()).endObject();

		return js.toString();
	}

	private boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	private void SendInfoToUnity(String objName, String functionName,
			String message) {
		// Every message to Unity goes by object name and method name, with a single string
		// argument.
		UnityPlayer.UnitySendMessage(objName, functionName, message);
	}

	private void complain(String message) {
	
		Log.e(Tag, "********Error******:" + message);
		alert(message);
	}

	private void alert(String message) {
		// Builds and shows a dialog on the current activity, so it must run on the UI thread.
		AlertDialog.Builder bld = new AlertDialog.Builder(
				UnityPlayer.currentActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		
		Log.d(Tag, "Showing alert dialog: " + message);
		bld.create().show();
	}
}
