package com.calvodex.servicedesk.dashboard.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The MSP edition's help desk dashboard, which no file of the tree held (nor a core help desk dashboard), as the
 * SCP edition's SCPHdDashBoardUtil extends it. The edition comes with the MSP licence, which this program does
 * not have: its members refuse, as the edition's AccountUtil does.
 */
public class MSPHdDashBoardUtil {

	protected MSPHdDashBoardUtil() {
	}

	/** The name of the dashboard's widget. */
	public String getWidgetName(String widgetId) throws Exception {
		throw notLicensed();
	}

	/** The data of the widget's chart. */
	public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
		throw notLicensed();
	}

	/** The data of the widget's multi-series column chart. */
	public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
		throw notLicensed();
	}

	/** The count as the chart shows it (in thousands, "K", when large). */
	protected String getValueInK(int count) {
		throw notLicensed();
	}

	private static IllegalStateException notLicensed() {
		return new IllegalStateException("The MSP edition is not licensed");
	}
}
