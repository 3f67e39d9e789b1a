/*
 * Adds account to the fields offered for department allowed values. This happens when departments
 * are picked under a cost center or request and the entity has no inactive field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class MSPDepartmentEntityHandler extends DepartmentEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(MSPDepartmentEntityHandler.class.getName());
    public MSPDepartmentEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {

        String[] allowedValueFields = super.getFieldsForAllowedValues();
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        // When the entity has an inactive field, or the navigation parent is absent or some other
        // entity, the base array is returned unchanged.
        if(deletedField == null)
        {
            Entity parentEntity = APIContext.getNavigationInfo().getParentEntity();
            if(parentEntity != null && ("cost_center".equalsIgnoreCase(parentEntity.getName()) || "request".equalsIgnoreCase(parentEntity.getName()))) {
               // A new array is built because the base result is a fixed-size array. For example,
               // {"name"} from the base becomes {"name", "account"}.
               ArrayList<String> allowedValueFieldsList = new ArrayList<>(Arrays.asList(allowedValueFields));
               allowedValueFieldsList.add("account");
               allowedValueFields = allowedValueFieldsList.toArray(new String[allowedValueFieldsList.size()]);
            }
        }
        return allowedValueFields;
    }
}
