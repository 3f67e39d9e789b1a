package com.calvodex.servicedesk.dashboard.util;

/**
 * The kinds of the asset home's widgets (DashBoardUtil's), each with the widgets' names it holds: the asset summary
 * (the assets by site, region and state), the purchase orders' and contracts' summaries, the workstations' charts and
 * the software's. The asset home shows one widget of the first, second (purchase orders or contracts), third and
 * fourth kinds as its graphs.
 */
public enum DashBoardWidgetDetailsEnum {
	All_Assets("ResourcesBySite", "ResourcesByRegion", "ResourcesByState"),
	POSummaryDetails("POSummary"),
	ContractSummaryDetails("ContractSummary"),
	WorkStations("WSByOS", "WSByManufacturer", "WSByProcessorType", "WSByDepartment", "WSBySite", "WSByRegion", "WSByDomain", "WSByStates", "WSUnaudited"),
	Software("SWVendorsByVolume", "MicrosoftCompliance", "AllSWCompliance", "SWVendorNC", "SWByCategory", "SWRarelyUsed");

	private final java.util.List<String> widgetNames;

	DashBoardWidgetDetailsEnum(String... widgetNames) {
		this.widgetNames = java.util.Arrays.asList(widgetNames);
	}

	/** The kind that holds the widget of that name; null for none. */
	public static DashBoardWidgetDetailsEnum ofWidget(String widgetName) {
		for (DashBoardWidgetDetailsEnum kind : values()) {
			if (kind.widgetNames.contains(widgetName)) {
				return kind;
			}
		}
		return null;
	}
}
