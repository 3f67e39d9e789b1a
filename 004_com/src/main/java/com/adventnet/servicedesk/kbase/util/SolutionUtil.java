/*
 * Serves the knowledge-base solution module. It loads, creates and updates solution records, each
 * write inside one user transaction, and keeps owner, user-group, attachment and topic-count data
 * in step. It also builds the queries and JSON that the solution API and views use. getInstance
 * must run before any instance method that builds messages, because only getInstance sets the
 * static messageUtil; it may also return a subclass from getUtilClassInstance whose overrides
 * replace the stub methods here. Form data moves between SolutionForm and DataObject rows through
 * the column map from getSolutionDBTOJForm, and settings come from SolutionGlobalConfig through a
 * cache keyed CATEGORY_PARAMETER.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.util.SolutionConstants;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SolutionUtil {
    private static Logger logger = Logger.getLogger(SolutionUtil.class.getName());
    /**
     * Set lazily by getInstance; it holds either a plain SolutionUtil or whatever object
     * getUtilClassInstance returns for SOLUTION_UTIL.
     */
    private static SolutionUtil solutionUtil = null;
    /**
     * Assigned only inside getInstance on its first call. The view, add, save and permission paths
     * read it to build messages, so an instance used before any getInstance call would see null
     * here.
     */
    protected static MessageUtil messageUtil = null;
    
	/**
	 * Filled lazily by getModuleRole on first use; it is static, so every instance shares the same
	 * pairs.
	 */
	private static final HashMap<String, String> MODULE_ROLE_PAIR = new HashMap<String, String>();
	/**
	 * Built once at class load from getRequesterFields. addUnauthorizedFieldIfAny checks names
	 * against it, so a requester may only request, sort, search or group on these names.
	 */
	private static final ArrayList<String> REQUESTER_FIELDS_LIST = getRequesterFields();

	/**
	 * Resolves the action and dispatches it. With no submitaction but a solID parameter, the
	 * action becomes viewsolution. Only viewsolution is dispatched; every other action returns
	 * showHomePage.
	 */
	public String commonExecute(SDRequestWrapper requestWrapper) throws Exception {
        String submitaction = (String) requestWrapper.getParameter("submitaction");
        if (submitaction == null) {
            if (requestWrapper.getParameter("solID") != null) {
                submitaction = "viewsolution";
            }
        }
        String returnTo = "showHomePage";
        String httpMethodStr = "GET";
        // The HTTP method comes from the servlet request when the wrapper holds one, or from the
        // httpMethod attribute when it wraps a HashMap; otherwise it stays GET.
        Object baseObj = requestWrapper.getBaseObj();
        if (baseObj instanceof HttpServletRequest) {
            httpMethodStr = ((HttpServletRequest) baseObj).getMethod();
        } else if (baseObj instanceof HashMap) {
            httpMethodStr = (String) requestWrapper.getAttribute("httpMethod");
        }
        String nonloginvalue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
        // A request without a logged-in user is refused only when SOLUTION_VIEW_NONLOGIN reads
        // exactly "false"; any other value, including null, lets it through to the view.
        if ((ServiceDeskUtil.getInstance().getUserId() == null) && ("false".equals(nonloginvalue))) {
            return "AuthError";
        }
        if (submitaction.equalsIgnoreCase("viewsolution")) {
            returnTo = SolutionUtil.getInstance().viewSolution(requestWrapper);
        }
        return returnTo;
    }

    /**
     * Creates the shared instance on the first call and sets messageUtil at the same time.
     * getUtilClassInstance may supply a subclass, and only when it returns null is a plain
     * SolutionUtil built. Later calls return the stored object unchanged.
     */
    public static SolutionUtil getInstance() throws Exception {
        if (solutionUtil == null) {
            messageUtil = MessageUtil.getInstance();
            solutionUtil = (SolutionUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("SOLUTION_UTIL", null);
            if (solutionUtil == null) {
                solutionUtil = new SolutionUtil();
            }
        }
        return solutionUtil;
    }
    
    /**
     * Reads the id from solID, then solutionID, then id. The first two are skipped when they are
     * absent or hold the literal string "null". Any failure in the steps below, including a
     * non-numeric id, becomes an error message, and the view falls back to showHomePage.
     */
    public String viewSolution(SDRequestWrapper request) throws Exception {
        Long solutionId = null;
        String returnTo = "showSolution";
        try {
            if ((request.getParameter("solID") != null) && (!("null".equals(request.getParameter("solID"))))) {
                solutionId = new Long(request.getParameter("solID"));
            } else if ((request.getParameter("solutionID") != null) && (!("null".equals(request.getParameter("solutionID"))))) {
                solutionId = new Long(request.getParameter("solutionID"));
            } else if ((request.getParameter("id") != null)) {
                solutionId = new Long(request.getParameter("id"));
            }
            // Runs before anything is loaded, so a user without the right never reaches
            // getSolutionDetails or the hit counter.
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("ViewSolution", solutionId);
            SolutionForm solForm = getInstance().getSolutionDetails(solutionId);
            request.setAttribute("SolutionForm", solForm);
            SolutionDetailsUtil.getInstance().incrementHitCount(solForm);
            if (HdServiceDeskUtil.getInstance().getUserId() != null) {
                updateRecentItemsAndStoreActions(solutionId, request);
            }
            // The success message is appended only after the load, the hit count and the
            // recent-items step have all passed.
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.solution.get.success"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered viewing a solution", e);
            messageUtil.handleServiceDeskException(request, e);
            returnTo = "showHomePage";
        }
        return returnTo;
    }
    /**
     * A failed recent-items update does not stop the view: it becomes an error message and a log
     * entry, and the store action below is still recorded.
     */
    private void updateRecentItemsAndStoreActions(Long solutionId, SDRequestWrapper request) throws Exception {
        String utype = HdServiceDeskUtil.getInstance().getUserType();
        try {
            if (utype != null) {
                HdServiceDeskUtil.getInstance().updateRecentItemsList(solutionId, "Solution", HdServiceDeskUtil.getInstance().getUserId());
            }
        } catch (Exception e) {
            messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.edit.failure.recentitems"));
            logger.log(Level.SEVERE, "Exception while updating the recent items list : ", e);
        }
        // The store-action user kind is 1 for a Technician user type and 2 for every other type,
        // including a null type.
        int user = 2;
        if ("Technician".equalsIgnoreCase(utype)) {
            user = 1;
        }
        StoreActionsUtil.getInstance().storeAction("Solution Details", null, user);
    }

    /**
     * Inserts a new solution inside a user transaction. On any failure the transaction is rolled
     * back, and a ServiceDeskException carrying the add-failure message replaces the original
     * exception, which is only logged. The topic count is updated after commit, outside the
     * transaction.
     */
    public DataObject addSolutionDetails(SolutionForm solForm) throws Exception {
        DataObject kbAdded = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // Both times at -1 mark a form without timestamps, and only then is the creation time
            // set to the current millis. A form with either time set keeps its values.
            if (solForm.getCreatedTime().longValue() == -1L && solForm.getUpdatedTime().longValue() == -1L) {
                Long millis = System.currentTimeMillis();
                solForm.setCreatedTime(millis);
            }
            // The form becomes rows through the column map of getSolutionDBTOJForm. The
            // description's inline images are then handled against that same DataObject before it
            // is stored.
            DataObject kbDO = SDFormUtil.getInstance().loadFormToDO(solForm, getSolutionDBTOJForm());
            solForm.setDescription(InlineImageUtil.handleHTMLContent(kbDO, "solution", null, "description", ServiceDeskUtil.getInstance().getUserId(), solForm.getDescription(), "/solutions"));
            kbAdded = ResourcesUtil.getInstance().add(kbDO);
            // User groups are attached here for MSP or SCP setups whatever the visibility. Other
            // setups attach them further down, and only for public solutions, so each setup
            // handles groups at most once.
            if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "add", "Solution");
            }
            // Refreshes the form from the stored rows, so it carries the generated SolutionID that
            // setSolutionComments reads below. With isSystem false, this also throws when the form
            // reports the solution as not viewable, which rolls the insert back.
            getSolutionDetails(kbAdded, solForm, null);
            addSolutionAttachments(solForm, kbAdded);
            addSolutionOwnersInDB(kbDO, solForm.getSolutionOwnerID());
            if (solForm.getIsPublic()) {
                if (!ServiceDeskUtil.getInstance().isMSPOrSCP()) {
                    UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "add", "Solution");
                }
            }
            // Runs after owners and groups are written and before commit, so the comment and the
            // status change share the insert's transaction.
            setSolutionComments(solForm);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // With isAdd true, the count of the topic in kbDO's Solution row rises by one. This
            // happens after commit, and its own failures are only logged.
            updateTopicCount(null, kbDO, true);
            return kbAdded;
        } catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
            logger.log(Level.SEVERE, "Error Occuered While adding a new Solution", e);
            ServiceDeskException sde = new ServiceDeskException("Error Occuered While adding a new Solution");
            sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.add.failure.defaulterror"));
            throw sde;
        }
    }

    /**
     * Parses each attachment id string and links the ids to /solutions/<id>/attachments; for
     * example, ids {"11","12"} on solution 7 go to /solutions/7/attachments. A null array still
     * calls associateAttachments with an empty list. A non-numeric id throws
     * NumberFormatException, which the calling add or save turns into a rollback.
     */
    private void addSolutionAttachments(SolutionForm solForm, DataObject kbAdded) throws Exception {
        String[] attIds = solForm.getAttId();
        List ids = new ArrayList();
        if (attIds != null) {
            for (String id : attIds) {
                ids.add(Long.parseLong(id));
            }
        }
        AttachmentUtil.getInstance().associateAttachments("/solutions/" + kbAdded.getFirstValue("SolutionInfo", "SOLUTIONID") + "/" + "attachments", ids);
    }

    /**
     * Records the form's comment and status for the solution. When the displayed status is
     * Approved and the user approved it themselves, an entry with the save-and-approve message key
     * is written first, without notification. The form's own comment then follows with the form's
     * notification flag. In every other case only the second entry is written.
     */
    private void setSolutionComments(SolutionForm solForm) throws Exception {
        String comments = solForm.getComment();
        Long statusId = solForm.getApprovalStatusID();
        Long solutionId = solForm.getSolutionID();
        String status = solForm.getDisp_ApprovalStatus();
        if ("Approved".equals(status)) {
            Boolean selfApprover = solForm.getisUserSelfApprover();
            if (selfApprover) {
                statusId = solForm.getApprovalStatusID();
                SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, statusId, "sdp.kbase.comment.saveandapprove", solForm.getOperation(), false);
            }
        }
        SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, statusId, comments, solForm.getOperation(), solForm.getIsNotificationRequired());
    }

    /**
     * Updates an existing solution in one user transaction. Updates flagged as view-count or
     * attachment-status commit early and skip owners and user groups; the view-count path also
     * skips comments. Any failure rolls back and is rethrown as a ServiceDeskException with the
     * save-failure message.
     */
    public DataObject saveSolutionDetails(SolutionForm solForm) throws Exception {
        DataObject kbUpdated = null;
        DataObject oldDo;
        try {
            // A public solution saved without selected groups is marked as having no user group.
            // The requester criteria treat such a solution as visible to every requester.
            if (solForm.getIsPublic() && solForm.getSelectedUserGroupsId() == null) {
                solForm.setHasSolutionHaveUG(false);
            }
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DataObject kbDO = SolutionDetailsUtil.getInstance().getSolutionDataObject(solForm.getSolutionID());
            // The clone keeps the rows as they were before the form is applied. updateTopicCount
            // can then lower the old topic's count after commit while raising the new one's.
            oldDo = (DataObject) kbDO.clone();
            Long reviewDateinDB = (Long) kbDO.getFirstValue("SolutionInfo", "REVIEW_DATE");
            Long expiryDateinDB = (Long) kbDO.getFirstValue("SolutionInfo", "EXPIRY_DATE");
            // The creator comes from the stored row and the modifier is the current user; both are
            // set on the form before updateFormToDO writes the form into the rows.
            solForm.setCreatedBy((Long) kbDO.getFirstValue("SolutionInfo", "CREATEDBY"));
            solForm.setLastModifiedBy(ServiceDeskUtil.getInstance().getUserId());
            kbDO = SDFormUtil.getInstance().updateFormToDO(kbDO, solForm, getSolutionDBTOJForm());
            solForm.setDescription(InlineImageUtil.handleHTMLContent(kbDO, "solution", null, "description", ServiceDeskUtil.getInstance().getUserId(), solForm.getDescription(), "/solutions"));
            Long reviewDateinForm = (Long) kbDO.getFirstValue("SolutionInfo", "REVIEW_DATE");
            Long expiryDateinForm = (Long) kbDO.getFirstValue("SolutionInfo", "EXPIRY_DATE");
            // The two Long objects read before and after the form was applied are compared with
            // !=. When that test holds, both review flags go back to false, so the review date is
            // tracked and notified again; the expiry block below does the same for expiry.
            if (reviewDateinDB != reviewDateinForm) {
                kbDO.set("SolutionInfo", "REVIEWDATE_ELAPSED", Boolean.FALSE);
                kbDO.set("SolutionInfo", "REVIEW_NOTIFIED", Boolean.FALSE);
            }
            if (expiryDateinDB != expiryDateinForm) {
                kbDO.set("SolutionInfo", "EXPIRYDATE_ELAPSED", Boolean.FALSE);
                kbDO.set("SolutionInfo", "EXPIRY_NOTIFIED", Boolean.FALSE);
            }
            // This check runs after the form is applied. A solution with no stored rows raises the
            // not-found error code, which the catch below replaces with the generic save failure.
            if (kbDO.isEmpty()) {
                ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
                sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
            kbUpdated = ResourcesUtil.getInstance().update(kbDO);
            // A view-count update stops right after the row update; no comment, attachment, owner
            // or group change is made.
            if (solForm.getIsUpdateViewCount()) {
                ResourcesUtil.getInstance().getUserTransaction().commit();
                updateTopicCount(oldDo, kbDO);
                return kbUpdated;
            }
            // An attachment-status update records the comment and status, then stops before
            // attachments, owners and user groups.
            if (solForm.getIsUpdateAttachmentStatus()) {
                setSolutionComments(solForm);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                updateTopicCount(oldDo, kbDO);
                return kbUpdated;
            }
            // A full edit runs these steps in this order inside the transaction. User groups come
            // last and read kbDO as updated by the form.
            updateSolutionAttacments(solForm, kbUpdated);
            UpdateSolutionOwners(kbUpdated, solForm.getSolutionOwnerID());
            setSolutionComments(solForm);
            updateSolutionUserGroups(solForm, kbDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            updateTopicCount(oldDo, kbDO);
            return kbUpdated;
        } catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
            logger.log(Level.SEVERE, "Error Occuered While adding a new Solution", e);
            ServiceDeskException sde = new ServiceDeskException("Error Occuered While updating a Solution");
            sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.save.failure.defaulterror"));
            throw sde;
        }
    }

    private void updateSolutionAttacments(SolutionForm solForm, DataObject kbUpdated) throws Exception {
        addSolutionAttachments(solForm, kbUpdated);
    }

    /**
     * A private solution outside MSP or SCP loses all of its SolutionUGMapping rows. Otherwise the
     * selected groups are applied in edit mode, which covers public solutions and every MSP or SCP
     * solution.
     */
    private void updateSolutionUserGroups(SolutionForm solForm, DataObject kbDO) throws Exception {
        if ((!solForm.getIsPublic()) && !ServiceDeskUtil.getInstance().isMSPOrSCP()) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solForm.getSolutionID(), 0));
        } else {
            UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "edit", "Solution");
        }
    }

    /**
     * Loads a solution with the viewability check on, the same as getSolutionDetails(id, false).
     */
    public SolutionForm getSolutionDetails(Long solutionID) throws Exception {
        return getSolutionDetails(solutionID, false);
    }

    /**
     * Reads the solution's DataObject and fills a new form from it; isSystem true skips the
     * viewability check.
     */
    public SolutionForm getSolutionDetails(Long solutionID, boolean isSystem) throws Exception {
        return getSolutionDetails(SolutionDetailsUtil.getInstance().getSolutionDataObject(solutionID), null, solutionID, isSystem);
    }

    protected SolutionForm getSolutionDetails(DataObject kbDO, SolutionForm solForm, Long solutionID) throws Exception {
        return getSolutionDetails(kbDO, solForm, solutionID, false);
    }

    /**
     * Fills a form from the solution rows. An empty DataObject raises the not-found error, with
     * the id from solutionID or else from the given form. A missing form comes from
     * getSolutionForm, and a null description becomes a single space. Unless isSystem is true, a
     * form that reports the solution as not viewable raises the not-authorised error after it has
     * been filled.
     */
    protected SolutionForm getSolutionDetails(DataObject kbDO, SolutionForm solForm, Long solutionID, boolean isSystem) throws Exception {
        if (kbDO.isEmpty()) {
            logger.log(Level.SEVERE, "Solution does not exist.");
            List paramsList = new LinkedList();
            if (solutionID != null) {
                paramsList.add(solutionID.toString());
            } else if (solForm.getSolutionID() != null) {
                paramsList.add(solForm.getSolutionID().toString());
            }
            throw messageUtil.constructSDException("sdp.api.solution.solutionid.notfound", paramsList);
        }
        if (solForm == null) {
            solForm = getSolutionForm();
        }
        SDFormUtil.getInstance().updateDOTOForm(kbDO, solForm, getSolutionDBTOJForm());
        if (solForm.getDescription() == null) {
            solForm.setDescription(" ");
        }
        if (!isSystem) {
            if (!solForm.isSolutionViewable()) {
                throw messageUtil.constructNotAuthorizedSDException();
            }
        }
        return solForm;
    }

    /**
     * Maps request parameter names to SolutionForm property names; for example, resolution maps to
     * Description and submitaction to Operation. The approveStatusID entry is added only for users
     * holding the SolutionsApprove role, so for anyone else the map has no entry for it.
     */
    protected Hashtable getSolutionhtmlTOJForm() throws Exception {
        Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("siteID", "Site");
        htmlTOJForm.put("topicID", "Topic");
        htmlTOJForm.put("solutionID", "SolutionID");
        htmlTOJForm.put("title", "Title");
        htmlTOJForm.put("resolution", "Description");
        htmlTOJForm.put("keywords", "Keywords");
        htmlTOJForm.put("isPublicSolution", "IsPublic");
        htmlTOJForm.put("comments", "Comment");
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")) {
            htmlTOJForm.put("approveStatusID", "ApprovalStatusID");
        }
        htmlTOJForm.put("TYPE", "SolutionType");
        htmlTOJForm.put("statusID", "WOStatusID");
        htmlTOJForm.put("requestID", "RequestID");
        htmlTOJForm.put("PROBLEMID", "ProblemID");
        htmlTOJForm.put("reviewdate", "ReviewDate");
        htmlTOJForm.put("expirydate", "ExpiryDate");
        htmlTOJForm.put("review_notified", "ReviewNotified");
        htmlTOJForm.put("expiry_notified", "ExpiryNotified");
        htmlTOJForm.put("solutionOwnerID", "SolutionOwnerID");
        htmlTOJForm.put("selectedUserGroupsId", "SelectedUserGroupsId");
        htmlTOJForm.put("attId", "AttId");
        htmlTOJForm.put("existingattIds", "ExistingattIds");
        htmlTOJForm.put("component", "Component");
        htmlTOJForm.put("createdTime", "CreatedTime");
        htmlTOJForm.put("lastModifiedTime", "UpdatedTime");
        htmlTOJForm.put("viewCount", "ViewCount");
        htmlTOJForm.put("incrementHitCount", "incrementHitCount");
        htmlTOJForm.put("submitaction", "Operation");
        return htmlTOJForm;
    }

    /**
     * Maps Table:COLUMN names to SolutionForm properties. Both directions use it: loadFormToDO and
     * updateFormToDO when writing rows, and updateDOTOForm when reading them.
     */
    protected Hashtable getSolutionDBTOJForm() throws Exception {
        Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("Solution:TOPICID", "Topic");
        htmlTOJForm.put("Solution:SOLUTIONID", "SolutionID");
        htmlTOJForm.put("Solution:TITLE", "Title");
        htmlTOJForm.put("Solution:DESCRIPTION", "Description");
        htmlTOJForm.put("Solution:STATUSID", "ApprovalStatusID");
        htmlTOJForm.put("Solution:SOLUTIONTYPE", "SolutionType");
        htmlTOJForm.put("Solution:ATTACHMENTS", "HasAttahments");
        htmlTOJForm.put("SolutionInfo:CREATEDBY", "CreatedBy");
        htmlTOJForm.put("SolutionInfo:LASTUPDATEDBY", "LastModifiedBy");
        htmlTOJForm.put("Solution_Keywords:KEYWORD", "Keywords");
        htmlTOJForm.put("SolutionInfo:REVIEW_DATE", "ReviewDate");
        htmlTOJForm.put("SolutionInfo:EXPIRY_DATE", "ExpiryDate");
        htmlTOJForm.put("SolutionInfo:REVIEW_NOTIFIED", "ReviewNotified");
        htmlTOJForm.put("SolutionInfo:EXPIRY_NOTIFIED", "ExpiryNotified");
        htmlTOJForm.put("SolutionInfo:ISPUBLIC", "IsPublic");
        htmlTOJForm.put("SolutionInfo:CREATEDTIME", "CreatedTime");
        htmlTOJForm.put("SolutionInfo:LASTUPDATEDTIME", "UpdatedTime");
        htmlTOJForm.put("SolutionInfo:NOOFHITS", "ViewCount");
        htmlTOJForm.put("SolutionInfo:HAS_USER_GROUP", "HasSolutionHaveUG");
        // Unlike the other entries, these two do not name a form property. They pair
        // Solution:SOLUTIONID with the SOLUTIONID columns of Solution_Keywords and SolutionInfo.
        htmlTOJForm.put("uvhFKList", new String[] { "Solution_Keywords:SOLUTIONID", "SolutionInfo:SOLUTIONID" });
        htmlTOJForm.put("uvhPKColumn", "Solution:SOLUTIONID");
        return htmlTOJForm;
    }

    /**
     * Copies title and resolution from a request into the form when the form carries a request id;
     * otherwise nothing happens. An empty personality DataObject raises the resolution-not-found
     * error. The description is read through the attachment when the resolution row has an
     * ATTACHMENTID, and from its RESOLUTION column otherwise.
     */
    private void loadRequestDetails(SolutionForm solForm) throws Exception {
        Long requestID = solForm.getRequestID();
        if (requestID != null) {
            Row row = new Row("WorkOrder");
            row.set("WORKORDERID", requestID);
            DataObject woDO = ResourcesUtil.getInstance().constructDataObject();
            woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
            if (woDO.isEmpty()) {
                logger.log(Level.SEVERE, "Resolution does not exist.");
                ServiceDeskException sde = new ServiceDeskException("Resolution does not exist.");
                sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.resolution.failure.nodata"));
                throw sde;
            }
            if (woDO.containsTable("WorkOrder")) {
                solForm.setTitle(woDO.getFirstValue("WorkOrder", "TITLE"));
            }
            if (woDO.containsTable("RequestResolution")) {
                Row resoRow = woDO.getRow("RequestResolution");
                Long attachId = (Long) resoRow.get("ATTACHMENTID");
                if (attachId != null) {
                    solForm.setDescription(AttachmentUtil.getInstance().readDescriptionAsAttachment(attachId));
                } else {
                    solForm.setDescription(resoRow.get("RESOLUTION"));
                }
            }
        }
    }

    /**
     * Links the solution to its problem when the form has a problem id. A type of WORKAROUND in
     * any letter case writes a SolutionToWorkAround row; every other type, null included, writes
     * SolutionToResolution.
     */
    private void addToMappingTable(SolutionForm solForm) throws Exception {
        if (solForm.getProblemID() != null) {
            String mappTable = "SolutionToResolution";
            DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
            if ("WORKAROUND".equalsIgnoreCase(solForm.getSolutionType())) {
                mappTable = "SolutionToWorkAround";
            }
            Row solRow = new Row(mappTable);
            solRow.set("PROBLEMID", solForm.getProblemID());
            solRow.set("SOLUTIONID", solForm.getSolutionID());
            addDO.addRow(solRow);
            ResourcesUtil.getInstance().add(addDO);
        }
    }

    /**
     * Turns ranked solution ids into a JSON object of solution forms, one query for all ids. A
     * null or empty list, or a null query result, returns null. Each found solution is loaded with
     * the viewability check on, so a failure there ends the call with the logged exception.
     */
    public JSONObject suggestedSolutionsAsJsonObject(ArrayList searchsolnIds, int count, boolean applyRequesterCriteria, boolean trimmed, Long userId) throws Exception {
        try {
            logger.log(Level.INFO, "Suggested solutions as json object...START:{0}", searchsolnIds);
            if (searchsolnIds == null || searchsolnIds.isEmpty()) {
                return null;
            } else {
                // -1 asks for all ids, and the size is taken before duplicates are removed; for
                // example, [5, 3, 5, 9] gives a count of 4 though only three ids remain.
                if (count == -1) {
                    count = searchsolnIds.size();
                }
                // Removes duplicates in first-seen order and writes the result back into the
                // caller's own list, so [5, 3, 5, 9] becomes [5, 3, 9] for the caller as well.
                Set uniqueSolutionIds = new LinkedHashSet(searchsolnIds);
                searchsolnIds.removeAll(searchsolnIds);
                searchsolnIds.addAll(uniqueSolutionIds);
                JSONObject returnobj = new JSONObject();
                SelectQuery squery = getSuggestedSolutionsQuery(searchsolnIds, applyRequesterCriteria, userId);
                logger.log(Level.FINE, "Final query for requesters with filters attached:{0}", squery);
                DataObject solutionSuggestdob = DataAccessUtil.getInstance().get(squery);
                ArrayList tableList = new ArrayList();
                tableList.add("Solution");
                tableList.add("SolutionInfo");
                tableList.add("KB_Topics");
                tableList.add("Solution");
                SolutionForm solForm = null;
                int returncount = 0;
                if (solutionSuggestdob == null) {
                    return null;
                }
                // Walks the ids in the given order and stops after count forms have been built.
                // Ids missing from the query result, such as ones excluded by the requester
                // criteria, are skipped and do not count.
                for (int i = 0; i < searchsolnIds.size() && returncount < count; i++) {
                    Row solutionDetailsRow = solutionSuggestdob.getRow("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), searchsolnIds.get(i), 0));
                    if (solutionDetailsRow != null) {
                        // Builds a DataObject for this one Solution row from the listed tables, so
                        // getSolutionDetails sees a single solution.
                        DataObject solutionDOb = solutionSuggestdob.getDataObject(tableList, solutionDetailsRow);
                        if (solutionDOb != null) {
                            solForm = getSolutionDetails(solutionDOb, null, (Long) solutionDetailsRow.get("SOLUTIONID"));
                            if (solForm.getDescription() != null) {
                                // Adds the image token for the current user to inline images in
                                // the description before it goes into the JSON.
                                solForm.setDescription(InlineImageUtil.getInstance().appendImageToken(solForm.getDescription(), "solution", (Long) solutionDetailsRow.get("SOLUTIONID"), ServiceDeskUtil.getInstance().getUserId()));
                            }
                        }
                        if (solForm != null) {
                            String[] fields;
                            // Trimmed output, which invokeSearchForSolutionSuggest asks for,
                            // carries only id, title and trimmed description. The full set adds
                            // topic, views and update time.
                            if (trimmed) {
                                fields = new String[] { "id", "title", "trimmeddescription" };
                            } else {
                                fields = new String[] { "id", "title", "description", "topic", "views", "updatedon" };
                            }
                            JSONObject solJsonObj = solForm.getSolutionFormAsJSON(fields);
                            if (solJsonObj != null) {
                                // Keys are "key" plus the solution id, for example key42, so each
                                // solution appears at most once.
                                returnobj.put("key" + searchsolnIds.get(i).toString(), solJsonObj);
                            }
                            returncount++;
                        }
                    }
                }
                logger.log(Level.FINE, "JSON Object returned for Solutions:{0}", returnobj);
                return returnobj;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting suggested Solutions as jsonObject", e);
            throw e;
        }
    }

    /**
     * Returns null when Lucene search is off, when the search finds no solution ids, or when no
     * JSON can be built. Otherwise it returns trimmed suggestions, limited to count and to what a
     * requester may see for userId.
     */
    public JSONObject invokeSearchForSolutionSuggest(String searchText, int count, Long userId) throws Exception {
        logger.log(Level.INFO, "Invoking search for Suggestions...{0}", searchText);
        try {
            boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            if (!isEnableLucene) {
                return null;
            } else {
                ArrayList solutionID = LuceneIndexUtil.getInstance().search(LuceneIndexUtil.getInstance().getSearchModuleID("Solution"), searchText);
                if (solutionID == null || solutionID.isEmpty()) {
                    return null;
                } else {
                    JSONObject suggestedSolutionsJson = suggestedSolutionsAsJsonObject(solutionID, count, true, true, userId);
                    if (suggestedSolutionsJson == null) {
                        return null;
                    } else {
                        return suggestedSolutionsJson;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while searching for Suggested solutions", e);
            throw e;
        }
    }

    /**
     * Starts from the common solutions query and restricts it to the given ids, plus the
     * DELETEDTIME criterion with a null value that the review and expiry queries also add. With
     * applyRequesterCriteria set, the requester visibility rules for userId are appended; when
     * userId is null, the rules for the logged-in user are used.
     */
    public SelectQuery getSuggestedSolutionsQuery(ArrayList solnIds, boolean applyRequesterCriteria, Long userId) throws Exception {
        try {
            SelectQuery sqImpl = SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
            Criteria searchCriteria = null;
            searchCriteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solnIds.toArray(), 8);
            Criteria trashcriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
            Criteria criteria = searchCriteria.and(trashcriteria);
            sqImpl.setCriteria(criteria);
            if (applyRequesterCriteria) {
                getInstance().applyRequesterCriteria(sqImpl, userId);
            }
            return sqImpl;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting SelectQuery for suggestedSolutions", e);
            throw e;
        }
    }

    /**
     * Checks the permission that matches the submit action. A new-form request always returns
     * false, with a success status and allowed values on when permitted, or an auth-error status
     * otherwise. Edit and delete return true when permitted; on refusal they set an auth-error
     * status, drop allowed_values from the response includes and return false. Any other action
     * returns true without a check.
     */
    public boolean specialOperationHandlings(SDPAPIForm apiForm, String submitAction) throws Exception {
        if ("newSolutionForm".equals(submitAction)) {
            try {
                SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
                apiForm.setAllowedValuesRequired(true);
                apiForm.setListInfoRequired(false);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                return false;
            } catch (ServiceDeskException sde) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                return false;
            }
        } else if ("editSolutionForm".equals(submitAction)) {
            try {
                SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
            } catch (ServiceDeskException sde) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                apiForm.getResponseIncludes().remove("allowed_values");
                return false;
            }
        } else if ("deleteSolution".equals(submitAction)) {
            try {
                SolutionPermissionUtil.getInstance().checkIfUserAuthorized("DeleteSolution");
            } catch (ServiceDeskException sde) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                apiForm.getResponseIncludes().remove("allowed_values");
                return false;
            }
        }
        return true;
    }

    /**
     * Protected, so it can be overridden to return a SolutionForm subclass that getSolutionDetails
     * then fills.
     */
    protected SolutionForm getSolutionForm() throws Exception {
        return new SolutionForm();
    }

    /**
     * Returns the solution's owner ids as strings, in the order the rows come back. When the
     * solution has no owners it returns null, not an empty array, so callers test for null first.
     */
    public String[] getSolutionOwnersFromDB(Long solutionID) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SolutionOwnerDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionOwnerDefinition", "*"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("SolutionOwnerDefinition", "SOLUTIONID"), solutionID, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        String[] solutionOwners = null;
        if (!dobj.isEmpty()) {
            solutionOwners = new String[dobj.size("SolutionOwnerDefinition")];
            Iterator itr = dobj.getRows("SolutionOwnerDefinition");
            int i = 0;
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                solutionOwners[i++] = ((Long) r.get("OWNERID")).toString();
            }
        }
        return solutionOwners;
    }

    /**
     * Writes one SolutionOwnerDefinition row per owner id for the solution in dob's Solution row.
     * A null or empty array writes nothing. A non-numeric id throws NumberFormatException before
     * anything is added.
     */
    public void addSolutionOwnersInDB(DataObject dob, String[] solutionOwnerArray) throws Exception {
        if (solutionOwnerArray == null || solutionOwnerArray.length == 0) {
            return;
        }
        Long solutionId = (Long) dob.getFirstValue("Solution", "SOLUTIONID");
        DataObject solutionOwnersDO = DataAccessUtil.getInstance().constructDataObject();
        for (String ownerID : solutionOwnerArray) {
            Long solutionOwnerId = new Long(ownerID);
            Row soRow = new Row("SolutionOwnerDefinition");
            soRow.set("SOLUTIONID", solutionId);
            soRow.set("OWNERID", solutionOwnerId);
            solutionOwnersDO.addRow(soRow);
        }
        ResourcesUtil.getInstance().add(solutionOwnersDO);
    }

    /**
     * Brings the stored owners in line with the new list by difference. Example: stored [1, 2] and
     * new [2, 3] delete owner 1 and add owner 3, leaving 2 untouched. A null new list deletes
     * every stored owner, and no stored owners means every new one is added.
     */
    public void UpdateSolutionOwners(DataObject kbUpdated, String[] newSolutionOwners) throws Exception {
        Long solutionId = (Long) kbUpdated.getFirstValue("Solution", "SOLUTIONID");
        String[] solutionOwnersInDB = getSolutionOwnersFromDB(solutionId);
        List solutionOwnersInDBList = null;
        List newSolutionOwnersList = null;
        if (solutionOwnersInDB != null) {
            solutionOwnersInDBList = Arrays.asList(solutionOwnersInDB);
        }
        if (newSolutionOwners != null) {
            // Copied into an ArrayList because removeAll below must change it, and a list from
            // Arrays.asList has a fixed size.
            newSolutionOwnersList = new ArrayList(Arrays.asList(newSolutionOwners));
        }
        if (solutionOwnersInDBList != null) {
            List tobeDeletedList = new ArrayList(solutionOwnersInDBList);
            if (newSolutionOwnersList != null) {
                tobeDeletedList.removeAll(newSolutionOwnersList);
                newSolutionOwnersList.removeAll(solutionOwnersInDBList);
            }
            if (tobeDeletedList.size() > 0) {
                Criteria crit = new Criteria(Column.getColumn("SolutionOwnerDefinition", "SOLUTIONID"), solutionId, 0);
                crit = crit.and(new Criteria(Column.getColumn("SolutionOwnerDefinition", "OWNERID"), tobeDeletedList.toArray(), 8));
                DataAccessUtil.getInstance().delete(crit);
            }
        }
        if (newSolutionOwnersList != null) {
            if (newSolutionOwnersList.size() > 0) {
                DataObject solutionOwnersDO = DataAccessUtil.getInstance().constructDataObject();
                Iterator itr = newSolutionOwnersList.iterator();
                while (itr.hasNext()) {
                    String newOwnerID = (String) itr.next();
                    Row soRow = new Row("SolutionOwnerDefinition");
                    soRow.set("SOLUTIONID", solutionId);
                    soRow.set("OWNERID", Long.valueOf(newOwnerID));
                    solutionOwnersDO.addRow(soRow);
                }
                ResourcesUtil.getInstance().add(solutionOwnersDO);
            }
        }
    }

    /**
     * Reads the single ReviewDateReached setting of category SolutionSettings and returns it under
     * SolutionReviewDateReached; saveSolutionSettings writes the same row.
     */
    public JSONObject getSolutionSettingsAsJSON() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SolutionGlobalConfig"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionGlobalConfig", "*"));
        Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "SolutionSettings", 0);
        crit = crit.and(new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"), "ReviewDateReached", 0));
        sqImpl.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
        String obj = ((String) dobj.getFirstValue("SolutionGlobalConfig", "PARAMVALUE"));
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("SolutionReviewDateReached", obj);
        return jsonObj;
    }

    /**
     * Writes SolutionReviewDateReached into that row. A failure is logged and reported as status
     * failure instead of being thrown; otherwise the status is success.
     */
    public JSONObject saveSolutionSettings(JSONObject solutionSettings) throws Exception {
        JSONObject resultJSON = new JSONObject();
        try {
            UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
            Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "SolutionSettings", 0);
            crit = crit.and(new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"), "ReviewDateReached", 0));
            uql.setCriteria(crit);
            uql.setUpdateColumn("PARAMVALUE", solutionSettings.get("SolutionReviewDateReached"));
            ResourcesUtil.getInstance().update(uql);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving the solution settings", e);
            resultJSON.put("status", "failure");
            return resultJSON;
        }
        resultJSON.put("status", "success");
        return resultJSON;
    }

    /**
     * Marks a solution active. Its status goes to UnApproved with a notifying comment, pending
     * approvers are removed, the expiry-elapsed flag is cleared, and a system log entry is
     * written. The id is parsed before the try, so a missing or non-numeric solutionId throws
     * instead of returning status failure.
     */
    public JSONObject updateSolutionAsActive(JSONObject solutionDetails) throws Exception {
        JSONObject resultJSON = new JSONObject();
        Long solutionId = Long.valueOf(solutionDetails.get("solutionId").toString());
        try {
            Long solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
            SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, solutionStatusId, "Solution marked as active", "Edited", Boolean.TRUE);
            SolutionDetailsUtil.getInstance().deletePendingSolutionApprovers(solutionId);
            SolutionUtil.getInstance().updateExpiryDateElapsed(solutionId, Boolean.FALSE);
            ServiceDeskUtil.getInstance().populateSystemLog("Solution", "Active/Expiry", "Solution marked as active. Solutionid:" + solutionId, null, 2, 2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating solution status to active", e);
            resultJSON.put("status", "failure");
            return resultJSON;
        }
        resultJSON.put("status", "success");
        return resultJSON;
    }

    /**
     * Same steps as updateSolutionAsActive, but with the Expired status, the caller's comments and
     * the expiry-elapsed flag set to true. comments must be present in the input, or the call
     * throws before the try.
     */
    public JSONObject updateSolutionAsExpired(JSONObject solutionDetails) throws Exception {
        JSONObject resultJSON = new JSONObject();
        Long solutionId = Long.valueOf(solutionDetails.get("solutionId").toString());
        String comments = solutionDetails.get("comments").toString();
        try {
            Long solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
            SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, solutionStatusId, comments, "Edited", Boolean.TRUE);
            SolutionDetailsUtil.getInstance().deletePendingSolutionApprovers(solutionId);
            SolutionUtil.getInstance().updateExpiryDateElapsed(solutionId, Boolean.TRUE);
            ServiceDeskUtil.getInstance().populateSystemLog("Solution", "Active/Expiry", "Solution marked as expired. Solutionid:" + solutionId, null, 2, 2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating solution status to expired", e);
            resultJSON.put("status", "failure");
            return resultJSON;
        }
        resultJSON.put("status", "success");
        return resultJSON;
    }

    /**
     * Filters the given ids down to those whose status is the Approved id, ordered on SOLUTIONID
     * as the SortColumn sets. An id absent from the table is dropped.
     */
    public ArrayList<Long> getApprovedSolutions(ArrayList<Long> solutionIds) throws Exception {
        ArrayList<Long> approvedSolutions = new ArrayList<Long>();
        Criteria solutionInList = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionIds.toArray(), 8);
        Criteria isApproved = new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"), 0);
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Solution"));
        selectQuery.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        selectQuery.setCriteria(solutionInList.and(isApproved));
        selectQuery.addSortColumn(new SortColumn("Solution", "SOLUTIONID", false));
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator it = dataObject.getRows("Solution");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            approvedSolutions.add((Long)row.get("SOLUTIONID"));
        }
        return approvedSolutions;
    }
    
    /**
     * Returns the SolutionGlobalConfig rows as a map keyed CATEGORY_PARAMETER; for example,
     * category ReviewDate with parameter NotifyBefore becomes ReviewDate_NotifyBefore. A missing
     * or empty cached map triggers a reload from the table, and the new map is cached under the
     * table name. When two rows build the same key, the later row overwrites the earlier one.
     */
    public HashMap getSolutionGlobalConfigCache() throws Exception {
        HashMap sgcHashMap = (HashMap) SDCacheUtil.getFromCache("SOLUTIONGLOBALCONFIG");
        if (sgcHashMap == null || sgcHashMap.isEmpty()) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SolutionGlobalConfig"));
            List<Column> columnList = new ArrayList<>();
            columnList.add(Column.getColumn("SolutionGlobalConfig", "GLOBALCONFIGID"));
    		columnList.add(Column.getColumn("SolutionGlobalConfig", "CATEGORY"));
    		columnList.add(Column.getColumn("SolutionGlobalConfig", "HELPDESKID"));
    		columnList.add(Column.getColumn("SolutionGlobalConfig", "PARAMETER"));
    		columnList.add(Column.getColumn("SolutionGlobalConfig", "PARAMVALUE"));
    		sqImpl.addSelectColumns(columnList);
            DataObject sgcDO = DataAccessUtil.getInstance().get(sqImpl);
            Iterator itr = sgcDO.getRows("SolutionGlobalConfig");
            String sgcParamvalue = null;
            sgcHashMap = new HashMap();
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String sgcCategory = r.get("CATEGORY").toString();
                String sgcParameter = r.get("PARAMETER").toString();
                sgcParamvalue = r.get("PARAMVALUE").toString();
                sgcHashMap.put(sgcCategory + "_" + sgcParameter, sgcParamvalue);
            }
            List tableLst = new ArrayList(1);
            tableLst.add("SolutionGlobalConfig");
            SDCacheUtil.addToCache("SOLUTIONGLOBALCONFIG", sgcHashMap, tableLst);
        }
        return sgcHashMap;
    }
    
    /**
     * Looks the key up in the cached map. An unknown key gives null, which callers such as
     * checkRequesterCanAccessSolution turn into false through Boolean.valueOf.
     */
    public String getSolutionGlobalConfigParamValue(String key) throws Exception {
        HashMap globalConfigMap = getInstance().getSolutionGlobalConfigCache();
        return (String) globalConfigMap.get(key);
    }
    
    /**
     * Returns the days left before review, for the header. The result is the rounded-up day count
     * when the date lies strictly between now and ReviewDate_NotifyBefore days ahead, 0 when it
     * has passed, and -1 otherwise. With 7 notify days, a date 2.5 days ahead gives 3, one 10 days
     * ahead gives -1, and yesterday gives 0; a notify setting of 0 or less always gives -1.
     */
    public int showSolutionReviewHeader(Long reviewDate) throws Exception {
        Long reviewBeforeDays = Long.valueOf(getInstance().getSolutionGlobalConfigParamValue("ReviewDate_NotifyBefore"));
        Long currentDate = new Long(System.currentTimeMillis());
        // Milliseconds are divided by 86,400,000 as a double, so fractions of a day survive until
        // Math.ceil.
        Double dateDiff = (double) (reviewDate - currentDate) / (1000 * 60 * 60 * 24);
        if (reviewBeforeDays > 0 && (dateDiff > 0 && dateDiff < reviewBeforeDays)) {
            int dateDiffInt = new Double(Math.ceil(dateDiff)).intValue();
            return dateDiffInt;
        } else if (reviewBeforeDays > 0 && (dateDiff < 0 && dateDiff < reviewBeforeDays)) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Same rules as showSolutionReviewHeader, using ExpiryDate_NotifyBefore; for example, an
     * expiry 0.2 days ahead with 15 notify days gives 1.
     */
    public int showSolutionExpiryHeader(Long expiryDate) throws Exception {
        Long expiryBeforeDays = Long.valueOf(getInstance().getSolutionGlobalConfigParamValue("ExpiryDate_NotifyBefore"));
        Long currentDate = new Long(System.currentTimeMillis());
        Double dateDiff = (double) (expiryDate - currentDate) / (1000 * 60 * 60 * 24);
        if (expiryBeforeDays > 0 && (dateDiff > 0 && dateDiff < expiryBeforeDays)) {
            int dateDiffInt = new Double(Math.ceil(dateDiff)).intValue();
            return dateDiffInt;
        } else if (expiryBeforeDays > 0 && (dateDiff < 0 && dateDiff < expiryBeforeDays)) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Selects solutions whose REVIEW_NOTIFIED flag is false, bounded by two REVIEW_DATE criteria:
     * one against 0 and one against now plus ReviewDate_NotifyBefore days. The DELETEDTIME
     * criterion is added as well. Calendar.add moves the limit by whole calendar days; for
     * example, 5 notify days from noon give noon five days later.
     */
    public DataObject getSolutionNotifyReviewDO() throws Exception {
        Long reviewNotifyBeforeDays = Long.valueOf(getInstance().getSolutionGlobalConfigParamValue("ReviewDate_NotifyBefore"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DATE, reviewNotifyBeforeDays.intValue());
        Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "REVIEW_NOTIFIED"), false, 0);
        crit = crit.and((new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), 0, 5)).and(new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), c.getTimeInMillis(), 7)));
        Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
        crit = crit.and(trashCriteria);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "REVIEW_DATE"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "REVIEW_NOTIFIED"));
        sql.setCriteria(crit);
        return ResourcesUtil.getInstance().get(sql);
    }

    /**
     * Like getSolutionNotifyReviewDO, but the upper REVIEW_DATE bound is the current time and the
     * flag tested is REVIEWDATE_ELAPSED, the flag that updateReviewDateElapsed sets.
     */
    public DataObject getSolutionReviewDO() throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        Criteria crit = (new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), 0, 5)).and(new Criteria(Column.getColumn("SolutionInfo", "REVIEW_DATE"), c.getTimeInMillis(), 7));
        crit = crit.and(new Criteria(Column.getColumn("SolutionInfo", "REVIEWDATE_ELAPSED"), false, 0));
        Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
        crit = crit.and(trashCriteria);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "REVIEW_DATE"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "REVIEWDATE_ELAPSED"));
        sql.setCriteria(crit);
        return ResourcesUtil.getInstance().get(sql);
    }

    /**
     * Expiry counterpart of getSolutionNotifyReviewDO: it tests EXPIRY_NOTIFIED and bounds
     * EXPIRY_DATE by now plus ExpiryDate_NotifyBefore days.
     */
    public DataObject getSolutionNotifyExpiryDO() throws Exception {
        Long expiryNotifyBeforeDays = Long.valueOf(getInstance().getSolutionGlobalConfigParamValue("ExpiryDate_NotifyBefore"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DATE, expiryNotifyBeforeDays.intValue());
        Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_NOTIFIED"), false, 0);
        crit = crit.and((new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), 0, 5)).and(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), c.getTimeInMillis(), 7)));
        Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
        crit = crit.and(trashCriteria);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "EXPIRY_DATE"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "EXPIRY_NOTIFIED"));
        sql.setCriteria(crit);
        return ResourcesUtil.getInstance().get(sql);
    }

    /**
     * Expiry counterpart of getSolutionReviewDO: it bounds EXPIRY_DATE by the current time and
     * tests EXPIRYDATE_ELAPSED, the flag that updateExpiryDateElapsed and the active and expired
     * updates set.
     */
    public DataObject getSolutionExpiryDO() throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        Criteria crit = (new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), 0, 5)).and(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), c.getTimeInMillis(), 7));
        crit = crit.and(new Criteria(Column.getColumn("SolutionInfo", "EXPIRYDATE_ELAPSED"), false, 0));
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "EXPIRY_DATE"));
        sql.addSelectColumn(Column.getColumn("SolutionInfo", "EXPIRYDATE_ELAPSED"));
        Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
        crit = crit.and(trashCriteria);
        sql.setCriteria(crit);
        return ResourcesUtil.getInstance().get(sql);
    }

    /**
     * Sets REVIEWDATE_ELAPSED for one solution. A failure is only logged, so callers cannot tell
     * whether the flag changed.
     */
    public void updateReviewDateElapsed(Long solutionId, Boolean value) throws Exception {
        try {
            UpdateQueryImpl uql = new UpdateQueryImpl("SolutionInfo");
            Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId, 0);
            uql.setCriteria(crit);
            uql.setUpdateColumn("REVIEWDATE_ELAPSED", value);
            ResourcesUtil.getInstance().update(uql);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating solution review date status", e);
        }
    }

    /**
     * Sets EXPIRYDATE_ELAPSED for one solution. As with the review flag, a failure is only logged,
     * so updateSolutionAsActive and updateSolutionAsExpired still report success.
     */
    public void updateExpiryDateElapsed(Long solutionId, Boolean value) throws Exception {
        try {
            UpdateQueryImpl uql = new UpdateQueryImpl("SolutionInfo");
            Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId, 0);
            uql.setCriteria(crit);
            uql.setUpdateColumn("EXPIRYDATE_ELAPSED", value);
            ResourcesUtil.getInstance().update(uql);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating expired date status", e);
        }
    }
    
    /**
     * A requester can see solutions unless RequesterFeatures_HideSolutions reads "true" in any
     * letter case; a missing key reads as not hidden. That key is the cache form of the row
     * setSolutionToRequester writes.
     */
    public boolean checkRequesterCanAccessSolution() throws Exception {
        return (!Boolean.valueOf(getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions")));
    }

    /**
     * Same rule for forwarding, read from RequesterFeatures_HideForwardSolutions, which
     * setForwardSolutionToRequester writes.
     */
    public boolean checkRequesterCanAccessForward() throws Exception {
        return (!Boolean.valueOf(getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideForwardSolutions")));
    }

    /**
     * Stores "true" or "false" as the PARAMVALUE of the RequesterFeatures/HideSolutions row.
     * Failures are only logged.
     */
    public void setSolutionToRequester(Boolean hideSolutionToRequester) throws Exception {
        try {
            UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
            Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
            crit = crit.and(new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"), "HideSolutions", 0));
            uql.setCriteria(crit);
            if (hideSolutionToRequester) {
                uql.setUpdateColumn("PARAMVALUE", "true");
            } else {
                uql.setUpdateColumn("PARAMVALUE", "false");
            }
            ResourcesUtil.getInstance().update(uql);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating hideSolution option", e);
        }
    }
    
    /**
     * Returns null for every input here; a class supplied through getInstance can override it.
     */
    public DataObject getSolutionsForStatus(String status, int count, boolean asc) throws Exception {
    	return null;
    }
    
    /**
     * Stores "true" or "false" in the RequesterFeatures/HideForwardSolutions row, read back
     * through the cache key RequesterFeatures_HideForwardSolutions. Failures are only logged.
     */
    public void setForwardSolutionToRequester(Boolean hideForwardSolutionToRequester) throws Exception {
        try {
            UpdateQueryImpl uql = new UpdateQueryImpl("SolutionGlobalConfig");
            Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
            crit = crit.and(new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"), "HideForwardSolutions", 0));
            uql.setCriteria(crit);
            if (hideForwardSolutionToRequester) {
                uql.setUpdateColumn("PARAMVALUE", "true");
            } else {
                uql.setUpdateColumn("PARAMVALUE", "false");
            }
            ResourcesUtil.getInstance().update(uql);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while setting forward solution option", e);
        }
    }

    /**
     * Adds requester visibility to the given criteria, or starts fresh when it is null. The result
     * is ISPUBLIC true, AND either HAS_USER_GROUP false or the solution id matched against a
     * derived column over SolutionUGMapping for the user's groups, AND STATUSID equal to the
     * Approved id. With no groups, only solutions without user groups pass. An exception is
     * logged, and the criteria built so far are returned.
     */
    public Criteria getCriteriaForRequester(Criteria criteria) {
        try {
            ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForParticularUser(HdServiceDeskUtil.getInstance().getUserId());
            Criteria tempcrt = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, 0);
            Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, 0));
            } else {
                criteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, 0);
            }
            if (usergp != null && !usergp.isEmpty()) {
                DerivedColumn dc = HdSelectQueryUtil.getDerivedColumn("SolutionUGMapping", "SOLUTIONID", "USERGROUPID", usergp.toArray(), 8);
                tempcrt = tempcrt.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), dc, 8));
            }
            criteria = criteria.and(tempcrt);
            criteria = criteria.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, 0));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting approved status id: ", e);
        }
        return criteria;
    }

	public void updateTopicCount(Long topicId, boolean isAdd) throws Exception {
		updateTopicCount(topicId, null, isAdd);
	}
	
	/**
	 * Moves one solution between topics: the old topic's count drops by one and the new topic's
	 * rises by one. Moving from topic 4 to topic 7 leaves 4 one lower and 7 one higher, and an
	 * unchanged topic nets zero. Each half is a separate update.
	 */
	public void updateTopicCount(DataObject oldDob, DataObject newDO)throws Exception {
		updateTopicCount(null,oldDob,false);
		updateTopicCount(null,newDO,true);
	}
	
	
    /**
     * A Solution row in dob overrides topicId. The count is read, changed by one and written back.
     * A null topic does nothing, and any failure is logged rather than thrown.
     */
    public void updateTopicCount(Long topicId, DataObject dob, boolean isAdd) throws Exception {
		try {
			if(dob!=null && dob.containsTable("Solution")) {
				topicId = (Long) dob.getRow("Solution").get("TOPICID");
			}
			if (topicId != null) {
	            Criteria topiCrit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, 0);
	            DataObject countObj = DataAccessUtil.getInstance().get("KB_Topics", topiCrit);
	            Row rowSol = countObj.getRow("KB_Topics");
	            Long solCount = (Long) rowSol.get("SOLUTION_COUNT");
	            if (isAdd) {
	                rowSol.set("SOLUTION_COUNT", solCount + 1);
	            } else {
	                rowSol.set("SOLUTION_COUNT", solCount - 1);
	            }
	            countObj.updateRow(rowSol);
	            ResourcesUtil.getInstance().update(countObj);
	        }
		}catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating topic count: ", ex);
        }
    }
    
    /**
     * Builds the same visibility criteria as getCriteriaForRequester, with three differences. It
     * uses userId when given and the logged-in user otherwise, it matches groups through
     * getUserPermittedSolutions, and it lets exceptions propagate.
     */
    public Criteria getRequesterCriteria(Long userId) throws Exception{
    	Criteria requesterCriteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, 0);
    	ArrayList usergp =  new ArrayList();
    	if(userId==null) {
    		 usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
    	}else {
    		 usergp = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
    	}
    	logger.log(Level.FINE, "Permitted user groups:: {0}", usergp);
        Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, 0);
        if (usergp != null && !usergp.isEmpty()) {
        	DerivedColumn solList =  SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
            userGroupCrit = userGroupCrit.or(new Criteria( Column.getColumn("SolutionInfo", "SOLUTIONID"),solList, 8));
        }
        requesterCriteria = requesterCriteria.and(userGroupCrit);  
        Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        requesterCriteria = requesterCriteria.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, 0));
        return requesterCriteria;
    }
    
    /**
     * Sets a solution's STATUSID back to the UnApproved id with a direct update query; no comment
     * entry is written here.
     */
    public void updateSolutionStatus(Long parentEntityId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), parentEntityId, 0);
        UpdateQuery updateQuery = new UpdateQueryImpl("Solution");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
        DataAccessUtil.getInstance().update(updateQuery);
      }

      /**
       * Every user gets AllSolutions. Technician users holding ViewSolutions also get the
       * approval, review and expiry views, in this order. Each entry carries the same localised
       * text as both name and display_name.
       */
      public JSONArray getSolutionFilterList() throws Exception {
		  Long userId = HdServiceDeskUtil.getInstance().getUserId();
		  SDResourceBundle bnd = new SDResourceBundle(userId);
		  JSONArray viewList = new JSONArray();
		  viewList.put(new JSONObject().put("id", "AllSolutions").put("name", bnd.getString("sdp.solution.listview.allsolutions")).put("display_name", bnd.getString("sdp.solution.listview.allsolutions")));
          if ("Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) {
			  viewList.put(new JSONObject().put("id", "ApprovedSolutions").put("name", bnd.getString("sdp.solution.listview.approvedsolutions")).put("display_name", bnd.getString("sdp.solution.listview.approvedsolutions")));
			  viewList.put(new JSONObject().put("id", "Approval_Pending").put("name", bnd.getString("sdp.solution.listview.approvalpendingsolutions")).put("display_name", bnd.getString("sdp.solution.listview.approvalpendingsolutions")));
			  viewList.put(new JSONObject().put("id", "UnApprovedSolutions").put("name", bnd.getString("sdp.solution.listview.unapprovedsolutions")).put("display_name", bnd.getString("sdp.solution.listview.unapprovedsolutions")));
			  viewList.put(new JSONObject().put("id", "RejectedSolutions").put("name", bnd.getString("sdp.solution.listview.rejectedsolutions")).put("display_name", bnd.getString("sdp.solution.listview.rejectedsolutions")));
			  viewList.put(new JSONObject().put("id", "DueForReviewNext30DaysSolutions").put("name", bnd.getString("sdp.solution.dueforreview.next.30days")).put("display_name", bnd.getString("sdp.solution.dueforreview.next.30days")));
			  viewList.put(new JSONObject().put("id", "DueForReviewSolutions").put("name", bnd.getString("sdp.solution.due.review")).put("display_name", bnd.getString("sdp.solution.due.review")));
			  viewList.put(new JSONObject().put("id", "ReviewNotSetSolutions").put("name", bnd.getString("sdp.solution.without.reviewdate")).put("display_name", bnd.getString("sdp.solution.without.reviewdate")));
			  viewList.put(new JSONObject().put("id", "ExpiringNext15DaysSolutions").put("name", bnd.getString("sdp.solution.Expiry.next.15days")).put("display_name", bnd.getString("sdp.solution.Expiry.next.15days")));
			  viewList.put(new JSONObject().put("id", "ExpiryNotSetSolutions").put("name", bnd.getString("sdp.solution.without.expirydate")).put("display_name", bnd.getString("sdp.solution.without.expirydate")));
			  viewList.put(new JSONObject().put("id", "ExpiredSolutions").put("name", bnd.getString("sdp.solution.expired.solutionlist")).put("display_name", bnd.getString("sdp.solution.expired.solutionlist")));
		  }
		  return viewList;
	  }


      /**
       * Builds subject, description and attachments for a notification about a solution. The
       * solution is loaded with the viewability check on, so the current user must be able to view
       * it. Any failure is logged, and the JSON built so far is returned, possibly empty.
       */
      public JSONObject getSolutionNotificationContent(Long solutionId,Long notificationId) {
          JSONObject notifyJson = new JSONObject();
		  try{
			NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notificationId);
			SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(solutionId.longValue());
		    String title = notifyForm.getComposedTitle(solutionForm);
		    String content = notifyForm.getComposedDescription(solutionForm);
            notifyJson.put("subject", title).put("description", content);	
			// The attachment list is fetched through the API layer as a GET on
			// /solutions/<id>/attachments, the path addSolutionAttachments links to, with a
			// row_count of 100.
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/solutions/"+solutionId+"/attachments");
			APIRequest request = APIRequest.getInstance(new InputData(Entity.getByName("attachment")), navInfo, true, EntityOperation.GET);
			if(request.inputData != null){
				JSONObject listInfo = new JSONObject();
				listInfo.put("row_count", 100);
				request.inputData.setListInfo(new ListInfo(listInfo));
			}
			APIResult response = SDPAPIUtil.getAPIResultForAPIRequest(Entity.getByName("attachment"), request);
			JSONObject attachmentResult =response.getResultJSON(EntityOperation.GET);
			notifyJson.put("attachments", attachmentResult.getJSONArray("attachments"));
			notifyJson.put("has_attachments", ! attachmentResult.getJSONArray("attachments").isEmpty());
		  }catch(Exception ex){
			  logger.log(Level.SEVERE, " Exception occurs while getting notification content", ex);
		  }
		  return notifyJson;
	  }

	/**
	 * Names of the fields a requester may use in list info; each call returns a fresh mutable
	 * list.
	 */
	public static ArrayList getRequesterFields() {
		ArrayList<String> reqFields = new ArrayList<String>(Arrays.asList("id", "attachments", "created_by", "created_time", "description", "short_description", "has_attachments", "type", "topic", "no_of_hits", "last_updated_by", "title","last_updated_time", "keywords", "likes", "dislikes", "public_comment_count", "comment_isenabled", "deleted_time"));
		return reqFields;
	}
	
	/**
	 * Reads the Solution row, sets its status to the Approval Pending id and writes the whole
	 * DataObject back.
	 */
	public void updateSolutionStatusForApprovalPending(Long solId) throws Exception {
	       DataObject dob = ResourcesUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solId, 0));
	       Row row = dob.getRow("Solution");
	       row.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending"));
	       dob.updateRow(row);
	       ResourcesUtil.getInstance().update(dob);
	    }

	/**
	 * Relabels the ATTACHMENTNAME change with the localised name label and drops the ATTACHMENTID
	 * change from the history diff. The removal waits until after the loop so no entry is skipped
	 * by an index shift; if several ATTACHMENTID entries exist, only the last is removed. Example:
	 * diff [ATTACHMENTNAME, ATTACHMENTID] leaves one relabelled entry.
	 */
	public JSONObject modifyAttachmentJsonObject(JSONObject historyJson) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
		int idIndex = 0;
		boolean flag = false;
		JSONArray attachmentArray = historyJson.getJSONArray("diff");
		for (int i = 0; i < attachmentArray.length(); i++) {
			if("ATTACHMENTNAME".equals(attachmentArray.getJSONObject(i).getJSONObject("field").getString("name"))){
				historyJson.getJSONArray("diff").getJSONObject(i).getJSONObject("field").put("display_name", bnd.getString("sdp.admin.requesterDef.name"));
			}
			else if("ATTACHMENTID".equals(attachmentArray.getJSONObject(i).getJSONObject("field").getString("name"))){
				flag = true;
				idIndex = i;
			}
        }
		if(flag)
		historyJson.getJSONArray("diff").remove(idIndex);
		return historyJson;
	}

	
	/**
	 * Returns an empty map for every solution here; a class supplied through getInstance can
	 * override it.
	 */
	public HashMap getTechniciansWithSolutionsApproveRole(Long solId) throws Exception{
		return new HashMap();
	}
    
    /**
     * Returns the query unchanged; crit is not applied here.
     */
    public SelectQuery setCriteriaForRequesterforSCP(SelectQuery query,Criteria crit) throws Exception {
    	
    	return query;
    }

	/**
	 * Gives relationid changes in a history diff the localised solution id label; other entries
	 * are left untouched.
	 */
	public JSONObject modifySolutionRelationJsonObject(JSONObject historyJson) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
		JSONArray SolutionRelationdiff = historyJson.getJSONArray("diff");
		for (int i = 0; i < SolutionRelationdiff.length(); i++) {
			if("relationid".equals(SolutionRelationdiff.getJSONObject(i).getJSONObject("field").getString("name"))){
				historyJson.getJSONArray("diff").getJSONObject(i).getJSONObject("field").put("display_name", bnd.getString("sdp.solution.notificationfeilds.solutionid"));
			}
		}
		return historyJson;
	}
	


