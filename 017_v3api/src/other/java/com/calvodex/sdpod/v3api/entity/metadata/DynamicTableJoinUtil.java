/*
 * Works out, for each entity, the chain of joins that links its identifier table to every other
 * table it uses, and then uses those chains to build select queries. initializeRelationDefinitions
 * handles one entity at a time. resolveRelationDefinitions starts from the user-provided joins and
 * adds foreign-key joins until no more tables can be reached. addJoinsForTableToHolder then walks
 * each table back to the identifier table and stores that path in the entity's
 * EntityTableRelation. The query builders read those paths through the static
 * EntityMetaDataHolder, so initialization must run first, and they add cloned joins only for
 * tables the query does not already hold.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicTableJoinUtil {
  private static final Logger LOGGER = Logger.getLogger(DynamicTableJoinUtil.class.getName());
  private static final String NO_BASE_TABLE = "no base table found for %s";
  private static final String NO_RELATION_FOUND = "no relation found for %s to table %s";

  /**
   * An entity's relation is removed from the holder when the entity has no tables or no identifier
   * field, or when its identifier table is not the first listed table or has no table definition.
   * With fromGeneration false, a second pass removes entities that ended up with problem tables,
   * finalizes the rest, and then finalizes the holder. With it true, relations are left
   * unfinalized and errors are only logged.
   */
  public static void initializeRelationDefinitions(String portal, EntityMetaDataHolder holder,
      boolean fromGeneration) throws Exception {
    try {
      long startTime = System.currentTimeMillis();
      LOGGER.log(Level.INFO, "resolve start for portal {0}", portal);
      Map<String, Entity> entityMap = holder.getEntityMap();
      for (Entity entity : entityMap.values()) {
        Field idField = entity.getIdentifierField();
        List<String> allTables = entity.getAllTables();
        if (allTables == null || allTables.isEmpty() || idField == null
            || !idField.getTableName().equals(allTables.get(0))
            || MetaDataUtil.getTableDefinitionByName(idField.getTableName()) == null) {
          holder.removeEntityTableRelation(entity);
          continue;
        }
        // An existing relation is reused so that user-provided joins registered on it earlier act
        // as seeds.
        EntityTableRelation entityTableRelation = (EntityTableRelation) Optional
            .ofNullable(holder.getEntityTableRelations(entity)).orElse(new EntityTableRelation());
        resolveRelationDefinitions(entity, entityTableRelation);
        holder.setEntityTableRelations(entity, entityTableRelation);
      }
      // This runs only after every entity has been resolved, so problem tables are judged on
      // complete results.
      if (!fromGeneration) {
        for (Entity entity : entityMap.values()) {
          EntityTableRelation tableRelation = holder.getEntityTableRelations(entity);
          if (tableRelation != null) {
            if (tableRelation.haveProblemInRelation()) {
              holder.removeEntityTableRelation(entity);
              continue;
            }
            tableRelation.finalizeVariables();
          }
        }
        holder.finalizeEntityTableRelation();
      }
      LOGGER.log(Level.INFO, "resolve end for portal {0} with time {1}",
          new Object[] {portal, Long.valueOf(System.currentTimeMillis() - startTime)});
    } catch (Exception | NoClassDefFoundError e) {
      LOGGER.log(Level.SEVERE, "error while initialize relation definition", e);
      if (!fromGeneration) {
        throw e;
      }
    }
  }

  // resolves joins from the identifier table to every entity table;
  // tables for which no relation can be found are marked as problem tables
  private static void resolveRelationDefinitions(Entity entity,
      EntityTableRelation entityTableRelation) throws Exception {
    long startTime = System.currentTimeMillis();
    LOGGER.log(Level.FINE, "resolve start for {0}", new Object[] {entity.toString()});
    List<String> tables = entity.getAllTables();
    String idTable = entity.getIdentifierField().getTableName();
    // Works on a copy, so the joins added below do not go into the relation's own user-provided
    // set.
    Collection<Join> fullJoins = getFullJoinsFromAvail(entityTableRelation);
    List<String> entityTables = new LinkedList<>(tables);
    List<String> processedTables = new LinkedList<>();
    // Tables referenced by seeded joins count as already reached, so no foreign key is looked up
    // for them.
    fullJoins.forEach(join -> {
      if (!processedTables.contains(join.getReferencedTableName())) {
        processedTables.add(join.getReferencedTableName());
      }
      entityTables.remove(join.getReferencedTableName());
    });
    if (!processedTables.contains(idTable)) {
      processedTables.add(idTable);
      entityTables.remove(idTable);
    }
    // The +1 makes the first pass run. The loop ends when a pass removes no table, which leaves
    // unreachable tables pending; addJoinsForTableToHolder then marks them as problems.
    int originalSize = entityTables.size() + 1;
    while (!entityTables.isEmpty() && entityTables.size() < originalSize) {
      originalSize = entityTables.size();
      Iterator<String> tableIter = entityTables.iterator();
      while (tableIter.hasNext()) {
        String table = tableIter.next();
        try {
          ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(processedTables, table);
          if (fk != null) {
            // The join's base side is the foreign key's slave when that slave is already reached
            // (the identifier table or a table some join references); otherwise it is the master.
            boolean isInverse = false;
            String slaveTableName = fk.getSlaveTableName();
            if (slaveTableName.equals(idTable)) {
              isInverse = true;
            } else {
              for (Join join : fullJoins) {
                if (slaveTableName.equals(join.getReferencedTableName())) {
                  isInverse = true;
                }
              }
            }
            fullJoins.add(getAsJoin(fk, isInverse));
            processedTables.add(table);
            tableIter.remove();
          }
        } catch (Exception e) {
          // The table stays pending, so a later pass may still resolve it after other tables are
          // reached; problem tables are a set, so repeats are harmless.
          LOGGER.log(Level.FINE, e, () -> String.format("error while find joins for table %s in entity %s", table, entity));
          entityTableRelation.setProblemTables(table);
        }
      }
    }
    addJoinsForTableToHolder(entity, entityTableRelation, fullJoins);
    LOGGER.log(Level.FINE, "resolve end for {0} and time taken {1}",
        new Object[] {entity.toString(), Long.valueOf(System.currentTimeMillis() - startTime)});
  }

  /**
   * Groups joins so that each join follows the join that reaches its base table. Example: [B→C,
   * A→B] gives B→C placed first, then A→B found as referencing B and inserted before it, so the
   * result is [A→B, B→C]. Joins with no predecessor start a new group appended at the end.
   */
  public static List<Join> sortJoins(Collection<Join> joinsToSort) {
    if (joinsToSort == null || joinsToSort.isEmpty()) {
      return Collections.emptyList();
    }
    List<Join> joins = new LinkedList<>(joinsToSort);
    List<Join> toReturn = new LinkedList<>();
    while (!joins.isEmpty()) {
      Join currentJoin = joins.remove(0);
      int addAtPos = toReturn.size();
      toReturn.add(addAtPos, currentJoin);
      boolean masterTablePresent = true;
      while (masterTablePresent && !joins.isEmpty()) {
        Iterator<Join> joinIterator = joins.iterator();
        while (joinIterator.hasNext()) {
          Join join = joinIterator.next();
          if (join.getReferencedTableName().equals(currentJoin.getBaseTableName())) {
            currentJoin = join;
            toReturn.add(addAtPos, currentJoin);
            joinIterator.remove();
            masterTablePresent = true;
            break;
          }
          // Reached for every non-matching join; if the scan finishes without a match, the chain
          // ends and the outer loop starts a new one.
          masterTablePresent = false;
        }
      }
    }
    return toReturn;
  }

  /**
   * In both directions the base table is paired with its own columns: the master with the
   * referenced columns and the slave with the foreign-key columns.
   */
  public static Join getAsJoin(ForeignKeyDefinition foreignKeyDefinition, boolean isInverse) {
    if (isInverse) {
      return new Join(foreignKeyDefinition.getSlaveTableName(),
          foreignKeyDefinition.getMasterTableName(),
          (String[]) foreignKeyDefinition.getFkColumns().toArray(new String[0]),
          (String[]) foreignKeyDefinition.getFkRefColumns().toArray(new String[0]), 1);
    }
    return new Join(foreignKeyDefinition.getMasterTableName(),
        foreignKeyDefinition.getSlaveTableName(),
        (String[]) foreignKeyDefinition.getFkRefColumns().toArray(new String[0]),
        (String[]) foreignKeyDefinition.getFkColumns().toArray(new String[0]), 1);
  }

  /**
   * A LinkedHashSet keeps the seed order and ignores duplicate joins added later.
   */
  private static Collection<Join> getFullJoinsFromAvail(EntityTableRelation entityTableRelation)
      throws Exception {
    return new LinkedHashSet<>(entityTableRelation.getUserProvidedJoins());
  }

  /**
   * Stores, for each entity table, the joins from the identifier table to it. Each path is found
   * by repeatedly taking a join whose referenced table is the current table and moving to its base
   * table.
   */
  private static void addJoinsForTableToHolder(Entity entity,
      EntityTableRelation entityTableRelation, Collection<Join> fullJoins) {
    String idTable = entity.getIdentifierField().getTableName();
    List<String> allTables = entity.getAllTables();
    for (String tableName : allTables) {
      List<Join> joinList = new LinkedList<>();
      String currentTable = tableName;
      while (!currentTable.equals(idTable)) {
        LOGGER.log(Level.FINE, "current table {0} and joins {1}", new Object[] {currentTable, fullJoins});
        Join join = null;
        for (Join cJoin : fullJoins) {
          if (currentTable.equals(cJoin.getReferencedTableName())) {
            join = cJoin;
            break;
          }
        }
        if (join == null) {
          LOGGER.log(Level.SEVERE, "entity {0} table {1} joins {2} ",
              new Object[] {entity, currentTable, fullJoins});
          joinList = Collections.emptyList();
          break;
        }
        currentTable = join.getBaseTableName();
        // Prepending keeps the list in query order. Example: for table C with joins A→B and B→C
        // and identifier table A, the walk finds B→C, then A→B, giving [A→B, B→C].
        joinList.add(0, join);
      }
      // When the walk breaks, a path already stored for the table is kept. The identifier table
      // never enters the walk, so it only keeps such a stored path.
      if (joinList.isEmpty()) {
        joinList = entityTableRelation.getAvailableRelationForTable(tableName);
      }
      if (joinList == null || joinList.isEmpty()) {
        // The identifier table needs no join, so lacking one is not a problem.
        if (!idTable.equals(tableName)) {
          entityTableRelation.setProblemTables(tableName);
        }
        continue;
      }
      entityTableRelation.setAvailableRelation(tableName, joinList);
    }
  }

  private static EntityTableRelation getTableRelationForEntity(Entity entity) {
    return EntityMetaDataHolder.getEntityTableRelation(entity);
  }

  private static String getIdentifierFieldTableName(Entity entity) {
    if (entity.getIdentifierField() != null && entity.getIdentifierField().getTableName() != null) {
      return entity.getIdentifierField().getTableName();
    }
    throw new RuntimeException(String.format("no base table found for %s", entity));
  }

  /**
   * Reads the stored path through the holder's static lookup, so the entity must already be
   * initialized; a table with no stored path throws instead of being skipped.
   */
  private static List<Join> getJoinsForTable(Entity entity, String tableName) throws Exception {
    if (tableName.equals(getIdentifierFieldTableName(entity))) {
      return Collections.emptyList();
    }
    EntityTableRelation tableDefinitions = getTableRelationForEntity(entity);
    return (List) Optional.ofNullable(tableDefinitions.getAvailableRelationForTable(tableName))
        .orElseThrow(() -> new Exception(String.format("no relation found for %s to table %s",
            new Object[] {entity, tableName})));
  }

  /**
   * Tables already in the query are seeded into addedTables, so fields on those tables add no
   * joins. Example: fields on tables C and D, both reached through A→B, add A→B only once, because
   * availJoins rejects the repeat.
   */
  private static Collection<Join> getJoinsForFields(Entity entity, Collection<Field> fields,
      Collection<Table> availTables, Collection<Join> availJoins) throws Exception {
    if (fields == null || fields.isEmpty()) {
      return Collections.emptyList();
    }
    Set<Table> addedTables = new HashSet<>(availTables.size() + fields.size());
    addedTables.addAll(availTables);
    Set<Join> toReturn = new LinkedHashSet<>(fields.size());
    // Copied so that the query's own join collection is not modified while it tracks the joins
    // that are present or already added.
    availJoins = new LinkedHashSet<>(availJoins);
    for (Field field : fields) {
      if (field.getTableName() != null && addedTables.add(Table.getTable(field.getTableName()))) {
        for (Join join : getJoinsForTable(entity, field.getTableName())) {
          if (availJoins.add(join)) {
            // Cloned so that the query never holds the instance stored in the entity's relation.
            toReturn.add(cloneJoin(join));
          }
        }
      }
    }
    return toReturn;
  }

  /**
   * Same selection as getJoinsForFields, keyed by table names instead of fields.
   */
  private static Collection<Join> getJoinsForTables(Entity entity, Collection<String> tables,
      Collection<Table> availTables, Collection<Join> availJoins) throws Exception {
    if (tables == null || tables.isEmpty()) {
      return Collections.emptyList();
    }
    Set<Table> addedTables = new HashSet<>(availTables.size() + tables.size());
    addedTables.addAll(availTables);
    Set<Join> toReturn = new LinkedHashSet<>();
    availJoins = new LinkedHashSet<>(availJoins);
    for (String table : tables) {
      if (!addedTables.add(Table.getTable(table))) {
        continue;
      }
      for (Join join : getJoinsForTable(entity, table)) {
        if (availJoins.add(join)) {
          toReturn.add(cloneJoin(join));
        }
      }
    }
    return toReturn;
  }

  public static void addJoinToSelectQuery(SelectQuery selectQuery, Entity entity,
      Collection<Field> fields) throws Exception {
    // A null query is ignored rather than failing.
    if (selectQuery == null || fields.isEmpty()) {
      return;
    }
    Collection<Join> joins = getJoinsForFields(entity, fields, selectQuery.getTableList(),
        selectQuery.getJoins());
    for (Join join : joins) {
      selectQuery.addJoin(join);
    }
  }

  public static void addJoinToSelectQueryUsingTables(SelectQuery selectQuery, Entity entity,
      Collection<String> tables) throws Exception {
    if (selectQuery == null || tables.isEmpty()) {
      return;
    }
    Collection<Join> joins = getJoinsForTables(entity, tables, selectQuery.getTableList(),
        selectQuery.getJoins());
    for (Join join : joins) {
      selectQuery.addJoin(join);
    }
  }

  private static Join cloneJoin(Join joinToClone) {
    return (Join) joinToClone.clone();
  }

  /**
   * Roots every query at the identifier table, which is the start of each stored join path; a
   * missing identifier table throws a RuntimeException.
   */
  private static SelectQuery getSelectQuery(Entity entity) throws Exception {
    return new SelectQueryImpl(
        Table.getTable(getIdentifierFieldTableName(entity)));
  }

  public static SelectQuery getSelectQueryWithRequiredFields(Entity entity, List<Field> fields)
      throws Exception {
    SelectQuery selectQuery = getSelectQuery(entity);
    addJoinToSelectQuery(selectQuery, entity, fields);
    return selectQuery;
  }

  public static SelectQuery getSelectQueryWithRequiredTables(Entity entity,
      Collection<String> tables) throws Exception {
    SelectQuery selectQuery = getSelectQuery(entity);
    addJoinToSelectQueryUsingTables(selectQuery, entity, tables);
    return selectQuery;
  }

  /**
   * Walks a criteria tree and passes each leaf column's table alias to the consumer, ignoring
   * columns of any Column subclass; a counter outside 0 to 1000 stops the walk.
   */
  public static void getColumnTableAliases(Criteria criteria, Consumer<String> tableAliasToAdd,
      Integer recursiveIteration) {
    if (recursiveIteration < 0 || recursiveIteration > 1000) {
      return;
    }
    if (criteria != null) {
      if (criteria.getLeftCriteria() == null) {
        Column column = criteria.getColumn();
        if (column != null && column.getClass().equals(Column.class)
            && column.getTableAlias() != null) {
          tableAliasToAdd.accept(column.getTableAlias());
        }
      } else {
        // The counter is raised before each child call, so with a start of 0 the left child gets 1
        // and the right child gets 2; it bounds total work rather than depth.
        getColumnTableAliases(criteria.getLeftCriteria(), tableAliasToAdd,
            recursiveIteration = Integer.valueOf(recursiveIteration.intValue() + 1));
        getColumnTableAliases(criteria.getRightCriteria(), tableAliasToAdd,
            recursiveIteration = Integer.valueOf(recursiveIteration.intValue() + 1));
      }
    }
  }

  /**
   * Null columns count as an empty list; only exact Column instances with a non-null alias reach
   * the consumer, in list order.
   */
  public static void getColumnTableAliases(List<Column> columns, Consumer<String> tableAliasesToAdd) {
    ((List<Column>) Optional.<List<Column>>ofNullable(columns).orElse(Collections.emptyList()))
            .stream().filter(column -> column.getClass().equals(Column.class))
            .map(Column::getTableAlias)
            .filter(Objects::nonNull)
            .forEach(tableAliasesToAdd);
  }
}
