/*
 * Serves the roles handler for support groups, reusing OrgRolesHandler. It adds
 * OrgRoles.ASSOCIATEDENTITY = "GROUP" both to the list scoping and to the single-record query, so
 * only group-level roles are returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SupportGroupRolesHandler extends OrgRolesHandler {

    public SupportGroupRolesHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The parent's scoping runs first, and the GROUP condition is ANDed onto whatever criteria
        // it set.
        super.applyScopingRulesForSelectQuery(query,apiRequest);
        Criteria cri = query.getCriteria();
        if(cri != null){
            cri = cri.and(new Criteria(Column.getColumn("OrgRoles","ASSOCIATEDENTITY"),"GROUP", QueryConstants.EQUAL));
        }
        else{
            cri = new Criteria(Column.getColumn("OrgRoles","ASSOCIATEDENTITY"),"GROUP", QueryConstants.EQUAL);
        }
        query.setCriteria(cri);
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        // The GROUP condition is also added here, so fetching the id of a non-group role finds no
        // row.
        SelectQuery sql = super.getSelectQueryForEntityGet(id);
        Criteria cri = sql.getCriteria();
        if(cri != null){
            cri = cri.and(new Criteria(Column.getColumn("OrgRoles","ASSOCIATEDENTITY"),"GROUP", QueryConstants.EQUAL));
        }
        else{
            cri = new Criteria(Column.getColumn("OrgRoles","ASSOCIATEDENTITY"),"GROUP", QueryConstants.EQUAL);
        }
        sql.setCriteria(cri);
        return sql;
    }
}
