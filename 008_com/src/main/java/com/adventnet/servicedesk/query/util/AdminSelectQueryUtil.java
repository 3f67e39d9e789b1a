package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/** The queries of the admin's list views: products (components), their types and their vendors; users, sites, departments and roles. */
public class AdminSelectQueryUtil {

    private static final AdminSelectQueryUtil INSTANCE = new AdminSelectQueryUtil();

    public static AdminSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The products that are not deleted, with their type, by name. */
    public SelectQuery getComponentSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME"));
        query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));
        return query;
    }

    /** The product types that are shown, by name. */
    public SelectQuery getComponentTypeSelectQuery() {
        return getComponentTypeSelectQuery(true);
    }

    /** The product types that are hidden, by name. */
    public SelectQuery getHiddenComponentTypeSelectQuery() {
        return getComponentTypeSelectQuery(false);
    }

    private SelectQuery getComponentTypeSelectQuery(boolean visible) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
        query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        query.addSelectColumn(Column.getColumn("ComponentType", "ISVISIBLE"));
        query.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(visible), QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
        return query;
    }

    /** The software licence types with their manufacturer, by name: of the manufacturer when given, else all. */
    public SelectQuery getSoftwareLicenseTypes(Long swmfgId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
        query.addJoin(new Join("SoftwareLicenseTypes", "SoftwareManufacturer", new String[]{"SWMANUFACTURERID"}, new String[]{"SWMANUFACTURERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"));
        query.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME"));
        query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
        if (swmfgId != null) {
            query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenseTypes", "SWMANUFACTURERID"), swmfgId, QueryConstants.EQUAL));
        }
        query.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE"), true));
        return query;
    }

    /** The vendors of products with their prices: of the vendor and of the product, when given. */
    public SelectQuery getCompVendorSelectQuery(Long vendorId, Long productId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        query.addJoin(new Join("ComponentVendor", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ComponentVendor", "SDOrganization", new String[]{"VENDORID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
        query.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTPRICE"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        Criteria criteria = null;
        if (vendorId != null) {
            criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
        }
        if (productId != null) {
            Criteria product = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), productId, QueryConstants.EQUAL);
            criteria = criteria == null ? product : criteria.and(product);
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        return query;
    }

    /**
     * The users of the portal (PortalUsers, with their SDUser and AaaUser rows, mail address, department and, when they
     * are one, their technician row) that the criteria names, added to the query of their CIs (joined on CIID) or, without
     * one, on their own. A table that the query of the users' CIs already joins is not joined again.
     */
    private SelectQuery getPortalUserSelectQuery(Criteria criteria, SelectQuery query) {
        if (query == null) {
            query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        } else {
            addJoin(query, new Join("CI", "PortalUsers", new String[]{"CIID"}, new String[]{"CIID"}, Join.INNER_JOIN));
        }
        addJoin(query, new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        addJoin(query, new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        addJoin(query, new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        addJoin(query, new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        addJoin(query, new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        addJoin(query, new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        addJoin(query, new Join("SDUser", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        Criteria existing = query.getCriteria();
        if (criteria != null) {
            query.setCriteria(existing == null ? criteria : existing.and(criteria));
        }
        return query;
    }

    private static void addJoin(SelectQuery query, Join join) {
        if (query.getTable(join.getReferencedTableAlias()) == null) {
            query.addJoin(join);
        }
    }

    /** The portal's requesters (users who are no technician of it) that the criteria names. */
    public SelectQuery getUserSelectQuery(Criteria criteria, SelectQuery query) {
        Criteria requesters = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
        return getPortalUserSelectQuery(criteria == null ? requesters : criteria.and(requesters), query);
    }

    /** The portal's technicians that the criteria names. */
    public SelectQuery getTechSelectQuery(Criteria criteria, SelectQuery query) {
        Criteria technicians = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
        return getPortalUserSelectQuery(criteria == null ? technicians : criteria.and(technicians), query);
    }

    /** Every user of the portal, requester or technician, that the criteria names. */
    public SelectQuery getAllUserSelectQuery(Criteria criteria, SelectQuery query) {
        return getPortalUserSelectQuery(criteria, query);
    }

    /** The portal's users that are inactive (PortalUsers.STATUS INACTIVE) and that the criteria names. */
    public SelectQuery getInactiveUsersSelectQuery(Criteria criteria, SelectQuery query) {
        Criteria inactive = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "INACTIVE", QueryConstants.EQUAL);
        return getPortalUserSelectQuery(criteria == null ? inactive : criteria.and(inactive), query);
    }

    /** The users whose name or mail address holds the searched text. */
    public Criteria getUserSearchCriteria(String searchText) {
        String keyword = "*" + searchText + "*";
        return new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), keyword, QueryConstants.LIKE, false)
                .or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), keyword, QueryConstants.LIKE, false));
    }

    /** The sites (SiteDefinition with their SDOrganization, and their settings SiteConfigSettings) that the criteria names. */
    public SelectQuery getSiteList(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
        query.setCriteria(criteria);
        return query;
    }

    /** The departments that the criteria names (e.g. of a site), with the users of each (UserDepartment). */
    public SelectQuery getUserSiteAssociation(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addJoin(new Join("DepartmentDefinition", "UserDepartment", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
        query.setCriteria(criteria);
        return query;
    }

    /** The departments that the criteria names and that own assets, with the assets' owner rows (ResourceOwner). */
    public SelectQuery getAssetDeptAssociation(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addJoin(new Join("DepartmentDefinition", "ResourceOwner", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
        query.setCriteria(criteria);
        return query;
    }

    /** The roles (AaaRole), by name. */
    public SelectQuery getRoleSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
        return query;
    }
}
