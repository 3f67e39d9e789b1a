/*
 * Stand-in for the reports integration's upload tool (a host, not rebuilt): it pushes the modules'
 * data to the reporting service, which is not reachable from here, so each push is refused.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.zoho.client.report.ServerException;

import java.util.List;
import java.util.Map;

public class ZRMEUploadData {

    private static final ZRMEUploadData INSTANCE = new ZRMEUploadData();

    public static ZRMEUploadData getInstance() {
        return INSTANCE;
    }

    public void apiModulesPush(List modules, String importType, Map modulesQuery, Map pkColumns) throws ServerException {
        throw new ServerException(7103, "No reporting service is reachable to push " + modules);
    }

    public void uploadDataToAdvancedAnalytics() throws ServerException {
        throw new ServerException(7103, "No reporting service is reachable to upload to");
    }
}
