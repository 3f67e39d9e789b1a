package com.calvodex.sdpod.v3api.workflow.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
    /**
     * Entity name this util works for; parent lookups and criteria are built from it.
     */
    protected String module = "";
	protected static ServiceDeskUtil serviceDeskUtil; 

    /**
     * Appends user contact addresses to the existing TO or CC address of the notification,
     * separated by commas. Null ids, users without contact info and blank values are skipped.
     */
    protected void appendUserAddress(List<Long> userIds, WorkFlowConfig.NotificationModeType mode, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionOutput, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType) throws Exception {
        String address = "";
        switch (addressType)
        {
            case TO:
                address = notificationActionOutput.getToAddress();
                break;
            case CC:
                address = notificationActionOutput.getCcAddress();
                break;
        }
        for (Long userId : userIds) {
            if (userId == null) {
                continue;
            }
            // Keeps the concatenation below from producing "null,..." when the notification had no
            // address yet.
            address = address == null ? "" : address;
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            if (userDO.containsTable("AaaUserContactInfo")) {
                Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                if (contID != null) {
                    if (mode == WorkFlowConfig.NotificationModeType.E_MAIL) {
                        String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (temp != null && !(temp.trim().equals(""))) {
                            if (address.trim().equals("")) {
                                address = temp;
                            } else {
                                address += "," + temp;
                            }
                        }
                    } else if (mode == WorkFlowConfig.NotificationModeType.SMS) {
                        String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                        // SMS numbers are collected only on a ServiceDesk build. Without that, the
                        // SMS mode adds nothing to the address.
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 
                            // With an SMS gateway, the mobile number replaces SMSMAILID, even when
                            // the mobile is empty. Without a gateway, SMSMAILID is used as it is.
                            if (sdpBridge.isSMSGatewayConfigured()) {
                                temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                                if (temp != null && !(temp.equals(""))) {
                                    // Strips parentheses, plus, underscore and hyphen, then all
                                    // whitespace, so "+1 (555) 123-4567" becomes "15551234567".
                                    temp = temp.replaceAll("[()+_-]", "");
                                    temp = temp.replaceAll("\\s", "");
                                }
                            }
                            if (temp != null && !(temp.trim().equals(""))) {
                                if (address.trim().equals("")) {
                                    address = temp;
                                } else {
                                    address += "," + temp;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The address is written back only when non-empty, so a notification without recipients
        // keeps its null or empty address.
        if (address != null && !"".equals(address)) {
            switch (addressType)
            {
                case TO:
                    notificationActionOutput.setToAddress(address);
                    break;
                case CC:
                    notificationActionOutput.setCCAddress(address);
                    break;
            }
        }
    }

    /**
     * Keeps element order; JSONObject and other values are added unchanged.
     */
    public static JSONArray getArrayFromValue(BaseType[] arr) {
        JSONArray toRet = new JSONArray();
        for (int i = 0 ; i < arr.length ; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = (JSONObject) val;
                toRet.put(ob);
            } else {
                toRet.put(val);
            }
        }
        return toRet;
    }

    /**
     * Skips values that are not JSONObjects or lack the field, so the result can be shorter than
     * arr and indexes need not match.
     */
    public static JSONArray getFieldArrayFromValue(BaseType[] arr, String fieldName) {
        JSONArray toRet = new JSONArray();
        for (int i = 0 ; i < arr.length ; i++) {
            Object val = arr[i].getValue();
            if (val instanceof JSONObject) {
                JSONObject ob = (JSONObject) val;
                if(ob.has(fieldName)) {
                    toRet.put(ob.get(fieldName));
                }
            }
        }
        return toRet;
    }

    /**
     * Returns null unless the first path segment points at the configured parent entity and a util
     * exists for that parent.
     */
    public String getLinkToReplace(String xpath, EntityBeanObject entityBeanObject) {
        // Splits on the first dot only, so "a.b.c" gives "a" and "b.c" and the remainder is
        // resolved by the parent entity's util.
        String[] fields = xpath.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
        if (field != null && field.getRefEntity() != null && entityConfig != null) {
            if (field.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
                WorkFlowRuleUtil parentUtil = WorkFlowRuleUtil.getInstance(entityConfig.getParentEntity()).orElse(null);
                if (parentUtil != null) {
                    EntityBeanObject parentBean = entityBeanObject.getEntityBeanObject(field);
                    return parentUtil.getLinkToReplace(fields[1], parentBean);
                }
            }
        }
        return null;
    }

    /**
     * Resolves a dollar variable to a URL. Paths into the parent entity are delegated with the
     * remaining segments; otherwise the full variable is appended to this entity's path.
     */
    public String getAttachmentURLForDollarVar(String dollarVar, EntityBeanObject newEntityObject) {
        try {
            String[] fields = dollarVar.split("\\.", 2);
            Field field = APIFrameworkUtil.getFieldForXPath(Entity.getByName(module), fields[0]);
            WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
            Entity referEntity = field.getRefEntity();
            if (referEntity != null && entityConfig != null && referEntity.getName().equals(entityConfig.getParentEntity())) {
                WorkFlowRuleUtil parentUtil = WorkFlowRuleUtil.getInstance(entityConfig.getParentEntity()).orElse(null);
                if (parentUtil != null) {
                    EntityBeanObject parentBean = newEntityObject.getEntityBeanObject(field);
                    return parentUtil.getAttachmentURLForDollarVar(fields[1], parentBean);
                }
            }

            EntityHandler handlerInstance = Entity.getByName(module).getHandlerInstance();
            if (handlerInstance instanceof WorkFlowInstanceHandler) {
                return ((WorkFlowInstanceHandler) handlerInstance).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.GET, newEntityObject, null) + '/' + dollarVar;
            }
        } catch (SDPAPIException e) {
            WF_LOGGER.logSevere("Exception occurred while getting Attachment URL for Dollar Variable Replacement.", e);
        }

        // Fallback form is entity path, id and variable, e.g. path "p", id 5 and variable "x" give
        // "p/5/x".
        return Entity.getByName(module).getPath() + "/" + newEntityObject.getId() + "/" + dollarVar;
    }

    protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List<Long> userIds = new ArrayList<>();
        String placeHolderName = serviceDeskUtil.getPlaceHolderName(placeHolderID,"NAME");
        // created_by is read only when the module defines that field; the bean must then carry a
        // created_by object with an id.
        if ("created_by".equals(placeHolderName) && EntityFields.getFieldByName(Entity.getByName(module), "created_by") != null) {
            userIds.add(bean.getJSONObject("created_by").getLong("id"));
        }

        // Recurses through the parent entity, so ids found at every ancestor level are appended.
        // Duplicates are not removed.
        Optional<Pair<String, EntityBeanObject>> entityBeanObjectPair = getParentEntityAndBean(module, bean, null, true);
        if (entityBeanObjectPair.isPresent()) {
            Optional<WorkFlowRuleUtil> workFlowRuleUtil = getInstance(entityBeanObjectPair.get().getLeft());
            if (workFlowRuleUtil.isPresent()) {
                userIds.addAll(workFlowRuleUtil.get().getPlaceHoldersAddress(placeHolderID, entityBeanObjectPair.get().getRight(), notificationActionDetail, addressType, workFlowExecutionIO));
            }
        }

        return userIds;
    }
    
    /**
     * The notification detail and address type are not used; this overload resolves the same as
     * the three-argument form.
     */
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType , WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        return getUserIdsForOrgRole(orgRoleId, entityDOHolder, workFlowExecutionIO);
    }
    
    /**
     * Returns at most one user id, because the map gets at most one entry. An empty list means no
     * role holder was found or the module has no workflow config.
     */
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        List<Long> userIds = new ArrayList<>();
        Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(module);
        if(entityConfig.isPresent()) {
            HashMap roleUserMap = new HashMap();
        	 String requester_field = entityConfig.get().getRequester_field_name();
             String site_field = entityConfig.get().getSiteFieldName();
             String group_field = entityConfig.get().getGroupFieldName();
             String department_field = entityConfig.get().getDepartment_field_name();
             String region_field = entityConfig.get().getRegion_field_name();
     	    EntityBeanObject requesterBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(requester_field)).getValue();
     	    // Role id 1 resolves to the requester's department head and 2 to the requester's
     	    // reporting-to user. Both are skipped when the entity has no requester.
     	    if(orgRoleId == 1 && requesterBean != null) {
                Long roleUserID = WorkFlowInternalBridge.getInstance().getUserDepartmentHead(requesterBean.getId());
                if(roleUserID != null ) {
                	roleUserMap.put(orgRoleId, roleUserID);
                }
            }else if(orgRoleId == 2 && requesterBean != null) {
                Long roleUserID = WorkFlowInternalBridge.getInstance().getReportingTo(requesterBean.getId());
                if(roleUserID != null ) {
                	roleUserMap.put(orgRoleId, roleUserID);
                }
            }else {
                JSONObject orgRole = WorkFlowInternalBridge.getInstance().getOrgRoleDetails(orgRoleId);
                String entityType = orgRole.getString("associated_entity");
                JSONArray roleArray = new JSONArray();
                switch(entityType) {
                case "ORG":
              	    roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(null, orgRole.getLong("id"), null);
              	    break;
                case "SITE":
              	    EntityBeanObject siteBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(site_field)).getValue();
              	    // A missing site is passed as -1 rather than skipped, so the association
              	    // lookup still runs for site roles.
              	    roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(siteBean == null ? -1 : siteBean.getId(), orgRole.getLong("id"), null);
              	    break;
                case "REGION":
                    EntityBeanObject regionBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(region_field)).getValue();
                    // Region, department and group roles need their field to be set. Otherwise the
                    // array stays empty and no user is added, and the same holds for an
                    // unrecognised associated_entity.
                    if(regionBean != null) {
                    	roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(regionBean.getId(), orgRole.getLong("id"), null);
                    }
              	    break;
                case "DEPARTMENT":
                    EntityBeanObject departmentBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(department_field)).getValue();
                    if(departmentBean != null) {
                    	roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(departmentBean.getId(), orgRole.getLong("id"), null);
                    }
              	    break;
                case "GROUP":
                    EntityBeanObject groupBean = (EntityBeanObject)entityDOHolder.getValue(new Variable(group_field)).getValue();
                    if(groupBean != null) {
                   	    roleArray = WorkFlowInternalBridge.getInstance().getAssociationDetails(groupBean.getId(), orgRole.getLong("id"), null);
              	    }
                	break;
                }
                // Only the first association's user is taken; any further holders of the role are
                // ignored.
                if(roleArray != null && roleArray.length() > 0) {
                	JSONObject roleObj = roleArray.getJSONObject(0);
              	    JSONObject userJSON = roleObj.getJSONObject("user");
              	    roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                }
            }
            // The map is keyed by role id, so each role contributes at most one user.
            if(roleUserMap != null && roleUserMap.values().size() >0) {
            	Iterator userIdsIter = roleUserMap.values().iterator();
                while (userIdsIter.hasNext()) {
                    Long userId = (Long) userIdsIter.next();
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }
    

    
    public void modifyNotificationActionDetail(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder) {
        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).orElse(null);
        if (entityConfig != null && entityConfig.getModify_dollar_variable_for_notification() != null) {
            JSONObject modifyDollarVariable = entityConfig.getModify_dollar_variable_for_notification();
            String subject = notificationActionDetail.getSubject();
            String content = notificationActionDetail.getContent();
            // Plain text replacement, not regex. The key order of a JSONObject is not fixed, so
            // keys that contain one another may be replaced in either order.
            for (String s: modifyDollarVariable.keySet()) {
                subject = subject.replace(s, modifyDollarVariable.getString(s));
                content = content.replace(s, modifyDollarVariable.getString(s));
            }
            notificationActionDetail.setContent(content);
            notificationActionDetail.setSubject(subject);
        }
    }

    /**
     * ORs together the placeholders of this module, cm_base for custom modules, the base workflow
     * entity, and each ancestor's criteria up the parent chain.
     */
    public Criteria getPlaceHolderCriteria() {
        Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), module, 0, false);

        WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).orElse(null);
        Entity moduleEntity = Entity.getByName(module);
        if(moduleEntity instanceof SDModule && ((SDModule) moduleEntity).isCustomModule()){
            moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("PlaceHolders", "MODULE"), "cm_base", 0, false));
        }
        String baseEntity = getBaseWorkFlowEntityName(module);
        if(baseEntity != null && !baseEntity.equals(module)){
            moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("PlaceHolders", "MODULE"), baseEntity, 0, false));
        }
        if (entityConfig != null) {
            if (entityConfig.getParentEntity() != null) {
                WorkFlowRuleUtil parentUtil = getInstance(entityConfig.getParentEntity()).orElse(null);
                if (parentUtil != null) {
                    moduleCrit = moduleCrit.or(parentUtil.getPlaceHolderCriteria());
                }
            }
        }

        return moduleCrit;
    }

    /**
     * Does nothing here, so rule authorization adds no checks unless a subclass overrides it.
     */
    public void handleRuleAuthorizationForExtendedModule(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{

    }
    /**
     * Maps each multi-select update mode to its localised display_name.
     */
    public static JSONObject getMultiSelectUpdateConfigMeta(){
        JSONObject meta = new JSONObject();
        meta.put(WorkFlowConfig.FieldUpdateConfigType.APPEND_VALUE.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.append")})));
        meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_VALUE.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("sdp.common.remove")})));
        meta.put(WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("common.remove.value",new Object[]{SDPAPIUtil.getI18NString("sdp.requests.common.all")})})));
        meta.put(WorkFlowConfig.FieldUpdateConfigType.SET_VALUE.getUpdateConfigValue(), new JSONObject().put("display_name",SDPAPIUtil.getI18NString("sdp.common.value.generic", new Object[]{SDPAPIUtil.getI18NString("admp.fsm.set")})));
        return meta;
    }

    /**
     * Walks the parent chain to its top, e.g. A with parent B, and B with parent C, returns C.
     * Returns null when the entity has no parent.
     */
    public static String getWorkFlowRootParentEntityName(String entityName){
        String rootParentEntity=null;
        // The configured parent chain must end, since this loop stops only when no parent is
        // found.
        while(entityName !=null){
            entityName = getWorkFlowParentEntityName(entityName);
            if(entityName!=null){
                rootParentEntity=entityName;
            }
        }
        return rootParentEntity;
    }

    /**
     * Returns null for a null or unknown entity, a missing config, or no parent. Config errors are
     * logged and also yield null.
     */
    public static String getWorkFlowParentEntityName(String entityName) {
        if (entityName != null ) {
            Entity entity = Entity.getByName(entityName);
            if (entity != null) {
                try {
                    Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entityName);
                    if (workFlowConfig.isPresent() && workFlowConfig.get().getParentEntity() != null) {
                        return workFlowConfig.get().getParentEntity();
                    }
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occurred while getting workflow parent entity name.", e);
                }
            }
        }
        return null;
    }
    /**
     * Root-parent handling runs first and is passed a null entityJSON; custom-module handling
     * follows.
     */
    public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON) throws Exception {
        Optional<WorkFlowRuleUtil> workFlowRuleUtil = WorkFlowRuleUtil.getInstance(WorkFlowRuleUtil.getWorkFlowRootParentEntityName(module));
        if(workFlowRuleUtil.isPresent()){
            workFlowRuleUtil.get().handleBackwardCompatibility(externalActionExecutorData, actionType, returnJSON, null);
        }
        Entity cmEntity = Entity.getByName(module);
        boolean isCustomModule = cmEntity instanceof SDModule && ((SDModule) cmEntity).isCustomModule();
        if(isCustomModule){
            CMApiBackwardCompatibilityUtil.handleBackwardCompatibility(externalActionExecutorData, actionType.toString(), returnJSON, module);
        }
    }

    /**
     * Under an SCP license without the AutomationBundle module, custom functions, scripts,
     * execute-class, webhooks and timers are not allowed. Every other type is always allowed.
     */
    public static boolean isActionTypeApplicableForLicense(WorkFlowConfig.ActionType actionType) throws Exception {
        if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
            if (actionType.equals(WorkFlowConfig.ActionType.CUSTOM_FUNCTION) || actionType.equals(WorkFlowConfig.ActionType.SCRIPT) || actionType.equals(WorkFlowConfig.ActionType.EXECUTE_CLASS) || actionType.equals(WorkFlowConfig.ActionType.WEBHOOK) || actionType.equals(WorkFlowConfig.ActionType.TIMER)) {
                return false;
            }
        }
        return true;
    }

}
