/*
 * Extends the parent's allowed-value fields with display_name, copying them into a new list so the
 * parent's array is left unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;

public class WFEventHandler extends CachedEntityHandler {
	
	public WFEventHandler(Entity entity) {
		super(entity);
	}
	
    @Override
    protected String[] getFieldsForAllowedValues()
    {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        ArrayList<String>  fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
        fieldsList.add("display_name");
        return fieldsList.toArray(new String[0]);
    }

}
