package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {
    private static Logger logger;

    /**
     * Adds a system attribute to a CI type and returns its ATTRIBUTEID. The type of field and the
     * data type are derived from the source field's table and column.
     */
    public static Long addCITypeSysAtt(String attName, Long sourceFieldId, Long ciTypeId) throws Exception {
        boolean addColumn = false;
        boolean addColumnWithFK = false;
        HashMap details = new HashMap();
        String tabName = null;
        String columnName = null;
        String columnDataType = null;
        int maxSize = 0;
        Long attID = null;
        try {
            // Every configuration row is written in one user transaction. Any failure before the
            // commit rolls everything back and rethrows.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            Long sourceField = sourceFieldId;
            logger.log(Level.FINE, "==attName=" + attName + "==sourceFieldId=" + sourceFieldId + "=ciTypeId=" + ciTypeId);
            DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
            Row attributeRow = new Row("Attributes");
            String otherMapTos = null;
            boolean sortEnabled = false;
            boolean isDateTime = false;
            String colAlias = null;
            attributeRow.set("ATTRIBUTE", attName);
            attributeRow.set("SOURCEFIELDID", sourceField);
            String sourceFieldName = null;
            // With no source field, or an ID that matches no SourceFields row, only ATTRIBUTE and
            // SOURCEFIELDID are set. otherMapTos then stays null, so no column is added.
            if (sourceField != null) {
                DataObject daobSF = DBUtilities.getInstance().getRows("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceField, 0));
                Iterator itr = daobSF.getRows("SourceFields");
                if (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    String sourceDataType = CMDBUtil.getDataType((String)row.get("TABLENAME"), (String)row.get("COLUMNNAME"));
                    sourceFieldName = (String)row.get("TABLENAME");
                    otherMapTos = (String)row.get("OTHERMAPTOS");
                    // Source types other than CHAR, VARCHAR and BIGINT leave DATATYPEID and
                    // TYPEOFFIELD unset.
                    if (!"CHAR".equals(sourceDataType) && !"VARCHAR".equals(sourceDataType)) {
                        if ("BIGINT".equals(sourceDataType)) {
                            attributeRow.set("DATATYPEID", getInstance().getDataTypeId("Long"));
                            // These source tables become pick-lists stored as String. Other BIGINT
                            // sources become single-line Long values flagged as date-time.
                            if (!"DepartmentDefinition".equals(sourceFieldName) && !"SystemInfo".equals(sourceFieldName) && !"ImpactDefinition".equals(sourceFieldName) && !"SDOrganization".equals(sourceFieldName) && !"RegionDefinition".equals(sourceFieldName) && !"AaaUser".equals(sourceFieldName)) {
                                // SoftwareInfo.FILECREATEDTIME is the one BIGINT source stored
                                // with the DateTime type, and it is not flagged as date-time for
                                // the view.
                                if ("SoftwareInfo".equals(sourceFieldName) && "FILECREATEDTIME".equalsIgnoreCase((String)row.get("COLUMNNAME"))) {
                                    attributeRow.set("TYPEOFFIELD", "single-line");
                                    attributeRow.set("DATATYPEID", getInstance().getDataTypeId("DateTime"));
                                    sortEnabled = false;
                                    isDateTime = false;
                                    colAlias = (String)row.get("COLUMNNAME");
                                } else {
                                    attributeRow.set("TYPEOFFIELD", "single-line");
                                    attributeRow.set("DATATYPEID", getInstance().getDataTypeId("Long"));
                                    sortEnabled = false;
                                    isDateTime = true;
                                    colAlias = (String)row.get("COLUMNNAME");
                                }
                            } else {
                                attributeRow.set("TYPEOFFIELD", "pick-list");
                                attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
                                sortEnabled = false;
                                isDateTime = false;
                                colAlias = (String)row.get("COLUMNNAME");
                            }
                        }
                    } else {
                        attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
                        logger.log(Level.FINE, "==sourceFieldName=" + sourceFieldName);
                        if (!"DepartmentDefinition".equals(sourceFieldName) && !"SystemInfo".equals(sourceFieldName) && !"ImpactDefinition".equals(sourceFieldName) && !"SDOrganization".equals(sourceFieldName) && !"RegionDefinition".equals(sourceFieldName) && !"AaaUser".equals(sourceFieldName)) {
                            attributeRow.set("TYPEOFFIELD", "single-line");
                            attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
                            sortEnabled = true;
                            isDateTime = false;
                            colAlias = (String)row.get("COLUMNNAME");
                        } else {
                            attributeRow.set("TYPEOFFIELD", "pick-list");
                            attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
                            sortEnabled = false;
                            isDateTime = false;
                            colAlias = (String)row.get("COLUMNNAME");
                        }
                    }
                }
            }
            attDO.addRow(attributeRow);
            attDO = DataAccessUtil.getInstance().fillGeneratedValues(attDO);
            DataObject citypesDo = getAllCITypes();
            tabName = (String)citypesDo.getValue("CIType", "TABLENAME", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0));
            attributeRow = attDO.getFirstRow("Attributes");
            logger.log(Level.FINE, "the otherMapTos=" + otherMapTos);
            // A physical column on the CI type's table is created only when the source field's
            // OTHERMAPTOS is "All". Otherwise only configuration rows are written.
            if (otherMapTos != null && "All".equals(otherMapTos)) {
                // ATTRIBUTEID exists only after fillGeneratedValues, so the column name is derived
                // here. For example, ID 301 gives column "ATTRIBUTE_301" and foreign key
                // "ATTRIBUTE_301_FK".
                colAlias = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                attributeRow.set("COLUMNNAME", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"));
                attDO.updateRow(attributeRow);
                // sortEnabled is true only for CHAR or VARCHAR sources outside the pick-list
                // tables, and those get a CHAR(250) column. Every other source gets a BIGINT
                // column with a foreign key.
                if (sortEnabled) {
                    logger.log(Level.FINE, "the otherMapTos1=" + tabName);
                    addColumn = true;
                    columnName = "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID");
                    columnDataType = "CHAR";
                    maxSize = 250;
                } else {
                    logger.log(Level.FINE, "the otherMapTos2=" + tabName);
                    String salveTable = sourceFieldName;
                    String masterTable = tabName;
                    String refCol = colAlias;
                    // Foreign-key-backed attributes are marked sortable for the view
                    // configuration, even though the source was a pick-list.
                    sortEnabled = true;
                    int constrain = 2;
                    boolean isBidirectional = Boolean.FALSE;
                    details.put("columnName", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID"));
                    details.put("colType", "BIGINT");
                    details.put("MaxSize", 19);
                    details.put("fkName", "ATTRIBUTE_" + attributeRow.get("ATTRIBUTEID") + "_FK");
                    details.put("constaint", constrain);
                    details.put("masterTbl", masterTable);
                    details.put("slaveTbl", salveTable);
                    details.put("isBidirectional", isBidirectional);
                    String refColName = null;
                    // refColName stays null for source tables not listed here, such as SystemInfo
                    // or a non-pick-list BIGINT source.
                    if ("SDOrganization".equals(sourceFieldName)) {
                        refColName = "ORG_ID";
                    } else if ("ImpactDefinition".equals(sourceFieldName)) {
                        refColName = "IMPACTID";
                    } else if ("DepartmentDefinition".equals(sourceFieldName)) {
                        refColName = "DEPTID";
                    } else if ("RegionDefinition".equals(sourceFieldName)) {
                        refColName = "REGIONID";
                    } else if ("AaaUser".equals(sourceFieldName)) {
                        refColName = "USER_ID";
                    }
                    details.put("refColName", refColName);
                    addColumnWithFK = true;
                }
            }
            // View configuration entries are made only for CI types that are not asset or
            // component types.
            if (!CMDBUtil.getInstance().isAssetOrComponent(ciTypeId)) {
                CMDBUtil.makeViewConfigEntries(ciTypeId, colAlias, attName, sortEnabled, isDateTime);
            }
            logger.log(Level.FINE, "sourceField==" + sourceField);
            Row relAttributeRow = new Row("CITypeAttribute");
            relAttributeRow.set("CITYPEID", ciTypeId);
            relAttributeRow.set("ATTRIBUTE_INDEX", CMDBUtil.getIndexCount(ciTypeId));
            relAttributeRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
            attDO.addRow(relAttributeRow);
            attID = (Long)attributeRow.get("ATTRIBUTEID");
            ResourcesUtil.getInstance().add(attDO);
            // The ID is read again from the stored DataObject after add, so the returned ID is the
            // one persisted.
            if (attDO.containsTable("Attributes")) {
                attID = (Long)attDO.getFirstValue("Attributes", "ATTRIBUTEID");
            }
            CMDBUtil.addReportEntry(attDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        }
        catch (Exception e) {
            AssetUtil.rollback();
            e.printStackTrace();
            throw e;
        }
        // The column DDL runs only after the attribute rows are committed, so a failure here
        // cannot roll back. It deletes the committed attribute configuration through
        // revertAddedAttributes and then rethrows.
        if (addColumn || addColumnWithFK) {
            try {
                if (addColumn) {
                    CMDBUtil.addColumn(tabName, columnName, columnDataType, maxSize);
                }
                if (addColumnWithFK) {
                    CMDBUtil.addColumnWithFK(details);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Adding column in tabel " + tabName + " for column " + columnName + " failed.Hence trying to delete the attribute configuration");
                CMDBUtil.revertAddedAttributes(ciTypeId, attID, true, false);
                logger.log(Level.INFO, "Successfully deleted the attribute : " + attName);
                throw e;
            }
        }
        return attID;
    }

    /**
     * Maps each ID from getParentCITypeIds to its relationship entries. A parent with no
     * relationships maps to an empty Vector.
     */
    public static HashMap getCITypeRelAtt(Long ciTypeId) throws Exception {
        HashMap hm = new HashMap();
        Vector vect = getInstance().getParentCITypeIds(ciTypeId, null);
        for (int i = 0; i < vect.size(); ++i) {
            Long parId = (Long)vect.get(i);
            Set prelSet = getInstance().getRelationShipIds(parId);
            Vector relVector = new Vector();
            if (!prelSet.isEmpty()) {
                Iterator it = prelSet.iterator();
                while (it.hasNext()) {
                    // Each entry holds the relationship ID, the elements of detail 5, CITYPEID2,
                    // the elements of detail 6, ISDEFAULT, and then the elements of detail 0, in
                    // that order.
                    Vector dataVec = new Vector();
                    Long relationshipID = (Long)it.next();
                    dataVec.add(relationshipID);
                    Vector vec = getInstance().getRelAttributeDetails(relationshipID);
                    Long mapCITypeId = (Long)DBUtilities.getInstance().getResultObject("Relationship", new Criteria(new Column("Relationship", "RELATIONSHIPID"), relationshipID, 0), "CITYPEID2");
                    dataVec.addAll((Vector)vec.get(5));
                    dataVec.add(mapCITypeId);
                    dataVec.addAll((Vector)vec.get(6));
                    dataVec.add((Boolean)DBUtilities.getInstance().getResultObject("Relationship", new Criteria(new Column("Relationship", "RELATIONSHIPID"), relationshipID, 0), "ISDEFAULT"));
                    dataVec.addAll((Vector)vec.get(0));
                    relVector.add(dataVec);
                }
            }
            hm.put(parId, relVector);
        }
        return hm;
    }

    /**
     * Returns all InstanceAttributes rows whose CIID matches ciId.
     */
    public DataObject getInstanceAttributesDO(Long ciId) throws Exception {
        DataObject CIInstanceAttrDO = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
            sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
            Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
            sqImpl.setCriteria(c);
            CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
        }
        catch (Exception e) {
            throw e;
        }
        return CIInstanceAttrDO;
    }

    /**
     * Returns the first CITypeHierarchy row's CHILDLEVEL plus one for parentId, so CHILDLEVEL 2
     * gives 3. When no row exists, it returns 1.
     */
    public static Long getSiblingId(Long parentId) throws Exception {
        Long siblingLevel = new Long("1");
        SelectQuery sq = new SelectQueryImpl(new Table("CITypeHierarchy"));
        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), parentId, 0);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
        DataObject daob = DataAccessUtil.getInstance().get(sq);
        if (!daob.isEmpty()) {
            Row ciTypeHieRow = daob.getFirstRow("CITypeHierarchy");
            siblingLevel = (Long)ciTypeHieRow.get("CHILDLEVEL");
            siblingLevel = siblingLevel + 1L;
        }
        return siblingLevel;
    }
}
