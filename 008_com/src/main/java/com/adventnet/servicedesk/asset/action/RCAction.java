/*
 * Handles a request to start remote control of a workstation, provided the RemoteDesktop module is
 * enabled and the user holds the AERemoteControl permission. It pings the named workstation and
 * asks RemoteControlAgent for the command configured for the chosen rds id and the browser's
 * User-Agent. It then puts the reachable host name in place of $DEVICENAME. Ping, WMI and other
 * failures become failure messages, and in most cases also an ErrorStr request attribute. On
 * success or failure, a summary of user, rds id, workstation, start time, error text and client IP
 * is stored through AssetUtil before forwarding to "rcshowlist".
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.remote.RemoteControlAgent;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RCAction extends Action {

	private static Logger logger = Logger.getLogger(RCAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

		// A disabled module and a missing permission both end at the same "AuthError" forward, so
		// the view cannot tell them apart.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop")) {
			boolean hasPermission = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AERemoteControl");
			if(hasPermission) { 

				request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));

				// wsId and rdsId are parsed with new Long at the command lookup; a missing or
				// non-numeric value throws NumberFormatException there, which the generic catch
				// turns into the general-failure message with ErrorStr ER_DISCOVERY_FAILURE.
				String wsIdStr = request.getParameter("wsId");
				String wsName = request.getParameter("wsName");
				String rdsId = request.getParameter("rdsId");
				String actionStr = request.getParameter("action");
				// The User-Agent header is passed to the agent as the client OS type.
				String clientOSType=request.getHeader("User-Agent");
				request.setAttribute("wsId", wsIdStr);
				request.setAttribute("wsName", wsName);
				request.setAttribute("action", actionStr);
				request.setAttribute("rdsId", rdsId);
				logger.log(Level.INFO, "WsId is {0},rds Id is {1},clientOSType is {2} and action is {3}", new Object[]{wsIdStr,rdsId,clientOSType,actionStr});
				// errorStr stays empty on success and is written to the summary record whatever
				// the outcome.
				String errorStr = "";
				boolean isSuccess = false;


				try{
					IpUtil ipUtil = new IpUtil();
					// A null result means the host did not answer; otherwise the returned name
					// replaces wsName for the view and the command.
					String pingableName = ipUtil.isReachable(wsName);

					if(pingableName==null){
						// Thrown inside the try so the ServiceDeskException handler below maps its
						// error code to a message and ErrorStr.
						ServiceDeskException ae = new ServiceDeskException("error.ping.no_response");
						ae.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING"));
						throw ae;
					}
					request.setAttribute("wsName", pingableName);
					/*
			    	1. get the configured command
			    	2. replace the $DEVICENAME with wsName
					 */
					
					logger.log(Level.INFO,"non default rds");
					RemoteControlAgent rca = new RemoteControlAgent();
					String commandToRun = rca.getCommandToExecute(new Long(wsIdStr), new Long(rdsId), clientOSType);

					if(commandToRun!=null){
						// The regex [$] matches a literal dollar sign, so every $DEVICENAME is
						// replaced; for example "tool /v:$DEVICENAME" with host "pc01" becomes
						// "tool /v:pc01".
						commandToRun = commandToRun.replaceAll("[$]DEVICENAME", pingableName);
						request.setAttribute("commandToRun", commandToRun);
						// isSuccess is set only here, so every other path records the summary as a
						// failure.
						isSuccess = true;
					}else{
						logger.log(Level.INFO,"commandToRun is null.");
						String msg = "Command to the OS type is not configured under Admin-->Remote Control settings.";
						ServiceDeskUtil.addFailureMessage(request, msg, true);
						errorStr = "Command to the OS type is not configured under Admin-->Remote Control settings";	
					}			    	



				}catch(WMIDataException e) {
					e.printStackTrace();
					WorkStationDiscoverUtil wsDisUtil = new WorkStationDiscoverUtil();
					// The WMI code is prefixed with "0x" and mapped to a numeric error code, then
					// to an error key string; a code with no key leaves errorStr null and takes
					// the generic message branch.
					int errorcode = wsDisUtil.getAdventNetErrorCode("0x" + e.getErrorCode().toString());
					logger.log(Level.SEVERE, "Default Error code is {0} " , e.getErrorCode() + "");
					logger.log(Level.SEVERE, "Default Error code is {0} " , e.getErrorCode().toString() + "");
					logger.log(Level.SEVERE, "Adventnet Error code is {0} " , errorcode + "");
					errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(errorcode));
					if(errorStr != null) {
					// Keys in this set get their mapped message as both the failure message and
					// the ErrorStr attribute.
					if( errorStr.equals("ER_SERVER_NOT_AVAILABLE") ||
						errorStr.equals("ER_WBEM_ACCESS_DENIED") ||
						errorStr.equals("ER_COM_ACCESSDENIED") || 	
						errorStr.equals("ER_DISCOVERY_FAILURE") ||	
						errorStr.equals("ER_JNI_FAILURE") ||
						errorStr.equals("ER_OUT_OF_MEMORY") ||
						errorStr.equals("ER_NULL_MACHINE") ||
						errorStr.equals("ER_NO_RESPONSE_FOR_PING") ||
						errorStr.equals("ER_NO_DATA_EXISTS") ||
						errorStr.equals("ER_TELNET_LOGIN_FAILURE") ||
						errorStr.equals("ER_TELNET_CONNECTION_FAILURE")
					)
					{
						logger.log(Level.SEVERE, ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr));
						errorStr =  ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
						ServiceDeskUtil.addFailureMessage(request, errorStr, false);
						request.setAttribute("ErrorStr", errorStr);	
					} else if(errorStr.equals("ER_UNSUPPORTED_OPERATION")){	
						errorStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.nonWindowsMsg");
						ServiceDeskUtil.addFailureMessage(request, errorStr, false);
						logger.log(Level.SEVERE, errorStr);
					} else {
						errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr);
						ServiceDeskUtil.addFailureMessage(request, errorStr, true);
						logger.log(Level.SEVERE, "Error message is : {0}", ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorStr));
					}
					new Integer(errorcode);
					} else {
						// errorStr is still null on this path, which is why the summary code
						// substitutes an empty string.
						String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.rc.rcWSAction.rcProblemMsg");
						ServiceDeskUtil.addFailureMessage(request, msg, true);
						logger.log(Level.SEVERE, "Error code is {0} " , errorcode + "");
					}

				}catch (ServiceDeskException sde) {
					sde.printStackTrace();
					// Unlike the WMI branch, ErrorStr here carries the error key, not the readable
					// message.
					int errorcode = sde.getErrorCode();
					String error = ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(errorcode));
					errorStr =  ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error);
					logger.log(Level.SEVERE, ServiceDeskUtil.getInstance().getAdventNetErrorMsg(error));
					ServiceDeskUtil.addFailureMessage(request, errorStr, false);
					request.setAttribute("ErrorStr", error);

				} catch(Exception e) {
					e.printStackTrace();
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.scan.err.msg.generalfailure"), false);
					request.setAttribute("ErrorStr", "ER_DISCOVERY_FAILURE");	
				}
				// The summary is built after the try so that success and every caught failure are
				// recorded alike.
				String clientIP = request.getRemoteAddr();

				// The start time is taken after the command lookup finishes, not when the request
				// arrives.
				Long startTime = System.currentTimeMillis();
				Properties rdsSummaryProps = new Properties();

				Long userId = ServiceDeskUtil.getInstance().getUserId();
				rdsSummaryProps.put("userId", userId.toString());
				rdsSummaryProps.put("rdsId", rdsId);
				rdsSummaryProps.put("STARTTIME", String.valueOf(startTime));
				rdsSummaryProps.put("wsIdStr", wsIdStr);
				// Properties rejects null values; an unmapped WMI error code leaves errorStr null
				rdsSummaryProps.put("errorStr", errorStr != null ? errorStr : "");
				rdsSummaryProps.put("clientIP", clientIP);


				AssetUtil.getInstance().addRDSSummary(rdsSummaryProps,isSuccess);
				return (mapping.findForward("rcshowlist"));
			} else {
				return (mapping.findForward("AuthError"));
			}
		} else {
			return (mapping.findForward("AuthError"));
		}

	}

}
