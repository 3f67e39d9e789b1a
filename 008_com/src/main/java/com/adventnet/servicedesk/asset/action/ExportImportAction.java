/*
 * Handles the distributed asset scan admin page, and only when the help desk edition and the
 * Assets module are both on. In central mode it takes an uploaded zip, copies it into the
 * exportimport folder under the user dir and imports its devices, recording each step's status on
 * a central-data record. In remote mode it saves or disables the RemoteDataProcessorSchedule from
 * the form instead. Any request can also delete selected central-data rows and their files. The
 * site list is then loaded, and in remote mode the schedule settings and times are too, before the
 * request is forwarded to the page that matches the mode.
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
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action whose execute runs the submit branch first, then the delete branch, then loads
 * page data. Its private helpers read and write the remote schedule, which is kept in three
 * places: the Schedule/Periodic/Task_Input rows and the GlobalConfig rows of category
 * RemoteDataSchedule.
 */
public class ExportImportAction extends Action {

  private Logger logger = Logger.getLogger(ExportImportAction.class.getName());
    private static final int BUFLEN = 1024;

  /**
   * The submit and delete branches are independent, so one request can do both. Every path that
   * passes the module check ends by forwarding to the ExportImport task page with showWizard set,
   * except the early return when compliance is running and the non-POST remote save.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
         
    // Without the help desk edition or the Assets module, nothing runs and the request goes
    // straight to AuthError.
    if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {

      ExportImportForm eiForm = (ExportImportForm) form;
      request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));      
      String submit = eiForm.getSubmit();         
      try {
       
        // A non-null submit marks a save or upload; when it is null, only the delete and
        // page-loading steps below run.
        if (submit!=null) {                         
                    // AssetUtil.isRemote picks the mode: a remote install saves its schedule,
                    // while a central install imports an uploaded zip.
                    if (AssetUtil.isRemote) {                       
                        //  Check for the POST Method - General secuirty check           
                       if (!("POST".equals(request.getMethod())))     {
                           return mapping.findForward("AuthError");
                       }
                        
                       // The boolean result is not checked here, so the success message below is
                       // set even when saveScheduleDetails returned false.
                       saveScheduleDetails("RemoteDataProcessorSchedule", eiForm, request);                   
                       request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.auditset.save.success"));

                    } else {
                    // An import cannot run while schedule compliance is running, so the request
                    // logs the reason and returns to the central page at once, skipping the delete
                    // and site-list steps below.
                    if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Export data", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
                        logger.log(Level.INFO, "schedule compliance is running when ExportImportAction ---> execute.");
                        String failedMessage      =   ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.software.schedule.compliance.running.msg");
                        request.setAttribute("operation_failed", failedMessage);              
                        ActionForward af = mapping.findForward("centralPage");
                        String path     = af.getPath();
                        path           += "?task=ExportImport";
                        af              = new ActionForward(path);
                        request.setAttribute("showWizard", "true");       
                        return af;          
                    }
                    String site           =   eiForm.getSite();
                    // The upload folder is the exportimport directory under the user dir, with a
                    // trailing separator so a file name can be appended directly.
                    String filePath       =   ResourcesUtil.getUserDir()+File.separator+"exportimport"+File.separator;
                    String completePath   =   filePath;
                    String fileName       =   "";
                    // isValid becomes true only after the uploaded file has been copied into
                    // place, and it alone gates the import below.
                    boolean isValid       = false;
                    Long siteId=null;
                    // The site value "-1" means no site, so siteId stays null; a value that is not
                    // a number throws NumberFormatException, which the outer catch reports as a
                    // failed import.
                    if(site!=null && !site.equals("-1")){
                     siteId=new Long(site);}
                    // The central-data record is fetched before the upload is read, while fileName
                    // is still empty, so that every later outcome can update this same record's
                    // file name and status.
                    DataObject centralInfoDo = ExportImportUtil.getInstance().populateCentralDO(fileName,siteId);

                    // The upload filter places the uploaded files in this request attribute; only
                    // the first item is used.
                    if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null){

                        ArrayList<UploadedFileItem> fileList            =   (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
                        UploadedFileItem uploadedFileItem               =   fileList.get(0);
                        // An upload-level error is turned into a readable message from its error
                        // code, and the record is marked FAILED. At this point fileName is still
                        // empty in the stored text.
                        if (uploadedFileItem.getException() != null) {
                            String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
                            String failedMessage      =   ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
                            request.setAttribute("operation_failed", failedMessage + str);
                            ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo,"FAILED","Problem while converting the zip file "+fileName+" to required format.");
                        }
                        else{
                           fileName    =   uploadedFileItem.getFileName();
                           // The name returned by AttachmentUtil for this folder replaces the
                           // client's name and is written onto the central-data record before the
                           // copy.
                           fileName    =   AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
                           ExportImportUtil.getInstance().updateCentralDataFileName(centralInfoDo,fileName);
                           new File(completePath).mkdirs();
                           completePath+=fileName;

                        try {
                            File targetFile = new File(completePath);
                            // The canonical-path check rejects names that resolve outside the
                            // folder, such as "../x.zip"; the IOException lands in the catch
                            // below, which marks the record FAILED.
                            if (!isWithinDirectory(new File(filePath), targetFile)) {
                                throw new IOException("Invalid file name " + fileName);
                            }
                            FileUtils.copyFile(uploadedFileItem.getUploadedFile(), targetFile);
                            isValid =   true;
                        }
                        catch (Exception e) {
                           e.printStackTrace();
                           String failedMessage      =   ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
                         failedMessage  = failedMessage  + "\n"   +   ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved");
                            request.setAttribute("operation_failed", failedMessage);
                            ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo,"FAILED","Problem while converting the zip file "+fileName+" to required format.");
                        }
                        }
                    }

                    // completePath is never null here; the test that matters is isValid, so a
                    // failed or missing upload skips the import.
                    if(completePath!=null && isValid)  {
                       try {
                           String failedDeviceMessage=""; 
                           // importDevices returns an empty string when every device was imported;
                           // otherwise the returned text lists the failures and drives the
                           // "Partially Imported" status.
                           failedDeviceMessage = ExportImportUtil.getInstance().importDevices(completePath, site, request);//to import devices
                        if (!"".equals(failedDeviceMessage)) {
                            String partialFailedMessage  = null;
                            // Asset-only builds use a different resource key for the same
                            // partial-import message.
                            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                                partialFailedMessage =  ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.scan.ditrbutedScan.partialImportMessage");
                            }else{
                            partialFailedMessage =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.scan.ditrbutedScan.partialImportMessage"); }
                            // The failure text is HTML-encoded before it replaces {0}, because the
                            // message is both stored on the record and shown on the page.
                            partialFailedMessage = partialFailedMessage.replace("{0}", XSSEncoder.getInstance().encodeHTML(failedDeviceMessage));
                            ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "Partially Imported", partialFailedMessage);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Problem while importing the some devices from zip file" + fileName, "", 2, 4);
                            request.setAttribute("operation_failed", partialFailedMessage);
                        } else {
                            ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo, "Imported", "");
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Distributed Asset Scan completed successfully.", "", 2, 4);
                            request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.scan.ditrbutedScan.ImportSuccessMessage"));                            
                        } 
                      }
                         catch (Exception e) {
                    	  
                              e.printStackTrace();
                              ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Error while importing Asset Scan", e.getMessage(), 1, 4);
                              String failedMessage      =   ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
                              request.setAttribute("operation_failed", failedMessage);
                              ExportImportUtil.getInstance().updateCentralDataStatus(centralInfoDo,"FAILED","Problem while importing the assets from zip file "+fileName);
                          }
                    }

                }
            }
            // Deletion runs whenever the delete button value is present, whether or not a submit
            // was also handled above.
            if (eiForm.getDelete()!=null) {
                try {
                    String[] selectedList    = eiForm.getCheckbox();
                    logger.log(Level.INFO, "In side delete {0} ", new Object[]{selectedList});
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CentralDataInfo"));
                    sqi.addSelectColumn(Column.getColumn("CentralDataInfo", "*"));
                    // One criteria object selects every checked CENTRALDATAID. It is used both to
                    // fetch the rows, so their files can be removed, and later to delete those
                    // rows.
                    Criteria c = new Criteria(Column.getColumn("CentralDataInfo", "CENTRALDATAID"), selectedList, 8);
                    sqi.setCriteria(c);
                    DataObject dObject   = DataAccessUtil.getInstance().get(sqi);
                    // The data folder for deletion comes from SDDataManager's root dir plus
                    // exportimport, and each row's DATA column holds the file name inside it.
                    String filePath = SDDataManager.getInstance().getRootDir()+"exportimport"+File.separator;
                    if(dObject.containsTable("CentralDataInfo")) {
                        Iterator it = dObject.getRows("CentralDataInfo");
                        while(it.hasNext()) {
                            Row userRow  = (Row)it.next();
                            String file_Name =(String)userRow.get("DATA");
                            String completePath   =   filePath+file_Name;
                            File dataFile = new File(completePath);
                            // A stored name that resolves outside the folder is skipped, so no
                            // file is deleted, but its row is still removed by the delete below.
                            if (isWithinDirectory(new File(filePath), dataFile)) {
                                dataFile.delete();
                            }
                        }
                        // The rows are deleted only when the fetch returned the table; if none of
                        // the selected ids matched, no rows are deleted and no success message is
                        // added.
                        ResourcesUtil.getInstance().delete(c);
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.listView.DelSuccessMSG");
                        ServiceDeskUtil.addSuccessMessage(request,  msg);
                    }
                }
                catch(DataAccessException dae) {
                    logger.log(Level.SEVERE, "Exception occurred.", dae);
                    ServiceDeskUtil.addFailureMessage(request,"Database exception while deleting Zip File.",true);
                }
                catch (Exception  e) {
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.listView.DelFailMSG");
                    logger.log(Level.SEVERE, message, e);
                    ServiceDeskUtil.addFailureMessage(request, message,true);
                }
           }
            Long loggedUserID   =   ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            Map userSites       =   null;
            // Under restricted access the site list holds only the logged-in user's sites;
            // otherwise it holds all sites.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			userSites       =   AssetUtil.getInstance().getUserSites(loggedUserID);
            }
            else{
                userSites  = AssetUtil.getInstance().getAllSites();
            }
                request.setAttribute("usersites", userSites);
                // Only the remote page shows the schedule form and whether central server settings
                // exist.
                if (AssetUtil.isRemote) {
                    getConfiguredScheduleDetails(eiForm, request);
                    boolean centralServerConfigured = isCentralServerSettingsConfigured();
                    request.setAttribute("CentralServerConfigured", centralServerConfigured);
                }
      }
      catch (Exception e) {
    	  e.printStackTrace();
          ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Distributed Asset Scan", "Error while importing Asset Scan", e.getMessage(), 1, 4);
          String failedMessage      =   ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
          request.setAttribute("operation_failed", failedMessage);                
      }
      // Central mode forwards to centralPage and remote mode to remotePage; the path is rebuilt
      // with task=ExportImport so the page opens on this task.
      ActionForward af = mapping.findForward("centralPage");
      if(AssetUtil.isRemote)
      af = mapping.findForward("remotePage");
      String path     = af.getPath();
      path           += "?task=ExportImport";
      af              = new ActionForward(path);
      
      request.setAttribute("showWizard", "true");
      return af;
    } else {
      return mapping.findForward("AuthError");
    }    

  }
 
    /**
     * Fills the remote schedule form. GlobalConfig supplies the mail target and status, and only
     * an enabled schedule has its periodic details and next and last run times loaded.
     */
    private void getConfiguredScheduleDetails(ExportImportForm form, HttpServletRequest request) throws Exception{

        boolean isScheduleEnabled = setGlobalInformation(form);

           if (isScheduleEnabled) {
            request.setAttribute("ScheduleEnabled", "true");

            // sc_id is null when no schedule named RemoteDataProcessorSchedule exists; it is still
            // passed to getPeriodicDetails.
            Long sc_id = getScheduleID();

            getPeriodicDetails(form, sc_id, request);
            setScheduleGlobalInfo(request);
        }

    }

