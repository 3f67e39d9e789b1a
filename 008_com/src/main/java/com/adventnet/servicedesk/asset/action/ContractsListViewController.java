/*
 * Builds the list-view query of assets recorded against one maintenance contract, with each
 * asset's component, type, owner, department, site, purchase order, service tag, asset tag, serial
 * number and barcode. The contract id comes from the request attribute cID or, failing that, the
 * view's CID state parameter. It is then written back into the view state so later requests on the
 * same view can find it. The query returns 25 rows, or every row in print preview, and is passed
 * through RelationalAPI.getModifiedQuery before it goes back to the list-view framework.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractsListViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(ContractsListViewController.class.getName());
    /**
     * Called by the SDTableRetrieverAction list-view machinery, which runs the returned query to
     * fill the table.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception{
    logger.log(Level.FINE," INSIDE the Contracts PAGE jorin");
    System.out.println("before Long"+viewCtx.getRequest().getAttribute("cID"));
    // The request attribute takes priority. The state parameter is read only when that attribute
    // is absent, and it is parsed from its string form.
    Long CID=(Long)viewCtx.getRequest().getAttribute("cID");
    if(CID==null){
      CID=new Long((String)viewCtx.getStateParameter("CID"));//No I18n   
    }
    
   
    // Storing the id as a state parameter keeps the contract in effect for later requests on this
    // view that carry no cID attribute.
    if(CID!= null){
        viewCtx.setStateParameter("CID",CID.toString());
      
    }
    
    String[] columns1 = { "CONTRACTID"};
    String[] resourceID = { "RESOURCEID"};
    String[] usedID = {"USERID"};
    String[] user_id = {"USER_ID"};
    String[] deptID = {"DEPTID"};
    String[] siteID = {"SITEID"};
    String[] org_ID = {"ORG_ID"};
    
    String[] workstationID = {"WORKSTATIONID"};//No I18n
        
    SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("ContractDetails"));//NO I18n
    // ContractDetails is the base table. Both the contract and the asset (Resources) are reached
    // from it through CONTRACTID and RESOURCEID.
    Join join1 = new Join("ContractDetails","MaintenanceContract",columns1, columns1,1);//NO I18n
    Join join2 = new Join("ContractDetails","Resources",resourceID, resourceID,1);//NO I18n
   
    sqImpl1.addJoin(join1);
    sqImpl1.addJoin(join2);

    String[] columns3 = {"COMPONENTID"};//No I18n
    String[] columns4 = {"COMPONENTTYPEID"};//No I18n

    Join join3 = new Join("Resources","ComponentDefinition",columns3, columns3,1);//NO I18n
    Join join4 = new Join("ComponentDefinition","ComponentType",columns4, columns4,1);//NO I18n

    sqImpl1.addJoin(join3);
    sqImpl1.addJoin(join4);
    
    // ResourceOwner - Resources Table
    Join join_owner = new Join("Resources","ResourceOwner",resourceID, resourceID,1);//NO I18n
    sqImpl1.addJoin(join_owner);
    
    // Resource - ResourceLocation
    Join join_location = new Join("Resources","ResourceLocation",resourceID, resourceID,1);//NO I18n
    sqImpl1.addJoin(join_location);

    // AaaUser - ResourceOwner
    Join join_user = new Join("ResourceOwner","AaaUser",usedID, user_id,1);//NO I18n
    sqImpl1.addJoin(join_user);
    
    // DepartmentDefinition - ResourceOwner
    Join join_dept = new Join("ResourceOwner","DepartmentDefinition",deptID, deptID,1);//NO I18n
    sqImpl1.addJoin(join_dept);

    // SiteDefinition - ResourceLocation
    Join join_siteDef = new Join("ResourceLocation","SiteDefinition",siteID, siteID,1);//NO I18n
    sqImpl1.addJoin(join_siteDef);
    
    // SDOrganization - SiteDefinition
    Join join_sdOrg = new Join("SiteDefinition","SDOrganization",siteID, org_ID,1);//NO I18n
    sqImpl1.addJoin(join_sdOrg);
    // Service tags are read from SystemInfo rows whose WORKSTATIONID equals the asset's
    // RESOURCEID.
    Join join_sysInfo = new Join("Resources", "SystemInfo", resourceID, workstationID,1);
     sqImpl1.addJoin(join_sysInfo);
      //Barcode condition 
    String[] barcodeId = {"BARCODEID"};//No I18n
    Join join_barcode = new Join("Resources","Barcodes",barcodeId,barcodeId, 1);
    sqImpl1.addJoin(join_barcode);
    // Purchase order data takes three hops: Resources to PurchaseLot, then to PurchaseOrderItem,
    // then to PurchaseOrder.
    String[] purchaseLotID = {"PURCHASELOTID"};//No I18n
    Join joinPurchaseLot = new Join("Resources","PurchaseLot", purchaseLotID, purchaseLotID, 1);//No I18n
    sqImpl1.addJoin(joinPurchaseLot);
    String[] purchaseItemID = {"PURCHASEORDERITEMID"};//No I18n
   Join joinPurchaseExt = new Join("PurchaseLot","PurchaseOrderItem", purchaseItemID, purchaseItemID, 1);//No I18n
     sqImpl1.addJoin(joinPurchaseExt);
    String[] purchaseID = {"PURCHASEORDERID"};//No I18n
   Join joinPurchase = new Join("PurchaseOrderItem","PurchaseOrder", purchaseID, purchaseID, 1);//No I18n
     sqImpl1.addJoin(joinPurchase);
    // The third argument of each column is its alias, and the list view reads values under these
    // aliases, such as User, Department, Site and PO.
    Column user = Column.getColumn("AaaUser","FIRST_NAME", "User");// No I18N
    Column department = Column.getColumn("DepartmentDefinition","DEPTNAME", "Department");// No I18N
    Column site = Column.getColumn("SDOrganization","NAME", "Site");// No I18N
    // ContractDetails.CONTRACTID is exposed separately under the alias IsInContract.
    Column isInContract = Column.getColumn("ContractDetails","CONTRACTID", "IsInContract");// No I18N
    Column poCustomID = Column.getColumn("PurchaseOrder","POCUSTOMID", "PO");// No I18N
    Column serviceTag = Column.getColumn("SystemInfo", "SERVICETAG","ServiceTag");//No I18n  
    Column assetTag = Column.getColumn("Resources","ASSETTAG", "AssetTag");
    Column serialNumber = Column.getColumn("Resources","SERIALNO", "SerialNumber");
    Column barcode= Column.getColumn("Barcodes","BARCODE", "Barcode");
    Column poID=Column.getColumn("PurchaseOrder","PURCHASEORDERID", "PurchaseOrderID");
    
    // Filters on MaintenanceContract.CONTRACTID against the resolved CID.
    sqImpl1.setCriteria(new Criteria(Column.getColumn( "MaintenanceContract", "CONTRACTID"), CID, 0));            //NO I18N
    sqImpl1.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "ASSETID"));//NO I18N
    sqImpl1.addSelectColumn(Column.getColumn("Resources", "ACQUISITIONDATE", "ACDATE"));//NO I18N
    sqImpl1.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "AssetName"));//NO I18N
    sqImpl1.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "Cn"));//NO I18N
    sqImpl1.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME", "Ctn"));//NO I18N
     sqImpl1.addSelectColumn(user);
     sqImpl1.addSelectColumn(department);
     sqImpl1.addSelectColumn(site);
     sqImpl1.addSelectColumn(isInContract);
     sqImpl1.addSelectColumn(poCustomID);
     sqImpl1.addSelectColumn(serviceTag);
     sqImpl1.addSelectColumn(assetTag);
     sqImpl1.addSelectColumn(serialNumber);
     sqImpl1.addSelectColumn(barcode);
     sqImpl1.addSelectColumn(poID);
    
    
     // The default page is 25 rows starting from row 0.
     sqImpl1.setRange(new Range(0,25) );
            
            //set the range as -1 (to show all the records) for print preview
            String Printprev1=(String)viewCtx.getRequest().getAttribute("PrintPrev");
            // The print-preview flag is read from the request attribute PrintPrev and must be
            // exactly the string "true".
            if("true".equals(Printprev1))
            {
            sqImpl1.setRange(new Range(0, -1));
            }
            
    logger.log(Level.FINE, "Select Query framed to get sw : {0}", sqImpl1);// No I18N
    // The query handed back to the framework is the one returned by getModifiedQuery, not sqImpl1
    // itself.
    SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl1);
   
        
    return qry;
      } 
    
    }