/**
 * Lists users holding the ViewSolutions role who match searchTerm, as maps with partial user data,
 * a profile picture and an image token. The searchOptions argument is replaced by a list holding
 * only email before the query is built. If the mapping step fails, the lambda logs the error and
 * yields null.
 */
public List<Map> getUsersToSelect(String searchTerm, List<String> searchOptions, Long solutionId) throws Exception {
	List<Map> usersList = null;
	searchOptions = new ArrayList<>();
	searchOptions.add("email");
	SelectQuery sql1 = ServiceDeskUtil.getInstance().getUsersQuery(searchTerm,1,0,null,null,false,null,searchOptions,false);
        List<Column> selectColumns = sql1.getSelectColumns();
        // The select columns from getUsersQuery are cleared, so only the distinct USER_ID added
        // below comes back.
        for (Column column : selectColumns) {
	   			sql1.removeSelectColumn(column);
	   	}
	   	// The joins run from AaaUser through login, account and authorised role to AaaRole, so the
	   	// ViewSolutions criterion below can test the role name.
	   	sql1.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
       	sql1.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
       	sql1.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
       	sql1.addJoin(new Join("SDAuthorizedRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
       	sql1.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[]{"IMPLIEDROLE_ID"}, new String[]{"ROLE_ID"}, 1));
	    sql1.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
     	sql1.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
		sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID").distinct());
		// The first-name sort is removed along with the original select columns.
		sql1.removeSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
	    Criteria crit1 = sql1.getCriteria().and(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewSolutions", 0));
       	sql1.setCriteria(crit1);
       	// Adds the helpdesk criteria to the query before it runs.
       	MDHSettings.getInstance().updateHelpdeskCriteria(sql1);
		// Passed to every profile picture object; it is final in practice, as the lambda requires.
		String parentPath=	"/solutions/" + solutionId;
	usersList = (List<Map>) SDQueryExecutor.execQuery(sql1, ds -> {
            List<Map> userData = null;
            try {
			   userData = getAsList(ds,parentPath);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting the list of users", e);
            }
            return userData;
        });
	return usersList;
}

/**
 * Consumes the DataSet row by row. Each user's partial data gets the profile picture and image
 * token added before it is converted to a map. A JSON null profile_pic is passed on as null.
 */
private List<Map> getAsList(DataSet users, String parentPath) throws Exception {
        List<Map> usersList = new ArrayList<Map>();
        while (users.next()) {
			EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(users.getAsLong("USER_ID"), "user");
			eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL ? null: eob.getJSONObject("profile_pic"),parentPath));
			eob.put("image_token",InlineImageUtil.getInstance().getImageToken("user", eob.getId(),null));
            usersList.add(eob.toMap());
		}
		return usersList;
}
	
  /**
   * True only when the logged-in user's id, as a string, is in the list of users holding role;
   * solutionId does not affect the result.
   */
  public boolean isUserPermittedTo(String role, Long solutionId) throws Exception {
  	Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
  	ArrayList solutionUserPermissionList= UserAdminUtil.getInstance().getUsersWithRole(role);
	if(!solutionUserPermissionList.contains(loggedInUser.toString())) {
      return false;
  	}
  	return true;
  }
  
 /**
  * Replaces each SOLUTION_OWNER mention span in the comment with a mention of every owner of the
  * solution, and adds each owner id to mentions once. Nothing changes when placeholders is null or
  * the solution has no owners. Placeholder names missing from an owner's list are collected under
  * placeholder in rejectedMap and stripped through removeMentions after each owner.
  */
 public String parsePlaceholders(String comment, Long solutionId, List<Long> mentions, List<String> placeholders) throws Exception {
	Map<String, List<String>> rejectedMap = new HashMap<String, List<String>>();
    Elements elements = null;
    String tag = null;
	int index = 0;
	int endIndex = 0;
    if (placeholders != null) {
            String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solutionId);
			if(solutionOwnersInDB != null && solutionOwnersInDB.length > 0){
                    Document commentDoc = Jsoup.parse(comment);
					String selector = "span[mention=\"" + "SOLUTION_OWNER" + "\"]";
					elements = commentDoc.select(selector);
					for (Element element : elements) {
						tag = element.toString();
						// The span is located by its serialised jsoup form, so that text must
						// appear verbatim in the raw comment. index and endIndex bracket it, and
						// every owner reuses them.
						index = comment.indexOf(tag);
						endIndex = tag.length()+ index;
						for (int j = 0; j < solutionOwnersInDB.length; j++) {
							// For the second and later owners, a fresh copy of the tag plus
							// "&nbsp" is inserted at the span's position. The replaceFirst below
							// then turns that copy into the next owner's mention. With owners A
							// and B the span becomes "B-mention&nbspA-mention": each new mention
							// lands in front of the previous ones.
							if(j > 0){
								StringBuffer newString = new StringBuffer(comment);
								newString.insert(index, tag+"&nbsp");
								comment = newString.toString();
							}
							Long ownerId = Long.valueOf(solutionOwnersInDB[j]);   
							List<String> solutionplaceholders = getPlaceholders(ownerId);
							for (int i = 0; i < placeholders.size(); i++) {
								if (solutionplaceholders.contains(placeholders.get(i))) {
									// Only the span text is rewritten into the owner mention.
									// replaceFirst with a quoted pattern then swaps the first
									// literal occurrence of the tag.
									String replacedComment = MentionsUtil.getInstance().replaceWithUser(comment.substring(index, endIndex),"placeholder",placeholders.get(i),ownerId);
									comment = comment.replaceFirst(Pattern.quote(tag), replacedComment);
									if (! mentions.contains(ownerId)) {
										mentions.add(ownerId);
									}
								}else {
									if (!rejectedMap.containsKey("placeholder")){ rejectedMap.put("placeholder", new ArrayList<String>());}
									rejectedMap.get("placeholder").add(placeholders.get(i));
								}
							}
							comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
						}
					}
			}		
        }
    return comment;
}

