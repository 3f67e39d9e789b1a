/*
 * Turns tuple limit definitions from JSON into read-only objects. Each object holds an optional
 * id, a minimum/maximum limit pair, an optional Rule built by RuleParser from the criteria object,
 * and a flag for whether it came from a referenced entity. The private constructor makes parse the
 * only way to create instances. parse accepts either a single object or an array and always
 * returns a list.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TupleProperty {
	
	private String tupleID = null;
	private boolean isFromRefEntity = false;
	/**
	 * Both limits stay -1 only if parsing never assigns them.
	 */
	private long minimumLimit = -1;
	private long maximumLimit = -1;
	private Rule rule = null;
	
	private TupleProperty(){
		
	}
	
	public long getMaximumLimit() {
		return maximumLimit;
	}
	
	public long getMinimumLimit(){
		return minimumLimit;
	}
	
	public Rule getRule() {
		return rule;
	}
	
	public boolean isFromRefEntity(){
		return isFromRefEntity;
	}
	
	public String getTupleId(){
		return tupleID;
	}
	
	/**
	 * Any input that is not a JSONObject is cast to JSONArray, so other types throw
	 * ClassCastException. Entries that parse to null are still added to the list.
	 */
	public static List<TupleProperty> parse(Object tupleProperty, boolean isFromRefEntity) {
		List<TupleProperty> properties = new ArrayList<TupleProperty>();
		if(tupleProperty instanceof JSONObject) {
			properties.add(parseFromJSONObject((JSONObject)tupleProperty, isFromRefEntity));
		}
		else {
			JSONArray propertiesArray = (JSONArray) tupleProperty;
			for(int i = 0; i < propertiesArray.length(); i++){
				JSONObject property = propertiesArray.getJSONObject(i);
				properties.add(parseFromJSONObject(property, isFromRefEntity));
			}
		}
		return properties;
	}
	
	public static List<TupleProperty> parse(Object tupleProperty) {
		return TupleProperty.parse(tupleProperty, false);
	}
		
	private static final String TUPLE_LIMIT = "limit";
	private static final String TUPLE_CRITERIA = "criteria";
	private static final String ID = "tuple_id";
	
	private static TupleProperty parseFromJSONObject(JSONObject tuplePropertyJson, boolean isFromRefEntity) {
		TupleProperty tupleProperty = null;
		if(tuplePropertyJson != null) {
			tupleProperty = new TupleProperty();
			// tupleID stays null when the key is absent. optString turns non-string values into
			// text.
			tupleProperty.tupleID = tuplePropertyJson.has(ID) ? tuplePropertyJson.optString(ID) : null;
			tupleProperty.isFromRefEntity = isFromRefEntity;
			// The limit is either a pair or a single number. For example, [1,5] gives min 1 and
			// max 5, while 3 gives 3 for both. A missing limit key or a pair with fewer than two
			// elements throws JSONException.
			JSONArray range = tuplePropertyJson.optJSONArray(TUPLE_LIMIT);
		    if(range != null) {
		    	tupleProperty.minimumLimit = range.getLong(0);
		    	tupleProperty.maximumLimit = range.getLong(1);
		    }
		    else {
		    	tupleProperty.maximumLimit = tupleProperty.minimumLimit = tuplePropertyJson.getLong(TUPLE_LIMIT);
		    }
		    
			JSONObject tupleLimitCriteria = tuplePropertyJson.optJSONObject(TUPLE_CRITERIA);
			tupleProperty.rule =  tupleLimitCriteria != null ? RuleParser.getRule(tupleLimitCriteria) : null;
			// A negative minimum, such as -1 or [-1,5], discards the whole property. The maximum
			// is not checked.
			if(tupleProperty.getMinimumLimit() < 0) {
				tupleProperty = null;
			}
		}
		return tupleProperty;
	}
}
