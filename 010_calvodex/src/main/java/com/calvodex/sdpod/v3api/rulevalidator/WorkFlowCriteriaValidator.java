/*
 * Checks whether a workflow criteria variable is valid by matching its dotted path against
 * workflow meta details and then resolving it as a field. isVariableValid picks a criteria meta
 * JSON object. It then requires that old./new. paths fit the configured events, and walks the path
 * through nested "fields" meta in validateFieldsBasedOnMeta. When no usable meta object exists,
 * the inherited check decides. For the whole check, the request's workflow transient object is
 * flagged as being in workflow context.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowCriteriaValidator extends EntityRuleValidator {
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowCriteriaValidator.class.getSimpleName());

    /**
     * Left null by the two-argument constructor, which makes isVariableValid fall back to the
     * inherited check.
     */
    protected WorkFlowMetaDetails metaDetails=null;	
	
   public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject, WorkFlowMetaDetails details) {
      super(entity, beanObject);
      metaDetails = details;
   }

   public WorkFlowCriteriaValidator(Entity entity, EntityBeanObject beanObject) {
      super(entity, beanObject);
   }
   
   @Override
   public boolean isVariableValid(Variable var) {
	   WorkFlowTransientObject wfTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
	   boolean oldWorkflowContextVal = wfTransientObj.isWorkflowContext();
	   // The saved flag is restored in the finally block, so the workflow context lasts only for
	   // this check, including early returns and exceptions.
	   wfTransientObj.setIsWorkflowContext(true);
	  
		try
		{
			if (metaDetails == null ) {
				return super.isVariableValid(var);
			}

			if (metaDetails.getCriteriaMetaDetails() == null && (metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()) == null ||  metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()).getMetaOutput() == null)) {
				return super.isVariableValid(var);
			}
			
			if (metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()) == null && (metaDetails.getCriteriaMetaDetails() == null || metaDetails.getCriteriaMetaDetails().getMetaOutput() == null)) {
				return super.isVariableValid(var);
			}
			
			JSONObject critMeta = null;
			 
			// The criteria meta output is preferred over the meta stored under getMetaKey, and
			// either one is used only when it is a JSONObject.
			if(metaDetails.getCriteriaMetaDetails() != null && metaDetails.getCriteriaMetaDetails().getMetaOutput() != null && metaDetails.getCriteriaMetaDetails().getMetaOutput() instanceof JSONObject) {
				critMeta = (JSONObject)metaDetails.getCriteriaMetaDetails().getMetaOutput();
			}
			else if(metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()) != null && metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()).getMetaOutput() != null && metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()).getMetaOutput() instanceof JSONObject) {
				critMeta = (JSONObject)metaDetails.getMetaDetailsForKey(metaDetails.getMetaKey()).getMetaOutput();
			}
			else {
				return super.isVariableValid(var);
			}
			String varName = var.getName();
			return validateFieldsBasedOnDetails(varName) &&  isValidField(varName, critMeta,varName);
		}
		finally
		{
			wfTransientObj.setIsWorkflowContext(oldWorkflowContextVal);
		}
   }
   
   public boolean isValidField(String currentName, JSONObject critMeta, String varName) {
	   return validateFieldsBasedOnMeta(currentName,critMeta,varName); 
   }
	private boolean validateFieldsBasedOnMeta(String currentName, JSONObject critMeta, String varName) 
	{
		// For "new.status.name", "new" is skipped and "status" is found in the meta. It has no
		// nested "fields" and is the second-to-last segment, so the result is whether the full
		// name resolves to a field.
		String[] tokens = currentName.split("\\.");
		StringBuilder token = new StringBuilder();
		for (int i =0; i <tokens.length; i++)
		{
			// Old and new segments are skipped without adding a separator, so they never become
			// part of a meta key.
			if (tokens[i].equals("old") || tokens[i].equals("new")) {
				continue;
			}
			token.append(tokens[i]);
			if(critMeta.has(token.toString())) {
				if (i == tokens.length -1)
				{					
					// The field lookup uses the original varName, not the remaining sub-path, so
					// the match at every level of recursion resolves the full path.
					return getFieldForXPath(varName) != null;			
				}
				JSONObject fieldMeta = critMeta.getJSONObject(token.toString());	
				if (!fieldMeta.has("fields") || fieldMeta.getJSONObject("fields") == null) {
					if (i == tokens.length -2) {
						return getFieldForXPath(varName) != null;
					}
				}
				else {
					// Validate the remaining path against the nested field meta
					StringBuilder newToken = new StringBuilder();
					// Joins the segments after the matched key into a dotted sub-path, so "a.b.c"
					// becomes "b.c" after matching "a", and walks that against the nested fields
					// meta.
					for (int j = i+1; j <tokens.length; j++)	{
						newToken.append(j == tokens.length -1 ? tokens[j] : tokens[j]+".");
					}
					
					return validateFieldsBasedOnMeta (newToken.toString(), fieldMeta.getJSONObject("fields"), varName);
				}
			}
			// With no match yet, the separator is kept so a dotted key such as "a.b" can match on
			// the next segment.
			token.append(".");
		}
		return false;
	}
	/**
	 * Method to validate the field name present in the conditions.
	 * @return true if the checking is valid based on the evaluation. false Otherwise. 
	 */
	protected boolean validateFieldsBasedOnDetails(String fieldName) 
	{	
		try {
			if(metaDetails != null && fieldName != null && (fieldName.startsWith("old.") || fieldName.startsWith("new.")))
			{
				JSONArray events = metaDetails.getEventsArr();
				String eventName = null;
				String module =  metaDetails.getModuleName();
			
				// old./new. fields are valid only when every configured event is an edit
			
				if(events != null && events.length() > 0)
				{
					for(int i=0;i<events.length();i++)
					{
						JSONObject eventObj = events.getJSONObject(i);
												
						// An event without a name is resolved by its id through the module's rule
						// utility, and a single event that is not "edited" makes the old./new.
						// path invalid.
						eventName = (!eventObj.has("name") || eventObj.isNull("name")) ? ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module).get()).getEventName(eventObj.getLong("id")) : eventObj.getString("name");
						
						if(!("edited".equalsIgnoreCase(eventName)))
						{
							return false;
						}
					}
					return true;
				}
			}
			// Names without an old./new. prefix, null meta details, and a null or empty events
			// array are all accepted.
			return true;	
		}
		catch (Exception e)
		{
			WF_LOGGER.logSevere("Error occurred while validating fields for event-based criteria.", e);
			// Any exception is logged and counts as invalid, including a missing id or an empty
			// utility Optional.
			return false;
		}
	}
}
