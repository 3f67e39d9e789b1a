/*
 * Keeps the module a workflow rule targets, plus a shared map of meta-info request holders, and
 * loads those holders on demand. Each constructor resolves the module to a JSON object carrying
 * both id and name, looking up whichever of the two is missing through WorkFlowRuleUtil. Criteria
 * and action registrations store a WorkFlowMetaHolder under the key "criteria" or under a
 * WorkFlowConfig.ActionType. The load methods then call loadMetaOutput on the holders already
 * stored, so registration must come before loading. Action entries are recognised only by their
 * key type, so any other key, such as "criteria", is kept out of the action view.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowMetaDetails
{
	private JSONObject module = null;
	private String workFlowType = null;
	private String metaKey = null;
	private String moduleType = null;
	private JSONObject extendedModule = null;
	private Boolean forSubRule = false;
	private Optional < WorkFlowConfig > ruleConfigObj = null;	
	
	/**
	 * Null until the first addMetaDetails call creates it; keys are either strings such as
	 * "criteria" or ActionType values, both mixed in one map.
	 */
	private HashMap < Object, WorkFlowMetaHolder > metaDetailsMap = null;
	
	public HashMap < Object, WorkFlowMetaHolder > getMetaDetailsMap() 
	{
		return metaDetailsMap;
	}
	public WorkFlowMetaHolder getMetaDetailsForKey(Object key)
	{
		// Returns null both when no holder was ever added and when this key is absent.
		return ((metaDetailsMap != null) && metaDetailsMap.containsKey(key)) ? metaDetailsMap.get(key) : null;
	}
	public void setMetaDetailsMap(HashMap<Object, WorkFlowMetaHolder> metaDetailsMap) 
	{
		this.metaDetailsMap = metaDetailsMap;
	}
	
	/**
	 * The map is created even when the key turns out to be null; null keys are then ignored, and a
	 * repeated key replaces the earlier holder.
	 */
	public void addMetaDetails(Object key, WorkFlowMetaHolder metaHolder) 
	{
		if(metaDetailsMap == null)
		{
			this.metaDetailsMap = new HashMap <Object, WorkFlowMetaHolder> ();
		}
		if(key != null)
		{
			this.metaDetailsMap.put(key, metaHolder);
		}
		
	}
	
	private JSONArray eventsArr = null;
	
	public JSONObject getModule()
	{
		return module;
	}
	public String getModuleName()
	{
		return module.getString("name");
	}
	
	/**
	 * With both id and name, the id builds the temp object and the name is copied without any
	 * lookup; with only one, the other is fetched from WorkFlowRuleUtil. If the input is null or
	 * has neither key, the field keeps its previous value.
	 */
	private void setModule(JSONObject module) throws Exception
	{
		if(module != null)
		{
			if(module.has("name") && module.has("id"))
			{
				
				this.module = EntityBeanUtil.getTempObject("module",module.getLong("id"));
				this.module.put("name", module.getString("name"));
			}
			else if(module.has("name"))
			{
				Long id = WorkFlowRuleUtil.getModuleId(module.getString("name"));
				JSONObject modObj = EntityBeanUtil.getTempObject("module",id);
				modObj.put("name", module.getString("name"));
				this.module = modObj;
			}
			else if(module.has("id"))
			{
				JSONObject modObj = EntityBeanUtil.getTempObject("module",module.getLong("id"));
				String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
				modObj.put("name", name);
				this.module = modObj;
			}
		}
	}
	
	public Boolean getForSubRule()
	{
		return forSubRule;
	}
	public void setForSubRule(Boolean forSubRule)
	{
		this.forSubRule = forSubRule;
	}
	
	public WorkFlowMetaDetails(String module, String workFlowType) throws JSONException, Exception
	{
		// Wrapping the argument in a one-key JSON sends setModule down its name-only path; the
		// Long constructor below takes the id-only path.
		this.setModule(new JSONObject().put("name", module));
		this.workFlowType = workFlowType;
	}
	
	public WorkFlowMetaDetails(Long module, String workFlowType) throws JSONException, Exception
	{
		this.setModule(new JSONObject().put("id", module));
		this.workFlowType = workFlowType;
	}
		
	public WorkFlowMetaDetails(JSONObject module, String workFlowType) throws Exception
	{	
		this.setModule(module);
		this.workFlowType = workFlowType;	
	}
	
	public String getWorkFlowType()
	{
		return workFlowType;
	}
	
	public String getMetaKey()
	{
		return metaKey;
	}
	public void setMetaKey(String metaKey)
	{
		this.metaKey = metaKey;
	}
	public String getModuleType()
	{
		return moduleType;
	}
	public void setModuleType(String moduleType)
	{
		this.moduleType = moduleType;
	}
	public JSONObject getExtendedModule()
	{
		return extendedModule;
	}
	public String getExtendedModuleName()
	{
		// Unlike getModuleName, this returns null when no extended module was set.
		return (extendedModule != null) ? extendedModule.getString("name") : null;
	}
	/**
	 * Uses the same three-way id/name resolution as setModule, but is public so the extended
	 * module can be set after construction.
	 */
	public void setExtendedModule(JSONObject module) throws Exception
	{
		if(module != null)
		{
			if(module.has("name") && module.has("id"))
			{
				this.extendedModule = EntityBeanUtil.getTempObject("module",module.getLong("id"));
				this.extendedModule.put("name", module.getString("name"));
			}
			else if(module.has("name"))
			{
				Long id = WorkFlowRuleUtil.getModuleId(module.getString("name"));
				JSONObject modObj = EntityBeanUtil.getTempObject("module",id);
				modObj.put("name", module.getString("name"));
				this.extendedModule = modObj;
			}
			else if(module.has("id"))
			{
				JSONObject modObj = EntityBeanUtil.getTempObject("module",module.getLong("id"));
				String name = WorkFlowRuleUtil.getModuleName(modObj.getLong("id"));
				modObj.put("name", name);
				this.extendedModule = modObj;
			}
		}
		
	}
	
	public Optional < WorkFlowConfig > getRuleConfigObj()
	{
		return ruleConfigObj;
	}
	public void setRuleConfigObj(Optional<WorkFlowConfig> ruleConfigObj)
	{
		this.ruleConfigObj = ruleConfigObj;
	}
	
	public WorkFlowMetaHolder getCriteriaMetaDetails()
	{
		return getMetaDetailsForKey("criteria");
	}
	
	
	/**
	 * Both short overloads file the holder under the fixed key "criteria", which is what
	 * getCriteriaMetaDetails reads back.
	 */
	public void setCriteriaMetaDetails(Entity entity, JSONObject metaInput )
	{
		setCriteriaMetaDetails("criteria", entity, null, metaInput);
	}
	public void setCriteriaMetaDetails(String url, JSONObject metaInput )
	{
		setCriteriaMetaDetails("criteria", null, url, metaInput);
	}
	
	/**
	 * An explicit URL wins; otherwise a URL is taken from the entity's handler when it is a
	 * WorkFlowInstanceHandler, and failing that the entity itself backs the holder. If neither
	 * yields anything, nothing is stored.
	 */
	public void setCriteriaMetaDetails(String fieldName,Entity entity, String url, JSONObject metaInput )
	{
		WorkFlowMetaHolder holder = null;
		if(url == null)
		{
			try
			{
				APIHandler handler = entity.getHandlerInstance();
				if(handler instanceof WorkFlowInstanceHandler)
				{
					url = ((WorkFlowInstanceHandler)handler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null,null);
				}
			}
			catch(Exception e)
			{
				// Any error while resolving the handler URL is only printed, so the method falls
				// through to the entity-based holder instead of failing.
				e.printStackTrace();
			}
			
		}
		if(url != null)
		{
			holder = new WorkFlowMetaHolder(url, metaInput);
		}
		else if (entity != null)
		{
			holder = new WorkFlowMetaHolder(entity, metaInput);
		}
		
		if(holder != null)
		{
			addMetaDetails(fieldName, holder);
		}
	}

	/**
	 * Builds a fresh map on each call by filtering keys by type; it returns null rather than an
	 * empty map when no action has been registered.
	 */
	public HashMap < WorkFlowConfig.ActionType, WorkFlowMetaHolder > getActionMetaDetails()
	{
		HashMap < WorkFlowConfig.ActionType, WorkFlowMetaHolder > actionMap = null;
		HashMap < Object, WorkFlowMetaHolder > metaMap = getMetaDetailsMap();
		if(metaMap != null)
		{
			for(Map.Entry<Object, WorkFlowMetaHolder> entry : metaMap.entrySet())
			{
				if (entry.getKey() instanceof WorkFlowConfig.ActionType)
				{
					actionMap = (actionMap == null) ? new HashMap < WorkFlowConfig.ActionType, WorkFlowMetaHolder > () : actionMap;
					actionMap.put((WorkFlowConfig.ActionType)entry.getKey(), entry.getValue());
				}
			}
		}
		return actionMap;
	}
	
	/**
	 * Same URL-or-entity resolution as setCriteriaMetaDetails, keyed by action type instead of a
	 * field name.
	 */
	private void addActionMetaDetails(WorkFlowConfig.ActionType type, Entity entity, String url, JSONObject metaInput)
	{
		if(url == null)
		{
			try
			{
				APIHandler handler = entity.getHandlerInstance();
				if(handler instanceof WorkFlowInstanceHandler)
				{
					url = ((WorkFlowInstanceHandler)handler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null,null);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		if(url != null)
		{
			addMetaDetails(type, new WorkFlowMetaHolder(url, metaInput));
		}
		else if (entity != null)
		{
			addMetaDetails(type, new WorkFlowMetaHolder(entity, metaInput));
		}
	}
	
	public void addActionMetaDetails(WorkFlowConfig.ActionType type, Entity entity, JSONObject metaInput)
	{
		
		addActionMetaDetails(type,entity, null, metaInput);
	}
	
	public void addActionMetaDetails(WorkFlowConfig.ActionType type, String url, JSONObject metaInput)
	{
		addActionMetaDetails(type,null,url, metaInput);
	}
	
	/**
	 * Loads only the holder stored under "criteria".
	 */
	public void loadCriteriaMetaObject() throws Exception
	{
		getCriteriaMetaDetails().loadMetaOutput();
	}
	
	/**
	 * Each loop step rebuilds the action map inside loadActionMetaObject(type); an exception from
	 * one holder stops the remaining types from loading.
	 */
	public void loadActionMetaObject() throws Exception
	{
		HashMap < WorkFlowConfig.ActionType, WorkFlowMetaHolder > actionMeta = getActionMetaDetails();
		if(actionMeta != null)
		{
			for(WorkFlowConfig.ActionType type : actionMeta.keySet())
			{
				loadActionMetaObject(type);
			}
		}
	}
	/**
	 * A type with no registered holder is skipped silently.
	 */
	public void loadActionMetaObject(WorkFlowConfig.ActionType type ) throws Exception
	{
		HashMap < WorkFlowConfig.ActionType, WorkFlowMetaHolder > actionMeta = getActionMetaDetails();
		if((actionMeta != null) && actionMeta.containsKey(type))
		{
			actionMeta.get(type).loadMetaOutput();
		}
	}
	
	public JSONArray getEventsArr() 
	{
		return eventsArr;
	}
	public void setEventsArr(JSONArray eventsArr) 
	{
		this.eventsArr = eventsArr;
	}
	
		

}
