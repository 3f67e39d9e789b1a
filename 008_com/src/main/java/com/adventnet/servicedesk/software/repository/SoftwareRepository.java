/*
 * Builds and runs queries over the software inventory tables through the inherited Repository
 * helpers. Most methods read one table, or a join, by id criteria and return the DataObject, or
 * turn its rows into lists and maps through the private rows helper, which yields no rows when a
 * table is absent from the result. Writes go through add, update or delete. addSoftwareCI,
 * saveHotfixDetails and addToSuiteSoftware wrap their writes in a transaction that they roll back
 * before rethrowing on failure; updateSoftwareType begins none. The suite methods share the
 * component lookup of getSuiteComponentSoftwareIds, and both service-pack queries share the list
 * of workstations that already have the hotfix.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The software inventory's reads and writes: software (SoftwareList) with its type, category and
 * manufacturer, its installations on workstations (SoftwareInfo), suites and their components
 * (SuiteSoftwares) and hotfixes (HotFixList, the software they apply to, the workstations that have them).
 */
public class SoftwareRepository extends Repository {

    /**
     * Returns the id of the SoftwareType row whose SOFTWARETYPE equals the given name, or null
     * when no row matches. getManagedSoftware uses it to find the id of "Managed".
     */
    @Tables(read = {"SoftwareType"}, modify = {})
    public Long getSoftwareTypeId(String softwareType) throws Exception {
        DataObject dObj = getDataObject("SoftwareType", new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), softwareType, QueryConstants.EQUAL, false));
        // containsTable is false when the criteria matched no row, which gives null. When several
        // rows match, the id of the first row is returned.
        return dObj.containsTable("SoftwareType") ? (Long) dObj.getFirstRow("SoftwareType").get("SOFTWARETYPEID") : null;
    }

    /**
     * Returns all manufacturer rows, sorted by NAME in ascending order.
     */
    @Tables(read = {"SoftwareManufacturer"}, modify = {})
    public DataObject getSoftwareManufacturerList() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
        query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("SoftwareManufacturer", "NAME"), true));
        return getDataObject(query);
    }

    /**
     * Returns every SoftwareList row, with no filter, sorted by SOFTWARENAME in ascending order.
     */
    @Tables(read = {"SoftwareList"}, modify = {})
    public DataObject getSoftwareList() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
        return getDataObject(query);
    }

    /**
     * Returns the SoftwareList rows whose ids are in the array. The two-argument overload further
     * down excludes the ids it is given instead.
     */
    @Tables(read = {"SoftwareList"}, modify = {})
    public DataObject getSoftwareDetails(Long[] softwareIds) throws Exception {
        return getDataObject("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
    }

    /** The software and its manufacturer. */
    @Tables(read = {"SoftwareList", "SoftwareManufacturer"}, modify = {})
    public DataObject getComponentDetails(Long softwareId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        // A left join, so software with no manufacturer is still returned, with no
        // SoftwareManufacturer row.
        query.addJoin(new Join("SoftwareList", "SoftwareManufacturer", new String[] {"SWMANUFACTURERID"}, new String[] {"SWMANUFACTURERID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
        return getDataObject(query);
    }

    /** The workstations (Resources) with their CI rows. */
    @Tables(read = {"Resources", "CI"}, modify = {})
    public DataObject getWorkstationDetails(Long[] workstationIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        // An inner join, so a resource without a matching CI row is left out of the result.
        query.addJoin(new Join("Resources", "CI", new String[] {"CIID"}, new String[] {"CIID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        query.addSelectColumn(Column.getColumn("CI", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationIds, QueryConstants.IN));
        return getDataObject(query);
    }

    /** The software installed on the workstation. */
    @Tables(read = {"SoftwareInfo"}, modify = {})
    public DataObject getInstalledSoftwareList(Long workstationId) throws Exception {
        // Matches on WORKSTATIONID, so the result holds one SoftwareInfo row for each installation
        // on that workstation.
        return getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
    }

    /** Adds the workstation's new installations (and the CIs made for them). */
    @Tables(read = {}, modify = {"SoftwareInfo", "CI"})
    public DataObject addSoftwareCI(DataObject softwareObject) throws Exception {
        // The add runs in a transaction begun here. On any exception the transaction is rolled
        // back and the same exception is rethrown, so no part of the DataObject is kept.
        beginTransaction();
        try {
            // Returns the DataObject that add gives back, not the argument.
            DataObject dObj = add(softwareObject);
            commitTransaction();
            return dObj;
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
    }

    /**
     * Sets the category of all the given software with one UPDATE, through updateSoftwareColumn.
     */
    @Tables(read = {}, modify = {"SoftwareList"})
    public void updateSoftwareCategory(Long[] softwareIds, Long softwareCategoryId) throws Exception {
        updateSoftwareColumn(softwareIds, "SOFTWARECATEGORYID", softwareCategoryId);
    }

    /**
     * Sets the manufacturer of all the given software with one UPDATE, through
     * updateSoftwareColumn.
     */
    @Tables(read = {}, modify = {"SoftwareList"})
    public void updateSoftwareManufacturer(Long[] softwareIds, Long manufacturerId) throws Exception {
        updateSoftwareColumn(softwareIds, "SWMANUFACTURERID", manufacturerId);
    }

    /**
     * Shared by the category and manufacturer setters. It writes value into column on every
     * SoftwareList row whose SOFTWAREID is in the array. No transaction is begun here.
     */
    private void updateSoftwareColumn(Long[] softwareIds, String column, Long value) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SoftwareList");
        query.setUpdateColumn(column, value);
        query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
        update(query);
    }

    /** The ids that are neither a suite nor a suite's component; null when none is left. */
    @Tables(read = {"SuiteSoftwares"}, modify = {})
    public Long[] removeSuiteSoftwareIds(Long[] softwareIds) throws Exception {
        // The list is a mutable copy, because Arrays.asList alone cannot shrink and the loop below
        // removes from it.
        List<Long> ids = new ArrayList<>(Arrays.asList(softwareIds));
        // Matches rows where an id appears on either side of the link, so both suites and
        // components are found in one read.
        Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareIds, QueryConstants.IN)
                .or(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), softwareIds, QueryConstants.IN));
        DataObject dObj = getDataObject("SuiteSoftwares", criteria);
        for (Iterator it = rows(dObj, "SuiteSoftwares"); it.hasNext();) {
            Row row = (Row) it.next();
            // row.get returns Object, so this calls List.remove(Object) and not remove(int). Each
            // call drops only the first equal element. For example, input [10,11,12] and a row
            // (suite 10, component 11) leave [12]. An id given twice loses only one copy per
            // matching row.
            ids.remove(row.get("SUITESOFTWAREID"));
            ids.remove(row.get("SOFTWAREID"));
        }
        // Callers get null, not an empty array, when every id was a suite or a component.
        return ids.isEmpty() ? null : ids.toArray(new Long[0]);
    }

    /** The software of the ids that already have a CI type (software tracked as CIs). */
    @Tables(read = {"SoftwareList"}, modify = {})
    public DataObject getCITypeAssociatedSoftwares(Long[] softwareIds) throws Exception {
        // The second criterion compares CITYPEID against null with NOT_EQUAL, so only the given
        // ids with a CI type set are returned.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("SoftwareList", "CITYPEID"), null, QueryConstants.NOT_EQUAL));
        return getDataObject("SoftwareList", criteria);
    }

    /** The software of the ids with their installations, to be moved to the software type. */
    @Tables(read = {"SoftwareList", "SoftwareInfo"}, modify = {})
    public DataObject getSoftwareInstallationDetails(Long[] softwareIds, Long softwareTypeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        // A left join, so software with no installation still comes back as a SoftwareList row
        // alone. The softwareTypeId argument is not used in the query.
        query.addJoin(new Join("SoftwareList", "SoftwareInfo", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
        return getDataObject(query);
    }

    /** Writes the software's new type (and the CIs made for it) in the caller's transaction. */
    @Tables(read = {}, modify = {"SoftwareList", "SoftwareInfo", "CI"})
    public DataObject updateSoftwareType(DataObject installationDO) throws Exception {
        // Writes whatever the caller has already changed in the DataObject's rows. Unlike the add
        // methods, no transaction is begun or rolled back here.
        return update(installationDO);
    }

    /** The hotfix and the software it applies to. */
    @Tables(read = {"HotFixList", "HotFixSoftwareInfo", "SoftwareList"}, modify = {})
    public DataObject getHotfixInfo(Long hotfixId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HotFixList"));
        // Both joins are left joins, so a hotfix linked to no software is still returned as its
        // HotFixList row alone.
        query.addJoin(new Join("HotFixList", "HotFixSoftwareInfo", new String[] {"HOTFIXID"}, new String[] {"HOTFIXID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("HotFixSoftwareInfo", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("HotFixList", "*"));
        query.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        query.setCriteria(new Criteria(Column.getColumn("HotFixList", "HOTFIXID"), hotfixId, QueryConstants.EQUAL));
        return getDataObject(query);
    }

    /** Saves the hotfix's name, description and type, and the software it applies to. */
    @Tables(read = {"HotFixList", "HotFixSoftwareInfo"}, modify = {"HotFixList", "HotFixSoftwareInfo"})
    public void saveHotfixDetails(Long hotfixId, String hotfixName, String hotfixDesc, String hotfixType, Long[] softwareIds) throws Exception {
        DataObject dObj = getDataObject("HotFixList", new Criteria(Column.getColumn("HotFixList", "HOTFIXID"), hotfixId, QueryConstants.EQUAL));
        // Fails before anything is changed when the hotfix does not exist.
        if (!dObj.containsTable("HotFixList")) {
            throw new Exception("No hotfix of id " + hotfixId);
        }
        // The row is changed in memory; nothing is written until update further down.
        Row row = dObj.getFirstRow("HotFixList");
        row.set("HOTFIXNAME", hotfixName);
        row.set("DESCRIPTION", hotfixDesc);
        row.set("HOTFIXTYPE", hotfixType);
        dObj.updateRow(row);
        // The current links are merged into the same DataObject so that deleteRows has rows to
        // mark for deletion. Without the merge, the old links would stay in the database next to
        // the new ones.
        DataObject old = getDataObject("HotFixSoftwareInfo", new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL));
        dObj.merge(old);
        dObj.deleteRows("HotFixSoftwareInfo", new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL));
        // With null softwareIds the hotfix ends with no software links. Each id in the array,
        // duplicates included, becomes a new row.
        if (softwareIds != null) {
            for (Long softwareId : softwareIds) {
                Row sw = new Row("HotFixSoftwareInfo");
                sw.set("HOTFIXID", hotfixId);
                sw.set("SOFTWAREID", softwareId);
                dObj.addRow(sw);
            }
        }
        // One transaction writes the field changes, the deleted links and the new links together.
        // On failure it is rolled back and the exception rethrown.
        beginTransaction();
        try {
            update(dObj);
            commitTransaction();
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
    }

    /** Removes the hotfix from the workstations. */
    @Tables(read = {}, modify = {"SystemHotFixInfo"})
    public void deleteHotfixes(Long hotfixId, Long[] workstationIds) throws Exception {
        // Deletes only the rows that have both this hotfix and one of the given workstations.
        // Other workstations keep the hotfix.
        delete(new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN)));
    }

    /** The ids of those software that are of the Managed type. */
    @Tables(read = {"SoftwareList", "SoftwareType"}, modify = {})
    public List<Long> getManagedSoftware(List<Long> softwareIds) throws Exception {
        List<Long> managed = new ArrayList<>();
        // Null or empty input returns an empty list at once, without querying.
        if (softwareIds == null || softwareIds.isEmpty()) {
            return managed;
        }
        // The Managed type's id is looked up by name on each call, through getSoftwareTypeId.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), getSoftwareTypeId("Managed"), QueryConstants.EQUAL));
        for (Iterator it = rows(getDataObject("SoftwareList", criteria), "SoftwareList"); it.hasNext();) {
            managed.add((Long) ((Row) it.next()).get("SOFTWAREID"));
        }
        return managed;
    }

    /** Makes the software components of the suite (those it has not already), one SuiteSoftwares row each. */
    @Tables(read = {"SuiteSoftwares"}, modify = {"SuiteSoftwares"})
    public DataObject addToSuiteSoftware(Long suiteId, List<Long> componentSoftwareIds, boolean createNewSuite) throws Exception {
        // The rows are collected in a new empty DataObject, so only the new links are added.
        DataObject dObj = createNewEmptyDataObject();
        // For a new suite the existing components are not read. Otherwise the components already
        // linked are skipped. For example, suite 5 with component [7] and input [7,8] adds only
        // (5,8).
        List<Long> existing = createNewSuite ? new ArrayList<>() : getSuiteComponentSoftwareIds(suiteId);
        for (Long componentId : componentSoftwareIds) {
            // existing is not updated inside the loop, so an id given twice in
            // componentSoftwareIds gets two rows.
            if (existing.contains(componentId)) {
                continue;
            }
            Row row = new Row("SuiteSoftwares");
            row.set("SUITESOFTWAREID", suiteId);
            row.set("SOFTWAREID", componentId);
            dObj.addRow(row);
        }
        // The add runs in its own transaction, rolled back and rethrown on failure. The result is
        // the DataObject returned by add.
        beginTransaction();
        try {
            dObj = add(dObj);
            commitTransaction();
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        return dObj;
    }

    /** The components of the suite. */
    @Tables(read = {"SuiteSoftwares"}, modify = {})
    public List<Long> getSuiteComponentSoftwareIds(Long suiteSoftwareId) throws Exception {
        List<Long> ids = new ArrayList<>();
        // Matches on the suite's id, so the result is every component linked to it, in row order.
        // A suite with no component gives an empty list.
        DataObject dObj = getDataObject("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteSoftwareId, QueryConstants.EQUAL));
        for (Iterator it = rows(dObj, "SuiteSoftwares"); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get("SOFTWAREID"));
        }
        return ids;
    }

    /** Whether the workstation already has the suite installed (found as a suite installation). */
    @Tables(read = {"SoftwareInfo"}, modify = {})
    public boolean isSuiteAlreadyDiscovered(Long softwareId, Long workstationId) throws Exception {
        // True when any SoftwareInfo row has both this software and this workstation.
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
        return getDataObject("SoftwareInfo", criteria).containsTable("SoftwareInfo");
    }

    /**
     * The workstations on which at least ruleValue of the suite's components are installed (all of
     * them when ruleValue is null).
     */
    @Tables(read = {"SuiteSoftwares", "SoftwareInfo"}, modify = {})
    public List<Long> getMatchedSuiteInstallations(Long softwareId, Long ruleValue) throws Exception {
        List<Long> components = getSuiteComponentSoftwareIds(softwareId);
        List<Long> workstations = new ArrayList<>();
        // A suite with no components matches no workstation, and no installation query is run.
        if (components.isEmpty()) {
            return workstations;
        }
        // Suppose the components are [1,2,3]. With ruleValue null, needed is 3, so a workstation
        // with 1, 2 and 3 is kept and one with only 1 and 2 is dropped. With ruleValue 2, both are
        // kept. With 0 or less, any workstation with at least one component is kept.
        long needed = ruleValue == null ? components.size() : ruleValue;
        DataObject dObj = getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), components.toArray(), QueryConstants.IN));
        java.util.Map<Long, java.util.Set<Object>> found = new java.util.LinkedHashMap<>();
        for (Iterator it = rows(dObj, "SoftwareInfo"); it.hasNext();) {
            Row row = (Row) it.next();
            // The set counts distinct components, so two installation rows of the same component
            // on one workstation count once. The LinkedHashMap keeps workstations in the order
            // they first appear in the rows.
            found.computeIfAbsent((Long) row.get("WORKSTATIONID"), w -> new java.util.HashSet<>()).add(row.get("SOFTWAREID"));
        }
        for (java.util.Map.Entry<Long, java.util.Set<Object>> e : found.entrySet()) {
            if (e.getValue().size() >= needed) {
                workstations.add(e.getKey());
            }
        }
        return workstations;
    }

    /** The software types, name to id, in the order of their names. */
    @Tables(read = {"SoftwareType"}, modify = {})
    public java.util.Map<String, Long> getSoftwareTypes() throws Exception {
        // The LinkedHashMap keeps the sort order of the query. When two types share a name, the
        // later id replaces the earlier one in the first position.
        java.util.Map<String, Long> types = new java.util.LinkedHashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareType"));
        query.addSelectColumn(Column.getColumn("SoftwareType", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"), true));
        for (Iterator it = rows(getDataObject(query), "SoftwareType"); it.hasNext();) {
            Row row = (Row) it.next();
            types.put((String) row.get("SOFTWARETYPE"), (Long) row.get("SOFTWARETYPEID"));
        }
        return types;
    }

    /**
     * Returns the NAME of the manufacturer with this id, or null when there is no such
     * manufacturer.
     */
    @Tables(read = {"SoftwareManufacturer"}, modify = {})
    public String getSoftwareManufacturerName(Long manufacturerId) throws Exception {
        DataObject dObj = getDataObject("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL));
        return dObj.containsTable("SoftwareManufacturer") ? (String) dObj.getFirstRow("SoftwareManufacturer").get("NAME") : null;
    }

    /**
     * Returns the id of the first manufacturer whose NAME matches the given name, or null when
     * none does. The query also passes false to the criterion.
     */
    @Tables(read = {"SoftwareManufacturer"}, modify = {})
    public Long getSoftwareManufacturerId(String manufacturerName) throws Exception {
        DataObject dObj = getDataObject("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), manufacturerName, QueryConstants.EQUAL, false));
        return dObj.containsTable("SoftwareManufacturer") ? (Long) dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID") : null;
    }

    /** Whether a license of the software has an unlimited installation type. */
    public boolean isUnlimitedInstallationPurchased(Long softwareId) throws Exception {
        // True only when getAvailableFreeLicense, called with a null second argument, returns a
        // positive id. A null, zero or negative id gives false.
        Long freeLicenseId = new SoftwareLicenseRepository().getAvailableFreeLicense(softwareId, null);
        return freeLicenseId != null && freeLicenseId > 0;
    }

    /** Whether the workstation already has the suite installed. */
    public boolean isAlreadyDiscovered(Long suiteSoftwareId, Long workstationId) throws Exception {
        // Passes the same two ids to isSuiteAlreadyDiscovered.
        return isSuiteAlreadyDiscovered(suiteSoftwareId, workstationId);
    }

    /** The software of the category (all when it is null or not above 0), but the ids given. */
    @Tables(read = {"SoftwareList"}, modify = {})
    public DataObject getSoftwareDetails(Long[] excludedSoftwareIds, Long categoryId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        Criteria criteria = null;
        // With a category of null, 0 or less, no category filter is set.
        if (categoryId != null && categoryId > 0) {
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARECATEGORYID"), categoryId, QueryConstants.EQUAL);
        }
        // The ids are excluded only when some are given. With category 0 and no ids, criteria
        // stays null and every software is returned. With category 3 and ids [5], the query keeps
        // category 3 and leaves out id 5.
        if (excludedSoftwareIds != null && excludedSoftwareIds.length > 0) {
            Criteria notSelected = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), excludedSoftwareIds, QueryConstants.NOT_IN);
            criteria = criteria == null ? notSelected : criteria.and(notSelected);
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
        return getDataObject(query);
    }

    /** The software categories, id to name. */
    @Tables(read = {"SoftwareCategory"}, modify = {})
    public java.util.Hashtable<Long, String> getSoftwareCategories() throws Exception {
        // The categories come back in no particular order. Hashtable rejects nulls, so a row with
        // a null id or a null name throws a NullPointerException.
        java.util.Hashtable<Long, String> categories = new java.util.Hashtable<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
        query.addSelectColumn(Column.getColumn("SoftwareCategory", "*"));
        for (Iterator it = rows(getDataObject(query), "SoftwareCategory"); it.hasNext();) {
            Row row = (Row) it.next();
            categories.put((Long) row.get("SOFTWARECATEGORYID"), (String) row.get("SOFTWARECATEGORY"));
        }
        return categories;
    }

    /** The software's compliance (1 compliant, 2 under licensed, 3 over licensed), null when not calculated. */
    @Tables(read = {"SWComplianceDetails"}, modify = {})
    public Long getSoftwareComplianceTypeId(Long softwareId) throws Exception {
        // Returns the type of the first matching row; null means no SWComplianceDetails row exists
        // for the software.
        DataObject dObj = getDataObject("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
        return dObj.containsTable("SWComplianceDetails") ? (Long) dObj.getFirstRow("SWComplianceDetails").get("SWCOMPLIANCETYPEID") : null;
    }

    /** The installations of the hotfix (service pack) on workstations. */
    @Tables(read = {"SystemHotFixInfo"}, modify = {})
    public DataObject getServicePackInstalledWorkstations(Long hotfixId) throws Exception {
        // Returns every SystemHotFixInfo row of the hotfix. Both service-pack queries use it to
        // find where the hotfix is already present.
        return getDataObject("SystemHotFixInfo", new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL));
    }

    /** The workstations that have the hotfix. */
    public List<Long> getServicePackInstalledWorkstationList(Long hotfixId) throws Exception {
        List<Long> workstations = new ArrayList<>();
        for (Iterator it = rows(getServicePackInstalledWorkstations(hotfixId), "SystemHotFixInfo"); it.hasNext();) {
            Long workstationId = (Long) ((Row) it.next()).get("WORKSTATIONID");
            // Duplicates are dropped while the order of the rows is kept, so each workstation
            // appears once.
            if (!workstations.contains(workstationId)) {
                workstations.add(workstationId);
            }
        }
        return workstations;
    }

    /** The installations of the software. */
    @Tables(read = {"SoftwareInfo"}, modify = {})
    public DataObject getInstalledWorkstationDetails(Long softwareId) throws Exception {
        // Returns every SoftwareInfo row of the software, one for each installation.
        return getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
    }

    /** The workstations (SystemInfo) that have the software but not the hotfix. */
    @Tables(read = {"SystemInfo", "SoftwareInfo", "SystemHotFixInfo"}, modify = {})
    public DataObject getServicePackNotInstalledWorkstationList(Long softwareId, Long hotfixId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SystemInfo"));
        // An inner join, so only workstations with an installation of the software take part. Only
        // WORKSTATIONID is selected.
        query.addJoin(new Join("SystemInfo", "SoftwareInfo", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        List<Long> installed = getServicePackInstalledWorkstationList(hotfixId);
        // The NOT_IN criterion is added only when some workstation has the hotfix. Otherwise every
        // workstation with the software is returned.
        if (!installed.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), installed.toArray(), QueryConstants.NOT_IN));
        }
        query.setCriteria(criteria);
        return getDataObject(query);
    }

    /** The installations (SoftwareInfo, with their workstation and software) of the hotfix's softwares on workstations that lack the hotfix. */
    public SelectQuery getServicePackNotInstalledSQL(Long hotfixId) throws Exception {
        // The query is built and returned, not run.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        // Joining HotFixSoftwareInfo limits the rows to the software the hotfix applies to.
        // Resources supplies the workstation's name by matching WORKSTATIONID to RESOURCEID.
        query.addJoin(new Join("SoftwareInfo", "HotFixSoftwareInfo", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("SoftwareInfo", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("SoftwareInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        Criteria criteria = new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL);
        // The workstations that have the hotfix are read now and fixed into the query. A
        // workstation that gets the hotfix later is still listed if the query runs after that.
        List<Long> installed = getServicePackInstalledWorkstationList(hotfixId);
        if (!installed.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), installed.toArray(), QueryConstants.NOT_IN));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        return query;
    }

    /**
     * Gives an empty iterator when the DataObject holds no rows of the table, so the loops that
     * use it run zero times instead of failing.
     */
    private static Iterator rows(DataObject dObj, String table) throws Exception {
        return dObj.containsTable(table) ? dObj.getRows(table) : new ArrayList<>().iterator();
    }
}
