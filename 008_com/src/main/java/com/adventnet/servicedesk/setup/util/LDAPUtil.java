/*
 * Connects to an LDAP directory, stores its connection settings, registers an LDAP login module
 * and imports directory entries as users. saveLdap or getLdapEnumeration opens an LdapContext.
 * importUsers then runs importLdap, which pages through the search and hands each page to
 * getValuesFromLdap. That method maps attributes to fields and calls addUsersInSDP, which adds or
 * updates each user through the API layer. Managers named by a ReportingTo value are queued in
 * userManagerMap and linked later by importAndAssignManagers and getManagerCount. All import state
 * (counters, per-page maps, the dn-to-id map) lives in fields of the one instance from
 * getInstance, so one import's calls depend on running in this order without interleaving.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONObject;

public class LDAPUtil {

    private static Logger logger = Logger.getLogger(LDAPUtil.class.getName());
    /**
     * Lazily created shared instance returned by getInstance; its instance fields carry import
     * state from one method to the next.
     */
    private static LDAPUtil util = null;
    ADAuthenticationUtil authutil = new ADAuthenticationUtil();
    /**
     * Entries of the page being processed, keyed by the running datacount; getValuesFromLdap and
     * importAndAssignManagers replace it with a fresh map before each search.
     */
    TreeMap usermap = new TreeMap();
    /**
     * Field map (target field name to value) of the entry being built; forSplHandling writes
     * joined values into it, so it has to point at the current entry when that runs.
     */
    TreeMap userlist = new TreeMap();
    /**
     * Per-run counters read by getImportCount and reset by clearImportCount; addUsersInSDP raises
     * addFailure both for rejected API calls and for entries without a login name.
     */
    int addSuccess = 0;
    int addFailure = 0;
    int updateSuccess = 0;
    int totalEntries = 0;
    /**
     * Scratch values for the entry being written in addUsersInSDP; dn is not cleared between
     * entries and is the key used in userDnVsUserIdMap and userManagerMap.
     */
    String user = null;
    String email = null;
    String dn = null;
    String displayname = null;
    String department = null;
    String fullname = "Name not Provided";
    Long ldapid = null;
    /**
     * Count of search results seen since clearImportCount; it keys usermap and is copied into
     * totalEntries, so it keeps growing across pages.
     */
    int datacount = 0;
    /**
     * Pending manager links from user dn to manager dn, filled from a ReportingTo value and
     * drained by getManagerCount once the manager dn appears in userDnVsUserIdMap.
     */
    HashMap<String, String> userManagerMap = new HashMap<String, String>();
    /**
     * dn of each processed entry mapped to its user id, or to null when the add failed; a null
     * still counts for containsKey, so a failed manager is not searched again and its pending
     * links are dropped without setting REPORTINGTO.
     */
    HashMap<String, Long> userDnVsUserIdMap = new HashMap<String, Long>();
    /**
     * Static, so it is shared by every caller; set for the whole of importUsers and cleared in its
     * finally block.
     */
    private static boolean isLdapImportInProgress = false;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static LDAPUtil getInstance() {
        if (util == null) {
            util = new LDAPUtil();
        }
        return util;
    }

    /**
     * Does nothing when isLDAPAuthenticationEnabled already finds an SDPamConf entry for
     * LDAPLoginModule, so repeated calls add no duplicate rows. Otherwise it removes the SDPamConf
     * entry for RememberMeLoginModule, also removes SDRelationalLoginModule when authutil reports
     * AD authentication on, then registers LDAPLoginModule and writes a system log entry.
     */
    public void enableLDAPAuthentication() throws Exception {

        String pammoduletoDelete = "RememberMeLoginModule";

        if (!isLDAPAuthenticationEnabled()) {
            deleteAuthModule_LDAP(pammoduletoDelete);
            if (authutil.isADAuthenticationEnabled()) {
                deleteAuthModule_LDAP("SDRelationalLoginModule");
            }
            insertAuthModule_LDAP("LDAPLoginModule");
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "LDAP Authentication enabled", "", 2, 2);
        }
    }

    /**
     * Looks up the PAMMODULE_ID of the named AaaPamModule row and adds an SDPamConf row pointing
     * at it with EXECORDER 1. The named module has to exist in AaaPamModule for its id to be read.
     */
    private void insertAuthModule_LDAP(String moduleName) throws Exception {
        logger.log(Level.INFO, "Going to insert Auth module : {0}", moduleName);

        String tableName = "AaaPamModule";

        DataObject loginModule = getLoginModuleData(moduleName);
        Row row = loginModule.getFirstRow(tableName);
        Long moduleID = (Long) row.get("PAMMODULE_ID");
        // Starts from an empty DataObject, so the add call stores only the new SDPamConf row.
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();

        Row confRow = new Row("SDPamConf");
        confRow.set("PAMMODULE_ID", moduleID);
        confRow.set("EXECORDER", 1);
        logger.log(Level.INFO, "PAM DataObject to be inserted in SDPamConf: {0}", dobj);
        dobj.addRow(confRow);
        dobj = ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Resolves the module id by name, as insertAuthModule_LDAP does, and deletes the SDPamConf
     * rows carrying that PAMMODULE_ID; the AaaPamModule row itself is kept.
     */
    private void deleteAuthModule_LDAP(String moduleName) throws Exception {
        logger.log(Level.INFO, "Going to delete Auth module : {0}", moduleName);

        String tableName = "AaaPamModule";

        DataObject loginModule = getLoginModuleData(moduleName);
        Row row = loginModule.getFirstRow(tableName);
        Long moduleID = (Long) row.get("PAMMODULE_ID");
        Criteria ct1 = new Criteria(Column.getColumn("SDPamConf", "PAMMODULE_ID"), moduleID, 0);
        DBUtilities.getInstance().deleteRecord(ct1);
    }

    /**
     * Selects PAMMODULE_ID and NAME from the AaaPamModule rows whose NAME is the given module
     * name; both the insert and the delete helper use it.
     */
    private DataObject getLoginModuleData(String loginModule) throws Exception {
        String tableName = "AaaPamModule";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

        sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
        Criteria c = new Criteria(Column.getColumn("AaaPamModule", "NAME"), loginModule, 0);
        sq.setCriteria(c);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Fetches the LDAPAdapter row for the id, which is passed to the criteria as a string.
     */
    public Row editLdap(String ldapId) throws Exception {

        Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapId, 0);
        DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
        Row row = ldapDo.getRow("LDAPAdapter");
        return row;
    }

    /**
     * Clears the form's checkbox selection first, so the form comes back with nothing selected
     * even if the deletion fails. Each value is parsed as a Long outside the try block, so a
     * non-numeric value throws to the caller. For ["4","7"] the audit text is built as "4 ,7 ,"
     * and the trailing comma is removed, giving "4 ,7 ". All chosen adapters are deleted through
     * one criteria over the id array; a failure goes to the system log and is not rethrown. With
     * no selection nothing happens.
     */
    public void deleteLdap(ImportLdapUserForm ldapUserForm) throws Exception {

        String[] checkbox = ldapUserForm.getCheckbox();
        String temp[] = new String[0];
        ldapUserForm.setCheckbox(temp);


        Long[] ldapList = null;
        StringBuffer ldapId = new StringBuffer();
        if (checkbox != null && checkbox.length > 0) {
            ldapList = new Long[checkbox.length];
            for (int m = 0; m < checkbox.length; m++) {
                ldapList[m] = new Long(checkbox[m]);
                ldapId.append(ldapList[m] + " ,");
            }
            ldapId.deleteCharAt(ldapId.length() - 1);
            try {
                Criteria delcri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapList, 8);
                ResourcesUtil.getInstance().delete(delcri);
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Deleted LDAP, LDAPId(s):" + ldapId, "", 2, 3);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Failure while deleting LDAP", e.toString(), 1, 3);
            }
        }
    }

    /**
     * Saves the form as an LDAPAdapter row, then opens an LdapContext with the same settings and
     * returns it. The row is written before the connection is tried, so wrong credentials still
     * leave the saved settings in place, and the method then throws. A non-blank ldapId updates
     * that row. Otherwise a PasswordInfo row and an LDAPAdapter row are added together, and the
     * new id is written back to the form and to the ldapid field.
     */
    public LdapContext saveLdap(ImportLdapUserForm ldapUserForm, String changePwd) throws Exception {

        String ldapID = ldapUserForm.getLdapId();
        String DomainController = ldapUserForm.getDomainController();
        logger.log(Level.INFO, "ldapid:::::::" + ldapID);
        String ldapDomainName = ldapUserForm.getLdapDomainName();
        logger.log(Level.FINE, "saveLdap ldapDomainName::::::: "+ldapDomainName);

        String authType = "";
        String userName = ldapUserForm.getUserName();
        // A non-empty bind user selects the JNDI "SIMPLE" authentication mechanism and an empty or
        // null one selects "NONE"; the same string is stored in IS_SECURED.
        if ((userName != null) && (!userName.equals(""))) {
            authType = "SIMPLE";
        } else {
            authType = "NONE";
        }

        String password = ldapUserForm.getUserPassword();
        // The form carries the password RSA-encrypted; it is decrypted only when it is not blank,
        // and a blank value is used as given.
        if ((password != null) && (!password.trim().equals(""))) {
            password = SecurityUtil.getInstance().decryptDataWithRSA(password);
        }
        String baseDN = ldapUserForm.getBaseDn();
        String searchFilter = ldapUserForm.getSearchFilter();
        String factoryName = ldapUserForm.getInitialContextFactory();
        String samAccountName = ldapUserForm.getLoginAttribute();
        String mail = ldapUserForm.getMailAttribute();
        String distinguishedname = ldapUserForm.getDnAttribute();
        String ldapType = ldapUserForm.getLdapType();
        String connectionmode = "";

        if (DomainController.endsWith("636")) {
            connectionmode = "SSL";
        }

        logger.log(Level.INFO, "Ldap isSecured 2 : {0}", connectionmode);
        logger.log(Level.INFO, "Ldap Type : " + ldapType);

        //FOR UPDATE OR NOT UPDATE
        boolean isupdate = false;

        StringBuffer ldapbuf = new StringBuffer();

        // Audit text of the saved settings; it includes the bind user and leaves out the password.
        ldapbuf.append("authType:" + authType + " ,userName:" + userName + " ,Base DN:" + baseDN + " ,");
        ldapbuf.append("searchFilter:" + searchFilter + " ,factoryName:" + factoryName + " ,samAccountName:" + samAccountName + " ,");
        ldapbuf.append("mail:" + mail + " ,distinguishedname:" + distinguishedname + " ,ldapType:" + ldapType + " ,connectionmode:" + connectionmode + ", domainname:" + ldapDomainName);

        if ((ldapID != null) && (!ldapID.trim().equals(""))) {

            //UPDATE VALUES OF LDAP INTO TABLES.
            Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, 0);
            DataObject dataObj = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
            Row ldapRow = dataObj.getRow("LDAPAdapter");
            ldapid = (Long) ldapRow.get("LDAP_ID");

            // The context factory column is always written with the JNDI LDAP factory class,
            // whatever the form sent.
            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("DOMAINCONTROLLER", DomainController);
            ldapRow.set("IS_SECURED", authType);
            ldapRow.set("USERNAME", userName);

            //IF PASSWORD IS CHANGED.
            if ((changePwd != null) && (!changePwd.trim().equals("")) && (!changePwd.equals("false"))) {
                Long passid = (Long) ldapRow.get("PASSWORDID");
                Criteria crit1 = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passid, 0);
                DataObject passDO = DataAccessUtil.getInstance().get("PasswordInfo", crit1);
                Row passRow = passDO.getRow("PasswordInfo");

                passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));
                passDO.updateRow(passRow);
                ResourcesUtil.getInstance().update(passDO);
                ldapRow.set("PASSWORDID", passRow.get("PASSWORDID"));
            } //IF PASSWORD IS NOT CHANGED.
            else {
                password = getLDAPPassword(ldapRow.get("LDAP_ID").toString());
            }

            ldapRow.set("BASE_DN", baseDN);
            ldapRow.set("SEARCH_FILTER", searchFilter);
            ldapRow.set("LOGIN_ATTRIBUTE", samAccountName);
            ldapRow.set("MAIL_ATTRIBUTE", mail);
            ldapRow.set("DN_ATTRIBUTE", distinguishedname);
            ldapRow.set("LDAPSERVER_TYPE", ldapType);
            // ISIMPORTED goes back to false on every save, so this adapter counts as not imported
            // until importUsers calls setImportedTrue again.
            ldapRow.set("ISIMPORTED", Boolean.valueOf(false));

            ldapRow.set("DOMAINNAME", ldapDomainName);
            dataObj.updateRow(ldapRow);
            ResourcesUtil.getInstance().update(dataObj);
            ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
            isupdate = true;
        } else {//ENTERING VALUES OF LDAP INTO TABLES.

            // Insert path: both rows go into one DataObject and are stored by a single add call.
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();

            Row passRow = new Row("PasswordInfo");
            passRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(password));
            dObj.addRow(passRow);

            Row ldapRow = new Row("LDAPAdapter");

            ldapRow.set("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
            ldapRow.set("DOMAINCONTROLLER", DomainController);
            ldapRow.set("IS_SECURED", authType);
            ldapRow.set("USERNAME", userName);
            // PASSWORDID is copied from the new PasswordInfo row before either row has been
            // stored.
            ldapRow.set("PASSWORDID", passRow.get("PASSWORDID"));
            ldapRow.set("BASE_DN", baseDN);
            ldapRow.set("SEARCH_FILTER", searchFilter);
            ldapRow.set("LOGIN_ATTRIBUTE", samAccountName);
            ldapRow.set("MAIL_ATTRIBUTE", mail);
            ldapRow.set("DN_ATTRIBUTE", distinguishedname);
            ldapRow.set("LDAPSERVER_TYPE", ldapType);
            ldapRow.set("ISIMPORTED", Boolean.valueOf(false));

            ldapRow.set("DOMAINNAME", ldapDomainName);
            dObj.addRow(ldapRow);

            ResourcesUtil.getInstance().add(dObj);
            // The LDAP_ID is read back from the row after the add and kept in the ldapid field.
            ldapid = (Long) ldapRow.get("LDAP_ID");
            ldapUserForm.setLdapId(ldapRow.get("LDAP_ID").toString());
            isupdate = false;
        }

        // The update and insert entries differ only in the last log argument.
        if (isupdate) {
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", ldapbuf.toString(), "", 2, 2);
        } else {
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", ldapbuf.toString(), "", 2, 1);
        }

        //CHECK PASSWORD AUTHENTICATION
        int count = 0;
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Standard JNDI environment keys. The factory key is put twice and the second put replaces
        // factoryName, so the connection always uses the JNDI LDAP factory class.
        env.put("java.naming.factory.initial", factoryName);
        env.put("java.naming.provider.url", DomainController);
        env.put("java.naming.security.authentication", authType);
        env.put("java.naming.security.principal", userName);
        env.put("java.naming.security.credentials", password);
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        // For SSL, both the key store and the trust store are pointed at jssecacerts under
        // jre/lib/security of the root directory; the other branch removes the same four
        // properties. These are process-wide system properties, so whichever branch ran last also
        // applies to later TLS connections in the process.
        if ((connectionmode != null) && (!connectionmode.equals("null")) && "SSL".equals(connectionmode)) {
            env.put("java.naming.security.protocol", "ssl");
            env.put("java.naming.referral", "ignore");

            String rootDir = SDDataManager.getInstance().getRootDir();
            String keystore = rootDir + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
            System.setProperty("javax.net.ssl.keyStore", keystore);
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStore", keystore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } else {
            Properties prop = System.getProperties();
            prop.remove("javax.net.ssl.keyStore");
            prop.remove("javax.net.ssl.keyStorePassword");
            prop.remove("javax.net.ssl.trustStore");
            prop.remove("javax.net.ssl.trustStorePassword");
            System.setProperties(prop);
        }
        // A failed connect or bind is written to the system log with the settings and rethrown;
        // the saved row stays.
        try {
            LdapContext context = new InitialLdapContext(env, null);
            return context;
        } catch (Exception e) {
            e.printStackTrace();
            if (isupdate) {
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while updating LDAP - " + ldapbuf.toString(), e.toString(), 1, 2);
            } else {
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while Adding LDAP - " + ldapbuf.toString(), e.toString(), 1, 1);
            }
            throw e;
        }
    }

    /**
     * Returns the whole SDLdapFieldMap table from the cache. On a miss it loads the table with a
     * null criteria and registers it under the table name; callers filter the rows in memory.
     */
    public DataObject getSDLdapDataObject() throws Exception {
        String cacheName = "SDLDAPFIELDMAP";
        String tableName = "SDLdapFieldMap";

        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
        if (dobj == null) {
            Criteria c = null;
            dobj = DataAccessUtil.getInstance().get(tableName, c);
            ArrayList tables = new ArrayList();
            tables.add(tableName);
            CacheUtil.addToCache(cacheName, dobj, tables);
        }
        return dobj;
    }

    /**
     * Builds the attribute mapping for an import: uppercase LDAP attribute name to target field
     * name, taken from rows with IMPORT true. Rows for this ldapId win; if there are none, rows
     * whose LDAP_ID is null serve as the default; if still none, it logs and throws. A row with
     * LDAPFIELDNAME "mail" and SDFIELDNAME "email" gives "MAIL" to "email". Attribute names that
     * differ only in case keep the last row read.
     */
    public HashMap getFieldMappingForLdapId(Long ldapId) throws Exception {

        String tableName = "SDLdapFieldMap";
        String columnName = "LDAP_ID";

        DataObject dobj = getSDLdapDataObject();

        Criteria crit = new Criteria(Column.getColumn(tableName, columnName), ldapId, 0);
        crit = crit.and(new Criteria(Column.getColumn(tableName, "IMPORT"), true, 0));
        Iterator iterator = dobj.getRows(tableName, crit);
        if (!iterator.hasNext()) {
            crit = new Criteria(Column.getColumn(tableName, columnName), null, 0);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "IMPORT"), true, 0));
            iterator = dobj.getRows(tableName, crit);
        }
        if (!iterator.hasNext()) {
            String errorMessage = "No Entry found for importing in SDLdapFieldMap table for Ldap to Requester field mapping.";
            logger.log(Level.SEVERE, errorMessage);
            throw new Exception(errorMessage);
        }

        HashMap hm = new HashMap();

        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String sdField = (String) row.get("SDFIELDNAME");
            String ldapField = (String) row.get("LDAPFIELDNAME");
            hm.put(ldapField.toUpperCase(), sdField);
        }
        return hm;
    }

    /**
     * Marks the adapter as imported; any failure is only logged, so importUsers still returns its
     * counts.
     */
    public void setImportedTrue(String ldapID) {
        try {
            Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, 0);
            DataObject ldapDo = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
            Row row = ldapDo.getRow("LDAPAdapter");
            row.set("ISIMPORTED", Boolean.valueOf(true));
            ldapDo.updateRow(row);
            ResourcesUtil.getInstance().update(ldapDo);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while setting isimported true in LdapAdapter table");
            ex.printStackTrace();
        }
    }

    /**
     * Runs one full import on an open context and returns counts under "addSuccess", "addFailure",
     * "updateSuccess" and "totalEntries". The static in-progress flag is set on entry and cleared
     * in finally. An exception is printed and the map built so far is returned; that map is empty
     * when the failure came before importAndAssignManagers returned.
     */
    public TreeMap importUsers(LdapContext context, ImportLdapUserForm ldapUserForm) {
        TreeMap countMap = new TreeMap();
        try {
            isLdapImportInProgress = true;

            //SETTING LDAP VALUES
            String ldapID = ldapUserForm.getLdapId();
            String baseDN = ldapUserForm.getBaseDn();
            String searchFilter = ldapUserForm.getSearchFilter();
            String ldapType = ldapUserForm.getLdapType();
            String ldapDomainName = ldapUserForm.getLdapDomainName();
            String ldapDC = ldapUserForm.getDomainController();

            logger.log(Level.INFO, "Ldap Type : " + ldapType + ";  importLdap ldapDomainName : " + ldapDomainName);

            String SystemLogMessage = "LDAP import started for " + ldapDC;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", SystemLogMessage, "", 2, 4);

            HashMap importFieldMap = getFieldMappingForLdapId(new Long(ldapID));

            logger.log(Level.INFO, "Field Map Details : {0}", new Object[]{importFieldMap});

            // A key with '+' after its first character, such as "GIVENNAME+SN", asks for several
            // attributes to be joined into one field; a single such key turns on forSplHandling
            // for every entry.
            Iterator iter = importFieldMap.keySet().iterator();
            boolean needsSpecialHandling = false;
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (key.indexOf("+") > 0) {
                    needsSpecialHandling = true;
                }
            }

            // A fresh dn-to-id map and zeroed counters for this run, because the manager pass uses
            // containsKey on that map to decide which managers still need a search.
            userDnVsUserIdMap = new HashMap<String, Long>();

            clearImportCount();

            // Import the managers of users also followed by assignment
            importLdap(context, ldapUserForm, ldapType, baseDN, searchFilter, importFieldMap, needsSpecialHandling);
            // The combined counts of both passes become this method's result.
            countMap = importAndAssignManagers(context, ldapUserForm, ldapType, baseDN, searchFilter, importFieldMap, needsSpecialHandling);

            // Reached only when importLdap returned without throwing.
            setImportedTrue(ldapID);

            SystemLogMessage = "LDAP import completed successfully.\nDC: " + ldapDC + "\nTotal records: " + countMap.get("totalEntries") + "\nAdded records: " + countMap.get("addSuccess") + "\nOverwritten records: " + countMap.get("updateSuccess") + "\nFailed records: " + countMap.get("addFailure");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "LDAP", SystemLogMessage, "", 2, 4);


        } catch (Exception ex) {
            ex.printStackTrace();
            return countMap;
        } finally {
            isLdapImportInProgress = false;
        }
        return countMap;
    }

    /**
     * Pages through the search with the LDAP paged-results control and calls getValuesFromLdap
     * once per page; that call searches, maps and writes the users of the page. Nothing is
     * imported when ldapType is null. An exception is written to the system log and rethrown to
     * importUsers.
     */
    public void importLdap(LdapContext context, ImportLdapUserForm ldapUserForm, String ldapType, String baseDN, String searchFilter, HashMap importFieldMap, boolean needsSpecialHandling) throws Exception {
        try {

            if (ldapType != null) {

                // Default page size, replaced by the PARAMVALUE of the GlobalConfig row for
                // category LDAP and parameter PAGE_SIZE when that row exists; a non-numeric value
                // throws NumberFormatException here.
                int pageSize = 1000;

                //To get the configured page size 
                DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria globalCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LDAP", 2);
                globalCriteria = globalCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PAGE_SIZE", 2));
                Row globalRow = globalDO.getRow("GlobalConfig", globalCriteria);

                if (globalRow != null) {
                    pageSize = Integer.valueOf(globalRow.getString("PARAMVALUE"));
                }


                byte[] cookie = null;
                // The first request marks the paging control as non-critical, so a server without
                // paging support still answers the search.
                context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, false)});
                do {
                    //Cookie will be null if LDAP search for user import is not paged
                    getValuesFromLdap(context, baseDN, searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling);
                    // The cookie in the server's response control selects the next page. If no
                    // response control arrives, the cookie keeps its previous value, which is null
                    // after the first search, so the loop then ends after one page.
                    Control[] cont = context.getResponseControls();
                    if (cont != null) {
                        for (int i = 0; i < cont.length; i++) {
                            if (cont[i] instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl prrc = (PagedResultsResponseControl) cont[i];
                                int total = prrc.getResultSize();
                                if (total != 0) {
                                    logger.log(Level.INFO, "total : " + total);
                                } else {
                                    logger.log(Level.INFO, "total: unknown");
                                }
                                cookie = prrc.getCookie();
                            }
                        }
                    } else {
                        logger.log(Level.INFO, "No controls were sent from the server");
                    }
                    // Re-activate paged results
                    context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});
                } while (cookie != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "LDAP", "Error while importing users in LDAP", e.toString(), 1, 4);
            throw e;
        }

    }

    /**
     * Second pass that imports the managers of users already handled, links them, and returns the
     * first pass's counts with this pass's counts added. It saves and clears the counters first,
     * so this pass counts only manager entries.
     */
    public TreeMap importAndAssignManagers(LdapContext context, ImportLdapUserForm ldapUserForm, String ldapType, String baseDN, String searchFilter, HashMap importFieldMap, boolean needsSpecialHandling) {
        TreeMap countMap = getImportCount();
        clearImportCount();

        if (!userManagerMap.isEmpty()) {
            int managerCount = getManagerCount();
            while (managerCount > 0) {
                // Works on a copy because entries are removed from userManagerMap during the pass.
                HashMap<String, String> managerMap = (HashMap<String, String>) userManagerMap.clone();
                usermap = new TreeMap();
                Iterator itr = managerMap.keySet().iterator();
                while (itr.hasNext()) {
                    String key = itr.next().toString();
                    // The manager's dn becomes the search base, so getValuesFromLdap searches from
                    // that entry down with the configured filter and then adds or updates what it
                    // finds like any user.
                    baseDN = String.valueOf(managerMap.get(key));
                    // Managers already in userDnVsUserIdMap, failed ones included, are not
                    // searched again, so several users sharing a manager cause a single search.
                    if (!userDnVsUserIdMap.containsKey(baseDN)) { // same DN of the managers may get assigned for different user. 
                        // to handle this we are not importing the same manager entry here.
                        logger.log(Level.INFO, "Going to import manager ::" + baseDN + ":: for the user with dn ::" + key);

                        try {
                            boolean result = getValuesFromLdap(context, baseDN, searchFilter, ldapUserForm, importFieldMap, needsSpecialHandling);
                            // A manager dn with no search results is dropped from the pending
                            // links so that getManagerCount can reach zero.
                            if (!result) {
                                logger.log(Level.INFO, "Manager - " + baseDN + " cannot be imported");
                                userManagerMap.remove(key); // if the manager is not present in LDAP
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Links what this pass resolved and loops while unresolved links remain; managers
                // imported here can add links of their own for the next pass.
                managerCount = getManagerCount();
            }
        }

        TreeMap countMapAfterImportingManagers = getImportCount();
        // totalEntries adds the manager pass's add, failure and update counts instead of its own
        // totalEntries. Example: first pass total 10, added 8, failed 1, updated 1; manager pass
        // added 2, failed 1; result total 13, added 10, failed 2, updated 1.
        countMap.put("totalEntries", Integer.valueOf(((Integer) countMap.get("totalEntries")).intValue() + ((Integer) countMapAfterImportingManagers.get("addSuccess")).intValue() + ((Integer) countMapAfterImportingManagers.get("addFailure")).intValue() + ((Integer) countMapAfterImportingManagers.get("updateSuccess")).intValue()));
        countMap.put("addSuccess", Integer.valueOf(((Integer) countMap.get("addSuccess")).intValue() + ((Integer) countMapAfterImportingManagers.get("addSuccess")).intValue()));
        countMap.put("addFailure", Integer.valueOf(((Integer) countMap.get("addFailure")).intValue() + ((Integer) countMapAfterImportingManagers.get("addFailure")).intValue()));
        countMap.put("updateSuccess", Integer.valueOf(((Integer) countMap.get("updateSuccess")).intValue() + ((Integer) countMapAfterImportingManagers.get("updateSuccess")).intValue()));
        return countMap;
    }

    /**
     * For each pending user dn whose manager dn is in userDnVsUserIdMap, sets that user's
     * REPORTINGTO to the manager's id and removes the link, then returns the number of links still
     * open. setReportingTo skips null ids, so links to users whose add failed are removed without
     * an update.
     */
    public int getManagerCount() {
        Iterator itr = ((HashMap<String, String>) userManagerMap.clone()).keySet().iterator();

        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (userDnVsUserIdMap.containsKey(userManagerMap.get(key))) {
                setReportingTo(userDnVsUserIdMap.get(key), userDnVsUserIdMap.get(userManagerMap.get(key)));
                userManagerMap.remove(key);
            }
        }
        return userManagerMap.size();
    }

    /**
     * Also resets datacount, so the next search result counts as the first one and the attribute
     * dump in getValuesFromLdap runs again.
     */
    public void clearImportCount() {
        totalEntries = 0;
        datacount = 0;
        addSuccess = 0;
        addFailure = 0;
        updateSuccess = 0;
    }

    /**
     * Writes REPORTINGTO on the SDUser row with the given USERID; does nothing when either id is
     * null, and a failed update is only logged.
     */
    public void setReportingTo(Long userID, Long reportingToID) {
        if ((reportingToID != null) && (userID != null)) {
            try {
                UpdateQuery uq = new UpdateQueryImpl("SDUser");
                uq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, 0));
                uq.setUpdateColumn("REPORTINGTO", reportingToID);
                ResourcesUtil.getInstance().update(uq);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while trying to update the reportingto id ::" + reportingToID + ":: for the user with id ::" + userID);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Snapshot of the counters as boxed Integers; importAndAssignManagers casts the values back to
     * Integer.
     */
    public TreeMap getImportCount() {
        TreeMap tm = new TreeMap();
        tm.put("addSuccess", addSuccess);
        tm.put("addFailure", addFailure);
        tm.put("updateSuccess", updateSuccess);
        tm.put("totalEntries", totalEntries);
        return tm;
    }

    /**
     * Turns each entry of usermap into a user JSON for the API, adding it when no existing user
     * matches and updating the match otherwise. For each entry it maps name parts, contact fields
     * and identity, finds an existing user id, resolves site and department, and routes leftover
     * values to additional fields or to the pending manager links. Each entry raises addSuccess,
     * updateSuccess or addFailure; an error on one entry is printed and the loop goes on with the
     * next.
     */
    public void addUsersInSDP(ImportLdapUserForm ldapUserForm, HashMap importFieldMap) {
        String office = null;
        Long accID = null;
        String defSiteName = null;
        String ldapDomainName = ldapUserForm.getLdapDomainName();
        String domainName = "-";

        HashMap toBeImportedSDFieldMap = new HashMap();
        // Reverse lookup keyed by uppercase target field: the mapping "MAIL" to "email" gives
        // "EMAIL" to "MAIL". The checks below use it to ask whether a field is mapped at all.
        Iterator itr = importFieldMap.keySet().iterator();
        while (itr.hasNext()) {
            String key = String.valueOf(itr.next());
            toBeImportedSDFieldMap.put(importFieldMap.get(key).toString().toUpperCase(), key);
        }

        try {
            // Under the MSP license the form's account name is parsed as an account id; that
            // account's default site is the fallback site and the form's domain name is used for
            // login lookups. Without it the domain is "-".
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                accID = new Long(ldapUserForm.getAccountName());
                defSiteName = ServiceDeskUtil.getInstance().getSiteName(MSPFactory.getAccountUtil().getDefaultSiteForAccount(accID));
                domainName = ldapDomainName;
            }

            // datacount is cumulative, so after several pages totalEntries holds every entry seen
            // since the counters were last cleared.
            totalEntries = datacount;

            boolean overrideUserSite = false;
            Map<String, Long> loginNameVsUserdsMap = null;

            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                overrideUserSite = MSPFactory.getMSPDeskUtil().overrideUserSite();
                loginNameVsUserdsMap = MSPFactory.getMSPDeskUtil().getLoginNamesVsUserIdsForAccount(accID);
            }

            Set set = usermap.keySet();
            itr = set.iterator();

            TreeMap userDataList = new TreeMap();
            boolean isUserExists = false;

            while (itr.hasNext()) {
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    office = defSiteName;
                }
                JSONObject userInputData = new JSONObject();
                user = null;
                fullname = null;
                try {
                    userDataList = (TreeMap) usermap.get(itr.next());
                    // udfFieldList starts with all of the entry's values; each value used below is
                    // removed, and what is left at the end becomes an additional field or a
                    // manager link.
                    TreeMap udfFieldList = (TreeMap) userDataList.clone();
                    udfFieldList.remove("cn");
                    // The name comes from displayname when it has a value, otherwise from the
                    // login value in lower case.
                    if (userDataList.containsKey("displayname") || userDataList.containsKey("user")) {
                        if (userDataList.get("displayname") != null) {
                            fullname = (String) userDataList.get("displayname");
                        } else {
                            fullname = userDataList.get("user").toString().toLowerCase();
                        }
                        udfFieldList.remove("displayname");
                        userInputData.put("name", fullname);
                    }
                    if (userDataList.containsKey("firstName")) {
                        userInputData.put("first_name", userDataList.get("firstName").toString());
                        udfFieldList.remove("firstName");
                    }
                    if (userDataList.containsKey("middleName")) {
                        userInputData.put("middle_name", userDataList.get("middleName").toString());
                        udfFieldList.remove("middleName");
                    }
                    if (userDataList.containsKey("lastName")) {
                        userInputData.put("last_name", userDataList.get("lastName").toString());
                        udfFieldList.remove("lastName");
                    }

                    userInputData.put("isFrom", "LDAP");
                    if (userDataList.containsKey("ldapid")) {
                        userInputData.put("ldap_id", userDataList.get("ldapid").toString());
                        udfFieldList.remove("ldapid");
                    }

//-------------------Setting the value of distinguishedName
                    if (userDataList.containsKey("dn")) {
                        dn = (String) userDataList.get("dn");
                        userInputData.put("dn", dn);
                        udfFieldList.remove("dn");
                    }

//---------------------Setting the email of the user
                    if (userDataList.containsKey("email")) {
                        // Email, phone, mobile, job title and employee id are sent only when the
                        // field is in the mapping; otherwise they stay in udfFieldList and go
                        // through the additional-field path.
                        if (toBeImportedSDFieldMap.containsKey("email".toUpperCase())) {
                            userInputData.put("email_id", (String) userDataList.get("email"));
                            udfFieldList.remove("email");
                        }
                    }

                    //---------------------Setting the phone of the user
                    if (userDataList.containsKey("phone")) {
                        if (toBeImportedSDFieldMap.containsKey("phone".toUpperCase())) {
                            userInputData.put("phone", (String) userDataList.get("phone"));
                            udfFieldList.remove("phone");
                        }
                    }

                    //---------------------Setting the mobile of the user
                    if (userDataList.containsKey("mobile")) {
                        if (toBeImportedSDFieldMap.containsKey("mobile".toUpperCase())) {
                            userInputData.put("mobile", (String) userDataList.get("mobile"));
                            udfFieldList.remove("mobile");
                        }
                    }

                    /*
                     * added for handling the jobtitle and employeeid 
                     */
                    //---------------------Setting the jobTitle of the user
                    if (userDataList.containsKey("jobTitle")) {
                        if (toBeImportedSDFieldMap.containsKey("jobTitle".toUpperCase())) {
                            userInputData.put("jobtitle", userDataList.get("jobTitle"));
                            udfFieldList.remove("jobTitle");
                        }
                    }

                    //---------------------Setting the employeeid of the user
                    if (userDataList.containsKey("employeeid")) {
                        if (toBeImportedSDFieldMap.containsKey("employeeid".toUpperCase())) {
                            userInputData.put("employee_id", userDataList.get("employeeid"));
                            udfFieldList.remove("employeeid");
                        }
                    }





//---------------------Setting the user of the user
                    if (userDataList.containsKey("user")) {
                        // An existing user is looked for by login name and domain first ("-"
                        // outside MSP), then under MSP in the account's login-name map, and then,
                        // when email-based import is on, by email.
                        user = (String) userDataList.get("user");
                        if (user != null) {
                            Long userId = null;
                            Criteria c2 = new Criteria(Column.getColumn("AaaLogin", "NAME"), user, 0, false);
                            Criteria cri2 = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false);
                            c2 = c2.and(cri2);
                            userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", c2, "USER_ID");
                            logger.log(Level.FINE, "criteria::::" + c2);

                            if (ServiceDeskUtil.getInstance().isMSPLicense() && userId == null) {
                                userId = loginNameVsUserdsMap.get(user);
                            }

                            /* Enables email ID as Requester Login Name */
                            boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
                            // Outside MSP an email match is dropped when that user's login has a
                            // domain other than "-", so email matching only reaches logins stored
                            // with domain "-".
                            if (isEmailIDBased && (userId == null) && (userDataList.get("email") != null)) {
                                userId = UserAdminUtil.getInstance().getUserId((String) userDataList.get("email"));
                                if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    Criteria dcri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0, false);
                                    String domain = (String) DBUtilities.getInstance().getResultObject("AaaLogin", dcri, "DOMAINNAME");
                                    if ((domain != null) && (!domain.equals("-"))) {
                                        userId = null;
                                    }
                                }
                            }

                            logger.log(Level.INFO, "userid::::::::::" + userId);
                            logger.log(Level.INFO, "email::::::::::" + (String) userDataList.get("email"));
                            // A new user gets the lower-cased login name and the password from
                            // getUserExactPassword. An existing user gets a password only when it
                            // has no login name yet, and carries its id so the update path knows
                            // which user to change.
                            if (userId == null) {
                                isUserExists = false;
                                userInputData.put("login_name", user.toLowerCase());
                                userInputData.put("password", ServiceDeskUtil.getInstance().getUserExactPassword());
                            } else {
                                isUserExists = true;
                                userInputData.put("login_name", user.toLowerCase());
                                if (ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null) {
                                    userInputData.put("password", ServiceDeskUtil.getInstance().getUserExactPassword());
                                }
                                userInputData.put("id", userId.toString());
                            }
                        }
                        udfFieldList.remove("user");
                    }

//---------------------Setting the Department for the user
			String deptId = null;
                    // Department is resolved only when it is both present and mapped. Outside MSP
                    // the site starts empty. An existing user's current site is taken first, and a
                    // mapped office value replaces it, except that under MSP an existing user
                    // keeps its site unless overrideUserSite is on. Under MSP a new user without
                    // an office value falls back to the account's default site.
                    if (userDataList.containsKey("department") && (toBeImportedSDFieldMap.containsKey("department".toUpperCase()))) {
                        department = null;
                        if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                            office = null;
                        }

                        Long userPreSiteID = null;
                        if (userDataList.get("department") != null) {
                            department = (String) userDataList.get("department");
                        }

                        if(isUserExists){
                            userPreSiteID=ServiceDeskUtil.getInstance().getRequesterSite(new Long(userInputData.getString("id")));
                            office = (String) ServiceDeskUtil.getInstance().getAllSite().get(userPreSiteID);
                        }

                        if (toBeImportedSDFieldMap.containsKey("office".toUpperCase())) { 
                            //checking imported field is present or not
                            if (userDataList.get("office") == null) {
                                if (ServiceDeskUtil.getInstance().isMSPLicense() && (!isUserExists)) {
                                    office = defSiteName;
                                }
                            } else {
                                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                    if (!isUserExists || overrideUserSite) {
                                        office = (String) userDataList.get("office");
                                    }
                                } else {
                                    office = (String) userDataList.get("office");
                                }
                            }
                        }
                        // Under MSP the department is looked up within the account.
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            deptId = CSVUtil.getInstance().getDepartmentID(department, office, accID.toString());
                        } else {
                            deptId = CSVUtil.getInstance().getDepartmentID(department, office);
                        }

	                udfFieldList.remove("department");
	            }

                    //Only for the site details is present and department details is not present.
                    if ((toBeImportedSDFieldMap.containsKey("department".toUpperCase()) && userDataList.containsKey("department")) || ((!userDataList.containsKey("office")) || userDataList.get("office")==null || (!toBeImportedSDFieldMap.containsKey("office".toUpperCase())))) {
                        if (ServiceDeskUtil.getInstance().isMSPLicense() && (!isUserExists)) {
                            if (toBeImportedSDFieldMap.containsKey("office".toUpperCase())) {
                                if (userDataList.get("office") == null) {
                                    office = defSiteName;
                                } else {
                                    office = (String) userDataList.get("office");
                                }
                            }
                            deptId = CSVUtil.getInstance().getDepartmentID(null,office,accID.toString());
                        }
                    } 
                    
                    //Bidirectional mapping of site and department
                    else {
                        department = null;
                        office = (String) userDataList.get("office");
                        deptId = CSVUtil.getInstance().getDepartmentID(department, office);
                    }
            	    
			//Finally adding the values to JSON
            	    if ((deptId != null) && (!"None".equals(deptId))) {
                        JSONObject deptJSON = new JSONObject();
                        deptJSON.put("id", deptId);
                        userInputData.put("department", deptJSON );
                    }


