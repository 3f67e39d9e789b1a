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
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil
{
	/**
	 * Builds the requester-edit view: only personal-info keys and the default skip keys survive.
	 * Removal goes on the copy while iterating the original, so the iterator is never disturbed.
	 */
	private JSONObject removeUnwantedFieldsForRequesterEdit(JSONObject temp) throws Exception
	{
		Set<String> personalInfoSet = getPersonalInfoAPIKeyList();
		Set<String> defaultAPIKeyList =getDefaultAttributeSkipList();
		JSONObject toReturn= new JSONObject(temp,JSONObject.getNames(temp));
		Iterator itr= temp.keys();
		while(itr.hasNext())
		{
			String key=(String)itr.next();
			if (!personalInfoSet.contains(key)&&!defaultAPIKeyList.contains(key))
				toReturn.remove(key);
		}
			
		String value=GlobalConfigUtil.getInstance().getGlobalConfigValue("requesterdetail", "RequesterFeatures"); //No I18N
		// User additional fields stay only when the requesterdetail setting is ShowAndEdit or
		// ShowTabWithAdditionalFields; a missing setting drops them.
		if(value==null||(!"ShowAndEdit".equals(value)&&!"ShowTabWithAdditionalFields".equals(value))) //No I18N
		   toReturn.remove("user_udf_fields"); //No I18N
		else if(MDHSettings.getInstance().isMDHSetup())
		{
			// On an MDH setup this branch requires user_udf_fields with a fields object;
			// getJSONObject throws if either is absent.
			JSONObject udfJSON= toReturn.getJSONObject("user_udf_fields");  //No I18N
			JSONObject udfFields=udfJSON.getJSONObject("fields");  //No I18N
			if(udfFields!=null&&udfFields.length()>0)
			{
				// Removal happens on a copy because udfFields is being iterated.
				JSONObject temp1= new JSONObject(udfFields,JSONObject.getNames(udfFields));
				ArrayList<Long> list=getCMAdditionFieldIDs();
				Iterator udfItr=udfFields.keys();
				while(udfItr.hasNext())
				{
					String key=(String)udfItr.next();
					JSONObject jObj=udfFields.getJSONObject(key);
                    // Drops fields mapped to the current helpdesk's user entity; the id is boxed
                    // to Long, so contains matches on value.
                    if(list.contains(jObj.getLong("id")))
                    	temp1.remove(key);
				}
				udfJSON.put("fields",temp1);
				temp.put("user_udf_fields",udfJSON);
			}
		}
		// reporting_to is always sent as read-only in this view.
		if(toReturn.has("reporting_to"))
		{
			JSONObject jObj=toReturn.getJSONObject("reporting_to");
			jObj.put("editable",false);
			toReturn.put("reporting_to",jObj);
		}
		// On MDH setups department must be present, otherwise getJSONObject throws.
		if(MDHSettings.getInstance().isMDHSetup())
		{
			JSONObject jObj=toReturn.getJSONObject("department");
			jObj.put("editable",false);
			toReturn.put("department",jObj);
		}
		
		return toReturn;
	}
	
	/**
	 * Counterpart of the requester-edit filter: default attributes become read-only, and so do
	 * additional fields not mapped to the current helpdesk.
	 */
	private void makeNonEditableForEsmDirFields(JSONObject temp) throws Exception
	{	
		// Called for its side effect of loading defaultAPIKeylist, which the loop below reads
		// directly.
		getDefaultAttributeList();
		Iterator itr= temp.keys();
		while(itr.hasNext())
		{
			String key=(String)itr.next();	
			if(defaultAPIKeylist.contains(key))
				{
					// Every default key present in temp must hold a JSON object, or getJSONObject
					// throws.
					JSONObject data=temp.getJSONObject(key);
					data.put("editable",false); 
					temp.put(key,data);
				}
		}
		// temp must carry user_udf_fields with a fields object, or this throws.
		JSONObject udfJSON= temp.getJSONObject("user_udf_fields");  //No I18N
		JSONObject udfFields=udfJSON.getJSONObject("fields");  //No I18N
		if(udfFields!=null&&udfFields.length()>0)
		{
			ArrayList<Long> list=getCMAdditionFieldIDs();
			Iterator udfItr=udfFields.keys();
			while(udfItr.hasNext())
			{
				String key=(String)udfItr.next();
				JSONObject jObj=udfFields.getJSONObject(key);
				if(!list.contains(jObj.getLong("id")))
				{
					jObj.put("editable",false);
					udfFields.put(key,jObj);
				}
			}
			udfJSON.put("fields",udfFields);
			temp.put("user_udf_fields",udfJSON);
		}
	}
	
	// Field ids of the user entity's additional fields mapped for the current helpdesk
	private ArrayList getCMAdditionFieldIDs() throws Exception
	{
		ArrayList<Long> toReturn= new ArrayList<Long>();
		SelectQuery sql= new SelectQueryImpl(Table.getTable("EntityDefinition"));  //No I18N
        sql.addJoin(new Join("EntityDefinition","EntityFieldMapping",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},1));  //No I18N
        sql.addSelectColumn(Column.getColumn("EntityDefinition","ENTITY_ID"));  //No I18N
        sql.addSelectColumn(Column.getColumn("EntityDefinition","API_NAME"));  //No I18N
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping","*"));  //No I18N
        Criteria cri=new Criteria(Column.getColumn("EntityDefinition","API_NAME" ), "user" , 0);  //No I18N
        cri=cri.and(new Criteria(Column.getColumn("EntityFieldMapping","HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));  //No I18N
        sql.setCriteria(cri);
        DataObject dObj=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        // No mapping rows gives an empty list, never null.
        if(dObj!=null&&dObj.containsTable("EntityFieldMapping"))  //No I18N
        {
        	Iterator itr=dObj.getRows("EntityFieldMapping");  //No I18N
        	while(itr.hasNext())
        	{
        		Row row=(Row)itr.next();
        		toReturn.add(row.getLong("FIELD_ID"));  //No I18N
        	}
        }
		return toReturn;
	}
	
	/**
	 * Returns {"meta": {...}} with one entry per CI type in the hierarchy of ciTypeID, keyed by
	 * table name. BaseElement gives ci_default_fields, People gives ci_user_fields, and a table
	 * Workstation gives ci_workstation_fields.
	 */
	private JSONObject getMetaInfoForCITypeAttributes(Long ciTypeID, Entity entity, Long entityID) throws Exception
	{
		JSONObject toReturn=new JSONObject();
		Vector parentTypeIdVec=CMDBUtil.getInstance().getParentCITypeIds(ciTypeID,null);
		DataObject dObj=CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
		if(dObj!=null&&dObj.containsTable("CIType"))
		{
			String entityName=entity.getName();
			com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(APIContext.getLoggedInUserId());
			Iterator itr=dObj.getRows("CIType");
			JSONObject attMetaObj=new JSONObject();
			// Only Attributes rows matched on COLUMNNAME against "ATTRIBUTE_*" or "IMPACTID"
			// become fields; other attribute ids are skipped.
			Criteria commonCri=new Criteria(Column.getColumn("Attributes","COLUMNNAME"),"ATTRIBUTE_*",2);  //No I18N
			commonCri=commonCri.or(new Criteria(Column.getColumn("Attributes","COLUMNNAME"),"IMPACTID",0));  //No I18N
			String displayType=null;
			String attributeName= null;
			while(itr.hasNext())
			{
				Row ciTypeRow=(Row)itr.next();
				JSONObject ciTypeObj=new JSONObject();
				String tableName= ciTypeRow.get("TABLENAME").toString();
				if("BaseElement".equals(tableName))  //No I18N
					tableName="default";  //No I18N
				else if("People".equals(tableName))  //No I18N
					tableName="user";  //No I18N
				tableName= "ci_"+tableName.toLowerCase()+"_fields";  //No I18N
				Iterator ciTypeAtItr=dObj.getRows("CITypeAttribute",new Criteria(Column.getColumn("CITypeAttribute","CITYPEID"),ciTypeRow.get("TYPEID"),0));  //No I18N
				JSONObject fieldObj=new JSONObject();
				while(ciTypeAtItr.hasNext())
				{
					Row ciTypeAtRow=(Row)ciTypeAtItr.next();
					Criteria cri= new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),ciTypeAtRow.get("ATTRIBUTEID"),0);  //No I18N
					cri=cri.and(commonCri);
					Row row=dObj.getRow("Attributes",cri);  //No I18N
					if(row!=null)
					{
						JSONObject data=new JSONObject();
						data.put("id",row.get("ATTRIBUTEID"));  //No I18N
						attributeName=row.get("ATTRIBUTE").toString();  //No I18N
						// Only the business impact name is a resource key that is localised; other
						// names are sent as stored.
						if("ae.cmdb.base.businessImpact".equals(attributeName))  //No I18N
							attributeName= bnd.getString(attributeName);   
						data.put("display_name",attributeName);  //No I18N
						data.put("default_value",row.get("DEFAULT_VALUE"));  //No I18N
						String dataType=CMDBUtil.getInstance().getDataType((Integer)row.get("DATATYPEID"));  //No I18N
						String fieldType=row.get("TYPEOFFIELD").toString();  //No I18N
						displayType= getDisplayType(dataType,fieldType);
						// Normalises this one display label; every other label passes through
						// unchanged.
						if("Date/Time Field".equals(displayType))  //No I18N
							displayType="Date/Time";  //No I18N
						data.put("display_type",displayType);  //No I18N
						data.put("searchable",false);  //No I18N
						data.put("sortable",false);  //No I18N
						data.put("type",dataType.toLowerCase());  //No I18N
						if("Pick List".equals(displayType))  //No I18N
						{
							String tempTableName=null;
							// All per-type tables share the ci_citype_fields href segment; default
							// and user tables keep their own name.
							if(tableName.contains("citype_"))
								tempTableName="ci_citype_fields";  //No I18N
							else
								tempTableName=tableName;
							if(row.get("SOURCEFIELDID")!=null)
							{
								String refName=getRefEntityNameForSysAttribute(dObj.getRow("SourceFields",new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"),row.get("SOURCEFIELDID"),0)));  //No I18N
								// Attributes sourced from another entity become lookups. For
								// entity "user", id 5 and refName department, href is
								// "/users/5/department"; without an id it is "/users/department".
								// ImpactDefinition keeps a pick-list href to the attribute. A null
								// refName leaves the field without href.
								if(refName!=null&&!"ImpactDefinition".equals(refName))
								{
									if(entityID!=null)
										data.put("href","/"+entityName+"s/"+entityID+"/"+refName);  //No I18N
									else
										data.put("href","/"+entityName+"s/"+refName);  //No I18N
									data.put("fieldname",refName);  //No I18N
									data.put("type","lookup");  //No I18N
								}
								else if(refName!=null&&"ImpactDefinition".equals(refName))
									data.put("href","/"+entityName+"s/"+tempTableName+"/"+row.get("ATTRIBUTEID"));  //No I18N
							}
							else
								data.put("href","/"+entityName+"s/"+tempTableName+"/"+row.get("ATTRIBUTEID"));  //No I18N
						}
						// Lookups are keyed udf_pickref_<ATTRIBUTEID> in place of the computed
						// key. A later attribute with the same key overwrites the earlier one.
						String apiKeyName=getAPIKeyName(dataType,fieldType,(Long)row.get("ATTRIBUTEID"),row.get("SOURCEFIELDID")); //No I18N
						if(data.has("type")&&"lookup".equals(data.getString("type")))
							apiKeyName="udf_pickref_"+row.get("ATTRIBUTEID");
						fieldObj.put(apiKeyName,data);
					 }
				}
				ciTypeObj.put("fields",fieldObj);  //No I18N
				ciTypeObj.put("type","udf");  //No I18N
				attMetaObj.put(tableName,ciTypeObj);
			}
			toReturn.put("meta",attMetaObj);  //No I18N
		 }
			return toReturn;
		}
	
	/**
	 * Maps a source field's table to the reference name used in hrefs; a null row or an unlisted
	 * table gives null.
	 */
	private String getRefEntityNameForSysAttribute(Row row) throws Exception
	{
		String toReturn=null;
		if(row!=null)
		{
			String tableName= row.get("TABLENAME").toString();
			if("SDOrganization".equals(tableName))  //No I18N
				toReturn="site_sys_attribute";  //No I18N
			else if("RegionDefinition".equals(tableName))  //No I18N
				toReturn="region_sys_attribute";  //No I18N
			else if("DepartmentDefinition".equals(tableName))  //No I18N
				toReturn="department";  //No I18N
			else if("ImpactDefinition".equals(tableName))  //No I18N
				toReturn="ImpactDefinition";  //No I18N
			else if("AaaUser".equals(tableName))  //No I18N
				toReturn="technician_sys_attribute";  //No I18N
		}
		return toReturn;
	}
	
	/**
	 * An empty array yields null rather than an empty list; a null array throws.
	 */
	private ArrayList convertJSONArrayToList(JSONArray jArray)
	{
		ArrayList toReturn=null;
		if(jArray.length()>0)
		{
			toReturn= new ArrayList();
		for(int i=0;i<jArray.length();i++)
			toReturn.add(jArray.get(i));
		}
		return toReturn;
	}

	/**
	 * Drops CI attribute and technician field names by substring or prefix match. A null or empty
	 * list gives an empty list; a null element throws.
	 */
	public List<String> removeCIAttFromFieldsRequired(List<String> fields)
	{
		ArrayList<String> toReturn= new ArrayList<String>();
		if(fields!=null&&fields.size()>0)
		{
			int len=fields.size();
			for(int i=0;i<len;i++)
			{
				String field=fields.get(i);
				if(!field.contains("ci_user_fields")&&!field.contains("ci_default_fields")&&!field.contains("technician_fields")&&!field.startsWith("ci_citype_"))  //No I18N
					toReturn.add(field);
			}
		}
		return toReturn;
	}

	Set<String> defaultAPIKeylist = new HashSet<String>();

	public Set<String> getDefaultAttributeList() throws Exception
	{
		// && binds tighter than ||: reload when empty, or when the caller is a technician or
		// organization admin and the cached set lacks login_name.
		if(defaultAPIKeylist.size()==0||("Technician".equals(ServiceDeskUtil.getInstance().getUserType())||MDHSettings.getInstance().isOrganizationAdmin())&&!defaultAPIKeylist.contains("login_name"))  //No I18N
		{
			APIRequest apiRequest=SDPAPIUtil.invokeAPICall("orguser",null,EntityOperation.GET,null,null,"metainfo",Boolean.valueOf(true),null,Boolean.valueOf(false),null);  //No I18N
			JSONObject metainfo=apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");  //No I18N
			// Without a fields object the previous set is kept, so an empty set is fetched again
			// on the next call.
			if(metainfo.has("fields"))  //No I18N
			{
				JSONObject jObj=metainfo.getJSONObject("fields");  //No I18N
				// The set becomes the key view of the fetched fields object.
				defaultAPIKeylist=jObj.keySet();
			}
		}
		return defaultAPIKeylist;
	}

	Set<String> personalInfoAPIKeyList = new HashSet<String>();

	/**
	 * Filled once per instance and reused afterwards.
	 */
	public Set<String> getPersonalInfoAPIKeyList()
	{
		if(personalInfoAPIKeyList.size()==0)
		{
			personalInfoAPIKeyList.add("first_name");  //No I18N
			personalInfoAPIKeyList.add("middle_name");  //No I18N
			personalInfoAPIKeyList.add("last_name");  //No I18N
			personalInfoAPIKeyList.add("name");  //No I18N
			personalInfoAPIKeyList.add("employee_id");  //No I18N
			personalInfoAPIKeyList.add("description");  //No I18N
			personalInfoAPIKeyList.add("secondary_emailids");  //No I18N
			personalInfoAPIKeyList.add("phone");  //No I18N
			personalInfoAPIKeyList.add("mobile");  //No I18N
			personalInfoAPIKeyList.add("jobtitle");  //No I18N
			personalInfoAPIKeyList.add("department");  //No I18N
			personalInfoAPIKeyList.add("reporting_to");  //No I18N
			personalInfoAPIKeyList.add("email_id");  //No I18N
			personalInfoAPIKeyList.add("profile_pic");  //No I18N
		}
		return personalInfoAPIKeyList;
	}

	Set<String> defaultAPIKeySkiplist = new HashSet<String>();

	/**
	 * Filled once per instance and reused afterwards.
	 */
	public Set<String> getDefaultAttributeSkipList()
	{
		if(defaultAPIKeySkiplist.size()==0)
		{
			defaultAPIKeySkiplist.add("user_udf_fields");  //No I18N
			defaultAPIKeySkiplist.add("id");  //No I18N
			defaultAPIKeySkiplist.add("status");  //No I18N
			defaultAPIKeySkiplist.add("org_user_status");  //No I18N
			defaultAPIKeySkiplist.add("created_time");  //No I18N
		}
		return defaultAPIKeySkiplist;
	}

	Set<String> aeAPIKeySkipList = new HashSet<String>();

	public Set<String> getRestrickedKeysForAE()
	{
		// Rebuilt on every call, so the AssetUtil.isRemote extras always reflect the current
		// value.
		aeAPIKeySkipList= new HashSet<String>();
		if(aeAPIKeySkipList.size()==0)
		{
			aeAPIKeySkipList.add("project_roles");  //No I18N
			aeAPIKeySkipList.add("queue");  //No I18N
			aeAPIKeySkipList.add("service_request_approver");  //No I18N
			aeAPIKeySkipList.add("requester_allowed_to_view");  //No I18N
			aeAPIKeySkipList.add("is_online");  //No I18N
			aeAPIKeySkipList.add("org_user_status");  //No I18N
			aeAPIKeySkipList.add("support_group");  //No I18N
			aeAPIKeySkipList.add("is_vipuser");  //No I18N
			aeAPIKeySkipList.add("cost_per_hour");  //No I18N
			if(AssetUtil.isRemote)
			{
				aeAPIKeySkipList.add("purchase_approver");  //No I18N
				aeAPIKeySkipList.add("purchase_approval_limit");  //No I18N
				aeAPIKeySkipList.add("ci_default_fields");  //No I18N
			}
		}
		return aeAPIKeySkipList;
	}

	Set<String> userEntiyAPISkipList = new HashSet<String>();

	public Set<String> getUserEntiryRestrictedKeysForAE()
	{
		if(userEntiyAPISkipList.size()==0)
			userEntiyAPISkipList.add("associated_roles");  //No I18N
		return userEntiyAPISkipList;
	}

	/**
	 * Returns null when the user has no login row; with several rows the first is taken.
	 */
	public Long getLoginIDForUserID(Long userID) throws Exception
	{
		Long toReturn=null;
		SelectQuery sql= new SelectQueryImpl(Table.getTable("AaaLogin"));  //No I18N
		sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));  //No I18N
		sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));  //No I18N
		sql.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,0));  //No I18N
		DataObject dObj=com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if(dObj!=null&&dObj.containsTable("AaaLogin"))  //No I18N
		{
			Row row=dObj.getFirstRow("AaaLogin");  //No I18N
			toReturn=(Long)row.get("LOGIN_ID");  //No I18N
		}
		return toReturn;
	}

	/**
	 * Adds nothing when the user has no login or no technician key.
	 */
	public void getTechnicianKeyInfo(Long userID, JSONObject entityJSON) throws Exception
	{
		Long loginID=getLoginIDForUserID(userID);
		if(loginID!=null)
		{
			DataObject techKeyDefDO=TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
			if(techKeyDefDO!=null&&!techKeyDefDO.isEmpty())
			{
				entityJSON.put("api_key_generated",true);  //No I18N
				Long validity=(Long)techKeyDefDO.getFirstValue("TechnicianKeyDefinition","VALIDITY");  //No I18N
				// A validity of -1 means the key never expires
				if(validity.longValue()==-1L)
					entityJSON.put("api_key_expireson","Never expires");  //No I18N
				else
				{
					// The validity is read as epoch milliseconds and formatted in the JVM default
					// time zone, so 0 gives 1970-01-01 in UTC.
					Date date=new Date(validity.longValue());
					SimpleDateFormat dataformat=new SimpleDateFormat("yyyy-MM-dd");  //No I18N
					entityJSON.put("api_key_expireson",dataformat.format(date));  //No I18N
				}
			}
		}
	}

	public JSONObject getBasicInfoForClientDev(Long userID) throws Exception
	{
		JSONObject toReturn=new JSONObject();
		// A null setting leaves the key out, since org.json put with null removes it.
		toReturn.put("display_locked_user_details",GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED","SECURITY_SETTINGS"));  //No I18N
		toReturn.put("enable_user_deletion_popup",GlobalConfigUtil.getInstance().getGlobalConfigValue("USER_DEFINED","PII_GDPR_COMPLIANCE"));  //No I18N
		return toReturn;
	}

	public JSONObject getDCInfo(Long userID) throws Exception
	{
		JSONObject toReturn=new JSONObject();
		// Outside an IT helpdesk the result is an empty object.
		if(MDHSettings.getInstance().isITHelpdesk())
		{
			RememberMeUtil rmUtil=new RememberMeUtil();
			JSONObject jObj=DCBundlingUtil.getInstance().getDCLoginDetails(rmUtil.getAccountID(userID));
			toReturn.put("dc_login_details",jObj);  //No I18N
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				// Loaded by name through reflection, so the bridge class is needed only on service
				// desk builds.
				AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  //No I18N
				jObj=sdpBridge.setMDMPIntegrationDetails(rmUtil.getAccountID(userID));
				toReturn.put("mdmp_login_details",jObj);  //No I18N
			}
		}
		return toReturn;
	}

	/**
	 * Single-user form with no portal add flag.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(Long userID, Object accID, DataObject userDO, DataObject existUserDO) throws Exception
	{
		ArrayList<Long> userIDs=new ArrayList<Long>();
		userIDs.add(userID);
		return addOrUpdatePortalRequesterEntry(userIDs,accID,userDO,existUserDO,Boolean.valueOf(false));
	}

	/**
	 * Single-user form with no existing user DataObject.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(Long userID, Object accID, DataObject userDO, Boolean isPortalAdd) throws Exception
	{
		ArrayList<Long> userIDs=new ArrayList<Long>();
		userIDs.add(userID);
		return addOrUpdatePortalRequesterEntry(userIDs,accID,userDO,null,isPortalAdd);
	}

	/**
	 * Bulk form with no account, DataObjects or portal add flag.
	 */
	public DataObject addOrUpdatePortalRequesterEntry(ArrayList<Long> userIDs) throws Exception
	{
		return addOrUpdatePortalRequesterEntry(userIDs,null,null,null,Boolean.valueOf(false));
	}
}
