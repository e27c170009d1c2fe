/*
 * Binds to the billing service in startSetup, whose connection callback asks whether in-app
 * billing is supported and enables operations only on an OK answer. Inventory queries and consumes
 * reserve the single operation slot through flagStartAsync, then make their blocking service calls
 * in a task posted to the main handler. The purchase flow reserves the same slot and launches the
 * buy screen at once, and only handleActivityResult or dispose ends it. A disconnect or dispose
 * disables operations again.
 */
package jp.galvino.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's In-app Billing version 3 service, reached by binding. One asynchronous
 * operation runs at a time, and only after a successful setup; listeners are called on the main
 * thread once their operation has ended, so that a listener may start the next one. Every
 * purchase must verify against the public key before it is handed on.
 */
public class IabHelper {
	/**
	 * The only code treated as success: setup and IabResult.isSuccess both compare against it, and
	 * getResponseCode returns it when a bundle carries no code.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// Our own codes, for failures that the service does not name.
	public static final int IABHELPER_NO_SERVICE = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Reported for RESULT_CANCELED whatever the result intent holds, even null.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Non-empty while more pages of owned purchases remain; queryPurchases sends it back to fetch
	 * the next page.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context _context;
	private final String _publicKey;
	/**
	 * Listeners for a failed bind, for inventory queries and for consumes run through this, after
	 * the call that started them has returned.
	 */
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	private boolean _debugLog;
	private String _debugTag = "IabHelper";

