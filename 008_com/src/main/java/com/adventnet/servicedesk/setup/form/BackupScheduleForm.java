/*
 * Holds a backup schedule for a Struts page and fills gaps with defaults: status starts enabled,
 * the time fields start at 0 hours, 0 minutes and 1 day, and the location and start-date getters
 * supply values when none was set. The location setter creates the directory and stores its
 * canonical path. The error message uses methods without get and set prefixes, so no request
 * parameter fills it.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.struts.action.ActionForm;

public class BackupScheduleForm extends ActionForm {

  private String backupstatus="enabled";

  public void setBackupstatus(String backupstatus) {
    this.backupstatus=backupstatus;
  }

  public String getBackupstatus() {
    return backupstatus;
  }

  private String mailto="";
   public void setMailto(String mailto) {
    this.mailto=mailto;
  }

  public String getMailto() {
    return this.mailto;
  }

  private String notifyPassword="";

   public void setNotifyPassword(String notifyPassword) {
    this.notifyPassword=notifyPassword;
  }

  public String getNotifyPassword() {
    return this.notifyPassword;
  }

  private String passwordMailto=null;
   public void setPasswordMailto(String passwordMailto) {
		// Null or blank input is ignored and the earlier value is kept, so sending "  " after "x"
		// leaves "x".
		if (passwordMailto != null && !"".equals(passwordMailto.trim())) {
			this.passwordMailto=passwordMailto;
		}
  }

  public String getPasswordMailto() {
    return this.passwordMailto;
  }

  private String attachment=null;
   public void setAttachment(String attachment) {
    this.attachment=attachment;
  }

  public String getAttachment() {
  	return this.attachment;
  }

  /**
   * True for any non-null value, even an empty string; only an unset field gives false.
   * isDatabaseEnabled below follows the same rule.
   */
  public boolean isAttachmentEnabled() {
  	if (getAttachment() != null) {
  		return true;
  	}

  	return false;
  }

  public boolean isDatabaseEnabled() {
  	if(getDatabase() != null) {
  		return true;
  	}

  	return false;
  }

  private String database=null;
   public void setDatabase(String database) {
    this.database=database;
  }

  public String getDatabase() {
  	return this.database;
  }

  private String backupLocation=null;
  public void setBackupLocation(String backupLocation) {
  	// Creates the path when it is not already a directory and stores its canonical form; the
  	// mkdirs result is ignored, so a path that could not be created is still kept. A null argument
  	// makes new File throw, and the catch then stores the argument unchanged.
  	try {
  		File file = new File(backupLocation);
  		if(!file.isDirectory()) {
  			file.mkdirs();
  		}
  		this.backupLocation = file.getCanonicalPath();
  	}
  	catch(Exception e) {
  		System.out.println("\n Exception while getting Canonical Path for Backup schedule :"+e.toString());
  		this.backupLocation = backupLocation;
  	}
  }

  public String getBackupLocation() {
  	// A null or blank location is replaced by a backup folder under the parent of
  	// ResourcesUtil.getUserDir(); that folder is saved in the field and created, so this getter
  	// changes state on its first call.
  	if(backupLocation == null || backupLocation.trim().equals("")) {
  		backupLocation = new File(ResourcesUtil.getUserDir()).getParent()+File.separator+"backup";
  		try {
  			File file = new File(backupLocation);
  			file.mkdirs();
  		}
  		catch(Exception e) {
  			e.printStackTrace();
  		}
  	}

  	return backupLocation;
  }

  private String hours="0";

   public void setHours(String hours) {
    this.hours=hours;
  }

  public String getHours() {
    return this.hours;
  }

  private String minutes="0";

   public void setMinutes(String minutes) {
    this.minutes=minutes;
  }

  public String getMinutes() {
    return this.minutes;
  }

  private String days="1";
   public void setDays(String days) {
    this.days=days;
  }

  public String getDays() {
    return this.days;
  }

  private String backupStartDate=null;
  public void setBackupStartDate(String backupStartDate) {
  	this.backupStartDate=backupStartDate;
  }

  public String getBackupStartDate() {
  	// When unset, returns the current date as yyyy-MM-dd without storing it, so each call
  	// recomputes it and a call after midnight gives the next day.
  	if(backupStartDate == null) {
  		 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      GregorianCalendar cal=new GregorianCalendar(Locale.US);
      Date date=new Date();
      cal.setTime(date);
      return format.format(cal.getTime());
  	}
  	return backupStartDate;
  }

  private String cleanupInterval="";
  public String getCleanupInterval(){
    return cleanupInterval;
  }
  public void setCleanupInterval(String cleanupInterval){
    this.cleanupInterval = cleanupInterval;
  }

  private String backupPassword=null;

  public String getBackupPassword() {
  	return backupPassword;
  }

  public void setBackupPassword(String backupPassword) {
  	this.backupPassword = backupPassword;
  }

  private String errorMessage=null;

  /**
   * Not a bean property name, so the message is not bound from a request; only updateErrorMsg sets
   * it.
   */
  public String viewErrorMsg() {
    return errorMessage;
  }

  public void updateErrorMsg( String errMsg ) {
    errorMessage = errMsg;
  }

}
