/*
 * Validates a RegistrationInformation, reporting the first failing field as a
 * RegistrationEntryError, and hashes strings to MD5 hex. The password-free check runs a fixed
 * chain of tests and returns the first failure or NO_ERROR, using isFutureDate for one step. The
 * full check calls it and then tests the password pair. md5 is independent of both.
 */
package com.evvorix.mobile.autoescaneo.utils;

import android.annotation.SuppressLint;

import com.evvorix.mobile.autoescaneo.data.atomic.RegistrationInformation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegistrationUtils {

    public enum RegistrationEntryError {
        NO_ERROR,
        FIRST_NAME,
        LAST_NAME,
        EMAIL,
        EMAIL_CONFIRM,
        PASSWORD,
        PASSWORD_CONFIRM,
        GENDER,
        BIRTHDAY_EMPTY,
        BIRTHDAY_INCORRECT,
        BIRTHDAY_FORMAT,
        DOCUMENT_TYPE,
        DOCUMENT_NUMBER_EMPTY,
        DOCUMENT_NUMBER_INCORRECT,
        POSTAL_CODE_EMPTY,
        POSTAL_CODE_INCORRECT,
        LOYALTY_CARD,
        CGU,
        MINOR;

        private RegistrationEntryError() {
        }
    }

    @SuppressLint("SimpleDateFormat")
	public static RegistrationEntryError checkRegistrationInformationsValidityWithoutPassword(RegistrationInformation infos) {
        Date currentdate = new Date();
        // Stays 0 when the birthdate is null or fails to parse, which the MINOR test below would
        // read as under age.
        long diff = 0;
        String format = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            if (infos.getBirthdate() != null) {
                Date input = sdf.parse(infos.getBirthdate());
                diff = currentdate.getTime() - input.getTime();
            }//convert your dob to milliseconds
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The first failing test wins, in this order: names, document type, document number,
        // birthdate empty/future/format, email, age, email confirmation, loyalty card, postal
        // code. A name under 2 characters fails unless it is a single non-word character, so "A"
        // gives FIRST_NAME while "-" passes. The name, document number, email, confirmation,
        // loyalty card and postal code values must not be null.
        return ((infos.getFirstName().length() < 2 && !infos.getFirstName().matches("[^\\w]")) ? RegistrationEntryError.FIRST_NAME : (infos.getLastName().length() < 2 && !infos.getLastName().matches("[^\\w]"))
                ? RegistrationEntryError.LAST_NAME
                : ("-1".equals(infos.getDocumentIdType())) ? RegistrationEntryError.DOCUMENT_TYPE
                : (infos.getDocumentIdNumber().length() == 0) ? RegistrationEntryError.DOCUMENT_NUMBER_EMPTY
                : (infos.getBirthdate() == null || infos.getBirthdate().length() == 0) ? RegistrationEntryError.BIRTHDAY_EMPTY
                : isFutureDate(infos.getBirthdate()) ? RegistrationEntryError.BIRTHDAY_INCORRECT
                : !infos.getBirthdate().matches("\\d{2}/\\d{2}/\\d{4}") ? RegistrationEntryError.BIRTHDAY_FORMAT
                : !infos.getEmail().matches("^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+$") ? RegistrationEntryError.EMAIL
                : (diff < Constants.MINOR_AGE_IN_MS) ? RegistrationEntryError.MINOR
                : !infos.getEmailConfirm().equals(infos.getEmail()) ? RegistrationEntryError.EMAIL_CONFIRM
                : (infos.getHasLoyaltyCard().equals("-1"))? RegistrationEntryError.LOYALTY_CARD
                : (infos.getPostalCode().length() == 0) ? RegistrationEntryError.POSTAL_CODE_EMPTY
                : RegistrationEntryError.NO_ERROR);
    }

    public static RegistrationEntryError checkRegistrationInformationsValidity(
            RegistrationInformation infos) {
        RegistrationEntryError error = checkRegistrationInformationsValidityWithoutPassword(infos);
        if (error == RegistrationEntryError.NO_ERROR) {
            // Runs only when every other field passes, so a bad email with a short password
            // reports EMAIL. A 7-character password gives PASSWORD, and a mismatched confirmation
            // gives PASSWORD_CONFIRM.
            error = infos.getPassword().length() < Constants.PASSWORD_MIN_CHARACTER ? RegistrationEntryError.PASSWORD
                : !infos.getPassword().equals(infos.getPasswordConfirm()) ? RegistrationEntryError.PASSWORD_CONFIRM
                : error;
        }
        return error;
    }

    /**
     * True only when the text parses as dd/MM/yyyy to an instant after now; an unparsable text
     * gives false.
     */
    private static boolean isFutureDate(String date) {
        boolean result = false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date birthdate = sdf.parse(date);
            Date currentdate = new Date();
            if (birthdate.after(currentdate))
                result = true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 gives "ff", not "ffffffff".
                // The loop pads single digits, so 0x0A becomes "0a", and the result is always 32
                // hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the runtime lacks MD5; callers then get an empty string instead of an
        // exception.
        return "";
    }
}
