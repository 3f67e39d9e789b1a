/*
 * After the default transformation, writes the CI type name into both the child_ci and parent_ci
 * objects of a relationship, looked up from each ci_type id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class CiRelationshipTransformer extends DefaultEntityTransformer {

    public CiRelationshipTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        JSONObject childCIObject = entityJSON.optJSONObject("child_ci");
        JSONObject parentCIObject = entityJSON.optJSONObject("parent_ci");

        // Skipped when the child object is absent or its ci_type is missing or null, so partial
        // relationships pass through unchanged.
        if( childCIObject!=null && childCIObject.has("ci_type") && !childCIObject.isNull("ci_type") ) {
            JSONObject ciTypeObj = childCIObject.getJSONObject("ci_type");
            Long ciTypeId = ciTypeObj.getLong("id");
            // The id must be present and numeric, or getLong throws and the transform fails.
            ciTypeObj.put("name",CMDBUtil.getInstance().getCIType(ciTypeId));
            childCIObject.put("ci_type",ciTypeObj);
            entityJSON.put("child_ci",childCIObject);
        }

        // Same lookup for the parent side, done independently, so one side can be filled while the
        // other is not.
        if( parentCIObject!=null && parentCIObject.has("ci_type") && !parentCIObject.isNull("ci_type") ) {
            JSONObject ciTypeObj = parentCIObject.getJSONObject("ci_type");
            Long ciTypeId = ciTypeObj.getLong("id");
            ciTypeObj.put("name",CMDBUtil.getInstance().getCIType(ciTypeId));
            parentCIObject.put("ci_type",ciTypeObj);
            entityJSON.put("parent_ci",parentCIObject);
        }


    }
}
