/*
 * Bridges in-app billing to Unity: a static singleton wraps an IabHelper and reports each outcome
 * as a configurable reply string through UnityHelper. The expected order is init, then
 * setSenderUnityName, setupResponse and addItemType, then startSetup, which queries the inventory
 * by itself once setup succeeds. Owned non-consumable items are reported one by one. Consumable
 * items are consumed one at a time through a queue, and END_INVENTORY is sent once that queue
 * drains. Purchase and consume requests record their SKU in async_skuID, so a finished purchase
 * can still be named when no Purchase comes back.
 */
package jp.galvino.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Inventory;
import jp.galvino.billing.util.Purchase;
import jp.galvino.lib.UnityHelper;

public class BillingUnityInterface {
	
	/**
	 * Request code handed to the purchase flow.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Static, so a tag set through any instance applies to every instance.
	 */
	private static String TAG = "Unity";
	
	/**
	 * Set by init. Each init replaces it with a fresh instance whose helper, queue and reply
	 * strings start over.
	 */
	public static BillingUnityInterface currentInstance;
	
	
	/**
	 * Default reply strings sent to Unity. setupResponse replaces all ten of them at once.
	 */
	private String RESULT_SUPPORT_NOT = "SUPPORT_NOT";
	private String RESULT_SUPPORT_OK = "SUPPORT_OK";
	private String RESULT_FAILED_INVENTORY = "FAILED_INVENTORY";
	private String RESULT_SUCCESS_INVENTORY = "SUCCESS_INVENTORY";
	private String RESULT_END_INVENTORY = "END_INVENTORY";
	private String RESULT_PURCHASE_FAILED = "PURCHASE_FAILED";
	private String RESULT_PURCHASE_SUCCESS = "PURCHASE_SUCCESS";
	
	private String RESULT_PURCHASE_USER_CANCELED = "RESULT_PURCHASE_USER_CANCELED";
	private String RESULT_PURCHASE_ALREADY_OWNED = "RESULT_PURCHASE_ALREADY_OWNED";
	private String ASYNC_OPERATION_FAILED = "ASYNC_OPERATION_FAILED";
	
	/**
	 * Maps a SKU to its consumable flag. SKUs missing here are treated as non-consumable by the
	 * inventory listener.
	 */
	private Map<String,Boolean> _itemTypeList = new HashMap<String, Boolean>();
	
	/**
	 * Purchases waiting to be consumed. The consume listener takes from the front, and failed
	 * items are added back at the end.
	 */
	private ArrayList<Purchase> consumeList = new ArrayList<Purchase>();
	
	Context context;
	Activity act;
	Handler _handler;
	
	
	private UnityHelper _unityHelper;
	
	public BillingUnityInterface(Context context, Activity act, Handler handler) {
		this.context = context;
		this.act = act;
		
		_handler = handler;
		_unityHelper = new UnityHelper(handler);
		
		
	}
	
	
	public static void init(Context context, Activity act, Handler handler) {
		currentInstance = new BillingUnityInterface(context, act, handler);
	}
	

	/**
	 * The first registration of a SKU wins. Later calls with the same id are ignored, so its flag
	 * cannot be changed afterwards.
	 */
	public void addItemType(final String sku_id, final boolean isConsume) {
		if (!_itemTypeList.containsKey(sku_id)) {
			_itemTypeList.put(sku_id, isConsume);
		}
	}
	
	public void setupResponse(final String RESULT_SUPPORT_NOT, final String RESULT_SUPPORT_OK,
			final String RESULT_FAILED_INVENTORY, final String RESULT_SUCCESS_INVENTORY, final String RESULT_END_INVENTORY,
			final String RESULT_PURCHASE_FAILED, final String RESULT_PURCHASE_SUCCESS, final String RESULT_PURCHASE_USER_CANCELED,
			final String RESULT_PURCHASE_ALREADY_OWNED,
			final String ASYNC_OPERATION_FAILED) {
		this.RESULT_SUPPORT_NOT = RESULT_SUPPORT_NOT;
		this.RESULT_SUPPORT_OK = RESULT_SUPPORT_OK;
		this.RESULT_FAILED_INVENTORY = RESULT_FAILED_INVENTORY;
		this.RESULT_SUCCESS_INVENTORY = RESULT_SUCCESS_INVENTORY;
		this.RESULT_END_INVENTORY = RESULT_END_INVENTORY;
		this.RESULT_PURCHASE_FAILED = RESULT_PURCHASE_FAILED;
		this.RESULT_PURCHASE_SUCCESS = RESULT_PURCHASE_SUCCESS;
		this.RESULT_PURCHASE_USER_CANCELED = RESULT_PURCHASE_USER_CANCELED;
		this.RESULT_PURCHASE_ALREADY_OWNED = RESULT_PURCHASE_ALREADY_OWNED;
		this.ASYNC_OPERATION_FAILED = ASYNC_OPERATION_FAILED;
	}
	
