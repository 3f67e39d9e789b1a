/*
 * Serves the integration admin API and adds four named convenience operations on top of the
 * inherited handler. metadata returns a fixed catalogue of modules and their events, and
 * dollar_variables walks that same catalogue to build placeholder names for each module's fields.
 * execute runs a stored service action with a payload taken from the request body. metainfo adds
 * limit settings, partly read from global configuration, to the inherited metainfo response. Any
 * other operation name, or a null one, goes straight to the inherited handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationHandler extends AdminEntityHandler {

	
  public IntegrationHandler(Entity entity) {
    super(entity);
  }
  private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());
  
  /**
   * Builds the catalogue in a fixed order: user first, then request. Each entry holds a key, a
   * name and an events array of id/name pairs. handleOperation later passes each key as the module
   * name that handleDollarVariableOperation resolves with Entity.getByName.
   */
  protected JSONArray getMetainfo() throws Exception
  {
    ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
    JSONArray metainfo = new JSONArray();
    JSONObject modules = new JSONObject();
    JSONArray events = new JSONArray();
    modules.put("key", "user");// No I18N
    modules.put("name", "User");// No I18N
    events.put(new JSONObject().put("id", "user_added").put("name", "User Added"));// No I18N
    events.put(new JSONObject().put("id", "user_update").put("name", "User Update"));// No I18N
    events.put(new JSONObject().put("id", "user_delete").put("name", "User Delete"));// No I18N
    modules.put("events", events);// No I18N
    metainfo.put(modules);
    modules = new JSONObject();
    events = new JSONArray();
    modules.put("key", "request");// No I18N
    modules.put("name", SDPAPIUtil.getI18NString("sdp.requests.common.requests"));
    events.put(new JSONObject().put("id", "request_add").put("name", "Request Create"));// No I18N
    events.put(new JSONObject().put("id", "request_update").put("name", "Request Update"));// No I18N
    events.put(new JSONObject().put("id", "request_delete").put("name", "Request Delete"));// No I18N
    events.put(new JSONObject().put("id", "request_note_add").put("name", "Notes Create"));// No I18N
    events.put(new JSONObject().put("id", "request_note_update").put("name", "Notes Update"));// No I18N
    events.put(new JSONObject().put("id", "request_note_delete").put("name", "Notes Delete"));// No I18N
    modules.put("events", events);// No I18N
    metainfo.put(modules);
    
    return metainfo;
  }
  
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("dollar_variables")){
		  
		  APIResult response = null;
		  JSONArray metainfoData = getMetainfo();


		  JSONObject result = new JSONObject();

		  
		  // Runs one dollar-variable lookup per catalogue entry. The result is keyed by module
		  // key, so the current catalogue gives user and request entries, each holding that
		  // module's response data wrapped in a JSONArray.
		  for(int i=0; i<metainfoData.length(); i++)
		  {
		    String module = metainfoData.getJSONObject(i).optString("key");
		    response = handleDollarVariableOperation(apiRequest, apiRequest.convenienceOperationName, null, module);
		    result.put(module, new JSONArray( (Object) response.er.getData() ) );
		  }
		  
		  
		  response = new APIResult(new EntityOrRelationshipResponse("dollar_variables"));
		  response.er.setData(result);
		  return response;
		}
		else if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("execute")){ // service_action
			InputData inputData = apiRequest.inputData;
			inputData.getBeanObjectInInput();
			JSONObject paramDetailsJson = new JSONObject();
			JSONObject result = new JSONObject();
			APIResult response = null;
			JSONObject dummyJSON = inputData.getInputJSON();
			try
			{		
			  // The body is expected to carry custom_function.param_details.payload as a JSON
			  // string, which is parsed to become the field values passed to the action. With no
			  // input JSON, paramDetailsJson stays an empty object.
			  if(dummyJSON!=null) {
			    dummyJSON = new JSONObject( dummyJSON.getJSONObject("custom_function").getJSONObject("param_details").optString("payload"));
			  }
			  if(dummyJSON!=null)
			  {
			    paramDetailsJson = dummyJSON; 
			  }
			  
			  
				// Call iUtil now. 
				IntegrationUtil iUtil = IntegrationUtil.getInstance();
				// The stored action, found by the request's entity id, supplies the module
				// (payload if it has none) and the action id. The call is tagged as coming from
				// api and carries the requesting user's id.
				JSONObject entityData = iUtil.getServiceAction(apiRequest.entityId);
				result = iUtil.executeServiceAction(new JSONObject().put("module", entityData.optString("module", "payload")).put("actionID", entityData.getLong("id")).put("fieldValues", paramDetailsJson).put("from", "api").put("userID", apiRequest.userId));
				
				// Response. 
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
				er.setData(result);
	            er.addMessages(new EntityMessages());
	            response = new APIResult(er);
	            
			}
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    	response = new APIResult(new EntityOrRelationshipResponse("execute")); 
		    	response.er.setData(result);
		    	return response;
		    }
			return response;
		}
		else if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("metadata")){
			  
		  APIResult response = null;
		  JSONArray result = getMetainfo();
		  
		  response = new APIResult(new EntityOrRelationshipResponse("metadata"));
		  response.er.setData(new JSONObject().put("result", result));
		  
		  return response;
		}
		else if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("metainfo")){
			APIResult response = super.handleOperation(apiRequest);
			JSONObject data = (JSONObject) response.er.getData(); 
			// Adds a limitation object of max_count/count pairs, each count starting at 0.
			// url_params, request_headers and payload take their maxima from the integration
			// config keys MAX_PARAMS, MAX_HEADER and MAX_PAYLOAD. The payload value defaults to 4
			// and is multiplied by 1048576, so the default gives 4194304. The inherited data must
			// be a JSONObject for the cast to succeed.
			data.put("limitation",new JSONObject().put("url_params",new JSONObject().put("max_count",new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PARAMS", "integration"))).put("count",0)).put("request_headers",new JSONObject().put("max_count",new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HEADER", "integration"))).put("count",0)).put("request_params",new JSONObject().put("max_count",2).put("count",0)).put("payload_params",new JSONObject().put("max_count",1).put("count",0)).put("auth_details",new JSONObject().put("max_count",3).put("count",0)).put("payload",new JSONObject().put("max_count",new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PAYLOAD", "integration","4"))*1048576).put("count",0)));
			return response;
		}
		else
		{
			return super.handleOperation(apiRequest);
		}
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo)
			throws Exception {
		JSONArray list=super.converToJSONArray(apiRequest,query,listInfo);
		if("app_actions".equals(this.entity.getName()))
		{
			JSONArray array = list;
		}
		return list;
	}
	
	/**
	 * Builds a placeholder of the form ${{module.path}}, where path is the UDF holder name, then
	 * the field group, then the field name, each followed by a dot when present. For example,
	 * module request, group g and field subject give ${{request.g.subject}}. Group holders and
	 * internal, encrypted or standalone-CRUD fields are skipped, and nothing is set when the i18n
	 * display name is null.
	 */
	protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, EntityOrRelationshipResponse response, String module) throws Exception {
		    if (field.isGroupHolder() || field.isInternal() || field.isEncrypted() || field.isStandaloneCRUD()) { return; }
  		    StringBuilder completeDollarVarName     = new StringBuilder("${{");
  		    StringBuilder dollarVarName             = new StringBuilder();
    		String        dollarVarDisplayName      = SDPAPIUtil.getI18NString(field.getDisplay_name());
      			
    		if(udfFieldHolder != null) {
    			    dollarVarName.append(udfFieldHolder.getName()).append(".");
      		}
      		if(field.getGroup() != null) {
      			    dollarVarName.append(field.getGroup()).append(".");
      		}
     	  		dollarVarName.append(field.getName());
  		    
              completeDollarVarName.append(module);
              completeDollarVarName.append(".");
              completeDollarVarName.append(dollarVarName);
              completeDollarVarName.append("}}");

              if(completeDollarVarName.length()>0 && dollarVarDisplayName!=null)
        	  {
        		  JSONObject dollarVarJSON = new JSONObject();
        		  dollarVarJSON.put("name", completeDollarVarName.toString());
        		  dollarVarJSON.put("display_name", dollarVarDisplayName);
        		  response.setData(dollarVarJSON);
           		  return;
        	   }
      }
      

    /**
     * Resolves the module to an entity and visits each of its fields. UDF holder fields are
     * expanded into their dynamic fields, each prefixed with the holder's name, and other fields
     * are handled directly. Any exception is printed and recorded as a failure, and the finally
     * block attaches the messages, so an APIResult is still returned.
     */
    public APIResult handleDollarVariableOperation(APIRequest request, String convenienceOpName, JSONObject inputJson, String module) throws Exception {
            	
      EntityMessages em = new EntityMessages();
      EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(convenienceOpName);
      try {
          Entity moduleEntity         = Entity.getByName(module);
          List<Field> allFields       = EntityFields.getFields(moduleEntity);
          for (Field field : allFields) {
          JSONObject dollarVarJSON = null;
            if(field.isUDFFieldHolder()) {
                Map<String, Field> udfFieldSet = UDFValueHandler.getDynamicFields(field);
                if (udfFieldSet != null) {
                  for (Field udfField : udfFieldSet.values()) {
                    setDollarVarJSONForField(udfField, field, response, module);
                  }
                }
              } else {
                setDollarVarJSONForField(field, null, response, module);
              }
            if(dollarVarJSON != null) {
	              response.setData(dollarVarJSON);
            }
          }
      } catch (Exception e) {
          e.printStackTrace();
          em.addFailure(e);
      } finally {
          response.addMessages(em);
      }
      	return new APIResult(response);
  }
	public boolean isSubReqErrorMsgNeeded()
	{
		return true;
	}

}
