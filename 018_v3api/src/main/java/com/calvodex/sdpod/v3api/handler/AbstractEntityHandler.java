/*
 * Serves as the shared base for the handlers behind the entity REST API. handleAPICall validates
 * the URL and checks the license for the entity and for every parent on the navigation chain. It
 * then authorizes the call, publishes the request through APIContext for the rest of the call, and
 * dispatches by operation to add, edit, delete, a list, a single record, or the
 * convenience-operation path. The remaining members serve those paths: they build field meta info
 * JSON, turn rules into query criteria through the inner EntityCriteriaRuleConvertor and back
 * again, build allowed-value lists, and assemble search, sort and count queries. They also emit
 * hypermedia links filtered by role, trash and write-protection checks. Subclasses supply
 * per-field criteria, trash handling and record validation; several members read the request from
 * APIContext, so they expect to run inside handleAPICall.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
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
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
 * The base class for creating handlers for entity
 */
public abstract class AbstractEntityHandler implements EntityHandler {
    private static final Logger LOGGER = Logger.getLogger(AbstractEntityHandler.class.getName());

    // The entity for which this instance is handling validator for
    protected Entity entity;

    /**
     * The constructor which takes an entity as argument
     *
     * @param entity
     */
    public AbstractEntityHandler(Entity entity) {
        // The entity is fixed at construction; every field lookup, path and metadata call below
        // resolves against it, and nested handlers for referenced entities are reached through
        // their own entity's handler instance.
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * delegates the call to respective methods depending upon the operation
     *
     * @param request
     * @throws Exception
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        //Checks for request specific validation
        validateURL(request);

        // Feature restriction check goes here
        checkLicenseRestrictions(request);

        // Implementation specific Authorisation check
        ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
        // Stays null when the operation is none of ADD, UPDATE, DELETE or GET, in which case
        // setResult receives null.
        APIResult result = null;

        // Set only after URL validation, the license check and authorizeOperation, so those three
        // steps cannot read the request from APIContext through this method. The finally block
        // removes it again even when a handler throws, so a reused thread does not keep a stale
        // request.
        APIContext.setAPIrequest(request);
        try {
            // For ADD, UPDATE and DELETE, a non-null convenienceOperationName diverts to
            // handleOperation; otherwise the plain operation runs. add and edit report through
            // request.er, which is then wrapped, while delete returns its own APIResult.
            if (request.operation == EntityOperation.ADD) {
                if (request.convenienceOperationName == null) {
                    add(request);
                    result = new APIResult(request.er);
                } else {
                    //Convenience operation
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.UPDATE) {
                if (request.convenienceOperationName == null) {
                    edit(request);
                    result = new APIResult(request.er);
                } else {
                    //Convenience operation
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.DELETE) {
                if (request.convenienceOperationName != null) {
                    //Convenience operation
                    result = handleOperation(request);
                } else
                    result = delete(request);
            } else if (request.operation == EntityOperation.GET) {
                // A GET without an entity id is a list request; with an id it fetches one record.
                // In both cases a convenience operation name takes precedence.
                Long id = request.entityId;
                if (id == null) {
                    if (request.convenienceOperationName != null) {
                        //Convenience operation
                        result = handleOperation(request);
                    } else {
                        // The list info is created on demand and written back to inputData, so
                        // later readers of the same request see the same object (getListInfo does
                        // the same).
                        ListInfo input = request.inputData.getListInfo();
                        if (input == null) {
                            input = new ListInfo();
                            request.inputData.listInfoObj = input;
                        }
                        result = new APIResult(getList(input, request));
                    }
                } else if (request.convenienceOperationName != null) {
                    //Convenience operation
                    result = handleOperation(request);
                } else {
                    result = getEntity(id, request);
                }
            }
            // The result is stored before the finally block clears APIContext, so it is available
            // to the caller whatever the context state.
            request.setResult(result);
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    /**
     * Returns the Meta info for the field configuration of this entity
     *
     * @return Meta info for the field configuration of this entity
     * @throws Exception
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // The returned object has the keys entity, plural_name, relationship and is_dynamic, plus
        // display_name and display_key when the entity has a display key, plus fields and
        // sub_entities.
        InputData inputData = apiRequest.inputData;
        NavigationInfo parentInfo = apiRequest.navigationInfo;
        JSONObject obj = new JSONObject();
        obj.put("entity", APIFrameworkUtil.getSingularName(parentInfo, entity, null));

        // Unlike the singular name, the plural name is passed the first path token of the request,
        // so the same entity can report the plural under which it was reached.
        obj.put("plural_name", APIFrameworkUtil.getPluralName(parentInfo, entity, apiRequest.firstTokenInPath));

        obj.put("relationship", entity.isRelationEntity());
        obj.put("is_dynamic", entity.isDynamicEntity());
        if (entity.getDisplayKey() != null) {
            obj.put("display_name", getI18isedDisplayValue());
            obj.put("display_key", entity.getDisplayKey());
        }
        // arr holds each included top-level field keyed by name. A grouped field is stored inside
        // its group holder's "fields" object rather than at the top level.
        JSONObject arr = new JSONObject();
        JSONObject subEntities = new JSONObject();
        List<Field> fields = EntityFields.getFields(entity);
        for (Field f : fields) {
            if (includeFieldInMetainfo(f, inputData, apiRequest.navigationInfo)) {
                JSONObject finfo = getFieldObject(f, true, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                if (f.getGroup() != null) {
                    // The group holder's object is built only once, when its first member is met,
                    // and is not subject to includeFieldInMetainfo. Its meta info must already
                    // carry a "fields" object, because the following put writes into it directly.
                    if (!arr.has(f.getGroup())) {
                        Field gholder = EntityFields.getFieldByName(entity, f.getGroup());
                        JSONObject gobj = getFieldObject(gholder, false, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                        arr.put(f.getGroup(), gobj);
                    }
                    arr.optJSONObject(f.getGroup()).optJSONObject("fields").put(f.getName(), finfo);
                } else {
                    // For a UDF holder, each dynamic field that passes the same inclusion rule is
                    // nested under the holder's "fields" key, and this replaces any "fields" value
                    // the holder's object already had.
                    if (f.isUDFFieldHolder()) {
                        Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(f);
                        JSONObject udfFieldObject = new JSONObject();
                        for (Field udfField : udfFieldsMap.values()) {
                            if (includeFieldInMetainfo(udfField, inputData, apiRequest.navigationInfo)) {
                                JSONObject udf = getFieldObject(udfField, true, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                                udfFieldObject.put(udfField.getName(), udf);
                            }
                        }
                        finfo.put("fields", udfFieldObject);
                    }
                    arr.put(f.getName(), finfo);
                    // With the default includeFieldInMetainfo, standalone CRUD fields are filtered
                    // out before this point, so sub_entities is filled only when a subclass lets
                    // them through. Grouped fields never reach this branch.
                    if (f.isStandaloneCRUD()) {
                        subEntities.put(f.getName(), finfo);
                    }
                }
            }
        }
        obj.put("fields", arr);
        // The child entities that are added and edited on their own paths, as listed above.
        obj.put("sub_entities", subEntities);
        return obj;
    }

    /**
     * Returns whether the field should included in the meta info or not
     *
     * @param field
     * @param inputData
     * @param parentInfo
     * @return
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // A field is listed unless it is a standalone CRUD child, internal, or the very reference
        // field through which the request navigated from its parent. When navigation info is
        // given, its getRefField must not be null.
        return !field.isStandaloneCRUD() && !field.isInternal() && (parentInfo == null || !parentInfo.getRefField().equals(field));
    }

    /**
     * Returns whether the child field should included in the meta info of the parent field or not
     *
     * @param f
     * @param childfield
     * @param inputData
     * @return
     */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // The default includes no child fields, so getFieldObject adds no nested "fields" for
        // reference fields unless a subclass overrides one of these two methods.
        return false;
    }

    /** As above, for a field reached through the given parent. */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData, NavigationInfo parentInfo) {
        // This four-argument form is the one getFieldObject calls; overriding either form changes
        // the result.
        return includeChildFields(f, childfield, inputData);
    }

    /** The meta info of the field as above, with the sub fields that the input data given (the request's where null) includes. */
    protected JSONObject getFieldObject(Field f, boolean includeSubFields, InputData inputData, APIRequest apiRequest, NavigationInfo parentInfo, Long entityId) throws Exception {
        // The request's inputData is swapped for the given one only for the duration of the call
        // and restored in finally, even on exception. This lets overridable hooks that read
        // apiRequest.inputData see the substitute input while the caller's request remains
        // unchanged afterwards.
        InputData requestInput = apiRequest.inputData;
        apiRequest.inputData = inputData != null ? inputData : requestInput;
        try {
            return getFieldObject(f, includeSubFields, apiRequest, parentInfo, entityId);
        } finally {
            apiRequest.inputData = requestInput;
        }
    }

    /**
     * The field's meta info is built for a path computed from the navigation chain. For a dynamic
     * field, the holder's name and a slash are appended; for example, a path "x/" with holder
     * "udf_fields" becomes "x/udf_fields/".
     */
    private JSONObject getFieldObject(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo, Long entityId) throws Exception {
        InputData inputData = apiRequest.inputData;
        String fieldPath = APIFrameworkUtil.getPath(parentInfo, entity, entityId, apiRequest.firstTokenInPath);
        if (f.isDynamicField()) {
            fieldPath = fieldPath + ((DynamicField) f).getUdfHolder().getName() + "/";
        }
        JSONObject toRet = f.getMetaInfo(fieldPath);
        // Children are listed only for plain reference fields when includeSubFields is set. Each
        // child is built with includeSubFields false, so nesting stops after one level. The
        // child's navigation info has this entity as parent and f as the reference field, and the
        // child gets no entity id.
        if (!f.isUDFFieldHolder() && !f.isGroupHolder() && f.getRefEntity() != null && includeSubFields) {
            JSONObject arr = new JSONObject();
            List<Field> fields = EntityFields.getFields(f.getRefEntity());
            for (Field cf : fields) {
                if (includeChildFields(f, cf, inputData, parentInfo)) {
                    arr.put(cf.getName(), getFieldObject(cf, false, apiRequest, new NavigationInfo(entity, entityId, f, parentInfo), null));
                }
            }
            // The "fields" key is added only when at least one child was included, so an empty
            // object never appears.
            if (arr.length() > 0) {
                toRet.put("fields", arr);
            }
        }
        // Custom attributes are merged after the built-in keys. Because putOnce is used, a custom
        // key that already exists makes the JSON library throw instead of overwriting.
        addCustomAttributesToField(toRet, f, includeSubFields, apiRequest, parentInfo);
        if (f.getDisplayKey() != null) {
            toRet.put("display_key", f.getDisplayKey());
            toRet.put("display_name", getI18isedDisplayValue(f));
            toRet.put("display_key", f.getDisplayKey());
        }
        return toRet;
    }

    /**
     * An empty attribute object leaves json untouched. Otherwise each key is added with putOnce,
     * which in org.json throws a JSONException when the key is already present.
     */
    private void addCustomAttributesToField(JSONObject json, Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo) {
        JSONObject customAttributes = getCustomAttributesForField(f, includeSubFields, apiRequest, navigationInfo);
        if (customAttributes.length() > 0) {
            Set<String> keySet = customAttributes.keySet();
            for (String key : keySet) {
                json.putOnce(key, customAttributes.get(key));
            }
        }
    }

    /**
     * Returns the extended attributes for the field
     * <p>
     * override it if required
     *
     * @param f
     * @param includeSubFields
     * @param apiRequest
     * @return
     */
    protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        // The default adds no attributes. Subclasses override this or the four-argument form that
        // addCustomAttributesToField actually calls.
        return new JSONObject();
    }

    /** As above, for a field reached through the given navigation. */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo) {
        // Delegates to the three-argument form so that overrides of either signature take effect.
        return getCustomAttibutesForField(f, includeSubFields, apiRequest);
    }

