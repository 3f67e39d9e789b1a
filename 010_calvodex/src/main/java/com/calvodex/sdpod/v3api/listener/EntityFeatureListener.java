/*
 * Routes entity events to the SDFeatureEnum constant named by the bean's "feature" object. It
 * calls preProcess before the database write and postDB after it, and does nothing when no feature
 * is present.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.SDFeatureEnum;

import org.json.JSONObject;

public class EntityFeatureListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        SDFeatureEnum sdFeatureEnum = getFeatureEnum(event);
        if (sdFeatureEnum != null) {
            sdFeatureEnum.preProcess(event);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        SDFeatureEnum sdFeatureEnum = getFeatureEnum(event);
        if (sdFeatureEnum != null) {
            sdFeatureEnum.postDB(event);
        }
    }

    private SDFeatureEnum getFeatureEnum(EntityEvent event) {
        // A delete reads the old read-only bean; other operations read the new bean.
        EntityBeanObject beanObject = event.request.operation == EntityOperation.DELETE ? event.old_ro_beanobj : event.new_beanobj;
        JSONObject featureJSON = beanObject != null ? beanObject.optJSONObject("feature") : null;
        if (featureJSON != null) {
            String configName = (String) featureJSON.get("name");
            // The name is uppercased to match the constant, so "abc" looks up ABC. An unknown name
            // makes valueOf throw IllegalArgumentException.
            return SDFeatureEnum.valueOf(configName.toUpperCase());
        }
        return null;
    }
}
