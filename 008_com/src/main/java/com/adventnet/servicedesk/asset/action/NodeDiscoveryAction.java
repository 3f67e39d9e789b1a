/*
 * Handles a request to scan one network node. execute checks the scan permission and the edition,
 * then branches on which form button or action parameter was sent. A start-scan submission runs
 * handleScan, which rejects excluded or scan-disabled nodes, parses the optional domain, network
 * and credential ids and passes the node to NodeDiscovery; on success the user is redirected to
 * the device details view, and a ServiceDeskException's error name is turned into an info or
 * failure message on the request. The getCredentialsList action writes XML built by getNetworkList
 * and getCredentialQuery straight to the response, and every other outcome shows the discovery
 * form.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Action class to initiate asset node scan.
 * 
 */

public class NodeDiscoveryAction extends Action {

    /**
     * Static logger shared by all requests handled by this action.
     */
    private static Logger logger = Logger.getLogger(NodeDiscoveryAction.class.getName());

    /**
     * Button and action checks run in a fixed order: start scan first, then cancel, then the
     * getCredentialsList action; whatever does not return early ends at the discovery form.
     */
    public ActionForward execute(final ActionMapping mapping, final ActionForm form,
            final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException, Exception {
        
        // check if the user may scan and the edition is ITHelpdesk, returns error page if not
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "Scan Now") || !MDHSettings.getInstance().isITHelpdesk()) {
            // Returns before any request attributes are set, so the error page gets none of the
            // form data.
            return mapping.findForward("AuthError");
        
        }
        
        // Puts the localized inventory label on the request as the tab name for the page.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.INFO, "Form passed is : {0}",form);
		NodeDiscoveryForm userForm = (NodeDiscoveryForm)form;
		
        //			Handling the installAgent button
        String installAgent = request.getParameter("installAgent");
        // Only the exact string "true" turns on install-agent mode, which exposes the id of the
        // matched device type so the form can use it.
        if(installAgent != null && "true".equals(installAgent)){
        	request.setAttribute("installAgent", "true");
        	DataObject devTypeDO=DiscoveryUtil.getInstance().getDeviceTypeDO();
			// Reads DEVICETYPEID from the device-type rows that match the criterion built from the
			// pattern "*windows*".
			Long devTypeId = (Long)devTypeDO.getValue("DeviceTypes","DEVICETYPEID",new Criteria(Column.getColumn("DeviceTypes","DEVICETYPE"),"*windows*", 2,false));
        	request.setAttribute("DeviceTypeId", devTypeId);
        }
        
        // Only consulted when neither the start-scan nor the cancel button is set on the form.
        String action = request.getParameter("action");
		
