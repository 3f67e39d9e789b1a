/*
 * Maps API error codes to HTTP statuses and writes responses, rebuilds request paths and names
 * from NavigationInfo chains, and checks that ids in a URL exist and are linked to their parents.
 * A NavigationInfo node holds a parent entity, its id and the referring field, and points to the
 * node above it through its grandparent info. constructPath, fillEntityIDMap and validateURL walk
 * that chain recursively. Other helpers build persistence queries from entity metadata to find the
 * parents of child records, ids for unique values and child ids, and they compare values for
 * history rows. The redirect helpers swap entity, input and id on a shared APIRequest and restore
 * them in finally blocks, and getAPIConfiguration returns only what initConfiguration has loaded.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIFrameworkUtil {
  
  private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());
  /**
   * Null until initConfiguration runs. After that it holds the parsed api-conf-app.json, or an
   * empty object when that file is absent.
   */
  private static JSONObject config = null;
  
  /**
   * Maps the framework's numeric error codes to HTTP statuses: 4004 gives 500, 4002 gives 403,
   * 4007 gives 404, 4013 gives 415, and 4001 or any unlisted code gives 400.
   */
  public static int getHttpStatusCode(int apiExceptionErrorCode) {
    if (apiExceptionErrorCode == 4004) {
      return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    } else if (apiExceptionErrorCode == 4002) {
      return HttpServletResponse.SC_FORBIDDEN;
    } else if (apiExceptionErrorCode == 4007) {
      return HttpServletResponse.SC_NOT_FOUND;
    } else if (apiExceptionErrorCode == 4001) {
      return HttpServletResponse.SC_BAD_REQUEST;
    } else if (apiExceptionErrorCode == 4013) {
      return HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
    }
    return HttpServletResponse.SC_BAD_REQUEST;
  }
  
  /**
   * Content type, UTF-8 encoding and status are all set before getWriter is called, because the
   * servlet API applies the character encoding only when it is set before the writer is obtained.
   * Failures while getting, writing or closing the writer are logged, not thrown.
   */
  public static void writeResponse(HttpServletResponse response, String result, String contentType,  int responseCode) {
    response.setContentType(contentType);
    response.setCharacterEncoding("UTF-8");
    response.setStatus(responseCode);
    PrintWriter pout = null;
    try {
      pout = response.getWriter();
      pout.print(result);
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
    }
    finally {
      if (pout != null) {
        try {
          pout.close();
        }
        catch (Exception ex) {
          LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    }
  }

  
  /**
   * Builds the path from the innermost navigation node outward. Each level prepends its segment,
   * then the method recurses with the parent entity and id until the chain ends, where the root
   * adds its entity path. Example: for entity subtask with id 5 under node (task, 1, field
   * subtasks, no grandparent), the first call gives "subtasks/5/". The recursive call with task
   * and 1 then gives "/tasks/1/subtasks/5/", if task's path is "/tasks". The trailing slash is
   * left for callers to trim.
   */
  public static String constructPath(NavigationInfo navInfo, Entity entity, Long id, String path, String firstTokenInPath, boolean includeAttachment) {
    if (navInfo == null) {
      String entityPath = entity.getPath();
      // Only a top-level call can use firstTokenInPath, because every recursive call passes an
      // empty string. A root entity with no path then contributes just "/".
      if (entityPath == null || entityPath.trim().isEmpty()) {
        entityPath = "/" + firstTokenInPath;
      }
      if (id != null) {
        path = entityPath + "/" + id.toString() + "/" + path;
      }
      else {
        path = entityPath + "/" + path;
      }
      return path;
    }
    Entity parentEntity = navInfo.getParentEntity();
    Long parentEntityId = navInfo.getParentId();
    Field relField = navInfo.getRefField();
    // When the node has no referring field, the relationship field is looked up from the parent
    // and child entities. If none exists, this level adds no segment and only the parents'
    // segments remain.
    if (relField == null) {
      relField = EntityFields.getRelationshipField(parentEntity, entity);
    }
    // Unless includeAttachment is set, the segment is skipped for attachment entities and
    // attachment-typed fields. Paths from the getPath overloads therefore leave out the attachment
    // level.
    if (relField != null && (includeAttachment || !(entity.getName().equals("attachment") || relField.getFieldType() == FieldType.ATTACHMENT))) {
      String relFieldName = relField.getName();
      // Dynamic fields are addressed under their holder, giving "holderName/fieldName".
      if(relField.isDynamicField()) {
        Field holder = ((DynamicField) relField).getUdfHolder();
        relFieldName = holder.getName()+"/"+relFieldName;
      }
      if (id != null) {
        path = relFieldName + "/" + id.toString() + "/" + path;
      }
      else {
        path = relFieldName + "/" + path;
      }
    }
    // Moves one level up: the parent becomes the entity, its id becomes the id, and
    // firstTokenInPath is cleared.
    return constructPath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path, new String(), includeAttachment);
  }
  
  public static String getPath(NavigationInfo navInfo, Entity entity, Long id) {
    return constructPath(navInfo, entity, id, new String(), new String(), false);
  }
  
  public static String getPath(NavigationInfo navInfo, Entity entity, Long id, String firstTokenInPath) {
    return constructPath(navInfo, entity, id, new String(), firstTokenInPath, false);
  }
  
  /**
   * Appends the convenience operation name as a last segment, then trims one trailing slash.
   * Example: "/tasks/1/subtasks/" with operation "close" gives "/tasks/1/subtasks/close", and
   * without an operation it gives "/tasks/1/subtasks".
   */
  public static String getPath(APIRequest apiRequest) {
    String path = constructPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId, new String(), apiRequest.firstTokenInPath, false);
    if (apiRequest.convenienceOperationName != null) {
      if (!path.endsWith("/")) {
        path = path + "/";
      }
      path = path + apiRequest.convenienceOperationName;
    }
    if (path.endsWith("/")) { 
      path = path.substring(0, path.length()-1); 
    }
    return path;
  }
  
  /**
   * Assumes the referenced entity's handler is a PreDefaultEntityHandler; any other handler fails
   * with a ClassCastException.
   */
  public static JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception {
    APIHandler handler = refEntity.getHandlerInstance();
    JSONObject refEntityPartialData = ((PreDefaultEntityHandler) handler).getPartialData(refEntityId);
    return refEntityPartialData;
  }
  
  public static JSONArray getRefEntityPartialData(Entity refEntity, Long[] ids) throws Exception {
    APIHandler handler = refEntity.getHandlerInstance();
    JSONArray refEntityPartialData = ((PreDefaultEntityHandler) handler).getPartialData(ids);
    return refEntityPartialData;
  }
  
  /**
   * At top level the relationship's own plural name is used. Under a parent, the referring field's
   * name serves as the plural.
   */
  public static String getPluralName(NavigationInfo navigationInfo, ManyToManyRelationship relationship) {
    if (navigationInfo == null) {
      return relationship.getPluralName();
    }
    return navigationInfo.getRefField().getName();
  }
  
  /**
   * Strips one trailing "s" and applies no other rule, e.g. "tasks" gives "task". Names that do
   * not end in s come back unchanged.
   */
  public static String getConvertedSingularName (String name) {
    if (name.endsWith("s")) {
      int len = name.length();
      return name.substring(0, len-1);
    }
    return name;
  }
 
  /**
   * At top level, an entity with a paths list takes its singular from the URL token ("tasks" gives
   * "task"), and otherwise the entity name is used. Under a parent the order of precedence is: the
   * field's explicit singular name; then the field name itself, for UDF holders and for dynamic
   * fields with no referenced entity; then the referenced entity's name.
   */
  public static String getSingularName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
    if (navigationInfo == null) {
      if (entity.getPaths() != null) {
        String pathStr = firstTokenInPath;
        if (pathStr != null) {
          return getConvertedSingularName(pathStr);
        }
      }
      return entity.getName();
    }
    Field field = navigationInfo.getRefField();
    if(field.getSingularFieldName()!=null) {
      return field.getSingularFieldName();
    }
    if(field.isUDFFieldHolder() || (field.isDynamicField() && field.getRefEntity() == null))
    {
      return field.getName();
    }
    return field.getRefEntity().getName();
  }
  
  /**
   * Mirrors getSingularName. At top level it returns the URL token as given when the entity has
   * paths, else the entity's plural name. Under a parent it returns the referring field's name.
   */
  public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
    if (navigationInfo == null) {
      if (entity.getPaths() != null) {
        String pathStr = firstTokenInPath;
        if (pathStr != null) {
          return pathStr;
        }
      }
      return entity.getPluralName();
    }
    return navigationInfo.getRefField().getName();
  }
  
  /**
   * Collects parent entity names mapped to their ids along the navigation chain, innermost parent
   * first. A LinkedHashMap keeps that order for callers.
   */
  public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
    LinkedHashMap<String, Long> entityIDMap = new LinkedHashMap<String, Long>();
    fillEntityIDMap(apiRequest, entityIDMap, apiRequest.navigationInfo);
    return entityIDMap;
  }

  public static Map<String, Long> getEntityIDMap(NavigationInfo navInfo) {
    LinkedHashMap<String, Long> entityIDMap = new LinkedHashMap<String, Long>();
    fillEntityIDMap(null, entityIDMap, navInfo);
    return entityIDMap;
  }

  /**
   * Recursion ends at a null node. A level without a parent id adds nothing. A repeated entity
   * name overwrites the earlier id but keeps its first position, as LinkedHashMap does on
   * re-insertion.
   */
  private static Map<String, Long> fillEntityIDMap(APIRequest apiRequest, LinkedHashMap<String, Long> map, NavigationInfo navInfo) {
    if (navInfo == null) {
      return map;
    }
    Entity parentEntity = navInfo.getParentEntity();
    Long parentId = navInfo.getParentId();
    if (parentId != null)
    {
      map.put(parentEntity.getName(), parentId);
    }
    return fillEntityIDMap(apiRequest, map , navInfo.getGrandParentInfo());
  }
