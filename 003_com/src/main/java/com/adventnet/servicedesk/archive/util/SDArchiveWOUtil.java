/*
 * Reads archived work orders and their related records (notes, charges, resolution, history,
 * conversations, tasks, approvals and recipients) from the archive tables, and reshapes them into
 * Hashtables, TreeMaps, lists and Properties that callers display. Most methods build a
 * SelectQuery, fetch a DataObject through ResourcesUtil, DataAccessUtil or DBUtilities, then walk
 * its rows. getArchiveWorkOrder is the shared entry point: setDetailsInRequest reads the work
 * order's fields from it, and checkUserAccessPersmission grants access only when it returns an
 * Arc_WorkOrder row. getAllRequestNotes, getRequestConversationDetails and getArcTaskDetail call
 * that check before they return data, and throw UnauthorizedAccessException when it fails. The
 * single shared instance comes from getInstance, which may return a configured subclass.
 * Subclasses can extend the work order details through setAdditionalDetailsInRequest and the MSP
 * charge query through addMSPWLContractJoin.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the logger and the shared instance, so one object serves all callers;
 * subclasses supplied through the util-class lookup can override the two hook methods.
 */
public class SDArchiveWOUtil {

	/**
	 * Shared instance, filled lazily by getInstance and never reset here; it may hold a subclass
	 * instance rather than this class.
	 */
	public static SDArchiveWOUtil utilObj = null;
	public Logger logger = Logger.getLogger(SDArchiveWOUtil.class.getName());
	/**
	 * Protected so that callers go through getInstance while subclasses can still be constructed
	 * by the util-class lookup.
	 */
	protected SDArchiveWOUtil() throws Exception {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance. The configured class under
	 * "SD_ARCHIVE_WO_UTIL" is preferred; the cast means it must be this class or a subclass, and
	 * when the lookup yields null a plain instance of this class is used.
	 */
	public static synchronized SDArchiveWOUtil getInstance() throws Exception {
		if (utilObj == null) {
			// Called for its side effect before the lookup; its return value is discarded.
			ServiceDeskUtil.getInstance();
			utilObj = (SDArchiveWOUtil) ServiceDeskUtil
					.getUtilClassInstance("SD_ARCHIVE_WO_UTIL", null);
			if (utilObj == null) {
				utilObj = new SDArchiveWOUtil();
			}
		}
		return utilObj;
	}

	/**
	 * Collects the archived work order's display fields into a Hashtable and stores it on the
	 * request as "ArchiveWOProp". Returns true only when the detail query found an Arc_WorkOrder
	 * row, but the attribute is set in every case, so a missing order still yields the
	 * empty-string defaults plus any recipient and sign-off data.
	 */
	public boolean setDetailsInRequest(Long arcWoId, HttpServletRequest request)
			throws Exception {
		boolean result = false;
		String d = "";
		// Hashtable rejects null values, so every display key starts as an empty string and later
		// values go in through putValueInHash, which skips nulls and leaves the default in place.
		Hashtable woHash = new Hashtable();

		woHash.put("TITLE", d);
		woHash.put("OWNERNAME", d);
		woHash.put("REQUESTERNAME", d);
		woHash.put("PRIORITY", d);
		woHash.put("DUEBYTIME", d);
		woHash.put("RESOLVEDTIME", d);
		woHash.put("COMPLETEDTIME", d);
		woHash.put("RESPONDEDTIME", d);
		woHash.put("WORKSTATION", d);
		woHash.put("STATUS", d);
		woHash.put("SITE", d);
		woHash.put("SERVICE", d);
		woHash.put("OBOUSERNAME", d);
		woHash.put("DESCRIPTION", d);
		woHash.put("SHORTDESCRIPTION", d);
		// Starts false and becomes true only when the description attachment cannot be read and
		// the stored text is used instead.
		woHash.put("GARBLEDDESCRIPTION", false);

		Long reqID = null;
		Long oboID = null;
		String ownerName = null;
		String requesterName = null;
		String oboName = null;
		String title = null;
		String status = null;
		String priority = null;
		String closeAccepted = null;
		String closeComment = null;
		Long createdTime = null;
		Long dueByTime = null;
		String description = null;
		String shortDescription = null;
		// These flags start false, but they are overwritten with whatever the row holds once an
		// Arc_WorkOrder row is found.
		Boolean HASCHANGE = false;
		Boolean HASPROBLEM = false;
		Boolean HASCAUSEDBYCHANGE = false;
		Boolean HASDEPENDENCY = false;
		Boolean HASPROJECT = false;
		Boolean isOverDue = null;
		Boolean is_FR_OverDue = null;
		String approvalStatus = null;
		String serviceName = null;
		Boolean isVipUser = false;
		Boolean isOnBehalfOfVipUser = false;
		Boolean isFCR = false;
		
		// UDF columns are not needed for the summary, so false is passed.
		DataObject arcDO = getArchiveWorkOrder(arcWoId, false);

		if (!arcDO.isEmpty() && arcDO.containsTable("Arc_WorkOrder")) {
			
			Row workOrderRow = arcDO.getRow("Arc_WorkOrder");

			title = (String) workOrderRow.get("TITLE");
			reqID = (Long) workOrderRow.get("REQUESTERID");
			createdTime = (Long) workOrderRow.get("CREATEDTIME");
			oboID = (Long) workOrderRow.get("OBOID");
			// The row's DESCRIPTION column supplies the short description; the full text comes
			// from Arc_WorkOrderToDescription below.
			shortDescription = (String) workOrderRow.get("DESCRIPTION");
			status = (String) workOrderRow.get("STATUSNAME");
			priority = (String) workOrderRow.get("PRIORITYNAME");
			dueByTime = (Long) workOrderRow.get("DUEBYTIME");
			closeComment = (String) workOrderRow.get("CLOSE_COMMENTS");
			closeAccepted = (String) workOrderRow.get("CLOSEACCEPTED");
			isOverDue = (Boolean) workOrderRow.get("ISOVERDUE");
			is_FR_OverDue = (Boolean) workOrderRow.get("IS_FR_OVERDUE");
			approvalStatus = (String)workOrderRow.get("APPR_STATUSNAME");
			serviceName = (String)workOrderRow.get("SERVICENAME");

			HASPROBLEM = (Boolean) workOrderRow.get("HASPROBLEM");
			HASCHANGE = (Boolean) workOrderRow.get("HASCHANGE");
			HASCAUSEDBYCHANGE = (Boolean) workOrderRow.get("HASCAUSEDBYCHANGE");
			HASPROJECT = (Boolean) workOrderRow.get("HASPROJECT");
			HASDEPENDENCY = (Boolean)workOrderRow.get("HASDEPENDENCY");
			isFCR = (Boolean) workOrderRow.get("ISFCR");
			// RequesterTable, ownerTable and OBOUserTable are aliases in the detail view query;
			// each one is read only when the fetched DataObject contains it, so a missing owner
			// leaves OWNERNAME as "".
			if (arcDO.containsTable("RequesterTable")) {
				
				Row requesterTableRow = arcDO.getRow("RequesterTable");
				requesterName = (String) requesterTableRow.get("FIRST_NAME");
			}
			if (arcDO.containsTable("ownerTable")) {
				
				Row ownerTableRow = arcDO.getRow("ownerTable");
				ownerName = (String) ownerTableRow.get("FIRST_NAME");
			}
			if (arcDO.containsTable("OBOUserTable")) {
				
				Row oboUserTableRow = arcDO.getRow("OBOUserTable");
				oboName = (String) oboUserTableRow.get("FIRST_NAME");
			}
			// VIP flags reach the hash only for technicians; checkAndAddIsVip applies that test,
			// and a null flag is skipped.
			if (arcDO.containsTable("SDUser")) {
				isVipUser = (Boolean)arcDO.getFirstValue("SDUser","ISVIPUSER");
				checkAndAddIsVip(woHash, "ISVIPUSER", isVipUser);
			}
			if (arcDO.containsTable("SDUSER_ONBEHALFOF")) {
				isOnBehalfOfVipUser = (Boolean)arcDO.getFirstValue("SDUSER_ONBEHALFOF","ISVIPUSER");
				checkAndAddIsVip(woHash, "OBUSERISVIP", isOnBehalfOfVipUser);
			}
			// The full description comes from an attachment when ATTACHMENTID is set. If reading
			// it fails, FULLDESCRIPTION is used instead and GARBLEDDESCRIPTION is set to true.
			// With no attachment, only a non-empty FULLDESCRIPTION is used; otherwise description
			// stays null and DESCRIPTION keeps its "" default.
			if (arcDO.containsTable("Arc_WorkOrderToDescription")) {
				Row arc_WorkOrderToDescription = arcDO.getFirstRow("Arc_WorkOrderToDescription");
				Long attachmentID = (Long) arc_WorkOrderToDescription.getLong("ATTACHMENTID");
				String desc = (String) arc_WorkOrderToDescription.getString("FULLDESCRIPTION");
				if (attachmentID != null) {
					try {
						description = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentID);
					} catch (Exception e) {
						e.printStackTrace();
						description = desc;
						putValueInHash(woHash, "GARBLEDDESCRIPTION", true);
					}
				} else if ((desc != null) && !desc.equals("")) {
					description = desc;
				}
			}
			result = true;
		}

		// Keys with no default (REQUESTERID, CREATEDTIME_LONG, DUEBYTIME_LONG and the like) are
		// added only when the row supplied a value, so callers must be ready for them to be
		// absent.
		putValueInHash(woHash, "REQUESTERID", reqID);
		putValueInHash(woHash, "TITLE", title);
		putValueInHash(woHash, "OWNERNAME", ownerName);
		putValueInHash(woHash, "REQUESTERNAME", requesterName);
		putValueInHash(woHash, "STATUS", status);
		putValueInHash(woHash, "PRIORITY", priority);
		putValueInHash(woHash, "CREATEDTIME_LONG", createdTime);
		putValueInHash(woHash, "DUEBYTIME_LONG", dueByTime);
		putValueInHash(woHash, "DESCRIPTION", description);
		putValueInHash(woHash, "SHORTDESCRIPTION", shortDescription);

		// OBO keys are written only when the order has an OBOID; OBOUSERNAME otherwise stays at
		// its "" default.
		if (oboID != null) {
			putValueInHash(woHash, "OBOID", oboID);
			putValueInHash(woHash, "OBOUSERNAME", oboName);
		}

		putValueInHash(woHash, "ISOVERDUE", isOverDue);
		putValueInHash(woHash, "IS_FR_OVERDUE", is_FR_OverDue);
		putValueInHash(woHash, "APPR_STATUS", approvalStatus);
		putValueInHash(woHash, "SERVICE", serviceName);
		
		putValueInHash(woHash, "HASPROBLEM",HASPROBLEM);
		putValueInHash(woHash, "HASCHANGE", HASCHANGE);
		putValueInHash(woHash, "HASCAUSEDBYCHANGE", HASCAUSEDBYCHANGE);
		
		// The change-module permission lookup runs only when the order is linked to a change in
		// either direction, and it writes its results into woHash directly.
		if (HASCHANGE || HASCAUSEDBYCHANGE) {
			WorkOrderUtil.getInstance().getChangeModulePerm(woHash, arcWoId, HASCHANGE, HASCAUSEDBYCHANGE, true);
		}
		
		putValueInHash(woHash, "HASPROJECT", HASPROJECT);
		putValueInHash(woHash, "HASDEPENDENCY", HASDEPENDENCY);
		putValueInHash(woHash, "ISFCR", isFCR);

		// Close details are added only for a status of "closed", compared without regard to case.
		// A missing value, the literal text "null" or an empty string becomes "No" for the
		// acceptance and "N/A" for the comment.
		if ("closed".equalsIgnoreCase(status)) {

			if (closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals("")) {
				closeAccepted = "No";
			}
			if (closeComment == null || closeComment.equals("null") || closeComment.equals("")) {
				closeComment = "N/A";
			}
			putValueInHash(woHash, "CLOSE_COMMENTS_ENABLED", WorkOrderUtil.getInstance().isCloseConfirmationEnabled());
			// Capitalizes only the first letter, so "yES" becomes "Yes" and "no" becomes "No". The
			// defaulting above guarantees at least one character for substring(0, 1).
			putValueInHash(woHash, "CLOSEACCEPTED", closeAccepted.substring(0, 1).toUpperCase()
					.concat(closeAccepted.substring(1).toLowerCase()));
			
			putValueInHash(woHash, "CLOSE_COMMENTS", closeComment);
		}
		
		// Adds TOADDRESS, CCADDRESS and BCCADDRESS when the archived order has recipients of those
		// kinds.
		woHash = getArcRecipientDetails(woHash, arcWoId);

		// Sign-off details are added only when ServiceDeskUtil reports MSP or SCP mode and
		// sign-off is enabled; the returned table replaces woHash.
		if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled()) {
			woHash = WorkOrderUtil.getInstance().getSignoffDetails(woHash, arcWoId, true);
		}
		// The hook runs after all standard keys are set, so an override sees the complete table
		// and can add keys or replace them before it is stored.
		this.setAdditionalDetailsInRequest(woHash, arcDO);

