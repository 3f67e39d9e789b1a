package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * create join to table for which fields exists while getting entity either by id or list
 * <p>
 * get entity joins for identifier field
 * <p>
 * get way to required field table and put join to each until our needed field table is reached
 * <p>
 * use SelectQueryImpl get entity joins for identifier field and add to select query
 * <p>
 * then check for other field which exists in different table both table1 and table 2 foreign key with
 */
public class DynamicTableJoinUtil {

    private static final Logger LOGGER = Logger.getLogger(DynamicTableJoinUtil.class.getName());

    private static final String NO_BASE_TABLE =  "no base table found for %s";

    private static final String NO_RELATION_FOUND =  "no relation found for %s to table %s";

    /**
     * getJoins() is called once, when apply() builds the predicate. Joins already in the query are
     * dropped.
     */
    private static final Function<SelectQuery,Predicate<Join>> SELECT_QUERY_DOES_NOT_HAVE_JOIN = selectQuery -> ((Predicate<Join>) selectQuery.getJoins()::contains)
            .negate();

    /**
     * A join whose referenced table is the base of the other sorts first, so the join that brings
     * a table in comes before the join that starts from it. Unrelated pairs compare equal.
     */
    private static final Comparator<Join> JOIN_COMPARATOR = (join1, join2) -> {
        if(join1.getReferencedTableName().equals(join2.getBaseTableName())){
            return -1;
        }
        if(join1.getBaseTableName().equals(join2.getReferencedTableName())){
            return 1;
        }
        return 0;
    };

    /**
     * Finds a path from master to slave through slave's neighbour tables. Returns a single join
     * when master is a neighbour, null when no neighbour leads to master. The path runs master
     * first and ends with the join into slave.
     */
    private static List<Join> resolveRelationBetweenTable(String master, String slave, Collection<String> availableTables, List<String> allowedTables, EntityTableRelation availableRelations, Set<Join> usedRelations) throws Exception {
        List<Join> relations = null;
        if(availableTables.contains(master)){
            relations = Collections.singletonList(getJoinFromFk(master, slave));
            usedRelations.addAll(relations);
            return relations;
        }

        // Two neighbours both reaching master means the path is ambiguous, and error 4008 is
        // raised with slave.
        boolean pathFound = false;
        for(String currentMaster : availableTables){
            Join currentMasterDefinition = getJoinFromFk(currentMaster, slave);

            // skipping already in use join in order to avoid cyclic dependency
            if(!currentMaster.equals(slave) && !isJoinPresent(usedRelations, currentMasterDefinition)) {
                //temporarily add used relations for avoiding unexpected path
                usedRelations.add(currentMasterDefinition);
                    // The callee gets a copy, so joins it records stay on this branch. The outer
                    // set only holds the one join added here for this loop pass.
                    List<Join> relationFromCMToM = resolveRelationBetweenTable(master, currentMaster, allowedTables, availableRelations, new HashSet<>(usedRelations));
                    if (relationFromCMToM != null && !relationFromCMToM.isEmpty()) {
                        if (pathFound) {
                            throw new SDPAPIException(4008, slave);
                        }
                        pathFound = true;
                        relations = new ArrayList<>(relationFromCMToM);
                        relations.add(currentMasterDefinition);
                    }
                // purge already found relations
                usedRelations.remove(currentMasterDefinition);
            }
        }
        return relations;
    }

    /**
     * True when any join to check equals a used join, or is its reverse with base and referenced
     * tables swapped. An empty collection gives false.
     */
    private static boolean isJoinPresent(Set<Join> joins, Collection<Join> joinsToCheck){
        return joins.stream().anyMatch(toCheck -> joinsToCheck.stream().anyMatch(join -> {
            if (!join.equals(toCheck)) {
                // compare to each other
                return join.getReferencedTableName().equals(toCheck.getBaseTableName()) && join.getBaseTableName().equals(toCheck.getReferencedTableName());
            }
            return true;
        }));
    }

    private static boolean isJoinPresent(Set<Join> joins, Join toCheck) {
        return isJoinPresent(joins, Collections.singleton(toCheck));
    }

