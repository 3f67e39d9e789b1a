package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{
	private static Logger logger =  Logger.getLogger(POUtil.class.getName());

	/**
	 * This method adds the Module name and the resourceid of the corresponding resource & the action performed
	 * to the po History.
	 * @param woIds Long Array of the Workorderids mapped to the POID.
	 * @param operation String that specifies the operation that needs to be added in the POHistory.
	 */

	public void addWOEventToPOHistory(Long woIds[], String operation){
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
		query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds, 8));
		try {
			DataObject dataObj = DataAccessUtil.getInstance().get(query);
			if(dataObj.containsTable("WorkOrderToPurchaseOrder")){
				for(int i=0 ; i<woIds.length; i++ ){
								// A work order mapped to several purchase orders adds one history
								// event to each of them.
								Iterator itr = dataObj.getRows("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds[i], 0));
								while(itr.hasNext()){
									Row tempRow = (Row)itr.next();
									Long poId = (Long)tempRow.get("PURCHASEORDERID");
									PurchaseFactory poFactory  = new PurchaseFactory("PurchaseOrder");
									poFactory.addEventToPOHistory(poId,null,null,null,null,"WOID",Long.toString(woIds[i]),null,operation);
								}
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will move the attachments from the temporary directory to the respective PO folder.
	 * After moving the attachments to the respective folder it will save the attachment path in the SDeskAttachment rows.
	 * @param req HttpServletRequest.
	 * @param poDO DataObject holding the PurchaseOrder table data and the attachment table data.
	 * @param attachmentDirectoryName String The module name.
	 * @param userID Long The userId who has created this PO.
	 * @return boolean true's if successfully placed the attachments to the respective folder else false.
	 */
	private boolean moveAttachments(HttpServletRequest req ,DataObject poDO , String attachmentDirectoryName ,Long userID )
	{
		boolean attachmentsMoved=false;
		try
		{
			
			Iterator rows = poDO.getRows("SDeskAttachment");
			Row row = null ;
			Long attachId=null;
			File f1 = null;
			boolean row_found = false;
			String fileName = null ;
			Date dt = new Date(System.currentTimeMillis());
			// The US locale keeps month abbreviations in English whatever the server locale, so
			// folder names stay stable.
			SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
			String date = sd.format(dt);
			String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
			// Target path is ../fileAttachments/<portal
			// path><module>/<MMMyyyy>/<attachId>/<fileName>, giving each attachment its own id
			// folder.
			String appHome = ".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+attachmentDirectoryName+File.separator+date+File.separator;	
			// Uploads are read from a per-user temporary folder, so a null userID throws here and
			// the method returns false.
			String currentDir = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"Attachments"+File.separator+attachmentDirectoryName+File.separator+userID.toString()+File.separator;
			File f2;
			while(rows.hasNext())
			{
				row = (Row)rows.next();
				fileName = (String)row.get("ATTACHMENTNAME");
				attachId = (Long)row.get("ATTACHMENTID");
				f1 = new File(appHome+attachId);
				f1.mkdirs();
				f2= new File(currentDir+fileName);
				attachmentsMoved = f2.renameTo(new File(appHome+attachId+File.separator+fileName));
				if(attachmentsMoved)
				{
					ReplicationUtil.logFileCreation("attachment", appHome+attachId+File.separator+fileName);
				}
				row.set("ATTACHMENTPATH",appHome+attachId+File.separator+fileName);
				poDO.updateRow(row);
				row_found = true;
				if(attachmentsMoved)
				{
					// Password protection is applied only to files that were actually moved.
					AttachmentUtil.getInstance().makePasswordProtectedAttachment(appHome+attachId+File.separator+fileName,attachId);
				}
			}
			// With no attachment rows, nothing is written back to the database.
			if(row_found)
				ResourcesUtil.getInstance().update(poDO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE, " Exeption while trying to move the attachment to the desired location.");
		}
		return attachmentsMoved;
	}
	
	private void addAdditionalFields(PurchaseOrderForm crf, Row porow, DataObject dObj, double exchangeRate) throws Exception{
		Row add_fields = new Row("PurchaseOrder_Fields");
		add_fields.set("PURCHASEORDERID",porow.get("PURCHASEORDERID"));
				
		Class c = crf.getClass();
		Class[] param_types = null;
		Object[] param_values = null;
		String text;
		for(int i=1;i<=12;i++){
			// getDeclaredMethod only finds methods declared on the form's own runtime class, so if
			// the form is a subclass that inherits getText1..getText12 and the other getters, this
			// throws NoSuchMethodException and no row is added.
			text = (String)c.getDeclaredMethod("getText"+i,param_types).invoke(crf,param_values);
			// Blank text and the literal "-1" both leave UDF_CHAR unset.
			if(text!=null && !text.trim().equals("") && !text.trim().equals("-1")){
				add_fields.set("UDF_CHAR"+i,text);
			}
		}

		for(int i=1;i<=4;i++){
			text = (String)c.getDeclaredMethod("getLong"+i,param_types).invoke(crf,param_values);
			if(text!=null && !text.trim().equals("")){
				add_fields.set("UDF_LONG"+i,text);
			}
		}

	    for(int i=1;i<=4;i++){
			text = (String)c.getDeclaredMethod("getDate"+i,param_types).invoke(crf,param_values);
			if(text!=null && !text.trim().equals("")){
				// Dates must be in yyyy-MM-dd form and are stored as a long.
				add_fields.set("UDF_DATE"+i,new Long(DateTime.dateInLong(text,"yyyy-MM-dd")));
			}
		}

		for(int i=1;i<=4;i++){
			text = (String)c.getDeclaredMethod("getCost"+i,param_types).invoke(crf,param_values);
			if(text!=null && !text.trim().equals("")){
				// Cost is stored divided by the exchange rate, e.g. 150 at a rate of 1.5 is stored
				// as 100.0. A rate of zero gives Infinity rather than an exception, because this
				// is double division.
				add_fields.set("UDF_COST"+i,new Double(Double.parseDouble(text)/exchangeRate));
			}
		}	  
		// The row is only added to the given DataObject; writing it to the database is left to the
		// caller.
		dObj.addRow(add_fields);
	}
	
	
	public Long getComponentVendor(Long vendorID, Long item) throws Exception{
		Criteria c1 = new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorID,0); 
		Criteria c2 = new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),item,0);
		c1 = c1.and(c2);
		// Returns the COMPONENTVENDORID linking this vendor to this component.
		return (Long)DBUtilities.getInstance().getResultObject("ComponentVendor", c1, 
			"COMPONENTVENDORID");
	}
	
	private boolean getDefaultTaxShipping() throws Exception{
		// Unboxing throws if the stored TAXSHIPPING value is null. With no criteria, the value
		// comes from whichever PurchaseConfigValue row the lookup returns.
		return ((Boolean)DBUtilities.getInstance().getResultObject("PurchaseConfigValue", null, "TAXSHIPPING")).booleanValue();
	}

	public DataObject getPurchaseOrderDO(String[] po_id) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		Criteria criteria=null;
		// Several ids are matched as a list and a single id by equality. A null or empty array
		// sets no criteria, so every purchase order is fetched.
		if(po_id != null && po_id.length > 1){
			criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), po_id, 8);
		} else if(po_id != null && po_id.length == 1){
			criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), po_id[0],0);
		}
		if(criteria != null){
			sql.setCriteria(criteria);
		}
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj;
	}  
	
	/**
	 * Get details of who and when a PO was moved to rejected or cancelled
	 * <BR>
	 * @param poId Long id of the PO.
	 * @return HashMap cancellation details of the PO.
	 */
	public HashMap<String,String> getPODetails(Long poId){
		String doneBy="";
		String tempreason="";
		String date="";
		HashMap<String, String> toReturn = new HashMap<String, String>();
		try
		{
	
			String cancelledStatusId = getPOStatusId("Canceled").toString();
			String rejectedStatusId = getPOStatusId("Rejected").toString();
			DataObject dObj = getPOHistory(poId);
			// If any of the four tables is absent from the result, the defaults are returned.
			if(dObj.containsTable("POHistoryDiff") && dObj.containsTable("AaaUser") && dObj.containsTable("POHistory") && dObj.containsTable("PurchaseOrder"))
			{	
				Iterator poRow = dObj.getRows("POHistory", new Criteria(Column.getColumn("POHistory","PURCHASEORDERID"),(Long)poId,0));
				while(poRow.hasNext())
				{
	
							Row temp = (Row)poRow.next();
						Long historyId =(Long)temp.get("HISTORYID"); 
						Iterator itr = dObj.getRows("POHistoryDiff", new Criteria(Column.getColumn("POHistoryDiff","HISTORYID"),(Long)historyId,0));
	
						while(itr.hasNext()){
							Row hisInfo =(Row)itr.next();
							String currentVal = (String)hisInfo.get("CURRENT_VALUE");
							// Matching is done on the literal status names. If several entries
							// match, the last one visited overwrites the earlier ones.
							if(currentVal!=null && (currentVal.equals("Canceled") || currentVal.equals("Rejected"))){
								tempreason = (String)temp.get("COMMENTS");
								date = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)temp.get("OPERATIONTIME"),"N/A");
								// doneBy holds the owner id as text and is replaced by FIRST_NAME
								// only when a matching AaaUser row exists.
								doneBy = temp.get("OPERATIONOWNERID").toString(); 
								Iterator nameItr= dObj.getRows("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),doneBy,0));
								while(nameItr.hasNext()){
									Row userName  =(Row)nameItr.next();
									doneBy = (String)userName.get("FIRST_NAME");
								}	
							}
						}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();   
		}
		finally
		{
			// Because these puts are in finally, the map always holds all three keys, left as
			// empty strings when no cancel or reject entry is found or an exception occurs.
			toReturn.put("doneBy",doneBy);
			toReturn.put("operationalTime",date);
			toReturn.put("reason",tempreason);
		}
		return toReturn;
	}

	
	
	/////////getting the po history diff details  for the diffset/////////////
public DataObject getPOHistory(Long poID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		String[] column4 = {"PURCHASEORDERID"};
		Join join3 = new Join("PurchaseOrder", "POHistory", column4, column4, 1);		
		sq.addJoin(join3);
		
		String[] poitemColumn = {"PURCHASEORDERID"};
		Join poItemJoin = new Join("PurchaseOrder", "PurchaseOrderItem", poitemColumn, poitemColumn, 1);
		sq.addJoin(poItemJoin);
		String[] column1 = {"HISTORYID"};
			
		Join join1 = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
		sq.addJoin(join1);
		
		String[] column2 = {"OPERATIONOWNERID"};
		String[] column3 = {"USER_ID"};
		Join join2 = new Join("POHistory", "AaaUser", column2, column3, 1);
		sq.addJoin(join2);
		
		
		Criteria c = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),(Long)poID,0); 
		sq.setCriteria(c);
		sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sq.addSelectColumn(Column.getColumn("POHistory", "*"));
		sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		
		Column operationtime = new Column("POHistory", "OPERATIONTIME");
		// History rows are sorted by operation time, oldest first.
		sq.addSortColumn(new SortColumn(operationtime,true));
		
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj;
	}


}
