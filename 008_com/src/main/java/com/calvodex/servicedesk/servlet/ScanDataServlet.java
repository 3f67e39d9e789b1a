package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.util.HSKeyUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ScanDataServlet extends HttpServlet{
	
	private static Logger logger = Logger.getLogger(ScanDataServlet.class.getName());

	private static String eol = System.getProperty("line.separator");
	
	private static Long maxSize = 10485760l;
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout=response.getWriter();
			pout.println(new SDResourceBundle(request).getString("sdp.api.errormessage.operation.notsupported"));
			pout.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		
		try
		{
			logger.log(Level.INFO, " Scan Data Servlet doPost called ... ");
			logger.log(Level.INFO, " Scan Data Servlet doPost called ... ");
			String agent = request.getParameter("AGENT");
			agent="desktopcentral";
			logger.log(Level.INFO,"asset xml has been received! Authenticating the source.");
			String handshakeKey = request.getParameter("HANDSHAKE_KEY");
			if("desktopcentral".equals(agent)){
				if(!HSKeyUtil.getInstance().verifyHandshakeForDC(handshakeKey))
				{
					PrintWriter out = response.getWriter();
					response.setContentType("application/json");
					JSONObject resp = responseJSONObject("failure",new SDResourceBundle(request).getString("sdp.dc.scanservlet.response.handshakefailure"),4009L);
					out.write(resp.toString());
					out.close();
					return;
				}
				logger.log(Level.INFO,"Source authenticated. XML recieved from: "+agent);
				logger.log(Level.INFO,"Parsing XML!");
			}else{
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				JSONObject resp = responseJSONObject("failure",new SDResourceBundle(request).getString("sdp.dc.scanservlet.response.wrongagent"),4008L);
				out.write(resp.toString());
				out.close();
				return;
			}
			
			String fileName = request.getParameter("computerName");
			boolean isNonSDPScan=false;
			if(fileName == null)
				fileName=request.getParameter("COMPUTERNAME");
			if(fileName == null)
				fileName=request.getParameter("deviceName");
			if(fileName == null){
				fileName=request.getParameter("machineId");
				if(fileName != null)
					isNonSDPScan=true;
			}
			if(fileName == null)
				fileName=request.getRemoteHost();

			fileName = replaceSpecialChar(fileName);
			
			String siteId = null;
			//MSP
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				String siteName = request.getParameter("siteName");
				String accountName = request.getParameter("accountName");
				
				if(siteName!=null && accountName!=null) {
					try {
						Long siteIdl = MSPFactory.getAccountUtil().getSiteId(accountName, siteName);
						siteId= siteIdl.toString();
					}catch(Exception siteexp){
						siteexp.printStackTrace();
					}
				}
				
			}
			
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout=response.getWriter();
			JSONObject resJSON = new JSONObject();
			resJSON=responseJSONObject("Success", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.success"),4000L);
			String reqInStream = ((SecurityRequestWrapper) request).getFilteredStreamContent();
			
			if(reqInStream!=null && !("".equals(reqInStream))){
				if(!reqInStream.startsWith("<?xml version=")){
					resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.api.errormessage.invalidxmlformat"),4002L);
					pout.println(new SDResourceBundle(request).getString("sdp.api.errormessage.invalidxmlformat"));
					pout.close();
					return;
				}
				int reqInStreamLength=reqInStream.getBytes().length;
				if(reqInStreamLength==0){
					resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.minattach.message",new Object[]{"10"}),4004L);
					pout.println(new SDResourceBundle(request).getString("sdp.common.minattach.message",new Object[]{"10"}));
					pout.close();
					return;
				}else if(reqInStreamLength>maxSize){
					resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.maxattach.message",new Object[]{"10"}),4003L);
					pout.println(new SDResourceBundle(request).getString("sdp.common.maxattach.message",new Object[]{"10"}));
					pout.close();
					return;
				}
				StringBuffer xmldata = new StringBuffer(reqInStream);
				
				
				String serviceTag = replaceSpecialChar(request.getParameter("serviceTag"));
				
	    		if(request.getParameter("serviceTag")!= null){
	    			fileName = fileName + "#__#" + serviceTag;
	    		}
		    	if(request.getParameter("macAddress")!= null){
					fileName = fileName + "#__#" +  replaceSpecialChar(request.getParameter("macAddress")).replaceAll(":", "__");
				}
				if(request.getParameter("agentId")!= null){
		    		fileName = fileName + "#__agent__#" +  replaceSpecialChar(request.getParameter("agentId"));
		    	}
	    		if(request.getParameter("UDID") != null)
	    			fileName = fileName + "#_#" +replaceSpecialChar(request.getParameter("platform"))+ "_"+replaceSpecialChar(request.getParameter("UDID")).replaceAll(":", "__");

	    		String xmlDir=SDDataManager.getInstance().getRootDir()+"scannedxmls";
				new File(xmlDir).mkdirs();
				
				if(ServiceDeskUtil.getInstance().isMSPLicense()) {
					fileName = fileName + "__SITE" + siteId;
				}

				Long portalId = MDHThreadLocal.getHelpdesk();

				if (portalId != null && !MDHSettings.getInstance().isDefaultHelpdesk(portalId)) {
					fileName = fileName + "#__portal__#" + portalId;
				}
				fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
				String result = "****** SUCCESS ******";
				boolean isLicenseExhausted=!AssetUtil.getInstance().isLicenseCountAvailable();
				if(isNonSDPScan){
					try{
						XMLUtil xmlUtil = XMLUtil.getInstance();
						Document doc = XMLUtil.parseAndCreateDocument(new ByteArrayInputStream(xmldata.toString().getBytes()), true);
						boolean isDelta = xmlUtil.isDeltaData(doc);
						logger.log(Level.INFO, "isDelta :: "+ isDelta);
						String workstation = xmlUtil.getWorkstationName(doc);
						// for non SDP scans checking if license count was expended 
						if(isLicenseExhausted && !isDelta){
							if(!checkifDeviceExists(request.getParameter("machineId"),workstation)){
								PrintWriter out = response.getWriter();
								response.setContentType("application/json");
								logger.log(Level.INFO, "License maxed out");
								JSONObject resp = responseJSONObject("failure",new SDResourceBundle(request).getString("sdp.dc.scanservlet.response.licenseexceeded"),4010L);
								out.write(resp.toString());
								out.close();
								return;
							}
						}

						Hashtable ht = xmlUtil.getPrimaryNodeData(doc, "ScanAgentInfo");
						DiscoverNode dno = new DiscoverNode();
						HashMap os = new HashMap();
						
						Boolean isExcludeFromScan = DiscoveryUtil.getInstance().isExcludeFromScan(workstation);

						if (isExcludeFromScan){
							String deviceList = "Device Excluded during standalone workstation audit: " +  workstation;
							resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.exclude.error"),4009L);
							DataObject errorLog=null;
							errorLog=ResourcesUtil.getInstance().constructDataObject();
							errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList, "Inventory", "-"));
							ResourcesUtil.getInstance().add(errorLog);
							ServiceDeskException se = new ServiceDeskException();
							se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WS_EXCLUDED"));
							throw se;
						}

						Boolean isScanDisabled = DiscoveryUtil.getInstance().isScanDisabled(workstation);
						if (isScanDisabled) {
							String deviceList = "Device excluded during standalone workstation audit as workstation is in a resource state for which scan is disabled :  "+ fileName;
							resJSON = responseJSONObject("Failed",new SDResourceBundle(request).getString("sdp.admin.importwsdetails.scandisabled.error"),4010L);
							DataObject errorLog = ResourcesUtil.getInstance().constructDataObject();
							errorLog.addRow(AssetUtil.getInstance().getErrorRow(deviceList, "Inventory", "-"));
							ResourcesUtil.getInstance().add(errorLog);
							ServiceDeskException se = new ServiceDeskException();
							se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_STATE_SCAN_DISABLED"));
							throw se;
						}

						String scanAgentName=null;
						if(!ht.isEmpty()) {
							Properties prop = (Properties)ht.get("ScanAgentInfo");
							if(prop != null){
								scanAgentName=prop.getProperty("Agent");
							}
						}
						if(scanAgentName !=null) {
							os.put("IS_NON_SDP_SCAN", true);
						}

						DataObject disType = DiscoveryUtil.getInstance().getDiscoveryTypeConstantsDO();
						Criteria disTypecri = new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), scanAgentName, 0, false);
						String scanType = (String)disType.getValue("DiscoveryTypeConstants", "TYPENAME", disTypecri);

						if(scanType == null){
							logger.log(Level.INFO, "The scan is taking place using an unknown agent. Therefore the process is being terminated.");
							return;
						}

						if (scanType != null && doc != null && isDelta) {
							File fullScanFile=null;
							FileInputStream xmlData=null;
							os.put("SCAN_TYPE", scanType);
							boolean fullScanFailed = false;
							String fullScanFileName = null;
							try {
								if("DC Agent".equals(scanType)){   
									fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) +  "_DC.xml";
								}else if("SCCM Connector".equals(scanType)){  
									fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) +  "_SCCM.xml";
								}else{
									fullScanFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml";
								}
								fullScanFile = new File(SDDataManager.getInstance().getRootDir()+File.separator+"scannedxmls"+File.separator + fullScanFileName);
								xmlData = new FileInputStream(fullScanFile);
								request.setAttribute("IsXMLPresent","true");
								Document fullDoc = XMLUtil.parseAndCreateDocument(xmlData, true);
								workstation = xmlUtil.getWorkstationName(fullDoc);
								os.put("WORKSTATIONNAME", workstation);
								os.put("XML_DOC", fullDoc);
								TaskContext context = new TaskContext();
								context.setUserObject(os);
								Long wsId = dno.discover(context);
								if(wsId == null){
									resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.fullscan.error"),4005L);
									fullScanFailed = true;
								}
							}                
							catch(FileNotFoundException e){
								logger.log(Level.INFO, " Scannex xml file not found for machineId "+ e);
							}                
							catch (Exception e) {
								resJSON = responseJSONObject("Failed",new SDResourceBundle(request).getString("sdp.admin.importwsdetails.fullscan.error"),4005L);
								fullScanFailed = true;
								if("true".equals(request.getAttribute("IsXMLPresent"))) {
									logger.log(Level.INFO, " Since the full XML scan failed, the delta scan file has also been discarded."); 
								}

								ServiceDeskUtil sdUtil=ServiceDeskUtil.getInstance();
								String logMessage="Full XML scan failed in "+scanType+" mode";
								sdUtil.populateSystemLog("Inventory", "-", logMessage, "", 1, 1);	
							}
							finally {
								if(xmlData != null)
									xmlData.close();
								if(fullScanFile !=null){
									fullScanFile.delete();
								}
							}

							try {
								if(!fullScanFailed) {
									workstation = xmlUtil.getWorkstationName(doc);
									Long workstationId = AssetUtil.getInstance().getWorkstationId(workstation);
									if(workstation != null && workstationId == null){
										resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.machinenotfound.error"),4007L);
									}else if(!AssetUtil.getInstance().isScanInSyncWithLastScan(doc,workstationId)){
										resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.scantimesync.error"),4011L);
										logger.log(Level.INFO, "Delta scan failed to identify sync with previous scan and is rejected for workstation: "+ workstation);
									}
									else{
										logger.log(Level.INFO, "Delta scan validated pre checks, proceeding ahead...");
										os.put("WORKSTATIONNAME", workstation);
										os.put("XML_DOC", doc);
										TaskContext context = new TaskContext();
										context.setUserObject(os);
										Long wsId = dno.discover(context);
										if(wsId == null){	
											resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.error"),4006L);
										}
									}
								}
							}catch (Exception e) {
								resJSON = responseJSONObject("Failed",new SDResourceBundle(request).getString("sdp.admin.importwsdetails.deltascan.error"),4006L);
								request.setAttribute("isSuccess","false");
				     			request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));

								logger.log(Level.INFO, "An error occurred while scanning/importing the diff data");
								ServiceDeskUtil sdUtil=ServiceDeskUtil.getInstance();
								String logMessage="Delta/diff XML scan failed in "+scanType+" mode";
								sdUtil.populateSystemLog("Inventory", "-", logMessage, "", 1, 2);
							}
						}

						else if (scanType !=null && doc != null && !isDelta) {
							BufferedWriter writer = null;			
							String writerName = null;
							if("DC Agent".equals(scanType)){   
								writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) +  "_DC.xml";
							}else if("SCCM Connector".equals(scanType)){  
								writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) +  "_SCCM.xml";
							}else{
								writerName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml";
							}
							writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + writerName)));
							String xmlContent = xmldata.toString();
							writer.write(xmlContent, 0, xmlContent.length());
							writer.flush();
							writer.close();	
						}
						else{
							request.setAttribute("isSuccess","false");
				 			request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
						}
					}
					catch(ServiceDeskException ae){ 
						try{
							String errorString=ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
							if(errorString !=null && (errorString.equals("ER_WS_EXCLUDED") || errorString.equals("ER_STATE_SCAN_DISABLED"))) {

								String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
								ServiceDeskUtil.addFailureMessage(request,errMsg,false);
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					catch(Exception e){
						resJSON = responseJSONObject("Failed",new SDResourceBundle(request).getString("sdp.admin.importwsdetails.common.error"),4008L);
						request.setAttribute("isSuccess","false");
						request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.common.error"));
						logger.log(Level.INFO, "A general failure occurred while performing the scan");
						ServiceDeskUtil sdUtil=ServiceDeskUtil.getInstance();
						sdUtil.populateSystemLog("Inventory","-","General failure occurred while scanning this machine","",1,2);
					}
				}else{
					BufferedWriter writer = new BufferedWriter(new FileWriter(new File(xmlDir + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName) + ".xml")));
					String xmlContent = xmldata.toString();
					writer.write(xmlContent, 0, xmlContent.length());
					writer.flush();
					writer.close();
				}
	    		xmldata = null;
	    		pout.print(resJSON);
				pout.close();
				
			}else{
				resJSON=responseJSONObject("Failed", new SDResourceBundle(request).getString("sdp.common.attach.noData"),4001L);
				pout.println(new SDResourceBundle(request).getString("sdp.common.attach.noData"));
				pout.close();
				return;
			}
		}
		catch(ServiceDeskException ae){ 
			try{
				String errorString=ServiceDeskUtil.getInstance().getAdventNetErrorString(new Integer(ae.getErrorCode()));
				if(errorString !=null && (errorString.equals("ER_WS_EXCLUDED") || errorString.equals("ER_STATE_SCAN_DISABLED"))) {

					String errMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
					ServiceDeskUtil.addFailureMessage(request,errMsg,false);
				}
			}
			catch(Exception e){
							e.printStackTrace();

			}
		}catch(Exception e)
		{	
			e.printStackTrace();
		}
	}
	
	
	private boolean checkifDeviceExists(String machineId, String name) throws Exception {
		
		if(machineId != null){
			try {
				Long dcID= Long.parseLong(machineId);
				Long sdpID=NodeDiscovery.getInstance().getResourceIdForOtherAppId(dcID, "DC Agent");
				if(sdpID != null)
					return true;
			}catch(NumberFormatException nme){
				nme.printStackTrace();
			}
		}
		if(name != null){
			Long sdpID=AssetUtil.getInstance().getWorkstationId(name);
			if(sdpID != null)
				return true;
		}
		return false;
	}


	private String replaceSpecialChar(String parameter) {
		String toReturn="";
		if(parameter != null){
			toReturn = parameter.replaceAll("\\\\", "_");
			toReturn = toReturn.replaceAll("/", "_");
			toReturn = toReturn.replaceAll("\\.\\.", "");
			toReturn=toReturn.replaceAll("\\u0000", "");
		}
		return toReturn;
		
	}

	private JSONObject responseJSONObject(String status,String message,Long statusCode)throws JSONException{
	    	
    	JSONObject returnJSON = new JSONObject();
    	JSONObject resJson = new JSONObject();
    	JSONObject msgObj = new JSONObject();
    	JSONArray jsonArr = new JSONArray();
    	if(status !=null && message !=null && statusCode !=null){
	        msgObj.put("message",message);
	        msgObj.put("statuscode",statusCode);
	        jsonArr.put(msgObj);
	
	        resJson.put("status",status);
	        resJson.put("messages",jsonArr);
	
	        returnJSON.put("response_status",resJson);
    	}
        return returnJSON;
    }
	
}
