/*
 * Handles the web remote settings page in two ways. A Submit request saves the form's gateway
 * settings. A portcheck request answers with an XML status saying whether a given server port is
 * valid and free. Both paths return the same "rcsettings" forward. Saving runs inside one user
 * transaction: each setting's GatewayConf row is found by its PARAMETER value in a data object
 * loaded once, changed there, and written back by a single update before commit. Some values are
 * also copied into the shared WebRemoteUtil hash.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.setup.form.WebRemoteSettingsForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WebRemoteSettingsAction extends Action {

    private static Logger logger = Logger.getLogger(WebRemoteSettingsAction.class.getName());

    /**
     * Any other action value, or portcheck without a serverPortCheck parameter, only forwards. The
     * portcheck branch writes the response body itself and still returns the forward. A
     * non-numeric serverPortCheck makes parseInt throw NumberFormatException out of this method.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        String forwardStr = "rcsettings";
        WebRemoteSettingsForm rcForm = (WebRemoteSettingsForm) form;
        String action = request.getParameter("action");
        logger.log(Level.INFO, " Edit web Remote form invoked : {0}", action);
        String port = request.getParameter("serverPortCheck");
        if (action != null && "Submit".equals(action)) {
            updateWebRemoteSettings(rcForm, request);
        } else if (action != null && "portcheck".equals(action) && port != null) {
            int serverPortCheck = Integer.parseInt(port);
            logger.log(Level.INFO, " Web remote server port available check invoked : {0}", serverPortCheck);
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            boolean status;
            // An invalid port short-circuits to false without probing. For example, 8443 passes
            // isValidPort and gives <status>true</status> only if the checker finds it free.
            if (AssetUtil.getInstance().isValidPort(serverPortCheck)) {
                status = PortCheckerUtil.getInstance().checkPortAvailability(serverPortCheck);
            } else {
                status = false;
            }
            out.print("<status>" + status + "</status>");
            out.close();
        }
        return mapping.findForward(forwardStr);
    }

    /**
     * Every failure, including the invalid-port exceptions thrown here, is caught below. It is
     * reported through the operation_failed request attribute with the exception message appended,
     * so nothing reaches execute. Success sets operation_success.
     */
    private void updateWebRemoteSettings(WebRemoteSettingsForm rcForm, HttpServletRequest request) throws Exception {
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // Loads all GatewayConf rows using null criteria. Later getRow calls pick rows out of
            // this in-memory object, and changes reach storage only through the update call before
            // commit.
            DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria) null);
            boolean isRestartRequired = false;
            int serverPort = rcForm.getServerPort();
            Row gatewayRow = new Row();
            // The server port is checked before any row is touched, so a bad port leaves the data
            // object unchanged.
            if (!AssetUtil.getInstance().isValidPort(serverPort)) {
                throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.porterror"));
            }
            gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort", 2));
            String parameter = (String) gatewayRow.get("PARAMVALUE");
            // Compared as text because PARAMVALUE is read as a String. For example, stored "8443"
            // and form 8443 match, so there is no update and no restart flag.
            if (!parameter.equalsIgnoreCase(String.valueOf(serverPort))) {
                gatewayRow.set("PARAMVALUE", serverPort);
                gatewayConfDO.updateRow(gatewayRow);
                isRestartRequired = true;
            }
            String sessionRecording = rcForm.getSessionRecording();
            // Only the checkbox value "on" maps to "1"; null, empty or any other value maps to
            // "0".
            if (sessionRecording != null && !sessionRecording.equals("") && sessionRecording.equals("on")) {
                sessionRecording = "1";
            } else {
                sessionRecording = "0";
            }
            gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "sessionRecording", 2));
            String parameter1 = (String) gatewayRow.get("PARAMVALUE");
            // A recording change also marks a restart as required, just like a port change.
            if (!parameter1.equalsIgnoreCase(sessionRecording)) {
                gatewayRow.set("PARAMVALUE", sessionRecording);
                gatewayConfDO.updateRow(gatewayRow);
                isRestartRequired = true;
            }
            String webRDP = rcForm.getWebRDP();
            if (webRDP != null && !webRDP.equals("") && webRDP.equals("on")) {
                webRDP = "true";
            } else {
                webRDP = "false";
            }
            // The webRDP flag is copied to the hash and written to its row on every save, without
            // comparing it to the stored value, and never sets the restart flag.
            WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.webRDPEnabled, webRDP);
            gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "webRDP", 2));
            gatewayRow.set("PARAMVALUE", webRDP);
            gatewayConfDO.updateRow(gatewayRow);
            int rdpDefaultPort = rcForm.getRdpDefaultPort();
            // The RDP default port is validated and saved only when web RDP is enabled. When it is
            // disabled, the form's port is not stored but still appears in the system log below.
            if (webRDP != null && webRDP.equals("true")) {
                if (!AssetUtil.getInstance().isValidPort(rdpDefaultPort)) {
                    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.porterror"));
                }
                WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.webRDPPort, String.valueOf(rdpDefaultPort));
                gatewayRow = gatewayConfDO.getRow("GatewayConf", new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "rdpDefaultPort", 2));
                gatewayRow.set("PARAMVALUE", rdpDefaultPort);
                gatewayConfDO.updateRow(gatewayRow);
            }
            int cleanUpDays = rcForm.getCleanUpDays();
            // Clean-up days live in global config, not GatewayConf. They are written only when the
            // value differs from the current one compared as text.
            if (!WebRemoteUtil.getInstance().getWebRemoteCleanUpDays().equals(String.valueOf(cleanUpDays))) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLEANUP", "WEBREMOTE", String.valueOf(cleanUpDays));
            }
            // One update writes every row changed on gatewayConfDO, and only then is the
            // transaction committed.
            ResourcesUtil.getInstance().update(gatewayConfDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The restart flag is put into the hash only after a successful commit.
            if (isRestartRequired) {
                logger.log(Level.INFO, "important fields are updated. so application restarted required.");
                WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.restartRequired, Boolean.toString(isRestartRequired));
            }
            // Records the change in the system log, pairing values read from the WebRemoteUtil
            // hash with the values just submitted.
            ServiceDeskUtil.getInstance().populateSystemLog("Remote Control Settings", "Web remote", "Updated details info. Port: " + WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort) + " to " + serverPort
                    + " session recored :  " + WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.recordingON) + " to " + sessionRecording
                    + " WebRemote enable : " + WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPEnabled) + " to " + webRDP
                    + " Web Remote Port : " + WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.webRDPPort) + " to " + String.valueOf(rdpDefaultPort), "", 2, 2);
            request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.webrdpsettings.update.success"));
        } catch (Exception e) {
            request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + e.getMessage());
            e.printStackTrace();
        }
    }
}
