/*
 * Tests two parts of the API layer against an in-memory H2 database: the transaction interface
 * that ApiInterfaceUtil hands out, and ApiCredentialImpl. The helper add writes one row through
 * DataAccess, and userNamed checks for an AaaUser by first name. The transaction test writes one
 * row inside a committed transaction and one inside a transaction that is only ended, then checks
 * which row remains. The credential test seeds a technician and a requester, sets each as the
 * thread's credential through AuthUtil, and reads them back through ApiCredentialImpl.
 */
package com.calvodex.servicedesk.v3api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.TxnInterface;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("own-database")
class TxnAndCredentialTest {

    @BeforeAll
    static void database() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes,
        // so rows written by one test are still there in the next test within the same JVM.
        com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:apiimpl;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
    }

    /**
     * columnsAndValues alternates column name and value. For example, ("AaaUser", "FIRST_NAME",
     * "kept") sets one column; an odd count fails at i + 1.
     */
    private static Row add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return row;
    }

    private static boolean userNamed(String name) throws Exception {
        return !DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0)).isEmpty();
    }

    /** The framework's transaction (as APIRequest runs one) keeps a committed write and drops one that is only ended. */
    @Test
    void transactionCommitsOrRollsBack() throws Exception {
        TxnInterface txn = ApiInterfaceUtil.getTxnInterfaceImpl();
        TxnInterface.SDTransaction committed = txn.beginTxn();
        add("AaaUser", "FIRST_NAME", "kept");
        txn.commitTxn(committed);
        // Each transaction is ended before the next beginTxn, so the second write runs in a
        // transaction of its own.
        txn.endTxn(committed);
        TxnInterface.SDTransaction dropped = txn.beginTxn();
        add("AaaUser", "FIRST_NAME", "dropped");
        // No commitTxn comes before this endTxn, so the "dropped" row must not survive, as the
        // second assertion checks.
        txn.endTxn(dropped);
        assertTrue(userNamed("kept"));
        assertFalse(userNamed("dropped"));
    }

    /** The caller's credential tells a technician from a requester and gives the user's e-mail. */
    @Test
    void credentialOfSignedInUser() throws Exception {
        // The ids are read back from the rows that add returns, and are then reused as foreign
        // values in the rows below.
        Long technicianId = (Long) add("AaaUser", "FIRST_NAME", "tech").get("USER_ID");
        add("SDUser", "USERID", technicianId);
        add("PortalTechnicians", "USERID", technicianId);
        Long contactId = (Long) add("AaaContactInfo", "EMAILID", "tech@example.com").get("CONTACTINFO_ID");
        add("AaaUserContactInfo", "USER_ID", technicianId, "CONTACTINFO_ID", contactId);
        Long requesterId = (Long) add("AaaUser", "FIRST_NAME", "requester").get("USER_ID");
        // The requester gets an SDUser row but no PortalTechnicians row, which is what separates
        // it from the technician above.
        add("SDUser", "USERID", requesterId);

        AuthUtil.setUserCredential(new Credential(technicianId, "tech", "local", "host", List.of("SDAdmin"), TimeZone.getDefault(), Locale.ENGLISH));
        ApiCredentialImpl technician = new ApiCredentialImpl();
        assertTrue(technician.isTechnician());
        assertTrue(technician.isUserInRole("SDAdmin"));
        assertEquals("tech@example.com", technician.getUserEmailId());

        AuthUtil.setUserCredential(new Credential(requesterId, "requester", "local", "host", List.of(), TimeZone.getDefault(), Locale.ENGLISH));
        assertTrue(new ApiCredentialImpl().isRequester());
        // Clears the thread's credential so later code on this thread does not run as the
        // requester.
        AuthUtil.setUserCredential(null);
    }
}
