/*
 * Serves the XML API's CI relationship calls for one technician, whose locale and message bundle
 * are looked up once in the constructor. add and deleteRelationship share perform, which resolves
 * each record's two CI names and its relationship type name to ids and then passes them through
 * the form to CMDBUtil. Records are handled in order and the first bad record throws, so records
 * before it stay applied. On success, the input records are replaced by operation and success
 * information and the document is returned as text. read resolves the CI and lists its
 * relationships from a query that joins the CI table twice.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The CIs' relationships in the XML API (CMDBDispatcher's module "cirelationships"): a CI's relationships (of one
 * relationship type or all), and adding or deleting them, each record naming its "CI Name", "Relationship Type" and
 * "Related CI Name", as a CI's relationships page relates two CIs (CMDBUtil.addRelationshipForCI, deleteRelationship).
 */
public class CIRelationshipExecutor {

	/**
	 * The record field names double as column aliases in read, so read's answer uses the same
	 * names that add and delete accept.
	 */
	private static final String CI = "CI Name", TYPE = "Relationship Type", RELATED_CI = "Related CI Name";

	private final Long technicianId;

	private Locale locale;

	private APIResourceBundle bnd;

	/**
	 * A failed locale or bundle lookup is printed, not thrown, so construction always completes.
	 */
	public CIRelationshipExecutor(Long technicianId) {
		this.technicianId = technicianId;
		try {
			locale = ResourcesUtil.getInstance().getLocale(technicianId);
			bnd = new APIResourceBundle(locale);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Relates the CIs of each record. */
	public String add(Document inputXML) throws SDPAPIException {
		return perform(inputXML, true);
	}

	/** Ends the relationship of each record. */
	public String deleteRelationship(Document inputXML) throws SDPAPIException {
		return perform(inputXML, false);
	}

	private String perform(Document inputXML, boolean add) throws SDPAPIException {
		try {
			ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, bnd);
			// An input without records fails with 3018 before anything is changed.
			if (records.isEmpty()) {
				throw new SDPAPIException(bnd.getString("sdp.admin.api.input.invalid"), 3018);
			}
			for (XmlRecordDetails record : records) {
				HashMap<String, String> fields = record.getRecords();
				// Both CI names are resolved before the type. An unknown or absent name fails
				// through getCIID with 3021, and a missing or unknown type name leaves typeId null
				// and also fails with 3021.
				Long ciId = getCIID(fields.get(CI));
				Long relatedCIId = getCIID(fields.get(RELATED_CI));
				Long typeId = fields.get(TYPE) == null ? null : CMDBUtil.getInstance().getRelationshipTypeId(fields.get(TYPE));
				if (typeId == null) {
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", new Object[] {TYPE}), 3021);
				}
				AddRelationshipForWSForm form = new AddRelationshipForWSForm();
				form.setciId(ciId.toString());
				form.setRelationshipTypeId(typeId.toString());
				// No relationship attributes are passed, only an empty hash.
				form.setAllAttrDataHash(new HashMap());
				if (add) {
					// For an add, the checkbox holds the related CI's id; for a delete it holds
					// the relationship row's id.
					form.setCheckbox(new String[] {relatedCIId.toString()});
					CMDBUtil.getInstance().addRelationshipForCI(form);
				} else {
					// The match is directional: the named CI must be CIID and the related CI must
					// be CIID2, so a relationship stored the other way round is not found and
					// fails with 3018.
					Criteria relationship = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, 0)
							.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), relatedCIId, 0))
							.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTYPEID"), typeId, 0));
					Object relationshipId = DBUtilities.getInstance().getResultObject("CIRelationships", relationship, "CIRELATIONSHIPID");
					if (relationshipId == null) {
						throw new SDPAPIException(3018);
					}
					form.setCheckbox(new String[] {relationshipId.toString()});
					CMDBUtil.getInstance().deleteRelationship(form);
				}
			}
			// The request's records element is dropped so that the answer carries the operation
			// result instead of echoing the input records.
			Element api = (Element) inputXML.getElementsByTagName("API").item(0);
			api.removeChild(inputXML.getElementsByTagName("records").item(0));
			SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, String.valueOf(SDPAPIXMLUtil.getInstance().getAPISettings().getFirstValue("APISettings", "APIVERSION")), add ? "add" : "delete");
			SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString(add ? "ae.cmdb.addRelForWs.success" : "sdp.admin.common.deletedsuccessfully"), locale, technicianId);
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}

	/** The CI of the name; an unknown name fails (3021). */
	private Long getCIID(String ciName) throws Exception {
		// The name is trimmed before the lookup, and a null name skips the lookup, so both cases
		// fail the same way with 3021.
		Object ciId = ciName == null ? null : DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CINAME"), ciName.trim(), 0, false), "CIID");
		if (ciId == null) {
			throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", new Object[] {ciName}), 3021);
		}
		return (Long) ciId;
	}

	/** The CI's relationships (CI Name, Relationship Type, Related CI Name), of the type when one is named. */
	public String read(String ciName, String relationshipType) throws SDPAPIException {
		try {
			Long ciId = getCIID(ciName);
			SelectQuery query = new SelectQueryImpl(Table.getTable("CIRelationships"));
			// CI is joined twice, as ci1 for the relationship's CIID and as ci2 for its CIID2, so
			// each end gets its own name.
			query.addJoin(new Join("CIRelationships", "CI", new String[] {"CIID"}, new String[] {"CIID"}, "CIRelationships", "ci1", Join.INNER_JOIN));
			query.addJoin(new Join("CIRelationships", "CI", new String[] {"CIID2"}, new String[] {"CIID"}, "CIRelationships", "ci2", Join.INNER_JOIN));
			// A left join keeps relationships that have no RelationshipType row, with an empty
			// type. When a type name is given, the filter on that table drops such rows.
			query.addJoin(new Join("CIRelationships", "RelationshipType", new String[] {"RELATIONSHIPTYPEID"}, new String[] {"RELATIONSHIPTYPEID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("ci1", "CINAME", CI));
			query.addSelectColumn(Column.getColumn("RelationshipType", "RELATIONSHIP", TYPE));
			query.addSelectColumn(Column.getColumn("ci2", "CINAME", RELATED_CI));
			// Only relationships where the CI is the first end are listed; those where it is CIID2
			// do not appear.
			Criteria criteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, 0);
			if (relationshipType != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIP"), relationshipType, 0, false));
			}
			query.setCriteria(criteria);
			// Results are ordered by the related CI's name, ascending.
			query.addSortColumn(new SortColumn(Column.getColumn("ci2", "CINAME"), true));
			return SDPAPIXMLUtil.getInstance().getDocumentAsString(SDPAPIXMLUtil.getInstance().getResultAsXMLDocument(query, null, locale, null, technicianId));
		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(), 3001);
		}
	}
}