    /**
     * Either way the join starts at the table passed as master to getJoinFromFk. Inverse swaps the
     * table order and lists fk columns before the referenced columns.
     */
    private static Join getAsJoin(ForeignKeyDefinition foreignKeyDefinition, boolean isInverse) {
        if(isInverse){
            return new Join(foreignKeyDefinition.getSlaveTableName(), foreignKeyDefinition.getMasterTableName(), (String[]) foreignKeyDefinition.getFkColumns().toArray(new String[0]), (String[]) foreignKeyDefinition.getFkRefColumns().toArray(new String[0]), 1);
        }
        return new Join(foreignKeyDefinition.getMasterTableName(), foreignKeyDefinition.getSlaveTableName(), (String[]) foreignKeyDefinition.getFkRefColumns().toArray(new String[0]), (String[]) foreignKeyDefinition.getFkColumns().toArray(new String[0]), 1);
    }

    /**
     * Only the first foreign key between the two tables is used. isInverse is set when the key
     * points from slave to master.
     */
    private static Join getJoinFromFk(String master, String slave) throws MetaDataException {
        ForeignKeyDefinition foreignKeyDefinition = MetaDataUtil.getForeignKeys(master, slave).get(0);
        return getAsJoin(foreignKeyDefinition, foreignKeyDefinition.getSlaveTableName().equals(master));
    }

    /**
     * Master stays the same through the recursion. Returns an empty list only when master equals
     * slave, and null when no path exists or the cached path would form a cycle.
     */
    private static List<Join> resolveRelationBetweenTable(String master, String slave, List<String> allowedTables ,EntityTableRelation availableRelations, Set<Join> usedRelations) throws Exception {
        List<Join> relations = Collections.emptyList();
        if(master.equals(slave)){
            return relations;
        }
        // add table relation for availableRelations which we found before and avoid expensive operation for getting new one
        if(availableRelations.getAvailableRelationForTable(slave) != null){
            // A cached path was stored for a table resolved earlier from the same master. Reusing
            // it avoids a new metadata search.
            relations = availableRelations.getAvailableRelationForTable(slave);

            // check for cycle
            if(isJoinPresent(usedRelations, relations)){
                return null;
            }

            usedRelations.addAll(relations);
            return relations;
        }

        // Candidates are tables linked to slave by a foreign key in either direction, itself
        // excluded, and limited to the entity's tables. LinkedHashSet keeps metadata order and
        // drops duplicates.
        Collection<String> slaveFkTables = Stream.of(MetaDataUtil.getMasterTableNames(slave), MetaDataUtil.getSlaveTableNames(slave)).
                                                flatMap(Collection<String>::stream).
                                                filter(((Predicate<String>) slave::equals).negate()).
                                                filter(allowedTables::contains).
                                                collect(Collectors.toCollection(LinkedHashSet::new));

        relations = resolveRelationBetweenTable(master, slave, slaveFkTables, allowedTables, availableRelations, new HashSet<>(usedRelations));

        if(relations != null && !relations.isEmpty()){
            usedRelations.addAll(relations);
            return relations;
        }
        return null;
    }

    /**
     * Resolution happens only when the identifier field's table is the first entry of
     * getAllTables. Otherwise no relations are recorded. Tables are resolved in list order, so
     * earlier paths are cached for later ones.
     */
    private static void resolveRelationDefinitions(Entity entity, EntityTableRelation entityTableRelation) throws Exception{
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.FINE, "resolve start for {0}",  new Object[]{entity.toString()});

