/*
 * Holds a shopper's id and the registration details parsed from a server JSON object into a
 * RegistrationInformation, which is created with the field and then filled by the constructor. It
 * is Serializable but not Parcelable.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Shopper implements Serializable {
	private static final long serialVersionUID = 5384124737588996367L;
	protected RegistrationInformation infos = new RegistrationInformation();
	protected String id;

	/**
	 * Every key is required through getString, so any absent field throws JSONException. The
	 * password is set to an empty string rather than read, and the loyalty-card and marketing
	 * flags are kept as strings. The JSON key secondLastName fills the second name.
	 */
	public Shopper(JSONObject jsonObject) throws JSONException {
		this.infos.setEmail(jsonObject.getString("email"));
		this.infos.setFirstName(jsonObject.getString("firstname"));
		this.infos.setSecondName(jsonObject.getString("secondLastName"));
		this.infos.setLastName(jsonObject.getString("lastname"));
		this.infos.setPostalCode(jsonObject.getString("postalCode"));
		this.infos.setDocumentIdType(jsonObject.getString("docType"));
		this.infos.setDocumentIdNumber(jsonObject.getString("idNumber"));
		this.infos.setBirthdate(jsonObject.getString("birthDate"));
		this.infos.setPassword("");
		this.infos.setHasLoyaltyCard(jsonObject.getString("hasLoyaltyCard"));
		this.infos.setAcceptMarketingMessage(jsonObject.getString("acceptMarketingMessage"));
		this.id = jsonObject.getString("id");
	}
	
	public RegistrationInformation getInfos() {
		return this.infos;
	}

	public void setInfos(RegistrationInformation infos) {
		this.infos = infos;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
