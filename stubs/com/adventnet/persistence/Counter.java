/*
 * Stand-in for the maker's data platform (persistence): named counters kept in the database (table
 * DataLayerCounter, made on first use), each value handed out once. The data layer's generated
 * keys come from here too.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Counter {
    private static volatile boolean tableMade;

    private static Connection connection() throws SQLException {
        // Outside any open transaction: a value handed out stays handed out.
        Connection c = RelationalAPI.getInstance().newConnection();
        if (!tableMade) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS DataLayerCounter (NAME VARCHAR(250) PRIMARY KEY, VAL BIGINT NOT NULL)");
            }
            tableMade = true;
        }
        return c;
    }

    private static Long read(Connection c, String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT VAL FROM DataLayerCounter WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static void write(Connection c, String name, long value, boolean insert) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(insert ? "INSERT INTO DataLayerCounter (VAL, NAME) VALUES (?, ?)"
                : "UPDATE DataLayerCounter SET VAL = ? WHERE NAME = ?")) {
            ps.setLong(1, value);
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    /** The next value of the counter; a new counter starts at 1. */
    public static Long nextValue(String name) throws DataAccessException {
        return nextValue(name, 1L);
    }

    /** The next value of the counter; a new counter starts at the given value. */
    public static synchronized Long nextValue(String name, Long initialValue) throws DataAccessException {
        try (Connection c = connection()) {
            Long cur = read(c, name);
            long next = cur == null ? (initialValue == null ? 1L : initialValue) : cur + 1;
            write(c, name, next, cur == null);
            return next;
        } catch (SQLException e) {
            throw new DataAccessException("Counter " + name, e);
        }
    }

    /** The value last handed out; for a new counter, the value before its start. */
    public static Long currentValue(String name) throws DataAccessException {
        return currentValue(name, 1L);
    }

    public static synchronized Long currentValue(String name, Long initialValue) throws DataAccessException {
        try (Connection c = connection()) {
            Long cur = read(c, name);
            return cur != null ? cur : (initialValue == null ? 1L : initialValue) - 1;
        } catch (SQLException e) {
            throw new DataAccessException("Counter " + name, e);
        }
    }

    public static synchronized void remove(String name) throws DataAccessException {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("DELETE FROM DataLayerCounter WHERE NAME = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Counter " + name, e);
        }
    }
}
