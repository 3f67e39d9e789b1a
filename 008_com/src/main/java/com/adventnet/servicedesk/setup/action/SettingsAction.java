/*
 * Serves an admin settings page as a Struts action: each request either saves the submitted form
 * or loads the stored settings into it, chosen by the "mode" parameter ("updateESM" for
 * organization admins, "update" with a save flag, or "view"/"viewESM"). Most settings live as
 * GlobalConfig rows keyed by CATEGORY and PARAMETER. They are written through private
 * add-or-update helpers, direct update queries, GlobalConfigUtil, or ServiceDeskUtil setters, and
 * read back the same ways. Each save step catches its own failure, adds a localized failure
 * message and moves on, so one bad field does not stop the rest. Successful saves append a line to
 * a shared StringBuffer that is written once to the system log at the end. Before any branch runs,
 * every request also rewrites and reads back the mail-recipient line of a config file under the
 * server root.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.SettingsForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAction extends Action
{
    /**
     * Shared by every request; most save steps log the submitted value at INFO before writing it,
     * and failures at SEVERE or INFO.
     */
    private static Logger logger = Logger.getLogger(SettingsAction.class.getName());
    private static final int BUF_LEN = 1024;
    /**
     * Built once per action instance from the server root directory, giving
     * <root>/conf/fos-agent.conf; execute rewrites and rereads this file on every request,
     * whatever the mode.
     */
    private final String fos_path = SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"fos-agent.conf";
    /**
     * Account profile id used both by getAccountLockedDO to read lockout settings and by the
     * disable branch of the update path to write them, so both sides always work on the same
     * profile row.
     */
    private static final Long PROFILE_ID = new Long(2);
    /**
     * Sentinel written to ALLOWED_BADLOGIN when lockout is switched off; the view branch compares
     * the stored value against it to decide whether to tick the enable-lockout box, so -1 can
     * never be a real try count.
     */
    private static final Integer DISABLE_ACCOUNTLOCKED = new Integer(-1);
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        logger.log(Level.FINE," Inside SettingsAction .......... ");
        // The tab title and the currency list are set before the mode is checked, so they are
        // present for every mode, including failed saves that fall back to rendering the page.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("currencyItr", new CurrencyUtil().getAllCurrencyItr());
        final SettingsForm settings = (SettingsForm)form;
        final String mode = request.getParameter("mode");
        final String save = settings.getSave();
        final String headSubmit = settings.getHeadSubmit();
        // Default forward; only the updateESM branch and a final viewESM check switch it to
        // applicationSettingsPage.
        String returnPage = "showSettingsPage";
        final String fos_mailto = request.getParameter("fos_mailto");
        // The file step is isolated: a missing or unreadable config file is only logged at FINE,
        // and the page then renders without the fos_mailto_existing attribute instead of failing.
        try {
            if (null != fos_mailto) {
                // line breaks would add extra entries to the config file
                modifyFile(new File(fos_path), "mail.toAddrList = ", fos_mailto.replaceAll("[\\r\\n]", ""));
            }
            // Reads the value back after any rewrite above, so the page shows what is now in the
            // file; for the line "mail.toAddrList = list1" getFOSMailFromFile returns " list1" and
            // trim leaves "list1".
            final String fos_mailto_existing = this.getFOSMailFromFile(new File(fos_path), "mail.toAddrList = ").trim();
            if (null != fos_mailto_existing) {
                request.setAttribute("fos_mailto_existing", (Object)fos_mailto_existing);
            }
        }
        catch (Exception e) {
            SettingsAction.logger.log(Level.FINE, "fos-agent.conf  file not found");
        }
        // The mere presence of disableFA, whatever its value, stores "false" for the free-answers
        // link before the mode branches run, so an "update" in the same request can still
        // overwrite it later from the form field.
        final String disableFA = request.getParameter("disableFA");
        // Publishes the available languages under "languageArrayList" for the page's language
        // selector on every request.
        ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
        if (disableFA != null) {
            try {
                this.setShowFreeAnswers("false");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
        }
        // The ESM save runs only when headSubmit is absent; a request with headSubmit set falls
        // through to the other branches instead.
        if ("updateESM".equals(mode) && headSubmit == null) {
            // Only organization admins may use this save path; anyone else is sent to the error
            // page and no setting is touched.
            if (!MDHSettings.getInstance().isOrganizationAdmin()) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return null;
            }
            // Clears the form's save flag before any saving, so the form rendered after this
            // request carries no pending save.
            settings.setSave(null);
            // Audit text gathered by the helpers below; each helper appends its line only when its
            // write succeeds, and the whole text becomes one system log entry.
            final StringBuffer selfservBuf = new StringBuffer();
            // These helpers run unconditionally here, while the "update" branch runs most of them
            // only outside an MDH setup, so in an MDH setup this branch is where they get saved.
            // Each helper catches its own exception, so a bad DNS name does not stop the language
            // or login settings after it.
            this.setDnsName(settings, selfservBuf, request);
            this.setDefaultSystemLanguage(settings, selfservBuf, request);
            this.updateDynamicUserAddition(settings, selfservBuf, request);
            this.setAddLogin(settings, selfservBuf, request);
            this.setLocalAuth(settings, selfservBuf, request);
            this.setOverrideUserBasedOnEmailId(settings, selfservBuf, request);
            this.updateRequesterAllowed(settings, selfservBuf, request);
            this.handleUserAddInPortal(settings, selfservBuf, request);
            try {
                final String processEmailFromNewUser = settings.getProcessEmailFromNewUser();
                selfservBuf.append("\nProcess Email From New User option is : ").append(processEmailFromNewUser).append("\n");
                this.setProcessEmailFromNewUser(processEmailFromNewUser);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the process email from new user option ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Asset builds have no trashed-request limit to save.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                try {
                    int trashedRequestTimeLimit;
                    // A missing field falls back to 1; a non-numeric value makes parseInt throw,
                    // which the catch reports, and the stored limit stays as it was. For example
                    // "30" stores 30.
                    final String tLimit = settings.getTrashTimeLimit();
                    if (tLimit != null) {
                        trashedRequestTimeLimit = Integer.parseInt(tLimit);
                    }
                    else {
                        trashedRequestTimeLimit = 1;
                    }
                    this.setTrashedRequestTimeLimit(trashedRequestTimeLimit);
                    selfservBuf.append("\n Trashed Request Time Limit changed to :\"" + trashedRequestTimeLimit + "\"");
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of trashed request time limit ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // Logo flags are saved last; saveLogoSettings skips any flag the form left null.
            this.saveLogoSettings(settings, selfservBuf, request);
            // The success message is added even if an earlier step already added a failure
            // message, so both can show at once.
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            // Writes the collected audit lines as a single "Self-Service Portal" entry under
            // "Admin".
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", selfservBuf.toString(), "", 2, 2);
            returnPage = "applicationSettingsPage";
        }
        else if (save != null && "update".equals(mode)) {
            settings.setSave((String)null);
            final StringBuffer selfservBuf = new StringBuffer();
            String week_start_day = settings.getWeekStartDay();
            // Week start day is update-only: it looks up the existing CONFIGURED_WEEK_START_DAY
            // row and changes its value, and unlike most settings here it never inserts a row.
            try {
                Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"CONFIGURED_WEEK_START_DAY", 0);
                c1 = c1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"WEEK_START_DAY", 0));
                final DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c1);
                final Row row1 = dob.getRow("GlobalConfig", c1);
                row1.set("PARAMVALUE", (Object)week_start_day);
                dob.updateRow(row1);
                ResourcesUtil.getInstance().update(dob);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String TaskShow = settings.getTaskShow();
            SettingsAction.logger.log(Level.INFO, "Task Show : {0}", TaskShow);
            try {
                // setTaskDetails ignores a null value, so an absent field leaves the stored task
                // option unchanged.
                this.setTaskDetails(TaskShow);
                selfservBuf.append("\nShow Reminder(s) to Requesters: \"" + TaskShow + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Task ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // In an MDH setup local authentication, email-based user override and login addition
            // are saved only through the updateESM branch, so here each is guarded by the same
            // check.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.setLocalAuth(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.setOverrideUserBasedOnEmailId(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.setAddLogin(settings, selfservBuf, request);
            }
            // Quick create is skipped on asset builds. Otherwise the row is inserted when missing,
            // so the page can read it back in the view branch.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                final String quickCreate = settings.getQuickCreate();
                final Criteria qCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"PortalSettings", 0);
                final Criteria qCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"QuickCreate", 0);
                DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", qCrit.and(qCrit1));
                Row gRow = null;
                if (dataObject.containsTable("GlobalConfig")) {
                    gRow = dataObject.getRow("GlobalConfig");
                    gRow.set("PARAMVALUE", (Object)quickCreate);
                    dataObject.updateRow(gRow);
                    ResourcesUtil.getInstance().update(dataObject);
                }
                else {
                    dataObject = ResourcesUtil.getInstance().constructDataObject();
                    gRow = new Row("GlobalConfig");
                    gRow.set("CATEGORY", (Object)"PortalSettings");
                    gRow.set("PARAMETER", (Object)"QuickCreate");
                    gRow.set("PARAMVALUE", (Object)quickCreate);
                    dataObject.addRow(gRow);
                    ResourcesUtil.getInstance().add(dataObject);
                }
                // After the add-or-update above, an update query with the same criteria writes the
                // same value to every matching QuickCreate row.
                final UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setUpdateColumn("PARAMVALUE", (Object)quickCreate);
                uql.setCriteria(qCrit.and(qCrit1));
                selfservBuf.append("\nShow Quick Cerate for technicians :\"" + quickCreate + "\"");
                ResourcesUtil.getInstance().update(uql);
            }
            // Auto-select of assets needs a non-asset build with the Assets module on. It is
            // update-only, so if no AUTOASSIGN row exists nothing is written and
            // isAutoAssetSelectEnabled keeps reporting true.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                final String selectAsset = settings.getSelectAsset();
                SettingsAction.logger.log(Level.INFO, "Value for selectAsset field is : {0}", selectAsset);
                final Criteria qCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"AUTOASSIGN", 2, false);
                final Criteria qCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"AUTOASSIGN_OF_ASSET_IN_REQUEST", 2, false);
                final UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setUpdateColumn("PARAMVALUE", (Object)selectAsset);
                uql.setCriteria(qCrit.and(qCrit1));
                SettingsAction.logger.log(Level.FINE, "Update Query is : {0}", uql);
                selfservBuf.append("\nAuto select Asset option is :\"" + selectAsset + "\"");
                ResourcesUtil.getInstance().update(uql);
            }
            // setProcessEmailFromNewUser is update-only; with no EmailParsing row nothing changes
            // and getProcessEmailFromNewUser keeps returning true.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && !MDHSettings.getInstance().isMDHSetup()) {
                final String processEmailFromNewUser = settings.getProcessEmailFromNewUser();
                selfservBuf.append("\nProcess Email From New User option is : ").append(processEmailFromNewUser).append("\n");
                this.setProcessEmailFromNewUser(processEmailFromNewUser);
            }
            // The currency id must parse as a Long; a null or non-numeric value makes Long.valueOf
            // throw, which the catch reports, and the base currency stays unchanged.
            final String currencyId = settings.getCurrency();
            final String currencySymbol = settings.getCurrencySymbol();
            SettingsAction.logger.log(Level.INFO, "currency : {0}", currencyId);
            SettingsAction.logger.log(Level.INFO, "currencySymbol : {0}", currencySymbol);
            try {
                new CurrencyUtil().changeBaseCurrency(Long.valueOf(currencyId), currencySymbol);
                selfservBuf.append("\nDefault Currency: \"" + currencyId + "\"");
                selfservBuf.append("\nDefault CurrencySymbol: \"" + currencySymbol + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Currency to Defaultcinfigvalue table ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String reqSearch = settings.getReqSearch();
            SettingsAction.logger.log(Level.INFO, "ReqSearch : {0}", reqSearch);
            try {
                // setReqSearchDetails maps "true" to "All" and any other non-null value to
                // "RequesterOnly"; the view branch maps these back.
                this.setReqSearchDetails(reqSearch);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Requester List ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String reqReOpenOption = settings.getReqReOpenOption();
            SettingsAction.logger.log(Level.INFO, "Request ReOpen Requester Option : {0}", reqReOpenOption);
            try {
                ServiceDeskUtil.getInstance().setReqReOpenOption(reqReOpenOption);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Requester for ReOpen Request Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Unchecked boxes are not submitted, so null here means the box was off and is stored
            // as "false".
            String stopTimer = settings.getStopTimer();
            if (stopTimer == null) {
                stopTimer = "false";
            }
            SettingsAction.logger.log(Level.INFO, "Stop timer for request waiting for approval  : {0}", stopTimer);
            try {
                ServiceDeskUtil.getInstance().setStopTimer(stopTimer);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of stop timer ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String stopTimerStatus = settings.getStopTimerStatus();
            try {
                // The status is echoed to the request so the page redraws the chosen status after
                // saving.
                ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
                request.setAttribute("stopTimerStatus", (Object)stopTimerStatus);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of stop timer status ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            String showApprovalTab = settings.getShowApprovalTab();
            if (showApprovalTab == null) {
                showApprovalTab = "false";
            }
            try {
                ServiceDeskUtil.getInstance().setShowApprovalTab(showApprovalTab);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of show approval tab to requester", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Null is taken as "false". Only "true" or "false" (any case) are stored; anything
            // else is logged and the stored value is kept.
            String advancedApprovalRestriction = settings.getAdvancedApprovalRestriction();
            if (advancedApprovalRestriction == null) {
                advancedApprovalRestriction = "false";
            }
            SettingsAction.logger.log(Level.INFO, "Advanced approval enabled status : {0}", advancedApprovalRestriction);
            try {
                if (!"true".equalsIgnoreCase(advancedApprovalRestriction) && !"false".equalsIgnoreCase(advancedApprovalRestriction)) {
                    SettingsAction.logger.log(Level.INFO, "Invalid value found while saving the settings of advanced approval restriction ", advancedApprovalRestriction);
                }
                else {
                    ServiceDeskUtil.getInstance().setAdvancedApprovalRestriction(advancedApprovalRestriction);
                }
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of advanced approval restriction", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Only "anyone", "sysusers" or "srapprovers" (any case) are accepted. "srapprovers" is
            // stored only while the ServiceCatalog module is on. "anyone" is stored only when
            // approval login is "false" in the same request, so the pair anyone plus login "true"
            // leaves the old type in place.
            final String approvalRestrictionType = settings.getApprovalRestrictionType();
            final String isApprovalLoginEnabled = settings.getApprovalRequiresLogin();
            SettingsAction.logger.log(Level.INFO, "Approval restriction type : {0}", approvalRestrictionType);
            try {
                if (!"anyone".equalsIgnoreCase(approvalRestrictionType) && !"sysusers".equalsIgnoreCase(approvalRestrictionType) && !"srapprovers".equalsIgnoreCase(approvalRestrictionType)) {
                    SettingsAction.logger.log(Level.INFO, "Invalid value found while saving the settings of approval restriction type ", approvalRestrictionType);
                }
                else if ("srapprovers".equalsIgnoreCase(approvalRestrictionType)) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                        ServiceDeskUtil.getInstance().setGlobalApprovalRestrictionType(approvalRestrictionType);
                    }
                    else {
                        SettingsAction.logger.log(Level.INFO, "ServiceCatalog module is not enabled.So Invalid Approval Restrictiontype provided.");
                    }
                }
                else if ("anyone".equalsIgnoreCase(approvalRestrictionType)) {
                    if ("false".equalsIgnoreCase(isApprovalLoginEnabled)) {
                        ServiceDeskUtil.getInstance().setGlobalApprovalRestrictionType(approvalRestrictionType);
                    }
                }
                else {
                    ServiceDeskUtil.getInstance().setGlobalApprovalRestrictionType(approvalRestrictionType);
                }
            }
            catch (final Exception e) {
                SettingsAction.logger.log(Level.INFO, "Exception while saving settings for approval restriction type", (Throwable)e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Mirror of the rule above: login "true" is refused together with "anyone", and so is
            // any value other than true/false. In those cases the form gets the stored value back,
            // so the page shows what is really saved. Otherwise the value is stored and audited. A
            // failure here is only logged and adds no message.
            try {
                if ((!"true".equalsIgnoreCase(isApprovalLoginEnabled) && !"false".equalsIgnoreCase(isApprovalLoginEnabled)) || ("anyone".equalsIgnoreCase(approvalRestrictionType) && "true".equalsIgnoreCase(isApprovalLoginEnabled))) {
                    settings.setApprovalRequiresLogin(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
                }
                else {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("RequiresLogin", "ApprovalAction", isApprovalLoginEnabled);
                    selfservBuf.append("\nAllow approvers to take approval action always through login : \"" + isApprovalLoginEnabled + "\"");
                }
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.INFO, "Exception occurs while enabling- Allow approvers to take approval action always through login  :  {0}", ex);
            }
            // Both auto-approval flags are plain booleans from the form, written as "true"/"false"
            // without a try, so a failure here leaves this branch.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                final boolean isApproveIfRequesterIsAppr = settings.getApproveIfRequesterIsAppr();
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ApproveIfRequesterIsAppr", "AutoApprovalAction", Boolean.toString(isApproveIfRequesterIsAppr));
                final boolean isApproveIfAlreadyApproved = settings.getApproveIfAlreadyApproved();
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ApproveIfAlreadyApproved", "AutoApprovalAction", Boolean.toString(isApproveIfAlreadyApproved));
            }
            final String reqGlobalReOpenOption = settings.getReqGlobalReOpenOption();
            SettingsAction.logger.log(Level.INFO, "Request Global ReOpen Request Option : {0}", reqGlobalReOpenOption);
            try {
                ServiceDeskUtil.getInstance().setGlobalReqReOpenOption(reqGlobalReOpenOption);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Requester for Global ReOpen Request Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // The reopen age comes straight from the request, not the form; a missing value is
            // stored as "0" and echoed to the page.
            String reopenAge = request.getParameter("reopenAge");
            SettingsAction.logger.log(Level.INFO, "Request ReOpen Days Option : {0}", reopenAge);
            try {
                if (reopenAge == null) {
                    reopenAge = "0";
                }
                ServiceDeskUtil.getInstance().setReOpenAgingConf(reopenAge);
                request.setAttribute("reopenAge", (Object)reopenAge);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Request ReOpen Days", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String reqCloseOption = settings.getReqCloseOption();
            SettingsAction.logger.log(Level.INFO, "Request Close Requester Option : {0}", reqCloseOption);
            try {
                ServiceDeskUtil.getInstance().setReqCloseOption(reqCloseOption);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Requester for Close Request Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String onholdOption = settings.getOnholdOption();
            SettingsAction.logger.log(Level.INFO, "Request OnHold Option : {0}", onholdOption);
            try {
                ServiceDeskUtil.getInstance().setOnholdOption(onholdOption);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of onhold Option", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Requester profile editing in an MDH setup is saved only through the updateESM
            // branch.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.updateRequesterAllowed(settings, selfservBuf, request);
            }
            // Runs in every setup; the helper updates the flag only when the form sends a value.
            this.updateShowOnlyAssociatedAssetsInSSP(settings, selfservBuf, request);
            // Edit type comes from two checkboxes: both set gives "IncidentAndService", one gives
            // "Incident" or "Service", none gives "None". For example only editService set stores
            // "Service". The view branch splits it back into the two boxes.
            final String editIncident = settings.getEditIncident();
            final String editService = settings.getEditService();
            String editType = "None";
            if (editIncident != null && editService != null) {
                editType = "IncidentAndService";
            }
            else if (editIncident != null) {
                editType = "Incident";
            }
            else if (editService != null) {
                editType = "Service";
            }
            // The add-or-update call is static, so the getInstance call on the line above has no
            // effect on it.
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.addOrUpdateGlobalConfig("RequesterFeatures", "EDIT_REQUEST_TYPE", editType);
            final boolean groupviewOption = settings.getGroupviewOption();
            try {
                ServiceDeskUtil.addOrUpdateGlobalConfig("RequestListViewFilters", "GroupviewOption", Boolean.toString(groupviewOption));
                selfservBuf.append("\n Show groups in RequestListViewFilters:\"" + groupviewOption + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings Show groups in RequestListViewFilters ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Cost visibility is a single value: ticking requesters wins over approvers, so both
            // ticked stores "Requesters"; with neither ticked "None" is stored. The view branch
            // turns "Requesters" back into both boxes ticked.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                String userToView = "None";
                if (settings.getShowCostToReq()) {
                    userToView = "Requesters";
                }
                else if (settings.getShowCostToApprover()) {
                    userToView = "Approvers";
                }
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.addOrUpdateGlobalConfig("ServiceCost", "UserTypesToView", userToView);
            }
            final String reqProjectOption = settings.getReqProjectOption();
            try {
                ServiceDeskUtil.addOrUpdateGlobalConfig("ProjectAssociation", "ShowtoRequester", reqProjectOption);
                selfservBuf.append("\n Show reqProjectOption in Request details page:\"" + reqProjectOption + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings reqProjectOption ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String showSiteDetails = settings.getShowSiteDetails();
            try {
                // setShowSiteDetails stores "true" only for "true" in any case and "false" for
                // every other non-null value; null leaves the stored value alone.
                this.setShowSiteDetails(showSiteDetails);
                selfservBuf.append("\n Show site details in Request details page:\"" + showSiteDetails + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of Show Site Detail ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String isMergeEnabled = settings.getMergeTemplates();
            try {
                // Changing the merge option can also reset custom catalog ordering; see
                // setMergeIncidentAndService.
                this.setMergeIncidentAndService(isMergeEnabled);
                selfservBuf.append("\n Merge incident and service templates  in Request details page:\"" + isMergeEnabled + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of merge incident and service ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String isDefaultDisabled = settings.getDisableDefaultTemplate();
            try {
                this.setDisableDefaultTemplate(isDefaultDisabled);
                selfservBuf.append("\n Disable default template  in Request details page:\"" + isDefaultDisabled + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of disabling default template ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // The trashed-request limit is saved here only outside an MDH setup and on non-asset
            // builds; in an MDH setup the updateESM branch saves it instead, with the same
            // null-to-1 rule.
            if (!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                try {
                    int trashedRequestTimeLimit;
                    final String tLimit = settings.getTrashTimeLimit();
                    if (tLimit != null) {
                        trashedRequestTimeLimit = Integer.parseInt(tLimit);
                    }
                    else {
                        trashedRequestTimeLimit = 1;
                    }
                    this.setTrashedRequestTimeLimit(trashedRequestTimeLimit);
                    selfservBuf.append("\n Trashed Request Time Limit changed to :\"" + trashedRequestTimeLimit + "\"");
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of trashed request time limit ", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // Saved as submitted; the page reads it back with the same
            // IsEnabled/ShowSuggestionsToRequesters key.
            final String autoSugg = settings.getAutoSuggestForRequesters();
            SettingsAction.logger.log(Level.FINE, "Updating Auto suggest for requesters ON : {0}", autoSugg);
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters", autoSugg);
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving auto-suggest option {0}", (Throwable)e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String statusComment = settings.getStatusCommentForRequest();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("mandatory", "StatusChangeReason", statusComment);
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving status change comment mandatory option {0}", (Throwable)e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // A null reminder flag means the box was off and is stored as "false".
            String approvalReminder = settings.getApprovalReminder();
            if (approvalReminder == null) {
                approvalReminder = "false";
            }
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("ISENABLED", "APPROVAL_REMINDER", approvalReminder);
                selfservBuf.append("\nApproval Reminder notification enabled for pending approvals: \"" + approvalReminder + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while updating approval reminder option {0}", (Throwable)e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Days from the raw request are stored only when they parse to 1 through 9 and the
            // reminder flag passes the check on the left; for example "5" is stored, while "0" or
            // "10" leave the old value.
            final String daysToTakeAction = request.getParameter("daysToTakeAction");
            if ("true".endsWith(approvalReminder) && daysToTakeAction != null && Long.parseLong(daysToTakeAction) > 0L && Long.parseLong(daysToTakeAction) < 10L) {
                try {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("DaysToTakeAction", "APPROVAL_REMINDER", daysToTakeAction);
                    selfservBuf.append("\nNumber of days to send approval reminder notification for pending approvals : \"" + daysToTakeAction + "\"");
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while updating approval reminder days to take action for pending approvals  {0}", (Throwable)e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            // Starts from the stored schedule time, so the page attribute set after this block
            // keeps the old time unless a new one is accepted below.
            final String isScheduleChanged = request.getParameter("isScheduleChanged");
            final String isApprReminderEnabled = request.getParameter("isApprReminderEnabled");
            String apprScheduleTimeInMins = "0";
            try {
                apprScheduleTimeInMins = GlobalConfigUtil.getInstance().getGlobalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while getting Approval reminder schedule time from global config", ex);
            }
            // The daily schedule is rebuilt only when the reminder is on and the page reports
            // either a changed time or a newly enabled reminder.
            if ("true".equals(approvalReminder) && ((isScheduleChanged != null && "true".equals(isScheduleChanged)) || "true".equals(isApprReminderEnabled))) {
                final String approvalHrs = request.getParameter("apprRemHRS");
                final String approvalMins = request.getParameter("apprRemMINS");
                try {
                    if (approvalHrs != null && approvalMins != null) {
                        // Hours and minutes become minutes past midnight, e.g. 9 and 30 give 570.
                        // Only 0 to 1439 is accepted, so "24" hours is ignored. The schedule is
                        // set first and the minutes are stored after it.
                        final Long apprScheduleTimeLong = Long.parseLong(approvalHrs) * 60L + Long.parseLong(approvalMins);
                        if (apprScheduleTimeLong >= 0L && apprScheduleTimeLong < 1440L) {
                            AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalReminderSchedule", Integer.parseInt(approvalHrs), Integer.parseInt(approvalMins));
                            apprScheduleTimeInMins = String.valueOf(apprScheduleTimeLong);
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ScheduleTime", "Approval_Reminder", apprScheduleTimeInMins);
                        }
                    }
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "EXception while updating the schedule{0}", e);
                }
            }
            else if ("false".equals(isApprReminderEnabled)) {
                final ArrayList helpDeskList = AEApprovalReminderUtil.getInstance().getApprovalRemEnabledHelpDesks();
                if (helpDeskList.isEmpty()) {
                    CalendarScheduler.deleteSchedule("ApprovalReminderSchedule");
                }
            }
            request.setAttribute("ApprScheduleTimeInMins", (Object)apprScheduleTimeInMins);
            // Null means the count-based stop box was off and is stored as "false".
            String approvalLimitEnabled = settings.getStopApprovalReminderNotifBasedOnCount();
            if (approvalLimitEnabled == null) {
                approvalLimitEnabled = "false";
            }
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("NotificationLimitEnabled", "Approval_Reminder", approvalLimitEnabled);
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.INFO, "Exception while updating approval limit {0}", ex);
            }
            final String approvalReminderLimit = request.getParameter("approvalReminderLimit");
            try {
                // The limit is stored only while the flag is "true" and it parses to 1 through 9;
                // parsing sits inside the try, so a non-numeric value is just logged.
                if ("true".equals(approvalLimitEnabled) && approvalReminderLimit != null && Long.parseLong(approvalReminderLimit) > 0L && Long.parseLong(approvalReminderLimit) < 10L) {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("NotificationLimit", "Approval_Reminder", approvalReminderLimit);
                    selfservBuf.append("\nStop sending Reminder notification after : \"" + approvalReminderLimit + "\"");
                }
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.INFO, "Exception while updating approval limit {0}", ex);
            }
            // This flag and its month setting go to the stability config store, not GlobalConfig,
            // and failures are only logged.
            final String cleanClosedWOSystemNotificationEnabled = settings.getCleanClosedWOSystemNotificationEnabled();
            try {
                StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("ISENABLED", "CleanClosedWOSystemNotification", cleanClosedWOSystemNotificationEnabled);
                selfservBuf.append("\n Remove system generated notifications for closed (Active /Archive) request is Enabled : \"" + cleanClosedWOSystemNotificationEnabled + "\"");
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.INFO, "Exception while enabling - 'Remove system generated notification for closed request' ### {0}", ex);
            }
            final String monthCriteria = request.getParameter("monthCriteria");
            // Only these month counts are accepted, e.g. "6" is stored while "9" leaves the old
            // value.
            final String[] allowedMonths = { "3", "6", "12", "18", "24" };
            try {
                if ("true".equals(cleanClosedWOSystemNotificationEnabled) && monthCriteria != null && Arrays.asList(allowedMonths).contains(monthCriteria)) {
                    StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("MonthCriteria", "CleanClosedWOSystemNotification", monthCriteria);
                    selfservBuf.append("\n Month Criteria for removing system generated notification of closed Active/Archive request : \"" + monthCriteria + "\"");
                }
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.INFO, "Exception while updating month criteria for removing system generated notification of closed request {0}", ex);
            }
            // On non-asset builds the email-reply approval settings are handled through a bridge
            // loaded by class name. An invalid value refills the form from storage, and a valid
            // one is saved and logged as its own "Approval_By_Email" entry rather than in the
            // audit buffer.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                final String approvalReplyActionEnabled = settings.getApprovalReplyActionEnabled();
                SettingsAction.logger.log(Level.INFO, "approvalreply::" + approvalReplyActionEnabled);
                try {
                    final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    if (!"true".equalsIgnoreCase(approvalReplyActionEnabled) && !"false".equalsIgnoreCase(approvalReplyActionEnabled)) {
                        settings.setApprovalReplyActionEnabled(sdpBridge.getApprovalPrediction());
                    }
                    else {
                        sdpBridge.updateApprovalPrediction(approvalReplyActionEnabled);
                        String mess = "Approval Action through Email Reply is Enabled";
                        if ("false".equalsIgnoreCase(approvalReplyActionEnabled)) {
                            mess = "Approval Action through Email Reply is Disabled";
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
                    }
                }
                catch (Exception ex) {
                    SettingsAction.logger.log(Level.INFO, "Exception while enabling - 'Approval Action through Email Reply Option' #### {0}", ex);
                }
                // Same handling as the email-reply option: only "true"/"false" are stored,
                // anything else reloads the stored value into the form.
                String enableAcknowledgeNotification = settings.getEnableAcknowledgeNotification();
                SettingsAction.logger.log(Level.INFO, "enableacknowledgment::" + enableAcknowledgeNotification);
                try {
                    if (!"true".equalsIgnoreCase(enableAcknowledgeNotification) && !"false".equalsIgnoreCase(enableAcknowledgeNotification)) {
                        settings.setEnableAcknowledgeNotification(GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction"));
                    }
                    else {
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", enableAcknowledgeNotification);
                        String mess = "Acknowledgement for Approval Action through Email Reply is Enabled";
                        if ("false".equalsIgnoreCase(enableAcknowledgeNotification)) {
                            mess = "Acknowledgement for Approval Action through Email Reply is Disabled";
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
                    }
                }
                catch (Exception ex) {
                    SettingsAction.logger.log(Level.INFO, "Exception while enabling - 'Acknowledgement for Approval Action through Email Reply Option' #### {0}", ex);
                }
            }
            final String isMobileAppsForRequesterAllowed = settings.getAllowMobileAppsForRequester();
            try {
                SDPAPIUtil.getInstance().setAllowMobileAppsForRequester(isMobileAppsForRequesterAllowed);
                selfservBuf.append("\n Allow mobile apps for the requesters:\"" + isMobileAppsForRequesterAllowed + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of allowing mobile apps for the requesters ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // DNS name, default language and dynamic user addition are saved in an MDH setup only
            // through the updateESM branch.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.setDnsName(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.setDefaultSystemLanguage(settings, selfservBuf, request);
            }
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.updateDynamicUserAddition(settings, selfservBuf, request);
            }
            final String showFreeAnswers = settings.getShowFreeAnswers();
            SettingsAction.logger.log(Level.INFO, "showFreeAnswers : {0}", showFreeAnswers);
            try {
                // setShowFreeAnswers skips null, so a request without this field keeps whatever
                // disableFA or the earlier stored value left.
                this.setShowFreeAnswers(showFreeAnswers);
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String solSelfApprove = settings.getSolSelfApprove();
            final boolean hideSolutionToRequester = settings.getHideSolutionToReq();
            try {
                // setSol_SelfApprove catches its own errors, so this catch only sees failures from
                // setSolToRequester; the audit lines are appended only when both calls return.
                this.setSol_SelfApprove(solSelfApprove);
                this.setSolToRequester(hideSolutionToRequester);
                selfservBuf.append("\nSelf Approve Solution: \"" + solSelfApprove + "\"");
                selfservBuf.append("\nShow Solution To Requesters: \"" + hideSolutionToRequester + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the SolutionselfApproval ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final boolean hideForwardSolutionToRequester = settings.getHideForwardSolutionToReq();
            try {
                this.setSolForwardToRequester(hideForwardSolutionToRequester);
                // The form field means "hide", so the audit records its negation to read as
                // whether the forward button is shown.
                selfservBuf.append("\nShow Forward Button in Solution To Requesters: \"" + !hideForwardSolutionToRequester + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the Forward Button in Solution {0}", (Throwable)e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Remote control access is saved only for an IT help desk with Assets on. It is
            // update-only, and a failure is logged without a page message.
            if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                final String remoteDA = settings.getRemoteDA();
                try {
                    final Criteria remoteCr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"Role", 0);
                    final Criteria remoteCr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"Allow Remote Control Access", 0);
                    final UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                    uql.setUpdateColumn("PARAMVALUE", (Object)remoteDA);
                    uql.setCriteria(remoteCr1.and(remoteCr2));
                    ResourcesUtil.getInstance().update(uql);
                    selfservBuf.append("\nRemote Control Access: \"" + remoteDA + "\"");
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while saving the Remote Control Access ", e);
                }
            }
            final String inc_nonoperationalhours = settings.getInc_nonOperationalHours();
            SettingsAction.logger.log(Level.INFO, "inc_nonoperationalhours : {0}", inc_nonoperationalhours);
            try {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Include_non_operational_hours", "Worklog", inc_nonoperationalhours);
                selfservBuf.append("\nInclude non operational hours: \"" + inc_nonoperationalhours + "\"");
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving include non operational hours ", e);
            }
            // Backup technician behaviour is add-or-update; a new row also gets a description.
            // This step has no try of its own, so a persistence failure leaves the branch here.
            final String backupTechConfig = String.valueOf(settings.getBackupTechConfiguration());
            final Criteria backupTechConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"BackupTech", 0);
            final Criteria backupTechConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"Behaviour", 0);
            DataObject backupTechConfigdataObject = DataAccessUtil.getInstance().get("GlobalConfig", backupTechConfigCrit.and(backupTechConfigCrit1));
            if (backupTechConfigdataObject.containsTable("GlobalConfig")) {
                final Row gRow = backupTechConfigdataObject.getRow("GlobalConfig");
                gRow.set("PARAMVALUE", (Object)backupTechConfig);
                backupTechConfigdataObject.updateRow(gRow);
                ResourcesUtil.getInstance().update(backupTechConfigdataObject);
            }
            else {
                backupTechConfigdataObject = ResourcesUtil.getInstance().constructDataObject();
                final Row gRow = new Row("GlobalConfig");
                gRow.set("CATEGORY", (Object)"BackupTech");
                gRow.set("PARAMETER", (Object)"Behaviour");
                gRow.set("PARAMVALUE", (Object)backupTechConfig);
                gRow.set("DESCRIPTION", (Object)"To assign backup technician based on CreatedTime or DueByTime");
                backupTechConfigdataObject.addRow(gRow);
                ResourcesUtil.getInstance().add(backupTechConfigdataObject);
            }
            // Lockout on: the try count and period are written into the two joined profile rows
            // and saved in one update, e.g. 5 tries and a period of 30. Lockout off: only
            // ALLOWED_BADLOGIN becomes -1 and the stored period stays for later re-enabling.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                final boolean enableAccountLocked = settings.getEnableAccountLocked();
                if (enableAccountLocked) {
                    final Integer allowedBadLobinStr = settings.getNoOfTries();
                    final Integer lockedPeriodStr = settings.getTimePeriod();
                    final DataObject dObject = this.getAccountLockedDO();
                    final Row allowedBadLoginRow = dObject.getRow("AaaAccAdminProfile");
                    allowedBadLoginRow.set("ALLOWED_BADLOGIN", (Object)allowedBadLobinStr);
                    SettingsAction.logger.log(Level.FINE, "Allowed Bad Login is {0}", allowedBadLoginRow);
                    dObject.updateRow(allowedBadLoginRow);
                    final Row lockedPeriodRow = dObject.getRow("AaaPasswordProfile");
                    lockedPeriodRow.set("UPDATE_INTERVAL", (Object)Integer.valueOf(lockedPeriodStr.intValue()));
                    SettingsAction.logger.log(Level.FINE, "Locked Period is {0}", lockedPeriodRow);
                    dObject.updateRow(lockedPeriodRow);
                    ResourcesUtil.getInstance().update(dObject);
                }
                else {
                    final UpdateQueryImpl uql = new UpdateQueryImpl("AaaAccAdminProfile");
                    uql.setUpdateColumn("ALLOWED_BADLOGIN", (Object)SettingsAction.DISABLE_ACCOUNTLOCKED);
                    final Criteria profileCrit = new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), (Object)SettingsAction.PROFILE_ID, 0);
                    uql.setCriteria(profileCrit);
                    ResourcesUtil.getInstance().update(uql);
                }
            }
            // Logo flags in an MDH setup are saved only through the updateESM branch.
            if (!MDHSettings.getInstance().isMDHSetup()) {
                this.saveLogoSettings(settings, selfservBuf, request);
            }
            final String nonLoginSolutionView = settings.getAllowNonLoginSolutionView();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", nonLoginSolutionView);
                selfservBuf.append("\nNon Login Solution View: \"" + nonLoginSolutionView + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the NonLoginSolutionView ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String allowRTCreate = settings.getAllowTechCreateReplyTemplate();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowCRUDToTech", "Reply_Template", allowRTCreate);
                selfservBuf.append("\nAllow technicians to create reply template: \"" + allowRTCreate + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the AllowCRUDToTech ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            final String allowLoginClose = settings.getAllowLoginClose();
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE", allowLoginClose);
                selfservBuf.append("\nNon Login Close Request Allowed: \"" + allowLoginClose + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the close oeration in non Login settings  ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // The move status is stored only if it is one of the completed statuses. A closure
            // code is kept only when the status is the Closed status and the code is an active
            // closure code. Any other status, or Closed with no code, stores "-1" for the closure
            // code. Both ids must parse as Long, and a parse failure is reported as a save
            // failure.
            final String moveConfiguration = settings.getMoveConfiguration();
            final String moveStatus = settings.getMoveStatus();
            try {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Delete_Or_Retain", "Request_Move", moveConfiguration);
                final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                final HashMap allcompletedMap = sdpBridge.getAllCompletedStatus(true);
                // The completed-status map is put on the request before validation, so the page
                // can list the statuses even when the chosen one is rejected.
                request.setAttribute("allCompletedStatus", (Object)allcompletedMap);
                if (moveStatus != null && allcompletedMap.keySet().contains(new Long(moveStatus))) {
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Move_Status", "Request_Move", moveStatus);
                    final String moveClosureCode = settings.getMoveClosureCode();
                    if (moveClosureCode != null && sdpBridge.getStatusId("Closed").equals(new Long(moveStatus))) {
                        final Hashtable closureCode = sdpBridge.getAllActiveRequestClosureCodes();
                        if (closureCode.keySet().contains(new Long(moveClosureCode))) {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Move_Closure_Code", "Request_Move", moveClosureCode);
                            request.setAttribute("closureCodeAfterMove", (Object)moveClosureCode);
                        }
                    }
                    else {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Move_Closure_Code", "Request_Move", "-1");
                    }
                    request.setAttribute("selectStatusAfterMove", (Object)moveStatus);
                }
                selfservBuf.append("\nBase Ticket Status after move \"" + moveStatus + "\"");
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the Ticket Status after move ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Stored as "true"/"false" from a boolean, with no try around it.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AllowToCancelDirectly", "RequesterFeatures", settings.getAllowCancelRequestDirectly() ? "true" : "false");
            final boolean mandateApprovalComments = settings.getMandateApprovalComments();
            try {
                ServiceDeskUtil.getInstance().setMandateApprovalComments(mandateApprovalComments);
                selfservBuf.append("\nMandate Request Approval Comments: " + mandateApprovalComments);
            }
            catch (Exception e) {
                SettingsAction.logger.log(Level.SEVERE, "Exception while updating mandateApprovalComments {0}", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            // Reached even after individual failure messages, so the page may show both.
            ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", selfservBuf.toString(), "", 2, 2);
        }
        else if ("view".equals(mode) || "viewESM".equals(mode)) {
            try {
                SettingsAction.logger.log(Level.FINE, " Inside Default Settings.......... ");
                final String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                final boolean showFreeAnswers = ServiceDeskUtil.getInstance().showFreeAnswers();
                // The boolean is stored on the form as the string "true" or "false", matching how
                // the update branch reads it back.
                settings.setShowFreeAnswers(Boolean.valueOf(showFreeAnswers).toString());
                final String logcheck = GlobalConfigUtil.getInstance().getGlobalConfigValue("LogLogo", "SetLoglogo");
                settings.setLogCheck(logcheck);
                final String headcheck = GlobalConfigUtil.getInstance().getGlobalConfigValue("HeadLogo", "SetHeadLogo");
                settings.setHeadCheck(headcheck);
                final String showTask = ServiceDeskUtil.getInstance().showTask();
                settings.setTaskShow(showTask);
                // The base currency comes as one JSON object; the page gets "<name>-<code>" for
                // display, and the form gets the id and symbol the update branch will send back.
                final JSONObject jsonObject = new CurrencyUtil().getBaseCurrencyJson();
                final Long baseCurrencyId = (Long)jsonObject.get("baseCurrencyId");
                final String baseCurrencyCode = (String)jsonObject.get("baseCurrencyCode");
                final String baseCurrencySymbol = (String)jsonObject.get("baseCurrencySymbol");
                final String baseCurrency = (String)jsonObject.get("baseCurrencyName") + "-" + (String)jsonObject.get("baseCurrencyCode");
                request.setAttribute("baseCurrency", (Object)baseCurrency);
                settings.setCurrency(baseCurrencyId.toString());
                settings.setCurrencySymbol(baseCurrencySymbol);
                // Each boolean flag below is turned into "true"/"false" because the form fields
                // are strings.
                final boolean isDynamicUserAddition = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
                String addUser = "true";
                if (!isDynamicUserAddition) {
                    addUser = "false";
                }
                settings.setAddUser(addUser);
                String localAuth = "true";
                final boolean isLocalAuth = ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled();
                if (!isLocalAuth) {
                    localAuth = "false";
                }
                settings.setLocalAuth(localAuth);
                String emailIDBased = "true";
                final boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
                if (!isEmailIDBased) {
                    emailIDBased = "false";
                }
                settings.setEmailIDBased(emailIDBased);
                // Auto-select and new-user email flags exist only on non-asset builds; both
                // readers default to true when no row exists.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    String selectAsset = "true";
                    final boolean isAutoAssetSelect = this.isAutoAssetSelectEnabled();
                    if (!isAutoAssetSelect) {
                        selectAsset = "false";
                    }
                    settings.setSelectAsset(selectAsset);
                    if (this.getProcessEmailFromNewUser()) {
                        settings.setProcessEmailFromNewUser("true");
                    }
                    else {
                        settings.setProcessEmailFromNewUser("false");
                    }
                }
                String autoSugg = "true";
                try {
                    autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ShowSuggestionsToRequesters");
                    settings.setAutoSuggestForRequesters(autoSugg);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while getting auto-suggest option value from cache:{0}", (Throwable)e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                String statusComment = "false";
                try {
                    statusComment = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
                    settings.setStatusCommentForRequest(statusComment);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while getting status comment mandatory option value from cache:{0}", (Throwable)e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                // The schedule time attribute is set only when a value is stored, so the page
                // falls back to its own default otherwise.
                String approvalReminderEnabled = "false";
                String approvalLimitEnabled = "true";
                try {
                    approvalReminderEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "APPROVAL_REMINDER");
                    settings.setApprovalReminder(approvalReminderEnabled);
                    approvalLimitEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("NotificationLimitEnabled", "APPROVAL_REMINDER");
                    settings.setStopApprovalReminderNotifBasedOnCount(approvalLimitEnabled);
                    final String apprScheduleTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("ScheduleTime", "APPROVAL_REMINDER");
                    if (apprScheduleTime != null) {
                        request.setAttribute("ApprScheduleTimeInMins", (Object)apprScheduleTime);
                    }
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while getting approval reminder option value from cache:{0}", (Throwable)e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
                try {
                    final String cleanClosedWoSystemNotificationEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "CleanClosedWOSystemNotification");
                    settings.setCleanClosedWOSystemNotificationEnabled(cleanClosedWoSystemNotificationEnabled);
                }
                catch (Exception ex) {
                    SettingsAction.logger.log(Level.INFO, "Exception occured while getting cleanClosedWoSystemNotificationEnabled option enabled or not from StabilityGlobalconfig :  {0}", ex);
                }
                String isApprovalRequiresLogin = "false";
                try {
                    isApprovalRequiresLogin = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction");
                    settings.setApprovalRequiresLogin(isApprovalRequiresLogin);
                }
                catch (Exception ex) {
                    SettingsAction.logger.log(Level.INFO, "Exception occured while getting approval action through login is enablled or not. :  {0} ", ex);
                }
                // A failed lookup leaves the flag false, so the box shows unticked rather than
                // failing the page.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    boolean isApproveIfRequesterIsAppr = false;
                    try {
                        isApproveIfRequesterIsAppr = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ApproveIfRequesterIsAppr", "AutoApprovalAction"));
                    }
                    catch (Exception ex) {
                        SettingsAction.logger.log(Level.INFO, "Exception occured while getting approval automation is enabled or not for previous stage approvers. :  {0} ", ex);
                    }
                    settings.setApproveIfRequesterIsAppr(isApproveIfRequesterIsAppr);
                    boolean isApproveIfAlreadyApproved = false;
                    try {
                        isApproveIfAlreadyApproved = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ApproveIfAlreadyApproved", "AutoApprovalAction"));
                    }
                    catch (Exception ex) {
                        SettingsAction.logger.log(Level.INFO, "Exception occured while getting approval automation is enabled or not when requester is approver. :  {0} ", ex);
                    }
                    settings.setApproveIfAlreadyApproved(isApproveIfAlreadyApproved);
                }
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    try {
                        final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        final String approvalReplyActionEnabled = sdpBridge.getApprovalPrediction();
                        settings.setApprovalReplyActionEnabled(approvalReplyActionEnabled);
                        final String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
                        settings.setEnableAcknowledgeNotification(enableAcknowledgeNotification);
                    }
                    catch (Exception ex) {
                        SettingsAction.logger.log(Level.INFO, "Exception occured while getting approval through email reply option enabled or not : {0}", ex);
                    }
                }
                final String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
                settings.setWeekStartDay(weekStartDay);
                // Quick create defaults to on when no row exists; a stored row turns it on only
                // for the exact value "true".
                boolean isEnabled = true;
                final Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"PortalSettings", 0);
                final Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"QuickCreate", 0);
                final DataObject dataObject = DataAccessUtil.getInstance().get("GlobalConfig", crit.and(crit1));
                if (dataObject.containsTable("GlobalConfig")) {
                    final String isSelected = (String)dataObject.getFirstValue("GlobalConfig", "PARAMVALUE");
                    if (isSelected.equals("true")) {
                        isEnabled = true;
                    }
                    else {
                        isEnabled = false;
                    }
                }
                if (isEnabled) {
                    settings.setQuickCreate("true");
                }
                else {
                    settings.setQuickCreate("false");
                }
                final boolean isDynamicLoginAddition = ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled();
                String addLogin = "true";
                if (!isDynamicLoginAddition) {
                    addLogin = "false";
                }
                settings.setAddLogin(addLogin);
                // The string options below are normalized: only the exact value "true" gives
                // "true", and null or anything else shows as "false".
                final String reqReOpenOption = ServiceDeskUtil.getInstance().getReqReOpenOption();
                if (reqReOpenOption != null && reqReOpenOption.equals("true")) {
                    settings.setReqReOpenOption("true");
                }
                else {
                    settings.setReqReOpenOption("false");
                }
                final String stopTimer = ServiceDeskUtil.getInstance().getStopTimer();
                if (stopTimer != null && stopTimer.equals("true")) {
                    settings.setStopTimer("true");
                }
                else {
                    settings.setStopTimer("false");
                }
                final String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimerStatus();
                if (stopTimerStatus != null) {
                    settings.setStopTimerStatus(stopTimerStatus);
                    request.setAttribute("stopTimerStatus", (Object)stopTimerStatus);
                }
                final String showApprovalTab = ServiceDeskUtil.getInstance().getShowApprovalTab();
                if (showApprovalTab != null && showApprovalTab.equals("true")) {
                    settings.setShowApprovalTab("true");
                }
                else {
                    settings.setShowApprovalTab("false");
                }
                final String reqCloseOption = ServiceDeskUtil.getInstance().getReqCloseOption();
                if (reqCloseOption != null && reqCloseOption.equals("true")) {
                    settings.setReqCloseOption("true");
                }
                else {
                    settings.setReqCloseOption("false");
                }
                final String onholdOption = ServiceDeskUtil.getInstance().getOnholdOption();
                if (onholdOption != null && onholdOption.equals("true")) {
                    settings.setOnholdOption("true");
                }
                else {
                    settings.setOnholdOption("false");
                }
                final String approvalRestrictionType = ServiceDeskUtil.getInstance().getGlobalApprovalRestrictionType();
                settings.setApprovalRestrictionType(approvalRestrictionType);
                final String advancedApprovalRestriction = ServiceDeskUtil.getInstance().getAdvancedApprovalRestriction();
                settings.setAdvancedApprovalRestriction(advancedApprovalRestriction);
                // Reopen option: "New", "Never" and "TimePeriod" map to themselves, and any other
                // value, null included, shows as "Always". The reopen age is loaded only for
                // "TimePeriod", with null shown on the form as "0".
                final String reqGlobalReOpenOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
                if (reqGlobalReOpenOption != null && reqGlobalReOpenOption.equals("New")) {
                    settings.setReqGlobalReOpenOption("New");
                }
                else if (reqGlobalReOpenOption != null && reqGlobalReOpenOption.equals("Never")) {
                    settings.setReqGlobalReOpenOption("Never");
                }
                else if (reqGlobalReOpenOption != null && reqGlobalReOpenOption.equals("TimePeriod")) {
                    settings.setReqGlobalReOpenOption("TimePeriod");
                    final String reopenAge = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    if (reopenAge == null) {
                        settings.setReOpenAge("0");
                    }
                    else {
                        settings.setReOpenAge(reopenAge);
                    }
                    request.setAttribute("reopenAge", (Object)reopenAge);
                }
                else {
                    settings.setReqGlobalReOpenOption("Always");
                }
                final String reqSearch = ServiceDeskUtil.getInstance().getReqSearchOption();
                final String solSelfApprove = this.getSol_SelfApprove();
                settings.setSolSelfApprove(solSelfApprove);
                settings.setHideSolutionToReq(this.getHideSolutionToReq());
                settings.setHideForwardSolutionToReq(this.getHideForwardSolutionToReq());
                // Reverse of setReqSearchDetails: "RequesterOnly" means the box is off, and any
                // other value, including none stored, means on.
                if (reqSearch != null && reqSearch.equals("RequesterOnly")) {
                    settings.setReqSearch("false");
                }
                else {
                    settings.setReqSearch("true");
                }
                String language = ServiceDeskUtil.getInstance().getSystemLanguage();
                if (language == null) {
                    language = "default";
                }
                settings.setChooseLanguage(language);
                request.setAttribute("sdDnsName", (Object)webUrl);
                // Reverse of setRequesterDetails: "ShowAndEdit" gives "showandedit", "ShowTab"
                // gives "show", "ShowTabWithAdditionalFields" gives "showWithAdditionalFields".
                // "Hide" or null leaves the form field unset. Two of the values also go on the
                // request as "reqdetail".
                final String reqdetail = ServiceDeskUtil.getInstance().getReqDetailOption();
                if (reqdetail != null) {
                    if (reqdetail.equals("ShowAndEdit")) {
                        settings.setReqDetail("showandedit");
                        request.setAttribute("reqdetail", (Object)"showandedit");
                    }
                    else if (reqdetail.equals("ShowTab")) {
                        settings.setReqDetail("show");
                    }
                    else if (reqdetail.equals("ShowTabWithAdditionalFields")) {
                        settings.setReqDetail("showWithAdditionalFields");
                        request.setAttribute("reqdetail", (Object)"showWithAdditionalFields");
                    }
                }
                // The portal list is exposed only when at least one portal has allowed roles.
                final JSONArray portalAllowRoles = this.getPortalListForUserAdd();
                if (portalAllowRoles != null && portalAllowRoles.length() > 0) {
                    request.setAttribute("portalList", (Object)portalAllowRoles);
                }
                final String editType = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "EDIT_REQUEST_TYPE");
                if ("IncidentAndService".equals(editType)) {
                    settings.setEditIncident("Incident");
                    settings.setEditService("Service");
                }
                else if ("Incident".equals(editType)) {
                    settings.setEditIncident(editType);
                }
                else if ("Service".equals(editType)) {
                    settings.setEditService(editType);
                }
                // "Requesters" ticks both boxes, matching the update branch, where ticking
                // requesters wins over approvers.
                final String userAllowed = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ServiceCost", "UserTypesToView");
                if ("Requesters".equals(userAllowed)) {
                    settings.setShowCostToReq(true);
                    settings.setShowCostToApprover(true);
                }
                else if ("Approvers".equals(userAllowed)) {
                    settings.setShowCostToApprover(true);
                }
                // Only the first DefaultConfigValue row is read; the update helper writes the flag
                // to every row.
                final DataObject dcvDO = DBUtilities.getInstance().getRows("DefaultConfigValue", (Criteria)null);
                if (dcvDO.containsTable("DefaultConfigValue")) {
                    final Row row = dcvDO.getFirstRow("DefaultConfigValue");
                    final Boolean showAssocWSbool = (Boolean)row.get("SHOWWSOFREQINSS");
                    if (showAssocWSbool != null) {
                        settings.setShowAssocWS(showAssocWSbool.toString());
                    }
                }
                try {
                    final Criteria remoteCr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"Role", 0);
                    final Criteria remoteCr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"Allow Remote Control Access", 0);
                    final DataObject remDO = DataAccessUtil.getInstance().get("GlobalConfig", remoteCr1.and(remoteCr2));
                    if (remDO.containsTable("GlobalConfig")) {
                        final String remFlag = (String)remDO.getFirstValue("GlobalConfig", "PARAMVALUE");
                        settings.setRemoteDA(remFlag);
                    }
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while saving the Remote Control Access ", e);
                }
                final Boolean reqProjOption = ServiceDeskUtil.getInstance().showProjAssociationtoRequester();
                if (reqProjOption) {
                    settings.setReqProjectOption("true");
                }
                else {
                    settings.setReqProjectOption("false");
                }
                final boolean groupview = ServiceDeskUtil.getInstance().canShowGroupInView();
                settings.setGroupviewOption(groupview);
                try {
                    final String showSiteDetails = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_SITE_DETAILS", "RequestFeatures");
                    settings.setShowSiteDetails(showSiteDetails);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while setting 'SHOW_SITE_DETAILS' ", e);
                }
                try {
                    final String mergeEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("MERGE_INCIDENT_SERVICE", "SSP");
                    settings.setMergeTemplates(mergeEnabled);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while setting 'MERGE_INCIDENT_SERVICE' ", e);
                }
                try {
                    final String isDefaultTemplateDisabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP");
                    settings.setDisableDefaultTemplate(isDefaultTemplateDisabled);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while setting 'DISABLE_DEFAULT_REQUEST_TEMPLATE' ", e);
                }
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    try {
                        final String trashRequestTimeLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("DELETION_TIME_LIMIT", "TRASHED_REQUEST");
                        settings.setTrashTimeLimit(trashRequestTimeLimit);
                    }
                    catch (Exception e) {
                        SettingsAction.logger.log(Level.SEVERE, "Exception while setting 'DELETION_TIME_LIMIT' ", e);
                    }
                }
                try {
                    final String backupTechConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("Behaviour", "BackupTech", "DueBy");
                    settings.setBackupTechConfiguration(backupTechConfig);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while setting 'BackupTech Behaviour' ", e);
                }
                // The lockout box is ticked unless the stored try count equals -1. The try count
                // and period are loaded either way, so the form shows -1 when lockout is off.
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    boolean isEnabledAccLocked = true;
                    final DataObject dObject = this.getAccountLockedDO();
                    SettingsAction.logger.log(Level.FINE, " Data Object {0}", dObject);
                    final Row alloweBadLoginrow = dObject.getRow("AaaAccAdminProfile");
                    final Integer allowedBadLogin = (Integer)alloweBadLoginrow.get("ALLOWED_BADLOGIN");
                    settings.setNoOfTries(allowedBadLogin);
                    final Row intervalRow = dObject.getRow("AaaPasswordProfile");
                    final Integer lockedInterval = (Integer)intervalRow.get("UPDATE_INTERVAL");
                    settings.setTimePeriod(lockedInterval);
                    if (allowedBadLogin.equals(SettingsAction.DISABLE_ACCOUNTLOCKED)) {
                        isEnabledAccLocked = false;
                    }
                    settings.setEnableAccountLocked(isEnabledAccLocked);
                }
                final Boolean allowMobileAppsForRequester = SDPAPIUtil.getInstance().getAllowMobileAppsForRequester();
                if (allowMobileAppsForRequester) {
                    settings.setAllowMobileAppsForRequester("true");
                }
                else {
                    settings.setAllowMobileAppsForRequester("false");
                }
                final String inc_nonoperationalhours = GlobalConfigUtil.getInstance().getGlobalConfigValue("Include_non_operational_hours", "Worklog");
                settings.setInc_nonOperationalHours(inc_nonoperationalhours);
                final String nonLoginValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
                settings.setAllowNonLoginSolutionView(nonLoginValue);
                final String approvalPreview = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalPreview", "DEFAULT_VIEW");
                settings.setApprovalPreview(approvalPreview);
                final String printPreview = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("PrintPreview", "DEFAULT_VIEW");
                settings.setPrintPreview(printPreview);
                final String allowRTCreate = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowCRUDToTech", "Reply_Template");
                settings.setAllowTechCreateReplyTemplate(allowRTCreate);
                final String loginCloseAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "REQUEST_CLOSE");
                settings.setAllowLoginClose(loginCloseAllowed);
                // The stored move status is selected only when it is not "-1" and is still a
                // completed status. The closure code is restored only for the Closed status and
                // only while it is still an active code.
                try {
                    final String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain", "Request_Move");
                    settings.setMoveConfiguration(moveConfiguration);
                    HashMap allcompletedMap = new HashMap();
                    final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    allcompletedMap = sdpBridge.getAllCompletedStatus(true);
                    final String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status", "Request_Move");
                    settings.setMoveStatus(moveStatus);
                    if (!"-1".equals(moveStatus) && moveStatus != null && allcompletedMap.containsKey(new Long(moveStatus))) {
                        request.setAttribute("selectStatusAfterMove", (Object)moveStatus);
                        if (sdpBridge.getStatusId("Closed").equals(new Long(moveStatus))) {
                            final Hashtable closureCode = sdpBridge.getAllActiveRequestClosureCodes();
                            final String moveClosureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Closure_Code", "Request_Move");
                            if (moveClosureCode != null) {
                                final Long moveClosureCodeId = new Long(moveClosureCode);
                                if (closureCode.keySet().contains(moveClosureCodeId)) {
                                    settings.setMoveClosureCode(moveClosureCode);
                                    request.setAttribute("closureCodeAfterMove", (Object)moveClosureCode);
                                }
                            }
                        }
                    }
                    request.setAttribute("allCompletedStatus", (Object)allcompletedMap);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    SettingsAction.logger.log(Level.SEVERE, "Exception while saving the move request settings ", e);
                }
                final String allowCancelDirectly = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowToCancelDirectly", "RequesterFeatures");
                // equalsIgnoreCase on the literal handles a null stored value as false.
                settings.setAllowCancelRequestDirectly("true".equalsIgnoreCase(allowCancelDirectly));
                try {
                    final boolean mandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
                    settings.setMandateApprovalComments(mandateApprovalComments);
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.SEVERE, "Exception while getting mandateApprovalComments {0}", e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings ", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Self-Service Portal", "Error while saving the Self-Service Portal settings.", e.toString(), 1, 2);
            }
        }
        // viewESM loads the same data as view but renders the ESM page.
        if ("viewESM".equals(mode)) {
            returnPage = "applicationSettingsPage";
        }
        return mapping.findForward(returnPage);
    }
    
    /**
     * Reads the whole file into memory and rewrites it, replacing every line that contains the key
     * with key plus new value, e.g. "mail.toAddrList = old" becomes "mail.toAddrList = new". The
     * key includes its spaces, so a line written as "mail.toAddrList=old" is not matched. With no
     * matching line the file is rewritten unchanged, so the value is not added. The writer is
     * opened only after reading finishes, and each line, the last one included, ends with the
     * platform separator.
     */
    private void modifyFile(final File file, final String toBeModified, final String toBeAddedContent) throws IOException {
        FileReader fr = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            final String eol = System.getProperty("line.separator");
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            final StringBuilder newContent = new StringBuilder("");
            for (String line; (line = br.readLine()) != null; newContent.append(eol)) {
                if (line.contains(toBeModified)) {
                    newContent.append(toBeModified + toBeAddedContent);
                }
                else {
                    newContent.append(line);
                }
            }
            fw = new FileWriter(file);
            bw = new BufferedWriter(fw);
            bw.write(newContent.toString());
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
    }
    
    /**
     * Add-or-update pattern shared by several helpers: select the GlobalConfig row by category and
     * parameter, do nothing for null input, insert a new row when none matched, otherwise set
     * PARAMVALUE and update. Here the key is Other_Solutions/FREEANSWERS_LINK.
     */
    private void setShowFreeAnswers(final String showFreeAnswers) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"Other_Solutions", 0);
        crit2 = new Criteria(column2, (Object)"FREEANSWERS_LINK", 0);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        SettingsAction.logger.log(Level.FINE, "serverDO : {0}", serverDO);
        if (showFreeAnswers != null) {
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"Other_Solutions");
                nameRow.set("PARAMETER", (Object)"FREEANSWERS_LINK");
                nameRow.set("PARAMVALUE", (Object)showFreeAnswers);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                // Sets PARAMVALUE on the GlobalConfig rows held in the fetched object, so
                // duplicate matching rows all get the new value.
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)showFreeAnswers);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Same add-or-update pattern for RequesterFeatures/RequesterTask; null leaves the stored value
     * alone.
     */
    private void setTaskDetails(final String showTask) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"RequesterFeatures", 0);
        crit2 = new Criteria(column2, (Object)"RequesterTask", 0);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        SettingsAction.logger.log(Level.INFO, "serverDO  of task details : {0}", serverDO);
        if (showTask != null) {
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"RequesterFeatures");
                nameRow.set("PARAMETER", (Object)"RequesterTask");
                nameRow.set("PARAMVALUE", (Object)showTask);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)showTask);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Stores "All" for "true" and "RequesterOnly" for every other non-null value, with the same
     * add-or-update pattern; null changes nothing.
     */
    private void setReqSearchDetails(String reqSearch) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"RequesterFeatures", 0);
        crit2 = new Criteria(column2, (Object)"RequesterSearch", 0);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        SettingsAction.logger.log(Level.INFO, "serverDO  of task details : {0}", serverDO);
        if (reqSearch != null) {
            if (reqSearch.equals("true")) {
                reqSearch = "All";
            }
            else {
                reqSearch = "RequesterOnly";
            }
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"RequesterFeatures");
                nameRow.set("PARAMETER", (Object)"RequesterSearch");
                nameRow.set("PARAMVALUE", (Object)reqSearch);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)reqSearch);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Maps form values to stored ones: "showandedit" to "ShowAndEdit", "show" to "ShowTab",
     * "showWithAdditionalFields" to "ShowTabWithAdditionalFields", and null to "Hide". Any other
     * value is stored unchanged. Unlike the similar helpers it always writes, because null has its
     * own meaning. Two cases also set the "reqdetail" request attribute the page reads.
     */
    private void setRequesterDetails(String reqdetail, final HttpServletRequest request) throws Exception {
        SettingsAction.logger.log(Level.FINE, "in setRequesterDetails ");
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"RequesterFeatures", 0);
        crit2 = new Criteria(column2, (Object)"RequesterDetail", 0);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        SettingsAction.logger.log(Level.FINE, "serverDO  of task details : {0}", serverDO);
        if (reqdetail != null && reqdetail.equals("showandedit")) {
            reqdetail = "ShowAndEdit";
            request.setAttribute("reqdetail", (Object)"showandedit");
        }
        else if (reqdetail != null && reqdetail.equals("show")) {
            reqdetail = "ShowTab";
        }
        else if (reqdetail != null && reqdetail.equals("showWithAdditionalFields")) {
            reqdetail = "ShowTabWithAdditionalFields";
            request.setAttribute("reqdetail", (Object)"showWithAdditionalFields");
        }
        else if (reqdetail == null) {
            reqdetail = "Hide";
        }
        if (serverDO.isEmpty()) {
            final Row nameRow = new Row("GlobalConfig");
            nameRow.set("CATEGORY", (Object)"RequesterFeatures");
            nameRow.set("PARAMETER", (Object)"RequesterDetail");
            nameRow.set("PARAMVALUE", (Object)reqdetail);
            serverDO.addRow(nameRow);
            ResourcesUtil.getInstance().add(serverDO);
        }
        else {
            serverDO.set("GlobalConfig", "PARAMVALUE", (Object)reqdetail);
            ResourcesUtil.getInstance().update(serverDO);
        }
    }
    
    /**
     * Writes the flag with an update query that has no criteria, so every DefaultConfigValue row
     * gets it. "true" or "on", the value browsers send for a ticked checkbox, gives TRUE, and any
     * other non-null value gives FALSE. Null skips the write, but the audit line is still added.
     */
    private void updateShowOnlyAssociatedAssetsInSSP(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        try {
            final String showAssocWS = settings.getShowAssocWS();
            if (showAssocWS != null) {
                final UpdateQueryImpl newSql = new UpdateQueryImpl("DefaultConfigValue");
                if ("true".equals(showAssocWS) || "on".equals(showAssocWS)) {
                    newSql.setUpdateColumn("SHOWWSOFREQINSS", (Object)Boolean.TRUE);
                }
                else {
                    newSql.setUpdateColumn("SHOWWSOFREQINSS", (Object)Boolean.FALSE);
                }
                ResourcesUtil.getInstance().update(newSql);
            }
            selfservBuf.append(",Show WS associated to requester: \"" + showAssocWS + "\"");
        }
        catch (Exception e) {
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of Show Only Associated Assets", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    /**
     * Same add-or-update pattern for System/LANGUAGE; null keeps the current language.
     */
    private void setSystemLanguage(String language) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"System", 0);
        crit2 = new Criteria(column2, (Object)"LANGUAGE", 0);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        SettingsAction.logger.log(Level.INFO, "serverDO : {0}", serverDO);
        if (language != null) {
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"System");
                nameRow.set("PARAMETER", (Object)"LANGUAGE");
                nameRow.set("PARAMVALUE", (Object)language);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)language);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Public and self-contained: loads the SOLUTIONS_APPROVAL row and sets it only for the exact
     * values "true" or "false". Any other value still issues an update with the row unchanged.
     * Every exception, including one from a null status, is caught and logged here, so callers
     * never see a failure from it.
     */
    public void setSol_SelfApprove(final String status) {
        try {
            final SelectQuery sql1 = (SelectQuery)new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql1.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            final Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"SOLUTIONS_APPROVAL", 0);
            final Criteria criteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"SOLUTIONSELFAPPROVE", 0);
            final Criteria criteria3 = criteria1.and(criteria2);
            sql1.setCriteria(criteria3);
            final DataObject pmDO1 = DataAccessUtil.getInstance().get(sql1);
            final Row row1 = pmDO1.getFirstRow("GlobalConfig");
            if (status.equals("true")) {
                row1.set("PARAMVALUE", (Object)"true");
            }
            else if (status.equals("false")) {
                row1.set("PARAMVALUE", (Object)"false");
            }
            pmDO1.updateRow(row1);
            ResourcesUtil.getInstance().update(pmDO1);
        }
        catch (Exception e) {
            SettingsAction.logger.log(Level.INFO, "ExceptionOccured while updating the Globalconfig" + e);
        }
    }
    
    /**
     * Returns "true" only when the row exists and its value equals "true" ignoring case, so the
     * form always receives lowercase "true" or "false".
     */
    public String getSol_SelfApprove() throws Exception {
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
        final Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"SOLUTIONS_APPROVAL", 0);
        final Criteria criteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"SOLUTIONSELFAPPROVE", 0);
        final Criteria criteria3 = criteria1.and(criteria2);
        sql.setCriteria(criteria3);
        final DataObject pmDO1 = DataAccessUtil.getInstance().get(sql);
        if (pmDO1.containsTable("GlobalConfig")) {
            final Row row1 = pmDO1.getFirstRow("GlobalConfig");
            final String state = (String)row1.get("PARAMVALUE");
            if (state.equalsIgnoreCase("true")) {
                return "true";
            }
        }
        return "false";
    }
    
    /**
     * Reads from the cached global config rather than the database and treats anything but "false"
     * (any case) as enabled, so a missing row or a null value means true.
     */
    public boolean isAutoAssetSelectEnabled() throws Exception {
        boolean toReturn = true;
        final DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        final Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"AUTOASSIGN", 2, false);
        final Criteria criteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"AUTOASSIGN_OF_ASSET_IN_REQUEST", 2, false);
        final Criteria criteria3 = criteria1.and(criteria2);
        final Row row = dObj.getRow("GlobalConfig", criteria3);
        if (row != null) {
            final String selectAsset = (String)row.get("PARAMVALUE");
            if (selectAsset != null && selectAsset.equalsIgnoreCase("false")) {
                toReturn = false;
            }
        }
        return toReturn;
    }
    
    /**
     * Same cache lookup and default as the asset flag: only a stored "false", in any case, turns
     * processing of mail from new users off.
     */
    public boolean getProcessEmailFromNewUser() throws Exception {
        boolean toReturn = true;
        final DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        final Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"EmailParsing", 2, false);
        final Criteria criteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"Accept_Email_From_New_User", 2, false);
        final Criteria criteria3 = criteria1.and(criteria2);
        final Row row = dObj.getRow("GlobalConfig", criteria3);
        if (row != null) {
            final String processEmailFromNewUser = (String)row.get("PARAMVALUE");
            if (processEmailFromNewUser != null && processEmailFromNewUser.equalsIgnoreCase("false")) {
                toReturn = false;
            }
        }
        return toReturn;
    }
    
    /**
     * Update-only: rows matching EmailParsing/Accept_Email_From_New_User are changed, and nothing
     * is inserted when none exist.
     */
    public void setProcessEmailFromNewUser(final String processEmailFromNewUser) throws Exception {
        final UpdateQueryImpl uq = new UpdateQueryImpl("GlobalConfig");
        final Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"EmailParsing", 2, false);
        final Criteria criteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"Accept_Email_From_New_User", 2, false);
        final Criteria criteria3 = criteria1.and(criteria2);
        uq.setCriteria(criteria3);
        uq.setUpdateColumn("PARAMVALUE", (Object)processEmailFromNewUser);
        ResourcesUtil.getInstance().update(uq);
    }
    
    /**
     * Normalizes to lowercase "true" or "false" before the add-or-update, so "TRUE" is stored as
     * "true" and "yes" as "false".
     */
    private void setShowSiteDetails(String showSiteDetails) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"RequestFeatures", 0, false);
        crit2 = new Criteria(column2, (Object)"SHOW_SITE_DETAILS", 0, false);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (showSiteDetails != null && showSiteDetails != "") {
            if (showSiteDetails.equalsIgnoreCase("true")) {
                showSiteDetails = "true";
            }
            else {
                showSiteDetails = "false";
            }
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"RequestFeatures");
                nameRow.set("PARAMETER", (Object)"SHOW_SITE_DETAILS");
                nameRow.set("PARAMVALUE", (Object)showSiteDetails);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)showSiteDetails);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Normalizes like the site-details helper. When an existing value actually changes while
     * custom catalog sorting is "true", the stored reorder data is reset and custom sorting is
     * switched off before the new value is saved. For example old "false", new "true" with sorting
     * on triggers the reset. A first insert never triggers it.
     */
    private void setMergeIncidentAndService(String mergeOption) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"SSP", 0, false);
        crit2 = new Criteria(column2, (Object)"MERGE_INCIDENT_SERVICE", 0, false);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (mergeOption != null && mergeOption != "") {
            if (mergeOption.equalsIgnoreCase("true")) {
                mergeOption = "true";
            }
            else {
                mergeOption = "false";
            }
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"SSP");
                nameRow.set("PARAMETER", (Object)"MERGE_INCIDENT_SERVICE");
                nameRow.set("PARAMVALUE", (Object)mergeOption);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                final String oldMergeOption = (String)serverDO.getFirstValue("GlobalConfig", "PARAMVALUE");
                final String sortEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
                if (!mergeOption.equals(oldMergeOption) && "true".equals(sortEnabled)) {
                    final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.resetReorderData();
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog", "false");
                }
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)mergeOption);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Returns everything after the first '=' of the first line that contains mailPart, untrimmed,
     * or null when no line matches. Both readers are closed by try-with-resources even on an early
     * return. For example "mail.toAddrList = list1" gives " list1".
     */
    String getFOSMailFromFile(final File file, final String mailPart) throws IOException {
        String line = null;
        try (final FileReader fr = new FileReader(file);
             final BufferedReader br = new BufferedReader(fr)) {
            while ((line = br.readLine()) != null) {
                if (line.contains(mailPart)) {
                    // 61 is the '=' character
                    final int found = line.indexOf(61);
                    return line.substring(found + 1);
                }
            }
        }
        return null;
    }
    
    /**
     * A fresh bridge instance is created by reflection on every call; the same happens for each
     * bridge use in this class.
     */
    private void setSolToRequester(final Boolean hideSolutionToRequester) throws Exception {
        final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        sdpBridge.setSolutionToRequester(hideSolutionToRequester);
    }
    
    private void setSolForwardToRequester(final Boolean hideForwardSolutionToRequester) throws Exception {
        final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        sdpBridge.setForwardSolutionToRequester(hideForwardSolutionToRequester);
    }
    
    /**
     * The bridge reports whether requesters can access solutions, and the form field means the
     * reverse, so the result is negated.
     */
    public boolean getHideSolutionToReq() throws Exception {
        final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        return !sdpBridge.canRequesterAccessSolution();
    }
    
    /**
     * Negated for the same reason: the form stores "hide forward", while the bridge reports
     * whether forwarding is allowed.
     */
    public boolean getHideForwardSolutionToReq() throws Exception {
        final AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        return !sdpBridge.canRequesterAccessForward();
    }
    
    /**
     * Same normalization and add-or-update as the site-details helper, for
     * SSP/DISABLE_DEFAULT_REQUEST_TEMPLATE.
     */
    private void setDisableDefaultTemplate(String templateDisabled) throws Exception {
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        crit1 = new Criteria(column1, (Object)"SSP", 0, false);
        crit2 = new Criteria(column2, (Object)"DISABLE_DEFAULT_REQUEST_TEMPLATE", 0, false);
        criteria = crit1.and(crit2);
        final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (templateDisabled != null && templateDisabled != "") {
            if (templateDisabled.equalsIgnoreCase("true")) {
                templateDisabled = "true";
            }
            else {
                templateDisabled = "false";
            }
            if (serverDO.isEmpty()) {
                final Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", (Object)"SSP");
                nameRow.set("PARAMETER", (Object)"DISABLE_DEFAULT_REQUEST_TEMPLATE");
                nameRow.set("PARAMVALUE", (Object)templateDisabled);
                serverDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(serverDO);
            }
            else {
                serverDO.set("GlobalConfig", "PARAMVALUE", (Object)templateDisabled);
                ResourcesUtil.getInstance().update(serverDO);
            }
        }
    }
    
    /**
     * Unlike the other helpers, the target row is taken from the cached global config as a
     * sub-object, and the limit is stored as the int value passed in. A row is inserted when the
     * cache holds none for TRASHED_REQUEST/DELETION_TIME_LIMIT.
     */
    private void setTrashedRequestTimeLimit(int trashedRequestTimeLimit) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"TRASHED_REQUEST", 0, false);
        crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"DELETION_TIME_LIMIT", 0, false));
        final DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        final DataObject serverDO = dObj.getDataObject("GlobalConfig", crit);
        if (serverDO.isEmpty()) {
            final Row nameRow = new Row("GlobalConfig");
            nameRow.set("CATEGORY", (Object)"TRASHED_REQUEST");
            nameRow.set("PARAMETER", (Object)"DELETION_TIME_LIMIT");
            nameRow.set("PARAMVALUE", (Object)trashedRequestTimeLimit);
            serverDO.addRow(nameRow);
            ResourcesUtil.getInstance().add(serverDO);
        }
        else {
            serverDO.set("GlobalConfig", "PARAMVALUE", (Object)trashedRequestTimeLimit);
            ResourcesUtil.getInstance().update(serverDO);
        }
    }
    
    /**
     * Returns one object holding both the account admin profile row and its joined password
     * profile row for PROFILE_ID. Callers fetch each with getRow by table name and may update both
     * before a single save.
     */
    private DataObject getAccountLockedDO() throws Exception {
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("AaaAccAdminProfile"));
        sq.addJoin(new Join("AaaAccAdminProfile", "AaaPasswordProfile", new String[] { "ACCOUNTPROFILE_ID" }, new String[] { "PASSWDPROFILE_ID" }, 2));
        final Criteria profileCrit = new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), (Object)SettingsAction.PROFILE_ID, 0);
        sq.setCriteria(profileCrit);
        sq.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaAccAdminProfile", "ALLOWED_BADLOGIN"));
        sq.addSelectColumn(Column.getColumn("AaaPasswordProfile", "PASSWDPROFILE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaPasswordProfile", "UPDATE_INTERVAL"));
        final DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return dObject;
    }
    
    /**
     * Like the other form-to-setter helpers below, it declares Exception but catches everything
     * itself. On failure it adds the standard page message and writes no audit line.
     */
    private void setAddLogin(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String addLogin = settings.getAddLogin();
        SettingsAction.logger.log(Level.INFO, "Add Login : {0}", addLogin);
        try {
            ServiceDeskUtil.getInstance().setDynamicUserLogin(addLogin);
            selfservBuf.append("\nUser Login Addition: \"" + addLogin + "\"");
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the user login addition", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    private void setLocalAuth(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String localAuth = settings.getLocalAuth();
        SettingsAction.logger.log(Level.INFO, "Local Authentication : {0}", localAuth);
        try {
            ServiceDeskUtil.getInstance().setLocalAuthentication(localAuth);
            selfservBuf.append("\nEnable Local Authentication Login: \"" + localAuth + "\"");
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the Enable Local Authentication ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    /**
     * Puts the submitted value on the request before saving, so the page reflects the choice even
     * when the save fails.
     */
    private void updateRequesterAllowed(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String reqdetail = settings.getReqDetail();
        request.setAttribute("reqDetails", (Object)reqdetail);
        try {
            this.setRequesterDetails(reqdetail, request);
            selfservBuf.append("\nRequester profile editing: \"" + reqdetail + "\"");
        }
        catch (Exception e) {
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings of Requester Detail ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    /**
     * Rebuilds which portals let technicians create users. It deletes the existing allowed-role
     * rows matched by the HARoleID criterion, clears each help desk's cached allowed roles, then
     * adds one CreateRequester row per selected portal, and finally drops the user-role cache. If
     * the portal list is null, Arrays.stream throws and the catch reports it, but the delete has
     * already run.
     */
    private void handleUserAddInPortal(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HELPDESKALLOWEDROLES", "HARoleID"), (Object)null, 1));
        final DataObject hepdeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        if (hepdeskDO != null && hepdeskDO.containsTable("HelpDeskDetails")) {
            // The cache key is per help desk, so the thread's help desk id is switched for each
            // row; restoring the saved id in finally keeps the rest of the request on its own help
            // desk, even when a removal fails.
            final Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            final Iterator itr = hepdeskDO.getRows("HelpDeskDetails");
            while (itr.hasNext()) {
                final Row row = (Row)itr.next();
                try {
                    MDHThreadLocal.setHelpdeskId((Long)row.get("ID"));
                    CacheManager.getCacheRepository().removeCachedData("HELPDESK_ALLOWED_ROLES");
                }
                catch (Exception e) {
                    SettingsAction.logger.log(Level.INFO, "Exception while remove the helpdeskallowedroles cache : " + e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
                }
            }
        }
        final String[] portalIDs = settings.getPortalList();
        final Long createReqRoleID = UserAPIUtil.getInstance().getRoleId("CreateRequester");
        // Shared failure handler used both per row and for the whole save; it logs and tries to
        // add the page message, and a failure while adding the message is only logged.
        final Consumer<Exception> action = e1 -> {
            SettingsAction.logger.log(Level.INFO, "Exception while saving the settings of Allow technician to create new user ", e1.getMessage());
            e1.printStackTrace();
            try {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
            }
            catch (Exception ex) {
                SettingsAction.logger.log(Level.INFO, "Exception while setting error message ", ex.getMessage());
                e1.printStackTrace();
            }
            return;
        };
        try {
            final DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            // A row that cannot be added is reported and skipped, so the remaining portals are
            // still saved.
            Arrays.stream(portalIDs).forEach(portalID -> {
                final Row row1 = new Row("HelpdeskAllowedRoles");
                row1.set("ROLE_ID", (Object)createReqRoleID);
                row1.set("HELPDESKID", (Object)portalID);
                try {
                    dObj.addRow(row1);
                }
                catch (Exception e1) {
                    action.accept(e1);
                }
                return;
            });
            selfservBuf.append("\nAllow technician to create user: \"" + portalIDs + "\"");
            // Nothing is written when no portal was selected, which leaves every portal without
            // the role after the delete above.
            if (!dObj.isEmpty()) {
                MDHSettings.getInstance().addAllHelpdeskData(dObj);
            }
            request.setAttribute("portalList", (Object)this.getPortalListForUserAdd());
        }
        catch (Exception e) {
            action.accept(e);
        }
        // Runs even when saving failed, so stale role lookups are not served after the delete.
        MDHUsers.getInstance().dropUserRolesLRUCache();
    }
    
    /**
     * Builds a JSON array with one entry per help desk that has allowed roles, shaped as {"id",
     * "name", "roles":[{"id", "name"}]}. Role names are looked up one by one through
     * UserAdminUtil. An empty or null result gives an empty array.
     */
    private JSONArray getPortalListForUserAdd() throws Exception {
        final JSONArray jArray = new JSONArray();
        final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("HelpdeskAllowedRoles"));
        sql.addSelectColumn(Column.getColumn("HelpdeskAllowedRoles", "*"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
        sql.addJoin(new Join("HelpdeskAllowedRoles", "HelpDeskDetails", new String[] { "HELPDESKID" }, new String[] { "ID" }, 1));
        final DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        if (dObj != null && !dObj.isEmpty()) {
            final Iterator itr = dObj.getRows("HelpDeskDetails");
            while (itr.hasNext()) {
                final Row row = (Row)itr.next();
                final JSONObject portalJSON = new JSONObject();
                portalJSON.put("id", row.get("ID"));
                portalJSON.put("name", row.get("NAME"));
                final JSONArray rolesArray = new JSONArray();
                // Filters the already-loaded allowed-role rows by this help desk's ID, so no extra
                // query is made per help desk.
                final Iterator haItr = dObj.getRows("HelpdeskAllowedRoles", new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), row.get("ID"), 0));
                while (haItr.hasNext()) {
                    final Row haRow = (Row)haItr.next();
                    final JSONObject jObj = new JSONObject();
                    jObj.put("id", haRow.get("ROLE_ID"));
                    jObj.put("name", UserAdminUtil.getInstance().getRoleName(haRow.get("ROLE_ID").toString()));
                    rolesArray.put(jObj);
                }
                portalJSON.put("roles", (Object)rolesArray);
                jArray.put(portalJSON);
            }
        }
        return jArray;
    }
    
    private void setOverrideUserBasedOnEmailId(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String emailIDBased = settings.getEmailIDBased();
        SettingsAction.logger.log(Level.INFO, "EmailID Based User Import : {0}", emailIDBased);
        try {
            ServiceDeskUtil.getInstance().setEmailIDBasedUserImport(emailIDBased);
            selfservBuf.append("\nOverride User based on Email ID: \"" + emailIDBased + "\"");
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the Override the user information based on EmailID", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    /**
     * Each logo flag is saved only when the form sent it, so a page without the checkbox leaves
     * the stored flag alone.
     */
    private void saveLogoSettings(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        try {
            final String showLogLogo = settings.getLogCheck();
            if (showLogLogo != null) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LogLogo", "SetLoglogo", showLogLogo);
                selfservBuf.append("\nLogin page logo: \"" + showLogLogo + "\"");
            }
            final String showHeadLogo = settings.getHeadCheck();
            if (showHeadLogo != null) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HeadLogo", "SetHeadLogo", showHeadLogo);
                selfservBuf.append("\nHead logo: \"" + showHeadLogo + "\"");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    private void updateDynamicUserAddition(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String addUser = settings.getAddUser();
        SettingsAction.logger.log(Level.INFO, "Add User : {0}", addUser);
        try {
            ServiceDeskUtil.getInstance().setDynamicUserAddition(addUser);
            selfservBuf.append("\nDynamic User Addition: \"" + addUser + "\"");
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the dynamic user addition ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    /**
     * Delegates to setSystemLanguage, which ignores a null choice.
     */
    private void setDefaultSystemLanguage(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String chooseLanguage = settings.getChooseLanguage();
        SettingsAction.logger.log(Level.INFO, "chooseLanguage : {0}", chooseLanguage);
        try {
            this.setSystemLanguage(chooseLanguage);
            selfservBuf.append("\nDisplay Language :\"" + chooseLanguage + "\"");
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the system language ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
    
    /**
     * Saves the alias URL. The name must form a valid URI after the current scheme and "://",
     * otherwise the page gets the current web URL and the save fails as a whole. A blank name
     * deletes the row and falls back to the default web URL. Either way the SAML details for "SSP"
     * and the OAuth redirect are refreshed to match.
     */
    private void setDnsName(final SettingsForm settings, final StringBuffer selfservBuf, final HttpServletRequest request) throws Exception {
        final String dnsName = settings.getDnsName();
        SettingsAction.logger.log(Level.INFO, "dnsName : {0}", dnsName);
        Criteria crit1 = null;
        Criteria crit2 = null;
        Criteria criteria = null;
        final Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
        final Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
        try {
            crit1 = new Criteria(column1, (Object)"SDDnsName", 0);
            crit2 = new Criteria(column2, (Object)"WEB_URL", 0);
            criteria = crit1.and(crit2);
            final DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            SettingsAction.logger.log(Level.FINE, "serverDO : {0}", serverDO);
            try {
                // A null name or one such as "my host" throws here; the catch resets the page
                // value and rethrows, so the outer catch adds the failure message and nothing is
                // stored.
                URI.create(ServiceDeskUtil.getInstance().getScheme() + "://" + dnsName.toString());
            }
            catch (Exception e) {
                final String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                request.setAttribute("sdDnsName", (Object)webUrl);
                throw e;
            }
            // Whitespace-only input counts as clearing the alias, not as a value to store.
            if (dnsName != null && dnsName.trim().equals("")) {
                if (!serverDO.isEmpty()) {
                    serverDO.deleteRows("GlobalConfig", criteria);
                    ResourcesUtil.getInstance().update(serverDO);
                }
                final String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                request.setAttribute("sdDnsName", (Object)webUrl);
                SDPSamlUtil.getInstance().updateCorrectSPDetails(webUrl, "SSP");
                OauthUtil.setRedirectUri();
            }
            else {
                if (serverDO.isEmpty()) {
                    final Row nameRow = new Row("GlobalConfig");
                    nameRow.set("CATEGORY", (Object)"SDDnsName");
                    nameRow.set("PARAMETER", (Object)"WEB_URL");
                    nameRow.set("PARAMVALUE", (Object)dnsName);
                    serverDO.addRow(nameRow);
                    ResourcesUtil.getInstance().add(serverDO);
                    request.setAttribute("sdDnsName", (Object)dnsName);
                }
                else {
                    serverDO.set("GlobalConfig", "PARAMVALUE", (Object)dnsName);
                    ResourcesUtil.getInstance().update(serverDO);
                    request.setAttribute("sdDnsName", (Object)dnsName);
                }
                // Runs for both insert and update, so SAML and OAuth always follow the stored
                // alias.
                SDPSamlUtil.getInstance().updateCorrectSPDetails(dnsName, "SSP");
                OauthUtil.setRedirectUri();
            }
            // Appended only after every step above succeeded; unlike the other audit lines it has
            // no leading newline.
            selfservBuf.append("Alias URL: \"" + dnsName + "\"");
        }
        catch (Exception e) {
            e.printStackTrace();
            SettingsAction.logger.log(Level.SEVERE, "Exception while saving the settings ", e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
        }
    }
}
