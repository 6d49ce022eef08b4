/*
 * Pairs a web-service type and its parameters with the raw response and a listener. Once
 * NetworkManager stores the response, DataManager decides whether success or failure is reported
 * to that listener.
 */
package com.evvorix.mobile.autoescaneo.network;

import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;

import java.util.ArrayList;
import java.util.HashMap;

public class WSMessage implements WSCaller {

    private String response;

    private WSType ws;

    private HashMap<String, String> params;

    private WSListener listener;

    /**
     * Params are held by reference and read by NetworkManager at send time, so changes made before
     * callWS reach the request.
     */
    public WSMessage(WSType ws, HashMap<String, String> params, WSListener listener) {
        this.ws = ws;
        this.params = params;
        this.listener = listener;
    }


    @Override
    public void checkValidity() throws Exception {
        ArrayList<WSError> error = DataManager.getInstance().checkError(response);

        if (error != null) {
            this.notifierKO(error);
        } else {
            this.notifierOK();
        }
    }

    @Override
    public void notifierKO(ArrayList<WSError> error) {
        listener.onKO(this,error);
    }

    @Override
    public void notifierOK() {
        // Types are compared by reference. For these two, the basket is freed and the trip list
        // reset before onOK, so the listener already sees the cleared state.
        if (this.getWs() == WSType.CANCEL_CURRENT_TRIP || this.getWs() == WSType.END_OF_TRIP) {
            DataManager.getInstance().freeCurrentBasket();
            DataManager.getInstance().resetTripList();
        }
        listener.onOK(this);
    }

    /**
     * @return the response
     */
    public String getResponse() {
        return response;
    }

    /**
     * @param response
     *            the response to set
     */
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * @return the ws
     */
    public WSType getWs() {
        return ws;
    }

    /**
     * @param ws
     *            the ws to set
     */
    public void setWs(WSType ws) {
        this.ws = ws;
    }

    /**
     * @return the params
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * @param params
     *            the params to set
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

}
