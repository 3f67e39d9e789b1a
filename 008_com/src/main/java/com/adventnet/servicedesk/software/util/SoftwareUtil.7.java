package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Software-level helpers that keep a software entry's CI type and its per-installation CIs in
 * step.
 */
public class SoftwareUtil extends Repository
{

    /**
     * Moves every CI of one software entry to ciTypeID. A null ciTypeID instead unlinks and
     * deletes those CIs. Any failure is printed and rethrown.
     */
    public void updateSwCIType(Long swID, Long ciTypeID)throws Exception
    {
        try
        {
            SelectQuery sql = new SelectQueryImpl(new Table("SoftwareList"));
            String[] swInfoId={"SOFTWAREID"};
            Join j1 = new Join("SoftwareList","SoftwareInfo",swInfoId,swInfoId,1);
            sql.addJoin(j1);
            String[] wsId = {"WORKSTATIONID"};
            String[] resId ={"RESOURCEID"};
            Join j2 = new Join("SoftwareInfo","Resources",wsId,resId,1);
            sql.addJoin(j2);
            String[] ciId={"CIID"};
            Join j3 = new Join("SoftwareInfo","CI",ciId,ciId,1);
            sql.addJoin(j3);
            sql.addSelectColumn(new Column("SoftwareList","SOFTWAREID"));
            sql.addSelectColumn(new Column("SoftwareList","SOFTWARETYPEID"));
            sql.addSelectColumn(new Column("SoftwareList","CITYPEID"));
            sql.addSelectColumn(new Column("SoftwareList","SOFTWARENAME"));
            sql.addSelectColumn(new Column("CI","CIID"));
            sql.addSelectColumn(new Column("CI","CITYPEID"));
            sql.addSelectColumn(new Column("SoftwareInfo","SOFTWAREINFOID"));
            sql.addSelectColumn(new Column("SoftwareInfo","WORKSTATIONID"));
            sql.addSelectColumn(new Column("SoftwareInfo","CIID"));
            sql.addSelectColumn(new Column("Resources","RESOURCEID"));
            sql.addSelectColumn(new Column("Resources","RESOURCENAME"));
            sql.addSelectColumn(new Column("Resources","CIID"));
            // One software ID, so SoftwareList yields at most one row; SoftwareInfo, Resources and
            // CI hold one row per installation.
            Criteria cr = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swID,0);
            sql.setCriteria(cr);
            
            DataObject swDaob = DataAccessUtil.getInstance().get(sql);
            String swName=null;
            Long swTypeID=null;
            Long childCiTypeId=null;
            Long mangedTypeId=null;
            boolean isUpdateype=true;
            // If the software is not found, childCiTypeId stays null, so the parent-table sync and
            // the history step below are skipped.
            if(swDaob.containsTable("SoftwareList"))
            {
            	Row swListRow=swDaob.getFirstRow("SoftwareList");
            	swTypeID = (Long)swListRow.get("SOFTWARETYPEID");
            	swName=(String)swListRow.get("SOFTWARENAME");
            	// This old type must be read before CITYPEID is overwritten below; the table sync
            	// and the history entry both depend on it.
            	childCiTypeId=(Long) swListRow.get("CITYPEID");
            	mangedTypeId=new SoftwareRepository().getSoftwareTypeId("Managed");
//              Update the CITYPEID
            	swListRow.set("CITYPEID", ciTypeID);
            	swDaob.updateRow(swListRow);
            }
            if(ciTypeID != null){
            ArrayList ciIds=new ArrayList();
            if(swDaob.containsTable("CI")){
            	 Iterator ciRows=swDaob.getRows("CI");
                 while(ciRows.hasNext()){
                 	Row ciRow=(Row) ciRows.next();
                 	ciRow.set("CITYPEID", ciTypeID);
                 	swDaob.updateRow(ciRow);
                 	ciIds.add(ciRow.get("CIID"));
                 }
                // add rows for the new type's parent tables and drop those of the old type only
                  if (ciTypeID != null && childCiTypeId != null && ciIds.size() > 0) {
                   Vector parentCITypeIds=CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
                   Vector childCiTypeIds=CMDBUtil.getInstance().getParentCITypeIds(childCiTypeId, null);
                   int size=parentCITypeIds.size();
                   for(int i=size-1;i>=0;i--) {
                	   Object parent= parentCITypeIds.get(i);
                	   if(!childCiTypeIds.contains(parent))
                	   {
                		   String tableName=CMDBUtil.getInstance().getCITypeTableName(new Long(parent.toString()));
                	   for (Object tmpciId : ciIds) {
                     	 Row ciRow=new Row(tableName);
                     	 ciRow.set("CIID", tmpciId);
                     	 swDaob.addRow(ciRow);
                       }
                	   }
                   }
                   for (Object child : childCiTypeIds)
                   {
                		   if(!parentCITypeIds.contains(child))
                		   {
                			   String tablename = CMDBUtil.getInstance().getCITypeTableName(new Long( child.toString()));
                			   // Every software CI always carries BaseElement and
                			   // SoftwareInstallation rows, so these are never deleted even if the
                			   // old chain lists them.
                			   if(!tablename.equals("SoftwareInstallation") && !tablename.equals("BaseElement"))
                			   ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(tablename, "CIID"), ciIds.toArray(), 8));
                		   }
                   }
                  
                   
                }
            }else{
            	Iterator ciRows=swDaob.getRows("SoftwareInfo");
                while(ciRows.hasNext()){
                	Row row=(Row) ciRows.next();
                    if(ciTypeID!=null)
                    {
                    	Long workstationId=(Long)row.get("WORKSTATIONID");
                    	Criteria resourceCriteria=new Criteria(Column.getColumn("Resources","RESOURCEID"),workstationId,0);
                    	Row resourceRow=swDaob.getRow("Resources",resourceCriteria);
                    	Long wsCIID=(Long)resourceRow.get("CIID");
                    	String resourceName=(String)resourceRow.get("RESOURCENAME");
                    	Long resourceId=(Long)resourceRow.get("RESOURCEID");
                    	Long wsCITypeId=CMDBUtil.getInstance().getCITypeId(wsCIID);
                    	DataObject swCITypeDO = null;
						
						swCITypeDO =  DataAccessUtil.getInstance().constructDataObject();
                        Row ciRow = new Row("CI");
                        // Names read like "swName (resourceName)", e.g. "Editor (PC-01)".
                        ciRow.set("CINAME", swName+" ("+resourceName+")");
                        ciRow.set("CITYPEID", ciTypeID);
                        swCITypeDO.addRow(ciRow);

                        // All rows built for this CI take the CIID read from the new CI row, which
                        // ties them to that CI before the merge.
                        Row swbaseRow = new Row("BaseElement");
                        swbaseRow.set("CIID", ciRow.get("CIID"));
                        swCITypeDO.addRow(swbaseRow);

                        Row swInstallationRow = new Row("SoftwareInstallation");
                        swInstallationRow.set("CIID", ciRow.get("CIID"));
                        swCITypeDO.addRow(swInstallationRow);
                        
                        Vector parentCITypeIds=CMDBUtil.getInstance().getParentCITypeIds(ciTypeID, null);
             			DataObject ciTypeDO=CMDBUtil.getInstance().getAllCITypes();
             			Criteria ciTypeCriteria=new Criteria(Column.getColumn("CIType", "TYPEID"), parentCITypeIds.toArray(), 8);
             			Iterator ciTypeRows=ciTypeDO.getRows("CIType", ciTypeCriteria);
             			while(ciTypeRows.hasNext()){
             				Row ciTypeRow=(Row)ciTypeRows.next();
             				String tablename=(String)ciTypeRow.get("TABLENAME");
             				// Skipped because both rows were already added just above, and adding
             				// them again would duplicate them.
             				if(!tablename.equals("SoftwareInstallation") && !tablename.equals("BaseElement")) {
             					Row row1=new Row(tablename);
             					row1.set("CIID", ciRow.get("CIID"));
             					swCITypeDO.addRow(row1);
             				}
             			}
                        // The returned object replaces swCITypeDO, so the relationship rows added
                        // here are part of the merge.
                        swCITypeDO=CMDBUtil.getInstance().addSWRelationshipDetails(swCITypeDO,resourceId,wsCIID,wsCITypeId);
                        swDaob.merge(swCITypeDO);
                        // Links the installation to its new CI.
                        row.set("CIID",ciRow.get("CIID"));
                        swDaob.updateRow(row);
                    }
                    else
                    {
                    	row.set("CIID",null);
                    	swDaob.updateRow(row);
                    }
                }
            }
            // One write covers the SoftwareList type, the retyped or new CIs and the added
            // parent-table rows. Deletes from dropped tables were issued earlier.
            ResourcesUtil.getInstance().update(swDaob); 
        }
            else {
            	List deletableCIRows= new ArrayList();
            	 if(swDaob.containsTable("SoftwareInfo")){
            		 Iterator ciRows=swDaob.getRows("SoftwareInfo");
                     while(ciRows.hasNext()){
                     	Row ciRow=(Row) ciRows.next();
                     	// Clears the links in memory; they are saved by the update at the end of
                     	// this branch.
                     	ciRow.set("CIID", null);
                     	swDaob.updateRow(ciRow);
                     }
                     if(swDaob.containsTable("CI")){
                    	// adding in list
                    	 int count=0;
                    	 ciRows=swDaob.getRows("CI");
                         while(ciRows.hasNext()){
                         	Row ciRow=(Row) ciRows.next();
                         	deletableCIRows.add(ciRow.get("CIID"));
                         	count=count+1;
                         }
                         
                         int startIndex=0;
                         int totalRecords=deletableCIRows.size();
                         // Works in batches of 100 IDs; startIndex advances with k, so 250 IDs
                         // give batches 0-99, 100-199 and 200-249.
                         for(int k=startIndex; k<totalRecords; k+=100)
                         {
                         	ArrayList tmp=new ArrayList(100);
                         	for(int l=k; l<startIndex+100 && l<totalRecords; l++)
                         	{
                         		tmp.add(deletableCIRows.get(l));
                         	}
                         	// Clears the SoftwareInfo references to a batch before deleting its CI
                         	// rows, so no SoftwareInfo row still points at a deleted CI.
                         	UpdateQuery uquery=new UpdateQueryImpl("SoftwareInfo");
                         	Criteria c=new Criteria(Column.getColumn("SoftwareInfo","CIID"),tmp.toArray(),8);
                         	uquery.setCriteria(c);
                         	uquery.setUpdateColumn("CIID", null);
                         	ResourcesUtil.getInstance().update(uquery);
                         	if(tmp.size()>0) {
                         	ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"),tmp.toArray(),8));
                         	}
                         	startIndex=startIndex+100;
                         }
                     }
            	 }
                ResourcesUtil.getInstance().update(swDaob); 
            }
          // record the CI type change in each CI's history
            if (ciTypeID != null && childCiTypeId!=null && !childCiTypeId.equals(ciTypeID)) {
                if (swDaob.containsTable("CI")) {
                    Iterator ciRow = swDaob.getRows("CI");
                    while (ciRow.hasNext()) {
                        Row row = (Row) ciRow.next();
                        Long cIId = (Long) row.get("CIID");
                        ArrayList array=new ArrayList();
                        array.add(CMDBUtil.getInstance().getCITypeName(ciTypeID));
                        array.add(CMDBUtil.getInstance().getCITypeName(childCiTypeId));
                        CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, cIId, "CI", 2, null, array, null);
                    }

                }
            }
           
        }
        catch(Exception e){
        	e.printStackTrace();
            throw e;
        }
        
    }
    /**
     * Sets the software's type to the "Managed" type, writing only when it differs.
     */
    private void updateSoftwareTypetoManaged(Long swID) throws Exception{
    	
    	SelectQueryImpl sqImpl= new SelectQueryImpl(Table.getTable("SoftwareList"));
    	 sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));
         
    	 sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
         
         String swTypeId[] = new String[] { "SOFTWARETYPEID" }; 
    	 String baseId[] = new String[] { "SOFTWARETYPEID" };
         Join join = new Join("SoftwareList", "SoftwareType", baseId, swTypeId, 2);
         sqImpl.addJoin(join);
         Criteria cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),swID,0);
    	 sqImpl.setCriteria(cri);
         DataObject swDobj=DataAccessUtil.getInstance().get(sqImpl);
         if(swDobj.containsTable("SoftwareList"))
         {
        	Row row=swDobj.getFirstRow("SoftwareList");
        	
         	
         	Long softTypeId=(Long)row.get("SOFTWARETYPEID");
         	// The comparison uses longValue so that two distinct Long objects with equal values
         	// count as equal.
         	if(softTypeId.longValue()!=new SoftwareRepository().getSoftwareTypeId("Managed").longValue())
         	{
         		row.set("SOFTWARETYPEID", new SoftwareRepository().getSoftwareTypeId("Managed"));
         		// update the changes
         		swDobj.updateRow(row);
        
         		ResourcesUtil.getInstance().update(swDobj);
         	
         	}
         }
    
    	
    }
}
