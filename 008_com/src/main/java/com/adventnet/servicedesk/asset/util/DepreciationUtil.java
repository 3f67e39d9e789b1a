/*
 * Builds and stores monthly depreciation schedules for assets, and manages the depreciation
 * settings and product vendor prices those schedules depend on. Settings arrive from Struts forms
 * or API JSON and are normalized into a TreeMap keyed by strings such as DepreciationTypeId,
 * UsefulLife and DepreciationPercent. They are saved either per asset (ResourceDepreciation) or
 * per product (ComponentDepreciation), and both point at a DepreciationDetails row.
 * depreciationCalculation deletes an asset's ResourceDepreciationValue rows, rebuilds one row per
 * month from the summed purchase cost and acquisition date, and updates the
 * ISDEPRECIATIONCALCULATED and ISDEPRECIATIONCONFIGURED flags on Resources. The vendor methods
 * split a product's vendors into associated and not associated ones, returned either as maps or as
 * XML built in a static DOM document that the private tag helpers share.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddDepreciationForm;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.ProductDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps no per-instance state, so callers create instances freely, as the API methods at the end
 * do for most steps; each construction reassigns the shared static logger.
 */
public class DepreciationUtil {

	/**
	 * Shared by all instances and null until the first constructor call;
	 * getResourceDepreciationInfo is the only method here that writes to it.
	 */
	private static Logger logger;
	public DepreciationUtil() throws Exception {
		logger = Logger.getLogger(DepreciationUtil.class.getName());
	}

