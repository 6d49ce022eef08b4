package com.evvorix.mobile.autoescaneo.network;

import com.evvorix.mobile.autoescaneo.data.atomic.WSError;

import java.util.ArrayList;

/**
 * Receives the outcome of a WSMessage. It is called on whichever thread ran checkValidity.
 */
public interface WSListener {

    /**
     * Call back when {@link WSMessage} processing us successful
     * @param wsMessage
     */
    void onOK(WSMessage wsMessage);

    /**
     * Call back when {@link WSMessage} processing fails
     * @param wsMessage
     * @param pErrors
     */
    void onKO(WSMessage wsMessage, ArrayList<WSError> pErrors);
}
