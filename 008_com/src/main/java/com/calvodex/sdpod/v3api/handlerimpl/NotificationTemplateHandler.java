/*
 * Serves the notification template entity of the v3 API: it sends some convenience operations
 * elsewhere before the default handler runs, adds to template metadata the placeholder variables
 * that a subject or content may use, and limits which templates a user may see, change or delete.
 * handleOperation passes the dollar-variable operations to the workflow rule helper of a module
 * and refuses metainfo to requesters before it hands off to the parent. getMetaInfoFor takes a
 * base variable list from getAllowedVariablesForModule and extends it for the content field only,
 * through addContentSpecificNotificationVariables. isAuthorized checks single templates by role
 * and type, and applyScopingRulesForSelectQuery narrows list queries by module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateHandler extends DefaultEntityHandler {
	
	/**
	 * Keys of every variable object built here: name is the placeholder text placed into a
	 * template and display_name is its localized label.
	 */
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "display_name";
	private static final String ALLOWED_VARIABLES = "allowed_variables";
	
	public NotificationTemplateHandler(Entity e) {
		super(e);
	}
	/**
	 * Only the two dollar-variable operations and metainfo get special handling. Every other
	 * operation, and a dollar-variable call whose input has no JSON, falls through to the parent
	 * handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if(apiRequest.convenienceOperationName!=null && (apiRequest.convenienceOperationName.equals("subject_dollar_variables") || apiRequest.convenienceOperationName.equals("content_dollar_variables"))) {
			InputData inputData = apiRequest.inputData;
			// A dollar-variable call with no input data at all fails with 4012, naming input_data.
			if (inputData == null) {
				throw new SDPAPIException(4012, "input_data");
			}

			JSONObject inputJson = inputData.getInputJSON();
			if (inputJson != null) {
				String module = inputJson.optString("module");
				// The module named in the input must have a workflow rule helper; an unknown or
				// empty module fails with 4001 on module.
				if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
					// When the call targets one stored template, that template is loaded first, so
					// a request naming a different module than the template's own is refused; for
					// example a template of module request queried with module change fails with
					// 4001.
					if (apiRequest.entityId != null) {
						NotificationTemplateBean obj = (NotificationTemplateBean) get(apiRequest);
						if (!module.equals(obj.getModuleName())) {
							throw new SDPAPIException(4001,
									"module");
						}
					}
					// The helper builds the whole result, and the parent handler is not reached on
					// this path.
					return WorkFlowRuleUtil.getInstance(module).get().handleDollarVariableOperation(apiRequest, apiRequest.convenienceOperationName, inputJson);
				}
				else {
					throw new SDPAPIException(4001, "module");
				}
			}
		}
		else if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("metainfo")){
			// A logged-in requester gets 4002 for metainfo; other users continue to the parent
			// handler.
			if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
				throw new SDPAPIException(4002);
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Starts from the parent metadata and, when the input names a module under for, adds
	 * allowed_variables to the content and subject field entries. With no input, no for value, or
	 * a module that yields no variables, the parent metadata is returned unchanged.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		if(inputData != null){
			JSONObject inputJson = inputData.getInputJSON();
			if(inputJson != null){
				String forModule = inputJson.optString("for");
				JSONArray allowedVariables  = getAllowedVariables(forModule);
				if(allowedVariables.length() > 0){
					// getJSONObject from org.json throws if fields or its content entry is absent,
					// so the parent metadata must carry both when variables exist.
					JSONObject contentJSON = metaInfo.getJSONObject("fields").getJSONObject("content");
					// Content gets the base list plus the extras from
					// addContentSpecificNotificationVariables. For change modules that method
					// works on a copy, so subject keeps only the base list. For modules other than
					// change and release, the same array object goes into both fields.
					contentJSON.put(ALLOWED_VARIABLES, addContentSpecificNotificationVariables(forModule,allowedVariables));
					JSONObject subjectJSON = metaInfo.getJSONObject("fields").getJSONObject("subject");
					subjectJSON.put(ALLOWED_VARIABLES, allowedVariables);
				}
			}
		}
		return metaInfo;
	}
    

    /**
     * Overridable instance hook over the static builder; getMetaInfoFor reads the list through
     * this method.
     */
    protected JSONArray getAllowedVariables(String forModule) throws Exception {
        return getAllowedVariablesForModule(forModule);
    }

    /** The variables offered for the module (getAllowedVariables without a handler, as the notification settings ask). */
    public static JSONArray getAllowedVariablesForModule(String forModule) throws Exception {
    	// The variables are added one by one, so their order in the array is the order shown to
    	// the client.
    	JSONArray allowedVariables = new JSONArray();
    	// Labels come from a bundle built for the logged-in user, so display names follow that
    	// user's locale.
    	SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
    	// A null or blank module returns the empty array, which makes getMetaInfoFor leave the
    	// metadata alone.
    	if(forModule ==null || forModule.trim().equals("")){
    		return allowedVariables;
    	}
    	// Request and BR, in any letter case, share the request list; they differ only at the
    	// service catalog block and at the end.
    	if(forModule.equalsIgnoreCase("Request") || forModule.equalsIgnoreCase("BR")){
    		JSONObject variableJSON = null;
    		String requesterMail = "$RequesterMail";
    		String requestURL = "$RequestLink";
    		
    		// With HTML notifications on, the link variable's name becomes an anchor whose href
    		// and text are both $RequestLink, so the inserted text renders as a link.
    		if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
    			requestURL = "<a href='$RequestLink'>$RequestLink</a>";
    		}
    		variableJSON = new JSONObject().put(NAME, "$RequestId").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.requestid"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$CreatedDate").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.createddate"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$DueByDate").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Title").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.title"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Description").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.desc"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Status").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.status"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$Priority").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.priority"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Mode").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.mode"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Level").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.level"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Category").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.category"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$SubCategory").put(DISPLAY_NAME, bnd.getString("sdp.common.subcategory"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Item").put(DISPLAY_NAME, bnd.getString("sdp.common.item"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Group").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.queue"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$RequesterName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.reqname"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$FirstName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.firstName"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$LastName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.LastName"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$MiddleName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.MiddleName"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, requesterMail).put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$RequesterMobile").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$RequesterPhone").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$RequesterDepartment").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Resolution").put(DISPLAY_NAME, bnd.getString("sdp.requests.viewrequest.resolution"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$SLAName").put(DISPLAY_NAME, bnd.getString("sdp.admin.sla.addsla.name"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, requestURL).put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$ProductName").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"));
    		allowedVariables.put(variableJSON);

    		variableJSON = new JSONObject().put(NAME, "$Technician").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.technician"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$RequestType").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.requesttype"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$DueResponseTime").put(DISPLAY_NAME, bnd.getString("sdp.request.details.responsetime"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$Site").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.site"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$siteDescription").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitedescription"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$siteAddress").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.siteaddress"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$siteCity").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitecity"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$sitePostalcode").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitepostalcode"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$OBOUserName").put(DISPLAY_NAME, bnd.getString("sdp.common.obouser"));
    		allowedVariables.put(variableJSON);
    		
    		// Cost variables and service additional fields are offered only for Request, not BR,
    		// and only when the ServiceCatalog module is enabled.
    		if(forModule.equalsIgnoreCase("Request") && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
    			variableJSON = new JSONObject().put(NAME, "$TotalCost").put(DISPLAY_NAME, bnd.getString("sdp.common.totalcost"));
        		allowedVariables.put(variableJSON);
        		variableJSON = new JSONObject().put(NAME, "$ServiceCost").put(DISPLAY_NAME, bnd.getString("sdp.scatalog.servicecost"));
        		allowedVariables.put(variableJSON);
        		variableJSON = new JSONObject().put(NAME, "$ResourceSummaryWithCost").put(DISPLAY_NAME, bnd.getString("sdp.scatalog.resource.details.withcost"));
        		allowedVariables.put(variableJSON);
        		variableJSON = new JSONObject().put(NAME, "$ResourceSummaryWithoutCost").put(DISPLAY_NAME, bnd.getString("sdp.scatalog.resource.details.withoutcost"));
        		allowedVariables.put(variableJSON);
        		// The bridge is loaded by class name through reflection on each call; a failure to
        		// load or create it propagates as an exception.
        		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
						.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
						.newInstance();
        		// The bridge returns a map from placeholder to label, given a label built from two
        		// bundle keys; each entry becomes one variable, in the HashMap's unspecified
        		// iteration order.
        		HashMap<String,String> serviceUdfFields = sdpBridge.getAllServiceUDFFields(bnd.getString("sdp.common.additionalfields", new String[]{bnd.getString("common.servicecatalog")}));
        		
        		for(Map.Entry<String,String> entry : serviceUdfFields.entrySet()) {
        			variableJSON = new JSONObject().put(NAME, entry.getKey()).put(DISPLAY_NAME, entry.getValue());
            		allowedVariables.put(variableJSON);
        		}
    		}
    		variableJSON = new JSONObject().put(NAME, "$Urgency").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.urgency"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Impact").put(DISPLAY_NAME, bnd.getString("sdp.problem.impact"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$ImpactDetails").put(DISPLAY_NAME, bnd.getString("sdp.problem.impactdetails"));
    		allowedVariables.put(variableJSON);
    		// The configuration item variable is offered only while the Assets module is enabled.
    		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
    			variableJSON = new JSONObject().put(NAME, "$CIName").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
    			allowedVariables.put(variableJSON);
    		}
    		variableJSON = new JSONObject().put(NAME, "$CreatedBy").put(DISPLAY_NAME, bnd.getString("sdp.requests.viewrequest.createdby"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$ITService").put(DISPLAY_NAME, bnd.getString("sdp.request.serviceaffected"));
    		allowedVariables.put(variableJSON);
    		// BR ends with the business rule name, while Request instead appends the user-defined
    		// fields of the single-value and multi-value work order tables.
    		if(forModule.equalsIgnoreCase("BR")) {
    			variableJSON = new JSONObject().put(NAME, "$BusinessRuleName").put(DISPLAY_NAME, bnd.getString("sdp.admin.brule.name"));
        		allowedVariables.put(variableJSON);
    		}
    		else {
				addAdditionalFieldsInMetaInfo("WorkOrder_Fields", allowedVariables);
				addAdditionalFieldsInMetaInfo("WorkOrder_Multi_Fields", allowedVariables);
    		}
    	}else if(forModule.equalsIgnoreCase("change") || forModule.equalsIgnoreCase("change_approval") || forModule.equalsIgnoreCase("change_status")){
    		JSONObject variableJSON = null;
    		
			variableJSON = new JSONObject().put(NAME, "$ChangeID").put(DISPLAY_NAME, bnd.getString("sdp.change.changeId"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$CreatedTime").put(DISPLAY_NAME, bnd.getString("sdp.change.createdtime"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$ScheduledStartTime").put(DISPLAY_NAME, bnd.getString("sdp.common.scheduledstarttime"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$ScheduledEndTime").put(DISPLAY_NAME, bnd.getString("sdp.tasks.ScheduledEndTime"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$CompletedTime").put(DISPLAY_NAME, bnd.getString("sdp.change.completedtime"));
			allowedVariables.put(variableJSON);
			
			variableJSON = new JSONObject().put(NAME, "$Title").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.title"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$Priority").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.priority"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Category").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.category"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$SubCategory").put(DISPLAY_NAME, bnd.getString("sdp.common.subcategory"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Item").put(DISPLAY_NAME, bnd.getString("sdp.common.item"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$ChangeType").put(DISPLAY_NAME, bnd.getString("sdp.home.globalview.changetype"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$Urgency").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.urgency"));
    		allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$Description").put(DISPLAY_NAME, bnd.getString("sdp.common.description"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$BackOut").put(DISPLAY_NAME, bnd.getString("sdp.change.backout"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Impact").put(DISPLAY_NAME, bnd.getString("sdp.change.impact"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$ImpactDesc").put(DISPLAY_NAME, bnd.getString("sdp.problem.impactdetails"));
    		allowedVariables.put(variableJSON);
    		
			variableJSON = new JSONObject().put(NAME, "$Site").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.site"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$siteDescription").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitedescription"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$siteAddress").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.siteaddress"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$siteCity").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitecity"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, "$sitePostalcode").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitepostalcode"));
			allowedVariables.put(variableJSON);
    		
    		variableJSON = new JSONObject().put(NAME, "$Group").put(DISPLAY_NAME, bnd.getString("sdp.common.queue"));
    		allowedVariables.put(variableJSON);

    		variableJSON = new JSONObject().put(NAME, "$StageName").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.stage"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$StatusName").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.status"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$RollOut").put(DISPLAY_NAME, bnd.getString("sdp.change.rollout"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$CheckList").put(DISPLAY_NAME, bnd.getString("sdp.change.checklist"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$SLAName").put(DISPLAY_NAME, bnd.getString("sdp.change.sla.slaName"));
    		allowedVariables.put(variableJSON);
    		variableJSON = new JSONObject().put(NAME, "$Review").put(DISPLAY_NAME, bnd.getString("sdp.change.review"));
    		allowedVariables.put(variableJSON);
    		
    		// Change additional fields come after the fixed variables and before the status-only
    		// ones.
    		addAdditionalFieldsInMetaInfo("Change_Fields", allowedVariables);
    		
    		// This match is case-sensitive, so Change_Status gets the shared change list but not
    		// these two status variables.
    		if("change_status".equals(forModule)){
    	    	allowedVariables.put(new JSONObject().put(NAME, "$StatusComments").put(DISPLAY_NAME, bnd.getString("sdp.change.statuscomments")));
    	    	allowedVariables.put(new JSONObject().put(NAME, "$StatusSetBy").put(DISPLAY_NAME, bnd.getString("sdp.change.statussetby")));
    		}
    	}

        else if (
    	    forModule.equalsIgnoreCase("release") || 
        	forModule.equalsIgnoreCase("release_approval") || 
        	forModule.equalsIgnoreCase("release_status")
        )  {
            // Release modules return the bridge's list directly instead of the local array. The
            // true flag is used here for the base list, while
            // addContentSpecificNotificationVariables asks with false.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
                .forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
                .newInstance();
			return sdpBridge.getReleaseVariables(APIContext.getLoggedInUserId(), forModule, true);
        }
    	// Any module not matched above yields the empty array.
    	return allowedVariables;
    	
    }
	
	/**
	 * Appends one variable per ColumnAliases row in the user-defined field data of the dynamic
	 * table mapped from the given table name. For example, a row with COLUMNNAME UDF_CHAR1 and
	 * ALIASNAME Location adds name $UDF_CHAR1 with display_name Location.
	 */
	private static void addAdditionalFieldsInMetaInfo(String tableName,JSONArray allowedVariables) throws Exception{
		if(allowedVariables == null){
			allowedVariables = new JSONArray();
		}
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(tableName));
		// Without a data object for the table, nothing is added.
		if(udfDO != null){
			Row udfRow = null;
			Iterator udfIter = udfDO.getRows("ColumnAliases");
			String columnName = null ,displayName = null;
			while(udfIter.hasNext()){
				udfRow = (Row)udfIter.next();
				columnName = (String) udfRow.get("COLUMNNAME");
				displayName = (String) udfRow.get("ALIASNAME");
				JSONObject variableJSON = new JSONObject().put(NAME, "$"+columnName).put(DISPLAY_NAME, displayName);
				allowedVariables.put(variableJSON);
			}
		}
		
	}

	
	/**
	 * Returns the variable list for the content field. getMetaInfoFor calls it only after a
	 * non-empty base list, so notifyFor is then a non-blank module name.
	 */
	public static JSONArray addContentSpecificNotificationVariables(String notifyFor,JSONArray allowedVariables) throws Exception {

		if(notifyFor.equalsIgnoreCase("change") || notifyFor.equalsIgnoreCase("change_approval") || notifyFor.equalsIgnoreCase("change_status")) {
			// The list is copied by serializing and parsing it, so these content-only additions
			// never reach the array that getMetaInfoFor also places on subject.
			allowedVariables = new JSONArray(allowedVariables.toString());
			JSONObject variableJSON = null;
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());

			String changeURL = "$ChangeLink";
			// As for requests, HTML notifications turn the change link variable into an anchor on
			// $ChangeLink.
			if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
				changeURL = "<a href='$ChangeLink'>$ChangeLink</a>";
			}
			variableJSON = new JSONObject().put(NAME, "$ReasonForChange").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.reasonforchange"));
			allowedVariables.put(variableJSON);
			variableJSON = new JSONObject().put(NAME, changeURL).put(DISPLAY_NAME, bnd.getString("sdp.admin.notification.change.link"));
			allowedVariables.put(variableJSON);
			
			variableJSON = new JSONObject().put(NAME, "$Downtime").put(DISPLAY_NAME, bnd.getString("sdp.change.downtime"));
			allowedVariables.put(variableJSON); 
			variableJSON = new JSONObject().put(NAME, "$ChangeRoles").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.allchangeroles"));
			allowedVariables.put(variableJSON);
			// The assets variable appears only while the Assets module is enabled.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				variableJSON = new JSONObject().put(NAME, "$Assets").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.asset"));
				allowedVariables.put(variableJSON);
			}
			variableJSON = new JSONObject().put(NAME, "$Services").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.serviceaffected"));
			allowedVariables.put(variableJSON);
			// Approval link and level are added only for an exact, case-sensitive change_approval.
			if("change_approval".equals(notifyFor)){
				variableJSON = new JSONObject().put(NAME, "$ApprovalLink").put(DISPLAY_NAME, bnd.getString("sdp.admin.notification.approvallink"));
				allowedVariables.put(variableJSON);
				variableJSON = new JSONObject().put(NAME, "$ApprovalLevel").put(DISPLAY_NAME, bnd.getString("common.approvallevel"));
				allowedVariables.put(variableJSON);
			}

			// The email signature goes to change and change_approval in any letter case, but not
			// to change_status.
			if(notifyFor.equalsIgnoreCase("change") || notifyFor.equalsIgnoreCase("change_approval")) {
				variableJSON = new JSONObject().put(NAME, "$EmailSignature").put(DISPLAY_NAME, bnd.getString("sdp.msp.notification.mailSignature"));
				allowedVariables.put(variableJSON);
			}
		}
		
		else if (
			notifyFor.equalsIgnoreCase("release") || 
			notifyFor.equalsIgnoreCase("release_approval") || 
			notifyFor.equalsIgnoreCase("release_status")
		)  {
			// Release modules ignore the passed list and return the bridge's content list, asked
			// for with the false flag.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
					.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl")
					.newInstance();
			return sdpBridge.getReleaseVariables(APIContext.getLoggedInUserId(), notifyFor, false);
		}
		// For change modules this is the extended copy; for every other module it is the caller's
		// array itself, unchanged.
		return allowedVariables;
	}
	 /**
	  * When the caller lists specific fields, type is added to them so that it is loaded with each
	  * template; isAuthorized reads type from the bean. A null or empty field list is left as it
	  * is.
	  */
	 @Override
	    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
	    List<String> requiredFields = input.getRequiredFields();
	    if (requiredFields!=null && requiredFields.size()>0 && !requiredFields.contains("type")) {
	    	// The caller's list is changed in place and then set back on the input.
	    	requiredFields.add("type");
	    	input.setFieldsRequired(requiredFields);
	    }
		super.addSelectColumnsToSelectQuery(query, input);
	}
	 
	 
	 /**
	  * Returns true without checks when the request policy skips authorization or the system user
	  * is calling the API. Otherwise the parent check must pass first.
	  */
	 @Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if(!apiRequest.requestPolicy.skipAuthorization && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){
		 if(!super.isAuthorized(info, definedRoles, eob, apiRequest)){
			 return false;
		 }
		 // Upload and images operations, and fields that refer to the attachment entity, also need
		 // the HelpdeskConfig role.
		 if(info != null && ("upload".equals(info.operationName) || "images".equals(info.operationName) || (info.referringField != null && info.referringField.getRefEntityName().equals("attachment")) ) && !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
			 	return false;
			 }
		 // When the auth info records an original operation, that operation is checked in place of
		 // the request's own.
		 EntityOperation operation = apiRequest.operation;
		 if(info!= null && info.originalEntityOperation != null){
			 operation = info.originalEntityOperation;
		 }
		 // The checks below apply only to an existing template, that is, when a bean is given and
		 // the operation is not ADD.
		 if(eob != null && !operation.equals(EntityOperation.ADD)){
			 NotificationTemplateBean bean = (NotificationTemplateBean)eob;
			 String notificationType = (String)bean.opt("type");
			 // A bean without type is marked partial and type is read again.
			 if(notificationType == null){
				 bean.setPartialObject(true);
				 notificationType=(String)bean.opt("type");
			 }
			 // Deletion is allowed only for types that start with one of the three prefixes; for
			 // example a type custom_template_5 may be deleted, and any other type makes this
			 // return false.
			 if(operation.equals(EntityOperation.DELETE) && !notificationType.startsWith("custom_template") && !notificationType.startsWith("BusinessRule_EMail_") && !notificationType.startsWith("BusinessRule_SMS_")) {return false;}
			// SDAdmin users pass. Others are judged by the workflow rule helper of the template's
			// module, in lower case, and a module without a helper is denied.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
			{
			 if(WorkFlowRuleUtil.getInstance(bean.getModuleName().toLowerCase()).isPresent()) {
				 return WorkFlowRuleUtil.getInstance(bean.getModuleName().toLowerCase()).get().isNotificationTemplateAuthorized(info, definedRoles, bean, apiRequest);
			 }
			 else {
				 return false;
			 }
			}
		 }
		 return true;
		}
		return true;
	}
	 
	 /**
	  * Parent scoping runs first, and the system user gets no further filter.
	  */
	 @Override
		public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		 super.applyScopingRulesForSelectQuery(query, apiRequest);
		 if(ServiceDeskUtil.getInstance().isSystemUserInAPI()){
				return;
		 }
		 // non-admins only see request and release notification templates
		 if(!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin")) {
				// The two module conditions are joined by or, so a template matching either one is
				// kept.
				Criteria crit = new Criteria(Column.getColumn("NotificationContent","MODULE"), "request",0,false);
				crit = crit.or(new Criteria(Column.getColumn("NotificationContent","MODULE"), "release",0,false));
				// The module filter is joined with and to any existing criteria, so it can only
				// narrow the query and never widen it.
				if (query.getCriteria () != null){
					query.setCriteria(query.getCriteria().and(crit));
				}
				else {
					query.setCriteria(crit);
				}
		}
		 
	 }
	
}
