/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the description of a module whose lists the framework builds: its tables by alias
 * (AQBManager reads them from sqlbuilder-modules.json).
 */
package com.calvodex.framework.sqlbuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleDetails {

    /** The module's name, as QueryGenerator and the API name it. */
    public String name;
    /** The alias of the table that the module's rows are of. */
    public String baseTable;
    /** The key of the module's rows in its JSON (the API's entity name); the base table's alias if none. */
    public String jsonname;
    /** The module's tables by alias. */
    public Map<String, TableDetails> tableDetails = new LinkedHashMap<>();
}
