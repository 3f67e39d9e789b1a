/*
 * Shapes task template JSON for API responses. A non-null navInfo means the request is nested, and
 * association mode means the entity name is something other than task_template. For top-level
 * lists, initListRendering fetches associated modules for all result ids in one call and stores
 * the map on the request. transformEntityJSON then reads that map for each row, so
 * initListRendering must run first. Each row also gets an image token, an effort display value
 * and, when nested, an associated_task_template. For nested allowed_values requests, group and
 * owner are re-checked against the parent's site and group. putInJSONObject builds the project
 * template once per web request and reuses it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTemplateTransformer extends EntityTransformer {

    /**
     * True for any entity other than task_template; it is fixed per transformer instance.
     */
    final protected boolean isAssociationOperation;

    public TaskTemplateTransformer(Entity entity) {
        super(entity);
        isAssociationOperation = !entity.getName().equals("task_template");
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        // The association map is built only for top-level requests on task_template itself.
        if(apiRequest.navigationInfo == null && !isAssociationOperation) {
            Map<Long, List<String>> idAssociationMap = TaskTemplateUtil.getAssociatedModulesMap(new ArrayList<>(resultObj.keySet()));
            apiRequest.setTransientValue("associated_module_mapping", idAssociationMap);
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The parent fills the standard fields first, and the additions below read and modify
        // them.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        if(!entityJSON.isNull("description")) {
            // When a nested task_template object is present, the token is keyed by its id rather
            // than by the row's own id.
            Long taskTempID = entityJSON.has("task_template") ? entityJSON.getJSONObject("task_template").getLong("id"): entityJSON.getId().longValue();
            entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken("task_template", taskTempID, null));
        }

        if(entityJSON.has("estimated_effort")){
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            // optLong yields 0 for a missing part, so {"hours":2} is formatted as 0 days, 2 hours,
            // 0 minutes.
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }
        // When nested, task_template is replaced by associated_task_template, a temp object built
        // from the same id.
        if(isAssociationOperation && navInfo!=null && entityJSON.has("task_template")) {
            entityJSON.put("associated_task_template", EntityBeanUtil.getTempObject("task_template", (entityJSON.getEntityBeanObject("task_template").getId())));
            entityJSON.remove("task_template");
        }
        if(navInfo == null && !isAssociationOperation && listInfo != null){
            // Reads the map stored by initListRendering. A row whose id is absent from the map
            // gets a null value.
            Map<Long, List<String>> idAssociationMap = (Map) APIContext.getAPIRequest().getTransientValue("associated_module_mapping");
            entityJSON.put("associated_modules", idAssociationMap.get(entityJSON.getId()));
        }
        validateAndSetGroup(entityJSON, navInfo);
    }

    private void validateAndSetGroup(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception{
        APIRequest req = APIContext.getAPIRequest();
        List<String> restrictedModules = Arrays.asList("project", "milestone");
        // Nested requests with no grandparent, or with a project or milestone grandparent, are
        // excluded from the group and owner checks.
        boolean isRestrictedModule = (navInfo != null && (navInfo.getGrandParentInfo() == null || restrictedModules.contains(navInfo.getGrandParentInfo().getParentEntity().getName())));
        // The checks run only for allowed_values convenience calls that carry a parameter.
        if (req == null || !"allowed_values".equals(req.convenienceOperationName) || req.convenienceOperationParam == null || isRestrictedModule) {
            return;
        }
        Long groupId = null;
        String key = "group";
        //validating group specific to site
        JSONObject group = entityJSON.optJSONObject(key);
        if (group == null) {
            key = "marked_group";
            group = entityJSON.optJSONObject(key);
        }
        String firstToken = req.firstTokenInPath;
        Entity entity = firstToken != null ? Entity.getByPath("/" + firstToken) : null;
        JSONObject parentSite =  navInfo.getGrandParentInfo().getParentBean() != null ? navInfo.getGrandParentInfo().getParentBean().optJSONObject("site") : null;
        // The parent site id comes from the grandparent bean's site and may be null.
        Long parentSiteId = parentSite != null ? parentSite.getLong("id") : null;
        if (group != null){
            // For custom modules, the group survives only if a QueueDefinition row matches its id
            // under the configured group criteria. The parent entity is the grandparent's entity
            // when one exists. A missing id becomes -1.
            if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
                String parentEntity = req.navigationInfo.getParentEntity().getName();
                if(req.navigationInfo.getGrandParentInfo() != null){
                    parentEntity = req.navigationInfo.getGrandParentInfo().getParentEntity().getName();
                }
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                selectQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), group.optLong("id", -1), QueryConstants.EQUAL);
                cr = CommonUtil.getInstance().getCriteriaFromConfig("group_criteria",parentEntity, "tasks", Entity.getByName("support_group"), cr, req, false,null);
                selectQuery.setCriteria(cr);
                DataObject activeQueueDO = DataAccessUtil.getInstance().get(selectQuery);
                Row row = activeQueueDO.getRow("QueueDefinition");
                if(row != null){
                    groupId = row.getLong("QUEUEID");
                }
            } else{
                // For standard modules, QueueUtil checks the group against the parent site.
                groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(group, parentSiteId, group.getLong("id"));
            }
            // A rejected group is set to JSON null. A substituted group gets a new object with the
            // parent site, the id as a string, the queue name and, if the original had one, a
            // translated name.
            if (groupId == null) {
                entityJSON.put(key, JSONObject.NULL);
            } else if (groupId != group.getLong("id")) {
                JSONObject newGroup = new JSONObject().put("site", new JSONObject().put("id", parentSiteId)).put("id", String.valueOf(groupId)).put("name", QueueUtil.getInstance().getQueueName(groupId));
                if (group.has("translated_name")) {
                    newGroup.put("translated_name", TranslationUtil.getInstance().getTranslatedValue(req.entity.getName(), "support_group", groupId, "name"));
                }
                entityJSON.put(key, newGroup);
            }
        }

        //validating owner specific to group
        key = "owner";
        // Falls back to marked_owner, and key is reused so a rejected owner is cleared under the
        // name it was read from.
        JSONObject tech = entityJSON.optJSONObject(key);
        if (tech == null) {
            key = "marked_owner";
            tech = entityJSON.optJSONObject(key);
        }
        if (tech != null) {
            Long techId = null;
            if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
                long id = tech.optLong("id", -1);
                // With a valid group, the owner is kept only if it is listed among that group's
                // technicians.
                if(groupId != null && groupId != -1){
                    Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
                    if (technicians != null && technicians.containsKey(id)) {
                        techId = id;
                    }
                }
                else{
                    // Without a group, the user list for this request's owner path is searched by
                    // id, 100 rows at most, and the owner is kept on an exact match.
                    JSONObject searchCriteria = new JSONObject();
                    searchCriteria.put("field", "id");
                    searchCriteria.put("condition", "is");
                    searchCriteria.put("value", id);
                    JSONObject listInfo = new JSONObject();
                    listInfo.put("search_criteria", searchCriteria);
                    listInfo.put("row_count", 100);
                    List<Long> allowedTechs = CommonUtil.getInstance().getUserList("user",APIContext.getAPIRequest().reqPath+"/owner", listInfo);
                    if(allowedTechs != null && allowedTechs.size() > 0){
                        for(Long technicianId : allowedTechs){
                            if(technicianId.equals(id)){
                                techId = technicianId;
                                break;
                            }
                        }
                    }
                }
            } else{
                // For standard modules, the owner is checked against the parent site and the
                // resolved group.
                techId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(tech, parentSiteId, groupId);
            }
            
            // An owner that fails the check becomes JSON null. A valid owner is left unchanged.
            if (techId == null) {
                entityJSON.put(key, JSONObject.NULL);
            }
        }
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // For web clients, the first row builds project_template through the parent and caches it
        // on the request. Every later row in the same request reuses that cached object.
        if ("project_template".equals(field.getName()) && SDPAPIUtil.fromWebClient(apiRequest)) {
            EntityBeanObject eob = (EntityBeanObject) apiRequest.getTransientValue("projectTemplatePartialData");
            if(eob == null) {
                super.putInJSONObject(entityJSON, field, value, listInfo);
                apiRequest.setTransientValue("projectTemplatePartialData", entityJSON.get("project_template"));
            } else {
                entityJSON.put("project_template", eob);
            }
        } else {
            super.putInJSONObject(entityJSON, field, value, listInfo);
        }
    }


}
