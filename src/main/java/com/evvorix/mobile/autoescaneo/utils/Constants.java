/*
 * Holds shared values as public static fields: a minimum password length, two millisecond spans
 * for an age limit, and string keys and error codes grouped by the WS_PARAM_ and WS_ERROR_
 * prefixes. None of the fields is final, so none is a compile-time constant.
 */
package com.evvorix.mobile.autoescaneo.utils;

/**
 * Several fields here are read as plain values elsewhere, so a value change takes effect wherever
 * they are used.
 */
public class Constants {

    /**
     * Minimum password length, compared with length() in RegistrationUtils: a 7-character password
     * gives PASSWORD, while an 8-character one passes.
     */
    public static int PASSWORD_MIN_CHARACTER = 8;
    /**
     * One year of exactly 365 days, 31,536,000,000 ms, with leap days not counted; the long
     * literals keep this product from overflowing int.
     */
    public static long YEAR_IN_MS = 1000L * 60L * 60L * 24L * 365L;
    /**
     * Eighteen such years, 567,648,000,000 ms; RegistrationUtils reports MINOR when less time than
     * this has passed since the birthdate.
     */
    public static long MINOR_AGE_IN_MS = 18L * YEAR_IN_MS;
    public static String WS_PARAM_EMAIL = "email";
    public static String WS_PARAM_PASSWORD = "password";
    public static String WS_PARAM_TERMINAL_UID = "terminalUniqueId";
    public static String WS_PARAM_PLATFORM = "platform";
    public static String WS_PARAM_LANG = "lang";

    public static String WS_PARAM_LAST_NAME = "lastname";
    public static String WS_PARAM_SECOND_NAME = "secondLastName";
    public static String WS_PARAM_FIRST_NAME = "firstname";
    public static String WS_PARAM_DOCUMENT_ID_TYPE = "idDocumentType";
    public static String WS_PARAM_DOCUMENT_TYPE = "docType";
    public static String WS_PARAM_DOCUMENT_ID_NUMBER = "idDocumentNo";
    public static String WS_PARAM_ID_NUMBER = "idNumber";
    public static String WS_PARAM_BIRTHDATE = "birthDate";
    public static String WS_PARAM_HAS_LOYALTY_CARD = "hasLoyaltyCard";

    public static String WS_PARAM_POSTAL_CODE = "postalCode";

    public static String WS_PARAM_ACCECPT_MARKETING = "acceptMarketingMessage";
    public static String WS_PARAM_ACCECPT_WIFI = "wifiAuth";
    public static String WS_PARAM_ID = "id";

    public static String WS_PARAM_ID_SHOPPER = "idShopper";
    public static String WS_PARAM_SHOPPER_CTX = "shopperCtx";

    public static String WS_ERROR_USER_ALREADY_EXIST = "ACCOUNT_ALREADY_EXISTS";
    public static String WS_ERROR_DOCUMENT_ID_NUMBER = "ID_DOC_NO_ALREADY_IN_USE";
    public static String WS_ERROR_INVALID_DOCUMENT_ID = "INVALID_ID_DOCUMENT_NUMBER";
    public static String WS_ERROR_GENERIC_ERROR = "GENERIC_TEXT_ERROR";
    public static String WS_ERROR_SHOPPER_UNFOUND = "SHOPPER_UNFOUND";
    public static String WS_ERROR_SHOPPER_CTX_EXPIRED = "SHOPPER_CTX_EXPIRED";

    public static String KEY_REAUTENTICATION_USER = "KEY_REAUTENTICATION_USER";

}
