package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The scheduled backup's settings as the backup schedule page keeps them: its password is the PasswordInfo row
 * that the global setting "-" of category SCHEDULE_BACKUP_PASSWORD names (BackupScheduleAction writes both).
 */
public class SDBackUp {

    /** The password that the scheduled backups are taken with; empty when none is set. */
    public String getScheduledBackupConfiguredPassword() throws Exception {
        String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD");
        if (passwordId == null || passwordId.trim().isEmpty()) {
            return "";
        }
        Object password = DBUtilities.getInstance().getResultObject("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(passwordId.trim()), 0), "DOMAINPASSWORD");
        return password == null ? "" : (String) password;
    }
}
