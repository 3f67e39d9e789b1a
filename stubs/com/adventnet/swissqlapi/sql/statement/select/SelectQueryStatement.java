/*
 * Stand-in for the maker's SQL translator (SwisSQL API), which no registry serves: a query parsed by JSqlParser
 * (served), whose tables and columns can be renamed and written back as text.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Stand-in (SQL translator, see SwisSQLAPI): a parsed SELECT, its FROM tables, the columns it names
 * and its sub-queries; changes made through them show in its text (toString).
 */
public class SelectQueryStatement {

    private final PlainSelect select;

    public SelectQueryStatement(PlainSelect select) {
        this.select = select;
    }

    PlainSelect getPlainSelect() {
        return select;
    }

    /** The FROM clause's tables, the first then each join's. */
    public List<FromTable> getFromTables() {
        List<FromTable> tables = new ArrayList<>();
        if (select.getFromItem() != null) {
            tables.add(new FromTable(select.getFromItem(), select::setFromItem, null));
        }
        if (select.getJoins() != null) {
            for (Join join : select.getJoins()) {
                tables.add(new FromTable(join.getRightItem(), join::setRightItem, join));
            }
        }
        return tables;
    }

    private List<Expression> selectList() {
        List<Expression> expressions = new ArrayList<>();
        if (select.getSelectItems() != null) {
            for (SelectItem<?> item : select.getSelectItems()) {
                expressions.add(item.getExpression());
            }
        }
        return expressions;
    }

    private List<Expression> clauses() {
        List<Expression> expressions = new ArrayList<>();
        expressions.add(select.getWhere());
        if (select.getGroupBy() != null) {
            expressions.add(select.getGroupBy().getGroupByExpressionList());
        }
        expressions.add(select.getHaving());
        if (select.getOrderByElements() != null) {
            for (OrderByElement order : select.getOrderByElements()) {
                expressions.add(order.getExpression());
            }
        }
        return expressions;
    }

    /** The columns that the select list names (not its sub-queries'). */
    public List<TableColumn> getSelectListColumns() {
        return new WhereExpression(selectList()).getTableColumns();
    }

    /** The columns that WHERE, GROUP BY, HAVING and ORDER BY name (not the joins' conditions, nor sub-queries'). */
    public List<TableColumn> getTableColumns() {
        return new WhereExpression(clauses()).getTableColumns();
    }

    /** The sub-queries of the select list and those clauses. */
    public List<SelectQueryStatement> getSubQueries() {
        List<Expression> all = selectList();
        all.addAll(clauses());
        return new WhereExpression(all).getSubQueries();
    }

    @Override
    public String toString() {
        return select.toString();
    }
}
