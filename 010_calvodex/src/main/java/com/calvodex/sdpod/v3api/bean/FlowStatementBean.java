/*
 * A flow statement node bean: it reads key, type, module, attributes and action from its JSON and
 * exposes the connector lists that FlowBuilderBean.getStatementList stores on it as transient
 * values. getAllOutgoingConnectors merges direct outgoing connectors with common transitions.
 * getNextStatementsFromList follows those to their target beans and registers a new connector on
 * each common link source.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowStatementBean extends EntityBeanObject {
	private Object getValue(String attributeName) {
		return (has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL)) ? opt(attributeName) : null;
	}
	public String getKey() {
		// optString yields an empty string when the key is absent, so keyless statements all
		// compare equal by key.
		return optString("key");
	}
	public FlowBuilderBean getWorkflow() {
		return (FlowBuilderBean) getEntityBeanObject("workflow");
	}
	public WFStatement.STATEMENT_TYPES getType() {
		return WFStatement.STATEMENT_TYPES.getValueForString(getTypeName());
	}
	public String getTypeName() {
		return getEntityBeanObject("type").optString("statement_type");
	}
	public FlowStatementBean setModule(EntityBeanObject moduleBean) {
		put("module", moduleBean);
		return this;
	}
	
	public Long getModuleId() {
		return getEntityBeanObject("module").getLong("id");
	}
	public String getModuleName() {
		// When the module object carries no name, the name is looked up from its id through
		// SDModuleUtil.
		EntityBeanObject moduleBean = getEntityBeanObject("module");
		if(moduleBean.has("name")) {
			return moduleBean.getString("name");
		}
		else {
			long moduleId = moduleBean.getLong("id");
			return SDModuleUtil.getEntityName(moduleId); 
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<FlowConnectorBean> getIncomingConnectors() {
		// Null until the owning flow's getStatementList has built the graph.
		return (List<FlowConnectorBean>) getTransientValue("incoming_connectors");
	}
	
	@SuppressWarnings("unchecked")
	public List<FlowConnectorBean> getOutgoingConnectors() {
		return (List<FlowConnectorBean>) getTransientValue("outgoing_connectors");
	}
	
	@SuppressWarnings("unchecked")
	public List<FlowConnectorBean> getAllOutgoingConnectors() {
		// Builds a new list, so callers may change it without affecting the cached connector
		// lists; getOutgoingConnectors must already be non-null.
		List<FlowConnectorBean> allOutgoingConnectors = new ArrayList<>();
		allOutgoingConnectors.addAll(getOutgoingConnectors());
		if(getTransientValue("common_transitions") != null) {
			allOutgoingConnectors.addAll((List<FlowConnectorBean>) getTransientValue("common_transitions"));
		}
		
		return allOutgoingConnectors;
	}
	
	public boolean isStartNode() {
		return getType() == WFStatement.STATEMENT_TYPES.START;
	}
	public boolean isEndNode() {
		return getType() == WFStatement.STATEMENT_TYPES.END;
	}
	
	@SuppressWarnings("unchecked")
	public List<FlowStatementBean> getNextStatementsFromList(List<FlowStatementBean> allStatements) {
		// The result can hold null where a target is not in allStatements, and repeats when
		// several connectors reach the same target.
		List<FlowStatementBean> nextStmts = new ArrayList<>();
		List<FlowConnectorBean> outGoingConnectors = getAllOutgoingConnectors();
		for(FlowConnectorBean connector : outGoingConnectors) {
			FlowStatementBean nextStmt = connector.getTargetStatementFromList(allStatements);
			nextStmts.add(nextStmt);
			
			// Each common link source gets its own transition to the same target statement
			JSONArray commonLinkSources = connector.getCommonLinkSources();
			if(commonLinkSources != null) {
				commonLinkSources.forEach(commonLinkSourceJson -> {
					JSONObject statementObject = ((JSONObject)commonLinkSourceJson).getJSONObject("statement");
					String statementKey = statementObject.optString("key");
					for(FlowStatementBean statement : allStatements) {
						if(Objects.equals(statement.getKey(), statementKey)) {
							FlowConnectorBean commonTransition = new FlowConnectorBean();
							commonTransition.put("source", new JSONObject().put("source_statement", statement));
							commonTransition.put("target", new JSONObject().put("target_statement", nextStmt));
							if(statement.getTransientValue("common_transitions") == null) {
								statement.setTransientValue("common_transitions", new ArrayList<FlowConnectorBean>());
							}
							((List<FlowConnectorBean>) statement.getTransientValue("common_transitions")).add(commonTransition);
						}
					}
				});
			}
		}
		return nextStmts;
	}
	
	public JSONArray getAttributes() throws JSONException {
		return (JSONArray) getValue("attributes");
	}
	/**
	 * Returns the raw value of the first matching attribute or null; obj.get throws JSONException
	 * if that attribute has no value key.
	 */
	public Object getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES requiredAttribute) {
		JSONArray attributeArr = getAttributes();
		Object value = null;
		if(attributeArr != null && attributeArr.length() > 0) {
			JSONObject obj = null;
			long attrLen = attributeArr.length();
			for(int i=0; i < attrLen; i++) {
				obj = attributeArr.getJSONObject(i);
				FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attrObj = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
				if(requiredAttribute == attrObj) {
					value = obj.get("value");
					break;
				}
			}
		}
		return value;
	}
	/**
	 * Same matching as getStatementAttributeVal but returns the whole attribute object.
	 */
	public Optional<JSONObject> getStatementAttribute(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES requiredAttribute) {
		JSONArray attributeArr = getAttributes();
		if(attributeArr != null && attributeArr.length() > 0) {
			JSONObject obj = null;
			long attrLen = attributeArr.length();
			for(int i=0; i < attrLen; i++) {
				obj = attributeArr.getJSONObject(i);
				FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attrObj = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
				if(requiredAttribute == attrObj) {
					return Optional.of(obj);
				}
			}
		}
		return Optional.empty();
	}

	public void setAttributes(JSONArray arr) {
		put("attributes", arr);
	}
	public WFActionBean getAction() {
		// The cast assumes the action is stored as a WFActionBean; an absent or JSON-null action
		// gives null.
		return (WFActionBean) getValue("action");
	}
	
	public void setName(String name) {
		put("name", name);
	}
}
