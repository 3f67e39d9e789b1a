/*
 * Narrows the channel metadata of the parent handler by hiding three more fields from the metainfo
 * response.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class SCPChannelHandler extends MSPChannelHandler
{
    private static final Logger LOGGER = Logger.getLogger(SCPChannelHandler.class.getName());
      
    public SCPChannelHandler(Entity entity)
    {
        super(entity);
    }

    @Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData,NavigationInfo parentInfo) {
    	// A field stays in metainfo only if the parent keeps it and its name is not
    	// site_sys_attribute, department or jobtitle; the parent check runs first, so the parent's
    	// exclusions always apply.
    	if (super.includeFieldInMetainfo(field, inputData,parentInfo)) {
    		String fieldname = field.getName();
    		if("site_sys_attribute".equals(fieldname) || "department".equals(fieldname) || "jobtitle".equals(fieldname)) {
    			return false;
    		}
    		return true;
    	}
		return false;
	}

}