/**
 * Returns one localised owner placeholder for a non-null owner, else an empty list;
 * parsePlaceholders compares the caller's placeholders against it.
 */
public List getPlaceholders(Long solutionOwner) throws Exception{
  List placeholders = new ArrayList();
  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
  if (solutionOwner != null) { placeholders.add(bnd.getString("mentions.solutionowner"));} 
    return placeholders;
  }
  
 /**
  * Returns ids, as strings, that may not be mentioned on this solution. A Requester may mention
  * only owners, so any other id is rejected. For every user type, each id is also rejected when
  * the logged-in user lacks ViewSolutions, because isUserPermittedTo checks that user rather than
  * the mentioned one, so an id can appear twice. An empty mentions list returns an empty list at
  * once.
  */
 public List<String> getRejectedUsersList(Long solutionId, List<Long> mentions) throws Exception {
    List<String> rejectedUsersList = new ArrayList<String>();
    if(mentions.isEmpty()){ return rejectedUsersList;}
    else {
           List ownerIds = null;
           String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solutionId);
           if(solutionOwnersInDB != null){
              ownerIds = Arrays.asList(solutionOwnersInDB.clone());  
            }
            for (int i = 0; i < mentions.size(); i++) {
                  Long id = mentions.get(i);
                  if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                    if(ownerIds == null || !ownerIds.contains(String.valueOf(id))){
                       rejectedUsersList.add(id.toString());
                    }
                  }
                Boolean permitted = isUserPermittedTo("ViewSolutions", solutionId);
				if(!permitted) {
					rejectedUsersList.add(id.toString());
				}
            }
        }
        return rejectedUsersList;
    }

