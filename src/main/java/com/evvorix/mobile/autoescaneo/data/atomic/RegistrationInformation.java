/*
 * Holds the registration and settings form's fields as strings, with getters and setters that
 * store and return exactly what they are given, with no checks or trimming. Every field starts
 * null except hasLoyaltyCard, so a new instance reads as "no choice" for the card but null for the
 * other two flags. Being Serializable, an instance can be written with Java object serialization
 * and read back whole.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import java.io.Serializable;

/**
 * What the registration and settings form holds for a shopper. Flags are "1", "0", or "-1" for no
 * choice; documentIdType is the 1-based index of the document type.
 */
public class RegistrationInformation implements Serializable {
	/**
	 * Fixed so that bytes written by object serialization still read back after the class is
	 * recompiled; changing it makes older serialized copies fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -3379428130101539474L;
	private String email;
	private String emailConfirm;
	/**
	 * Kept exactly as given to the setter; nothing in this class hashes or hides it.
	 */
	private String password;
	private String passwordConfirm;
	private String firstName;
	private String secondName;
	private String lastName;
	private String documentIdType;
	private String documentIdNumber;
	private String birthdate;
	private String postalCode;
	/**
	 * The only field with a default, so code testing this flag for "-1" sees no choice on a fresh
	 * form, while the other two flags stay null until a setter runs.
	 */
	private String hasLoyaltyCard = "-1";
	private String acceptMarketingMessage;
	private String acceptWifiMessage;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailConfirm() {
		return emailConfirm;
	}

	public void setEmailConfirm(String emailConfirm) {
		this.emailConfirm = emailConfirm;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordConfirm() {
		return passwordConfirm;
	}

	public void setPasswordConfirm(String passwordConfirm) {
		this.passwordConfirm = passwordConfirm;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSecondName() {
		return secondName;
	}

	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDocumentIdType() {
		return documentIdType;
	}

	public void setDocumentIdType(String documentIdType) {
		this.documentIdType = documentIdType;
	}

	public String getDocumentIdNumber() {
		return documentIdNumber;
	}

	public void setDocumentIdNumber(String documentIdNumber) {
		this.documentIdNumber = documentIdNumber;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getHasLoyaltyCard() {
		return hasLoyaltyCard;
	}

	public void setHasLoyaltyCard(String hasLoyaltyCard) {
		this.hasLoyaltyCard = hasLoyaltyCard;
	}

	public String getAcceptMarketingMessage() {
		return acceptMarketingMessage;
	}

	public void setAcceptMarketingMessage(String acceptMarketingMessage) {
		this.acceptMarketingMessage = acceptMarketingMessage;
	}

	public String getAcceptWifiMessage() {
		return acceptWifiMessage;
	}

	public void setAcceptWifiMessage(String acceptWifiMessage) {
		this.acceptWifiMessage = acceptWifiMessage;
	}
}
