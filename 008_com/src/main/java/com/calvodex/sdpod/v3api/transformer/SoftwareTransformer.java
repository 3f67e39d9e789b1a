/*
 * Shapes software entities for the API. The comma-separated images string becomes an array of
 * paths under the current helpdesk's custom software folder. A DOUBLE field named cost is rendered
 * as a string formatted by the global configuration. transformEntityJSON does not call the
 * parent's version, so only the images rewrite happens there.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareTransformer extends DefaultEntityTransformer {

    public SoftwareTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // A missing images key yields null here, so the JSON is left untouched.
        String imageStr = entityJSON.optString("images", null);
        if (imageStr != null) {
            Long portalId = MDHThreadLocal.getHelpdesk();
            JSONArray imagesArray = null;
            // Example: helpdesk 5, software id 12 and images "a.png,b.png" give
            // ["/custom/5/software/12/a.png", "/custom/5/software/12/b.png"]. The names are not
            // trimmed, and an empty string still yields one entry equal to the bare folder path.
            String location = "/custom/" + portalId + "/" + "software/" + entityJSON.getId() + "/";
            imagesArray = new JSONArray();
            String[] images = imageStr.split(",");
            for (int i = 0; i < images.length; i++) {
                imagesArray.put(location + images[i]);
            }
            entityJSON.put("images", imagesArray);
        }
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        String fieldName = field.getName();
        if(field.getFieldType() == FieldType.DOUBLE && "cost".equals(fieldName)) {
            // The value is cast to Double when present, so it must be one; null becomes JSON null
            // rather than a formatted string.
            return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)value);
        }
        return super.getTransformedValue(field, value, listInfo);
    }

}
