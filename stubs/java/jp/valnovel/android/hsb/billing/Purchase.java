// Part of the in-app billing stand-in (Purchase): one purchase of a product, with the JSON receipt
// the app sends to its server.
package jp.valnovel.android.hsb.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String itemType;
	private final String sku;
	private final String orderId;
	private final String token;
	private final String developerPayload;
	private final String originalJson;

	Purchase(String itemType, String packageName, String sku, String orderId, String token,
			String developerPayload, long purchaseTime) {
		this.itemType = itemType;
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
		this.developerPayload = developerPayload != null ? developerPayload : "";
		try {
			originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", purchaseTime).put("purchaseState", 0)
					.put("developerPayload", this.developerPayload).put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	/** No store signs the receipts of this stand-in, so the signature is empty. */
	public String getSignature() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
