/*
 * Declares the single entry point that processes an incoming API request.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

public interface APIHandler {
	public void handleAPICall(APIRequest request) throws Exception;
}
