/*
 * Static helpers for the v3 API layer. They map API error codes to HTTP statuses and write JSON
 * bodies to the servlet response. They build URL paths and NavigationInfo chains for nested
 * entities, and query relationship tables to find each child's parent and to check that the ids in
 * a nested URL exist and belong together. The rest covers unique-value id lookups, history diff
 * rows, inactive-flag fields and change detection. The navigation helpers walk linked
 * NavigationInfo objects through getGrandParentInfo until it is null, and no state is shared
 * between calls apart from the logger.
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
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless utility class; every member is static, so callers use it without an instance.
 */
public class APIFrameworkUtil {	
    private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());	
	/**
	 * Maps API error codes to HTTP statuses: 4004 gives 500, 4002 gives 403, 4007 gives 404, 4001
	 * gives 400 and 4013 gives 415; any other code, including the 4015 used for HIP challenges
	 * below, falls through to 400.
	 */
	public static int getHttpStatusCode(int apiExceptionErrorCode) {
    	if(apiExceptionErrorCode == 4004) {
    		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    	}
    	if(apiExceptionErrorCode == 4002) {
    		return HttpServletResponse.SC_FORBIDDEN;
    	}
    	if(apiExceptionErrorCode == 4007) {
    		return HttpServletResponse.SC_NOT_FOUND;
    	}
    	if(apiExceptionErrorCode == 4001) {
    		return HttpServletResponse.SC_BAD_REQUEST;
    	}
    	if(apiExceptionErrorCode == 4013) {
    		return HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
    	}
        return HttpServletResponse.SC_BAD_REQUEST;
    }

    /**
     * Content type, UTF-8 encoding and status are all set before getWriter is called, because the
     * servlet API applies the character encoding only if it is set before the writer is obtained.
     */
    public static void writeResponse(HttpServletResponse response, String result, String contentType,
            int responseCode) throws Exception {
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.setStatus(responseCode);
        PrintWriter pout = null;
        try {
            pout = response.getWriter();
            pout.print(result);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
        } finally {
            if (pout != null) {
                try {
                    pout.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                }
            }
        }
    }

    /**
     * Builds the URL by prepending one segment per level while climbing the navigation chain. For
     * example, a note 7 under request 5 with ref field "notes" first gives "notes/7/"; the
     * recursive call for the request with no further parent then prepends its entity path, say
     * "/requests", giving "/requests/5/notes/7/".
     */
    public static String constructPath(final NavigationInfo navInfo, final Entity entity, final Long id, String path, String firstTokenInPath, boolean includeAttachment) {
        if (navInfo == null) {
            String entityPath = entity.getPath();
            // Recursive calls pass an empty firstTokenInPath, so the caller's token is used as a
            // fallback only when navInfo is null on the very first call.
            if(entityPath == null || entityPath.trim().isEmpty()){
                entityPath = "/"+firstTokenInPath;
            }
            if (id != null) {
                // The accumulated path starts as an empty string, so the result ends with a
                // trailing slash.
                path = entityPath + "/" + id.toString() + "/" + path;
            } else {
                path = entityPath + "/" + path;
            }
            return path;
        }
        final Entity parentEntity = navInfo.getParentEntity();
        final Long parentEntityId = navInfo.getParentId();
        Field relField = navInfo.getRefField();
        // When the navigation info carries no ref field, it is derived from the parent and child
        // entity definitions instead.
        if(relField == null){
            relField = EntityFields.getRelationshipField(parentEntity, entity);
        }
        // The child's segment is dropped when no relationship field exists, and also for
        // attachment entities or attachment-type fields unless includeAttachment is true; the
        // ancestors are still prepended in either case.
        if (relField != null && (includeAttachment ||(!entity.getName().equals("attachment") && !(relField.getFieldType() == FieldType.ATTACHMENT)))) {
            final String relFieldName = relField.getName();
            if (id != null) {
                path = relFieldName + "/" + id.toString() + "/" + path;
            }
            else {
                path = relFieldName + "/" + path;
            }
        }
        // Climbs one level: the parent becomes the current entity and its id the current id, while
        // the grandparent info drives the next step.
        return constructPath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path, new String(), includeAttachment);
    }

    /**
     * Entry point that omits attachment segments and has no fallback token, so an entity without a
     * path becomes "/".
     */
    public static String getPath(final NavigationInfo navInfo, final Entity entity, final Long id) {
        return constructPath(navInfo, entity, id, new String(), new String(), false);
    }

    public static String getPath(final NavigationInfo navInfo, final Entity entity, final Long id, String firstTokenInPath) {
        return constructPath(navInfo, entity, id, new String(), firstTokenInPath, false);
    }

    /**
     * Turns a security-layer validation failure into the API's JSON error body. The parameter name
     * prefers the embedded name over the plain one. The default status code 4001 becomes HTTP 400.
     */
    public static void sendSecurityErrorResponse(boolean isJson, IAMSecurityException ex, HttpServletResponse response) throws Exception {
        String errorMsg = ex.getMessage();
        String paramName = ex.getEmbedParameterName();
        if (paramName == null) {
            paramName = ex.getParameterName();
        }
        int errorCode = 4001;
        String hipdigest = null;
        // A HIP challenge keeps the original message, returns the parameter name as hip_digest and
        // uses code 4015, which getHttpStatusCode still maps to 400.
        if ("HIP_REQUIRED".equals(ex.getErrorCode())) {
            hipdigest = paramName;
            errorCode = 4015;
        }
        else if ("URL_ACTION_PARAM_MISSING".equals(ex.getErrorCode())) {
            errorMsg = "Invalid api URL (or) incorrect value for OPERATION_NAME";
        }
        else if ("DATATYPE_NOT_MATCHED".equals(ex.getErrorCode())) {
            errorMsg = "Invalid data given for " + paramName;
        }
        else if ("LESS_THAN_MIN_LENGTH".equals(ex.getErrorCode())) {
            errorMsg = "Value for " + paramName + " is too short";
        }
        else if ("MORE_THAN_MAX_LENGTH".equals(ex.getErrorCode())) {
            errorMsg = "Value for " + paramName + " is too long";
        }
        else if ("MORE_THAN_MAX_OCCURANCE".equals(ex.getErrorCode())) {
            errorMsg = paramName + " is present too many times";
        }
        else if ("PATTERN_NOT_MATCHED".equals(ex.getErrorCode())) {
            errorMsg = "Value given for " + paramName + " is not valid";
        }
        else if ("UNABLE_TO_PARSE_DATA_TYPE".equals(ex.getErrorCode())) {
            errorMsg = "Unable to parse the given data for " + paramName;
        }
        else if ("URL_RULE_NOT_CONFIGURED".equals(ex.getErrorCode())) {
            errorMsg = "Invalid URL";
            errorCode = 4007;
        }
        else if ("LESS_THAN_MIN_OCCURANCE".equals(ex.getErrorCode())) {
            errorMsg = "Value not present for " + paramName;
        }
        else if ("JSON_PARSE_ERROR".equals(ex.getErrorCode())) {
            if (paramName != null) {
                errorMsg = "Unable to parse JSON for : " + paramName;
            }
        }
        // The body has the shape
        // {"response_status":{"status":"failed","messages":[{"type":"failed","status_code":code,"message":text}]}},
        // with hip_digest added at the top level only for HIP challenges.
        JSONObject obj = new JSONObject();
        JSONObject response_status = new JSONObject();
        response_status.put("status", MessageType.FAILED.name().toLowerCase());
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("type", MessageType.FAILED.name().toLowerCase());
        message.put("status_code", errorCode);
        message.put("message", errorMsg);
        messages.put(message);
        obj.put("response_status", response_status);
        response_status.put("messages", messages);
        if (hipdigest != null) {
            obj.put("hip_digest", hipdigest);
        }
        int httpStatusCode = getHttpStatusCode(errorCode);
        writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * The handler is cast to PreDefaultEntityHandler, so an entity whose handler is of another
     * type fails here with a ClassCastException.
     */
    public static JSONObject getRefEntityPartialData(final Entity refEntity, final Long refEntityId) throws Exception {
    	APIHandler handler = EntityLocator.getEntityHandler(refEntity);
	    JSONObject refEntityPartialData = ((PreDefaultEntityHandler)handler).getPartialData(refEntityId);
	    return refEntityPartialData;
	}

    /**
     * A top-level many-to-many listing takes its name from the relationship; a nested one uses the
     * ref field's name from the URL.
     */
    public static String getPluralName(NavigationInfo navigationInfo, final ManyToManyRelationship relationship) {
        if (navigationInfo == null) {
            return relationship.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Strips one trailing lowercase "s", so "tasks" becomes "task". Names without that ending,
     * including the empty string, are returned unchanged.
     */
    public static String getConvertedSingularName(String name){
        if(name.endsWith("s")){
            int len = name.length();
            return name.substring(0, len - 1);
        }
        return name;
    }
    
    /**
     * At top level, the singular form of the URL's first token is used when the entity has paths
     * and a token is given; otherwise the entity name is used. When nested, the ref field's
     * explicit singular name wins, then a UDF holder field's own name, then the referenced
     * entity's name.
     */
    public static String getSingularName(NavigationInfo navigationInfo, final Entity entity,String firstTokenInPath) {
        if (navigationInfo == null) {
            if (entity.getPaths()!= null){
                String pathStr = firstTokenInPath;
                if (pathStr != null){
                    return getConvertedSingularName(pathStr);
                }
            }
            return entity.getName();
        }
        Field field = navigationInfo.getRefField();
        if(field.getSingularFieldName()!=null){
            return field.getSingularFieldName();
        }
        if(field.isUDFFieldHolder() == true){
            return field.getName();
        }
        return field.getRefEntity().getName();
    }

    /**
     * Mirrors getSingularName, but returns the first token unchanged and falls back to the
     * entity's plural name.
     */
    public static String getPluralName(NavigationInfo navigationInfo, final Entity entity,String firstTokenInPath) {
        if (navigationInfo == null) {
            if (entity.getPaths()!= null){
                String pathStr = firstTokenInPath;
                if (pathStr != null){
                    return pathStr;}
            }
            return entity.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Keys are parent entity names in chain order, starting with the first NavigationInfo. Levels
     * with a null parent id are skipped, and a repeated entity name keeps its first position but
     * takes the later id, as LinkedHashMap.put does.
     */
    public static Map<String, Long> getEntityIDMap(final APIRequest apiRequest) {
        final LinkedHashMap<String, Long> entityIDMap = new LinkedHashMap<String, Long>();
        fillEntityIDMap(apiRequest, entityIDMap, apiRequest.navigationInfo);
        return entityIDMap;
    }

    public static Map<String, Long> getEntityIDMap(final NavigationInfo navInfo) {
        final LinkedHashMap<String, Long> entityIDMap = new LinkedHashMap<String, Long>();
        fillEntityIDMap(null, entityIDMap, navInfo);
        return entityIDMap;
    }

    /**
     * Recursion depth equals the length of the navigation chain; it ends when getGrandParentInfo
     * returns null.
     */
    private static Map<String, Long> fillEntityIDMap(final APIRequest apiRequest, final LinkedHashMap<String, Long> map, final NavigationInfo navInfo) {
        if (navInfo == null) {
            return map;
        }
        final Entity parentEntity = navInfo.getParentEntity();
        final Long parentId = navInfo.getParentId();
        if (parentId != null) {
            map.put(parentEntity.getName(), parentId);
        }
        return fillEntityIDMap(apiRequest, map, navInfo.getGrandParentInfo());
    }

    /**
     * Parses a URL path into a navigation chain. For "/requests/5/notes/7" the first token
     * resolves the entity by path "/requests", "5" becomes its id, and "notes" creates
     * NavigationInfo(request, 5, notes field, null) and switches to the note entity. The trailing
     * "7" only sets id, so the final entity and id are not part of the returned chain, and a
     * single-token path returns null.
     */
    public static NavigationInfo getNavigationInfo(String path) {
        // Only one leading slash is removed before splitting.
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
            if (i == 0) {
                curEntity = Entity.getByPath("/"+token);
            } else {
                Long tempId = null;
                try {
                    // A token that does not parse as a long, including digits beyond the long
                    // range, is taken as a field name of the current entity.
                    tempId = new Long(token);
                } catch (NumberFormatException ne) {
                }
                if (tempId != null) {
                    id = tempId;
                } else {
                    Field field = EntityFields.getFieldByName(curEntity, token);
                    // Each new level wraps the previous one as its grandparent, so the returned
                    // head describes the innermost parent.
                    navInfo = new NavigationInfo(curEntity, id, field, navInfo);
                    curEntity = field.getRefEntity();
                    // The id is cleared so that a field segment with no following id leaves that
                    // level's parent id null.
                    id = null;
                }
            }
        }
        return navInfo;
    }


    /**
     * Given a list of childEntityIds, retrieves their associated parentEntityIds and parentEntity.
     * @param childEntity
     * @param ids
     * @param parentEntities - Allowed parents for this child entity
     * @return A Map of the childId against the parent entity and the associated parentId 
     * @throws Exception
     */
    public static Map<Long, Pair<Entity,Long>> getAssociatedEntityIds(final Entity childEntity, final Long[] ids, List<Entity> parentEntities) throws Exception {
        // Child ids with no matching relationship row are absent from the result rather than
        // mapped to null.
        Map<Long, Pair<Entity,Long>> mapToReturn = new HashMap<>();
        try{
            String childTable=EntityFields.getIdentifierField(childEntity).getTableName();
            String childColumn=EntityFields.getIdentifierField(childEntity).getColumnName();
    
            Set<Column> selectColumns = new HashSet<Column>(); 
            List<String> relationshipTables = new ArrayList<String>();
            Map<String, Map<String,Entity>> relTableToEntities = new HashMap<String, Map<String,Entity>>();
            // The query is rooted at the table that holds the child's identifier column.
            SelectQuery sq = new SelectQueryImpl(Table.getTable(childTable));
    
            // A null parent list returns an empty map without touching the database.
            if(parentEntities == null) {
                return mapToReturn;
            }
    
            for(Entity parentEntity : parentEntities) {
                String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();
                // The relationship field gives the table and column that store the child's id for
                // this parent.
                Field relationshipField=EntityFields.getRelationshipField(parentEntity, childEntity);
                String relationshipTable=relationshipField.getTableName();
                
                String relationshipColumn=relationshipField.getColumnName();
                String parentColumn = null;
                // Looks for a foreign-key column whose referenced column has the same name as the
                // child's id column and takes its local column as the parent column; when several
                // match, the last one wins.
                List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, relationshipTable);  
                if(foreignKeys != null) {
                    for(ForeignKeyDefinition foreignKey:foreignKeys)
                    {
                        List<ForeignKeyColumnDefinition> foreignKeyColumnDefinitions = foreignKey.getForeignKeyColumns();
                        Iterator iter = foreignKeyColumnDefinitions.iterator();
                        
                        while(iter.hasNext()){
                            ForeignKeyColumnDefinition fkcolDef = (ForeignKeyColumnDefinition)iter.next();
                            ColumnDefinition localCol = fkcolDef.getLocalColumnDefinition();
                            ColumnDefinition refCol = fkcolDef.getReferencedColumnDefinition();
                            if(refCol.getColumnName().equals(childColumn)){
                                parentColumn = localCol.getColumnName();
                            }
                        }
                    }
                }
                
                // When no such foreign key is found, the parent's own identifier column name is
                // assumed to exist in the relationship table.
                if(parentColumn == null){
                    parentColumn = EntityFields.getIdentifierField(parentEntity).getColumnName();
                }
                
                // A Set is used so that parents sharing a relationship table and column do not
                // select the same column twice.
                selectColumns.add(Column.getColumn(relationshipTable,relationshipColumn));
                selectColumns.add(Column.getColumn(relationshipTable,parentColumn));
                
                // Records, per relationship table, which parent entity each parent column
                // identifies; a second parent using the same table and column replaces the first.
                Map<String,Entity> tempMap = relTableToEntities.get(relationshipTable);
                if (tempMap == null)
                {
                    tempMap = new HashMap<String,Entity>();
                }
                tempMap.put(parentColumn, parentEntity);
                relTableToEntities.put(relationshipTable,tempMap);
                
                // Each relationship table is joined only once, and not at all when the
                // relationship lives in the child table itself.
                if(!relationshipTables.contains(relationshipTable))
                {
                    relationshipTables.add(relationshipTable);
                    if(!relationshipTable.equals(childTable))
                    {
                        Join join = new Join(childTable,relationshipTable, new String[] {childColumn}, new String[] {relationshipColumn} ,1 );
                        sq.addJoin(join);
                    }
                }
            }
    
            // The child id column is matched against the whole ids array with comparator 8, so all
            // parents come from a single query.
            Criteria crit=new Criteria(new Column(childTable,childColumn),(Object[]) ids,8);
            sq.setCriteria(crit);
            List<Column> columnList = new ArrayList<Column>();
            columnList.addAll(selectColumns);
            sq.addSelectColumns(columnList);
    
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            Iterator<String> iter = relationshipTables.iterator();
            
            while(iter.hasNext())
            {
                String relationshipTable = iter.next();
                if(dobj.containsTable(relationshipTable)){
                    Iterator rowIter = dobj.getRows(relationshipTable);
                    
                    while(rowIter.hasNext()){
                        Row row = (Row) rowIter.next();
                        Map<String,Entity> tempMap = relTableToEntities.get(relationshipTable);
                        // Only the first entry of the table's column-to-entity map is read. When
                        // several parents share one relationship table, that is whichever entry
                        // the HashMap yields first, not the order of parentEntities.
                        Map.Entry<String,Entity> entry = tempMap.entrySet().iterator().next();
                        String parentCol = entry.getKey();
                        Long parentId = (Long)row.get(parentCol);
                        // Task rows in TaskToProjects are assigned to their milestone when one is
                        // set, otherwise to the project. The entity is later looked up by that
                        // column, so it is null unless the column was registered for this table.
                        if(relationshipTable.equals("TaskToProjects") && childEntity.getName().equals("task"))
                        {
                            Long milestoneId = (Long)row.get("MILESTONEID");
                            if (milestoneId != null)
                            {
                                parentId = milestoneId;
                                parentCol = "MILESTONEID";
                            }
                            else
                            {
                                parentId = (Long)row.get("PROJECTID");
                                parentCol = "PROJECTID";
                            }
                        }
                        else if(relationshipTable.equals("ProjectTemplateTask") && childEntity.getName().equals("task_template"))
                        {
                            // Template rows are keyed by TEMPLATEID. The reassignment persists for
                            // every later row and table in this call.
                            childColumn = "TEMPLATEID";
                            Long milestoneTempId = (Long)row.get("MILESTONETEMPLATEID");
                            if(milestoneTempId != null)
                            {
                                parentId = milestoneTempId;
                                parentCol = "MILESTONETEMPLATEID";
                            }
                            else
                            {
                                parentId = (Long)row.get("PROJECTTEMPLATEID");
                                parentCol = "PROJECTTEMPLATEID";
                            }
                        }
                        
                        // When a child id appears in several rows or tables, the last one
                        // processed overwrites the earlier entries.
                        mapToReturn.put((Long)row.get(childColumn), Pair.of(relTableToEntities.get(relationshipTable).get(parentCol), parentId));
                    }
                }
            }
            return mapToReturn;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw ex;
        }
    }
    
    /**
     * Given a list of childEntityIds, retrieves their associated parentEntityIds and parentEntity.
     * @param childEntity
     * @param ids
     * @return A Map of the childId against the parent entity and the associated parentId 
     * @throws Exception
     */
    public static Map<Long, Pair<Entity,Long>> getAssociatedEntityIds(final Entity childEntity, final Long[] ids) throws Exception {
        // Uses the entity's own list of entities that refer to it as the allowed parents.
        return getAssociatedEntityIds(childEntity, ids, childEntity.getEntitiesThatUseMe());
    }

    /**
     * One element per resolved child id, so the list can repeat an entity. Order follows HashMap
     * iteration, and ids without a parent contribute nothing.
     */
    public static List<Entity> getAssociatedEntities(final Entity childEntity, final Long[] ids) throws Exception {
        Map<Long, Pair<Entity, Long>> associatedEntityIds = getAssociatedEntityIds(childEntity,ids);
        List<Entity> associatedEntities = new ArrayList<Entity>();
        Iterator iter = associatedEntityIds.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<Long, Pair<Entity, Long>> entry = (Map.Entry) iter.next();
            associatedEntities.add(entry.getValue().getLeft());
        }
        return associatedEntities;
    }
    
    /**
     * Same as getAssociatedEntities but collects entity names, with the same repetition and
     * ordering.
     */
    public static List<String> getAssociatedEntityNames(final Entity childEntity, final Long[] ids) throws Exception {
        Map<Long, Pair<Entity, Long>> associatedEntityIds = getAssociatedEntityIds(childEntity,ids);
        List<String> associatedEntities = new ArrayList<String>();
        Iterator iter = associatedEntityIds.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<Long, Pair<Entity, Long>> entry = (Map.Entry) iter.next();
            associatedEntities.add(entry.getValue().getLeft().getName());
        }
        return associatedEntities;
    }
    
    public static NavigationInfo getNavigationInfo(Entity entity, Long id) throws Exception
    {	
        return getNavigationInfo(entity, id, null);
    }
    
    /**
     * Builds the chain upward one database lookup at a time. For a task 9 under milestone 4 under
     * project 2, the first step wraps milestone 4 around the given info, and the next wraps
     * project 2 around that. Project 2 has no parent, so the project level is returned: the head
     * is the outermost ancestor, and getGrandParentInfo leads back toward the child.
     */
    public static NavigationInfo getNavigationInfo(Entity entity, Long id, NavigationInfo info) throws Exception
    {	
        Map<Long, Pair<Entity, Long>> associatedEntityIDs = getAssociatedEntityIds(entity, new Long[] {id});
        // An id with no parent row ends the walk and returns the chain built so far, which is null
        // when the entity has no parent at all.
        if(associatedEntityIDs == null || associatedEntityIDs.get(id) == null)
        {
            return info;
        }
    
        if(associatedEntityIDs.get(id) != null){
            Pair<Entity, Long> parentIDPair = associatedEntityIDs.get(id);
            Entity parentEntity = parentIDPair.getLeft();
            Long parentID = parentIDPair.getRight();
            Field field = EntityFields.getRelationshipField(parentEntity, entity);
            NavigationInfo currInfo = new NavigationInfo(parentEntity, parentID, field, info);
            return getNavigationInfo(parentEntity, parentID, currInfo);
        }
        return null;
    }
    
    /**
     * Recursively removes leaf criteria on dummyColumn that have a null value and comparator 1,
     * then rebuilds the tree. If both sides survive they are joined again with AND when the
     * operator string is exactly " AND ", otherwise with OR. If one side survives it replaces the
     * node, and if neither does the result is null. For example, (dummy-null AND status) becomes
     * status alone.
     */
    public static Criteria removeDummyCriteira(Criteria crit, String dummyColumn){
        if(crit != null){
            Criteria lc = crit.getLeftCriteria();
            Criteria rc = crit.getRightCriteria();
            
            if(lc == null && rc == null)
            {
                if(crit.getColumn().getColumnName().equals(dummyColumn) && crit.getValue() == null && crit.getComparator() == 1)
                {
                    return null;
                }
                return crit;
            }
            lc = removeDummyCriteira(lc, dummyColumn);
            rc = removeDummyCriteira(rc, dummyColumn);
            if(lc != null && rc != null){
                if(crit.getOperator().equals(" AND ")){
                    return lc.and(rc);
                }
                return lc.or(rc);
            }
            
            return lc != null ? lc : rc;
        }
        return crit;
    }
    
    public static boolean validateEntityIDs(Entity entity, Long[] ids) throws Exception{
    	// A single id 0 for the site entity is accepted without a database check; every other case
    	// is decided by the entity handler's isValidEntity.
    	if(entity.getName().equals("site") && ids.length == 1 && ids[0] == 0){
    		return true;
    	}
    	  APIHandler entityHandler = EntityLocator.getEntityHandler(entity);
    	   return ((PreDefaultEntityHandler)entityHandler).isValidEntity(ids);
    }

    /**
     * Applies the same site-0 shortcut for a single id before delegating to the array form.
     */
    public static boolean validateEntityID(Entity entity,Long id) throws Exception{
    	if(entity.getName().equals("site") && id == 0){
    		return true;
    	}
    	return validateEntityIDs(entity,new Long[]{id});
    }
    
    /**
     * Checks that every child id is linked to the parent in the relationship table and throws 4007
     * (HTTP 404) otherwise. The check is skipped when the field has no table or when the
     * relationship is stored in the parent's own table.
     */
    public static void validateRelationship(Entity parentEntity,Long parentEntityId,Entity childEntity,Long[] childEntityIds) throws Exception{
		Field field = EntityFields.getRelationshipField(parentEntity,childEntity);
		String tableName = field.getTableName();
		String columnName = field.getColumnName();
		if(tableName != null)
		{
			Column column = Column.getColumn(tableName,columnName);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			
			String parentTableName = EntityFields.getIdentifierField(parentEntity).getTableName();
			if(tableName.equals(parentTableName)){
				return;
			}
			String parentColumnName = SDPMetaDataUtil.getReferringColumnName(parentTableName,tableName,parentEntity);
			
			// For the attachments field, when no referring column is found, the column that refers
			// to resources is used as the parent column.
			if(parentColumnName == null && field.getName().equals("attachments"))
			{
				parentColumnName = SDPMetaDataUtil.getColumnThatRefersResources(parentTableName,tableName);
			}
			Column parentColumn = Column.getColumn(tableName,parentColumnName);
			Criteria crit1 = new Criteria(parentColumn,parentEntityId,0);
			Criteria crit2 = new Criteria(column,childEntityIds,8);
			sq.addSelectColumn(Column.getColumn(tableName,columnName)); 
            sq.addSelectColumn(Column.getColumn(tableName,parentColumnName)); 
		    TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName); 
		    PrimaryKeyDefinition pkdef = (PrimaryKeyDefinition)tdef.getPrimaryKey(); 
		    // The table's other primary-key columns are added to the selection, skipping the two
		    // relationship columns already selected.
		    if(pkdef!=null){ 
		        List<String> colList =pkdef.getColumnList(); 
		        if(colList!=null){ 
		            for(String col : colList){ 
		                if(!(col.equals(columnName) || col.equals(parentColumnName))){ 
		                    sq.addSelectColumn(Column.getColumn(tableName,col)); 
		                } 
		            } 
		        } 
		    } 
			sq.setCriteria(crit1.and(crit2));
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			int size = dobj.size(tableName);
			// The number of matching rows must equal the number of ids passed. A duplicated id
			// such as {3, 3} matching one row gives 1 against 2 and fails.
			if(size != childEntityIds.length)
			{
				LOGGER.log(Level.SEVERE, "Row not present in relationship table "+tableName);
				throw new SDPAPIException(4007);
			}
		}
    }
    
    /**
     * Validates every id along a nested URL from the innermost level outward. With no navigation,
     * only the target ids are checked for existence. With no target ids, only the parent is
     * checked, either in the context of its own parent or alone at the top. Otherwise the child
     * ids are checked against the parent before climbing further.
     */
    public static void validateURL(final NavigationInfo navInfo,final Entity entity,Long[] ids) throws Exception
    {
        if(navInfo == null)
        {
            // Null ids at the top level mean a listing request, so nothing is checked.
            if(ids != null && !validateEntityIDs(entity,ids))
            {
                throw new SDPAPIException(4007);
            }
            return;
        }
        
        if(ids == null && navInfo.getGrandParentInfo() != null)
        {
            Long parentId = navInfo.getParentId(); 
            if(parentId != null){
                validateURL(navInfo.getGrandParentInfo(), navInfo.getParentEntity(), new Long[] {parentId});
            }
            return;
        }
        
        if(ids == null && navInfo.getGrandParentInfo() == null)
        {
            if(navInfo.getParentId() != null && !validateEntityID(navInfo.getParentEntity(),navInfo.getParentId())){
                throw new SDPAPIException(4007);
            }
            return;
        }
		
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId(); 
        // When the parent id is null, neither the relationship nor any ancestor is validated.
        if(parentId != null){
            validateRelationship(parentEntity,parentId,entity, ids);
            validateURL(navInfo.getGrandParentInfo(), parentEntity, new Long[] {parentId});
        }
    }
    
    /**
     * True as soon as the JSON has a key matching the identifier field or any unique field. Key
     * presence is enough, so a key holding JSON null still counts.
     */
    public static boolean containsUniqueOrIdFields(Entity entity,JSONObject entityJSON){
    	List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
    	Field idField = EntityFields.getIdentifierField(entity);
    	if(entityJSON.has(idField.getName())){
    		return true;
    	}
    	for(Field uniqueField : uniqueFields){
    		if(entityJSON.has(uniqueField.getName())){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Cuts the name at the first "_entity", so "owner_entity_user" gives "owner"; names without
     * the marker are returned whole.
     */
    public static String getFieldNameForHistory(String historyField)
    {
    	int index = historyField.indexOf("_entity");
    	if(index != -1){
    		return historyField.substring(0, index);
    	}
		return historyField;
    }
    
    /**
     * Finds the referenced entity named in a history field. With "_entity_" the text after it is
     * the entity name, so "owner_entity_user" gives "user". With only "_entity" the text before it
     * is used, so "site_entity" gives "site". Without either marker the result is null.
     */
    public static Entity getRefEntityInHistory(String historyField){
    	String entityMarker = "_entity_";
    	int index = historyField.indexOf(entityMarker);
    	String entityName = null;
    	if(index != -1)
    	{
    		entityName = historyField.substring(index+entityMarker.length());
    	}
    	else
    	{
        	index = historyField.indexOf("_entity");
        	if(index != -1){
        		String fieldName = historyField.substring(0, index);
        		entityName = fieldName;
        	}
    	}
    	if(entityName != null)
    	{
    		return Entity.getByName(entityName);
    	}
    	return null;
    }
    
	/**
	 * Collects the primary-key value of each row of the history table, in the order the DataObject
	 * returns them.
	 */
	public static Long[] getHistoryIds(final DataObject dobj,final String historyTable,final String historyPKCol) throws Exception{
		List<Long> historyIds = new ArrayList<Long>();
		Iterator iter = dobj.getRows(historyTable);
    	while(iter.hasNext())
    	{
    		Row row = (Row)iter.next();
    		historyIds.add((Long)row.get(historyPKCol));
    	}
    	return historyIds.toArray(new Long[0]);
	}
	
	public static JSONObject getDateTimeObject(final Object value) throws Exception{
		return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeObject(value);
	}
	
	/**
	 * Only builds the row with its four fixed columns; nothing here adds it to a DataObject or
	 * saves it.
	 */
	public static Row fillHistoryDiffRow(String diffTable,String column,Object oldVal,Object newVal,Object historyID){
		Row diffRow = new Row(diffTable);
		diffRow.set("COLUMNNAME", column);
		diffRow.set("PREV_VALUE", oldVal);
		diffRow.set("CURRENT_VALUE", newVal);
		diffRow.set("HISTORYID", historyID);
		return diffRow;
	}
	
	/**
	 * Long and Double values become strings, so 5L gives "5" and 2.5 gives "2.5". Every other
	 * type, including Integer, is returned as is.
	 */
	public static Object convertDataType(Object value){
		if(value == null){
			return null;
		}
		if(value instanceof Long || value instanceof Double){
			return String.valueOf(value);
		}
		return value;
	}
	
	/**
	 * Finds an existing record's id from input JSON. With single unique fields, only the first one
	 * present in the input is used, and its value is compared as a string. Without them, every
	 * combined unique field must be present and all are ANDed; one missing field discards the
	 * whole criteria. An id in the input is ANDed on top. With no criteria, no query runs and null
	 * is returned.
	 */
	public static Long getIDForUniqueValue(final Entity entity,final JSONObject inputJSON) throws Exception{
	     if(inputJSON == null){
	         return null;
	     }
	     String personality = entity.getPersonalityName();
		 SelectQuery sq = null;
		 if(personality != null)
		 {
			 sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personality);
		 }
		 else
		 {
			 sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
		 }
		 
		 Criteria crit = null;
		 List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
		 boolean combinedUnique = false;
		 // Combined unique fields are consulted only when the entity has no single unique fields.
		 if(uniqueFields == null || uniqueFields.size() == 0){
			 uniqueFields = entity.getCombinedUniqueFields();
			 combinedUnique = true;
		 }
		 
		 if(uniqueFields != null){
		     for(Field field : uniqueFields){
		         if(inputJSON.has(field.getName())){
		             String fieldValue = inputJSON.optString(field.getName());
		             Criteria tmpCrit = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),fieldValue,0);
		             if(crit == null){
		                 crit = tmpCrit;
		             }
		             else{
		               crit = crit.and(tmpCrit);
		             }
		             // The break makes single-unique matching stop at the first field found in the
		             // input.
		             if(combinedUnique == false)
		             {
		            	 break;
		             }
		         }
		         else if(combinedUnique)
		         {
		        	 // For example, with combined fields [name, site] and input holding only name,
		        	 // the criteria is dropped; unless an id is given, null is returned without
		        	 // querying.
		        	 crit = null;
		        	 break;
		         }
		     }
		 }
		 
		 Field idField = EntityFields.getIdentifierField(entity);
		 sq.addSelectColumn(Column.getColumn(idField.getTableName(),idField.getColumnName()));
		 if(inputJSON.opt(idField.getName()) != null){
		    Criteria tempCrit = new Criteria(Column.getColumn(idField.getTableName(),idField.getColumnName()),inputJSON.opt(idField.getName()),0);
		   	if(crit == null){
		     	crit = tempCrit;
		   	}
		   	else{
		     	crit = crit.and(tempCrit);
		   	}
		 }
		 
		 if(crit != null)
		 {
			sq.setCriteria(crit);
			DataObject dobj = DataAccess.get(sq);
			
			// Only the first row is read, and null is returned when no row matches.
			if(dobj.containsTable(idField.getTableName())){
				Row row = dobj.getFirstRow(idField.getTableName());
				return (Long)row.get(idField.getColumnName());
			}
		}
		return null;
	}
	
	/**
	 * Looks up an id by one specific field. An identifier field returns the JSON value through
	 * optLong, which yields 0 when the key is missing or not numeric. A field that is not unique,
	 * or has no value in the input, raises 4004, which maps to HTTP 500. Otherwise the raw JSON
	 * value is matched without string conversion, and the first matching row's id or null is
	 * returned.
	 */
	public static Long getIDForUniqueValue(final Entity entity,final Field field,final JSONObject inputJSON) throws Exception{
		if(field.isIdentifier())
		{
			return inputJSON.optLong(field.getName());
		}
		List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
		if(!uniqueFields.contains(field))
		{
			throw new SDPAPIException(4004);
		}
		Object uniqueFieldValue = inputJSON.opt(field.getName());
		if(uniqueFieldValue == null){
			throw new SDPAPIException(4004);
		}
		String personality = entity.getPersonalityName();
	    SelectQuery sq = null;
	    if(personality != null)
	    {
	        sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personality);
	    }
	    else
	    {
	        sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity.getAllTablesForListView());
	    }
		Field idField = EntityFields.getIdentifierField(entity);
	    sq.addSelectColumn(Column.getColumn(idField.getTableName(),idField.getColumnName()));
	    sq.setCriteria(new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),uniqueFieldValue,0));
	    DataObject dobj = DataAccess.get(sq);
	      if(dobj.containsTable(idField.getTableName())){
	        Row row = dobj.getFirstRow(idField.getTableName());
	        return (Long)row.get(idField.getColumnName());
	      }
	    return null;
	}
	
	/**
	 * Tries the names deleted, inactive, active and is_active in that order and returns the first
	 * field the entity has, or null when it has none of them.
	 */
	public static Field getInactiveField(Entity entity)
	{
		List<String> deletedFields = Arrays.asList("deleted","inactive","active","is_active");
		Field isDeletedField = null;
		for(String field : deletedFields)
		{
			isDeletedField = EntityFields.getFieldByName(entity, field);
			if(isDeletedField != null)
			{
				return isDeletedField;
			}
		}
		return isDeletedField;
	}
	
	/**
	 * Gives the flag value that marks a record as inactive. This is false for the inverted flags
	 * active and is_active, and true for every other name, including null and the empty string.
	 */
	public static boolean getInactiveValueForField(String fieldName)
	{
		if(fieldName != null && !fieldName.equals("") && (fieldName.equals("active") || fieldName.equals("is_active")))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same rule as getInactiveValueForField, but takes the field itself and returns a Boolean.
	 */
	public static Boolean getDeletedFieldColumnValue(Field deletedField)
	{
		String deletedFieldName = deletedField.getName();
		if(!deletedFieldName.equals("active") && !deletedFieldName.equals("is_active"))
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns a new list and leaves the input unchanged. Referenced tables not already present are
	 * appended in discovery order, while duplicates already in the input stay.
	 */
	public static List<String> addNonCachedRefEntitiesTables(Entity entity, List<String> alreadyAddedTables) throws SDPAPIException {
		List<String> listViewTables = new ArrayList<String>();
		listViewTables.addAll(alreadyAddedTables);
		List<String> refEntityTables = getNonCachedRefEntityTables(entity);
		for(String table: refEntityTables) {
			if(!listViewTables.contains(table)) {
				listViewTables.add(table);
			}
		}
		return listViewTables;
	}

	/**
	 * For each list-view field whose referenced entity is not cached, adds that entity's
	 * partial-field tables. The same table can appear more than once when several fields refer to
	 * related entities.
	 */
	public static List<String> getNonCachedRefEntityTables(Entity entity) throws SDPAPIException {
		List<String> refEntityTables = new ArrayList<String>();
		List<Field> fields = EntityFields.getFields(entity);
		for(Field field : fields) {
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
	 * An entity counts as cached when it has a cache key or is marked cacheable.
	 */
	public static boolean isEntityDataCached(Entity entity) throws SDPAPIException{
		if(entity.getCacheKey() != null) {
			return true;
		}
		return entity.isCacheable();
	}
	
	/**
	 * Distinct non-null tables of the entity's partial fields, in first-seen order.
	 */
	public static List<String> getPartialFieldTables(Entity entity) {
		List<String> partialFieldTables = new ArrayList<String>();
		List<Field>  partialFields = EntityFields.getPartialFields(entity);
		for(Field field : partialFields) {
			String partialFieldTable = field.getTableName();
			if(partialFieldTable != null && !partialFieldTables.contains(partialFieldTable)){
				partialFieldTables.add(partialFieldTable);
			}
		}
		return partialFieldTables;
	}
	
	/**
	 * Delegates the allowed-value check to the referenced entity's handler when it is a
	 * PreDefaultEntityHandler; any other handler type raises 4001 with the field name (HTTP 400).
	 */
	public static Long checkAllowedValueAndGetId(Entity entity,Field field,Long entityId,JSONObject refEntityJSON,Long currentValueInDB) throws Exception
    {
      APIHandler handler = EntityLocator.getEntityHandler(field.getRefEntity());
      if(handler instanceof PreDefaultEntityHandler){
          return ((EntityHandler)handler).checkAllowedValueAndGetID(entity,field,entityId, refEntityJSON,currentValueInDB);
      }
      
      throw new SDPAPIException(4001, field.getName());
    }
	
	/**
	 * Wraps the id in a new bean of the referenced entity under "id", or passes null when no id is
	 * given, and runs the same check. The returned id is ignored, and handlers of other types are
	 * skipped without an error.
	 */
	public static void checkForAllowedValue(Entity entity,Field field,Long entityId,Long refEntityId,Long currentValueInDB) throws Exception
    {
      Entity refEntity = field.getRefEntity();
      APIHandler handler = EntityLocator.getEntityHandler(refEntity);
      if(handler instanceof PreDefaultEntityHandler){
    	  JSONObject refEntityJSON = null;
    	  if(refEntityId != null)
    	  {
        	  refEntityJSON = refEntity.getNewBeanObject();
        	  refEntityJSON.put("id", refEntityId);
    	  }
          ((EntityHandler)handler).checkAllowedValueAndGetID(entity,field,entityId, refEntityJSON,currentValueInDB);
      }
    }
	
	/**
	 * Compares the string forms of both values. The texts "null" in any case, "0", "-" and "" all
	 * count as empty and equal to each other, so null against 0 gives false. 5 and 5L also give
	 * false because both print "5", while "A" and "a" differ.
	 */
	public static boolean valueDiffers(Object obj1,Object obj2,Field field)
    {
		String firstText = String.valueOf(obj1);
		String secondText = String.valueOf(obj2);
		if((firstText.equalsIgnoreCase("null") || firstText.equals("0") || firstText.equals("-") || firstText.isEmpty()) &&
				(secondText.equalsIgnoreCase("null") || secondText.equals("0") || secondText.equals("-") || secondText.isEmpty()))
		{
			return false;
		}
        return !firstText.equals(secondText);
    }
	
	/**
	 * Null stays null; any other value is turned into its string form before HTML encoding.
	 */
	public static String encodeHTML(Object value){
		String encodedValue = null;
		if(value != null){
			 encodedValue = IAMEncoder.encodeHTML(String.valueOf(value));
		}
		return encodedValue;
	}
    
    /**
     * Builds a rule matching the notification_template type field against notifyType. It returns
     * null when that entity's handler is not a PreDefaultEntityHandler.
     */
    public static EntityBeanObject getNotificaitonTemplateDetails(String notifyType) throws Exception{
                Entity nTemp = Entity.getByName("notification_template");
                Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("type", notifyType,0))).build();
        APIHandler handler = EntityLocator.getEntityHandler(nTemp);
        if(handler instanceof PreDefaultEntityHandler){
            return ((PreDefaultEntityHandler)handler).searchAndGet(rule);
        }
        return null;
	    }

	
	public static void addNotiticationJob(HashMap inputs){
		ApiInterfaceUtil.getApiInterfaceImpl().addNotiticationJob(inputs);
	}

	/**
	 * Compares both lists as sets, ignoring order and repeats: [a, a, b] against [b, a] gives
	 * false. Each element is checked with contains, so the cost grows with the product of the two
	 * sizes.
	 */
	public static boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
		for(Object temp : oldList) {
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
	 * Returns the authInfo object for custom operations.
	 * @param entity - The entity on which the operation is performed
	 * @param operation - operation performed on the entity
	 * @param navigationInfo - Hold the parent entities and entity ids info.
	 * @param operationName- Name of the custom operations. 
	 * @param isListOperation- this will be set to true only for list operations.
	 */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isListOperation){
		AuthInfo authInfo = new AuthInfo(entity,operation);
		authInfo.parentInfo = navigationInfo;
		authInfo.operationName = operationName;
		authInfo.isGetList = isListOperation;
		return authInfo;
	}	
   
    
	/**
	 * Returns the values of the child field's column for the rows of its table that refer to the given parent.
	 */
	public static List<Long> getChildIDsForParent(Long parentID, Entity parentEntity, Field childField) throws Exception{
		
		EntityFields.getIdentifierField(parentEntity);
		EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(parentEntity);
		List<Long> childIDs = new ArrayList<>();
		
		String childTable = childField.getTableName();
		// The column in the child field's table that refers back to the parent is resolved by the
		// parent's handler.
		String childColumn = ((PreDefaultEntityHandler)handler).getReferringColumnName(childField);
		
		// Comparator 0 is applied to the parent id on that referring column, and all matching rows
		// of the child table are fetched.
		Criteria crit = new Criteria(Column.getColumn(childTable, childColumn), parentID, 0);
		SelectQuery sq = QueryConstructor.get(childTable, crit);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dobj.getRows(childTable);
		while(iter.hasNext()) {
			Row refEntityRow = (Row) iter.next();
			// Reads the child field's own column from each row, so the list holds referenced ids
			// in DataObject row order; null values are added as they are.
			Long refEntityID = (Long) refEntityRow.get(childField.getColumnName());
			childIDs.add(refEntityID);
		}
		
		return childIDs;
	}
	
}
