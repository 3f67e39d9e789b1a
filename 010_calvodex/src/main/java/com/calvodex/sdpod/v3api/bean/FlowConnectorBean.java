/*
 * Reads a connector's JSON: source and target sections that hold statement beans and ports, an
 * attribute array, and the common link sources stored as one attribute. Section values count as
 * absent when they are missing, JSON null or blank text. The FromList lookups resolve the
 * connector's ends to beans in a given statement list by key and turn any exception into null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;

import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowConnectorBean extends EntityBeanObject {
	
	public FlowStatementBean getSourceStatement() {
		return (FlowStatementBean) getSectionValue("source", "source_statement");
	}
	public FlowStatementBean getTargetStatement() {
		return (FlowStatementBean) getSectionValue("target", "target_statement");
	}
	/**
	 * Example: a source section of {"source_port":"  "} trims to empty text, so null is returned
	 * just as for a missing key.
	 */
	protected Object getSectionValue(String sectionName, String attrName) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if(sectionObj == null) {
			return null;
		}
		return (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && ! "".equals(sectionObj.optString(attrName).trim())) ? sectionObj.opt(attrName) : null;
	}
	private Object getValue(String attributeName) {
		return (has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL)) ? opt(attributeName) : null;
	}
	public FlowBuilderBean getWorkflow() {
		return (FlowBuilderBean) getEntityBeanObject("workflow");
	}
	public TransitionBean getTransition() {
		return (TransitionBean) getEntityBeanObject("transition");
	}
	public JSONArray getCommonLinkSources() {
		// The common_link_sources attribute's value is reparsed from its string form, giving a new
		// array on each call; null when the attribute or its value key is absent.
		JSONObject attributeObj = getConnectorAttribute(FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.common_link_sources).orElse(new JSONObject());
		if(attributeObj.has("value")) {
			return new JSONArray(attributeObj.get("value").toString());
		}
		return null;
	}
	public void setTransition(JSONObject transition) {
		put("transition", transition);
	}
	
	public Boolean isTransition() {
		return getTransition() != null;
	}
	public FlowStatementBean getSourceStatementFromList(List<FlowStatementBean> statements) throws Exception {
		// Any exception in the lookup, such as a NullPointerException when the connector has no
		// source, is swallowed and yields null; otherwise the first statement with an equal key is
		// returned.
		try {
			FlowStatementBean source = getSourceStatement();
			for(FlowStatementBean statement : statements) {
				if(statement.getKey().equals(source.getKey())) {
					return statement;
				}
			}
		}
		catch(Exception e) {}
		return null;
	}
	public FlowStatementBean getTargetStatementFromList(List<FlowStatementBean> statements) {
		try {
			FlowStatementBean target = getTargetStatement();
			for(FlowStatementBean statement : statements) {
				if(statement.getKey().equals(target.getKey())) {
					return statement;
				}
			}
		}
		catch(Exception e) {}
		return null;
	}
	
	public String getSourcePort() throws Exception {
		return (String) getSectionValue("source", "source_port");
	}
	public void setSourcePort(String port) throws Exception {
		// A null port is stored as the text "null", whereas setTargetPort stores null as given;
		// both write a top-level key, while the getters read inside the source and target
		// sections.
		put("source_port", port == null ? "null" : port);
	}
	public String getTargetPort() throws Exception {
		return (String) getSectionValue("target", "target_port");
	}
	public void setTargetPort(String port) throws Exception {
		put("target_port", port);
	}
	public JSONArray getAttributes() throws JSONException {
		return (JSONArray) getValue("attributes");
	}
	public void setAttributes(JSONArray arr) {
		put("attributes", arr);
	}
	/**
	 * Returns the first attribute whose parsed kind equals the requested one, or empty when none
	 * matches or there are no attributes.
	 */
	public Optional<JSONObject> getConnectorAttribute(FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES requiredAttribute) {
		JSONArray attributeArr = getAttributes();
		if(attributeArr != null && attributeArr.length() > 0) {
			JSONObject obj = null;
			long attrLen = attributeArr.length();
			for(int i=0; i < attrLen; i++) {
				obj = attributeArr.getJSONObject(i);
				FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attrObj = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(obj);
				if(requiredAttribute == attrObj) {
					return Optional.of(obj);
				}
			}
		}
		return Optional.empty();
	}
}
