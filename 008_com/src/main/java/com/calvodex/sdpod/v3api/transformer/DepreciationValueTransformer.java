/*
 * Converts remaining_life from a number into a duration string for the logged-in user, except when
 * the list is filtered by annual_depreciation, where the raw number is kept.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class DepreciationValueTransformer extends EntityTransformer{
    public DepreciationValueTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        boolean isAnnualDepreciation = false;
        if(listInfo != null && listInfo.getFilterBy() != null){
            JSONObject filterBy = new JSONObject(listInfo.getFilterBy());
            // The filter JSON must contain a name key, or get throws.
            if("annual_depreciation".equals(filterBy.get("name"))){
                isAnnualDepreciation = true;
            }
        }
        // A null remaining_life is left untouched. A non-numeric one gives 0 through optInt, and 0
        // is then converted.
        if(!isAnnualDepreciation && !entityJSON.isNull("remaining_life")){
            int remLife = entityJSON.optInt("remaining_life");
            String remainingLife = new DepreciationUtil().convertIntToDuration(APIContext.getLoggedInUserId(), remLife);
            entityJSON.put("remaining_life", remainingLife);
        }
    }
}
