/*
 * Serves a Struts action that either forwards to an asset action page after a per-workstation
 * access check, or passes a JSON payload to DCAPIChannel and writes the result straight to the
 * response. execute picks the branch from request parameters. On the second branch, any returned
 * URL goes through getFinalURL, which adds integrationMode=true and hands the URL with the session
 * id to appendTicketToPluginURL.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DCToolsAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, Exception {
        Logger logger = Logger.getLogger(DCToolsAction.class.getName());
        // Any operation other than AssetAction (compared ignoring case), including a missing one,
        // falls through to return null with no forward.
        String operation = request.getParameter("operation"); //No I18N
        logger.log(Level.INFO, "operation : " + operation);

        if (operation != null && operation.equalsIgnoreCase("AssetAction")) {
            String action = request.getParameter("dcaction"); //No I18N
            String data = request.getParameter("data"); //No I18N
            logger.log(Level.INFO, "action : " + action);
            // A dcaction parameter takes precedence over data: when both are sent, data is ignored
            // and the request is forwarded.
            if (action != null) {
                request.setAttribute("action", String.valueOf(action)); //No I18N
                String wsName = (request.getParameter("wsName")); //No I18N
                // wsId is null when the name matches no workstation, and the checks below depend
                // on that.
                Long wsId = AssetUtil.getInstance().getWorkstationId(wsName, null, false);
                SDResourceBundle bnd = new SDResourceBundle(request);
                // With the Assets module on, the per-user check runs only under restricted access,
                // and an unknown workstation is refused whatever the access mode. With the module
                // off, no check runs.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess() &&
                        wsId != null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                    if (!isUserAllowedToViewAsset) {
                        String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                        request.setAttribute("technicianAllowed", "false");
                        request.setAttribute("ErrorMsg", ErrorMsg);
                        return mapping.findForward("AuthError");
                    }
                } else if (wsId == null && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    String ErrorMsg = bnd.getString("sdp.common.userprivilege");
                    request.setAttribute("technicianAllowed", "false");
                    request.setAttribute("ErrorMsg", ErrorMsg);
                    return mapping.findForward("AuthError");
                }

                // These attributes carry the workstation name and, only when supplied, the
                // requestId to the AssetAction forward.
                request.setAttribute("wsName", wsName); //No I18N
                String requestId = (request.getParameter("requestId"));
                if (requestId != null) {
                    request.setAttribute("requestId", requestId); //No I18N
                }
                return mapping.findForward("AssetAction");
            } else if (data != null) {

                try {
                    JSONObject dataJson = new JSONObject(data);
                    // Only the fourth argument of ExecutorData is filled; the parsed data is
                    // handed on as sent.
                    ExecutorData executorData = new ExecutorData(null, null, null, dataJson);
                    JSONObject resultJson = DCAPIChannel.getInstance().execute(executorData);
                    // A result is rewritten only when it has rds_uri, chat_uri, or an sdp_status
                    // whose text contains http. Otherwise it is written back unchanged.
                    if (resultJson.has("rds_uri") || //No I18N
                            resultJson.has("chat_uri") || (resultJson.has("sdp_status") && resultJson.getString("sdp_status").contains("http"))) { //No I18N
                        String url = "";
                        String urlKey = "";

                        // When several keys are present, rds_uri wins over chat_uri, which wins
                        // over sdp_status, so exactly one of them is rewritten.
                        if (resultJson.has("rds_uri")) { //No I18N
                            urlKey = "rds_uri"; //No I18N
                        } else if (resultJson.has("chat_uri")) { //No I18N
                            urlKey = "chat_uri"; //No I18N
                        } else {
                            urlKey = "sdp_status"; //No I18N
                        }

                        url = resultJson.getString(urlKey);
                        String sessionID = request.getSession().getId();

                        // WorkLogUrl is rewritten the same way, but only on results that already
                        // carry one of the three URL keys.
                        if (resultJson.has("WorkLogUrl")) { //No I18N
                            String workLogUrl = resultJson.getString("WorkLogUrl"); //No I18N
                            workLogUrl = getFinalURL(null, workLogUrl, sessionID);
                            resultJson.put("WorkLogUrl", workLogUrl); //No I18N
                        }

                        url = getFinalURL(null, url, sessionID);
                        resultJson.put(urlKey, url);
                    }

                    response.setContentType("application/json"); //No I18N
                    response.setCharacterEncoding("UTF-8"); //No I18N
                    response.getWriter().print(resultJson.toString());
                    response.getWriter().close();

                } catch (Exception e) {
                    // A parse or channel failure is only logged, so a failure before the write
                    // leaves the response without a body.
                    logger.log(Level.SEVERE, "Exception while getting URL from DCIntegration : " + e.getMessage(), e);
                }

                // A null ActionForward tells Struts no forward follows, since the JSON has already
                // been written.
                return null;
            }
        }

        return null;
    }

    /**
     * When dcServerURL is non-null it is put in front with a slash, but both calls in execute pass
     * null. Example: page.do?x=1#tab becomes page.do?x=1&integrationMode=true, goes to
     * appendTicketToPluginURL, and #tab is joined back after its result.
     */
    public String getFinalURL(String dcServerURL, String url, String sessionID) throws Exception {
        String feature;
        // The fragment is split off first so the new parameter lands in the query string before
        // the '#'.
        if (url.contains("#")) {
            String[] dcurl = url.split("#");
            // & is used when a query string already exists, ? otherwise.
            String ampOrQues = dcurl[0].contains("?") ? "&" : "?";
            dcurl[0] = dcServerURL != null ? dcServerURL + "/" + dcurl[0] + ampOrQues + "integrationMode=true" : dcurl[0] + ampOrQues + "integrationMode=true";
            dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0], sessionID);
            feature = dcurl[0] + "#" + dcurl[1];
        } else {
            String ampOrQues = url.contains("?") ? "&" : "?";
            feature = dcServerURL != null ? dcServerURL + "/" + url + ampOrQues + "integrationMode=true" : url + ampOrQues + "integrationMode=true";
            feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature, sessionID);
        }
        return feature;
    }

}
