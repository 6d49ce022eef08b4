/*
 * Receives a JSON result, an exception, or a token problem, each with its token.
 */
package com.evvorix.mobile.autoescaneo.network;

import org.json.JSONObject;

public interface WSFidelityCallback {
	void onOk(JSONObject pJsonObject, String pToken);
	void onKo(Exception pE, String pToken);
	void onTokenProblem(String pToken);
}
