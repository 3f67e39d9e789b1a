/*
 * Adjusts product handling in three places. Allowed-value lookups offer only products with
 * ISDELETED false. A delete ends in an API error when the request's transient value "inactive" is
 * true after the parent's delete has run. Viewing a product records it in the user's recent items
 * with a link to the product view page.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCPProductEntityHandler extends ProductEntityHandler
{
	public SCPProductEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * ANDs ISDELETED = false onto the incoming criteria, or uses that condition alone when the
	 * criteria is null. The remaining parameters are not used here.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		Criteria activeProd = new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
		if (crit != null)
		{
			crit = crit.and(activeProd);
		}
		else
		{
			crit = activeProd;
		}
		return crit;
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		// The flag check sits in finally, so it runs whether or not the parent delete throws. When
		// the flag is true, the SDPAPIException with code 4001 replaces any exception thrown by
		// the parent.
		try
		{
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
		finally
		{
			// The null test comes before the unboxing cast; without it, an absent value would
			// throw NullPointerException.
			if (apiRequest.getTransientValue("inactive") != null && (boolean) apiRequest.getTransientValue("inactive"))
			{
				throw new SDPAPIException("scp.product.cantDelMsg", 4001);
			}
		}

	}

	/**
	 * Takes the title from the bean's name and passes no image. apiRequest.entityId must be
	 * non-null, because toString is called on it to build the URL.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception
	{
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "Products";
		String image = null;
		String url = "ProductDef.do?mode=view&itemID=" + apiRequest.entityId.toString();
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
	}
}
