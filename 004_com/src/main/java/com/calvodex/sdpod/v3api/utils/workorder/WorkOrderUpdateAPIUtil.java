/*
 * Carries a request (work order) through an API update in three stages, each comparing the new
 * request with the old one. The bean-stage methods fill in and correct the incoming WorkOrder
 * bean: omitted values, derived fields, template changes, editor state, and status moves caused by
 * editing or approval. The DataObject stage writes status transitions, SLA and OLA data, group,
 * cost, resolution and read-flag changes into the rows that are about to be stored. The
 * post-update stage reacts to the stored result with history, escalations, CI counts,
 * notifications and approval handling. The stages share state through a WorkOrderTransientObject,
 * reached from the APIRequest or EntityEvent, which holds change flags, editor decisions and the
 * old bean and DataObject. A separate entry point updates only the status through an internal API
 * call and returns a short JSON outcome.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton helper for request updates that builds on WorkOrderAPIUtil's shared request logic
 * (transient-object lookup, technician assignment, history, attachments, notifications) and adds
 * the update-specific steps; instance methods depend on the static woUtil and hdSdUtil helpers,
 * which are only assigned once an instance has been constructed.
 */
public class WorkOrderUpdateAPIUtil extends WorkOrderAPIUtil {
  private static Logger logger = Logger.getLogger(WorkOrderUpdateAPIUtil.class.getName());
  private static final WFLogger WF_LOGGER =
      WFLogger.getLogger(WorkOrderUpdateAPIUtil.class.getSimpleName());
  /**
   * Cached instance handed out by getInstance; it can be a subclass resolved through
   * ServiceDeskUtil's util-class registry rather than this class itself.
   */
  private static WorkOrderUpdateAPIUtil woUpdateAPIUtil = null;
  /**
   * Assigned by the constructor, not at class load, so these static helpers hold null until the
   * first instance has been built.
   */
  private static WorkOrderUtil woUtil = null;
  private static HdServiceDeskUtil hdSdUtil = null;

  /**
   * Protected so instances are obtained through getInstance or created as a registered subclass;
   * every construction reassigns both shared static helpers.
   */
  protected WorkOrderUpdateAPIUtil() throws Exception {
    woUtil = WorkOrderUtil.getInstance();
    hdSdUtil = HdServiceDeskUtil.getInstance();
  }

