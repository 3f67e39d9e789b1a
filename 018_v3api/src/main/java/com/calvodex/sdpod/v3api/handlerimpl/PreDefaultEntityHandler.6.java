package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    protected Map<String, String> historyColumns = new HashMap();

    /**
     * Propagates a child operation to the parent's history, either as a history
     * entity of the parent or through the parent handler's child history methods.
     *
     * @param historyDiffValues - changed fields in the given child object
     * @param partialObj - additional fields identifying the child entity, shown in the parent
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Runs only when there is a parent and it wants both its own history and history of
        // sub-entities.
        if (info != null && info.getParentEntity() != null) {
            if (info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
                Entity parentEntity = info.getParentEntity();
                // If the parent's history is modelled as a field, the entry is written as a record
                // of that field's entity; otherwise the parent handler records it through its
                // child history methods.
                Field parentHistoryField = EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
                if (parentHistoryField != null) {
                    // The operation is prefixed with the child entity name, so a child entity
                    // "task" doing "add" is logged on the parent as "task_add".
                    EntityBeanObject histBean = getHistoryBean(parentHistoryField, entity.getName() + "_" + operation, APIContext.getLoggedInUserId(), desc, null, null, childDO, partialObj, entityIDMap, historyDiffValues);
                    InputData inputData = new InputData(histBean, parentHistoryField.getRefEntity(), null);
                    NavigationInfo navInfo = new NavigationInfo(parentEntity, info.getParentId(), parentHistoryField, null);
                    handleHistoryRequest(inputData, navInfo, operation);
                } else {
                    // Copies into a new LinkedHashMap before adding, so the caller's map is never
                    // changed and the existing order of entity ids is kept. The child's own id is
                    // added only if its entity name is not already a key, and id must be a Long
                    // here.
                    if (!entityIDMap.containsKey(entity.getName())) {
                        // Raw LinkedHashMap; entries stay in insertion order.
                        Map tmp = new LinkedHashMap();
                        tmp.putAll(entityIDMap);
                        entityIDMap = tmp;
                        entityIDMap.put(entity.getName(), (Long) id);
                    }
                    APIHandler handler = info.getParentEntity().getHandlerInstance();
                    // Add and delete pass the child's partial fields to the parent; every other
                    // operation passes the field diffs and extra info instead.
                    if (operation.equals("add") || operation.equals("delete")) {
                        if (handler instanceof PreDefaultEntityHandler) {
                            ((PreDefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName() + "_" + operation, desc, partialObj, childDO, entityIDMap);
                        }
                    } else {
                        if (handler instanceof PreDefaultEntityHandler) {
                            ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long) id));
                        }
                    }
                }
            }
        }
    }

    public APIRequest handleHistoryRequest(InputData inputData, NavigationInfo navInfo, String operation) throws Exception {
        APIRequest request;
        // For delete the history add is run at once, inside the current transaction. Other
        // operations are queued as a sub-request of the current API request.
        if (operation.equals("delete")) {
            // A history entry is always created, so the operation is ADD whatever the child
            // operation was.
            request = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.ADD);
            // Keeps the history write in the caller's transaction rather than opening a new one.
            request.beginNewTxn = false;
            APIHandler handler = request.entity.getHandlerInstance();
            handler.handleAPICall(request);
        } else {
            request = APIContext.getAPIRequest().addSubRequest(null, inputData, true);
            request.operation = EntityOperation.ADD;
            request.navigationInfo = navInfo;
        }
        return request;
    }

    /**
     * Returns one entry per field name. Encrypted values are decrypted only for comparing; the
     * stored diff keeps the raw values.
     */
    @Deprecated
    protected Map<String, FieldDiff> getFieldDiff(DataObject olddo, DataObject newdo) throws Exception {
        Map<String, FieldDiff> diffValues = new HashMap<>();
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                String fieldName = field.getName();
                if ((field.isCollection() == false) && (field.isDummyColumn() == false)) {
                    Object oldVal = null;
                    if (olddo.containsTable(field.getTableName())) {
                        oldVal = (Object) olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object newVal = null;
                    if (newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object oldValToCheck = oldVal, newValToCheck = newVal;
                    if (field.isEncrypted()) {
                        if (oldValToCheck != null) {
                            oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), field);  // NO I18N  
                        }
                        if (newValToCheck != null) {
                            newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), field);  // NO I18N  
                        }
                    }
                    if (APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field)) {
                        diffValues.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
                    }
                } else if (field.isCollection() && field.isCollectionDiffEnabled()) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    ArrayList oldList = new ArrayList();
                    ArrayList newList = new ArrayList();
                    Iterator oldIter = olddo.getRows(tableName);
                    while (oldIter.hasNext()) {
                        Row row = (Row) oldIter.next();
                        oldList.add(row.get(columnName));
                    }
                    Iterator newIter = newdo.getRows(tableName);
                    while (newIter.hasNext()) {
                        Row row = (Row) newIter.next();
                        newList.add(row.get(columnName));
                    }
                    if (isCollectionValueDiffers(oldList, newList)) {
                        diffValues.put(fieldName, new FieldDiff(fieldName, oldList, newList));
                    }
                } else {
                    LOGGER.log(Level.INFO, "Not calculating diff for {0}", field.getName());
                }
            }
        }
        return diffValues;
    }

    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                // HTML fields are skipped here and compared as text in getDiffForHtmlField.
                if ((field.isCollection() == false) && (field.isDummyColumn() == false) && (field.isHtml() == false)) {
                    Object oldVal = null;
                    if (olddo.containsTable(field.getTableName())) {
                        oldVal = (Object) olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object newVal = null;
                    if (newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    String fieldOrColName = null;
                    if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                        // The diff key is the field name or the column name depending on the
                        // entity. getFieldForHistoryCol must look it up by the same rule.
                        if (entity.isFieldNameInHistoryDiff()) {
                            fieldOrColName = field.getName();
                        } else {
                            fieldOrColName = field.getColumnName();
                        }
                        historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
                    }
                } else if (field.isUDFFieldHolder()) {
                    Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                        Field udfField = fieldEntry.getValue();
                        Object oldVal = null;
                        if (olddo.containsTable(udfField.getTableName())) {
                            oldVal = (Object) olddo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        }
                        Object newVal = null;
                        if (newdo.containsTable(udfField.getTableName())) {
                            newVal = newdo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                        }
                        String fieldOrColName = null;
                        Object oldValToCheck = oldVal, newValToCheck = newVal;
                        if (udfField.isEncrypted()) {
                            if (oldValToCheck != null) {
                                // Encrypted multi-select values are compared by their display
                                // value; other encrypted values are decrypted first. The diff
                                // still stores the raw values.
                                if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
                                    oldValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(oldValToCheck, udfField);
                                } else {
                                    oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), udfField);  // NO I18N  
                                }
                            }
                            if (newValToCheck != null) {
                                if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
                                    newValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(newValToCheck, udfField);
                                } else {
                                    newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), udfField);  // NO I18N  
                                }
                            }
                        } else if (oldValToCheck == null && newValToCheck != null && FieldType.BOOLEAN == udfField.getFieldType()) {
                            oldValToCheck = Boolean.FALSE;
                        }
                        if (APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field)) {
                            fieldOrColName = ((DynamicField) udfField).getName();
                            // Records the UDF name together with its holder field's name, which
                            // getHistoryBean joins as "holder.name".
                            historyDiffValues.add(new FieldDiff(fieldOrColName, field.getName(), oldVal, newVal));
                        }
                    }
                } else if (field.isCollection() && field.isStandaloneCRUD() == false && field.getTableName() != null && field.getColumnName() != null) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    ArrayList oldList = new ArrayList();
                    ArrayList newList = new ArrayList();
                    Iterator oldIter = olddo.getRows(tableName);
                    while (oldIter.hasNext()) {
                        Row row = (Row) oldIter.next();
                        oldList.add(row.get(columnName));
                    }
                    Iterator newIter = newdo.getRows(tableName);
                    while (newIter.hasNext()) {
                        Row row = (Row) newIter.next();
                        newList.add(row.get(columnName));
                    }
                    String fieldOrColName = null;
                    if (entity.isFieldNameInHistoryDiff()) {
                        fieldOrColName = field.getName();
                    } else {
                        fieldOrColName = field.getColumnName();
                    }
                    // Set difference on the element values. Old [A, B] and new [B, C] give (A,
                    // null) and (null, C). A value in both lists is never reported, even if its
                    // count changed.
                    for (Object temp : oldList) {
                        if (!newList.contains(temp)) {
                            historyDiffValues.add(new FieldDiff(fieldOrColName, temp, null));
                        }
                    }
                    for (Object temp : newList) {
                        if (!oldList.contains(temp)) {
                           historyDiffValues.add(new FieldDiff(fieldOrColName, null, temp));
                        }
                    }
                }
            }
        }
        return historyDiffValues;
    }

    /**
     * Compares the text extracted from the HTML, so changes only in markup add no entry. Appends
     * to the given list, which must not be null.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
                String newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
                if (!oldVal.equals(newVal)) {
                    diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
                }
            }
        }
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Field historyField = EntityFields.getFieldByName(entity, entity.getHistoryField());
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        List<FieldDiff> historyDiffValues = null;
        // The diff is computed when either this entity or its parent keeps history, so the
        // returned list also serves parent propagation. When info is given, its parent entity must
        // not be null.
        if (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
        if (entity.isHistoryNeeded()) {
            if (historyField != null && newdo != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                // No history for delete, and none for an edit that changed nothing.
                if (operation.equals("delete") || ((operation.equals("edit") && historyDiffValues != null) && historyDiffValues.isEmpty())) {
                    // No history for delete, nor for an edit without changes.
                } else {
                    EntityBeanObject historyBean = getHistoryBean(historyField, operation, userId, desc, olddo, newdo, null, partialObj, entityIDMap, historyDiffValues);
                    InputData inputData = new InputData(historyBean, historyField.getRefEntity(), (Long) null, true);
                    APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                    subRequest.operation = EntityOperation.ADD;
                }
            } else if (newdo != null) {
                LOGGER.log(Level.INFO, "Adding history as an entity fails. Using old method for history operation");
                return addHistoryForOperation(id, operation, desc, newdo, olddo, entityIDMap, historyDiffValues);
            } else {
                LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
            }
        }
        // Null when neither this entity nor the parent keeps history.
        return historyDiffValues;
    }

    private List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        Row r = null;
        // Reached only when this entity keeps history, so historyDiffValues has been computed and
        // is not null here.
        if (operation.equals("delete") || (operation.equals("edit") && historyDiffValues.isEmpty())) {
            // No history row for delete, nor for an edit without changes.
        } else {
            // The history row is added before the diff rows, which take its HISTORYID.
            r = new Row(historyTable);
            fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
            r.set(entity.getHistoryFKCol(), id);
            newdo.addRow(r);
        }
        // Diff rows are written only when a diff table is configured and an old state exists.
        if (hisdiff != null && olddo != null) {
            // Add a diff row for each changed value.
            for(FieldDiff fieldDiff : historyDiffValues){
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Row diffRow = new Row(hisdiff);
                diffRow.set("COLUMNNAME", fieldOrColName);
                Field diffField = getFieldForHistoryCol(entity, fieldOrColName);
                diffRow.set("PREV_VALUE", getFieldValueForHistory(entity, diffField, oldVal));
                diffRow.set("CURRENT_VALUE", getFieldValueForHistory(entity, diffField, newVal));
                diffRow.set("HISTORYID", r.get("HISTORYID"));  // NO I18N  
                if (diffField != null) {
                    List<String> columns = diffRow.getColumns();
                    // ISENCRYPTED is set only if the diff table has that column.
                    if (columns.contains("ISENCRYPTED")) {
                        diffRow.set("ISENCRYPTED", diffField.isEncrypted());
                    }
                }
                newdo.addRow(diffRow);
            }
        }
        return historyDiffValues;
    }

    protected EntityBeanObject getDiffBean(Field diffField, String fieldOrColName, String udfHolder, Object oldVal, Object newVal, boolean isEncrypted) throws Exception {
        EntityBeanObject historyDiffBean = EntityBeanObject.getNewBeanObject(diffField.getRefEntity());
        historyDiffBean.trackUserGivenJSONKeys(true);
        historyDiffBean.put("field", fieldOrColName);
        historyDiffBean.put("previous_value", oldVal);
        historyDiffBean.put("current_value", newVal);
        historyDiffBean.put("is_encrypted", isEncrypted);
        historyDiffBean.trackUserGivenJSONKeys(false);
        return historyDiffBean;
    }

    protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        EntityBeanObject historyBean = EntityBeanObject.getNewBeanObject(historyField.getRefEntity());
        // Keys put between the two tracking calls are marked as user-given.
        historyBean.trackUserGivenJSONKeys(true);
        JSONObject userObj = new JSONObject();
        // userId must not be null.
        userObj.put("id", userId.toString());
        historyBean.put("by", userObj);
        historyBean.put("operation", operation);
        historyBean.put("description", desc);
        historyBean.trackUserGivenJSONKeys(false);
        Field diffField = EntityFields.getFieldByName(historyField.getRefEntity(), entity.getHistoryDiffField());
        // A diff array is attached only when the history entity has the diff field and the entity
        // has a diff table.
        if (historyDiffValues != null && diffField != null && entity.getHistoryDiffTable() != null) {
            JSONArray diffArray = new JSONArray();
            for (FieldDiff fieldDiff : historyDiffValues) {
                String fieldOrColName = fieldDiff.getFieldOrColName();
                String udfHolder = fieldDiff.getUDFHolder();
                if (udfHolder != null) {
                    // A UDF diff is named by holder and field joined with a dot; holder "h" and
                    // field "f" give "h.f".
                    fieldOrColName = udfHolder + "." + fieldOrColName;
                }
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Field dField = getFieldForHistoryCol(entity, fieldOrColName);
                EntityBeanObject diffBean = getDiffBean(diffField, fieldOrColName, udfHolder, getFieldValueForHistory(entity, dField, oldVal), getFieldValueForHistory(entity, dField, newVal), dField != null && (dField.isEncrypted()));  // NO I18N  
                diffArray.put(diffBean);
            }
            historyBean.put(entity.getHistoryDiffField(), diffArray);
        }
        return historyBean;
    }

    /**
     * Resolves a diff key by field name or column name, matching how getDiff named it, then falls
     * back to a dynamic field. Any error is logged and gives null, so the value is stored
     * unformatted.
     */
    private Field getFieldForHistoryCol(Entity entity, String fieldName) {
        try {
            Field diffField = null;
            if (entity.isFieldNameInHistoryDiff()) {
                diffField = EntityFields.getFieldByName(entity, fieldName);
            } else {
                diffField = EntityFields.getFieldByColumnName(entity, fieldName);
            }
            if (diffField == null) {
                diffField = APIFrameworkUtil.getDynamicField(fieldName, entity);
            }
            return diffField;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", fieldName));  // NO I18N  
            return null;
        }
    }

    /**
     * With no field, or if formatting fails, the raw value is returned unchanged.
     */
    private Object getFieldValueForHistory(Entity entity, Field field, Object value) {
        try {
            if (field == null) {
                return value;
            }
            return field.getFieldType().getTextFormattedValueForHistoryOrMail(value, field);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", field));  // NO I18N  
            return value;
        }
    }

    protected JSONArray getJSONForHistoryDiff(String operationName, List<FieldDiff> differingFieldValues) throws Exception {
        JSONArray arr = new JSONArray();
        for (FieldDiff diff : differingFieldValues) {
            String fieldOrColName = diff.getFieldOrColName();
            Object oldVal = diff.getOldValue();
            Object newVal = diff.getNewValue();
            // The new value is passed before the old one. Rows that come back null are left out of
            // the array.
            JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
            if (diffRow != null) {
                arr.put(diffRow);
            }
        }
        return arr;
    }

    /**
     * newdo must not be null. Partial fields whose table is absent from newdo are left unset.
     */
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(entity);
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        for (Field field : partialFields) {
            if (newdo.containsTable(field.getTableName())) {
                Object val = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                partialObject.put(field, val);
            }
        }
        return partialObject;
    }

    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set("OPERATION", operation);
        r.set("OPERATIONOWNERID", userId);
        r.set("DESCRIPTION", desc);
        r.set("OPERATIONTIME", getOperTimeForHistory());
        // ADDITIONAL_INFO is written only when extra info is given.
        if (additionalInfo != null) {
            r.set("ADDITIONAL_INFO", additionalInfo.toString());
        }
    }

    protected Map<String, String> getHistoryColumns() {
        return historyColumns;
    }

    /**
     * Null when there is no column map or no entry for the field.
     */
    private String getHistoryColmnName(String field) {
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols != null) {
            return historyCols.get(field);
        }
        return null;
    }

    /**
     * For imports, takes the created date or time given in the input; otherwise the current time.
     */
    protected long getOperTimeForHistory() {
        try {
            APIRequest apiReq = APIContext.getAPIRequest();
            boolean isImport = apiReq.requestPolicy.isImport;
            Long time = null;
            if (isImport) {
                JSONObject inputJSON = apiReq.inputData.getInputJSON();
                if (inputJSON != null) {
                    Iterator it = inputJSON.keys();
                    // Every top-level key is read and each one overwrites time. The last entity
                    // object wins, and it resets time to null if it has neither date.
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        JSONObject entityJSON = inputJSON.getJSONObject(key);
                        if (entityJSON != null) {
                            // created_date takes precedence over created_time. If the object has
                            // no "value", optLong gives 0, so the time becomes 0 rather than the
                            // current time.
                            time = entityJSON.has("created_date") ? Long.valueOf(entityJSON.getJSONObject("created_date").optLong("value")) : null;
                            if (time == null) {
                                time = entityJSON.has("created_time") ? Long.valueOf(entityJSON.getJSONObject("created_time").optLong("value")) : null;
                            }
                        }
                    }
                }
            }
            if (time == null) {
                time = System.currentTimeMillis();
            }
            return time;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "error while get operation time for history", e);
            return System.currentTimeMillis();
        }
    }
}
