/*
 * Serves asset actions in two modes. When a dcaction parameter is present, it resolves the named
 * workstation, checks the user's access, stores request attributes and forwards to the AssetAction
 * view. Otherwise, for AssetAction_Post with a data parameter, it sends the JSON payload through
 * DCAPIChannel and writes the result as a JSON attachment. Before writing, any URL in the result
 * is rewritten by getFinalURL, which adds integrationMode=true and passes the URL, with the
 * session id, to appendTicketToPluginURL. All other paths return null.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings(value={"unchecked","rawtypes"})
public class DCToolsAction{
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,Exception
	{
		Logger logger = Logger.getLogger(DCToolsAction.class.getName());
		String operation = request.getParameter("operation");
		logger.log(Level.INFO, "operation : {0}", operation);

	   	// Both operation names enter here, and the dcaction parameter picks the path, so an
	   	// AssetAction_Post that carries dcaction is forwarded to the view rather than posted.
	   	if((operation != null) && (operation.equalsIgnoreCase("AssetAction") || operation.equalsIgnoreCase("AssetAction_Post")))
	   	{
	   		String action = request.getParameter("dcaction");
	   		String data = request.getParameter("data");
	   		logger.log(Level.INFO, "action : {0}", action);
	   		if(action!=null){
	   			request.setAttribute("action",String.valueOf(action));
	   			String wsName = request.getParameter("wsName");
	   			Long wsId = ScanUtil.getInstance().getWorkstationId(wsName,null, false);
	   			SDResourceBundle bnd=new SDResourceBundle(request);
	   			// The per-workstation permission check runs only for restricted access with a
	   			// resolved workstation. An unresolved workstation is rejected below whenever
	   			// Assets is enabled, whatever the access mode. With Assets disabled, both checks
	   			// are skipped and the request is forwarded.
	   			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && wsId!=null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){                                                        // NO I18N
	    	        boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
	    	        if(!isUserAllowedToViewAsset){
	    	            String ErrorMsg=bnd.getString("sdp.common.userprivilege");
	    				request.setAttribute("technicianAllowed","false");
	    	            request.setAttribute("ErrorMsg",ErrorMsg);
	    	            return mapping.findForward("AuthError");
	    	        }
	    	     }else if (wsId==null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){                                                                                 // NO I18N
                	String ErrorMsg=bnd.getString("sdp.common.userprivilege");                                            // NO I18N
                	request.setAttribute("technicianAllowed","false"); // NO I18N
                	request.setAttribute("ErrorMsg",ErrorMsg);
	   				return mapping.findForward("AuthError");
                }

                request.setAttribute("wsName",wsName);
                String requestId= request.getParameter("requestId");
                if(requestId!=null){
	   				request.setAttribute("requestId",requestId);
	   			}
	   			return mapping.findForward("AssetAction");
	   		}else if(data!=null && operation.equalsIgnoreCase("AssetAction_Post")){
	   			JSONObject dataJson;
	   			try {
					dataJson = new JSONObject(data);
					// Under an MSP license, the accountid header must hold a number. A missing or
					// non-numeric header throws, is caught below, and leaves the response body
					// unwritten.
					if(ServiceDeskUtil.getInstance().isMSPLicense()){
						String accountIdStr = request.getHeader("accountid");
						Long accountId = Long.valueOf(accountIdStr);
						String accountName = MSPFactory.getMSPDeskUtil().getAccountName(accountId);
						dataJson.put("accountId", accountId);
						dataJson.put("accountName", accountName);
					}
					ExecutorData executorData = new ExecutorData(null, null, null, dataJson);
					JSONObject resultJson = DCAPIChannel.getInstance().execute(executorData);
					// The URL is rewritten only if the result has rds_uri, chat_uri, or an
					// sdp_status containing "http". The keys are tried in that order, so when both
					// rds_uri and chat_uri are present, only rds_uri is rewritten.
					if(resultJson.has("rds_uri") || resultJson.has("chat_uri") || (resultJson.has("sdp_status") && resultJson.getString("sdp_status").contains("http"))){
						String url = "";
						String urlKey = "";
						if(resultJson.has("rds_uri")){
							resultJson.optString("rds_uri");
							// When IS_OLD_CUSTOMER is "false" and the user holds neither role, the
							// result is marked failed with errorDesc 80006, yet rds_uri is still
							// rewritten below.
							if("false".equals(DCBundlingUtil.getInstance().getDCParameter("IS_OLD_CUSTOMER")) && !ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("DCGuset")) {
								resultJson.put("sdp_status", "failed");
								resultJson.put("errorDesc", "80006");
							}
							urlKey = "rds_uri";
						}
						else if(resultJson.has("chat_uri")){
							urlKey = "chat_uri";
						}
						else{
							urlKey = "sdp_status";
						}
						url = resultJson.getString(urlKey);
						String sessionID = request.getSession().getId();
						// WorkLogUrl is rewritten with the same session id as the main URL.
						if(resultJson.has("WorkLogUrl")){
							String workLogUrl = resultJson.getString("WorkLogUrl");
							workLogUrl = getFinalURL(null, workLogUrl, sessionID);
							resultJson.put("WorkLogUrl", workLogUrl);
						}
						url = getFinalURL(null, url, sessionID);
						resultJson.put(urlKey, url);
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=AssetAction_Post.json");
					response.getWriter().print(resultJson.toString());
					response.getWriter().close();
				} catch (Exception e) {
					// Any failure in parsing, execution or writing is only logged, and the method
					// then returns null.
					logger.log(Level.SEVERE, "Exception while getting URL from DCIntegration : ", e.getMessage());
				}
	   		}
		}
		return null;		
	}
	
	// Adds integrationMode=true with "&" or "?", depending on whether a query already exists, and
	// optionally prefixes dcServerURL plus "/". For example, "tools/x?a=1#tab" with a null server
	// becomes "tools/x?a=1&integrationMode=true" before appendTicketToPluginURL, and "#tab" is
	// reattached afterwards so the fragment stays last. Only the text before the second "#" is
	// kept after splitting.
	public String getFinalURL(String dcServerURL, String url, String sessionID) throws Exception {
		String feature;
		if(url.contains("#")){
			String[] dcurl =url.split("#");
			String ampOrQues = dcurl[0].contains("?") ? "&" : "?";
			dcurl[0] = dcServerURL != null ? dcServerURL+"/"+dcurl[0]+ampOrQues+"integrationMode=true" : dcurl[0]+ampOrQues+"integrationMode=true";
            dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0],sessionID);
			feature = dcurl[0]+"#"+dcurl[1];
		}else{
			String ampOrQues = url.contains("?") ? "&" : "?";
			// For example, "view" with server "S" becomes "S/view?integrationMode=true".
			feature = dcServerURL != null ? dcServerURL+"/"+url+ampOrQues+"integrationMode=true" : url+ampOrQues+"integrationMode=true";
            feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature,sessionID);
		}
		return feature;
	}
}
