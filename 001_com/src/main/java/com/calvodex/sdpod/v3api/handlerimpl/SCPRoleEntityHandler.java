/*
 * Narrows the parent's all-roles criteria so the role named "EnableCMDB" is left out of role lists
 * built from it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SCPRoleEntityHandler	extends MSPRoleEntityHandler {
	
	public SCPRoleEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getAllRolesCriteria() throws Exception {
		
		Criteria criteria = super.getAllRolesCriteria();	
		// ANDed onto the parent criteria, so every parent condition still applies.
		criteria = criteria.and(new Criteria(Column.getColumn("AaaRole","NAME"), "EnableCMDB", QueryConstants.NOT_EQUAL));
		
		return criteria;
	}

}
