/*
 * Turns audit-log export columns into expression strings rather than values. Each format method
 * reads the column's header from the report's result set metadata and compares it with localized
 * labels from a resource bundle built for the current user. On a match it wraps the column
 * reference in a call that resolves module, user, time or helpdesk names; otherwise it returns the
 * reference unchanged.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class AuditLogExportRenderer extends DefaultReportCustomizer {
    /**
     * Filled in the constructor with labels for the current user; header comparisons depend on
     * that user's language.
     */
    private SDResourceBundle bnd = null;

    public AuditLogExportRenderer() {
        try {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String formatStringCell(String columnName,String defaultNullValue,int columnIndex) throws Exception {
        String col = getResultSetMetaData().getColumnName(columnIndex);
        if(col.equals(bnd.getString("gdpr.field.module"))) {
            // The boolean in the generated call picks module naming (false) or submodule naming
            // (true, next branch).
            return "com.calvodex.servicedesk.v3api.utils.UserAuditUtil.getInstance().getModuleName("+columnName+", false)";
        }
        else if(col.equals(bnd.getString("sdp.support.errorlog.listview.submodule"))){
            return "com.calvodex.servicedesk.v3api.utils.UserAuditUtil.getInstance().getModuleName("+columnName+",true)";
        }
        else{
            return columnName;
        }

    }

    public String formatLongCell(String columnName,int columnIndex) throws Exception {

        String col = getResultSetMetaData().getColumnName(columnIndex);
        if(col.equals(bnd.getString("sdp.admin.email.incoming.username"))) {
            return "com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName("+columnName+")";
        }
        else if(col.equals(bnd.getString("user.audit.date.logged"))) {
            // The current user's id is written into the expression as a long literal; for user 5
            // this gives getTimeAsString(5L,<column>, "N/A").
            return "com.adventnet.servicedesk.utils.ServiceDeskUtil.getTimeAsString("+ServiceDeskUtil.getInstance().getUserId()+"L,"+columnName+", \"N/A\")";
        } else if(col.equals(bnd.getString("sdp.admin.leftpanel.helpdesk"))) {
			return "com.calvodex.mdh.MDHSettings.getInstance().getHelpdeskName(" + columnName + ")";
		}
        else{
            return columnName;
        }
    }
}
