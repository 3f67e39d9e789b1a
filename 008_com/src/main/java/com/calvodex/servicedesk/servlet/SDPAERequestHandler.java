/*
 * Handles DC integration calls, dispatching on the "action" request parameter, with POST handled
 * exactly like GET. "validateticket" validates a ticket and streams the resulting credential
 * Properties back. "getVersionDetails" writes an XML summary of product name, version, license
 * type, build number and MSP flag. "syncServerInfo" sends monitor down then up notifications, then
 * pushes plugin-mode server configuration to DC. Any other action value produces no output.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.DCServiceMonitor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPAERequestHandler extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(SDPAERequestHandler.class.getName());
	/**
	 * Computed once when the class loads, from the server root directory followed by
	 * DesktopCentral_Server and conf.
	 */
	public static final String CONF_LOC = SDDataManager.getInstance().getRootDir()+"DesktopCentral_Server"+File.separator+"conf";

	public void init(ServletConfig config) throws ServletException{
		super.init();
		
	}
	/**
	 * Exceptions from doGet are printed here instead of propagating to the container.
	 */
	public void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException{
		try {
			doGet(req, res);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public void doGet(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException{
		String action=req.getParameter("action");
		if(action.equals("validateticket")){
			try {
				handleValidateTicket(req,res);
			} catch (Exception e) {
				// On failure only a log entry is made; the response stays empty.
				logger.log(Level.SEVERE, "Failed to authenticate Desktop Central for remote");
				e.printStackTrace();
			}
		}
		else if(action.equals("getVersionDetails")){
			getVersionDetails(req,res);
		}
		else if(action.equals("syncServerInfo")){
			try {
				// Monitor errors are printed and do not stop the sync that follows.
				DCServiceMonitor.getInstance().notifyDCServiceIsDown();
				DCServiceMonitor.getInstance().notifyDCServiceIsUp();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			syncPluginServerInfoToDC(req,res);
		}
	}
	
	private void syncPluginServerInfoToDC(HttpServletRequest req,
			HttpServletResponse res) {
		try{
			Criteria dcCrit=new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), "DesktopCentral", QueryConstants.EQUAL,false);
            DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications",dcCrit);
			// updateMan=true forces the stored DC server details to be refreshed from this
			// request.
			String isUpdateNeed = req.getParameter("updateMan");
			if(appDO.containsTable("Associated_Applications"))
			{
				Row r = appDO.getFirstRow("Associated_Applications");
				String server = (String) r.get("SERVER");
				// An existing row with no SERVER value is treated as if updateMan=true had been
				// sent.
				if(server == null){
					isUpdateNeed = "true";
				}
			}
			
			// Update runs when no DesktopCentral row exists or when the update flag is true in any
			// letter case.
			if(!appDO.containsTable("Associated_Applications") || (isUpdateNeed!=null && isUpdateNeed.equalsIgnoreCase("true"))) 
			{		
				DCBundlingUtil.getInstance().updateDCServerInfo(req, res);
			}
			
			// The plugin option is set to "true" on every sync, whether or not server details
			// changed.
			DCBundlingUtil.getInstance().addOrUpdateDCPluginOption("true");
			
			StringBuffer url = DCBundlingUtil.getInstance().getServerConfigURL();
			// Appending with "&" relies on the URL already holding a query string, giving for
			// example ...?a=b&isPlugInMode=true.
			url.append("&isPlugInMode=");/*No I18N*/
			url.append("true");/*No I18N*/
			logger.log(Level.WARNING, "syncPluginServerInfoToDC()  url : "+url.toString());
			
			DCBundlingUtil.getInstance().updateSDPServerConfigToDC(url);
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void getVersionDetails(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException{
		
		try {
			SDDataManager sdm=SDDataManager.getInstance();
			String productName = sdm.getProductName(req);
			String productVersion = sdm.getReleaseNumber();
			String sdpLicenseType = ServiceDeskUtil.getInstance().getLicenseType();
			String buildNumber = sdm.getBuildNumber();
			logger.log(Level.SEVERE, "getVersionDetails() invoked ");
			res.setContentType("text/xml");
			PrintWriter out= res.getWriter();
			// Output shape:
			// <SDPVersionDetails><productName>…</productName>…<isMSP>true</isMSP></SDPVersionDetails>,
			// with values inserted as returned.
			out.print("<SDPVersionDetails>");
			out.print("<productName>"+productName+"</productName>");
			out.print("<productVersion>"+productVersion+"</productVersion>");
			out.print("<licenseType>"+sdpLicenseType+"</licenseType>");
			out.print("<buildnumber>"+buildNumber+"</buildnumber>");
			out.print("<isMSP>"+ServiceDeskUtil.getInstance().isMSPLicense()+"</isMSP>");
			out.print("</SDPVersionDetails>");
			out.close();
			
		} catch (Exception e) {
			// Fallback document holds only <buildnumber>Error</buildnumber>, so readers can detect
			// failure from that field.
			logger.log(Level.WARNING, "getVersionDetails() Exception ", e);
			PrintWriter out= res.getWriter();
			out.print("<SDPVersionDetails>");
			out.print("<buildnumber>Error</buildnumber>");
			out.print("</SDPVersionDetails>");
			out.close();
		}
		
	}
	
	private void handleValidateTicket(HttpServletRequest req,HttpServletResponse res) throws Exception{
		String ticket =	req.getParameter("ticket");
		Properties credential = SDPAuthenticationUtil.getInstance().validateTicket(ticket);
		ServletOutputStream out = res.getOutputStream();
		// Properties.store writes the comment line, a timestamp line, then key=value pairs in
		// ISO-8859-1 with escapes.
		credential.store(out, "Ticket validation result");
													
	}

}
