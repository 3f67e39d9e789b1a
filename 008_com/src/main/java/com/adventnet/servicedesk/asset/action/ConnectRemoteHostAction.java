/*
 * Handles a workstation's remote control request and manages the Remote Control credential stored
 * for that workstation. execute first checks the RemoteDesktop module license and the
 * AERemoteControl permission. It then branches on the action parameter: getCredentialsList writes
 * an XML list straight to the response, save stores a credential mapping through
 * saveRemoteCredential inside a user transaction, and remote validates the Desktop Central setup
 * and forwards to its embedded remote control page. Any other value looks up the workstation's
 * stored credential. Failures become localized failure messages on the request, and the returned
 * forward name decides which page renders.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.remote.RemoteControlAgent;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ConnectRemoteHostAction extends Action {

    private static Logger logger = Logger.getLogger(ConnectRemoteHostAction.class.getName());

    /**
     * Returns null only for getCredentialsList, because that branch has already written and closed
     * the response. Every other path returns a named forward: displayLicenseError, AuthError,
     * rcgetCredentials, dcremotecontrol, or rcshowlist by default.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // Set before the license and permission checks, so error pages also get the inventory tab
        // label.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop")) {
            request.setAttribute("license_failed", "true");
            return mapping.findForward("displayLicenseError");
        }
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AERemoteControl")) {
            return mapping.findForward("AuthError");
        }

        // Default forward, used when no branch returns early, including after the outer catch has
        // recorded a failure.
        String fwdString = "rcshowlist";
        boolean isCredAvble = true;
        Long wsId = null;
        boolean isChangeCred = false;
        try {
            String action = request.getParameter("action");

            // Runs before wsId is parsed and before the restricted-access check, so this request
            // needs no workstation parameters.
            if (action != null && "getCredentialsList".equalsIgnoreCase(action)) {
                this.setCredentialsList(response);
                return null;
            }

            String saveCredential = request.getParameter("saveCredential");
            String wsName = request.getParameter("wsName");
            String wsIdStr = request.getParameter("wsId");
            String rdsIdStr = request.getParameter("rdsId");
            logger.log(Level.INFO, "Workstation Id in Invoker for Remote Control : {0}", wsIdStr);

            // The raw parameters are exposed before parsing, so the rendered page still has them
            // if the parse below fails.
            request.setAttribute("wsName", wsName);
            request.setAttribute("wsId", wsIdStr);
            request.setAttribute("rdsId", rdsIdStr);
            // A missing or non-numeric wsId throws here and lands in the outer catch, which leaves
            // the forward at rcshowlist.
            wsId = Long.parseLong(wsIdStr);
            // With restricted access on, the current user must be allowed this asset. Otherwise
            // technicianAllowed is set to false and the request is sent to AuthError.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId);
                if (!isUserAllowedToViewAsset) {
                    request.setAttribute("technicianAllowed", "false");
                    return mapping.findForward("AuthError");

                }
            }
            if (action != null && "save".equalsIgnoreCase(action)) {
                try {
                    this.saveRemoteCredential(request);
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.remote.changecred.success"));
                } catch (DataAccessException dae) {
                    logger.log(Level.SEVERE, "Exception during save remote control credential : {0}", dae.getMessage());
                    dae.printStackTrace();
                    // A DataAccessException whose table name is Credentials (case-insensitive)
                    // gets the credential-exists message. Any other table, or no table name, gets
                    // the generic save error.
                    if(dae.getTableName() != null && dae.getTableName().equalsIgnoreCase("credentials"))
                    {
                        String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.credentialslibrary.cred.exist");
                        ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                    }
                    else
                    {
                        String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");
                        ServiceDeskUtil.addFailureMessage(request, errMsg, true);
                    }
                    
                } 
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception during save remote control credential : {0}", e.getMessage());
                    e.printStackTrace();
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");
                    ServiceDeskUtil.addFailureMessage(request, errMsg, true);
                    
                }
                // The credential form is returned whether the save succeeded or failed, so the
                // success or failure message shows on that page.
                return mapping.findForward("rcgetCredentials");
            }else if (action != null && "changeCred".equalsIgnoreCase(action)) {
                // Only flags the change. Execution continues into the credential lookup below,
                // since the action is not remote, and the final forward switches to
                // rcgetCredentials.
                isChangeCred = true;
                request.setAttribute("isChangeCred", "true");
            }

            if (action == null || !"remote".equalsIgnoreCase(action)) {
                // Reads the credential currently mapped to this workstation. When there is no
                // mapping, CredentialId is left unset.
                Long credId = (Long) DBUtilities.getInstance().getResultObject("WsRdsCredentials", new Criteria(Column.getColumn("WsRdsCredentials", "RESOURCEID"), wsId, 0), "CREDENTIALID");
                if (credId != null) {
                    request.setAttribute("CredentialId", credId);
                }
            } else {
                Long ddRDSId = new RemoteControlAgent().getDCRDSId();
                // rdsId must match the Desktop Central RDS id as a string. For example, rdsId "5"
                // passes only when getDCRDSId() returns 5, because 5 + "" is "5".
                if (rdsIdStr == null || ddRDSId == null || !rdsIdStr.equals(ddRDSId + "")) {
                    return mapping.findForward("AuthError");
                }

                logger.log(Level.INFO, "Identified as DC remote");
                logger.log(Level.INFO, "Inside the permission check");
                boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
                String isDCPluginMode = DCCommonUtil.getInstance().getDCPluginOption();
                boolean isDCCompatable = DCCommonUtil.getInstance().isDCCombatable();
                boolean isUseSDPRemoteControl = ServiceDeskUtil.getInstance().isUseSDPRemoteControl();
                String osName =AssetUtil.getInstance().getOSName(wsId);
                
                // All four conditions must hold, and the plugin option is compared
                // case-insensitively with "true". Otherwise the else branch records a
                // compatibility error and the method falls through to rcshowlist.
                if (isDCIntegrated && isDCCompatable && !isUseSDPRemoteControl && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")) {
                    if (!DCBundlingUtil.getInstance().isDCConfigured()) {
                        // The message is a resource key; the outer catch resolves it into the
                        // localized failure text.
                        throw new Exception("sdp.admin.dcconfig.notreachable");
                    }
                    logger.log(Level.INFO, "DC is Integrated ,reachable and compatable");
                    try {
                        // The result is not kept. The call serves to detect a technician who is
                        // missing in Desktop Central, the only DCAPIException message that
                        // produces a user-facing warning. Other DCAPIExceptions end here, and the
                        // flow continues.
                        new DCAPIChannel().getAPIKeyOfDCForUser();
                    } catch (DCAPIException dce) {
                        String errorMsg = dce.getMessage();
                         String errorI18 = null;
                         if (errorMsg != null && "Requested user is not present in DesktopCentral".equals(errorMsg)) {
                            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                            // Admins get a different message key from other technicians for the
                            // same not-synced condition.
                            errorI18= isAdmin ? "sdp.dc.tech.not.synced.admin" : "sdp.dc.tech.not.synced";
                            errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString(errorI18);
                            ServiceDeskUtil.addFailureMessage(request, errorMsg, false);
                        }
                    }
                    // When the integration parameters are not compatible, servletUrl stays the
                    // empty string, and that empty value is what later branches pass to the page.
                    boolean isIntegrationCompatble = DCCommonUtil.getInstance().getDCIntegrationParams(request, response);

                    String servletUrl = "";

                    if (isIntegrationCompatble) {
                        servletUrl = DCCommonUtil.getInstance().getDCRemoteControlURL(request, response);
                    }
                    try{
                    int compatablity= DCCommonUtil.getInstance().getDCBuildNumber();
                    
                    // A build below 100147 with an OS name that contains neither "mac" nor
                    // "windows" only marks isRemoteCompatable. For example, build 100100 on a
                    // Linux asset takes this branch, while the same build on a Windows asset goes
                    // to the next check.
                    if (compatablity < 100147 && osName != null && !osName.toLowerCase().contains("mac") && !osName.toLowerCase().contains("windows")) {
                         request.setAttribute("isRemoteCompatable", true); 
                    }
                    else if(compatablity < 100697 && (compatablity < 100653 || compatablity >= 100674) && (compatablity < 100679 || compatablity >= 100696)){
                        request.setAttribute("dcServerURL", servletUrl);
                        request.setAttribute("dcOrigin", ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral"));
                    }else{
                        // These DC builds need the SDP base URL passed in the remote control URL
                        String url = request.getRequestURL().toString();
                        // baseUrl is everything in the request URL before "ConnectRemoteHost",
                        // including the trailing slash.
                        String baseUrl= url.substring(0 , request.getRequestURL().indexOf("ConnectRemoteHost"));
   
                        // Inserts the parameter at the first '&'. For example, a?x=1&y=2 becomes
                        // a?x=1&baseSDPUrl=<base>&y=2. A URL with no '&' is left unchanged.
                        servletUrl =servletUrl.replaceFirst("&","&baseSDPUrl="+baseUrl+"&");
                        
                        request.setAttribute("dcServerURL", servletUrl);
                        request.setAttribute("dcOrigin", ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral"));
                    }
                    }catch (Exception e){
                        // When the build number cannot be read, no dcServerURL is set, but the
                        // request still forwards to dcremotecontrol.
                        logger.log(Level.SEVERE, "Exception while getting the build number for remote control connection"+e);
                    }
                    request.setAttribute("isDisableHeader", true);
                    request.setAttribute("dcFrameSize", "1000");
                    return mapping.findForward("dcremotecontrol");
                } else {
                    // Reached when Desktop Central is not integrated, not compatible, not in
                    // plugin mode, or the built-in remote control is chosen.
                    logger.log(Level.SEVERE, "Unable to proceed the remote control");
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.dcconfig.software.dccompatable.error");
                    ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                }
            }
        } catch (Exception e) {
            // The exception message doubles as a resource key, as with the not-reachable key
            // thrown above. A null message falls back to the scan-credentials failure key.
            String errorKey = e.getMessage();
            if (errorKey == null) {
                logger.log(Level.SEVERE, "Exception while fetching Logininfo for ws : {0}", wsId);
                errorKey = "sdp.inventory.fetch.scan.credentials.failed";
            }

            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString(errorKey);
            e.printStackTrace();
            ServiceDeskUtil.addFailureMessage(request, errMsg, true);
        }
        request.setAttribute("isCred", isCredAvble);
        // isCredAvble is never reassigned in this method, so in practice this switch to
        // rcgetCredentials happens when action is changeCred.
        if (!isCredAvble || isChangeCred) {
            logger.log(Level.INFO, "The device is not reachable or the credential is not available for Ws : {0}   Hence fwd to get credential", wsId);
            String actionFor = request.getParameter("actionFor");
            request.setAttribute("actionFor", actionFor);
            fwdString = "rcgetCredentials";
        }
        return mapping.findForward(fwdString);
    }

    /**
     * Writes <Credentials><CredentialList><Credential CredentialId=".."
     * CredentialName=".."/>...</CredentialList></Credentials> for every credential whose protocol
     * is named Remote Control. When no rows match, only an empty <Credentials></Credentials> is
     * sent.
     */
    private void setCredentialsList(HttpServletResponse response) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        Join crJoinPr = new Join("Credentials", "Protocols", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, 1);
        sq.addJoin(crJoinPr);
        sq.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID"));
        sq.addSelectColumn(Column.getColumn("Credentials", "NAME"));
        sq.addSelectColumn(Column.getColumn("Credentials", "PROTOCOLID"));
        sq.addSelectColumn(Column.getColumn("Protocols", "PROTOCOLID"));
        sq.setCriteria(new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), (Object)"Remote Control", 0));
        
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        StringBuffer credSB = new StringBuffer();

        // The inner list element is emitted only when the query returned Credentials rows.
        if (!dObj.isEmpty() && dObj.containsTable("Credentials")) {
            StringBuffer sb = new StringBuffer("<CredentialList>");
            Iterator itr = dObj.getRows("Credentials");
            while (itr.hasNext()) {
                Row nwRow = (Row) itr.next();
                Long nwId = (Long) nwRow.get("CREDENTIALID");
                String nwName = (String) nwRow.get("NAME");
                // Names pass through encodeXML before going into the attribute value. Ids are Long
                // values and are appended as numbers.
                sb.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
            }
            sb.append("</CredentialList>");
            credSB.append(sb);
        }

        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print("<Credentials>" + credSB + "</Credentials>");
        out.close();
    }

    /**
     * Replaces the workstation's credential mapping in one user transaction. It either points the
     * workstation at an existing credential or creates a new credential with its password and
     * domain rows. Exceptions are logged and rethrown to execute, which chooses the failure
     * message.
     */
    private void saveRemoteCredential(HttpServletRequest request) throws Exception {
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();

            String wsId = request.getParameter("wsId");
            String credId = request.getParameter("credentialId");
            // With no wsId, nothing is written and the transaction is not committed.
            if (wsId != null) {
                Long wsIdL = Long.parseLong(wsId);
                Criteria wsIdCri = new Criteria(Column.getColumn("WsRdsCredentials", "RESOURCEID"), wsIdL, 0);
                // The old mapping is deleted before the new rows are added, so a workstation keeps
                // at most the mapping written here.
                DeleteUtil.executeDelete("WsRdsCredentials", wsIdCri);
                DataObject wsRdsDO = ResourcesUtil.getInstance().constructDataObject();

                // Any credentialId other than null or "-1" reuses an existing credential; "-1" or
                // absent means a new one is built from the form fields.
                if (credId != null && !"-1".equals(credId)) {
                    Row wsRdsRow = new Row("WsRdsCredentials");
                    wsRdsRow.set("RESOURCEID", wsIdL);
                    wsRdsRow.set("CREDENTIALID", Long.parseLong(credId));
                    wsRdsDO.addRow(wsRdsRow);
                } else {
                    String credName = request.getParameter("name");
                    String desc = request.getParameter("description");
                    String domainName = request.getParameter("rdsDomainName");
                    String userName = request.getParameter("rdsUserName");
                    String password = request.getParameter("rdsPassword");
                    // Blank or whitespace-only fields are stored as null rather than as empty
                    // strings, and non-blank values are trimmed.
                    credName = (credName == null || "".equals(credName.trim())) ? null : credName.trim();
                    desc = (desc == null || "".equals(desc.trim())) ? null : desc.trim();
                    domainName = (domainName == null || "".equals(domainName.trim())) ? null : domainName.trim();
                    userName = (userName == null || "".equals(userName.trim())) ? null : userName.trim();
                    password = (password == null || "".equals(password.trim())) ? null : password.trim();
                    Row pwdRow = null;
                    if (password != null) {
                        pwdRow = new Row("PasswordInfo");
                        // The submitted password is passed through decryptDataWithRSA before it
                        // goes into DOMAINPASSWORD, so the form must send it RSA-encrypted.
                        pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(password));
                        wsRdsDO.addRow(pwdRow);
                    }
                    // The new credential is tied to the Remote Control protocol row, the same
                    // protocol setCredentialsList filters on, so it appears in that list.
                    Long rdsProtocolId = (Long) DBUtilities.getInstance().getResultObject("Protocols", new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), (Object) "Remote Control", 0), "PROTOCOLID");
                    Row credRow = new Row("Credentials");
                    credRow.set("NAME", credName);
                    credRow.set("DESCRIPTION", desc);
                    credRow.set("USERNAME", userName);
                    credRow.set("PROTOCOLID", rdsProtocolId);
                    if (pwdRow != null) {
                        // The new rows are linked through the ids read from the not-yet-added
                        // PasswordInfo and Credentials rows. All four rows then go to the database
                        // in the single add call below.
                        credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
                    }
                    wsRdsDO.addRow(credRow);
                    Row rdsCredrow = new Row("RdsCredentials");
                    rdsCredrow.set("DOMAINNAME", domainName);
                    rdsCredrow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
                    wsRdsDO.addRow(rdsCredrow);
                    Row wsRdsRow = new Row("WsRdsCredentials");
                    wsRdsRow.set("RESOURCEID", wsIdL);
                    wsRdsRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
                    wsRdsDO.addRow(wsRdsRow);

                }
                // The insert and the commit happen only after every row is assembled, so the
                // delete and all inserts commit together.
                ResourcesUtil.getInstance().add(wsRdsDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while saving the credential during remote control {0}", e.getCause());
            throw e;
        } finally {
            // Runs on every exit, including after a successful commit.
            AssetUtil.rollback();
        }
    }
}
