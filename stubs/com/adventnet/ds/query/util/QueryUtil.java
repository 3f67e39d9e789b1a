/*
 * Stand-in for the maker's data platform (query API): select queries kept in the database by id (a business rule's
 * query), as the table SelectQuery holds them (QUERYID with the query itself, serialised).
 */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class QueryUtil {

    /** The query kept under the id; null for none. */
    public static SelectQuery getSelectQuery(Long queryId) throws Exception {
        DataObject kept = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        byte[] query = kept.containsTable("SelectQuery") ? (byte[]) kept.getFirstValue("SelectQuery", "QUERY") : null;
        if (query == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(query))) {
            return (SelectQuery) in.readObject();
        }
    }

    /** Adds to the data object the row that keeps the query; its QUERYID is the query's id once the data object is added. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        }
        Row row = new Row("SelectQuery");
        row.set("QUERY", bytes.toByteArray());
        dataObject.addRow(row);
        return row;
    }
}
