/*
 * Lets the rule engine read and change an entity record held as two JSON snapshots, the stored one
 * (old) and the incoming one (new). getValue parses a dotted variable name, picks a snapshot and
 * hands off to traverse. traverse walks nested JSON objects and switches the field metadata to
 * referenced-entity, group or UDF fields as it goes, so that date and sequence-number values are
 * flagged on the result. updateField writes only to the new snapshot, and action dispatchers call
 * it when a rule fires.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This handler is Entity specific DataObject holder, which will be used by Rule
 * engine to set values to arguments in expression and for access arg value form
 * the DataObject.
 * <p>
 * @see Variable
 */
public class EntityDOHolder implements VariableHolder { // No I18N

    protected static final Logger LOGGER = Logger.getLogger(EntityDOHolder.class.getName()); // No I18N

    private final Entity entity;

    private final JSONObject newEntityObject;
    private final JSONObject oldEntityObject;

    public EntityDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj) {
        entity = ent;
        this.newEntityObject = newobj;
        this.oldEntityObject = oldobj;
    }

    /**
     * @return the entity
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Return the actual value of the given ${@link Variable}
     *
     * @param variable
     */
    @Override
    public BaseType getValue(Variable variable) {
        LOGGER.log(Level.FINE, "inside getValue for variable {0} ", variable); //No I18N
        String vname = variable.getName();
        String[] xpaths = vname.split("\\."); //No I18N
        boolean old = false;
        Object value = null;
        int pos = 0;
        // An optional leading "old" or "new" chooses the snapshot, with new as the default, and an
        // optional entity-name segment is skipped. Example: "old.task.status" on entity "task"
        // splits into [old, task, status]; pos ends at 2 and traverse reads status from the old
        // snapshot.
        if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {
            old = xpaths[pos].equals("old");
            pos++;
        }
        if (xpaths[pos].equals(entity.getName())) {//Event Entity holder case!
            pos++;
        }
        String fieldName = xpaths[pos];
        LOGGER.log(Level.FINE, "field name to get value {0} ", fieldName); //No I18N

        Field field = EntityFields.getFieldByName(entity, fieldName);
        BaseType toRet = null;
        // When neither snapshot is present, value is still null, so the result wraps null.
        if (oldEntityObject == null && newEntityObject == null) {

            toRet = BaseType.getBaseType(value);
        } else {
            toRet = traverse(xpaths, pos, field, old ? oldEntityObject : newEntityObject);
        }
        return toRet;
    }

    public void updateField(String attributeName, Object valueToSet, boolean isOverrideValue, String historyDesc) {
        if ((attributeName != null) && (newEntityObject != null)) {
            Object old = newEntityObject.opt(attributeName);

            // An existing non-null value survives unless override is set. With no new snapshot,
            // nothing is written.
            if ((old == null) || old.equals(JSONObject.NULL) || isOverrideValue) {
                newEntityObject.put(attributeName, valueToSet);

            }
        }
    }

    /**
     * Reads path[pos] from obj and recurses into nested objects while segments remain. When a
     * segment differs from the current field's name and that field refers to another entity, holds
     * a group or holds UDFs, the field is resolved anew for that segment, so the last field
     * decides the date or sequence-number flag. Example: "new.owner.name" reads owner, then reads
     * name inside it, looked up on owner's referenced entity if owner has one.
     */
    private BaseType traverse(String[] path, int pos, Field field, JSONObject obj) {
        BaseType toRet = null;
        Object toRetObj = null;
        if ((obj != null) && (path.length > pos)) {
            String fname = path[pos++];

            if ((fname != null) && (field != null) && !fname.equals(field.getName()) && ((field.getRefEntity() != null) || field.isGroupHolder() || field.isUDFFieldHolder())) {
                if (field.isUDFFieldHolder()) {//No I18N
                    field = UDFValueHandler.getDynamicField(field, fname);
                } else {
                    field = EntityFields.getFieldByName((field.getRefEntity() != null) ? field.getRefEntity() : entity, fname);
                }

            }
            toRetObj = obj.opt(fname);
            if (toRetObj == null) {
                return BaseType.getBaseType(toRetObj);
            }
            if (toRetObj instanceof JSONArray) {
                toRetObj = (JSONArray) toRetObj;
            }

            if ((path.length > pos) && (toRetObj instanceof JSONObject)) {
                toRet = traverse(path, pos, field, (JSONObject) toRetObj);
            }
        }
        if (toRet == null) {
            toRet = BaseType.getBaseType(toRetObj);
            if ((field != null) && ((field.getFieldType() == FieldType.DATE) || (field.getFieldType() == FieldType.DATETIME))) {
                toRet.isDateTime = true;
            } else if ((field != null) && (field.getFieldType() == FieldType.SEQUENCE_NUMBER)) {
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