		request.setAttribute("ArchiveWOProp", woHash);

		return result;
	}

	/**
	 * Hook for subclasses to add further details; does nothing here.
	 * @param woHash
	 * @param arcDO
	 * @throws Exception
	 */
	protected void setAdditionalDetailsInRequest(Hashtable woHash, DataObject arcDO) throws Exception {
	}

	/**
	 * Reads WORKORDERID from Arc_WorkOrder through DBUtilities, using a criterion on that same
	 * column with the given id. The result is whatever value DBUtilities returns for that lookup,
	 * cast to Long.
	 */
	public Long getParentArchivedRequest(Long id) throws Exception {

		Long arcRequestId = null;

		Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, 0);
		arcRequestId = (Long) DBUtilities.getInstance().getResultObject("Arc_WorkOrder", c, "WORKORDERID");

		return arcRequestId;
	}

	/**
	 * Skips nulls, because Hashtable.put throws on a null value; as a result, callers' defaults
	 * survive when a column is empty.
	 */
	private void putValueInHash(Hashtable woHash, String key, Object value)
			throws Exception {
		if (value != null) {
			woHash.put(key, value);
		}
	}

	/**
	 * Builds the detail view query through SDArchiveQueryUtil and fetches it in one call.
	 * setDetailsInRequest uses the result for its fields, and checkUserAccessPersmission uses
	 * whether it returns an Arc_WorkOrder row.
	 */
	public DataObject getArchiveWorkOrder(Long id, boolean includeUDF) throws Exception {
		SelectQuery sq = SDArchiveQueryUtil.getInstance().getDetailViewQuery(id, includeUDF);
		DataObject arcDO = ResourcesUtil.getInstance().get(sq);
		return arcDO;
	}

	/**
	 * Returns the order's notes as a TreeMap from NOTESID to Properties with NOTESID, USERNAME,
	 * NOTESDATE, NOTESTEXT and ISPUBLIC. When getAll is false, the ISPUBLIC criterion is added, so
	 * callers who may not see private notes pass false. The map's order comes from CompareImpl
	 * applied to the ids, not from the query's CREATEDTIME sort.
	 */
	public TreeMap getNotes(Long woID, boolean getAll) throws Exception {

		TreeMap treeMap = new TreeMap(new CompareImpl());

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_Notes"));

		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "UPDATEDBY"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESTEXT"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "UPDATEDTIME"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "CREATEDTIME"));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "CREATEDBY"));

		SortColumn sc = new SortColumn(Column.getColumn("Arc_WorkOrder_Notes", "CREATEDTIME"), true);
		sq.addSortColumn(sc);

		Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID,
				0);
		if (!getAll) {
			Criteria publicCriteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"), Boolean.TRUE,
					0);
			// The public-only filter is ANDed onto the work order criterion, so it narrows the
			// result and never widens it.
			criteria = criteria.and(publicCriteria);
		}
		sq.setCriteria(criteria);

		DataObject noteDO = ResourcesUtil.getInstance().get(sq);
		if (!noteDO.isEmpty() && noteDO.containsTable("Arc_WorkOrder_Notes")) {

			StringUtil strUtil = new StringUtil();
			Iterator it = noteDO.getRows("Arc_WorkOrder_Notes");

			while (it.hasNext()) {
				Row row = (Row) it.next();
				String notesText;
				// The last update time is preferred, falling back to the creation time; the same
				// rule picks the user below, UPDATEDBY first and then CREATEDBY.
				Long time = (Long) row.get("UPDATEDTIME");
				if (time == null) {
					time = (Long) row.get("CREATEDTIME");
				}
				notesText = (String) row.get("NOTESTEXT");
				// Stored as the text form of the column value, so ISPUBLIC holds a string rather
				// than a Boolean.
				String isPublic = row.get("ISPUBLIC").toString();
				Long userId = (Long) row.get("UPDATEDBY");
				if (userId == null) {
					userId = (Long) row.get("CREATEDBY");
				}
				String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
				// Mentions are parsed only in non-empty text; null or "" passes through unchanged.
				if ((notesText != null) && (!"".equals(notesText))) {
					notesText = RequestNotesAPIUtil.getInstance().parseAndValidateUserMentions(notesText);
				}
				java.util.Properties prop = new java.util.Properties();
				prop.put("NOTESID", (Long) row.get("NOTESID"));
				prop.put("USERNAME", userName);
				// NOTESDATE holds the raw epoch-millisecond value as a string; formatting is left
				// to the caller.
				prop.put("NOTESDATE", "" + time.longValue());
				// Line breaks become "<br>" before the inline image token is appended, so the
				// token itself is not altered by the replacement.
				notesText = strUtil.replaceSomeString(notesText, "\n", "<br>");
				notesText = InlineImageUtil.getInstance().appendImageToken(notesText, "archive_note",
						(Long) row.get("NOTESID"));
				prop.put("NOTESTEXT", notesText);
				prop.put("ISPUBLIC", isPublic);

				// Keyed by note id, so each note occupies its own entry.
				treeMap.put(row.get("NOTESID"), prop);

			}
		}
		return treeMap;
	}

	/**
	 * Builds a table model of the charges that belong to the archived order, either directly
	 * through Arc_WorkOrderToCharge or through one of its tasks via Arc_TaskToCharge joined to
	 * Arc_WO_ToTaskDetails. Each path is a subquery used as a DerivedColumn, and the two criteria
	 * are ORed. Any exception is printed and rethrown.
	 */
	public CVTableModel getCostCVModel(Long woID)
			throws Exception {
		CVTableModel model = null;
		try {
			logger.log(Level.INFO, "CREATING COST CVTABLE INSTANCE FOR ARCHIVE WORKORDER : {0}", woID);
			Table tbl = Table.getTable("Arc_ChargesTable");
			SelectQueryImpl sqi = new SelectQueryImpl(tbl);
			Column col = Column.getColumn("Arc_ChargesTable", "CHARGEID");
			SortColumn sc = new SortColumn(col, true);
			sqi.addSortColumn(sc);
			Range range = new Range(1, 0);
			sqi.setRange(range);

			String[] baseTblCol1 = { "TECHNICIANID" };
			String[] refTblCol1 = { "USER_ID" };
			// The technician's first name is joined from AaaUser; the aliases given below
			// (TechnicianName, Rcid, TimeSpent and so on) are the column names the returned model
			// exposes.
			Join join1 = new Join("Arc_ChargesTable", "AaaUser", baseTblCol1, refTblCol1, 1);
			sqi.addJoin(join1);
			sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "TechnicianName"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "CHARGEID", "Rcid"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TECHNICIANID", "TechnicianID"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TIMESPENT", "TimeSpent"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TOTAL_CHARGE", "TotalCharge"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "OTHER_CHARGE", "OtherCharge"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TS_STARTTIME", "StartTime"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "TS_ENDTIME", "EndTime"));
			sqi.addSelectColumn(Column.getColumn("Arc_ChargesTable", "DESCRIPTION", "Desc"));
			// Subquery for the CHARGEID values linked straight to the work order.
			SelectQueryImpl dcSQL = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToCharge"));
			dcSQL.addSelectColumn(Column.getColumn("Arc_WorkOrderToCharge", "CHARGEID"));
			dcSQL.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCharge", "WORKORDERID"), woID,
					0));
			DerivedColumn dc = new DerivedColumn("CHARGEID", dcSQL);
			Criteria crit = new Criteria(Column.getColumn("Arc_ChargesTable", "CHARGEID"), dc, 8);

			// Subquery for the CHARGEID values linked to the work order's tasks; it reaches the
			// work order through the join to Arc_WO_ToTaskDetails.
			SelectQueryImpl dcSQL1 = new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));
			dcSQL1.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));
			String[] baseTblCol2 = { "TASKID" };
			String[] refTblCol2 = { "TASKID" };
			Join join2 = new Join("Arc_TaskToCharge", "Arc_WO_ToTaskDetails", baseTblCol2, refTblCol2, 2);
			dcSQL1.addJoin(join2);
			
			ServiceDeskUtil.getInstance();
			// Under an MSP license the outer charge query, not the task subquery, is passed to the
			// hook; the returned query replaces sqi.
			if (ServiceDeskUtil.isMSPLicense()) {
				sqi = addMSPWLContractJoin(sqi);
			}
			dcSQL1.setCriteria(new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), woID,
					0));
			DerivedColumn dc1 = new DerivedColumn("CHARGEID", dcSQL1);
			Criteria crit1 = new Criteria(Column.getColumn("Arc_ChargesTable", "CHARGEID"), dc1, 8);

			// The ORed criteria make a charge appear once whether it is linked to the work order,
			// to a task, or to both.
			sqi.setCriteria(crit.or(crit1));
			return  (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sqi);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Hook for MSP licenses to add the contract join; returns the query unchanged here.
	 * @param sqi
	 * @return
	 * @throws Exception
	 */
	public SelectQueryImpl addMSPWLContractJoin(SelectQueryImpl sqi) throws Exception {
		return sqi;
	}

	/**
	 * Returns null when the order has no Arc_RequestResolution row. Otherwise it returns a
	 * Hashtable with GARBLEDRESOLUTION, RESOLUTION (never null, "" at worst), LASTUPDATEDTIME and,
	 * when a technician row was joined, RESOLVERID and RESOLVER. The text source depends on
	 * ATTACHMENTID: an attachment when it is set, otherwise an HTML file on disk, with the
	 * RESOLUTION column as the fallback for a file that cannot be read.
	 */
	public Hashtable getResolutionProp(Long woID) throws Exception {

		Hashtable resProp = null;
		// Cleared by any exception while locating or reading the resolution file; it then selects
		// the database text instead.
		Boolean movedToFile = true;
		StringBuilder resolution = null;
		FileInputStream ipStream = null;
		try {
			Table tbl = Table.getTable("Arc_RequestResolution");
			SelectQueryImpl sq = new SelectQueryImpl(tbl);
			Column col = Column.getColumn("Arc_RequestResolution", "REQUESTID");
			sq.addSelectColumn(col);
			sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "RESOLUTION"));
			sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "LASTUPDATEDTIME"));
			sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "TECHNICIANID"));
			sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "ATTACHMENTID"));
			String[] baseTblCol1 = { "TECHNICIANID" };
			String[] refTblCol1 = { "USER_ID" };
			Join join1 = new Join("Arc_RequestResolution", "AaaUser", baseTblCol1, refTblCol1, 1);
			sq.addJoin(join1);
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			Criteria criteria = new Criteria(col, woID, 0);
			sq.setCriteria(criteria);
			DataObject resDO = ResourcesUtil.getInstance().get(sq);
			if (!resDO.isEmpty() && resDO.containsTable("Arc_RequestResolution")) {
				resProp = new Hashtable();
				resProp.put("GARBLEDRESOLUTION", false);
				Row resRow = resDO.getRow("Arc_RequestResolution");
				String reqResolution = null;
				Long attachmentID = (Long) resRow.getLong("ATTACHMENTID");
				String resolutionStr = (String) resRow.get("RESOLUTION");
				if (attachmentID != null) {
					try {
						// A failed attachment read falls back to the stored column text and sets
						// GARBLEDRESOLUTION to true.
						reqResolution = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentID);
					} catch (Exception e) {
						e.printStackTrace();
						reqResolution = resolutionStr;
						resProp.put("GARBLEDRESOLUTION", true);
					}
				} else {
					reqResolution = "";
					try {
						// The file path is the root directory followed directly by "archive", then
						// arcResolution, the order's description folder and "<woID>.html". For
						// woID 42 the file name is "42.html".
						String descFolder = SDArchiveUtil.getInstance().getDescFolder(woID);
						String resoFile = SDDataManager.getInstance().getRootDir() + "archive" + File.separator
								+ "arcResolution" + File.separator + descFolder + File.separator + woID.toString()
								+ ".html";

						FileReader fr = new FileReader(new File(resoFile));

						resolution = new StringBuilder();
						// Reads 2048 characters at a time and appends only the bytesRead
						// characters actually filled, so a final short chunk adds no stale buffer
						// content.
						int bufferSize = 2048, bytesRead;
						char[] buffer;
						buffer = new char[bufferSize];
						while ((bytesRead = fr.read(buffer, 0, bufferSize)) != -1) {
							resolution.append(new String(buffer, 0, bytesRead));
						}
						fr.close();

					} catch (Exception e) {
						movedToFile = false;
					} finally {

						if (ipStream != null) {
							ipStream.close();
						}
					}

					// File text is used only when the whole read succeeded; otherwise the
					// RESOLUTION column is used, which may be null.
					if (movedToFile) {
						reqResolution = resolution.toString();
					} else {
						reqResolution = resolutionStr;
					}
				}
				// The token uses the "archive_request" context and the work order id, matching the
				// key that the resolution's inline images are looked up under.
				reqResolution = InlineImageUtil.getInstance().appendImageToken(reqResolution, "archive_request", woID);
				resProp.put("RESOLUTION", (reqResolution == null) ? "" : reqResolution);
				resProp.put("LASTUPDATEDTIME", resRow.get("LASTUPDATEDTIME"));
				// getRow returns null when no AaaUser row was joined, in which case the resolver
				// keys are left out.
				Row techRow = resDO.getRow("AaaUser");
				if (techRow != null) {
					resProp.put("RESOLVERID", techRow.get("USER_ID"));
					resProp.put("RESOLVER", techRow.get("FIRST_NAME"));
				}
			}
			return resProp;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the raw DataObject of the order's history rows together with their diff rows, joined
	 * on HISTORYID and sorted by OPERATIONTIME. Callers pair each history row with its diffs
	 * themselves.
	 */
	public DataObject getHistory(Long id) throws Exception {
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrderHistory"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrderHistory", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrderHistoryDiff", "*"));
		Criteria c = new Criteria(Column.getColumn("Arc_WorkOrderHistory", "WORKORDERID"), id, 0);
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrderHistory", "OPERATIONTIME"), true));
		sqImpl.setCriteria(c);
		String[] baseColumns = { "HISTORYID" };
		String[] refColumns = { "HISTORYID" };
		Join j = new Join("Arc_WorkOrderHistory", "Arc_WorkOrderHistoryDiff", baseColumns, refColumns,
				1);
		sqImpl.addJoin(j);
		DataObject arcHistoryDO = ResourcesUtil.getInstance().get(sqImpl);
		return arcHistoryDO;
	}

	/**
	 * Thin public wrapper over getRepliesSentToRequester, with the same filters and result.
	 */
	public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception {
		TreeMap treeMap = getRepliesSentToRequester(woID, reqReplies, isTech);
		return treeMap;

	}

	/**
	 * Returns the order's notifications as a TreeMap keyed by NOTIFICATIONDATE and ordered by
	 * AlphabeticSortImpl. Each value is a Hashtable of string ids, sender name, ISPUBLIC, type and
	 * OLD_CONV_ID. The attachments table is joined into the same query so the attachment check
	 * needs no further query.
	 */
	private TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies, boolean isTech) throws Exception {
		TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
		sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[] { "NOTIFICATIONID" },
				new String[] { "NOTIFICATIONID" }, 1));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
		sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONDATE"), true));
		sqlImpl.addJoin(new Join("Arc_Notification", "Arc_Notify_Attachments", new String[] { "NOTIFICATIONID" },
				new String[] { "NOTIFICATIONID" }, 1));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_Attachments", "*"));

		Criteria crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), workOrderID,
				0);
		// reqReplies narrows the result to notifications of type "reply" or "forward"; the two
		// types are ORed together and then ANDed onto the work order criterion.
		if (reqReplies) {
			Criteria c1 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "reply",
					0, false);
			Criteria c2 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "forward",
					0, false);
			c1 = c1.or(c2);
			crit = crit.and(c1);
		}
		// Callers who are not technicians see only notifications with ISPUBLIC set to TRUE.
		if (!isTech) {
			Criteria c3 = new Criteria(Column.getColumn("Arc_Notification", "ISPUBLIC"), Boolean.TRUE,
					0);
			crit = crit.and(c3);
		}
		sqlImpl.setCriteria(crit);

		DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (reqNotifyDO.containsTable("Arc_Notification")) {
			Iterator it = reqNotifyDO.getRows("Arc_Notification");
			while (it.hasNext()) {
				Row notifyRow = (Row) it.next();
				Long notifyID = (Long) notifyRow.get("NOTIFICATIONID");
				Long notifyTime = (Long) notifyRow.get("NOTIFICATIONDATE");
				Long senderID = (Long) notifyRow.get("SENDERID");
				Long oldConvId = (Long) notifyRow.get("OLD_CONV_ID");
				String notificationtype = (String) notifyRow.get("NOTIFICATIONTYPE");

				Hashtable hash = new Hashtable();
				hash.put("NOTIFYID", notifyID.toString());
				hash.put("USERID", senderID.toString());
				String userName = HdServiceDeskUtil.getInstance().getUserName(senderID);
				hash.put("USERNAME", userName);
				hash.put("NOTIFYPUBLIC", notifyRow.get("ISPUBLIC"));
				hash.put("NOTIFICATIONTYPE", notificationtype);
				// A missing OLD_CONV_ID becomes "", so the key is always present.
				hash.put("OLD_CONV_ID", (oldConvId != null) ? oldConvId.toString() : "");

				// Searches the fetched attachment rows for this notification's id; HASATTACHMENTS
				// is added only when one exists and is absent, not false, otherwise.
				if (reqNotifyDO.containsTable("Arc_Notify_Attachments")
						&& reqNotifyDO.getRows("Arc_Notify_Attachments",
								new Criteria(Column.getColumn("Arc_Notify_Attachments", "NOTIFICATIONID"), notifyID,
										0)).hasNext()) {
					hash.put("HASATTACHMENTS", true);
				}
				notificationMap.put(notifyTime, hash);
			}
		}

		return notificationMap;
	}

	/**
	 * Lists every note of the archived order, public and private, as HashMaps with USERNAME,
	 * RECORDEDDATE, DESCRIPTION, NOTESID and SCOPE. The access check runs first and throws
	 * UnauthorizedAccessException when it fails. No sort is applied, so the order is whatever the
	 * fetch returns.
	 */
	public List getAllRequestNotes(Long woid) throws Exception, UnauthorizedAccessException {
		ArrayList list = new ArrayList();
		// Goes through getInstance so that a configured subclass's version of the access check is
		// the one applied.
		boolean canAccess = getInstance().checkUserAccessPersmission(woid);
		if (!canAccess) { 
			throw new UnauthorizedAccessException("User Does not have privellage");
		}
		Criteria notesForArcWO = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woid,
				0);
		DataObject dataObject = DataAccessUtil.getInstance().get("Arc_WorkOrder_Notes", notesForArcWO);

		if (dataObject.containsTable("Arc_WorkOrder_Notes")) {
			Iterator hist = dataObject.getRows("Arc_WorkOrder_Notes");
			while (hist.hasNext()) {
				Row curRow = (Row) hist.next();
				HashMap map = new HashMap();
				Long updatedBy = (Long) curRow.get("UPDATEDBY");
				if (updatedBy == null) {
					updatedBy = (Long) curRow.get("CREATEDBY");
				}
				map.put("USERNAME", HdServiceDeskUtil.getInstance().getUserName(updatedBy));
				Long updatedTime = (Long) curRow.get("UPDATEDTIME");
				if (updatedTime == null) {
					updatedTime = (Long) curRow.get("CREATEDTIME");
				}

				// The time is formatted for the current user, with "N/A" passed for when no time
				// is available.
				map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), updatedTime,
						"N/A"));

				String noteDescription = (String) curRow.get("NOTESTEXT");
				if ((noteDescription != null) && (!"".equals(noteDescription))) {
					noteDescription = RequestNotesAPIUtil.getInstance().parseAndValidateUserMentions(noteDescription);
				}
				map.put("DESCRIPTION", noteDescription);
				map.put("NOTESID", curRow.get("NOTESID"));
				logger.log(Level.FINE, "getting note " + curRow.get("NOTESID"));
				// Mapped to the words "Public" or "Private" for SCOPE.
				boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
				if (isPublic) {
					map.put("SCOPE", "Public");
				} else {
					map.put("SCOPE", "Private");
				}
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * Same as the two-argument form with reqReplies set to false.
	 */
	public HashMap getRequestConversationDetails(String notificationID) throws Exception, UnauthorizedAccessException {
		return getRequestConversationDetails(notificationID, false);
	}

	/**
	 * Returns one archived notification's title, message id, comma-joined TO, CC and BCC
	 * recipients and attachment details. Users of type "Requester" see the notification only when
	 * it is public, and when reqReplies is set only when it is a reply or forward. If the filtered
	 * query returns no Arc_Notify_WorkOrder row, or the user fails the work order access check,
	 * UnauthorizedAccessException is thrown.
	 */
	public HashMap getRequestConversationDetails(String notificationID, boolean reqReplies) throws Exception, UnauthorizedAccessException {
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
		sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[] { "NOTIFICATIONID" },
				new String[] { "NOTIFICATIONID" }, 1));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
		sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notify_Recipients", new String[] { "NOTIFICATIONID" },
				new String[] { "NOTIFICATIONID" }, 1));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_Recipients", "*"));

		Criteria c = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"), notificationID,
				0);

		// The user type is compared without regard to case; every other user type gets no extra
		// filter.
		if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
			c = c.and(new Criteria(Column.getColumn("Arc_Notification", "ISPUBLIC"), Boolean.TRUE,
					0));
			if (reqReplies) {
				Criteria c1 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "reply",
						0, false);
				Criteria c2 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "forward",
						0, false);
				c1 = c1.or(c2);
				c = c.and(c1);
			}
		}

		sqlImpl.setCriteria(c);

		DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
		HashMap hash = new HashMap();

		// TITLE and MESSAGEID come from the first notification row; the query is narrowed to one
		// NOTIFICATIONID.
		if (dobj.containsTable("Arc_Notification")) {
			hash.put("TITLE", (String) dobj.getFirstValue("Arc_Notification", "NOTIFICATIONTITLE"));
			hash.put("MESSAGEID", (String) dobj.getFirstValue("Arc_Notification", "MESSAGEID"));
		}

		Long workorderid = null;
		if (dobj.containsTable("Arc_Notify_WorkOrder")) {
			workorderid = (Long) dobj.getFirstValue("Arc_Notify_WorkOrder", "WORKORDERID");
			// Access is checked on the work order that owns the notification, before any recipient
			// or attachment data is added.
			boolean canAccess = checkUserAccessPersmission(workorderid);
			if (!canAccess) 
			{ 
				throw new UnauthorizedAccessException("User Does not have privellage");
			}
			if (dobj.containsTable("Arc_Notify_Recipients")) {
				Iterator it = dobj.getRows("Arc_Notify_Recipients");
				String toAddress = null;
				String ccAddress = null;
				String bccAddress = null;
				// Recipients are grouped by type in row order, so rows TO a, CC b and TO c give
				// TOADDRESS "a,c" and CCADDRESS "b". Type matching is case-sensitive, and rows
				// with a null or other type are skipped.
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String type = (String) row.get("TO_CC_BCC");
					String mailID = (String) row.get("RECIPIENT_EMAIL");
					if ((type != null) && type.equals("TO")) {
						if (toAddress != null) {
							toAddress += "," + mailID;
						} else {
							toAddress = mailID;
						}
					} else if ((type != null) && type.equals("CC")) {
						if (ccAddress != null) {
							ccAddress += "," + mailID;
						} else {
							ccAddress = mailID;
						}
					} else if ((type != null) && type.equals("BCC")) {
						if (bccAddress != null) {
							bccAddress += "," + mailID;
						} else {
							bccAddress = mailID;
						}
					}
				}
				// Each address key is added only when at least one recipient of that type exists.
				if (toAddress != null) {
					hash.put("TOADDRESS", toAddress);
				}
				if (ccAddress != null) {
					hash.put("CCADDRESS", ccAddress);
				}
				if (bccAddress != null) {
					hash.put("BCCADDRESS", bccAddress);
				}
			}
			// The attachment lookup goes through the API path for this work order's archive
			// notifications, with the notification id wrapped as a one-element JSON array of
			// {"id": ...}.
			String reqPath = "/archive_requests/" + workorderid + "/archive_notification";
			JSONArray attDetails = WorkOrderAPIUtil.getInstance().getEntityAttachmentsAsJsonArray(reqPath,
					new JSONArray().put(new JSONObject().put("id", notificationID)), true, true);
			// CONATTDETAILS is present only when at least one attachment was found.
			if (attDetails.length() > 0) {
				hash.put("CONATTDETAILS", attDetails);
			}

		} else {
				// Reached when no Arc_Notify_WorkOrder row came back, which includes the case
				// where the requester filters excluded the notification.
				throw new UnauthorizedAccessException("User Does not have privellage");
			}
		return hash;
	}
	
	/**
	 * Counts the archived requests associated with the given workstation id string. The count is
	 * the total records count of the table model built from SDArchiveQueryUtil's query, and the
	 * result of getSelectSQL is discarded.
	 */
	public Long getAssociatedArcRequestsCount(String wsIdStr) throws Exception {
		SelectQuery qry=SDArchiveQueryUtil.getInstance().getWsArcRequestSQ(wsIdStr);
		RelationalAPI.getInstance().getSelectSQL(qry);
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(qry);
		return impl.getTotalRecordsCount();
	}

	/**
	 * Counts the archived requests for a service in the same way as the workstation count, using
	 * the service query instead.
	 */
	public Long getAssociatedServiceArcRequestsCount(String service) throws Exception {
		SelectQuery qry=SDArchiveQueryUtil.getInstance().getServiceArcRequestSQ(service);
		RelationalAPI.getInstance().getSelectSQL(qry);
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(qry);
		return impl.getTotalRecordsCount();
	}
	/**
	 * Stores values as strings, with null becoming "N/A". DESCRIPTION also receives an inline
	 * image token keyed by the Long stored under "ID", so ID must already be in the table when
	 * DESCRIPTION is set.
	 */
	private void setDataInTaskDetailsTable(Hashtable taskDetails, String key, Object value) throws Exception {
		String valueStr = "N/A";
		
		if (value != null) {
			valueStr = value.toString();
			if("DESCRIPTION".equals(key)) {
				valueStr = InlineImageUtil.getInstance().appendImageToken(valueStr, "archive_task", (Long)taskDetails.get("ID"));
			}
		}
		taskDetails.put(key, valueStr);
	}

	/**
	 * Builds the detail table for one archived task: basic fields, formatted times, comment
	 * threads, attachments, history with diffs and the owner name. An empty result gives an empty
	 * Hashtable. If the task's work order fails the access check, UnauthorizedAccessException is
	 * thrown before any other field is added.
	 */
	public Hashtable getArcTaskDetail(Long taskId, HttpServletRequest request) throws Exception {
		Hashtable taskDetails = new Hashtable();
		Long workorderID = null;
		Long dummyWOId = new Long("-1");
		// The task view query is built for the placeholder work order id -1, and its criteria are
		// then set to the given TASKID before the fetch.
		SelectQuery sq = SDArchiveQueryUtil.getInstance().getTaskViewQuery(dummyWOId, true);
			
		Criteria c = new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "TASKID"), taskId, 0);
		sq.setCriteria(c);
		
		DataObject taskDO = DataAccessUtil.getInstance().get(sq);
		if (!taskDO.isEmpty()) {
			Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

			Criteria nullCriteria = null;

			// The work order id comes from the task's link row. It is needed both for the access
			// check and for the attachments API path further down.
			if (taskDO.containsTable("Arc_WO_ToTaskDetails")) {
				workorderID = (Long) taskDO.getValue("Arc_WO_ToTaskDetails", "WORKORDERID", nullCriteria);
				if (!checkUserAccessPersmission(workorderID)) {
					throw new UnauthorizedAccessException("User does not have privilege");
				}
				setDataInTaskDetailsTable(taskDetails, "WORKORDERID", workorderID);				
			}
			if (taskDO.containsTable("Arc_TaskDetails")) {
				setDataInTaskDetailsTable(taskDetails, "TITLE", taskDO.getValue("Arc_TaskDetails", "TITLE", nullCriteria));
				// Stored as a Long, not through setDataInTaskDetailsTable, because the DESCRIPTION
				// call on the next line reads it back as a Long for the image token.
				taskDetails.put("ID", taskId);							
				setDataInTaskDetailsTable(taskDetails, "DESCRIPTION", taskDO.getValue("Arc_TaskDetails", "DESCRIPTION", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "QUEUENAME", taskDO.getValue("Arc_TaskDetails", "QUEUENAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "STATUSNAME", taskDO.getValue("Arc_TaskDetails", "STATUSNAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "PRIORITYNAME", taskDO.getValue("Arc_TaskDetails", "PRIORITYNAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "TASKTYPENAME", taskDO.getValue("Arc_TaskDetails", "TASKTYPENAME", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "PER_OF_COMPLETION", taskDO.getValue("Arc_TaskDetails", "PER_OF_COMPLETION", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTDAYS", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTDAYS", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTHOURS", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTHOURS", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORTMINUTES", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORTMINUTES", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ESTIMATEDEFFORT", taskDO.getValue("Arc_TaskDetails", "ESTIMATEDEFFORT", nullCriteria));
				setDataInTaskDetailsTable(taskDetails, "ADDTIONAL_COST", taskDO.getValue("Arc_TaskDetails", "ADDTIONAL_COST", nullCriteria));
				Long schStartTime = (Long) taskDO.getValue("Arc_TaskDetails", "SCHEDULEDSTARTTIME", nullCriteria);
				Long schEndTime = (Long) taskDO.getValue("Arc_TaskDetails", "SCHEDULEDENDTIME", nullCriteria);
				Long actStartTime = (Long) taskDO.getValue("Arc_TaskDetails", "ACTUALSTARTTIME", nullCriteria);
				Long actEndTime = (Long) taskDO.getValue("Arc_TaskDetails", "ACTUALENDTIME", nullCriteria);
				
				// Times are formatted for the logged-in user first, with "N/A" passed for a
				// missing time; the helper then stores the resulting string.
				setDataInTaskDetailsTable(taskDetails, "SCHEDULEDSTARTTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, schStartTime, "N/A"));								
				setDataInTaskDetailsTable(taskDetails, "SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, schEndTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "ACTUALSTARTTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, actStartTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "ACTUALENDTIME", ServiceDeskUtil.getTimeAsString(loggedInUser, actEndTime, "N/A"));
				setDataInTaskDetailsTable(taskDetails, "ISOVERDUE", taskDO.getValue("Arc_TaskDetails", "ISOVERDUE", nullCriteria));
			}
			// Builds a list of top-level comments (PARENTID null). Each entry is [content, owner
			// display name, created time, replies], and replies are those rows whose PARENTID is
			// the comment's id, each as [content, owner, time]. Only one level of replies is
			// collected.
			if (taskDO.containsTable("Arc_TaskComments")) {
				ArrayList commentsList = new ArrayList();
				Criteria criteria = new Criteria(Column.getColumn("Arc_TaskComments", "PARENTID"), null, 0);
				Iterator itr = taskDO.getRows("Arc_TaskComments", criteria);

				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					ArrayList comment = new ArrayList();
					Long commentId = (Long) row.get("COMMENTID");
					String commentContent = row.getString("COMMENT");
					commentContent = InlineImageUtil.getInstance().appendImageToken(commentContent, "archive_task_comment", commentId);
					comment.add(commentContent);
					comment.add((String) CommonUtil.getInstance().getDispUserName((Long) row.get("COMMENTOWNER")));
					comment.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("CREATEDTIME"), "N/A"));
					Criteria commentcrit = new Criteria(Column.getColumn("Arc_TaskComments", "PARENTID"), commentId,	0);
					Iterator iter = taskDO.getRows("Arc_TaskComments", commentcrit);
					List replies = new ArrayList();
					
					while (iter.hasNext()) {
						Row replyRow = (Row) iter.next();
						ArrayList reply = new ArrayList();
						Long replyID = (Long) replyRow.get("COMMENTID");
						String replyContent = replyRow.getString("COMMENT");
						replyContent = InlineImageUtil.getInstance().appendImageToken(replyContent, "archive_task_comment", replyID);
						reply.add(replyContent);
						reply.add((String) CommonUtil.getInstance().getDispUserName((Long) replyRow.get("COMMENTOWNER")));
						reply.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) replyRow.get("CREATEDTIME"), "N/A"));
						replies.add(reply);
					}
					comment.add(replies);
					commentsList.add(comment);
				}
				taskDetails.put("Comments", commentsList);
			}
			// Attachments come from the list API for this task's path under the archived request,
			// not from the DataObject. Each one becomes [id, name, attached_by name, attached_on
			// display value, content_url], and the elements are cast to EntityBeanObject.
			JSONArray attachments = SDPAPIUtil.invokeListAPICall("attachment", null,
					"/archive_requests/" + workorderID + "/archive_task/" + taskId + "/attachments",
					ServiceDeskUtil.getInstance().getLoginId(), false, false).er.getResultJSON(EntityOperation.GET)
							.optJSONArray("attachments");
			if (!attachments.isEmpty()) {
				ArrayList attachmentList = new ArrayList();
				for (int i = 0; i < attachments.length(); i++) {
					EntityBeanObject attchmentJSON = (EntityBeanObject) attachments.getJSONObject(i);
					ArrayList attachment = new ArrayList();
					attachment.add(attchmentJSON.getId());
					attachment.add(attchmentJSON.getString("name"));
					attachment.add(attchmentJSON.getJSONObject("attached_by").getString("name"));
					attachment.add(attchmentJSON.getJSONObject("attached_on").getString("display_value"));
					attachment.add(attchmentJSON.getString("content_url"));
					attachmentList.add(attachment);
				}
				taskDetails.put("Attachments", attachmentList);
			}
			// History is built only when both the history and diff tables came back. Each entry is
			// [HISTORYID, owner name, time, OPERATION, diffs], and each diff is [HISTORYDIFFID,
			// COLUMNNAME, PREV_VALUE, CURRENT_VALUE, a localized label from ProjectHistoryUtils
			// using the request's bundle].
			if (taskDO.containsTable("Arc_TaskDetailsHistory") && taskDO.containsTable("Arc_TaskDetailsHistoryDiff")) {
				Iterator itr = taskDO.getRows("Arc_TaskDetailsHistory");
				ArrayList historyList = new ArrayList();
				SDResourceBundle bnd = new SDResourceBundle(request);
				
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					ArrayList historyDiff = new ArrayList();
					historyDiff.add(row.get("HISTORYID"));
					historyDiff.add((String) CommonUtil.getInstance().getDispUserName((Long) row.get("OPERATIONOWNERID")));
					historyDiff.add(ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) row.get("OPERATIONTIME"), "N/A"));
					historyDiff.add(row.get("OPERATION"));
					
					Criteria crit = new Criteria(new Column("Arc_TaskDetailsHistoryDiff", "HISTORYID"), row.get("HISTORYID"),	0);
					Iterator itr2 = taskDO.getRows("Arc_TaskDetailsHistoryDiff", crit);
					ArrayList historyDiffList = new ArrayList();
					
					while (itr2.hasNext()) {
						Row row2 = (Row) itr2.next();
						ArrayList historyDiffListtemp = new ArrayList();						
						historyDiffListtemp.add(row2.get("HISTORYDIFFID"));
						historyDiffListtemp.add(row2.get("COLUMNNAME"));
						historyDiffListtemp.add(row2.get("PREV_VALUE"));
						historyDiffListtemp.add(row2.get("CURRENT_VALUE"));
						historyDiffListtemp.add(ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(
								row.get("OPERATION").toString(), row2.get("COLUMNNAME").toString(), null, bnd));
						historyDiffList.add(historyDiffListtemp);
					}
					historyDiff.add(historyDiffList);
					historyList.add(historyDiff);
				}
				taskDetails.put("History", historyList);
			}
			// OWNERNAME is always set, becoming "N/A" through the helper when the OwnerTable alias
			// is absent.
			String ownerName = null;
			if (taskDO.containsTable("OwnerTable")) {
				ownerName = (String) taskDO.getValue("OwnerTable", "FIRST_NAME", nullCriteria);
			}
			setDataInTaskDetailsTable(taskDetails, "OWNERNAME",ownerName);
		}
		
		return taskDetails;
	}

	/**
	 * Returns the archived request's approval levels sorted by level in ascending order, each as
	 * Properties with LEVEL_ID, NAME and a STATUS name resolved from status_id. Returns null, not
	 * an empty list, when there are none. The request parameter is not used.
	 */
	public ArrayList getApprovalsForArcRequest(Long arcRequestId, HttpServletRequest request) throws Exception {

		ArrayList approvalsList = null;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Request_ApprovalLevel"));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_Request_ApprovalLevel", "*"));
		Criteria c = new Criteria(Column.getColumn("Arc_Request_ApprovalLevel", "EntityID"), arcRequestId,
				0);
		sqlImpl.setCriteria(c);
		SortColumn sort = new SortColumn("Arc_Request_ApprovalLevel", "level", true);
		sqlImpl.addSortColumn(sort);
		DataObject approvalsDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (!approvalsDO.isEmpty() && approvalsDO.containsTable("Arc_Request_ApprovalLevel")) {

			approvalsList = new ArrayList();
			Iterator approvalRows = approvalsDO.getRows("Arc_Request_ApprovalLevel");
			while (approvalRows.hasNext()) {
				Row approvalRow = (Row) approvalRows.next();
				Properties approvalProp = new Properties();
				
				String levelIdStr = approvalRow.get("LevelID").toString();
				String levelName = approvalRow.getString("name");
				Long status = approvalRow.getLong("status_id");
				approvalProp.setProperty("LEVEL_ID", levelIdStr);
				approvalProp.setProperty("NAME", levelName);
				approvalProp.setProperty("STATUS", MultiLevelApprovalUtil.getApprStatusName(status, null));
				approvalsList.add(approvalProp);
			}

		} else {
			logger.log(Level.FINE, "Approvals List is empty");
		}
		return approvalsList;

	}

	/**
	 * Returns the approvers of one approval level as Properties, or null when there are none.
	 * EMAIL, STATUS, COMMENTS and ACTION_DATE are set only when available, while SENT_TIME is
	 * always set from the formatted sent time.
	 */
	public ArrayList getDetailsForApproval(Long approvalLevelId, HttpServletRequest request) throws Exception {

		ArrayList detailsList = null;
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_ApprovalDetails"));
		sqlImpl.addSelectColumn(Column.getColumn("Arc_ApprovalDetails", "*"));
		Criteria c = new Criteria(Column.getColumn("Arc_ApprovalDetails", "approval_level_id"), approvalLevelId,
				0);
		sqlImpl.setCriteria(c);
		DataObject detailsDO = DataAccessUtil.getInstance().get(sqlImpl);
		if (!detailsDO.isEmpty() && detailsDO.containsTable("Arc_ApprovalDetails")) {

			Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			detailsList = new ArrayList();
			Iterator detailRows = detailsDO.getRows("Arc_ApprovalDetails");
			while (detailRows.hasNext()) {
				Row detailRow = (Row) detailRows.next();
				Properties detailProp = new Properties();
				
				String email = detailRow.getString("EMAIL");
				String status_name = detailRow.getString("STATUS");
				String comments = detailRow.getString("COMMENTS");
				Long actionDate = detailRow.getLong("ACTION_DATE");
				Long sentTime = detailRow.getLong("sent_time");
				Long approverId = null;
				// An on-behalf-of approver takes precedence over the recorded approver.
				if (detailRow.getLong("OBO_APPROVERID") != null) {
					approverId = detailRow.getLong("OBO_APPROVERID");
				} else {
					approverId = detailRow.getLong("APPROVERID");
				}
				// When no email is stored, the display value falls back to the approver's email,
				// then the approver's user name. With no approver at all it falls back to the org
				// role name mapped from ORG_ROLEID, which can still be null and is then left out.
				if (email == null) {
					if (approverId != null) {
						email = (ServiceDeskUtil.getInstance().getUserEMailID(approverId) != null ? ServiceDeskUtil
								.getInstance().getUserEMailID(approverId) : ServiceDeskUtil.getInstance()
								.getUserName(approverId));
					} else {
						email = (String) RoleUtils.getInstance().getAllRoleIDVsNameMap()
								.get(detailRow.getLong("ORG_ROLEID"));
					}
				}
				if (email != null) {
					detailProp.setProperty("EMAIL", email);
				}
				if (status_name != null) {
					detailProp.setProperty("STATUS", status_name);
				}
				if (comments != null) {
					detailProp.setProperty("COMMENTS", comments);
				}
				if (actionDate != null) {
					String actionDateStr = ServiceDeskUtil.getTimeAsString(loggedInUser, actionDate, "N/A");
					detailProp.setProperty("ACTION_DATE", actionDateStr);
				}
				

				// Formatted even when sent_time is null, passing "N/A" as the default text, so
				// SENT_TIME is always present.
				String sentTimeStr = ServiceDeskUtil.getTimeAsString(loggedInUser, sentTime, "N/A");
				detailProp.setProperty("SENT_TIME",sentTimeStr);

				detailsList.add(detailProp);
			}
		} else {
			logger.log(Level.FINE, "Approvals List is empty");
		}

		return detailsList;

	}
	/**
	 * Returns PREV_VALUE of the diff row for the given HISTORYID, as DBUtilities reads it; callers
	 * get the stored text unchanged.
	 */
	public String getArchiveHistoryPreviousValue(Long convHistoryID) throws Exception
	{
	    		  String convType = (String)DBUtilities.getInstance().getResultObject("Arc_WorkOrderHistoryDiff", new Criteria(Column.getColumn("Arc_WorkOrderHistoryDiff", "HISTORYID"), convHistoryID, 0), "PREV_VALUE");
	    		  return convType;
	}
	/**
	 * Looks up the archived request whose Arc_Notify_WorkOrder row carries the given id in
	 * CHILD_WOID, and returns that row's WORKORDERID.
	 */
	public Long getMergedArchivedRequest(Long id) throws Exception {

		Long arcRequestId = null;

		Criteria c = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "CHILD_WOID"), id, 0);
		arcRequestId = (Long) DBUtilities.getInstance().getResultObject("Arc_Notify_WorkOrder", c, "WORKORDERID");

		return arcRequestId;
		}

	/**
	 * Adds comma-joined TOADDRESS, CCADDRESS and BCCADDRESS to the caller's table and returns that
	 * same table, so setDetailsInRequest can reassign it. A type with no recipients leaves its key
	 * untouched, and type matching is case-sensitive.
	 */
	public Hashtable getArcRecipientDetails(Hashtable arcwoRecipientHash, Long arcwoID) throws Exception{
		Criteria critArcWO = new Criteria( Column.getColumn("Arc_WorkOrder", "WORKORDERID"),arcwoID,0);
		 SelectQueryImpl arcwoSQImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
		 Join arcwoRecipiJoin = new Join("Arc_WorkOrder","Arc_WorkOrder_Recipients",new String[]{ "WORKORDERID" },new String[]{ "WORKORDERID" },1 );
		 arcwoSQImpl.addJoin(arcwoRecipiJoin);
		 arcwoSQImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder","WORKORDERID"));
		 arcwoSQImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Recipients","*"));
		 arcwoSQImpl.setCriteria(critArcWO);
		DataObject arcwoRecipientDO = DataAccessUtil.getInstance().get(arcwoSQImpl);
		if (arcwoRecipientDO.containsTable("Arc_WorkOrder_Recipients")) {

				Iterator arcrecipIterator = arcwoRecipientDO.getRows("Arc_WorkOrder_Recipients");
				String toAddress = null;
				String ccAddress = null;
				String bccAddress = null;
				while (arcrecipIterator.hasNext()) {
					Row arcrecipientRow = (Row) arcrecipIterator.next();
					String arcrecipientType = (String) arcrecipientRow.get("TO_CC_BCC");
					String arcrecipientmailID = (String) arcrecipientRow.get("RECIPIENT_EMAIL");
					if ((arcrecipientType != null) && arcrecipientType.equals("TO")) {
						if (toAddress != null) {
							toAddress += "," + arcrecipientmailID;
						} else {
							toAddress = arcrecipientmailID;
						}
					} else if ((arcrecipientType != null) && arcrecipientType.equals("CC")) {
						if (ccAddress != null) {
							ccAddress += "," + arcrecipientmailID;
						} else {
							ccAddress = arcrecipientmailID;
						}
					} else if ((arcrecipientType != null) && arcrecipientType.equals("BCC")) {
						if (bccAddress != null) {
							bccAddress += "," + arcrecipientmailID;
						} else {
							bccAddress = arcrecipientmailID;
						}
					}
				}
				if (toAddress != null) {
					arcwoRecipientHash.put("TOADDRESS", toAddress);
				}
				if (ccAddress != null) {
					arcwoRecipientHash.put("CCADDRESS", ccAddress);
				}
				if (bccAddress != null) {
					arcwoRecipientHash.put("BCCADDRESS", bccAddress);
				}
		}
			return arcwoRecipientHash;
		}

	/**
	 * Adds the VIP flag only for the user type "Technician", compared with case, and skips null
	 * values.
	 */
	private void checkAndAddIsVip(Hashtable woHash, String key, Boolean value) throws Exception {
		if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			if (value != null) {
				woHash.put(key, value);
			}
		}
	}
	
	/**
	 * Grants access exactly when the archive detail query returns an Arc_WorkOrder row for the id.
	 * Any exception is printed and results in false rather than propagating.
	 */
	public boolean checkUserAccessPersmission(Long arcWoId) throws Exception {
		boolean canAccess = false;
		try {
			DataObject archiveWODO = getArchiveWorkOrder(arcWoId, false);
			if (!(archiveWODO.isEmpty()) && archiveWODO.containsTable("Arc_WorkOrder")) {
				canAccess = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		return canAccess;
	}

	/**
	 * Collects the TO and CC recipients of an archived conversation (isConversation true) or
	 * notification, choosing the table and id column accordingly. BCC rows and rows of other types
	 * are ignored, and the result is an empty Hashtable when nothing matches.
	 */
	public Hashtable getArcNotificationRecipientDetails(Long id, boolean isConversation) throws Exception {
		Hashtable RecipientHash = new Hashtable();
		String tableName = isConversation ? "Arc_Conv_Recipients" : "Arc_Notify_Recipients";
		String columnName = isConversation ? "CONVERSATIONID" : "NOTIFICATIONID";
		Criteria critArcWO = new Criteria( Column.getColumn(tableName, columnName),id,0);
		SelectQueryImpl arNotifSQImpl = new SelectQueryImpl(Table.getTable(tableName));
		arNotifSQImpl.addSelectColumn(Column.getColumn(tableName,"*"));
		arNotifSQImpl.setCriteria(critArcWO);
		DataObject arcNotifRecipientDO = DataAccessUtil.getInstance().get(arNotifSQImpl);
		if (arcNotifRecipientDO.containsTable(tableName)) {
				Iterator arcrecipIterator = arcNotifRecipientDO.getRows(tableName);
				String toAddress = null;
				String ccAddress = null;
				while (arcrecipIterator.hasNext()) {
					Row arcrecipientRow = (Row) arcrecipIterator.next();
					String arcrecipientType = (String) arcrecipientRow.get("TO_CC_BCC");
					String arcrecipientmailID = (String) arcrecipientRow.get("RECIPIENT_EMAIL");
					if ((arcrecipientType != null) && arcrecipientType.equals("TO")) {
						if (toAddress != null) {
							toAddress += "," + arcrecipientmailID;
						} else {
							toAddress = arcrecipientmailID;
						}
					} else if ((arcrecipientType != null) && arcrecipientType.equals("CC")) {
						if (ccAddress != null) {
							ccAddress += "," + arcrecipientmailID;
						} else {
							ccAddress = arcrecipientmailID;
						}
					} 
				}
				if (toAddress != null) {
					RecipientHash.put("TOADDRESS", toAddress);
				}
				if (ccAddress != null) {
					RecipientHash.put("CCADDRESS", ccAddress);
				}
		}
		return RecipientHash;
	}

	/**
	 * Checks the id against the VIP user list that UserAdminUtil returns.
	 */
	public Boolean isVipUser (Long userID) throws Exception {
		return UserAdminUtil.getInstance().getVipUserList().contains(userID);
	}
}
