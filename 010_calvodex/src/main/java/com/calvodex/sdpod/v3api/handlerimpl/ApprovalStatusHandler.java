/*
 * Produces allowed-value criteria for approval status lookups. It takes the cached handler's base
 * criteria and, unless the referring entity is "change", adds a criterion on the status name
 * column compared with YET_TO_INITIATE.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

public class ApprovalStatusHandler extends CachedEntityHandler {

	private static final String YET_TO_INITIATE = "Yet To Initiate";

	public ApprovalStatusHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		// A null referring entity does not take this early return and so gets the extra name
		// criterion.
		if (referringEntity != null && "change".equals(referringEntity.getName())) {
			return baseCrit;
		}
		// The column comes from the entity's "name" field definition, so the criterion follows
		// that field's table and column mapping.
		Field nameField = EntityFields.getFieldByName(entity, "name");
		Criteria excludeCrit = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), YET_TO_INITIATE, 1);
		// When the parent supplies no base criteria, the name criterion alone is returned.
		return baseCrit != null ? baseCrit.and(excludeCrit) : excludeCrit;
	}

}
