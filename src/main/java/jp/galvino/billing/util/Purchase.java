package jp.galvino.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it in JSON. Only IabHelper makes one, once its
 * signature has verified.
 */
public class Purchase {
	private final String _originalJson;
	private final String _sku;
	private final String _token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		_originalJson = json;
		_sku = o.getString("productId");
		_token = o.getString("purchaseToken");
	}

	public String getSku() { return _sku; }
	String getToken() { return _token; }

	@Override
	public String toString() {
		return "PurchaseInfo:" + _originalJson;
	}
}
