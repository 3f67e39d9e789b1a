/*
 * Stand-in for the reports integration client's settings action (com.calvodex.zrmeinteg.client.action): it saves the
 * integration's settings and starts the first sync of the data to the reporting service. The reporting service is not
 * reachable from here (ReportClient refuses every call), so the sync is refused.
 */
package com.calvodex.zrmeinteg.client.action;

import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import javax.servlet.http.HttpServletRequest;

public class ZRConfigurationDefAction {

    protected void initDataSync(ZRConfigurationDefForm form, HttpServletRequest request, String operation, boolean isQuickSetup) throws Exception {
        throw new ServerException(7103, "No reporting service is reachable at " + form.getURL() + " to sync the data to");
    }
}
