/*
 * Holds a workflow transition between two nodes as JSON, with before, during and after sections
 * that carry rules, role scopes, placeholders and field lists. Reads of section entries go through
 * getSectionValue, which treats missing, null-marked or blank entries as null. The source and
 * target nodes are read either as entity references through getReferEntityID or as sections for
 * their key and entity_id. insertTrackedKey translates nested section keys before handing them to
 * the parent. The AsString setters store field arrays and UI attributes as JSON text rather than
 * as objects.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitionBean extends DynamicEntityBean implements WorkFlowConstants {
    private static Logger logger = Logger.getLogger(TransitionBean.class.getName());


    // Nested section keys are tracked under their short field names
    @Override
    public void insertTrackedKey(String key) throws Exception {
        // Only these three dotted keys are rewritten; for example, "after.after_rules" becomes
        // "after_rules". Any other key is passed to the parent unchanged.
        if(key.equals("before.before_rule")){
            key = "before_rule";
        }else if(key.equals("after.after_rules")){
            key = "after_rules";
        }else if(key.equals("during.during_rules")){
            key = "during_rules";
        }
        super.insertTrackedKey(key);
    }
    private Object getValue(String attributeName)
    {
        // has() guards get(), so a missing key yields null instead of reaching get().
        if(this.has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL))
        {
            return this.opt(attributeName);
        }
        return null;
    }



    /**
     * Returns null for an absent section, or for an entry that is missing, is the NULL marker, or
     * is blank after trimming.
     */
    private Object getSectionValue(String sectionName,String attrName)
    {
        JSONObject sectionObj = (JSONObject)getValue(sectionName);
        if(sectionObj == null)
        {
            return null;
        }
        if(sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim()))
        {
            return sectionObj.opt(attrName);
        }
        return null;
    }

    /**
     * Edits the stored section object in place, so the section does not need to be put back. A
     * missing section or attribute leaves everything as it was, and the method returns null in
     * every case.
     */
    public Object removeSectionField(String sectionName,String attrName){
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if(sectionObj!=null)
        {
           if (sectionObj.has(attrName))
           {
               sectionObj.remove(attrName);
           }
        }
        return null;

    }



    /**
     * Looks the reference up through getEntityBeanObject and reports an id of 0 as null, so a zero
     * id and a missing reference read the same way.
     */
    public Long getReferEntityID(String attributeName)
    {
        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if(beanObject == null)
        {
            return null;
        }
        else
        {
            Long returnLong = beanObject.optLong("id");
            if(returnLong != null && new Long(0L).equals(returnLong))
            {
                returnLong = null;
            }
            return returnLong;
        }
    }

    /**
     * Follows the same rules as the other section setters: no section is created for a null value,
     * blank or null values become NULL, and the section is put back so that a new one is attached.
     */
    private void setSectionValue(String sectionName,String attributeName, Object value)
    {
        JSONObject sectionObj = (JSONObject) getValue(sectionName);
        if(sectionObj == null)
        {
            if(value == null)
            {
                return;
            }
            else
            {
                sectionObj = new JSONObject();
            }
        }
        if(value != null && !"".equals(value.toString().trim()))
        {
            sectionObj.put(attributeName,value);
        }
        else
        {
            sectionObj.put(attributeName,NULL);
        }
        this.put(sectionName,sectionObj);
    }

    public JSONArray getBeforeCriteria() {
        return (JSONArray) getSectionValue("before","before_rule");
    }


    public Boolean hasBeforeCriteria () {
        // True only for a non-empty array; a null or empty before_rule array gives false.
        return getBeforeCriteria() != null && getBeforeCriteria().length() > 0 ;
    }



    public Boolean hasAnyBeforeRolesScope(){
            // True when at least one of the four before-section lists (placeholders, user roles,
            // group roles or user reference fields) has an entry.
            return (
                        ( getBeforePlaceHolders() != null && getBeforePlaceHolders().length() > 0 ) ||
                        ( getBeforeUserRoleScope() != null && getBeforeUserRoleScope().length() > 0 ) ||
                        ( getBeforeGroupRoleScope() != null && getBeforeGroupRoleScope().length() > 0 ) ||
                        ( getBeforeUserReferFieldScope() != null && getBeforeUserReferFieldScope().length() > 0 )
                   );
    }



    public JSONArray getBeforeUserRoleScope() {
        return (JSONArray) getSectionValue("before","user_role_scope");
    }

    public JSONArray getBeforeGroupRoleScope() {
        return (JSONArray) getSectionValue("before","group_role_scope");
    }

    public JSONArray getBeforeUserReferFieldScope() {
        return (JSONArray) getSectionValue("before","user_refer_field_scope");
    }

    public JSONArray getDuringRules() {
        return (JSONArray) getSectionValue("during","during_rules");
    }
    public JSONArray getDuringMandatoryFields() {
        return (JSONArray) getSectionValue("during","mandatory_fields");
    }
    public JSONArray getDuringOptionalFields() {
        return (JSONArray) getSectionValue("during","optional_fields");
    }
    public void setDuringMandatoryFieldsAsString(JSONArray value) {
        // A null array leaves the section unchanged. Otherwise the array's JSON text is stored, so
        // the entry holds a String rather than a JSONArray.
        if(value != null){
            if(!value.equals( JSONObject.NULL)){
                setSectionValue("during","mandatory_fields",value.toString());
            }else{
                setSectionValue("during","mandatory_fields",value);
            }

        }
    }

    public void setDuringOptionalFieldsAsString(JSONArray value) {
        // Uses the same storing rule as the mandatory-fields setter, writing to optional_fields.
        if(value != null){
            if(!value.equals( JSONObject.NULL)){
                setSectionValue("during","optional_fields",value.toString());
            }else{
                setSectionValue("during","optional_fields",value);
            }
        }
    }

    public JSONArray getAfterRules() {
        return (JSONArray) getSectionValue("after","after_rules");
    }

    public JSONArray getBeforePlaceHolders()
    {
        return  (JSONArray) getSectionValue("before","placeholders");
    }


    public Long getSourceNodeID()
    {
        // Reads source_node as an entity reference, so an id of 0 gives null.
        return getReferEntityID("source_node");
    }

    public Long getTargetNodeID()
    {
        return getReferEntityID("target_node");
    }


    public String getSourceNodeKey()
    {
        // Reads the key entry inside the source_node object; a blank or null-marked key gives
        // null.
        return (String) getSectionValue("source_node","key");
    }

    public String getTargetNodeKey()
    {
        return (String) getSectionValue("target_node","key");
    }

    public String getKey()
    {
        return (String) getValue("key");
    }


    public Long getSourceNodeEntityID()
    {
        // Accepts a stored Long as it is and otherwise parses the text form, so an Integer 7 gives
        // 7L and the string "15" gives 15L. Non-numeric text throws NumberFormatException.
        Object entity_id = getSectionValue("source_node","entity_id");
        if(entity_id != null)
        {
            if(entity_id instanceof Long)
            {
                return (Long)entity_id;
            }
            else
            {
                return new Long(entity_id.toString());
            }
        }
        else
        {
            return null;
        }

    }

    public Long getTargetNodeEntityID()
    {
        // Uses the same conversion as getSourceNodeEntityID, applied to the target node section.
        Object entity_id = getSectionValue("target_node","entity_id");
        if(entity_id != null)
        {
            if(entity_id instanceof Long)
            {
                return (Long)entity_id;
            }
            else
            {
                return new Long(entity_id.toString());
            }
        }
        else
        {
            return null;
        }

    }


    public String getName()
    {
        return (String) getValue("name");
    }

    public String getHelpText()
    {
        return (String) getValue("help_text");
    }

    public JSONObject getUiAttributes()
    {
        return (JSONObject) getValue("ui_attributes");
    }
    public void setUiAttributesAsString(JSONObject value) {
        // A null argument leaves ui_attributes unchanged. Otherwise the object's JSON text is put
        // directly, so getUiAttributes would then find a String under that key.
        if(value != null){
            if(!value.equals( JSONObject.NULL)){
                put("ui_attributes",value.toString());
            }else{
                put("ui_attributes",value);
            }
        }
    }
    public void setValue(String attributeName, Object value)
    {
        this.put(attributeName,value);
    }

    public void setHasBefore(Boolean val)
    {
        setValue("has_before",val);
    }

    public void setHasDuring(Boolean val)
    {
        setValue("has_during",val);
    }

    public void setHasAfter(Boolean val)
    {
        setValue("has_after",val);
    }

    //before
    public WFRuleBean getBeforeRule() {
        // The cast requires the stored before_rule entry to be a WFRuleBean. A missing,
        // null-marked or blank entry gives null.
        return (WFRuleBean) getSectionValue("before", "before_rule");
    }

    //sourceNode
    public NodeBean getSourceNode() {
        // Casts the raw source_node value, so the value must be a NodeBean or absent; the same
        // holds for target_node below.
        return (NodeBean) getValue("source_node");
    }

    public NodeBean getTargetNode() {
        return (NodeBean) getValue("target_node");
    }
}
