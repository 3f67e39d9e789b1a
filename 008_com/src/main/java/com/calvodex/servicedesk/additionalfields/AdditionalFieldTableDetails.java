package com.calvodex.servicedesk.additionalfields;

import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;

/**
 * Holds the table details of an additional field
 */
public class AdditionalFieldTableDetails {
    String tableNameForUDF=null;
    boolean isDynamicTables = false;
    ArrayList relatedTableNames=new ArrayList();
    ArrayList listViewNames=new ArrayList();

    public boolean isDynamicTables() {
        return isDynamicTables;
    }

    public void setDynamicTables(boolean dynamicTables) {
        isDynamicTables = dynamicTables;
    }

    /**
     * Gives the dynamic table name of the module
     *
     * @return tableNameForUDF
     */
    public String getTableNameForUDF() {

        return tableNameForUDF;
    }

    /**
     * Sets the dynamic table name of the module
     * @param tableNameForUDF
     */
    public void setTableNameForUDF(String tableNameForUDF) {
        // The argument is stored only after MDHSettings maps it to its dynamic name. The getter
        // therefore returns the mapped name, not the value passed in.
        this.tableNameForUDF = MDHSettings.getInstance().getDynamicTableName(tableNameForUDF);
    }

    /**
     * Gives list of the dynamic names of all the tables where the field is added
     *
     * @return relatedTableNames
     */
    public ArrayList getRelatedTableNames() {
        return relatedTableNames;
    }

    /**
     * Sets list of the dynamic names of all the tables where the field is added
     * @param relatedTableNames
     */
    public void setRelatedTableNames(ArrayList relatedTableNames) {
        // A new list is built, so the caller's list is not kept. Each element is cast to String,
        // and a non-String element throws ClassCastException.
        ArrayList dynamicRelatedTableNames=new ArrayList();
        for(Object relatedTableName : relatedTableNames){
            dynamicRelatedTableNames.add(MDHSettings.getInstance().getDynamicTableName((String)relatedTableName));
        }
        this.relatedTableNames=dynamicRelatedTableNames;
    }

    /**
     * Gives list of all Listview names
     *
     * @return listViewNames
     */
    public ArrayList getListViewNames() {
        return listViewNames;
    }

    /**
     * Unlike the related table names, list view names are stored exactly as given, with no dynamic
     * name mapping.
     */
    public void setListViewNames(ArrayList listViewNames) {
        this.listViewNames = listViewNames;
    }

}
