/*
 * Abstract base class for module-specific multi-level approval behaviour: subclasses supply
 * permission checks, site and group lookup, the stage column and the query and join changes used
 * to list pending approvals, while this class supplies permissive or pass-through defaults for
 * everything else. Several defaults get the current module name from MultiLevelApprovalUtil and
 * read table or column names from that module's Entity metadata, returning null when any step
 * fails. A static initializer loads a bridge implementation by reflection only in a service desk
 * build. The notification helpers build a template holding $ApproverName and $ApprovalLink
 * placeholders, and replaceApprovalLink fills in the link.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MLAModuleHandler {
	
    /**
     * Set once by the static initializer; it stays null when the build check is false or when
     * loading or instantiating the class throws, because that exception is logged and swallowed.
     */
    public static AeSdpBridgeInterface aeSdpBridgeInterface;
	public static final Logger LOGGER = Logger.getLogger(MLAModuleHandler.class.getName());
	/**
	 * Returned by the default getMappingColumnName, and PARENT_COLUMN_NAME by getParentColumnName,
	 * so a subclass changes the column names by overriding those getters.
	 */
	public static final String MAPPING_COLUMN_NAME = "LevelID";
	public static final String PARENT_COLUMN_NAME = "EntityID";
	
	static{
		try {
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            	// Class.forName and newInstance throw if the class is missing or cannot be built,
            	// and the catch below absorbs that.
            	aeSdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "", e);
        }
	}

	/**
	 * Permission hooks that each module implements for its own entity.
	 */
	public abstract boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception;

	public abstract boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception;
	
	public abstract boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception;
	
	public abstract boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception;

	public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception{
		return true;
	}
	
	/**
	 * Only the convenience operation named "allowed_values" is refused; a null operation name
	 * passes, because "allowed_values".equals(null) is false.
	 */
	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
			
		if("allowed_values".equals(apiRequest.convenienceOperationName)){
			return false;
		}
		else{
			return true;
		}
		
	}

	public abstract Long getSiteIdForEntity(Long approvalId);

	public abstract Long getGroupIdForEntity(Long approvalId);

	/**
	 * Returns two strings: index 0 is content with every literal "$ApprovalLink" (the dollar is
	 * escaped in the pattern) replaced by an anchor to the home page's my_view, and index 1 is the
	 * content as it was passed in.
	 */
	public String[] replaceApprovalLink(String content, Long userId, String approvalLink, Long approver, JSONObject approvalData, Long approvalId)throws Exception {
		// Kept before content is reassigned, so the caller also gets the text without
		// substitution.
		String notificationContent = content;
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
			link.append("/ui/home?view_type=my_view");
			String pendingUrl = "<a href='"+link.toString()+"' rel=\"noopener noreferrer\">"+link.toString()+"</a>";
			content = RegExUtils.replaceAll(content, "\\$ApprovalLink",pendingUrl);
			return new String[] {content, notificationContent};
	}

	public void notifyApprovalAction(Long moduleId, JSONObject actionTaken, Long userId) {
		
	}

	/**
	 * The module name is read at call time, so title and body name whatever module
	 * MultiLevelApprovalUtil holds now; $ApproverName and $ApprovalLink stay as placeholders for
	 * later substitution.
	 */
	public org.json.JSONObject getNotificationJSON(Long module_id, Long user_Id) throws Exception {
		String module_name = MultiLevelApprovalUtil.getInstance().getModule();
		String title = "Approval required for a " +  module_name;
		String content = "<div>Dear $ApproverName</br></br>Your approval is required for a " + module_name + " to proceed with its execution. </br></br>The details of the " + module_name + " can be found at  <a href=\"$ApprovalLink\" rel=\"noopener noreferrer\" target=\"_blank\">$ApprovalLink</a><br></div>";
		
		org.json.JSONObject notification = new org.json.JSONObject();
		notification.put("title", title);
		notification.put("description", content);
		return notification;
	}

	/**
	 * History is on by default, but the two add-history defaults below do nothing, so history is
	 * recorded only if a subclass overrides them.
	 */
	public boolean isHistoryRequiredForApprovalOperation() {
		return true;
	}

	public void addHistoryForApprovalOperation(Object identifier, String module, String operation, DataObject oldDO, DataObject newDO,
			NavigationInfo operationInfo, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return ;
	}

	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
		return ;
	}

	/**
	 * Gives the table backing the module entity's "approval_levels" field, or null when no module
	 * is set or any lookup step throws.
	 */
	public String getModuleMappingTable() {
		try {
			String module = MultiLevelApprovalUtil.getInstance().getModule();
			if(module==null){
				return null;
			}
			return Entity.getByName(module).getFieldByName("approval_levels").getTableName();
		} catch (Exception e) {
			return null;
		}
		
	}

	public abstract String getStageColumn();

	public abstract void setStageColumn(String stageColumnId);

	public abstract boolean authorizeApprovalActions(APIRequest approvalRequest) throws Exception ;

	/**
	 * The default lets every level auto-approve; subclasses narrow this per level.
	 */
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String module, Long levelID, Long moduleId, Long requestId, String approvalEntity, Long statusId, JSONObject actionTaken, String approvalName) throws Exception {
		return true;
	}

	/**
	 * Null means this module reports no current stage.
	 */
	public Long getCurrentStageId(Long moduleId) throws Exception {
		return null;
	}

	public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception{
		
		return true;
	}

	public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
		
		return true;
	}

	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria tableCriteria, Entity referredEntity, Long moduleid, Field thisField, 
																Object moduleValue, Object currentDBValue, ArrayList<Join> joinsList, APIRequest apiRequest) throws Exception {
		return tableCriteria;
	}

	/**
	 * By default, levels that are in progress or completed cannot be removed.
	 */
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apirequest) throws Exception{
		return false;
	}
	
	public void prePopulateData(Long requestId,EntityBeanObject entityBeanObject,String approvalName,EntityOperation entityOperation) throws Exception {
	
	}
	
	public JSONObject transformHistoryDiffJson(JSONObject histDiff){
		return histDiff;
	}
	
	/**
	 * Same lookup pattern as getModuleMappingTable, but reads the table of the module entity's
	 * identifier field.
	 */
	public String getBaseTableName() {
         try {
             String module = MultiLevelApprovalUtil.getInstance().getModule();
             if(module==null){
                 return null;
             }
             return Entity.getByName(module).getIdentifierField().getTableName();
         } catch (Exception e) {
             return null;
         }
	}
	
	/**
	 * Column counterpart of getBaseTableName, with the same null result on a missing module or any
	 * failure.
	 */
	public String getBaseColumnName() {
	try {
            String module = MultiLevelApprovalUtil.getInstance().getModule();
            if(module==null){
                return null;
            }
            return Entity.getByName(module).getIdentifierField().getColumnName();
        } catch (Exception e) {
            return null;
        }		
	}
	
	public boolean includeTobeSentApprovalsInListAll() {
		return false;
	}

	/**
	 * The result is built only from the module's base table and identifier column; baseCrit and
	 * viewName do not change it.
	 */
	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCrit, String viewName) throws Exception {
		String module_base_table = getBaseTableName();
		String module_base_column = getBaseColumnName();
		String moduleMappingTable = getModuleMappingTable();
		
		// comparator 1 against null: base identifier column is not null
		Criteria moduleNotNullcrit = new Criteria(Column.getColumn(module_base_table, module_base_column), null,  1);
		return moduleNotNullcrit;
	}

	public abstract SelectQuery modifyQueryForModulePendingApprovals(SelectQuery stageModuleQuery, String viewName, ArrayList<String> moduleLists)  throws Exception;
	
	public abstract HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery modifiedSelectQuery, HashMap<String, Join> joinsMap, String viewName, ArrayList<String> moduleLists) throws Exception ;
	
	public abstract boolean approvalAuthorization (AuthInfo authInfo, JSONArray obIds, EntityBeanObject entityBeanObject, APIRequest apiRequest)throws Exception;

	public abstract boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray approvalLevelIds, EntityBeanObject entityBeanObject,
			APIRequest apiRequest) throws Exception;

	public abstract boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray approvalLevelIds, EntityBeanObject entityBeanObject,
			APIRequest apiRequest) throws Exception;
	
	 public void modifyMetaInfo(APIRequest apiRequest, JSONObject metainfo) {
    }

	/**
	 * By default no extra field is added to metainfo.
	 */
	public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo navigationInfo) {
		
		return false;
	}
	
	public boolean allowCopyAttachmentsFromModule( ) {
		return false;
	}
	/**
	 * The default returns null rather than an empty map, so callers must check for null.
	 */
	public TreeMap getAllAttachments( Long moduleID) throws Exception {
		return null;
	}

	/**
	 * Both transient-object hooks return the given map as is, unless a subclass overrides them.
	 */
	public HashMap getTransientObjectForApprovalInternalOperation(HashMap transientObj,APIRequest apiRequest, EntityOperation entityOperation) {
		return transientObj;
	}

	public HashMap getTransientObjectForApprovalLevelInternalOperation(HashMap transientObj,APIRequest apiRequest, EntityOperation entityOperation) {
		return transientObj;
	}

    /**
     * Subclasses whose mapping table uses another level column override this getter.
     */
    public String getMappingColumnName() {
	     return MAPPING_COLUMN_NAME;
	}

    public String getParentColumnName() {
		return PARENT_COLUMN_NAME;
	}


}
