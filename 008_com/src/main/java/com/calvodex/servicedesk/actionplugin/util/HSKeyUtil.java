/*
 * Client side of the handshake: posts a key to the HSKeyAuthenticator servlet at the base URL from
 * DCAPIChannel, using Commons HttpClient. It returns true only when the response body is exactly
 * "SUCCESS\r\n". Every exception is logged and turned into false, so callers always get a boolean.
 * getInstance creates the single instance lazily.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;

public  class HSKeyUtil {
	
		private static Logger logger = Logger.getLogger(HSKeyUtil.class.getName());
		private static HSKeyUtil hsKey = null;
		public static HSKeyUtil getInstance(){
		
			if(hsKey == null) {
				hsKey = new HSKeyUtil();
			}
			return hsKey;
		}
		
		private HSKeyUtil() {
			
		}
		public boolean verifyHandshakeForDC(String handshakeKey) {
			try {
				String appUrl = DCAPIChannel.getInstance().getDCBaseURL();			 
			 	String hsKeyUrl = "/servlets/HSKeyAuthenticator";
				PostMethod post = new PostMethod(appUrl + hsKeyUrl);			
				
				// A null key is sent as an empty string so the parameter is always present. Issued
				// keys are UUID strings, so "" is never in the generator's map and the check
				// yields false.
				if(handshakeKey == null) {
					handshakeKey = "";
				}
				post.addParameter("HANDSHAKE_KEY", handshakeKey);
				HttpClient client = new HttpClient();
				client.executeMethod(post);
				String response = post.getResponseBodyAsString();
							
				// The comparison is exact, including the CRLF that follows the servlet's println
				// output. "FAILED", an empty body or any other text gives false.
				if (!response.toString().equals("SUCCESS\r\n")) {
					return false;
				} else {
					 return true;
				}
			} catch (HttpException e) {
				logger.log(Level.SEVERE, "Couldn't verify handshake key as server is unreachable");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Request for handshake key verification interrupted unxpectedly");
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				logger.log(Level.SEVERE, "Unexpected response recieved for verifying handshake key");
				e.printStackTrace();
				return false;
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Unexpected exception occurred for verifying handshake key");
				e.printStackTrace();
				return false;
			}
		}	
}
