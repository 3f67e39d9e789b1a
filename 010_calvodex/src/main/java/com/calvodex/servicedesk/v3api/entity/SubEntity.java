/*
 * Describes a reference field that links a module to another entity, together with its
 * configuration and permission JSON. Most getters read straight from the field. The referenced
 * entity's operation list is read once in the constructor. getAsJSON combines the field's
 * attributes with the referenced SDModule's names to produce the sub-entity entry used in module
 * detail responses.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SubEntity {
    private final Field field;
    private final JSONObject configuration;
    private final JSONObject permission;
    private final List<Operation> operationList;
    public Long getId(){
        return field.getId();
    }
    public String getName(){
        return field.getName();
    }

    public String getDisplayName(){
        return field.getDisplayValue();
    }

    public String getSingularName() {
        return field.getSingularFieldName();
    }
    public String getSubEntityName() {
        return field.getRefEntityName();
    }

    public Long getSubEntityId() {
        // The referenced entity's id is looked up by name on each call rather than stored.
        return SDModuleUtil.getEntityID(field.getRefEntityName());
    }

    public boolean isCollection() {
        return field.isCollection();
    }

    public boolean isSubForm(){
        // A sub-entity is a sub-form exactly when the field's add-ref-entity setting is "after".
        return "after".equals(field.getAddRefEntity());
    }
    public List<TupleProperty> getTupleProperties(){
        return field.getTuplePropertyList();
    }

    public JSONObject getConfiguration() {
        // Returns a copy so callers cannot change the stored configuration. A null configuration
        // stays null.
        return configuration != null ? new JSONObject(configuration.toMap()) : null;
    }

    public boolean isInternal(){
        return field.isInternal();
    }

    public JSONObject getPermission(){
        if(permission == null){
            return null;
        }
        return new JSONObject(permission.toMap());
    }

    public String getRelationalMapping(){
        // For example, table "T" and column "C" give "T.C".
        return field.getTableName()+"."+field.getColumnName();
    }

    public SubEntity(Field field, JSONObject conf,JSONObject permission){
        this.field=field;
        this.configuration=conf;
        this.permission=permission;
        // Operations are read from the referenced entity once, at construction, and are not read
        // again later.
        this.operationList=setOperationList();
    }

    public JSONObject getAsJSON(){
        JSONObject subEntityJSON = new JSONObject();
        subEntityJSON.put("id",getId());
        subEntityJSON.put("singular_name",getSingularName());
        subEntityJSON.put("display_name",getDisplayName());
        subEntityJSON.put("name",getName());
        subEntityJSON.put("internal",field.isInternal());
        subEntityJSON.put("is_subform",isSubForm());
        // The limit comes from the first tuple property only. A null list gives a null limit,
        // which org.json drops, leaving an empty object, while a present list must be non-empty.
        subEntityJSON.put("tuple_properties",new JSONObject().put("limit",field.getTuplePropertyList()!=null?field.getTuplePropertyList().get(0).getMaximumLimit():null));
        subEntityJSON.put("configuration",getConfiguration());

        // The referenced entity must be an SDModule, or this cast throws ClassCastException.
        SDModule referEntity = (SDModule)field.getRefEntity();
        JSONObject referEntityJSON = new JSONObject();
        referEntityJSON.put("id",getSubEntityId());
        referEntityJSON.put("name",referEntity.getName());
        referEntityJSON.put("display_name",referEntity.getDisplayValue());
        // All slashes are removed from the path, so "/requests" becomes "requests".
        referEntityJSON.put("api_plural_name",referEntity.getPath()!=null ? StringUtils.replace(referEntity.getPath(),"/",""):null);
        referEntityJSON.put("display_plural_name",referEntity.getDisplayPluralName());
        subEntityJSON.put("sub_entity",referEntityJSON);
        return subEntityJSON;
    }

    public Map<String, Operation> getPublishedOperationMap(){
        // Only published operations are kept. If two share a name, the later one in list order
        // wins.
        return operationList.stream().filter(opr -> opr.isPublished()).collect(Collectors.toMap(opr -> opr.getName(), opr -> opr, (existing, replacement) -> replacement));
    }

    public List<Operation> setOperationList(){
        // Despite its name, this sets nothing; it returns the referenced entity's operation list,
        // and the constructor stores the result.
        return field.getRefEntity().getOperationList();
    }
}
