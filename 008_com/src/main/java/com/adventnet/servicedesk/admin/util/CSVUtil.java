/*
 * Imports requesters and technicians from CSV streams and resolves the sites and departments they
 * belong to. Each importer reads the header line through CSVReader, then loops over data rows
 * until the reader throws EOFException, and per-row failures are counted or logged rather than
 * ending the loop. The form-based requester import builds a RequesterDefForm per row and adds or
 * updates it as a CI through CMDBUtil, while the property-based import turns each row into JSON
 * through updateReqForm and submits it through SDPAPIUtil as an add or an update. Both requester
 * paths call getDepartmentID, which can create a missing account, site or department through
 * addSite and addDepartment before returning a department id. Column positions come from forms or
 * properties as index strings, and -1 marks an unmapped field.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.setup.form.ConfirmTechImportForm;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers are expected to reach this through getInstance; the only fields are static, so each
 * import method keeps its counters and per-row state in locals.
 */
public class CSVUtil 
{
    private static Logger logger = Logger.getLogger(CSVUtil.class.getName());
    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    private static CSVUtil csvUtil = null;
  
    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls build at
     * most one. ServiceDeskUtil.getInstance() runs before the lookup of a configured utility
     * class.
     */
    public synchronized static CSVUtil getInstance() throws Exception{
        if (csvUtil == null) {
            ServiceDeskUtil.getInstance();
            // A utility class registered under CSV_UTIL takes precedence and is cast to CSVUtil,
            // so it must be this class or a subclass; when none is registered, a plain CSVUtil is
            // used instead.
            csvUtil = (CSVUtil)ServiceDeskUtil.getUtilClassInstance("CSV_UTIL", null); //No I18N
            if(csvUtil == null){
                csvUtil =  new CSVUtil();
            }
        }
        return csvUtil;
    }
  
    
  /**
   * Reads only the first CSV line and returns its fields in column order; the reader is closed
   * after that one line, so the stream is not meant for further reading.
   */
  public Vector getHeadersFromCSV(InputStream stream) throws Exception
  {
    CSVReader reader = new CSVReader(new InputStreamReader(stream));
    Vector headers = new Vector();
    headers.addAll(reader.getAllFieldsInLine());
    reader.close();
    return headers;
  }
  
  public Hashtable importDataFromCSV(InputStream stream, ConfirmImportForm cif) throws Exception
  {
	  Properties mappingInfoProp = new Properties();
	  // An empty mapping means no CSV column is matched to a custom CI attribute in the
	  // three-argument import.
	  return importDataFromCSV(stream,cif,mappingInfoProp);
  }
  
  /**
   * Form-driven requester import. The indexes on the ConfirmImportForm select which CSV column
   * feeds each requester field, and mappingInfoProp maps attribute names to header names for
   * custom attributes. Each row is looked up as an existing user and either added as a new User CI
   * or updated. The method returns the totals as strings under ADDED, UPDATED, FAILED, TOTAL,
   * NAME_UNAVAILABLE and UNKNOWN_ERROR.
   */
  public Hashtable importDataFromCSV(InputStream stream, ConfirmImportForm cif, Properties mappingInfoProp)
  throws Exception
  {
    Hashtable addition_details = new Hashtable();
    int addSuccess = 0;
    int updateSuccess = 0;
    int addFailure = 0;
    int totalEntries = 0;
    int nameUnavailable = 0;
    int duplicateLoginName = 0;
    int unknownError = 0;
    
    CSVReader reader = new CSVReader(new InputStreamReader(stream));
    
    String mspSiteName=null;
    String accountName=null;
    int iaccount=0;
    ServiceDeskUtil.getInstance();
	// On an MSP license the target account comes either from the form's account, when siteId is
	// "-1", or from the account that owns the chosen site.
	if (ServiceDeskUtil.isMSPLicense())  {
		String siteId=cif.getSiteId();
		if("-1".equals(siteId))  {
			iaccount=Integer.parseInt(cif.getAccount());
		}
		else  {
			mspSiteName=cif.getOffice();
			// Resetting the office to "-1" before it is parsed on the ioffice line means the CSV
			// office column is ignored, and the site chosen on the form is applied to every row
			// further down.
			cif.setOffice("-1");
			accountName = MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite(new Long(siteId)));
		}
	}
	
    // Each index must parse as an integer, or a NumberFormatException stops the import before any
    // row is read. A value of -1 never matches a column index j, so that field stays unset.
    int ifn = Integer.parseInt(cif.getFirstName());
    int iln = Integer.parseInt(cif.getLastName());
    
    int iemp = Integer.parseInt(cif.getEmpId());
    int iemail = Integer.parseInt(cif.getEmailId());
    int iphone = Integer.parseInt(cif.getPhone());
    int imobile = Integer.parseInt(cif.getMobile());
    int idept = Integer.parseInt(cif.getDepartment());
	int ioffice = Integer.parseInt(cif.getOffice());
    int ijobTitle = Integer.parseInt(cif.getJobTitle());
    int iusername = Integer.parseInt(cif.getUserName());
    int ipassword = Integer.parseInt(cif.getPassword());
    int iuserdomain = Integer.parseInt(cif.getUserDomain());
    Boolean moveAssetsAlso = cif.getMoveAssetsAlso();
    // The same moveAssetsAlso flag is copied onto every row's form.
    logger.log(Level.INFO, "moveAssetsAlso : {0}", moveAssetsAlso);
    String dateFormat =cif.getDateFormat();
    logger.log(Level.INFO, "Selected Date Format : {0}", dateFormat);
    
    Vector headers = new Vector();
    try {
      // A failure on the header line closes the reader and rethrows, so no totals are produced for
      // that stream.
      headers.addAll(reader.getAllFieldsInLine());
    }
    catch (Exception ettn) {
      ettn.printStackTrace();
      reader.close();
      throw ettn;
    }
    
