/*
 * Stand-in for the maker's data platform (metadata): table definitions and foreign keys, read
 * from the database's own metadata (JDBC DatabaseMetaData) and kept until the schema changes.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetaDataUtil {
    private static volatile Map<String, TableDefinition> tables;

    /** Forgets the read definitions; the next call reads them again (after a schema change). */
    public static synchronized void clearCache() {
        tables = null;
    }

    private static Map<String, TableDefinition> tables() throws MetaDataException {
        Map<String, TableDefinition> t = tables;
        if (t != null) {
            return t;
        }
        synchronized (MetaDataUtil.class) {
            if (tables == null) {
                try (Connection c = RelationalAPI.getInstance().getConnection()) {
                    tables = read(c.getMetaData());
                } catch (SQLException e) {
                    throw new MetaDataException("Cannot read the database metadata", e);
                }
            }
            return tables;
        }
    }

    private static Map<String, TableDefinition> read(DatabaseMetaData md) throws SQLException {
        Map<String, TableDefinition> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String schema = RelationalAPI.SCHEMA;
        try (ResultSet rs = md.getTables(null, schema, null, new String[] {"TABLE", "BASE TABLE"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                map.put(name, new TableDefinition(name));
            }
        }
        try (ResultSet rs = md.getColumns(null, schema, null, null)) {
            while (rs.next()) {
                TableDefinition td = map.get(rs.getString("TABLE_NAME"));
                if (td != null) {
                    td.addColumnDefinition(new ColumnDefinition(td.getTableName(), rs.getString("COLUMN_NAME"),
                            rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
                            "YES".equals(rs.getString("IS_AUTOINCREMENT")), rs.getString("COLUMN_DEF")));
                }
            }
        }
        for (TableDefinition td : map.values()) {
            TreeMap<Integer, String> pkCols = new TreeMap<>();
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setTableName(td.getTableName());
            try (ResultSet rs = md.getPrimaryKeys(null, schema, td.getTableName())) {
                while (rs.next()) {
                    pk.setName(rs.getString("PK_NAME"));
                    pkCols.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            pkCols.values().forEach(pk::addColumnName);
            if (!pkCols.isEmpty()) {
                td.setPrimaryKey(pk);
            }
        }
        for (TableDefinition td : map.values()) {
            Map<String, ForeignKeyDefinition> fks = new java.util.LinkedHashMap<>();
            try (ResultSet rs = md.getImportedKeys(null, schema, td.getTableName())) {
                while (rs.next()) {
                    String master = rs.getString("PKTABLE_NAME");
                    String name = rs.getString("FK_NAME");
                    ForeignKeyDefinition fk = fks.computeIfAbsent(name, n -> new ForeignKeyDefinition(n, td.getTableName(),
                            map.containsKey(master) ? map.get(master).getTableName() : master));
                    fk.setConstraints(rs.getShort("DELETE_RULE"));
                    TableDefinition mtd = map.get(master);
                    fk.addForeignKeyColumns(new ForeignKeyColumnDefinition(
                            td.getColumnDefinitionByName(rs.getString("FKCOLUMN_NAME")),
                            mtd == null ? null : mtd.getColumnDefinitionByName(rs.getString("PKCOLUMN_NAME"))));
                }
            }
            fks.values().forEach(td::addForeignKey);
        }
        return map;
    }

    /** The definition of the table, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        return tableName == null ? null : tables().get(tableName);
    }

    public static List getTableDefinitions() throws MetaDataException {
        return new ArrayList<>(tables().values());
    }

    /**
     * The foreign keys between the two tables: first those of the second table that reference the
     * first, then those of the first that reference the second.
     */
    public static List<ForeignKeyDefinition> getForeignKeys(String tableName1, String tableName2) throws MetaDataException {
        List<ForeignKeyDefinition> l = new ArrayList<>();
        addForeignKeys(l, tableName2, tableName1);
        if (!tableName1.equalsIgnoreCase(tableName2)) {
            addForeignKeys(l, tableName1, tableName2);
        }
        return l;
    }

    private static void addForeignKeys(List<ForeignKeyDefinition> l, String slave, String master) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(slave);
        if (td == null) {
            return;
        }
        for (Object o : td.getForeignKeyList()) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            if (fk.getMasterTableName().equalsIgnoreCase(master)) {
                l.add(fk);
            }
        }
    }

    /** The column's name as the table defines it (its case), or null when the table has no such column. */
    public static String getDefinedColumnName(String tableName, String columnName) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getColumnName();
    }

    /** The tables that the given table references. */
    public static List getMasterTableNames(String tableName) throws MetaDataException {
        List<String> l = new ArrayList<>();
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td != null) {
            for (Object o : td.getForeignKeyList()) {
                String m = ((ForeignKeyDefinition) o).getMasterTableName();
                if (!l.contains(m)) {
                    l.add(m);
                }
            }
        }
        return l;
    }

    /** The tables that reference the given table. */
    public static List getSlaveTableNames(String tableName) throws MetaDataException {
        List<String> l = new ArrayList<>();
        for (TableDefinition td : tables().values()) {
            for (Object o : td.getForeignKeyList()) {
                if (((ForeignKeyDefinition) o).getMasterTableName().equalsIgnoreCase(tableName) && !l.contains(td.getTableName())) {
                    l.add(td.getTableName());
                }
            }
        }
        return l;
    }

    /** The foreign keys of other tables that reference the table's column. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
        List<ForeignKeyDefinition> l = new ArrayList<>();
        for (TableDefinition td : tables().values()) {
            for (Object o : td.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                if (fk.getMasterTableName().equalsIgnoreCase(tableName) && fk.getFkRefColumns().stream().anyMatch(columnName::equalsIgnoreCase)) {
                    l.add(fk);
                }
            }
        }
        return l;
    }
}
