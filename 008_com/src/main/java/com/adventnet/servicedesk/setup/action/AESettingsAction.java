/*
 * Serves the asset scan settings admin screen. It forwards to an exclude-from-scan confirmation
 * popup, answers AJAX saves of excluded devices and scan-excluded workstations with a small XML
 * body, and otherwise saves and redisplays the general scan settings. Every path needs the IT
 * helpdesk check and the Assets module to pass; otherwise it forwards to AuthError. A full save
 * runs in one user transaction: invalid service tags are rewritten, global scan parameters are
 * written, the compliance schedule is adjusted and excluded devices are stored. After commit, the
 * set helpers reload the stored values into the form and request for the page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.AESettingsForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds only static fields, so each request is handled independently, and the branch taken depends
 * on which parameters or form fields the request carries.
 */
public class AESettingsAction extends Action {

	private static Logger logger = Logger.getLogger(SettingsAction.class.getName());
	
	private static final int BUF_LEN = 1024;

	/**
	 * Branches are checked in a fixed order: the popup flag first, then exclude or excludePopUp,
	 * then the form's scanFromExclude, and only when none is present does the full settings save
	 * run. Branches that write XML return null so Struts does not forward; the others return a
	 * named forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			
		logger.log(Level.INFO," Inside SettingsAction ..........");
		
		 request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		 
		AESettingsForm settingForm = (AESettingsForm) form;
		
		/**
		 * Start of user manage excluded devices from scanning *
		 */ 
		String excludeFromScanConfirmPopup  = request.getParameter("excludeFromScanConfirmPopup");
		
		String excludeDeviceSave = settingForm.getExcludeDeviceSave();
		
		String isFromNwDomainPopup = request.getParameter("isFromNwDomainPopup");
		
		// Only presence is checked, so any value, even an empty one, sets the attribute to "true"
		// for the page.
		if(isFromNwDomainPopup !=null ){
			request.setAttribute("isFromNwDomainPopup", "true");
		}
		
