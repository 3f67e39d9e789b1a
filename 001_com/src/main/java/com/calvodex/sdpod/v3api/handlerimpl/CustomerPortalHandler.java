/*
 * Routes customer portal API requests. handleOperation looks up a convenience operation from the
 * name and the entity operation, sends matches to handleCustomerPortalConvenienceOperation, sends
 * everything else to the default handler, and normalises errors. On GET, convertToJSON expands
 * each category in the response into its full category record, whose section configurations are
 * also fully fetched through nested internal API calls.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.customerportal.CustomerPortalConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.customerportal.CustomerPortalConvenienceOperations;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerPortalHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(CustomerPortalHandler.class.getName());

    public CustomerPortalHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // Errors are logged. SDPAPIException is rethrown as it is, and any other exception becomes
        // code 4004.
        try {
            CustomerPortalConvenienceOperations customerPortalConvenienceOperation = CustomerPortalConvenienceOperations.getOperation(convenienceOperationName, apiRequest.operation);
            if (customerPortalConvenienceOperation!=null) {
                result = handleCustomerPortalConvenienceOperation(customerPortalConvenienceOperation, apiRequest);
            } else {
                result = super.handleOperation(apiRequest);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
        // A non-null result has its er copied back onto the incoming request.
        if (result!=null) {
            apiRequest.er = result.er;
        }
        return result;
    }

    public APIResult handleCustomerPortalConvenienceOperation(CustomerPortalConvenienceOperations customerPortalConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {

        // Every recognised operation is audited first, with the enum constant as the action.
        // Inside this block any exception, including SDPAPIException from the util, is logged and
        // replaced by code 4004.
        try {
            EntityOperation entityOperation = apiRequest.operation;
            logger.log(Level.FINE, "entityOperation->",entityOperation);
            logger.log(Level.FINE, "customerPortalConvenienceOperation->",customerPortalConvenienceOperation);
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "customer_portal");
            userAuditObject.put("entityId", apiRequest.entityId);
            userAuditObject.put("action", customerPortalConvenienceOperation);
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject,null);
            // UPDATE supports four operations and GET supports only PORTAL_CONFIGURATIONS. Any
            // other pairing falls out of both switches and returns null, which handleOperation
            // passes through without touching er.
            switch (entityOperation){
                case  UPDATE:
                    switch (customerPortalConvenienceOperation){
                        case MARK_AS_DEFAULT: return CustomerPortalConvenienceOpUtil.getInstance().markAsDefaultPortal(apiRequest);
                        case ENABLE_PORTAL: return CustomerPortalConvenienceOpUtil.getInstance().enablePortal(apiRequest);
                        case DISABLE_PORTAL: return CustomerPortalConvenienceOpUtil.getInstance().disablePortal(apiRequest);
                        case ASSOCIATE_PORTALS: return CustomerPortalConvenienceOpUtil.getInstance().associatePortals(apiRequest);
                        default: return null;
                    }
                case  GET:
                    switch (customerPortalConvenienceOperation){
                        case PORTAL_CONFIGURATIONS:
                            APIResult portalConfigurations = CustomerPortalConvenienceOpUtil.getInstance().getPortalConfigurations(apiRequest);
                            return portalConfigurations;
                    }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }

        return null;
    }

    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if(EntityOperation.GET.equals(apiRequest.operation)){
            Field categoriesField = apiRequest.entity.getFieldByName("categories");
            JSONArray categories = bean.getJSONArray(categoriesField);
            // Each category entry, read only for its id, is replaced in place by the result of a
            // GET on customer_portal_category. A null data result becomes an empty object. For
            // example, two categories with three sections each cause 2 + 6 = 8 internal calls.
            for(int i=0;i<categories.length();i++){
                JSONObject category = categories.getJSONObject(i);
                Long categId = Long.valueOf(category.getString("id"));
                APIRequest newRequest = SDPAPIUtil.invokeAPICall("customer_portal_category",categId, EntityOperation.GET,null,null,true,null);
                JSONObject result =  newRequest.er.getData() != null ? (JSONObject)newRequest.er.getData() : new JSONObject();
                JSONArray sections = result.getJSONArray("sectionconfigurations");
                // Sections are replaced index by index with their own fetched records, so the
                // array written back holds full configurations rather than the entries that came
                // with the category record.
                for(int j=0;j<sections.length();j++){
                    JSONObject section = sections.getJSONObject(j);
                    Long sectionId = Long.valueOf(section.getString("id"));
                    APIRequest newSectionRequest = SDPAPIUtil.invokeAPICall("customer_portal_section_configuration",sectionId, EntityOperation.GET,null,null,true,null);
                    JSONObject sectionResult = newSectionRequest.er.getData() != null ? (JSONObject)newSectionRequest.er.getData() : new JSONObject();
                    sections.put(j, sectionResult);
                }
                result.put("sectionconfigurations", sections);
                categories.put(i, result);
            }
            // Writing the array back through the field stores the expanded categories in the bean
            // that is returned.
            bean.put(categoriesField,categories);
        }

        return bean;
    }
}
