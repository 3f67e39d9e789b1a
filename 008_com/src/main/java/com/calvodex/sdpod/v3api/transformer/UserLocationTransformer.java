/*
 * Renders user location records. Every Double field value becomes a string with five decimal
 * places, and other values go through the base transform. Each record also gets a maps object
 * saying whether maps are enabled in the global configuration.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.Map;

import org.json.JSONObject;

public class UserLocationTransformer extends  EntityTransformer {

	public UserLocationTransformer(Entity entity) {
		super(entity);
		
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
	      // A null value is not a Double, so it falls through to the base transform unchanged.
	      if(value != null && value instanceof Double) {
	    	  	int numOfDecPoints = 5;
	        	String valueStr = CommonUtil.getDoubleAsString((Double) value, numOfDecPoints);
	            value = valueStr;
	            return value;
	      }
		
		return super.getTransformedValue(field, value, listInfo);
	}
		
		
		
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,ListInfo listInfo ,Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		String isMapsEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");
		// A missing config entry becomes the string "false", so the flag is always written as a
		// string, never as a JSON boolean.
		if(isMapsEnabled == null){
			isMapsEnabled="false";
		}
		JSONObject mapsObj = new JSONObject();
		mapsObj.put("enabled", isMapsEnabled);
		entityJson.put("maps",mapsObj);
		
	}
}
