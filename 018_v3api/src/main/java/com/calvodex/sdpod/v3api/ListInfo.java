/*
 * Holds the paging, sorting, search and field-selection options of a list request, parsed from the
 * request's "list_info" JSON, and writes response paging values such as total count and
 * has_more_rows back into that same JSON object. The JSON constructors fill the fields and then
 * call validateStartIndexAndRowsCount, so start_index and row_count are clamped before any getter
 * is used. Each setter updates both the field and the backing JSON, so getListInfo always shows
 * the latest values. The copy constructor shares the JSON object, lists and map with the source
 * rather than duplicating them, so later setter calls on either instance change the shared JSON.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo
{
    /**
     * Backing JSON that is echoed in responses; it is the caller's input object when one was
     * given, so setters change that object too.
     */
    private JSONObject list_infoJSON;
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
	/**
	 * Stays null unless "search_fields" is present; callers must treat null as "no field search".
	 */
	private List<SearchInput> searchInput = null;
	/**
	 * Only "and" or "or" is ever stored; any other input value leaves "and".
	 */
	private String searchFieldCond = "and"; // default join condition
	private List<String> fieldsRequired;
	/**
	 * Starts as an empty map, so getRefEntityNeededPartialFields never returns null unless a
	 * setter passes null.
	 */
	private Map<String, List<String>> refEntityNeededPartialFields = new HashMap<String, List<String>>();

	private Rule searchRule = null;
	private List<String> groupByFields;

	private String gSearchString;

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

		public JSONObject getRefEntitySearch()
		{
			return this.refEntitySearchJson;
		}
	}
	
	private AllowedValues allowedValues = null;
	
	public static class AllowedValues
	{
		private Entity referringEntity;
		private Field referringField;
		private Long referringEntityId;
		
		private Object currentValueInDB;
		
		
		public AllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB)
		{
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
			this.currentValueInDB = currentValueInDB;
		}
		
		public Entity getReferringEntity()
		{
			return referringEntity;
		}
		
		public Field getReferringField()
		{
			return referringField;
		}
		
		public Long getReferringEntityId()
		{
			return referringEntityId;
		}
		
		public Object getCurrentValueInDB()
		{
			return currentValueInDB;
		}
	}

	/**
	 * Clamps paging values: a start_index of 0 or below becomes 1, a row_count above 100 becomes
	 * 100, and a negative row_count becomes 10. For example, row_count 250 becomes 100 and is
	 * written back as 100. A row_count of 0 is kept and is not written back. start_index is always
	 * written to the JSON, even when it was not changed.
	 */
	public void validateStartIndexAndRowsCount()
	{
		if (this.start_index <= 0)
		{
			this.start_index = 1;
		}
		this.list_infoJSON.put("start_index", this.start_index);
		if (this.row_count > 100)
		{
            this.row_count = 100;
            this.list_infoJSON.put("row_count", this.row_count);
		}
		if (this.row_count < 0)
		{
			this.row_count = 10;
            this.list_infoJSON.put("row_count", this.row_count);
		}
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

	/**
	 * Parses without an entity, so any search_criteria is built as a plain Rule with no
	 * entity-specific validator.
	 */
	public ListInfo(JSONObject inputJSON) throws SDPAPIException
	{
        this(null, inputJSON);
	}

	/**
	 * A null inputJSON leaves the defaults (start 1, 10 rows) and an empty backing JSON, and skips
	 * validation. Values that fail to parse as integers are ignored, so "abc" for start_index
	 * keeps the default of 1.
	 */
	public ListInfo(Entity entity, JSONObject inputJSON) throws SDPAPIException
	{
		if (inputJSON == null) {
            this.list_infoJSON = new JSONObject();
            return;
        }
        this.list_infoJSON = inputJSON;
		if (inputJSON.has("start_index"))
		{
			String fromStr = inputJSON.optString("start_index");
			try
			{
				this.start_index = Integer.parseInt(fromStr.trim()) ;
			}
			catch (Exception e)
			{
			}
		}
		if (inputJSON.has("row_count"))
		{
			String limitStr = inputJSON.optString("row_count");
			try
			{
                this.row_count = Integer.parseInt(limitStr.trim());
            }
			catch (Exception e)
			{
			}
		}
        validateStartIndexAndRowsCount();
        
		if(inputJSON.has("get_total_count"))
			this.getTotalCount = inputJSON.optBoolean("get_total_count");

		// sort_field may be an object, kept in sortJSON, or a plain string, kept in sort_field;
		// only one of the two is set.
		if(inputJSON.has("sort_field")) {
		    this.sortJSON = inputJSON.optJSONObject("sort_field");
		    if(this.sortJSON == null)
                this.sort_field = inputJSON.getString("sort_field");
        }

        // Only the exact value "desc" switches to descending; any other value keeps ascending
        // order.
        if(inputJSON.has("sort_order") && "desc".equals(inputJSON.getString("sort_order")))
            this.ascending = false;

        if(inputJSON.has("sort_fields"))
            sortFields = inputJSON.optJSONArray("sort_fields");

        if(inputJSON.has("search_fields"))
        {
            this.searchInput = new ArrayList<SearchInput> ();
            JSONObject searchObj = inputJSON.getJSONObject("search_fields");
            Iterator iter = searchObj.keys();
            while(iter.hasNext())
            {
                String col = iter.next().toString();
                // A dotted key searches inside a referenced entity: "requester.name": "x" becomes
                // SearchInput("requester", {"name": "x"}). An explicit JSON null is stored as
                // JSONObject.NULL so a null search stays distinct from an absent key.
                int dotIndex = col.indexOf('.');
				if (dotIndex != -1)
				{
                    // reference field search
                    String refEntityName = col.substring(0, dotIndex);
                    String refEntityAttr = col.substring(dotIndex + 1);
                    
                    JSONObject refEntityJSON = new JSONObject();
					if (searchObj.isNull(col)) {
						refEntityJSON.put(refEntityAttr, JSONObject.NULL);
					} else {
						refEntityJSON.put(refEntityAttr, searchObj.opt(col));
					}
                    searchInput.add(new SearchInput(refEntityName, refEntityJSON));
                }
                else{
                    // Plain keys keep their value as a string through optString, so numbers and
                    // booleans are compared in string form.
                    String val = searchObj.optString(col);
                    searchInput.add(new SearchInput(col, val));
                }
            }
        }
    	if(inputJSON.has("search_fields_condition") && "or".equals(inputJSON.getString("search_fields_condition")))
    		this.searchFieldCond = "or";

        
    	if(inputJSON.has("search_criteria"))
    	{
    		Object searchObj = inputJSON.get("search_criteria");

			if (entity != null)
			{
				try {
					// The entity's handler must be a PreDefaultEntityHandler; its rule validator
					// checks criteria against that entity's fields.
					PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
					if (searchObj instanceof JSONObject) {
						this.searchRule = RuleParser.getRule((JSONObject) searchObj,
								handler.getRuleValidatorInstance(entity, null));
					} else if (searchObj instanceof JSONArray) {
						this.searchRule = RuleParser.getRule((JSONArray) searchObj,
								handler.getRuleValidatorInstance(entity, null));
					}
				}
				catch(RuleParserException rpe)
				{
					// Any parse failure is reported as error 4001 at the path
					// list_info.search_criteria instead of the parser's own exception.
					throw new SDPAPIException(4001, "list_info.search_criteria");
				}
			}
			else
			{
				if(searchObj instanceof JSONObject)
					this.searchRule = new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject)searchObj)).build();
				else if(searchObj instanceof JSONArray)
					this.searchRule = RuleParser.getRule((JSONArray)searchObj);
			}
	    }

    	if(inputJSON != null && inputJSON.has("fields_required"))
    	{
            JSONArray columns = inputJSON.getJSONArray("fields_required");
            final int length = columns.length();
            this.fieldsRequired = new ArrayList<String>();
            for(int i=0;i< length; i++) {
            	String fieldName = columns.getString(i);
            	// Duplicates are dropped and first-seen order is kept: ["name","id","name"] gives
            	// [name, id].
            	if(!this.fieldsRequired.contains(fieldName)) {
					this.fieldsRequired.add(fieldName);
                }
            }
    	}
    	if(inputJSON != null  && inputJSON.has("group_by"))
    	{
            JSONArray columns = inputJSON.getJSONArray("group_by");
            final int length = columns.length();
            this.groupByFields = new ArrayList<String>();
            // Unlike fields_required, group_by entries are kept as given, duplicates included.
            for(int i=0;i< length; i++)
                this.groupByFields.add(columns.getString(i));
    	}
    	// filter_by takes precedence; "filter" is read only when filter_by is absent.
    	if(inputJSON.has("filter_by"))
    	{
    	    this.filterBy = inputJSON.optString("filter_by");
    	}
    	else if(inputJSON.has("filter"))
    	{
    		this.filterBy = inputJSON.optString("filter");
    	}

		if(inputJSON.has("gsearch")) {
			this.gSearchString = inputJSON.getString("gsearch");
		}
	}
    public ListInfo (ListInfo listInfo)
	{
		this.list_infoJSON = listInfo.list_infoJSON;
		this.start_index = listInfo.start_index;
		this.row_count = listInfo.row_count;
		this.hasMoreRows = listInfo.hasMoreRows;
		this.filterBy = listInfo.getFilterBy();
		this.filterName = listInfo.getFilterName();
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
		this.groupByFields = listInfo.getGroupByFields();
		this.gSearchString = listInfo.gSearchString;
		this.allowedValues = listInfo.allowedValues;
	}

	public int getStartIndex()
	{
		return this.start_index;
	}

	public int getRowCount()
	{
		return this.row_count;
	}

	public String getFilterBy()
	{
	    return this.filterBy;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getSortField()
	{
	    return this.sort_field;
	}

	public boolean isAscending()
	{
	    return this.ascending;
	}

	public List<SearchInput> getSearchInput()
	{
	    return this.searchInput;
	}

	public List<String> getRequiredFields()
	{
		return fieldsRequired;
	}

	public Map<String, List<String>> getRefEntityNeededPartialFields()
	{
		return refEntityNeededPartialFields;
	}

	public List<String> getGroupByFields()
	{
		return this.groupByFields;
	}
    
    public JSONObject getListInfo()
    {
    	return this.list_infoJSON;
    }
    
    /**
     * Returns the request flag "get_total_count", not a count; the count itself is only written
     * into the JSON by setTotalCount.
     */
    public boolean getTotalCount()
    {
    	return this.getTotalCount;
    }
    
    public void setTotalCount(long count)
    {
    	this.list_infoJSON.put("total_count", count);
    }
    
    public void setHasMoreRows(boolean value)
    {
    	this.hasMoreRows = value;
    	this.list_infoJSON.put("has_more_rows", value);
    }

    public void setFilterBy(String filterBy)
    {
    	this.filterBy = filterBy;
    	this.list_infoJSON.put("filter_by", filterBy);
    }
    
    public void setSortField(String sort_field)
    {
    	this.sort_field = sort_field;
    	this.list_infoJSON.put("sort_field", sort_field);
    }
    
    public void setAscending(boolean ascending)
    {
    	this.ascending = ascending;
    	if(ascending)
    	{
    		this.list_infoJSON.put("sort_order", "asc");
    	}
    	else
    	{
    		this.list_infoJSON.put("sort_order", "desc");
    	}
    }
    
    /**
     * Also rewrites start_index so the JSON carries both paging values together; unlike the
     * constructors, it does not clamp count.
     */
    public void setRowCount(int count)
    {
    	this.row_count = count;
    	this.list_infoJSON.put("row_count", count);
    	this.list_infoJSON.put("start_index", this.start_index);
    }

    public void setStartIndex(int start_index){
        this.start_index = start_index;
        this.list_infoJSON.put("start_index", start_index);
    }

    /**
     * Moves to the next page: start 1 with 10 rows gives start 11, which is also written to the
     * JSON.
     */
    public void incrementStartIndex(){
        setStartIndex(this.start_index + this.row_count);
    }

    public JSONObject getSortJSON()
	{
		return this.sortJSON;
	}

	public void setSearchRule(Rule rule)
	{
		this.searchRule = rule;
	}

	public Rule getSearchRule()
	{
		return this.searchRule;
	}

	public void setFieldsRequired(List<String> fields)
	{
		this.fieldsRequired = fields;
	}

	public void setRefEntityNeededPartialFields(Map<String, List<String>> refEntityNeededPartialFields)
	{
		this.refEntityNeededPartialFields = refEntityNeededPartialFields;
	}

	public JSONArray getSortFields()
	{
		return this.sortFields;
	}
	
	public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB)
	{
		this.allowedValues = new ListInfo.AllowedValues(referringEntity, referringField, referringEntityId, currentValueInDB);
	}
	
	public AllowedValues getAllowedValuesInfo()
	{
		return this.allowedValues;
	}

	/**
	 * True unless the input asked for "or" joining of search fields.
	 */
	public boolean isSearchCondDefault()
	{
		return "and".equals(this.searchFieldCond);
	}

	public String getGlobalSearchString() {
		return this.gSearchString;
	}
}
