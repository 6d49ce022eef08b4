/*
 * Shows and edits the logged-in shopper's profile and local preferences. onCreate fills the
 * registration form from the current shopper and wires the header buttons, the auto-login toggle
 * and three history radio options to onClick. Validating sends UPDATE_SHOPPER, and confirming the
 * cancel-account dialog sends CANCEL_SHOPPER. Both show the shared progressDl first; onOK or onKO
 * then dismiss it and branch on the message type. Success updates or clears DataManager's stored
 * configuration, saves it with saveConf, and moves to Home or Splash. Logout clears credentials
 * locally without a server call.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.RegistrationInformation;
import com.evvorix.mobile.autoescaneo.data.atomic.Shopper;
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

public class Settings extends RegistrationActivity implements View.OnClickListener{
  
    /**
     * Radio options for the history length: option1 is 0, option2 is 5 and option3 is 10 entries,
     * mapped both ways in onCreate and onClick.
     */
    RadioButton myOption1;
    RadioButton myOption2;
    RadioButton myOption3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Log.i("", "llego a settings");
        headerBar = (HeaderBar) findViewById(R.id.headerBar1);
        headerBar.confButton(true, true);
        headerBar.gettVTitle().setText(getString(R.string.settings_text_title));
        // The password confirmation row is shown so registering can compare the two password
        // fields.
        findViewById(R.id.confirmation_password_cell).setVisibility(View.VISIBLE);
        findViewById(R.id.confirm_password_bot_line).setVisibility(View.VISIBLE);
        registratioLayout = (RegistrationInformationLayout) findViewById(R.id.information_content_form);
        ButtonOverlayed validateInformation = headerBar.getButtonRight();
        validateInformation.setText(R.string.validate);
        validateInformation.setOnClickListener(this);
        ButtonOverlayed logout = headerBar.getButtonLeft();
        logout.setText(R.string.settings_title_button);
        logout.setOnClickListener(this);
        ToggleButton alwaysConnected =  (ToggleButton) findViewById(R.id.togglebutton_always_connected);
        // The toggle starts from the stored flag; onClick then flips the stored value rather than
        // reading the toggle's state.
        alwaysConnected.setChecked(DataManager.getInstance(this).isAutoLog());
        alwaysConnected.setOnClickListener(this);
        RegistrationInformation regInfos = DataManager.getInstance(this).getCurrentShopper().getInfos();
        // The form is filled from the current shopper's stored infos, so fields the user leaves
        // alone are sent back as stored.
        registratioLayout.setWithUerInformation(regInfos);
        registratioLayout.lockDocumentFields();
        findViewById(R.id.cancel_shopper).setVisibility(View.VISIBLE);
        
        myOption1 = (RadioButton) findViewById(R.id.option1);
        myOption2 = (RadioButton) findViewById(R.id.option2);
        myOption3 = (RadioButton) findViewById(R.id.option3);
        
        //Hack android
        final float scale = getResources().getDisplayMetrics().density;
        // Padding is 10 density-independent pixels converted to pixels, plus 30 raw pixels below
        // API 17. For example, at density 2.0 this gives 20 on newer devices and 50 on older ones.
        int pixels = (int) (10 * scale);
        int SDKVersion = android.os.Build.VERSION.SDK_INT;
        Log.v("LOG:", ""+SDKVersion);
        if(SDKVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        	pixels += 30;
        myOption1.setPadding(pixels, 0, 0, 0);
        myOption2.setPadding(pixels, 0, 0, 0);
        myOption3.setPadding(pixels, 0, 0, 0);
        
        myOption1.setOnClickListener(this);
        myOption2.setOnClickListener(this);
        myOption3.setOnClickListener(this);
        
        // Only 0, 5 and 10 select an option; any other stored length leaves all three unchecked.
        switch(DataManager.getInstance(this).getHistoryLenght()) {
	        case 0 : myOption1.setChecked(true);
	        	break;
	        case 5 : myOption2.setChecked(true);
	        	break;
	        case 10 : myOption3.setChecked(true);
	        	break;
        }
    }
    
    @Override
    public void onBackPressed() {
    	// After the default back handling finishes this screen, Home is started explicitly.
    	super.onBackPressed();
    	startActivity(new Intent(this,Home.class));
    }
    
	public void cancelRegistration(View v){
    	// Yes shows the spinner and sends CANCEL_SHOPPER as a GET carrying only the shopper
    	// context, with the reply going to onOK or onKO. No just closes the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_cancel_account_text_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
    		   .setPositiveButton(getString(R.string.modal_btn_yes), new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
    				   progressDl = new ProgressDialog(Settings.this);
   					   progressDl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   					   String waitingMessage = getString(R.string.msg_loading_waiter);
   					   progressDl.setMessage(waitingMessage);
   					   progressDl.show();
    				    HashMap<String, String> params = new HashMap<String, String>();
    					params.put(Constants.WS_PARAM_SHOPPER_CTX, DataManager.getInstance().getShopperID());
    					WSMessage request = new WSMessage(WSType.CANCEL_SHOPPER, params, Settings.this);
    					NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, Settings.this);
    			   }
    		   })
    		   .setNegativeButton(getString(R.string.modal_btn_no), new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
    				   dialog.cancel();
    			   }
    		   });
		AlertDialog alert = builder.create();
        alert.show();
    }
    
    @Override
    public void registering() {
		RegistrationInformation infos = registratioLayout.getUserInformations();

		String passwordConfirmation = ((EditText)findViewById(R.id.information_password_confirmation_et)).getText().toString();
		String password = ((EditText)findViewById(R.id.information_password_et)).getText().toString();

		RegistrationUtils.RegistrationEntryError error;
		// An empty password field means the password is not being changed, so the check skips it;
		// otherwise the full check, including the password, runs.
		if(password.length()>0){
			error = RegistrationUtils.checkRegistrationInformationsValidity(infos);
		}else{
			error = RegistrationUtils.checkRegistrationInformationsValidityWithoutPassword(infos);
		}
		// Nothing is sent unless checkField accepts the validation result.
		if(checkField(error)){

			// The confirmation must match only when a new password was typed. For example, "abc"
			// against "abd" shows the alert, while both fields empty goes straight to the update.
			if(!(password.length()>0) || passwordConfirmation.equals(password)){
				progressDl = new ProgressDialog(this);
				progressDl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				String waitingMessage = getString(R.string.msg_loading_waiter);
				progressDl.setMessage(waitingMessage);
				progressDl.show();

				callUpdateUserWS(infos);
			}else{
				showRegistrationAlertDialog("","");
			}
		}
	}

	@Override
	public void onOK(WSMessage wsMessage) {
		// Every request from this screen shows progressDl before sending, so it is dismissed here
		// for either message type.
		progressDl.dismiss();
		if(wsMessage.getWs() == WSType.CANCEL_SHOPPER){
			// Clearing email and shopper ID and setting first launch before saveConf marks the
			// next launch as a first launch. Splash is started after this screen finishes.
			DataManager.getInstance(this).setEmail("");
			DataManager.getInstance(this).setShopperID("");
			DataManager.getInstance(this).setFirstLaunch(true);
			DataManager.getInstance(this).saveConf(this);
			finish();
			startActivity(new Intent(this,Splash.class));
		} else if (wsMessage.getWs() == WSType.UPDATE_SHOPPER){
			RegistrationInformation infos = registratioLayout.getUserInformations();
			// An empty password means unchanged, so the stored password is copied in before the
			// new infos replace the current shopper's; otherwise the local profile would keep an
			// empty password.
			if(infos.getPassword().length() == 0){
				String password = DataManager.getInstance().getCurrentShopper().getInfos().getPassword();
				infos.setPassword(password);
			}
			DataManager.getInstance(this).setEmail(infos.getEmail());
			Shopper currentShopper = DataManager.getInstance().getCurrentShopper();
			currentShopper.setInfos(infos);
			DataManager.getInstance().setCurrentShopper(currentShopper);
	        DataManager.getInstance(this).saveConf(this);
			finish();
			startActivity(new Intent(this,Home.class));
		}
		
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		progressDl.dismiss();
		// Only the first error's code picks the message. A null or empty list, or any other code,
		// shows the general error.
		if(error!=null && error.size()>0 && error.get(0).getCode().equals(Constants.WS_ERROR_USER_ALREADY_EXIST))
			showRegistrationAlertDialog(getString(R.string.registration_already_registered),"");
		else if(error!=null && error.size()>0 && error.get(0).getCode().equals(Constants.WS_ERROR_DOCUMENT_ID_NUMBER))
			showRegistrationAlertDialog(getString(R.string.alert_message_id_number_already_used),"");
		else if(error!=null && error.size()>0 && error.get(0).getCode().equals(Constants.WS_ERROR_INVALID_DOCUMENT_ID))
			showRegistrationAlertDialog(getString(R.string.registration_error_document_id_number_incorrect),"");
		else
		showRegistrationAlertDialog(getString(R.string.general_error),"");
		
	}

	public void callUpdateUserWS(RegistrationInformation infos) {
		
		// 1) Creation de la liste des parametres a envoyer
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Constants.WS_PARAM_EMAIL, infos.getEmail());
		
		// A new password is sent as its md5 hash. An empty field sends an empty value, matching
		// the no-password validation path in registering.
		if(infos.getPassword().length() != 0){	
			params.put(Constants.WS_PARAM_PASSWORD, RegistrationUtils.md5(infos.getPassword()));
		}else{
			params.put(Constants.WS_PARAM_PASSWORD, "");
		}
		
		// The device's ANDROID_ID is sent as the terminal identifier.
		params.put(Constants.WS_PARAM_TERMINAL_UID, android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		params.put(Constants.WS_PARAM_PLATFORM, DataManager.WS_PARAM_PLATFORM);
		
		// Language and country joined by an underscore; for example, language es and country ES
		// give es_ES.
		params.put(Constants.WS_PARAM_LANG, Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

		params.put(Constants.WS_PARAM_FIRST_NAME, infos.getFirstName());
		params.put(Constants.WS_PARAM_LAST_NAME, infos.getLastName());
		params.put(Constants.WS_PARAM_SECOND_NAME, infos.getSecondName());
		params.put(Constants.WS_PARAM_DOCUMENT_TYPE, infos.getDocumentIdType());
		params.put(Constants.WS_PARAM_ID_NUMBER, infos.getDocumentIdNumber());
		params.put(Constants.WS_PARAM_BIRTHDATE, infos.getBirthdate());
		params.put(Constants.WS_PARAM_HAS_LOYALTY_CARD, infos.getHasLoyaltyCard());
		params.put(Constants.WS_PARAM_POSTAL_CODE, infos.getPostalCode());
		params.put(Constants.WS_PARAM_ACCECPT_MARKETING, infos.getAcceptMarketingMessage());
		
		Shopper shopper = DataManager.getInstance().getCurrentShopper();
		// Both the shopper's id and the session's shopper context are sent.
		params.put(Constants.WS_PARAM_ID_SHOPPER, shopper.getId());
		
		params.put(Constants.WS_PARAM_SHOPPER_CTX, DataManager.getInstance().getShopperID());

		// 2) Creation d'un objet WSMessage pour lattribuer lensemble des informations
		WSMessage request = new WSMessage(WSType.UPDATE_SHOPPER, params, this);
		
		// 3) Appel de la methode callWS du singleton NetworkManager
		NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.POST, this);
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so any view with one of these ids that uses this listener routes
		// here.
		switch (v.getId()) {
		case R.id.button_left:
			// logout
			popUpPreventDeco(this);
			
			break;
		case R.id.button_right:
			// Update user information
			registering();
			break;
		case R.id.togglebutton_always_connected:
			// Flips the stored flag in DataManager. It is written only when saveConf runs, such as
			// on the back key or after a successful update.
			DataManager.getInstance(this).setAutoLog(!DataManager.getInstance(this).isAutoLog());
			break;
		case R.id.option1:
			//Ne memoriser aucun historique
			DataManager.getInstance().setHistoryLenght(0);
			break;
		case R.id.option2:
			//Memoriser les 5 dernieres
			DataManager.getInstance().setHistoryLenght(5);
			break;
		case R.id.option3:
			//Memoriser les 10 dernieres
			DataManager.getInstance().setHistoryLenght(10);
			break;	
		default:
			break;
		}
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            // The back key saves the configuration first so toggle and history changes are
	            // kept, then goes to Home.
	            DataManager.getInstance(this).saveConf(this);
	            this.finish();
	            startActivity(new Intent(this,Home.class));
	        }
	        return false;
	    }
	 
	 /**
	  * Logout clears email and shopper ID and saves. Unlike account cancellation, it neither sets
	  * first launch nor contacts the server. Yes starts Splash and then finishes this screen.
	  */
	 protected void popUpPreventDeco(final Activity current) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView myMsg = new TextView(this);
			myMsg.setText(R.string.modal_deco_text_content);
			myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
			myMsg.setTextColor(Color.WHITE);
    		builder.setView(myMsg)
    			   .setPositiveButton(current.getString(R.string.modal_btn_yes), new DialogInterface.OnClickListener() {
    				   public void onClick(DialogInterface dialog, int id) {
    					   // delete log information and start Splash activity
    					   DataManager.getInstance(Settings.this).setEmail("");
    					   DataManager.getInstance(Settings.this).setShopperID("");
    					   DataManager.getInstance(Settings.this).saveConf(Settings.this);
    					   startActivity(new Intent(Settings.this, Splash.class));
    					   finish();
    				   }
    			   })
    			   .setNegativeButton(current.getString(R.string.modal_btn_no), new DialogInterface.OnClickListener() {
    				   public void onClick(DialogInterface dialog, int id) {
    					   dialog.cancel();
    				   }
    			   });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}    
}