	public void notUnity() {
		_unityHelper.notUnity();
	}
	
	
	/**
	 * The debug flag also controls IabHelper logging, but only for helpers built by later
	 * startSetup calls, since it is read there.
	 */
	public void setSenderUnityName(final String sender_name, final boolean is_debug, final String debug_tag) {
		_unityHelper.setName(sender_name, is_debug, debug_tag);
		isDebug = is_debug;
		TAG = debug_tag;
	}
	
	boolean isDebug = false;
	
	
	IabHelper mHelper;
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			DebugLog("アイテム照会終了");
			if (result.isFailure()) {
				DebugLogWarn("アイテム照会失敗 " + result);
				_unityHelper.CallUnity(RESULT_FAILED_INVENTORY);
				return;
			}
			else {
				DebugLog("アイテム照会成功");
				
				// Records whether a consume chain was started. If so, END_INVENTORY comes from the
				// consume listener instead of from this method.
				Boolean isSendConsume = false;
				for (Purchase item: inventory.getAllPurchases()) {
					Boolean isConsume = false;
					String skuID_inInventory = item.getSku();
					if (_itemTypeList.containsKey(skuID_inInventory)) {
						isConsume = _itemTypeList.get(skuID_inInventory);
					}
					
					DebugLog("イベントリ["+skuID_inInventory+"] isConsume="+isConsume);
					
					
					if (!isConsume) {
						_unityHelper.CallUnity(RESULT_SUCCESS_INVENTORY, skuID_inInventory);
					}
					else {
						// consume one item now, queue the rest
						if (!isSendConsume) {
							DebugLog("["+skuID_inInventory+"]を消費する");
							
							// Resets the retry tracking for the new consume chain.
							_consumeTryCount = 0;
							_lastConsumeId = "";
							
							_consume(inventory.getPurchase(skuID_inInventory));
							isSendConsume = true;
						}
						else {
							DebugLog("["+skuID_inInventory+"]を消費リストへ追加");
							
							consumeList.add(inventory.getPurchase(skuID_inInventory));
						}
					}
				}
				
				if (!isSendConsume) {
					_unityHelper.CallUnity(RESULT_END_INVENTORY, "");
				}
			}
		}
	};
	
	/**
	 * Track consecutive consume failures on one SKU.
	 */
	private String _lastConsumeId;
	private int _consumeTryCount;
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			DebugLog("購入完了: " + result + ", purchase: " + purchase);
			
			// A failed flow may return no Purchase, so the SKU saved by purchase() names the item
			// in the reply.
			String skuID= async_skuID;
			if (purchase != null) {
				skuID = purchase.getSku();
			}
			
			if (result.isFailure()) {
				DebugLogWarn("購入エラー: " + result);
				
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					_unityHelper.CallUnity(RESULT_PURCHASE_USER_CANCELED, skuID);
				}
				else if (result.getResponse() == 7) {
					mHelper.handleActivityResult(0, 0, null);
					DebugLog("↑ already owned 戻ってきて、asyncが戻らないのでこちらから解除する。");
					_unityHelper.CallUnity(RESULT_PURCHASE_ALREADY_OWNED, skuID);
				}
				else {
					_unityHelper.CallUnity(RESULT_PURCHASE_FAILED, skuID);
				}
			}
			else {
				DebugLog("購入成功");
				
				_unityHelper.CallUnity(RESULT_PURCHASE_SUCCESS, skuID);
			}
		}
	};
	

	
	/**
	 * SKU of the latest purchase or consume request. The purchase listener falls back to it when
	 * no Purchase is returned.
	 */
	private String async_skuID = "";
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			
			DebugLog("消費終了. Purchase: " + purchase + ", result: " + result.isSuccess());
			
			
			
			if (!result.isSuccess() && purchase != null) {
				
				// requeue the failed item and give up after repeated failures on the same SKU
				consumeList.add(purchase);
				
				// The count rises only on back-to-back failures of the same SKU. For example, SKU
				// A failing repeatedly gives counts 0, 1, … 6, so the seventh failure exceeds 5
				// and stops the chain with FAILED_INVENTORY.
				if (purchase.getSku().equals(_lastConsumeId))
					++_consumeTryCount;
				
				_lastConsumeId = purchase.getSku();
				
				if (_consumeTryCount>5) {
					_unityHelper.CallUnity(RESULT_FAILED_INVENTORY, "");
					return;
				}
			}
			
			// Each finished consume starts the next queued one, so the queue drains one item at a
			// time.
			if (consumeList.size() > 0) {
				_consume(consumeList.get(0));
				consumeList.remove(0);
			}
			else {
				// With the queue empty, END_INVENTORY is posted to the handler after a 100 ms
				// pause on the calling thread.
				try{Thread.sleep(100);} catch(Exception e){};
				_handler.post(new Runnable() {
					public void run() {
						_unityHelper.CallUnity(RESULT_END_INVENTORY, "");
					}
				});
			}
		}
	};
	

	/**
	 * Any earlier helper is disposed first. The key must be non-null and at least 10 characters
	 * long, because the log line takes its first 10 characters outside the try block.
	 */
	public void startSetup(final String public_key) {
		if (mHelper != null) {
			dispose();
		}
		mHelper = new IabHelper(context, public_key);
		mHelper.enableDebugLogging(isDebug, TAG);
		DebugLog("startSetup("+_unityHelper.getSenderName()+", "+public_key.substring(0, 10)+"..., "+isDebug+", "+TAG+")");
		
		DebugLog("セットアップ開始");
		try{
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result)
				{
					
					DebugLog("セットアップ完了レスポンス");
					
					// On failure Unity gets SUPPORT_NOT and no inventory query runs. On success
					// SUPPORT_OK is sent before the query starts.
					if (!result.isSuccess()) {
						DebugLogWarn("支払いセットアップに失敗 " + result);
						_unityHelper.CallUnity(RESULT_SUPPORT_NOT);
						return;
					}
					else {
						_unityHelper.CallUnity(RESULT_SUPPORT_OK);
						DebugLog("セットアップ成功 ");
					}
						
				
					
					inventoryAsync();
				}
			});
		}catch(Exception e)
		{
			DebugLog("セットアップ発行時エラー" + e.toString());
			_unityHelper.CallUnity(ASYNC_OPERATION_FAILED, "");
		}
	}
	
	/**
	 * mHelper is cleared even if dispose throws. Afterwards handleActivityResult returns false,
	 * and the next startSetup builds a new helper.
	 */
	public void dispose () {
		if (mHelper != null) {
			try{
				mHelper.dispose();
			}catch(Exception e)
			{
				DebugLog("Dispose 発行時エラー" + e.toString());
				_unityHelper.CallUnity(ASYNC_OPERATION_FAILED, "");
			}
		}
		mHelper = null;
	}
	
	/**
	 * Without a helper from startSetup the call throws, and the error is reported as
	 * ASYNC_OPERATION_FAILED.
	 */
	void inventoryAsync() {
		try{
			mHelper.queryInventoryAsync(false, mGotInventoryListener);
		}catch(Exception e)
		{
			DebugLog("インベントリ問い合わせ発行時エラー" + e.toString());
			_unityHelper.CallUnity(ASYNC_OPERATION_FAILED, "");
		}
	}
	
	/**
	 * The SKU is saved before launching. If launching throws, including when no helper exists, the
	 * previous SKU is restored and Unity gets ASYNC_OPERATION_FAILED.
	 */
	public void purchase(final String sku_id) {
		String tmpID = async_skuID;
		try{
			async_skuID = sku_id;
			mHelper.launchPurchaseFlow(act, sku_id, RC_REQUEST, mPurchaseFinishedListener);
		}catch(Exception e)
		{
			DebugLog("購入発行時エラー" + e.toString());
			async_skuID = tmpID;
			_unityHelper.CallUnity(ASYNC_OPERATION_FAILED, "");
		}
		
	}

	/**
	 * Uses the same save-and-restore of async_skuID as purchase. A null purchase throws inside the
	 * try and is reported the same way.
	 */
	void _consume(Purchase purchase) {
		String tmpID = async_skuID;
		try{
			async_skuID = purchase.getSku();
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}catch(Exception e)
		{
			DebugLog("消費発行時エラー" + e.toString());
			async_skuID = tmpID;
			_unityHelper.CallUnity(ASYNC_OPERATION_FAILED, "");
		}
	}

	/**
	 * Returns false when no helper exists, so the activity falls back to its default handling.
	 */
	public Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return (mHelper != null) ? mHelper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	/**
	 * Logs only when debug was turned on through setSenderUnityName, under the tag given there, or
	 * under "Unity" by default.
	 */
	public void DebugLog(String msg) {
		if (isDebug)
			Log.d(TAG, msg);
	}
	
	private void DebugLogWarn(String msg) {
		if (isDebug)
			Log.w(TAG, msg);
	}
	
	private void DebugLogError(String msg) {
		if (isDebug)
			Log.e(TAG, msg);
	}
	
}
