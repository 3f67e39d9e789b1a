package com.calvodex.servicedesk.helpdesk.util;

/**
 * The backup approvers under the name SDAjaxServlet calls: BackupApproverUtil (whose getBackupApproverID gives the
 * user who approves for an absent approver now), which no file held under this name.
 */
public class SDBackupApproverUtil {

    private SDBackupApproverUtil() {
    }

    public static BackupApproverUtil getInstance() throws Exception {
        return BackupApproverUtil.getInstance();
    }
}