    /**
     * Checks that the child records are linked to the parent record through the parent's reference
     * field (APIFrameworkUtil.validateRelationship); a handler may check otherwise.
     */
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
        APIFrameworkUtil.validateRelationship(parentEntity, parentEntityId, refField, childEntityIds);
    }

    /**
     * Returns the field's display value unchanged; subclasses may override it to supply another
     * text.
     */
    protected String getI18isedDisplayValue(Field f) {
        return f.getDisplayValue();
    }

    /**
     * Same as above for the entity's own display value used in getMetaInfoFor.
     */
    protected String getI18isedDisplayValue() {
        return entity.getDisplayValue();
    }

    /**
     * Checks whether the current product has the license to consume this API call.
     * Recursively checks for its parents if the request has parent(s) information
     *
     * @param request
     * @throws SDPAPIException
     */
    protected void checkLicenseRestrictions(APIRequest request) throws SDPAPIException {
        // The initial value is overwritten immediately; the entity's own license is checked first,
        // before any parent.
        boolean allowed = true;
        NavigationInfo navInfo = request.navigationInfo;
        allowed = isApiAllowedForCurrentLicense(request);
        if (!allowed) {
            throw new SDPAPIException(7001);
        }
        // The loop walks up the navigation chain, asking each parent entity's handler for its own
        // license check with the same request. A SETTINGS entity must have a SettingsAPIHandler,
        // and any other must have an AbstractEntityHandler, or the casts fail. For a request
        // nested as a/1/b/2/c, b's handler is asked first and then a's.
        if (navInfo != null) {
            Entity parentEntity = navInfo.getParentEntity();
            while (parentEntity != null) {
                if (parentEntity.getEntityType() == Entity.EntityType.SETTINGS) {
                    SettingsAPIHandler handler = (SettingsAPIHandler) parentEntity.getHandlerInstance();
                    allowed = handler.isApiAllowedForCurrentLicense(request);
                } else {
                    AbstractEntityHandler eHandler = ((AbstractEntityHandler) parentEntity.getHandlerInstance());
                    allowed = eHandler.isApiAllowedForCurrentLicense(request);
                }
                if (!allowed) {
                    throw new SDPAPIException(7001);
                }
                // The walk stops when there is no grandparent info or when it names no parent
                // entity; the first disallowed level throws.
                navInfo = navInfo.getGrandParentInfo();
                if (navInfo == null) {
                    break; //reached end of hierarchy
                }
                parentEntity = navInfo.getParentEntity();
            }
        }
    }
    
    /**
     * 
     * @param request Checks for request validation and decides whether to delegate the same to APIREquestValidator or not
     * @throws Exception 
     */
    
    protected void validateURL(APIRequest request) throws Exception {
        // The validator runs only when the request policy lists at least one validation; with an
        // empty list the request passes through unchecked here.
        if(request.requestPolicy.getValidations().size() > 0 ) {
            APIRequestValidator.validate(request);
        }
    }

    /**
     * Returns true if the capability is enabled or not set for this entity
     *
     * @param request
     * @return
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest request) {
        // An entity with no license key is always allowed; otherwise the answer is whether the
        // implementation reports that module as enabled.
        String licToCheck = entity.getLicenseToCheck();
        if (licToCheck != null) {
            boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
            if (!enabled) {
                return false;
            }
        }
        return true;
    }


    /**
     * Mirrors the list branch of handleAPICall: a missing ListInfo is created and stored on
     * inputData so later calls return the same instance.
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
     * @param f
     * @param value
     * @param operator
     * @return
     * @throws Exception
     */
    protected abstract Criteria getCriteriaForField(Field f, Object value, int operator) throws Exception;

    /**
     * Default hook returning the criteria unchanged.
     */
    protected Criteria getAddtionalCriteria(Criteria c, Field field) {
        return c;
    }

    /**
     * To Convert the JSON input to Criteria which will be used at Business Logic layer to perform various operations
     *
     * @param rule
     * @param sq
     * @return
     */

    public final Criteria getCriteria(Rule rule, SelectQuery sq) {
        // The request's current bean is used only for a plain ADD. It lets rule variables that
        // refer to the record resolve against the incoming values; otherwise the DO holder is
        // built with a null bean.
        APIRequest apiReq = APIContext.getAPIRequest();
        EntityBeanObject ebo = null;
        if (apiReq != null && apiReq.operation == EntityOperation.ADD && apiReq.convenienceOperationName == null) {
            ebo = apiReq.inputData != null ? apiReq.inputData.getCurrentBeanObject() : null;
        }
        // The convertor may add joins to sq while it builds criteria, so the caller's query is
        // changed as a side effect.
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, sq, new EntityDOHolder(entity, null, ebo)));
    }

    public final JSONObject getCriteriaAsRuleObject(Criteria c, boolean withDisplayValues) throws Exception {
        // A null criteria maps to a null rule object, which RuleParser.combine receives for absent
        // sides.
        if (c == null) {
            return null;
        }
        Criteria left = c.getLeftCriteria();
        Criteria right = c.getRightCriteria();
        JSONObject rightObj = null, leftObj = null;
        // A leaf is first passed through handleOldFormat, then mapped back to its field by column
        // name. An unknown column is logged and converted using its raw column name, so the rule
        // still round-trips.
        if (left == null && right == null) {//leaf
            c = handleOldFormat(c);
            Column col = c.getColumn();
            Field f = getFieldForColumn(col, null);
            if (f == null) {
                LOGGER.log(Level.SEVERE, "Unable to get field for this column in critera  treating this as udf gots deleted so dropping it from execution :{0}", c);
                return RuleParser.getCriteriaObject(col.getColumnName(), c.getValue(), c.getComparator());
            }
            Object val = c.getValue();
            // A DerivedColumn value is a subquery on the referenced entity; getFieldName turns it
            // into a dotted field path instead of a plain value.
            if (val instanceof DerivedColumn) {
                return getFieldName(f, (DerivedColumn) val, withDisplayValues);
            }
            return getCriteriaObject(f, val, c.getComparator(), withDisplayValues);
        }
        // The merged-field hook lets a pair of leaves stand for one field. The field is resolved
        // with the right leaf's value, and the left leaf's value and comparator become the rule.
        if (isMergedField(left.getColumn(), right.getColumn())) {
            Field f = getFieldForColumn(left.getColumn(), right.getValue());
            Object val = left.getValue();
            if (val instanceof DerivedColumn) {
                return getFieldName(f, (DerivedColumn) val, withDisplayValues);
            }
            return getCriteriaObject(f,val, c.getLeftCriteria().getComparator(), withDisplayValues);
        }
        // Otherwise both sides are converted recursively and combined with the criteria's operator
        // text, trimmed of surrounding spaces.
        leftObj = left != null ? getCriteriaAsRuleObject(left, withDisplayValues) : null;
        rightObj = right != null ? getCriteriaAsRuleObject(right, withDisplayValues) : null;
        return RuleParser.combine(leftObj, rightObj, c.getOperator().trim());
    }

    /**
     * The rule's field name is qualified. A dynamic field is prefixed with its holder's name, then
     * a grouped field with its group; for example, holder "udf_fields" and field "f1" give
     * "udf_fields.f1", and group "g" with field "x" gives "g.x".
     */
    private JSONObject getCriteriaObject(Field f, Object val, int comparator, boolean withDisplayVal) {
        String fName = f.getName();
        if (f instanceof DynamicField) {
            fName = ((DynamicField) f).getUdfHolder().getName() + "." + fName;
        }
        fName = (f.getGroup() != null ? f.getGroup() + "." : "") + fName;    //NO I18N
        JSONObject obj = RuleParser.getCriteriaObject(fName, val, comparator);
        try {
            String dvalue = null;
            if (f.getRefEntity() == null || val == null) {
                if (val != null && val.getClass().isArray()) {
                    int siz = Array.getLength(val);
                    for (int i = 0; i < siz; i++) {
                        dvalue = (dvalue == null ? "" : dvalue + ",") + Array.get(val, i).toString();
                    }
                } else {
                    dvalue = val != null ? val.toString() : "";
                }
            } else {
                // For reference fields, each value is converted to a Long through toString. A
                // non-numeric value throws NumberFormatException, which the outer catch logs, and
                // the object is returned without a "values" key.
                Long ids[];
                if (val.getClass().isArray()) {
                    int siz = Array.getLength(val);
                    ids = new Long[siz];
                    for (int i = 0; i < siz; i++) {
                        ids[i] = Long.valueOf(Array.get(val, i).toString());
                    }
                } else {
                    ids = new Long[]{Long.valueOf(val.toString())};
                }
                Object[] newVal = null;
                // Display texts come from the referenced entity's handler, which must be a
                // PreDefaultEntityHandler. Any failure, including a failed cast, is logged and
                // falls back to id-only objects; for example, ids {3, 7} give
                // [{"id":"3"},{"id":"7"}].
                if (withDisplayVal) {
                    try {
                        PreDefaultEntityHandler deh = (PreDefaultEntityHandler) f.getRefEntity().getHandlerInstance();
                        newVal = deh.getDisplayText(ids);
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "error in getting display values", ex);
                    }
                }
                if (newVal == null) {
                    newVal = new Object[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        newVal[i] = new JSONObject().put("id", ids[i].toString());
                    }
                }
                obj.put("values", newVal);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "error in populating display values", ex);
        }
        return obj;
    }

    /**
     * Default hook returning the criteria unchanged; subclasses may rewrite legacy criteria shapes
     * before conversion.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        return c;
    }

    /**
     * The default treats no column pair as one merged field, so every non-leaf is converted
     * recursively.
     */
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        return false;
    }

    /**
     * The default ignores rightVal and matches the column name against this entity's fields only.
     */
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        Field field = EntityFields.getFieldByColumnName(entity, leftcol.getColumnName());
        return field;
    }

    /**
     * The subquery's criteria is converted by the referenced entity's handler, which must be an
     * AbstractEntityHandler. Its field name is then prefixed with this field's group and name; for
     * example, reference "site" with inner field "name" becomes "site.name". getString requires
     * the converted object to carry a "field" key.
     */
    private JSONObject getFieldName(Field field, DerivedColumn dc, boolean withDisplayValues) throws Exception {
        SelectQuery sq = (SelectQuery) dc.getSubQuery();
        Criteria c = sq.getCriteria();
        AbstractEntityHandler deh = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
        JSONObject object = deh.getCriteriaAsRuleObject(c, withDisplayValues);
        String fieldName = object.getString("field");
        fieldName = (field.getGroup() != null ? field.getGroup() + "." : "") + field.getName() + "." + fieldName;    //NO i18N
        object.put("field", fieldName);
        return object;
    }

    /**
     * A non-static inner class, so it calls the enclosing handler's getCriteriaForField. Its own
     * entity field is the one passed in, and its query is changed as fields are resolved.
     */
    public class EntityCriteriaRuleConvertor implements CriteriaRuleConvertor {
        Entity entity;
        SelectQuery query;
        VariableHolder holder;
        private final Logger logger = Logger.getLogger(EntityCriteriaRuleConvertor.class.getName());


        public EntityCriteriaRuleConvertor(Entity e, SelectQuery sq, VariableHolder holder) {
            entity = e;
            query = sq;
            this.holder = holder;
        }

        /** As above; with no holder given, the record's own values (its DO holder) answer the rule's variables. */
        public EntityCriteriaRuleConvertor(Entity e, SelectQuery sq, VariableHolder holder, com.calvodex.sdpod.v3api.workflow.EntityDOHolder entityDOHolder) {
            // The given holder wins; the DO holder answers the rule's variables only when no
            // holder is passed.
            this(e, sq, holder != null ? holder : entityDOHolder);
        }

        @Override
        public Criteria getCriteria(Variable v, int comparator, Expression ex) {
            Criteria searchCriteria = null;
            try {
                List<Field> fields = getField(v);
                Object val = null;
                for (Field toSearch : fields) {
                    // The table of each field that is neither default in the list view nor a
                    // collection is joined into the query when absent. The foreign key is chosen
                    // from the tables already present.
                    if (!toSearch.isDefaultFieldInListView() && !toSearch.isCollection()) {
                        String tableName = toSearch.getTableName();
                        List<Table> selTableList = query.getTableList();   //List containing tables
                        //If the query doesn't contain the field's table yet, join it through a suitable foreign key
                        if (!selTableList.contains(Table.getTable(tableName))) {
                            ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, tableName);
                            QueryConstructor.addJoin(query, tableName, fkDefn, true);
                        }
                    }
                    // The value is computed only for the first (innermost) field. A Variable is
                    // looked up in the holder and converted for the field type; a BaseType literal
                    // is converted directly; a null expression leaves val null. Any other
                    // expression kind ends the call with null.
                    if (searchCriteria == null) {
                        val = null;
                        if (ex == null) {
                            val = (ex);
                        } else if (ex instanceof Variable) {
                            BaseType b = holder != null ? holder.getValue((Variable) ex) : null;
                            val = b != null ? b.getValueByFieldType(toSearch, comparator) : null;
                        } else if (ex instanceof BaseType) {
                            val = ((BaseType) ex).getValueByFieldType(toSearch,comparator);
                        } else {
                            return null;
                        }
                        // For predefined date values that arrive as an array, comparator 1 becomes
                        // 15 and 0 becomes 14, and those keep the whole array. Any other
                        // comparator takes a single bound: element 0 for comparators 4 and 7,
                        // element 1 otherwise.
                        if ((toSearch.getFieldType() == FieldType.DATE || toSearch.getFieldType() == FieldType.DATETIME) && ((BaseType) ex).preDefined && val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val, toSearch, comparator);
                            comparator = comparator == 1 ? 15 : comparator == 0 ? 14 : comparator;
                            if (!(comparator == 15 || comparator ==14)) {
                                val = arr[comparator == 4 || comparator == 7 ? 0 : 1];
                            }
                        }
                        // For array values, comparator 0 becomes 8 and 1 becomes 9. Comparators 8,
                        // 9, 14 and 15 receive the whole array in one call. Any other comparator
                        // builds one criteria per element: 1000 builds each with 0 and ANDs them,
                        // 13 and 3 AND them, and the rest OR them. For example, {a, b} with
                        // comparator 5 gives c(a) OR c(b).
                        if (val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val, toSearch, comparator);
                            comparator = comparator == 0 ? 8 : comparator == 1 ? 9 : comparator;
                            if (comparator == 8 || comparator == 9) {
                                searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, arr, comparator);
                            } else if (comparator == 14 || comparator == 15) {
                                searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, arr, comparator);
                            } else {
                                Criteria toRet = null;
                                for (Object o : arr) {
                                    Criteria temp = AbstractEntityHandler.this.getCriteriaForField(toSearch, o, comparator == 1000 ? 0 : comparator);
                                    if (toRet == null) {
                                        toRet = temp;
                                    } else {
                                        if (comparator == 1000) {
                                            toRet = toRet.and(temp);
                                        } else if (comparator == 13 || comparator == 3) {
                                            toRet = toRet.and(temp);
                                        } else {
                                            toRet = toRet.or(temp);
                                        }
                                    }
                                }
                                searchCriteria = toRet;
                            }
                        } else if (val instanceof JSONObject) {
                            JSONObject ob = (JSONObject) val;
                            Object id = ob.opt("id");
                            searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, id, comparator == 1000 ? 0 : comparator);
                        } else {
                            searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, val, (comparator == 1000) ? 0 : comparator);
                        }
                    } else {
                        searchCriteria = AbstractEntityHandler.this.getCriteriaForField(toSearch, searchCriteria, 8);
                    }
                }
                return searchCriteria;
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while getting criteria from rules.", e);
            }
            return searchCriteria;
        }

        /**
         * Nested BaseType arrays are flattened depth first and JSONObjects are replaced by their
         * "id"; for example, [[1, 2], {"id": 3}] becomes [1, 2, 3].
         */
        private Object[] getArrayFromJSONArray(BaseType[] arr, Field field, int comparator) {
            List toRet = new ArrayList();
            for (int i = 0; i < arr.length; i++) {
                Object val = arr[i].getValue();
                if (val instanceof BaseType[]) {
                    toRet.addAll(Arrays.asList(getArrayFromJSONArray((BaseType[]) val, field, comparator)));
                } else if (val instanceof JSONObject) {
                    JSONObject ob = (JSONObject) val;
                    toRet.add(ob.opt("id"));
                } else {
                    toRet.add(val);
                }
            }
            return toRet.toArray();
        }

        /**
         * A leading "old" or "new" segment is dropped, then a segment equal to the entity name;
         * for example, "new.request.status" on entity "request" resolves just "status".
         */
        private List<Field> getField(Variable v) throws Exception {
            String vname = v.getName();
            String xpaths[] = vname.split("\\.");
            int pos = 0;
            if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {   //NO I18N
                pos++;
            }
            if (xpaths[pos].equals(entity.getName())) {     //NO I18N
                pos++;
            }
            List<Field> fields = new ArrayList<Field>(1);
            parseFields(xpaths, pos, null, fields);
            return fields;
        }

        /**
         * The path is resolved recursively, and each resolved holder is appended on the way back,
         * so the list ends innermost first. Group and UDF holders are left out, and the top call
         * (holder null) adds nothing.
         */
        private void parseFields(String[] path, int pos, Field fieldHolder, List<Field> fields) throws Exception {
            Field toRet = null;
            if (path.length > pos) {
                String fieldName = path[pos];
                // Under a UDF holder the segment is a dynamic field, and its table is appended to
                // the query only when the holder belongs to this entity.
                if (fieldHolder != null && fieldHolder.isUDFFieldHolder()) {
                    toRet = UDFValueHandler.getDynamicField(fieldHolder, fieldName);
                    if (fieldHolder.getEntity().equals(entity)) {
                        UDFValueHandler.appendTableToQuery(query, fieldHolder, toRet, false);
                    }
                } else {
                    // Otherwise the name is looked up in the holder's referenced entity, or in
                    // this entity when there is no holder or the holder is not a reference. A join
                    // is added only for a non-reference field that is not reached through a
                    // reference.
                    toRet = EntityFields.getFieldByName(fieldHolder != null ? fieldHolder.getRefEntity() != null ? fieldHolder.getRefEntity() : entity : entity, fieldName);
                    if (toRet != null && toRet.getRefEntity() == null && (fieldHolder == null || fieldHolder.getRefEntity() == null)) {
                        addJoinToQuery(query,toRet);
                    }
                }
                pos++;
                parseFields(path, pos, toRet, fields);
            }
            if (fieldHolder != null && !fieldHolder.isGroupHolder() && !fieldHolder.isUDFFieldHolder()) {
                fields.add(fieldHolder);
            }
        }

        @Override
        public Expression getExpression(Criteria c) throws Exception {
            // Reverse direction: criteria become rule JSON without display values, then an
            // expression.
            return RuleParser.fromJSONObject(getCriteriaAsRuleObject(c, false));
        }
    }

    /**
     * Checks whether the current user as required privilege for this operation
     *
     * @param info       - AuthInfo
     * @param definedRoles
     * @param eob        - Entitybean of this instance (might be oldbean )
     * @return true if authorised else false
     * @throws Exception
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Skip flags in the policy (skipAuthorization, skipBasicValidation or import) bypass the
        // check, but only when ROLE_CHECK is not among the requested validations.
        if (!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport)) {
            return true;
        }
        // A trashed record denies a direct UPDATE unless the operation is restore_from_trash. As a
        // parent, it denies every child operation except GET. && binds tighter than ||, so these
        // are two separate clauses.
        if (isTrashedInstance(info.oldBean) && !info.childOperation && info.originalEntityOperation == EntityOperation.UPDATE
                && !"restore_from_trash".equals(info.operationName)
                || (isTrashedInstance(info.oldBean) && info.childOperation && apiRequest.operation != EntityOperation.GET)) {
            return false;
        }
        boolean isAuthenticated = false;
        // A null role list means no role restriction; otherwise membership in any single listed
        // role is enough.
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
        if (isAuthenticated) {
            // The parent check uses the AuthInfo's own parent info, or the request's navigation
            // when this is not a child operation. The parent is checked with parentOpertionToCheck
            // when set; otherwise ADD and DELETE on the child count as UPDATE on the parent, and
            // GET or UPDATE are kept.
            if (info.checkParent) {
                NavigationInfo navigationInfo = info.parentInfo != null ? info.parentInfo : !info.childOperation ? apiRequest.navigationInfo : null;
                if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
                    Entity parentEntity = navigationInfo.getParentEntity();
                    EntityOperation oper = info.originalEntityOperation;
                    if (info.parentOpertionToCheck != null) {
                        oper = info.parentOpertionToCheck;
                    } else {
                        if (oper == EntityOperation.ADD || oper == EntityOperation.DELETE) {
                            oper = EntityOperation.UPDATE;
                        }
                    }
                    // The parent is checked recursively with a null role list, so at parent level
                    // only its trash state and its own ancestors can deny.
                    AuthInfo authInfo = new AuthInfo(navigationInfo.getParentEntity(), oper, info.isFromLinks());
                    authInfo.childOperation = true;
                    authInfo.parentInfo = navigationInfo.getGrandParentInfo();
                    authInfo.referringField = info.referringField;
                    try {
                        // The parent bean comes from the child bean when possible, then from the
                        // navigation info, and finally from a temporary object built from the
                        // parent id.
                        EntityBeanObject parentBean = eob != null ? (EntityBeanObject) eob.getParentObject(parentEntity.getName()) : null;
                        if (parentBean == null && navigationInfo.getParentId() != null) {
                            parentBean = navigationInfo.getParentBean() != null ? navigationInfo.getParentBean() : EntityBeanUtil.getTempObject(parentEntity, navigationInfo.getParentId());
                        }
                        APIHandler ah = parentEntity.getHandlerInstance();
                        authInfo.oldBean = parentBean;
                        // A parent handler that is not an AbstractEntityHandler leaves the result
                        // true; any exception during the parent check denies access.
                        if (ah instanceof AbstractEntityHandler) {
                            isAuthenticated = ((AbstractEntityHandler) ah).isAuthorized(authInfo, null, parentBean, apiRequest);
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Error while checking is authorized", ex);
                        return false;
                    }
                }
            }
        }
        return isAuthenticated;
    }

    /**
     * Returns object of SelectQuery with list view table information
     *
     * @return SelectQuery
     * @throws Exception
     */
    @Deprecated
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        // When the entity names a list-view personality, that personality defines the tables;
        // otherwise all list-view tables are used.
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        }
        List listViewTables = entity.getAllTablesForListView();
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    protected SelectQuery getSelectQueryWithRequiredFields(List<Field> fields) throws Exception {
        SelectQuery query = null;
        try {
            // A null or empty field list selects every list-view table. Any failure is logged and
            // rethrown as SDPAPIException(4004), so callers see only the API error.
            if (fields == null || fields.isEmpty()) {
                query = DynamicTableJoinUtil.getSelectQueryWithRequiredTables(entity, entity.getAllTablesForListView());
            } else {
                query = DynamicTableJoinUtil.getSelectQueryWithRequiredFields(entity, fields);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while get dynamic select query", e);
            throw new SDPAPIException(4004);
        }
        return query;
    }

    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        // The default ignores all arguments and uses the list-view query.
        return getSelectQueryWithoutSelectColumns();
    }


    /**
     * to get criteria for in Active field
     *
     * @param deleted
     * @return criteria on the inactive field
     * @throws Exception
     */
    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
        // Matches records whose inactive column differs from the configured deleted value; for
        // example, if the deleted value is true, rows with false match.
        return new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), !APIFrameworkUtil.getDeletedFieldColumnValue(deleted), 0);
    }

    /**
     * Builds the filter for values a reference field may take. It ANDs or merges an inactive
     * filter, criteria identifying the submitted records, or the current DB values, and any
     * criteria attached to a dynamic referring field.
     */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria crit1 = null;
        boolean allowInactiveValue = false;

        if (referringField != null && referringField.allowInactiveValue()) {
            allowInactiveValue = true;
        }

        Field deleted = APIFrameworkUtil.getInactiveField(entity);
        // The inactive filter is skipped for imports, for fields allowing inactive values, when
        // the input asks to include inactive values, or when the entity has no inactive field.
        // With a null request the short-circuit also skips it, so apiRequest.inputData is never
        // read.
        if ((apiRequest != null && !apiRequest.requestPolicy.isImport) && !allowInactiveValue && !apiRequest.inputData.isIncludeInactiveValueEnabled() && deleted != null) {
            crit1 = getInActiveFieldCriteria(deleted);
        }
        if (thisEntityData != null && thisEntityData.length() > 0) {
            Criteria crit = null;
            int len = thisEntityData.length();
            List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
            boolean combinedUnique = false;
            // Without single unique fields, the entity's combined unique fields are used, and
            // every present one is then required, not just the first.
            if (uniqueFields == null || uniqueFields.size() == 0) {
                if (entity.getCombinedUniqueFields() != null) {
                    uniqueFields = entity.getCombinedUniqueFields();
                    combinedUnique = true;
                }
            }
            // Each submitted record is identified by id when it has one, otherwise by its unique
            // fields. Each record's criteria is folded into crit with mergeCriteria(…, false),
            // while the final merge with the inactive filter uses the two-argument form.
            for (int i = 0; i < len; i++) {
                Field identifierField = EntityFields.getIdentifierField(entity);
                EntityBeanObject thisBean = (EntityBeanObject) thisEntityData.getJSONObject(i);
                Long thisEntityId = thisBean.getId();
                if (thisEntityId != null) {
                    Criteria tmpCrit = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), thisEntityId, 0);
                    crit = APIFrameworkUtil.mergeCriteria(crit, tmpCrit, false);
                } else if (uniqueFields != null) {
                    EntityBeanObject input = null;
                    if (apiRequest != null && apiRequest.inputData != null) {
                        input = apiRequest.inputData.getCurrentBeanObject();
                    }
                    Criteria tmpCrit1 = null;
                    for (Field field : uniqueFields) {
                        if (thisBean.has(field)) {
                            Criteria tmpCrit = null;
                            Object obj = thisBean.opt(field);
                            // A non-null reference value is delegated to the referenced entity's
                            // handler, which needs an "id". An explicit JSON null matches a null
                            // column, and any other value matches with comparator 0.
                            if (!JSONObject.NULL.equals(obj) && field.getRefEntity() != null) {
                                AbstractEntityHandler refEntityHandler = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
                                tmpCrit = refEntityHandler.getRefEntityCriteriaForAllowedValues((JSONObject) obj, field, referringField);
                            } else if (JSONObject.NULL.equals(obj)) {
                                tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, 0);
                            } else {
                                tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), obj, 0, false);
                            }
                            tmpCrit1 = APIFrameworkUtil.mergeCriteria(tmpCrit1, tmpCrit);
                            if (!combinedUnique) {
                                break;
                            }
                        } else if (combinedUnique && field.getRefEntity() != null && input != null) {
                            JSONObject fieldJSON = input.optJSONObject(field.getName());
                            AbstractEntityHandler refEntityHandler = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
                            Criteria tmpCrit = refEntityHandler.getRefEntityCriteriaForAllowedValues(fieldJSON, field, referringField);
                            tmpCrit1 = APIFrameworkUtil.mergeCriteria(tmpCrit1, tmpCrit);
                        }
                    }
                    crit = APIFrameworkUtil.mergeCriteria(crit, tmpCrit1, false);
                }
            }
            crit1 = APIFrameworkUtil.mergeCriteria(crit1, crit);
        } else if (deleted != null && null != currentValueInDB && 0 != currentValueInDB.size()) {
            Field identifierField = EntityFields.getIdentifierField(entity);
            Criteria crit2 = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB.toArray(), 8);
            crit1 = APIFrameworkUtil.mergeCriteria(crit1, crit2, false);
        }

        // A dynamic referring field's own criteria is always merged in last.
        if (referringField != null && referringField.isDynamicField() && ((DynamicField) referringField).getCriteria() != null) {
            crit1 = APIFrameworkUtil.mergeCriteria(crit1, ((DynamicField) referringField).getCriteria());
        }

        return crit1;
    }

    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
        // Rejects a missing object, JSON null, or a missing or null "id" with
        // SDPAPIException(4012) naming the field; otherwise it matches that field's column against
        // the id.
        if (input == null || input == JSONObject.NULL || input.opt("id") == null || input.opt("id") == JSONObject.NULL) {  //NO i18N
            throw new SDPAPIException(4012, refEntityField.getName());
        }
        return new Criteria(Column.getColumn(refEntityField.getTableName(), refEntityField.getColumnName()), input.opt("id"), 0);

    }

    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        // In org.json, JSONObject.NULL.equals is true for both JSON null and Java null, so either
        // one yields a null array and the branch that matches current DB values.
        JSONArray thisEntityData = !JSONObject.NULL.equals(thisEntityJSON) ? new JSONArray().put(thisEntityJSON) : null;
        if (currentValueInDB == null) {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, new ArrayList<Long>(), apiRequest);
        } else {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, new ArrayList<Long>(Arrays.asList(currentValueInDB)), apiRequest);
        }
    }

    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info) {
    }

    /**
     * Without navigation, the first path token is preferred when the entity declares paths and a
     * request is in context; otherwise the entity's plural name is used. Under navigation, the
     * reference field's name is the plural. getAllowedValues reads the list response under this
     * key.
     */
    protected String getPluralName(NavigationInfo navigationInfo) {
        if (navigationInfo == null) {
            if (entity.getPaths() != null && APIContext.getAPIRequest() != null) {
                String pathStr = APIContext.getAPIRequest().firstTokenInPath;
                if (pathStr != null) {
                    return pathStr;
                }
            }
            return entity.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Needs a request in APIContext, because its navigation info is read. A missing list info is
     * created as new ListInfo(1, 100), and missing required fields default to
     * getFieldsForAllowedValues. Every row of the list response is copied into a plain map before
     * appendAllowedValues may add more. Any failure is logged and rethrown as
     * SDPAPIException(4004).
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        String[] fields = getFieldsForAllowedValues();
        AllowedValues allowedValuesList = null;
        APIRequest request = APIContext.getAPIRequest();
        try {
            if (listInfo == null) {
                listInfo = new ListInfo(1, 100);
            }
            if (listInfo.getRequiredFields() == null) {
                listInfo.setFieldsRequired(Arrays.asList(fields));
            }
            listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
            ListResponse listResponse = getList(listInfo, request);
            JSONObject resp = listResponse.getResultJSON(EntityOperation.GET);
            String respName = getPluralName(request.navigationInfo);
            if (resp.has(respName)) {
                JSONArray values = resp.getJSONArray(respName);
                for (int i = 0; i < values.length(); i++) {
                    HashMap<String, Object> valueMap = new HashMap<>();
                    JSONObject valueObj = values.optJSONObject(i);
                    Iterator<String> keys = valueObj.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        valueMap.put(key, valueObj.opt(key));
                    }
                    allowedValuesList.add(valueMap);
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
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        // The cast to Object selects the other overload; without it, the Long argument would
        // resolve to this same method and recurse endlessly.
        return getAllowedValues(referringEntity, referringField, referringEntityId, params, (Object) currentValueInDB, listInfo);
    }

    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
        // Structured search inputs take precedence; the search rule is used only when there are
        // none.
        if (searchInputs != null) {
            toRet = getSearchCriteriaFromSearchInputs(searchInputs, input.isSearchCondDefault(), sq);
        } else if (input.getSearchRule() != null) {
            toRet = getCriteria(input.getSearchRule(), sq);
        }
        return toRet;
    }

    /**
     * Collects the top level fields referred in the given expression
     *
     * @param expression
     * @param fields
     */
    protected void extractFieldsFromExpression(Expression expression, List<Field> fields) {
        // Walks the operator tree: a conditional right operand is handled at this level, while any
        // other right operand and every left operand are visited recursively. Only the segment
        // before the first dot names the field, so "site.name" collects "site". Each field is
        // added once, and the conditional's left operand must be a Variable.
        ConditionalOperator conditionalOperator = null;
        if (expression instanceof LogicalOperator) {
            LogicalOperator logicalOperator = (LogicalOperator) expression;
            if (logicalOperator.getRightOperand() instanceof ConditionalOperator) {
                conditionalOperator = (ConditionalOperator) logicalOperator.getRightOperand();
            } else {
                extractFieldsFromExpression(logicalOperator.getRightOperand(), fields);
            }
            extractFieldsFromExpression(logicalOperator.getLeftOperand(), fields);
        } else if (expression instanceof ConditionalOperator) {
            conditionalOperator = (ConditionalOperator) expression;
        }
        if (conditionalOperator != null) {
            Variable v = (Variable) conditionalOperator.getLeftOperand();
            String name = v.getName();
            Field field;
            if (name.contains(".")) {
                field = entity.getFieldByName(name.substring(0, name.indexOf('.')));
            } else {
                field = entity.getFieldByName(name);
            }
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
    }

    /**
     * QueryConstructor works on table names, so the selected tables are reduced to their names
     * first.
     */
    protected static ForeignKeyDefinition getSuitableFK(List<Table> selTableList, String tableName) throws DataAccessException {
        List<String> tableList = new ArrayList<>(selTableList.size());
        for (Table table : selTableList) {
            tableList.add(table.getTableName());
        }
        return QueryConstructor.getSuitableFK(tableList, tableName);
    }

    protected Criteria getSearchCriteriaFromSearchInputs(List<ListInfo.SearchInput> searchInputs, boolean isSearchCondDefault, SelectQuery sq) throws Exception {
        Criteria toRet = null;
        // Each input is routed by field kind: unknown names go to getCriteriaForNonField (null
        // skips them), UDF holders to getCriteriaForUDFField, plain non-reference fields to a
        // direct column match, and the rest to getSearchCriteriaForRefEntity. Results are ANDed
        // when isSearchCondDefault is true, otherwise ORed.
        for (ListInfo.SearchInput searchInput : searchInputs) {
            String fieldName = searchInput.getFieldName();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            Entity refEntity = null;
            if (field != null) {
                refEntity = field.getRefEntity();
            }
            Criteria crit;
            if (field == null) {
                crit = getCriteriaForNonField(searchInput);
                if (crit == null) {
                    continue;
                }
            } else if (field.isUDFFieldHolder()) {
                crit = getCriteriaForUDFField(field, searchInput, sq);
            } else if (searchInput.getRefEntitySearch() == null && refEntity == null) {
                String fieldValue = searchInput.getFieldValue();
                Column scol = getColumn(fieldName, sq);
                fieldValue = validateAndTransformSearchString(fieldValue.toString(), field);
                crit = getCriteria(field, scol, fieldValue);
            } else {
                crit = getSearchCriteriaForRefEntity(field, refEntity, searchInput);
            }
            toRet = toRet == null ? crit : isSearchCondDefault ? toRet.and(crit) : toRet.or(crit);
        }
        return toRet;
    }

    protected Criteria getCriteriaForNonField(ListInfo.SearchInput searchInput) throws Exception {
        return null;
    }

    protected Criteria getCriteriaForUDFField(Field originalField, ListInfo.SearchInput searchInput, SelectQuery sq) throws Exception {
        Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(originalField);
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        // Every key is a dynamic field name, or a dotted "reference.attribute" pair for a dynamic
        // reference field. All resulting criteria are ANDed, and unknown plain names are ignored.
        Iterator<String> keys = refEntityJson.keys();
        Criteria crit = null;
        while (keys.hasNext()) {
            String udfFieldName = keys.next();
            String udfFieldValue = null;
            // A JSON null value is kept as Java null and skips string validation, so the criteria
            // compares against null.
            if (!refEntityJson.isNull(udfFieldName)) {
                udfFieldValue = refEntityJson.optString(udfFieldName);
            }
            Field udfField = dynamicFields.get(udfFieldName);
            if (udfField != null) {
                UDFValueHandler.appendTableToQuery(sq, originalField, udfField, false);
                if (udfFieldValue != null) {
                    udfFieldValue = validateAndTransformSearchString(udfFieldValue, udfField);
                }
                Column udfColumn = Column.getColumn(udfField.getTableName(), udfField.getColumnName(), udfField.getName());
                Criteria udfCrit;
                // Columns stored as strings use comparator 12 and the others use 0, as
                // getCriteria(Field, Column, Object) does.
                if (udfField.isStringInDB()) {
                    udfCrit = new Criteria(udfColumn, udfFieldValue, 12, false);
                } else {
                    udfCrit = new Criteria(udfColumn, udfFieldValue, 0, false);
                }
                crit = crit == null ? udfCrit : crit.and(udfCrit);
            } else {
                // a dotted name searches on an attribute of the entity referred by the udf field
                int dotIndex = udfFieldName.indexOf('.');
                if (dotIndex != -1) {
                    String refEntityName = udfFieldName.substring(0, dotIndex);
                    String refEntityAttr = udfFieldName.substring(dotIndex + 1);
                    JSONObject subRefEntityJson = new JSONObject().put(refEntityAttr, udfFieldValue);
                    ListInfo.SearchInput refSearchInput = new ListInfo.SearchInput(refEntityName, subRefEntityJson);
                    Field refField = dynamicFields.get(refEntityName);
                    if (refField != null) {
                        UDFValueHandler.appendTableToQuery(sq, originalField, refField, false);
                        Criteria refCrit = getSearchCriteriaForRefEntity(refField, refField.getRefEntity(), refSearchInput);
                        crit = crit == null ? refCrit : crit.and(refCrit);
                    }
                }
            }
        }
        return crit;
    }

    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        // No search object means "no reference set": the referencing column is compared with null.
        if (refEntityJson == null || refEntityJson == JSONObject.NULL) {
            Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
            return new Criteria(column, null, 0);
        }
        Criteria crit = null;
        Iterator<String> keys = refEntityJson.keys();
        Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
        while (keys.hasNext()) {
            Criteria tmpcrit = null;
            String refEntityFieldName = keys.next();
            String value = null;
            if (!refEntityJson.isNull(refEntityFieldName)) {
                value = refEntityJson.optString(refEntityFieldName);
            }
            // A key equal to the referenced entity's identifier name compares the referencing
            // column directly; any other known field becomes a subquery of matching referenced
            // ids. Unknown keys are skipped, and all keys are ANDed.
            if (refEntityFieldName.equals(refEntityIdField.getName())) {
                Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
                tmpcrit = new Criteria(column, value, 0);
            } else {
                Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
                if (field == null) {
                    continue;
                }
                // sub query selecting the ids of the referred entity matching the value
                Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
                query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
                Criteria subCrit = null;
                value = validateAndTransformSearchString(value.toString(), field);
                if (field.isStringInDB()) {
                    subCrit = new Criteria(col, value, 12, false);
                } else {
                    subCrit = new Criteria(col, value, 0);
                }
                query.setCriteria(subCrit);
                // When the matched field lives in another table than the id, that table is joined
                // in using every foreign key between the two tables. The join direction follows
                // which table is the master.
                if (!refEntityIdField.getTableName().equals(field.getTableName())) {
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
                // The referencing column is then compared with comparator 8 against the subquery;
                // for example, {"name": "x"} on field "site" keeps rows whose site id is among the
                // ids of sites named "x".
                DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
                tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
            }
            crit = crit == null ? tmpcrit : crit.and(tmpcrit);
        }
        return crit;
    }

    protected Criteria getSearchCriteriaFromSearchExpressions(List<Expression> searchExpressions, boolean isAndComparsion, SelectQuery sq) throws Exception {
        // Expressions are combined left to right with AND or OR per isAndComparsion, and the
        // single rule is converted like any other rule, including its joins.
        if (searchExpressions == null) {
            return null;
        }
        Expression expression = null;
        for (Expression expr : searchExpressions) {
            expression = expression == null ? expr : RuleParser.combine(expression, expr, isAndComparsion);
        }
        Rule rule = new Rule.Builder().withExpression(expression).build();
        return getCriteria(rule, sq);
    }

    /**
     * Returns null for fields without a table. The alias is the field's absolute name, extended
     * for reference fields with "#" and the identifier name of the field's own entity; for
     * example, "site#id".
     */
    protected Column getColumn(Field field) {
        Column column = null;
        if (field.getTableName() != null) {
            String absoluteName = EntityFields.getAbsoluteName(field);
            if (field.getRefEntity() != null) {
                absoluteName = absoluteName + "#" + field.getEntity().getIdentifierField().getName();
            }
            column = Column.getColumn(field.getTableName(), field.getColumnName(), absoluteName);
        }
        return column;
    }

    /**
     * Only the first dotted segment must be an entity field. For a group holder, the second
     * segment is looked up again in the entity's field map. For a UDF holder, it is a dynamic
     * field whose table is joined. Any other holder yields its own column. Anything unresolved
     * throws SDPAPIException(4001) with the given name.
     */
    protected Column getColumn(String apiFieldName, SelectQuery query) throws Exception {
        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        String[] fNames = apiFieldName.split("\\.");
        if (fieldMap.containsKey(fNames[0])) {
            Field field = fieldMap.get(fNames[0]);
            if (fNames.length > 1) {
                if (field.isGroupHolder()) {
                    field = fieldMap.get(fNames[1]);
                } else if (field.isUDFFieldHolder()) {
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
     * String-stored columns use comparator 12 with the extra false flag, and all others use
     * comparator 0.
     */
    protected Criteria getCriteria(Field field, Column col, Object val) {
        if (field.isStringInDB()) {
            return new Criteria(col, val, 12, false);
        }
        return new Criteria(col, val, 0);
    }

    /**
     * Allowed values always carry id and name, plus the inactive field when the entity has one, so
     * callers can tell active from inactive choices.
     */
    protected String[] getFieldsForAllowedValues() {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if (deletedField != null) {
            return new String[]{"id", "name", deletedField.getName()};
        }
        return new String[]{"id", "name"};
    }

    /**
     * Sorting by a referenced record's field joins the referenced entity's tables into the main
     * query. Each alias is prefixed with the reference field's name; for example, base table T
     * becomes "site_T". The referenced handler must be an AbstractEntityHandler.
     */
    public SortColumn getSortColumnForRefField(Field refField, String sortFieldName, SelectQuery query, boolean isAscending) throws Exception {
        Entity refEntity = refField.getRefEntity();
        SelectQuery refEntityQuery = ((AbstractEntityHandler) refEntity.getHandlerInstance()).getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        SortColumn sortColumn = ((AbstractEntityHandler) refEntity.getHandlerInstance()).getSortColumn(sortFieldName, isAscending, refEntityQuery);
        List<Join> toBeAddedJoins = refEntityQuery.getJoins();
        String firstTable = refEntityQuery.getTableList().get(0).getTableName();
        String refAlias = refField.getName() + "_" + firstTable;
        String columnName = refEntity.getIdentifierField().getColumnName(); //here we are always adding join on primary key columns.
        Table refBaseTable = Table.getTable(firstTable, refAlias);
        // The main query's reference column is joined to the referenced base table's identifier
        // column. The contains checks keep a second sort on the same reference from adding the
        // joins twice.
        Join j = new Join(Table.getTable(refField.getTableName()), refBaseTable, new String[]{refField.getColumnName()}, new String[]{columnName}, 1);
        if (!query.getJoins().contains(j)) {
            query.addJoin(j);
        }
        for (Join join : toBeAddedJoins) {
            String baseTable = refField.getName() + "_" + join.getBaseTableAlias();
            String referenceTable = refField.getName() + "_" + join.getReferencedTableAlias();
            j = new Join(Table.getTable(join.getBaseTableName(), baseTable), Table.getTable(join.getReferencedTableName(), referenceTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), 1);
            if (!query.getJoins().contains(j)) {
                query.addJoin(j);
            }
        }
        Column originalColumn = sortColumn.getColumn();
        // The referenced handler's sort column names the unprefixed alias, so it is rebuilt
        // against the prefixed alias used in the main query.
        String tableName = refField.getName() + "_" + originalColumn.getTableAlias();
        sortColumn = new SortColumn(Column.getColumn(tableName, originalColumn.getColumnName()), isAscending);
        return sortColumn;
    }

    protected SortColumn getSortColumn(String fieldName, boolean isAscending, SelectQuery query) throws Exception {
        SortColumn sortCol = null;
        // For a dotted name under a UDF holder, the holder's table is joined and the dynamic field
        // becomes the holder. Under a group, the grouped field becomes the holder. Any remaining
        // dotted tail is kept as the field name for reference sorting. A name that resolves to no
        // field returns null.
        int dotIndex = fieldName.indexOf('.');
        Field holder = EntityFields.getFieldByName(entity, fieldName.split("\\.")[0]);
        if (dotIndex != -1) {
            fieldName = fieldName.substring(dotIndex + 1);
            if (holder.isUDFFieldHolder()) {
                UDFValueHandler.appendTableToQuery(query, holder, false);
                holder = UDFValueHandler.getDynamicField(holder, fieldName.split("\\.")[0]);
                if (fieldName.contains(".")) {
                    fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                }
            } else if (holder.isGroupHolder()) {
                holder = EntityFields.getFieldFromGroup(entity, holder, fieldName.split("\\.")[0]);
                if (fieldName.contains(".")) {
                    fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                }

            }
        } else {
            holder = EntityFields.getFieldByName(entity, fieldName);
        }
        if (holder == null) {
            return null;
        }
        // Non-dynamic fields need their dynamic table joined when the entity has a table relation.
        if (!holder.isDynamicField() && EntityMetaDataHolder.getEntityTableRelation(entity) != null) {
            DynamicTableJoinUtil.addJoinToSelectQuery(query, entity, Collections.singletonList(holder));
        }
        // Only a dotted path into a reference sorts by the referenced record's field, recursing
        // for deeper paths. Otherwise the holder's own column is used.
        if (holder.getRefEntity() != null && dotIndex != -1) {
            sortCol = getSortColumnForRefField(holder, fieldName, query, isAscending);
        } else {

            Column col = Column.getColumn(holder.getTableName(), holder.getColumnName(), holder.getName());
            sortCol = new SortColumn(col, isAscending);
        }
        if (sortCol != null) {
            sortCol.setAscending(isAscending);
        }


        return sortCol;
    }

    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // A single sort field wins over the sort_fields array, which wins over the allowed-values
        // default. In the array, a missing order means ascending, and any order other than "asc"
        // (case-insensitive) means descending.
        String sortField = input.getSortField();
        JSONArray sortFields = input.getSortFields();
        List<SortColumn> sortColList = new LinkedList<>();
        Field field;
        if (sortField != null) {
            sortColList.add(getSortColumn(sortField, input.isAscending(), query));
            input.setAscending(input.isAscending());
        } else if (sortFields != null && sortFields.length() > 0) {
            for (int i = 0; i < sortFields.length(); i++) {
                JSONObject sortFieldJSON = sortFields.getJSONObject(i);
                String fieldName = sortFieldJSON.getString("field");
                String order = sortFieldJSON.optString("order");
                if (order == null || order.equals("")) {
                    order = "asc";
                }
                sortColList.add(getSortColumn(fieldName, "asc".equalsIgnoreCase(order), query));
            }
        } else if (input.getAllowedValuesInfo() != null) {
            // Allowed-value lists sort by the entity's default sort field or its "name" field
            // unless that is a dummy column. Internal fields are sorted on without being recorded
            // on the ListInfo.
            field = entity.getDefaultSortField() != null ? entity.getDefaultSortField() : EntityFields.getFieldByName(entity, "name");
            if (field != null && !field.isDummyColumn()) {
                if (!field.isInternal()) {
                    input.setSortField(field.getName());
                    input.setAscending(input.isAscending());
                }
                sortColList.add(getSortColumn(field.getName(), input.isAscending(), query));
            }

        }

        query.addSortColumns(sortColList);


    }

    /**
     * Asking for one extra row reveals whether a next page exists; for example, a start index of 1
     * with 10 rows gives Range(1, 11).
     */
    protected Range getRange(ListInfo input, boolean oneExtraRow) {
        int from = input.getStartIndex();
        int limit = input.getRowCount();
        if (oneExtraRow) {
            limit++;  //adding for getting one extra record for checking next_link
        }
        return new Range(from, limit);
    }

    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {

    }

    /**
     * Counts distinct on nothing special: it counts the identifier column of this entity through
     * the overload below.
     */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        Field idField = EntityFields.getIdentifierField(entity);
        Column pkcol = Column.getColumn(idField.getTableName(), idField.getColumnName());
        return getTotalCount(sq, pkcol);
    }

    /**
     * Changes the given query in place by removing its select and sort columns and its range and
     * selecting the count instead, so callers must not reuse it for the row fetch. Failures are
     * logged and rethrown as SDPAPIException(4004).
     */
    protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException {
        List<Column> cols = sq.getSelectColumns();
        for (Column column : cols) { //remove select columns
            sq.removeSelectColumn(column);
        }
        List<SortColumn> sortCols = sq.getSortColumns();
        for (SortColumn sortCol : sortCols) { //remove sort columns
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

    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        return info;
    }

    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView) throws Exception {
        return getLinks(eid, apiRequest, eob, forListView, null);
    }

    /** Check whether a particular entity is editable or not for the given operation.
     * @param eob
     * @param operation
     * @return <code>true</code>if Entity is Editable and <code>false</code> if it is read-only
     * @throws Exception
     */
    protected boolean checkWriteProtection(EntityBeanObject eob, EntityOperation operation) throws Exception {
        // Returns true when the record may be written. When rules exist for the operation's HTTP
        // method, they are ANDed and the record is protected only if every rule holds, with
        // evaluation stopping at the first false. The JSON criteria below are used only when there
        // are no such rules.
        List<Rule> writeProtectRules = entity.getWriteProtectRules(operation.getHttpMethod());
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
                    // Only entries with a "field" key are conditions, and only those whose
                    // "operation" maps to the current operation apply. The value is converted to
                    // the field's type, and a null value becomes JSON null.
                    if (critobj.has("field")) { //Corresponds to JSONObject which doesn't represent an operator
                        Object value = critobj.get("value");
                        String fieldName = critobj.getString("field");
                        String operator = critobj.getString("operator");
                        String operationName = critobj.optString("operation");
                        //Ensure that the value in JSON for Criteria is for the current operation. In other words,
                        //value in JSON is for a particular operation and not for all.
                        if (operation == EntityOperation.getOperationForMethod(operationName)) {
                            Field field = EntityFields.getFieldByName(entity, fieldName);
                            //If the criteria value is string, we need to convert it into the datatype.
                            if (field.getType() != null) {
                                value = FieldTypes.valueOf(field, value);
                            }
                            if (value == null) {
                                value = JSONObject.NULL;
                            }
                            // A field the bean does not carry never protects the record. "=" or
                            // "==" protects on an equal value and "!=" on a differing one; any
                            // other operator is ignored.
                            if (eob != null && eob.opt(fieldName) != null) {
                                if (operator.equals("=") || operator.equals("==")) {  //NO I18N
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
     * An attachment "add" link drops the last path segment and appends "/_uploads"; for example,
     * "a/5/attachments" becomes "a/5/_uploads".
     */
    private String getPathForOpertion(String prefixPath, String operation) {
        if (operation.equals("add") && entity.getName().equals("attachment")) {
            return prefixPath.substring(0, prefixPath.lastIndexOf("/")) + "/_uploads";
        }
        return Operation.getPathForOpertion(prefixPath, operation);
    }

    /**
     * Only "edit" lists non-editable fields; every other operation, including "add" in getLinks,
     * gets an empty array.
     */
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

    protected JSONArray getNonEditableRecords() {
        return new JSONArray();
    }

    protected JSONArray getNonDeletableRecords() {
        return new JSONArray();
    }

    /**
     * With no field given, publishing defaults to true; for a field, it is the referenced entity's
     * or the field's sub-API published flag. A "constraints" entry (checked before "security") may
     * override it: an object through its publish_api key, or an array through the first element
     * whose constraint_name is publish_api.
     */
    private boolean isPublishApi(Field field, JSONObject oper) {
        boolean publishApi = false;

        if(field != null) {
            publishApi = ((field.getRefEntity().isAPIPublished())||(field.isSubAPIPublished()));
        }else {
            publishApi = true;
        }

        if(oper.has("constraints") || oper.has("security")) {
            Object obj = oper.has("constraints") ? oper.get("constraints") : oper.get("security");
            if(obj instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) obj;
                if(jsonObj.has("publish_api")) {
                    publishApi =((JSONObject) obj).getBoolean("publish_api");
                }
            } else {
                JSONArray constraintArray = (JSONArray)obj;

                if(constraintArray != null) {
                    int length = constraintArray.length();
                    for(int i=0; i < length; i++) {
                        JSONObject constraint = constraintArray.getJSONObject(i);
                        if("publish_api".equalsIgnoreCase(constraint.getString("constraint_name"))) {
                            publishApi = constraint.getBoolean("constraint_value");
                            break;
                        }
                    }
                }
            }

        }

        return publishApi;
    }

    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        List<String> excludeList = null;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // The path is built for this entity and record from the navigation chain, and a trailing
        // slash is removed so operation suffixes can be appended.
        String path = APIFrameworkUtil.constructPath(navigationInfo, entity, eid, new String(), new String(), true);
        if(path != null &&path.endsWith("/")){  //NO I18N
            path = path.substring(0,(path.length()-1));
        }
        JSONArray operations = entity.getOperations();
        JSONArray links = new JSONArray();
        // A record gets a self link and never get, get_list or add. A trashable record also hides
        // whichever of move_to_trash and restore_from_trash does not fit its trash state. A list
        // hides only get_list.
        if(eid != null){
            excludeList = new ArrayList<>(Arrays.asList("get","get_list","add"));
            links.put(apiRequest.er.getLinkAsObject("self", path, EntityOperation.GET.getHttpMethod()));
            if(isTrashable()) {
                if (isTrashedInstance(eob)) {
                    excludeList.add("move_to_trash");
                }
                else {
                    excludeList.add("restore_from_trash");
                }
            }
        }
        else {
            excludeList = Arrays.asList("get_list");
        }

        for (int i = 0; i < operations.length(); i++) {
            JSONObject oper = operations.getJSONObject(i);

            if (isPublishApi(null,oper) ) {
                String name = oper.getString("name").toLowerCase();  //No I18N
                String method = oper.has("method") ? oper.getString("method") : null;  //No I18N
                boolean without_id = oper.has("without_id") ? oper.getBoolean("without_id") : false; //NO i18N
                // add and get_list always count as operations without an id.
                if ("add".equals(name) || "get_list".equals(name)) {
                    without_id = true;
                }

                JSONArray roles = oper.optJSONArray("roles");
                oper.optBoolean("bulk");
                EntityOperation operation = APIFrameworkUtil.getEntityOperationForAction(name, method);
                AuthInfo authInfo = new AuthInfo(entity, operation, true);
                authInfo.operationName = name;
                authInfo.parentInfo = navigationInfo;
                authInfo.oldBean = eob;
                // The request's operation and current bean are overwritten for each candidate, so
                // that isAuthorized and authorizeOperation see that operation. These writes
                // persist after the call; handleOperation restores only the operation.
                apiRequest.operation = operation;
                apiRequest.inputData.setCurrentBeanObject(eob);
                // The id test keeps an operation only when without_id equals (eid == null):
                // record-level operations for a record, and collection-level ones for a list.
                if(!excludeList.contains(name) && (includeList == null || includeList.contains(name)) &&
                        ((!without_id || eid == null) && (eid != null || without_id))) {
                    if (!excludeLink(oper)) {
                        try {
                            // The link is added only when the role check passes, the record is not
                            // write protected, and authorizeOperation does not throw. An
                            // SDPAPIException(4002) from those checks is logged at FINER; any
                            // other failure is logged at SEVERE, and in both cases that link is
                            // skipped.
                            if (isAuthorized(authInfo, roles, eob, apiRequest) && checkWriteProtection(eob, operation)) {

                                ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(apiRequest);
                                JSONObject linkObj = apiRequest.er.getLinkAsObject(name, getPathForOpertion(path, name), operation.getHttpMethod());
				                // add and edit links carry non-editable fields. In list views,
				                // edit links carry non-editable records and delete links carry
				                // non-deletable records.
				                if("add".equals(name)) {
				                    linkObj.put("non_editable_fields", getNonEditableFields(eid, eob, name));
				                }
				                if("edit".equals(name)) {
				                    if(forListView) {
				                        linkObj.put("non_editable_records", getNonEditableRecords());
				                    } else {
				                        linkObj.put("non_editable_fields",getNonEditableFields(eid, eob, name));
				                    }
				                }
				                if("delete".equals(name)) {
				                    if(forListView) {
				                        linkObj.put("non_deletable_records", getNonDeletableRecords());
				                    }
				                }
                                links.put(linkObj);
                            }
                        } catch (SDPAPIException ex) {
                            if (ex.getErrorCode() == 4002) {
                                LOGGER.log(Level.FINER, "ignoring authorisation exception for links");
                            } else {
                                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }

                }
            }
        }
        // On a record detail, sub-entity links come from every field. With an include list, a
        // field is skipped unless its name is listed, and attachment references are also skipped
        // when "uploads" is listed.
        if (eid != null && !forListView) {

            List<Field> fields = EntityFields.getFields(entity);
            for (Field field : fields) {
                if (includeList != null && (!(includeList.contains(field.getName())) || (field.getRefEntity() != null && field.getRefEntity().getName().equals("attachment") && includeList.contains("uploads")))) { //we want to use uploads as a dummy fieldname for v3
                    continue;
                }
                // For a UDF holder, each dynamic field is offered first and then the holder
                // itself.
                if(field.isUDFFieldHolder()) {
                    Map<String, Field> udfFieldMap = UDFValueHandler.getDynamicFields(field);
                    for(Field udfField: udfFieldMap.values()) {
                        fillLinksForField(udfField, links, apiRequest, path, eid, eob);
                    }
                }
                fillLinksForField(field, links, apiRequest, path, eid, eob);
            }
        }
        addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);

        return links;
    }

    /**
     * Only standalone CRUD references whose handler is an AbstractEntityHandler produce links, and
     * only for their get_list and add operations. Authorization uses navigation info with this
     * entity as parent and eob as the parent bean, so the parent check needs no reload.
     */
    private void fillLinksForField(Field field, JSONArray links, APIRequest apiRequest, String path, Long eid, EntityBeanObject eob) {

        if (field.getRefEntity() != null && field.isStandaloneCRUD()) {
            try {
                APIHandler eh = field.getRefEntity().getHandlerInstance();
                if (eh instanceof AbstractEntityHandler) {
                    JSONArray operations = field.getRefEntity().getOperations();
                    for (int i = 0; i < operations.length(); i++) {
                        JSONObject oper = operations.getJSONObject(i);
                        String name = oper.getString("name").toLowerCase(); //No I18N
                        if (!isPublishApi(field,oper))  {
                            continue;
                        }
                        if (name.equals("get_list") || name.equals("add")) {  //NO I18N
                            String method = oper.has("method") ? oper.getString("method") : null;  //No I18N
                            JSONArray roles = oper.optJSONArray("roles");

                            EntityOperation operation = APIFrameworkUtil.getEntityOperationForAction(name, method);
                            AuthInfo authInfo = new AuthInfo(field.getRefEntity(), operation, true);
                            authInfo.operationName = name;
                            authInfo.isGetList = name.equals("get_list");
                            authInfo.parentInfo = new NavigationInfo(entity, eid, field, apiRequest.navigationInfo);
                            authInfo.parentInfo.setParentBean(eob);
                            apiRequest.operation = operation;
                            if (((AbstractEntityHandler) eh).isAuthorized(authInfo, roles, null, apiRequest)) {
                                // An attachment add link is named "uploads" with path path +
                                // "/_uploads". A non-attachment dynamic field inserts its holder's
                                // name, giving path + "/" + holder + "/" + field name. The
                                // operation suffix is then applied to that path.
                                boolean isAttachmentField =  (FieldType.ATTACHMENT.equals(field.getFieldType()) || "attachment".equals(field.getRefEntityName())) && "add".equals(name);  //NO i18N
                                String operationName = isAttachmentField ? "uploads": field.getName();  //NO I18N
                                String urlToken = operationName ;
                                String seperator = "/";
                                if (!isAttachmentField && field.isDynamicField()) {
                                    Field holder = ((DynamicField) field).getUdfHolder();
                                    urlToken = holder.getName() + seperator + urlToken;
                                }
                                seperator = seperator + (isAttachmentField ? "_" : "");
                                String spath = path + seperator + urlToken;
                                links.put(apiRequest.er.getLinkAsObject(operationName, getPathForOpertion(spath, name), operation.getHttpMethod()));
                            }
                        }
                    }
                }
            } catch (SDPAPIException ex) {
                if (ex.getErrorCode() == 4002) {
                    LOGGER.log(Level.FINER, "ignoring authorisation exception for links");
                } else {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }
    protected boolean excludeLink(JSONObject oper) {
        return false;
    }
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (apiRequest.convenienceOperationName.equals("_links")) {
            Long[] ids = null;
            // A bulk request takes its ids from the input; otherwise the single entity id is used,
            // and a null id yields list-level links.
            if (apiRequest.isBulkOperation()) {
                ids = apiRequest.inputData.getEntityIDs();
            } else if (apiRequest.convenienceOperationName.equals("_links")) {
                ids = new Long[]{apiRequest.inputData.getEntityId()};
            }

            EntityMessages messages = null;
            boolean isBulk = ids.length > 1;
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links", isBulk);
            if (isBulk) {
                er.setData(new JSONObject[0]);
            }

            JSONObject params = apiRequest.inputData.getInputJSON();
            NavigationInfo originalNavInfo = apiRequest.navigationInfo;
            List<String> includeList = null;
            // operations_required restricts the returned links to the named operations, with each
            // entry turned into a string.
            if (params != null && !params.isNull("operations_required")) {
                JSONArray opsRequired = params.optJSONArray("operations_required");  //NO i18N
                includeList = new ArrayList<>();
                int len = opsRequired.length();
                for (int i = 0; i < len; i++) {
                    includeList.add(String.valueOf(opsRequired.get(i)));
                }
            }
            // Each id is handled on its own. A failure records a message, returns an empty links
            // array for that id, and does not stop the others. The original operation is restored
            // in finally because getLinks overwrites it.
            for (Long entityID : ids) {
                JSONObject data = new JSONObject();
                EntityOperation originalOperation = apiRequest.operation;

                try {
                    EntityBeanObject ebo = null;
                    messages = new EntityMessages();
                    if (entityID != null) {
                        ebo = EntityBeanUtil.getTempObject(apiRequest.entity, entityID);
                        ebo.setFillHtmlFields(false);
                        messages.setEntityID(entityID);
                        data.put("id", String.valueOf(entityID)); //NO I18N
                    }


                    // Navigation may be adjusted per record, but always starting from the
                    // request's original navigation, not from the previous record's.
                    apiRequest.navigationInfo = modifyNavigationInfo(entityID, originalNavInfo);
                    AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);

                    // The caller must be allowed the _links operation itself before any link is
                    // computed; otherwise SDPAPIException(4002) is recorded for that id.
                    if (!isAuthorized(authInfo, null, ebo, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }

                    JSONArray links = null;
                    if (entityID != null) {
                        links = getLinks(entityID, apiRequest, ebo, false, includeList);
                    } else {
                        links = getLinks(null, apiRequest, null, true, includeList);
                    }

                    // A record's links are wrapped as {"id", "links"}. List-level links are
                    // returned as an array of the link objects themselves.
                    if (links != null && entityID != null) {
                        data.put("links", links);
                        er.setData(data);
                    } else if (links != null) {
                        int len = links.length();

                        JSONObject[] objArr = new JSONObject[len];
                        for (int i = 0; i < len; i++) {
                            objArr[i] = links.getJSONObject(i);
                        }
                        er.setData(objArr);
                    }
                } catch (Exception apiex) {
                    messages.addFailure(apiex);
                    JSONArray emptyLinksArray = new JSONArray();
                    data.put("links", emptyLinksArray);
                    er.setData(data);
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                } finally {
                    er.addMessages(messages);
                    apiRequest.operation = originalOperation;
                }
            }

            return new APIResult(er);
        }

        throw new SDPAPIException(4007);
    }

    /**
     * to check the if list of ID are valid or not like there are entity record exist or not
     *
     * @param ids - Array of entity record ids
     * @return - to check ids exist or not
     */
    public abstract boolean isValidEntity(Long[] ids) throws Exception;


    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {

        // If field type is number and input value length greater than max number value or string is not numeric
        // we will throw exception with error code F_4001
        boolean isNumeric = NumberUtils.isNumber(value);
        // long, sequence_number and int fields need a numeric value of at most 19 characters, else
        // SDPAPIException(4001) with the field name. NumberUtils.isNumber also accepts forms such
        // as hex and scientific notation.
        if(field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number")||field.getType().equals("int")) && (value.length() > 19 || !isNumeric)) {
            throw new SDPAPIException(4001, field.getName());
        }
        // Non-numeric text has "*" and "?" escaped with a backslash; for example, "a*b" becomes
        // "a\*b".
        if(!isNumeric) {
            final String wildCardsToEscape = "*?";
            for(char escapeChar: wildCardsToEscape.toCharArray()) {
                if(value.contains(String.valueOf(escapeChar))) {
                    value = value.replaceAll("\\"+escapeChar, "\\\\"+escapeChar);
                }
            }
        }
        return value;
    }

    /**
     * The default reports 0 for any field; subclasses may return the stored maximum.
     */
    public long getMaxSequenceValueInDB( Field field){
        return 0;
    }


    /**
     * getLinks uses this to decide which trash link to hide.
     */
    protected abstract boolean isTrashable();

    /**
     * isAuthorized passes the old bean, which may be null, and getLinks passes the record bean.
     */
    protected abstract boolean isTrashedInstance(EntityBeanObject eob);

    protected abstract void moveToTrash(APIRequest apiRequest);

    protected abstract void restoreFromTrash(APIRequest apiRequest);

    protected abstract Criteria getCriteriaForTrashEntities(boolean isTrash);

    protected void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        // Only non-dynamic fields are joined, and only when the entity allows dynamic table joins.
        if(!field.isDynamicField() && APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            DynamicTableJoinUtil.addJoinToSelectQuery(selectQuery, entity, Collections.singletonList(field));
        }
    }

    /**
     * The field that names a record of the entity: its "name" field, else its first unique field (a
     * setting's key). Handlers of entities that are named otherwise (connectors by their id, module
     * relationships by their plural name) override it.
     */
    public Field getPrimaryField(Entity entity) {
        // Uses the entity given, not this handler's entity. The "name" field wins; otherwise the
        // first unique field is used, and null is returned when neither exists.
        Field name = EntityFields.getFieldByName(entity, "name");
        List<Field> unique = name == null ? EntityFields.getUniqueFields(entity) : null;
        return unique != null && !unique.isEmpty() ? unique.get(0) : name;
    }
}
