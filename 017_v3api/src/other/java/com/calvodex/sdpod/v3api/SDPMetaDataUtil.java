/*
 * Static helpers that read table metadata through MetaDataUtil and shape select queries.
 * Foreign-key lookups between a parent and child table return the local column of the first column
 * of the first foreign key. One variant falls back to a PreDefaultEntityHandler when no key list
 * exists. Query helpers build a left-joined or personality-based SelectQuery and strip its select
 * columns so callers can add their own. Other helpers report column nullability, date typing, and
 * which tables in a DataObject relate to a given parent.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods pertaining to Dataobject and metadata utility
 */
public class SDPMetaDataUtil
{
   private static final Logger LOGGER = Logger.getLogger(SDPMetaDataUtil.class.getName());

   /**
    * Looks up the column definition of tableName and reports whether that column allows nulls.
    */
   public static boolean isNullable(String tableName, String colName) throws Exception
   {
      TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
      ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
      return colDef.isNullable();
   }

   /**
    * Returns null unless Resources is among tableName's master tables and Resources also has a
    * foreign key with refEntityMappingTable. That second lookup only gates the result; the
    * returned name is the column linking tableName to Resources.
    */
   public static String getColumnThatRefersResources(String tableName, String refEntityMappingTable) throws Exception
   {
      List tables = MetaDataUtil.getMasterTableNames(tableName);
      if (tables.contains("Resources"))
      {
         String colNameInResourcesTable = getReferringColumnName("Resources", refEntityMappingTable);
         if (colNameInResourcesTable != null)
         {
            return getReferringColumnName("Resources", tableName);
         }
      }
      return null;
   }

   // Returns the name of the column that contains the Id of the parentTable
   // e.g. getReferringColumnName("Resources", "Project") can return
   // "REQUESTID","PROJECTID"
   // as some tables can have more than one foreign keys on Resources table.
   public static String getReferringColumnName(String parentTable, String childTable) throws Exception
   {
      List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
      if (foreignKeys == null)
      {
         return null;
      }
      Iterator iter = foreignKeys.iterator();
      // Only the first foreign key and its first column are read, so with several keys the result
      // follows list order, e.g. REQUESTID rather than PROJECTID.
      if (iter.hasNext())
      {
         ForeignKeyDefinition fkdef = (ForeignKeyDefinition) iter.next();
         List<ForeignKeyColumnDefinition> fkcolDefList = fkdef.getForeignKeyColumns();
         // The same iterator variable is reused for the column list of that first key.
         iter = fkcolDefList.iterator();
         if (iter.hasNext())
         {
            ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
            ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
            ColumnDefinition referencedCol = fkcolDef.getReferencedColumnDefinition();
            String localColName = localCol.getColumnName();
            return localColName;
         }
      }
      return null;
   }

   /**
    * Same lookup as the two-argument form, except when MetaDataUtil returns no key list at all and
    * an entity is given. In that case the parent column comes from the entity's handler, keyed by
    * the entity's identifier field.
    */
   public static String getReferringColumnName(String parentTable, String childTable, Entity entity) throws Exception
   {
      List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
      if (foreignKeys == null)
      {
         if (entity != null)
         {
            EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(entity);
            // Handlers of any other type give no fallback, so the method returns null.
            if (handler instanceof PreDefaultEntityHandler)
            {
               return ((PreDefaultEntityHandler) handler).getParentColumnName(EntityFields.getIdentifierField(entity));
            }
         }
         return null;
      }
      // A non-null but empty key list skips the handler fallback above and returns null.
      Iterator iter = foreignKeys.iterator();
      if (iter.hasNext())
      {
         ForeignKeyDefinition fkdef = (ForeignKeyDefinition) iter.next();
         List<ForeignKeyColumnDefinition> fkcolDefList = fkdef.getForeignKeyColumns();
         iter = fkcolDefList.iterator();
         if (iter.hasNext())
         {
            ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
            ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
            ColumnDefinition referencedCol = fkcolDef.getReferencedColumnDefinition();
            String localColName = localCol.getColumnName();
            return localColName;
         }
      }
      return null;
   }

   // Creates a list of tables and builds the select query using those tables,
   // but without select columns
   // so that the caller can add their required select columns and will not get
   // error when no columns are added.
   public static SelectQuery getSelectQueryWithoutSelectColumns(List allTables) throws Exception
   {
      // QueryConstructor receives this copy, not the caller's list.
      List tablesCopy = new ArrayList<>();
      tablesCopy.addAll(allTables);
      // One flag per table, all true, so every join is a left join; three tables give {true, true,
      // true}.
      boolean[] isLeftJoins = new boolean[tablesCopy.size()];
      Arrays.fill(isLeftJoins, true);
      // Null criteria builds the query with no filter.
      SelectQuery query = QueryConstructor.get(tablesCopy, isLeftJoins, (Criteria) null);
      query = removeSelectColumns(query);
      return query;
   }

   public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) throws DataAccessException
   {
      Criteria crit = null;
      // The query is built from the personality definition with null criteria, so it has no
      // filter.
      SelectQuery query = QueryConstructor.getForPersonality(personalityName, crit);
      query = removeSelectColumns(query);
      return query;
   }

   /**
    * Removes each select column from the given query in place and returns that same object.
    */
   public static SelectQuery removeSelectColumns(SelectQuery query)
   {
      List<Column> selectCols = query.getSelectColumns();
      for (Column col : selectCols)
      {
         query.removeSelectColumn(col);
      }
      return query;
   }

   // Returns the child tables which have relationship with specified table in
   // the DataObject
   public static List<String> getChildTableNamesInDO(DataObject dobj, String parentTable) throws Exception
   {
      // Result keeps the DataObject's table order.
      List<String> tables = new ArrayList<>();
      List<String> tablesInDO = dobj.getTableNames();
      for (String table : tablesInDO)
      {
         List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, table);
         // A null or empty key list means no relationship with parentTable, so the table is
         // skipped.
         if (foreignKeys != null && foreignKeys.size() > 0)
         {
            tables.add(table);
         }
      }
      return tables;
   }

   // Find whether the field belongs to date column in database.
   public static boolean isDateInDBColumn(Field field)
   {
      boolean isDate = false;
      // Any exception in the lookup is logged and the method returns false instead of throwing.
      try
      {
         TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(field.getTableName());
         ColumnDefinition colDef = tableDef.getColumnDefinitionByName(field.getColumnName());
         String dataType = colDef.getDataType();
         // Only a type named date, in any case, counts; e.g. DATE gives true, while DATETIME or
         // TIMESTAMP gives false.
         return dataType.equalsIgnoreCase("date");
      }
      catch (Exception ex)
      {
         LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      }
      return isDate;
   }
}
