package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class UserAdminUtil {

	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	
	/**
	 * Applies the edit form to an existing requester ("SDUser") or technician and returns the user
	 * DataObject with the changes set on it. Which fields are touched depends on the org-admin and
	 * portal-admin permission flags, the import source (AD, LDAP or CSV) and whether this is a
	 * self-edit (updateMyDetails set). Contact info and approver details are written to the
	 * database directly along the way. On any failure inside the try block the work is rolled
	 * back, a failure entry goes to the system log and the exception is rethrown.
	 */
	public DataObject updateUserDetails(RequesterDefForm form, String userType, boolean isAssetExplorer, String strDomainName, boolean isFromExporImort, boolean isLog) throws Exception
	{
		String userID = form.getUserID();
		boolean isSchedulerCall = !MDHThreadLocal.isRequestFromWeb();
		boolean allowCommonField = CMDBUtil.getInstance().canAllowOrgAdminFields();
		boolean allowInstanceField = CMDBUtil.getInstance().canAllowPortalAdminFields();
		// A portal requester may change the common fields only when the requester detail option is
		// exactly "ShowAndEdit". userID must be numeric here, or this throws before the try block,
		// so nothing is rolled back or logged.
		boolean isRequesterAllowedToEdit = MDHUsers.getInstance().isPortalRequester(Long.valueOf(userID)) && "ShowAndEdit".equals(ServiceDeskUtil.getInstance().getReqDetailOption());
		// From here on strDomainName is never null. A form without its own domain therefore falls
		// back to "-", which the domain step below ignores.
		if(strDomainName == null)
		{
			strDomainName = "-";
		}
		StringBuffer updBuf = new StringBuffer();
		String moduleName = "";
		logger.log(Level.FINE, "UserAdminUtil >>> updateUserDetails   form:{0} userType:{1}", new Object[]{form, userType});
		String updateMyDetails = form.getUpdateMyDetails();
		String employeeID = form.getEmployeeID();
		String title = form.getTitle();
		String fullName = form.getFullName();
		String firstName = form.getFirstName();
		String middleName = form.getMiddleName();
		String lastName = form.getLastName();
		String ciName = form.getCiName();
		String description = form.getCiDescription();
		if(description == null)
		{
			description = form.getDescription();
		}
		String email = form.getEmail();
		String phone = form.getPhone();
		String mobile = form.getMobile();
		String deptName = form.getDeptName();
		String jobTitle = form.getJobTitle();
		String smsID = form.getSmsID();
		String userName = form.getUserName();
		String userPwd = form.getUserPwd();
		String reportingToid = form.getReportingToid();
		form.getAssociatedSites();
		form.getAssociatedQueues();
		String userDomain = form.getUserDomain();
		form.getIsFromAPI().booleanValue();
		form.getApproveLimit();
		form.getApproveLimitValue();
		boolean fromRequestModule = form.getIsFromRequest();
		// One timestamp shared by the contact and email CI history entries of this update.
		Long operationTime = new Long(System.currentTimeMillis());
		if ((strDomainName != null) && (userDomain == null)) {
			userDomain = strDomainName;
		}
		logger.log(Level.FINE, "employeeID:" + employeeID + " title:" + title + " fullName:" + fullName + "CIName:" + ciName + " description:" + description + " email:" + email + " phone:" + phone + " mobile:" + mobile + " deptName:" + deptName + " jobTitle:" + jobTitle + " smsID:" + smsID + " userName:" + userName + " userID:" + userID + " reportingToid:" + reportingToid);

		Boolean isPOApprover = form.getCanApprovePO();
		logger.log(Level.FINE,"isPOApprover : "+isPOApprover);

		Boolean fromAD = form.getImportFromAD();
		Boolean fromLDAP = form.getImportFromLDAP();
		String ldap_id = form.getLdapId();
		Long ldapId = null;
		if(ldap_id != null){
			// A non-numeric LDAP id throws here, before any change is made.
			ldapId = Long.parseLong(ldap_id);
		}
		String userDn = form.getUserDn();

		// Audit text for the system log. Blank values appear as "-". It is written only when isLog
		// is set, or on failure.
		updBuf.append("UserID:"+(userID)+
			" ,userName:"+((userName != null && !userName.trim().equals("")) ? userName : "-")+
			" ,EmployeeID:"+((employeeID != null && !employeeID.trim().equals("")) ? employeeID : "-")+
			" ,Title:"+((title != null && !title.trim().equals("")) ? title : "-")+
			" ,FullName:"+((fullName != null && !fullName.trim().equals("")) ? fullName : "-")+
			" ,FirstName:"+((firstName != null && !firstName.trim().equals("")) ? firstName : "-")+
			" ,MiddleName:"+((middleName != null && !middleName.trim().equals("")) ? middleName : "-")+
			" ,LastName:"+((lastName != null && !lastName.trim().equals("")) ? lastName : "-")+
			" ,ciName:"+(ciName)+
			" ,Description:"+((description != null && !description.trim().equals("")) ? description : "-")+
			" ,Email:"+((email != null && !email.trim().equals("")) ? email : "-")+
			" ,Phone:"+((phone != null && !phone.trim().equals("")) ? phone : "-")+
			" ,Mobile:"+((mobile != null && !mobile.trim().equals("")) ? mobile : "-")+
			" ,DeptId:"+((deptName != null && !deptName.trim().equals("")) ? deptName : "-")+
			" ,JobTitle:"+((jobTitle != null && !jobTitle.trim().equals("")) ? jobTitle : "-")+
			" ,FromAD:"+((fromAD == null) ? "false" : fromAD)+
			" ,smsID:"+((smsID != null && !smsID.trim().equals("")) ? smsID : "-")+
			" ,Ldap_Id:"+((ldap_id != null && !ldap_id.trim().equals("")) ? ldap_id : "-"));

		// Any userType other than "SDUser" is logged under TECHNICIAN.
		if (userType.equals("SDUser")) {
			moduleName = "REQUESTER";
		}
		else {
			moduleName = "TECHNICIAN";
		}

		logger.log(Level.FINE,"fromAD : "+fromAD);
		Boolean phfromAD = false;
		Boolean mobfromAD = false;
		Boolean emfromAD = false;
		Boolean jofromAD = false;
		Boolean deptfromAD = false;

		DataObject updtDO = null;
		try {

			// For an AD import, each contact or profile field is applied only when the domain's AD
			// mapping names an attribute for it. This keeps unmapped fields from overwriting
			// stored values. A mapped "site" also counts as a mapped department.
			if(fromAD != null && fromAD)
			{
				SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
				Properties mapProps = mapUtil.getSDADMapping(strDomainName);
				String value = null;
				value = mapUtil.getADFieldName("phone", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					phfromAD = true;
				}
				value = mapUtil.getADFieldName("mobile", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					mobfromAD = true;
				}
				value = mapUtil.getADFieldName("email", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					emfromAD = true;
				}
				value = mapUtil.getADFieldName("jobTitle", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					jofromAD = true;
				}
				value = mapUtil.getADFieldName("department", mapProps);
				if (!mapUtil.isNullOrEmpty(value))
				{
					deptfromAD = true;
				}
				if (!deptfromAD)
				{
					value = mapUtil.getADFieldName("site", mapProps);
					if (!mapUtil.isNullOrEmpty(value))
					{
						deptfromAD = true;
					}
				}
			}

			// Under an MSP license the department is always treated as mapped, so AD imports may
			// update it.
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				deptfromAD = true;
			}

			Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(userID), 0);
			crit = crit.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
			sq.setCriteria(crit);
			DataObject editUserDO = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, "The user DO before updation is {0}", editUserDO);
			// No user with this ID and the SDUser criteria. Fail with the no-data error code
			// rather than create one.
			if (editUserDO.isEmpty()) {				
				ServiceDeskException sde = new ServiceDeskException("User does not exist.");
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				throw sde;
			}
			// Only an organization admin may grant the org-admin role.
			if (form.getIsOrgAdmin())
			{
				if (!MDHSettings.getInstance().isOrganizationAdmin())
				{
					throw new Exception("You cannot add this role for the user....!");
				}
			}
			// Imported users keep their VIP flag, manager role, service and PO approver settings.
			// All of those steps are skipped for them.
			boolean isImportedUser = false;
			boolean isFromCSV = form.getImportFromCSV();
			if((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP) || isFromCSV ) {
				isImportedUser = true;
			}
			
			if(editUserDO.containsTable("AaaUser") && (allowCommonField || isRequesterAllowedToEdit))
			{
				if(fullName != null)
				{
					// Collapses runs of spaces, e.g. "  Ann   Lee " becomes "Ann Lee". The full
					// name is stored in AaaUser.FIRST_NAME.
					fullName = fullName.trim().replaceAll(" +", " ");
					logger.log(Level.FINE, "After updateUserDetails fullName : {0} ", new Object[]{fullName});
					editUserDO.set("AaaUser", "FIRST_NAME", fullName);
				}
					
						
				if(description != null)
					{
						editUserDO.set("AaaUser", "DESCRIPTION", description);
					}
			}
			if(editUserDO.containsTable("SDUser")){

				if(allowCommonField || isRequesterAllowedToEdit)
				{

					// Here and below, null or "-" means leave the stored value as it is. An empty
					// string is written as given.
					if(employeeID != null && !employeeID.equals("-"))
					{
						editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
					}
					if(firstName != null && !firstName.equals("-"))
					{
						editUserDO.set("SDUser", "FIRSTNAME", firstName);
					}
					if(middleName != null && !middleName.equals("-"))
					{
						editUserDO.set("SDUser", "MIDDLENAME", middleName);
					}
					if(lastName != null && !lastName.equals("-"))
					{
						editUserDO.set("SDUser", "LASTNAME", lastName);
					}

					if(jobTitle != null && !jobTitle.equals("-"))
					{
						// During AD import an empty or unmapped job title is not written, so the
						// stored value survives.
						if(fromAD != null && fromAD)
						{
							if( (fromAD != null && fromAD && jofromAD) && (!jobTitle.equals("")) )
							{
								editUserDO.set("SDUser", "JOBTITLE", jobTitle);
							}
						}
						else
						{
							editUserDO.set("SDUser", "JOBTITLE", jobTitle);
						}
					}

					if(reportingToid != null && !reportingToid.equals("-"))
					{
						// An empty reporting-to value clears the link; any other value replaces
						// it.
						if(!reportingToid.equals("")){
							editUserDO.set("SDUser", "REPORTINGTO", reportingToid);
						}else{
							editUserDO.set("SDUser", "REPORTINGTO", null);
						}
					}

					if(fromLDAP != null && fromLDAP) {
						if(userDn != null) {
							editUserDO.set("SDUser", "USER_DN",userDn);
						}
						if(ldapId != null) {
							editUserDO.set("SDUser", "LDAP_ID",ldapId);
						}
						if(jofromAD) {
							editUserDO.set("SDUser", "JOBTITLE", jobTitle);
						}
					}

					if(smsID != null && !smsID.equals("-"))
					{
						editUserDO.set("SDUser", "SMSMAILID", smsID);
					}

				}

				String cost = form.getCost();
				// Cost fields are left alone during AD import. When the AD flag is explicitly
				// false they also need portal-admin permission. The cost is converted from the
				// user's locale format first, and "" or "-" keeps the stored cost.
				if(form.getImportFromAD() == null || (form.getImportFromAD() != null && !form.getImportFromAD() && allowInstanceField)) {	
					if(cost != null && !cost.equals("") && !cost.equals("-"))
					{
						cost = LocaleUtil.getInstance().getLocaleValue(cost);
						editUserDO.set("SDUser", "COSTPERHOUR", new Double(cost));
					}
					editUserDO.set("SDUser", "ALLOWEDTOVIEWCOST", form.getAllowedToViewCost());
				}

				if(allowCommonField || isRequesterAllowedToEdit)
				{
					// An AD import, or any real domain name, gets a domain ID. The login domain is
					// stored upper-cased, except on IT360. "None" clears the domain and sets the
					// login domain to "-".
					if((fromAD != null && fromAD) || (userDomain != null && !"".equals(userDomain) && !"-".equals(userDomain) && !"None".equalsIgnoreCase(userDomain)))
					{
						Long domainID = addDomainName(userDomain);
						logger.log(Level.FINE,"DomainID:{0}  DomainName:{1} ", new Object[]{domainID, userDomain});
						if(domainID != null)
						{
							editUserDO.set("SDUser", "DOMAIN_ID", domainID);
							if(!ServiceDeskUtil.isIT360)editUserDO.set("AaaLogin", "DOMAINNAME", userDomain.toUpperCase());
						}
					}else if(userDomain.equals("None")){
						editUserDO.set("SDUser", "DOMAIN_ID", null);
						editUserDO.set("AaaLogin", "DOMAINNAME", "-");
					}
					// The VIP flag is only taken from a full admin edit, not from the request
					// module, a self-edit, an import or an asset build.
					if(!ServiceDeskUtil.getInstance().isAssetBuild() && !fromRequestModule && updateMyDetails == null && !isImportedUser)
					{
						boolean isVIPUser =form.getIsVipUser();
							editUserDO.set("SDUser", "ISVIPUSER", Boolean.valueOf(isVIPUser));
					}
				}
			}
			logger.log(Level.FINE,"isPOApprover : "+isPOApprover);
			if(!isAssetExplorer && updateMyDetails == null && !isImportedUser)
			{
				Integer managerRole = form.getManagerRole();
				logger.log(Level.FINE,"managerRole : "+managerRole);
				if(managerRole != null && allowCommonField)
				{
					if(editUserDO.containsTable("UserManager"))
					{
						editUserDO.set("UserManager", "MANAGERROLE", managerRole);
					}
					else
					{
						Row umRow = new Row("UserManager");
						umRow.set("USERID", new Long(userID));
						umRow.set("MANAGERROLE", managerRole);
						editUserDO.addRow(umRow);
					}
				}

				Boolean isServiceApprover = form.getCanApproveSR();
				Boolean isServiceApproverConfiguredInDB = false;

				// The approver row is looked up first, so a row is added only when newly checked
				// and deleted only when newly unchecked.
				Row apprRow = new Row("SRApproverDetails", "APPROVER");
				apprRow.set("APPROVER", new Long(userID));
				DataObject apprDO = DataAccessUtil.getInstance().get("SRApproverDetails", apprRow);
				if(apprDO.containsTable("SRApproverDetails"))
				{
					isServiceApproverConfiguredInDB = true;
				}
				if(allowInstanceField)
				{
					if(isServiceApprover && !isServiceApproverConfiguredInDB)
					{
						Row appRow = new Row("SRApproverDetails");
						appRow.set("APPROVER", new Long(userID));
						editUserDO.addRow(appRow);
					}
					else
					if(!isServiceApprover && isServiceApproverConfiguredInDB)
					{
						List<Long> users = new ArrayList<Long>(1);
						users.add(new Long(userID));
						deleteApproverDetails(users);
					}
				}
			}
			// Default project role is set through a class loaded by name. This is skipped for
			// Asset Explorer and for org-admin sessions on an MDH setup.
			if(!isAssetExplorer && !(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))
			{
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.setUserDefaultProjectRole(form, editUserDO);
			}

			if(updateMyDetails == null && !isImportedUser && allowInstanceField)
			{
				if (isPOApprover != null && isPOApprover)
				{
					String limitType = form.getApproveLimit();
					// -1.0 is passed whenever the limit type is not "LIMITED". A LIMITED value
					// that is not numeric throws.
					Double limitCost = new Double(-1.0);
					if ("LIMITED".equals(limitType))
					{
						limitCost = new Double(form.getApproveLimitValue()); 
					}
					// A new PO approver is always added. An existing one is updated only when a
					// limit type was submitted.
					if (!this.isPurchaseApprover(new Long(userID)))
					{
						POUtil.addApproverDetails(new Long(userID),limitCost,new Long(0), true,"test");
					}
					else
					if (limitType != null)
					{
						POUtil.updateApproverDetails(new Long(userID),limitCost,new Long(0),true,"test");
					}
				}
				else
				if (!form.getIsFromExporImort())
				{
					POUtil.updateApproverDetails(new Long(userID),new Double(-1.0),new Long(0), false,"test");
				} 
			}
			//Add or modify Contact Info
			boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
			Boolean moveAssetsAlso =form.getMoveAssetsAlso();
			if(allowCommonField || isRequesterAllowedToEdit){
				if(contInfoExists)
				{
					Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
					if(editContID != null)
					{
						Row editContRow = new Row("AaaContactInfo");
						editContRow.set("CONTACTINFO_ID", editContID);
						DataObject editContactDO = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
						logger.log(Level.FINEST, "The contact DO before updation is {0}", editContactDO);
						Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");

						// A second fetch of the same contact row supplies the pre-edit values for
						// the CI history entry.
						Row oldRow = new Row("AaaContactInfo");
						DataObject editContactDO1 = DataAccessUtil.getInstance().get("AaaContactInfo", editContRow);
						oldRow = editContactDO1.getFirstRow("AaaContactInfo");
						
						if(email != null && !email.equals("-"))
						{
							if(fromAD != null && fromAD)
							{
								if( (fromAD != null && fromAD && emfromAD) && (!email.equals("")) )
								{
									editContactInfoRow.set("EMAILID", email);
								}
							}
							else
							{
								editContactInfoRow.set("EMAILID", email);
							}
						}

						if(phone != null && !phone.equals("-"))
						{
							if(fromAD != null && fromAD)
							{
								if( (fromAD != null && fromAD && phfromAD) && (!phone.equals("")) )
								{
									editContactInfoRow.set("LANDLINE", phone);
								}
							}
							else
							{
								editContactInfoRow.set("LANDLINE", phone);
							}
						}

						if(mobile != null && !mobile.equals("-"))
						{
							if(fromAD != null && fromAD)
							{
								if( (fromAD != null && fromAD && mobfromAD) && (!mobile.equals("")) )
								{
									editContactInfoRow.set("MOBILE", mobile);
								}
							}
							else
							{
								editContactInfoRow.set("MOBILE", mobile);
							}
						}

						Row newRow = editContactInfoRow;
						// Contact info is saved here, not through the returned user DataObject.
						editContactDO.updateRow(editContactInfoRow);
						DataObject updatedContactInfo = ResourcesUtil.getInstance().update(editContactDO);
						if(form.getCiId()!= null) {
							DataObject dObj = CMDBUtil.getInstance().handleAddDeleteCIhistory(newRow, oldRow, Long.valueOf(form.getCiId()), null, 2, operationTime,null, form.getCiHistoryId());
							DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
							if(dObj != null && !dObj.isEmpty() && ciHisDetailsDO != null){
								ciHisDetailsDO.merge(dObj);
								form.setCiHisDetailsDO(ciHisDetailsDO);
							}
						}
						logger.log(Level.FINEST, "The contact DO after updation is {0}", updatedContactInfo);
					}
				} else {
					// No contact row yet. Only non-empty, non-"-" values go into the new row. The
					// link row copies CONTACTINFO_ID from it, so both rows must stay in the same
					// DataObject.
					Row r_ed_contact = new Row("AaaContactInfo");
					if(email != null && !email.trim().equals("") && !email.trim().equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if(fromAD != null && fromAD && emfromAD)
							{
								r_ed_contact.set("EMAILID", email);
							}
						}
						else
						{
							r_ed_contact.set("EMAILID", email);
						}
					}

					if(phone != null &&!phone.equals("") && !phone.equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if(fromAD != null && fromAD && phfromAD)
							{
								r_ed_contact.set("LANDLINE", phone);
							}
						}
						else
						{
							r_ed_contact.set("LANDLINE", phone);
						}
					}

					if(mobile != null && !mobile.equals("") && !mobile.equals("-"))
					{
						if(fromAD != null && fromAD)
						{
							if(fromAD != null && fromAD && mobfromAD)
							{
								r_ed_contact.set("MOBILE", mobile);
							}
						}
						else
						{
							r_ed_contact.set("MOBILE", mobile);
						}
					}

					editUserDO.addRow(r_ed_contact);
					Row r_ed_user_contact = new Row("AaaUserContactInfo");
					r_ed_user_contact.set("USER_ID", new Long(userID));
					r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
					editUserDO.addRow(r_ed_user_contact);
				}
				//Updating email-ID's
				if(email != null && !email.equals("-"))
				{
					// The mail list is comma separated. The history entry holds the previous
					// addresses from RequesterEMailIDs next to the new list, e.g. "a@x,b@x" gives
					// newEmails [a@x, b@x].
					String emailList = form.getMailList();
					if(emailList!=null){
						StringTokenizer emails=new StringTokenizer(emailList,",");
						ArrayList newEmails = new ArrayList();
						ArrayList oldEmails = new ArrayList();
						HashMap map = new HashMap();
						while(emails.hasMoreTokens()){
							String email1 = emails.nextToken();
							newEmails.add(email1);
						}
						map.put("newEmails", newEmails);

						Criteria cri = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), new Long(userID), 0);
						DataObject dObj = DataAccessUtil.getInstance().get("RequesterEMailIDs", cri); 
						if(dObj != null && !dObj.isEmpty() && dObj.containsTable("RequesterEMailIDs")){
							Iterator itr = dObj.getRows("RequesterEMailIDs");				
							while(itr.hasNext()){
								Row row = (Row) itr.next();
								String emailId = (String) row.get("EMAILID");
								oldEmails.add(emailId);
							}
						}
						map.put("oldEmails", oldEmails);
						newEmails = new ArrayList();
						newEmails.add(map);
						DataObject historyDO = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, Long.valueOf(form.getCiId()), "EmailIds", 1, operationTime,newEmails, form.getCiHistoryId());
						DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
						if(historyDO != null && !historyDO.isEmpty() && ciHisDetailsDO != null){
							ciHisDetailsDO.merge(historyDO);
							form.setCiHisDetailsDO(ciHisDetailsDO);
						}
					}
					this.updateRequesterEmailIdsToDB(editUserDO,emailList,new Long(userID),isImportedUser);
				}
				//update department
				if(( ((fromAD == null || !fromAD) && (fromLDAP == null || !fromLDAP) && deptName != null) ) || ((((fromAD != null && fromAD) || (fromLDAP != null && fromLDAP)) && (deptfromAD || (fromLDAP != null && fromLDAP)) && deptName != null))  )
				{
					Criteria cri = new Criteria(Column.getColumn("UserDepartment", "USERID"), new String[]{userID}, 8);					
					DataObject dObj = DataAccessUtil.getInstance().get("UserDepartment", cri);	
					String deprtmtId = deptName;
					// "None" is compared as 0. The history list holds the form's department first,
					// then the stored one, e.g. form 5 and stored 3 give [5, 3]. With no stored
					// row the stored side is 0, so "None" records no change.
					if("None".equals(deprtmtId)){
						deprtmtId = "0";
					}
					if(deprtmtId != null){
						Long deprtId = Long.valueOf(deprtmtId);
						if(!dObj.isEmpty()){
							Row row = dObj.getFirstRow("UserDepartment");
							deprtId = (Long) row.get("DEPTID");
						}
						else{
							deprtId = 0L;
						}
						//department is updated
						Long oldDeprtId = Long.valueOf(deprtmtId);
						if(!deprtId.equals(oldDeprtId)){
							ArrayList array = new ArrayList();
							array.add(oldDeprtId);
							array.add(deprtId);
							//update history
							DataObject historyDO = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, Long.valueOf(form.getCiId()), "UserDepartment", 2, null,array, form.getCiHistoryId());
							DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
							if(historyDO != null && !historyDO.isEmpty() && ciHisDetailsDO != null){
								ciHisDetailsDO.merge(historyDO);
								form.setCiHisDetailsDO(ciHisDetailsDO);
							}
						}
					}			
					// Receives the raw form value, including "None", and the move-assets choice.
					updateDeptForUsers(new String[]{userID}, deptName, moveAssetsAlso);
				}

				String provideLogin = null;

				String isAdmin = null;
				// Login account handling that applies only to technicians.
				if(userType.equals("SDCrew"))
				{
					logger.log(Level.FINE,"moveAssetsAlso ----->: {0}",moveAssetsAlso);

					TechnicianDefForm tForm = (TechnicianDefForm)form;
					provideLogin = tForm.getProvideLogin();
					logger.log(Level.FINE,"provideLogin ----->: {0}",provideLogin);
				
					isAdmin =tForm.getIsAdmin();
					logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);
					logger.log(Level.FINE,"isAssetExplorer : {0}", isAssetExplorer);
					// In Asset Explorer the login domain is stored upper-cased. In the branch
					// below it is stored as given.
					if(isAssetExplorer && (provideLogin != null) && provideLogin.equalsIgnoreCase("on") && !ServiceDeskUtil.isIT360)
					{
						String tomove = tForm.getToMove();

						Object userDO = DBUtilities.getInstance().getResultObject("AaaLogin",  new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new Long(userID), 0) ,"NAME");		

						if( userDO != null)
						{
							
							logger.log(Level.FINE,"this is testing");
							logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
							if(editUserDO.containsTable("AaaLogin")) 
							{ 								
									if(strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName))
									{
										strDomainName = "-";								
									} 
								Row aaalogin =  editUserDO.getFirstRow("AaaLogin"); 
								aaalogin.set("DOMAINNAME",strDomainName.toUpperCase());
								editUserDO.updateRow(aaalogin);
							}else{
								DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer);
								logger.log(Level.FINEST, "User account DO available {0}", acctDO);
								editUserDO.merge(acctDO);
							}
							logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
						}
						else
						{
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer);
							logger.log(Level.FINEST, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
						}
						// A move request stamps AaaUserStatus with the current time, adding the
						// row if the user has none.
						if(tomove != null)
						{
							Row r_user_status = new Row("AaaUserStatus");
							r_user_status.set("USER_ID", new Long(userID));
							Row userStatusRow = editUserDO.findRow(r_user_status);

							if(userStatusRow == null)
							{
								r_user_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
								editUserDO.addRow(r_user_status);
							} else {
								userStatusRow.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
								editUserDO.updateRow(userStatusRow);
							}
						}
					} else if(provideLogin != null && provideLogin.equalsIgnoreCase("on")){
						if(editUserDO.containsTable("AaaLogin")) {

							if(strDomainName == null || "".equals(strDomainName.trim()) || "None".equals(strDomainName))
							{
								strDomainName = "-";							

							} 
							Row aaalogin =  editUserDO.getFirstRow("AaaLogin"); 
							aaalogin.set("DOMAINNAME",strDomainName);
							editUserDO.updateRow(aaalogin);
						} else {
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer,isFromExporImort);
							logger.log(Level.FINEST, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
							logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
						}
					}
				}
				if(userName != null && !userName.trim().equals(""))
				{
					resetLoginName(form); 
					// A password is changed only for CSV imports, and only when the
					// "Override_LocalAuth_Password" global setting is "true". If that setting
					// cannot be read, it counts as "false".
					if(userPwd != null && !userPwd.trim().equals(""))
					{
						if(form.isDataFromCSVFile()){
							String paramValue = "false";
							try {
								paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Override_LocalAuth_Password" ,"CSV_User_Import",  "false");
							} catch (Exception ex) {
								logger.log(Level.SEVERE,"Exception is getting while fetching GlobalConfig table Override_LocalAuth_Password row {0}", ex);
							} 
							if("true".equalsIgnoreCase(paramValue)) {
								AuthUtil.changePasswordForUser(userName, "AdventNetServiceDesk",null, userPwd, strDomainName); 
							}
						} 
					}
				}

				// IT360 User
				if(ServiceDeskUtil.isIT360 && form instanceof TechnicianDefForm ) {

					TechnicianDefForm tForm = (TechnicianDefForm)form;
					provideLogin = tForm.getProvideLogin();
					
					if((provideLogin != null) && provideLogin.equalsIgnoreCase("on") && !editUserDO.containsTable("AaaLogin"))
					{
						if(userName != null && !userName.trim().equals("")){ 
							logger.log(Level.FINE, "User DO available so far {0}", editUserDO);
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer);										
							logger.log(Level.FINE, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
							logger.log(Level.FINE, "Merged User DO {0}", editUserDO);
						}							
					} 

					int roleLength = 0; 
					String[] assignedRoles = tForm.getAssignedRoles();
					if(assignedRoles != null)
					{
						roleLength = assignedRoles.length;	
					}

					// SDGuest is placed right after the submitted roles before roles are
					// associated with the account.
					String[] assignedRoles1 = new String[roleLength + 2];
					for(int j = 0;j < roleLength;j++)
					{
						assignedRoles1[j] = assignedRoles[j];
					}

					assignedRoles1[roleLength] = getRoleId("SDGuest").toString();	
					tForm.setAssignedRoles(assignedRoles1);
					// Roles are associated only when the user already has an account.
					Long accountID = getAccountID(new Long(userID));

					if(accountID != null)
					{						
						associateRoles(accountID, tForm);
					}
				}
				// Creates the login account when the user has none and a login name was given.
				if((MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!isAssetExplorer && !ServiceDeskUtil.isIT360))
				{
					if(!editUserDO.containsTable("AaaLogin"))
					{
						if(userName != null && !userName.trim().equals(""))
						{
							logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
							DataObject acctDO = this.setAccountInfo(userType, form, new Long(userID), strDomainName, isAssetExplorer, isFromExporImort);
							logger.log(Level.FINEST, "User account DO available {0}", acctDO);
							editUserDO.merge(acctDO);
							logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
						}
					}
				}
			}

		JSONObject userUDFJSON = form.getUserUDFJSON();
			
			// Additional user fields go through the v3 user API. A failed response is only logged
			// and does not undo the update.
			if(userUDFJSON.length()>0) {
			JSONObject listInfo = new JSONObject();
			listInfo.put("user_udf_fields",userUDFJSON);
			String urlPath = "/usercis";
	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
	JSONObject apiResponse = SDPAPIUtil.getJSONObjectForEntity("user", Long.parseLong(userID), EntityOperation.UPDATE, listInfo, navInfo, false, null);
                
	
	String status = (String) ((JSONObject) apiResponse.get("response_status")).get("status");
			if("success".equals(status)) {
				logger.log(Level.INFO,"user additional fields updated successfully");
			}
			else {
				logger.log(Level.SEVERE,"user additional fields updation failed");

				}
			}
			
			updtDO=editUserDO;
			
			if(isLog)
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, updBuf.toString(), "", 2, 2);
			}

		}
		catch(Exception e)
		{
			// Rolls back, logs the failure with the audit text and rethrows the original
			// exception.
			AssetUtil.getInstance().rollback();
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, "Exception while updating the Requester details - " + updBuf.toString(), e.toString(), 1, 2);
			throw e;
		}
		finally{
			// Runs on success and on failure for technicians. The logged path is rootDir +
			// "reports" + separator + userID, e.g. ".../reports/42".
			if("SDCrew".equalsIgnoreCase(userType))
			{
				String fileDir =SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userID;	
				String logStr = "Going to clear report cache directory for the technician.  Directory to be deleted : " +fileDir;
				logger.log(Level.INFO,logStr);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName,logStr,"",2,2);
			}
		}
		logger.log(Level.FINE ,"UserAdminUtil========================= {0}",updtDO);
		return updtDO;
	} 

}
