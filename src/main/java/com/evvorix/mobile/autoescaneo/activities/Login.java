/*
 * Signs a shopper in and, from the same screen, requests a password reset or a new activation
 * link. The login button and the keyboard's done action lead to onValidate, and the forgot button
 * leads to onForget. Both check the mail against a regex resource and send a web-service request
 * through NetworkManager, with this activity as callback. onOK chains the replies: a successful
 * CONNECT_SHOPPER stores the shopper, picks the next screen from its status and sends
 * GET_SHOPPER_STATE, whose reply sets the shopper context and opens that screen. onKO turns the
 * first error code into a dialog or a redirect.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ReautenticationUserInformation;
import com.evvorix.mobile.autoescaneo.data.atomic.Shopper;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.utils.Constants;
import com.evvorix.mobile.autoescaneo.utils.RegistrationUtils;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Login extends MshopActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mailET = null;
    private EditText passET = null;
    /**
     * Screen chosen in onOK when CONNECT_SHOPPER succeeds but opened only when GET_SHOPPER_STATE
     * answers, so it carries that choice between the two callbacks.
     */
    Class<?> nextActivity ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        headerBar = (HeaderBar) findViewById(R.id.header_bar);
        headerBar.confButton(false,false);
        headerBar.gettVTitle().setText(getString(R.string.login_text_bartitle));

        // The login view has no case of its own in onClick and is handled by the default branch,
        // so any other view given this listener would also start a login attempt.
        findViewById(R.id.login).setOnClickListener(this);

        Button inscButton = (Button)findViewById(R.id.inscription_button);
        inscButton.setOnClickListener(this);
        inscButton.setTextColor(getResources().getColor(R.color.autoescaneo_red));

        Button forgetButton = (Button)findViewById(R.id.forget_password_button);
        forgetButton.setOnClickListener(this);
        forgetButton.setTextColor(getResources().getColor(R.color.autoescaneo_red));

        passET = (EditText) findViewById(R.id.password_edittext);
        passET.setOnEditorActionListener(this);

        mailET = (EditText) findViewById(R.id.mail_edittext);
        mailET.setOnEditorActionListener(this);

        // Builds the invalid-mail and short-password dialogs once, so onValidate can show them
        // directly.
        instanciateAlertDialogs();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inscription_button: {
                Intent intent = RegistrationActivity.newIntent(this);
                startActivity(intent);
                break;
            }
            case R.id.forget_password_button: {
                onForget();
                break;
            }
            default: {
                onValidate();
                break;
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ){
            finish();
        }
        // Returning true reports every key as handled, back or not.
        return true;
    }

    /**
     * matches() requires the whole field to fit the pattern, so a partial match fails. The pattern
     * is compiled again on every call.
     */
    private Boolean isMailValid(){
        String pttn = getString(R.string.REGEX_valid_mail_addr);
        Pattern p=Pattern.compile(pttn);
        Matcher m = p.matcher(mailET.getText());
        return m.matches() ? true : false;
    }

    private void onForget(){

        // A valid mail first gets a confirmation dialog, and only its confirm button sends
        // RESET_SHOPPER_CREDENTIALS with that mail. The cancel button passes a null listener, so
        // instanciateAlert gives it one that just dismisses.
        if(isMailValid()){
            instanciateAlert(getString(R.string.alert_message_reset_credentials), getString(R.string.confirm_reset_credentials), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("email", mailET.getText().toString());
                                    callWS(params,WSType.RESET_SHOPPER_CREDENTIALS);
                                }
                            },getString(R.string.activation_btn_cancel),null).show();

        } else {
            instanciateAlert(getString(R.string.alert_message_reset_credentials_input_mail), getString(R.string.modal_btn_ok), null, null, null).show();
        }
    }

    private void onValidate(){

        if(isMailValid()){

            // The length check runs only after the mail passes, so a bad mail and a short password
            // together show only the invalid-mail dialog.
            if(passET.getText().length() < Constants.PASSWORD_MIN_CHARACTER){
                shortPasswordDialog.show();
                return;
            }
            // The mail is stored in DataManager first and read back from there, and onOK reads it
            // again for GET_SHOPPER_STATE.
            DataManager.getInstance().setEmail(mailET.getText().toString());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", DataManager.getInstance().getEmail());
            // The password is sent through RegistrationUtils.md5. lang joins language and country
            // with an underscore, for example es_ES.
            params.put("password", RegistrationUtils.md5(passET.getText().toString()));
            params.put("terminalUniqueId", android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)	);
            params.put("platform",DataManager.WS_PARAM_PLATFORM);
            params.put("lang",Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
            callWS(params,WSType.CONNECT_SHOPPER);

        }else {
            invalidMailDialog.show();
        }
    }

    /**
     * Sends the login parameters without the password as SEND_NEW_ACTIVATION_LINK. It is reached
     * only from the send button of the not-yet-accepted dialog built in onKO.
     */
    private void sendNewLink(){
        DataManager.getInstance().setEmail(mailET.getText().toString());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", DataManager.getInstance().getEmail());
        params.put("terminalUniqueId", android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)	);
        params.put("platform",DataManager.WS_PARAM_PLATFORM);
        params.put("lang",Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
        callWS(params,WSType.SEND_NEW_ACTIVATION_LINK);
    }

    private void callWS(HashMap<String,String> params,WSType wsType){
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before every request sent from this screen.
        imm.hideSoftInputFromWindow(mailET.getWindowToken(), 0);
        WSMessage request = new WSMessage(wsType, params,this);
        // Only CONNECT_SHOPPER goes out as POST, while reset and new-link requests go as GET. The
        // second argument is false for every call made through this method.
        NetworkManager.getInstance().callWS(request,false,wsType == WSType.CONNECT_SHOPPER ? NetworkManager.RequestType.POST : NetworkManager.RequestType.GET,this);

    }

    private void instanciateAlertDialogs(){
        instanciateInvalidMailDialog(this);
        instanciateShortPasswordDialog(this);
    }

    private AlertDialog invalidMailDialog = null;
    private AlertDialog shortPasswordDialog = null;
    /**
     * Builds a non-cancelable alert whose message is a centered white TextView. A null button
     * label leaves that button out, and a label with a null listener gets a listener that just
     * cancels the dialog. The dialog is created but not shown, so callers must call show().
     */
    private AlertDialog instanciateAlert(String text,String positiveBtn,DialogInterface.OnClickListener positiveListener,String negativeBtn,DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView myMsg = new TextView(this);
        myMsg.setText(text);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);
        builder.setView(myMsg).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert);

        if(positiveBtn!=null)
            builder.setPositiveButton(positiveBtn,positiveListener==null?new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }:positiveListener);


        if(negativeBtn!=null)
            builder.setNegativeButton(negativeBtn,negativeListener==null?new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }

            }:negativeListener);

        return builder.create();
    }

    private void instanciateInvalidMailDialog(Activity current){
        invalidMailDialog = instanciateAlert(getString(R.string.modal_network_text_A1_content),getString(R.string.modal_btn_ok),null,null,null);

    }
    private void instanciateShortPasswordDialog(Activity current){
        shortPasswordDialog = instanciateAlert(getString(R.string.modal_network_text_A3_content),getString(R.string.modal_btn_ok),null,null,null);

    }

    /**
     * Dispatches on the service name of the answered request. CONNECT_SHOPPER must succeed first,
     * because the GET_SHOPPER_STATE branch opens the nextActivity set there. Any other service
     * name shows a generic alert.
     */
    public void onOK(WSMessage msg) {
        if(msg.getWs().getNom().equals(WSType.RESET_SHOPPER_CREDENTIALS.getNom())){
            instanciateAlert(getString(R.string.alert_message_reset_credentials_success), getString(R.string.modal_btn_ok), null, null, null).show();
            DataManager.getInstance().saveConf(this);

        }else if(msg.getWs().getNom().equals(WSType.CONNECT_SHOPPER.getNom())){
            Log.i("inci", "connect_shopper - respuesta: " + msg.getResponse());
            HashMap<String, Object> result = DataManager.getInstance().ParseResponse(msg);
            Status statut = (Status) result.get(DataManager.PARAM_STATUT);
            Shopper currentShopper = (Shopper) result.get(DataManager.PARAM_SHOPPER_INFOS);
            // The typed password is put on the shopper infos before the shopper is set as current
            // and saved with saveConf.
            currentShopper.getInfos().setPassword(passET.getText().toString());
            DataManager.getInstance().setCurrentShopper(currentShopper);
            DataManager.getInstance().saveConf(this);

            // A WAITING_ACTIVATION status, compared case-insensitively, leads to Validation, and
            // any other status leads to Home.
            if(statut.getCode().equalsIgnoreCase(Status.WAITING_ACTIVATION))
                nextActivity =  Validation.class ;
            else
                nextActivity =  Home.class ;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put(Constants.WS_PARAM_EMAIL, DataManager.getInstance().getEmail());
            params.put(Constants.WS_PARAM_TERMINAL_UID, android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID));
            params.put(Constants.WS_PARAM_PLATFORM,DataManager.WS_PARAM_PLATFORM);
            params.put(Constants.WS_PARAM_PASSWORD,RegistrationUtils.md5(passET.getText().toString()));
            params.put(Constants.WS_PARAM_LANG,Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
            params.put("versionParam", DataManager.WS_PARAM_VERSIONPARAM);
            WSMessage request = new WSMessage(WSType.GET_SHOPPER_STATE, params,this);
            // Second request of the login chain, always sent as POST, carrying the login fields
            // plus versionParam.
            NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.POST,this);

        } else if (msg.getWs().getNom().equals(WSType.GET_SHOPPER_STATE.getNom())) {
            HashMap<String, Object> result = DataManager.getInstance().ParseResponse(msg);
            DataManager.getInstance().setShopperID((String)result.get(DataManager.PARAM_SHOPPER_CTX));
            Intent intent = new Intent( this, nextActivity);
            // FLAG_ACTIVITY_CLEAR_TOP drops activities above the target if it is already in the
            // task, and finish closes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else instanciateAlert(getString(R.string.valid_text_subtitle), getString(R.string.modal_btn_ok), null, null, null).show();
    }//onOK

    /**
     * Only the first error in the list decides the reaction, and a null or empty list shows
     * nothing. The defaults are the fatal network message with a single OK button.
     */
    public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {

        String message = getString(R.string.modal_fatalnetworkerror_text_content);
        String positiveBtn=getString(R.string.modal_btn_ok);
        DialogInterface.OnClickListener positiveListener = null;
        String negativeBtn=null;

        if(error!=null&&!error.isEmpty()){
            String code = error.get(0).getCode();
            // For this code no dialog is shown. A nested customer object in the raw reply becomes
            // a parcelable user information, passed to RegistrationActivity in a bundle under the
            // "extra" key, and this screen closes. If parsing fails, the exception is only printed
            // and the screen stays open.
            if(code.equals(WSError.REGISTERED_IN_ALCAMPO)){



                Intent intent = null;
                JSONObject responseUserData = null;

                try
                {
                    responseUserData = new JSONObject(wsMessage.getResponse()).getJSONObject("alcampoCustomer");
                    ReautenticationUserInformation userInformation = new ReautenticationUserInformation(responseUserData);
                    intent = new Intent(this, RegistrationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Constants.KEY_REAUTENTICATION_USER, userInformation);
                    intent.putExtra("extra", bundle);
                    startActivity(intent);
                    finish();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            } else {
                // Unknown-mail and authentication errors only change the text. A not-yet-accepted
                // shopper gets send and cancel buttons, where send requests a new activation link.
                // Any other code keeps the fatal network message.
                if(code.equals(WSError.UNKNOWN_EMAIL_ERROR)){
                    message=getString(R.string.alert_message_reset_credentials_failed);
                } else if(code.equals(WSError.SHOPPER_NOT_YET_ACCEPTED)){
                    message=getString(R.string.alert_message_shopper_not_yet_activated);
                    positiveBtn=getString(R.string.valid_btn_send);
                    negativeBtn=getString(R.string.activation_btn_cancel);
                    positiveListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            sendNewLink();
                        }
                    };
                } else if(code.equals(WSError.AUTHENTICATION_ERROR)){
                    message=getString(R.string.alert_message_login_auth_error);
                }

                instanciateAlert(message, positiveBtn, positiveListener, negativeBtn, null).show();
            }

        }
    }//onKO

    /**
     * Only the done action from the password field is handled; it hides the keyboard and starts a
     * login. Done in the mail field and all other actions return false, so default handling
     * applies.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled=false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if(v.equals(passET)){
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                //hide the soft keyboard,
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                onValidate();
                handled=true;
            }

        }

        return handled;
    }
}
