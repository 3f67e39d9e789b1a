/*
 * Stand-in for the maker's data platform (com.adventnet.ds.query.util.QueryUtil): select queries kept
 * in the database, as rules and views refer to them by QUERYID: a query is kept whole (serialized,
 * Base64) in the table SelectQuery.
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
import java.util.Base64;

public class QueryUtil {

    /** The query kept under the id, or null. */
    public static SelectQuery getSelectQuery(Long queryId) throws Exception {
        DataObject d = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        if (!d.containsTable("SelectQuery")) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode((String) d.getFirstValue("SelectQuery", "QUERY"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (SelectQuery) in.readObject();
        }
    }

    /** Adds a SelectQuery row that keeps the query to the data object; its QUERYID once the data object is added. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        }
        Row row = new Row("SelectQuery");
        row.set("QUERY", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        dataObject.addRow(row);
        return row;
    }
    /** The SelectQuery row kept under the id (empty when there is none). */
    public static DataObject getSelectQueryDO(Long queryId) throws Exception {
        return DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
    }

    /** Keeps the query in the data object's SelectQuery row of the id, to be written with the data object's update. */
    public static void updateDOWithSelectQuery(DataObject dataObject, SelectQuery query, Long queryId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        }
        Row row = dataObject.getRow("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
        row.set("QUERY", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        dataObject.updateRow(row);
    }
}
