/*
 * Builds the list filter for service packs. When the listing is navigated from a workstationci
 * parent, the criteria come from the workstation relationship, keyed by the Resources row whose
 * CIID is that parent's id; all other cases use the inherited filter.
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

public class ServicePackEntityHandler extends DefaultEntityHandler {

    public ServicePackEntityHandler(Entity entity) {
        super(entity);
        
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        if(navigationInfo!=null){
            if ( navigationInfo.getParentEntity()==Entity.getByName( "workstationci" )){
                Entity referringEntity = Entity.getByName("workstation");
                Long referringEntityId = navigationInfo.getParentId();
                Entity currentEntity = navigationInfo.getRefField().getRefEntity();
                // The relationship field links the workstation entity to the entity referenced by
                // the navigation's field, not to the CI entity itself.
                Field refField = EntityFields.getRelationshipField(referringEntity, currentEntity);
                Long resourceId = null;
                try {
                    // Takes RESOURCEID from the first Resources row whose CIID equals the parent
                    // id.
                    resourceId = (Long)  DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), referringEntityId, QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Criteria crit = getCriteriaForRelationship(sq, referringEntity, resourceId, refField);
                return crit;
            }
        }
        return super.getFilterCriteria(sq,  input,  navigationInfo);
    }
}