    /**
     * Returns SCHEDULE_ID from the first Schedule row named RemoteDataProcessorSchedule, or null
     * when there is none.
     */
    private Long getScheduleID() throws Exception {
        Long sc_id = null;
        Column column = Column.getColumn("Schedule", "SCHEDULE_NAME");
        Criteria cri = new Criteria(column, "RemoteDataProcessorSchedule", 0);
        DataObject dObject   = DataAccessUtil.getInstance().get("Schedule", cri);

        if(dObject.containsTable("Schedule")) {
            Iterator it = dObject.getRows("Schedule");
            if(it.hasNext()){
                Row userRow = (Row)it.next();
                sc_id = (Long) userRow.get("SCHEDULE_ID");                
            }            
        }
        return sc_id;
    }

    /**
     * Copies the stored interval and start time into the form. CurrentDate is set in all cases,
     * including when no periodic row is found.
     */
    private void getPeriodicDetails(ExportImportForm ssf, Long sc_id,HttpServletRequest request) throws Exception {
        
        DataObject periodicDo = getPeriodicDO(sc_id);

        if(!periodicDo.isEmpty()) {
            Row periodicRow = periodicDo.getFirstRow("Periodic");
            // TIME_PERIOD holds hours, matching the days*24 value that saveScheduleDetails stores
            // as schedule_interval.
            Long interval = (Long)periodicRow.get("TIME_PERIOD");
            Date date = (Date)periodicRow.get("START_DATE");
            logger.log(Level.INFO,"SSL Date = "+date);
            // A missing start date falls back to now, so the hour, minute and date fields are
            // never left blank.
            if(date==null){
                date=new Date();
            }                

            if(date!=null) {                    
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                ssf.setHours(cal.get(Calendar.HOUR_OF_DAY)+"");
                ssf.setMinutes(cal.get(Calendar.MINUTE)+"");                   
            }

            if(interval.toString()!=null) {
                long inter = interval.longValue();
                // Hours are turned into whole days by integer division: 72 gives "3", while 36
                // gives "1" and drops the extra half day.
                ssf.setDays(inter/24+"");
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                logger.log(Level.INFO,"SSL Interval = "+format.format(cal.getTime()));
                // The start date goes to the form as yyyy-MM-dd, the same pattern
                // saveScheduleDetails parses when the form is saved.
                ssf.setRemoteScheduleStartDate(format.format(cal.getTime()));
            }
        }
        Date date = new Date();
        System.out.println("dateeeeeeeeeee "+date);
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
        
    }