    // Now Add User/Requester
    while (true) {
      // Each loop pass handles one data row and must raise totalEntries once on every path: read
      // error, MSP skip, department skip, success or exception.
      Vector data = null;
      try {
        data = reader.getAllFieldsInLine();
      }
      catch (EOFException eof) {
        System.out.println("Inside eof exception");
        break;
      }
      catch (Exception ettn) {
        System.out.println("Inside general exception.  Continuing...");
        ettn.printStackTrace();
        // A row that cannot be parsed counts toward UNKNOWN_ERROR, FAILED and TOTAL, and the
        // import moves on to the next row.
        unknownError++;
        addFailure++;
        totalEntries++;
        continue;
      }
      try 
	  {
	     // A fresh form per row, with its department preset to "None" until the department logic
	     // below replaces it.
	     RequesterDefForm rdf=new RequesterDefForm();
	     rdf.setDeptName("None");
				
		 String firstName = null;
		 String lastName = null;
		 
		 boolean isUserAlreadyAvailable = false;
	       // Despite the prevRow names, these are reset on every row, so the department, site and
	       // account of one row never carry over to the next.
	       String prevRowDeptName = null;
		 String prevRowSiteName = null;
		 String prevRowAccountName = null;
		 
	       // "-" stands for the login domain when the row has no domain column, and it is the
	       // value matched against AaaLogin.DOMAINNAME in the lookup.
	       String strUserDomain = "-";
	       String strUserName1 = null;
		 
		 rdf.setMoveAssetsAlso(moveAssetsAlso);
                rdf.setImportFromCSV(true);
                	 	 
		 HashMap returnMap=new HashMap();
	       // Columns are scanned in order, and each header is fetched at the same index, so a row
	       // with more fields than the header line throws on headers.get and is counted as a
	       // failure by the catch at the end of the loop.
	       for (int j=0; j < data.size(); j++) 
	       {
			String strData = (String)data.get(j);
			String head = (String)headers.get(j);
			// The checks are independent ifs, not else-if, so one column can feed several fields
			// when two form indexes point to the same position.
			if (j == iemp) 
			{
			 rdf.setEmployeeID(strData);
			}
			if (j == iuserdomain) 
			{
                    // The domain is upper-cased before being stored and before being used in the
                    // AaaLogin lookup.
                    strData = strData.toUpperCase();
			 rdf.setUserDomain(strData);
			 strUserDomain = strData.toUpperCase();
			 
			 DataObject dataO=DataAccessUtil.getInstance().constructDataObject();
			 
			 // A non-blank domain other than "-" that is not yet in DomainInfo is inserted as a
			 // public domain, so it exists before the login lookup and the CI add.
			 if(strUserDomain!=null && !("".equals(strUserDomain.trim()))&& !("-".equals(strUserDomain.trim())))
			 {
				// update DomainInfo table if this domain is not there
				Criteria c4 = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), strUserDomain, 0,false);
				String domain=(String)DBUtilities.getInstance().getResultObject("DomainInfo", c4, "DOMAINNAME");
				
				if(domain==null){
					Row row=new Row("DomainInfo");
					row.set("DOMAINNAME", strUserDomain);
					row.set("ISPUBLIC", true);
					dataO.addRow(row);
					DataAccessUtil.getInstance().add(dataO);
				}
			 }
			}

			if (j == ifn) 
			{
			firstName = strData;
			// An empty first name is replaced by a placeholder and counted under NAME_UNAVAILABLE;
			// the row is still imported.
			if (firstName == null || firstName.equals("")) 
			{
				nameUnavailable++;
				firstName = "Name Not Provided";
			}
		   // The full name is built only when both name columns have been seen. With last name at
		   // column 0 and first name at column 1, lastName is already set at j=1, so iln<ifn joins
		   // them here; with first at 0 and last at 1, the join happens in the iln branch at j=1
		   // instead.
		   if(iln!=-1)
		   {
               if(iln < ifn)
                  rdf.setFullName(firstName+" "+lastName);
		   }
		   else
            rdf.setFullName(firstName);
           returnMap.put("CI_CI_CINAME",rdf.getFullName());
			}

			if (j == iln) 
			{
		         lastName = strData;
                     // When the last-name column comes at or after the first-name column,
                     // firstName is already set here (possibly to the placeholder), so the full
                     // name is completed at this point.
                     if(iln >= ifn)
                        rdf.setFullName(firstName+" "+lastName);			
			}
			if (j == iemail) 
			{
			 rdf.setEmail(strData);
			}
			if (j == iphone) 
			{
			 rdf.setPhone(strData);
			}
			if (j == imobile) {
			 rdf.setMobile(strData);
			}
			if (j == idept) {
			 // A blank department or office cell leaves the value null, and the null-versus-set
			 // combination chooses the department branch further down.
			 if (strData != null && !(strData.trim()).equals(""))
			 {
				 prevRowDeptName = strData;
			 }
			 else {
				 prevRowDeptName = null;
			 }
			}
			if (j == ioffice) {
			 if (strData != null && !(strData.trim()).equals("")) 
			 {
				 prevRowSiteName = strData;
		     }
		     else {
		    	 prevRowSiteName = null;
		     }
			}
			
			if(j == ijobTitle){
				rdf.setJobTitle(strData);
			}
			
			//Adding custom column and mapping values
			Enumeration propKeys = mappingInfoProp.keys();
			// Every mapping whose header name matches this column case-insensitively writes the
			// cell into returnMap under its attribute key, using the form's date format. Several
			// keys may map to the same header.
			while(propKeys.hasMoreElements()){
				String key = (String)propKeys.nextElement();
				String value = mappingInfoProp.getProperty(key);
				if(value.equalsIgnoreCase(head) && key != null)
				{
					CMDBUtil.getInstance().setAttributeNameAndValueInMap("ATTRIBUTE", key, strData, false, returnMap, dateFormat);
				}
			}
			// The same returnMap object is attached on each column pass, so the form ends up with
			// every mapped attribute of the row.
			rdf.setAllCIDataHash(returnMap);
                    
			if (j == iusername) 
			{
				strUserName1 = strData;
			}              
			if (j == ipassword) 
			{
				rdf.setUserPwd(strData);
			}
		}
		// The first existing-user check matches the login name together with the upper-cased
		// domain, or "-" when no domain was given.
		Criteria c2 = new Criteria(Column.getColumn("AaaLogin", "NAME"), strUserName1, 0,false);
		Criteria c3 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), strUserDomain, 0, false);
		c2 = c2.and(c3);	
		Long userId1=(Long)DBUtilities.getInstance().getResultObject("AaaLogin", c2, "USER_ID");
		
		if(userId1==null)
		{	
			// A new login gets the edited User CI type and uses the login name as its CI name; an
			// existing login instead gets its user id, current CI id and CI type.
			rdf.setUserName(strUserName1);
			Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
			rdf.setCiTypeId(userCITypeId.toString());
			rdf.setCiName(strUserName1);
		}
		else
		{
			isUserAlreadyAvailable=true;
			rdf.setUserID(userId1+"");
			Long userCiId=CMDBUtil.getInstance().getCIIDForUser(userId1);
			Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
			rdf.setCiId(userCiId.toString());
			rdf.setCiTypeId(userCITypeId.toString());
			rdf.setCiName(strUserName1);
		}
		
            ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isMSPLicense()) 	{
				// prevRowAccountName is always null at this point, so whenever the account came
				// from a chosen site, that site and account are applied to the row.
				if(prevRowAccountName==null && accountName!=null) {
					prevRowSiteName=mspSiteName;
					prevRowAccountName=accountName;
				}
				// In MSP mode an existing user is updated only when it is a requester whose site
				// belongs to the target account. Technicians and users of another account are
				// counted as failed and skipped, without an update.
				if(isUserAlreadyAvailable) 	{
            		Long currentUserAccount=MSPFactory.getAccountUtil().getMSPAccountId(prevRowAccountName);
            		Long userID=new Long(rdf.getUserID());
            		Long availableUserAccount;
            		boolean importUser=false;
            		if(!UserAdminUtil.getInstance().isTechnician(userID))  {
    			 		Long availableUserSite=ServiceDeskUtil.getInstance().getRequesterSite(userID);
                        availableUserAccount=MSPFactory.getAccountUtil().getAccountForSite(availableUserSite);
                        if(Objects.equals(availableUserAccount, currentUserAccount))	{
                        	importUser=true;
                        }
            		}
            		
            		if(!importUser) {
            			logger.log(Level.FINE, "not importing user :"+rdf);
            			totalEntries++;
						addFailure++;
            			continue;
            		}
            	}
			}

            // Email ID based user  Import 
            String emailAddress = rdf.getEmail();
            // The second existing-user check, by email address, runs only when email-based import
            // is enabled and the login lookup found nobody.
            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
            if(isEmailIDBased && !isUserAlreadyAvailable && emailAddress != null && !emailAddress.equals(""))
            {
                Long userId = UserAdminUtil.getInstance().getUserId(emailAddress);
                if(userId != null)
                {
                    isUserAlreadyAvailable = true;
                    rdf.setUserID(userId+"");
                }
            }
            // The third check matches the login name under the "-" domain. A row importing "jdoe"
            // in domain "CORP" can therefore update an existing "jdoe" that has no domain.
            if(! isUserAlreadyAvailable){
               String strUserName=rdf.getUserName();
                Criteria c4 = new Criteria(Column.getColumn("AaaLogin", "NAME"), strUserName, 0,false);
                Criteria c5 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "-", 0,false);
                c4 = c4.and(c5);
                Long userId=(Long)DBUtilities.getInstance().getResultObject("AaaLogin", c4, "USER_ID");
                if(userId != null)
                {
                    isUserAlreadyAvailable = true;
                    rdf.setUserID(userId+"");
                }
            }
		
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPLicense()) {	
			// On the MSP path the department comes from getUserDepartment; a result of "-1" counts
			// the row as failed and skips it.
			String userDept=getUserDepartment(prevRowDeptName, prevRowSiteName, prevRowAccountName, rdf, isUserAlreadyAvailable);
			if("-1".equals(userDept))	{
				totalEntries++;
				addFailure++;
				continue;
			}
		}
		else  {
             //Check for site and department name
             if(prevRowDeptName == null && prevRowSiteName == null) {
                // With no department and no site, an existing user keeps its current site and
                // department ids, and a new user gets a null department instead of the "None"
                // preset.
                if(isUserAlreadyAvailable){
                    Long requesterId=new Long(rdf.getUserID());
                    Long userSiteId=ServiceDeskUtil.getInstance().getUserSite(requesterId);
                    if(userSiteId!=null){
                        rdf.setSite(userSiteId.toString());
                    }
                    else{
                        rdf.setSite(null);
                    }
                    Long userDeptId=ServiceDeskUtil.getInstance().getUserDeptID(requesterId);
                    if(userDeptId!=null){
                        rdf.setDeptName(userDeptId.toString());
                    }
                    else{
                        rdf.setDeptName(null);
                    }
                }
                else{
                    rdf.setDeptName(null);
                }
		}
		else if(prevRowDeptName == null && prevRowSiteName != null && isUserAlreadyAvailable)	{
                    Long userDeptId=ServiceDeskUtil.getInstance().getUserDeptID(new Long(rdf.getUserID()));
                    if(userDeptId!=null)    {
                        rdf.setDeptName(userDeptId.toString());
                    }
                    else
                        rdf.setDeptName(null);
		}
            else  {
	       	// Any other combination resolves through getDepartmentID, which can create the site
	       	// and the department when they are missing.
	       	rdf.setDeptName(getDepartmentID(prevRowDeptName, prevRowSiteName));
	       }
	     }
			
		// At this point isUserAlreadyAvailable reflects all three lookups, so a true value means
		// update and a false value means add.
		if(!isUserAlreadyAvailable)
		{
			//Add the Value              
			 DataObject dObject=null;
			 try 
			 {	
				 dObject=CMDBUtil.getInstance().handleAddCI(rdf);
				 addSuccess++;		
                 // The new user id is taken from the first AaaUser row of the DataObject returned
                 // by the add, and it is used to decide on the login notification mail.
                 Long userID=(Long)dObject.getFirstRow("AaaUser").get("USER_ID");
                 String email=rdf.getEmail();
                 String userName=rdf.getUserName();
                 String userPwd=rdf.getUserPwd();
                 String fullName=rdf.getFullName();
         	       
                 HashMap userMap=new HashMap();
                 userMap.put("userID",userID);
	           userMap.put("email",email);
	           userMap.put("userName",userName);
	           userMap.put("userPwd",userPwd);
	           userMap.put("fullName",fullName);
	           if(ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID))
	              ServiceDeskUtil.getInstance().sendMail(userMap,dObject); 
			} 
			catch(Exception ettn)
			{
				// Failures roll back and rethrow into the row-level catch, which counts the row as
				// failed and continues with the next row.
				ServiceDeskUtil.getInstance();
			  	ServiceDeskUtil.rollback("Exception adding User");
			  	throw ettn;
            }
		}
		else
		{
			//Update the Value
			try 
			{
				// Updates made by CSV import are flagged so that the CI update is not logged.
				rdf.setIsLog(false); //update to user is not logged from CSV import
				CMDBUtil.getInstance().updateCIDetails(rdf);
				updateSuccess++;
								
			} 
			catch(Exception epn) 
			{
				ServiceDeskUtil.getInstance();
			  	ServiceDeskUtil.rollback("Exception adding User");
			  	throw epn;
			}		
		}			
		
            totalEntries++;
    }
      catch (Exception e) 
	  {
                // Any exception in the row body, including rethrown add or update failures, counts
                // the row as failed and keeps the loop going.
                e.printStackTrace();
                addFailure++;
                totalEntries++;
      }
    }
    
    reader.close();
    
    // Counts are stored as strings; the keys are the contract with whoever renders the import
    // result.
    addition_details.put("ADDED", addSuccess+"");
    addition_details.put("FAILED", addFailure+"");
	addition_details.put("UPDATED", updateSuccess+"");
    addition_details.put("TOTAL", totalEntries+"");
    addition_details.put("NAME_UNAVAILABLE", nameUnavailable+"");
    addition_details.put("UNKNOWN_ERROR", unknownError+"");
    
    System.out.println("addition_details :: " + addition_details);

    // The summary goes to the system log once, after the whole stream has been processed.
    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CSV", "CSV import completed, record details - Added: "+addSuccess+", Updated: "+updateSuccess+", Failure: "+addFailure+", Total Records: "+totalEntries ,"",2,4);
    
    return addition_details;
  }
  
  /**
   * Form-driven technician import. Each row becomes a new TechnicianDefForm added as a User-type
   * CI, with no lookup for an existing user, so repeated rows are each attempted as an add. It
   * returns the same totals as the requester import, without UPDATED.
   */
  public Hashtable importDataFromCSV(InputStream stream, ConfirmTechImportForm form) throws Exception
  {
    Hashtable addition_details = new Hashtable();
    int addSuccess = 0;
    int addFailure = 0;
    int totalEntries = 0;
    int nameUnavailable = 0;
    int duplicateLoginName = 0;
    int unknownError = 0;
    
    CSVReader reader = new CSVReader(new InputStreamReader(stream));
    
    // As in the requester import, -1 leaves a field unmapped, and a non-numeric index stops the
    // import before the header is read.
    int iname = Integer.parseInt(form.getName());
    int iemp = Integer.parseInt(form.getEmpId());
    int ijobTitle = Integer.parseInt(form.getJobTitle());
    int iemail = Integer.parseInt(form.getEmailId());
    int iphone = Integer.parseInt(form.getPhone());
    int imobile = Integer.parseInt(form.getMobile());
    int ismsMailId = Integer.parseInt(form.getSmsMailId());
    int icostPerHour = Integer.parseInt(form.getCostPerHour());
    
    Vector headers = new Vector();
    try {
      headers.addAll(reader.getAllFieldsInLine());
    }
    catch (Exception ettn) {
      ettn.printStackTrace();
      reader.close();
      throw ettn;
    }
    
    // Now add technicians
    while (true) {
      Vector data = null;
      try {
        data = reader.getAllFieldsInLine();
      }
      catch (EOFException eof) {
        System.out.println("Inside eof exception");
        break;
      }
      catch (Exception ettn) {
        System.out.println("Inside general exception.  Continuing...");
        ettn.printStackTrace();
        unknownError++;
        addFailure++;
        totalEntries++;
        continue;
      }
      TechnicianDefForm tdf=new TechnicianDefForm();
      
      String firstName = null;
      String lastName = null;
      boolean isUserAlreadyAvailable = false;
	       
      // This is an else-if chain, so when two form indexes coincide only the first matching field
      // in this order receives the cell.
      for (int j=0; j < data.size(); j++) 
      {
     	  String strData = (String)data.get(j);
		 String head = (String)headers.get(j);
		 
		 if (j == iemp) {
		 	tdf.setEmployeeID(strData);
		 }
		 else if(j == ijobTitle){
				tdf.setJobTitle(strData);
		 }
		 else if (j == iname) {
			firstName = strData;
			if (firstName == null || firstName.equals("")) 
			{
				nameUnavailable++;
				firstName = "Name Not Provided";
			}
			tdf.setFullName(firstName);
		 }
		 else if (j == iemail) {
		 	tdf.setEmail(strData);
		 }
		 else if (j == iphone) {
		 	tdf.setPhone(strData);
		 }
		 else if (j == imobile) {
		 	tdf.setMobile(strData); 
		 }
		 else if (j == ismsMailId) {
		 	tdf.setSmsID(strData);
		 }
		 else if (j == icostPerHour) {
		 	// The cost is passed through LocaleUtil before being set, rather than stored as the
		 	// raw cell text.
		 	tdf.setCost(LocaleUtil.getInstance().getValueString(strData));
		 }        
      }
      //Assigning Default department
      ServiceDeskUtil.getInstance();
      // On MSP each technician gets the "General" department of the default site of the current
      // organization's account; otherwise no department is set here.
      if(ServiceDeskUtil.isMSPLicense()) 
      {
    	  tdf.setDeptName(AssetUtil.getInstance().getDepartmentId("General", ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization())))+"");
      }
      DataObject addTechDO = null;
      try {
         Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
         tdf.setCiTypeId(userCITypeId.toString());
         // The technician's full name doubles as the CI name. It can be null when the row has no
         // name column mapped.
         tdf.setCiName(tdf.getFullName());
	     addTechDO = CMDBUtil.getInstance().handleAddCI(tdf);
	     addSuccess++;
      }
      catch(Exception ex) {
        // A failed add is rolled back and counted, and the loop continues; it does not rethrow.
        ServiceDeskUtil.getInstance();
        ServiceDeskUtil.rollback("Exception adding Technician");
        System.out.println("Error adding... Continuing");
        ex.printStackTrace();
        addFailure++;
      }
      totalEntries++;
    }
    
    reader.close();

    addition_details.put("ADDED", addSuccess+"");
    addition_details.put("FAILED", addFailure+"");
    addition_details.put("TOTAL", totalEntries+"");
    addition_details.put("NAME_UNAVAILABLE", nameUnavailable+"");
    addition_details.put("UNKNOWN_ERROR", unknownError+"");
    
    System.out.println("addition_details :: " + addition_details);
    
    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CSV", "CSV import completed, record details - Added: "+addSuccess+", Failure: "+addFailure+", Total Records: "+totalEntries ,"",2,4);
    
    return addition_details;
  }
  
  /**
   * The shorter overloads pass null for each argument they omit, so all of them end up in the
   * five-argument version.
   */
  public String getDepartmentID(String deptName, String siteName) throws Exception{
  	return getDepartmentID(deptName, siteName, null);
  }
  
  public String getDepartmentID(String deptName, String siteName, String accountId) throws Exception{
	return getDepartmentID(deptName, siteName, accountId, null);
  }
  
  public String getDepartmentID(String deptName, String siteName, String accountId, Long siteID) throws Exception{
 	return getDepartmentID(deptName, siteName, accountId, siteID, null);
  }
  
  /** As above, for a user imported from the source (from: an import or a SAML sign-in), which the lookup doesn't tell apart. */
  public String getDepartmentID(String deptName, String siteName, String accountId, Long siteID, String accountName, String from) throws Exception{
	return getDepartmentID(deptName, siteName, accountId, siteID, accountName);
  }

  /**
   * Returns a department id as a string, or "None" when both names are null. A site is resolved
   * first from siteName unless siteID is given, then the department is found by name within that
   * site, revived if soft-deleted, or created. A null deptName with a site falls back to
   * "General".
   */
  public String getDepartmentID(String deptName, String siteName, String accountId, Long siteID, String accountName) throws Exception{
        
        //Site and department storage
        System.out.println("deptName111 "+deptName+" siteName "+siteName);
        // Site resolution runs only when a name is supplied without an id; a caller-supplied
        // siteID is used as is.
        if(siteName!=null && siteID==null){
            ServiceDeskUtil.getInstance();
            if(ServiceDeskUtil.isMSPLicense()){
                Long accId = null;
                // An account name without an id is resolved with getOrCreateAccount, so a new
                // account can appear as a side effect.
                if(accountName != null && accountId==null){
                	accId = MSPFactory.getAccountUtil().getOrCreateAccount(accountName);
                	accountId = accId.toString();
                }
              
                // Looks up the site by organization name joined to SiteDefinition, restricted to
                // the account's sites through AccountSiteMapping when an account id is known.
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
              
                sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
                sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
              
                String[] siteId = {"SITEID"};
                String[] org_Id = {"ORG_ID"};
                Join join2 = new Join("SDOrganization", "SiteDefinition", org_Id, siteId, 2);
                sqImpl.addJoin(join2);
                
                Criteria cr = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, 0, false);
                
                if(accountId != null) {
                	sqImpl.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
                	cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0, false));
                }
                sqImpl.setCriteria(cr);
               
                DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
                if(woDO.containsTable("SDOrganization"))
                {
                    Row siteRow=woDO.getFirstRow("SDOrganization");
              	    siteID = (Long)siteRow.get("ORG_ID");
                }
                else{
                	try  {
                		// When no site matched, a site is created under the account. If accountId
                		// is null or not numeric, parsing fails, the error is only logged, and
                		// siteID stays null.
                		if(accId==null) {
                			accId = new Long(accountId);
                		}
                		siteID = MSPFactory.getAccountUtil().createSite(siteName, accId);
                	}
                	catch(Exception x)   {
                		logger.log(Level.INFO,"Invalid accountId: "+accountId);
                	}
                }
            }
            else
            {
         	   // Without MSP the site is matched by name only, and addSite creates it when
         	   // missing.
         	   Criteria siteIDSelCri=new Criteria(Column.getColumn("SDOrganization","NAME"),siteName,0,false);
                  siteID=(Long)DBUtilities.getInstance().getResultObject("SDOrganization", siteIDSelCri, "ORG_ID"); //No I18N
                  if(siteID==null){			  
              		   siteID=addSite(siteName);
                    }
                    // The id is re-read from SiteDefinition, so it ends up null when the
                    // organization has no site definition row.
                    siteIDSelCri =new Criteria(Column.getColumn("SiteDefinition","SITEID"),siteID,0);
                    siteID=(Long)DBUtilities.getInstance().getResultObject("SiteDefinition", siteIDSelCri, "SITEID"); //No I18N
            }
        }
        
        // Example: (null, "Paris") looks up or creates "General" in Paris, while (null, null)
        // returns "None" without any query.
        if(deptName == null)
        {
            if(siteName == null) {
              return "None";
            }
            deptName = "General";
        }
      
        if(siteID != null)
        {
        	// The resolved site is auto-activated before its departments are queried.
        	SiteUtil.getInstance().autoActivateSite(siteID);
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition","ISDELETED"));
        
        Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"), deptName, 0,false);
        Criteria cri2 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0);
        cri = cri.and(cri2);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
      
        Long deptID = null;
      
        // The re-query branch is taken whenever siteID is set, when nothing matched, or when
        // several rows matched; the direct branch is taken only for a null site with exactly one
        // match.
        if((!dObject.containsTable("DepartmentDefinition")) || (dObject.containsTable("DepartmentDefinition") && dObject.size("DepartmentDefinition") != 1) || (siteID != null)) 
        {
        	Criteria deptSelCri=new Criteria(new Column("DepartmentDefinition","DEPTNAME"),deptName,0,false);
        	deptSelCri=deptSelCri.and(new Criteria(new Column("DepartmentDefinition","SITEID"),siteID,0));
            dObject=DataAccessUtil.getInstance().get("DepartmentDefinition", deptSelCri);
            // Only the first matching row is used; a soft-deleted department is revived by
            // clearing ISDELETED and saving it, rather than being created a second time.
            if(dObject.containsTable("DepartmentDefinition")){
                Row deptRow=dObject.getFirstRow("DepartmentDefinition");
                deptID = (Long)deptRow.get("DEPTID");
                if(deptID != null){
                    Boolean isDeleted = (Boolean)deptRow.get("ISDELETED");
                    if(isDeleted){
                        deptRow.set("ISDELETED", Boolean.FALSE);
                        dObject.updateRow(deptRow);
                        ResourcesUtil.getInstance().update(dObject);
                    }
                }
            }
            // Creates the department when none exists for this name and site. addDepartment
            // returns null on failure, and the toString at the end then throws a
            // NullPointerException to the caller.
            if(deptID == null)
                deptID = addDepartment(deptName, siteID);
        }
        else
        {
        	Row row=dObject.getFirstRow("DepartmentDefinition");
        	deptID = (Long)row.get("DEPTID");
        	if(deptID != null){
        		Boolean isDeleted = (Boolean)row.get("ISDELETED");
        		if(isDeleted) {
            		row.set("ISDELETED", Boolean.FALSE);
        			dObject.updateRow(row);
        			ResourcesUtil.getInstance().update(dObject);
        		}
        	}
        }
        return deptID.toString();
  }
  // department
  public Long addDepartment(String deptName, Long siteID) throws Exception{
  	// Adds a department as an edited Department-type CI named after the department, then re-reads
  	// its DEPTID by name and site. Add errors are caught and printed, and the method returns null
  	// instead of throwing.
  	System.out.println("Department "+deptName+" not available...");
  	Long ciTypeId=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
  	
  	DepartmentDefForm form= new DepartmentDefForm();
        form.setDepartmentName(deptName);
        form.setDescription("");
        form.setCiTypeId(ciTypeId.toString());
        form.setCiName(deptName);
        // Location and CI site are set only for a known site; with a null siteID the department is
        // added without a site.
        if(siteID!=null){
            form.setLocation(siteID.toString());
            form.setCiSite(siteID.toString());
        }
  	
  	boolean deptAdded=false;
  	try
  	{
  		System.out.println("Trying to add department");
	   	CMDBUtil.getInstance().handleAddCI(form);
	   	deptAdded=true;
      	}
      	catch(Exception epn) {
      		epn.printStackTrace();
      		System.out.println("Error in adding department");
      	}
      	
      	if(deptAdded) {
      		System.out.println("Department successfully added...");
      		Criteria deptSelCri=new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),deptName,0);
        	deptSelCri=deptSelCri.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteID,0));
        	
        	// The id comes from a fresh query rather than from handleAddCI's result, matching on
        	// both name and site.
        	return (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition", deptSelCri, "DEPTID"); //No I18N
        }
        else
        {
      		System.out.println("Error adding department : "+deptName);
      		return null;
      	}
  }
