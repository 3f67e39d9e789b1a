/*
 * Holds the state one request update passes between its steps: the request before the change, the
 * rows being written, a history built up across steps, and flags for which fields changed and
 * which checks to skip. populateChangesFromBean compares an old and a new WorkOrder field by field
 * through refId, refIds and resolution, and ORs each result into its flag so that earlier marks
 * survive. A template change also reads RequestTemplate_List to classify the switch.
 * mergeToOperationSpecificHistoryDO adopts the first history it gets and merges later ones into
 * it, so getHistoryDO returns the accumulated rows.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil.TemplateChangeType;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;

import java.util.HashMap;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What one operation on a request carries from step to step besides the request itself (kept on
 * the API request under WORKORDER_TRANSIENT_OBJECT, see WorkOrderAPIUtil): which of the request's
 * fields the operation changes, the request as it was, the checks that the caller asks to skip and
 * the history that the operation writes. No file of the tree held it: written from its callers,
 * with only the members that they call. A flag that nothing set is false.
 */
public class WorkOrderTransientObject {

    private WorkOrder oldWOBean;
    private DataObject oldDataObject;
    private DataObject dataObjectOfEntity;
    private DataObject historyDO;
    private DataObject associatedSolutionsDO;
    private HashMap requestMailProperties;
    private EntityMessages responseMessage;
    private WOConvenienceOperations currentConvenienceOperation;
    /**
     * Starts as NONE, and only populateChangesFromBean changes it, only when the old and new
     * template ids differ, so NONE means no template change was compared.
     */
    private TemplateChangeType templateChangeType = TemplateChangeType.NONE;
    /**
     * These three hold values captured before the BR step; they are set only through their setters
     * and are null until then.
     */
    private Long statusBeforeBR;
    private Long techBeforeApplyingBR;
    private Long templateIdBeforeBR;

    /**
     * The flags are Boolean wrappers started at false. A setter passed null stores null, and
     * populateChangesFromBean's |= then throws NullPointerException when it unboxes that flag.
     */
    private Boolean isTechnicianChanged = false;
    private Boolean isRequesterChanged = false;
    private Boolean isGroupChanged = false;
    private Boolean isSiteChanged = false;
    private Boolean isStatusChanged = false;
    private Boolean isTemplateChanged = false;
    private Boolean isAssetChanged = false;
    private Boolean isResolutionChanged = false;
    private Boolean isOhIdChanged = false;
    private Boolean isResourcesChanged = false;
    private Boolean isStatusChangedInBR = false;
    private Boolean isTemplateChangedInBR = false;
    private Boolean isCancelEditing = false;
    private Boolean isLoggedInUserAnEditor = false;
    private Boolean isFromReqReply = false;
    private Boolean isFromMail = false;
    private Boolean isFromSplitRequest = false;
    private Boolean isFromCloseOnDenial = false;
    private Boolean isTechAssignedByTAA = false;
    private Boolean isInternalScheduleDirectDelete = false;
    private Boolean isTemplateTaskListModified = false;
    private Boolean isTemplateChecklistListModified = false;
    private Boolean requestTemplateTaskListPresent = false;
    private Boolean requestTemplateChecklistListPresent = false;
    private Boolean canDissociateAllSolutions = false;
    private Boolean addResolutionToLinkedRequests = false;
    private Boolean skipStatusUpdateForApproval = false;
    private Boolean skipBusinessRules = false;
    private Boolean skipCustomTrigger = false;
    private Boolean skipRequestSimpleTimer = false;
    private Boolean skipLastUpdatedTime = false;
    private Boolean skipTechAutoAssign = false;
    private Boolean skipTemplateMandatoryFieldsCheck = false;
    private Boolean skipMandatoryStatusChangeComments = false;
    private Boolean skipTransformForInternalGET = false;
    private Boolean skipWorkFlowCriteria = false;

    /** The id of the record that the request's field refers to ({"id": …}), as text; null for none. */
    private static String refId(JSONObject bean, String field) {
        // Accepts either a nested reference or a bare value: {"technician":{"id":5}} and
        // {"technician":5} both give "5". A null bean, a missing field, a missing id or
        // JSONObject.NULL all give null.
        Object value = bean != null ? bean.opt(field) : null;
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        // Returning text makes a Long 5, an Integer 5 and the string "5" compare equal in
        // populateChangesFromBean, so a change in number type alone is not a change.
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }

