package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Lookups and find-or-create helpers for CMDB imports: CI types, attributes, relationships, sites,
 * regions, departments, impacts and support groups.
 */
public class CMDBUtil {

    private static Logger logger;

    /**
     * Goes from the attribute's column name through CITypeAttribute to the owning CIType and
     * returns its TABLENAME. Returns null when nothing matches.
     */
    public String getTableNameForAttributeName(final String attributeName) throws Exception
    {
        String tableName = null;
         SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
         sql.addSelectColumn(new Column("Attributes", "*"));
         sql.addSelectColumn(new Column("CITypeAttribute", "*"));
         sql.addSelectColumn(new Column("CIType", "*"));
         final String[] ATTRIBUTEID = {"ATTRIBUTEID"};
         final String[] TYPEID = {"TYPEID"};
         final String[] CITYPEID = {"CITYPEID"};
         Join attrCITypeAttrJoin = new Join("Attributes", "CITypeAttribute", ATTRIBUTEID, ATTRIBUTEID, 1);
         sql.addJoin(attrCITypeAttrJoin);
         Join ciTypeAttrCITypeJoin = new Join("CITypeAttribute", "CIType", CITYPEID, TYPEID, 1);
         sql.addJoin(ciTypeAttrCITypeJoin);
         Criteria cr = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), attributeName, 0);
         sql.setCriteria(cr);
         DataObject daob = DataAccessUtil.getInstance().get(sql);
         if (daob != null && daob.containsTable("CIType")) {
             Row ciTypeRow = daob.getRow("CIType");
             tableName = (String) ciTypeRow.get("TABLENAME");
         }
         logger.log(Level.FINE, "Table name for attribute name {0} is {1}", new String[]{attributeName, tableName});
         return tableName;
    }

    /**
     * Returns -1, not null, when no attribute has this column name or the query fails, so callers
     * must test for -1.
     */
    public Long getAttributeId(String attributeName) {
        Long attributeId = -1L;
        try {
            SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
            sql.addSelectColumn(new Column("Attributes", "ATTRIBUTEID"));
            Criteria cr = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), attributeName, 0);
            sql.setCriteria(cr);
            DataObject daob = DataAccessUtil.getInstance().get(sql);
            if (daob != null && daob.containsTable("Attributes")) {
                Row attrRow = daob.getRow("Attributes");
                attributeId = (Long) attrRow.get("ATTRIBUTEID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting attribute id for attribute name {0}", new String[]{attributeName});
            e.printStackTrace();
        }
        return attributeId;
    }

    /**
     * Adds one join per table in the CI type's parent chain, so a single query returns the CI's
     * row from each of those tables. Returns null if anything fails.
     */
    public DataObject getCITypeIdAttributeValues(Long ciId) {
        DataObject ciTypeIdDO = null;
        try {
            Vector parentTypeIdVec = getInstance().getParentCITypeIds(getInstance().getCITypeId(ciId), null);
            getInstance();
            DataObject ciTypeDO = getAllCITypes();
            Criteria ciTypeCriteria = new Criteria(Column.getColumn("CIType", "TYPEID"), parentTypeIdVec.toArray(), 8);
            Iterator rowItr = ciTypeDO.getRows("CIType", ciTypeCriteria);
            String[] ciIdArr = {"CIID"};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));
            while (rowItr.hasNext()) {
                Row ciTypeRow = (Row) rowItr.next();
                String tableName = (String) ciTypeRow.get("TABLENAME");
                Join loopJoin = new Join("CI", tableName, ciIdArr, ciIdArr, 1);
                sq.addJoin(loopJoin);
                sq.addSelectColumn(Column.getColumn(tableName, "*"));
            }
            Criteria crit = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
            sq.setCriteria(crit);
            ciTypeIdDO = DataAccessUtil.getInstance().get(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting attribute values for CI {0}", new String[]{ciId.toString()});
            e.printStackTrace();
        }
        return ciTypeIdDO;
    }

    /**
     * Finds the impact by name and creates one if none matches. Creation needs the SDAdmin
     * permission; with a null request no check is made and the impact is created.
     */
    public Long getImpactId(String impactName, HttpServletRequest request) throws Exception {
        Long impactId = null;
        Object impactIdd = DBUtilities.getInstance().getResultObject("ImpactDefinition", new Criteria(Column.getColumn("ImpactDefinition", "NAME"), impactName, 0, false), "IMPACTID");
        if (impactIdd != null) {
            impactId = (Long) impactIdd;
        } else {
            // Despite its name, this flag holds whether creation is allowed. It starts true, so
            // only a non-null request can refuse creation.
            boolean toCheckPermission = true;
            if (request != null) {
                toCheckPermission = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
            }
            if (!toCheckPermission) {
                throw new Exception("You are not Admin, didn't have permission to create the new Impact");
            }
            DataObject impactDO = ResourcesUtil.getInstance().constructDataObject();
            Row sdOrgRow = new Row("ImpactDefinition");
            sdOrgRow.set("NAME", impactName);
            impactDO.addRow(sdOrgRow);
            logger.log(Level.FINE, "before site do:: {0}", impactDO);
            DataObject newimpactDO = ResourcesUtil.getInstance().add(impactDO);
            logger.log(Level.FINE, "after site do:: {0}", newimpactDO);
            Row newSiteRow = newimpactDO.getFirstRow("ImpactDefinition");
            impactId = (Long) newSiteRow.get("IMPACTID");
        }
        return impactId;
    }
    /**
     * A null or blank site name returns null without a lookup. An unknown name creates the site,
     * but only if the current user holds the SDOrgAdmin role; the request is not used for that
     * check.
     */
    public Long getSiteIdForImport(String siteName,HttpServletRequest req)throws Exception{
		Long siteId = null;
                logger.log(Level.FINE,"==siteName="+siteName);
                if(siteName != null && !"".equals(siteName.trim())){
                    siteId = AssetUtil.getInstance().getSiteId(siteName);
                    logger.log(Level.FINE,"site Id ="+siteId+"==siteName="+siteName);
                    if(siteId == null){
                        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                            throw new Exception("You didn't have permission to create Site.");
                        }
                        siteId = CSVUtil.getInstance().addSite(siteName);
                    }
                }
		return siteId;
	}

    /**
     * Same find-or-create rule as for impacts: a blank name gives null, and an unknown name
     * creates a region unless a non-null request lacks SDAdmin.
     */
    public Long getRegionIdForImport(String regionName, HttpServletRequest req) throws Exception {
        Long regionId = null;
        if (regionName != null && !"".equals(regionName.trim())) {
            regionId = getRegionId(regionName);
            logger.log(Level.FINE, "site Id {0}", regionId);
            if (regionId == null) {
                boolean toCheckPermission = true;
                if (req != null) {
                    toCheckPermission = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "SDAdmin");
                }
                if (!toCheckPermission) {
                    throw new Exception("You don't have permission to create new Region.");
                }
                DataObject regionDO = ResourcesUtil.getInstance().constructDataObject();
                Row sdOrgRow = new Row("RegionDefinition");
                sdOrgRow.set("REGIONNAME", regionName);
                regionDO.addRow(sdOrgRow);
                logger.log(Level.FINE, "before site do:: {0}", regionDO);
                DataObject newregionDO = ResourcesUtil.getInstance().add(regionDO);
                logger.log(Level.FINE, "after site do:: {0}", newregionDO);
                Row newSiteRow = newregionDO.getFirstRow("RegionDefinition");
                regionId = (Long) newSiteRow.get("REGIONID");
            }
        }
        return regionId;
    }

    /**
     * When a site id is given, both name and site must match, so the same department name can
     * exist under several sites.
     */
    public Long getDeptId(String deptName, Long siteId, HttpServletRequest req) throws Exception {
        Long deptId = null;
        Criteria deptSelCri = new Criteria(new Column("DepartmentDefinition", "DEPTNAME"), deptName, 0, false);
        if (siteId != null) {
            deptSelCri = deptSelCri.and(new Criteria(new Column("DepartmentDefinition", "SITEID"), siteId, 0));
        }
        DataObject dObject = DataAccessUtil.getInstance().get("DepartmentDefinition", deptSelCri);
        try {
            if (dObject.containsTable("DepartmentDefinition")) {
                Row deptRow = dObject.getFirstRow("DepartmentDefinition");
                deptId = (Long) deptRow.get("DEPTID");
                // A department that was soft-deleted is brought back by clearing ISDELETED and
                // saving, so an import reuses its id instead of adding a second row with that
                // name.
                if (deptId != null) {
                    Boolean isDeleted = (Boolean) deptRow.get("ISDELETED");
                    if (isDeleted) {
                        deptRow.set("ISDELETED", Boolean.FALSE);
                        dObject.updateRow(deptRow);
                        ResourcesUtil.getInstance().update(dObject);
                    }
                }
            }
            // Reached both when no row matched and when a matched row had no DEPTID. Creation
            // needs CreateDept when a request is given.
            if (deptId == null) {
                boolean toCheckPermission = true;
                if (req != null) {
                    toCheckPermission = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "CreateDept");
                }
                if (!toCheckPermission) {
                    throw new Exception("You dont have permission to create Department.");
                }
                deptId = CSVUtil.getInstance().addDepartment(deptName, siteId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return deptId;
    }

    private Long getRegionId(String regionName) throws Exception {
        Long regionId = null;
        Object regionIdd = DBUtilities.getInstance().getResultObject("RegionDefinition", new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), regionName, 0, false), "REGIONID");
        if (regionIdd != null) {
            regionId = (Long) regionIdd;
        }
        return regionId;
    }
    public String getEditedCIType(String ciTypeName) throws Exception {
        DataObject typeDO = getAllCITypes();
        Criteria cri = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"),ciTypeName ,0,false);
        return (String) typeDO.getValue("CIType","TYPENAME",cri);
    }
    /**
     * Two steps in the cached relationship types: internal relationship name to its id, then that
     * id to the current RelationshipType name.
     */
    public String getEditedRelationshipType(String relType) throws Exception {
        DataObject typeDO = getAllRelationshipTypes();
        Criteria cri = new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"),relType ,0,false);
        Long relationshipTypeId = (Long) typeDO.getValue("InternalRelationshipType","RELATIONSHIPTYPEID",cri);

        cri = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"),relationshipTypeId ,0,false);
        return (String) typeDO.getValue("RelationshipType","RELATIONSHIP",cri);
    }
    /**
     * True only when the id has a row in InternalCIType.
     */
    public Boolean isDefaultCIType(Long ciTypeId) throws Exception {
        DataObject allCITypesDO = getAllCITypes();
        Criteria c= new Criteria(Column.getColumn("InternalCIType", "TYPEID"), ciTypeId, 0);
        Row resourceType = allCITypesDO.getRow("InternalCIType",c);
        if (resourceType == null) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Collects the ATTRIBUTE values, filtered on COLUMNNAME, from the attributes of this type and
     * its parent types.
     */
    public Vector getCITypeAdditionalAttributes(Long ciTypeId) throws Exception {
        Vector types=new Vector();
        Vector parentTypeVec = getParentCITypeIds(ciTypeId, null);
        DataObject attrDo = getCITypeAttrDOFromCache(parentTypeVec);
        Criteria cr = new Criteria(new Column("Attributes", "COLUMNNAME"), (Object)null, 1);
        Iterator rowItr = attrDo.getRows("Attributes",cr);
        String[] ciIdArr = {"CIID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CI"));
        while (rowItr.hasNext()) {
            Row ciTypeRow = (Row) rowItr.next();
            types.add(ciTypeRow.get("ATTRIBUTE"));
        }
        return types;
    }
    /**
     * Uses the same two steps but returns the id from RelationshipType, so the id comes back only
     * when both tables hold it.
     */
    public Long getInternalRelTypeId(String relName) throws Exception {
        DataObject typeDO = getAllRelationshipTypes();
                Criteria cri = new Criteria(Column.getColumn("InternalRelationshipType", "RELATIONSHIP"),relName ,0,false);
        Long relTypeId =  (Long) typeDO.getValue("InternalRelationshipType", "RELATIONSHIPTYPEID",cri);
        cri = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"),relTypeId,0);
        return (Long) typeDO.getValue("RelationshipType", "RELATIONSHIPTYPEID",cri);
    }
    public HashMap<Long, java.util.ArrayList> getServicesNameAndCIID(java.util.ArrayList serviceIDs)throws Exception
    {
        List tableNames =  new ArrayList();
        tableNames.add("ServiceDefinition");
        // The result is cached under SERVICE_NAMES_CI and registered against the ServiceDefinition
        // table, so a cache miss reloads every service's name, id and CI id.
        DataObject serNameCIDO =(DataObject )CacheManager.getCacheRepository().getFromCache("SERVICE_NAMES_CI", tableNames, true);
        if(serNameCIDO == null)
        {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
                serNameCIDO = DataAccessUtil.getInstance().get(sql);
        CacheManager.getCacheRepository().addToCache("SERVICE_NAMES_CI",serNameCIDO, tableNames);
        }
        Criteria cri = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIDs.toArray(), 8);
        Iterator vals = serNameCIDO.getRows("ServiceDefinition", cri);
        HashMap<Long,java.util.ArrayList> serNameCI = new HashMap<Long,java.util.ArrayList>(); // No I18N
        while(vals.hasNext())
        {
            Row row = (Row)vals.next();
            // The list positions are fixed: index 0 holds CIID and index 1 holds NAME. Callers
            // read them by position. Ids that match no service are left out of the map.
            java.util.ArrayList ciVal = new java.util.ArrayList();
            ciVal.add(0,row.get("CIID")); // No I18N
            ciVal.add(1,row.get("NAME"));
            serNameCI.put((Long) row.get("SERVICEID"),ciVal);
        }
        return serNameCI;
    }

    /**
     * Goes from resource to CI to CIType. Returns null for a null resource id or when no CIType is
     * joined.
     */
    public Long getCITypeIdForResource(Long resourceId) throws Exception{
        Long cITypeId=null;
        if(resourceId!=null){
        SelectQueryImpl sqImpl=new SelectQueryImpl(new Table("Resources"));
        final String[] baseTableColumns1={"CIID"};
        Join join_1= new Join("Resources","CI",baseTableColumns1,baseTableColumns1,1);
        sqImpl.addJoin(join_1);
        final String[] baseTableColumns2={"CITYPEID"};
        final String[] referencedTableColumns2={"TYPEID"};
        Join join_2= new Join("CI","CIType",baseTableColumns2,referencedTableColumns2,1);
        sqImpl.addJoin(join_2);
        Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceId, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
        if(dO.containsTable("CIType")){
            Row r1 = dO.getFirstRow("CIType");
            cITypeId = (Long) r1.get("TYPEID");
        }
        }
        return cITypeId;
    }

    /**
     * Returns the MAPTO value of the given CI type, or null when the id is null or the cached
     * types are missing.
     */
    public static Long getComponentTypeIdForCITypeId(Long ciTypeId) throws Exception{
		Long componentTypeId = null;
		DataObject ciTypeDO = getAllCITypes();
		if(ciTypeDO != null && ciTypeId != null){
		Criteria ciTypeCriteria = new Criteria(new Column("CIType", "TYPEID"),ciTypeId,0);
		componentTypeId = (Long)ciTypeDO.getValue("CIType","MAPTO",ciTypeCriteria);
		}
		return componentTypeId;
	}
    
    
    /**
     * The internal type name is tried first and resolved through TYPEID, so a type whose display
     * name was changed still finds its table. Otherwise the current TYPENAME is matched.
     */
    public String getBaseTableName(String ciTypeName) throws Exception {
        String baseTableName = null; //No i18n
        if (ciTypeName != null) {
            DataObject ciTypeDO = getAllCITypes();
            Criteria criteria = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, 0);
            Row internalCITypeRow = ciTypeDO.getRow("InternalCIType",criteria);
            if (internalCITypeRow != null) {
                Long typeId = (Long) internalCITypeRow.get("TYPEID");
                criteria = new Criteria(Column.getColumn("CIType", "TYPEID"), typeId, 0);
            }
            else {
                criteria = new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, 0);
            }
            Row ciTypeRow = ciTypeDO.getRow("CIType",criteria);
            if (ciTypeRow != null) {
                baseTableName = (String) ciTypeRow.get("TABLENAME");
            }
        }
        return baseTableName;
    }
    /**
     * Returns null for a null or empty array. A group counts as deleted only when deleteQueue
     * returns the exact success key; each other group's display name is collected for the warning.
     */
    public String deleteGroupCIs(String[] groupCIs,HttpServletRequest request) throws Exception{
        if(groupCIs == null || groupCIs.length == 0){
          return null;
        }
        ArrayList inActiveQueues = new ArrayList();
        String message = "";
        for (int i =0;i<groupCIs.length;i++){
                message = deleteQueue(groupCIs[i]);
                if(!"sdp.admin.queue.deletesuccessmessage".equals(message)){
                    inActiveQueues.add(getCINameToDisplay(Long.parseLong(groupCIs[i])));
                    logger.log(Level.WARNING,"Support Groups not deleted : {0}",groupCIs[i]);
                }
            }
        // Checks go in this order: failure text in the last group's message, then every group not
        // deleted, then some not deleted when more than one was given. Only one notice is added.
        if (message != null && message.contains("deletefailuremessage")) {
            ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.admin.leftnav.supportGroup")), true);
        }
        else if (groupCIs.length == inActiveQueues.size()){
            message = "sdp.admin.group.delete.bulk.warning";
            ServiceDeskUtil.addWarningMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString(message));
        }
        else if(groupCIs.length>1 && !inActiveQueues.isEmpty()){
                String supportGroups = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.admin.leftnav.supportGroup");
                supportGroups = supportGroups +" "+ inActiveQueues.toString();
                message = MessageFormat.format( ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.group.delete.warning"),supportGroups);
                ServiceDeskUtil.addWarningMessage(request,message);
            }
           return message;
        
   }
}
