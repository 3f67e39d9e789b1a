/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.sqlbuilder.QueryGenerator): a
 * query of a module by its fields' API names. It starts at the module's base table, or at another of
 * its tables, joins (left) the tables that the fields, conditions and sorts need along the module's
 * tree (AQBManager), and gives the data layer's SelectQuery. Each table is read with its primary key
 * and the columns that join it, so its rows can be told apart and hung under their parents; a grouped
 * query reads only its group fields and aggregates.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryGenerator {

    private final ModuleDetails module;
    private final String baseAlias;
    private final List<String> fields = new ArrayList<>();
    private final List<SortDetails> sorts = new ArrayList<>();
    private final List<String> groupFields = new ArrayList<>();
    private final List<AggregateColumn> aggregates = new ArrayList<>();
    private Criteria having;
    private final List<String> selectedFields = new ArrayList<>();
    private Compare compare;

    public QueryGenerator(String moduleName) throws ValidationException {
        this(moduleName, null);
    }

    /** A query of the module that starts at its table of the given alias (its base table if null). */
    public QueryGenerator(String moduleName, String baseTableAlias) throws ValidationException {
        this.module = AQBManager.getInstance().getModuleDetails(moduleName);
        this.baseAlias = baseTableAlias == null ? module.baseTable : baseTableAlias;
        if (!module.tableDetails.containsKey(baseAlias)) {
            throw new ValidationException("No table [" + baseAlias + "] in module [" + moduleName + "]", APIConstants.GENERAL_FAILURE);
        }
    }

    public ModuleDetails getModuleDetails() {
        return module;
    }

    public String getBaseTableAlias() {
        return baseAlias;
    }

    public String[] getFields() {
        return fields.toArray(new String[0]);
    }

    public void addFields(String[] fieldNames) {
        for (String f : fieldNames) {
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }
    }

    /** The condition joins those already given by and. */
    public void addCriteria(Compare compareObj) {
        compare = compare == null ? compareObj : compare.and(compareObj);
    }

    public Compare getCriteria() {
        return compare;
    }

    public void addSortFields(List<SortDetails> sortDetails) {
        sorts.addAll(sortDetails);
    }

    public void addGroupFields(String[] fieldNames) {
        addGroupFields(fieldNames, null);
    }

    /** Groups the rows by the fields; the having criteria is on the data layer's columns. */
    public void addGroupFields(String[] fieldNames, Criteria havingCriteria) {
        for (String f : fieldNames) {
            groupFields.add(f);
        }
        having = havingCriteria;
    }

    public void addAggregateFields(List<AggregateColumn> aggregateColumns) {
        aggregates.addAll(aggregateColumns);
    }

    public boolean isGrouped() {
        return !groupFields.isEmpty() || !aggregates.isEmpty();
    }

    /** The field of the module by its API name. */
    public ColumnDetails getColumn(String field) throws ValidationException {
        for (TableDetails table : module.tableDetails.values()) {
            ColumnDetails c = table.columns.get(field);
            if (c != null) {
                return c;
            }
        }
        throw new ValidationException("No field [" + field + "] in module [" + module.name + "]", APIConstants.GENERAL_FAILURE);
    }

    public SelectQuery getSelectQuery() throws Exception {
        TableDetails base = module.tableDetails.get(baseAlias);
        SelectQuery query = new SelectQueryImpl(Table.getTable(base.name, baseAlias));
        Set<String> joined = new LinkedHashSet<>();
        joined.add(baseAlias);
        if (isGrouped()) {
            // the group fields, the aggregates (under their columns' names), and any other field as
            // the largest of its group: one row a group
            selectedFields.clear();
            List<Column> groupColumns = new ArrayList<>();
            for (String f : groupFields) {
                Column c = column(query, joined, f);
                query.addSelectColumn(c);
                groupColumns.add(c);
                selectedFields.add(f);
            }
            List<String> rest = new ArrayList<>(fields);
            rest.removeAll(groupFields);
            for (AggregateColumn a : aggregates) {
                Column c = column(query, joined, a.field);
                Column fn = "COUNT".equalsIgnoreCase(a.function) ? c.count() : "SUMMATION".equalsIgnoreCase(a.function) ? c.summation()
                        : "AVERAGE".equalsIgnoreCase(a.function) ? c.average() : "MAXIMUM".equalsIgnoreCase(a.function) ? c.maximum() : c.minimum();
                fn.setColumnAlias(c.getColumnName());
                query.addSelectColumn(fn);
                selectedFields.add(a.field);
                rest.remove(a.field);
            }
            for (String f : rest) {
                Column c = column(query, joined, f);
                if (!groupColumns.isEmpty() && !isSelected(query, c)) {
                    Column fn = c.maximum();
                    fn.setColumnAlias(c.getColumnName());
                    query.addSelectColumn(fn);
                    selectedFields.add(f);
                }
            }
            if (!groupColumns.isEmpty()) {
                query.setGroupByClause(new GroupByClause(groupColumns, having));
            }
        } else {
            for (String f : fields) {
                column(query, joined, f);
            }
        }
        if (compare != null) {
            query.setCriteria(criteria(query, joined, compare));
        }
        for (SortDetails s : sorts) {
            query.addSortColumn(new SortColumn(column(query, joined, s.field), s.ascending));
        }
        if (!isGrouped()) {
            for (String alias : joined) {
                for (String c : keyColumns(alias)) {
                    addSelect(query, Column.getColumn(alias, c));
                }
            }
            for (String f : fields) {
                addSelect(query, column(query, joined, f));
            }
        }
        return query;
    }

    /** Whether the column, or an aggregate of it, is selected already. */
    private static boolean isSelected(SelectQuery query, Column c) {
        for (Object o : query.getSelectColumns()) {
            Column s = (Column) o;
            Column plain = s.getFunctionName() != null && s.getColumn() != null ? s.getColumn() : s;
            if (plain.getTableAlias() != null && plain.getTableAlias().equalsIgnoreCase(c.getTableAlias()) && c.getColumnName().equalsIgnoreCase(plain.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    /** The fields of a grouped query, in the order of its select columns (after getSelectQuery). */
    public List<String> getSelectedFields() {
        return selectedFields;
    }

    private static void addSelect(SelectQuery query, Column c) {
        for (Object o : query.getSelectColumns()) {
            Column s = (Column) o;
            if (s.getFunctionName() == null && c.getTableAlias().equalsIgnoreCase(s.getTableAlias()) && c.getColumnName().equalsIgnoreCase(s.getColumnName())) {
                return;
            }
        }
        query.addSelectColumn(c);
    }

    /** The table's primary key and the columns that join it to its parent and its children. */
    private List<String> keyColumns(String alias) throws Exception {
        TableDetails table = module.tableDetails.get(alias);
        List<String> cols = new ArrayList<>();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table.name);
        if (td != null && td.getPrimaryKey() != null) {
            cols.addAll(td.getPrimaryKey().getColumnList());
        }
        if (table.relationship != null) {
            cols.add(table.relationship[1]);
        }
        for (TableDetails child : module.tableDetails.values()) {
            if (alias.equals(child.parenttable) && child.relationship != null) {
                cols.add(child.relationship[0]);
            }
        }
        return cols;
    }

    /** The data layer's column of the field, its table joined to the query. */
    private Column column(SelectQuery query, Set<String> joined, String field) throws Exception {
        ColumnDetails c = getColumn(field);
        join(query, joined, c.table);
        return Column.getColumn(c.table, c.name);
    }

    private Criteria criteria(SelectQuery query, Set<String> joined, Compare cmp) throws Exception {
        if (cmp.getOperator() != null) {
            Criteria left = criteria(query, joined, cmp.getLeft());
            Criteria right = criteria(query, joined, cmp.getRight());
            return "OR".equals(cmp.getOperator()) ? left.or(right) : left.and(right);
        }
        return new Criteria(column(query, joined, cmp.getColumn()), cmp.getValue(), cmp.getComparator(), cmp.isCaseSensitive());
    }

    /** Joins the table along the module's tree, from the query's first table. */
    private void join(SelectQuery query, Set<String> joined, String alias) {
        if (joined.contains(alias)) {
            return;
        }
        List<String> up = ancestors(baseAlias);
        List<String> down = ancestors(alias);
        String common = null;
        for (String a : up) {
            if (down.contains(a)) {
                common = a;
                break;
            }
        }
        // up from the first table to the common ancestor, each table joined to its parent
        for (int i = 0; i + 1 < up.size() && !up.get(i).equals(common); i++) {
            TableDetails child = module.tableDetails.get(up.get(i));
            TableDetails parent = module.tableDetails.get(up.get(i + 1));
            if (joined.add(parent.alias)) {
                query.addJoin(new Join(Table.getTable(child.name, child.alias), Table.getTable(parent.name, parent.alias),
                        new String[] {child.relationship[1]}, new String[] {child.relationship[0]}, QueryConstants.LEFT_JOIN));
            }
        }
        // down from the common ancestor to the table
        int from = down.indexOf(common);
        for (int i = from; i > 0; i--) {
            TableDetails parent = module.tableDetails.get(down.get(i));
            TableDetails child = module.tableDetails.get(down.get(i - 1));
            if (joined.add(child.alias)) {
                query.addJoin(new Join(Table.getTable(parent.name, parent.alias), Table.getTable(child.name, child.alias),
                        new String[] {child.relationship[0]}, new String[] {child.relationship[1]}, QueryConstants.LEFT_JOIN));
            }
        }
    }

    /** The table's alias, its parent's, and so on up to the module's root. */
    private List<String> ancestors(String alias) {
        List<String> l = new ArrayList<>();
        for (String a = alias; a != null; a = module.tableDetails.get(a).parenttable) {
            l.add(a);
        }
        return l;
    }
}
