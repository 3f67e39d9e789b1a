/*
 * Computes, stores and refreshes cost figures per resource in ResourceToCost: purchase,
 * operational, current (a depreciation book value) and total. updateAssetCosts is the entry point:
 * it inserts a full row when none exists, or otherwise updates either all columns or only
 * CURRENTCOST. getAssetCosts builds the figures from ResourceCost rows, getCurrentCost,
 * getComponentCost and getTotalCost. When a non-asset resource gets a full update, its parent is
 * recomputed, because a parent's component cost is read from its components' stored TOTALCOST
 * values. updateCurrentCostForAllResources refreshes CURRENTCOST in batches, and
 * getAssetCostsAsHashMap reads stored values back without recomputing.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetCostUtil {
	
	/**
	 * Shared instance, created by the first getInstance call and reused by every later call.
	 */
	private static AssetCostUtil util = null;
	/**
	 * Static but assigned only in the constructor, so getInstance creates the instance before it
	 * logs through this field.
	 */
	private static Logger logger = null;

	protected AssetCostUtil(){
		logger = Logger.getLogger(AssetCostUtil.class.getName());
	}
	
	public static AssetCostUtil getInstance() {
		if(util == null) {
			util = new AssetCostUtil();
		}
		logger.log(Level.FINE, "Asset CostUtil instanciated");
		return util;
	}
	
	/**
	 * A null id does nothing. updateAllCosts only matters when a ResourceToCost row already
	 * exists, because the insert path always computes every cost.
	 */
	public void updateAssetCosts(Long assetId, Boolean updateAllCosts) throws Exception{
		if(assetId != null) {
			if(isCostCalculated(assetId)) {
				updateCostsOfAsset(assetId,updateAllCosts);
				logger.log(Level.INFO, "Cost updated Successfully For asset : "+assetId);
			}
			else {
				addCostsOfAsset(assetId);
				logger.log(Level.INFO, "Cost added Successfully For asset : "+assetId);
			}
		}
	}
	
	/**
	 * Reports whether a ResourceToCost row exists for the id. A null id or any query error gives
	 * false, which sends updateAssetCosts down the insert path.
	 */
	public Boolean isCostCalculated(Long assetId) {
		DataObject dObj = null;
		Boolean isCostCalculated = false;
		if(assetId != null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceToCost"));
			Criteria cri = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, 0);
			sql.setCriteria(cri);
			sql.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
			try {
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("ResourceToCost")) {
					isCostCalculated = true;
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Error occured while checking the cost calculated or not");
			}
		}
		return isCostCalculated;
	}

	/**
	 * With updateAllCosts, all four stored columns are replaced from a fresh getAssetCosts result.
	 * Otherwise only CURRENTCOST is recomputed and the other columns keep their stored values.
	 */
	private void updateCostsOfAsset(Long assetId, Boolean updateAllCosts) throws Exception{
		if(assetId != null) {
			UpdateQuery updQry = new UpdateQueryImpl("ResourceToCost");
			if(updateAllCosts) {
				HashMap<String,Double> costs = getAssetCosts(assetId);
				Double purchaseCost = costs.get("PurchaseCost");
				Double operationalCost = costs.get("OperationalCost");
				Double currentCost = costs.get("CurrentCost");
				Double totalCost = costs.get("TotalCost");
				updQry.setUpdateColumn("PURCHASECOST", purchaseCost);
				updQry.setUpdateColumn("OPERATIONALCOST", operationalCost);
				updQry.setUpdateColumn("CURRENTCOST", currentCost);
				updQry.setUpdateColumn("TOTALCOST", totalCost);
			}
			else {
				Double currentCost = getCurrentCost(assetId);
				updQry.setUpdateColumn("CURRENTCOST", currentCost);
			}
			Criteria updCrt = new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),assetId,0);
			updQry.setCriteria(updCrt);
			ResourcesUtil.getInstance().update(updQry);
			// This runs after this resource's row is written, because the parent's
			// getComponentCost reads that new TOTALCOST. The recursion climbs one parent at a time
			// through updateAssetCosts, so a parent without a cost row gets one inserted.
			Boolean isAsset = AssetUtil.getInstance().isAsset(assetId);
			if(!isAsset && updateAllCosts) {
				Long parentId = AssetUtil.getInstance().getParentResourceID(assetId);
				if(parentId != null) {
					updateAssetCosts(parentId, true);
				}
			}
		}
	}

	/**
	 * DisposalCost and ComponentCost from the map have no columns of their own here. They reach
	 * storage only through TotalCost.
	 */
	private void addCostsOfAsset(Long assetId) throws Exception{
		HashMap<String,Double> costs = getAssetCosts(assetId);
		Double purchaseCost = costs.get("PurchaseCost");
		Double operationalCost = costs.get("OperationalCost");
		Double currentCost = costs.get("CurrentCost");
		Double totalCost = costs.get("TotalCost");
		DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceToCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("PURCHASECOST", purchaseCost);
		costRow.set("OPERATIONALCOST", operationalCost);
		costRow.set("CURRENTCOST", currentCost);
		costRow.set("TOTALCOST", totalCost);
		dataObj.addRow(costRow);
		ResourcesUtil.getInstance().add(dataObj);
	}
	
	/**
	 * Only resources that AssetUtil reports as assets get a value. The result is the sum of
	 * TOTALCOST over the rows that getResourceComponentCosts returns, with each row rounded to two
	 * decimals before adding, for example 10.25 and 4.5 giving 14.75. It stays null when there are
	 * no non-null costs, when the resource is not an asset, or when an error is logged.
	 */
	public Double getComponentCost(Long assetId){
		DataObject dObj = null;
		Double componentCost = null;
		try{
			if(assetId!=null){
				Boolean isAsset = AssetUtil.getInstance().isAsset(assetId);
				if(isAsset){
					dObj = AssetUtil.getInstance().getResourceComponentCosts(assetId);
					if(dObj.containsTable("ResourceToCost")){
						Iterator<?> rows = dObj.getRows("ResourceToCost");
						while (rows.hasNext())	{
							Row row = (Row)rows.next();
							Double cost = (Double)row.get("TOTALCOST");
							if(cost!=null){
								if(componentCost==null)	{
									componentCost = ServiceDeskUtil.getDouble2Dec(cost);
								}
								else {
									componentCost = componentCost + ServiceDeskUtil.getDouble2Dec(cost);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error occured while calculating the component cost of the asset ");
		}
		return componentCost;
	}
	
	/**
	 * Null parts are skipped, and a zero sum is returned as null rather than 0.0. For example,
	 * 100.0, null, 20.5 and 30.0 give 150.5, all nulls give null, and 50.0 with -50.0 also gives
	 * null.
	 */
	public Double getTotalCost(Double purchaseCost,Double operationalCost,Double disposalCost,Double componentCost){
		Double totalCost = 0.0D;
      	if(purchaseCost!=null){
      		totalCost = totalCost + purchaseCost;
      	}
      	if(operationalCost!=null){
      		totalCost = totalCost + operationalCost;
      	}
      	if(disposalCost!=null){
      		totalCost = totalCost + disposalCost;
      	}
      	if(componentCost!=null){
      		totalCost = totalCost + componentCost;
      	}
      	if(totalCost==0)  {
        	totalCost = null;
      	}
      	if(totalCost!=null) {
        	totalCost = ServiceDeskUtil.getDouble2Dec(totalCost);
      	}
        return totalCost;
	}
	
	/**
	 * Returns the book value for the current month, or else the resource's latest depreciation
	 * entry if it is not later than the current month. Returns null when neither applies, for a
	 * null id, or when an error occurs, since exceptions are swallowed.
	 */
	public Double getCurrentCost(Long assetId)
	{
		DataObject dObj = null;
		Double currentCost = null;
		if(assetId!=null)
		{
			Calendar now = GregorianCalendar.getInstance();
	  		// Calendar.MONTH is zero-based, so the stored MONTH values are compared on the same 0
	  		// to 11 scale.
	  		int month = now.get(Calendar.MONTH);
	  		int year = now.get(Calendar.YEAR);
	  		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
			Criteria timeCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"),month,0);
			timeCri = timeCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"),year,0));
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceDepreciationValue"));
			subQuery.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID").maximum());
			subQuery.setCriteria(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),assetId,0));
			DerivedColumn dcolumn = new DerivedColumn("DEPRECIATIONVALUEID", subQuery);
			// The subquery gives this resource's highest DEPRECIATIONVALUEID. OR-ing it with the
			// month/year criterion fetches at most the current-month row plus the latest row.
			Criteria depreCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"),dcolumn,8);
			Criteria cri = timeCri.or(depreCri);
			cri = cri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),assetId,0));
			sql.setCriteria(cri);
	  		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"));
	  		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "BOOKVALUE"));
	  		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "MONTH"));
	  		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));
	  		try
	  		{
	  			dObj = DataAccessUtil.getInstance().get(sql);
	  			if(dObj.containsTable("ResourceDepreciationValue"))
	  			{
	  				// timeCri is applied again in memory to pick the current-month row out of the
	  				// fetched rows, if there is one.
	  				Row row = dObj.getRow("ResourceDepreciationValue",timeCri);
	  				if(row!=null)
	  				{
	  					Double cost = (Double)row.get("BOOKVALUE");
	  					if(cost!=null){
	  						currentCost = ServiceDeskUtil.getDouble2Dec(cost);
	  					}
	  				}
	  				else
	  				{
	  					// The first row is used here because, with no current-month row, only the
	  					// latest-id row can have matched the query.
	  					row = dObj.getFirstRow("ResourceDepreciationValue");
	  					if(row!=null)
		  				{
	  						int maxyear = (Integer)row.get("YEAR");
	  						int maxmonth = (Integer)row.get("MONTH");
	  						// For example, in month 2 a latest entry at month 5 of the same year
	  						// is in the future and is ignored, giving null. A latest entry at
	  						// month 1, or at any month of an earlier year, supplies the value.
	  						if(maxyear<year || (maxyear==year && maxmonth<=month))
	  						{
	  							Double cost = (Double)row.get("BOOKVALUE");
		  						if(cost!=null){
		  							currentCost = ServiceDeskUtil.getDouble2Dec(cost);
		  						}
	  						}
		  				}
	  				}
	  			}
	  		}
	  		catch (Exception e) {}
		}
		return currentCost;
	}
	
	/**
	 * Recomputes CURRENTCOST for every resource whose ISDEPRECIATIONCALCULATED is true, working
	 * through ranges of ascending resource ids and writing each range's changes in one update.
	 */
	public void updateCurrentCostForAllResources() throws Exception
	{
		List<Long> resIds = new ArrayList<Long>();
		SelectQuery resSQ = new SelectQueryImpl(Table.getTable("Resources"));
  		Criteria depCri = new Criteria(Column.getColumn("Resources", "ISDEPRECIATIONCALCULATED"),true,0);
  		resSQ.setCriteria(depCri);
  		resSQ.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
  		resSQ.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCEID"),true));
  		DataObject resDO = DataAccessUtil.getInstance().get(resSQ);
  		if(resDO!=null){
  			Iterator<?> it= resDO.getRows("Resources");
  			while(it.hasNext()){
  				Row r = (Row)it.next();
  				Long resId = (Long)r.get("RESOURCEID");
  				resIds.add(resId);
  			}
  		}
  		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		String resourceId[] = {"RESOURCEID"};
		Join depJoin = new Join("Resources","ResourceDepreciationValue",resourceId,resourceId,1);
		sql.addJoin(depJoin);
		Join resToCostJoin = new Join("Resources","ResourceToCost",resourceId,resourceId,1);
		sql.addJoin(resToCostJoin);
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "MONTH"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "YEAR"));
		sql.addSelectColumn(Column.getColumn("ResourceDepreciationValue", "BOOKVALUE"));
		sql.addSelectColumn(Column.getColumn("ResourceToCost", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("ResourceToCost", "CURRENTCOST"));
		// The descending sort puts each resource's latest depreciation row first, which the
		// fallback getRow lookup below depends on.
		sql.addSortColumn(new SortColumn(Column.getColumn("ResourceDepreciationValue", "DEPRECIATIONVALUEID"),false));
  		Calendar now = GregorianCalendar.getInstance();
  		int month = now.get(Calendar.MONTH);
  		int year = now.get(Calendar.YEAR);
  		int startIndex = 0;
  		// Batches step 100 positions through the sorted id list. For example, 250 ids give ranges
  		// by index 0–100, 100–200 and 200–249, and the loop stops once startIndex reaches
  		// endIndex.
  		int endIndex = resIds.size()-1;
  		// Processes the resources in batches of 100 by RESOURCEID range
  		while(startIndex < endIndex){
  			Long minResId = resIds.get(startIndex);
  			startIndex = startIndex + 100;
  			if(startIndex >= endIndex){
  				startIndex = endIndex;
  			}
  			Long maxResId = resIds.get(startIndex);
  			Criteria cri1 = new Criteria(Column.getColumn("Resources", "RESOURCEID"),minResId,4);
	  		Criteria cri2 = new Criteria(Column.getColumn("Resources", "RESOURCEID"),maxResId,6);
	  		sql.setCriteria(depCri.and(cri1.and(cri2)));
	  		DataObject assetDO = DataAccessUtil.getInstance().get(sql);
	  		// An empty result ends the whole loop, so later ranges are not processed either.
	  		if(assetDO.isEmpty()){
	  			break;
	  		}
	  		Iterator<?> rows = assetDO.getRows("Resources");
	  		while(rows.hasNext()){
	  			Row row = (Row)rows.next();
	  			Long resId = (Long)row.get("RESOURCEID");
	  			Criteria currentValueCri = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),resId,0);
	  			currentValueCri = currentValueCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "MONTH"),month,0));
	  			currentValueCri = currentValueCri.and(new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"),year,0));
	  			Criteria costCri = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"),resId,0);
	  			Row currentValueRow = assetDO.getRow("ResourceDepreciationValue",currentValueCri);
	  			Row costRow = assetDO.getRow("ResourceToCost",costCri);
	  			Double currentvalue = null;
	  			if(currentValueRow!=null){
					currentvalue = (Double)currentValueRow.get("BOOKVALUE");
				}
				else {
					// With no current-month row, this lookup takes the resource's latest entry
					// because of the descending sort. That entry is used only if it falls strictly
					// before the current month.
					currentValueRow = assetDO.getRow("ResourceDepreciationValue",new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"),resId,0));
		  			if(currentValueRow!=null){
		  				int maxyear = (Integer)currentValueRow.get("YEAR");
						int maxmonth = (Integer)currentValueRow.get("MONTH");
						if(maxyear<year || (maxyear==year && maxmonth<month)){
				  			currentvalue = (Double)currentValueRow.get("BOOKVALUE");
						}
		  			}
				}
				if(currentvalue!=null){
					currentvalue = ServiceDeskUtil.getDouble2Dec(currentvalue);
				}
				// When no usable book value is found, null is written, which clears any
				// CURRENTCOST stored earlier.
				costRow.set("CURRENTCOST",currentvalue);
				assetDO.updateRow(costRow);
	  		}
	  		ResourcesUtil.getInstance().update(assetDO);
  		}
	}
	
	/**
	 * Always returns a map with the six keys PurchaseCost, OperationalCost, DisposalCost,
	 * CurrentCost, ComponentCost and TotalCost, and any value may be null. A null id leaves every
	 * value null.
	 */
	public HashMap<String, Double> getAssetCosts(Long assetId) throws Exception{
		HashMap<String,Double> costs = new HashMap<String,Double>();
		Double purchaseCost = null;
		Double operationalCost = null;
		Double componentCost = null;
		Double disposalCost = null;
		Double currentCost = null;
		Double totalCost = null;
		DataObject resCostDO = null;
		if(assetId!=null){
			resCostDO = AssetUtil.getInstance().getResourceCosts(assetId);
			if(resCostDO!=null&&resCostDO.containsTable("ResourceCost"))	{
				Long purchaseCostFactor = null;
				Long disposalCostFactor = null;
				// The factor ids are looked up by name each call, and they select which
				// ResourceCost rows feed each figure.
				purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
				Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"),purchaseCostFactor,0);
				Long[] costFactors = {purchaseCostFactor,disposalCostFactor};
				Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"),costFactors,9);
				Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"),disposalCostFactor,0);
				Iterator<?> operationalCostRows =  resCostDO.getRows("ResourceCost", operationalCostCri);
				Iterator<?> disposalCostRows =  resCostDO.getRows("ResourceCost", disposalCostCri);
				// Only one purchase-cost row is read, while operational and disposal costs are
				// sums over every matching row, each rounded to two decimals before adding.
				Row purchaseCostRow = resCostDO.getRow("ResourceCost", purchaseCostCri);
				if(purchaseCostRow!=null){
					Double purCost = (Double)purchaseCostRow.get("COST");
					if(purCost!=null){
						purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
					}
				}
				while (operationalCostRows.hasNext()) {
					Row opCostRow = (Row)operationalCostRows.next();
					Double opCost = (Double)opCostRow.get("COST");
					if(opCost!=null){
						if(operationalCost==null){
							operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
						}
						else{
							operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
						}
					}
			    }
				while (disposalCostRows.hasNext()) {
					Row dispCostRow = (Row)disposalCostRows.next();
					Double dispCost = (Double)dispCostRow.get("COST");
					if(dispCost!=null){
						if(disposalCost==null){
							disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
						}
						else{
							disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
						}
					}
			    }
			}
			// Current cost is computed only when a purchase cost exists. Component cost is
			// computed regardless, and both feed getTotalCost together with operational and
			// disposal costs.
			if(purchaseCost!=null){
				currentCost = getCurrentCost(assetId);
			}
			componentCost = getComponentCost(assetId);
			totalCost = getTotalCost(purchaseCost, operationalCost, disposalCost, componentCost);
		}
		costs.put("PurchaseCost", purchaseCost);
		costs.put("OperationalCost", operationalCost);
		costs.put("DisposalCost", disposalCost);
		costs.put("CurrentCost", currentCost);
		costs.put("ComponentCost", componentCost);
		costs.put("TotalCost", totalCost);
		return costs;
	}
	
	/**
	 * Fetches all ResourceToCost columns for one resource through its join with Resources. Any
	 * exception goes to the caller.
	 */
	private DataObject getResToCostDO(Long assetId) throws Exception{
		DataObject resToCostDO = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
		String resId [] = {"RESOURCEID"};
		Join costJoin = new Join("Resources","ResourceToCost",resId,resId,1);
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"),assetId,0);
		sql.setCriteria(cri);
		sql.addJoin(costJoin);
		sql.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
		resToCostDO = DataAccessUtil.getInstance().get(sql);
		return resToCostDO;
	}
	
	/**
	 * Reads stored values instead of recomputing them, so DisposalCost and ComponentCost are
	 * absent. It returns an empty map for a null id or when no row exists, and if several rows
	 * were returned the last one wins. Query errors from getResToCostDO propagate, while
	 * DataAccessException during row reading is only logged.
	 */
	public HashMap<String, Double> getAssetCostsAsHashMap(Long assetId) throws Exception{
		HashMap<String, Double> assetCosts = new HashMap<String, Double>();
		if (assetId != null) {
			DataObject costDO = getResToCostDO(assetId);
			try{
				if (costDO != null && costDO.containsTable("ResourceToCost")) {
					Iterator<?> costRows = costDO.getRows("ResourceToCost");
					while (costRows.hasNext()) {
						Row costRow = (Row) costRows.next();
						Double purchaseCost = (Double)costRow.get("PURCHASECOST");
						Double operationalCost = (Double)costRow.get("OPERATIONALCOST");
						Double currentCost = (Double)costRow.get("CURRENTCOST");
						Double totalCost = (Double)costRow.get("TOTALCOST");
						assetCosts.put("PurchaseCost", purchaseCost);
						assetCosts.put("OperationalCost", operationalCost);
						assetCosts.put("CurrentCost", currentCost);
						assetCosts.put("TotalCost", totalCost);
					}
				}
			}
			catch (DataAccessException e) {
				logger.log(Level.SEVERE, "Exception while fetching Cost of Asset" + assetId);
			}
		}
		return assetCosts;
	}
}
