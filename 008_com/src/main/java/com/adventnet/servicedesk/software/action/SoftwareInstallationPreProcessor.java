/*
 * Narrows the software installation list-view query from request parameters. With a softwareId it
 * keeps only that software's non-suite installations on resources outside the disposed and expired
 * states, optionally only licensed or unlicensed ones. Site criteria and the LICENSEID column are
 * added in every case. Export rewrites the FILECREATEDTIME column for the current user, and
 * rendering shows the FIRST_NAME column with a VIP marker outside asset builds.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;

import java.util.ArrayList;

public class SoftwareInstallationPreProcessor extends FlexiPreprocess {

    @Override
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
	Long softwareId = null;
	Long selectedSiteId = null;
	// A non-numeric softwareId or selectedSiteId throws NumberFormatException out of this method.
	if (getServletRequest().getParameter("softwareId") != null) {
	    softwareId = Long.valueOf(getServletRequest().getParameter(
		    "softwareId"));
	}

	if (getServletRequest().getParameter("selectedSiteId") != null) {
	    selectedSiteId = Long.valueOf(getServletRequest().getParameter(
		    "selectedSiteId"));
	}

	if (softwareId != null) {
	    Criteria existCri = query.getCriteria();
	    if (existCri == null) {
		existCri = new Criteria(Column.getColumn("SoftwareInfo",
			"SOFTWAREID"), softwareId, QueryConstants.EQUAL);
	    } else {
		existCri = existCri.and(
			Column.getColumn("SoftwareInfo", "SOFTWAREID"),
			softwareId, QueryConstants.EQUAL);
	    }

	    // Showing only non suite installations
	    existCri = existCri.and(Column
		    .getColumn("SoftwareInfo", "ISSUITEINSTALLATION"),
		    Boolean.FALSE, QueryConstants.EQUAL);
	    String filterBy = getServletRequest().getParameter("filterBy");
	    // "licensed" keeps rows whose LICENSEID is not null and "unlicensed" keeps null ones. Any
	    // other filterBy keeps both.
	    if ("licensed".equals(filterBy)) {
		existCri = existCri.and(
			Column.getColumn("SoftwareInfo", "LICENSEID"), null,
			QueryConstants.NOT_EQUAL);
	    }

	    else if ("unlicensed".equals(filterBy)) {
		existCri = existCri.and(
			Column.getColumn("SoftwareInfo", "LICENSEID"), null,
			QueryConstants.EQUAL);
	    }

	    // Resources whose RESOURCESTATEID is among the disposed and expired state ids are excluded
	    // with NOT_IN.
	    ArrayList expiredAndDisposedStates = ResourceStateInfoUtil
		    .getInstance().getDisposedAndExpiredStates();
	    existCri = existCri.and(Column.getColumn("Resources",
		    "RESOURCESTATEID"), expiredAndDisposedStates.toArray(),
		    QueryConstants.NOT_IN);

	    query.setCriteria(existCri);
	}

	CommonAssetUtil.getInstance().updateSiteCriteria(query, selectedSiteId);
	// LICENSEID is selected even when no softwareId was given, so the column is present in every
	// result.
	query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
	return query;
    }

    @Override
    public String getExportSQLString(SelectQuery query,
	    ArrayList<FlexColumn> columns) throws Exception {
	super.getExportSQLString(query, columns);
	String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
	try {
	    new SDResourceBundle(
		    getServletRequest());

	    Long userId = ServiceDeskUtil.getInstance().getUserId();
	    // The rewrite covers the whole SQL string. If it throws, the stack trace is printed and
	    // the unmodified SQL is returned.
	    sqlQuery = updateSQLDateColumn(sqlQuery, "SoftwareInfo",
		    "FILECREATEDTIME", userId);
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return sqlQuery;
    }

    @Override
    public String renderCellValue(FlexColumn columnObj, String viewName,
	    Long userId, Object value, DataSet ds) throws Exception {
	try {
	    // Only the FIRST_NAME column outside asset builds gets the VIP-aware name built from the
	    // row's ISVIPUSER value. Every other cell uses the superclass rendering.
	    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
		if (columnObj.name.equals("FIRST_NAME")) {
		    String userName = value.toString();
		    Boolean isVip = (Boolean) ds.getValue("ISVIPUSER");
		    String returnValue = UserAdminUtil.getInstance()
			    .getRequesterNameWithVIPIcon(userName, isVip);
		    return returnValue;
		}
	    }
	    value = super.renderCellValue(columnObj, viewName, userId, value, ds);
	} catch (Exception exp) {
	    exp.printStackTrace();
	}
	return value.toString();

    }

}
