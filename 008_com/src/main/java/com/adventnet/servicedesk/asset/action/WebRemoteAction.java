/*
 * Serves a remote-control page request for one workstation as a Struts action. It first checks
 * that the module is enabled and that the user holds the remote-control permission. It then
 * validates the requested workstation and, optionally, a work order. After that it does one of
 * four things: answers a credential query with a small XML body, shows the comment page, prepares
 * playback of a recorded session, or opens a live session. A live-session attempt always writes an
 * audit summary in a finally block, and with a work order also adds a history note linked to that
 * summary. The connection data for the next page travels in a session attribute map named RDPMap.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.remote.RemoteControlAgent;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.SessionTrackerUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WebRemoteAction extends Action {
    
    private static Logger logger = Logger.getLogger(WebRemoteAction.class.getName());
    /**
     * Reassigned from the current request at the start of each permitted call; every message
     * lookup in execute reads this field.
     */
    SDResourceBundle bnd = null;
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // When either check fails, control skips to the final AuthError forward without setting
        // any ErrorMsg attribute.
        if(ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AERemoteControl")){
            bnd = new SDResourceBundle(request); 
            String wsIdStr = request.getParameter("wsId");
            String actionStr = request.getParameter("action");
            Long wsId = null;
            String wsName = null;
            
            // The workstation id is optional; a non-numeric value makes Long.parseLong throw
            // NumberFormatException out of execute.
            if(wsIdStr != null) {
                wsId = Long.parseLong(wsIdStr);
                //Check whether the current technician may access the client's assets
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                    boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                    if(!isUserAllowedToViewAsset){
                        String ErrorMsg =  bnd.getString("sdp.webremote.userprivilege");
                        request.setAttribute("technicianAllowed", "false");
                        request.setAttribute("ErrorMsg",ErrorMsg);
                        return mapping.findForward("AuthError");
                    }
                }
                // A null name means no workstation exists for the id, so the request stops here
                // before any action-specific branch runs.
                wsName = AssetUtil.getInstance().getWorkstationName(Long.parseLong(wsIdStr));
                if(wsName == null) {
                    String ErrorMsg =  bnd.getString("sdp.webremote.invalid.wsid");
                    request.setAttribute("ErrorMsg",ErrorMsg);
                    return mapping.findForward("AuthError");
                }
            }
            
            // Writes the answer straight to the response, for example <status>true</status>, and
            // returns null so Struts performs no forward. The wsId passed here is null when the
            // request had no wsId parameter.
            if(actionStr != null && actionStr.equals("isCredAvailable")){
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                boolean status = DiscoveryUtil.getInstance().isCredentialAvailable(wsId, true);
                out.print("<status>"+ status +"</status>");
                out.close();
                return null;
            }
            
            String woId = request.getParameter("woId");
            Long workOrderID = null;
            // The work-order gate applies only in that build and only when a woId parameter is
            // present. The bridge implementation is loaded by class name and instantiated on each
            // call.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && woId != null ) {
                workOrderID = Long.parseLong(woId);
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 
                if(!sdpBridge.checkUserAccessPersmission(workOrderID)){
                    String ErrorMsg = bnd.getString("sdp.webremote.userprivilege");
                    request.setAttribute("ErrorMsg",ErrorMsg);
                    return mapping.findForward("AuthError");
                } else {
                    // Besides the user's access to the work order, the workstation's CI id must
                    // appear among the CI ids associated with that order. Long.equals means a null
                    // ciid never matches a non-null entry.
                    Long[] assetids = sdpBridge.getAssociatedCIIDs(workOrderID);
                    boolean associatedStatus = false;
                    Long ciid = CMDBUtil.getInstance().getCIIDForResourceId(wsId);
                    
                    for(int index=0;index<assetids.length; index++){
                        if(assetids[index].equals(ciid)) {
                            associatedStatus = true;
                            break;
                        }
                    }
                    if (!associatedStatus){
                        String ErrorMsg = bnd.getString("sdp.webremote.notassociated");
                        request.setAttribute("ErrorMsg",ErrorMsg);
                        return mapping.findForward("AuthError");
                    }
                }
            }
            
            request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
            String protocol = request.getParameter("protocol");
            String fwdString = "rdpconnect";
            HashMap<String, String> respMap = new HashMap<String, String>();
            // The gateway port and HTTPS flag come from the shared web-remote hash; the flag is
            // "true" only when that stored value is exactly the string true.
            respMap.put("gatewayPort", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));

            if( WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.isSSLEnabled).equals("true")){
                respMap.put("isHTTPSMode","true");
            }
            else{
                 respMap.put("isHTTPSMode","false");
            }
            // Only shows the comment form, carrying the request values forward; the actionFor
            // parameter is republished under the attribute name action.
            if ("usercomment".equals(actionStr)) {
                logger.log(Level.INFO, "User comment page will load");
                request.setAttribute("wsId", request.getParameter("wsId"));
                request.setAttribute("wsName", wsName);
                request.setAttribute("action", request.getParameter("actionFor"));
                request.setAttribute("woId", request.getParameter("woId"));
                request.setAttribute("protocol", request.getParameter("protocol"));
                return mapping.findForward("webremotelogin");
            }
            else if ("player".equals(actionStr)) {
                // Playback needs a recording row for the audit id and an existing file on disk. A
                // non-numeric auditId throws NumberFormatException.
                String auditId = request.getParameter("auditId");
                if (!isValidAuditId(Long.parseLong(auditId))) {
                    logger.log(Level.INFO, "*** invalid audit id {0}", auditId);
                    String ErrorMsg =   bnd.getString("sdp.webremote.invalid.auditid");
                    request.setAttribute("ErrorMsg",ErrorMsg);
                    return mapping.findForward("AuthError");
                }
                String fileName = getFileName(Long.parseLong(auditId));
                // The stored file name is joined under the root directory, e.g. root /data/ and
                // file a.rec give /data/webremoterecordedfiles/a.rec.
                fileName = SDDataManager.getInstance().getRootDir()+"webremoterecordedfiles"+File.separator+fileName;
                File recFile = new File(fileName);
                if(!recFile.exists()) {
                    logger.log(Level.INFO, "*** recorder file is missing {0}", auditId);
                    String ErrorMsg = bnd.getString("sdp.remotecontrol.recordedFailNotFound");
                    request.setAttribute("ErrorMsg",ErrorMsg);
                    return mapping.findForward("AuthError");
                }
                logger.log(Level.INFO, "*** player invoked. auditId {0}" , auditId);
                respMap.put("auditId", auditId);
                respMap.put("protocol", protocol);
                // The player page reads gateway settings, audit id and protocol from this session
                // map, not from request attributes.
                request.getSession().setAttribute("RDPMap", respMap);
                fwdString = "player";
            }
            else if("webremote".equals(actionStr)) {
                // A blank or missing comment returns the user to the comment form, and nothing is
                // audited because the audit block below is never reached.
                String userComment = request.getParameter("userComment");
                if( userComment == null || userComment.trim().isEmpty()) {
                    ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.webremotelogin.usercomment.alert"), false);
                    return mapping.findForward("webremotelogin");
                }
                Long rdsId = WebRemoteUtil.getInstance().getRDSId("Web Remote");
                String clientIP = request.getRemoteAddr();
                // Captured before the checks so the audit start time covers failed attempts too.
                Long startTime = System.currentTimeMillis();
                Properties rdsSummaryProps = new Properties();
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                String msg = "-";
                logger.log(Level.INFO, "Web Remote Starts");
                // Stays true only if every check passes; each failure either sets it directly or
                // reaches a catch block that sets it to false.
                boolean status = true;
                try {
                    String isWRrunning = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.isWebRemoteRunning);
                    logger.log(Level.INFO, "Web Remote control server running status {0}",isWRrunning);
                    // Only an explicit "false" blocks the attempt; a null running state is treated
                    // as running.
                    if(isWRrunning != null && isWRrunning.equals("false")){
                        status = false;
                        msg =  bnd.getString("sdp.remotecontrol.webremotenotrunning");
                        ServiceDeskException ae = new ServiceDeskException("sdp.remotecontrol.webremotenotrunning");
                        ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_NOT_RUNNING"));
                        throw ae ;
                    }
                    // wsIdStr is parsed again here; the earlier parse succeeded only if the
                    // parameter was present.
                    Properties rdsProp = new RemoteControlAgent().getRdsCredential(Long.parseLong(wsIdStr));
                    if(rdsProp == null || rdsProp.isEmpty()){
                        status = false;
                        msg = bnd.getString("sdp.remotecontrol.nocredential");
                        ServiceDeskException ae = new ServiceDeskException("sdp.remotecontrol.nocredential");
                        ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_NO_CREDENTIALS"));
                        throw ae ;
                    }
                    // Credentials that exist but lack a user name or password also abort the
                    // attempt. Status becomes false in the ServiceDeskException catch.
                    if(rdsProp != null && !rdsProp.isEmpty() && ( rdsProp.getProperty("USERNAME")==null || "".equals(rdsProp.getProperty("USERNAME")) || rdsProp.getProperty("PASSWORD") ==null || "".equals(rdsProp.getProperty("PASSWORD")))){
                        msg = bnd.getString("sdp.remotecontrol.credential.empty");
                        ServiceDeskException ae = new ServiceDeskException("sdp.remotecontrol.credential.empty");
                        ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_CREDENTIALS_EMPTY"));
                        throw ae ;
                    }
                    String loginUser =  ServiceDeskUtil.getInstance().getLoginName();
                    DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
                    logger.log(Level.INFO, "User permission for web remote control status {0}", status);
                    if(!status) {
                        msg = bnd.getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
                        errorLog.addRow(AssetUtil.getInstance().getErrorRow("The technician "+loginUser+" tried to connect the workstation "+wsName+". But the connection was Failed.","RemoteControl", "-"));
                        ServiceDeskUtil.addFailureMessage(request, msg, false);
                        request.setAttribute("ErrorStr", msg);
                    }
                    else{
                        // Records a successful-connection log row naming the technician and
                        // workstation, then persists it on the next line.
                        errorLog.addRow(AssetUtil.getInstance().getErrorRow("The technician "+ServiceDeskUtil.getInstance().getLoginName()+" successfully RemoteControl the workstation "+wsName,"RemoteControl", "-"));
                    }
                    ResourcesUtil.getInstance().add(errorLog);
                }
                catch (ServiceDeskException sde) {
                    status = false;
                    sde.printStackTrace();
                    int errorcode = sde.getErrorCode();
                    if(errorcode != -1) {
                        String error = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(errorcode));
                        msg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error);
                        logger.log(Level.SEVERE, ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error));
                        request.setAttribute("ErrorStr", error);
                    }
                    ServiceDeskUtil.addFailureMessage(request, msg, false);
                }
                catch (Exception e) {
                    status = false;
                    e.printStackTrace();
                    msg = bnd.getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
                    ServiceDeskUtil.addFailureMessage(request, msg, false);
                    request.setAttribute("ErrorStr", "ER_DISCOVERY_FAILURE");
                }
                finally {
                    //Record RDS Audit
                    rdsSummaryProps.put("userId", userId.toString());
                    // The summary is written whether the attempt succeeded or failed. errorStr
                    // holds "-" on success and the failure text otherwise, and status decides how
                    // addRDSSummary records the outcome.
                    rdsSummaryProps.put("rdsId", rdsId.toString());
                    rdsSummaryProps.put("STARTTIME",String.valueOf(startTime));
                    rdsSummaryProps.put("wsIdStr", wsIdStr);
                    rdsSummaryProps.put("errorStr",msg);
                    rdsSummaryProps.put("clientIP", clientIP);
                    rdsSummaryProps.put("userComment", userComment);
                    DataObject rdsObj = AssetUtil.getInstance().addRDSSummary(rdsSummaryProps ,status);
                    logger.log(Level.INFO, "Web Remote control : RDSSummary added {0}",rdsObj);
                    // The new summary id becomes the auditId in RDPMap, so a later recording can
                    // be tied to this audit row.
                    if ( rdsObj != null && rdsObj.containsTable("RdsSummary")) {
                        Row rdsRow = rdsObj.getFirstRow("RdsSummary");
                        Long summaryId = (Long)rdsRow.get("SUMMARYID");
                        respMap.put("auditId", summaryId.toString());
                        // Guards against empty values and the literal text "null", which the
                        // comment form can post back when no work order was present.
                        if( woId != null && !woId.equals("") && !woId.equals("null")) {
                            workOrderID = Long.parseLong(woId);
                            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && workOrderID != null )
                            {
                                // Builds the note as HTML lines joined by <br/>: who took control,
                                // the method name for this RDS id, the outcome (with msg when it
                                // failed), and the escaped comment.
                                String notes = bnd.getString("sdp.remotecontrol.history.takenby", new String[] {ServiceDeskUtil.getInstance().getUserName(userId)}) +"<br/>";
                                notes += bnd.getString("sdp.remotecontrol.history.mode")+" : "+WebRemoteUtil.getInstance().getRDSMethod(rdsId)+ "<br/>";
                                if(status) {
                                    notes += bnd.getString("sdp.inventory.remote.history.status")+" : "+bnd.getString("sdp.inventory.remote.history.success") + "<br/>";
                                }
                                else {
                                    notes += bnd.getString("sdp.inventory.remote.history.status")+" : "+bnd.getString("sdp.inventory.remote.history.failed")+" - "+msg+ "<br/>";
                                }
                                // The user comment is free text from the request, so it is escaped
                                // before it goes into HTML notes. Example: a<b becomes a&lt;b.
                                notes += bnd.getString("sdp.inventory.remote.history.usercomment") +" : " +escapeHtml(userComment);
                                // The returned note id links the work-order history entry to this
                                // audit summary.
                                Long notesId = addWorkOrderNotes(workOrderID, notes);
                                logger.log(Level.INFO, "Web Remote control : notes added {0}",notesId);
                                addNotesToRDSsummary(summaryId, notesId);
                            }
                        }
                    }
                }
                // On failure the comment page is shown again with the failure message, and RDPMap
                // is not updated for this request.
                if (!status) {
                    logger.log(Level.INFO, "Web Remote control : Forward to webremotelogin page due exception occured.");
                    return mapping.findForward("webremotelogin");
                }

                // Each successful attempt gets a fresh connection key, so separate sessions in one
                // browser keep distinct identifiers.
                respMap.put("RDPIDENTIFIER", SessionTrackerUtil.generateUniqueRDPConnectKey());
                respMap.put("wsId", wsIdStr);
                respMap.put("protocol", protocol);
                //Keep the workstation RDP data in session along with the work order
                respMap.put("woId", woId);
                respMap.put("userId", Long.toString(userId));
                // Every protocol other than ssh keeps the default rdpconnect forward.
                if ("ssh".equals(protocol)) {
                    fwdString = "sshconnect";
                }
                // Stored only after a successful attempt; the connect page reads workstation, work
                // order and user from this map.
                request.getSession().setAttribute("RDPMap", respMap);
            }
            // Any action value not matched above, including none, forwards to rdpconnect without
            // writing RDPMap on this request.
            return mapping.findForward(fwdString);
        }
        return mapping.findForward("AuthError");
    }

    /**
     * The text must not be null. Existing entities are escaped again, so &lt; becomes &amp;lt;.
     */
    private static String escapeHtml(String text) {
        // Sized to the input length; the builder grows as entities expand, e.g. Tom's becomes
        // Tom&#39;s, which is 10 characters from 5.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Loads a new bridge instance by class name and adds the note to the work order as the system
     * user. Returns the id the bridge gives the new note, which is then linked to the audit
     * summary.
     */
    private Long addWorkOrderNotes(Long workOrderID, String notes)
			throws Exception {
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(
				"com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
				.newInstance();
		Long notesId = sdpBridge.addWorkOrderNotes(workOrderID, notes,
				ServiceDeskUtil.getInstance().getSystemUser(), "true", null,
				false);
		return notesId;
	}

    /**
     * Links a work-order note to an RDS summary through one join-table row. Failures are logged
     * and swallowed, so the audit row and the note both stay in place even when the link cannot be
     * written.
     */
    private void addNotesToRDSsummary(Long auditId, Long notesId) throws Exception {
        try {
            DataObject workOrderNotesToRDSSummaryDO = ResourcesUtil.getInstance().constructDataObject();
            Row workOrderNotesToRDSSummaryRow = new Row("WorkOrderNotesToRDSSummary");
            workOrderNotesToRDSSummaryRow.set("NOTESID", notesId);
            workOrderNotesToRDSSummaryRow.set("SUMMARYID", auditId);
            workOrderNotesToRDSSummaryDO.addRow(workOrderNotesToRDSSummaryRow);
            ResourcesUtil.getInstance().add(workOrderNotesToRDSSummaryDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while adding notes for RDS summary");
            e.printStackTrace();
        }
    }

    /**
     * Combines an id match with a second condition on the FILENAME column against null, and
     * returns false when no row comes back. The Boolean result is unboxed by the caller's
     * negation.
     */
    private Boolean isValidAuditId(Long auditId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId, 0);
        c = c.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "FILENAME"), null, 1));
        DataObject dObj = DataAccessUtil.getInstance().get("RDPSessionRecordInfo",c);
        Row row = dObj.getRow("RDPSessionRecordInfo", (Criteria)null);
        if (row == null || !dObj.containsTable("RDPSessionRecordInfo")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the stored FILENAME value for the audit id; execute calls this only after
     * isValidAuditId has found a matching row.
     */
    private String getFileName(Long auditId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId , 0);
        String fileName = (String)DBUtilities.getInstance().getResultObject("RDPSessionRecordInfo", c,"FILENAME");
        return fileName;
    }
}
