/*
 * Holds a list request's paging, sorting, searching, filtering and grouping options, parsed from a
 * list_info JSON object. The same JSON object is also the list_info written back into the
 * response. The entity-aware constructor first normalizes start_index and row_count. It then reads
 * the sort settings, search_fields as SearchInput entries, search_criteria as a Rule,
 * fields_required, group_by, the filter and gsearch. The input JSON is kept by reference, so
 * setters such as setTotalCount and setHasMoreRows write straight into the object the caller
 * passed in.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo
{
	private JSONObject list_infoJSON;
	/**
	 * These defaults stay in force when the keys are absent or cannot be parsed.
	 */
	private int start_index = 1;
	private int row_count = 10;
	private boolean hasMoreRows;
	
	private String filterBy;
	private String filterName;
	private String sort_field;
	private JSONObject sortJSON;
	private JSONArray sortFields;
	private boolean ascending = true;
	private boolean getTotalCount = false;
	private List<SearchInput> searchInput;
	/**
	 * Only a search_fields_condition of exactly "or" replaces this default.
	 */
	private String searchFieldCond = "and"; 
	
	private List<String> fieldsRequired;
	private Rule searchRule = null;
	
	private List<String> groupByFields;//for grouping
	
	private String gSearchString;
	
	private AllowedValues allowedValues = null;
	
	/**
	 * Clamps the paging values: a start index of 0 or less becomes 1, more than 100 rows becomes
	 * 100, and a negative count becomes 10, while 0 is kept. Example: 250 gives 100 and -5 gives
	 * 10. The effective values are written back, so list_infoJSON must already be set.
	 */
	public void validateStartIndexAndRowsCount()
	{
		if(start_index <= 0) start_index = 1;
		if(row_count > 100) row_count = 100;
		if(row_count < 0) row_count = 10;
		
		list_infoJSON.put("start_index", start_index);
		list_infoJSON.put("row_count", row_count);
	}
	
	public ListInfo()
	{
		this.list_infoJSON = new JSONObject();
	}
	
	public ListInfo(int startIndex, int rowCount)
	{
		this.list_infoJSON = new JSONObject();
		this.start_index = startIndex;
		this.row_count = rowCount;
		validateStartIndexAndRowsCount();
	}
	
	public ListInfo(JSONObject inputJSON) throws SDPAPIException
	{
		this(null, inputJSON);
	}
	public ListInfo(Entity entity, JSONObject inputJSON) throws SDPAPIException
	{
		// A null input keeps the defaults, which are already in range, so no clamping is needed.
		if(inputJSON == null)
		{
			this.list_infoJSON = new JSONObject();
			return;
		}
		this.list_infoJSON = inputJSON;
		if(inputJSON.has("start_index"))
		{
			// optString lets both "20" and 20 parse; values such as "abc" or 2.5 fail parseInt and
			// silently keep the default.
			String fromStr = inputJSON.optString("start_index");
			try
			{
				start_index = Integer.parseInt(fromStr.trim());
			} catch (Exception e) {}
		}
		if(inputJSON.has("row_count"))
		{
			String limitStr = inputJSON.optString("row_count");
			try
			{
				row_count = Integer.parseInt(limitStr.trim());
			} catch (Exception e) {}
		}
		validateStartIndexAndRowsCount();
		
		if(inputJSON.has("get_total_count"))
		{
			getTotalCount = inputJSON.optBoolean("get_total_count");
		}
		
		// sort_field may be an object, kept as sortJSON, or a plain string, kept as sort_field.
		if(inputJSON.has("sort_field"))
		{
			this.sortJSON = inputJSON.optJSONObject("sort_field");
			if(sortJSON == null)
			{
				this.sort_field = inputJSON.getString("sort_field");
			}
		}
		
		// Only the exact lowercase "desc" switches to descending order; "DESC" stays ascending.
		if(inputJSON.has("sort_order") && "desc".equals(inputJSON.getString("sort_order")))ascending = false;
		if(inputJSON.has("sort_fields")){
			this.sortFields = inputJSON.optJSONArray("sort_fields");
		}
		if(inputJSON.has("search_fields"))
		{
			searchInput = new ArrayList<SearchInput>();
			JSONObject searchObj = inputJSON.getJSONObject("search_fields");
			Iterator iter = searchObj.keys();
			while(iter.hasNext())
			{
				String col = iter.next().toString();
				// A dotted key searches a referenced entity, split at the first dot. Example:
				// "requester.name": "x" becomes SearchInput("requester", {"name":"x"}), and
				// "a.b.c" becomes ref "a" with attribute "b.c". A JSON null is kept as
				// JSONObject.NULL.
				int dotIndex = col.indexOf('.');
				if(dotIndex != -1)
				{
					String refEntityName = col.substring(0, dotIndex);
					String refEntityAttr = col.substring(dotIndex+1);
					
					JSONObject refEntityJSON = new JSONObject();
					if(searchObj.isNull(col))
					{
						refEntityJSON.put(refEntityAttr, JSONObject.NULL);
					}
					else
					{
						refEntityJSON.put(refEntityAttr, searchObj.opt(col));
					}
					SearchInput input = new SearchInput(refEntityName, refEntityJSON);
					searchInput.add(input);
					continue;
				}
				
				String val = searchObj.optString(col);
				SearchInput input = new SearchInput(col, val);
				searchInput.add(input);
			}
		}
		
		if(inputJSON.has("search_fields_condition") && "or".equals(inputJSON.getString("search_fields_condition")))
		{
			searchFieldCond = "or";
		}
		
		// With an entity, the rule is checked through EntityRuleValidator, and a parse error
		// becomes error 4001 naming list_info.search_criteria. Without an entity, an object
		// becomes the expression directly and an array is parsed unchecked. Values of any other
		// type are ignored.
		if(inputJSON.has("search_criteria"))
		{
			Object searchObj = inputJSON.get("search_criteria");
			if(entity != null)
			{
				try
				{
					if(searchObj instanceof JSONObject)
					{
						searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(entity, null));
					}
					else if(searchObj instanceof JSONArray)
					{
						searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(entity, null));
					}
				}
				catch(RuleParserException rpe)
				{
					throw new SDPAPIException(4001, "list_info.search_criteria");
				}
			}
			else
			{
				if(searchObj instanceof JSONObject)
				{
					searchRule = new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject) searchObj)).build();
				}
				else if(searchObj instanceof JSONArray)
				{
					searchRule = RuleParser.getRule((JSONArray) searchObj);
				}
			}
		}
		
		if(inputJSON != null && inputJSON.has("fields_required"))
		{
			JSONArray columns = inputJSON.getJSONArray("fields_required");
			int length = columns.length();
			this.fieldsRequired = new ArrayList<String>();
			for(int i = 0; i < length; i++)
			{
				String fieldName = columns.getString(i);
				fieldsRequired.add(fieldName);
			}
		}
		if(inputJSON != null && inputJSON.has("group_by"))
		{
			JSONArray columns = inputJSON.getJSONArray("group_by");
			int length = columns.length();
			this.groupByFields = new ArrayList<String>();
			for(int i = 0; i < length; i++)
			{
				groupByFields.add(columns.getString(i));
			}
		}
		// filter_by wins when both filter_by and filter are present.
		if(inputJSON.has("filter_by"))
		{
			this.filterBy = inputJSON.optString("filter_by");
		}
		else if(inputJSON.has("filter"))
		{
			this.filterBy = inputJSON.optString("filter");
		}
		
		if(inputJSON.has("gsearch"))
		{
			gSearchString = inputJSON.getString("gsearch");
		}
	}
	
	public int getStartIndex()
	{
		return start_index;
	}
	public int getRowCount()
	{
		return row_count;
	}
	public String getFilterBy()
	{
		return filterBy;
	}
	
	public String getFilterName() {
		return filterName;
	}
	
	public void setFilterName(String filterName)
	{
		this.filterName = filterName;
	}
	
	public String getSortField()
	{
		return sort_field;
	}
	
	public boolean isAscending()
	{
		return ascending;
	}
	
	public List<SearchInput> getSearchInput()
	{
		return searchInput;
	}
	
	public List<String> getRequiredFields()
	{
		return fieldsRequired;
	}
	
	public List<String> getGroupByFields()
	{
		return groupByFields;
	}
	
	/**
	 * Only one of fieldValue and refEntitySearchJson is set, depending on which constructor was
	 * used; the other stays null.
	 */
	public static class SearchInput
	{
		private String fieldName;
		private String fieldValue;
		private JSONObject refEntitySearchJson;
		public SearchInput(String name, String value)
		{
			this.fieldName = name;
			this.fieldValue = value;
		}
		public SearchInput(String name, JSONObject refEntitySearch)
		{
			this.fieldName = name;
			this.refEntitySearchJson = refEntitySearch;
		}
		public String getFieldName()
		{
			return fieldName;
		}
		public String getFieldValue()
		{
			return fieldValue;
		}
		public JSONObject getRefEntitySearch() {
			return refEntitySearchJson;
		}
	}
	
	public JSONObject getListInfo()
	{
		return list_infoJSON;
	}
	
	/**
	 * Reports whether the client asked for get_total_count, not the count itself.
	 */
	public boolean getTotalCount()
	{
		return getTotalCount;
	}
	
	public void setTotalCount(long count)
	{
		list_infoJSON.put("total_count", count);
	}
	public void setHasMoreRows(boolean value)
	{
		list_infoJSON.put("has_more_rows", value);
	}
	
	/**
	 * Writes only to the response JSON; the filterBy field and getFilterBy are unchanged.
	 */
	public void setFilterBy(String filterBy)
	{
		list_infoJSON.put("filter_by", filterBy);
	}
	
	public void setSortField(String sort_field)
	{
		this.sort_field = sort_field;
		list_infoJSON.put("sort_field", sort_field);
	}
	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
		if(ascending)
		{
			list_infoJSON.put("sort_order", "asc");
		}
		else
		{
			list_infoJSON.put("sort_order", "desc");
		}
	}
	
	/**
	 * Unlike the parsing path, this does no clamping; it rewrites start_index as well so that both
	 * paging keys appear in the JSON.
	 */
	public void setRowCount(int count)
	{
		this.row_count = count;
		list_infoJSON.put("row_count", count);
		list_infoJSON.put("start_index", start_index);
	}
	
	public JSONObject getSortJSON()
	{
		return sortJSON;
	}
	
	public void setSearchRule(Rule r)
	{
		this.searchRule = r;
	}
	
	public Rule getSearchRule()
	{
		return searchRule;
	}
	
	public void setFieldsRequired(List<String> fields)
	{
		this.fieldsRequired = fields;
	}
	
	public JSONArray getSortFields()
	{
		return this.sortFields;
	}
	
	public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB)
	{
		this.allowedValues = new AllowedValues(referringEntity, referringField, referringEntityId, currentValueInDB);
	}
	
	public AllowedValues getAllowedValuesInfo()
	{
		return this.allowedValues;
	}
	
	/**
	 * Describes the referring record for which allowed values are listed, along with the value
	 * currently stored for it.
	 */
	public static class AllowedValues
	{
		private Entity referringEntity;
		private Field referringField;
		private Long referringEntityId;
		private Object currentValueInDB;
		
		public AllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
			this.currentValueInDB = currentValueInDB;
		}

		public Entity getReferringEntity() {
			return referringEntity;
		}

		public Field getReferringField() {
			return referringField;
		}

		public Long getReferringEntityId() {
			return referringEntityId;
		}
		
		public Object getCurrentValueInDB(){
			return currentValueInDB;
		}
	}
	
	/**
	 * True unless search_fields_condition was given as "or".
	 */
	public boolean isSearchCondDefault(){
		
		return "and".equals(this.searchFieldCond);
	}
	
	public String getGlobalSearchString(){
		
		return this.gSearchString;
	}
}
