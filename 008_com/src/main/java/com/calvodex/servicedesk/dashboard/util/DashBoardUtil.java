package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The dashboards: the widgets a dashboard page shows by default. The asset home (AssetHomePageAction) shows the
 * asset charts that AssetDashboardUtil fills, each by its widget name; no per-account layout is kept in this
 * program's database (the dashboards module is not in the tree), so every user sees the same widgets, less those
 * their roles do not reach.
 */
public class DashBoardUtil {

	private static final DashBoardUtil INSTANCE = new DashBoardUtil();

	/** The asset home's charts, by the widget names that AssetDashboardUtil.getChartDataForWidget answers, in page order. */
	private static final String[] ASSET_WIDGETS = {"WSByOS", "WSByManufacturer", "WSByProcessorType", "WSByDepartment", "WSBySite", "WSByRegion",
			"WSByDomain", "WSByStates", "WSUnaudited", "SWVendorsByVolume", "MicrosoftCompliance", "AllSWCompliance", "SWVendorNC", "SWByCategory",
			"SWRarelyUsed", "ResourcesBySite", "ResourcesByRegion", "ResourcesByState", "POSummary", "ContractSummary"};

	public static DashBoardUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The asset home's default widgets the signed-in user may see, each as {"name", "view": "assetHome", "type":
	 * "default"}: as the asset home's own graphs, ContractSummary needs the role ViewContract and POSummary
	 * ViewPurchaseOrder, neither shows on a remote server (AssetUtil.isRemote), and every other chart needs
	 * ViewInventoryWS. With widgetName, only that widget (if the user may see it). The account's id picks no layout
	 * of its own (none is kept).
	 */
	public List<JSONObject> getDefaultWidgetDetailsForAsset(HttpServletRequest request, Long accountId, String widgetName) throws Exception {
		List<JSONObject> widgets = new ArrayList<>();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		for (String name : ASSET_WIDGETS) {
			if (widgetName != null && !widgetName.equals(name)) {
				continue;
			}
			boolean permitted;
			if ("ContractSummary".equals(name)) {
				permitted = !AssetUtil.isRemote && sdUtil.isUserContainsRole("ViewContract");
			} else if ("POSummary".equals(name)) {
				permitted = !AssetUtil.isRemote && sdUtil.isUserContainsRole("ViewPurchaseOrder");
			} else {
				permitted = sdUtil.isUserContainsRole("ViewInventoryWS");
			}
			if (permitted) {
				widgets.add(new JSONObject().put("name", name).put("view", "assetHome").put("type", "default"));
			}
		}
		return widgets;
	}

	/**
	 * The name of the dashboard's widget of that id: the asset home's widgets are kept by their names only (no layout of
	 * its own is kept), so a widget's id is its name; null for no such widget.
	 */
	public String getWidgetName(String widgetId) throws Exception {
		return java.util.Arrays.asList(ASSET_WIDGETS).contains(widgetId) ? widgetId : null;
	}
}
