package com.calvodex.servicedesk.api.cmdb.ci;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CIExecutor {

    private static Logger logger = Logger.getLogger(CIExecutor.class.getName());


    private String emptyValue = "(empty)";
    private Long technicianId = -1L;

    private Locale locale = null;
    private APIResourceBundle bnd = null;

    /**
     * If the locale lookup throws, bnd stays null and every later message lookup in this instance
     * fails.
     */
    public CIExecutor(Long technicianId) {
        this.technicianId = technicianId;
        try {
            locale = ResourcesUtil.getInstance().getLocale(technicianId);
            bnd = new APIResourceBundle(locale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCount() throws SDPAPIException {
        return getCount(null);
    }

    public String deleteCI(Document inputXML) throws SDPAPIException {
        try {
            String ciType = null;
                // The first child of citype may be whitespace text with no child of its own, so
                // the second child is tried next. Any failure while reading leaves ciType null,
                // which is reported as a missing type name.
                if (inputXML.getElementsByTagName("citype").item(0) != null) {
                    try {
                        if (inputXML.getElementsByTagName("citype").item(0).getChildNodes().item(0).getFirstChild() != null) {
                            ciType = (String) inputXML.getElementsByTagName("citype").item(0).getChildNodes().item(0).getFirstChild().getNodeValue();
                        } else if (inputXML.getElementsByTagName("citype").item(0).getChildNodes().item(1).getFirstChild() != null) {
                            ciType = (String) inputXML.getElementsByTagName("citype").item(0).getChildNodes().item(1).getFirstChild().getNodeValue();
                        }
                        if (ciType != null) {
                            ciType = ciType.trim();
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        ciType = null;
                    }
                }

                if (ciType == null) {
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.name.notfound"), 3021);
                }
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            if (ciTypeId == null) {
                Object[] param = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", param), 3021);
            }

            String otherMapto = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeId);
            // The user CI type is refused whether it appears under its edited name or is mapped to
            // User. Unlike the String overload, this does not depend on an MDH setup.
            if (CMDBUtil.getInstance().getEditedCIType("User").equals(ciType) || ((otherMapto != null) && "User".equals(otherMapto))) {
                Object param[] = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.cmdb.api.delete.user.mdhh.error", param), 3021);
            }

            // This map is only passed to getSelectQuery. Its value is never read in this method.
            HashMap updateColumnList = new LinkedHashMap();
            updateColumnList.put(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName"), "TEMP_VALUE");

            SelectQuery sql = getSelectQuery(ciType, inputXML, updateColumnList);

            // All select columns are gathered first and removed in a second pass, so nothing is
            // removed while getSelectColumns() is being iterated. Columns sharing an alias keep
            // only the last one in this map.
            HashMap columnDetails = new LinkedHashMap();
            for (Object column : sql.getSelectColumns()) {
                Column colDef = (Column) column;
                columnDetails.put(colDef.getColumnAlias(), colDef);
            }

            Iterator it = columnDetails.keySet().iterator();
            while (it.hasNext()) {
                sql.removeSelectColumn((Column) columnDetails.get(it.next()));
            }

            // The query keeps only its joins and criteria. Any grouping is dropped so that plain
            // CIID and CINAME rows come back.
            if (sql.getGroupByClause() != null) {
                sql.setGroupByClause(null);
            }

            sql.addSelectColumn(Column.getColumn("ci", "CIID"));
            sql.addSelectColumn(Column.getColumn("ci", "CINAME"));

            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            // A query that matches no CI is an error, not a zero-count success.
            if (!dObj.containsTable("ci")) {
                throw new SDPAPIException(3018);
            }
            Row row = null;
            HashMap updatedRecords = new LinkedHashMap();
            String ciName = null;
            // Each CI is checked just before it is deleted. A denial part-way through throws after
            // the earlier rows in the loop have already been deleted.
            for (Iterator it1 = dObj.getRows("ci"); it1.hasNext();) {
                row = (Row) it1.next();
                ciName = (String) row.get("CINAME");
                if (!isUserCanDeleteCI(ciName, ciType)) {
                    throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.access.denied"), 3015);
                }

                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), row.getLong("CIID"))) {
                        throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.access.denied"), 3015);
                    }
                }

                CMDBUtil.getInstance().deleteCI(ciName);
                // Keyed by CIID in insertion order, so the response lists CIs in the order the
                // query returned them.
                updatedRecords.put(row.get("CIID"), ciName);
            }

            // The request document is reused as the response. The citype element is removed before
            // the result tags are added.
            Element apitag = ((Element) inputXML.getElementsByTagName("API").item(0));
            apitag.removeChild((Element) inputXML.getElementsByTagName("citype").item(0));

            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
            SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.common.deletedsuccessfully"), locale, technicianId);

            Element detailsTag = inputXML.createElement("Details");
            apitag.appendChild(detailsTag);

            Element recordsTag = inputXML.createElement("records");
            recordsTag.setAttribute("deleted", updatedRecords.size() + "");

            Long ciId = null;

            for (Iterator it2 = updatedRecords.keySet().iterator(); it2.hasNext();) {
                ciId = (Long) it2.next();

                Element ciElement = inputXML.createElement("ci");
                ciElement.setAttribute("id", ciId.toString());
                ciElement.appendChild(inputXML.createTextNode(updatedRecords.get(ciId).toString()));

                recordsTag.appendChild(ciElement);
            }
            detailsTag.appendChild(recordsTag);
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            // appendChild moves a node that already has a parent, so Details ends up under
            // operation and no longer under API.
            operationTag.appendChild(detailsTag);
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }

    public String deleteCI(String ciName) throws SDPAPIException {
        try {
            // A bare name with no colon cannot be resolved to a type and is refused.
            if (ciName.indexOf(":") < 0) {
                logger.log(Level.INFO, "Cannot delete the CI without CIType, please specify CIType as CIType:CIName");
                throw new SDPAPIException(bnd.getString("sdp.admin.api.ci.cannot.delete"), 3013);
            }

            // The type is everything before the last colon and the name everything after it, so
            // "A:B:C" gives type "A:B" and name "C". A name can therefore never contain a colon.
            String ciType = ciName.substring(0, ciName.lastIndexOf(":"));
            Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciType);

            if (ciTypeID == null) {
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.invalidcitype"), 3026);
            }

            // CI types mapped to users are refused here; those mapped to departments only in MDH setups.
            String otherMapto = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID);
            if ("User".equals(otherMapto)) {
                throw new SDPAPIException("User CMDB APIs are not supported in this format for ESM builds that have portals. "
                        + "Please use the V3 format.", 3016);
            } else if ("Department".equals(otherMapto)) {
                if (MDHSettings.getInstance().isMDHSetup()) {
                    throw new SDPAPIException("User/Department CIs cannot be deleted in ESM builds that have multiple portals via the API", 3016);
                }
            }

            ciName = ciName.substring(ciName.lastIndexOf(":") + 1, ciName.length());
            // The plain or edited User type is blocked only in MDH setups. Outside them, the
            // checks below still apply.
            if (("User".equals(ciType) || CMDBUtil.getInstance().getEditedCIType("User").equals(ciType))
                    && MDHSettings.getInstance().isMDHSetup()) {
                Object param[] = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.cmdb.api.delete.user.mdhh.error", param), 3015);
            }

            if (!isUserCanDeleteCI(ciName, ciType)) {
                throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.access.denied"), 3015);
            }

            Long siteID = AssetUtil.getInstance().getSiteId(ciName);            
            siteID = CMDBUtil.getInstance().getSiteIdforCI(ciName, ciTypeID);
            
            if (siteID != null) {
                if (!ServiceDeskUtil.getInstance().isUserCanAccessSite(siteID)) {
                    Object[] param = new Object[1];
                    param[0] = ServiceDeskUtil.getInstance().getSiteName(siteID);
                    throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.no.permission", param), 3015);
                }
            }
            /*
             * A CI in a site can be deleted only by a user with access to that site.
             * A CI with no site needs the "Resources not in any site" or the SDAdmin role,
             * except in asset builds.
             */
            else if (siteID == null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && !ServiceDeskUtil.getInstance().isAssetBuild() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianId)) {
                throw new SDPAPIException("User does not have requisite permission to delete CI.", 3015);
            }

            // Deletion goes by type and name together, and the count returned is reported as is.
            int deletedRecords = CMDBUtil.getInstance().deleteCI(ciType, ciName);

            Document doc = SDPAPIXMLUtil.getInstance().getDeleteResponseAsXML(deletedRecords, locale, technicianId);
            return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
    }

    public String getCount(String ciType) throws SDPAPIException {
        try {
            // A null type counts from "ae.cmdb".
            if (ciType == null) {
                ciType = "ae.cmdb";
            }
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
            String ciTypeId[] = {"CITYPEID"};
            String typeId[] = {"TYPEID"};
            Join type = new Join("CI", "CIType", ciTypeId, typeId, 1);
            sql.addJoin(type);

            Column countCol = Column.getColumn("CI", "CIID").count();
            countCol.setColumnAlias(bnd.getString("sdp.reports.customReport.reportcount"));
            countCol.setColumnName("CIID");
            sql.addSelectColumn(countCol);

            Long tmpCITypeId = CMDBUtil.getInstance().getCITypeId(ciType);

            // An unknown type adds no type criteria, so every CI the joins and helpdesk criteria
            // allow is counted.
            if (tmpCITypeId != null) {
                Vector childVec = CMDBUtil.getInstance().getChildCITypeIds(tmpCITypeId, null);
                // The count is limited to the type ids returned by getChildCITypeIds for this
                // type.
                sql.setCriteria(new Criteria(Column.getColumn("CIType", "TYPEID"), childVec.toArray(), 8));
            }

            // In MDH setups the count is further limited by the helpdesk criteria.
            if (MDHSettings.getInstance().isMDHSetup()) {
                MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            }

            ArrayList columnType = new ArrayList(1);
            columnType.add(1L);

            Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, null, locale, columnType, technicianId);
            return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
    }

    public String update(Document inputXML) throws SDPAPIException {
        try {
            // Validation runs before any lookup. Its non-API failures are reported as 3001.
            xmlValidation(inputXML);
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception e) {

            throw new SDPAPIException(e.getMessage(), 3001);
        }

        try {
            String ciType = null;

            if (inputXML.getElementsByTagName("citype").item(0) != null) {
                try {
                    NodeList ciTypeTags = inputXML.getElementsByTagName("citype").item(0).getChildNodes();
                    int length = ciTypeTags.getLength();
                    // Whitespace text nodes are skipped. The first child element named "name"
                    // supplies the type, and any failure while reading leaves ciType null.
                    for (int i = 0; i < length; i++) {
                        if (!(ciTypeTags.item(i).getNodeName().equals("#text"))) {
                            if ("name".equals(ciTypeTags.item(i).getNodeName())) {
                                ciType = (String) ciTypeTags.item(i).getFirstChild().getNodeValue();
                                ciType = ciType.trim();
                                break;
                            }
                        }
                    }
                } catch (Exception exp) {
                    ciType = null;
                }
            }

            if (ciType == null) {
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.name.notfound"), 3021);
            }

            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            if (ciTypeId == null) {
                Object[] param = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", param), 3021);
            }

            ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getUpdateRecord(inputXML, bnd);
            DataObject dObj = null;
            Row ciRow = null;
            HashMap updatedRecords = new LinkedHashMap();
            // Each record is updated on its own. Only rows present in the CI table of each result
            // are counted as updated.
            for (XmlRecordDetails record : records) {
                dObj = updateCI(record, inputXML, ciType, ciTypeId);
                if (dObj.containsTable("CI")) {
                    for (Iterator it = dObj.getRows("CI"); it.hasNext();) {
                        ciRow = (Row) it.next();
                        updatedRecords.put(ciRow.get("CIID"), ciRow.get("CINAME"));
                    }
                }
            }

            // If no record changed a CI, the whole call is an error, even when some records were
            // processed.
            if (updatedRecords.size() <= 0) {
                throw new SDPAPIException(3019);
            }

            Element apitag = ((Element) inputXML.getElementsByTagName("API").item(0));
            apitag.removeChild((Element) inputXML.getElementsByTagName("citype").item(0));

            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
            SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.common.updatedsuccessfully"), locale, technicianId);

            Element detailsTag = inputXML.createElement("Details");
            apitag.appendChild(detailsTag);

            Element recordsTag = inputXML.createElement("records");
            // The count is of distinct CIIDs, so a CI touched by two records is listed once with
            // its last name.
            recordsTag.setAttribute("updated", updatedRecords.size() + "");

            Long ciId = null;

            for (Iterator it = updatedRecords.keySet().iterator(); it.hasNext();) {
                ciId = (Long) it.next();

                Element ciElement = inputXML.createElement("ci");
                ciElement.setAttribute("id", ciId.toString());
                ciElement.appendChild(inputXML.createTextNode(updatedRecords.get(ciId).toString()));

                recordsTag.appendChild(ciElement);
            }
            detailsTag.appendChild(recordsTag);
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }
}
