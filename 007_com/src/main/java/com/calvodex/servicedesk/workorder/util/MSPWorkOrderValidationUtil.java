package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;

/**
 * The MSP edition's checks of a request's values, which no file of the tree held: the request's checks, as the
 * SCP edition's SCPWorkOrderValidationUtil extends them. Its own steps (the account's checks before the
 * request is kept) come with the MSP licence, which this program does not have: they refuse, as the edition's
 * AccountUtil does.
 */
public class MSPWorkOrderValidationUtil extends WorkOrderValidationUtil {

	public MSPWorkOrderValidationUtil() throws Exception {
	}

	public void preDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}

	/** The request's fields that the edition's module does not take. */
	public ArrayList<String> getInvalidFieldsBasedOnModule() throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