/**
 * Selects one user's like or dislike row for a solution; getSummaryJson reads LIKE_DISLIKE from
 * it.
 */
public SelectQuery getSelectQueryForSolutionLikesTable(Long solutionId, Long userId){
	SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionLikes"));
	List columnList = new ArrayList();
	columnList.add(Column.getColumn("SolutionLikes","SOLUTIONID"));
	columnList.add(Column.getColumn("SolutionLikes","USERID"));
	columnList.add(Column.getColumn("SolutionLikes","LIKE_DISLIKE"));
	sq.addSelectColumns(columnList);
	Criteria cri = new Criteria(Column.getColumn("SolutionLikes","USERID"), userId , 0);
	cri = cri.and(new Criteria(Column.getColumn("SolutionLikes","SOLUTIONID"), solutionId, 0));
	sq.setCriteria(cri);
	return sq;
}

/**
 * Selects the statistics row of the API request's entity: like, dislike, public and total comment
 * counts.
 */
public SelectQuery getSelectQueryForSolutionStatisticsTable(APIRequest apiRequest){
	Long solID = apiRequest.entityId;
	SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionStatistics"));
	List columnList = new ArrayList();
	columnList.add(Column.getColumn("SolutionStatistics","SOLUTIONID"));
	columnList.add(Column.getColumn("SolutionStatistics","LIKESCOUNT"));
	columnList.add(Column.getColumn("SolutionStatistics","DISLIKESCOUNT"));
	columnList.add(Column.getColumn("SolutionStatistics","PUBLICCOMMENTSCOUNT"));
	columnList.add(Column.getColumn("SolutionStatistics","TOTALCOMMENTSCOUNT"));
	sq.addSelectColumns(columnList);
	Criteria cri = new Criteria(Column.getColumn("SolutionStatistics","SOLUTIONID"), solID, 0);
	sq.setCriteria(cri);
	return sq;
}

