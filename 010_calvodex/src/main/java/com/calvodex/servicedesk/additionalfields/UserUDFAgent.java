/*
 * Adds user-entity rules on top of DefaultUDFAgent, built around a per-thread user_add flag kept
 * in MDHThreadLocal. The authorization hooks set the flag, isHelpDeskIDAppendInColumnName reads
 * it, and the post-database hooks remove it, so authorization has to run before the column-name
 * decision and cleanup afterwards. Deletion is blocked while user groups still use the field.
 * markAsDelete stores the usage map on the API request instead of deleting, and
 * isFieldAllowedToDelete reuses that map when present. Asset builds skip the group checks and
 * defer straight to the parent class.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserUDFAgent extends DefaultUDFAgent {

    private static final Logger LOGGER = Logger.getLogger(UserUDFAgent.class.getName());

    public UserUDFAgent(String entity) {
        super(entity);
    }

    @Override
    public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject additionalField, APIRequest apiRequest) throws Exception {

        // The flag is set when MDH is off and the module is not technician, or when MDH is on and
        // the user has SDOrgAdmin. For example, requester without MDH sets it, technician without
        // MDH does not, and with MDH only the role matters.
        if (additionalField != null && additionalField.has("module") && !additionalField.isNull("module")) {
            String moduleName = additionalField.getJSONObject("module").getString("name");
            if ((!MDHSettings.getInstance().isMDHSetup() && !moduleName.equals("technician")) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
                MDHThreadLocal.setAdditionalInfo("user_add", "true");
            }
        }
        super.fieldsAuthorization(authInfo, additionalField, apiRequest);

    }

    @Override
    public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject fieldOption, APIRequest apiRequest) throws Exception {

        if (authInfo != null) {
            // For options the module is not on the bean itself, so it is looked up through the
            // parent field's id in EntityDefinition joined with EntityFieldMapping.
            EntityBeanObject udfAddObj = authInfo.parentInfo.getParentBean();
            if(udfAddObj != null && udfAddObj.has("id") && !udfAddObj.isNull("id")){
                List<String> tableList = Arrays.asList("EntityDefinition", "EntityFieldMapping");

                Criteria cri = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), udfAddObj.getId(), 0);
                DataObject dObj = DataAccessUtil.getInstance().get(tableList, cri);
                String moduleName = null;
                // No matching row, or no EntityDefinition table in the result, raises
                // SDPAPIException 4004 before any module name is read.
                if (dObj.isEmpty() || !dObj.containsTable("EntityDefinition")) {
                    throw new SDPAPIException(4004);
                }
                moduleName = (String) dObj.getFirstValue("EntityDefinition", "API_NAME");

                if ((!MDHSettings.getInstance().isMDHSetup() && !moduleName.equals("technician")) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
                    MDHThreadLocal.setAdditionalInfo("user_add", "true");
                }
            }

        }
        super.optionsAuthorization(authInfo, fieldOption, apiRequest);
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent entityEvent) {
        // Clears the flag after the write so a later isHelpDeskIDAppendInColumnName call on this
        // thread no longer sees it.
        MDHThreadLocal.removeAdditionalInfo("user_add");
        super.fieldsPostDBOperations(entityEvent);
    }


    @Override
    public void optionsPostDBOperations(EntityEvent entityEvent, boolean IsFromBulk) {
        // For bulk option changes the flag is left in place and the parent hook is not called.
        if(IsFromBulk) {
            return;
        }
        MDHThreadLocal.removeAdditionalInfo("user_add");
        super.optionsPostDBOperations(entityEvent, IsFromBulk);
    }

    @Override
    public boolean isHelpDeskIDAppendInColumnName(EntityBeanObject additionalField) {
        Object userADD=MDHThreadLocal.getAdditionalInfo("user_add");
        // Returns false only when the flag is present and parses as true. A missing flag or the
        // string false both give true.
        return userADD==null || !Boolean.parseBoolean(userADD.toString())
                ;
    }


    @Override
    public boolean isFieldAllowedToDelete(EntityBeanObject udf) throws Exception {
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            return super.isFieldAllowedToDelete(udf);
        }
        // check group usage
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Reuses the usage map that markAsDelete stored on the request; without one, group usage
        // is computed afresh.
        HashMap<String, String> hashMap = (apiRequest != null && apiRequest.getTransientValue("user_field_usage_map") != null) ? (HashMap<String, String>) apiRequest.getTransientValue("user_field_usage_map") : getFieldUsage(udf);
        if (!hashMap.isEmpty()) {
            LOGGER.log(Level.INFO, hashMap.get("logMessage"));
            // A non-empty map means at least one user group uses the field, so the log text is
            // written at INFO and deletion is refused with the localized group count.
            throw new SDPAPIException("admin.rules.field.used", hashMap.get("errorMessage"), APICodes.CodeEnum.CANNOT_DELETE.getCode(), "name");
        }

        return super.isFieldAllowedToDelete(udf);
    }

    @Override
    public void markAsDelete(EntityBeanObject udf, String module) throws Exception {
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            super.markAsDelete(udf, module);
            return;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // When the field is in use it is not deleted. The usage map and the published status are
        // put on the request for later steps such as isFieldAllowedToDelete.
        HashMap<String,String> hashMap=getFieldUsage(udf);
        if (!hashMap.isEmpty() ) {
            apiRequest.setTransientValue("user_field_usage_map", hashMap);
            apiRequest.setTransientValue("field_status", "published");
        } else {
            super.markAsDelete(udf, module);
        }
    }

    private HashMap<String,String> getFieldUsage(EntityBeanObject udf) throws Exception {
        HashMap<String, String> hashMap = new HashMap<>(2);
        // The bridge implementation is loaded by class name and instantiated on every call; a
        // missing class or failed construction propagates as an exception.
        AeSdpBridgeInterface sdpBridgeInterface = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        ArrayList<Long> groupList = sdpBridgeInterface.getGroupIdsForField(udf.optString("name"));
        if (!groupList.isEmpty()) {
            // Only filled when groups use the field; three groups give the localized label
            // followed by (3). The log message also lists the group ids and the field's display
            // and internal names.
            hashMap.put("errorMessage", SDPAPIUtil.getI18NString("sdp.admin.group.user") + " (" + groupList.size() + ")");
            String str = "Additional field " + udf.optString("display_name") + " " + "(" + udf.optString("name") + ") cannot be deleted as it is used in User Group(s):" + groupList;
            hashMap.put("logMessage", str);
        }
        return hashMap;
    }
}