// updating the additional fields
                    udfFieldList.remove("office");
                    
                    JSONObject additionalFieldJSON = new JSONObject();

                    if (udfFieldList.size() > 0) {
                        Set udfset = udfFieldList.keySet();
                        Iterator udfitr = udfset.iterator();
                        while (udfitr.hasNext()) {
                            String sdUDFKey = String.valueOf(udfitr.next());
                            // A leftover ReportingTo value is taken as the manager's dn and queued
                            // under this entry's dn for importAndAssignManagers; it is not sent
                            // with the user.
                            if (("ReportingTo".equalsIgnoreCase(sdUDFKey)) && toBeImportedSDFieldMap.containsKey("REPORTINGTO")) {
                                String managerDN = String.valueOf(udfFieldList.get(sdUDFKey));
                                userManagerMap.put(dn, managerDN);
                            } else {
                                Boolean isUpdated = false;
                                // A field that maps to a CI attribute column is written into
                                // userInputData by CMDBUtil, and isUpdated reports whether that
                                // happened.
                                String attributeColumn = getAttributeColumnName(sdUDFKey, toBeImportedSDFieldMap);
                                String value = String.valueOf(udfFieldList.get(sdUDFKey));
                                if (attributeColumn != "") {
                                    try {
                                        isUpdated = CMDBUtil.getInstance().setAttributeNameAndValueInJSON("COLUMNNAME", attributeColumn, value, false, userInputData, ServiceDeskUtil.getInstance().getADFieldDateFormat(), CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")));
                                    } catch (Exception e) {
                                        logger.log(Level.SEVERE, "Exception when trying to additional field name for {0}. Proceeding with next field", attributeColumn);
                                        e.printStackTrace();
                                    }
                                }if (isUpdated == false && sdUDFKey.startsWith("udf_") && value!=null) {//when isUpdated is false or any additional field in columns is available
                                    try{
                                    // For a pick-list key the attribute id is the last underscore
                                    // part, so "udf_pick_301" gives 301. A value not yet among the
                                    // list's options is added to the list through
                                    // updateCIAttribute before the user is saved; errors here are
                                    // logged and the value is still sent.
                                    if(sdUDFKey.startsWith("udf_pick")){
                                      String arr[]=sdUDFKey.split("_");
                                      Long attributeId=Long.parseLong(arr[arr.length-1]);
                                      Long templateId=CustomModuleUtil.getCustomTemplateId("User");
					  JSONObject jsonobj = new JSONObject();
                                    	try {
                                    	  jsonobj = AdditionalFieldUtil.getAttributeProperties(attributeId,templateId);
                                    	}
					catch(Exception e) {
					   logger.log(Level.INFO,"Error obtained while getting the picklist values");
					   e.printStackTrace();
					}
                                    	ArrayList<String> pickListValues = new ArrayList<String>(Arrays.asList((String[])jsonobj.get("values")));
					logger.log(Level.FINE,"The picklist values are "+pickListValues);
					if(!pickListValues.contains(value) && value != null) {
					  HashMap<String, String> map = new HashMap<String, String>();
					  map.put("attDescription",String.valueOf(jsonobj.get("description")));
                                	  map.put("templateId",String.valueOf(jsonobj.get("templateId")));
                                	  map.put("attributeId",String.valueOf(attributeId));
                                	  map.put("attName",String.valueOf(jsonobj.get("fieldName")));
                                	  map.put("attDefaultValue",String.valueOf(jsonobj.get("defaultValue")));
                                	  map.put("fieldType",String.valueOf(jsonobj.get("fieldType")));
                                	  map.put("addPick",value.toString());
                                	  Long uid = AdditionalFieldUtil.updateCIAttribute(map);
                                	  if(uid==-1)
                                	  {
                                		  logger.log(Level.INFO,"Failed while updating the picklist");
                                	  }
                                    }
                                  }
                                 } 
                                 catch(Exception e) {
                                 	logger.log(Level.INFO,"Exception occured while handling picklist field");
                                 	e.printStackTrace();
                                 }
                                 if(sdUDFKey.startsWith("udf_mline")){
				  // Multi-line fields have "\r\n" line endings turned into "\n".
				  value=value.replaceAll("\\r\\n", "\n");
				  }
                                    additionalFieldJSON.put(sdUDFKey, value);
                                }
                            }
                        }
                        if(additionalFieldJSON.length()>0) {
                                userInputData.put("user_udf_fields", additionalFieldJSON);
                        }
                    } else {
                        logger.log(Level.INFO, "SD LDAP Map is null. Processing only default fields in LDAP import");
                    }

//---------------------------------------
                    Long userID=null;
                    // Entries without a login name are not sent and count as addFailure.
                    if (user != null) {
                        DataObject dObject = null;
			if (!isUserExists) {
                           //To add a new user
                            try {
			    	String password1=userInputData.optString("password");
				
				APIRequest apiRequest=null;
				userInputData.put("dataFrom", "LDAP");
				
				Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
						
				// With an MDH setup the user goes through the "orguser" entity. That is allowed
				// only when org-admin operations are enabled for the thread or the thread carries
				// isSchedule "true"; any other MDH case throws and is counted as a failure.
				// Without MDH the "user" entity is used.
				if((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule)))
				{
					apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null,false, false, false,MDHThreadLocal.getUserId(),true,null,true);
				}
				else if(MDHSettings.getInstance().isMDHSetup())
				{
					throw new Exception("User cannot be added");
				}
				else
				{
					apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null,false, false, false,MDHThreadLocal.getUserId(),true,null,true);
				}
				JSONObject status = apiRequest.er.getResultJSON(
			    	EntityOperation.ADD);
                                    // A non-success status is logged with the first message list
                                    // and turned into an exception, so the catch below counts
                                    // addFailure.
                                    if(!(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)))
                                    {
                                        logger.log(Level.INFO, "Error in Importing User (ADD) - " + user +". Continuing");
                                        JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.ADD).optJSONObject("response_status");

                                        if(jObj.optString("status").equals("failed"))
                                        {
                                            logger.log(Level.INFO, ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages")+"");
                                        }
                                        throw new Exception("User : "+ userInputData.getString("name")+" not imported in LDAP");
                                    }
                                    addSuccess++;
					// The new id is read from the "orguser" result, or from "user" when that is
					// absent, and is later stored against this entry's dn.
					JSONObject userResponseJSON = (JSONObject) status.opt("orguser");

                                        if (userResponseJSON == null)
                                        {
                                            userResponseJSON = (JSONObject) status.opt("user");
                                        }
                                        userID = userResponseJSON.getLong("id");


                            } catch (Exception ettn) {
                                logger.log(Level.INFO, "Error in Importing User (ADD) - " + user + ".  Continuing");
                                ettn.printStackTrace();
                                addFailure++;
                            } finally {
                                    // Removed after each add, whatever its outcome.
                                    MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                            }
                        } else {
                            //To update details of a user
                            try {
				// The id moves from the request body to the call argument, and the entity is
				// chosen as for adds.
				userID=userInputData.getLong("id");
				userInputData.remove("id");
				userInputData.put("dataFrom", "LDAP");
     						 
    				APIRequest apiRequest=null;
				Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
						
				if((MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isOrgAdminOperationEnabled()) || (MDHSettings.getInstance().isMDHSetup() && isSchedule != null && "true".equals(isSchedule)))
				{
					apiRequest = SDPAPIUtil.invokeAPICall("orguser", userID, EntityOperation.UPDATE, userInputData, null, null, null,false, false, false,MDHThreadLocal.getUserId(),true,null,true);
				}
				else if(MDHSettings.getInstance().isMDHSetup())
				{
					throw new Exception("User cannot be updated");
				}
				else
				{
					apiRequest = SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.UPDATE, userInputData, null, null, null,false, false, false,MDHThreadLocal.getUserId(),true,null,true);
				}
    
                                    if(!(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS))){
                                            logger.log(Level.INFO,"Error in Importing User (UPDATE) - " + user + ". Continuing");

                                        JSONObject jObj = apiRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");

                                        if (jObj.optString("status").equals("failed"))
                                        {
                                            logger.log(Level.INFO,((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages")+"");
                                        }
                                        throw new Exception("User : " + userInputData.getString("name") + " not updated through LDAP");
                                    }

                                logger.log(Level.INFO, "user Updated Successfully using API");
				updateSuccess++;
                        	
                            } catch (Exception epn) {
                                logger.log(Level.INFO, "Error in Importing User (UPDATE) - " + user + ". Continuing");
                                epn.printStackTrace();
                                addFailure++;
                            }
                        }
                    } else {
                        if(fullname!=null)
                        {
                            logger.log(Level.INFO, "Error in Importing User without loginname - " + fullname);
                        }
                        else
                        {
                            logger.log(Level.INFO, "Error in Importing User without loginname");
                        }
                        
                        addFailure++;
                    }
                    // Stored for every entry that gets this far: the new or existing id, or null
                    // when an add failed or there was no login name. importAndAssignManagers and
                    // getManagerCount read this map.
                    userDnVsUserIdMap.put(dn, userID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" when the field is not in the mapping, and BusinessImpact maps directly to
     * IMPACTID. Otherwise it finds the attribute by name among the attributes of the User CI type
     * and its parent types and returns its COLUMNNAME, or "" when no row matches or any error
     * occurs.
     */
    public String getAttributeColumnName(String sdfield, HashMap toBeImportedSDFieldMap) {
        if (!toBeImportedSDFieldMap.containsKey(sdfield.toUpperCase())) {
            return "";
        }
        if ("BusinessImpact".equalsIgnoreCase(sdfield) && toBeImportedSDFieldMap.containsKey("BUSINESSIMPACT")) {
            return "IMPACTID";
        }
        try {
            Long reqCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
            Vector parentTypeVec = CMDBUtil.getInstance().getParentCITypeIds(reqCITypeId, null);
            DataObject attrDo = CMDBUtil.getInstance().getCITypeAttrDOFromCache(parentTypeVec);
            Row attributeColumnRow = attrDo.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "ATTRIBUTE"), sdfield, 0));
            if (attributeColumnRow == null) {
                return "";
            }
            return String.valueOf(attributeColumnRow.get("COLUMNNAME"));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while getting the columnname value of attribute");
            ex.printStackTrace();

            return "";
        }
    }

    /**
     * Joins LDAPAdapter to PasswordInfo on PASSWORDID and decodes DOMAINPASSWORD with
     * Encoder.convertFromBase; saveLdap stores that column through Encoder.convertToNewBase.
     */
    public String getLDAPPassword(String ldapID) throws Exception {
        //LDAP PASSWORD
        String password = null;

        SelectQueryImpl selq = new SelectQueryImpl(new Table("LDAPAdapter"));
        selq.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
        selq.addSelectColumn(new Column("PasswordInfo", "DOMAINPASSWORD"));
        selq.addSelectColumn(new Column("PasswordInfo", "PASSWORDID"));
        Criteria crit = new Criteria(Column.getColumn("LDAPAdapter", "LDAP_ID"), ldapID, 0);
        selq.setCriteria(crit);
        String[] baseTableColumns1 = {"PASSWORDID"};
        Join joinid = new Join("LDAPAdapter", "PasswordInfo", baseTableColumns1, baseTableColumns1, 2);
        selq.addJoin(joinid);

        DataObject daob = ResourcesUtil.getInstance().get(selq);
        Row modulenamerow = daob.getFirstRow("PasswordInfo");
        password = Encoder.convertFromBase((String) modulenamerow.get("DOMAINPASSWORD"));
        return password;
    }

    /**
     * Opens a context from the stored settings of an existing adapter and writes the id into the
     * form. Unlike saveLdap it never sets the SSL properties and always removes them. The stored
     * factory name is read, but the JNDI LDAP factory class is used. Errors are printed and
     * rethrown.
     */
    public LdapContext getLdapEnumeration(String ldapID, ImportLdapUserForm ldapUserForm) throws Exception {

        //GETTING VALUES OF LDAP
        Row row = editLdap(ldapID);

        //SETTING LDAP VALUES.
        String DomainController = (String) row.get("DOMAINCONTROLLER");

        String authType = "";
        String userName = (String) row.get("USERNAME");

        if ((userName != null) && (!userName.equals(""))) {
            authType = "SIMPLE";
        } else {
            authType = "NONE";
        }

        String ldapType = (String) row.get("LDAPSERVER_TYPE");


        String password = getLDAPPassword(ldapID);
        String baseDN = (String) row.get("BASE_DN");
        String searchFilter = (String) row.get("SEARCH_FILTER");
        String factoryName = (String) row.get("INITIAL_CONTEXT_FACTORY");

        ldapUserForm.setLdapId(ldapID);

        logger.log(Level.INFO, "Ldap Type : " + ldapType);

        //CHECK PASSWORD AUTHENTICATION
        int count = 0;
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.provider.url", DomainController);
        env.put("java.naming.security.authentication", authType);
        env.put("java.naming.security.principal", userName);
        env.put("java.naming.security.credentials", password);
        env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");


        Properties prop = System.getProperties();
        prop.remove("javax.net.ssl.keyStore");
        prop.remove("javax.net.ssl.keyStorePassword");
        prop.remove("javax.net.ssl.trustStore");
        prop.remove("javax.net.ssl.trustStorePassword");
        System.setProperties(prop);

        try {
            LdapContext context = new InitialLdapContext(env, null);
            return context;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * True when any adapter row has ISIMPORTED true.
     */
    public Boolean isLDAPImported() throws Exception {
        Criteria cri = new Criteria(Column.getColumn("LDAPAdapter", "ISIMPORTED"), true, 0);
        DataObject ldapDO = DataAccessUtil.getInstance().get("LDAPAdapter", cri);
        if (!ldapDO.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Copies a stored row into the form for editing, with the password field set to empty.
     * DOMAINNAME is filled only under the MSP license. IS_SECURED, where saveLdap keeps the auth
     * type, fills both the security-authentication and the isSecured properties.
     */
    public void setLDAPFormValues(String ldapId, ImportLdapUserForm ldapUserForm, Row ldapRow) throws Exception {
        ldapUserForm.setLdapId(ldapId);
        ldapUserForm.setDomainController((String) ldapRow.get("DOMAINCONTROLLER"));
        ldapUserForm.setSecurityAuthentication((String) ldapRow.get("IS_SECURED"));
        ldapUserForm.setUserName((String) ldapRow.get("USERNAME"));
        ldapUserForm.setUserPassword("");
        ldapUserForm.setBaseDn((String) ldapRow.get("BASE_DN"));
        ldapUserForm.setSearchFilter((String) ldapRow.get("SEARCH_FILTER"));
        ldapUserForm.setInitialContextFactory((String) ldapRow.get("INITIAL_CONTEXT_FACTORY"));
        ldapUserForm.setLoginAttribute((String) ldapRow.get("LOGIN_ATTRIBUTE"));
        ldapUserForm.setMailAttribute((String) ldapRow.get("MAIL_ATTRIBUTE"));
        ldapUserForm.setDnAttribute((String) ldapRow.get("DN_ATTRIBUTE"));
        ldapUserForm.setLdapType((String) ldapRow.get("LDAPSERVER_TYPE"));
        ldapUserForm.setIsSecured((String) ldapRow.get("IS_SECURED"));
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            ldapUserForm.setLdapDomainName((String) ldapRow.get("DOMAINNAME"));
        }
    }

    /**
     * Runs one search and passes the results to addUsersInSDP; it returns false without writing
     * anything when the search finds no entries. The requested attributes are the login, dn, CN
     * and OU attributes plus every mapped attribute. Each entry becomes a map of target field
     * names, stored in usermap under the running datacount.
     */
    private boolean getValuesFromLdap(LdapContext context, String baseDN, String searchFilter, ImportLdapUserForm ldapUserForm, HashMap fieldMap, boolean needsSpecialHandling) throws Exception {

        HashMap variableMap = null;
        usermap = new TreeMap();
        // Both attribute names are uppercased because the lookup below uppercases the attribute
        // ids the server returns.
        String samAccountName = ldapUserForm.getLoginAttribute().toUpperCase();
        String distinguishedname = ldapUserForm.getDnAttribute().toUpperCase();
        String ldapType = ldapUserForm.getLdapType();
        String ldapID = ldapUserForm.getLdapId();

        //Variables
        HashMap<String, String> baseProps = new HashMap<String, String>();
        baseProps.put(samAccountName, "user");
        baseProps.put(distinguishedname, "distinguishedname");
        baseProps.put(ldapID, "ldapid");
        baseProps.put("CN", "cn");
        baseProps.put("OU", "ou");

        //properties which are stored dynamically based on user mapping
        HashMap<String, String> customProps = new HashMap<String, String>();
        Iterator customIter1 = fieldMap.keySet().iterator();
        while (customIter1.hasNext()) {
            String key = (String) customIter1.next();
            String value = (String) fieldMap.get(key);
            customProps.put(key, value);
        }

        // As we seperating full name we are manully setting the mapping
        if (!customProps.containsKey("displayname")) {
            customProps.put("DISPLAYNAME", "displayname");
            customProps.put("FULLNAME", "fullname");
        }

        // Mapped entries are merged after the base entries, so a mapped attribute with the same
        // name as a base key replaces its field name.
        baseProps.putAll(customProps);
        boolean isOpenOrNovell = false;
        // Checking LDAP type
        if ((ldapType != null) && (ldapType.equals("Novell eDirectory") || ldapType.equals("OpenLDAP"))) {
            isOpenOrNovell = true;
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The server returns only these attributes, across the whole subtree below baseDN.
        controls.setReturningAttributes(baseProps.keySet().toArray(new String[]{}));
        NamingEnumeration answer = context.search(baseDN, searchFilter, controls);

        if (!answer.hasMoreElements()) {
            logger.log(Level.INFO, "No User is available for Base DN - " + baseDN + " with Search Filter - " + searchFilter);
            return false;
        }
        while (answer.hasMoreElements()) {
            variableMap = new HashMap<String, String>();
            datacount++;
            userlist = new TreeMap();
            SearchResult sr = (SearchResult) answer.next();
            String searchstr = sr.toString();
            // SearchResult.toString starts with the entry name relative to baseDN, followed by
            // ':', so an entry named "cn=X" gives "cn=X"; that is later joined with baseDN to
            // build a dn.
            String openLDAPCN = searchstr.substring(0, searchstr.indexOf(":"));
            Attributes attribs = sr.getAttributes(); // Here we get all Attribute variables 
            NamingEnumeration en = attribs.getIDs(); // Here we get the related Object variable

            // Runs only for the first entry since the counters were cleared: it logs all returned
            // attribute names, and when that entry has no distinguishedName attribute it turns on
            // isOpenOrNovell for the rest of this search.
            if (datacount == 1) {
                logger.log(Level.INFO, "################################################");
                NamingEnumeration val = attribs.getIDs();
                while (val.hasMore()) {
                    logger.log(Level.INFO, "Attribute Name::::::::::::::::::::" + val.next());
                }
                Attribute dnAttr = attribs.get("distinguishedName");
                if(dnAttr==null){
                    isOpenOrNovell=true;
                }
                logger.log(Level.INFO, "################################################");

            }
            while (en.hasMore()) {
                Attribute attrib = attribs.get((String) en.next());
                NamingEnumeration values = attrib.getAll();
                // When an attribute has several values, the last one wins in both variableMap and
                // userlist. variableMap keeps every returned attribute by uppercase id, mapped or
                // not, for forSplHandling.
                while (values.hasMore()) {
                    Object currentObj = values.next();
                    String currentValue = null;
                    if (currentObj != null) {
                        currentValue = currentObj.toString();
                        currentValue = currentValue.trim();
                        variableMap.put(attrib.getID().toUpperCase(), currentValue);
                    }
                    if (baseProps.get(attrib.getID().toUpperCase()) != null) {
                        String fieldName = baseProps.get(attrib.getID().toUpperCase());
                        // The dn attribute's field is stored under "dn", the key that
                        // addUsersInSDP reads.
                        if ("distinguishedname".equalsIgnoreCase(fieldName)) {
                            fieldName = "dn";
                        }
                        userlist.put(fieldName, currentValue);

                        // With isOpenOrNovell set, a CN value always rebuilds "dn" from the
                        // relative name and baseDN, FULLNAME fills an empty displayname and OU
                        // fills an empty department.
                        if (isOpenOrNovell) {
                            // during import, if what we get as key from ldap is "CN", we retain CN insted of the field set in SD (for eg:ReportingTo) 
                            //so that we can use CN for setting user dn when it occurs next(if dn attribute is not getting considered as "dn" for any reason)
                            if (("CN".equals(attrib.getID().toUpperCase())) && !("CN".equals(fieldName.toUpperCase()))) {
                                fieldName = "CN";
                            }
                            if (fieldName.toUpperCase().equals("CN") || fieldName.toUpperCase().equals("FULLNAME") || fieldName.toUpperCase().equals("OU")) {
                                splHandlingForOpenOrNovell(fieldName.toUpperCase(), currentValue, baseDN, openLDAPCN, userlist);
                            }
                        }
                    }
                }
            }
            // Set after the attributes, so ldapid always holds the form's adapter id.
            userlist.put("ldapid", ldapID);
            if (needsSpecialHandling) {
                forSplHandling(fieldMap, variableMap);
            }
            //adding userlist to usermap
            usermap.put(datacount, userlist);
            displayname = null;
            department = null;

        }
        addUsersInSDP(ldapUserForm, fieldMap);
        return true;

    }

    /**
     * For CN, the relative name "cn=X" with baseDN "ou=Staff,dc=ex,dc=com" gives
     * "cn=X,ou=Staff,dc=ex,dc=com". FULLNAME and OU fill displayname or department only when
     * nothing has set them yet.
     */
    private void splHandlingForOpenOrNovell(String fieldName, String currentValue, String baseDN, String openLDAPCN, TreeMap userlist) {
        if (fieldName.equals("CN")) {
            String dn = openLDAPCN + "," + baseDN;
            userlist.put("dn", dn);
        } else if (fieldName.equals("FULLNAME")) {
            if (userlist.get("displayname") == null) {
                userlist.put("displayname", currentValue);
            }
        } else if (fieldName.equals("OU")) {
            if (userlist.get("department") == null) {
                userlist.put("department", currentValue);
            }
        }
    }

    /**
     * Joins several attributes into one field. For the key "GIVENNAME+SN" mapped to "displayname",
     * with GIVENNAME "X" and SN "Y", finalValue becomes "X Y " and "X Y" is stored. Parts missing
     * from the entry are skipped, and when none is present the field is left as it was. It writes
     * into the userlist field, so it has to run while that field holds the current entry.
     */
    private void forSplHandling(HashMap fieldMap, HashMap variableMap) throws Exception {
        Iterator fieldIter = fieldMap.keySet().iterator();
        while (fieldIter.hasNext()) {
            String key = (String) fieldIter.next();
            String sdpValue = (String) fieldMap.get(key);
            if (key.indexOf("+") > 0) {
                String keySet[] = key.split("\\+");
                String finalValue = "";
                for (int l = 0; l < keySet.length; l++) {
                    String sepKey = keySet[l].trim();
                    String sepVal = (String) variableMap.get(sepKey.toUpperCase());
                    if (sepVal != null) {
                        finalValue = finalValue + sepVal + " ";
                    }
                }
                if (!finalValue.trim().equals("")) {
                    userlist.put(sdpValue, finalValue.trim());
                    logger.log(Level.INFO, "Updating : {0} as {1}", new Object[]{sdpValue, finalValue});
                }
            }
        }
    }

    /**
     * Joins AaaPamModule to SDPamConf on PAMMODULE_ID for the module named LDAPLoginModule. It
     * returns true only when the result is non-empty and contains SDPamConf rows, that is, when
     * the module is registered in SDPamConf. Query errors are logged and rethrown.
     */
    public boolean isLDAPAuthenticationEnabled() throws Exception {
        boolean result = false;
        String tableName = "AaaPamModule";
        String tableName1 = "SDPamConf";

        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

        sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
        sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));

        String[] baseColumns = new String[]{"PAMMODULE_ID"};
        String[] referenceColumns = new String[]{"PAMMODULE_ID"};

        Join j1 = new Join(tableName, tableName1, baseColumns, referenceColumns, 1);
        sq.addJoin(j1);

        Criteria c = new Criteria(Column.getColumn("AaaPamModule", "NAME"), "LDAPLoginModule", 0);

        sq.setCriteria(c);

        try {
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, "Login Module DataObject : {0}", dObject);
            if (!dObject.isEmpty() && dObject.containsTable("SDPamConf")) {
                result = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while gettting isLDAPAuthentication : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.INFO, "IsLDAPAuthentication Result : {0}", result);
        return result;
    }

    /**
     * Reads the static flag that importUsers sets; it is true from the start of importUsers until
     * that method returns.
     */
    public boolean isLdapImportInProgress() {
        return isLdapImportInProgress;
    }
}
