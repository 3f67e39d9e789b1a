/*
 * Exercises further entity handlers against their own in-memory H2 database, with the entity
 * definitions loaded once before the tests. Tests seed rows with insert, user and site, invoke
 * handlers through call or run, and read tables back with query. run catches handler exceptions
 * into failure messages, so licence refusals and validation errors can be checked as status codes
 * in response_status. Several tests bind a user credential or helpdesk id to the thread and clear
 * it in finally, since those values would otherwise carry into later tests. Rows written by one
 * test stay in the shared database for the rest.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 008_com's v3 API handlers that came in with the AssetUtil/CMDBUtil knot, each called on its shipped entity
 * definition through APIRequest as the entity API calls it.
 */
class ComKnotEntityHandlersTest {

    /**
     * The database name differs from the other handler test class's, so the two classes keep
     * separate in-memory data.
     */
    private static final String URL =
            "jdbc:h2:mem:comknothandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    /**
     * Accepts navigation info, so a sub-entity such as notes can be addressed under its parent
     * record's path. Null addresses the entity at the top level.
     */
    static JSONObject call(InputData input, NavigationInfo navigation, EntityOperation operation) throws Exception {
        return run(APIRequest.getInstance(input, navigation, false, operation));
    }

    /**
     * Runs the handler as the API would. A thrown exception becomes a failure message, and the
     * result's messages are used when a result exists, otherwise the request's own.
     */
    static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    /**
     * Binds the values in order and returns the first generated key, or 0 when none was generated.
     */
    static long insert(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // An UPDATE, such as the one in the backup approver test, generates no key, so 0
                // comes back.
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    /**
     * The AaaUser row's generated id is reused as USERID for the SDUser and PortalUsers rows,
     * which are given the same status.
     */
    static long user(String name, String status) throws Exception {
        long id = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", name);
        insert("INSERT INTO SDUser (USERID, STATUS) VALUES (?, ?)", id, status);
        insert("INSERT INTO PortalUsers (USERID, STATUS) VALUES (?, ?)", id, status);
        return id;
    }

    @Test
    void usersAreListedThroughTheirHandlerWithoutThoseWhoResigned() throws Exception {
        user("Jane Active", "ACTIVE");
        user("Rob Resigned", "RESIGNED");
        JSONObject listed = call(new InputData(Entity.getByName("user"), new JSONObject().put("row_count", 10)), null, EntityOperation.GET);
        String names = "";
        // Each name is followed by ";", so a contains check on "name;" matches a whole name rather
        // than a prefix.
        for (Object user : listed.getJSONArray("users")) {
            names += ((JSONObject) user).getString("name") + ";";
        }
        assertTrue(names.contains("Jane Active;"), listed.toString());
        assertFalse(names.contains("Rob Resigned"), names);
    }

    @Test
    void assetPurchaseAndCIEntitiesAreRefusedByTheirOwnHandlersWithoutTheirLicence() throws Exception {
        // the Assets, Purchase and CMDB modules: without the product's licence data none is licensed
        String[][] entityHandler = {{"asset", "AssetEntityHandler"}, {"workstation", "WorkstationEntityHandler"},
                {"virtual_machine", "VirtualMachineEntityHandler"}, {"workstationci", "WorkstationCIHandler"}, {"assetci", "AssetCIHandler"},
                {"ci", "CIHandler"}, {"product", "ProductEntityHandler"}, {"product_type", "ProductTypeEntityHandler"},
                {"software", "SoftwareHandler"}, {"asset_cost", "CostEntityHandler"}, {"asset_scan", "AssetScanHandler"},
                {"asset_loan", "AssetLoanEntityHandler"}, {"loaned_asset", "LoanResourceEntityHandler"},
                {"purchase_order", "PurchaseOrderHandler"}, {"po_invoice", "POInvoiceHandler"}, {"po_payment", "POPaymentHandler"},
                {"depreciation", "DepreciationHandler"}, {"contract_type", "ContractTypeEntityHandler"},
                {"asset_state", "AssetstateHandler"}, {"citype", "CITypeEntityHandler"}, {"softwareci", "SoftwareCIHandler"},
                {"product_vendor_association", "ProductVendorAssociationHandler"}, {"po_closure_field", "POClosureFieldHandler"},
                {"network_adapter", "NWEntityHandler"}, {"software_installation", "SoftwareInfoHandler"}, {"ci_relationship", "CiRelationshipHandler"},
                {"approval_level", "ApprovalHandler"}, {"approval", "ApprovalHandler"}};
        // For each entity the handler class is checked by simple name first. A list request must
        // then come back with status code 7001 in its first message, and the entity name prefixes
        // any failure text.
        for (String[] pair : entityHandler) {
            Entity entity = Entity.getByName(pair[0]);
            assertEquals(pair[1], entity.getHandlerInstance().getClass().getSimpleName());
            JSONObject refused = call(new InputData(entity, new JSONObject().put("row_count", 10)), null, EntityOperation.GET)
                    .getJSONObject("response_status");
            assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), pair[0] + ": " + refused);
        }
    }

    @Test
    void approvalClarificationIsJoinedUnderItsApprovalAndRefusedWithoutThePurchaseLicence() throws Exception {
        // the purchase order's approvals' clarifications, as ApprovalServlet lists them: .../approvals/<id>/clarifications
        Entity clarification = Entity.getByName("approval_clarification");
        // The clarification entity name is resolved for purchase orders before the listing. Its
        // validator, listener and transformer are checked by name.
        assertEquals("approval_clarification", MultiLevelApprovalUtil.getInstance().getApprovalClarificationEntityName("purchase_order"));
        assertTrue(clarification.getValidatorClass().endsWith("ApprovalClarificationValidator"), clarification.getValidatorClass());
        assertEquals("ApprovalClarificationListener", clarification.getListeners().get(0).getClass().getSimpleName());
        assertEquals("ApprovalClarificationTransformer", clarification.getTransformer().getClass().getSimpleName());
        JSONObject refused = call(new InputData(clarification, new JSONObject().put("row_count", 10)),
                SDPAPIUtil.getNavigationInfo("/purchase_orders/1/approval_levels/1/approvals/1/clarifications"), EntityOperation.GET).getJSONObject("response_status");
        assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
    }

    @Test
    void problemNotesAreJoinedUnderTheirProblemAndRefusedWithoutTheProblemLicence() throws Exception {
        // a problem's notes, as ProblemNotesAPIUtil adds them: problems/<id>/notes
        Entity note = Entity.getByName("problem_note");
        // Problem notes share NotesHandler, NotesListener and NotesTransformer, and are listed
        // under a problem's path.
        assertEquals("NotesHandler", note.getHandlerInstance().getClass().getSimpleName());
        assertEquals("NotesListener", note.getListeners().get(0).getClass().getSimpleName());
        assertEquals("NotesTransformer", note.getTransformer().getClass().getSimpleName());
        JSONObject refused = call(new InputData(note, new JSONObject().put("row_count", 10)),
                SDPAPIUtil.getNavigationInfo("/problems/1/notes"), EntityOperation.GET).getJSONObject("response_status");
        assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
    }

    @Test
    void requestNotesAreJoinedUnderTheirRequestAndRefusedWithoutTheRequestsLicence() throws Exception {
        // a request's notes, as the chat bots add and list them: requests/<id>/notes
        Entity note = Entity.getByName("request_note");
        // The request entity's notes field must refer to the request_note entity itself.
        assertEquals(note, Entity.getByName("request").getFieldByName("notes").getRefEntity());
        assertEquals("NotesHandler", note.getHandlerInstance().getClass().getSimpleName());
        assertEquals("NotesListener", note.getListeners().get(0).getClass().getSimpleName());
        // A real work order is created, so the notes path has an existing parent record.
        long request = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "Printer out of toner");
        NavigationInfo underRequest = SDPAPIUtil.getNavigationInfo("/requests/" + request + "/notes");
        JSONObject added = call(new InputData(new JSONObject().put("description", "Toner ordered").put("show_to_requester", true), note, null),
                underRequest, EntityOperation.ADD).getJSONObject("response_status");
        assertEquals(7001, added.getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.toString());
        // The count stays "0", showing the ADD was refused without writing a note row.
        assertEquals("0", query("SELECT COUNT(*) FROM WorkOrderNotes WHERE WORKORDERID = ?", request));
        JSONObject listed = call(new InputData(note, new JSONObject().put("row_count", 10)), underRequest, EntityOperation.GET).getJSONObject("response_status");
        assertEquals(7001, listed.getJSONArray("messages").getJSONObject(0).getInt("status_code"), listed.toString());
    }

    @Test
    void aWorkstationsAuditHistoryIsJoinedUnderItAndRefusedWithoutTheAssetsLicence() throws Exception {
        // a workstation's scans, with what each changed: workstations/<id>/audit_history
        Entity audit = Entity.getByName("audit_history");
        assertEquals("AuditHistoryTransformer", audit.getTransformer().getClass().getSimpleName());
        JSONObject refused = call(new InputData(audit, new JSONObject().put("row_count", 10)),
                SDPAPIUtil.getNavigationInfo("/workstations/1/audit_history"), EntityOperation.GET).getJSONObject("response_status");
        assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
    }

    @Test
    void technicianListsTheSupportGroupRoleAssociationsOfTheLiveGroupsOfHisSitesOnly() throws Exception {
        // There are two organizations, and the technician is mapped to only the first. The one
        // role is associated with GROUP.
        long mine = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Head office");
        long other = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Warehouse");
        long technician = user("Tom Technician", "ACTIVE");
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", technician, mine);
        long role = insert("INSERT INTO OrgRoles (ORGROLENAME, ASSOCIATEDENTITY) VALUES (?, ?)", "Group lead", "GROUP");
        // Three queues: a live one at the technician's site, one at the other site, and a deleted
        // one at the technician's site. All three are mapped to the role and the technician, so
        // only the site and the deleted flag can exclude them.
        String[][] queues = {{"Network", String.valueOf(mine), "false"}, {"Stores", String.valueOf(other), "false"},
                {"Old desk", String.valueOf(mine), "true"}};
        for (String[] queue : queues) {
            long id = insert("INSERT INTO QueueDefinition (QUEUENAME, SITEID, ISDELETED) VALUES (?, ?, ?)", queue[0], Long.valueOf(queue[1]),
                    Boolean.valueOf(queue[2]));
            insert("INSERT INTO QueueRoleToUserMapping (QUEUEID, ORGROLEID, USERID) VALUES (?, ?, ?)", id, role, technician);
        }
        // The credential carries the site administrator role. The request's userId is also set to
        // the technician, and the credential is cleared in finally.
        AuthUtil.setUserCredential(new Credential(technician, "tom", "local", "host", List.of("SDSiteAdmin"), TimeZone.getDefault(), Locale.ENGLISH));
        try {
            APIRequest list = APIRequest.getInstance(new InputData(Entity.getByName("support_group_role_association"),
                    new JSONObject().put("row_count", 10)), null, false, EntityOperation.GET);
            list.userId = technician;
            JSONArray listed = run(list).getJSONArray("support_group_role_associations");
            assertEquals(1, listed.length(), listed.toString());
            assertEquals("Network", listed.getJSONObject(0).getJSONObject("support_group").getString("name"));
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    /**
     * Joins the field of every record under the key, each followed by ";". get throws when a
     * record lacks the field.
     */
    static String names(JSONObject listed, String key, String field) {
        String names = "";
        for (Object record : listed.getJSONArray(key)) {
            names += ((JSONObject) record).get(field) + ";";
        }
        return names;
    }

    @Test
    void techniciansAreTheUsersWithATechnicianRow() throws Exception {
        long tech = user("Tina Technician", "ACTIVE");
        // The technician row copies ID and USERID from the user's PortalUsers row, so both rows
        // agree.
        insert("INSERT INTO PortalTechnicians (ID, USERID) SELECT ID, USERID FROM PortalUsers WHERE USERID = ?", tech);
        user("Reggie Requester", "ACTIVE");
        String names = names(call(new InputData(Entity.getByName("technician"), new JSONObject().put("row_count", 50)), null,
                EntityOperation.GET), "technicians", "name");
        assertTrue(names.contains("Tina Technician;"), names);
        assertFalse(names.contains("Reggie Requester"), names);
    }

    @Test
    void departmentsAreListedActiveOrDeletedAsTheSearchAsks() throws Exception {
        insert("INSERT INTO DepartmentDefinition (DEPTNAME) VALUES (?)", "Finance");
        // Only the second department is inserted with ISDELETED set; the first takes the column's
        // default.
        insert("INSERT INTO DepartmentDefinition (DEPTNAME, ISDELETED) VALUES (?, ?)", "Typing pool", true);
        Entity department = Entity.getByName("department");
        String active = names(call(new InputData(department, new JSONObject().put("row_count", 50)), null, EntityOperation.GET),
                "departments", "name");
        assertTrue(active.contains("Finance;") && !active.contains("Typing pool"), active);
        // With search_fields is_deleted true, the listing flips to deleted departments only.
        String deleted = names(call(new InputData(department, new JSONObject().put("row_count", 50)
                .put("search_fields", new JSONObject().put("is_deleted", true))), null, EntityOperation.GET), "departments", "name");
        assertTrue(deleted.contains("Typing pool;") && !deleted.contains("Finance"), deleted);
    }

    @Test
    void rolesAreTheServiceDeskRolesOfNoCategoryLessThePurchaseApprovers() throws Exception {
        // Three roles are created under the System service, each with an SDRoles row. Only the one
        // ending in Categorised also gets a category row.
        String[] roles = {"SDTechnicianLead", "SDApprovePO", "SDCategorised"};
        for (String name : roles) {
            long id = insert("INSERT INTO AaaRole (NAME, SERVICE_ID) SELECT ?, SERVICE_ID FROM AaaService WHERE NAME = ?", name, "System");
            insert("INSERT INTO SDRoles (ROLE_ID) VALUES (?)", id);
            if (name.endsWith("Categorised")) {
                insert("INSERT INTO AaaRoleToCategory (ROLE_ID) VALUES (?)", id);
            }
        }
        // every shipped role is one (the permissions too, as no category ships): those named SD
        String names = names(call(new InputData(Entity.getByName("role"), new JSONObject().put("row_count", 50)
                .put("search_fields", new JSONObject().put("name", "SD"))), null, EntityOperation.GET), "roles", "name");
        assertTrue(names.contains("SDAdmin;") && names.contains("SDTechnicianLead;"), names);
        assertFalse(names.contains("SDApprovePO") || names.contains("SDCategorised"), names);
    }

    @Test
    void aBackupIsSetForAPurchaseApproverOnly() throws Exception {
        // Only the first user is registered as a purchase approver, with a limit of 5000.
        long approver = user("Petra Purchaser", "ACTIVE");
        long colleague = user("Carl Colleague", "ACTIVE");
        long backup = user("Betty Backup", "ACTIVE");
        // a purchase approver with his cost limit, as a technician's page saves him (UserAdminUtil)
        com.adventnet.servicedesk.purchase.util.POUtil.addApproverDetails(approver, 5000d, null, true, "");
        // The three users are put in the lowest helpdesk, and the same helpdesk id is bound to the
        // thread for the calls below.
        insert("UPDATE PortalUsers SET HELPDESKID = (SELECT MIN(HELPDESKID) FROM HelpDeskDetails) WHERE USERID IN (?, ?, ?)", approver, colleague, backup);
        com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(Long.valueOf(query("SELECT MIN(HELPDESKID) FROM HelpDeskDetails")));
        try {
            Entity entity = Entity.getByName("backup_approver");
            // 86400000 ms is one day, so the backup starts tomorrow and, through backupInput, ends
            // the day after.
            long from = System.currentTimeMillis() + 86400000L;
            JSONObject refused = call(new InputData(backupInput(colleague, backup, from), entity, null), null, EntityOperation.ADD).getJSONObject("response_status");
            // not an approver: not among the users offered (the purchase approvers)
            JSONObject message = refused.getJSONArray("messages").getJSONObject(0);
            // The refusal must be status code 4001 on the user field.
            assertTrue(message.getInt("status_code") == 4001 && "user".equals(message.optString("field")), refused.toString());
            JSONObject added = call(new InputData(backupInput(approver, backup, from), entity, null), null, EntityOperation.ADD);
            // Adding the same backup for the approver must store the backup's id in
            // BackupApproverDetails.
            assertEquals(String.valueOf(backup), query("SELECT BACKUP_APPROVERID FROM BackupApproverDetails WHERE USER_ID = ?", approver), added.toString());
            // from today on, with his pending approvals moved to the backup: the move is done and kept
            long id = added.getJSONObject("backup_approver").getLong("id");
            // The update moves the start to now and asks for pending approvals to be moved.
            // IS_PENDING_MOVED must then read back as the text TRUE.
            JSONObject moving = call(new InputData(new JSONObject().put("from", new JSONObject().put("value", System.currentTimeMillis())).put("move_pending_approvals", true), entity, id), null, EntityOperation.UPDATE);
            assertEquals("TRUE", query("SELECT IS_PENDING_MOVED FROM BackupApproverDetails WHERE BACKUP_CONFIG_ID = ?", id), moving.toString());
        } finally {
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(null);
        }
    }

    /**
     * Returns the first column of the first row as text, or null when no row matches.
     */
    static String query(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Builds the ADD body with each user reference as an object with id and each date as an object
     * with value. to is exactly one day after from.
     */
    static JSONObject backupInput(long user, long backup, long from) {
        return new JSONObject().put("user", new JSONObject().put("id", user)).put("backup_approver", new JSONObject().put("id", backup))
                .put("from", new JSONObject().put("value", from)).put("to", new JSONObject().put("value", from + 86400000L));
    }

    @Test
    void backupApproversAreListedByTheirFilterWithTheirStatus() throws Exception {
        long approver = user("Anna Approver", "ACTIVE");
        long backup = user("Bert Backup", "ACTIVE");
        long now = System.currentTimeMillis();
        // The first row ran from 10 days ago to 5 days ago, so it has ended. The second runs from
        // 1 day ago to 1 day ahead, so it spans now.
        long past = insert("INSERT INTO BackupApproverDetails (USER_ID, BACKUP_APPROVERID, FROM_DATE, TO_DATE) VALUES (?, ?, ?, ?)",
                approver, backup, now - 86400000L * 10, now - 86400000L * 5);
        long ongoing = insert("INSERT INTO BackupApproverDetails (USER_ID, BACKUP_APPROVERID, FROM_DATE, TO_DATE) VALUES (?, ?, ?, ?)",
                approver, backup, now - 86400000L, now + 86400000L);
        Entity entity = Entity.getByName("backup_approver");
        // filter_by expired_list must return only the ended row, with status completed.
        JSONArray expired = call(new InputData(entity, new JSONObject().put("row_count", 10).put("filter_by", "expired_list")), null,
                EntityOperation.GET).getJSONArray("backup_approvers");
        assertEquals(1, expired.length(), expired.toString());
        assertEquals(past, expired.getJSONObject(0).getLong("id"));
        assertEquals("completed", expired.getJSONObject(0).getString("status"));
        // filter_by ongoing_list must put the spanning row first, with status progress. Its length
        // is not checked.
        JSONArray current = call(new InputData(entity, new JSONObject().put("row_count", 10).put("filter_by", "ongoing_list")), null,
                EntityOperation.GET).getJSONArray("backup_approvers");
        assertEquals(ongoing, current.getJSONObject(0).getLong("id"));
        assertEquals("progress", current.getJSONObject(0).getString("status"));
    }

    @Test
    void aTechnicianOfRestrictedSiteAccessListsAndReadsTheSupportGroupsOfHisSitesOnly() throws Exception {
        long mine = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Branch");
        long other = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Depot");
        long technician = user("Rita Restricted", "ACTIVE");
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", technician, mine);
        // One support group stands at the technician's site and one at the other site.
        long own = insert("INSERT INTO QueueDefinition (QUEUENAME, SITEID) VALUES (?, ?)", "Branch desk", mine);
        long foreign = insert("INSERT INTO QueueDefinition (QUEUENAME, SITEID) VALUES (?, ?)", "Depot desk", other);
        Entity group = Entity.getByName("support_group");
        // The credential adds the Restrict site access role to the technician role. It is cleared
        // in finally.
        AuthUtil.setUserCredential(new Credential(technician, "rita", "local", "host", List.of("SDTechnician", "Restrict site access"),
                TimeZone.getDefault(), Locale.ENGLISH));
        try {
            APIRequest list = APIRequest.getInstance(new InputData(group, new JSONObject().put("row_count", 50)), null, false, EntityOperation.GET);
            list.userId = technician;
            String names = names(run(list), "support_groups", "name");
            assertTrue(names.contains("Branch desk;") && !names.contains("Depot desk"), names);
            for (long id : new long[] {own, foreign}) {
                APIRequest get = APIRequest.getInstance(new InputData((JSONObject) null, group, id), null, false, EntityOperation.GET);
                get.userId = technician;
                // A GET of the group at the other site must come back without a support_group
                // record, while the group at the technician's site is returned.
                assertEquals(id == own, run(get).has("support_group"));
            }
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    /**
     * Creates an organization and a SiteDefinition row sharing its id, carrying the deleted flag.
     */
    static long site(String name, boolean deleted) throws Exception {
        long id = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", name);
        insert("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, ?)", id, deleted);
        return id;
    }

    @Test
    void sitesAreListedWithoutTheDeletedAndShowTheSettingsTheyReferTo() throws Exception {
        // Two live sites and one deleted site are created. The deleted one must be left out of the
        // listing.
        long head = site("Head quarters", false);
        long branch = site("Riverside branch", false);
        site("Closed branch", true);
        // The branch gets two setting rows: one refers to the head site, the other holds its own
        // detail.
        insert("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (?, ?, ?, ?)", branch, 7, "refer", head);
        insert("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL) VALUES (?, ?, ?)", branch, 2, "custom");
        Entity site = Entity.getByName("site");
        String names = names(call(new InputData(site, new JSONObject().put("row_count", 50)), null, EntityOperation.GET), "sites", "name");
        assertTrue(names.contains("Riverside branch;") && !names.contains("Closed branch"), names);
        // Reading the branch must expose these rows under settings: holidays in custom mode, and
        // technicians referring to the head site by id.
        JSONObject settings = call(new InputData((JSONObject) null, site, branch), null, EntityOperation.GET).getJSONObject("site")
                .getJSONObject("settings");
        assertEquals("custom", settings.getJSONObject("holidays").getString("mode"));
        assertEquals(String.valueOf(head), settings.getJSONObject("technicians").getJSONObject("site").getString("id"));
    }

    @Test
    void aNetworkCountsTheHostsOfItsRangeAndADomainShowsItsLastScansCount() throws Exception {
        // The scan range runs from .10 to .20 inclusive, so the count is 20 - 10 + 1 = 11 hosts.
        long network = insert("INSERT INTO DiscoveryConfiguration (NETWORKADDRESS, FROMIPADDRESS, TOIPADDRESS) VALUES (?, ?, ?)", "192.168.1.0",
                "192.168.1.10", "192.168.1.20");
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("network"), network), null, EntityOperation.GET)
                .getJSONObject("network");
        assertEquals(11, got.getLong("last_scan_total_count"), got.toString());
        // A domain with a stored count returns it as the text "42". A domain with no count must
        // show "-" instead.
        long counted = insert("INSERT INTO DomainInfo (DOMAINNAME, LASTSCANTOTALCOUNT) VALUES (?, ?)", "corp", 42L);
        long never = insert("INSERT INTO DomainInfo (DOMAINNAME) VALUES (?)", "lab");
        Entity domain = Entity.getByName("domain");
        assertEquals("42", call(new InputData((JSONObject) null, domain, counted), null, EntityOperation.GET).getJSONObject("domain")
                .getString("last_scan_total_count"));
        assertEquals("-", call(new InputData((JSONObject) null, domain, never), null, EntityOperation.GET).getJSONObject("domain")
                .getString("last_scan_total_count"));
    }
}
