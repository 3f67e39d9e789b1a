/*
 * Turns imported user data into the JSON body for the user API, with from = "saml" changing
 * several rules. getJsonForUserApi copies the default fields, trims them to length, and fills in
 * display name and password. It swaps domain, department and site text for id objects, and handles
 * the account under MSP/SCP. Each custom field then goes through getProperValueForUDF. That method
 * finds the field's attribute id and metadata (getAttributeId, getAttributeInfo), converts numeric
 * dates, adds unknown picklist values through addPickListValue, and normalises line breaks.
 * getUdfAliasMap separately pairs custom field names with their aliases.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserImportUtil
{
	private static final Logger LOGGER = Logger.getLogger(UserImportUtil.class.getName());

	/**
	 * Cuts to the first length characters and passes null through unchanged. Example: ("abcdef",
	 * 3) gives "abc".
	 */
	public static String limitField(String field,int length) {
		if(field!=null && field.length()>length) field = field.substring(0,length);
		return field;
	}
	/**
	 * opt yields null for a missing key, and org.json's put with null removes the key, so a
	 * missing field stays missing. A non-string value fails the cast.
	 */
	public static void limitField(JSONObject json,String fieldName,int length) {
		json.put(fieldName,limitField((String)json.opt(fieldName),length));
	}
	public static JSONObject getJsonForUserApi(JSONObject defaultInputJson,JSONObject udfInputJson,String from) throws Exception
	{
		// Login name is mandatory because it is the fallback for the display name further down.
		if(!defaultInputJson.has(UserDefaultField.LOGIN_NAME.fieldName()))
		{
			throw new Exception("login_name is required to add an user");
		}
		JSONObject userApiJson=new JSONObject();
		// Copies the top-level keys, so the removals and replacements below leave the caller's
		// JSON untouched.
		for(String key:defaultInputJson.keySet())
		{
			userApiJson.put(key,defaultInputJson.get(key));
		}
		// With no display name, the login name is used; the result is cut to 150 characters.
		String displayName=(String)userApiJson.opt(UserDefaultField.DISPLAY_NAME.fieldName());
		if(displayName==null) displayName=userApiJson.getString(UserDefaultField.LOGIN_NAME.fieldName());
		displayName=limitField(displayName,150);
		userApiJson.put(UserDefaultField.DISPLAY_NAME.fieldName(),displayName);
		if(userApiJson.opt(UserDefaultField.PASSWORD.fieldName())==null)
		{
			userApiJson.put(UserDefaultField.PASSWORD.fieldName(),ServiceDeskUtil.getInstance().getUserPassword());
		}
		limitField(userApiJson,UserDefaultField.LOGIN_NAME.fieldName(),100);
		// A non-empty domain name is replaced by an object holding only the domain's id.
		if(!userApiJson.optString(UserDefaultField.DOMAIN.fieldName()).isEmpty())
		{
			JSONObject domainJSON=new JSONObject();
			String domain=limitField(userApiJson.getString(UserDefaultField.DOMAIN.fieldName()),100);
			domainJSON.put("id",CSVAssetUtil.getInstance().getDomainId(domain,true));
			userApiJson.put(UserDefaultField.DOMAIN.fieldName(),domainJSON);
		}
		JSONObject deptJSON=new JSONObject();
		// "None" marks "no department found"; the department key is added back only when a real id
		// comes back.
		String departmentID="None";
		try {
			String department=limitField(userApiJson.optString(UserDefaultField.DEPARTMENT.fieldName(),"").trim(),100);
			String site=limitField(userApiJson.optString(UserDefaultField.SITE.fieldName(),"").trim(),250);
			// Blank department or site text becomes null, so the lookup sees null rather than "".
			department=department.isEmpty()?null:department;
			site=site.isEmpty()?null:site;
			// For MSP/SCP through SAML, a missing site is taken from the default site of the named
			// account.
			if(ServiceDeskUtil.isMSPOrSCP() && "saml".equals(from))
			{
				String account=userApiJson.optString(UserDefaultField.ACCOUNT.fieldName());
				if(account!=null && site==null) {
					Long accId=MSPFactory.getAccountUtil().getMSPAccountId(account);
					if(accId!=null) site=ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accId));
				}
				if(ServiceDeskUtil.isMSPLicense()) {
					departmentID=CSVUtil.getInstance().getDepartmentID(department,site,null,null,account,from);
				}
				else
				{
					// Outside an MSP license, the account is sent as an object holding only its
					// name, or dropped when it is empty.
					JSONObject accountJSON=new JSONObject();
					if(account.isEmpty())
					{
						userApiJson.remove(UserDefaultField.ACCOUNT.fieldName());
					}
					else
					{
						accountJSON.put("name",account.isEmpty()?null:account);
						userApiJson.put(UserDefaultField.ACCOUNT.fieldName(),accountJSON);
					}
				}
			}
			else
			{
				departmentID=CSVUtil.getInstance().getDepartmentID(department,site,null,null,null,from);
			}
		}
		finally {
			userApiJson.remove(UserDefaultField.DEPARTMENT.fieldName());
			userApiJson.remove(UserDefaultField.SITE.fieldName());
			if(ServiceDeskUtil.isMSPLicense()) userApiJson.remove(UserDefaultField.ACCOUNT.fieldName());
		}

		if(!"None".equals(departmentID))
		{
			deptJSON.put("id",departmentID);
			userApiJson.put(UserDefaultField.DEPARTMENT.fieldName(),deptJSON);
		}
		JSONObject udfJson=new JSONObject();
		// Custom fields are normalised one at a time. A field that throws (for example a
		// multi-line field from SAML) is printed and left out, instead of failing the whole user.
		for(String key:udfInputJson.keySet())
		{
			try {
				String value=getProperValueForUDF(key,udfInputJson.getString(key),from);
				udfJson.put(key,value);
			}
			catch (Exception e) {e.printStackTrace();}
		}
		// Always set, even as an empty object when there are no custom fields.
		userApiJson.put("user_udf_fields",udfJson);
		return userApiJson;
	}

	/**
	 * Order matters: the attribute id and its metadata are fetched first. The value is then
	 * trimmed, and blank becomes null, before the type-specific rules run.
	 */
	public static  String getProperValueForUDF(String key,String value,String from) throws Exception
	{
		Long attributeId=getAttributeId(key);

		JSONObject fieldInfoJson = getAttributeInfo(attributeId);
		if(value!=null) {
			value = value.trim();
			if ("".equals(value)) value = null;
		}

		String fieldType = (String) fieldInfoJson.getString("fieldType");
		if("date-time".equals(fieldType))
		{
			if ("saml".equals(from)) throw new Exception("date-time not supported in SAML");
			// The pattern must match the whole value, so only all-digit values are converted;
			// values with other characters pass through unchanged.
			if (value != null && value.matches("\\d*")) {
				value=ADUtil.getInstance().convertToDateFormat(value);
			}
		}
		// Custom fields are told apart by key prefix, not by the metadata fieldType.
		if(key.startsWith("udf_pick")) //Picklist Values
		{
			addPickListValue(value,attributeId,fieldInfoJson);
		}
		if(key.startsWith("udf_mline") && value!=null)
		{
			if("saml".equals(from)) throw new Exception("multi-line is not supported in SAML");
			value=value.replace("\r\n","\n");
		}
		return value;
	}


	/**
	 * The metadata's "values" must hold a String[]. A non-null value missing from it is added by
	 * sending the attribute's current metadata plus addPick. Any error, including a missing
	 * metadata key, which org.json's get throws on, is logged and swallowed so the import goes on.
	 */
	public static void addPickListValue(String value, Long attributeId, JSONObject fieldInfoJson)
	{
		try
		{
			ArrayList<String> pickListValues = new ArrayList<>(Arrays.asList((String [])fieldInfoJson.get("values")));
			if(!pickListValues.contains(value) && value!=null)
			{
				HashMap<String, String> map = new HashMap<>();
				map.put("attDescription",String.valueOf(fieldInfoJson.get("description")));
				map.put("templateId",String.valueOf(fieldInfoJson.get("templateId")));
				map.put("attributeId",String.valueOf(attributeId));
				map.put("attName", String.valueOf(fieldInfoJson.get("fieldName")));
				map.put("attDefaultValue", String.valueOf(fieldInfoJson.get("defaultValue")));
				map.put("fieldType", String.valueOf(fieldInfoJson.get("fieldType")));
				map.put("encryptValue", String.valueOf(fieldInfoJson.get("encryptValue")));
				map.put("isPii", String.valueOf(fieldInfoJson.get("isPii")));
				map.put("addPick", value);

				Long uid = AdditionalFieldUtil.updateCIAttribute(map);
				if (uid == -1)
				{
					LOGGER.log(Level.INFO, "Failed while updating the picklist");
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception occurred while handling picklist field");
			e.printStackTrace();
		}
	}
	
	/**
	 * The field and alias vectors are paired by position, so the alias vector must be at least as
	 * long. With no fields the map is empty.
	 */
	public static Map<String,String> getUdfAliasMap() throws Exception
	{
		Vector userCustomModuleFields = ServiceDeskUtil.getInstance().getUserCustomModuleFields();
		
		Vector<String> fieldVector = (Vector<String>) userCustomModuleFields.get(0);
		Vector<String> aliasVector = (Vector<String>) userCustomModuleFields.get(1);
		Map<String, String> map = new HashMap<>();
		if(fieldVector!=null && fieldVector.size() > 0)
		{
			for(int i = 0; i < fieldVector.size(); i++)
			{
				map.put(fieldVector.get(i),aliasVector.get(i));
			}
		}
		return map;
	}

	/**
	 * Matches the key against API_NAME in the ColumnAliases rows of the user custom-field data and
	 * returns COLUMNALIASESID. It returns null when there is no data or no match.
	 */
	public static Long getAttributeId(String key) throws Exception
	{
		Long attributeId = null;
		DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("UserAdditionalFields");
		if(dObject != null && !dObject.isEmpty())
		{
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases","API_NAME"), key, QueryConstants.EQUAL);
			Row row = dObject.getRow("ColumnAliases", crit);
			if(row != null)
			{
				attributeId = (Long)row.get("COLUMNALIASESID");
			}
		}
		return attributeId;
	}

	/**
	 * Metadata is read against the User entity's template id. On error it logs and returns null.
	 */
	public static JSONObject getAttributeInfo(Long attributeId) throws Exception
	{
		Long templateId = CustomModuleUtil.getEntityID("User");
		JSONObject fieldAttributeJson = null;
		try {
			fieldAttributeJson = AdditionalFieldUtil.getAttributeProperties(attributeId, templateId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Error obtained while getting the picklist values");
			e.printStackTrace();
		}
		return fieldAttributeJson;
	}
}
