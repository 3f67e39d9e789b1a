/*
 * Stand-in for the maker's SQL translator (SwisSQL API), which no registry serves: a query parsed by JSqlParser
 * (served), whose tables and columns can be renamed and written back as text.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;

/** Stand-in (SQL translator, see SwisSQLAPI): a table of a query's FROM clause (or a sub-query there), with its alias and join condition. */
public class FromTable {

    private FromItem item;
    private final Consumer<FromItem> replace;
    private final Join join;

    FromTable(FromItem item, Consumer<FromItem> replace, Join join) {
        this.item = item;
        this.replace = replace;
        this.join = join;
    }

    /** The table's name, or the SelectQueryStatement of a sub-query. */
    public Object getTableName() {
        if (item instanceof Table) {
            return ((Table) item).getName();
        }
        if (item instanceof ParenthesedSelect && ((ParenthesedSelect) item).getSelect() instanceof PlainSelect) {
            return new SelectQueryStatement((PlainSelect) ((ParenthesedSelect) item).getSelect());
        }
        return item.toString();
    }

    /** Names another table (a name) or puts a sub-query (a SelectQueryStatement, or its text) in the table's place, keeping its alias. */
    public void setTableName(Object tableName) {
        Alias alias = item.getAlias();
        FromItem newItem;
        if (tableName instanceof SelectQueryStatement) {
            newItem = new ParenthesedSelect().withSelect(((SelectQueryStatement) tableName).getPlainSelect());
        } else {
            String text = String.valueOf(tableName);
            newItem = new Table(text.trim().toUpperCase().startsWith("SELECT") ? "(" + text + ")" : text);
        }
        newItem.setAlias(alias);
        item = newItem;
        replace.accept(newItem);
    }

    public String getAliasName() {
        return item.getAlias() == null ? null : item.getAlias().getName();
    }

    public void setAliasName(String aliasName) {
        item.setAlias(aliasName == null ? null : new Alias(aliasName, false));
    }

    /** The join's ON condition; null for the first table or a join without one. */
    public WhereExpression getJoinExpression() {
        return join == null || join.getOnExpressions() == null ? null : new WhereExpression(new ArrayList<>(join.getOnExpressions()));
    }
}
