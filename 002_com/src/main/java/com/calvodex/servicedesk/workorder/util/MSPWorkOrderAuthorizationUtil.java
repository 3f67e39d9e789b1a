/*
 * Extends work order association validation with an account check: after the base checks, it
 * compares the work order's account with the account of the linked project, problem or change, and
 * rejects a mismatch with an API exception. getInstance returns one shared instance.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPWorkOrderAuthorizationUtil extends WorkOrderAuthorizationUtil
{
	private static Logger logger = Logger.getLogger(MSPWorkOrderAuthorizationUtil.class.getName());

	 /**
	  * The instance is built when getInstance first touches this holder; if construction throws,
	  * the error is logged and getInstance returns null.
	  */
	 private static class ObjectHolder {
		 public static MSPWorkOrderAuthorizationUtil instance;

		 static {
			 try {
				 instance = new MSPWorkOrderAuthorizationUtil();
			 }catch(Exception ex)
			 {
				 logger.log(Level.SEVERE,"Unable to instantiate class for MSPWorkOrderAuthorizationUtil:",ex);
			 }

		 }
	 }

	 public static MSPWorkOrderAuthorizationUtil getInstance() {
		 return ObjectHolder.instance;
	 }
	 
	@Override
	public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID) throws Exception 
	{	
		super.validateAssociateInput(urlName, entityName, woID, assocID);
		Long woAccountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
		Long defaultAcc = AccountUtil.getInstance().getMSPOrganization();
		// With no associated ID, only the base validation applies.
		if(assocID!=null)
		{
			Long accountID=null;
			if(entityName.equals("request_project_association"))
			{
				accountID = (Long)MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{assocID}).get(assocID);
			}
			else if(entityName.equals("request_problem_association"))
			{
				accountID = MSPProblemAndChangeUtil.getInstance().getProblemAccountID(assocID);
				if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowMSPProblems", "PortalSettings")))
				{
					defaultAcc = null;
				}
			}
			else
			{
				// Any entity name other than the project or problem association is treated as a
				// change.
				accountID = AccountUtil.getInstance().getAccountForChange(assocID);
			}
			
			// Example: work order in account A, change in account B, neither the MSP organization,
			// so it throws. A work order of the MSP organization may link a change in B, but not a
			// problem.
			if( !(accountID.equals(woAccountID)) && !(defaultAcc!=null && accountID.equals(defaultAcc)) ) {
				if(!woAccountID.equals(defaultAcc) || entityName.equals("request_problem_association")) {
					// Cross-account association is only allowed for requests of the MSP organization, and never for problems
					throw new SDPAPIException(4001, "ACCOUNT");
				}
			}
		}		
	}
}
