/*
 * Limits asset group queries for users under restricted access. The parent query is kept, and when
 * the current request has a user, criteria are set that allow only groups created by that user or
 * by users mapped to the same sites.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class AssetGroupEntityHandler extends CachedEntityHandler {

	public AssetGroupEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		APIRequest apiReq = APIContext.getAPIRequest();
		// The restriction applies only when restricted access is on and the request carries a user
		// id. Otherwise the parent query is returned unchanged.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && apiReq.userId!= null) {
			Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"),
					(Object) apiReq.userId, 0);
			Map usersites = AssetUtil.getInstance().getUserSites(apiReq.userId);
			// With at least one site, a subquery selects every user mapped to any of those sites,
			// and groups created by those users are also allowed. With no sites, only the user's
			// own groups remain.
			if (usersites != null && usersites.size() > 0) {
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
				subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
				Criteria siteCri = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),
						(Object) usersites.keySet().toArray(), 8);
				subQuery.setCriteria(siteCri);
				Column userCol = (Column) new DerivedColumn("USERID", subQuery);
				cri = cri.or(Column.getColumn("ResourceGroup", "CREATEDBY"), userCol, 8);
			}
			sql.setCriteria(cri);
		}
		return sql;
        
	}

}
