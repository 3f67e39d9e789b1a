/*
 * Extends the account handler so the allowed values of an account's timezone reference field get
 * an extra condition on TimeZoneDefinition.NAME.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPAccountHandler extends AccountHandler {

    private static Logger logger = Logger.getLogger(SCPAccountHandler.class.getName());

    public SCPAccountHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
        // The extra criterion compares NAME with null using comparator 1 and is merged with the
        // inherited criteria. Other referring fields, or a null field, get the inherited criteria
        // unchanged.
        if (referringField != null && "timezone".equals(referringField.getName()))
        {
            Criteria timeZoneCrit = new Criteria(Column.getColumn("TimeZoneDefinition", "NAME"), null, 1);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, timeZoneCrit);
        }
        return criteria;
    }
}
