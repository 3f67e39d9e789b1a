package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The product's DataAccessUtil against the embedded database, with the shipped schema. */
@Tag("own-database")
class DataAccessUtilTest {

    @BeforeAll
    static void database() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:dataaccessutil;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
    }

    private static Row urgency(String name) {
        Row row = new Row("UrgencyDefinition");
        row.set("NAME", name);
        return row;
    }

    private static Criteria byId(Object id) {
        return new Criteria(Column.getColumn("UrgencyDefinition", "URGENCYID"), id, QueryConstants.EQUAL);
    }

    @Test
    void addedRowIsReadBackByJoinAndCriteriaAndDeletedRowIsGone() throws Exception {
        DataAccessUtil dau = DataAccessUtil.getInstance();
        DataObject dobj = dau.constructDataObject();
        Row high = urgency("High");
        Row low = urgency("Low");
        dobj.addRow(high);
        dobj.addRow(low);
        dau.add(dobj);
        Object highId = high.get("URGENCYID");
        assertTrue(highId instanceof Long, "the generated key comes back into the row");

        SelectQuery query = new SelectQueryImpl(Table.getTable("UrgencyDefinition"));
        query.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
        query.addJoin(new Join("UrgencyDefinition", "UrgencyDefinition", new String[] {"URGENCYID"}, new String[] {"URGENCYID"},
                "UrgencyDefinition", "Same", Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Same", "NAME"), "high", QueryConstants.EQUAL, false));
        DataObject read = dau.get(query);
        assertEquals(1, read.size("UrgencyDefinition"));
        assertEquals(highId, read.getFirstValue("UrgencyDefinition", "URGENCYID"));
        assertEquals("High", read.getFirstValue("UrgencyDefinition", "NAME"));

        dau.delete(byId(highId));
        assertTrue(dau.get("UrgencyDefinition", byId(highId)).isEmpty());
        assertNotNull(dau.get("UrgencyDefinition", byId(low.get("URGENCYID"))).getFirstRow("UrgencyDefinition"));
    }

    @Test
    void updateWritesTheChangedRowAndAFailedAddWritesNothing() throws Exception {
        DataAccessUtil dau = DataAccessUtil.getInstance();
        DataObject dobj = dau.constructDataObject();
        Row row = urgency("Medium");
        dobj.addRow(row);
        dau.add(dobj);

        DataObject read = dau.get("UrgencyDefinition", byId(row.get("URGENCYID")));
        Row readRow = read.getFirstRow("UrgencyDefinition");
        readRow.set("DESCRIPTION", "Within a day");
        read.updateRow(readRow);
        dau.update(read);
        assertEquals("Within a day", dau.get("UrgencyDefinition", byId(row.get("URGENCYID"))).getFirstValue("UrgencyDefinition", "DESCRIPTION"));

        DataObject twice = dau.constructDataObject();
        twice.addRow(urgency("Urgent"));
        twice.addRow(urgency("Medium"));
        assertThrows(DataAccessException.class, () -> dau.add(twice));
        assertTrue(dau.get("UrgencyDefinition", new Criteria(Column.getColumn("UrgencyDefinition", "NAME"), "Urgent", QueryConstants.EQUAL)).isEmpty(),
                "the rows of a failed add are rolled back together");
        assertFalse(dau.get("UrgencyDefinition", (Criteria) null).isEmpty());
    }
}
