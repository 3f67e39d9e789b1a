package com.calvodex.servicedesk.reports.utils;

import java.util.ArrayList;

/**
 * The reports' widgets: custom reports that a user pins to a dashboard. This program keeps no report widget in its
 * database (the reports module's widgets and their tables are not in the tree), so a dashboard has none of them.
 */
public class WidgetUtil {

	private static final WidgetUtil INSTANCE = new WidgetUtil();

	public static WidgetUtil getInstance() {
		return INSTANCE;
	}

	/** The report widgets of the asset module (all of them, or with onlyPermitted those the user may open): none is kept. */
	public ArrayList getWidgetsForAssets(boolean onlyPermitted) throws Exception {
		return new ArrayList();
	}

	/** How many report widgets the asset module has: as getWidgetsForAssets, none. */
	public int getTotalWidgetsCountForAssets() throws Exception {
		return getWidgetsForAssets(false).size();
	}

	/** Takes the report's widget off its dashboard: no report widget is kept, so there is none to take off. */
	public void deleteWidget(Long widgetId, Long reportId) throws Exception {
	}
}
