package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads integration services and their actions from the Services and ServiceAction tables into
 * JSON, and deletes services, actions and field data.
 */
public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    /**
     * Returns the SERVICEID of every Services row, or an empty list when there are none.
     */
    public ArrayList getAllServiceIDs() throws Exception {
        ArrayList allServiceIDs = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Iterator iter = dObj.getRows("Services");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            allServiceIDs.add(row.get("SERVICEID"));
        }
        return allServiceIDs;
    }

    /**
     * Fetch service details for a service with a given name
     *
     * @param serviceName : Name of the service
     * @return : JSONObject containing details of the service
     */
    public JSONObject getServiceDetails(String serviceName) throws Exception {
        // The name is first resolved to an ID through getServiceID.
        return getServiceDetails(getServiceID(serviceName));
    }

    /**
     * Fetch service details for a service with a given service ID
     *
     * @param serviceID : serviceID of the service
     * @return : JSONObject containing details of the service
     */
    public JSONObject getServiceDetails(Long serviceID) throws Exception {
        // Returns an empty object when no row matches, and only the first matching row is used.
        // Query errors are logged and rethrown.
        JSONObject serviceDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getRow("Services");
                serviceDetails.put("id", row.get("SERVICEID"));
                serviceDetails.put("name", row.get("SERVICENAME"));
                serviceDetails.put("description", row.get("DESCRIPTION"));
                serviceDetails.put("isEnabled", row.get("ISENABLED"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching details for service with ID [{0}] : {1}",
                    new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return serviceDetails;
    }

    /**
     * Fetch all actions inside a service for a service with a given serviceID
     *
     * @param serviceID : serviceID of the service
     * @return : ArrayList of serviceActionIDs
     */
    public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {

        ArrayList allActionIDs = new ArrayList();

        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
        sq.addJoin(join1);

        Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Iterator iter = dObj.getRows("ServiceAction");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // Values are stored as Long because getFullServiceData casts each element back to
            // Long.
            allActionIDs.add((Long) row.get("SERVICEACTIONID"));
        }
        return allActionIDs;
    }

    /**
     * Get action details for the given action ID
     *
     * @param actionID - Action ID
     * @return action details
     */
    public JSONObject getFullActionDetails(Long actionID) throws Exception {
        // Scans every integration and every action in it. The first action with a matching id
        // wins, and null is returned when none matches.
        JSONArray integration_details = this.getIntegrationServicesDetails();
        int integrationDetailsLength = integration_details.length();
        for (int i = 0; i < integrationDetailsLength; i++) {
            JSONObject integration = integration_details.getJSONObject(i);
            // An integration without "actions" is treated as having none and is only logged.
            JSONArray actions = integration.optJSONArray("actions", new JSONArray());
            if (!actions.isEmpty()) {
                int actionsLength = actions.length();

                for (int j = 0; j < actionsLength; j++) {

                    // getLong returns a primitive, so actionID is unboxed here; a null actionID
                    // throws NullPointerException.
                    if (actions.getJSONObject(j).getLong("id") == actionID) {
                        return actions.getJSONObject(j);

                    }
                }
            }

            else {
                logger.log(Level.INFO, "actions not available for the service");
            }
        }

        return null;
    }

    /**
     * Matches service and action names case-insensitively. If a matching service lacks the action,
     * later services with the same name are still searched. Returns {"service": ..., "action":
     * ...}, or null when nothing matches.
     */
    public JSONObject getActionFromIntegrationServicesDetails(String serviceName, String actionName) throws Exception {
        JSONArray integrationDetails = getIntegrationServicesDetails();

        int integrationDetailsLength = integrationDetails.length();
        for (int i = 0; i < integrationDetailsLength; i++) {

            JSONObject integration = integrationDetails.getJSONObject(i);

            String intName = integration.getString("name");

            if (intName.equalsIgnoreCase(serviceName)) {

                // Unlike getFullActionDetails, this uses getJSONArray, which throws when a
                // matching integration has no "actions" key.
                JSONArray actions = integration.getJSONArray("actions");

                int actionsLength = actions.length();
                for (int j = 0; j < actionsLength; j++) {
                    if (actions.getJSONObject(j).getString("name").equalsIgnoreCase(actionName))
                        return new JSONObject().put("service", integration).put("action", actions.getJSONObject(j));
                }
            }
        }
        return null;
    }

    private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception {
        return getJSONForServiceActionReqConfig(itr, false);
    }

    /**
     * Builds a PARAM_KEY to PARAM_VALUE map from the given rows. Encrypted rows are decrypted
     * unless removeEncryptedValues is set, in which case they are dropped entirely rather than
     * kept in encrypted form. When two rows share a PARAM_KEY, the later row overwrites the
     * earlier one.
     */
    private Object getJSONForServiceActionReqConfig(Iterator itr, boolean removeEncryptedValues) throws Exception {
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // IS_ENCRYPTED is unboxed in the test below, so every row must carry a non-null value
            // or a NullPointerException is thrown.
            Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
            String paramValue = (String) row.get("PARAM_VALUE");
            if (isEncrypted && !removeEncryptedValues) {
                paramValue = getDecryptedValue(paramValue);
                jsonObject.put((String) row.get("PARAM_KEY"), paramValue);
            } else {
                if (!isEncrypted) {
                    jsonObject.put((String) row.get("PARAM_KEY"), paramValue);
                }
            }
        }
        // An empty result becomes JSONObject.NULL, so the key serializes as null rather than {}.
        if (jsonObject.length() == 0) {
            return JSONObject.NULL;
        }
        return jsonObject;
    }

    /**
     * Returns null on failure, which is logged and not thrown.
     */
    public String getServiceRequestData(Long actionID) {
        String data = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching request data for action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns an empty array when nothing matches or when the query fails; failures are only
     * logged.
     */
    public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {
        JSONArray fieldDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), isResponseField, QueryConstants.EQUAL));
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
            if (dObj.containsTable("ServiceActionFields")) {
                Iterator itr = dObj.getRows("ServiceActionFields");
                while (itr.hasNext()) {
                    JSONObject fieldObject = new JSONObject();
                    Row integrationFieldRow = (Row) itr.next();
                    fieldObject.put("id", integrationFieldRow.get("SERVICEACTIONFIELDID"));
                    fieldObject.put("label", integrationFieldRow.get("FIELDLABEL"));
                    fieldObject.put("default_value", integrationFieldRow.get("DEFAULTVALUE"));
                    fieldObject.put("type", integrationFieldRow.get("FIELDTYPE"));
                    fieldDetails.put(fieldObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}",
                    new Object[]{actionID, isResponseField, e.getMessage()});
            e.printStackTrace();
        }
        return fieldDetails;
    }

    public JSONObject getServiceActionReqConfigDetails(Long actionID) {
        return getServiceActionReqConfigDetails(actionID, false);
    }

    /**
     * Reads every ServiceActionConfig row for the action once, then filters them in memory by
     * PARAM_TYPE for each section. Any failure is logged, not thrown, and the caller gets
     * outputJson with only the sections filled before the failure.
     */
    public JSONObject getServiceActionReqConfigDetails(Long actionID,
                                                       boolean removeEncryptedValues) {
        JSONObject outputJson = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig", crit);

            Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "url_params", QueryConstants.EQUAL);
            Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
            outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1, removeEncryptedValues));

            Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_headers", QueryConstants.EQUAL);
            Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
            outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2, removeEncryptedValues));

            Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", QueryConstants.EQUAL);
            Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
            outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3, removeEncryptedValues));

            Criteria authDetailsCrit = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "auth_details", QueryConstants.EQUAL);
            Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "AuthDetails_Encrypt", QueryConstants.EQUAL);
            // Rows of both PARAM_TYPEs are merged into one auth_details object; on a key clash the
            // row iterated later wins.
            Criteria bindAll = authDetailsCrit.or(authDetails_Encrypt);
            Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
            outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4, removeEncryptedValues));

            Criteria response_format = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "response_format", QueryConstants.EQUAL);
            if (response_format != null) {
                Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
                outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5, removeEncryptedValues));
            }

            Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "payload_params", QueryConstants.EQUAL);
            // Only the first payload_params row is used. Its PARAM_VALUE becomes "type", and the
            // body comes from ServiceRequestData.
            Row row = dObj.getRow("ServiceActionConfig", payloadParams);
            JSONObject request_payload = new JSONObject();
            if (row != null) {
                String serviceRequestData = getServiceRequestData(actionID);
                // A missing body is treated as an empty JSON object.
                if (serviceRequestData == null) {
                    serviceRequestData = "{}";
                }
                try {
                    request_payload.put("data", new JSONObject(serviceRequestData));
                } catch (Exception e) {
                    // Data that is not a JSON object is kept as a plain string
                    request_payload.put("data", serviceRequestData);
                }
                request_payload.put("type", row.get("PARAM_VALUE"));
                outputJson.put("request_payload", request_payload);
            } else {
                // The key is kept with a JSON null when there is no payload row, so the output
                // always has request_payload.
                outputJson.put("request_payload", JSONObject.NULL);
            }


            JSONArray reqFields = getServiceActionFields(actionID, false); //false for getting request fields
            if (reqFields.length() == 0) {
                outputJson.put("request_fields", JSONObject.NULL);
            } else {
                outputJson.put("request_fields", reqFields);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching request_configs for action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return outputJson;

    }

    /**
     * If the lookup throws, the method returns "". Otherwise it returns whatever getResultObject
     * gives, which may be null and is turned into a JSON null by the caller.
     */
    public String getResponseScript(Long actionID) {
        String script = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching response_script for action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return script;
    }

    public JSONObject getServiceActionDetails(Long actionID) throws Exception {
        return getServiceActionDetails(actionID, false);
    }

    public JSONObject getServiceActionDetails(Long actionID,
                                              boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch action with ID [{0}]", new Object[]{actionID});
        JSONObject actionDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            Row row = dObj.getRow("ServiceAction");
            actionDetails.put("id", row.get("SERVICEACTIONID"));
            actionDetails.put("name", row.get("ACTIONNAME"));
            actionDetails.put("isEnabled", row.get("ISENABLED"));
            Object desc = row.get("DESCRIPTION");
            // An empty description is sent as a JSON null. Any other value, including null, is
            // passed through unchanged.
            desc = (desc != null && desc.toString().isEmpty()) ? JSONObject.NULL : desc;
            actionDetails.put("description", desc);
            // Errors in request config loading are swallowed inside that call, while errors in
            // this method are logged and rethrown.
            actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID, removeEncryptedValues));

            JSONObject response_configs = new JSONObject();
            // Boolean.TRUE selects response fields; request fields are read with false in
            // getServiceActionReqConfigDetails.
            JSONArray resFields = getServiceActionFields(actionID, Boolean.TRUE); //true for getting response fields
            if (resFields.length() == 0) {
                response_configs.put("response_fields", JSONObject.NULL);
            } else {
                response_configs.put("response_fields", resFields);
            }
            String script = this.getResponseScript(actionID);
            response_configs.put("response_script", (script == null) ? JSONObject.NULL : script);
            actionDetails.put("response_configs", response_configs);
            actionDetails.put("connectionID", row.get("CONNECTIONID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return actionDetails;
    }

    public JSONObject getFullServiceData(Long serviceID) throws Exception {
        return getFullServiceData(serviceID, false);
    }

    public JSONObject getFullServiceData(Long serviceID,
                                         boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch service with ID [{0}]", new Object[]{serviceID});
        JSONObject integrations = this.getServiceDetails(serviceID);

        if (serviceID != null) {
            // Only the service with this exact name has isEnabled replaced by the
            // SITE24X7_TECH_MENU global setting. parseBoolean turns a missing value into false.
            if (integrations.getString("name").equals("Site24x7 Integration")) {
                integrations.put("isEnabled", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24X7")));
            }
        }


        try {
            if (integrations.has("configuration") && integrations.getJSONObject("configuration").has("globalConfig")) {
                JSONArray globalConfig = integrations.getJSONObject("configuration").getJSONArray("globalConfig");

                for (int i = globalConfig.length() - 1; i > -1; i--) {
                    String value;
                    JSONObject fetchConfig = globalConfig.getJSONObject(i);
                    value = GlobalConfigUtil.getInstance().getGlobalConfigValue(fetchConfig.getString("parameter"), fetchConfig.getString("category"));
                    // UEM_product is kept as text and defaults to "Endpoint Central" when unset.
                    // Every other parameter becomes a Boolean, and unset means false.
                    if ("UEM_product".equals(fetchConfig.getString("parameter"))) {
                        if(value != null){
                            integrations.put(fetchConfig.getString("parameter"), value);
                        }else{
                            integrations.put(fetchConfig.getString("parameter"), "Endpoint Central");
                        }
                    } else {
                        integrations.put(fetchConfig.getString("parameter"), Boolean.valueOf(value));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every action is loaded in full; if one action fails, the exception aborts the whole
        // service.
        ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
        Iterator iter = allActionIDs.iterator();
        JSONArray allActions = new JSONArray();
        while (iter.hasNext()) {
            Long actionID = (Long) iter.next();
            JSONObject action_details = getServiceActionDetails(actionID, removeEncryptedValues);
            allActions.put(action_details);
        }
        integrations.put("actions", allActions);
        return integrations;
    }

    public JSONArray getAllServicesData() throws Exception {
        return getAllServicesData(false);
    }

    public JSONArray getAllServicesData(boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch all services");
        JSONArray integrations = new JSONArray();
        // Loads every service in full. Each action costs at least five more queries: its row, its
        // config, request fields, response fields and script, plus request data when there is a
        // payload row. For example, 3 services with 4 actions each need at least 1 + 3×2 + 12×5 =
        // 67 queries.
        ArrayList allServiceIDs = getAllServiceIDs();
        Iterator iter = allServiceIDs.iterator();
        while (iter.hasNext()) {
            Long serviceID = (Long) iter.next();
            integrations.put(getFullServiceData(serviceID, removeEncryptedValues));
        }
        return integrations;
    }

    /**
     * Returns true only when at least one row matches. Query errors are logged and reported as
     * false, so false does not prove the service is absent.
     */
    public Boolean hasService(Long serviceID) {
        Boolean isAvailable = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj != null && !dObj.isEmpty()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking existence of service with ID [{0}] : {1}",
                    new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * The service name is read before the delete call. History is written only after the API
     * reports SUCCESS; any other status throws.
     */
    public void deleteService(Long serviceID) throws Exception {

        String serviceName = getIntegrationServiceName(serviceID);
        logger.log(Level.FINE, "Deleting service with ID [{0}]", new Object[]{serviceID});
        APIRequest req = SDPAPIUtil.invokeDeleteAPI("integration", serviceID, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
        if (!req.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            logger.log(Level.SEVERE, "Exception while deleting service with ID [{0}] : {1}",
                    new Object[]{serviceID, req.er.getMessages()});
            throw new Exception("Error when delete Service ");
        }
        addHistory("delete", serviceName, serviceID);
    }

    /**
     * As with hasService, a query error yields false.
     */
    public Boolean hasServiceAction(Long actionID) {
        Boolean isAvailable = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            if (dObj != null && !dObj.isEmpty()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking existence of action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Delete failures are logged and not propagated, so callers cannot detect them despite the
     * throws clause.
     */
    public void deleteServiceAction(Long actionID) throws Exception {
        logger.log(Level.FINE, "Deleting action with ID [{0}]", new Object[]{actionID});
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Deletes by SERVICEID. As with deleteServiceAction, failures are only logged.
     */
    public void deleteServiceActionFieldsData(Long serviceID) throws Exception {
        logger.log(Level.FINE, "Deleting deleteServiceActionFieldsData with ID [{0}]", new Object[]{serviceID});
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting deleteServiceActionFieldsData with ID [{0}] : {1}",
                    new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
        }
    }

    /**
     * Output follows the order of meList, not the order of the service details. Names must match
     * exactly, including case. Listed names with no matching service are skipped, and for
     * duplicate names only the first service is included.
     */
    public JSONArray getMEIntegrationServicesDetails(){
        JSONArray meServices = new JSONArray();
        JSONArray serviceDetails = this.getIntegrationServicesDetails();
        int len = serviceDetails.length();

        ArrayList meList = new ArrayList();
        meList.add("Mobile Device Manager Plus");
        meList.add("UEM Products");
        meList.add("Site24x7 Integration");
        meList.add("Key Manager Plus");
        meList.add("OpManager");
        meList.add("Password Manager Pro");
        meList.add("PAM360");
        meList.add("ADSelfService Plus");
        meList.add("ADManager Plus");
        meList.add("Eventlog Analyzer");
        meList.add("Applications Manager");


        for (Object meProduct : meList) {
            String productName = (String) meProduct;
            for (int j = 0; j < len; j++) {
                JSONObject serviceDetail = serviceDetails.getJSONObject(j);
                String serviceName = serviceDetail.getString("name");
                if (serviceName.equals(productName)) {
                    meServices.put(serviceDetail);
                    break;
                }
            }
        }
        return meServices;
    }
}
