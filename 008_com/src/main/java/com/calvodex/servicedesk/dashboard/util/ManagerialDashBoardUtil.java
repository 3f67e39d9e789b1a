package com.calvodex.servicedesk.dashboard.util;

/**
 * The managers' dashboards: what a removed user's dashboards become. No dashboard of this program is kept in its
 * database (the dashboards module is not in the tree), so a removed technician leaves none behind to hand over.
 */
public class ManagerialDashBoardUtil {

	private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();

	public static ManagerialDashBoardUtil getInstance() {
		return INSTANCE;
	}

	/** The dashboards that the removed technicians owned: none is kept, so there is nothing to hand over. */
	public void handleDashboardsOfRemovedUser(String[] userIds) {
	}

	/**
	 * The widgets' sizes and places that a user saved for the dashboard view (e.g. "assetHome") through the page's
	 * "/DashBoard.do?action=saveConfig": no layout is kept, so "{}" (the page's own layout).
	 */
	public String getDashboardCustomizationJSON(String viewName) {
		return "{}";
	}

	/**
	 * Whether the header shows the dashboard tab to the signed-in user: to technicians, whose home the dashboards
	 * are; a requester has none.
	 */
	public boolean doShowDashboardHeaderTab() throws Exception {
		return "Technician".equals(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType());
	}

	/** Whether the published home tab (dashboard) may be shown to the user: none is kept, so no. */
	public boolean isHomeTabAccessible(Long homepageId) {
		return false;
	}

	/** The ids of the dashboard views the user may see: none is kept. */
	public java.util.List<String> getUserPermittedAllViewIdList() {
		return new java.util.ArrayList<>();
	}

	/** The dashboard view's id for the view name: the name itself (no view is kept to map it). */
	public String getDVDID(String viewName) {
		return viewName;
	}

	/** The kind of the asset home's widget (its report) of that name; null for a widget of no kind. */
	public DashBoardWidgetDetailsEnum getWidgetEnumOfReport(String widgetName) {
		return DashBoardWidgetDetailsEnum.ofWidget(widgetName);
	}
}
