package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    /**
     * Returns all integration services, loading them once into the cache. Returns null if the load
     * fails before anything is cached.
     */
    public JSONArray getIntegrationServicesDetails() {
        JSONArray serviceArray = (JSONArray) CacheUtil.getFromCache("INTEGRATION_SERVICES");
        try {
            if (serviceArray == null) {
                // fetch data from database
                JSONArray allServicesData = getAllServicesData();
                serviceArray = new JSONArray();
                // The loop copies the loaded rows in reverse, so rows A, B, C are cached as C, B,
                // A. Lookups that stop at the first match therefore find the row that came last
                // from the database.
                for (int i=allServicesData.length()-1; i>-1; i--) {
                    JSONObject serviceObject = allServicesData.getJSONObject(i);
                    serviceArray.put(serviceObject);
                }

                // The cached array is registered with the tables it is built from.
                ArrayList list = new ArrayList();
                list.add("Services");
                list.add("ServiceAction");
                list.add("ServiceActionConfig");
                list.add("ServiceRequestData");
                CacheUtil.addToCache("INTEGRATION_SERVICES", serviceArray, list);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while getting service integration details");
            e.printStackTrace();
        }
        return serviceArray;
    }

    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, Long serviceID) {
        JSONObject serviceObject = getIntegrationService(serviceID);
        // "actions" is removed so that only the service fields and the new configuration go to
        // saveServiceDetails.
        serviceObject.remove("actions");
        serviceObject.put("configuration", serviceConfigObject);
        try {
            saveServiceDetails(serviceObject, serviceID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating service integration details");
            e.printStackTrace();
        }
    }

    /**
     * Unknown service names are ignored.
     */
    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        if(serviceID != null) {
            updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
        }
    }

    public Long getIntegrationServiceID(String serviceName) {
        JSONArray serviceArray = getIntegrationServicesDetails();
        for (int i=0; serviceArray != null && i<serviceArray.length(); i++) {
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            // Names are compared ignoring case, and the first match in the cached order wins.
            if (serviceObject.getString("name").equalsIgnoreCase(serviceName)) {
                return serviceObject.getLong("id");
            }
        }
        return null;
    }

    public String getIntegrationServiceName(Long serviceID) {
        try {
            if (serviceID == null) {
                return null;
            }
            JSONObject servicesObj = getServicesTableFromCache().getJSONObject("services");
            // optString with a null default gives null when the ID is not present.
            String serviceName = (String) servicesObj.optString(serviceID.toString(), null);
            if (serviceName != null) {
                return serviceName;
            }
            // The name was not in the current portal's service table. The lookup is retried as the
            // default helpdesk and its first owner, and the finally block always restores the
            // caller's user and helpdesk, even when the retry throws.
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            Long currentUserID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                
                // The default helpdesk must have at least one owner, because get(0) is used as the
                // acting user.
                CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
                MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
                MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
                servicesObj = getServicesTableFromCache().getJSONObject("services");
                return (String) servicesObj.optString(serviceID.toString(), null);
            } finally {
                MDHThreadLocal.setUserId(currentUserID);
                MDHThreadLocal.setHelpdeskId(currentPortalID);
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getIntegrationServiceName", e);
        }
        return null;
    }

    // Get specific service details by service ID.
    public JSONObject getIntegrationService(Long serviceID) {
        if (serviceID == null) {
            return null;
        }
        JSONArray serviceArray = getIntegrationServicesDetails();
        for (int i=0; i<serviceArray.length(); i++) {
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            if (serviceObject.getLong("id") == serviceID) {
                return serviceObject;
            }
        }
        return null;
    }

    // Get specific service details by service name.
    public JSONObject getIntegrationService(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID != null ? getIntegrationService(serviceID) : null;
    }

    // Get service configuration.
    public JSONObject getIntegrationServiceConfiguration(Long serviceID) {
        String port =null;
        String server=null;
        String protocal=null;
        JSONObject vars = getIntegrationVariables(serviceID);
        try {
            // A "url" variable takes precedence over the basic action URL of the service.
            String url=vars.has("url")? vars.getJSONObject("url").getString("value") :getBasicActionURL(getIntegrationService(serviceID));
        if(url!=null){
            URL conUrl = new URL(url);
             server =conUrl.getHost();
             port = conUrl.getPort()+"";
             protocal = conUrl.getProtocol();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        JSONObject config = new JSONObject();
        // When variables exist, the same object is returned with entries added to it. Values
        // already present for port, server or protocol win over the ones taken from the URL.
        if(vars != null) {
            config = vars;
        }
        if(port!=null &&!config.has("port")) {
            config.put("port",port);
        }
        if(server!=null&&!config.has("server")) {
            config.put("server",server);
        }
        if(protocal!=null&&!config.has("protocol")) {
            config.put("protocol",protocal);
        }
        return config;
    }

    // Get service configuration by service name.
    public JSONObject getIntegrationServiceConfiguration(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID != null ? getIntegrationServiceConfiguration(serviceID) : null;
    }

    // Get Application ID for a specific service name.
    public String getIntegrationServiceAppID(String serviceName) {
        JSONObject serviceObject = getIntegrationService(serviceName);
        // The service's variables must contain appID.value, otherwise this throws.
        return serviceObject != null ? getIntegrationVariables(serviceName).getJSONObject("appID").getString("value") : null;
    }

    public void addAlert(String serviceName, String alert) {
        Long serviceID = getIntegrationServiceID(serviceName);
        try{
        // Any failure while storing the alert is ignored, and nothing reaches the caller.
        updateVariables(new JSONObject().put("alert",alert), serviceID, null);
        }catch(Exception e){

        }
    }

    public boolean isServiceEnabled(String serviceName) {
		// Inside an ESM directory every service is reported as disabled, whatever its stored flag
		// says.
		if (MDHThreadLocal.isESMDirectory()) {
			return false;
		}
        JSONObject service = getIntegrationService(serviceName);
        if(service != null ) {
        	// The service object must carry "isEnabled", otherwise getBoolean throws.
        	return service.getBoolean("isEnabled");
        }
        
    	return false;
    }
    
    /**
     * Looks up the user by mobile number while running as the default helpdesk's first owner. It
     * returns {"more_than_one_user":"true"} if several users match. It returns null when no user
     * matches or on any failure, because exceptions are logged and not rethrown. The caller's user
     * and helpdesk are restored in every case.
     */
    public JSONObject getUserDetails(String mobileNumber) throws Exception{
		Long currentUserID = MDHThreadLocal.getUserId();
		Long selectedPortalID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			CustomList<Long> ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(ITHelpDeskOwner.get(0));
					
        	JSONObject searchCriteria = new JSONObject()
        		.put("field","mobile")
        		.put("value",mobileNumber)
        		.put("condition", "=");
        	
        	JSONArray fieldsRequired = new JSONArray()
        		.put("id")
        		.put("email_id");
    		
			JSONObject list_info = new JSONObject();
			list_info.put("get_total_count", true);
			list_info.put("search_criteria", searchCriteria);
			list_info.put("fields_required", fieldsRequired);

        	APIResult result=SDPAPIUtil.invokeListAPICall("user", list_info, null, null, false, false).result;
        	// A missing "users" array throws inside the try, and the method then ends with null.
        	if (result.getResultJSON(EntityOperation.GET).optJSONArray("users").length()>1){
        		return new JSONObject().put("more_than_one_user", "true");
        	}
        	JSONObject userDetails = result.getResultJSON(EntityOperation.GET).optJSONArray("users").optJSONObject(0);
        	
        	if (userDetails == null) {
        		return null;
        	}
        	ArrayList<String> list=new ArrayList<String>();
        	list.add("AaaContactInfo");
        	list.add("SDUser");
        	list.add("AaaUserContactInfo");
        	// The USER_CONTACT cache maps mobile number to user details. An existing map gets the
        	// new entry, or a new map is created.
        	JSONObject existingCache = (JSONObject)CacheUtil.getFromCache("USER_CONTACT");
            if (existingCache != null){
            	existingCache.put(mobileNumber, userDetails);
            	CacheUtil.addToCache("USER_CONTACT", existingCache, list);
            }
            else{
            	JSONObject userDetailsForCache = new JSONObject().put(mobileNumber, userDetails);
            	CacheUtil.addToCache("USER_CONTACT", userDetailsForCache, list);
            }
        	return userDetails;
        	
    	} catch(Exception e) {
    		logger.log(Level.INFO, "Exception while fetching user details"+e.getLocalizedMessage());
    		
    	}finally {
			MDHThreadLocal.setUserId(currentUserID);
			MDHThreadLocal.setHelpdeskId(selectedPortalID);

		}
        return null;
    }
  
    /**
     * Returns false and writes nothing when serviceID is null or the insert fails. The value is
     * read back with new JSONObject, so it should be JSON object text.
     */
    public boolean saveFieldsData(Long serviceID, String module, String moduleID, String value) throws Exception {
        if(serviceID != null) {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceActionFieldsData");
            row.set("SERVICEID", serviceID);
            row.set("MODULE", module);
            row.set("MODULEID", moduleID);
            row.set("VALUE", value);
            dObj.addRow(row);
            try{
                ResourcesUtil.getInstance().add(dObj);
                return true;
            } catch(Exception e){
                logger.log(Level.SEVERE, "Exception while adding service action field data.");
                e.printStackTrace();
            }
        }

        return false;
    }

    public void updateFieldsData(Long fieldsDataID, String value) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("ServiceActionFieldsData");
        updateQuery.setUpdateColumn("VALUE", value);
        Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
        updateQuery.setCriteria(crit);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Updates the row if one is found through the cached fields map, otherwise inserts a new one.
     * Which path runs therefore depends on the cache matching the table.
     */
    public void updateFieldsData(String serviceName, String module, String moduleID, String value) throws Exception {
        JSONObject fieldsData = getFieldsData(serviceName, module, moduleID);
        if(fieldsData != null) {
            Long fieldsDataID = fieldsData.getLong("fieldsDataID");
            updateFieldsData(fieldsDataID, value);
        } else {
            saveFieldsData(getIntegrationServiceID(serviceName), module, moduleID, value);
        }
    }
    
    /**
     * Failures are logged and not thrown.
     */
    public void deleteFieldsData(Long fieldsDataID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{fieldsDataID, e.getMessage()});
            e.printStackTrace();
         
        }
    }

    public void deleteFieldsData(String serviceName, String module, String moduleID) throws Exception {
        deleteFieldsData(getServiceID(serviceName), module, moduleID);   
    }

    /**
     * Deletes only rows that match the service, module and moduleID together.
     */
    public void deleteFieldsData(Long serviceID, String module, String moduleID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0);
            Criteria crit1 = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0));
            Criteria crit2 = crit1.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
            ResourcesUtil.getInstance().delete(crit2);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{moduleID, e.getMessage()});
            e.printStackTrace();
         
        }
    }

    /**
     * Builds the forward map: service name, then module, then moduleID, then {value,
     * fieldsDataID}. Services with no rows are left out. If anything throws, the partly filled map
     * is returned and is not cached, so the next call rebuilds it.
     */
    public JSONObject getAllFieldsData() {
        JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("SERVICE_ACTION_FIELDS_DATA");

        if (fieldsData == null) {
            fieldsData = new JSONObject();
            try {
                ArrayList serviceIDs = getAllServiceIDs();
                for(int i=0; i<serviceIDs.size(); i++){
                    Long serviceID = (Long) serviceIDs.get(i);
                    JSONObject services = getServiceDetails(serviceID);
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    Column column = new Column("ServiceActionFieldsData", "*");
                    selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
                    selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        // VALUE must be JSON object text. A row that does not parse stops the
                        // whole load.
                        JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));

                        // If two rows share a module and moduleID, the one read later overwrites
                        // the earlier one.
                        if (serviceFieldData.has(module)) {
                            JSONObject moduleData = serviceFieldData.getJSONObject(module);
                            moduleData.put(moduleID, value);
                            serviceFieldData.put(module, moduleData);
                        } else {
                            serviceFieldData.put(module, new JSONObject().put(moduleID, value));
                        }
                    }
                    if(serviceFieldData.length() > 0) {
                        fieldsData.put(services.getString("name"), serviceFieldData);
                    }
                }
                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching from SERVICEACTIONFIELDSDATA");
                e.printStackTrace();
            }
        }

        return fieldsData;
    }

    public JSONObject getFieldsData(String serviceName) {
        return getAllFieldsData().optJSONObject(serviceName);
    }
    
    public JSONObject getFieldsData(String serviceName, String module) {
        JSONObject serviceObject = getFieldsData(serviceName);
        if(serviceObject != null) {
            return serviceObject.optJSONObject(module);
        }
        return null;
    }

    public JSONObject getFieldsData(String serviceName, String module, String moduleID) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        if(moduleObject != null) {
            return moduleObject.optJSONObject(moduleID.toString());
        }
        return null;
    }

    /**
     * Returns one matching entry, with "moduleID" added to that entry in the map. JSONObject key
     * order is not defined, so when several entries match, which one is returned is not fixed.
     */
    public JSONObject getFieldsData(String serviceName, String module, String key, String value) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        if(moduleObject != null) {
            Iterator i = moduleObject.keys();
            while(i.hasNext()) {
                String moduleID = i.next().toString();
                JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
                JSONObject valueObject = moduleIDObject.getJSONObject("value");
                if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
                    return moduleIDObject.put("moduleID", moduleID);
                }
            }
        }
        return null;
    }

    /**
     * Collects every matching entry, each tagged with its moduleID. It returns an empty array when
     * nothing matches.
     */
    public JSONArray getFieldsDataArray(String serviceName, String module, String key, String value) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        JSONArray fieldsData = new JSONArray();
        if(moduleObject != null) {
            Iterator i = moduleObject.keys();
            while(i.hasNext()) {
                String moduleID = i.next().toString();
                JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
                JSONObject valueObject = moduleIDObject.getJSONObject("value");
                if(valueObject.has(key) && valueObject.getString(key).equals(value)) {
                    moduleIDObject.put("moduleID", moduleID);
                    fieldsData.put(moduleIDObject);
                }
            }
        }
        return fieldsData;
    }

    /**
     * Builds the reverse map: service name, then module, then id, then an array of entries. For
     * example, an entry whose value.id is [5,7] is listed under both "5" and "7". A cached map
     * that is empty is rebuilt as well as a missing one.
     */
    public JSONObject getReverseFieldData() {
    	JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("REVERSE_SERVICE_ACTION_FIELDS_DATA");

        if (fieldsData == null || fieldsData.length() == 0) {
            fieldsData = new JSONObject();
            try {
            	JSONArray services = getIntegrationServicesDetails();
                for(int i=0; i<services.length(); i++) {
                	JSONObject service = services.getJSONObject(i);
                    Long serviceID = service.getLong("id");                    
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    Column column = new Column("ServiceActionFieldsData", "*");
                    selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
                    selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
                        value.put("moduleId", moduleID);
                        
                        // Rows whose value has no "id" cannot be keyed by id, so they are left out
                        // of the reverse map.
                        Object tempBoo = value.getJSONObject("value").opt("id");
                        if(tempBoo==null) {
                        	continue;
                        }
                        JSONObject moduleValues = new JSONObject();
                        if (tempBoo instanceof JSONArray) {
                            JSONArray arrayOfIds = value.getJSONObject("value").getJSONArray("id");
                            for (int j =0;j<arrayOfIds.length();j++) {
                            	// Each id gets its own one-element array, parsed from text, so
                            	// later appends to one id's array do not show up under another id.
                            	moduleValues.put(arrayOfIds.getString(j), new JSONArray("["+value.toString()+"]"));
                            }
                        }
                        else {
                        	moduleValues.put(tempBoo.toString(), new JSONArray("["+value.toString()+"]"));
                        }
                        
                        if (serviceFieldData.has(module)) {
                            JSONObject moduleData = serviceFieldData.getJSONObject(module);
                            JSONObject mergedJSON = new JSONObject(moduleData, JSONObject.getNames(moduleData));
                            for(String key : JSONObject.getNames(moduleValues)) {
                            	// When an id already exists for this module, the entry is appended
                            	// to its array instead of replacing it.
                            	if(mergedJSON.has(key)) {
                            		mergedJSON.getJSONArray(key).put(moduleValues.getJSONArray(key).get(0));
                            	}
                            	else {
                            		mergedJSON.put(key, moduleValues.get(key));
                            	}
                            }
                            serviceFieldData.put(module, mergedJSON);
                        } else {
                            serviceFieldData.put(module, moduleValues);
                        }
                    }
                    if(serviceFieldData.length() > 0) {
                        fieldsData.put(service.getString("name"),serviceFieldData);
                    }
                }
                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("REVERSE_SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching from SERVICEACTIONFIELDSDATA");
                e.printStackTrace();
            }
        }
        return fieldsData;
    	
    }

    /**
     * Reads global variables laid out as module, then service ID, then variables. A null module
     * means "integration". It returns an empty object when nothing is found or anything throws.
     */
    private JSONObject getTemplateVariables(Long serviceID, String module) throws Exception {
        JSONObject templateVariables = new JSONObject();
        if(module == null) {
            module = "integration";
        }
        try {
	        JSONObject vars = GlobalVariablesUtil.getGVJoinJSON();
	        
	        if(vars.has(module)){
	            JSONObject app_integration = vars.getJSONObject(module);
	
	            if(app_integration.has(serviceID.toString())){
	                templateVariables = app_integration.getJSONObject(serviceID.toString());
	            }
	        }
        } catch(Exception e) {
        	
        }
        return templateVariables;
    }

    /**
     * Replaces every "${key}" in the template with the string value of that key. Because of
     * quoteReplacement, "$" and "\" in values stay literal: "Hi ${user}" with user "a$b" gives "Hi
     * a$b". Keys go into the pattern as given, so they must not contain regex metacharacters.
     */
    private String replaceTemplateFields(String template, JSONObject fields) {
        Iterator placeholders = fields.keys();
        while(placeholders.hasNext()) {
            String placeholder = placeholders.next().toString();
            template = template.replaceAll("\\$\\{"+placeholder+"\\}", Matcher.quoteReplacement(fields.getString(placeholder)));
        }
        return template;
    }

}
