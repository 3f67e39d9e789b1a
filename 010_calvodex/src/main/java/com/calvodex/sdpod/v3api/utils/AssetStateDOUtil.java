/*
 * One shared instance maps a display state to its RESOURCESTATEID, read from the ResourceState row
 * whose DISPLAYSTATE matches.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The states of assets (ResourceState), by the name they show. */
public class AssetStateDOUtil {

    private static final AssetStateDOUtil INSTANCE = new AssetStateDOUtil();

    public static AssetStateDOUtil getInstance() {
        return INSTANCE;
    }

    public Long getResourceStateID(String displayState) throws Exception {
        // The cast needs the returned object to be a Long or null.
        return (Long) DBUtilities.getInstance().getResultObject("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), displayState, 0), "RESOURCESTATEID");
    }
}
