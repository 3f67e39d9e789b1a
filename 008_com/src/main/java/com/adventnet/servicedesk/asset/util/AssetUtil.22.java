package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Database helpers that look up resource, contract, owner, component and site details for assets.
 */
public class AssetUtil {

	private DBUtilities dbUtils;

	/**
	 * Returns the components attached to the given asset. The inner joins keep only component rows
	 * that have an owner record associated with resourceId and whose resource type is Component.
	 * The cost tables are left-joined, so a component without cost rows is still returned.
	 */
	public DataObject getResourceComponentCosts(Long resourceId) throws Exception {
		String columnArray[] ={"COMPONENTID"};
		SelectQueryImpl sqImpl =new SelectQueryImpl(Table.getTable("Resources"));
		
		Join join1 = new Join("Resources","ComponentDefinition",columnArray,columnArray,Join.INNER_JOIN);
		sqImpl.addJoin(join1);
	    
		String columnArray1[] ={"COMPONENTTYPEID"};
		Join join2 = new Join("ComponentDefinition","ComponentType",columnArray1,columnArray1,Join.INNER_JOIN);
		sqImpl.addJoin(join2);
		
		String columnArray2[] ={"RESOURCETYPEID"};
		Join join3 = new Join("ComponentType","ResourceType",columnArray2,columnArray2,Join.INNER_JOIN);		
		sqImpl.addJoin(join3);
		
	    String columnArray3[] ={"RESOURCEID"}; 
		Join join4 = new Join("Resources","ResourceOwner",columnArray3,columnArray3,Join.INNER_JOIN);
		sqImpl.addJoin(join4);
			
		String columnArray4[] ={"RESOURCEOWNERID"};
		Join join5 = new Join("ResourceOwner","ResourceAssociation",columnArray4,columnArray4,Join.INNER_JOIN);
		sqImpl.addJoin(join5);
		
		Join join6 = new Join("Resources","ResourceCost",columnArray3,columnArray3,Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		
		Join join7 = new Join("Resources","ResourceToCost",columnArray3,columnArray3,Join.LEFT_JOIN);
		sqImpl.addJoin(join7);
		
		// resourceId is matched against the parent asset through ResourceAssociation, not against
		// the component's own RESOURCEID.
		Criteria c1 =new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"),resourceId,QueryConstants.EQUAL);
		c1=c1.and(new Criteria (Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.EQUAL));
		sqImpl.setCriteria(c1);
				
		sqImpl.addSelectColumn(Column.getColumn("Resources","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceCost","*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceToCost","*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPENAME"));
		
		
		DataObject costDO = DataAccessUtil.getInstance().get(sqImpl);
		
		return costDO;
	}

	
    

    /**
     * method to get Contract details of given resource.
     * @param resourceId
     * @return dataObject
     * @throws Exception
     */
		 
	
   	public DataObject getResourceContracts(Long resourceId) throws Exception
	{
   		// ContractDetails only filters by resource. Its columns are not selected; only the
   		// MaintenanceContract and SDOrganization columns are.
   		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ContractDetails"));
		String columnArr1[] = {"CONTRACTID"};
		Join join1 = new Join("ContractDetails","MaintenanceContract",columnArr1,columnArr1,Join.LEFT_JOIN);
		sqImpl.addJoin(join1);

		String columnArr2[] = {"VENDORID"};
		String columnArr3[] = {"MAINTENANCEVENDOR"};
		// The vendor is matched by MaintenanceContract.MAINTENANCEVENDOR =
		// VendorDefinition.VENDORID.
		Join join2 = new Join("MaintenanceContract","VendorDefinition",columnArr3,columnArr2,Join.LEFT_JOIN);
		sqImpl.addJoin(join2);

		String columnArr4[] = {"ORG_ID"};
		// The vendor's organization is matched by VENDORID = ORG_ID, so a vendor shares its id
		// with its SDOrganization row.
		Join join3 = new Join("VendorDefinition","SDOrganization",columnArr2,columnArr4,Join.LEFT_JOIN);
		sqImpl.addJoin(join3);

		Criteria criteria = new Criteria(Column.getColumn("ContractDetails","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));

		DataObject contractDO = DataAccessUtil.getInstance().get(sqImpl);
		return contractDO;
	}
 
   	
   	/**
   	 * Method to get all asset details of the given resource with required asset components joined
   	 * @param rId
   	 * @return resource details
   	 */
   	
    public DataObject getResourceDetails(Long rId) throws Exception {
		
    	// Every join here is a left join, so the Resources row comes back even without cost,
    	// lease, owner or inventory data. A table with no matching row is absent from the
    	// DataObject, which callers test with containsTable.
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		
		String resId[] = {"RESOURCEID"};
		Join join1 = new Join("Resources","ResourceDepreciation",resId,resId,Join.LEFT_JOIN);
		sqImpl.addJoin(join1);

		String deprId[] = {"DEPRECIATIONID"};

		Join join2 = new Join("ResourceDepreciation","DepreciationDetails",deprId,deprId,Join.LEFT_JOIN);
		sqImpl.addJoin(join2);

		String depriciationTypeId[] = {"DEPRECIATIONTYPEID"};
		Join join3 = new Join("DepreciationDetails","DepreciationType",depriciationTypeId,depriciationTypeId,Join.LEFT_JOIN);
		sqImpl.addJoin(join3);

		Join join4 = new Join("Resources","ResourceCost",resId,resId,Join.LEFT_JOIN);
		sqImpl.addJoin(join4);

		Join join5 = new Join("Resources","ResourceLease",resId,resId,Join.LEFT_JOIN);
		sqImpl.addJoin(join5);

		Join join6 = new Join("Resources","ResourceLocation",resId,resId,Join.LEFT_JOIN);
		sqImpl.addJoin(join6);

		String ResourceStateId[] = {"RESOURCESTATEID"};
		Join join7 = new Join("Resources","ResourceState",ResourceStateId,ResourceStateId,Join.LEFT_JOIN);
		sqImpl.addJoin(join7);

		String CompID[] = {"COMPONENTID"};
		Join join8 = new Join("Resources","ComponentDefinition",CompID,CompID,Join.LEFT_JOIN);
		sqImpl.addJoin(join8);

		String CompTypeId[] = {"COMPONENTTYPEID"};
		Join join9s = new Join("ComponentDefinition","ComponentType",CompTypeId,CompTypeId,Join.LEFT_JOIN);
		sqImpl.addJoin(join9s);

		String ResTypeId[] = {"RESOURCETYPEID"};
		Join join9 = new Join("ComponentType","ResourceType",ResTypeId,ResTypeId,Join.LEFT_JOIN);
		sqImpl.addJoin(join9);

		String ResCatId[] = {"RESOURCECATEGORYID"};
		Join join10 = new Join("ComponentType","ResourceCategory",ResCatId,ResCatId,Join.LEFT_JOIN);
		sqImpl.addJoin(join10);

		Join join11 = new Join("Resources","ResourceOwner",resId,resId,Join.LEFT_JOIN);
		sqImpl.addJoin(join11);

		String ResOwnId[] = {"RESOURCEOWNERID"};
		Join join12 = new Join("ResourceOwner","ResourceAssociation",ResOwnId,ResOwnId,Join.LEFT_JOIN);
		sqImpl.addJoin(join12);

		String ResId1[] = {"ASSTTORESOURCEID"};
		// Resources is already the base table, so the parent asset is joined again under the alias
		// AssetToAssetResource. getOwnerDetails reads the parent's RESOURCENAME and RESOURCEID
		// from that alias, so renaming it breaks the owner text.
		Join join13 = new Join("ResourceAssociation","Resources",ResId1,resId,"ResourceAssociation","AssetToAssetResource",Join.LEFT_JOIN);
		sqImpl.addJoin(join13);

		String userId1[] = {"USERID"};
		Join join14 = new Join("ResourceOwner","SDUser",userId1,userId1,Join.LEFT_JOIN);
		sqImpl.addJoin(join14);

		String userId2[] = {"USER_ID"};
		// SDUser.USERID is matched to AaaUser.USER_ID.
		Join join15 = new Join("SDUser","AaaUser",userId1,userId2,Join.LEFT_JOIN);
		sqImpl.addJoin(join15);

		String SiteId[] = {"SITEID"};
		Join join16 = new Join("ResourceLocation","SiteDefinition",SiteId,SiteId,Join.LEFT_JOIN);
		sqImpl.addJoin(join16);

		String SiteId1[] = {"SITEID"};
		String orgId[] = {"ORG_ID"};
		// A site is matched to SDOrganization by SITEID = ORG_ID.
		Join join17 = new Join("SiteDefinition","SDOrganization",SiteId1,orgId,Join.LEFT_JOIN);
		sqImpl.addJoin(join17);

		String RegionId[] = {"REGIONID"};
		Join join18 = new Join("SiteDefinition","RegionDefinition",RegionId,RegionId,Join.LEFT_JOIN);
		sqImpl.addJoin(join18);

		String DeptId[] = {"DEPTID"};
		Join join19 = new Join("ResourceOwner","DepartmentDefinition",DeptId,DeptId,Join.LEFT_JOIN);
		sqImpl.addJoin(join19);

		//join - DepartmentDefinition - SDOrganization
		String DeptId1[] = {"SITEID"};
		// SDOrganization is already joined for the site in join17, so the department's site is
		// joined a second time under the alias deptSite. The select column near the end of this
		// method must use the same alias.
		Join join19i = new Join("DepartmentDefinition","SDOrganization",DeptId1,orgId,"DepartmentDefinition","deptSite",Join.LEFT_JOIN);
		sqImpl.addJoin(join19i);
		
		String WorkstationID[] = {"WORKSTATIONID"};
		// SystemInfo and NetworkInfo key on WORKSTATIONID, which is matched against the resource
		// id.
		Join join20 = new Join("Resources", "SystemInfo",resId,WorkstationID,Join.LEFT_JOIN);
		sqImpl.addJoin(join20);
		
		// Resources.CHASSISTYPEID is matched to ChassisTypes.ID.
		Join join21 = new Join("Resources", "ChassisTypes", new String[]{"CHASSISTYPEID"}, new String[]{"ID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join21);
		
		String PurchaselotID[] = {"PURCHASELOTID"};
		Join join22 = new Join("Resources","PurchaseLot",PurchaselotID,PurchaselotID,Join.LEFT_JOIN);
		sqImpl.addJoin(join22);
		
		String PurchaseorderItemid[] = {"PURCHASEORDERITEMID"};
		Join join23 = new Join("PurchaseLot","PurchaseOrderItem",PurchaseorderItemid,PurchaseorderItemid,Join.LEFT_JOIN);
		sqImpl.addJoin(join23);
		
		String purchaseorderid[]={"PURCHASEORDERID"};
		Join join24 = new Join("PurchaseOrderItem","PurchaseOrder",purchaseorderid,purchaseorderid,Join.LEFT_JOIN);
		sqImpl.addJoin(join24);

		String resourceId[] = {"RESOURCEID"};
		String wsId[] = {"WORKSTATIONID"};
		Join join26 = new Join("Resources","NetworkInfo",resourceId,wsId,Join.LEFT_JOIN);
		sqImpl.addJoin(join26); 
		
	Join join27 = new Join("Resources", "ResourceToCost", resId, resId, Join.LEFT_JOIN);
		sqImpl.addJoin(join27);
        
        
        //Join to get barcode details
        String barcodeId[] = {"BARCODEID"};
		Join join28 = new Join("Resources","Barcodes",barcodeId,barcodeId,Join.LEFT_JOIN);
		sqImpl.addJoin(join28);
		Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),rId,QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);

		sqImpl.addSelectColumn(Column.getColumn("ResourceDepreciation","*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationType","*"));
		sqImpl.addSelectColumn(Column.getColumn("DepreciationDetails","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceCost","*"));
		sqImpl.addSelectColumn(Column.getColumn("Resources","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLease","*"));
		sqImpl.addSelectColumn(Column.getColumn("RegionDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceState","*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceCategory","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceOwner","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceAssociation","*"));
		sqImpl.addSelectColumn(Column.getColumn("AssetToAssetResource","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","*"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ChassisTypes", "*"));
		sqImpl.addSelectColumn(Column.getColumn("NetworkInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Barcodes","*"));
		//join - SelectColumns for PurchaseLot,PurchaseOrderItem,PurchaseOrder
		sqImpl.addSelectColumn(Column.getColumn("PurchaseLot","*"));
		sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem","*"));
		sqImpl.addSelectColumn(Column.getColumn("PurchaseOrder","*"));
		//join - SDOrganization for DepartmentDefinition
		sqImpl.addSelectColumn(Column.getColumn("deptSite", "*"));


		DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);
		return resourceDO;
	}
        
        
        
   /*
    * Return the Owner information like Assigned/Leased to which user/ dept/ asset       
    */         
   public String getOwnerDetails(DataObject resourceDO, HttpServletRequest request) throws Exception
   {
        
       // This stays null when resourceDO is null or has no ResourceOwner rows.
       String ownerDetails = null;

       // Any exception is printed and swallowed. The caller then gets whatever text was built up
       // to that point, which may be partial or null.
       try
       {
           if ( (resourceDO !=null) && resourceDO.containsTable("ResourceOwner"))
           {
               // A ResourceLease row alone decides between the leased and the assigned wording.
               if (resourceDO.containsTable("ResourceLease"))
               {
                   ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.leased");
               }
               else
               {
                   ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.assigned");
               }

               if (resourceDO.containsTable("ResourceOwner"))
               {

                   boolean assgToUser = false;

                   if (resourceDO.containsTable("AaaUser") )
                   {
                       // Only the first row of each joined table is used. Names are HTML-encoded
                       // because the result is inserted into HTML.
                       Row aaaUserRow = resourceDO.getFirstRow("AaaUser");
                       String firstName = (String) aaaUserRow.get("FIRST_NAME");
                       firstName = XSSEncoder.getInstance().encodeHTML(firstName);
                       if(!ServiceDeskUtil.getInstance().isAssetBuild()&&resourceDO.containsTable("SDUser")){
                            Row sdRow = resourceDO.getFirstRow("SDUser");
                            Boolean isVIPUser = (Boolean)sdRow.get("ISVIPUSER");
                            // The VIP icon is added after the name is encoded, so the icon's
                            // markup reaches the page unescaped while the name itself stays
                            // encoded.
                            firstName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(firstName,isVIPUser);
                        }

                       ownerDetails = ownerDetails+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.user")+" "+firstName;
                       assgToUser  = true;
                   }

                   if ( resourceDO.containsTable("DepartmentDefinition") )
                   {
                       Row deptRow = resourceDO.getFirstRow("DepartmentDefinition");
                       String deptName = (String) deptRow.get("DEPTNAME");
                       deptName = XSSEncoder.getInstance().encodeHTML(deptName);

                       // When a user is already named, the department goes in brackets, e.g.
                       // "<assigned> <user> X (<dept>: Y)". Otherwise it follows as its own
                       // phrase, e.g. "<assigned> <dept> Y".
                       if (assgToUser)
                       {
                           ownerDetails = ownerDetails+" ("+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")+": "+deptName+")";
                       }
                       else
                       {
                           ownerDetails = ownerDetails+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept")+" "+deptName;
                       }
                   }


                   if (resourceDO.containsTable("AssetToAssetResource"))
                   {
                       Row assetRow = resourceDO.getFirstRow("AssetToAssetResource");
                       String assetName = (String) assetRow.get("RESOURCENAME");
                       assetName = XSSEncoder.getInstance().encodeHTML(assetName);
                       Long assetId = (Long) assetRow.get("RESOURCEID");

                       //In print preview mode no anchor tag is added, only the asset name is returned.
					   String isPrintPreviewForDB = (String) request.getAttribute("isPrintPreview");
					   String link = assetName;
					   // Only the exact string "true" in the isPrintPreview request attribute
					   // suppresses the anchor.
					   if(!"true".equals(isPrintPreviewForDB)){
						   link = "<a class=\"FontBlackLink\" href=\"ViewWSDetails.do?wsId="+assetId+"\">" + assetName +"</a>";
					   }

					   // An association with another asset replaces all the text built above,
					   // dropping the leased/assigned, user and department parts. The {0} in the
					   // bundle string becomes the link or the plain asset name.
					   ownerDetails = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.resource.state.associate");
					   ownerDetails = ownerDetails.replace("{0}", link);
                   }
               }
           }
       }
       catch(Exception ex)
       {
           ex.printStackTrace();
       }

       return ownerDetails;

   }

   /**
    * method to check the given resource is already added
    * in resource table or not i.e whether it is already added or not.
    * @param wsId
    * @return null (or) resource name
    * @throws Exception 
    */
    public String isResourcePresent(Long wsId) throws Exception
	{
		String resourceName = null;
    	Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),wsId,QueryConstants.EQUAL);
		DataObject resourceDO = DataAccessUtil.getInstance().get("Resources",criteria);
		// This returns null both when no row exists and when the row's RESOURCENAME is null, so a
		// caller cannot tell the two apart.
		if(resourceDO.containsTable("Resources"))
		{
			Row resourceRow = resourceDO.getFirstRow("Resources");
			resourceName = (String)resourceRow.get("RESOURCENAME");
		}
		return resourceName;
	}
	
   /**
    * method to get all states
    * @return key value pair of states
    * @throws Exception 
    */
	public Hashtable getAllStates() throws Exception
    {
       Hashtable allStates = new Hashtable();
       // The keys are RESOURCESTATEID values and the values are DISPLAYSTATE labels.
       allStates = dbUtils.getKeyValueListAsHashtable("ResourceState",null,"RESOURCESTATEID","DISPLAYSTATE");
       return allStates;
    }
	
    /**
     * Checks whether the given component is an IT asset.
     * @param componentId
     * @return true if the component type is of type Asset in category IT
     * @throws Exception
     */
    
    public boolean isITResource(Long componentId) throws Exception{
    
    
        // All joins are inner, so the method returns true only for an existing component whose
        // type has both a resource type row and a category row, with type Asset and category IT.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
    
    String columnArr1[] = {"COMPONENTTYPEID"};
    Join JoinC = new Join("ComponentType","ComponentDefinition",columnArr1,columnArr1,Join.INNER_JOIN);
    
	sqImpl.addJoin(JoinC);
    
    
    
    
	String ResourceId[] = {"RESOURCETYPEID"};
	    Join join2 = new Join("ComponentType","ResourceType",ResourceId,ResourceId,Join.INNER_JOIN);
    sqImpl.addJoin(join2);
    
    
    
    String ResourceCatId[] = {"RESOURCECATEGORYID"};
    Join join3 = new Join("ComponentType","ResourceCategory",ResourceCatId,ResourceCatId,Join.INNER_JOIN);
    sqImpl.addJoin(join3);
    
    Criteria TypeCri = new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL);
    TypeCri = TypeCri.and(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"IT",QueryConstants.EQUAL));
    TypeCri = TypeCri.and(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,QueryConstants.EQUAL));
    
    sqImpl.setCriteria(TypeCri);
    
    sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));

    

    DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);

    if ( componentDO.containsTable("ComponentType") ){
        return true;
    }
    
    return false;
    
    }
    

    /**
     * Checks whether the given component is of type Component.
     * @param componentId
     * @return true if the component type is of type Component
     * @throws Exception
     */
    
    public boolean isComponent(Long componentId) throws Exception{
    
    
        // The ResourceCategory inner join stays even though no category is tested, so a component
        // type without a category row makes this return false.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
    
    String columnArr1[] = {"COMPONENTTYPEID"};
    Join JoinC = new Join("ComponentType","ComponentDefinition",columnArr1,columnArr1,Join.INNER_JOIN);
    
	sqImpl.addJoin(JoinC);
    
    
    
    
	String ResourceId[] = {"RESOURCETYPEID"};
	    Join join2 = new Join("ComponentType","ResourceType",ResourceId,ResourceId,Join.INNER_JOIN);
    sqImpl.addJoin(join2);
    
    
    
    String ResourceCatId[] = {"RESOURCECATEGORYID"};
    Join join3 = new Join("ComponentType","ResourceCategory",ResourceCatId,ResourceCatId,Join.INNER_JOIN);
    sqImpl.addJoin(join3);
    
    Criteria TypeCri = new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.EQUAL);
    TypeCri = TypeCri.and(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentId,QueryConstants.EQUAL));
    
    sqImpl.setCriteria(TypeCri);
    
    sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));

    

    DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);

    if ( componentDO.containsTable("ComponentType") ){
        return true;
    }
    
    return false;
    
    }
    
    /**
     * method to return dynamic component pages
     * ex: to load routerpage for router
     * this method will return Routers if componentTypeName is Router
     * @param componentTypeName
     * @return returnComponentType
     */
    
    public String getComponentTypeName(String componentTypeName)
    {
    	// Matching is exact and case-sensitive. For example, "Router" gives "Routers", "Switch"
    	// gives "Switches", any other name such as "Server" is returned unchanged, and null gives
    	// null.
    	String ending = "";
    	String returnComponentType = null;
        if(componentTypeName!= null)
        {
        	if(componentTypeName.equals("Router") || componentTypeName.equals("Workstation") || componentTypeName.equals("Printer") || componentTypeName.equals("Scanner") || componentTypeName.equals("Projector") || componentTypeName.equals("Keyboard") || componentTypeName.equals("Software License") || componentTypeName.equals("Access Point") )
        	{
        		ending="s";
        	}
        	else if(componentTypeName.equals("Switch"))
        	{
        		ending="es";
        	}
        	
        	returnComponentType = componentTypeName+ending;
        }

    	return returnComponentType;
    }
    
    /**
     * Returns the SITEID of a department matched by user, by department, or by both combined with
     * AND. A null or non-positive id is not used as a condition.
     */
    public Long getSiteId(Long userId, Long deptId) throws Exception
    {
    	Long siteId = null;
	
		String columnArr1[] = {"DEPTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		// Once the USERID condition applies, this left join keeps only departments linked to that
		// user.
		Join join = new Join("DepartmentDefinition","UserDepartment",columnArr1,columnArr1,Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		
		Criteria cri = null;
		// If neither id is usable, cri stays null and is set on the query as null.
		if( userId !=null && userId > 0 )
		{
			cri = new Criteria(Column.getColumn("UserDepartment","USERID"),userId,QueryConstants.EQUAL);
		}
		if(deptId !=null && deptId > 0 )
		{
			if (cri == null )
			{
				cri = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL);
			}
			else
			{
				cri = cri.and(Column.getColumn("DepartmentDefinition","DEPTID"), deptId,QueryConstants.EQUAL);
			}
		}
		sqImpl.setCriteria(cri);
	

		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
	
	
		DataObject userDeptDO = DataAccessUtil.getInstance().get(sqImpl); 
	
		// A user in several departments gets the site of whichever matching row comes first. The
		// result is null when nothing matches or when SITEID is null.
		if (userDeptDO.containsTable("DepartmentDefinition") )
		{
			Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
			siteId = (Long)deptRow.get("SITEID");
		}
    	
    	return siteId;
    }
    
     
}
