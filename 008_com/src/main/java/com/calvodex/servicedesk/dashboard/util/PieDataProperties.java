package com.calvodex.servicedesk.dashboard.util;

/**
 * One slice of a pie chart or one bar of a column chart on a dashboard widget: its label, its value (a count, as
 * text), the page its drill-down opens, and optionally its colour and tooltip. The asset home's charts
 * (AssetDashboardUtil) fill a list of these under "pieDataProperties" or "Column3DDataProperties".
 */
public class PieDataProperties {

	public String label;

	public String value;

	/** The drill-down page of the slice; null for none. */
	public String link;

	/** The slice's colour ("#RRGGBB"); null leaves the chart's own. */
	public String color;

	/** The text shown over the slice; null shows the label and value. */
	public String toolTipText;

	@Override
	public String toString() {
		return "{label=" + label + ", value=" + value + ", link=" + link + (color == null ? "" : ", color=" + color)
				+ (toolTipText == null ? "" : ", toolTipText=" + toolTipText) + "}";
	}
}
