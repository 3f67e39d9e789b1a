/*
 * Extends the work order update handling. It reads the close-without-notification flag, keeps the
 * old account when none was sent, and, after the parent saves an update, detaches a billing
 * contract that no longer applies to the request.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.util.SCPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.SCPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPWorkOrderUpdateAPIUtil extends MSPWorkOrderUpdateAPIUtil{

	public SCPWorkOrderUpdateAPIUtil() throws Exception {
	}

	private static Logger logger = Logger.getLogger(SCPWorkOrderUpdateAPIUtil.class.getName());
	/**
	 * The instance is built lazily when getInstance first runs; if the constructor throws, the
	 * instance stays null.
	 */
	private static class ObjectHolder{
		public static SCPWorkOrderUpdateAPIUtil instance;
		
		static{
			try {
				instance = new SCPWorkOrderUpdateAPIUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Unable to instantiate class for MSPWorkOrderUpdateAPIUtil:",e);
			}
		}
	}
	
	public static SCPWorkOrderUpdateAPIUtil getInstance(){
		return ObjectHolder.instance;
	}
	
	
	
	public Boolean isCloseWithoutNotifEnabled(WorkOrder woBean) {
		// The cast requires an SCPWorkOrder bean; any other WorkOrder type throws
		// ClassCastException.
		SCPWorkOrder scpWoBean = (SCPWorkOrder)woBean;
		return scpWoBean.getCloseWithoutNotif();
	}

	protected void resetAccountToOldValueInBean(MSPWorkOrder newWOBean, MSPWorkOrder oldWOBean) {
		// The old account is restored only when the account is null and the user did not send the
		// field, so an explicit clearing by the user is kept.
		if((newWOBean.getAccountID() == null) && (newWOBean.isUserGivenField("account") == false)){
			newWOBean.setAccountID(oldWOBean.getAccountID());
		}
	}

	

	@Override
	public void invokePostDBHandlingForUpdate(WorkOrder woNewBean,DataObject woDO,EntityEvent event)throws Exception{
		super.invokePostDBHandlingForUpdate(woNewBean,woDO,event);
		SCPWorkOrder woNewBeanSCP = (SCPWorkOrder)woNewBean;
		SCPBillingUtil scpBillingUtil = SCPBillingUtil.getInstance();
		// The contract is looked up again from the saved product and account, because the update
		// may have changed either one.
		Long contractId = scpBillingUtil.getContractIdForProduct(woNewBeanSCP.getProductID(), woNewBeanSCP.getAccountID());
		// The contract is removed only when the bean still holds a contract id and either billing
		// no longer applies to the request or its product has no contract for the account.
		if ( (woNewBeanSCP.getAccountcontractID() != null)
				&& (!scpBillingUtil.isWorkOrderApplicableForBilling(woNewBeanSCP.getWorkOrderID(),woNewBeanSCP.getAccountID()) || contractId == null) ){
			scpBillingUtil.disAssociateContract(woNewBean.getWorkOrderID(), woNewBeanSCP.getAccountcontractID());
		}
	}


}
