/*
 * Sends web-service requests for a WSMessage over Apache HttpClient and feeds the response body
 * back into that message. callWS first checks connectivity. It then either runs processWS on the
 * calling thread, or shows a progress dialog and runs processWS on a ProgressThread whose
 * completion message the handler turns into the same dismiss-then-handle step. processWS builds a
 * GET, POST or PUT from the message's type path and params against the production or integration
 * base URL, and getData reads the body. A null result means failure and leads to a network-error
 * alert; otherwise the response is stored on the message and checkValidity lets it notify its
 * listener.
 */
package com.evvorix.mobile.autoescaneo.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NetworkManager {

    private static final String TAG = NetworkManager.class.getSimpleName();

    /* Sample for params : HashMap<String, String> params = new HashMap<String, String>();params.put("key", value); */
    public static final String JSON_KEY = "JSON_KEY";

    /**
     * Read chunk size in bytes for getData; it changes only how many reads are made, not the
     * decoded body.
     */
    private static final int RESPONSE_BA_SIZE = 256;

    /**
     * Used to encode request bodies and to decode the response body.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Lazily created by getInstance, so every caller shares one handler and one pair of
     * progressDialog and progressThread fields.
     */
    private static NetworkManager instance = null;

    static final int PROGRESS_DIALOG = 0;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new NetworkManager();
            return instance;
        }
    }

    private NetworkManager() {

    }

    /**
     * GET puts params in the query string built by getGetUrl; POST and PUT put them in the body
     * and both use getPostUrl.
     */
    public enum RequestType {GET, POST, PUT};

    /**
     * Overwritten by every waiting callWS; each ProgressThread keeps its own reference, so a newer
     * request does not affect which dialog an older one dismisses.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds only the most recently started thread; the handler works from the thread carried in
     * each message instead.
     */
    private ProgressThread progressThread;

    /**
     * The no-argument Handler delivers to the Looper of the thread that first called getInstance,
     * and that is where dialogs are dismissed and alerts shown.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // arg1 == 1 is the completion signal that ProgressThread.run posts, with the thread in
            // obj. The result and the dialog are that thread's own, not those of the thread
            // started last, which the progressThread field holds.
            if (msg.arg1 == 1) {
                ProgressThread progressThread = (ProgressThread) msg.obj;

                // A null buffer is processWS's failure signal; on this path the message's listener
                // is not called and only the network-error alert appears.
                if(progressThread.buffer == null) {
                    progressThread.progressDialog.dismiss();
                    alertRetry(progressThread.messageLight,progressThread.requestType,progressThread.pContext);
                } else {
                    progressThread.progressDialog.dismiss();
                    // The response must be set before checkValidity, because
                    // WSMessage.checkValidity parses the stored response.
                    progressThread.messageLight.setResponse(progressThread.buffer.toString());
                    checkValidity(progressThread.messageLight,progressThread.pContext);
                }

            }

        }
    };

    /**
     * Shows the string resource message centered in white; being non-cancelable, it can only be
     * closed with the OK button.
     */
    private void alertNetwork(Context pContext,int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);

        TextView myMsg = new TextView(pContext);
        myMsg.setTextColor(Color.WHITE);
        myMsg.setText(pContext.getString(message));
        // Center Align the text
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(myMsg).setCancelable(false).setPositiveButton(pContext.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Shows the fixed network-error text; OK only closes the dialog, so no request is sent again
     * and the listener hears nothing.
     */
    private void alertRetry(WSMessage messageLight, RequestType requestType,Context pContext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);

        TextView myMsg = new TextView(pContext);
        myMsg.setTextColor(Color.WHITE);
        myMsg.setText(pContext.getString(R.string.modal_networkerror_text_content));
        // Center Align the text
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(myMsg).setCancelable(false).setPositiveButton(pContext.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the alert, and show it
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Shows the exception's message and its toString; checkValidity calls this only when
     * DataManager reports a non-production build.
     */
    private void alertValidiy(WSMessage messageLight,Exception e,Context pContext) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);

        TextView myMsg = new TextView(pContext);
        myMsg.setTextColor(Color.WHITE);
        myMsg.setText("Parsing error : \"" + e.getMessage() + "\"\n" + e);
        // Center Align the text
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(myMsg).setCancelable(false).setPositiveButton("Erf...OK !", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        // Create the alert, and show it
        AlertDialog alert = builder.create();
        alert.show();

    }



    /**
     * With waiter true the request runs on a ProgressThread behind a modal dialog; with waiter
     * false it blocks the calling thread for the whole HTTP round trip. Without a network only an
     * alert is shown and the listener is never notified.
     */
    public void callWS(WSMessage message, boolean waiter, RequestType requestType,Context pContext) {

        boolean hasNetwork = false;
        // Any non-null active network counts as connected; its connection state is not examined
        // further.
        ConnectivityManager connMgr = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null)
            hasNetwork = true;


        if (hasNetwork) {
            if (waiter) {

                // The dialog must be assigned before the thread is constructed, because
                // ProgressThread copies this field when its instance is created.
                this.progressDialog = new ProgressDialog(pContext);
                String waitingMessage;
                waitingMessage = pContext.getString(R.string.msg_loading_waiter);

                this.progressDialog.setMessage(waitingMessage);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setIndeterminate(true);

                this.progressDialog.show();

                this.progressThread = new ProgressThread(handler, message, waiter, requestType,pContext);
                this.progressThread.start();
            } else {
                // Same outcome handling as the handler, done inline: a null buffer means the
                // request failed.
                StringBuffer buffer = processWS(message, waiter, requestType,pContext);
                if(buffer == null) {
                    alertRetry(message, requestType, pContext);
                } else {
                    message.setResponse(buffer.toString());
                    checkValidity(message,pContext);
                }
            }
        } else {
            alertNetwork(pContext,R.string.modal_network_text_text1);
        }
    }

    /**
     * Any exception thrown by the message's validation, including one raised inside its listener
     * callbacks, is swallowed here; it is shown to the user only outside production.
     */
    private void checkValidity(WSMessage messageLight,Context pContext) {
        try {
            messageLight.checkValidity();
        } catch (Exception e) {
            if (!DataManager.getInstance()
                    .isProd()) {
                alertValidiy(messageLight, e,pContext);
            }
        }
    }

    /**
     * Builds the request in a first switch and sends it in a second. It returns the decoded body,
     * or null when sending or reading throws. The waiter and pContext arguments only pass through
     * to the URL builders.
     */
    public StringBuffer processWS(WSMessage message, boolean waiter, RequestType requestType,Context pContext) {
        HttpGet httpGet = null;
        HttpPost httpPost = null;
        HttpPut httpPut = null;
        String url = "";

        switch (requestType) {
            case GET:
                url = getGetUrl(message.getWs().getNom(),message.getParams(),pContext);
                Log.i(TAG,"llamada que hago: "+url);
                httpGet = new HttpGet(url);
                break;
            case POST:
                url = getPostUrl(message.getWs().getNom(),pContext);
                Log.i(TAG,"llamada que hago: "+url);
                httpPost = new HttpPost(url);
                try {
                    // The JSON body wins over form encoding: a map such as {JSON_KEY: "{...}", id:
                    // "3"} sends only the JSON text.
                    if (message.getParams().containsKey(JSON_KEY)) {

                        StringEntity se = new StringEntity(message.getParams().get(JSON_KEY),ENCODING);

                        se.setContentType("application/json");
                        httpPost.setEntity(se);
                    } else {
                        httpPost.setEntity(
                                new UrlEncodedFormEntity(getPostParam(message.getParams()), ENCODING));
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "Encodding error", e);
                    e.printStackTrace();
                }

                break;
            case PUT:
                // PUT shares POST's URL form; only the HTTP method differs.
                url = getPostUrl(message.getWs().getNom(),pContext);
                Log.i(TAG,"llamada que hago: "+url);
                httpPut = new HttpPut(url);
                try {
                    if (message.getParams().containsKey(JSON_KEY)) {

                        StringEntity se = new StringEntity(message.getParams().get(JSON_KEY),ENCODING);
                        Log.d(TAG,"TOTO"+message.getParams().get(JSON_KEY));

                        se.setContentType("application/json");
                        httpPut.setEntity(se);
                    } else {
                        httpPut.setEntity(
                                new UrlEncodedFormEntity(getPostParam(message.getParams()), ENCODING));
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, "Encodding error", e);
                    e.printStackTrace();
                }

                break;
        }


        StringBuffer buffer = new StringBuffer();

        try {

            switch(requestType) {
                case GET:
                    buffer = getData(buffer,httpGet);
                    break;
                case POST:
                    buffer = getData(buffer,httpPost);
                    break;
                case PUT:
                    buffer = getData(buffer,httpPut);
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while getting infos", e);
            e.printStackTrace();

            // a null buffer tells the caller that the request failed
            buffer = null;

        }
        return buffer;
    }

    /**
     * Get post params from the Hash Map containing
     * @return List of {@link NameValuePair} of post parameters.
     */
    private ArrayList<NameValuePair> getPostParam(HashMap<String, String> params) {

        ArrayList<NameValuePair> postparameters = new ArrayList<NameValuePair>();

        if (params != null) {
            for (String key : params.keySet()) {
                postparameters.add(new BasicNameValuePair(key, params.get(key)));
            }
        }

        return postparameters;
    }

    /**
     * return the url including the host and the method
     */
    private String getPostUrl(String pMethode,Context pContext) {
        Log.d(TAG,""+DataManager.getInstance()
                .isProd());
        Log.d(TAG,pContext.getString (R.string.CONF_url_server_prod)+pContext.getString (R.string.CONF_url_ws_prod)+pMethode);
        Log.d(TAG,pContext.getString (R.string.CONF_url_server_integration)+pContext.getString (R.string.CONF_url_ws_integration)+pMethode);
       return  (DataManager.getInstance()
                .isProd()) ? pContext.getString (R.string.CONF_url_server_prod)+pContext.getString (R.string.CONF_url_ws_prod)+pMethode : pContext.getString (R.string.CONF_url_server_integration)+pContext.getString (R.string.CONF_url_ws_integration)+pMethode;
    }

    /**
     * return the url including the host and the method and get params
     */
    private String getGetUrl(String pMethode,HashMap<String, String> params,Context pContext) {
        String finaleUrl;
        Log.d(TAG,""+DataManager.getInstance()
                .isProd());
        Log.d(TAG,pContext.getString (R.string.CONF_url_server_prod)+pContext.getString (R.string.CONF_url_ws_prod)+pMethode);
        Log.d(TAG,pContext.getString (R.string.CONF_url_server_integration)+pContext.getString (R.string.CONF_url_ws_integration)+pMethode);
        finaleUrl = (DataManager.getInstance()
                .isProd()) ? pContext.getString (R.string.CONF_url_server_prod)+pContext.getString (R.string.CONF_url_ws_prod)+pMethode : pContext.getString (R.string.CONF_url_server_integration)+pContext.getString (R.string.CONF_url_ws_integration)+pMethode;
        // Null or empty params leave the URL without a '?'.
        if (params != null && params.size() != 0) {
            finaleUrl += "?";
            for (String key : params.keySet()) {
                Log.d("URLENCODER", "key ="+key);
                Log.d("URLENCODER", "param ="+params);
                // Keys are appended as-is and values URL-encoded, so {q: "a b"} adds "q=a+b&";
                // order follows HashMap iteration.
                finaleUrl += key+"="+ URLEncoder.encode(params.get(key))+"&";
            }

            Log.d(TAG, finaleUrl.substring(0, finaleUrl.lastIndexOf('&')) );
            // Drops the trailing '&': "...?q=a+b&n=2&" becomes "...?q=a+b&n=2". The appended '&'
            // is always the last character, and encoded values carry '&' as %26.
            finaleUrl = finaleUrl.substring(0, finaleUrl.lastIndexOf('&'));
        }

        return finaleUrl;

    }

    /**
     * A new DefaultHttpClient is made per call. HTTP error statuses are not exceptions here, so
     * their bodies are returned like successful ones; only transport failures throw.
     */
    private StringBuffer getData(StringBuffer buffer, HttpUriRequest request) throws ClientProtocolException, IOException {
        HttpClient httpClient = new DefaultHttpClient();

        HttpResponse httpResponse = httpClient.execute(request);

        // For a response with no entity, getEntity returns null and the resulting exception makes
        // processWS report failure.
        InputStream inputStream = httpResponse.getEntity().getContent();

        byte[] data = new byte[RESPONSE_BA_SIZE];

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int len;
        try {
            while (-1 != (len = inputStream.read(data))) {
                body.write(data, 0, len);
            }
        } finally {
            // The stream is closed even when a read throws, before the exception reaches
            // processWS.
            inputStream.close();
        }
        // The whole body is decoded at once, so a character whose bytes straddle two reads stays
        // whole, and '\r' is stripped, so "\r\n" line endings become "\n".
        buffer.append(body.toString(ENCODING).replaceAll("\r", ""));

        Log.d(TAG, buffer.toString());

        return buffer;

    }


    /**
     * class for thread processing.
     */
    private class ProgressThread extends Thread {

        Handler mHandler;

        private final WSMessage messageLight;

        private final boolean waiter;
        private final RequestType requestType;
        private final Context pContext;

        /**
         * Written by run before the message is sent and read by the handler only after the message
         * arrives; null means the request failed.
         */
        private StringBuffer buffer = null;

        // The dialog callWS showed for this request, just before creating this thread.
        private final ProgressDialog progressDialog = NetworkManager.this.progressDialog;

        ProgressThread(Handler h, WSMessage message, boolean waiter, RequestType requestType,Context pContext) {
            this.mHandler = h;
            this.messageLight = message;
            this.waiter = waiter;
            this.requestType = requestType;
            this.pContext = pContext;
        }

        // Define the code block to be executed
        @Override
        public void run() {
            // Do some background work
            this.buffer = processWS(messageLight, waiter, requestType,pContext);

            // obtainMessage takes a Message from the shared pool and targets it at mHandler.
            Message msg = this.mHandler.obtainMessage();
            msg.arg1 = 1;
            msg.obj = this;
            // After a failure, the completion message is held back one second, so the dialog stays
            // up at least that long before the error alert.
            if (this.buffer == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.mHandler.sendMessage(msg);
        }
    };


}
