/*
 * Stand-in for the Play Store's billing service. It answers unpaid: nothing is owned, and no
 * purchase it lists carries a valid signature. Only a test's own call to own() marks a SKU owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context _context;
	// SKU to purchase token
	private final HashMap<String, String> _owned = new HashMap<String, String>();

	public InAppBillingService(Context context) {
		_context = context;
	}

	public void own(String sku) {
		_owned.put(sku, UUID.randomUUID().toString());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0, whatever the API version or type.
		return 0;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (_owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuation token are ignored: all owned SKUs come in one bundle, with no
		// INAPP_CONTINUATION_TOKEN, where the Play Store pages long lists and lists subscriptions
		// apart.
		ArrayList<String> skus = new ArrayList<String>(_owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : skus) {
			data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
					+ "\",\"purchaseToken\":\"" + _owned.get(sku) + "\"}");
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return _owned.values().remove(purchaseToken) ? 0 : 8;
	}
}