	private ServiceConnection _serviceConn;
	private IInAppBillingService _service;
	/**
	 * True only after isBillingSupported answered OK; a disconnect or dispose sets it false, and
	 * flagStartAsync refuses every operation while it is false.
	 */
	private boolean _setupDone;
	// The pending operation, or null.
	private String _asyncOperation;
	private int _requestCode;
	/**
	 * Non-null exactly while a purchase flow is pending; handleActivityResult treats null as no
	 * flow.
	 */
	private OnIabPurchaseFinishedListener _purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Binding and unbinding both use this application context, so dispose unbinds from the
		// context that bound.
		_context = context.getApplicationContext();
		_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		_debugLog = enable;
		_debugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_service = IInAppBillingService.Stub.asInterface(binder);
				int response = IABHELPER_NO_SERVICE;
				try {
					if (_service != null)
						response = _service.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					logDebug("isBillingSupported: " + e);
				}
				// Any other code, such as NO_SERVICE from a failed call, leaves setup undone, so
				// later operations throw.
				_setupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
				_setupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!_context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE)) {
			// Nulled so that dispose does not unbind a connection that was never bound.
			_serviceConn = null;
			// Posted so that the listener runs after startSetup returns, just as it does when the
			// connection callback arrives later.
			_mainHandler.post(new Runnable() {
				public void run() {
					listener.onIabSetupFinished(new IabResult(IABHELPER_NO_SERVICE, "Billing service unavailable"));
				}
			});
		}
	}

	public void dispose() {
		if (_serviceConn != null)
			_context.unbindService(_serviceConn);
		_serviceConn = null;
		_service = null;
		_setupDone = false;
		// With the listener gone, a later handleActivityResult returns false even for a flow
		// launched before dispose.
		_asyncOperation = null;
		_purchaseListener = null;
	}

	/**
	 * Lists the owned items. SKU details are not fetched, whatever querySkuDetails says.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// Throws before anything is posted when setup is not done or another operation is running,
		// so the listener is never called in that case.
		final IInAppBillingService service = flagStartAsync("refresh inventory");
		_mainHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				int response = queryPurchases(service, inventory);
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(response, "Inventory refresh"), inventory);
			}
		});
	}

	/**
	 * Returns OK or the first failing code. Purchases verified before a failure stay in the
	 * inventory, which the listener still receives.
	 */
	private int queryPurchases(IInAppBillingService service, Inventory inventory) {
		String continuationToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return response;
				ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// The item list is only checked for presence, since each SKU comes from the
				// purchase data itself. The two other lists must pair one signature with each data
				// entry.
				if (owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST) == null || dataList == null
						|| signatureList == null || signatureList.size() != dataList.size())
					return IABHELPER_BAD_RESPONSE;
				for (int i = 0; i < dataList.size(); i++) {
					// A single purchase that fails verification fails the whole query; with a key
					// that does not parse, any owned item causes this.
					Purchase purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
					if (purchase == null)
						return IABHELPER_VERIFICATION_FAILED;
					inventory.addPurchase(purchase);
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuationToken));
		} catch (RemoteException e) {
			return IABHELPER_NO_SERVICE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * When the service refuses the buy intent, the listener is told at once and the flow stays
	 * pending until handleActivityResult is called.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Throws IllegalStateException when billing is not set up or is busy, before the request
		// code and listener are stored.
		IInAppBillingService service = flagStartAsync("launchPurchaseFlow");
		_requestCode = requestCode;
		_purchaseListener = listener;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// The listener is told synchronously here, unlike the posted listeners of the
				// other operations.
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// The result reaches the activity's onActivityResult, which has to pass it to
			// handleActivityResult for the flow to end.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			endPurchaseFlow();
			// A failed service call becomes NO_SERVICE; a buy screen that could not be sent
			// becomes SEND_INTENT_FAILED.
			int response = e instanceof RemoteException ? IABHELPER_NO_SERVICE : IABHELPER_SEND_INTENT_FAILED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase flow of " + sku + ": " + e), null);
		}
	}

	/**
	 * Ends a pending purchase flow whatever the request code. Returns false when no flow was
	 * pending or the request code is not the flow's, else true once the listener is told.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Read first, because endPurchaseFlow nulls the field.
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		if (listener == null)
			return false;
		endPurchaseFlow();
		if (requestCode != _requestCode)
			return false;

		int response;
		if (resultCode == Activity.RESULT_CANCELED)
			response = IABHELPER_USER_CANCELLED;
		else
			response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			purchase = verifiedPurchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
			if (purchase == null)
				response = IABHELPER_VERIFICATION_FAILED;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = flagStartAsync("consume");
		_mainHandler.post(new Runnable() {
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_NO_SERVICE;
				}
				flagEndAsync();
				listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
			}
		});
	}

	/**
	 * A Purchase made from the data, or null when the data does not verify against its signature
	 * or is not a purchase.
	 */
	private Purchase verifiedPurchase(String data, String signature) {
		// A null data or signature fails here, before verify, which needs both.
		if (data == null || signature == null || !verify(data, signature)) {
			logDebug("Signature verification failed: " + data);
			return null;
		}
		try {
			// Data lacking productId or purchaseToken throws here and is treated as not a
			// purchase.
			return new Purchase(data);
		} catch (JSONException e) {
			logDebug("Not a purchase: " + data);
			return null;
		}
	}

	private boolean verify(String data, String signature) {
		try {
			// The signature covers the UTF-8 bytes of the JSON exactly as received; the key is
			// decoded from its base64 X.509 form on every call.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT))));
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A key or signature that does not parse verifies nothing.
			return false;
		}
	}

	/**
	 * Accepts the code as any Number: for example, an Integer or Long 7 gives 7, while a String
	 * "0" gives BAD_RESPONSE.
	 */
	private static int getResponseCode(Bundle bundle) {
		if (bundle == null)
			return IABHELPER_BAD_RESPONSE;
		Object code = bundle.get(RESPONSE_CODE);
		// The service leaves the code out when it means OK.
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private IInAppBillingService flagStartAsync(String operation) {
		if (!_setupDone)
			throw new IllegalStateException("Billing is not set up: can't " + operation);
		if (_asyncOperation != null)
			throw new IllegalStateException("Can't " + operation + " while " + _asyncOperation + " is in progress");
		// The name is kept for the refusal message, for example "Can't consume while
		// launchPurchaseFlow is in progress".
		_asyncOperation = operation;
		logDebug("Starting " + operation);
		return _service;
	}

	private void flagEndAsync() {
		logDebug("Ending " + _asyncOperation);
		_asyncOperation = null;
	}

	/**
	 * Both the failed-launch path and handleActivityResult use this, so each clears the listener
	 * and frees the operation slot.
	 */
	private void endPurchaseFlow() {
		_purchaseListener = null;
		flagEndAsync();
	}

	private void logDebug(String msg) {
		if (_debugLog)
			Log.d(_debugTag, msg);
	}
}