    /**
     * Selects Schedule joined to Periodic on SCHEDULE_ID, using join type 2, for the given
     * schedule id; callers test isEmpty before reading the Periodic row.
     */
    private DataObject getPeriodicDO(Long schedule_id) throws Exception {

        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));

        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_ID"), schedule_id, 0);
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        return periodicDO;
    }

    /**
     * Reads the GlobalConfig rows of category RemoteDataSchedule into the form and returns true
     * only when a STATUS row has exactly "enabled". If there is no STATUS row, the schedule counts
     * as disabled.
     */
    private boolean setGlobalInformation(ExportImportForm form) throws Exception {
        boolean isEnabled = false;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", 0);
        sqi.setCriteria(c);
        DataObject dObject   = DataAccessUtil.getInstance().get(sqi);
        if(dObject.containsTable("GlobalConfig")) {
            Iterator it = dObject.getRows("GlobalConfig");
            String notifyto   =    "NOTIFYTO";
            String status   =    "STATUS";
            // Rows are read in the order fetched, so with duplicate parameters the last NOTIFYTO
            // or STATUS row wins.
            while(it.hasNext()) {
                Row userRow  = (Row)it.next();
                String param =(String)userRow.get("PARAMETER");
                String value =(String)userRow.get("PARAMVALUE");
                if(notifyto.equals(param)){
                    form.setMailto(value);
                }
                else if(status.equals(param)){
                    form.setRemoteScheduleStatus(value);
                    if(value.equals("enabled"))
                    isEnabled = true;
                    else
                    isEnabled = false;
                }

            }
        }
        return isEnabled ;
    }

    /**
     * Publishes two display times: the next run, taken from the schedule's Task_Input row, and the
     * last data push, taken from RemoteDataInfo. Each defaults to "-", and DisplayScheduleTimes is
     * set when either one is found.
     */
    private void setScheduleGlobalInfo(HttpServletRequest request) throws Exception {
	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input","Schedule",base,base,2);
        sqi.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RemoteDataProcessorSchedule", 0);
        sqi.setCriteria(c);       
		DataObject dObject = DataAccessUtil.getInstance().get(sqi);
		String nbt = "-";
		if(dObject.containsTable("Task_Input")) {
    		Iterator it = dObject.getRows("Task_Input");
    		if(it.hasNext()) {
       			Row userRow = (Row) it.next();
				// A row with no SCHEDULE_TIME keeps the "-" placeholder; otherwise the timestamp
				// is formatted for the current user, with "N/A" as the fallback text.
				if(userRow.get("SCHEDULE_TIME") != null) {
           			Date date = new Date(((Timestamp)userRow.get("SCHEDULE_TIME")).getTime());
           			nbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
					request.setAttribute("DisplayScheduleTimes","true");
				}
				else {
            		nbt = "-";
				}
			}
		}

        request.setAttribute("NEXTREMOTEDATASCHEDULETIME",nbt);

        String lbt = "-";	
		sqi = new SelectQueryImpl(Table.getTable("RemoteDataInfo"));          
    	Column cnt = Column.getColumn("RemoteDataInfo","*");
    	sqi.addSelectColumn(cnt);
		// The sort on REMOTEDATAID has its ascending flag set to false, and only the first row of
		// that order is read for the last push time.
		SortColumn sc = new SortColumn(Column.getColumn("RemoteDataInfo", "REMOTEDATAID"),false);
		sqi.addSortColumn(sc);
		logger.log(Level.FINE,"QUERY = "+RelationalAPI.getInstance().getSelectSQL(sqi));
    	dObject = DataAccessUtil.getInstance().get(sqi);
    	if(dObject.containsTable("RemoteDataInfo")) {
        	Iterator it = dObject.getRows("RemoteDataInfo");
        	if(it.hasNext()) {

           		Row userRow = (Row) it.next();
				// The row is tested by column index 3, but the value is then read by the
				// DATAPUSHEDDATE name and formatted as a millisecond time.
				if(userRow.get(3) != null) {
	    			Long datel = (Long)userRow.get("DATAPUSHEDDATE");
           			lbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), datel, "N/A");
					request.setAttribute("DisplayScheduleTimes","true");
				}
			}
		}
        request.setAttribute("LASTREMOTEDATASCHEDULETIME",lbt);  
    }

    /**
     * Removes every Schedule row named RemoteDataProcessorSchedule, so the rescheduling that
     * follows leaves only one schedule.
     */
    private void deleteExistingCalendarSchedules () throws Exception {
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RemoteDataProcessorSchedule", 0);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Returns false when the interval is not positive or when any step throws, for example
     * parseInt on an empty days field. GlobalConfig is saved after both the disable and the
     * schedule branch.
     */
    private boolean saveScheduleDetails (String scheduleName, ExportImportForm ssf, HttpServletRequest request) throws Exception {

        try {
            String status = ssf.getRemoteScheduleStatus();
                // Only the exact trimmed value "disabled" takes the disable path; any other
                // status, null included, reschedules from the form fields.
                if (status!=null && status.trim().equals("disabled")) {
                    disableDistributedScanSchedule();
                }
                else {
                    int days = Integer.parseInt(ssf.getDays());
                    int hours = Integer.parseInt(ssf.getHours());
                    int minutes = Integer.parseInt(ssf.getMinutes());

                    long schedule=0l;
                    // The interval in minutes is used only to reject bad input: days=2 gives
                    // 2*24*60 = 2880 and goes ahead, while days=0 gives 0 and returns false before
                    // anything is deleted or saved.
                    schedule = ((days*24)*60);

                    if(schedule <=0){
                        logger.log(Level.INFO,"Invalid time : "+schedule);
                        return false;
                    }
                    // The old schedule is deleted only after validation passes, so bad input
                    // leaves the existing schedule in place.
                    deleteExistingCalendarSchedules();
                    Hashtable hash = new Hashtable(5);
                    hash.put("schedule_name",scheduleName);
                    // The interval is stored in hours (days*24), which is why getPeriodicDetails
                    // divides by 24 to show days.
                    hash.put("schedule_interval",new Long(((days)*24)));
                    GregorianCalendar cal = new GregorianCalendar(Locale.US);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // The start timestamp is the form's yyyy-MM-dd date at the chosen hour and
                    // minute with seconds cleared; a date that does not parse throws into the
                    // catch, so the method returns false.
                    cal.setTime(format.parse(ssf.getRemoteScheduleStartDate()));
                    cal.set(Calendar.HOUR_OF_DAY, hours);
                    cal.set(Calendar.MINUTE,minutes);
                    cal.set(Calendar.SECOND,0);
                    hash.put("START_DATE", new Timestamp(cal.getTime().getTime()));
                    CalendarScheduler.handleDistributedScanScheduling(hash);
                }
                saveGlobalInformation(ssf);
        }
        catch (Exception e) {
        e.printStackTrace();
        return false;
    }
    return true;

    }

    /**
     * Disabling sets ADMIN_STATUS 4 on the first Task_Input row of the named schedule and then
     * deletes every RemoteDataSchedule GlobalConfig row. The schedule row itself is kept.
     */
    private void disableDistributedScanSchedule() throws Exception{
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input","Schedule",base,base,2);
        sqi.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "RemoteDataProcessorSchedule", 0);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if(dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            if(it.hasNext()) {
                Row userRow = (Row) it.next();
                userRow.set("ADMIN_STATUS", 4);
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);
            }
        }
        Criteria globalconfigCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", 0);
        // With these rows gone, setGlobalInformation finds no STATUS, so the page shows the
        // schedule as disabled.
        ResourcesUtil.getInstance().delete(globalconfigCriteria);
    }

    /**
     * Upserts the NOTIFYTO and STATUS rows only when the form status is "enabled", and writes an
     * audit entry with the status and mail target.
     */
    private void saveGlobalInformation(ExportImportForm bsf) throws Exception{
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria c= new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RemoteDataSchedule", 0);
            sqi.setCriteria(c);
            DataObject dObject   = DataAccessUtil.getInstance().get(sqi);            

            c= new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", 0);
            Row notifyto        =  dObject.getRow("GlobalConfig",c);
            // status turns true when any existing row was changed, which picks update over add at
            // the end; if no row existed, the new rows go in through add.
            boolean status      = false;

            StringBuffer dsBuf = new StringBuffer();

            String bkstatus = bsf.getRemoteScheduleStatus();
            dsBuf.append("Status: \"" + bkstatus + "\"");
            if (bkstatus != null && bkstatus.trim().equals("enabled")) {
                if(notifyto!=null)
            {
                        status      = true;
                notifyto.set("PARAMVALUE", bsf.getMailto());
                dObject.updateRow(notifyto);
            }
            else
            {
                // No NOTIFYTO row exists yet, so one is built with the category and parameter that
                // setGlobalInformation filters on.
                notifyto    = new Row("GlobalConfig");
                notifyto.set("CATEGORY", "RemoteDataSchedule");
                notifyto.set("PARAMETER", "NOTIFYTO");
                notifyto.set("PARAMVALUE", bsf.getMailto());
                dObject.addRow(notifyto);
            }

                dsBuf.append("\nNotify to: \"" + bsf.getMailto() + "\"");

            c= new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS", 0);
                Row bstatus = dObject.getRow("GlobalConfig",c);
            if(bstatus!=null)
            {
                    status      = true;
                bstatus.set("PARAMVALUE", bsf.getRemoteScheduleStatus());
                dObject.updateRow(bstatus);
            }
            else
            {
                bstatus    = new Row("GlobalConfig");
                bstatus.set("CATEGORY", "RemoteDataSchedule");
                bstatus.set("PARAMETER", "STATUS");
                // The literal "enabled" equals the form status here, because this block runs only
                // in the enabled branch.
                bstatus.set("PARAMVALUE", "enabled");
                dObject.addRow(bstatus);
            }            

            // When the status is not enabled, no rows are set, and add is called with the
            // DataObject exactly as it was fetched.
            if (status) {
                ResourcesUtil.getInstance().update(dObject);
            }
            else {
                ResourcesUtil.getInstance().add(dObject);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Distributed Scan Scheduling", dsBuf.toString(), "", 2, 2 );
        }

    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The base gets a trailing
     * separator so that a sibling such as /data/exportimport2/a.zip does not count as inside
     * /data/exportimport.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns true when the fetch of ServerConfiguration with no criteria yields a DataObject that
     * contains that table.
     */
    private boolean isCentralServerSettingsConfigured() throws Exception {

    boolean isCentralServerConfigured = false;
    DataObject serverConfigurationDO = DataAccessUtil.getInstance().get("ServerConfiguration", (Criteria) null);
    if(serverConfigurationDO.containsTable("ServerConfiguration")){
        isCentralServerConfigured =true;
    }
    return isCentralServerConfigured;
}

}
