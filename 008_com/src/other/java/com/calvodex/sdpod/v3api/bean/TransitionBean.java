/*
 * Reads and writes a workflow transition stored as JSON, with nested before, during and after
 * sections and source and target node objects. getValue treats an absent or JSON-null key as null,
 * and getSectionValue looks one level deeper, also treating blank text as null; most getters are
 * casts over these two. setSectionValue creates a section on first write and stores blank values
 * as JSON null, while the during-field and UI-attribute setters store arrays and objects as JSON
 * text. insertTrackedKey flattens three nested rule keys before tracking them.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleConstants;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitionBean extends DynamicEntityBean implements LifeCycleConstants {
    private static Logger logger = java.util.logging.Logger.getLogger(TransitionBean.class.getName());
    /*
     * Nested attribute keys are tracked as flat keys.
     */
    @Override
    public void insertTrackedKey(String key) throws Exception {
        // Maps before.before_rule to before_rule, after.after_rules to after_rules and
        // during.during_rules to during_rules; every other key, such as during.mandatory_fields,
        // is tracked unchanged.
        if (key.equals("before.before_rule")) {
            key = "before_rule";
        } else if (key.equals("after.after_rules")) {
            key = "after_rules";
        } else if (key.equals("during.during_rules")) {
            key = "during_rules";
        }
        super.insertTrackedKey(key);
    }

    private Object getValue(String attributeName) {
        if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
            return opt(attributeName);
        }
        return null;
    }

    private Object getSectionValue(String sectionName, String attrName) {
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if (sectionObj == null) {
            return null;
        }
        // Besides an absent section or attribute, JSON null and text that trims to empty both give
        // null, so a during section whose mandatory_fields is two spaces makes
        // getDuringMandatoryFields return null.
        if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(JSONObject.NULL) && !"".equals(sectionObj.optString(attrName).trim())) {
            return sectionObj.opt(attrName);
        }
        return null;
    }
		public Long getReferEntityID(String attributeName)
		{
			EntityBeanObject beanObject= this.getEntityBeanObject(attributeName);
			if(beanObject == null)
			{
				return null;
			}
			Long returnLong=beanObject.optLong("id");
			// An id of 0, which optLong gives for a missing id, is reported as null, as is a
			// missing bean.
			if(returnLong!=null && new Long(0).equals(returnLong))
			{
				returnLong=null;
			}		
			return returnLong;
		}
    private void setSectionValue(String sectionName, String attributeName, Object value) {
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if (sectionObj == null) {
            // Clearing an attribute of a section that does not exist yet does nothing, so no empty
            // section is created.
            if (value == null) {
                return;
            }
            sectionObj = new JSONObject();
        }
        // Null and blank text are stored as JSON null, so getSectionValue reads them back as null.
        if (value == null || "".equals(value.toString().trim())) {
            sectionObj.put(attributeName, JSONObject.NULL);
        } else {
            sectionObj.put(attributeName, value);
        }
        // Needed to attach a section created above; for an existing section it puts the same
        // object back.
        this.put(sectionName, sectionObj);
    }

    //before
    public WFRuleBean getBeforeRule() {
        return (WFRuleBean) getSectionValue("before", "before_rule");
    }
    //during
    public JSONArray getDuringRules() {
        return (JSONArray) getSectionValue("during", "during_rules");
    }

    public JSONArray getDuringMandatoryFields() {
        return (JSONArray) getSectionValue("during", "mandatory_fields");
    }

    public JSONArray getDuringOptionalFields() {
        return (JSONArray) getSectionValue("during", "optional_fields");
    }

    public void setDuringMandatoryFieldsAsString(JSONArray value) {
        // Null leaves the during section untouched; otherwise the array is stored as its JSON
        // text.
        if (value != null) {
            if (!value.equals(JSONObject.NULL)) {
                setSectionValue("during", "mandatory_fields", value.toString());
            } else {
                setSectionValue("during", "mandatory_fields", value);
            }
        }
    }

    public void setDuringOptionalFieldsAsString(JSONArray value) {
        if (value != null) {
            if (!value.equals(JSONObject.NULL)) {
                setSectionValue("during", "optional_fields", value.toString());
            } else {
                setSectionValue("during", "optional_fields", value);
            }
        }
    }
    //after
    public JSONArray getAfterRules() {
        return (JSONArray) getSectionValue("after", "after_rules");
    }
    //placeholders

    public JSONArray getBeforePlaceHolders() {
        return (JSONArray) getSectionValue("before", "placeholders");
    }
    //sourceNode
    public NodeBean getSourceNode() {
        return (NodeBean) getValue("source_node");
    }
    public NodeBean getTargetNode() {
        return (NodeBean) getValue("target_node");
    }

    public Long getSourceNodeID() {
        return (getReferEntityID("source_node"));
    }
    public Long getTargetNodeID() {
        return (getReferEntityID("target_node"));
    }

    public String getSourceNodeKey() {
        return (String) getSectionValue("source_node", "key");
    }
    public String getTargetNodeKey() {
        return (String) getSectionValue("target_node", "key");
    }
    public String getKey() {
        return (String) getValue("key");
    }
    public Long getSourceNodeEntityID() {
        Object entity_id = getSectionValue("source_node", "entity_id");
        if (entity_id != null) {
            // A Long is returned as is, and any other value is parsed from its text, so an Integer
            // 42 gives 42 and the string 17 gives 17, while non-numeric text throws
            // NumberFormatException.
            if (entity_id instanceof Long) {
                return (Long) entity_id;
            } else {
                return new Long(entity_id.toString());
            }
        }
        return null;
    }

    public Long getTargetNodeEntityID() {
        Object entity_id = getSectionValue("target_node", "entity_id");
        if (entity_id != null) {
            if (entity_id instanceof Long) {
                return (Long) entity_id;
            } else {
                return new Long(entity_id.toString());
            }
        }
        return null;
    }
    //outer Attributes

    public String getName() {
        return (String) getValue("name");
    }
    public String getHelpText() {
        return (String) getValue("help_text");
    }

    public JSONObject getUiAttributes() {
        return (JSONObject) getValue("ui_attributes");
    }

    public void setUiAttributesAsString(JSONObject value) {
        // Null leaves ui_attributes unchanged; otherwise the object is stored as JSON text.
        if (value != null) {
            if (!value.equals(JSONObject.NULL)) {
                this.put("ui_attributes", value.toString());
            } else {
                this.put("ui_attributes", value);
            }
        }
    }
}
