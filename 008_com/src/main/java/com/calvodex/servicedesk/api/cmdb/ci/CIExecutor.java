/*
 * Serves the XML form of the CMDB API for configuration items (CIs): adding, updating, deleting,
 * counting and reading them, with each public method returning the response document as a string.
 * A request Document is parsed into XmlRecordDetails, whose main map is keyed by localized labels
 * from bnd and whose sub-records are lists of Properties. Add and update turn those entries into a
 * typed form (workstation, asset, department, service, queue, software or generic CI) and pass it
 * to CMDBUtil. Update first finds the target CIs through getSelectQuery, then reloads each CI's
 * stored details so that request values override them and stored values fill the gaps. Locale,
 * resource bundle and technician ID are fixed per instance by the constructor, and write responses
 * are built by editing the request Document in place.
 */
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
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import java.util.List;
import java.util.Map;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import java.util.Properties;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlCriteria;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Hashtable;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CIExecutor {

    private static Logger logger = Logger.getLogger(CIExecutor.class.getName());


    /**
     * Marker a client sends to clear a field. The form-filling code compares values against it and
     * writes "" or null instead of the marker. getCIDetailsSelectQuery lets it through when a
     * lookup finds no match. Most comparisons use case-sensitive equals; a few use
     * equalsIgnoreCase.
     */
    private String emptyValue = "(empty)";
    /**
     * ID of the acting technician. It starts at -1, is replaced in the constructor, and is then
     * used for the locale, role checks (SDAdmin, restricted "Assets" access), success messages and
     * the CI "added by" field.
     */
    private Long technicianId = -1L;

    /**
     * Locale and bundle stay null when the constructor's lookup throws, because that exception is
     * only printed. Every label key used in this class is resolved through bnd, so both map keys
     * and messages depend on that lookup.
     */
    private Locale locale = null;
    private APIResourceBundle bnd = null;

    /**
     * Resolves the technician's locale and builds the API resource bundle for it. Failures are
     * printed and swallowed, so construction never throws.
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

    /**
     * Counts CIs of every type: inside getCount(String) the null type becomes "ae.cmdb".
     */
    public String getCount() throws SDPAPIException {
        return getCount(null);
    }

    /**
     * Deletes every CI of the named type that matches the request's criteria, checking delete
     * rights per CI. Returns the request Document rewritten into a response that lists the deleted
     * CI IDs and names.
     */
    public String deleteCI(Document inputXML) throws SDPAPIException {
        try {
            String ciType = null;
                // Takes the first <citype> element and reads the text of its first child node.
                // When that child has no child of its own, such as the whitespace text before
                // <name>, the second child is read instead. Example: <citype>, a newline, then
                // <name>Server</name> gives item(0) = whitespace text with no child and item(1) =
                // <name>, so ciType = "Server".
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
                        // Any failure while walking the nodes, such as a missing second child, is
                        // printed and leaves ciType null. The next check turns that into the
                        // name-not-found error.
                        exp.printStackTrace();
                        ciType = null;
                    }
                }

                if (ciType == null) {
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.name.notfound"), 3021);
                }
            // Resolves the type name to its ID. An unknown name yields null, which becomes the
            // unknown-type error carrying the name.
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            if (ciTypeId == null) {
                Object[] param = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", param), 3021);
            }

            // Types mapped to users are refused. A type is recognized either by the edited display
            // name of the "User" type or by an OTHERMAPTO of "User".
            String otherMapto = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeId);
            if (CMDBUtil.getInstance().getEditedCIType("User").equals(ciType) || ((otherMapto != null) && "User".equals(otherMapto))) {
                Object param[] = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.cmdb.api.delete.user.mdhh.error", param), 3021);
            }

            // Only the keys of this map matter. getSelectQuery passes them to the report designer
            // as display columns, so a single CI-name column is enough for a valid query.
            // "TEMP_VALUE" is never read.
            HashMap updateColumnList = new LinkedHashMap();
            updateColumnList.put(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName"), "TEMP_VALUE");

            // Builds the designer query for the type using the request's criteria; the rows it
            // matches are the CIs to delete.
            SelectQuery sql = getSelectQuery(ciType, inputXML, updateColumnList);

            // Select columns are first copied into a map and then removed one by one, so the
            // query's column list is not changed while it is being iterated.
            HashMap columnDetails = new LinkedHashMap();
            for (Object column : sql.getSelectColumns()) {
                Column colDef = (Column) column;
                columnDetails.put(colDef.getColumnAlias(), colDef);
            }

            Iterator it = columnDetails.keySet().iterator();
            while (it.hasNext()) {
                sql.removeSelectColumn((Column) columnDetails.get(it.next()));
            }

            // Grouping from the designer is dropped because only CIID and CINAME of the table
            // alias "ci" are selected below, giving one row per CI.
            if (sql.getGroupByClause() != null) {
                sql.setGroupByClause(null);
            }

            // These columns, and getRows("ci") below, depend on the designer query joining CI
            // under the alias "ci".
            sql.addSelectColumn(Column.getColumn("ci", "CIID"));
            sql.addSelectColumn(Column.getColumn("ci", "CINAME"));

            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            // When no CI matches at all, the call fails with 3018 before anything is deleted.
            if (!dObj.containsTable("ci")) {
                throw new SDPAPIException(3018);
            }
            Row row = null;
            HashMap updatedRecords = new LinkedHashMap();
            String ciName = null;
            // Rights are checked per row inside the loop. When a later row is refused, rows
            // earlier in the iteration have already been passed to CMDBUtil.deleteCI.
            for (Iterator it1 = dObj.getRows("ci"); it1.hasNext();) {
                row = (Row) it1.next();
                ciName = (String) row.get("CINAME");
                if (!isUserCanDeleteCI(ciName, ciType)) {
                    throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.access.denied"), 3015);
                }

                // Under restricted access the user must also be allowed on this particular CI ID,
                // in addition to the role check above.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    if (!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), row.getLong("CIID"))) {
                        throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.access.denied"), 3015);
                    }
                }

                // Deletion is by CI name only; the type is not passed along.
                CMDBUtil.getInstance().deleteCI(ciName);
                // Keyed by CIID in a LinkedHashMap, so the response lists CIs in query order and a
                // CI returned twice appears once.
                updatedRecords.put(row.get("CIID"), ciName);
            }

            // The request's <citype> element is removed so that the response carries only status
            // and details.
            Element apitag = ((Element) inputXML.getElementsByTagName("API").item(0));
            apitag.removeChild((Element) inputXML.getElementsByTagName("citype").item(0));

            // Refreshes the response tag data with the API version from the first APISettings row,
            // then writes the localized success message.
            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
            SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.common.deletedsuccessfully"), locale, technicianId);

            // The Details element is first appended under API and later appended to <operation>. A
            // DOM node has only one parent, so the second appendChild moves it and it ends up
            // under <operation> only.
            Element detailsTag = inputXML.createElement("Details");
            apitag.appendChild(detailsTag);

            Element recordsTag = inputXML.createElement("records");
            // The deleted attribute is the number of distinct CI IDs. Example: three matching rows
            // with distinct IDs give deleted="3".
            recordsTag.setAttribute("deleted", updatedRecords.size() + "");

            Long ciId = null;

            for (Iterator it2 = updatedRecords.keySet().iterator(); it2.hasNext();) {
                ciId = (Long) it2.next();

                // One <ci id="..."> element per deleted CI, with the CI name as its text.
                Element ciElement = inputXML.createElement("ci");
                ciElement.setAttribute("id", ciId.toString());
                ciElement.appendChild(inputXML.createTextNode(updatedRecords.get(ciId).toString()));

                recordsTag.appendChild(ciElement);
            }
            detailsTag.appendChild(recordsTag);
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
        } catch (SDPAPIException sdpex) {
            // Errors already in API form pass through unchanged. Any other exception is printed
            // and wrapped with its message and code 3001.
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
        // The response is the request Document serialized after the edits above.
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }

    /**
     * Deletes one CI named as "Type:Name" and returns the delete response built from the count
     * that CMDBUtil reports.
     */
    public String deleteCI(String ciName) throws SDPAPIException {
        try {
            // A value without a colon cannot name a type, so it is refused with 3013 before any
            // lookup.
            if (ciName.indexOf(":") < 0) {
                logger.log(Level.INFO, "Cannot delete the CI without CIType, please specify CIType as CIType:CIName");
                throw new SDPAPIException(bnd.getString("sdp.admin.api.ci.cannot.delete"), 3013);
            }

            // The split uses the last colon, so a type may contain colons but a name may not.
            // Example: "Rack:Row:R1" gives type "Rack:Row" and name "R1".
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

            // Keeps everything after the last colon as the CI name.
            ciName = ciName.substring(ciName.lastIndexOf(":") + 1, ciName.length());
            // The built-in "User" type, or its edited display name, is refused in MDH setups with
            // 3015. This is separate from the OTHERMAPTO check above.
            if (("User".equals(ciType) || CMDBUtil.getInstance().getEditedCIType("User").equals(ciType))
                    && MDHSettings.getInstance().isMDHSetup()) {
                Object param[] = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.cmdb.api.delete.user.mdhh.error", param), 3015);
            }

            // Role check based on the type's category; see isUserCanDeleteCI.
            if (!isUserCanDeleteCI(ciName, ciType)) {
                throw new SDPAPIException(bnd.getString("sdp.api.delete.ci.access.denied"), 3015);
            }

            Long siteID = AssetUtil.getInstance().getSiteId(ciName);            
            // Site of the CI, looked up by name within its type ID. A null site sends the request
            // to the no-site role check below.
            siteID = CMDBUtil.getInstance().getSiteIdforCI(ciName, ciTypeID);
            
            if (siteID != null) {
                // The error message names the site by its display name, looked up from the ID.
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

            // The count returned by CMDBUtil is passed unchanged to getDeleteResponseAsXML.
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

    /**
     * Counts CIs of the given type and its child types and returns the result as an XML document
     * string. With a null type, the name "ae.cmdb" is used.
     */
    public String getCount(String ciType) throws SDPAPIException {
        try {
            if (ciType == null) {
                ciType = "ae.cmdb";
            }
            // CI is joined to CIType on CITYPEID = TYPEID so that the type filter below can be
            // placed on CIType.TYPEID.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
            String ciTypeId[] = {"CITYPEID"};
            String typeId[] = {"TYPEID"};
            Join type = new Join("CI", "CIType", ciTypeId, typeId, 1);
            sql.addJoin(type);

            // Aggregate over CI.CIID. Its alias is the localized report-count heading, while the
            // column name stays CIID.
            Column countCol = Column.getColumn("CI", "CIID").count();
            countCol.setColumnAlias(bnd.getString("sdp.reports.customReport.reportcount"));
            countCol.setColumnName("CIID");
            sql.addSelectColumn(countCol);

            // A name that does not resolve adds no type criteria, so the count then spans every CI
            // the query can reach.
            Long tmpCITypeId = CMDBUtil.getInstance().getCITypeId(ciType);

            if (tmpCITypeId != null) {
                // The values for the type filter come from getChildCITypeIds for the resolved
                // type.
                Vector childVec = CMDBUtil.getInstance().getChildCITypeIds(tmpCITypeId, null);
                sql.setCriteria(new Criteria(Column.getColumn("CIType", "TYPEID"), childVec.toArray(), 8));
            }

            // In MDH setups the helpdesk criteria are added to the query after the type criteria.
            if (MDHSettings.getInstance().isMDHSetup()) {
                MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            }

            // One column-type entry for the single count column, passed to getResultAsXMLDocument.
            ArrayList columnType = new ArrayList(1);
            columnType.add(1L);

            Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, null, locale, columnType, technicianId);
            return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
    }

    /**
     * Updates every CI of the named type that matches the request's criteria with the values from
     * the request's records. Returns the request rewritten as a response that lists each updated
     * CI.
     */
    public String update(Document inputXML) throws SDPAPIException {
        try {
            // The XML must carry exactly one <newvalue>. Errors from that check pass through; any
            // other failure during validation becomes 3001 without a printed stack trace.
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
                    // Child nodes are scanned for the first element named "name", skipping text
                    // nodes; that element's trimmed text is the type. Any exception, such as an
                    // empty <name/> with no child, leaves ciType null.
                    NodeList ciTypeTags = inputXML.getElementsByTagName("citype").item(0).getChildNodes();
                    int length = ciTypeTags.getLength();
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

            // Unknown type names fail with the unknown-type error, which names the type.
            Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            if (ciTypeId == null) {
                Object[] param = new Object[1];
                param[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", param), 3021);
            }

            // Yields one XmlRecordDetails per record in the request. Each record may match several
            // CIs, and updateCI updates all of them.
            ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getUpdateRecord(inputXML, bnd);
            DataObject dObj = null;
            Row ciRow = null;
            HashMap updatedRecords = new LinkedHashMap();
            // Results are keyed by CIID, so a CI touched by two records is counted and listed
            // once, with the name from the last result.
            for (XmlRecordDetails record : records) {
                dObj = updateCI(record, inputXML, ciType, ciTypeId);
                if (dObj.containsTable("CI")) {
                    for (Iterator it = dObj.getRows("CI"); it.hasNext();) {
                        ciRow = (Row) it.next();
                        updatedRecords.put(ciRow.get("CIID"), ciRow.get("CINAME"));
                    }
                }
            }

            // Reached only when the returned DataObjects hold no CI rows. updateCI already fails
            // with 3019 when its query matches nothing.
            if (updatedRecords.size() <= 0) {
                throw new SDPAPIException(3019);
            }

            Element apitag = ((Element) inputXML.getElementsByTagName("API").item(0));
            apitag.removeChild((Element) inputXML.getElementsByTagName("citype").item(0));

            // Same response shaping as the delete by document: version and success message first,
            // then a Details element that ends up under <operation>.
            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
            SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.common.updatedsuccessfully"), locale, technicianId);

            Element detailsTag = inputXML.createElement("Details");
            apitag.appendChild(detailsTag);

            Element recordsTag = inputXML.createElement("records");
            // Count of distinct updated CI IDs.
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


	/**
	 * Applies one update record to every CI that matches the request's criteria. For each CI it
	 * reloads the stored details, builds the form subclass that fits the CI type, and fills it
	 * from request values with stored values as fallback. It then saves the form through
	 * CMDBUtil.updateCIDetails and records CI history. The per-CI result DataObjects are merged
	 * into one.
	 */
	public DataObject updateCI(XmlRecordDetails record, Document inputXML, String ciType, Long ciTypeId) throws SDPAPIException {
		DataObject finalDO = null;
		try{

			Map<String, String> updateColumnList = record.getRecords();

			// VM details are kept apart and only passed on to workstation and server forms
			HashMap vmDataHash = new HashMap();
			// These keys are taken out before the map reaches getSelectQuery, whose display
			// columns are the map keys. They are added back only for workstation and server forms.
			if(updateColumnList.containsKey("Is VM Host")){
				vmDataHash.put("Is VM Host", updateColumnList.get("Is VM Host"));
				updateColumnList.remove("Is VM Host");
			}
			if(updateColumnList.containsKey("Allowed VMs")){
				vmDataHash.put("Allowed VMs", updateColumnList.get("Allowed VMs"));
				updateColumnList.remove("Allowed VMs");
			}
			if(updateColumnList.containsKey("Is Virtual Machine")){
				vmDataHash.put("Is Virtual Machine", updateColumnList.get("Is Virtual Machine"));
				updateColumnList.remove("Is Virtual Machine");
			}
			if(updateColumnList.containsKey("VM Host")){
				vmDataHash.put("VM Host", updateColumnList.get("VM Host"));
				updateColumnList.remove("VM Host");
			}

			// Sub-records such as ownership, lease, network and processor details, each a list of
			// Properties keyed by localized labels.
			HashMap<String, ArrayList> subColumns  = record.getSubRecords();

			// The designer query selects the CIs to update. Its select columns and grouping are
			// cleared so that only ci.CIID remains, giving one row per CI.
			SelectQuery sql = getSelectQuery(ciType, inputXML, updateColumnList);
			HashMap columnDetails = new LinkedHashMap();
			Iterator it = null;
			for(Object column : sql.getSelectColumns()){
				Column colDef = (Column)column;
				columnDetails.put(colDef.getColumnAlias(), colDef);
			}
			for(it = columnDetails.keySet().iterator();it.hasNext();){
				sql.removeSelectColumn((Column)columnDetails.get(it.next()));
			}
			if(sql.getGroupByClause() != null){
				sql.setGroupByClause(null);  	
			}
			// The first group-by column is also removed when the designer still lists group-by
			// columns after the clause was cleared.
			List<Column> list = (List<Column>)sql.getGroupByColumns(); 
			if(list != null && list.size()>0){
				sql.removeGroupByColumn(list.get(0));
			}

			sql.addSelectColumn(Column.getColumn("ci", "CIID"));

			// Scans the designer's joins for CI and Resources, remembering the alias under which
			// Resources is joined.
			List joinsList = sql.getJoins();
			boolean isJoinPresentForCI = false;
			boolean isResourcesPresent = false;
			String resourceTableAlias = "";
			for(int ind = 0; ind < joinsList.size(); ind++){
				Join join = (Join) joinsList.get(ind);
				if(join.getBaseTableName().equals("CI") || join.getReferencedTableName().equals("CI")){
					isJoinPresentForCI = true;
				}
				if(join.getBaseTableName().equals("Resources") || join.getReferencedTableName().equals("Resources")){
					isResourcesPresent = true;
					if(join.getBaseTableName().equals("Resources")){
						resourceTableAlias = join.getBaseTableAlias();
					} else{
						resourceTableAlias = join.getReferencedTableAlias();
					}
				}
			}

			// When the query reaches Resources but not CI, CI is joined to it under the alias
			// "ci", plus BaseElement, so that ci.CIID and getRows("ci") resolve. When neither
			// table is joined, nothing is added.
			if(!isJoinPresentForCI) {
				if(isResourcesPresent){
					sql.addJoin(new Join("Resources", "CI", new String[] {"CIID"}, new String[] {"CIID"}, resourceTableAlias, "ci", 1));
					sql.addJoin(new Join("CI", "BaseElement", new String[] {"CIID"}, new String[] {"CIID"}, "ci", "BaseElement", 1));
				}
			}
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			// No CI matched the criteria, so the call fails with 3019 before anything is changed.
			if(!dObj.containsTable("ci")){
				throw new SDPAPIException(3019);
			}
			// Used to get Component Type name when CI is of type Asset ci :Start
			DataObject ciTypeDetails = CMDBUtil.getInstance().getCITypeData(ciTypeId);
			// componentTypeName stays null for types without a ComponentType row, which is how
			// non-asset types are told apart below. For those, OTHERMAPTO picks the branch.
			String componentTypeName = null;
			if(ciTypeDetails.containsTable("ComponentType")){
				Row componentType = ciTypeDetails.getFirstRow("ComponentType");
				componentTypeName = (String)componentType.get("COMPONENTTYPENAME");
			}
			String ciTypeCategory = (String) ciTypeDetails.getFirstRow("CIType").get("OTHERMAPTO");
			// Used to get Component Type name when CI is of type Asset ci :End

			Row row = null;
			// count separates the first CI, whose result becomes finalDO, from later CIs, whose
			// results are merged into it.
			int count = 1;
			// Snapshot of the request values. Each CI gets its own clone because the processing
			// below replaces labels with IDs and removes keys. Without the clone, the second CI
			// would start from the first CI's rewritten map.
			HashMap<String,String> updateColumnListTemp = new HashMap<String,String>();
			updateColumnListTemp.putAll(record.getRecords());
			for( Iterator it1 = dObj.getRows("ci"); it1.hasNext();) {
				AddCIForm form = null;
				DataObject ciDetails = null;
				row = (Row)it1.next();
				Long ciId1 = (Long)row.get("CIID");
				// Under restricted access every matched CI must be allowed. A refusal ends the
				// call with 3006, after CIs handled in earlier iterations have already been saved.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					if (!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId1) ) {
						throw new SDPAPIException(bnd.getString("sdp.cmdb.api.nopermission.foroperation"),3006);	
					}
				}

				updateColumnList = (Map)updateColumnListTemp.clone();
				// Besides building the details query, getCIDetailsSelectQuery rewrites
				// updateColumnList. Lookup values become primary keys, and attributes missing from
				// the request are filled from the stored CI.
				sql = getCIDetailsSelectQuery(ciTypeId,(Long)row.get("CIID"),componentTypeName,updateColumnList);
				ciDetails = DataAccessUtil.getInstance().get(sql);

				// Asset CI (Workstation_CI and Server_CI):Start 
				if( ciTypeDetails.containsTable("ComponentType") ) { // Workstation, Server, Printer and Network device
					if(!AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName) && 
							!AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)){ // Printer and Network device
						// Printer and network-device CIs use AssetDefForm, keyed by the resource
						// ID. When the request gives no network values, stored ones are copied
						// into the map first. The map is set on the form before
						// updateAssetFormDetails reads it back from there.
						form = new AssetDefForm();
						Long assetIdLong = (Long)ciDetails.getFirstRow("Resources").get("RESOURCEID");
						resetNetworkInfoDetailsifEmpty(updateColumnList,assetIdLong);
						form.setAllCIDataHash(updateColumnList);

						((AssetDefForm)form).setAssetID(assetIdLong.toString());
						updateAssetFormDetails((AssetDefForm)form,ciDetails,subColumns);
					}else{ // Workstation and Server
						// Workstation and server CIs get the VM keys back before the map goes on
						// the form, because updateWorkstationFormDetails reads them from the
						// form's map.
						form = new AddWorkstationForm();
						updateColumnList.putAll(vmDataHash);
						form.setAllCIDataHash(updateColumnList);

						updateWorkstationFormDetails((AddWorkstationForm)form,ciDetails,componentTypeName,subColumns);
					}
				}
				// Asset CI (Workstation_CI and Server_CI):End
				else if ("Department".equals(ciTypeCategory)) {
					// Department CIs are refused in MDH setups; otherwise they need
					// organization-admin rights.
					if (MDHSettings.getInstance().isMDHSetup()) {
						throw new SDPAPIException("Department CI cannot be updated in ESM builds that have portals", 3016);
					}
					if (!MDHSettings.getInstance().isOrganizationAdmin()) {
						throw new SDPAPIException(bnd.getString("sdp.api.add.asset.no.permissions.general"), 3016);
					}
					form = new DepartmentDefForm();
					form.setAllCIDataHash(updateColumnList);
					// The department behind this CI is found through PortalDepartments.CIID. Its
					// ID, name and site are put on the form, the site only when it is set.
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
					query.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
					query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
					query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
					query.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));
					query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
					query.addSelectColumn(Column.getColumn("PortalDepartments", "CIID"));
					query.addSelectColumn(Column.getColumn("PortalDepartments", "DEPTID"));    		
					query.setCriteria(new Criteria(Column.getColumn("PortalDepartments", "CIID"),(Long)row.get("CIID"),0));       
					DataObject ddObj = DataAccessUtil.getInstance().get(query);
					if(ddObj.containsTable("DepartmentDefinition")){
						Row dRow = ddObj.getFirstRow("DepartmentDefinition");
						((DepartmentDefForm)form).setDeptId(dRow.get("DEPTID").toString());
						((DepartmentDefForm)form).setDepartmentName(dRow.get("DEPTNAME").toString());
						((DepartmentDefForm)form).setDescription((String)dRow.get("DEPTDESC"));
						if(dRow.get("SITEID") != null){
							((DepartmentDefForm)form).setLocation(dRow.get("SITEID").toString());
						}
					} 
				}
				else if ("IT Service".equals(ciTypeCategory)) {
					// IT service CIs can be updated only by a technician who holds the SDAdmin
					// role.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianId)){
						throw new SDPAPIException(bnd.getString("sdp.api.add.asset.no.permissions.general"), 3016);
					} 
					form = new ServiceDefForm();
					form.setAllCIDataHash(updateColumnList);
				}
				else if("User".equals(ciTypeCategory)) {
					// User-mapped types are always refused in this format with 3016, regardless of
					// the values sent.
					throw new SDPAPIException("User CMDB APIs are not supported in this format for ESM builds that have portals. Please use the V3 format.", 3016);
				}
				else if("Software Installation".equals(ciTypeCategory)) {
					form = new AddCIForm();
					form.setAllCIDataHash(updateColumnList);
					/**
					 * Get the DataObject having the values of SoftwareInfo Table and its related tables.
					 */
					DataObject swdObj = getSoftwareInfoDB((Long)row.get("CIID"));	

					String softwareName = updateColumnList.get(bnd.getString("sdp.header.software"));

					Long swId = null;
					// The software and workstation IDs are taken from the stored SoftwareInfo row,
					// not from the request.
					swId = (Long)swdObj.getFirstValue("SoftwareInfo", "SOFTWAREID");

					String wsName = updateColumnList.get(bnd.getString("sdp.inventory.workstations.listview.ws"));

					Long wsId = null;
					wsId = (Long)swdObj.getFirstValue("SoftwareInfo", "WORKSTATIONID");

					// Internal keys read by the form. Each optional field takes the request value
					// under its localized label, otherwise the stored SoftwareInfo value. Example:
					// an install path of "/opt/app" goes to CI_SoftwareInfo_LOCATION; without one,
					// the stored LOCATION is copied.
					updateColumnList.put("isSWIns", "true");
					updateColumnList.put("SWWorkstationId",wsId.toString());
					updateColumnList.put("CI_SoftwareInfo_SOFTWAREID", swId.toString());
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.installpath")) != null){
						updateColumnList.put("CI_SoftwareInfo_LOCATION",updateColumnList.get(bnd.getString("sdp.api.softwareci.installpath")));
					} else{
						updateColumnList.put("CI_SoftwareInfo_LOCATION",(String)swdObj.getFirstValue("SoftwareInfo", "LOCATION"));
					}
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.version")) != null){
						updateColumnList.put("CI_SoftwareInfo_FILEVERSION",updateColumnList.get(bnd.getString("sdp.api.softwareci.version")));
					} else{
						updateColumnList.put("CI_SoftwareInfo_FILEVERSION",(String)swdObj.getFirstValue("SoftwareInfo", "FILEVERSION"));
					}
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.installedon")) != null){
						updateColumnList.put("CI_SoftwareInfo_FILECREATEDTIME",updateColumnList.get(bnd.getString("sdp.api.softwareci.installedon")));
					} else if(swdObj.getFirstValue("SoftwareInfo", "FILECREATEDTIME") != null){
						updateColumnList.put("CI_SoftwareInfo_FILECREATEDTIME",swdObj.getFirstValue("SoftwareInfo", "FILECREATEDTIME").toString());
					}
					if(updateColumnList.get(bnd.getString("sdp.api.softwareci.licensekey")) != null){
						updateColumnList.put("CI_SWInstallationKeyInfo_PRODUCTKEY",updateColumnList.get(bnd.getString("sdp.api.softwareci.licensekey")));
					} else if(swdObj.containsTable("SWInstallationKeyInfo")){
						updateColumnList.put("CI_SWInstallationKeyInfo_PRODUCTKEY",(String)swdObj.getFirstValue("SWInstallationKeyInfo", "PRODUCTKEY"));
					}
				} else if("groups".equals(ciTypeCategory)){
					// Queue CIs: the stored QueueDefinition row found by CIID supplies the queue
					// ID and the fallback name, description and site.
					form = new QueueDefForm();
					form.setAllCIDataHash(updateColumnList);

					DataObject groups = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "CIID"), (Long) row.get("CIID"), 0));
					Row groupRow = null;
					if (groups.containsTable("QueueDefinition")) {
						groupRow = groups.getFirstRow("QueueDefinition");
						((QueueDefForm)form).setQueueID(groupRow.get("QUEUEID").toString());
					}

					// The name is looked up under the key held in ciName, tried first as the
					// CI-name key and then as the common-name key. When neither is present, the
					// stored QUEUENAME is used.
					String ciName = "ae.cmdb.asset.addrelationship.search.columnCIName";
					if (updateColumnList.get(ciName) == null) {
						ciName = "sdp.common.name";
					}
					if (updateColumnList.get(ciName) != null) {
						((QueueDefForm)form).setQueueName(updateColumnList.get(ciName));
					} else if (groupRow != null) {
						((QueueDefForm)form).setQueueName((String)groupRow.get("QUEUENAME"));
					}
					if(updateColumnList.get(bnd.getString("sdp.common.description")) != null){
						((QueueDefForm)form).setDescription(updateColumnList.get(bnd.getString("sdp.common.description")));
					} else if (groupRow != null){
						((QueueDefForm)form).setDescription((String)groupRow.get("QUEUEDESCRIPTION"));
					}
					// A site name that does not resolve sets no site and raises no error here.
					if(updateColumnList.get(bnd.getString("sdp.inventory.workstation.listview.site")) != null){
						Long siteId = AssetUtil.getInstance().getSiteId(updateColumnList.get(bnd.getString("sdp.inventory.workstation.listview.site")));
						if(siteId != null){
							((QueueDefForm)form).setQueueSITEID(siteId.toString());
						}
					} else if(groupRow != null && groupRow.get("SITEID")!= null){
						((QueueDefForm)form).setQueueSITEID(groupRow.get("SITEID").toString());
					}
					// The owner name must resolve through getUserID. Its ID is stored under
					// CI_SupportGroup_OWNEDBY and the label entry is removed.
					if(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null){
						Long userID = getUserID(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
						if(userID == null){
							Object param[] = new Object[1];
							param[0] = updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
							throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchtechnician.available", param),3021);
						}
						updateColumnList.put("CI_SupportGroup_OWNEDBY",userID.toString());
						updateColumnList.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
					}

				} else {
					// Any other category gets a plain AddCIForm holding the request map.
					form = new AddCIForm();
					form.setAllCIDataHash(updateColumnList);
				}
				// Sets type, ID, name, description and site on the form from the request, falling
				// back to the stored CI row. Rejects a CI type change or an "(empty)" name.
				updateCommonCIFormDetails(form,ciDetails);
				//addition of value for businessimpact - start
				if(updateColumnList.containsKey(bnd.getString("ae.cmdb.base.businessImpact"))) {
					// The localized impact name is turned into its ID and stored under the raw
					// key, replacing the label entry.
					String impact = updateColumnList.get(bnd.getString("ae.cmdb.base.businessImpact"));
					Long impactID = CMDBUtil.getInstance().getImpactId(impact, null);
					updateColumnList.put("ae.cmdb.base.businessImpact", impactID.toString());
					updateColumnList.remove(bnd.getString("ae.cmdb.base.businessImpact"));
				}
				//addition of value for businessimpact - end

				// Replacing System attributes -Start
				replaceValueForSystemAttributes(updateColumnList, ciTypeId);
				// Replacing System attributes -End
				// Replacing the values in the form with default Attributes.
				replaceValueForDefaultAttributes(updateColumnList, ciTypeId);

				// The working map is read back from the form. The name, description and site
				// labels are then dropped because the form fields set above already carry them.
				updateColumnList = form.getAllCIDataHash();
				updateColumnList.remove(bnd.getString("sdp.common.name").trim());	
				updateColumnList.remove(bnd.getString("sdp.common.desc").trim());	
				updateColumnList.remove(bnd.getString("sdp.inventory.workstation.listview.site").trim());	


				// Business-service owner: same lookup as for queues, but stored under
				// CI_BusinessService_OWNEDBY.
				if(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null){
					Long userID = getUserID(updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
					if(userID == null){
						Object param[] = new Object[1];
						param[0] = updateColumnList.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
						throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchtechnician.available", param),3021);
					}
					updateColumnList.put("CI_BusinessService_OWNEDBY",userID.toString());
					updateColumnList.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
				}
				// IP address: set on the form for workstations and servers, as a network info column otherwise
				if(updateColumnList.containsKey(bnd.getString("ae.cmdb.source.ipAddress")) && updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"))!=null){
					// The top-most parent type decides whether the IP goes onto the workstation
					// form or into the map. An invalid IP fails with 3021 before that choice is
					// made.
					Long topMostCITypeID =  CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeId);
					CMDBUtil.getInstance();
					String ciTypeName = CMDBUtil.getCITypeName(topMostCITypeID);
					if(!AssetUtil.getInstance().isValidIp(updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress")))){
						logger.log(Level.INFO, "Invalid IP Provided");
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",new Object[] {"IP Address",updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"))}),3021);
					}
					// For workstation and server types the IP is set as a one-element array on the
					// form, which has to be an AddWorkstationForm here.
					if (ciTypeName.equals(CMDBUtil.getInstance().getEditedCIType("Workstation")) || ciTypeName.equals(CMDBUtil.getInstance().getEditedCIType("Server"))) {
						((AddWorkstationForm)form).setIpAddress(new String[]{updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"))});
					} else {
						// Other types receive the IP as a network-info column, and the label entry
						// is removed.
						String ipAddress = updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress"));
						updateColumnList.put("CI_NetworkInfo_IPADDRESS",ipAddress);
						updateColumnList.remove(bnd.getString("ae.cmdb.source.ipAddress"));
					}
				}
				// Marks the form as API data and builds the history DataObject for this CI ID
				// before updateCIDetails runs.
				form.setIsDataFromApi(true);
				CMDBUtil.getInstance().constructDOForCIhistoryInfo(form,ciId1);
				// isHelpdeskSource is true for apis.
				DataObject tmpfinalDO = CMDBUtil.getInstance().updateCIDetails(form, true);

				// Saving the CI history recorded while updating
				DataObject ciHisDetailsDO = form.getCiHisDetailsDO();
				// History is saved only when the form holds a non-empty DataObject that has both
				// CIHistory and CIHistoryDetails tables.
				if(ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")) {
					ResourcesUtil.getInstance().add(ciHisDetailsDO);
				}

				// The first CI's result becomes finalDO and later results are merged into it, so
				// the caller sees rows for every updated CI.
				if(count == 1){
					finalDO = tmpfinalDO;
				} else {
					finalDO.merge(tmpfinalDO);
				}
				count++;
			}
			return finalDO;
		} catch (SDPAPIException sdex) {
			throw sdex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/**
	 * Finds a user's ID by first name through joins from AaaUser to SDUser, PortalUsers and
	 * PortalTechnicians. Returns USER_ID of the first row, or null when no row matches; callers
	 * turn null into a no-such-technician or no-such-user error.
	 */
	private Long getUserID(String userName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},1));
		sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"}, new String[]{"USERID"}, 1));
		sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));

		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria cri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0,false);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj.containsTable("AaaUser")){
			Row row = dObj.getFirstRow("AaaUser");
			return (Long)row.get("USER_ID");
		}
		return null;
	}

    /**
     * Prepares the stored-details query for one CI. As a side effect it rewrites updateColumnList:
     * values of source-field attributes become primary keys, and attributes the request leaves out
     * get the CI's stored values.
     */
    private SelectQuery getCIDetailsSelectQuery(Long ciTypeId, Long ciId, String componentTypeName, Map<String, String> updateColumnList) throws Exception {
        // From here on the CI's own type ID is used, which may be a child of the type named in the
        // request.
        Long ciTypeIdFromCiId = CMDBUtil.getInstance().getCITypeId(ciId);
        if (ciTypeIdFromCiId != ciTypeId) {
            ciTypeId = ciTypeIdFromCiId;
        }
        // Attribute DataObjects for every type returned by getParentCITypeIds are merged into one;
        // the first becomes the base.
        Vector parentTypeIdVec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
        DataObject ciTypeAttributesDo = null, tmpdObj = null;
        Long citypeid = null;
        int size = parentTypeIdVec.size();
        for (int i = 0; i < size; i++) {
            citypeid = (Long) parentTypeIdVec.get(i);
            if (ciTypeAttributesDo != null) {
                ciTypeAttributesDo.merge(CMDBUtil.getInstance().getCITypeAttributesDo(citypeid, null));
            } else {
                ciTypeAttributesDo = CMDBUtil.getInstance().getCITypeAttributesDo(citypeid, null);
            }
        }
        // For attribute rows selected by the SOURCEFIELDID criteria whose label is in the map, the
        // value is looked up in the source table. Values from the contact, system, memory, OS,
        // disk and software tables stay as given.
        if (ciTypeAttributesDo.containsTable("SourceFields")) {
            String attrName = null;
            Row row = null;
            Iterator it = ciTypeAttributesDo.getRows("Attributes", new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1));
            while (it.hasNext()) {
                row = (Row) it.next();
                attrName = (String) row.get("ATTRIBUTE");

                if(updateColumnList.containsKey(attrName)){
                    if(ciTypeAttributesDo.containsTable("SourceFields")){
                        row = ciTypeAttributesDo.getRow("SourceFields",new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"),(Long)row.get("SOURCEFIELDID"),0));
                        String tableName = (String)row.get("TABLENAME");
                        if(!("AaaContactInfo".equalsIgnoreCase(tableName) ||"SystemInfo".equalsIgnoreCase(tableName) ||
                                "MemoryInfo".equalsIgnoreCase(tableName) || "OSInfo".equalsIgnoreCase(tableName) ||
                                "HardDiskInfo".equalsIgnoreCase(tableName) || "SWInstallationKeyInfo".equalsIgnoreCase(tableName) || "SoftwareInfo".equalsIgnoreCase(tableName))){
                            String compareColumn=(String)row.get("COLUMNNAME");
                            // Matches on the source column and replaces the value with the first
                            // matching row's first primary-key column. Example: "Floor 2" matching
                            // a row with primary key 42 becomes "42".
                            PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
                            String pkColumnName= (String) pkd.getColumnList().get(0);
                            tmpdObj =DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,compareColumn),(String)updateColumnList.get(attrName),0,false));
                            if(tmpdObj.containsTable(tableName)){
                                row = tmpdObj.getFirstRow(tableName);
                                updateColumnList.put(attrName,row.get(pkColumnName).toString());
                            }else if(!emptyValue.equalsIgnoreCase((String)updateColumnList.get(attrName))){
                                throw new SDPAPIException("Value ['"+(String)updateColumnList.get(attrName)+"'] is not found for the field '"+attrName+"'",3020);
                            }else{
                                updateColumnList.put(attrName,null);
                            }
                        }
                    }
                }
            }
        }

        // Second pass: every attribute the request does not mention is filled from the CI's row in
        // the table of the type that owns the attribute. This way the form receives a value for
        // each stored attribute, with request values taking precedence.
        if (ciTypeAttributesDo.containsTable("Attributes")) {
            tmpdObj = null;
            String attrName = null;
            String colName = null;
            Integer colType = null;
            Row row=null;
            Iterator it = ciTypeAttributesDo.getRows("Attributes", (Criteria) null);
            while(it.hasNext()) {
                row = (Row) it.next();
                attrName =(String) row.get("ATTRIBUTE");
                colName = (String)row.get("COLUMNNAME");
                colType = (Integer)row.get("DATATYPEID");
                if(!(updateColumnList.containsKey(attrName))){
                    Long tmpCiTypeId = (Long)ciTypeAttributesDo.getRow("CITypeAttribute",new Criteria(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"),(Long)row.get("ATTRIBUTEID"),0)).get("CITYPEID");
                    String ciTypeTableName = (String)ciTypeAttributesDo.getRow("CIType",new Criteria(Column.getColumn("CIType", "TYPEID"),tmpCiTypeId,0)).get("TABLENAME");
                    tmpdObj = DataAccessUtil.getInstance().get(ciTypeTableName,(new Criteria(Column.getColumn(ciTypeTableName, "CIID"),ciId,0)));
                    if(tmpdObj.containsTable(ciTypeTableName)){
                        Row tmpRow = tmpdObj.getFirstRow(ciTypeTableName);
                        // Attachment columns and attributes without a column are skipped, and null
                        // stored values are left out of the map.
                        if(!("ATTACHMENTNAME".equals(colName))&& (colName != null)){
                            if(tmpRow.get(colName) != null){
                                // Values with DATATYPEID 3 are treated as epoch milliseconds and
                                // rendered as yyyy-MM-dd in the default time zone. All other
                                // values are passed on as strings.
                                if(colType!= null && colType == 3){
                                    String dateValue = (tmpRow.get(colName)).toString();
                                    updateColumnList.put(attrName,new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(dateValue).longValue())));
                                }else{
                                    updateColumnList.put(attrName,(tmpRow.get(colName)).toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        // The base query comes from CMDBUtil. Resources is joined on CIID when missing, so the
        // resource joins below have a base table.
        SelectQuery sql = CMDBUtil.getInstance().getCIDetailsSelectQuery(ciId, ciTypeAttributesDo);
        if (!sql.getTableList().contains(Table.getTable("Resources"))) {
            sql.addJoin(new Join("CI", "Resources", new String[]{"CIID"}, new String[]{"CIID"}, 1));
        }
        String[] resId = new String[]{"RESOURCEID"};
        /*CIDetails's Query Join statements*/
        Join resLoc = new Join("Resources", "ResourceLocation", resId, resId, 1);
        sql.addJoin(resLoc);
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        // Printer and network-device types (a component type other than workstation or server) add
        // resource, lease, cost, owner and association columns. Non-asset types, whose
        // componentTypeName is null, get only ResourceLocation.
        if (!AssetUtil.getInstance().getEditedProductType("Workstation").equals(componentTypeName) && (!AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName))) {
            if(componentTypeName==null){
                System.out.println("Calling");
            }
            if(componentTypeName != null){
                sql.addSelectColumn(Column.getColumn("Resources", "*"));
                Join resLease = new Join("Resources", "ResourceLease", resId, resId, 1);
                sql.addJoin(resLease);
                sql.addSelectColumn(Column.getColumn("ResourceLease", "*"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
                sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
                Join resCost = new Join("Resources", "ResourceCost", resId, resId, 1);
                sql.addJoin(resCost);
                sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));
                Join resOwner = new Join("Resources", "ResourceOwner", resId, resId, 1);
                sql.addJoin(resOwner);
                Join resAssociation = new Join("ResourceOwner", "ResourceAssociation", resId, resId, 1);
                sql.addJoin(resAssociation);
            }
        } else {
            // Workstation and server types also select NetworkInfo and SystemInfo, which
            // updateWorkstationFormDetails reads.
            sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
            sql.addSelectColumn(Column.getColumn("Resources", "*"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
            Join resLease = new Join("Resources", "ResourceLease", resId, resId, 1);
            sql.addJoin(resLease);
            sql.addSelectColumn(Column.getColumn("ResourceLease", "*"));
            Join resCost = new Join("Resources", "ResourceCost", resId, resId, 1);
            sql.addJoin(resCost);
            sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));
            Join resOwner = new Join("Resources", "ResourceOwner", resId, resId, 1);
            sql.addJoin(resOwner);
            Join resAssociation = new Join("ResourceOwner", "ResourceAssociation", resId, resId, 1);
            sql.addJoin(resAssociation);
        }
        return sql;
    }

    /**
     * Returns the asset ID that a resource-owner entry is associated to, from the first
     * ResourceAssociation row, or null when there is none.
     */
    private Long getAssociatedAssetId(Long resourceOwnerId)throws Exception{
        Long associatedAssetId = null;
        DataObject dObj = DataAccessUtil.getInstance().get("ResourceAssociation",new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"),resourceOwnerId,0));
        if(dObj.containsTable("ResourceAssociation")){
            Row row = dObj.getFirstRow("ResourceAssociation");
            associatedAssetId = (Long)row.get("ASSTTORESOURCEID");
        }
        return associatedAssetId;
    }

    /**
     * Fills an AssetDefForm for a printer or network-device CI from the request map, falling back
     * to the stored Resources, cost, location, lease and owner rows in dObj. Each consumed label
     * is removed from the map, so only custom fields remain for addAdditionalFields.
     */
    private void updateAssetFormDetails(AssetDefForm form, DataObject dObj, HashMap<String,ArrayList> subColumns) throws SDPAPIException {

        try{
            Map<String,String> mainColumns = form.getAllCIDataHash();
            Row cirow = dObj.getFirstRow("CI");//NO I18N
            Row resrow = dObj.getFirstRow("Resources");//NO I18N

            // Marker entry kept in the map; checkForUnknownColumns skips this key.
            mainColumns.put("addSrcFieldData","true");//NO I18N
            // Name order: the common-name label, then the CI-name column label, then the stored
            // CINAME.
            String ciNameLabel = bnd.getString("sdp.common.name").trim();
            if(mainColumns.get(ciNameLabel)!=null){
                form.setAssetName(mainColumns.get(ciNameLabel));
            }else{
                ciNameLabel = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName");
                if(mainColumns.get(ciNameLabel)!=null){
                    form.setAssetName(mainColumns.get(ciNameLabel));
                }else{
                    form.setAssetName(cirow.get("CINAME").toString());//NO I18N
                }
            }

            /**
             * The product of an existing asset cannot be changed here
             */
            String productLabel = bnd.getString("sdp.inventory.viewAssets.listView.product");
            // The product of an existing asset cannot change: a value under either product label
            // fails with 3022.
            if(mainColumns.get(productLabel)!=null){
                Object args[] = new Object[1];
                args[0] = productLabel;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.change"), 3022);
            }

            productLabel = bnd.getString("sdp.inventory.detailAsset.productName");
            if(mainColumns.get(productLabel)!=null){
                Object args[] = new Object[1];
                args[0] = productLabel;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.change",args), 3022);
            }

            // The component always stays the stored COMPONENTID.
            form.setComponentID(resrow.get("COMPONENTID").toString());//NO I18N

            /**
             * Updating Asset Tag
             */
            String assetTag = bnd.getString("sdp.inventory.detailAsset.assetTag");
            // The asset tag is read under the asset-tag label, or under the resource-tag label
            // when the first is absent. "(empty)" clears it to ""; absence keeps the stored
            // ASSETTAG.
            if(mainColumns.get(assetTag)==null){
                assetTag = bnd.getString("sdp.inventory.detailAsset.resTag");
            }

            String assetSerialNo = bnd.getString("sdp.inventory.asset.org.serialnumber");
            String assetBarCode = bnd.getString("sdp.inventory.detailAsset.barCode");

            if(mainColumns.get(assetTag)!=null){
                if(!emptyValue.equals(mainColumns.get(assetTag))){
                    form.setAssetTag(mainColumns.get(assetTag));
                }else{
                    form.setAssetTag("");//NO I18N
                }
                mainColumns.remove(assetTag);
            }else if(resrow.get("ASSETTAG")!=null){
                form.setAssetTag(resrow.get("ASSETTAG").toString());//NO I18N
            }

            // Serial number follows the same pattern: "(empty)" clears it, absence keeps SERIALNO.
            if(mainColumns.get(assetSerialNo)!=null){
                if(!emptyValue.equals(mainColumns.get(assetSerialNo))){
                    form.setAssetSerialNo(mainColumns.get(assetSerialNo));
                }else{
                    form.setAssetSerialNo("");//NO I18N
                }
                mainColumns.remove(assetSerialNo);
            }else if(resrow.get("SERIALNO")!=null){
                form.setAssetSerialNo(resrow.get("SERIALNO").toString());//NO I18N
            }

            if(mainColumns.get(assetBarCode)!=null){
                if(!emptyValue.equals(mainColumns.get(assetBarCode))){
                    form.setAssetBarCode(mainColumns.get(assetBarCode));
                }else{
                    form.setAssetBarCode("");//NO I18N
                }
                mainColumns.remove(assetBarCode);
            }else if(resrow.get("BARCODEID")!=null){
                // The stored barcode text comes from the Barcodes table in dObj and is read only
                // when the resource has a BARCODEID.
                form.setAssetBarCode((String)dObj.getFirstValue("Barcodes", "BARCODE"));//NO I18N
            }

            /**
             *  Updating Asset Price
             */
            String purchaseCost = bnd.getString("sdp.inventory.detailAsset.purchaseCost");
            // Price comes from purchase cost, else total cost. "(empty)" sets "0.0", a positive
            // number sets the price, zero or a negative number sets nothing, and text that is not
            // a number fails with 3020. Example: "-5" leaves the price unset; "abc" fails.
            if(mainColumns.get(purchaseCost)==null){
                purchaseCost = bnd.getString("sdp.inventory.detailAsset.totalcost");
            }
            if(mainColumns.get(purchaseCost)!=null){
                try{
                    if(emptyValue.equals(mainColumns.get(purchaseCost))){
                        form.setAssetPrice("0.0");//NO I18N
                    }else if(mainColumns.get(purchaseCost)!=null && new Double(mainColumns.get(purchaseCost))>0){
                        form.setAssetPrice(mainColumns.get(purchaseCost));
                    }
                }catch (Exception exp) {
                    Object args[] = new Object[2];
                    args[0] = purchaseCost;
                    args[1] = mainColumns.get(purchaseCost)+"";
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",args), 3020);
                }
                mainColumns.remove(purchaseCost);
            }else if(dObj.containsTable("ResourceCost")){//NO I18N
                Row resCost = dObj.getFirstRow("ResourceCost");//NO I18N
                form.setAssetPrice(resCost.get("COST").toString());//NO I18N
            }

            /**
             * Updating Vendor
             */
            String vendorName = bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor");
            // A vendor name must resolve in SDOrganization or the call fails with 3021. "(empty)"
            // is passed to the form as the vendor ID itself, and absence keeps the stored
            // VENDORID.
            if(mainColumns.get(vendorName)!=null){
                if(!emptyValue.equals(mainColumns.get(vendorName))){
                    Long vendorId = getVendor(mainColumns.get(vendorName));
                    if(vendorId!=null){
                        form.setVendorID(vendorId.toString());
                    }else if(mainColumns.get(vendorName)!=null){
                        Object[] param = new Object[1];
                        param[0] = mainColumns.get(vendorName)+"";
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound",param), 3021);
                    }
                }else{
                    form.setVendorID(emptyValue);//NO I18N
                }
                mainColumns.remove(vendorName);
            }else if(resrow.get("VENDORID")!=null){
                form.setVendorID(resrow.get("VENDORID").toString());
            }

            /**
             * Updating Acquisition Date,Warranty Date, Expiry Date
             */
            String acqDate = bnd.getString("sdp.inventory.detailAsset.acquisitionDate");
            String warrantyExpDate = bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate");
            String expiryDate = bnd.getString("sdp.inventory.detailAsset.expiryDate");

            // Request dates go through validateDateFormat. Stored values are epoch milliseconds
            // and are formatted only when greater than zero, so a stored zero leaves the date
            // unset.
            if(mainColumns.get(warrantyExpDate)!=null){
                form.setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(warrantyExpDate)));
            }else if(resrow.get("WARRANTYEXPIRY")!=null){
                Long warrantyExpiryDate = new Long(resrow.get("WARRANTYEXPIRY").toString());
                if(warrantyExpiryDate>0){
                    form.setWarrantyExpDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(warrantyExpiryDate)));
                }
            }
            if(mainColumns.get(expiryDate)!=null){
                form.setExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(expiryDate)));
            }else if(resrow.get("EXPIRYDATE")!=null){
                Long expDate = new Long(resrow.get("EXPIRYDATE").toString());
                if(expDate>0){
                    form.setExpDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expDate)));
                }
            }
            if(mainColumns.get(acqDate)!=null){
                form.setAcqDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(acqDate)));
            }else if(resrow.get("ACQUISITIONDATE")!=null){
                Long acquisitionDate = new Long(resrow.get("ACQUISITIONDATE").toString());
                if(acquisitionDate>0){
                    form.setAcqDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(acquisitionDate)));
                }
            }
            // Date labels are removed whether or not they were present.
            mainColumns.remove(warrantyExpDate);
            mainColumns.remove(expiryDate);
            mainColumns.remove(acqDate);

            /**
             * Updating Location
             */
            String location = bnd.getString("sdp.inventory.detailAsset.Location");
            // Location: "(empty)" clears it, absence keeps the stored ResourceLocation LOCATION.
            if(mainColumns.get(location)!=null){
                if(!emptyValue.equals(mainColumns.get(location))){
                    form.setLocation(mainColumns.get(location));
                }else{
                    form.setLocation("");//NO I18N
                }
            }else if(dObj.containsTable("ResourceLocation")){//NO I18N
                Row resloc = dObj.getFirstRow("ResourceLocation");//NO I18N
                if(resloc.get("LOCATION")!=null){//NO I18N
                    form.setLocation(resloc.get("LOCATION").toString());
                }
            }
            mainColumns.remove(location);

            /**
             * Updating Resource State
             */
            Long resourceStateId = null;
            String resourceState = bnd.getString("sdp.inventory.detailAsset.AssetState");
            Long newUserId = null;
            // A state in the request triggers ownership handling. "(empty)" means "In Store", and
            // a state name that getAssetStateId cannot resolve fails with 3021.
            if(mainColumns.get(resourceState)!=null){
                if(emptyValue.equalsIgnoreCase(mainColumns.get(resourceState))){
                    mainColumns.put(resourceState,"In Store");//NO I18N
                }
                try{
                    resourceStateId = CommonAssetUtil.getInstance().getAssetStateId(mainColumns.get(resourceState));
                }catch (Exception exp) {
                    Object[] param = new Object[1];
                    param[0] = resourceState;
                    throw new SDPAPIException(bnd.getString("sdp.api.validation.mandatory.customize.notfound",param), 3021);
                }
                Boolean isStateChange = false;
                JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
                Boolean isOwnershipMandatory = false;
                // The state's details decide whether an owner is mandatory, read from the
                // lowercased ISOWNERSHIPMANDATORY key.
                if(stateJSON !=null) {
                    isOwnershipMandatory= stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
                }

                // Ownership sub-records: none is allowed only for states without mandatory
                // ownership, and then marks a pure state change. More than one fails with 3020;
                // exactly one is applied below.
                ArrayList noOfRecords = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
                if(noOfRecords==null || noOfRecords.size()==0){
                     if(isOwnershipMandatory){
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
                     }
                    isStateChange = true;
                }else if(noOfRecords.size()>1){
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
                }
                if(!isStateChange){
                    Properties ownerInfo = (Properties)noOfRecords.get(0);
                    String user = bnd.getString("sdp.inventory.resource.state.user");
                    String department = bnd.getString("sdp.inventory.resource.state.department");
                    String asset = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");

                    //checking user/department
                    if((ownerInfo.getProperty(user)!=null && !ownerInfo.getProperty(user).trim().equals("")) || (ownerInfo.getProperty(department)!=null && !ownerInfo.getProperty(department).trim().equals(""))){
                        // A non-blank user or department means Assign. Otherwise a non-blank asset
                        // name means Associate. With neither, no assignment is set.
                        form.setAssignedType("Assign");
                        // A non-blank user name that does not resolve fails with 3020.
                        Long userId = ServiceDeskUtil.getInstance().getUserID(ownerInfo.getProperty(user));
                        //setting userId and deptId
                        if(userId!=null){
                            newUserId = userId;
                            form.setUser(userId.toString());
                        }else if(ownerInfo.getProperty(user)!=null && !ownerInfo.getProperty(user).trim().equals("")){
                            Object[] arg1 = new Object[1];
                            arg1[0] = ownerInfo.getProperty(user)+"";
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.unknown.specified", arg1), 3020);
                        }
                        String deptName = ownerInfo.getProperty(department);
                        // The department is resolved within the department-site entry of the owner
                        // sub-record. When both user and department resolve, the user's own
                        // department must equal it; a user without a department counts as -1 and
                        // so never matches.
                        if(deptName!=null){
                            Long deptId = AssetUtil.getInstance().getDepartmentId(deptName,ownerInfo.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));
                            if(userId!=null && deptId!=null){
                                Long userDeptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                                userDeptId = userDeptId==null?-1:userDeptId;
                                if(userDeptId.longValue() != deptId.longValue()){
                                    Object[] arg1 = new Object[2];
                                    arg1[0] = ownerInfo.getProperty(user)+"";
                                    arg1[1] = deptName;
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept",arg1), 3020);
                                }
                            }
                            if(deptId!=null){
                                form.setDepartment(deptId.toString());
                            }else if(deptId == null && (ownerInfo.getProperty(department)!=null && !ownerInfo.getProperty(department).trim().equals(""))){
                                Object[] arg1 = new Object[1];
                                arg1[0] = ownerInfo.getProperty(department)+"";
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error", arg1), 3020);
                            }
                        }else{
                            if(userId!=null){
                                Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                                if(deptId!=null){
                                    form.setDepartment(deptId.toString());
                                }
                            }
                        }
                    }else if(ownerInfo.getProperty(asset)!=null && !ownerInfo.getProperty(asset).trim().equals("")){
                        /**
                         * Checking Asset
                         */
                        form.setAssignedType("Associate");
                        // The asset to associate with must resolve to a resource ID, else the call
                        // fails with 3021.
                        Long resId = AssetUtil.getInstance().getResourceID(ownerInfo.getProperty(asset));
                        if(resId ==null){
                            Object[] arg1 = new Object[1];
                            arg1[0] = ownerInfo.getProperty(asset)+"";
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available",arg1), 3021);
                        }else{
                            form.setAsset(resId.toString());
                        }
                    }
                }else{
                    form.setIsStateChange("true");
                }
            }else{
                // With no state in the request, the stored state and stored owner are kept. The
                // associated asset, user and department are all copied back, and the user is
                // remembered for the lease check.
                resourceStateId = (Long) resrow.get("RESOURCESTATEID");
                if(dObj.containsTable("ResourceOwner")){
                    Row resOwner = dObj.getFirstRow("ResourceOwner");
                    Long assetId = getAssociatedAssetId((Long)resOwner.get("RESOURCEOWNERID"));
                    if(assetId!=null){
                        form.setAssignedType("Associate");
                        form.setAsset(assetId.toString());
                    }
                    if (resOwner.get("USERID") != null) {
                        newUserId = (Long) resOwner.get("USERID");
                        form.setUser(resOwner.get("USERID").toString());
                    }
                    if (resOwner.get("DEPTID") != null) {
                        form.setDepartment(resOwner.get("DEPTID").toString());
                    }
                }
            }
            mainColumns.remove(resourceState);
            // A resource with no state anywhere falls back to "In Store".
            if(resourceStateId==null){
                resourceStateId = CommonAssetUtil.getInstance().getAssetStateId(("In Store"));//NO I18N
            }
            form.setResourceState(resourceStateId.toString());

            /**
             * Updating Lease Time
             */
            ArrayList noOfLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
            if(noOfLeaseInfo!=null && noOfLeaseInfo.size()==1){
                Properties leaseInfo = (Properties)noOfLeaseInfo.get(0);
                form.setIsLeased("true");
                if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate"))!=null &&  leaseInfo.getProperty(bnd.getString("sdp.common.expenddate"))!=null){
                    form.setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
                    form.setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
                }else{
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3021);
                }
            }else if(noOfLeaseInfo!=null && noOfLeaseInfo.size()>1){
                throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
            }else{
                // Without a lease in the request, a stored lease is kept only if the user stays
                // the stored owner. Example: stored owner 17 with a request assigning user 21
                // fails with the loaned-asset error; keeping 17 copies the stored start and end
                // dates.
                Long oldUserId = null;
                if(dObj.containsTable("ResourceOwner")){
                    Row resourceOwnerRow = dObj.getFirstRow("ResourceOwner");
                    if (resourceOwnerRow.get("USERID") != null) {
                        oldUserId = (Long) resourceOwnerRow.get("USERID");
                    }
                }
                if(dObj.containsTable("ResourceLease")){
                    if(newUserId == null || !newUserId.equals(oldUserId)){
                        throw new SDPAPIException(bnd.getString("api.loaned.asset.user.change"), 3020);
                    }
                    Row resLease = dObj.getFirstRow("ResourceLease");
                    Long startDate = (Long)resLease.get("STARTTIME");
                    Long endDate = (Long)resLease.get("ENDTIME");
                    form.setIsLeased("true");
                    form.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(startDate)));
                    form.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(endDate)));
                }
            }

            /**
             * Updating Site
             */
            String siteLabel = bnd.getString("sdp.inventory.workstation.listview.site");
            // A site name must resolve, except "(empty)", which sets no site. Absence keeps the
            // stored SITEID.
            if(mainColumns.get(siteLabel)!=null){
               Long siteId = AssetUtil.getInstance().getSiteId(mainColumns.get(siteLabel));
               if(siteId!=null){
                   form.setSite(siteId.toString());
               }else if(mainColumns.get(siteLabel)!=null && !emptyValue.equals(mainColumns.get(siteLabel))){
                   Object[] arg1 = new Object[1];
                   arg1[0] = mainColumns.get(siteLabel)+"";
                   throw new SDPAPIException(bnd.getString("sdp.admin.api.site.notfound",arg1), 3020);
               }
            }else if(dObj.containsTable("ResourceLocation")){//NO I18N
                Row resloc = dObj.getFirstRow("ResourceLocation");//NO I18N
                if(resloc.get("SITEID")!=null){//NO I18N
                    form.setSite(resloc.get("SITEID").toString());
                }
            }

            // Only the first network sub-record is read. Its IP must be "-", empty, accepted by
            // isValidIp, or an IPv6 address; missing IP or MAC entries default to "-".
            if(subColumns.containsKey(bnd.getString("sdp.inventory.wsDetailView.netdets.title"))) {
                ArrayList ipAddressesList = subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
                Properties prop = (Properties) ipAddressesList.get(0) ;
                String macAddress = bnd.getString("sdp.inventory.detailWS.macAddress");
                String iPAddress = bnd.getString("sdp.inventory.detailWS.ipAddress");
                String ipAddValue = "-";
                String macAddValue= "-";
                if(prop.containsKey(iPAddress)) {
                    ipAddValue = prop.getProperty(iPAddress);
                    if(ipAddValue !=null && !"-".equals(ipAddValue) && !"".equals(ipAddValue) && AssetUtil.getInstance().isValidIp(ipAddValue) == false &&(isIpv6Address(ipAddValue)==false)){
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",new Object[]{"IP Address"}), 3021);
                    }
                }
                if(prop.containsKey(macAddress)) {
                    macAddValue = prop.getProperty(macAddress);
                }
                mainColumns.put("CI_NetworkInfo_IPADDRESS", ipAddValue);//NO I18N
                mainColumns.put("CI_NetworkInfo_MACADDRESS", macAddValue);//NO I18N
            }

            // Remaining keys that match Resource_Fields aliases go to the UdfName setters (no
            // prefix) and are removed from the map.
            addAdditionalFields(form,mainColumns,"Resource_Fields",false);//NO I18N
            // The trimmed map, with the network columns added, is set back on the form.
            form.setAllCIDataHash(mainColumns);

        }catch (SDPAPIException sdex) {
            throw sdex;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
    }


 // Fills the workstation form from the CI data: processor, memory, OS, asset, ownership, lease,
 // location, network, monitor, mouse, keyboard and site details.
 private void updateWorkstationFormDetails(AddWorkstationForm form,DataObject dObj, String componentTypeName,HashMap<String,ArrayList> subColumns) throws SDPAPIException {
        try {
        	
        	// Most labelled values read here are removed after use, so mainly custom-field and
        	// internal keys are left for addAdditionalFields at the end.
        	Map<String,String> data=form.getAllCIDataHash();
                Row cirow = dObj.getFirstRow("CI");
                Row resrow = dObj.getFirstRow("Resources");  
                Row sysrow = dObj.getFirstRow("SystemInfo"); 
                // The workstation ID comes from the stored SystemInfo row, which the details query
                // selects for workstation and server types.
                form.setWorkstationId(sysrow.get("WORKSTATIONID").toString());
              //setting Name in to Form 
                String ciNameLabel = bnd.getString("sdp.common.name").trim();
                // Name order: the common-name label, then the CI-name label, then the stored
                // CINAME.
                if(data.get(ciNameLabel) != null)
                {
                	form.setWsName(data.get(ciNameLabel));
                }
                else
                {
                	ciNameLabel = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName");
                    if(data.get(ciNameLabel) != null)
                    	form.setWsName(data.get(ciNameLabel));
                    else
                    	form.setWsName((String)cirow.get("CINAME"));
                }
                
                
                
                
                // Server CIs take the VM flags: "Is VM Host" with an optional "Allowed VMs", or
                // else "Is Virtual Machine" with a "VM Host" name turned into its resource ID. The
                // keys are removed afterwards.
                if(AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)){
               			form.setIsServer("true");
               			if(data.containsKey("Is VM Host")){
               				form.setIsVMHost(data.get("Is VM Host"));
               				if(data.containsKey("Allowed VMs"))
               					form.setAllowedVMs(data.get("Allowed VMs"));
               				data.remove("Is VM Host");    
                	        data.remove("Allowed VMs");
               			}
               			else if(data.containsKey("Is Virtual Machine")){
               				form.setIsVirtualMachine(data.get("Is Virtual Machine"));
               				if(data.containsKey("VM Host")){
               					String hostName=data.get("VM Host");
               					form.setVmHost(AssetUtil.getInstance().getResourceID(hostName).toString());
               					
               				}
               				data.remove("Is Virtual Machine");
            				data.remove("VM Host");
               			}
               			
                    }
                
                //setting cicommonalldetails
                String modelName=data.get(bnd.getString("sdp.inventory.workstations.listview.model"));
                // Any value under the model label or either product label fails with 3022, because
                // the product of an existing workstation cannot change.
                if(modelName==null)
                	modelName=data.get(bnd.getString("sdp.inventory.detailAsset.productName"));
                if(modelName==null)       	
                	modelName=data.get(bnd.getString("sdp.inventory.viewAssets.listView.product"));
                if(modelName!=null){
                	Object[] param=new Object[1];
                	param[0]=modelName;
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.change",param),3022);
                }
               
               
                // The component stays the stored COMPONENTID.
                form.setComponentID(resrow.get("COMPONENTID").toString());
                
                // Service tag and manufacturer take the request value, else the stored SystemInfo
                // value.
                String serviceTag = bnd.getString("ae.cmdb.source.servTag");
               if(data.get(serviceTag) != null)
                    form.setServiceTag(data.get(serviceTag));
                else
                    form.setServiceTag((String)sysrow.get("SERVICETAG"));
               
                String manufacturer = bnd.getString("sdp.inventory.detailWS.manufacturer");
                if(data.get(manufacturer) != null)
                    form.setWsManufacturer(data.get(manufacturer));
                else
                    form.setWsManufacturer((String)sysrow.get("MANUFACTURER"));
                
                // Because any model value was rejected above, the model set here is always the
                // stored MODEL.
                modelName = bnd.getString("sdp.inventory.workstations.listview.model");
                if(data.get(modelName) != null)
                    form.setWsModel(data.get(modelName));
                else
                    form.setWsModel((String)sysrow.get("MODEL"));
                
                
                bnd.getString("sdp.inventory.detailWS.processorCount");
                bnd.getString("sdp.inventory.dynamicgroups.processortype");                        
                bnd.getString("sdp.inventory.assetImport.stepTwo.processorspeed");
                bnd.getString("sdp.inventory.detailWS.processorvendor");
                
                
                Row processor = null;
                // Both branches apply only the request's processor sub-records. With none,
                // addProcessorDetails leaves the processor fields as they are.
                if(dObj.containsTable("ProcessorInfo"))
                {
             	   ArrayList noOfProcessor= subColumns.get(bnd.getString("sdp.inventory.detailWS.processorDetails"));
             	   addProcessorDetails(noOfProcessor, form);     	   
                }
                
                else {
                	ArrayList noOfProcessor= subColumns.get(bnd.getString("sdp.inventory.detailWS.processorDetails"));
             	   addProcessorDetails(noOfProcessor, form);  
                }
                
                
                
               //setting Memory information to the form
               Row meminfo = null;
           	   Double totalMemory = 0D;
               Double virtualMemoryValue = 0D;
               if(dObj.containsTable("MemoryInfo"))
                   meminfo = dObj.getFirstRow("MemoryInfo");  
                  // RAM uses the RAM label unless it is missing or not positive, in which case the
                  // total-physical-memory label is used. A positive integer from the request wins;
                  // otherwise the stored TOTALMEMORY is divided by 1024³ (1,073,741,824). Example:
                  // 8589934592 gives "8.0".
                  String ramValue = bnd.getString("sdp.inventory.detailWS.ram.label");
                 if ((data.get(ramValue) == null || new Integer(data.get(ramValue))<=0))
            	   ramValue = bnd.getString("sdp.inventory.wsDetailView.hw.totPhyMemory");
                 try{
            	 if(data.get(ramValue) != null && new Integer(data.get(ramValue))>0){
            		 form.setMemoryCapacity(data.get(ramValue));
            	 }
            	 else if(meminfo != null && meminfo.get("TOTALMEMORY") != null){
         			totalMemory = ((Long)meminfo.get("TOTALMEMORY")).longValue()/1.073741824E09;
                    form.setMemoryCapacity(totalMemory.toString());
            	 }
                 }catch (Exception exp) {
  						// A non-integer value fails with 3020, naming the label that was read.
  						Object[] param=new Object[2];
						param[0]= ramValue;
						param[1]= data.get(ramValue)+"";
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", param), 3020);           
                 }
                 // Virtual memory follows the same rule, using the stored VIRTUALMEMORY value.
                 String virtualMemory_apilabel= bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
                 try{
                if(data.get(virtualMemory_apilabel) != null && new Integer(data.get(virtualMemory_apilabel))>0){
          		 form.setVirtualCapacity(data.get(virtualMemory_apilabel));
          	 }
          	 else if(meminfo != null && meminfo.get("VIRTUALMEMORY") != null){
       			virtualMemoryValue = ((Long)meminfo.get("VIRTUALMEMORY")).longValue()/1.073741824E09;
                  form.setVirtualCapacity(virtualMemoryValue.toString());
          	 }
                }catch (Exception exp) {
						Object[] param=new Object[2];
						param[0]= bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
						param[1]= data.get(virtualMemory_apilabel)+"";
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", param), 3020);           
               }
                   // Both memory labels are removed so they are not treated as custom fields.
                   data.remove(ramValue);
                   data.remove(virtualMemory_apilabel);
                
                 
                Row osInfo = null;
                // OS name and service pack come from the request, else from the stored OsInfo row;
                // the service pack only when its stored value is non-null.
                if(dObj.containsTable("OsInfo"))
                {
                    osInfo = dObj.getFirstRow("OsInfo"); 
                }
                  
                String osName = bnd.getString("sdp.inventory.workstations.listview.osNameFilter");
                String osServicePack = bnd.getString("sdp.inventory.detailWS.osServicePack");
                Object servicePack = null;
                
                if(data.get(osName) != null)
                    form.setOsName(data.get(osName));
                else if(osInfo != null)
                	form.setOsName(osInfo.get("OSNAME").toString());
                
                if(data.get(osServicePack) != null)
                    form.setOsServicePack(data.get(osServicePack));
                else if(osInfo != null)
                {
                	servicePack = osInfo.get("SERVICEPACK");
                    if(servicePack != null)
                    	form.setOsServicePack(servicePack.toString());
                }
                data.remove(osName);
                data.remove(osServicePack);
                
                //Asset information
                String resourceTag = bnd.getString("sdp.inventory.detailAsset.assetTag");
                // The asset tag falls back to the resource-tag label, and the serial number to the
                // resource-serial label, when the first label is absent. "(empty)" clears either
                // one to "".
                if(data.get(resourceTag) == null){
               	 resourceTag = bnd.getString("sdp.inventory.detailAsset.resTag");         	 
               }
                String serialNo = bnd.getString("sdp.inventory.asset.org.serialnumber");
                if(data.get(serialNo)== null){
               	 serialNo = bnd.getString("sdp.inventory.detailAsset.resSNo");         	 
               }
                String acqDate = bnd.getString("sdp.inventory.detailAsset.acquisitionDate");
                String warrantyExpDate= bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate");
                String expiryDate = bnd.getString("sdp.inventory.detailAsset.expiryDate");
                
                if(data.get(resourceTag) != null){
             	   if(!emptyValue.equals(data.get(resourceTag)))
                      form.setResourceTag(data.get(resourceTag));
             	  else
             		 form.setResourceTag("");
                }
                else if(resrow.get("ASSETTAG") != null)
                     {
                          form.setResourceTag(resrow.get("ASSETTAG").toString());
                     }
                if(data.get(serialNo) != null)   {
             	   if(!emptyValue.equals(data.get(serialNo)))
                      form.setResourceSlNo(data.get(serialNo));
             	  else
             		 form.setResourceSlNo("");
                }
                else if(resrow.get("SERIALNO") != null)
                    {
                         form.setResourceSlNo(resrow.get("SERIALNO").toString());
                    }
                // Dates as in updateAssetFormDetails: request values go through
                // validateDateFormat, and stored millisecond values are formatted only when
                // positive.
                if(data.get(warrantyExpDate) != null)
                    form.setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(data.get(warrantyExpDate)));
                else if(resrow.get("WARRANTYEXPIRY") != null)
                {
                	Long warrantyExpiryDate = new Long(resrow.get("WARRANTYEXPIRY").toString());
                	if(warrantyExpiryDate>0L){
	                     form.setWarrantyExpDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(warrantyExpiryDate)));
                	}
                }
                if(data.get(expiryDate) != null)
                    form.setExpiryDate(CMDBUtil.getInstance().validateDateFormat(data.get(expiryDate)));
                else if(resrow.get("EXPIRYDATE") != null)
                {
                	Long expiryDateVal = new Long(resrow.get("EXPIRYDATE").toString());
                	if(expiryDateVal>0L){
	                    form.setExpiryDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiryDateVal)));
                	}
                    
                }
                if(data.get(acqDate) != null)
                    form.setAcqDate(CMDBUtil.getInstance().validateDateFormat(data.get(acqDate)));
                else if(resrow.get("ACQUISITIONDATE") != null)
                {
                	Long acqDateVal = new Long(resrow.get("ACQUISITIONDATE").toString());
                	if(acqDateVal>0L)
	                    form.setAcqDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(acqDateVal)));
                    
                }
                // Whichever tag and serial labels were chosen above are the ones removed.
                data.remove(resourceTag);
                data.remove(serialNo);
                data.remove(warrantyExpDate);
                data.remove(expiryDate);
                data.remove(acqDate);
                
                Row resCost = null;
                if(dObj.containsTable("ResourceCost"))
                {
                    resCost = dObj.getFirstRow("ResourceCost"); 
                }     
                // "(empty)" is rewritten to "0.0", which is not positive, so the stored COST is
                // used instead; unlike the asset form, clearing does not zero the price. Example:
                // "(empty)" with stored cost 250 keeps 250; "300" sets 300.
                String purchaseCost = bnd.getString("sdp.inventory.detailAsset.purchaseCost");
                if(data.get(purchaseCost) == null)
                	purchaseCost = bnd.getString("sdp.inventory.detailAsset.totalcost");
                try{
                if(emptyValue.equals(data.get(purchaseCost)))
                	data.put(purchaseCost, "0.0");
                if(data.get(purchaseCost) != null && (new Double(data.get(purchaseCost))>0))
                    form.setAssetPrice(data.get(purchaseCost));
                else if(resCost != null)
                    form.setAssetPrice(resCost.get("COST").toString());
                }catch (Exception exp) {
						Object[] param=new Object[2];
						param[0]= purchaseCost;
						param[1]= data.get(purchaseCost)+"";
						throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", param), 3020);    
                }
                data.remove(purchaseCost);
               String vendorName = bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor");
                // A vendor name must resolve or the call fails with 3020. "(empty)" is passed on
                // as the vendor value, and absence keeps the stored VENDORID.
                if(data.get(vendorName) != null && !emptyValue.equals(data.get(vendorName)) ){
                	Long vendorId=getVendor(data.get(vendorName));
                	if(vendorId!=null)
                             form.setVendor(vendorId.toString());
                	else
                	{
                		if(data.get(vendorName)!=null){
                			Object[] param=new Object[1];
                  			param[0]= data.get(vendorName)+"";
                  			throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound", param), 3020);
                		}
                	}
                }
                
               else if(emptyValue.equals(data.get(vendorName)))
             	   form.setVendor(emptyValue);
               else if(resrow.get("VENDORID") != null)
                     form.setVendor(resrow.get("VENDORID").toString());
               data.remove(vendorName);
               
               Long resourceStateId = null;
               String resourceState = bnd.getString("sdp.inventory.detailAsset.AssetState");
               Long newUserId=null;
              // Same state and ownership rules as in updateAssetFormDetails: "(empty)" means "In
              // Store", mandatory ownership needs exactly one owner sub-record, and Assign or
              // Associate is chosen from that record.
              if(data.get(resourceState) != null){
             // To map empty values
             // When resource state id is not configured validation error should be shown.	 
                if(emptyValue.equalsIgnoreCase(data.get(resourceState))) {
                    // an empty asset state falls back to In Store
                        data.put(resourceState, "In Store");
                }
                try{    	
                resourceStateId = CommonAssetUtil.getInstance().getAssetStateId(data.get(resourceState));                	
                }catch(Exception ex) {
             	   Object[] param=new Object[1];
        	     	   param[0]=resourceState;        	  
        	     	  throw new SDPAPIException(bnd.getString("sdp.api.validation.mandatory.customize.notfound", param), 3021);
                }
                
                JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
				Boolean isOwnershipMandatory = false;
				if (stateJSON != null) {
					isOwnershipMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
				}
				Boolean isStateChange = false;
				ArrayList noOfownerInfo = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
				if (noOfownerInfo == null || (noOfownerInfo.size() == 0)) {
					if(isOwnershipMandatory){
						throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
					}
				isStateChange = true;
				}
				else if (noOfownerInfo != null && noOfownerInfo.size() > 1) {
					throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
				}
				
				if(!isStateChange){
						Properties ownerInfo = (Properties) noOfownerInfo.get(0);
						String user = bnd.getString("sdp.inventory.resource.state.user");
						String department = bnd.getString("sdp.inventory.resource.state.department");
						String asset = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");
						if ((ownerInfo.getProperty(user) != null && !ownerInfo.getProperty(user).trim().equals("")) || (ownerInfo.getProperty(department) != null && !ownerInfo.getProperty(department).trim().equals(""))) {
							form.setAssignedType("Assign");
						
						Long userId=ServiceDeskUtil.getInstance().getUserID(ownerInfo.getProperty(user));
						if(userId!=null){
							newUserId = userId;
							form.setUser(userId.toString());
							}
						else if(ownerInfo.getProperty(user) != null && !ownerInfo.getProperty(user).trim().equals("")){
							Object[] param=new Object[1];
									param[0]= ownerInfo.getProperty(user)+"";
									throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.unknown.specified", param), 3020);
						}
						String deptName = ownerInfo.getProperty(department);
						if(deptName!=null){
							Long deptId= AssetUtil.getInstance().getDepartmentId(deptName, ownerInfo.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));
								// When both user and department resolve, they must agree. The
								// message parameters here are the department first, then the user.
								if(userId!=null && deptId!=null){
									Long userDeptId= ServiceDeskUtil.getInstance().getUserDeptID(userId);
									userDeptId=(userDeptId==null ? -1L : userDeptId);
									if(userDeptId.longValue()!=deptId.longValue()){
										Object[] param=new Object[2];
										param[0]=deptName;
										param[1]=ownerInfo.getProperty(user)+"";
										throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept",param), 3020);
									}
								}
								if(deptId!=null)
									form.setDepartment(deptId.toString());
								else if(deptId==null && ownerInfo.getProperty(department) != null && !ownerInfo.getProperty(department).trim().equals("")){
						    		Object[] param=new Object[1];
									param[0]=ownerInfo.getProperty(department)+"";
						    		throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error",param), 3020);
						    	}
						}
						else if(userId!=null)
						{
							Long deptId=ServiceDeskUtil.getInstance().getUserDeptID(userId);
							if(deptId!=null)
								form.setDepartment(deptId.toString());
							}
							
						} else if (ownerInfo.getProperty(asset) != null && !ownerInfo.getProperty(asset).trim().equals("")) {
							form.setAssignedType("Associate");
						
						Long resId= AssetUtil.getInstance().getResourceID(ownerInfo.getProperty(asset));
						if(resId==null){
							// report that the asset to associate with is not found
							Object[] param=new Object[1];
			        		param[0]=ownerInfo.getProperty(asset)+"";
							throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available", param), 3021);
						}
						form.setAsset(resId.toString());
					}
		} else {
			form.setIsStateChange("true");
		}
		} else {
			// With no state in the request, an existing association wins over an owner. The form
			// is set to Associate when a ResourceAssociation row is present, otherwise to Assign
			// with the stored user and department.
			resourceStateId = (Long) resrow.get("RESOURCESTATEID");// No I18N
			if (dObj.containsTable("ResourceAssociation")) {
				form.setAssignedType("Associate");
				Row resAssociationRow = dObj.getFirstRow("ResourceAssociation");
				if (resAssociationRow.get("ASSTTORESOURCEID") != null) {
					form.setAsset(resAssociationRow.get("ASSTTORESOURCEID").toString());
				}
			} else if (dObj.containsTable("ResourceOwner")) {
				form.setAssignedType("Assign");
				Row resourceOwnerRow = dObj.getFirstRow("ResourceOwner");
				if (resourceOwnerRow.get("USERID") != null) {
					newUserId = (Long) resourceOwnerRow.get("USERID");
					form.setUser(resourceOwnerRow.get("USERID").toString());
				}
				if (resourceOwnerRow.get("DEPTID") != null) {
					form.setDepartment(resourceOwnerRow.get("DEPTID").toString());
				}
			}
		}
      	// A resource with no state anywhere falls back to "In Store".
      	data.remove(resourceState);
        if(resourceStateId==null)
        	resourceStateId=CommonAssetUtil.getInstance().getAssetStateId("In Store");
      	 form.setResourceState(resourceStateId.toString());
		 ArrayList noOfLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
			// The first lease sub-record is used, and both its dates are required or the call
			// fails with 3021.
			if (noOfLeaseInfo != null && noOfLeaseInfo.size() > 0) {
				Properties leaseInfo = (Properties) noOfLeaseInfo.get(0);
				form.setIsLeased("true");
					if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate"))==null || leaseInfo.getProperty(bnd.getString("sdp.common.expenddate"))==null){
						throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3021);
					}
				form.setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
				form.setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
					
			} else if(noOfLeaseInfo != null && noOfLeaseInfo.size() > 1) {
				throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
			}
			else {
					 // Without a lease in the request, a stored lease is kept only when the new or
					 // kept user equals the stored owner. Otherwise, or when there is no user at
					 // all, the loaned-asset error is raised.
					 Long oldUserId=null;
					 if(dObj.containsTable("ResourceOwner")){
							Row resourceOwnerRow = dObj.getFirstRow("ResourceOwner");
							if (resourceOwnerRow.get("USERID") != null) {
								oldUserId = (Long) resourceOwnerRow.get("USERID");
							}
						} 
					 if(dObj.containsTable("ResourceLease")){
					 	if(newUserId!=null && newUserId.equals(oldUserId)){
					 		 Row lease=dObj.getFirstRow("ResourceLease");
                             
							 form.setIsLeased("true");
							 Long startDate = (Long)lease.get("STARTTIME");
							 Long endDate = (Long)lease.get("ENDTIME");
							 
							 form.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(startDate)));
							 form.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(endDate)));
							}
					 	else{
					 		throw new SDPAPIException(bnd.getString("api.loaned.asset.user.change"), 3020);
					 	}
					 }
			} 			
                
               //setting location
             String location = bnd.getString("sdp.inventory.detailAsset.Location");
              bnd.getString("sdp.inventory.detailWS.nic");
              bnd.getString("sdp.inventory.detailWS.networkTitle"); 
              bnd.getString("sdp.inventory.detailWS.macAddress");
              bnd.getString("sdp.inventory.detailWS.ipAddress");   
              
               // Location: "(empty)" clears it, absence keeps the stored LOCATION.
               Row resLoc = null;
            	   if(dObj.containsTable("ResourceLocation"))
            		   resLoc = dObj.getFirstRow("ResourceLocation");
              
               if(data.get(location) != null)
               {
            	   if(!emptyValue.equals(data.get(location)))
                    form.setLocation(data.get(location));
            	   else
            		   form.setLocation("");
               }
               else if(resLoc != null && resLoc.get("LOCATION")!= null)
                    form.setLocation(resLoc.get("LOCATION").toString());
               
               data.remove(location);
                   //setting network information to form
                 
              ArrayList noOfnetwork= subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
              // Request network sub-records replace all NICs; without them, the stored NetworkInfo
              // rows are applied again.
              if(noOfnetwork != null && noOfnetwork.size()>0){
            	   
            	  addNetworkDetails(noOfnetwork, form);
              	}
              else if(dObj.containsTable("NetworkInfo")){
              	addNetworkDetails(dObj, form);
              }
                  
              
              // Barcode: "(empty)" clears it, absence keeps the stored barcode text when a
              // BARCODEID is set.
              String barCode = bnd.getString("sdp.inventory.detailAsset.barCode");
                   if(data.get(barCode) != null)
               {
                   if(!emptyValue.equals(data.get(barCode)))
                	   form.setBarCode(data.get(barCode));
               	   else
               		form.setBarCode("");
               }
                   else
                	   if(resrow.get("BARCODEID") != null)
                	   {
                		   form.setBarCode((String)dObj.getFirstValue("Barcodes", "BARCODE"));
                	   }
                   data.remove(barCode);
                   
               // A domain name must resolve in DomainInfo or the call fails with 3020. Absence
               // keeps the stored SystemInfoDomain entry.
               String domainName = bnd.getString("sdp.inventory.workstations.listview.domain");
               if(data.get(domainName) != null){
                   DataObject domainInfo = AssetUtil.getInstance().getDomainInfo(data.get(domainName));
                   if(domainInfo.containsTable("DomainInfo")){
                         Row row = domainInfo.getFirstRow("DomainInfo");
                         form.setDomain((row.get("DOMAINID").toString()));                                    
                 }
                   else if(data.get(domainName)!=null){
                        Object[] param=new Object[1];
                        param[0]= data.get(domainName)+"";
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.domain.notfound", param), 3020);
                       }
               } 
               else  if(dObj.containsTable("SystemInfoDomain"))
               {
                    Row row = dObj.getFirstRow("SystemInfoDomain");
                    form.setDomain((row.get("DOMAINID").toString()));                     
               }
               
               data.remove(domainName);
               
               // The DNS server comes from the request as a one-element array, else from the first
               // stored NetworkDnsInfo row.
               String dnsServerName = bnd.getString("sdp.inventory.detailWS.dnsServerName");
               if(data.get(dnsServerName) != null)
                    form.setDnsServer(new String[]{data.get(dnsServerName)});
               else  if(dObj.containsTable("NetworkDnsInfo"))
               {
                    Row row = dObj.getFirstRow("NetworkDnsInfo");
                    form.setDnsServer(new String[]{(String)row.get("DNSSERVERNAME")});                     
               }
               //setting monitor details to form
               
         ArrayList noOfMonitor= subColumns.get("Monitor Details");
         // Monitor sub-records are keyed by the literal "Monitor Details". Without them, stored
         // MonitorInfo rows are applied again.
         if(noOfMonitor != null && noOfMonitor.size()>0){
       	  addMonitorDetails(noOfMonitor, form);
         	}
      
         else if(dObj.containsTable("MonitorInfo")){
        	 addMonitorDetails(dObj, form);
         }
             
         
         String mouseType = bnd.getString("sdp.inventory.csvimport.mousetype");
         String mouseManufacturer = bnd.getString("sdp.inventory.detailWS.mouseMan");
         String mouseSerialNumber = bnd.getString("sdp.inventory.detailWS.mouseSN");
         
             //Details Related to Mouse
          Row mouseRow = null;
            // Mouse and keyboard fields take the request value, else the stored row, and are
            // removed from the map afterwards.
            if(dObj.containsTable("MouseInfo"))
                 mouseRow = dObj.getFirstRow("MouseInfo");     
           
             if(data.get(mouseType) != null)
                form.setMouseType(data.get(mouseType));
             else if(mouseRow != null)
            	 form.setMouseType((String)mouseRow.get("MOUSETYPE"));
             
             if(data.get(mouseManufacturer) != null)
                  form.setMouseManufacturer(data.get(mouseManufacturer));
             else if(mouseRow != null)
               	form.setMouseManufacturer((String)mouseRow.get("MOUSEMANUFACTURER"));
             
             if(data.get(mouseSerialNumber) != null)
               	form.setMouseSerialNumber(data.get(mouseSerialNumber));
                 else if(mouseRow != null)
               form.setMouseSerialNumber((String)mouseRow.get("MOUSESERIALNUMBER"));
             
             data.remove(mouseType);
             data.remove(mouseSerialNumber);
             data.remove(mouseManufacturer);
              
             //Details related to Keyboard
             
             Row keyboardInfo = null;
            if(dObj.containsTable("KeyboardInfo"))
                 keyboardInfo = dObj.getFirstRow("KeyboardInfo");
                     
            String keyboardType = bnd.getString("sdp.inventory.wsDetailView.hw.kbType");
            String keyboardManufacturer = bnd.getString("sdp.inventory.detailWS.keyboardMan");
            String keyboardSerialNumber = bnd.getString("sdp.inventory.detailWS.keyboardSN");
             
            if(data.get(keyboardType) != null)
                form.setKeyboardType(data.get(keyboardType));
            else if(keyboardInfo != null)
            	form.setKeyboardType((String)keyboardInfo.get("KEYBOARDTYPE"));
          
            if(data.get(keyboardManufacturer) != null)
                 form.setKeyboardManufacturer(data.get(keyboardManufacturer));
             else if(keyboardInfo != null)
            	 form.setKeyboardManufacturer((String)keyboardInfo.get("MANUFACTURER"));
             
           
            if(data.get(keyboardSerialNumber) != null)
                form.setKeyboardSerialNumber(data.get(keyboardSerialNumber));
             else if(keyboardInfo != null)
            	 form.setKeyboardSerialNumber((String)keyboardInfo.get("KEYBOARDSERIALNUMBER"));
             
             data.remove(keyboardType);
             data.remove(keyboardManufacturer);
             data.remove(keyboardSerialNumber);
           
             
             String siteLabel = bnd.getString("sdp.inventory.workstation.listview.site");
             // A site name that does not resolve fails with 3020. Absence keeps the stored SITEID.
             if(data.get(siteLabel) != null)
             {
               Long siteId = AssetUtil.getInstance().getSiteId(data.get(siteLabel));
                  if(siteId != null){
                    form.setSite(siteId.toString());
               }
                 else if(data.get(siteLabel)!=null){
                       Object[] param=new Object[1];
                       param[0]= data.get(siteLabel)+"";
                       throw new SDPAPIException(bnd.getString("sdp.admin.api.site.notfound", param), 3020);
                      }
             }
             else if(resLoc != null && resLoc.get("SITEID")!= null)
                  form.setSite(resLoc.get("SITEID").toString());
           
             
            // Records the acting technician on the form.
            form.setCiAddedby(technicianId);
                
            //Adding additional fields to form
             addAdditionalFields(form,data,"Workstation_Fields",true);
            // Workstation_Fields first, then Resource_Fields with the prefix flag, so resource
            // custom fields use the AssetudfName setters.
            addAdditionalFields(form,data,"Resource_Fields",true);
            
     	   ArrayList noOfnetworkOfWS= subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
            // For IT resources, the first network sub-record's IP and MAC are also written into
            // the map as network-info columns.
            if(noOfnetworkOfWS != null && noOfnetworkOfWS.size()>0 && resrow!= null && AssetUtil.getInstance().isITResource((Long)resrow.get("COMPONENTID"))){
         	  addNetworkDetails(noOfnetworkOfWS, data);
           	}
            
            form.setAllCIDataHash(data);
            
        }
        catch(SDPAPIException sdex){
        	throw sdex; 
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(),3001);
        }
    }

	/**
	 * True only when the text yields an IPv6 address; any exception gives false.
	 * InetAddress.getByName resolves a name that is not a literal address through a name lookup,
	 * so a host name is judged by the address it resolves to.
	 */
	public static boolean isIpv6Address(String address) {
		try {
			InetAddress inetAddr = InetAddress.getByName(address);
			return inetAddr instanceof Inet6Address;
		} catch (final Exception exp) {
			return false;
		}
	}

	/**
	 * Copies only the IP and MAC of the first network sub-record into the CI_NetworkInfo_* map
	 * entries. The IP must pass isValidIp or isIpv6Address, else the call fails with 3020.
	 */
	private void addNetworkDetails(ArrayList noOfnetwork, Map<String,String> ciDetailsMap) throws Exception {
		if(noOfnetwork != null && noOfnetwork.size() > 0) {
			String nicName = bnd.getString("sdp.inventory.detailWS.nic");
			String networkName = bnd.getString("sdp.inventory.detailWS.networkTitle");
			String macAddress = bnd.getString("sdp.inventory.detailWS.macAddress");
			String iPAddress = bnd.getString("sdp.inventory.detailWS.ipAddress");
			String dhcpServer = bnd.getString("sdp.inventory.wsDetailView.hw.dhcpServer");
			String dnsServer = bnd.getString("sdp.inventory.detailWS.dnsServerName");
			String defGateWay = bnd.getString("sdp.inventory.detailWS.defGateway");
		
			int networkSize = noOfnetwork.size();
			String[] ipAddresses = new String[networkSize];
			String[] nicNames = new String[networkSize];
			String[] macAddresses = new String[networkSize];
			String[] networks = new String[networkSize];
			String[] dhcpServers = new String[networkSize];
			String[] isDhcpServers = new String[networkSize];
			String[] dnsServers = new String[networkSize];
			String[] gateWays = new String[networkSize];
			Properties prop = null;
			int i= 0;
			if(networkSize > 0) {
				prop = (Properties) noOfnetwork.get(i);
				ipAddresses[i] =  prop.getProperty(iPAddress);
				nicNames[i] =  prop.getProperty(nicName);
				macAddresses[i] =  prop.getProperty(macAddress);
				networks[i] =  prop.getProperty(networkName);
				if(!(AssetUtil.getInstance().isValidIp(ipAddresses[i])) && !isIpv6Address(ipAddresses[i])){
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", new String[] {iPAddress}), 3020);
				}
				if(prop.getProperty(dhcpServer) != null) {
					dhcpServers[i] =  prop.getProperty(dhcpServer);
					isDhcpServers[i] = "true";
				}else {
					dhcpServers[i] =  null;
				}
				dnsServers[i] =  prop.getProperty(dnsServer);
				gateWays[i] =  prop.getProperty(defGateWay);
			}
			ciDetailsMap.put("CI_NetworkInfo_IPADDRESS", ipAddresses[i]);
			ciDetailsMap.put("CI_NetworkInfo_MACADDRESS", macAddresses[i]);
		}	
	}

	/**
	 * Sets the fields common to all CI forms (type, ID, name, description and site) from the
	 * request map, with the stored CI row as fallback.
	 */
	private void updateCommonCIFormDetails(AddCIForm form, DataObject dObj) throws SDPAPIException{
		try {
			Map<String, String> data = form.getAllCIDataHash();
			// The CI type cannot change: any value under the CI-type label fails with 3022.
			String ciTypeName = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType");
			if(data.get(ciTypeName) != null) {
				Object[] param = new Object[1];
				param[0] = data.get(ciTypeName)+"";
				throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.cannot.change", param), 3022);
			}
			Row cirow = dObj.getFirstRow("CI");
			form.setCiTypeId(cirow.get("CITYPEID").toString());
			// Name order: the common-name label, then the CI-name label, then the stored CINAME.
			// "(empty)" in any case fails, because a CI must keep a name.
			String ciNameLabel = bnd.getString("sdp.common.name").trim();
            String ciName = (String)cirow.get("CINAME");
			if(data.get(ciNameLabel) != null) {
				ciName = data.get(ciNameLabel);
			} else {
				ciNameLabel = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName");
				if(data.get(ciNameLabel) != null) {
					ciName = data.get(ciNameLabel);
				}
			}
			if(emptyValue.equalsIgnoreCase(ciName)){
				throw new SDPAPIException(bnd.getString("sdp.admin.api.ciname.cannot.change"), 3022);
			}
			form.setCiId(cirow.get("CIID").toString());
			form.setCiName(ciName);
			// Description comes from the request, else from the stored row. An "(empty)" value
			// leaves the form description unset.
			String descLabel = bnd.getString("sdp.common.desc");
            String desc = (String)cirow.get("DESCRIPTION");
			if(data.get(descLabel) != null) {
				desc = data.get(descLabel);
			}
			if(!emptyValue.equals(desc)) {
				form.setCiDescription(desc);
			}
			
			String siteLabel = bnd.getString("sdp.inventory.workstation.listview.site");
			// A site that does not resolve fails with 3020 unless it is "(empty)", which sets no
			// site. Absence keeps the stored SITEID.
			if(data.get(siteLabel) != null) {
				Long siteId = AssetUtil.getInstance().getSiteId(data.get(siteLabel));
				if(siteId != null) {
					form.setCiSite(siteId.toString());
				}else if (!emptyValue.equals(data.get(siteLabel))) {
					Object[] param = new Object[1];
					param[0] = data.get(siteLabel)+"";
					throw new SDPAPIException(bnd.getString("sdp.admin.api.site.notfound", param), 3020);
				}
			}else {
				if(cirow.get("SITEID") != null) {
					form.setCiSite(cirow.get("SITEID").toString());
				}
			}
 		}catch (SDPAPIException sdex) {
			throw sdex;
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
	}

    /**
     * Builds the report-designer query for a CI type: the request's criteria become designer
     * criteria, and the keys of returnColumnList become display columns; the map's values are
     * ignored. The method is synchronized on this executor while the user's designer object is
     * configured and queried step by step.
     */
    private synchronized SelectQuery getSelectQuery(String moduleName, Document inputXML,Map<String,String> returnColumnList) throws SDPAPIException{
		try{
			Long moduleId = SDPAPIUtil.getInstance().getModuleID(moduleName);
			ArrayList<XmlCriteria> criterias = SDPAPIXMLUtil.getInstance().getCriterias(inputXML);
			
			// The designer object is fetched for the current user and reconfigured on every call.
			CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
			if (moduleId == null) {
				throw new SDPAPIException("No rows found for the module ["+moduleName+"]", 3000);
			}
			crd.setModuleID(moduleId);
			// With no request criteria, the designer criteria are explicitly set to null.
			if(criterias.size() > 0) {
				crd.setCriteriaDetails(SDPAPIUtil.getInstance().getCriteriaColumns(moduleId,criterias,locale));
			}else {
				crd.setCriteriaDetails(null);
			}
			ArrayList updateColumn = new ArrayList(returnColumnList.size());
			Iterator it = returnColumnList.keySet().iterator();
			while(it.hasNext()) {
				updateColumn.add(it.next());
			}
			crd.setDisplayColumnList(SDPAPIUtil.getInstance().getReturnColumnIDs(moduleId,updateColumn,locale));
			
			Hashtable sqlinfo=null;
			// A designer error containing "Select columns not given" becomes 3025, listing the
			// requested columns. Any other error is rethrown.
			try{
					sqlinfo=crd.getQuery(locale,false);
			}catch(Exception e){
					if(e.getMessage().indexOf("Select columns not given")>=0) {
						Object[] param = new Object[1];
						param[0] = updateColumn.toString();
						throw new SDPAPIException(bnd.getString("sdp.api.column.not.found", param),3025);
					}else {
						throw e;
					}
			}

			// The query object is taken from the designer result under "select_query_object".
			SelectQuery sql=(SelectQuery)sqlinfo.get("select_query_object");
			logger.log(Level.INFO,"Executing SelectQuery For CI with site criteria {0}",RelationalAPI.getInstance().getSelectSQL(sql));

			return sql;
		}catch (SDPAPIException sdex) {
			throw sdex;
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
    }

	/**
	 * Requires at least one <newvalue> element and refuses more than one with 3006. A null
	 * document, or one without <newvalue>, fails with 3021.
	 */
	private void xmlValidation(Document doc) throws SDPAPIException{
		if(doc != null && doc.getElementsByTagName("newvalue").item(0) != null){
			if (doc.getElementsByTagName("newvalue").getLength() > 1){
				Object[] param = new Object[1];
				param[0] = "<newvalue>";
				throw new SDPAPIException(bnd.getString("sdp.admin.api.xml.unsupported.operation", param), 3006);
			}
		}else{
			throw new SDPAPIException(bnd.getString("sdp.admin.api.xml.nofields.toupdate"), 3021);
		}	
	}

	/**
	 * Adds every record in the request independently. A failing record is collected with its error
	 * instead of aborting the call, and the request Document is rewritten with success, failed and
	 * total counts.
	 */
	public String add(Document inputXML) throws SDPAPIException{
		try{
			ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, bnd);
			
			Map<Object, Object> success = new LinkedHashMap();
			Map<Object, Object> failed = new LinkedHashMap();
			// The common-name label is the first key used to name a failed record.
			String ciName = bnd.getString("sdp.common.name").trim();
			DataObject dObj = null;
			for(XmlRecordDetails record : records) {
				try{
					dObj = addCI(record);
					// In MDH setups a department result is reported with the CI ID found for the
					// department; otherwise the new CI row's ID and name are reported.
					if(MDHSettings.getInstance().isMDHSetup() && dObj.containsTable("DepartmentDefinition")){
						Long deptId = (Long)dObj.getFirstRow("DepartmentDefinition").get("DEPTID");
						Long deptCiID = CMDBUtil.getInstance().getCIIDForDepartment(deptId);
						success.put(deptCiID, dObj.getFirstRow("DepartmentDefinition").get("DEPTNAME"));
					}else{
						success.put(dObj.getFirstRow("CI").get("CIID"), dObj.getFirstRow("CI").get("CINAME"));
					}
				}catch (Exception ex) {
					// Failures are keyed by the record's name (common-name label, else CI-name
					// label). Two failing records with the same name share one entry, with the
					// later message winning; a record without a name is keyed by null.
					ex.printStackTrace();
					if(record.getRecords().get(ciName) != null) {
						failed.put(record.getRecords().get(ciName),ex.getMessage());
					}else {
						failed.put(record.getRecords().get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName")),ex.getMessage());
					}
				}
			}
			// The request's <records> element is removed before the response is written into the
			// same document.
			Element apitag = (Element)inputXML.getElementsByTagName("API").item(0);
			apitag.removeChild((Element)inputXML.getElementsByTagName("records").item(0));
			SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
			// Overall status: success when every record succeeded and there was at least one;
			// partial with "3002" for a mix; the failure message with "3016" when everything
			// failed or there were no records.
			if(failed.size() == 0 && success.size() > 0) {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("ae.cmdb.addRelForWs.success"), locale, technicianId);
			}else if(success.size() > 0 && failed.size() > 0) {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.failed"), locale, technicianId,"3002",bnd.getString("sdp.admin.api.partiallyadded"));
			}else {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.error.message"), locale, technicianId,"3016",bnd.getString("sdp.common.failed"));
			}
			Element detailsTag = inputXML.createElement("Details");
			apitag.appendChild(detailsTag);
			Element recordsTag = inputXML.createElement("records");
			recordsTag.setAttribute("failed", failed.size()+"");
			recordsTag.setAttribute("success", success.size()+"");
			// total counts the records parsed, so it can exceed success plus failed when the names
			// of failed records collide.
			recordsTag.setAttribute("total", records.size()+"");
			
			if(success.size() > 0) {
				Element successTag = inputXML.createElement("success");
				Object ciId = null;
				Iterator it = success.keySet().iterator();
				while(it.hasNext()) {
					ciId = it.next();
					Element ciElement = inputXML.createElement("ci");
					ciElement.setAttribute("id",ciId.toString());
					ciElement.appendChild(inputXML.createTextNode(success.get(ciId).toString()));
					successTag.appendChild(ciElement);
				}
				recordsTag.appendChild(successTag);
			}
			
			if(failed.size() > 0) {
				Element failedTag = inputXML.createElement("failed");
				Object ciNameValue = null;
				Iterator it = failed.keySet().iterator();
				while(it.hasNext()) {
					ciNameValue = it.next();
					Element ciElement = inputXML.createElement("ci");
					Element ciNameEle = inputXML.createElement("name");
					// A failure without a name shows the mandatory-field message as both the name
					// and the error.
					if(ciNameValue == null) {
						ciNameEle.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
					}else {
						ciNameEle.appendChild(inputXML.createTextNode(ciNameValue.toString()));
					}
					ciElement.appendChild(ciNameEle);
					Element ciError = inputXML.createElement("error");
					if(ciNameValue == null || failed.get(ciNameValue) == null) {
						ciError.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
					}else {
						ciError.appendChild(inputXML.createTextNode(failed.get(ciNameValue).toString()));
					}
					ciElement.appendChild(ciError);
					failedTag.appendChild(ciElement);
				}
				recordsTag.appendChild(failedTag);
			}
			detailsTag.appendChild(recordsTag);
			Element operationTag = (Element)inputXML.getElementsByTagName("operation").item(0);
			operationTag.appendChild(detailsTag);
		}catch (SDPAPIException sdpex) {
			throw sdpex;
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
		return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }


    /**
     * <p>Adds a CI based on the CI type.</p>
     *
     * @param xmlRecordDetails - XML parsed data
     * @return result of adding the CI
     * @throws SDPAPIException - Throws SDPAPIException if some data isn't filled properly
     */
    private DataObject addCI(XmlRecordDetails xmlRecordDetails) throws SDPAPIException {
        // Builds the form for one new CI from the request alone: the type from the CI-type label
        // or from the model or product, then site and permission checks, a form subclass per
        // category, label-to-ID translation, an unknown-column check, and finally
        // CMDBUtil.handleAddCI.
        DataObject output = null;
        String tmpCIName = null,
                ciName = null;  // Kept so that the original CI name can be restored in the record
        try {
            HashMap<String, String> mainColumns = xmlRecordDetails.getRecords();
            HashMap<String, ArrayList> subColumns = xmlRecordDetails.getSubRecords();
            // A record with no main values fails with 3018.
            if (mainColumns.size() <= 0) {
                throw new SDPAPIException(3018);
            }

            // ciName holds the label under which the name was found: the common name first, else
            // the CI-name label. With neither, a plain Exception is thrown, which the outer catch
            // turns into the unable-to-add message with 3001.
            ciName = bnd.getString("sdp.common.name").trim();
            if (mainColumns.get(ciName) == null || mainColumns.get(ciName).toString().trim().equals("")) {
                ciName = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName").trim();
                if (mainColumns.get(ciName) == null || mainColumns.get(ciName).toString().trim().equals("")) {
                    throw new Exception(bnd.getString("sdp.admin.api.ciname.cannot.empty"));
                }
            }
            // tmpCIName holds the name value itself; the processing below removes the name label
            // from the map, and the finally block puts it back.
            tmpCIName = mainColumns.get(ciName);


            Long ciTypeId = null;
            String componentName = null;
            Long componentId = null;
            // Without a CI type, the type is derived from the component: the model label is tried,
            // then the product label. A missing component fails with 3021.
            String ciType = mainColumns.get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType").trim());
            if (ciType == null || ciType.trim().equals("")) {
                componentName = bnd.getString("sdp.inventory.workstations.listview.model");
                componentId = CommonAssetUtil.getInstance().getComponentID(mainColumns.get(componentName));
                if (componentId == null) {
                    componentName = bnd.getString("sdp.inventory.detailAsset.productName");
                    componentId = CommonAssetUtil.getInstance().getComponentID(mainColumns.get(componentName));
                }
                if (componentId == null) {
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3021);
                }

                ciTypeId = CMDBUtil.getCITypeIdForComponent(componentId);
            } else {
                ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
            }

            // The message carries the type name given in the request, which is null when the type
            // came from a component.
            if (ciTypeId == null) {
                Object[] ps = new Object[1];
                ps[0] = ciType;
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", ps), 3021);
            }
            // The type data supplies OTHERMAPTO, which picks the category branch, and the
            // ComponentType row, which marks asset types.
            DataObject ciTypeDetails = CMDBUtil.getInstance().getCITypeData(ciTypeId);

            AddCIForm addCIForm = new AddCIForm();
            addCIForm.setDataFromAPI(true);

            String otherMapTo=(String)ciTypeDetails.getFirstRow("CIType").get("OTHERMAPTO");
            // A site name must resolve, else the call fails with 3020. With restricted access to
            // "Assets", it must also be one of the technician's sites. Without a site, the
            // technician needs "Resources not in any site" or SDAdmin.
            if(mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site")) != null)
            {
                Long siteId = AssetUtil.getInstance().getSiteId(mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site")));

                if(siteId == null)
                {
                    Object[] param = new Object[1];
                    param[0] = mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site")) + "";
                    String errMsg = bnd.getString("sdp.admin.api.site.notfound", param);
                    throw new SDPAPIException(errMsg, 3020);
                }
                else
                {
                    addCIForm.setCiSite(siteId.toString());
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",technicianId))
                    {
                        Vector usersSiteList = ServiceDeskUtil.getInstance().getSites(technicianId);
                        if (!usersSiteList.contains(siteId)) {
                            Object[] param = new Object[1];
                            param[0] = mainColumns.get(bnd.getString("sdp.inventory.workstation.listview.site"));
                            String errMsg = bnd.getString("sdp.api.add.asset.no.permissions", param);
                            throw new SDPAPIException(errMsg);
                        }
                    }
                }
            }
            else
            {
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",technicianId))
                {
                    String errMsg = bnd.getString("sdp.api.add.asset.withoutsite.no.permissions");
                    throw new SDPAPIException(errMsg, 3016);
                }
            }

            // Types with a ComponentType row are assets. The name must not already exist as a
            // resource (3024); then workstation and server types get AddWorkstationForm and the
            // other asset types get AssetDefForm.
            if(ciTypeDetails.containsTable("ComponentType"))
            {
                Row componentTypeRow = ciTypeDetails.getFirstRow("ComponentType");
                String componentTypeName = (String)componentTypeRow.get("COMPONENTTYPENAME");
                if(componentTypeName != null){

                    if(isAlreadyAvailable(mainColumns.get(ciName))){
                        Object[] params = new Object[]{componentTypeName,mainColumns.get(ciName)+""};
                        String errMsg = bnd.getString("sdp.admin.api.resource.already.exists",params);
                        throw new SDPAPIException(errMsg,3024);
                    }
                    if(componentTypeName.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))
                            || componentTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server"))){

                        // Replacing the form drops the site set above; it is set again near the
                        // end of this branch through setSite.
                        addCIForm = new AddWorkstationForm();
                        addCIForm.setDataFromAPI(true);
                        ((AddWorkstationForm) addCIForm).setWsName(mainColumns.get(ciName));

                        String exp=bnd.getString("sdp.inventory.workstations.listview.model");
                        if (AssetUtil.getInstance().getEditedProductType("Server").equals(componentTypeName)) {
                            ((AddWorkstationForm) addCIForm).setIsServer("true");
                            // Server VM flags are handled as in updateWorkstationFormDetails: a
                            // "VM Host" name is turned into its resource ID, and the keys are
                            // removed.
                            if (mainColumns.containsKey("Is VM Host")) {
                                ((AddWorkstationForm) addCIForm).setIsVMHost(mainColumns.get("Is VM Host"));
                                if (mainColumns.containsKey("Allowed VMs")) {
                                    ((AddWorkstationForm) addCIForm).setAllowedVMs(mainColumns.get("Allowed VMs"));
                                }
                                mainColumns.remove("Is VM Host");
                                mainColumns.remove("Allowed VMs");
                            } else if (mainColumns.containsKey("Is Virtual Machine")) {
                                ((AddWorkstationForm) addCIForm).setIsVirtualMachine(mainColumns.get("Is Virtual Machine"));
                                if (mainColumns.containsKey("VM Host")) {
                                    String hostName = mainColumns.get("VM Host");
                                    ((AddWorkstationForm) addCIForm).setVmHost(AssetUtil.getInstance().getResourceID(hostName).toString());
                                }
                                mainColumns.remove("Is Virtual Machine");
                                mainColumns.remove("VM Host");
                            }
                        }
                        // The component comes from the model label. Failing that, the product
                        // label must be present, and getComponentDefIdForDiscovery supplies the ID
                        // for that product name.
                        Long componentID=CommonAssetUtil.getInstance().getComponentID(mainColumns.get(exp));
                        if (componentID == null) {
                            exp = bnd.getString("sdp.inventory.detailAsset.productName");
                            if (mainColumns.get(exp) == null) {
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3021);
                            }
                            Boolean addingNewCustomProd=true;
                            SelectQuery getPro = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
                            getPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                            getPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), mainColumns.get(exp), 0));
                            DataObject dDobPro = DataAccessUtil.getInstance().get(getPro);
                            if(dDobPro!= null && dDobPro.containsTable("ComponentDefinition"))
                                addingNewCustomProd=false;

                            componentID = AssetUtil.getInstance().getComponentDefIdForDiscovery(mainColumns.get(exp), null, AssetUtil.getInstance().getComponentTypeId(componentTypeName));
                            // When no ComponentDefinition row had that name before the call, the
                            // component's ComponentDefinitionComputer rows get the computer-group
                            // ID of "Desktop".
                            if(addingNewCustomProd && componentID!=null) {
                                UpdateQuery uqComGrp = new UpdateQueryImpl("ComponentDefinitionComputer");
                                uqComGrp.setUpdateColumn("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                                uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"), componentID, 0));
                                DataAccessUtil.getInstance().update(uqComGrp);
                            }
                        }
                        // When there is still no component, the call fails with 3020, naming the
                        // product.
                        if (componentID == null) {
                            Object[] params = new Object[]{mainColumns.get(exp)};
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.product.unknown.specified", params), 3020);
                        }
                        ((AddWorkstationForm) addCIForm).setComponentID(componentID.toString());
                        ((AddWorkstationForm) addCIForm).setServiceTag(mainColumns.get(bnd.getString("ae.cmdb.source.servTag")));
                        ((AddWorkstationForm) addCIForm).setWsManufacturer(mainColumns.get(bnd.getString("sdp.inventory.detailWS.manufacturer")));
                        ((AddWorkstationForm) addCIForm).setWsModel(mainColumns.get(exp));
                        // The model, service-tag and manufacturer labels are removed once copied
                        // to the form.
                        mainColumns.remove(exp);
                        mainColumns.remove(bnd.getString("ae.cmdb.source.servTag"));
                        mainColumns.remove(bnd.getString("sdp.inventory.detailWS.manufacturer"));

                        ArrayList noOfProcessor = subColumns.get(bnd.getString("sdp.inventory.detailWS.processorDetails"));
                        addProcessorDetails(noOfProcessor, (AddWorkstationForm) addCIForm);

                        //RAM Capacity
                        String ramExp = bnd.getString("sdp.inventory.detailWS.ram.label");
                        // RAM uses the RAM label unless it is missing or not positive, then the
                        // total-physical-memory label. Only a positive integer is set, and a
                        // non-integer fails with 3020.
                        if(mainColumns.get(ramExp) == null || new Integer(mainColumns.get(ramExp)) <= 0) {
                            ramExp = bnd.getString("sdp.inventory.wsDetailView.hw.totPhyMemory");
                        }
                        try
                        {
                            if(mainColumns.get(ramExp)!=null && new Integer(mainColumns.get(ramExp))>0)
                            {
                                ((AddWorkstationForm)addCIForm).setMemoryCapacity(mainColumns.get(ramExp));
                            }
                        }
                        catch(Exception exp1)
                        {
                            Object[] params = new Object[2];
                            params[0] = ramExp;
                            params[1] = mainColumns.get(ramExp)+"";
                            String errMsg = bnd.getString("sdp.admin.api.data.invalid",params);
                            throw new SDPAPIException(errMsg,3020);
                        }

                        //Virtual Memory
                        String constantExp = bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
                        try
                        {
                            if(mainColumns.get(constantExp)!=null && new Integer(mainColumns.get(constantExp))>0)
                            {
                                ((AddWorkstationForm)addCIForm).setVirtualCapacity(mainColumns.get(constantExp));
                            }
                        }
                        catch(Exception exp1)
                        {
                            Object[] params = new Object[2];
                            params[0] = bnd.getString("sdp.inventory.wsDetailView.ws.virtualMemory");
                            params[1] = mainColumns.get(constantExp)+"";
                            String errMsg = bnd.getString("sdp.admin.api.data.invalid",params);
                            throw new SDPAPIException(errMsg,3020);
                        }
                        // Both memory labels are removed whether or not a value was set.
                        mainColumns.remove(ramExp);
                        mainColumns.remove(constantExp);

                        //OS Details
                        constantExp=bnd.getString("sdp.inventory.workstations.listview.osNameFilter");
                        String constantExp1=bnd.getString("sdp.inventory.detailWS.osServicePack");
                        ((AddWorkstationForm) addCIForm).setOsName(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setOsServicePack(mainColumns.get(constantExp1));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(constantExp1);

                        //Asset Info
                        constantExp = bnd.getString("sdp.inventory.detailAsset.assetTag");
                        // The tag falls back to the resource-tag label and the serial number to
                        // the resource-serial label. Dates pass through validateDateFormat.
                        if(mainColumns.get(constantExp) == null) {
                            constantExp = bnd.getString("sdp.inventory.detailAsset.resTag");
                        }
                        String snoExp=bnd.getString("sdp.inventory.asset.org.serialnumber") ;
                        if(mainColumns.get(snoExp) == null) {
                            snoExp = bnd.getString("sdp.inventory.detailAsset.resSNo");
                        }
                        String acDate=bnd.getString("sdp.inventory.detailAsset.acquisitionDate") ;
                        String warrexp=bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate") ;
                        String expiry=bnd.getString("sdp.inventory.detailAsset.expiryDate") ;
                        ((AddWorkstationForm) addCIForm).setResourceTag(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setResourceSlNo(mainColumns.get(snoExp));
                        ((AddWorkstationForm) addCIForm).setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(warrexp)));
                        ((AddWorkstationForm) addCIForm).setExpiryDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(expiry)));
                        ((AddWorkstationForm) addCIForm).setAcqDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(acDate)));

                        mainColumns.remove(constantExp);
                        mainColumns.remove(snoExp);
                        mainColumns.remove(warrexp);
                        mainColumns.remove(expiry);
                        mainColumns.remove(acDate);

                        constantExp=bnd.getString("sdp.inventory.detailAsset.purchaseCost") ;
                        if(mainColumns.get(constantExp) == null) {
                            constantExp = bnd.getString("sdp.inventory.detailAsset.totalcost");
                        }
                        try {
                            // Only a positive number that is not "(empty)" sets a price. A
                            // non-number fails with 3020, naming the label.
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString()) && new Double(mainColumns.get(constantExp)) >0) {
                                ((AddWorkstationForm) addCIForm).setAssetPrice(mainColumns.get(constantExp));
                            }
                        }catch(Exception exp1)
                        {
                            Object[] params = new Object[2];
                            params[0] = constantExp;
                            params[1] = mainColumns.get(constantExp)+"";
                            String errMsg = bnd.getString("sdp.admin.api.data.invalid",params);
                            throw new SDPAPIException(errMsg,3020);
                        }
                        mainColumns.remove(constantExp);

                        constantExp=bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor") ;
                        // A vendor name that does not resolve fails with 3020, unless it is empty
                        // or "(empty)".
                        Long vendorID = getVendor(mainColumns.get(constantExp));
                        if (vendorID != null) {
                            ((AddWorkstationForm) addCIForm).setVendor(vendorID.toString());
                        } else {
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                Object[] params = new Object[]{mainColumns.get(constantExp) + ""};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound", params), 3020);
                            }
                        }
                        mainColumns.remove(constantExp);

                        Long resourceState=null;
                        constantExp=bnd.getString("sdp.inventory.detailAsset.AssetState");
                        // Ownership and lease are read only when a state is given. A lease with
                        // both dates makes an owner mandatory whatever the state says. Example: a
                        // state without mandatory ownership, plus a lease sub-record and no owner,
                        // fails with 3021.
                        if( mainColumns.get(constantExp) != null)
                        {
                            resourceState = CommonAssetUtil.getInstance().getAssetStateId(mainColumns.get(constantExp));
                            JSONObject stateProperties = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceState);
                            Boolean isOwnershipMandatory= false;
                            if(stateProperties!=null)
                                isOwnershipMandatory=stateProperties.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());

                            ArrayList listLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
                            if(listLeaseInfo != null && listLeaseInfo.size() >0 ){
                                Properties leaseInfo= (Properties) listLeaseInfo.get(0);
                                ((AddWorkstationForm) addCIForm).setIsLeased("true");
                                if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")) !=null && leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")) !=null)
                                {
                                    ((AddWorkstationForm) addCIForm).setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
                                    ((AddWorkstationForm) addCIForm).setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
                                    isOwnershipMandatory = true;
                                }
                                else
                                {
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3020);
                                }
                            }
                            else if(listLeaseInfo != null && listLeaseInfo.size() >1 )
                            {
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
                            }
                            Boolean isChangeState=false;
                            ArrayList listOwnerShipInfo = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
                            // No owner sub-record with optional ownership marks a pure state
                            // change. More than one owner fails with 3020.
                            if(listOwnerShipInfo == null || listOwnerShipInfo.size() == 0){
                                if(isOwnershipMandatory){
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
                                }else{
                                    isChangeState=true;
                                }
                            }
                            if(listOwnerShipInfo != null && listOwnerShipInfo.size() > 1 ){
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
                            }
                            if(!isChangeState) {
                                Properties ownership = (Properties) listOwnerShipInfo.get(0);
                                String userName = bnd.getString("sdp.inventory.resource.state.user");
                                String deptName = bnd.getString("sdp.inventory.resource.state.department");
                                String associateName = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");
                                // Same owner rules as on update: Assign for a user or department,
                                // Associate for an asset name, with the same resolution errors and
                                // the check that user and department agree.
                                if ((ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) || (ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals(""))) {
                                    ((AddWorkstationForm) addCIForm).setAssignedType("Assign");

                                    Long userID = ServiceDeskUtil.getInstance().getUserID(ownership.getProperty(userName));
                                    if (userID != null) {
                                        ((AddWorkstationForm) addCIForm).setUser(userID.toString());
                                    } else {
                                        if (ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(userName) + ""};
                                            String errMsg = bnd.getString("sdp.admin.api.owner.unknown.specified", params);
                                            throw new SDPAPIException(errMsg, 3020);
                                        }
                                    }

                                    String departmentName = ownership.getProperty(deptName);
                                    if (departmentName != null) {
                                        Long departmentID = AssetUtil.getInstance().getDepartmentId(departmentName, ownership.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));

                                        if (userID != null && departmentID != null) {
                                            Long departmentIDOfUser = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            departmentIDOfUser = departmentIDOfUser == null ? -1L : departmentIDOfUser;
                                            if (departmentIDOfUser.longValue() != departmentID.longValue()) {
                                                Object[] params = new Object[]{ownership.getProperty(userName) + "", departmentName};
                                                throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept", params), 3020);
                                            }
                                        }

                                        if (departmentID != null) {
                                            ((AddWorkstationForm) addCIForm).setDepartment(departmentID.toString());
                                        } else if (departmentID == null && ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(deptName) + ""};
                                            throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error", params), 3020);
                                        }
                                    } else {
                                        if (userID != null) {
                                            Long departmentID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            if (departmentID != null) {
                                                ((AddWorkstationForm) addCIForm).setDepartment(departmentID.toString());
                                            }
                                        }
                                    }
                                } else if (ownership.getProperty(associateName) != null && !ownership.getProperty(associateName).trim().equals("")) {
                                    ((AddWorkstationForm) addCIForm).setAssignedType("Associate");
                                    Long resourceID = AssetUtil.getInstance().getResourceID(ownership.getProperty(associateName));
                                    if (resourceID == null) {
                                        Object[] params = new Object[]{ownership.getProperty(associateName) + ""};
                                        throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available", params), 3021);
                                    }
                                    ((AddWorkstationForm) addCIForm).setAsset(resourceID.toString());
                                }
                            }else{
                                ((AddWorkstationForm) addCIForm).setIsStateChange("true");
                            }
                        }
                        mainColumns.remove(constantExp);
                        // Without a state, the asset starts as "In Store".
                        if(resourceState==null)
                            resourceState=CommonAssetUtil.getInstance().getAssetStateId("In Store");
                        ((AddWorkstationForm) addCIForm).setResourceState(resourceState.toString());

                        constantExp = bnd.getString("sdp.inventory.detailAsset.Location") ;
                        ((AddWorkstationForm) addCIForm).setLocation(mainColumns.get(constantExp));
                        mainColumns.remove(constantExp);

                        //Network Details
                        ArrayList noOfnetwork = subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
                        // Every network sub-record becomes one entry of the NIC arrays on the
                        // form.
                        addNetworkDetails(noOfnetwork, (AddWorkstationForm) addCIForm);

                        //Domain Info
                        constantExp = bnd.getString("sdp.inventory.workstations.listview.domain") ;
                        if( mainColumns.get(constantExp) != null){
                            DataObject domainInfo = AssetUtil.getInstance().getDomainInfo(mainColumns.get(constantExp));
                            if(!domainInfo.containsTable("DomainInfo")){
                                Object[] params = new Object[]{mainColumns.get(constantExp)+""};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.domain.notfound", params), 3020);
                            }
                            Row domainRow = domainInfo.getFirstRow("DomainInfo");
                            ((AddWorkstationForm) addCIForm).setDomain(domainRow.get("DOMAINID").toString());
                        }
                        mainColumns.remove(constantExp);

                        // A non-empty barcode that already exists fails with 3024.
                        constantExp=bnd.getString("sdp.inventory.detailAsset.barCode");
                        String barCode= mainColumns.get(constantExp);
                        Object[] params = new Object[]{barCode};
                        if(barCode != null && !"".equals(barCode) && BarcodeUtil.getInstance().isBarcodeAvail(barCode)){
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.barcode.already.exists", params), 3024);
                        }
                        ((AddWorkstationForm) addCIForm).setBarCode(mainColumns.get(constantExp));
                        mainColumns.remove(constantExp);


                        //Monitor Details in XML
                        ArrayList noOfMonitor = subColumns.get("Monitor Details");
                        // Monitor sub-records are keyed by "Monitor Details"; with none, the
                        // monitor fields are left unset.
                        if(noOfMonitor!=null && noOfMonitor.size()>0){
                            addMonitorDetails(noOfMonitor, (AddWorkstationForm) addCIForm);
                        }

                        constantExp = bnd.getString("sdp.inventory.csvimport.mousetype");
                        String constantExp2= bnd.getString("sdp.inventory.detailWS.mouseMan");
                        String constantExp3 = bnd.getString("sdp.inventory.detailWS.mouseSN");
                        ((AddWorkstationForm) addCIForm).setMouseType(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setMouseManufacturer(mainColumns.get(constantExp2));
                        ((AddWorkstationForm) addCIForm).setMouseSerialNumber(mainColumns.get(constantExp3));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(constantExp3);
                        mainColumns.remove(constantExp2);


                        constantExp = bnd.getString("sdp.inventory.wsDetailView.hw.kbType");
                        constantExp2 = bnd.getString("sdp.inventory.detailWS.keyboardMan");
                        constantExp3 = bnd.getString("sdp.inventory.detailWS.keyboardSN");

                        ((AddWorkstationForm) addCIForm).setKeyboardType(mainColumns.get(constantExp));
                        ((AddWorkstationForm) addCIForm).setKeyboardManufacturer(mainColumns.get(constantExp2));
                        ((AddWorkstationForm) addCIForm).setKeyboardSerialNumber(mainColumns.get(constantExp3));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(constantExp2);
                        mainColumns.remove(constantExp3);

                        // The site is applied again to the workstation form; unknown names fail
                        // with 3020.
                        constantExp = bnd.getString("sdp.inventory.workstation.listview.site");
                        if(mainColumns.get(constantExp) != null) {
                            Long siteID = AssetUtil.getInstance().getSiteId(mainColumns.get(constantExp));
                            if(siteID != null) {
                                ((AddWorkstationForm) addCIForm).setSite(siteID.toString());
                            }else{
                                if(mainColumns.get(constantExp) != null){
                                    Object[] params1 = new Object[]{mainColumns.get(constantExp)+""};
                                    String errMsg = bnd.getString("sdp.admin.api.site.notfound", params1);
                                    throw new SDPAPIException(errMsg, 3020);
                                }
                            }
                        }
                        //For Additional Fields
                        addAdditionalFields((AddCIForm) addCIForm, mainColumns, "Workstation_Fields",true);
                        // Resource Fields
                        addAdditionalFields((AddCIForm) addCIForm, mainColumns, "Resource_Fields",true);
                    }else{
                        addCIForm = new AssetDefForm();
                        addCIForm.setDataFromAPI(true);
                        // Marker entry that checkForUnknownColumns ignores.
                        mainColumns.put("addSrcFieldData", "true");
                        ((AssetDefForm) addCIForm).setAssetName(mainColumns.get(ciName));

                        String exp=bnd.getString("sdp.inventory.workstations.listview.model");
                        // Product resolution for non-workstation assets: the model label, else the
                        // product label, which must then be present. getComponentDefIdForDiscovery
                        // supplies the ID for the product name.
                        Long componentID=CommonAssetUtil.getInstance().getComponentID(mainColumns.get(exp));
                        if(componentID==null)
                        {
                            exp = bnd.getString("sdp.inventory.detailAsset.productName");
                            componentID = CommonAssetUtil.getInstance().getComponentID(mainColumns.get(exp));
                            if(mainColumns.get(exp) ==null)
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3021);

                            componentID = AssetUtil.getInstance().getComponentDefIdForDiscovery(mainColumns.get(exp), null, AssetUtil.getInstance().getComponentTypeId(componentTypeName));
                        }
                        if(componentID==null) {
                            Object[] params = new Object[]{mainColumns.get(exp)};
                            // A missing product name fails with the cannot-be-empty message, and
                            // an unresolved one with the unknown-product message.
                            if(params[0] == null)
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.product.cannot.empty"), 3020);
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.product.unknown.specified", params), 3020);
                        }
                        ((AssetDefForm) addCIForm).setComponentID(componentID.toString());
                        mainColumns.remove(exp);

                        //Asset Info
                        String constantExp = bnd.getString("sdp.inventory.detailAsset.assetTag");
                        // The tag falls back to the resource-tag label. A non-empty barcode that
                        // already exists fails with 3024.
                        if(mainColumns.get(constantExp) == null) {
                            constantExp = bnd.getString("sdp.inventory.detailAsset.resTag");
                        }
                        if(mainColumns.get(constantExp) != null) {
                            ((AssetDefForm) addCIForm).setAssetTag(mainColumns.get(constantExp).toString());
                        }
                        String snoExp=bnd.getString("sdp.inventory.asset.org.serialnumber") ;
                        if(mainColumns.get(snoExp) == null) {
                            snoExp = bnd.getString("sdp.inventory.detailAsset.resSNo");
                        }
                        String barCodeExp=bnd.getString("sdp.inventory.detailAsset.barCode");
                        String barCode= mainColumns.get(barCodeExp);
                        Object[] barCodeParams = new Object[]{barCode};
                        if(barCode != null && !"".equals(barCode) && BarcodeUtil.getInstance().isBarcodeAvail(barCode)){
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.barcode.already.exists", barCodeParams), 3024);
                        }
                        ((AssetDefForm) addCIForm).setAssetBarCode(mainColumns.get(barCodeExp));
                        mainColumns.remove(constantExp);
                        mainColumns.remove(snoExp);
                        mainColumns.remove(barCodeExp);

                        // Price comes from purchase cost, else total cost. Only a positive number
                        // is set, and only then is its label removed. On a parse error, the
                        // message names whichever label held a value.
                        constantExp=bnd.getString("sdp.inventory.detailAsset.purchaseCost") ;
                        try {
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString()) && new Double(mainColumns.get(constantExp)) >0) {
                                ((AssetDefForm) addCIForm).setAssetPrice(mainColumns.get(constantExp));
                                mainColumns.remove(constantExp);
                            } else {
                                constantExp = bnd.getString("sdp.inventory.detailAsset.totalcost");
                                if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString()) && new Double(mainColumns.get(constantExp)) >0) {
                                    ((AssetDefForm) addCIForm).setAssetPrice(mainColumns.get(constantExp));
                                    mainColumns.remove(constantExp);
                                }
                            }
                        }catch(Exception exp1)
                        {
                            exp1.printStackTrace();
                            Object[] params = new Object[2];
                            constantExp = bnd.getString("sdp.inventory.detailAsset.purchaseCost");
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                params[0] = constantExp;
                                params[1] = mainColumns.get(constantExp)+"";
                            } else {
                                constantExp = bnd.getString("sdp.inventory.detailAsset.totalcost");
                                if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                    params[0] = constantExp;
                                    params[1] = mainColumns.get(constantExp)+"";
                                }
                            }
                            throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", params), 3020);
                        }

                        // Vendor is handled as for workstations.
                        constantExp=bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor") ;
                        Long vendorID = getVendor(mainColumns.get(constantExp));
                        if (vendorID != null) {
                            ((AssetDefForm) addCIForm).setVendorID(vendorID.toString());
                        } else
                        {
                            if(mainColumns.get(constantExp) != null && !emptyValue.equals(mainColumns.get(constantExp).toString())) {
                                Object[] params = new Object[]{mainColumns.get(constantExp) + ""};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.vendor.notfound", params), 3020);
                            }
                        }
                        mainColumns.remove(constantExp);

                        String acDate=bnd.getString("sdp.inventory.detailAsset.acquisitionDate") ;
                        String warrexp=bnd.getString("sdp.inventory.detailAsset.warrantyexpiryDate") ;
                        String expiry=bnd.getString("sdp.inventory.detailAsset.expiryDate") ;
                        ((AssetDefForm) addCIForm).setWarrantyExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(warrexp)));
                        ((AssetDefForm) addCIForm).setExpDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(expiry)));
                        ((AssetDefForm) addCIForm).setAcqDate(CMDBUtil.getInstance().validateDateFormat(mainColumns.get(acDate)));
                        mainColumns.remove(warrexp);
                        mainColumns.remove(expiry);
                        mainColumns.remove(acDate);

                        // Location is copied as given, including null when absent.
                        constantExp = bnd.getString("sdp.inventory.detailAsset.Location") ;
                        ((AssetDefForm) addCIForm).setLocation(mainColumns.get(constantExp));
                        mainColumns.remove(constantExp);

                        // Same state, lease and owner rules as for workstations.
                        Long resourceState=null;
                        constantExp=bnd.getString("sdp.inventory.detailAsset.AssetState");
                        if( mainColumns.get(constantExp) != null)
                        {
                            resourceState = CommonAssetUtil.getInstance().getAssetStateId(mainColumns.get(constantExp));
                            JSONObject stateProperties = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceState);
                            Boolean isOwnershipMandatory= false;
                            if(stateProperties!=null)
                                isOwnershipMandatory=stateProperties.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());

                            ArrayList listLeaseInfo = subColumns.get(bnd.getString("sdp.inventory.asset.lease.information"));
                            if(listLeaseInfo != null && listLeaseInfo.size() >0 ){
                                Properties leaseInfo= (Properties) listLeaseInfo.get(0);
                                ((AssetDefForm) addCIForm).setIsLeased("true");
                                if(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")) !=null && leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")) !=null)
                                {
                                    ((AssetDefForm) addCIForm).setLeaseStart(leaseInfo.getProperty(bnd.getString("sdp.common.startdate")));
                                    ((AssetDefForm) addCIForm).setLeaseEnd(leaseInfo.getProperty(bnd.getString("sdp.common.expenddate")));
                                    isOwnershipMandatory = true;
                                }else
                                {
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.leasedate.cannotempty"), 3020);
                                }

                            }
                            else if(listLeaseInfo != null && listLeaseInfo.size() >1 )
                            {
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.validation.multilease.notallowed"), 3020);
                            }
                            Boolean isChangeState=false;
                            ArrayList listOwnerShipInfo = subColumns.get(bnd.getString("sdp.inventory.wsRtPanel.assignOwnership"));
                            if(listOwnerShipInfo == null || listOwnerShipInfo.size() == 0){
                                if(isOwnershipMandatory){
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.notfound"), 3021);
                                }else{
                                    isChangeState=true;
                                }
                            }
                            if(listOwnerShipInfo != null && listOwnerShipInfo.size() > 1 ){
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.owner.invalid"), 3020);
                            }
                            if(!isChangeState) {
                                Properties ownership = (Properties) listOwnerShipInfo.get(0);
                                String userName = bnd.getString("sdp.inventory.resource.state.user");
                                String deptName = bnd.getString("sdp.inventory.resource.state.department");
                                String associateName = bnd.getString("sdp.inventory.asset.addnew.associatetoasset");
                                if ((ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) || (ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals(""))) {
                                    ((AssetDefForm) addCIForm).setAssignedType("Assign");

                                    Long userID = ServiceDeskUtil.getInstance().getUserID(ownership.getProperty(userName));
                                    if (userID != null) {
                                        ((AssetDefForm) addCIForm).setUser(userID.toString());
                                    } else {
                                        if (ownership.getProperty(userName) != null && !ownership.getProperty(userName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(userName) + ""};
                                            String errMsg = bnd.getString("sdp.admin.api.owner.unknown.specified", params);
                                            throw new SDPAPIException(errMsg, 3020);
                                        }
                                    }

                                    String departmentName = ownership.getProperty(deptName);
                                    if (departmentName != null) {
                                        Long departmentID = AssetUtil.getInstance().getDepartmentId(departmentName, ownership.getProperty(bnd.getString("sdp.inventory.asset.owner.department.site")));

                                        if (userID != null && departmentID != null) {
                                            Long departmentIDOfUser = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            departmentIDOfUser = departmentIDOfUser == null ? -1L : departmentIDOfUser;
                                            if (departmentIDOfUser.longValue() != departmentID.longValue()) {
                                                Object[] params = new Object[]{ownership.getProperty(userName) + "", departmentName};
                                                throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchuser.available.indept", params), 3020);
                                            }
                                        }

                                        if (departmentID != null) {
                                            ((AssetDefForm) addCIForm).setDepartment(departmentID.toString());
                                        } else if (departmentID == null && ownership.getProperty(deptName) != null && !ownership.getProperty(deptName).trim().equals("")) {
                                            Object[] params = new Object[]{ownership.getProperty(deptName) + ""};
                                            throw new SDPAPIException(bnd.getString("sdp.admin.api.unknownsiteordept.error", params), 3020);
                                        }
                                    } else {
                                        if (userID != null) {
                                            Long departmentID = ServiceDeskUtil.getInstance().getUserDeptID(userID);
                                            if (departmentID != null) {
                                                ((AssetDefForm) addCIForm).setDepartment(departmentID.toString());
                                            }
                                        }
                                    }
                                } else if (ownership.getProperty(associateName) != null && !ownership.getProperty(associateName).trim().equals("")) {
                                    ((AssetDefForm) addCIForm).setAssignedType("Associate");
                                    Long resourceID = AssetUtil.getInstance().getResourceID(ownership.getProperty(associateName));
                                    if (resourceID == null) {
                                        Object[] params = new Object[]{ownership.getProperty(associateName) + ""};
                                        throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchasset.available", params), 3021);
                                    }
                                    ((AssetDefForm) addCIForm).setAsset(resourceID.toString());
                                }
                            }else{
                                ((AssetDefForm) addCIForm).setIsStateChange("true");
                            }
                        }
                        mainColumns.remove(constantExp);
                        if(resourceState==null)
                            resourceState=CommonAssetUtil.getInstance().getAssetStateId("In Store");
                        ((AssetDefForm) addCIForm).setResourceState(resourceState.toString());

                        // The site must resolve, else the call fails with 3020.
                        constantExp = bnd.getString("sdp.inventory.workstation.listview.site");
                        if(mainColumns.get(constantExp) != null) {
                            Long siteID = AssetUtil.getInstance().getSiteId(mainColumns.get(constantExp));
                            if(siteID != null) {
                                ((AssetDefForm) addCIForm).setSite(siteID.toString());
                            }else{
                                if(mainColumns.get(constantExp) != null){
                                    Object[] params1 = new Object[]{mainColumns.get(constantExp)+""};
                                    String errMsg = bnd.getString("sdp.admin.api.site.notfound", params1);
                                    throw new SDPAPIException(errMsg, 3020);
                                }
                            }
                        }

                        //Network Details
                        if(mainColumns.containsKey(bnd.getString("ae.cmdb.source.ipAddress"))) {
                            // A value under the IP label is honoured only when isITHelpdesk is
                            // true; it is then validated and moved to CI_NetworkInfo_IPADDRESS.
                            // Otherwise the first network sub-record supplies IP and MAC, each
                            // defaulting to "-".
                            String ipAddress = mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"));
                            if(!MDHSettings.getInstance().isITHelpdesk()) {
                                ipAddress = null;
                            }
                            if(ipAddress != null && !AssetUtil.getInstance().isValidIp(ipAddress)) {
                                logger.log(Level.INFO,"Invalid IP Provided");
                                Object[] params = new Object[]{"IP Address",mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"))};
                                throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", params), 3021);
                            }
                            if(ipAddress != null) {
                                mainColumns.put("CI_NetworkInfo_IPADDRESS", ipAddress);
                                mainColumns.remove(bnd.getString("ae.cmdb.source.ipAddress"));
                            }
                        } else if(subColumns.containsKey(bnd.getString("sdp.inventory.wsDetailView.netdets.title"))) {
                            ArrayList ipAddressesList = subColumns.get(bnd.getString("sdp.inventory.wsDetailView.netdets.title"));
                            Properties networkInfo = (Properties) ipAddressesList.get(0);
                            String macAddressExp = bnd.getString("sdp.inventory.detailWS.macAddress");
                            String ipAddressExp = bnd.getString("sdp.inventory.detailWS.ipAddress");
                            String ipAddValue = "-";
                            String macAddValue = "-";
                            if(networkInfo.containsKey(ipAddressExp)) {
                                ipAddValue = networkInfo.getProperty(ipAddressExp);
                                if(ipAddValue != null && !"-".equals(ipAddValue) && !"".equals(ipAddValue)
                                        && !AssetUtil.getInstance().isValidIp(ipAddValue) && !isIpv6Address(ipAddValue)) {
                                    Object[] params = new Object[]{"IP Address"};
                                    throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", params), 3021);
                                }
                            }
                            if(networkInfo.containsKey(macAddressExp)) {
                                macAddValue = networkInfo.getProperty(macAddressExp);
                            }
                            mainColumns.put("CI_NetworkInfo_IPADDRESS", ipAddValue);
                            mainColumns.put("CI_NetworkInfo_MACADDRESS", macAddValue);
                        }
                        // A value under the MAC label is moved to CI_NetworkInfo_MACADDRESS.
                        if(mainColumns.containsKey(bnd.getString("ae.cmdb.source.macAddress"))) {
                            String macAddress = mainColumns.get(bnd.getString("ae.cmdb.source.macAddress"));
                            if(macAddress != null) {
                                mainColumns.put("CI_NetworkInfo_MACADDRESS", macAddress);
                                mainColumns.remove(bnd.getString("ae.cmdb.source.macAddress"));
                            }
                        }
                        //For Additional Fields
                        addAdditionalFields((AddCIForm) addCIForm, mainColumns, "Resource_Fields",false);

                    }
                }
            }else if("Department".equals(otherMapTo)){
                // Department CIs are refused in MDH setups and need organization-admin rights.
                // They take over the site already resolved on the replaced form as their location.
                if (MDHSettings.getInstance().isMDHSetup()) {
                    String errMsg = "Department CI cannot be added in ESM builds that have portals";
                    throw new SDPAPIException(errMsg, 3016);
                }
                if (MDHSettings.getInstance().isOrganizationAdmin()) {
                    String siteID = addCIForm.getCiSite();
                    addCIForm = new DepartmentDefForm();
                    addCIForm.setDataFromAPI(true);
                    ((DepartmentDefForm)addCIForm).setDepartmentName(mainColumns.get(ciName));
                    ((DepartmentDefForm)addCIForm).setLocation(siteID);
                } else {
                    String errMsg = bnd.getString("sdp.api.add.asset.no.permissions.general");
                    throw new SDPAPIException(errMsg, 3016);
                }
            }
            else if("IT Service".equals(otherMapTo))
            {
                // IT service CIs need SDAdmin. The site, name and description move to a
                // ServiceDefForm.
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",technicianId))
                {
                    String siteID = addCIForm.getCiSite();
                    addCIForm = new ServiceDefForm();
                    addCIForm.setDataFromAPI(true);
                    addCIForm.setCiSite(siteID);
                    ((ServiceDefForm)addCIForm).setServiceName(mainColumns.get(ciName));
                    ((ServiceDefForm)addCIForm).setDescription(mainColumns.get(bnd.getString("sdp.common.description")));


                    //Department
                    if(mainColumns.get(bnd.getString("ae.cmdb.source.dept")) != null) {
                        // A department name must resolve (else 3021); its ID is stored under
                        // CI_ITService_DEPARTMENTID.
                        Long DeptID = AssetUtil.getInstance().getDepartmentId(mainColumns.get(bnd.getString("ae.cmdb.source.dept")));
                        if(DeptID==null) {
                            Object[] params = new Object[1];
                            params[0] = mainColumns.get(bnd.getString("ae.cmdb.source.dept"));
                            String errMsg = bnd.getString("sdp.admin.api.unknownsiteordept.error", params);
                            throw new SDPAPIException(errMsg, 3021);
                        }
                        mainColumns.put("CI_ITService_DEPARTMENTID", DeptID.toString());
                        mainColumns.remove(bnd.getString("ae.cmdb.source.dept"));
                    }

                    //Technician
                    if(mainColumns.get(bnd.getString("ae.cmdb.itServ.manageBy")) != null) {
                        // A managing technician must resolve through getUserID (else 3021); the ID
                        // goes to CI_ITService_MANAGEDBY.
                        Long userID = getUserID(mainColumns.get(bnd.getString("ae.cmdb.itServ.manageBy")));
                        if(userID==null) {
                            Object[] params = new Object[1];
                            params[0] = mainColumns.get(bnd.getString("ae.cmdb.itServ.manageBy"));
                            String errMsg = bnd.getString("sdp.admin.api.nosuchuser.available", params);
                            throw new SDPAPIException(errMsg, 3021);
                        }
                        mainColumns.put("CI_ITService_MANAGEDBY", userID.toString());
                        mainColumns.remove(bnd.getString("ae.cmdb.itServ.manageBy"));
                    }
                }else{
                    String errMsg = bnd.getString("sdp.api.add.asset.no.permissions.general");
                    throw new SDPAPIException(errMsg, 3016);
                }
            }else if("User".equals(otherMapTo))
            {
                String errMsg = "User CMDB APIs are not supported in this format for ESM builds that have portals. Please use the V3 format.";
                throw new SDPAPIException(errMsg, 3016);
            }else if("Software Installation".equals(otherMapTo))
            {
                // Software installation CIs need a resolvable software name and a resolvable
                // workstation name (3021 for each). Their IDs, plus the optional install path,
                // version, install date and licence key, move to internal keys, and the labels are
                // removed.
                String softwareName = mainColumns.get(bnd.getString("sdp.header.software"));
                SoftwareUtil softwareUtil = new SoftwareUtil();
                Long softwareId = softwareUtil.getSoftwareId(softwareName);
                if (softwareId == null) {
                    Object[] params = new Object[1];
                    params[0] = bnd.getString("sdp.header.software");
                    String errMsg = bnd.getString("sdp.api.validation.mandatory.customize.notfound", params);
                    throw new SDPAPIException(errMsg, 3021);
                } else {
                    String workstationName = mainColumns.get(bnd.getString("sdp.inventory.workstations.listview.ws"));
                    Long workstationId = AssetUtil.getInstance().getWorkstationId(workstationName);
                    if (workstationId == null) {
                        Object[] params = new Object[1];
                        params[0] = bnd.getString("sdp.inventory.workstations.listview.ws");
                        String errMsg = bnd.getString("sdp.api.validation.mandatory.customize.notfound", params);
                        throw new SDPAPIException(errMsg, 3021);
                    }
                    mainColumns.put("isSWIns", "true");
                    mainColumns.put("SWWorkstationId", workstationId.toString());
                    mainColumns.put("CI_SoftwareInfo_SOFTWAREID", softwareId.toString());
                    mainColumns.put("CI_SoftwareInfo_LOCATION", mainColumns.get(bnd.getString("sdp.api.softwareci.installpath")));
                    mainColumns.put("CI_SoftwareInfo_FILEVERSION", mainColumns.get(bnd.getString("sdp.api.softwareci.version")));
                    mainColumns.put("CI_SoftwareInfo_FILECREATEDTIME", mainColumns.get(bnd.getString("sdp.api.softwareci.installedon")));
                    mainColumns.put("CI_SWInstallationKeyInfo_PRODUCTKEY", mainColumns.get(bnd.getString("sdp.api.softwareci.licensekey")));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.installpath"));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.version"));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.installedon"));
                    mainColumns.remove(bnd.getString("sdp.api.softwareci.licensekey"));
                    mainColumns.remove(bnd.getString("sdp.inventory.workstations.listview.ws"));
                    mainColumns.remove(bnd.getString("sdp.header.software"));
                }
            }
            else if("groups".equals(otherMapTo))
            {
                // Queue CIs take over the resolved site as both the CI site and the queue site.
                String siteID = addCIForm.getCiSite();
                addCIForm = new QueueDefForm();
                addCIForm.setDataFromAPI(true);
                addCIForm.setCiSite(siteID);
                ((QueueDefForm)addCIForm).setQueueName(mainColumns.get(ciName));
                ((QueueDefForm)addCIForm).setDescription(mainColumns.get(bnd.getString("sdp.common.description")));
                ((QueueDefForm) addCIForm).setQueueSITEID(siteID);

                //Mapped sites
                mainColumns.remove("sdp.inventory.workstation.listview.site");

                //Owned By
                if(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null) {
                    // The owner must resolve; its ID is stored under CI_SupportGroup_OWNEDBY.
                    Long userID = getUserID(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
                    if(userID==null) {
                        Object[] params = new Object[1];
                        params[0] = mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
                        String errMsg = bnd.getString("sdp.admin.api.nosuchtechnician.available", params);
                        throw new SDPAPIException(errMsg, 3021);
                    }
                    mainColumns.put("CI_SupportGroup_OWNEDBY", userID.toString());
                    mainColumns.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
                }

            }

            // Fields common to every form are set last, on whichever form the branch above left in
            // place.
            addCIForm.setCiAddedby(technicianId);
            addCIForm.setCiTypeId(ciTypeId.toString());

            // The name is read under the label found at the start, before that label is removed
            // below.
            addCIForm.setCiName(mainColumns.get(ciName));
            addCIForm.setCiDescription(mainColumns.get(bnd.getString("sdp.common.description")));

            // Any owner still in the map is a business-service owner and must resolve.
            if(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")) != null) {
                Long userID = getUserID(mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy")));
                if(userID==null) {
                    Object[] params = new Object[1];
                    params[0] = mainColumns.get(bnd.getString("ae.cmdb.datacentr.ownedBy"));
                    String errMsg = bnd.getString("sdp.admin.api.nosuchtechnician.available", params);
                    throw new SDPAPIException(errMsg, 3021);
                }
                mainColumns.put("CI_BusinessService_OWNEDBY", userID.toString());
                mainColumns.remove(bnd.getString("ae.cmdb.datacentr.ownedBy"));
            }

            //Removal of Parsed Columns
            mainColumns.remove(ciName);
            // Labels already consumed are removed so that checkForUnknownColumns does not report
            // them.
            mainColumns.remove(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType").trim());
            mainColumns.remove(bnd.getString("sdp.common.description"));
            mainColumns.remove(bnd.getString("sdp.inventory.workstation.listview.site"));


            // System attributes first turn lookup values into primary keys; default attributes
            // then rename localized labels to attribute names.
            replaceValueForSystemAttributes(mainColumns, ciTypeId);
            replaceValueForDefaultAttributes(mainColumns, ciTypeId);

            //Business Impact
            if(mainColumns.containsKey(bnd.getString("ae.cmdb.base.businessImpact"))){
                // The impact name becomes its ID under the raw key.
                String impact = mainColumns.get(bnd.getString("ae.cmdb.base.businessImpact"));
                Long impactID = CMDBUtil.getInstance().getImpactId(impact,null);
                mainColumns.put("ae.cmdb.base.businessImpact",impactID.toString());
                mainColumns.remove(bnd.getString("ae.cmdb.base.businessImpact"));
            }

            // A remaining value under the IP label must pass isValidIp and is moved to
            // CI_NetworkInfo_IPADDRESS.
            if(mainColumns.containsKey(bnd.getString("ae.cmdb.source.ipAddress")) && mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress")) != null){
                if(!AssetUtil.getInstance().isValidIp(mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress")))) {
                    Object[] params = new Object[]{"IP Address",mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"))};
                    String errMsg = bnd.getString("sdp.admin.api.data.invalid", params);
                    logger.log(Level.INFO,"Invalid IP Provided");
                    throw new SDPAPIException(errMsg, 3021);
                }else{
                    String IpAddress= mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"));
                    mainColumns.put("CI_NetworkInfo_IPADDRESS",IpAddress);
                    mainColumns.remove(bnd.getString("ae.cmdb.source.ipAddress"));
                }
            }

            // The map is set on the form before the unknown-column check, which throws when any
            // key is not an attribute of the type chain.
            addCIForm.setAllCIDataHash(mainColumns);

            checkForUnknownColumns(mainColumns, ciTypeId, tmpCIName);
            // For workstation and server top-level types, the network IP is validated again and
            // set as a one-element array on the form.
            Long topMostCitypeID = CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeId);
            String topMostCIName = CMDBUtil.getInstance().getCITypeName(topMostCitypeID);
            if (topMostCIName.equals(CMDBUtil.getInstance().getEditedCIType("Workstation"))
                    || topMostCIName.equals(CMDBUtil.getInstance().getEditedCIType("Server"))) {
                if (mainColumns.containsKey("CI_NetworkInfo_IPADDRESS") &&  !AssetUtil.getInstance().isValidIp(mainColumns.get("CI_NetworkInfo_IPADDRESS"))) {
                    Object[] params = new Object[]{"IP Address", mainColumns.get(bnd.getString("ae.cmdb.source.ipAddress"))};
                    String errMsg = bnd.getString("sdp.admin.api.data.invalid", params);
                    logger.log(Level.INFO, "Invalid IP Provided");
                    throw new SDPAPIException(errMsg, 3021);
                } else if (mainColumns.containsKey("CI_NetworkInfo_IPADDRESS")) {
                    String IpAddress = mainColumns.get("CI_NetworkInfo_IPADDRESS");
                    String[] ipList = {mainColumns.get("CI_NetworkInfo_IPADDRESS")};
                    ((AddWorkstationForm) addCIForm).setIpAddress(ipList);
                }
            }

            // Returns the DataObject from handleAddCI, which add reads for the new CI's ID and
            // name.
            output = CMDBUtil.getInstance().handleAddCI(addCIForm);
        } catch (SDPAPIException sdex) {
            throw sdex;
        } catch (Exception ex) {
            // Any other failure becomes the unable-to-add message carrying the cause's text, with
            // code 3001.
            ex.printStackTrace();
            Object[] params = new Object[]{ex.getMessage()};
            String errMsg = bnd.getString("sdp.admin.api.unabletoadd.error.message", params);
            throw new SDPAPIException(errMsg, 3001);
        } finally {
            // The original name is put back under its label in the record's map after the
            // processing above removed it, so that add can key a failure by name.
            if (ciName != null) {
                xmlRecordDetails.getRecords().put(ciName, tmpCIName);
            }
        }
        return output;
    }

	/**
	 * Applies stored MonitorInfo rows again, one array slot per row for type, manufacturer and
	 * serial number.
	 */
	private void addMonitorDetails(DataObject monitorDetails, AddWorkstationForm form) throws Exception {
		int monitorSize = monitorDetails.size("MonitorInfo");
		String monitorType[] = new String[monitorSize];
		String monitorManufacturer[] = new String[monitorSize];
		String monitorSerialNumber[] = new String[monitorSize];
		Row moniinfo = null;
		int i = 0;
		Iterator it = monitorDetails.getRows("MonitorInfo");
		while (it.hasNext())
		{
			moniinfo = (Row) it.next();
			monitorType[i] = (String) moniinfo.get("MONITORTYPE");
			monitorManufacturer[i] = (String) moniinfo.get("MANUFACTURER");
			monitorSerialNumber[i] = (String) moniinfo.get("SERIALNUMBER");
			i++;
		}
		form.setMonitorType(monitorType);
		form.setMonitorManufacturer(monitorManufacturer);
		form.setMonitorSerialNumber(monitorSerialNumber);
	}

	/**
	 * Builds the monitor arrays from request sub-records, one slot per entry; absent fields are
	 * null.
	 */
	private void addMonitorDetails(ArrayList noOfMonitor, AddWorkstationForm form) throws Exception {
		if(noOfMonitor!=null && noOfMonitor.size()>0){
			String monitorType = bnd.getString("sdp.inventory.wsDetailView.hw.monitorType");
			String monitorManufacturer = bnd.getString("sdp.inventory.detailWS.monitorMan");
			String monitorSerialNumber = bnd.getString("sdp.inventory.detailWS.monitorSN");

			int monitorSize = noOfMonitor.size();
			String monitorTypeArr[] = new String[monitorSize];
			String monitorManufacturerArr[] = new String[monitorSize];
			String monitorSerialNumberArr[] = new String[monitorSize];

			Properties prop = null;
			for(int i=0;i<monitorSize;i++){
				prop = (Properties) noOfMonitor.get(i);
				monitorTypeArr[i] = prop.getProperty(monitorType);
				monitorManufacturerArr[i] = prop.getProperty(monitorManufacturer);
				monitorSerialNumberArr[i] = prop.getProperty(monitorSerialNumber);
			}

			form.setMonitorType(monitorTypeArr);
			form.setMonitorManufacturer(monitorManufacturerArr);
			form.setMonitorSerialNumber(monitorSerialNumberArr);
		}
	}

	/**
	 * Applies stored NetworkInfo rows again as parallel per-NIC arrays. DHCP is "true" with its
	 * server only when ISDHCP reads "true"; otherwise it is "false" with no server.
	 */
	private void addNetworkDetails(DataObject networkDetails, AddWorkstationForm form) throws Exception {
		int networkSize = networkDetails.size("NetworkInfo");
		String ipAddresses[] = new String[networkSize];
		String nicNames[] = new String[networkSize];
		String macAddresses[] = new String[networkSize];
		String networks[] = new String[networkSize] ;
		String dhcpServers[] = new String[networkSize];
		String isDhcpServers[] = new String[networkSize];
		String dnsServers[] = new String[networkSize];
		String gateWays[] = new String[networkSize];
		Row ninfo = null;
		int i = 0;
		Iterator it = networkDetails.getRows("NetworkInfo");
		while (it.hasNext())
		{
			ninfo = (Row) it.next();
			ipAddresses[i] = (String) ninfo.get("IPADDRESS");
			nicNames[i] = (String) ninfo.get("NICNAME");
			macAddresses[i] = (String) ninfo.get("MACADDRESS");
			networks[i] = (String) ninfo.get("NETWORK");
			if(ninfo.get("ISDHCP").toString().equals("true")){
				isDhcpServers[i] = "true";
				dhcpServers[i] = (String) ninfo.get("DHCPSERVER");
			}else{
				dhcpServers[i] = null;
				isDhcpServers[i] = "false";
			}
			gateWays[i] = (String) ninfo.get("GATEWAY");
			i++;
		}
		form.setIpAddress(ipAddresses);
		form.setNicInfo(nicNames);
		form.setMacAddress(macAddresses);
		form.setNetAddress(networks);
		form.setDnsServer(dnsServers);
		form.setDhcpEnabled(isDhcpServers);
		form.setDhcpServer(dhcpServers);
		form.setGateway(gateWays);
	}

	/**
	 * Builds per-processor arrays from sub-records. Count must be a positive integer and speed a
	 * positive number. "(empty)" in any case, a missing value or a non-positive value leaves the
	 * slot null, and unparsable text fails with 3020. Example: count "4" is kept, "0" gives null,
	 * "four" fails.
	 */
	private void addProcessorDetails(ArrayList noOfProcessor, AddWorkstationForm form) throws SDPAPIException {
		if(noOfProcessor!=null && noOfProcessor.size()>0){
			String processorCount = bnd.getString("sdp.inventory.detailWS.processorCount");
			String processorType = bnd.getString("sdp.inventory.dynamicgroups.processortype");
			String processorSpeed = bnd.getString("sdp.inventory.assetImport.stepTwo.processorspeed");
			String processorMfg = bnd.getString("sdp.inventory.detailWS.processorvendor");

			int size = noOfProcessor.size();
			String count[] = new String[size];
			String type[] = new String[size];
			String speed[] = new String[size];
			String mfg[] = new String[size];

			Properties prop = null;
			for(int i=0; i < size; i++ ){
				prop = (Properties) noOfProcessor.get(i);
				try{
					if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorCount))){
						if(prop.getProperty(processorCount)!=null && new Integer(prop.getProperty(processorCount)) > 0){
							count[i] = prop.getProperty(processorCount);
						}
					}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorCount))){
						count[i] = null;
					}
				}catch(Exception ex){
					Object[] param = new Object[2];
					param[0] = bnd.getString("sdp.inventory.detailWS.processorCount");
					param[1] = prop.getProperty(processorCount)+"";
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",param),3020);
				}
				// Type and manufacturer are copied as given, except "(empty)", which becomes null.
				if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorType))){
					type[i] = prop.getProperty(processorType);
				}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorType))){
					type[i] = null;
				}
				try{
					if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorSpeed))){
						if(prop.getProperty(processorSpeed)!=null && new Double(prop.getProperty(processorSpeed)) > 0.0){
							speed[i] = prop.getProperty(processorSpeed);
						}
					}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorSpeed))){
						speed[i] = null;
					}
				}catch(Exception ex){
					Object[] param = new Object[2];
					param[0] = bnd.getString("sdp.inventory.assetImport.stepTwo.processorspeed");
					param[1] = prop.getProperty(processorSpeed)+"";
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",param),3020);
				}
				if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorMfg))){
					mfg[i] = prop.getProperty(processorMfg);
				}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorMfg))){
					mfg[i] = null;
				}
			}
			form.setProcessorType(type);
			form.setProcessorManufacturer(mfg);
			form.setProcessorCore(count);
			form.setProcessorSpeed(speed);
		}
	}

	/**
	 * Builds per-NIC arrays from all network sub-records. The DHCP flag is "true" only when a DHCP
	 * server is given; otherwise it stays null.
	 */
	private void addNetworkDetails(ArrayList noOfnetwork, AddWorkstationForm form) throws Exception {
		if(noOfnetwork!=null && noOfnetwork.size()>0){
			String nicName = bnd.getString("sdp.inventory.detailWS.nic");
			String networkName = bnd.getString("sdp.inventory.detailWS.networkTitle");
			String macAddress = bnd.getString("sdp.inventory.detailWS.macAddress");
			String iPAddress = bnd.getString("sdp.inventory.detailWS.ipAddress");
			String dhcpServer = bnd.getString("sdp.inventory.wsDetailView.hw.dhcpServer");
			String dnsServer = bnd.getString("sdp.inventory.detailWS.dnsServerName");
			String defGateWay = bnd.getString("sdp.inventory.detailWS.defGateway");

			int networkSize = noOfnetwork.size();
			String ipAddresses[] = new String[networkSize];
			String nicNames[] = new String[networkSize];
			String macAddresses[] = new String[networkSize];
			String networks[] = new String[networkSize] ;
			String dhcpServers[] = new String[networkSize];
			String isDhcpServers[] = new String[networkSize];
			String dnsServers[] = new String[networkSize];
			String gateWays[] = new String[networkSize];

			Properties prop = null;
			for(int i=0;i<networkSize;i++){
				prop = (Properties) noOfnetwork.get(i);
				ipAddresses[i] = prop.getProperty(iPAddress);
				nicNames[i] = prop.getProperty(nicName);
				macAddresses[i] = prop.getProperty(macAddress);
				networks[i] = prop.getProperty(networkName);
				if(prop.getProperty(dhcpServer)!=null){
					dhcpServers[i] = prop.getProperty(dhcpServer);
					isDhcpServers[i] = "true";
				}else{
					dhcpServers[i] = null;
				}
				dnsServers[i] = prop.getProperty(dnsServer);
				gateWays[i] = prop.getProperty(defGateWay);
			}

			form.setIpAddress(ipAddresses);
			form.setNicInfo(nicNames);
			form.setMacAddress(macAddresses);
			form.setNetAddress(networks);
			form.setDnsServer(dnsServers);
			form.setDhcpEnabled(isDhcpServers);
			form.setDhcpServer(dhcpServers);
			form.setGateway(gateWays);
		}
	}

	/**
	 * Overload without stored details, so no stored values serve as fallback.
	 */
	private void addAdditionalFields(AddCIForm form,Map mainColumns, String tableName,boolean appendPrefix) throws SDPAPIException {
		addAdditionalFields(form, mainColumns, tableName, appendPrefix, null);
	}

	/**
	 * Sets custom-field values on the form by reflection. ColumnAliases rows for tableName whose
	 * alias is a key in the map give the UDF column, whose number picks the setter; each handled
	 * alias is then removed from the map.
	 */
	private void addAdditionalFields(AddCIForm form,Map mainColumns, String tableName,boolean appendPrefix, DataObject ciDetails) throws SDPAPIException {
		try {
			Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
			cri = cri.and(Column.getColumn("ColumnAliases", "ALIASNAME"), mainColumns.keySet().toArray(), 8);
			DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases", cri);

			if(dObj.containsTable("ColumnAliases")){
				Row row = null;
				Integer index = null;
				String columnName =null;
				// the UDF setters are declared two levels above the concrete form class
				Class c = form.getClass().getSuperclass().getSuperclass();
				Class[] param_types = new Class[] {Class.forName("java.lang.String")};
				Object[] param_values = new Object[1];

				// Setter base name is UdfName, or AssetudfName for Resource_Fields with
				// appendPrefix. Stored fallback rows come from Workstation_Fields, or from
				// Resource_Fields in the prefixed case.
				String udfName = "UdfName";
				Row addRow = null;
				if(ciDetails != null) {
					if(ciDetails.containsTable("Workstation_Fields")) {
						addRow = ciDetails.getFirstRow("Workstation_Fields");
					}
				}
				if("Resource_Fields".equals(tableName) && appendPrefix){
					udfName =  "AssetudfName";
					if(ciDetails != null) {
						addRow = ciDetails.getFirstRow("Resource_Fields");
					}
				}
				String udfChar = "UDF_CHAR";
				String udfLong = "UDF_LONG";
				String udfDate = "UDF_DATE";
				String pickList = "Pick List";

				Iterator it = dObj.getRows("ColumnAliases");
				while(it.hasNext()){
					row = (Row) it.next();
					columnName = (String) row.get("COLUMNNAME");
					// The number is the text after the eight-character type prefix. Example:
					// "UDF_CHAR3" gives 3 and "UDF_LONG2" gives 2.
					index = new Integer(columnName.substring(8));

					// Character columns map to setter numbers by range: 1-6 add 2, 7-12 add 6,
					// 13-24 add 8. Example: UDF_CHAR7 calls setUdfName13.
					if(columnName.indexOf(udfChar) >= 0){
						if(index.intValue() >=1 && index.intValue() <= 6){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 2));
							}
							// Literal backslash-r-backslash-n sequences in the text become real
							// line breaks; this applies to character columns 1-6 only.
							param_values[0] = param_values[0].toString().replaceAll("\\\\r\\\\n", "\r\n");
							// "(empty)" clears the value to "". Pick-list values must exist, and
							// not be marked deleted, in UDF_PickListValues.
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}else if(pickList.equals((String) row.get("FIELD_TYPE"))){
								param_values[0] = validatePickListData(tableName, columnName, (String) param_values[0],(String)row.get("ALIASNAME"));
							}
							// getDeclaredMethod sees only methods declared directly on c, not
							// inherited ones, so a missing setter surfaces as an exception wrapped
							// with 3001.
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 2), param_types).invoke(form, param_values);
						}else if(index.intValue() >= 7 && index.intValue() <= 12){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 6));
							}

							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}else if(pickList.equals((String)row.get("FIELD_TYPE"))){
								param_values[0] = validatePickListData(tableName, columnName, (String) param_values[0],(String)row.get("ALIASNAME"));
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 6), param_types).invoke(form, param_values);
						}else if(index.intValue() >= 13 && index.intValue() <= 24){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 8));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}else if(pickList.equals((String)row.get("FIELD_TYPE"))){
								param_values[0] = validatePickListData(tableName, columnName, (String) param_values[0],(String)row.get("ALIASNAME"));
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 8), param_types).invoke(form, param_values);
						}
					}else if(columnName.indexOf(udfDate) >= 0){
						// Date columns: 1-2 add 8, 3-4 add 16. Example: UDF_DATE3 calls
						// setUdfName19.
						if(index.intValue() >=1 && index.intValue() <=2){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 8));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 8), param_types).invoke(form, param_values);
						}else if(index.intValue() >=3 && index.intValue() <=4){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 16));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 16), param_types).invoke(form, param_values);
						}
					}else if(columnName.indexOf(udfLong) >= 0){
						// Long columns: 1-2 keep their number, 3-4 add 8. Values must parse as a
						// long, else the call fails with 3020, naming the alias.
						if(index.intValue() >= 1 && index.intValue() <=2){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + index.intValue());
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							try {
								if(param_values[0] != null && param_values[0] != "") {
									new Long(param_values[0].toString());
								}
							} catch(Exception ex) {
								Object[] param = new Object[1];
				 				param[0] = (String)row.get("ALIASNAME");
								throw new SDPAPIException(bnd.getString("sdp.admin.api.input.invalid",param),3020);
							}
							c.getDeclaredMethod("set"+udfName + index.intValue(), param_types).invoke(form, param_values);
						}else if(index.intValue() >= 3 && index.intValue() <=4){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 8));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							try {
								if(param_values[0] != null && param_values[0] != "") {
									new Long(param_values[0].toString());
								}
							} catch(Exception ex) {
								Object[] param = new Object[1];
				 				param[0] = (String)row.get("ALIASNAME");
								throw new SDPAPIException(bnd.getString("sdp.admin.api.input.invalid",param),3020);
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 8), param_types).invoke(form, param_values);
						}
					}
					// Removing the alias keeps it out of checkForUnknownColumns.
					mainColumns.remove((String)row.get("ALIASNAME"));
				}
			}
		} catch(SDPAPIException sdex) {
			throw sdex;
		} catch(Exception ex) {
			throw new SDPAPIException(ex.getMessage(),3001);
		}
	}

	/**
	 * True when a Resources row's RESOURCENAME matches the given name under the query's criteria.
	 */
	private boolean isAlreadyAvailable(String ciName) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources","RESOURCENAME"),ciName,0,false));
		if(dObj.containsTable("Resources")){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Looks up a vendor ID by SDOrganization NAME. Blank or null names return null without running
	 * a query.
	 */
	private Long getVendor(String vendorName) throws Exception{
		Long vendorId = null;
		if(vendorName!=null && !vendorName.trim().equals("")){
			DataObject vendorObj = DataAccessUtil.getInstance().get("SDOrganization",new Criteria(Column.getColumn("SDOrganization", "NAME"), vendorName, 0, true));
			if(vendorObj.containsTable("SDOrganization")){
				Row row = vendorObj.getFirstRow("SDOrganization");
				return (Long) row.get("ORG_ID");
			}
		}
		return vendorId;
	}

	/**
	 * Rejects keys that are neither attribute names of the type and its parent types nor internal
	 * keys set by this class. The rejected keys are listed in a 3025 error.
	 */
	private void checkForUnknownColumns(HashMap mainColumns,Long ciTypeId,String ciName) throws SDPAPIException{
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
			String[] attrId = {"ATTRIBUTEID"};
			Join attr = new Join("CITypeAttribute", "Attributes", attrId, attrId, 1);
			sql.addJoin(attr);

			sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
			sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));

			Criteria cri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null).toArray(), 8);
			sql.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			ArrayList list = new ArrayList();
			String columnName = null;
			String addSrcFieldData = "addSrcFieldData";
			if(dObj.containsTable("Attributes")){
				Row row = null;
				Iterator it = mainColumns.keySet().iterator();
				while(it.hasNext()){
					columnName = (String) it.next();
					// A key with no Attributes row of that exact name is collected, except the
					// addSrcFieldData marker.
					row = dObj.getRow("Attributes",new Criteria(Column.getColumn("Attributes","ATTRIBUTE"),columnName,0));
					if(row == null){
						if(!columnName.equals(addSrcFieldData)){
							list.add(columnName);
						}
					}
				}
			}else{
				Iterator it = mainColumns.keySet().iterator();
				while(it.hasNext()){
					columnName = (String) it.next();
					if(!columnName.equals(addSrcFieldData)){
						list.add(columnName);
					}
				}
			}
			// Internal keys written by addCI are not attributes, so they are dropped from the
			// list.
			if(list.size() > 0){
				list.remove("isSWIns");
				
				list.remove("SWWorkstationId");
				list.remove("CI_SoftwareInfo_SOFTWAREID");
				list.remove("CI_SoftwareInfo_LOCATION");
				list.remove("CI_SoftwareInfo_FILEVERSION");
				list.remove("CI_SoftwareInfo_FILECREATEDTIME");
				list.remove("CI_SWInstallationKeyInfo_PRODUCTKEY");
				list.remove("CI_ITService_DEPARTMENTID");
				list.remove("CI_ITService_MANAGEDBY");
				list.remove("CI_SupportGroup_OWNEDBY");
				list.remove("CI_BusinessService_OWNEDBY");
				list.remove("CI_NetworkInfo_IPADDRESS");
				list.remove("CI_NetworkInfo_MACADDRESS");
				
			}
			// Before throwing, the name is put back under the common-name label.
			if(list.size() > 0){
				String ciNameLabel = bnd.getString("sdp.common.name").trim();
				mainColumns.put(ciNameLabel, ciName);
				Object[] param = new Object[1];
 				param[0] = list.toString();
				throw new SDPAPIException(bnd.getString("sdp.admin.api.column.invalid",param),3025);
			}
		}catch(SDPAPIException sdex) {
			throw sdex;
		} catch(Exception ex){
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
	}


	/**
	 * Renames localized label keys to attribute names for attributes of the type chain, selected
	 * by the null SOURCEFIELDID criteria. Each ATTRIBUTE value is used as a bundle key; when its
	 * localized text is a key in the map, the entry moves to the attribute name. Example:
	 * attribute "k" with text "Label" turns "Label"→"5" into "k"→"5".
	 */
	private void replaceValueForDefaultAttributes (Map mainColumns, Long ciTypeId) throws Exception {		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
		String[] attrId = {"ATTRIBUTEID"};
		Join attr = new Join("CITypeAttribute", "Attributes", attrId, attrId, 1);
		sql.addJoin(attr);
				
		Criteria cri = new Criteria(Column.getColumn ("CITypeAttribute", "CITYPEID"),  CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null).toArray(), 8);
		cri = cri.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));
		sql.addSelectColumn(Column.getColumn("Attributes", "COLUMNNAME"));
		
		// Helpdesk criteria are added before the SQL text is generated.
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		
		String selectQuery = RelationalAPI.getInstance().getSelectSQL(sql);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(selectQuery);
			String attrName = null;
			while (rs.next()) {
				// Column 2 is ATTRIBUTE, the second select column.
				attrName = rs.getString(2);
				String keyString = null;
				try {
					// An attribute without a bundle entry leaves keyString null, which matches
					// only a null key in the map.
					keyString = bnd.getString ((String) attrName);
				}
				catch (Exception e) {}
				if (mainColumns.containsKey(keyString)) {
					mainColumns.put(attrName, mainColumns.get(keyString));
					mainColumns.remove(keyString);
				}
			}
		}
		catch (Exception ex) {
			// Errors are printed and not rethrown, so a failed query leaves the map unchanged. The
			// finally block closes the result set, statement and connection.
			ex.printStackTrace();
		}
		finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	}

	/**
	 * For each attribute of the type chain that has a source field and whose name is a map key,
	 * replaces the value with the primary key of the matching source-table row.
	 */
	private void replaceValueForSystemAttributes (Map mainColumns, Long ciTypeId) throws Exception {		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
		String[] attrId = {"ATTRIBUTEID"};
		Join attr = new Join("CITypeAttribute", "Attributes", attrId, attrId, 1);
		sql.addJoin(attr);
		
		String[] srcFieldId = {"SOURCEFIELDID"};
		Join source = new Join("Attributes", "SourceFields", srcFieldId, srcFieldId, 2);
		sql.addJoin(source);
		
		Criteria cri = new Criteria(Column.getColumn ("CITypeAttribute", "CITYPEID"),  CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null).toArray(), 8);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
		sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));
		sql.addSelectColumn(Column.getColumn("Attributes", "SOURCEFIELDID"));
		
		sql.addSelectColumn(Column.getColumn("SourceFields", "SOURCEFIELDID"));
		sql.addSelectColumn(Column.getColumn("SourceFields", "TABLENAME"));
		sql.addSelectColumn(Column.getColumn("SourceFields", "COLUMNNAME"));
		
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		try {
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			String attrName = null;
			if (dObj != null && dObj.containsTable("Attributes")) {
				Iterator itr = dObj.getRows("Attributes");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					attrName = row.getString("ATTRIBUTE").toString();
					if (mainColumns.containsKey(attrName)) {
						// The SourceFields row for this attribute gives the table and column to
						// search.
						Row srcRow = dObj.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), row.get("SOURCEFIELDID"), 0));
						replaceValue(mainColumns, attrName, srcRow.getString("TABLENAME"), srcRow.getString("COLUMNNAME"));
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Searches tableName for a row where columnName equals the map value and stores the first
	 * row's first primary-key column as a string. No match, or any error, leaves the value as it
	 * was.
	 */
	private void replaceValue (Map mainColumns, String attrName, String tableName, String columnName) throws Exception {
		try {
			PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey();
			String pkColumnName =(String) pkd.getColumnList().get(0);
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, pkColumnName));
			sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), mainColumns.get(attrName), 0));
			
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if (dObj != null && dObj.containsTable(tableName)) {
				Row row = dObj.getFirstRow(tableName);
				mainColumns.put (attrName, row.get(pkColumnName).toString());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String read(Document inputXML) throws SDPAPIException {
		return read (inputXML, null);
	}

	/**
	 * Reads CIs of the type named in <citype><name>, or of ciType when that element is absent,
	 * with "ae.cmdb" as the last resort. Returns the query result as an XML document string.
	 */
	public String read(Document inputXML, String ciType) throws SDPAPIException {
		try {
			
			if (inputXML.getElementsByTagName("citype").item(0) != null) {//No I18N
				NodeList typeList = inputXML.getElementsByTagName("citype").item(0).getChildNodes();//No I18N
				String nodeName = "name";//No I18N
				for (int i = 0; i < typeList.getLength(); i++) {
					if (typeList.item(i).getNodeName().equals(nodeName)) {
						// Takes the first child element named "name"; its text is used untrimmed.
						ciType = typeList.item(i).getFirstChild().getNodeValue();
						break;
					}
				}
			}
			
			if (ciType == null) {
				ciType = "ae.cmdb";//No I18N
			}
			
			Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciType);
			String otherMapTo = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID);
			
			// User-mapped types are refused in this format.
			if (otherMapTo != null && "User".equals(otherMapTo)) {//No I18N
				throw new SDPAPIException ("User CMDB APIs are not supported in this format for ESM builds that have portals. Please use the V3 format.", 3016);
			}
			
			// Clears the user's report properties before building the query.
			ReportUtil.getInstance().clearUserProperties(ServiceDeskUtil.getInstance().getUserId());
			HashMap sqlDetails = new HashMap();
			// Any failure while building the query is reported as an invalid CI type name with
			// 3025.
			try {
				sqlDetails = SDPAPIUtil.getInstance().getSelectQuery(ciType, inputXML, -1, locale);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new SDPAPIException ("Invalid CIType name '" + ciType + "' specified.", 3025);
			}
			SelectQuery sql = (SelectQuery) sqlDetails.get("SQL_QUERY");
			String value = null;

			// Requesters and technicians each have a configured list of CI type IDs. Without the
			// EnableCMDB role, "None" refuses access, "All" leaves the query as it is, and any
			// other value is split on commas into a CIType.TYPEID filter. Example: "4,9" becomes
			// ["4","9"].
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			    value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForReq", "CMDBFeatures");
			}
			else {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForTech", "CMDBFeatures");
			}
			
			if (value != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole ("EnableCMDB")) {
					if("None".equalsIgnoreCase(value)) {
						throw new SDPAPIException ("Please mention the list of CI type to access using CMDB API", 3016);
					}
					else if (!"All".equalsIgnoreCase(value)) {
						List<Table> tableList = sql.getTableList();
						
						// CIType is joined under the alias "citype" unless it is already present,
						// either plain or aliased.
						if (!tableList.contains(Table.getTable("CIType")) && !tableList.contains(Table.getTable("CIType", "citype"))) {
							sql.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", 1));
						}

						String[] ids = value.split(",");	
						Criteria cri = sql.getCriteria(); 
						if (cri != null) {
							cri = cri.and(new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8));
						}
						else {
							cri = new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8);
						}
						sql.setCriteria(cri);
					}
				}				
			}
					
			
			// The column-type details and the whole sqlDetails map go to the XML builder with the
			// request document.
			Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, inputXML, locale, (ArrayList) sqlDetails.get("COLUMN_TYPE_DETAILS"), technicianId, sqlDetails);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (SDPAPIException sdex) {
			throw sdex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException (ex.getMessage(), 3001);
		}
	}

	/**
	 * Reads the given page of all CI types through read(int, String) with a null type.
	 */
	public String read(int pageNumber) throws SDPAPIException {
		return read(pageNumber, null);
	}

	/**
	 * Reads one CI by name, optionally within a type, returning the requested columns.
	 */
	public String getCIDetails(String ciType, String ciName, String returnColumns) throws SDPAPIException {
		try {
			Long ciTypeId = null;
			// With no type given, the generic "ae.cmdb" query is used and no type filter is added.
			// A given type must resolve or the call fails with 3021.
			if (ciType == null) {
				ciType = "ae.cmdb";//No I18N
			}
			else {
				ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
				if (ciTypeId == null) {
					throw new SDPAPIException (bnd.getString("sdp.admin.api.citype.unknown", new Object[] { ciType }), 3021);
				}
			}
			HashMap sqlDetails = SDPAPIUtil.getInstance().getSelectQuery(ciType, null, -1, locale, returnColumns);
			SelectQuery sql = (SelectQuery) sqlDetails.get("SQL_QUERY");
			Criteria cri = sql.getCriteria();
			String ciTableAlias = "ci";//No I18N
			boolean isCITableJoined = false;
			List<Table> tableJoin = sql.getTableList();
			// The name criteria need CI under the alias "ci". When the query has no such table,
			// its first table is joined to CI by that table's first primary-key column against
			// CIID.
			for(Object tableObj : tableJoin) {
				Table table = (Table) tableObj;
				if(ciTableAlias.equals(table.getTableAlias())) {
					isCITableJoined = true;
					break;
				}
			}
			
			if(!isCITableJoined) {
				String baseTableName = ((Table) sql.getTableList().get(0)).getTableName();
				String baseTableNameAlias = ((Table) sql.getTableList().get(0)).getTableAlias();
				PrimaryKeyDefinition pkd = MetaDataUtil.getTableDefinitionByName(baseTableName).getPrimaryKey();
				String pkColumnName =(String) pkd.getColumnList().get(0);
				Join cijoin = new Join(baseTableName, "CI", new String[] { pkColumnName }, new String[] { "CIID" }, baseTableNameAlias, ciTableAlias, 1);//No I18N
				sql.addJoin(cijoin);
			}
			// The name match, plus a type-ID match when a type was given, is combined with any
			// existing criteria using and.
			Criteria mainCri = new Criteria(Column.getColumn(ciTableAlias, "CINAME"), ciName, 0, false);//No I18N
			if (ciTypeId != null) {
				mainCri = mainCri.and(Column.getColumn(ciTableAlias, "CITYPEID"), ciTypeId, 0);//No I18N
			}
			if (cri != null) {
				cri = cri.and(mainCri);
			}
			else {
				cri = mainCri;
			}
			String value = null;

			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForReq", "CMDBFeatures");//No I18N
			}
			else {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForTech", "CMDBFeatures");//No I18N
			}
					
			// Same type-ID restriction as in read.
			if (value != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole ("EnableCMDB")) {
					if("None".equalsIgnoreCase(value)) {
						throw new SDPAPIException ("Please mention the list of CI type to access using CMDB API", 3016);
					}
					else if (!"All".equalsIgnoreCase(value)) {
						List<Table> tableList = sql.getTableList();
						
						if (!tableList.contains(Table.getTable("CIType")) && !tableList.contains(Table.getTable("CIType", "citype"))) {
							sql.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", 1));
						}

						String[] ids = value.split(",");
						if (cri != null) {
							cri = cri.and(new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8));
						}
						else {
							cri = new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8);
						}
					}
				}				
			}
			sql.setCriteria(cri);
			
			Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, null, locale, (ArrayList) sqlDetails.get("COLUMN_TYPE_DETAILS"), technicianId, sqlDetails);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (SDPAPIException sdex) {
			throw sdex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException (ex.getMessage(), 3001);
		}
	}

	/**
	 * Reads one page of CIs of the given type (default "ae.cmdb") with the same access restriction
	 * as read. Here an empty configured value is treated like no value.
	 */
	public String read(int pageNumber, String ciType) throws SDPAPIException {
		try {
			if (ciType == null) {
				ciType = "ae.cmdb";//No I18N
			}
			ReportUtil.getInstance().clearUserProperties(ServiceDeskUtil.getInstance().getUserId());
			HashMap sqlDetails = SDPAPIUtil.getInstance().getSelectQuery(ciType, null, pageNumber, locale);
			SelectQuery sql = (SelectQuery) sqlDetails.get("SQL_QUERY");
			String value = null;

			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
			    value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForReq", "CMDBFeatures");
			}
			else {
				value = (String) GlobalConfigUtil.getInstance().getGlobalConfigValue("ListOfCITypeIDsToEnableForTech", "CMDBFeatures");
			}
					
			if (value != null && !"".equals(value)) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole ("EnableCMDB")) {
					
					if("None".equalsIgnoreCase(value)) {
						throw new SDPAPIException ("Please mention the list of CI type to access using CMDB API", 3016);
					}
					else if (!"All".equalsIgnoreCase(value)) {
						List<Table> tableList = sql.getTableList();
						
						if (!tableList.contains(Table.getTable("CIType")) && !tableList.contains(Table.getTable("CIType", "citype"))) {
							sql.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, "ci", "citype", 1));
						}
						
						String[] ids = value.split(",");	
						Criteria cri = sql.getCriteria(); 
						if (cri != null) {
							cri = cri.and(new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8));
						}
						else {
							cri = new Criteria(Column.getColumn("citype", "TYPEID"), ids, 8);
						}
						sql.setCriteria(cri);
					}
				}				
			}
			
			Document doc = SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(sql, null, locale, (ArrayList) sqlDetails.get("COLUMN_TYPE_DETAILS"), technicianId, sqlDetails);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(doc);
		}
		catch (SDPAPIException sdex) {
			throw sdex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			throw new SDPAPIException (ex.getMessage(), 3001);
		}
	}

	/**
	 * Loads all SoftwareInfo columns for the installation CI.
	 */
	private DataObject getSoftwareInfoDB(Long ciId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));//No I18N
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "CIID"), ciId, 0));//No I18N
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Returns the stored spelling of a pick-list value for this table and column when it exists
	 * and is not deleted. Otherwise throws a plain Exception naming the value and the column
	 * alias.
	 */
	private String validatePickListData(String tableName, String columnName, String value, String columnAlias) throws Exception {
		Criteria cri = new Criteria (Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0, false);
		cri = cri.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0, false);
		cri = cri.and(Column.getColumn("UDF_PickListValues", "VALUE"), value, 0, false);
		cri = cri.and (new Criteria (new Column("UDF_PickListValues", "IS_DELETED"), false, 0));
		
		DataObject dObj = DataAccessUtil.getInstance().get("UDF_PickListValues", cri);
		if (dObj.containsTable("UDF_PickListValues")) {
			Row row = dObj.getFirstRow("UDF_PickListValues");
			return (String) row.get("VALUE");
		}
		
		throw new Exception ("Value '"+value+"' is not found for the column "+ columnAlias);
	}

	/**
	 * Delete rights by category: types mapped to IT Service, User, groups or Department need
	 * SDAdmin; asset types need DeleteInventoryWS; all other types need both DeleteInventoryWS and
	 * EnableCMDB.
	 */
	private boolean isUserCanDeleteCI(String ciName, String ciType) throws Exception{
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciType);
		String otherMapTo = CMDBUtil.getInstance().getCITypeOtherMapTo(ciTypeID);		
		ArrayList adminCITypes = new ArrayList();
		adminCITypes.add("IT Service");
		adminCITypes.add("User");
		adminCITypes.add("groups");
		adminCITypes.add("Department");
		
		if (adminCITypes.contains(otherMapTo)) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				return true;
			}
			return false;
		}	
		// Asset types are checked before the default/custom split, so they need only
		// DeleteInventoryWS.
		Boolean isAssetCIType = CMDBUtil.getInstance().isAsset(ciTypeID);	
		if (isAssetCIType) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")) {
				return true;
			}
			return false;
		}
		else if (!CMDBUtil.getInstance().isDefaultCIType(ciTypeID)) {	
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")
				&& ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {					
				return true;
			}
			return false;
		}
		else if (CMDBUtil.getInstance().isDefaultCIType(ciTypeID) && !isAssetCIType) {
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS") 
				&& ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {					
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Used for printer and network-device updates. When the request has no IP, MAC or netmask
	 * label, the first stored NetworkInfo row for the asset supplies that value under the matching
	 * CI_NetworkInfo_* key. When there is no stored row, the map is unchanged.
	 */
	private void resetNetworkInfoDetailsifEmpty(Map<String, String> updateColumnList, Long assetId) throws Exception{
		DataObject networkDO=DataAccessUtil.getInstance().get("NetworkInfo",new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"), assetId,0));
		if(networkDO == null || networkDO.isEmpty()){
			return;
		}
		Row networkRow=networkDO.getFirstRow("NetworkInfo");
		if(!updateColumnList.containsKey(bnd.getString("ae.cmdb.source.ipAddress")) && !emptyValue.equals(updateColumnList.get(bnd.getString("ae.cmdb.source.ipAddress")))){
			updateColumnList.put("CI_NetworkInfo_IPADDRESS", networkRow.getString("IPADDRESS"));
		}
		if(!updateColumnList.containsKey(bnd.getString("ae.cmdb.source.macAddress")) && !emptyValue.equals(updateColumnList.get(bnd.getString("ae.cmdb.source.macAddress")))){
			updateColumnList.put("CI_NetworkInfo_MACADDRESS", networkRow.getString("MACADDRESS"));
		}
		if(!updateColumnList.containsKey(bnd.getString("sdp.inventory.detailWS.IPNetmask")) && !emptyValue.equals(updateColumnList.get(bnd.getString("sdp.inventory.detailWS.IPNetmask")))){
			updateColumnList.put("CI_NetworkInfo_IPNETMASK", networkRow.getString("IPNETMASK"));
		}
	}
}
