/*
 * Carries rule-level workflow state between steps: event arrays per rule id, the actions array, an
 * API response, a criteria-transformation flag, the site id, a copy-site flag, the module type and
 * validation field differences. toMap and toString reflect over the declared fields in the same
 * way as the action-level transient object. The getters hand out the stored HashMap and JSONArray
 * themselves, so a caller that mutates them changes this object's state directly.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public  class WFRuleTransientObject {
    private static Logger logger = Logger.getLogger(WFRuleTransientObject.class.getName());
    
    /**
     * For the transient context to print only the relevant info
     */
    @Override
    public String toString() {
    	HashMap transMap = toMap();
    	transMap.remove("logger");
    	transMap.remove("oldDataObject");
      return transMap.toString();
    }
    
    /**
     * The static logger is included as an entry; any reflection exception is logged and the
     * partially filled map is returned rather than thrown.
     */
    public HashMap toMap() {
   	  HashMap transMap =  new HashMap();
  		  try {
          for (Field field:WFRuleTransientObject.class.getDeclaredFields()) {
     			  transMap.put(field.getName(), field.get(this));
        	  }
  		  }
  		  catch(Exception e) {
            logger.log(Level.SEVERE, "Exception occured while converting WFRuleTransientObject to HashMap");
            e.printStackTrace();
        }
  		  return transMap;
    }
    
    /**
     * Keyed by rule id; starts as an empty map, so getRuleEventsMap returns null only after
     * setRuleEventsMap(null).
     */
    private HashMap<Long, JSONArray> ruleEventsMap = new HashMap<Long, JSONArray>();
	public HashMap<Long, JSONArray> getRuleEventsMap() {
		return ruleEventsMap;
	}

	public void setRuleEventsMap(HashMap<Long, JSONArray> ruleEventsMap) {
		this.ruleEventsMap = ruleEventsMap;
	}

	/**
	 * Starts as an empty JSONArray, so callers can append to it without a null check unless it has
	 * been replaced.
	 */
	private JSONArray actions = new JSONArray();
	public JSONArray getActions() {
		return actions;
	}

	public void setActions(JSONArray actions) {
		this.actions = actions;
	}

	EntityOrRelationshipResponse response = null;
	
	public EntityOrRelationshipResponse getResponse() {
  		return response;
  	}
  	public void setResponse(EntityOrRelationshipResponse response) {
  		this.response = response;
  	}
  	
  	/**
  	 * Starts as Optional.empty(), which lets callers tell an unset flag apart from an explicit
  	 * true or false.
  	 */
  	private Optional<Boolean> allowCriteriaTransformation = Optional.empty();
  	public Optional<Boolean> isAllowCriteriaTransformation() {
  		return allowCriteriaTransformation;
  	}
  	public void setAllowCriteriaTransformation(Optional<Boolean> allowCriteriaTransformation) {
  		this.allowCriteriaTransformation = allowCriteriaTransformation;
  	}
  	
    /**
     * Remains null until setBRSiteId is called.
     */
    private Long siteId = null;
    
    public void setBRSiteId(Long siteId) {
    	this.siteId = siteId;
    }
    public Long getBRSiteId() {
    	return this.siteId;
    }
    
    /**
     * Defaults to Boolean.FALSE, so the getter returns false rather than null until something else
     * is set.
     */
    private Boolean isFromCopySite = Boolean.FALSE;
    
    public void setIsFromCopySite(Boolean isFromCopySite) {
    	this.isFromCopySite = isFromCopySite;
    }
    public Boolean getIsFromCopySite() {
  	return this.isFromCopySite;
    }
    
    private String ruleModuleType = null;
    
    public void setRuleModuleType(String ruleModuleType) {
    	this.ruleModuleType = ruleModuleType;
    }
    public String getRuleModuleType() {
    	return this.ruleModuleType;
    }
    
    /**
     * Null until set; maps a field key to its FieldDiff.
     */
    private Map<String, FieldDiff> ruleValidationDiff = null;

      public Map<String, FieldDiff> getRuleValidationDiff() {
          return ruleValidationDiff;
      }

      public void setRuleValidationDiff(Map<String, FieldDiff> ruleValidationDiff) {
          this.ruleValidationDiff = ruleValidationDiff;
      }
    
}
