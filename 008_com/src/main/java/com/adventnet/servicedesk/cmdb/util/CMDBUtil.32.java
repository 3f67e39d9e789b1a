package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

    private static Logger logger;

    /**
     * Builds the CI detail view as five parallel vectors and stores them on the request along with
     * the fetched CI data and type id. Every attribute adds exactly one entry to the names,
     * values, instance flags and instance keys, so these four stay index-aligned.
     */
    public Vector setCIInfoDetails(Long cIID, HttpServletRequest request) throws Exception {
        DataObject ciInfo = null;
        boolean isSWIns = false;
        Long ciTypeid = getESMCITypeID(cIID);
        Long topMostParentCITypeId = getTopMostParentCITypeID(ciTypeid);
        SDResourceBundle bnd = new SDResourceBundle(request);
        if (MDHSettings.getInstance().isITHelpdesk()) {
            Long swInsCITypeId = getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
            Vector softwareCITypeIds = getChildCITypeIds(swInsCITypeId, null);
            // The CI counts as a software installation when its type is the Software type or any
            // of its child types. This is checked only in IT helpdesk mode.
            if (ciTypeid != null && (ciTypeid.toString().equals(swInsCITypeId.toString()) || softwareCITypeIds.contains(ciTypeid))) {
                isSWIns = true;
            }
        }
        Vector parentTypeIdVec = getParentCITypeIds(ciTypeid, null);
        DataObject ciTypeAttributesDo = getCITypeAttrDOFromCache(parentTypeIdVec);
        SelectQuery sq = getCIDetailsSelectQuery(cIID, ciTypeAttributesDo);
        ciInfo = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "ciInfo: {0}", ciInfo);
        request.setAttribute("ciDetailsDo", ciInfo);

        request.setAttribute("ciTypeId", ciTypeid);
        Vector details = new Vector();
        Vector nameVector = new Vector();
        Vector valueVector = new Vector();
        Vector attIndxVec = new Vector();
        Vector instanceAttrVec = new Vector();
        Vector instanceAttrPKVec = new Vector();
        if (ciTypeAttributesDo != null && !ciTypeAttributesDo.isEmpty()) {
            String citypeDefaultTableName = null;
            //loop through ATTRIBUTES table entries that have SOURCEFIELDID set and no COLUMNNAME
            Criteria c = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
            c = c.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 0));
            Iterator itr = ciTypeAttributesDo.getRows("Attributes", c);
            while (itr.hasNext()) {
                Row r1 = (Row) itr.next();

                String displayName = (String) r1.get("ATTRIBUTE");
                try {
                    // When no bundle entry exists, the raw attribute key is kept as the display
                    // name.
                    displayName = bnd.getString(displayName);
                } catch (Exception e) {
                }
                nameVector.add(displayName);
                instanceAttrVec.add(Boolean.valueOf(false));
                instanceAttrPKVec.add(null);
                String displayUnits = (String) r1.get("UNITSTODISPLAY");
                String operator = (String) r1.get("OPERATOR");
                String operand = (String) r1.get("OPERAND");

                /*
                 * The operator is not used here.
                 */
                Long srcFieldId = (Long) r1.get("SOURCEFIELDID");
                Criteria cr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), srcFieldId, 0);
                Row sourcefieldRow = ciTypeAttributesDo.getRow("SourceFields", cr);
                Integer dataTypeId = (Integer) r1.get("DATATYPEID");

                Criteria dataTypeCr = new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0);

                String dataType = (String) ciTypeAttributesDo.getValue("Datatype", "DATATYPE", dataTypeCr);

                String srcTableName = (String) sourcefieldRow.get("TABLENAME");
                String srcColumnName = (String) sourcefieldRow.get("COLUMNNAME");

                if (ciInfo.containsTable(srcTableName)) {
                    Row r = ciInfo.getFirstRow(srcTableName);
                    Object valueObj = r.get(srcColumnName);
                    // This default is shown when no branch below sets a value.
                    String valueStr = "-";
                    if (displayUnits != null) {
                        // Only the GB case tests valueObj for null. GHz and MB enter this branch
                        // regardless. Any units other than these three leave valueStr at "-".
                        if ((displayUnits.equals("GHz")) || (displayUnits.equals("MB")) || ((displayUnits.equals("GB")) && (valueObj != null))) {

                            // CAPACITY adds the column over every row of the source table, not
                            // just the first, and skips null or blank values. Example: rows of
                            // 1024 and 1024 with OPERAND 1024 give 2.0 before formatting.
                            if ("CAPACITY".equals(srcColumnName)) {
                                Double valueD = new Double(0);
                                Iterator tmpItr = ciInfo.getRows(srcTableName);
                                while (tmpItr.hasNext()) {
                                    Row tmpRow = (Row) tmpItr.next();
                                    valueObj = tmpRow.get(srcColumnName);
                                    if (valueObj != null && !valueObj.toString().trim().equals("")) {
                                        valueD = valueD + new Double(valueObj.toString());
                                    }
                                }
                                // OPERAND is read whenever UNITSTODISPLAY matches, so such
                                // attributes need a non-null operand.
                                valueD = valueD / new Double(operand.toString());
                                valueStr = "" + ServiceDeskUtil.truncate(valueD+"", 2) + " " + displayUnits;
                            } else {
                                Double valueD = new Double(valueObj.toString());
                                valueD = valueD / new Double(operand.toString());
                                valueStr = "" + ServiceDeskUtil.truncate(valueD+"", 2) + " " + displayUnits;
                            }
                        }
                    } else if ((dataType != null) && dataType.equals("DateTime")) {
                        // DateTime values are epoch Longs shown in the logged-in user's format,
                        // with "-" as the fallback.
                        valueStr = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getLoggedInUserID(request), (Long) valueObj, "-");
                    } else if ((dataType != null) && dataType.equals("Long") && valueObj != null) {
                        valueStr = valueObj + "";
                    } else if (isSWIns && srcColumnName.equals("SOFTWAREID")) {
                        Long swId = (Long) valueObj;
                        Criteria swCr = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0);
                        String swName = (String) DBUtilities.getInstance().getResultObject("SoftwareList", swCr, "SOFTWARENAME");
                        valueStr = swName;
                    } else if (isSWIns && srcColumnName.equals("WORKSTATIONID")) {
                        Long wsId = (Long) valueObj;
                        Criteria wsCr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
                        String wsName = (String) DBUtilities.getInstance().getResultObject("SystemInfo", wsCr, "WORKSTATIONNAME");
                        valueStr = wsName;
                    } else if (srcColumnName.equals("PROCESSORCOUNT")) {
                        // The processor count is the number of rows in the source table, not a
                        // stored column value.
                        valueStr = ciInfo.size(srcTableName) + "";
                    } else if (("NetworkInfo".equals(srcTableName)) && ("IPADDRESS".equals(srcColumnName)) && ((CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")).equals(topMostParentCITypeId)) || CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")).equals(topMostParentCITypeId))) {
                        valueStr = "";
                        if (ciInfo.containsTable("Resources")) {
                            Row resIpRow = ciInfo.getFirstRow("Resources");
                            Object ipAddString = resIpRow.get("IPADDRESSES");
                            if (ipAddString != null) {
                                String[] ipAddress = ((String) ipAddString).split(",");
                                for (int ipAddrIdx = 0; ipAddrIdx < ipAddress.length; ipAddrIdx++) {
                                    valueStr = valueStr + ipAddress[ipAddrIdx] + ", ";
                                }
                                if (!"".equals(valueStr)) {
                                    // This strips the trailing ", " left by the loop, so "a,b"
                                    // becomes "a, b". With no Resources row or no addresses, the
                                    // value stays empty rather than "-".
                                    valueStr = valueStr.substring(0, valueStr.length() - 2);
                                }
                            }
                        }
                    } else if (valueObj != null) {
                        valueStr = valueObj + "";
                    }

                    valueVector.add(valueStr);
                } else {
                    valueVector.add("-");
                }
            }

            // attributes with both a source field and a column name, read through an aliased table
            Criteria commonFieldsCri = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
            commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1));
            Iterator commonFieldsItr = ciTypeAttributesDo.getRows("Attributes", commonFieldsCri);
            while (commonFieldsItr.hasNext()) {
                Row r1 = (Row) commonFieldsItr.next();
                String displayName = (String) r1.get("ATTRIBUTE");
                // The business impact attribute is skipped before anything is added, so the
                // parallel vectors stay the same length. It is hidden only outside the asset build
                // and when CMDB is disabled.
                if (!ServiceDeskUtil.getInstance().isAssetBuild() && ((displayName).equalsIgnoreCase("ae.cmdb.base.businessimpact")) && (!isCMDBEnabled(request))) {
                    logger.log(Level.FINE, "As CMDB modues is not enabled, the Busines impact filed is not shown  ");
                    continue;
                }
                try {
                    displayName = bnd.getString(displayName);
                } catch (Exception e) {
                }
                nameVector.add(displayName);
                instanceAttrVec.add(Boolean.valueOf(false));
                instanceAttrPKVec.add(null);
                String columnName = (String) r1.get("COLUMNNAME");
                Long srcFieldId = (Long) r1.get("SOURCEFIELDID");
                Criteria cr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), srcFieldId, 0);
                Row sourcefieldRow = ciTypeAttributesDo.getRow("SourceFields", cr);

                String srcTableName = (String) sourcefieldRow.get("TABLENAME");
                String srcColumnName = (String) sourcefieldRow.get("COLUMNNAME");
                // These rows are read from ciInfo under an alias made of the source table and the
                // attribute column, joined by "_", such as "T_C". They are not read under the
                // plain table name.
                String tableAlias = srcTableName + "_" + columnName;

                if (ciInfo.containsTable(tableAlias)) {
                    Row r = ciInfo.getFirstRow(tableAlias);
                    Object valueObj = r.get(srcColumnName);
                    String valueStr = valueObj + "";
                    valueVector.add(valueStr);
                } else {
                    valueVector.add("-");
                }
            }

            // attributes stored in the CI type's own table, attachments excluded
            Criteria cr1 = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0);
            cr1 = cr1.and(new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"), Boolean.FALSE, 0));
            itr = ciTypeAttributesDo.getRows("Attributes", cr1);
            while (itr.hasNext()) {
                Row r1 = (Row) itr.next();
                // The value table is the one of the CI type that owns the attribute. If no
                // CITypeAttribute row matches, the name from the previous attribute is kept.
                Row ciTypeAttrRow = ciTypeAttributesDo.getRow("CITypeAttribute", new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"), (Long) r1.get("ATTRIBUTEID"), 0));
                if (ciTypeAttrRow != null) {
                    Long ciAttrTypeId = (Long) ciTypeAttrRow.get("CITYPEID");
                    Row ciTypeRow = ciTypeAttributesDo.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciAttrTypeId, 0));
                    citypeDefaultTableName = (String) ciTypeRow.get("TABLENAME");
                }
                String attributeName = (String) r1.get("ATTRIBUTE");
                try {
                    attributeName = bnd.getString(attributeName);
                } catch (Exception e) {
                }
                nameVector.add(attributeName);
                instanceAttrVec.add(Boolean.valueOf(false));
                instanceAttrPKVec.add(null);
                if (ciInfo.containsTable(citypeDefaultTableName)) {
                    Row r = ciInfo.getFirstRow(citypeDefaultTableName);
                    Integer dataTypeId = (Integer) r1.get("DATATYPEID");
                    cr1 = new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0);
                    String dataType = (String) ciTypeAttributesDo.getValue("Datatype", "DATATYPE", cr1);
                    if ((r != null) && (r.get((String) r1.get("COLUMNNAME")) != null)) {
                        logger.log(Level.FINE, "r1.get(ATTRIBUTES.COLUMNNAME): {0}", new Object[]{r1.get("COLUMNNAME")});
                        String attrColumnName = (String) r1.get("COLUMNNAME");
                        Object valueObj = r.get((String) r1.get("COLUMNNAME"));
                        // Free-memory columns are turned from a byte count into a display string
                        // before the data type decides the output.
                        if (((attrColumnName.equals("SYSTEMFREEMEMORY")) || (attrColumnName.equals("JAVAHEAPFREEMEMORY")) || (attrColumnName.equals("JAVAPOOLFREEMEMORY"))) && (valueObj != null)) {
                            AssetUtil.getInstance();
                            valueObj = AssetUtil.convertByteIntoDisplayString(new Long((valueObj.toString())));
                        }
                        if ((dataType != null) && dataType.equals("DateTime")) {
                            valueVector.add(ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getLoggedInUserID(request), (Long) valueObj, "-"));
                        } else if ((dataType != null) && dataType.equals("Long")) {
                            valueVector.add(((Long) valueObj) + "");
                        } else if ((dataType != null) && dataType.equals("Boolean")) {
                            // A null or non-"true" Boolean is shown as "false", never as "-".
                            if ((valueObj != null) && valueObj.toString().equals("true")) {
                                valueVector.add("true");
                            } else {
                                valueVector.add("false");
                            }
                        } else {
                            valueVector.add(((String) valueObj));
                        }
                    } else {
                        valueVector.add("-");
                    }
                } else {
                    valueVector.add("-");
                }
            }
        }
        // attIndxVec takes one entry per CITypeAttribute row. It does not line up with the name
        // and value vectors.
        Iterator indxItr = ciTypeAttributesDo.getRows("CITypeAttribute");
        while (indxItr.hasNext()) {
            Row indxRow = (Row) indxItr.next();
            attIndxVec.add(((Integer) indxRow.get("ATTRIBUTE_INDEX")));
        }

        // Per-instance attributes come after the type attributes. They are flagged true and carry
        // their primary key so callers can tell them apart.
        DataObject instanceDo = getInstanceAttributesDO(cIID);
        if (instanceDo != null && !instanceDo.isEmpty()) {
            Iterator instItr = instanceDo.getRows("InstanceAttributes");
            while (instItr.hasNext()) {
                Row instRow = (Row) instItr.next();
                String attributeName = (String) instRow.get("ATTRIBUTENAME");
                try {
                    attributeName = bnd.getString(attributeName);
                } catch (Exception e) {
                }
                String attributeValue = (String) instRow.get("ATTRIBUTEVALUE");
                Long primaryKeyId = (Long) instRow.get("PRIMARYKEYID");
                nameVector.add(attributeName);
                valueVector.add(attributeValue);
                instanceAttrVec.add(Boolean.valueOf(true));
                instanceAttrPKVec.add(primaryKeyId);
            }
        }

        // The description is always the last name/value pair when CI data was fetched.
        if (ciInfo != null) {
            nameVector.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.description"));
            instanceAttrVec.add(Boolean.valueOf(false));
            instanceAttrPKVec.add(null);
            if (ciInfo.getFirstValue("CI", "DESCRIPTION") != null) {
                valueVector.add(ciInfo.getFirstValue("CI", "DESCRIPTION").toString());
            } else {
                valueVector.add("-");
            }
        }

        // Callers read details by position: 0 names, 1 values, 2 attribute indexes, 3 instance
        // flags, 4 instance primary keys.
        details.add(nameVector);
        details.add(valueVector);
        details.add(attIndxVec);
        details.add(instanceAttrVec);
        details.add(instanceAttrPKVec);

        logger.log(Level.FINE, "details" + details);
        request.setAttribute("details", details);
        return details;
    }    

    public DataObject handleCITypeChange(Long ciidL, Long ciType, DataObject dObject) throws Exception {
        // Defaults to recording the type-change history.
        return handleCITypeChange(ciidL, ciType, dObject, false);
    }

    /**
     * Switches the CI to ciType and brings its per-type table rows in line with the new type
     * hierarchy. The CI row for ciidL must be in dObject, and both old and new type ids must be
     * non-null, since they are unboxed below.
     */
    public DataObject handleCITypeChange(Long ciidL, Long ciType, DataObject dObject, boolean invokedDuringScan) throws Exception {
        Row ciRow = new Row("CI");
        ciRow.set("CIID", ciidL);
        Row foundedCIRow = dObject.findRow(ciRow);
        Long oldTypeId = (Long) foundedCIRow.get("CITYPEID");
        if ((oldTypeId != null) && (ciType != null) && (!oldTypeId.equals(ciType))) {
            ArrayList array = new ArrayList();
            array.add(getCITypeName(ciType));
            array.add(getCITypeName(oldTypeId));
            // No history entry is written when the change comes from a scan. The new type name
            // goes first, then the old.
            if (!invokedDuringScan) {
                CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciidL, "Resources", 2, null, array, null);
            }
        }
        foundedCIRow.set("CITYPEID", new Long((ciType).longValue()));
        dObject.updateRow(foundedCIRow);

        DataObject parentCITypesDO = getParentCITypesDO(new Long((ciType).longValue()), null);
        DataObject oldParentCITypesDO = getParentCITypesDO(new Long((oldTypeId).longValue()), null);
        logger.log(Level.FINE, " oldParentCITypesDO : {0}", new Object[]{oldParentCITypesDO});
        logger.log(Level.FINE, " parentCITypesDO : {0}", new Object[]{parentCITypesDO});

        // Tables in the old hierarchy but not the new one are deleted from the database at once,
        // not through dObject. Only the first row for each table is then removed from dObject.
        Iterator ciTypesRows = oldParentCITypesDO.getRows("CIType");
        while (ciTypesRows.hasNext()) {
            Row ciTypeRow = (Row) ciTypesRows.next();
            String tableName = (String) ciTypeRow.get("TABLENAME");
            Row findedRow = parentCITypesDO.findRow(ciTypeRow);
            logger.log(Level.FINE, " Row deleted find : {0}", new Object[]{findedRow});
            if (findedRow == null) { // Means the row is deleted
                logger.log(Level.FINE, " Row deleted from  tableName : {0}", new Object[]{tableName});
                Criteria deleteCrt = new Criteria(Column.getColumn(tableName, "CIID"), ciidL, 0);
                ResourcesUtil.getInstance().delete(deleteCrt);
                if (dObject.containsTable(tableName)) {
                    Row ciDataRow = dObject.getFirstRow(tableName);
                    if (ciDataRow != null) {
                        dObject.deleteRow(ciDataRow);
                    }
                }
            }
        }

        // Tables that only the new hierarchy has get an empty row holding just the CIID. These
        // rows exist only in dObject until the caller persists it.
        ciTypesRows = parentCITypesDO.getRows("CIType");
        while (ciTypesRows.hasNext()) {
            Row ciTypeRow = (Row) ciTypesRows.next();
            String tableName = (String) ciTypeRow.get("TABLENAME");
            Row findedRow = oldParentCITypesDO.findRow(ciTypeRow);
            logger.log(Level.FINE, " Row added find : {0}", new Object[]{findedRow});
            if (findedRow == null) { // Means its new row found for CI
                logger.log(Level.FINE, " Row added for  tableName : {0}", new Object[]{tableName});
                Row newTableRow = new Row(tableName);
                newTableRow.set("CIID", ciRow.get("CIID"));
                dObject.addRow(newTableRow);
            }
        }
        return dObject;
    }

    /**
     * Returns null when no queue matches groupId or the queue has no CI.
     */
    public Long getCIIDForSupportGroup(Long groupId) throws Exception {
        Long cIId = null;
        Criteria c = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
        DataObject dO = DataAccessUtil.getInstance().get("QueueDefinition", c);
        if (dO.containsTable("QueueDefinition")) {
            Row r1 = dO.getFirstRow("QueueDefinition");
            cIId = (Long) r1.get("CIID");
            logger.log(Level.FINE, "cIId+" + cIId);
            return cIId;
        }
        return cIId;

    }

    /**
     * Writes the CI fields from request attributes as XML elements, then one CI_<id> element per
     * property. The request must carry CIInfoProp.
     */
    public void addCIAttributeValuesToResponseXML(PrintWriter pout, HttpServletRequest request) throws Exception {

        pout.print("<ciId>" + encodeXMLValue(request.getAttribute("ciId")) + "</ciId>");
        pout.print("<ciName>" + encodeXMLValue(request.getAttribute("ciName")) + "</ciName>");
        pout.print("<ciVersion>" + encodeXMLValue(request.getAttribute("ciVersion")) + "</ciVersion>");
        pout.print("<ciCreatedDate>" + encodeXMLValue(request.getAttribute("ciCreatedDate")) + "</ciCreatedDate>");
        pout.print("<ciLabel>" + encodeXMLValue(request.getAttribute("ciLabel")) + "</ciLabel>");
        pout.print("<ciLastModified>" + encodeXMLValue(request.getAttribute("ciLastModified")) + "</ciLastModified>");
        pout.print("<ciLifeCycle>" + encodeXMLValue(request.getAttribute("ciLifeCycle")) + "</ciLifeCycle>");
        pout.print("<ciDescription>" + encodeXMLValue(request.getAttribute("ciDescription")) + "</ciDescription>");
        pout.print("<ciSite>" + encodeXMLValue(request.getAttribute("ciSite")) + "</ciSite>");
        pout.print("<ciTypeId>" + XSSEncoder.getInstance().encodeXML((String) request.getAttribute("ciTypeId")) + "</ciTypeId>");

        pout.print("<CIInfoProp>");

        // Each CIInfoProp entry is a vector of vectors. Index 0 holds names, 3 the ids used in the
        // tag names, and 5 the values written, all of equal length.
        Vector ciInfoPropMain = (Vector) request.getAttribute("CIInfoProp");
        for (int index = 0; index < ciInfoPropMain.size(); index++) {
            Vector ciInfoProp = (Vector) ciInfoPropMain.get(index);
            Vector nameVec = (Vector) ciInfoProp.get(0);
            Vector defValueVec = (Vector) ciInfoProp.get(5);
            Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
            int vecSize = nameVec.size();
            for (int i = 0; i < vecSize; i++) {
                String name = (String) nameVec.get(i);
                String defaultValue = (String) defValueVec.get(i);
                String id = (String) srcMapIdVec.get(i);
                pout.print("<CI_" + (id) + ">" + encodeXMLValue(defaultValue) + "</CI_" + (id) + ">");
            }
        }
        pout.print("</CIInfoProp>");
    }

    /**
     * String.valueOf turns a missing attribute into the text "null" before encoding.
     */
    private static String encodeXMLValue(Object value) {
        return XSSEncoder.getInstance().encodeXML(String.valueOf(value));
    }

    public ArrayList getAllCITypeAsTree() throws Exception {
        return getAllCITypeAsTree(null);
    }

    /**
     * Starts from the types at CHILDLEVEL 1 in CITypeHierarchy and adds each to the list before
     * its descendants, which are collected from level 2 down.
     */
    public ArrayList getAllCITypeAsTree(Criteria criteria) throws Exception {
        ArrayList list = new ArrayList();
        DataObject allCITypesDO = getAllCITypes();
        String[] base = {"TYPEID"};
        Join ciTypeJoin = new Join("CIType", "CITypeHierarchy", base, base, 2);
        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"), Long.valueOf(1L), 0);
        Iterator ciTypeRows = allCITypesDO.getRows("CIType", cr, ciTypeJoin);
        while (ciTypeRows.hasNext()) {
            Row ciTypeRow = (Row) ciTypeRows.next();
            Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
            String ciTypeName = (String) ciTypeRow.get("TYPENAME");
            CommonListForm clf1 = new CommonListForm();
            clf1.setId(ciTypeId.toString());
            clf1.setName(ciTypeName);
            list.add(clf1);
            getHierarchyCITypeIds(allCITypesDO, list, ciTypeId, 2L);
        }
        return list;
    }
}
