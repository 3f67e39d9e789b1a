package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;

/**
 * The request's additional fields (user-defined fields), which no file of the tree held: the tables that
 * hold their values, a field's ColumnAliases row, and the values of a multi-select field in two states of
 * a request.
 * The tables by their configuration name (chosen names): "current_udf_tables" the single-value fields
 * (WorkOrder_Fields, a row a request), "current_multi_select_tables" the multi-select fields
 * (WorkOrder_Multi_Fields, a row a chosen value), "current_catalog_tables" the service catalog's fields
 * (ServiceCatalog_Fields). A dynamic name is the current help desk's table (MDHSettings.getDynamicTableName),
 * an archive name has the prefix "Arc_" (the archived copy, as the archive's queries name it).
 */
public class RequestUDFUtil {

	private static RequestUDFUtil requestUDFUtil = null;

	/** The field types whose values are chosen from options (FIELD_TYPE of ColumnAliases). */
	public static final Set<String> selectableUDFTypes = AdditionalFieldConstants.SELECTABLE_FIELD_TYPES;

	private static final Map<String, List<String>> CONFIG_TABLES = new LinkedHashMap<>();
	static {
		CONFIG_TABLES.put("current_udf_tables", Collections.singletonList("WorkOrder_Fields"));
		CONFIG_TABLES.put("current_multi_select_tables", Collections.singletonList("WorkOrder_Multi_Fields"));
		CONFIG_TABLES.put("current_catalog_tables", Collections.singletonList("ServiceCatalog_Fields"));
	}

	/** The refer entities whose records are named together with their parent's (a department with its site). */
	private static final Set<String> DEPENDENT_REFER_ENTITIES = new HashSet<>(Arrays.asList("department"));

	public static synchronized RequestUDFUtil getInstance() {
		if (requestUDFUtil == null) {
			requestUDFUtil = new RequestUDFUtil();
		}
		return requestUDFUtil;
	}

	/**
	 * The request's additional field tables: the single-value table, with the multi-select tables when
	 * withMultiSelect, and the service catalog's when withCatalog; the current help desk's names when
	 * dynamic, the archived copies' when archive.
	 */
	public ArrayList<String> getUDFTableList(boolean dynamic, boolean archive, boolean withMultiSelect, boolean withCatalog) {
		ArrayList<String> tables = getTablesforConfig("current_udf_tables", dynamic, archive);
		if (withMultiSelect) {
			tables.addAll(getTablesforConfig("current_multi_select_tables", dynamic, archive));
		}
		if (withCatalog) {
			tables.addAll(getTablesforConfig("current_catalog_tables", dynamic, archive));
		}
		return tables;
	}

	/** The tables of a configuration name (none for an unknown one), named as getUDFTableList names them. */
	public ArrayList<String> getTablesforConfig(String config, boolean dynamic, boolean archive) {
		ArrayList<String> tables = new ArrayList<>();
		List<String> configured = CONFIG_TABLES.get(config);
		if (configured == null) {
			return tables;
		}
		for (String table : configured) {
			String name = dynamic ? MDHSettings.getInstance().getDynamicTableName(table) : table;
			tables.add(archive ? "Arc_" + name : name);
		}
		return tables;
	}

	/** Whether a refer entity's records are named together with their parent's (the department with its site). */
	public boolean isDependentReferEntity(Entity referEntity) {
		return referEntity != null && DEPENDENT_REFER_ENTITIES.contains(referEntity.getName());
	}

	/** The additional field of a ColumnAliases id; null when there is none. */
	public RequestDynamicField getRequestDynamicFieldObject(Long columnAliasId) throws Exception {
		DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0));
		return udfDO.containsTable("ColumnAliases") ? new RequestDynamicField(udfDO.getFirstRow("ColumnAliases")) : null;
	}

	/**
	 * Puts the display values of a multi-select field in the old and the new state of a request into
	 * oldList and newList (a referenced record's lookup field, "name" by default; an option as stored)
	 * and tells whether the two differ as sets.
	 */
	public boolean getDiffForMultiSelect(Field field, DataObject oldDO, DataObject newDO, ArrayList<String> oldList, ArrayList<String> newList) throws Exception {
		oldList.addAll(getMultiSelectValues(field, oldDO));
		newList.addAll(getMultiSelectValues(field, newDO));
		return !new HashSet<>(oldList).equals(new HashSet<>(newList));
	}

	private List<String> getMultiSelectValues(Field field, DataObject dObj) throws Exception {
		List<String> values = new ArrayList<>();
		String table = field.getTableName();
		if (dObj == null || table == null || !dObj.containsTable(table)) {
			return values;
		}
		Entity refEntity = field.getRefEntity();
		String lookUpField = field.getReferenceField() != null ? field.getReferenceField() : "name";
		for (Iterator it = dObj.getRows(table); it.hasNext(); ) {
			Object value = ((Row) it.next()).get(field.getColumnName());
			if (value == null) {
				continue;
			}
			if (refEntity != null) {
				values.add(APIFrameworkUtil.getRefEntityPartialData(refEntity, Long.valueOf(value.toString())).optString(lookUpField));
				continue;
			}
			// a multi-select pick list keeps its chosen options in one value, a JSON array
			String stored = value.toString().trim();
			if (stored.startsWith("[")) {
				JSONArray options = new JSONArray(stored);
				for (int i = 0; i < options.length(); i++) {
					values.add(options.optString(i));
				}
			} else if (!stored.isEmpty()) {
				values.add(stored);
			}
		}
		return values;
	}

	/** A request's additional field as its ColumnAliases row defines it. */
	public static class RequestDynamicField {
		private final Row row;

		RequestDynamicField(Row row) {
			this.row = row;
		}

		/** The group the field belongs to ("resources": a service catalog resource's question); null for none. */
		public String getFieldGroup() {
			return (String) row.get("FIELD_GROUP");
		}
	}
}
