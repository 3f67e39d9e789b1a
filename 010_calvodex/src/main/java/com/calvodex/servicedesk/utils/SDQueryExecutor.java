package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

/** Runs a select query on the database and hands its result rows to a transformer. */
public class SDQueryExecutor {

    /** Turns the rows of a query's result into a value. */
    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws SQLException;
    }

    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(query, connection)) {
            return transformer.transform(ds);
        }
    }

    /** As above, for any query (a union of select queries too). */
    public static <T> T execQuery(com.adventnet.ds.query.Query query, SDDataSetTransformer<T> transformer) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(query, connection)) {
            return transformer.transform(ds);
        }
    }

    /** As above, for a query given as SQL text. */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(sql, connection)) {
            return transformer.transform(ds);
        }
    }

    /** Runs a statement given as SQL text that changes the database; returns the rows it changed. */
    public static int execUpdate(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); java.sql.Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    /** As above; a query that only reads (readOnly) runs on a read-only connection. */
    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer, boolean readOnly) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            boolean wasReadOnly = connection.isReadOnly();
            connection.setReadOnly(readOnly);
            try (DataSet ds = relationalAPI.executeQuery(query, connection)) {
                return transformer.transform(ds);
            } finally {
                connection.setReadOnly(wasReadOnly);
            }
        }
    }
}