/**
 * Counts relations of the request's solution, grouped by RELATIONID and joined to the related
 * Solution and SolutionInfo rows with the DELETEDTIME criterion. Non-technicians also get the
 * visibility criteria of getCriteriaForRequester, applied to the related solution.
 */
public SelectQuery getSelectQueryForSolutionRelationTable(APIRequest apiRequest){
	Long solID = apiRequest.entityId;
	SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution_Relations"));
	Join join = new Join("Solution_Relations","Solution",new String[]{"RELATIONID"},new String[]{"SOLUTIONID"},2);
	sq.addJoin(join);
	join = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},2);
	sq.addJoin(join);
	Criteria c1 = new Criteria(new Column("Solution_Relations","SOLUTIONID"),solID,0);
   	Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
       	c1 = c1.and(trashCriteria);
	try
	{
	if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
	{
		Criteria c2 =  getCriteriaForRequester(c1);
		sq.setCriteria(c2);
	}
	else
	{
		sq.setCriteria(c1);
	}
	}
	catch(Exception e)
	{
		logger.log(Level.SEVERE,"Exception while getting select query for RelationTable: ", e);
	}
	// The count column is added before the id, so each result row is [count, RELATIONID];
	// getSummaryJson reads index 1 for the id.
	Column IDcol = new Column("Solution_Relations","RELATIONID");
	Column countcol = IDcol.count();
	sq.addSelectColumn(countcol);
	sq.addSelectColumn(IDcol);
	List Collist = new ArrayList();
	Collist.add(IDcol);
	GroupByClause gc = new GroupByClause(Collist);
	sq.setGroupByClause(gc);
	return sq;
}

