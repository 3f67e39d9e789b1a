package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{
  protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

  protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception
  {
    Entity referredEntity = referringField.getRefEntity();
    DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
    EntityBeanObject ebo = get(referredEntityId, dobj);

    apiRequest.er.setData(ebo);
    // Internal fields of the referred entity are stripped before the result is returned.
    apiRequest.er.removeInternalFields(referredEntity);
    apiRequest.er.addMessages(new EntityMessages());
    return new APIResult(apiRequest.er);
  }

  protected DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception
  {
    // The default loads only the referred entity, and subclasses can use the other arguments to
    // build a different data object.
    DataObject dobj = getEntityDO(referredEntityId);
    return dobj;
  }

  protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
    EntityBeanObject eob = null;
    Object currentValue = null;
    eob = EntityBeanUtil.getTempObject(referEntity, refEntityId);
    Object refEntityJSON = eob.opt(referringField);
    // JSONObject.NULL marks an explicit null in the bean, which is treated like an absent value.
    if ((refEntityJSON != null) && (refEntityJSON != JSONObject.NULL) && (!referringField.isCollection()))
    {
      // optLong yields 0 when the referenced object has no id.
      currentValue = ((JSONObject)refEntityJSON).optLong("id");
    }
    else if ((refEntityJSON != null) && (refEntityJSON != JSONObject.NULL) && (referringField.isCollection()))
    {
      for (int i = 0; i < ((JSONArray)refEntityJSON).length(); i++)
      {
        Long refId = ((JSONArray)refEntityJSON).optJSONObject(i).optLong("id");
        if ((currentValue == null) && (refId != null))
        {
          currentValue = new ArrayList();
          ((ArrayList)currentValue).add(refId);
        }
        else if (refId != null)
        {
          ((ArrayList)currentValue).add(refId);
        }
      }
    }

    // This is a Long for a single reference, a list of ids for a collection, or null when nothing
    // is set or the collection is empty.
    return currentValue;
  }

  protected List<String> getTableListForMetaInfoCache(String module)
  {
    return null;
  }

  @Override
  public boolean isValidEntity(Long[] ids) throws Exception
  {
    try
    {
      Field idField = EntityFields.getIdentifierField(this.entity);
      String table = idField.getTableName();
      String column = idField.getColumnName();
      if ((table == null) || (column == null))
      {
        return false;
      }
      SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
      Column idColumn = Column.getColumn(table, column);
      sq.addSelectColumn(idColumn);
      Criteria crit = new Criteria(idColumn, ids, 8);
      applyEntityScope(sq);
      // The id criteria is ANDed with whatever scope criteria applyEntityScope set, and the
      // default scope adds nothing.
      sq.setCriteria(crit.and(sq.getCriteria()));
      DataObject dobj = DataAccessUtil.getInstance().get(sq);
      int size = dobj.size(table);
      // This is true when at least one of the given ids matches, not necessarily all of them.
      return size > 0;
    }
    catch (Exception e) {
      // Any failure, including a query error, is logged and treated as an invalid entity.
      LOGGER.log(Level.SEVERE, "Exception while checking valid entity", e); }
    return false;
  }

  public boolean isSubReqErrorMsgNeeded()
  {
    return false;
  }

  protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
    Criteria toRet = null;
    // A null or empty search string gives null criteria, meaning no global search filter is
    // applied.
    if ((input != null) && (input.getGlobalSearchString() != null) && (!"".equals(input.getGlobalSearchString())))
    {
      List<Field> gSearchFields = this.entity.getGlobalSearchFields();
      if (gSearchFields != null)
      {
        List<Expression> searchExpressions = new ArrayList();
        for (Field field : gSearchFields) {
          searchExpressions.addAll(getSearchExpressionsForGlobalSearch(field, field.getName(), input.getGlobalSearchString()));
        }
        // The expression list can be empty when the input converts to none of the search fields'
        // types.
        toRet = getSearchCriteriaFromSearchExpressions(searchExpressions, false, query);
      }
      else
      {
        // A search string on an entity with no global search fields is rejected rather than
        // ignored.
        throw new SDPAPIException("Global search is not enabled for this entity", 4001);
      }
    }
    return toRet;
  }

  private List<Expression> getSearchExpressionsForGlobalSearch(Field field, String fieldName, String inputString)
    throws Exception
  {
    List<Expression> expressions = new ArrayList();
    FieldType fieldType = field.getFieldType();
    JSONObject searchJSON = null;
    Object value = inputString;
    try {
      value = fieldType.valueOf(field, inputString);
    } catch (Exception e) {
      // input cannot be converted to this field's type, so the field is skipped
      return expressions;
    }
    switch (fieldType) {
    case REFERED_FIELD:
      searchJSON = RuleParser.getCriteriaObject(fieldName + ".name", value, 12);
      expressions.add(RuleParser.fromJSONObject(searchJSON));
      break;
    case UNKNOWN:
      if (field.isUDFFieldHolder()) {
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
        for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
          Field udfField = udfFieldEntry.getValue();
          // The raw input string is passed rather than the converted value, so each dynamic field
          // converts it to its own type. The path becomes holder name, dot, UDF name.
          expressions.addAll(getSearchExpressionsForGlobalSearch(udfField, field.getName() + "." + udfField.getName(), inputString));
        }
      }
      break;
    case I18N_STRING:
    case STRING:
    case HTML:
      searchJSON = RuleParser.getCriteriaObject(fieldName, value, 12);
      expressions.add(RuleParser.fromJSONObject(searchJSON));
      break;
    case LONG:
    case INT:
    case SEQUENCE_NUMBER:
    case FLOAT:
    case DOUBLE:
      searchJSON = RuleParser.getCriteriaObject(fieldName, value, 0);
      expressions.add(RuleParser.fromJSONObject(searchJSON));
      break;
    default:
      break;
    }
    return expressions;
  }

  private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
    Iterator<Object> iterator = (ListIterator) apiRequest.getPreDBOperationsIterator();
    try {
      while (iterator.hasNext()) {
        Object o = iterator.next();
        if ((o instanceof DataObject))
        {
          DataAccessUtil.getInstance().update((DataObject)o);
        }
        else if ((o instanceof UpdateQuery))
        {
          DataAccessUtil.getInstance().update((UpdateQueryImpl)o);
        }
        else if ((o instanceof DeleteQuery))
        {
          DataAccessUtil.getInstance().delete((DeleteQuery)o);
        }
        else if ((o instanceof Criteria))
        {
          DataAccessUtil.getInstance().delete((Criteria)o);
        }
        else if ((o instanceof Row))
        {
          DataAccessUtil.getInstance().delete((Row)o);
        }
        // Each operation is removed once it has run, so it is never executed twice. Objects of any
        // other type are dropped without being executed.
        iterator.remove();
      }
    } catch (DataAccessException dae) {
      LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
      // A failure stops the remaining operations and surfaces as error 4004. Operations already
      // applied are not rolled back here.
      throw new SDPAPIException(4004);
    }
  }

  protected final boolean checkTupleLimit(APIRequest request)
  {
    String TOTAL_COUNT = "_total_count";
    ListInfo orgListInfo = request.inputData.listInfoObj;
    NavigationInfo origNavInfo = request.navigationInfo;
    try
    {
      Field refField = (origNavInfo != null) ? origNavInfo.getRefField() : null;
      Long parentEntityId = (origNavInfo != null) ? origNavInfo.getParentId() : null;
      Entity entity = request.entity;
      EntityBeanObject ebo = request.inputData.getCurrentBeanObject();
      List<TupleProperty> tuplePropertyList = new ArrayList();
      // Tuple properties on the ref field apply only when the request navigates under a parent
      // record.
      if ((refField != null) && (parentEntityId != null) && (refField.getTuplePropertyList() != null)) {
        tuplePropertyList.addAll(refField.getTuplePropertyList());
      }
      if (entity.getTuplePropertyList() != null) {
        tuplePropertyList.addAll(entity.getTuplePropertyList());
      }
      if (tuplePropertyList.isEmpty())
      {
        return true;
      }
      // Every applicable property must pass. The first one over its limit returns false without
      // checking the rest.
      for (TupleProperty tupleProperty : tuplePropertyList){
        boolean isRuleMatched = true;
        ListInfo totolCountListInfo = new ListInfo();
        if (tupleProperty.getRule() != null)
        {
          Rule rule = tupleProperty.getRule();
          EntityDOHolder holder = new EntityDOHolder(entity, null, ebo);
          // A property with a rule applies only when the current bean matches it, and the same
          // rule then filters the records being counted.
          isRuleMatched = rule.eval(holder);
          totolCountListInfo.setSearchRule(rule);
        }
        if (isRuleMatched == true) {
          // Properties taken from the ref entity count only the records under the current parent.
          // Others count across the whole entity. The original navigation info is restored in the
          // finally block.
          request.navigationInfo = (tupleProperty.isFromRefEntity() ? origNavInfo : null);
          APIRequest totalCountRequest = APIRequest.getInstance(new InputData(entity, totolCountListInfo), request.navigationInfo, false, EntityOperation.GET);
          totalCountRequest.convenienceOperationName = "_total_count";
          entity.getHandlerInstance().handleAPICall(totalCountRequest);
          APIResult result = totalCountRequest.result;
          // The count is read under the ref field's name when counting within the parent,
          // otherwise under the entity's plural name. If that key is missing, getLong throws, and
          // the catch below logs it and the method returns true.
          String pluralName = ((refField != null) && (tupleProperty.isFromRefEntity())) ? refField.getName() : entity.getPluralName();
          long count = ((JSONObject)result.er.getData()).getLong(pluralName);
          // A count below the minimum always allows another tuple. Only at or above the minimum is
          // the modified limit consulted.
          if (count >= tupleProperty.getMinimumLimit()) {
            long minLimit = tupleProperty.getMinimumLimit();
            long maxLimit = tupleProperty.getMaximumLimit();
            // Equal minimum and maximum limits mean there is no adjustable limit, so -1 is used
            // and the check below rejects as soon as the minimum is reached. For example, min 5,
            // max 5 and count 5 return false. With min 5, max 10 and a modified limit of 8, count
            // 7 passes but count 8 fails.
            long limit = minLimit != maxLimit ? ApiInterfaceUtil.getApiInterfaceImpl().getTupleLimit(tupleProperty) : -1L;
            LOGGER.log(Level.FINE, "Debug Log for Tuple limit: minLimit: {0}, maxLimit: {1}, modifiedLimit: {2}, recordCount: {3}, isFromRefEntity: {4}, rule: {5}", new Object[] { Long.valueOf(minLimit), Long.valueOf(maxLimit), Long.valueOf(limit), Long.valueOf(count), Boolean.valueOf(tupleProperty.isFromRefEntity()), tupleProperty.getRule() });
            // only a modified limit within (minLimit, maxLimit] that is not yet reached allows more tuples
            if ((limit < 0L) || (limit <= minLimit) || (limit > maxLimit) || (count >= limit)) {
              return false;
            }
          }
        }
      }

      return true; } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
    }
    finally {
      request.inputData.listInfoObj = orgListInfo;
      request.navigationInfo = origNavInfo;
    }
    return true;
  }

  public String getParentColumnName(Field identifierField, String parentTable, String childTable)
  {
    return null;
  }

  protected boolean isHistoryToBeCapturedForDelete()
  {
    return false;
  }

  @Override
  protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
    super.handleSortField(input, query);
    if (this.entity.getDefaultSortField() != null) {
      Field defaultSortField = this.entity.getDefaultSortField();
      Column col = getColumn(defaultSortField);
      boolean isColumnPresent = false;
      List<SortColumn> sortColumns = query.getSortColumns();
      for (SortColumn sortColumn : sortColumns) {
        if (col.equals(sortColumn.getColumn())) {
          isColumnPresent = true;
          break;
        }
      }
      // The default sort field is appended after the columns added by super, so it acts as a
      // secondary order. The input's sort field and direction are overwritten with the default.
      if (!isColumnPresent) {
        input.setSortField(defaultSortField.getName());
        input.setAscending(true);
        query.addSortColumn(new SortColumn(col, true));
      }
    }
  }

  private void addMissingJoins(SelectQuery selectQuery) throws Exception {
    if (APIFrameworkUtil.isDynamicTableJoinAllowed(this.entity)) {
      Set<String> alreadyJoinedTablesAndTableAlias = (Set)selectQuery.getTableList().stream().flatMap(table -> Stream.of(new String[] { table.getTableAlias(), table.getTableAlias() })).collect(Collectors.toSet());

      List<String> needToJoinTables = new ArrayList();
      Consumer<String> addTOAddTables = tableName -> {
        if (!(alreadyJoinedTablesAndTableAlias.contains(tableName))) {
          try {
            // A table already in the query is skipped. One that cannot be joined dynamically is
            // collected for addJoinForTableAliases.
            DynamicTableJoinUtil.addJoinToSelectQueryUsingTables(selectQuery, this.entity, Collections.singletonList(tableName));
          } catch (Exception ignored) {
            needToJoinTables.add(tableName);
          }
        }
      };
      DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), addTOAddTables, Integer.valueOf(0));
      DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), addTOAddTables);
      addJoinForTableAliases(selectQuery, needToJoinTables);
    }
  }

  protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception
  {
    if (!(tables.isEmpty()))
    {
      // The base implementation fails whenever any table is left unjoined, and subclasses may add
      // those joins themselves.
      LOGGER.log(Level.SEVERE, "no way to add join for table {0} having entity name {1}", new String[] { tables.toString(), this.entity.getName() });

      throw new SDPAPIException(4004);
    }
  }

  public void applyEntityScope(SelectQuery query)
  {
  }

  public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean)
    throws SDPAPIException
  {
    EntityHandler handler = (EntityHandler)entityForRule.getHandlerInstance();
    // This assumes the rule entity's handler is a PreDefaultEntityHandler, and the cast throws
    // ClassCastException otherwise.
    return new EntityRuleValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean);
  }
}
