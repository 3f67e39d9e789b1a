/*
 * Serves web remote desktop requests. GET is routed to POST, which authenticates a technician key
 * (or, for the native mobile client, an AUTHTOKEN). It then checks the remote desktop module and
 * role, the target workstation and any work order link. The action parameter either replays a
 * recorded session, whose audit id is checked by the private helpers against RDPSessionRecordInfo,
 * or starts a live session. A live session always writes an RDS summary and, for a work order, a
 * note linked to it. Results reach the JSPs through the session attribute RDPMap and request
 * attributes, and key failures come back as SDPAPIUtil error responses.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.remote.RemoteControlAgent;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.SessionTrackerUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state: apart from the static logger, all data lives in locals, request
 * attributes and the session.
 */
public class WebRemoteAPIServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(APIServlet.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically, so the same parameters may arrive in the query
        // string or the body.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // format stays "json" for every error response sent below.
        String format = "json";
        String technician_key = null;
        Long technicianID = null;
        SDResourceBundle bnd=null;
        // For requestFrom, TECHNICIAN_KEY and AUTHTOKEN the header takes precedence, and the
        // parameter is read only when the header is absent.
        String requestFrom = request.getHeader("requestFrom");
		if (requestFrom == null) {
			requestFrom = request.getParameter("requestFrom");
		}
		String operationName = request.getParameter("OPERATION_NAME");
		if (operationName == null) {
			// Without OPERATION_NAME, the operation is reported as WEBREMOTE both to
			// authenticateTech and in error responses.
			operationName = "WEBREMOTE";
		}
        try {
			technician_key = request.getHeader("TECHNICIAN_KEY");
			
			if (technician_key == null) {
				technician_key = request.getParameter("TECHNICIAN_KEY");
			}
			
			if (technician_key != null) {
				 technician_key = technician_key.trim();
			}

			// For the native mobile client, a present AUTHTOKEN replaces the technician key even
			// when one was supplied, and the AUTHTOKEN is not trimmed.
			if (requestFrom != null && requestFrom.equals("sdpmobilenative")) {
				String authToken = request.getHeader("AUTHTOKEN");
				if (authToken == null) {
					authToken = request.getParameter("AUTHTOKEN");
				}
				if (authToken != null) {
					technician_key = authToken;
				}
			}
			if(technician_key!=null){
				// A null or empty DataObject means the key did not authenticate, which leads to
				// error 3007 at the end of the method.
				DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(technician_key,requestFrom,operationName);
				if (keyDO != null && !keyDO.isEmpty()) {
					technicianID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);

							// A technician id of -1 sends error 3001 instead of serving the
							// request.
							if (technicianID.longValue() != -1) {
								Credential sdUser = null;
								sdUser = SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
							
		// The bundle is built from the request so every later error text is localised for this
		// caller.
		bnd=new SDResourceBundle(request);
		// the technician needs the remote desktop module and the remote control role
		if(ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && sdUser.getRoles().contains("AERemoteControl")){
		
		}
		else 
		{
		
			// A missing module or role forwards to AuthError.jsp without an ErrorMsg attribute,
			// unlike the later rejections.
			request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
			return;
		}

		// wsId wins over wsname, and a name is resolved only when no wsId is given. For example, a
		// wsname that resolves to 42 sets wsIdStr to "42".
		String wsIdStr = request.getParameter("wsId");
		Long wsId=null;
		String wsName=null;
		if(wsIdStr==null){
			wsName = request.getParameter("wsname");
			wsId = AssetUtil.getInstance().getWorkstationId(wsName);
			if(wsId != null){
				wsIdStr = wsId.toString();
			}
			else
			{
				String ErrorMsg = bnd.getString("sdp.webremote.invalid.wsid");
				request.setAttribute("ErrorMsg",ErrorMsg );
		    	request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
		    	return;
			}
		}
		if(wsIdStr!=null){
			// A non-numeric wsId throws NumberFormatException here, which the outer catch turns
			// into a 3001 error response.
			wsId=Long.parseLong(wsIdStr);
			// Under restricted access the logged-in user must be allowed on this asset, and
			// technicianAllowed=false tells AuthError.jsp why the request was refused.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
				boolean isUserAllowedToViewAsset=AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId);
				if(!isUserAllowedToViewAsset)
				 {
				 	String ErrorMsg = bnd.getString("sdp.webremote.userprivilege");
				 	request.setAttribute("technicianAllowed","false");
					request.setAttribute("ErrorMsg",ErrorMsg );
					request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
					return;
				 }
			}
			// Looking up the name also validates an explicit wsId, since an id with no workstation
			// name is rejected as invalid.
			wsName = AssetUtil.getInstance().getWorkstationName(Long.parseLong(wsIdStr));
			if(wsName == null){
					String ErrorMsg = bnd.getString("sdp.webremote.invalid.wsid");
					request.setAttribute("ErrorMsg",ErrorMsg );
			    	request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
			    	return;
			}
		}
		String woId = request.getParameter("woId");
		Long workOrderID=null;
		// Work order checks run only on service desk builds and only when woId is given. The user
		// must have access to the work order, and the workstation's CI must be among the CIs
		// associated with it.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && woId!=null){
			workOrderID=Long.parseLong(woId);
			AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			if(!sdpBridge.checkUserAccessPersmission(workOrderID))
			{
				String ErrorMsg = bnd.getString("sdp.webremote.userprivilege");
				request.setAttribute("ErrorMsg",ErrorMsg );
		    	request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
		    	return;
			}
			Long assetids[]=sdpBridge.getAssociatedCIIDs(workOrderID);
			boolean associatedStatus=false;
			// equals compares Long values, so a null ciid matches no entry and the request is
			// rejected as not associated.
			Long ciid=CMDBUtil.getInstance().getCIIDForResourceId(wsId);
			for(int index=0;index<assetids.length;index++)
			{
				if(assetids[index].equals(ciid))
				{
					associatedStatus=true;
					break;
				}
			}
			if(!associatedStatus)
			{
				String ErrorMsg = bnd.getString("sdp.webremote.notassociated");
				request.setAttribute("ErrorMsg",ErrorMsg );
		    	request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
		    	return;
			}
		}
				request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
				String actionStr = request.getParameter("action");
				String protocol = request.getParameter("protocol");
				// Any supplied protocol value becomes "rdp", while an absent parameter leaves
				// protocol null. The live session later forwards to RDPConnect.jsp only for "rdp".
				if(protocol!=null){
					protocol="rdp";
				}
				HashMap<String, String> respMap = new HashMap<String,String>();

				// Gateway port and HTTPS mode are read from the WebRemoteUtil hash and placed in
				// respMap for both the player page and the live-session page.
				respMap.put("gatewayPort", WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));
				if(WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.isSSLEnabled).equals("true")){
					respMap.put("isHTTPSMode", "true");
				}else{
					respMap.put("isHTTPSMode", "false");
				}
				// action chooses the flow: "player" replays a recording and "webremote" opens a
				// live session. Any other value ends the method without forwarding or writing a
				// response.
				if("player".equals(actionStr)){
					String auditId = request.getParameter("auditid");
					// A missing auditid makes Long.parseLong throw, which reaches the outer catch.
					// An id with no matching recording row is rejected here.
					if(!isValidAuditId(Long.parseLong(auditId))){
						logger.log(Level.INFO,"*** invalid audit id {0}",auditId);
						String ErrorMsg = bnd.getString("sdp.webremote.invalid.auditid");
						request.setAttribute("ErrorMsg",ErrorMsg );
						request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
						return;
					}		
			    	String fileName = getFileName(Long.parseLong(auditId));
                	// Recordings are looked up under webremoterecordedfiles in the server root, so
                	// a row whose file is gone from disk is reported as not found.
                	fileName = SDDataManager.getInstance().getRootDir() + File.separator + "webremoterecordedfiles" + File.separator + fileName;
                	File recFile = new File(fileName);
                	if(!recFile.exists()) {
                		logger.log(Level.INFO,"*** recorder file is missing {0}",auditId);
                		String ErrorMsg = bnd.getString("sdp.remotecontrol.recordedFailNotFound");
		    			request.setAttribute("ErrorMsg",ErrorMsg );
    		    		request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request,response);
    		    		return;
                	}
               	logger.log(Level.INFO,"*** player invoked. auditId {0}",auditId);
		    	respMap.put("auditId", auditId);
		    	respMap.put("protocol", protocol);
		    	// RDPMap is stored in the session rather than the request, so later requests in
		    	// the same session can read it.
		    	request.getSession().setAttribute("RDPMap",respMap);
		    	request.getRequestDispatcher("/jsp/Player.jsp").forward(request, response);
		    	return;
				}else if("webremote".equals(actionStr))
		    {
		    	String userComment= request.getParameter("usercomment");
			    // A blank or whitespace-only user comment sends the technician back to
			    // RemoteLogin.jsp with a failure message, before any summary is written.
			    if(userComment==null ||(userComment!=null && userComment.trim().isEmpty()))
			    {
			    	ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.webremotelogin.usercomment.alert"),false);
			    	request.getRequestDispatcher("/jsp/RemoteLogin.jsp").forward(request, response);
			    	return;
			    }
				Long rdsId= WebRemoteUtil.getInstance().getRDSId("Web Remote");
				String clientIP= request.getRemoteAddr();
				// The start time is taken before the checks, so the summary records when the
				// attempt began whether it succeeded or failed.
				Long startTime = System.currentTimeMillis();
				Properties rdsSummaryProps= new Properties();
				Long userId=ServiceDeskUtil.getInstance().getUserId();
				

				String msg="-";
				logger.log(Level.INFO,"Web Remote Starts");
				boolean status = true;
				// Each failed check throws a ServiceDeskException carrying an error code, and the
				// catches below translate it into msg. status is false whenever an exception
				// reaches either catch.
				try
				{
					String isWRrunning = WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.isWebRemoteRunning); 
					
					logger.log(Level.INFO,"Web Remote control server running status {0}",isWRrunning);
						if(isWRrunning!= null && isWRrunning.equals("false")){
							status = false;
							msg= bnd.getString("sdp.remotecontrol.webremotenotrunning");
							ServiceDeskException ae= new ServiceDeskException("sdp.remotecontrol.webremotenotrunning");
							ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_NOT_RUNNING"));
							throw ae;
						}
					RemoteControlAgent remoteControlAgent = new RemoteControlAgent();
					// Credentials are stored per workstation. No credentials at all, or a blank
					// USERNAME or PASSWORD, aborts the attempt, each case with its own error code.
					Properties rdsProp= remoteControlAgent.getRdsCredential(Long.parseLong(wsIdStr));
					
						if(rdsProp==null || rdsProp.isEmpty()){
							status =false;
							msg= bnd.getString("sdp.remotecontrol.nocredential");
							ServiceDeskException ae= new ServiceDeskException("sdp.remotecontrol.nocredential");
							ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_NO_CREDENTIALS"));
							throw ae;
						}
						if(rdsProp!=null && !rdsProp.isEmpty() && (rdsProp.getProperty("USERNAME")==null || rdsProp.getProperty("USERNAME").isEmpty() ||
								rdsProp.getProperty("PASSWORD")==null || rdsProp.getProperty("PASSWORD").isEmpty() ))
						{	
							msg= bnd.getString("sdp.remotecontrol.credential.empty");
							ServiceDeskException ae= new ServiceDeskException("sdp.remotecontrol.credential.empty");
							ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WEBREMOTE_CREDENTIALS_EMPTY"));
							throw ae;
						}
						String loginUser = ServiceDeskUtil.getInstance().getLoginName();
					
					// The outcome is written as an error-log row naming the login user and the
					// workstation, stored through ResourcesUtil.
					DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
					logger.log(Level.INFO,"User permission for web remote control status {0}",status);
					if(!status)
					{
						msg=bnd.getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
						errorLog.addRow(AssetUtil.getInstance().getErrorRow("The technician "+loginUser+" tried to connect the workstation "+wsName +". But the connection was Failed.", "RemoteControl", "-"));
						ServiceDeskUtil.addFailureMessage(request, msg, false);
						request.setAttribute("ErrorStr", msg);
					}
					else
					{
						errorLog.addRow(AssetUtil.getInstance().getErrorRow("The technician "+ServiceDeskUtil.getInstance().getLoginName() +" successfully RemoteControl the workstation "+wsName, "RemoteControl", "-"));
					}
					ResourcesUtil.getInstance().add(errorLog);
					
				} catch (ServiceDeskException sde) {
					status =false;
					sde.printStackTrace();
					int errorcode = sde.getErrorCode();
					// An error code of -1 leaves msg as it was set before the throw. Otherwise msg
					// becomes the message for that code, and ErrorStr holds the code's name.
					if (errorcode != -1) {
						String error = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(errorcode));
						msg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error);
						logger.log(Level.SEVERE,ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error));
						request.setAttribute("ErrorStr", error);
					}
					ServiceDeskUtil.addFailureMessage(request, msg, false);

				} catch (Exception e) {
					status =false;
					e.printStackTrace();
					msg = bnd.getString("sdp.inventory.workstation.scan.err.msg.generalfailure");
					ServiceDeskUtil.addFailureMessage(request, msg, false);
					// Any other failure is reported under the ER_DISCOVERY_FAILURE error string
					// with the general failure text.
					request.setAttribute("ErrorStr", "ER_DISCOVERY_FAILURE");
				} 
				finally
				{
					// The summary is written in finally, so every attempt that passed the comment
					// check is recorded. It carries the status and msg as its error text, which is
					// "-" when nothing failed.
					rdsSummaryProps.put("userId", userId.toString());
					rdsSummaryProps.put("rdsId", rdsId.toString());
					rdsSummaryProps.put("STARTTIME", String.valueOf(startTime));
					rdsSummaryProps.put("wsIdStr", wsIdStr);
					rdsSummaryProps.put("errorStr", msg);
					rdsSummaryProps.put("clientIP", clientIP);
					rdsSummaryProps.put("userComment", userComment);
					DataObject rdsObj = AssetUtil.getInstance().addRDSSummary(rdsSummaryProps,status);
					logger.log(Level.INFO,"Web Remote control : RDSSummary added {0}",rdsObj);
						// Only when the summary row was created is its SUMMARYID exposed as
						// auditId and linked to a work order note.
						if(rdsObj!=null && rdsObj.containsTable("RdsSummary")){
							Row rdsRow = rdsObj.getFirstRow("RdsSummary");
							Long summaryId = (Long)rdsRow.get("SUMMARYID");
							respMap.put("auditId", summaryId.toString());
							// The literal strings "" and "null" count as no work order. A
							// non-numeric woId throws here, inside finally, and reaches the outer
							// catch.
							if(woId!=null && !woId.equals("") && !woId.equals("null"))
							{
								 workOrderID=Long.parseLong(woId);
								if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && workOrderID!=null)
				           		{
				           			// The note is HTML built from localised lines joined by <br/>.
				           			// The user comment is escaped so its characters show as text
				           			// instead of markup.
				           			String notes=bnd.getString("sdp.remotecontrol.history.takenby",new String[]{ServiceDeskUtil.getInstance().getUserName(userId)})+"<br/>";
				           			notes+=bnd.getString("sdp.remotecontrol.history.mode")+" : "+WebRemoteUtil.getInstance().getRDSMethod(rdsId)+"<br/>";
				           			if(status)
				           			  notes+=bnd.getString("sdp.inventory.remote.history.status")+" : "+bnd.getString("sdp.inventory.remote.history.success")+"<br/>";
				           			else
				           			  notes+=bnd.getString("sdp.inventory.remote.history.status")+" : "+bnd.getString("sdp.inventory.remote.history.failed")+" - "+msg+"<br/>";
				           			notes+=bnd.getString("sdp.inventory.remote.history.usercomment")+" : "+escapeHtml(userComment);
									Long notesId=addWorkOrderNotes(workOrderID,notes);
									logger.log(Level.INFO,"Web Remote control : notes added {0}",notesId);
									// The note is linked to the summary only after both ids exist,
									// and failures in linking are only logged.
									addNotesToRDSsummary(summaryId,notesId);
								}	
							}
						}	
				}
				// On success, RDPMap gains a fresh connect key from SessionTrackerUtil, plus the
				// workstation, work order and user ids for RDPConnect.jsp.
				if(status)
				{	
					respMap.put("RDPIDENTIFIER", SessionTrackerUtil.generateUniqueRDPConnectKey());
			    	respMap.put("wsId", wsIdStr);
			    	respMap.put("protocol", protocol);
			    	respMap.put("woId",woId);
			    	respMap.put("userId",Long.toString(userId));
			    	request.getSession().setAttribute("RDPMap",respMap);
			    	if("rdp".equals(protocol))
			    		request.getRequestDispatcher("/jsp/RDPConnect.jsp").forward(request, response);
			    	return;
				}
				else
				{
					logger.log(Level.INFO,"Web Remote control : Forward to webremotelogin page due exception occured.");
					// On failure the technician returns to RemoteLogin.jsp, where the failure
					// message added above can be shown.
					request.getRequestDispatcher("/jsp/RemoteLogin.jsp").forward(request, response);
					return;
				}
			}
				} else {
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",
							"Unable to get the technician information. Operation not performed.",
							operationName, response, format, 3001,
							technicianID);
				}
			} else {
				SDPAPIUtil
						.getInstance()
						.sendXMLErrorResponse(
								"Failed",
								"Authentication failed for input key. Operation not performed.",
								operationName, response, format, 3007, null);
					}
			} else {
				SDPAPIUtil
						.getInstance()
						.sendXMLErrorResponse(
								"Failed",
								"AUTHTOKEN not found in the request",
								operationName, response, format, 3005, null);
			}
        } catch (Exception e) {
        	// Any exception escaping the flow, including parse errors, becomes a 3001 error
        	// response carrying the exception message. A failure while sending that response is
        	// only logged.
        	e.printStackTrace();
        	try{
                logger.log(Level.SEVERE, "Exception occurred when processing request.", e);
                SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Error when processing request - "+ e.getMessage(), operationName, response, format,3001, null);
            } catch(Exception exp) {
                logger.log(Level.SEVERE, "Exception occurred when processing request.", exp);
                exp.printStackTrace();
            }
        }
      

}
    /**
     * Returns true only when a RDPSessionRecordInfo row matches the audit id together with the
     * FILENAME-against-null criterion. It never returns null.
     */
    private Boolean isValidAuditId(Long auditId) throws Exception{
    	Criteria c= new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId, 0);
		c=c.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "FILENAME"), null, 1));
	    DataObject dObj=DataAccessUtil.getInstance().get("RDPSessionRecordInfo",c);
      	Row row = dObj.getRow("RDPSessionRecordInfo",(Criteria)null);
    	if(row!=null && dObj.containsTable("RDPSessionRecordInfo")){
    		return true;
    	}
    	return false;
    }
 /**
  * Reads the FILENAME column of the recording row with this id. The only caller validates the id
  * with isValidAuditId first.
  */
 private String getFileName(Long auditId) throws Exception{
 	Criteria c= new Criteria(Column.getColumn("RDPSessionRecordInfo", "RDPSESSIONRECORDID"), auditId, 0);
 	String fileName = (String)DBUtilities.getInstance().getResultObject("RDPSessionRecordInfo", c, "FILENAME");
 	return fileName;
 }
 
 	/**
 	 * Escapes the five HTML-special characters, so it's <b> becomes it&#39;s &lt;b&gt;. Null
 	 * returns null, which the caller's string concatenation then appends as "null".
 	 */
 	private static String escapeHtml(String text)
 	{
 		if(text==null){
 			return null;
 		}
 		StringBuilder sb=new StringBuilder(text.length());
 		for(int i=0;i<text.length();i++){
 			char ch=text.charAt(i);
 			switch(ch){
 				case '&': sb.append("&amp;"); break;
 				case '<': sb.append("&lt;"); break;
 				case '>': sb.append("&gt;"); break;
 				case '"': sb.append("&quot;"); break;
 				case '\'': sb.append("&#39;"); break;
 				default: sb.append(ch);
 			}
 		}
 		return sb.toString();
 	}

 	/**
 	 * Adds the note as the system user through the bridge loaded by reflection, and returns the
 	 * new notes id that links the RDS summary.
 	 */
 	private Long addWorkOrderNotes(Long workOrderID,String notes) throws Exception
 	{
   		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		Long notesId=sdpBridge.addWorkOrderNotes(workOrderID,notes,ServiceDeskUtil.getInstance().getSystemUser(),"true",null,false);			
		return notesId;
	}
	
	/**
	 * Writes one WorkOrderNotesToRDSSummary row pairing the note with the summary. Exceptions are
	 * caught and logged here, so a failed link does not stop the live-session flow.
	 */
	private void addNotesToRDSsummary(Long auditId,Long notesId) throws Exception
	{
		try
        {
			DataObject workOrderNotesToRDSSummaryDO = ResourcesUtil.getInstance().constructDataObject();
			Row workOrderNotesToRDSSummaryRow = new Row("WorkOrderNotesToRDSSummary");
			workOrderNotesToRDSSummaryRow.set("NOTESID", notesId);
			workOrderNotesToRDSSummaryRow.set("SUMMARYID", auditId);
			workOrderNotesToRDSSummaryDO.addRow(workOrderNotesToRDSSummaryRow);
			ResourcesUtil.getInstance().add(workOrderNotesToRDSSummaryDO);
        }
        catch(Exception e)
        {
        	logger.log(Level.INFO,"Error while adding notes for RDS summary");
	    	e.printStackTrace();
        }
	}
		
}
