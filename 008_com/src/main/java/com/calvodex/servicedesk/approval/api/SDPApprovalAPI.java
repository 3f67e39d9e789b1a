package com.calvodex.servicedesk.approval.api;

/**
 * The approval API of the service desk editions (all but the asset edition), which ApprovalAPI.getInstance
 * loads by name. Its approvals are the purchase orders' and purchase requests' of ApprovalAPI; the requests'
 * and changes' approvals would come from their modules, which this tree does not hold, so for them the
 * base answers that there are none.
 */
public class SDPApprovalAPI extends ApprovalAPI {

	public SDPApprovalAPI() throws Exception {
		super();
	}
}
