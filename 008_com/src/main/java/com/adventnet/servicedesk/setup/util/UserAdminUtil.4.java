package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {

    /**
     * Default manager role value that setFormValuesNull gives a cleared form.
     */
    public static final Integer MANAGERROLE_OWN_REQUEST = 0;

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    /**
     * True when at least one purchase-order approver row names this user.
     */
    private boolean isPurchaseApprover(Long approver) throws Exception {
        boolean isApprover = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
        sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
        Criteria cri = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approver, 0);
        sq.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (dObj.containsTable("POApproverDetails") && !dObj.isEmpty()) {
            isApprover = true;
        }
        return isApprover;
    }

    /**
     * Returns hashmap with site details, with key as site ID and
     * corresponding value as site name. If siteId is null, all sites will be
     * populated else only one site will be populated.
     */
    public HashMap populateSite(String site_id) throws Exception {
        // LinkedHashMap keeps the sort-by-name order from the query. Keys are ORG_ID values, which
        // equal SITEID through the join.
        HashMap hash = new LinkedHashMap();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            String[] base1 = {"SITEID"};
            String[] refer1 = {"ORG_ID"};
            Join join1 = new Join("SiteDefinition", "SDOrganization", base1, refer1, 2);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
            Criteria c = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), new Boolean(false), 0);
            // With null, every site not marked deleted is returned. Otherwise the map holds at
            // most that one site, or is empty if it is deleted.
            if (site_id != null) {
                c = c.and(Column.getColumn("SiteDefinition", "SITEID"), site_id, 0);
            }
            sql.setCriteria(c);
            DataObject dO1 = DataAccessUtil.getInstance().get(sql);
            if (dO1.containsTable("SDOrganization")) {
                Iterator rows = dO1.getRows("SDOrganization");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    hash.put(row.get("ORG_ID"), row.get("NAME"));
                }
            }
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns ArrayList with all Department details i.e CommonListForm objects
     * with id as dept ID and name as dept name, followed by the site name when
     * the department belongs to a site.
     */
    public ArrayList populateDepartment() throws Exception {
        return (populateDepartment(Boolean.FALSE));
    }

    /**
     * Returns departments not marked deleted, sorted by display name. Each entry's id is the
     * department ID as a string.
     */
    public ArrayList populateDepartment(Boolean siteBased) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("DepartmentDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("SiteDefinition");
        DataObject dO1 = null;
        logger.entering("UserAction", "populateDepartment");
        Table tb = Table.getTable("DepartmentDefinition");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = {"SITEID"};

        Join join1 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, baseTableColumns1, 1);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"SITEID"};
        String[] baseTableColumns3 = {"ORG_ID"};

        Join join2 = new Join("SiteDefinition", "SDOrganization", baseTableColumns2, baseTableColumns3, 1);
        sqImpl.addJoin(join2);

        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
        // siteBased is unboxed on every path, so it must not be null. A technician with restricted
        // request access sees only departments in sites where they hold the Admin role.
        if (ServiceDeskUtil.getInstance().getUserType().equals("Technician") && siteBased) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
                Object[] sites = ServiceDeskUtil.getInstance().getSites(loggedUserId, "Admin").toArray();
                Criteria c2 = null;
                if (sites != null) {
                    c2 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), (Object) sites, 8);
                }
                // Holders of this role also see departments with no site; without it those are
                // excluded.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    if (c2 != null) {
                        c2 = c2.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
                    } else {
                        c2 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
                    }
                }
                c1 = c1.and(c2);
            }
        } else {
            // Reached by non-technicians, and also by technicians when siteBased is false, in
            // which case no site filter is added.
            if (siteBased) {
                Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
                Long site = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserId);
                // A requester site of -1 maps to departments whose SITEID is null.
                if (new Long("-1").equals(site)) {
                    c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
                } else {
                    c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), site, 0));
                }
            }
        }
        sqImpl.setCriteria(c1);
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        dO1 = DataAccessUtil.getInstance().get(sqImpl);
        ArrayList deptIDNames = new ArrayList();
        Iterator deptNames = dO1.getRows("DepartmentDefinition");
        Hashtable deptHash = new Hashtable();
        while (deptNames.hasNext()) {
            Row row = (Row) deptNames.next();
            Long deptID = (Long) row.get("DEPTID");
            String deptName = (String) row.get("DEPTNAME");

            Long deptLoc = (Long) row.get("SITEID");
            // SDOrganization is joined on ORG_ID = SITEID, so the department's SITEID finds its
            // site's name. A department "Finance" in site "North" is listed as "Finance, North";
            // with no site or no matching row, the bare name is kept.
            Row siteDefRow = new Row("SDOrganization");
            siteDefRow.set("ORG_ID", deptLoc);
            siteDefRow = dO1.findRow(siteDefRow);
            if (siteDefRow != null) {
                String siteName = (String) siteDefRow.get("NAME");
                deptName = deptName + ", " + siteName;
            }
            deptHash.put(deptID, deptName);
        }
        Enumeration enum1 = deptHash.keys();
        // Keys here are display names, so two departments whose names the comparator treats as
        // equal keep one entry, the last one put; Hashtable order decides which.
        TreeMap tm = new TreeMap(new AlphabeticSortImpl());
        while (enum1.hasMoreElements()) {
            Object temp = enum1.nextElement();
            String str = (String) deptHash.get(temp);
            tm.put(str, temp.toString());
        }
        Set set = tm.keySet();
        Collection col = tm.values();
        Iterator it = set.iterator();
        Iterator it2 = col.iterator();

        // A TreeMap walks keySet and values in the same key order, so the two iterators stay
        // paired name-to-id.
        while (it.hasNext()) {
            Object temp = it.next();
            String str = (String) it2.next();
            CommonListForm f = new CommonListForm();
            f.setName(temp.toString());
            f.setId(str);
            deptIDNames.add(f);
        }
        logger.exiting("UserAction", "populateDepartment", deptNames);
        return deptIDNames;
    }

    public int getTechnicianCount() throws Exception {
        logger.entering("UserAdminUtil", "getTechnicianCount");
        // The count comes from the license for the helpdesk held in the current thread.
        int techCount = MDHLicense.getInstance().getTechnicianCount(MDHThreadLocal.getHelpdesk());
        logger.log(Level.FINE, "UserAdminUtil : getTechnicianCount : {0}", new Long(techCount));
        logger.exiting("UserAdminUtil", "getTechnicianCount", new Long(techCount));
        return techCount;
    }

    /**
     * Clears the form for a new requester. Cost, manager role and VIP flag get non-null defaults
     * rather than null.
     */
    public void setFormValuesNull(RequesterDefForm f) {
        f.setFullName(null);
        f.setFirstName(null);
        f.setMiddleName(null);
        f.setLastName(null);
        f.setEmployeeID(null);
        f.setDescription(null);
        f.setTitle(null);
        f.setEmail(null);
        f.setEmailList(null);
        f.setPhone(null);
        f.setMobile(null);
        f.setDeptName(null);
        f.setJobTitle(null);
        f.setReportingTo(null);
        f.setReportingToid(null);
        f.setSmsID(null);
        f.setTimeZone(null);
        f.setLanguage(null);
        f.setUserName(null);
        f.setUserPwd(null);
        f.setConfirmUserPwd(null);
        f.setUserID(null);
        f.setMailAccessDetails(null);
        f.setDivToShow(null);
        f.setCost("0");
        f.setManagerRole(MANAGERROLE_OWN_REQUEST);
        f.setUdfName1(null);
        f.setUdfName2(null);
        f.setUdfName3(null);
        f.setUdfName4(null);
        f.setUdfName5(null);
        f.setUdfName6(null);
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);
        f.setIsVipUser(false);
    }

    public DataObject getUserDO(Long userID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
        // Also requires the SDUser criteria from MDHSettings, so a user ID outside that criteria
        // gives an empty result.
        cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
        sq.setCriteria(cri);
        DataObject userDO = DataAccessUtil.getInstance().get(sq);
        return userDO;
    }

    private void resetLoginName(RequesterDefForm form) throws Exception {
        String userName = form.getUserName();
        String domainName = form.getUserDomain();
        // A blank, "None" or "-" domain is stored as "-". Any other value is trimmed, passed to
        // addDomainName and stored upper-cased, so " corp " becomes "CORP".
        if (domainName != null && !"".equals(domainName.trim()) && !"None".equals(domainName) && !"-".equals(domainName)) {
            domainName = domainName.trim();
            addDomainName(domainName);
        } else {
            domainName = "-";
        }
        String userID = form.getUserID();
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
        DataObject loginState = DataAccessUtil.getInstance().get("AaaLogin", criteria);
        // Only the first AaaLogin row is updated; if the user has no login row, nothing changes.
        if (!loginState.isEmpty()) {
            Row reset = loginState.getRow("AaaLogin");
            reset.set("NAME", userName);
            reset.set("DOMAINNAME", domainName.toUpperCase());
            loginState.updateRow(reset);
            DataObject dofind = ResourcesUtil.getInstance().update(loginState);
            Row testRow = dofind.getRow("AaaLogin");
            String test = (String) testRow.getOriginalValue("NAME");
            logger.log(Level.FINE, "The username {0} has been updated successfully updated in the login page", userName);
        }
    }

    public Long getUserId(String emailId) throws Exception {
        // Passes no account, so the MSP account filter is never applied.
        return ((UserAdminUtil) getInstance()).getUserId(emailId, null);
    }

    public Long getUserId(String emailId, Long accID) throws Exception {
        Long userId = null;
        SelectQueryImpl sqImpl = getUserSelectQuery(emailId, accID);
        DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
        if (dObj.containsTable("AaaUser")) {
            // If several users match, the first row's ID is returned; if none match, null.
            Row aaaUserRow = dObj.getFirstRow("AaaUser");
            userId = (Long) aaaUserRow.get("USER_ID");
        }
        return userId;

    }

    public Long getActiveUserId(String emailId, String userFirstName) throws Exception {
        Long userId = null;
        SelectQueryImpl userSQImpl = getUserSelectQuery(emailId, null);

        String[] baseTableColumns1 = {"USER_ID"};
        String[] baseTableColumns2 = {"USERID"};

        Join sduserJoin = new Join("AaaUser", "SDUser", baseTableColumns1, baseTableColumns2, 1);
        userSQImpl.addJoin(sduserJoin);

        // Both sides join on USERID, so one array serves as base and referenced columns.
        Join reqEmailSQjoin = new Join("SDUser", "RequesterEMailIDs", baseTableColumns2, baseTableColumns2, 1);
        userSQImpl.addJoin(reqEmailSQjoin);

        userSQImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        // Only users whose portal status matches ACTIVE are returned. If both arguments are null,
        // this filter and the helpdesk user criteria are the only filters.
        Criteria userCriteria = new Criteria(new Column("PortalUsers", "STATUS"), "ACTIVE", 2, false);

        if (emailId != null) {
            // The email may match either the primary contact address or any extra requester
            // address.
            Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false); //No I18N
            emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false));
            userCriteria = userCriteria.and(emailCriteria);
        }
        if (userFirstName != null) {
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userFirstName, 0, false));
        }
        userCriteria = userCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        // This replaces the criteria built by getUserSelectQuery, so only its joins are reused
        // here; the email and status filters below are rebuilt from scratch.
        userSQImpl.setCriteria(userCriteria);

        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        DataObject dObj = DataAccessUtil.getInstance().get(userSQImpl);
        if (dObj.containsTable("AaaUser")) {
            Row aaaUserRow = dObj.getFirstRow("AaaUser");
            userId = (Long) aaaUserRow.get("USER_ID");
        }
        return userId;
    }

    private SelectQueryImpl getUserSelectQuery(String emailId, Long accID) throws Exception {
        SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USER_ID"};
        Join userSQjoin = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 1);
        userSQImpl.addJoin(userSQjoin);

        String[] baseTableColumns2 = {"CONTACTINFO_ID"};
        String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
        Join userContactSQjoin = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 1);

        Join sdUserJoin = new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);

        userSQImpl.addJoin(userContactSQjoin);
        userSQImpl.addJoin(sdUserJoin);

        // The false flag makes the email match case-insensitive.
        Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false); //No I18N
        // Only users whose SDUser status is ACTIVE are matched.
        Criteria resignedCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        // With an MSP license and an account ID, only users whose department's site is mapped to
        // that account match.
        if (ServiceDeskUtil.getInstance().isMSPLicense() && accID != null) {
            userSQImpl.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            userSQImpl.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
            userSQImpl.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
            emailCriteria = emailCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accID, 0));
        }

        emailCriteria = emailCriteria.and(resignedCriteria);
        userSQImpl.setCriteria(emailCriteria);
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        return userSQImpl;
    }

    private SelectQueryImpl getUserSiteMappingSelectQuery() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));

        String[] baseTableColumns1 = {"LOGIN_ID"};
        String[] referencedTableColumns1 = {"LOGIN_ID"};
        Join join1 = new Join("AaaLogin", "AaaAccount", baseTableColumns1, referencedTableColumns1, 1);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"ACCOUNT_ID"};
        String[] referencedTableColumns2 = {"ACCOUNT_ID"};
        Join join2 = new Join("AaaAccount", "SDAuthorizedRole", baseTableColumns2, referencedTableColumns2, 1);
        sqImpl.addJoin(join2);

        String[] baseTableColumns3 = {"ROLE_ID"};
        String[] referencedTableColumns3 = {"ROLE_ID"};
        Join join3 = new Join("SDAuthorizedRole", "AaaImpliedRole", baseTableColumns3, referencedTableColumns3, 1);
        sqImpl.addJoin(join3);

        String[] baseTableColumns4 = {"IMPLIEDROLE_ID"};
        String[] referencedTableColumns4 = {"ROLE_ID"};
        Join join4 = new Join("AaaImpliedRole", "AaaRole", baseTableColumns4, referencedTableColumns4, 1);
        sqImpl.addJoin(join4);

        String[] baseTableColumns5 = {"ROLE_ID"};
        String[] referencedTableColumns5 = {"ROLE_ID"};
        // AaaRole is joined twice, once through the implied role and once directly; the AAAROLE1
        // alias keeps the second join distinct from the first.
        Join join5 = new Join("SDAuthorizedRole", "AaaRole", baseTableColumns5, referencedTableColumns5, "SDAuthorizedRole", "AAAROLE1", 1);
        sqImpl.addJoin(join5);
        return sqImpl;
    }

    /**
     * Finds users whose landline or mobile number equals the given extension. The result may hold
     * several users, or none.
     */
    public DataObject getUserDOForExtension(Long extension) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 2);
        sqImpl.addJoin(join1);

        String[] baseTableColumns2 = {"CONTACTINFO_ID"};
        String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
        Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 2);
        sqImpl.addJoin(join2);

        Criteria cc1 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), extension, 0);
        Criteria cc2 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), extension, 0);

        sqImpl.setCriteria(cc1.or(cc2));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));

        DataObject requesterDO = DataAccessUtil.getInstance().get(sqImpl);
        return requesterDO;
    }

    /**
     * Returns IDs of active users with telephony enabled; empty when there are none.
     */
    public HashSet gettelephonyEnabledTech() throws Exception {
        HashSet<Long> techList = new HashSet<Long>();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));

        Criteria cri1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        cri1 = cri1.and(new Criteria(Column.getColumn("SDUser", "ENABLETELEPHONY"), Boolean.valueOf(true), 0));

        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
        sqImpl.setCriteria(cri1);

        DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
        if (!teleTechDO.isEmpty()) {
            Iterator itr = teleTechDO.getRows("SDUser");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                techList.add((Long) row.get("USERID"));
            }
        }
        return techList;
    }

    public Long getAccountID(Long userID) throws Exception {
        Long accountId = null;
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
        cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
        SelectQuery sq = ServiceDeskUtil.getInstance().getQueryForSDUserPersonality();
        sq.setCriteria(cri);
        DataObject techDO = DataAccessUtil.getInstance().get(sq);
        // If the SDUser personality query finds nothing, a second lookup by personality is tried
        // before giving up.
        if (techDO.isEmpty()) {
            Row userRow = new Row("AaaUser");
            userRow.set("USER_ID", userID);
            techDO = ResourcesUtil.getInstance().getForPersonality("SDUser", userRow);
        }

        // A user found by neither lookup raises ER_NO_DATA_EXISTS. A user without a login, or a
        // login without an account, yields null instead.
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        } else {
            if (techDO.containsTable("AaaLogin")) {
                Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
                Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
                DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);
                if (acctDO.containsTable("AaaAccount")) {
                    accountId = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
                }
            }
        }
        return accountId;
    }
}
