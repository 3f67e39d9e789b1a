/*
 * Writes admin audit entries: a history row naming the operation, module, record, acting user,
 * time and caller address, plus diff rows for the changed fields and, on request, a JSON snapshot
 * of the record. The DataObject overload derives the field diffs and the snapshot from the old and
 * new objects and stores the entity and source object into the parameter map. It then hands off to
 * the list overload, which builds the rows through fillHistoryDiffRow and saves them.
 * anonymizePIIFields later overwrites the stored diff values of an entity's PII fields.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AdminAuditHistoryUtil {

	private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

	private static final Logger LOGGER = Logger.getLogger(AdminAuditHistoryUtil.class.getName());

	/**
	 * Creates the shared instance on first call and returns it afterwards.
	 */
	public static AdminAuditHistoryUtil getInstance() {
		if (adminAuditHistoryUtil == null) {
			adminAuditHistoryUtil = new AdminAuditHistoryUtil();
		}
		return adminAuditHistoryUtil;
	}

	/** The parameters of an admin audit entry (populateAdminAuditHistory): its operation, module (an entity's name), record and comment. */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String comment) {
		HashMap<String, Object> paraMap = new HashMap<>();
		paraMap.put("operation", operation);
		paraMap.put("module", module);
		paraMap.put("entityId", entityId);
		paraMap.put("comment", comment);
		return paraMap;
	}

	/** As above, with the values that an entry of an add or a delete shows. */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String comment, Object previousValue, Object currentValue) {
		HashMap<String, Object> paraMap = getParamMapForAdminAudit(operation, module, entityId, comment);
		paraMap.put("previousValue", previousValue);
		paraMap.put("currentValue", currentValue);
		return paraMap;
	}

	/**
	 * Expects paraMap to hold at least "module" (an entity name) and "operation", and adds
	 * "dataObject" and "entity" to it. Setting "captureFullJsonValue" to true also requests a JSON
	 * snapshot.
	 */
	public void populateAdminAuditHistory(DataObject newDo, DataObject oldDo, Map<String, Object> paraMap)
			throws Exception {
		try {
			Entity entity = Entity.getByName((String) paraMap.get("module"));
			DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
			List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(oldDo, newDo);
			EntityBeanObject entityJson = null;
			InputData inputData = new InputData(entity, new ListInfo());
			// The handler reads the record under an APIRequest for a GET set in APIContext, and
			// the finally removes that request so it does not stay on the context after this call.
			try {
				APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
				APIContext.setAPIrequest(apiRequest);
				DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
				if (paraMap.get("captureFullJsonValue") != null && ((Boolean) paraMap.get("captureFullJsonValue"))) {
					if (((String) paraMap.get("operation")).contains("add")) {
						entityJson = handler.get((Long) paraMap.get("entityId"), newDo);
					} else {
						entityJson = handler.get((Long) paraMap.get("entityId"), oldDo);
					}
				}
			} finally {
				APIContext.removeAPIRequest();
			}
			// Any operation string containing "add" uses the new object; every other operation
			// uses the old one, matching the snapshot choice above.
			paraMap.put("dataObject", ((String) paraMap.get("operation")).contains("add") ? newDo : oldDo);
			paraMap.put("entity", entity);
			populateAdminAuditHistory(historyDiffValues, entityJson, paraMap);
		} catch (Exception exception) {
			// Errors are logged and rethrown, so the caller still sees the failure.
			LOGGER.log(Level.SEVERE, "Unexpected error occurred in populating admin audit history", exception);
			throw exception;
		}
	}

	/**
	 * Overwrites the history diff values of the entity's PII fields for one record with
	 * anonymousValue; if the entity has no PII fields, nothing is queried.
	 */
	public void anonymizePIIFields(Entity entity, Long id, String anonymousValue) throws Exception {

		List<Field> piiFields = EntityFields.getPIIFields(entity);

		if (!piiFields.isEmpty()) {

			List<String> piiFieldNames = new ArrayList<>();
			for (Field field : piiFields) {
				piiFieldNames.add(field.getName());
			}

			// Selects diff rows joined to their history rows by HISTORYID, filtered by this record
			// id, this entity name and column names among the PII field names.
			SelectQuery historySelectQuery = new SelectQueryImpl(Table.getTable(entity.getHistoryTable()));
			Join join = new Join(entity.getHistoryTable(), entity.getHistoryDiffTable(), new String[] { "HISTORYID" },
					new String[] { "HISTORYID" }, 1);
			historySelectQuery.addJoin(join);
			historySelectQuery.addSelectColumn(Column.getColumn(entity.getHistoryDiffTable(), "*"));

			Criteria entityIdCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITYID"), id,
					0);
			Criteria entityCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"),
					entity.getName(), 0);
			Criteria piiFieldCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "COLUMNNAME"),
					piiFieldNames.toArray(), 8);

			historySelectQuery.setCriteria(entityIdCriteria.and(entityCriteria).and(piiFieldCriteria));

			DataObject dataObject = DataAccessUtil.getInstance().get(historySelectQuery);

			Iterator iterator = dataObject.getRows(entity.getHistoryDiffTable());

			while (iterator.hasNext()) {

				Row row = (Row) iterator.next();
				// Only non-null values are replaced, so a side that had no value stays empty.
				if (row.get("PREV_VALUE") != null) {
					row.set("PREV_VALUE", anonymousValue);
				}

				if (row.get("CURRENT_VALUE") != null) {
					row.set("CURRENT_VALUE", anonymousValue);
				}

				if (row.get("PREV_ENCRYPTED_VALUE") != null) {
					row.set("PREV_ENCRYPTED_VALUE", anonymousValue);
				}

				if (row.get("CURRENT_ENCRYPTED_VALUE") != null) {
					row.set("CURRENT_ENCRYPTED_VALUE", anonymousValue);
				}

				dataObject.updateRow(row);
			}
			// All rows changed in the loop are saved in one update call.
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	/**
	 * Can be called directly with precomputed diffs. In that case "entity" and "dataObject" may be
	 * absent from paraMap, which leaves entity null in fillHistoryDiffRow and skips the name-field
	 * lookup there.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> historyDiffValues, EntityBeanObject entityJson,
			Map<String, Object> paraMap) throws Exception {
		try {

			String module = (String) paraMap.get("module");

			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();

			Row historyRow = new Row("AdminAuditHistory");
			historyRow.set("OPERATION", paraMap.get("operation"));
			// With no current user id, the owner is recorded as 1.
			historyRow.set("OPERATIONOWNERID",
					(ServiceDeskUtil.getInstance().getUserId() == null) ? 1L : ServiceDeskUtil.getInstance().getUserId().longValue());
			// Time is stored as milliseconds since the epoch.
			historyRow.set("OPERATIONTIME", getCurrentDateTime());
			historyRow.set("ENTITY", module);
			historyRow.set("ENTITYID", paraMap.get("entityId"));
			historyRow.set("COMMENT", paraMap.get("comment"));
			// IP address and user agent are filled only when the call runs inside an HTTP request.
			HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
			if (httpServletRequest != null) {
				historyRow.set("IPADDRESS", httpServletRequest.getRemoteAddr());
				historyRow.set("USERAGENT", httpServletRequest.getHeader("USER-AGENT"));
			}
			dataObject.addRow(historyRow);

			// Diff rows and the JSON row copy HISTORYID from the history row, which links them to
			// it.
			if (historyDiffValues != null) {
				fillHistoryDiffRow((Entity) paraMap.get("entity"), historyDiffValues, "AdminAuditHistoryDiff",
						dataObject, (DataObject) paraMap.get("dataObject"), historyRow, paraMap);
			}

			// Needs both the flag and a non-null snapshot.
			if (paraMap.get("captureFullJsonValue") != null && ((Boolean) paraMap.get("captureFullJsonValue"))
					&& entityJson != null) {
				Row historyJsonRow = new Row("AdminAuditHistoryJson");
				historyJsonRow.set("JSONVALUE", entityJson);
				historyJsonRow.set("HISTORYID", historyRow.get("HISTORYID"));

				dataObject.addRow(historyJsonRow);
			}

			// For common notifications the data is added to all helpdesks
			Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
			// The flag is compared with the string "true"; any other value stores the rows only
			// through ResourcesUtil.
			if (isCommonNotification != null && isCommonNotification.equals("true")) {
				MDHSettings.getInstance().addAllHelpdeskData(dataObject);
			} else {
				ResourcesUtil.getInstance().add(dataObject);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Unexpected error occurred in populating admin audit history", exception);
			throw exception;
		}
	}

	/**
	 * hisDiff names the diff table, newDO receives the rows, and oldDO is used only as the source
	 * of the record's name. Operations without "edit" get one summary row; edit operations get one
	 * row per FieldDiff.
	 */
	public void fillHistoryDiffRow(Entity entity, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO,
			DataObject oldDO, Row historyRow, Map<String, Object> paraMap) throws Exception {

		String module = (String) historyRow.get("ENTITY");
		String operation = (String) historyRow.get("OPERATION");

		if (!operation.contains("edit")) {
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));

			String nameFieldValue = null;

			// When the entity has a "name" field, its value is read from oldDO's row of that
			// field's table, so oldDO must then hold such a row. This name is preferred over the
			// values passed in paraMap.
			if (entity != null) {
				Field nameField = EntityFields.getFieldByName(entity, "name");
				if (nameField != null) {
					Row newRow = oldDO.getRow(nameField.getTableName());
					nameFieldValue = (String) newRow.get(nameField.getColumnName());
				}
			}

			if (operation.contains("add")) {
				historyDiffRow.set("COLUMNNAME", module);
				historyDiffRow.set("CURRENT_VALUE", (nameFieldValue != null) ? nameFieldValue : paraMap.get("currentValue"));
			}

			else {
				// When "deletedColumnName" is set, the row records that column instead of the
				// module. For example, operation "delete", deletedColumnName "email" and
				// previousValue "a" give COLUMNNAME "email" and PREV_VALUE "a", and the history
				// row's OPERATION is rewritten to "edit".
				String deletedColumnValue = (String) paraMap.get("deletedColumnName");
				if (deletedColumnValue == null) {
					historyDiffRow.set("COLUMNNAME", module);
					historyDiffRow.set("PREV_VALUE", (nameFieldValue != null) ? nameFieldValue : paraMap.get("previousValue"));
				} else {
					historyDiffRow.set("COLUMNNAME", deletedColumnValue);
					historyRow.set("OPERATION", "edit");
					historyDiffRow.set("PREV_VALUE", paraMap.get("previousValue"));
				}

				// In this branch CURRENT_VALUE always comes from paraMap and is null when none was
				// passed.
				historyDiffRow.set("CURRENT_VALUE", paraMap.get("currentValue"));
			}
			newDO.addRow(historyDiffRow);
		}

		else {
			// A null or empty diff list adds no rows for an edit.
			if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
				for (FieldDiff fieldDiff : historyDiffValues) {

					Row diffRow = new Row(hisDiff);

					Object oldVal = fieldDiff.getOldValue();
					Object newVal = fieldDiff.getNewValue();
					boolean isSCHARField = false;
					Field field = null;

					if (entity != null) {

						field = EntityFields.getFieldByName(entity, fieldDiff.getFieldOrColName());

						if (field != null) {
							// Password fields are masked on both sides, so neither real value is
							// stored.
							if (field.getType() != null && field.getType().equals("password")) {
								oldVal = "xxxxxxx";
								newVal = "xxxxxxx";
							} else {

								Column column = Column.getColumn(field.getTableName(), field.getColumnName());
								// Columns of type SCHAR put their values in the encrypted value
								// columns instead of the plain ones.
								if ("SCHAR".equals(column.getDataType())) {
									isSCHARField = true;
								}
							}
						}
					}

					// A null side leaves its column unset.
					if (oldVal != null) {
						diffRow.set((isSCHARField ? "PREV_ENCRYPTED_VALUE" : "PREV_VALUE"), oldVal);
					}

					if (newVal != null) {
						diffRow.set((isSCHARField ? "CURRENT_ENCRYPTED_VALUE" : "CURRENT_VALUE"), newVal);
					}

					diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
					diffRow.set("HISTORYID", historyRow.get("HISTORYID"));

					newDO.addRow(diffRow);
				}
			}
		}
	}

	public long getCurrentDateTime() {
		Date date = new Date();
		return date.getTime();
	}
}
