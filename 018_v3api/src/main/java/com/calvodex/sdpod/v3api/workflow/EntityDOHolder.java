/*
 * Resolves dotted variable paths used by rules against an entity's old and new JSON records and
 * wraps the value found as a BaseType. getValue strips an optional old/new prefix and an optional
 * leading entity name, picks which record to read, then hands the rest of the path to traverse.
 * traverse walks nested objects and arrays, switching to the field metadata of referenced
 * entities, groups or UDF holders as it descends. HTML fields are reduced to extracted text,
 * cached on EntityBeanObject records, and updateField writes only into the new record.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * A bean wrapper to fetch the values of its attributes.
 */
public class EntityDOHolder implements VariableHolder {

    protected static final Logger LOGGER = Logger.getLogger(EntityDOHolder.class.getName());  //NOI18N
    private final Entity entity;
    private final JSONObject newEntityObject;
    private final JSONObject oldEntityObject;

    public EntityDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj) {
        entity = ent;
        newEntityObject = newobj;
        oldEntityObject = oldobj;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public BaseType getValue(Variable variable) {
        LOGGER.log(Level.FINE, "inside getValue for variable {0} ", variable);
        String vname = variable.getName(); //path to access field in nested entity.XPATH  At the Level-1 -> new/old signifies getting field from new entity object or old entity obejct
        // Example: with an entity named "request", "old.request.subject" splits into [old,
        // request, subject], sets old to true and leaves pos at 2, so "subject" becomes the field
        // name.
        String[] xpaths = vname.split("\\.");//NOI18N
        boolean old = false;
        Object value = null;
        int pos = 0;
        if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {//NOI18N
            old = xpaths[pos].equals("old");//NOI18N
            pos++;
        }
        // As per the design the path should start with the entity name of the Level-1
        // So for level-1 access skip the entity name. To support left -> right binding this part is not mandatory
        // In case of expression binding entitiy part is mandatory . Hence EntityPath expression does not need the old/new prefix.
        if (xpaths[pos].equals(entity.getName())) {
            pos++;
        }
        // Since we do not have both old and new object we are forcing to use old object for variable access
        if (newEntityObject == null && oldEntityObject != null) {
            old = true;
        }
        String fieldName = xpaths[pos];
        LOGGER.log(Level.FINE, "field name to get value {0} ", fieldName);
        Field field = EntityFields.getFieldByName(this.entity, fieldName);
        BaseType toRet = null;
        // With no record at all, value is still null, so the result is an empty value typed by the
        // field.
        if (oldEntityObject == null && newEntityObject == null) {
            toRet = BaseType.getBaseType(value, field);
        } else {
            // traverse starts at the same pos, so its first segment equals the field just resolved
            // and that field is kept.
            toRet = traverse(xpaths, pos, field, old ? oldEntityObject : newEntityObject);
        }
        return toRet;
    }

    /**
     * Only fills an attribute that is absent or JSON null, unless isOverrideValue is set. Does
     * nothing when the name is null or no new record exists.
     */
    public void updateField(String attributeName, Object valueToSet, boolean isOverrideValue, String historyDesc) {
        if (attributeName != null && newEntityObject != null) {
            Object old = newEntityObject.opt(attributeName);
            if (old == null || old.equals(JSONObject.NULL) || isOverrideValue) {
                newEntityObject.put(attributeName,valueToSet);//NO-I18N
            }
        }
    }

    /*
     * Recursively traverse the json to get the value
     */
    private BaseType traverse(String[] path, int pos, Field field, JSONObject obj) {
        BaseType toRet = null;
        Object toRetObj = null;
        if (obj != null && path.length > pos) {
            String fname = path[pos++];//NOI18N
            // Deeper segments name a child field, so the metadata moves to it: UDF holders yield a
            // dynamic field, references look in the referenced entity and groups look in this
            // holder's entity.
            if (fname != null && field != null && !fname.equals(field.getName()) && (field.getRefEntity() != null || field.isGroupHolder() || field.isUDFFieldHolder())) {//NOI18N
                if (field.isUDFFieldHolder()) {
                    field = UDFValueHandler.getDynamicField(field, fname);
                } else {
                    field = EntityFields.getFieldByName(field.getRefEntity() != null ? field.getRefEntity() : entity, fname);
                }
            }
            toRetObj = obj.opt(fname);
            if (toRetObj == null) {
                return BaseType.getBaseType(toRetObj, field);
            }
            // With segments still to go, each object element is traversed with the same remaining
            // path. Example: "new.tasks.title" over two task objects yields an array of two
            // BaseTypes. If no element is an object, the raw array is kept.
            if (toRetObj instanceof JSONArray) {
                toRetObj = (JSONArray) toRetObj;
                if (path.length > pos) {
                    JSONArray values = new JSONArray();
                    JSONArray arr = (JSONArray) toRetObj;
                    for (int i = 0; i < arr.length(); i++) {
                        Object object = arr.get(i);
                        if (object != null && object instanceof JSONObject && object != JSONObject.NULL) {
                            values.put(traverse(path, pos, field, (JSONObject) object));
                        }
                    }
                    if (values.length() > 0) {
                        toRetObj = values;
                    }
                }
            }
            // A nested object with path left recurses, and that result is returned as is, skipping
            // the wrapping below.
            if (path.length > pos && toRetObj instanceof JSONObject) {
                toRet = traverse(path, pos, field, (JSONObject) toRetObj);
            } 
            // HTML values are replaced by their extracted text. EntityBeanObject records cache it
            // as a transient value under fname plus "_sanitizetext", so repeated reads skip
            // extraction. On failure the raw value is kept and the error logged.
            if(toRetObj != null && toRetObj != JSONObject.NULL && field != null && field.getFieldType().equals(FieldType.HTML)) {
                try {
                    if(obj instanceof EntityBeanObject) {
                        Object sHtmlString =((EntityBeanObject) obj ).getTransientValue(fname+"_sanitizetext");
                        if(sHtmlString == null) {
                            sHtmlString = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(toRetObj));
                            ((EntityBeanObject) obj ).setTransientValue(fname+"_sanitizetext", sHtmlString);
                        }
                        toRetObj = sHtmlString ;
                    }else {
                        LOGGER.log(Level.FINE, "Extracting text from html every time for : {0}", fname);
                        toRetObj = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(toRetObj));
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Excepton while extracting text from  html string.", ex);
                }
            }
        }
        // Leaf values are wrapped with their field, and date, datetime and sequence-number fields
        // get their flag set on the result.
        if (toRet == null) {
            toRet = BaseType.getBaseType(toRetObj, field);
            if(field!= null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)) {
                toRet.isDateTime = true;
            }
            else if(field != null && field.getFieldType() == FieldType.SEQUENCE_NUMBER) {
                toRet.isSequenceNumber = true;
            }
        }
        return toRet;
    }

    public JSONObject getNewEntityObject() {
        return newEntityObject;
    }

    public JSONObject getOldEntityObject() {
        return oldEntityObject;
    }
}
