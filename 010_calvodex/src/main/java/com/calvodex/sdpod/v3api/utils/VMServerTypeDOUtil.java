/*
 * One shared instance maps a server type name to its VMSERVERTYPEID, read from the VMServerType
 * row whose NAME matches.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The types of virtual machine servers (VMServerType), by name. */
public class VMServerTypeDOUtil {

    private static final VMServerTypeDOUtil INSTANCE = new VMServerTypeDOUtil();

    public static VMServerTypeDOUtil getInstance() {
        return INSTANCE;
    }

    public Long getVMServerTypeID(String name) throws Exception {
        // The cast needs the returned object to be a Long or null.
        return (Long) DBUtilities.getInstance().getResultObject("VMServerType", new Criteria(Column.getColumn("VMServerType", "NAME"), name, 0), "VMSERVERTYPEID");
    }
}
