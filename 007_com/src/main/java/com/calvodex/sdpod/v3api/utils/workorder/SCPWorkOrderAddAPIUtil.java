/*
 * Extends the work order add handling. It puts an explicit null product on new requests that have
 * none, and it reports whether the current user is a sales representative type.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.SCPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPWorkOrderAddAPIUtil extends MSPWorkOrderAddAPIUtil{

	public SCPWorkOrderAddAPIUtil() throws Exception {
	}

	private static Logger logger = Logger.getLogger(SCPWorkOrderAddAPIUtil.class.getName());
	/**
	 * The instance is built lazily when getInstance first runs; if the constructor throws, the
	 * instance stays null.
	 */
	private static class ObjectHolder{
		public static SCPWorkOrderAddAPIUtil instance;
		
		static{
			try {
				instance = new SCPWorkOrderAddAPIUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Unable to instantiate class for MSPWorkOrderUpdateAPIUtil:",e);
			}
		}
	}
	
	public static SCPWorkOrderAddAPIUtil getInstance(){
		return ObjectHolder.instance;
	}
	
	@Override
	public void setAddRequestPreDefaultValues(WorkOrder bean)throws Exception{
		super.setAddRequestPreDefaultValues(bean);
		SCPWorkOrder woBean = (SCPWorkOrder)bean;
		// An explicit JSON null is used, so the "product" key is always present on the bean after
		// the defaults are set.
		if(!woBean.has("product")) {
			woBean.put("product", JSONObject.NULL);
		}
	}

	public boolean getIsAccMngr() throws Exception {
		// Defers entirely to ServiceDeskUtil's check of the current user type.
		return ServiceDeskUtil.getInstance().isSalesRepSDUserType();
	}
	
	
}
