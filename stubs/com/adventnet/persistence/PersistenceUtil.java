/*
 * Stand-in for the maker's data platform (persistence): helpers over DataObjects and the table
 * order that foreign keys give, and random values for keys.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; // No I18N

    /** A random text of the length, of letters and digits (e.g. an access key in a URL). */
    public static String generateRandomValue(int length) {
        StringBuilder value = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            value.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return value.toString();
    }

    /**
     * Adds the row to the DataObject; each of its foreign key columns that is not set takes the
     * referenced value of the master table's row in the DataObject (a generated key too, resolved
     * when the rows are written).
     */
    public static void addChildRowIntoDO(DataObject dataObject, Row childRow) throws DataAccessException {
        TableDefinition td = childRow.definition();
        if (td != null) {
            for (Object o : td.getForeignKeyList()) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                Row parent = fk.getMasterTableName().equalsIgnoreCase(childRow.getTableName()) ? null : dataObject.getRow(fk.getMasterTableName());
                if (parent == null) {
                    continue;
                }
                for (Object c : fk.getForeignKeyColumns()) {
                    ForeignKeyColumnDefinition fc = (ForeignKeyColumnDefinition) c;
                    String local = fc.getLocalColumnDefinition().getColumnName();
                    if (childRow.get(local) == null) {
                        childRow.set(local, parent.get(fc.getReferencedColumnDefinition().getColumnName()));
                    }
                }
            }
        }
        dataObject.addRow(childRow);
    }

    /** The tables ordered so that each comes after the tables it references (masters first). */
    public static List sortTables(List tableNames) throws DataAccessException {
        List<String> rest = new ArrayList<>();
        for (Object o : tableNames) {
            rest.add((String) o);
        }
        List<String> sorted = new ArrayList<>();
        try {
            while (!rest.isEmpty()) {
                String next = null;
                for (String t : rest) {
                    boolean ready = true;
                    for (Object m : MetaDataUtil.getMasterTableNames(t)) {
                        ready &= ((String) m).equalsIgnoreCase(t) || !containsIgnoreCase(rest, (String) m);
                    }
                    if (ready) {
                        next = t;
                        break;
                    }
                }
                next = next == null ? rest.get(0) : next;
                rest.remove(next);
                sorted.add(next);
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return sorted;
    }

    private static boolean containsIgnoreCase(List<String> l, String s) {
        for (String x : l) {
            if (x.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
