// Part of the in-app billing stand-in (SkuDetails): the store's listing of one product.
package jp.valnovel.android.hsb.billing;

public class SkuDetails {

	private final String itemType;
	private final String sku;
	private final String title;
	private final String price;
	private final String description;

	public SkuDetails(String itemType, String sku, String title, String price, String description) {
		this.itemType = itemType;
		this.sku = sku;
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
