/*
 * Runs the inherited field validation and then, for a bean that passed, has layouts, is of
 * entity_type "configuration" and has a null permission, merges in a default permission before
 * returning the inherited result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.Map;

import org.json.JSONObject;
import org.json.simple.JSONArray;

public class SCPCustomModuleValidator extends CustomModuleValidator {

    public SCPCustomModuleValidator(Entity entity){
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean isValid = super.doFieldValidation(diff,apiRequest,currentBean);
        if(isValid && currentBean.has("layouts") && "configuration".equals(currentBean.getString("entity_type")) && currentBean.isNull("permission")){
            // The default lets all users in and carries one "all" condition: associated_roles is
            // the SDAdmin role id, joined with "and". It is wrapped under "permission" and merged
            // into the bean. The return value is still exactly what the superclass validation
            // returned.
            JSONObject permissionJSON = new JSONObject();
            permissionJSON.put("allowed_users", "all");
            JSONObject sdAdminCri = new JSONObject();
            sdAdminCri.put("field", "associated_roles");
            sdAdminCri.put("condition", "is");
            sdAdminCri.put("logical_operator", "and");
            JSONArray values = new JSONArray();
            values.add(UserAPIUtil.getInstance().getRoleId("SDAdmin"));
            sdAdminCri.put("values",values);
            JSONArray allPermissionArray = new JSONArray();
            allPermissionArray.add(sdAdminCri);
            permissionJSON.put("all",allPermissionArray);
            JSONObject input = new JSONObject();
            input.put("permission", permissionJSON);
            currentBean.merge(input);
        }

        return isValid; 
    }
}