		if(excludeFromScanConfirmPopup !=null){
			logger.log(Level.INFO,"Add to ExcludedFromScanList invoked.");
			return mapping.findForward("excludeFromScanConfirmPopup");
			
		}else if(request.getParameter("exclude") !=null || request.getParameter("excludePopUp")!=null){
			
			// Without excludeDeviceSave nothing is saved here; control leaves the if-chain and the
			// exclude settings page is shown instead.
			if(excludeDeviceSave !=null){
				//From user manage exclude from scan popup
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print("<data>");
				
				String excludeListString = settingForm.getExcludeListString();
				logger.log(Level.INFO,"excludeListString - {0}",excludeListString);//No I18N
				
				 Long currentLoginId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				 // This branch begins no user transaction of its own, unlike the full settings
				 // save further down.
				 DiscoveryUtil.getInstance().addExcluedDeviceList(excludeListString,currentLoginId);
				 
				 String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredsuccess");
					 
				 out.print("<message>"+msg+"</message>"); 
				 
				out.print("</data>");
				out.close();
				
				return null;
			}
			
			
		}else if(settingForm.getScanFromExclude() !=null ){
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print("<data>");
			
			logger.log(Level.INFO,"scan Exclude invoked.");
			// Workstation ids arrive as one semicolon-separated parameter, for example "12;15"
			// becomes {"12","15"}, and the same array drives both the exclusion and the optional
			// CI deletion.
			String[] selectedList = request.getParameter("scanExcludeWSIds").split(";");
			 Long currentLoginId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			 DiscoveryUtil.getInstance().handleAddScanExclude(selectedList, currentLoginId);
			
			 request.getParameter("isServer");
			 
			 String msg = "";
			 
			 // Status stays "success" unless the optional CI deletion throws; the exclusion is
			 // done before that and is not undone by a failed deletion.
			 String status = "success";
			 
			msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredsuccess");
			
			// Exceptions from deleteCI are logged and turned into status "fail" with the failure
			// message, so a failed deletion still produces an XML reply.
			if(request.getParameter("delete") !=null ){
				try{
					CMDBUtil.getInstance().deleteCI(selectedList);
					msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredanddeletedsuccess");
					status = "success";
				}catch(Exception e){
					logger.log(Level.INFO, "Exception" + e);
					status = "fail";
		    		msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.AESettings.excludeDevice.configuredfailuremsg");
				}
			}
			logger.log(Level.INFO,"msg: "+msg+" status : "+status);
			 out.print("<status>"+status+"</status>");
			 out.print("<message>"+msg+"</message>"); 
			 
			 out.print("</data>");
			 out.close();
			 return null;
			 
		}
		/**
		 * End of user manage excluded devices from scanning *
		 */
		else{
		//If any Invalid servicetag added.	
		String servicetagString[] =  request.getParameterValues("checkbox1");
		 if (servicetagString != null) {
			 
			 if(request.getParameter("delete") !=null){
				 AssetUtil.getInstance().removeDuplicateServiceTag(servicetagString);	 
			 }else{
					AssetUtil.getInstance().addInvalidServiceTag(servicetagString);	
					 AssetUtil.getInstance().removeDuplicateServiceTag(servicetagString);
			 }
		 }	
		try {
			// Everything up to the commit shares this transaction; any exception that reaches the
			// outer catch triggers the AssetUtil rollback and a generic failure message.
			ResourcesUtil.getInstance().getUserTransaction().begin();

			//*************User trying save settings************
			String saveAction = settingForm.getSave();

			if (saveAction != null) {
				String loginfo = null;
				String servicetagSaveString = settingForm.getServiceTagString();
				// Replaces the whole stored invalid tag list with the form's string before the
				// other scan settings are written.
				addInvalidServiceTagList(servicetagSaveString);

				saveOtherScanSettings(request);
				// The bundle is built for the current user id and supplies the validation and
				// result messages below.
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				try { 
					String error = null;
					boolean isScheduleComplianceCalculation = settingForm.isScheduleComplianceCalculation();
					if(isScheduleComplianceCalculation){
						loginfo = "Schedule based Software Compliance Calculation enabled: "+ true + " ";
						
						//Set the schedule Compliance Calculation option value as true
						if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE"))){
							GlobalConfigUtil.getInstance().updateGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE", "true");
						}
				
						int timePeriod = settingForm.getTimePeriod();
						String unitOfTime = settingForm.getUnitOfTime();
						// A non-positive period or a missing unit gives the generic save failure
						// message and leaves the schedule untouched.
						if(timePeriod>0 && unitOfTime!=null)
						{
							Long periodicTimeInMillis = null;
							Long scheduleId = getScheduleID("ComplianceCalculation");
							Criteria cri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
							DataObject scheduleScanDO = DataAccessUtil.getInstance().get("Periodic", cri);
				        	// Allowed ranges depend on the unit: Minutes takes 5 to 59, Hours
				        	// takes 1 to 168, and any other unit sets the autherror message. An
				        	// out-of-range value leaves periodicTimeInMillis null, so no schedule
				        	// update follows.
				        	if("Minutes".equals(unitOfTime)){
				        		if(timePeriod>=5 && timePeriod<=59){
				        			// The next run is counted from now; for example, 30 Minutes
				        			// gives now plus 30*60*1000 = 1,800,000 ms.
				        			periodicTimeInMillis = (System.currentTimeMillis() + (timePeriod*60*1000));
				        		}else{
				        			error = bnd.getString("sdp.admin.scansettings.schedule.compliance.timeperiod.restricted.msg", new Object[]{"5","59",unitOfTime});
				        		}
				        	}else if("Hours".equals(unitOfTime)){
				        		if(timePeriod>=1 && timePeriod<=168){
				        			// The int product stays in range: the largest allowed value,
				        			// 168 hours, is 168*60*60*1000 = 604,800,000 ms, below
				        			// Integer.MAX_VALUE.
				        			periodicTimeInMillis = (System.currentTimeMillis() + (timePeriod*60*60*1000));
				        		}else{
				        			error = bnd.getString("sdp.admin.scansettings.schedule.compliance.timeperiod.restricted.msg", new Object[]{"1","168",unitOfTime});
				        		}
				        	}else{
				        		error = bnd.getString("sdp.common.operation.autherror");
				        	}
				        	// The schedule is rewritten only when a Periodic row exists for the
				        	// compliance schedule, the input was valid, and the period or unit
				        	// differs from the stored one. For example, stored 2 Hours and
				        	// submitted 2 Hours changes nothing, so the existing next run time is
				        	// kept.
				        	if(scheduleScanDO != null && scheduleScanDO.containsTable("Periodic") && periodicTimeInMillis != null ){
				        		int oldtimePeriod = Integer.parseInt(scheduleScanDO.getFirstRow("Periodic").get("TIME_PERIOD").toString());
				        		String oldUnitOfTime = (String)scheduleScanDO.getFirstRow("Periodic").get("UNIT_OF_TIME");
				        		if(oldtimePeriod != timePeriod || !oldUnitOfTime.equals(unitOfTime) ){
				        			Timestamp scheduleStartTime = new Timestamp(periodicTimeInMillis);
				        			updateScheduletimePeriod(timePeriod,unitOfTime,(Timestamp)scheduleStartTime);
				        		}
				        	}
						}else{
							error = bnd.getString("sdp.admin.SettingsAction.failure.save");
						}
					}else {
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("SCHEDULE_COMPLIANCE_CALCULATION", "SOFTWARE", "false");
						loginfo = "Schedule based Software Compliance Calculation enabled: "+ false + " ";
					}
					
					// A validation error only adds a failure message and does not throw, so the
					// transaction still commits the tags and scan settings already written above.
					if (error == null) {
						ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.SettingsAction.success.save"));
						loginfo = loginfo + "(Saved)";
					}
					else {
						ServiceDeskUtil.addFailureMessage(request, error, false);
						loginfo = loginfo + "(Error)";
					}
				}
				catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.SettingsAction.failure.save"), true);
					loginfo = loginfo + "(Number Format Exception)";
				}
				catch(Exception e) {
					e.printStackTrace();
					ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.SettingsAction.failure.save"), true);
					loginfo = loginfo + "(Exception)";
				}
				// One audit entry per save records the compliance choice plus its outcome suffix
				// for the current helpdesk.
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scan Settings - General", loginfo + " for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 2); //No I18N
			}
			//*************User trying save exclude devices from scanning settings***************
			if(excludeDeviceSave !=null){
				request.setAttribute("excludeDeviceSave", "excludeDeviceSave");
				String excludeListString = settingForm.getExcludeListString();
				logger.log(Level.INFO,"excludeListString - {0}",excludeListString);
				
				 Long currentLoginId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				 DiscoveryUtil.getInstance().addExcluedDeviceList(excludeListString,currentLoginId);
				 ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));			
			}
			
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// These loads run only after a successful commit, so they read the saved values; if
			// any earlier step throws, they are skipped and the page renders without the reloaded
			// lists and settings.
			setInvalidServiceTagList(settingForm);
			setExcluedDeviceList(request);
			setOtherScanSettings(request);
		}
		catch (Exception e) {
			AssetUtil.rollback();
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while saving AE settings ",e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.failure.save"), true);
		}
		return mapping.findForward("showSettingsPage");
		}
		
		// Reached only from the exclude or excludePopUp branch when no excludeDeviceSave was sent;
		// the current excluded devices are loaded for the exclude settings page.
		setExcluedDeviceList(request);
		return mapping.findForward("excludeSettingPage");
			
	}else {
		   return mapping.findForward("AuthError");
	   }
	}
		
	/**
	 * Copies every stored service tag from InvalidServiceTagList, in the order the rows come back,
	 * into a Vector on the form; no rows gives an empty list rather than none.
	 */
	private void setInvalidServiceTagList(AESettingsForm AESettingForm) throws Exception {
		Vector invalidServiceTagList = new Vector();
		DataObject invalidServiceTagListDO = DataAccessUtil.getInstance().get("InvalidServiceTagList", (Criteria) null);
		if (invalidServiceTagListDO != null && invalidServiceTagListDO.containsTable("InvalidServiceTagList")) {
			Iterator invalidServiceTagListRows = invalidServiceTagListDO.getRows("InvalidServiceTagList");
			while (invalidServiceTagListRows.hasNext()) {
				Row invalidServiceTagListRow = (Row) invalidServiceTagListRows.next();
				String serviceTag = (String) invalidServiceTagListRow.get("SERVICETAG");
				invalidServiceTagList.add(serviceTag);
			}
		}
		AESettingForm.setInvalidServiceTagList(invalidServiceTagList);
	}
	
	/**
	 * Looks up a Schedule row by exact name and returns its SCHEDULE_ID. It returns null when no
	 * row matches or when the lookup throws, because the exception is only printed;
	 * updateScheduletimePeriod skips its updates on null.
	 */
	private Long getScheduleID(String scheduleName) 
	{
		try 
		{
			Long scheduleId = null;
			Criteria cri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
			DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", cri);
        	if(scheduleDO != null && scheduleDO.containsTable("Schedule")){
				scheduleId = (Long)scheduleDO.getFirstRow("Schedule").get("SCHEDULE_ID");
			}
			return scheduleId;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds timePeriod and unitOfTime to the given properties from the Periodic row of the
	 * compliance schedule; without such a row both keys stay absent and the page gets no values
	 * for them.
	 */
	private void setScheduleComplianceDetails(Properties scanSettingsProp) throws Exception
    {
		Criteria cri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), getScheduleID("ComplianceCalculation"), 0);
		DataObject dObj = DataAccessUtil.getInstance().get("Periodic", cri);
		if(dObj != null && dObj.containsTable("Periodic")){	
	    	scanSettingsProp.setProperty("timePeriod", dObj.getFirstRow("Periodic").get("TIME_PERIOD").toString());
	    	scanSettingsProp.setProperty("unitOfTime", (String)dObj.getFirstRow("Periodic").get("UNIT_OF_TIME"));
		}
    }
	
	/**
	 * Loads all ExcludeDevice names, sorted on DEVICENAME, into the excluedDeviceList request
	 * attribute; an empty table still sets the attribute, as an empty list.
	 */
	private void setExcluedDeviceList(HttpServletRequest request) throws Exception {
		LinkedList<String> excluedDeviceList = new LinkedList<String>();
		DataObject excluedDeviceListDO = null;
		
		SelectQuery excluedDeviceListSQ = new SelectQueryImpl(Table.getTable("ExcludeDevice"));
		excluedDeviceListSQ.addSelectColumn(Column.getColumn("ExcludeDevice", "*"));
		excluedDeviceListSQ.addSortColumn(new SortColumn(Column.getColumn("ExcludeDevice", "DEVICENAME"), true)); //No I18N
		
		excluedDeviceListDO = DataAccessUtil.getInstance().get(excluedDeviceListSQ);
					
		if (excluedDeviceListDO != null && excluedDeviceListDO.containsTable("ExcludeDevice")) {
			Iterator excluedDeviceListRows = excluedDeviceListDO.getRows("ExcludeDevice");
			while (excluedDeviceListRows.hasNext()) {
				Row excluedDeviceListRow = (Row) excluedDeviceListRows.next();
				String excluedDevice = (String) excluedDeviceListRow.get("DEVICENAME");
				excluedDeviceList.add(excluedDevice);
			}
		}
		
		request.setAttribute("excluedDeviceList", excluedDeviceList);
	}

	/**
	 * Reads eight scan parameters from the cached GlobalConfig data object, plus the compliance
	 * schedule, into one Properties object exposed as the ScanSettings request attribute.
	 */
	private void setOtherScanSettings(HttpServletRequest request) throws Exception {
        Properties scanSettingsProp = new Properties();               
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache(); 
        // Each lookup must find a value, because Properties.setProperty rejects null; a parameter
        // missing from the cache makes this method throw. The parameter names must match those
        // written by saveOtherScanSettings.
        String isScanLinuxSW = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Scan_Linux_SW", QueryConstants.EQUAL, false));
        String isPingDisabled = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_PING", QueryConstants.EQUAL, false));
        String sysnameOverDnsname = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SYSNAME_OVER_DNSNAME", QueryConstants.EQUAL, false));
        String addUnknownWorkstation = (String) gcDO.getValue("GlobalConfig","PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ADD_UNKNOWN_WORKSTATION", QueryConstants.EQUAL, false));
		String autoAssignToState  = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTO_ASSIGN_TO_STATE", QueryConstants.EQUAL, false));
		String autoAssignPeriod  = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NUMBER_OF_DAYS", QueryConstants.EQUAL, false));
		String autoAssignIsDeleteEnabled  = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DELETE_ENABLED", QueryConstants.EQUAL, false));
		String dontAllowXMLImportWithoutLogin = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "xml_import", QueryConstants.EQUAL, false));
		
		// Property keys differ from the stored parameter names; for example, Scan_Linux_SW is
		// exposed as isScanLinuxSW and NUMBER_OF_DAYS as autoAssignPeriod.
		scanSettingsProp.setProperty("isScanLinuxSW",isScanLinuxSW);
        scanSettingsProp.setProperty("isPingDisabled",isPingDisabled);
        scanSettingsProp.setProperty("sysnameOverDnsname",sysnameOverDnsname);
        scanSettingsProp.setProperty("addUnknownWorkstation",addUnknownWorkstation);
        scanSettingsProp.setProperty("autoAssignToState",autoAssignToState);
        scanSettingsProp.setProperty("autoAssignPeriod",autoAssignPeriod);
        scanSettingsProp.setProperty("autoAssignIsDeleteEnabled",autoAssignIsDeleteEnabled);
        scanSettingsProp.setProperty("dontAllowXMLImportWithoutLogin",dontAllowXMLImportWithoutLogin);
        
        setScheduleComplianceDetails(scanSettingsProp);
        request.setAttribute("ScanSettings",scanSettingsProp);
    }
	
	/**
	 * Writes the submitted general scan options into their GlobalConfig rows, then reschedules or
	 * removes the auto-assign task when that option changes. It also refreshes the static Linux
	 * scan flag and writes an audit entry, and is called from inside the caller's user
	 * transaction.
	 */
	private void saveOtherScanSettings(HttpServletRequest request) throws Exception{
		
		Criteria scanLinuxSwCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Scan_Linux_SW", QueryConstants.EQUAL, false);
		Criteria pingDisableCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_PING", QueryConstants.EQUAL, false);
		Criteria sysnameOverDnsnamecri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SYSNAME_OVER_DNSNAME", QueryConstants.EQUAL, false);
		Criteria addUnknownWorkstationCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ADD_UNKNOWN_WORKSTATION", QueryConstants.EQUAL, false);
		
		Criteria autoAssignToStateCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTO_ASSIGN_TO_STATE", QueryConstants.EQUAL, false);
		Criteria autoAssignPeriodCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NUMBER_OF_DAYS", QueryConstants.EQUAL, false);
		Criteria autoAssignIsDeleteEnabledCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DELETE_ENABLED", QueryConstants.EQUAL, false);
		
		Criteria dontAllowXMLImportWithoutLoginCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "xml_import", QueryConstants.EQUAL, false);
		
		// One query fetches all eight parameter rows by OR-ing the criteria, and each criterion is
		// then reused to pick its own row from the result, so every parameter must already exist
		// as a row.
		DataObject gcDO =  DataAccessUtil.getInstance().get("GlobalConfig", (scanLinuxSwCri.or(pingDisableCri).or(sysnameOverDnsnamecri).or(addUnknownWorkstationCri).or(autoAssignToStateCri).or(autoAssignPeriodCri).or(autoAssignIsDeleteEnabledCri).or(dontAllowXMLImportWithoutLoginCri)));
		
		 logger.log(Level.INFO,"DEBUG : gcDOOOOOOOOO - {0}", gcDO);
             
         Row scanLinuxSWRow = gcDO.getRow("GlobalConfig",scanLinuxSwCri);
         // Request values are stored exactly as sent; a parameter absent from the request stores
         // null.
         String scanSwLinux = request.getParameter("swScanEnabled");
         scanLinuxSWRow.set("PARAMVALUE", scanSwLinux);
         
         Row pingDisableRow = gcDO.getRow("GlobalConfig",pingDisableCri);
         String pingDisabled = request.getParameter("pingDisabled");
         pingDisableRow.set("PARAMVALUE", pingDisabled);
         
         Row sysnameOverDnsnameRow = gcDO.getRow("GlobalConfig",sysnameOverDnsnamecri);
         String sysnameOverDnsname = request.getParameter("sysnameOverDnsname");
         sysnameOverDnsnameRow.set("PARAMVALUE", sysnameOverDnsname);
 		
 		Row autoAssignToStateRow = gcDO.getRow("GlobalConfig",autoAssignToStateCri);
 		// The old value is read before the row is overwritten, so the change test further down
 		// compares the stored value against the submitted one.
 		String autoAssignToStateOldValue =(String) autoAssignToStateRow.get("PARAMVALUE");
 		String autoAssignToState =request.getParameter("autoAssignToState");
 		autoAssignToStateRow.set("PARAMVALUE",autoAssignToState);
 		
 		Row autoAssignPeriodRow = gcDO.getRow("GlobalConfig",autoAssignPeriodCri);
 		String autoAssignPeriod =request.getParameter("autoAssignPeriod");
 		
 		Row dontAllowXMLImportWithoutLoginRow = gcDO.getRow("GlobalConfig", dontAllowXMLImportWithoutLoginCri);
 		String dontAllowXMLImportWithoutLogin = request.getParameter("dontAllowXMLImportWithoutLogin");
 		dontAllowXMLImportWithoutLoginRow.set("PARAMVALUE", dontAllowXMLImportWithoutLogin);
 		
 		
 		Row autoAssignIsDeleteEnabledRow = gcDO.getRow("GlobalConfig",autoAssignIsDeleteEnabledCri);
 		String autoAssignIsDeleteEnabled =request.getParameter("autoAssignIsDeleteEnabled");
 		
 		// The period and delete options are only written when auto-assign is turned on; otherwise
 		// their stored values are kept.
 		if(autoAssignToState!=null && "true".equals(autoAssignToState)){
	 		autoAssignPeriodRow.set("PARAMVALUE",autoAssignPeriod);
	 		
	 		autoAssignIsDeleteEnabledRow.set("PARAMVALUE",autoAssignIsDeleteEnabled);
 		}
 		
 		Row addUnknownWorkstationRow = gcDO.getRow("GlobalConfig",addUnknownWorkstationCri);
         String addUnknownWorkstation = request.getParameter("addUnknownWorkstation");
         addUnknownWorkstationRow.set("PARAMVALUE", addUnknownWorkstation);
          
         gcDO.updateRow(scanLinuxSWRow);
         gcDO.updateRow(pingDisableRow);
         gcDO.updateRow(sysnameOverDnsnameRow);
         gcDO.updateRow(addUnknownWorkstationRow); 
         gcDO.updateRow(autoAssignToStateRow);
         
         // These two rows are marked updated under the same condition under which they were
         // modified above.
         if(autoAssignToState!=null && "true".equals(autoAssignToState)){
         	gcDO.updateRow(autoAssignPeriodRow);
          	gcDO.updateRow(autoAssignIsDeleteEnabledRow);
         }
         
         gcDO.updateRow(dontAllowXMLImportWithoutLoginRow);
         
        // The task is changed only when the setting changes. Turning it to "true" schedules
        // AutoAssignSchedule; any other change removes that schedule's Task_Input rows. For
        // example, stored "true" and submitted "false" deletes the task input, while stored
        // "false" and submitted "false" does nothing.
        if(!autoAssignToStateOldValue.equals(autoAssignToState)){	
         if(autoAssignToState!=null && "true".equals(autoAssignToState)){
 			 ServiceDeskUtil.scheduleTask("AutoAssignSchedule", "AutoAssignTemplate", "CommonActivities");
         }else{
        		long scheduleId = (Long)DBUtilities.getInstance().getResultObject("Schedule", new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"AutoAssignSchedule",0),"SCHEDULE_ID");
        		DeleteUtil.executeDelete("Task_Input", new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),Long.valueOf(scheduleId),0));
        		logger.log(Level.INFO, "Deleted the task instance for the scheduleName : AutoAssignSchedule");
         } 
         }
        
        ResourcesUtil.getInstance().update(gcDO);
        
        // Sets a shared static field on NodeDiscovery directly; Boolean.valueOf is true only for
        // "true" in any letter case, so a missing parameter turns it off.
        NodeDiscovery.scan_sw_linux = Boolean.valueOf(scanSwLinux);
        
     	// One audit entry lists the submitted option values for the current helpdesk.
     	String loginfo = "Scan software in Solaris and AIX machines enabled: "+ scanSwLinux + "\n";
     	loginfo = loginfo + "Disable Ping: "+ pingDisabled + "\n";
     	loginfo = loginfo + "Add Unknown Assets: "+ addUnknownWorkstation + "\n";								//No I18N
     	loginfo = loginfo + "Delete/Dispose workstations and servers that have not been scanned in the last N days: "+ autoAssignToState + "\n";
     	loginfo = loginfo + "sysname over DNSname: "+ sysnameOverDnsname + "\n";
     	loginfo = loginfo + "Stop uploading scanned XMLs via non-login URL: "+ dontAllowXMLImportWithoutLogin + "\n";
     	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scan Settings - General", loginfo + "updated for IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, 2); //No I18N
 		
 		
	}
   
    /**
     * Rewrites the compliance schedule: the Periodic row gets the new period and unit, and its
     * Task_Input rows get the new start time. Nothing happens when the schedule is not found.
     * Exceptions are printed rather than rethrown, so the caller still reports the save as
     * successful.
     */
    private void updateScheduletimePeriod(int timePeriod, String unitOfTime, Timestamp scheduleStartTime) throws Exception 
   	{
   		try
   		{
   			Long scheduleId = getScheduleID("ComplianceCalculation");
   			if(scheduleId != null){
   				UpdateQuery uquery = new UpdateQueryImpl("Periodic");
   				uquery.setCriteria(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
   				uquery.setUpdateColumn("TIME_PERIOD", timePeriod);
   				uquery.setUpdateColumn("UNIT_OF_TIME", unitOfTime);
   				ResourcesUtil.getInstance().update(uquery);
   				uquery = new UpdateQueryImpl("Task_Input");
   				uquery.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
   				uquery.setUpdateColumn("SCHEDULE_TIME", scheduleStartTime);
   				ResourcesUtil.getInstance().update(uquery);
   			}
   		}catch(Exception e){
   			e.printStackTrace();
   		}
   		
   	}
   
   /**
    * Replaces the stored invalid service tags with the tokens of a "#_#"-separated string: each
    * token is trimmed and only its first occurrence is kept, in input order. For example, " A1
    * #_#B2#_#A1" stores A1 and B2. All existing rows are deleted first, so a null string leaves
    * the table empty, and an audit entry lists the stored tags.
    */
   private void addInvalidServiceTagList(String servicetagString) throws Exception {

   	DataObject servicetagDO = ResourcesUtil.getInstance().constructDataObject();
       List list = new ArrayList();
       String serviceTag = null;
       if(servicetagString !=null){
       String[] tmp = servicetagString.split("#_#");
            
   	   for (String tmp1 : tmp) {
   		   serviceTag = tmp1.trim();
           if (!list.contains(serviceTag)) {
   			    list.add(serviceTag);
   			    Row servicetagRow = new Row("InvalidServiceTagList"); //No I18N
   				servicetagRow.set("SERVICETAG", serviceTag);
   				servicetagDO.addRow(servicetagRow);
   		 }
          }
       }
       DeleteUtil.executeDelete("InvalidServiceTagList", (Criteria) null);
       ResourcesUtil.getInstance().add(servicetagDO);
       
       String loginfo = "Invalid Tags updated:\n" + list.toString() + "\nfor IT Helpdesk: " + MDHThreadLocal.getHelpdesk();
  	   ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scan Settings - General", loginfo, "LOG INFO", 2, 2); //No I18N
     
   	}
	
}
