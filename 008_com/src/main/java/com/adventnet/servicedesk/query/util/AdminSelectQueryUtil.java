package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/** The queries of the admin's list views: products (components), their types and their vendors. */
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
}
