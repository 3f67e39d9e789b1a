/*
 * Gathers the metadata needed to configure a workflow for one module: the resolved module JSON,
 * workflow type, module type, config, events, one criteria meta holder and one meta holder per
 * action type. Each constructor resolves the module from a name, an id or a JSON object through
 * setModule. Callers register holders with setCriteriaMetaDetails or addActionMetaDetails and then
 * call loadCriteriaMetaObject or loadActionMetaObject, which delegate to each holder's
 * loadMetaOutput; loading before registering fails with a NullPointerException because both
 * holders start null.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;

import java.util.HashMap;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowMetaDetails {
	    
	    private JSONObject module = null;    
	    private String workFlowType = null;
	    private String moduleType = null;
	    /**
	     * Starts as null rather than Optional.empty(), so getRuleConfigObj returns null until
	     * setRuleConfigObj is called.
	     */
	    private Optional<WorkFlowConfig> ruleConfigObj = null;
    	private WorkFlowMetaHolder criteriaMetaDetails = null;
    	private HashMap<ActionType , WorkFlowMetaHolder> 	 actionMetaDetails = null;
    	private JSONArray eventsArr  = null;

	    public JSONObject getModule() {
			return module;
		}
	    
	    /**
	     * Reads the name that setModule always writes; if the constructor's JSON had neither name
	     * nor id, module stays null and this throws NullPointerException.
	     */
	    public String getModuleName() {
	    	return module.getString("name");
	    }
		
		/**
		 * Private and called only from the constructors. Both keys: fetch by id and write the
		 * given name onto it. Name only: look up the id first. Id only: look up the name from the
		 * fetched record.
		 */
		private void setModule(JSONObject module) throws Exception {
			if(module!=null) {
				
					if(module.has("name") && module.has("id")) {
						this.module = EntityBeanUtil.getTempObject("sdp_modules", module.getLong("id"));
						this.module.put("name", module.getString("name"));
					}
					else if(module.has("name")) {
						Long id = WorkFlowRuleUtil.getModuleId(module.getString("name"));
						JSONObject modObj = EntityBeanUtil.getTempObject("sdp_modules", id);
						modObj.put("name", module.getString("name"));
						this.module = modObj;
					}
					else if(module.has("id")) {
						JSONObject modObj = EntityBeanUtil.getTempObject("sdp_modules", module.getLong("id"));
						String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
						modObj.put("name", name);
						this.module = modObj;
					}
				
						
			}
		}

	    
	    /**
	     * Wraps the name in a JSON object so setModule takes the name-only branch and looks up the
	     * id.
	     */
	    public WorkFlowMetaDetails(String module, String workFlowType) throws JSONException, Exception{
	    	setModule(new JSONObject().put("name", module));
	    	this.workFlowType = workFlowType;
	    }
	    
	    
	    /**
	     * Wraps the id so setModule takes the id-only branch and fills in the name.
	     */
	    public WorkFlowMetaDetails(Long module, String workFlowType)throws JSONException, Exception {
	    	setModule(new JSONObject().put("id", module));
	    	this.workFlowType = workFlowType;
	    }
	    	     	    
	    public WorkFlowMetaDetails(JSONObject module, String workFlowType) throws Exception {
	    	setModule(module);
	    	this.workFlowType = workFlowType;
	    }

	    public String getWorkFlowType() {
			return workFlowType;
		}



		public String getModuleType() {
			return moduleType;
		}

		public void setModuleType(String moduleType) {
			this.moduleType = moduleType;
		}

		public Optional<WorkFlowConfig> getRuleConfigObj() {
			return ruleConfigObj;
		}

		public void setRuleConfigObj(Optional<WorkFlowConfig> ruleConfigObj) {
			this.ruleConfigObj = ruleConfigObj;
		}
		
		public WorkFlowMetaHolder getCriteriaMetaDetails() {
			return criteriaMetaDetails;
		}

		/**
		 * Replaces any earlier criteria holder; this entity form gets the default "metainfo"
		 * operation.
		 */
		public void setCriteriaMetaDetails(Entity entity, JSONObject metaInput) {
			criteriaMetaDetails = new WorkFlowMetaHolder(entity, metaInput);
			
		}
		
		/**
		 * The URL form carries no operation, so the holder's output is stored as returned.
		 */
		public void setCriteriaMetaDetails(String url, JSONObject metaInput) {		
			criteriaMetaDetails = new WorkFlowMetaHolder(url, metaInput);
		}

		public HashMap<ActionType, WorkFlowMetaHolder> getActionMetaDetails() {
			return actionMetaDetails;
		}
		
		/**
		 * Creates the map lazily and keeps one holder per action type, so a second add for the
		 * same type replaces the first. When both entity and url are null, the map is still
		 * created but nothing is stored.
		 */
		private void addActionMetaDetails(ActionType type, Entity entity, String url, JSONObject metaInput) {
			
			if(actionMetaDetails == null) {
				actionMetaDetails = new HashMap<ActionType , WorkFlowMetaHolder>();
			}
			if(entity!=null) {
				actionMetaDetails.put(type, new WorkFlowMetaHolder(entity, metaInput));
			}
			else if(url!=null) {
				actionMetaDetails.put(type, new WorkFlowMetaHolder(url, metaInput));
			}	
			
			
		}
		
		public void addActionMetaDetails(ActionType type, Entity entity, JSONObject metaInput) {
			addActionMetaDetails(type, entity, null, metaInput);
		}
		
		public void addActionMetaDetails(ActionType type, String url, JSONObject metaInput) {
			addActionMetaDetails(type, null, url, metaInput);			
		}

				
		public void loadCriteriaMetaObject() throws Exception {
			
			criteriaMetaDetails.loadMetaOutput();			
		}
	
		public void loadActionMetaObject() throws Exception {
			// Loads every registered type in turn; the first exception stops the loop and leaves
			// the remaining types unloaded.
			for (ActionType type : actionMetaDetails.keySet()) {
				loadActionMetaObject(type);	
			}
		}

		public void loadActionMetaObject(ActionType type) throws Exception {

			// A type that was never registered is skipped silently.
			if(actionMetaDetails.containsKey(type)) {
				actionMetaDetails.get(type).loadMetaOutput();	
			}
						
		}
		
		public JSONArray getEventsArr() {
			return eventsArr;
		}

		public void setEventsArr(JSONArray eventsArr) {
			this.eventsArr = eventsArr;
		}

}
