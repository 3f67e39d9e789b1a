/*
 * Stand-in for the maker's data platform (query API): a CASE WHEN criteria THEN value ... ELSE
 * value END column, selected under its alias or set by an UpdateQuery.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    private final List<Criteria> whens = new ArrayList<>();
    private final List<Object> thens = new ArrayList<>();
    private Object elseValue;

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
    }

    /** When the criteria holds, the value (a value or a Column). */
    public void addWhen(Criteria criteria, Object value) {
        whens.add(criteria);
        thens.add(value);
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    public List<Criteria> getWhenCriteria() {
        return whens;
    }

    public List<Object> getThenValues() {
        return thens;
    }

    public Object getElseValue() {
        return elseValue;
    }
}
