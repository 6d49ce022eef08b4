package com.evvorix.mobile.autoescaneo.network;

import com.evvorix.mobile.autoescaneo.data.atomic.WSError;

import java.util.ArrayList;

/**
 * Receives the outcome of a WSMessage. It is called on whichever thread ran checkValidity.
 */
public interface WSListener {

    /**
     * Call back when {@link WSMessage} processing us successful
     * @param requestGME2G1
     */
    void onOK(WSMessage requestGME2G1);

    /**
     * Call back when {@link WSMessage} processing fails
     * @param requestGME2G1
     * @param pErrors
     */
    void onKO(WSMessage requestGME2G1, ArrayList<WSError> pErrors);
}
