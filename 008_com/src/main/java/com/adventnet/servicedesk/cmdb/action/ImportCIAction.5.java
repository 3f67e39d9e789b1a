package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.Action;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportCIAction extends Action {
    private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

    /**
     * Request parameters hold column indexes into the CSV row, as strings, with "-1" meaning the
     * column is not mapped. A non-numeric index or one past the row end throws. Fills and returns
     * userInputData for one row.
     */
    protected JSONObject convertCSVDataToJson(HttpServletRequest req, Vector data, JSONObject userInputData, String dateFormat) throws Exception {
		String displayName = req.getParameter("displayName");
		String firstName = req.getParameter("firstName");
		String middleName = req.getParameter("middleName");
		String lastName = req.getParameter("lastName");
		String empId = req.getParameter("empId");
		String emailId = req.getParameter("emailId");
		String phone = req.getParameter("phone");
		String mobile = req.getParameter("mobile");
		String dept = req.getParameter("department");
		String reportingTo = req.getParameter("reportingTo");
		String reportingToEMail = req.getParameter("reportingToEMail");
		String jobTitle = req.getParameter("jobTitle");
		String site = req.getParameter("office");
		String userName = req.getParameter("userName");
		String userPwd = req.getParameter("password");
		String userDomain = req.getParameter("userDomain");
		boolean moveAssetsAlso = false;
		String csvUserName = null;
		String csvUserDomain = null;
		String csvEmailId = null;

    	if(userName!=null && !"-1".equals(userName)){
    		csvUserName = (String) data.get(Integer.parseInt(userName));
    		if(!"".equals(csvUserName)){
    			userInputData.put("login_name", csvUserName);
            }
    	}
    	if (userDomain != null && !"-1".equals(userDomain)) {
    		csvUserDomain = (String) data.get(Integer.parseInt(userDomain));
    		if (!"".equals(csvUserDomain) && !"-".equals(csvUserDomain)) {
    			Long domainID = CSVAssetUtil.getInstance().getDomainId(csvUserDomain, Boolean.TRUE);
            	if(domainID!=null){
            		JSONObject domainJSON = new JSONObject();
            		domainJSON.put("id", domainID);
        			userInputData.put("domain", domainJSON);
                }
			} else if ("-".equals(csvUserDomain)) {
				userInputData.put("domain", JSONObject.NULL);
			}
        }
    	// A missing domain column is passed to the existing-user lookup as "-", the same marker a
    	// CSV cell uses for no domain.
    	if (csvUserDomain == null) {
			csvUserDomain = "-";
		}
		String[] alternateMailList = null;
        if (emailId != null && !"-1".equals(emailId)) {
            String emailIdList = (String) data.get(Integer.parseInt(emailId));
            int i = emailIdList.indexOf(",");
            if (i != -1) {
                csvEmailId = emailIdList.substring(0, i);
                alternateMailList = emailIdList.substring(i + 1).split(",");
            }else{
            	csvEmailId = (String) data.get(Integer.parseInt(emailId));
            }
            if(csvEmailId!=null && !"".equals(csvEmailId)){
                if (!ServiceDeskUtil.getInstance().validateEmailID(csvEmailId)) {
                	logger.log(Level.INFO, "Invalid email id provided");
                	throw new Exception("Invalid email Id");
                }
            	userInputData.put("email_id", csvEmailId);
                if(alternateMailList != null && !"".equals(alternateMailList)) {
                	JSONArray jArray = new JSONArray();
                	// One invalid secondary address rejects the whole row, not just that address.
                	for (String email : alternateMailList) {
    					if(!ServiceDeskUtil.getInstance().validateEmailID(email)) {
    						logger.log(Level.INFO, "Invalid email id provided");
    						throw new Exception("Invalid email Id");
    					}
    					jArray.put(email);
                	}
                	userInputData.put("secondary_emailids", jArray);
                }
            }
        }
        // Check if the user already exists

    	Long userId = UserAdminUtil.getInstance().getUserIdToUpdate(csvEmailId, csvUserName, csvUserDomain, null, "csv");
    	if (userId != null) {
    		userInputData.put("id", userId);
    	}
        // userUdfJSON maps each UDF key to a column index. Date fields are parsed with dateFormat
        // into a long and wrapped as {"value": n}. Multi-line fields have CRLF turned into LF.
        // Other fields are copied unchanged.
        String udfVector = req.getParameter("userUdfJSON");
        JSONObject finalUDFObject = new JSONObject();
        if (udfVector != null) {
            JSONObject userUdfJSON = new JSONObject(udfVector);
            Iterator it = userUdfJSON.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) userUdfJSON.get(key);
                if (value != null && !"-1".equals(value)) {
                	if(key.contains("udf_date")){
                		Long dateValueLong = DateTime.dateInLong((String) data.get(Integer.parseInt(value)), dateFormat);
                    	finalUDFObject.put(key, new JSONObject().put("value", dateValueLong));
                	}else if(key.contains("udf_mline")){
						String mlineValue = data.get(Integer.parseInt(value)).toString();
						if (mlineValue!=null) {
                            mlineValue = mlineValue.replaceAll("\\r\\n", "\n");
                        }
						finalUDFObject.put(key, mlineValue);
					}else{
                		finalUDFObject.put(key, data.get(Integer.parseInt(value)));
                	}
                }
            }
            userInputData.put("user_udf_fields", finalUDFObject);
        }
		// The key is only added when the checkbox value is "on". Otherwise it stays absent rather
		// than false.
		if (req.getParameter("moveAssetsAlso") != null && "on".equals(req.getParameter("moveAssetsAlso"))) {
			moveAssetsAlso = true;
			userInputData.put("moveAssetsAlso", moveAssetsAlso);
		}
        String csvDisplayName = "";
        String csvFirstName = null;
    	String csvMiddleName = null;
    	String csvLastName = null;
    	// Without a display name column or value, the name is built as first, middle and last
    	// joined by single spaces. Example: "Ann", "", "Lee" gives "Ann Lee". With no first name,
    	// "Lee" alone gives " Lee" with a leading space.
    	boolean isDisplayNameGiven = true;

        if (displayName != null && !"-1".equals(displayName.trim())) {
            csvDisplayName = (String) data.get(Integer.parseInt(displayName));
        }

    	if(csvDisplayName == null || "".equals(csvDisplayName)){
            isDisplayNameGiven = false;
        }

    	if (firstName != null && !"-1".equals(firstName.trim())){
            csvFirstName = (String) data.get(Integer.parseInt(firstName));
            if(csvFirstName!=null && !"".equals(csvFirstName)){
            	userInputData.put("first_name", csvFirstName);
            	if(!isDisplayNameGiven){
            csvDisplayName = csvFirstName;
               }
            }
        }
    	if (middleName != null && !"-1".equals(middleName.trim())){
            csvMiddleName = (String) data.get(Integer.parseInt(middleName));
            if(csvMiddleName!=null && !"".equals(csvMiddleName)){
            	userInputData.put("middle_name", csvMiddleName);
            	if(!isDisplayNameGiven){
            csvDisplayName = csvDisplayName+" "+csvMiddleName;
            	    }
               }
        }
    	if (lastName != null && !"-1".equals(lastName.trim())){
            csvLastName = (String) data.get(Integer.parseInt(lastName));
            if(csvLastName!=null && !"".equals(csvLastName)){
            	userInputData.put("last_name", csvLastName);
            	if(!isDisplayNameGiven){
            csvDisplayName = csvDisplayName+" "+csvLastName;
            	}
        	}
        }

    	// Every field below is only set when a name could be derived. Otherwise the row fails with
    	// "You did not provide a proper name".
    	if(csvDisplayName!=null && !"".equals(csvDisplayName)){
            userInputData.put("name", csvDisplayName);
            if (empId != null && !"-1".equals(empId)) {
                String csvEmpId = (String) data.get(Integer.parseInt(empId));
                if(!"".equals(csvEmpId)){
                	userInputData.put("employee_id", csvEmpId);
                  }
            }

			if (phone != null && !"-1".equals(phone)) {
				String csvPhone = (String) data.get(Integer.parseInt(phone));
				if (!"".equals(csvPhone)) {
					userInputData.put("phone", csvPhone);
				}
            }
			if (mobile != null && !"-1".equals(mobile)) {
				String csvMobile = (String) data.get(Integer.parseInt(mobile));
				if (!"".equals(csvMobile)) {
					userInputData.put("mobile", csvMobile);
				}
            }
			if (jobTitle != null && !"-1".equals(jobTitle)) {
				String csvJobTitle = (String) data.get(Integer.parseInt(jobTitle));
				if (!"".equals(csvJobTitle)) {
					userInputData.put("jobtitle", csvJobTitle);
				}
            }
            String csvreportingTo = null;
            String csvreportingToEMail = null;
        	Long reportingToId = null;
			// When both reporting-to columns are mapped, the lookup uses the name and the email if
			// both are filled, or whichever one is non-empty. If only one column is mapped, only
			// that column is used.
			if (reportingTo != null && reportingToEMail != null && !"-1".equals(reportingTo) && !"-1".equals(reportingToEMail)) {
				csvreportingTo = (String) data.get(Integer.parseInt(reportingTo));
				csvreportingToEMail = (String) data.get(Integer.parseInt(reportingToEMail));
				if (!"".equals(csvreportingTo) && !"".equals(csvreportingToEMail)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(csvreportingToEMail, csvreportingTo);
                } else if (!"".equals(csvreportingTo)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(null, csvreportingTo);
				} else if (!"".equals(csvreportingToEMail)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(csvreportingToEMail, null);
                }
			} else if (reportingToEMail != null && !"-1".equals(reportingToEMail)) {
				csvreportingToEMail = (String) data.get(Integer.parseInt(reportingToEMail));
				if (!"".equals(csvreportingToEMail)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(csvreportingToEMail, null);
                }
			} else if (reportingTo != null && !"-1".equals(reportingTo)) {
                csvreportingTo = (String) data.get(Integer.parseInt(reportingTo));
				if (!"".equals(csvreportingTo)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(null, csvreportingTo);
                }
			}
			if (reportingToId != null) {
        		JSONObject reportingToJSON = new JSONObject();
        		reportingToJSON.put("id", reportingToId);
    			userInputData.put("reporting_to", reportingToJSON);
            }
			// A mapped password column must be non-empty in every row. An unmapped column leaves
			// the password out.
			if (userPwd != null && !"-1".equals(userPwd)) {
                String csvUserPwd = (String) data.get(Integer.parseInt(userPwd));
				if ("".equals(csvUserPwd)) {
                	throw new Exception("Password cannot be empty");
                }
			userInputData.put("password", csvUserPwd);
			}
			String csvDept = null;
			String csvSite = null;
            // Blank department and site cells count as absent. Other values are trimmed before the
            // lookup.
            if(dept != null && !"-1".equals(dept)) {
                csvDept = (String) data.get(Integer.parseInt(dept));
                if(csvDept != null && "".equals(csvDept.trim())) {
					csvDept = null;
                } else {
                	if(csvDept != null)
                        csvDept = csvDept.trim();
                }
            }

            if(site != null && !"-1".equals(site)) {
                csvSite = (String) data.get(Integer.parseInt(site));
                if(csvSite != null && "".equals(csvSite.trim())) {
					csvSite = null;
                } else {
                	if(csvSite != null)
                        csvSite = csvSite.trim();
                }
            }

			// A department is resolved only when at least one of department or site is given.
			if (csvDept != null || csvSite != null) {
				String deptId = null;
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					String account = req.getParameter("accountId");
					// In MSP mode the siteSelect parameter must be present, or this throws. When
					// it is "1", the account and site chosen on the form are appended to the end
					// of the row. They then sit at indexes after the CSV columns, so the accountId
					// index can point at them. Each call adds two elements to the caller's vector.
					if(req.getParameter("siteSelect").equals("1")){
					Long accountId = Long.parseLong(req.getParameter("accountName"));
					String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
					data.addElement(accountName);
					Long siteId = Long.parseLong(req.getParameter("siteId"));
					String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
					data.addElement(siteName);
					}
					String csvAccount = null;

					if (account != null && !"-1".equals(account)) {
						csvAccount = (String) data.get(Integer.parseInt(account));
						if("".equals(csvAccount)) {
							csvAccount = null;
						}
					}

					// An existing non-technician whose site belongs to a different account than
					// the CSV account aborts the row.
					if (userId != null) {
						Long currentUserAccount = MSPFactory.getAccountUtil().getMSPAccountId(csvAccount);
						if (!UserAdminUtil.getInstance().isTechnician(userId)) {
							Long availableUserSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
							Long availableUserAccount = MSPFactory.getAccountUtil().getAccountForSite(availableUserSite);
							if (!availableUserAccount.equals(currentUserAccount)) {
								throw new Exception ("User is already present in another Account");
							}
						}
					}
					deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite, null, null, csvAccount);

                }else{
                    // Any failure from the non-MSP department lookup is replaced by this fixed
                    // message, and the original exception is not kept.
                    try {
                        deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite);
                    }catch(Exception e) {
                    	throw new Exception ("Department cannot be added in Portal or there is an issue in getting department details");
                    }
                }
			if (deptId != null) {
				JSONObject departmentJSON = new JSONObject();
            	departmentJSON.put("id", deptId);
            	userInputData.put("department", departmentJSON);
            }
		}

            return userInputData;
        } else{
             throw new Exception("You did not provide a proper name");
        	}
        }

	/**
	 * Copies the mapped group name, site, and sender name and mail from the row onto the form.
	 * Unmapped or empty sender values are set to null.
	 */
	private QueueDefForm updateQForm(QueueDefForm form, HttpServletRequest req, Vector data) throws Exception {
		String queueName = req.getParameter("queueName");
        String senderName = req.getParameter("senderName");
        String queueSiteId = req.getParameter("queueSiteId");
        String senderMail = req.getParameter("senderMail");
        String csvQueueName = null;
        if (queueName != null && !"-1".equals(queueName.trim())) {
            csvQueueName = (String) data.get(Integer.parseInt(queueName));
			if ("".equals(csvQueueName) && "".equals(csvQueueName)) {
                throw new Exception("You didn't provide the Group name");
            }
            form.setQueueName(csvQueueName);
        }
		if (queueSiteId != null && !"-1".equals(queueSiteId)) {
            String csvQueueSiteName = (String) data.get(Integer.parseInt(queueSiteId));
            if(!"".equals(csvQueueSiteName.trim())){
				Long siteId = null;
				if (ServiceDeskUtil.getInstance().isMSPLicense()){
					String csvAccountName = null;
					// When siteSelect is not "1", the account name comes from the CSV column given
					// by accountId. Otherwise it comes from the account id chosen on the form.
					if (!req.getParameter("siteSelect").equals("1")) {
						csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
					}else{
						csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
					}
					siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(csvQueueSiteName, req, csvAccountName);
				}else{
					siteId = CMDBUtil.getInstance().getSiteIdForImport(csvQueueSiteName, req);
				}
 				form.setQueueSITEID(siteId.toString());
 				form.setCiSite(siteId.toString());
 			}else{
                form.setQueueSITEID(null);
            }
        }else{
            form.setQueueSITEID(null);
        }
		if (csvQueueName != null) {
			// The site must be resolved first because it narrows the group lookup by SITEID.
			Long queueId = getGroupId(csvQueueName, form.getQueueSITEID() != null? Long.valueOf(form.getQueueSITEID()) : null);
			if (queueId != null) {
				form.setQueueID(queueId.toString());
			}
        }
		if (senderName != null && !"-1".equals(senderName.trim())) {
            String csvSenderName = (String) data.get(Integer.parseInt(senderName));
			if ("".equals(csvSenderName) && "".equals(csvSenderName)) {
				form.setSenderName(null);
            }
			else {
				form.setSenderName(csvSenderName);
            }
        }
		else {
			form.setSenderName(null);
        }
		if (senderMail != null && !"-1".equals(senderMail.trim())) {
            String csvSenderMail = (String) data.get(Integer.parseInt(senderMail));
			if ("".equals(csvSenderMail) && "".equals(csvSenderMail)) {
				form.setSenderEMail(null);
            }
			else {
				form.setSenderEMail(csvSenderMail);
            }
        }
		else {
			form.setSenderEMail(null);
        }
		return form;
	}
	
	/**
	 * Copies the mapped department name and site onto the form. siteId stays null when the site
	 * column is unmapped or blank, and the department id is then resolved without a site.
	 */
	private DepartmentDefForm updateDeptForm(DepartmentDefForm form, HttpServletRequest req, Vector data) throws Exception {

		String deptName = req.getParameter("deptName");
        String deptSiteId = req.getParameter("deptSiteId");
        String csvDeptName = null;
		Long siteId = null;
        if (deptName != null && !"-1".equals(deptName.trim())){
            csvDeptName = (String) data.get(Integer.parseInt(deptName));
			if ("".equals(csvDeptName) && "".equals(csvDeptName)) {
				throw new Exception("You didn't provide the Dept name");
            }
            form.setDepartmentName(csvDeptName);
        }

		if (deptSiteId != null && !"-1".equals(deptSiteId)) {
            String csvSiteName = (String) data.get(Integer.parseInt(deptSiteId));
            if(!"".equals(csvSiteName.trim())){
				
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					String csvAccountName = null;
					if (!req.getParameter("siteSelect").equals("1")) {
						csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
					}else{
						csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
					}
					siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(csvSiteName, req, csvAccountName);
				}else{
					siteId = CMDBUtil.getInstance().getSiteIdForImport(csvSiteName, req);
				}
 				form.setLocation(siteId.toString());
 			}else{
				siteId = null;
                form.setLocation(null);
            }
        }

		if (csvDeptName != null) {
			Long deptId = CMDBUtil.getInstance().getDeptId(csvDeptName, siteId, req);
			form.setDeptId(deptId.toString());
        } else {
            form.setDeptId(null);
        }
		return form;
	}
	
	/**
	 * Returns the cell at the given column index, or "" when the index is null or "-1".
	 */
	protected String getSiteName(Vector data, HttpServletRequest req, String index) throws Exception {
		String siteName = "";
		if (index != null && !"-1".equals(index)) {
			siteName = (String) data.get(Integer.parseInt(index));
		}
		return siteName;
	}

	/**
	 * Looks up a group by name and site and returns its id, or null when none matches. Only the
	 * first matching row is read.
	 */
	private Long getGroupId(String queueName, Long siteId) throws Exception {
		Long queueId = null;
		Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
    	groupCrit = groupCrit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0));
        DataObject dObject = DataAccessUtil.getInstance().get("QueueDefinition", groupCrit);
        if (dObject.containsTable("QueueDefinition")) {
            Row qRow = dObject.getRow("QueueDefinition");
			queueId = (Long) qRow.get("QUEUEID");
			if (queueId != null) {
				Boolean isDeleted = (Boolean) qRow.get("ISDELETED");
				// A matching group flagged as deleted is undeleted and saved, so importing a group
				// name revives it instead of creating a duplicate.
				if (isDeleted) {
					qRow.set("ISDELETED", Boolean.FALSE);
					dObject.updateRow(qRow);
					ResourcesUtil.getInstance().update(dObject);
					// For a group without a site, the groups matched by name through
					// activateReferingSiteGroups are activated too.
					if (siteId == null) {
						Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
						CMDBUtil.getInstance().activateReferingSiteGroups(crit);
					}
				}
			}
		}
		return queueId;
	}

	/**
	 * Returns the SERVICEID for the given service name, or null when no row matches.
	 */
	private Long getServiceId(String serviceName) throws Exception {
		Long ciID = null;
		Object ciIDd = DBUtilities.getInstance().getResultObject("ServiceDefinition",
		new Criteria(Column.getColumn("ServiceDefinition", "NAME"), serviceName, 0, false), "SERVICEID");
		if (ciIDd != null) {
			ciID = (Long) ciIDd;
		}
		return ciID;
	}

    /**
     * Maps RESOURCETYPEID to TYPE for every resource type except Software and Consumable. A row
     * whose TYPE is null throws here.
     */
    public Hashtable getResourceTypeDetails() throws Exception{
        String category = "";
        Long categoryId;
        Hashtable ht = new Hashtable();
        DataObject categories = DataAccessUtil.getInstance().get("ResourceType", (Criteria)null);
        if (categories.containsTable("ResourceType")) {
            Iterator it = categories.getRows("ResourceType");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                categoryId = (Long) row.get("RESOURCETYPEID");
                category = (String) row.get("TYPE");
                if(!(category.equals("Software")||category.equals("Consumable"))) {
                    ht.put(categoryId, category);
                }
            }
        }
        return ht;
    }


	/**
	 * Stores one CommonListForm per entry, holding the key as id and the value as name, in the
	 * session under arrayName. The order follows Hashtable enumeration and is not sorted.
	 */
	private void getTypeAsArrayList(Hashtable hash, HttpSession session, String arrayName) {
		
		Enumeration e;
		Object temp;
		String name = null;
		logger.log(Level.FINE, " hash " + hash);
		e = hash.keys();
		ArrayList arrayList = new ArrayList();
		while (e.hasMoreElements()) {
			temp = e.nextElement();
			name = (String) hash.get(temp);
			CommonListForm f = new CommonListForm();
			f.setName(name);
			f.setId(temp.toString());
			arrayList.add(f);
		}
		logger.log(Level.FINE, " arrayList " + arrayList);
		session.setAttribute(arrayName, arrayList);
	}
    
}
