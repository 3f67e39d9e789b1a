/*
 * Applies to the associated_roles field of the user entity. When there is no user id, or the user
 * is a portal requester, the role choices are narrowed to SDGuest. In all other cases the parent's
 * criteria are returned unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCPUserHandler extends MSPUserHandler
{
	public SCPUserHandler(Entity entity) throws Exception
	{
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		if ("associated_roles".equals(referringField.getName()) && "user".equals(this.entity.getName()))
		{
			// A null id has no stored user to look up, so it gets the same restriction as a portal
			// requester.
			if (id == null || MDHUsers.getInstance().isPortalRequester(id))
			{
				Criteria explicitAllowedValueCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
				// Relies on the parent returning a compound criteria. Its left operand is kept,
				// its right operand is dropped, and the SDGuest condition is ANDed in its place.
				baseCrit = baseCrit.getLeftCriteria().and(explicitAllowedValueCriteria);
			}
		}
		return baseCrit;
	}

}
