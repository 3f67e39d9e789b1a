/*
 * Accepts JSON status reports from a companion product and updates the local DC bundling state.
 * Each request must carry a handshake key that verifies for the named product; only
 * "desktopcentral" can pass. For action post_service_status, status 200 with "started" marks DC
 * installed and running, sends monitor down then up notifications and registers a shutdown hook.
 * Status 100 with "failed" moves DC back to downloaded. Every answer is a small JSON object built
 * by createResponseObject, with code 2000 for success and 4001, 4004 or 4007 for the failure
 * kinds.
 */
package com.calvodex.servicedesk.servlet;

import com.calvodex.servicedesk.actionplugin.util.HSKeyUtil;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.DCServiceMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MEProductStatusServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(MEProductStatusServlet.class.getName());
	
	/**
	 * Does nothing: status reports arrive only by POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		logger.log(Level.INFO,"ME product status servlet called...");
		PrintWriter out = null;
		try {
			out = response.getWriter();
			response.setContentType("application/json"); //NOI18N
			if("application/json".equals(request.getContentType())) { //NOI18N
				StringBuffer jb = new StringBuffer();
				String line = null;
				BufferedReader reader = request.getReader();
				while ((line = reader.readLine()) != null) {
					jb.append(line);
				}
				JSONObject requestObject = new JSONObject(jb.toString());
				String productName = requestObject.getString("product_name"); //NOI18N
				//Verify HS key sent from product
				String hsKey = requestObject.optString("hs_key", requestObject.optString("hsKey", null)); //NOI18N
				// Short-circuit keeps a null key from reaching verifyHandshakeKey and counts it as
				// a failed handshake.
				boolean isHsKeyValid = hsKey != null && verifyHandshakeKey(productName, hsKey);
				if(isHsKeyValid) {
					logger.log(Level.INFO,"Hkey verified");
				} else {
					logger.log(Level.INFO,"Handshake verification failed for product");
					out.print(createResponseObject("4001", "failure", "Handshake verification failed").toString()); //NOI18N
					out.close();
					// Stops before the action is read, so an unverified caller changes no state.
					return;
				}
				// For actions other than post_service_status, no response body is written.
				String action = requestObject.getString("action"); //NOI18N
				if("post_service_status".equals(action)) { //NOI18N
					JSONObject value = requestObject.getJSONObject("value"); //NOI18N
					// A non-numeric status_code makes getInt throw JSONException, answered as
					// 4007.
					Integer statusCode = value.getInt("status_code"); //NOI18N
					String message = value.getString("message"); //NOI18N
					// Example body: {"status_code":200,"message":"started"}.
					if(statusCode.equals(new Integer("200")) && "started".equals(message)){ //NOI18N
						// Only the first transition into installed resets the parameters and sets
						// SHOW_HEADER_SUCCESS; repeated start reports only refresh STATUS.
						if(!(DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_INSTALLED))) {
							DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
							DCBundlingUtil.getInstance().resetDCParams();
							DCBundlingUtil.getInstance().setDCParameter("SHOW_HEADER_SUCCESS", "true"); //NOI18N
						}
						DCBundlingUtil.getInstance().setDCParameter("STATUS", "RUNNING"); //NOI18N
						DCServiceMonitor.getInstance().notifyDCServiceIsDown();
						DCServiceMonitor.getInstance().notifyDCServiceIsUp();
						// Each start report registers another hook thread constructed with "2".
						Runtime.getRuntime().addShutdownHook(new DCBundlingThread("2"));
						out.print(createResponseObject("2000", "success", null).toString()); //NOI18N
						out.close();
					} else if(statusCode.equals(new Integer("100")) && "failed".equals(message)) { //NOI18N
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
						out.print(createResponseObject("2000", "success", null).toString()); //NOI18N
						out.close();
					}
					//For unexpected input
					out.print(createResponseObject("4001", "failure", "Unexpected input recieved").toString()); //NOI18N
					out.close();
				}
			} else {
				logger.log(Level.INFO,"Unidentified content type of request");
				out.print(createResponseObject("4007", "failed", "Inavlid Format").toString()); //NOI18N
				out.close();
			}
		} catch (JSONException e) {
			logger.log(Level.INFO,"Bad JSON is received in request");
			e.printStackTrace();
			out.print(createResponseObject("4007", "failed", "Inavlid Format").toString()); //NOI18N
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			out.print(createResponseObject("4004", "failed", "Internal error").toString()); //NOI18N
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			out.print(createResponseObject("4004", "failed", "Internal error").toString()); //NOI18N
			out.close();
		}
	}
	
	/**
	 * Any product name other than "desktopcentral" returns false, which the caller answers with
	 * 4001.
	 */
	private boolean verifyHandshakeKey(String productName,String hsKey) {
		
		if("desktopcentral".equals(productName)){ //NOI18N
			return HSKeyUtil.getInstance().verifyHandshakeForDC(hsKey);
		}
		return false;
	}
	
	/**
	 * Produces, for example, {"status_code":"4001","message":"failure","remarks":"Handshake
	 * verification failed"}; the code is a string, and remarks is left out when null.
	 */
	private JSONObject createResponseObject(String responseCode,String message,String remarks) {
		JSONObject response = new JSONObject();
		response.put("status_code", responseCode);//NOI18N
		response.put("message", message);//NOI18N
		if(remarks != null) {
			response.put("remarks", remarks);//NOI18N
		}
		return response;
	}

}
