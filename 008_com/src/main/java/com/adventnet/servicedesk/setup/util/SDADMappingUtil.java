/*
 * Keeps and edits mappings from service-desk field names to AD field names, stored as SDADFieldMap
 * rows grouped by DOMAIN_ID. A single shared instance loads the domain-less rows once, at
 * construction, as the default mapping. getSDADMapping returns a domain's own mapping and falls
 * back to that default when there is none. insertSDADMapping and updateSDADMapping write mappings
 * back. The two field-listing methods pair either CMDB requester attributes or user UDF fields
 * with a mapping to build JSON rows that flag which fields are mapped, and
 * getSelectedFieldMappings turns a submitted form back into Properties.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDADMappingUtil {
    /**
     * Shared instance, created on the first getInstance call and reused by every later call.
     */
    private static SDADMappingUtil mapUtil = null;
    /**
     * Default mapping loaded by init and handed out by getSDADMapping as the same object, so a
     * caller that changes it changes later lookups too; it stays the empty initial Properties if
     * loading throws, and becomes null if the query result has no SDADFieldMap table.
     */
    private Properties defaultMapping = new Properties();
    private static Logger logger = Logger.getLogger(SDADMappingUtil.class.getName());

	public static final String SD_PHONE = "phone";
	public static final String SD_MOBILE = "mobile";
	public static final String SD_DEPARTMENT = "department";
	public static final String SD_SITE = "site";
	public static final String SD_JOBTITLE = "jobTitle";
	public static final String SD_EMAIL = "email";
	public static final String SD_REPORTINGTO = "reportingTo";
	public static final String SD_MOVEASSOCIATEDASSETSTO = "MoveAssociatedAssetsTo";
    public static final String SD_EMPLOYEEID = "employeeid";
    
    /**
     * Private, so construction and the database read in init happen only through getInstance.
     */
    private SDADMappingUtil() {
        init();

    }

    public static SDADMappingUtil getInstance() {
        if (mapUtil == null) {
            mapUtil = new SDADMappingUtil();
        }

        return mapUtil;
    }

    /**
     * Failures are logged and swallowed, so the instance is still created and getSDADMapping then
     * returns whatever defaultMapping holds.
     */
    private void init() {
        try {
            defaultMapping = getDefaultMapFromDB();
            logger.log(Level.INFO, "SDADMappingUtil Initialized");
        } catch (Exception ex) {
            logger.log(Level.FINE, "Probelm in initializing SDADMappingUtil");
            ex.printStackTrace();
        }
    }

    private Properties getDefaultMapFromDB() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDADFieldMap"));
        sq.addSelectColumn(Column.getColumn("SDADFieldMap", "*"));
        // The criteria compares DOMAIN_ID with a null value, so it targets the rows that belong to
        // no domain; these form the default mapping.
        Criteria c = new Criteria(Column.getColumn("SDADFieldMap", "DOMAIN_ID"), null, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return getMappingFromDO(dObject);
    }

    /**
     * Copies each row's SDFieldName to ADFieldName into Properties; a repeated SDFieldName keeps
     * the value of the later row. Returns null for a null object, a missing table, or any
     * exception, and Properties rejects null keys and values, so one row with a null name makes
     * the whole result null rather than partial.
     */
    public Properties getMappingFromDO(DataObject dataObj) {
        try {

            if (dataObj == null || !dataObj.containsTable("SDADFieldMap")) {
                return null;
            }
            Iterator rows = dataObj.getRows("SDADFieldMap");
            Properties props = new Properties();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String sdName = (String) row.get("SDFieldName");
                String adName = (String) row.get("ADFieldName");
                props.setProperty(sdName, adName);
            }

            return props;

        } catch (Exception ex) {
            return null;
        }
    }

    public DataObject getMappingDOForDomain(String domainName) throws Exception {
        try {
            // An empty name is turned into null so both cases give the same criteria.
            if (domainName == null || domainName.equals("")) {
                domainName = null;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            sq.addSelectColumn(Column.getColumn("SDADFieldMap", "*"));

            // Joins each domain to its mapping rows through DOMAINID = DOMAIN_ID, so one query
            // returns the domain id together with its SDADFieldMap rows.
            Join mapping = new Join("DomainInfo", "SDADFieldMap", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, 2);
            sq.addJoin(mapping);
            Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
            sq.setCriteria(c);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            return dObject;
        } catch (Exception ex) {
            // On failure an empty DataObject is returned instead of throwing; getMappingFromDO
            // finds no SDADFieldMap table in it and returns null, so getSDADMapping falls back to
            // the default.
            logger.log(Level.INFO, "Exception in getting mapping DO for domain." + domainName);
            DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
            return newDO;

        }
    }

    /**
     * Never returns a domain's mapping on error: an empty name, no mapping rows, or an exception
     * all yield defaultMapping.
     */
    public Properties getSDADMapping(String domainName) {
        try {
            if (domainName == null || domainName.equals("")) {
                logger.log(Level.INFO, "Domain name is null or empty. Hence returning default SD-AD mapping props. ");
                return defaultMapping;
            }
            DataObject dObject = getMappingDOForDomain(domainName);
            Properties props = getMappingFromDO(dObject);
            if (props == null) {
                logger.log(Level.INFO, "No mapping is present for the domain " + domainName + " . Hence using the default SD AD field mapping.");
                return defaultMapping;
            }
            logger.log(Level.INFO, "SD AD MAPPING DO for domain name : " + domainName + " " + props);
            return props;

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Problem in getting the SD-AD field mapping for domain " + domainName + ". Hence returning default props.");
            return defaultMapping;
        }
    }

    /**
     * Returns "" instead of null when the key is absent, and also when mapingProps is null because
     * the resulting exception is caught; callers test the result with isNullOrEmpty.
     */
    public String getADFieldName(String sdKeyName, Properties mapingProps) {
    	try {
    		String adKeyName = (String) mapingProps.getProperty(sdKeyName);
    		if(adKeyName == null) {
    			return "";
    		}
    		return adKeyName;
    	} 
    	catch (Exception ex) {  
    		return "";
    	}
    }

    public boolean isNullOrEmpty(String value) {
        if (value == null || value.equals("")) {
            return true;
        }
        return false;

    }

    /**
     * Only rewrites ADFieldName on rows whose SDFieldName already exists in dataObj; keys with no
     * matching row are skipped and no rows are added (insertSDADMapping does that). If dataObj
     * holds no SDADFieldMap row, r is null, the exception is printed and nothing is saved; callers
     * get no signal of failure.
     */
    public void updateSDADMapping(DataObject dataObj, Properties modProps) {
        try {
            DataObject modObj = (DataObject) dataObj.clone();
            Row r = modObj.getFirstRow("SDADFieldMap");
            // Read only so the success log can name the domain.
            Long domain_id = (Long) r.get("DOMAIN_ID");
            Enumeration enumer = modProps.keys();
            while (enumer.hasMoreElements()) {
                String sdKey = (String) enumer.nextElement();
                String adKey = (String) modProps.getProperty(sdKey);
                Criteria c = new Criteria(Column.getColumn("SDADFieldMap", "SDFieldName"), sdKey, QueryConstants.EQUAL);
                // Looks up the row within the clone, so edits go into the object that is saved
                // below.
                Row row = modObj.getRow("SDADFieldMap", c);
                if (row != null && row.get("SDFieldName") != null) {
                    row.set("ADFieldName", adKey);
                    modObj.updateRow(row);
                }
            }
            ResourcesUtil.getInstance().update(modObj);
            logger.log(Level.INFO, "Successfully updated the modified mapping props for domain id : " + domain_id);

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Builds one new row per key, all tagged with domainId, and saves them in a single update.
     * Existing rows for the domain are not checked, and a failure is only logged.
     */
    public void insertSDADMapping(Long domainId, Properties props) {
        try {
            DataObject newMap = ResourcesUtil.getInstance().constructDataObject();
            Enumeration enumer = props.keys();
            while (enumer.hasMoreElements()) {
                String sdKey = (String) enumer.nextElement();
                String adKey = (String) props.getProperty(sdKey);
                Row row = new Row("SDADFieldMap");
                row.set("DOMAIN_ID", domainId);
                row.set("SDFieldName", sdKey);
                row.set("ADFieldName", adKey);
                newMap.addRow(row);
            }
            ResourcesUtil.getInstance().update(newMap);
            logger.log(Level.INFO, "Successfully created the mapping props for domain id : " + domainId);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Probelm while inserting the SD AD mapping in DB.");
            ex.printStackTrace();
        }
    }

    /**
     * Lists each requester CMDB attribute that has a column name as a JSON row. With no domain
     * every row is unselected; otherwise a row is selected when mapProps maps its COLUMNNAME to a
     * non-empty value, e.g. a mapping of the column to "department" gives isSelected true and
     * mappedADValue "department". An exception ends the loop and returns the rows built so far.
     */
    public ArrayList<JSONObject> getConfiguredAdditionalFields(Properties mapProps, String selectedDomain) {
        ArrayList<JSONObject> attributeDetailsList = new ArrayList<JSONObject>();
        try {
            DataObject attributeDO = getAttributeInfoForRequester();
            if (attributeDO != null && attributeDO.containsTable("Attributes")) {

                // Attributes with a null COLUMNNAME are left out, since the mapping is keyed by
                // column name.
                Criteria cr = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, QueryConstants.NOT_EQUAL);
                Iterator itr = attributeDO.getRows("Attributes", cr);
                while (itr.hasNext()) {
                    Row attRow = (Row) itr.next();

                    String attribute = (String) attRow.get("ATTRIBUTE");
                    String columnName = (String) attRow.get("COLUMNNAME");
                    // DATATYPEID must be a non-null Integer; otherwise the exception stops the
                    // listing at this row.
                    String dataTypeID = ((Integer) attRow.get("DATATYPEID")).toString();
                    
                    if (selectedDomain == null) {
                    	attributeDetailsList.add(constructJSONObject(attribute, dataTypeID, columnName, false, ""));
                               
                  } else {
               	   String value = getInstance().getADFieldName(columnName, mapProps);
               	   if(!getInstance().isNullOrEmpty(value)){
               		   attributeDetailsList.add(constructJSONObject(attribute, dataTypeID, columnName, true, value));
                   } else {
               		   attributeDetailsList.add(constructJSONObject(attribute, dataTypeID, columnName, false, ""));
                   }
                }
                }
            } else {
                logger.log(Level.INFO, "No additional fields present for Requester");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting SDAP map for domain : {0}", selectedDomain);
            e.printStackTrace();
        }
        return attributeDetailsList;
    }
    
    /**
     * Same JSON rows as getConfiguredAdditionalFields, built from the user-module UDF fields
     * returned by the list API instead of CMDB attributes, keyed by each field's "name".
     */
    public ArrayList<JSONObject> getConfiguredUserAdditionalFields(Properties mapProps, String selectedDomain) {
    	  ArrayList<JSONObject> additionalFieldDetailsList = new ArrayList<JSONObject>();
          try {
        	  String urlPath = "/udf_fields";
  		  //API call to get the user additional/UDF fields
  		  JSONObject inputData = new JSONObject();
  		  JSONObject list_info = new JSONObject();
  		  // Pages hold 100 rows, so start_index steps 1, 101, 201 and so on; list_info sits inside
  		  // inputData, so setting start_index in the loop changes the next request.
  		  list_info.put("row_count", 100);
  		  inputData.put("list_info", list_info);
  		  JSONObject category = new JSONObject();
  		  category.put("name", "user");
  		  inputData.put("module", category);
  		  int start_index = 1;
  		  boolean hasMoreRows = true;
  		  while(hasMoreRows) {
			list_info.put("start_index", start_index);
  		  APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, urlPath, null, null, true, false, null, null, null, false);
  		  JSONArray fieldsJSONArray = (JSONArray) (apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields"));
  		  //To handle pagination
		  hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
		  if(hasMoreRows) {
			start_index = start_index + 100;
		  }
          JSONObject fieldJSON = null;
          for(int i=0;i<fieldsJSONArray.length(); i++) {
              fieldJSON = (JSONObject) fieldsJSONArray.get(i);
  
              String attribute = (String) fieldJSON.get("display_name"); 
              String columnName = (String) fieldJSON.get("name"); 
              String fieldType = (String) fieldJSON.get("field_type");
              String dataTypeId = "";
              // Text, multi-line and pick-list fields get data type "1", Numeric gets "2",
              // Date/Time gets "3", and any other type gets "".
              if(( (fieldType != null) && (("Single Line".equals(fieldType)) || ("Multi Line".equals(fieldType)) || ("Pick List".equals(fieldType))) )) {
                  dataTypeId = "1";
                  if("Single Line".equals(fieldType)) {
                	  fieldType = "single-line";
                  } else if("Multi Line".equals(fieldType)) {
                	  fieldType = "multi-line";
                  } else if("Pick List".equals(fieldType)) {
                	  fieldType = "pick-list";
                  }
                } else if((fieldType != null) && ("Numeric".equals(fieldType))) {
                	dataTypeId = "2";
                } else if((fieldType != null) && ("Date/Time".equals(fieldType))) {
                  	dataTypeId = "3"; 
                  	fieldType = "date-time";
                }
              // Same selection rule as in getConfiguredAdditionalFields: selected only when a
              // domain is given and the field name has a non-empty mapped value.
              if(selectedDomain == null) {
                	  additionalFieldDetailsList.add(constructJSONObject(attribute, dataTypeId, columnName, false, ""));              
              } else {
            	   String value = getInstance().getADFieldName(columnName, mapProps);
            	   if(!getInstance().isNullOrEmpty(value)){
            		   additionalFieldDetailsList.add(constructJSONObject(attribute, dataTypeId, columnName, true, value));
                } else {
            		   additionalFieldDetailsList.add(constructJSONObject(attribute, dataTypeId, columnName, false, ""));
                }
             }
          }
          }
          } catch(Exception e) {
		    // Any failure, including an API page without udf_fields, stops paging and returns the
		    // rows collected so far.
		    e.printStackTrace();
		  }  
          return additionalFieldDetailsList;
    }
    
    /**
     * Resolves the edited CI type for "User", gathers its parent type ids and reads their
     * attribute DataObject from the CMDB cache; returns null if any step throws.
     */
    private DataObject getAttributeInfoForRequester() {
        DataObject ciTypeAttributesDO = null;
            try {
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
            Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
            ciTypeAttributesDO = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeIdVec);
        } catch (Exception e) {
            }
        return ciTypeAttributesDO;
    }
    
    /**
     * A put failure is logged and the partly filled object is still returned.
     */
    private JSONObject constructJSONObject(String attribute, String dataTypeID, String columnName, boolean isSelected, String mappedADValue) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("attribute", attribute);
            jsonObj.put("dataTypeID", dataTypeID);
            jsonObj.put("columnName", columnName);
            jsonObj.put("isSelected", isSelected);
            jsonObj.put("mappedADValue", mappedADValue);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when populating JSON for attribute : {0} - {1}", new String[]{attribute, e.getMessage()});
             e.printStackTrace();
        }

        return jsonObj;
    }
    
    /**
     * Takes the parameters whose names start with ATTRIBUTE_, IMPACTID or udf_ and maps each one
     * to the first value of VAL_<name> or UVAL_<name>. UVAL_ is read second, so it wins when both
     * are non-empty: VAL_ATTRIBUTE_5 = ["mail"] and UVAL_ATTRIBUTE_5 = ["title"] give ATTRIBUTE_5
     * = "title". Map values must be String arrays, and a failure stops the scan and returns what
     * was collected.
     */
    public Properties getSelectedFieldMappings(Map requestParamsMap) {
        Properties selectedProps = new Properties();
         try {
        Iterator keyItr = requestParamsMap.keySet().iterator();
        while (keyItr.hasNext()) {
           String parameter = (String) keyItr.next();
           if (parameter.startsWith("ATTRIBUTE_") || parameter.startsWith("IMPACTID") || parameter.startsWith("udf_")) {
              String[] valueArr = (String[]) requestParamsMap.get(parameter);
              // The parameter's own value array has to be present, but only the VAL_ and UVAL_
              // companions supply the mapped name.
              if (valueArr != null) {
           	   String[] mappedADValue = (String[]) requestParamsMap.get("VAL_"+parameter);
           	   if(mappedADValue != null && !isNullOrEmpty(mappedADValue[0])){
           		   selectedProps.setProperty(parameter, mappedADValue[0]);
           	   }
           	    mappedADValue = (String[]) requestParamsMap.get("UVAL_"+parameter);
	           	   if(mappedADValue != null && !isNullOrEmpty(mappedADValue[0])){
	           		 selectedProps.setProperty(parameter, mappedADValue[0]);
	           	   }
              }
           }
        }
        
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when reading selected AD mappings : {0}", e.getMessage());
              e.printStackTrace();
        }
        
    	return selectedProps;

    }
}