  /**
   * Creates the singleton lazily under the class lock: the registry lookup with the key
   * WORKORDERUPDATEAPI_UTIL lets a configured subclass take over, and only when it yields null is
   * a plain instance built; later calls return the cached object without consulting the registry
   * again.
   */
  public static synchronized WorkOrderUpdateAPIUtil getInstance() throws Exception {
    if (woUpdateAPIUtil == null) {
      // Called only for its effect; the returned instance is discarded before the static registry
      // lookup.
      ServiceDeskUtil.getInstance();
      woUpdateAPIUtil = (WorkOrderUpdateAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERUPDATEAPI_UTIL", null);
      if (woUpdateAPIUtil == null) {
        woUpdateAPIUtil = new WorkOrderUpdateAPIUtil();
      }
    }
    return woUpdateAPIUtil;
  }

  /**
   * Prepares the new bean before it becomes database rows: it corrects derived fields, settles the
   * editor state of service requests (possibly moving the status to Open or Onhold) and finally
   * lets approval rules change status and technician. The flags and editor decisions it records in
   * the transient object are read later by invokeUpdateRequestDOHandling and
   * handleEditorOperation.
   */
  public void invokePreDBHandlingForUpdate(
      APIRequest request,
      WorkOrder woOldBean,
      WorkOrder woNewBean,
      Map<String, FieldDiff> diff)
      throws Exception {
    logger.log(Level.INFO, "Inside invokePreDBHandlingForUpdate method");
    // The transient object belongs to this API request, so flags set on it here stay visible to
    // the DataObject and post-update stages of the same update.
    WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(request);
    // In bulk updates a service request keeps its old service category, so a bulk payload cannot
    // move it into another category.
    if (request.isBulkOperation()) {
      if (woOldBean.getIsServiceRequest()) {
        woNewBean.setServiceCategoryID(woOldBean.getServiceCategoryID());
      }
    }
    // Computes the change flags (technician, requester, resolution, template, asset, status and
    // others) from the old and new bean; the checks that follow read those flags.
    woTransObj.populateChangesFromBean(woOldBean, woNewBean);
    // The service-request flag follows the new template: a catalog template makes the request a
    // service request, any other template makes it an incident; the template-change check further
    // down depends on this value.
    woNewBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(woNewBean.getTemplateID()));

    // Unassigning the technician marks the request as unread.
    if (woTransObj.getIsTechnicianChanged()) {
      if (woNewBean.getTechnicianID() == null) {
        woNewBean.setIsRead(false);
      }
    }
    // A changed requester brings in that requester's department.
    if (woTransObj.getIsRequesterChanged()) {
      woNewBean.setDepartmentID(
          DBUtilities.getInstance().getDepartmentOfRequester(woNewBean.getRequesterID()));
    }

    // The on-behalf-of user overrides the requester-based department: a newly set or changed OBO
    // user supplies the department, and removing the OBO user falls back to the requester's
    // department. Example: requester R changes and OBO user O is added in the same update, so the
    // department ends up as O's; an unchanged OBO user leaves the department as already set.
    Long oboUserID = woNewBean.getOBOUserId();
    if (oboUserID != null && !oboUserID.equals(woOldBean.getOBOUserId())) {
      woNewBean.setDepartmentID(
          DBUtilities.getInstance().getDepartmentOfRequester(oboUserID));
    } else if (oboUserID == null && woOldBean.getOBOUserId() != null) {
      woNewBean.setDepartmentID(
          DBUtilities.getInstance().getDepartmentOfRequester(woNewBean.getRequesterID()));
    }

    // Response time elapsed is recomputed only when a responded time is given and differs from the
    // stored one; a null responded time leaves the stored elapsed value alone.
    Long respondedTime = woNewBean.getRespondedTime();
    if (respondedTime != null && !respondedTime.equals(woOldBean.getRespondedTime())) {
      applyResponseTimeElapsed(woNewBean);
    }
    // A changed, non-null resolution is attributed to the API user at the current time; clearing
    // the resolution leaves the submitter fields as they were.
    if (woTransObj.getIsResolutionChanged()) {
      if (woNewBean.getResolution() != null) {
        woNewBean.setResolutionSubmittedBy(request.userId);
        woNewBean.setResolutionSubmittedOn(System.currentTimeMillis());
      }
    }
    // When a service request changes template, its service category becomes the parent service of
    // the new template.
    if (woTransObj.getIsTemplateChanged() && woNewBean.getIsServiceRequest()) {
      woNewBean.setServiceCategoryID(ServiceTemplateUtil.getInstance().getParentService(woNewBean.getTemplateID()));
    }
    // A changed asset list lets the shared helper set the request's primary CI from the updated
    // bean.
    if (woTransObj.getIsAssetChanged()) {
      WorkOrderAPIUtil.getInstance().setPrimaryCIForRequest(woNewBean);
    }

    // Flags are computed a second time because the steps above may have altered the new bean
    // (department, service category, primary CI, service flag), and the editor logic below must
    // compare the final values.
    woTransObj.populateChangesFromBean(woOldBean, woNewBean);
    Long previousEditor = woOldBean.getEditorID();
    Boolean cancelEditing = false;
    Boolean isEditor = false;
    // Editing counts as cancelled when the status changes while the old request still had editing
    // unfinished.
    cancelEditing = woTransObj.getIsStatusChanged() && !woOldBean.getIsEditingCompleted();
    woTransObj.setIsCancelEditing(cancelEditing);

    // Decides from the old editor and old editing status whether the logged-in API user is the
    // active editor; the answer is stored so handleEditorOperation can send the matching
    // notifications after the update.
    isEditor =
        WorkOrderAPIUtil.getInstance()
            .isActiveEditor(
                previousEditor,
                woOldBean.getEditingStatus(),
                APIContext.getAPIRequest().userId);
    woTransObj.setIsLoggedInUserAnEditor(isEditor);
    Long editorId = woNewBean.getEditorID();
    // Pending flag of the new status; it decides whether the editor branches below move the
    // request back to Open.
    Boolean isPending = (Boolean) HdServiceDeskUtil.getInstance().getIsPending(woNewBean.getStatusID());
    // The branches are exclusive and tested in this order: the current user is the editor; the
    // editor was replaced by another user; the editor was removed; an editor was set where none
    // existed; the same editor stays while editing is cancelled.
    if (isEditor) {
      woNewBean.setEditingStatus(
          WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
      // When the editor finishes, a pending request returns to Open if the stop-timer setting is
      // the string false or the request has no approval status, and only if this update did not
      // change the status itself.
      if (isPending) {
        String stopTimerStatus = (String) ServiceDeskUtil.getInstance().getStopTimer();
        Long apprStatusID = (Long) woNewBean.getApprovalStatus();
        if (stopTimerStatus.equals("false") || apprStatusID == null) {
          if (!woTransObj.getIsStatusChanged()) {
            Long statusId = (Long) HdServiceDeskUtil.getInstance().getStatusID("Open");
            woNewBean.setStatusID(statusId);
            woTransObj.setIsStatusChanged(Boolean.TRUE);
          }
        }
      }
    } else if ((previousEditor != null)
        && (editorId != null)
        && !previousEditor.equals(editorId)) {
      if (cancelEditing) {
        woNewBean.setEditingStatus(
            WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
      }
    } else if (previousEditor != null && editorId == null) {
      woNewBean.setEditingStatus(
          WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
      if (isPending) {
        if (!woTransObj.getIsStatusChanged()) {
          Long statusId = (Long) HdServiceDeskUtil.getInstance().getStatusID("Open");
          woNewBean.setStatusID(statusId);
          woTransObj.setIsStatusChanged(Boolean.TRUE);
        }
      }
    } else if (previousEditor == null && editorId != null) {
      if (!cancelEditing) {
        woNewBean.setEditingStatus(
            WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
        Long statusId = (Long) HdServiceDeskUtil.getInstance().getStatusID("Onhold");
        woNewBean.setStatusID(statusId);
        woTransObj.setIsStatusChanged(Boolean.TRUE);
      } else {
        woNewBean.setEditingStatus(
            WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
      }
    } else if (previousEditor != null && editorId != null && cancelEditing) {
      woNewBean.setEditingStatus(
          WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
    }
    // Runs last, so approval rules see the editor-adjusted status and may still replace it with
    // the stop-timer status or Open.
    handlePreProcessForApproval(request, woNewBean, woOldBean, woTransObj, diff);
  }

  /**
   * Stores the time spent from creation to first response, computed by WorkOrderUtil from the
   * created and responded times together with the request's ID, site, group and SLA.
   */
  private void applyResponseTimeElapsed(WorkOrder woNewBean) throws Exception {
    logger.log(Level.FINE, "Inside applyResponseTimeElapsed method");
    Long respondedTime = woNewBean.getRespondedTime();
    Long createdTime = woNewBean.getCreatedTime();
    Long slaId = woNewBean.getSLAId();
    Long siteId = woNewBean.getSiteID();
    Long responseTimeSpent =
        woUtil.getTimeSpentOnReq(
            createdTime,
            respondedTime,
            woNewBean.getWorkOrderID(),
            siteId,
            woNewBean.getGroupID(),
            slaId);
    woNewBean.setResponseTimeElapsed(responseTimeSpent);
  }

  /**
   * Clears fields that belong only to the old template, and only when both template IDs are
   * present and differ; a null template on either side skips the reset entirely.
   */
  public void resetTemplateFieldsForUpdate(WorkOrder woOldBean, WorkOrder woNewBean)
      throws Exception {
    Long oldReqTemplate = woOldBean.getTemplateID();
    Long newReqTemplate = woNewBean.getTemplateID();
    if (oldReqTemplate != null && newReqTemplate != null && !oldReqTemplate.equals(newReqTemplate)) {
      String operationType = getOperationType();
      logger.log(Level.INFO, "Resetting old template fields when template is changed");
      resetOldTemplateFields(oldReqTemplate, newReqTemplate, woNewBean, operationType);
    }
  }

  /**
   * Marks each field of the old template's Technician layout that the new template lacks as
   * cleared in the new bean: plain fields become null and structured ones empty containers. Unlike
   * removeOldTemplateFields, the keys stay in the bean so the cleared values are written by the
   * update.
   */
  public void resetOldTemplateFields(
      Long oldReqTemplate, Long newReqTemplate, WorkOrder woNewBean, String operationType)
      throws Exception {
    JSONObject oldTemplateFields =
        WOTemplateUtil.getInstance()
            .getTemplateFieldsJSON(oldReqTemplate, operationType, "Technician");
    JSONObject newTemplateFields =
        WOTemplateUtil.getInstance()
            .getTemplateFieldsJSONForOperation(
                newReqTemplate, woNewBean.getIsServiceRequest(), operationType, "Technician");
    // In org.json keySet is a view of the object's keys, so removing entries here also drops them
    // from oldTemplateFields; the display-type lookup further down only reads keys still in the
    // set, and those are still present.
    Set<String> fieldsToRemove = oldTemplateFields.keySet();
    fieldsToRemove.removeAll(newTemplateFields.keySet());
    // Approver and space fields hold structures, so they are reset to an empty object or array and
    // removed from the set before the generic loop.
    if (fieldsToRemove.contains("service_approvers")) {
      woNewBean.setValue("service_approvers", new org.json.JSONObject());
      fieldsToRemove.remove("service_approvers");
    } else if (fieldsToRemove.contains("space")) {
      woNewBean.setValue("space", new org.json.JSONArray());
      fieldsToRemove.remove("space");
    }
    Set<String> dynamicFieldsToRemove = new HashSet<>();
    // Keys starting with udf_ live inside the UDF section rather than at the bean's top level, so
    // they are gathered for separate handling while other keys are set to null directly.
    for (String field : fieldsToRemove) {
      if (field.startsWith("udf_")) {
        dynamicFieldsToRemove.add(field);
      } else {
        woNewBean.setValue(field, null);
      }
    }
    // Cleared UDFs are written into the existing UDF section, or a new one: multi_select and
    // check_box fields get an empty array, every other display type (or a missing one) JSON null.
    // Example: an old-only check_box field udf_colors becomes udf_colors: [] while an old-only
    // text UDF becomes null.
    if (!dynamicFieldsToRemove.isEmpty()) {
      JSONObject dynamicFieldObject =
          woNewBean.getUDFFieldSection() != null
              ? woNewBean.getUDFFieldSection()
              : new JSONObject();
      for (String field : dynamicFieldsToRemove) {
        // The display type comes from the old template's field definition, since the new template
        // no longer has this field.
        String displayType = oldTemplateFields.optJSONObject(field, new JSONObject()).optString("display_type", null);
        boolean isMultiSelectableField = displayType != null && (displayType.equals("multi_select") || displayType.equals("check_box"));
        dynamicFieldObject.put(field, isMultiSelectableField ? new JSONArray() : JSONObject.NULL);
      }
      woNewBean.setUDFFieldSection(dynamicFieldObject);
    }
  }

  /**
   * Drops old-template-only fields from the new bean entirely, and from the list of tracked
   * user-given keys, so they are neither validated nor written. Tracked UDF keys carry the prefix
   * udf_fields., so udf_x is tracked as udf_fields.udf_x.
   */
  public void removeOldTemplateFields(
      Long oldReqTemplate,
      Long newReqTemplate,
      WorkOrder woNewBean,
      String operationType,
      Boolean isFromWorkFlow)
      throws Exception {
    logger.log(Level.INFO, "Inside removeOldTemplateFields method");
    JSONObject oldTemplateFields =
        WOTemplateUtil.getInstance()
            .getTemplateFieldsJSON(oldReqTemplate, operationType, "Technician");
    JSONObject newTemplateFields =
        WOTemplateUtil.getInstance()
            .getTemplateFieldsJSONForOperation(
                newReqTemplate, woNewBean.getIsServiceRequest(), operationType, "Technician");
    Set<String> fieldsToRemove = oldTemplateFields.keySet();
    fieldsToRemove.removeAll(newTemplateFields.keySet());
    List<String> userGivenFields = woNewBean.getTrackedJSONKeys();
    JSONObject udfFields = woNewBean.getUDFFieldSection();
    if (udfFields != null) {
      // Iterates over a copy of the keys because udfFields is modified inside the loop.
      ArrayList<String> udfList = new ArrayList<>(udfFields.keySet());
      for (String udfField : udfList) {
        if (fieldsToRemove.contains(udfField)) {
          udfFields.remove(udfField);
          // Removed UDFs are also taken out of fieldsToRemove so the top-level loop below does not
          // remove them again as bean keys.
          fieldsToRemove.remove(udfField);
          if (userGivenFields.contains("udf_fields." + udfField)) {
            userGivenFields.remove("udf_fields." + udfField);
          }
        }
      }
      // A UDF section left empty is removed from the bean as a whole.
      if (udfFields.isEmpty()) {
        woNewBean.remove("udf_fields");
      }
    }
    for (String field : fieldsToRemove) {
      woNewBean.remove(field);
      if (userGivenFields.contains(field)) {
        userGivenFields.remove(field);
      }
    }
    // Updates coming from a workflow also drop the resources field, whether or not the two
    // templates share it.
    if (isFromWorkFlow) {
      if (woNewBean.has("resources")) {
        woNewBean.remove("resources");
      }
    }
  }

  /**
   * Normalises the bean's time fields before conversion to rows. A pending status zeroes
   * completion, resolution and time spent; a technician change sets or clears the assignment time;
   * null due times become -1; other null time fields inherit the old value or 0. Because the
   * pending reset runs first, the fallbacks below find non-null zeros and do not restore old
   * completion times.
   */
  public void handleDateTimeFieldsUpdateOnBean(
      WorkOrder woOldBean, WorkOrder woNewBean, WorkOrderTransientObject woTransObj)
      throws Exception {
    Long newStatusID = woNewBean.getStatusID();
    // Example: reopening to a pending status sets completed, resolved and time spent to 0, and the
    // later null checks keep those zeros.
    if (newStatusID != null) {
      Boolean isPending = hdSdUtil.getIsPending(newStatusID);
      if (isPending) {
        woNewBean.setCompletedTime(new Long(0L));
        woNewBean.setTimeSpentOnReq(new Long(0L));
        woNewBean.setResolvedTime(new Long(0L));
      }
    }
    // Assignment time becomes now when a technician is set and 0 when the request is unassigned.
    if (woTransObj.getIsTechnicianChanged()) {
      if (woNewBean.getTechnicianID() == null) {
        woNewBean.setAssignedTime(new Long(0L));
      } else {
        woNewBean.setAssignedTime(new Long(System.currentTimeMillis()));
      }
    }
    // Missing due times use -1, whereas the other unset time fields below use 0.
    if (woNewBean.getDueByTime() == null) {
      woNewBean.setDueByTime(new Long(-1L));
    }
    if (woNewBean.getFRDueByTime() == null) {
      woNewBean.setFRDueByTime(new Long(-1L));
    }

    if (woNewBean.getCompletedTime() == null) {
      if (woOldBean.getCompletedTime() != null) {
        woNewBean.setCompletedTime(woOldBean.getCompletedTime());
      } else {
        woNewBean.setCompletedTime(new Long(0L));
      }
    }
    if (woNewBean.getResolvedTime() == null) {
      if (woOldBean.getResolvedTime() != null) {
        woNewBean.setResolvedTime(woOldBean.getResolvedTime());
      } else {
        woNewBean.setResolvedTime(new Long(0L));
      }
    }
    if (woNewBean.getRespondedTime() == null) {
      if (woOldBean.getRespondedTime() != null) {
        woNewBean.setRespondedTime(woOldBean.getRespondedTime());
      } else {
        woNewBean.setRespondedTime(new Long(0L));
      }
    }
    if (woNewBean.getTimeSpentOnReq() == null) {
      if (woOldBean.getTimeSpentOnReq() != null) {
        woNewBean.setTimeSpentOnReq(woOldBean.getTimeSpentOnReq());
      } else {
        woNewBean.setTimeSpentOnReq(new Long(0L));
      }
    }
    if (woNewBean.getOnHoldTime() == null) {
      if (woOldBean.getOnHoldTime() != null) {
        woNewBean.setOnHoldTime(woOldBean.getOnHoldTime());
      } else {
        woNewBean.setOnHoldTime(new Long(0L));
      }
    }
    if (woNewBean.getAgeAfterSLAResponseViolation() == null) {
      if (woOldBean.getAgeAfterSLAResponseViolation() != null) {
        woNewBean.setAgeAfterSLAResponseViolation(woOldBean.getAgeAfterSLAResponseViolation());
      } else {
        woNewBean.setAgeAfterSLAResponseViolation(new Long(0L));
      }
    }
    if (woNewBean.getAgeAfterViolation() == null) {
      if (woOldBean.getAgeAfterViolation() != null) {
        woNewBean.setAgeAfterViolation(woOldBean.getAgeAfterViolation());
      } else {
        woNewBean.setAgeAfterViolation(new Long(0L));
      }
    }
    if (woNewBean.getTotalUnassignedTime() == null) {
      if (woOldBean.getTotalUnassignedTime() != null) {
        woNewBean.setTotalUnassignedTime(woOldBean.getTotalUnassignedTime());
      } else {
        woNewBean.setTotalUnassignedTime(new Long(0L));
      }
    }
    if (woNewBean.getResponseTimeElapsed() == null) {
      if (woOldBean.getResponseTimeElapsed() != null) {
        woNewBean.setResponseTimeElapsed(woOldBean.getResponseTimeElapsed());
      } else {
        woNewBean.setResponseTimeElapsed(new Long(0L));
      }
    }
    // Created time has no 0 fallback; it simply takes the old value.
    if (woNewBean.getCreatedTime() == null) {
      woNewBean.setCreatedTime(woOldBean.getCreatedTime());
    }
    // A missing last-updated time is stored as 0 under the key last_updated_time.
    if (woNewBean.getLastUpdatedTime() == null) {
      woNewBean.put("last_updated_time", new Long(0L));
    }
    if (woNewBean.getOLADueTime() == null) {
      woNewBean.setOLADueTime(new Long(0L));
    }
    // Cancel-requested time changes only when cancel_requested was given in this update and
    // differs from the old flag: now when set, 0 when revoked. Otherwise the old time is kept, or
    // 0 when the old one is null.
    if (woNewBean.isUserGivenField("cancel_requested")
        && (woNewBean.getIsCancelRequested() != woOldBean.getIsCancelRequested())) {
      woNewBean.setCancelRequestedTime(
          woNewBean.getIsCancelRequested() ? System.currentTimeMillis() : 0L);
    } else {
      if (woOldBean.getCancelRequestedTime() == null) {
        woNewBean.setCancelRequestedTime(0L);
      } else {
        woNewBean.setCancelRequestedTime(woOldBean.getCancelRequestedTime());
      }
    }
  }

  /**
   * Writes the update into the DataObject that is about to be stored: CC list, null handling,
   * group row, service cost and editing state on template-type changes, attachment flag,
   * technician assignment, SLA data, status transition, read flag, auto-assignment, resolution,
   * last-update time and on-hold scheduling, then problem or purchase dissociation after a
   * template-type switch. It relies on the flags filled in by invokePreDBHandlingForUpdate.
   */
  public void invokeUpdateRequestDOHandling(
      APIRequest apiRequest, WorkOrder woNewBean, DataObject woDO) throws Exception {
    logger.log(Level.INFO, "Inside invokeUpdateRequestDOHandling method");
    WorkOrderTransientObject woTransObj = super.getWOTransientObjFromAPIRequest(apiRequest);
    Long woID = woNewBean.getWorkOrderID();
    updateCloseAccepted(woDO);

    // CC addresses are de-duplicated and joined with commas; a blank result is stored as null so
    // EMAIL_CC is cleared, while a null array leaves EMAIL_CC untouched.
    JSONArray emailCCJSONArr = woNewBean.getEmailIdsToNotify();
    if (emailCCJSONArr != null) {
      String emailCC = super.removeDuplicatesAndGetString(emailCCJSONArr, ",");
      emailCC = emailCC != null && "".equals(emailCC.trim()) ? null : emailCC;
      woDO.set("WorkOrderStates", "EMAIL_CC", emailCC);
    }
    WorkOrderAPIUtil.getInstance().handleNullValuesInDO(apiRequest, woDO);
    handleGroupFieldUpdate(woID, woNewBean, woDO, woTransObj);
    Row woRow = woDO.getFirstRow("WorkOrder");
    // Cost columns follow the new service template: its first cost detail fills both SERVICE_COST
    // and TOTAL_COST, and a template without cost details gets SERVICE_COST null and TOTAL_COST
    // 0.0.
    if (woNewBean.getIsServiceRequest()) {
      if(woTransObj.getIsTemplateChanged()){
        ArrayList costDetails = ServiceTemplateUtil.getInstance().getTemplateCostDetails(woNewBean.getTemplateID());
        if(costDetails.isEmpty()){
          woRow.set("SERVICE_COST", null);
          woRow.set("TOTAL_COST", new Double(0.0));
        }
        else {
          woRow.set("SERVICE_COST", (Double) costDetails.get(0));
          woRow.set("TOTAL_COST", (Double) costDetails.get(0));
        }
      }
      handleResourceUpdateInDO(woNewBean, woDO, woTransObj);
      // Switching between two service templates restarts editing: the request is marked unfinished
      // and the editing status set to active.
      if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE) {
        woNewBean.setIsEditingCompleted(false);
        woNewBean.setValue("editing_status", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
      }
    }
    else if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT) {
      Row wosRow = woDO.getFirstRow("WorkOrderStates");
      wosRow.set("EDITING_STATUS", (Object) (int) WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
      wosRow.set("EDITORID", null);
      woRow.set("SERVICE_COST", null);
      woRow.set("TOTAL_COST", new Double(0.0));
      WorkOrderOperationUtil.getInstance().deleteMarkedTechnicianForRequest(woID);
    }
    // Any template change discards the recommended template.
    if (woTransObj.getIsTemplateChanged()) {
      if (woRow.get("RECOMMEND_TEMPLATEID") != null) {
        woRow.set("RECOMMEND_TEMPLATEID", null);
      }
    }
    handleRequestAttachments(woNewBean, woDO);
    super.handleTechnicianAssignment(woNewBean, woDO, woTransObj, apiRequest.operation);
    // Compares due times, site, group, SLA and status with the old bean and recalculates the SLA
    // and OLA values in the rows.
    handleSLACalculations(woDO, woNewBean, woTransObj);
    // The new status is read back from the DataObject, not the bean, and compared with the old
    // bean's status, so the transition works on the values that will actually be written.
    Long newStatus = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
    handleStatusChangeForUpdate(
        woID, woDO, newStatus, woTransObj.getOldWOBean().getStatusID(), woNewBean.getStatusChangeComments(), apiRequest, woTransObj);
    // Runs after the technician and status are settled, because the read flag depends on the owner
    // and the status in the rows.
    setIsReadValueInDO(apiRequest, woDO, woTransObj);
    super.invokeTechAutoAssign(woID, woDO, woNewBean, woTransObj, EventType.UPDATE);
    handleResolutionUpdate(woID, woDO, woTransObj, woNewBean);
    // Last-updated time is stamped as a technician edit unless the transient object asks to skip
    // it.
    if (woTransObj.getSkipLastUpdatedTime() == false) {
      woUtil.setLastUpdateTimeInDO(woDO, WorkOrderUtil.WOAction.TECH_EDIT);
    }
    super.handleOnHoldScheduler(woID, woDO, woTransObj.getOldDataObject(), apiRequest.userId, woTransObj, EventType.UPDATE);
    // Incident to service: a linked problem is dissociated and HASPROBLEM cleared. Service to
    // incident: the purchase order and purchase request flags are cleared and both kinds of
    // purchase are dissociated.
    if (woTransObj.getIsTemplateChanged()) {
      if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE) {
        Boolean hasProblem = (Boolean) woRow.get("HASPROBLEM");
        if (hasProblem) {
          WorkOrderOperationUtil.getInstance().problemDissociation(woID);
          woRow.set("HASPROBLEM", Boolean.valueOf(false));
          woDO.updateRow(woRow);
        }
      } else if (woTransObj.getTemplateChangeType() == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT) {
        woRow.set("HASPO", Boolean.valueOf(false));
        woRow.set("HASPR", Boolean.valueOf(false));
        woDO.updateRow(woRow);
        WorkOrderOperationUtil.getInstance().dissociatePurchaseOrder(woID);
        WorkOrderOperationUtil.getInstance().dissociatePurchaseRequest(woID);
      }
    }
  }


  /**
   * Clears the technician when an update reopens a request (old status not pending, or a requester
   * reply, and new status pending) and that technician is no longer in the active technician tree,
   * leaving room for auto-assignment or an unassigned state. For replies it can re-enable
   * auto-assignment. Exceptions are logged and swallowed, leaving the technician as given.
   */
  public void validTechnicianCheckForRequestReopen(
      APIRequest apiRequest, WorkOrder newBean, WorkOrder oldBean) throws Exception {
    logger.log(Level.INFO, "Inside validTechnicianCheckForRequestReopen method ");
    WorkOrderTransientObject woTrans = this.getWOTransientObjFromAPIRequest(apiRequest);
    // The thread-local AI-agent flag is saved here and restored in the finally block after the
    // temporary setting below.
    boolean prev = MDHThreadLocal.isAIAgentEnabled();

    try{
      if (apiRequest != null && apiRequest.operation.equals(EntityOperation.UPDATE)) {
        // For the duration of the check the AI-agent flag follows AIUtil's setting; only UPDATE
        // operations are examined.
        MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
        Long oldStatusId = oldBean.getStatusID();
        if (oldStatusId != null
                && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || woTrans.getIsFromReqReply())) {
          Long statusid = newBean.getStatusID();
          if (statusid != null && HdServiceDeskUtil.getInstance().getIsPending(statusid)) {
            logger.log(Level.INFO, "Valid Technician check for Request Reopen");
            ArrayList<Long> activeTechList = new ArrayList(ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
            Long techId = newBean.getTechnicianID();
            if (techId != null && !activeTechList.contains(techId)) {
              if (woTrans.getIsFromReqReply()) {
                // By operator precedence: the status must have changed, and either the old status
                // is not Resolved and is not pending or not stop-clock, or the caller is neither a
                // technician nor the system user in the API context. Example: a reply that moves a
                // request from a non-pending status other than Resolved to a pending one
                // re-enables auto-assignment.
                if (woTrans.getIsStatusChanged()
                        && (!oldStatusId.equals(hdSdUtil.getStatusID("Resolved"))
                        && (!hdSdUtil.getIsPending(oldStatusId) || !hdSdUtil.getStatusStopClock(oldStatusId))
                        || !hdSdUtil.isTechnicianInAPIContext() && !hdSdUtil.isSystemUserInAPI())) {
                  woTrans.setSkipTechAutoAssign(false);
                }
              }
              logger.log(Level.INFO, "Technician in closed request is inactive or may be converted to requester . So changing the technician if Tech auto assign enabled or unassigned");
              newBean.setTechnicianID(null);
            }
          }
        }
      }
    }
    catch (Exception e){
      logger.log(Level.SEVERE, "Exception occured in valid Technician check during requests Reopen");
      e.printStackTrace();
    }finally {
      MDHThreadLocal.setAIAgentEnabled(prev);
    }

  }

  /**
   * Keeps the group row in line with the bean, only when the DataObject has a WorkOrder_Queue
   * table: a null group deletes the request's queue rows, and a changed group rewrites the row
   * with the new queue, the current time, escalation cleared and the unpicked status yet_to_send;
   * an unchanged group leaves the row as it is.
   */
  private void handleGroupFieldUpdate(
      Long woID, WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj)
      throws Exception {
    if (woDO.containsTable("WorkOrder_Queue")) {
      Long groupID = woNewBean.getGroupID();
      if (groupID == null) {
        woDO.deleteRows(
            "WorkOrder_Queue",
            new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woID, 0));
      } else if (woTransObj.getIsGroupChanged()) {
        woDO.set("WorkOrder_Queue", "QUEUEID", groupID);
        woDO.set("WorkOrder_Queue", "CREATEDTIME", new Long(System.currentTimeMillis()));
        woDO.set("WorkOrder_Queue", "ISESCALATED", Boolean.FALSE);
        woDO.set("WorkOrder_Queue", "UNPICKED_STATUS", WorkOrderUtil.getUnpickedStatus("yet_to_send"));
      }
    }
  }

  /**
   * Accepts a status chosen by a business rule in place of the user-given one, filling in
   * resolution and completion times and, for UPDATE events, only if the request may be closed.
   * Example: the rule picks a non-pending status, the request has no workflow and checkClosability
   * fails, so the status falls back to the user-given one. A null rule status, or one equal to the
   * user's, leaves the bean untouched.
   */
  public void validateStatusChangeinBR(
      WorkOrder newBean, Long statusFromBR, Long userGivenStatus, EntityEvent event) throws Exception {
    if (statusFromBR != null) {
      if (!statusFromBR.equals(userGivenStatus)) {
        // An on-hold schedule survives only when the rule's status is both stop-clock and pending;
        // otherwise the schedule is removed from the bean.
        if (newBean.getOnHoldScheduler() != null && !newBean.getOnHoldScheduler().isEmpty()) {
          if (!HdServiceDeskUtil.getInstance().getStatusStopClock(statusFromBR)
              || !HdServiceDeskUtil.getInstance().getIsPending(statusFromBR)) {
            newBean.remove("onhold_scheduler");
          }
        }
        Long newStatus = statusFromBR;
        // A non-pending rule status fills a missing resolved time with now. The stop-clock check
        // reads the bean's current status, which is still the pre-rule one because the rule status
        // is only set at the end.
        if (!HdServiceDeskUtil.getInstance().getIsPending(statusFromBR)) {
          if (newBean.getResolvedTime() == null) {
            long timeSpentOnReq = 0;
            newBean.setResolvedTime(System.currentTimeMillis());
            if (!HdServiceDeskUtil.getInstance().getStatusStopClock(newBean.getStatusID())) {
              if (newBean.getCompletedTime() == null) {
                newBean.setCompletedTime(System.currentTimeMillis());
              }
            }
            Long timeSpent = newBean.getTimeSpentOnReq();
            // Time spent is computed from creation to now only when it is absent or 0; if the
            // calculation throws, 0 is stored and the method carries on.
            if (timeSpent == null || timeSpent == 0L) {
              Long slaID = newBean.getSLAId();
              try {
                timeSpentOnReq =
                    WorkOrderUtil.getInstance()
                        .getTimeSpentOnReq(
                            newBean.getCreatedTime(),
                            System.currentTimeMillis(),
                            newBean.getWorkOrderID(),
                            newBean.getSiteID(),
                            newBean.getGroupID(),
                            slaID);
              } catch (Exception ex) {
                timeSpentOnReq = 0;
              }
              logFineMessage(this, "timeSpentOnReq " + timeSpentOnReq);
              newBean.setTimeSpentOnReq(new Long(timeSpentOnReq));
            }
          }

          // Closure checks apply only to UPDATE events: Cancelled, or any request with a workflow,
          // counts as closable; otherwise checkClosability decides, and a request with
          // dependencies also needs its dependent requests closed.
          if (EventType.UPDATE.equals(event.getType())) {
            ArrayList toFillFields = new ArrayList();
            Boolean hasWorkFlow = false;
            if (newBean.getFlowID() != null) {
              hasWorkFlow = true;
            }
            Boolean canClose =
                newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled")) || hasWorkFlow
                    || WorkOrderValidationUtil.getInstance()
                    .checkClosability(newBean, toFillFields, event.getType());
            if (!hasWorkFlow) {
              Boolean hasDependency = newBean.getHasDependency();
              if (canClose) {
                if (hasDependency) {
                  canClose =
                      canClose
                          && RequestDependencyUtil.getInstance()
                          .isDependencyReqClosed(newBean.getId());
                }
              }
            }
            if (!canClose) {
              logInfoMessage(
                  this,
                  "Unable to move request to completed status with status id : "
                      + statusFromBR
                      + " via Business Rules.");
              newStatus = userGivenStatus;
            }
          }
        }
        // newStatus is null only when it fell back to a null user-given status; the bean's status
        // is then left as it was.
        if (newStatus != null) {
          newBean.setStatusID(newStatus);
        }
      }
    }
  }

  /**
   * Writes a status transition into the WorkOrder and WorkOrderStates rows when the new status
   * differs from the stored one. Non-pending targets split into Resolved (auto-close time,
   * resolution time, time spent) and other statuses (completion and resolution times, closing
   * comments, end of editing). Pending targets toggle the hold timer and, when reopening,
   * recompute the due time and clear closure and cancel data. The finally block removes the
   * on-hold schedule when the workflow event is the on-hold scheduler, even after an exception.
   */
  protected void handleStatusChangeForUpdate(
      Long woID,
      DataObject woDO,
      Long newStatusID,
      Long statusInDB,
      String statusChangeComments,
      APIRequest apiRequest,
      WorkOrderTransientObject woTransObj)
      throws Exception {
    try {
      if (newStatusID != null) {
        if (!newStatusID.equals(statusInDB)) {
          Row woRow = woDO.getFirstRow("WorkOrder");
          Row wosRow = woDO.getFirstRow("WorkOrderStates");
          wosRow.set("STATUSID", newStatusID);
          if (!hdSdUtil.getIsPending(newStatusID)) {
            Long loggedUserID = apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
            String requesterAckComments = (String) wosRow.get("CLOSE_COMMENTS");
            String closureComments = (String) wosRow.get("CLOSURECOMMENTS");
            Long groupId = null;
            if (woDO.containsTable("WorkOrder_Queue")) {
              groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            }
            // Moving to Resolved: the on-hold schedule is removed, a stopped clock resumes, and
            // the resolution time is set to now.
            if (newStatusID.equals(hdSdUtil.getStatusID("Resolved"))) {
              woUtil.removeOnHoldSchedule(woID);
              if (hdSdUtil.getStatusStopClock(statusInDB)) {
                woUtil.requestHoldOperation(woDO, "unhold", null, newStatusID.toString());
              }
              woDO.set("WorkOrder", "RESOLVEDTIME", new Long(System.currentTimeMillis()));
              // Auto-close time: an AgingDays value of null or 0 disables it; otherwise
              // WorkOrderTimerUtil computes the time N days ahead of now for the site and group.
              // Example: AgingDays 3 passes escAfterDays 3 with 0 hours and 0 minutes, and
              // CLOSEDBYDENIAL is reset to false.
              String agingDays =
                  GlobalConfigUtil.getInstance()
                      .getGlobalConfigValue("AgingDays", "RequestAgingConfiguration");
              if (agingDays == null || agingDays.equals("0")) {
                woRow.set("AUTOCLOSETIME", null);
              } else {
                Long now = System.currentTimeMillis();
                HashMap escalateHashMap = new HashMap();
                escalateHashMap.put("escAfterDays", new Long(agingDays));
                escalateHashMap.put("escAfterHrs", new Long(0L));
                escalateHashMap.put("escAfterMins", new Long(0L));
                Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
                Long ctime = WorkOrderTimerUtil.getInstance()
                        .getSLAEscalationNotificationTime(escalateHashMap, now, siteId, groupId, false);
                woRow.set("AUTOCLOSETIME", ctime);
                woRow.set("CLOSEDBYDENIAL", Boolean.valueOf(false));
              }
              // Coming from a pending status, the time spent runs from creation to the resolution
              // time, which is now unless the row already holds a non-zero value; -1 stands in for
              // a missing time.
              if (hdSdUtil.getIsPending(statusInDB)) {
                long createdTime =
                    woRow.get("CREATEDTIME") == null ? -1L : ((Long) woRow.get("CREATEDTIME"));
                long resolveTime =
                    woRow.get("RESOLVEDTIME") == null ? -1L : ((Long) woRow.get("RESOLVEDTIME"));
                if (resolveTime == 0L || resolveTime == -1L) {
                  resolveTime = System.currentTimeMillis();
                }
                woRow.set("RESOLVEDTIME", new Long(resolveTime));
                Long siteId = (Long) woRow.get("SITEID");
                Long slaID = (Long) woRow.get("SLAID");
                long timeSpentOnReq =
                    WorkOrderTimerUtil.getInstance()
                        .getTimeSpentOnReq(createdTime, resolveTime, woID, siteId, groupId, slaID);
                logFineMessage(this, "timeSpentOnReq : " + timeSpentOnReq);
                woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
              }
              // Non-blank closure comments replace the status-change comments.
              if (closureComments != null && !closureComments.trim().equals("")) {
                statusChangeComments = closureComments;
              }
            } else {
              if (hdSdUtil.getStatusStopClock(statusInDB)) {
                woUtil.requestHoldOperation(woDO, "unhold", null, newStatusID.toString());
              }
              // Leaving a pending status or Resolved keeps an existing completion time and
              // otherwise uses now; the resolution time is filled only when not coming from
              // Resolved, defaulting to the completion time.
              if (hdSdUtil.getIsPending(statusInDB)
                  || statusInDB.equals(hdSdUtil.getStatusID("Resolved"))) {
                long createdTime =
                    woRow.get("CREATEDTIME") == null ? -1L : ((Long) woRow.get("CREATEDTIME"));
                long compTime =
                    woRow.get("COMPLETEDTIME") == null ? -1L : ((Long) woRow.get("COMPLETEDTIME"));
                if (compTime == 0L || compTime == -1L) {
                  compTime = System.currentTimeMillis();
                }
                woRow.set("COMPLETEDTIME", new Long(compTime));
                Long resolvedID = hdSdUtil.getStatusID("Resolved");
                if (!statusInDB.equals(resolvedID)) {
                  long resolveTime =
                      woRow.get("RESOLVEDTIME") == null ? -1L : ((Long) woRow.get("RESOLVEDTIME"));
                  if (resolveTime == 0L || resolveTime == -1L) {
                    resolveTime = compTime;
                  }
                  woRow.set("RESOLVEDTIME", new Long(resolveTime));
                }

                // Time spent is recomputed only when leaving a pending status and when the stored
                // value is null, 0 or under one second. Example: 500 ms stored when closing from a
                // pending status is replaced by the value from creation to completion.
                Long timeSpent = (Long) woRow.get("TIMESPENTONREQ");
                if (hdSdUtil.getIsPending(statusInDB)
                    && (timeSpent == null || timeSpent == 0L || timeSpent < 1000)) {
                  Long siteId = (Long) woRow.get("SITEID");
                  Long slaID = (Long) woRow.get("SLAID");
                  long timeSpentOnReq =
                      WorkOrderTimerUtil.getInstance()
                          .getTimeSpentOnReq(createdTime, compTime, woID, siteId, groupId, slaID);
                  logFineMessage(this, "timeSpentOnReq : " + timeSpentOnReq);
                  woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                }
              }
              // Closing: a requester's non-blank acknowledgement comments take priority over
              // closure comments; active editing is completed, and a close caused by denial
              // removes the auto-close time.
              if (newStatusID.equals(hdSdUtil.getStatusID("Closed"))) {
                String userType = hdSdUtil.getUserType(apiRequest.userId);
                if ((userType != null)
                    && (userType.equals("Requester"))
                    && (requesterAckComments != null)
                    && (!requesterAckComments.trim().isEmpty())) {
                  statusChangeComments = requesterAckComments;
                } else if (closureComments != null && !closureComments.trim().equals("")) {
                  statusChangeComments = closureComments;
                }
                if (statusChangeComments != null && !statusChangeComments.trim().equals("")) {
                  woUtil.addStatusCommentInfo(statusChangeComments);
                }
                Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
                if ((editingStatus != null)
                    && editingStatus.equals(
                    WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val())) {
                  wosRow.set(
                      "EDITING_STATUS",
                      (Object)
                          (int)
                              WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED
                                  .val());
                }
                if (woTransObj.getIsFromCloseOnDenial())
                  woRow.set("AUTOCLOSETIME", (Long) null);
              }
            }
            // Any move to a non-pending status clears the recommended template.
            if (woRow.get("RECOMMEND_TEMPLATEID") != null) {
              woRow.set("RECOMMEND_TEMPLATEID", (Long) null);
            }
          } else {

            if (hdSdUtil.getStatusStopClock(newStatusID)) {
              woUtil.requestHoldOperation(null, woDO, "hold", null, newStatusID.toString());
            } else {
              if (!hdSdUtil.getStatusStopClock(newStatusID)) {
                woUtil.requestHoldOperation(null, woDO, "unhold", null, newStatusID.toString());
              }
            }
            // Reopening from a non-pending status: the due time is recalculated from the old
            // DataObject's due, completion and resolution times together with the overdue flag,
            // catalog flag, site and group; then completion, resolution, closure, FCR and
            // cancel-request data are reset.
            if (!hdSdUtil.getIsPending(statusInDB)) {

              DataObject oldWODO = woTransObj.getOldDataObject();
              Long dueByTime_Old = (Long) oldWODO.getFirstValue("WorkOrder", "DUEBYTIME");
              Long woCompletedTime_Old =
                  (Long) oldWODO.getFirstValue("WorkOrder", "COMPLETEDTIME");
              Long oldResolvedTime = (Long) oldWODO.getFirstValue("WorkOrder", "RESOLVEDTIME");
              Long tempSiteID = (Long) woRow.get("SITEID");
              boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();
              boolean isCatalogTemplate = (boolean) woDO.getFirstValue(
                  "WorkOrder",
                  "IS_CATALOG_TEMPLATE"
              );
              Long groupId = null;
              if (woDO.containsTable("WorkOrder_Queue")) {
                groupId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
              }
              woUtil.getDueByTimeForReopenedRequests(
                  tempSiteID,
                  woCompletedTime_Old,
                  dueByTime_Old,
                  isOD,
                  woID,
                  isCatalogTemplate,
                  oldResolvedTime,
                  woRow,
                  groupId);
              woRow.set("COMPLETEDTIME", new Long(0L));
              woRow.set("TIMESPENTONREQ", new Long(0L));
              woRow.set("RESOLVEDTIME", new Long(0L));
              wosRow.set("CLOSURECODEID", null);
              wosRow.set("CLOSURECOMMENTS", null);
              wosRow.set("CLOSEACCEPTED", "NO");
              wosRow.set("CLOSE_COMMENTS", "");
              wosRow.set("ISFCR", Boolean.valueOf(false));
              wosRow.set("IS_CANCEL_REQUESTED", Boolean.valueOf(false));
              wosRow.set("CANCEL_REQUESTED_REASON", null);
              wosRow.set("CANCEL_REQUESTED_BY", null);
              wosRow.set("CANCEL_REQUESTED_TIME", Long.valueOf(0));
            }
            // The reopened flag and time are set when leaving Closed, or when a reply leaves any
            // non-pending status.
            if (statusInDB.equals(hdSdUtil.getStatusID("Closed"))
                || (woTransObj.getIsFromReqReply() && !hdSdUtil.getIsPending(statusInDB))) {
              wosRow.set("REOPENED", Boolean.valueOf(true));
              woRow.set("REOPENEDTIME", Long.valueOf(System.currentTimeMillis()));
            }
          }
          // Both rows are marked as updated, and the status-change flag is raised for the
          // post-update handlers.
          woDO.updateRow(woRow);
          woDO.updateRow(wosRow);
          // Comments gathered in the branches above are recorded through WorkOrderUtil.
          if (statusChangeComments != null && !statusChangeComments.trim().equals("")) {
            woUtil.addStatusCommentInfo(statusChangeComments);
          }
          woTransObj.setIsStatusChanged(true);
        }
      }
    } finally {
      // Runs even when the transition throws: an update triggered by the on-hold scheduler event
      // removes the request's on-hold schedule.
      WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
      if (
        wfTransObj != null &&
        wfTransObj.entityInternalEvent.isPresent() &&
        INTERNAL_OPERATIONS.ONHOLD_SCHEDULER.equals(wfTransObj.entityInternalEvent.get())
      ) {
        woUtil.removeOnHoldSchedule(woID);
      }
    }
  }

  /**
   * Records whether the service resources changed: only when udf_fields was given and
   * isResourceModified reports a difference. The flag drives the approval resend in
   * handlePostProcessForApproval; UDF attributes are applied only when the request carries a
   * service cost.
   */
  private void handleResourceUpdateInDO(
      WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {

    WorkOrder woOldBean = woTransObj.getOldWOBean();
    if (woNewBean.isUserGivenField("udf_fields")
        && super.isResourceModified(woOldBean, woNewBean)) {
      Double cost = (Double) woDO.getFirstValue("WorkOrder", "SERVICE_COST");
      if (cost != null) {
        handleUDFAttributes(woNewBean, woDO);
      }
      woTransObj.setIsResourcesChanged(true);
    } else {
      woTransObj.setIsResourcesChanged(false);
    }
  }

  /**
   * Sends the editor notifications and history after the update, following the same branches as
   * invokePreDBHandlingForUpdate through the flags it saved (isCancelEditing,
   * isLoggedInUserAnEditor). Every editor change adds an EDITORCHANGED history row whose text, in
   * the acting user's locale, names the old and new editor, using the localized none text for a
   * missing one.
   */
  private void handleEditorOperation(
      WorkOrder woNewBean, DataObject woDO, Long userID, WorkOrderTransientObject woTransObj)
      throws Exception {
    logger.log(Level.FINE, "Inside handleEditorOperation method");
    WorkOrder woOldBean = woTransObj.getOldWOBean();
    Long previousEditor = woOldBean.getEditorID();
    Long workorderID = woNewBean.getWorkOrderID();
    Boolean cancelEditing = woTransObj.getIsCancelEditing();
    Boolean isEditor = (Boolean) woTransObj.getIsLoggedInUserAnEditor();
    Long requesterId = woNewBean.getRequesterID();
    Long technicianId = woNewBean.getTechnicianID();
    Long templateId = woNewBean.getTemplateID();
    Long editorId = woNewBean.getEditorID();
    Boolean isPending = (Boolean) hdSdUtil.getIsPending(woNewBean.getStatusID());
    // The current user was the editor: sendApprovalPostEditorUpdate is called and both requester
    // and technician get an update notice with the change summary built from the old and new
    // DataObjects.
    if (isEditor) {
      RequestMLAUtil.getInstance()
          .sendApprovalPostEditorUpdate(workorderID, templateId, requesterId);
      HashMap<String, Object> updatedDiffData = new HashMap<String, Object>();
      updatedDiffData.put("statusComments", woNewBean.getStatusChangeComments());
      updatedDiffData.put("updateReason", woNewBean.getUpdateReason());
      DataObject oldDO = woTransObj.getOldDataObject();
      WorkOrderAPIUtil.getInstance()
          .sendIMEditorNotification(
              workorderID,
              "Auto_IM_RequestUpdated_Requester",
              woNewBean,
              editorId,
              getUpdatedRequestPropertiesMap(
                  oldDO, woDO, workorderID, requesterId, templateId, true, updatedDiffData));
      WorkOrderAPIUtil.getInstance()
          .sendIMEditorNotification(
              workorderID,
              "Auto_IM_RequestUpdated_Technician",
              woNewBean,
              editorId,
              getUpdatedRequestPropertiesMap(
                  oldDO, woDO, workorderID, technicianId, templateId, true, updatedDiffData));
    } else if ((previousEditor != null)
        && (editorId != null)
        && !previousEditor.equals(editorId)) {
      if (cancelEditing) {
        RequestMLAUtil.getInstance()
            .sendApprovalPostEditorUpdate(workorderID, templateId, requesterId);
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID,
                "Auto_IM_RequestWaiting_EditorCancelled",
                woNewBean,
                previousEditor,
                null);
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID,
                "Auto_IM_RequestWaiting_Requester_EditorModified",
                woNewBean,
                editorId,
                null);
      } else {
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID,
                "Auto_IM_RequestWaiting_EditorCancelled",
                woNewBean,
                previousEditor,
                null);
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID,
                "Auto_IM_RequestWaiting_EditorModified",
                woNewBean,
                editorId,
                null);
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID,
                "Auto_IM_RequestWaiting_Requester_EditorModified",
                woNewBean,
                editorId,
                null);
      }
      // History for an editor change is written as the user from the API context, in that user's
      // locale.
      Long userId = (Long) ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
      Locale locale = (Locale) ResourcesUtil.getInstance().getLocale(userId);
      SDResourceBundle bnd = new SDResourceBundle(locale);
      String[] names = {
        (String) ServiceDeskUtil.getInstance().getUserName(new Long(previousEditor)),
        (String) ServiceDeskUtil.getInstance().getUserName(editorId)
      };
      String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed", names);
      WritableDataObject hisdaob = new WritableDataObject();
      Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(workorderID, userId, "EDITORCHANGED");
      hisRow.set("DESCRIPTION", histEntry);
      hisdaob.addRow(hisRow);
      ResourcesUtil.getInstance().add(hisdaob);
    } else if ((previousEditor != null) && (editorId == null)) {
      Long userId = (Long) ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
      Locale locale = (Locale) ResourcesUtil.getInstance().getLocale(userId);
      SDResourceBundle bnd = new SDResourceBundle(locale);
      String[] names = {
        (String) ServiceDeskUtil.getInstance().getUserName(new Long(previousEditor)),
        bnd.getString("sdp.admin.requesterDef.none")
      };
      String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed", names);
      WritableDataObject hisdaob = new WritableDataObject();
      Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(workorderID, userId, "EDITORCHANGED");
      hisRow.set("DESCRIPTION", histEntry);
      hisdaob.addRow(hisRow);
      ResourcesUtil.getInstance().add(hisdaob);
      if (isPending) {
        RequestMLAUtil.getInstance()
            .sendApprovalPostEditorUpdate(workorderID, templateId, requesterId);
      }
      WorkOrderAPIUtil.getInstance()
          .sendIMEditorNotification(
              workorderID,
              "Auto_IM_RequestWaiting_EditorCancelled",
              woNewBean,
              previousEditor,
              null);
    } else if ((previousEditor == null) && (editorId != null)) {
      if (!cancelEditing) {
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID, "Auto_IM_RequestWaiting_Editor", woNewBean, editorId, null);
        WorkOrderAPIUtil.getInstance()
            .sendIMEditorNotification(
                workorderID, "Auto_IM_RequestWaiting_Requester", woNewBean, editorId, null);
      }
      Long userId = (Long) ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
      Locale locale = (Locale) ResourcesUtil.getInstance().getLocale(userId);
      SDResourceBundle bnd = new SDResourceBundle(locale);
      String[] names = {
        bnd.getString("sdp.admin.requesterDef.none"),
        (String) ServiceDeskUtil.getInstance().getUserName(editorId)
      };
      String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed", names);
      WritableDataObject hisdaob = new WritableDataObject();
      Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(workorderID, userId, "EDITORCHANGED");
      hisRow.set("DESCRIPTION", histEntry);
      hisdaob.addRow(hisRow);
      ResourcesUtil.getInstance().add(hisdaob);
    } else if ((previousEditor != null) && (editorId != null) && cancelEditing) {
      WorkOrderAPIUtil.getInstance()
          .sendIMEditorNotification(
              workorderID,
              "Auto_IM_RequestWaiting_EditorCancelled",
              woNewBean,
              previousEditor,
              null);

      RequestMLAUtil.getInstance()
          .sendApprovalPostEditorUpdate(workorderID, templateId, requesterId);
    }
  }

  /**
   * Detects a changed RESOLUTION between the old and new DataObjects. A missing table, null text
   * or HTML that renders as empty deletes the resolution and resolver rows and flags every
   * solution for dissociation after the update. Any given solution IDs are then associated, using
   * the cached solutions DataObject or one loaded for the request.
   */
  private void handleResolutionUpdate(
      Long woID, DataObject woDO, WorkOrderTransientObject woTransObj, WorkOrder woBean)
      throws Exception {
    Boolean isResolutionChanged =
        super.compareValuesInDO(
            woTransObj.getOldDataObject(), woDO, "RequestResolution", "RESOLUTION");
    if (isResolutionChanged) {
      boolean removeResolution = false;
      if (!woDO.containsTable("RequestResolution")) {
        removeResolution = true;
      } else {
        String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
        removeResolution =
            (resolution == null) || StringUtil.getInstance().isHtmlAreaEmpty(resolution);
      }

      if (removeResolution) { // Dissociating the solutions, when resolution content is removed.
        if (woDO.containsTable("RequestResolution")) {
          Row resolutionRow = woDO.getFirstRow("RequestResolution");
          woDO.deleteRow(resolutionRow);
          if (woDO.containsTable("RequestResolver")) {
            Row requestResolverRow = woDO.getFirstRow("RequestResolver");
            woDO.deleteRow(requestResolverRow);
          }
        }
        woTransObj.setCanDissociateAllSolutions(true);
      }
    }
    if (woBean.getAssociatedSolutionIds() != null) {
      DataObject associatedSolutionDO = woTransObj.getAssociatedSolutionsDO();
      if (associatedSolutionDO == null) {
        associatedSolutionDO =
            WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(woBean.getId());
      }
      WorkOrderAPIUtil.getInstance()
          .associateSolutionsToRequest(
              woBean.getId(),
              woBean.getAssociatedSolutionIds(),
              APIContext.getLoggedInUserId(),
              associatedSolutionDO,
              Boolean.FALSE);
    }
  }

  /**
   * Recalculates SLA and OLA data in the rows. Old due times come from the old bean with -1 for
   * null; new ones come from the row, where -1 becomes a null string for the form, so both due
   * columns must be non-null in the row. Example: a row DUEBYTIME of -1 and an old due time of
   * 1700 give dueByDate null and dueByDateChanged "1700".
   */
  private void handleSLACalculations(
      DataObject woDO, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception {
    WorkOrder woOldBean = woTransObj.getOldWOBean();
    Row woRow = woDO.getFirstRow("WorkOrder");
    Row wosRow = woDO.getFirstRow("WorkOrderStates");
    Long dueByTime_Old = woOldBean.getDueByTime();
    Long frDueByTime_Old = woOldBean.getFRDueByTime();
    dueByTime_Old = dueByTime_Old == null ? -1L : dueByTime_Old.longValue();
    frDueByTime_Old = frDueByTime_Old == null ? -1L : frDueByTime_Old.longValue();
    Long dueByTimeStr_long = (Long) woRow.get("DUEBYTIME");
    Long frDueByTimeStr_long = (Long) woRow.get("FR_DUETIME");
    String dueByTimeStr = dueByTimeStr_long.equals(Long.valueOf(-1L)) ? null : dueByTimeStr_long.toString();
    String frDueByTimeStr =
        frDueByTimeStr_long.equals(Long.valueOf(-1L)) ? null : frDueByTimeStr_long.toString();
    WorkOrderForm woForm = new WorkOrderForm();
    woForm.setDueByDate(dueByTimeStr);
    woForm.setDueByDateChanged(dueByTime_Old.toString());
    woForm.setFrDueByDate(frDueByTimeStr);
    woForm.setFrDueByDateChanged(frDueByTime_Old.toString());
    Long requestSite = (Long) woRow.get("SITEID");
    boolean templateTypeChanged = false;
    // A switch between incident and service templates resets the overdue, escalated and
    // first-response overdue flags before the recalculation and tells it the template type
    // changed.
    if (woTransObj.getIsTemplateChanged()
        && (woTransObj.getTemplateChangeType()
        == WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE
        || woTransObj.getTemplateChangeType()
        == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT)) {
      wosRow.set("ISOVERDUE", Boolean.valueOf(false));
      wosRow.set("ISESCALATED", Boolean.valueOf(false));
      wosRow.set("IS_FR_OVERDUE", Boolean.valueOf(false));
      woDO.updateRow(wosRow);
      templateTypeChanged = true;
    }
    Long groupId =
        woDO.containsTable("WorkOrder_Queue")
            ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID")
            : null;
    // A group change compares the queue row with the old bean; moving from no group to a group and
    // from a group to none both count.
    Boolean isGroupChanged =
        (groupId != null && !groupId.equals(woOldBean.getGroupID()))
            || (groupId == null && woOldBean.getGroupID() != null);
    woUtil.handleSLACalculations(
        woDO,
        woRow,
        wosRow,
        woForm,
        dueByTime_Old,
        frDueByTime_Old,
        woTransObj.getIsSiteChanged(),
        woOldBean.getSiteID(),
        requestSite,
        woOldBean.getGroupID(),
        groupId,
        false,
        templateTypeChanged);
    Long slaId = (Long) woRow.get("SLAID");
    Long statusId = (Long) wosRow.get("STATUSID");
    Boolean isStatusChangedToTimerRunning = Boolean.FALSE;
    Boolean isStatusChangedToPending = Boolean.FALSE;
    // Status moves that matter for OLA: non-pending to pending, or else a stop-clock status to a
    // running one.
    if (!statusId.equals(woOldBean.getStatusID())) {
      if (!HdServiceDeskUtil.getInstance().getIsPending(woOldBean.getStatusID())
          && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
        isStatusChangedToPending = Boolean.TRUE;
      } else if (HdServiceDeskUtil.getInstance().getStatusStopClock(woOldBean.getStatusID())
          && !HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)) {
        isStatusChangedToTimerRunning = Boolean.TRUE;
      }
    }
    // Operational-hours change flag taken from the transient object; it forces a full group
    // recalculation below.
    boolean isOHIDChanged = (Boolean) woTransObj.getIsOhIdChanged();

    DataObject olaHistory = DataAccessUtil.getInstance().constructDataObject();
    // An SLA or operational-hours change recalculates the group info; with no site, group, timer
    // or pending change, only a move from pending to non-pending updates the current group's time
    // spent; otherwise OLA is applied again and a group change updates the old group's time spent.
    // Any OLA history rows are merged into the transient object for the history step.
    if ((slaId != null && !slaId.equals(woOldBean.getSLAId()))
        || (slaId == null && woOldBean.getSLAId() != null)
        || isOHIDChanged) {
      woUtil.recalculateRequestGroupInfo(woDO, olaHistory);
    } else if (!woTransObj.getIsSiteChanged()
        && !isGroupChanged
        && !isStatusChangedToTimerRunning
        && !isStatusChangedToPending
        && !isOHIDChanged) {
      if (HdServiceDeskUtil.getInstance().getIsPending(woOldBean.getStatusID())
          && !HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
        woUtil.updateGroupTimeSpent(woDO, woNewBean.getGroupID(), Boolean.TRUE);
      }
    } else {
      woUtil.applyOLAForRequest(woDO, olaHistory);
      if (isGroupChanged) {
        woUtil.updateGroupTimeSpent(woDO, woOldBean.getGroupID(), Boolean.FALSE);
      }
    }

    if (!olaHistory.isEmpty()) {
      woTransObj.mergeToOperationSpecificHistoryDO(olaHistory);
    }
  }

  /**
   * Sets ISREAD when a technician other than an AI agent owns the request: true only if the
   * updater is that technician. Example: technician 5 updating their own request leaves it read,
   * any other user makes it unread. A null API user counts as the system user, and a system-user
   * update ending in Closed leaves ISREAD unchanged.
   */
  private void setIsReadValueInDO(
      APIRequest apiRequest, DataObject woDO, WorkOrderTransientObject woTransObj)
      throws Exception {
    Long newTechID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
    if (newTechID != null && !UserAPIUtil.getInstance().isAIAgentTech(newTechID)) {
      Long userID = apiRequest.userId;
      userID = userID == null ? hdSdUtil.getSystemUser() : userID;
      Long statusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
      if (!userID.equals(hdSdUtil.getSystemUser())
          || !statusID.equals(hdSdUtil.getStatusID("Closed"))) {
        boolean isRead = false;
        isRead = (userID.equals(newTechID));
        woDO.set("WorkOrderStates", "ISREAD", Boolean.valueOf(isRead));
      }
    }
  }

  /**
   * Runs on the stored result of the update, driven by the event and its transient object: editor
   * notices for service requests, history, attachments, solution dissociation, purchase-request
   * dissociation after a site change, SLA escalations, status and update notifications, CI counts,
   * approvals and, after a template change, checklist handling.
   */
  public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event)
      throws Exception {
    logInfoMessage(this, "Inside post update event");
    WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);
    WorkOrder woOldBean = woTransObj.getOldWOBean();
    // Change flags are recomputed from the event's new bean before the post-update steps read
    // them.
    woTransObj.populateChangesFromBean(woOldBean, woNewBean);
    Long woID = woNewBean.getWorkOrderID();
    if ((woNewBean.getIsServiceRequest())) {
      handleEditorOperation(woNewBean, woDO, event.request.userId, woTransObj);
    }
    super.handleHistory(woTransObj, woNewBean);
    // Updates coming from mail take their attachments from the mail properties; all other updates
    // take them from the event.
    if (woTransObj.getIsFromMail()) {
      handleAttachmentForMail(woTransObj.getRequestMailProperties(), woNewBean);
    } else {
      super.handleAttachments(woID, event, woTransObj);
    }
    if (woTransObj.getCanDissociateAllSolutions()) {
      super.dissociateAllSolutions(woID);
    }

    // A service request moved to another site has its purchase requests dissociated for the new
    // site.
    if (woNewBean.getIsServiceRequest() && woTransObj.getIsSiteChanged()) {
      logger.log(Level.INFO, "Dissociating PRs from ServiceRequest: {0}", woID);
      new PurchaseRequestFactory().dissociatePRsFromSR(woID, woNewBean.getSiteID());
    }
    Long slaId = woNewBean.getSLAId();
    Boolean repopulateSLAEscalations = Boolean.FALSE;
    Boolean excludeSentEscalations = Boolean.TRUE;
    Boolean isOpenedFromClosed = Boolean.FALSE;
    // Escalations: a changed SLA repopulates them including ones already sent; a changed due or
    // first-response due time, or a stop-clock old status moving to a running one, repopulates
    // them excluding sent ones; removing the SLA clears them.
    if (slaId != null) {
      logger.log(Level.FINE, "Populating request esclations");
      Long statusId = woNewBean.getStatusID();
      // Null due times are passed on as -1.
      Long dueByTime =
          woNewBean.getDueByTime() != null ? woNewBean.getDueByTime().longValue() : -1L;
      Long fr_dueTime =
          woNewBean.getFRDueByTime() != null ? woNewBean.getFRDueByTime().longValue() : -1L;
      Long siteId = woNewBean.getSiteID();
      if (!slaId.equals(woOldBean.getSLAId())) {
        repopulateSLAEscalations = Boolean.TRUE;
        excludeSentEscalations = Boolean.FALSE;
      } else if (dueByTime != null && !dueByTime.equals(woOldBean.getDueByTime())
          || fr_dueTime != null && !fr_dueTime.equals(woOldBean.getFRDueByTime())
          || hdSdUtil.getStatusStopClock(woOldBean.getStatusID())
          && !hdSdUtil.getStatusStopClock(statusId)) {
        // isOpenedFromClosed is set when the old status was neither stop-clock nor pending.
        if (!hdSdUtil.getStatusStopClock(woOldBean.getStatusID())
            && !hdSdUtil.getIsPending(woOldBean.getStatusID())) {
          isOpenedFromClosed = Boolean.TRUE;
        }
        repopulateSLAEscalations = Boolean.TRUE;
      }
      if (repopulateSLAEscalations) {
        woUtil.populateRequestEscalations(
            woID,
            slaId,
            dueByTime,
            fr_dueTime,
            siteId,
            woNewBean.getGroupID(),
            woNewBean.getIsServiceRequest(),
            excludeSentEscalations,
            Boolean.FALSE,
            isOpenedFromClosed);
      }
    } else if (slaId == null && woOldBean.getSLAId() != null) {
      woUtil.clearRequestEscalations(woID, Boolean.FALSE);
    }
    super.processStatusRelatedNotifications(woNewBean, event);
    handlePostCIChanges(woID, event, woTransObj);
    sendNotificationsForUpdate(woID, woNewBean, woDO, event, woTransObj);
    handlePostProcessForApproval(woID, woNewBean, woDO, event, woTransObj);
    if(woTransObj.getIsTemplateChanged()) {
        WorkOrderAPIUtil.getInstance().handleChecklistOperations(woNewBean.getId(), woNewBean, event, woTransObj);
    }
  }

  /**
   * Adjusts status and technician when the update changes approval_status. A pending approval
   * moves a pending request to the configured stop-timer status; approval or denial returns a
   * request sitting in a stop-timer status to Open; approval may also assign a technician. The
   * status moves need the stop-timer setting true, a non-workflow approval and no skip flag.
   * Exceptions are logged and not rethrown, so the update continues.
   */
  private void handlePreProcessForApproval(
      APIRequest request, WorkOrder woNewBean, WorkOrder woOldBean, WorkOrderTransientObject woTransObj, Map<String, FieldDiff> diff) {
    try {
      Long woID = woNewBean.getId();
      FieldDiff req_approval_status = diff.get("approval_status");
      if (req_approval_status != null) {
        Boolean isApproved = MultiLevelApprovalUtil.approved.equals(req_approval_status.getNewValue());
        Boolean isDenied  = MultiLevelApprovalUtil.denied.equals(req_approval_status.getNewValue());
        Boolean isPending = MultiLevelApprovalUtil.pending.equals(req_approval_status.getNewValue());
        Boolean isScheduled = MultiLevelApprovalUtil.to_be_sent.equals(req_approval_status.getNewValue());
        Boolean isWorkflowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(woID, woNewBean);
        Boolean skipRequestStatusUpdateForApproval = woTransObj.isSkipStatusUpdateForApproval();
        if (isPending) {
          Long statusID = woNewBean.getStatusID();
          if (!isWorkflowApproval && !skipRequestStatusUpdateForApproval &&
              "true".equals(ServiceDeskUtil.getInstance().getStopTimer()) &&
              HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
            String stopTimerStatusValue = ServiceDeskUtil.getInstance().getStopTimerStatus();
            Long stopTimerStatus = (stopTimerStatusValue == null || stopTimerStatusValue.isEmpty()) ? null : Long.valueOf(stopTimerStatusValue);
            // An invalid configured stop-timer status is replaced by Onhold, which is also written
            // back to the setting.
            if(!WorkOrderUtil.getInstance().isStopTimerStatusValid(stopTimerStatus)) {
              stopTimerStatus = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
              ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
            }
            if (stopTimerStatus != null && !stopTimerStatus.equals(statusID)) {
              woNewBean.setStatusID(stopTimerStatus);
              woTransObj.setIsStatusChanged(true);
            }
          }
        }
        if (isApproved || isDenied) {
          Long statusID = woNewBean.getStatusID();
          if (!isWorkflowApproval && !skipRequestStatusUpdateForApproval &&
              "true".equals(ServiceDeskUtil.getInstance().getStopTimer()) &&
                  WorkOrderUtil.getInstance().isStopTimerStatusValid(statusID)) {
            woNewBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
            woTransObj.setIsStatusChanged(true);
          }
          // On approval with auto-assignment, the SLA escalation action may set a technician; if
          // none results, the request's marked technician is used. The technician flag is raised
          // when the result differs from the old technician in either direction, including a
          // change to or from null.
          if (isApproved) {
            Long oldTechID = woOldBean.getTechnicianID();
            // Assigning the technician from the next approvers or approver group at the time of approval.
            Boolean assignTechIfApproved = RequestMLAUtil.getInstance().isAutoAssignTechnician(woNewBean.getWorkOrderID(), woNewBean);
            if(assignTechIfApproved) {
              Long techId = woNewBean.getTechnicianID();
              Long slaID = woNewBean.getSLAId();
              if (slaID != null) {
                  Long siteID = woNewBean.getSiteID();
                  Long fr_dueByTime = woNewBean.getFRDueByTime();
                  Long dueByTime = woNewBean.getDueByTime();
                  dueByTime = dueByTime == null ? -1L : dueByTime;
                  fr_dueByTime = fr_dueByTime == null ? -1L : fr_dueByTime;
                  WorkOrderUtil.getInstance()
                          .assginTechUsingEscalatedAction(
                                  slaID, fr_dueByTime, dueByTime, siteID, woID, woNewBean.getTemplateID(), woNewBean);
                  if (woNewBean.has("technician"))
                      techId = woNewBean.getTechnicianID();
              }
              if (techId == null) {
                techId = (Long)WorkOrderUtil.getInstance().getRequestValue("WO_MarkTechnician", "TECHID", woID, "WORKORDERID");
                woNewBean.setTechnicianID(techId);
              }
              if (techId != null && !techId.equals(oldTechID)
                      || oldTechID != null && !oldTechID.equals(techId)) {
                woTransObj.setIsTechnicianChanged(true);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      WF_LOGGER.logSevere("Exception in handlePreProcessForApproval()", e,true);
    }
  }

  /**
   * After the update, reconciles approval levels with template, workflow and resource changes and
   * reacts to approval decisions; exceptions are logged and not rethrown.
   */
  private void handlePostProcessForApproval(
      Long woID, WorkOrder woNewBean, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) {
      try {
          APIRequest apiRequest = event.request;
          Long templateID = woNewBean.getTemplateID();
          Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(woID, woNewBean);
          FieldDiff workflow_update_diff = (FieldDiff) event.differingValues.get("workflow");
          /*
         * When the template is changed in the request, the existing template level approvals (workflow==null) or the workflow level approval (workflow!=null) associated with the previous template
         *  is removed and a new approval is triggered if the template has a workflow or approval associated with the same*/
          Boolean deleteApprovalLevels = woTransObj.getIsTemplateChanged() &&
                  (
                            workflow_update_diff == null && !isWorkFlowApproval && woTransObj.getTemplateChangeType() != (WorkOrderUtil.TemplateChangeType.INCIDENT_TO_INCIDENT)
                                    || workflow_update_diff != null
                  );
          Boolean reTriggerTemplateApproval = woNewBean.getIsServiceRequest() && !isWorkFlowApproval;

          if (deleteApprovalLevels) {
              // Delete the old approval levels meant for the old template when the template is changed.
              // It can be either template specific approval or workflow specific approval.
              Long[] approvalLevelIds = RequestMLAUtil.getInstance().getRequestApprovalLevelIds(woID);
              if (approvalLevelIds != null) {
                  RequestMLAUtil.getInstance().resetApprovalLevels(woID, approvalLevelIds[0]);
                  HashMap transientValues = null;
                  for (int index = 0; index < approvalLevelIds.length; index++) {
                      Long approvalLevelId = approvalLevelIds[index];
                      if (index == 0) {
                          transientValues = new HashMap();
                          transientValues.put("template_change", Boolean.TRUE);
                          transientValues.put("LEVEL_IDS", approvalLevelIds);
                      }
                      RequestMLAUtil.getInstance().deleteApprovalLevel(woID, approvalLevelId, transientValues);
                      transientValues = null;
                  }
              }
              // Non-workflow service requests then have their template approvals sent again.
              if (reTriggerTemplateApproval) {
                  WorkOrderAPIUtil.getInstance().sendApproval(woTransObj, woNewBean);
              }
          } else  if (woNewBean.getIsServiceRequest() && woTransObj.getIsResourcesChanged() &&
                  !MultiLevelApprovalUtil.to_be_sent.equals(woNewBean.getApprovalStatus()) &&
                  !isWorkFlowApproval) {
              /* The approval levels from the first level onwards are resent when the service resources are changed.*/
              Long firstLevelId = RequestMLAUtil.getInstance().getFirstApprovalLevelId(woID);
              if (firstLevelId != null && RequestMLAUtil.getInstance().resetApprovalLevels(woID, firstLevelId)) {
                  HashMap transientObj = new HashMap();
                  transientObj.put("operation", "RESENDAPPROVAL");
                  RequestMLAUtil.getInstance().sendApprovalNotification(woID, firstLevelId, null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), transientObj);
              }
          }
          else if (woNewBean.getApprovalStatus() != null && workflow_update_diff != null && workflow_update_diff.getNewValue() == null && !RequestMLAUtil.getInstance().hasAnyLevelInRequest(woID)) {
              // In update flow, when the workflow is dissociated from the request then the approval status is set to null.
              RequestMLAUtil.getInstance().updateRequestApprovalStatus(woID, null);
          }

          // Follow-up to an approval decision; failures in it are logged separately from the level
          // handling above.
          FieldDiff req_approval_status = (FieldDiff) event.differingValues.get("approval_status");
          if (req_approval_status != null) {
              Boolean isApproved = MultiLevelApprovalUtil.approved.equals(req_approval_status.getNewValue());
              Boolean isDenied = MultiLevelApprovalUtil.denied.equals(req_approval_status.getNewValue());
              if (isApproved || isDenied) {
                  try {
                      boolean notifyReqOnRequestApprOrReject = NotificationUtil.getInstance()
                              .isNotificationEnabled("NotifyReqOnRequestApproveOrReject");
                      if (notifyReqOnRequestApprOrReject) {
                          // Prefer the approval updated in this request, if any.
                          JSONObject lastActionapproval = (JSONObject) apiRequest.getTransientValue("UPDATED_APPROVAL_OBJECT");
                          if (lastActionapproval == null) {
                              try {
                                  // Fall back to the last actioned approval of the request.
                                  lastActionapproval = RequestMLAUtil.getInstance().getLastActionedApprovalForRequest(woID);
                              } catch (Exception fallbackEx) {
                                  WF_LOGGER.logSevere("Failed to load fallback approval for NotifyReqOnRequestApproveOrReject; continuing with null approval:",
                                      fallbackEx, true);
                              }
                          }
                          RequestMLAUtil.getInstance().notifyReqWhenRequestApprOrRejected(woID, lastActionapproval);
                      }
                      // Approved: template flags decide whether selected tasks are created and
                      // whether non-dependent tasks are triggered through an internal bulk API
                      // call made as the system user.
                      if (isApproved) {
                          Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(templateID);
                          boolean triggerTasksIfApproved = templateRow.getBoolean("TRIGGERTASKONAPPROVE");
                          boolean createTasksIfApproved = templateRow.getBoolean("CREATE_AFTER_APPROVAL");
                          if (createTasksIfApproved) {
                              TemplateTaskReqUtils.getInstance().createSelTasksAfterApproval(woID, templateID);
                          }
                          if (triggerTasksIfApproved) {
                              ArrayList<Long> taskIds = TaskUtil.getInstance()
                                      .getAllNonDependentModuleTaskIds(woID, "request");
                              InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(
                                              "requests/" + woID + "/tasks/trigger", EntityOperation.UPDATE,
                                              taskIds.toArray(new Long[taskIds.size()]), null
                                      )
                                      .setConvenienceOperation("trigger")
                                      .setUserId(ServiceDeskUtil.getInstance().getSystemUser())
                                      .setFromClient(true)
                                      .buildAndInvoke();
                          }
                          // Assigning the technician from the next approvers or approver group at the time of approval.
                          boolean assignTechIfApproved = RequestMLAUtil.getInstance().isAutoAssignTechnician(woID, woNewBean);
                          /** If the technician is assigned for this request by approvers, then dissociate the markedTechnician */
                          if(assignTechIfApproved && !woNewBean.isNull("technician")) {
                              WorkOrderOperationUtil.getInstance().deleteMarkedTechnicianForRequest(woID);
                          }
                          /* When an approved request is moved to the open status with stop timer enabled,
                           * the timer start is recorded in the request history.*/
                          String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();
                          // With the stop-timer setting true, a non-workflow approval and a status
                          // change to Open, a STARTTIMER history row is added as the system user.
                          FieldDiff statusDiff = (FieldDiff) event.differingValues.get("status");
                          Long openStatusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
                          if(!isWorkFlowApproval && "true".equals(stopTimerConfig) && statusDiff != null && openStatusID.equals(statusDiff.getNewValue())){
                              DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                              Long createdTime = new Long(System.currentTimeMillis());/** No I18N */
                              Row historyRow = new Row("WorkOrderHistory");/** No I18N */
                              historyRow.set("WORKORDERID", woID);/** No I18N */
                              historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());/** No I18N */
                              historyRow.set("OPERATION", "STARTTIMER");/** No I18N */
                              historyRow.set("OPERATIONTIME", createdTime);/** No I18N */
                              historyRow.set("DESCRIPTION", "System, Open");/** No I18N */
                              historyDO.addRow(historyRow);
                              DataAccessUtil.getInstance().add(historyDO);
                          }
                      }
                      // Denied: the auto-close time on denial is set unless the status is a
                      // completed one other than Resolved. Example: a Resolved request is not in
                      // the list once Resolved is removed from it, so it still gets the auto-close
                      // time.
                      if (isDenied && !isWorkFlowApproval) {
                          ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
                          Long resolvedID = StatusUtil.getInstance().getStatusID("Resolved", null);
                          completedStatusIds.remove(resolvedID);
                          Long requestStatus = woNewBean.getStatusID();
                          if (!completedStatusIds.contains(requestStatus)) {
                              RequestMLAUtil.getInstance().setAutoCloseTimeOnDenial(woID);
                          }
                      }
                  } catch (Exception e) {
                      WF_LOGGER.logSevere("Exception during NotifyReqOnRequestApproveOrReject:", e, true);
                  }
              }
          }
      } catch (Exception e) {
          WF_LOGGER.logSevere("Exception during handlePostProcessForApproval Flow", e, true);
      }
  }

  /**
   * Keeps CI request counts in line with association and status, only when CMDB is enabled. CI IDs
   * come from the bean when given, otherwise from the DataObject's WorkOrderToCI table. Pending to
   * non-pending decrements the old CIs; pending to pending with a changed association moves the
   * count from old to new; non-pending to pending increments the new CIs; non-pending to
   * non-pending changes nothing.
   */
  private void handlePostCIChanges(Long woID, EntityEvent event, WorkOrderTransientObject woTransObj)
      throws Exception {
    if (hdSdUtil.isCMDBEnabled()) {
      DataObject oldDataObject = woTransObj.getOldDataObject();
      DataObject newDataObject = woTransObj.getDataObjectOfEntity();
      WorkOrder oldWOBean = woTransObj.getOldWOBean();
      WorkOrder woBean = (WorkOrder) event.new_beanobj;
      Long newStatusID = woBean.getStatusID();
      Long[] newCIs = null;
      Long[] oldCIs = null;
      if (woBean.getConfItems() != null) {
        newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDsfromBean(woBean);
      } else {
        if (newDataObject.containsTable("WorkOrderToCI")) {
          newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(newDataObject);
        }
      }
      if (oldWOBean.getConfItems() != null) {
        oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDsfromBean(oldWOBean);
      } else {
        if (oldDataObject.containsTable("WorkOrderToCI")) {
          oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(oldDataObject);
        }
      }
      Boolean isNewStatusPending = hdSdUtil.getIsPending(newStatusID);
      Boolean isCIAssociationChanged = (Boolean)WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
      Boolean isOldStatusPending = hdSdUtil.getIsPending(oldWOBean.getStatusID());
      if (isOldStatusPending && !isNewStatusPending) {
        if (oldCIs != null && oldCIs.length > 0) {
          HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
        }
      } else {
        if (isOldStatusPending && isNewStatusPending) {
          if (isCIAssociationChanged) {
            if (oldCIs != null && oldCIs.length > 0) {
              HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
            }
            if (newCIs != null && newCIs.length > 0) {
              HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
            }
          }
        } else if (!isOldStatusPending && isNewStatusPending) {
          if (newCIs != null && newCIs.length > 0) {
            HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
          }
        }
      }
    }
  }

  /**
   * Sends the update notifications. Outside reply flows it covers group change, requester edits,
   * requester and OBO updates, group members, technician assignment, cancel requests, cancellation
   * and service SLA changes; for replies only reopening notices are sent.
   */
  private void sendNotificationsForUpdate(
      Long woID, WorkOrder woNewBean, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj)
      throws Exception {
    logger.log(Level.FINE, "Inside sendNotificationsForUpdate method");
    WorkOrder oldWOBean = woTransObj.getOldWOBean();
    DataObject oldDO = woTransObj.getOldDataObject();
    Long newGroupID = woNewBean.getGroupID();
    if (woTransObj.getIsFromReqReply() == false) {
      // A move to a new group notifies the queue technicians; a failure is logged and written to
      // the error log instead of stopping the update.
      if (newGroupID != null && !newGroupID.equals(oldWOBean.getGroupID())) {
        try {
          WorkOrderAPIUtil.getInstance()
              .sendNotificationUsingAPI(
                  null, null, woNewBean.getId(), null, "QueueReqTechNotify", woNewBean);
        } catch (Exception ex) {
          String msg =
              "Exception while trying to send notification to group members, when a new request is added to the group";
          logSevereMessage(this, msg);
          ex.printStackTrace();
          try {
            hdSdUtil.populateErrorLog("Helpdesk", msg, "");
          } catch (Exception se) {
            logSevereMessage(
                this,
                "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.");
            se.printStackTrace();
          }
        }
      }
      ArrayList workorderList = new ArrayList();
      workorderList.add(woID);
      Long templateID = woNewBean.getTemplateID();
      Boolean isCatalog = woNewBean.getIsServiceRequest();
      HashMap<String, Object> updatedDiffData = new HashMap<String, Object>();
      updatedDiffData.put("statusComments", woNewBean.getStatusChangeComments());
      updatedDiffData.put("updateReason", woNewBean.getUpdateReason());
      Long loggedInUserID = event.request.userId;
      // A requester edit, not made by the system user nor by the active editor, notifies the
      // technician when that e-mail is enabled.
      if ((loggedInUserID != null)
          && !hdSdUtil.isSystemUserInAPI()
          && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(loggedInUserID))
          && !super.isActiveEditor(
              woNewBean.getEditorID(), woNewBean.getEditingStatus(), loggedInUserID)) {
        if (woUtil.checkNotifyEnabled("Technician_RequesterEdit", "E-Mail")) {
          Long ownerID = woNewBean.getTechnicianID();
          WorkOrderAPIUtil.getInstance()
              .sendNotificationUsingAPI(
                  null,
                  getUpdatedRequestPropertiesMap(
                      oldDO, woDO, woID, ownerID, templateID, isCatalog, updatedDiffData),
                  woNewBean.getId(),
                  woNewBean.getTechnicianID(),
                  "Technician_RequesterEdit",
                  woNewBean);
        }
      }
      Long status = woNewBean.getStatusID();
      // The requester update is skipped under an MSP license when the status is null, or is
      // Resolved with the RequestResolved e-mail enabled; under an SCP license it is also skipped
      // when close without notification applies.
      if ((!ServiceDeskUtil.isMSPLicense())
          || (status != null
              && (!status.equals(hdSdUtil.getStatusID("Resolved"))
                  || !woUtil.checkNotifyEnabled("RequestResolved", "E-Mail")))) {
        if ((!ServiceDeskUtil.isSCPLicense()) || (!isCloseWithoutNotifEnabled(woNewBean))) {
          Long requesterID = woNewBean.getRequesterID();
          WorkOrderAPIUtil.getInstance()
              .sendNotificationUsingAPI(
                  null,
                  getUpdatedRequestPropertiesMap(
                      oldDO, woDO, woID, requesterID, templateID, isCatalog, updatedDiffData),
                  woNewBean.getId(),
                  requesterID,
                  "RequesterUpdate",
                  woNewBean);
          if (ServiceDeskUtil.isSCPLicense()) {
            woUtil.notifySalesRep(woID, "SalesRepUpdate");
          }
          Long oboID = woNewBean.getOBOUserId();
          if (oboID != null) {
            WorkOrderAPIUtil.getInstance()
                .sendNotificationUsingAPI(
                    null,
                    getUpdatedRequestPropertiesMap(
                        oldDO, woDO, woID, oboID, templateID, isCatalog, updatedDiffData),
                    woNewBean.getId(),
                    oboID,
                    "RequesterUpdate",
                    woNewBean);
          }
        }
        // Group members receive EditQueueReqTechNotify, carrying the change summary when one could
        // be built.
        if (newGroupID != null) {
          try {
            HashMap<String, Object> newUpdatedDiffData =
                getUpdatedRequestPropertiesMap(
                    oldDO, woDO, woID, null, templateID, isCatalog, updatedDiffData);
            if (newUpdatedDiffData.get("UPDATED_REQUEST_PROPERTIES") != null) {
              ArrayList woIds = new ArrayList();
              woIds.add(woID);
              WorkOrderAPIUtil.getInstance()
                  .sendNotificationUsingAPI(
                      null,
                      newUpdatedDiffData,
                      woIds,
                      null,
                      "EditQueueReqTechNotify",
                      null);
            } else {
              ArrayList woIds = new ArrayList();
              woIds.add(woID);
              WorkOrderAPIUtil.getInstance()
                  .sendNotificationUsingAPI(
                      null, null, woIds, null, "EditQueueReqTechNotify", null);
            }
          } catch (Exception ex) {
            String msg =
                "Exception while trying to send notification to group members, when request is updated in the group";
            logSevereMessage(this, msg);
            ex.printStackTrace();
            try {
              hdSdUtil.populateErrorLog("Helpdesk", msg, "");
            } catch (Exception se) {
              String semsg =
                  "Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.";
              logSevereMessage(this, semsg);
              se.printStackTrace();
            }
          }
        }
      }
      Long newTechID = woNewBean.getTechnicianID();
      Long oldTechID = oldWOBean.getTechnicianID();
      // A new technician or an auto-assignment notifies the technician; the requester is told only
      // about a new technician.
      if ((newTechID != null && !newTechID.equals(oldTechID))
          || (woTransObj.getIsTechAssignedByTAA())) {
        logInfoMessage(this, "Going to trigger Tech assign notification :: " + newTechID);
        WorkOrderAPIUtil.getInstance()
            .sendNotificationUsingAPI(null, null, woID, newTechID, "Technician", woNewBean);
      }
      if (newTechID != null && !newTechID.equals(oldTechID)) {
        WorkOrderAPIUtil.getInstance()
            .sendNotificationUsingAPI(
                null, null, woID, woNewBean.getRequesterID(), "RequestAssignReqrNotify", woNewBean);
      }
      // Cancel and cancellation notices go to the OBO user when set, otherwise to the requester.
      Long requesterIdToNotify = woNewBean.getOBOUserId();
      if (requesterIdToNotify == null) {
        requesterIdToNotify = woNewBean.getRequesterID();
      }
      boolean cancelRequested = woNewBean.getIsCancelRequested();
      boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
      // The cancel request mails are triggered only for the cancel request/revoke
      // requesting action, not for a status change.
      if ((cancelRequested != cancelRequestedOld)
          && Objects.equals(woNewBean.getStatusID(), oldWOBean.getStatusID())) {
        if (newTechID != null) {
          WorkOrderAPIUtil.getInstance()
              .sendNotificationUsingAPI(
                  null,
                  null,
                  woID,
                  newTechID,
                  cancelRequested ? "TechOnRequestingCancel" : "TechOnRevokeCancel",
                  woNewBean);
        }
        WorkOrderAPIUtil.getInstance()
            .sendNotificationUsingAPI(
                null,
                null,
                woID,
                requesterIdToNotify,
                cancelRequested ? "ReqOnRequestingCancel" : "ReqOnRevertCancel",
                woNewBean);
        WorkOrderAPIUtil.getInstance()
            .sendNotificationUsingAPI(
                null,
                null,
                woID,
                null,
                cancelRequested ? "RequestingForCancelAll" : "RevertCancelRequestAll",
                woNewBean);
      }
      // A move to Cancelled notifies the technician if any, the requester side and the
      // technicians.
      if (!Objects.equals(woNewBean.getStatusID(), oldWOBean.getStatusID())
          && (woNewBean.getStatusID().equals(hdSdUtil.getStatusID("Cancelled")))) {
        if (newTechID != null) {
          WorkOrderAPIUtil.getInstance()
              .sendNotificationUsingAPI(null, null, woID, newTechID, "TechOnCancelled", woNewBean);
        }
        WorkOrderAPIUtil.getInstance()
            .sendNotificationUsingAPI(
                null, null, woID, requesterIdToNotify, "ReqOnCancelled", woNewBean);
        WorkOrderAPIUtil.getInstance()
            .sendNotificationUsingAPI(null, null, woID, null, "TechsOnRequestCancelled", woNewBean);
      }

      // Service SLA notices need no template change, a given service_sla and a new non-null value;
      // the sla_update_comments text travels as SLAChangeComments.
      if (!woTransObj.getIsTemplateChanged()) {
        if (woNewBean.isUserGivenField("service_sla") && (woNewBean.getServiceSLAId() != null) && (!woNewBean.getServiceSLAId().equals(oldWOBean.getServiceSLAId()))) {
          Map<String, Object> inputData = new HashMap<String, Object>(1);
          inputData.put("SLAChangeComments", woNewBean.optString("sla_update_comments"));
          WorkOrderAPIUtil.getInstance()
                  .sendNotificationUsingAPI(null, inputData, woID, woNewBean.getRequesterID(), "ServiceSLAUpdate_Requester", woNewBean);
          WorkOrderAPIUtil.getInstance()
                  .sendNotificationUsingAPI(null, inputData, woID, newTechID, "ServiceSLAUpdate_Technician", woNewBean);
        }
      }
    } else {
      // Reply flow: only a change to a pending status notifies. A pending stop-clock old status,
      // or Resolved when the caller is the system user or not a requester, sends RequestReOpened;
      // a non-pending old status notifies the technician (Technician if newly assigned) or,
      // without one, the group with a localized reopen note.
      Long oldStatusID = oldWOBean.getStatusID();
      Long newStatusID = woNewBean.getStatusID();
      if (oldStatusID != null && !oldStatusID.equals(newStatusID) && hdSdUtil.getIsPending(newStatusID)) {
        Long technicianId = woNewBean.getTechnicianID();
        if ((hdSdUtil.getIsPending(oldStatusID) && hdSdUtil.getStatusStopClock(oldStatusID))
                || (oldStatusID.equals(hdSdUtil.getStatusID("Resolved")) && (hdSdUtil.isSystemUserInAPI() || !hdSdUtil.isLoggedInUserRequester()))) {
          WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getWorkOrderID(), technicianId, "RequestReOpened", woNewBean);
        } else if (!hdSdUtil.getIsPending(oldStatusID)) {
          if (technicianId != null) {
            if(woTransObj.getIsTechnicianChanged()) {
              WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getWorkOrderID(), technicianId, "Technician", woNewBean);
            }
            else {
              WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woNewBean.getWorkOrderID(), technicianId, "RequestReOpened", woNewBean);
            }
          } else {
            Long userId = event.request.userId;
            if (userId == null) {
              userId = (Long) ServiceDeskUtil.getInstance().getSystemUser();
            }
            Locale locale =
                (Locale) ResourcesUtil.getInstance().getLocale(userId);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            ArrayList woIds = new ArrayList();
            woIds.add(woNewBean.getWorkOrderID());
            WorkOrderAPIUtil.getInstance()
                    .sendNotificationUsingAPI(
                            null,
                            null,
                            woIds,
                            null,
                            "EditQueueReqTechNotify",
                            woNewBean,
                            bnd.getString("sdp.group.notification.reopen.technician.info"));
          }
        }
      }
    }
  }

  /**
   * Explicit nulls for assets and configuration items become empty arrays and a null resolution
   * becomes empty content, so later stages receive empty values for keys the caller sent.
   */
  public void handleNullValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
    if (woNewBean.has("assets") && woNewBean.getAssets() == null) {
      woNewBean.setAssets(new JSONArray());
    }
    if (woNewBean.has("configuration_items") && woNewBean.getConfItems() == null) {
      woNewBean.setConfItems(new JSONArray());
    }

    if (woNewBean.has("resolution") && woNewBean.getResolution() == null) {
      woNewBean.setResolutionContent("");
    }
  }

  /**
   * Restores core fields the update omitted (status, template, requester) and limits what
   * requesters may change: a requester who is neither an MSP account manager nor the system user
   * cannot change the requester and only moves the site when it is valid for them. A service SLA
   * omitted with the same template is kept.
   */
  public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
    logger.log(Level.INFO, "Inside resetToOldValuesInBean method");
    if (woNewBean.getStatusID() == null) {
      woNewBean.setStatusID(woOldBean.getStatusID());
    }
    if (woNewBean.getTemplateID() == null) {
      woNewBean.setTemplateID(woOldBean.getTemplateID());
    }
    if (woNewBean.getRequesterID() == null) {
      woNewBean.setRequesterID(woOldBean.getRequesterID());
    }
    Long loggedInUserID = APIContext.getLoggedInUserId();
    Boolean isRequester = !hdSdUtil.isTechnicianCheck(loggedInUserID);
    ServiceDeskUtil.getInstance();
    boolean isMSP = ServiceDeskUtil.isMSPLicense();
    boolean isAccMngr = false;
    if (isMSP) {
      isAccMngr = ServiceDeskUtil.getInstance()
              .isUserContainsRole("SDAccountManager", loggedInUserID);
    }
    if (isRequester && !(isMSP && isAccMngr) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {

      // String.valueOf compares the IDs null-safely: two nulls both give "null" and count as
      // equal.
      if (!String.valueOf(woNewBean.getSiteID()).equals(String.valueOf(woOldBean.getSiteID()))) {
        boolean canValidateSite = true;
        // A site equal to the template's site that the user did not give is accepted without
        // validation.
        Long templateSite = getTemplateSite(woNewBean.getTemplateID());
        if (templateSite != null && templateSite.equals(woNewBean.getSiteID()) && !woNewBean.isUserGivenField("site")) {
          canValidateSite = false;
        }
        if (canValidateSite) {
          boolean isValidSite = WorkOrderAPIUtil.getInstance().isValidSiteForRequester(woNewBean);
          if (!isValidSite) {
            woNewBean.setSiteID(woOldBean.getSiteID());
          }
        }
      }
      if (!String.valueOf(woNewBean.getRequesterID())
          .equals(String.valueOf(woOldBean.getRequesterID()))) {
        woNewBean.setRequesterID(woOldBean.getRequesterID());
      }
    }
    // Keeps the old service SLA only when the caller did not send service_sla and the template
    // stays the same.
    if(woOldBean.getServiceSLAId() != null
            && woNewBean.getServiceSLAId() == null
            && !woNewBean.isUserGivenField("service_sla")
            && woNewBean.getTemplateID().equals(woOldBean.getTemplateID())) {
            woNewBean.setServiceSLAId(woOldBean.getServiceSLAId());
    }
  }

  /**
   * Overload without an internal event and without field-label localisation.
   */
  public JSONObject updateStatusForRequest(
      Long workOrderId,
      Long loggedUserID,
      Long statusID,
      WorkOrder woBean,
      Boolean skipAuthorization,
      HashMap transientMap)
      throws Exception {

    return this.updateStatusForRequest(workOrderId, loggedUserID,statusID,woBean, skipAuthorization,transientMap,null, false);
  }

  /**
   * Overload with an internal event and without field-label localisation.
   */
  public JSONObject updateStatusForRequest(
          Long workOrderId,
          Long loggedUserID,
          Long statusID,
          WorkOrder woBean,
          Boolean skipAuthorization,
          HashMap transientMap,
          EntityInternalEvent entityInternalEvent)
          throws Exception {

    return this.updateStatusForRequest(workOrderId, loggedUserID,statusID,woBean, skipAuthorization,transientMap,entityInternalEvent, false);
  }


  /**
   * Updates only a request's status through an internal API call and condenses the response into
   * JSON with operation_status and, on failure, message, status_code and fields. A requester other
   * than the system user closing a request uses the close convenience operation; SEND_APPROVAL
   * events skip the template mandatory-field check.
   */
  public JSONObject updateStatusForRequest(
      Long workOrderId,
      Long loggedUserID,
      Long statusID,
      WorkOrder woBean,
      Boolean skipAuthorization,
      HashMap transientMap,
      EntityInternalEvent entityInternalEvent,
      Boolean replaceI18NvaluesForFields)
      throws Exception {

    if (woBean == null) {
      // A missing bean is created empty, so only the ID and status are sent.
      woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
    }
    woBean.setId(workOrderId);
    woBean.setStatusID(statusID);
    String convenienceOperationName = null;
    if (loggedUserID != null
        && !loggedUserID.equals(hdSdUtil.getSystemUser())) {
      if ("Requester".equals(hdSdUtil.getUserType(loggedUserID))) {
        if (statusID.equals(hdSdUtil.getStatusID("Closed"))) {
          convenienceOperationName = WOConvenienceOperations.CLOSE.getURLString();
        }
      }
    }
    transientMap = WorkFlowRuleUtil.setInternalEventInTransientObject(entityInternalEvent, transientMap);
    if((entityInternalEvent != null) && (entityInternalEvent.equals(WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL))){
      WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
      woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
      transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
    }
    APIRequest apiRequest =
        SDPAPIUtil.invokeAPICall(
            "request",
            workOrderId,
            EntityOperation.UPDATE,
            woBean,
            null,
            convenienceOperationName,
            skipAuthorization,
            loggedUserID,
            true,
            transientMap);
    JSONObject outputJson = new JSONObject();
    if (apiRequest.er.getMessages() != null) {
      List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
      // Every message writes the same keys, so the last message decides. Example: a success
      // followed by an error leaves the error's type in operation_status.
      for (EntityMessages msg : responseMsgs) {
        if (MessageType.SUCCESS == msg.getFinalStatus()
            || MessageType.INFO == msg.getFinalStatus()) {
          outputJson.put("operation_status", MessageType.SUCCESS.name().toLowerCase());
          // A cached request-details bean is refreshed with the updated data.
          if(RequestMLAUtil.getInstance().isRequestDetailsBeanCached(workOrderId)){
            //Updating the cached request details object with latest data
            RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean((WorkOrder) apiRequest.er.getData());
          }
        } else {
          JSONObject errMessage = msg.getMessagesJSON(EntityOperation.UPDATE, false);
            logger.log(
                Level.SEVERE,
                "Request Status Update Failed by the following Response : {0}",
                errMessage);
            JSONArray messageArray = (JSONArray) errMessage.get("messages");
            if (messageArray.length() > 0) {
              JSONObject messageJson = (JSONObject) messageArray.get(0);
              outputJson.put("operation_status", (String) messageJson.opt("type"));
              outputJson.put("message", (String) messageJson.opt("message"));
              outputJson.put("status_code", (Integer) messageJson.opt("status_code"));
              if (messageJson.has("fields")) {
                JSONArray fields = (JSONArray) messageJson.get("fields");
                // With localisation on, failing field names are replaced by labels from the edit
                // template of the input bean; when no list comes back the raw names stay.
                if(replaceI18NvaluesForFields){
                  if(fields!=null && fields.length()>0 && apiRequest.inputData!=null){
                    WorkOrder outputBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
                    if(outputBean!=null && outputBean.length()>0 && outputBean.getTemplateID()!=null){
                      ArrayList fieldsArr = new ArrayList();
                      for(int i =0;i<fields.length();i++){
                        fieldsArr.add(fields.get(i));
                      }
                      JSONObject templateFields  = WOTemplateUtil.getInstance().getTemplateFieldsJSON(
                              outputBean.getTemplateID(),
                              loggedUserID,
                              "edit",
                              "Technician");
                      ArrayList<String> i18nedList = WorkOrderAPIUtil.getInstance().getI18nedListForFields(fieldsArr,templateFields,loggedUserID);
                      // Replacing non i18ned field array with i18ned one
                      if(i18nedList!=null) {
                        fields = new JSONArray(i18nedList);
                      }
                    }
                  }
                }
                outputJson.put("fields", fields);
              }
          }
        }
      }
    }
    return outputJson;
  }

  /**
   * HASRESOLUTIONATTACHMENT is true only when the bean carries a resolution object with a
   * non-empty attachment list; every other bean, including one without a resolution, sets it
   * false.
   */
  private void handleRequestAttachments(WorkOrder woBean, DataObject woDO) throws Exception {
    // detecting resolution attachment
    JSONObject resolObjOld = (JSONObject) woBean.optJSONObject("resolution");
    if (resolObjOld != null
        && resolObjOld.has("resolution_attachments")
        && woBean.getResolutionAttachments() != null
        && woBean.getResolutionAttachments().length() > 0) {
      woDO.set("WorkOrder", "HASRESOLUTIONATTACHMENT", Boolean.TRUE);
    } else {
      woDO.set("WorkOrder", "HASRESOLUTIONATTACHMENT", Boolean.FALSE);
    }
  }

  /**
   * A template change deletes the request's pending tasks before the inherited task handling runs.
   */
  @Override
  public void handleTaskOperations(
          Long woID, WorkOrder woNewBean, EntityEvent event, WorkOrderTransientObject woTransObj)
          throws Exception {
    if (woTransObj.getIsTemplateChanged()) {
      WorkOrderUtil.getInstance().deletePendingRequestTasks(woID);
    }
    super.handleTaskOperations(woID, woNewBean, event, woTransObj);
  }

  /**
   * Builds an HTML summary of the changes between two DataObjects for notification mail, localized
   * for the recipient (or the default US bundle when userID is null) and filtered for requesters.
   * It returns a copy of updateDiffData with UPDATED_REQUEST_PROPERTIES added; if any step throws,
   * the copy comes back without that key, which callers test for.
   */
  public HashMap<String, Object> getUpdatedRequestPropertiesMap(
      DataObject oldDObj,
      DataObject newDObj,
      Long woID,
      Long userID,
      Long templateID,
      Boolean isCatalog,
      HashMap<String, Object> updateDiffData)
      throws Exception {
    // Shallow copy, so the added key does not reach the caller's map.
    HashMap<String, Object> diffData = (HashMap<String, Object>) updateDiffData.clone();
    XSSEncoder xssEncoder = XSSEncoder.getInstance();
    WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
    StringBuilder sb = new StringBuilder();
    SDResourceBundle bnd = null;
    String userType = null;
    Boolean isDelete = false;
    Boolean isInsert = false;
    HashMap tempNameToDBName = WorkOrderUtil.getInstance().getTempNameToDBName();
    ArrayList<String> excludedFields = getExcludedFieldsInHistory();
    try {
      // The diff lists row operations; changed column indices are 1-based, hence the minus one
      // when reading the column list.
      DataObject diffDobj = oldDObj.diff(newDObj);
      if (userID != null) {
        userType = ServiceDeskUtil.getInstance().getUserType(userID);
        bnd = new SDResourceBundle(userID);
      } else {
        bnd = SDResourceBundle.getDefaultUSLocaleResourceBundle();
      }
      String userName = ServiceDeskUtil.getInstance().getUserNameFromAPIContext();
      if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
        userName = IAMEncoder.encodeHTML(userName);
      }
      sb.append(bnd.getString("request.updated_by", new Object[] {userName}));
      sb.append("<br>"); // No I18N
      List actionList = diffDobj.getOperations();
      for (int i = 0; i < actionList.size(); i++) {
        ActionInfo ai = (ActionInfo) actionList.get(i);
        Row modifiedRow = (Row) ai.getValue();
        List changedIndices = modifiedRow.getChangedColumnIndices();
        List columnList = modifiedRow.getColumns();
        // A resolution change is reported as a single line without values.
        if (modifiedRow.getTableName().equals("RequestResolution")) {
          sb.append(bnd.getString("sdp.request.resolution.modified"));
          sb.append("<br>");
        }
        else {
          // For technician recipients, a workflow association or dissociation is reported by the
          // flow's name and the row's columns are skipped; without flow data the columns are
          // listed as usual.
          if (modifiedRow.getTableName().equals("WorkOrderToFlowInstance") && "Technician".equals(userType)) {
            Long newFlowId = (Long) modifiedRow.get("FLOW_ID");
            Long oldFlowId = (Long) modifiedRow.getOriginalValue("FLOW_ID");
            if (!oldDObj.containsTable("WorkOrderToFlowInstance") && newDObj.containsTable("WorkOrderToFlowInstance") || newFlowId == null) {
                Long flowId = null;
                StringBuilder message = new StringBuilder();
                if (newFlowId == null) {
                    flowId = oldFlowId;
                    message.append(bnd.getString("workflow.dissociated"));
                } else {
                    flowId = newFlowId;
                    message.append(bnd.getString("workflow.associated"));
                }
                JSONObject flowData = FlowBuilderUtil.getFlowBuilderPartialData(flowId);
                if (flowData != null) {
                    sb.append(message + " - " + flowData.getString("name"));
                    sb.append("<br>");
                    continue;
                }
            }
          }
          if(changedIndices != null) {
          for (int j = 0; j < changedIndices.size(); j++) {
            Integer changedColumn = (Integer) changedIndices.get(j);
            String colName = (String) columnList.get(changedColumn.intValue() - 1);
            if (userType != null
                && userType.equals("Requester")
                && getExcludedFieldsForRequesters().contains(colName)) {
              continue;
            }
            Object currentValue = modifiedRow.get(changedColumn.intValue());
            Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());
            if (modifiedRow.getTableName().equals("WorkOrderToDescription")
                && colName.equals("FULLDESCRIPTION")) {
              sb.append(bnd.getString("sdp.request.description.modified"));
              sb.append("<br>");
            } else if (!(modifiedRow.getTableName().equals("WorkOrder_Queue"))
                || colName.equals("QUEUEID")) {
              if (!colName.equals("DESCRIPTION")
                  && !colName.equals("FULLDESCRIPTION")
                  && !colName.equals("EDITING_STATUS")
                  && !colName.equals("SERVICESLA_ASSOCIATION")) {
                String fieldName =
                    (String)
                        RequestHistoryUtils.getInstance().getFieldName(bnd, colName, null);
                String toBeChecked = colName;
                if (tempNameToDBName.containsKey(colName)) {
                  toBeChecked = (String) tempNameToDBName.get(colName);
                }
                // For requesters a field is hidden when it is not in the template's requester
                // field set and is either a system default field or a UDF, checked by its dynamic
                // name; cost columns appear only when the ServiceCost setting allows Requesters.
                if (userType != null && userType.equals("Requester")) {
                  if (colName.indexOf("UDF") >= 0) {
                    if (isCatalog) {
                      toBeChecked = WorkOrderUtil.getInstance().getUDFDynamiclName(fieldName, templateID);
                    } else {
                      toBeChecked = WorkOrderUtil.getInstance().getUDFDynamiclName(fieldName, null);
                    }
                  }
                  String templateName =
                      (String)
                          WOTemplateUtil.getInstance()
                              .getTemplateName(new Long(templateID.longValue()));
                  Set templateFieldSet =
                      WOTemplateUtil.getInstance().getTemplateFieldSet(templateName, userType);
                  if (!templateFieldSet.contains(toBeChecked)) {
                    if (ServiceCatalogUtil.getInstance()
                        .checkSystemDefaultFieldNames(toBeChecked.toLowerCase())
                        || colName.indexOf("UDF") >= 0) {
                      continue;
                    }
                  }
                  if (colName.equals("TOTAL_COST") || colName.equals("SERVICE_COST")) {
                    String userTypeAllowedToView =
                        (String)
                            GlobalConfigUtil.getInstance()
                                .getGlobalConfigValue("UserTypesToView", "ServiceCost");
                    if (!"Requesters".equals(userTypeAllowedToView)) {
                      continue;
                    }
                  }
                }
                // Empty strings become null, and for time columns 0 also becomes null, so unset
                // times resolve to no value.
                oldValue = oldValue != null && !"".equals(oldValue) ? oldValue.toString() : null;
                currentValue =
                    currentValue != null && !"".equals(currentValue)
                        ? currentValue.toString()
                        : null;
                if (colName.equals("DUEBYTIME")
                    || colName.equals("FR_DUETIME")
                    || colName.equals("OPERATIONTIME")
                    || colName.equals("ASSIGNEDTIME")
                    || colName.equals("CREATEDTIME")
                    || colName.equals("STARTTIME")
                    || colName.equals("COMPLETEDTIME")
                    || colName.equals("RESOLVEDTIME")
                    || colName.equals("LAST_TECH_UPDATE")
                    || colName.startsWith("UDF_DATE")
                    || colName.startsWith("GUDF_DATE")
                    || "RESPONDEDTIME".equalsIgnoreCase(colName)
                    || "OLA_DUETIME".equalsIgnoreCase(colName)) {
                  oldValue =
                      oldValue != null && !"0".equals(oldValue) ? oldValue.toString() : null;
                  currentValue =
                      currentValue != null && !"0".equals(currentValue)
                          ? currentValue.toString()
                          : null;
                }
                String oldFieldValue =
                    WorkOrderUtil.getInstance()
                        .resolveColumnValue(
                            bnd, colName, modifiedRow.getTableName(), oldValue, null, userID);
                String newFieldValue =
                    WorkOrderUtil.getInstance()
                        .resolveColumnValue(
                            bnd, colName, modifiedRow.getTableName(), currentValue, null, userID);
                // UDF dates are formatted and flow IDs replaced by flow names; values equal to the
                // localized none text are left as they are, and FLOW_INSTANCE_ID is never listed.
                if (colName.indexOf("UDF_DATE") >= 0) {
                  if (!bnd.getString("sdp.admin.requesterDef.none")
                      .equalsIgnoreCase(newFieldValue)) {
                    newFieldValue =
                        WorkOrderUtil.getInstance().resolveUDFDateValue(bnd, newFieldValue);
                  }
                  if (!bnd.getString("sdp.admin.requesterDef.none")
                      .equalsIgnoreCase(oldFieldValue)) {
                    oldFieldValue =
                        WorkOrderUtil.getInstance().resolveUDFDateValue(bnd, oldFieldValue);
                  }
                } else if (colName.equals("flow_id".toUpperCase())) {
                  if (!bnd.getString("sdp.admin.requesterDef.none")
                      .equalsIgnoreCase(oldFieldValue)) {
                    JSONObject flowData =
                        FlowBuilderUtil.getFlowBuilderPartialData(Long.parseLong(oldFieldValue));
                    if (flowData != null) {
                      oldFieldValue = flowData.getString("name");
                    }
                  }
                  if (!bnd.getString("sdp.admin.requesterDef.none")
                      .equalsIgnoreCase(newFieldValue)) {
                    JSONObject flowData =
                        FlowBuilderUtil.getFlowBuilderPartialData(Long.parseLong(newFieldValue));
                    if (flowData != null) {
                      newFieldValue = flowData.getString("name");
                    }
                  }
                } else if (colName.equals("FLOW_INSTANCE_ID")) {
                  continue;
                }
                // The catalog flag is shown as a switch between the incident and service request
                // labels.
                if ("IS_CATALOG_TEMPLATE".equals(colName)) {
                  if ("true".equalsIgnoreCase(newFieldValue)) {
                    newFieldValue =
                        bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
                    oldFieldValue = bnd.getString("sdp.requests.view.incidentrequest");
                  } else {
                    newFieldValue = bnd.getString("sdp.requests.view.incidentrequest");
                    oldFieldValue =
                        bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest");
                  }
                }
                // Rows from multi-select UDF tables are skipped here because those fields are
                // compared separately below.
                boolean isUDFMultiSelectTable = false;
                ArrayList<String> multiSelectTables = RequestUDFUtil.getInstance()
                        .getTablesforConfig("current_multi_select_tables", true, false);
                if(multiSelectTables.contains(modifiedRow.getOriginalTableName())) {
                  isUDFMultiSelectTable = true;
                }
                // Excluded columns and changes between empty and none are left out.
                if (!excludedFields.contains(colName) && !skipEmptyUpdates(oldFieldValue, newFieldValue, bnd) && !isUDFMultiSelectTable) {
                  sb.append(
                      bnd.getString(
                          "sdp.requests.history.modified",
                          new Object[] {
                            xssEncoder.encodeHTML(fieldName),
                            xssEncoder.encodeHTML(oldFieldValue),
                            xssEncoder.encodeHTML(newFieldValue)
                          }));
                  sb.append("<br>");
                }
              }
            }
          }
          }
        }
      }
      // Multi-select UDFs are compared field by field; for requesters only those in the template
      // field set count. Values are joined with semicolons and an empty list shows the none text;
      // an error is wrapped in a RuntimeException, which the outer catch handles by leaving the
      // summary out.
      Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
      Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(holder);
      if (templateID != null && userType != null && userType.equals("Requester")) {
        String templateName = WOTemplateUtil.getInstance().getTemplateName(templateID);
        Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName, userType);
        udfFieldsMap =
            udfFieldsMap.entrySet().stream()
                .filter(entry -> templateFieldSet.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }
      SDResourceBundle finalBnd = bnd;
      udfFieldsMap.entrySet().stream()
          .filter((entry) -> entry.getValue().isCollection())
          .forEach(
              (entry) -> {
                // Multi-select UDF values are kept in separate tables, so they are compared separately.
                try {
                  ArrayList<String> oldList = new ArrayList<>(), newList = new ArrayList<>();
                  Field field = entry.getValue();
                  if (RequestUDFUtil.getInstance()
                      .getDiffForMultiSelect(field, oldDObj, newDObj, oldList, newList)) {
                    sb.append(
                        finalBnd.getString(
                            "sdp.requests.history.modified",
                            new Object[] {
                              xssEncoder.encodeHTML(field.getDisplayValue()),
                              xssEncoder.encodeHTML(
                                  oldList.size() == 0
                                      ? finalBnd.getString("sdp.admin.requesterDef.none")
                                      : String.join(";", oldList)),
                              xssEncoder.encodeHTML(
                                  newList.size() == 0
                                      ? finalBnd.getString("sdp.admin.requesterDef.none")
                                      : String.join(";", newList))
                            }));
                    sb.append("<br>"); // No i18n
                  }
                } catch (Exception e) {
                  logger.log(
                      Level.SEVERE,
                      "Error occurred while populating the history for the field {0}",
                      new Object[] {entry.getKey()});
                  throw new RuntimeException(e);
                }
              });
      // A group being added or removed appears as an insert or delete of the queue row, detected
      // by the operation's text prefix; the first such operation ends the search.
      for (int i = 0; i < actionList.size(); i++) {
        String listvalue = actionList.get(i).toString();
        isDelete = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
        isInsert = listvalue.startsWith("<INSERT><WorkOrder_Queue_PK");
        if (isDelete || isInsert) {
          break;
        }
      }
      if (isDelete) {
        String fieldName =
            (String) RequestHistoryUtils.getInstance().getFieldName(bnd, "QUEUEID", null);
        Long oldGroupID =
            oldDObj.containsTable("WorkOrder_Queue")
                ? (Long) oldDObj.getFirstValue("WorkOrder_Queue", "QUEUEID")
                : null;
        // The group's display name is resolved from the old or new DataObject's queue row, with
        // None on the other side.
        String oldFieldValue =
            (String) woUtil.resolveColumnValue(bnd, "QUEUEID", oldGroupID.toString(), null);
        sb.append(
            bnd.getString(
                "sdp.requests.history.modified",
                new Object[] {
                  xssEncoder.encodeHTML(fieldName), xssEncoder.encodeHTML(oldFieldValue), "None"
                }));
        sb.append("<br>");
      }
      if (isInsert) {
        String fieldName =
            (String) RequestHistoryUtils.getInstance().getFieldName(bnd, "QUEUEID", null);
        Long newGroupID =
            newDObj.containsTable("WorkOrder_Queue")
                ? (Long) newDObj.getFirstValue("WorkOrder_Queue", "QUEUEID")
                : null;
        String newFieldValue =
            (String) woUtil.resolveColumnValue(bnd, "QUEUEID", newGroupID.toString(), null);
        sb.append(
            bnd.getString(
                "sdp.requests.history.modified",
                new Object[] {
                  xssEncoder.encodeHTML(fieldName), "None", xssEncoder.encodeHTML(newFieldValue)
                }));
        sb.append("<br>");
      }
      // Non-empty status comments and update reason are appended after the field changes.
      if (diffData.get("statusComments") != null
          && !diffData.get("statusComments").toString().isEmpty()) {
        sb.append(
            bnd.getString("sdp.request.statusChange.comment")
                + ": "
                + xssEncoder.encodeHTML(diffData.get("statusComments").toString()));
        sb.append("<br>");
      }
      if (diffData.get("updateReason") != null && !diffData.get("updateReason").toString().isEmpty()) {
        sb.append(
            bnd.getString("sdp.request.edit.reason")
                + ": "
                + xssEncoder.encodeHTML(diffData.get("updateReason").toString()));
        sb.append("<br>");
      }
      diffData.put("UPDATED_REQUEST_PROPERTIES", sb.toString());
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception occured while constructing update diff :::", e);
    }
    return diffData;
  }

  /**
   * Columns that never appear in update summaries; a fresh list is built on each call.
   */
  public ArrayList<String> getExcludedFieldsInHistory() throws Exception {
    ArrayList<String> excludedFieldsList = new ArrayList<String>();
    excludedFieldsList.add("ACTUAL_SLA_RESOLUTION_TIME");
    excludedFieldsList.add("ACTUAL_SLA_RESPONSE_TIME");
    excludedFieldsList.add("LAST_TECH_UPDATE");
    excludedFieldsList.add("REOPENEDTIME");
    excludedFieldsList.add("COMPLETEDTIME");
    excludedFieldsList.add("RESOLVEDTIME");
    excludedFieldsList.add("HASRESOLUTIONATTACHMENT");
    excludedFieldsList.add("ASSIGNEDTIME");
    excludedFieldsList.add("CLOSEACCEPTED");
    excludedFieldsList.add("HASATTACHMENT");
    excludedFieldsList.add("CURRENT_TRANSITION_ID");
    excludedFieldsList.add("RECOMMEND_TEMPLATEID");
    excludedFieldsList.add("TIMESPENTONREQ");
    excludedFieldsList.add("OLAID");
    excludedFieldsList.add("ONHOLDTIME");
    excludedFieldsList.add("TOTALUNASSIGNEDTIME");
    excludedFieldsList.add("AGEAFTERVIOLATION");
    excludedFieldsList.add("AGEAFTERSLARESPONSEVIOLATION");
    excludedFieldsList.add("APPLIED_OPERATIONAL_HOURS");
    return excludedFieldsList;
  }

  /**
   * Further columns hidden from requester recipients only.
   */
  public ArrayList<String> getExcludedFieldsForRequesters() throws Exception {
    ArrayList<String> excludedFieldsList = new ArrayList<String>();
    excludedFieldsList.add("ISFCR");
    excludedFieldsList.add("CLOSURECOMMENTS");
    excludedFieldsList.add("CLOSE_COMMENTS");
    excludedFieldsList.add("CLOSURECODEID");
    excludedFieldsList.add("AUTOCLOSETIME");
    excludedFieldsList.add("OLA_DUETIME");
    excludedFieldsList.add("OLA_STATUS");
    excludedFieldsList.add("FLOW_INSTANCE_ID");
    excludedFieldsList.add("flow_id".toUpperCase());
    return excludedFieldsList;
  }

  /**
   * When FCR was unmarked in a reply, adds an FCR history row at the given time with the localized
   * note, owned by the current user if a requester and otherwise by the system user.
   */
  public void updateHistoryRowWrtReplyFlow(
      DataObject historyDO, Long historyOperTime, Boolean isFCRUnmarked, Long woID)
      throws Exception {
    if (isFCRUnmarked) {
      Long userId = SDPAPIUtil.getCurrentUser();
      Locale locale = (Locale) ResourcesUtil.getInstance().getLocale(userId);
      SDResourceBundle bnd = new SDResourceBundle(locale);
      Long operationUserId =
          hdSdUtil.isLoggedInUserRequester() ? userId : hdSdUtil.getSystemUser();
      Row historyRow =
          WorkOrderAPIUtil.getInstance()
              .createWOHistoryRow(
                  woID,
                  operationUserId,
                  "FCR",
                  historyOperTime,
                  (bnd.getString("sdp.requests.viewrequest.fcrunmarked")));
      historyDO.addRow(historyRow);
    }
  }

  /**
   * True when both values are empty or the none text in any combination. Example: old "" and new
   * none is skipped, while old "" and new "High" is reported.
   */
  private Boolean skipEmptyUpdates(
      String oldFieldValue, String newFieldValue, SDResourceBundle bnd) throws Exception {

    Boolean canSkip = false;
    canSkip = ("".equals(oldFieldValue) && "".equals(newFieldValue));
    canSkip = canSkip ||
        "".equals(oldFieldValue) && bnd.getString("sdp.admin.requesterDef.none").equals(newFieldValue);
    canSkip = canSkip ||
        "".equals(newFieldValue) && bnd.getString("sdp.admin.requesterDef.none").equals(oldFieldValue);
    canSkip = canSkip ||
        bnd.getString("sdp.admin.requesterDef.none").equals(newFieldValue)
            && bnd.getString("sdp.admin.requesterDef.none").equals(oldFieldValue);
    return canSkip;
  }

  /**
   * For requesters other than the system user, a changed OBO user sets the site: the template's
   * site if any, else the OBO user's site, else the requester's; a site of -1 is stored as null.
   */
  public void setPreDefaultValuesForUpdate(WorkOrder newBean, WorkOrder oldBean) throws Exception {
    Boolean isRequester = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester"); /*NOI18N*/
    Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
    if (isRequester && !isSystemUser) {
      Long templateSite = getTemplateSite(newBean.getTemplateID());
      Long oboUserID = newBean.getOBOUserId();
      Long oldOboUserID = oldBean.getOBOUserId();
      boolean oboUserIdChanged = !Objects.equals(oboUserID, oldOboUserID);
      if(oboUserIdChanged) {
        if (templateSite != null) {
          newBean.setSiteID(templateSite);
        } else {
          if (oboUserID != null) {
            Long oboSiteId = ServiceDeskUtil.getInstance().getUserSite(oboUserID);
            oboSiteId = oboSiteId.equals(-1L) ? null : oboSiteId;
            newBean.setSiteID(oboSiteId);
          } else {
            Long requesterSite =
                ServiceDeskUtil.getInstance().getUserSite(newBean.getRequesterID());
            requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
            newBean.setSiteID(requesterSite);
          }
        }
      }
    }
  }
}
