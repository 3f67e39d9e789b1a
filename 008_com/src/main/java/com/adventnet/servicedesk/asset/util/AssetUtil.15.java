package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;

public class AssetUtil
{
  private static Logger logger;

  /**
   * Deletes one software entry from several workstations and records CI history. Null or empty
   * input, or any failure, returns false, with a rollback on failure.
   */
  public boolean deleteSoftwareForWs(Long[] workstationIds, Long softwareId) 
  {
    if ( workstationIds == null || softwareId == null || workstationIds.length == 0) 
    {return false;}
    try
    {
      List swInfoIdList = new ArrayList();

      Iterator itr = (ResourcesUtil.getInstance().get( "SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, 8)
          .and( new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0))))
          .get("SoftwareInfo", "SOFTWAREINFOID");
      while( itr.hasNext() )
      {
        swInfoIdList.add( (Long) itr.next());
      }
      List swId = Arrays.asList(new Long[] {
        softwareId
      });

      // The SoftwareInfo ids are read before the transaction. The CI history for each workstation
      // and the row deletion then share one transaction.
      ResourcesUtil.getInstance().getUserTransaction().begin();
      int i = 0;
      for (; i < workstationIds.length; i++)
      {
        Long ciId = CMDBUtil.getInstance().getConfigurationItemID( workstationIds[i]);
        ArrayList array = new ArrayList(swId);
        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SoftwareList",3, null, array, null);
      }
      deleteSoftwareForWsByCount(swInfoIdList, 100 );
      ResourcesUtil.getInstance().getUserTransaction().commit();
      // Runs after commit. If it throws, the catch calls rollback on a finished transaction, which
      // only logs, and false is returned while the delete stays committed.
      updateLastAgentScanTime(workstationIds);
      return true;
    }
    catch(Exception exp)
    { 
      rollback();
      exp.printStackTrace();
      return false;
    }
  }

  /**
   * Null gives "-". Thresholds are strict: 1024 shows "1024 bytes", 1536 is 1.5 and rounds to "2
   * KB", and 1048576 shows "1024 KB". GB values go through truncate with 2.
   */
  public static String convertByteIntoDisplayString(Long inBytes)
  {
    if (inBytes == null)
    {
      return "-";
    }
    long value = inBytes.longValue();
    float f = value;
    float result = 0.0F;
    String resultStr = "";
    if (f > 1073741824.0F)
    {
      result = f / 1073741824.0F;
      resultStr = "" + ServiceDeskUtil.truncate(result + "", 2) + " GB";
    }
    else if (f > 1048576.0F)
    {
      result = f / 1048576.0F;
      int roundInt = Math.round(result);
      resultStr = "" + roundInt + " MB";
    }
    else if (f > 1024.0F)
    {
      result = f / 1024.0F;
      int roundInt = Math.round(result);
      resultStr = "" + roundInt + " KB";
    }
    else
    {
      resultStr = "" + value + " bytes";
    }
    return resultStr;
  }

  /**
   * Never throws, since every failure is logged, so it can be called from inside a catch block.
   */
  public static void rollback()
  {
    try
    {
      // Per the JTA status codes, 0 is active and 1 is marked for rollback. Rollback is tried only
      // in those states, so calling this after a commit only logs.
      if (0 != ResourcesUtil.getInstance().getUserTransaction().getStatus() && 1 != ResourcesUtil.getInstance().getUserTransaction ().getStatus())
      {
         logger.log(Level.INFO,"Rollback: No active transaction found");
      }
      else
      {
        ResourcesUtil.getInstance().getUserTransaction().rollback();
      }
    }
    catch (IllegalStateException ise)
    {
      logger.log(Level.SEVERE,"IllegalStateException while rolling back transaction. Transaction not active or illegal state", ise);
    }
    catch (SystemException se)
    {
      logger.log(Level.SEVERE,"SystemException while rolling back transaction.", se);
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE,"Exception while rolling back transaction.", e);
    }
  }

  /**
   * If the shared handler itself throws, a fixed fatal message is logged and added to the request
   * instead.
   */
  public static void handleException( int errorCode, HttpServletRequest request, Hashtable ht )
  {
    try
    {
      ServiceDeskUtil.getInstance().handleException( errorCode, request, ht );
    }
    catch( Exception e )
    {
      String message = "Fatal Error : Atleast one of the low level module is not properly initialized.";
      logger.log( Level.SEVERE, message );
      ServiceDeskUtil.addFailureMessage( request, message, true );
    }
  }

  /**
   * Same rules with KB input: 1024 shows "1024 KB", 2048 gives "2 MB", and anything above 1048576
   * KB is shown in GB.
   */
  public static String convertKilobyteIntoDisplayString(Long inKBytes)
  {
    if (inKBytes == null)
    {
      return "-";
    }
    long value = inKBytes.longValue();
    float f = value;
    float result = 0.0F;
    String resultStr = "";
    if (f > 1048576.0F)
    {
      result = f / 1048576.0F;
      resultStr = "" + ServiceDeskUtil.truncate(result + "", 2) + " GB";
    }
    else if (f > 1024.0F)
    {
      result = f / 1024.0F;
      int roundInt = Math.round(result);
      resultStr = "" + roundInt + " MB";
    }
    else
    {
      resultStr = "" + value + " KB";
    }
    return resultStr;
  }
  
  public void deleteAssets(ArrayList idList) throws Exception
  {
    deleteAssets(idList,false);
  }  

  /**
   * Deletes assets by id: license RESOURCEIDs when isSWLicense is set, otherwise CIIDs. Null or
   * empty input does nothing.
   */
  public void deleteAssets(ArrayList idList, boolean isSWLicense) throws Exception
  {
    if (( idList == null ) || idList.size() == 0)
    {
      return ;
    }

    // Get the barcodes to be deleted
    ArrayList barcodeIds = BarcodeUtil.getInstance().getBarcodesToDelete(idList.toArray());

    Boolean isDeleted = false;
    Criteria c = null;
    ArrayList<String> resList = new ArrayList(idList.size());
    if (isSWLicense)
    {
       SelectQuery sql = new SelectQueryImpl( Table.getTable("LAAssociation") );
       String[] agreementId = {"AGREEMENTID"};
       Join join1 = new Join("LAAssociation","LicenseAgreement",agreementId,agreementId,1);
       sql.addJoin(join1);
       sql.addSelectColumn( Column.getColumn("LAAssociation","LAASSOCIATIONID"));
       sql.addSelectColumn( Column.getColumn("LicenseAgreement","AGREEMENTID"));
       sql.addSelectColumn( Column.getColumn("LicenseAgreement","AGREEMENTNUMBER"));
       sql.setCriteria( new Criteria( Column.getColumn("LAAssociation","LICENSEID"), idList.toArray(), 8));
       DataObject dObj = DataAccessUtil.getInstance().get(sql);
       
       SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
       if(dObj.containsTable("LAAssociation"))
       {
          StringBuffer agreements = new StringBuffer();
          agreements.append("<br><ul>");
          Row row = null;
          Iterator it = dObj.getRows("LicenseAgreement");
          while(it.hasNext())
          {
             row = (Row) it.next();
             agreements.append("<li>" + XSSEncoder.getInstance().encodeHTML ((String) row.get("AGREEMENTNUMBER")) + "</li>");
          }
          agreements.append("</ul>");
          // Deletion is refused when any license is tied to an agreement. The message lists the
          // agreement numbers, HTML-encoded.
          throw new Exception(bnd.getString("ae.software.license.delete.associatedto.agreements.warn") + agreements);
       }

       sql = new SelectQueryImpl(Table.getTable("Resources"));
       sql.addSelectColumn(Column.getColumn("Resources","*"));
       c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), idList.toArray(), 8);
       sql.setCriteria(c);
       dObj = DataAccessUtil.getInstance().get(sql);

       if(dObj.containsTable("Resources"))
       {
           // Deletion is also refused, with the purchase order warning, when a Resources row
           // matches this PURCHASELOTID criteria.
           Row purchasedLicenseRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources","PURCHASELOTID"), null, 1));
           if(purchasedLicenseRow != null)
           {
             throw new Exception(bnd.getString("ae.software.license.delete.associatedto.po.warn"));
           }
           
       }

       try
       {
          // Rows are copied first so that deleting does not change the iterator being walked.
          List<Row> deletingRows = new ArrayList(dObj.size("Resources"));
          Row row = null;
          Iterator it = dObj.getRows("Resources");
          while(it.hasNext())
          {
             row = (Row) it.next();
             deletingRows.add(row);
          }
          for(Row rowObj : deletingRows)
          {
             dObj.deleteRow(rowObj);
          }
          ResourcesUtil.getInstance().update(dObj);

          isDeleted = true; 
       }
       catch(Exception ex)
       {
          // The original exception is only printed, and callers get the computers association
          // warning instead.
          ex.printStackTrace();
          throw new Exception(bnd.getString("ae.software.license.delete.associatedto.computers.warn"));
       }
    }
    else
    {
      // Must run before the loop below. It splits the workstation CIIDs off idList, and
      // deleteWorkstation deletes them separately.
      String[] workstationCIIds = getWorkstationCIIds(idList);
      ArrayList<Long> parentIds = new ArrayList<Long>();

      // Active loans of the resources, checked for closing after the deletion.
      ArrayList<Long> loans = new ArrayList<Long>();

      // Checked again because getWorkstationCIIds may have removed every id. With only
      // workstations given, nothing here runs and resList stays empty, so the system log names
      // only the other assets.
      if(idList.size() > 0)
      {
        Iterator itr = idList.iterator();
  	while(itr.hasNext())
        {
          Long ciId = (Long)itr.next();
          if(ciId != null)
          {
            // Loan and parent ids are looked up while the resource still exists, and are acted on
            // only after the delete.
            Long resId = CMDBUtil.getInstance().getResourceID(ciId);
            if(resId != null)
            {
              //For each of the resource find out active loan id
              Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resId);
              if(loanId != null && !loans.contains(loanId))
              {
                  loans.add(loanId);
              }
              
              Long parentId = AssetUtil.getInstance().getParentResourceID(resId);
              if(parentId != null && !parentIds.contains(parentId))
              {
                parentIds.add(parentId);
              }
            }
          }
          resList.add(CMDBUtil.getInstance().getCINameToDisplay(ciId));
        }
      
        // Update the work order tables for the deleted CIs.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
        {
          // The bridge is loaded by class name, and only in a service desk build.
          AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName( "com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
          sdpBridge.updateWOTablesOnCIDeletion(idList);
        }

        c = new Criteria(Column.getColumn("Resources","CIID"), idList.toArray(), 8);
         
        ResourcesUtil.getInstance().delete(c);
        isDeleted = true;
      }
      
      // Loans are checked for closing only after their resources are gone.
      if(!loans.isEmpty())
      {
        for(int i = 0;i<loans.size();i++)
        {
          Long loanId = loans.get(i);
          AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
       
        }
      }

      if(workstationCIIds != null)
      {
         deleteWorkstation(workstationCIIds);
         isDeleted = true;
      }
      // Parent asset costs are recomputed after their children are deleted.
      if(!parentIds.isEmpty())
      {
        for(int i = 0;i<parentIds.size();i++)
        {
          Long parentId = parentIds.get(i);
          if(parentId != null)
          {
            AssetCostUtil.getInstance().updateAssetCosts(parentId,true);
          }
        }
      }

    }
    // Barcodes were gathered before deletion and are removed only when a delete path ran.
    if(isDeleted && !barcodeIds.isEmpty())
    {
       BarcodeUtil.getInstance().deleteBarcodes(barcodeIds);
    }

    // Add to system logs.
    ServiceDeskUtil.getInstance().populateSystemLog ("Asset","Asset","Deleted the assets :  "+resList, "", 
        2, 3);
  }

  /**
   * Maps each COLUMNNAME of the table to its DEFAULT_VALUE. The map is empty when there are no
   * rows, and a repeated column name keeps the last row read.
   */
  public static HashMap getDefaultValuesForAdditionalFields( String tableName ) throws Exception    
  {
      SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
      sq.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
      sq.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
      sq.addSelectColumn(Column.getColumn("ColumnAliases","DEFAULT_VALUE"));
      sq.setCriteria(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), tableName , 0));
      
      DataObject dObj = DataAccessUtil.getInstance().get(sq);
      Iterator it = null;
      Row row = null;
      HashMap <String, String> fields = new HashMap();
      if(dObj != null && dObj.containsTable("ColumnAliases"))
      {
	     it = dObj.getRows("ColumnAliases");
             while( it.hasNext() )
             {
                  row = (Row) it.next();
		  String colName = (String)row.get("COLUMNNAME");
		  String defValue = (String)row.get("DEFAULT_VALUE");
		  fields.put(colName, defValue);
		
             }
      }
      return fields;
  }

  /**
   * Runs addWorkstation in its own transaction without depreciation. Any failure is rolled back
   * and rethrown.
   */
  public DataObject addWorkstationInTransaction(DataObject dObject, String siteId) throws Exception {
    try
    {
      ResourcesUtil.getInstance().getUserTransaction().begin();
      dObject = addWorkstation(dObject, siteId, false);
      ResourcesUtil.getInstance().getUserTransaction().commit();
      return dObject;
    }
    catch(Exception e)
    {
       rollback();
       throw e;
    }
  }

  /**
   * Returns the CIIDs from the list that have a SystemInfo row, as strings, or null when none do.
   * Those ids are also removed from ciIds.
   */
  private String[] getWorkstationCIIds(ArrayList ciIds) throws Exception {
    String[] workstationCIIds  = null;

    SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
    String[] resourceId    = {"RESOURCEID"};
    String[] workstationId = {"WORKSTATIONID"};

    Join systemInfo = new Join("Resources","SystemInfo",resourceId,workstationId,2);

    query.addJoin(systemInfo);

    query.addSelectColumn(Column.getColumn("Resources" ,"RESOURCEID"));
    query.addSelectColumn(Column.getColumn("Resources", "CIID"));

    query.setCriteria(new Criteria(Column.getColumn("Resources","CIID"), ciIds.toArray(), 8));

    DataObject dObject = DataAccessUtil.getInstance().get(query);

    if(dObject.containsTable("Resources")) {
      workstationCIIds = new String[dObject.size("Resources")];
      Long ciId = null;
      int count = 0;

      /*
       * Collect the CIIDs that belong to workstations and remove them
       * from the given ciIds list.
       */
      Iterator it = dObject.getRows("Resources");
      while(it.hasNext()) {
        ciId  = (Long)((Row)it.next()).get("CIID");
        workstationCIIds[count++] = ciId.toString();
        // Removes the workstation CIID from the caller's list, so deleteAssets sees only the other
        // ids afterwards. ciId is a Long, so remove(Object) is chosen, not removal by index.
        ciIds.remove(ciId);
      }
    }

    return workstationCIIds;
  }

  /**
   * Same as the variant with a site, but with no site.
   */
  public DataObject addWorkstationInTransaction( DataObject dObject ) throws Exception
  {
    try
    {
      ResourcesUtil.getInstance().getUserTransaction().begin();
      dObject = addWorkstation( dObject, null, false );
      ResourcesUtil.getInstance().getUserTransaction().commit();
      return dObject;
    }
    catch( Exception e )
    {
       rollback ();
       throw e;
    }
  }


  public DataObject addWorkstation( DataObject dObject ) throws Exception
  {
    return addWorkstation( dObject, null );
  }
  public DataObject addWorkstation( DataObject dObject, String siteId ) throws Exception
  {
    return addWorkstation( dObject, siteId, true );
  }
 
  /**
   * Checks the workstation license limit, completes CI, relationship and site data, adds the
   * object and returns what was added.
   */
  public DataObject addWorkstation( DataObject dObject, String siteId, Boolean isDepreciationConfigured) throws Exception
  {
    if( ServiceDeskUtil.isIT360() )
    {
      Properties licCategProps = AssetUtil.getLicCategProps( "ASSET" );
      if( licCategProps != null && !licCategProps.isEmpty() )
      {
        long allowedWSCount = -1;
        long wsCount = 0;
        if( licCategProps.containsKey("ALLOWED_COUNT") )
        {
          allowedWSCount = Long.parseLong( (String) licCategProps.getProperty("ALLOWED_COUNT") );
        }
        if( licCategProps.containsKey("USED_COUNT") )
        {
          wsCount = Long.parseLong( (String) licCategProps.getProperty("USED_COUNT") );
        }
        // -1 means ALLOWED_COUNT is absent, so there is no limit. The test is <=, so with 50
        // allowed and 50 used the add is refused with error 18021.
        if( ( allowedWSCount != -1 ) && ( allowedWSCount <= wsCount )  )
        {
          ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
          sde.setErrorCode(18021);
          throw sde;
        }
      }
    }
    else
    {
      ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
      String allowedWS = (String)licenseProps.get( "NoOfDevices" );
      // NoOfDevices must be present, since a null value fails here.
      allowedWS = allowedWS.trim();
      // "unlimited" in any case skips the count. Any other value must parse as a long, and a count
      // equal to the limit already refuses the add.
      if( !allowedWS.equalsIgnoreCase("unlimited") )
      {
        long allowedWSCount = Long.parseLong( allowedWS );
        long wsCount = getWorkstationCount();
        if( allowedWSCount <= wsCount )
        {
          ServiceDeskException sde = new ServiceDeskException("Your license type does not allow you to add or discover more than "+allowedWSCount+" Workstations.");
          sde.setErrorCode(18021);
          throw sde;
        }
      }
    }
    if( !dObject.containsTable("CI") )
    {
      // No CI table yet: create the CI information for the workstation.
      if(siteId != null && "-1".equals(siteId))
      {
	siteId = null;
      }
      handleCIInfo( "add", dObject, dObject, null, null, null, siteId );
    }
    // Relationships are filled in before the add so they carry the host CIID.
    dObject = handleVMGuestRelationships(dObject, "Add");
    updateSiteInformation(dObject, siteId, dObject.getFirstRow( "Resources" ).get("RESOURCEID"));
    logger.log(Level.FINE,"Going to add workstation : {0}", dObject);
    DataObject addedDO = null;
    addedDO = ResourcesUtil.getInstance().add( dObject );
    if(!addedDO.isEmpty() && addedDO.containsTable("SystemInfo")){
      Long workstationId = (Long) addedDO.getFirstValue("SystemInfo","WORKSTATIONID");
      // Depreciation runs only when the caller asks for it and the added object holds a SystemInfo
      // row.
      if(isDepreciationConfigured){
	DepreciationUtil depUtil = new DepreciationUtil();
	depUtil.depreciationCalculation(workstationId);
      }
    }
    return addedDO;
  }
  
  private DataObject handleVMGuestRelationships(DataObject ciDO, String status)
          throws Exception{
    ciDO= handleVMGuestRelationships(ciDO, status, null);
    return ciDO;    
  }
  
  /**
   * Fills the open end of each pending CIRelationships row with the host CIID. When hostCIID is
   * null it comes from the first CI row, so ciDO then needs a CI row.
   */
  private DataObject handleVMGuestRelationships(DataObject ciDO, String status, Object hostCIID)
          throws Exception{
        Criteria deleteCriteria = null;
      logger.log( Level.FINE,"inputcido  : {0} " , ciDO);
      if(hostCIID == null){
         Row hostCIRow = ciDO.getFirstRow("CI");
         hostCIID = hostCIRow.get("CIID");
      }
        // Fill the empty end of each relationship with the host CIID
    Criteria ciRelationshipsCriteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), null, 0);
                    ciRelationshipsCriteria = ciRelationshipsCriteria.or(new Criteria(Column.getColumn("CIRelationships", "CIID2"), null, 0));
                  
                    Iterator ciRelRows = ciDO.getRows("CIRelationships", ciRelationshipsCriteria);
                    while (ciRelRows.hasNext()) {
                        Row ciRelRow = (Row) ciRelRows.next();
                        
                        Object CIID = ciRelRow.get("CIID");
                        // A row with no CIID gets the host there. Otherwise CIID2 was the empty
                        // end and gets the host.
                        if (CIID == null) {
                            ciRelRow.set("CIID", hostCIID);
                            ciDO.updateRow(ciRelRow);
                            // Each host-to-CIID2 pair is ORed into one delete criteria.
                            if (deleteCriteria == null) {
                                deleteCriteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), hostCIID, 0);
                                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), (Long) ciRelRow.get("CIID2"), 0));
                            } else {
                                Criteria tempCriteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), hostCIID, 0);
                                tempCriteria = tempCriteria.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), (Long) ciRelRow.get("CIID2"), 0));
                                deleteCriteria = deleteCriteria.or(tempCriteria);
                            }
                        } else {
                            ciRelRow.set("CIID2", hostCIID);
                            ciDO.updateRow(ciRelRow);
                        }
                    }
                        // Only for "Update": deletes from the store the rows linking the host to
                        // those CIID2s, plus the host's VMHOST_VMS_SCAN relationships.
                        if (status != null && status.equals("Update")) {
                                ciRelationshipsCriteria = new Criteria(Column.getColumn("CIRelationships", "CIID"), hostCIID, 0);
                                ciRelationshipsCriteria = ciRelationshipsCriteria.or(new Criteria(Column.getColumn("CIRelationships", "CIID2"), hostCIID, 0));
                                ciRelationshipsCriteria = ciRelationshipsCriteria.and(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "VMHOST_VMS_SCAN",0));
                                if (deleteCriteria == null) {
                                    deleteCriteria = ciRelationshipsCriteria;
                                } else {
                                    deleteCriteria = deleteCriteria.or(ciRelationshipsCriteria);
                                }
                            logger.log( Level.INFO,"deletecriteria : {0} " , deleteCriteria);
                            ResourcesUtil.getInstance().delete(deleteCriteria);
                             }


        return ciDO;
  }

  /**
   * True when no association row exists, when the first row's ASSTTORESOURCEID differs from
   * assetIdStr, or when both state ids are present and differ. assetIdStr must parse as a number.
   */
  public boolean hasOwnerChanged(Long resourceId, String assetIdStr, String resourceStateId) throws Exception
  {
      DataObject currentOwnerObject = DataAccessUtil.getInstance().get ("ResourceAssociation", new Criteria ( Column.getColumn ("ResourceAssociation", "RESOURCEID"),resourceId, 0));
      boolean hasAssociationChanged = false;
      if(currentOwnerObject != null && currentOwnerObject.containsTable("ResourceAssociation"))
      {
         if(currentOwnerObject != null && currentOwnerObject.containsTable("ResourceAssociation"))
         {
            Row resOwnerRow = currentOwnerObject.getFirstRow ("ResourceAssociation");
            Long oldAssetId = (Long)resOwnerRow.get("ASSTTORESOURCEID");
            if(!new Long(assetIdStr).equals (oldAssetId))
            {
                hasAssociationChanged = true;
            }
            else
            {
                DataObject resourceObject = DataAccessUtil.getInstance().get("Resources", new Criteria (Column.getColumn ("Resources", "RESOURCEID"),resourceId, 0));
                if(resourceObject != null && resourceObject.containsTable("Resources"))
                {
                    Row resourceRow = resourceObject.getFirstRow ("Resources");
                    Long oldStateId = (Long)resourceRow.get("RESOURCESTATEID");
                    // A missing state on either side counts as unchanged.
                    if(oldStateId != null && resourceStateId != null && !oldStateId.equals (new Long (resourceStateId)))
                    {
                        hasAssociationChanged = true;
                    }
                }
            }
         }
      }
      else
      {
        hasAssociationChanged = true;
      }
      return hasAssociationChanged;
  }

}
