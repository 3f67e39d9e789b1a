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
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Looks up CI type metadata and turns imported or API values into the keys and values used to
 * store CI attributes. The values are read through getAllCITypes and the attribute cache.
 */
public class CMDBUtil {
    private static Logger logger;

    /**
     * Merges the attribute metadata of every type id in the vector into one DataObject. The
     * elements must be Long. An empty vector gives an empty DataObject.
     */
    public DataObject getCITypeAttrDOFromCache(Vector ciTypeIds) throws Exception {
        DataObject ciTypeAttributesDo = ResourcesUtil.getInstance().constructDataObject();
        for (int index = 0; index < ciTypeIds.size(); index++) {
            Long citypeid = (Long) ciTypeIds.get(index);
            DataObject attributesDo = getCITypeAttrDOFromCache(citypeid);
            ciTypeAttributesDo.merge(attributesDo);
        }
        return ciTypeAttributesDo;
    }

    /**
     * Returns attribute metadata for one visible CI type: its attributes, data types, source
     * fields and picklist values. A null id returns null without touching the cache.
     */
    public DataObject getCITypeAttrDOFromCache(Long citypeId) throws Exception {
        if (citypeId == null) {
            return null;
        }
        List tableNames = new ArrayList();
        tableNames.add("CIType");
        tableNames.add("CITypeAttribute");
        tableNames.add("Attributes");
        tableNames.add("SourceFields");
        tableNames.add("Datatype");
        tableNames.add("PicklistValues");
        // The cache key carries the type id, so type 5 uses "CITYPEATTRIBUTESDO_5". The same table
        // list goes to both the read and the write, so keep it in step with the joined tables
        // below.
        DataObject attributeDO = (DataObject) CacheUtil.getFromCache("CITYPEATTRIBUTESDO_" + citypeId, tableNames, true);
        if (attributeDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIType"));
            String[] base3 = {"TYPEID"};
            String[] ref3 = {"CITYPEID"};
            Join ciTypeJoin = new Join("CIType", "CITypeAttribute", base3, ref3, 1);
            sq.addJoin(ciTypeJoin);
            String[] base = {"ATTRIBUTEID"};
            String[] ref = {"ATTRIBUTEID"};
            Join attrJoin = new Join("CITypeAttribute", "Attributes", base, ref, 1);
            sq.addJoin(attrJoin);
            String[] base22 = {"DATATYPEID"};
            String[] ref22 = {"DATATYPEID"};
            Join dataTypeJoin = new Join("Attributes", "Datatype", base22, ref22, 1);
            sq.addJoin(dataTypeJoin);
            String[] base2 = {"SOURCEFIELDID"};
            // The SourceFields and PicklistValues joins use the same column name on both sides,
            // SOURCEFIELDID and ATTRIBUTEID.
            Join srcJoin = new Join("Attributes", "SourceFields", base2, base2, 1);
            sq.addJoin(srcJoin);
            Join pickListJoin = new Join("Attributes", "PicklistValues", base, base, 1);
            sq.addJoin(pickListJoin);
            sq.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
            sq.addSelectColumn(Column.getColumn("Attributes", "*"));
            sq.addSelectColumn(Column.getColumn("CIType", "*"));
            sq.addSelectColumn(Column.getColumn("Datatype", "*"));
            sq.addSelectColumn(Column.getColumn("PicklistValues", "*"));
            sq.addSelectColumn(Column.getColumn("SourceFields", "*"));
            Criteria criteria = new Criteria(Column.getColumn("CIType", "TYPEID"), citypeId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("CIType", "ISVISIBLE"), Boolean.valueOf(true), 0));
            sq.setCriteria(criteria);
            List list = new ArrayList(2);
            // Rows are ordered by TYPEOFFIELD and then by ATTRIBUTE name.
            list.add(new SortColumn(Column.getColumn("Attributes", "TYPEOFFIELD"), false));
            list.add(new SortColumn(Column.getColumn("Attributes", "ATTRIBUTE"), true));
            sq.addSortColumns(list);
            attributeDO = DataAccessUtil.getInstance().get(sq);
            // Only a non-null result is cached, so a lookup that returns null runs the query again
            // on the next call.
            if (attributeDO != null) {
                CacheUtil.addToCache("CITYPEATTRIBUTESDO_" + citypeId, attributeDO, tableNames);
            }
        }
        return attributeDO;
    }

    /**
     * Finds the host resource linked to a VM CI by a "Virtualizes" relationship tagged
     * "VMHOST_VMS_SCAN". The VM is CIID2, and Resources is joined on the other end, CIID. Returns
     * "Name" and "ResourceId", or null when no such row exists.
     */
    public Properties getHostName(Long vmCiid) throws Exception {
        Properties hostProp = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIRelationships"));
        String[] ciid = {"CIID"};
        Join join = new Join("CIRelationships", "Resources", ciid, ciid, 1);
        sqImpl.addJoin(join);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        Criteria cr = new Criteria(Column.getColumn("CIRelationships", "CIID2"), vmCiid, 0);
        cr = cr.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"),
                getInstance().getInternalRelTypeId("Virtualizes"), 0));
        cr = cr.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "VMHOST_VMS_SCAN", 0));
        sqImpl.setCriteria(cr);
        DataObject vmDO = DataAccessUtil.getInstance().get(sqImpl);
        if (vmDO != null && vmDO.containsTable("Resources")) {
            // Only the first Resources row is used when several match. Properties takes no null
            // values, so RESOURCENAME and RESOURCEID must be set.
            Row resourceRow = vmDO.getFirstRow("Resources");
            String hostName = (String) resourceRow.get("RESOURCENAME");
            Long resourceId = (Long) resourceRow.get("RESOURCEID");
            hostProp = new Properties();
            hostProp.put("Name", hostName);
            hostProp.put("ResourceId", resourceId);
        }
        return hostProp;
    }

    /**
     * These four lookups read the cached list of all CI types rather than querying. An unknown id
     * gives null.
     */
    public static String getCITypeTableName(Long ciTypeId) throws Exception {
        String tableName = null;
        DataObject ciTypesDO = getAllCITypes();
        Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0, false);
        Row ciTypeRow = ciTypesDO.getRow("CIType", c);
        if (ciTypeRow != null) {
            tableName = (String) ciTypeRow.get("TABLENAME");
        }
        return tableName;
    }

    public static String getCITypeViewName(Long ciTypeId) throws Exception {
        String viewName = null;
        DataObject ciTypesDO = getAllCITypes();
        Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0, false);
        Row ciTypeRow = ciTypesDO.getRow("CIType", c);
        if (ciTypeRow != null) {
            viewName = (String) ciTypeRow.get("VIEWNAME");
        }
        return viewName;
    }

    public static String getCITypeOtherMapTo(Long ciTypeId) throws Exception {
        String otherMapto = null;
        DataObject ciTypesDO = getAllCITypes();
        Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0, false);
        Row ciTypeRow = ciTypesDO.getRow("CIType", c);
        if (ciTypeRow != null) {
            otherMapto = ciTypeRow.get("OTHERMAPTO") == null ? null : (String) ciTypeRow.get("OTHERMAPTO");
        }
        return otherMapto;
    }

    public static Long getCITypeMapToId(Long ciTypeId) throws Exception {
        Long mapTo = null;
        DataObject ciTypesDO = getAllCITypes();
        Criteria c = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0, false);
        Row ciTypeRow = ciTypesDO.getRow("CIType", c);
        if (ciTypeRow != null) {
            mapTo = ciTypeRow.get("MAPTO") == null ? null : (Long) ciTypeRow.get("MAPTO");
        }
        return mapTo;
    }

    public void setAttributeNameAndValueInMap(String columnToCheck, String nameToCheck, String valueToStore,
            boolean isId, HashMap returnMap, String dateFormat) throws Exception {
        // The CI type defaults to the one returned by getEditedCIType("User").
        Long reqCITypeId = getInstance().getCITypeId(getInstance().getEditedCIType("User"));
        setAttributeNameAndValueInMap(columnToCheck, nameToCheck, valueToStore, isId, returnMap, dateFormat,
                reqCITypeId);
    }

    /**
     * Finds the attribute whose columnToCheck column equals nameToCheck, searching the type and
     * its parents. It stores the value under "CI_<type table>_<COLUMNNAME>" and puts the owning
     * type under "CI_CI_CITYPEID". For example, table "Workstation" and column "UDF_CHAR1" give
     * "CI_Workstation_UDF_CHAR1". columnToCheck must be a column of Attributes. No match stores
     * nothing.
     */
    public void setAttributeNameAndValueInMap(String columnToCheck, String nameToCheck, String valueToStore,
            boolean isId, HashMap returnMap, String dateFormat, Long ciTypeId) throws Exception {
        StringBuffer strColumnName = new StringBuffer();
        Long attributeId = 0L;
        Vector parentTypeVec = getParentCITypeIds(ciTypeId, null);
        DataObject attrDo = getCITypeAttrDOFromCache(parentTypeVec);
        Criteria cr = new Criteria(new Column("Attributes", "COLUMNNAME"), null, 1);
        cr = cr.and(new Criteria(new Column("Attributes", columnToCheck), nameToCheck, 0, false));
        Row attributeDetailsRow = attrDo.getRow("Attributes", cr);
        if (attributeDetailsRow != null) {
            attributeId = (Long) attributeDetailsRow.get("ATTRIBUTEID");
            // The attribute may belong to a parent type, so the key uses the owning type's table,
            // not ciTypeId's.
            Row columnDetailsRow = attrDo.getRow("CITypeAttribute",
                    new Criteria(new Column("CITypeAttribute", "ATTRIBUTEID"), attributeId, 0));
            Long ciTypeIdForAttrId = null;
            if (columnDetailsRow != null) {
                ciTypeIdForAttrId = (Long) columnDetailsRow.get("CITYPEID");
            }
            String ciTypeName = getCITypeTableName(ciTypeIdForAttrId);
            strColumnName.append(attributeDetailsRow.get("COLUMNNAME").toString());
            String strAttributeName = new StringBuffer().append("CI_").append(ciTypeName).append("_")
                    .append(strColumnName).toString();
            Long sourceFieldId = (Long) attributeDetailsRow.get("SOURCEFIELDID");
            // A source-backed field goes down this path only when the value is a name (isId false)
            // or is "0". An id other than "0" with isId true falls to the else branch and is
            // stored as given.
            if (sourceFieldId != null && valueToStore != null && (!isId || "0".equals(valueToStore))) {
                Criteria sourceFieldCriteria = new Criteria(new Column("SourceFields", "SOURCEFIELDID"), sourceFieldId,
                        0);
                Row sourceFieldRow = attrDo.getRow("SourceFields", sourceFieldCriteria);
                // Only OTHERMAPTOS "All" with one of the five table/column pairs below writes
                // anything. Any other source field leaves returnMap unchanged.
                String otherMapsTo = (String) sourceFieldRow.get("OTHERMAPTOS");
                if (otherMapsTo != null && otherMapsTo.equals("All")) {
                    String tableName = (String) sourceFieldRow.get("TABLENAME");
                    String columnName = (String) sourceFieldRow.get("COLUMNNAME");
                    if (tableName.equalsIgnoreCase("SDOrganization") && columnName.equalsIgnoreCase("NAME")) {
                        // "0" stores null to clear the reference. Any other value is a name that
                        // is turned into its id.
                        String siteId = "0".equals(valueToStore) ? null
                                : getSiteIdForImport(valueToStore, null).toString();
                        returnMap.put("CI_CI_CITYPEID", ciTypeIdForAttrId);
                        returnMap.put(strAttributeName, siteId);
                    } else if (tableName.equalsIgnoreCase("RegionDefinition")
                            && columnName.equalsIgnoreCase("REGIONNAME")) {
                        String regionId = "0".equals(valueToStore) ? null
                                : getRegionIdForImport(valueToStore, null).toString();
                        returnMap.put("CI_CI_CITYPEID", ciTypeIdForAttrId);
                        returnMap.put(strAttributeName, regionId);
                    } else if (tableName.equalsIgnoreCase("DepartmentDefinition")
                            && columnName.equalsIgnoreCase("DEPTNAME")) {
                        String deptId = "0".equals(valueToStore) ? null : getDeptId(valueToStore, null, null).toString();
                        returnMap.put("CI_CI_CITYPEID", ciTypeIdForAttrId);
                        returnMap.put(strAttributeName, deptId);
                    } else if (tableName.equalsIgnoreCase("ImpactDefinition") && columnName.equalsIgnoreCase("NAME")) {
                        String impactId = "0".equals(valueToStore) ? null : getImpactId(valueToStore, null).toString();
                        returnMap.put("CI_CI_CITYPEID", ciTypeIdForAttrId);
                        returnMap.put(strAttributeName, impactId);
                    } else if (tableName.equalsIgnoreCase("AaaUser") && columnName.equalsIgnoreCase("FIRST_NAME")) {
                        // This branch, unlike the four above, gives "0" no special meaning. The
                        // name must match a technician or the whole record fails.
                        DataObject daob = CSVAssetUtil.getInstance().getTechId(valueToStore);
                        if (!daob.containsTable("AaaUser")) {
                            throw new Exception("There is no technician with the name " + valueToStore
                                    + ", so could not update this record.");
                        }
                        Long userId = (Long) daob.getFirstValue("AaaUser", "USER_ID");
                        returnMap.put("CI_CI_CITYPEID", ciTypeIdForAttrId);
                        returnMap.put(strAttributeName, userId.toString());
                    }
                }
            } else {
                Integer dataTypeId = Integer.parseInt(attributeDetailsRow.get("DATATYPEID").toString());
                String dataType = getAttributeDataType(dataTypeId);
                if (dataType != null && dataType.equals("DateTime") && valueToStore != null && !valueToStore.equals("")) {
                    logger.log(Level.INFO, "DEBUG : dateFormat - {0}", dateFormat);
                    if (dateFormat != null) {
                        // A value in dateFormat is checked, then converted. If the conversion
                        // gives a value of 0 or less, the text is read again as a plain number.
                        // Either way it ends up as "yyyy-MM-dd".
                        if (!DateTime.isValidDateFormat(valueToStore, dateFormat)) {
                            throw new Exception("Date value should be provided in the format " + dateFormat);
                        }
                        Long dataValueL = DateTime.dateInLong(valueToStore, dateFormat);
                        if (dataValueL <= 0L) {
                            dataValueL = Long.valueOf(valueToStore);
                        }
                        valueToStore = DateTime.longdateToString(dataValueL, "yyyy-MM-dd");
                    } else {
                        // With no dateFormat, the value must already be a numeric long date, or
                        // Long.valueOf throws.
                        Long dataValueL = Long.valueOf(valueToStore);
                        valueToStore = DateTime.longdateToString(dataValueL, "yyyy-MM-dd");
                    }
                } else if (dataType != null && dataType.equals("Long") && valueToStore != null
                        && !valueToStore.equals("")) {
                    try {
                        // The Long is built only to reject non-numeric text. The original string
                        // is what gets stored.
                        new Long(valueToStore);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        throw new Exception("Invalid numeric value provided (" + valueToStore + ").");
                    }
                }
                // Nothing is stored when no CITypeAttribute row names the owning type.
                if (ciTypeIdForAttrId != null) {
                    returnMap.put("CI_CI_CITYPEID", ciTypeIdForAttrId);
                    returnMap.put(strAttributeName, valueToStore);
                }
            }
        }
    }

    /**
     * Same lookup as setAttributeNameAndValueInMap, but this writes into returnJSON under a holder
     * per CI type. The field name there depends on the field kind: udf_pickref_, udf_date_,
     * udf_long_, udf_sline_, udf_mline_ or udf_pick_, followed by the attribute id. Returns true
     * only when a field was written.
     */
    public Boolean setAttributeNameAndValueInJSON(String columnToCheck, String nameToCheck, String valueToStore,
            boolean isId, JSONObject returnJSON, String dateFormat, Long ciTypeId) throws Exception {
        Boolean isUpdated = false;
        new StringBuffer();
        Long attributeId = 0L;
        Vector parentTypeVec = getParentCITypeIds(ciTypeId, null);
        DataObject attrDo = getCITypeAttrDOFromCache(parentTypeVec);
        Criteria cr = new Criteria(new Column("Attributes", "COLUMNNAME"), null, 1);
        cr = cr.and(new Criteria(new Column("Attributes", columnToCheck), nameToCheck, 0, false));
        Row attributeDetailsRow = attrDo.getRow("Attributes", cr);
        if (attributeDetailsRow != null) {
            String holderName = null;
            String tableKey = null;
            attributeId = (Long) attributeDetailsRow.get("ATTRIBUTEID");
            Row columnDetailsRow = attrDo.getRow("CITypeAttribute",
                    new Criteria(new Column("CITypeAttribute", "ATTRIBUTEID"), attributeId, 0));
            Long ciTypeIdForAttrId = null;
            if (columnDetailsRow != null) {
                ciTypeIdForAttrId = (Long) columnDetailsRow.get("CITYPEID");
            }
            String ciTypeName = getCITypeTableName(ciTypeIdForAttrId);
            // BaseElement and People use the fixed keys "default" and "user". Other types use
            // their table name, so "Workstation" gives "ci_workstation_fields".
            if ("BaseElement".equals(ciTypeName)) {
                tableKey = "default";
            } else if ("People".equals(ciTypeName)) {
                tableKey = "user";
            } else {
                tableKey = ciTypeName;
            }
            // The attribute must resolve to a CI type with a table name, since tableKey is
            // lowercased here.
            holderName = "ci_" + tableKey.toLowerCase() + "_fields";
            Long sourceFieldId = null;
            if (attributeDetailsRow.get("SOURCEFIELDID") != null) {
                sourceFieldId = (Long) attributeDetailsRow.get("SOURCEFIELDID");
            }
            Object dataObj = null;
            String apiFieldName = "";
            if (sourceFieldId != null && valueToStore != null && (!isId || "0".equals(valueToStore))) {
                Criteria sourceFieldCriteria = new Criteria(new Column("SourceFields", "SOURCEFIELDID"), sourceFieldId,
                        0);
                Row sourceFieldRow = attrDo.getRow("SourceFields", sourceFieldCriteria);
                String id = "";
                String otherMapsTo = (String) sourceFieldRow.get("OTHERMAPTOS");
                if (otherMapsTo != null && otherMapsTo.equals("All")) {
                    String tableName = (String) sourceFieldRow.get("TABLENAME");
                    String columnName = (String) sourceFieldRow.get("COLUMNNAME");
                    if (tableName.equalsIgnoreCase("SDOrganization") && columnName.equalsIgnoreCase("NAME")) {
                        // Here both "0" and "" count as clearing the reference, and no lookup is
                        // made for them.
                        id = !"0".equals(valueToStore) && !"".equals(valueToStore)
                                ? getSiteIdForImport(valueToStore, null).toString() : null;
                    } else if (tableName.equalsIgnoreCase("RegionDefinition")
                            && columnName.equalsIgnoreCase("REGIONNAME")) {
                        id = !"0".equals(valueToStore) && !"".equals(valueToStore)
                                ? getRegionIdForImport(valueToStore, null).toString() : null;
                    } else if (tableName.equalsIgnoreCase("DepartmentDefinition")
                            && columnName.equalsIgnoreCase("DEPTNAME")) {
                        id = !"0".equals(valueToStore) && !"".equals(valueToStore)
                                ? getDeptId(valueToStore, null, null).toString() : null;
                    } else if (tableName.equalsIgnoreCase("ImpactDefinition") && columnName.equalsIgnoreCase("NAME")) {
                        id = !"0".equals(valueToStore) && !"".equals(valueToStore)
                                ? getImpactId(valueToStore, null).toString() : null;
                    } else if (tableName.equalsIgnoreCase("AaaUser") && columnName.equalsIgnoreCase("FIRST_NAME")) {
                        if (!"0".equals(valueToStore) && !"".equals(valueToStore)) {
                            DataObject daob = CSVAssetUtil.getInstance().getTechId(valueToStore);
                            if (!daob.containsTable("AaaUser")) {
                                throw new Exception("There is no technician with the name " + valueToStore
                                        + ", so could not update this record.");
                            }
                            id = daob.getFirstValue("AaaUser", "USER_ID").toString();
                        } else {
                            id = null;
                        }
                    }
                }
                // A resolved reference is sent as {"id": "<id>"}. A cleared one leaves dataObj
                // null, so the check further down writes nothing for it.
                if (id != null) {
                    JSONObject ref_field_json = new JSONObject();
                    ref_field_json.put("id", id);
                    dataObj = ref_field_json;
                } else {
                    dataObj = null;
                }
                apiFieldName = "udf_pickref_" + attributeId.toString();
            } else {
                Integer dataTypeId = Integer.parseInt(attributeDetailsRow.get("DATATYPEID").toString());
                String dataType = getAttributeDataType(dataTypeId);
                String fieldType = attributeDetailsRow.get("TYPEOFFIELD").toString();
                if (dataType != null && dataType.equals("DateTime") && valueToStore != null && !valueToStore.equals("")) {
                    logger.log(Level.INFO, "DEBUG : dateFormat - {0}", dateFormat);
                    if (dateFormat != null) {
                        if (!DateTime.isValidDateFormat(valueToStore, dateFormat)) {
                            throw new Exception("Date value should be provided in the format " + dateFormat);
                        }
                        Long dataValueL = DateTime.dateInLong(valueToStore, dateFormat);
                        if (dataValueL <= 0L) {
                            dataValueL = Long.valueOf(valueToStore);
                        }
                        // A date is sent as {"value": <long>}. valueToStore is set to null so the
                        // raw-string assignment below does not replace this object.
                        JSONObject jObj = new JSONObject();
                        jObj.put("value", dataValueL);
                        dataObj = jObj;
                        valueToStore = null;
                    } else {
                        Long dataValueL = Long.valueOf(valueToStore);
                        JSONObject jObj = new JSONObject();
                        jObj.put("value", dataValueL);
                        dataObj = jObj;
                        valueToStore = null;
                    }
                    apiFieldName = "udf_date_" + attributeId.toString();
                } else if (dataType != null && dataType.equals("Long") && valueToStore != null
                        && !valueToStore.equals("")) {
                    try {
                        new Long(valueToStore);
                        apiFieldName = "udf_long_" + attributeId.toString();
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        throw new Exception("Invalid numeric value provided (" + valueToStore + ").");
                    }
                }
                // These checks run after the date and Long checks, so a String attribute gets its
                // name from its TYPEOFFIELD. For a Long attribute, apiFieldName stays "" when the
                // value is empty, and nothing is written.
                if (fieldType != null && "single-line".equals(fieldType) && dataType.equals("String")) {
                    apiFieldName = "udf_sline_" + attributeId.toString();
                } else if (fieldType != null && "multi-line".equals(fieldType) && dataType.equals("String")) {
                    apiFieldName = "udf_mline_" + attributeId.toString();
                    if (valueToStore != null) {
                        // Windows line breaks become "\n" for multi-line text.
                        dataObj = valueToStore.replaceAll("\\r\\n", "\n");
                    }
                } else if (fieldType != null && "pick-list".equals(fieldType) && dataType.equals("String")) {
                    apiFieldName = "udf_pick_" + attributeId.toString();
                }
                // A plain value is sent as its raw string whenever the owning type is known.
                if (ciTypeIdForAttrId != null && valueToStore != null) {
                    dataObj = valueToStore;
                }
            }
            logger.log(Level.INFO, "the dataObj is " + dataObj + " and apiFieldName is " + apiFieldName);
            // An empty value or an empty field name writes nothing, and the method returns false.
            if (dataObj != null && apiFieldName != null && !"".equals(dataObj) && !"".equals(apiFieldName)) {
                JSONObject jObj = new JSONObject();
                // New fields are added to any existing holder object, so repeated calls build up
                // fields under the same holder.
                if (returnJSON.has(holderName)) {
                    jObj = returnJSON.getJSONObject(holderName);
                }
                jObj.put(apiFieldName, dataObj);
                returnJSON.put(holderName, jObj);
                isUpdated = true;
            }
        }
        return isUpdated;
    }
}
