package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AssetApiUtil {
	public static void addComponentVendor(Long componentId,Long vendorId, Double cost) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"),componentId,QueryConstants.EQUAL);
        criteria=criteria.and(Column.getColumn("ComponentVendor", "VENDORID"),vendorId,QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        DataObject componentVendorDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqImpl);
        // A row is added only when this component/vendor pair has no row yet and both ids and the
        // cost are present and non-zero. An existing pair keeps its stored price, and a null or
        // 0.0 cost adds nothing.
        if(!componentVendorDO.containsTable("ComponentVendor")&&componentId!=null && vendorId!=null && vendorId!=0L && cost!=null && cost!=0.0){
            DataObject vendDo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
            Row vendRow = new Row("ComponentVendor");
            vendRow.set("COMPONENTID", componentId);
            vendRow.set("VENDORID", vendorId);
            vendRow.set("COMPONENTPRICE", cost);
            // New vendor links start with zero warranty years and months.
            vendRow.set("WARRANTYPERIODYRS", 0L);
            vendRow.set("WARRANTYPERIODMTHS", 0L);
            vendDo.addRow(vendRow);
            ResourcesUtil.getInstance().update(vendDo);
        }

    }
	
	/**
	 * Reads the book value for the current year and month from the rows already in dobj. It
	 * returns 0.0 when the table or the row for this month is absent, and null when that row has
	 * no BOOKVALUE.
	 */
	public static Double getCurentBookValueOfAsset(DataObject dobj) throws Exception{
        Double currentBookValue = 0.0;
        Calendar calendar =  Calendar.getInstance(Locale.US);
        // Calendar.MONTH is zero-based, so March is matched as 2 against the stored MONTH column.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), year, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ResourceDepreciationValue", "MONTH"), month, QueryConstants.EQUAL);
        if(dobj.containsTable("ResourceDepreciationValue")){
            com.adventnet.persistence.Row resourceBookValueRow = dobj.getRow("ResourceDepreciationValue",criteria);
            if(resourceBookValueRow != null){
                currentBookValue = (Double) resourceBookValueRow.get("BOOKVALUE");
            }
        }
        return currentBookValue;
    }
	
	/**
	 * Uses the first SystemInfo row for the workstation and returns false when it has none.
	 */
	public boolean isServer(Long wsId)throws Exception{
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SystemInfo",new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),wsId,QueryConstants.EQUAL));
        if(!dob.isEmpty()){
            Row  r = dob.getFirstRow("SystemInfo");
            return (Boolean) r.get("ISSERVER");
        }
        return false;
    }
	
	/**
	 * Always returns all six keys. A value stays null when its source is missing, and every value
	 * is null for a null assetId.
	 */
	public static HashMap<String, Double> getAssetCosts(Long assetId) throws Exception {
        HashMap<String,Double> costs = new HashMap<String,Double>();
        Double purchaseCost=null;
        Double operationalCost=null;
        Double componentCost=null;
        Double disposalCost=null;
        Double currentCost=null;
        Double totalCost=null;
        DataObject resCostDO = null;
        if (assetId != null) {
            resCostDO = AssetUtil.getInstance().getResourceCosts(assetId);
	        if (resCostDO != null && resCostDO.containsTable("ResourceCost")) {
	        	Long purchaseCostFactor = null;
	        	Long disposalCostFactor = null;
	        	purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");
	            Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, QueryConstants.EQUAL);
	            Long[] costFactors = {purchaseCostFactor,disposalCostFactor};
	            // Operational cost covers every cost factor except purchase and disposal, so a new
	            // factor is counted here automatically.
	            Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactors, QueryConstants.NOT_IN);
	            Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), disposalCostFactor, QueryConstants.EQUAL);
	            Iterator operationalCostRows = resCostDO.getRows("ResourceCost",operationalCostCri);
	            Iterator disposalCostRows = resCostDO.getRows("ResourceCost",disposalCostCri);
	            Row purchaseCostRow = resCostDO.getRow("ResourceCost",purchaseCostCri);
	            if(purchaseCostRow != null) {
	            	Double purCost = (Double) purchaseCostRow.get("COST");
	                if (purCost != null) {
	                    purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
	                }
	            }
	            // Each row is rounded with getDouble2Dec before it is added, so the sum is of
	            // rounded values, for example 10.25 + 4.5 = 14.75. Rows with a null COST are
	            // skipped, and if every row is null the total stays null, not 0.
	            while(operationalCostRows.hasNext()){
	            	Row opCostRow = (Row) operationalCostRows.next();
	            	Double opCost = (Double) opCostRow.get("COST");
	            	if (opCost != null) {
	            		if(operationalCost == null) {
	                		operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
	                	} else {
	                		operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
	                	}
	                }	
	            }
	            while(disposalCostRows.hasNext()){
	            	Row dispCostRow = (Row) disposalCostRows.next();
	            	Double dispCost = (Double) dispCostRow.get("COST");
	            	if (dispCost != null) {
	            		if(disposalCost == null) {
	            			disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
	                	} else {
	                		disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
	                	}
	                }	
	            }
	        }
	        // Current cost is looked up only when a purchase cost exists. Otherwise it stays null.
	        if(purchaseCost != null) {
	        	currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
	        }
	        // Component and total cost are computed even when the asset has no ResourceCost rows.
	        componentCost = AssetCostUtil.getInstance().getComponentCost(assetId);
	        totalCost = AssetCostUtil.getInstance().getTotalCost(purchaseCost,operationalCost,disposalCost,componentCost);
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
	 * Copies BARCODEID from the Barcodes row onto the Resources row inside dObj. Both rows must
	 * already be in dObj, and nothing is written to the database here.
	 */
	public static DataObject addBarcodeRowToDO(DataObject dObj, Object resourceID) throws Exception {
        new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        com.adventnet.persistence.Row barcodeRow = dObj.getRow("Barcodes");
        com.adventnet.persistence.Row resourceRow = dObj.getRow("Resources");
        String barcode = (String) barcodeRow.get("BARCODE");
        resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
        dObj.updateRow(resourceRow);
		return dObj;
	}

	public static DataObject getVendorDetails(Long vendorID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),vendorID,QueryConstants.EQUAL);
        DataObject vendorDO = ResourcesUtil.getInstance().getForPersonality("OrganizationInfo",criteria);
        // The not-found error is raised only when the result is empty and has no SDOrganization
        // table.
        if(vendorDO.isEmpty()&&!vendorDO.containsTable("SDOrganization"))
        {
            ServiceDeskException sde = new ServiceDeskException("Vendor does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        return vendorDO;
    }
	
	/**
	 * Throws the same no-data error as getVendorDetails when the vendor is missing.
	 */
	public String getVendorName(Long vendorID) throws Exception {
        DataObject dobj = getVendorDetails(vendorID);
        Row row = dobj.getFirstRow("SDOrganization");
        return row.getString("NAME");
    }

	/**
	 * Stages every change in assetDO: the new COMPONENTID, removed and added SystemInfo or
	 * MobileDevices rows, and deleted NetworkInfo rows. The caller has to persist assetDO.
	 */
	public static void updateComponentIdChanges(DataObject assetDO, Long newComponentId, Long oldComponentId,
			AssetBean currentBean) throws Exception {
		
        String newComponentType = AssetUtil.getInstance().getComponentType(newComponentId);
        String oldComponentType = AssetUtil.getInstance().getComponentType(oldComponentId);
        Row resourceRow = assetDO.getFirstRow("Resources");
        Long resourceId = (Long)resourceRow.get("RESOURCEID");
        String resourceName = (String) resourceRow.get("RESOURCENAME");
        resourceRow.set("COMPONENTID", newComponentId);
        assetDO.updateRow(resourceRow);
        
        Boolean isDepreciationConfigured = false ;
        
        // Type-specific rows and the depreciation flag are handled only when the product type
        // actually changes. Editing within the same type only swaps COMPONENTID.
        if(!newComponentType.equals(oldComponentType)){
            isDepreciationConfigured = (Boolean) resourceRow.get("ISDEPRECIATIONCONFIGURED");
            if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                Criteria c = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),resourceId,QueryConstants.EQUAL);
                DataObject systemInfoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SystemInfo",c);
                // The stored detail row is merged in first, so its deletion is part of assetDO
                // when that object is persisted.
                assetDO.merge(systemInfoDO);
                if(assetDO.containsTable("SystemInfo")){
                    Row systemInfoRow = assetDO.getFirstRow("SystemInfo");
                    assetDO.deleteRow(systemInfoRow);

                }    
            }
            else if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices","RESOURCEID"),resourceId,QueryConstants.EQUAL);
                DataObject mobileDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("MobileDevices",mobileCriteria);
                assetDO.merge(mobileDO);
                if(assetDO.containsTable("MobileDevices")){
                    Row mobileRow = assetDO.getFirstRow("MobileDevices");
                    assetDO.deleteRow(mobileRow);
                }
            }
            // Adds an empty detail row for the new type. Types other than phone, tablet,
            // workstation or server get no detail row.
            if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))||newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                Row mobileRow = new Row("MobileDevices");
                mobileRow.set("RESOURCEID", resourceId);
                assetDO.addRow(mobileRow);

            }
            else if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                Row systemInfoRow = new Row("SystemInfo");
                systemInfoRow.set("WORKSTATIONID", resourceId);
                systemInfoRow.set("WORKSTATIONNAME", resourceName);
                // Only servers set ISSERVER here. A workstation row leaves it unset.
                if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                    systemInfoRow.set("ISSERVER", Boolean.TRUE);
                }
                
                systemInfoRow.set("ISMANUALLYUPDATED", Boolean.TRUE);
                assetDO.addRow(systemInfoRow);
            }
            if (!AssetUtil.getInstance().isITAssetComponentType(newComponentType) && AssetUtil.getInstance().isITAssetComponentType(oldComponentType)) { // moved out of IT assets: drop its network info
                Criteria cri = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
                DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("NetworkInfo", cri);
                if(dob != null && !dob.isEmpty()){
                    // A null criteria marks every NetworkInfo row fetched for this resource as
                    // deleted. The merge carries those deletions into assetDO.
                    dob.deleteRows("NetworkInfo", (Criteria) null);
                    assetDO.merge(dob);
                }
            }
        }
        // Stays false whenever the type is unchanged, so recalculation happens only after a type
        // change.
        if(isDepreciationConfigured){ // Recalculating depreciation for the edited asset
            DepreciationUtil depr = new DepreciationUtil();
            depr.depreciationCalculation(resourceId);
        }
        /**
         * When an asset is turned into a component, its associated resources
         * are moved to In Store and its own state is handled again.
         */
         
         String newResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(newComponentId);
         String oldResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(oldComponentId);
         // Runs only for the Asset to Component move. Each associated child is moved to In Store
         // before the parent's own state is handled again.
         if("Component".equals(newResTypeId) && "Asset".equals(oldResTypeId)){
             List childResIds = AssetUtil.getInstance().getAssociatedResources(resourceId);
             for(int i=0;i<childResIds.size();i++){
                 Long rId = (Long) childResIds.get(i);
                 AssetUtil.getInstance().handleState(rId,CommonAssetUtil.getInstance().getAssetStateId("In Store"),ServiceDeskUtil.getInstance().getUserId(),true,"After changing the product type of the parent asset, the child assets are moved to In Store.");
             }
             /**
              * a state that keeps ownership is replaced by In Store
              */
             Long stateId = (Long) resourceRow.get("RESOURCESTATEID");
             if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)){
                 stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
             }
             // The parent's state is handled again even when it is kept unchanged.
             AssetUtil.getInstance().handleState(resourceId,stateId,ServiceDeskUtil.getInstance().getUserId(),true);
             
         }
    }
			
			
	/**
	 * Counts Resources joined through ComponentDefinition to a ComponentType with
	 * RESOURCECATEGORYID 2. Under SQL COUNT semantics, rows whose RESOURCENAME is null are not
	 * counted.
	 */
	public static int getAssociatedAssetCountForITAssets() throws Exception{
		  		int associatedAssetCount = 0;
				SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
				String[] col = {"COMPONENTID"};
				Join j = new Join("Resources","ComponentDefinition",col,col, 1);
				sq.addJoin(j);
				String[] col1 = {"COMPONENTTYPEID"};
				Join j2 = new Join("ComponentDefinition","ComponentType",col1,col1, 1);
				sq.addJoin(j2);
				sq.setCriteria(new Criteria(Column.getColumn("ComponentType","RESOURCECATEGORYID"),new Integer(2),QueryConstants.EQUAL));
				sq.addSelectColumn(Column.getColumn("Resources","RESOURCENAME").count());
				// The count from the database is narrowed to int.
				associatedAssetCount = (int) DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
				return associatedAssetCount;
		  	}
	
		/**
		 * True when the resource has a row in VMHosts or VMInfo. VMHosts is checked first and
		 * answers on its own.
		 */
		public static boolean isVirtualDevice(Long resId) throws Exception
		{
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("VMHosts",new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"),resId,QueryConstants.EQUAL));
			if(dObj != null && dObj.containsTable("VMHosts")) {
				return true;
			}
			dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("VMInfo",new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),resId,QueryConstants.EQUAL));
			if(dObj != null && dObj.containsTable("VMInfo")){
				return true;
			}
			return false;
		}
		
		/**
		 * Same as the two-argument form, with components included.
		 */
		public static List<Long> getImmediateAssociatedResources(Long resourceId) throws Exception {
			return getImmediateAssociatedResources(resourceId, false);
		}
		
		/**
		 * True only if the id belongs to the type whose name equals the current edited name for
		 * "Server".
		 */
		public static boolean isServerProduct(Long compTypeId)throws Exception{
			Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),compTypeId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Server"),QueryConstants.EQUAL));
			DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentType",c);
			return !dob.isEmpty();
		}

		/**
		 * Marks only the first matching loan row as returned and leaves the asset's state as it
		 * is. Nothing happens when no row matches.
		 */
		public static void returnLoanedAssetWithoutChangingState(Long resourceId, Long loanId) throws Exception {
			Criteria cri = new Criteria(Column.getColumn("LoanResources", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("LoanResources", "LOANID"),loanId,QueryConstants.EQUAL);
			DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("LoanResources",cri);
			if(dObj != null && dObj.containsTable("LoanResources")){
				Row loanRow = dObj.getFirstRow("LoanResources");
				loanRow.set("ISRETURNED",Boolean.valueOf(true));
				dObj.updateRow(loanRow);
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dObj);
			}
		}
		
		/**
		 * With false, returns states where an owner is mandatory. With true, returns states that
		 * keep ownership without requiring an owner. The list is empty when no state matches.
		 */
		public static ArrayList<Long> getOwnerMandatoryStates(boolean maintainOwnershipOnly) throws Exception{
			Criteria cri = null;
				if (!maintainOwnershipOnly) {
					cri = new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"), Boolean.valueOf(true),
							QueryConstants.EQUAL);
				} else {
					// only for the scenario when maintain ownership is
					// enabled, but Is Owner Mandatory is disabled.
					cri = new Criteria(Column.getColumn("ResourceState", "MAINTAINOWNERSHIP"), Boolean.valueOf(true),
							QueryConstants.EQUAL);
					cri = cri.and(new Criteria(Column.getColumn("ResourceState", "ISOWNERSHIPMANDATORY"),
							Boolean.valueOf(false), QueryConstants.EQUAL));
				}
				DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceState", cri);
				ArrayList<Long> mandatoryOwnerList = new ArrayList<Long>();
				if (dob != null) {
					Iterator it = dob.getRows("ResourceState");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						mandatoryOwnerList.add((Long) row.get("RESOURCESTATEID"));
					}
				}
				return mandatoryOwnerList;
			}
		
		/**
		 * Returns 0 when no price is stored for the pair, and null when the stored row has no
		 * COMPONENTPRICE.
		 */
		public static Double getPriceForVendor(Long vendorId,Long componentId)throws Exception{
			Criteria cri = new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorId,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),componentId,QueryConstants.EQUAL));
			DataObject priceObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentVendor",cri);
			if(priceObj != null && priceObj.containsTable("ComponentVendor")) {
				Row priceRow = priceObj.getFirstRow("ComponentVendor");
				return (Double) priceRow.get("COMPONENTPRICE");
			}
			return 0d;
		}
		
		/**
		 * Returns the RESOURCEID of resources linked directly to resourceId through
		 * ASSTTORESOURCEID, one level only. With excludeComponent, resources whose ResourceType
		 * TYPE is "Component" are left out.
		 */
		public static List<Long> getImmediateAssociatedResources(Long resourceId, boolean excludeComponent) throws Exception {
			List<Long> associatedResources = new ArrayList<Long>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			sql.addJoin(new Join("ResourceAssociation", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
			sql.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1));
			sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, 1));
			sql.addJoin(new Join("ComponentType", "ResourceType", new String[] {"RESOURCETYPEID"}, new String[] {"RESOURCETYPEID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId,QueryConstants.EQUAL);
			if(excludeComponent) {
				criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.NOT_EQUAL));
			}
			sql.setCriteria(criteria);
			DataObject resourceAssociationDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			// An empty result has no ResourceAssociation table, so an empty list is returned.
			if (resourceAssociationDO.containsTable("ResourceAssociation")) {
				Iterator<Row> it = resourceAssociationDO.getRows("ResourceAssociation");
				while (it.hasNext()) {
					Row resourceAssociationRow = it.next();
					Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
					associatedResources.add(rId);
				}
			}
			return associatedResources;
		}
}
