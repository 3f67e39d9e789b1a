/*
 * Dispatches v3 API requests for one entity. handleAPICall checks licenses for the entity and each
 * navigation parent, publishes the request in APIContext, and routes it by operation to add, edit,
 * delete, getList, getEntity or handleOperation; handleOperation answers only "_links". The inner
 * EntityCriteriaRuleConvertor turns rule expressions into query Criteria, and
 * getCriteriaAsRuleObject maps Criteria back to rule JSON. List support builds search criteria,
 * sort columns and joins, and getAllowedValues reuses getList. isAuthorized recurses through
 * parent handlers along the navigation chain, and getLinks pairs it with write protection to
 * choose which operation links to expose.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract: a concrete handler must implement the per-field criteria, trash and id-validation
 * hooks declared below. The default hooks (no custom attributes, no merged fields, unchanged
 * criteria, no extra allowed values) can be overridden to change metadata, search and link
 * behaviour.
 */
public abstract class AbstractEntityHandler implements EntityHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractEntityHandler.class.getName());
    /**
     * The entity whose fields, operations, license key and write-protect rules drive every method
     * here. The constructor sets it once, and it is handed to EntityCriteriaRuleConvertor whenever
     * rules are converted.
     */
    protected Entity entity;

    public AbstractEntityHandler(Entity entity) {
        this.entity = entity;
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        checkLicenseRestrictions(request);
        // getPluralName and getAllowedValues read the request back from APIContext, so it must be
        // set before dispatching. The finally block removes it even when a handler throws.
        APIContext.setAPIrequest(request);
        try {
            APIResult result = null;
            if (request.operation == EntityOperation.ADD) {
                if (request.convenienceOperationName == null) {
                    add(request);
                    result = new APIResult(request.er);
                } else {
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.UPDATE) {
                if (request.convenienceOperationName == null) {
                    edit(request);
                    result = new APIResult(request.er);
                } else {
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.DELETE) {
                if (request.convenienceOperationName != null) {
                    result = handleOperation(request);
                } else {
                    result = delete(request);
                }
            } else if (request.operation == EntityOperation.GET) {
                Long id = request.entityId;
                if (id == null) {
                    if (request.convenienceOperationName != null) {
                        result = handleOperation(request);
                    } else {
                        // Same lazy creation as getListInfo: a missing ListInfo is created and
                        // stored on inputData, so getList sees the same object later steps write
                        // defaults into.
                        ListInfo input = request.inputData.getListInfo();
                        if (input == null) {
                            input = new ListInfo();
                            request.inputData.listInfoObj = input;
                        }
                        result = new APIResult(getList(input, request));
                    }
                } else if (request.convenienceOperationName != null) {
                    result = handleOperation(request);
                } else {
                    result = getEntity(id, request);
                }
            }
            request.setResult(result);
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    /**
     * Produces {"entity", "plural_name", "relationship", "fields"}, where "fields" maps names to
     * getFieldObject output. A field with a group is nested under its group holder: the holder's
     * object is made once, on the group's first member, and members go into its "fields" object.
     * Example: field a in group g and ungrouped field b give {"g": {"type": "group", "fields":
     * {"a": ...}}, "b": ...}. Top-level fields are described with includeSubFields true, group
     * holders with false.
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        InputData inputData = apiRequest.inputData;
        NavigationInfo parentInfo = apiRequest.navigationInfo;
        JSONObject obj = new JSONObject();
        obj.put("entity", entity.getName());
        obj.put("plural_name", APIFrameworkUtil.getPluralName(parentInfo, entity, apiRequest.firstTokenInPath));
        obj.put("relationship", entity.isRelationEntity());
        JSONObject arr = new JSONObject();
        List<Field> fields = EntityFields.getFields(entity);
        for (Field f : fields) {
            if (includeFieldInMetainfo(f, inputData, apiRequest.navigationInfo)) {
                JSONObject finfo = getFieldObject(f, true, apiRequest);
                if (f.getGroup() != null) {
                    if (!arr.has(f.getGroup())) {
                        Field gholder = EntityFields.getFieldByName(entity, f.getGroup());
                        JSONObject gobj = getFieldObject(gholder, false, apiRequest);
                        arr.put(f.getGroup(), gobj);
                    }
                    // Relies on getFieldObject giving every group holder an empty "fields" object
                    // to fill.
                    arr.optJSONObject(f.getGroup()).optJSONObject("fields").put(f.getName(), finfo);
                } else {
                    arr.put(f.getName(), finfo);
                }
            }
        }
        obj.put("fields", arr);
        return obj;
    }
    /**
     * Leaves out standalone CRUD fields and internal fields. When the request came through a
     * parent, it also leaves out the reference field that links back to that parent.
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return !field.isStandaloneCRUD() && !field.isInternal() && (parentInfo == null || !parentInfo.getRefField().equals(field));
    }

    /**
     * Default false, so lookup fields list no child fields in metadata unless a subclass opts in
     * per child field.
     */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return false;
    }

    /**
     * Describes one field in one of three shapes: a UDF holder lists each dynamic field, a group
     * holder is an empty container, and any other field gets its flags and constraints. Flags go
     * through putInMetaInfo, so a flag is written only when it differs from its default; a
     * nullable, non-unique field carries no "mandatory" or "unique" key. Child fields of a lookup
     * are described with includeSubFields false, so nesting stops after one level.
     */
    private JSONObject getFieldObject(Field f, boolean includeSubFields, APIRequest apiRequest) throws Exception {
        InputData inputData = apiRequest.inputData;
        NavigationInfo parentInfo = apiRequest.navigationInfo;
        JSONObject toRet = new JSONObject();
        JSONObject constraints = new JSONObject();
        FieldType type = f.getFieldType();
        if (f.isUDFFieldHolder()) {
            JSONObject arr = new JSONObject();
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(f);
            // The path is computed once and reused for every UDF in the loop that has allowed
            // values.
            String path = APIFrameworkUtil.getPath(parentInfo, entity, inputData.getEntityId(), apiRequest.firstTokenInPath);
            for (Map.Entry<String, Field> udfEntry : fields.entrySet()) {
                Field udfField = udfEntry.getValue();
                JSONObject udf = new JSONObject();
                // The casts require every entry returned by getDynamicFields to be a DynamicField;
                // any other Field type fails with a ClassCastException.
                udf.put("display_name", ((DynamicField) udfField).getDisplay_name());
                udf.put("id", ((DynamicField) udfField).getId().toString());
                udf.put("type", udfField.getType());
                udf.put("display_type", ((DynamicField) udfField).getUdf_type());
                udf.put("constraints", udfField.getConstraintsForMetaInfo());
                String defaultValue = ((DynamicField) udfField).getDefaultValue();
                // A missing default is sent as JSON null rather than omitted, so each UDF entry
                // carries a "default_value" key.
                udf.put("default_value", defaultValue != null ? defaultValue
                        : JSONObject.NULL);
                // Value and default are both TRUE, so putInMetaInfo leaves both keys out, as it
                // does for regular fields whose searchable and sortable flags are true.
                putInMetaInfo(udf, "searchable", Boolean.TRUE, Boolean.TRUE);
                putInMetaInfo(udf, "sortable", Boolean.TRUE, Boolean.TRUE);
                // A UDF with allowed values is reported as a string with an href for fetching its
                // choices: the path, then the holder name, a slash and the UDF id, concatenated
                // with no separator added after the path.
                if (getAllowedValues((DynamicField) udfField) != null) {
                    udf.put("type", "string");
                    udf.put("href", path + f.getName() + "/" + ((DynamicField) udfField).getId());
                }
                addCustomAttributesToField(udf, udfField, includeSubFields, apiRequest);
                arr.put(udfField.getName(), udf);
            }
            toRet.put("fields", arr);
            toRet.put("type", "udf");
        } else if (f.isGroupHolder()) {
            toRet.put("type", "group");
            toRet.put("fields", new JSONObject());
        } else {
            // The lower-cased enum name of the field type; a lookup field overwrites it with
            // "lookup" further down.
            toRet.put("type", type.name().toLowerCase());
            String displayName = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(f.getDisplay_name());
            putInMetaInfo(toRet, "display_name", displayName, null);
            putInMetaInfo(toRet, "display_type", f.getDisplayType(), null);
            // Identifiers are reported as read-only even when the field itself is not marked
            // read-only.
            putInMetaInfo(toRet, "read_only", f.isReadOnly() || f.isIdentifier(), Boolean.FALSE);
            putInMetaInfo(toRet, "editable", f.isEditable(), Boolean.TRUE);
            putInMetaInfo(toRet, "searchable", f.isSearchableColumn(), Boolean.TRUE);
            putInMetaInfo(toRet, "sortable", f.isSortableColumn(), Boolean.TRUE);
            // "mandatory" is the inverse of nullable, so it is omitted for nullable fields.
            putInMetaInfo(toRet, "mandatory", !f.isNullable(), Boolean.FALSE);
            putInMetaInfo(toRet, "multiple", f.isCollection(), Boolean.FALSE);
            putInMetaInfo(toRet, "identifier", f.isIdentifier(), Boolean.FALSE);
            putInMetaInfo(toRet, "unique", f.isUnique(), Boolean.FALSE);
            putInMetaInfo(constraints, "max_length", f.getMaxLen(), null);
            putInMetaInfo(constraints, "min_length", f.getMinLen(), null);
            putInMetaInfo(constraints, "max_precision", f.getMaxPrecision(), null);
            putInMetaInfo(constraints, "min_precision", f.getMinPrecision(), null);
            putInMetaInfo(constraints, "num_range", f.getRange(), null);
            putInMetaInfo(toRet, "form_field", f.isFormField(), Boolean.TRUE);
            putInMetaInfo(toRet, "depends_on", f.getDependsOnFields(), null);
            putInMetaInfo(toRet, "partial_field", f.isPartialField(), null);
            // Read-only fields get no default_value. Placeholders in the default are resolved as
            // they would be for an ADD.
            if (f.hasDefaultValue() && !f.isReadOnly()) {
                Object defaultValue = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(f.getDefaultValue(), f, EntityOperation.ADD);
                toRet.put("default_value", defaultValue);
            }
            if (f.getRefEntity() != null) {
                toRet.put("type", "lookup");
                toRet.put("lookup_entity", f.getRefEntity());
                // The flag reflects this handler's entity license, not the license of the lookup
                // entity.
                if (entity.getLicenseToCheck() != null) {
                    toRet.put("is_license_enabled", ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(entity.getLicenseToCheck()));
                }
                toRet.put("lookup_field", "name");
                // The href is the current entity path followed directly by the field name.
                String path = APIFrameworkUtil.getPath(parentInfo, entity, inputData.getEntityId(), apiRequest.firstTokenInPath);
                toRet.put("href", path + f.getName());
                if (includeSubFields) {
                    JSONObject arr = new JSONObject();
                    List<Field> fields = EntityFields.getFields(f.getRefEntity());
                    for (Field cf : fields) {
                        if (includeChildFields(f, cf, inputData)) {
                            arr.put(cf.getName(), getFieldObject(cf, false, apiRequest));
                        }
                    }
                    // An empty child map is dropped, so lookups without opted-in children carry no
                    // "fields" key; constraints below are treated the same way.
                    if (arr.length() > 0) {
                        toRet.put("fields", arr);
                    }
                }
            }
            if (constraints.length() > 0) {
                toRet.put("constraints", constraints);
            }
            // Custom attributes are merged last; see addCustomAttributesToField for what happens
            // on key collisions.
            addCustomAttributesToField(toRet, f, includeSubFields, apiRequest);
        }
        return toRet;
    }

    /**
     * Copies each key from getCustomAttibutesForField into json with JSONObject.putOnce, which
     * throws a JSONException when the key already exists. Custom attributes can therefore add new
     * keys, but must not reuse one the standard metadata already wrote, such as "type".
     */
    private void addCustomAttributesToField(JSONObject json, Field f, boolean includeSubFields, APIRequest apiRequest) {
        JSONObject customAttributes = getCustomAttibutesForField(f, includeSubFields, apiRequest);
        if (customAttributes.length() > 0) {
            Set<String> keySet = customAttributes.keySet();
            for (String key : keySet) {
                json.putOnce(key, customAttributes.get(key));
            }
        }
    }

    /**
     * Default adds nothing. Overrides can return extra keys per field, for UDFs and regular fields
     * alike.
     */
    protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        return new JSONObject();
    }

    /**
     * Writes propertyValue unless obj, the name or the value is null, obj is JSONObject.NULL, or
     * the value equals ignoreIf. Example: ("unique", false, FALSE) writes nothing, while
     * ("unique", true, FALSE) writes "unique": true; a null ignoreIf writes any non-null value.
     */
    public static void putInMetaInfo(JSONObject obj, String propertyName, Object propertyValue, Object ignoreIf) {
        if (obj == null || obj == JSONObject.NULL || propertyName == null || propertyValue == null) {
            return;
        }
        if (ignoreIf != null && propertyValue.equals(ignoreIf)) {
            return;
        }
        obj.put(propertyName, propertyValue);
    }

    /**
     * Checks this handler's entity first, then climbs the navigation chain. For each parent entity
     * it asks that entity's handler, then moves to the grandparent info, stopping when there is no
     * further info or no parent entity. The cast requires every parent handler to extend
     * AbstractEntityHandler. Any refusal throws SDPAPIException 7001.
     */
    protected void checkLicenseRestrictions(APIRequest request) throws SDPAPIException {
        boolean allowed = true;
        NavigationInfo navInfo = request.navigationInfo;
        allowed = isApiAllowedForCurrentLicense(request);
        if (allowed == false) {
            throw new SDPAPIException(7001);
        }
        if (navInfo != null) {
            for (Entity parentEntity = navInfo.getParentEntity(); parentEntity != null; parentEntity = navInfo.getParentEntity()) {
                AbstractEntityHandler eHandler = (AbstractEntityHandler) EntityLocator.getEntityHandler(parentEntity);
                allowed = eHandler.isApiAllowedForCurrentLicense(request);
                if (allowed == false) {
                    throw new SDPAPIException(7001);
                }
                navInfo = navInfo.getGrandParentInfo();
                if (navInfo == null) {
                    break;
                }
            }
        }
    }

    /**
     * The only gate is the entity's license key: an entity without one is always allowed,
     * otherwise its module must be enabled. The request parameter is unused here and is available
     * to overrides.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest request) {
        boolean allowed = true;
        String licToCheck = entity.getLicenseToCheck();
        if (licToCheck != null) {
            boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
            if (!enabled) {
                return false;
            }
        }
        return allowed;
    }

    /**
     * Returns the request's ListInfo, creating an empty one and storing it on inputData when it is
     * missing, so repeated calls return the same object.
     */
    protected ListInfo getListInfo(APIRequest request) {
        ListInfo input = request.inputData.getListInfo();
        if (input == null) {
            input = new ListInfo();
            request.inputData.listInfoObj = input;
        }
        return input;
    }

    /**
     * Builds the query criterion for one field. EntityCriteriaRuleConvertor calls it with a single
     * value or an array of values. When a rule path crosses lookups, it also calls it with an
     * already built Criteria for the nested field, using comparator 8.
     */
    protected abstract Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception;

    /**
     * Default returns c unchanged.
     */
    protected Criteria getAddtionalCriteria(Criteria c, Field field) {
        return c;
    }

    /**
     * The convertor gets the query so that UDF fields named in the rule can join their tables into
     * it while the criteria are built.
     */
    public final Criteria getCriteria(Rule rule, SelectQuery sq) {
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, sq));
    }

    /**
     * Reverses getCriteria. A leaf criterion is mapped back to its field and turned into rule
     * JSON. A pair of leaves accepted by isMergedField is read as one field, chosen with the right
     * leaf's value. Any other node recurses into both sides and combines them with the node's
     * operator. A leaf whose value is a DerivedColumn is a subquery on a lookup entity and becomes
     * a dotted field path through getFieldName.
     */
    public final JSONObject getCriteriaAsRuleObject(Criteria c, boolean withDisplayValues) throws Exception {
        if (c == null) {
            return null;
        }
        Criteria left = c.getLeftCriteria();
        Criteria right = c.getRightCriteria();
        if (left == null && right == null) {
            // handleOldFormat is applied only to leaves, before the column is resolved, so an
            // override can rewrite a stored leaf into the current shape.
            c = handleOldFormat(c);
            Column col = c.getColumn();
            Field f = getFieldForColumn(col, null);
            // A column with no matching field still yields a rule object keyed by the raw column
            // name, so the rest of the tree still converts.
            if (f == null) {
                LOGGER.log(Level.SEVERE, "Unable to get field for this column in critera "
                        + " treating this as udf gots deleted so dropping it from execution :{0}", c);
                return RuleParser.getCriteriaObject(col.getColumnName(), c.getValue(), c.getComparator());
            }
            Object val = c.getValue();
            if (val instanceof DerivedColumn) {
                return getFieldName(f, (DerivedColumn) val, withDisplayValues);
            } else {
                return getCriteriaObject(f, val, c.getComparator(), withDisplayValues);
            }
        } else if (isMergedField(left.getColumn(), right.getColumn())) {
            Field f = getFieldForColumn(left.getColumn(), right.getValue());
            Object val = left.getValue();
            if (val instanceof DerivedColumn) {
                return getFieldName(f, (DerivedColumn) val, withDisplayValues);
            } else {
                return getCriteriaObject(f, val, c.getLeftCriteria().getComparator(), withDisplayValues);
            }
        } else {
            JSONObject leftObj = left != null ? getCriteriaAsRuleObject(left, withDisplayValues) : null;
            JSONObject rightObj = right != null ? getCriteriaAsRuleObject(right, withDisplayValues) : null;
            // combine receives the node's operator with surrounding whitespace trimmed.
            return RuleParser.combine(leftObj, rightObj, c.getOperator().trim());
        }
    }

    /**
     * The rule field name is the field name, prefixed with the UDF holder name for dynamic fields
     * ("holder.name"). For a lookup field the value is read as one id or an array of ids. "values"
     * is set to display texts from the referenced entity's handler, or to {"id": "..."} objects
     * when display values were not requested or could not be fetched. Example: value [3, 5]
     * without display values gives "values": [{"id": "3"}, {"id": "5"}]. Errors are logged and the
     * object is returned without "values".
     */
    private JSONObject getCriteriaObject(Field f, Object val, int comparator, boolean withDisplayVal) {
        String fName = f.getName();
        if (f instanceof DynamicField) {
            fName = ((DynamicField) f).getUdfHolder().getName() + "." + fName;
        }
        JSONObject obj = RuleParser.getCriteriaObject(fName, val, comparator);
        try {
            String dvalue = null;
            if (f.getRefEntity() != null && val != null) {
                Long[] ids;
                if (val.getClass().isArray()) {
                    int siz = Array.getLength(val);
                    ids = new Long[siz];
                    for (int i = 0; i < siz; i++) {
                        // Each element is parsed through its string form, so "7" and 7 both become
                        // 7L. A non-numeric element throws into the outer catch.
                        ids[i] = Long.valueOf(Array.get(val, i).toString());
                    }
                } else {
                    ids = new Long[]{Long.valueOf(val.toString())};
                }
                Object[] newVal = null;
                if (withDisplayVal) {
                    try {
                        // The cast requires the referenced entity's handler to be a
                        // PreDefaultEntityHandler. Any failure here, including that cast, is only
                        // logged, and the id objects below are used instead.
                        PreDefaultEntityHandler deh = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(f.getRefEntity());
                        newVal = deh.getDisplayText(ids);
                    } catch (Exception ex) {
                        Logger.getLogger(PreDefaultEntityHandler.class.getName()).log(Level.INFO, "error in getting display values", ex);
                    }
                }
                if (newVal == null) {
                    newVal = new Object[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        newVal[i] = new JSONObject().put("id", ids[i].toString());
                    }
                }
                obj.put("values", newVal);
            } else {
                if (val != null && val.getClass().isArray()) {
                    int siz = Array.getLength(val);
                    for (int i = 0; i < siz; i++) {
                        dvalue = (dvalue == null ? "" : dvalue + ",") + Array.get(val, i).toString();
                    }
                } else {
                    dvalue = val != null ? val.toString() : "";
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(PreDefaultEntityHandler.class.getName()).log(Level.INFO, "error in populating display values", ex);
        }
        return obj;
    }

    /**
     * Default returns the leaf unchanged.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        return c;
    }

    /**
     * Default false, so every compound node is converted as a plain combination of its two sides.
     */
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        return false;
    }

    /**
     * Maps by column name within this entity only. rightVal is ignored here and is available to
     * overrides that use it to pick among merged fields.
     */
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        Field field = EntityFields.getFieldByColumnName(entity, leftcol.getColumnName());
        return field;
    }

    /**
     * The DerivedColumn holds a subquery on the lookup entity. Its criteria are converted by that
     * entity's own handler, and the returned field name is prefixed with this field's name.
     * Example: lookup field "owner" whose subquery filters "name" gives "owner.name". The inner
     * result must be an object with a "field" key, since getString throws otherwise.
     */
    private JSONObject getFieldName(Field field, DerivedColumn dc, boolean withDisplayValues) throws Exception {
        SelectQuery sq = (SelectQuery) dc.getSubQuery();
        Criteria c = sq.getCriteria();
        AbstractEntityHandler deh = (AbstractEntityHandler) EntityLocator.getEntityHandler(field.getRefEntity());
        JSONObject object = deh.getCriteriaAsRuleObject(c, withDisplayValues);
        String fieldName = object.getString("field");
        fieldName = field.getName() + "." + fieldName;
        object.put("field", fieldName);
        return object;
    }

    /**
     * Whether the entity supports trash; getLinks uses it to offer only one of move_to_trash and
     * restore_from_trash.
     */
    protected abstract boolean isTrashable();

    /**
     * isAuthorized uses it to refuse edits and child writes on trashed records, and getLinks uses
     * it to choose the trash link.
     */
    protected abstract boolean isTrashedInstance(EntityBeanObject eob);

    protected abstract void moveToTrash(APIRequest apiRequest);

    protected abstract void restoreFromTrash(APIRequest apiRequest);

    @Deprecated
    protected abstract void addCriteriaForTrashEntities(SelectQuery sq, boolean includeInactive);

    protected abstract Criteria getCriteriaForTrashEntities(boolean includeInactive);

    /**
     * An inner class, so its getCriteriaForField calls reach the enclosing handler. Its own entity
     * field shadows the handler's and is the base for resolving rule paths. The query it holds is
     * changed in place: UDF tables named in a rule are appended to it.
     */
    public class EntityCriteriaRuleConvertor implements CriteriaRuleConvertor {

        Entity entity;
        SelectQuery query;
        private final Logger logger = Logger.getLogger(EntityCriteriaRuleConvertor.class.getName());

        public EntityCriteriaRuleConvertor(Entity e, SelectQuery sq) {
            this.entity = e;
            query = sq;
        }

        @Override
        public Criteria getCriteria(Variable v, int comparator, Expression ex) {
            Criteria searchCriteria = null;
            try {
                List<Field> fields = getField(v);
                Object val = null;
                for (Field toSearch : fields) {
                    if (searchCriteria == null) {
                        val = null;
                        if (ex != null) {
                            if (ex instanceof BaseType) {
                                val = ((BaseType) ex).getValue();
                            } else {
                                return null;
                            }
                        } else {
                            val = ex;
                        }
                        // For date fields with a predefined range, comparators 1 and 0 become 15
                        // and 14 and keep the whole array. Any other comparator keeps one element:
                        // the first for 4 or 7, the second otherwise. Example: comparator 7 with
                        // [a, b] searches with a alone.
                        if ((toSearch.getFieldType() == FieldType.DATE || toSearch.getFieldType() == FieldType.DATETIME) && ((BaseType) ex).preDefined && val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val);
                            comparator = comparator == 1 ? 15 : comparator == 0 ? 14 : comparator;
                            if (comparator != 15 && comparator != 14) {
                                // predefined date ranges carry two bounds; pick one by comparator
                                val = arr[(comparator == 4 || comparator == 7) ? 0 : 1];
                            }
                        }
                        // Arrays remap 0 to 8 and 1 to 9, and comparators 8, 9, 14 and 15 pass the
                        // whole array in one call. Any other comparator builds one criterion per
                        // element and joins them: with AND for 1000 (each element then uses 0), 13
                        // and 3, and with OR for the rest. Example: comparator 5 with [a, b] gives
                        // c(a, 5) OR c(b, 5).
                        if (val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val);
                            comparator = comparator == 0 ? 8 : comparator == 1 ? 9 : comparator;
                            if (comparator != 8 && comparator != 9 && comparator != 14 && comparator != 15) {
                                Criteria toRet = null;
                                for (Object o : arr) {
                                    Criteria temp = getCriteriaForField(toSearch, o, ((comparator == 1000) ? 0 : comparator));
                                    if (toRet == null) {
                                        toRet = temp;
                                    } else if (comparator == 1000) {
                                        toRet = toRet.and(temp);
                                    } else if (comparator == 13 || comparator == 3) {
                                        toRet = toRet.and(temp);
                                    } else {
                                        toRet = toRet.or(temp);
                                    }
                                }
                                searchCriteria = toRet;
                            } else {
                                searchCriteria = getCriteriaForField(toSearch, arr, comparator);
                            }
                        } else if (val instanceof JSONObject) {
                            JSONObject ob = (JSONObject) val;
                            Object id = ob.opt("id");
                            searchCriteria = getCriteriaForField(toSearch, id, comparator == 1000 ? 0 : comparator);
                        } else {
                            // Comparator 1000 is passed on as 0 for single values too.
                            searchCriteria = getCriteriaForField(toSearch, val, comparator == 1000 ? 0 : comparator);
                        }
                    } else {
                        searchCriteria = getCriteriaForField(toSearch, searchCriteria, 8);
                    }
                }
                return searchCriteria;
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while getting criteria from rules.", e);
                return searchCriteria;
            }
        }

        /**
         * Example: BaseTypes wrapping "x" and {"id": 4} become ["x", 4].
         */
        private Object[] getArrayFromJSONArray(BaseType[] arr) {
            //this should unwrap the base types to gets its values
            Object[] toRet = new Object[arr.length];
            for (int i = 0; i < toRet.length; i++) {
                toRet[i] = arr[i].getValue();
                if (toRet[i] instanceof JSONObject) {
                    JSONObject ob = (JSONObject) toRet[i];
                    toRet[i] = ob.opt("id");
                }
            }

            return toRet;
        }

        /**
         * Drops an optional leading "old" or "new" token, then an optional token equal to the
         * entity name. So for entity "request", the variable "new.request.status.name" is resolved
         * from "status.name". A variable made only of those prefixes gives an empty list.
         */
        private List<Field> getField(Variable v) throws Exception {
            String vname = v.getName();
            String[] xpaths = vname.split("\\.");
            int pos = 0;
            if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {//old new
                pos++;
            }
            if (xpaths[pos].equals(entity.getName())) {
                pos++;
            }
            List<Field> fields = new ArrayList(1);
            parseFields(xpaths, pos, null, fields);
            return fields;
        }

        /**
         * Each token is looked up in the context of the previous field. Under a UDF holder it is a
         * dynamic field whose table is appended to the query; under a lookup it is a field of the
         * referenced entity; otherwise (top level or a group) it is a field of the entity itself.
         * Fields are added after the recursive call returns, so the deepest field comes first.
         * Group and UDF holders are never added.
         */
        private void parseFields(String[] path, int pos, Field field, List<Field> fields) throws Exception {

            if (path.length > pos) {
                String fieldName = path[pos];
                Field toRet = null;
                if (field != null && field.isUDFFieldHolder()) {
                    toRet = UDFValueHandler.getDynamicField(field, fieldName);
                    UDFValueHandler.appendTableToQuery(query, field, toRet, false);
                } else {
                    toRet = EntityFields.getFieldByName(field != null ? field.getRefEntity() != null ? field.getRefEntity() : entity : entity, fieldName);
                }
                pos++;
                parseFields(path, pos, toRet, fields);
            }

            if (field != null && !field.isGroupHolder() && !field.isUDFFieldHolder()) {
                fields.add(field);
            }
        }

        @Override
        public Expression getExpression(Criteria c) throws Exception {
            return RuleParser.fromJSONObject(getCriteriaAsRuleObject(c, false));
        }
    }

    /**
     * Internal, import and skip-validation calls pass without checks. Otherwise a trashed record
     * refuses a normal update (restore_from_trash excepted) and, when reached as a parent, any
     * child operation other than GET. Roles are OR-ed: one matching role is enough, and null roles
     * admit everyone. With checkParent set, the parent record is then authorized through its own
     * handler, recursing up the navigation chain, and that answer replaces this one.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!apiRequest.fromClient || apiRequest.skipBasicValidation || apiRequest.isImport) {
            // return true for all internal operations without authorization check
            return true;
        }
        if (isTrashedInstance(info.oldBean) && !info.childOperation && info.originalEntityOperation == EntityOperation.UPDATE && !"restore_from_trash".equals(info.operationName)
                || isTrashedInstance(info.oldBean) && info.childOperation && apiRequest.operation != EntityOperation.GET) {
            //We cannot perform normal update on trash entities. We also cannot perform any child operation on trash entities
            //other than GET
            return false;
        }

        boolean isAuthenticated = false;
        if (definedRoles != null) {
            for (int i = 0; i < definedRoles.length(); i++) {
                String role = definedRoles.getString(i);
                if (apiRequest.isUserInRole(role)) {
                    isAuthenticated = true;
                    break;
                }
            }
        } else {
            isAuthenticated = true;
        }
        if (isAuthenticated && info.checkParent) {

            //navigationInfo to fetch the parent should be taken from AuthInfo if available
            NavigationInfo navigationInfo = info.parentInfo != null ? info.parentInfo : (info.childOperation == false) ? apiRequest.navigationInfo : null;
            // A child operation without an explicit parentInfo has no navigation here, which skips
            // the parent check.
            if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
                Entity parentEntity = navigationInfo.getParentEntity();
                EntityOperation oper = info.originalEntityOperation;
                //If the parent operation is explicitly defined in AuthInfo then use that
                if (info.parentOpertionToCheck != null) {
                    oper = info.parentOpertionToCheck;
                } else {
                    if (oper == EntityOperation.ADD || oper == EntityOperation.DELETE) {
                        //Adding or deleting a child is checked as an update of the parent
                        oper = EntityOperation.UPDATE;
                    }
                }
                // The parent check passes null roles, so at the parent level only the trash rules
                // and any further parent checks can refuse. authInfo.parentInfo moves one level up
                // for that next step.
                AuthInfo authInfo = new AuthInfo(navigationInfo.getParentEntity(), oper);
                authInfo.childOperation = true;
                authInfo.parentInfo = navigationInfo.getGrandParentInfo();
                try {
                    // The parent bean is looked up in order: eob's parent object, then the bean
                    // cached on the navigation info, then a temporary object loaded by parent id.
                    // With none of these it stays null.
                    EntityBeanObject parentBean = eob != null ? (EntityBeanObject) eob.getParentObject(parentEntity.getName()) : null;
                    if (parentBean == null && navigationInfo.getParentId() != null) {
                        if (navigationInfo.getParentBean() != null) {
                            parentBean = navigationInfo.getParentBean();
                        } else {
                            parentBean = EntityBeanUtil.getTempObject(parentEntity, navigationInfo.getParentId());
                        }
                    }
                    APIHandler ah = EntityLocator.getEntityHandler(parentEntity);
                    authInfo.oldBean = parentBean;
                    if (ah instanceof AbstractEntityHandler) {
                        isAuthenticated = ((AbstractEntityHandler) ah).isAuthorized(authInfo, null, parentBean, apiRequest);
                    }
                } catch (Exception ex) {
                    // Any failure while resolving or checking the parent denies access.
                    LOGGER.log(Level.SEVERE, "Error while checking is authorized", ex);
                    return false;
                }
            }
        }
        return isAuthenticated;
    }

    /**
     * The entity's list-view personality, when it has one, decides the query; otherwise the query
     * spans all list-view tables. Either way no select columns are added.
     */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        }
        List listViewTables = entity.getAllTablesForListView();
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    //Overridable hook to return a different SelectQuery for allowed values
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        // Default ignores every argument and reuses the list-view query.
        return getSelectQueryWithoutSelectColumns();
    }

    /**
     * Compares the inactive column, using comparator 0, with the negation of the value
     * APIFrameworkUtil gives for deleted rows. getCriteriaForAllowedValues applies it to leave
     * inactive rows out.
     */
    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
        return new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), !APIFrameworkUtil.getDeletedFieldColumnValue(deleted), 0);
    }

    /**
     * Combines up to three parts. The inactive filter applies unless the call is an import, the
     * referring field allows inactive values, the request asks for inactive values, or the entity
     * has no inactive field. thisEntityJSON narrows the result to one record: by identifier when
     * present, else by the first unique field present, or by every present combined-unique field
     * when the entity has no single unique field. When an inactive field exists, current DB values
     * are OR-ed back in. Example: (F AND identifier 9) OR identifier over [7].
     */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria crit = null;
        boolean allowInactiveValue = false;
        if (referringField != null && referringField.allowInactiveValue()) {
            allowInactiveValue = true;
        }

        Field deleted = APIFrameworkUtil.getInactiveField(entity);
        if (apiRequest != null && !apiRequest.isImport && !allowInactiveValue && !apiRequest.inputData.isIncludeInactiveValueEnabled() && deleted != null) {
            crit = getInActiveFieldCriteria(deleted);
        }
        Long thisEntityId = null;
        if (thisEntityJSON != null) {
            Field identifierField = EntityFields.getIdentifierField(entity);
            if (!thisEntityJSON.has(identifierField.getName())) {
                List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
                boolean combinedUnique = false;
                if (uniqueFields == null || uniqueFields.size() == 0) {
                    uniqueFields = entity.getCombinedUniqueFields();
                    combinedUnique = true;
                }
                for (Field field : uniqueFields) {
                    if (thisEntityJSON.has(field.getName())) {
                        // Unique values are compared as strings from optString, whatever the
                        // field's type.
                        String str = thisEntityJSON.optString(field.getName());
                        Criteria tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), str, 0, false);
                        if (crit == null) {
                            crit = tmpCrit;
                        } else {
                            crit = crit.and(tmpCrit);
                        }
                        if (!combinedUnique) {
                            break;
                        }
                    }
                }
            } else {
                // optLong yields 0 when the identifier value cannot be read as a number.
                thisEntityId = thisEntityJSON.optLong(identifierField.getName());
                Criteria tmpCrit = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), thisEntityId, 0);
                if (crit == null) {
                    crit = tmpCrit;
                } else {
                    crit = crit.and(tmpCrit);
                }
            }
        }
        if (deleted != null && currentValueInDB != null && currentValueInDB.size() != 0) {
            Field identifierField = EntityFields.getIdentifierField(entity);
            // All current values go into one criterion with comparator 8.
            Criteria crit2 = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB.toArray(), 8);

            crit = crit == null ? crit2 : crit.or(crit2);
        }
        return crit;
    }

    /**
     * Wraps the single current value in a list. A null value gives an empty list, which adds no
     * current-value criterion.
     */
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        if (currentValueInDB == null) {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, new ArrayList<Long>(), apiRequest);
        } else {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, new ArrayList<Long>(Arrays.asList(currentValueInDB)), apiRequest);
        }
    }

    /**
     * Default no-op; overrides can add entries after the fetched rows.
     */
    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info) {
    }

    /**
     * Without navigation, this is the first path token of the request in APIContext when the
     * entity declares paths and the token is set, else the entity's plural name. Under a parent,
     * it is the name of the parent's reference field. getAllowedValues uses it as the key of the
     * list in getList's response JSON.
     */
    protected String getPluralName(NavigationInfo navigationInfo) {
        if ((navigationInfo == null)) {
            if (entity.getPaths() != null && APIContext.getAPIRequest() != null) {
                String pathStr = APIContext.getAPIRequest().firstTokenInPath;
                if (pathStr != null) {
                    return pathStr;
                }
            }
            return entity.getPluralName();
        } else {
            return navigationInfo.getRefField().getName();
        }
    }

    /**
     * Runs this handler's getList with a ListInfo limited to getFieldsForAllowedValues and tagged
     * with the referring entity, field, id and current value. It then copies each record, read
     * from the response array under getPluralName, into a map. Without a ListInfo it uses
     * ListInfo(1, 100). The request comes from APIContext and referringField must be non-null; any
     * exception is logged and rethrown as SDPAPIException 4004. A response without that key leaves
     * the list empty before appendAllowedValues.
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        String[] fields = getFieldsForAllowedValues();
        AllowedValues allowedValuesList = null;
        APIRequest request = APIContext.getAPIRequest();
        try {
            if (listInfo == null) {
                listInfo = new ListInfo(1, 100);
            }
            // This overwrites the fields-required setting on a ListInfo passed in by the caller.
            listInfo.setFieldsRequired(Arrays.asList(fields));
            listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
            ListResponse getListResponse = getList(listInfo, request);
            JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);
            String respName = getPluralName(request.navigationInfo);
            if (resp.has(respName)) {
                JSONArray tempArr = resp.getJSONArray(respName);
                for (int i = 0; i < tempArr.length(); i++) {
                    HashMap<String, Object> tempMap = new HashMap<String, Object>();
                    JSONObject tempObj = tempArr.optJSONObject(i);
                    Iterator iterator = tempObj.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        tempMap.put(key, tempObj.opt(key));
                    }
                    allowedValuesList.add(tempMap);
                }
            }
            appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);
            return allowedValuesList;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB,ListInfo listInfo) throws SDPAPIException {
        // The cast to Object selects the overload above; without it, this call would resolve to
        // itself again.
        return getAllowedValues(referringEntity, referringField, referringEntityId, params, (Object)currentValueInDB,listInfo);
    }

    /**
     * Explicit search inputs win, and the search rule is used only when there are none. A null
     * ListInfo, or one with neither, gives null, meaning no filter.
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        if (input != null) {
            List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
            if (searchInputs != null) {
                toRet = getSearchCriteriaFromSearchInputs(searchInputs, input.isSearchCondDefault(), sq);
            } else if (input.getSearchRule() != null) { //check for SearchRule
                Criteria c = getCriteria(input.getSearchRule(), sq);
                if (c != null) {
                    toRet = c;
                }
            }
        }
        return toRet;
    }

    /**
     * Each input becomes one criterion, joined with AND when isSearchCondDefault is true and OR
     * otherwise; inputs on a and b give a AND b by default. The field picks the branch. Unknown
     * names go to getCriteriaForNonField, whose null results are skipped. UDF holders with a
     * module name go to getCriteriaForUDFField, lookups or inputs carrying a ref-entity object go
     * to getSearchCriteriaForRefEntity, and other fields get a column criterion on the validated
     * value.
     */
    protected Criteria getSearchCriteriaFromSearchInputs(List<ListInfo.SearchInput> searchInputs, boolean isSearchCondDefault, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        for (ListInfo.SearchInput searchInput : searchInputs) {
            String fieldName = searchInput.getFieldName();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            Entity refEntity = null;
            if (field != null) {
                refEntity = field.getRefEntity();
            }
            if (field == null) {
                Criteria crit = null;
                crit = getCriteriaForNonField(searchInput);
                if (crit != null) {
                    toRet = toRet == null ? crit : (isSearchCondDefault) ? toRet.and(crit) : toRet.or(crit);
                }
            } else if (field.isUDFFieldHolder()) {
                if (field.getUdfModuleName() != null) {
                    Criteria crit = null;
                    crit = getCriteriaForUDFField(field, searchInput, sq);
                    toRet = toRet == null ? crit : (isSearchCondDefault) ? toRet.and(crit) : toRet.or(crit);
                }
            } else if (searchInput.getRefEntitySearch() != null || (field != null && refEntity != null)) {
                Criteria crit = null;
                crit = getSearchCriteriaForRefEntity(field, refEntity, searchInput);
                toRet = toRet == null ? crit : (isSearchCondDefault) ? toRet.and(crit) : toRet.or(crit);
            } else {
                String fieldValue = searchInput.getFieldValue();
                Column scol = getColumn(fieldName, sq);
                // For numeric field types this throws on non-numeric text. For other text it
                // escapes wildcard characters before the criterion is built.
                fieldValue = validateAndTransformSearchString(fieldValue.toString(), field);

                Criteria sc = getCriteria(field, scol, fieldValue);
                toRet = toRet == null ? sc : (isSearchCondDefault) ? toRet.and(sc) : toRet.or(sc);
            }
        }
        return toRet;
    }

    /**
     * Default returns null, so inputs naming unknown fields are ignored.
     */
    protected Criteria getCriteriaForNonField(ListInfo.SearchInput searchInput) throws Exception {
        return null;
    }

    /**
     * Each key of the input's ref-entity object names a UDF under the holder, and unknown names
     * are skipped. Each known one joins its table into sq and adds a criterion on its aliased
     * column: comparator 12 for string or HTML UDFs, 0 otherwise. These criteria are AND-ed
     * together. A JSON null value searches with a null value. With no known names the result is
     * null.
     */
    protected Criteria getCriteriaForUDFField(Field originalField, ListInfo.SearchInput searchInput, SelectQuery sq) throws Exception {
        originalField.getUdfModuleName();
        Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(originalField);
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        Iterator iter = refEntityJson.keys();
        Criteria crit = null;
        while (iter.hasNext()) {
            String udfFieldName = (String) iter.next();
            String udfFieldValue = null;
            if (!refEntityJson.isNull(udfFieldName)) {
                udfFieldValue = refEntityJson.optString(udfFieldName);
            }
            Field udfField = dynamicFields.get(udfFieldName);
            if (udfField != null) {
                UDFValueHandler.appendTableToQuery(sq, originalField, udfField, false);
                Criteria crit1 = null;
                if (udfFieldValue != null) {
                    udfFieldValue = validateAndTransformSearchString(udfFieldValue.toString(), udfField);
                }

                if (FieldType.STRING.name().equalsIgnoreCase(udfField.getType()) || udfField.isHtml()) {
                    crit1 = new Criteria(Column.getColumn(udfField.getTableName(), udfField.getColumnName(), udfField.getName()), udfFieldValue, 12, false);
                } else {
                    crit1 = new Criteria(Column.getColumn(udfField.getTableName(), udfField.getColumnName(), udfField.getName()), udfFieldValue, 0, false);
                }
                crit = crit == null ? crit1 : crit.and(crit1);
            }
        }
        return crit;
    }

    /**
     * Each key of the ref-entity object adds one criterion, and all are AND-ed. The identifier key
     * compares this field's own column with the value directly. Any other key builds a subquery
     * selecting referenced ids whose field matches (comparator 12 for strings, 0 otherwise),
     * joined through foreign keys when that field lives in another table. This column is then
     * compared with the subquery using comparator 8. Without an object, the result compares this
     * column with null.
     */
    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        Criteria crit = null;
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        if (refEntityJson != null && refEntityJson != JSONObject.NULL) {
            Iterator keys = refEntityJson.keys();
            Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
            while (keys.hasNext()) {
                Criteria tmpcrit = null;
                String refEntityFieldName = (String) keys.next();
                String value = null;
                if (!refEntityJson.isNull(refEntityFieldName)) {
                    value = refEntityJson.optString(refEntityFieldName);
                }
                if (refEntityFieldName.equals(refEntityIdField.getName())) {
                    Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
                    tmpcrit = new Criteria(column, value, 0);
                } else {
                    Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
                    Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                    SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
                    query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
                    Criteria tmpcrit1 = null;
                    value = validateAndTransformSearchString(value.toString(), field);
                    if (FieldType.STRING.name().equalsIgnoreCase(field.getType())) {
                        tmpcrit1 = new Criteria(col, value, 12, false);
                    } else {
                        tmpcrit1 = new Criteria(col, value, 0);
                    }

                    query.setCriteria(tmpcrit1);
                    if (!refEntityIdField.getTableName().equals(field.getTableName())) {
                        // Each foreign key between the two tables adds a join oriented by which
                        // table is the master, so master reference columns are paired with slave
                        // columns.
                        Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
                        while (foreignKeys.hasNext()) {
                            ForeignKeyDefinition fkd = foreignKeys.next();
                            String[] fkref = new String[fkd.getFkRefColumns().size()];
                            String[] fk = new String[fkd.getFkColumns().size()];
                            Join join = null;
                            if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
                                join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), (String[]) fkd.getFkRefColumns().toArray(fkref), (String[]) fkd.getFkColumns().toArray(fk), 2);
                            } else if (field.getTableName().equals(fkd.getMasterTableName())) {
                                join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), (String[]) fkd.getFkColumns().toArray(fk), (String[]) fkd.getFkRefColumns().toArray(fkref), 2);
                            }
                            if (join != null) {
                                query.addJoin(join);
                            }
                        }
                    }

                    DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
                    tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
                }
                if (crit == null) {
                    crit = tmpcrit;
                } else {
                    crit = crit.and(tmpcrit);
                }
            }
            return crit;
        } else {
            Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
            return new Criteria(column, null, 0);
        }
    }

    /**
     * Returns the column aliased with the API field name, or null when the field has no table.
     */
    protected Column getColumn(Field field) {
        if (field.getTableName() != null) {
            return Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
        }
        return null;
    }

    /**
     * Accepts "field", "group.field" and "udf.udffield". A group member is looked up in this
     * entity's flat field map, and a UDF adds its table to query. For any other field a dotted
     * tail is ignored and the first field's column is returned. Unknown names throw
     * SDPAPIException 4001 carrying the name.
     */
    protected Column getColumn(String apiFieldName, SelectQuery query) throws SDPAPIException {
        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        String[] fNames = apiFieldName.split("\\.");
        if (fieldMap.containsKey(fNames[0])) {
            Field field = fieldMap.get(fNames[0]);
            if (fNames.length > 1) {
                if (field.isGroupHolder()) {//group.field
                    field = fieldMap.get(fNames[1]);
                } else if (field.isUDFFieldHolder()) {//udf.udffield
                    Field holder = field;
                    field = UDFValueHandler.getDynamicField(holder, fNames[1]);
                    UDFValueHandler.appendTableToQuery(query, holder, field, false);
                }
            }
            if (field != null) {
                return Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
            }
        }

        throw new SDPAPIException(4001, apiFieldName);
    }

    /**
     * String and HTML fields use comparator 12 with the extra false flag; every other type uses
     * comparator 0.
     */
    protected Criteria getCriteria(Field field, Column col, Object val) {
        if (FieldType.STRING.name().equalsIgnoreCase(field.getType()) || field.isHtml()) {
            return new Criteria(col, val, 12, false);
        } else {
            return new Criteria(col, val, 0);
        }
    }

    /**
     * Minimal field set for allowed-value lists: id and name, plus the inactive field's name when
     * the entity has one.
     */
    protected String[] getFieldsForAllowedValues() {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if (deletedField != null) {
            return new String[]{"id", "name", deletedField.getName()};
        }
        return new String[]{"id", "name"};
    }

    /**
     * Sorts by a field of the entity a lookup refers to, e.g. sortField "owner" with sortFieldName
     * "name". The referenced table is joined from the lookup column to its identifier column only
     * when the query lacks it. Foreign-key joins are added when the sort field sits in yet another
     * table, and a metadata failure becomes SDPAPIException 4004. Direction comes from the
     * ListInfo, and getSortColumn may override it afterwards.
     */
    public SortColumn getSortColumnForRefField(ListInfo input, String sortField, String sortFieldName, SelectQuery query) throws SDPAPIException {
        Field field = EntityFields.getFieldByName(entity, sortField);
        Entity refEntity = field.getRefEntity();
        Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
        Field refEntitySortField = EntityFields.getFieldByName(refEntity, sortFieldName);
        String[] baseCols = new String[]{
            field.getColumnName(),};
        String[] childCols = new String[]{
            refEntityIdField.getColumnName()};
        if (!query.getTableList().contains(Table.getTable(refEntityIdField.getTableName()))) {
            Join join = new Join(field.getTableName(), refEntityIdField.getTableName(), baseCols, childCols, 1);
            query.addJoin(join);
        }
        if (!refEntityIdField.getTableName().equals(refEntitySortField.getTableName())) {
            try {
                Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), refEntitySortField.getTableName()).iterator();
                while (foreignKeys.hasNext()) {
                    ForeignKeyDefinition fkd = foreignKeys.next();
                    String[] fkref = new String[fkd.getFkRefColumns().size()];
                    String[] fk = new String[fkd.getFkColumns().size()];
                    Join join1 = null;
                    if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
                        join1 = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), (String[]) fkd.getFkRefColumns().toArray(fkref), (String[]) fkd.getFkColumns().toArray(fk), 2);
                    } else if (refEntitySortField.getTableName().equals(fkd.getMasterTableName())) {
                        join1 = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), (String[]) fkd.getFkColumns().toArray(fk), (String[]) fkd.getFkRefColumns().toArray(fkref), 2);
                    }
                    if (join1 != null) {
                        query.addJoin(join1);
                    }
                }
            } catch (MetaDataException ex) {
                throw new SDPAPIException(4004);
            }
        }

        Column col = Column.getColumn(refEntitySortField.getTableName(), refEntitySortField.getColumnName());
        SortColumn sortCol = new SortColumn(col, input.isAscending());
        sortCol = new SortColumn(col, input.isAscending());
        return sortCol;
    }

    /**
     * A single sort field takes priority, then the sort_fields array, where a missing or empty
     * order means ascending. Example: [{"field": "due", "order": "desc"}, {"field": "name"}] sorts
     * by due descending, then name ascending. With neither, the entity's "name" field, if it has
     * one, becomes the sort field and is recorded on the ListInfo.
     */
    protected void handleSortField(ListInfo input, SelectQuery query) throws SDPAPIException {
        String sortField = input.getSortField();
        JSONArray sortFields = input.getSortFields();
        List<SortColumn> sortColList = new LinkedList<SortColumn>();
        if (sortField != null) {
            sortColList.add(getSortColumn(sortField, null, input, query));
        } else if (sortFields != null && sortFields.length() > 0) {
            for (int i = 0; i < sortFields.length(); i++) {
                JSONObject sortFieldJSON = sortFields.getJSONObject(i);
                String fieldName = sortFieldJSON.getString("field");
                String order = sortFieldJSON.optString("order");
                if (order == null || order.equals("")) {
                    order = "asc";
                }
                sortColList.add(getSortColumn(fieldName, order, input, query));
            }
        } else {
            Field field = EntityFields.getFieldByName(entity, "name");//default field name
            if (field != null) {
                input.setSortField(field.getName());
                input.setAscending(input.isAscending());
                sortColList.add(getSortColumn(field.getName(), null, input, query));
            }
        }
        query.addSortColumns(sortColList);
    }

    /**
     * A dotted name whose prefix is a lookup field of this entity sorts on the referenced entity,
     * and an explicit order then replaces the ListInfo direction. Anything else goes through
     * getColumn, so group and UDF paths work and unknown names throw 4001. A null name yields
     * null.
     */
    private SortColumn getSortColumn(String fieldName, String sortOrder, ListInfo input, SelectQuery query) throws SDPAPIException {
        SortColumn sortCol = null;
        if (fieldName != null) {
            int dotIndex = fieldName.indexOf('.');
            String refEntityName = null;
            Field refField = null;
            if (dotIndex != -1) {
                refEntityName = fieldName.substring(0, dotIndex);
                refField = EntityFields.getFieldByName(entity, refEntityName);
            }
            if (refField != null && refField.getRefEntity() != null) {
                String sortFieldName = fieldName.substring(dotIndex + 1);
                sortCol = getSortColumnForRefField(input, refEntityName, sortFieldName, query);
                if (sortOrder != null && !sortOrder.equals("")) {
                    if (sortOrder.equalsIgnoreCase("asc")) {
                        sortCol.setAscending(true);
                    } else {
                        sortCol.setAscending(false);
                    }
                }
            } else {
                Column col = getColumn(fieldName, query);
                sortCol = new SortColumn(col, sortOrder != null && !sortOrder.equals("") ? sortOrder.equalsIgnoreCase("asc") : input.isAscending());
            }
        }
        return sortCol;
    }

    /**
     * Example: start index 21, row count 10 and oneExtraRow give Range(21, 11).
     */
    protected Range getRange(ListInfo input, boolean oneExtraRow) {
        int from = input.getStartIndex();
        int limit = input.getRowCount();
        if (oneExtraRow) {
            limit++;
        }
        return new Range(from, limit);
    }

    /**
     * Default no-op hook.
     */
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
    }

    /**
     * Counts over the entity's identifier column.
     */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        Field idField = EntityFields.getIdentifierField(entity);
        Column pkcol = Column.getColumn(idField.getTableName(), idField.getColumnName());
        return getTotalCount(sq, pkcol);
    }

    /**
     * Changes sq in place: select and sort columns are removed, a count of pkcol becomes the only
     * select column, and the range is cleared, so the count covers every matching row. Don't reuse
     * sq for fetching rows afterwards. Failures are logged and rethrown as SDPAPIException 4004.
     */
    protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException {
        List<Column> cols = sq.getSelectColumns();
        for (Column column : cols) {
            sq.removeSelectColumn(column);
        }
        List<SortColumn> sortCols = sq.getSortColumns();
        for (SortColumn sortCol : sortCols) {
            sq.removeSortColumn(sortCol);
        }
        sq.addSelectColumn(pkcol.count());
        sq.setRange(null);
        try {
            return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Default keeps the navigation. getLinks calls overrides once per row in list views.
     */
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        return info;
    }

    /**
     * A null includeList means every link the entity's operations allow.
     */
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView) throws Exception {
        return getLinks(eid, apiRequest, eob, forListView, null);
    }

    /**
     * Returns true when the operation may be offered. With write-protect rules, it returns false
     * only when every rule evaluates true; evaluation stops at the first false. Otherwise, each
     * JSON criterion whose "operation" maps to this operation compares its value, converted by the
     * field's type, with the record's field. "=" or "==" denies on equality, and "!=" denies on
     * inequality. Fields absent from the record, and a null record, deny nothing.
     */
    protected boolean checkWriteProtection(EntityBeanObject eob, EntityOperation operation) throws Exception {
        List<Rule> writeProtectRules = entity.getWriteProtectRules();
        if (writeProtectRules != null && !writeProtectRules.isEmpty()) {
            EntityDOHolder holder = new EntityDOHolder(entity, null, eob);
            boolean valid = true;
            for (Rule rule : writeProtectRules) {
                valid = valid && rule.eval(holder);
            }
            return !valid;
        }
        JSONArray criteria = entity.getWriteProjectCriteriaAsJSONArray();
        if (eob != null && criteria != null) {
            for (int i = 0; i < criteria.length(); i++) {
                if (criteria.get(i) instanceof JSONObject) {
                    JSONObject critobj = criteria.getJSONObject(i);
                    if (critobj.has("field")) {
                        Object value = critobj.get("value");
                        String fieldName = critobj.getString("field");
                        String operator = critobj.getString("operator");
                        String operationName = critobj.optString("operation");
                        if (operation == EntityOperation.getOperationForMethod(operationName)) {
                            Field field = EntityFields.getFieldByName(entity, fieldName);
                            if (field.getType() != null) {
                                value = FieldTypes.valueOf(field, value);
                            }
                            if (value == null) {
                                value = JSONObject.NULL;
                            }
                            if (eob != null && eob.opt(fieldName) != null) {
                                if (operator.equals("=") || operator.equals("==")) {
                                    if (value.equals(eob.opt(fieldName))) {
                                        return false;
                                    }
                                } else if (operator.equals("!=")) {
                                    if (!value.equals(eob.opt(fieldName))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * An explicit method decides through getOperationForMethod. Without one, add, edit and delete
     * map by name, and anything else is GET.
     */
    private EntityOperation getEntityOperationForAction(String operName, String method) {
        EntityOperation toRet = EntityOperation.GET;
        if (method == null) {
            if ("add".equals(operName)) {
                toRet = EntityOperation.ADD;
            } else if ("edit".equals(operName)) {
                toRet = EntityOperation.UPDATE;
            } else if ("delete".equals(operName)) {
                toRet = EntityOperation.DELETE;
            }
        } else {
            toRet = EntityOperation.getOperationForMethod(method);
        }
        return toRet;
    }

    /**
     * The five standard operations keep the base path, except that an attachment add replaces the
     * last path segment with "uploads". Other operations are appended as a segment. Example: "a/b"
     * with "close" gives "a/b/close", and an attachment add on "a/b" gives "a/uploads".
     */
    private String getPathForOpertion(String prefixPath, String operation) {
        if (operation.equals("add") || operation.equals("edit") || operation.equals("get_list") || operation.equals("delete") || operation.equals("get")) {
            if (operation.equals("add") && entity.getName().equals("attachment")) {
                return prefixPath.substring(0, prefixPath.lastIndexOf("/")) + "/uploads";
            }
            return prefixPath;
        }
        return prefixPath + "/" + operation;
    }

    //Returns the names of non editable fields; only the edit operation has any
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
        if (oper.equals("edit")) {
            List<Field> nonEditableFields = EntityFields.getNonEditableFields(entity);
            JSONArray fieldStr = new JSONArray();
            for (Field field : nonEditableFields) {
                fieldStr.put(field.getName());
            }
            return fieldStr;
        }
        return new JSONArray();
    }

    /**
     * Builds links for one record (eid set) or for the collection (eid null). apiRequest.operation
     * is overwritten for each operation checked and is not restored, so callers must not rely on
     * it afterwards. An operation is linked when it passes the exclude and include lists, fits the
     * id rule, and passes isAuthorized and checkWriteProtection. For a single record outside list
     * view, get_list and add links of standalone child lookups follow.
     */
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        List<String> excludeList = null;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        if (eid != null && forListView) {
            try {
                // In list views an override may give each row its own navigation; on failure the
                // original navigation is kept.
                navigationInfo = modifyNavigationInfo(eid, navigationInfo);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getting path for entity:" + entity.getName(), e);
            }
        }
        String path = APIFrameworkUtil.constructPath(navigationInfo, entity, eid, new String(), new String(), true);
        if (path != null && path.endsWith("/")) {
            // The trailing slash is removed so that segments appended later do not produce a
            // double slash.
            path = path.substring(0, path.length() - 1);
        }
        JSONArray operations = entity.getOperations();
        JSONArray links = new JSONArray();
        // A record never offers get, get_list or add links. A trashable entity offers only
        // whichever of move_to_trash and restore_from_trash fits the record's state.
        if (eid != null) {
            excludeList = new ArrayList<String>(Arrays.asList("get",
                    "get_list", "add"));
            links.put(apiRequest.er.getLinkAsObject("self", path, EntityOperation.GET.getHttpMethod()));

            if (isTrashable()) {
                if (isTrashedInstance(eob)) {
                    excludeList.add("move_to_trash");
                } else {
                    excludeList.add("restore_from_trash");
                }
            }
        } else {
            // Without an id only get_list is hidden. The list from Arrays.asList is fixed-size,
            // and nothing is added to it.
            excludeList = Arrays.asList("get_list");
        }

        for (int i = 0; i < operations.length(); i++) {
            JSONObject oper = operations.getJSONObject(i);
            String name = oper.getString("name").toLowerCase();
            String method = oper.has("method") ? oper.getString("method") : null;
            boolean without_id = oper.has("without_id") ? oper.getBoolean("without_id") : false;
            // add and get_list never take an id, and edit and delete are treated as id-less when
            // there is no record.
            if (name.equals("add") || name.equals("get_list") || (eid == null && (name.equals("edit") || name.equals("delete")))) {
                without_id = true;
            }
            JSONArray roles = oper.optJSONArray("roles");
            EntityOperation operation = getEntityOperationForAction(name, method);
            AuthInfo authInfo = new AuthInfo(entity, operation);
            authInfo.operationName = name;
            authInfo.parentInfo = navigationInfo;
            authInfo.oldBean = eob;
            apiRequest.operation = operation;
            // The last two conditions together require without_id to equal (eid == null). Id-less
            // operations therefore appear only among collection links, and the rest only among
            // record links.
            if (!excludeList.contains(name) && (includeList == null || includeList.contains(name)) && (!without_id || eid == null) && (eid != null || without_id)) {
                try {
                    if (isAuthorized(authInfo, roles, eob, apiRequest) && checkWriteProtection(eob, operation)) {
                        JSONObject linkObj = apiRequest.er.getLinkAsObject(name, getPathForOpertion(path, name), operation.getHttpMethod());
                        // Edit links list non-editable field names; add links get an empty array
                        // from getNonEditableFields.
                        if (name.equals("edit") || name.equals("add")) {
                            linkObj.put("non_editable_fields", getNonEditableFields(eid, eob, name));
                        }
                        links.put(linkObj);
                    }
                } catch (Exception ex) {
                    // A failing operation is logged and left out, and the remaining operations are
                    // still checked.
                    LOGGER.log(Level.SEVERE, "The link may not be authorized", ex);
                }
            }
        }
        //Entities which are standalone & has a ref field are added to link obj
        if (eid != null && (!forListView)) {
            List<Field> fields = EntityFields.getFields(entity);
            for (Field field : fields) {
                // attachment fields are skipped when "uploads" is requested
                if (includeList != null && (!includeList.contains(field.getName()) || (field.getRefEntity().getName().equals("attachment") && includeList.contains("uploads")))) {
                    continue;
                }
                // Only lookup fields marked standalone CRUD whose handler is an
                // AbstractEntityHandler produce child links, and only for the referenced entity's
                // get_list and add operations. Authorization uses navigation rooted at this
                // record, with eob set as its parent bean, which isAuthorized uses before loading
                // a temporary object. The attachment add link is named "uploads" instead of the
                // field name.
                if (field.getRefEntity() != null && field.isStandaloneCRUD()) {
                    try {
                        APIHandler eh = EntityLocator.getEntityHandler(field.getRefEntity());
                        if (eh instanceof AbstractEntityHandler) {
                            operations = field.getRefEntity().getOperations();
                            for (int i = 0; i < operations.length(); i++) {
                                JSONObject oper = operations.getJSONObject(i);
                                String name = oper.getString("name").toLowerCase();
                                if (name.equals("get_list") || name.equals("add")) {
                                    String method = oper.has("method") ? oper.getString("method") : null;
                                    JSONArray roles = oper.optJSONArray("roles");
                                    EntityOperation operation = getEntityOperationForAction(name, method);
                                    AuthInfo authInfo = new AuthInfo(field.getRefEntity(), operation);
                                    authInfo.operationName = name;
                                    authInfo.isGetList = name.equals("get_list");
                                    authInfo.parentInfo = new NavigationInfo(entity, eid, field, navigationInfo);
                                    authInfo.parentInfo.setParentBean(eob);
                                    apiRequest.operation = operation;
                                    if (((AbstractEntityHandler) eh).isAuthorized(authInfo, roles, null, apiRequest)) {
                                        String linkName = ((field.getRefEntity().getName().equals("attachment") && name.equals("add")) ? "uploads" : field.getName());
                                        String spath = path + "/" + linkName;
                                        links.put(apiRequest.er.getLinkAsObject(linkName, getPathForOpertion(spath, name), operation.getHttpMethod()));
                                    }
                                }
                            }
                        }
                    } catch (SDPAPIException e) {
                        LOGGER.log(Level.SEVERE, "Error while getting child field links", e);
                    }
                }
            }
        }
        return links;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (apiRequest.convenienceOperationName.equals("_links")) {
            Long[] ids = null;
            if (apiRequest.isBulkOperation()) {
                ids = apiRequest.inputData.getEntityIDs();
            } else {
                ids = new Long[]{apiRequest.inputData.getEntityId()};
            }
            EntityMessages messages = null;
            boolean isBulk = (ids.length > 1) ? true : false;
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links", isBulk);
            if (isBulk) {
                er.setData(new JSONObject[0]);
            }
            JSONObject params = apiRequest.inputData.getInputJSON();
            List<String> includeList = null;
            //Include list param is handled if present, if not present, it returns all possible links for that entity. 
            if (params != null && !params.isNull("operations_required")) {
                JSONArray opsRequired = params.optJSONArray("operations_required");
                includeList = new ArrayList<String>();
                int len = opsRequired.length();
                for (int i = 0; i < len; i++) {
                    includeList.add(String.valueOf(opsRequired.get(i)));
                }
            }
            for (Long entityID : ids) {
                JSONObject data = new JSONObject();
                try {
                    EntityBeanObject ebo = null;
                    messages = new EntityMessages();
                    // A null id leaves ebo null, and that entry gets collection-level links.
                    if (entityID != null) {
                        ebo = EntityBeanUtil.getTempObject(apiRequest.entity, entityID);
                        messages.setEntityID(entityID);
                        data.put("id", String.valueOf(entityID));
                    }

                    AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                    if (!isAuthorized(authInfo, null, ebo, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                    JSONArray links = null;
                    if (entityID != null) {
                        links = getLinks(entityID, apiRequest, ebo, false, includeList);
                    } else {
                        links = getLinks(null, apiRequest, null, true, includeList);
                    }
                    if (links != null && entityID != null) {
                        data.put("links", links);
                        er.setData(data);
                    } else {
                        if (links != null) {
                            int len = links.length();
                            JSONObject[] objArr = new JSONObject[len];
                            for (int i = 0; i < len; i++) {
                                objArr[i] = links.getJSONObject(i);
                            }
                            er.setData(objArr);
                        }
                    }
                } catch (Exception apiex) {
                    // messages is created first in the try, so it exists here for recording the
                    // failure.
                    messages.addFailure(apiex);
                    JSONArray emptyLinksArray = new JSONArray();
                    data.put("links", (Object) emptyLinksArray);
                    er.setData(data);
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                } finally {
                    er.addMessages(messages);
                }
            }
            return new APIResult(er);
        } else {
            throw new SDPAPIException(4007);
        }
    }

    public abstract boolean isValidEntity(Long[] ids) throws Exception;

    /**
     * Values for long, sequence_number and int fields must pass NumberUtils.isNumber and be at
     * most 19 characters; otherwise SDPAPIException 4001 is thrown with the field name. For
     * non-numeric values, "*" and "?" get a backslash, so "ab*c?" becomes "ab\*c\?". Numeric
     * values are returned unchanged.
     */
    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        boolean isNumeric = NumberUtils.isNumber(value);
        // Allow only numbers for certain fields, throw exception otherwise
        if (field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number") || field.getType().equals("int")) && (value.length() > 19 || !isNumeric)) {
            throw new SDPAPIException(4001, field.getName());
        }
        // Escape wildcard characters in non-numeric search values
        if (!isNumeric) {
            if (value.contains("*")) {
                value = value.replaceAll("\\*", "\\\\*");
            }
            if (value.contains("?")) {
                value = value.replaceAll("\\?", "\\\\?");
            }
        }
        return value;
    }

    /**
     * Default reads the UDF's own allowed values. A non-null result makes getFieldObject report
     * the UDF as a string with an href.
     */
    protected JSONArray getAllowedValues(DynamicField field) {
        return field.getAllowedValues();
    }
}
