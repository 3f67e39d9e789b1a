package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.api.cmdb.CMDBDispatcher;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The older XML API, at /api/cmdb/*: the CMDB's module (CMDBDispatcher) serves the path's tokens (ci, citype,
 * cirelationships, citypeattributes, software, barcode, then their names, pages, …) with the OPERATION_NAME (read by
 * default, add, update, delete) and the INPUT_DATA (an XML document, or JSON for a barcode's asset), for the user of the
 * TECHNICIAN_KEY (header or parameter) or the signed-in user. The answer is the module's XML; a refused or failed call
 * answers its status code and message (SDPAPIUtil.sendXMLErrorResponse, in the format asked for).
 */
public class APIServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String operationName = request.getParameter("OPERATION_NAME") == null ? "read" : request.getParameter("OPERATION_NAME").trim().toLowerCase();
		String format = request.getParameter("format") == null ? "xml" : request.getParameter("format");
		Long technicianID = null;
		try {
			String technicianKey = request.getHeader("TECHNICIAN_KEY") != null ? request.getHeader("TECHNICIAN_KEY") : request.getParameter("TECHNICIAN_KEY");
			if (technicianKey != null) {
				DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(technicianKey.trim(), request.getHeader("requestFrom"), operationName);
				if (keyDO == null || keyDO.isEmpty()) {
					throw new SDPAPIException("Authentication failed for input key. Operation not performed.", 3007);
				}
				technicianID = SDPAPIUtil.getInstance().loadTechCredentials(keyDO).getUserId();
			} else {
				Credential signedIn = AuthUtil.getUserCredential();
				if (signedIn == null) {
					throw new SDPAPIException("TECHNICIAN_KEY not found in the request", 3005);
				}
				technicianID = signedIn.getUserId();
			}
			ArrayList<String> urlTokenList = new ArrayList<>();
			for (String token : (request.getPathInfo() == null ? "" : request.getPathInfo()).split("/")) {
				if (!token.isEmpty()) {
					urlTokenList.add(token);
				}
			}
			if (urlTokenList.isEmpty()) {
				throw new SDPAPIException(3010);
			}
			String input = request.getParameter("INPUT_DATA");
			Object inputData = null;
			if (input != null && input.trim().startsWith("<")) {
				inputData = SDPAPIUtil.getInstance().getXMLDoc(input.trim());
			} else if (input != null && !input.trim().isEmpty()) {
				inputData = new JSONObject(input);
			}
			Document answer = (Document) new CMDBDispatcher(operationName, technicianID).performOperation(inputData, urlTokenList, format);
			response.setContentType("text/xml;charset=UTF-8");
			if (answer != null) {
				response.getWriter().write(SDPAPIXMLUtil.getInstance().getDocumentAsString(answer));
			}
		} catch (SDPAPIException e) {
			sendError(e.getMessage(), operationName, response, format, e.getErrorCode(), technicianID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The XML API's " + operationName + " failed", e);
			sendError("Error when processing request - " + e.getMessage(), operationName, response, format, 3001, technicianID);
		}
	}

	private static void sendError(String message, String operationName, HttpServletResponse response, String format, int code, Long technicianID) throws IOException {
		try {
			SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", message, operationName, response, format, code, technicianID);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
