/*
 * Adapts the generic import flow to user records. It limits the import wizard to admin roles and
 * picks user or org-user endpoints depending on whether MDH is set up. For each spreadsheet row,
 * getInputData starts from the parent's JSON, then validates the primary email and de-duplicates
 * secondary emails. It also maps the view-scope label to a number and resolves the reporting
 * manager and department to ids, creating a site or department through the API when the client
 * allows it. getEntityId finds an existing user for a row, and the field-listing methods group
 * importable fields into categories for the mapping page.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserImportAgent extends DefaultImportAgent {
	private static final Logger LOGGER = Logger.getLogger(UserImportAgent.class.getName());

    public UserImportAgent(String module) {
        super(module);
    }

    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception{
    	// With MDH set up, only holders of SDOrgAdmin may open the wizard; without MDH, SDAdmin is
    	// required instead.
    	if((MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) || (!MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
    		return false;
    	}
    	return true;
    }
    
    @Override
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
    	String reqPath = "";
    	
    	if("upload".equals(convenienceOperationName)) {
    		// For example, an MDH setup gives "orgusers/upload?for=import"; any operation name
    		// other than "upload" yields an empty path.
    		reqPath = (MDHSettings.getInstance().isMDHSetup() ? "orgusers" : "users") + "/upload?for=import";
    	}
    	return reqPath;
    }
    
    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray entities_to_import) {
    	// Only the first element is rewritten, so the array must hold at least one object, or
    	// org.json throws on index 0.
    	if(MDHSettings.getInstance().isMDHSetup()) {
    		entities_to_import.getJSONObject(0).put("entity", "orguser");
    	}
    	else {
    		entities_to_import.getJSONObject(0).put("entity", "user");
    	}
    	
    	return entities_to_import;
    }
    
    @Override
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
		JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);      
		String importedFieldName="";
		String cellValue="";
		
		// A mapped email column rejects the whole row on a bad value; an empty cell fails too,
		// since isValidEmail needs both an '@' and a '.'.
		if (mappings.containsKey("email_id")) {
			importedFieldName=(String)mappings.getProperty("email_id");
			cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if(!isValidEmail(cellValue)) {
				throw new SDPAPIException("sdp.emailcheck.invalidmailjserror", 4001, "email_id");
			}
		}
		if (mappings.containsKey("secondary_emailids")) {
			importedFieldName=(String)mappings.getProperty("secondary_emailids");
			cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if(!"".equals(cellValue)) {
				// The raw comma-separated cell is replaced by a JSON array of distinct, trimmed
				// addresses.
				input_data.put("secondary_emailids", eliminateDuplicateMailids(cellValue));
			}
		}
		if (mappings.containsKey("requester_allowed_to_view") ) {
			importedFieldName=(String)mappings.getProperty("requester_allowed_to_view");
			cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if(!"".equals(cellValue)) {
				// Labels not recognised by getManageRole come back null and abort the row with an
				// error tied to this field.
				Long requesterAllowedToView = getManageRole(cellValue);
				if(requesterAllowedToView == null) {
					throw new SDPAPIException("sdp.admin.user.requesterallowedtoview", 4001, "requester_allowed_to_view");
				}
				input_data.put("requester_allowed_to_view", requesterAllowedToView);
			}
		}
		if ((mappings.containsKey("reporting_to_email") || mappings.containsKey("reporting_to")) ) {
			// Either column may be unmapped; a null value drops that condition from the lookup, so
			// the user is matched on whatever is present.
			String reportingToName = mappings.containsKey("reporting_to") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("reporting_to"), rowData) : null;
			String reportingToEmail = mappings.containsKey("reporting_to_email") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("reporting_to_email"), rowData) : null;
			Long reportingToUserId = getUserIdForEmailIdName(reportingToEmail, reportingToName);
			if(reportingToUserId != null) {
				input_data.put("reporting_to", new JSONObject().put("id", reportingToUserId));
			}
		}
		
		if (mappings.containsKey("site") || mappings.containsKey("department")) {
			String departmentName = mappings.containsKey("department") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("department"), rowData) : null;
			// Without a mapped site column, the department is looked up under the default site's
			// name.
			String siteName = mappings.containsKey("site") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("site"), rowData) : ServiceDeskUtil.getInstance().getDefaultSiteName();
			// inputFromClient comes from the parent agent and must carry
			// addReferEntityIfNotExists, because getBoolean throws when the key is absent.
			Long departmentId = getDepartmentId(departmentName, siteName, inputFromClient.getBoolean("addReferEntityIfNotExists"));
			if(departmentId != null) {
				input_data.put("department", new JSONObject().put("id", departmentId));
			}
		}
		// The site value only serves to locate the department, so it is stripped from the user
		// payload whether or not a department was set.
		input_data.remove("site");

		return input_data;
	}
    
	private Boolean isValidEmail(String email) {
		Boolean toReturn = false;
		if(email != null && email.contains("@") && email.contains(".")) {
			Long atTheRateCount = email.codePoints().filter(ch -> ch == '@').count();
			if(atTheRateCount > 1) {
				return toReturn;
			}
			String subString = email.substring(email.indexOf("@"), email.length());
			if(subString.contains(".")) {
				toReturn = true;
			}
		}
		return toReturn;
	}
	
	/**
	 * Looks up the department by name within the named site and reactivates it if it is marked
	 * deleted. If none exists and creation is allowed, it resolves or creates the site, retries
	 * the lookup by site id under the given or default name, and finally adds a new department.
	 * Returns null when nothing is found and creation is off, or when reactivation fails.
	 */
	private Long getDepartmentId(String deptName, String siteName, boolean addReferEntity) throws Exception {
		Long deptId = null;
		Long siteId = null;

		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "name");
		searchCriteria.put("condition", "is");
		searchCriteria.put("value", deptName);
		searchCriteria.put("logical_operator", "and");
		searchCriteria.put("children", new JSONArray().put(new JSONObject().put("field", "site.name").put("condition", "is").put("value", siteName).put("logical_operator", "and")));
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray().put("id").put("deleted"));
		
		APIRequest department = SDPAPIUtil.invokeListAPICall(
				"department", 
				new JSONObject().put("list_info", listInfo), 
				null, 
				null,
				null, 
				ServiceDeskUtil.getInstance().getUserId(), 
				false, 
				false, 
				null, 
				null, 
				null, 
				false
				);
		
		// Only the first match is used if several departments share the name and site.
		if(SDPAPIUtil.isAPICallSuccessfull(department) && ((JSONObject[]) department.result.er.getData()).length > 0) {
			deptId = ((JSONObject[]) department.result.er.getData())[0].getLong("id");
			Boolean isInactiveDepartment = ((JSONObject[]) department.result.er.getData())[0].getBoolean("deleted");
			// A soft-deleted department is restored rather than duplicated; if the restore call
			// fails, null is returned and the row gets no department.
			if(isInactiveDepartment) {
				JSONObject inputJSONForUpdate = new JSONObject();
				inputJSONForUpdate.put("deleted", false);
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("department", deptId, null,
						inputJSONForUpdate, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
				
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					return null;
				}
			}
		}
		if(deptId == null && addReferEntity) {
			siteId = getSiteId(siteName);
			// A null or empty name falls back to "General", so every user created with creation on
			// lands in some department.
			if(deptName == null || (deptName != null && "".equals(deptName))) {
				deptName = "General";
			}
			// This second search keys on the resolved site id rather than the name, so it also
			// covers a site that was just created or the default site.
			deptId = updateAndGetDepartmentId(deptName, siteId);

			if(deptId == null) {
				JSONObject inputJSONForAdd = new JSONObject();
				inputJSONForAdd.put("name", deptName);
				inputJSONForAdd.put("description", "Department created from user import");
				inputJSONForAdd.put("site", new JSONObject().put("id", siteId));
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("department", null, inputJSONForAdd,
						ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
				
				// The response is read before the success check; the id is taken only when the add
				// succeeded.
				JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
				if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					// optLong yields 0 rather than null if the response lacks an id.
					deptId = response.getJSONObject("department").optLong("id");
				}
			}
		}
		
		return deptId;
	}

	/**
	 * Mirrors the first department search in getDepartmentId but filters on site id, including the
	 * same reactivation of deleted matches.
	 */
	private Long updateAndGetDepartmentId(String deptName, Long siteId) throws Exception {
		Long deptId = null;
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "name");
		searchCriteria.put("condition", "is");
		searchCriteria.put("value", deptName);
		searchCriteria.put("logical_operator", "and");
		if(siteId != null) {
			searchCriteria.put("children", new JSONArray().put(new JSONObject().put("field", "site.id").put("condition", "is").put("value", siteId).put("logical_operator", "and")));
		}
		else {
			// With no site id, the condition matches departments whose site is unset.
			searchCriteria.put("children", new JSONArray().put(new JSONObject().put("field", "site").put("condition", "is").put("value", JSONObject.NULL).put("logical_operator", "and")));
		}
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray().put("id").put("deleted"));
		
		APIRequest department = SDPAPIUtil.invokeListAPICall(
				"department", 
				new JSONObject().put("list_info", listInfo), 
				null, 
				null,
				null, 
				ServiceDeskUtil.getInstance().getUserId(), 
				false, 
				false, 
				null, 
				null, 
				null, 
				false
				);
		
		if(SDPAPIUtil.isAPICallSuccessfull(department) && ((JSONObject[]) department.result.er.getData()).length > 0) {
			deptId = ((JSONObject[]) department.result.er.getData())[0].getLong("id");
			Boolean isInactiveDepartment = ((JSONObject[]) department.result.er.getData())[0].getBoolean("deleted");
			if(isInactiveDepartment) {
				JSONObject inputJSONForUpdate = new JSONObject();
				inputJSONForUpdate.put("deleted", false);
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("department", deptId, null,
						inputJSONForUpdate, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
				
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					return null;
				}
			}
		}
		return deptId;
	}

	/**
	 * A null name skips the lookup entirely. Otherwise the first site with that name is used, and
	 * a new site is added if none matches. Whenever the result is still null, the default site id
	 * is returned, so callers normally get a non-null value.
	 */
	private Long getSiteId(String siteName) throws Exception {
		Long siteId = null;
		
		if(siteName != null) {
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "name");
			searchCriteria.put("condition", "is");
			searchCriteria.put("value", siteName);
			searchCriteria.put("logical_operator", "and");
			
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("fields_required", new JSONArray().put("id"));

			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(
					"site", 
					new JSONObject().put("list_info", listInfo), 
					null, 
					null,
					null, 
					ServiceDeskUtil.getInstance().getUserId(), 
					false, 
					false, 
					null, 
					null, 
					null, 
					false
					);
			
			if(SDPAPIUtil.isAPICallSuccessfull(apiRequest) && ((JSONObject[]) apiRequest.result.er.getData()).length > 0) {
				siteId = ((JSONObject[]) apiRequest.result.er.getData())[0].getLong("id");
			}

			if(siteId == null) {
				siteId = addSite(siteName);
			}
		}		
		return siteId != null ? siteId : ServiceDeskUtil.getInstance().getDefaultSiteId();
	}

	/**
	 * Creates a site with a fixed description and returns its id, or null when the add call fails.
	 */
	private Long addSite(String siteName) throws Exception {
		Long siteId = null;
		JSONObject inputData = new JSONObject();
		inputData.put("name", siteName);
		inputData.put("description", "Site created from user import");
		
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("site", 
				null, inputData,
				ServiceDeskUtil.getInstance().getUserId(), 
				false, 
				false, 
				false, 
				false, 
				null, 
				true, 
				true, 
				true
				);
		JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			siteId = response.getJSONObject("site").optLong("id");
			
		}
		return siteId;
	}
	
	/**
	 * Finds an active user, optionally matching first name and an email held either as the primary
	 * contact email or in the requester email list. Returns the first user found, or null.
	 */
	private Long getUserIdForEmailIdName(String emailId, String first_name) throws Exception{
		Long toReturnId = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
		selectQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		selectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
				new String[] { "CONTACTINFO_ID" }, 1));
		selectQuery.addJoin(new Join("AaaUser", "RequesterEMailIDs", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));

		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		// When both arguments are null, only the active-status condition remains and the first
		// active user is returned.
		if(first_name != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), first_name, 0 , false));
		}
		if (emailId != null) {
			Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false);
			emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false));
			criteria = criteria.and(emailCriteria);
		}
		selectQuery.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
		
		if(dObj != null && dObj.containsTable("AaaUser")) {
			// With several matches, the first row decides the id.
			Row row = dObj.getFirstRow("AaaUser");
			toReturnId = (Long)row.get("USER_ID");
		}
		return toReturnId;
	}
	
    
    private JSONArray eliminateDuplicateMailids(String secMailIds) {
    	HashSet<String> mailIds = new HashSet<String> ();
		String[] secMailIdsArray = secMailIds.split(",");
		for(String mailId : secMailIdsArray) {
			mailIds.add(mailId.trim());
		}
		return new JSONArray(mailIds);
    }
    
    /**
     * Only these exact, case-sensitive labels are accepted; anything else returns null, which the
     * caller treats as an error.
     */
    private Long getManageRole(String role) {
    	switch (role) {
		case "Only their own requests":
			return 0L;
			
		case "All their Department requests":
			return 1L;
			
		case "All their Site requests":
			return 2L;
			
		case "All requests":
			return 4L;
		default:
			return null;
		}
    }
    
    /**
     * Matches an imported row to an existing user in up to three steps: login name plus domain
     * name, then the email address, then login name with no domain. Each failure is logged and the
     * next step is tried; the result is null if none matches.
     */
    @Override
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
    	Long userId = null;
    	Long accountID = null;
    	// login_name is read outside any try block, so a row without it fails here with an
    	// exception.
    	String loginName = inputJSON.getString("login_name");
		boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		try {
			Long domainId = (inputJSON.has("domain") && !inputJSON.isNull("domain")) ? inputJSON.getJSONObject("domain").getLong("id") : null;
			String domainName = domainId != null ? SDPAPIUtil.getRefEntityPartialData(Entity.getByName("domain"), domainId).getString("name") : null;
			// The thread-local flag is forced on only around the lookup and restored in finally,
			// so the caller's value survives even when the lookup throws.
			MDHThreadLocal.setAIAgentEnabled(true);
			userId = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, domainName, null);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching user id ", e);
			e.printStackTrace();
		}
		finally {
			MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
		}
		if (userId == null) {
			String emailAddress = inputJSON.has("email_id") ? inputJSON.getString("email_id") : null;
			try {
				if (emailAddress != null && !emailAddress.trim().isEmpty()) {
					// accountID is never assigned, so getUserSelectQuery always skips its
					// account-scoped joins on this path.
					userId = getUserId(emailAddress, accountID);
				}
				if (userId == null) {
					MDHThreadLocal.setAIAgentEnabled(true);
					// Last resort: login name alone, ignoring the domain taken from the row.
					userId = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, null, accountID);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching user id ", e);
			} finally {
				MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
			}
		}
    	return userId;
    }
    /**
     * Returns the first user whose primary contact email matches, or null when none does.
     */
    private Long getUserId(String emailId, Long accID) throws Exception {
		Long userId = null;
		SelectQueryImpl sql = getUserSelectQuery(emailId, accID);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		if (dObj.containsTable("AaaUser")) {
			Row aaaUserRow = dObj.getFirstRow("AaaUser");
			userId = (Long) aaaUserRow.get("USER_ID");
		}
		return userId;
	}
	private SelectQueryImpl getUserSelectQuery(String emailId, Long accID) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, 1));
		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
				new String[] { "CONTACTINFO_ID" }, 1));

		Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false);
		// Under an MSP license with an account id, matches are further limited to users whose
		// department's site is mapped to that account.
		if (ServiceDeskUtil.isMSPLicense() && accID != null) {
			sql.addJoin(new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" },
					new String[] { "USERID" }, 2));
			sql.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" },
					new String[] { "DEPTID" }, 2));
			sql.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" },
					new String[] { "SITEID" }, 2));
			emailCriteria = emailCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accID, 0));
		}
		sql.setCriteria(emailCriteria);
		sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
		return sql;
	}

	@Override
	public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
		// Mandatory fields are removed from the general set so each field appears in one group
		// only. User-defined field holders are taken out and their inner fields grouped by type.
		// The result carries three keys: moduleFields, mandatoryFields and udf_fields.
		JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
		JSONObject mandatoryFields = getMandatoryFieldsFromInput(fields, entityName);
		Iterator mandatoryFieldsItr = mandatoryFields.keys();
		while (mandatoryFieldsItr.hasNext()) {
			fields.remove((String)mandatoryFieldsItr.next());
		}
		// The holder fields are still present here, but getFieldsCategoryWise drops any name
		// without a category, so they do not appear in moduleFields.
		JSONObject moduleFieldsCategoryWise = getFieldsCategoryWise(fields);
		JSONObject mandatoryFieldsCategoryWise = getFieldsCategoryWise(mandatoryFields);
		List<Field> udfHolderList = EntityFields.getUDFHolderFields(Entity.getByName(entityName));
		JSONObject udfFieldsTypeWise = new JSONObject();
		for(Field udfHolder : udfHolderList) {
			if(udfHolder != null) {
				try {
					// A holder missing from the field set makes getJSONObject throw, and the
					// import field listing then fails as a RuntimeException.
					JSONObject udfFields = fields.getJSONObject(udfHolder.getName()).getJSONObject("fields");
					fields.remove(udfHolder.getName());
					udfFieldsTypeWise = getFieldsTypeWise(udfFields, entityName, "udf_fields", udfFieldsTypeWise);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		JSONObject toReturn = new JSONObject();
		toReturn.put("moduleFields", moduleFieldsCategoryWise);
		toReturn.put("mandatoryFields", mandatoryFieldsCategoryWise);
		toReturn.put("udf_fields",udfFieldsTypeWise);
		return toReturn;
	}
	/**
	 * Groups fields under the category from getFieldCategory; for example "phone" lands in
	 * contactInfo, and fields with no category are left out.
	 */
	private JSONObject getFieldsCategoryWise(JSONObject fields) {
		JSONObject fieldsCategoryWise = new JSONObject();
		Iterator fieldKeys = fields.keys();

		while (fieldKeys.hasNext()) {
			String fieldName = (String) fieldKeys.next();
			JSONObject field = fields.getJSONObject(fieldName);
			String fieldCategory = getFieldCategory(fieldName);

			if (fieldCategory != null) {
				JSONObject jsonObj = null;
				if (fieldsCategoryWise.optJSONObject(fieldCategory) == null) {
					jsonObj = new JSONObject();
				} else {
					jsonObj = fieldsCategoryWise.getJSONObject(fieldCategory);
				}
				jsonObj.put(fieldName, field);
				fieldsCategoryWise.put(fieldCategory, jsonObj);
			}
		}
		return fieldsCategoryWise;
	}

	/**
	 * Returns null for any field name not listed, which excludes that field from the category
	 * grouping.
	 */
	protected String getFieldCategory(String fieldName) {
		String fieldCategory = null;
		switch(fieldName) {
			case "name":
			case "first_name":
			case "middle_name":
			case "last_name":
			case "employee_id":
			case "description":
			case "is_vipuser":
			case "requester_allowed_to_view":
				fieldCategory = "personalDetails";
				break;
			case "email_id":
			case "phone":
			case "mobile":
			case "sms_mail_id":
			case "secondary_emailids":
				fieldCategory = "contactInfo";
				break;
			case "department":
			case "jobtitle":
			case "reporting_to":
			case "reporting_to_email":
			case "site":
				fieldCategory = "departmentDetails";
				break;
			case "login_name":
			case "password":
			case "domain":
				fieldCategory = "selfservice";
				break;
		}
		return fieldCategory;
	}
	@Override
	public String getMappingUrl() {
		return "/import/UserMapFields.jsp";
	}
	@Override
	public String getUrlToUploadFile(String module, String entity) {
		// Returns the entity name to upload against, orguser under MDH and user otherwise.
		return  MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
	}
	
	@Override
	public Boolean isRetrospectiveImport() {
		return true;
	}
	@Override
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue,Field field, String reqPath)throws Exception {
		// user-defined pick list values are put in as they are
		if(cellValue != null && field.getName().contains("udf_pick")) {
			inputJSON.put(field.getName(), cellValue);
		}else{
			super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
		}
	}
}
