package jp.galvino.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the billing service lists as owned, each verified, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> _purchases = new LinkedHashMap<String, Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(_purchases.values());
	}

	public Purchase getPurchase(String sku) {
		return _purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		_purchases.put(purchase.getSku(), purchase);
	}
}
