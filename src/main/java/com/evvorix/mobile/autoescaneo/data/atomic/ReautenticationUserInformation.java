/*
 * Carries the profile fields of a customer who must register again, from the server's JSON error
 * to the registration screen through a Parcel. Every field is a string, including the birthdate
 * and the card number, and each getter returns its field unchanged.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Data the server already holds for a customer who has to register again (the "alcampoCustomer"
 * object of a CONNECT_SHOPPER error). Missing keys and JSON nulls read as the text "null", which
 * RegistrationActivity skips.
 */
public class ReautenticationUserInformation implements Parcelable {
	private String email;
	private String password;
	private String name;
	private String lastName1;
	private String lastName2;
	private String documentType;
	private String documentNumber;
	private String birthdate;
	private String postalCode;
	private String alcampoCard;
	/**
	 * Parcelable requires CREATOR so the receiving side can rebuild the object.
	 */
	public static final Parcelable.Creator<ReautenticationUserInformation> CREATOR = new Parcelable.Creator<ReautenticationUserInformation>() {
		@Override
		public ReautenticationUserInformation createFromParcel(Parcel in) {
			return new ReautenticationUserInformation(in);
		}

		@Override
		public ReautenticationUserInformation[] newArray(int size) {
			return new ReautenticationUserInformation[size];
		}
	};

	/**
	 * Reads the ten strings in exactly the order writeToParcel writes them. Adding, removing or
	 * moving a field needs the same change in both methods, or the later fields take the wrong
	 * values.
	 */
	public ReautenticationUserInformation(Parcel in) {
		this.email = in.readString();
		this.password = in.readString();
		this.name = in.readString();
		this.lastName1 = in.readString();
		this.lastName2 = in.readString();
		this.documentType = in.readString();
		this.documentNumber = in.readString();
		this.birthdate = in.readString();
		this.postalCode = in.readString();
		this.alcampoCard = in.readString();
	}

	public ReautenticationUserInformation(JSONObject jsonObject) {
		// The "null" fallback makes a missing key look the same as a JSON null, so callers need
		// only one test per field.
		this.email = jsonObject.optString("email", "null");
		this.password = jsonObject.optString("password", "null");
		this.name = jsonObject.optString("name", "null");
		this.lastName1 = jsonObject.optString("lastName1", "null");
		this.lastName2 = jsonObject.optString("lastName2", "null");
		this.documentType = jsonObject.optString("documentType", "null");
		this.documentNumber = jsonObject.optString("documentNumber", "null");
		this.birthdate = jsonObject.optString("birthdate", "null");
		this.postalCode = jsonObject.optString("postalCode", "null");
		this.alcampoCard = jsonObject.optString("alcampoCard", "null");
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getName() {
		return name;
	}

	public String getLastName1() {
		return lastName1;
	}

	public String getLastName2() {
		return lastName2;
	}

	public String getDocumentType() {
		return documentType;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getAlcampoCard() {
		return alcampoCard;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// writeString also carries a null field through the parcel as null.
		dest.writeString(this.email);
		dest.writeString(this.password);
		dest.writeString(this.name);
		dest.writeString(this.lastName1);
		dest.writeString(this.lastName2);
		dest.writeString(this.documentType);
		dest.writeString(this.documentNumber);
		dest.writeString(this.birthdate);
		dest.writeString(this.postalCode);
		dest.writeString(this.alcampoCard);
	}
}
