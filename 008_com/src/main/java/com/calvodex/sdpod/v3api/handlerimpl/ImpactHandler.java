/*
 * Deletes impact records through the inherited handler, then removes the priority matrix rows that
 * refer to the deleted impact.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class ImpactHandler extends CachedEntityHandler {

	public ImpactHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids,List<APIRequest> apiReqList) throws SDPAPIException
	{
		super.markAsDeleted(entity, ids, apiReqList);
		try{
			// Only ids[0] is used for the PriorityMatrix cleanup, which runs after the parent
			// deletion. Any failure here, including an empty ids array, surfaces as
			// SDPAPIException 4004.
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PriorityMatrix","IMPACTID"),ids[0], QueryConstants.EQUAL));
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}
	}
}
