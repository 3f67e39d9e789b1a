/*
 * Narrows an admin handler for organisation roles. List queries and single-get queries are both
 * limited by one ORGROLEID condition built from the ids 1 and 2. The change and release filters
 * become a fixed associated-entity criterion. Authorization is refused outright in an asset build.
 * Deleting a group role first clears it as backup group role in TechUnavailability, then removes
 * its unresolved approvals, and only then runs the superclass delete. Allowed-value lookups for an
 * unsaved bean can be narrowed by its name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgRolesHandler extends AdminEntityHandler {

    /**
     * Role ids fed into the ORGROLEID condition used by both query methods; changing them changes
     * what lists and gets return.
     */
    private static final long DEPT_HEAD = 1;
    private static final long REPORTING_TO = 2;

    public OrgRolesHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // For a filter named change or release, the criteria become associated_entity DEPARTMENT
        // and associated_entity USER joined with AND. A null filter or any other name uses the
        // superclass criteria.
        if (filterBy != null && ("change".equals(filterBy.optString("name")) || "release".equals(filterBy.optString("name")))) {
            JSONObject crit1 = RuleParser.getCriteriaObject("associated_entity", "DEPARTMENT", 1);
            JSONObject crit2 = RuleParser.getCriteriaObject("associated_entity", "USER", 1);
            return RuleParser.combine(crit1, crit2, " AND ");
        }
        return super.getCriteriaForFilter(filterBy, module);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            return false;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The role-id condition is ANDed onto any criteria already on the query, so existing
        // filters still apply. getSelectQueryForEntityGet repeats this step, so a single get sees
        // the same rows as a list.
        Criteria cri = query.getCriteria();
        Long[] orgRoleID = {DEPT_HEAD, REPORTING_TO};
        if (cri != null) {
            cri = cri.and(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleID, 9));
        } else {
            cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleID, 9);
        }
        query.setCriteria(cri);
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sql = super.getSelectQueryForEntityGet(id);
        Criteria cri = sql.getCriteria();
        Long[] orgRoleID = {DEPT_HEAD, REPORTING_TO};
        if (cri != null) {
            cri = cri.and(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleID, 9));
        } else {
            cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleID, 9);
        }
        sql.setCriteria(cri);
        return sql;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        if ("GROUP".equals(entityJSON.getString("associated_entity"))) {
            DataObject dataObject = DataAccessUtil.getInstance().get("TechUnavailability", new Criteria(Column.getColumn("TechUnavailability", "BACKUPGROUPROLEID"), entityJSON.getId(), 0));
            if (dataObject.containsTable("TechUnavailability")) {
                Iterator itr = dataObject.getRows("TechUnavailability");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    row.set("BACKUPGROUPROLEID", null);
                    dataObject.updateRow(row);
                }
                ResourcesUtil.getInstance().update(dataObject);
            }
        }
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        sdpBridge.deleteUnresolvedOrgRoleApprovals(entityJSON.getId());
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        // Only applies when there is no referring entity id and the bean has no id of its own. A
        // present, non-null name then adds a ROLENAME criterion with comparator 2. That criterion
        // is ANDed onto the base criteria, or used alone when there are none.
        if (referringEntityId == null && !((EntityBeanObject) thisEntityData).has("id")) {
            EntityBeanObject entityBeanObject = (EntityBeanObject) thisEntityData;
            if (entityBeanObject.has("name") && !entityBeanObject.isNull("name")) {
                Criteria nameCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), entityBeanObject.get("name"), 2);
                baseCrit = baseCrit == null ? nameCrit : baseCrit.and(nameCrit);
            }
        }
        return baseCrit;
    }
}
