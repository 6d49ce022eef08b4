/*
 * Form view for registration details: it fills its fields from a RegistrationInformation, lets the
 * user pick a document type, a loyalty-card answer and a birthdate through dialogs, and reads
 * everything back into a new RegistrationInformation. The list dialogs write the chosen position
 * into documentTypeSelected or hasCardReponseSelected, and getUserInformations turns those
 * positions into stored codes. That shared field state is what carries the choices from the
 * dialogs to the getter. The birthdate travels as the button's text, formatted by the date dialog.
 * The option arrays and click listeners are set up by the two-argument constructor, and the other
 * methods rely on them.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.atomic.RegistrationInformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegistrationInformationLayout extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * Holds the last information set from outside or built by getUserInformations; the getter
	 * replaces it on each call rather than reading from it.
	 */
	protected RegistrationInformation userInformations;

	/**
	 * Option lists for the two list dialogs; a dialog position indexes straight into them.
	 */
	protected String[] documentType;
	protected String[] hasCardReponse;
	/**
	 * Chosen position in documentType, or -1 when none; the stored document type code is this plus
	 * one.
	 */
	int documentTypeSelected;
	/**
	 * Chosen position in hasCardReponse: 1 means yes and 2 means no, while 0 (the blank entry) and
	 * -1 (nothing chosen) both read back as "-1".
	 */
	int hasCardReponseSelected;
	/**
	 * Array and button of the list dialog last opened; its item listener reads these, so each new
	 * dialog replaces them.
	 */
	private String[] listObject;
	private Button selectedButton;
	/**
	 * Date confirmed in the birthdate dialog, used to preset the picker; it stays null until the
	 * user confirms a date there, even when the button already shows one from
	 * setWithUerInformation.
	 */
	protected Date dateSelected;

	public RegistrationInformationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.layout_registration_information, this);

		// Listeners
		this.findViewById(R.id.information_birthdate_date_picker).setOnClickListener(this);
		this.findViewById(R.id.information_has_loyality_card_btn).setOnClickListener(this);
		this.findViewById(R.id.information_document_id_type_btn).setOnClickListener(this);

		// Document type preSetting
		documentType = new String[4];
		// Order matters: positions 0 to 3 are saved as type codes 1 to 4, so NIF is "1" and
		// passport is "4".
		documentType[0] = getContext().getString(
				R.string.registration_document_id_type_nif);
		documentType[1] = getContext().getString(
				R.string.registration_document_id_type_nie);
		documentType[2] = getContext().getString(
				R.string.registration_document_id_type_cif);
		documentType[3] = getContext().getString(
				R.string.registration_document_id_type_passeport);

		// loyalty card answer
		hasCardReponse = new String[3];
		// A blank first entry lets the user clear the answer; picking it sets the selection to 0,
		// which getUserInformations saves as "-1".
		hasCardReponse[0] = "";
		hasCardReponse[1] = getContext().getString(R.string.settings_on);
		hasCardReponse[2] = getContext().getString(R.string.settings_off);

		documentTypeSelected = -1;
		hasCardReponseSelected = -1;
	}

	/**
	 * Disables the document number field and the type button, so the type dialog can no longer be
	 * opened; getUserInformations still reads both values.
	 */
	public void lockDocumentFields() {
		this.findViewById(R.id.information_document_id_number_et).setEnabled(false);
		this.findViewById(R.id.information_document_id_type_btn).setEnabled(false);
	}

	public void setWithUerInformation(RegistrationInformation userInfos) {
		this.userInformations = userInfos;
		((EditText) this.findViewById(R.id.information_email_et))
				.setText(userInfos.getEmail());
		((EditText) this.findViewById(R.id.information_email_confirm_et))
				.setText(userInfos.getEmail());
		((EditText) this.findViewById(R.id.information_password_et))
				.setText(userInfos.getPassword());
		((EditText) this.findViewById(R.id.information_password_confirmation_et))
				.setText(userInfos.getPassword());
		((EditText) this.findViewById(R.id.information_first_name_et))
				.setText(userInfos.getFirstName());
		((EditText) this.findViewById(R.id.information_second_name_et))
				.setText(userInfos.getSecondName() != null
						&& !"null".equals(userInfos.getSecondName()) ? userInfos
						.getSecondName() : "");
		((EditText) this.findViewById(R.id.information_last_name_et))
				.setText(userInfos.getLastName());
		// The stored type is 1-based and the array is 0-based, so "2" selects documentType[1]; "-1"
		// (no choice) selects nothing.
		if (userInfos.getDocumentIdType() != null && !"-1".equals(userInfos.getDocumentIdType())) {
			// Integer.valueOf throws on a non-numeric code, and a code outside 1 to 4 gives an
			// index outside documentType.
			documentTypeSelected = Integer.valueOf(
					userInfos.getDocumentIdType()).intValue() - 1;
			((Button) this.findViewById(R.id.information_document_id_type_btn))
					.setText(documentType[documentTypeSelected]);
		}
		((EditText) this
				.findViewById(R.id.information_document_id_number_et))
				.setText(userInfos.getDocumentIdNumber());
		((Button) this.findViewById(R.id.information_birthdate_date_picker))
				.setText(userInfos.getBirthdate());
		((EditText) this.findViewById(R.id.information_postal_code_et))
				.setText(userInfos.getPostalCode());

		String hasLoyaltyCard;
		// Any value other than "1" shows the "off" answer and selects position 2, so a stored "-1"
		// reads back as "0" from getUserInformations; the value must be non-null since equals is
		// called on it.
		if (userInfos.getHasLoyaltyCard().equals("1")) {
			hasLoyaltyCard = hasCardReponse[1];
		} else {
			hasLoyaltyCard = hasCardReponse[2];
		}

		hasCardReponseSelected = userInfos.getHasLoyaltyCard().equals("1") ? 1
				: 2;

		((Button) this.findViewById(R.id.information_has_loyality_card_btn))
				.setText(hasLoyaltyCard);

		// When the flag is null the checkbox keeps its current state; a stored "1" leaves the box
		// unchecked and any other value checks it, the reverse of the wifi box.
		if (userInfos.getAcceptMarketingMessage() != null) {
			// be carefull about the sense of the answer
			boolean marketingChecked = !userInfos.getAcceptMarketingMessage()
					.equals("1");
			((CheckBox) this.findViewById(R.id.information_marketing_checkbox))
					.setChecked(marketingChecked);
		}

		// Only logs the raw wifi flag; an exception here is printed and the fill goes on.
		try {
			Log.i("", "wifi mensaje: " + userInfos.getAcceptWifiMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null wifi flag hides the wifi row, but the checkbox is still read by
		// getUserInformations and saved as "0" or "1" while hidden.
		if (userInfos.getAcceptWifiMessage() == null) {
			this.findViewById(R.id.linear_layout_wifi_option).setVisibility(
					GONE);
		} else {
			boolean acceptWifi = userInfos.getAcceptWifiMessage().equals("1");
			((CheckBox) this.findViewById(R.id.wifi_checkbox))
					.setChecked(acceptWifi);
		}

	}

	/**
	 * Linear search returning the index of the first entry equal to item, or -1 when none matches;
	 * entries must be non-null since equals is called on them.
	 */
	public int findValueInArray(String[] values, String item) {
		int index = -1;
		int i;
		for (i = 0; i < values.length; i++) {
			if (values[i].equals(item)) {
				return i;
			}
		}

		return index;
	}

	public RegistrationInformationLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the userInformations
	 */
	public RegistrationInformation getUserInformations() {

		// Builds a fresh RegistrationInformation from the current widget state on every call and
		// stores it in userInformations, so the object set earlier is replaced.
		String email = ((EditText) this.findViewById(R.id.information_email_et))
				.getText().toString();
		String emailConfirm = ((EditText) this
				.findViewById(R.id.information_email_confirm_et)).getText()
				.toString();
		String password = ((EditText) this
				.findViewById(R.id.information_password_et)).getText()
				.toString();
		String passwordConfirm = ((EditText) this
				.findViewById(R.id.information_password_confirmation_et))
				.getText().toString();
		String firstName = ((EditText) this
				.findViewById(R.id.information_first_name_et)).getText()
				.toString();
		String secondName = ((EditText) this
				.findViewById(R.id.information_second_name_et)).getText()
				.toString();
		// A name made only of spaces is saved as empty, while other names keep their surrounding
		// spaces.
		if (secondName.trim().length() == 0)
			secondName = "";
		String lastName = ((EditText) this
				.findViewById(R.id.information_last_name_et)).getText()
				.toString();
		// Converts the 0-based position to the 1-based code, e.g. position 3 (passport) gives "4";
		// no choice gives "-1".
		String documentIdType = documentTypeSelected != -1 ? String
				.valueOf(documentTypeSelected + 1) : "-1";
		String documentIdNumber = ((EditText) this
				.findViewById(R.id.information_document_id_number_et))
				.getText().toString();
		// The birthdate is whatever the button shows: either the text set by setWithUerInformation
		// or a dd/MM/yyyy date from the picker.
		String birthdate = ((Button) this
				.findViewById(R.id.information_birthdate_date_picker))
				.getText().toString();
		String postalCode = ((EditText) this
				.findViewById(R.id.information_postal_code_et)).getText()
				.toString();
		String hasLoyaltyCard = "-1";
		if (hasCardReponseSelected == 1) {
			hasLoyaltyCard = "1";
		} else if (hasCardReponseSelected == 2) {
			hasLoyaltyCard = "0";
		}
		// Inverted: a checked box saves "0", matching the reversed reading in
		// setWithUerInformation, so a round trip keeps the flag.
		String marketing = ((CheckBox) this
				.findViewById(R.id.information_marketing_checkbox)).isChecked() ? "0"
				: "1";

		// wifi
		String wifiMessage = ((CheckBox) this.findViewById(R.id.wifi_checkbox))
				.isChecked() ? "1" : "0";

		RegistrationInformation userInformations = new RegistrationInformation();
		userInformations.setEmail(email);
		userInformations.setEmailConfirm(emailConfirm);
		userInformations.setPassword(password);
		userInformations.setPasswordConfirm(passwordConfirm);
		userInformations.setFirstName(firstName);
		userInformations.setSecondName(secondName);
		userInformations.setLastName(lastName);
		userInformations.setDocumentIdType(documentIdType);
		userInformations.setDocumentIdNumber(documentIdNumber);
		userInformations.setBirthdate(birthdate);
		userInformations.setPostalCode(postalCode);
		userInformations.setHasLoyaltyCard(hasLoyaltyCard);
		userInformations.setAcceptMarketingMessage(marketing);
		userInformations.setAcceptWifiMessage(wifiMessage);

		this.userInformations = userInformations;
		return this.userInformations;
	}

	public void setUserInformations(RegistrationInformation userInformations) {
		this.userInformations = userInformations;
	}

	@Override
	public void onClick(View v) {
		// Each of the three buttons opens its own dialog; other ids are ignored.
		switch (v.getId()) {
		case R.id.information_document_id_type_btn:

			showListAlert(((Button) v), documentType,
					R.string.registration_document_id_type);
			break;
		case R.id.information_birthdate_date_picker:
			showDatePicker(v);
			break;

		case R.id.information_has_loyality_card_btn:
			showListAlert(((Button) v), hasCardReponse,
					R.string.registration_alcampo_card);
			break;

		}

	}

	/**
	 * Opens a dialog with a DatePicker, preset to the last confirmed date if any; only the OK
	 * button changes anything, so dismissing keeps the old date and text.
	 */
	public void showDatePicker(final View v) {

		View dialogView = inflate(getContext(),
				R.layout.dialog_birthdate, null);

		final DatePicker dp = (DatePicker) dialogView
				.findViewById(R.id.information_birthdate_dp);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(dialogView);
		// setting las selected date
		if (dateSelected != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(this.dateSelected);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			dp.updateDate(year, month, day);
		}

		// Title
		builder.setTitle(R.string.registration_birthdate);

		// Accept button
		builder.setPositiveButton(getContext().getText(R.string.modal_btn_ok),
				new DialogInterface.OnClickListener() {
					@SuppressLint("SimpleDateFormat")
					public void onClick(DialogInterface dialog, int whichButton) {
						// DatePicker and GregorianCalendar both count months from 0, so the month
						// passes through unchanged: year 1990, month 4, day 7 becomes
						// "07/05/1990".
						int year = dp.getYear();
						int month = dp.getMonth();
						int day = dp.getDayOfMonth();

						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"dd/MM/yyyy");

						GregorianCalendar cal = new GregorianCalendar(year,
								month, day);
						dateSelected = cal.getTime();
						String dateStr = dateFormat.format(dateSelected);
						((Button) findViewById(R.id.information_birthdate_date_picker))
								.setText(dateStr);
						dialog.dismiss();
					}
				});

		// Show modal
		builder.create().show();

	}

	/**
	 * Show the list alert and load the listArray as a list
	 * 
	 * @param button
	 *            the button that will prevail
	 * @param listArray
	 *            the array of string to show in the dialog
	 */
	public void showListAlert(final Button button, String[] listArray, int title) {
		// The selected button decides which selection field the item listener updates; title is a
		// string resource id.
		selectedButton = button;
		final Dialog dia = new Dialog(getContext());
		dia.setContentView(R.layout.dialog_list);
		dia.setTitle(getContext().getString(title));
		dia.setCancelable(true);

		// store the array in a instance variable to get the item position from
		// ONItemClick
		listObject = listArray;

		ListView list = (ListView) dia.findViewById(R.id.alert_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_list_item_1, listArray);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes the array the dialog was opened with, so it is also the value stored
				// in the selection field; for example, picking the third document type stores 2.
				String item = listObject[pos];
				selectedButton.setText(item);
				// A button other than the two list buttons only gets its text changed.
				if (selectedButton.getId() == R.id.information_document_id_type_btn) {
					documentTypeSelected = pos;

				}

				if (selectedButton.getId() == R.id.information_has_loyality_card_btn) {
					hasCardReponseSelected = pos;

				}
				// Picking an item closes the dialog; cancelling it leaves the text and the
				// selection unchanged.
				dia.dismiss();
			}
		});

		dia.show();
	}

}
