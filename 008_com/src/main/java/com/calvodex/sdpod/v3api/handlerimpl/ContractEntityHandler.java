/*
 * Changes how contracts are filtered when they are listed under an asset CI or workstation CI. In
 * that case the parent id in the path is a CI id. It is mapped to the matching Resources row, and
 * the contracts are filtered by their relationship to that asset resource. Other navigation, or
 * none, uses the default filter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class ContractEntityHandler extends DefaultEntityHandler {
    public ContractEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // Parent entities are compared by reference to the entities registered under these names.
        if (navigationInfo!=null && (navigationInfo.getParentEntity()== Entity.getByName("assetci") || navigationInfo.getParentEntity()== Entity.getByName("workstationci"))) {
            Entity referringEntity = Entity.getByName("asset");
            Long referringEntityId = navigationInfo.getParentId();
            Field refField = EntityFields.getRelationshipField(referringEntity, Entity.getByName("contract"));
            // If the Resources lookup throws, the stack trace is printed and resourceId stays null
            // for the relationship criteria.
            Long resourceId=null;
            try{
                // Resources.CIID links a CI to its resource row; the RESOURCEID from the first
                // matching row is used as the asset id.
                resourceId =(Long) DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources", "CIID"),referringEntityId,QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
            }catch(Exception e){
                e.printStackTrace();
            }
            Criteria crit = getCriteriaForRelationship(sq, referringEntity, resourceId, refField);
            return crit;
        }
        return super.getFilterCriteria(sq, input, navigationInfo);
    }
}
