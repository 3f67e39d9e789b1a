/*
 * Limits org role listings to roles whose ASSOCIATEDENTITY is GROUP, by adding that condition to
 * the list query before passing it to the parent's modifications.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SCPOrgRolesHandler extends OrgRolesHandler
{
	public SCPOrgRolesHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception
	{
		Criteria crit = origQuery.getCriteria();
		Criteria groupRoleCrit = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP", QueryConstants.EQUAL);
		// With no existing criteria the group condition stands alone, since and() needs an
		// existing Criteria to call on. Otherwise it is ANDed so earlier filters still apply.
		crit = (crit == null) ? groupRoleCrit : crit.and(groupRoleCrit);
		origQuery.setCriteria(crit);
		return super.modifyListQuery(input, origQuery, apiRequest);
	}
}
