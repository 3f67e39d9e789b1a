/*
 * Adds the site field to the cached-entity handler's list of fields that offer allowed values, but
 * only when sites are enabled.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;

public class QueueHandler extends CachedEntityHandler {

    public QueueHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        ArrayList<String> fieldsList = new ArrayList(Arrays.asList(parentAllowedFieldsArray));
        try {
            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                fieldsList.add("siteid");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fieldsList.toArray(new String[]{});
    }


}
