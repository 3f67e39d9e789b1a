/*
 * Limits the roles that role entities return, for allowed-value lookups and for listings, to the
 * criteria built by getAllRolesCriteria. Both paths first join AaaRole to AaaRoleToCategory and
 * SDRoles on ROLE_ID, because that criteria refers to AaaRoleToCategory columns. The criteria
 * starts from this service's roles and adds conditions on role names. Which conditions are added
 * depends on the build type, enabled modules, site and helpdesk settings, the current user's
 * roles, and whether a helpdesk is being created or updated.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class RoleEntityHandler extends PartialDataHandler {

    public RoleEntityHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, APIRequest apiRequest) throws Exception {
        // Adds the same two joins as the listing path, so the criteria from
        // getBaseCriteriaForAllowedValues can use AaaRoleToCategory columns.
        SelectQuery sql = super.getSelectQueryForAllowedValues( referringEntity, referringField, referringEntityId, thisEntityJSON,  apiRequest );
        sql.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        sql.addJoin(new Join("AaaRole", "SDRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
        return sql;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON ,ArrayList<Long> currentDBValue , APIRequest apiRequest) throws Exception {

        // The referring entity, field, JSON and current values are ignored. The role criteria is
        // ANDed onto any criteria passed in, or is used alone when none is.
        if (toReturn != null) {
            toReturn = toReturn.and(getAllRolesCriteria());
        } else {
            toReturn = getAllRolesCriteria();
        }
        return toReturn;
    }

    @Override
    public void applyScopingRulesForSelectQuery(final SelectQuery query,APIRequest apiRequest) throws Exception {
        // Any criteria already on the query is replaced, not ANDed, and the parent's scoping rules
        // are never called.
        query.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
        query.addJoin(new Join("AaaRole", "SDRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
        try{
            query.setCriteria(getAllRolesCriteria());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failure while building the criteria is rethrown as SDPAPIException 4004 with the
            // original message.
            throw new SDPAPIException(4004,e.getMessage());
        }

    }

    protected Criteria getAllRolesCriteria() throws Exception {

        // Roles of this service that have no category mapping
        Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0);
        Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);
        criteria = criteria.and(serviceIDCrit);
        // While a helpdesk is being created or updated, the SDChangeManager and SDAdmin name
        // conditions below are not added.
        Boolean isHelpDeskCreation = MDHSettings.getInstance().isHelpDeskCreationInProcess();
        Boolean isHelpDeckUpdation = MDHSettings.getInstance().isHelpDeskUpdateInProcess();
        // Asset builds add a NAME condition for SDGuest, and remote asset builds add further ones
        // for AERemoteControl and SDReport.
        if(ServiceDeskUtil.getInstance().isAssetBuild()) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ("SDGuest"), 1));
            if(AssetUtil.isRemote) {
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ("AERemoteControl"), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ("SDReport"), 1));
            }
        }
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && !isHelpDeskCreation && !isHelpDeckUpdation){
            Criteria itilCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", 1);
            criteria= criteria.and(itilCrit);
        }
        // The EnableCMDB condition is added when CMDBModule is off or the build is remote, whether
        // or not this is an asset build.
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || AssetUtil.isRemote){
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ("EnableCMDB"), 1));
        }
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !isHelpDeskCreation && !isHelpDeckUpdation){
             criteria=criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ("SDAdmin"), 1));
        }
        // The SDSiteAdmin condition is added unless sites are enabled and this is an IT helpdesk.
        if(!ServiceDeskUtil.getInstance().isSiteEnabled() || !MDHSettings.getInstance().isITHelpdesk()){
            criteria=criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), ("SDSiteAdmin"), 1));
        }
        // This SDApprovePO condition uses a different comparator code from the name conditions
        // above, and it is added in every case.
        Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), "SDApprovePO", 3);
        criteria = criteria.and(sdAppRoleCrit);
        if(MDHSettings.getInstance().isITHelpdesk()){
            Criteria conCri = new Criteria(Column.getColumn("AaaRole", "NAME"), "DCAdmin", 0);
            conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "DCGuest", 0));
            conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "MDMPAdmin", 0));
            conCri = conCri.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "MDMPGuest", 0));
            // The four names are ORed with the whole criteria built so far. A row matching one of
            // them passes even if it fails the service, category and name conditions above.
            criteria = criteria.or(conCri);
        }
        return criteria;
    }

}
