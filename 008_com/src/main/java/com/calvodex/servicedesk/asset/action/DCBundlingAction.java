/*
 * Serves the DC integration endpoints of the service desk as one Struts action that branches on
 * the "action" request parameter. Most branches write a JSON body straight into the response and
 * return null so that Struts renders nothing more, while a few forward to named views. Tool calls
 * carrying "data" run through the DCAPIChannel singleton, and any link in the result is rewritten
 * by getFinalURL. Server settings are read from the product cache in ApplicationsUtil and are
 * checked and saved through DCBundlingUtil. DCBundlingUtil also holds the deployment status that
 * the download and status branches read and change. With no action, or an empty one, the request
 * is forwarded to the integration page.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Stateless Struts action: every value lives in locals of execute, and shared state sits in the
 * DCBundlingUtil, DCAPIChannel and ApplicationsUtil singletons.
 */
public class DCBundlingAction extends Action{

	/**
	 * Each action value is tested by its own if, not by an else-if chain, so a branch that does
	 * not return falls through the later tests and ends at the final return null.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {
		Logger logger = Logger.getLogger(DCBundlingAction.class.getName());
		String action = request.getParameter("action");
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.getParameter("operation");
		// An InvokeTools request with neither "operation" nor "data" drops into the generic
		// handling below, where no branch matches, so it gets an empty response.
		if(action != null && "InvokeTools".equalsIgnoreCase(action)) {
			
			String dcaction = request.getParameter("operation");
			String data = request.getParameter("data");
			if(dcaction != null) {
				// The operation is handed on as the request attribute "action", together with
				// wsName, for the AssetAction forward to read.
				request.setAttribute("action", String.valueOf(dcaction));
				request.setAttribute("wsName", request.getParameter("wsName"));
				return mapping.findForward("AssetAction");
			}
			else if(data != null) {
				try {
					JSONObject dataJson = new JSONObject(data);
					ExecutorData executorData = new ExecutorData(null, null, null, dataJson);
					// The whole "data" JSON is wrapped as the payload of an ExecutorData whose
					// first three arguments are null, and is executed against the DC server.
					JSONObject resultJson = DCAPIChannel.getInstance().execute(executorData);
					String urlKey = "", url = "";
					// Only one link is rewritten, chosen in order rds_uri, then chat_uri, then
					// sdp_status, and sdp_status only when it contains "http". For example, a
					// result holding both rds_uri and chat_uri gets only rds_uri rewritten.
					if(resultJson.has("rds_uri") || resultJson.has("chat_uri") || (resultJson.has("sdp_status") && resultJson.getString("sdp_status").contains("http"))) {
						if(resultJson.has("rds_uri")){
							urlKey = "rds_uri";
						}
						else if(resultJson.has("chat_uri")) {
							urlKey = "chat_uri";
						}
						else {
							urlKey = "sdp_status";
						}
						url = resultJson.getString(urlKey);
						String sessionID = request.getSession().getId();
						// A null server URL keeps the returned link as its base, so getFinalURL
						// only appends integrationMode and the session ticket.
						url = getFinalURL(null, url, sessionID);
						resultJson.put(urlKey, url);
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.getWriter().print(resultJson.toString());
					response.getWriter().close();
				}
				catch(Exception e) {
					// On any failure nothing has been written, so the client receives an empty
					// body.
					logger.log(Level.SEVERE, "Exception while getting URL from DCIntegration : "+e.getMessage(), e);
				}
				return null;
			}
		}
		logger.log(Level.INFO, "action --> "+action);
		if(action != null && !"".equals(action)){
			// Deletes the stored product entry and reports success or failure. This branch does
			// not return, so control reaches the final return null.
			if("remove_server_settings".equals(action)){
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				try{
					JSONObject responseJSON = new JSONObject();
					ApplicationsUtil.getInstance().removeProductInfo("DesktopCentral");
					responseJSON.put("status", "success");
					out.print(responseJSON.toString());
				}catch(Exception e){
					e.printStackTrace();
					JSONObject responseJSON = new JSONObject();
					responseJSON.put("status", "failure");
					out.print(responseJSON.toString());
				}

			}
			if("get_server_settings".equals(action)){

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				
				try {
					
					PrintWriter out = response.getWriter();
					DataObject dObj = ApplicationsUtil.getInstance().getProductDOCache();
					Iterator rowsItr;
					JSONObject responseJSON = new JSONObject();
					// The server fields are filled only from an Associated_Applications row whose
					// APPNAME matches. If several rows match, each put overwrites the previous
					// one, so the last row wins.
					if(dObj.containsTable("Associated_Applications")) {
						rowsItr = dObj.getRows("Associated_Applications");
						boolean isDCConfigured = false;
						while(rowsItr.hasNext()) {
							Row row = (Row) rowsItr.next();
							if (row != null) {
								String prodName = (String) row.get("APPNAME");
								if ("DesktopCentral".equals(prodName)) {
									isDCConfigured = true;
									responseJSON.put("integration_exists", "true");
									responseJSON.put("server_name", (String) row.get("SERVER"));
									responseJSON.put("port", (String) row.get("PORT"));
									responseJSON.put("protocol", (String) row.get("PROTOCOL"));
									responseJSON.put("api_key", (String) row.get("API_KEY"));
								}
							}
						}
						if(!isDCConfigured) {
							responseJSON.put("integration_exists", "true");
						}
					}
					else {
						responseJSON.put("integration_exists", "true");
					}
					out.print(responseJSON.toString());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			

			}
			
			if("modify_server_settings".equals(action)){

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				try {
					
					PrintWriter out = response.getWriter();
					// Only a body sent as application/json is processed, and any other content
					// type leaves the response empty.
					if("application/json".equals(request.getContentType())) {
						StringBuilder buffer = new StringBuilder();
						BufferedReader reader = request.getReader();
						String body = null;
						while ((body = reader.readLine()) != null) {
							buffer.append(body);
						}
						body = buffer.toString();
						// Only the part before the first '&' holds the settings JSON
						String[] bodyArr = body.split("&",2);
						JSONObject responseJSON = new JSONObject();
						// getString throws when any of the four keys is missing. That exception
						// reaches the outer catch, which writes no body.
						JSONObject updateJSON = new JSONObject(bodyArr[0]);
						String serverName = updateJSON.getString("server_name");
						String port = updateJSON.getString("server_port");
						String apiKey = updateJSON.getString("api_key");
						String httpsMode = updateJSON.getString("is_https");
						String testStatus = null;
						try {
							// The new values are overridden before validateDCServerSettings runs.
							// The scheme is "https" only when is_https is exactly the string
							// "true", and anything else validates over "http".
							DCBundlingUtil.overRideDCConfigurationForUIOperation("SERVER", serverName);
							DCBundlingUtil.overRideDCConfigurationForUIOperation("PORT", port);
							DCBundlingUtil.overRideDCConfigurationForUIOperation("API_KEY", apiKey);
							if("true".equals(httpsMode)) {
								testStatus = DCBundlingUtil.getInstance().validateDCServerSettings("https", serverName, port, apiKey);
							}else{
								testStatus = DCBundlingUtil.getInstance().validateDCServerSettings("http", serverName, port, apiKey);
							}
							
						}catch(Exception e){
							e.printStackTrace();
							// Connection errors are sorted by message text and class name. PKIX,
							// SSLHandshakeException or "Unrecognized SSL message" give
							// failure-HTTPS, a class name ending in ConnectException gives
							// failure-noconnect, and anything else gives failure-general.
							// testStatus stays null, so the block below is skipped.
							if(e.getMessage().indexOf("PKIX")>=0 || e.getClass().getCanonicalName().endsWith("SSLHandshakeException") || e.getMessage().indexOf("Unrecognized SSL message")>=0){
								responseJSON.put("status", "failure-HTTPS");
								out.print(responseJSON.toString());
								out.close();
							}else if(e.getClass().getCanonicalName().endsWith("ConnectException")){
								responseJSON.put("status", "failure-noconnect");
								out.print(responseJSON.toString());
								out.close();
							}else{
								responseJSON.put("status", "failure-general");
								out.print(responseJSON.toString());
								out.close();
							}
						}
					// The result "failure" maps to failure-noconnect and "invalid_apikey" to
					// failure-invalidapikey. Any other non-null result saves the full updateJSON
					// and then checks build compatibility.
					if(testStatus != null) {
							if("failure".equals(testStatus)){
								responseJSON.put("status", "failure-noconnect");
								out.print(responseJSON.toString());
								out.close();
							}
							else if("invalid_apikey".equals(testStatus)){
								responseJSON.put("status", "failure-invalidapikey");
								out.print(responseJSON.toString());
								out.close();
							}
							else {
								DCBundlingUtil.getInstance().addOrUpdateDCServerSettings(request, updateJSON);
									// The settings are already saved when this check fails. The
									// stored status becomes SDP_UNSUPPORTED_VERSION, which the
									// status branch later reports with the required version.
									if(!DCCommonUtil.getInstance().checkDCBuildCompatability()) {
										DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
										responseJSON.put("status", "failure-incompatible");
										out.print(responseJSON.toString());
										out.close();
									}
									else {
										responseJSON.put("status", "success");
										out.print(responseJSON.toString());
										out.close();
									}
							}
						}		
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if("download".equals(action)){
				JSONObject responseJSON = new JSONObject();
				try {
					// A deployment starts only from YET_TO_DOWNLOAD. The parameters are reset and
					// the status moves to DOWNLOADING before initiateDCDeployment is called with
					// the download URL.
					if(DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD)){
						DCBundlingUtil.getInstance().resetDCParams();
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADING);
						DCBundlingUtil.getInstance().initiateDCDeployment(DCBundlingUtil.getInstance().getDCDownloadURL());
						responseJSON.put("init_status", "success");
					}
					else{
						// Any other status, for example DOWNLOADING, is forced back to
						// YET_TO_DOWNLOAD and answered with invalid_state, so the next call can
						// start a deployment again.
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
						responseJSON.put("init_status", "invalid_state");
					}
				}catch(NoRouteToHostException | UnknownHostException | DCAPIException e){
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					responseJSON.put("init_status", "failure");
					responseJSON.put("proxy_required", "true");
				}catch(Exception e){
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					responseJSON.put("init_status", "failure");
					responseJSON.put("proxy_required", "true");
				}
				
				PrintWriter out = response.getWriter();
				out.write(responseJSON.toString());
				out.close();
				return null;
			}
			if("status".equals(action)){
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				JSONObject responseJSON = null;
				try {
					// On an exception the body holds only call_status failure and none of the
					// status fields.
					responseJSON = getDCStatusAndOtherInfoAsJSON();
				}catch (Exception e) {
					responseJSON = new JSONObject().put("call_status", "failure");
					e.printStackTrace();
				}
				try {
					PrintWriter out = response.getWriter();
					out.print(responseJSON.toString());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if("getDcHttpsStatus".equals(action)){
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				JSONObject responseJSON = new JSONObject();
				try {
					if(DCBundlingUtil.getInstance().isDCConfigured()) {
						if(DCAPIChannel.getInstance().isDcHttps()){
							responseJSON.put("isDCHttps", 1);
						}else{
							responseJSON.put("isDCHttps", 0);
						}
					}else{
						responseJSON.put("isDCHttps", -1);							
					}
					responseJSON.put("call_status", "success");
				}catch (Exception e) {
					responseJSON.put("call_status", "failure");
					e.printStackTrace();
				}
				try {
					PrintWriter out = response.getWriter();
					out.print(responseJSON.toString());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if("get_agent_settings".equals(action)) {
				try {
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					// Three guards run in order: demo build, product not integrated, then DC not
					// configured. Each writes a failure with a resource key as its remark, left
					// unresolved for the client, and stops there.
					if(SDDataManager.getInstance().isDemoBuild()) {
						JSONObject resp = new JSONObject();
						resp.put("remark", "sdp.demo.errormsg");
						resp.put("call_status", "failure");
						out.print(resp.toString());
						return null;
					}
					if(!ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral")) {
						JSONObject resp = new JSONObject();
						resp.put("remark", "sdp.dc.header.deploydc.admin");
						resp.put("call_status", "failure");
						out.print(resp.toString());
						return null;
					}
					if(!DCBundlingUtil.getInstance().isDCConfigured()) {
						JSONObject resp = new JSONObject();
						resp.put("remark", "sdp.dc.header.dcdown.admin");
						resp.put("call_status", "failure");
						out.print(resp.toString());
						return null;
					}
					// getAllAgentSettings is called with null as its argument, and its JSON is
					// written as the whole body.
					out.print(DCBundlingUtil.getInstance().getAllAgentSettings(null).toString());
				}catch(DCAPIException dce){
					dce.printStackTrace();
					JSONObject resp = new JSONObject();
					// Only this exact exception message is turned into the user-not-available
					// remark. Any other DCAPIException gives a bare failure.
					if("Requested user is not present in DesktopCentral".equals(dce.getMessage())) {
						resp.put("remark", "sdp.dc.user.notavailable");
					}
					resp.put("call_status", "failure");
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
				}catch (Exception e) {
					e.printStackTrace();
					JSONObject resp = new JSONObject();
					resp.put("call_status", "failure");
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
				}
				return null;
			}
			// Unlike modify_server_settings, the whole body is parsed as JSON, with no split at
			// '&'.
			if("update_agent_settings".equals(action)) {
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				try {
					PrintWriter out = response.getWriter();
					if("application/json".equals(request.getContentType())) {
						StringBuilder buffer = new StringBuilder();
						BufferedReader reader = request.getReader();
						String body = null;
						while ((body = reader.readLine()) != null) {
							buffer.append(body);
						}
						JSONObject updateJSON = new JSONObject(buffer.toString());
						Boolean status = DCBundlingUtil.getInstance().updateAllAgentSettings(updateJSON);
						// The Boolean result is compared with equals against TRUE, so any value
						// other than TRUE is reported as failure.
						if(status.equals(Boolean.TRUE)) {
							JSONObject resp = new JSONObject();
							resp.put("status", "success");
							out.print(resp.toString());
							out.close();
						}
						else {
							JSONObject resp = new JSONObject();
							resp.put("status", "failure");
							out.print(resp.toString());
							out.close();
						}
					}
					else {
						JSONObject resp = new JSONObject();
						resp.put("status", "failure");
						resp.put("remark", "sdp.common.unexpected.contenttype");
						out.print(resp.toString());
						out.close();
					}
				}catch(DCAPIException dce){
					dce.printStackTrace();
					JSONObject resp = new JSONObject();
					resp.put("status", "failure");
					if("Requested user is not present in DesktopCentral".equals(dce.getMessage())) {
						resp.put("remark", "sdp.dc.user.notavailable");
					}
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
					return null;
				}
				catch (IOException e) {
					try {
						PrintWriter out = response.getWriter();
						JSONObject resp = new JSONObject();
						resp.put("status", "failure");
						out.print(resp.toString());
						out.close();
						e.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			if("get_agent_download_links".equals(action)){
				JSONObject resp = new JSONObject();
				try {
					// If this call throws, resp is still the empty object created above, so the
					// body is just status failure.
					resp = DCBundlingUtil.getInstance().getDCAgentDownloadLinksAsJSON();
				} catch (Exception e1) {
					logger.log(Level.SEVERE, "Problem with fetching authorization key from DC!");
					e1.printStackTrace();
					resp.put("status", "failure");
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				try {
					PrintWriter out = response.getWriter();
					out.print(resp.toString());
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			// These three actions only pick a view by forward name and write nothing themselves.
			if("show_dc_bundle_page".equals(action)) {
				return mapping.findForward("download");
			}
			if("troubleshoot".equals(action)) {
				return mapping.findForward("troubleshoot");
			}
			if("show_dc_license_agreement".equals(action)) {
				return mapping.findForward("dclicagreement");
			}
			// The link is written as JSON without a content type set on the response.
			if("get_dc_download_link".equals(action)) {
				try {
					PrintWriter out = response.getWriter();
					String url = DCBundlingUtil.getInstance().getDCDownloadURL();
					JSONObject responseJSON = new JSONObject();
					responseJSON.put("dc_download_link", url);
					out.write(responseJSON.toString());
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			if("download_windows_agent".equals(action) || "download_linux_agent".equals(action) || "download_mac_agent".equals(action)) {
				try {
					// Two guards come first, DC not deployed and DC not configured. Their remark
					// text is resolved through the request's resource bundle and chosen by whether
					// the user holds the SDAdmin role.
					if(!DCBundlingUtil.getInstance().isDCDeployed()) {
						PrintWriter out = response.getWriter();
						JSONObject responseJSON = new JSONObject().put("status", "failure");
						if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
							responseJSON.put("remark", bnd.getString("sdp.dc.header.deploydc.admin"));
						} else{
							responseJSON.put("remark", bnd.getString("sdp.dc.header.deploydc.nonadmin.guide"));
						}
						out.print(responseJSON.toString());
						out.close();
						return null;
					}
					if(!DCBundlingUtil.getInstance().isDCConfigured()) {
						PrintWriter out = response.getWriter();
						JSONObject responseJSON = new JSONObject().put("status", "failure");
						if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
							responseJSON.put("remark", bnd.getString("sdp.dc.header.dcdown.admin"));
						} else{
							responseJSON.put("remark", bnd.getString("sdp.dc.header.dcdown.nonadmin.guide"));
						}
						out.print(responseJSON.toString());
						out.close();
						return null;
					}
					// The agent is fetched with the current user's DC API key. A DCAPIException
					// from this point on is reported as the user not being available, whatever its
					// message.
					String apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
					if("download_windows_agent".equals(action)) {
						// AttachmentUtil builds the Content-Disposition value from the file name
						// and the User-Agent header. The header is set before the download writes
						// into the same response.
						String encName = AttachmentUtil.getInstance().getFileName("LocalOffice_windows.zip", request.getHeader("USER-AGENT"));
						response.setHeader("Content-Disposition", encName + ";");
						DCBundlingUtil.getInstance().downloadWindowsAgentFromDC(apiKey, response);
					}
					else if("download_linux_agent".equals(action)){
						String encName = AttachmentUtil.getInstance().getFileName("LocalOffice_linux.zip", request.getHeader("USER-AGENT"));
						response.setHeader("Content-Disposition", encName + ";");
						DCBundlingUtil.getInstance().downloadLinuxAgentFromDC(apiKey, response);
					}
					else{
						String encName = AttachmentUtil.getInstance().getFileName("LocalOffice_mac.zip", request.getHeader("USER-AGENT"));
						response.setHeader("Content-Disposition", encName + ";");
						DCBundlingUtil.getInstance().downloadMacAgentFromDC(apiKey, response);
					}
				}
				catch(DCAPIException dce) {
					PrintWriter out = response.getWriter();
					logger.log(Level.INFO, "Something went wrong while validating api key : "+dce.getMessage());
					JSONObject responseJSON = new JSONObject().put("status", "failure");
					responseJSON.put("remark", bnd.getString("sdp.dc.user.notavailable"));
					out.print(responseJSON.toString());
					out.close();
					return null;
				}
				catch(Exception e) {
					PrintWriter out = response.getWriter();
					e.printStackTrace();
					JSONObject responseJSON = new JSONObject().put("status", "failure");
					responseJSON.put("remark", bnd.getString("sdp.vulnerability.error.unknownexception.msg"));
					out.print(responseJSON.toString());
					out.close();
					return null;
				}
				PrintWriter out = response.getWriter();
				JSONObject responseJSON = new JSONObject().put("status", "success");
				out.print(responseJSON.toString());
				out.close();
				return null;
			}
			return null;
		}else{
			// Requests with no action, or an empty one, get the integration page view.
			String forwardTo = "integrationpage";
			return mapping.findForward(forwardTo);
		}
	}

	/**
	 * Collects the stored deployment status with customer type, server OS, error summary, old
	 * asset count, manual-proceed flag, remote-server flag and the other-products flag, which
	 * defaults to "false". Any exception from these calls reaches the status branch, which answers
	 * failure.
	 */
	private JSONObject getDCStatusAndOtherInfoAsJSON() throws Exception {
		JSONObject responseJSON = new JSONObject();
		Integer status = DCBundlingUtil.getInstance().getDCStatus();
		responseJSON.put("dc_status", status);
		// The error message and manual link are added only for DC_STATUS_ERROR.
		if(status == DCBundlingUtil.DC_STATUS_ERROR) {
			responseJSON.put("error_message", "We faced an error trying to deploy DC");
			responseJSON.put("manual_link", "/app#/admin/desktopcentral");
		}
		responseJSON.put("call_status", "success");
		responseJSON.put("customer_type", DCBundlingUtil.getInstance().getCustomerTypeForDC());
		responseJSON.put("server_os", DCBundlingUtil.getInstance().getSDPServerOSType());
		responseJSON.put("error_summary", DCBundlingUtil.getInstance().getDCErrorsIfAny());
		responseJSON.put("asset_count", DCBundlingUtil.getInstance().getOldAssetCountForSDP());
		responseJSON.put("proceed_manual", DCBundlingUtil.getInstance().getDCParameter("IS_PROCEED_MANUAL"));
		responseJSON.put("is_remote_server", ServiceDeskUtil.getInstance().isRemoteServer());
		responseJSON.put("is_other_dc_products_identified", GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OTHER_DC_PRODUCTS_IDENTIFIED", "DESKTOPCENTRAL", "false"));
		// The required DC build number is added only when the status marks the SDP version as
		// unsupported.
		if(status == DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION) {
			responseJSON.put("required_dc_version", DCCommonUtil.getInstance().getDCCompatableBuildNumber());
		}
		return responseJSON;
	}

	// Adds integrationMode and the plugin ticket to the part before any '#' fragment
	public static String getFinalURL(String dcServerURL, String url, String sessionID) {
		String feature;
		// The link is split at '#'. The parameters and ticket go into the part before it, and the
		// part after it is appended again unchanged.
		if (url.contains("#")) {
            String[] dcurl = url.split("#");
            // The separator is "&" when a query string already exists, otherwise "?". For example,
            // "app/x?a=1#/tab" becomes "app/x?a=1&integrationMode=true", then gets the ticket, and
            // then "#/tab" is appended again.
            String ampOrQues = dcurl[0].contains("?") ? "&" : "?";
            dcurl[0] = ((dcServerURL != null) ? (dcServerURL + "/" + dcurl[0] + ampOrQues + "integrationMode=true") : (dcurl[0] + ampOrQues + "integrationMode=true"));
            dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0], sessionID);
            feature = dcurl[0] + "#" + dcurl[1];
        } else {
            // With no fragment, the same rule applies to the whole link. For example, "desk/home"
            // becomes "desk/home?integrationMode=true" before the ticket is appended.
            String ampOrQues = url.contains("?") ? "&" : "?";
            feature = ((dcServerURL != null) ? (dcServerURL + "/" + url + ampOrQues + "integrationMode=true") : (url + ampOrQues + "integrationMode=true"));
            feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature, sessionID);
        }
		return feature;
    }
}
