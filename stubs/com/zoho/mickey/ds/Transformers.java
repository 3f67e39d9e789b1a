/*
 * Stand-in for the maker's data platform (record reader): turns a DataObject's rows into records, their values by
 * column name.
 */
package com.zoho.mickey.ds;

import com.adventnet.persistence.Row;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class Transformers {

    private Transformers() {
    }

    public static Function<Row, Record> rowToRecord() {
        return row -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Object column : row.getColumns()) {
                values.put((String) column, row.get((String) column));
            }
            return new Record(values);
        };
    }
}
