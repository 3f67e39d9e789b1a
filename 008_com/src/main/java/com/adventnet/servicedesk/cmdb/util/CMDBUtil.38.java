package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers for CI types, relationship types and CI relationships. The getAll* lookups read
 * from CacheUtil first, and query and cache the result only on a miss.
 */
public class CMDBUtil {

    private static Logger logger;

    public ArrayList getAssetCITypes() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
        String[] mapToId = {"MAPTO"};
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join = new Join("CIType", "ComponentType", mapToId, componentTypeId, 2);
        sqImpl.addJoin(join);

        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join join_ResourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 2);
        sqImpl.addJoin(join_ResourceType);

        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join join_ResourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 2);
        sqImpl.addJoin(join_ResourceCategory);

        // Only CI types whose component type has resource TYPE "Asset" are kept.
        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "TYPEID"));

        DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
        // Returns null, not an empty list, when no asset CI type matches. Callers must handle
        // null.
        ArrayList list = null;
        if (componentDO.containsTable("CIType")) {
            list = new ArrayList();
            Row row = null;
            Iterator it = componentDO.getRows("CIType");
            while (it.hasNext()) {
                row = (Row) it.next();
                list.add(row.get("TYPEID"));
            }
        }
        return list;
    }

    public static Long getCITypeIdForComponent(Long componentDefId) throws Exception {
        Long ciTypeId = null;
        Long componentTypeId = AssetUtil.getInstance().getComponentTypeId(componentDefId);
        // Returns null when the component definition has no component type.
        if (componentTypeId != null) {
            ciTypeId = getCITypeIdForComponentTypeID(componentTypeId);
        }
        return ciTypeId;
    }

    public static Long getCITypeIdForComponentTypeID(Long componentTypeId) throws Exception {
        Long ciTypeId = null;
        DataObject ciTypeDO = CMDBUtil.getAllCITypes();
        // Rows are sorted by TYPEID ascending before the lookup. When several CI types map to the
        // same component type, the row with the lowest TYPEID is met first.
        ciTypeDO.sortRows("CIType", new SortColumn[]{new SortColumn(Column.getColumn("CIType", "TYPEID"), true)});
        // Returns null when componentTypeId is null or no CI type maps to it.
        if ((ciTypeDO != null) && (componentTypeId != null)) {
            Criteria ciTypeCriteria = new Criteria(new Column("CIType", "MAPTO"), componentTypeId, 0);
            ciTypeId = (Long) ciTypeDO.getValue("CIType", "TYPEID", ciTypeCriteria);
        }
        return ciTypeId;
    }

    public static DataObject getAllCITypes() throws Exception {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("CIType");
        tableNames.add("CITypeHierarchy");
        tableNames.add("InternalCIType");
        DataObject ciTypeDO = (DataObject) CacheUtil.getFromCache("CITYPEMAP", tableNames, true);
        // Only a non-null result is cached, so a failed load is retried on the next call.
        if (ciTypeDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("CIType"));
            String[] baseCol = {"TYPEID"};
            Join join = new Join("CIType", "CITypeHierarchy", baseCol, baseCol, 1);
            sql.addJoin(join);
            Join join_internal = new Join("CIType", "InternalCIType", baseCol, baseCol, 1);
            sql.addJoin(join_internal);
            sql.addSelectColumn(Column.getColumn("CIType", "*"));
            sql.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
            sql.addSelectColumn(Column.getColumn("InternalCIType", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("CIType", "TYPENAME"), true));
            // Only visible CI types are loaded, ordered by TYPENAME.
            sql.setCriteria(new Criteria(Column.getColumn("CIType", "ISVISIBLE"), true, 0));
            ciTypeDO = DataAccessUtil.getInstance().get(sql);
            if (ciTypeDO != null) {
                CacheUtil.addToCache("CITYPEMAP", ciTypeDO, tableNames);
            }
        }
        return ciTypeDO;
    }

    public static DataObject getAllRelationshipTypes() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("RelationshipType");
        tableNames.add("RelationshipTypeHierarchy");
        tableNames.add("InternalRelationshipType");
        DataObject relTypeDO = (DataObject) CacheUtil.getFromCache("RELATIONSHIPTYPEMAP", tableNames, true);
        if (relTypeDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("RelationshipType"));
            String[] baseCol = {"RELATIONSHIPTYPEID"};
            String[] refCol = {"PARENTRTID"};
            // The hierarchy is joined on PARENTRTID. Each relationship type carries the hierarchy
            // rows in which it is the parent. No visibility filter or sort is applied here.
            Join join = new Join("RelationshipType", "RelationshipTypeHierarchy", baseCol, refCol, 1);
            sql.addJoin(join);
            Join join_internal = new Join("RelationshipType", "InternalRelationshipType", baseCol, baseCol, 1);
            sql.addJoin(join_internal);
            sql.addSelectColumn(Column.getColumn("RelationshipType", "*"));
            sql.addSelectColumn(Column.getColumn("RelationshipTypeHierarchy", "*"));
            sql.addSelectColumn(Column.getColumn("InternalRelationshipType", "*"));
            relTypeDO = DataAccessUtil.getInstance().get(sql);
            if (relTypeDO != null) {
                CacheUtil.addToCache("RELATIONSHIPTYPEMAP", relTypeDO, tableNames);
            }
        }

        return relTypeDO;
    }

    public static DataObject getAllRelationships() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Relationship");
        DataObject relDO = (DataObject) CacheUtil.getFromCache("RELATIONSHIPMAP", tableNames, true);
        if (relDO == null) {
            // Only visible relationships are loaded and cached.
            Criteria cri = new Criteria(Column.getColumn("Relationship", "ISVISIBLE"), true, 0);
            relDO = DataAccessUtil.getInstance().get("Relationship", cri);
            if (relDO != null) {
                CacheUtil.addToCache("RELATIONSHIPMAP", relDO, tableNames);
            }
        }
        return relDO;
    }

    /**
     * Adds the "Member of" / "Includes" relationships between a user CI and its department CI.
     * @param ciDo
     * @param deptId
     * @param ciId
     * @return
     * @throws Exception
     */
    public DataObject addUserDeptRelationships(DataObject ciDo, Long deptId, Long ciId) throws Exception {
        logger.log(Level.FINE, "Inside adding the Relationship for user Department : {0} dept id:{1}", new java.lang.Object[]{ciId, deptId});
        java.lang.Object ciIdObj = null;
        Long deptCIID = null;
        if (ciDo.containsTable("CI")) {
            Row ciRow = ciDo.getFirstRow("CI");
            ciIdObj = ciRow.get("CIID");
        }
        // An explicit ciId takes precedence over the CIID of the first CI row in ciDo.
        if (ciId != null) {
            ciIdObj = ciId;
        }
        Long peopleCITypeId = getCITypeId(getEditedCIType("User"));
        Long deptCITypeId = getCITypeId(getEditedCIType("Department"));
        if (deptId != null) {
            deptCIID = getCIIDForDepartment(deptId);
        }
        // Nothing is added unless the department maps to a CI and a CI id is known. In that case
        // ciDo is returned unchanged.
        if ((deptCIID != null) && (ciIdObj != null)) {
            Long relationshipTypeId = CMDBUtil.getInstance().getInternalRelTypeId("Member of");
            Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), peopleCITypeId, 0);
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), deptCITypeId, 0));
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId, 0));
            Long relationshipId = getRelationShipID(cr);
            // First row: the user CI is "Member of" the department CI. The second row is the
            // reverse, "Includes", with CIID and CIID2 swapped. Both carry the text
            // USER_DEPARTMENT.
            Row ciRelationshipsRow1 = new Row("CIRelationships");
            ciRelationshipsRow1.set("CIID", ciIdObj);
            ciRelationshipsRow1.set("CIID2", deptCIID);
            ciRelationshipsRow1.set("RELATIONSHIPID", relationshipId);
            ciRelationshipsRow1.set("RELATIONSHIPTYPEID", relationshipTypeId);
            ciRelationshipsRow1.set("RELATIONSHIPTEXT", "USER_DEPARTMENT");
            ciDo.addRow(ciRelationshipsRow1);

            relationshipTypeId = CMDBUtil.getInstance().getInternalRelTypeId("Includes");
            cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), deptCITypeId, 0);
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), peopleCITypeId, 0));
            cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId, 0));
            relationshipId = getRelationShipID(cr);
            Row ciRelationshipsRow2 = new Row("CIRelationships");
            ciRelationshipsRow2.set("CIID2", ciIdObj);
            ciRelationshipsRow2.set("CIID", deptCIID);
            ciRelationshipsRow2.set("RELATIONSHIPID", relationshipId);
            ciRelationshipsRow2.set("RELATIONSHIPTYPEID", relationshipTypeId);
            ciRelationshipsRow2.set("RELATIONSHIPTEXT", "USER_DEPARTMENT");
            ciDo.addRow(ciRelationshipsRow2);

            // Pairs the two rows above. Its ids are read from rows already in ciDo, so it must
            // follow both addRow calls.
            Row ciRelationshipsHierarchyRow = new Row("CIRelationshipsHierarchy");
            ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID", ciRelationshipsRow1.get("CIRELATIONSHIPID"));
            ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID2", ciRelationshipsRow2.get("CIRELATIONSHIPID"));
            ciDo.addRow(ciRelationshipsHierarchyRow);

            logger.log(Level.FINE, "return do : {0}", new java.lang.Object[]{ciDo, deptId});
            return ciDo;
        } else {
            logger.log(Level.FINE, "DeptID is null so returning: {0} dept id:{1}", new java.lang.Object[]{ciIdObj, deptId});
            return ciDo;
        }
    }

    //Overloaded Method
    public DataObject addAssetOwnerDetails(DataObject ciDo, Long ciId1, Long ciId2) throws Exception {
        Long ciTypeId1 = getCITypeId(ciId1);
        getCITypeId(ciId2);
        // Delegates only when both CI ids are given. Otherwise ciDo is returned unchanged. The
        // type of ciId1 is passed on, and the delegate looks up the type of ciId2 itself.
        if ((ciId1 != null) && (ciId2 != null)) {
            return addAssetOwnerDetails(ciDo, ciId1, ciId2, ciTypeId1);
        }
        return ciDo;
    }

    public DataObject addAssetOwnerDetails(DataObject ciDo, java.lang.Object ciId1, Long ciId2, Long ciTypeId1) throws Exception {
        Long ciTypeId2 = getCITypeId(ciId2);
        //Query used to get the Relationship Type between the RELATIONSHIPTYPEID for "Uses" as type1 and its parent RELATIONSHIPTYPEID as type2
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RelationshipTypeHierarchy"));
        String[] parentId = {"PARENTRTID"};
        String[] relTypeId = {"RELATIONSHIPTYPEID"};
        // Both joins hit InternalRelationshipType under the aliases parentRelationship and
        // childRelationship. The criteria can then name the parent side and the child side
        // separately.
        Join parentJoin = new Join("RelationshipTypeHierarchy", "InternalRelationshipType", parentId, relTypeId, "RelationshipTypeHierarchy", "parentRelationship", 1);
        sq.addJoin(parentJoin);
        String[] childId = {"CHILDRTID"};
        Join childJoin = new Join("RelationshipTypeHierarchy", "InternalRelationshipType", childId, relTypeId, "RelationshipTypeHierarchy", "childRelationship", 1);
        sq.addJoin(childJoin);
        Criteria cr1 = new Criteria(Column.getColumn("parentRelationship", "RELATIONSHIP"), "Uses", 0, false);
        cr1 = cr1.and(new Criteria(Column.getColumn("childRelationship", "RELATIONSHIP"), "Used by", 0, false));
        sq.setCriteria(cr1);
        sq.addSelectColumn(Column.getColumn("RelationshipTypeHierarchy", "*"));
        sq.addSelectColumn(Column.getColumn("parentRelationship", "*"));
        sq.addSelectColumn(Column.getColumn("childRelationship", "*"));
        DataObject relationshipTypeDo = DataAccessUtil.getInstance().get(sq);

        Long relationshipTypeId1 = null;
        Long relationshipTypeId2 = null;

        if (relationshipTypeDo.containsTable("RelationshipTypeHierarchy")) {
            // CHILDRTID is the "Used by" type and PARENTRTID is the "Uses" type. Both stay null
            // when no hierarchy row links the two names.
            relationshipTypeId1 = (Long) relationshipTypeDo.getFirstValue("RelationshipTypeHierarchy", "CHILDRTID");
            relationshipTypeId2 = (Long) relationshipTypeDo.getFirstValue("RelationshipTypeHierarchy", "PARENTRTID");
        }

        //Get the Relationship details.
        DataObject relDO = CMDBUtil.getAllRelationships();
        //get all the parent cittypeids of the CITypeID1
        Vector parentCITypeIds = getParentCITypeIds(ciTypeId1, null);
        //get all the parent citypeids of the CITypeID2
        Vector childCITypeIds = getParentCITypeIds(ciTypeId2, null);
        //Convert the parentCITypeIds to an Array
        long[] parentCITypeIdsArray = new long[parentCITypeIds.size()];
        long[] childCITypeIdsArray = new long[childCITypeIds.size()];
        for (int i = 0; i < parentCITypeIds.size(); i++) {
            parentCITypeIdsArray[i] = (Long) parentCITypeIds.get(i);
        }
        for (int i = 0; i < childCITypeIds.size(); i++) {
            childCITypeIdsArray[i] = (Long) childCITypeIds.get(i);
        }
        // Relationship rows are matched against every type id in both lists, not only the CI's own
        // type id.
        Criteria cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), parentCITypeIdsArray, 8);
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), childCITypeIdsArray, 8));
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId1, 0));
        Long relationshipId = null;
        Row relationshipRow = relDO.getRow("Relationship", cr);
        if (relationshipRow != null) {
            relationshipId = (Long) relationshipRow.get("RELATIONSHIPID");
        }

        // The forward row (ciId1 to ciId2) carries the "Used by" type. The reverse row below
        // carries the "Uses" type. A null relationshipId is stored as is when no Relationship row
        // matches.
        Row ciRelationshipsRow1 = new Row("CIRelationships");
        ciRelationshipsRow1.set("CIID", ciId1);
        ciRelationshipsRow1.set("CIID2", ciId2);
        ciRelationshipsRow1.set("RELATIONSHIPID", relationshipId);
        ciRelationshipsRow1.set("RELATIONSHIPTYPEID", relationshipTypeId1);
        ciDo.addRow(ciRelationshipsRow1);

        cr = new Criteria(Column.getColumn("Relationship", "CITYPEID1"), childCITypeIdsArray, 8);
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), parentCITypeIdsArray, 8));
        cr = cr.and(new Criteria(Column.getColumn("Relationship", "RELATIONSHIPTYPEID"), relationshipTypeId2, 0));
        relationshipRow = relDO.getRow("Relationship", cr);
        if (relationshipRow != null) {
            relationshipId = (Long) relationshipRow.get("RELATIONSHIPID");
        }
        Row ciRelationshipsRow2 = new Row("CIRelationships");
        ciRelationshipsRow2.set("CIID2", ciId1);
        ciRelationshipsRow2.set("CIID", ciId2);
        ciRelationshipsRow2.set("RELATIONSHIPID", relationshipId);
        ciRelationshipsRow2.set("RELATIONSHIPTYPEID", relationshipTypeId2);
        ciDo.addRow(ciRelationshipsRow2);

        // This row pairs the forward and reverse rows by their CIRELATIONSHIPID. It reads those
        // ids from the rows already added, so it must come after both addRow calls.
        Row ciRelationshipsHierarchyRow = new Row("CIRelationshipsHierarchy");
        ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID", ciRelationshipsRow1.get("CIRELATIONSHIPID"));
        ciRelationshipsHierarchyRow.set("CIRELATIONSHIPID2", ciRelationshipsRow2.get("CIRELATIONSHIPID"));
        ciDo.addRow(ciRelationshipsHierarchyRow);

        // An existing ResourceOwner row is pointed at the forward relationship row, not the
        // reverse one.
        if (ciDo.containsTable("ResourceOwner")) {
            Row userDeptRow = ciDo.getFirstRow("ResourceOwner");
            userDeptRow.set("CIRELATIONSHIPID", ciRelationshipsRow1.get("CIRELATIONSHIPID"));
            ciDo.updateRow(userDeptRow);
        }
        return ciDo;
    }

    /**
     * This method gives the CITypeId created from product type
     * It takes care of creation of citypehierarchy
     * @param daob - DataObject representing ComponentType
     * @return ciTypeId
     * @throws Exception
     */
    public Long createCITypeFormProductType(DataObject daob) throws Exception {
        Long ciTypeId = null;
        // Returns null for an empty DataObject. Otherwise only the first ComponentType row is
        // used.
        if (!daob.isEmpty()) {
            Row productTypeRow = daob.getFirstRow("ComponentType");
            String ciType = (String) productTypeRow.get("COMPONENTTYPENAME");
            Long mapTo = (Long) productTypeRow.get("COMPONENTTYPEID");
            ciTypeId = createCITypeFormProductType(ciType, mapTo);
        }
        return ciTypeId;
    }

    public Long createCITypeFormProductType(String prodTypeName, Long mapTo) throws Exception {
        Long ciTypeId = null;
        // mapTo is not checked and may be stored as null.
        if ((prodTypeName != null) && (prodTypeName != null)) {
            DataObject ciTypeDO = ResourcesUtil.getInstance().constructDataObject();
            Row ciTypeRow = new Row("CIType");
            ciTypeRow.set("TYPENAME", prodTypeName);
            ciTypeRow.set("MAPTO", mapTo);
            ciTypeRow.set("IMAGEPATH", "citype_icon.png");
            ciTypeDO.addRow(ciTypeRow);
            // Generated values are filled in first, so TYPEID exists before it is used in the
            // names. For example, TYPEID 305 gives TABLENAME "CIType_305" and VIEWNAME
            // "CITypeView_305".
            ciTypeDO = DataAccessUtil.getInstance().fillGeneratedValues(ciTypeDO);
            ciTypeRow = ciTypeDO.getFirstRow("CIType");
            ciTypeRow.set("TABLENAME", ("CIType_" + ciTypeRow.get("TYPEID")));
            ciTypeRow.set("VIEWNAME", ("CITypeView_" + ciTypeRow.get("TYPEID")));
            ciTypeDO.updateRow(ciTypeRow);
            //Adding the citype to hierarchy
            Long parentCITypeId = CMDBUtil.getInstance().getCITypeId("Base Element");
            Row ciTypeHierarchyRow = new Row("CITypeHierarchy");
            ciTypeHierarchyRow.set("TYPEID", ciTypeRow.get("TYPEID"));
            ciTypeHierarchyRow.set("PARENTTYPEID", parentCITypeId);
            ciTypeHierarchyRow.set("CHILDLEVEL", 1L);
            ciTypeDO.addRow(ciTypeHierarchyRow);
            logger.log(java.util.logging.Level.FINE, "ciTypeDO==" + ciTypeDO);
            // The CIType and hierarchy rows are persisted before the per-type table and view
            // config are created. Those steps use the TYPEID and table name set above.
            ResourcesUtil.getInstance().add(ciTypeDO);
            CMDBUtil.getInstance().createTableForCI(("CIType_" + ciTypeRow.get("TYPEID")), "BaseElement", false);
            CMDBUtil.getInstance().addViewConfig((Long) (ciTypeRow.get("TYPEID")));

            ciTypeId = (Long) (ciTypeRow.get("TYPEID"));
            //Add module entry for reports
            addReportModuleEntry(ciTypeDO);
        }
        return ciTypeId;
    }

    /**
     * Returns the CI id mapped to the given department.
     */
    public Long getCIIDForDepartment(Long deptId) throws Exception {
        Long cIId = null;
        // The department is looked up in the DataObject from getDepartmentDO, not by a separate
        // query.
        Criteria c = new Criteria(Column.getColumn("PortalDepartments", "DEPTID"), deptId, 0);
        DataObject dO = ServiceDeskUtil.getInstance().getDepartmentDO();
        Row deptRow = dO.getRow("PortalDepartments", c);
        cIId = (Long) deptRow.get("CIID");
        return cIId;
    }

    /**
     * Method use to check whether logged in user have permission or not to access CI's details, based on the location (site) mapped to
     * the CI and user.
     * @param userId
     * @param ciId
     * @return true if user allowed to have acess to that CI
     * @throws Exception
     */
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
        DataObject ciDO = DataAccessUtil.getInstance().get("CI", criteria);
        // An unknown CI id gives false.
        if (ciDO.containsTable("CI")) {
            Long siteId = (Long) ciDO.getFirstValue("CI", "SITEID");
            // A CI with no site is decided by the "Resources not in any site" role. That check
            // does not take userId.
            if (siteId == null) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
            }
            Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
            // Otherwise access requires the CI's site to be a key in the user's site map.
            if (((siteId != null) && siteDetails.containsKey(siteId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method checks whether CMDB is enabled; it is always disabled for remote asset installations.
     *
     * @param request
     * @return
     * @throws Exception
     */
    public boolean isCMDBEnabled(HttpServletRequest request) throws Exception {
        // Remote asset installations never consult the request or the CMDB setting.
        if (AssetUtil.isRemote) {
            return false;
        }
        return ServiceDeskUtil.getInstance().isCMDBEnabled(request);
    }

    public DataObject updateCIDetails(AddCIForm form) throws Exception {
        // Delegates with the flag set to true.
        return updateCIDetails(form, true);
    }
}
