/*
 * Stand-in for the maker's SQL translator (SwisSQL API), which no registry serves: a query parsed by JSqlParser
 * (served), whose tables and columns can be renamed and written back as text.
 */
package com.adventnet.swissqlapi;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

/**
 * Stand-in for the maker's SQL translator (SwisSQL API), which no registry serves: it parses a
 * query's text, here through JSqlParser (served), into a statement whose tables and columns can be
 * renamed and written back as text.
 */
public class SwisSQLAPI {

    private final String sql;

    public SwisSQLAPI(String sql) {
        this.sql = sql;
    }

    /** The parsed statement: a SelectQueryStatement for a plain SELECT. */
    public Object parse() throws Exception {
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (statement instanceof PlainSelect) {
            return new SelectQueryStatement((PlainSelect) statement);
        }
        throw new Exception("Not a plain SELECT: " + sql);
    }
}
