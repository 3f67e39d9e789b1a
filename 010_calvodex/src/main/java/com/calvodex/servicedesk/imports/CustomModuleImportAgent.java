/*
 * Import agent for custom modules: it limits the import list to the current module, labels it with
 * the module's plural display name and hides a fixed set of fields. The wizard is shown only when
 * custom modules are enabled, the module's "import" feature is on, and the user either created the
 * module or holds ADD permission on it.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleImportAgent extends DefaultImportAgent {

    public CustomModuleImportAgent(String module){
        super(module);
    }

    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {

        // The incoming list is replaced by a single entry for this module.
        userAllowedEntities = new JSONArray();
        SDModule sdModule = SDModuleUtil.getModuleDetails(module);
        JSONObject jsonObject =new JSONObject();
        jsonObject.put("entity",sdModule.getName());
        jsonObject.put("display_name",sdModule.getDisplayPluralName());
        userAllowedEntities.put(jsonObject);
        return userAllowedEntities;
    }

    @Override
    public String getModuleDisplayName(SDResourceBundle bnd){
        SDModule sdModule = SDModuleUtil.getModuleDetails(module);
        return sdModule.getDisplayPluralName();
    }

    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) {

        // Disabled custom modules, or any exception from the permission check, hide the wizard.
        if(CustomModuleUtil.isCustomModuleEnabled()) {
            try {
                return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception{

        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
        boolean importEnabled = moduleDetail.isFeatureEnabled("import");
        // The import feature flag is required in every case; being the creator short-circuits the
        // ADD permission lookup.
        return importEnabled && (moduleDetail.getCreatedBy().equals(userId) || CustomPermissionUtil.isUserAllowed(module, EntityOperation.ADD, null, userId));
    }

    @Override
    public ArrayList<String> getNonImportableFieldsList(String entityName) {
        // The same three fields are returned for any entityName, in a new list on each call.
        ArrayList<String> arrList = new ArrayList<String>();
        arrList.add("module");
        //Do not display deleted_time as an option
        arrList.add("deleted_time");
        //Sentiment is not taken as import input
        arrList.add("sentiment");
        return  arrList;
    }
}
