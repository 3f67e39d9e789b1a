package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The assets a request is associated with, which no file of the tree held: its WorkOrderToAsset rows with
 * the assets' names (Resources), then the assets deleted since (WOToDeletedAsset keeps their names), as the
 * archived request's view reads the same two tables.
 */
public class WorkOrderToAssetUtil {

    private static final WorkOrderToAssetUtil INSTANCE = new WorkOrderToAssetUtil();

    public static WorkOrderToAssetUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Each asset as ASSETID (none for a deleted one) and ASSETNAME; every client (whatever its user agent) gets
     * the same list.
     */
    public ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long workOrderId, String userAgent) throws Exception {
        ArrayList<HashMap<String, Object>> assets = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
        query.addJoin(new Join("WorkOrderToAsset", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        DataObject linked = DataAccess.get(query);
        if (linked.containsTable("Resources")) {
            for (Iterator rows = linked.getRows("Resources"); rows.hasNext(); ) {
                Row row = (Row) rows.next();
                HashMap<String, Object> asset = new HashMap<>();
                asset.put("ASSETID", row.get("RESOURCEID"));
                asset.put("ASSETNAME", row.get("RESOURCENAME"));
                assets.add(asset);
            }
        }
        DataObject deleted = DataAccess.get("WOToDeletedAsset", new Criteria(Column.getColumn("WOToDeletedAsset", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        if (deleted.containsTable("WOToDeletedAsset")) {
            for (Iterator rows = deleted.getRows("WOToDeletedAsset"); rows.hasNext(); ) {
                HashMap<String, Object> asset = new HashMap<>();
                asset.put("ASSETID", null);
                asset.put("ASSETNAME", ((Row) rows.next()).get("ASSETNAME"));
                assets.add(asset);
            }
        }
        return assets;
    }
}
