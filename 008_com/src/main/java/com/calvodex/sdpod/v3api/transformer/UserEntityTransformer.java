/*
 * Prepares user and orguser JSON for the API. Password fields are never written, and asset builds
 * drop fields through UserAPIUtil. For GET or update calls outside scheduled runs, the JSON is
 * enriched: sites become partial site data, technician and CI type details are added, reporting_to
 * is expanded for orguser, and the anonymized flag is kept only in resigned-status list views.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserEntityTransformer extends DefaultEntityTransformer {

    public UserEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override	
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        // Returning early keeps a field named password out of the output; every other field goes
        // to the parent.
        if("password" .equals(field.getName())) {
            return;
        }
        super.putInJSONObject(entityJSON, field, value, listInfo);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

        // Only the string "true" counts as a scheduled run, so any other value, including Boolean
        // TRUE, leaves enrichment on.
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");

        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest req = APIContext.getAPIRequest();
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            UserAPIUtil.getInstance().removeUnwantedFieldForAEBuild(entityJSON, entity.getName(), req);
        }
        // Enrichment runs for GET requests, or for any request carrying the isUpdateCall transient
        // value, unless this is a scheduled run.
        if(((isSchedule == null) || (!"true".equals(isSchedule))) && (req.operation == EntityOperation.GET || req.getTransientValue("isUpdateCall") != null)) {
            UserAPIUtil.getInstance().transformEntityJSONForGet(req, entityJSON, entity, listInfo);
            appendSiteNameInSupportGroup(entityJSON);
            appendSiteNameInDepartment(entityJSON);
            addUserTypeInResponse(req, entityJSON, listInfo, additionalInfo);
            // When reporting_to is not null it must be an object with an id; it is replaced by
            // that user's partial data for the same entity name.
            if("orguser".equals(entity.getName()) && !entityJSON.isNull("reporting_to")) {
                appendPartialDataForReportingTo(entityJSON);
            }
            // In resigned-status list views, a present non-null anonymized value is normalized to
            // true and a missing or null one to false; every other view removes the key.
            if (UserAPIUtil.getInstance().isResignedStatusListView(listInfo)) {
                if (entityJSON.has("is_user_anonymized") && !entityJSON.isNull("is_user_anonymized")) {
                    entityJSON.put("is_user_anonymized", true);
                } else {
                    entityJSON.put("is_user_anonymized", false);
                }
            } else {
                entityJSON.remove("is_user_anonymized");
            }
        }
    }

    /**
     * Adds nothing in resigned-status list views. Otherwise, for the user entity only,
     * is_technician is true when the id is a key of the technician table. Either entity also gets
     * a citype object built from TYPEID and TYPENAME whenever additionalInfo is given.
     */
    private void addUserTypeInResponse(APIRequest req, EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo) throws Exception {
        String convenienceOperationName = req.convenienceOperationName;
        if(!UserAPIUtil.getInstance().isResignedStatusListView(listInfo)) {
            if ("user".equals(entity.getName())) {
                Hashtable<Long, String> techTable = ServiceDeskUtil.getInstance().getAllTechnician(Long.valueOf(-1l));
                if (techTable.containsKey(entityJSON.getId())) {
                    entityJSON.put("is_technician", true);
                } else {
                    entityJSON.put("is_technician", false);
                }
            }

            if (additionalInfo != null) {
                JSONObject jObj = new JSONObject();
                jObj.put("id", additionalInfo.get("TYPEID"));
                jObj.put("name", additionalInfo.get("TYPENAME"));
                entityJSON.put("citype", jObj);
            }
        }
    }

    /**
     * Each support group whose site carries an id has that site replaced by the site entity's
     * partial data; groups without one are left alone. support_group must be an array when
     * present.
     */
    private void appendSiteNameInSupportGroup(EntityBeanObject entityJSON) throws Exception {
        if(entityJSON.has("support_group")) {
            JSONArray jArray = entityJSON.getJSONArray("support_group");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                JSONObject site = jObj.optJSONObject("site");
                if (site != null && site.has("id")) {
                    JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                    jObj.put("site", json);
                }
            }
        }
    }

    /**
     * Applies the same replacement to the department's site; a JSON-null department, or one
     * without a site id, is left unchanged.
     */
    private void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {
        if(entityJSON.has("department")) {
            JSONObject department = entityJSON.optJSONObject("department");
            if(department != null && department.has("site")) {
                JSONObject site = department.optJSONObject("site");
                if(site != null && site.has("id")) {
                    JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                    department.put("site", json);
                }
            }
        }
    }

    private void appendPartialDataForReportingTo(EntityBeanObject entityJSON) throws Exception {
        EntityBeanObject userBean = UserAPIUtil.getInstance().getUserPartialData(entityJSON.getJSONObject("reporting_to").getLong("id"), entity.getName());
        entityJSON.put("reporting_to", userBean);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // Only negative DATETIME values take this path. They are formatted for the logged-in user
        // with "-" passed in, and a null display string yields JSON null instead of a result
        // object.
        if (field.getFieldType().equals(FieldType.DATETIME) && value != null && (Long) value < 0) {
            String displayValue = UserAPIUtil.getInstance().getTimeAsString(APIContext.getLoggedInUserId(), (Long) value, "-", null);
            if (displayValue == null) {
                return JSONObject.NULL;
            }
            return UserAPIUtil.getInstance().getResultObject(value, displayValue);
        }
        return super.getTransformedValue(field, value, listInfo);
    }
}
