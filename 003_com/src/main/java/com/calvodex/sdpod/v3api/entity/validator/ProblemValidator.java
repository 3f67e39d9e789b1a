/*
 * Validates and normalises problem records sent through the v3 API before they are written.
 * validateAndPreProcess runs first: it either checks a closure-action request on its own or fills
 * the default template and site before calling the parent. validate then runs the parent checks,
 * field authorisation on updates and, if those pass, the problem-specific checks in a fixed order.
 * Those checks cover dates, closing, category/subcategory/item, site/group/technician, template
 * tasks and solutions. They read the field diff, where a null diff means an add, and they may
 * rewrite ids on the bean or store validated task ids as a request transient value.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Problem validator built on the templating validator; the entity given to the constructor is
 * passed straight to the parent.
 */
public class ProblemValidator extends TemplatingEntityValidator {
	private static final Logger LOGGER = Logger.getLogger(ProblemValidator.class.getName());
	/**
	 * Set by validateAndSetSGT on every call before use, so it holds the shared HdServiceDeskUtil
	 * instance rather than per-request state.
	 */
	private HdServiceDeskUtil hdSdUtil = null;

	public ProblemValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Handles the closure action convenience operation, otherwise fills default
	 * template and site on add before the common pre-processing.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		LOGGER.log(Level.FINE, "INSIDE validateand pre processor in problem validator");
		try {
			// The closure action convenience operation only needs its own validation
			if ("closure_action".equals(APIContext.getAPIRequest().convenienceOperationName)) {
				validateClosureAction(APIContext.getAPIRequest());
			} else {
				// Defaults are filled only on add and only for keys missing from the raw input
				// JSON, so an explicit null in the input is not replaced.
				if (APIContext.getAPIRequest().operation == EntityOperation.ADD) {
					if (APIContext.getAPIRequest().inputData.getInputJSON().getJSONObject("problem").has("template") == false) {
						newBean.put("template",
								TemplateUtil.getDefaultTemplate(Entity.getByName("problem_template"),
										"problem"));
					}
					// This runs after the template default above because the site is copied from
					// the chosen template's module bean via getTemplateID.
					if (APIContext.getAPIRequest().inputData.getInputJSON().getJSONObject("problem").has("site")==false&&ServiceDeskUtil.getInstance().isSiteEnabled()) {
						newBean.put("site", (Object) TemplateUtil.getTemplateBean("problem", ((Problem) newBean).getTemplateID())
								.getModuleBean().get("site"));
					}
				}
				// A site id of -1 is turned into JSON null so the record is stored without a site.
				Long siteId = ((Problem) newBean).getSiteID();
				if (siteId != null && siteId.equals(-1L)) {
					newBean.put("site", JSONObject.NULL);
				}

				super.validateAndPreProcess(oldBean, newBean);
			}
		} catch (SDPAPIException sdpApiEx) {
			throw sdpApiEx;
		} catch (Exception e) {
			throw e;
		}

	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// The parent result is kept, but on updates the authorisation pass below still runs even
		// when the parent returned false.
		boolean ret = super.validate(diff, currentBean, apiRequest);

