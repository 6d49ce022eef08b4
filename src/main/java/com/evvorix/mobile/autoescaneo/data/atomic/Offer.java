/*
 * An offer read from the server's JSON; it is Serializable, so it can be kept and passed along
 * until it is shown.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer the server pushes after a basket change, kept until PromoPopUp shows it.
 */
public class Offer implements Serializable {
	private static final long serialVersionUID = 2418839553318706041L;
	private String productCode;
	private String imageUrl;
	private String description;

	/**
	 * "productCode" is required; imageUrl and description default to "".
	 */
	public Offer(JSONObject jsonObject) throws JSONException {
		// A missing productCode throws JSONException, so an offer without one is never built.
		this.productCode = jsonObject.getString("productCode");
		this.imageUrl = jsonObject.optString("imageUrl");
		this.description = jsonObject.optString("description");
	}

	public String getProductCode() {
		return productCode;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDescription() {
		return description;
	}
}
