/*
 * Stand-in for the maker's SQL translator (SwisSQL API), which no registry serves: a query parsed by JSqlParser
 * (served), whose tables and columns can be renamed and written back as text.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

/** Stand-in (SQL translator, see SwisSQLAPI): a condition or other expression, with the columns and sub-queries it names. */
public class WhereExpression {

    private final List<TableColumn> columns = new ArrayList<>();
    private final List<SelectQueryStatement> subQueries = new ArrayList<>();

    WhereExpression(List<Expression> expressions) {
        ExpressionVisitorAdapter<Void> visitor = new ExpressionVisitorAdapter<Void>() {
            @Override
            public <S> Void visit(Column column, S context) {
                columns.add(new TableColumn(column));
                return null;
            }

            @Override
            public <S> Void visit(ParenthesedSelect select, S context) {
                addSubQuery(select.getSelect());
                return null;
            }

            @Override
            public <S> Void visit(Select select, S context) {
                addSubQuery(select);
                return null;
            }
        };
        for (Expression expression : expressions) {
            if (expression != null) {
                expression.accept(visitor, null);
            }
        }
    }

    private void addSubQuery(Select select) {
        if (select instanceof PlainSelect) {
            subQueries.add(new SelectQueryStatement((PlainSelect) select));
        } else if (select instanceof ParenthesedSelect) {
            addSubQuery(((ParenthesedSelect) select).getSelect());
        }
    }

    /** The columns that the expression names, outside its sub-queries. */
    public List<TableColumn> getTableColumns() {
        return columns;
    }

    public List<SelectQueryStatement> getSubQueries() {
        return subQueries;
    }
}
