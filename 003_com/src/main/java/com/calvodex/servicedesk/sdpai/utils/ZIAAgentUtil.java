/*
 * Manages ZIA agents by toggling their enabled state through the v3 API, queueing agent runs on
 * the task engine, linking an agent's platform AI use case to a vendor, writing request history,
 * and looking up agents in the cached AI agent records. toggleZiaAgents first updates is_enabled.
 * It then resolves a vendor from the agent's name and calls enableOrDisableZiaAgents in
 * "ZiaAgents" mode. That call assigns or clears the use case's vendor and, on disable, removes the
 * agent user's recent items. The name, id and user-id lookups scan AIUtil.getAIAgentsCache in
 * order and return the first match or null.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.UserHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Record;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZIAAgentUtil {
	/**
	 * Created on first call to getInstance; the synchronized method keeps creation to one
	 * instance.
	 */
	private static ZIAAgentUtil ziaAgentUtil = null;
	private static final Logger LOGGER = Logger.getLogger(ZIAAgentUtil.class.getName());

	public static synchronized ZIAAgentUtil getInstance() {
		LOGGER.entering("ZIAAgentUtil", "getInstance()");
		if (ziaAgentUtil == null) {
			ziaAgentUtil = new ZIAAgentUtil();
		}
		LOGGER.exiting("ZIAAgentUtil", "getInstance()");
		return ziaAgentUtil;
	}	

	/**
	 * Only the exact string "enable" turns agents on; any other operation name, null included,
	 * disables. Response data is set only when the update succeeds and a vendor resolves; with no
	 * vendor, nothing is written to er and no failure is added.
	 */
	public static void toggleZiaAgents(Long agentID, String convenienceOperationName, EntityMessages em, EntityOrRelationshipResponse er) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		boolean is_enable = "enable".equals(convenienceOperationName);
		String name = sdUtil.getI18nMessageUserLocale("zia.agent");
		String message = is_enable
				? sdUtil.getI18nMessageUserLocale("common.enabled.success.msg", new Object[]{name})
				: sdUtil.getI18nMessageUserLocale("common.disabled.success.msg", new Object[]{name});
		APIRequest apiRequest_new = SDPAPIUtil.invokeAPICall("zia_agent", agentID, EntityOperation.UPDATE,
				new JSONObject().put("is_enabled",is_enable), null, null, null, true, true, false, 
				APIContext.getLoggedInUserId(), false,null,false);
        // Both checks must pass: the call itself must succeed and the entity response's final
        // status must be SUCCESS.
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest_new) && apiRequest_new.result.er.getFinalStatus() == MessageType.SUCCESS){
        	// If the id is not in the agent cache the name is null, and resolveVendorForAgent goes
        	// straight to its fallback vendors.
        	JSONObject vendor = resolveVendorForAgent(getAgentNameById(agentID));
        	if (vendor != null) {
        		// agentName is passed as null because "ZiaAgents" mode derives the name again from
        		// agentID.
        		ZIAAgentUtil.enableOrDisableZiaAgents(is_enable, null, "ZiaAgents", vendor.optLong("id"), agentID);
        		JSONObject response_json = new JSONObject();
            	response_json.put("message", message);
            	response_json.put("id", agentID);
            	er.setData(response_json);
        	}
        } else {  
        	LOGGER.info("Enable/Disable ZIA Agents operation failed:::"+ Arrays.toString(apiRequest_new.result.er.getMessages().toArray()));
            em.addFailure(new SDPAPIException("sdp.api.internalerror", 4004));
        }
	}
	
	
	/**
	 * Reads the agent as the system user. A disabled agent is rejected with a 4004 failure. An
	 * enabled one is queued with its bean and, when present, the request's input JSON under
	 * "entityDetails". If no bean comes back, nothing happens.
	 */
	public void executeAgent(Long agentID, APIRequest apiRequest, EntityMessages em, EntityOrRelationshipResponse er) throws Exception {
		APIResult getResult = SDPAPIUtil.invokeGetAPI("zia_agent", agentID, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null).result;
		EntityBeanObject agentBean = (EntityBeanObject) getResult.getResultJSON(EntityOperation.GET).getJSONObject("zia_agent");
		if(agentBean != null){
			String agent_name = agentBean.getString("name");
			if (!agentBean.getBoolean("is_enabled")) {
				LOGGER.severe("The agent :::" + agent_name + " is disabled. Hence not executing the agent.");
				em.addFailure(new SDPAPIException("The agent " + agent_name + " is disabled. Hence not executing the agent.", 4004));
				return;
			}
			JSONObject taskInputJSON = new JSONObject();
			taskInputJSON.put("agent_bean", agentBean);
			JSONObject entityJSON = apiRequest.inputData.getInputJSON();
			if(entityJSON != null){
				taskInputJSON.put("entityDetails", entityJSON);
			}
			ResourcesUtil rUtil = ResourcesUtil.getInstance();
			Scheduler sc = rUtil.getTaskEngine();
			// The task class is resolved from the template name, and the task engine runs it with
			// taskInputJSON as input.
			sc.forceExecuteTask(rUtil.getTaskClassName("ZiaAgentExecutionTaskTemplate"), 10l, null, null, -1, taskInputJSON, "CommonActivities");
		}
	}
	
	
	/**
	 * Mode is matched case-insensitively. "ChatGPTUsecases" needs agentName. "ZiaAgents" replaces
	 * agentName when agent_id is given. Any other mode skips the update but still runs the disable
	 * step. is_enable must not be null, since it is unboxed below.
	 */
	public static void enableOrDisableZiaAgents(Boolean is_enable, String agentName, String mode_of_action, Long vendor_id, Long agent_id) throws Exception{
		/**
    	 * ChatGPTUsecases mode updates the is_enabled field of the ZIA Agent; ZiaAgents mode updates the vendor of the agent's use case.
    	 */
    	
    	if("ChatGPTUsecases".equalsIgnoreCase(mode_of_action)) {
    		Long agentId = getAgentIdByName(agentName);
    		JSONObject inputObj = new JSONObject();
    		inputObj.put("is_enabled", is_enable);
    		SDPAPIUtil.invokeAPICall("zia_agent", agentId, EntityOperation.UPDATE, inputObj, null, null, null, false, true, false, 
    				APIContext.getLoggedInUserId(), false,null,false); 
    	
    	} else if("ZiaAgents".equalsIgnoreCase(mode_of_action)) {
    		if(agent_id != null) {
    			agentName = getAgentNameById(agent_id);
    		}
    		updatePlatFormAIUsecaseVendor(agentName, vendor_id, is_enable);	
    	}
    	
    	// On disable, the recent items of the agent's user are removed; agents with no cached user
    	// are skipped.
    	if(!is_enable) {
			 	Long userId = getAgentUserIdByName(agentName);
		        if(userId != null) {
		        	 UserHandler userHandler = (UserHandler) Entity.getByName("user").getHandlerInstance();
			         userHandler.deleteRecentItems(userId, Entity.getByName("user"));
		        }
		}
    	
	}

	/**
	 * Sends one platform_ai_usecases entry to the vendor entity vendor_id. The entry carries
	 * {"id": vendor_id} as its vendor when enabling, or JSON null to detach the vendor when
	 * disabling. Unknown use case names send nothing.
	 */
	public static void updatePlatFormAIUsecaseVendor(String usecase_name, Long vendor_id, boolean is_enabled) throws Exception {
		JSONObject usecase_details = PlatformAIUtil.getAIUseCaseDetails(usecase_name);
        if(usecase_details != null) {
        	Long usecase_id = usecase_details.optLong("platform_ai_usecase_id");
        	if(usecase_id != null) {
        		JSONObject inputObj = new JSONObject(); 
	        	JSONArray useCaseArray = new JSONArray();
	       	 	JSONObject useCaseObj = new JSONObject();
	       	 	useCaseObj.put("id", usecase_id);
	       	 	useCaseObj.put("vendor_id", (is_enabled) ? new JSONObject().put("id", vendor_id): JSONObject.NULL);
	       	 	useCaseObj.put("scope", "internal");
	       	 	useCaseArray.put(useCaseObj);
	       	 	inputObj.put("platform_ai_usecases", useCaseArray);
	       	 	SDPAPIUtil.invokeAPICall("platform_ai_vendor", vendor_id, EntityOperation.UPDATE, inputObj, null, null, null, false, true, false, 
	       	 	APIContext.getLoggedInUserId(), false,null,false); 
        	}
        }
	}

	/**
	 * Only "request" and "request_notification" write work-order history; other entity names do
	 * nothing. Exceptions are logged, not thrown; this includes the one a null entityName raises
	 * in the switch.
	 */
	public static void addAgentHistory(Long userID, Long entityID, String entityName, String operation, String description) { 
		try {
			switch(entityName) {
				case "request":
				case "request_notification" : WorkOrderUtil.getInstance().addWOHistory(userID, entityID, operation, description);
					break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in adding ZIA Agent history",e);
		}
	}
	
	/**
	 * Exact, case-sensitive NAME match; the first matching record wins.
	 */
	public static Long getAgentUserIdByName(String agentName) throws Exception{
		List<Record> records = AIUtil.getAIAgentsCache(); 
		   for (Record record: records) {
			   String name =  record.getString("NAME");
			   if (name.equals(agentName)) {
			   	   return record.getAsLong("USERID");            
			   }
		   }
		   return null;
	}
	
	/**
	 * Long.equals compares values, so boxed ids outside the small-integer cache still match.
	 */
	public static String getAgentNameById(Long agentId) throws Exception{
		List<Record> records = AIUtil.getAIAgentsCache(); 
		   for (Record record: records) {
			   Long id =  record.getAsLong("AGENTID");
			   if (id.equals(agentId)) {
			   	   return record.getString("NAME");            
			   }
		   }
		   return null;
	}
	
	public static Long getAgentIdByName(String agentName) throws Exception{
		List<Record> records = AIUtil.getAIAgentsCache(); 
		   for (Record record: records) {
			   String name =  record.getString("NAME");
			   if (name.equals(agentName)) {
			   	   return record.getAsLong("AGENTID");            
			   }
		   }
		   return null;
	}

	/**
	 * Picks a vendor in this order: the vendor recorded on the agent's use case (returned whatever
	 * its enabled flag), then "Chat GPT" if enabled, then "Azure OpenAI" if enabled, else null.
	 * Example: a use case with no platform_ai_vendor_id, Chat GPT disabled and Azure enabled
	 * returns the Azure vendor.
	 */
	public static JSONObject resolveVendorForAgent(String agentUsecaseName) throws Exception {
		if (agentUsecaseName != null) {
			JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(agentUsecaseName);
			if (useCaseDetails != null && useCaseDetails.has("platform_ai_vendor_id")) {
				Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
				return PlatformAIUtil.getAIVendor(vendorId);
			}
		}

		JSONObject chatGptVendor = PlatformAIUtil.getAIVendor("Chat GPT");
		if (chatGptVendor != null && chatGptVendor.optBoolean("is_enabled")) {
			return chatGptVendor;
		}

		JSONObject azureVendor = PlatformAIUtil.getAIVendor("Azure OpenAI");
		if (azureVendor != null && azureVendor.optBoolean("is_enabled")) {
			return azureVendor;
		}

		return null;
	}

}
