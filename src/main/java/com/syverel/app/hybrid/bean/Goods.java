package com.syverel.app.hybrid.bean;

/**
 * A goods item as the server sends it (Gson bean: the fields are named as the JSON keys).
 */
public class Goods {
	/**
	 * Set only by Gson through reflection, with no setters. Every value, price too, stays the
	 * string sent in the JSON.
	 */
	private String id;
	private String title;
	private String pic_url;
	private String click_url;
	private String price;
	private String coupon_price;
	private String is_new;// "1" = new
	private String shop_type;// "B" = Tmall

	public String getTitle() {
		return title;
	}

	public String getPic_url() {
		return pic_url;
	}

	public String getClick_url() {
		return click_url;
	}

	public String getPrice() {
		return price;
	}

	public String getCoupon_price() {
		return coupon_price;
	}

	public String getIs_new() {
		return is_new;
	}

	public String getShop_type() {
		return shop_type;
	}
}
