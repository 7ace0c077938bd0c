// Part of the in-app billing stand-in (Inventory): what an inventory query found, the owned
// purchases and the product listings, by product id.
package jp.valnovel.android.hsb.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** The owned purchase of sku, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** The store's listing of sku, or null when the store has none. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
