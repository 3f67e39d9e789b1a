/*
 * Serves the admin email-settings page as a Struts action: it checks the admin role, picks the
 * section to show (incoming, outgoing, mail parser or delimiter), and on an add or update request
 * saves the submitted mail server settings inside a user transaction. The save helpers build
 * persistence rows for the java-mail or EWS server tables, under basic or OAuth auth, and the
 * handle*Oauth helpers, applyPortDetails and disableExcept share the DataObject being built. After
 * any save, execute reads the stored server rows back into the form and request attributes and
 * forwards to the page; the updateDelimiters mode writes a plain-text reply instead. Before
 * storing an incoming server, the duplicate checks compare it against incoming servers of other
 * helpdesk portals.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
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
 * Holds two per-instance lists of table names that are read when loading incoming rows and that
 * updateMailDetails can extend; all other state lives in locals, the form and the request.
 */
public class EMailDefAction extends Action {

    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    /**
     * Both incoming java-mail tables; passed as a list so one DataAccessUtil call loads the server
     * rows together with their alias rows.
     */
    List incomingTables = new ArrayList();

    /**
     * Starts with the outgoing server and alias tables; updateMailDetails appends
     * SMTPAuthLoginInfo and PasswordInfo when SMTP auth is required, and because the list lives on
     * the instance those additions remain for later requests handled by it.
     */
    List outgoingTables = new ArrayList();

    /**
     * Fills the two table lists once per instance, so every request served by this action sees the
     * same starting names.
     */
    public EMailDefAction() {
        incomingTables.add("IncomingMailServer");
        incomingTables.add("IncomingMailAliases");

        outgoingTables.add("OutgoingMailServer");
        outgoingTables.add("OutgoingMailAliases");
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The role test runs before the form or request is touched, so a user without SDAdmin gets
        // the AuthError forward and nothing is logged, read or saved.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return mapping.findForward("AuthError");
        }

        logger.log(Level.INFO, "Inside EMailDefAction ......... ");

        // The bundle is built from the request so alert texts and the tab name come out in the
        // caller's locale.
        SDResourceBundle bnd = new SDResourceBundle(request);

