/*
 * Stand-in for the maker's data platform (persistence.xml, the XML form of data objects): a column's
 * value read as text turned into the column's type (the type name as Row.getColumnType gives it).
 */
package com.adventnet.persistence.xml;

import java.math.BigDecimal;

public class XmlDoUtil {

    public static Object convert(String value, String columnType) {
        if (value == null || columnType == null) {
            return value;
        }
        String type = columnType.toUpperCase();
        String text = value.trim();
        switch (type) {
            case "BIGINT":
                return Long.valueOf(text);
            case "INTEGER":
            case "INT":
            case "SMALLINT":
            case "TINYINT":
                return Integer.valueOf(text);
            case "BOOLEAN":
                return Boolean.valueOf(text);
            case "DOUBLE":
            case "DOUBLE PRECISION":
            case "FLOAT":
                return Double.valueOf(text);
            case "REAL":
                return Float.valueOf(text);
            case "DECIMAL":
            case "NUMERIC":
                return new BigDecimal(text);
            default:
                return value;
        }
    }
}