// site 
  public Long addSite(String siteName) throws Exception
  {
	// Creates a site with the given name: every setting refers to the defaults except departments,
	// which are custom. It returns the new SITEID, or null when the result has no SiteDefinition
	// table.
	System.out.println("Site "+siteName+" not available...");
       SiteDefForm siteForm=new SiteDefForm();                                                                   
       siteForm.setSiteName(siteName);
       siteForm.setRegion("None");
       siteForm.setDescription("Site created from CSV file import.");
       siteForm.setOperationalHoursSetting("refer");
       siteForm.setHolidaysSetting("refer");
       siteForm.setAssocTechSetting("refer");
       siteForm.setGroupsSetting("refer");
       siteForm.setDepartmentsSetting("custom");
       siteForm.setRulesSetting("refer");
       siteForm.setSlaSetting("refer");
      
       DataObject siteDO = SiteUtil.getInstance().addSiteDetails(siteForm,null);
      
       if (siteDO.containsTable("SiteDefinition")) 
       {
         return (Long)siteDO.getFirstValue("SiteDefinition", "SITEID"); //No I18N
       }
       return null;
  }
  
  
  /**
   * Maps one CSV row into the JSON body used by the user API. The properties hold column indexes
   * as strings, and a missing or "-1" entry skips that field. It throws when the login name is
   * empty, when no name can be formed, or, on MSP, when an existing requester belongs to a
   * different account. Empty cells are left out of the JSON, and the same userInputData object is
   * filled and returned.
   */
  public JSONObject updateReqForm(Properties userMapping,Vector data,JSONObject userInputData) throws Exception{
	  
	  String displayName = userMapping.getProperty("displayName");
	  String firstName = userMapping.getProperty("firstName");
	  String middleName = userMapping.getProperty("middleName");
	  String lastName = userMapping.getProperty("lastName");
	  String empId = userMapping.getProperty("empId");
	  String emailId = userMapping.getProperty("emailId");
	  String phone = userMapping.getProperty("phone");
	  String mobile = userMapping.getProperty("mobile");

	  String dept = userMapping.getProperty("department");
	  String reportingTo = userMapping.getProperty("reportingTo");
	  String reportingToEMail = userMapping.getProperty("reportingToEMail");

	  String jobTitle = userMapping.getProperty("jobTitle");
	  String site = userMapping.getProperty("office");
	  
	  String userName = userMapping.getProperty("userName");
	  String userPwd = userMapping.getProperty("password");
	  String userDomain = userMapping.getProperty("userDomain");
	  Boolean moveAssetsAlso=Boolean.TRUE;
	  // moveAssetsAlso defaults to true; only the exact string "false" turns it off.
	  if("false".equals(userMapping.getProperty("moveAssetsAlso")))	{
		  moveAssetsAlso=Boolean.FALSE;
	  }
	 
	
	  String csvUserName = null;
	  String csvUserDomain = null;
	  String csvEmailId=null;
	  
	  // A login-name column that is mapped but empty throws, and the row is rejected.
	  if(userName != null && !"-1".equals(userName)){
		  csvUserName =(String)data.get(Integer.parseInt(userName));
		  if("".equals(csvUserName)){
			  throw new Exception("Login name cannot be empty");
		  }
		  userInputData.put("login_name", csvUserName);
	  }
	  
      if(userDomain != null && !"-1".equals(userDomain)){
    	  csvUserDomain =(String)data.get(Integer.parseInt(userDomain));
    	  if(!"".equals(csvUserDomain)){
    		  // The second argument lets getDomainId resolve an unknown domain, and the domain is
    		  // sent as an id-and-name object.
    		  Long domainId = CSVAssetUtil.getInstance().getDomainId(csvUserDomain,true);
    		  JSONObject domainJSON = new JSONObject();
    		  domainJSON.put("id", domainId);
    		  domainJSON.put("name", csvUserDomain);
    		  userInputData.put("domain", domainJSON);
    	  }
      }
      
      // "-" stands for no domain in the existing-user lookup below.
      if(csvUserDomain == null){
    	  csvUserDomain = "-";
      }
      
      String alternateMailList = "";
      if(emailId != null && !"-1".equals(emailId)){
		  String emailIdList = (String)data.get(Integer.parseInt(emailId));
		  int i = emailIdList.indexOf(",");
		  if(i != -1)
			{
			  csvEmailId=emailIdList.substring(0, i);
			  alternateMailList=emailIdList.substring(i+1);
			}
		  else
			{
			  csvEmailId=(String)data.get(Integer.parseInt(emailId));
			}
		  if(!"".equals(csvEmailId)){
			  userInputData.put("email_id", csvEmailId);
			  if(!"".equals(alternateMailList)){
				  userInputData.put("secondary_emailids", alternateMailList);
		  		}
	      }
      }
	  
	  // A matched existing user puts its id into the JSON, which the scheduled import later reads
	  // to choose update over add.
	  Long userId=UserAdminUtil.getInstance().getUserIdToUpdate(csvEmailId, csvUserName, csvUserDomain);
	  
	  if(userId!=null){
		  userInputData.put("id", userId);
	  }
      
	  String csvDisplayName = "";
	  String csvFirstName = null;
	  String csvMiddleName = null;
	  String csvLastName = null;
	  boolean isDisplayNameGiven = true;
	  
	  if(displayName!=null && !"-1".equals(displayName.trim())){
		  csvDisplayName = (String)data.get(Integer.parseInt(displayName));
	  }
	  
	  // Without a display-name cell, the name is built from the non-empty first, middle and last
	  // names joined by spaces: "Ann" and "Lee" give "Ann Lee".
	  if(csvDisplayName == null || "".equals(csvDisplayName)){
    	  isDisplayNameGiven = false;
      }
	  
      if(firstName!=null && !"-1".equals(firstName.trim())){
    	  csvFirstName=(String)data.get(Integer.parseInt(firstName));
    	  if(csvFirstName != null && !"".equals(csvFirstName)){
    		  userInputData.put("first_name", csvFirstName);
    		  if(!isDisplayNameGiven){
    	    	  csvDisplayName = csvFirstName;
    	      }
    	  }
      }
      
      if(middleName!=null && !"-1".equals(middleName.trim())){
    	  csvMiddleName=(String)data.get(Integer.parseInt(middleName));
    	  if(csvMiddleName != null && !"".equals(csvMiddleName)){
    		  userInputData.put("middle_name", csvMiddleName);
    		  if(!isDisplayNameGiven){
    	    	  csvDisplayName = csvDisplayName+" "+csvMiddleName;
    	      }
    	  }
      }
      
      if(lastName!=null && !"-1".equals(lastName.trim())){
    	  csvLastName=(String)data.get(Integer.parseInt(lastName));
    	  if(csvLastName != null && !"".equals(csvLastName)){
    		  userInputData.put("last_name", csvLastName);
    		  if(!isDisplayNameGiven){
    	    	  csvDisplayName = csvDisplayName+" "+csvLastName;
    	      }
    	  }
      }
      // A row where neither a display name nor any name part is present is rejected.
      if(csvDisplayName == null || "".equals(csvDisplayName)){
    	  throw new Exception("You did not provide a proper name");
      }else{
    	  userInputData.put("name", csvDisplayName);
      }
      
      if(empId!=null && !"-1".equals(empId)){
    	  String csvEmpId = (String)data.get(Integer.parseInt(empId));
    	  if(!"".equals(csvEmpId)){
    		  userInputData.put("employee_id", csvEmpId);
    	  }
      }
      
      if(phone!=null && !"-1".equals(phone)){
    	  String csvPhone = (String)data.get(Integer.parseInt(phone));
    	  if(!"".equals(csvPhone)){
    		  userInputData.put("phone", csvPhone);
    	  }
      }
      
      if(mobile!=null && !"-1".equals(mobile)){
    	  String csvMobile = (String)data.get(Integer.parseInt(mobile));
    	  if(!"".equals(csvMobile)){
    		  userInputData.put("mobile", csvMobile);
    	  }
      }
      if(jobTitle!=null && !"-1".equals(jobTitle)){
    	  String csvJobTitle= (String)data.get(Integer.parseInt(jobTitle));
    	  if(!"".equals(csvJobTitle)){
    		  userInputData.put("jobtitle", csvJobTitle);
    	  }
      }
      
      String csvreportingTo = null;
      String csvreportingToEMail = null;
      Long reportingToid  = null;
      // With both manager columns mapped, lookup uses whichever of name and email are non-empty;
      // with only one of them mapped, that one is used alone. An unresolved manager leaves
      // reporting_to out.
      if(reportingTo!=null && reportingToEMail != null && !"-1".equals(reportingTo) && !"-1".equals(reportingToEMail)){
    	  csvreportingTo=(String)data.get(Integer.parseInt(reportingTo));
    	  csvreportingToEMail=(String)data.get(Integer.parseInt(reportingToEMail));
    	  if(!"".equals(csvreportingTo) && !"".equals(csvreportingToEMail)){
    		  reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail, csvreportingTo);
    	  }else if(!"".equals(csvreportingTo)){
    		  reportingToid = UserAdminUtil.getInstance().getActiveUserId(null, csvreportingTo);
    	  }else if(!"".equals(csvreportingToEMail)){
    		  reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail, null);
    	  }
      }else if(reportingToEMail != null && !"-1".equals(reportingToEMail)){
    	  csvreportingToEMail=(String)data.get(Integer.parseInt(reportingToEMail));
    	  if(!"".equals(csvreportingToEMail)){
    		  reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail, null);
    	  }
      }else if(reportingTo!=null && !"-1".equals(reportingTo)){
    	  csvreportingTo=(String)data.get(Integer.parseInt(reportingTo));
    	  if(!"".equals(csvreportingTo)){
    		  reportingToid = UserAdminUtil.getInstance().getActiveUserId(null, csvreportingTo);
    	  }
      }
      
      if(reportingToid != null){
    	  JSONObject reportingToJSON=new JSONObject();
    	  reportingToJSON.put("id",reportingToid);
    	  userInputData.put("reporting_to", reportingToJSON);
      }
      
      if(userPwd!=null && !"-1".equals(userPwd)){
    	  String csvUserPwd = (String)data.get(Integer.parseInt(userPwd));
    	  if(!"".equals(csvUserPwd)){
    		  userInputData.put("password", csvUserPwd);
    	  }
      }
      // The flag is always written, even though it is not a user field taken from the row.
      userInputData.put("moveAssetsAlso", moveAssetsAlso);
      
      String csvDept = null;
	  String csvSite = null;
      if(dept!=null && !"-1".equals(dept)){
    	  csvDept = (String)data.get(Integer.parseInt(dept));
    	  // Empty department or site cells become null, so getDepartmentID treats them as absent
    	  // rather than as blank names.
    	  if("".equals(csvDept)){
    		  csvDept=null;
    	  }
      }
      if(site!=null && !"-1".equals(site)){
    	  csvSite = (String)data.get(Integer.parseInt(site));
    	  if("".equals(csvSite)){
    		  csvSite=null;
    	  }
      }
      
      // Department resolution runs only when at least one of department or site is present, so
      // "None" is never returned here; a site alone resolves to its "General" department.
      if(csvDept!=null || csvSite != null){
    	
    	    String deptId = null;
		    ServiceDeskUtil.getInstance();
		    if(ServiceDeskUtil.isMSPLicense()) 
		    {
		    	String account = userMapping.getProperty("account");
		    	String csvAccount = null;
		        if(account!=null && !"-1".equals(account))	{
		        	csvAccount = (String)data.get(Integer.parseInt(account));
		        	if("".equals(csvAccount)){
		        		csvAccount=null;
		        	}
		    	}
		        
		        // For an existing non-technician user, the account owning its current site must
		        // equal the row's account, otherwise the row throws.
		        if(userId != null){
		  		  Long currentUserAccount = MSPFactory.getAccountUtil().getMSPAccountId(csvAccount);
		    		
		    		if(!UserAdminUtil.getInstance().isTechnician(userId)){
				 		Long availableUserSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
		        		Long availableUserAccount = MSPFactory.getAccountUtil().getAccountForSite(availableUserSite);
		        		if(!availableUserAccount.equals(currentUserAccount)){
		        			throw new Exception("User is already present in another Account");
		        		}
		    		}
		    	}
		        // On MSP the account name is passed so getDepartmentID can create the account, and
		        // then the site under it, when missing.
		        deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite, null, null, csvAccount);
	        }
		    else  {
	            deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite);
		    }
		    // A null result is sent as an explicit JSON null for department.
		    if(deptId != null){
		    	 JSONObject departmentJSON=new JSONObject();
		    	 departmentJSON.put("id", deptId);
		    	 userInputData.put("department", departmentJSON);
		     }
		     else
		    	 userInputData.put("department", JSONObject.NULL);
      }
      return userInputData;
  }
  
  /**
   * Property-driven requester import used for scheduled runs. Each row is turned into JSON by
   * updateReqForm, custom fields are added, and the user is added or updated through the user or
   * orguser API. Failures are written to the system log and the loop moves on to the next row; no
   * totals are returned.
   */
  public void importDataFromCSV(InputStream stream, Properties headerMappingProp, Properties userMappings)
  throws Exception
  {
    // A value of "true" marks a scheduled run, which with MDH set up routes both add and update
    // through the orguser API.
    Object isSchedule=MDHThreadLocal.getAdditionalInfo("isSchedule");
    
    Hashtable addition_details = new Hashtable();
    
    CSVReader reader = new CSVReader(new InputStreamReader(stream));
    
    Vector headers = new Vector();
    try {
      headers.addAll(reader.getAllFieldsInLine());
    }
    catch (Exception ettn) {
      ettn.printStackTrace();
      reader.close();
      throw ettn;
    }    
    
    // This date format parses both mapped CI date attributes and udf_date cells.
    String dateFormat = headerMappingProp.getProperty("dateFormat");
    
    // Now Add User/Requester
    while (true) {
      try{
          Vector data = null;
          try {
            data = reader.getAllFieldsInLine();
          }
          catch (EOFException eof) {
            logger.log(Level.SEVERE,"Inside eof exception");
            break;
          }
          catch (Exception ettn) {
            logger.log(Level.SEVERE,"Inside general exception.  Continuing...");
            ettn.printStackTrace();
            continue;
          }          

          JSONObject userInputData = new JSONObject();
          try{
        	  // Mapping errors are logged to the system log and rethrown, so the row is abandoned
        	  // by the outer catch further down.
        	  updateReqForm(headerMappingProp, data, userInputData);
          }
          catch(Exception e){
        	  ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scheduled CSV Users import", "The mandatory fields are not mapped in the file scheduledCSVUserImportMapping.xml or the fields are not available in the csv file", e.getMessage(), 1, 1);
        	  throw e;
          }
          try{
	      JSONObject inputData = new JSONObject();
          
          // The user UDF list is fetched again for every row, inside the loop, using a single list
          // call with a row_count of 100.
          JSONObject list_info = new JSONObject();
          list_info.put("row_count", 100);
          inputData.put("list_info", list_info);
          JSONObject category = new JSONObject();
          category.put("name", "user");
          inputData.put("module", category);
          
          APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData,null,"/udf_fields", null,MDHThreadLocal.getUserId(),true,false,null,null,null,true);
          JSONArray fieldsJSONArray = (JSONArray)apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");

          //For user UDF fields
          ArrayList<String> field_api_names = new ArrayList();
          ArrayList<String> field_display_names = new ArrayList();
          JSONObject fieldJSON = null;
          // The two lists are parallel by index; display names are stored lower-cased, so a
          // mapping key only matches a UDF when it is written in lower case.
          for(int i =0;i<fieldsJSONArray.length();i++){
            fieldJSON = (JSONObject)fieldsJSONArray.get(i);
            String display_name = (String) fieldJSON.get("display_name");
            String api_name = (String) fieldJSON.get("name");
            field_api_names.add(api_name);
            field_display_names.add(display_name.toLowerCase());
          }  
            
          JSONObject addFieldJSON = new JSONObject();
          for (int j=0; j < data.size(); j++) 
          {
        	String strData = (String)data.get(j);
			String head = (String)headers.get(j);
			Enumeration propKeys = userMappings.keys();
			while(propKeys.hasMoreElements()){
				String key = (String)propKeys.nextElement();
				String value = userMappings.getProperty(key);
				// For each mapping whose header name equals this column case-insensitively, the
				// cell is first tried as a CI attribute of the User type.
				if(value.equalsIgnoreCase(head) && key != null){
                    Boolean isUpdated=false;
                    // The key "business impact" writes to the IMPACTID column instead of an
                    // attribute looked up by name.
                    if(key.equalsIgnoreCase("business impact")){                        
        					isUpdated = CMDBUtil.getInstance().setAttributeNameAndValueInJSON("COLUMNNAME", "IMPACTID", strData, false, userInputData, dateFormat, CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")));
                    }
					else{
						isUpdated = CMDBUtil.getInstance().setAttributeNameAndValueInJSON("ATTRIBUTE", key, strData,false, userInputData, dateFormat,CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")));
                    }
                                         
                    // Only when no CI attribute accepted the value is the key tried as a UDF
                    // display name.
                    if(!isUpdated)
                    {
                        //if column with translateName not found then it should be UDF field update
                        if(field_display_names.contains(key) ){
                            int index = field_display_names.indexOf(key);
                            String apiKeyName=  field_api_names.get(index);
                            
                            // Date UDFs are sent as epoch milliseconds: a cell parsed with the
                            // configured format becomes String.valueOf(getTime()). An empty cell
                            // sends null, and an unparseable one throws and abandons the row.
                            if(apiKeyName.contains("udf_date") ){
                                if(strData != null && !"".equals(strData)){
                                SimpleDateFormat f = new SimpleDateFormat(dateFormat);
                                Date d = f.parse(strData);
                                long milliseconds = d.getTime();
                                strData = String.valueOf(milliseconds);
                                }else{
                                strData = null;
                                }
                            }else if(apiKeyName.contains("udf_mline")){
                                // Multi-line UDFs have CRLF pairs turned into single newlines.
                                if(strData!=null){
                                strData = strData.replaceAll("\\r\\n", "\n");
                                }
                            }
                            addFieldJSON.put(apiKeyName, strData);
                            
                        }
                    }								
				}
			}
          }
          
          // The UDF object is attached even when empty, and the dataFrom tag marks the request as
          // coming from CSV import.
          userInputData.put("user_udf_fields", addFieldJSON);
          
          userInputData.put("dataFrom", "csvImport");
          
          // optLong returns 0 when no id was set, so the result is never null, and the following
          // positive check alone separates update from add.
          Long userId = userInputData.optLong("id"); //Based on this we decide add or edit

          if(userId != null && userId > 0L){
        	  // The id is removed from the body because it is passed to the API call separately.
        	  userInputData.remove("id");
        	  APIRequest apiRequest=null;
        	  // The user API is used unless MDH is set up and the caller either holds SDOrgAdmin
        	  // or is running a schedule; in that case orguser is used.
        	  if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && (isSchedule==null || !"true".equals(isSchedule))) || !MDHSettings.getInstance().isMDHSetup()){
              apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null,false,false,false,MDHThreadLocal.getUserId(),true,null,true);
        	  }else{
				  apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null,null, null,false,false,false,MDHThreadLocal.getUserId(),true,null,true);
        	  }
        	  // A final status other than SUCCESS logs the first error message and throws, so the
        	  // row lands in the catch blocks below.
        	  if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
        		  logger.log(Level.INFO,"User Updated successfully in CSV import");
        	  }
        	  else{
        		  logger.log(Level.INFO,"User Updation failed in CSV import. File : CSVUtil");
        		  logger.log(Level.INFO,"Error while import user :"+((EntityMessages)apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
                  throw new Exception("User Import failed");
        	  }
          }else{
        	  APIRequest apiRequest=null;
        	  if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && (isSchedule==null || !"true".equals(isSchedule))) || !MDHSettings.getInstance().isMDHSetup()){
        		  // Under MDH a plain user reaching this branch is a non-admin interactive run, so
        		  // adds are refused; new users can only come through orguser when the caller
        		  // holds the admin role or the run is scheduled.
        		  if(MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && (isSchedule==null || !"true".equals(isSchedule))) {
        			  throw new Exception("User cannot be added inside the portal");
        		  }
        		  apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null,false,false,false,MDHThreadLocal.getUserId(),true,null,true);
        	  }else{
				  apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData,null, null, null,false,false,false,MDHThreadLocal.getUserId(),true,null,true);
        	  }
        	  if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
        		  logger.log(Level.INFO,"User Added successfully in CSV import");
        	  }
        	  else{
        		  logger.log(Level.INFO,"User Addition failed in CSV import.File CSVUtil");
        		  logger.log(Level.INFO,"Error while import user :"+((EntityMessages)apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
                  throw new Exception("User Import failed");
        	  }
          }
          }
          catch(Exception e) {
        	  // Unexpected failures are recorded in the system log and rethrown to the catch just
        	  // below, which logs them and continues with the next row.
        	  ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scheduled CSV Users import", "Unexpected error during the scheduled csv users import", e.getMessage(), 1, 1);
        	  throw e;
          }
      }
      catch(Exception e){
    	  logger.log(Level.SEVERE,"Exception while importing user from the schedule.");
    	  e.printStackTrace();
      }
    }
    reader.close();
    return ;
  }

	/**
	 * Returns null, so the "-1" skip in the form-based import never triggers unless a subclass
	 * obtained through getInstance returns "-1". On MSP this body leaves the form's department
	 * preset untouched.
	 */
	protected String getUserDepartment(String prevRowDeptName, String prevRowSiteName, String prevRowAccountName, RequesterDefForm rdf, boolean isUserAlreadyAvailable) throws Exception {
		return null;
	}
	
}
