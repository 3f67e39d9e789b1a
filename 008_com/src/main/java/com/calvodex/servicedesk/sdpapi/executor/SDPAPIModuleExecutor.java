package com.calvodex.servicedesk.sdpapi.executor;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * A module of the older XML API: APIServlet makes one for each call with the call's operation (read, add, update,
 * delete) and its technician, and hands it the input (an XML document, or JSON), the path's tokens after the module
 * and the format; the module answers a document, or null for no output.
 */
public abstract class SDPAPIModuleExecutor {

	protected String operationName;

	protected Long technicianID;

	public SDPAPIModuleExecutor(String operationName, Long technicianID) {
		this.operationName = operationName;
		this.technicianID = technicianID;
	}

	public abstract Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException;

	/** Whether the path has exactly the given number of tokens. */
	protected boolean isURLTokenCountValid(ArrayList<String> urlTokenList, int count) {
		return urlTokenList != null && urlTokenList.size() == count;
	}

	/** The module's XML answer as a document. */
	protected Document convertToDocument(String xmlData) throws Exception {
		return SDPAPIUtil.getInstance().getXMLDoc(xmlData);
	}
}