	/**
	 * Rebuilds the monthly depreciation schedule of one resource from the settings in tm, which
	 * use the keys built by the AsTreeMap methods. Old schedule rows are deleted first whenever
	 * rId is non-null. New rows are written only when the type id and type name are present, the
	 * resource has a nonzero acquisition date and a positive purchase cost, and salvage is not
	 * above that cost. Each branch walks month by month and stops once the book value would drop
	 * below salvage. It may then add a closing row that lands exactly on salvage.
	 */
	public void depreciationCalculation(Long rId, TreeMap tm) throws Exception {
		double declinePercent = 0.0, cost = 0.0, depreciatedCost = 0.0, depreciationValue = 0.0, salvageValue = 0.0, usefulLife = 0.0, diffMonth = 0.0, remainingLife = 0.0;
		int day = 0, month = 0, year = 0, currentMonth = 0;
		double totalDepreciation = 0.0, depreciationPercent = 0.0 ,depreciatedPercent = 0.0, purchaseCost = 0.0;
		Double resCost = 0.0;
		Calendar calendar = null;
		// A null id skips everything, including the asset cost refresh at the end.
		if (rId != null) {
			Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), rId, QueryConstants.EQUAL);
			// Clearing the old rows and the calculated flag before any check means every early
			// exit below leaves the resource with no schedule and ISDEPRECIATIONCALCULATED false;
			// the flag goes back to true only after new rows are saved.
			DataAccessUtil.getInstance().delete(cr);
			addCalculatedDepreciationEntryInResources(rId, false);
			if (!tm.isEmpty()) {
				// Reads the resource's acquisition date and the sum of its cost rows with
				// RESOURCECOSTFACTORID 1, grouped by resource so that one row comes back; this
				// summed COST is the base that every branch below depreciates.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
				sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				Column resAcqui = Column.getColumn("Resources", "ACQUISITIONDATE").maximum();
				resAcqui.setColumnName("ACQUISITIONDATE");
				resAcqui.setTableAlias("Resources");
				resAcqui.setColumnAlias("ACQUISITIONDATE");
				sq.addSelectColumn(resAcqui);	
				Column resCostId = Column.getColumn("ResourceCost", "RESOURCECOSTID").maximum();
				resCostId.setColumnName("RESOURCECOSTID");
				resCostId.setTableAlias("ResourceCost");
				resCostId.setColumnAlias("RESOURCECOSTID");
				sq.addSelectColumn(resCostId);
				Column resourceCost = Column.getColumn("ResourceCost", "COST").summation();
				resourceCost.setColumnName("COST");
				resourceCost.setTableAlias("ResourceCost");
				resourceCost.setColumnAlias("COST");
				sq.addSelectColumn(resourceCost);
				String[] resourceId = {"RESOURCEID"};
				Join resCostJoin = new Join("Resources", "ResourceCost", resourceId, resourceId, Join.LEFT_JOIN);
				sq.addJoin(resCostJoin);			
				Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), rId, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), 1, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
				ArrayList list = new ArrayList(1);
				list.add(Column.getColumn("Resources", "RESOURCEID"));
				GroupByClause gbc = new GroupByClause(list);
				sq.setGroupByClause(gbc);
				DataObject resourceDO = DataAccessUtil.getInstance().get(sq);
				String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
				String tempDepreciationType = (String)tm.get("DepreciationType");
				String tempSalvageValue = (String)tm.get("SalvageValue");
				String tempDeclinePercent = (String)tm.get("DeclinePercent");
				String tempDepreciationPercent = (String)tm.get("DepreciationPercent");
				String tempUsefulLife = (String)tm.get("UsefulLife");
				// A numeric setting that is absent or empty stays 0.0; a non-numeric string makes
				// parseDouble throw NumberFormatException after the old rows have already been
				// deleted.
				if (tempSalvageValue != null && !tempSalvageValue.equals("")) {
					salvageValue = Double.parseDouble(tempSalvageValue);
				}
				if (tempDeclinePercent != null && !tempDeclinePercent.equals("")) {
					declinePercent = Double.parseDouble(tempDeclinePercent);
				}
				if (tempDepreciationPercent != null && !tempDepreciationPercent.equals("")) {
					depreciationPercent = Double.parseDouble(tempDepreciationPercent);
				}
				if (tempUsefulLife != null && !tempUsefulLife.equals("")) {
					usefulLife = Double.parseDouble(tempUsefulLife);
				}		
				// Both the type id and the type name must be present, and the resource query must
				// have returned a row. The name alone selects the branch below: after trimming, it
				// is matched against four fixed strings.
				if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("") && tempDepreciationType != null && !tempDepreciationType.equals("") && !resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
					Row resourceRow = resourceDO.getFirstRow("Resources");
					Long acquisitionDate = (Long)resourceRow.get("ACQUISITIONDATE");
					if (acquisitionDate != null && acquisitionDate > 0) {
						calendar = Calendar.getInstance(Locale.US);
						calendar.setTimeInMillis(acquisitionDate);
						month = calendar.get(Calendar.MONTH);
						year = calendar.get(Calendar.YEAR);
						day = calendar.get(Calendar.DAY_OF_MONTH);
						// Picks the first schedule month, zero-based as Calendar.MONTH is: an
						// acquisition on day 1 to 15 starts in that month, and a later day starts
						// in the next one. For example, 10 March gives month 2, 20 March gives
						// month 3, and 20 December gives month 0 of the following year.
						if (day <= 15) {
							currentMonth = month;
						}else if (month == 11) {
							currentMonth = 0;
							year = year + 1;
						}else {
							currentMonth = month + 1;
						}
					}
					if (resourceDO.containsTable("ResourceCost")) {
						Row costRow = resourceDO.getFirstRow("ResourceCost");
						resCost = (Double)costRow.get("COST");
						// cost and purchaseCost start equal. The declining-balance branches later
						// overwrite cost with each year-end book value, while purchaseCost keeps
						// the original sum as the base of DEPRECIATEDPERCENT.
						if (resCost != null && resCost > 0) {
							cost = (Double)costRow.get("COST");
							purchaseCost = (Double)costRow.get("COST");
						}
					}
					DataObject addCalDo = null;
					// Collects every row of the chosen branch so that all of them are written in
					// one update call after the branch ends.
					DataObject calDo = DataAccessUtil.getInstance().constructDataObject();
					// Rows are built only with a nonzero acquisition date, a positive cost and
					// salvage not above cost; otherwise the resource keeps no schedule and stays
					// flagged as not calculated.
					if (acquisitionDate != null && acquisitionDate != 0L && resCost != null && resCost > 0 && salvageValue <= cost) {
						Long depreciationTypeId = new Long(tempDepreciationTypeId);
						//Straight Line starts
						if (tempDepreciationType.trim().equals("Straight Line")) {
							if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")) {	
								Boolean flag = false;  
								double lastBookValue = cost;
								double lastTotalDepreciation = 0.0;
								remainingLife = usefulLife;

								for (int i =0; i < usefulLife; i++) {
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));						 	
									// The amount is the same every month. For example, cost 1200,
									// salvage 0 and a useful life of 12 give 100 per month and
									// book values of 1100, 1000 and so on.
									depreciationValue = (cost - salvageValue)/usefulLife;
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									totalDepreciation = totalDepreciation + depreciationValue;
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									depreciatedCost = cost - totalDepreciation;
									// Stops before storing a month whose book value would drop
									// below salvage or whose ceiling is 0. Math.ceil keeps a tiny
									// floating-point shortfall, such as 99.9999 against a salvage
									// of 100, from counting as a drop. The row built in this pass
									// is discarded and replaced by the closing row below.
									if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
										flag = true;
										break;
									}
									// December (11) is set to -1 and the year is advanced, so the
									// increment at the end of the pass moves the schedule to
									// January (0) of the next year. This check comes after the
									// stop test, so a closing row still uses the month being
									// processed.
									if (currentMonth == 11) {
										year = year+1;
										currentMonth = -1;									
									}

									// Remembers the last stored book value and running total; the
									// closing row is computed from these rather than from the
									// discarded pass.
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife--;
									// REMAININGLIFE counts the months left after this row, so a
									// 12-month life gives 11 on the first row and counts down to 0
									// on the last.
									calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
									// DEPRECIATEDPERCENT is the running total as a share of the
									// original summed cost; 300 of 1200 gives 25.
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									currentMonth++;
									calDo.addRow(calRow);
								}
								// Closing row: whatever is left above salvage becomes the final
								// month's value, so the last BOOKVALUE equals salvage exactly. In
								// the 1200 example, month 12 reaches 0, so the closing row has
								// value 100, total 1200, book value 0 and remaining life 0. No row
								// is added when nothing is left above salvage.
								if (flag) {
									remainingLife--;
									depreciationValue = lastBookValue - salvageValue;
									totalDepreciation = lastTotalDepreciation + depreciationValue;
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									if (depreciationValue > 0) {
										Row calRow = new Row("ResourceDepreciationValue");
										calRow.set("RESOURCEID", rId);
										calRow.set("MONTH", new Integer(currentMonth));
										calRow.set("YEAR", new Integer(year));								 	
										calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));														
										calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));														
										calRow.set("BOOKVALUE", new Double(salvageValue));		
										calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
										calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));												
										calDo.addRow(calRow);
									}
								}
							} else {
								// Straight Line by percentage: the life in months is derived as
								// 1200 / percent. So 20 percent gives 60 months, and 35 percent
								// gives about 34.3, which both the loop and remainingLife round up
								// to 35.
								Boolean flag = false;  
								double lastBookValue = cost;
								double lastTotalDepreciation = 0.0;
								diffMonth = 100*12/depreciationPercent;
								remainingLife = Math.ceil(diffMonth);	
								// The monthly amount is a twelfth of the yearly percentage of cost
								// minus salvage; 1200 at 20 percent gives 20 per month.
								depreciationValue = ((cost - salvageValue)*(depreciationPercent/100))/12;	
								for (int i =0; i < diffMonth; i++) {
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));								 	
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									totalDepreciation = totalDepreciation + depreciationValue;
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));								
									depreciatedCost = cost - totalDepreciation;
									if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
										flag = true;
										break;
									}
									if (currentMonth == 11) {
										year = year+1;
										currentMonth = -1;									
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife--;
									calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));			
									currentMonth++;
									calDo.addRow(calRow);
								}
								if (flag) {
									remainingLife--;
									depreciationValue = lastBookValue - salvageValue;
									totalDepreciation = lastTotalDepreciation + depreciationValue;
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									if (depreciationValue > 0) {
										Row calRow = new Row("ResourceDepreciationValue");
										calRow.set("RESOURCEID", rId);
										calRow.set("MONTH", new Integer(currentMonth));
										calRow.set("YEAR", new Integer(year));								 	
										calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));												
										calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));														
										calRow.set("BOOKVALUE", new Double(salvageValue));		
										calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
										calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));												
										calDo.addRow(calRow);
									}
								}								
							}
						}
						//Straight Line ends
						//Double Declining Balance starts 
						else if (tempDepreciationType.trim().equals("Double Declining Balance")) {
							// Double Declining Balance: the yearly rate is twice the straight-line
							// rate for the useful life in months. It is applied each month to the
							// book value at the start of the current calendar year. Salvage does
							// not enter the rate and acts only through the stop test.
							double totalDepOfYear = 0.0;
							double lifeYear = usefulLife/12;       	//Useful Life in Year.
							double straightLineDepRate = 1/lifeYear*100; 	//Straight Line Depreciation rate in percentage.
							// For a 60-month life, lifeYear is 5, the straight-line rate is 20
							// percent and the double rate is 40 percent.
							double decPerYear =  2 * (straightLineDepRate);  	//Double Declining Depreciation rate in percentage. 	
							Boolean flag = false;  
							double lastBookValue = cost;
							double lastTotalDepreciation = 0.0;
							remainingLife = usefulLife;
							// The loop runs at most the useful life in months. The schedule can
							// end sooner through the stop test, or end with a book value still
							// above salvage when the declining amounts have not reached it by
							// then.
							for (int i =0; i < usefulLife; i++) {

								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));						 	
								// A twelfth of the yearly rate on cost, which here is the book
								// value at the last year end. Cost 1000 at 40 percent gives 33.33
								// a month and a year-end book value of 600 for a schedule starting
								// in January, then 20 a month in the next year.
								depreciationValue = (cost*(decPerYear/100))/12;
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								totalDepOfYear += depreciationValue;								
								// Book value is the year-start value minus this year's
								// depreciation so far, which equals the original cost minus
								// totalDepreciation.
								depreciatedCost = cost - totalDepOfYear;
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
									flag = true;
									break;
								}
								// In December the current book value becomes the base for next
								// year's monthly amount and the year's running depreciation
								// restarts; this is what makes the rate apply to a declining
								// balance.
								if (currentMonth == 11) {
									year = year+1;
									currentMonth = -1;									
									cost = depreciatedCost;
									totalDepOfYear = 0.0;
								}
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife--;
								calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
								depreciatedPercent = (totalDepreciation/purchaseCost)*100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								calDo.addRow(calRow);
								currentMonth++;
							}
							if (flag) {
								remainingLife--;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation/purchaseCost)*100;
								if (depreciationValue > 0) {
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));								 	
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));									
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));					
									calRow.set("BOOKVALUE", new Double(salvageValue));		
									calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));									
									calDo.addRow(calRow);
								}
							}
						}
						//Double Declining Balance ends
						//Sum Of The Years Digit starts
						else if (tempDepreciationType.trim().equals("Sum Of The Years Digit")) {  
							// Sum Of The Years Digit: here the useful life is read as whole years,
							// not months.
							Boolean flag = false, nextYear = false;
							double lastBookValue = cost;
							double lastTotalDepreciation = 0.0;
							double n = usefulLife;
							// n starts at the life in years and drops by one each December; m is
							// the digit sum n(n+1)/2, for example 6 for a 3-year life.
							double m = ((n + 1) * n)/2;
							int acquiMonth = currentMonth;
							// The loop and remainingLife run in months, so a 3-year life gives at
							// most 36 rows.
							usefulLife = 12.0 * usefulLife;
							remainingLife = usefulLife;
							for (int i =0; i < usefulLife; i++) {
								Row calRow = new Row("ResourceDepreciationValue");
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));						 	
								if (nextYear == false) {
									// First calendar year: the (12 - acquiMonth) factors cancel,
									// leaving (cost - salvage) * n / (12m) per month, which is the
									// full first-year digit spread over twelve months. Cost 600,
									// salvage 0 and n 3 give 25 a month.
									depreciationValue = ((cost - salvageValue)/(12 * m)) * (((n * (12 - acquiMonth))))/(12 - acquiMonth);
								} else if (n != 0) {
									// Later calendar years mix two life years: acquiMonth months
									// still at the previous digit and the rest at the current one,
									// averaged over twelve months. With cost 600, a 3-year life
									// and a July start (acquiMonth 6), the calendar years get 150
									// (6 months at 25), then 250 (20.83 a month), then 150 (12.5 a
									// month), and finally 50 over six months.
									depreciationValue = ((cost - salvageValue)/(12 * m)) * (((12 * n) + (acquiMonth)))/12;
								}else {
									// When n reaches 0, only the acquiMonth months of the last
									// life year remain, and dividing by acquiMonth gives (cost -
									// salvage) / (12m) for each of them, 8.33 a month in the
									// example above.
									depreciationValue = ((cost - salvageValue)/(12 * m)) * (((12 * n) + (acquiMonth))) / (acquiMonth);
								}

								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								totalDepreciation = totalDepreciation + depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								// Unlike the declining-balance branches, cost is not reset here,
								// so book value is simply cost minus the running total.
								depreciatedCost = cost - totalDepreciation;
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
									flag = true;
									break;
								}
								if (currentMonth == 11) {
									year = year+1;
									currentMonth = -1;
									// Moving to the next life year switches every later month to
									// the blended formula.
									n = n - 1;
									nextYear =true;
								}
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								remainingLife--;
								calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
								depreciatedPercent = (totalDepreciation/purchaseCost)*100;
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								currentMonth++;	
								calDo.addRow(calRow);
							}
							if (flag) {
								remainingLife--;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = (totalDepreciation/purchaseCost)*100;
								if (depreciationValue > 0) {
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));								 	
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));														
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));														
									calRow.set("BOOKVALUE", new Double(salvageValue));		
									calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));												
									calDo.addRow(calRow);
								}
							}
						}
						//Sum Of The Years Digit ends
						//Declining Balance starts
						else if (tempDepreciationType.trim().equals("Declining Balance")) {
							// Declining Balance with a useful life: the same year-end reset as
							// Double Declining Balance, but at the single straight-line rate, for
							// example 100 percent / 5 years = 20 percent for a 60-month life.
							if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")) {
								double totalDepOfYear = 0.0;
								double lifeYear = usefulLife/12;       	//Useful Life in Year.
								double decPerYear = (1/lifeYear) * 100;
								Boolean flag = false;  
								double lastBookValue = cost;
								double lastTotalDepreciation = 0.0;
								// Here remainingLife is the useful life truncated to a whole
								// number, so 60 gives 59 on the first stored row.
								remainingLife = (new Double(usefulLife)).intValue();
								for (int i =0; i < usefulLife; i++) {
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));						 	
									depreciationValue = (cost*(decPerYear/100))/12;
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									totalDepreciation = totalDepreciation + depreciationValue;
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									totalDepOfYear += depreciationValue;
									depreciatedCost = cost - totalDepOfYear;
									if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
										flag = true;
										break;
									}
									if (currentMonth == 11) {
										year = year+1;
										currentMonth = -1;
										cost = depreciatedCost;
										totalDepOfYear = 0;
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife--;
									calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									currentMonth++;
									calDo.addRow(calRow);
								}
								if (flag) {
									remainingLife--;
									depreciationValue = lastBookValue - salvageValue;
									totalDepreciation = lastTotalDepreciation + depreciationValue;
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									if (depreciationValue > 0) {
										Row calRow = new Row("ResourceDepreciationValue");
										calRow.set("RESOURCEID", rId);
										calRow.set("MONTH", new Integer(currentMonth));
										calRow.set("YEAR", new Integer(year));								 	
										calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));						
										calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));					
										calRow.set("BOOKVALUE", new Double(salvageValue));		
										calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
										calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));												
										calDo.addRow(calRow);
									}
								}
							} else {
								double totalDepOfYear = 0.0;
								// The decline percent becomes a fraction here, 20 becoming 0.2, so
								// the monthly amount is cost * 0.2 / 12 with no further division
								// by 100.
								double decPerYear = declinePercent/100;
								Boolean flag = false;  
								double lastBookValue = 0.0;
								double lastTotalDepreciation = 0.0;
								// As in the Straight Line percentage branch, the schedule length
								// is 1200 / percent months, which is 60 for 20 percent.
								diffMonth = 100*12/declinePercent;
								remainingLife = Math.ceil(diffMonth);	
								for (int i =0; i < diffMonth; i++) {
									Row calRow = new Row("ResourceDepreciationValue");
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));						 	
									// 1000 at 20 percent gives 16.67 a month and a year-end book
									// value of 800 after a January start, then 13.33 a month in
									// the following year.
									depreciationValue = (cost*decPerYear)/12;
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									totalDepreciation = totalDepreciation + depreciationValue;
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									totalDepOfYear += depreciationValue;
									depreciatedCost = cost - totalDepOfYear;
									// This branch stops when the rounded-up book value reaches
									// salvage, not only when it falls below it, so a month landing
									// exactly on salvage becomes the closing step.
									if (Math.ceil(depreciatedCost) <= salvageValue) {
										flag = true;
										break;
									}
									if (currentMonth == 11) {
										year = year+1;
										currentMonth = -1;
										cost = depreciatedCost;
										totalDepOfYear = 0.0;
									}
									lastBookValue = depreciatedCost;
									lastTotalDepreciation = totalDepreciation;
									calRow.set("BOOKVALUE", new Double(depreciatedCost));
									remainingLife--;
									calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									currentMonth++;
									calDo.addRow(calRow);
								}
								if (flag) {
									remainingLife--;
									depreciationValue = lastBookValue - salvageValue;
									totalDepreciation = lastTotalDepreciation + depreciationValue;
									depreciatedPercent = (totalDepreciation/purchaseCost)*100;
									if (depreciationValue > 0) {
										Row calRow = new Row("ResourceDepreciationValue");
										calRow.set("RESOURCEID", rId);
										calRow.set("MONTH", new Integer(currentMonth));
										calRow.set("YEAR", new Integer(year));								 	
										calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
										calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));							
										calRow.set("BOOKVALUE", new Double(salvageValue));
										calRow.set("REMAININGLIFE", (new Double(remainingLife)).intValue());
										calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));													
										calDo.addRow(calRow);
									}
								}
							}
						}                               
						//Declining Balance ends
						addCalDo = ResourcesUtil.getInstance().update(calDo);
						addCalculatedDepreciationEntryInResources(rId, true);
					}
				}
			}
			// Called for every non-null id, whether or not any schedule rows were written above.
			AssetCostUtil.getInstance().updateAssetCosts(rId, false);
		}	
	}


	/**
	 * Reads a product's depreciation setup through the ComponentDepreciation, DepreciationDetails
	 * and DepreciationType joins and returns it in the key format that depreciationCalculation
	 * reads. The map is empty when the product has no setup, and callers treat that as no
	 * depreciation. The single DEPRECIATIONPERCENT column comes back as DepreciationPercent for
	 * Straight Line, as DeclinePercent for Declining Balance, and is left out for other types.
	 */
	public TreeMap getComponentDepreciationInfoAsTreeMap(Long compId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDepreciation")); 
		sqImpl.addSelectColumn(Column.getColumn("ComponentDepreciation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		String[] depId = {"DEPRECIATIONID"};
		Join join1  = new Join("ComponentDepreciation", "DepreciationDetails", depId, depId, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] depTypeId = {"DEPRECIATIONTYPEID"};
		Join join2  = new Join("DepreciationDetails", "DepreciationType",  depTypeId, depTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Criteria criteria = new Criteria(Column.getColumn("ComponentDepreciation", "COMPONENTID") , (Object)compId, QueryConstants.EQUAL);	
		sqImpl.setCriteria(criteria);
		DataObject productDepDO = DataAccessUtil.getInstance().get(sqImpl);
		TreeMap tm = new TreeMap();
		if (productDepDO.containsTable("DepreciationDetails")) {
			// Expects the joined DepreciationType row to be present whenever DepreciationDetails
			// is; only the first row of each table is used.
			Row depTypeRow = productDepDO.getFirstRow("DepreciationType");
			String depreciationType = (String) depTypeRow.get("DEPRECIATIONTYPE");		
			tm.put("DepreciationType", depreciationType);
			Row row = productDepDO.getFirstRow("DepreciationDetails");
			Long depreciationTypeId = (Long) row.get("DEPRECIATIONTYPEID");
			if (depreciationTypeId != null) {
				tm.put("DepreciationTypeId", depreciationTypeId.toString());
			}
			Double salvageValue = (Double) row.get("SALVAGEVALUE");
			if (salvageValue != null) {
				tm.put("SalvageValue", salvageValue.toString());
			}
			Double depreciationPercent = (Double) row.get("DEPRECIATIONPERCENT");
			if (depreciationPercent != null) {
				// Type names are compared without trim here, while
				// getResourceDepreciationInfoAsTreeMap trims them. The percent is formatted
				// through AssetUtil.getNumberInDecimalFormat rather than toString.
				if(depreciationType != null && depreciationType.equals("Straight Line")){
					tm.put("DepreciationPercent", AssetUtil.getInstance().getNumberInDecimalFormat(depreciationPercent));
				}else if (depreciationType!= null && depreciationType.equals("Declining Balance")) {
					tm.put("DeclinePercent", AssetUtil.getInstance().getNumberInDecimalFormat(depreciationPercent));
				}
			}
			Long usefulLife = (Long) row.get("USEFULLIFE");
			if (usefulLife != null) {
				tm.put("UsefulLife", usefulLife.toString());
			}
		}
		return tm;
	}
	
	/**
	 * Converts a month count from the depreciation table to a localized years and months text.
	 */
	public String convertIntToDuration(Long userId, int value) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// Splits the count with integer division: 27 gives "2 years, 3 months", 24 gives "2
		// years", and 5 or 0 give only the months part. The unit words come from the user's
		// resource bundle.
		Integer remainingYear = value/12;
		Integer remainingMonth = value%12;
		
		String rLife=null;
		
		if(remainingYear != 0 && remainingMonth != 0){
			rLife=remainingYear.toString()+" "+bnd.getString("sdp.assetDetails.depListView.years")+", "+remainingMonth.toString()+" "+bnd.getString("sdp.assetDetails.depListView.months");			
		}else if(remainingYear != 0 && remainingMonth == 0){
			rLife=remainingYear.toString()+" "+bnd.getString("sdp.assetDetails.depListView.years");
		}else{
			rLife=remainingMonth.toString()+" "+bnd.getString("sdp.assetDetails.depListView.months");
		}
		return rLife;
	}
		
	/**
	 * Resource-level counterpart of getComponentDepreciationInfoAsTreeMap that reads through
	 * ResourceDepreciation instead. It returns an empty map when the asset has no setup of its
	 * own, and it writes the percent with Double.toString, for example 20.0.
	 */
	public TreeMap getResourceDepreciationInfoAsTreeMap(Long resourceId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceDepreciation")); 
		sqImpl.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		String[] depId = {"DEPRECIATIONID"};
		Join join1  = new Join("ResourceDepreciation", "DepreciationDetails", depId, depId, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] depTypeId = {"DEPRECIATIONTYPEID"};
		Join join2  = new Join("DepreciationDetails", "DepreciationType",  depTypeId, depTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID") , (Object)resourceId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject resourceDepDO = DataAccessUtil.getInstance().get(sqImpl);
		TreeMap tm = new TreeMap();
		if (resourceDepDO.containsTable("DepreciationDetails")) {
			Row depTypeRow = resourceDepDO.getFirstRow("DepreciationType");
			String depreciationType = (String) depTypeRow.get("DEPRECIATIONTYPE");
			tm.put("DepreciationType", depreciationType);
			Row row = resourceDepDO.getFirstRow("DepreciationDetails");
			Long depreciationTypeId = (Long) row.get("DEPRECIATIONTYPEID");
			if (depreciationTypeId != null) {
				tm.put("DepreciationTypeId", depreciationTypeId.toString());
			}
			Double salvageValue = (Double) row.get("SALVAGEVALUE");
			if (salvageValue != null) {
				tm.put("SalvageValue", salvageValue.toString());
			}
			Double depreciationPercent = (Double) row.get("DEPRECIATIONPERCENT");
			if (depreciationPercent != null) {
				if (depreciationType!= null && depreciationType.trim().equals("Straight Line")){
					tm.put("DepreciationPercent", depreciationPercent.toString());
				} else if (depreciationType!= null && depreciationType.trim().equals("Declining Balance")) {
					tm.put("DeclinePercent", depreciationPercent.toString());
				}
			}
			Long usefulLife = (Long) row.get("USEFULLIFE");
			if (usefulLife != null) {
				tm.put("UsefulLife", usefulLife.toString());
			}
		}
		return tm;
	}
	
	/**
	 * Recalculates each resource in the given DataObject from its product's setup, so the rows
	 * must carry RESOURCEID and COMPONENTID. Resources whose product has no setup are left
	 * untouched, and an asset-level setup is not consulted here.
	 */
	public void depreciationCalculation(DataObject resourcesDO) throws Exception {
		if (resourcesDO.containsTable("Resources")) {
			Iterator iterator = resourcesDO.getRows("Resources");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long resourceId = (Long) row.get("RESOURCEID");
				TreeMap tMap = getComponentDepreciationInfoAsTreeMap((Long) row.get("COMPONENTID"));
				if (tMap.size() > 0) {
					addConfigureDepreciationEntryInResources(resourceId, true);
					depreciationCalculation(resourceId, tMap);  
				}
			}
		}	
	}
	
	/**
	 * Recalculates one resource, preferring its own ResourceDepreciation setup over its product's.
	 * With neither, the map stays empty, so depreciationCalculation only clears the schedule, and
	 * the else branch below also removes any asset-level link and marks the resource as not
	 * configured.
	 */
	public void depreciationCalculation(Long resourceId) throws Exception {
		TreeMap tm = new TreeMap();
		DataObject depDO = getResourceDepreciationInfo(resourceId);
		if (depDO.containsTable("ResourceDepreciation")) {
			tm = getResourceDepreciationInfoAsTreeMap(resourceId);
		} else {
			Long componentId = getComponentId(resourceId);
			DataObject depCompDO = getProductDepreciationInfo(componentId);
			if (depCompDO.containsTable("ComponentDepreciation")) {
				tm = getComponentDepreciationInfoAsTreeMap(componentId);
			}
		}
		depreciationCalculation(resourceId, tm);
		if (tm.size() > 0) {
			addConfigureDepreciationEntryInResources(resourceId, true);
		} else {
			// Repeats the schedule clearing that depreciationCalculation has already done, then
			// drops the asset-level link and resets ISDEPRECIATIONCONFIGURED.
			Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(cr);
			addCalculatedDepreciationEntryInResources(resourceId, false);
			Criteria newCriteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(newCriteria);
			addConfigureDepreciationEntryInResources(resourceId, false);
		}
	}
	
	/**
	 * Gives the view every DepreciationType row. Despite its name, the attribute holds the
	 * Iterator returned by getRows, so it can be walked only once.
	 */
	public void setDepreciationMethodName(HttpServletRequest request) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("DepreciationType"));
		sql.addSelectColumn(new Column("DepreciationType","*"));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		request.setAttribute("depreciationTypeArrayList", daob.getRows("DepreciationType"));
	}
	
	/**
	 * Builds the query for a resource's schedule without running it. Any format other than null or
	 * 1 lists individual monthly rows, limited by Range(1, 25); null or 1 gives one summary row
	 * per year in ascending year order.
	 */
	public SelectQuery resourceDepreciationSchedule(Long resourceId, Integer format) throws Exception {
		SelectQuery sq;
		
		if (format != null && format != 1) { 
			sq = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUE"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "TOTALDEPRECIATION"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "BOOKVALUE"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "REMAININGLIFE"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "MONTH"));
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));
			Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			sq.setRange(new Range(1,25));
		} else {
			// Per-year summary: the year's depreciation is the sum of its monthly values. Within a
			// schedule the running total only grows while book value and remaining life only
			// shrink, so MAX and MIN pick the year-end figures. For a year covering months 6 to
			// 11, MONTH comes back as 11.
			sq = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
			Column resDepId = Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID").maximum();
			resDepId.setColumnName("DEPRECIATIONVALUEID");
			resDepId.setTableAlias("ResourceDepreciationValue");
			resDepId.setColumnAlias("DEPRECIATIONVALUEID");
			sq.addSelectColumn(resDepId);
			Column resDepVal = Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUE").summation();
			resDepVal.setColumnName("DEPRECIATIONVALUE");
			resDepVal.setTableAlias("ResourceDepreciationValue");
			resDepVal.setColumnAlias("DEPRECIATIONVALUE");
			sq.addSelectColumn(resDepVal);
			Column resTotDep = Column.getColumn("ResourceDepreciationValue", "TOTALDEPRECIATION").maximum();
			resTotDep.setColumnName("TOTALDEPRECIATION");
			resTotDep.setTableAlias("ResourceDepreciationValue");
			resTotDep.setColumnAlias("TOTALDEPRECIATION");
			sq.addSelectColumn(resTotDep);
			Column resBookVal = Column.getColumn("ResourceDepreciationValue", "BOOKVALUE").minimum();
			resBookVal.setColumnName("BOOKVALUE");
			resBookVal.setTableAlias("ResourceDepreciationValue");
			resBookVal.setColumnAlias("BOOKVALUE");
			sq.addSelectColumn(resBookVal);
			Column resRemainingLife = Column.getColumn("ResourceDepreciationValue", "REMAININGLIFE").minimum();
			resRemainingLife.setColumnName("REMAININGLIFE");
			resRemainingLife.setTableAlias("ResourceDepreciationValue");
			resRemainingLife.setColumnAlias("REMAININGLIFE");
			sq.addSelectColumn(resRemainingLife);
			Column resMonth = Column.getColumn("ResourceDepreciationValue", "MONTH").maximum();
			resMonth.setColumnName("MONTH");
			resMonth.setTableAlias("ResourceDepreciationValue");
			resMonth.setColumnAlias("MONTH");
			sq.addSelectColumn(resMonth);
			sq.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));
			Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			ArrayList list = new ArrayList();
			list.add(Column.getColumn("ResourceDepreciationValue", "YEAR"));
			GroupByClause gbc = new GroupByClause(list);
			sq.setGroupByClause(gbc);
			SortColumn sortCol = new SortColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"),true);
			sq.addSortColumn(sortCol);
		}
		return sq;
	}
	
	/**
	 * Returns a resource's cost-factor-1 costs summed into one grouped row (COST), together with
	 * the highest matching RESOURCECOSTID.
	 */
	public DataObject getResourcePurchaseCost(Long resId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceCost"));
		Column resCostId = Column.getColumn("ResourceCost", "RESOURCECOSTID").maximum();
		resCostId.setColumnName("RESOURCECOSTID");
		resCostId.setTableAlias("ResourceCost");
		resCostId.setColumnAlias("RESOURCECOSTID");
		sq.addSelectColumn(resCostId);
		Column resCost = Column.getColumn("ResourceCost", "COST").summation();
		resCost.setColumnName("COST");
		resCost.setTableAlias("ResourceCost");
		resCost.setColumnAlias("COST");
		sq.addSelectColumn(resCost);
		Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), 1, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		ArrayList list = new ArrayList(1);
		list.add(Column.getColumn("ResourceCost", "RESOURCEID"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		DataObject resourcePurchaseDO = DataAccessUtil.getInstance().get(sq);
		return resourcePurchaseDO;
	}

	/**
	 * Loads every vendor with all of its ComponentVendor links, for any product, plus its
	 * SDOrganization name, joined on VENDORID = ORG_ID and sorted by name. The vendor methods
	 * below filter this one DataObject in memory instead of querying again.
	 */
	public DataObject getComponentVendors() throws Exception {
		String[] baseTableColumn1 = {"VENDORID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VendorDefinition")); 
		sqImpl.addSelectColumn(Column.getColumn("VendorDefinition","VENDORID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentVendor","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
		String[] baseTableColumn2 = {"VENDORID"};
		Join join1 = new Join("VendorDefinition", "ComponentVendor", baseTableColumn1, baseTableColumn2, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] baseTableColumn3 = {"ORG_ID"};
		Join join2 = new Join("VendorDefinition", "SDOrganization", baseTableColumn1, baseTableColumn3, Join.LEFT_JOIN);
		sqImpl.addJoin(join2); 
		SortColumn sortCol = new SortColumn(Column.getColumn("SDOrganization","NAME"), true);
		sqImpl.addSortColumn(sortCol);
		DataObject otherVendorsDO = DataAccessUtil.getInstance().get(sqImpl);
		return otherVendorsDO;
	}
	
	/**
	 * Splits all vendors into those linked to the product and the rest, and returns a two-element
	 * list: index 0 maps linked vendor ids to names, index 1 maps the others. As a side effect, it
	 * stores in the request a JSON object of linked vendor id to price string, named
	 * associatedVendorCostObject; a missing price becomes "0.0".
	 */
	public ArrayList getProductVendor(Long componentId, HttpServletRequest request) throws Exception {
		JSONObject associatedVendorCostObject = new JSONObject();
		TreeMap vendorTree = new TreeMap();
		ArrayList allComponentVendorList = new ArrayList();
		ArrayList notAssociatedVendorList = new ArrayList();
		ArrayList associatedVendorList = new ArrayList();
		ArrayList<LinkedHashMap> vendorList = new ArrayList<LinkedHashMap>();
		String vendorName = null, vendorName1 = null;
		Long vendorId = null,vendorId1 = null;
		LinkedHashMap<Long,String> associatedMap = new LinkedHashMap<Long,String>();
		LinkedHashMap<Long,String> notAssociatedMap = new LinkedHashMap<Long,String>();

		DataObject compVendDO = getComponentVendors();
		// Price lookup for this product's links, keyed by vendor id string; a null price is stored
		// as 0.0.
		if (compVendDO.containsTable("ComponentVendor")) {
			Criteria cri = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL);
			Iterator itr = (Iterator)compVendDO.getRows("ComponentVendor", cri);
			while (itr.hasNext()) {
				Row row1 = (Row) itr.next();
				Long vId = (Long) row1.get("VENDORID");
				Double vCost = (Double) row1.get("COMPONENTPRICE");
				if (vId != null) {
					if (vCost == null) {
						vCost = 0.0;
					}	
					vendorTree.put(vId.toString(), vCost.toString());
				}
			}
		}
		// Vendor ids linked to this product, used below to split the VendorDefinition rows with IN
		// and NOT_IN criteria.
		Iterator it = compVendDO.getRows("ComponentVendor",new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		while(it.hasNext()) {
			allComponentVendorList.add((Long)((Row)it.next()).get("VENDORID"));
		}		
		// Only vendors that also exist in VendorDefinition are kept as associated, and their
		// prices go into the JSON object.
		if (allComponentVendorList.size() >0) {
			Iterator it1 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), allComponentVendorList.toArray(), QueryConstants.IN));
			while(it1.hasNext()) {
				Row row = (Row) it1.next();
				Long associateVendorId = (Long) row.get("VENDORID");
				associatedVendorList.add(associateVendorId);
				Double cost = 0.0;
				if (associateVendorId != null) {
					String Cost = (String) vendorTree.get(associateVendorId.toString());
					if(Cost!=null) {
						cost = Double.parseDouble(Cost);
					}
					associatedVendorCostObject.put(associateVendorId.toString(), cost.toString());
				} 
			}
		}
		Iterator it2 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), allComponentVendorList.toArray(), QueryConstants.NOT_IN));
		while(it2.hasNext()) {
			notAssociatedVendorList.add((Long)((Row)it2.next()).get("VENDORID"));
		}
		
		if (notAssociatedVendorList.size() > 0) {
			// Names come from the SDOrganization rows whose ORG_ID equals the vendor id; the
			// LinkedHashMaps keep the order in which getRows returns them.
			Iterator it3 = compVendDO.getRows("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), notAssociatedVendorList.toArray(), QueryConstants.IN));
			while(it3.hasNext()) {
				Row row = (Row) it3.next();
				vendorId = (Long) row.get("ORG_ID");
				vendorName = (String) row.get("NAME");
				notAssociatedMap.put(vendorId, vendorName);
			}
		}
		if (associatedVendorList.size() > 0) {
			Iterator it4 = compVendDO.getRows("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), associatedVendorList.toArray(), QueryConstants.IN));
			while(it4.hasNext()) {
				Row row = (Row) it4.next();
				vendorId1 = (Long) row.get("ORG_ID");
				vendorName1 = (String) row.get("NAME");
				associatedMap.put(vendorId1, vendorName1);
			}
		}
		
		request.setAttribute("associatedVendorCostObject",associatedVendorCostObject);
		// Fixed positions: callers read index 0 as associated and index 1 as not associated.
		vendorList.add(0, associatedMap);
		vendorList.add(1, notAssociatedMap);
		return vendorList;
	}
	
	/**
	 * Shared across all calls. getXMLResponseOfCompVendorList replaces them on each call, and
	 * createRootTag and createChildTag read doc, so those helpers work only after that method has
	 * set it.
	 */
	private static DocumentBuilderFactory docFactory = null;
	private static DocumentBuilder docBuilder = null;
	private static Document doc = null;
  
	/**
	 * Produces the same associated and not-associated split as getProductVendor, but as an XML
	 * string. The vendordetails root holds the notassociated children first and then the
	 * associated ones; each child carries vendorId and cost attributes and has the vendor name as
	 * text.
	 */
	public String getXMLResponseOfCompVendorList(Long componentId) throws Exception {
		TreeMap vendorTree = new TreeMap();
		ArrayList allComponentVendorList = new ArrayList();
		ArrayList notAssociatedVendorList = new ArrayList();
		ArrayList associatedVendorList = new ArrayList();
		String vendorName = null, vendorName1 = null;
		Long vendorId = null,vendorId1 = null;
		
		DataObject compVendDO = getComponentVendors();
		if (compVendDO.containsTable("ComponentVendor")) {
			// This price map is built from the links of every product, not only componentId, so
			// for a vendor linked to several products the last row read decides its entry. It
			// supplies the prices shown for not-associated vendors.
			Iterator itr = (Iterator)compVendDO.getRows("ComponentVendor");
			while(itr.hasNext()){
				Row row1 = (Row) itr.next();
				Long vId = (Long) row1.get("VENDORID");	
				Double vCost = (Double) row1.get("COMPONENTPRICE");	
				if (vId != null) {
					if (vCost == null) {
						vCost = 0.0;
					}	
					vendorTree.put(vId.toString(), vCost.toString());
				}
			}
		}
		Iterator it = compVendDO.getRows("ComponentVendor",new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		while(it.hasNext()) {
			allComponentVendorList.add((Long)((Row)it.next()).get("VENDORID"));
		}		
		if (allComponentVendorList.size() > 0) {
			Iterator it1 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), allComponentVendorList.toArray(), QueryConstants.IN));
			while(it1.hasNext()) {
				associatedVendorList.add((Long)((Row)it1.next()).get("VENDORID"));
			}
		}
		Iterator it2 = compVendDO.getRows("VendorDefinition",new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), allComponentVendorList.toArray(), QueryConstants.NOT_IN));
		while(it2.hasNext()) {
			notAssociatedVendorList.add((Long)((Row)it2.next()).get("VENDORID"));
		}
		docFactory = DocumentBuilderFactory.newInstance();
		docBuilder = SecurityUtil.getDocumentBuilder();
		// A fresh document on each call, so each response holds only this call's tags.
		doc = docBuilder.newDocument();
		Element root =  createRootTag("vendordetails");
		if (notAssociatedVendorList.size() > 0) {
			Iterator it3 = compVendDO.getRows("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), notAssociatedVendorList.toArray(), QueryConstants.IN));
			while(it3.hasNext()) {
				Row row = (Row) it3.next();
				vendorId = (Long) row.get("ORG_ID");
				vendorName = (String) row.get("NAME");
				Double cost = 0.0;
				if (vendorId != null) {
					String Cost = (String) vendorTree.get(vendorId.toString());
					if (Cost != null) {
						cost = Double.parseDouble(Cost);
					}
				}
				createChildTag(root, "notassociated", vendorName, vendorId, cost); 
			}
		}
		if (associatedVendorList.size() > 0) {
			Iterator it4 = compVendDO.getRows("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), associatedVendorList.toArray(), QueryConstants.IN));
			while(it4.hasNext()) {
				Row row = (Row) it4.next();
				vendorId1 = (Long) row.get("ORG_ID");
				vendorName1 = (String) row.get("NAME");
				Double cost = 0.0;
				if (vendorId1 != null) {
					// Associated vendors take their price from the exact link for this product and
					// vendor rather than from the shared price map; a null price leaves cost at
					// 0.0.
					Criteria c = new Criteria(new Column("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL, false);
					c = c.and(new Criteria(new Column("ComponentVendor", "VENDORID"), vendorId1, QueryConstants.EQUAL));
					Object price = compVendDO.getRow("ComponentVendor", c).get("COMPONENTPRICE");
					String Cost = price != null ? price.toString() : null;
					if(Cost != null){
						cost = Double.parseDouble(Cost);
					} 	
				}
				createChildTag(root, "associated", vendorName1, vendorId1, cost);
			} 
		}
		return getDocumentAsString(doc);
	}
	/**
	 * Appends the root element to the shared document. A DOM document accepts only one root
	 * element, so this runs once per new document.
	 */
	private static Element createRootTag(String rootNode) throws Exception {
		Element rootElement = doc.createElement(rootNode);
		doc.appendChild(rootElement);
		return rootElement;
	}
	/**
	 * Adds one vendor element under element, with the id and cost as attributes and nodeValue as
	 * text; vId must not be null because toString is called on it.
	 */
	private static Element createChildTag(Element element, String nodeName, String nodeValue, Long vId, Double cost) throws Exception {
		Element child = doc.createElement(nodeName);
		child.setAttribute("vendorId", vId.toString());
		child.setAttribute("cost", cost.toString());		
		element.appendChild(child);
		child.appendChild(doc.createTextNode(nodeValue));
		return child;
	}	
	/**
	 * Serializes a DOM document to an indented XML string, four spaces per level through the
	 * Apache indent-amount output property. Any failure is rethrown as a plain Exception that
	 * carries only the original message.
	 */
	public String getDocumentAsString(Document doc) throws Exception {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			/*Disable external DTD and stylesheet access*/
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			StreamResult res = new StreamResult(new StringWriter());
			transformer.transform(new DOMSource(doc), res);
			return res.getWriter().toString();
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Sets the price a vendor charges for a product: it updates the existing link or inserts a new
	 * one with zero warranty years and months. Nothing is written unless both ids are set,
	 * vendorId and cost are nonzero, and modifyCost is exactly "true", so a price cannot be set to
	 * 0 here. The lookup query runs before these checks.
	 */
	public void updateComponentVendor(Long componentId, Long vendorId, Double cost, String modifyCost) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentVendor")); 
		sqImpl.addSelectColumn(Column.getColumn("ComponentVendor","*"));
		Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID") , (Object)componentId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("ComponentVendor", "VENDORID") , (Object)vendorId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject componentVendorDO = DataAccessUtil.getInstance().get(sqImpl);
		if (componentId != null && vendorId != null && vendorId != 0L && cost != null && cost != 0 && modifyCost.equals("true")) {
			if (componentVendorDO.containsTable("ComponentVendor")) {
				UpdateQuery uquery = new UpdateQueryImpl("ComponentVendor");
				uquery.setCriteria(criteria);
				uquery.setUpdateColumn("COMPONENTPRICE", cost);
				ResourcesUtil.getInstance().update(uquery);
			} else {
				DataObject vendDo = DataAccessUtil.getInstance().constructDataObject();
				Row vendRow = new Row("ComponentVendor");
				vendRow.set("COMPONENTID", componentId);
				vendRow.set("VENDORID", vendorId);
				vendRow.set("COMPONENTPRICE", cost);
				vendRow.set("WARRANTYPERIODYRS", 0L);
				vendRow.set("WARRANTYPERIODMTHS", 0L);
				vendDo.addRow(vendRow);
				ResourcesUtil.getInstance().update(vendDo);
			}
		}
	}
	
	/**
	 * Returns the product (COMPONENTID) of a resource, or null when no resource row matches.
	 */
	public Long getComponentId(Long resourceId) throws Exception {
		Long componentId = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); 
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID") , (Object)resourceId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
		if (componentDO.containsTable("Resources")) {
			Row compRow = componentDO.getFirstRow("Resources");
			componentId = (Long)compRow.get("COMPONENTID");
		}
		return componentId;
	}
	
	/**
	 * Finds the resources of a product that have no ResourceDepreciation row, which are the ones
	 * that follow the product-level setup. The EQUAL-null criterion on the left-joined table is
	 * what excludes resources that have their own setup.
	 */
	public DataObject getDepreciationResourceIdForGlobal(Long componentId) throws Exception {
			 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); 
			 sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			 String[] resId = {"RESOURCEID"};
			 Join join1  = new Join("Resources", "ResourceDepreciation", resId, resId, Join.LEFT_JOIN);
			 sqImpl.addJoin(join1);
			 Criteria criteria = new Criteria(Column.getColumn("Resources", "COMPONENTID") , (Object)componentId, QueryConstants.EQUAL);
			 criteria = criteria.and(Column.getColumn("ResourceDepreciation", "RESOURCEID"), null, QueryConstants.EQUAL);
			 sqImpl.setCriteria(criteria);
			 DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
			 return resourceDO;
	}
	
	public void saveProductDepreciationInfo(Long componentId, TreeMap tm) throws Exception {
		// Saves the product depreciation, replacing any existing entry for the product
		DataObject comDO = getProductDepreciationInfo(componentId);
		// The old DepreciationDetails row is removed by its id, and then the product link. The new
		// setup below is saved only when a type id is present, so a map without one just clears
		// the product setup.
		if (comDO.containsTable("ComponentDepreciation")) {
			Row depRow = comDO.getFirstRow("ComponentDepreciation");
			Criteria criteria1 = new Criteria(Column.getColumn("DepreciationDetails", "DEPRECIATIONID"), (Long)depRow.get("DEPRECIATIONID"), QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(criteria1);
			Criteria criteria2 = new Criteria(Column.getColumn("ComponentDepreciation", "COMPONENTID"), componentId, QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(criteria2);
		}
		String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
		String tempSalvageValue=(String)tm.get("SalvageValue");
		String tempDeclinePercent=(String)tm.get("DeclinePercent");
		String tempDepreciationPercent=(String)tm.get("DepreciationPercent");
		String tempUsefulLife = (String)tm.get("UsefulLife");
		if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("")) {
			DataObject dobj1 = DataAccessUtil.getInstance().constructDataObject();
			Row componentRow = new Row("DepreciationDetails");
			componentRow.set("DEPRECIATIONTYPEID", new Long(tempDepreciationTypeId));
			if (tempSalvageValue != null && !tempSalvageValue.equals("")) {
				componentRow.set("SALVAGEVALUE", new Double(tempSalvageValue));
			}
			if (tempDeclinePercent != null && !tempDeclinePercent.equals("")) {
				componentRow.set("DEPRECIATIONPERCENT", new Double(tempDeclinePercent));
			}
			if (tempDepreciationPercent != null && !tempDepreciationPercent.equals("")) {
				// Both percent keys write the same DEPRECIATIONPERCENT column, and
				// DepreciationPercent is applied last, so it wins when both are present.
				componentRow.set("DEPRECIATIONPERCENT", new Double(tempDepreciationPercent));
			}
			if (tempUsefulLife != null && !tempUsefulLife.equals("")) {
				componentRow.set("USEFULLIFE", new Long(tempUsefulLife));
			}	
			dobj1.addRow(componentRow);
			Row compDepRow = new Row("ComponentDepreciation");
			compDepRow.set("COMPONENTID", componentId);
			// The link copies DEPRECIATIONID from the new details row, and both rows go into one
			// DataObject that is saved through a single add call.
			compDepRow.set("DEPRECIATIONID", componentRow.get("DEPRECIATIONID"));
			dobj1.addRow(compDepRow);
			ResourcesUtil.getInstance().add(dobj1);
		}
	}
	/**
	 * Raw DataObject form of the product setup, used to test for a ComponentDepreciation row
	 * before building the map.
	 */
	public DataObject getProductDepreciationInfo(Long componentId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDepreciation")); 
		sqImpl.addSelectColumn(Column.getColumn("ComponentDepreciation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		String[] depId = {"DEPRECIATIONID"};
		Join join1  = new Join("ComponentDepreciation", "DepreciationDetails", depId, depId, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] depTypeId = {"DEPRECIATIONTYPEID"};
		Join join2  = new Join("DepreciationDetails", "DepreciationType",  depTypeId, depTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Criteria criteria = new Criteria(Column.getColumn("ComponentDepreciation", "COMPONENTID") , (Object)componentId, QueryConstants.EQUAL);	
		sqImpl.setCriteria(criteria);
		DataObject productDepDO = DataAccessUtil.getInstance().get(sqImpl);
		return productDepDO;
	}
	
	/**
	 * Raw DataObject form of the asset-level setup; depreciationCalculation(Long) checks it for a
	 * ResourceDepreciation row to choose between asset and product settings.
	 */
	public DataObject getResourceDepreciationInfo(Long resourceId) throws Exception {
		// entering and exiting log the id and the result at FINER level.
		logger.entering("DepreciationUtil", "getResourceDepreciationInfo", resourceId);
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ResourceDepreciation")); 
		sqImpl.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		String[] depId = {"DEPRECIATIONID"};
		Join join1  = new Join("ResourceDepreciation", "DepreciationDetails", depId, depId, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] depTypeId = {"DEPRECIATIONTYPEID"};
		Join join2  = new Join("DepreciationDetails", "DepreciationType", depTypeId, depTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID") , (Object)resourceId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject resourceDepDO = DataAccessUtil.getInstance().get(sqImpl);
		logger.exiting("DepreciationUtil", "getResourceDepreciationInfo", resourceDepDO);
		return resourceDepDO;
	}
	
	/**
	 * Replaces the asset-level setup. The old ResourceDepreciation link is always deleted, and a
	 * new DepreciationDetails row with its link is added only when tm holds a type id; without
	 * one, the asset has no setup of its own afterwards.
	 */
	public void saveResourceDepreciationInfo(Long resourceId, TreeMap tm) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		DataAccessUtil.getInstance().delete(criteria);
		String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
		String salvageValue=(String)tm.get("SalvageValue");
		String declinePercent=(String)tm.get("DeclinePercent");
		String depreciationPercent=(String)tm.get("DepreciationPercent");
		String usefulLife = (String)tm.get("UsefulLife");
		DataObject addResDepDO =null;
		DataObject dobj1 = DataAccessUtil.getInstance().constructDataObject();
		Row resourceRow = new Row("DepreciationDetails");
		if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("")) {
			resourceRow.set("DEPRECIATIONTYPEID", new Long(tempDepreciationTypeId));
			if (salvageValue != null && !salvageValue.equals("")) {
				resourceRow.set("SALVAGEVALUE", new Double(salvageValue));
			}
			if (declinePercent != null && !declinePercent.equals("")) {
				resourceRow.set("DEPRECIATIONPERCENT", new Double(declinePercent));
			}
			// As in saveProductDepreciationInfo, DepreciationPercent overrides DeclinePercent in
			// the shared column.
			if (depreciationPercent != null && !depreciationPercent.equals("")) {
				resourceRow.set("DEPRECIATIONPERCENT", new Double(depreciationPercent));
			}
			if (usefulLife != null && !usefulLife.equals("")) {
				resourceRow.set("USEFULLIFE", new Long(usefulLife));
			}
			dobj1.addRow(resourceRow);
			Row resDepRow = new Row("ResourceDepreciation");
			resDepRow.set("RESOURCEID", resourceId);
			resDepRow.set("DEPRECIATIONID", resourceRow.get("DEPRECIATIONID"));	
			dobj1.addRow(resDepRow);
		    ResourcesUtil.getInstance().add(dobj1);
		}			
	}
	/**
	 * Normalizes the depreciation fields of four Struts form types into the map format used by the
	 * save and calculation methods; any other form type leaves every field null and gives an empty
	 * map. The type name is looked up from the id, and exactly one of DepreciationPercent,
	 * DeclinePercent or UsefulLife is stored, chosen by the type and the radio selection.
	 */
	public TreeMap getFormDepreciationInfoAsTreeMap(ActionForm form) throws Exception {
		TreeMap tm = new TreeMap();
		String assetPrice = null, acqDate = null, depreciationTypeId = null, depreciationTypeRadio = null, salvageValue = null, declinePercent = null, depreciationPercent = null, usefulLife = null;
		if (form instanceof ProductDefForm) {
			ProductDefForm f = (ProductDefForm) form;
			depreciationTypeRadio = f.getDepreciationTypeRadio();
			depreciationTypeId = f.getDepreciationTypeId();
			salvageValue = f.getSalvageValue();
			declinePercent = f.getDeclinePercent();
			depreciationPercent = f.getDepreciationPercent();
			usefulLife = f.getUsefulLife();
		} else if (form instanceof AssetDefForm) {
			AssetDefForm f = (AssetDefForm) form;
			assetPrice = f.getAssetPrice();
			acqDate = f.getAcqDate();
			depreciationTypeRadio = f.getDepreciationTypeRadio();
			depreciationTypeId = f.getDepreciationTypeId();
			salvageValue = f.getSalvageValue();
			declinePercent = f.getDeclinePercent();
			depreciationPercent = f.getDepreciationPercent();
			usefulLife = f.getUsefulLife();
		} else if (form instanceof AddWorkstationForm) {
			AddWorkstationForm f = (AddWorkstationForm) form;
			assetPrice = f.getAssetPrice();
			acqDate = f.getAcqDate();
			depreciationTypeRadio = f.getDepreciationTypeRadio();
			depreciationTypeId = f.getDepreciationTypeId();
			salvageValue = f.getSalvageValue();
			declinePercent = f.getDeclinePercent();
			depreciationPercent = f.getDepreciationPercent();
			usefulLife = f.getUsefulLife();
		} else if (form instanceof AddDepreciationForm) {
			AddDepreciationForm f = (AddDepreciationForm) form;
			depreciationTypeRadio = f.getDepreciationTypeRadio();
			depreciationTypeId = f.getDepreciationTypeId();
			salvageValue = f.getSalvageValue();
			declinePercent = f.getDeclinePercent();
			depreciationPercent = f.getDepreciationPercent();
			usefulLife = f.getUsefulLife();
		}
		if (depreciationTypeId != null && !depreciationTypeId.equals("")) {
			tm.put("DepreciationTypeId", depreciationTypeId);
			// Long.valueOf throws NumberFormatException for a non-numeric id. An unknown id gives
			// a null name and a map holding only DepreciationTypeId, which depreciationCalculation
			// treats as incomplete.
			String depreciationType = getDepreciationType(Long.valueOf(depreciationTypeId));
			if (depreciationType != null && !depreciationType.equals("")) {
				tm.put("DepreciationType", depreciationType);
				// AssetPrice and AcquisitionDate are filled only from the asset forms;
				// depreciationCalculation does not read them and takes cost and date from the
				// database instead.
				if (assetPrice != null && !assetPrice.equals("")) {
					tm.put("AssetPrice", assetPrice);
				}
				if (acqDate != null && !acqDate.equals("")) {
					tm.put("AcquisitionDate", acqDate);
				}
				if (salvageValue != null && !salvageValue.equals("")) {
					tm.put("SalvageValue", salvageValue);
				}
				// Straight Line uses the percentage only when the radio says DepreciationPercent,
				// and Declining Balance uses the decline percent only when it says DeclinePercent.
				// Every other case, including Double Declining Balance and Sum Of The Years Digit,
				// stores UsefulLife, even when that value is null.
				if (depreciationType.trim().equals("Straight Line") && (depreciationTypeRadio != null && depreciationTypeRadio.equals("DepreciationPercent"))) {
					tm.put("DepreciationPercent", depreciationPercent);
				} else if (depreciationType.trim().equals("Declining Balance") && (depreciationTypeRadio != null && depreciationTypeRadio.equals("DeclinePercent"))) {
					tm.put("DeclinePercent", declinePercent);
				} else {
					tm.put("UsefulLife", usefulLife);
				}
			}
		}
		return tm;
	}
	/**
	 * Returns the type name for an id, or null when no DepreciationType row matches.
	 */
	public String getDepreciationType(Long depreciationTypeId) throws Exception {
		String depreciationType = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepreciationType")); 
		sqImpl.addSelectColumn(Column.getColumn("DepreciationType", "*"));
		Criteria criteria = new Criteria(Column.getColumn("DepreciationType", "DEPRECIATIONTYPEID") , (Object)depreciationTypeId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject depreciationTypeDO = DataAccessUtil.getInstance().get(sqImpl);
		if (depreciationTypeDO.containsTable("DepreciationType")) {
			Row row = depreciationTypeDO.getFirstRow("DepreciationType");
			depreciationType = (String) row.get("DEPRECIATIONTYPE");
		}
		return depreciationType;
	}
	/**
	 * Sets the ISDEPRECIATIONCONFIGURED flag on the resource row. Callers set it true when a setup
	 * drives the schedule and false when the setup is removed.
	 */
	public void addConfigureDepreciationEntryInResources(Long resourceId, Boolean isDepreciationConfigured) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
	    UpdateQuery uquery = new UpdateQueryImpl("Resources");
	    uquery.setCriteria(criteria);
	    uquery.setUpdateColumn("ISDEPRECIATIONCONFIGURED", isDepreciationConfigured);
	    ResourcesUtil.getInstance().update(uquery);
	}
	/**
	 * Sets ISDEPRECIATIONCALCULATED; depreciationCalculation clears it before rebuilding and sets
	 * it again only after new rows are saved.
	 */
	public void addCalculatedDepreciationEntryInResources(Long resourceId, Boolean isDepreciationCalculated) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
	    UpdateQuery uquery = new UpdateQueryImpl("Resources");
	    uquery.setCriteria(criteria);
	    uquery.setUpdateColumn("ISDEPRECIATIONCALCULATED", isDepreciationCalculated);
	    ResourcesUtil.getInstance().update(uquery);
	}
	
	/**
	 * Returns ISDEPRECIATIONCONFIGURED as stored, null included, or false when the resource does
	 * not exist.
	 */
	public Boolean getResourceTableInfo(Long resourceId) throws Exception {
		Boolean isDepreciationConfigured = false;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); 
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject resourceTableDO = DataAccessUtil.getInstance().get(sqImpl);
		if (resourceTableDO.containsTable("Resources")) {
			Row row = resourceTableDO.getFirstRow("Resources");
			isDepreciationConfigured = (Boolean) row.get("ISDEPRECIATIONCONFIGURED");
		}
		return isDepreciationConfigured;
	}
	
	/**
	 * Returns ISDEPRECIATIONCALCULATED as stored, null included, or false when the resource does
	 * not exist.
	 */
	public Boolean getDepreciationCalculatedInfo(Long resourceId) throws Exception {
		Boolean isDepreciationCalculated = false;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources")); 
		sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject resourceTableDO = DataAccessUtil.getInstance().get(sqImpl);
		if (resourceTableDO.containsTable("Resources")) {
			Row row = resourceTableDO.getFirstRow("Resources");
			isDepreciationCalculated = (Boolean) row.get("ISDEPRECIATIONCALCULATED");
		}
		return isDepreciationCalculated;
	}
	
	/**
	 * Returns false only when the product exists and its resource type is neither Software nor
	 * Consumable; an unknown product id also gives true.
	 */
	public Boolean isSwOrConsumableType(Long productId) throws Exception {
		Boolean isSwOrConsumable = true ;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinition")); 
		String[] compTypeId = {"COMPONENTTYPEID"};
		Join join1  = new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		String[] resTypeId = {"RESOURCETYPEID"};
		Join join2  = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productId, QueryConstants.EQUAL);
		Criteria criteria1 = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.NOT_EQUAL);
		criteria1 = criteria1.and(Column.getColumn("ResourceType", "TYPE"), "Consumable", QueryConstants.NOT_EQUAL);
		criteria = criteria.and(criteria1);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		DataObject compTableDO = DataAccessUtil.getInstance().get(sqImpl);
		if (compTableDO.containsTable("ComponentDefinition")) {
			isSwOrConsumable = false;
		}
		return isSwOrConsumable;
	}
	
	/**
	 * Stores the purchase cost and acquisition date that depreciationCalculation later reads. An
	 * existing cost-factor-1 cost is updated in place; otherwise a new Purchase Cost row stamped
	 * with the current time is added. Asset costs are then refreshed through AssetCostUtil. An
	 * empty cost or date leaves that value unchanged, and the literal string "null" also counts as
	 * empty for the date.
	 */
	public void addPurchaseCostAndAcquiDateInfo(Long resourceId, String cost, String acquisitionDate) throws Exception {
		if (resourceId != null) {
			DataObject purchaseDO = getResourcePurchaseCost(resourceId);  
			DataObject assetDO = DataAccessUtil.getInstance().constructDataObject();
			if (cost != null && !cost.equals("")) {
				if (purchaseDO.containsTable("ResourceCost")) {
					Row pRow = (Row)purchaseDO.getFirstRow("ResourceCost");
					Long costFactorId = (Long)pRow.get("RESOURCECOSTFACTORID");
					Double oldCost = (Double)pRow.get("COST");
					// Every cost row of factor 1 for the resource is set to the new cost.
					UpdateQuery uquery = new UpdateQueryImpl("ResourceCost");
					Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
					criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), 1, QueryConstants.EQUAL);
					uquery.setCriteria(criteria);
					uquery.setUpdateColumn("COST", new Double(cost));
					ResourcesUtil.getInstance().update(uquery);
					if (oldCost != new Double(cost)) {
						AssetCostUtil.getInstance().updateAssetCosts(resourceId, true);
					}
				} else {
					// A new row gets its cost factor id by looking up the Purchase Cost factor by
					// name.
					Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
					Row resourceCostRow = new Row("ResourceCost");
					resourceCostRow.set("RESOURCEID", resourceId);
					resourceCostRow.set("RESOURCECOSTFACTORID", costFactorId);
					resourceCostRow.set("COST", new Double(cost));
					resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
					assetDO.addRow(resourceCostRow);
					DataAccessUtil.getInstance().add(assetDO);
					AssetCostUtil.getInstance().updateAssetCosts(resourceId, true);
				}
			}
			if (acquisitionDate != null && !acquisitionDate.trim().equals("") && !acquisitionDate.trim().equals("null")) {
				UpdateQuery uquery = new UpdateQueryImpl("Resources");
				Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
				uquery.setCriteria(criteria);
				// new Long throws NumberFormatException unless the date is a plain millisecond
				// number.
				uquery.setUpdateColumn("ACQUISITIONDATE", new Long(acquisitionDate));
				ResourcesUtil.getInstance().update(uquery);
			}
		}
	}
	
	/**
	 * Builds the same map as getFormDepreciationInfoAsTreeMap, but from API JSON. The depreciation
	 * object and its depreciation_type are required, because getJSONObject throws when they are
	 * absent. Missing numbers come back as 0 from optLong and as NaN from optDouble, and the
	 * checks below read those strings as absent values.
	 */
	public TreeMap getAPIDepreciationInfoAsTreeMap(JSONObject inputObj) throws NumberFormatException, Exception {
		TreeMap tm = new TreeMap();
		String assetPrice = null, acqDate = null;
		
		// Price and date are taken only when both keys are present.
		if (inputObj.has("purchase_cost") && inputObj.has("acquisition_date")) {
			assetPrice = String.valueOf(inputObj.optDouble("purchase_cost"));
			acqDate = String.valueOf(inputObj.getJSONObject("acquisition_date").optLong("value"));
		}	
		
			// depreciationTypeId is never null or empty, since String.valueOf of a long always
			// yields digits; a missing id gives "0".
			String depreciationTypeId = String.valueOf(inputObj.getJSONObject("depreciation").getJSONObject("depreciation_type").optLong("id"));
			String salvageValue = String.valueOf(inputObj.getJSONObject("depreciation").optDouble("salvage_value"));
			String declinePercent = "";
			String depreciationPercent = String.valueOf(inputObj.getJSONObject("depreciation").optDouble("depreciation_percent"));
			String usefulLife = String.valueOf(inputObj.getJSONObject("depreciation").optLong("useful_life"));
		
		if (depreciationTypeId != null && !depreciationTypeId.equals("")) {
			tm.put("DepreciationTypeId", depreciationTypeId);
			String depreciationType = getDepreciationType(Long.valueOf(depreciationTypeId));
			if (depreciationType != null && !depreciationType.equals("")) {
				tm.put("DepreciationType", depreciationType);
				if (assetPrice != null && !assetPrice.equals("") && !assetPrice.equals("0")) {
					tm.put("AssetPrice", assetPrice);
				}
				if (acqDate != null && !acqDate.equals("") && !acqDate.equals("0")) {
					tm.put("AcquisitionDate", acqDate);
				}
				// A missing salvage_value arrives as "NaN" and is left out, so
				// depreciationCalculation treats salvage as 0.
				if (salvageValue != null && !salvageValue.equals("") && !salvageValue.equals("0") && !salvageValue.equals("NaN")) {
					tm.put("SalvageValue", salvageValue);
				}
				// The percentage is used only when useful_life is missing or 0. It becomes
				// DeclinePercent for Declining Balance and DepreciationPercent for every other
				// type; otherwise UsefulLife is stored, for example "60".
				if (depreciationPercent != null && !depreciationPercent.equals("") && !depreciationPercent.equals("null") && (usefulLife.equals("null") || usefulLife.equals("0"))) {
					if(depreciationType.trim().equals("Declining Balance")){
						tm.put("DeclinePercent", depreciationPercent);
					}else{
						tm.put("DepreciationPercent", depreciationPercent);	
					}
				}  else {
					tm.put("UsefulLife", usefulLife);
				}
			}
		}
		return tm;
	}
	
	/**
	 * Configures depreciation for one asset from API input and recalculates it. After the cost,
	 * salvage and software checks, it stores the purchase cost and acquisition date, then follows
	 * the type value. "asset" saves a setup for this asset alone. "product" saves the setup on the
	 * asset's product and recalculates every asset that follows it. Anything else drops the
	 * asset's own setup and falls back to the product's stored one.
	 */
	public void configureDepreciationForAsset(APIRequest apiRequest, JSONObject inputObj) throws Exception {
		Long depreciationTypeId = new Long(inputObj.optJSONObject("depreciation").optJSONObject("depreciation_type").optLong("id"));
		String depreciationType = new DepreciationUtil().getDepreciationType(depreciationTypeId);
		Long usefulLife = inputObj.getJSONObject("depreciation").optLong("useful_life");
		
		if ((!depreciationType.equals("Sum Of The Years Digit") && !depreciationType.equals("Double Declining Balance")) || !usefulLife.equals("null")) {
			
			Double cost = inputObj.optDouble("purchase_cost"); 
			Double salvageValue = inputObj.getJSONObject("depreciation").optDouble("salvage_value");

			// Cost is required, and salvage, when given, must be non-negative and below cost; each
			// failure raises an SDPAPIException with code 4001.
			if(cost == null || cost.isNaN()){
				throw new SDPAPIException("sdp.assetAddForm.compare.salvageAndcost",4001);
			}else if(salvageValue.isNaN() == false && cost <= salvageValue){
				throw new SDPAPIException("sdp.assetAddForm.compare.salvageAndcost",4001);
			}else if(salvageValue.isNaN() == false && salvageValue < 0){
				throw new SDPAPIException("sdp.admin.product.salvageValue.positiveInteger",4001);
			}
			
			Long resourceId = apiRequest.entityId;
			// Software assets are rejected before anything is written.
			if(AssetUtil.getInstance().isSoftware(resourceId)){
				throw new SDPAPIException("asset.depreciation.alertForSoftwareAndConsumable",4001);
			}
			
			// getJSONObject requires acquisition_date. When it has no value, optLong gives 0, and
			// that 0 is stored as the acquisition date, so depreciationCalculation then builds no
			// schedule because it needs a nonzero date.
			Long acquisitionDate = inputObj.getJSONObject("acquisition_date").optLong("value");
			
			TreeMap tm = new DepreciationUtil().getAPIDepreciationInfoAsTreeMap(inputObj);
			new DepreciationUtil().addPurchaseCostAndAcquiDateInfo(resourceId, cost.toString(), acquisitionDate.toString());
			String depreciationLevel = inputObj.getString("type");
			// getString throws when type is missing, and only the exact string "asset" takes this
			// branch.
			if (depreciationLevel != null && depreciationLevel.equals("asset")) {
				new DepreciationUtil().saveResourceDepreciationInfo(resourceId, tm);
				new DepreciationUtil().addConfigureDepreciationEntryInResources(resourceId, true);
				new DepreciationUtil().depreciationCalculation(resourceId, tm);
				
			} else {
				// Leaving asset level always drops this asset's own setup first, which also makes
				// it one of the product-level assets found just below.
				Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
				DataAccessUtil.getInstance().delete(criteria);
				if (depreciationLevel != null && depreciationLevel.equals("product"))  {
					Long componentId = new DepreciationUtil().getComponentId(resourceId);
					new DepreciationUtil().saveProductDepreciationInfo(componentId, tm);
					// getDepreciationResourceIdForGlobal returns only assets without a setup of
					// their own, so assets that keep an asset-level setup are not recalculated
					// here.
					DataObject resDO = new  DepreciationUtil().getDepreciationResourceIdForGlobal(componentId);
					if (resDO.containsTable("Resources")) {
						Iterator it = resDO.getRows("Resources");
						while (it.hasNext()) {
							Row row = (Row) it.next();
							Long globalResourceId = (Long) row.get("RESOURCEID");    								   
							new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId, true);
							new DepreciationUtil().depreciationCalculation(globalResourceId, tm);  			 
						}
					}
				} else {
					// The same delete runs again here. The asset then takes the product's stored
					// setup, and a product without one gives an empty map, which leaves the asset
					// with no schedule.
					Criteria c = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
					DataAccessUtil.getInstance().delete(c);
					Long componentId = new DepreciationUtil().getComponentId(resourceId);
					TreeMap tMap = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(componentId);
					new DepreciationUtil().addConfigureDepreciationEntryInResources(resourceId, true);
					new DepreciationUtil().depreciationCalculation(resourceId, tMap);
				}
			}
		} else {
			throw new SDPAPIException("asset.depreciation.declinepercent.error",4001);
		}
	}
	/**
	 * Bulk asset-level configuration for the entity ids of the request. Purchase cost, acquisition
	 * date and product level are rejected. Every id is checked for software before anything is
	 * written, so one software asset fails the whole request with no changes. Each asset then gets
	 * the same saved setup and a fresh schedule.
	 */
	public void configureDepreciationForAssets(APIRequest apiRequest, JSONObject inputObj) throws Exception {
		Long depreciationTypeId = new Long(inputObj.getJSONObject("depreciation").getJSONObject("depreciation_type").optLong("id"));
		String depreciationType = new DepreciationUtil().getDepreciationType(depreciationTypeId);
		Long usefulLife = inputObj.getJSONObject("depreciation").optLong("useful_life");
		
		if (inputObj.has("purchase_cost") || inputObj.has("acquisition_date") || inputObj.getString("type").equals("product")) {
			throw new SDPAPIException("asset.depreciation.product.error",4001);
		}	
		else if ((depreciationType.equals("Sum Of The Years Digit") || depreciationType.equals("Double Declining Balance")) && usefulLife.equals("null")) {
			throw new SDPAPIException("asset.depreciation.declinepercent.error",4001);
		}
		else {
			Long resourceIDs[] = apiRequest.inputData.getEntityIDs();
			for (int ind = 0; ind < resourceIDs.length; ind++){
				if(AssetUtil.getInstance().isSoftware(resourceIDs[ind])){
					throw new SDPAPIException("asset.depreciation.alertForSoftwareAndConsumable",4001);
				}
			}   
			// The map is built once and shared by all ids, so every asset gets identical settings.
			TreeMap tm = new DepreciationUtil().getAPIDepreciationInfoAsTreeMap(inputObj);  
			for (int i = 0; i < resourceIDs.length; i++) {
				Long resId = resourceIDs[i];
				new DepreciationUtil().saveResourceDepreciationInfo(resId, tm);
				new DepreciationUtil().addConfigureDepreciationEntryInResources(resId, true);
				new DepreciationUtil().depreciationCalculation(resId, tm);
			} 
		}
	}
}
