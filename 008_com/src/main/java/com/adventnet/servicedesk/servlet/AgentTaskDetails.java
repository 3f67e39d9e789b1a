/*
 * Serves callers on three independent paths, chosen by which parameters are present; each path
 * ends the request on its own. A probe parameter of SCCMConnector with action get_details returns
 * that SCCM configuration as JSON once its key validates. The same probe with action
 * update_summary records a finished SCCM scan's audit once its audit token checks out. Any
 * non-null probe returns without reaching the later paths. Otherwise isDeltaAvailable=true decides
 * whether an automatic scan may run for an agent's workstation and may queue one. The last path
 * checks an agent AUTH_TOKEN for a TASK and prints true or false. The writer obtained at the start
 * is closed in finally whenever it was obtained.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.asset.util.SCCMUtil;
import com.calvodex.servicedesk.asset.util.SCCMValidationWrapper;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AgentTaskDetails extends HttpServlet
{
	private static Logger logger = Logger.getLogger(AgentTaskDetails.class.getName());
    
    public AgentTaskDetails(){}
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
    	logger.log(Level.INFO,"AgentTaskDetails doPost called ... ");
		
        // POST requests go through the same handling as GET.
        doGet(request,response);
    }
    
    @SuppressWarnings("CallToThreadDumpStack")
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {  
        
        logger.log(Level.INFO,"AgentTaskDetails doGet called ... ");
        // The writer is declared outside the try so the finally block can close it on every
        // return.
        PrintWriter out = null;
        try
        {
        	out = response.getWriter();
        	String probeType = request.getParameter("probe");
        	// Any probe value, even one not recognised below, ends the request at the return after
        	// the catch blocks.
        	if (probeType != null){
        		try{
        			if("SCCMConnector".equals(probeType))
            		{
            			String action= request.getParameter("action");
            			if("get_details".equals(action)){
            				String key = request.getParameter("key");
            				// A null wrapper means the key was not accepted, and the reply becomes
            				// {"status":"failure"}.
            				SCCMValidationWrapper valWrapper = SCCMUtil.authenticateValidationKeyForSCCM(key);
                			response.setContentType("application/json");//No I18N
            				out = response.getWriter();
                			if(valWrapper != null){
                				logger.log(Level.INFO, "Validation successful for SCCM scheduler. Sending data.");
                				Long sccmId = valWrapper.getSCCMId();
                				// The SCCM id comes from the validated wrapper, not from a request
                				// parameter.
                				JSONObject respJSON = SCCMUtil.getSCCMDetailsAsJSON(sccmId);
                				out.write(respJSON.toString());
                			}
                			else{
                				logger.log(Level.SEVERE, "Failed to authenticate SCCM scheduler for data fetching");
                				JSONObject respJSON = new JSONObject();
                				respJSON.put("status", "failure");
                				out.write(respJSON.toString());
                			}
                			return;
                		}
                		else if("update_summary".equals(action)){//Validate the audit token and update
                			String sccmIdStr = request.getParameter("sccmid");
                			// A missing or non-numeric sccmid makes parseLong throw
                			// NumberFormatException. The general catch below logs it at SEVERE
                			// level and nothing is written.
                			Long sccmId = Long.parseLong(sccmIdStr);
                			String pass = request.getParameter("audittoken");
                			if(SCCMUtil.verifyAuditUpdate(sccmId, pass)){
                				logger.log(Level.INFO, "Passphrase validated, accepting audit update.");
                				String auditSettings = request.getParameter("auditUpdate");
                				if(auditSettings != null){
                					// auditUpdate must be a JSON object carrying endTime,
                					// totalScanned, newlyAdded, totalDeleted and totalSuccess. The
                					// asset lists are read only when their counts are positive.
                					JSONObject audits = new JSONObject(auditSettings);
    								// The pattern is day, month, year and 24-hour time, parsed in
    								// the server's default time zone. A string in another layout
    								// throws ParseException, which the general catch handles.
    								SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                					
                					Map<String,Object> endScanAudit = new HashMap<String,Object>();
                					endScanAudit.put("sccmId", sccmId);
                    				endScanAudit.put("auditToken", pass);
    								String endTimeScan = audits.get("endTime").toString();
    								Date stopDate = dateFormat.parse(endTimeScan);
    								long stopTimeL = stopDate.getTime();
                					endScanAudit.put("endTime", new Timestamp(stopTimeL));	
                					endScanAudit.put("scanStatus", true);
                					// The casts need these JSON values to come back as Integer. A
                					// quoted number or a value too large for int raises
                					// ClassCastException, and the audit is not stored.
                					endScanAudit.put("totalScanned", (Integer) audits.get("totalScanned"));
                					int newlyAdded = (Integer) audits.get("newlyAdded");
                					endScanAudit.put("addedCount" , newlyAdded);
                					int totalDeleted = (Integer) audits.get("totalDeleted");
                					endScanAudit.put("deletedCount", totalDeleted);
                					endScanAudit.put("totalSuccess", (Integer) audits.get("totalSuccess"));
                					endScanAudit.put("comment", "SCCM Scan Executed successfully.");
    								// Fetch new added assets list and deleted assets list.
                					if(newlyAdded > 0){
                    					endScanAudit.put("addedList", (String) audits.get("newlyAddedList"));
    								}
    								else{
    									endScanAudit.put("addedList","");
    								}
    								
    								if(totalDeleted > 0){
    									endScanAudit.put("removedList", (String) audits.get("deletedList"));
    								}
    								else{
    									endScanAudit.put("removedList","");
    								}
                					SCCMUtil.updateSCCMScanEndAudit(endScanAudit);
                					logger.log(Level.INFO, "SCCM Scan is successfully executed. SCCM audit histpry updated.");
                				}                				
                			}
                			else{
								logger.log(Level.INFO, "Passphrase is invalid. Ignoring audit update.");
							}
        				}
            		}
        		}
        		catch(NullPointerException e){
        			logger.log(Level.INFO, "Value is null.", e);
        		}
        		catch(Exception e){
        			logger.log(Level.SEVERE, "Unknown error occured with SCCM configuration. Please re-configure the integration." ,e);
        		}        		
        		return;//No I18N
        	}
            
            // This path handles an agent asking whether an automatic delta scan should run. It
            // always prints one status word and returns.
            String isDeltaAvailable = request.getParameter("isDeltaAvailable");
            if("true".equals(isDeltaAvailable)){//No I18N
            	// The reply stays "false" when the agent id maps to no workstation.
            	String retrunStr = "false";//No I18N
                if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled","Automatic_Delta_Scan"))){//No I18N
                	String agentId = request.getParameter("agentid");
                	logger.log(Level.INFO,"Automatic scan notification received with agentid {0}",new Object[]{agentId});//No I18N
                	Long wsId = AssetUtil.getInstance( ).getWorkstationIdForAgentId(agentId);
                	if(wsId!= null ){
                		String wsName= AssetUtil.getInstance( ).getWorkstationName(wsId);
                    	boolean scanDisabled = DiscoveryUtil.getInstance().isScanDisabled(wsId);
                    	// Exclusion is checked only when scanning is not disabled. A device that
                    	// is both disabled and excluded therefore reports Scan_Disabled_For_State.
                    	boolean deviceExcludedFromScan = !scanDisabled && DiscoveryUtil.getInstance().isExcludeFromScan(wsName);
                    	if(!(scanDisabled||deviceExcludedFromScan)){
                    		try{
                    			// The reply is set to "true" before the hand-off and reset to
                    			// "false" if scheduling throws.
                    			retrunStr="true"; 
                    			logger.log(Level.INFO,"Automatic scan notification going to scan : wsid : {0} wsname : {1}",new Object[]{wsId,wsName});//No I18N
                    			HashMap os= new HashMap();
                    			os.put("SCAN_TYPE", "Automatic Scan");
        						os.put("WORKSTATIONNAME", wsName);
        						ResourcesUtil rUtil = ResourcesUtil.getInstance();
        		                Scheduler sc = rUtil.getTaskEngine();
        		                // The ScanDevice task class is handed to the task engine with the
        		                // map of scan type and workstation name.
        		                sc.executeAsynchronously(rUtil.getTaskClassName("ScanDevice"), 10L, null, null, -1, os, "Asset");
                    		}catch(Exception e){
                    			retrunStr="false";
                    			e.printStackTrace();
                    		}
                    	}else if(scanDisabled){
                    		retrunStr = "Scan_Disabled_For_State";
                    		logger.log(Level.INFO,"Unable to scan because scan was disabled for this device: ",wsName);
                    		ServiceDeskUtil.getInstance( ).populateErrorLog("Scan","Unable to scan because scan was disabled for this device","");
                    	}
                    	else{
                    		retrunStr = "Device_Excluded_From_Scan";
                    		ServiceDeskUtil.getInstance( ).populateErrorLog("Scan","Unable to scan because device was excluded from scan.","");
                    		logger.log(Level.INFO,"Unable to scan because device was excluded from scan. ",wsName);
                    	}
                	}  
                }else
                {
                	// Automatic delta scanning counts as enabled only when the global IsEnabled
                	// value under Automatic_Delta_Scan is exactly "true".
                	retrunStr="Automatic_Delta_Disabled";
                }
                out.print(retrunStr);
                return;
            }
            
            request.getParameter("AGENTID");
            String task = request.getParameter("TASK");
            
            String AUTH_TOKEN = request.getParameter("AUTH_TOKEN");            
            request.getParameter("WSNAME");
            
            // A missing TASK or AUTH_TOKEN gets HTTP 400. The finally block still closes the
            // writer.
            if(task== null || AUTH_TOKEN==null){
            	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            	return;
            }
            out = response.getWriter();
            
			// The token is validated against the requested task, and the result is printed as
			// plain "true" or "false".
			if(CommonAssetUtil.getInstance( ).validateAgentServerAuthToken(AUTH_TOKEN,task)){
                logger.log(Level.INFO,"AuthToken validated : Result : Success");
				out.print("true");
			}
			else{
				logger.log(Level.INFO,"AuthToken validated : Result : Failure");
				out.print("false");
			}
        }
        catch(Exception e)
        {	
        	 // Any failure on these paths is reported to the caller as "false".
        	 out.print("false");  
             e.printStackTrace();
           
        }finally {
        	if(out!=null) {
        		out.close(); //close the PrintWriter always.
        	}
        }
	}
}
