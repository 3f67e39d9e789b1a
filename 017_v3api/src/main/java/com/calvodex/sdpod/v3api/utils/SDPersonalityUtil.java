/*
 * Works out which tables of a personality a DataObject needs and shapes that DataObject to match.
 * getNewDOForPersonality seeds a DataObject with one empty row per mandatory constituent table.
 * getTablesForInput picks the tables an input JSON touches, pulling in descendant tables that the
 * recursive getChildTables finds through foreign keys. getDOForInputData then removes the rows of
 * personality tables that are neither touched nor mandatory. getJoinBetweenTwoTables builds a
 * query join from the foreign-key metadata between two tables.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Join;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SDPersonalityUtil {

    public static DataObject getNewDOForPersonality(String personalityName) throws Exception{
        List<String> mandatoryTables = PersonalityConfigurationUtil.getMandatoryConstituentTables(personalityName);
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        // The tables are sorted by PersistenceUtil before insertion, so rows enter the DataObject
        // in the order that utility defines rather than in configuration order.
        mandatoryTables = PersistenceUtil.sortTables(mandatoryTables);
        for(String table : mandatoryTables){
            Row row = new Row(table);
            // Each row is new, and no column values are set on it here.
            PersistenceUtil.addChildRowIntoDO(dObj, row);
        }
        return dObj;
    }
    
   
	public static void addChildRowIntoDO(DataObject dobj, Row childRow) throws Exception {
		PersistenceUtil.addChildRowIntoDO(dobj, childRow);
	}
	
	/**
	 * Tables of identifier fields are always listed. A field present in inputJSON adds its own
	 * table plus every table that getChildTables finds under it within the personality. Example:
	 * an input {"subject":...} whose field sits in table A, where table B holds a foreign key to
	 * A, yields the identifier table, then A, then B. With no personality name, the entity's full
	 * table list is returned unfiltered.
	 */
	public static List<String> getTablesForInput( JSONObject inputJSON, Entity entity) throws DataAccessException, MetaDataException {
        List<Field> fields = EntityFields.getFields(entity);
        List<String> tablesForInput = new ArrayList();
        String personalityName = entity.getPersonalityName();
        if(personalityName != null ){
            List<String> tablesInPersonality = PersonalityConfigurationUtil.getConstituentTables(entity.getPersonalityName());
            for ( Field field : fields ){
                if ( field.isIdentifier() ) {
                    tablesForInput.add(field.getTableName());
                }
                String fieldName = field.getName();
                if ( inputJSON.has(fieldName) ){
                    if ( !tablesForInput.contains(field.getTableName()) ) {
                        tablesForInput.add(field.getTableName());
                    }
                    List<String> tempTables = getChildTables(field.getTableName(), tablesInPersonality);
                    for ( String table : tempTables ) {
                        if ( !tablesForInput.contains(table) ) {
                            tablesForInput.add(table);
                        }
                    }
                } 
            }
        }
        else{
            tablesForInput = entity.getAllTables();
        }
        return tablesForInput ;
    }
	
	public static List<String> getTablesForPersonality( Entity entity,String personalityName) throws DataAccessException{
		List<String> tablesForPersonality = PersonalityConfigurationUtil.getConstituentTables(personalityName);
		return tablesForPersonality ;
	}
    
    /**
     * For each constituent table of the personality, deletes the row of any table that is neither
     * in tablesInJson nor mandatory. The same dObj is changed in place and returned.
     */
    public static DataObject getDOForInputData( JSONObject inputJSON, DataObject dObj, Entity entity, List<String> tablesInJson, String personalityName ) throws DataAccessException {
        List<String> tablesInPersonality = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        List<String> mandatoryTables = PersonalityConfigurationUtil.getMandatoryConstituentTables(personalityName);
        for(String table : tablesInPersonality ){
            if ( !tablesInJson.contains(table) && !mandatoryTables.contains(table) ) {
                dObj.deleteRow(dObj.getRow(table));
            } 
        }
        return dObj;
    }
    
    public static List getChildTables(String tableName, List<String> tablesInPersonality) throws MetaDataException{
        return getChildTables( tableName, tablesInPersonality, new ArrayList());
    }
       
    /**
     * Depth-first search for the tables below tableName. First it collects every personality table
     * whose foreign key names tableName as master, then it searches each of those in turn, so
     * direct children come before grandchildren in the result. tempTables is shared across the
     * recursion, and any table already in it is skipped. childTables stops a table with several
     * such keys from being added twice. An empty childTables ends that branch.
     */
    public static List getChildTables(String tableName, List<String> tablesInPersonality, List tempTables) throws MetaDataException {
        List childTables = new ArrayList();
        List resTables = new ArrayList();
        for(String table : tablesInPersonality ){
            List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(tableName, table);
            if ( fks != null ) {
                 for (ForeignKeyDefinition fk : fks ) {
                     if ( fk.getMasterTableName().equals(tableName) && !tempTables.contains(table) && !childTables.contains(table) ) {
                         childTables.add(table);
                         resTables.add(table);
                         tempTables.add(tableName);
                     }
                 }
            }
        }
        if ( childTables.isEmpty() ) {
            return resTables;
        }
        for(Object table : childTables ){
            resTables.addAll(getChildTables( table.toString(), tablesInPersonality, tempTables));
        }
        return resTables;
    }

    /**
     * The join from fromTable to toTable along the first foreign key between them, whichever of the
     * two is its master; null when they have none.
     */
    public static Join getJoinBetweenTwoTables(String fromTable, String toTable) throws MetaDataException {
        List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(fromTable, toTable);
        if (fks == null || fks.isEmpty()) {
            fks = MetaDataUtil.getForeignKeys(toTable, fromTable);
        }
        if (fks == null || fks.isEmpty()) {
            return null;
        }
        // Only the first key is used when several keys link the two tables.
        ForeignKeyDefinition fk = fks.get(0);
        String[] refColumns = (String[]) fk.getFkRefColumns().toArray(new String[0]);
        String[] columns = (String[]) fk.getFkColumns().toArray(new String[0]);
        // The column arrays are ordered so that the first set belongs to fromTable: its referenced
        // columns when it is the master, its own foreign-key columns otherwise.
        if (fk.getMasterTableName().equals(fromTable)) {
            return new Join(fromTable, toTable, refColumns, columns, 2);
        }
        return new Join(fromTable, toTable, columns, refColumns, 2);
    }
}
