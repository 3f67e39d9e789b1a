/*
 * Static helpers around field values: valueOf delegates to the field's FieldType, toString uses
 * String.valueOf, and getDefaultValue gives a space for "string", else null.
 */
package com.calvodex.sdpod.v3api.entity;

public class FieldTypes {

    public static String toString(Field field, Object value) {
        return String.valueOf(value);
    }

    public static Object valueOf(Field field, Object str) throws Exception {

        Object toRet = field.getFieldType().valueOf(field, str);
        return toRet;
    }

	public static Object getDefaultValue(Object str) {
		if (str.equals("string")) {
			return " ";
		} else {
			return null;
		}
	}


}
