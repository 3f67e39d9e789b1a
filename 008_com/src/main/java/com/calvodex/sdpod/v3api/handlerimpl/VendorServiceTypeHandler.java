/*
 * Deletes a vendor service type through the parent handler and turns a DataAccessException from
 * that delete into a 4001 API error on the id field, using the service type problem message key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class VendorServiceTypeHandler extends AdminEntityHandler 
{
	public VendorServiceTypeHandler(Entity entity)
	{
		super(entity);
	}
	
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		try {
			super.handleDelete(entityDO, apiRequest, entityJSON);
		} catch (DataAccessException daex) {
			throw new SDPAPIException("ae.admin.vendor.servicetype.delete.problemmessage", 4001, "id");
		}
	}

}
