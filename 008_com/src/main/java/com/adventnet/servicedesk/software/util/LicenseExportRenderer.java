/*
 * Supplies the formatting rules for an exported license report, mostly as Java expression text
 * built around the column name and not as formatted values. Each format method gets the underlying
 * column name from the result set metadata. It compares that name with localized labels from a
 * per-user resource bundle, so it can pick a rule for the site, purchased and available columns.
 * Other columns fall back to generic HTML stripping or to the parent's rule. Fixed colors, border
 * and padding set the table style.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.servicedesk.reports.utils.DefaultReportCustomizer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;

public class LicenseExportRenderer extends  DefaultReportCustomizer {

	/**
	 * Stays null if the constructor's lookup fails, and then every column-specific branch below is
	 * skipped.
	 */
	private SDResourceBundle bnd = null;
    public LicenseExportRenderer() {
   try{
   bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
   }
   catch(Exception e){}
}
	/**
	 * For example, with name c the result reads c == null ? "Organization" : c.replaceAll(...),
	 * which is text and not a computed value.
	 */
	public String formatTextCell(String columnName, String defaultNullValue,int columnIndex)throws Exception
	{
	
	
		String orgnialColumn = getResultSetMetaData().getColumnName(columnIndex);
		if(bnd != null && bnd.getString("sdp.inventory.workstation.listview.site").equals(orgnialColumn))
		 {			 
	
			// A null site becomes the literal Organization; otherwise style blocks, Office
			// conditional comments, escaped comments, tags and &nbsp; are stripped.
			return columnName + " == null ? " + "\"Organization\"" + " : " + columnName
						+ ".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \")"
						+ ".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \")"
						+ ".replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \")"
						+ ".replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\")"
						+ ".replaceAll(\"\\\\<.*?\\\\>\",\"\")"
						+ ".replaceAll(\"&nbsp;\",\"\")";
		 }
	
	// Unlike the site branch, a blank value also falls back to defaultNullValue, and style blocks
	// are not removed.
	return columnName+" == null || "+columnName+".trim().equals(\"\") ? "+"\""+defaultNullValue+"\""+" : "+columnName
				+ ".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \")"
				+ ".replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \")"
				+ ".replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\")"
				+ ".replaceAll(\"\\\\<.*?\\\\>\",\"\")"
				+ ".replaceAll(\"&nbsp;\",\"\")";

	   

	}
	public String formatBooleanCell(String columnName,int columnIndex)throws Exception
	{
	  
		return columnName;
	}

	@Override
	public String formatLongCell(String columnName,int columnIndex)throws Exception
	{
		String orgnialColumn = getResultSetMetaData().getColumnName(columnIndex);
	    if(bnd != null && bnd.getString("sdp.inventory.software.listView.purchased").equals(orgnialColumn))
	    {
	  	// A purchased count that is null or 0 is shown as the localized unlimited label.
	  	return columnName+" == null || "+columnName+".equals(new Long(0)) ? "+"\""+bnd.getString("sdp.asset.software.listview.unlimited")+"\""+" : "+columnName+".toString()"; 
		
		}
		else if(bnd != null && bnd.getString("sdp.inventory.software.listView.available").equals(orgnialColumn)){
		   // An available count that is null shows 0, and -1 shows unlimited, so purchased and
		   // available encode unlimited differently.
		   return columnName+" == null ? \"0\" : ("+columnName+".equals(new Long(-1)) ? "+"\""+bnd.getString("sdp.asset.software.listview.unlimited")+"\""+" : "+columnName+".toString())"; 
		}
		
	return super.formatLongCell(columnName,columnIndex);
	}

	/**
	 * Header cells are light grey (238,238,238), and body cells are white with a 1-unit border and
	 * 4-unit vertical padding.
	 */
	public Color getColumnBackgroundColor() throws Exception
	{
		return new Color(238,238,238);
	}

	public Color getCellBackgroundColor() throws Exception
	{
		return new Color(255,255,255);
	}

	public byte getCellBorder() throws Exception
	{
		return 1;
	}

	public int getTopPadding() throws Exception
	{
		return 4;
	}

	public int getBottomPadding() throws Exception
	{
		return 4;
	}
}
