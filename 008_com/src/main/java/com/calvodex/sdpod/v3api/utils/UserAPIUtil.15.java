package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {

	private static Logger logger;

	/**
	 * Adds a backlog row only when the user has none yet. The row joins the caller's DataObject,
	 * so it is saved together with the caller's own rows.
	 */
	public void addUserToDCBacklog(DataObject dObj) throws Exception {
		if (dObj.containsTable("PortalUsers")) {
			Long userId = (Long) dObj.getFirstValue("PortalUsers", "USERID");
			DataObject infoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDPDCTechnicianSyncBacklog",
					new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userId, QueryConstants.EQUAL));
			if (infoDO != null & !infoDO.containsTable("SDPDCTechnicianSyncBacklog")) {
				Row backlogRow = new Row("SDPDCTechnicianSyncBacklog");
				backlogRow.set("USERID", userId);
				backlogRow.set("OPERATION", "DUMMY");
				dObj.addRow(backlogRow);
			}
		}
	}


	/**
	 * Same check as above, but the backlog row is written at once in its own DataObject.
	 */
	public void addUserToDCBacklog(Long userId) throws Exception {
		DataObject infoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SDPDCTechnicianSyncBacklog",
				new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userId, QueryConstants.EQUAL));
		if (infoDO != null & !infoDO.containsTable("SDPDCTechnicianSyncBacklog")) {
			DataObject updBacklogDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
			Row backlogRow = new Row("SDPDCTechnicianSyncBacklog");
			backlogRow.set("USERID", userId);
			backlogRow.set("OPERATION", "DUMMY");
			updBacklogDO.addRow(backlogRow);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(updBacklogDO);
		}
	}

	/**
	 * Other password algorithms pass no hash or salt. Algorithm code "1" means MD5 and "2" means
	 * bcrypt. inputJSON must be a UserBean because of the cast below.
	 */
	private void convertUserDetailsToProps(Properties props, DataObject userDO, EntityBeanObject inputJSON)
			throws Exception {
		Row aaaUserRow = null;
		Long techID = null;
		String userName = null;
		Object domainName = null;

		if (userDO.containsTable("AaaUser")) {
			aaaUserRow = userDO.getRow("AaaUser");
			techID = (Long) aaaUserRow.get("USER_ID");
		}

		props.put("userID", techID);
		props.put("userName", inputJSON.optString("login_name"));

		JSONObject domainObj = inputJSON.optJSONObject("domain");
		if (domainObj != null) {
			props.put("userDomain", domainObj.optString("name"));
		} else {
			props.put("userDomain", "");
		}

		Row aaaPassRow = userDO.getFirstRow("AaaPassword");
		if (aaaPassRow != null && aaaPassRow.get("PASSWORD") != null) {
			// pass the stored password hash, salt and algorithm along
			if ("bcrypt".equals(aaaPassRow.get("ALGORITHM")) || "MD5".equals(aaaPassRow.get("ALGORITHM"))) {
				props.put("bpassword", aaaPassRow.get("PASSWORD"));
				props.put("bsalt", aaaPassRow.get("SALT"));
				if ("MD5".equals(aaaPassRow.get("ALGORITHM"))) {
					props.put("algorithm", "1");
				} else {
					props.put("algorithm", "2");
				}
			}
		}
		props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		props.put("email", inputJSON.opt("email_id"));
		props.put("phNumber", inputJSON.opt("phone"));
		UserBean bean = (UserBean) inputJSON;
		Boolean isEnabledDCLogin = bean.getEnableDCLogin();
		// A role is sent only when DC login is enabled. Otherwise the user is flagged hidden.
		if (isEnabledDCLogin) {
			props.put("role", bean.getDCRole()); // No I18N
		} else {
			props.put("isHiddenUser", "true"); // No I18N
		}

	}

	/**
	 * Sends the login's id, name and domain to the bridge as a "delete" operation.
	 */
	private void updateDeleteUserToDC(Row aaaLogInRow) throws Exception {
		Properties props = new Properties();
		props.put("userID", aaaLogInRow.get("USER_ID"));
		props.put("userName", aaaLogInRow.get("NAME"));
		props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
				.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
		sdpBridge.updateSDPUserToDC("delete", props); // No I18N
	}

	/**
	 * With moveAssetsAlso, the AssetUtil path runs only when MDH is not set up. Without it, only
	 * ResourceOwner rows for this user are re-pointed. A null deptId also removes the user's
	 * UserDepartment rows.
	 */
	public void updateDeptForUsers(Long userId, Long deptId, boolean moveAssetsAlso, DataObject dObj, Long oldDeptID)
			throws Exception {
		if (moveAssetsAlso) {
			if (!MDHSettings.getInstance().isMDHSetup()) {
				updateDeptForUser(oldDeptID, userId, deptId);
			}
		} else {
			Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId,
					QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("ResourceOwner"); // No I18N
			updateQuery.setCriteria(criteria);
			if (deptId != null) {
				updateQuery.setUpdateColumn("DEPTID", new Long(deptId)); // No I18N
			} else {
				updateQuery.setUpdateColumn("DEPTID", null); // No I18N
			}
			MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
		}
		if (deptId == null) {
			// Deletes department for users
			ResourcesUtil.getInstance()
					.delete(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		}
	}
	
	public void updateDeptForUser(Long oldDeptId, Long userId, Long deptId) throws Exception {
		AssetUtil.getInstance().updateDepartmentForUsers(userId, deptId, oldDeptId);
	}
	
	/**
	 * Precedence: list_info filter_by.id, then the metainfo template id, then citype_id from the
	 * input. The edited "User" CI type is used when none of these is given.
	 */
	public Long getCITypeID(APIRequest apiRequest) throws Exception {

		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		Long ciTypeID = null;
		JSONObject listInfo = null;
		if (apiRequest.inputData!=null && apiRequest.inputData.listInfoObj!=null) {
			listInfo = apiRequest.inputData.listInfoObj.getListInfo();
		}
		if (listInfo !=null && listInfo.has("filter_by") && listInfo.getJSONObject("filter_by").has("id")) {
			ciTypeID = listInfo.getJSONObject("filter_by").getLong("id");
		} else if ("metainfo".equals(apiRequest.convenienceOperationName)) {
			JSONObject jObj = apiRequest.inputData.getInputJSON();
			if (jObj != null && jObj.has("template")) {
				ciTypeID = jObj.getJSONObject("template").getLong("id");
			}
		} else if (inputJSON != null && inputJSON.has("citype_id")) {
			ciTypeID = inputJSON.getLong("citype_id");
		}
		
		if (ciTypeID == null) {
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
		}
		return ciTypeID;
	}
	
	private DataObject getCIDOForUser(Long userID) throws Exception {
		Long ciid = CMDBUtil.getInstance().getCIIDForUser(userID);
		DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("CI",new Criteria(new Column("CI","CIID"),ciid,QueryConstants.EQUAL));
		return dObj;
	}
	
	/**
	 * Uses the bean id and falls back to the "id" key. Each returned field group overwrites any
	 * key of the same name in outputJSON.
	 */
	public void getCIAttributesData(EntityBeanObject outputJSON, Long ciTypeID) throws Exception {
		Long userID = outputJSON.getId();
		if (userID==null) {
			userID = outputJSON.getLong("id");
		}
		ArrayList userList = new ArrayList();
		userList.add(userID);
		JSONObject jObj = getCIAttributeDataArray(userList, ciTypeID,APIContext.getLoggedInUserId(),false,null);
		if (jObj.has(userID.toString())) {
			jObj = jObj.getJSONObject(userID.toString());
			Iterator itr = jObj.keys();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				outputJSON.put(key, jObj.get(key));
			}
		}
	}
	
	/**
	 * Only rows whose id has CI data are changed. The fields_required entry in list_info, when
	 * present, limits which attributes are read.
	 */
	public void getAllCIAttributesData(APIRequest apiRequest, JSONArray toReturn, Long ciTypeID) throws Exception {

		ArrayList array = new ArrayList();
		for (int i=0;i<toReturn.length();i++) {
			JSONObject jObj = toReturn.getJSONObject(i);
			array.add(jObj.get("id"));
		}
		JSONObject fields_required = apiRequest.inputData.getListInfoJSON();
		ArrayList fieldRequired = null;
		if (fields_required != null && fields_required.has("fields_required")) {
			fieldRequired = convertJSONArrayToList(fields_required.getJSONArray("fields_required"));
		}
		JSONObject attrObj = getCIAttributeDataArray(array, ciTypeID,apiRequest.userId,false,fieldRequired);
		for (int i=0;i<toReturn.length();i++) {
			JSONObject jObj = toReturn.getJSONObject(i);
			String id = jObj.get("id").toString();
			if (attrObj.has(id)) {
				JSONObject temp = attrObj.getJSONObject(id);
				Iterator itr = temp.keys();
				while (itr.hasNext()) {
					String key = (String)itr.next();
					// getJSONObject fits here because non-meta results hold one object per group.
					jObj.put(key, temp.getJSONObject(key));
				}
				toReturn.put(i, jObj);
			}
		}
	}
	
	
	/**
	 * Returns an object keyed by user id string. For meta calls each value is an array of
	 * attribute descriptors. Otherwise each value maps a ci_..._fields group to API key/value
	 * pairs. If the CI type has no attributes, the result is empty.
	 */
	private JSONObject getCIAttributeDataArray(ArrayList userIDs, Long ciTypeID, Long loggedInUserID, Boolean isMetaCall, ArrayList fieldRequiredList) throws Exception {
		
		Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
		DataObject ciTypeAttributesDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
		SelectQuery sql = getSelectQueryForCIAttributes(ciTypeAttributesDo);
		// Only users linked to a CI are fetched. Users without a CIID get no fields.
		Criteria cri = new Criteria(Column.getColumn("SDUser", "USERID"), userIDs.toArray(), QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "CIID"), null, QueryConstants.NOT_EQUAL));
		sql.setCriteria(cri);
		logger.log(Level.INFO, "The sql query is  : ", RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject ciInfo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		JSONObject toReturn = new JSONObject();
		if(ciTypeAttributesDo != null && !ciTypeAttributesDo.isEmpty()){
			for (int i=0;i<userIDs.size();i++) {
				Row sduserRow = ciInfo.getRow("PortalUsers",new Criteria(Column.getColumn("PortalUsers", "USERID"),userIDs.get(i),QueryConstants.EQUAL));
				JSONArray jArray = new JSONArray();
				JSONObject valObj = new JSONObject();
				Boolean isFieldUpdated = false;
				if ((sduserRow!=null) && sduserRow.get("CIID") != null) {
					Long ciid = (Long) sduserRow.get("CIID");
					// Only non-attachment attributes stored in ATTRIBUTE_* columns or in IMPACTID
					// are returned.
					Criteria cr1 = new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"), Boolean.FALSE, QueryConstants.EQUAL);
					Criteria cri2 = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), "ATTRIBUTE_*", QueryConstants.LIKE);
					cri2 = cri2.or(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), "IMPACTID", QueryConstants.EQUAL));
					cr1 = cr1.and(cri2);
					Iterator itr = ciTypeAttributesDo.getRows("Attributes",cr1);
					String citypeDefaultTableName = null;
					while(itr.hasNext()) {
						JSONObject jObj = new JSONObject();
						Row row = (Row) itr.next();

						// When an attribute has no CITypeAttribute row, citypeDefaultTableName
						// keeps the value from the previous attribute in this loop.
						Row ciTypeAttrRow = ciTypeAttributesDo.getRow("CITypeAttribute",new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"),row.get("ATTRIBUTEID"),QueryConstants.EQUAL));
						if(ciTypeAttrRow != null) {
							Long ciAttrTypeId = (Long) ciTypeAttrRow.get("CITYPEID");
							Row ciTypeRow = ciTypeAttributesDo.getRow("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"),ciAttrTypeId,QueryConstants.EQUAL));
							citypeDefaultTableName = (String) ciTypeRow.get("TABLENAME");
							jObj.put("index", ciTypeAttrRow.get("ATTRIBUTE_INDEX")); // No I18N
						}
						jObj.put("name", row.get("ATTRIBUTE")); // No I18N
						String udfGroupName = citypeDefaultTableName; // No I18N
						if ("BaseElement".equals(udfGroupName)) { // No I18N
							udfGroupName = "default"; // No I18N
						}else if ("People".equals(udfGroupName)) { // No I18N
							udfGroupName = "user"; // No I18N
						}
						// Group names are derived from the table: "People" becomes
						// "ci_user_fields", "BaseElement" becomes "ci_default_fields", and any
						// other table is used as-is in lower case.
						udfGroupName = "ci_"+udfGroupName.toLowerCase()+"_fields"; // No I18N
						Object valueObj = null;
						String apiKeyName = null;
						if (ciInfo.containsTable(citypeDefaultTableName)) {
							Row ciRow = ciInfo.getRow(citypeDefaultTableName,new Criteria(Column.getColumn(citypeDefaultTableName, "CIID"),ciid,QueryConstants.EQUAL));
							String dataType = (String)ciTypeAttributesDo.getValue("Datatype" , "DATATYPE", new Criteria(Column.getColumn("Datatype","DATATYPEID"), (Integer) row.get("DATATYPEID"), QueryConstants.EQUAL));
							String columnName = row.get("COLUMNNAME").toString(); // No I18N
							jObj.put("columnName", columnName); // No I18N
							jObj.put("field_type", row.get("TYPEOFFIELD")); // No I18N
							apiKeyName = getAPIKeyName(dataType, row.get("TYPEOFFIELD").toString(), (Long)row.get("ATTRIBUTEID"), row.get("SOURCEFIELDID")); // No I18N
							// The filter key is the raw CI type table name in lower case plus
							// "_fields." plus the API key, e.g. "people_fields.udf_sline_12". It
							// is not the ci_..._fields group name. An attribute skipped here
							// leaves isFieldUpdated untouched.
							if (fieldRequiredList != null &&  !fieldRequiredList.contains(citypeDefaultTableName.toLowerCase()+"_fields."+apiKeyName)) {
								continue;
							}
							isFieldUpdated = true;
							if(ciRow != null && ciRow.get((String)row.get("COLUMNNAME"))!= null){
								valueObj = ciRow.get((String)row.get("COLUMNNAME"));
								if(row.get("SOURCEFIELDID") != null) {
									dataType = "pick list"; // No I18N
									Criteria cr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), QueryConstants.EQUAL);
									Row sourcefieldRow = ciTypeAttributesDo.getRow("SourceFields", cr);
									String srcTableName = (String) sourcefieldRow.get("TABLENAME");
									String srcColumnName =(String) sourcefieldRow.get("COLUMNNAME");
									// The source row is looked up under the alias
									// table_COLUMNNAME, e.g. "DepartmentDefinition_ATTRIBUTE_3".
									// If ciInfo has no such table, the raw stored id is returned
									// instead of an id/name object.
									String tableAlias = srcTableName+"_"+row.get("COLUMNNAME");
									if (ciInfo.containsTable(tableAlias)) {
										String criColumn = null;
										// The alias is matched by source table name to pick the
										// key column that valueObj is compared against.
										if (tableAlias.contains("SDOrganization")) {
											criColumn = "ORG_ID"; // No I18N
										} else if (tableAlias.contains("DepartmentDefinition")) { // No I18N
											criColumn = "DEPTID"; // No I18N
										} else if (tableAlias.contains("RegionDefinition")) { // No I18N
											criColumn = "REGIONID"; // No I18N
										} else if (tableAlias.contains("AaaUser")) { // No I18N
											criColumn = "USER_ID"; // No I18N
										} else if (tableAlias.contains("ImpactDefinition")) {
											criColumn = "IMPACTID"; // No I18N
										}
										Row row1 = ciInfo.getRow(tableAlias,new Criteria(Column.getColumn(tableAlias, criColumn),valueObj,QueryConstants.EQUAL));
										JSONObject srcObj = new JSONObject();
										srcObj.put("id", valueObj); // No I18N
										srcObj.put("name", row1.get(srcColumnName)); // No I18N
										if (tableAlias.contains("DepartmentDefinition")) {
											//Add Site Details here
											Object siteID = row1.get("SITEID");
											if (siteID != null) {
												JSONObject json = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("site"), Long.valueOf(siteID.toString()));
												srcObj.put("site", json);
											} else {
												srcObj.put("site", JSONObject.NULL);
											}
										}
										valueObj = srcObj;		
									}
								}
								if((dataType != null) && dataType.equals("DateTime")) {
									valueObj = SDPAPIUtil.getDateTimeObject(valueObj);
								} else if ((dataType != null) && dataType.equals("Boolean")) {
									// Boolean values are sent as the strings "true" or "false".
									// Any stored value other than "true" becomes "false".
									if(valueObj != null && valueObj.toString().equals("true")){ //true in string format taken into consideration 								
										valueObj = "true"; // No I18N
									}else{ 
										valueObj = "false"; // No I18N
									}
								}
							} else {
								valueObj =  JSONObject.NULL;
							}
						} 
						JSONObject temp = null;
						if (valObj.has(udfGroupName)) {
							temp = valObj.getJSONObject(udfGroupName);
						} else {
							temp = new JSONObject();
						}
						temp.put(apiKeyName, valueObj); //No I18N
						valObj.put(udfGroupName, temp);
						if (isMetaCall) {
							jArray.put(jObj); 
						}
					}
				}
					// For meta calls every requested user gets an array, even one with no CI.
					// Otherwise a user appears only when at least one attribute passed the field
					// filter.
					if (isMetaCall) {
						toReturn.put(userIDs.get(i).toString(), jArray);	
					} else if (isFieldUpdated) {
							// Empty groups for every parent CI type are added only when no field
							// filter was given.
							if(fieldRequiredList==null){
								updateMissingCITypeAttribute(valObj, parentTypeIdVec);
							}

						toReturn.put(userIDs.get(i).toString(), valObj);
					}
				}
			}
		return toReturn;
		}
	
	/**
	 * Adds an empty group object for each CI type id that has none yet. Groups that already exist
	 * are kept unchanged.
	 */
	private void updateMissingCITypeAttribute(JSONObject valObj, Vector ciTypeIDs) throws Exception {
		for (int i =0;i<ciTypeIDs.size();i++) {
			String tableName = CMDBUtil.getInstance().getCITypeTableName((Long)ciTypeIDs.get(i));
			if ("BaseElement".equals(tableName)) { // No I18N
				tableName = "default"; // No I18N
			}
			tableName = "ci_"+tableName.toLowerCase()+"_fields"; // No I18N
			if (!valObj.has(tableName)) {
				 valObj.put(tableName, new JSONObject());
			}
		}
	}
	
	/**
	 * Builds the API key from data type, field type and attribute id. For example, a DateTime
	 * single-line attribute 42 gives "udf_date_42". A pick list with a source field gets
	 * "udf_pickref_" and one without gets "udf_pick_". Other combinations return null.
	 */
	private String getAPIKeyName(String dataType, String typeOfFieldId, Long attributeID, Object sourceFieldID) {
		String toReturn = null;
		if ("DateTime".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_date_"+attributeID;
		} else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId) && sourceFieldID == null) {
			toReturn = "udf_pick_"+attributeID;
		} else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId) && sourceFieldID != null) {
			toReturn = "udf_pickref_"+attributeID;
		}  else if ("String".equals(dataType) && "multi-line".equals(typeOfFieldId)) {
			toReturn = "udf_mline_"+attributeID;
		}  else if ("Long".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_long_"+attributeID;
		}  else if ("String".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_sline_"+attributeID;
		}
		return toReturn;
	}

	/**
	 * Unlike getAPIKeyName, pick lists are not split by source field here.
	 */
	private String getDisplayType(String dataType, String fieldType) {
		String toReturn = null;
		if ("DateTime".equals(dataType) && "single-line".equals(fieldType)) {
			toReturn = "Date/Time Field";
		} else if ("String".equals(dataType) && "pick-list".equals(fieldType)) {
			toReturn = "Pick List";
		} else if ("String".equals(dataType) && "multi-line".equals(fieldType)) {
			toReturn = "Multi Line";
		}  else if ("Long".equals(dataType) && "single-line".equals(fieldType)) {
			toReturn = "Numeric";
		}  else if ("String".equals(dataType) && "single-line".equals(fieldType)) {
			toReturn = "Single Line";
		}
		return toReturn;
	}
}
