/*
 * Lists the field types a definition can name and converts raw API input into the value kept for
 * each type. valueOf is the main entry: it turns null, JSON null or blank input into null, then
 * parses by type, unwrapping {"value": ...} objects for date-like and sequence values and
 * encrypting passwords. Static predicates group the types for callers, and isNull checks a
 * mandatory field's input for absence.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public enum FieldType {
	INT, LONG, FLOAT, DOUBLE, STRING, DATE, DATETIME, TIMEDIFF, CRITERIA, BOOLEAN, REFERED_FIELD, HTML, COLOR, FILE, ATTACHMENT, PASSWORD, SEQUENCE_NUMBER, MULTI_SELECT, UNKNOWN;

	/**
	 * Only these nine types are marked primitive.
	 */
	private static final Map<FieldType, Boolean> PRIMITIVES;

	static {
		Map<FieldType, Boolean> tempMap = new HashMap<FieldType, Boolean>();
		tempMap.put(INT, true);
		tempMap.put(FLOAT, true);
		tempMap.put(DOUBLE, true);
		tempMap.put(LONG, true);
		tempMap.put(BOOLEAN, true);
		tempMap.put(STRING, true);
		tempMap.put(COLOR, true);
		tempMap.put(PASSWORD, true);
		tempMap.put(HTML, true);
		PRIMITIVES = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * Reports a missing value only for a non-nullable field, either a null or absent value or one
	 * whose text is blank; for a nullable field it gives false.
	 */
	public boolean isNull(Field field, EntityBeanObject inputJSON) {
		if (!field.isNullable()) {
			if (inputJSON.isNull(field)) {
				return true;
			}
			Object obj = inputJSON.opt(field);
			if ("".equals(obj.toString().trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A DATE value becomes a java.util.Date when SDPMetaDataUtil reports a date column, and
	 * otherwise stays the parsed long.
	 */
	private Object getValueForDateObject(Field field, Object object) {
		Long value = getLongValueForDateTimeObject(object);
		if (SDPMetaDataUtil.isDateInDBColumn(field)) {
			return new Date(value);
		} else {
			return value;
		}
	}

	/**
	 * Accepts a number, numeric text, or an object such as {"value": 1500}, which gives 1500; an
	 * object without a value, or with a null one, gives null.
	 */
	private Long getLongValueForDateTimeObject(Object object) {
		if(object == null || object == JSONObject.NULL){
			return null;
		}
		if (object instanceof JSONObject) {
			JSONObject dt = (JSONObject) object;
			if (!dt.has("value") || dt.isNull("value")) {
				return null;
			}
			object = dt.get("value");
		}
		return Long.parseLong(object.toString());
	}



	/**
	 * Unlike the date-time form, an object without a usable value is parsed from its own text
	 * instead of giving null.
	 */
	private Long getLongValueForSequenceNumberObject(Object object) {
		if(object == null || object == JSONObject.NULL){
			return null;
		}
		if (object instanceof JSONObject) {
			JSONObject sn = (JSONObject) object;
			if (sn.has("value") && ! sn.isNull("value")) {
				object = sn.get("value");
			}
		}
		return Long.parseLong(object.toString());
	}


	public String getTypeAsStr() {
		return name().toLowerCase();
	}

	public Object valueOf(Field field, Object object) throws Exception {
		// Blank text counts as no value for every type, strings included.
		if (object == null || object == JSONObject.NULL || object.toString().trim().equals("")) {
			return null;
		}
		switch (this) {
		case UNKNOWN:
			return object;
		case CRITERIA:
			// JSON input is kept as its text; a digits-only string becomes a Long, so "42" gives
			// 42L, and any other text must parse as a JSON object and is returned re-serialised.
			if (object instanceof JSONObject || object instanceof JSONArray) {
				return object.toString();
			} else if (object != null) {
				// int value
				String objstr = object.toString();
				if (StringUtils.isNumeric(objstr)) {
					return Long.parseLong(objstr);
				} else {
					return new JSONObject(objstr).toString();
				}
			}
		case DATE:
			return getValueForDateObject(field, object);
		case INT:
			return Integer.parseInt(object.toString());
		// LONG shares the date-time parsing, so it also accepts {"value": n}.
		case LONG:
		case DATETIME:
			return getLongValueForDateTimeObject(object);
		case TIMEDIFF:
		    // An hours-and-minutes object becomes milliseconds, with a missing part taken as zero:
		    // {"hours": 2, "minutes": 30} gives (2*60+30)*60*1000 = 9000000. Other input is parsed
		    // as a millisecond count.
		    if(object instanceof JSONObject){
				JSONObject dt = (JSONObject) object;
				String hrstr = String.valueOf(dt.opt("hours"));
				String minstr = String.valueOf(dt.opt("minutes"));
				long hrs = 0,mins = 0;
				if(!(hrstr.equals("null") || hrstr.isEmpty())){
					hrs = Long.parseLong(hrstr);
				}
				if (!(minstr.equals("null") || minstr.isEmpty())) {
					mins = Long.parseLong(minstr);
				}
				return (hrs*60 + mins)*60*1000;
			}else {
				return Long.parseLong(object.toString());
			}
		case DOUBLE:
			return Double.parseDouble(object.toString());
		case FLOAT:
			return Float.parseFloat(object.toString());
		case REFERED_FIELD:
			return object;
		case BOOLEAN:
			// Boolean.valueOf gives true only for the text "true", in any case; any other text
			// gives false.
			return Boolean.valueOf(object.toString());
		case PASSWORD:
			// The value returned is the result of the API implementation's encrypt call, not the
			// input text.
			return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(object.toString());
		case FILE:
			// A file object yields only its file_id, null when that key is absent.
			if (object instanceof JSONObject) {
				Object fileid = ((JSONObject) object).opt("file_id");
				return fileid;
			}
			else {
				return object;
			}
		case ATTACHMENT:
			return object;
	    case SEQUENCE_NUMBER:
			return getLongValueForSequenceNumberObject(object);
    	case MULTI_SELECT: {
			// The input text must parse as a JSON array; an empty array becomes null.
			JSONArray array = new JSONArray(object.toString());
		    return array.length() == 0? null : array;
		}
		default:
			// STRING, HTML and COLOR reach this branch and come back as trimmed text.
			return object.toString().trim();
		}
	}

	public static boolean isPrimitive(FieldType type) {
		return PRIMITIVES.get(type);
	}

	public static boolean isDate(FieldType type) {
		return type.equals(DATE) || type.equals(DATETIME);
	}

	public static boolean isReference(FieldType type) {
		return type.equals(REFERED_FIELD);
	}

	public static boolean isObject(FieldType type) {
		return type.equals(CRITERIA) || type.equals(REFERED_FIELD) || type.equals(DATE) || type.equals(DATETIME) || type.equals(TIMEDIFF);
	}
}
