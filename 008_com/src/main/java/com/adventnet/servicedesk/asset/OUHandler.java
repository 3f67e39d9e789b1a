/*
 * Imports a directory domain's organizational units into ADOrganizationalUnits, records each
 * unit's parent in ADOUsRelationInfo, and turns the stored units into property lists or a tree for
 * display. processOUInfo wraps processOUInsideTrx in one user transaction. That method either
 * reuses the stored units through getOUsDO and constructOUList, or it seeds a root row, runs a
 * directory sync, rebuilds parent links with populateOURelationship and purges flagged rows.
 * getADUsers and getADComputers resolve the selected unit ids to paths with getFinalOUsList, query
 * each path, join the results and then record the selection through markSelectedOUs, which
 * getComputersForRediscovery later reads back. Parent lookups rest on distinguished-name parsing
 * in getParentString, which skips commas escaped by a backslash.
 */
package com.adventnet.servicedesk.asset;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OUHandler
{
    Hashtable parentIndexTable = new Hashtable();
    ArrayList nullParentList = new ArrayList();
    private Logger logger;

    public OUHandler() {
        this.logger = Logger.getLogger(OUHandler.class.getName());
    }

    /**
     * Runs processOUInsideTrx inside one user transaction, so the root insert, the sync, the
     * relation rebuild and the purge commit or roll back together. On failure it rolls back, puts
     * the timeout back to 300 seconds and rethrows the original exception. The elapsed time is
     * logged on every path through the finally block.
     */
    public ArrayList processOUInfo(final String serverName, final String domainName, final String uName, final String userPassword, final String objectType, final boolean isRefresh) throws Exception {
        final long t1 = System.currentTimeMillis();
        ArrayList resultList = new ArrayList();
        try {
            this.logger.log(Level.INFO, "Before start the transaction to import the ous.");
            // The timeout is set before begin() because a user transaction's timeout applies to
            // transactions started after the call; 3600 seconds leaves room for a large domain
            // sync.
            ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(3600);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            resultList = this.processOUInsideTrx(serverName, domainName, uName, userPassword, objectType, isRefresh);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // Puts the thread's timeout back to 300 seconds for later transactions, so the long
            // limit only covers this import.
            ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
            this.logger.log(Level.INFO, "After commit the transaction.");
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rolling back also removes a root row inserted before a sync that failed or reported
            // an error.
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
            throw e;
        }
        finally {
            final long t2 = System.currentTimeMillis();
            // The integer division truncates, so a run of 1999 ms is logged as 1 second.
            this.logger.log(Level.INFO, "@@@ total time in processOUInfo(..) : " + (t2 - t1) / 1000L + " seconds.");
        }
        return resultList;
    }

    /**
     * Chooses between showing the stored units and syncing from the directory. Without a refresh,
     * stored rows are reused when any exist, and only when none exist is a root row inserted and a
     * sync run. With a refresh the sync always runs, and isFirstImport only records whether rows
     * existed beforehand. serverName, uName and userPassword are not read here. Rows are inserted
     * and deleted, so the caller must supply a transaction, as processOUInfo does.
     */
    public ArrayList processOUInsideTrx(final String serverName, final String domainName, final String uName, final String userPassword, final String objectType, final boolean isRefresh) throws Exception {
        ArrayList ouList = new ArrayList();
        ArrayList domainOUsfromDB = new ArrayList();
        new ArrayList();
        WorkStationDiscoverUtil.getInstance();
        boolean isOUFromAD = false;
        DataObject ousDO = null;
        boolean isFirstImport = true;
        final AssetUtil assetUtil = AssetUtil.getInstance();
        // The domain is expected to be registered already, since its DomainInfo row is read for
        // DOMAINID with no fallback.
        final DataObject domainDO = assetUtil.getDomainInfo(domainName);
        Long domainId = null;
        final Row domainRow = domainDO.getFirstRow("DomainInfo");
        domainId = (Long)domainRow.get("DOMAINID");
        // Starts as an empty Properties so that, when no sync runs, the ERROR_MESSAGE check below
        // finds nothing and passes.
        Properties ouAPIResponse = new Properties();
        if (!isRefresh) {
            ousDO = this.getOUsDO(domainName, null);
            if (ousDO != null && !ousDO.isEmpty()) {
                this.logger.log(Level.INFO, "It is not first import, going to show the ous which was already exist in DB.");
                isFirstImport = false;
                // Builds the display list straight from the loaded rows, with isNodeImported taken
                // from the column that matches objectType.
                domainOUsfromDB = this.constructOUList(ousDO, objectType);
            }
            // Reached when getOUsDO returned no unit rows for the domain, that is on a first
            // import without a refresh.
            if (domainOUsfromDB == null || domainOUsfromDB.isEmpty()) {
                final JSONObject domainJson = ADSDomainHandler.getDomainDetails(domainName);
                final String defaultNamingContext = domainJson.getString("DEFAULT_NAMING_CONTEXT");
                final DataObject rootDO = DataAccessUtil.getInstance().constructDataObject();
                // The domain itself is stored as a unit named after the domain, with its naming
                // context as both path and distinguished name. A top-level unit such as
                // "OU=Sales,DC=corp,DC=local" then has the parent DN "DC=corp,DC=local", which
                // matches this row, so populateOURelationship links it under the root.
                final Row rootRow = new Row("ADOrganizationalUnits");
                rootRow.set("OUNAME", domainName);
                rootRow.set("ADSPATH", defaultNamingContext);
                rootRow.set("DOMAINID", domainId);
                rootRow.set("DISTINGUISHED_NAME", defaultNamingContext);
                rootRow.set("OBJECT_GUID", "-");
                rootDO.addRow(rootRow);
                DataAccessUtil.getInstance().add(rootDO);
                // The sync uses the search string from the stored settings for the
                // organizationalUnit object type. Its result Properties carries ERROR_MESSAGE when
                // the sync fails.
                final Properties ouFWObject = ADSyncUtil.getObjectSettings(null, "organizationalUnit", null);
                final String searchString = (String)ouFWObject.get("SEARCH_STRING");
                ouAPIResponse = ADSyncUtil.synchronizeDomain(domainName, "organizationalUnit", searchString, false);
                isOUFromAD = true;
            }
        }
        else {
            ousDO = this.getOUsDO(domainName, null);
            if (ousDO != null && !ousDO.isEmpty()) {
                isFirstImport = false;
            }
            final Properties ouFWObject = ADSyncUtil.getObjectSettings(null, "organizationalUnit", null);
            final String searchString = (String)ouFWObject.get("SEARCH_STRING");
            // populateOURelationship re-reads the table after this call, so the units it links are
            // whatever is stored once the sync returns.
            ouAPIResponse = ADSyncUtil.synchronizeDomain(domainName, "organizationalUnit", searchString, false);
            isOUFromAD = true;
        }
        // A sync error becomes a ServiceDeskException. In processOUInfo this leads to a rollback,
        // which undoes any root row added above.
        if (ouAPIResponse.get("ERROR_MESSAGE") != null) {
            final ServiceDeskException sde = new ServiceDeskException((String)ouAPIResponse.get("ERROR_MESSAGE"));
            throw sde;
        }
        if (isOUFromAD) {
            // On a first import nothing has been selected yet, so the returned entries carry no
            // isNodeImported flag. Later imports report the stored flag for each unit.
            if (isFirstImport) {
                ouList = this.populateOURelationship(domainId, domainName, false, objectType);
            }
            else {
                ouList = this.populateOURelationship(domainId, domainName, true, objectType);
            }
            final ArrayList unwantedOUIds = new ArrayList();
            // Collects the OUID of every row whose IS_DELETED matches 1. The query has no DOMAINID
            // condition, so flagged rows of every domain are collected, not only this one.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
            sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
            final Criteria c1 = new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), (Object)1, 0);
            sq.setCriteria(c1);
            final DataObject deletedOUs = DataAccessUtil.getInstance().get(sq);
            final Iterator iterator = deletedOUs.getRows("ADOrganizationalUnits");
            while (iterator.hasNext()) {
                final Row row = (Row)iterator.next();
                unwantedOUIds.add((Long)row.get("OUID"));
            }
            if (unwantedOUIds.size() > 0) {
                final Object[] deleteOUsArray = unwantedOUIds.toArray();
                ServiceDeskUtil.getInstance();
                // Under an MSP license the shared-domain mappings for these units are removed
                // first, but only when this domain is shared.
                if (ServiceDeskUtil.isMSPLicense()) {
                    final boolean issharedDomain = MSPFactory.getMSPAssetUtil().isSharedDomain(domainId);
                    if (issharedDomain) {
                        MSPFactory.getMSPAssetUtil().deleteSharedDomainOUMapping(deleteOUsArray);
                    }
                }
                // Relation rows are deleted before the unit rows, so no ADOUsRelationInfo row is
                // left pointing at a removed unit.
                AssetUtil.getInstance().splitDeleteQuery("ADOUsRelationInfo", "OUID", deleteOUsArray, 8, false);
                AssetUtil.getInstance().splitDeleteQuery("ADOrganizationalUnits", "OUID", deleteOUsArray, 8, false);
            }
        }
        else {
            // Without a sync the caller gets the list built from the stored rows, and no relation
            // or purge work is done.
            ouList = domainOUsfromDB;
        }
        return ouList;
    }

    /**
     * Rebuilds every parent link of the domain's units from their distinguished names. The first
     * pass maps each lower-cased DN to its OUID and collects all ids, and their existing relation
     * rows are deleted. The second pass derives each unit's parent DN with getParentString, looks
     * it up in the map and queues a new relation row. Each result entry holds ouId, name,
     * distinguishedName, parentId when a parent was found, and isNodeImported only when isUpdate
     * is true.
     */
    private ArrayList populateOURelationship(final Long domainId, final String domainName, final boolean isUpdate, final String objectType) throws Exception {
        final ArrayList resList = new ArrayList();
        Properties ouProp = null;
        final DataObject ousDO = this.getOUsDO(domainName, null);
        final Hashtable hash = new Hashtable();
        String distinguishedName = null;
        String ouName = null;
        Long ouId = null;
        Long parentId = null;
        Row row = null;
        boolean isUsersImported = false;
        // An objectType of "user" in any case selects ISUSERSIMPORTED; any other value selects
        // ISCOMPUTERSIMPORTED below.
        if (objectType.equalsIgnoreCase("user")) {
            isUsersImported = true;
        }
        Boolean isNodeImported = false;
        final ArrayList deleteOUsIds = new ArrayList();
        final Iterator itr = ousDO.getRows("ADOrganizationalUnits");
        while (itr.hasNext()) {
            ouProp = new Properties();
            row = (Row)itr.next();
            distinguishedName = (String)row.get("DISTINGUISHED_NAME");
            ouId = (Long)row.get("OUID");
            if (ouId != null && distinguishedName != null) {
                // Lower-casing the keys makes the parent lookup case-insensitive, so
                // "OU=Sales,DC=Corp" and "ou=sales,dc=corp" find the same unit.
                hash.put(distinguishedName.toLowerCase(), ouId);
            }
            deleteOUsIds.add(ouId);
        }
        // Old links are deleted before new ones are inserted, so repeated imports do not pile up
        // duplicate relation rows.
        AssetUtil.getInstance().splitDeleteQuery("ADOUsRelationInfo", "OUID", deleteOUsIds.toArray(), 8, false);
        if (!ousDO.isEmpty() && domainId != null) {
            DataObject relDO = ResourcesUtil.getInstance().constructDataObject();
            final Iterator itrObj = ousDO.getRows("ADOrganizationalUnits");
            Row relRow = null;
            while (itrObj.hasNext()) {
                ouProp = new Properties();
                row = (Row)itrObj.next();
                ouId = (Long)row.get("OUID");
                ouName = (String)row.get("OUNAME");
                distinguishedName = (String)row.get("DISTINGUISHED_NAME");
                ouProp.setProperty("ouId", ouId + "");
                ouProp.setProperty("name", ouName);
                ouProp.setProperty("distinguishedName", distinguishedName);
                // Example: the DN "OU=East\,West,OU=Sales,DC=corp,DC=local" yields
                // "OU=Sales,DC=corp,DC=local", because the escaped comma is skipped. The root DN
                // "DC=corp,DC=local" yields "DC=local". That DN is not stored, so the root gets no
                // parent.
                final String parentPath = this.getParentString(distinguishedName);
                if (parentPath != null) {
                    parentId = (Long)hash.get(parentPath.toLowerCase());
                    if (parentId != null && parentId != ouId) {
                        (relRow = new Row("ADOUsRelationInfo")).set("OUID", row.get("OUID"));
                        relRow.set("PARENTOUID", parentId);
                        relDO.addRow(relRow);
                        ouProp.setProperty("parentId", parentId + "");
                    }
                }
                // Only on update does the entry report whether the unit was previously selected
                // for import of the chosen object type.
                if (isUpdate) {
                    if (isUsersImported) {
                        isNodeImported = (Boolean)row.get("ISUSERSIMPORTED");
                    }
                    else {
                        isNodeImported = (Boolean)row.get("ISCOMPUTERSIMPORTED");
                    }
                    ouProp.setProperty("isNodeImported", "" + (boolean)isNodeImported);
                }
                resList.add(ouProp);
            }
            // All new links are inserted in one batch after the loop, once every parent has been
            // resolved from the map.
            if (relDO != null && !relDO.isEmpty()) {
                relDO = ResourcesUtil.getInstance().add(relDO);
            }
        }
        return resList;
    }

    /**
     * Lists a domain's units as Properties with name, adsPath and ouId, joining DomainInfo on
     * DOMAINID to match the domain name. Unlike getOUsDO it applies no IS_DELETED condition. Any
     * exception is printed and turned into a null return, so callers must handle null separately
     * from an empty list.
     */
    public ArrayList getOUSfromDB(final String domainName) {
        try {
            final ArrayList alObj = new ArrayList();
            final String tableName2 = "DomainInfo";
            final String tableName1 = "ADOrganizationalUnits";
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
            sq.addSelectColumn(Column.getColumn(tableName1, "OUID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "OUNAME"));
            sq.addSelectColumn(Column.getColumn(tableName1, "ADSPATH"));
            sq.addSelectColumn(Column.getColumn(tableName1, "DOMAINID"));
            sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
            sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINNAME"));
            final String[] baseColumn = { "DOMAINID" };
            final String[] refColumn = { "DOMAINID" };
            final Join j = new Join(tableName1, tableName2, baseColumn, refColumn, 1);
            sq.addJoin(j);
            final Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), (Object)domainName, 2);
            sq.setCriteria(c);
            final DataObject domainOUDO = DataAccessUtil.getInstance().get(sq);
            final Iterator itrObj = domainOUDO.getRows("ADOrganizationalUnits");
            while (itrObj.hasNext()) {
                // Iterates the ADOrganizationalUnits rows of the joined result, one Properties per
                // unit.
                final int i = 0;
                final Properties propObj = new Properties();
                final Row rowObj = (Row)itrObj.next();
                final String ouName = (String)rowObj.get("OUNAME");
                propObj.setProperty("name", ouName);
                propObj.setProperty("adsPath", (String)rowObj.get("ADSPATH"));
                propObj.setProperty("ouId", rowObj.get("OUID").toString());
                alObj.add(propObj);
            }
            return alObj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a domain's units together with their DomainInfo row and ADOUsRelationInfo rows, joined
     * on DOMAINID and OUID. It keeps units whose IS_DELETED matches 0 and, through an OR branch,
     * the root row whose OUNAME is the domain name whatever its flag. An optional cr narrows the
     * result further. Rows come sorted by OUID ascending, which matters to getOUsASTreeNode
     * because it treats the first list entry as the root.
     */
    public DataObject getOUsDO(final String domainName, final Criteria cr) throws Exception {
        final String tableName = "ADOrganizationalUnits";
        final String tableName2 = "DomainInfo";
        final String tableName3 = "ADOUsRelationInfo";
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINNAME"));
        sq.addSelectColumn(Column.getColumn(tableName3, "OUID"));
        sq.addSelectColumn(Column.getColumn(tableName3, "PARENTOUID"));
        String[] baseColumn = { "DOMAINID" };
        String[] refColumn = { "DOMAINID" };
        final Join j = new Join(tableName, tableName2, baseColumn, refColumn, 1);
        sq.addJoin(j);
        baseColumn = new String[] { "OUID" };
        refColumn = new String[] { "OUID" };
        sq.addJoin(new Join(tableName, tableName3, baseColumn, refColumn, 1));
        Criteria c = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), (Object)domainName, 0, false);
        Criteria crit = new Criteria(Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), (Object)0, 0, false);
        // The OR is grouped inside crit before being ANDed with the domain condition, so the
        // root-name branch cannot pull in units from another domain.
        crit = crit.or(new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), (Object)domainName, 0, false));
        c = c.and(crit);
        if (cr != null) {
            c = c.and(cr);
        }
        sq.setCriteria(c);
        sq.addSortColumn(new SortColumn(Column.getColumn("ADOrganizationalUnits", "OUID"), true));
        final DataObject domainOUDO = DataAccessUtil.getInstance().get(sq);
        return domainOUDO;
    }

    /**
     * Returns ousDO after making sure unit ouId has a parent link. An existing ADOUsRelationInfo
     * row in ousDO wins. Otherwise the parent path is derived from adsPath with getParent and
     * matched against ADSPATH in ousDO, and a found parent is stored at once and also added to
     * ousDO. Later calls that share the same ousDO then see the new link. ouId must parse as a
     * long.
     */
    public DataObject synchOUsRelation(DataObject ousDO, final String adsPath, final String ouId) throws Exception {
        Long parentId = null;
        Criteria c = new Criteria(Column.getColumn("ADOUsRelationInfo", "OUID"), (Object)new Long(ouId), 0);
        if (ousDO != null) {
            parentId = (Long)ousDO.getValue("ADOUsRelationInfo", "PARENTOUID", c);
        }
        if (parentId == null) {
            final String parent = this.getParent(adsPath);
            c = new Criteria(Column.getColumn("ADOrganizationalUnits", "ADSPATH"), (Object)parent, 0, false);
            parentId = (Long)ousDO.getValue("ADOrganizationalUnits", "OUID", c);
            if (parentId != null) {
                if (ousDO == null) {
                    ousDO = ResourcesUtil.getInstance().constructDataObject();
                }
                final Row relRow = new Row("ADOUsRelationInfo");
                relRow.set("OUID", (Object)new Long(ouId));
                relRow.set("PARENTOUID", (Object)parentId);
                // The new row is persisted through its own DataObject, so only this relation row
                // is written, not the whole cached ousDO.
                final DataObject tmpDO = ResourcesUtil.getInstance().constructDataObject();
                tmpDO.addRow(relRow);
                try {
                    ResourcesUtil.getInstance().add(tmpDO);
                }
                catch (Exception e) {
                    throw e;
                }
                // Adding the row to ousDO as well keeps the cached copy in step with the database
                // for later lookups.
                ousDO.addRow(relRow);
            }
        }
        return ousDO;
    }

    /**
     * Builds the display list from a getOUsDO result without further queries. The first pass maps
     * OUID to PARENTOUID from the relation rows, and the second emits one Properties per unit with
     * name, distinguishedName, ouId and parentId when linked. isNodeImported comes from
     * ISUSERSIMPORTED for "user", from ISCOMPUTERSIMPORTED for "computer", and is "false" for any
     * other type. A null ousDO gives an empty list.
     */
    public ArrayList constructOUList(final DataObject ousDO, final String objectType) throws Exception {
        final long t1 = System.currentTimeMillis();
        final ArrayList alObj = new ArrayList();
        if (ousDO != null) {
            Iterator itr = ousDO.getRows("ADOUsRelationInfo");
            final Hashtable hash = new Hashtable();
            while (itr.hasNext()) {
                final Row row = (Row)itr.next();
                final Long ouId = (Long)row.get("OUID");
                final Long parentId = (Long)row.get("PARENTOUID");
                if (ouId != null && parentId != null) {
                    hash.put(ouId, parentId);
                }
            }
            // Entries follow the row order of ousDO, so the OUID sort from getOUsDO carries
            // through to the tree built later.
            final Iterator itrObj = ousDO.getRows("ADOrganizationalUnits");
            Criteria c = null;
            while (itrObj.hasNext()) {
                final int i = 0;
                final Properties propObj = new Properties();
                final Row rowObj = (Row)itrObj.next();
                final String ouName = (String)rowObj.get("OUNAME");
                propObj.setProperty("name", ouName);
                final Long ouId2 = (Long)rowObj.get("OUID");
                propObj.setProperty("distinguishedName", (String)rowObj.get("DISTINGUISHED_NAME"));
                propObj.setProperty("ouId", ouId2.toString());
                final Long parentId2 = (Long)hash.get(ouId2);
                if (parentId2 != null) {
                    propObj.setProperty("parentId", parentId2.toString());
                }
                boolean isUsersImported = false;
                if (objectType.equalsIgnoreCase("user")) {
                    final Boolean isUsersImportedTmp = (Boolean)rowObj.get("ISUSERSIMPORTED");
                    isUsersImported = isUsersImportedTmp;
                }
                else if (objectType.equalsIgnoreCase("computer")) {
                    final Boolean isUsersImportedTmp = (Boolean)rowObj.get("ISCOMPUTERSIMPORTED");
                    isUsersImported = isUsersImportedTmp;
                }
                propObj.setProperty("isNodeImported", isUsersImported + "");
                alObj.add(propObj);
            }
        }
        final long t2 = System.currentTimeMillis();
        // The time is logged both as truncated seconds and as milliseconds, since short runs show
        // 0 seconds.
        this.logger.log(Level.INFO, "Total time taken for constructOUList is " + (t2 - t1) / 1000L + " sec and " + (t2 - t1) + " ms.");
        return alObj;
    }

    /**
     * Fetches the units whose ADSPATH matches adsPath, with both import flags and the owning
     * DomainInfo row, joined on DOMAINID. It returns the raw DataObject, which may be empty.
     */
    public DataObject getOUInfo(final String adsPath) throws Exception {
        final String tableName = "ADOrganizationalUnits";
        final String tableName2 = "DomainInfo";
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "OUID"));
        sq.addSelectColumn(Column.getColumn(tableName, "OUNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ADSPATH"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISUSERSIMPORTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISCOMPUTERSIMPORTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINID"));
        sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINNAME"));
        final String[] baseColumns = { "DOMAINID" };
        final String[] referenceColumns = { "DOMAINID" };
        final Join j1 = new Join(tableName, tableName2, baseColumns, referenceColumns, 1);
        sq.addJoin(j1);
        final Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "ADSPATH"), (Object)adsPath, 2, false);
        sq.setCriteria(c);
        final DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return dObject;
    }

    // Returns the path up to and including the last unescaped '/'.
    private String getLDAPString(String adsPath) {
        boolean iterate = true;
        String ldapString = null;
        while (iterate) {
            final int lastIndex = adsPath.lastIndexOf(47);
            final char charAtPrevPos = adsPath.charAt(lastIndex - 1);
            if (charAtPrevPos == '\\') {
                adsPath = adsPath.substring(0, lastIndex - 1);
                iterate = true;
            }
            else {
                iterate = false;
                ldapString = adsPath.substring(0, lastIndex + 1);
            }
        }
        return ldapString;
    }

    // Returns the path after the first unescaped ','.
    private String getParentString(final String adsPath) {
        // With no comma, indexOf returns -1 and substring(0) returns the whole path unchanged. A
        // single-part DN such as "DC=local" is therefore its own parent string.
        int firstIndex = adsPath.indexOf(44);
        String parentPath = adsPath.substring(firstIndex + 1);
        if (firstIndex > 0) {
            char charAtPrevPos = adsPath.charAt(firstIndex - 1);
            // While the comma just consumed was escaped, each pass drops the text up to the next
            // comma of the remainder. For "OU=A\,B,DC=x" the remainder "B,DC=x" becomes "DC=x".
            while (charAtPrevPos == '\\') {
                firstIndex = parentPath.indexOf(44);
                if (firstIndex != 0) {
                    charAtPrevPos = parentPath.charAt(firstIndex - 1);
                }
                else {
                    charAtPrevPos = '\0';
                }
                parentPath = parentPath.substring(firstIndex + 1);
            }
        }
        return parentPath;
    }

    private String getParent(final String adsPath) {
        final String ldapString = this.getLDAPString(adsPath);
        final String parentPath = this.getParentString(adsPath);
        final String parent = ldapString + parentPath;
        return parent;
    }

    /**
     * Runs one user query per selected unit path and concatenates the results in path order. A
     * failing unit is logged and skipped, and the last exception is rethrown only once every unit
     * has failed; with 3 units and 2 failures, the third unit's users are returned.
     * markSelectedOUs then flags all passed ids for user import, including those that failed. With
     * no ids the loop does nothing and markSelectedOUs only logs.
     */
    public String[] getADUsers(final String serverName, final String domainName, final String uName, final String userPassword, final String[] selectedOUs, final String lastImportTime) throws Exception {
        String[] resultUsersList = new String[0];
        // User queries take the stored ADSPATH as it is; serverName only affects computer paths.
        final Object[] finalOUList = this.getFinalOUsList(selectedOUs, true, serverName);
        int exceptionCount = 0;
        for (int i = 0; i < finalOUList.length; ++i) {
            final String node = (String)finalOUList[i];
            this.logger.log(Level.INFO, "Selected Organizational ===> {0}", node);
            try {
                final String[] usersList = WorkStationDiscoverUtil.getInstance().getADUsers(domainName, node, uName, userPassword, lastImportTime);
                resultUsersList = this.contcatArray(resultUsersList, usersList);
                continue;
            }
            catch (Exception ouException) {
                this.logger.log(Level.SEVERE, "Exception while fetching User List for OU : {0}", node);
                ouException.printStackTrace();
                if (++exceptionCount == finalOUList.length) {
                    this.logger.log(Level.INFO, "Value of exceptionCount : {0} ", exceptionCount);
                    this.logger.log(Level.INFO, "Value of finalOUList.length : {0} ", finalOUList.length);
                    this.logger.log(Level.INFO, "Throwing Exception");
                    throw ouException;
                }
                continue;
            }
        }
        this.markSelectedOUs(selectedOUs, domainName, "user");
        return resultUsersList;
    }

    public String[] getADComputers(final String serverName, final String domainName, final String uName, final String userPassword, final String[] selectedOUs) throws Exception {
        String[] resultComputersList = new String[0];
        int exceptionCount = 0;
        final Object[] finalOUList = this.getFinalOUsList(selectedOUs, false, serverName);
        for (int i = 0; i < finalOUList.length; ++i) {
            final String node = (String)finalOUList[i];
            try {
                final String[] computersList = WorkStationDiscoverUtil.getInstance().getADComputers(domainName, node, uName, userPassword);
                if (computersList == null) {
                    continue;
                }
                resultComputersList = this.contcatArray(resultComputersList, computersList);
            }
            catch (Exception ouException) {
                this.logger.log(Level.SEVERE, "Exception while fetching Computers List for OU : {0}", node);
                ouException.printStackTrace();
                if (++exceptionCount == finalOUList.length) {
                    this.logger.log(Level.INFO, "Value of exceptionCount : {0} ", exceptionCount);
                    this.logger.log(Level.INFO, "Value of finalOUList.length : {0} ", finalOUList.length);
                    this.logger.log(Level.INFO, "Throwing Exception");
                    throw ouException;
                }
            }
        }
        this.markSelectedOUs(selectedOUs, domainName, "computer");
        return resultComputersList;
    }

    /**
     * Makes the stored selection equal the given ids. First the flag for objectType is set to
     * false on every unit of the domain, then set to true for the selected ids in chunks of at
     * most 10000 per update. Under an MSP license each chunk is also recorded for a shared domain.
     * Every id must parse as a long. A non-numeric id throws NumberFormatException after the reset
     * update has already been issued, so the caller's transaction decides what remains.
     */
    public void markSelectedOUs(final String[] selectedOUs, final String domainName, final String objectType) throws Exception {
        // The domain id is resolved from its name. With no match, or an empty selection, nothing
        // is updated and only the log lines below are written.
        final Long domainId = (Long)DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), (Object)domainName, 0), "DOMAINID");
        if (selectedOUs.length > 0 && domainId != null) {
            final long[] selectedOUsArray = new long[selectedOUs.length];
            int select = 0;
            final UpdateQueryImpl updateQuery_1 = new UpdateQueryImpl("ADOrganizationalUnits");
            if (objectType.equalsIgnoreCase("user")) {
                updateQuery_1.setUpdateColumn("ISUSERSIMPORTED", (Object)new Boolean(false));
            }
            else if (objectType.equalsIgnoreCase("computer")) {
                updateQuery_1.setUpdateColumn("ISCOMPUTERSIMPORTED", (Object)new Boolean(false));
            }
            Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), (Object)domainId, 0);
            updateQuery_1.setCriteria(c);
            ResourcesUtil.getInstance().update(updateQuery_1);
            final int ousCount = selectedOUs.length;
            int ousCountRemains = ousCount;
            final int ousLimit = 10000;
            int itr;
            int countToUpdate;
            // Example: 25000 ids run as chunks of 10000, 10000 and 5000, starting at indexes 0,
            // 10000 and 20000, with ousCountRemains falling to 15000, 5000 and 0.
            for (itr = 0; ousCountRemains > 0; ousCountRemains -= countToUpdate) {
                countToUpdate = ((ousCountRemains > ousLimit) ? ousLimit : ousCountRemains);
                final long[] ouArray = new long[countToUpdate];
                int i = 0;
                final int beginIndex = ousLimit * itr;
                ++itr;
                for (i = 0; i < countToUpdate; ++i) {
                    ouArray[i] = Long.parseLong(selectedOUs[i + beginIndex]);
                    selectedOUsArray[select++] = ouArray[i];
                }
                final UpdateQueryImpl updateQuery_2 = new UpdateQueryImpl("ADOrganizationalUnits");
                if (objectType.equalsIgnoreCase("user")) {
                    updateQuery_2.setUpdateColumn("ISUSERSIMPORTED", (Object)new Boolean(true));
                }
                else if (objectType.equalsIgnoreCase("computer")) {
                    updateQuery_2.setUpdateColumn("ISCOMPUTERSIMPORTED", (Object)new Boolean(true));
                }
                c = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), (Object)ouArray, 8);
                updateQuery_2.setCriteria(c);
                ResourcesUtil.getInstance().update(updateQuery_2);
                ServiceDeskUtil.getInstance();
                // The continue only skips the shared-domain marking for a domain that is not
                // shared; the chunk's own update has already run.
                if (ServiceDeskUtil.isMSPLicense()) {
                    final boolean isSharedDomain = MSPFactory.getMSPAssetUtil().isSharedDomain(domainId);
                    if (!isSharedDomain) {
                        continue;
                    }
                    MSPFactory.getMSPAssetUtil().markSelectedSharedOus(domainId, ouArray, objectType);
                }
            }
        }
        else {
            this.logger.log(Level.INFO, "Inside Else part of markSelectedOUs(...)");
            this.logger.log(Level.INFO, "selectedOUs.length : {0} ", selectedOUs.length);
            this.logger.log(Level.INFO, "domainId : {0} ", domainId);
        }
    }

    private Object[] getFinalOUsList(final String[] selectedOUs, final boolean isUser, final String serverName) throws Exception {
        final ArrayList resultArrayList = new ArrayList();
        if (selectedOUs.length > 0) {
            final long[] ouArray = new long[selectedOUs.length];
            for (int i = 0; i < selectedOUs.length; ++i) {
                ouArray[i] = Long.parseLong(selectedOUs[i]);
            }
            final String tableName = "ADOrganizationalUnits";
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "OUID"));
            sq.addSelectColumn(Column.getColumn(tableName, "ADSPATH"));
            final Criteria c = new Criteria(Column.getColumn("ADOrganizationalUnits", "OUID"), (Object)ouArray, 8);
            sq.setCriteria(c);
            final DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if (!dObject.isEmpty()) {
                final Iterator it = dObject.get("ADOrganizationalUnits", "ADSPATH");
                new ArrayList();
                while (it.hasNext()) {
                    String adsPath = (String)it.next();
                    if (!isUser) {
                        adsPath = "LDAP://" + serverName + "/" + adsPath;
                    }
                    resultArrayList.add(adsPath);
                }
            }
        }
        final Object[] finalOUList = resultArrayList.toArray();
        return finalOUList;
    }

    /**
     * Returns a new array holding arrayA's elements followed by arrayB's, leaving both inputs as
     * they were; for example, lengths 2 and 3 give a length-5 result.
     */
    private String[] contcatArray(final String[] arrayA, final String[] arrayB) {
        final String[] resultArray = new String[arrayA.length + arrayB.length];
        System.arraycopy(arrayA, 0, resultArray, 0, arrayA.length);
        System.arraycopy(arrayB, 0, resultArray, arrayA.length, arrayB.length);
        return resultArray;
    }

    /**
     * Repeats a computer scan for a domain from its stored connection data. Domain name,
     * controller, login name and password each stay "" when their table is absent, and the
     * password is read only when login info exists. If any of the domain's units have
     * ISCOMPUTERSIMPORTED matching true, only those units are rescanned through getADComputers,
     * which flags the same set again. Otherwise the whole domain is scanned.
     */
    public String[] getComputersForRediscovery(final Long domainID) throws Exception {
        String[] resultWss = null;
        String domainName = "";
        String domainController = "";
        String domainLoginName = "";
        String password = "";
        final AssetUtil assetUtil = AssetUtil.getInstance();
        final DataObject domainDO = assetUtil.getDomainInfo(domainID);
        if (domainDO.containsTable("DomainInfo")) {
            domainName = (String)domainDO.getFirstRow("DomainInfo").get("DOMAINNAME");
        }
        if (domainDO.containsTable("SDActiveDirectoryInfo")) {
            final Row row = domainDO.getFirstRow("SDActiveDirectoryInfo");
            domainController = (String)row.get("SERVER_NAME");
        }
        if (domainDO.containsTable("DomainLoginInfo")) {
            Row row = domainDO.getFirstRow("DomainLoginInfo");
            domainLoginName = (String)row.get("DOMAINLOGINNAME");
            if (domainDO.containsTable("PasswordInfo")) {
                row = domainDO.getFirstRow("PasswordInfo");
                password = (String)row.get("DOMAINPASSWORD");
            }
        }
        final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
        sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID"));
        sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "ADSPATH"));
        Criteria c_1 = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), (Object)domainID, 0);
        final Criteria c_2 = new Criteria(Column.getColumn("ADOrganizationalUnits", "ISCOMPUTERSIMPORTED"), (Object)true, 0);
        c_1 = c_1.and(c_2);
        sq.setCriteria(c_1);
        final DataObject ouDO = DataAccessUtil.getInstance().get(sq);
        this.logger.log(Level.INFO, "Selected Organizational Units DataObject : {0}", ouDO);
        if (!ouDO.isEmpty()) {
            final Iterator ouIterator = ouDO.get("ADOrganizationalUnits", "OUID");
            final ArrayList ouArrayList = new ArrayList();
            while (ouIterator.hasNext()) {
                // Ids are turned into strings because getADComputers takes string ids, which
                // getFinalOUsList and markSelectedOUs parse back to longs.
                final String ouIdStr = ouIterator.next().toString();
                ouArrayList.add(ouIdStr);
            }
            final Object[] ouObj = ouArrayList.toArray();
            final String[] ouArray = new String[ouObj.length];
            for (int i = 0; i < ouObj.length; ++i) {
                ouArray[i] = (String)ouObj[i];
            }
            resultWss = this.getADComputers(domainController, domainName, domainLoginName, password, ouArray);
        }
        else {
            // Note the argument order here: the domain name comes before the controller, the
            // reverse of getADComputers.
            resultWss = WorkStationDiscoverUtil.getInstance().getComputersInDomain(domainName, domainController, domainLoginName, password);
        }
        return resultWss;
    }

    /**
     * Builds the tree in two passes: first a node per entry keyed by its ouId string, then each
     * entry with a parentId is attached to its parent's node. The node of the first entry is
     * returned as the root, so callers must put the root unit first. Entries without a parentId,
     * apart from the first, stay detached from the returned tree. A null or empty list returns
     * null. Each ouId must fit an int because of Integer.parseInt.
     */
    public TreeNode getOUsASTreeNode(final ArrayList ouList) throws Exception {
        int i = 0;
        int size = 0;
        Properties prop = null;
        final Hashtable tnHash = new Hashtable();
        TreeNode rootTN = null;
        String rootId = null;
        if (ouList != null) {
            size = ouList.size();
        }
        for (i = 0; i < size; ++i) {
            prop = (Properties)ouList.get(i);
            final String ouId = prop.getProperty("ouId");
            if (i == 0) {
                rootId = ouId;
            }
            final String ouName = prop.getProperty("name");
            final TreeNode tnObj = new TreeNode(ouName, Integer.parseInt(ouId));
            tnHash.put(ouId, tnObj);
        }
        for (i = 0; i < size; ++i) {
            prop = (Properties)ouList.get(i);
            final String ouId = prop.getProperty("ouId");
            final String parentId = prop.getProperty("parentId");
            if (parentId != null) {
                final TreeNode parentTN = (TreeNode)tnHash.get(parentId);
                final TreeNode childTN = (TreeNode)tnHash.get(ouId);
                parentTN.addChild(childTN);
            }
        }
        if (rootId != null) {
            rootTN = (TreeNode)tnHash.get(rootId);
        }
        return rootTN;
    }

    /**
     * Inserts one unit row for each list entry that has a name, using adsPath as both ADSPATH and
     * DISTINGUISHED_NAME, then links parents by matching ADSPATH through getParent. With isUpdate,
     * the ids of the rows just inserted are remembered and the domain's full set is reloaded with
     * getOUsDO. Links are then added only for new units, while the result lists every unit with
     * isNodeImported. Without isUpdate, every inserted row is linked.
     */
    private ArrayList populateOUs(final ArrayList ousList, final Long domainId, final String domainName, final boolean isUpdate, final String objectType) throws Exception {
        final ArrayList resList = new ArrayList();
        Properties ouProp = null;
        DataObject resDO = null;
        if (ousList != null && domainId != null) {
            DataObject ousDO = ResourcesUtil.getInstance().constructDataObject();
            DataObject relDO = ResourcesUtil.getInstance().constructDataObject();
            Row r = null;
            int i = 0;
            final int ousCount = ousList.size();
            Properties prop = null;
            for (i = 0; i < ousCount; ++i) {
                prop = (Properties)ousList.get(i);
                r = new Row("ADOrganizationalUnits");
                final String name = prop.getProperty("name");
                if (name != null) {
                    r.set("OUNAME", (Object)name);
                    r.set("ADSPATH", (Object)prop.getProperty("adsPath"));
                    r.set("DOMAINID", (Object)domainId);
                    r.set("DISTINGUISHED_NAME", (Object)prop.getProperty("adsPath"));
                    ousDO.addRow(r);
                }
            }
            // The OUIDs used below are read from the DataObject returned by add, so this
            // reassignment must stay ahead of the id collection.
            ousDO = ResourcesUtil.getInstance().add(ousDO);
            final ArrayList newlyAddedOUList = new ArrayList();
            if (isUpdate) {
                final Iterator itr1 = ousDO.getRows("ADOrganizationalUnits");
                Long tmpouId = null;
                Row row1 = null;
                while (itr1.hasNext()) {
                    row1 = (Row)itr1.next();
                    tmpouId = (Long)row1.get("OUID");
                    newlyAddedOUList.add(tmpouId);
                }
                this.logger.log(Level.INFO, "newlyAddedOUList is : {0}", newlyAddedOUList);
                // Reloading here lets the result and the parent map cover units stored before this
                // call, not only the ones just inserted.
                ousDO = this.getOUsDO(domainName, null);
            }
            Iterator itr2 = ousDO.getRows("ADOrganizationalUnits");
            final Hashtable hash = new Hashtable();
            String adsPath = null;
            String ouName = null;
            Long ouId = null;
            Long parentId = null;
            Row row2 = null;
            while (itr2.hasNext()) {
                row2 = (Row)itr2.next();
                adsPath = (String)row2.get("ADSPATH");
                ouId = (Long)row2.get("OUID");
                if (ouId != null && adsPath != null) {
                    // Keys are lower-cased ADSPATH values, so a parent path that differs only in
                    // case still resolves.
                    hash.put(adsPath.toLowerCase(), ouId);
                }
            }
            itr2 = ousDO.getRows("ADOrganizationalUnits");
            Row relRow = null;
            boolean isUsersImported = false;
            if (objectType.equalsIgnoreCase("user")) {
                isUsersImported = true;
            }
            Boolean isNodeImported = false;
            while (itr2.hasNext()) {
                ouProp = new Properties();
                row2 = (Row)itr2.next();
                ouId = (Long)row2.get("OUID");
                ouName = (String)row2.get("OUNAME");
                adsPath = (String)row2.get("ADSPATH");
                ouProp.setProperty("ouId", ouId + "");
                ouProp.setProperty("adsPath", adsPath);
                ouProp.setProperty("name", ouName);
                final String parentADSPath = this.getParent(adsPath);
                if (parentADSPath != null) {
                    parentId = (Long)hash.get(parentADSPath.toLowerCase());
                    if (parentId != null) {
                        (relRow = new Row("ADOUsRelationInfo")).set("OUID", row2.get("OUID"));
                        relRow.set("PARENTOUID", (Object)parentId);
                        // On update, only newly inserted units get a link, since the units loaded
                        // by getOUsDO already carry their relation rows.
                        if (isUpdate && newlyAddedOUList.contains(ouId)) {
                            relDO.addRow(relRow);
                        }
                        if (!isUpdate) {
                            relDO.addRow(relRow);
                        }
                        ouProp.setProperty("parentId", parentId + "");
                    }
                }
                if (isUpdate) {
                    if (isUsersImported) {
                        isNodeImported = (Boolean)row2.get("ISUSERSIMPORTED");
                    }
                    else {
                        isNodeImported = (Boolean)row2.get("ISCOMPUTERSIMPORTED");
                    }
                    ouProp.setProperty("isNodeImported", "" + isNodeImported.booleanValue());
                }
                resList.add(ouProp);
            }
            // All links are inserted in one batch after every parent has been resolved.
            if (relDO != null && !relDO.isEmpty()) {
                relDO = ResourcesUtil.getInstance().add(relDO);
            }
        }
        return resList;
    }
}
