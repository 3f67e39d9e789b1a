/*
 * Adapts the consumable module handler for this edition, with each override calling the parent
 * first and then adjusting its result. The API is allowed by the license check for "Product".
 * Metadata is cut down to two fields. GET allowed-value lookups leave out one entity definition.
 * Converted data objects copy the display name into the component type row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SCPConsumableModuleHandler extends ConsumableModuleHandler {

    public SCPConsumableModuleHandler(Entity entity) {
        super(entity);
    }

    /**
     * The answer depends only on the license check for the "Product" entity; the request itself is
     * not inspected.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
    {
        return SDPAPIUtil.validateLicenseForEntity("Product");
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject result = super.getMetaInfoFor(apiRequest);
        // The fields object is rebuilt from just these two keys, so every other field the parent
        // returned is dropped; each key must exist in the parent's fields or getJSONObject throws.
        String[] requiredFields = new String[]{"display_name","description"};
        JSONObject fieldsObj = new JSONObject();
        for(String field: requiredFields){
            JSONObject curFieldObj = result.getJSONObject("fields").getJSONObject(field);
            if(field.equals("name")){
                curFieldObj.getJSONObject("constraints").remove("regex");
            }
            else if(field.equals("display_name")){
                // The display_name field is relabelled with the common name key and its localized
                // text.
                curFieldObj.put("display_key", "sdp.common.name");
                curFieldObj.put("display_name", SDPAPIUtil.getI18NString("sdp.common.name"));
            }
            fieldsObj.put(field, curFieldObj);
        }
        result.put("fields", fieldsObj);
        return result;
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getBaseCriteriaForAllowedValues(crit,referringEntity,referringField,referringEntityId,thisEntityData,currentValueInDB,joins,apiRequest);
        // Only GET requests get the extra filter; other operations keep the parent criteria
        // unchanged.
        if(apiRequest.operation != EntityOperation.GET){
            return criteria;
        }
        // Excludes the entity definition whose id CustomModuleUtil returns for
        // "consumable_consumable".
        Criteria scpCrit = new Criteria(Column.getColumn("EntityDefinition","ENTITY_ID"), CustomModuleUtil.getEntityID("consumable_consumable"), QueryConstants.NOT_EQUAL);
        return APIFrameworkUtil.mergeCriteria(criteria, scpCrit);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dob = super.convertToDO(apiRequest);
        // When both tables are present, the first component type row takes the first entity
        // definition's display name, keeping the two names equal; otherwise the parent's object is
        // returned untouched.
        if(dob.containsTable("EntityDefinition") && dob.containsTable("ComponentType"))
        {
            String name = dob.getFirstValue("EntityDefinition","DISPLAY_NAME").toString();
            Row r = dob.getFirstRow("ComponentType");
            r.set("COMPONENTTYPENAME",name);
            dob.updateRow(r);
        }
        return dob;
    }



}
