package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for configuration item forms. They read CI type attributes and current CI values into
 * the positional vectors and request attributes that the pages use.
 */
public class CMDBUtil {
    private static Logger logger;

    /**
     * Builds the attribute vectors for a configuration item type, combining
     * the CI type attributes with the actual values of an existing CI, if any
     *
     * @param ciTypeId CI type ID
     * @param request incoming request
     * @param ciId CI ID (optional)
     * @param ar source field column names to exclude
     * @param isFromEdit true when called from the edit form; units are then not appended to values
     * @return CI type attributes with values
     * @throws Exception
     */
    public Vector getCITypeAttributesWithValues(Long ciTypeId, HttpServletRequest request, Long ciId, ArrayList ar, Boolean isFromEdit) throws Exception {
        Vector ciTypeVec = getParentCITypeIds(ciTypeId, null);
        logger.log(Level.FINE, "parent vector : {0}", new Object[]{ciTypeVec});
        Vector returnVec = new Vector();
        SDResourceBundle bnd = new SDResourceBundle(request);
        Vector attributes = new Vector();
        Vector nameVec = new Vector();
        Vector typeVec = new Vector();
        Vector fieldTypeVec = new Vector();
        Vector sorcefieldIDVec = new Vector();
        Vector operatorVec = new Vector();
        Vector defaultValueVec = new Vector();
        Vector titleValueVec = new Vector();
        Map colNameVsPickListValues = new HashMap();
        Vector isAttachment = new Vector();
        Vector attIDVec = new Vector();
        Vector attIndxVec = new Vector();
        // Boolean.valueOf gives false for a missing parameter or any text other than "true",
        // ignoring case.
        boolean isServer = Boolean.valueOf(request.getParameter("isServer"));
        Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
        String[] attributeIdCols = {"ATTRIBUTEID"};
        Join attrJoin = new Join("CITypeAttribute", "Attributes", attributeIdCols, attributeIdCols, 1);
        sq.addJoin(attrJoin);
        String[] typeIdCols = {"TYPEID"};
        String[] ciTypeIdCols = {"CITYPEID"};
        Join ciTypeJoin = new Join("CITypeAttribute", "CIType", ciTypeIdCols, typeIdCols, 1);
        sq.addJoin(ciTypeJoin);
        String[] sourceFieldIdCols = {"SOURCEFIELDID"};
        Join srcJoin = new Join("Attributes", "SourceFields", sourceFieldIdCols, sourceFieldIdCols, 1);
        sq.addJoin(srcJoin);
        String[] dataTypeIdCols = {"DATATYPEID"};
        Join dataTypeJoin = new Join("Attributes", "Datatype", dataTypeIdCols, dataTypeIdCols, 1);
        sq.addJoin(dataTypeJoin);
        Join pickListJoin = new Join("Attributes", "PicklistValues", attributeIdCols, attributeIdCols, 1);
        sq.addJoin(pickListJoin);
        String[] componentTypeIdCols = {"COMPONENTTYPEID"};
        Join compJoin = new Join("SourceFields", "ComponentDefinition", componentTypeIdCols, componentTypeIdCols, 1);
        sq.addJoin(compJoin);
        // The criteria matches every type id in ciTypeVec, so attributes of all those types are
        // returned together.
        Criteria cr = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeVec.toArray(), 8);
        // Exclusion applies only when a non-empty list of source column names is passed.
        if (ar != null && !ar.isEmpty()) {
            Criteria excludeCR = new Criteria(Column.getColumn("SourceFields", "COLUMNNAME"), ar.toArray(), 9);
            excludeCR = excludeCR.or(new Criteria(Column.getColumn("SourceFields", "COLUMNNAME"), null, 0));
            cr = cr.and(excludeCR);
        }
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
        sq.addSelectColumn(Column.getColumn("CIType", "*"));
        sq.addSelectColumn(Column.getColumn("Attributes", "*"));
        sq.addSelectColumn(Column.getColumn("SourceFields", "*"));
        sq.addSelectColumn(Column.getColumn("Datatype", "*"));
        sq.addSelectColumn(Column.getColumn("PicklistValues", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        // The query is ordered by TYPEOFFIELD and DATATYPEID descending, then by ATTRIBUTE
        // ascending.
        sq.addSortColumn(new SortColumn(Column.getColumn("Attributes", "TYPEOFFIELD"), false));
        sq.addSortColumn(new SortColumn(Column.getColumn("Attributes", "DATATYPEID"), false));
        sq.addSortColumn(new SortColumn(Column.getColumn("Attributes", "ATTRIBUTE"), true));
        logger.log(Level.FINE, "Attributes with values SQL : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject attrDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "Attributes DO : {0}", new Object[]{attrDO});
        SelectQuery detailsSq = getCIDetailsSelectQuery(ciId, attrDO);
        DataObject detailsDo = DataAccessUtil.getInstance().get(detailsSq);
        logger.log(Level.FINE, "Details DO : {0}", new Object[]{detailsDo});

        // The ci* request attributes are set only when the details query returned a CI row.
        // Otherwise the page finds them absent.
        if (!detailsDo.isEmpty() && detailsDo.containsTable("CI")) {
            Row ciRow = detailsDo.getFirstRow("CI");
            Long ciId1 = (Long) ciRow.get("CIID");
            String ciName = (String) ciRow.get("CINAME");
            String ciDescription = (String) ciRow.get("DESCRIPTION");
            String ciVersion = (String) ciRow.get("VERSION");
            String ciCreatedDate = null;
            // Dates are stored as longs and shown as yyyy-MM-dd. A null date stays null.
            if (ciRow.get("CREATEDDATE") != null) {
                ciCreatedDate = DateTime.longdateToString((Long) ciRow.get("CREATEDDATE"), "yyyy-MM-dd");
            }
            String ciLabel = (String) ciRow.get("LABEL");
            String ciLastModified = null;
            if (ciRow.get("LASTMODIFIED") != null) {
                ciLastModified = DateTime.longdateToString((Long) ciRow.get("LASTMODIFIED"), "yyyy-MM-dd");
            }
            String ciLifeCycle = (String) ciRow.get("LIFECYCLEGROUPIDENTIFIER");
            Long ciSite = null;
            if (ciRow.get("SITEID") != null) {
                ciSite = (Long) ciRow.get("SITEID");
            }
            request.setAttribute("ciId", ciId1);
            request.setAttribute("ciName", ciName);
            request.setAttribute("ciVersion", ciVersion);
            request.setAttribute("ciCreatedDate", ciCreatedDate);
            request.setAttribute("ciLabel", ciLabel);
            request.setAttribute("ciLastModified", ciLastModified);
            request.setAttribute("ciLifeCycle", ciLifeCycle);
            request.setAttribute("ciDescription", ciDescription);
            request.setAttribute("ciSite", ciSite);
        }

        if (!attrDO.isEmpty() && attrDO.containsTable("Attributes")) {
            Iterator it = attrDO.getRows("Attributes");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String citypeTableName = null;
                if (attrDO.containsTable("CITypeAttribute")) {
                    // The CITypeAttribute row is found by ATTRIBUTEID alone. With no such row,
                    // citypeTableName stays null and the attribute falls to the empty-value path
                    // below.
                    Row citypeAttrRow = attrDO.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), (Long) row.get("ATTRIBUTEID"), 0));
                    if (citypeAttrRow != null) {
                        Long tmpCitypeId = (Long) citypeAttrRow.get("CITYPEID");
                        // The variable now holds the CIType row. Its TABLENAME names the table
                        // whose columns store this type's own attributes.
                        citypeAttrRow = attrDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), tmpCitypeId, 0));
                        citypeTableName = (String) citypeAttrRow.get("TABLENAME");
                    }
                }
                String tempAttName = (String) row.get("ATTRIBUTE");
                // If the bundle has no entry, the raw ATTRIBUTE text is kept as the display name.
                try {
                    tempAttName = bnd.getString(tempAttName);
                } catch (Exception ex) {
                    // fall back to the raw attribute name
                }
                nameVec.add(tempAttName);
                String title = "";
                if (row.get("DESCRIPTION") != null) {
                    title = (String) row.get("DESCRIPTION");
                }
                titleValueVec.add(title);
                attIDVec.add((Long) row.get("ATTRIBUTEID"));
                String citypecolName = (String) row.get("COLUMNNAME");
                Object unitsToDisplay = row.get("UNITSTODISPLAY");
                row.get("OPERATOR");
                Object operand = row.get("OPERAND");
                // Units go into the operator list. A single space keeps the list aligned when
                // there are none.
                if (unitsToDisplay != null) {
                    operatorVec.add((String) unitsToDisplay);
                } else {
                    operatorVec.add(" ");
                }
                isAttachment.add((Boolean) row.get("ISATTACHMENT"));
                fieldTypeVec.add((String) row.get("TYPEOFFIELD"));
                Long srcFieldId = (Long) row.get("SOURCEFIELDID");
                Integer dataTypeId = (Integer) row.get("DATATYPEID");
                Row dataTypeRow = attrDO.getRow("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0));
                String dataType = null;
                if (dataTypeRow != null) {
                    dataType = (String) dataTypeRow.get("DATATYPE");
                    typeVec.add(dataType);
                } else {
                    typeVec.add("");
                }
                // An attribute with a SOURCEFIELDID and no COLUMNNAME of its own reads its value
                // from the source table's first row in detailsDo. Every other attribute reads from
                // the table of its CI type.
                if (srcFieldId != null && citypecolName == null) {
                    Row srcFieldRow = attrDO.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), srcFieldId, 0));
                    if (srcFieldRow != null) {
                        String tableName = (String) srcFieldRow.get("TABLENAME");
                        String colName = (String) srcFieldRow.get("COLUMNNAME");
                        // The key joins table and column, for example TABLENAME "CI" and
                        // COLUMNNAME "CINAME" give "CI_CINAME". A missing source field row gives
                        // "-1" instead.
                        sorcefieldIDVec.add(tableName + "_" + colName);
                        if (tableName != null && colName != null && !detailsDo.isEmpty() && detailsDo.containsTable(tableName)) {
                            Row srcRow = detailsDo.getFirstRow(tableName);
                            Object valueObj = srcRow.get(colName);
                            if (valueObj != null) {
                                if (dataType != null && dataType.equals("DateTime")) {
                                    // A stored date of zero or less counts as unset and becomes an
                                    // empty value.
                                    if (valueObj != null && (new Long(valueObj.toString())) <= 0) {
                                        valueObj = null;
                                    }
                                    if (valueObj != null) {
                                        defaultValueVec.add(DateTime.longdateToString(((Long) valueObj).longValue(), "yyyy-MM-dd"));
                                    } else {
                                        defaultValueVec.add("");
                                    }
                                } else if (unitsToDisplay != null) {
                                    if (valueObj != null) {
                                        String valueStr = "";
                                        // Only MB, GB, GHz and Mbps values are divided by OPERAND,
                                        // which must then be non-null. For example, 1536 with
                                        // operand 1024 gives 1.5, which passes through truncate
                                        // with 2, and " GB" is appended unless isFromEdit. Any
                                        // other unit yields an empty value. isFromEdit must be
                                        // non-null when this is reached, or unboxing throws.
                                        if ((unitsToDisplay.equals("MB") || unitsToDisplay.equals("GB") || unitsToDisplay.equals("GHz") || unitsToDisplay.equals("Mbps")) && valueObj != null) {
                                            Double valueD = new Double(valueObj.toString());
                                            valueD = valueD / (new Double(operand.toString()));
                                            valueStr = "" + ServiceDeskUtil.truncate(valueD + "", 2);
                                            if (!isFromEdit) {
                                                valueStr = valueStr + " " + unitsToDisplay;
                                            }
                                        }
                                        defaultValueVec.add(valueStr);
                                    } else {
                                        defaultValueVec.add("");
                                    }
                                } else if (tableName.equals("DepartmentDefinition")) {
                                    defaultValueVec.add(srcRow.get("DEPTID").toString());
                                } else if (tableName.equals("SoftwareInfo") && colName.equals("SOFTWAREID")) {
                                    logger.log(Level.FINE, " inside SWInfo: {0}", new Object[]{colName});
                                    Long swId = (Long) valueObj;
                                    Criteria swCr = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0);
                                    String swName = (String) DBUtilities.getInstance().getResultObject("SoftwareList", swCr, "SOFTWARENAME");
                                    defaultValueVec.add(swName);
                                    request.setAttribute("insSoftwareName", swName);
                                } else if (tableName.equals("SoftwareInfo") && colName.equals("WORKSTATIONID")) {
                                    Long wsId = (Long) valueObj;
                                    Criteria wsCr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
                                    String wsName = (String) DBUtilities.getInstance().getResultObject("SystemInfo", wsCr, "WORKSTATIONNAME");
                                    request.setAttribute("swInsWSName", wsName);
                                    defaultValueVec.add(wsId.toString());
                                } else {
                                    defaultValueVec.add(valueObj.toString());
                                }
                            } else {
                                defaultValueVec.add("");
                            }
                        } else {
                            defaultValueVec.add("");
                        }
                    } else {
                        sorcefieldIDVec.add("-1");
                        defaultValueVec.add("");
                    }
                } else {
                    logger.log(Level.FINE, "TableName : {0} , ColName : {1}", new Object[]{citypeTableName, citypecolName});
                    // Attachment attributes never get a stored value here. ISATTACHMENT must be
                    // non-null, or unboxing throws.
                    if (citypeTableName != null && !detailsDo.isEmpty() && detailsDo.containsTable(citypeTableName) && citypecolName != null && !(Boolean) row.get("ISATTACHMENT")) {
                        Row ciTypeAttrRow = detailsDo.getFirstRow(citypeTableName);
                        if (ciTypeAttrRow != null) {
                            logger.log(Level.FINE, "value : {0} ", new Object[]{ciTypeAttrRow.get(citypecolName)});
                            if (ciTypeAttrRow.get(citypecolName) != null) {
                                if (dataType != null && dataType.equals("DateTime")) {
                                    defaultValueVec.add(DateTime.longdateToString(((Long) ciTypeAttrRow.get(citypecolName)).longValue(), "yyyy-MM-dd"));
                                } else {
                                    defaultValueVec.add(ciTypeAttrRow.get(citypecolName).toString());
                                }
                            } else {
                                // DEFAULT_VALUE is used only when the CI's row exists but the
                                // column is null. When there is no row for the table, the value is
                                // empty instead.
                                if (row.get("DEFAULT_VALUE") != null) {
                                    defaultValueVec.add((String) row.get("DEFAULT_VALUE"));
                                } else {
                                    defaultValueVec.add("");
                                }
                            }
                        } else {
                            defaultValueVec.add("");
                        }
                    } else {
                        defaultValueVec.add("");
                    }
                    // String concatenation turns a null table or column into the text "null", for
                    // example "null_null".
                    sorcefieldIDVec.add(citypeTableName + "_" + citypecolName);
                }
            }

            // This pass and the next differ only in the comparator on SOURCEFIELDID against null.
            // Together they split the pick-list attributes into source-field lookups here and the
            // attribute's own PicklistValues rows below.
            Criteria pickCr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
            pickCr = pickCr.and(new Criteria(Column.getColumn("Attributes", "TYPEOFFIELD"), "pick-list", 0));
            Iterator itr = attrDO.getRows("Attributes", pickCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String attrName = (String) row.get("ATTRIBUTE");
                try {
                    attrName = bnd.getString(attrName);
                } catch (Exception ex) {
                    // fall back to the raw attribute name
                }
                Criteria sourceFieldCriteria = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), 0);
                Row srcRow = attrDO.getRow("SourceFields", sourceFieldCriteria);
                if (srcRow != null && srcRow.get("COMPONENTTYPEID") != null) {
                    // The component list is built from ComponentDefinition rows only when neither
                    // the request flag nor the CI type marks a server. Otherwise the full
                    // workstation/server component list is used.
                    if (!isServer && !getInstance().isServerForCIType(ciTypeId)) {
                        Iterator itr2 = attrDO.getRows("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), srcRow.get("COMPONENTTYPEID"), 0));
                        HashMap pickmap = new HashMap();
                        while (itr2.hasNext()) {
                            Row componentRow = (Row) itr2.next();
                            // Keys are COMPONENTID as text and values are COMPONENTNAME, so a
                            // repeated id keeps the last name.
                            pickmap.put(componentRow.get("COMPONENTID").toString(), (String) componentRow.get("COMPONENTNAME"));
                        }
                        // Pick lists are keyed by the localized attribute name, so two attributes
                        // with the same display name overwrite each other's list.
                        colNameVsPickListValues.put(attrName, ServiceDeskUtil.getInstance().getSortedHash(pickmap));
                    } else {
                        colNameVsPickListValues.put(attrName, AssetUtil.getInstance().getAllWSServerComponent());
                    }
                } else if (srcRow != null && srcRow.get("COMPONENTTYPEID") == null) {
                    String tabName = (String) srcRow.get("TABLENAME");
                    // Table names are compared ignoring case. A source table outside this list
                    // adds no pick list, and a null TABLENAME throws here.
                    if (tabName.equalsIgnoreCase("SDOrganization")) {
                        colNameVsPickListValues.put(attrName, getUserSitesWithRegion(loggedUserID));
                    } else if (tabName.equalsIgnoreCase("DepartmentDefinition")) {
                        colNameVsPickListValues.put(attrName, ServiceDeskUtil.getInstance().getSortedHash(AssetUtil.getInstance().getSiteDeptList(loggedUserID)));
                    } else if (tabName.equalsIgnoreCase("ImpactDefinition")) {
                        colNameVsPickListValues.put(attrName, ServiceDeskUtil.getInstance().getSortedHash(ServiceDeskUtil.getImpactHash()));
                    } else if (tabName.equalsIgnoreCase("RegionDefinition")) {
                        colNameVsPickListValues.put(attrName, ServiceDeskUtil.getInstance().getSortedHash(AssetUtil.getInstance().getUserRegions(loggedUserID)));
                    } else if (tabName.equalsIgnoreCase("AaaUser")) {
                        colNameVsPickListValues.put(attrName, ServiceDeskUtil.getInstance().getSortedHash(getSiteTechList(loggedUserID)));
                    }
                }
            }

            pickCr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0);
            pickCr = pickCr.and(new Criteria(Column.getColumn("Attributes", "TYPEOFFIELD"), "pick-list", 0));
            itr = attrDO.getRows("Attributes", pickCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String attrName = (String) row.get("ATTRIBUTE");
                try {
                    attrName = bnd.getString(attrName);
                } catch (Exception ex) {
                    // fall back to the raw attribute name
                }
                Iterator itr3 = attrDO.getRows("PicklistValues", new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), row.get("ATTRIBUTEID"), 0));
                HashMap pickMap = new HashMap();
                while (itr3.hasNext()) {
                    Row picklistRow = (Row) itr3.next();
                    // Each value is both key and label, so duplicate picklist values collapse into
                    // one entry.
                    pickMap.put((String) picklistRow.get("VALUE"), (String) picklistRow.get("VALUE"));
                }
                colNameVsPickListValues.put(attrName, ServiceDeskUtil.getInstance().getSortedHash(pickMap));
            }
        }
        Iterator indxItr = attrDO.getRows("CITypeAttribute");
        while (indxItr.hasNext()) {
            Row indxRow = (Row) indxItr.next();
            attIndxVec.add((Integer) indxRow.get("ATTRIBUTE_INDEX"));
        }
        Vector isDeletable = new Vector();
        Vector othersMapToSF = new Vector();
        // Slots 0 to 5, 7, 8 and 12 are parallel lists with exactly one entry per Attributes row.
        // Every branch of the loop above adds one value to each, so index i in any of them
        // describes the same attribute. Any new branch must keep that count, or every later index
        // shifts.
        attributes.add(nameVec); //pos 0
        attributes.add(typeVec); //pos 1
        attributes.add(fieldTypeVec); //pos 2
        attributes.add(sorcefieldIDVec); //pos 3
        attributes.add(operatorVec); //pos 4
        attributes.add(defaultValueVec); //pos 5
        attributes.add(colNameVsPickListValues); //pos 6
        attributes.add(isAttachment); //pos 7
        attributes.add(attIDVec); //pos 8
        // Unlike the other lists, this one is filled from the CITypeAttribute rows, not in the
        // attribute loop.
        attributes.add(attIndxVec); //pos 9
        // Slots 10 and 11 are added empty so that the title list stays at position 12.
        attributes.add(isDeletable); //pos 10
        attributes.add(othersMapToSF);//position 11
        attributes.add(titleValueVec);//pos12
        returnVec.add(attributes);
        // Attachments are looked up for ciId under "CMDB" whether or not a CI row was found.
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("CMDB", ciId);
        request.setAttribute("attDetails", attDetails);
        logger.log(Level.FINE, "Attributes Vec : {0}", new Object[]{returnVec});
        return returnVec;
    }

    /**
     * Picks the CI name, the site (if present) and the required columns
     * out of the submitted form names map
     * @param formNamesMap form names map
     * @param requiredColsVec required columns vector
     * @return map of the picked form names and their values
     * @throws Exception 
     */
    public HashMap getFormNameVsTableName(HashMap formNamesMap, Vector requiredColsVec) throws Exception {
        HashMap formNameVsDBColumns = new HashMap();
        // CI_CIName is always put, with a null value when the form lacks it.
        formNameVsDBColumns.put("CI_CIName", formNamesMap.get("CI_CIName"));
        if (formNamesMap.containsKey("ciSite")) {
            formNameVsDBColumns.put("ciSite", formNamesMap.get("ciSite"));
        }
        // Required columns missing from the form are left out, not set to null. A name listed
        // twice is simply put again.
        for (int i = 0; i < requiredColsVec.size(); i++) {
            String tempName = (String) requiredColsVec.get(i);
            if (formNamesMap.containsKey(tempName)) {
                formNameVsDBColumns.put(tempName, formNamesMap.get(tempName));
            }
        }
        return formNameVsDBColumns;
    }
}
