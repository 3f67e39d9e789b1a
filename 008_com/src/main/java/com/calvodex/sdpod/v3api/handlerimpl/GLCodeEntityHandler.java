/*
 * Deletes GL codes through the cached entity handler and turns a data access failure during delete
 * into an API error with code 4001 on the id field and a message key; other exceptions pass
 * through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class GLCodeEntityHandler extends CachedEntityHandler
{
    public GLCodeEntityHandler(Entity entity)
    {
        super(entity);
    }
	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception
    {
		try
		{
			super.handleDelete(entityDO,apiRequest,entityJSON);
		}
		catch(DataAccessException daex)
		{
			throw new SDPAPIException("sdp.purchase.glcode.delete.errmsg", 4001,"id");
		}
    }
}