/**
 * Selects a count of SolutionToRequest rows for the solution; getSummaryJson reads it through
 * executeAndGetCountFromDB.
 */
public SelectQuery getSelectQueryForSolutionRequestTable(APIRequest apiRequest){
	Long solID = apiRequest.entityId;
	SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionToRequest"));
	Criteria crit = new Criteria(new Column("SolutionToRequest","SOLUTIONID"),solID,0);
	sq.setCriteria(crit);
	Column RequestID = new Column("SolutionToRequest","REQUESTID");
	Column RequestCountCol = RequestID.count();
	sq.addSelectColumn(RequestCountCol);
	return sq;

}

/**
 * Builds the solution summary. With no input JSON every field is computed; otherwise only the
 * fields named in the list info's required fields. Comment totals, private comments and the
 * request count are technician-only, and IgnoreIds also needs the ModifySolutions role.
 */
public JSONObject getSummaryJson(APIRequest apiRequest) throws Exception{
	JSONObject summaryObject = new JSONObject();
	JSONObject inputObject = apiRequest.inputData.getInputJSON();
	Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId);
	JSONArray requiredFields = new JSONArray();
	if(inputObject!=null)
	{
		// Required fields are read only when input JSON exists. Without it the list stays empty,
		// and the null-input checks below include every field.
		requiredFields = new JSONArray(apiRequest.inputData.getListInfo().getRequiredFields());
	}
	ArrayList<String> requiredFieldsList = new ArrayList<String>();
	int requiredFieldsListLength = requiredFields.length();
	for(int i =0 ;i<requiredFieldsListLength ;i++)
	{
		requiredFieldsList.add(requiredFields.getString(i));
	}
	
	// isLiked depends on HelpfulnessRating_isEnabled for technicians and
	// HelpfulnessRating_isRequesterPermission for others. It is left out when the user has no like
	// row.
	if(inputObject == null || requiredFieldsList.contains("isLiked"))
	{
		String isEnabledVal = null;
		if(isTechnician)
		{
		isEnabledVal = getSolutionGlobalConfigParamValue("HelpfulnessRating_isEnabled");
		}
		else
		{
		isEnabledVal = getSolutionGlobalConfigParamValue("HelpfulnessRating_isRequesterPermission");
		}
		if(isEnabledVal.equals("true"))
		{
			DataObject doForSolutionLikes= ResourcesUtil.getInstance().get(getSelectQueryForSolutionLikesTable(apiRequest.entityId,apiRequest.userId));
			Row solutionLikesRow = doForSolutionLikes.getRow("SolutionLikes");
			if(solutionLikesRow!=null)
			{
				boolean isLike = solutionLikesRow.getBoolean("LIKE_DISLIKE");
				if(isLike==true)
				{
					summaryObject.put("isLiked",true);
				}
				else
				{
					summaryObject.put("isLiked",false);
				}	
			}
		}
		
	}

	// The statistics row is read once for all count fields; without a row, none of them is set.
	if(inputObject == null || requiredFieldsList.contains("likesCount") || requiredFieldsList.contains("dislikesCount") ||requiredFieldsList.contains("totalCommentsCount") || requiredFieldsList.contains("publicCommentsCount") || requiredFieldsList.contains("privateCommentsCount") )
	{
	DataObject doForSolutionStatistics= ResourcesUtil.getInstance().get(getSelectQueryForSolutionStatisticsTable(apiRequest));
	Row solutionStatisticsRow = doForSolutionStatistics.getRow("SolutionStatistics");
	if(solutionStatisticsRow!=null)
	{
		if(inputObject == null || requiredFieldsList.contains("likesCount") )
		{	
		summaryObject.put("likesCount",solutionStatisticsRow.getLong("LIKESCOUNT"));
		}
		if(inputObject == null || requiredFieldsList.contains("dislikesCount"))
		{	
		summaryObject.put("dislikesCount",solutionStatisticsRow.getLong("DISLIKESCOUNT"));
		}
		
		if(isTechnician)
		{	
			if(inputObject == null || requiredFieldsList.contains("totalCommentsCount"))
			{	
			summaryObject.put("totalCommentsCount",solutionStatisticsRow.getLong("TOTALCOMMENTSCOUNT"));
			}
		}
		
		if(inputObject == null || requiredFieldsList.contains("publicCommentsCount"))
		{	
		summaryObject.put("publicCommentsCount",solutionStatisticsRow.getLong("PUBLICCOMMENTSCOUNT"));
		}
		
		if(isTechnician)
		{
			if(inputObject == null || requiredFieldsList.contains("privateCommentsCount") )
			{
			// The private comment count is computed live by getPrivateCommentCount rather than
			// read from the statistics row.
			summaryObject.put("privateCommentsCount",SolutionUtil.getInstance().getPrivateCommentCount(apiRequest.inputData.getEntityId()));
			}
		}
	}
	}
	if(inputObject == null || requiredFieldsList.contains("relationcount") || requiredFieldsList.contains("IgnoreIds"))
	{
	SelectQuery sq1 = getSelectQueryForSolutionRelationTable(apiRequest);
	List<Object[]> DBValue = DButilities.getInstance().executeAndGetValueFromDB(sq1,false);
	// relationcount is the number of grouped rows, meaning distinct related solutions; relations
	// to solutions 8, 8 and 12 give 2.
	int count=DBValue.size();
	List<Long> IgnoreIds = new ArrayList<Long>();
	for(int i = 0;i<DBValue.size();i++)
	{	
		IgnoreIds.add((Long)DBValue.get(i)[1]);	
	}
		if(inputObject == null || requiredFieldsList.contains("relationcount"))
		{	
		summaryObject.put("relationcount",count);
		}
		if(inputObject == null || requiredFieldsList.contains("IgnoreIds"))
		{
			if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions"))
			{	
			summaryObject.put("IgnoreIds",IgnoreIds);
			}
		}
	}
	
	if(isTechnician)
	{
		if(inputObject == null || requiredFieldsList.contains("requestcount") )
		{
		SelectQuery sq2 = getSelectQueryForSolutionRequestTable(apiRequest);
		Long RequestCount = DButilities.getInstance().executeAndGetCountFromDB(sq2,1);
		summaryObject.put("requestcount",RequestCount);
		}
	}



	return summaryObject;
}


