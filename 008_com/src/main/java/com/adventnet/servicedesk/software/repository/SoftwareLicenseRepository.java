/*
 * Reads and writes software license data by building SelectQuery and UpdateQuery objects over the
 * license, installation and resource tables and running them through the getDataObject, update,
 * delete and add methods inherited from Repository. A typical allocation path picks a license with
 * getAvailableFreeLicense, loads matching installations with getSoftwareInstallations and writes
 * the license id onto them with allocateFreeLicense. removeSoftwareLicense runs three association
 * checks that throw a localized HTML message instead of returning true, and only after they pass
 * does it clear installation links and delete licenses and the product. Apart from the static
 * logger no instance state is kept, and addSoftwareLicense and allocateCALLicense are the only
 * methods that open their own transaction.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SoftwareLicenseRepository extends Repository {

    private static Logger logger = Logger.getLogger(SoftwareLicenseRepository.class.getName());
    
    /**
     * Looks up the site of a resource by its RESOURCEID in ResourceLocation, reading only the
     * first row returned. It returns -1 rather than null when there is no location row or its
     * SITEID is empty. For example, a license id 42 with SITEID 3 gives 3, and an id with no
     * location row gives -1.
     */
    @Tables(read = { "ResourceLocation" }, modify = {})
    public Long getLicenseSite(Long licenseId) throws Exception {
        Long siteId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceLocation"));
        query.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));

        Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), licenseId,
                QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dObject = getDataObject(query);
        if (dObject.containsTable("ResourceLocation")) {
            siteId = (Long) dObject.getFirstRow("ResourceLocation").get("SITEID");
        }
        // The -1 sentinel fails the siteId > 0 test in getSoftwareInstallations, so passing this
        // result there means no site filter is applied.
        if (siteId == null) {
            siteId = -1l;
        }
        return siteId;
    }

    /**
     * Builds the query for one license by its id. It left-joins the license type and, through
     * that, the installation type, so one DataObject carries all three kinds of rows that
     * getAvailableFreeLicense walks. License rows whose STATUSID equals the id CommonAssetUtil
     * gives for Disposed are filtered out.
     */
    @Tables(read = { "SoftwareLicenses", "SoftwareLicenseTypes", "SoftwareInstallationTypes" }, modify = {})
    private SelectQuery getLicenseSQL(Long licenseId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));

        // Joining License Type
        String[] licenseTypeId = { "LICENSETYPEID" };
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId,
                Join.LEFT_JOIN);
        query.addJoin(licenseType);

        // Joining Installation Type
        String[] installationTypeId = { "INSTALLATIONTYPEID" };
        Join installationType = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId,
                installationTypeId, Join.LEFT_JOIN);
        query.addJoin(installationType);

        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId,
                QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"),
                CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "*"));
        return query;
    }

    /**
     * Has the same shape as getLicenseSQL but starts from ComponentDefinitionSoftware. It reaches
     * the license resources of the product mapped to the software id through Resources by
     * COMPONENTID, then the license type and the installation type. The same Disposed-status
     * filter on SoftwareLicenses.STATUSID is anded onto the software id condition.
     */
    @Tables(read = { "SoftwareLicenses", "SoftwareLicenseTypes", "SoftwareInstallationTypes" }, modify = {})
    private SelectQuery getLicensesSQL(Long softwareId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        // Jonining component Definition Software and Resources
        String[] componentId = { "COMPONENTID" };
        Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId,
                Join.LEFT_JOIN);
        query.addJoin(resources);

        // Joining Resources and SoftwareLicenses
        String[] resourceId = { "RESOURCEID" };
        Join softwareLicense = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(softwareLicense);

        // Joining License Type
        String[] licenseTypeId = { "LICENSETYPEID" };
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId,
                Join.LEFT_JOIN);
        query.addJoin(licenseType);

        // Joining Installation Type
        String[] installationTypeId = { "INSTALLATIONTYPEID" };
        Join installationType = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId,
                installationTypeId, Join.LEFT_JOIN);
        query.addJoin(installationType);

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
                QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"),
                CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "*"));
        return query;
    }

    /**
     * Finds a license id to hand out; an explicit licenseId wins, and otherwise the licenses of
     * the software's product are searched. It returns null when the query yields no
     * SoftwareLicenses rows at all. It returns -1 when rows exist but none can be traced to the
     * installation type named Unlimited, and otherwise the RESOURCEID of the matching license.
     */
    @Tables(read = { "SoftwareLicenses", "SoftwareLicenseTypes", "SoftwareInstallationTypes" }, modify = {})
    public Long getAvailableFreeLicense(Long softwareId, Long licenseId) throws Exception {
        Long freeLicenseId = null;
        SelectQuery query = null;
        if (licenseId != null) {
            query = getLicenseSQL(licenseId);
        }
        else {
            query = getLicensesSQL(softwareId);
        }
        DataObject dObject = getDataObject(query);
        if (dObject.containsTable("SoftwareLicenses")) {
            // Unlimited
            Criteria criteria = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",
                    QueryConstants.EQUAL);
            // The search runs in memory over the fetched DataObject in three hops: the Unlimited
            // installation type gives an INSTALLATIONTYPEID, the license type with that id gives a
            // LICENSETYPEID, and the license with that type is the answer. Each hop takes the
            // single Row that getRow yields, so if two license types share the Unlimited
            // installation type, only the returned one is followed.
            Row installationTypeRow = dObject.getRow("SoftwareInstallationTypes", criteria);
            Row licenseRow = null;
            if (installationTypeRow != null) {
                criteria = new Criteria(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"),
                        installationTypeRow.get("INSTALLATIONTYPEID"), QueryConstants.EQUAL);
                Row linstallationTypeRow = dObject.getRow("SoftwareLicenseTypes", criteria);
                if (linstallationTypeRow != null) {
                    criteria = new Criteria(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"),
                            linstallationTypeRow.get("LICENSETYPEID"), QueryConstants.EQUAL);
                    licenseRow = dObject.getRow("SoftwareLicenses", criteria);
                }
            }
            // -1 when no unlimited license is found
            if (licenseRow != null) {
                // For example, if license type 7 uses the Unlimited installation type and license
                // 1001 has LICENSETYPEID 7, the method returns 1001.
                freeLicenseId = (Long) licenseRow.get("RESOURCEID");
            }
            else {
                freeLicenseId = -1l;
            }
        }
        return freeLicenseId;
    }

    /**
     * Convenience overload that passes null for the workstation ids, which skips the workstation
     * IN criterion.
     */
    @Tables(read = { "SoftwareInfo", "SWInstallationKeyInfo" }, modify = {})
    public DataObject getSoftwareInstallations(Long softwareId, Long siteId) throws Exception {
        return getSoftwareInstallations(softwareId, null, siteId);
    }

    /**
     * Loads the installations of one software as SoftwareInfo rows plus their product keys. It
     * reaches the installing machine's Resources row through SystemInfo, matching
     * SystemInfo.WORKSTATIONID to Resources.RESOURCEID. The criteria keep only this software, drop
     * machines in disposed or expired resource states, drop suite installations, and can narrow
     * the result to given workstations and a site. allocateFreeLicense rewrites every SoftwareInfo
     * row of a DataObject like the one returned here.
     */
    public DataObject getSoftwareInstallations(Long softwareId, Long[] workstationIds, Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        // Join with SoftwareInfo
        String[] swId = { "SOFTWAREID" };
        Join softwareInfo = new Join("SoftwareList", "SoftwareInfo", swId, swId, Join.LEFT_JOIN);
        query.addJoin(softwareInfo);

        // Join with Installation Key Info
        String[] softwareInfoId = { "SOFTWAREINFOID" };
        // Installation key info is left-joined, so installations without a product key still come
        // back, with empty key columns.
        Join installationKeyInfo = new Join("SoftwareInfo", "SWInstallationKeyInfo", softwareInfoId, softwareInfoId,
                Join.LEFT_JOIN);
        query.addJoin(installationKeyInfo);

        // Join with SystemInfo
        String[] wsId = { "WORKSTATIONID" };
        Join systemInfo = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, Join.LEFT_JOIN);
        query.addJoin(systemInfo);

        // Join with Resources
        String[] resId = { "RESOURCEID" };
        Join resources = new Join("SystemInfo", "Resources", wsId, resId, Join.LEFT_JOIN);
        query.addJoin(resources);

        // SoftwareList, SystemInfo and Resources are used in the criteria, but none of their
        // columns are selected.
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        query.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"));
        query.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY"));

        // Installed Softwares of the Product
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId,
                QueryConstants.EQUAL);
        // Ignore Disposed and Expired states
        ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
        // getDisposedAndExpiredStates supplies the state ids as a list, and toArray turns them
        // into the value array the NOT_IN criterion takes.
        criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(),
                QueryConstants.NOT_IN);
        // Ignore suite installations
        criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE,
                QueryConstants.EQUAL));
        // A null array means no workstation filter; a non-null array limits rows to those
        // WORKSTATIONIDs.
        if (workstationIds != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds,
                    QueryConstants.IN));
        }
        // Join with ResourceLocation
        Join resourceLocation = new Join("Resources", "ResourceLocation", resId, resId, Join.LEFT_JOIN);
        // ResourceLocation is joined here, before setCriteria, because the site condition below
        // refers to its SITEID column.
        query.addJoin(resourceLocation);
        // Adding site criteria.
        if (siteId > 0) {
            criteria = criteria.and(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL);
        }

        query.setCriteria(criteria);

        // Under restricted access, the query is passed to addSiteCriteria with the current user id
        // only after this method's own criteria are set.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
        }
        return getDataObject(query);
    }

    /**
     * Writes freeLicenseId into LICENSEID of every SoftwareInfo row in the given DataObject, marks
     * each row updated, then persists them with one update call. It returns how many rows were
     * changed. For three installations the result is 3; for none it is 0, and update is still
     * called on the unchanged DataObject.
     */
    @Tables(read = { "SoftwareInfo", "SWInstallationKeyInfo" }, modify = { "SoftwareInfo" })
    public Long allocateFreeLicense(Long freeLicenseId, DataObject installationDO) throws Exception {
        Long allocatedCount = 0l;
        Iterator installationRow = installationDO.getRows("SoftwareInfo");
        while (installationRow.hasNext()) {
            Row row = (Row) installationRow.next();
            row.set("LICENSEID", freeLicenseId);
            installationDO.updateRow(row);
            allocatedCount++;
        }
        update(installationDO);
        return allocatedCount;
    }

    /**
     * Groups license ids by license key. The result maps each LICENSEKEY, or "NA" when the key is
     * null, to the requested ids that carry it, in the order keys first appear in the fetched
     * rows. The passed list must be mutable and is changed: every id found in the table is removed
     * from it, so afterwards it holds only ids with no SoftwareLicenses row.
     */
    @Tables(read = { "SoftwareLicenses" }, modify = {})
    public Map getLicenseKeys(List licenses) throws Exception {
        Map licenseKeys = new LinkedHashMap();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY"));

        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenses.toArray(),
                QueryConstants.IN));
        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("SoftwareLicenses")) {
            Row row = null;
            String licenseKey = null;
            Long resourceId = null;
            Iterator it = dObject.getRows("SoftwareLicenses");
            while (it.hasNext()) {
                row = (Row) it.next();
                resourceId = (Long) row.get("RESOURCEID");
                // Null keys become "NA", so all licenses without a key share a single group.
                licenseKey = (row.get("LICENSEKEY") == null) ? "NA" : (String) row.get("LICENSEKEY");

                ArrayList list = (ArrayList) licenseKeys.get(licenseKey);
                if (list == null) {
                    list = new ArrayList();
                    // Each pass removes the first remaining match by its index, so an id listed
                    // twice in the input is added twice. For example, input [10, 11, 10], with row
                    // 10 keyed "A" and row 11 unkeyed, gives {"A": [10, 10], "NA": [11]} and
                    // leaves the input empty.
                    while (licenses.contains(resourceId)) {
                        list.add(resourceId);
                        licenses.remove(licenses.indexOf(resourceId));
                    }
                    licenseKeys.put(licenseKey, list);
                }
                else {
                    // This branch differs only in reusing the list already stored for the key, so
                    // a second license with key "A" is appended after the first one's ids. The put
                    // stores that same list again.
                    while (licenses.contains(resourceId)) {
                        list.add(resourceId);
                        licenses.remove(licenses.indexOf(resourceId));
                    }
                    licenseKeys.put(licenseKey, list);
                }
            }
        }
        return licenseKeys;
    }

    /**
     * Persists whatever changes the given DataObject holds and returns what update returns; the
     * annotation names SoftwareInfo as the modified table.
     */
    @Tables(read = {}, modify = { "SoftwareInfo" })
    public DataObject updateSoftwareAllocation(DataObject dObject) throws Exception {
        return update(dObject);
    }

    /**
     * Same pass-through as updateSoftwareAllocation, with SoftwareLicenses named as the modified
     * table.
     */
    @Tables(read = {}, modify = { "SoftwareLicenses" })
    public DataObject updateLicense(DataObject dObject) throws Exception {
        return update(dObject);
    }

    /**
     * Deletes a software product together with its license resources, returning "success" or, on
     * any exception, that exception's message. The three association checks never return true:
     * each returns FALSE or throws a localized message followed by an HTML list of the blocking
     * agreements, contracts or purchase orders. A blocked removal therefore appears here as that
     * message, and nothing is deleted. The checks run in the order agreement, contract, purchase
     * order, and the first one to throw stops the rest.
     */
    @Tables(read = { "ComponentDefinitionSoftware", "ContractDetails", "MaintenanceContract", "PurchaseOrder",
            "PurchaseOrderItem" }, modify = { "SoftwareInfo", "ComponentDefinition", "Resources" })
    public String removeSoftwareLicense(Long softwareId) throws Exception {
        String message = "success";
        try {
            Long componentId = null;
            List<Long> licenses = getSoftwareLicenses(softwareId);
            componentId = getSoftwareProductId(softwareId);
            // Do not allow to delete if licenses contains agreement/contract/purchase order association
            if (!isLicensesAssociatedWithAgreement(licenses) && !isLicensesAssociatedWithContract(licenses)
                    && !isLicensesAssociatedWithPO(componentId)) {
                // With no licenses, the detach and delete steps are skipped, which also keeps an
                // empty array out of the IN criteria; the product itself is still deleted.
                if (licenses.size() > 0) {
                    // Detach the licenses from installations, then delete them
                    UpdateQuery updateQuery = new UpdateQueryImpl("SoftwareInfo");
                    // Installations pointing at these licenses have LICENSEID set to null first,
                    // so no SoftwareInfo row still names a license resource removed by the delete
                    // that follows.
                    updateQuery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenses
                            .toArray(), QueryConstants.IN));
                    updateQuery.setUpdateColumn("LICENSEID", null);
                    update(updateQuery);

                    Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenses.toArray(),
                            QueryConstants.IN);
                    delete(criteria);
                }
                // Delete Product
                Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId,
                        QueryConstants.EQUAL);
                // The product row is removed last, by the COMPONENTID from getSoftwareProductId;
                // when no mapping exists, that id is -1.
                delete(criteria);
            }
        }
        catch (DataAccessException dae) {
            // Both catch blocks print the stack trace and return the message, so callers must
            // compare the result with "success" rather than catch exceptions.
            dae.printStackTrace();
            message = dae.getMessage();
        }
        catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        return message;
    }

    /**
     * Maps a software id to its product COMPONENTID through ComponentDefinitionSoftware, reading
     * only the first matching row; it returns -1 when there is none.
     */
    @Tables(read = { "ComponentDefinitionSoftware" }, modify = {})
    private Long getSoftwareProductId(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
                QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("ComponentDefinitionSoftware")) {
            return (Long) dObject.getFirstRow("ComponentDefinitionSoftware").get("COMPONENTID");
        }
        else {
            return -1l;
        }
    }

    /**
     * Reports whether the license's type has ISNODELOCKED set, reading it through a left join from
     * SoftwareLicenses to SoftwareLicenseTypes. When no license type row comes back, the result is
     * false.
     */
    public boolean isNodeLockedLicense(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] licenseTypeId = { "LICENSETYPEID" };
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId,
                Join.LEFT_JOIN);
        sql.addJoin(licenseType);
        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "ISNODELOCKED"));
        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("SoftwareLicenseTypes")) {
            return (Boolean) dObject.getFirstRow("SoftwareLicenseTypes").get("ISNODELOCKED");
        }
        else {
            return false;
        }
    }

    /**
     * Throws when any of the given licenses appears in ContractDetails, with a message that names
     * each linked MaintenanceContract as an HTML list item; otherwise it returns FALSE. An empty
     * list skips the query and returns FALSE directly.
     */
    @Tables(read = { "ContractDetails", "MaintenanceContract" }, modify = {})
    private Boolean isLicensesAssociatedWithContract(List licenses) throws Exception {
        if (licenses.size() > 0) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ContractDetails"));
            sql.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
            sql.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
            // To get the name of the MaintenanceContract
            String[] baseTable = { "CONTRACTID" };
            Join join = new Join("ContractDetails", "MaintenanceContract", baseTable, baseTable, Join.LEFT_JOIN);
            sql.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), licenses.toArray(),
                    QueryConstants.IN);
            sql.setCriteria(criteria);
            DataObject dObject = getDataObject(sql);
            if (dObject.containsTable("MaintenanceContract")) {
                String contractName = "";
                Row row = null;
                Iterator it = dObject.getRows("MaintenanceContract");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    // Each name goes through encodeHTML before being wrapped in li tags, because
                    // the names are embedded in an HTML message.
                    contractName += "<li>" + XSSEncoder.getInstance().encodeHTML((String) row.get("CONTRACTNAME")) + "</li>";
                }
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(
                        "sdp.inventory.softwareAction.moveFailMsg.contract")
                        + "<br>" + contractName);
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Follows the same pattern as the contract check, over LAAssociation rows whose LICENSEID is
     * in the list, and lists the AGREEMENTNUMBER of each linked LicenseAgreement. For example,
     * licenses [5, 6] with 6 tied to agreement "AG-1" give the localized agreement text, a br tag
     * and one list item for "AG-1".
     */
    @Tables(read = { "LAAssociation", "LicenseAgreement" }, modify = {})
    private Boolean isLicensesAssociatedWithAgreement(List licenses) throws Exception {
        if (licenses.size() > 0) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LAAssociation"));
            sql.addSelectColumn(Column.getColumn("LAAssociation", "*"));
            // To get the name of the LicenseAgreement
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "*"));
            Join join = new Join("LAAssociation", "LicenseAgreement", new String[] { "AGREEMENTID" }, new String[] {
                "AGREEMENTID" }, Join.LEFT_JOIN);
            sql.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("LAAssociation", "LICENSEID"), licenses.toArray(),
                    QueryConstants.IN);
            sql.setCriteria(criteria);
            DataObject dObject = getDataObject(sql);
            if (dObject.containsTable("LicenseAgreement")) {
                String agreementNumber = "";
                Row row = null;
                Iterator it = dObject.getRows("LicenseAgreement");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    agreementNumber += "<li>"
                            + XSSEncoder.getInstance().encodeHTML((String) row.get("AGREEMENTNUMBER")) + "</li>";
                }
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(
                        "sdp.inventory.softwareAction.moveFailMsg.agreement")
                        + "<br>" + agreementNumber);
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Checks purchase orders for the whole product rather than for individual licenses. It finds
     * PurchaseOrderItem rows for the product's COMPONENTID whose order status name is neither
     * Closed nor Canceled and collects their PURCHASEORDERIDs. It then loads those orders' PONAME
     * values to build the error message, throwing when any such order exists and otherwise
     * returning FALSE.
     */
    @Tables(read = { "PurchaseOrder", "PurchaseOrderItem" }, modify = {})
    private Boolean isLicensesAssociatedWithPO(Long componentId) throws Exception {
        String[] poStatus = { "Closed", "Canceled" };
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));

        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), componentId,
                QueryConstants.EQUAL);
        String[] poid = { "PURCHASEORDERID" };
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", poid, poid, Join.LEFT_JOIN);
        sql.addJoin(poJoin);
        // PurchaseOrder and POStatus columns are selected alongside their joins, but the loop
        // below reads only the PurchaseOrderItem rows.
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));

        String[] statusid = { "STATUSID" };
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, Join.LEFT_JOIN);
        sql.addJoin(poStatusJoin);
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));
        // Status is compared by STATUSNAME through the POStatus join, so an order in any status
        // other than the two listed blocks the removal.
        criteria = criteria.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), poStatus, QueryConstants.NOT_IN));

        sql.setCriteria(criteria);
        DataObject dObject = getDataObject(sql);
        // The id list can hold the same order more than once when it has several items for the
        // product; the IN criterion of the second query still returns each order row once.
        List list = new ArrayList();
        if (dObject.containsTable("PurchaseOrderItem")) {
            Row row = null;
            Iterator it = dObject.getRows("PurchaseOrderItem");
            while (it.hasNext()) {
                row = (Row) it.next();
                list.add(row.get("PURCHASEORDERID"));
            }
        }
        // The second query runs only when at least one open order was found, which also keeps an
        // empty array out of its IN criterion.
        if (list.size() > 0) {
            sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PONAME"));
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), list.toArray(), QueryConstants.IN);
            sql.setCriteria(criteria);
            dObject = getDataObject(sql);
            if (dObject.containsTable("PurchaseOrder")) {
                String purchaseName = "";
                Row row = null;
                Iterator it = dObject.getRows("PurchaseOrder");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    purchaseName += "<li>" + XSSEncoder.getInstance().encodeHTML((String) row.get("PONAME")) + "</li>";
                }
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(
                        "sdp.inventory.softwareAction.moveFailMsg.po")
                        + "<br>" + purchaseName);
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the RESOURCEIDs of the resources belonging to the software's product, in the order
     * the rows come back; the list is empty when no Resources rows are returned.
     */
    @Tables(read = { "Resources" }, modify = {}, ignoreReadCheck = true)
    public ArrayList<Long> getSoftwareLicenses(Long softwareId) throws Exception {
        ArrayList list = new ArrayList();
        DataObject dObject = getSoftwareLicensesDO(softwareId);
        if (dObject.containsTable("Resources")) {
            Row row = null;
            Iterator it = dObject.getRows("Resources");
            while (it.hasNext()) {
                row = (Row) it.next();
                list.add(row.get("RESOURCEID"));
            }
        }
        return list;
    }

    /**
     * Joins ComponentDefinitionSoftware to Resources on COMPONENTID, so each resource of the
     * product mapped to the software id comes back with its id and name.
     */
    @Tables(read = { "Resources" }, modify = {})
    private DataObject getSoftwareLicensesDO(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));

        String[] compId = { "COMPONENTID" };
        Join join = new Join("ComponentDefinitionSoftware", "Resources", compId, compId, Join.LEFT_JOIN);
        sql.addJoin(join);

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
                QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return getDataObject(sql);
    }

    /**
     * Reads the COMPONENTNAME of one product by COMPONENTID, or null when no row matches.
     */
    @Tables(read = { "ComponentDefinition" }, modify = {})
    private String getSoftwareProductName(Long componentId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId,
                QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("ComponentDefinition")) {
            return (String) dObject.getFirstRow("ComponentDefinition").get("COMPONENTNAME");
        }
        return null;
    }

    /**
     * Loads license types with their compliance tracking, installation type and user access type
     * rows through left joins. A null licenseTypeId sets no criteria and returns every type, while
     * a given id narrows the result to that type. Rows are ordered by LICENSEORDER.
     */
    @Tables(read = { "SoftwareLicenseTypes", "SoftwareComplianceTracking", "SoftwareInstallationTypes",
            "SoftwareUserAccessTypes" }, modify = {})
    public DataObject getSoftwareLicenseTypeDetails(Long licenseTypeId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareUserAccessTypes", "*"));
        String[] trackId = { "TRACKBYID" };
        Join complianceTracking = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId,
                Join.LEFT_JOIN);
        query.addJoin(complianceTracking);
        String[] installationTypeId = { "INSTALLATIONTYPEID" };
        Join instalationType = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId,
                installationTypeId, Join.LEFT_JOIN);
        query.addJoin(instalationType);
        String[] accessTypeId = { "USERACCESSTYPEID" };
        Join userAccessType = new Join("SoftwareLicenseTypes", "SoftwareUserAccessTypes", accessTypeId, accessTypeId,
                Join.LEFT_JOIN);
        query.addJoin(userAccessType);
        if (licenseTypeId != null) {
            query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId,
                    QueryConstants.EQUAL));
        }
        query.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSEORDER"), true));
        return getDataObject(query);
    }

    /**
     * Builds the shared join graph for getLicenseDetails, rooted at Resources, with no criteria or
     * selected columns; the caller adds both. Every join is a left join, so a license resource
     * that lacks any related row still comes back. Tables hanging off SoftwareLicenses are mostly
     * matched from its RESOURCEID to their LICENSEID.
     */
    private SelectQuery getLicenseDetailSQL() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
        // join with ComponentDefinition
        String[] resourceId = { "RESOURCEID" };
        String[] componentId = { "COMPONENTID" };
        Join componentDefinition = new Join("Resources", "ComponentDefinition", componentId, componentId,
                Join.LEFT_JOIN);
        query.addJoin(componentDefinition);

        // join with ComponentDefinitionSoftware
        Join componentSoftware = new Join("ComponentDefinition", "ComponentDefinitionSoftware", componentId, componentId,
                Join.LEFT_JOIN);
        query.addJoin(componentSoftware);
        // join with SoftwareList
        String[] softwareId = { "SOFTWAREID" };
        Join softwareList = new Join("ComponentDefinitionSoftware", "SoftwareList", softwareId, softwareId,
                Join.LEFT_JOIN);
        query.addJoin(softwareList);
        // join with SoftwareLicenses
        Join softwareLicense = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(softwareLicense);
        // Join with LicenseStatus
        String[] statusId = { "STATUSID" };
        Join licenseStatus = new Join("SoftwareLicenses", "LicenseStatus", statusId, statusId, Join.LEFT_JOIN);
        query.addJoin(licenseStatus);
        // left outer join with Organization Licenses
        Join orgLicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(orgLicense);
        // join with SoftwareLicenseTypes
        String[] licenseTypeId = { "LICENSETYPEID" };
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId,
                Join.LEFT_JOIN);
        query.addJoin(licenseType);
        // left outer join with SoftwareInfo
        String[] licenseId = { "LICENSEID" };
        // SoftwareInfo is matched on LICENSEID equal to SoftwareLicenses.RESOURCEID, so a license
        // with several installations yields several joined rows.
        Join softwareInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId, licenseId, Join.LEFT_JOIN);
        query.addJoin(softwareInfo);
        // Left outer join with ResourceCost
        Join resourceCost = new Join("Resources", "ResourceCost", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(resourceCost);
        // left outer join with ResourceCostFactor
        String[] resourceCostFactorId = { "RESOURCECOSTFACTORID" };
        Join resourceCostFactor = new Join("ResourceCost", "ResourceCostFactor", resourceCostFactorId,
                resourceCostFactorId, Join.LEFT_JOIN);
        query.addJoin(resourceCostFactor);
        // left outer join with VendorDefinition
        String[] vendorId = { "VENDORID" };
        Join vendorDefinition = new Join("Resources", "VendorDefinition", vendorId, vendorId, Join.LEFT_JOIN);
        query.addJoin(vendorDefinition);
        // left outer join with Vendors
        String[] orgId = { "ORG_ID" };
        // SDOrganization is reached from VendorDefinition by matching VENDORID to ORG_ID.
        Join sdOrganization = new Join("VendorDefinition", "SDOrganization", vendorId, orgId, Join.LEFT_JOIN);
        query.addJoin(sdOrganization);
        // left outer join with Resources and Resource Location
        Join resourceLocation = new Join("Resources", "ResourceLocation", resourceId, resourceId, Join.LEFT_JOIN);
        query.addJoin(resourceLocation);
        // left outer join with CAL Info
        Join cal = new Join("SoftwareLicenses", "ClientAccessLicense", resourceId, licenseId, Join.LEFT_JOIN);
        query.addJoin(cal);
        // left outer join with licence Options
        String[] licenseOptionId = { "LICENSEOPTIONID" };
        Join licenseOption = new Join("SoftwareLicenses", "SoftwareLicenseOptions", licenseOptionId, licenseOptionId,
                Join.LEFT_JOIN);
        query.addJoin(licenseOption);
        // left outer join with SoftwareManufacturer
        String[] manufacturerId = { "SWMANUFACTURERID" };
        Join manufacturer = new Join("SoftwareList", "SoftwareManufacturer", manufacturerId, manufacturerId,
                Join.LEFT_JOIN);
        query.addJoin(manufacturer);
        // left outer join with Installation type
        String[] installationTypeId = { "INSTALLATIONTYPEID" };
        Join installationType = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId,
                installationTypeId, Join.LEFT_JOIN);
        query.addJoin(installationType);
        // left outer join with Compliance Tracking
        String[] baseTableColumns = { "TRACKBYID" };
        Join complianceTracking = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", baseTableColumns,
                baseTableColumns, Join.LEFT_JOIN);
        query.addJoin(complianceTracking);
        // left outer join with SoftwareLicense_Fields
        Join additionalFields = new Join("SoftwareLicenses", "SoftwareLicense_Fields", resourceId, licenseId,
                Join.LEFT_JOIN);
        query.addJoin(additionalFields);
        // Left outer join with ServerCALInfo
        Join serverCAL = new Join("SoftwareLicenses", "ServerCALInfo", resourceId, licenseId, Join.LEFT_JOIN);
        query.addJoin(serverCAL);
        // left outer join with User Licenses
        Join concurrent = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, Join.LEFT_JOIN);
        query.addJoin(concurrent);
        // left outer join with UserLicenseUsage
        Join concurrentUsage = new Join("UserLicenses", "UserLicenseUsageInfo", licenseId, licenseId, Join.LEFT_JOIN);
        // UserLicenseUsageInfo hangs off UserLicenses rather than SoftwareLicenses, and both are
        // keyed by LICENSEID.
        query.addJoin(concurrentUsage);
        // left outer join with node locked licenses
        Join nodelocked = new Join("SoftwareLicenses", "NodeLockedLicenses", resourceId, licenseId, Join.LEFT_JOIN);
        query.addJoin(nodelocked);

        // left outer join with SystemInfo
        // Not aliased (instead Alias used) to prevent join of SystemInfo and Resources
        Criteria joinCriteria = new Criteria(Column.getColumn("NodeLockedLicenses", "WORKSTATIONID"), Column.getColumn(
                "AllocatedTo", "WORKSTATIONID"), QueryConstants.EQUAL);
        // The SystemInfo row for a node-locked license's machine is joined under the alias
        // AllocatedTo, with an explicit WORKSTATIONID criterion. getLicenseDetails reads
        // WORKSTATIONID and WORKSTATIONNAME from that alias.
        Join allocatedTo = new Join("NodeLockedLicenses", "NodeLockedLicenses", "SystemInfo", "AllocatedTo", joinCriteria,
                Join.LEFT_JOIN);
        query.addJoin(allocatedTo);
        // Left outer join with LAAssociation
        Join laassociation = new Join("SoftwareLicenses", "LAAssociation", resourceId, licenseId, Join.LEFT_JOIN);
        query.addJoin(laassociation);

        // Left outer join with UpgradeLicenses
        String[] upLicenseId = { "UPGRADEDLICENSEID" };
        String[] downLicenseId = { "DOWNGRADEDLICENSEID" };
        // UpgradeLicenses rows are matched where this license is the upgraded one, and
        // DowngradeLicenses rows where it is the downgraded one.
        Join upjoin = new Join("SoftwareLicenses", "UpgradeLicenses", resourceId, upLicenseId, Join.LEFT_JOIN);
        query.addJoin(upjoin);
        Join downjoin = new Join("SoftwareLicenses", "DowngradeLicenses", resourceId, downLicenseId, Join.LEFT_JOIN);
        query.addJoin(downjoin);

        // Left outer join with Downgrade licenses table with license id of include base license
        String[] baseLicenseId = { "BASELICENSEID" };
        // DowngradeLicenses is joined a second time, under the alias isDowngraded and matched on
        // BASELICENSEID, so the same table can be read where this license is the base.
        // getLicenseDetails selects five columns from this alias.
        Join downjoinext = new Join("SoftwareLicenses", "DowngradeLicenses", resourceId, baseLicenseId,
                "SoftwareLicenses", "isDowngraded", Join.LEFT_JOIN);
        query.addJoin(downjoinext);

        String[] agreementId = { "AGREEMENTID" };
        Join liceneAgreement = new Join("LAAssociation", "LicenseAgreement", agreementId, agreementId, Join.LEFT_JOIN);
        // LicenseAgreement is joined after LAAssociation because it is reached through that
        // table's AGREEMENTID.
        query.addJoin(liceneAgreement);

        return query;
    }

    /**
     * Single-id form of getLicenseDetails, which wraps the id into a one-element array.
     */
    @Tables(read = { "Resources", "SoftwareList", "SoftwareInfo", "SoftwareLicenses", "SoftwareLicenseTypes",
            "ResourceCost", "ResourceCostFactor", "VendorDefinition", "SDOrganization", "ResourceLocation",
            "OrganizationLicenses", "ClientAccessLicense", "SoftwareLicenseOptions", "SoftwareManufacturer",
            "SoftwareComplianceTracking", "SoftwareInstallationTypes", "UserLicenses", "UpgradeLicenses",
            "DowngradeLicenses", "NodeLockedLicenses", "SoftwareLicense_Fields", "ServerCALInfo",
            "ComponentDefinitionSoftware", "LicenseAgreement" }, modify = {})
    public DataObject getLicenseDetails(Long licenseId) throws Exception {
        return getLicenseDetails(new Long[] { licenseId });
    }

    /**
     * Runs the shared license-detail query for the given RESOURCEIDs and selects columns from
     * every joined table. A null array passes null to setCriteria instead of an id filter.
     */
    @Tables(read = { "Resources", "SoftwareList", "SoftwareInfo", "SoftwareLicenses", "SoftwareLicenseTypes",
            "ResourceCost", "ResourceCostFactor", "VendorDefinition", "SDOrganization", "ResourceLocation",
            "OrganizationLicenses", "ClientAccessLicense", "SoftwareLicenseOptions", "SoftwareManufacturer",
            "SoftwareComplianceTracking", "SoftwareInstallationTypes", "UserLicenses", "UpgradeLicenses",
            "DowngradeLicenses", "NodeLockedLicenses", "SoftwareLicense_Fields", "ServerCALInfo",
            "ComponentDefinitionSoftware", "LicenseAgreement", "LicenseStatus" }, modify = {})
    public DataObject getLicenseDetails(Long[] licenseId) throws Exception {
        SelectQuery query = getLicenseDetailSQL();
        Criteria criteria = null;
        if (licenseId != null) {
            criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.IN);
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        // Only SOFTWAREINFOID is taken from SoftwareInfo, which is enough to see which
        // installations use the license.
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
        query.addSelectColumn(Column.getColumn("LicenseStatus", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
        query.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        query.addSelectColumn(Column.getColumn("ResourceCostFactor", "*"));
        query.addSelectColumn(Column.getColumn("VendorDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        query.addSelectColumn(Column.getColumn("OrganizationLicenses", "*"));
        query.addSelectColumn(Column.getColumn("ClientAccessLicense", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "*"));
        query.addSelectColumn(Column.getColumn("UserLicenses", "*"));
        query.addSelectColumn(Column.getColumn("UserLicenseUsageInfo", "*"));
        query.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
        query.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
        query.addSelectColumn(Column.getColumn("NodeLockedLicenses", "*"));
        // These columns name the AllocatedTo alias, not SystemInfo, because the join in
        // getLicenseDetailSQL was added under that alias.
        query.addSelectColumn(Column.getColumn("AllocatedTo", "WORKSTATIONID"));
        query.addSelectColumn(Column.getColumn("AllocatedTo", "WORKSTATIONNAME"));
        query.addSelectColumn(Column.getColumn("SoftwareLicense_Fields", "*"));
        query.addSelectColumn(Column.getColumn("ServerCALInfo", "*"));
        query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        query.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
        query.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER"));
        query.addSelectColumn(Column.getColumn("isDowngraded", "ULID"));
        query.addSelectColumn(Column.getColumn("isDowngraded", "BASELICENSEID"));
        query.addSelectColumn(Column.getColumn("isDowngraded", "DOWNGRADEDFROM"));
        query.addSelectColumn(Column.getColumn("isDowngraded", "DOWNGRADEDTO"));
        query.addSelectColumn(Column.getColumn("isDowngraded", "DOWNGRADEDLICENSEID"));
        return getDataObject(query);
    }

    /**
     * Sets LICENSEID on the SoftwareInfo rows of one software on one workstation with a single
     * update query; a null licenseId writes null and so clears the allocation.
     */
    @Tables(read = {}, modify = { "SoftwareInfo" })
    public void allocateLicense(Long softwareId, Long workstationId, Long licenseId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SoftwareInfo");
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId,
                QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.setUpdateColumn("LICENSEID", licenseId);
        update(query);
    }

    /**
     * Adds the given rows inside its own transaction and returns what add returns. On any
     * exception it prints the stack trace, rolls back and returns null instead of rethrowing, so a
     * null result is how the caller sees a failure.
     */
    @Tables(read = {}, modify = { "CALUsageInfo" })
    public DataObject allocateCALLicense(DataObject dObject) throws Exception {
        DataObject allocatedDO = null;
        try {
            beginTransaction();
            allocatedDO = add(dObject);
            commitTransaction();
        }
        catch (Exception e) {
            e.printStackTrace();
            rollbackTransaction();
        }
        return allocatedDO;
    }

    /**
     * Reads one license option's OPTIONNAME, or null when the id matches no row.
     */
    @Tables(read = { "SoftwareLicenseOptions" }, modify = {})
    public String getLicenseOptionName(Long licenseOptionId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenseOptions"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOptionId,
                QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("SoftwareLicenseOptions")) {
            return (String) dObject.getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
        }
        else {
            return null;
        }
    }

    /**
     * Adds upgradedLicenseCount to the base license's current UPGRADEDCOUNT and flags the base as
     * either a downgrade license or a partial upgrade. For example, base count 3, upgraded 2 and
     * installationAllowed 5 give UPGRADEDCOUNT 5 and ISPARTIALUPGRADE true, while upgraded 5 with
     * allowed 5 gives ISDOWNGRADELICENSE true.
     */
    @Tables(read = { "SoftwareLicenses" }, modify = { "SoftwareLicenses" })
    public void updateBaseSoftwareUpgradeCount(Long upgradedLicenseCount, Long baseLicenseId, Long installationAllowed)
            throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), baseLicenseId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "UPGRADEDCOUNT"));
        // The count starts at 0, so a base id with no row adds to zero; the update then matches no
        // row.
        Long baseSWUpgradedCount = 0l;

        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("SoftwareLicenses")) {
            baseSWUpgradedCount = (Long) dObject.getFirstRow("SoftwareLicenses").get("UPGRADEDCOUNT");
        }
        UpdateQuery query = new UpdateQueryImpl("SoftwareLicenses");
        query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), baseLicenseId, QueryConstants.EQUAL));
        // With a null count, UPGRADEDCOUNT is left unchanged.
        if (upgradedLicenseCount != null) {
            query.setUpdateColumn("UPGRADEDCOUNT", baseSWUpgradedCount + upgradedLicenseCount);
        }
        // A null installationAllowed or upgradedLicenseCount is treated like a full upgrade and
        // sets ISDOWNGRADELICENSE; only a known count below the allowed installations sets
        // ISPARTIALUPGRADE.
        if (installationAllowed == null || upgradedLicenseCount == null || upgradedLicenseCount >= installationAllowed) {
            query.setUpdateColumn("ISDOWNGRADELICENSE", Boolean.TRUE);
        }
        else {
            query.setUpdateColumn("ISPARTIALUPGRADE", Boolean.TRUE);
        }
        update(query);
    }

    /**
     * Persists a new or changed license DataObject inside its own transaction and returns the
     * result of update. Unlike allocateCALLicense, a failure is rolled back and then rethrown, so
     * the caller receives the exception.
     */
    @Tables(read = {}, modify = { "Resources", "ResourceCost", "ResourceLocation", "SoftwareLicenses",
            "SoftwareLicense_Fields", "ClientAccessLicense", "ServerCALInfo", "UserLicenses", "UserLicenseUsageInfo",
            "NodeLockedLicenses" })
    public DataObject addSoftwareLicense(DataObject dObject) throws Exception {
        try {
            beginTransaction();
            dObject = update(dObject);
            commitTransaction();
            return dObject;

        } catch(Exception exp) {
            exp.printStackTrace();
            rollbackTransaction();
            throw exp;
        }
        
    }

    /**
     * Loads all SoftwareLicenses columns for the listed RESOURCEIDs.
     */
    @Tables(read = { "SoftwareLicenses" }, modify = {})
    public DataObject getBasicSoftwareLicenseDetails(List<Long> licenseIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseIds.toArray(),
                QueryConstants.IN));
        return getDataObject(sql);
    }
    
    /**
     * Single-id form, which wraps the id in a one-element list.
     */
    @Tables(read = { "SoftwareLicenses" }, modify = {})
    public DataObject getBasicSoftwareLicenseDetails(Long licenseId) throws Exception {
        List licenseIds = new ArrayList(1);
        licenseIds.add(licenseId);
        return getBasicSoftwareLicenseDetails(licenseIds);
    }

    /**
     * Returns the installations currently allocated to a license, as the SoftwareInfo rows whose
     * LICENSEID equals it. The selected columns identify the software, the workstation and the
     * suite flag.
     */
    @Tables(read = { "SoftwareInfo" }, modify = {})
    public DataObject getAllocatedInstallations(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
        sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL));
        return getDataObject(sql);
    }
    
    /**
     * Loads the UpgradeLicenses rows in which the given license is the UPGRADEDLICENSEID.
     */
    @Tables(read = { "UpgradeLicenses" }, modify = {})
    public DataObject getUpgradeLicenseDetails(Long licenseId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        sql.setCriteria(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), licenseId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
        return getDataObject(sql);
    }
    
    /**
     * Moves every installation allocated to oldLicenseId onto renewedLicenseId in one update,
     * using updateWithoutNotify rather than update.
     */
    @Tables(read = {}, modify = { "SoftwareInfo" })
    public void updateLicenseAllocations(Long oldLicenseId, Long renewedLicenseId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SoftwareInfo");
        query.setUpdateColumn("LICENSEID", renewedLicenseId);
        query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), oldLicenseId, QueryConstants.EQUAL));
        updateWithoutNotify(query);
    }
    
    /**
     * Repoints renewal history at the newest license. If license A was renewed to B and B is now
     * renewed to C, the history row whose RENEWEDLICENSEID is B becomes C.
     */
    @Tables(read = {}, modify = { "LicenseRenewalHistory" })
    public void updateAlreadyRenewedHistory(Long oldLicenseId, Long renewedLicenseId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("LicenseRenewalHistory");
        query.setUpdateColumn("RENEWEDLICENSEID", renewedLicenseId);
        query.setCriteria(new Criteria(Column.getColumn("LicenseRenewalHistory", "RENEWEDLICENSEID"), oldLicenseId, QueryConstants.EQUAL));
        updateWithoutNotify(query);
    }
    
}
