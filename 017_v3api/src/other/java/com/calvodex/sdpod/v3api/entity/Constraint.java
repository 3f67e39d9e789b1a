/*
 * Holds one validation constraint on an entity field: its kind, its value converted to that kind's
 * Java type, and, for max_count, a delimiter and optional token lengths. It can be built from a
 * configuration key and value, or from a JSON object that names the constraint by enum name.
 * getConstaintValueToSend turns it back into a plain value. The nested FieldConstraint enum fixes
 * each kind's key, value type and whether its value is a JSON array, and getTransformedValue
 * relies on those.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constraint {
	
	private FieldConstraint fieldConstraint;
	private Object value;
	private String delimiter;
	private JSONArray tokenLength;
	
	public Constraint(String name, Object value) {
	
		// fieldConstraint must be assigned before setValue, because the conversion reads its type
		// and array flag. The name is matched against the key strings, e.g. "max-len" gives
		// MAX_LENGTH, and an unknown key throws IllegalArgumentException.
		fieldConstraint	=	FieldConstraint.getFieldConstraintFromStr(name);
		if(fieldConstraint == FieldConstraint.MAX_COUNT) {
			// For max_count the value must be a JSON object: "count" and "delimiter" are required
			// (get and getString throw if they are absent), and "token_length" is optional.
			final JSONObject maxCount	=	(JSONObject)value;
			setValue(maxCount.get("count"));
			delimiter	=	maxCount.getString("delimiter");
			tokenLength	=	maxCount.optJSONArray("token_length");
		}
		else {
			setValue(value);
		}
	}
	
	/**
	 * Create entity specific constraint
	 * @param constraintJson
	 */
	public Constraint(final JSONObject constraintJson) {
		
		// Here the name is the enum name in any case: "max_length" gives MAX_LENGTH, while the key
		// form "max-len" would not match.
		fieldConstraint	=	FieldConstraint.getFieldConstraint(constraintJson.getString("constraint_name"));
		// A missing constraint_value gives null, which non-array kinds keep as null.
		setValue(constraintJson.opt("constraint_value"));
		if(fieldConstraint == FieldConstraint.MAX_COUNT) {
			delimiter	=	constraintJson.getString("delimiter");
			tokenLength	=	constraintJson.optJSONArray("token_length");
		}
	}
	
	/**
	 * @return the constraint
	 */
	public FieldConstraint getFieldConstraint() {
		return fieldConstraint;
	}

	/**
	 * @param fieldConstraint the constraint to set
	 */
	public void setFieldConstraint(FieldConstraint fieldConstraint) {
		this.fieldConstraint = fieldConstraint;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	private void setValue(Object value) {
	    
		this.value = getTransformedValue(value);
	}
	
	/**
     * @return the delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }
    
    /**
     * @param delimiter the delimiter to set
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    
    /**
     * @return the tokenLength
     */
    public JSONArray getTokenLength() {
        return tokenLength;
    }
    
    /**
     * @param tokenLength the tokenLength to set
     */
    public void setTokenLength(JSONArray tokenLength) {
        this.tokenLength = tokenLength;
    }

    private Object getTransformedValue(final Object value) {
		
		Object obj;

		if(fieldConstraint.isArray()) {
		    // An array kind keeps a JSONArray as it is; otherwise the value's text is parsed, e.g.
		    // the string "[1,2]" for DIGITS becomes a two-element JSONArray.
		    obj = value instanceof JSONArray ? value : new JSONArray(value.toString());
		}
		else {
		    obj = transformValue(fieldConstraint.getType(), value);
		}
		
		return obj;
	}
	
	private Object transformValue(final String type, final Object obj) {
		
		if(obj == null) {
			return null;
		}
		
		Object returnObj= obj;

		final String value	=	returnObj.toString();

		// Each check converts only when the value is not already of the target class, so repeated
		// conversion is harmless. Example: MAX_LENGTH with the string "255" becomes Integer 255,
		// while "abc" throws NumberFormatException.
		if("double".equals(type) && !(returnObj instanceof Double)) {
			returnObj= Double.parseDouble(value);
		}
		
		if("boolean".equals(type) && !(returnObj instanceof Boolean)) {
			// Boolean.parseBoolean returns true only for "true", ignoring case; any other text
			// gives false and never throws.
			returnObj= Boolean.parseBoolean(value);
		}
		
		if("int".equals(type) && !(returnObj instanceof Integer)) {
			returnObj= Integer.parseInt(value);
		}
		
		if("long".equals(type) && !(returnObj instanceof Long)) {
			returnObj= Long.parseLong(value);
		}
		
		// The "string" type has no branch here, so values of string kinds pass through unchanged.
		if("pattern".equals(type) && !(returnObj instanceof Pattern)) {
			returnObj= Pattern.compile(value);
		}
			
		return returnObj;
	}
	
	/**
	 * Other kinds return the converted value, so REGEX returns a Pattern object. MAX_COUNT is
	 * rebuilt into the same count/delimiter/token_length shape the first constructor reads.
	 */
	public Object getConstaintValueToSend() {
		
		Object value	=	getValue();
		
		if(fieldConstraint == FieldConstraint.MAX_COUNT) {
			final JSONObject constraintValue = new JSONObject();
			constraintValue.put("count", value);
			constraintValue.put("delimiter", delimiter);
			// org.json's put removes a key whose value is null, so token_length is left out when
			// none was configured.
			constraintValue.put("token_length", tokenLength);
			value=	constraintValue;
		}
		
		return value;
	}
	
	/**
	 * Each constant carries the key used in configuration, the value type that transformValue
	 * understands, and whether the value is a JSON array.
	 */
	public static enum FieldConstraint {
		
		MIN_LENGTH	("min-len", "int", false),
		MAX_LENGTH	("max-len", "int", false),
		REGEX		("regex", "pattern", false),
		MAX_COUNT	("max_count", "int", false),
    	ALLOWED_DAYS("allowed_days", "string", true),
		DIGITS		("digits", "int", true),
		DECIMAL		("decimal", "int", false),
		NUM_RANGE	("num_range", "string", false),
		MODIFIABLE	("modifiable", "boolean", false),
		PREFIX		("prefix", "string", false),
		SUFFIX		("suffix", "string", false),
		STARTING_NUM("starting_num", "long", false);
		
		private FieldConstraint(final String constraintStr, final String type, final boolean isArrayType) {
			
			this.constraintStr 	= 	constraintStr;
			this.type			= 	type;
			this.isArray		= 	isArrayType;
		}

		private final String	constraintStr;
		private final String	type;
		private final boolean	isArray;
		
		public String getType() {return type;}
		
		public boolean isArray() {return isArray;}
		
		public String getConstraintStr() {return constraintStr;}
		
		/**
		 * This is the lower-cased enum name, e.g. "min_length", and it differs from the
		 * configuration key "min-len".
		 */
		public String getName() {return name().toLowerCase();}

        public static FieldConstraint getFieldConstraint(final String name) {
            // valueOf throws IllegalArgumentException for an unknown name, and name must not be
            // null.
            return FieldConstraint.valueOf(name.toUpperCase());
        }
        
		/**
		 * The match is exact and case-sensitive, and the loop returns the first constant whose key
		 * equals constraintName.
		 */
		public static FieldConstraint getFieldConstraintFromStr(final String constraintName) {
		    
			for( final FieldConstraint constraint : FieldConstraint.values()) {
				if(constraint.getConstraintStr().equals(constraintName)) {
					return constraint;
				}
			}
			throw new IllegalArgumentException("No Enum const for constraint name : "+constraintName);
		}
	}
}
