/*
 * Serves the currency entity in the v3 API: it adds "code" to the allowed-value fields and runs
 * two named operations, change_base_currency (an UPDATE) and get_base_currency (a GET), before
 * falling back to the parent handler. Changing the base currency demotes the current base and
 * promotes the chosen one through nested update calls. Those calls carry a "changeBase" entry,
 * which updateDOForEdit reads back as a transient value so it skips its own row changes. Delete
 * removes no row; it runs an update carrying "isDeleteCall", so updateDOForEdit marks the currency
 * infrequent and zeroes its rate. getBaseCurrency goes through the get_base_currency branch, which
 * lists currencies filtered on is_base_currency.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyEntityHandler extends CachedEntityHandler {
    public CurrencyEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public String[] getFieldsForAllowedValues() {
        // Copies the parent's array with one extra slot and fills the last slot with "code"; a
        // parent list of 3 names becomes 4, with "code" at index 3.
        String[] fields = super.getFieldsForAllowedValues();
        // append code
        fields = Arrays.copyOf(fields, fields.length + 1);
        fields[fields.length-1] = "code";
        return fields;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
    	// The operation name picks one of the two custom branches; any other name, or any other
    	// operation type, goes to the parent at the end of the try.
    	String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try {
	        if(operation == EntityOperation.UPDATE){
		        if("change_base_currency".equals(operationName)){
		            Long currencyId = apiRequest.entityId;
		            // This lookup and the symbol read sit outside the inner try, so a body without
		            // a "currency" object ends in the outer catch rather than in a FAILED message.
		            JSONObject currObj  = apiRequest.inputData.getInputJSON().optJSONObject("currency");
		            String currencySymbol = currObj.optString("symbol");
		            CurrencyUtil cUtil = new CurrencyUtil();
		            EntityMessages em = new EntityMessages();
		            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
		            HashMap transObj = new HashMap();
		            // Marks the nested update calls so that updateDOForEdit leaves the row alone
		            // and these calls set every field themselves.
		            transObj.put("changeBase",true);
		
		            try {
		                JSONObject baseObj = getBaseCurrency();
		                Long baseCurrencyId = baseObj.optLong("id");
		                String baseCurrencySymbol = baseObj.optString("symbol");
		                JSONObject baseInputJson = new JSONObject().put("is_base_currency", false);
		                // Passes when the target is already the base, or when it differs and cost
		                // entries exist. For example, with base id 1, target id 5 and no cost
		                // entries, it goes to the else branch and the failure message is added.
		                if (!(currencyId.equals(baseCurrencyId)) && (cUtil.isCostEntryExist() == true) || (currencyId.equals(baseCurrencyId))) {
		                    if (!(currencyId.equals(baseCurrencyId))) {
		                        // The old base is demoted first, and only when it is a different
		                        // row, so the currency about to be promoted never has its flag
		                        // cleared.
		                        SDPAPIUtil.invokeUpdateAPI("currency", baseCurrencyId, null, baseInputJson, apiRequest.userId, true, true, false, true, transObj, false);
		                    }
		                    JSONObject newInputJson = new JSONObject();
		                    newInputJson.put("is_base_currency", true);
		                    newInputJson.put("is_frequent_currency",true);
		                    newInputJson.put("symbol",currencySymbol);
		                    // The base currency is the reference for every rate, so its own rate
		                    // is fixed at 1.0.
		                    newInputJson.put("exchange_rate",1.0);
		                    SDPAPIUtil.invokeUpdateAPI("currency", currencyId, null, newInputJson, apiRequest.userId, true, true, false, true, transObj, false);
		                    // Passes the new symbol and the old base symbol, in that order.
		                    cUtil.updateBaseCurrency(currencySymbol,baseCurrencySymbol);
		                    em.addLocalizedSuccessMessage("Base Currency updated");
		                } else {
		                    em.addLocalizedMesasge(MessageType.FAILED, "ae.currency.changeBasCurrency.linkTitleMessage");
		                }
		            } catch (Exception e){
		                // Any failure inside the change becomes a FAILED message instead of an
		                // exception; the finally block attaches the messages, so a response is
		                // returned in both outcomes.
		                em.addLocalizedMesasge(MessageType.FAILED,"sdp.currency.basecurrency.update.failure");
		            }
		            finally {
		                er.addMessages(em);
		            }
		            return new APIResult(er);
		        }
	        } else if(operation == EntityOperation.GET){
	            if(operationName!=null && operationName.equals("get_base_currency")){
                    EntityOrRelationshipResponse er  = new EntityOrRelationshipResponse(operationName);
                    /**
                     *getting base currrency using filter
                     * */
                    JSONObject searchRule =new JSONObject().put("field","is_base_currency").put("condition","is").put("value",Boolean.TRUE);
                    JSONObject listInfo = new JSONObject().put("search_criteria",searchRule);
                    APIRequest apireq = SDPAPIUtil.invokeListAPICall("currency",listInfo,null,null, Boolean.valueOf(true), Boolean.valueOf(true));
                    // Takes the first entry of the "currencies" array as the base currency.
                    JSONObject jobj = apireq.result.getResultJSON(operation).optJSONArray("currencies").optJSONObject(0);
                    er.setData(jobj);
                    return new APIResult(er);
	            }
	        }
	        return super.handleOperation(apiRequest);
        }
        catch(Exception e){
        	// SDPAPIException is rethrown unchanged; any other exception is replaced by a new
        	// SDPAPIException with code 4004, and the original is not attached.
        	if(e instanceof SDPAPIException){
        		throw e;
        	}
        	else{
        		throw new SDPAPIException(4004);
        	}
        }

    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        super.updateDOForEdit(apiRequest, dobj);
        // String.valueOf turns a missing value into "null", so the flag is true only when the
        // stored value prints as "true".
        Boolean changeBase =  "true".equals(String.valueOf(apiRequest.getTransientValue("changeBase")));
	    Boolean isfromdelete =  "true".equals(String.valueOf(apiRequest.getTransientValue("isDeleteCall")));
        // Calls from change_base_currency skip this block; all other edits and the delete path
        // enter it.
        if (!changeBase){
            JSONObject baseObj = getBaseCurrency();
            String baseCurrencySymbol = baseObj.optString("symbol");
            Long baseCurrencyId = baseObj.optLong("id");
            Long currencyId = apiRequest.entityId;
            CurrencyUtil cUtil = new CurrencyUtil();
            String currencySymbol = null;
            JSONObject currObj  = apiRequest.inputData.getInputJSON().optJSONObject("currency");
            // The symbol stays null when the input has no "currency" object.
            if(currObj != null){
                currencySymbol = currObj.optString("symbol");
            }
            Row currRow = dobj.getRow("Currency");
            // A delete call marks the currency infrequent with rate 0.0. Any other edit marks it
            // frequent.
            if(isfromdelete){
		        currRow.set("FREQUENTCURRENCY", false);
	            currRow.set("EXCHANGERATE", 0.0);
            }
            else{
		        currRow.set("FREQUENTCURRENCY", true);
            }
            // Editing the current base currency also passes its new and old symbols to
            // updateBaseCurrency.
            if (baseCurrencyId.equals(currencyId)) {
                cUtil.updateBaseCurrency(currencySymbol,baseCurrencySymbol);
            }
            dobj.updateRow(currRow);
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long currencyId = entityJSON.getId();
        // A currency that any vendor references is not removed; the error carries its id.
        if(isCurrencyInUse(currencyId)){
            throw new SDPAPIException("sdp.currency.delete.warning",currencyId.intValue());
        }
        else{
            HashMap transObj = new HashMap();
            transObj.put("isDeleteCall",true);
            APIRequest apiReq;
            // Runs the update with no input body, so updateDOForEdit applies the delete values; a
            // FAILED final status is turned into an exception.
            apiReq = SDPAPIUtil.invokeUpdateAPI("currency",currencyId,null,null,apiRequest.userId,true,true, false,true,transObj,false);
            if (apiReq.er.getFinalStatus() == MessageType.FAILED) {
	            throw new SDPAPIException("sdp.currency.delete.failure", currencyId.intValue());
            }
        }
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria c = super.getFilterCriteria(sq, input, navigationInfo);
        // Only adds a filter when the parent produced no criteria. With no filter, only frequent
        // currencies are listed; "All" lists everything; "Others" lists the infrequent ones; any
        // other name leaves the criteria null.
        if (c == null){
            try {
                String filterBy = null;
                if(input.getFilterBy() != null){
                    filterBy = input.getFilterName();
                    if(filterBy.equalsIgnoreCase("All")){
                        return c;
                    }
                    else if(filterBy.equalsIgnoreCase("Others")){
                        c = new Criteria(new Column("Currency","FREQUENTCURRENCY"),false,QueryConstants.EQUAL);
                    }
                }
                else{
                    c = new Criteria(new Column("Currency","FREQUENTCURRENCY"),true,QueryConstants.EQUAL);
                }
            } catch (Exception ex) {
               // Errors are logged, and whatever criteria were built so far are returned.
               LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return c;
    }

    public JSONObject getBaseCurrency() throws Exception{
        // Runs the get_base_currency GET branch of handleOperation and reads the result stored
        // under that operation name.
        APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation("currency", null, null, EntityOperation.GET, null, null, "get_base_currency", null,Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false),Boolean.valueOf(true),null);
        JSONObject jobj = apireq.result.getResultJSON(EntityOperation.GET).optJSONObject("get_base_currency");
        return jobj;
    }

    public Boolean isCurrencyInUse(Long currencyId) throws Exception {
        JSONObject search_criteria =  new JSONObject();
        search_criteria.put("field","currency");
        search_criteria.put("condition","=");
        search_criteria.put("value",currencyId);
        JSONObject listInfo = new JSONObject().put("search_criteria",search_criteria);
        // Only vendors are checked, so the currency counts as in use when at least one vendor
        // refers to its id.
        JSONArray vendorJSON =  SDPAPIUtil.getJSONArrayForEntity("vendor",listInfo,null,true,false);
        if(vendorJSON.length() >  0){
            return true;
        }

        return false;
    }

    @Override
    protected JSONArray getLinks(Long lid, APIRequest apiRequest, EntityBeanObject entityJSON, boolean requestFromGetMany, List<String> includeList) throws Exception {
        JSONArray superlinks = super.getLinks(lid, apiRequest, entityJSON, requestFromGetMany,includeList);
        CurrencyUtil cUtil = new CurrencyUtil();
        JSONObject link = new JSONObject();
        link.put("method","put");
        link.put("name","change_base_currency");

        // Shows the change_base_currency link only when cost entries exist, matching the rule that
        // handleOperation applies when the target is not already the base.
        if(cUtil.isCostEntryExist()){
            superlinks.put(link);
        }

        return superlinks;
    }

    @Override
    protected JSONArray getNonEditableFields(Long lid,EntityBeanObject entityJSON,String additionalData) {
        JSONArray nonEditableFields = super.getNonEditableFields(lid,entityJSON,additionalData);
        try{
            JSONObject currency = SDPAPIUtil.getEntityBeanObject("currency",lid);
            // The base currency's exchange_rate cannot be edited; if the lookup throws, the stack
            // trace is printed and the parent's list is returned.
            if(currency.optBoolean("is_base_currency") == true){
                nonEditableFields.put("exchange_rate");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();

        }
        return nonEditableFields;
    }
}
