package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {
    private static Logger logger;

    public DataObject constructDOForCIHistory(Long ciId, String editMode, Long operationTime) throws Exception {
    	DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        operationTime = (operationTime == null) ? new Long(System.currentTimeMillis()) : operationTime;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(userId == null){
            userId = new Long(1);
        }
        com.adventnet.persistence.Row ciHistory = new com.adventnet.persistence.Row("CIHistory");
        ciHistory.set("CIID", ciId);
        ciHistory.set("EDITMODE", editMode);
        ciHistory.set("OPERATIONTIME", operationTime);
        ciHistory.set("USERID", userId);
        ciHistory.set("USERNAME", (userId!=null)?ServiceDeskUtil.getInstance().getUserName(userId):"-");
        dObj.addRow(ciHistory);
        return dObj;
    }

    public DataObject constructDOForUserDeptHistory(Long userID, Long deptID, String editMode, Long operationTime) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        operationTime = (operationTime == null) ? new Long(System.currentTimeMillis()) : operationTime;
        Long updatedBy = ServiceDeskUtil.getInstance().getUserId();
        if (updatedBy == null) {
            updatedBy = new Long(1);
        }
        com.adventnet.persistence.Row hisRow = new com.adventnet.persistence.Row("UserDeptHistory");
        hisRow.set("USERID", userID);
        hisRow.set("DEPTID", deptID);
        hisRow.set("EDITMODE", editMode);
        hisRow.set("OPERATIONTIME", operationTime);
        hisRow.set("UPDATEDBY", updatedBy);
        dObj.addRow(hisRow);
        return dObj;
    }

    public Object getCIHistoryId(DataObject dObj) throws Exception {
    	Object ciHistoryId = 0;
        if (dObj != null && !dObj.isEmpty()) {
        	com.adventnet.persistence.Row row = dObj.getFirstRow("CIHistory");
            ciHistoryId = row.get("HISTORYID");
        }
        return ciHistoryId;
    }

    public Object getUserDeptHistoryId(DataObject dObj) throws Exception {
        Object toReturn = 0;
        if (dObj != null && !dObj.isEmpty()) {
            Row row = dObj.getFirstRow("UserDeptHistory");
            toReturn = row.get("HISTORYID");
        }
        return toReturn;
    }

    public DataObject saveCIInfo(HttpServletRequest request, Map otherDetails) throws Exception {
        logger.log(Level.FINE, "Inside saveCI()....");
        // request parameters take precedence over request attributes
        String ciTypeId = null;
        if (request.getParameter("ciTypeId") != null) {
            ciTypeId = request.getParameter("ciTypeId");
        }
        if (ciTypeId == null) {
            ciTypeId = (String) request.getAttribute("ciTypeId");
        }
        String ciId = null;
        if (request.getParameter("ciId") != null) {
            ciId = request.getParameter("ciId");
        }
        if (ciId == null) {
            ciId = (String) request.getAttribute("ciId");
        }
        logger.log(Level.FINE, "Inside saveCI()....{0}", new Object[] {ciTypeId});
        if (ciTypeId == null || ciId == null) {
            logger.log(Level.INFO, "ci id is not available in the request. ");
            return null;
        }
        Vector parentTypeVec = getParentCITypeIds(new Long(ciTypeId), null);
        logger.log(Level.FINE, "ciTreeMap : {0}", new Object[] {parentTypeVec});
        getResourceID(new Long(ciId));
        DataObject attrDo = getCITypeAttrDOFromCache(parentTypeVec);
        SelectQuery sq = getCIDetailsSelectQuery(new Long(ciId), attrDo);
        logger.log(Level.FINE, "Inside saveCI() ciQuerry....{0}", new Object[] {sq});
        DataObject ciDo = DataAccessUtil.getInstance().get(sq);
        if (!ciDo.isEmpty()) {
            com.adventnet.persistence.Row ciRow = null;
            Long cIId = null;
            if (ciDo.containsTable("CI")) {
                ciRow = ciDo.getFirstRow("CI");
                cIId = (Long) ciRow.get("CIID");
                ciRow.set("CINAME", request.getParameter("ciName"));
                ciRow.set("DESCRIPTION", request.getParameter("ciDescription"));
                ciRow.set("VERSION", request.getParameter("ciVersion"));
                String createdDate = request.getParameter("ciCreatedDate");
                String lastModified = request.getParameter("ciLastModified");
                if (createdDate != null && !createdDate.trim().equals("")) {
                    ciRow.set("CREATEDDATE", new Long(DateTime.dateInLong(createdDate, "yyyy-MM-dd")));
                }
                if (lastModified != null && !lastModified.trim().equals("")) {
                    ciRow.set("LASTMODIFIED", new Long(DateTime.dateInLong(lastModified, "yyyy-MM-dd")));
                }
                ciRow.set("LIFECYCLEGROUPIDENTIFIER", request.getParameter("ciLifeCycle"));
                ciRow.set("LABEL", request.getParameter("ciLabel"));
                String ciSite = request.getParameter("ciSite");
                if (ciSite == null || ciSite.equals("-1") || ciSite.equals("null") ) {
                    ciRow.set("SITEID", null);
                }
                else {
                    ciRow.set("SITEID", new Long(request.getParameter("ciSite")));
                }
                ciDo.updateRow(ciRow);
                for (int indexmain = 0; indexmain < parentTypeVec.size(); indexmain++) {
                    Criteria criteria = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0);
                    Criteria commonFieldsCriteria = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
                    commonFieldsCriteria = commonFieldsCriteria.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1));
                    criteria = criteria.or(commonFieldsCriteria);
                    Long citypeid = (Long) parentTypeVec.get(indexmain);
                    DataObject attrDo2 = getCITypeAttributesDo(citypeid, criteria);
                    if (!attrDo2.isEmpty() && attrDo2.containsTable("CIType")) {
                        Row citypeRow = attrDo2.getFirstRow("CIType");
                        String citypeTableName = (String) citypeRow.get("TABLENAME");
                        com.adventnet.persistence.Row attrRow = null;
                        if (ciDo.containsTable(citypeTableName)) {
                            attrRow = ciDo.getRow(citypeTableName, new Criteria(Column.getColumn(citypeTableName, "CIID"), cIId, 0));
                            if (attrRow != null) {
                                Iterator itr = attrDo2.getRows("Attributes");
                                while (itr.hasNext()) {
                                    Row attRow = (Row) itr.next();
                                    String columnName = (String) attRow.get("COLUMNNAME");
                                    String value = request.getParameter("CI_" + citypeTableName + "_" + columnName);
                                    logger.log(Level.FINE, "Table : {0},Column {1},value {2}", new Object[] {citypeTableName, columnName, value});
                                    Integer dataTypeId = (Integer) attRow.get("DATATYPEID");
                                    Row dataTypeRow = attrDo2.getRow("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0));
                                    if (dataTypeRow != null && value != null) {
                                        String dataType = (String) dataTypeRow.get("DATATYPE");
                                        if (dataType.equals("DateTime")) {
                                            attrRow.set(columnName, new Long(DateTime.dateInLong(value, "yyyy-MM-dd")));
                                        }
                                        else if (dataType.equals("Long")) {
                                            attrRow.set(columnName, new Long(value));
                                        }
                                        else {
                                            if (value.equals("null")) {
                                                attrRow.set(columnName, null);
                                            }
                                            else {
                                                attrRow.set(columnName, value);
                                            }
                                        }
                                    }
                                }
                                ciDo.updateRow(attrRow);
                            }
                        }
                    }
                }
                //for custom attributes support
                Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), new Long(ciId), 0);
                DataObject ciInstanceAttrDO = DataAccessUtil.getInstance().get("InstanceAttributes", c);
                if (!ciInstanceAttrDO.isEmpty()) {
                    Iterator itr = ciInstanceAttrDO.getRows("InstanceAttributes");
                    while (itr.hasNext()) {
                        Row ciInstanceRow = (Row) itr.next();
                        Long primaryKeyId = (Long) ciInstanceRow.get("PRIMARYKEYID");
                        String paramName = "CIInstanceAttribute_" + primaryKeyId;
                        String value = request.getParameter(paramName);
                        if (value != null) {
                            ciInstanceRow.set("ATTRIBUTEVALUE", value);
                        }
                        else {
                            ciInstanceRow.set("ATTRIBUTEVALUE", "");
                        }
                        ciInstanceAttrDO.updateRow(ciInstanceRow);
                    }
                    ciDo.merge(ciInstanceAttrDO);
                }
            }
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ciDo = ResourcesUtil.getInstance().update(ciDo);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                //Deleting unnecessary attachments
                String toBeDeleted[] = request.getParameterValues("toBeDeleted");
                if (toBeDeleted != null) {
                    for (int cn = 0; cn < toBeDeleted.length; cn++) {
                        String attId = toBeDeleted[cn];
                        if (isValidAttachment(ciRow.getLong("CIID"), new Long(attId)))
                            AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
                    }
                }
                if (ciDo.containsTable("CI")) {
                    Row ciR = ciDo.getFirstRow("CI");
                    Long ciIdL = (Long) ciR.get("CIID");
                    Criteria criteria = new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"), Boolean.TRUE, 0);
                    for (int indexmain = 0; indexmain < parentTypeVec.size(); indexmain++) {
                        attrDo = getCITypeAttributesDo((Long) parentTypeVec.get(indexmain), criteria);
                        if (!attrDo.isEmpty() && request.getParameter("attach") != null) {
                            String attachments[] = request.getParameterValues("attach");
                            String[] attachSize = request.getParameterValues("attSize");
                            logger.log(Level.FINE, "attachments : " + attachments + "  " + attachments.length);
                            logger.log(Level.FINE, "attachSize : " + attachSize + "  " + attachSize.length);
                            String atts = "";
                            String sizes = "";
                            String desc = "";
                            for (int i = 0; i < attachments.length; i++) {
                                logger.log(Level.FINE, " " + attachments[i] + " " + attachSize[i]);
                                atts += attachments[i] + ",";
                                sizes += attachSize[i] + ",";
                            }
                            logger.log(Level.FINE, "file attachments : " + atts);
                            AttachmentUtil.getInstance().addAttachments(atts, sizes, "CMDB", (Long) request.getSession().getAttribute("userID"), ciIdL, System.currentTimeMillis());
                        }
                    }
                }
                return ciDo;
            }
            catch (Exception e) {
                AssetUtil.rollback();
                throw e;
            }
        }
        else { // ciDo is empty
            ServiceDeskException sde = new ServiceDeskException("CI Data does not exist");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
    }
    public String getCITypeMapTo(Long ciTypeId) throws Exception {
        String returnStr = null;
        if (ciTypeId != null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIType"));
            String base[] = {
                "MAPTO"
            };
            String ref[] = {
                "COMPONENTTYPEID"
            };
            Join attrJoin = new Join("CIType", "ComponentType", base, ref, 2);
            sq.addJoin(attrJoin);
            sq.setCriteria(new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
            sq.addSelectColumn(Column.getColumn("CIType", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
            DataObject dO = DataAccessUtil.getInstance().get(sq);
            if (!dO.isEmpty() && dO.containsTable("ComponentType")) {
                Row compontTypeRow = dO.getFirstRow("ComponentType");
                returnStr = (String) compontTypeRow.get("COMPONENTTYPENAME");
            }
            return returnStr;
        }
        return returnStr;
    }
    
    /**
     * Get all the CITypes matching the given criteria, as type id mapped to
     * type name, sorted by name.
     */
    public Map getAllCITypes(Criteria cr) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
        sq.addSelectColumn(new Column("CIType", "*"));
        sq.addSortColumn(new SortColumn(new Column("CIType", "TYPENAME"), true));
        sq.setCriteria(cr);
        DataObject ciTypesDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "DataObject containing all CI Types : " + ciTypesDO);
        Map allCITypes = new LinkedHashMap();
        if (ciTypesDO != null) {
            Iterator it = ciTypesDO.getRows("CIType");
            Row row;
            while (it.hasNext()) {
                row = (Row) it.next();
                allCITypes.put((Long) row.get("TYPEID"), (String) row.get("TYPENAME"));
            }
        }
        return allCITypes;
    }
    public Map getSiteDeptDetailsForCI(Long resourceId) throws Exception {
        Map detailsMap = new LinkedHashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        String base[] = {
            "RESOURCEID"
        };
        Join res_siteJoin = new Join("Resources", "ResourceLocation", base, base, 1);
        sq.addJoin(res_siteJoin);
        Join res_ownerJoin = new Join("Resources", "ResourceOwner", base, base, 1);
        sq.addJoin(res_ownerJoin);
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addSelectColumn(new Column("ResourceLocation", "*"));
        sq.addSelectColumn(new Column("ResourceOwner", "*"));
        Criteria cr = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
        sq.setCriteria(cr);
        DataObject resDo = DataAccessUtil.getInstance().get(sq);
        if (!resDo.isEmpty() && resDo.containsTable("ResourceLocation")) {
            Row r1 = resDo.getFirstRow("ResourceLocation");
            detailsMap.put("site", r1.get("SITEID"));
            detailsMap.put("region", r1.get("REGIONID"));
        }
        else {
            detailsMap.put("site", null);
            detailsMap.put("region", null);
        }
        if (!resDo.isEmpty() && resDo.containsTable("ResourceOwner")) {
            Row r1 = resDo.getFirstRow("ResourceOwner");
            detailsMap.put("department", r1.get("DEPTID"));
        }
        else {
            detailsMap.put("department", null);
        }
        return detailsMap;
    }
    private Vector getSrcFieldTableNames(Vector parentTypeVec) throws Exception {
        Vector returnStr = new Vector();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
        String base[] = {
            "ATTRIBUTEID"
        };
        String ref[] = {
            "ATTRIBUTEID"
        };
        Join attrJoin = new Join("CITypeAttribute", "Attributes", base, ref, 2);
        sq.addJoin(attrJoin);
        String base2[] = {
            "SOURCEFIELDID"
        };
        Join srcJoin = new Join("Attributes", "SourceFields", base2, base2, 1);
        sq.addJoin(srcJoin);
        sq.addSelectColumn(Column.getColumn("SourceFields", "*"));
        sq = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        java.util.List colsList = sq.getSelectColumns();
        Iterator itr = colsList.iterator();
        while (itr.hasNext()) {
            Column c = (Column) itr.next();
            sq.removeSelectColumn(c);
            Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
            sq.addSelectColumn(cc1);
        }
        java.util.List list = new ArrayList(1);
        list.add(Column.getColumn("SourceFields", "TABLENAME"));
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        Criteria criteria = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), parentTypeVec.toArray(), 8);
        Criteria cr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
        cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "ComponentDefinition", 1));
        cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "SDOrganization", 1));
        cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "RegionDefinition", 1));
        Criteria cri = new Criteria(Column.getColumn("SourceFields", "OTHERMAPTOS"), "All", 1);
        cri = cri.or(Column.getColumn("SourceFields", "OTHERMAPTOS"), null, 0);
        cr = cr.and(cri);
        cr = cr.and(criteria);
        sq.setCriteria(cr);
        DataObject attrDo = DataAccessUtil.getInstance().get(sq);
        if (!attrDo.isEmpty() && attrDo.containsTable("SourceFields")) {
            Iterator itr1 = attrDo.getRows("SourceFields");
            while (itr1.hasNext()) {
                Row r = (Row) itr1.next();
                returnStr.add((String) r.get("TABLENAME"));
            }
        }
        logger.log(Level.FINE, "TableNames for addition of sourcefields : {0}", new Object[] {
            returnStr
        });
        return returnStr;
    }
    /**
     * To get the root most parent of a child CiType
     * 
     * @param childCITypeId
     * @return
     * @throws Exception
     */
    public Long getTopMostParentCITypeID(Long childCITypeId) throws Exception {
        DataObject dObject = getAllCITypes();
        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), childCITypeId, 0);
        Row ciTypeHierarchyRow = dObject.getRow("CITypeHierarchy", cr);
        if (ciTypeHierarchyRow != null && (Long) ciTypeHierarchyRow.get("CHILDLEVEL") > 1) {
            childCITypeId = getTopMostParentCITypeID((Long) ciTypeHierarchyRow.get("PARENTTYPEID"));
        }
        return childCITypeId;
    }
    public Vector getParentCITypeIds(Long ciTypeID, Vector returnVec) throws Exception {
        if (returnVec == null) {
            returnVec = new Vector();
        }
        logger.log(Level.FINE, "Parent Map : {0} ciTypeID {1}", new Object[] {returnVec, ciTypeID});
        DataObject dObject = getAllCITypes();
        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0);
        Row ciTypeHierarchyRow = dObject.getRow("CITypeHierarchy", cr);
        if (ciTypeHierarchyRow != null) {
            Long parentTypeId = (Long) ciTypeHierarchyRow.get("PARENTTYPEID");
            logger.log(Level.FINE, "parent Type ID ++: {0}", new Object[] {parentTypeId});
            returnVec.add(ciTypeID);
            return getParentCITypeIds(parentTypeId, returnVec);
        }
        else {
            returnVec.add(ciTypeID);
            return returnVec;
        }
    }
    /**
     * Recursively get the DataObject containing Parent CI Types for a given CI
     * Type.
     * 
     * @param ciTypeID
     * @param ciTypesDO
     * @return : DataObject containing hierarchy of Parents including itself ...
     * @throws Exception
     */
    public DataObject getParentCITypesDO(Long ciTypeID, DataObject ciTypesDO) throws Exception {
        if (ciTypesDO == null) {
            ciTypesDO = ResourcesUtil.getInstance().constructDataObject();
        }
        logger.log(Level.FINE, "Parent Map : {0} ciTypeID {1}", new Object[] {ciTypesDO, ciTypeID});
        DataObject dObject = getAllCITypes();
        Criteria ciTypeCriteria = new Criteria(new Column("CIType", "TYPEID"), ciTypeID, 0);
        Row ciTypeRow = dObject.getRow("CIType", ciTypeCriteria);
        
        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, 0);
        Row ciTypeHierarchyRow = dObject.getRow("CITypeHierarchy", cr);
        if (ciTypeHierarchyRow != null) {
            Long parentTypeId = (Long) ciTypeHierarchyRow.get("PARENTTYPEID");
            logger.log(Level.FINE, "parent Type ID ++: {0}", new Object[] {parentTypeId});
            ciTypesDO.addRow(ciTypeRow);
            return getParentCITypesDO(parentTypeId, ciTypesDO);
        }
        else {
            if (ciTypeRow != null) {
                ciTypesDO.addRow(ciTypeRow);
            }
            return ciTypesDO;
        }
    }
    public static Vector getChildCITypeIds(Long ciTypeID, Vector returnVec) throws Exception {
        if (returnVec == null) {
            returnVec = new Vector();
        }
        LinkedHashMap ciParentHM = new LinkedHashMap();
        ciParentHM.put(ciTypeID, creatCITree(ciTypeID, ciParentHM));
        Vector childVect = getChildCITypeVector(ciParentHM, returnVec);
        return childVect;
    }
    public static Vector getChildCITypeVector(LinkedHashMap ciParentHM, Vector childVect) throws Exception {
        Set ciHMKeySet = ciParentHM.keySet();
        Iterator iter1 = ciHMKeySet.iterator();
        while (iter1.hasNext()) {
            Long ciId = (Long) iter1.next();
            LinkedHashMap tm = (LinkedHashMap) ciParentHM.get(ciId);
            if (tm.isEmpty()) {
                childVect.add(ciId);
            }
            else {
                childVect.add(ciId);
                childVect = getChildCITypeVector(tm, childVect);
            }
        }
        return childVect;
    }
}