        request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
        EMailDefForm mailForm = (EMailDefForm) form;
        // mode selects the action: "add" and "update" save, "updateDelimiters" writes a plain-text
        // reply; any other value, or none, just loads the page.
        String mode = request.getParameter("mode");
        String incomingEmailType = mailForm.getIncomingEmailType();
        logger.log(Level.FINEST, "incomingEmailType form component in execute method is {0}", incomingEmailType);
        String outgoingEmailType = mailForm.getOutgoingEmailType();
        logger.log(Level.FINEST, "outgoingEmailType form component in execute method is {0}", outgoingEmailType);
        String incJavaOauthProto = mailForm.getIncJavaOauthProto();
        String outJavaOauthProto = mailForm.getOutJavaOauthProto();
        String addEmailSetting = mailForm.getAddEmailSetting();
        logger.log(Level.FINEST, "addEmailSetting form component in execute method is {0}", addEmailSetting);
        String mailConfig = mailForm.getMailType();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);
        String editEmailSetting = mailForm.getEditEmailSetting();
        logger.log(Level.FINEST, "editEmailSetting form component in execute method is {0}", editEmailSetting);
        String userName = ServiceDeskUtil.getInstance().getLoginName();

        StringBuffer delBuf = new StringBuffer();

        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        // An empty auth-type field means none was posted and yields null; when a value is posted,
        // MailAuthType.fromValue maps it to BASIC or OAUTH for the save and port-lookup branches
        // below.
        MailAuthType incAuthType = !mailForm.getIncAuthType().isEmpty() ? MailAuthType.fromValue(mailForm.getIncAuthType()) : null;
        MailAuthType outAuthType = !mailForm.getOutAuthType().isEmpty() ? MailAuthType.fromValue(mailForm.getOutAuthType()) : null;
        // True only on a plain page load where neither auth type was posted; the read-back code
        // then sets the form's auth types from whichever stored row is enabled, instead of keeping
        // a posted choice.
        boolean setAuthType = incAuthType == null && outAuthType == null;
        logger.log(Level.FINE, "incomingmailoption::" + incomingMailOption);
        logger.log(Level.FINE, "outgoingmailoption::" + outgoingMailOption);
        // With no posted option the currently selected incoming server kind is used, and
        // "javamail" when none is recorded; writing it back to the form lets the page and the save
        // helpers see the same value.
        if (incomingMailOption == null) {
            incomingMailOption = MailUtilities.getInstance().getSelectedIncomingServer();
            if (incomingMailOption == null) {
                incomingMailOption = "javamail";
            }
            mailForm.setIncomingMailOption(incomingMailOption);
        }

        // Same fallback as the incoming option: posted value, then the selected outgoing server,
        // then "javamail".
        if (outgoingMailOption == null) {
            outgoingMailOption = MailUtilities.getInstance().getSelectedOutgoingServer();
            if (outgoingMailOption == null) {
                outgoingMailOption = "javamail";
            }
            mailForm.setOutgoingMailOption(outgoingMailOption);
        }

        // The form field wins; the request parameter covers links that pass mailType in the URL.
        if (mailConfig == null) {
            mailConfig = request.getParameter("mailType");
        }

        // Picks the section. Example: no mailType on a build that is not an asset build falls to
        // the last branch and becomes "incoming"; on an asset build it becomes "outgoing".
        if (mailConfig != null && mailConfig.equals("outgoing")) {
            mailForm.setMailType("outgoing");
        } else if (mailConfig != null && mailConfig.equals("mailparser")) {
            mailForm.setMailType("mailparser");
        } else if (mailConfig != null && mailConfig.equals("delimiter")) {
            // The delimiter section is refused with AuthError when AssetUtil.isRemote is set,
            // before any delimiter data is loaded.
            if (AssetUtil.isRemote) {
                return mapping.findForward("AuthError");
            }

            // The base delimiter and the enabled-module map are put on the request for the
            // delimiter page to render.
            String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
            request.setAttribute("basedelimiter", baseDelimiter);
            LinkedHashMap enabledModules = DelimiterUtil.getInstance().getEnabledModules();

            request.setAttribute("enabledmodulelist", enabledModules);
            mailForm.setMailType("delimiter");
        } else {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                mailForm.setMailType("outgoing");
                mailConfig = "outgoing";
            } else {
                mailForm.setMailType("incoming");
                mailConfig = "incoming";
            }
        }

        // Mail counts shown on the page are passed through from the request and replaced by "-"
        // below when a save fails or uses OAuth.
        String pendingMailCount = request.getParameter("pendingMailCount");
        String errorMailsCount = request.getParameter("errorMailsCount");

        // Both the form's add flag and mode "add" are required, so a stale flag on a plain reload
        // does not save again.
        if (addEmailSetting != null && "add".equals(mode)) {

            // Clearing the flag before saving means the re-rendered form does not carry it into
            // the next post.
            mailForm.setAddEmailSetting(null);
            DataObject addOrgDO = null;
            try {

                // The attempt is written to the system log before the transaction starts, so it is
                // recorded even when the save fails.
                delBuf.append("User:" + userName + " trying to add Email Setting" + "\n");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", delBuf.toString(), "", 2, 1);
                logger.log(Level.INFO, "Trying to add Email Settings");
                // addMailDetails runs between begin and commit so its row inserts, port updates
                // and disableExcept writes succeed or roll back together; setAuthUriAndAlert runs
                // after commit and does no writes.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                addOrgDO = addMailDetails(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                setAuthUriAndAlert(request, form);
            } catch (DataAccessException dae) {
          
                // Each catch rolls the transaction back first, then maps the error to an alert;
                // the three handlers differ only in which messages they pick.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server Details.");

                // props maps database error strings to localized messages; setFailureAlert picks
                // the one for the exception's code and falls back to the last argument.
                Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.save.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.save.failure.nullvalue"));
                // Three cases: a database duplicate-key error, the "DUPLICATE" DataAccessException
                // that addMailDetails throws when another portal already uses the server or
                // address, and any other database error.
                if ("ER_DUP_ENTRY".equals(dae.getErrorString())) {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                } else if ("DUPLICATE".equalsIgnoreCase(dae.getMessage())) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                } else {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.save.failure.defaulterror"));
                }
                logger.log(Level.SEVERE, "Exception while adding the mail server details ", dae);
            } catch (ServiceDeskException sde) {
             
                // A ServiceDeskException carries an error code such as a missing row or a failed
                // password encryption, each mapped to its own message.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");

                Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
                props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", sde.toString(), 1, 1);
            } catch (Exception e) {
              
                // Any other exception gets the generic failure alert and a system-log entry with
                // the exception text.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server details.");
                MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.save.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while adding the mail server details : ", e);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while adding the mail server details ", e.toString(), 1, 1);
            }
            // addOrgDO stays null both after an exception and when addMailDetails returned null
            // for an empty password (it has already set the alert), so success alerts appear only
            // for a real add.
            if (addOrgDO != null) {
                request.setAttribute("editEmailForm", "true");
                // OAuth saves skip the connectivity test and success alert here;
                // setAuthUriAndAlert has already put the authorization start URL and an info or
                // warning alert on the request.
                if ("incoming".equals(mailConfig) && !incAuthType.equals(MailAuthType.OAUTH)) {
                    JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                    MailUtilities.setAlert(request, jsonObject);
                } else if ("outgoing".equals(mailConfig) && !outAuthType.equals(MailAuthType.OAUTH)) {
                    MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.addmailsettings.success"));
                }
            }
            // With no saved row, or with incoming OAuth, the counts cannot be trusted yet, so the
            // page shows "-".
            if (addOrgDO == null || incAuthType.equals(MailAuthType.OAUTH)) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
        } else if (editEmailSetting != null && "update".equals(mode)) {

            mailForm.setEditEmailSetting(null);
            boolean updated = false;
            try {
                delBuf.append("User:" + userName + " trying to update Email Setting" + "\n");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", delBuf.toString(), "", 2, 2);
                logger.log(Level.INFO, "Trying to add/update Email Settings");
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // updateMailDetails returns false without throwing when a changed password is
                // empty; the commit still runs and the else branch below adds the generic failure
                // alert.
                updated = updateMailDetails(form, request);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                if (updated) {
                    setAuthUriAndAlert(request, form);
                    request.setAttribute("editEmailForm", "true");

                    if ("incoming".equals(mailConfig) && !incAuthType.equals(MailAuthType.OAUTH)) {
                        JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, incomingMailOption);
                        MailUtilities.setAlert(request, jsonObject);
                    } else if ("outgoing".equals(mailConfig) && !outAuthType.equals(MailAuthType.OAUTH)) {
                        MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
                    } else if (mailConfig != null && mailConfig.equals("mailparser")) {
                        MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
                    }
                } else {
                    request.setAttribute("editEmailForm", "true");
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.savemailsettings.failure"), true);
                }

            } catch (ServiceDeskException sde) {
                
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");

                Properties props = new Properties();
                props.setProperty("ER_NO_DATA_EXISTS", bnd.getString("sdp.admin.email.editmailsettings.failure.nodata"));
                props.setProperty("ER_PASSWORD_ENCRYPT_FAILED", bnd.getString("ae.admin.invalid.password"));
                MailUtilities.getInstance().setFailureAlert(request, sde.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                request.setAttribute("editEmailForm", "true");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while updating the mail server details ", sde.toString(), 1, 2);
            } catch (DataAccessException dae) {
         
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");

                Properties props = new Properties();
                props.setProperty("ER_NO_REFERENCED_ROW", bnd.getString("sdp.admin.email.editmailsettings.failure.noreference"));
                props.setProperty("ER_BAD_NULL_ERROR", bnd.getString("sdp.admin.email.editmailsettings.failure.nullvalue"));
                if ("ER_DUP_ENTRY".equals(dae.getErrorString())) {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.duplicateerr"));
                } else if ("DUPLICATE".equalsIgnoreCase(dae.getMessage())) {
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.save.failure.duplicateerr"));
                } else {
                    MailUtilities.getInstance().setFailureAlert(request, dae.getErrorCode(), props, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                }
                logger.log(Level.SEVERE, "Exception while saving the mail server details ", dae);
                request.setAttribute("editEmailForm", "true");
            } catch (Exception e) {
              
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while saving the mail server details : ", e);
                request.setAttribute("editEmailForm", "true");
            }

            // Same rule as after an add: a failed update or incoming OAuth replaces the counts
            // with "-".
            if (!updated || incAuthType.equals(MailAuthType.OAUTH)) {
                pendingMailCount = "-";
                errorMailsCount = "-";
            }
        }
        // The attributes are set only when a value exists, so the page can tell "not supplied"
        // from "-".
        if (pendingMailCount != null) {
            request.setAttribute("pendingMailCount", pendingMailCount);
        }
        if (errorMailsCount != null) {
            request.setAttribute("errorMailsCount", errorMailsCount);
        }

        // A null criteria makes each DataAccessUtil call below return every row of its tables.
        Criteria c = null;
        DataObject incoming = null;
        DataObject outgoing = null;
        DataObject incomingEWS = null;
        DataObject outgoingEWS = null;
        logger.log(Level.FINE, "inc mailoption::" + incomingMailOption);
        logger.log(Level.FINE, "out mailoption::" + outgoingMailOption);
        // Each DataObject stays null if its fetch throws; the error is only logged.
        try {
         
            incoming = DataAccessUtil.getInstance().get(this.incomingTables, c);
            // The outgoing read goes through getOutgoingQuery so the alias, SMTP login and
            // password rows come back joined to their servers.
            SelectQuery sq = getOutgoingQuery(mailForm);
            outgoing = DataAccessUtil.getInstance().get(sq);
            incomingEWS = DataAccessUtil.getInstance().get("IncomingEWSServer", c);
            outgoingEWS = DataAccessUtil.getInstance().get("OutgoingEWSServer", c);
          
        } catch (Exception e) {
           
            logger.log(Level.SEVERE, "Exception while fetching the mail details from DB ", e);
        }
        logger.log(Level.FINEST, "Incoming details from DB are {0}", incoming);
        logger.log(Level.FINEST, "Outgoing details from DB are {0}", outgoing);

        // Check if proxy is configured
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            Boolean isProxyConfigured = ProxySettingsUtil.getInstance().isProxyConfigured();
            request.setAttribute("isProxyConfigured", isProxyConfigured);
            // With no proxy configured every proxy checkbox on the form is cleared; the read-back
            // below can still set a flag to "on" when a stored row has a PROXYID.
            if (Boolean.FALSE.equals(isProxyConfigured)) {
                mailForm.setIncJavaBasicProxyEnabled(null);
                mailForm.setIncJavaOauthProxyEnabled(null);
                mailForm.setIncEwsBasicProxyEnabled(null);
                mailForm.setIncEwsOauthProxyEnabled(null);
                mailForm.setOutJavaBasicProxyEnabled(null);
                mailForm.setOutJavaOauthProxyEnabled(null);
                mailForm.setOutEwsBasicProxyEnabled(null);
                mailForm.setOutEwsOauthProxyEnabled(null);
            }
        }

        // Runs when either direction has stored java-mail rows, after any save above, so the form
        // shows what is now in the database.
        if (!incoming.isEmpty() || !outgoing.isEmpty()) {
            // A posted incoming protocol means the page is switching protocol; its stored default
            // port goes on the request for the page to prefill.
            if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
                try {
                    if (incAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("incomingPort", this.getPort(incomingEmailType, incAuthType));
                    } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("incJavaOauthPort", this.getPort(incJavaOauthProto, incAuthType));
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                    // The failure message names the protocol whose port lookup failed: the basic
                    // type for BASIC, otherwise the OAuth protocol.
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), incAuthType.equals(MailAuthType.BASIC) ? incomingEmailType : incJavaOauthProto), true);
                }
            }

            // No outgoing protocol posted means a plain load or a save, so the stored rows fill
            // the form; when one was posted the else branch only looks up that protocol's port and
            // TLS.
            if (outgoingEmailType == null && (outJavaOauthProto == null || outJavaOauthProto.isEmpty())) {
                try {
                    // getRowByAuthType picks each table's row for one auth type; any of the four
                    // can be null when that combination was never saved.
                    Row incJavaBasicRow = MailUtilities.getRowByAuthType(incoming, "IncomingMailServer", "AUTHTYPEID", MailAuthType.BASIC);
                    Row incJavaOauthRow = MailUtilities.getRowByAuthType(incoming, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
                    Row outJavaBasicRow = MailUtilities.getRowByAuthType(outgoing, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.BASIC);
                    Row outJavaOauthRow = MailUtilities.getRowByAuthType(outgoing, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);

                    if (setAuthType) {
                        // Example: an OAuth row exists but ISENABLED is false, so the form gets
                        // "basic"; only an enabled OAuth row selects "oauth".
                        mailForm.setIncAuthType((incJavaOauthRow != null) && incJavaOauthRow.getBoolean("ISENABLED") ? "oauth" : "basic");
                        mailForm.setOutAuthType((outJavaOauthRow != null) && outJavaOauthRow.getBoolean("ISENABLED") ? "oauth" : "basic");
                    }

                    if (incJavaBasicRow != null) {
                        mailForm.setIncomingHost(incJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setUserName(incJavaBasicRow.getString("USERNAME"));
                        // RETAINMAIL is a boolean column; the form holds it as "true" or "false".
                        mailForm.setRetainMailOnServer(String.valueOf(incJavaBasicRow.getBoolean("RETAINMAIL")));
                        if (incJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaBasicProxyEnabled("on");
                        }

                        // The server row stores only PORTID; protocol, TLS and port number come
                        // from the shared MailPortDetails row it points at.
                        DataObject portDetDO = getPortDetails(incJavaBasicRow.getLong("PORTID"));
                        mailForm.setIncomingEmailType((String) portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setTlsEnabled(((Boolean) portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setIncomingPort(((Long) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    if (incJavaOauthRow != null) {
                        // Client id, secret, URLs and scope live in the separate credential row
                        // referenced by OAUTHCREDENTIALID.
                        Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setIncJavaOauthClientId(oauthRow.getString("CLIENTID"));
                        mailForm.setIncJavaOauthClientSecret(oauthRow.getString("CLIENTSECRET"));
                        mailForm.setIncJavaOauthAuthUrl(oauthRow.getString("AUTHURL"));
                        mailForm.setIncJavaOauthTokenUrl(oauthRow.getString("TOKENURL"));
                        mailForm.setIncJavaOauthScope(oauthRow.getString("SCOPE"));
                        mailForm.setIncJavaOauthHost(incJavaOauthRow.getString("HOSTNAME"));
                        mailForm.setIncJavaOauthUsername(incJavaOauthRow.getString("USERNAME"));
                        if (incJavaOauthRow.getLong("PROXYID") != null) {
                            mailForm.setIncJavaOauthProxyEnabled("on");
                        }

                        DataObject portDetDO = getPortDetails(incJavaOauthRow.getLong("PORTID"));
                        mailForm.setIncJavaOauthProto((String) portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setIncJavaOauthPort(((Long) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                        mailForm.setIncJavaOauthTls(((Boolean) portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                    }

                    // Fetch interval, debug, exception list and error-folder options are common
                    // properties, not columns of the server row, so they are loaded once if any
                    // incoming java-mail row exists.
                    if (incoming.containsTable("IncomingMailServer")) {
                        HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
                        mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                        mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                        mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                        mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));

                        mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                        mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                        mailForm.setStopMailFetching(String.valueOf(propsMap.get("ERRORSTOPMAILFETCHING")));
                        mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                        mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
                    }

                    if (incoming.containsTable("IncomingMailAliases")) {
                        if (incJavaBasicRow != null) {
                            // Each server may have several alias rows; they are joined with
                            // commas. Example: rows "a@x" and "b@x" give "a@x,b@x", which
                            // setAliasesMail splits again on save.
                            ArrayList<String> mailAliases = getIncomingMailAliases(incoming, incJavaBasicRow.get("SERVERID"));
                            mailForm.setToEmail(String.join(",", mailAliases));
                        }
                        if (incJavaOauthRow != null) {
                            ArrayList<String> mailAliases = getIncomingMailAliases(incoming, incJavaOauthRow.get("SERVERID"));
                            mailForm.setIncJavaOauthEmail(String.join(",", mailAliases));
                        }
                    }

                    // The outgoing basic row supplies host and alternate host; sender and reply
                    // address come from its alias row below.
                    if (outJavaBasicRow != null) {
                        mailForm.setOutgoingHost(outJavaBasicRow.getString("HOSTNAME"));
                        mailForm.setAltOutgoingHost(outJavaBasicRow.getString("ALTERNATEHOSTNAME"));
                        if (outJavaBasicRow.getLong("PROXYID") != null) {
                            mailForm.setOutJavaBasicProxyEnabled("on");
                        }

                        DataObject portDetDO = getPortDetails(outJavaBasicRow.getLong("PORTID"));
                        mailForm.setOutgoingEmailType((String) portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setOutgoingTlsEnabled(((Boolean) portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setOutgoingPort(((Long) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    if (outJavaOauthRow != null) {
                        // Same credential lookup as incoming OAuth, keyed by the outgoing row's
                        // OAUTHCREDENTIALID.
                        Row oauthCredRow = OauthUtil.getInstance().getOauthCredentialRow(outJavaOauthRow.getLong("OAUTHCREDENTIALID"));
                        mailForm.setOutJavaOauthClientId(oauthCredRow.getString("CLIENTID"));
                        mailForm.setOutJavaOauthClientSecret(oauthCredRow.getString("CLIENTSECRET"));
                        mailForm.setOutJavaOauthAuthUrl(oauthCredRow.getString("AUTHURL"));
                        mailForm.setOutJavaOauthTokenUrl(oauthCredRow.getString("TOKENURL"));
                        mailForm.setOutJavaOauthScope(oauthCredRow.getString("SCOPE"));
                        mailForm.setOutJavaOauthHost(outJavaOauthRow.getString("HOSTNAME"));
                        mailForm.setOutJavaOauthAltHost(outJavaOauthRow.getString("ALTERNATEHOSTNAME"));
                        if (outJavaOauthRow.getLong("PROXYID") != null) {
                            mailForm.setOutJavaOauthProxyEnabled("on");
                        }

                        DataObject portDetDO = getPortDetails(outJavaOauthRow.getLong("PORTID"));
                        mailForm.setOutJavaOauthProto((String) portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                        mailForm.setOutJavaOauthTls(((Boolean) portDetDO.getFirstValue("MailPortDetails", "TLSENABLED")).toString());
                        mailForm.setOutJavaOauthPort(((Long) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());
                    }

                    // The alias table appears in the DataObject only when the join returned alias
                    // rows; each server's alias is then found by its SERVERID.
                    if (outgoing.containsTable("OutgoingMailAliases")) {
                        if (outJavaBasicRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outJavaBasicRow.get("SERVERID"), 0);
                            Row outJavaBasicAliasRow = outgoing.getRow("OutgoingMailAliases", serverIdCriteria);
                            mailForm.setFromEmail(outJavaBasicAliasRow.getString("FROMEMAILID"));
                            mailForm.setSenderName(outJavaBasicAliasRow.getString("SENDERNAME"));
                        }
                        if (outJavaOauthRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outJavaOauthRow.get("SERVERID"), 0);
                            Row outJavaOauthAliasRow = outgoing.getRow("OutgoingMailAliases", serverIdCriteria);
                            mailForm.setOutJavaOauthEmail(outJavaOauthAliasRow.getString("FROMEMAILID"));
                            mailForm.setOutJavaOauthSenderName(outJavaOauthAliasRow.getString("SENDERNAME"));
                        }
                    }

                    // A login row exists for a basic server only when SMTP auth was set up, hence
                    // the null check; the OAuth server's login row is written by
                    // handleOutJavaOauth.
                    if (outgoing.containsTable("SMTPAuthLoginInfo")) {
                        if (outJavaBasicRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), outJavaBasicRow.get("SERVERID"), 0);
                            Row outJavaBasicSmtpRow = outgoing.getRow("SMTPAuthLoginInfo", serverIdCriteria);
                            if (outJavaBasicSmtpRow != null) {
                                mailForm.setSmtpUserName(outJavaBasicSmtpRow.getString("LOGINNAME"));
                            }
                        }
                        if (outJavaOauthRow != null) {
                            Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), outJavaOauthRow.get("SERVERID"), 0);
                            Row outJavaOauthSmtpRow = outgoing.getRow("SMTPAuthLoginInfo", serverIdCriteria);
                            mailForm.setOutJavaOauthUsername(outJavaOauthSmtpRow.getString("LOGINNAME"));
                        }
                    }

                    // requireAuthentication is set only to "true" here; when SMTP auth is off the
                    // form keeps whatever value it had.
                    if (MailUtilities.getInstance().isSMTPAuthRequired()) {
                        mailForm.setRequireAuthentication("true");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching and setting the incoming and outgoing mail details ", e);
                    MailUtilities.setFailureAlert(request, bnd.getString("sdp.admin.email.editmailsettings.failure"), true);
                }
            } else {

                try {
                    // Switching outgoing protocol: the stored default port goes on the request and
                    // the form's TLS flag is replaced by that protocol's stored TLS setting.
                    if (outAuthType.equals(MailAuthType.BASIC)) {
                        request.setAttribute("outgoingPort", this.getPort(outgoingEmailType, outAuthType));
                        mailForm.setOutgoingTlsEnabled(getTLS(outgoingEmailType, outAuthType).toString());
                    } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                        request.setAttribute("outJavaOauthPort", this.getPort(outJavaOauthProto, outAuthType));
                        mailForm.setOutJavaOauthTls(getTLS(outJavaOauthProto, outAuthType).toString());
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                    MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), outAuthType.equals(MailAuthType.BASIC) ? outgoingEmailType : outJavaOauthProto), true);
                }
            }
            // Any stored java-mail row puts the page in edit mode.
            request.setAttribute("editEmailForm", "true");
        }

        // EWS rows are read after the java-mail rows, so EWS values are written into their own
        // form fields and can change the auth-type choice made above.
        if (!incomingEWS.isEmpty() || !outgoingEWS.isEmpty()) {
            Row incEwsBasicRow = MailUtilities.getRowByAuthType(incomingEWS, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.BASIC);
            Row incEwsOauthRow = MailUtilities.getRowByAuthType(incomingEWS, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
            Row outEwsBasicRow = MailUtilities.getRowByAuthType(outgoingEWS, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.BASIC);
            Row outEwsOauthRow = MailUtilities.getRowByAuthType(outgoingEWS, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);

            if (setAuthType) {
                // Only an enabled EWS OAuth row changes the auth type; otherwise the value chosen
                // from the java-mail rows (or the posted one) is kept.
                mailForm.setIncAuthType((incEwsOauthRow != null) && incEwsOauthRow.getBoolean("ISENABLED") ? "oauth" : mailForm.getIncAuthType());
                mailForm.setOutAuthType((outEwsOauthRow != null) && outEwsOauthRow.getBoolean("ISENABLED") ? "oauth" : mailForm.getOutAuthType());
            }

            if (incEwsBasicRow != null) {
                mailForm.setIncomingEwsUrl(incEwsBasicRow.getString("SERVERURL"));
                mailForm.setIncomingEwsEmailAddress(incEwsBasicRow.getString("EMAILID"));
                mailForm.setIncomingEwsUsername(incEwsBasicRow.getString("USERNAME"));
                if (incEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsBasicProxyEnabled("on");
                }
            }

            if (incEwsOauthRow != null) {
                Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(incEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setIncEwsOauthClientId(oauthRow.getString("CLIENTID"));
                mailForm.setIncEwsOauthClientSecret(oauthRow.getString("CLIENTSECRET"));
                mailForm.setIncEwsOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setIncEwsOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setIncEwsOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setIncEwsOauthConnectUrl(incEwsOauthRow.getString("SERVERURL"));
                mailForm.setIncEwsOauthEmail(incEwsOauthRow.getString("EMAILID"));
                mailForm.setIncEwsOauthUsername(incEwsOauthRow.getString("USERNAME"));
                if (incEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setIncEwsOauthProxyEnabled("on");
                }
            }

            // The common incoming properties are read again when incoming EWS rows exist, so they
            // appear even with no java-mail rows.
            if (incomingEWS.containsTable("IncomingEWSServer")) {
                HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
                mailForm.setFetchInterval(String.valueOf(propsMap.get("fetchinterval")));
                mailForm.setDisableNewRequest(String.valueOf(propsMap.get("disablenewrequest")));
                mailForm.setExceptionList(String.valueOf(propsMap.get("exceptionlist")));
                mailForm.setEnableDebug(String.valueOf(propsMap.get("maildebug")));

                mailForm.setErrorFolderOption(String.valueOf(propsMap.get("ERRORFOLDERENABLED")));
                mailForm.setErrorFolderName((String) propsMap.get("ERRORFOLDERNAME"));
                mailForm.setStopMailFetching(String.valueOf(propsMap.get("ERRORSTOPMAILFETCHING")));
                mailForm.setErrorFolderThreshold(String.valueOf(propsMap.get("ERRORMAILSTHRESHOLD")));
                mailForm.setErrorNotification(String.valueOf(propsMap.get("ERRORMAILNOTIFICATIONENABLED")));
            }

            if (outEwsBasicRow != null) {
                mailForm.setOutgoingEwsUrl(outEwsBasicRow.getString("SERVERURL"));
                mailForm.setOutgoingEwsUsername(outEwsBasicRow.getString("USERNAME"));
                if (outEwsBasicRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsBasicProxyEnabled("on");
                }
                // EWS outgoing rows hold sender name and reply address themselves; there is no
                // separate alias table for them.
                mailForm.setEwsSendersName(outEwsBasicRow.getString("SENDERNAME"));
                mailForm.setEwsReplyAddress(outEwsBasicRow.getString("FROMEMAILID"));
            }

            if (outEwsOauthRow != null) {
                Row oauthRow = OauthUtil.getInstance().getOauthCredentialRow(outEwsOauthRow.getLong("OAUTHCREDENTIALID"));
                mailForm.setOutEwsOauthClientId(oauthRow.getString("CLIENTID"));
                mailForm.setOutEwsOauthClientSecret(oauthRow.getString("CLIENTSECRET"));
                mailForm.setOutEwsOauthAuthUrl(oauthRow.getString("AUTHURL"));
                mailForm.setOutEwsOauthTokenUrl(oauthRow.getString("TOKENURL"));
                mailForm.setOutEwsOauthScope(oauthRow.getString("SCOPE"));
                mailForm.setOutEwsOauthConnectUrl(outEwsOauthRow.getString("SERVERURL"));
                mailForm.setOutEwsOauthUsername(outEwsOauthRow.getString("USERNAME"));
                mailForm.setOutEwsOauthSenderName(outEwsOauthRow.getString("SENDERNAME"));
                mailForm.setOutEwsOauthEmail(outEwsOauthRow.getString("FROMEMAILID"));
                if (outEwsOauthRow.getLong("PROXYID") != null) {
                    mailForm.setOutEwsOauthProxyEnabled("on");
                }
            }

            request.setAttribute("editEmailForm", "true");
        }

        // With no incoming server of either kind the error-notification option defaults to "true"
        // for a first setup.
        if (incoming.isEmpty() && incomingEWS.isEmpty()) {
            mailForm.setErrorNotification("true");
        }

        // This lookup also runs when no rows are stored, so a first-time protocol switch gets its
        // port; when rows exist it repeats the earlier lookup and sets the same attribute.
        if (incomingEmailType != null || (incJavaOauthProto != null && !incJavaOauthProto.isEmpty())) {
            try {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("incomingPort", this.getPort(incomingEmailType, incAuthType));
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    request.setAttribute("incJavaOauthPort", this.getPort(incJavaOauthProto, incAuthType));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the incoming port ", e);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), incAuthType.equals(MailAuthType.BASIC) ? incomingEmailType : incJavaOauthProto), true);
            }
        }

        // Same for outgoing: a posted protocol gets its stored port and TLS flag even when no
        // outgoing rows exist yet.
        if (outgoingEmailType != null || (outJavaOauthProto != null && !outJavaOauthProto.isEmpty())) {
            try {
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    request.setAttribute("outgoingPort", this.getPort(outgoingEmailType, outAuthType));
                    mailForm.setOutgoingTlsEnabled(getTLS(outgoingEmailType, outAuthType).toString());
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    request.setAttribute("outJavaOauthPort", this.getPort(outJavaOauthProto, outAuthType));
                    mailForm.setOutJavaOauthTls(getTLS(outJavaOauthProto, outAuthType).toString());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching the outgoing port ", e);
                MailUtilities.setFailureAlert(request, MessageFormat.format(bnd.getString("sdp.admin.email.fetchport.failure"), outAuthType.equals(MailAuthType.BASIC) ? outgoingEmailType : outJavaOauthProto), true);
            }
        }

        // The parser settings come from GlobalConfig rather than the server tables, so they are
        // loaded only for that section.
        if (mailConfig != null && mailConfig.equalsIgnoreCase("mailparser")) {
            this.populateMailConfigValues(mailForm);
        }

        // This mode is handled after the page state is built but writes its own response and
        // returns null, so no forward happens.
        if ("updateDelimiters".equalsIgnoreCase(mode)) {

            String baseDelimiter = "";
            PrintWriter pout = response.getWriter();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");

            try {
                baseDelimiter = request.getParameter("basedelimiter");
                boolean isMatch = this.isValidChar(baseDelimiter);
                logger.log(Level.INFO, "pattern match::{0}", isMatch);

                // The delimiter must be 1 to 10 characters, all from the allowed set. Example:
                // "##" passes; "#a" fails at 'a'; "" passes isValidChar but fails isEmpty.
                if (!isMatch || baseDelimiter.isEmpty() || baseDelimiter.length() > 10) {
                    // The redirect is the reply for a bad value; returning null stops Struts from
                    // also forwarding.
                    response.sendRedirect("/jsp/AuthError.jsp?module=delimiter");
                    return null;
                }

                HashMap hashmap = new HashMap();
                hashmap.put("BaseDelimiter", baseDelimiter);
                logger.log(Level.INFO, "inside delimiter settings from emaildef ::" + baseDelimiter);
                // DelimiterUtil receives a map keyed by module name, here only the base delimiter.
                DelimiterUtil.getInstance().callForDelimiterUpdate(hashmap);

                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Base Delimiter \"" + baseDelimiter + "\" has updated.", "", 2, 2);
                pout.print("success");

            } catch (Exception ex) {
                ex.printStackTrace();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Base Delimiter", "Error while updating Base Delimiter value: " + baseDelimiter, ex.toString(), 1, 2);
                // Status 500 plus the body "failure" lets the caller tell the outcome from the
                // status or the text.
                response.setStatus(500);
                pout.print("failure");
            }
            pout.close();

            return null;
        }

        // mailType on the request tells the page which section to open.
        request.setAttribute("mailType", mailConfig);
        return mapping.findForward("emailPage");
    }

    /**
     * Called only after a committed save; reads the raw request parameters rather than the form,
     * and does nothing unless the saved section is incoming or outgoing with auth type "oauth".
     */
    protected void setAuthUriAndAlert(HttpServletRequest request, ActionForm mailForm) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String mailConfig = request.getParameter("mailType");
        String incomingMailOption = request.getParameter("incomingMailOption");
        String outgoingMailOption = request.getParameter("outgoingMailOption");

        if ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig)) {
            boolean isIncoming = "incoming".equals(mailConfig);

            if ("oauth".equals(isIncoming ? request.getParameter("incAuthType") : request.getParameter("outAuthType"))) {
                String mailType = isIncoming ? incomingMailOption : outgoingMailOption;
                // Example: incoming java-mail gives
                // "/servlet/OauthServlet?module=mail&isIncoming=true&mailType=javamail"; the page
                // uses OauthInitUri to start authorization.
                String url = "/servlet/OauthServlet?module=mail&isIncoming=" + isIncoming + "&mailType=" + mailType;
                request.setAttribute("OauthInitUri", url);

                String authority = OauthUtil.getRedirectUri().getAuthority();

                // The parameter name is assembled from direction and server kind. Example:
                // incoming with "javamail" reads "incJavaOauthAuthUrl"; any other mailType reads
                // the Ews variant.
                String authUrl = request.getParameter((isIncoming ? "inc" : "out") + (mailType.equals("javamail") ? "Java" : "Ews") + "OauthAuthUrl");
                authUrl = authUrl == null ? "" : authUrl;

                // The alert depends on which provider name the auth URL contains and on the
                // configured redirect URI: the first check needs an https scheme, the second needs
                // the authority to end with one of four suffixes; everything else gets the general
                // info alert.
                if (authUrl.contains("microsoft") && !OauthUtil.getRedirectUri().getScheme().startsWith("https")) {
                    MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.exchange"));
                } else if (authUrl.contains("google") && !authority.endsWith("com") && !authority.endsWith("org") && !authority.endsWith("us") && !authority.endsWith("in")) {
                    MailUtilities.setWarningAlert(request, bnd.getString("auth.oauth.warning.redirecturl.invalid.google"));
                } else {
                    MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
                }
            }
        }
    }

    /**
     * Every character must occur in allowedChars; the loop stops at the first one that does not.
     * An empty string has no characters and returns true.
     */
    private boolean isValidChar(String delimiterValue) throws Exception {
        String allowedChars = "!@#$%^&";
        for (int i = 0; i < delimiterValue.length(); i++) {
            Character char1 = delimiterValue.charAt(i);
            int Index = allowedChars.indexOf(char1);
            if (Index <= -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites PORT and TLSENABLED on the one MailPortDetails row for this protocol and auth
     * type and returns its PORTID; every server row pointing at that PORTID sees the change.
     */
    protected Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType, ActionForm mailForm) throws Exception {
        logger.entering("ConfigureIncomingEmailAction", "applyPortDetails", new Object[]{protocol, port});
        Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, 0);
        Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
        DataObject editPortDetDO = DataAccessUtil.getInstance().get("MailPortDetails", protocolCriteria.and(authTypeCriteria));
        logger.log(Level.FINEST, "The port details before modification is {0}", editPortDetDO);
        editPortDetDO.set("MailPortDetails", "PORT", port);
        // Boolean(String) is true only for "true" in any case; null or any other text stores
        // false.
        editPortDetDO.set("MailPortDetails", "TLSENABLED", new Boolean(tlsEnabled));
        DataObject updatedPortInfo = ResourcesUtil.getInstance().update(editPortDetDO);
        logger.log(Level.FINEST, "The port details after modification is {0}", updatedPortInfo);
        Long portID = null;
        // portID stays null when update returns null; callers store that null as the server's
        // PORTID.
        if (updatedPortInfo != null) {
            portID = (Long) updatedPortInfo.getFirstValue("MailPortDetails", "PORTID");
        }
        logger.exiting("ConfigureIncomingEmailAction", "applyPortDetails", portID);
        return portID;
    }

    /**
     * Reads the default port of the protocol and auth type from the same shared row that
     * applyPortDetails writes; null when the DataObject is null.
     */
    private Long getPort(String protocol, MailAuthType authType) throws Exception {
        logger.entering("ConfigureIncomingEmailAction", "getPort", protocol);
        Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, 0);
        Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
        DataObject editPortDetDO = DataAccessUtil.getInstance().get("MailPortDetails", protocolCriteria.and(authTypeCriteria));
        logger.log(Level.FINEST, "The port details is {0}", editPortDetDO);
        Long port = null;
        if (editPortDetDO != null) {
            port = (Long) editPortDetDO.getFirstValue("MailPortDetails", "PORT");
        }
        logger.exiting("ConfigureIncomingEmailAction", "getPort", port);
        return port;
    }

    /**
     * Same lookup as getPort, returning TLSENABLED; execute calls toString on the result.
     */
    private Boolean getTLS(String protocol, MailAuthType authType) throws Exception {
        logger.entering("ConfigureOutgoingEmailAction", "getTls", protocol);
        Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, 0);
        Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
        DataObject editTLSDetDO = DataAccessUtil.getInstance().get("MailPortDetails", protocolCriteria.and(authTypeCriteria));
        logger.log(Level.FINEST, "The tls details is {0}", editTLSDetDO);
        Boolean tls = null;
        if (editTLSDetDO != null) {
            tls = (Boolean) editTLSDetDO.getFirstValue("MailPortDetails", "TLSENABLED");
        }
        logger.exiting("ConfigureOutgoingEmailAction", "getTLS", tls);
        return tls;
    }

    /**
     * Loads the MailPortDetails row by its id so read-back can show protocol, port and TLS for a
     * server row.
     */
    public DataObject getPortDetails(Long portID) throws Exception {
        logger.entering("ConfigureIncomingEmailAction", "getPortDetails", portID);
        Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portID, 0);
        DataObject portDetDO = DataAccessUtil.getInstance().get("MailPortDetails", portCriteria);
        logger.exiting("ConfigureIncomingEmailAction", "getPortDetails", portDetDO);
        return portDetDO;
    }

    /**
     * Gathers the posted values for the chosen section, server kind and auth type, checks for
     * duplicates in other portals, builds new rows in one DataObject and adds it in one call.
     * Returns null after setting an alert when a required password is empty.
     */
    private DataObject addMailDetails(ActionForm form, HttpServletRequest request) throws Exception {
        logger.entering("ConfigureIncomingEmailAction", "addMailDetails", form);
        EMailDefForm mailForm = (EMailDefForm) form;
        StringBuffer incBuf = new StringBuffer();
        StringBuffer outBuf = new StringBuffer();

        String tlsEnabled = "false";
        String outgoingTlsEnabled = "false";
        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        logger.log(Level.FINEST, "inc mailoption in addmaildetails::" + incomingMailOption);
        logger.log(Level.FINEST, "out mailoption in addmaildetails::" + outgoingMailOption);
        String mailConfig = mailForm.getMailType();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);

        String incomingHost = null;
        String userName = null;
        String toEmail = null;
        String incomingEmailType = null;
        // Placeholder defaults; the java-mail branches replace them with the posted ports before
        // they are used.
        String incomingPort = "110";
        Long incomingPortID = 0L;
        String incomingUrl = null;
        String incomingEwsEmailAddress = null;
        String incomingUserName = null;
        String incomingUserPwd = null;

        String outgoingHost = null;
        String senderName = null;
        String userPwd = null;
        String fromEmail = null;
        String retainMailOnServer = "false";
        String outgoingEmailType = null;
        String outgoingPort = "25";
        String altOutgoingHost = null;
        String requireAuthentication = null;
        Long outgoingPortID = 0L;
        String outgoingUrl = null;
        String outgoingUserName = null;
        String outgoingUserPwd = null;
        String ewsSenderName = null;
        String ewsReplyAddress = null;

        // Auth types come from request parameters here, not from the form fields execute reads.
        MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
        MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));

        String incomingJavaBasicProxyEnabled = null;
        String incomingEwsBasicProxyEnabled = null;
        String outgoingJavaBasicProxyEnabled = null;
        String outgoingEwsBasicProxyEnabled = null;

        // Read once; null when no proxy is configured or the lookup fails, in which case every
        // PROXYID below is stored as null.
        Long proxyId = getProxyId();

        if (mailConfig != null && mailConfig.equals("incoming")) {
            if ("javamail".equals(incomingMailOption)) {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incomingHost = mailForm.getIncomingHost();
                    userName = mailForm.getUserName();
                    toEmail = mailForm.getToEmail();
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incomingHost = mailForm.getIncJavaOauthHost();
                    userName = mailForm.getIncJavaOauthUsername();
                    toEmail = mailForm.getIncJavaOauthEmail();
                }

                // The password is cleared on the form right after reading so the re-rendered page
                // does not carry it back.
                userPwd = mailForm.getUserPwd();
                mailForm.setUserPwd("");

                incomingEmailType = mailForm.getIncomingEmailType();
                incomingPort = mailForm.getIncomingPort();
                incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();

                // Only "imaps" takes the posted TLS flag; other protocols keep "false". Example:
                // "pop3" stores TLSENABLED false on its port row.
                if (incomingEmailType.equals("imaps")) {
                    tlsEnabled = mailForm.getTlsEnabled();
                }

                // The duplicate check runs before any database write in this method; a failure
                // throws the "DUPLICATE" exception execute maps to its own alert.
                if (!checkDuplicationForIncomingMailServer(incomingHost, userName, toEmail)) {
                    throw new DataAccessException("DUPLICATE");
                }

                // The port row is always applied under BASIC here, even on the OAuth branch; the
                // OAuth server row takes its PORTID from handleIncJavaOauth, which applies the
                // OAUTH port row.
                incomingPortID = applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC, form);

                logger.log(Level.FINEST, "incomingHost form component in addMailDetails is {0} ", incomingHost);
                logger.log(Level.FINEST, "userName form component in addMailDetails is {0} ", userName);
                logger.log(Level.FINEST, "toEmail form component in addMailDetails is {0} ", toEmail);
                logger.log(Level.FINEST, "incomingEmailType form component in addMailDetails is {0} ", incomingEmailType);
                logger.log(Level.FINEST, "incomingPort form component in addMailDetails is {0} ", incomingPort);
                logger.log(Level.FINEST, "The incomingPortID is {0}", incomingPortID);

                // incBuf is the audit text written to the system log once the rows are built.
                incBuf.append("Incoming Mail Server Details ");
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("incomingHost: " + incomingHost + ",");
                    incBuf.append("userName: " + userName + ",");
                    incBuf.append("toEmail: " + toEmail + ",");
                    incBuf.append("incomingEmailType:" + incomingEmailType + ",");
                    incBuf.append("incomingPort:" + incomingPort + ",");
                    incBuf.append("incomingPortID:" + incomingPortID + ",");
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incBuf.append("incomingHost: " + mailForm.getIncJavaOauthHost() + ",");
                    incBuf.append("userName: " + mailForm.getIncJavaOauthUsername() + ",");
                    incBuf.append("toEmail: " + mailForm.getIncJavaOauthEmail() + ",");
                    incBuf.append("Protocol:" + mailForm.getIncJavaOauthPort() + ",");
                    incBuf.append("Port:" + mailForm.getIncJavaOauthPort() + ",");
                    incBuf.append("Client ID:" + mailForm.getIncJavaOauthClientId() + ",");
                    incBuf.append("Auth URL:" + mailForm.getIncJavaOauthAuthUrl() + ",");
                    incBuf.append("Token URL:" + mailForm.getIncJavaOauthTokenUrl() + ",");
                    incBuf.append("Scope:" + mailForm.getIncJavaOauthScope() + ",");
                }
            } else {
                // EWS fields are read per auth type; the posted password is RSA-decrypted only
                // when non-blank, so a blank one stays as posted.
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incomingUrl = mailForm.getIncomingEwsUrl();
                    incomingUserName = mailForm.getIncomingEwsUsername();
                    incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                    incomingUserName = mailForm.getIncEwsOauthUsername();
                    incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
                }

                incomingUserPwd = mailForm.getIncomingEwsPassword();
                if (incomingUserPwd != null && !incomingUserPwd.trim().equals("")) {
                    incomingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(incomingUserPwd);
                }
                incomingEwsBasicProxyEnabled = mailForm.getIncEwsBasicProxyEnabled();
                mailForm.setIncomingEwsPassword("");

                // EWS servers use their own duplicate check, comparing the URL's host and the
                // address with java-mail and EWS servers of other portals.
                if (!checkDuplicationForIncomingEWSMailServer(incomingUrl, incomingUserName, incomingEwsEmailAddress)) {
                    throw new DataAccessException("DUPLICATE");
                }

                logger.log(Level.FINEST, "incomingUrl form component in addEWSDetails is {0} ", incomingUrl);
                logger.log(Level.FINEST, "incomingEwsEmailAddress form component in addEWSDetails is {0} ", incomingEwsEmailAddress);
                logger.log(Level.FINEST, "incoming userName form component in addEWSDetails is {0} ", incomingUserName);

                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("incomingURL: " + incomingUrl + ",");
                    incBuf.append("incomingEwsEmailAddress: " + incomingEwsEmailAddress + ",");
                    incBuf.append("userName: " + incomingUserName + ",");
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incBuf.append("incomingURL: " + mailForm.getIncEwsOauthAuthUrl() + ",");
                    incBuf.append("incomingEwsEmailAddress: " + mailForm.getIncEwsOauthEmail() + ",");
                    incBuf.append("userName: " + mailForm.getIncEwsOauthUsername() + ",");
                    incBuf.append("Client ID:" + mailForm.getIncEwsOauthClientId() + ",");
                    incBuf.append("Auth URL:" + mailForm.getIncEwsOauthAuthUrl() + ",");
                    incBuf.append("Token URL:" + mailForm.getIncEwsOauthTokenUrl() + ",");
                    incBuf.append("Scope:" + mailForm.getIncEwsOauthScope() + ",");
                }
            }
            // Retain-mail is read for both server kinds, though only java-mail rows store it.
            retainMailOnServer = mailForm.getRetainMailOnServer();

            incBuf.append("fetchInterval: ").append(mailForm.getFetchInterval()).append(",");
            incBuf.append("disableNewRequest:").append(mailForm.getDisableNewRequest()).append(",");
            incBuf.append("enableDebug:").append(mailForm.getEnableDebug()).append(",");
            incBuf.append("exceptionList: ").append(mailForm.getExceptionList()).append(",");

            incBuf.append("errorFolderOption: ").append(mailForm.getErrorFolderOption()).append(",");
            incBuf.append("errorFolderName: ").append(mailForm.getErrorFolderName()).append(",");
            incBuf.append("stopMailFetching: ").append(mailForm.getStopMailFetching()).append(",");
            incBuf.append("errorFolderThreshold: ").append(mailForm.getErrorFolderThreshold()).append(",");
            incBuf.append("errorMailNotification: ").append(mailForm.getErrorNotification()).append(",");

            incBuf.append("retainMailOnServer:" + retainMailOnServer + ",");
            logger.log(Level.FINEST, "tlsEnabled form component in updateMailDetails is {0} ", tlsEnabled);
            logger.log(Level.FINEST, "retainMailOnServer form component in addMailDetails is {0} ", retainMailOnServer);
        }
        if (mailConfig != null && mailConfig.equals("outgoing")) {
            // Outgoing java-mail reads the basic fields whatever the auth type; the OAuth fields
            // are read by handleOutJavaOauth from the request.
            if ("javamail".equals(outgoingMailOption)) {
                outgoingHost = mailForm.getOutgoingHost();
                senderName = mailForm.getSenderName();
                fromEmail = mailForm.getFromEmail();
                outgoingEmailType = mailForm.getOutgoingEmailType();
                outgoingPort = mailForm.getOutgoingPort();
                altOutgoingHost = mailForm.getAltOutgoingHost();
                requireAuthentication = mailForm.getRequireAuthentication();
                outgoingTlsEnabled = mailForm.getOutgoingTlsEnabled();
                outgoingJavaBasicProxyEnabled = mailForm.getOutJavaBasicProxyEnabled();
                // The outgoing port row is written before any row is built, under BASIC like the
                // incoming one.
                outgoingPortID = applyPortDetails(outgoingEmailType, new Long(outgoingPort), outgoingTlsEnabled, MailAuthType.BASIC, form);

                logger.log(Level.FINEST, "outgoingHost form component in addMailDetails is {0} ", outgoingHost);
                logger.log(Level.FINEST, "senderName form component in addMailDetails is {0} ", senderName);
                logger.log(Level.FINEST, "fromEmail form component in addMailDetails is {0} ", fromEmail);
                logger.log(Level.FINEST, "outgoingEmailType form component in addMailDetails is {0} ", outgoingEmailType);
                logger.log(Level.FINEST, "outgoingPort form component in addMailDetails is {0} ", outgoingPort);
                logger.log(Level.FINEST, "altOutgoingHost form component in addMailDetails is {0} ", altOutgoingHost);
                logger.log(Level.FINEST, "outgoingtlsEnabled form component in updateMailDetails is {0} ", outgoingTlsEnabled);
                logger.log(Level.FINEST, "Outgoing mail requireAuthentication is {0} ", requireAuthentication);

                logger.log(Level.FINEST, "The outgoingPortID is {0}", outgoingPortID);

                if (outAuthType.equals(MailAuthType.BASIC)) {
                    outBuf.append("Server Name / IP Address: " + outgoingHost + ",");
                    outBuf.append("senderName: " + senderName + ",");
                    outBuf.append("fromEmail: " + fromEmail + ",");
                    outBuf.append("outgoingEmailType:" + outgoingEmailType + ",");
                    outBuf.append("outgoingPort:" + outgoingPort + ",");
                    outBuf.append("Alternate Server Name / IP Address:" + altOutgoingHost + ",");
                    outBuf.append("Outgoing main req Authentication:" + requireAuthentication);
                    outBuf.append("outgoingPortID:" + outgoingPortID);
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    outBuf.append("Server Name / IP Address: " + mailForm.getOutJavaOauthHost() + ",");
                    outBuf.append("senderName: " + mailForm.getOutJavaOauthSenderName() + ",");
                    outBuf.append("fromEmail: " + mailForm.getOutJavaOauthEmail() + ",");
                    outBuf.append("outgoingProtocol:" + mailForm.getOutJavaOauthProto() + ",");
                    outBuf.append("outgoingPort:" + mailForm.getOutJavaOauthPort() + ",");
                    outBuf.append("Alternate Server Name / IP Address:" + mailForm.getOutJavaOauthAltHost() + ",");
                    outBuf.append("Client ID:" + mailForm.getOutJavaOauthClientId() + ",");
                    outBuf.append("Auth URL:" + mailForm.getOutJavaOauthAuthUrl() + ",");
                    outBuf.append("Token URL:" + mailForm.getOutJavaOauthTokenUrl() + ",");
                    outBuf.append("Scope:" + mailForm.getOutJavaOauthScope() + ",");
                }
            } else {

                // Outgoing EWS reads the basic fields unconditionally; OAuth values are only used
                // in the audit text and by handleOutEwsOauth.
                outgoingUrl = mailForm.getOutgoingEwsUrl();
                outgoingUserName = mailForm.getOutgoingEwsUsername();
                outgoingUserPwd = mailForm.getOutgoingEwsPassword();
                if (outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")) {
                    outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                }
                mailForm.setOutgoingEwsPassword("");

                ewsSenderName = mailForm.getEwsSendersName();
                ewsReplyAddress = mailForm.getEwsReplyAddress();
                outgoingEwsBasicProxyEnabled = mailForm.getOutEwsBasicProxyEnabled();
                logger.log(Level.FINEST, "outgoingUrl form component in addEWSDetails is {0} ", outgoingUrl);
                logger.log(Level.FINEST, "outgoing userName form component in addEWSDetails is {0} ", outgoingUserName);
                logger.log(Level.FINEST, "senderName form component in addEWSDetails is {0} ", ewsSenderName);
                logger.log(Level.FINEST, "replyaddress form component in addEWSDetails is {0} ", ewsReplyAddress);

                if (outAuthType.equals(MailAuthType.BASIC)) {
                    outBuf.append("outgoingUrl: " + outgoingUrl + ",");
                    outBuf.append("userName: " + outgoingUserName + ",");
                    outBuf.append("senderName: " + ewsSenderName + ",");
                    outBuf.append("replyAddress: " + ewsReplyAddress + ",");
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    outBuf.append("outgoingUrl: " + mailForm.getOutEwsOauthConnectUrl() + ",");
                    outBuf.append("userName: " + mailForm.getOutEwsOauthUsername() + ",");
                    outBuf.append("senderName: " + mailForm.getOutEwsOauthSenderName() + ",");
                    outBuf.append("replyAddress: " + mailForm.getOutEwsOauthEmail() + ",");
                    outBuf.append("Client ID:" + mailForm.getOutEwsOauthClientId() + ",");
                    outBuf.append("Auth URL:" + mailForm.getOutEwsOauthAuthUrl() + ",");
                    outBuf.append("Token URL:" + mailForm.getOutEwsOauthTokenUrl() + ",");
                    outBuf.append("Scope:" + mailForm.getOutEwsOauthScope() + ",");
                }
            }
        }

        // All new rows go into this one DataObject so they are inserted together by the single add
        // below.
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        if (mailConfig != null && mailConfig.equals("incoming")) {
            if ("javamail".equals(incomingMailOption)) {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    // A missing basic password stops the add before decrypting; returning null
                    // makes execute skip success alerts and connectivity checks.
                    if ((userPwd == null) || ((userPwd != null) && (userPwd.equals("")))) {
                        MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                        logger.log(Level.INFO, "Password is Empty");
                        return null;
                    }

                    userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
                    Row r_org = new Row("IncomingMailServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("HOSTNAME", incomingHost);
                    r_org.set("USERNAME", userName);
                    r_org.set("USERPWD", userPwd);
                    r_org.set("RETAINMAIL", new Boolean(retainMailOnServer));
                    r_org.set("PORTID", incomingPortID);
                    r_org.set("ISENABLED", true);

                    // The proxy is attached only when one exists and the form checkbox is "on";
                    // otherwise PROXYID is explicitly null.
                    if (proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    } else {
                        r_org.set("PROXYID", null);
                    }

                    dobj1.addRow(r_org);

                    // The alias rows use the id held by the new server row; setAliasesMail deletes
                    // stored aliases only when that id is a Long or String, otherwise it only adds
                    // rows.
                    setAliasesMail(toEmail, r_org.get("SERVERID"), dobj1);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email Settings", incBuf.toString(), "", 2, 1);
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    // extractOauthPropsFromRequest supplies the "incJavaOauth"-prefixed values;
                    // the handler adds the credential, server and alias rows to dobj1.
                    handleIncJavaOauth(dobj1, MailUtilities.extractOauthPropsFromRequest(request, "incJavaOauth"), form);
                }
                // disableExcept switches off the stored rows of this direction before dobj1 is
                // added, so the new row, saved with ISENABLED true, is the enabled one afterwards.
                disableExcept(true, "java", incAuthType, dobj1, form);
            } else {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    Row r_org = new Row("IncomingEWSServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("SERVERURL", incomingUrl);
                    r_org.set("EMAILID", incomingEwsEmailAddress);
                    r_org.set("USERNAME", incomingUserName);
                    r_org.set("USERPWD", incomingUserPwd);
                    r_org.set("ISENABLED", true);

                    if (proxyId != null && incomingEwsBasicProxyEnabled != null && "on".equals(incomingEwsBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    } else {
                        r_org.set("PROXYID", null);
                    }

                    dobj1.addRow(r_org);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming EWS Email Settings", incBuf.toString(), "", 2, 1);
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    handleIncEwsOauth(dobj1, MailUtilities.extractOauthPropsFromRequest(request, "incEwsOauth"));
                }
                disableExcept(true, "ews", incAuthType, dobj1, form);
            }
            // The common incoming options from the form are saved for both server kinds.
            MailUtilities.getInstance().setCommonMailProperties(mailForm);
        }
        if (mailConfig != null && mailConfig.equals("outgoing")) {
            if ("javamail".equals(outgoingMailOption)) {
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    Row r_address = new Row("OutgoingMailServer");
                    r_address.set("AUTHTYPEID", MailAuthType.basicId());
                    r_address.set("HOSTNAME", outgoingHost);
                    r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
                    r_address.set("PORTID", outgoingPortID);
                    r_address.set("ISENABLED", true);

                    if (proxyId != null && outgoingJavaBasicProxyEnabled != null && "on".equals(outgoingJavaBasicProxyEnabled)) {
                        r_address.set("PROXYID", proxyId);
                    } else {
                        r_address.set("PROXYID", null);
                    }

                    dobj1.addRow(r_address);

                    // The alias row takes the server row's id so sender and reply address stay
                    // linked to this server.
                    Row r_contact = new Row("OutgoingMailAliases");
                    r_contact.set("SERVERID", r_address.get("SERVERID"));
                    r_contact.set("FROMEMAILID", fromEmail);
                    r_contact.set("SENDERNAME", senderName);
                    dobj1.addRow(r_contact);

                    // requireAuthentication is non-null only when the SMTP auth box was posted;
                    // then a login and password row are added.
                    if (requireAuthentication != null) {
                        String smtpUserName = mailForm.getSmtpUserName();
                        String smtpPassword = mailForm.getSmtpPassword().trim();
                        mailForm.setSmtpPassword("");

                        if (smtpPassword == null || ((smtpPassword != null) && (smtpPassword.equals("")))) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            logger.log(Level.INFO, "Password is Empty");
                            return null;
                        }

                        smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);

                        // The login row points at the password row through PASSWORDID taken from
                        // the new password row.
                        Row r_passWord = new Row("PasswordInfo");
                        r_passWord.set("DOMAINPASSWORD", smtpPassword);

                        Row r_login = new Row("SMTPAuthLoginInfo");
                        r_login.set("SERVERID", r_address.get("SERVERID"));
                        r_login.set("LOGINNAME", smtpUserName);
                        r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));

                        dobj1.addRow(r_login);
                        dobj1.addRow(r_passWord);

                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 1);
                    }

                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    handleOutJavaOauth(dobj1, MailUtilities.extractOauthPropsFromRequest(request, "outJavaOauth"), form);
                }

                disableExcept(false, "java", outAuthType, dobj1, form);
            } else {
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    Row r_org = new Row("OutgoingEWSServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("SERVERURL", outgoingUrl);
                    r_org.set("USERNAME", outgoingUserName);
                    r_org.set("USERPWD", outgoingUserPwd);
                    r_org.set("ISENABLED", true);
                    r_org.set("SENDERNAME", ewsSenderName);
                    r_org.set("FROMEMAILID", ewsReplyAddress);

                    if (proxyId != null && outgoingEwsBasicProxyEnabled != null && "on".equals(outgoingEwsBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    } else {
                        r_org.set("PROXYID", null);
                    }

                    dobj1.addRow(r_org);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing EWS Email Settings", outBuf.toString(), "", 2, 1);
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    handleOutEwsOauth(dobj1, MailUtilities.extractOauthPropsFromRequest(request, "outEwsOauth"));
                }
                disableExcept(false, "ews", outAuthType, dobj1, form);
            }
        }

        // The one add inserts every row collected above; the result is non-null on success and
        // signals the caller.
        DataObject addOrgDO = ResourcesUtil.getInstance().add(dobj1);
        logger.exiting("ConfigureIncomingEmailAction", "addMailDetails", addOrgDO);
        // The SMTP auth flag is turned on only after the add returns, so an exception leaves it
        // unchanged.
        if (requireAuthentication != null) {
            MailUtilities.getInstance().setSMTPAuthentication(true);
        }
        return addOrgDO;
    }

    /**
     * Like addMailDetails, but loads the stored rows of the chosen table, edits the basic row in
     * place or creates it, hands OAuth to the handlers, then writes one update. Returns false when
     * a flagged password change is empty; the mail-parser section saves three GlobalConfig values.
     */
    private boolean updateMailDetails(ActionForm form, HttpServletRequest request) throws Exception {
        logger.entering("ConfigureIncomingEmailAction", "updateMailDetails", form);
        EMailDefForm mailForm = (EMailDefForm) form;
        StringBuffer incBuf = new StringBuffer();
        StringBuffer outBuf = new StringBuffer();

        String logmsg = "";
        String tlsEnabled = "false";
        String outgoingTlsEnabled = "false";
        String incomingMailOption = mailForm.getIncomingMailOption();
        String outgoingMailOption = mailForm.getOutgoingMailOption();
        logger.log(Level.FINEST, "inc mailoption in update::" + incomingMailOption);
        logger.log(Level.FINEST, "outg mailoption in update::" + outgoingMailOption);
        String mailConfig = mailForm.getMailType();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);

        String incomingHost = null;
        String userName = null;
        String toEmail = null;
        String incomingEmailType = null;
        String incomingPort = "110";
        Long incomingPortID = 0L;
        String incomingUrl = null;
        String incomingEwsEmailAddress = null;
        String incomingUserName = null;
        String incomingUserPwd = null;

        String outgoingHost = null;
        String senderName = null;
        String userPwd = null;
        String fromEmail = null;
        // Defaults to null, unlike addMailDetails; the incoming branch sets it from the form.
        String retainMailOnServer = null;
        String outgoingEmailType = null;
        String outgoingPort = "25";
        String altOutgoingHost = null;
        String requireAuthentication = null;
        Long outgoingPortID = 0L;
        String outgoingUrl = null;
        String outgoingUserName = null;
        String outgoingUserPwd = null;
        String ewsSenderName = null;
        String ewsReplyAddress = null;

        // A stored password is replaced only when its flag is "true"; otherwise the blank password
        // field leaves the stored one unchanged.
        String smtpPwdChanged = request.getParameter("changePwdSmtp");
        String pwdChanged = request.getParameter("changePwd");

        MailAuthType incAuthType = MailAuthType.fromValue(request.getParameter("incAuthType"));
        MailAuthType outAuthType = MailAuthType.fromValue(request.getParameter("outAuthType"));

        String incomingJavaBasicProxyEnabled = null;
        String incomingEwsBasicProxyEnabled = null;
        String outgoingJavaBasicProxyEnabled = null;
        String outgoingEwsBasicProxyEnabled = null;

        Long proxyId = getProxyId();

        if (mailConfig != null && mailConfig.equals("incoming")) {
            if ("javamail".equals(incomingMailOption)) {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incomingHost = mailForm.getIncomingHost();
                    userName = mailForm.getUserName();
                    toEmail = mailForm.getToEmail();
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incomingHost = mailForm.getIncJavaOauthHost();
                    userName = mailForm.getIncJavaOauthUsername();
                    toEmail = mailForm.getIncJavaOauthEmail();
                }

                userPwd = mailForm.getUserPwd();
                // The password is decrypted only when non-blank, because an edit may leave it
                // empty.
                if (userPwd != null && !userPwd.trim().equals("")) {
                    userPwd = SecurityUtil.getInstance().decryptDataWithRSA(userPwd);
                }
                mailForm.setUserPwd("");

                incomingPort = mailForm.getIncomingPort();
                incomingEmailType = mailForm.getIncomingEmailType();
                incomingJavaBasicProxyEnabled = mailForm.getIncJavaBasicProxyEnabled();

                // The duplicate check runs before the port row is touched, so a duplicate rolls
                // back with no changes.
                if (!this.checkDuplicationForIncomingMailServer(incomingHost, userName, toEmail)) {
                    throw new DataAccessException("DUPLICATE");
                }
                if (incomingEmailType.equals("imaps")) {
                    tlsEnabled = mailForm.getTlsEnabled();
                    logger.log(Level.INFO, "tlsEnabled form component in updateMailDetails is {0} ", tlsEnabled);
                }

                // As in addMailDetails the incoming port row is applied under BASIC whatever the
                // auth type.
                incomingPortID = applyPortDetails(incomingEmailType, new Long(incomingPort), tlsEnabled, MailAuthType.BASIC, form);

                logger.log(Level.FINEST, "incomingHost form component in updateMailDetails is {0} ", incomingHost);
                logger.log(Level.FINEST, "userName form component in updateMailDetails is {0} ", userName);
                logger.log(Level.FINEST, "toEmail form component in updateMailDetails is {0} ", toEmail);
                logger.log(Level.FINEST, "incomingPort form component in updateMailDetails is {0} ", incomingPort);
                logger.log(Level.FINEST, "incomingEmailType form component in updateMailDetails is {0} ", incomingEmailType);

                incBuf.append("Incoming Mail Server Details ");
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("Server Name / IP Address: " + incomingHost + ",");
                    incBuf.append("userName: " + userName + ",");
                    incBuf.append("Email Address: " + toEmail + ",");
                    incBuf.append("Incoming EmailType:" + incomingEmailType + ",");
                    incBuf.append("Incoming Port:" + incomingPort + ",");
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incBuf.append("Server Name / IP Address: : " + mailForm.getIncJavaOauthHost() + ",");
                    incBuf.append("userName: " + mailForm.getIncJavaOauthUsername() + ",");
                    incBuf.append("Email Address: " + mailForm.getIncJavaOauthEmail() + ",");
                    incBuf.append("Protocol:" + mailForm.getIncJavaOauthPort() + ",");
                    incBuf.append("Port:" + mailForm.getIncJavaOauthPort() + ",");
                    incBuf.append("Client ID:" + mailForm.getIncJavaOauthClientId() + ",");
                    incBuf.append("Auth URL:" + mailForm.getIncJavaOauthAuthUrl() + ",");
                    incBuf.append("Token URL:" + mailForm.getIncJavaOauthTokenUrl() + ",");
                    incBuf.append("Scope:" + mailForm.getIncJavaOauthScope() + ",");
                }
            } else {
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incomingUrl = mailForm.getIncomingEwsUrl();
                    incomingUserName = mailForm.getIncomingEwsUsername();
                    incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                    incomingUserName = mailForm.getIncEwsOauthUsername();
                    incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
                }
                incomingUserPwd = mailForm.getIncomingEwsPassword();
                if (incomingUserPwd != null && !incomingUserPwd.trim().equals("")) {
                    incomingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(incomingUserPwd);
                }

                incomingEwsBasicProxyEnabled = mailForm.getIncEwsBasicProxyEnabled();
                mailForm.setIncomingEwsPassword("");

                if (!checkDuplicationForIncomingEWSMailServer(incomingUrl, incomingUserName, incomingEwsEmailAddress)) {
                    throw new DataAccessException("DUPLICATE");
                }

                logger.log(Level.FINEST, "incomingUrl form component in updateWSDetails is {0} ", incomingUrl);
                logger.log(Level.FINEST, "incomingEwsEmailAddress form component in updateEWSDetails is {0} ", incomingEwsEmailAddress);
                logger.log(Level.FINEST, "incoming userName form component in updateEWSDetails is {0} ", incomingUserName);

                incBuf.append("Incoming Mail Server Details ");
                if (incAuthType.equals(MailAuthType.BASIC)) {
                    incBuf.append("incomingURL: " + incomingUrl + ",");
                    incBuf.append("incomingEwsEmailAddress: " + incomingEwsEmailAddress + ",");
                    incBuf.append("userName: " + incomingUserName + ",");
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    incBuf.append("incomingURL: " + mailForm.getIncEwsOauthAuthUrl() + ",");
                    incBuf.append("incomingEwsEmailAddress: " + mailForm.getIncEwsOauthEmail() + ",");
                    incBuf.append("userName: " + mailForm.getIncEwsOauthUsername() + ",");
                    incBuf.append("Client ID:" + mailForm.getIncEwsOauthClientId() + ",");
                    incBuf.append("Auth URL:" + mailForm.getIncEwsOauthAuthUrl() + ",");
                    incBuf.append("Token URL:" + mailForm.getIncEwsOauthTokenUrl() + ",");
                    incBuf.append("Scope:" + mailForm.getIncEwsOauthScope() + ",");
                }
            }
            retainMailOnServer = mailForm.getRetainMailOnServer();

            incBuf.append("fetchInterval: ").append(mailForm.getFetchInterval()).append(",");
            incBuf.append("disableNewRequest:").append(mailForm.getDisableNewRequest()).append(",");
            incBuf.append("enableDebug:").append(mailForm.getEnableDebug()).append(",");
            incBuf.append("exceptionList: ").append(mailForm.getExceptionList()).append(",");

            incBuf.append("errorFolderOption: ").append(mailForm.getErrorFolderOption()).append(",");
            incBuf.append("errorFolderName: ").append(mailForm.getErrorFolderName()).append(",");
            incBuf.append("stopMailFetching: ").append(mailForm.getStopMailFetching()).append(",");
            incBuf.append("errorFolderThreshold: ").append(mailForm.getErrorFolderThreshold()).append(",");
            incBuf.append("errorMailNotification: ").append(mailForm.getErrorNotification()).append(",");

            incBuf.append("retainMailOnServer: " + retainMailOnServer);
        }
        if (mailConfig != null && mailConfig.equals("outgoing")) {
            if ("javamail".equals(outgoingMailOption)) {
                outgoingHost = mailForm.getOutgoingHost();
                senderName = mailForm.getSenderName();
                fromEmail = mailForm.getFromEmail();
                outgoingEmailType = mailForm.getOutgoingEmailType();
                outgoingPort = mailForm.getOutgoingPort();
                altOutgoingHost = mailForm.getAltOutgoingHost();
                outgoingTlsEnabled = mailForm.getOutgoingTlsEnabled();
                requireAuthentication = mailForm.getRequireAuthentication();
                outgoingJavaBasicProxyEnabled = mailForm.getOutJavaBasicProxyEnabled();
                outgoingPortID = applyPortDetails(outgoingEmailType, new Long(outgoingPort), outgoingTlsEnabled, MailAuthType.BASIC, form);

                logger.log(Level.FINEST, "outgoingHost form component in updateMailDetails is {0} ", outgoingHost);
                logger.log(Level.FINEST, "senderName form component in updateMailDetails is {0} ", senderName);
                logger.log(Level.FINEST, "fromEmail form component in updateMailDetails is {0} ", fromEmail);
                logger.log(Level.FINEST, "outgoingEmailType form component in updateMailDetails is {0} ", outgoingEmailType);
                logger.log(Level.FINEST, "outgoingPort form component in updateMailDetails is {0} ", outgoingPort);
                logger.log(Level.FINEST, "altOutgoingHost form component in updateMailDetails is {0} ", altOutgoingHost);
                logger.log(Level.FINEST, "outgoingTlsEnabled form component in updateMailDetails is {0} ", outgoingTlsEnabled);
                logger.log(Level.FINEST, "The requireAuthentication in updateMailDetails is {0}", requireAuthentication);

                outBuf.append("Outgoing Mail Server Deatils :");
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    outBuf.append("Server Name / IP Address: " + outgoingHost + ",");
                    outBuf.append("Alternate Server Name / IP Address:" + altOutgoingHost + ",");
                    outBuf.append("Sender's Name: " + senderName + ",");
                    outBuf.append("Reply-to Address: " + fromEmail + ",");
                    outBuf.append("Outgoing EmailType:" + outgoingEmailType + ",");
                    outBuf.append("Outgoing Port:" + outgoingPort + ",");
                    outBuf.append("Requires Authentication:" + requireAuthentication);
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    outBuf.append("Server Name / IP Address: " + mailForm.getOutJavaOauthHost() + ",");
                    outBuf.append("senderName: " + mailForm.getOutJavaOauthSenderName() + ",");
                    outBuf.append("fromEmail: " + mailForm.getOutJavaOauthEmail() + ",");
                    outBuf.append("outgoingProtocol:" + mailForm.getOutJavaOauthProto() + ",");
                    outBuf.append("outgoingPort:" + mailForm.getOutJavaOauthPort() + ",");
                    outBuf.append("Alternate Server Name / IP Address:" + mailForm.getOutJavaOauthAltHost() + ",");
                    outBuf.append("Client ID:" + mailForm.getOutJavaOauthClientId() + ",");
                    outBuf.append("Auth URL:" + mailForm.getOutJavaOauthAuthUrl() + ",");
                    outBuf.append("Token URL:" + mailForm.getOutJavaOauthTokenUrl() + ",");
                    outBuf.append("Scope:" + mailForm.getOutJavaOauthScope() + ",");
                }
            } else {

                outgoingUrl = mailForm.getOutgoingEwsUrl();
                outgoingUserName = mailForm.getOutgoingEwsUsername();
                outgoingUserPwd = mailForm.getOutgoingEwsPassword();

                if (outgoingUserPwd != null && !outgoingUserPwd.trim().equals("")) {
                    outgoingUserPwd = SecurityUtil.getInstance().decryptDataWithRSA(outgoingUserPwd);
                }
                mailForm.setOutgoingEwsPassword("");

                ewsSenderName = mailForm.getEwsSendersName();
                ewsReplyAddress = mailForm.getEwsReplyAddress();
                outgoingEwsBasicProxyEnabled = mailForm.getOutEwsBasicProxyEnabled();
                logger.log(Level.FINEST, "outgoingUrl form component in updateEWSDetails is {0} ", outgoingUrl);
                logger.log(Level.FINEST, "outgoing userName form component in updateEWSDetails is {0} ", outgoingUserName);
                logger.log(Level.FINEST, "senderName form component in updateEWSDetails is {0} ", ewsSenderName);
                logger.log(Level.FINEST, "replyaddress form component in updateEWSDetails is {0} ", ewsReplyAddress);

                outBuf.append("Outgoing Mail Server Deatils :");
                if (outAuthType.equals(MailAuthType.BASIC)) {
                    outBuf.append("outgoingUrl: " + outgoingUrl + ",");
                    outBuf.append("userName: " + outgoingUserName + ",");
                    outBuf.append("senderName: " + ewsSenderName + ",");
                    outBuf.append("replyaddress: " + ewsReplyAddress + ",");
                } else if (outAuthType.equals(MailAuthType.OAUTH)) {
                    outBuf.append("outgoingUrl: " + mailForm.getOutEwsOauthConnectUrl() + ",");
                    outBuf.append("userName: " + mailForm.getOutEwsOauthUsername() + ",");
                    outBuf.append("senderName: " + mailForm.getOutEwsOauthSenderName() + ",");
                    outBuf.append("replyAddress: " + mailForm.getOutEwsOauthEmail() + ",");
                    outBuf.append("Client ID:" + mailForm.getOutEwsOauthClientId() + ",");
                    outBuf.append("Auth URL:" + mailForm.getOutEwsOauthAuthUrl() + ",");
                    outBuf.append("Token URL:" + mailForm.getOutEwsOauthTokenUrl() + ",");
                    outBuf.append("Scope:" + mailForm.getOutEwsOauthScope() + ",");
                }
            }
        }

        DataObject editEmailDO = null;
        DataObject editOutgoingDO = null;
        boolean isUpdated = false;

        if (mailConfig != null && mailConfig.equals("incoming")) {
            if ("javamail".equals(incomingMailOption)) {
                // Loads every incoming java-mail server and alias row, so the basic and OAuth rows
                // and their aliases are all in one DataObject.
                editEmailDO = DataAccessUtil.getInstance().get(this.incomingTables, (Criteria) null);
                Criteria incJavaBasicCriteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.basicId(), 0);
                Row incJavaBasicRow = editEmailDO.getRow("IncomingMailServer", incJavaBasicCriteria);

                // Three cases: basic row stored and BASIC chosen edits it; no basic row and BASIC
                // chosen creates one; any other case goes to the OAuth handler.
                if (incJavaBasicRow != null && incAuthType.equals(MailAuthType.BASIC)) {
                    logger.log(Level.FINEST, "The incomingServer details before updation is {0}", editEmailDO);

                    if (editEmailDO.containsTable("IncomingMailServer")) {
                        incJavaBasicRow.set("HOSTNAME", incomingHost);
                        incJavaBasicRow.set("USERNAME", userName);
                        // A blank password with the change flag set aborts with an alert before
                        // the update is written.
                        if ("true".equals(pwdChanged)) {
                            if (userPwd == null || ((userPwd != null) && (userPwd.equals("")))) {
                                MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                                return false;
                            }
                            incJavaBasicRow.set("USERPWD", userPwd);
                        }
                        incJavaBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
                        incJavaBasicRow.set("PORTID", incomingPortID);
                        // RETAINMAIL receives the posted string here, while a new row at 1438 gets
                        // Boolean.valueOf, which is true only for "true" in any case.
                        incJavaBasicRow.set("RETAINMAIL", retainMailOnServer);
                        incJavaBasicRow.set("ISENABLED", true);

                        if (proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled)) {
                            incJavaBasicRow.set("PROXYID", proxyId);
                        } else {
                            incJavaBasicRow.set("PROXYID", null);
                        }
                    }

                    // The server id is the stored Long, so setAliasesMail deletes this server's
                    // stored aliases before adding those parsed from toEmail.
                    if (editEmailDO.containsTable("IncomingMailAliases")) {
                        setAliasesMail(toEmail, incJavaBasicRow.getLong("SERVERID"), editEmailDO);
                    }

                } else if (incJavaBasicRow == null && incAuthType.equals(MailAuthType.BASIC)) {
                    logger.log(Level.FINEST, "The incomingServer details is not present in DB. Hence creating a new Row");
                    Row r_org = new Row("IncomingMailServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("HOSTNAME", incomingHost);
                    r_org.set("USERNAME", userName);
                    r_org.set("USERPWD", userPwd);
                    r_org.set("RETAINMAIL", Boolean.valueOf(retainMailOnServer));
                    r_org.set("PORTID", incomingPortID);
                    r_org.set("ISENABLED", true);

                    if (proxyId != null && incomingJavaBasicProxyEnabled != null && "on".equals(incomingJavaBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    } else {
                        r_org.set("PROXYID", null);
                    }

                    editEmailDO.addRow(r_org);

                    // A new server gets one alias row holding toEmail as posted.
                    Row r_org_address = new Row("IncomingMailAliases");
                    r_org_address.set("SERVERID", r_org.get("SERVERID"));
                    r_org_address.set("EMAILID", toEmail);
                    editEmailDO.addRow(r_org_address);
                } else if (incAuthType.equals(MailAuthType.OAUTH)) {
                    handleIncJavaOauth(editEmailDO, MailUtilities.extractOauthPropsFromRequest(request, "incJavaOauth"), form);
                }

                disableExcept(true, "java", incAuthType, editEmailDO, form);
            } else {
                // Loads all incoming EWS rows; the basic row is found by its auth type id.
                editEmailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
                Criteria incEwsBasicCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.basicId(), 0);
                Row incEwsBasicRow = editEmailDO.getRow("IncomingEWSServer", incEwsBasicCriteria);

                if (incEwsBasicRow != null && incAuthType.equals(MailAuthType.BASIC)) {
                    incEwsBasicRow.set("SERVERURL", incomingUrl);
                    incEwsBasicRow.set("EMAILID", incomingEwsEmailAddress);
                    incEwsBasicRow.set("USERNAME", incomingUserName);
                    incEwsBasicRow.set("AUTHTYPEID", MailAuthType.basicId());

                    if ("true".equals(pwdChanged)) {
                        if (incomingUserPwd == null || ((incomingUserPwd != null) && (incomingUserPwd.equals("")))) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            return false;
                        }
                        incEwsBasicRow.set("USERPWD", incomingUserPwd);
                    }

                    if (proxyId != null && incomingEwsBasicProxyEnabled != null && "on".equals(incomingEwsBasicProxyEnabled)) {
                        incEwsBasicRow.set("PROXYID", proxyId);
                    } else {
                        incEwsBasicRow.set("PROXYID", null);
                    }

                    incEwsBasicRow.set("ISENABLED", true);

                } else if (incEwsBasicRow == null && incAuthType.equals(MailAuthType.BASIC)) {
                    // With no basic EWS row, the loaded DataObject is replaced by a new one
                    // holding only the new row.
                    editEmailDO = ResourcesUtil.getInstance().constructDataObject();
                    Row r_org = new Row("IncomingEWSServer");
                    r_org.set("SERVERURL", incomingUrl);
                    r_org.set("EMAILID", incomingEwsEmailAddress);
                    r_org.set("USERNAME", incomingUserName);
                    r_org.set("USERPWD", incomingUserPwd);
                    r_org.set("ISENABLED", true);
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());

                    if (proxyId != null && incomingEwsBasicProxyEnabled != null && "on".equals(incomingEwsBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    } else {
                        r_org.set("PROXYID", null);
                    }

                    editEmailDO.addRow(r_org);
                } else {
                    handleIncEwsOauth(editEmailDO, MailUtilities.extractOauthPropsFromRequest(request, "incEwsOauth"));
                }
                disableExcept(true, "ews", incAuthType, editEmailDO, form);
            }

            MailUtilities.getInstance().setCommonMailProperties(mailForm);

            // One update writes every changed and added row; a non-null result counts as success.
            DataObject updatedDO = ResourcesUtil.getInstance().update(editEmailDO);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Incoming Email settings", incBuf.toString(), "", 2, 2);
            logger.log(Level.FINEST, "The incomingServer details after updation is {0}", updatedDO);

            isUpdated = updatedDO != null ? true : false;
        } else if (mailConfig != null && mailConfig.equals("outgoing")) {
            if ("javamail".equals(outgoingMailOption)) {

                // When SMTP auth is on, the login and password tables are added to the list once;
                // a failure here is only logged and the update goes on.
                try {
                    boolean isAuthRequired = MailUtilities.getInstance().isSMTPAuthRequired();
                    if (isAuthRequired) {
                        if (!outgoingTables.contains("SMTPAuthLoginInfo")) {
                            outgoingTables.add("SMTPAuthLoginInfo");
                        }

                        if (!outgoingTables.contains("PasswordInfo")) {
                            outgoingTables.add("PasswordInfo");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while fetching isSMTPAuth Required : ", e);
                }

                // The joined query brings the server, alias, login and password rows into one
                // DataObject for editing.
                editOutgoingDO = DataAccessUtil.getInstance().get(this.getOutgoingQuery(form));

                Criteria outJavaBasicCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.basicId(), 0);
                Row outJavaBasicRow = editOutgoingDO.getRow("OutgoingMailServer", outJavaBasicCriteria);

                if (outJavaBasicRow != null && outAuthType.equals(MailAuthType.BASIC)) {
                    logger.log(Level.FINEST, "The outgoingServer details before updation is {0}", editOutgoingDO);
                    outJavaBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
                    outJavaBasicRow.set("HOSTNAME", outgoingHost);
                    outJavaBasicRow.set("PORTID", outgoingPortID);
                    outJavaBasicRow.set("ALTERNATEHOSTNAME", altOutgoingHost);
                    outJavaBasicRow.set("ISENABLED", true);

                    if (proxyId != null && outgoingJavaBasicProxyEnabled != null && "on".equals(outgoingJavaBasicProxyEnabled)) {
                        outJavaBasicRow.set("PROXYID", proxyId);
                    } else {
                        outJavaBasicRow.set("PROXYID", null);
                    }

                    // The basic server's id keys both its alias row and its login row.
                    Object serverId = outJavaBasicRow.get("SERVERID");
                    Criteria serverIdCriteria1 = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0);
                    Row outJavaOauthAliasRow = editOutgoingDO.getRow("OutgoingMailAliases", serverIdCriteria1);

                    // The alias is updated only if present; a missing alias row is not recreated
                    // on this path.
                    if (outJavaOauthAliasRow != null) {
                        outJavaOauthAliasRow.set("FROMEMAILID", fromEmail);
                        outJavaOauthAliasRow.set("SENDERNAME", senderName);
                    }

                    if (requireAuthentication != null) {
                        String smtpUserName = mailForm.getSmtpUserName().trim();
                        logger.log(Level.FINEST, "The smtpUserName in updateMailDetails is {0}", smtpUserName);
                        String smtpPassword = mailForm.getSmtpPassword().trim();

                        // An empty password blocks the update only when the change flag is "true".
                        if ("true".equals(smtpPwdChanged) && (smtpPassword == null || "".equals(smtpPassword))) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            logger.log(Level.INFO, "Password is Empty");
                            return false;
                        }

                        if ("true".equals(smtpPwdChanged)) {
                            smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);

                            // A stored password is overwritten in the loaded data; without one a
                            // new PasswordInfo row is added.
                            if (editOutgoingDO.containsTable("PasswordInfo")) {
                                editOutgoingDO.set("PasswordInfo", "DOMAINPASSWORD", smtpPassword);
                            } else {
                                Row r_passWord = new Row("PasswordInfo");
                                r_passWord.set("DOMAINPASSWORD", smtpPassword);
                                editOutgoingDO.addRow(r_passWord);
                            }
                        }

                        // An existing login row for this server gets the new login name; otherwise
                        // a new login row is linked to the first PasswordInfo row in the
                        // DataObject, which the step above adds when a changed password was posted
                        // and none was loaded.
                        if (editOutgoingDO.containsTable("SMTPAuthLoginInfo")) {
                            Criteria serverIdCriteria2 = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0);
                            editOutgoingDO.set("SMTPAuthLoginInfo", "LOGINNAME", smtpUserName, serverIdCriteria2);
                        } else {
                            Row r_login = new Row("SMTPAuthLoginInfo");
                            r_login.set("SERVERID", serverId);
                            r_login.set("LOGINNAME", smtpUserName);

                            Row r_passWord = editOutgoingDO.getFirstRow("PasswordInfo");
                            r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                            editOutgoingDO.addRow(r_login);
                        }
                    }

                } else if (outJavaBasicRow == null && outAuthType.equals(MailAuthType.BASIC)) {
                    logger.log(Level.FINEST, "The outgoingServer details not available in DB. Hence creating a new Row");
                    // With no stored basic row a new DataObject holds the server, alias and, when
                    // required, login and password rows.
                    editOutgoingDO = ResourcesUtil.getInstance().constructDataObject();

                    Row r_address = new Row("OutgoingMailServer");
                    r_address.set("AUTHTYPEID", MailAuthType.basicId());
                    r_address.set("HOSTNAME", outgoingHost);
                    r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
                    r_address.set("PORTID", outgoingPortID);
                    r_address.set("ISENABLED", true);

                    if (proxyId != null && outgoingJavaBasicProxyEnabled != null && "on".equals(outgoingJavaBasicProxyEnabled)) {
                        r_address.set("PROXYID", proxyId);
                    } else {
                        r_address.set("PROXYID", null);
                    }

                    editOutgoingDO.addRow(r_address);

                    Row r_contact = new Row("OutgoingMailAliases");
                    r_contact.set("SERVERID", r_address.get("SERVERID"));
                    r_contact.set("FROMEMAILID", fromEmail);
                    r_contact.set("SENDERNAME", senderName);
                    editOutgoingDO.addRow(r_contact);

                    if (requireAuthentication != null) {
                        String smtpUserName = mailForm.getSmtpUserName();
                        String smtpPassword = mailForm.getSmtpPassword().trim();

                        // A blank password is stored as posted; only a non-blank one is decrypted.
                        if (!smtpPassword.equals("")) {
                            smtpPassword = SecurityUtil.getInstance().decryptDataWithRSA(smtpPassword);
                        }

                        Row r_passWord = new Row("PasswordInfo");
                        r_passWord.set("DOMAINPASSWORD", smtpPassword);

                        Row r_login = new Row("SMTPAuthLoginInfo");
                        r_login.set("SERVERID", r_address.get("SERVERID"));
                        r_login.set("LOGINNAME", smtpUserName);
                        r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));

                        editOutgoingDO.addRow(r_login);
                        editOutgoingDO.addRow(r_passWord);
                    }
                } else {
                    handleOutJavaOauth(editOutgoingDO, MailUtilities.extractOauthPropsFromRequest(request, "outJavaOauth"), form);
                }

                // The SMTP auth flag follows the posted checkbox on every java-mail outgoing
                // update, on or off.
                mailForm.setSmtpPassword("");
                if (requireAuthentication != null) {
                    MailUtilities.getInstance().setSMTPAuthentication(true);
                } else {
                    MailUtilities.getInstance().setSMTPAuthentication(false);
                }

                disableExcept(false, "java", outAuthType, editOutgoingDO, form);
            } else {
                // Loads all outgoing EWS rows and picks the basic one by auth type id.
                editOutgoingDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria) null);
                Criteria outEwsBasicCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.basicId(), 0);
                Row outEwsBasicRow = editOutgoingDO.getRow("OutgoingEWSServer", outEwsBasicCriteria);

                if (outEwsBasicRow != null && outAuthType.equals(MailAuthType.BASIC)) {
                    outEwsBasicRow.set("AUTHTYPEID", MailAuthType.basicId());
                    outEwsBasicRow.set("SERVERURL", outgoingUrl);
                    outEwsBasicRow.set("USERNAME", outgoingUserName);

                    // The outgoing EWS password uses the changePwdSmtp flag, the same flag as the
                    // SMTP password.
                    if ("true".equals(smtpPwdChanged)) {
                        if (outgoingUserPwd == null || "".equals(outgoingUserPwd)) {
                            MailUtilities.setFailureAlert(request, new SDResourceBundle(request).getString("sdp.admin.emailsettings.emptypassworderror"), true);
                            logger.log(Level.INFO, "Password is Empty");
                            return false;
                        }
                        outEwsBasicRow.set("USERPWD", outgoingUserPwd);
                    }

                    outEwsBasicRow.set("ISENABLED", true);
                    outEwsBasicRow.set("SENDERNAME", ewsSenderName);
                    outEwsBasicRow.set("FROMEMAILID", ewsReplyAddress);

                    if (proxyId != null && outgoingEwsBasicProxyEnabled != null && "on".equals(outgoingEwsBasicProxyEnabled)) {
                        outEwsBasicRow.set("PROXYID", proxyId);
                    } else {
                        outEwsBasicRow.set("PROXYID", null);
                    }

                } else if (outEwsBasicRow == null && outAuthType.equals(MailAuthType.BASIC)) {
                    editOutgoingDO = ResourcesUtil.getInstance().constructDataObject();

                    Row r_org = new Row("OutgoingEWSServer");
                    r_org.set("AUTHTYPEID", MailAuthType.basicId());
                    r_org.set("SERVERURL", outgoingUrl);
                    r_org.set("USERNAME", outgoingUserName);
                    r_org.set("USERPWD", outgoingUserPwd);
                    r_org.set("ISENABLED", true);
                    r_org.set("SENDERNAME", ewsSenderName);
                    r_org.set("FROMEMAILID", ewsReplyAddress);

                    if (proxyId != null && outgoingEwsBasicProxyEnabled != null && "on".equals(outgoingEwsBasicProxyEnabled)) {
                        r_org.set("PROXYID", proxyId);
                    } else {
                        r_org.set("PROXYID", null);
                    }

                    editOutgoingDO.addRow(r_org);
                } else {
                    handleOutEwsOauth(editOutgoingDO, MailUtilities.extractOauthPropsFromRequest(request, "outEwsOauth"));
                }

                disableExcept(false, "ews", outAuthType, editOutgoingDO, form);
            }

            // The update writes all outgoing edits; null from it means failure.
            DataObject updatedDO = ResourcesUtil.getInstance().update(editOutgoingDO);
            logger.log(Level.FINEST, "The outgoingServer details after updation is {0}", updatedDO);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Outgoing Email Settings", outBuf.toString(), "", 2, 2);

            if (updatedDO != null) {
                // After a java-mail outgoing save, cached data for OutgoingMailServer is removed
                // so later reads see the new row.
                if ("javamail".equals(outgoingMailOption)) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.add("OutgoingMailServer");
                    CacheManager.getCacheRepository().removeCachedData(arrayList);
                }
                isUpdated = true;
            } else {
                isUpdated = false;
            }
        } else if (mailConfig != null && mailConfig.equalsIgnoreCase("mailparser")) {
            logger.log(Level.INFO, "Going to save mail parser settings");
            String parseEnabled = mailForm.getParseEnabled();

            // "on" in any case becomes "true", another non-empty value is stored as given, and
            // null or empty becomes "false". Example: "on" gives "true", "false" stays "false".
            if (parseEnabled != null && !parseEnabled.equals("")) {
                if (parseEnabled != null && "on".equalsIgnoreCase(parseEnabled)) {
                    parseEnabled = "true";
                }
            } else {
                parseEnabled = "false";
            }

            String titleString = mailForm.getTitleString();
            titleString = titleString.trim();

            String parseDelimiter = mailForm.getParseDelimiter();
            parseDelimiter = parseDelimiter.trim();
            logger.log(Level.INFO, "Parse enabled : {0}, Title String : {1}, Parse Delimiter : {2}", new Object[]{parseEnabled, titleString, parseDelimiter});

            String category = "EMAIL_PARSER";
            // Loads the EMAIL_PARSER rows for the three parameter names at once; each is then
            // found in memory by name.
            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
            String values[] = new String[]{"IS_ENABLED", "EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER_DELIMITER"};
            Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values, 8, false);
            crit1 = crit1.and(crit2);
            logger.log(Level.FINE, "Criteria formed : {0}", crit1);
            DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
            logger.log(Level.FINE, "DataObject fetched : {0}", dobj);

            // Each of the three parameters is updated if its row exists or added if not, so the
            // first save creates all three.
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[0], 2, false);
            Row row = dobj.getRow("GlobalConfig", crit);
            if (row == null) {
                row = new Row("GlobalConfig");
                row.set("CATEGORY", category);
                row.set("PARAMETER", values[0]);
                row.set("PARAMVALUE", parseEnabled);
                dobj.addRow(row);
            } else {
                row.set("PARAMVALUE", parseEnabled);
                dobj.updateRow(row);
            }

            crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[1], 2, false);
            row = dobj.getRow("GlobalConfig", crit);
            if (row == null) {
                row = new Row("GlobalConfig");
                row.set("CATEGORY", category);
                row.set("PARAMETER", values[1]);
                row.set("PARAMVALUE", titleString);
                dobj.addRow(row);
            } else{
                row.set("PARAMVALUE", titleString);
                dobj.updateRow(row);
            }


            crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[2], 2, false);
            row = dobj.getRow("GlobalConfig", crit);
            if (row == null) {
                row = new Row("GlobalConfig");
                row.set("CATEGORY", category);
                row.set("PARAMETER", values[2]);
                row.set("PARAMVALUE", parseDelimiter);
                dobj.addRow(row);
            } else{
                row.set("PARAMVALUE", parseDelimiter);
                dobj.updateRow(row);
            }
            // One update writes the three rows; isUpdated is set true whatever it returns.
            dobj = ResourcesUtil.getInstance().update(dobj);

            isUpdated = true;
        }

        logger.exiting("ConfigureIncomingEmailAction", "updateMailDetails", new Boolean(isUpdated));
        return isUpdated;
    }

    /**
     * Fills the parser fields from the same three GlobalConfig rows the save writes; a missing row
     * leaves its field unchanged.
     */
    private void populateMailConfigValues(EMailDefForm form) throws Exception {

        String category = "EMAIL_PARSER";
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
        String values[] = new String[]{"IS_ENABLED", "EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER_DELIMITER"};
        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values, 8, false);
        crit1 = crit1.and(crit2);
        logger.log(Level.FINE, "Criteria formed : {0}", crit1);
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit1);
        logger.log(Level.FINE, "DataObject fetched : {0}", dobj);

        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[0], 2, false);
        Row row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            form.setParseEnabled((String) row.get("PARAMVALUE"));
        }

        crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[1], 2, false);
        row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            form.setTitleString((String) row.get("PARAMVALUE"));
        }

        crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), values[2], 2, false);
        row = dobj.getRow("GlobalConfig", crit);
        String delimiter = null;
        if (row != null) {
            delimiter = (String) row.get("PARAMVALUE");
            form.setParseDelimiter(delimiter);

            String sampleContent = "";
            // Portals with short name "facility" or "hr" get a built-in sample; any other portal
            // keeps the sample already on the form.
            String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
            if ("facility".equalsIgnoreCase(portalShortname)) {
                sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Electrical##\n##SUBCATEGORY=Damage or Remove##\n##ITEM=Faulty air conditioner##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Building Maintenance##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Samsung AC##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";
            } else if ("hr".equalsIgnoreCase(portalShortname)) {
                sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Forms and Policies##\n##SUBCATEGORY=Healthcare Policy##\n##ITEM=Renew##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Insurance Team##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Healthcare policy document##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";
            } else {
                sampleContent = form.getSampleContent();
            }
            // The sample's "##" markers are replaced by the stored delimiter so the page shows a
            // sample in the configured format.
            sampleContent = replaceSampleContent(sampleContent, delimiter);
            form.setSampleContent(sampleContent);
        }
    }

    /**
     * Returns the text unchanged when either argument is null or empty. Example: delimiter "~~"
     * turns "##MODE=Web Form##" into "~~MODE=Web Form~~".
     */
    private String replaceSampleContent(String sampleContent, String delimiter) {
        if (sampleContent != null && !sampleContent.equals("") && delimiter != null && !delimiter.equals("")) {
            try {
                // replaceAll treats "$" and "\" in the replacement specially; a delimiter that
                // makes it throw is caught and logged, and the text is returned unchanged.
                sampleContent = sampleContent.replaceAll("##", delimiter);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in replacing the sample content : {0}, with the delimiter {1}", new Object[]{sampleContent, delimiter});
            }
        }
        return sampleContent;
    }

    /**
     * Builds a query on the outgoing server table joined to its aliases and SMTP login rows by
     * SERVERID, and the login to its password row by PASSWORDID, selecting all columns of the four
     * tables.
     */
    public SelectQuery getOutgoingQuery() throws Exception {
        String tableName = "OutgoingMailServer";
        String tableName1 = "OutgoingMailAliases";
        String tableName2 = "SMTPAuthLoginInfo";
        String tableName3 = "PasswordInfo";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.addSelectColumn(Column.getColumn(tableName1, "*"));
        sq.addSelectColumn(Column.getColumn(tableName2, "*"));
        sq.addSelectColumn(Column.getColumn(tableName3, "*"));

        String[] baseColumns = new String[]{"SERVERID"};
        Join j1 = new Join(tableName, tableName1, baseColumns, baseColumns, 1);
        sq.addJoin(j1);

        Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, 1);
        sq.addJoin(j2);

        baseColumns = new String[]{"PASSWORDID"};

        Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, 1);
        sq.addJoin(j3);
        return sq;
    }

    /** The outgoing Java configuration's query for the form's page (a subclass may bound it by the form). */
    public SelectQuery getOutgoingQuery(ActionForm mailForm) throws Exception {
        // The form argument is ignored here; the result is the same query as the no-argument
        // version.
        return getOutgoingQuery();
    }

    /** The outgoing EWS servers' query for the form's page: every server. */
    protected SelectQuery getOutgoingEWSQuery(ActionForm mailForm) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
        sq.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
        return sq;
    }

    /** The shared MailPortDetails row of the protocol and auth type (see applyPortDetails). */
    protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, ActionForm mailForm) throws Exception {
        return new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, 0).and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), 0));
    }

    /** The shared ports, by auth type and protocol: {"basic": {"smtp": {"port", "tls"}, ...}, "oauth": {...}}. */
    protected JSONObject getMailPortDetails(ActionForm mailForm) throws Exception {
        // Passing null to getMailPortDetailsJson asks for the shared port details without a
        // narrowing argument; the form is not used here.
        return MailUtilities.getInstance().getMailPortDetailsJson(null);
    }

    /**
     * Filters the already loaded data in memory by SERVERID and returns the EMAILID values in row
     * order; no database read.
     */
    private ArrayList<String> getIncomingMailAliases(DataObject incoming, Object serverId) throws DataAccessException {
        Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, 0);
        DataObject aliasDo = incoming.getDataObject("IncomingMailAliases", serverIdCriteria);
        Iterator rowItr = aliasDo.getRows("IncomingMailAliases");
        ArrayList<String> emails = new ArrayList<String>();
        while (rowItr.hasNext()) {
            Row tmpRow = (Row) rowItr.next();
            String id = (String) tmpRow.get("EMAILID");
            emails.add(id);
        }
        return emails;
    }

    /**
     * Replaces a server's aliases: stored ones are deleted straight from the database when the id
     * is a Long or String, then one row per address is added to dataObject.
     */
    private void setAliasesMail(String emailList, Object serverId, DataObject dataObject) throws Exception {

        if (serverId instanceof Long || serverId instanceof String) {
            Criteria criteria = new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), serverId, 0);
            ResourcesUtil.getInstance().delete(criteria);
        } else {
            logger.log(Level.INFO, "Configuring Incoming mail server setting for the first time");
        }

        if (emailList != null) {
            // Tokens split on commas, spaces and newlines; the text "null" is skipped. Example:
            // "a@x, b@x\nnull" yields rows for "a@x" and "b@x".
            StringTokenizer emails = new StringTokenizer(emailList, ", \n");
            Row r_org_address = null;

            while (emails.hasMoreTokens()) {
                String listMailId = emails.nextToken();
                if (!"null".equals(listMailId) && listMailId != null && !listMailId.isEmpty()) {
                    r_org_address = new Row("IncomingMailAliases");
                    r_org_address.set("SERVERID", serverId);
                    r_org_address.set("EMAILID", listMailId);
                    dataObject.addRow(r_org_address);
                }
            }
        }
    }

    /**
     * Maps between "true"/"false" and the checkbox values: null gives "false", "true" gives "on",
     * "on" gives "true", "false" stays "false", and any other text gives null.
     */
    private String convertDebugStatus(String enableStatus) {
        String convertedDebugStatus = null;
        if (enableStatus == null) {
            convertedDebugStatus = "false";
        } else if ("true".equals(enableStatus)) {
            convertedDebugStatus = "on";
        } else if ("on".equals(enableStatus)) {
            convertedDebugStatus = "true";
        } else if ("false".equals(enableStatus)) {
            convertedDebugStatus = enableStatus;
        }

        return convertedDebugStatus;
    }

    /**
     * Returns false when another portal's incoming EWS or java-mail server has the same host and
     * user, or uses any of the given addresses or the username as an address; otherwise true.
     */
    private boolean checkDuplicationForIncomingMailServer(String servername, String username, String mailids) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));

        // The query is filtered on HELPDESKID against the current helpdesk from MDHThreadLocal,
        // then run through getAllHelpdeskData so rows of other helpdesks are visible.
        Criteria criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        sq.setCriteria(criteria);
        this.addRetiredPortalCriteria(sq, "IncomingEWSServer");

        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        // The username is split into user and domain once, so each stored username is compared by
        // parts.
        HashMap<String, String> userDomainMap = this.getUserAndDomain(username);

        ArrayList<String> emailIds = new ArrayList<>();
        StringTokenizer emails = new StringTokenizer(mailids, ", \n");

        while (emails.hasMoreTokens()) {
            emailIds.add(emails.nextToken());
        }
        // The username itself is added to the list because it may be an address in another
        // portal's setup.
        emailIds.add(username);

        logger.log(Level.INFO, "Checking Duplication for Incoming JavaMailServer with Incoming EwsMailServer of other portals");
        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingEWSServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String ewsURL = (String) row.get("SERVERURL");
                String ewsUsername = (String) row.get("USERNAME");
                String hostname = "";
                try {
                    // Only the host part of an EWS URL is compared with the java-mail host name;
                    // an unparseable URL leaves hostname empty.
                    hostname = new URI(ewsURL).getHost();
                } catch (URISyntaxException e) {
                    logger.log(Level.INFO, "Exception while handling the EWS URL: {0}", e);
                }

                // The EWS host comparison ignores case; the java-mail host comparison further down
                // uses case-sensitive equals.
                if (servername.equalsIgnoreCase(hostname) && checkForDuplicateUsername(userDomainMap, ewsUsername)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming EwsMailServer");
                    return false;
                }
            }

            // Any EWS row whose EMAILID is one of the collected addresses makes the configuration
            // a duplicate.
            Criteria c1 = new Criteria(Column.getColumn("IncomingEWSServer", "EMAILID"), emailIds.toArray(), 8);
            DataObject dobj1 = dobj.getDataObject("IncomingEWSServer", c1);
            if (!dobj1.isEmpty()) {
                logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EwsMailServer");
                return false;
            }
        }

        sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));

        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));

        // Joins each java-mail server to its aliases so host, user and addresses can be checked in
        // one read.
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);

        Criteria portalCriteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        sq.setCriteria(portalCriteria);
        this.addRetiredPortalCriteria(sq, "IncomingMailServer");

        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingMailServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                String hostname = row.getString("HOSTNAME");
                if (servername.equals(hostname) && checkForDuplicateUsername(userDomainMap, row.getString("USERNAME"))) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming MailServer");
                    return false;
                }
            }

            Criteria c1 = new Criteria(Column.getColumn("IncomingMailAliases", "EMAILID"), emailIds.toArray(), 8);
            DataObject dobj1 = dobj.getDataObject("IncomingMailAliases", c1);
            if (!dobj1.isEmpty()) {
                logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EwsMailServer");
                return false;
            }
        }

        logger.log(Level.INFO, "No Duplicated configurations for Incoming JavaMailServer with other portals");
        return true;
    }

    /**
     * Mirror of the java-mail check for an EWS server: the URL's host against other portals'
     * java-mail hosts, then the full URL against their EWS servers, plus the address and username
     * against stored addresses.
     */
    private boolean checkDuplicationForIncomingEWSMailServer(String ewsURL, String username, String emaildID) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));

        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));

        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1));
        this.addRetiredPortalCriteria(sq, "IncomingMailServer");

        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        HashMap<String, String> userDomainMap = this.getUserAndDomain(username);

        logger.log(Level.INFO, "Checking Duplication for Incoming EwsMailServer with Incoming JavaMailServer of other portals");
        if (!dobj.isEmpty()) {

            // The host is extracted only when java-mail rows exist; an unparseable URL leaves it
            // empty.
            String hostname = "";
            try {
                hostname = new URI(ewsURL).getHost();
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Exception while handling the EWS URL: {0}", e);
            }

            Iterator itr = dobj.getRows("IncomingMailServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String jUsername = (String) row.get("USERNAME");
                String jHostname = (String) row.get("HOSTNAME");

                if (hostname.equalsIgnoreCase(jHostname) && checkForDuplicateUsername(userDomainMap, jUsername)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming JavaMailServer");
                    return false;
                }
            }

            Criteria c1 = new Criteria(Column.getColumn("IncomingMailAliases", "EMAILID"), emaildID, 0);
            // The username also counts as an address, matching how the java-mail check adds it to
            // its list.
            Criteria c2 = new Criteria(Column.getColumn("IncomingMailAliases", "EMAILID"), username, 0);
            DataObject dobj1 = dobj.getDataObject("IncomingMailAliases", c1.or(c2));
            if (!dobj1.isEmpty()) {
                logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer");
                return false;
            }
        }

        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));

        sq.setCriteria(new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1));
        this.addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);

        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingEWSServer");

            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                String serverurl = row.getString("SERVERURL");
                String loginname = row.getString("USERNAME");

                // EWS servers are compared by the full URL text, case-sensitive, plus the split
                // username.
                if (ewsURL.equals(serverurl) && checkForDuplicateUsername(userDomainMap, loginname)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Server URL and username is already configured in another portal for Incoming EWSMailServer");
                    return false;
                }
            }

            DataObject dobj1 = dobj.getDataObject("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "EMAILID"), emaildID, 0, false));
            if (!dobj1.isEmpty()) {
                logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EWSMailServer");
                return false;
            }
        }

        logger.log(Level.INFO, "No Duplicated configurations for Incoming EwsMailServer with other portals");
        return true;
    }

    /**
     * Adds joins from the table's HELPDESKID to the helpdesk row and its status, and a criterion
     * on the status INTERNAL_NAME against "Retired". The query must already have criteria, since
     * this calls and on getCriteria; both callers set it first.
     */
    private void addRetiredPortalCriteria(SelectQuery sq, String tableName) {
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));

        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));

        sq.addJoin(new Join(tableName, "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 2));

        Criteria criteria = sq.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"Retired"}, 9));
        sq.setCriteria(criteria);
    }

    /**
     * False when the current name could not be split. Domains are compared, ignoring case, only
     * when both names have one. Example: "DOM\\agent" and "agent@other" differ by domain, false;
     * "DOM\\agent" and "agent" compare only "agent", true.
     */
    private boolean checkForDuplicateUsername(HashMap<String, String> userAndDomain, String otherUserName) {
        if (!userAndDomain.isEmpty()) {
            String currentDomain = userAndDomain.get("domain");
            String currentTrimmedUserName = userAndDomain.get("username");
            HashMap<String, String> split = this.getUserAndDomain(otherUserName);
            String otherDomain = split.get("domain");
            String otherTrimName = split.get("username");
            if (currentTrimmedUserName != null) {
                if (currentDomain != null && otherDomain != null) {
                    return currentDomain.equalsIgnoreCase(otherDomain) && currentTrimmedUserName.equalsIgnoreCase(otherTrimName) ? true : false;
                } else {
                    return currentTrimmedUserName.equalsIgnoreCase(otherTrimName) ? true : false;
                }
            }
        }
        return false;
    }

    private HashMap<String, String> getUserAndDomain(String username) {
        HashMap<String, String> userNameAndDomain = new HashMap<>();
        try {
            int startIndex = 0;
            int endIndex = username.length();

            int backslash = username.indexOf("\\");
            int atrate = username.indexOf('@');

            if (backslash != -1) {
                startIndex = backslash + 1;
            }

            if (atrate != -1) {
                endIndex = atrate;
            }

            if (backslash != -1) {
                userNameAndDomain.put("domain", username.substring(0, backslash));
            } else if (atrate != -1) {
                userNameAndDomain.put("domain", username.substring(atrate + 1));
            }

            userNameAndDomain.put("username", username.substring(startIndex, endIndex));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return userNameAndDomain;
    }

    /**
     * Returns the credential row for a server: loaded, merged into dataObject and updated there
     * when the server already references one, or created and added at once in its own DataObject
     * so its CREDENTIALID exists before the server row is written.
     */
    private Row addOrUpdateOauthCred(DataObject dataObject, Properties oauthProps, String prefix, Object oauthServerId) throws Exception {
        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;
        Row oauthRow = null;

        // A server row not yet stored holds no Long or String credential id, so a new credential
        // is made; so is one whose stored id finds no row.
        if (oauthServerId instanceof Long || oauthServerId instanceof String) {
            Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthServerId, 0);
            dataObject.merge(ResourcesUtil.getInstance().get("OauthCredential", pkCriteria));
            oauthRow = dataObject.getRow("OauthCredential", pkCriteria);
            exists = oauthRow != null;
        }

        if (!exists) {
            oauthRow = new Row("OauthCredential");
        }

        // Property names are the prefix plus the field. Example: prefix "incJavaOauth" reads
        // "incJavaOauthClientId", "incJavaOauthScope" and so on.
        oauthRow.set("CLIENTID", oauthProps.getProperty(prefix + "ClientId"));
        oauthRow.set("CLIENTSECRET", oauthProps.getProperty(prefix + "ClientSecret"));
        oauthRow.set("AUTHURL", oauthProps.getProperty(prefix + "AuthUrl"));
        oauthRow.set("TOKENURL", oauthProps.getProperty(prefix + "TokenUrl"));
        oauthRow.set("SCOPE", oauthProps.getProperty(prefix + "Scope"));

        if (exists) {
            dataObject.updateRow(oauthRow);
        } else {
            tempDO.addRow(oauthRow);
            // The new credential is added while execute's transaction is open, so a later failure
            // rolls it back with the rest.
            ResourcesUtil.getInstance().add(tempDO);
        }

        return oauthRow;
    }

    /**
     * Sets up the incoming java-mail OAuth server in dataObject: reuses the stored OAuth row or
     * makes one, links the credential, applies the OAUTH port row, stores aliases, then adds or
     * updates the row.
     */
    private void handleIncJavaOauth(DataObject dataObject, Properties oauthDetails, ActionForm mailForm) throws Exception {
        String prefix = "incJavaOauth";
        // In addMailDetails dataObject starts empty, so a new row is always made there; in
        // updateMailDetails the loaded rows may already hold one.
        Row incJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = incJavaOauthRow != null;

        if (!rowExists) {
            incJavaOauthRow = new Row("IncomingMailServer");
        }

        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incJavaOauthRow.get("OAUTHCREDENTIALID"));
        incJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        incJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        incJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
        incJavaOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
        // OAuth servers keep no password; the empty string replaces any stored one.
        incJavaOauthRow.set("USERPWD", "");

        // The port row is applied under OAUTH, separate from the BASIC port row of the same
        // protocol; the port text must parse as a Long or this throws.
        Long portId = this.applyPortDetails(oauthDetails.getProperty(prefix + "Proto"), Long.valueOf(oauthDetails.getProperty(prefix + "Port")), oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH, mailForm);
        incJavaOauthRow.set("PORTID", portId);
        incJavaOauthRow.set("RETAINMAIL", false);
        incJavaOauthRow.set("ISENABLED", true);

        Long proxyId = getProxyId();
        if (proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            incJavaOauthRow.set("PROXYID", proxyId);
        } else {
            incJavaOauthRow.set("PROXYID", null);
        }

        String emails = oauthDetails.getProperty(prefix + "Email");
        Object serverId = incJavaOauthRow.get("SERVERID");
        // Aliases are set before the server row is added, using the row's current id, so a stored
        // row's aliases are deleted and re-added.
        setAliasesMail(emails, serverId, dataObject);

        if (!rowExists) {
            dataObject.addRow(incJavaOauthRow);
        } else {
            dataObject.updateRow(incJavaOauthRow);
        }
    }

    /**
     * Same pattern as the java-mail handler but for the EWS table: no port row and no alias rows,
     * the single address lives in EMAILID.
     */
    private void handleIncEwsOauth(DataObject dataObject, Properties oauthDetails) throws Exception {
        String prefix = "incEwsOauth";
        Row incEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "IncomingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = incEwsOauthRow != null;

        if (!rowExists) {
            incEwsOauthRow = new Row("IncomingEWSServer");
        }

        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, incEwsOauthRow.get("OAUTHCREDENTIALID"));
        incEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        incEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        incEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(prefix + "ConnectUrl"));
        incEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
        incEwsOauthRow.set("EMAILID", oauthDetails.getProperty(prefix + "Email"));
        incEwsOauthRow.set("USERPWD", "");
        incEwsOauthRow.set("ISENABLED", true);

        Long proxyId = getProxyId();
        if (proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            incEwsOauthRow.set("PROXYID", proxyId);
        } else {
            incEwsOauthRow.set("PROXYID", null);
        }

        if (!rowExists) {
            dataObject.addRow(incEwsOauthRow);
        } else {
            dataObject.updateRow(incEwsOauthRow);
        }
    }

    /**
     * Sets up the outgoing java-mail OAuth server plus its alias and SMTP login rows, each found
     * by SERVERID in dataObject, updated if present and added if not.
     */
    private void handleOutJavaOauth(DataObject dataObject, Properties oauthDetails, ActionForm mailForm) throws Exception {
        String prefix = "outJavaOauth";
        Row outJavaOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingMailServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean mailRowExists = outJavaOauthRow != null;

        if (!mailRowExists) {
            outJavaOauthRow = new Row("OutgoingMailServer");
        }

        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outJavaOauthRow.get("OAUTHCREDENTIALID"));
        outJavaOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        outJavaOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        outJavaOauthRow.set("HOSTNAME", oauthDetails.getProperty(prefix + "Host"));
        outJavaOauthRow.set("ALTERNATEHOSTNAME", oauthDetails.getProperty(prefix + "AltHost"));

        Long portId = this.applyPortDetails(oauthDetails.getProperty(prefix + "Proto"), Long.valueOf(oauthDetails.getProperty(prefix + "Port")), oauthDetails.getProperty(prefix + "Tls"), MailAuthType.OAUTH, mailForm);
        outJavaOauthRow.set("PORTID", portId);
        outJavaOauthRow.set("ISENABLED", true);

        Long proxyId = getProxyId();
        if (proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            outJavaOauthRow.set("PROXYID", proxyId);
        } else {
            outJavaOauthRow.set("PROXYID", null);
        }

        Object serverId = outJavaOauthRow.get("SERVERID");
        Criteria serverIdAliasCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0);
        Row outJavaOauthAliasRow = dataObject.getRow("OutgoingMailAliases", serverIdAliasCriteria);
        boolean aliasRowExists = outJavaOauthAliasRow != null;

        if (!aliasRowExists) {
            outJavaOauthAliasRow = new Row("OutgoingMailAliases");
        }

        outJavaOauthAliasRow.set("SERVERID", serverId);
        outJavaOauthAliasRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
        outJavaOauthAliasRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));

        Criteria serverIdSmtpCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0);
        Row outJavaOauthSmtpRow = dataObject.getRow("SMTPAuthLoginInfo", serverIdSmtpCriteria);
        boolean smtpRowExists = outJavaOauthSmtpRow != null;

        if (!smtpRowExists) {
            outJavaOauthSmtpRow = new Row("SMTPAuthLoginInfo");
        }

        outJavaOauthSmtpRow.set("SERVERID", serverId);
        // The login row holds the OAuth username; no PasswordInfo row is linked for OAuth.
        outJavaOauthSmtpRow.set("LOGINNAME", oauthDetails.getProperty(prefix + "Username"));

        // The server row is added before its alias and login rows, the same order addMailDetails
        // uses for the basic rows.
        if (!mailRowExists) {
            dataObject.addRow(outJavaOauthRow);
        } else {
            dataObject.updateRow(outJavaOauthRow);
        }

        if (!aliasRowExists) {
            dataObject.addRow(outJavaOauthAliasRow);
        } else {
            dataObject.updateRow(outJavaOauthAliasRow);
        }

        if (!smtpRowExists) {
            dataObject.addRow(outJavaOauthSmtpRow);
        } else {
            dataObject.updateRow(outJavaOauthSmtpRow);
        }
    }

    /**
     * Outgoing EWS OAuth: sender name and reply address are columns of the server row itself, so
     * only the credential and server rows are written.
     */
    private void handleOutEwsOauth(DataObject dataObject, Properties oauthDetails) throws Exception {
        String prefix = "outEwsOauth";
        Row outEwsOauthRow = MailUtilities.getRowByAuthType(dataObject, "OutgoingEWSServer", "AUTHTYPEID", MailAuthType.OAUTH);
        boolean rowExists = outEwsOauthRow != null;

        if (!rowExists) {
            outEwsOauthRow = new Row("OutgoingEWSServer");
        }

        Row oauthCredRow = addOrUpdateOauthCred(dataObject, oauthDetails, prefix, outEwsOauthRow.get("OAUTHCREDENTIALID"));
        outEwsOauthRow.set("AUTHTYPEID", MailAuthType.oauthId());
        outEwsOauthRow.set("OAUTHCREDENTIALID", oauthCredRow.get("CREDENTIALID"));
        outEwsOauthRow.set("SERVERURL", oauthDetails.getProperty(prefix + "ConnectUrl"));
        outEwsOauthRow.set("USERNAME", oauthDetails.getProperty(prefix + "Username"));
        outEwsOauthRow.set("SENDERNAME", oauthDetails.getProperty(prefix + "SenderName"));
        outEwsOauthRow.set("FROMEMAILID", oauthDetails.getProperty(prefix + "Email"));
        outEwsOauthRow.set("USERPWD", "");
        outEwsOauthRow.set("ISENABLED", true);

        Long proxyId = getProxyId();
        if (proxyId != null && oauthDetails.getProperty(prefix + "ProxyEnabled") != null && "on".equals(oauthDetails.getProperty(prefix + "ProxyEnabled"))) {
            outEwsOauthRow.set("PROXYID", proxyId);
        } else {
            outEwsOauthRow.set("PROXYID", null);
        }

        if (!rowExists) {
            dataObject.addRow(outEwsOauthRow);
        } else {
            dataObject.updateRow(outEwsOauthRow);
        }
    }

    // Disables every server of the given direction, then re-enables the one matching the mail type and auth type
    protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject pending, ActionForm mailForm) throws Exception {
        // This reads and rewrites every row of both tables of the direction, Java and EWS alike.
        // Afterwards at most one stored row of that direction is enabled: the first row, in the
        // table named by mailType, whose AUTHTYPEID matches authType. Rows still waiting in a
        // caller's DataObject are not in the database yet, so this call does not touch them; they
        // carry their own ISENABLED value. pending (that DataObject) and the form are for a subclass's step.
        if (isIncoming) {
            DataObject javaDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);

            javaDO.set("IncomingMailServer", "ISENABLED", false, (Criteria) null);
            DataObject ewsDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
            ewsDO.set("IncomingEWSServer", "ISENABLED", false, (Criteria) null);

            // Example: incoming, mailType "java", authType OAUTH leaves every incoming EWS row off
            // and turns on only the java-mail OAuth row; any mailType other than "java" or "ews"
            // leaves every row of the direction off.
            if ("java".equals(mailType)) {
                Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
                Row row = javaDO.getRow("IncomingMailServer", criteria);
                if (row != null) {
                    row.set("ISENABLED", true);
                    javaDO.updateRow(row);
                }
            } else if ("ews".equals(mailType)) {
                Criteria criteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
                Row row = ewsDO.getRow("IncomingEWSServer", criteria);
                if (row != null) {
                    row.set("ISENABLED", true);
                    ewsDO.updateRow(row);
                }
            }

            // Both tables are written separately, inside the caller's transaction when called from
            // a save.
            ResourcesUtil.getInstance().update(javaDO);
            ResourcesUtil.getInstance().update(ewsDO);
        } else {
            DataObject javaDO = DataAccessUtil.getInstance().get("OutgoingMailServer", (Criteria) null);

            // The outgoing half repeats the incoming logic on the two outgoing tables.
            javaDO.set("OutgoingMailServer", "ISENABLED", false, (Criteria) null);
            DataObject ewsDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria) null);
            ewsDO.set("OutgoingEWSServer", "ISENABLED", false, (Criteria) null);

            if ("java".equals(mailType)) {
                Criteria criteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
                Row row = javaDO.getRow("OutgoingMailServer", criteria);
                if (row != null) {
                    row.set("ISENABLED", true);
                    javaDO.updateRow(row);
                }
            } else if ("ews".equals(mailType)) {
                Criteria criteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.getId(authType), 0);
                Row row = ewsDO.getRow("OutgoingEWSServer", criteria);
                if (row != null) {
                    row.set("ISENABLED", true);
                    ewsDO.updateRow(row);
                }
            }

            ResourcesUtil.getInstance().update(javaDO);
            ResourcesUtil.getInstance().update(ewsDO);
        }
    }

    /**
     * Returns the configured proxy's id, or null when there is no proxy form, no id, or the lookup
     * throws; the exception is logged and printed, not passed on.
     */
    private Long getProxyId(){
        try{
            ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
            if(proxyForm == null || proxyForm.getProxyId() == null){
                return null;
            }
            return proxyForm.getProxyId();
        }catch(Exception e){
            logger.log(Level.INFO, "Error while getting Proxy Details");
            e.printStackTrace();
        }
        return null;
    }
}
