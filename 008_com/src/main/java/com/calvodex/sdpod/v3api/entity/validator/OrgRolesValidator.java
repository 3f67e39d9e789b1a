/*
 * Checks organisation roles before they are saved, after the base preprocessing. An ADD is refused
 * once the associated entity already holds the configured maximum number of roles, capped at 100.
 * When a name is sent, it is normalized and a display_name symbol is derived from it. A matching
 * role name in RoleDefinition then rejects the request with 4008.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.APICodes;

public class OrgRolesValidator extends DefaultEntityValidator{

    public OrgRolesValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        super.validateAndPreProcess(oldBean, newBean);

        // The limit comes from global config, so a missing or non-numeric value makes Long.valueOf
        // throw. A value above 100 is cut down, e.g. 150 becomes 100.
        Long max_role_count = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ROLES_COUNT","OrgRoles_Count_Limit"));
        max_role_count = max_role_count>100 ? 100 : max_role_count;
        if(apiRequest.operation.equals(EntityOperation.ADD)){
            SelectQuery countQry = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Column countColumn = Column.getColumn("OrgRoles", "ORGROLEID").count();
            countQry.addSelectColumn(countColumn);
            Criteria countCrit = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), newBean.getString("associated_entity"), 0);
            countQry.setCriteria(countCrit);
            // Counts existing OrgRoles rows for the same associated_entity. The check is
            // inclusive: with a limit of 100 and 100 existing roles, the add is refused.
            Long count = DButilities.getInstance().executeAndGetCountFromDB(countQry, 1);
            if(count >= max_role_count)
            	throw new SDPAPIException("api.max.limit.exceeded", max_role_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), newBean.optString("associated_entity")+ " ROLES");
        }
        // check for duplicate name.
        if(newBean.has("name")) {
            String roleName = newBean.getString("name");
            // Runs of spaces collapse to one, so "  Sales   Lead " is stored as "Sales Lead".
            roleName = roleName.trim().replaceAll("( )+", " ");
            newBean.putOpt("name",roleName.trim());
            
            // From that name the display symbol becomes "$SALES_LEAD$".
            String symbol = "$"+(roleName.trim().toUpperCase()).replace(" ","_")+"$";
            newBean.put("display_name", symbol);
           
            SelectQuery checkDupQry = new SelectQueryImpl(Table.getTable("RoleDefinition"));
            // Joins RoleDefinition ROLEID to OrgRoles ORGROLEID, so each match also carries its
            // associated entity.
            Join join =  new Join("RoleDefinition","OrgRoles",new String[]{"ROLEID"},new String[]{"ORGROLEID"},1);
            checkDupQry.addJoin(join);
            checkDupQry.addSelectColumn(Column.getColumn("RoleDefinition", "ROLEID"));
            checkDupQry.addSelectColumn(Column.getColumn("OrgRoles", "ORGROLEID"));
            checkDupQry.addSelectColumn(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"));
            Criteria c1 = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), roleName.trim(), 2);
            // On UPDATE, the stored role's id is added as a ROLEID condition alongside the name
            // match.
            if(EntityOperation.UPDATE == apiRequest.operation){
                c1 = c1.and(new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), oldBean.getLong("id"), 1));
            }
            // Outside the ESM directory, the search is limited by HELPDESKID, compared with the
            // pair of null and the current helpdesk.
            if(!MDHThreadLocal.isESMDirectory()){
                c1 = c1.and(new Criteria(Column.getColumn("RoleDefinition", "HELPDESKID"), new Long[]{null,MDHThreadLocal.getHelpdesk()}, 8));
            }
            checkDupQry.setCriteria(c1);
            DataObject checkDupDO = DataAccess.get(checkDupQry);
            // Any row returned means the name is taken, whatever entity it belongs to.
            if(checkDupDO.containsTable("RoleDefinition")){
                String assocEntityName = (String)checkDupDO.getFirstValue("OrgRoles","ASSOCIATEDENTITY");
                throw new SDPAPIException("sdp.admin.orgrole.messages.failure.duplicaterolename", 4008, "name");
            }

        }
    }
}
