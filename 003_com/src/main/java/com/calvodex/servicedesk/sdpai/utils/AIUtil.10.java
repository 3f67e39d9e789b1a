package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	/**
	 * Any exception stops processing of the remaining operations, and the data object is logged
	 * for diagnosis.
	 */
	public static void deleteZiaNotification(DataObject dataObject) {
		try {
			List operations = dataObject.getOperations();

			for (Object obj : operations) {
				ActionInfo actinfo = (ActionInfo) obj;
				Row involvedRow = actinfo.getValue();

				// Only rows whose operation index is 2 are examined. Rows with any other index are
				// skipped.
				if (involvedRow.getOperationIndex() == 2) {

					String involvedTableName = involvedRow.getOriginalTableName();
					Long entityID = null;
					String module = null;
					boolean isZiaNotifPresent = false;
					Criteria criteria = null;
					ArrayList<Criteria> criteriaList = new ArrayList<>();

					if (involvedTableName.equals("WorkOrder")) {
						entityID = (Long) involvedRow.getLong("WORKORDERID");
						module = "Request";
						Boolean isParent = involvedRow.getBoolean("ISPARENT");
						// A null ISPARENT is treated like true, so nothing is removed for that
						// work order.
						if(isParent != null && isParent == false) {
							criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
									ZIAModuleMapper.getInstance().getZapIdsForEntity(module.toLowerCase(), entityID),
									8);
							// The parent cache decides whether a notification exists. The criteria
							// built above is only used when this lookup finds an entry.
							isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
							if(isZiaNotifPresent) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
							
							criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID,
									0);
							// A reopen prediction counts only if it appears in the unverified
							// reopen data object for this work order.
							isZiaNotifPresent = !(AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty());
							if (isZiaNotifPresent) {
								criteriaList.add(criteria);
							}}

					} else if (involvedTableName.equals("WorkOrderStates")) {
						entityID = (Long) involvedRow.getLong("WORKORDERID");
						module = "request";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						Long statusID = (Long) involvedRow.getLong("STATUSID");
						// For a state change, the approval notification is dropped only once the
						// new status is no longer pending.
						if (isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
							criteriaList.add(criteria);
							deleteApprovalNotificationFromParentCache(module, entityID);
						}
					} else if (involvedTableName.equals("ChangeDetails")) {

						entityID = (Long) involvedRow.getLong("CHANGEID");
						module = "change";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							// Status ids are looked up only after a cache hit, so unrelated
							// changes never trigger those lookups. The notification is cleared
							// only when the new status is Completed or Canceled in the Close
							// stage.
							Long statusID = (Long) involvedRow.getLong("WFSTATUSID");
							Long CLOSE_COMPLETED = ChangeAdminUtil.getInstance().getStatusId(
									ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
							Long CLOSE_CANCELLED = ChangeAdminUtil.getInstance().getStatusId(
									ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
							if (statusID.equals(CLOSE_COMPLETED) || statusID.equals(CLOSE_CANCELLED)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					} else if (involvedTableName.equals("ReleaseDetails")) {

						entityID = (Long) involvedRow.getLong("RELEASEID");
						module = "release";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							Long statusID = (Long) involvedRow.getLong("STATUSID");

							Long CLOSE_COMPLETED = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil
									.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed", true)
									.getId();
							Long CLOSE_CANCELED = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil
									.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled", true)
									.getId();
							if (statusID.equals(CLOSE_COMPLETED) || statusID.equals(CLOSE_CANCELED)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					} else if(involvedTableName.equals("PurchaseOrder")) {
						entityID = (Long) involvedRow.getLong("PURCHASEORDERID");
						module = "purchase_order";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							Long CLOSED_ID = POUtil.getInstance().getPOStatusId("closed");
							Long CANCELED_ID = POUtil.getInstance().getPOStatusId("canceled");
							Long statusID = (Long) involvedRow.getLong("STATUSID");
							if(statusID.equals(CLOSED_ID) || statusID.equals(CANCELED_ID)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					} else if(involvedTableName.equals("PurchaseRequest")) {
						entityID = (Long) involvedRow.getLong("REQUESTID");
						module = "purchase_request";
						criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"),
								ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entityID),
								8);
						isZiaNotifPresent = ((HashMap) (getApprovalParentCache().get(module.toLowerCase()))).get(entityID) != null;
						if (isZiaNotifPresent) {
							Long CLOSED_ID = POUtil.getInstance().getPOStatusId("closed");
							Long CANCELED_ID = POUtil.getInstance().getPOStatusId("canceled");
							Long statusID = (Long) involvedRow.getLong("STATUSID");
							if(statusID.equals(CLOSED_ID) || statusID.equals(CANCELED_ID)) {
								criteriaList.add(criteria);
								deleteApprovalNotificationFromParentCache(module, entityID);
							}
						}
					}
					// All criteria collected for this row are resolved to ZIDs, and the index rows
					// are deleted by ZID in one call. The loop then stops, so each call clears
					// notifications for at most one changed row. The parent cache entry was
					// already removed above, so if this delete throws, the error is only logged.
					if (!criteriaList.isEmpty()) {
						ArrayList<Long> zids = new ArrayList<>();
						for(Criteria crit : criteriaList) {
							DataObject dobj = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", crit);
							Iterator<Row> rows = dobj.getRows("ZIA_ApprovalPrediction");
							while(rows.hasNext()){
								zids.add(rows.next().getLong("ZID"));
							}
						}
						Criteria zidCriteria = new Criteria(Column.getColumn("ZIA_PREDICTION_INDEX", "ZID"), zids.toArray(), 8);
						ResourcesUtil.getInstance().delete(zidCriteria);
						JSONObject messageJson = new JSONObject();
						messageJson.put("entityid", entityID);
						messageJson.put("module", module);
						ArrayList<String> tech_list = new ArrayList<>();
						tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());
						sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted", tech_list);
						break;
					}
				}

			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed",
					ex);
			logger.log(Level.INFO, "dobj::{0}", dataObject);
		}
	}

	/**
	 * Returns an empty object when suggestion is not allowed, when any check below fails, or when
	 * an exception is raised. Callers must treat missing keys as "no recommendation".
	 */
	public static JSONObject getZiaRecommendation(Long woID) {

		JSONObject ziaRecommendationObj = new JSONObject();
		try {
			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setWorkOrder(woID);
			entity.setActionName("templateprediction");

			entity = ZIAAPIUtil.getZiaSuggestionScope(entity, true);
			JSONObject ziaObj = entity.getZiaScope();
			logger.log(Level.INFO, "ziaobj::{0}", ziaObj);
			Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
			Long ZiaSuggestedTemplate = null;
			if (canDoSuggestion) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));

				sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 2));
				sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
						new String[] { "WORKORDERID" }, 2));
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));

				DataObject woDO = ResourcesUtil.getInstance().get(sql);

				String subject = (String) woDO.getRow("WorkOrder").getString("TITLE");
				String desc = (String) woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
				Long oldTempId = (Long) woDO.getRow("WorkOrder").getLong("TEMPLATEID");
				Long recommendedTemplateId = (Long) woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
				Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();

				entity.setSubject(subject);
				entity.setContent(desc);
				boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
				Long templateID = null;
				// With remind-later set, the template comes from the first stored suggestion for
				// this work order. If the list is empty, getJSONObject(0) throws and the method
				// returns the empty object.
				if (isSetRemindLater) {
					JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=")
							.put("value", woID);
					JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
					APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null,
							true, false);
					JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
					JSONObject jsonobj = suggestArray.getJSONObject(0);
					templateID = jsonobj.getLong("template");
				}
				APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null,
						EntityOperation.ADD, entity, null, "templateprediction", null, false, false, false, false, null,
						false);
				entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD)
						.getJSONObject("ziaaction");

				// The suggestion is recorded only when the model returned a template. A null
				// template leaves the result empty.
				if (entity.getTemplate() != null) {
					ZIAWOSuggestion suggestion = (ZIAWOSuggestion) EntityBeanObject
							.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
					suggestion.setTemplate(entity.getTemplate());
					suggestion.setWorkorder(entity.getWorkOrder());
					ZIAAPIUtil.recordZiaSuggestion(suggestion);
					ZiaSuggestedTemplate = entity.getTemplate();
					logger.log(Level.INFO, "template prediction completed::{0}", ZiaSuggestedTemplate);
				}
				Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
				// Only templates present in the templates hash can be recommended.
				if (ZiaSuggestedTemplate != null && temptable.containsKey(ZiaSuggestedTemplate)) {
					// A template is recommended only if three things hold: the request still uses
					// the default template, the prediction differs from it, and no template has
					// been recommended yet. Otherwise the result stays empty.
					if (oldTempId.compareTo(defaultTemplate) == 0 && oldTempId.compareTo(ZiaSuggestedTemplate) != 0
							&& recommendedTemplateId == null) {
						Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
						// Remind-later is kept only while the prediction still matches the
						// template the user deferred. If the prediction changed, the remind-later
						// entry is cleared and the request is handled as if it were never set.
						if (isSetRemindLater) {
							if (ZiaSuggestedTemplate.equals(templateID)) {
								ziaRecommendationObj.put("isSetRemindLater", true);
							} else {
								isSetRemindLater = false;
								removeRemindLaterCache(woID, loggedInUserID);
							}
						}

						if (isSetRemindLater == false) {
							Long requesterID = (Long) woDO.getRow("WorkOrder").getLong("REQUESTERID");

							boolean canRecommendTemplate;
							// A requester who is the logged-in user is never offered the template.
							// A portal technician needs both roles listed. Any other requester
							// qualifies only when allowedToModifyRequest returns 1.
							if (loggedInUserID.equals(requesterID)) {
								canRecommendTemplate = false;
							} else if (MDHUsers.getInstance().isPortalTechnician(requesterID)) {
								String[] rolesToHave = { "CreateRequests", "ModifyRequests" };
								canRecommendTemplate = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave,
										requesterID, true);
							} else {
								canRecommendTemplate = HdServiceDeskUtil.getInstance()
										.allowedToModifyRequest(woID, "Requester", woDO, false).equals(1l);
							}
							ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
						}
						// The suggested template is returned in both cases, whether remind-later
						// is kept or not.
						ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting Zia Recommendation", e);
		}
		return ziaRecommendationObj;
	}

	public static void handleZiaCategoryPrediction(WorkOrder woBean) {
		try {
			// Prediction is skipped for native mobile requests, when the thread marks category
			// prediction as restricted, and when category prediction is disabled.
			if (!MDHThreadLocal.isRequestFromSDPMobileNative()
					&& MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") == null
							&& isZiaSuggestionEnabled("categoryprediction")) {
				// An existing zia_properties entry means prediction has already run for this bean,
				// so it is not repeated.
				if (!woBean.has("zia_properties")) {
					SDPAIEntity entity = (SDPAIEntity) EntityBeanObject
							.getNewBeanObject(Entity.getByName("zia_action"));
					entity.setSubject(woBean.getSubject());
					entity.setContent(woBean.getDescription());
					APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null,
							EntityOperation.ADD, entity, null, "categoryprediction", null, false, false, false, false,
							null, false);
					APIResult result = newRequest.result;
					entity = (SDPAIEntity) result.getResultJSON(EntityOperation.ADD)
							.getJSONObject("ziaaction");
					if (entity.getCategory() != null) {
						Long categoryID = entity.getCategory();
						JSONObject ziaPropObj = new JSONObject();
						JSONObject predictionObj = new JSONObject();
						JSONObject catObj = new JSONObject();
						catObj.put("id", categoryID);
						catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
						predictionObj.put("category", catObj);
						ziaPropObj.put("prediction", predictionObj);

						// The predicted category is always stored under "prediction". It is
						// applied to the bean, and listed in ziaAppliedList, only when no category
						// was set.
						if (woBean.getCategoryID() == null) {
							woBean.setCategoryID(categoryID);
							JSONArray ziaAppliedList = new JSONArray();
							ziaAppliedList.put(new JSONObject().put("category", categoryID));
							ziaPropObj.put("ziaAppliedList", ziaAppliedList);
						}
						woBean.put("zia_properties", ziaPropObj);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling Zia Category Prediction", e);
		}
	}

	/**
	 * For the create operation: WVCS by default, FASTTEXT on a 64-bit build
	 * unless the OS is Windows Server 2012.
	 * 
	 * Otherwise the algorithm is read from the AI properties: category_algorithm
	 * for category prediction, template_algorithm for everything else.
	 */
	public static String getAlgorithm(String operation, String action) throws Exception {
		if (operation.equalsIgnoreCase("create")) {
			String algorithm = "WVCS";
			// os.name is lowercased first, so the Windows Server 2012 check ignores case.
			if (SDDataManager.getInstance().getBuildArchitecture().equals("64")
					&& !System.getProperty("os.name").toLowerCase().contains("windows server 2012")) {
				algorithm = "FASTTEXT";
			}
			return algorithm;
		}
		if (action.equalsIgnoreCase("categoryprediction")) {
			return AIUtil.getAIProperty("category_algorithm");
		}

		return getAIProperty("template_algorithm");
	}

	/**
	 * Returns false, without consulting the suggestion scope, when no template is stored for the
	 * work order or when the supplied template id differs from the stored one.
	 */
	public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception {
		Long woID = inputObject.getLong("woID");
		String action = inputObject.getString("action");
		boolean internalCall = false;
		Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
		Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
		if (templateID != null) {
			// rejectedTempID is checked before ziaSuggestedTemplateId. When both are present, only
			// the rejected id is compared.
			if (inputObject.has("rejectedTempID")) {
				Long rejectedTemplate = inputObject.getLong("rejectedTempID");
				if (!templateID.equals(rejectedTemplate)) {
					logger.log(Level.INFO,
							"The rejected template ({0}) is different from the Zia predicted template ({1})",
							new Object[] { rejectedTemplate, templateID });
					return false;
				}
			} else if (inputObject.has("ziaSuggestedTemplateId")) {
				Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
				if (!templateID.equals(ziaSuggestedTemplate)) {
					logger.log(Level.INFO,
							"The request''s template ({0}) is different from the Zia predicted template ID ({1})",
							new Object[] { ziaSuggestedTemplate, templateID });
					return false;
				}
				// The scope check runs as an internal call only on the ziaSuggestedTemplateId
				// path. With a matching rejected id, or neither key present, it is not internal.
				internalCall = true;
			}

			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setActionName(action);
			entity.setWorkOrder(woID);

			entity = ZIAAPIUtil.getZiaSuggestionScope(entity, internalCall);
			JSONObject ziaObj = entity.getZiaScope();
			return ziaObj.getBoolean("canDoSuggestion");
		}
		logger.log(Level.INFO, "Zia has no template prediction for the request: {0}", woID);
		return false;
	}
}
