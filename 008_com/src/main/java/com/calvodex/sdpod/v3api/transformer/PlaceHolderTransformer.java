/*
 * Localizes placeholder display names. A non-null display_name is treated as a resource bundle
 * key, resolved for the logged-in user and prefixed with "$". Every other field goes to the parent
 * transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import java.util.logging.Logger;

public class PlaceHolderTransformer extends EntityTransformer{

	private static Logger logger = Logger.getLogger(PlaceHolderTransformer.class.getName());
	public PlaceHolderTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value,ListInfo listInfo) throws Exception {
		if("display_name".equals(field.getName()) && value != null) { 
				SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
				// For example, a key whose text is "Subject" returns "$Subject". The value must be
				// a String for the cast, and errors from getString are not caught here.
				String displayName = "$"+bnd.getString((String) value);
				return displayName;		
		}	
		return super.getTransformedValue(field, value, listInfo);
	}
}
