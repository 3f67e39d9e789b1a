package com.calvodex.sdpod.v3api.utils;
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {
	/*
	 * Methods which helps in CIAttributes Get operations
	 */
	
	private SelectQuery getSelectQueryForCIAttributes(DataObject ciTypeAttributesDo) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		
		Join join = new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1);
	    sql.addJoin(join);
	    
	    join = new Join("PortalUsers","CI",new String[]{"CIID"},new String[]{"CIID"},1);
	    sql.addJoin(join);
	    sql.addSelectColumn(Column.getColumn("CI", "CIID"));
	    
	    if(ciTypeAttributesDo != null){
		    Iterator ciTypeitr = ciTypeAttributesDo.getRows("CIType");
		    while(ciTypeitr.hasNext()){
		    	
		    	Row ciTypeRow = (Row) ciTypeitr.next();
		    	
		    	// CI types without a table add no join and no columns.
		    	if(ciTypeRow.get("TABLENAME") != null){
		    		String tableName = (String)ciTypeRow.get("TABLENAME");
		    		String[] ciid = {"CIID"};
		    		join = new Join("CI",tableName,ciid, ciid, 1);
		            sql.addJoin(join);
		            sql.addSelectColumn(Column.getColumn(tableName, "*"));
		    		
		    		Criteria commonFieldsCri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"),ciTypeRow.get("TYPEID"),0);
		    		
		    		Iterator ciTypeAttrItr = ciTypeAttributesDo.getRows("CITypeAttribute", commonFieldsCri);
		    		while(ciTypeAttrItr.hasNext()){
		    			Row ciTypeAttrRow = (Row) ciTypeAttrItr.next();
		    			
		    			commonFieldsCri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),ciTypeAttrRow.get("ATTRIBUTEID"),0);
		    			
		    			// Only attributes that have both a column and a source field need a
		    			// reference join.
		    			commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"),null,1));
		    			commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,1));
		    			
		    			Row attributesRow = ciTypeAttributesDo.getRow("Attributes", commonFieldsCri);
				    	
		    			if(attributesRow != null) {
		    				String columnName = (String)attributesRow.get("COLUMNNAME");
		    		    	Long srcFieldId = (Long)attributesRow.get("SOURCEFIELDID");
		    		        	
		    		    	Criteria tableNameCri = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),srcFieldId,0);
		    		    	String srcTableName = (String)ciTypeAttributesDo.getValue("SourceFields","TABLENAME",tableNameCri);
		    			
		    		    	String[] baseColumn = {columnName};
		    		    	String[] refColumn = null;
		    		    	String refTableAlias = null;
		    		    	
		    		    	if(srcTableName.equalsIgnoreCase("SDOrganization")){
		    		    		refColumn=new String[]{"ORG_ID"};
		    		    		// The alias lets one source table be joined once per referencing
		    		    		// column, e.g. "AaaUser" with column "OWNER" gives
		    		    		// "AaaUser_OWNER".
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("DepartmentDefinition")){
		    		    		refColumn=new String[]{"DEPTID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("RegionDefinition")){
		    		    		refColumn=new String[]{"REGIONID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("AaaUser")){
		    		    		refColumn=new String[]{"USER_ID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}else if(srcTableName.equalsIgnoreCase("ImpactDefinition")){
		    		    		refColumn=new String[]{"IMPACTID"};
		    		    		refTableAlias = srcTableName+"_"+columnName;
		    		    	}
		    		    	
		    		    	// Source tables outside the five above get no join, so their
		    		    	// referenced rows are not fetched.
		    		    	if(refColumn != null){
					    		join = new Join(tableName, srcTableName, baseColumn, refColumn, tableName, refTableAlias, 1);
					    		sql.addJoin(join);
					    		sql.addSelectColumn(Column.getColumn(refTableAlias, "*"));
				    		}
		    			}
		    		}
		    	}
		    	
		    }
	    }
		return sql;
	}
	
	public void updateCIAttributesData(APIRequest apiRequest,Long ciTypeID,DataObject dObj) throws Exception{
		
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		
		Vector parentTypeVec = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeID.longValue()),null);
				
		JSONObject ciAttrObj = new JSONObject();
		for(int i=0;i<parentTypeVec.size();i++){
			
			String tableName = CMDBUtil.getInstance().getCITypeTableName((Long) parentTypeVec.get(i));
			
			if("BaseElement".equals(tableName)){
				tableName = "default";
			}else if("People".equals(tableName)){
				tableName = "user";
			}
			
			// Each CI type's input section is named from its table, e.g. "People" gives
			// "ci_user_fields", "BaseElement" gives "ci_default_fields" and "Workstation" gives
			// "ci_workstation_fields".
			tableName = "ci_"+tableName.toLowerCase()+"_fields";
			
			if(inputJSON.has(tableName)){
				JSONObject temp = inputJSON.getJSONObject(tableName);
				
				Iterator itr = temp.keys();
				while(itr.hasNext()){
					String key = (String) itr.next();
					// All sections are flattened into one object; a key present in two sections
					// keeps the value from the later type in parentTypeVec.
					ciAttrObj.put(key, temp.get(key));
				}
			}
			
		}
		
		// The user's CI rows are fetched only when some CI attribute was supplied.
		if(ciAttrObj != null && ciAttrObj.length()>0){
			
			DataObject attrDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeVec);
			
			SelectQuery sql = getSelectQueryForCIAttributes(attrDo);
			// Limits the rows to the user being updated, matched on SDUser.USERID.
			sql.setCriteria(new Criteria(Column.getColumn("SDUser" ,"USERID"), apiRequest.inputData.getCurrentEntityID(), 0));
		
			DataObject ciDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get( sql );
			ciDO = addOrUpdateCIAttributesData(parentTypeVec,ciDO,ciAttrObj);
			
			if(ciDO != null && !ciDO.isEmpty()){
				dObj.merge(ciDO);
			}
		}
		
	}
	/**
	 * Writes straight into dObj, which must already hold the CI type table rows for the values to
	 * be applied.
	 */
	public void addCIAttributesData(EntityBeanObject inputJSON,Long ciTypeID,DataObject dObj) throws Exception{
				
		Vector parentTypeVec = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeID.longValue()),null);
		JSONObject ciAttrObj = new JSONObject();
		for(int i=0;i<parentTypeVec.size();i++){
			String tableName = CMDBUtil.getInstance().getCITypeTableName((Long)parentTypeVec.get(i));
			
			if("BaseElement".equals(tableName)){
				tableName = "default";
			}else if("People".equals(tableName)){
				tableName = "user";
			}
			
			tableName = "ci_"+tableName.toLowerCase()+"_fields";
			
			if(inputJSON.has(tableName)){
				JSONObject temp = inputJSON.getJSONObject(tableName);
				Iterator itr = temp.keys();
				while(itr.hasNext()){
					String key = (String) itr.next();
					ciAttrObj.put(key, temp.get(key));
				}
			}
			
		}
		
		addOrUpdateCIAttributesData(parentTypeVec,dObj,ciAttrObj);
	}
	
	private DataObject addOrUpdateCIAttributesData(Vector parentTypeVec,DataObject ciDO,JSONObject ciAttrObj) throws Exception{
		for(int i=0;i<parentTypeVec.size();i++){
			
			// Selects attributes with no source field, or with both a source field and a column,
			// and never attachments.
			Criteria criteria = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,0);
	    	
	    	Criteria commonFieldsCri = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"),null,1);
	    	commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"),null,1));
	    	criteria = criteria.or(commonFieldsCri);
	    	criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"),Boolean.FALSE,0));
	    	
			Long citypeid = (Long) parentTypeVec.get(i);
			DataObject attrDo2 = CMDBUtil.getInstance().getCITypeAttrDOFromCache(citypeid);
			
			if(attrDo2 != null && attrDo2.containsTable("CIType")){
				Row citypeRow = attrDo2.getFirstRow("CIType");
				String citypeTableName = (String) citypeRow.get("TABLENAME");
				
				Row attrRow = null;
				// Only type tables already present in ciDO are written; a type whose table is
				// absent is skipped without error.
				if (ciDO.containsTable(citypeTableName)) {
					attrRow = ciDO.getFirstRow(citypeTableName);
					if (attrRow != null) {
				    		
						Iterator itr = attrDo2.getRows("Attributes",criteria);
								
						while (itr.hasNext()) {
							Row attRow = (Row) itr.next();
							String datatype = CMDBUtil.getInstance().getDataType((Integer)attRow.get("DATATYPEID"));
									        
							String columnName = (String) attRow.get("COLUMNNAME");
							Long sourceFieldId = (Long) attRow.get("SOURCEFIELDID");
							String keyString = getAPIKeyName(datatype, attRow.get("TYPEOFFIELD").toString(),
									(Long)attRow.get("ATTRIBUTEID"), attRow.get("SOURCEFIELDID"));
							// for reference fields, we need to update id value too
							String value = null;
							

							 // Only keys present in the input change a column; absent keys leave
							 // it as stored, while an explicit JSON null yields a null value
							 // before validation.
							 if (ciAttrObj.has(keyString)) {
								 // Reference pick fields arrive as an object, and only its "id"
								 // member is stored.
								 if (keyString.contains("udf_pickref_")) {
									 value = ciAttrObj.isNull(keyString) ? null : ciAttrObj.getJSONObject(keyString).get("id").toString();
								 }  else {
									value = ciAttrObj.isNull(keyString) ? null : ciAttrObj.get(keyString).toString();
								}
								 // DateTime input must be an object; its "value" member replaces
								 // the plain string taken above.
								 if("DateTime".equals(datatype) && value != null){
									 value = ciAttrObj.getJSONObject(keyString).get("value").toString();
								 }
								 if (attRow.get("SOURCEFIELDID") == null
										&& attRow.get("TYPEOFFIELD").toString().equalsIgnoreCase("pick-list")) {
									value = CMDBUtil.getInstance().validatePickListValue((Long) attRow.get("ATTRIBUTEID"),
											value, (String) attRow.get("ATTRIBUTE"));
					    		}
								
								Integer dataTypeId = null;
								if (sourceFieldId != null) {
					        		Criteria crr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),sourceFieldId,0);
					        		Row sourceFieldRow = attrDo2.getRow("SourceFields",crr);
					        		
					        		String sourceFieldTableName = (String) sourceFieldRow.get("TABLENAME");
					        		String sourceFieldColumnName = (String) sourceFieldRow.get("COLUMNNAME");
					        		
					        		// For these five name columns the stored value is the
					        		// referenced row's ID, so it is validated as a Long rather
					        		// than as the attribute's own type.
					        		if((sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME"))
					        		   			||(sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME"))
					        		   				||(sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME"))
					        		   					||(sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME"))
					        		   						||(sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME"))) {
					        			
					        			dataTypeId = CMDBUtil.getInstance().getDataTypeId("Long");
					        		}
					        		
					    			if(dataTypeId == null){
					    				dataTypeId = (Integer)attRow.get("DATATYPEID");
					    			}
					    		
					    			String dataType = CMDBUtil.getInstance().getDataType(dataTypeId);
									if (dataType != null) {
										// Validation runs only for attributes with a source field;
										// other values are stored as given, apart from the
										// pick-list check above.
										value = validateData(dataType, value);
					    		}
								}
								attrRow.set(columnName,value);
							}
						}
						// The row is updated once per type table, even when no input key matched.
						ciDO.updateRow(attrRow);
					}
				}
			}
		}
		return ciDO;
	}
	
	private String validateData(String dataType, String value) throws Exception {
		String emptyValue = "";
		if (dataType.equals("DateTime") && value != null) {
			if (!emptyValue.equals(value)) {
				value = CMDBUtil.getInstance().validateDateFormat(value);
			} else {
				value = null;
			}
		} else if (dataType.equals("Long") && value != null) {
			if (!"".equals(value) && !value.equals("null") && !emptyValue.equals(value)) {
				// Non-numeric text throws here; a numeric string is normalised, e.g. "007" becomes
				// "7".
				value = new Long(value).toString();
			} else {
				value = null;
			}
		} else if (dataType.equals("Boolean")) {
			if (emptyValue.equals(value)) {
				value = null;
			}
			// Anything other than a case-insensitive "TRUE", including null, becomes "false", so a
			// Boolean never comes back null.
			if (value != null && "TRUE".equalsIgnoreCase(value)) {
				value = "true";
			} else {
				value = "false";
			}
		} else if (value == null || "".equals(value) || value.equals("null") || emptyValue.equals(value)) {
				value = null;
		}
		
		return value;
	}
	 
	/**
	 * Resolves a pick-list value to the primary key of the matching source-table row; returns null
	 * when the source field itself is not found.
	 */
	private Long getCIAttributePicktListID(Integer sourceFieldID,String value) throws Exception{
		Long toReturn = null;
		SelectQuery sourcesql = new SelectQueryImpl(Table.getTable("SourceFields"));
	    sourcesql.addSelectColumn(Column.getColumn("SourceFields", "*"));
	    sourcesql.setCriteria(new Criteria(Column.getColumn("SourceFields" ,"SOURCEFIELDID"), sourceFieldID, 0));
	    
	    DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sourcesql);
	    if(dObj != null && dObj.containsTable("SourceFields")){
	    	
	    	Row row = dObj.getFirstRow("SourceFields");
	    	String tableName = row.get("TABLENAME").toString();
			String columnName = row.get("COLUMNNAME").toString(); 
	    	
	    	SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		    sql.addSelectColumn(Column.getColumn(tableName, "*"));
		    sql.setCriteria(new Criteria(Column.getColumn(tableName ,columnName), value, 0));
		    
		    DataObject attrDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		    
		    if(attrDO != null && attrDO.containsTable(tableName)){
		    	row = attrDO.getFirstRow(tableName);
		    	
		    	List<String> sdd = row.getPKColumns();
			    // Takes the first primary-key column and expects it to hold a Long.
			    toReturn =  (Long) row.get(sdd.get(0));
		    }else{
		    	// A value with no matching row is rejected with code 4001.
		    	throw new SDPAPIException("sdp.api.please.check.picklist.values",4001);
		    }
	    }
	    return toReturn;
	}
	
	/*
	 * Start of Methods which helps in META Info
	 */
	
	public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
		
		Long ciTypeID = getCITypeID(apiRequest);
		
		String entityName = entity.getName();
		Long entityID = apiRequest.entityId;
		
		// CI attribute fields are added only when a CI type exists, CMDB is enabled, the entity is
		// not an ESM directory and the user is not a requester.
		if(ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !isEsmDirectory(entityName) && !"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			JSONObject jObj = getMetaInfoForCITypeAttributes(ciTypeID,entity,entityID);
			JSONObject metaObj = jObj.getJSONObject("meta");
			
			JSONObject temp = toReturn.getJSONObject("fields");
			Iterator itr = metaObj.keys();
			while(itr.hasNext()){
				String key = (String) itr.next();
				temp.put(key, metaObj.get(key));
			}
			toReturn.put("fields", temp);
		}
		
		// Runs for every caller, whether or not CI fields were merged.
		modifyMetaInfo(toReturn,entityName,apiRequest);
	}
	
	private void modifyMetaInfo(JSONObject toReturn,String entityName,APIRequest apiRequest) throws Exception {
		Long entityID = apiRequest.entityId;
		JSONObject temp = toReturn.getJSONObject("fields");
		
		temp.remove("site_sys_attribute");
		temp.remove("technician_sys_attribute");
		temp.remove("region_sys_attribute");
		temp.remove("entity");
		temp.remove("portal_operation_type");
		
		// Runs before the MDH and asset-build steps, which can remove "searchable" from
		// is_technician again.
		enableSearchForDummyKey(temp);
		
		// Requesters enter this branch only when they are organisation admins.
		if(MDHSettings.getInstance().isMDHSetup() && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || MDHSettings.getInstance().isOrganizationAdmin())) {
			if (!isEsmDirectory(entityName)) {
				//USER
				temp.remove("is_org_admin");
				if(temp.has("is_technician")){
					JSONObject isTechObj = temp.getJSONObject("is_technician");
					isTechObj.remove("searchable");
					temp.put("is_technician", isTechObj);
				}
				if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					temp = removeUnwantedFieldsForRequesterEdit(temp);
				}else{
					// Fields stay editable only with ModifyOrgUser, or with CreateRequester while
					// creating, since an edit carries an entity ID.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyOrgUser") && (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester") || entityID != null)){
						makeNonEditableForEsmDirFields(temp);
					}
				}
			}
		} else {
			
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
				temp = removeUnwantedFieldsForRequesterEdit(temp);
			}
			
		}
		
		removeFieldsBasedOnEdition(temp);
		
		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			modifyMetaInfoForAEBuild(temp,entityName);
		}
		
		// Cost fields are hidden on every entity except orguser when the logged-in user may not
		// view cost.
		if (!"orguser".equals(entityName) && !UserAPIUtil.getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId())) {
			
			if (temp.has("cost_per_hour")) {
				temp.remove("cost_per_hour");
			}
			if (temp.has("allowed_to_view_cost")) {
				temp.remove("allowed_to_view_cost");
			}
			
		}
		
		toReturn.put("fields", temp);
	}
	
	private void enableSearchForDummyKey(JSONObject temp){
		String[] keys = {"type","is_technician"};
		for(String key : keys){
			if(temp.has(key)){
				JSONObject jObj = temp.getJSONObject(key);
				jObj.put("searchable",true);
				temp.put(key, jObj);
			}
		}
	}
	
	private void modifyMetaInfoForAEBuild(JSONObject temp,String entityName) throws Exception {
		if(temp.has("is_technician")){
			JSONObject isTechObj = temp.getJSONObject("is_technician");
			isTechObj.remove("searchable");
			temp.put("is_technician", isTechObj);
		}
		
		removeFieldsForAEBuild(temp,entityName);
	}
	
	private void removeFieldsForAEBuild(JSONObject temp,String entityName) throws Exception {
		
		temp.remove("is_org_admin");
		temp.remove("org_user_status");
		temp.remove("requester_allowed_to_view");
		temp.remove("is_vipuser");
		temp.remove("cost_per_hour");
		
		if (AssetUtil.isRemote) {
			temp.remove("purchase_approver");
			temp.remove("purchase_approval_limit");
			temp.remove("ci_default_fields");
		}
		
		// Any entity other than "user" is treated as a technician.
		if ("user".equals(entityName)) {
			temp.remove("associated_roles");
		} else {
			// Technician
			temp.remove("sip_user");
			temp.remove("allowed_to_view_cost");
			temp.remove("extension");
			temp.remove("support_group");
			temp.remove("enable_telephony");
			temp.remove("is_online");
		}
	}
	
	private void removeFieldsBasedOnEdition(JSONObject temp) throws Exception {
		
		JSONArray keyList = getRestrictedKeysBasedOnLicense();
		for(int i =0;i<keyList.length();i++) {
			temp.remove(keyList.getString(i));
		}
		
	}

	/**
	 * Lists field keys for modules that are disabled; the array is empty when all three are
	 * enabled.
	 */
	public JSONArray getRestrictedKeysBasedOnLicense() throws Exception {
		JSONArray keyList = new JSONArray();
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			keyList.put("service_request_approver");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			keyList.put("project_roles");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			keyList.put("purchase_approver");
			keyList.put("purchase_approval_limit");
		}
			return keyList;
	}
	
}
