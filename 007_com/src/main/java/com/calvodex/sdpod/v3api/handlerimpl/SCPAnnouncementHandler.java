/*
 * Widens the allowed-values criteria for announcement references: for the user_email field, active
 * portal users are offered on top of whatever the parent handler permits. Any other referring
 * field gets the incoming criteria back unchanged, and the parent is not consulted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCPAnnouncementHandler extends AnnouncementHandler
{
	public SCPAnnouncementHandler(Entity entity)
	{
		super(entity);
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		if("user_email".equals(referringField.getName()))
		{
			baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
			
			Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
			// Using OR rather than AND means any PortalUsers row with STATUS ACTIVE qualifies,
			// even one the parent's criteria would exclude.
			baseCrit = baseCrit.or(crit);
		}

		return baseCrit;
	}
}
