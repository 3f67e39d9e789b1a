/*
 * Holds the paging, sorting, filtering and search options of a list request, and keeps a JSON echo
 * of them for the response. The JSON constructor reads each option from the input object, clamps
 * paging through validateStartIndexAndRowsCount, and turns search and range criteria into Rule
 * objects through RuleParser. The validator it uses depends on the entity's handler type. Most
 * setters update both the field and the same key in list_infoJSON, so the echo follows later
 * changes such as has_more_rows or total_count.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo {

	protected static final Logger LOGGER = Logger.getLogger(ListInfo.class.getName());

	/**
	 * Holds the referring entity, field, entity id and current stored value. It is created only
	 * through setAllowedValuesInfo and has no setters.
	 */
	public static class AllowedValues {
		private Entity referringEntity;
		private Field referringField;
		private Long referringEntityId;
		private Object currentValueInDB;

		public AllowedValues(Entity referringEntity, Field referringField, Long referringEntityId,
				Object currentValueInDB) {
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
			this.currentValueInDB = currentValueInDB;
		}

		public Entity getReferringEntity() {
			return this.referringEntity;
		}

		public Field getReferringField() {
			return this.referringField;
		}

		public Long getReferringEntityId() {
			return this.referringEntityId;
		}

		public Object getCurrentValueInDB() {
			return this.currentValueInDB;
		}
	}

	/**
	 * Holds one search term in one of two forms: a plain name with a string value, or a referenced
	 * entity name with a JSON object mapping its attribute to the value. The field the chosen
	 * constructor does not set stays null.
	 */
	public static class SearchInput {
		private String fieldName;
		private String fieldValue;
		private JSONObject refEntitySearchJson;

		public SearchInput(String name, String value) {
			this.fieldName = name;
			this.fieldValue = value;
		}

		public SearchInput(String name, JSONObject refEntitySearch) {
			this.fieldName = name;
			this.refEntitySearchJson = refEntitySearch;
		}

		public String getFieldName() {
			return this.fieldName;
		}

		public String getFieldValue() {
			return this.fieldValue;
		}

		public JSONObject getRefEntitySearch() {
			return this.refEntitySearchJson;
		}
	}

	/**
	 * In the JSON constructor this is the caller's own input object, not a copy, so every put made
	 * here also changes the caller's JSON.
	 */
	private JSONObject list_infoJSON;
	private int start_index = 1;
	private int row_count = 10;
	private int page = 1;

	private boolean hasMoreRows;
	private String filterBy;
	private String filterName;
	private JSONObject viewInfo;
	private String viewName;
	private String sort_field;
	private JSONObject sortJSON;
	private JSONArray sortFields;
	private boolean ascending = true;
	private boolean getTotalCount = false;
	private List<SearchInput> searchInput = null;
	/**
	 * Only ever "and" or "or"; any other input value leaves "and".
	 */
	private String searchFieldCond = "and";

	private static final String SEARCH_CRITERIA = "search_criteria";
	private static final String RANGE_CRITERIA = "range_criteria";

	private List<String> fieldsRequired;
	/**
	 * Starts as an empty map, but the copy constructor and the setter replace it with a shared
	 * reference.
	 */
	private Map<String, List<String>> refEntityNeededPartialFields = new HashMap<>();
	private Rule searchRule = null, rangeRule = null;
	private List<String> groupByFields;
	private String gSearchString;
	private AllowedValues allowedValues = null;

	/**
	 * Needs list_infoJSON to be non-null, so each constructor creates or assigns it before calling
	 * this. Row count is clamped to 1 to 100, with values of 0 or less reset to 10, and each
	 * change is written back to the JSON.
	 */
	public void validateStartIndexAndRowsCount() {
		if (start_index <= 0) {
			start_index = 1;
		}
		if (page <= 0) {
			page = 1;
		}
		if (row_count > 100) {
			row_count = 100;
			list_infoJSON.put("row_count", row_count);
		}
		if (row_count <= 0) {
			row_count = 10;
			list_infoJSON.put("row_count", row_count);
		}

		// If only one of page and start_index was given, the other is derived from it. For
		// example, page 3 with 20 rows gives start_index (3-1)*20+1 = 41, and start_index 41 with
		// 20 rows gives page 40/20+1 = 3. When both differ from 1, neither is changed.
		if (start_index == 1 && page != 1) {
			start_index = ((page - 1) * row_count) + 1;
		} else if (start_index != 1 && page == 1) {
			page = ((start_index - 1) / row_count) + 1;
		}

		// Page and start_index are always written back, even when they were not in the input.
		list_infoJSON.put("page", page);
		list_infoJSON.put("start_index", start_index);
	}

	public ListInfo() {
		list_infoJSON = new JSONObject();
	}

	public ListInfo(int startIndex, int rowCount) {
		list_infoJSON = new JSONObject();
		start_index = startIndex;
		row_count = rowCount;
		validateStartIndexAndRowsCount();
	}

	public ListInfo(JSONObject inputJSON) throws SDPAPIException {
		this(null, inputJSON);
	}

	/**
	 * With null input the result keeps every default and skips validation, so no paging keys are
	 * written to the JSON.
	 */
	public ListInfo(Entity entity, JSONObject inputJSON) throws SDPAPIException {
		if (inputJSON == null) {
			list_infoJSON = new JSONObject();
			return;
		}
		list_infoJSON = inputJSON;
		if (inputJSON.has("start_index")) {
			String fromStr = inputJSON.optString("start_index");
			// optString also accepts a numeric JSON value. A value that cannot be parsed is
			// ignored and the default stays, so the call never fails here.
			try {
				start_index = Integer.parseInt(fromStr.trim());
			}
			catch (Exception e) {
			}
		}
		if (inputJSON.has("page")) {
			String fromStr = inputJSON.optString("page");
			try {
				page = Integer.parseInt(fromStr.trim());
			}
			catch (Exception e) {
			}
		}

		if (inputJSON.has("row_count")) {
			String limitStr = inputJSON.optString("row_count");
			try {
				row_count = Integer.parseInt(limitStr.trim());
			}
			catch (Exception e) {
			}
		}

		// Runs after all three paging keys are read, because the page and start_index
		// reconciliation depends on the final row_count.
		validateStartIndexAndRowsCount();

		if (inputJSON.has("get_total_count")) {
			getTotalCount = inputJSON.optBoolean("get_total_count");
		}
		if (inputJSON.has("sort_field")) {
			// sort_field may be an object, kept in sortJSON, or a plain value, kept in sort_field.
			sortJSON = inputJSON.optJSONObject("sort_field");
			if (sortJSON == null) {
				sort_field = inputJSON.getString("sort_field");
			}
		}
		if (inputJSON.has("sort_order")) {
			// Only the exact string "desc" switches to descending; any other value keeps ascending
			// order.
			if ("desc".equals(inputJSON.getString("sort_order"))) {
				ascending = false;
			}
		}
		if (inputJSON.has("sort_fields")) {
			sortFields = inputJSON.optJSONArray("sort_fields");
		}
		if (inputJSON.has("search_fields")) {
			searchInput = new ArrayList<>();
			JSONObject searchObj = inputJSON.getJSONObject("search_fields");
			Iterator iter = searchObj.keys();
			while (iter.hasNext()) {
				String col = iter.next().toString();
				// A key is split at its first dot only. "dept.id": 5 becomes SearchInput("dept",
				// {"id":5}), and "a.b.c" gives the entity "a" and the attribute "b.c". A JSON null
				// value is kept as JSONObject.NULL instead of being dropped.
				int dotIndex = col.indexOf('.');
				// dept.id case
				if (dotIndex != -1) {
					String refEntityName = col.substring(0, dotIndex);
					String refEntityAttr = col.substring(dotIndex + 1);
					JSONObject refEntityJSON = new JSONObject();
					if (searchObj.isNull(col)) {
						refEntityJSON.put(refEntityAttr, JSONObject.NULL);
					}
					else {
						refEntityJSON.put(refEntityAttr, searchObj.opt(col));
					}
					searchInput.add(new SearchInput(refEntityName, refEntityJSON));
				}
				// department_id : 10 case
				else {
					// Plain keys keep their value as a string, so 10 becomes "10".
					String val = searchObj.optString(col);
					searchInput.add(new SearchInput(col, val));
				}
			}
		}
		if (inputJSON.has("search_fields_condition")) {
			if ("or".equals(inputJSON.getString("search_fields_condition"))) {
				searchFieldCond = "or";
			}
		}
		if (inputJSON.has(SEARCH_CRITERIA)) {
			Object searchObj = inputJSON.get(SEARCH_CRITERIA);
			// With an entity, the rule is parsed against a validator that depends on the handler
			// type. For any other handler type searchRule stays null. Parse errors become
			// SDPAPIException 4001 naming list_info.search_criteria.
			if (entity != null) {
				try {
					if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
						PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
						if (searchObj instanceof JSONObject) {
							searchRule = RuleParser.getRule((JSONObject) searchObj,
									handler.getRuleValidatorInstance(entity, null, null, SEARCH_CRITERIA));
						}
						else if (searchObj instanceof JSONArray) {
							searchRule = RuleParser.getRule((JSONArray) searchObj,
									handler.getRuleValidatorInstance(entity, null, null, SEARCH_CRITERIA));
						}
					}
					else if (entity.getHandlerInstance() instanceof MtoNRelationshipHandler) {
						if (searchObj instanceof JSONObject) {
							searchRule = RuleParser.getRule((JSONObject) searchObj,
									new EntityRuleValidator(entity, null, SEARCH_CRITERIA));
						}
						else if (searchObj instanceof JSONArray) {
							searchRule = RuleParser.getRule((JSONArray) searchObj,
									new EntityRuleValidator(entity, null, SEARCH_CRITERIA));
						}
					}
				}
				catch (RuleParserException rpe) {
					throw new SDPAPIException(4001, "list_info." + SEARCH_CRITERIA);
				}
			}
			else {
				// Without an entity the criteria are parsed with no validator. This branch has no
				// RuleParserException catch around it.
				if (searchObj instanceof JSONObject) {
					searchRule = (new Rule.Builder())
							.withExpression(RuleParser.fromJSONObject((JSONObject) searchObj))
							.build();
				}
				else if (searchObj instanceof JSONArray) {
					searchRule = RuleParser.getRule((JSONArray) searchObj);
				}
			}
		}
		if (inputJSON.has(RANGE_CRITERIA)) {
			Object searchObj = inputJSON.get(RANGE_CRITERIA);
			// Range criteria are parsed only when an entity is given and its handler is a
			// PreDefaultEntityHandler; otherwise rangeRule stays null.
			if (entity != null) {
				try {
					if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
						PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
						if (searchObj instanceof JSONObject) {
							rangeRule = RuleParser.getRule((JSONObject) searchObj,
									handler.getRuleValidatorInstance(entity, null, null, RANGE_CRITERIA));
						}
						else if (searchObj instanceof JSONArray) {
							rangeRule = RuleParser.getRule((JSONArray) searchObj,
									handler.getRuleValidatorInstance(entity, null, null, RANGE_CRITERIA));
						}
					}
				}
				catch (RuleParserException rpe) {
					throw new SDPAPIException(4001, "list_info." + RANGE_CRITERIA);
				}
			}
		}
		if (inputJSON != null && inputJSON.has("fields_required")) {
			JSONArray columns = inputJSON.getJSONArray("fields_required");
			int length = columns.length();
			fieldsRequired = new ArrayList<>();
			// Duplicate names are dropped and the first-seen order is kept, so ["a","b","a"]
			// becomes [a, b].
			for (int i = 0; i < length; i++) {
				String fieldName = columns.getString(i);
				if (!fieldsRequired.contains(fieldName)) {
					fieldsRequired.add(fieldName);
				}
			}
		}
		if (inputJSON != null && inputJSON.has("group_by")) {
			JSONArray columns = inputJSON.getJSONArray("group_by");
			int length = columns.length();
			groupByFields = new ArrayList<>();
			// Unlike fields_required, group_by keeps duplicates.
			for (int i = 0; i < length; i++) {
				groupByFields.add(columns.getString(i));
			}
		}
		// When both keys are present, filter_by wins over filter.
		if (inputJSON.has("filter_by")) {
			filterBy = inputJSON.optString("filter_by");
		}
		else if (inputJSON.has("filter")) {
			filterBy = inputJSON.optString("filter");
		}
		if (inputJSON.has("view_info")) {
			viewInfo = inputJSON.optJSONObject("view_info");
		}
		if (inputJSON.has("gsearch")) {
			gSearchString = inputJSON.getString("gsearch");
		}
	}

	/**
	 * Shallow copy: the JSON object, lists, map and rules are shared with the source. A setter
	 * that writes JSON on either instance changes the echo seen by both.
	 */
	public ListInfo(ListInfo listInfo) {
		this.list_infoJSON = listInfo.list_infoJSON;
		this.start_index = listInfo.start_index;
		this.row_count = listInfo.row_count;
		this.hasMoreRows = listInfo.hasMoreRows;
		this.filterBy = listInfo.getFilterBy();
		this.filterName = listInfo.getFilterName();
		this.viewInfo = listInfo.getViewInfo();
		this.viewName = listInfo.getViewName();
		this.sort_field = listInfo.sort_field;
		this.sortJSON = listInfo.getSortJSON();
		this.sortFields = listInfo.getSortFields();
		this.ascending = listInfo.ascending;
		this.getTotalCount = listInfo.getTotalCount;
		this.searchInput = listInfo.getSearchInput();
		this.searchFieldCond = listInfo.searchFieldCond;
		this.fieldsRequired = listInfo.fieldsRequired;
		this.refEntityNeededPartialFields = listInfo.getRefEntityNeededPartialFields();
		this.searchRule = listInfo.getSearchRule();
		this.rangeRule = listInfo.getRangeRule();
		this.groupByFields = listInfo.getGroupByFields();
		this.gSearchString = listInfo.gSearchString;
		this.allowedValues = listInfo.allowedValues;
	}

	public int getStartIndex() {
		return start_index;
	}

	public int getRowCount() {
		return row_count;
	}

	public String getFilterBy() {
		return filterBy;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public JSONObject getViewInfo() {
		return viewInfo;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getSortField() {
		return sort_field;
	}

	public boolean isAscending() {
		return ascending;
	}

	public List<SearchInput> getSearchInput() {
		return searchInput;
	}

	public List<String> getRequiredFields() {
		return fieldsRequired;
	}

	public Map<String, List<String>> getRefEntityNeededPartialFields() {
		return refEntityNeededPartialFields;
	}

	public List<String> getGroupByFields() {
		return groupByFields;
	}

	public JSONObject getListInfo() {
		return list_infoJSON;
	}

	public boolean getTotalCount() {
		return getTotalCount;
	}

	/**
	 * Writes only to the JSON echo; no field stores the count.
	 */
	public void setTotalCount(long count) {
		list_infoJSON.put("total_count", count);
	}

	public void setHasMoreRows(boolean value) {
		this.hasMoreRows = value;
		list_infoJSON.put("has_more_rows", value);
	}

	public void setFilterBy(String filterBy) {
		this.filterBy = filterBy;
		list_infoJSON.put("filter_by", filterBy);
	}

	public void setSortField(String sort_field) {
		this.sort_field = sort_field;
		list_infoJSON.put("sort_field", sort_field);
	}

	public void setSortFields(JSONArray sort_fields) {
		this.sortFields = sort_fields;
		list_infoJSON.put("sort_fields", sort_fields);
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
		if (ascending) {
			list_infoJSON.put("sort_order", "asc");
		}
		else {
			list_infoJSON.put("sort_order", "desc");
		}
	}

	/**
	 * Unlike validateStartIndexAndRowsCount, this neither clamps the count nor recomputes page. It
	 * rewrites start_index so the echo carries the current value.
	 */
	public void setRowCount(int count) {
		this.row_count = count;
		list_infoJSON.put("row_count", count);
		list_infoJSON.put("start_index", this.start_index);
	}

	public void setStartIndex(int start_index) {
		this.start_index = start_index;
		list_infoJSON.put("start_index", start_index);
	}

	/**
	 * Advances by one page of rows, so start 1 with 10 rows becomes 11. Page is not recomputed.
	 */
	public void incrementStartIndex() {
		this.setStartIndex(this.start_index + this.row_count);
	}

	public JSONObject getSortJSON() {
		return sortJSON;
	}

	public void setSearchRule(Rule r) {
		searchRule = r;
	}

	public Rule getSearchRule() {
		return searchRule;
	}

	public void setRangeRule(Rule r) {
		rangeRule = r;
	}

	public Rule getRangeRule() {
		return rangeRule;
	}

	public void setFieldsRequired(List<String> fields) {
		this.fieldsRequired = fields;
	}

	public void setRefEntityNeededPartialFields(Map<String, List<String>> refEntityNeededPartialFields) {
		this.refEntityNeededPartialFields = refEntityNeededPartialFields;
	}

	public JSONArray getSortFields() {
		return sortFields;
	}

	public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
		allowedValues = new AllowedValues(referringEntity, referringField, referringEntityId, currentValueInDB);
	}

	public AllowedValues getAllowedValuesInfo() {
		return allowedValues;
	}

	/**
	 * True unless the input set search_fields_condition to "or".
	 */
	public boolean isSearchCondDefault() {
		return "and".equals(searchFieldCond);
	}

	public String getGlobalSearchString() {
		return gSearchString;
	}
}
