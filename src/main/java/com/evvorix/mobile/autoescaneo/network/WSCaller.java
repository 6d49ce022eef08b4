/*
 * Callbacks a web-service message implements: success, failure, and response validation.
 */
package com.evvorix.mobile.autoescaneo.network;

import com.evvorix.mobile.autoescaneo.data.atomic.WSError;

import java.util.ArrayList;

public interface WSCaller {
	void notifierOK();
	void notifierKO(ArrayList<WSError> pErrors);
	void checkValidity() throws Exception;
}
