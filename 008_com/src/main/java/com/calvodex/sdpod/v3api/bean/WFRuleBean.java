/*
 * Wraps a workflow rule's attributes as keys on the bean itself. Typed getters cast whatever is
 * stored under a fixed key, and setters store values through setValue. Reads go through getValue,
 * so an absent key and an explicit JSON null both come back as null. getActionIds builds on
 * getActions to collect the id of each action entry.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as a bean for a Workflow Rule
 */
public class WFRuleBean extends DynamicEntityBean implements WorkFlowConstants{

	/**
	 * Checks has before get so a missing key returns null instead of reaching get. A key mapped to
	 * JSONObject.NULL is reported as null too.
	 */
	private Object getValue(String attributeName)
	{
		if(this.has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL))
		{
			return this.opt(attributeName);
		}
		return null;
	}

	public void setValue(String attributeName, Object value)
	{
		this.put(attributeName, value);
	}

	/**
	 * Parses the stored value's text, so both 12 and "12" give 12L. Text that is not a whole
	 * number makes the Long constructor throw NumberFormatException.
	 */
	private Long getLongValue(String attributeName)
	{
		Object value = getValue(attributeName);
		return (value != null) ? new Long(value.toString()) : null;
	}

	public String getRuleName()
	{
		return (String)this.getValue("name");
	}
	public String getRuleType()
	{
		return (String)this.getValue("rule_type");
	}

	public JSONObject getRuleModule()
	{
		return (JSONObject)this.getValue("module");
	}
	
	public void setRuleModule(JSONObject value)
	{
		setValue("module",value);
	}
	
	public JSONObject getRuleGroup()
	{
		return (JSONObject)this.getValue("group");
	}
	
	public void setRuleGroup(JSONObject value)
	{
		setValue("group",value);
	}
	public String getModuleType()
	{
		return (String)this.getValue("module_type");
	}

	public JSONArray getCriteria()
	{
		return (JSONArray)this.getValue("criteria");
	}

	public void setCriteria(JSONArray value)
	{
		setValue("criteria",value);
	}

	public JSONArray getActions()
	{
		return (JSONArray)this.getValue("actions");
	}

	public void setActions(JSONArray value)
	{
		setValue("actions",value);
	}

	public Boolean getIsCascade()
	{
		return this.optBoolean("is_cascade");
	}

	/**
	 * The order comes back as a Long even if it was stored as an int or a string, because it goes
	 * through getLongValue.
	 */
	public Long getRuleOrder()
	{
		return this.getLongValue("order");
	}

	public void setRuleOrder(Long value)
	{
		setValue("order",value);
	}

	public String getKey()
	{
		return (String)this.getValue("key");
	}

	public JSONArray getEvents()
	{
		return (JSONArray)this.getValue("events");
	}

	public void setEvents(JSONArray value)
	{
		setValue("events",value);
	}

	public Boolean isExecuteOnFirstMatch()
	{
		return this.optBoolean("execute_on_first_match");
	}

	public void setExecuteOnFirstMatch(Boolean val)
	{
		setValue("execute_on_first_match",val);
	}
	
	/**
	 * Returns an empty list, never null, when there are no actions. The ids follow the order of
	 * the actions array.
	 */
	public ArrayList<Long> getActionIds()
	{
		JSONArray actions = getActions();
		ArrayList<Long> actionIds = new ArrayList<Long>();
		if(actions != null)
		{
			for(int i=0;i<actions.length();i++)
			{
				if(actions.getJSONObject(i) != null)
				{ 
					// Each entry must already be a WFActionBean, because it is cast directly
					// before its id is read.
					WFActionBean action = (WFActionBean)actions.getJSONObject(i);
					actionIds.add(action.getId());
				}
			}
		}
		return actionIds;
	}

	public void setExtendedModule(JSONObject value)
	{
		setValue("extended_module",value);
	}
}