    /** The ids of the records in the request's list field (its assets), sorted. */
    private static TreeSet<String> refIds(JSONObject bean, String field) {
        // A sorted set makes order and duplicates irrelevant: [{"id":2},{"id":1},{"id":1}] and
        // [{"id":1},{"id":2}] both give {1,2}, so reordering assets is not a change.
        TreeSet<String> ids = new TreeSet<>();
        JSONArray list = bean != null ? bean.optJSONArray(field) : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            // Each element is wrapped under a temporary "item" key so refId's handling of both
            // reference objects and bare ids applies to list elements too.
            String id = refId(new JSONObject().put("item", list.opt(i)), "item");
            // Elements without an id are dropped, so adding or removing such an element never sets
            // isAssetChanged.
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String resolution(JSONObject bean) {
        JSONObject resolution = bean != null ? bean.optJSONObject("resolution") : null;
        // Only the resolution's "content" text is compared. A missing resolution and a resolution
        // without content both give null, so they count as equal.
        return resolution != null ? resolution.optString("content", null) : null;
    }

    private static boolean isCatalogTemplate(String templateId) throws Exception {
        // A null template id returns false without a query. Boolean.TRUE.equals makes a null or
        // non-Boolean column value false. Long.valueOf throws NumberFormatException if the id text
        // is not numeric.
        return templateId != null && Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List",
                new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Long.valueOf(templateId), QueryConstants.EQUAL), "IS_CATALOG_TEMPLATE"));
    }

    /**
     * Marks which of the request's fields the new bean changes from the old: its technician,
     * requester, group, site, status, template (with the kind of change: an incident's template and a
     * service request's, as the templates' IS_CATALOG_TEMPLATE tell), on-hold schedule, assets and
     * resolution. A flag that an earlier step set stays set.
     */
    public void populateChangesFromBean(WorkOrder oldBean, WorkOrder newBean) throws Exception {
        // With |=, a flag that is already true stays true, so calling this once per step yields
        // the union of all changes seen.
        isTechnicianChanged |= !Objects.equals(refId(oldBean, "technician"), refId(newBean, "technician"));
        isRequesterChanged |= !Objects.equals(refId(oldBean, "requester"), refId(newBean, "requester"));
        isGroupChanged |= !Objects.equals(refId(oldBean, "group"), refId(newBean, "group"));
        isSiteChanged |= !Objects.equals(refId(oldBean, "site"), refId(newBean, "site"));
        isStatusChanged |= !Objects.equals(refId(oldBean, "status"), refId(newBean, "status"));
        isOhIdChanged |= !Objects.equals(refId(oldBean, "onhold_scheduler"), refId(newBean, "onhold_scheduler"));
        // Compares whole id sets, so replacing asset 1 with asset 2 counts as a change, but
        // listing the same assets in another order does not.
        isAssetChanged |= !refIds(oldBean, "assets").equals(refIds(newBean, "assets"));
        isResolutionChanged |= !Objects.equals(resolution(oldBean), resolution(newBean));
        String oldTemplate = refId(oldBean, "template");
        String newTemplate = refId(newBean, "template");
        // Only differing template ids enter this branch. isTemplateChanged is only ever set to
        // true here, never cleared.
        if (!Objects.equals(oldTemplate, newTemplate)) {
            isTemplateChanged = true;
            // A null template counts as not a catalog template. Removing the template from a
            // service request therefore gives SERVICE_TO_INCIDENT, and adding a catalog template
            // to a request that had none gives INCIDENT_TO_SERVICE.
            boolean fromService = isCatalogTemplate(oldTemplate);
            boolean toService = isCatalogTemplate(newTemplate);
            templateChangeType = fromService
                    ? (toService ? TemplateChangeType.SERVICE_TO_SERVICE : TemplateChangeType.SERVICE_TO_INCIDENT)
                    : (toService ? TemplateChangeType.INCIDENT_TO_SERVICE : TemplateChangeType.INCIDENT_TO_INCIDENT);
        }
    }

    /** Adds the rows of a history that a step of the operation wrote to the operation's history. */
    public void mergeToOperationSpecificHistoryDO(DataObject history) throws Exception {
        // The first history is kept by reference, not copied, so later merges add rows to the
        // caller's own DataObject.
        if (historyDO == null) {
            historyDO = history;
        } else if (history != null && history != historyDO) {
            historyDO.merge(history);
        }
    }

    public DataObject getHistoryDO() {
        return historyDO;
    }

    /**
     * Replaces the accumulated history outright, so rows merged before this call are no longer
     * reachable from this object.
     */
    public void setHistoryDO(DataObject historyDO) {
        this.historyDO = historyDO;
    }

    public WorkOrder getOldWOBean() {
        return oldWOBean;
    }

    public void setOldWOBean(WorkOrder oldWOBean) {
        this.oldWOBean = oldWOBean;
    }

    /** The request's rows as they were before the operation. */
    public DataObject getOldDataObject() {
        return oldDataObject;
    }

    public void setOldDataObject(DataObject oldDataObject) {
        this.oldDataObject = oldDataObject;
    }

    /** The request's rows as the operation writes them. */
    public DataObject getDataObjectOfEntity() {
        return dataObjectOfEntity;
    }

    public void setDataObjectOfEntity(DataObject dataObjectOfEntity) {
        this.dataObjectOfEntity = dataObjectOfEntity;
    }

    public DataObject getAssociatedSolutionsDO() {
        return associatedSolutionsDO;
    }

    public HashMap getRequestMailProperties() {
        return requestMailProperties;
    }

    public void setResponseMessage(EntityMessages responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setCurrentConvenienceOperation(WOConvenienceOperations operation) {
        this.currentConvenienceOperation = operation;
    }

    public TemplateChangeType getTemplateChangeType() {
        return templateChangeType;
    }

    public Long getStatusBeforeBR() {
        return statusBeforeBR;
    }

    public void setStatusBeforeBR(Long statusBeforeBR) {
        this.statusBeforeBR = statusBeforeBR;
    }

    public void setTechBeforeApplyingBR(Long techBeforeApplyingBR) {
        this.techBeforeApplyingBR = techBeforeApplyingBR;
    }

    public Long getTemplateIdBeforeBR() {
        return templateIdBeforeBR;
    }

    public void setTemplateIdBeforeBR(Long templateIdBeforeBR) {
        this.templateIdBeforeBR = templateIdBeforeBR;
    }

    public Boolean getIsTechnicianChanged() {
        return isTechnicianChanged;
    }

    /**
     * Unlike populateChangesFromBean, this can clear the flag. A later populateChangesFromBean
     * call then ORs onto whatever value it left.
     */
    public void setIsTechnicianChanged(Boolean changed) {
        isTechnicianChanged = changed;
    }

    public Boolean getIsRequesterChanged() {
        return isRequesterChanged;
    }

    public Boolean getIsGroupChanged() {
        return isGroupChanged;
    }

    public Boolean getIsSiteChanged() {
        return isSiteChanged;
    }

    public Boolean getIsStatusChanged() {
        return isStatusChanged;
    }

    /**
     * Can reset the flag that populateChangesFromBean set. Setting it does not touch
     * isStatusChangedInBR, which is tracked separately.
     */
    public void setIsStatusChanged(Boolean changed) {
        isStatusChanged = changed;
    }

    public Boolean getIsTemplateChanged() {
        return isTemplateChanged;
    }

    public Boolean getIsAssetChanged() {
        return isAssetChanged;
    }

    public Boolean getIsResolutionChanged() {
        return isResolutionChanged;
    }

    public Boolean getIsOhIdChanged() {
        return isOhIdChanged;
    }

    public Boolean getIsResourcesChanged() {
        return isResourcesChanged;
    }

    /**
     * populateChangesFromBean never compares resources, so this setter is the only way the flag
     * changes.
     */
    public void setIsResourcesChanged(Boolean changed) {
        isResourcesChanged = changed;
    }

    public void setIsStatusChangedInBR(Boolean changed) {
        isStatusChangedInBR = changed;
    }

    public Boolean getIsTemplateChangedInBR() {
        return isTemplateChangedInBR;
    }

    /**
     * Independent of isTemplateChanged and templateChangeType; setting this flag leaves both of
     * them as they were.
     */
    public void setIsTemplateChangedInBR(Boolean changed) {
        isTemplateChangedInBR = changed;
    }

    public Boolean getIsCancelEditing() {
        return isCancelEditing;
    }

    public void setIsCancelEditing(Boolean cancel) {
        isCancelEditing = cancel;
    }

    public Boolean getIsLoggedInUserAnEditor() {
        return isLoggedInUserAnEditor;
    }

    public void setIsLoggedInUserAnEditor(Boolean editor) {
        isLoggedInUserAnEditor = editor;
    }

    public Boolean getIsFromReqReply() {
        return isFromReqReply;
    }

    public void setIsFromReqReply(Boolean fromReply) {
        isFromReqReply = fromReply;
    }

    public Boolean getIsFromMail() {
        return isFromMail;
    }

    public void setIsFromSplitRequest(Boolean fromSplit) {
        isFromSplitRequest = fromSplit;
    }

    public Boolean getIsFromCloseOnDenial() {
        return isFromCloseOnDenial;
    }

    public Boolean getIsTechAssignedByTAA() {
        return isTechAssignedByTAA;
    }

    /**
     * Marks only how the technician was assigned; it does not set isTechnicianChanged.
     */
    public void setIsTechAssignedByTAA(Boolean assigned) {
        isTechAssignedByTAA = assigned;
    }

    public void setIsInternalScheduleDirectDelete(Boolean direct) {
        isInternalScheduleDirectDelete = direct;
    }

    public void setIsTemplateTaskListModified(Boolean modified) {
        isTemplateTaskListModified = modified;
    }

    public void setIsTemplateChecklistListModified(Boolean modified) {
        isTemplateChecklistListModified = modified;
    }

    public void setRequestTemplateTaskListPresent(Boolean present) {
        requestTemplateTaskListPresent = present;
    }

    public void setRequestTemplateChecklistListPresent(Boolean present) {
        requestTemplateChecklistListPresent = present;
    }

    public Boolean getCanDissociateAllSolutions() {
        return canDissociateAllSolutions;
    }

    public void setCanDissociateAllSolutions(Boolean can) {
        canDissociateAllSolutions = can;
    }

    public Boolean getAddResolutionToLinkedRequests() {
        return addResolutionToLinkedRequests;
    }

    public Boolean isSkipStatusUpdateForApproval() {
        return skipStatusUpdateForApproval;
    }

    public Boolean getSkipBusinessRules() {
        return skipBusinessRules;
    }

    /**
     * The value is only stored. No method of this class acts on a skip flag; whichever step reads
     * getSkipBusinessRules decides what skipping means.
     */
    public void setSkipBusinessRules(Boolean skip) {
        skipBusinessRules = skip;
    }

    public Boolean getSkipCustomTrigger() {
        return skipCustomTrigger;
    }

    public void setSkipCustomTrigger(Boolean skip) {
        skipCustomTrigger = skip;
    }

    public Boolean getSkipRequestSimpleTimer() {
        return skipRequestSimpleTimer;
    }

    public Boolean getSkipLastUpdatedTime() {
        return skipLastUpdatedTime;
    }

    /**
     * Stores the caller's Boolean as given; a null here makes getSkipLastUpdatedTime return null
     * rather than false.
     */
    public void setSkipLastUpdatedTime(Boolean skip) {
        skipLastUpdatedTime = skip;
    }

    public Boolean getSkipTechAutoAssign() {
        return skipTechAutoAssign;
    }

    public void setSkipTechAutoAssign(Boolean skip) {
        skipTechAutoAssign = skip;
    }

    public Boolean getSkipTemplateMandatoryFieldsCheck() {
        return skipTemplateMandatoryFieldsCheck;
    }

    /**
     * Overwrites the earlier value, so a later step can turn the skip back off that an earlier
     * step turned on.
     */
    public void setSkipTemplateMandatoryFieldsCheck(Boolean skip) {
        skipTemplateMandatoryFieldsCheck = skip;
    }

    public void setSkipMandatoryStatusChangeComments(Boolean skip) {
        skipMandatoryStatusChangeComments = skip;
    }

    public void setSkipTransformForInternalGET(Boolean skip) {
        skipTransformForInternalGET = skip;
    }

    public void setSkipWorkFlowCriteria(Boolean skip) {
        skipWorkFlowCriteria = skip;
    }
}
