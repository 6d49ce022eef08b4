/*
 * Waits for a newly registered shopper to activate their account by polling the shopper-state
 * service, and lets the user send a fresh activation link to another address. The timer thread
 * calls CallWebService, which posts callShopperState to the UI thread. That request uses the email
 * from the intent or, when that is null or empty, the one stored in DataManager. Every answer
 * lands in onOK, where handleShopperRequest either keeps waiting or, once the status changes,
 * stores the shopper context and then either logs in with the intent's password or opens Login. A
 * successful login saves the shopper and opens Home over a cleared stack.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Shopper;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.utils.Constants;
import com.evvorix.mobile.autoescaneo.utils.RegistrationUtils;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validation extends MshopActivity implements View.OnClickListener {
	
	private AlertDialog invalidMailDialog = null;
	private EditText mailET = null;
	/**
	 * Last status parsed from a shopper-state or register answer.
	 */
	private Status statut = null;
	/**
	 * Address typed in the field, kept until the link request succeeds so onOK can adopt it; a
	 * failed request leaves the polled address unchanged.
	 */
	private String emailTemps = null;
	private Timer wsCaller = null;
	
	/**
	 * Plain password from the intent extra user_password; it is set in handleShopperRequest and
	 * put on the shopper parsed from the CONNECT_SHOPPER answer.
	 */
	String userPassword;
	
	/**
	 * The empty default is replaced in onCreate by the intent extra, which can be null;
	 * callShopperState treats null and empty alike.
	 */
	String emailRegistration = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validation);
		
		//INIT INVALID EMAIL DIALOG
		instanciateInvalidMailDialog(this);
		
        //FOOTER BAR
        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        footerBar.getCentralButton().setOnClickListener(this);
        footerBar.setButtonMode((String) getText(R.string.valid_btn_send));
        
        //HEADER BAR
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(false, false);
		headerBar.gettVTitle().setText(getText(R.string.valid_text_bartitle));
		
		mailET = (EditText) findViewById(R.id.mail_edittext);
		((TextViewCustomFont)findViewById(R.id.tv_subtitle)).setTypeFace(this, "HelveticaNeue.ttf");
		((TextViewCustomFont)findViewById(R.id.tv_mail)).setTypeFace(this, "HelveticaNeue.ttf");
		
		// se recibe el email por el intent
		emailRegistration = getIntent().getStringExtra(Constants.WS_PARAM_EMAIL);
		Log.i("", "registering - validation onCreate - email intent: " + emailRegistration);
		
		// The first poll comes after 1000 ms, then one every inherited TIMER_WS_PERIOD ms. The
		// onResume right after onCreate finds this timer and keeps it.
		wsCaller = new Timer();

        wsCaller.schedule(new TimerTask() {
            @Override
            public void run() {
                CallWebService();
            }
        }, 1000, TIMER_WS_PERIOD);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The timer is stopped and cleared so no poll runs while the screen is paused; onResume
		// then builds a new Timer rather than reusing this stopped one.
		wsCaller.cancel();
		wsCaller.purge();
		wsCaller = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(wsCaller == null)
		{
			wsCaller = new Timer();
			wsCaller.schedule(new TimerTask() {
				@Override
				public void run() {
					CallWebService();
				}
			}, 1000, TIMER_WS_PERIOD);
		}
	}
	
	@Override
	protected void onStop() {
			super.onStop();
			// onPause has normally cleared the field already; the check avoids acting on a null
			// timer.
			if(wsCaller != null){
				wsCaller.cancel();
				wsCaller.purge();
				wsCaller = null;
			}
	}
	
	private void CallWebService()
    {
        runOnUiThread(callShopperState);
    }
 	
    private Runnable callShopperState = new Runnable() {
        public void run()
        {	
        	HashMap<String, String> params = new HashMap<String, String>();
        	Log.i("", "registering - validation - email normal: " + DataManager.getInstance(Validation.this).getEmail());
        	Log.i("", "registering - validation - email intent: " + emailRegistration);
        	if(emailRegistration == null || emailRegistration.isEmpty())
			{
				params.put("email", DataManager.getInstance(Validation.this).getEmail());
			}else{
				params.put("email", emailRegistration);
			}
    		
            
    		// ANDROID_ID identifies the device to the service in every request this screen builds.
    		params.put("terminalUniqueId", Secure.getString(getContentResolver(), Secure.ANDROID_ID));
    		params.put("platform", DataManager.WS_PARAM_PLATFORM);
    		params.put("versionParam", DataManager.WS_PARAM_VERSIONPARAM);
    		
            WSMessage request = new WSMessage(WSType.GET_SHOPPER_STATE, params, Validation.this);
            NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.GET,Validation.this);
        };
    };
	
	@Override
	public void onOK(WSMessage msg) {
		if(msg.getWs() == WSType.GET_SHOPPER_STATE){
			handleShopperRequest(msg);
		}else if(msg.getWs() == WSType.REGISTER_SHOPPER)
		{
			// A registration answer shows the mail-sent notice and is then handled like a state
			// poll.
			newMailSendPopUp();
			handleShopperRequest(msg);
		}
		else if(msg.getWs() == WSType.SEND_NEW_ACTIVATION_LINK)
		{
			// the link went to the address typed: poll and log in with it
			emailRegistration = emailTemps;
			DataManager.getInstance(this).setEmail(emailTemps);
			newMailSendPopUp();
		}
		else if(msg.getWs()==WSType.CONNECT_SHOPPER)
	    {
			Log.i("Validation", "respuesta connect shopper: "+msg.getResponse());
			// The request sent only the md5 hash, so the plain password is put back on the parsed
			// shopper from the field; saveConf then stores that shopper.
			HashMap<String, Object> result = DataManager.getInstance().ParseResponse(msg);
			Shopper currentShopper = (Shopper) result.get(DataManager.PARAM_SHOPPER_INFOS);
			currentShopper.getInfos().setPassword(userPassword);
			DataManager.getInstance().setCurrentShopper(currentShopper);
			DataManager.getInstance().saveConf(this);
	    	Intent intent = new Intent(this, Home.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing Home instance in
			// the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	    	finish();
	    }
	}

	@Override
	public void onKO(WSMessage msg, ArrayList<WSError> error) {
		
	}
	
	@Override
	public void onClick(View view) {
		if (view == footerBar.getCentralButton()) {
			String pttn = getString(R.string.REGEX_valid_mail_addr);
			Pattern p = Pattern.compile(pttn);
			// matches() needs the whole text to fit the pattern from resources, not just part of
			// it; a failed check only shows the dialog and sends nothing.
			Matcher m = p.matcher(mailET.getText());
			if (!m.matches()) {
				invalidMailDialog.show();
			} else {
				
				emailTemps = mailET.getText().toString();
	    		HashMap<String, String> params = new HashMap<String, String>();
	            params.put("email", emailTemps);
	    		params.put("terminalUniqueId", Secure.getString(getContentResolver(), Secure.ANDROID_ID));
	    		params.put("platform", DataManager.WS_PARAM_PLATFORM);
	    		// The language tag joins language and country with an underscore, for example
	    		// es_ES; an empty country gives es_.
	    		params.put("lang", Locale.getDefault().getLanguage()+"_"+ Locale.getDefault().getCountry());
	            WSMessage request = new WSMessage(WSType.SEND_NEW_ACTIVATION_LINK, params, this);
	            NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.GET,this);
			}
		}
	}
	
	/**
	 * Built once in onCreate and reused for every invalid entry; it is not cancelable, so only the
	 * OK button closes it.
	 */
	private void instanciateInvalidMailDialog(Activity current) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_network_text_A1_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);

		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(current.getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		invalidMailDialog = builder.create();
	}
	
	private void onKO(){
		
	}
	
	private void handleShopperRequest(WSMessage msg){
		HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(msg);
		statut = (Status) result.get(DataManager.PARAM_STATUT);
		// Waiting for activation changes nothing, so the next tick asks again; once finish() has
		// been called, answers are ignored.
		if (statut.getCode().equalsIgnoreCase(Status.WAITING_ACTIVATION) && !isFinishing()) {
			// still waiting for activation: keep polling
		} else if (!isFinishing()) {
			statut = (Status) result.get(DataManager.PARAM_STATUT);
			// Any other status stores the shopper context from the answer; the password extra then
			// decides between logging in here and sending the user to Login.
			DataManager.getInstance(this).setShopperID((String) result.get(DataManager.PARAM_SHOPPER_CTX));
			userPassword = getIntent().getStringExtra("user_password");
			if(userPassword == null)
			{
				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				finish();
			}else{
				HashMap<String, String> params = new HashMap<String, String>();
			    params.put("email", DataManager.getInstance().getEmail());
			    // The password goes out as its md5 hash over POST. The email is the one held by
			    // DataManager, which a new activation link can have replaced.
			    params.put("password", RegistrationUtils.md5(userPassword));
			    params.put("terminalUniqueId", Secure.getString(getContentResolver(), Secure.ANDROID_ID));
			    params.put("platform", DataManager.WS_PARAM_PLATFORM);
			    params.put("lang", Locale.getDefault().getLanguage()+"_"+ Locale.getDefault().getCountry());
			    WSMessage request = new WSMessage(WSType.CONNECT_SHOPPER, params, this);
			    NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.POST,this);
			}
		}
	}
	
	/**
	 * Builds a new non-cancelable dialog on each call, confirming that a mail was sent.
	 */
	private void newMailSendPopUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		TextView myMsg = new TextView(this);
		myMsg.setText(getString(R.string.modal_nexmailsent_text_content));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		
		builder.setView(myMsg)
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(R.string.modal_btn_ok),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