		if (apiRequest.operation == com.calvodex.sdpod.v3api.EntityOperation.UPDATE
				&& apiRequest.requestPolicy.skipBasicValidation == false) {
			// The list is copied because UDF fields from the first UDF holder are appended and the
			// shared field list must not change.
			List<Field> fields = new ArrayList<Field>(EntityFields.getFields(entity));
			List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
			if (udfHolders != null && udfHolders.isEmpty() == false) {
				fields.addAll(UDFValueHandler.getDynamicFields(udfHolders.get(0)).values());
			}
			// Only fields absent from the diff are checked here, which covers fields the caller
			// did not send in the update.
			for (Field field : fields) {
				if (diff.containsKey(field.getName()) == false) {
					doFieldAuthorizationCheck(field, apiRequest.operation, currentBean, apiRequest);
				}
			}
		}
		if (ret == false) {
			return ret;
		}
		// Problem-specific checks run only after the generic validation succeeded.
		invokePreDBInputValidations(diff, currentBean, apiRequest);
		return ret;
	}
	
	public void fillUdfDefaultValues(EntityBeanObject bean) {
	}

	// Problem specific validations run before the data is written to the DB
	private void invokePreDBInputValidations(Map<String, FieldDiff> diff, EntityBeanObject newBean, APIRequest apiRequest)
			throws SDPAPIException, Exception {

		Problem probNewBean = (Problem) newBean;
		EventType eventType;
		// Callers pass a null diff for an add, so the diff doubles as the add/update switch for
		// every check below.
		if (diff == null) {
			eventType = EventType.ADD;
		} else {
			eventType = EventType.UPDATE;
		}
		// Order matters: the close check reads category, priority and similar fields before
		// validateAndSetCSI and validateAndSetSGT may rewrite or clear ids on the bean.
		validateDateFields(eventType, diff, probNewBean);
		validateCloseForProblem(eventType, diff, probNewBean, apiRequest);
		validateAndSetCSI(eventType, diff, probNewBean);

		validateAndSetSGT(eventType, diff, probNewBean);

		validateAndSetProblemTemplateTasks(eventType, diff, probNewBean, apiRequest);
		validateAddSolution(eventType, diff);
	}

	@Override
	public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
			throws Exception {
		super.fillPlaceHolders(oldBean, newBean, apiRequest);
		// On update a missing reported_time is taken from the stored record, so later date checks
		// always have a value.
		if (apiRequest.operation == EntityOperation.UPDATE && newBean.getDateTimeValue("reported_time") == null) {
			newBean.put("reported_time", oldBean.getDateTimeValue("reported_time"));

		}
	}

	private void validateDateFields(EventType eventType, Map<String, FieldDiff> diff, Problem bean)
			throws SDPAPIException {

		if (EventType.UPDATE.equals(eventType)) {
			// Dates are compared only when reported_time itself changed; for example reported 1000
			// and due by 900 fails with 80001, while closed 900 fails with 80000.
			if (diff.containsKey("reported_time")) {
				Long duebytime = bean.getDateTimeValue("due_by_time");
				Long closedtime = bean.getDateTimeValue("closed_time");
				Long reportedtime = bean.getDateTimeValue("reported_time");
				List<String> fields = new ArrayList<String>();
				fields.add("reported_time");
				if (duebytime != null && (duebytime < reportedtime)) {
					throw new SDPAPIException("apicodes.80001", 4001, fields);
				}
				if (closedtime != null && (closedtime < reportedtime)) {
					throw new SDPAPIException("apicodes.80000", 4001, fields);
				}
			}
		}
	}

	private void validateClosureAction(APIRequest apiRequest) throws Exception {
		// The current stored problem must already be in the Closed status; otherwise the request
		// fails with 10007 and a localised message.
		Problem problemBean = (Problem) apiRequest.inputData.getCurrentBeanObject();
		if (!problemBean.getStatusID().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
			throw new SDPAPIException(SDResourceBundle.getDefaultLocaleResourceBundle().getString("problem.closureaction.notclosed"), 10007);
		}
		JSONObject inputJson = apiRequest.inputData.getInputJSON();
		if (inputJson.has("closure_action")) {
			ArrayList<String> enabled_actions = ProblemAPIUtil.getInstance().getEnabledClosureActions();
			JSONArray actions = inputJson.getJSONArray("closure_action");
			String unAuth_names = "";
			for (int i = 0; i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				// Names are lowercased before matching; every name not in the enabled list is
				// joined, so "a" and "b" both failing gives "a,b" in the 4001 error.
				String name = action.optString("name").toLowerCase();
				if (!enabled_actions.contains(name)) {
					unAuth_names = unAuth_names.isEmpty() ? name : unAuth_names + "," + name;
				}
			}
			if (!unAuth_names.isEmpty()) {
				throw new SDPAPIException(4001, unAuth_names);
			}
		} else {
			// A closure-action request with no closure_action array is rejected outright.
			throw new SDPAPIException(4001);
		}
	}

	private void validateCloseForProblem(EventType eventType, Map<String, FieldDiff> diff, Problem newBean,
			APIRequest apiRequest) throws SDPAPIException, Exception {
		Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		if (EventType.ADD.equals(eventType)) {
			LOGGER.log(Level.FINE, "ADD EVENT");
			// On add any problem created directly as Closed must satisfy the closure mandatory
			// fields; closeAllowed also stamps the closed time.
			if (newBean.getStatusID().equals(closeID)) {
				LOGGER.log(Level.FINE, "ADD EVENT with close status, Checking Mandatory rules");
				closeAllowed(null, newBean, apiRequest);
				LOGGER.log(Level.FINE, "ADD EVENT with close status, Closure Rules Satisfied, Closing problem ");
			}
		} else {
			// On update the rules apply only when the status is in the diff and its new value is
			// Closed.
			if (diff.containsKey("status")) {
				Long newStatus = newBean.getStatusID();
				if (newStatus!=null && newStatus.equals(closeID)) {
					closeAllowed(diff, newBean, apiRequest);
				}
			}
		}
	}

	public void validateAndSetCSI(EventType eventType, Map<String, FieldDiff> diff, Problem newBean)
			throws SDPAPIException, Exception {
		Long oldCategoryId = null;
		Long oldSubCategoryId = null;
		Long oldItemId = null;
		if (diff != null) {
			// Old ids come from the diff only; a field absent from the diff keeps a null old id.
			oldCategoryId = (diff.containsKey("category") ? (Long) diff.get("category").getOldValue() : null);
			oldSubCategoryId = (diff.containsKey("subcategory") ? (Long) diff.get("subcategory").getOldValue() : null);
			oldItemId = (diff.containsKey("item") ? (Long) diff.get("item").getOldValue() : null);
		}
		// String.valueOf lets null ids compare as "null"; for example an absent old category
		// (null) against a current category 5 compares "null" with "5", so the block runs on
		// update whenever the bean has a category.
		if ((EventType.ADD.equals(eventType))
				|| (!String.valueOf(oldCategoryId).equals(String.valueOf(newBean.getCategoryID())))
				|| (!String.valueOf(oldSubCategoryId).equals(String.valueOf(newBean.getSubCategoryID())))
				|| (!String.valueOf(oldItemId).equals(String.valueOf(newBean.getItemID())))) {
			LOGGER.log(Level.FINE, "UPDATE EVENT inside validate event. ");

			if (newBean.getCategoryID() != null) {
				if (newBean.getSubCategoryID() != null) {
					JSONObject subCatJson = (JSONObject) newBean.opt("subcategory");
					Long subCategoryId = ProblemAPIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCatJson,
							newBean.getCategoryID(), oldSubCategoryId);
					Long itemId = null;
					// A subcategory is treated as given when this is an add or the diff names it;
					// only then does an unresolvable subcategory fail.
					boolean isSubCategoryInInputData = diff == null || diff.containsKey("subcategory");
					if ((subCategoryId == null && isSubCategoryInInputData
							&& newBean.getSubCategoryID() != null)) {
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,
								"subcategory");
					}
					// The resolved id replaces whatever the bean held, possibly with null when the
					// input was not given.
					newBean.setSubCategoryID(subCategoryId);
					if (newBean.getItemID() != null) {
						JSONObject itemJson = (JSONObject) newBean.opt("item");
						itemId = ProblemAPIUtil.getInstance().validateAndGetItemIdForAPI(itemJson,
								newBean.getCategoryID(), newBean.getSubCategoryID(), oldItemId);
						boolean isItemInInputData = diff == null
								|| diff.containsKey("item");
						if ((itemId == null && newBean.getItemID() != null && isItemInInputData)) {
							throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,
									"item");
						} else {
							newBean.setItemID(itemId);
						}
					}
				} else {
					// Without a subcategory an item is only allowed when it is unchanged from the
					// old item on update; otherwise the item is cleared.
					if (newBean.getItemID() != null && (EventType.ADD.equals(eventType)
							|| !newBean.getItemID().equals(oldItemId))) {
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,
								"item");
					}
					newBean.setItemID(null);
				}
			} else {
				// Without a category both subcategory and item must be empty or unchanged, and
				// both are then cleared.
				if (newBean.getSubCategoryID() != null && (EventType.ADD.equals(eventType)
						|| !newBean.getSubCategoryID().equals(oldSubCategoryId))) {
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,
							"subcategory");
				}
				if (newBean.getItemID() != null && (EventType.ADD.equals(eventType)
						|| !newBean.getItemID().equals(oldItemId))) {
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,
							"item");
				}
				newBean.setSubCategoryID(null);
				newBean.setItemID(null);
			}
		}
	}

	public void validateAndSetSGT(EventType eventType, Map<String, FieldDiff> diff, Problem newBean)
			throws SDPAPIException, Exception {
		hdSdUtil = HdServiceDeskUtil.getInstance();
		// A missing site is rejected for a restricted technician who is not the system user or
		// SDAdmin and lacks the role for records outside any site; this check runs on add or when
		// the site changed.
		if(diff==null || diff.containsKey("site")) {
			if ((newBean.getSiteID() == null) && !hdSdUtil.getSystemUser().equals(APIContext.getLoggedInUserId())
					&& !hdSdUtil.isUserContainsRole("SDAdmin", APIContext.getLoggedInUserId())
					&& hdSdUtil.isTechnicianCheck(APIContext.getLoggedInUserId())
					&& hdSdUtil.isRestrictedAccess("SDP_REQUEST", APIContext.getLoggedInUserId())
					&& !hdSdUtil.isUserContainsRole("ViewRequestsNotInAnySite",
							APIContext.getAPIRequest().userId)) {

				throw new SDPAPIException(4001, "site");
			}
		}
		// diff is null only on add, so the short-circuit on ADD keeps the containsKey calls from
		// running on a null map.
		if (EventType.ADD.equals(eventType) || (diff.containsKey("site")  || diff.containsKey("group") || diff.containsKey("technician") )) {
			Long oldGroupId = null;
			Long oldTechId = null;
			if (diff != null) {
				// JSONObject.NULL old values become null, and fields absent from the diff fall
				// back to the bean's current id so unchanged values are not treated as changes.
				oldGroupId = (diff.containsKey("group")
						? (Long) (diff.get("group").getOldValue() == JSONObject.NULL ? null
								: diff.get("group").getOldValue())
						: newBean.getGroupID());
				oldTechId = (diff.containsKey("technician")
						? (Long) (diff.get("technician").getOldValue() == JSONObject.NULL ? null
								: diff.get("technician").getOldValue())
						: newBean.getTechnicianID());
			}
			if (newBean.getGroupID() != null) {
				JSONObject groupJson = (JSONObject) newBean.opt("group");
				Long groupId = ProblemAPIUtil.getInstance().validateAndGetGroupId(groupJson, newBean.getSiteID(),
						oldGroupId);
				// An unresolvable group fails on add or when the id changed; otherwise it still
				// fails on update if the group was sent in the input.
				if (groupId == null) {
					if (EventType.ADD.equals(eventType) || !newBean.getGroupID().equals(oldGroupId)) {
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "group");
					} else {
						boolean isGroupInInputData = diff == null
								|| diff.containsKey("group");
						if (EventType.UPDATE.equals(eventType) && newBean.getGroupID() != null && isGroupInInputData) {
							throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "group");
						}
					}
				}
				// The resolved id is written back even when null, which clears a stored group that
				// no longer resolves and was not sent.
				newBean.setGroupID(groupId);
			}

			if (newBean.getTechnicianID() != null) {
				JSONObject techJson = (JSONObject) newBean.opt("technician");
				Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,
						newBean.getSiteID(), newBean.getGroupID());
				// On update, when only the technician changed, the technician is looked up again
				// without the group; if found, the group is cleared so the pair stays consistent.
				if (technicianId == null && EventType.UPDATE.equals(eventType)) {
					Boolean isGroupChanged = diff.containsKey("group");
					Boolean isTechChanged = diff.containsKey("technician");
					if (isGroupChanged != true && isTechChanged) {
						technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,
								newBean.getSiteID());
						if (technicianId != null) {
							newBean.setGroupID(null);
						}
					}
				}
				// Same rule as for the group: fail on add, on a changed id, or when the technician
				// was sent in an update.
				if (technicianId == null) {
					if (EventType.ADD.equals(eventType) || !newBean.getTechnicianID().equals(oldTechId)) {
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "technician");
					} else {
						boolean isTechInInputData = diff == null
								|| diff.containsKey("technician");
						if (EventType.UPDATE.equals(eventType) && newBean.getTechnicianID() != null && isTechInInputData) {
							throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003, "technician");
						}
					}
				}
				newBean.setTechnicianID(technicianId);
			}
		}
	}

	private ArrayList closeMandatoryFields() throws Exception {
		// The closure field names are cached per helpdesk; on a miss they are read from the
		// Form_Customizer rows marked mandatory for CloseProblem_Man.
		ArrayList arrayList = (java.util.ArrayList) CacheUtil.getFromCache("problem_closure_fields",
				MDHThreadLocal.getHelpdesk());
		if (arrayList == null) {
			ArrayList array = new ArrayList<>();
			Criteria closeMan = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.TRUE, 0,false);
			closeMan = closeMan.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),
					"CloseProblem_Man", 0,false));
			DataObject doClose = (DataObject) ResourcesUtil.getInstance().get("Form_Customizer", closeMan);
			if (doClose.containsTable("Form_Customizer")) {
				Iterator<Row> closeFields = doClose.getRows("Form_Customizer");
				while (closeFields.hasNext()) {
					Row field = closeFields.next();
					String fieldName = (String) field.get("FIELD_NAME");
					array.add(fieldName);
				}
			}
			ArrayList tableList = new ArrayList<>();
			tableList.add("Form_Customizer");
			arrayList = array;
			// The list is cached with Form_Customizer as its table list, and an empty list is
			// cached as well.
			CacheUtil.addToCache("problem_closure_fields", MDHThreadLocal.getHelpdesk(), arrayList, tableList);
		}
		return arrayList;
	}

	private void closeAllowed(Map<String, FieldDiff> diff, Problem newBean, APIRequest apiRequest) throws Exception {
		ArrayList<String> mandatoryList = new ArrayList<String>();
		// The permitted_fields transient value must have been set earlier in the request; it maps
		// field names to the layout fields the caller may see.
		Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest
				.getTransientValue("permitted_fields");
		ArrayList closeManFields = closeMandatoryFields();
		for (Iterator closefield = closeManFields.iterator(); closefield.hasNext();) {
			String getfield = (String) closefield.next();
			LayoutField layoutField = permittedFieldNameMap.get(getfield);
			// The first six cases fall through: if the field is not in the layout it is skipped,
			// otherwise it is checked like root_cause via getReferEntityID.
			switch (getfield) {
			case "category":
			case "subcategory":
			case "item":
			case "urgency":
			case "priority":
			case "impact":
				if (layoutField == null) {
					continue;
				}
			case "root_cause":
			case "impact_details":
			case "symptoms":
				if (newBean.getReferEntityID(getfield) == null) {
					mandatoryList.add(getfield);
				}
				break;
			case "associated_asset":
				if (layoutField != null && newBean.getAsset().length() == 0) {
					mandatoryList.add(getfield);
				}
				break;
			case "affected_service":
				if (layoutField != null && newBean.getServices().length() == 0) {
					mandatoryList.add(getfield);
				}
				break;
			case "configuration_items":
				if (layoutField != null && newBean.getCI().length() == 0) {
					mandatoryList.add(getfield);
				}
				break;
			case "resolution":
				if (newBean.getResolutionID() == null) {
					mandatoryList.add(getfield);
				}
				break;
			case "workaround":
				if (newBean.getWorkaroundID() == null) {
					mandatoryList.add(getfield);
				}
				break;
			case "worklog":
				boolean isWorkLogAdded = WorklogUtil.getInstance().isWorklogAddedForEntity("Problem",
						newBean.getProbelmID());
				if (!isWorkLogAdded) {
					// The missing worklog is reported under the key "worklogs", not the configured
					// field name "worklog".
					mandatoryList.add("worklogs");
				}
				break;
			// Tasks are mandatory-complete: any task linked to this problem that matches the
			// pending-task criteria makes closing fail.
			case "tasks":
				String taskTableName = "ProblemToTaskDetails";
				SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
				tsql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
				tsql.addSelectColumn(Column.getColumn(taskTableName, "PROBLEMID"));
				tsql.addSelectColumn(Column.getColumn(taskTableName, "TASKID"));
				Join jn = new Join("TaskDetails", taskTableName, new String[] { "TASKID" }, new String[] { "TASKID" },
						2);
				tsql.addJoin(jn);

				Criteria TaskproblemIdCrit = new Criteria(Column.getColumn(taskTableName, "PROBLEMID"),
						newBean.getProbelmID(), 0);
				Criteria pendingTaskCrit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
				tsql.setCriteria(TaskproblemIdCrit.and(pendingTaskCrit));
				DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
				if (tasksDO.containsTable("TaskDetails")) {
					mandatoryList.add(getfield);
				}
				break;
			default:
				// Only UDF columns are resolved; the column name is mapped through ColumnAliases
				// to its API name, which is the key used in udf_fields and the layout.
				if (getfield.startsWith("UDF_")) {
					SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					squery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
					squery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
					squery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
					squery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
					Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), getfield,
							0);
					Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),
							MDHSettings.getInstance().getDynamicTableName("Problem_Fields"), 0);

					squery.setCriteria(crit1.and(crit2));

					DataObject udfDO = DataAccessUtil.getInstance().get(squery);

					if (udfDO.containsTable("ColumnAliases")) {
						String beanUdfKeyname = (String) udfDO.getFirstValue("ColumnAliases", "API_NAME");
						layoutField = permittedFieldNameMap.get(beanUdfKeyname);
						if (layoutField != null) {
							// A UDF is missing when it is absent on add, or present but null on
							// either add or update.
							if ((!newBean.getJSONObject("udf_fields").has(beanUdfKeyname) && diff == null)
									|| (newBean.getJSONObject("udf_fields").has(beanUdfKeyname)
											&& newBean.getJSONObject("udf_fields").isNull(beanUdfKeyname))) {
								mandatoryList.add(beanUdfKeyname);
							}
						}
					}
				}
				break;
			}

		}
		// All missing fields are collected first so one 4003 error lists them together; the closed
		// time is set only when none are missing.
		if (mandatoryList.size() > 0) {
			throw new SDPAPIException("api.problem.close.failuremsg", 4003, mandatoryList);
		}
		newBean.setClosedTime(System.currentTimeMillis());
	}

	@SuppressWarnings("unchecked")
	private void validateAndSetProblemTemplateTasks(EventType event, Map<String, FieldDiff> diff, Problem problemBean,
			APIRequest request) throws SDPAPIException, Exception {

		// A template change without explicit task ids stores an empty list, so the old template's
		// tasks are not carried over.
		if ((diff != null) && diff.containsKey("template")
				&& problemBean.isUserGivenField("problem_template_task_ids") == false) {
			request.setTransientValue("problem_template_task_ids", new ArrayList<Long>());
			return;
		}
		if (problemBean.has("problem_template_task_ids")
				&& problemBean.isUserGivenField("problem_template_task_ids") == true) {
			JSONArray problemTemplateTasks = problemBean.getProblemTemplateTaskIds();
			if (problemTemplateTasks != null) {
				// Tasks are validated on add, or on update when the ids changed or an empty array
				// was sent.
				if ((event == EventType.ADD) || (event == EventType.UPDATE
						&& (diff.containsKey("problem_template_task_ids") || problemTemplateTasks.isEmpty()))) {

					HashSet templateTaskIdSetInDB = ProblemAPIUtil.getInstance()
							.getTemplateTasks(problemBean.getTemplateID().toString());
					// A template with no tasks accepts only an empty array; any task id then fails
					// with 4001.
					if (templateTaskIdSetInDB == null) {
						if (problemTemplateTasks.length() == 0) {
							request.setTransientValue("problem_template_task_ids", new ArrayList<Long>());
							return;
						}
						LOGGER.log(Level.SEVERE, "Invalid key. No tasks is configured for this template. Field : {0}",
								"problem_template_task_ids");
						throw new SDPAPIException(4001, "problem_template_task_ids");
					}
					HashSet inputTemplateTaskIdSet = new HashSet<>();
					if (problemTemplateTasks.length() > 0) {
						for (int taskIndex = 0; taskIndex < problemTemplateTasks.length(); taskIndex++) {
							JSONObject taskJSON = problemTemplateTasks.getJSONObject(taskIndex);
							Long taskID = taskJSON.getLong("id");
							// Duplicate ids in the input collapse into one entry, so [1, 1, 2]
							// becomes {1, 2}.
							if (inputTemplateTaskIdSet.contains(taskID) == false) {
								inputTemplateTaskIdSet.add(taskID);
							}
						}
					}

					// Every given id must belong to the template; for example template tasks {1,
					// 2} accept {2} but reject {2, 3}.
					if (templateTaskIdSetInDB.containsAll(inputTemplateTaskIdSet) == false) {
						LOGGER.log(Level.SEVERE,
								"Invalid value. Given tasks does not match with configured tasks for this template. Field : {0}",
								"problem_template_task_ids");
						throw new SDPAPIException(4001, "problem_template_task_ids");
					}
					// The validated ids are stored as a request transient value for later steps of
					// the same request.
					request.setTransientValue("problem_template_task_ids",
							new ArrayList<Long>(inputTemplateTaskIdSet));
				}
			}
		}
	}

	private void validateAddSolution(EventType eventType, Map<String, FieldDiff> diff)
			throws SDPAPIException, Exception {
		String[] solutionType = { "resolution", "workaround" };
		for (String soln : solutionType) {
			// JSONObject.NULL equals null, so an old value of JSONObject.NULL passes; any other
			// old value makes an update that touches resolution or workaround fail with 4001.
			if (EventType.UPDATE.equals(eventType) && diff.containsKey(soln)
					&& !diff.get(soln).getOldValue().equals(null)) {
				throw new SDPAPIException(4001, soln);
			}
		}
	}
}
