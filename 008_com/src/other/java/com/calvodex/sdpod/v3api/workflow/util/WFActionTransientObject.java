/*
 * Holds the state that one workflow action carries through a run: a module JSON resolved from a
 * name and/or id, the action type paired with its meta holder, and a site id. toMap reads every
 * declared field reflectively into a map, and toString prints that map without the logger entry.
 * The module is only replaced when setModule gets a non-null object with a name or id key.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WFActionTransientObject {

  private static Logger logger = Logger.getLogger(WFActionTransientObject.class.getName());
  
  /**
   * For the transient context to print only the relevant info
   */
  @Override
  public String toString() {
  	// Built on toMap so that every declared field shows up without listing them by hand; only the
  	// static logger is dropped from the printed map.
  	HashMap transMap = toMap();
  	transMap.remove("logger");
  	transMap.remove("oldDataObject");
    return transMap.toString();
  }
  
  public HashMap toMap() {
 	  HashMap transMap =  new HashMap();
		  try {
          // getDeclaredFields also returns the static logger, whose value field.get returns
          // regardless of the instance; private fields can be read because the reflective access
          // comes from the declaring class itself.
          for (Field field:WFActionTransientObject.class.getDeclaredFields()) {
   			  transMap.put(field.getName(), field.get(this));
      	  }
		  }
		  catch(Exception e) {
          logger.log(Level.SEVERE, "Exception occured while converting WFActionTransientObject to HashMap");
          e.printStackTrace();
      }
		  return transMap;
  }
  
  JSONObject module = null;
	public JSONObject getModule() {
		return module;
	}
	/**
	 * With both keys the record is fetched by id and the given name is written onto it unchecked;
	 * with only a name, WorkFlowRuleUtil.getModuleId supplies the id; with only an id, the name is
	 * looked up from the fetched record's id. A null module or one with neither key leaves the
	 * current value unchanged.
	 */
	public void setModule(JSONObject module) throws Exception {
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
    	
  	private Pair<WorkFlowConfig.ActionType, WorkFlowMetaHolder> actionMetaPair = null;
  	public Pair<WorkFlowConfig.ActionType, WorkFlowMetaHolder> getActionMetaPair() {
  		return actionMetaPair;
  	}
  	/**
  	 * Returns the right half of the pair, or null while no pair has been set.
  	 */
  	public WorkFlowMetaHolder getActionMeta() {
  		if(actionMetaPair == null) {
  			return null;
  		}
  		else {
  			return (WorkFlowMetaHolder)actionMetaPair.getRight();
  		}
  	}
  	public void setActionMeta(Pair<WorkFlowConfig.ActionType, WorkFlowMetaHolder> actionMetaPair) {
  		this.actionMetaPair = actionMetaPair;
  	}
  	
  	/**
  	 * Typed as Object, unlike the Long site id on the rule object, so the setter stores whatever
  	 * it is given without conversion.
  	 */
  	private Object siteId = null;
    
    public void setBRActionSiteId(Object siteId) {
    	this.siteId = siteId;
    }
    public Object getBRActionSiteId(){
    	return this.siteId;
    }
  }
