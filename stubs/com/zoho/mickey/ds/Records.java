/*
 * Stand-in for the maker's data platform (record reader): the rows of a select query, run by the data layer's
 * RelationalAPI, as a stream of Records; the rows are read when the stream is asked for.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Records {

    private final SelectQuery query;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    public Stream<Record> stream() throws Exception {
        List<Record> records = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                DataSet rows = RelationalAPI.getInstance().executeQuery(query, connection)) {
            int columns = rows.getColumnCount();
            while (rows.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= columns; i++) {
                    values.put(rows.getColumnName(i), rows.getValue(i));
                }
                records.add(new Record(values));
            }
        }
        return records.stream();
    }
}