		if(userForm.getStartScanButton() != null) {
			try{
				boolean isWorkstation = false;
				String isWorkstationStr = request.getParameter("isWorkstation");
				if(isWorkstationStr!=null){
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// value, such as "yes", leaves isWorkstation false.
					isWorkstation = (Boolean) Boolean.valueOf(isWorkstationStr);
				}
				
				// The scan runs unless a scheduled compliance run is active and the target is a
				// workstation, so a non-workstation scan goes ahead even while compliance is
				// running.
				if (!ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning() || !isWorkstation){
					Long deviceId = null;
					if(userForm.getStartScanButton() != null) {
						// handleScan returns the device id stored on the discovery object after
						// the scan.
						deviceId = handleScan(userForm, request, null);
					}
				
					// Clears the button value so the same form object no longer reports a
					// start-scan press.
					userForm.setStartScanButton(null);
					// The details forward's path gets the scanned device id appended; for a path P
					// and id 42 the redirect target becomes P?wsId=42.
					ActionForward af = mapping.findForward("viewwsdetails");
					String path = af.getPath();
					logger.log(Level.FINER, "Path is : {0}",path);
					path = path + "?wsId=" + deviceId.toString();
					logger.log(Level.FINER, "Path is : {0}",path);
					af = new ActionForward(path);
					return af;
				}else{
					// Records the refused scan in the system log, and the attribute set next lets
					// the form page show why the scan did not start.
					ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Workstation scan" , "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
					request.setAttribute("compliance_running", "true");
				}
			}catch(ServiceDeskException ae) {
				ae.printStackTrace(); 
				logger.log(Level.SEVERE, "Exception msg while discovering node : {0}",ae);
				try{
					// The numeric error code is mapped back to its error name; a null name means
					// the code is not known and the generic discovery-failed message is shown.
					String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
					if (errorStr == null) {
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.discoveryFailed");
                        ServiceDeskUtil.addFailureMessage(request, msg, true);
                    } else if (errorStr.equals("ER_WS_ALREADY_DISCOVERED")) {
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.wsAlready");
                        ServiceDeskUtil.addInfoMessage(request, msg);
                        // Looks up the existing device by the node name from the form and
                        // redirects to its details; if none is found the info message is shown on
                        // the form instead.
                        Long id = AssetUtil.getInstance().getDeviceIdForScan(userForm.getName());
                        if (id != null) {
                            ActionForward af = mapping.findForward("viewwsdetails");
                            String path = af.getPath();
                            path = path + "?wsId=" + id.toString();
                            af = new ActionForward(path);
                            return af;
                        }
                    } else if (errorStr.equals("ER_NWE_ALREADY_DISCOVERED")) {
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.wsAlready");
                        msg = "The device was already discovered";
                        ServiceDeskUtil.addInfoMessage(request,msg);
                        
                        DataObject nwEntityDO = null;
                        System.out.println("nwEntityDOooooooooo "+nwEntityDO);
                        if (!nwEntityDO.isEmpty()){
                            Long id = (Long) nwEntityDO.getFirstValue("Resources", "RESOURCEID");
                            ActionForward af = mapping.findForward("viewwsdetails");
                            String path = af.getPath();
                            path = path + "?wsId=" + id.toString();
                            af = new ActionForward(path);
                            return af;
                        }
                    } else if (errorStr.equals("ER_LICENSE_WSCOUNT_VIOLATION")) {
                        // A licence workstation-count violation is reported as a failure and also
                        // logged at SEVERE.
                        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.licViolation");
                        ServiceDeskUtil.addFailureMessage(request, message, false);

                        logger.log(Level.SEVERE, message);
                    } else if(errorStr.equals("ER_INVALID_ARGUMENT")) {
                    	// For invalid arguments the exception's own message is shown to the user
                    	// unchanged.
                    	ServiceDeskUtil.addFailureMessage(request, ae.getMessage(), false);
                    	logger.log(Level.SEVERE, ae.getMessage());
                    }else if(errorStr.equals("ER_PASSWORD_ENCRYPT_FAILED")) {
                    	ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.invalid.password"), false);
                    	logger.log(Level.SEVERE, ae.getMessage());
                    }else if (errorStr.equals("ER_WS_EXCLUDED")) {
                                // An excluded node is written as an error row in the Inventory
                                // log, named after the form's node name, and the user gets an info
                                // message rather than a failure.
                                String deviceList ="Excluded Device from Scan now: "+userForm.getName();
				DataObject errorLog = null;
				errorLog = ResourcesUtil.getInstance().constructDataObject();
				errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList,"Inventory","-"));
				ResourcesUtil.getInstance().add(errorLog);
				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.excludedDevice.errorMsg");
				ServiceDeskUtil.addInfoMessage(request,errMsg);
				
                    	}else if (errorStr.equals("ER_STATE_SCAN_DISABLED")) {
                                // Uses the same log text as the exclusion case but a separate
                                // localized message for nodes whose scanning is disabled.
                                String deviceList ="Excluded Device from Scan now: "+userForm.getName();
				DataObject errorLog = null;
				errorLog = ResourcesUtil.getInstance().constructDataObject();
				errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList,"Inventory","-"));
				ResourcesUtil.getInstance().add(errorLog);
				String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.listview.scanDisabled.excludedDevice.errorMsg");
				ServiceDeskUtil.addInfoMessage(request,errMsg);
                    	}else {
                        // Any other error name is looked up for a display message; when none
                        // exists nothing is added to the request.
                        String errMsg = (String) ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
                        if (errMsg != null){
                        	 
                            ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                        }
                    }
				}catch(Exception ee){
					// If mapping the error itself fails, the user still gets the generic
					// discovery-failed message.
					logger.log(Level.SEVERE, "Exception msg fetching failure info during workstation discovery: ", ee);
					String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.discoveryFailed");
					ServiceDeskUtil.addFailureMessage(request, msg, true);
				}	
			} catch(DataAccessException dae) {
				dae.printStackTrace();
				logger.log(Level.SEVERE, "Exception occurred.", dae);
				// Maps database error names to localized messages, with Default_Message as the
				// fallback; AssetUtil.handleException chooses among them by the exception's error
				// code.
				Hashtable ht = new Hashtable();
				String noRefMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.noRefObject");
				ht.put("ER_NO_REFERENCED_ROW", noRefMsg);
				String noMandatoryMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.noMandatoryData");
				ht.put("ER_BAD_NULL_ERROR", noMandatoryMsg);
				String dbExceptionMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.dbException");
				ht.put("Default_Message", dbExceptionMsg);
				AssetUtil.handleException(dae.getErrorCode(), request, ht);
			}catch(Exception e){
				// Also catches runtime failures from handleScan, such as a NumberFormatException
				// from a non-numeric id parameter.
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception msg fetching failure info during workstation discovery: ", e);
				String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.discoveryFailed");
				ServiceDeskUtil.addFailureMessage(request, msg, true);	
			}
		}else if(userForm.getCancelButton() != null) {
			// Cancel clears its button and goes back to the workstation list view without
			// scanning.
			userForm.setCancelButton(null);
			return mapping.findForward("showListviewws");
		}else if(action != null && "getCredentialsList".equalsIgnoreCase(action)){
			// Returning null tells Struts not to forward, because setCredentialsList has already
			// written the XML response.
			setCredentialsList(request,response);
			return null;
		}

		try {
			// A failure while loading domains or device types adds a message, but the form is
			// still shown.
			DiscoveryUtil.getInstance().getDomainsConfigured();
			request.setAttribute("DeviceTypeList", DiscoveryUtil.getInstance().getDeviceTypeList());
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching domains info.", e);
            String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.nodeDisAction.domainListFetchExc");
            ServiceDeskUtil.addFailureMessage(request, msg, true);
		}

		// Common end point for a refused compliance scan, a handled error, or a plain display of
		// the form.
		return mapping.findForward("shownodediscoveryform");				
	}

	/**
	 * Builds or reuses a DiscoveryObject, scans the node and returns the device id it records; the
	 * caller in this class always passes null for disObj.
	 */
	private Long handleScan(NodeDiscoveryForm form, HttpServletRequest request, DiscoveryObject disObj) throws Exception {
			String nodeName = form.getName();
			String domainIdStr = form.getDomainId();
			String networkIdStr = form.getNetworkId();
			String credId1Str = form.getCredId1();
			
			logger.log(Level.INFO, "Going to discover node : {0} ", nodeName);

			String comments = null;
			if(disObj == null) {
				disObj = new DiscoveryObject(nodeName);
			}
			// Runs before the try block, so a missing or non-numeric devicetype parameter throws
			// NumberFormatException straight to execute's generic catch.
			disObj.setLastDiscoveryDeviceTypeId(Integer.parseInt(request.getParameter("devicetype")));
			try{
				// Exclusion is checked before scan-disabled, and each throws a
				// ServiceDeskException whose error code execute maps back to ER_WS_EXCLUDED or
				// ER_STATE_SCAN_DISABLED.
				Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(nodeName);
				if(isExcludeFromScan){
					ServiceDeskException se = new ServiceDeskException("The device in scan Exclude list");
					se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
				        throw se;
				}
				Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(nodeName);
				if(isScanDisabled){
					ServiceDeskException se = new ServiceDeskException();
					se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
                    			throw se;
				}

			
			// Each id becomes null when it is null, blank after trimming, or "-1"; for example "
			// 15 " gives 15 and "-1" gives null. Other non-numeric text throws
			// NumberFormatException.
			Long domainId = (domainIdStr != null && !("".equals(domainIdStr = domainIdStr.trim())) && !"-1".equals(domainIdStr)) ? Long.valueOf(Long.parseLong(domainIdStr)) : null;
			Long networkId = (networkIdStr != null && !("".equals(networkIdStr = networkIdStr.trim())) && !"-1".equals(networkIdStr)) ? Long.valueOf(Long.parseLong(networkIdStr)) : null;
			Long credId1 = (credId1Str != null && !("".equals(credId1Str = credId1Str.trim())) && !"-1".equals(credId1Str)) ? Long.valueOf(Long.parseLong(credId1Str)) : null;	
			
			ArrayList credIdList = new ArrayList();
			if(credId1 != null){
				credIdList.add(credId1);
			}
			Long siteid = null;
			// A site id is read only under an MSP licence and only when the site parameter is
			// present.
			if(ServiceDeskUtil.getInstance().isMSPLicense() && request.getParameter("site") != null){
				siteid = Long.parseLong(request.getParameter("site"));
			}
			
			// Passes the first credential id, the domain, network and site ids, two false flags, a
			// null argument and the "New scan" label to NodeDiscovery.
			NodeDiscovery.getInstance().scanDevice(disObj, credId1, domainId, networkId, siteid, false, false, null, "New scan");
			
		} catch (ServiceDeskException ae) {
			// Errors with an unknown code, a ping failure, or a name not in
			// DiscoveryObject.errorList are rethrown; the listed errors are treated as a partial
			// success that still shows a message.
			String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
			if(errorString == null){
				throw ae;
			}
			if (errorString.equals("ER_NO_RESPONSE_FOR_PING") || DiscoveryObject.errorList.indexOf(errorString) == -1) {
				throw ae;
			}
			comments = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
			// For a hidden product type the exception's localized message replaces the stored
			// error text.
			if (errorString.equals("ER_PRODUCTTYPE_HIDDEN")) {
				comments = ae.getLocalizedMessage();
			}
			ServiceDeskUtil.addFailureMessage(request, comments, false);

			Long deviceId = disObj.getDeviceId();
			// Without a device id there is no details page to open, so the error is rethrown for
			// execute to report.
			if(deviceId == null){
				throw ae;
			}
		} 
		// Reached after a successful scan or after a listed error whose discovery object already
		// has a device id.
		Long deviceId = disObj.getDeviceId();
		return deviceId;
	}
	/**
	 * Builds a NetworkList XML fragment with one Network element per DiscoveryConfiguration row of
	 * the given device type; with no rows it is just an empty NetworkList element.
	 */
	private StringBuffer getNetworkList(String devTypeId) throws Exception {
		DataObject dObj = DiscoveryUtil.getInstance().getNetworkDO(Long.parseLong(devTypeId));
		StringBuffer sb = new StringBuffer("<NetworkList>");
		if(!dObj.isEmpty() && dObj.containsTable("DiscoveryConfiguration")){
			Iterator itr = dObj.getRows("DiscoveryConfiguration");
			while(itr.hasNext()) {
				Row nwRow = (Row) itr.next();
				Long nwId = (Long) nwRow.get("NETWORKID");
				String nwName = (String) nwRow.get("NETWORKADDRESS");
				boolean isRangeScan = (Boolean) nwRow.get("ISRANGESCAN");
				if(isRangeScan){
					nwName = (String) nwRow.get("FROMIPADDRESS"); 
					nwName = nwName +" - "+(String) nwRow.get("TOIPADDRESS");
				}
				// Only the name is XML-encoded because it is placed in an attribute value; the
				// numeric id is appended as it is.
				sb.append("<Network NetworkId=\"").append(nwId).append("\" NetworkName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
			}
		}
		sb.append("</NetworkList>");
		return sb;
	}
    
    /**
     * Selects credentials whose protocol is linked to the device type through Protocols and
     * DiscoveryProtocols on PROTOCOLID, sorted by credential name in ascending order; it is
     * protected so a subclass can replace the query.
     */
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        //Credentials,Protocols,DiscoveryProtocols tables will be asked.		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
		Join crJoinPr = new Join("Credentials","Protocols",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},1);
		Join prJoinDP = new Join("Protocols","DiscoveryProtocols",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},1);
		sq.addJoin(crJoinPr);
        sq.addJoin(prJoinDP);
		
		sq.addSelectColumn(Column.getColumn("Credentials","CREDENTIALID"));
		sq.addSelectColumn(Column.getColumn("Credentials","NAME"));
		sq.addSelectColumn(Column.getColumn("Credentials","PROTOCOLID"));

		sq.addSelectColumn(Column.getColumn("Protocols","PROTOCOLID"));
		sq.addSelectColumn(Column.getColumn("Protocols","PROTOCOLNAME"));

		sq.addSelectColumn(Column.getColumn("DiscoveryProtocols","PROTOCOLID"));
		
		// Compares DEVICETYPEID with the device type id as passed in the request parameter string.
		sq.setCriteria(new Criteria(Column.getColumn("DiscoveryProtocols","DEVICETYPEID"),devTypeId, 0));//add critria
		sq.addSortColumn(new SortColumn(Column.getColumn("Credentials", "NAME"), true));

        return sq;
    }
	
	/**
	 * Answers the getCredentialsList request with an XML document that holds the network list and
	 * one or two credential lists for the requested device type.
	 */
	private void setCredentialsList(HttpServletRequest request,HttpServletResponse response) throws Exception {
        String devTypeId = request.getParameter("deviceTypeId");
        //making SB for network.{inside the getNetworkList}
		StringBuffer nwSB = getNetworkList(devTypeId);
        //Credential query
        SelectQuery sq =getCredentialQuery(devTypeId, request);        
		// The device type name chosen here decides whether one credential list or two are built
		// below.
		String devType = (String) DBUtilities.getInstance().getResultObject("DeviceTypes",new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPEID"),devTypeId, 0),"DEVICETYPE");
		logger.log(Level.INFO, "DEBUG : device Type - {0}",devType);
		//get Dataobject 
		DataObject dObj = DataAccessUtil.getInstance().get(sq); 
		logger.log(Level.INFO, "DEBUG : setcredentialList - query {0}",RelationalAPI.getInstance().getSelectSQL(sq));
		// This join lets the later row filters test Protocols.PROTOCOLNAME against the credentials
		// already fetched.
		Join crJoinPr = new Join("Credentials","Protocols",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},1);
		//Updating the networkSB or Credential SB
		if(!dObj.isEmpty() && dObj.containsTable("Credentials")){
			// The check is case-sensitive: a type such as "Core Switch" gets two lists, while a
			// type such as "Windows" gets a single list of every credential returned.
			if(devType.indexOf("Router") == -1 && devType.indexOf("Switch") == -1){
				StringBuffer sb = new StringBuffer("<CredentialList1>");
				Iterator itr = dObj.getRows("Credentials");
				while(itr.hasNext()) {
					Row nwRow = (Row) itr.next();
					Long nwId = (Long) nwRow.get("CREDENTIALID");
					String nwName = (String) nwRow.get("NAME");
					sb.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
				}
				sb.append("</CredentialList1>");
				nwSB.append(sb);
			}else{
				/* SNMP V1/V2 and SNMP V3 credentials for first list */
				StringBuffer sb1 = new StringBuffer("<CredentialList1>");
				// The first list keeps only credentials whose protocol name is one of the two SNMP
				// versions.
				Iterator itr = dObj.getRows("Credentials",new Criteria(Column.getColumn("Protocols","PROTOCOLNAME"),new String[]{"SNMP V1/V2","SNMP V3"} , 8, false),crJoinPr);//for getting criteria from protocols table
				logger.log(Level.INFO, "DEBUG : itr 1 - {0}",itr);
				while(itr.hasNext()) {
					Row nwRow = (Row) itr.next();
					Long nwId = (Long) nwRow.get("CREDENTIALID");
					String nwName = (String) nwRow.get("NAME");
					sb1.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
				}
				sb1.append("</CredentialList1>");
				nwSB.append(sb1);
				
				/* Telnet/SSH credentials for second list */
				StringBuffer sb2 = new StringBuffer("<CredentialList2>");
				// The second list keeps only credentials whose protocol name is Telnet/SSH.
				itr = dObj.getRows("Credentials",new Criteria(Column.getColumn("Protocols","PROTOCOLNAME"),"Telnet/SSH",0,false), crJoinPr);
				logger.log(Level.INFO, "DEBUG : itr 2 {0}",itr);
				while(itr.hasNext()) {
					Row nwRow = (Row) itr.next();
					Long nwId = (Long) nwRow.get("CREDENTIALID");
					String nwName = (String) nwRow.get("NAME");
					sb2.append("<Credential CredentialId=\"").append(nwId).append("\" CredentialName=\"").append(XSSEncoder.getInstance().encodeXML(nwName)).append("\"/>");
				}
				sb2.append("</CredentialList2>");
				nwSB.append(sb2);
			}
		}
		//Making final Sb and sending it to client.
		response.setContentType("application/xml");
		// Content type and UTF-8 encoding are set before getWriter, so the writer encodes the XML
		// as UTF-8.
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// Output is Credentials wrapping the NetworkList followed by any credential lists; when
		// the query returns no credentials, only the network list is sent.
		out.print("<Credentials>" + nwSB + "</Credentials>");
		out.close();
	}
}
