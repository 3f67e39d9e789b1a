/*
 * Serves the XML API's CI type calls for one technician, whose locale and message bundle are
 * looked up once in the constructor. Several column aliases and input field names come from that
 * bundle, so they follow the technician's locale. add handles each record on its own, collecting
 * saved and failed types, and then builds a Details summary into the input document. read,
 * getCount and getCITypeDetails build a query and turn its result into XML through answer.
 * getCICount, deleteCIType and getCITypeDetails first reject an unknown type through checkCIType.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The CI types of the XML API (CMDBDispatcher's module "citype"): add, list (a page of the settings' FETCH_SIZE), count,
 * the count of a type's CIs, delete, and one type's details (its name, description and parent type).
 */
public class CITypeExecutor {

	private final Long technicianId;

	private Locale locale;

	private APIResourceBundle bnd;

	/**
	 * A failed locale or bundle lookup is printed, not thrown.
	 */
	public CITypeExecutor(Long technicianId) {
		this.technicianId = technicianId;
		try {
			locale = ResourcesUtil.getInstance().getLocale(technicianId);
			bnd = new APIResourceBundle(locale);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds each record (parameters: the name, the description, "Parent CI Type", by default the root type) as the
	 * CI types' page saves one; a name already in use or an unknown parent fails that record. The answer lists the
	 * added and the failed types.
	 */
	public String add(Document inputXML) throws SDPAPIException {
		try {
			ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, bnd);
			// Insertion order keeps the answer in input order. Saved types are keyed by the id
			// saveCIType returns and failed ones by name, so two failures with the same name, or
			// two null names, show as one entry while total still counts both records.
			Map<Object, Object> success = new LinkedHashMap<>();
			Map<Object, Object> failed = new LinkedHashMap<>();
			for (XmlRecordDetails record : records) {
				HashMap<String, String> fields = record.getRecords();
				// The name field is found under the localized label for sdp.common.name, not a
				// fixed English key.
				String name = fields.get(bnd.getString("sdp.common.name"));
				// Any exception in this block, including the SDPAPIExceptions thrown here, only
				// marks this record as failed, and the loop goes on with the next one.
				try {
					if (name == null || name.trim().isEmpty()) {
						throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.name.notfound"), 3021);
					}
					name = name.trim();
					if (CMDBUtil.getInstance().getCITypeId(name) != null) {
						throw new SDPAPIException(bnd.getString("sdp.admin.api.resource.already.exists", new Object[] {"CI Type", name}), 3021);
					}
					String parent = fields.get("Parent CI Type");
					// A blank or absent parent falls back to the internal "Base Element" type.
					// Otherwise the trimmed parent name is looked up, and an unknown one yields
					// null and fails the record.
					Long parentId = parent == null || parent.trim().isEmpty() ? CMDBUtil.getInstance().getInternalCITypeId("Base Element")
							: CMDBUtil.getInstance().getCITypeId(parent.trim());
					if (parentId == null) {
						throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", new Object[] {parent}), 3021);
					}
					CITypesForm form = new CITypesForm();
					form.setCiType(name);
					form.setParentCIType(parentId.toString());
					form.setDescription(fields.get(bnd.getString("sdp.common.description")));
					success.put(CMDBUtil.getInstance().saveCIType(form, null), name);
				} catch (Exception ex) {
					failed.put(name, ex.getMessage());
				}
			}
			Element api = (Element) inputXML.getElementsByTagName("API").item(0);
			api.removeChild(inputXML.getElementsByTagName("records").item(0));
			SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, String.valueOf(SDPAPIXMLUtil.getInstance().getAPISettings().getFirstValue("APISettings", "APIVERSION")), "add");
			// Three outcomes: all records saved gives plain success; some saved and some failed
			// gives 3002 "partially added"; nothing saved gives 3016. The last also covers an
			// input with no records. For example, three records with one duplicate name give 3002
			// with success 2, failed 1 and total 3.
			if (failed.isEmpty() && !success.isEmpty()) {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("ae.cmdb.addRelForWs.success"), locale, technicianId);
			} else if (!failed.isEmpty() && !success.isEmpty()) {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.failed"), locale, technicianId, "3002", bnd.getString("sdp.admin.api.partiallyadded"));
			} else {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.error.message"), locale, technicianId, "3016", bnd.getString("sdp.common.failed"));
			}
			// The summary lists each added type as a citype element holding its id and name, and
			// each failure as a failed element holding the name and the error message.
			Element recordsTag = inputXML.createElement("records");
			recordsTag.setAttribute("success", String.valueOf(success.size()));
			recordsTag.setAttribute("failed", String.valueOf(failed.size()));
			recordsTag.setAttribute("total", String.valueOf(records.size()));
			for (Map.Entry<Object, Object> added : success.entrySet()) {
				Element type = inputXML.createElement("citype");
				type.setAttribute("id", String.valueOf(added.getKey()));
				type.setTextContent(String.valueOf(added.getValue()));
				recordsTag.appendChild(type);
			}
			for (Map.Entry<Object, Object> notAdded : failed.entrySet()) {
				Element type = inputXML.createElement("failed");
				type.setAttribute("name", String.valueOf(notAdded.getKey()));
				type.setTextContent(String.valueOf(notAdded.getValue()));
				recordsTag.appendChild(type);
			}
			Element details = inputXML.createElement("Details");
			details.appendChild(recordsTag);
			// The Details element is attached under the document's first operation element.
			inputXML.getElementsByTagName("operation").item(0).appendChild(details);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/** A page (from 1) of the CI types, by name. */
	public String read(int pageNumber) throws SDPAPIException {
		try {
			SelectQuery query = getCITypesQuery();
			// The page size is the API settings' FETCH_SIZE.
			int fetchSize = ((Number) SDPAPIXMLUtil.getInstance().getAPISettings().getFirstValue("APISettings", "FETCH_SIZE")).intValue();
			// The start row is (page − 1) × size + 1, with any page below 1 treated as 1. For
			// example, page 3 with a size of 25 starts at row 51 and takes 25 rows; page 0 starts
			// at row 1.
			query.setRange(new Range((Math.max(pageNumber, 1) - 1) * fetchSize + 1, fetchSize));
			return answer(query);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/** How many CI types there are. */
	public String getCount() throws SDPAPIException {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CIType"));
			// The count is aliased with a localized label, so the answer's field name follows the
			// technician's locale.
			Column count = Column.getColumn("CIType", "TYPEID").count();
			count.setColumnAlias(bnd.getString("sdp.reports.customReport.reportcount"));
			query.addSelectColumn(count);
			return answer(query);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/** How many CIs the type (with its child types) has; an unknown type fails (3021). */
	public String getCICount(String ciType) throws SDPAPIException {
		checkCIType(ciType);
		return new CIExecutor(technicianId).getCount(ciType);
	}

	/** Deletes the type (as the CI types' page does); an unknown type fails (3021). */
	public String deleteCIType(String ciType) throws SDPAPIException {
		checkCIType(ciType);
		try {
			// The count CMDBUtil reports as deleted is what the delete response carries.
			int deleted = CMDBUtil.getInstance().deleteCIType(ciType);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(SDPAPIXMLUtil.getInstance().getDeleteResponseAsXML(deleted, locale, technicianId));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/** The type's name, description and parent type; an unknown type fails (3021). */
	public String getCITypeDetails(String ciType) throws SDPAPIException {
		checkCIType(ciType);
		try {
			SelectQuery query = getCITypesQuery();
			query.setCriteria(new Criteria(Column.getColumn("CIType", "TYPENAME"), ciType, 0, false));
			return answer(query);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/**
	 * An unknown type fails with 3021; any other lookup failure is wrapped as 3001 without being
	 * printed.
	 */
	private void checkCIType(String ciType) throws SDPAPIException {
		try {
			if (CMDBUtil.getInstance().getCITypeId(ciType) == null) {
				throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", new Object[] {ciType}), 3021);
			}
		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception ex) {
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/** The CI types with their parents, by name. */
	private SelectQuery getCITypesQuery() {
		// Both joins are left joins, so a type without a hierarchy row or without a parent still
		// appears, with an empty "Parent CI Type". CIType is joined a second time as ParentCIType
		// to supply the parent's name.
		SelectQuery query = new SelectQueryImpl(Table.getTable("CIType"));
		query.addJoin(new Join("CIType", "CITypeHierarchy", new String[] {"TYPEID"}, new String[] {"TYPEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("CITypeHierarchy", "CIType", new String[] {"PARENTTYPEID"}, new String[] {"TYPEID"}, "CITypeHierarchy", "ParentCIType", Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CIType", "TYPENAME", bnd.getString("sdp.common.name")));
		query.addSelectColumn(Column.getColumn("CIType", "DESCRIPTION", bnd.getString("sdp.common.description")));
		query.addSelectColumn(Column.getColumn("ParentCIType", "TYPENAME", "Parent CI Type"));
		query.addSortColumn(new SortColumn(Column.getColumn("CIType", "TYPENAME"), true));
		return query;
	}

	/**
	 * The locale and technician are passed to the XML builder for every query answer.
	 */
	private String answer(SelectQuery query) throws Exception {
		return SDPAPIXMLUtil.getInstance().getDocumentAsString(SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(query, null, locale, null, technicianId));
	}
}