/**
 * Copies the given attachments onto a notification of the module record, through the notifications
 * field of module/moduleId. On a FAILED status the response status is logged and an empty array is
 * returned. Otherwise the result data comes back as an array, with a single object wrapped into a
 * one-element array.
 */
public JSONArray getNewAttachmentIdsForCopy(JSONArray attachArray, Long loggedInUserID,String module,Long moduleId) throws Exception {
	JSONArray attachmentDetails = new JSONArray();
	ArrayList<Long> attIds = new ArrayList<Long>();
	for(int i=0;i<attachArray.length();i++) {
		JSONObject attachJson = (JSONObject) attachArray.get(i);
		Long attachmentId = attachJson.getLong("id");
		attIds.add(attachmentId);
	}
	NavigationInfo navInfo = new NavigationInfo(Entity.getByName(module), moduleId,EntityFields.getFieldByName(Entity.getByName(module), "notifications"), (NavigationInfo) null);
	APIResult res = AttachmentAPIUtil.getInstance().handleAttachments(attIds, navInfo, Entity.getByName("notification"), null, loggedInUserID, "attachments", "solution");
	if(res.er.getFinalStatus() == MessageType.FAILED) {
		logger.log(Level.SEVERE, "Error while copying attachments to notification: {0}", new Object[] { res.er.getResultJSON(EntityOperation.ADD).get("response_status")});
	} else {
		attachmentDetails = (res.er.getData() instanceof JSONObject) ? new JSONArray().put(res.er.getData()) : new JSONArray(res.er.getData());
	}
	return attachmentDetails;
}	
	
	/**
	 * Changes the topic count by one like updateTopicCount, but writes nothing. The changed
	 * DataObject is returned for the caller to store, or null when topicId is null; exceptions
	 * propagate here.
	 */
	public DataObject updateTopicCountDoForImport(Long topicId, boolean isAdd) throws Exception {
    	DataObject countObj = null;
    	if (topicId != null) {
            Criteria topiCrit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, 0);
            countObj = DataAccessUtil.getInstance().get("KB_Topics", topiCrit);
            Row rowSol = countObj.getRow("KB_Topics");
            Long solCount = (Long) rowSol.get("SOLUTION_COUNT");
            if (isAdd) {
                rowSol.set("SOLUTION_COUNT", solCount + 1);
            } else {
                rowSol.set("SOLUTION_COUNT", solCount - 1);
            }
            countObj.updateRow(rowSol);
        }
		return countObj;
    }
    
    /**
     * Returns the role needed to view a module, filling the shared map on first use; request maps
     * to ViewRequests, and any other module gives null.
     */
    public String getModuleRole(String module){
    	if(MODULE_ROLE_PAIR.isEmpty())
    	{
    		MODULE_ROLE_PAIR.put("request", "ViewRequests");
    	}
    	String role = MODULE_ROLE_PAIR.get(module);
    	return role;
    }
    
	/**
	 * Appends requester visibility to the query: public, approved, and either without user groups
	 * or permitted through the groups of userId, or of the logged-in user when userId is null. An
	 * existing criteria is kept and joined with and, so the id and DELETEDTIME criteria from
	 * getSuggestedSolutionsQuery stay in force.
	 */
	public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userId) throws Exception {
		Criteria requesterCriteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, 0);
		ArrayList usergp = new ArrayList();
		if (userId == null) {
			usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
		} else {
			usergp = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
		}
		logger.log(Level.FINE, "Permitted user groups:: {0}", usergp);
		Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, 0);
		if (usergp != null && !usergp.isEmpty()) {
			DerivedColumn solList = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
			userGroupCrit = userGroupCrit.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solList, 8));
		}
		requesterCriteria = requesterCriteria.and(userGroupCrit);
		Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
		requesterCriteria = requesterCriteria.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, 0));
		solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(requesterCriteria) : requesterCriteria);
	}

	/**
	 * Strips each field in NON_LOGIN_UN_ALLOWED_FIELDS from the bean in place and returns the same
	 * object.
	 */
	public EntityBeanObject modifySolutionResponseForNonLoginUser(EntityBeanObject eob) {
		for (String field : SolutionConstants.NON_LOGIN_UN_ALLOWED_FIELDS) {
			if(eob.has(field)) {
                    	eob.remove(field);
                    }
		}
		return eob;
	}

	/**
	 * Removes the same fields from the fields object of the meta info, in place.
	 */
	public void modifySolutionMetaInfoForNonLoginUser(JSONObject metaInfo) {
		JSONObject fields = metaInfo.getJSONObject("fields");
		for (String field : SolutionConstants.NON_LOGIN_UN_ALLOWED_FIELDS) {
                    if(fields.has(field)) {
                    	fields.remove(field);
                    }
                }
	}

	/**
	 * With no id, reports whether the solution module supports non-login access. With an id, the
	 * module must support it and the solution itself must be authorised for non-login.
	 */
	public boolean solutionAuthorizationForNonLogin(Long id) throws Exception {
		boolean isNonLoginEnabled=false;
		boolean isSupported = NonLoginAPIUtil.isNonLoginSupported("solution");
		if(id == null){
			isNonLoginEnabled = isSupported;
		}else if(isSupported && SolutionDetailsUtil.getInstance().isSolutionAuthorizedForNonLogin(id)){
			isNonLoginEnabled = true;
		}
		return isNonLoginEnabled;
	}

	/**
	 * Filters an API result for a non-login user. A plain call without an id returns a list, whose
	 * beans are filtered into a new array; with an id, the single bean is filtered in place. The
	 * metainfo operation filters the fields meta, and other convenience operations are left as
	 * they are.
	 */
	public void modifySolutionResultForNonLoginUser(Long id, URIParseResult uriParseResult, APIRequest apiRequest) {
		if(uriParseResult.convenienceOperationName == null){
          if(id == null){
          	JSONObject[] jsonObjects = (JSONObject[]) apiRequest.result.er.getData();
          	JSONObject[] modifiedJsonObjects = new JSONObject[jsonObjects.length];
          	for(int i=0;i<jsonObjects.length;i++){
          		EntityBeanObject eob = modifySolutionResponseForNonLoginUser((EntityBeanObject) jsonObjects[i]);
              	modifiedJsonObjects[i] = eob;
          	}
          	apiRequest.result.er.setData(modifiedJsonObjects);
          }else{
          	EntityBeanObject eob = (EntityBeanObject) apiRequest.result.er.getData();
          	modifySolutionResponseForNonLoginUser(eob);
          }
        } else if("metainfo".equals(uriParseResult.convenienceOperationName)){
        	modifySolutionMetaInfoForNonLoginUser((JSONObject) apiRequest.result.er.getData());
        }
	}
	
	/**
	 * Days a trashed solution is kept: TrashedSolution_DeletionTimeLimit when it is 1 or more,
	 * else 30. "45" gives 45 and "0" gives 30. A missing or non-numeric value throws inside the
	 * try, is logged, and also gives 30.
	 */
	public int getTimeLimitForDeletingTrashedSolution() {
        try {
            int limit = Integer.parseInt(getSolutionGlobalConfigParamValue("TrashedSolution_DeletionTimeLimit"));
            if (limit < 1) {
                return 30;
            }
            return limit;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching time limit for deleting trashed solution So default value 30 is returned", e);
        }
        return 30;
    }
	
	/**
	 * Takes up to 100 ids from the shared iterator and leaves it after them, so repeated calls
	 * walk the rows in batches; 250 rows give batches of 100, 100 and 50.
	 */
	public List<Long> getSolutionIdsForDelete(Iterator trashRows) {
        List<Long> solutionIds = new ArrayList<Long>();
        while (trashRows.hasNext()) {
            Row row = (Row) trashRows.next();
            solutionIds.add(row.getLong("SOLUTIONID"));
            if (solutionIds.size() == 100) {
                return solutionIds;
            }
        }
        return solutionIds;
    }

	/**
	 * Permanently deletes solutions whose DELETEDTIME is compared against the time limit, in
	 * bulk-delete calls of at most 100 ids made as the system user. The select is limited through
	 * Range(1, 5000). Ids whose response status reads failed go to the warning log and the system
	 * log; any exception ends the run and is only logged.
	 */
	public void cleanTrashedSolutions() {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
			Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), DateTime.getMillisBeforeDays(SolutionUtil.getInstance().getTimeLimitForDeletingTrashedSolution()), 6);
			sql.setCriteria(trashCriteria);
			sql.setRange(new Range(1, 5000));
			sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
			DataObject trashObject = DataAccessUtil.getInstance().get(sql);
			if (trashObject.containsTable("SolutionInfo")) {
				Iterator trashRows = trashObject.getRows("SolutionInfo");
				// getSolutionIdsForDelete advances trashRows itself, so this loop ends once the
				// last batch has been taken.
				while (trashRows.hasNext()) {
					List<Long> solutionIds = SolutionUtil.getInstance().getSolutionIdsForDelete(trashRows);
					if (solutionIds.size() > 0) {
						APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("solution", solutionIds.toArray(new Long[] {}), null, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
						JSONObject deletedJson = apiRequest.result.getResultJSON(EntityOperation.DELETE);
						JSONArray responseArray = (JSONArray) deletedJson.getJSONArray("response_status");
						ArrayList<JSONObject> failedToDeleteList = new ArrayList<JSONObject>();
						int responseArrayLen = responseArray.length();
						if (responseArrayLen > 0) {
							for (int i = 0; i < responseArrayLen; i++) {
								JSONObject responseJson = responseArray.getJSONObject(i);
								if (responseJson != null) {
									String status = responseJson.optString("status");
									if (status != null && status.equalsIgnoreCase("failed")) {
										failedToDeleteList.add(responseJson);
									}
								}
							}
						}
						if (failedToDeleteList.size() > 0) {
							logger.log(Level.WARNING, "CleanUpSchedule: The following Solution Ids failed to delete from Trash: {0}", new Object[] { failedToDeleteList });
							ServiceDeskUtil.getInstance().populateSystemLog("Solution", "", "The following Solution Ids failed to delete from Trash: " + failedToDeleteList, "", 3, 3);
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while deleting trashed solutions", ex);
		}
	}
	/**
	 * Writes an audit entry for an API action. With navigation info, the parent entity and its id
	 * become module and module_id, and the request's entity becomes sub_module; without it, the
	 * entity itself is the module.
	 */
	public void createUserAuditLogs(APIRequest apiRequest, String action) throws Exception{
		JSONObject data = new JSONObject();
        data.put("action", action);
        if(apiRequest.navigationInfo != null){    	
        	data.put("module", apiRequest.navigationInfo.getParentEntity().getName());	            		
    		data.put("module_id", apiRequest.navigationInfo.getParentId());
    		data.put("sub_module", apiRequest.entity.getName());
    		data.put("sub_module_id", apiRequest.entityId);
    	}else{
    		data.put("module", apiRequest.entity.getName());	            		
    		data.put("module_id", apiRequest.entityId);
    	}
    	UserAuditUtil.getInstance().addUserAuditLogs(data,null);	
	}

	/**
	 * Returns the distinct ids of ACTIVE users holding ViewSolutions, within the helpdesk and user
	 * criteria. For a non-public solution the PortalTechnicians join is added as well. Errors
	 * inside the lambda are logged, and the ids read so far are returned.
	 */
	public ArrayList getAllowedUsers(boolean isPublic) throws Exception {
		ArrayList resultList = new ArrayList();
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("AaaUser"));
	    sql1.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
	    sql1.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1));
	    sql1.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
	    sql1.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
	    sql1.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
	   	sql1.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
	   	sql1.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
	   	sql1.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
	   	sql1.addJoin(new Join("SDAuthorizedRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
	   	sql1.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[]{"IMPLIEDROLE_ID"}, new String[]{"ROLE_ID"}, 1));
	    sql1.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
	    if(!isPublic) {
	     	sql1.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
	    }
	 	sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID").distinct());
	    Criteria crit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewSolutions", 0);
	    Criteria crit2 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
	    Criteria crit3 = MDHSettings.getInstance().getUserCriteria("SDUser");
	    sql1.setCriteria(crit1.and(crit2).and(crit3));
	 	MDHSettings.getInstance().updateHelpdeskCriteria(sql1);
	resultList = (ArrayList) SDQueryExecutor.execQuery(sql1, ds -> {
            ArrayList<Long> userData = new ArrayList<Long>();
            try {
              while (ds.next()) {
                Long userId = ds.getAsLong("USER_ID");
                userData.add(userId);
              }  	
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting the list of users", e);
            }
            return userData;
        });
		return resultList;
	}

	/**
	 * Comments are allowed unless the solution is Expired, comments are off globally, or the
	 * solution's own IS_COMMENTS_ENABLED is false. A Requester also needs
	 * SolutionComments_isRequesterPermission. Example: with comments enabled globally and on the
	 * solution but requester permission false, a requester is denied and a technician is allowed.
	 */
	public boolean authenticateComments(Long parentId) throws Exception {
		boolean isAuthorized = true;
		boolean isCommentsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isEnabled"));
		boolean isRequesterPermission = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isRequesterPermission"));
		boolean solutionCommentScope = getSolutionCommentScope(parentId);
		Long expiredStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
		Long solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId(parentId);
		if (expiredStatusId.equals(solutionStatusId) || !isCommentsEnabled || (isCommentsEnabled && !solutionCommentScope)) {
			isAuthorized = false;
		}  
		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			if (!isCommentsEnabled || (isCommentsEnabled && !isRequesterPermission)) {
				isAuthorized = false;
			}
		}
		return isAuthorized;
	}

	/**
	 * Reads IS_COMMENTS_ENABLED for the solution; any exception is logged and treated as comments
	 * off.
	 */
	private boolean getSolutionCommentScope(Long parentId) {
		boolean commentScope = false;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
			sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
			sql.addSelectColumn(Column.getColumn("SolutionInfo", "IS_COMMENTS_ENABLED"));
			sql.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), parentId, 0));
			DataObject dObject = ResourcesUtil.getInstance().get(sql);
			commentScope = (Boolean) dObject.getFirstValue("SolutionInfo", "IS_COMMENTS_ENABLED");
			return commentScope;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting solution comment scope", e);
		}
		return false;
	}

	/**
	 * Counts comments whose PARENTID is the given id and whose ISPUBLIC is true, through
	 * executeAndGetCountFromDB.
	 */
	public Long getPublicCommentCount(Long commentId) throws Exception {
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("Comments"));
		query.addSelectColumn(Column.getColumn("Comments", "COMMENTID").count());
		Criteria c = new Criteria(Column.getColumn("Comments", "PARENTID"), commentId, 0);
		c = c.and(new Criteria(Column.getColumn("Comments", "ISPUBLIC"), true, 0));
		query.setCriteria(c);
		long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		return count;
	}

	/**
	 * Counts the solution's private comments selected with a null PARENTID, plus each one's reply
	 * count from getReplyCount. Two private comments with 3 and 0 replies give 1 + 3 + 1 = 5.
	 */
	public Long getPrivateCommentCount(Long solutionId) throws Exception {
		SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("Comments"));
		query.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
		query.addSelectColumn(Column.getColumn("SolutionToComment", "COMMENTID"));
		query.addJoin(new Join("Comments", "SolutionToComment", new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, 1));
		Criteria c = new Criteria(Column.getColumn("SolutionToComment", "SOLUTIONID"), solutionId, 0);
		c = c.and(new Criteria(Column.getColumn("Comments", "PARENTID"), null, 0));
		c = c.and(new Criteria(Column.getColumn("Comments", "ISPUBLIC"), false, 0));
		query.setCriteria(c);
		Long count = 0L;
		DataObject dob = ResourcesUtil.getInstance().get(query);
		Iterator iter = dob.getRows("Comments");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long commentId = (Long) row.get("COMMENTID");
			Long replyCount = CommentUtil.getInstance().getReplyCount(commentId, false);
			if (replyCount > 0L) {
				count += replyCount;
			}
			count++;
		}
		return count;
	}

	/**
	 * Adds or subtracts one from PUBLICCOMMENTSCOUNT in the solution's statistics row and writes
	 * it back; without a statistics row nothing changes. The read and the write are separate
	 * calls.
	 */
	public void updateCommentCount(Boolean isAdded, Long solutionId) throws Exception {
		SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("SolutionStatistics"));
		sq.addSelectColumn(Column.getColumn("SolutionStatistics", "SOLUTIONID"));
		sq.addSelectColumn(Column.getColumn("SolutionStatistics", "PUBLICCOMMENTSCOUNT"));
		sq.setCriteria(new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solutionId, 0));
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		if (dobj.containsTable("SolutionStatistics")) {
			Row row = dobj.getRow("SolutionStatistics");
			Long publicCommentCount = row.getLong("PUBLICCOMMENTSCOUNT");
			Long updatedCount = isAdded.booleanValue() ? (publicCommentCount.longValue() + 1L) : (publicCommentCount.longValue() - 1L);
			row.set("PUBLICCOMMENTSCOUNT", updatedCount);
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	/**
	 * Collects every field a requester's list request touches: required fields, sort_field, each
	 * sort_fields entry, search_fields keys, group_by entries and each field in the nested
	 * search_criteria. Every disallowed name is gathered, in first-seen order and without
	 * duplicates, and all are thrown at once as SDPAPIException 4001.
	 */
	public void validateRequesterListInfoFields(ListInfo input) throws SDPAPIException{
		Set<String> unauthorizedFields = new LinkedHashSet<String>();
		// The non-login flag comes from the thread-local extra info; when it is absent, it counts
		// as false.
		boolean isFromNonLogin = MDHThreadLocal.getAdditionalInfo("isRequestFromNonLogin") != null ? (boolean) MDHThreadLocal.getAdditionalInfo("isRequestFromNonLogin"): false;
		if(input.getRequiredFields() != null) {
			for(String requiredField: input.getRequiredFields()) {
				addUnauthorizedFieldIfAny(requiredField, unauthorizedFields, isFromNonLogin);
			}
		}
		JSONObject listInfoObj = input.getListInfo();
		if(listInfoObj != null) {
			addUnauthorizedFieldIfAny(listInfoObj.optString("sort_field", null), unauthorizedFields, isFromNonLogin);
			JSONArray sortFields = listInfoObj.optJSONArray("sort_fields");
			for(int i=0; sortFields != null && i<sortFields.length(); i++) {
				JSONObject sortFieldObj = sortFields.optJSONObject(i);
				if(sortFieldObj != null) {
					addUnauthorizedFieldIfAny(sortFieldObj.optString("field", null), unauthorizedFields, isFromNonLogin);
				}
			}
			JSONObject searchFields = listInfoObj.optJSONObject("search_fields");
			if(searchFields != null) {
				for(String searchField: searchFields.keySet()) {
					addUnauthorizedFieldIfAny(searchField, unauthorizedFields, isFromNonLogin);
				}
			}
			JSONArray groupByFields = listInfoObj.optJSONArray("group_by");
			for(int i=0; groupByFields != null && i<groupByFields.length(); i++) {
				addUnauthorizedFieldIfAny(groupByFields.optString(i, null), unauthorizedFields, isFromNonLogin);
			}
			collectUnauthorizedFieldsFromSearchCriteria(listInfoObj.opt("search_criteria"), unauthorizedFields, isFromNonLogin);
		}
		if(!unauthorizedFields.isEmpty()) {
			throw new SDPAPIException(4001, new ArrayList(unauthorizedFields));
		}
	}

	/**
	 * Checks only the part before the first dot, so topic.name is judged as topic and allowed,
	 * while technician.name is judged as technician and rejected. Blank or null paths are ignored.
	 * A non-login request also rejects names in NON_LOGIN_UN_ALLOWED_FIELDS even when they are
	 * requester fields.
	 */
	private void addUnauthorizedFieldIfAny(String fieldPath, Set<String> unauthorizedFields, boolean isFromNonLogin) {
		if(fieldPath == null || fieldPath.trim().isEmpty()) {
			return;
		}
		String fieldName = fieldPath;
		int dotIndex = fieldPath.indexOf('.');
		if(dotIndex > -1) {
			fieldName = fieldPath.substring(0, dotIndex);
		}
		if(!REQUESTER_FIELDS_LIST.contains(fieldName)) {
			unauthorizedFields.add(fieldName);
		}
		if(isFromNonLogin && SolutionConstants.NON_LOGIN_UN_ALLOWED_FIELDS.contains(fieldName)) {
			unauthorizedFields.add(fieldName);
		}
	}

	/**
	 * Walks criteria objects and arrays recursively. Each object contributes its field and then
	 * its children, and each array element is visited in turn; other values are ignored.
	 */
	private void collectUnauthorizedFieldsFromSearchCriteria(Object searchCriteria, Set<String> unauthorizedFields, boolean isFromNonLogin) {
		if(searchCriteria instanceof JSONObject) {
			JSONObject criteriaObj = (JSONObject) searchCriteria;
			addUnauthorizedFieldIfAny(criteriaObj.optString("field", null), unauthorizedFields, isFromNonLogin);
			collectUnauthorizedFieldsFromSearchCriteria(criteriaObj.opt("children"), unauthorizedFields, isFromNonLogin);
		} else if(searchCriteria instanceof JSONArray) {
			JSONArray criteriaArray = (JSONArray) searchCriteria;
			for(int i=0; i<criteriaArray.length(); i++) {
				collectUnauthorizedFieldsFromSearchCriteria(criteriaArray.opt(i), unauthorizedFields, isFromNonLogin);
			}
		}
	}
}
