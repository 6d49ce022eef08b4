/*
 * Runs the sign-up screen: it collects the user's details, validates them locally, then registers
 * the shopper and fetches their state before opening Validation. onCreate wires the form, the two
 * terms WebViews and the WiFi checkbox, and can prefill the form from a re-authentication bundle.
 * The register button leads through registering and callRegistrationWS to a REGISTER_SHOPPER call.
 * Its success in onOK chains a GET_SHOPPER_STATE call, whose outcome in onOK or onKO ends the
 * screen. progressDl stays on screen across both calls and is dismissed by whichever callback ends
 * the flow.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ReautenticationUserInformation;
import com.evvorix.mobile.autoescaneo.data.atomic.RegistrationInformation;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.utils.Constants;
import com.evvorix.mobile.autoescaneo.utils.RegistrationUtils;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.RegistrationInformationLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RegistrationActivity extends MshopActivity implements View.OnClickListener, View.OnTouchListener{

	/**
	 * Created and shown in registering before the first call. It is dismissed only in onKO or in
	 * the GET_SHOPPER_STATE branch of onOK, so it stays up across the REGISTER_SHOPPER to
	 * GET_SHOPPER_STATE handoff.
	 */
	protected ProgressDialog progressDl;
	RegistrationInformationLayout registratioLayout;
	ScrollView scrollViewInformation;
	CheckBox cbAcceptWifi, cbAcceptWifiConditions;	
	/**
	 * Page template whose %@ token is replaced in onCreate by a terms string resource. The CSS
	 * shrinks the text and removes margins so the WebView reads as an inline label on the gray
	 * form.
	 */
	private final String htmlString = "<html><head><style type=\"text/css\">body{background-color:#E8E8E8;margin:0;color:#000000;}p{font-size:80%;margin:0;}a{color:#000000;}</style></head><body><p>%@</p></body></html>";
	LinearLayout linearLayoutWifiAcceptContainter;
	WebView wifiAgreement;
	private WebView agreement = null;

	/**
	 * The sender's simple class name goes under Didacticiel.KEY_SENDER so the opened screen can
	 * tell which activity started it.
	 */
	public static Intent newIntent(Activity from){
	    Intent intent = new Intent(from ,RegistrationActivity.class);
		intent.putExtra(Didacticiel.KEY_SENDER,from.getClass().getSimpleName());
	    return intent;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(false, true);
		headerBar.gettVTitle().setText(getString(R.string.registration));

		registratioLayout= (RegistrationInformationLayout) findViewById(R.id.information_content_form);
		scrollViewInformation = (ScrollView) findViewById(R.id.scroll_view_information);
		// This checkbox is found inside the registration form layout, while the WiFi terms
		// container and its checkbox are found in the activity's own layout.
		cbAcceptWifi = (CheckBox)registratioLayout.findViewById(R.id.wifi_checkbox);
		linearLayoutWifiAcceptContainter = (LinearLayout)findViewById(R.id.linear_layout_wifi_containter);
		cbAcceptWifiConditions = (CheckBox)findViewById(R.id.wifi_agree_checkbox);
				
		// Button already registered
		ButtonOverlayed alreadyRegisteredBtn = headerBar.getButtonRight();
		// The header's right button becomes the already-registered shortcut, and onClick handles
		// it as R.id.button_right. The small text size lets the longer label fit the header
		// button.
		alreadyRegisteredBtn.setText(R.string.registration_already_registered);
		alreadyRegisteredBtn.setTextSize(10);
		alreadyRegisteredBtn.setOnClickListener(this);
		
		//Registration register
		ButtonOverlayed registerButton = (ButtonOverlayed)findViewById(R.id.registration);
		registerButton.setOnClickListener(this);
		
		//Conditions
		agreement = (WebView)findViewById(R.id.wv_agreement);
		agreement.getSettings().setJavaScriptEnabled(true);
		agreement.setOnTouchListener(this);

		// The term text is wrapped in the template and loaded with no base URL. Tapping the view
		// is handled in onTouch rather than by links in the page.
		agreement.loadDataWithBaseURL(null, htmlString.replace("%@",  getString(R.string.login_text_term)), "text/html",  "UTF-8", null);

		wifiAgreement = (WebView)findViewById(R.id.wv_wifi_agreement);
		wifiAgreement.getSettings().setJavaScriptEnabled(true);
		wifiAgreement.setOnTouchListener(this);
		wifiAgreement.loadDataWithBaseURL(null, htmlString.replace("%@", getString(R.string.acept_conditions_wifi)), "text/html",  "UTF-8", null);
		
		// Checking the WiFi box reveals the extra WiFi terms container, and unchecking collapses
		// it with GONE so it takes no space.
		cbAcceptWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					linearLayoutWifiAcceptContainter.setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after the layout pass that measures the
					// newly visible container. Scrolling at once would stop at the old bottom.
					scrollViewInformation.post(new Runnable() {        
					    @Override
					    public void run() {
					    	scrollViewInformation.fullScroll(ScrollView.FOCUS_DOWN);
					    }
					});
				}
				else{
					linearLayoutWifiAcceptContainter.setVisibility(View.GONE);
				}
			}
		});
		
		// When started with an "extra" bundle holding re-authentication data, known fields are
		// copied into a RegistrationInformation and pushed into the form.
		Bundle receivedBundle = getIntent().getBundleExtra("extra");
		if(receivedBundle != null){
			ReautenticationUserInformation userDatas = receivedBundle.getParcelable(Constants.KEY_REAUTENTICATION_USER);

			RegistrationInformation userInfos =  new RegistrationInformation();
			// A field counts as present only if it is non-null and not the literal text "null".
			// The email and password also fill their confirmation fields, so the matching checks
			// pass without retyping.
			if(userDatas.getEmail()!=null && !userDatas.getEmail().contentEquals("null")){
				userInfos.setEmail(userDatas.getEmail());
				userInfos.setEmailConfirm(userDatas.getEmail());
			}
			if(userDatas.getPassword()!=null && !userDatas.getPassword().contentEquals("null")){
				userInfos.setPassword(userDatas.getPassword());
				userInfos.setPasswordConfirm(userDatas.getPassword());
			}
			if(userDatas.getName()!=null && !userDatas.getName().contentEquals("null"))
				userInfos.setFirstName(userDatas.getName());
			if(userDatas.getLastName1()!=null && !userDatas.getLastName1().contentEquals("null"))
				userInfos.setSecondName(userDatas.getLastName1());
			if(userDatas.getLastName2()!=null && !userDatas.getLastName2().contentEquals("null"))
				userInfos.setLastName(userDatas.getLastName2());
			if(userDatas.getDocumentType()!=null && !userDatas.getDocumentType().contentEquals("null"))
				userInfos.setDocumentIdType(userDatas.getDocumentType());
			if(userDatas.getDocumentNumber()!=null && !userDatas.getDocumentNumber().contentEquals("null"))
				userInfos.setDocumentIdNumber(userDatas.getDocumentNumber());
			if(userDatas.getBirthdate()!=null && !userDatas.getBirthdate().contentEquals("null"))
				userInfos.setBirthdate(userDatas.getBirthdate());
			if(userDatas.getPostalCode()!=null && !userDatas.getPostalCode().contentEquals("null"))
				userInfos.setPostalCode(userDatas.getPostalCode());
			if(userDatas.getAlcampoCard()!=null && !userDatas.getAlcampoCard().contentEquals("null"))
				userInfos.setHasLoyaltyCard(userDatas.getAlcampoCard());

			registratioLayout.setWithUerInformation(userInfos);
		}
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without a result, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * The start is triggered only on ACTION_DOWN, so one touch gesture opens the Information
	 * screen once. The conditionType extra picks which terms it shows. Returning false lets the
	 * WebView still receive the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.wv_agreement) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				startActivity(new Intent(this,Information.class).putExtra("conditionType", "condition"));
			}
		} else if ( v == wifiAgreement) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				Log.i("", "Hago click en el enlace");
				startActivity(new Intent(this,Information.class).putExtra("conditionType", "wifi_condition"));
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registration: 
			registering();
			break;
		// The header's right button opens Login with this class's full name as sender, then
		// finishes so back does not return here.
		case R.id.button_right:
			Intent intent = new Intent(this,Login.class);
			intent.putExtra(Didacticiel.KEY_SENDER, RegistrationActivity.class.getName());
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Shows the alert matching the given registration error, or the terms alert when there is no error
	 * but the terms checkbox is unchecked.
	 * @param error
	 * @return true if error is NO_ERROR
	 */
	public boolean checkField(RegistrationUtils.RegistrationEntryError error)	{
		// Each validation error maps to its own alert. NO_ERROR falls to default and shows nothing
		// here.
		switch (error) {
		case EMAIL_CONFIRM:
			showRegistrationAlertDialog(getString(R.string.registration_error_email_confirmation), "");
			break;
		case FIRST_NAME:
			showRegistrationAlertDialog(getString(R.string.registration_error_first_name), "");
			break;
		case LAST_NAME:
			showRegistrationAlertDialog(getString(R.string.registration_error_last_name), "");
			break;
		case EMAIL:
			showRegistrationAlertDialog(getString(R.string.registration_error_email_format), "");
			break;
		case PASSWORD:
			showRegistrationAlertDialog(getString(R.string.registration_error_password_format), "");
			break;
		case PASSWORD_CONFIRM:
			showRegistrationAlertDialog(getString(R.string.registration_error_password_confirmation), "");
			break;
		case GENDER:
			showRegistrationAlertDialog(getString(R.string.registration_error_gender), "");
			break;
		case BIRTHDAY_EMPTY:
			showRegistrationAlertDialog(getString(R.string.registration_error_birthdate_empty), "");
			break;
		case BIRTHDAY_FORMAT:
			showRegistrationAlertDialog(getString(R.string.registration_error_birthdate_format), "");
			break;
		case BIRTHDAY_INCORRECT:
			showRegistrationAlertDialog(getString(R.string.registration_error_birthdate_incorrect), "");
			break;
		case MINOR:
			showRegistrationAlertDialog(getString(R.string.registration_error_birthdate_minor), "");
			break;
		case DOCUMENT_TYPE:
			showRegistrationAlertDialog(getString(R.string.registration_error_document_id_type), "");
			break;
		case DOCUMENT_NUMBER_EMPTY:
			showRegistrationAlertDialog(getString(R.string.registration_error_document_id_number_empty), "");
			break;
		case DOCUMENT_NUMBER_INCORRECT:
			showRegistrationAlertDialog(getString(R.string.registration_error_document_id_number_incorrect), "");
			break;
		case LOYALTY_CARD:
			showRegistrationAlertDialog(getString(R.string.registration_error_alcampo_card), "");
			break;
		case POSTAL_CODE_EMPTY:
			showRegistrationAlertDialog(getString(R.string.registration_error_postal_code_empty), "");
			break;
		case POSTAL_CODE_INCORRECT:
				showRegistrationAlertDialog(getString(R.string.registration_error_postal_code_incorrect), "");
			break;
		default:
			break;
		}

		// The terms alert appears only when there is no field error, so the user never gets two
		// dialogs at once. A missing checkbox view skips the check.
		CheckBox cgu = (CheckBox)findViewById(R.id.agree_checkbox);
		if(error==RegistrationUtils.RegistrationEntryError.NO_ERROR && cgu != null && !cgu.isChecked()){
			showRegistrationAlertDialog(getString(R.string.registration_error_cgu), "");
		}

		// The result reflects only the field validation and not the terms checkbox.
		return error==RegistrationUtils.RegistrationEntryError.NO_ERROR;
	}


	/************************************************************/
	/*************************Appels WS**************************/
	/************************************************************/
	/**
	 * Verify the valid syntax to register and calls to ws register the user. 
	 */
	public void registering()	{
		// On vérfie si tous les champs ont le bon format
		RegistrationInformation infos = registratioLayout.getUserInformations();	
		// RegistrationUtils decides validity from the form values and returns the first failing
		// error, or NO_ERROR when all fields pass.
		RegistrationUtils.RegistrationEntryError error =  RegistrationUtils.checkRegistrationInformationsValidity(infos);
		// Called for its alerts. Whether to proceed is decided on the next condition, which also
		// requires the terms checkbox.
		checkField(error);
		Log.i("", "registering - cbAcceptWifiConditions: " + cbAcceptWifiConditions.isChecked());
		if (error == RegistrationUtils.RegistrationEntryError.NO_ERROR && ((CheckBox)findViewById(R.id.agree_checkbox)).isChecked())	{
			
			// The spinner is shown before the network call and is left to onOK or onKO to dismiss.
			progressDl = new ProgressDialog(this);
			progressDl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			String waitingMessage = getString(R.string.msg_loading_waiter);
			progressDl.setMessage(waitingMessage);
			progressDl.show();
			Log.i("", "registering - progress dialog: " + progressDl + " " + progressDl.isShowing());
			callRegistrationWS(infos);
		}
	}
	/*********************************************** CALLBACKS ******************************************************/	
	@Override
	public void onOK(WSMessage wsMessage) {
		
		// Callbacks are told apart by the web service name. A successful registration does not
		// finish the screen; it triggers the shopper-state request, whose reply ends the flow
		// below.
		if (wsMessage.getWs().getNom().equals(WSType.REGISTER_SHOPPER.getNom())) 
		{	
			// Credentials are read again from the form fields, so they match what was just
			// registered as long as the form has not been edited meanwhile.
			RegistrationInformation infos = registratioLayout.getUserInformations();	
			HashMap<String, String> params;
			params = new HashMap<String, String>();
			Log.i("", "registering - register shopper onOK - email: " + infos.getEmail());
			params.put(Constants.WS_PARAM_EMAIL, infos.getEmail());
			// Like in callRegistrationWS, the password travels as the md5 result of the typed
			// value, never as typed.
			params.put(Constants.WS_PARAM_PASSWORD, RegistrationUtils.md5(infos.getPassword()));
			params.put(Constants.WS_PARAM_TERMINAL_UID, Secure.getString(getContentResolver(), Secure.ANDROID_ID));
			params.put(Constants.WS_PARAM_PLATFORM, DataManager.WS_PARAM_PLATFORM);
			params.put("versionParam", DataManager.WS_PARAM_VERSIONPARAM);
			WSMessage request = new WSMessage(WSType.GET_SHOPPER_STATE, params, this);
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.POST, this);
		} 
		else if (wsMessage.getWs().getNom().equals(WSType.GET_SHOPPER_STATE.getNom())) 
		{	
			Log.i("", "registering - Entra en shopper state");
			progressDl.dismiss();
			// The parsed reply must contain PARAM_SHOPPER_CTX, whose value is stored as the
			// shopper id before the email is saved.
			HashMap<String, Object> result = DataManager.getInstance().ParseResponse(wsMessage);
			DataManager.getInstance().setShopperID((String)result.get(DataManager.PARAM_SHOPPER_CTX));
			RegistrationInformation infos = registratioLayout.getUserInformations();
			DataManager.getInstance(this).setEmail(infos.getEmail());
			Log.i("", "registering - User password que envio");
			// Validation receives the typed password under "user_password", then this screen
			// finishes.
			startActivity( new Intent(this, Validation.class).putExtra("user_password", infos.getPassword()));
			finish();
		}
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		// Only the first error's code is examined. Known codes show specific alerts and keep the
		// user on the form to correct it.
		progressDl.dismiss();
		if(error!=null && error.size() > 0 && error.get(0).getCode().equals(Constants.WS_ERROR_USER_ALREADY_EXIST)){
			showRegistrationAlertDialog(getString(R.string.registration_already_registered), "");
		}else if(error!=null && error.size() > 0 && error.get(0).getCode().equals(Constants.WS_ERROR_DOCUMENT_ID_NUMBER)){
			showRegistrationAlertDialog(getString(R.string.alert_message_id_number_already_used), "");
		}else if(error!=null && error.size() > 0 && error.get(0).getCode().equals(Constants.WS_ERROR_INVALID_DOCUMENT_ID)){
			showRegistrationAlertDialog(getString(R.string.registration_error_document_id_number_incorrect), "");
		}else if(wsMessage.getWs().getNom().equals(WSType.GET_SHOPPER_STATE.getNom())){
			progressDl.dismiss();
			if (error != null) {
				for (WSError wsError : error)
				{
					Log.i("", "registering - vengo de registrar - error: " + wsError.getCode() + " " + wsError.getMessage());
				}
			}
			Log.i("", "registering - vengo de registrar - acabo llamadas");
			startActivity( new Intent(this, Validation.class).putExtra(Constants.WS_PARAM_EMAIL, wsMessage.getParams().get(Constants.WS_PARAM_EMAIL) ));
			finish();
		} else{
			// Any other failure, including a REGISTER_SHOPPER error without a known code, shows a
			// generic alert and leaves the form editable.
			showRegistrationAlertDialog(getString(R.string.general_error), "");
		}

	}

	/**
	 * Builds the REGISTER_SHOPPER POST from the form. The password is sent as its md5, and the
	 * terminal is identified by the device's ANDROID_ID.
	 */
	public void callRegistrationWS(RegistrationInformation infos)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		Log.i("", "registering - voy a registrar - mail: " + infos.getEmail());
		params.put(Constants.WS_PARAM_EMAIL, infos.getEmail());
		params.put(Constants.WS_PARAM_PASSWORD, RegistrationUtils.md5(infos.getPassword()));
		params.put(Constants.WS_PARAM_TERMINAL_UID, Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		params.put(Constants.WS_PARAM_PLATFORM, DataManager.WS_PARAM_PLATFORM);
		// Language is language plus "_" plus country from the default locale; for example, Spanish
		// in Spain gives "es_ES".
		params.put(Constants.WS_PARAM_LANG, Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
		params.put(Constants.WS_PARAM_FIRST_NAME, infos.getFirstName());
		params.put(Constants.WS_PARAM_LAST_NAME, infos.getLastName());
		params.put(Constants.WS_PARAM_SECOND_NAME, infos.getSecondName());
		params.put(Constants.WS_PARAM_DOCUMENT_ID_TYPE, infos.getDocumentIdType());
		params.put(Constants.WS_PARAM_DOCUMENT_ID_NUMBER, infos.getDocumentIdNumber());
		params.put(Constants.WS_PARAM_BIRTHDATE, infos.getBirthdate());
		params.put(Constants.WS_PARAM_HAS_LOYALTY_CARD, infos.getHasLoyaltyCard());
		params.put(Constants.WS_PARAM_POSTAL_CODE, infos.getPostalCode());
		// The marketing and WiFi consent values come from the form object, not directly from the
		// checkboxes on this screen.
		params.put(Constants.WS_PARAM_ACCECPT_MARKETING, infos.getAcceptMarketingMessage());
		params.put(Constants.WS_PARAM_ACCECPT_WIFI, infos.getAcceptWifiMessage());
		Log.i("", "acepto wifi - envio request: "+params.get(Constants.WS_PARAM_ACCECPT_WIFI));
		
		WSMessage request = new WSMessage(WSType.REGISTER_SHOPPER, params, this);
		NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.POST, this);
	}

	/**
	 * The title is an empty string at every call site here, and OK only dismisses the dialog.
	 */
	protected void showRegistrationAlertDialog(String message, String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getText(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
