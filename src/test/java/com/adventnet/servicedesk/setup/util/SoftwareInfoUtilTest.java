/*
 * Checks that a software type added through SoftwareInfoUtil can be read back together with its
 * creator and is gone after deletion, all on a private in-memory H2 database. The test first adds
 * a user through DataAccess and passes that user's id as the creator. It then reads the type back
 * with typesByName, which inner-joins SoftwareType to AaaUser on CREATEDBY.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** SoftwareInfoUtil adds and deletes a software type through the data layer, against the embedded database. */
@Tag("own-database")
class SoftwareInfoUtilTest {

    @BeforeAll
    static void database() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:softwareinfo;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
    }

    /** The software types named so, with the name of the user who added them. */
    private static DataObject typesByName(String name) throws Exception {
        // Selects every column of both tables, so the result holds the SoftwareType row and its
        // AaaUser row; the inner join drops any type whose CREATEDBY matches no user.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareType"));
        query.addSelectColumn(Column.getColumn("SoftwareType", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addJoin(new Join("SoftwareType", "AaaUser", new String[]{"CREATEDBY"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), name, 0));
        return DataAccess.get(query);
    }

    @Test
    void addedTypeIsReadBackUntilItIsDeleted() throws Exception {
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", "Ann");
        DataObject users = new WritableDataObject();
        users.addRow(user);
        DataAccess.add(users);
        // The generated id is read from the same row after the add.
        Long userId = (Long) user.get("USER_ID");

        SoftwareInfoUtil util = new SoftwareInfoUtil();
        String id = util.addSWType(userId, "Freeware", "free to use", true);
        // addSWType answers either the new id or a text starting with Error, which becomes the
        // failure message.
        assertFalse(id.startsWith("Error"), id);

        DataObject found = typesByName("Freeware");
        Row type = found.getRow("SoftwareType");
        // The id comes back as text, so it is turned into a Long to compare with the column.
        assertEquals(Long.valueOf(id), type.get("SOFTWARETYPEID"));
        assertEquals("free to use", type.get("DESCRIPTION"));
        assertEquals(Boolean.TRUE, type.get("ENABLESOFTWARECOMPLIANCE"));
        assertEquals("Ann", found.getRow("AaaUser").get("FIRST_NAME"));

        assertEquals("success", util.deleteSWType(id));
        // After deletion the query finds no row, so the result holds no SoftwareType table at all.
        assertFalse(typesByName("Freeware").containsTable("SoftwareType"));
    }
}
