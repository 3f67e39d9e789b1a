/*
 * Stand-in for the maker's data platform (metadata): a named set of table definitions (a module),
 * registered through DataAccess.addDataDictionary.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary implements java.io.Serializable {
    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addTableDefinition(TableDefinition tableDefinition) {
        tableDefinitions.add(tableDefinition);
    }

    public List getTableDefinitions() {
        return tableDefinitions;
    }
}