// Builds the navigation chain for a path, e.g. /tasks/1/subtasks/12345
  public static NavigationInfo getNavigationInfo(String path) {	  
    // A leading slash is dropped so that the first token is the entity path segment. String.split
    // drops trailing empty tokens, so "tasks/1/" parses like "tasks/1".
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    String[] tokens = path.split("/");
    Entity curEntity = null;
    Long id = null;
    int len = tokens.length;
    NavigationInfo navInfo = null;
    for (int i = 0; i < len; i++) {
    String token = tokens[i];
      if (i == 0) {           //first token is the entity path, e.g. 'tasks'
        curEntity = Entity.getByPath("/" + token);
      }
      else {
        Long tempId = null;
        try {
          // Any token that parses as a long, including a signed one such as "-3", is taken as an
          // id. A parse failure marks the token as a field name.
          tempId = new Long(token);
        }
        catch (NumberFormatException ex) {}

        if (tempId != null) {  //number tokens, contains id

          // The id is held until the next field token. An id after the last field, like 12345 in
          // the example above, is stored in no node, and a path with no field token returns null.
          id = tempId;

        }

        else {            // not a number token, contains a field
          // Each field token closes one level. The new node records the current entity, its id
          // (null if no id came before) and the field, and links the previous node as its
          // grandparent. Navigation then continues in the field's referenced entity.
          Field field = EntityFields.getFieldByName(curEntity, token);
          navInfo = new NavigationInfo(curEntity, id, field, navInfo);
          curEntity = field.getRefEntity();
          id = null;
        }
      }
    }
    return navInfo;
  }
 
  /**
   * Finds, for each child id, which parent entity and parent id it belongs to. For every candidate
   * parent, the relationship field gives a table and a column, and a parent column in that table
   * is located. The child table is joined to each distinct relationship table, and one query
   * filters the child id column by ids. The result maps each child id to a pair of (parent entity,
   * parent id). A child found through several tables keeps the last pair read.
   */
  public static Map<Long, Pair<Entity,Long>> getAssociatedEntityIds(Entity childEntity, Long[] ids, List<Entity> parentEntities) throws Exception {
	  
	 Map<Long, Pair<Entity,Long>> mapToReturn = new HashMap<Long, Pair<Entity,Long>>();
	 try {  
	  String childTable = EntityFields.getIdentifierField(childEntity).getTableName();  
	  String childColumn = EntityFields.getIdentifierField(childEntity).getColumnName();
	  Set<Column> selectColumns = new HashSet<Column>();
	  List<String> relationshipTables = new ArrayList<String>();
	  Map<String, Map<String, Entity>> relTableToEntities = new HashMap<String, Map<String, Entity>>();
	
	  SelectQuery sq = new SelectQueryImpl(Table.getTable(childTable));
	
      // A null parent list returns an empty map before any query runs, although the child
      // identifier field has already been resolved.
      if (parentEntities == null) {
        return mapToReturn;
      }
  	
	  for (Entity parentEntity : parentEntities) {
	    String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();  
        Field relationshipField = EntityFields.getRelationshipField(parentEntity, childEntity);
        String relationshipTable = relationshipField.getTableName();
        String relationshipColumn = relationshipField.getColumnName();
        
        String parentColumn = null;
        // The parent column is the local column of a foreign-key column between the parent table
        // and the relationship table whose referenced column has the same name as the child id
        // column. A later match overwrites an earlier one. With no match, the parent's identifier
        // column name is used.
        List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, relationshipTable);
        if(foreignKeys != null)
        {
        	for(ForeignKeyDefinition foreignKey : foreignKeys)
        	{
        		List<ForeignKeyColumnDefinition> foreignKeyColumnDefinitions = foreignKey.getForeignKeyColumns();
                Iterator iter = foreignKeyColumnDefinitions.iterator();
                while(iter.hasNext())
                {
                    ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
                    ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
                    ColumnDefinition refCol = fkcolDef.getReferencedColumnDefinition();
                    if(refCol.getColumnName().equals(childColumn)){
                    	parentColumn = localCol.getColumnName();
                    }
                 }
        	}	
        }
               
        if(parentColumn == null){
            parentColumn = EntityFields.getIdentifierField(parentEntity).getColumnName(); 
        }
        
        selectColumns.add(Column.getColumn(relationshipTable, relationshipColumn));
        selectColumns.add(Column.getColumn(relationshipTable, parentColumn));

        // Parents that share one relationship table are grouped under it, keyed by their column in
        // that table.
        Map<String, Entity> tempMap = relTableToEntities.get(relationshipTable);
        if (tempMap == null) {
          tempMap = new HashMap<String, Entity>();
        }
        tempMap.put(parentColumn, parentEntity);
        relTableToEntities.put(relationshipTable, tempMap);

	    // Each relationship table is joined only once. When the relationship table is the child
	    // table itself, no join is added, because the columns are read from the base table.
	    if (!relationshipTables.contains(relationshipTable)) {
	      relationshipTables.add(relationshipTable);
	      if (!relationshipTable.equals(childTable)) {
            Join join = new Join(childTable, relationshipTable, new String[] { childColumn }, new String[] { relationshipColumn }, 1);
	        sq.addJoin(join);
	      }
	    }
	  }
	  
	  Criteria crit = new Criteria(new Column(childTable, childColumn), ids, 8);
	  sq.setCriteria(crit);

	  List<Column> columnList = new ArrayList<Column>();
	  columnList.addAll(selectColumns);
	  sq.addSelectColumns(columnList);
	  DataObject dobj = DataAccessUtil.getInstance().get(sq);
	
	  Iterator<String> iter = relationshipTables.iterator();
	  while (iter.hasNext()) {
	    String relationshipTable = iter.next();
		if (dobj.containsTable(relationshipTable)) {
		  Iterator rowIter = dobj.getRows(relationshipTable);
		  while(rowIter.hasNext()) {
		    Row row = (Row) rowIter.next();	
              Map<String, Entity> tempMap = relTableToEntities.get(relationshipTable);
              // Only the first entry of the table's parent map is read for each row. With several
              // parents on one table, the parent column therefore comes from HashMap iteration
              // order.
              Map.Entry<String,Entity> entry = tempMap.entrySet().iterator().next();
              String parentCol = entry.getKey();
              Long parentId = (Long) row.get(parentCol);
              // Tasks linked through TaskToProjects report their milestone as the parent when
              // MILESTONEID is set, and their project otherwise. Task templates in
              // ProjectTemplateTask do the same with milestone and project templates, and their
              // child id is read from TEMPLATEID.
              if(relationshipTable.equals("TaskToProjects") && childEntity.getName().equals("task")) {
            	  Long milestoneId = (Long) row.get("MILESTONEID");
            	  if(milestoneId != null) {
            		  parentId = milestoneId;
            		  parentCol = "MILESTONEID";
            	  }
            	  else {
            		  parentId = (Long) row.get("PROJECTID");
                	  parentCol = "PROJECTID";
            	  }
              }
              else if(relationshipTable.equals("ProjectTemplateTask") && childEntity.getName().equals("task_template")) {
            	  childColumn = "TEMPLATEID";
            	  Long milestoneTempId = (Long) row.get("MILESTONETEMPLATEID");
            	  if(milestoneTempId != null) {
            		  parentId = milestoneTempId;
            		  parentCol = "MILESTONETEMPLATEID";
            	  }
            	  else {
            		  parentId = (Long) row.get("PROJECTTEMPLATEID");
                	  parentCol = "PROJECTTEMPLATEID";
            	  }
              }
		      // The parent entity is looked up in the table's map by the column actually used, so
		      // the special cases above resolve to whichever parent is registered under that
		      // column.
		      mapToReturn.put((Long) row.get(childColumn), Pair.of(relTableToEntities.get(relationshipTable).get(parentCol), parentId));
		  }
		}
	  }
	}
    catch(Exception ex) {
      LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      throw ex;
	}
    return mapToReturn;
  }

  /**
   * The candidates are every entity recorded as using the child entity.
   */
  public static Map<Long, Pair<Entity,Long>> getAssociatedEntityIds(Entity childEntity, Long[] ids) throws Exception {
    return getAssociatedEntityIds(childEntity, ids, childEntity.getEntitiesThatUseMe());
  }

  /**
   * Adds one parent entity per child id found, so the same entity can appear several times, in the
   * HashMap's order. Ids with no parent add nothing.
   */
  public static List<Entity> getAssociatedEntities(Entity childEntity, Long[] ids) throws Exception {
    Map<Long, Pair<Entity,Long>> associatedEntityIds = getAssociatedEntityIds(childEntity, ids);
    List<Entity> associatedEntities = new ArrayList<Entity>();
    Iterator iter = associatedEntityIds.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry<Long, Pair<Entity,Long>> entry = (Map.Entry) iter.next();
      associatedEntities.add(entry.getValue().getLeft());
    }
    return associatedEntities;
  }

  /**
   * Works like getAssociatedEntities but returns the parent entity names.
   */
  public static List<String> getAssociatedEntityNames(Entity childEntity, Long[] ids) throws Exception {
    Map<Long, Pair<Entity,Long>> associatedEntityIds = getAssociatedEntityIds(childEntity, ids);
    List<String> associatedEntities = new ArrayList<String>();
    Iterator iter = associatedEntityIds.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry<Long, Pair<Entity,Long>> entry = (Map.Entry) iter.next();
      associatedEntities.add(entry.getValue().getLeft().getName());
    }
    return associatedEntities;
  }

  public static NavigationInfo getNavigationInfo(Entity entity, Long id) throws Exception {
    return getNavigationInfo(entity, id, null);
  }
  
  /**
   * Climbs the ancestry one level per call. The parent found for the current id becomes a new
   * node, whose grandparent argument is the node built so far, and the search repeats from that
   * parent. When no parent is found, the node from the previous step is returned. The result is
   * therefore the node for the topmost ancestor reached, or info itself if the first id has no
   * parent.
   */
  public static NavigationInfo getNavigationInfo(Entity entity, Long id, NavigationInfo info) throws Exception {
      Map<Long, Pair<Entity,Long>> associatedEntityIDs = getAssociatedEntityIds(entity, new Long[]{id});
      if(associatedEntityIDs == null || associatedEntityIDs.get(id) == null) {
          return info;
      }
      else {
          if(associatedEntityIDs.get(id) != null) {
              Pair<Entity,Long> parentIDPair = associatedEntityIDs.get(id);
              Entity parentEntity = parentIDPair.getLeft();
              Long parentID = parentIDPair.getRight();
              Field field = EntityFields.getRelationshipField(parentEntity, entity);
              NavigationInfo currInfo = new NavigationInfo(parentEntity, parentID, field, info);
              return getNavigationInfo(parentEntity, parentID, currInfo);
          }
          else {
              return null;
          }
      }
  }

  /**
   * Prunes leaf criteria on dummyColumn that have comparator 1 and a null value, and rebuilds each
   * branch from what remains. Example: (A AND dummy) OR B becomes A OR B. A branch whose two sides
   * are both pruned becomes null, and a lone dummy leaf returns null. Any operator other than "
   * AND " is rebuilt as OR.
   */
  public static Criteria removeDummyCriteira(Criteria crit, String dummyColumn) {
    if (crit != null) {
      Criteria lc = crit.getLeftCriteria();
      Criteria rc = crit.getRightCriteria();
      if (lc != null || rc != null) {
        lc = removeDummyCriteira(lc, dummyColumn);
        rc = removeDummyCriteira(rc, dummyColumn);
        if (lc != null && rc != null) {
          if(crit.getOperator().equals(" AND "))
            return lc.and(rc);
          else
            return lc.or(rc);
        }
        else {
          return lc != null ? lc : rc;
        }
      }
      else {
        if (crit.getColumn().getColumnName().equals(dummyColumn) && crit.getValue() == null && crit.getComparator() == 1) {
          return null;
        }
        else {
          return crit;
        }
      }
    }
    else {
      return crit;
    }
  }
  
  /**
   * Site id 0 is accepted without a lookup, but only when it is the sole id. Otherwise the
   * entity's handler decides, and that handler must be a PreDefaultEntityHandler.
   */
  public static boolean validateEntityIDs(Entity entity, Long[] ids) throws Exception {
    if (entity.getName().equals("site") && ids.length == 1 && ids[0].longValue() == 0) {
      return true;
    }
    PreDefaultEntityHandler entityHandler = (PreDefaultEntityHandler) entity.getHandlerInstance();
    return entityHandler.isValidEntity(ids);
  }
  
  /**
   * Site id 0 short-circuits here as well. Any other id goes through validateEntityIDs as a
   * one-element array.
   */
  public static boolean validateEntityID(Entity entity, Long id) throws Exception {
    if (entity.getName().equals("site") && id.longValue() == 0) {
      return true;
    }
    return validateEntityIDs(entity, new Long[]{id});
  }
  
  /**
   * Checks that every child id is linked to the parent in the referring field's table; a field
   * with no table is not checked. The parent's column in that table is found in one of three ways.
   * If the table is the parent's own, its identifier column is used. If the parent's table is the
   * child's table, the child-to-parent relationship field is used, and error 4004 is raised if it
   * is missing. Otherwise the column comes from the metadata lookup.
   */
  public static void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds) throws Exception {
    String tableName = refField.getTableName();
    String columnName = refField.getColumnName();
    if (tableName != null) {
      Entity childEntity = refField.getRefEntity();
      Column column = Column.getColumn(tableName, columnName);
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      Field parentIdField = EntityFields.getIdentifierField(parentEntity);
      String parentTableName = parentIdField.getTableName();
      String parentColumnName = null;
      if (tableName.equals(parentTableName)) {
        parentColumnName = parentIdField.getColumnName();
      }
      else {
        if (parentTableName.equals(childEntity.getIdentifierField().getTableName())) {
          Field relationshipField = EntityFields.getRelationshipField(childEntity, parentEntity);
          if (relationshipField != null) {
            parentColumnName = relationshipField.getColumnName();
          }
          else {
            LOGGER.log(Level.SEVERE, "Relationship field is not found");
            throw new SDPAPIException(4004);
          }
        }
        else {
          parentColumnName = SDPMetaDataUtil.getReferringColumnName(parentTableName, tableName, parentEntity);
        }
      }
      
      // Attachment fields fall back to getColumnThatRefersResources when no parent column was
      // found.
      if (parentColumnName == null && refField.getName().equals("attachments")) {
        parentColumnName = SDPMetaDataUtil.getColumnThatRefersResources(parentTableName, tableName);
      }
      Column parentColumn = Column.getColumn(tableName, parentColumnName);
      Criteria crit1 = new Criteria(parentColumn, parentEntityId, 0);
      Criteria crit2 = new Criteria(column, childEntityIds, 8);
      sq.addSelectColumn(Column.getColumn(tableName, columnName));
      sq.addSelectColumn(Column.getColumn(tableName, parentColumnName));
      // The other primary-key columns are selected as well, so every fetched row carries its full
      // key.
      TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName);
      PrimaryKeyDefinition pkdef = tdef.getPrimaryKey();
      if (pkdef != null) {
        List<String> colList = pkdef.getColumnList();
        if (colList != null) {
          Iterator<String> iter = colList.iterator();
          while (iter.hasNext()) {
            String col = iter.next();
            if (!col.equals(columnName) && !col.equals(parentColumnName)) {
              sq.addSelectColumn(Column.getColumn(tableName, col));
            }
          }
        }
      }
      sq.setCriteria(crit1.and(crit2));
      DataObject dobj = DataAccessUtil.getInstance().get(sq);
      // One row is expected per child id. Ids [7, 8] with only 7 linked give 1 row against 2 ids
      // and fail with 4007, which maps to 404. A repeated id such as [7, 7] matches one row and
      // fails the same way.
      int size = dobj.size(tableName);
      if (size != childEntityIds.length) {
        LOGGER.log(Level.SEVERE, "Row not present in relationship table {0}", tableName);
        throw new SDPAPIException(4007);
      }
    }
  }
  
  /**
   * Validates a URL from the innermost level outward. At top level the given ids must exist.
   * Without ids, only the parent id is checked: by recursing upward when more levels exist, or by
   * an existence check when the parent is the root. With ids, the parent's handler checks the
   * parent-child link when it is an AbstractEntityHandler, and validateRelationship checks it
   * otherwise. The recursion then continues with the parent id.
   */
  public static void validateURL(NavigationInfo navInfo, Entity entity, Long[] ids) throws Exception {
    if (navInfo == null) {
      if (ids != null) {
        if (!validateEntityIDs(entity, ids)) {
          throw new SDPAPIException(4007);
        }
      }
      return;
    }
    if (ids == null && navInfo.getGrandParentInfo() != null) {
      Long parentId = navInfo.getParentId();
      if (parentId != null) {
        validateURL(navInfo.getGrandParentInfo(), navInfo.getParentEntity(), new Long[]{parentId});
      }
      return;
    }
    else if (ids == null && navInfo.getGrandParentInfo() == null) {
      if (navInfo.getParentId() != null) {
        if (!validateEntityID(navInfo.getParentEntity(), navInfo.getParentId())) {
          throw new SDPAPIException(4007);
        }
      }
    }
    else {
      Entity parentEntity = navInfo.getParentEntity();
      Long parentId = navInfo.getParentId();
      Field refField = navInfo.getRefField();
      if (parentId != null) {
        if (parentEntity.getHandlerInstance() instanceof AbstractEntityHandler) {
          ((AbstractEntityHandler) parentEntity.getHandlerInstance()).validateRelationship(parentEntity, parentId, refField, ids, navInfo);
        } else {
          validateRelationship(parentEntity, parentId, refField, ids);
        }
        validateURL(navInfo.getGrandParentInfo(), parentEntity, new Long[]{parentId});
      }
    }
  }
  
  /**
   * Returns true when the JSON carries the identifier key or any unique field's key. Only the
   * presence of the key is tested, not its value.
   */
  public static boolean containsUniqueOrIdFields(Entity entity, JSONObject entityJSON) {
    List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
    Field idField = EntityFields.getIdentifierField(entity);
    if (entityJSON.has(idField.getName())) {
      return true;
    }
    Iterator<Field> iter = uniqueFields.iterator();
    while (iter.hasNext()) {
      Field uniqueField = iter.next();
      if (entityJSON.has(uniqueField.getName())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Strips everything from the first "_entity" on, so "owner_entity_user" gives "owner". Names
   * without "_entity" are returned as they are.
   */
  public static String getFieldNameForHistory(String historyField) {
    int index = historyField.indexOf("_entity");
    if (index != -1) {
      return historyField.substring(0, index);
    }
    return historyField;
  }
  
    /**
     * With "_entity_", the text after it names the entity ("owner_entity_user" gives user). With a
     * bare "_entity", the part before it is taken as the entity name ("owner_entity" gives owner).
     * Otherwise the result is null.
     */
    public static Entity getRefEntityInHistory(String historyField) {
        String separator = "_entity_";
        int index = historyField.indexOf(separator);
        String entityName = null;
        if (index != -1) {
        	entityName = historyField.substring(index + separator.length());
         }
         else {
    	     index = historyField.indexOf("_entity");
             if (index != -1) {
                 String fieldName = historyField.substring(0, index);
                 entityName = fieldName;
             }
         }
         if (entityName != null) {
             return Entity.getByName(entityName);
         }
         return null;
    }
  
  /**
   * Reads the historyPKCol value of every row of historyTable, in DataObject order. A row with a
   * null key adds a null element.
   */
  public static Long[] getHistoryIds(DataObject dobj, String historyTable, String historyPKCol) throws Exception {
    List<Long> historyIds = new ArrayList<Long>();
    Iterator iter = dobj.getRows(historyTable);
    while (iter.hasNext()) {
      Row row = (Row) iter.next();
      historyIds.add((Long) row.get(historyPKCol));
    }
    return historyIds.toArray(new Long[0]);
  }
  
  public static JSONObject getDateTimeObject(Object value) throws Exception {
    return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeObject(value);
  }
  
  /**
   * Builds a diff row for one changed column and links it to its history entry through HISTORYID.
   * The row is only built here, not stored.
   */
  public static Row fillHistoryDiffRow(String diffTable, String column, Object oldVal, Object newVal, Object historyID) {
    Row diffRow = new Row(diffTable);
    diffRow.set("COLUMNNAME", column);
    diffRow.set("PREV_VALUE", oldVal);
    diffRow.set("CURRENT_VALUE", newVal);
    diffRow.set("HISTORYID", historyID);
    return diffRow;
  }
  
  /**
   * Turns Long and Double values into their decimal text, e.g. 12L gives "12" and 1.5 gives "1.5".
   * Every other type, Integer included, is returned unchanged.
   */
  public static Object convertDataType(Object value) {
    if (value == null) {
      return null;
    }
    if (!(value instanceof Long || value instanceof Double)) {
      return value;
    }
    return String.valueOf(value);
  }
  
  /**
   * Looks up an existing record's id from input that carries a unique field, a full set of
   * combined unique fields, or the id itself. Returns null without running a query when the input
   * is null or no criterion could be built.
   */
  public static Long getIDForUniqueValue(Entity entity, JSONObject inputJSON) throws Exception {
	if(inputJSON == null) return null;
    String personality = entity.getPersonalityName();
    SelectQuery sq = null;
    if (personality != null) {
      sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personality);
    }
    else {
      sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
    }
    Criteria crit = null;
    List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
    boolean combinedUnique = false;
    // When the entity has no single unique fields, its combined unique fields are used instead,
    // and all of them must then appear in the input.
    if (uniqueFields == null || uniqueFields.size() == 0) {        //check if combined unique
      uniqueFields = entity.getCombinedUniqueFields();
      combinedUnique = true;
    }
    if (uniqueFields != null) {
      for (Field field : uniqueFields) {
        // Values are compared as strings taken from optString. With single unique fields, the
        // first one present in the input wins. With combined fields, every field present is ANDed
        // in.
        if (inputJSON.has(field.getName())) {
          String uniqueValue = inputJSON.optString(field.getName());
          Criteria tmpCrit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), uniqueValue, 0);
          if (crit == null) {
            crit = tmpCrit;
          }
          else {
            crit = crit.and(tmpCrit);
          }
          if (!combinedUnique) { //break if not combined unique. We have got the criteria for that field.
            break;
          }
        }
        else if (combinedUnique) {
          // A missing combined field discards the whole combined criterion. Example: with combined
          // fields (name, site) and only name given, no unique criterion is built.
          crit = null;
          break;
        }
      }
    }
    Field idField = EntityFields.getIdentifierField(entity);
    sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
    // An id in the input is ANDed onto any unique criterion, so a record must match both. The id
    // alone is enough when no unique criterion exists.
    if ( inputJSON.opt(idField.getName()) != null ){
    	Criteria tempCrit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()),inputJSON.opt(idField.getName()),0);
        if (crit == null) {
            crit = tempCrit;
          }
          else {
            crit = crit.and(tempCrit);
          }
    }
    if (crit != null) {
      sq.setCriteria(crit);
      DataObject dobj = DataAccessUtil.getInstance().get(sq);
      // When several rows match, the first row's id is returned.
      if (dobj.containsTable(idField.getTableName())) {
        Row row = dobj.getFirstRow(idField.getTableName());
        return (Long) row.get(idField.getColumnName());
      }
    }
    return null;
  }
  
    /**
     * For the identifier field the input value is returned directly through optLong, which gives 0
     * when the key is absent or not numeric. Any other field must be one of the entity's unique
     * fields and must be present in the input, else error 4004 is raised. Its value is matched as
     * given, not as a string.
     */
    public static Long getIDForUniqueValue(Entity entity, Field field, JSONObject inputJSON) throws  Exception {
        if(field.isIdentifier())
        {
            return inputJSON.optLong(field.getName());
        }
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        if (!uniqueFields.contains(field)) {
            throw new SDPAPIException(4004);
        }
        Object uniqueFieldValue = inputJSON.opt(field.getName());
        if (uniqueFieldValue == null) {
            throw new SDPAPIException(4004);
        }
        String personality = entity.getPersonalityName();
        SelectQuery sq;
        if (personality != null) {
            sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personality);
        } else {
            sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
        }
        Field idField = EntityFields.getIdentifierField(entity);
        sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        sq.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), uniqueFieldValue, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (dobj.containsTable(idField.getTableName())) {
            Row row = dobj.getFirstRow(idField.getTableName());
            return (Long) row.get(idField.getColumnName());
        }
        return null;
    }

  
  /**
   * The sequence helpers act only on SEQUENCE_NUMBER fields. For any other field type they return
   * null or do nothing.
   */
  public static Long updateNextSequenceValue(Field field, long nextValue) throws Exception {
    if (field.getFieldType().equals(FieldType.SEQUENCE_NUMBER)) {
      long updatedVal = SequenceGeneratorImpl.updateSequenceValue(field, nextValue);
      return updatedVal;
    }
    return null;
  }
  
  public static Long getCurrentSequenceValue(Field field) throws Exception {
    if (field.getFieldType().equals(FieldType.SEQUENCE_NUMBER)) {
      return SequenceGeneratorImpl.getCurrentSequenceValue(field.getSequenceName(), null);
    }
    return null;
  }
  
  public static Long getNextSequenceValue(Field field) throws Exception {
    if (field.getFieldType().equals(FieldType.SEQUENCE_NUMBER)) {
      return SequenceGeneratorImpl.getNextSequenceValue(field.getSequenceName(), null);
    }
    return null;
  }
  
  public static void removeSequenceGenerator(Field field) throws Exception {
    if (field.getFieldType().equals(FieldType.SEQUENCE_NUMBER)) {
      SequenceGeneratorImpl.removeSequenceGenerator(field.getSequenceName());
    }
  }
  
  /**
   * Tries deleted, inactive, active and is_active in that order and returns the first field the
   * entity has, or null when it has none of them.
   */
  public static Field getInactiveField(Entity entity)
  {
	  	List<String> deletedFields = Arrays.asList("deleted","inactive","active","is_active");
	  	Field isDeletedField = null;
	  	for(String field : deletedFields) {
			isDeletedField = EntityFields.getFieldByName(entity,field);
			if(isDeletedField != null) {
				return isDeletedField;
			}
	  	}
	  	return isDeletedField;
    }
    
   /**
    * Returns false for flags named active and is_active, and true for any other name, null
    * included.
    */
   public static boolean getInactiveValueForField(String fieldName) {
	   return !(Objects.equals(fieldName, "active") || Objects.equals(fieldName, "is_active"));
   }
	  
	/**
	 * Gives the same mapping as getInactiveValueForField, boxed and read from the field's name,
	 * which must be non-null.
	 */
	public static Boolean getDeletedFieldColumnValue(Field deletedField) {
		String deletedFieldName = deletedField.getName();
		if(deletedFieldName.equals("active") || deletedFieldName.equals("is_active")) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Returns a new list: alreadyAddedTables in its original order, followed by each non-cached
	 * reference table not already in it. The input list is left unmodified.
	 */
	public static List<String> addNonCachedRefEntitiesTables(Entity entity, List<String> alreadyAddedTables) throws SDPAPIException {
		List<String> listViewTables = new ArrayList<String>();
		listViewTables.addAll(alreadyAddedTables);
		List<String> refEntityTables = getNonCachedRefEntityTables(entity);
		for(String table : refEntityTables) {
			if(!listViewTables.contains(table)) {
				listViewTables.add(table);
			}
		}
		return listViewTables;
	}
	
	/**
	 * Collects the partial-field tables of each entity that a list-view field refers to, when that
	 * entity's data is not cached. A table shared by two referenced entities can appear twice.
	 */
	public static List<String> getNonCachedRefEntityTables(Entity entity) throws SDPAPIException {
		List<String> refEntityTables = new ArrayList<String>();
		List<Field> fields = EntityFields.getFields(entity);
		Iterator fieldIter = fields.iterator();
		while(fieldIter.hasNext()) {
			Field field = (Field) fieldIter.next();
			if(field.isFieldForListView()) {
				Entity refEntity = field.getRefEntity();
				if(refEntity != null && !isEntityDataCached(refEntity)) {
					refEntityTables.addAll(getPartialFieldTables(refEntity));
				}
			}
		}
		return refEntityTables;
	}
	
	/**
	 * An entity with a cache key counts as cached whatever isCacheable says.
	 */
	public static boolean isEntityDataCached(Entity entity) throws SDPAPIException {
		if(entity.getCacheKey() != null) {
			return true;
		}
		return entity.isCacheable();
	}
	
	/**
	 * Dynamic fields and fields without a table are skipped. Each table is listed once, in the
	 * order first seen.
	 */
	public static List<String> getPartialFieldTables(Entity entity) {
		List<String> partialFieldTables = new ArrayList<String>();
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		Iterator iter = partialFields.iterator();
		while(iter.hasNext()) {
			Field field = (Field) iter.next();
			if(field.isDynamicField()) {
				continue;
			}
			String partialFieldTable = field.getTableName();
			if(partialFieldTable != null && !partialFieldTables.contains(partialFieldTable)) {
				partialFieldTables.add(partialFieldTable);
			}
		}
		return partialFieldTables;
	}
  
  /**
   * Validation is delegated to the referenced entity's handler when it is a
   * PreDefaultEntityHandler. Any other handler is rejected with error 4001 (400), which carries
   * the field name.
   */
  public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long entityId, JSONObject refEntityJSON, Long currentValueInDB) throws Exception {
    APIHandler handler = field.getRefEntity().getHandlerInstance();
    if (handler instanceof PreDefaultEntityHandler) {
      return ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityId, refEntityJSON, currentValueInDB);
    }
    throw new SDPAPIException(4001, field.getName());
  }
  
  /**
   * Array form of checkAllowedValueAndGetId, with the same handler rule.
   */
  public static JSONArray checkAllowedValuesAndGetIDs(Entity entity, Field field, Long entityId, JSONArray refEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
	APIHandler handler = field.getRefEntity().getHandlerInstance();
	if (handler instanceof PreDefaultEntityHandler) {
	  return ((EntityHandler) handler).checkAllowedValuesAndGetIDs(entity, field, entityId, refEntityJSONArray, currentValuesInDB);
	}
	throw new SDPAPIException(4001, field.getName());
  }

  /**
   * Wraps the id in a new bean object under "id" so that the single-value check can be reused; a
   * null id is passed as a null JSON. The returned id is discarded. With a handler other than
   * PreDefaultEntityHandler, nothing is checked.
   */
  public static void checkForAllowedValue(Entity entity, Field field, Long entityId, Long refEntityId, Long currentValueInDB) throws Exception {
    Entity refEntity = field.getRefEntity();
    APIHandler handler = refEntity.getHandlerInstance();
    if (handler instanceof PreDefaultEntityHandler) {
      JSONObject refEntityJSON = null;
      if(refEntityId != null) {
        refEntityJSON = refEntity.getNewBeanObject();
        refEntityJSON.put("id", refEntityId);
      }
      ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityId, refEntityJSON, currentValueInDB);
    }
  }
  
  /**
   * Treats "null", "0", "-" and the empty string as blank. Two blank values never differ;
   * otherwise the string forms are compared exactly. Examples: null against 0 gives false, 5 (a
   * Long) against "5" gives false, and 0 against 3 gives true.
   */
  public static boolean valueDiffers(Object obj1, Object obj2, Field field) {
    String text1 = String.valueOf(obj1);
    String text2 = String.valueOf(obj2);
    if (!(text1.equalsIgnoreCase("null") || text1.equals("0") || text1.equals("-") || text1.isEmpty())
        || !(text2.equalsIgnoreCase("null") || text2.equals("0") || text2.equals("-") || text2.isEmpty())) {
      return !text1.equals(text2);
    }
    return false;
  }
  
  /**
   * Any non-null value is turned into text first, so numbers are encoded too. Null stays null.
   */
  public static String encodeHTML(Object value) {
    if (value != null) {
      return IAMEncoder.encodeHTML(String.valueOf(value));
    }
    return null;
  }
