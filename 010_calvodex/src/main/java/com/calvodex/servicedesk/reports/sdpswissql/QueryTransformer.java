package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.HashMap;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;

/**
 * Walks a parsed query of a query report while it is made: preProcess first, then newInstance on
 * the query and on each sub-query, whose transformQuery(statement) visits, in the query's order, the
 * columns of its select list, its FROM tables (with their join conditions) and the columns of its
 * other clauses. A subclass renames what it finds and
 * sets isReplacementNeeded; aliasMap gives the table each alias of the query stands for.
 */
public abstract class QueryTransformer {

    protected boolean isReplacementNeeded;
    protected HashMap<String, String> aliasMap = new HashMap<>();

    protected QueryTransformer(SelectQueryStatement queryStatement) {
        preProcess();
        newInstance(queryStatement);
    }

    /** Runs before the query is walked. */
    protected void preProcess() {
    }

    /** Walks the query (the whole one, then each sub-query). */
    protected abstract void newInstance(SelectQueryStatement queryStatement);

    public void transformQuery(SelectQueryStatement queryStatement) {
        for (FromTable fromTable : queryStatement.getFromTables()) {
            if (fromTable.getTableName() instanceof String && fromTable.getAliasName() != null) {
                aliasMap.put(removeQuotes(fromTable.getAliasName()), removeQuotes((String) fromTable.getTableName()));
            }
        }
        for (TableColumn column : queryStatement.getSelectListColumns()) {
            transformQuery(column);
        }
        for (FromTable fromTable : queryStatement.getFromTables()) {
            transformQuery(fromTable);
        }
        for (TableColumn column : queryStatement.getTableColumns()) {
            transformQuery(column);
        }
        for (SelectQueryStatement subQuery : queryStatement.getSubQueries()) {
            newInstance(subQuery);
        }
    }

    /** A FROM table: a sub-query in its place is walked, then its join condition. */
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null) {
            Object tableName = fromTable.getTableName();
            if (!(tableName instanceof String)) {
                transformQuery(tableName);
            }
            transformQuery(fromTable.getJoinExpression());
        }
    }

    /** A column that the query names. */
    public void transformQuery(TableColumn column) {
    }

    /** Any part of the query: a sub-query, a table, a column or a condition. */
    public void transformQuery(Object part) {
        if (part instanceof SelectQueryStatement) {
            newInstance((SelectQueryStatement) part);
        } else if (part instanceof FromTable) {
            transformQuery((FromTable) part);
        } else if (part instanceof TableColumn) {
            transformQuery((TableColumn) part);
        } else if (part instanceof WhereExpression) {
            for (TableColumn column : ((WhereExpression) part).getTableColumns()) {
                transformQuery(column);
            }
            for (SelectQueryStatement subQuery : ((WhereExpression) part).getSubQueries()) {
                newInstance(subQuery);
            }
        }
    }

    /** A name without its quotes ("name", `name`, [name]). */
    protected String removeQuotes(String name) {
        if (name != null && name.length() > 1) {
            char first = name.charAt(0);
            char last = name.charAt(name.length() - 1);
            if ((first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']')) {
                return name.substring(1, name.length() - 1);
            }
        }
        return name;
    }
}
