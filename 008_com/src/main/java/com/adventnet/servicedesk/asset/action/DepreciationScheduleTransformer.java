/*
 * Formats the headers and cells of the depreciation schedule list view. renderHeader adds the
 * default currency to the money column headers. renderCell lets the parent render each cell, then
 * rewrites its VALUE by column: the period label, two-decimal money amounts, or remaining life in
 * years and months. Every cell of the row for the current period, month or year depending on the
 * format parameter, also gets the hiliterow CSS class.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DepreciationScheduleTransformer extends WorkstationColumnTransformer {

	private static Logger logger = Logger.getLogger(DepreciationScheduleTransformer.class.getName());
	/**
	 * For DEPRECIATIONVALUE, TOTALDEPRECIATION and BOOKVALUE the header gets the HTML-encoded
	 * default currency in brackets; any exception is logged at INFO and the header keeps the
	 * parent's rendering.
	 */
	public void renderHeader(TransformerContext tableContext) {
                  super.renderHeader(tableContext);
                 try {
						String propName = tableContext.getPropertyName();
						if (propName.equals("DEPRECIATIONVALUE") || propName.equals("TOTALDEPRECIATION") || propName.equals("BOOKVALUE")) {

							String headerName = (String) tableContext.getRenderedAttributes().get("VALUE");
							headerName = headerName + "(" + XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getDefaultCurrency()) + ")";
							tableContext.getRenderedAttributes().put("VALUE", headerName);
						}
                  }
                  catch (Exception ex) {
                                   logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
                  }
   } 
        
        public void renderCell(TransformerContext tableContext) throws Exception 
        {
		// i18 uses the current request to look up the year and month labels for remaining life.
		HttpServletRequest req = (tableContext.getViewContext()).getRequest();
		SDResourceBundle i18 = new SDResourceBundle(req);
		super.renderCell(tableContext);
		HttpServletRequest request = null;
		new SDResourceBundle(request);
		
		String propName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		logger.log(Level.FINE, "Rendering cell : {0}", propName);
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		request =(tableContext.getViewContext()).getRequest();
		// a missing format parameter is treated like the "null" default view
		String viewType = String.valueOf(request.getParameter("format"));
		String year = null;
		Long depDate = 0l;
		Integer remainingLife = 0;
		long presentYear = System.currentTimeMillis();
		Date date = new Date(presentYear);
		SimpleDateFormat simpleDateformat3 = new SimpleDateFormat("MM");
		SimpleDateFormat simpleDateformat4 = new SimpleDateFormat("yyyy");
		String systemMonth = simpleDateformat3.format(date);
		String systemYear = simpleDateformat4.format(date);

		// The yearly view shows YEAR as the period; in format 2 MONTH is passed to Calendar as a
		// zero-based month, so MONTH 0 shows as January of that YEAR.
		if (propName.equals("DEPRECIATIONVALUEID")) {
			if (viewType.equals("1") || viewType.equals("null")) {
				year = tableContext.getAssociatedPropertyValue("YEAR").toString();
				tableContext.getRenderedAttributes().put("VALUE", year);
			}
			if (viewType.equals("2")) {
				year = tableContext.getAssociatedPropertyValue("YEAR").toString();
				String month = tableContext.getAssociatedPropertyValue("MONTH").toString();
				Calendar calendar = Calendar.getInstance();
				calendar.set(Integer.parseInt(year), Integer.parseInt(month), 1);
				depDate = calendar.getTimeInMillis();
				SimpleDateFormat obj = new SimpleDateFormat("MMM, yyyy");
				tableContext.getRenderedAttributes().put("VALUE", obj.format(depDate));
			}
		} else if (propName.equals("DEPRECIATIONVALUE") || propName.equals("TOTALDEPRECIATION")|| propName.equals("BOOKVALUE")) {
			// The rendered VALUE must parse as a number; for example 1234.567 is shown as 1234.57
			// and 7 as 7.00.
			String valueaStr = (String) tableContext.getRenderedAttributes().get("VALUE");
			Double value = Double.parseDouble(valueaStr);
			DecimalFormat Currency = new DecimalFormat("#0.00");
			String formatValue = Currency.format(value);
			tableContext.getRenderedAttributes().put("VALUE", formatValue);
			tableContext.getRenderedAttributes().get("VALUE");

		}

		else if(propName.equals("REMAININGLIFE"))
		{
			// REMAININGLIFE is a count of months split into years and months: 27 gives 2 years, 3
			// months, 24 gives 2 years, and 5 or 0 give only the months part.
			remainingLife = (Integer) tableContext.getAssociatedPropertyValue("REMAININGLIFE");
			Integer remainingYear = remainingLife/12;
			Integer remainingMonth = remainingLife%12;
			String rLife = null;
			if(remainingYear !=0 && remainingMonth !=0)
			rLife = remainingYear.toString()+" "+(i18.getString("sdp.assetDetails.depListView.years")) + ", "+remainingMonth.toString()+" "+ (i18.getString("sdp.assetDetails.depListView.months"));
			else if (remainingYear !=0 && remainingMonth == 0)
			rLife = remainingYear.toString()+" "+ (i18.getString("sdp.assetDetails.depListView.years"));
			else
			rLife =  remainingMonth.toString()+" "+ (i18.getString("sdp.assetDetails.depListView.months"));
			tableContext.getRenderedAttributes().put("VALUE", rLife);
		}
	// Runs for every column, so the whole row is highlighted. Outside the yearly view the row's
	// YEAR and MONTH go through the same Calendar and MM/yyyy formatting as the current date, so
	// the zero-based MONTH is compared consistently with today's month.
	if (!viewType.equals("1") && !viewType.equals("null")){
		year = tableContext.getAssociatedPropertyValue("YEAR").toString();
		String month = tableContext.getAssociatedPropertyValue("MONTH").toString();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Integer.parseInt(year), Integer.parseInt(month), 1);
		depDate = calendar.getTimeInMillis();
		Date date1 = new Date(depDate);
		SimpleDateFormat simpleDateformat1 = new SimpleDateFormat("MM");
		SimpleDateFormat simpleDateformat2 = new SimpleDateFormat("yyyy");
		String month1 = simpleDateformat1.format(date1);
		String year1 = simpleDateformat2.format(date1);
		if (month1.equals(systemMonth) && year1.equals(systemYear)) {
			columnProperties.put("CSSCLASS", "hiliterow");
		}
		}
		else{
		// In the yearly view only YEAR is compared with the current year.
		year = tableContext.getAssociatedPropertyValue("YEAR").toString();
		if (year.equals(systemYear))
		{
			columnProperties.put("CSSCLASS", "hiliterow");
		}
		}
	}
}
