/*
 * Narrows the placeholder list for request notes by overriding the search criteria of
 * CachedEntityHandler. When the input JSON has "for" set to "request_notes", the parent's criteria
 * are joined with a filter on the request module and on placeholder names allowed for the caller's
 * user type; any other request gets the parent's criteria unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

public class PlaceHolderHandler extends CachedEntityHandler {

	public PlaceHolderHandler(Entity entity) {
		super(entity);
	
	}
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria search_criteria = super.getSearchCriteria(input, sq);
		
		// for request notes, return only request module place holders allowed for the user type
		if(APIContext.getAPIRequest().inputData!=null && APIContext.getAPIRequest().inputData.getInputJSON()!=null) {
			String forStr = APIContext.getAPIRequest().inputData.getInputJSON().optString("for");
			if("request_notes".equals(forStr)) {
				// technicians get the full allowed list, other users only the ticket owner
				ArrayList<String> allowedValues = null;
				// User type comes from the request's userId; technicians may use four
				// placeholders, every other user type only ticket_owner.
				if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId))) {
					allowedValues = new ArrayList<>();
					allowedValues.add("ticket_owner");
					allowedValues.add("requester");
					allowedValues.add("on_behalf_of");
					allowedValues.add("editor");
				}else {
					allowedValues = new ArrayList<>();
					allowedValues.add("ticket_owner");
				}
				Criteria moduleCrit = new Criteria(Column.getColumn("PlaceHolders", "MODULE"), "request", 0, false);
				if (allowedValues != null) {
					Criteria allowedCrit = new Criteria(Column.getColumn("PlaceHolders", "NAME"), allowedValues.toArray(),
							8, false);
					moduleCrit = moduleCrit.and(allowedCrit);
				}
				// The parent may return null, in which case the module filter becomes the whole
				// criteria rather than being joined with and.
				if (search_criteria == null) {
					search_criteria = moduleCrit;
				} else {
					search_criteria = search_criteria.and(moduleCrit);
				}
				
			}
		}
		return search_criteria;
	}	

}
