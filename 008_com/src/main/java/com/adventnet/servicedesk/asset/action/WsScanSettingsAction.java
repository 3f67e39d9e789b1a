/*
 * Serves the workstation scan-settings screen, either showing the settings or saving what was
 * submitted, and picks the Struts forward that follows. execute first applies the isITHelpdesk
 * check. It then copies request parameters into request attributes, turns any CI ids into
 * workstation ids and checks the user's access to each id. It then branches on whether a save
 * button was pressed. In the display branch it sets device-type attributes and, through
 * fillWSScanSettings, the stored discovery details. In the save branch it calls
 * DiscoveryUtil.saveWsScanSettings and chooses a scan, group-scan or settings forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.WsScanSettingsForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request fields; everything a request needs is kept in the form or in request
 * attributes, so the static logger is the only shared state.
 */
public class WsScanSettingsAction extends Action {

    private static Logger logger = Logger.getLogger(WsScanSettingsAction.class.getName());

    /**
     * Returns the forward named by fwdString, which starts as showWsScanSettings and changes only
     * on the scan, connect, agent and save paths; early exits return AuthError or scanWorkstation
     * directly.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // Every request is refused with AuthError unless isITHelpdesk() is true, before any form
        // or request data is read.
        if (!(MDHSettings.getInstance().isITHelpdesk())) {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.FINE, "Form passed is : {0}", form);
        WsScanSettingsForm sForm = (WsScanSettingsForm) form;
        boolean isWS = false;
        // This is a request attribute set before this action runs, not the isWorkstation parameter
        // read further down; Boolean.valueOf gives true only for "true" in any case, so any other
        // text leaves isWS false.
        String isWSStr = (String) request.getAttribute("isWorkstation");
        if (isWSStr != null) {
            isWS = Boolean.valueOf(isWSStr);
        }
        // While scheduled compliance runs, a save-and-scan on a workstation still stores the
        // settings but skips the scan; it writes a system log entry and returns scanWorkstation
        // with compliance_running set, so none of the checks below run.
        if ((sForm.getSaveandScan() != null) && isWS && ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
            DiscoveryUtil.getInstance().saveWsScanSettings(sForm, request);
            ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
            request.setAttribute("compliance_running", "true");
            return mapping.findForward("scanWorkstation");
        }
        String action = request.getParameter("action");
        // A connect request also passes the form's rdsId on to the view.
        if (action != null && action.equals("connect")) {
            logger.log(Level.FINE, "Form passed is : {0}", action);
            request.setAttribute("action", action);
            request.setAttribute("rdsId", sForm.getRdsId());
        }
        String agentAction = sForm.getAgentAction();
        if (agentAction != null && !("".equals(agentAction.trim()))) {
            request.setAttribute("agentAction", agentAction);
        }
        String isBulkStr = request.getParameter("isBulk");
        boolean isBulk = false;
        // Only the exact text "true" (after trimming) counts, so "True" is not bulk; in bulk mode
        // the name lookup and the per-workstation display steps below are skipped.
        if (isBulkStr != null && ("true".equals(isBulkStr.trim()))) {
            request.setAttribute("isBulk", "true");
            isBulk = true;
        }
        String type = request.getParameter("type");
        if (type != null) {
            request.setAttribute("type", type);
        }
        String isWorkstation = request.getParameter("isWorkstation");
        // Only the literal "false" sets isWS; a missing or other value sets nothing.
        if (isWorkstation != null && isWorkstation.equals("false")) {
            request.setAttribute("isWS", "false");
        }
        //for CMDB
        String fwdString = "showWsScanSettings";
        String wsId = request.getParameter("wsId");
        String fromCMDBListView = request.getParameter("isFromCMDB");
        String ciId = request.getParameter("ciId");
        StringUtil strUtil = new StringUtil();
        // ciId is a ";"-separated list of CI ids. Each is mapped to its resource id and the
        // result, joined again with ";", replaces any wsId parameter. For example "5;7" becomes
        // the two matching workstation ids.
        if (ciId != null && !ciId.trim().equals("")) {
            Vector v = strUtil.makeVector(ciId, ";");
            Vector wsIdVec = CMDBUtil.getInstance().getResourceIDVec(v);
            String wsId2 = strUtil.makeString(wsIdVec, ";");
            logger.log(Level.INFO, ": Selected CIIDs{0} and Respective wsIds{1}", new Object[]{ciId, wsId2});
            wsId = wsId2;
        }
        // Every id in the list is checked and the first one the user may not see ends the request
        // with AuthError; a non-numeric id makes Long.parseLong throw, and that exception leaves
        // execute.
        if (wsId != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Vector wsIdVector = strUtil.makeVector(wsId, ";");
            for (int i = 0; i < wsIdVector.size(); i++) {
                long wsIdlong = Long.parseLong((String) wsIdVector.get(i));
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsIdlong);
                if (!isUserAllowedToViewAsset) {
                    request.setAttribute("technicianAllowed", "false");
                    return mapping.findForward("AuthError");
                }
            }
        }
        // isCI is set to "true" on every request that reaches here, whether or not a ciId was
        // given.
        sForm.setIsCI("true");
        sForm.setCiId(ciId);
        sForm.setWsId(wsId);
        if (fromCMDBListView != null && fromCMDBListView.equalsIgnoreCase("true")) {
            request.setAttribute("isFromCMDB", "true");
        }
//for CMDB

        request.setAttribute("wsId", wsId);

        // The name is looked up only for a single id; a multi-id string such as "5;7" makes new
        // Long throw, which is logged and skipped, so wsName is simply left unset.
        if (wsId != null && !isBulk) {
            try {
                String wsName = AssetUtil.getInstance().getWorkstationName(new Long(wsId));
                if (wsName != null) {
                    request.setAttribute("wsName", wsName);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while gettig wsName : {0}", wsId);
                e.printStackTrace();
            }
        }
        String save = sForm.getSave();
        String saveandScan = sForm.getSaveandScan();
        String saveandInstall = sForm.getSaveandInstall();
        // No save, save-and-scan or save-and-install value means the page is only being shown, so
        // nothing is written.
        if (save == null && saveandScan == null && saveandInstall == null) {

            try {
                if (wsId != null && !isBulk) {
                    Boolean isAgentInstalled = (Boolean) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL), "ISAGENTINSTALLED");
                    String changecred = request.getParameter("changecred");
                    // A true flag skips the credential form, but changecred=true forces it even on
                    // machines that have an agent; a null or false flag also leads to the
                    // credential form.
                    if (isAgentInstalled != null && isAgentInstalled && (changecred == null || !"true".equalsIgnoreCase(changecred))) {
                        logger.log(Level.INFO, "Agent installed machine, so proceed without asking credentials.");
                        String isAgent = request.getParameter("isAgent");
                        // If none of scan, connect, uninstall or upgrade applies, fwdString stays
                        // showWsScanSettings and no device-type attributes are set for this agent
                        // machine.
                        if (action != null && ("scan".equalsIgnoreCase(action.trim()))) {
                            request.setAttribute("wsIdStr", wsId);
                            fwdString = "scanWorkstation";
                        } else if (action != null && "connect".equalsIgnoreCase(action.trim())) {
                            request.setAttribute("wsIdStr", wsId);
                            fwdString = "rcshowlist";
                        } else if (isAgent != null && ("uninstall".equalsIgnoreCase(isAgent.trim()) || "upgrade".equalsIgnoreCase(isAgent.trim()))) {
                            request.setAttribute("wsIdStr", wsId);
                            fwdString = "scanWorkstation";
                        }
                    } else {
                        String isAgent = request.getParameter("isAgent");
                        // With neither type nor isAgent the user picks the device type; otherwise
                        // type wins over isAgent, and each picks the first DEVICETYPEID whose name
                        // matches its LIKE pattern.
                        if (type == null && isAgent == null) {
                            request.setAttribute("showDeviceTypes", "true");
                        } else {
                            DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
                            if (type != null) {
                                Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*Router*", QueryConstants.LIKE, false));
                                request.setAttribute("DeviceTypeId", devTypeId);
                                request.setAttribute("showDeviceTypes", "false");
                            } else if (isAgent != null) {
                                Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*windows*", QueryConstants.LIKE, false));
                                request.setAttribute("DeviceTypeId", devTypeId);
                                request.setAttribute("showDeviceTypes", "false");
                            }
                        }
                        // Runs after the device-type choice above, so a DEVICETYPEID stored for
                        // this workstation replaces the DeviceTypeId chosen there.
                        fillWSScanSettings(request, wsId, type);
                    }
                } else {
                    // With no wsId, or in bulk mode, no stored credentials are loaded; only the
                    // device-type choice and the full device-type list are set.
                    if (type != null) {
                        DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
                        Long devTypeId = (Long) devTypeDO.getValue("DeviceTypes", "DEVICETYPEID", new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPE"), "*Router*", QueryConstants.LIKE, false));
                        request.setAttribute("DeviceTypeId", devTypeId);
                        request.setAttribute("showDeviceTypes", "false");
                    } else {
                        request.setAttribute("showDeviceTypes", "true");
                    }
                    request.setAttribute("DeviceTypeList", DiscoveryUtil.getInstance().getDeviceTypeList());
                }
            } catch (Exception e) {
                System.out.println("Exception while filling WS Details : " + wsId);
                e.printStackTrace();
                String msg = "Exception occured while fetching Workstation scan Settings.";
                ServiceDeskUtil.addFailureMessage(request, msg, true);
            }
        } else {
            try {
                // Settings are saved before any forward is chosen, so if the save throws,
                // fwdString stays showWsScanSettings and the scan never starts.
                DiscoveryUtil.getInstance().saveWsScanSettings(sForm, request);
                // In bulk mode only save-and-scan leads to the group scan; save-and-install in
                // bulk stays on the settings page with the success message.
                if (isBulk) {
                    request.setAttribute("bulkSaveSuccess", "true");
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.changecredential.successmsg");
                    ServiceDeskUtil.addSuccessMessage(request, msg);
                    if (saveandScan != null) {
                        request.setAttribute("isgroupScan", "true");
                        fwdString = "groupScan";
                    }
                } else if (saveandScan != null) {
                    request.setAttribute("wsIdStr", wsId);
                    fwdString = "scanWorkstation";
                } else if (saveandInstall != null) {
                    request.setAttribute("wsIdStr", wsId);
                    fwdString = "scanWorkstation";
                } else {
                    String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.changecredential.successmsg");
                    ServiceDeskUtil.addSuccessMessage(request, msg);
                }
            } catch (ServiceDeskException sde) {
                logger.log(Level.SEVERE, "Exception : ", sde);
                // Gives a localized invalid-password text for the ER_PASSWORD_ENCRYPT_FAILED code
                // and a default text, and AssetUtil.handleException then uses them with the
                // exception's error code.
                Hashtable ht = new Hashtable();
                ht.put("ER_PASSWORD_ENCRYPT_FAILED", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"));
                ht.put("Default_Message", "Error while update the credentials.");
                AssetUtil.handleException(sde.getErrorCode(), request, ht);
            } catch (Exception e) {
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.wsscan.error.settings");
                ServiceDeskUtil.addFailureMessage(request, msg, true);
                e.printStackTrace();
            }
        }
        return (mapping.findForward(fwdString));
    }

    /**
     * Loads the DiscoveryDetails rows whose RESOURCEID equals wsId and, from the first row only,
     * sets NetworkId, DeviceTypeId and Credential_1. Any null column is left unset, and the full
     * device-type list is always set. Exceptions from the queries go back to the caller.
     */
    public void fillWSScanSettings(HttpServletRequest request, String wsId, String type) throws Exception {

        DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
        // The device-type list is built from the same DataObject fetched just above.
        request.setAttribute("DeviceTypeList", DiscoveryUtil.getInstance().getDeviceTypeList(devTypeDO));

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DiscoveryDetails"));
        sq.addSelectColumn(Column.getColumn("DiscoveryDetails", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("DiscoveryDetails", "RESOURCEID"), wsId, QueryConstants.EQUAL));

        DataObject credDO = DataAccessUtil.getInstance().get(sq);

        Long devTypeId = null;
        // When no row matches wsId the table is absent, so only DeviceTypeList is set and the view
        // shows empty credential fields.
        if (credDO.containsTable("DiscoveryDetails")) {
            Long nwId = (Long) credDO.getFirstValue("DiscoveryDetails", "NETWORKID");
            devTypeId = (Long) credDO.getFirstValue("DiscoveryDetails", "DEVICETYPEID");

            if (nwId != null) {
                request.setAttribute("NetworkId", nwId);
            }
            if (devTypeId != null) {
                request.setAttribute("DeviceTypeId", devTypeId);
            }
            Long credId = (Long) credDO.getFirstValue("DiscoveryDetails", "CREDENTIALID");
            if (credId != null) {
                request.setAttribute("Credential_1", credId);
            }
        }

    }
}
