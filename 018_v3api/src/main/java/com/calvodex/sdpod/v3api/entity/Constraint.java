/*
 * Holds one field constraint parsed from metadata and checks field values against it. Either
 * constructor resolves a FieldConstraint first, then setValue converts the raw value to that
 * constant's declared type (Integer, Boolean, Pattern or JSONArray), so each constant's check can
 * cast it directly. Callers run FieldConstraint.validate with a Field plus the original and
 * formatted value. It spreads collection or atomic values into elements and hands each original
 * and formatted pair to the constant's validateConstraint, which throws SDPAPIException with code
 * 4001. The static helpers at the end serve the length, range, name and array steps of those
 * checks.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Constraint
{

	/**
	 * Must be set before any value is stored, because setValue reads its type and array flag.
	 */
	private FieldConstraint fieldConstraint;

	/**
	 * Already converted to the constraint's type: Integer for int kinds, Boolean, Pattern for
	 * regex, JSONArray for array kinds, and the raw object for string kinds.
	 */
	private Object value;

	/**
	 * Delimiter and token lengths are filled only for MAX_COUNT. tokenLength is a two-element
	 * [min, max] array read by checkLength and may be null.
	 */
	private String delimiter;
	private JSONArray tokenLength;
	/**
	 * When true, validate checks each element of the value as a list, even if the field is not a
	 * collection.
	 */
	private boolean atomic;

	public Constraint(String name, Object value)
	{
		// Lookup here is by the constraint string, such as "min-len" or "max_count", not by enum
		// name. An unknown string throws IllegalArgumentException.
		fieldConstraint = FieldConstraint.getFieldConstraintFromStr(name);
		// For MAX_COUNT the value is an object, and only its count becomes the value:
		// {"count":3,"delimiter":","} gives value 3 and delimiter ",". A missing delimiter makes
		// getString throw JSONException.
		if (fieldConstraint == FieldConstraint.MAX_COUNT)
		{
			JSONObject maxCount = (JSONObject) value;
			setValue(maxCount.get("count"));
			this.delimiter = maxCount.getString("delimiter");
			this.tokenLength = maxCount.optJSONArray("token_length");
		}
		else
		{
			setValue(value);
		}
	}

	public Constraint(JSONObject props)
	{
		// Here the name is the enum name in any case, so "min_length" gives MIN_LENGTH, the
		// reverse of getName. valueOf throws on an unknown name.
		fieldConstraint = FieldConstraint.getFieldConstraint(props.getString("constraint_name"));
		setValue(props.opt("constraint_value"));
		// Either multi_valued or atomic set to true marks the constraint atomic. Absent keys read
		// as false.
		setAtomic(props.optBoolean("multi_valued") || props.optBoolean("atomic"));
		if (fieldConstraint == FieldConstraint.MAX_COUNT)
		{
			this.delimiter = props.getString("delimiter");
			this.tokenLength = props.optJSONArray("token_length");
		}
	}

	/**
	 * @return the fieldConstraint
	 */
	public FieldConstraint getFieldConstraint()
	{
		return fieldConstraint;
	}

	/**
	 * @param fieldConstraint the fieldConstraint to set
	 */
	public void setFieldConstraint(FieldConstraint fieldConstraint)
	{
		this.fieldConstraint = fieldConstraint;
	}

	/**
	 * @return the value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * @param value the value to set. Depending on the FieldConstraint, the
	 *              class of the value could be set accordingly.
	 */
	private void setValue(Object value)
	{
		// Conversion throws for text that does not parse, for example NumberFormatException for an
		// int kind or PatternSyntaxException for regex.
		this.value = getTransformedValue(value);
	}

	/**
	 * @return the delimiter
	 */
	public String getDelimiter()
	{
		return delimiter;
	}

	/**
	 * @param delimiter the delimiter to set
	 */
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	/**
	 * @return the tokenLength
	 */
	public JSONArray getTokenLength()
	{
		return tokenLength;
	}

	/**
	 * @param tokenLength the tokenLength to set
	 */
	public void setTokenLength(JSONArray tokenLength)
	{
		this.tokenLength = tokenLength;
	}

	public boolean isAtomic()
	{
		return atomic;
	}

	public void setAtomic(boolean atomic)
	{
		this.atomic = atomic;
	}

	private Object getTransformedValue(Object value)
	{
		// Note - This will not work with existing Objects like byte[]. Need to work on
		// this by either creating a new FieldConstraint Object extending Constraint or
		// getting the
		// metadata from Module Metadata itself
		Object obj;
		// Array kinds keep a JSONArray as is and otherwise parse the value's text as JSON, so the
		// text ["Monday"] becomes a one-element array.
		if (this.fieldConstraint.isArray())
		{
			obj = (value instanceof JSONArray) ? value : new JSONArray(value.toString());
		}
		else
		{
			obj = transformValue(this.fieldConstraint.getType(), value);
		}
		return obj;
	}

	private Object transformValue(String type, Object obj)
	{
		// Null stays null for scalar kinds, so a missing constraint_value leaves the value null.
		if (obj == null)
		{
			return null;
		}
		String value = obj.toString();
		// Types string and JSONArray match no case and are returned unchanged. An already typed
		// object skips parsing: "25" for int becomes Integer 25, while Integer 25 is kept.
		switch (type)
		{
			case "double":
				obj = (obj instanceof Double) ? obj : Double.parseDouble(value);
				break;

			case "boolean":
				obj = (obj instanceof Boolean) ? obj : Boolean.parseBoolean(value);
				break;

			case "int":
				obj = (obj instanceof Integer) ? obj : Integer.parseInt(value);
				break;

			case "long":
				obj = (obj instanceof Long) ? obj : Long.parseLong(value);
				break;

			case "pattern":
				obj = (obj instanceof Pattern) ? obj : Pattern.compile(value);
				break;
		}
		return obj;
	}

	/**
	 * Rebuilds the MAX_COUNT object with count, delimiter and token_length, the shape the
	 * name-based constructor reads. Every other constraint returns its converted value, for
	 * example a Pattern for regex.
	 */
	public Object getConstaintValueToSend()
	{
		Object value = getValue();
		if (fieldConstraint == FieldConstraint.MAX_COUNT)
		{
			JSONObject constraintValue = new JSONObject();
			constraintValue.put("count", value);
			constraintValue.put("delimiter", delimiter);
			constraintValue.put("token_length", tokenLength);
			value = constraintValue;
		}
		return value;
	}

	public static enum FieldConstraint
	{

		MIN_LENGTH("min-len", "int", false, "sdp.api.error.constraint.min_length")
		{

			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				Object constraintValue = constraint.getValue();
				int minLength = (int) constraintValue;
				// Length is measured on the formatted value's text after trim, so "  ab " has
				// length 2 and fails a minimum of 3.
				String valueInStr = formattedValue.toString().trim();
				if (valueInStr.length() < minLength)
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName, minLength }, 4001, fieldName);
				}
			}
		},
		MAX_LENGTH("max-len", "int", false, "sdp.api.error.constraint.max_length")
		{

			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				Object constraintValue = constraint.getValue();
				int maxLength = (int) constraintValue;
				String valueInStr = formattedValue.toString().trim();
				if (valueInStr.length() > maxLength)
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName, maxLength }, 4001, fieldName);
				}
			}
		},
		FIXED_LENGTH("fixed-len", "int", false, "sdp.api.error.constraint.fixed_length")
		{

			@Override
			public void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				Object constraintValue = constraint.getValue();
				int fixedLength = (int) constraintValue;
				// Fails in both directions: with 5, both "abcd" and "abcdef" throw.
				String valueInStr = formattedValue.toString().trim();
				if (valueInStr.length() != fixedLength)
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName, fixedLength }, 4001, fieldName);
				}
			}
		},
		ONLY_NUM("only-num", "boolean", false, "sdp.api.error.constraint.only_numeric")
		{

			@Override
			public void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				Object constraintValue = constraint.getValue();
				boolean onlyNumeric = (boolean) constraintValue;
				String valueInStr = formattedValue.toString().trim();
				// A false value turns the check off. NumberUtils.isNumber accepts Java number
				// forms, so "12", "-3.5" and "0x1F" pass while "12a" fails.
				if (onlyNumeric && !NumberUtils.isNumber(valueInStr))
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName }, 4001, fieldName);
				}
			}
		},
		REGEX("regex", "pattern", false, "sdp.api.error.constraint.regex")
		{

			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				final Object constraintValue = constraint.getValue();
				Pattern pattern = (Pattern) constraintValue;
				// matches() needs the whole text to match, and the text is not trimmed here, so
				// surrounding spaces count against the pattern.
				final Matcher matcher = pattern.matcher(formattedValue.toString());
				if (!matcher.matches())
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName, constraintValue }, 4001, fieldName);
				}
			}
		},
		MAX_COUNT("max_count", "int", false, "sdp.api.error.constraint.max_count")
		{
			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				String delim = constraint.getDelimiter();
				// StringTokenizer treats each character of the delimiter as a separator and skips
				// empty tokens, so "a,,b" with "," counts 2. The count is checked first, then each
				// token's length against token_length.
				StringTokenizer tokenizer = new StringTokenizer(formattedValue.toString(), delim);
				int count = tokenizer.countTokens();
				final int maxCount = (int) constraint.getValue();
				if (count > maxCount)
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName, maxCount }, 4001, fieldName);
				}
				JSONArray tokenLength = constraint.getTokenLength();
				if (tokenLength != null)
				{
					// count was read before any nextToken call, so the loop consumes each token
					// exactly once.
					for (int i = 0; i < count; i++)
					{
						String token = tokenizer.nextToken();
						if (!checkLength(tokenLength, token))
						{
							throw new SDPAPIException(getI18nErrorKey(), new Object[]
							{ fieldName, tokenLength }, 4001,
								fieldName);
						}
					}
				}
			}
		},
		ALLOWED_DAYS("allowed_days", "string", true, "sdp.api.error.constraint.allowed_days")
		{
			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				final Object constraintValue = constraint.getValue();
				// formattedValue must be a boxed Long for this cast. The day text got with pattern
				// EEEE is compared, ignoring case, with each allowed entry, and the first match
				// returns.
				final String day = ApiInterfaceUtil.getApiInterfaceImpl().longdateToString((long) formattedValue,"EEEE");
				JSONArray allowedDays = (JSONArray) constraintValue;
				int size = allowedDays.length();
				for (int i = 0; i < size; i++)
				{
					String allowedDay = allowedDays.getString(i);
					if (day.equalsIgnoreCase(allowedDay))
					{
						return;
					}
				}
				throw new SDPAPIException(getI18nErrorKey(), new Object[]
				{ fieldName, allowedDays }, 4001, fieldName);
			}
		},
		DIGITS("digits", "int", true, "sdp.api.error.constraint.digits")
		{
			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				final Object constraintValue = constraint.getValue();
				JSONArray digits = (JSONArray) constraintValue;
				// The digit count comes from the original value, not the formatted one, and is
				// checked against [min, max]. A Double is written plainly first, so 1.0E7 is read
				// as "10000000", length 8.
				if (!checkLength(digits, originalValue))
				{
					throw new SDPAPIException(getI18nErrorKey(), new Object[]
					{ fieldName, digits }, 4001, fieldName);
				}
			}
		},
		DECIMAL("decimal", "int", false, "sdp.api.error.constraint.decimal")
		{
			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				final Object constraintValue = constraint.getValue();
				if (originalValue != null)
				{
					// The original is reparsed as BigDecimal and its text split at the point.
					// "12.345" with a limit of 2 gives "345" and throws, and "12.0" is skipped as
					// having no decimals. Trailing zeros count, so "1.50" has 2.
					originalValue = new BigDecimal(originalValue.toString());
					String[] splitter = originalValue.toString().split("\\.");
					int metaDecimalCount = (int) constraintValue;
					if (splitter.length == 2 && splitter[1].equals("0") == false)
					{
						int inputDecimalCount = splitter[1].length();
						if (inputDecimalCount > metaDecimalCount)
						{
							throw new SDPAPIException(getI18nErrorKey(), new Object[]
							{ fieldName, metaDecimalCount }, 4001,
								fieldName);
						}
					}
				}
			}
		},
		NUM_RANGE("num_range", "string", false, "sdp.api.error.constraint.num_range")
		{

			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				final Object constraintValue = constraint.getValue();
				// The value is "min:max" with either side optional. "10:50" checks both and ":50"
				// only the maximum. "10:" splits to ["10"] because split drops trailing empty
				// parts, so only the minimum is checked.
				String[] splitter = ((String) constraintValue).split("\\:");
				if ((splitter.length > 0) && splitter[0].equals("") == false)
				{
					if (!doMinimumValueCheck(formattedValue, splitter[0]))
					{
						throw new SDPAPIException(getI18nErrorKey(), new Object[]
						{ fieldName, splitter[0], splitter[1] }, 4001,
							fieldName);
					}
				}
				if ((splitter.length == 2) && splitter[1].equals("") == false)
				{
					if (!doMaximumValueCheck(formattedValue, splitter[1]))
					{
						throw new SDPAPIException(getI18nErrorKey(), new Object[]
						{ fieldName, splitter[0], splitter[1] }, 4001,
							fieldName);
					}
				}
			}
		},
		PICKLIST("picklist", "string", true, "sdp.api.errors.invalid_input")
		{
			@Override
			protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue,
				Object formattedValue) throws SDPAPIException
			{
				JSONArray array = (JSONArray) constraint.getValue();
				Set<String> values = new HashSet<>();
				for (int i = 0; i < array.length(); i++)
				{
					values.add(array.getJSONObject(i).getString("value"));
				}
				// Allowed entries are the "value" keys of the picklist objects. The original value
				// is matched with equals, so only a String can match.
				if (!values.contains(originalValue))
				{
					throw new SDPAPIException(4001, fieldName);
				}
			}
			
			// Picklist constraints are the only ones left out of metadata.
			@Override
			public boolean canIncludeInMetadata()
			{
				return false;
			}
		},
		/**
		 * Constants without a body, here and from NULLABLE on, inherit the empty
		 * validateConstraint, so validate never rejects a value for them.
		 */
		MAX_VALUES("max_values", "int", false, "sdp.api.error.constraint.max_values"),
		MODIFIABLE("modifiable", "boolean", false, "sdp.api.error.constraint.modifiable"),
		PREFIX("prefix", "string", false, "sdp.api.error.constraint.prefix"),
		SUFFIX("suffix", "string", false, "sdp.api.error.constraint.suffix"),
		STARTING_NUM("starting_num", "long", false, "sdp.api.error.constraint.starting_num"),
		LOWER_CASE("lower_case", "string", false, "sdp.api.error.constraint.lower_case"),
		TRIM("trim", "string", false, "sdp.api.error.constraint.trim"),
		UNIQUE_COLLECTION("unique_collection", "JSONArray", false, "sdp.api.error.constraint.unique_collection")
		{
			@Override
			public void validate(Field field, Constraint constraint, Object originalValue, Object formattedValue)
				throws SDPAPIException
			{
				// Overrides validate itself so the whole collection is seen at once. The check
				// runs only when the value reads "true" in any case and there are at least two
				// elements. A repeat among the originals or among the formatted items, as in
				// ["a","b","a"], throws naming the repeated original.
				JSONArray originalArr = transformToArray(originalValue), formattedArr = transformToArray(formattedValue);
				Object unique = constraint.getValue();
				if (Boolean.valueOf(unique.toString()) && originalArr.length() > 1)
				{
					// check only if unique is true
					Set<Object> origSet = new HashSet<>(), formattedSet = new HashSet<>();
					for (int i = 0; i < originalArr.length(); i++)
					{
						final Object item = originalArr.get(i), formattedItem = formattedArr.get(i);
						if (origSet.contains(item) || formattedSet.contains(formattedItem))
						{
							String fieldName = getFieldName(field);
							throw new SDPAPIException(getI18nErrorKey(), new Object[]
							{ fieldName, item }, 4001, fieldName);
						}
						origSet.add(item);
						formattedSet.add(formattedItem);
					}
				}
			}
		},
		UNIQUE("unique", "boolean", false, "sdp.api.error.constraint.unique")
		{
			@Override
			public boolean isConstraintPermitted(Field field)
			{
				FieldType fieldType = field.getFieldType();
                // Allowed on primitive types except HTML, and on referred fields. UNIQUE is the
                // only constant that narrows the default of permitting every field.
                return (FieldType.isPrimitive(fieldType) && FieldType.HTML != fieldType) || FieldType.REFERED_FIELD.equals(fieldType);
			}
		},
		NULLABLE("nullable", "boolean", false, "sdp.api.error.constraint.nullable"),
		INTERNAL("internal", "boolean", false, "sdp.api.error.constraint.internal"),
		READONLY("readonly", "boolean", false, "sdp.api.error.constraint.readonly"),
		EDITABLE("editable", "boolean", false, "sdp.api.error.constraint.editable");

		public String getType()
		{
			return type;
		}

		public boolean isArray()
		{
			return isArray;
		}

		private FieldConstraint(String name, String type, boolean isArray, String i18nErrorKey)
		{
			this.constraintStr = name;
			this.type = type;
			this.isArray = isArray;
			this.i18nErrorKey = i18nErrorKey;
		}

		public String getConstraintStr()
		{
			return constraintStr;
		}

		public String getName()
		{
			// The lower-cased enum name, so MIN_LENGTH gives "min_length", which
			// getFieldConstraint maps back. It differs from getConstraintStr, which gives
			// "min-len".
			return this.name().toLowerCase();
		}

		/**
		 * @return the i18nErrorKey
		 */
		public String getI18nErrorKey()
		{
			return i18nErrorKey;
		}

		public static FieldConstraint getFieldConstraint(String name)
		{
			return FieldConstraint.valueOf(name.toUpperCase());
		}

		public static FieldConstraint getFieldConstraintFromStr(String constraintName)
		{
			// Linear search over every constant by its constraint string. It throws rather than
			// returning null when none match.
			for (FieldConstraint constraint : FieldConstraint.values())
			{
				if (constraint.getConstraintStr().equals(constraintName))
				{
					return constraint;
				}
			}
			throw new IllegalArgumentException("No Enum const for constraint name : " + constraintName);
		}

		public void validate(Field field, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException
		{
			JSONArray originalArr = new JSONArray(), formattedArr = new JSONArray();
			String fieldName = getFieldName(field);
			// Atomic constraints and collection fields have their values spread into arrays, and
			// anything else is wrapped as one element. Pairs are taken by index, so the formatted
			// array needs at least as many items as the original.
			if (constraint.isAtomic() || field.isCollection())
			{
				originalArr = transformToArray(originalValue);
				formattedArr = transformToArray(formattedValue);
			}
			else
			{
				originalArr.put(originalValue);
				formattedArr.put(formattedValue);

			}
			for (int i = 0; i < originalArr.length(); i++)
			{
				validateConstraint(fieldName, constraint, originalArr.get(i), formattedArr.get(i));
			}
		}

		/**
		 * Default no-op. Checking constants override it, and validate calls it once per element.
		 */
		protected void validateConstraint(String fieldName, Constraint constraint, Object originalValue, Object formattedValue) throws SDPAPIException
		{
		}

		public boolean isConstraintPermitted(Field field)
		{
			return true;
		}
		
		public boolean canIncludeInMetadata() {
			return true;
		}

		private final String constraintStr;

		private final String type;
		private final boolean isArray;

		private final String i18nErrorKey;
	}

	private static boolean checkLength(JSONArray limit, Object value)
	{
		// limit holds [min, max] lengths, both inclusive. A null value always passes.
		int minLimit = limit.getInt(0), maxLimit = limit.getInt(1);
		if (value != null)
		{
			// A Double is printed through BigDecimal so no exponent form is counted. Other values
			// are measured as trimmed text.
			String valueInStr = (value instanceof Double) ? BigDecimal.valueOf(Double.parseDouble(value.toString())).toPlainString() : value.toString().trim();
			int length = valueInStr.length();
			if ((length < minLimit) || (length > maxLimit))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean doMinimumValueCheck(Object inputValue, String minimumVal)
	{
		// A Long input compares as long. Any other input compares as double, so Integer 5 against
		// "4.5" gives 5.0 >= 4.5, true.
		if (inputValue instanceof Long)
		{
			Long minVal = Long.parseLong(minimumVal);
			Long inputVal = Long.parseLong(inputValue.toString());
			return inputVal >= minVal;
		}
		Double minVal = Double.parseDouble(minimumVal);
		Double inputVal = Double.parseDouble(inputValue.toString());
		return inputVal >= minVal;
	}

	private static boolean doMaximumValueCheck(Object inputValue, String maximumVal)
	{
		// Mirrors the minimum check with <=, so the maximum is inclusive too.
		if (inputValue instanceof Long)
		{
			Long maxVal = Long.parseLong(maximumVal);
			Long inputVal = Long.parseLong(inputValue.toString());
			return inputVal <= maxVal;
		}
		Double maxVal = Double.parseDouble(maximumVal);
		Double inputVal = Double.parseDouble(inputValue.toString());
		return inputVal <= maxVal;
	}

	private static String getFieldName(Field field)
	{
		// Dynamic fields are named in errors by their display value, other fields by their name.
		return (field.isDynamicField) ? field.getDisplayValue() : field.getName();
	}

	private static JSONArray transformToArray(Object value)
	{
		JSONArray originalArr = new JSONArray();
		// A JSONArray is returned as the same instance and a List is copied into a new array. Any
		// other value becomes a one-element array.
		if(value instanceof JSONArray) {
			originalArr = (JSONArray) value;
		}
		else if(value instanceof List) {
			originalArr = new JSONArray((List<?>)value);
		}
		else {
			originalArr.put(value);
		}
		return originalArr;
	}

}
