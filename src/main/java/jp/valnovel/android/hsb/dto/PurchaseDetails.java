/*
 * Item offered for purchase, holding its id, name, image, store product id and price as strings,
 * each with a getter and setter.
 */
package jp.valnovel.android.hsb.dto;

public class PurchaseDetails {
	String props_id;
	String props_name;
	String props_image;
	String market_product_id;
	/**
	 * The price is held as a string, so any arithmetic needs parsing first.
	 */
	String props_price;

	public String getProps_id() {
		return props_id;
	}

	public void setProps_id(String props_id) {
		this.props_id = props_id;
	}

	public String getProps_name() {
		return props_name;
	}

	public void setProps_name(String props_name) {
		this.props_name = props_name;
	}

	public String getProps_image() {
		return props_image;
	}

	public void setProps_image(String props_image) {
		this.props_image = props_image;
	}

	public String getMarket_product_id() {
		return market_product_id;
	}

	public void setMarket_product_id(String market_product_id) {
		this.market_product_id = market_product_id;
	}

	public String getProps_price() {
		return props_price;
	}

	public void setProps_price(String props_price) {
		this.props_price = props_price;
	}

}
