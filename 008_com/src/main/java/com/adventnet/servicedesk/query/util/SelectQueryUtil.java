package com.adventnet.servicedesk.query.util;

import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;

/** Runs select queries into table models. */
public class SelectQueryUtil {

    private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

    public static SelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The query's result as a table model; its rows' values are keyed by the query's columns where it names each. */
    public com.adventnet.model.table.CVTableModel getTableModel(SelectQuery query) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        boolean named = query.getSelectColumns().stream().noneMatch(c -> "*".equals(((com.adventnet.ds.query.Column) c).getColumnName()));
        try (Connection connection = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(query, connection)) {
            return named ? new CVTableModelImpl(query, ds) : new CVTableModelImpl(ds);
        }
    }

    /** The purchase orders that match the criteria (all without one), with their status, as a table model. */
    public Object getPOListCVModel(com.adventnet.ds.query.Criteria criteria) throws Exception {
        SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable("PurchaseOrder"));
        join(query, "PurchaseOrder", "POStatus", "STATUSID", "STATUSID", com.adventnet.ds.query.Join.LEFT_JOIN);
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PurchaseOrder", "*"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("POStatus", "*"));
        query.setCriteria(criteria);
        return getTableModel(query);
    }

    /** The assets associated to the workstation (ResourceAssociation.ASSTTORESOURCEID), with their product, type and state, as a table model. */
    public Object getAssetForWSCVModel(Long wsId) throws Exception {
        SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable("Resources"));
        join(query, "Resources", "ResourceOwner", "RESOURCEID", "RESOURCEID", com.adventnet.ds.query.Join.INNER_JOIN);
        join(query, "ResourceOwner", "ResourceAssociation", "RESOURCEOWNERID", "RESOURCEOWNERID", com.adventnet.ds.query.Join.INNER_JOIN);
        join(query, "Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(query, "ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(query, "Resources", "ResourceState", "RESOURCESTATEID", "RESOURCESTATEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        for (String table : new String[]{"Resources", "ComponentDefinition", "ComponentType", "ResourceState"}) {
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn(table, "*"));
        }
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), wsId, com.adventnet.ds.query.QueryConstants.EQUAL));
        return getTableModel(query);
    }

    /** As getAssetSQ, without the contracts. */
    public SelectQuery getAssetSQ(com.adventnet.ds.query.Criteria criteria, SelectQuery ciQuery) throws Exception {
        return getAssetSQ(criteria, ciQuery, false);
    }

    /**
     * The CIs' query with the assets' tables that the asset lists read and filter on: the resource (Resources), its
     * product and product type with its kind and category, its state, owner, lease and location with its site and
     * region (where the CIs' query has no site), and with contracts their ContractDetails; the criteria is added to
     * the query's own.
     */
    public SelectQuery getAssetSQ(com.adventnet.ds.query.Criteria criteria, SelectQuery ciQuery, boolean withContracts) throws Exception {
        join(ciQuery, "CI", "Resources", "CIID", "CIID", com.adventnet.ds.query.Join.INNER_JOIN);
        join(ciQuery, "Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "ComponentType", "ResourceType", "RESOURCETYPEID", "RESOURCETYPEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "Resources", "ResourceState", "RESOURCESTATEID", "RESOURCESTATEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "Resources", "ResourceOwner", "RESOURCEID", "RESOURCEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "Resources", "ResourceLease", "RESOURCEID", "RESOURCEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "ResourceLocation", "SiteDefinition", "SITEID", "SITEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        join(ciQuery, "SiteDefinition", "RegionDefinition", "REGIONID", "REGIONID", com.adventnet.ds.query.Join.LEFT_JOIN);
        if (withContracts) {
            join(ciQuery, "Resources", "ContractDetails", "RESOURCEID", "RESOURCEID", com.adventnet.ds.query.Join.LEFT_JOIN);
        }
        for (String table : new String[]{"Resources", "ComponentDefinition", "ComponentType", "ResourceState"}) {
            ciQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn(table, "*"));
        }
        if (criteria != null) {
            ciQuery.setCriteria(ciQuery.getCriteria() == null ? criteria : ciQuery.getCriteria().and(criteria));
        }
        return ciQuery;
    }

    /** Joins the table to the query unless it is there already. */
    private static void join(SelectQuery query, String from, String to, String fromColumn, String toColumn, int type) {
        for (Table table : query.getTableList()) {
            if (to.equals(table.getTableName())) {
                return;
            }
        }
        query.addJoin(new com.adventnet.ds.query.Join(from, to, new String[]{fromColumn}, new String[]{toColumn}, type));
    }
}