//Get Notification Template details
  public static EntityBeanObject getNotificaitonTemplateDetails(String notifyType) throws Exception{
	  // Searches notification templates with a rule on the type field built from notifyType.
	  // Returns null when the template entity's handler is not a PreDefaultEntityHandler.
	  Entity nTemp = Entity.getByName("notification_template");
	  Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("type", notifyType,0))).build();
	  APIHandler handler = nTemp.getHandlerInstance();
	  if (handler instanceof PreDefaultEntityHandler) {
		  return  ((PreDefaultEntityHandler) handler).searchAndGet(rule);
	  }
	  return null;
  }

  public static void addNotiticationJob(HashMap inputs) {
	  ApiInterfaceUtil.getApiInterfaceImpl().addNotiticationJob(inputs);
  }
  
  /**
   * Compares the lists as sets, ignoring order and repeat counts. For example, [1, 1, 2] against
   * [2, 1] gives false, and [1] against [1, 3] gives true. The cost is quadratic in list size,
   * because ArrayList.contains is linear.
   */
  public static boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
	  for(Object temp : oldList){
		  if(!newList.contains(temp)) {
			  return true;
		  }
	  }
	  for(Object temp : newList) {
		  if(!oldList.contains(temp)) {
			  return true;
		  }
	  }
	  return false;
  }
  
  /**
   * The referring field is taken from the navigation node, and is null at top level.
   */
  public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isListOperation) {
	   AuthInfo authInfo = new AuthInfo(entity, operation);
	   authInfo.parentInfo = navigationInfo;
	   authInfo.operationName = operationName;
	   authInfo.isGetList = isListOperation;
	   authInfo.referringField =  navigationInfo != null ? navigationInfo.getRefField() : null;
	   return authInfo;
  }

	/**
	 * Reads the rows of the child field's table whose referring column equals parentID; that
	 * column is resolved by the parent's handler, which must be a PreDefaultEntityHandler. It
	 * collects the child field's column from each row and skips nulls.
	 */
	public static List<Long> getChildIDsForParent(Long parentID, Entity parentEntity, Field childField) throws Exception {
		EntityHandler handler = (EntityHandler) parentEntity.getHandlerInstance();
		List<Long> childIDs = new ArrayList<Long>();
		String childTable = childField.getTableName();
		String childColumn = ((PreDefaultEntityHandler) handler).getReferringColumnName(childField);
		Criteria crit = new Criteria(Column.getColumn(childTable, childColumn), parentID, 0);
		SelectQuery sq = QueryConstructor.get(childTable, crit);
		 DataObject dobj = DataAccessUtil.getInstance().get(sq);
	       Iterator iter = dobj.getRows(childTable);
	       while (iter.hasNext()) {
	         Row refEntityRow = (Row) iter.next();
	         Long refEntityID = (Long) refEntityRow.get(childField.getColumnName());
	         if (refEntityID != null) {
	        	 childIDs.add(refEntityID);
	         }
	       }
	       return childIDs;
	}
	
	// Resolves a dotted variable path to a field, skipping 'old' and 'new' tokens
	public static Field getFieldForXPath(Entity entity,String varName) {
		// Example: "old.owner.name" skips old, resolves owner on the entity, then resolves name on
		// owner's referenced entity. Null is returned as soon as a token cannot be resolved.
		Field prev = null;
		String[] tokens = varName.split("\\.");
		for(int i=0; i<tokens.length;i++)
		{
			if(tokens[i].equals("old") || tokens[i].equals("new"))
			{
				continue;
			}
			if(prev == null)
			{
			Field currentField = EntityFields.getFieldByName(entity,tokens[i]);
			if(currentField == null) { return null; }
			prev = currentField;
			}
			else
			{
				// Under a UDF holder, the token must name one of its dynamic fields. A dynamic
				// field without a referenced entity is returned at once, even if tokens remain.
				if(prev.isUDFFieldHolder()) {
					try {
						Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(prev);
						if(dynamicFields == null || (dynamicFields != null && !dynamicFields.keySet().contains(tokens[i]))) {
							return null;
						}
						DynamicField f = (DynamicField)dynamicFields.get(tokens[i]);
						if(f.getRefEntity() != null) {
							prev = f;
							continue;
						}
						else {
							return f;
						}
					}catch (Exception e) {
						// A lookup failure is logged, and the token is then resolved as it would
						// be for a non-holder field.
						LOGGER.log(java.util.logging.Level.INFO, e.getMessage(), e);
					}
				}
				Entity parentEntity = prev.getRefEntity();
				// A field with neither a referenced entity nor group-holder status cannot be
				// navigated further.
				if(parentEntity == null && !prev.isGroupHolder() ){
					return null;
				}
				else if(parentEntity != null){
					Field currentField = EntityFields.getFieldByName(parentEntity,tokens[i]);
					if(currentField == null) return null;
					prev = currentField;
				}else {
					// Under a group holder, the token is a field of the same entity and must
					// belong to the group that prev holds.
					Field currentField = EntityFields.getFieldByName(prev.getEntity(),tokens[i]);
					if(currentField == null) return null;
					if(!prev.equals(EntityFields.getFieldByName(prev.getEntity(),currentField.getGroup()))) {
						return null;
					}
					prev = currentField;
				}
			}
		}
		return prev;
	}
	
	/**
	 * Falls back to "fw_default" when the interface lookup throws anything, errors included, or
	 * returns null.
	 */
	public static String getCurrentPortal() {
		String portal = "fw_default";
		try {
			portal = ApiInterfaceUtil.getApiInterfaceImpl().getCurrentPortalType();
		}catch(Throwable th) {
			portal = "fw_default";
		}
		return portal != null ? portal : "fw_default";
	}
	
	  /**
	   * Reads the whole file in 1024-char chunks with FileReader, which uses the platform default
	   * charset, and parses it as one JSON object. The reader is closed even when reading fails,
	   * and invalid JSON throws.
	   */
	  public static JSONObject getJSONObjectFromFile(File file) throws Exception {
	      BufferedReader br = null;
	      StringBuilder strBuilder = new StringBuilder();
	      try {
	        br = new BufferedReader(new FileReader(file));
	        char[] buffer = new char[1024];
	        int len = 0;
	        while ((len = br.read(buffer, 0, buffer.length)) != -1) {
	          strBuilder.append(buffer, 0, len);
	        }
	      }
	      finally {
	        if (br != null) {
	          br.close();
	        }
	      }
	      JSONObject configJSON = new JSONObject(strBuilder.toString());
	      return configJSON;
	    }
	  
	  public static List<String> getPortalTypes(JSONObject apiConf) throws Exception {
	      //First Add fw_default and then other portals that are under api_conf in api-conf-app.json
	      List<String> portals = new ArrayList<String>();
	      portals.add("fw_default");
	      // When the api_conf object or the portals array is missing, the list holds only
	      // "fw_default".
	      JSONObject appSettings = apiConf.optJSONObject("api_conf");
	      JSONArray portalsArray = appSettings != null ? appSettings.optJSONArray("portals"):null;
	      if(portalsArray != null) {
		      for (int i = 0; i < portalsArray.length(); i++) {
		    	  portals.add(portalsArray.getString(i));
		      }
	      }
	      return portals;
	   }
	  
	  /**
	   * Fills in the keys of parentJSON that entityJSON lacks and that are not in excludeKeyList.
	   * Keys already present in entityJSON are kept, even when they hold a JSON null value.
	   */
	  public static void inheritJSON(JSONObject entityJSON, JSONObject parentJSON, List<String> excludeKeyList) {
		  Set<String> keySet = parentJSON.keySet();
	      
	      for (String key : keySet) {
	    	  if (excludeKeyList.contains(key)) {
	    		  continue;
	    	  }
	    	  if(!entityJSON.has(key)) {
	    		  entityJSON.put(key, parentJSON.get(key));
	    	  }
	      }
	  }
	  
	  /**
	   * Sends the request to the referenced entity's handler with entityJSON as the input for
	   * record id. apiRequest.entityId is swapped for the call and restored afterwards, even on
	   * failure.
	   */
	  public static void redirectRequest(APIRequest apiRequest, JSONObject entityJSON , Long id) throws Exception {
		  Entity entity = apiRequest.navigationInfo.getRefField().getRefEntity();
		  InputData inputData = new InputData(entityJSON, entity, id);
		  Long originalId = apiRequest.entityId;
		  try {
			  apiRequest.entityId = id;
			  redirectRequest(apiRequest, inputData);
		  }
		  finally {
			  apiRequest.entityId = originalId;
		  }
	  }

	  public static void redirectRequest(APIRequest apiRequest) throws Exception {
	    redirectRequest(apiRequest, null);
      }

	  /**
	   * Points the shared request at the navigation field's referenced entity and at the given
	   * input (or the original one), then lets that entity's handler process it. The finally block
	   * restores entity and input and clears result, so the redirected call's result does not stay
	   * on the request. Requires navigationInfo with a referring field.
	   */
	  private static void redirectRequest(APIRequest apiRequest, InputData inputData) throws Exception {
		 InputData originalInputData =  apiRequest.inputData;
		 Entity entity = apiRequest.entity;
		  try {
			  apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
			  apiRequest.inputData = inputData != null ? inputData : originalInputData;
			  APIHandler handler = apiRequest.entity.getHandlerInstance();
		      handler.handleAPICall(apiRequest);
		  }
		  finally {
			  apiRequest.inputData = originalInputData;
			  apiRequest.entity = entity;
			  apiRequest.result = null;
		  }
	  }
	  
	  /**
	   * A redirect is needed only under a parent, when the field's referenced entity (looked up by
	   * name) differs from the request entity and descends from it. A missing referring field
	   * gives false.
	   */
	  public static boolean isRedirectRequired(APIRequest apiRequest) {
		  Entity entity = apiRequest.entity;
		  NavigationInfo navInfo = apiRequest.navigationInfo;
	      if (navInfo == null) {
	        return false;
	      }
	      Entity refEntity = navInfo.getRefField() != null ? Entity.getByName(navInfo.getRefField().getRefEntityName()) : null;
	      boolean isEligibleForRedirection = !entity.equals(refEntity);
	      boolean isDescendant = refEntity != null ? refEntity.isDescendantOf(entity) : false;
	      return isEligibleForRedirection && isDescendant;
	   }
	  
	  public static Criteria mergeCriteria(Criteria crit1,Criteria crit2) {
		  return mergeCriteria(crit1,crit2,true);
	  }
	  
	  /**
	   * Handles nulls: returns the other criterion when one is null, and null when both are.
	   */
	  public static Criteria mergeCriteria(Criteria crit1,Criteria crit2, boolean isAnd) {
		  Criteria newCriteria = null;		
		  if(crit1 == null) {
			  newCriteria = crit2;
		  }
		  else if (crit2 == null) {
			  newCriteria = crit1;
		  }
		  else {
			  if(isAnd) {
				  newCriteria = crit1.and(crit2);
			  }
			  else {
				  newCriteria = crit1.or(crit2);
			  }
		  }	  
		  return newCriteria;
	  }

	  
	  /**
	   * Returns temp objects for the current DB ids that also appear in newValues, in
	   * currentValuesInDB order. It also removes each matched id from newValues, so afterwards
	   * newValues holds only ids absent from the DB list. Matching uses equals, so a new value
	   * stored as an Integer does not match a Long id.
	   */
	  public static JSONArray compareCurrentValuesAndNewValues(List<Object> newValues,List<Long> currentValuesInDB, Entity entity) throws Exception {
		  JSONArray jsonArray = new JSONArray();
		  for (Long id : currentValuesInDB) {
			  if(newValues.contains(id)) {
				  jsonArray.put(EntityBeanUtil.getTempObject(entity,id));
				  newValues.remove(id);
			  }
		  }
		  return jsonArray;
	  }
	  
      /** The child row refers to its parent through the first foreign key between the tables. */
      public static void setIDValuesInRow(String parentTable, String childTable, Long parentId, Row childRow) throws Exception{
		  setIDValuesInRow(parentTable, childTable, parentId, childRow, null);
	  }

      /**
       * Only the first foreign key between the tables is used, and each of its local columns is
       * set to parentId. If the metadata returns null, the referring field's entity handler names
       * the column instead, so referringField is needed in that case. An empty list sets nothing.
       */
      public static void setIDValuesInRow(String parentTable, String childTable, Long parentId, Row childRow, Field referringField) throws Exception{
		  List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);
		  if(foreignKeys != null)
		  {
			  Iterator iter = foreignKeys.iterator();
			  if(iter.hasNext())
			  {
				ForeignKeyDefinition fkdef = (ForeignKeyDefinition)iter.next();
				List<ForeignKeyColumnDefinition> fkcolDefList = fkdef.getForeignKeyColumns();
				iter = fkcolDefList.iterator();
				while(iter.hasNext())
				{
					ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition) iter.next();
					ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();		
		    		String localColName = localCol.getColumnName();
		    		childRow.set(localColName, parentId);
				}		
			  }
		  }	
		  else
		  {
			Entity parentEntity = referringField.getEntity();
			APIHandler handler = parentEntity.getHandlerInstance();
			String localColumName = ((PreDefaultEntityHandler) handler).getReferringColumnName(referringField);
			childRow.set(localColumName, parentId);
		  }
	  }
	  
	  /**
	   * Searches the entity's UDF holders in order and returns the first dynamic field with that
	   * name, or null.
	   */
	  public static Field  getDynamicField(String fieldName, Entity entity){
	    	List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
	    	if(udfFields != null) {
		    	for (Field udfHolder : udfFields) {
		    		Field udfField = UDFValueHandler.getDynamicField(udfHolder, fieldName);
		    		if(udfField != null) {
		    			return udfField;
		    		}
		    	}
	    	}
	    	return null;
	  } 

	/**
	 * Without an HTTP method, add, edit and delete map to ADD, UPDATE and DELETE, and anything
	 * else maps to GET. With a method, the operation comes from the method alone and operName is
	 * ignored.
	 */
	public static EntityOperation getEntityOperationForAction(String operName, String method) {
		EntityOperation toRet = EntityOperation.GET;
		if(method == null) {
			if ("add".equals(operName)) toRet = EntityOperation.ADD;
		    else if ("edit".equals(operName)) toRet = EntityOperation.UPDATE;
		    else if ("delete".equals(operName)) toRet = EntityOperation.DELETE;
		}else {
			toRet = EntityOperation.getOperationForMethod(method);
		}
	    return toRet;
	}

	/**
	 * Synchronized, so concurrent calls run one at a time. config is reset to an empty object
	 * first, so a missing api-conf-app.json leaves an empty configuration rather than the previous
	 * one. A file that fails to parse throws after config has been reset. APIConfiguration is then
	 * initialized with the result.
	 */
	public static synchronized void initConfiguration(String confDirStr) throws Exception {
		config = new JSONObject();
		File apiConfFile = new File(confDirStr + File.separator + "api-conf-app.json");
		if (apiConfFile.exists()) {
			config =  getJSONObjectFromFile(apiConfFile);
		}
		else {
			LOGGER.warning("api-conf-app.json is not present");
		}
		APIConfiguration.initialize(config);
	}
	/**
	 * Logs an error but still returns null when initConfiguration has not run.
	 */
	public static JSONObject getAPIConfiguration() {
		if(config == null) {
		  LOGGER.severe("initConfiguration is not called to initialize api-conf-app.json!");
		}
		return config;
	}	
	
	/**
	 * Requires no list-view personality, a table relation in the entity metadata, and the
	 * DYNAMIC_TABLE_JOIN experimental feature enabled for the entity. The conditions are checked
	 * in that order and stop at the first false.
	 */
	public static boolean isDynamicTableJoinAllowed(Entity entity) {
		return  entity.getListviewPersonalityName() == null && EntityMetaDataHolder.getEntityTableRelation(entity) != null && 
							ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(ExperimentalFeature.DYNAMIC_TABLE_JOIN, entity);
	}

	/**
	 * The entity that translation is done for: the entity of the current API request, or for the
	 * allowed values of a field the parent entity reached (unless that is a relation entity); the
	 * request form outside an API request translates for "request". Null otherwise.
	 */
	public static String getBaseEntityForTranslation() {
		// The API request is read from APIContext. The request-form case is signalled by any
		// non-null isFromRequestForm value in the thread-local map.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest == null || apiRequest.entity == null) {
			return APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
		}
		Entity parentEntity = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentEntity() : null;
		if ("allowed_values".equals(apiRequest.convenienceOperationName) && parentEntity != null && !parentEntity.isRelationEntity()) {
			return parentEntity.getName();
		}
		return apiRequest.entity.getName();
	}

	/**
	 * What a history row shows for the ids that a field referring to another entity holds (one id, a list or a
	 * JSONArray of them): the referred records' nameField, comma separated; an id with no record shows as itself.
	 */
	public static Object getNameForReferEntityFromIds(Object value, Field field, String nameField) throws Exception {
		if (value == null) {
			return null;
		}
		// Normalizes the value to a list: a JSONArray or Collection gives its elements, and any
		// other value gives a one-element list. Example: for ids [3, 9] where only 3 has a record
		// with nameField "High", the result is "High,9".
		List<?> ids = value instanceof org.json.JSONArray ? ((org.json.JSONArray) value).toList() : value instanceof java.util.Collection ? new ArrayList<>((java.util.Collection<?>) value) : Arrays.asList(value);
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance();
		StringBuilder names = new StringBuilder();
		for (Object id : ids) {
			// Each id is parsed from its text, so a non-numeric element throws
			// NumberFormatException. One partial-data lookup runs per id.
			org.json.JSONObject record = handler.getPartialData(Long.valueOf(id.toString()));
			names.append(names.length() > 0 ? "," : "").append(record != null && record.has(nameField) ? record.get(nameField) : id);
		}
		return names.toString();
	}
}
