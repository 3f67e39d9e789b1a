/*
 * Each constant sets how a field value of its type is turned into its stored form
 * (getValueToStore) and its display form (getValueToDisplay). The enum body supplies defaults that
 * the constants override. valueOf maps null, JSONObject.NULL and blank input to null before any
 * conversion runs. convertToBytes and getObjectFromBytes dispatch on the field's own type.
 * serialize writes the stored value's string form as bytes, and deserialize reads bytes back
 * through the display conversion; BOOLEAN and REFERED_FIELD change that byte path. Date formats,
 * display strings, file objects, messages and encryption come from the implementation that
 * ApiInterfaceUtil.getApiInterfaceImpl() returns. Static helpers sort types into primitive, date,
 * reference and object groups.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint.FieldConstraint;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public enum FieldType {
    INT {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// Parses the value's string form, so "12" becomes 12. This skips the default trimming,
    		// constraints and encryption, and a non-numeric string throws NumberFormatException.
    		return Integer.parseInt(value.toString());
    	}
        
    },LONG {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		return Long.parseLong(value.toString());
    	}
                
    },FLOAT {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		return Float.parseFloat(value.toString());
    	}
        
    },DOUBLE {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// The default getValueToDisplay sends every Double to DOUBLE's display method, so this
    		// override decides how any Double value is shown.
    		return Double.parseDouble(value.toString());
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			return ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
    	}
        
    },STRING {
    	
    },DATE {
    	
    	@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		
    		// getValueFromObject unwraps a {"value": ...} object, and an absent or null value
    		// stores null.
    		Object origVal = getValueFromObject(value);
    		if(origVal == null) {
    			return null;
    		}
    		
    		return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			// A missing display string becomes JSONObject.NULL so the JSON output holds an
			// explicit null; otherwise the result pairs the raw value with its display string.
			if(displayValue == null) {
				return JSONObject.NULL;
			}
			return getResultObject(value, displayValue);
    	}
        
    },DATETIME {
    	
    	@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		
    		// Same conversion as DATE: the value is unwrapped, then formatted for storage by the
    		// interface implementation.
    		Object origVal = getValueFromObject(value);
    		if(origVal == null) {
    			return null;
    		}
    		
    		return ApiInterfaceUtil.getApiInterfaceImpl().getDateTimeValueToStore(field, origVal);
    	}
        		
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			if(displayValue == null) {
				return JSONObject.NULL;
			}
    		return getResultObject(value, displayValue);
    	}
        
    },TIMEDIFF {
    	
    	@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		
    		if(value instanceof JSONObject) {

    			long hrs = 0;
    			long mins = 0;
    			
    			JSONObject dt = (JSONObject)value;
    			String hrstr = String.valueOf(dt.opt("hours"));
    			String minstr = String.valueOf(dt.opt("minutes"));
    			String valueInMillis = String.valueOf(dt.opt("value"));
    			// opt returns null for a missing key, and String.valueOf turns that into "null",
    			// hence these checks. A "value" of milliseconds takes precedence over hours and
    			// minutes.
    			if(!"null".equals(valueInMillis) && !valueInMillis.isEmpty()) {
    				return Long.parseLong(valueInMillis);
    			}
    			if(!hrstr.equals("null") && !hrstr.isEmpty())
    				hrs = Long.parseLong(hrstr);
    			if(!minstr.equals("null") && !minstr.isEmpty())
    				mins = Long.parseLong(minstr);
    			// Converts hours and minutes to milliseconds: {"hours":2,"minutes":30} gives
    			// ((2*60)+30)*60*1000 = 9000000.
    			return (((hrs*60)+mins)*60)*1000;
    		}
    		else {
    			return Long.parseLong(value.toString());
    		}

    	}
        		
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			
			String timeStr = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			// Expects the display string to be hours then minutes separated by ':'. Both parts go
			// out as strings, next to the raw value.
			String[] timeArr = timeStr.split(":");
			JSONObject obj = new JSONObject();
			obj.put("hours", timeArr[0]);
			obj.put("minutes", timeArr[1]);
			obj.put("value", String.valueOf(value));
			return obj;	
    	}
        
    },CRITERIA {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// JSON input is kept as its text. A digit-only string is stored as a Long, so "42"
    		// becomes 42L. Any other text is parsed as an object when its first non-blank
    		// character is '{' and as an array otherwise, so malformed JSON throws here.
    		if((value instanceof JSONObject) || (value instanceof JSONArray)) {
    			return value.toString();
    		}
    		else if(value != null) {
    		    String objstr=value.toString();
    			if(StringUtils.isNumeric(objstr)) {
    				return  Long.parseLong(objstr);
    			} else {
    				return objstr.trim().charAt(0) == '{' ? new JSONObject(objstr).toString() : new JSONArray(objstr).toString();	
    			}
    			
    		}
    		else {
    			return null;
    		}
    	}

        @Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
        	String json = value.toString();
        	// Parses the stored text back into a JSONObject or JSONArray, using the same
        	// first-character rule as storage.
        	return json.trim().charAt(0) == '{' ? new JSONObject(json) : new JSONArray(json);
    	}
        
    },BOOLEAN {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// Null, JSONObject.NULL and blank input store false. Boolean.valueOf is true only for
    		// "true" in any case, so "yes" stores false.
    		if(value == null || value == JSONObject.NULL || value.toString().trim().equals("")) {
    			return false;
    		}
    		return Boolean.valueOf(value.toString());
    	}
        
    	@Override
    	protected Object deserialize(byte[] data, Field field) throws Exception {
    		// The bytes are read through the store conversion, so a deserialized BOOLEAN comes
    		// back as a Boolean rather than as a display value.
    		return BOOLEAN.getValueToStore(new String(data), null);
    	}
    },REFERED_FIELD {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		return value;
    	}
        
    	@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			Entity refEntity = field.getRefEntity();
			
			// A list of ids becomes an array: partial data of the referenced entity, or a temp
			// object for each id when the field is internal. An empty list falls through to
			// JSONObject.NULL.
			if(value instanceof List) {
				List<Long> ids = (List<Long>) value;
				if(ids.size() > 0) {
    				Long[] idArray = ids.toArray(new Long[ids.size()]);
					if(!field.isInternal()) {
		    			return APIFrameworkUtil.getRefEntityPartialData(refEntity, idArray);
		    		}
		    		else {
		    			JSONArray toRet = new JSONArray();
		    			for(Long id : ids) {
		    				toRet.put(EntityBeanUtil.getTempObject(refEntity, id));
		    			}
		    			return toRet;
		    		}
				}
			}
			else {
			
				// A single id is read from the trimmed string form, so " 15 " gives 15. Ids of
				// zero or less give JSONObject.NULL.
				Long refEntityId = Long.valueOf(value.toString().trim());		

	    		if(refEntityId > 0) {
	        		if(!field.isInternal()) {
	        			JSONObject refEntityJSON = APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
	        			return refEntityJSON;
	        		}
	        		else {
	        			return EntityBeanUtil.getTempObject(refEntity, refEntityId);
	        		}
	    		}
			}
			return JSONObject.NULL;
    	}
        
        protected byte[] serialize(Object value, Field field) throws Exception {
        	// Writes the value as the protobuf form of an EntityBeanObject; the cast requires the
        	// value to be one.
        	return EntityBeanObject.getEntityBeanObjectProto((EntityBeanObject) value).toByteString().toByteArray();
        }

		@Override
		protected Object deserialize(byte[] data, Field field) throws Exception {
			// Rebuilds the EntityBeanObject from its protobuf bytes, mirroring serialize.
			return EntityBeanObject.getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.parseFrom(data));
		}
        
    },HTML,
    /**
     * HTML and COLOR keep every default: a trimmed string, the LOWER_CASE and TRIM constraints,
     * and encryption for encrypted fields.
     */
    COLOR,
    FILE {
    	
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		
    		// A JSON object is stored as its "file_id" entry, which is null when that key is
    		// missing; any other value is stored as given.
    		if(value instanceof JSONObject) {
    			Object fileid = ((JSONObject)value).opt("file_id");
        		return fileid;
    		}
    		else {
    			return value;
    		}
    		
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			FileObject fileObj = ApiInterfaceUtil.getApiInterfaceImpl().getFileObject(field, value);
			// When the implementation returns no file object, the raw value is shown unchanged.
			if(fileObj == null) {
				return value;
			}
			return fileObj.getAsJson();
    	}
        
    	
    },ATTACHMENT {
    	
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		return value;
    	}
        
    },PASSWORD {
    	
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// Always encrypted, whether or not the field is marked encrypted; display goes through
    		// the implementation instead of the default decryption.
    		return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(value.toString(), field);
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
    		return ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
    	}
    	
        
    },SEQUENCE_NUMBER {
    	
    	@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		
    		// On dynamic fields, a string with the isUVHPattern prefix is stored as given. Any
    		// other value is unwrapped and parsed as a Long, or stored as null.
    		if(field.isDynamicField && isUVHPattern(value)) {
    			return value;
    		}
    		
    		Object origVal = getValueFromObject(value);
    		if(origVal != null) {
    			return Long.parseLong(origVal.toString());
    		}
    		return null;
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			String displayValue = ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, value);
			
			if(displayValue == null) {
				return JSONObject.NULL;
			}
			
			Map<String, Object> constraintValueMap = field.getConstraintValues(FieldConstraint.PREFIX.getConstraintStr(), FieldConstraint.SUFFIX.getConstraintStr());
			Object prefix = constraintValueMap.get(FieldConstraint.PREFIX.getConstraintStr());
			String prefixValue = (prefix == null || prefix == JSONObject.NULL) ? "" : prefix.toString();
			Object suffix = constraintValueMap.get(FieldConstraint.SUFFIX.getConstraintStr());
			String suffixValue = (suffix == null || suffix == JSONObject.NULL) ? "" : suffix.toString();
			
			// Wraps the display value in the field's PREFIX and SUFFIX constraints, with a missing
			// one read as empty: prefix "REQ-" and display "15" give "REQ-15".
			displayValue = prefixValue + displayValue + suffixValue;
    		
    		return getResultObject(value, displayValue);
    	}
    },MULTI_SELECT {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		
			// Parses the value's text as a JSON array and, for encrypted fields, encrypts each
			// element in place. An empty array stores null.
			JSONArray array = new JSONArray(value.toString());
			
			if(field.isEncrypted()) {
				for(int i=0;i<array.length();i++) {
					String valStr = array.optString(i);
					array.put(i, ApiInterfaceUtil.getApiInterfaceImpl().encrypt(valStr, field));
				}
			}
			
    		return array.length() == 0 ? null : array;
			
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			JSONArray array = new JSONArray(value.toString());
			
			if(field.isEncrypted()) {
				for(int i=0;i<array.length();i++) {
					String valStr = array.optString(i);
					// Decrypts each element in place, mirroring the encryption done at store time.
					array.put(i, ApiInterfaceUtil.getApiInterfaceImpl().decrypt(valStr, field));
				}
			}
			
    		return array;
    	}

		@Override
		protected Object getValueForHistoryOrMail(Object value, Field field) throws Exception {
			JSONArray valArr = new JSONArray();
			// Accepts a JSON string or an array; any other type yields an empty result. ["a","b"]
			// joins to "a,b", and decryption is applied to the joined string, not to each element.
			if(value instanceof String) {
				valArr = new JSONArray(value.toString());
			}
			else if(value instanceof JSONArray) {
				valArr = (JSONArray) value;
			}
			
			StringBuilder valStr = new StringBuilder();
			for(int i=0;i<valArr.length();i++) {
				if(i>0) {
					valStr.append(",");
				}
				valStr.append(valArr.optString(i));
			}
			
			if(field.isEncrypted()) {
				return ApiInterfaceUtil.getApiInterfaceImpl().decrypt(valStr.toString(), field);
			} else {
				return valStr.toString();
			}
		}
    	
    },UNKNOWN {
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// Kept as given, without trimming, constraints or encryption.
    		return value;
    	}
    },SUB_FORM {
		// A sub form field's value is the rows of the sub form's entity (its refEntity); they are
		// kept as given, as an UNKNOWN field's value is, and stored through that entity.
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		return value;
    	}
    },JSONOBJECT {
    	
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// Stored as text; display re-parses it unless it is already a JSONObject.
    		return value.toString();
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			if(value instanceof JSONObject) {
				return value;
			}
			return new JSONObject(value.toString());
    	}
    },JSONARRAY {
    	
		@Override
    	protected Object getValueToStore(Object value, Field field) throws Exception {
    		// Stored as text; display re-parses it unless it is already a JSONArray.
    		return value.toString();
    	}
        
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
			if(value instanceof JSONArray) {
				return value;
			}
			return new JSONArray(value.toString());
    	}
    },I18N_STRING {
		
		@Override
    	public Object getValueToDisplay(Object value, Field field) throws Exception {
    		// The stored string is a message key; display shows the message the implementation
    		// resolves for it. Storing uses the default conversion.
    		return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(value.toString());
    	}
    },IMAGE,
    /** A value that a record keeps in memory only, with no column. */
    MEMORY;

    /**
     * The types isPrimitive reports as primitive; any type missing from this map is treated as not
     * primitive.
     */
    private static final Map<FieldType, Boolean> PRIMITIVES;

    static {
    	Map<FieldType, Boolean> tempMap = new HashMap<>();
    	tempMap.put(INT, Boolean.TRUE);
    	tempMap.put(FLOAT, Boolean.TRUE);
    	tempMap.put(DOUBLE, Boolean.TRUE);
    	tempMap.put(LONG, Boolean.TRUE);
    	tempMap.put(BOOLEAN, Boolean.TRUE);
    	tempMap.put(STRING, Boolean.TRUE);
    	tempMap.put(COLOR, Boolean.TRUE);
    	tempMap.put(PASSWORD, Boolean.TRUE);
    	tempMap.put(HTML, Boolean.TRUE);
    	PRIMITIVES = Collections.unmodifiableMap(tempMap);
    }
    
    public boolean isNull(Field field, EntityBeanObject inputJSON) {
    	// Only a non-nullable field can count as null: the bean marks it null, or its string form
    	// is blank. Nullable fields always return false.
    	if(!field.isNullable()) {
    		if(inputJSON.isNull(field)) {
    			return true;
    		}
    		
    		Object obj = inputJSON.opt(field);
    		if("".equals(obj.toString().trim())) {
    			return true;
    		}
    	}
    	return false;
    }
    
    protected Object getValueFromObject(Object object) {
		
		// Null, JSONObject.NULL, or a JSON object with no usable "value" gives null; a JSON object
		// otherwise yields its "value", and any other object is returned as is.
		if(object == null || object == JSONObject.NULL) {
			return null;
		}
		
		if(object instanceof JSONObject) {
			JSONObject jsonObj = (JSONObject) object;
			//eg: consistency history, time every month
			if(!jsonObj.has("value") || jsonObj.isNull("value")) {
				return null;
			}
			return jsonObj.get("value");
		}
		else {
			return object;
		}
    }
    
    public String getTypeAsStr() {
    	// SEQUENCE_NUMBER gives "sequence_number".
    	return this.name().toLowerCase();
    }
    
    protected Object getValueToStore(Object value, Field field) throws Exception {
    	// Trims first, then applies LOWER_CASE, then encrypts, so "  Abc " with LOWER_CASE is
    	// stored as "abc", encrypted when the field is encrypted.
    	String val = value.toString().trim();
    	
    	Map<String, Constraint> constraints = field.getConstraints();
    	if(constraints != null) {
	    	if(constraints.containsKey(FieldConstraint.LOWER_CASE.getName())) {
	    		val = val.toLowerCase();
	    	}
	    	if(constraints.containsKey(FieldConstraint.TRIM.getName())) {
	    		val = val.trim();
	    	}
    	}
    	
    	if(field.isEncrypted()) {
    		val = ApiInterfaceUtil.getApiInterfaceImpl().encrypt(val, field);
    	}
    	
    	return val;
    }
    
    public Object getValueToDisplay(Object value, Field field) throws Exception {
    	// Note: The datatype of Field is used to decide how the value is displayed to user
    	// However from DB the value will be available in byte format, On deserialization even though the value might be Java primitive object the type used to serialize it has to be used.
    	
    	if(value instanceof Date) { //storing DATE and DATETIME entity
    		Date date = (Date) value;
        	return String.valueOf(date.getTime());	
        }
        else if(value instanceof Long) { // When type of the serialized object is primitive it must deserialized using the same primitive (putting vs getting data type must be same)
        	return String.valueOf(value);	
        }
        else if(value instanceof Double) { // Where display type differs from putting data type, check is required to ensure consistency while deserialization
        	return FieldType.DOUBLE.getValueToDisplay(value, field);	
        }
        
    	// The Date, Long and Double branches return before this point, so those values are never
    	// decrypted. A failed decryption returns the value unchanged.
    	if(field.isEncrypted()) {
    		try {
				return ApiInterfaceUtil.getApiInterfaceImpl().decrypt(value.toString(), field);
			} catch (Exception e) {
				return value;
			}
    	}
    	
    	return value;
    }
    
    public Object getTextFormattedValueForHistoryOrMail(Object value, Field field) throws Exception {
    	// Null, JSONObject.NULL and blank values come back unchanged, so overrides of
    	// getValueForHistoryOrMail never receive them.
    	if(value == null || value == JSONObject.NULL || value.toString().trim().equals("")) {
    		return value;
    	}
    	
    	return getValueForHistoryOrMail(value, field);
    }
    
    protected Object getValueForHistoryOrMail(Object value, Field field) throws Exception {
    	return value;
    }
    
    protected JSONObject getResultObject(Object value, String displayVal) {
		JSONObject obj = new JSONObject();
		// The raw value is written through String.valueOf, so a null value becomes the string
		// "null".
		obj.put("value", String.valueOf(value));
		obj.put("display_value", displayVal);
		return obj;
    }
	
    public Object valueOf(Field field, Object object) throws Exception {
		// Null, JSONObject.NULL and blank input never reach a constant's store conversion.
		if(object == null || object == JSONObject.NULL || object.toString().trim().equals("")) {
			return null;
		}
		
		return getValueToStore(object, field);
	}

    public static boolean isPrimitive(FieldType type) {
    	// The containsKey check makes types absent from PRIMITIVES return false.
    	return PRIMITIVES.containsKey(type) && PRIMITIVES.get(type);
    }

    public static boolean isDate(FieldType type) {
    	return type.equals(DATE) || type.equals(DATETIME);
    }

    public static boolean isReference(FieldType type) {
    	return type.equals(REFERED_FIELD);
    }
    
    public static boolean isObject(FieldType type) {
    	// The types whose values are handled as objects: CRITERIA, REFERED_FIELD, DATE, DATETIME,
    	// TIMEDIFF and SEQUENCE_NUMBER.
    	return type.equals(CRITERIA) || type.equals(REFERED_FIELD) || type.equals(DATE) || type.equals(DATETIME) || type.equals(TIMEDIFF) || type.equals(SEQUENCE_NUMBER);
    }
    
    private static boolean isUVHPattern(Object value) {
    	// True only for a String that starts with this prefix.
    	return value != null && value instanceof String && value.toString().startsWith("UVH@");
    } 
    
    protected byte[] serialize(Object value, Field field) throws Exception {
    	// The store conversion runs on the raw value, not through valueOf, and its string form is
    	// encoded with the platform default charset.
    	return getValueToStore(value, field).toString().getBytes();
    }
    
    protected Object deserialize(byte[] data, Field field) throws Exception {
    	// The bytes are decoded with the platform default charset and run through the display
    	// conversion, so the result is in display form.
    	return getValueToDisplay(new String(data), field);
    }
    
    public static byte[] convertToBytes(Field field, Object data) throws Exception {
    	// Dispatches on the field's own type, so the field decides the conversion whatever the
    	// Java type of the data.
    	return field.getFieldType().serialize(data, field);
	}
	
	public static Object getObjectFromBytes(Field field, byte[] data) throws Exception {
	    return field.getFieldType().deserialize(data, field);
	}
}