        List<String> tables = entity.getAllTables();
        if(entity.getIdentifierField() != null){
            String idTable = entity.getIdentifierField().getTableName();
            if (idTable != null && idTable.equals(tables.get(0))) {
                for (String table : tables) {
                    if (!idTable.equals(table)) {
                        try {
                            List<Join> relations = resolveRelationBetweenTable(idTable, table, entity.getAllTables(), entityTableRelation, new HashSet<>());
                            // A table without a path is marked as a problem. setAvailableRelation
                            // ignores the null, so no entry is stored.
                            if( relations == null || relations.isEmpty()) {
                                LOGGER.log(Level.SEVERE, "no path found between {0} ---> {1} for {2} entity", new Object[]{idTable, table, entity.toString()});
                                entityTableRelation.setProblemTables(table);
                            }
                            entityTableRelation.setAvailableRelation(table, relations);
                        } catch (SDPAPIException exception) {
                            // Error 4008 marks the table named in the exception, and the table
                            // being resolved gets no entry. Other SDPAPIException codes are caught
                            // and leave no mark.
                            if (4008 == exception.getErrorCode()) {
                                entityTableRelation.setProblemTables(exception.getInputField());
                            }
                        }
                    }
                }
            }
        }
        LOGGER.log(Level.FINE, "resolve end for {0} and time taken {1}",  new Object[]{entity.toString(), System.currentTimeMillis() - startTime});
    }

    /**
     * Entities with any problem table lose their relation entirely. Only the others are made
     * read-only.
     */
    public static void initializeRelationDefinitions(String portal, EntityMetaDataHolder holder, boolean isDevelopmentBuild) throws Exception {
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "resolve start for portal {0}",  new Object[]{portal});
        Map<String, Entity>  entityMap = holder.getEntityMap();
        for(Entity entity : entityMap.values()){
            // Extends an existing relation for the entity if the holder has one, otherwise starts
            // a new one.
            EntityTableRelation entityTableRelation = Optional.ofNullable(holder.getEntityTableRelations(entity)).orElse(new EntityTableRelation(entity));
            resolveRelationDefinitions(entity, entityTableRelation);
            holder.setEntityTableRelations(entity, entityTableRelation);
        }
        Map<Boolean, List<EntityTableRelation>> problemRelationMap = entityMap.values().stream().map(holder::getEntityTableRelations).collect(Collectors.groupingBy(EntityTableRelation::haveProblemInRelation));
        problemRelationMap.getOrDefault(Boolean.FALSE, Collections.emptyList()).forEach(EntityTableRelation::finalizeVariables);
        problemRelationMap.getOrDefault(Boolean.TRUE, Collections.emptyList()).stream().map(EntityTableRelation::getEntity).forEach(holder::removeEntityTableRelation);
        holder.finalizeEntityTableRelation();
        LOGGER.log(Level.INFO, "resolve end for portal {0} with time {1}",  new Object[]{portal, System.currentTimeMillis() - startTime});
    }

    /**
     *  get entity joins for identifier field
     * @param entity entity
     * @return EntityTableRelation
     */
    private static EntityTableRelation getJoinsForTable(Entity entity){
        // Reads the static lookup on EntityMetaDataHolder, not a portal holder instance.
        return EntityMetaDataHolder.getEntityTableRelation(entity);
    }

    /**
     *
     * @param entity entity
     * @return get base table for entity
     * @throws RuntimeException on identifier field is null or table name is null
     */
    private static String getIdentifierFieldTableName(Entity entity) {
        if(entity.getIdentifierField() == null || entity.getIdentifierField().getTableName() == null){
            throw new RuntimeException(String.format(NO_BASE_TABLE, entity));
        }
        return entity.getIdentifierField().getTableName();
    }

    /**
     *
     * @param entity entity
     * @param tableName required tableName
     * @return table definitions
     * @throws RuntimeException on required tableName is not in allowed or entity identifier field's table name is not equal
     */
    private static List<Join> getJoinsForTable(Entity entity, String tableName) throws RuntimeException {
        // The base table needs no join. Any table without a stored path throws.
        if(tableName.equals(getIdentifierFieldTableName(entity))){
            return Collections.emptyList();
        }
        EntityTableRelation tableDefinitions = getJoinsForTable(entity);
        // get and if none throw error
        return Optional.ofNullable(tableDefinitions.getAvailableRelationForTable(tableName)).orElseThrow(() -> new RuntimeException(String.format(NO_RELATION_FOUND, entity, tableName)));
    }

    /**
     * add joins to select query for required fields
     * @param selectQuery select query (existing)
     * @param entity entity
     * @param fields fields (SDP API Input Fields)
     */
    public static void addJoinToSelectQuery(SelectQuery selectQuery, Entity entity, List<Field> fields) throws Exception{
        getJoinsForFieldsAsStream(entity, fields)
                .filter(SELECT_QUERY_DOES_NOT_HAVE_JOIN.apply(selectQuery))
                .forEach(selectQuery::addJoin);
    }

    /**
     * add joins to select query for required fields
     * @param selectQuery select query (existing)
     * @param entity entity
     * @param tables tables
     */
    public static void addJoinToSelectQueryUsingTables(SelectQuery selectQuery, Entity entity, List<String> tables) throws Exception{
        getJoinsForTablesAsStream(entity, tables)
                .filter(SELECT_QUERY_DOES_NOT_HAVE_JOIN.apply(selectQuery))
                .forEach(selectQuery::addJoin);
    }

    private static Join getAsLeftJoin(Join joinToClone){
        // Adds a clone so that the query never holds the Join kept in the relation map.
        return (Join) joinToClone.clone();
    }

    /**
     *  @param entity entity
     * @param fields SDP API Input Fields
     * @return Stream<Join> of joins exists for required fields
     * @throws RuntimeException on required tableName is not exists in allowed or entity identifier field's table name is not equal
     */
    private static Stream<Join> getJoinsForFieldsAsStream(Entity entity, List<Field> fields) throws RuntimeException{
        // A null list yields no joins, and fields without a table name are skipped. distinct()
        // removes joins shared by the paths of several tables before sorting.
        return Optional.ofNullable(fields).orElse(Collections.emptyList()).stream()
                .map(Field::getTableName)
                .filter(Objects::nonNull)
                .distinct()
                .flatMap(tableName -> getJoinsForTable(entity, tableName).stream())
                .distinct()
                .sorted(JOIN_COMPARATOR)
                .map(DynamicTableJoinUtil::getAsLeftJoin);
    }

    /**
     *  @param entity entity
     * @param tables tableNames
     * @return Stream<Join> of joins exists for required fields
     * @throws RuntimeException on required tableName is not exists in allowed or entity identifier field's table name is not equal
     */
    private static Stream<Join> getJoinsForTablesAsStream(Entity entity, List<String> tables) throws RuntimeException{
        return Optional.ofNullable(tables).orElse(Collections.emptyList()).stream()
                .flatMap(tableName -> getJoinsForTable(entity, tableName).stream())
                .distinct()
                .sorted(JOIN_COMPARATOR)
                .map(DynamicTableJoinUtil::getAsLeftJoin);
    }

    /**
     *
     * @param entity entity
     * @return SelectQuery object for base table of entity
     * @throws Exception on table name is null (very rare)
     */
    private static SelectQuery getSelectQuery(Entity entity) throws Exception{
        return new SelectQueryImpl(Table.getTable(getIdentifierFieldTableName(entity)));
    }

    /**
     * @param entity entity
     * @param fields SDP API Input Fields
     * @return SelectQuery with join for required fields
     * @throws Exception on required tableName is not exists in allowed or entity identifier field's table name is not equal (very rare)
     */
    public static SelectQuery getSelectQueryWithRequiredFields(Entity entity, List<Field> fields) throws Exception{
        SelectQuery selectQuery = getSelectQuery(entity);
        addJoinToSelectQuery(selectQuery, entity, fields);
        return selectQuery;
    }

    public static SelectQuery getSelectQueryWithRequiredTables(Entity entity, List<String> tables) throws Exception{
        SelectQuery selectQuery = getSelectQuery(entity);
        addJoinToSelectQueryUsingTables(selectQuery, entity, tables);
        return selectQuery;
    }

    public static void getColumnTableAliases(Criteria criteria, Consumer<String> tableAliasToAdd, Integer recursiveIteration){
        // The depth must stay within 0 to 1000. Deeper criteria are skipped without error. The
        // counter is incremented before each call, so from depth 0 the left side gets 1 and the
        // right side gets 2.
        if(recursiveIteration>= 0 && recursiveIteration<=1000) {
            if (criteria != null) {
                if (criteria.getLeftCriteria() == null) {
                    Column column = criteria.getColumn();
                    if (column != null) {
                        // Only exact Column instances count, not subclasses, and only when they
                        // have an alias.
                        if (column.getClass().equals(Column.class) && column.getTableAlias() != null) {
                            tableAliasToAdd.accept(column.getTableAlias());
                        }
                    }
                } else {
                    getColumnTableAliases(criteria.getLeftCriteria(), tableAliasToAdd, ++recursiveIteration);
                    getColumnTableAliases(criteria.getRightCriteria(), tableAliasToAdd, ++recursiveIteration);
                }
            }
        }
    }

    /**
     * A null list adds nothing. Subclasses of Column and null aliases are skipped.
     */
    public static void getColumnTableAliases(List<Column> columns, Consumer<String> tableAliasesToAdd){
        Optional.ofNullable(columns).orElse(Collections.emptyList()).stream().filter(column -> column.getClass().equals(Column.class)).map(Column::getTableAlias).filter(Objects::nonNull).forEach(tableAliasesToAdd);
    }
}
