package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {
    private static Logger logger;

    /**
     * True only when the CI type maps to a component type whose resource type is "Asset" and whose
     * category is "IT". The joins are inner, so a CI type with no component type, resource type or
     * category returns false.
     */
    public boolean isITResources(Long ciTypeId) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
        String mapToId[] = {"MAPTO"};
        String componentTypeId[] = {"COMPONENTTYPEID"};
        Join join = new Join("CIType","ComponentType",mapToId ,componentTypeId,Join.INNER_JOIN);
        sqImpl.addJoin(join);
        String resourceTypeId[] = {"RESOURCETYPEID"};
        Join join_ResourceType = new Join("ComponentType","ResourceType",resourceTypeId ,resourceTypeId,Join.INNER_JOIN);
        sqImpl.addJoin(join_ResourceType);
        String resourceCategoryId[] = {"RESOURCECATEGORYID"};
        Join join_ResourceCategory = new Join("ComponentType","ResourceCategory",resourceCategoryId ,resourceCategoryId,Join.INNER_JOIN);
        sqImpl.addJoin(join_ResourceCategory);
        Criteria criteria = new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"IT",QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeId,QueryConstants.EQUAL));
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
        if(componentDO.containsTable("CIType")) {
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Returns RESOURCEID values as strings. A null list gives an empty Vector, and rows without a
     * RESOURCEID are skipped.
     */
    public Vector getResourceIDVec(AbstractList ciIds) throws Exception{
        Vector resourceid = new Vector();
        if(ciIds != null) {
            Criteria c = new Criteria(Column.getColumn("Resources","CIID"), ciIds.toArray(), QueryConstants.IN);
            DataObject dO = DataAccessUtil.getInstance().get("Resources", c);
            Iterator itr = dO.getRows("Resources");
            while (itr.hasNext()) {
                Row r1 = (Row) itr.next();
                if(r1.get("RESOURCEID")!= null) {
                    Long resId =  (Long)r1.get("RESOURCEID");
                    resourceid.add(resId.toString());
                }
            }
        }
        return resourceid;
    }

    public boolean isWSORServerType(Long ciTypeId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Workstation"),QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Server"),QueryConstants.EQUAL));
        DataObject ciTypeDO = getAllCITypesWithCompType();
        if(!ciTypeDO.isEmpty()){
            // MAPTO is read from the cached visible CI types and links the CI type to its
            // component type.
            Long mapTo = (Long)ciTypeDO.getValue("CIType", "MAPTO", new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeId,QueryConstants.EQUAL));
            // The criteria read as (Workstation OR Server) AND COMPONENTTYPEID = mapTo, because
            // the OR is built before this AND is applied.
            criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),mapTo,QueryConstants.EQUAL));
            return ciTypeDO.getRow("ComponentType",criteria)!=null;
        }else{
            return false;
        }
    }

    public DataObject getAllCITypesWithCompType() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("ComponentType");
        tableNames.add("CIType");
        tableNames.add("ResourceType");
        tableNames.add("ResourceCategory");
        // The cached DataObject is shared by every caller. The same four table names go to
        // addToCache below, which ties the entry to those tables.
        DataObject ctptDO = (DataObject)CacheManager.getCacheRepository().getFromCache("CITYPEPRODUCTTYPESDO",tableNames,true);
        if(ctptDO == null) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
            String mapToId[] = {"MAPTO"};
            String componentTypeId[] = {"COMPONENTTYPEID"};
            // Left joins keep visible CI types that have no component type, unlike the inner joins
            // in isITResources.
            Join join = new Join("CIType","ComponentType",mapToId ,componentTypeId,Join.LEFT_JOIN);
            sqImpl.addJoin(join);
            String resourceTypeId[] = {"RESOURCETYPEID"};
            Join join_ResourceType = new Join("ComponentType","ResourceType",resourceTypeId ,resourceTypeId,Join.LEFT_JOIN);
            sqImpl.addJoin(join_ResourceType);
            String resourceCategoryId[] = {"RESOURCECATEGORYID"};
            Join join_ResourceCategory = new Join("ComponentType","ResourceCategory",resourceCategoryId ,resourceCategoryId,Join.LEFT_JOIN);
            sqImpl.addJoin(join_ResourceCategory);
            sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
            sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
            sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
            sqImpl.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
            Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"), Boolean.valueOf(true),
                    QueryConstants.EQUAL);
            sqImpl.setCriteria(cri);
            ctptDO = DataAccessUtil.getInstance().get(sqImpl);
            CacheManager.getCacheRepository().addToCache("CITYPEPRODUCTTYPESDO", ctptDO, tableNames);
        }
        return ctptDO;
    }

    /**
     * Removes the view's column list, column configuration and view configuration rows. Any error
     * is logged and not rethrown.
     */
    public void deleteMickeyClientView(String viewName) throws Exception{
        try{
            String vName = viewName +"*";
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ACColumnConfigurationList","NAME"),viewName,QueryConstants.LIKE));
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ACColumnConfiguration","VIEWNAME"),viewName,QueryConstants.LIKE));
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ViewConfiguration","VIEWNAME"),viewName,QueryConstants.LIKE));
        }catch(Exception e){

            logger.log(Level.SEVERE, "error occured while deleting MC view" + viewName,e);
        }
    }

    /**
     * Removes a column alias from a view and its personalized copies, clears any sort on it, then
     * clears the client and table caches.
     */
    public void deleteColumnInMCView(String viewName,String aliasName) throws Exception{
        try{
            String vName = viewName +"*";
            logger.log(Level.FINE, "viewName=="+viewName+"=aliaseName="+aliasName);
            Criteria cr = new Criteria(Column.getColumn("ACColumnConfiguration","COLUMNALIAS"),aliasName,QueryConstants.EQUAL);
            ArrayList columnConfigListIds = ServiceDeskUtil.getInstance().getAllColumnConfigListIdsIncludingPersonalized(viewName);
            // When viewName is null, this delete is filtered by alias only and so applies to that
            // alias in every view.
            if(viewName != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), columnConfigListIds.toArray(), QueryConstants.IN);
                cr = cr.and(cr1);
            }
            ResourcesUtil.getInstance().delete(cr);
            ArrayList viewConfigIds = ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);
            cr = new Criteria(Column.getColumn("ACTableColumns","COLUMNALIAS"),aliasName,QueryConstants.EQUAL);
            if(viewName != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfigIds.toArray(), QueryConstants.IN);
                cr = cr.and(cr1);
            }
            ResourcesUtil.getInstance().delete(cr);

            // Views that sorted by the removed column get SORTCOLUMN set to null so they no longer
            // point at it.
            UpdateQuery uquery = new UpdateQueryImpl("ACTableViewConfig");
            cr = new Criteria(Column.getColumn("ACTableViewConfig","NAME"),viewConfigIds.toArray(),QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("ACTableViewConfig","SORTCOLUMN"),aliasName,QueryConstants.EQUAL));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("SORTCOLUMN",null);
            ResourcesUtil.getInstance().update(uquery);
            DataObject viewNameDo = null;
            SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
            Criteria cr1 = new Criteria(Column.getColumn("ViewConfiguration","VIEWNAME"),vName,QueryConstants.LIKE);
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("ViewConfiguration", "*"));
            viewNameDo = DataAccessUtil.getInstance().get(sq1);
            if(viewNameDo!=null){
                Iterator viewNameItr=viewNameDo.getRows("ViewConfiguration");
                while(viewNameItr.hasNext()){
                    Row viewNameRow = (Row) viewNameItr.next();
                    // Each view matched by the pattern has its client cache cleared, then the base
                    // view's and the shared table cache below.
                    ClientDataObjectCache.clearCacheForView((String)viewNameRow.get("VIEWNAME"));
                }
            }
            ClientDataObjectCache.clearCacheForView(viewName);
            clearMickeyCache();
        }catch(Exception e){
            logger.log(Level.INFO, "can delete viewName == " + viewName +" = aliaseName ="+aliasName);
        }
    }

    /**
     * Renames a column in the view and its personalized copies. Errors are logged at INFO and not
     * rethrown.
     */
    public void updateMickeyColumnName(String viewName,String aliasName,String displayName) throws Exception{
        try{

            ArrayList persColumnIds = ServiceDeskUtil.getInstance().getAllColumnConfigListIdsIncludingPersonalized(viewName);

            UpdateQuery uquery = new UpdateQueryImpl("ACColumnConfiguration");
            Criteria cr = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), persColumnIds.toArray(), QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("DISPLAYNAME", displayName);
            ResourcesUtil.getInstance().update(uquery);

            ArrayList persViewIds = ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);

            uquery = new UpdateQueryImpl("ACColumnConfiguration");
            cr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewIds.toArray(), QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL));
            uquery.setCriteria(cr);
            uquery.setUpdateColumn("DISPLAYNAME",displayName);
            ResourcesUtil.getInstance().update(uquery);
            // The tables were written directly, so the cached view configuration has to be
            // dropped.
            clearMickeyCache();
        }catch (Exception e) {
            logger.log(Level.INFO, "error occured while updating MC viewName == " + viewName +" = aliaseName ="+aliasName);
        }
    }

    /**
     * Drops cached data for the view configuration tables. Call it after any direct write to them
     * so stale view definitions are not served.
     */
    public void clearMickeyCache() throws Exception{
        List ls=new ArrayList();
        ls.add("ACColumnConfiguration");
        ls.add("ACColumnConfigurationList");
        ls.add("ACTableColumns");
        ls.add("ACTableViewConfig");
        ls.add("WebViewConfig");
        ls.add("ViewConfiguration");
        ls.add("PersonalizedViewMap");

        logger.log(Level.FINE,"list = "+ls);
        logger.log(Level.FINE,"list = "+ls.size());
        CacheManager.getCacheRepository().removeCachedData(ls);
    }

     public  DataObject getAllCITypesDO() throws Exception
     {
	return getAllCITypesDO((Criteria)null);
     }
     /**
      * Always restricted to visible CI types and sorted by TYPENAME ascending. A non-null cr is
      * ANDed on, and null adds no filter.
      */
     public  DataObject getAllCITypesDO(Criteria cr) throws Exception
     {
	SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
	sq.addSelectColumn(new Column("CIType", "TYPEID"));
	sq.addSelectColumn(new Column("CIType", "TYPENAME"));
	sq.addSelectColumn(Column.getColumn("CIType", "*"));
	sq.addSortColumn(new SortColumn(new Column("CIType", "TYPENAME"), true));

	Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"), Boolean.valueOf(true),
			QueryConstants.EQUAL);
	if (cr != null) {
	    cri = cri.and(cr);
	}
	sq.setCriteria(cri);
	DataObject ciTypesDO = DataAccessUtil.getInstance().get(sq);
	return ciTypesDO;
     }
	
    /**
     * Returns null when there is no hierarchy row for the type.
     */
    public Long getParentTypeIdForCITypeID(Long ciType_Id) throws Exception {
        DataObject dObj = getAllCITypes();
        if (dObj.containsTable("CITypeHierarchy")) {
            Row row = dObj.getRow("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciType_Id, QueryConstants.EQUAL));
            if (row != null) {
                Long ciTypeId = (Long) row.get("PARENTTYPEID");
                return ciTypeId;
            }
        }
        return null;
    }

    /**
     * Returns null when there is no hierarchy row for the type.
     */
    public Long getChildLevelForCITypeID(Long ciType_Id) throws Exception {
        DataObject dObj = getAllCITypes();
        if (dObj.containsTable("CITypeHierarchy")) {
            Row row = dObj.getRow("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciType_Id, QueryConstants.EQUAL));
            if (row != null) {
                Long childLevel = (Long) row.get("CHILDLEVEL");
                return childLevel;
            }
        }
        return null;
    }

    /**
     * Errors are logged at INFO and swallowed. The system log entry is written only after the
     * insert succeeds.
     */
    public static void addRelationshipType(HttpServletRequest request) throws Exception {
        try {
                String decs=request.getParameter("relTypeDesc");
                String parentRelType=request.getParameter("parentRelType");
                String childRelType=request.getParameter("childRelType");
                HashMap details = new HashMap();
                details.put("Relationship",parentRelType);
                details.put("Inverse Relationship",childRelType);
                details.put("Description ",decs);

                CMDBUtil.addRelationshipType(parentRelType,childRelType,decs);
                ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Relationship type", "Added Relationship type  : " + details,"",2,1);
            } catch (Exception e) { logger.log(Level.INFO, "error occured addRelationshipType == " + e);}
   }

    /**
     * Inserts a relationship type and its inverse as two RelationshipType rows, plus a
     * RelationshipTypeHierarchy row with the forward type as PARENTRTID and the inverse as
     * CHILDRTID. decs must not be null because it is trimmed. A blank description leaves
     * DESCRIPTION unset on both rows.
     */
    public static DataObject addRelationshipType(String parentRelType,String childRelType,String decs) throws Exception{
    
        DataObject relTypeDO = ResourcesUtil.getInstance().constructDataObject(); // relationship type table
        Row relTypeRow = new Row("RelationshipType"); 
        relTypeRow.set("RELATIONSHIP", parentRelType); 
        if(!"".equals(decs.trim())){
            relTypeRow.set("DESCRIPTION", decs);
        } 
        // fillGeneratedValues must run before RELATIONSHIPTYPEID is read, or the hierarchy row
        // would get no parent id.
        relTypeDO.addRow(relTypeRow); relTypeDO = DataAccessUtil.getInstance().fillGeneratedValues(relTypeDO);
        Long parentRelTypeID = (Long)relTypeRow.get("RELATIONSHIPTYPEID"); 
        logger.log(Level.FINE, "parentid==" + parentRelTypeID);

        relTypeRow = new Row("RelationshipType"); relTypeRow.set("RELATIONSHIP", childRelType);
        if(!"".equals(decs.trim())){
            relTypeRow.set("DESCRIPTION", decs);
        }
        // The inverse row gets its own generated id the same way. It is read before the hierarchy
        // row is built.
        relTypeDO.addRow(relTypeRow); relTypeDO = DataAccessUtil.getInstance().fillGeneratedValues(relTypeDO);
        Long childRelTypeID = (Long)relTypeRow.get("RELATIONSHIPTYPEID"); 
        logger.log(Level.FINE, "childRelTypeID==" + childRelTypeID);

        //relationship type hierarchy linking the parent and inverse types
        Row relTypeHieRow = new Row("RelationshipTypeHierarchy");
        relTypeHieRow.set("PARENTRTID",parentRelTypeID);
        relTypeHieRow.set("CHILDRTID",childRelTypeID); relTypeDO.addRow(relTypeHieRow);
        return ResourcesUtil.getInstance().add(relTypeDO);
    }
     /**
      * relTypeID is the forward type's id, matched against PARENTRTID. With no relTypeID, nothing
      * is changed or logged. A non-numeric value makes Long.valueOf throw.
      */
     public static void updateRelationshipType(HttpServletRequest request) throws Exception{
       

        String relTypeID=request.getParameter("relTypeID");

        if (relTypeID != null) {

            String decs=request.getParameter("relTypeDesc");
            String parentRelType=request.getParameter("parentRelType");
            String childRelType=request.getParameter("childRelType");

            SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipTypeHierarchy"));
            String[] parentRTID = new String[]{"PARENTRTID"};
            String[] relTypeId= new String[]{"RELATIONSHIPTYPEID"};
            // RelationshipType is joined twice under the aliases ParentRelType and ChildRelType so
            // the forward and inverse rows can be told apart in one result.
            Join parentRTJoin = new Join("RelationshipTypeHierarchy", "RelationshipType", parentRTID,  relTypeId ,"RelationshipTypeHierarchy","ParentRelType",Join.LEFT_JOIN);
            sql.addJoin(parentRTJoin);
            String[] childRTID = new String[]{"CHILDRTID"};
            Join childRTJoin = new Join("RelationshipTypeHierarchy", "RelationshipType", childRTID,  relTypeId , "RelationshipTypeHierarchy","ChildRelType",Join.LEFT_JOIN);
            sql.addJoin(childRTJoin);

            Criteria cr = new Criteria(Column.getColumn("RelationshipTypeHierarchy","PARENTRTID"), Long.valueOf(relTypeID), QueryConstants.EQUAL);

            sql.setCriteria(cr);
            sql.addSelectColumn(Column.getColumn("RelationshipTypeHierarchy", "*"));
            sql.addSelectColumn(Column.getColumn("ParentRelType", "*"));
            sql.addSelectColumn(Column.getColumn("ChildRelType", "*"));
            DataObject relationshipTypeDO = DataAccessUtil.getInstance().get(sql);

            Row parentRow = relationshipTypeDO.getFirstRow("ParentRelType");
            parentRow.set("RELATIONSHIP",parentRelType);
            // The same description is written to both the forward and inverse rows, as on insert.
            parentRow.set("DESCRIPTION", decs);
            relationshipTypeDO.updateRow(parentRow);
            Row childRow = relationshipTypeDO.getRow("ChildRelType");
            childRow.set("RELATIONSHIP",childRelType);
            childRow.set("DESCRIPTION", decs);
            relationshipTypeDO.updateRow(childRow);

            // Both renamed rows are saved in a single update before the change is logged.
            ResourcesUtil.getInstance().update(relationshipTypeDO);

            HashMap details = new HashMap();
            details.put("Relationship",parentRelType);
            details.put("Inverse Relationship",childRelType);
            details.put("Description ",decs);

            ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Relationship type", "Updated Relationship type  : " + details,"",2,2);
           
        }
    }
         /**
          * relTypeId must be the forward (parent) type, since the inverse is found through
          * PARENTRTID.
          */
         public static void deleteRelTypes(Long relTypeId) throws Exception {

        // The name is read before the delete because the audit entry below needs it after the row
        // is gone.
        String relType = CMDBUtil.getInstance().getRelationshipType(relTypeId);
        Long childID = (Long) DBUtilities.getInstance().getResultObject("RelationshipTypeHierarchy", new Criteria(Column.getColumn("RelationshipTypeHierarchy", "PARENTRTID"), relTypeId, QueryConstants.EQUAL), "CHILDRTID");
        logger.log(Level.FINE, "childID===" + childID);
        Criteria cr = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relTypeId, QueryConstants.EQUAL);
        // The type and its inverse are removed by one delete call.
        cr = cr.or(new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), childID, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(cr);

        ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Relationship type", "Deleted Relationship type  : " + relType, "", 2, 3);
    }

}
