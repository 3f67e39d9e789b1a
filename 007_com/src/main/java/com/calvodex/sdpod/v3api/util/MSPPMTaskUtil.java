package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONObject;

/**
 * The MSP edition's scheduled requests (the requests a maintenance schedule raises for a customer account), which
 * no file of the tree held (nor a core class of them), as the SCP edition's SCPPMTaskUtil extends it. The
 * edition comes with the MSP licence, which this program does not have: its members refuse, as the edition's
 * AccountUtil does.
 */
public class MSPPMTaskUtil {

	protected MSPPMTaskUtil() {
	}

	/** The query of the scheduled request's record. */
	public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
		throw notLicensed();
	}

	/** The request bean that the scheduled request raises, with its template's fields. */
	protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {
		throw notLicensed();
	}

	protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {
		throw notLicensed();
	}

	/** Records that the scheduled request failed with the error. */
	protected void handleMaintenanceException(Long sReqID, int errorCode, String message) throws Exception {
		throw notLicensed();
	}

	public void handleEntityMessageForError(EntityMessages em, int errorCode) {
		throw notLicensed();
	}

	/** The log's message for the error; null when the code is not the edition's. */
	public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
		throw notLicensed();
	}

	private static IllegalStateException notLicensed() {
		return new IllegalStateException("The MSP edition is not licensed");
	}
}
