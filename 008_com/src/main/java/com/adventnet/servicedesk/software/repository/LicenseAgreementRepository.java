/*
 * Reads and writes software license agreements and the rows linked to them: licenses through
 * LAAssociation, notification recipients through EscalateToMediator and EscalateToN, attachments,
 * and additional fields. addLicenseAgreement and updateLicenseAgreement are the two write paths.
 * Each opens a transaction and copies form values onto the agreement row through
 * updateBasicDetails and updatePurchaseDetails. Each then rebuilds the recipient rows with
 * updateNotification, links the searched licenses, persists the DataObject and commits, and on any
 * exception rolls back and rethrows. The read methods build select queries with left joins, so an
 * agreement comes back even when it has no licenses, vendor or attachments. The attachment helpers
 * move staged files from a per-user folder into a dated store and remove the files of deleted
 * rows.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

public class LicenseAgreementRepository extends Repository {
	
	/** The log device. */
	private static Logger logger = Logger.getLogger(LicenseAgreementRepository.class.getName());
	
	/**
	 * Overload that loads the agreement without SoftwareInfo allocation rows by passing false;
	 * unlike the two-argument form, its annotation sets ignoreReadCheck.
	 */
	@Tables(read = { "LicenseAgreement", "SDeskAttachment", "AgreementStatus", "SDOrganization",
			"SoftwareManufacturer", "ResourceCost", "SoftwareList", "SoftwareLicenseTypes", "SoftwareLicenseOptions",
			"SoftwareLicenses", "Resources", "ComponentDefinitionSoftware", "EscalateToN" }, modify = {}, ignoreReadCheck = true)
	public DataObject getLicenseAgreementDetails(Long agreementId) throws Exception {
		return getLicenseAgreementDetails(agreementId, false);
	}

	/**
	 * Get the details for a particular license agreement
	 * 
	 * @param agreementId - The license agreement ID
	 * @param fetchAllocationDetails - Whether the software installation details of the licenses are fetched too
	 * @return DataObject containing the details
	 * @throws Exception
	 */
	@Tables(read = { "LicenseAgreement", "SDeskAttachment", "AgreementStatus", "SDOrganization", "SoftwareManufacturer",
			"ResourceCost", "SoftwareList", "SoftwareLicenseTypes", "SoftwareLicenseOptions", "SoftwareLicenses",
			"Resources", "ComponentDefinitionSoftware", "EscalateToN" }, modify = {})
	public DataObject getLicenseAgreementDetails(Long agreementId, boolean fetchAllocationDetails) throws Exception {
		// Builds one query rooted at LicenseAgreement. Every join is a left join, so the agreement
		// row comes back even when it has no licenses, attachments, vendor, manufacturer or
		// recipients; the related tables then simply hold no rows for it.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "*"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement_Fields", "*"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "*"));
		sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
		sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("Resources", "ACQUISITIONDATE"));
		sql.addSelectColumn(Column.getColumn("Resources", "EXPIRYDATE"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		
		// The SoftwareInfo columns here and the SoftwareInfo join further down are added only
		// together, under this same flag; updateLicenseAgreement passes true.
		if (fetchAllocationDetails) {
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		}

		String[] agreementColumnId = { "AGREEMENTID" };
		Join lassociation = new Join("LicenseAgreement", "LAAssociation", agreementColumnId, agreementColumnId, Join.LEFT_JOIN);
		sql.addJoin(lassociation);

		String[] resourceId = { "RESOURCEID" };
		String[] licenseId = { "LICENSEID" };
		// LAAssociation.LICENSEID is matched to SoftwareLicenses.RESOURCEID: a license row is
		// keyed by its resource id, which is why Resources is joined on the same RESOURCEID below.
		Join softwareLicense = new Join("LAAssociation", "SoftwareLicenses", licenseId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(softwareLicense);

		Join agreementAttachment = new Join("LicenseAgreement", "LicenseAgreementAttachment", agreementColumnId, agreementColumnId,
				Join.LEFT_JOIN);
		sql.addJoin(agreementAttachment);

		Join additionalField = new Join("LicenseAgreement", "LicenseAgreement_Fields", agreementColumnId, agreementColumnId,
				Join.LEFT_JOIN);
		sql.addJoin(additionalField);

		String[] attachId = { "ATTACHMENTID" };
		Join attachment = new Join("LicenseAgreementAttachment", "SDeskAttachment", attachId, attachId, Join.LEFT_JOIN);
		sql.addJoin(attachment);

		String[] statusId = { "STATUSID" };
		Join status = new Join("LicenseAgreement", "AgreementStatus", statusId, statusId, Join.LEFT_JOIN);
		sql.addJoin(status);

		String[] manufacturerId = { "SWMANUFACTURERID" };
		Join manufacturer = new Join("LicenseAgreement", "SoftwareManufacturer", manufacturerId, manufacturerId,
				Join.LEFT_JOIN);
		sql.addJoin(manufacturer);

		String[] vendorId = { "VENDORID" };
		String[] orgId = { "ORG_ID" };
		// The vendor is an organization: LicenseAgreement.VENDORID is matched to
		// SDOrganization.ORG_ID.
		Join organization = new Join("LicenseAgreement", "SDOrganization", vendorId, orgId, Join.LEFT_JOIN);
		sql.addJoin(organization);

		Join resources = new Join("SoftwareLicenses", "Resources", resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(resources);
		
		String[] componentId = { "COMPONENTID" };
		Join component = new Join("Resources", "ComponentDefinitionSoftware", componentId, componentId,
				Join.LEFT_JOIN);
		sql.addJoin(component);
		
		String[] softwareId = { "SOFTWAREID" };
		// The software name reaches a license through Resources.COMPONENTID to
		// ComponentDefinitionSoftware, then through SOFTWAREID to SoftwareList.
		Join softwareList = new Join("ComponentDefinitionSoftware", "SoftwareList", softwareId, softwareId,
				Join.LEFT_JOIN);
		sql.addJoin(softwareList);

		Join resourceCost = new Join("Resources", "ResourceCost", resourceId, resourceId, Join.LEFT_JOIN);
		sql.addJoin(resourceCost);
		
		String[] typeId = { "LICENSETYPEID" };
		Join licenseTypes = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, Join.LEFT_JOIN);
		sql.addJoin(licenseTypes);

		String[] optionId = { "LICENSEOPTIONID" };
		Join licenseOption = new Join("SoftwareLicenses", "SoftwareLicenseOptions", optionId, optionId,
				Join.LEFT_JOIN);
		sql.addJoin(licenseOption);
		
		String[] escalationId = { "ESCALATETOID" };
		String[] notifytoid = { "NOTIFYTOID" };
		// Recipients: LicenseAgreement.NOTIFYTOID equals EscalateToN.ESCALATETOID, the mediator id
		// that updateNotification writes on both sides.
		Join escalation = new Join("LicenseAgreement", "EscalateToN", notifytoid, escalationId, Join.LEFT_JOIN);
		sql.addJoin(escalation);

		if (fetchAllocationDetails) {
			// Each SoftwareInfo installation row points back at its license through LICENSEID, so
			// one license can appear with several SoftwareInfo rows.
			Join softwareInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId, licenseId, Join.LEFT_JOIN);
			sql.addJoin(softwareInfo);
		}

		// The filter is on the root table alone; the left-joined tables add rows only for this
		// agreement.
		Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		return getDataObject(sql);
	}

	/**
	 * Get software licenses of a manufacturer that are not associated to any
	 * of that manufacturer's license agreements
	 * 
	 * @param softwareManufacturerId The software manufacturer's ID
	 * @return List containing SoftwareLicense Resource ID's, or null if none are found
	 * @throws Exception
	 */
	@Tables(read = { "LAAssociation", "SoftwareLicenses" }, modify = {})
	public List getLicensesWithoutAgreement(Long softwareManufacturerId) throws Exception {
		// Stays null unless the main query returns SoftwareLicenses rows. Callers must therefore
		// tell null (nothing matched) from an empty list (rows matched but the per-license access
		// check dropped them all).
		List licenses = null;
		// The inner query collects the license ids linked to any agreement of this manufacturer.
		// It is run on its own by getAssociatedLicenseIds rather than embedded as a subquery, and
		// its ids become the NOT_IN list below.
		SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("LAAssociation"));
		innerQuery.addSelectColumn(Column.getColumn("LAAssociation", "LICENSEID"));
		innerQuery.addSelectColumn(Column.getColumn("LAAssociation", "LAASSOCIATIONID"));

		String[] agreementId = { "AGREEMENTID" };
		Join agreementJoin = new Join("LAAssociation", "LicenseAgreement", agreementId, agreementId, Join.LEFT_JOIN);
		innerQuery.addJoin(agreementJoin);
		Criteria criteria = new Criteria(Column.getColumn("LicenseAgreement", "SWMANUFACTURERID"), softwareManufacturerId,
				QueryConstants.EQUAL);
		innerQuery.setCriteria(criteria);

		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		String[] licenseType = { "LICENSETYPEID" };
		Join licenseTypeJoin = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseType, licenseType,
				Join.LEFT_JOIN);
		sql.addJoin(licenseTypeJoin);
		
		String[] resourceIds = { "RESOURCEID" };
		Join resourceJoin = new Join("SoftwareLicenses", "Resources", resourceIds, resourceIds, Join.LEFT_JOIN);
		sql.addJoin(resourceJoin);
		
		String[] componentId = { "COMPONENTID" };
		Join componentJoin = new Join("Resources", "ComponentDefinitionSoftware", componentId, componentId,
				Join.LEFT_JOIN);
		sql.addJoin(componentJoin);

		String[] softwareId = { "SOFTWAREID" };
		Join swList = new Join("ComponentDefinitionSoftware", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN);
		sql.addJoin(swList);
		
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		// Main filter: the license is not in the Disposed status, its software is made by the
		// given manufacturer, and it is not already linked. Example: licenses 10, 11 and 12 of the
		// manufacturer, with 11 linked to one of its agreements, give [10, 12], less any disposed
		// ones.
		criteria = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturerId,
				QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), (getAssociatedLicenseIds(innerQuery)).toArray(),
				QueryConstants.NOT_IN);
		
		// For restricted MSP users the site limit goes into SQL: a license qualifies when its
		// Resources.SITEID is one of the user's sites or is null.
		if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isRestrictedAccess()) { // NO I18N
			Set sites =  ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet();
			Criteria siteCriteria = new Criteria(Column.getColumn("Resources", "SITEID"),sites.toArray(),QueryConstants.IN);
			siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("Resources", "SITEID"),null,QueryConstants.EQUAL));
			criteria =  criteria.and(siteCriteria);
		}
		sql.setCriteria(criteria);
		
		// To ignore downgraded licenses.
		CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
		
		DataObject dObject = getDataObject(sql);
		if (dObject.containsTable("SoftwareLicenses")) {
			licenses = new ArrayList();
			Row row = null;
			Boolean isRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
			Boolean isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			for (Iterator it = dObject.getRows("SoftwareLicenses"); it.hasNext();) {
				row = (Row) it.next();
				Long licenseId = (Long) row.get("RESOURCEID");
				// Non-MSP restricted users get a per-row check through AssetUtil.isUserAllowed
				// instead of a SQL filter; denied licenses are skipped.
				if(!isMSP && isRestricted){
					if(!AssetUtil.getInstance().isUserAllowed(userId, licenseId)){
						continue;
					}
				}
				licenses.add(licenseId);
			}
		}
		return licenses;
	}

	/**
	 * Get license IDs associated with any License Agreement
	 * 
	 * @param sql The select query that is to be used in the database call
	 * @return List of License IDs
	 * @throws Exception
	 */
	@Tables(read = { "LAAssociation", "SoftwareLicenses" }, modify = {}, ignoreReadCheck = true)
	private List<Long> getAssociatedLicenseIds(SelectQuery sql) throws Exception {
		// Returns an empty list rather than null when no associations match, so the caller's
		// toArray always has a list to work on.
		List list = new ArrayList();
		DataObject dObject = getDataObject(sql);
		if (dObject.containsTable("LAAssociation")) {
			Row row = null;
			for (Iterator it = dObject.getRows("LAAssociation"); it.hasNext();) {
				row = (Row) it.next();
				list.add((Long) row.get("LICENSEID"));
			}
		}
		return list;
	}

	/**
	 * Get the ID, acquisition date and expiry date of a license agreement
	 * 
	 * @param agreementId License Agreement ID
	 * @return DataObject containing the basic details
	 * @throws Exception
	 */
	@Tables(read = "LicenseAgreement", modify = {})
	private DataObject getAgreementBasicDetails(Long agreementId) throws Exception {
		// Fetches only the id and the two date columns; addLicenseToAgreements uses the result
		// just to confirm that the agreement exists.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ACQUISITIONDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		sql.setCriteria(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, QueryConstants.EQUAL));
		return getDataObject(sql);
	}

	/**
	 * Associate software licenses to license agreement
	 * 
	 * @param agreementId License Agreement ID
	 * @param licenseIds License IDs
	 * @throws Exception
	 */
	@Tables(read = { "LicenseAgreement", "Resources" }, modify = { "Resources", "LAAssociation" })
	public void addLicenseToAgreements(Long agreementId, Long licenseIds[]) throws Exception {
		// Writes nothing unless the agreement exists and at least one id in licenseIds is a
		// Resources row.
		DataObject dObject = getAgreementBasicDetails(agreementId);
		if (dObject.containsTable("LicenseAgreement")) {
			Row row;
			row = dObject.getFirstRow("LicenseAgreement");
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseIds, QueryConstants.IN));
			DataObject licensesDO = getDataObject(sql);
			if (licensesDO.containsTable("Resources")) {
				dObject = createNewEmptyDataObject();
				// Once that check passes, one LAAssociation row per element of licenseIds is
				// built, and all of them are inserted together by the single add call.
				for (Long licenseId : licenseIds) {
					Row agreementAssociation = new Row("LAAssociation");
					agreementAssociation.set("AGREEMENTID", agreementId);
					agreementAssociation.set("LICENSEID", licenseId);
					dObject.addRow(agreementAssociation);
				}
				add(dObject);
			}
		}
	}

	/**
	 * Delete a particular license agreement
	 * 
	 * @param agreementIds The license agreement IDs
	 * @throws Exception
	 */
	@Tables(read = {}, modify = "LicenseAgreement")
	public void deleteLicenseAgreements(final Long[] agreementIds) throws Exception {
		// Removes every agreement in the array with one delete call keyed on AGREEMENTID.
		delete(new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementIds, QueryConstants.IN));
	}

	/**
	 * Update the details of a particular license agreement
	 * 
	 * @param formObj The form class object containing all fields
	 * @return DataObject
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = { "LicenseAgreement", "EscalateToN", "EscalateToMediator", "LAAssociation",
			"LicenseAgreementAttachment", "SDeskAttachment" })
	public DataObject updateLicenseAgreement(LicenseAgreementForm formObj) throws Exception {
		Long agreementId = formObj.getAgreementId();
		DataObject dObject = null;

		try {
			// The current state, including SoftwareInfo allocation rows, is loaded before the
			// transaction starts and is then edited in memory.
			dObject = getLicenseAgreementDetails(agreementId, true);
			beginTransaction();
			Row agreementRow = dObject.getFirstRow("LicenseAgreement");

			// Form values overwrite the loaded row, and CREATEDBY is set to the current user on
			// every update.
			agreementRow = updateBasicDetails(formObj, agreementRow);
			dObject.updateRow(agreementRow);

			/* To handle the additionl fields */
			CommonAssetUtil.getInstance().addAdditionalFields("LicenseAgreement_Fields", "AGREEMENTID", formObj,
					agreementRow.get("AGREEMENTID"), dObject, false, formObj.getClass().getSuperclass().getSuperclass());

			dObject = updateNotification(formObj, dObject, agreementRow);
			// Existing license links are deleted straight from the database inside the
			// transaction, and the searched ids are added back afterwards. The saved set therefore
			// replaces the old one, and with no searched ids the agreement ends up with no linked
			// licenses.
			removeAgreementLicenses(agreementId);

			if (formObj.getSearchedLicenseId() != null) {
				dObject = addLicensesToAgreement(formObj, dObject, agreementRow);
			}
			// One update call persists the agreement, additional-field, recipient and association
			// changes held in dObject; the catch rolls back both this and the direct delete above.
			dObject = update(dObject);
			commitTransaction();
		} catch (Exception exe) {
			rollbackTransaction();
			throw exe;
		}
		return dObject;
	}

	/**
	 * To update the attachment details in the database, includes deleting previously
	 * attached file
	 * 
	 * @param formObj The form class object containing all the fields
	 * @return DataObject 
	 * @throws Exception 
	 */
	private DataObject updateAttachmentDetails(LicenseAgreementForm formObj, DataObject dObject, Row agreementRow)
			throws Exception {
		Long agreementId = formObj.getAgreementId();
		String attach[] = formObj.getAttach();
		String size[] = formObj.getAttSize();
		String path[] = formObj.getAttPath();
		String desc[] = formObj.getAtt_desc();

		// The count comes from the path array; a null path array counts as zero and sends control
		// to the branch that removes every stored attachment.
		int totalAttachments = path == null ? 0 : path.length;

		Vector newlyAddedAttachments = null;
		DataObject attachmentDO = getAgreementAttachments(agreementId);
		// The total number of files which are to be attached
		if (totalAttachments > 0) {
			// Names from the form are collected so they can be matched against stored
			// ATTACHMENTNAME values.
			newlyAddedAttachments = new Vector(totalAttachments);
			for (int i = 0; i < totalAttachments; i++) {
				newlyAddedAttachments.add(attach[i]);
			}
			// Checking if there are any attachments previously associated to the
			// agreement
			try {
				if (attachmentDO.containsTable("SDeskAttachment")) {
					// Maps ATTACHMENTID to ATTACHMENTNAME in the order the rows were returned.
					HashMap oldAttachments = new LinkedHashMap();
					for (Iterator rows = attachmentDO.getRows("SDeskAttachment"); rows.hasNext();) {
						Row row = (Row) rows.next();
						oldAttachments.put(row.get("ATTACHMENTID"), row.get("ATTACHMENTNAME"));
					}
					// Check if the file has to be added or removed
					totalAttachments = oldAttachments.size();
					if (totalAttachments > 0) {
						for (Iterator it = oldAttachments.keySet().iterator(); it.hasNext();) {
							Object attachmentId = it.next();
							// A stored attachment whose name is still on the form is kept and
							// struck from the new-name list, so only names not yet stored remain
							// there. Every other stored attachment is deleted, both as a row and
							// as a file on disk.
							if (newlyAddedAttachments.contains(oldAttachments.get(attachmentId))) {
								newlyAddedAttachments.remove(oldAttachments.get(attachmentId));
								continue;
							}
							// delete removed attachments from tables
							delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId,
									QueryConstants.EQUAL));
							// The file path is read from the DataObject loaded before the delete,
							// so the row is still there to look up.
							File f = new File((String) attachmentDO.getRow("SDeskAttachment",
									new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),
											(Long) attachmentId, QueryConstants.EQUAL))
									.get("ATTACHMENTPATH"));
							f.delete();
						}
					}
				}
			} catch (Exception err) {
				// Any failure inside the comparison loop is printed and swallowed, so earlier
				// deletions stay done and the method still returns.
				err.printStackTrace();
			}
		} else { // If all attachments are deleted
			deleteAttachments(attachmentDO);
		}
		// Returns dObject exactly as it was passed in.
		return dObject;
	}

	/**
	 * To add the newly added attachment records to databae
	 * 
	 * @param formObj The form class object containing all the fields
	 * @param agreementId The license agreement ID
	 * @param newlyAddedAttachments The list of attachments which needs to be added to database
	 * @param dObject
	 * @return DataObject The final data object
	 * @throws Exception 
	 */
	private DataObject updateAttachmentTables(LicenseAgreementForm formObj, Object agreementId, Vector newlyAddedAttachments,
			DataObject dObject) throws Exception {
		String attach[] = formObj.getAttach();
		String size[] = formObj.getAttSize();
		String path[] = formObj.getAttPath();
		String desc[] = formObj.getAtt_desc();

		if (attach != null) {
			int totalAttachments = attach.length;
			if (totalAttachments > 0) {
				Long userID = ServiceDeskUtil.getInstance().getUserId();
				// The stored path is the per-user staging folder
				// Attachments/LicenseAgreement/<userId>, built with the platform separator;
				// moveAttachments later selects rows by this Attachments prefix and rewrites the
				// path.
				String tempPath = "Attachments" + File.separator + "LicenseAgreement" + File.separator + userID.toString();
				for (int i = 0; i < totalAttachments; i++) {
					// A null newlyAddedAttachments treats every name on the form as new; otherwise
					// only the names left after the matching in updateAttachmentDetails are
					// stored.
					if ((newlyAddedAttachments == null) || (newlyAddedAttachments.contains(attach[i]))) {
						// The upload must still be in the user's temporary LicenseAgreement
						// folder; a missing file aborts with a FileNotFoundException naming it.
						File file = AttachmentUtil.getInstance().getFileIfValid(
								AttachmentUtil.getInstance().getTemporaryPath("LicenseAgreement", userID, attach[i]));
						if (file == null) {
							throw new FileNotFoundException(attach[i]);
						}
						Row attachRow = new Row("SDeskAttachment");
						attachRow.set("ATTACHMENTNAME", attach[i]);
						// The size arrives as text, so Long.valueOf throws NumberFormatException
						// on a non-numeric entry.
						attachRow.set("ATTACHMENTSIZE", Long.valueOf(size[i]));
						attachRow.set("ATTACHMENTPATH", tempPath);
						// The description array may be shorter than the name array; a missing or
						// null description is stored as an empty string.
						if (desc.length > i) {
							attachRow.set("DESCRIPTION", desc[i] == null ? "" : desc[i]);
						} else {
							attachRow.set("DESCRIPTION", "");
						}
						attachRow.set("IS_ENTITY_ASSOCIATED", Boolean.valueOf(true));
						attachRow.set("ATTACHEDBY", userID);
						attachRow.set("ATTACHEDON", Long.valueOf(System.currentTimeMillis()));
						// The content type is detected from the file and its name rather than
						// taken from the form.
						attachRow.set("CONTENTTYPE", SecurityUtil.getMimeTypeUsingTika(file, attach[i]));
						dObject.addRow(attachRow);

						Row agreementAttachRow = new Row("LicenseAgreementAttachment");
						agreementAttachRow.set("AGREEMENTID", agreementId);
						// The link row reuses the ATTACHMENTID held on the attachment row just
						// added to the same DataObject, so both rows are written together.
						agreementAttachRow.set("ATTACHMENTID", attachRow.get("ATTACHMENTID"));
						dObject.addRow(agreementAttachRow);
					}
				}
			}
		}
		return dObject;
	}

	/**
	 * To delete all the attachments associated to the agreement
	 * 
	 * @param attachmentDO The data object containing the attachment records
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = "SDeskAttachment")
	private void deleteAttachments(DataObject attachmentDO) throws Exception {
		try {
			// Collects ATTACHMENTID to ATTACHMENTPATH first, then deletes each row followed by its
			// file.
			HashMap allAttachments = new LinkedHashMap();
			for (Iterator rows = attachmentDO.getRows("SDeskAttachment"); rows.hasNext();) {
				Row row = (Row) rows.next();
				allAttachments.put(row.get("ATTACHMENTID"), row.get("ATTACHMENTPATH"));
			}
			if (allAttachments.size() > 0) {
				String zipFilePath = null;
				for (Iterator it = allAttachments.keySet().iterator(); it.hasNext();) {
					Object attachmentId = it.next();
					delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId,
							QueryConstants.EQUAL));
					File f = new File((String) allAttachments.get(attachmentId));
					// When the plain file is absent, the password-protected file name that
					// AttachmentUtil derives from the same path is deleted instead.
					if (f.exists()) {
						f.delete();
					} else {
						zipFilePath = AttachmentUtil.getInstance()
								.getPasswordProtectedFileName((String) allAttachments.get(attachmentId));
						new File(zipFilePath).delete();
					}
				}
			}
		} catch (Exception err) {
			// Errors are printed and swallowed, so a failure part way through leaves the earlier
			// rows and files already removed.
			err.printStackTrace();
		}
	}

	/**
	 * To get the attachment details associated to a particular license agreement
	 * 
	 * @param agreementId The ID of that particular agreement
	 * @return DataObject Containing the attachments details 
	 * @throws Exception 
	 */
	@Tables(read = "SDeskAttachment", modify = {})
	private DataObject getAgreementAttachments(Long agreementId) throws Exception {
		// Starts from the link table so only attachments of this agreement are returned; only
		// SDeskAttachment columns are selected.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreementAttachment"));
		String[] attachmentId = { "ATTACHMENTID" };
		Join attachment = new Join("LicenseAgreementAttachment", "SDeskAttachment", attachmentId, attachmentId,
				Join.LEFT_JOIN);
		sql.addJoin(attachment);
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		sql.setCriteria(
				new Criteria(Column.getColumn("LicenseAgreementAttachment", "AGREEMENTID"), agreementId, QueryConstants.EQUAL));
		return getDataObject(sql);
	}

	/**
	 * Update the basic details to the corresponding row of the license agreement
	 * 
	 * @param formObj The form class object containing all the field details
	 * @param agreementRow The row of the particular license agreement
	 * @return Row object containing the required details
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = {})
	private Row updateBasicDetails(LicenseAgreementForm formObj, Row agreementRow) throws Exception {
		agreementRow.set("AGREEMENTNUMBER", formObj.getAgreementNumber());
		agreementRow.set("AUTHORIZATIONNUMBER", formObj.getAuthorizationNumber());
		agreementRow.set("SWMANUFACTURERID", formObj.getSoftwareManufacturer());
		agreementRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
		agreementRow.set("DESCRIPTION", formObj.getDescription());
		agreementRow.set("TERMS", formObj.getTerms());

		// A vendor id of zero or below is stored as null, the same as a missing one.
		if (formObj.getVendorID() != null && formObj.getVendorID() > 0) {
			agreementRow.set("VENDORID", formObj.getVendorID());
		} else {
			agreementRow.set("VENDORID", null);
		}
		// A missing purchase date stores 0 rather than null in ACQUISITIONDATE.
		if (formObj.getPurchaseDate() != null) {
			agreementRow.set("ACQUISITIONDATE",
					new Long(DateTime.dateInLong(formObj.getPurchaseDate(), "yyyy-MM-dd")));
		} else {
			agreementRow.set("ACQUISITIONDATE", Long.valueOf(0L));
		}

		Long dateLongValue = new Long(System.currentTimeMillis());
		String expiryDate = formObj.getExpiryDate();
		// An expiry date is taken as the end of that day by appending 23:59:59, so an agreement
		// expiring today stays Active until that time.
		if (expiryDate != null && !expiryDate.equals("")) {
			dateLongValue = new Long(DateTime.dateInLong(expiryDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
			agreementRow.set("EXPIRYDATE", dateLongValue);
			// A past expiry sets Expired. A future one sets Active, resets ISESCALATED to false
			// and clears NOTIFICATIONID.
			if (dateLongValue < System.currentTimeMillis()) {
				agreementRow.set("STATUSID", getAgreementStatusId("Expired"));
			} else {
				agreementRow.set("STATUSID", getAgreementStatusId("Active"));
				agreementRow.set("ISESCALATED", Boolean.FALSE);
				agreementRow.set("NOTIFICATIONID", null);
			}
		} else {
			// No expiry date means no end: EXPIRYDATE is null and the status is Active, while
			// ISESCALATED and NOTIFICATIONID keep their values.
			agreementRow.set("EXPIRYDATE", null);
			agreementRow.set("STATUSID", getAgreementStatusId("Active"));
		}
		agreementRow = updatePurchaseDetails(formObj, agreementRow);
		return agreementRow;
	}

	/**
	 * Update the purchase details to corresponding license agreement's row
	 * 
	 * @param formObj The form class object containing all the field details
	 * @param agreementRow The row of the particular license agreement
	 * @return The row object containing the details
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = {})
	private Row updatePurchaseDetails(LicenseAgreementForm formObj, Row agreementRow) throws Exception {
		agreementRow.set("POCUSTOMID", formObj.getPoNumber());
		agreementRow.set("PONAME", formObj.getPoName());
		agreementRow.set("PODESCRIPTION", formObj.getPoDesc());
		// PO and invoice dates are parsed as yyyy-MM-dd with no time of day. Blank or missing
		// values are stored as null, unlike ACQUISITIONDATE, which falls back to 0.
		String purchaseDate = formObj.getPoDate();
		if (purchaseDate != null && !purchaseDate.equals("")) {
			agreementRow.set("PURCHASEDATE", new Long(DateTime.dateInLong(purchaseDate, "yyyy-MM-dd")));
		} else {
			agreementRow.set("PURCHASEDATE", null);
		}
		agreementRow.set("INVOICENUMBER", formObj.getInvoiceNumber());
		String invoiceDate = formObj.getInvoiceDate();
		if (invoiceDate != null && !invoiceDate.equals("")) {
			agreementRow.set("INVOICEDATE", new Long(DateTime.dateInLong(invoiceDate, "yyyy-MM-dd")));
		} else {
			agreementRow.set("INVOICEDATE", null);
		}
		agreementRow.set("TOTALPRICE", formObj.getTotalAmount());
		return agreementRow;
	}

	/**
	 * Update the notification details
	 * 
	 * @param formObj The form class object containing all the field details
	 * @param dObject The data object that will be used by the repository method
	 * @param agreementRow The row of the particular license agreement
	 * @return DataObject object containing the details
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = {})
	private DataObject updateNotification(LicenseAgreementForm formObj, DataObject dObject, Row agreementRow)
			throws Exception{
		// Zero stands for no expiry date; the expiry is again read as the end of its day.
		Long dateLongValue = Long.valueOf(0L);
		String expiryDate = formObj.getExpiryDate();
		if (expiryDate != null && !expiryDate.equals("")) {
			dateLongValue = new Long(DateTime.dateInLong(expiryDate + " " + "23:59:59", "yyyy-MM-dd HH:mm:ss"));
		}
		boolean addNotification = true;
		// Notifications are suppressed only when an expiry is set and already past; with no expiry
		// they stay allowed.
		if ((dateLongValue.longValue() != 0L) && (dateLongValue < System.currentTimeMillis())) {
			addNotification = false;
		}
		if (dObject.containsTable("EscalateToN")) {
			// Existing recipient rows are copied to a list before any is deleted, so the
			// DataObject is not changed while its own row iterator is open. When the table is
			// present, all old recipients are dropped even if no new ones are added.
			List escalatedRows = new ArrayList(dObject.size("EscalateToN"));
			for (Iterator it = dObject.getRows("EscalateToN"); it.hasNext();) {
				escalatedRows.add((Row) it.next());
			}
			Row escalateRow;
			// The delete sits in the for-update clause, so it runs after each row has been fetched
			// into escalateRow.
			for (Iterator rowIterator = escalatedRows.iterator(); rowIterator.hasNext(); dObject
					.deleteRow(escalateRow)) {
				escalateRow = (Row) rowIterator.next();
			}
		}
		// New recipients need the notification allowed, a non-empty user list and a positive lead
		// time, which is stored in NOTIFYBEFORE.
		if ((addNotification) && (formObj.getNotifyUsersList() != null) && (formObj.getNotifyUsersList().length > 0)
				&& (formObj.getNotifyBefore() > 0L)) {
			agreementRow.set("NOTIFYBEFORE", formObj.getNotifyBefore());
			// One EscalateToMediator row groups the recipients. Its ESCALATETOID is copied to
			// every EscalateToN row and to the agreement's NOTIFYTOID, matching the join used in
			// getLicenseAgreementDetails.
			Row escalateToMediator = new Row("EscalateToMediator");
			dObject.addRow(escalateToMediator);
			Long[] notifyToUsers = formObj.getNotifyUsersList();
			for (int i = 0; i < notifyToUsers.length; i++) {
				Row escton = new Row("EscalateToN");
				escton.set("ESCALATETOID", escalateToMediator.get("ESCALATETOID"));
				escton.set("USERID", notifyToUsers[i]);
				dObject.addRow(escton);
			}
			agreementRow.set("NOTIFYTOID", escalateToMediator.get("ESCALATETOID"));
		}
		// Registers the agreement row with the DataObject again after NOTIFYBEFORE and NOTIFYTOID
		// may have changed.
		dObject.updateRow(agreementRow);
		return dObject;
	}

	/**
	 * To add licenses to the particular license agreement's row
	 * 
	 * @param formObj The form class object containing the necessary fields
	 * @param dObject The data object that will be used by the repository method
	 * @param agreementRow The row of license agreement
	 * @return The data object containing the models
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = {})
	private DataObject addLicensesToAgreement(LicenseAgreementForm formObj, DataObject dObject, Row agreementRow)
			throws Exception{
		// Adds one LAAssociation row per searched license id; both callers check the array for
		// null first, and an empty array adds nothing.
		for (Long licenseId : formObj.getSearchedLicenseId()) {
			Row agreementAssociation = new Row("LAAssociation");
			agreementAssociation.set("AGREEMENTID", agreementRow.get("AGREEMENTID"));
			agreementAssociation.set("LICENSEID", licenseId);
			dObject.addRow(agreementAssociation);
		}
		return dObject;
	}

	/**
	 * Update the acquisition and expiry date of the software license
	 * 
	 * @param formObj The form class object containing the license details
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = "Resources")
	private void updateLicenseDateFields(LicenseAgreementForm formObj) throws Exception {
		Long acquisitionDate = null;
		// Each date may arrive as a millisecond number or as a yyyy-MM-dd string. The number parse
		// is tried first, and any exception falls back to the date parse, with the expiry extended
		// to 23:59:59.
		if ((formObj.getPurchaseDate() != null) && (!formObj.getPurchaseDate().trim().equals(""))) {
			try {
				acquisitionDate = new Long(formObj.getPurchaseDate());
			} catch (Exception ex) {
				acquisitionDate = new Long(DateTime.dateInLong(formObj.getPurchaseDate(), "yyyy-MM-dd"));
			}
		}
		Long expiryDate = null;
		if ((formObj.getExpiryDate() != null) && (!formObj.getExpiryDate().trim().equals(""))) {
			try {
				expiryDate = new Long(formObj.getExpiryDate());
			} catch (Exception ex) {
				expiryDate = new Long(
						DateTime.dateInLong(formObj.getExpiryDate() + " " + "23:59:59", "yyyy-MM-dd HH:mm:ss"));
			}
		}
		// Runs directly as an UpdateQuery, not through the DataObject, so it executes inside the
		// caller's open transaction before the agreement rows are added. A blank form date writes
		// null into its column.
		UpdateQuery updateQuery = new UpdateQueryImpl("Resources");
		updateQuery.setUpdateColumn("ACQUISITIONDATE", acquisitionDate);
		updateQuery.setUpdateColumn("EXPIRYDATE", expiryDate);
		Criteria licenseCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"),
				formObj.getSearchedLicenseId(), QueryConstants.IN);
		// Only licenses with no usable expiry of their own, null or at most 0, receive the
		// agreement's dates; a license with a positive expiry keeps both of its dates.
		Criteria additionalCriteria = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, QueryConstants.EQUAL);
		additionalCriteria = additionalCriteria.or(Column.getColumn("Resources", "EXPIRYDATE"), Long.valueOf(0L),
				QueryConstants.LESS_EQUAL);
		licenseCriteria = licenseCriteria.and(additionalCriteria);
		updateQuery.setCriteria(licenseCriteria);
		update(updateQuery);
	}

	/**
	 * Get the status id of the license agreement
	 * 
	 * @param statusName The status of the agreement
	 * @return Status ID of the corresponding agreement status
	 * @throws Exception 
	 */
	@Tables(read = "AgreementStatus", modify = {})
	public Long getAgreementStatusId(String statusName) throws Exception {
		// Returns null when no status has the given name; updateBasicDetails would then store a
		// null STATUSID.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AgreementStatus"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "STATUSID"));
		sql.setCriteria(new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
		DataObject dObject = getDataObject(sql);
		if (dObject.containsTable("AgreementStatus")) {
			Row row = dObject.getFirstRow("AgreementStatus");
			return (Long) row.get("STATUSID");
		}
		return null;
	}

	/**
	 * Remove all the licenses associated to the agreement
	 * 
	 * @param agreementId The ID of the that particular agreement
	 * @throws Exception 
	 */
	@Tables(read = {}, modify = "LAAssociation")
	public void removeAgreementLicenses(Long agreementId) throws Exception {
		// Deletes every LAAssociation row for the agreement in one call, which leaves the license
		// rows themselves in place.
		delete(new Criteria(new Column("LAAssociation", "AGREEMENTID"), agreementId, QueryConstants.EQUAL));
	}

	@Tables(read = {}, modify = { "SDeskAttachment" })
	public boolean moveAttachments(List<Long> attachmentIds) {
		boolean isAttachmentMoved = false;
		try {
			String module = "LicenseAgreement"; // NO I18N
			String separator = File.separator;
			SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
			query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));

			Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(),
					QueryConstants.IN);
			// The LIKE pattern Attachments* targets paths still in the staging form written by
			// updateAttachmentTables, so rows already rewritten to the fileAttachments path are
			// not picked up again.
			criteria = criteria.and(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"), "Attachments*",
					QueryConstants.LIKE);

			query.setCriteria(criteria);

			DataObject dObject = getDataObject(query);
			Iterator rows = dObject.getRows("SDeskAttachment");

			// MMMyyyy with Locale.US gives a three-letter English month followed by the four-digit
			// year, so files are grouped by the month of the move.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMyyyy", Locale.US); // NO I18N
			String date = dateFormat.format((new Date(System.currentTimeMillis())));
			String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();

			// portalBasedPath is joined to the module name with no separator added between them.
			String attachmentPath = ".." + separator + "fileAttachments" + separator + portalBasedPath + module + separator
					+ date + separator; // NO I18N
			// The source folder must match where uploads were staged:
			// bin/Attachments/LicenseAgreement/<userId> under the root dir, so only the current
			// user's staged files can be found.
			String tempDirectory = SDDataManager.getInstance().getRootDir() + separator + "bin" + separator + "Attachments"
					+ separator + module + separator + ServiceDeskUtil.getInstance().getUserId() + separator;

			boolean isAttachmentFound = false;
			Row attachRow = null;
			String fileName = null;
			Long attachId = null;

			while (rows.hasNext()) {
				attachRow = (Row) rows.next();
				fileName = (String) attachRow.get("ATTACHMENTNAME");
				attachId = (Long) attachRow.get("ATTACHMENTID");
				File actualPath = new File(attachmentPath + attachId);
				// The per-attachment folder is created first so that renameTo has a parent folder
				// to place the file into.
				actualPath.mkdirs();
				File tempPath = new File(tempDirectory + fileName);

				isAttachmentMoved = tempPath.renameTo(new File(attachmentPath + attachId + File.separator + fileName));

				// The row's path is rewritten even when the rename fails; password protection runs
				// only after a successful rename.
				attachRow.set("ATTACHMENTPATH", attachmentPath + attachId + File.separator + fileName);
				dObject.updateRow(attachRow);

				isAttachmentFound = true;
				if (isAttachmentMoved) {
					AttachmentUtil.getInstance().makePasswordProtectedAttachment(
							attachmentPath + attachId + File.separator + fileName, attachId);
				}
			}

			// One update saves all rewritten paths and is skipped when no row matched.
			if (isAttachmentFound) {
				update(dObject);
			}

		} catch (Exception e) {
			// Exceptions are printed and swallowed; the method reports only through its return
			// value.
			e.printStackTrace();
		}
		return isAttachmentMoved;
	}
	
	/**
	 * used to add the license agreement details
	 * 
	 * @param formObj
	 * @return
	 * @throws Exception
	 */
	@Tables(read = {}, modify = { "LicenseAgreement", "EscalateToN", "EscalateToMediator", "LAAssociation",
			"LicenseAgreementAttachment", "SDeskAttachment" })
	public DataObject addLicenseAgreement(LicenseAgreementForm formObj) throws Exception {
		// Starts from an empty DataObject, so every row built below is inserted by the single add
		// call at the end.
		DataObject dObject =  createNewEmptyDataObject();
		try {
			beginTransaction();
			Row agreementRow = new Row("LicenseAgreement");
			agreementRow = updateBasicDetails(formObj, agreementRow);
			// The agreement row is added before additional fields and notifications, as both read
			// its AGREEMENTID and updateNotification calls updateRow on it.
			dObject.addRow(agreementRow);			
			
			/* To handle the additionl fields */
			CommonAssetUtil.getInstance().addAdditionalFields("LicenseAgreement_Fields", "AGREEMENTID", formObj,
					agreementRow.get("AGREEMENTID"), dObject, true, formObj.getClass().getSuperclass().getSuperclass());

			dObject = updateNotification(formObj, dObject, agreementRow);
			
			if (formObj.getSearchedLicenseId() != null) {
				dObject = addLicensesToAgreement(formObj, dObject, agreementRow);
				// License dates are written to the licenses straight away through an update query,
				// while the association rows wait for the add below; both run in the same
				// transaction.
				updateLicenseDateFields(formObj);			
			}
			dObject = add(dObject);
			commitTransaction();
		} catch (Exception exe) {
			// Rollback also undoes the direct Resources update, and the exception is rethrown to
			// the caller.
			rollbackTransaction();
			throw exe;
		}
		return dObject;		
	}
}
