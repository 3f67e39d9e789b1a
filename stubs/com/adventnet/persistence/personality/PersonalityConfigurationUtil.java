/*
 * Stand-in for the maker's data platform (personalities): a personality is a named group of
 * tables (its dominant table first). The personalities are the schema's: each table of the
 * database dominates the personality of its own name, whose other tables are those that extend it
 * one to one (their primary key is a foreign key to it), and theirs in turn. Only the dominant
 * table is mandatory. A name that is no table of the database is no personality: asking for it fails.
 */
package com.adventnet.persistence.personality;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonalityConfigurationUtil {

    public static List getConstituentTables(String personalityName) throws DataAccessException {
        List<String> tables = new ArrayList<>(getMandatoryConstituentTables(personalityName));
        try {
            for (int i = 0; i < tables.size(); i++) {
                for (Object slave : MetaDataUtil.getSlaveTableNames(tables.get(i))) {
                    if (!tables.contains(slave) && extendsOneToOne((String) slave, tables.get(i))) {
                        tables.add((String) slave);
                    }
                }
            }
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return tables;
    }

    public static List getMandatoryConstituentTables(String personalityName) throws DataAccessException {
        TableDefinition dominant;
        try {
            dominant = MetaDataUtil.getTableDefinitionByName(personalityName);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        if (dominant == null) {
            throw new DataAccessException("The personality " + personalityName + " is not defined");
        }
        return Collections.singletonList(dominant.getTableName());
    }

    /** Whether the slave table's primary key is a foreign key to the master table. */
    private static boolean extendsOneToOne(String slave, String master) throws MetaDataException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
        if (td.getPrimaryKey() == null) {
            return false;
        }
        for (Object o : td.getForeignKeyList()) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            if (fk.getMasterTableName().equalsIgnoreCase(master)
                    && sameColumns(fk.getFkColumns(), td.getPrimaryKey().getColumnList())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameColumns(List<String> a, List<String> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (String c : a) {
            if (b.stream().noneMatch(c::equalsIgnoreCase)) {
                return false;
            }
        }
        return true;
    }
}
