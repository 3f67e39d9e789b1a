/*
 * Handles workflow field update actions. A sub request first takes the rule, meta details and
 * action transient values from its parent request before normal handling. Partial data queries are
 * sorted by the entity's order field when it is a real column, otherwise by its identifier field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;

public class WFFieldUpdateActionHandler extends DefaultEntityHandler{

	public WFFieldUpdateActionHandler(Entity entity) {
		super(entity);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// Sub requests inherit the workflow transient values of their parent request
		if(request.isSubRequest()) {
			APIRequest parentRequest = (((APIRequest.SubApiRequest)request).getParentRequest());
			// Each value is copied only when the parent has it, so a missing parent value never
			// overwrites one already on the sub request, and all are in place before
			// super.handleAPICall runs.
			if(parentRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT") != null) {
				request.setTransientValue("WFRULE_TRANSIENT_OBJECT",parentRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT"));
			}
			if(parentRequest.getTransientValue("WORKFLOW_META_DETAILS") != null){
				request.setTransientValue("WORKFLOW_META_DETAILS",parentRequest.getTransientValue("WORKFLOW_META_DETAILS"));
			}
			if(parentRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT") != null){
				request.setTransientValue("WFACTION_TRANSIENT_OBJECT",parentRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT"));
			}
		}
		super.handleAPICall(request);
	}

	 @Override
    	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception
        {
    	    SelectQuery query=super.getSelectQueryForPartialData(referringEntity,referringField,partialFieldsRequired);
    	    // The identifier column is the default sort, replaced by the order column only when
    	    // the entity has a non-dummy order field.
    	    Column col =getColumn(EntityFields.getIdentifierField(entity).getName(),query);
    		Field orderField = EntityFields.getFieldByName(entity, "order");
    		if(orderField!= null && !orderField.isDummyColumn()) 										{col = getColumn(orderField.getName(), query);}
            SortColumn sortCol =new SortColumn(col, true);
            query.addSortColumn(sortCol);
            return query;
       }

		}
