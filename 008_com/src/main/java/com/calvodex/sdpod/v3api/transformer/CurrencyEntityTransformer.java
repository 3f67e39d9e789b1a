/*
 * Marks the base currency as prominent and turns exchange_rate into a string after the standard
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class CurrencyEntityTransformer  extends EntityTransformer {

	public CurrencyEntityTransformer(Entity entity) {
		super(entity);
		
	}
	
	@Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {


        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        // optBoolean gives false when the key is missing or not boolean, so only an explicit true
        // sets prominent.
        if(entityJSON.optBoolean("is_base_currency"))
        {
        	entityJSON.put("prominent",Boolean.TRUE);
        }
        if(entityJSON.has("exchange_rate"))
        {
        	// optDouble gives NaN for a non-numeric value, which becomes "NaN". A rate of 75
        	// becomes "75.0".
        	Double exchange_rate = (Double)entityJSON.optDouble("exchange_rate");
        	entityJSON.put("exchange_rate",exchange_rate.toString());
        }
        
		
    }

}
