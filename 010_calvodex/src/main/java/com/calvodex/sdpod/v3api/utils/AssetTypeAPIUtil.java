/*
 * One shared instance builds a select on ResourceType limited to TYPE "Asset", runs it through
 * DataAccessUtil and copies each row's RESOURCETYPEID into an array.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The kinds of resources (ResourceType) that assets are kept under. */
public class AssetTypeAPIUtil {

    private static final AssetTypeAPIUtil INSTANCE = new AssetTypeAPIUtil();

    public static AssetTypeAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the resource types of the asset category (ResourceType "Asset"). */
    public Long[] getIDsForAssetCategory() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ResourceType"));
        query.addSelectColumn(Column.getColumn("ResourceType", "RESOURCETYPEID"));
        query.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));
        query.setCriteria(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0));
        DataObject types = DataAccessUtil.getInstance().get(query);
        // Ids gather in a list first because the number of matching rows is not known until the
        // iteration ends.
        List<Long> ids = new ArrayList<>();
        Iterator<Row> rows = types.getRows("ResourceType");
        while (rows.hasNext()) {
            ids.add(rows.next().getLong("RESOURCETYPEID"));
        }
        // A zero-length array tells toArray the element type; it returns a new Long[] of the
        // list's size, empty when the list is empty.
        return ids.toArray(new Long[0]);
    }
}
