/*
 * Serves one entity's reads from a single cached DataObject that holds every row of the entity's
 * tables, so requests do not query per call. getFromCache loads that object through getEntityDO
 * the first time: a criteria-free query, scoped and sorted by name, stored under the entity's
 * cache key. Id lookups, allowed-value checks and listings, partial beans and rule searches then
 * filter the shared object in memory. Partial beans are also kept per id in an LRU cache whose key
 * carries a translation suffix. getEntityDO(Long) falls back to the superclass for non-GET
 * requests other than import, and searchAndGet does so for rules on referenced entities.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CachedEntityHandler extends AdminEntityHandler
{
    protected static final Logger LOGGER = Logger.getLogger(CachedEntityHandler.class.getName());
    /**
     * Looked up once per handler and null when the entity has no field called name. The sort paths
     * check it for null and dummy columns; the translated placeholder paths use it directly as the
     * source of the translated column.
     */
    private final Field nameField;

    public CachedEntityHandler(Entity entity)
    {
        super(entity);
        nameField = EntityFields.getFieldByName(entity, "name");
    }

    /**
     * Builds a query whose criteria stay null, so the result is every row the entity's tables
     * hold, narrowed only by applyEntityScope. Callers reach it only through getFromCache, which
     * stores the result.
     */
    private DataObject getEntityDO() throws Exception
    {
        String personalityName = entity.getPersonalityName();
        Criteria crit = null;
        List<String> allTables = entity.getAllTables();
        List allTables1 = new ArrayList();
        SelectQuery sq = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(personalityName != null)
        {
            // A personality name takes precedence; its query decides the tables and joins.
            sq = QueryConstructor.getForPersonality(personalityName, crit);
        }
        else
        {
            allTables1.addAll(allTables);
            // One flag per table, all true, so every table is left joined and a main row with no
            // rows in a joined table still appears in the cached object.
            boolean[] isLeftJoins = new boolean[allTables1.size()];
            Arrays.fill(isLeftJoins, true);
            sq = QueryConstructor.get(allTables1, isLeftJoins, crit);
        }
        if(apiRequest != null)
        {
            // The flag is set on the current request before the scope is applied and the query
            // runs; with no request in context it is simply not set.
            apiRequest.setTransientValue("FOR_CACHING", true);
        }
        applyEntityScope(sq);
        if(nameField != null && !nameField.isDummyColumn())
        {
            // Cached rows come back in ascending name order, which is the order every in-memory
            // iteration sees unless a copy is re-sorted.
            sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), true));
        }
        DataObject dobj = ResourcesUtil.getInstance().get(sq);
        return dobj;
    }

    /**
     * Lazily fills and returns the shared object. Every caller shares it; getAllowedValues clones
     * it before sorting, and the other methods only read sub-objects and rows from it.
     */
    public DataObject getFromCache() throws Exception
    {
        String cacheKey = entity.getCacheKey();
        if(cacheKey == null)
        {
            LOGGER.severe("Cache key is mandatory for the entities using CachedEntityHandler");
            // An entity without a cache key cannot use this handler at all, so the call fails
            // before any query.
            throw new SDPAPIException(4004);
        }
        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheKey);
        if(dobj == null)
        {
            dobj = getEntityDO();
            // The entity's tables are registered along with the object under the same key.
            CacheUtil.addToCache(cacheKey, dobj, entity.getAllTables());
        }
        return dobj;
    }

    /**
     * Finds the referred row in the cached object under both its id and the allowed-values
     * criteria. It returns that row with its child-table rows as a separate DataObject.
     */
    @Override
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception
    {
        DataObject dobj = getFromCache();
        Field identifierField = EntityFields.getIdentifierField(entity);
        // Criteria matching referredEntityId on the identifier column; it is reused alone below
        // when the merged lookup finds nothing.
        Criteria idCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), referredEntityId, 0);
        Criteria allowedValuesCriteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, apiRequest, null);
        Row row = dobj.getRow(identifierField.getTableName(), APIFrameworkUtil.mergeCriteria(idCriteria, allowedValuesCriteria));
        if(row == null)
        {
            // Distinguish an unknown id from an id that is not among the allowed values
            row = dobj.getRow(identifierField.getTableName(), idCriteria);
            if(row == null)
            {
                throw new SDPAPIException(4007);
            }
            // The id exists in the cache but the allowed-values criteria exclude it.
            throw new SDPAPIException(4002);
        }
        DataObject entityDO = null;
        try
        {
            // Identifier table first, then every child table present in the cached object, so the
            // returned object carries the row and its dependent rows.
            List<String> tablesList = new ArrayList();
            tablesList.add(identifierField.getTableName());
            tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj, identifierField.getTableName()));
            entityDO = dobj.getDataObject(tablesList, row);
        }
        catch(DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4001, identifierField.getName());
        }
        if(entityDO == null || entityDO.isEmpty())
        {
            throw new SDPAPIException(4001, identifierField.getName());
        }
        return entityDO;
    }

    /**
     * Returns one entity's rows from the cache for GET and import requests, and when no request is
     * in context; any other operation reads through the superclass.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && !apiRequest.operation.equals(EntityOperation.GET) && !"import".equals(apiRequest.convenienceOperationName))
        {
            return super.getEntityDO(id);
        }
        DataObject dobj = this.getFromCache();
        Field identifierField = EntityFields.getIdentifierField(entity);
        // A row holding only the identifier value; getDataObject uses it to pick out the matching
        // cached row and its children. For id 5 the result is the row with id 5 plus its child
        // rows, or empty, which raises an exception.
        Row row = new Row(identifierField.getTableName());
        row.set(identifierField.getColumnName(), id);
        DataObject entityDO = null;
        try
        {
            List<String> tablesList = new ArrayList();
            tablesList.add(identifierField.getTableName());
            tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj, identifierField.getTableName()));
            entityDO = dobj.getDataObject(tablesList, row);
        }
        catch(DataAccessException ex)
        {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4001, identifierField.getName());
        }
        if(entityDO == null || entityDO.isEmpty())
        {
            throw new SDPAPIException(4001, identifierField.getName());
        }
        return entityDO;
    }

    /**
     * Resolves a referenced entity given as JSON to its id. Null JSON means no reference and
     * yields null, while an empty object is rejected.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        if(thisEntityJSON == null)
        {
            return null;
        }
        if(thisEntityJSON.length() == 0)
        {
            throw new SDPAPIException(4001, referringField.getName());
        }
        Field identifierField = EntityFields.getIdentifierField(entity);
        // optLong yields 0 when the identifier key is absent, so a JSON without an id is checked
        // like id 0.
        Long entityId = thisEntityJSON.optLong(identifierField.getName());
        // Comparing string forms also handles a null currentValueInDB: "null" never equals a
        // number's text. With id 12 and a stored 12, "12" equals "12" and the stored value is kept
        // without an allowed-values check.
        if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB)))
        {
            return currentValueInDB;
        }
        // The criteria are built from the given JSON. The returned id is read from the first
        // matching cached row, not from the JSON.
        Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest(), null);
        DataObject dobj = getFromCache();
        Row row = dobj.getRow(identifierField.getTableName(), crit);
        if(row != null)
        {
            return (Long) row.get(identifierField.getColumnName());
        }
        else
        {
            LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
            throw new SDPAPIException(4001, referringField.getName());
        }
    }

    /**
     * Resolves a list of referenced entities. Entries already stored are kept unchecked, while
     * every other entry must match a cached row under the allowed-values criteria. The result must
     * end up with exactly as many entries as the input.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        Field identifierField = EntityFields.getIdentifierField(entity);
        JSONArray clonedArray = new JSONArray();
        // Each element is cast to EntityBeanObject, so the array must hold bean objects. Ids
        // already in currentValuesInDB go straight to the result and the rest to clonedArray for
        // checking.
        if(thisEntityJSONArray != null && (thisEntityJSONArray.length() > 0) && currentValuesInDB != null && !currentValuesInDB.isEmpty())
        {
            int len = thisEntityJSONArray.length();
            for(int i = 0; i < len; i++)
            {
                EntityBeanObject thisBean = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
                Long thisId = thisBean.getId();
                if(currentValuesInDB.contains(thisId))
                {
                    jsonArray.put(thisBean);
                }
                else
                {
                    clonedArray.put(thisBean);
                }
            }
        }
        else
        {
            // When either list is null or empty, nothing is treated as already stored and every
            // input entry is checked.
            clonedArray = thisEntityJSONArray;
        }
        // A null input returns an empty array. An empty input, or one whose entries were all
        // already stored, returns without reading the cache.
        if(thisEntityJSONArray != null && jsonArray.length() != thisEntityJSONArray.length())
        {
            Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, clonedArray, currentValuesInDB, APIContext.getAPIRequest(), null);
            DataObject dataObject = getFromCache();
            // Each matching cached row adds a temporary bean with its id, so the result holds the
            // kept beans first, then the matched rows in cached order.
            Iterator iterator = dataObject.getRows(identifierField.getTableName(), criteria);
            while(iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                jsonArray.put(EntityBeanUtil.getTempObject(entity, (Long) row.get(identifierField.getColumnName())));
            }
            // Example: input ids 3, 7 and 9 with 3 stored keep 3 and check 7 and 9. If only 7
            // matches, the count is 2 against 3 and the call fails.
            if(jsonArray.length() != thisEntityJSONArray.length())
            {
                throw new SDPAPIException(4001, referringField.getName());
            }
            return jsonArray;
        }
        else
        {
            return jsonArray;
        }

    }

    /**
     * Sorts the given DataObject in place, either by the list's sort field or by a default, and
     * records the chosen name-field sort back into the ListInfo.
     */
    @Override
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception
    {
        JSONObject sortJSON = input.getSortJSON();
        String sortField = input.getSortField();
        SortColumn sortCol = null;
        boolean isAscending = input.isAscending();
        // When listing allowed values for a dynamic field, that field's own direction replaces the
        // requested one. Only the name-field default below uses it.
        if(input.getAllowedValuesInfo() != null)
        {
            Field refField = input.getAllowedValuesInfo().getReferringField();
            if(refField.isDynamicField())
            {
                isAscending = ((DynamicField)refField).isAscending();
            }
        }
        if(sortField == null && sortJSON == null)
        {
            // The entity's default sort field and default order win over the name field.
            if(entity.getDefaultSortField() != null)
            {
                Field defaultSortField = entity.getDefaultSortField();
                Column col = getColumn(defaultSortField);
                sortCol = new SortColumn(col, getDefaultSortOrder().equals(SDPAPIConstants.SortOrder.ASC));
                dobj.sortRows(defaultSortField.getTableName(), new SortColumn[]
                {
                    sortCol
                });
            }
            else if(nameField != null && !nameField.isDummyColumn())
            {
                input.setSortField(nameField.getName());
                input.setAscending(isAscending);
                dobj.sortRows(nameField.getTableName(), new SortColumn[]
                {
                    new SortColumn(new Column(nameField.getTableName(), nameField.getColumnName()), input.isAscending())
                });
            }
        }
        else
        {
            // When only a sort JSON is given, no branch runs and the rows keep their current
            // order.
            if(sortField != null)
            {
                Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
                // The field is resolved by its name from the entity's field map, and its own table
                // and column drive the sort.
                Field field = fieldMap.get(input.getSortField());
                Column col = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
                input.setAscending(input.isAscending());
                sortCol = new SortColumn(col, input.isAscending());
                dobj.sortRows(field.getTableName(), new SortColumn[]
                {
                    sortCol
                });
            }
        }
    }

    /**
     * Lists allowed values for a referring field from the cached rows. It combines allowed-value
     * and search criteria, sorts a copy, pages through it, and turns each row into a map of
     * transformed JSON keys. The ListInfo is updated with row count, more-rows flag and optional
     * total count.
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException
    {
        AllowedValues allowedValuesList = null;
        EntityMessages messages = new EntityMessages();
        try
        {
            LOGGER.log(Level.INFO, "getAllowedValues called for {0}:{1}", new Object[]{referringEntity.getName(), referringField.getName()});
            allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
            // Must run before handleSortField, which reads the allowed-values info to pick a
            // dynamic field's sort direction.
            if(listInfo != null)
            {
                listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            }
            DataObject dobj = getFromCache();
            Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, (JSONObject) null, currentValueInDB, APIContext.getAPIRequest(), null);
            String[] fieldsForAllowedValues = getFieldsForAllowedValues();
            Field identifierField = EntityFields.getIdentifierField(entity);
            if(listInfo != null)
            {
                Criteria searchCriteria = getSearchCriteria(listInfo, null);
                // Either criteria may be null; the two are ANDed only when both exist, and a null
                // result lets getRows return every row.
                if(crit == null)
                {
                    crit = searchCriteria;
                }
                else if(searchCriteria != null)
                {
                    crit = crit.and(searchCriteria);
                }
            }
            Iterator iter = null;
            if(listInfo != null)
            {
                // Sort a copy so the cached data object keeps its order
                DataObject dob = (DataObject) dobj.clone();
                handleSortField(listInfo, dob);
                iter = dob.getRows(identifierField.getTableName(), crit);
                // The start index is 1-based: start 1 skips nothing, start 11 skips ten rows. A
                // start past the end simply exhausts the iterator.
                for(int i = 1; i < listInfo.getStartIndex(); i++)
                {
                    if(iter.hasNext())
                    {
                        iter.next();
                    }
                }
            }
            else
            {
                // Without a ListInfo there is no sorting or paging, so all matching rows come back
                // in cached order.
                iter = dobj.getRows(identifierField.getTableName(), crit);
            }
            int rowCount = 0;
            EntityBeanObject tempObject = null;
            EntityTransformer transformer = entity.getTransformer();
            while(iter.hasNext())
            {
                if(listInfo != null)
                {
                    // Caps the page at the requested row count. With row count 10 and 25 matches,
                    // ten maps are built and the iterator still has more.
                    if(rowCount >= listInfo.getRowCount())
                    {
                        break;
                    }
                    rowCount++;
                }
                Row row = (Row) iter.next();
                HashMap<String, Object> tempMap = new HashMap();
                tempObject = EntityBeanObject.getNewBeanObject(entity);
                for(String fieldName : fieldsForAllowedValues)
                {
                    Object value = null;
                    Field field = EntityFields.getFieldByName(entity, fieldName);
                    // Dummy columns are skipped, unless the field is a translated placeholder and
                    // translation applies between the referring entity and this one.
                    if(!field.isDummyColumn() || (field.isTranslatedPlaceHolder() && TranslationUtil.getInstance().canPerformTranslation(referringEntity.getName(), entity.getName())))
                    {
                        if(field.isTranslatedPlaceHolder())
                        {
                            // Every translated placeholder reads the translated column derived
                            // from the name field, taken from the current row.
                            String translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(referringEntity.getName(), nameField.getEntity(), nameField).getColumnName();
                            value = row.get(translatedColumn);
                        }
                        else
                        {
                            if(field.getTableName().equals(identifierField.getTableName()))
                            {
                                value = row.get(field.getColumnName());
                            }
                            else
                            {
                                // A field in another table is looked up through the key linking it
                                // to the identifier table. The join column is the referenced
                                // column when the field's table has it, otherwise the key column.
                                // Only the first column of the key is used.
                                ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(), field.getTableName());
                                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(field.getTableName());
                                String fkColumnName;
                                if(tableDefinition.hasColumn((String) foreignKeyDefinition.getFkRefColumns().get(0)))
                                {
                                    fkColumnName = (String) foreignKeyDefinition.getFkRefColumns().get(0);
                                }
                                else
                                {
                                    fkColumnName = (String) foreignKeyDefinition.getFkColumns().get(0);
                                }
                                Criteria criteria = new Criteria(new Column(field.getTableName(), fkColumnName), row.get(identifierField.getColumnName()), 0);
                                // The value is read from the unsorted shared object; sorting the
                                // copy does not affect this lookup.
                                value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
                            }
                        }
                        transformer.putInJSONObject(tempObject, field, value, listInfo);
                    }
                }
                NavigationInfo navInfo = APIContext.getNavigationInfo();
                // The transformer runs on the complete bean before its keys are copied into the
                // plain map that the result holds.
                entity.getTransformer().transformEntityJSON(tempObject, listInfo, null, navInfo);
                Iterator<String> keyIter = tempObject.keys();
                while(keyIter.hasNext())
                {
                    String key = keyIter.next();
                    tempMap.put(key, tempObject.opt(key));
                }
                allowedValuesList.add(tempMap);
            }
            int len = allowedValuesList.get().size();
            if(listInfo != null)
            {
                // Overwrites the requested page size with the number actually built. Values added
                // later by appendAllowedValues are not counted, so 4 matches against a page of 10
                // give 4 and no more rows.
                listInfo.setRowCount(len);
                listInfo.setHasMoreRows(iter.hasNext());
                if(listInfo.getTotalCount())
                {
                    // The total is counted by a second pass over all rows matching the same
                    // criteria, ignoring the paging.
                    int totalCount = 0;
                    Iterator itr = dobj.getRows(identifierField.getTableName(), crit);
                    while(itr.hasNext())
                    {
                        totalCount++;
                        itr.next();
                    }
                    listInfo.setTotalCount(totalCount);
                }
            }
            // Runs after the counts are set, so values it appends are not reflected in them.
            appendAllowedValues(referringEntity, referringField, allowedValuesList, listInfo);
        }
        catch(SDPAPIException ex)
        {
            // API exceptions are recorded and rethrown unchanged; any other failure is logged and
            // replaced by a generic API exception.
            messages.addFailure(ex);
            throw ex;
        }
        catch(Exception ex)
        {
            messages.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
        finally
        {
            // Messages attach to the list whenever it was created, on success or failure.
            if(allowedValuesList != null)
            {
                allowedValuesList.addMessages(messages);
            }
        }
        return allowedValuesList;
    }

    /**
     * Builds partial beans for the given values of one field. For the id field, beans already in
     * the LRU cache are served as clones and only the misses are looked up in the cached object.
     */
    @Override
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception
    {
        String baseEntityName = APIFrameworkUtil.getBaseEntityForTranslation();
        // The key combines the entity's cache key, a suffix depending on the base entity used for
        // translation, and "_MAP". Beans built under different suffixes are stored apart.
        String LRUCacheKey = entity.getCacheKey() + TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName, entity.getName()) + "_MAP";
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        JSONArray list = new JSONArray();
        List unCachedIDs = new ArrayList();
        if("id".equals(fieldName))
        {
            for(int i = 0; i < valArr.length; i++)
            {
                EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, valArr[i]);
                if(beanObj == null)
                {
                    unCachedIDs.add(valArr[i]);
                }
                else
                {
                    list.put((EntityBeanObject) beanObj.clone());
                }
            }
            // If every id was in the LRU cache, the clones are returned at once. Otherwise only
            // the uncached ids are looked up, and the cached clones stay first in the result.
            if(list.length() == valArr.length)
            {
                return list;
            }
            else
            {
                // Only look up the ids that are not in the LRU cache yet
                valArr = unCachedIDs.toArray();
            }
        }
        Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
        // Matches the field's column against every remaining value; for fields other than id, no
        // LRU lookup happens and every value is queried.
        Criteria crit = new Criteria(critCol, valArr, 8);
        DataObject dobj = getFromCache();
        try
        {
            Field identifierField = EntityFields.getIdentifierField(entity);
            Iterator iter = dobj.getRows(identifierField.getTableName(), crit);
            while(iter.hasNext())
            {
                Row row = (Row) iter.next();
                EntityBeanObject beanObj = entity.getNewBeanObject();
                beanObj.setPartialObject(true);
                for(Field field : partialFields)
                {
                    // Same rule as in getAllowedValues: dummy columns are skipped unless they are
                    // translated placeholders and translation applies for the base entity.
                    if((field.isDummyColumn() && ((!field.isTranslatedPlaceHolder()) || !TranslationUtil.getInstance().canPerformTranslation(baseEntityName, entity.getName()))))
                    {
                        continue;
                    }
                    Object value = null;
                    if(field.isTranslatedPlaceHolder())
                    {
                        String translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, entity, nameField).getColumnName();
                        value = row.get(translatedColumn);
                    }
                    else if(field.getTableName().equals(identifierField.getTableName()))
                    {
                        value = row.get(field.getColumnName());
                    }
                    else
                    {
                        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(), field.getTableName());
                        // Here the first referenced column of the key is always used as the join
                        // column in the field's table.
                        Criteria criteria = new Criteria(new Column(field.getTableName(), (String) foreignKeyDefinition.getFkRefColumns().get(0)), row.get(identifierField.getColumnName()), 0);
                        value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
                    }
                    // I18N strings are put with their field object. The raw value is what the LRU
                    // cache keeps; the string pass at the end rewrites only the handed-out clones.
                    if(field.getFieldType() == FieldType.I18N_STRING)
                    {
                        beanObj.put(field, value);
                    }
                    else
                    {
                        putInPartialObject(beanObj, field.getName(), value);
                    }
                }
                // Each built bean is cached under its own id, and only a clone goes into the
                // result.
                CacheUtil.addToLRUCache(LRUCacheKey, beanObj.getId(), beanObj, entity.getAllTables());
                list.put((EntityBeanObject) beanObj.clone());
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        // Rewrites the I18N fields on every returned clone, both those built here and those taken
        // from the LRU cache.
        for(int i = 0; i < list.length(); i++)
        {
            EntityBeanObject beanObj = (EntityBeanObject) list.get(i);
            list.put(i, handlei18NFieldsInCachedBean(beanObj));
        }
        return list;
    }

    /**
     * Returns one partial bean by id, from the LRU cache or built from getEntityDO(id). A freshly
     * built bean is cached under the given id before a processed clone is returned.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        String baseEntityName = APIFrameworkUtil.getBaseEntityForTranslation();
        String LRUCacheKey = entity.getCacheKey() + TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName, entity.getName()) + "_MAP";
        EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);
        if(beanObj == null)
        {
            // Goes through getEntityDO(Long), so non-GET requests build the bean from the
            // superclass's data rather than the cache. A null or empty result returns null.
            DataObject dataObject = this.getEntityDO(id);
            EntityFields.getIdentifierField(entity);
            if(dataObject == null || dataObject.isEmpty())
            {
                return null;
            }
            List<Field> partialFields = EntityFields.getPartialFields(entity);
            beanObj = entity.getNewBeanObject();
            beanObj.setPartialObject(true);
            for(Field field : partialFields)
            {
                if((field.isDummyColumn() && ((!field.isTranslatedPlaceHolder()) || !TranslationUtil.getInstance().canPerformTranslation(baseEntityName, entity.getName()))))
                {
                    continue;
                }
                Object value;
                if(field.isTranslatedPlaceHolder())
                {
                    String translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, entity, nameField).getColumnName();
                    // Built from one entity's DataObject, so each value is simply the first value
                    // of its table and column; placeholders read the translated column from the
                    // name field's table.
                    value = dataObject.getFirstValue(nameField.getTableName(), translatedColumn);
                }
                else
                {
                    value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
                }
                if(field.getFieldType() == FieldType.I18N_STRING)
                {
                    beanObj.put(field, value);
                }
                else
                {
                    putInPartialObject(beanObj, field.getName(), value);
                }
            }
            CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, entity.getAllTables());
        }
        return handlei18NFieldsInCachedBean((EntityBeanObject) beanObj.clone());
    }

    /**
     * Rewrites each I18N partial field of the given bean through putInPartialObject, using the
     * field's value read as a string. It changes and returns the same bean, so callers pass a
     * clone.
     */
    private EntityBeanObject handlei18NFieldsInCachedBean(EntityBeanObject beanObj) throws Exception
    {
        List<Field> fields = EntityFields.getPartialFields(entity);
        for(Field field : fields)
        {
            if(field.getFieldType() == FieldType.I18N_STRING)
            {
                putInPartialObject(beanObj, field.getName(), beanObj.optString(field.getName()));
            }
        }
        return beanObj;
    }

    /**
     * True when at least one of the ids exists in the cached, scoped rows. With ids 4 and 99 and
     * only 4 cached, the result is true.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception
    {
        Field idField = EntityFields.getIdentifierField(entity);
        String tableName = idField.getTableName();
        String columnName = idField.getColumnName();
        Column column = Column.getColumn(tableName, columnName);
        Criteria crit = new Criteria(column, ids, 8);
        DataObject dobj = getFromCache();
        DataObject subDo = dobj.getDataObject(tableName, crit);
        int size = subDo.size(tableName);
        return size > 0;
    }

    /**
     * Finds the first entity matching a rule and returns it through get. Rules touching a
     * referenced entity are evaluated by the superclass; all others are evaluated against the
     * cached object.
     */
    @Override
    public EntityBeanObject searchAndGet(Rule rule) throws Exception
    {
        List<Field> fields = new ArrayList();
        for(Expression expression : rule.getExpressions())
        {
            extractFieldsFromExpression(expression, fields);
        }
        // Rules on referenced entities cannot be evaluated against the cache
        for(Field field : fields)
        {
            // A single field with a referenced entity sends the whole rule to the superclass.
            if(field.getRefEntity() != null)
            {
                return super.searchAndGet(rule);
            }
        }
        // The query is never executed; it only assembles scoping, entity scope and rule criteria
        // into one criteria object.
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        applyScopingRulesForSelectQuery(query, null);
        Field idField = EntityFields.getIdentifierField(entity);
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName(), idField.getName()));
        applyEntityScope(query);
        Criteria origCriteria = query.getCriteria();
        Criteria searchCriteria = null;
        if(rule != null)
        {
            searchCriteria = getCriteria(rule, query);
        }
        if(origCriteria == null)
        {
            origCriteria = searchCriteria;
        }
        else if(searchCriteria != null)
        {
            origCriteria = origCriteria.and(searchCriteria);
        }
        if(origCriteria != null)
        {
            // When no criteria exist at all, the query's criteria stay null and every cached row
            // matches.
            query.setCriteria(origCriteria);
        }
        // The combined criteria are applied to the cached object. The first matching row in cached
        // order supplies the id, and a missing table means nothing matched.
        DataObject dob = getFromCache().getDataObject(idField.getTableName(),query.getCriteria());
        if(dob.containsTable(idField.getTableName()))
        {
            Long id = (Long) dob.getFirstValue(idField.getTableName(),idField.getColumnName());
            return get(id);
        }
        else
        {
            return null;
        }
    }

}
