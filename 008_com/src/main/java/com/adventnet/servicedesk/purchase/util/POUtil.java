package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Purchase order helpers that read cost centers, GL codes, components and attachments, validate
 * approvals and update PO status.
 */
public class POUtil {

    private static Logger logger = Logger.getLogger(POUtil.class.getName());

    private static POUtil poutil = null;

    private static Hashtable poStatusMapping = new Hashtable();

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static POUtil getInstance() throws Exception {
        if (poutil == null) {
            poutil = new POUtil();
        }
        return poutil;
    }

	/**
	 * Returns the vendor's components keyed by component ID, in the order the query sorts them by
	 * component name, which the LinkedHashMap keeps. A null comp_id means every component of the
	 * vendor is returned.
	 */
	public HashMap getAllComponents(Long vendorID, String[] comp_id) throws Exception {
		HashMap data = new LinkedHashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentVendor"));
			String column[]={"COMPONENTID"};
			
			Join join1=new Join("ComponentVendor","ComponentDefinition",column,column,Join.INNER_JOIN);
			sq.addJoin(join1);
			Criteria criteria=new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorID,QueryConstants.EQUAL);
			if(comp_id!=null)
			{
				criteria =criteria.and(Column.getColumn("ComponentDefinition","COMPONENTID"),comp_id,QueryConstants.IN);
			}
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("ComponentVendor","COMPONENTVENDORID"));
		    sq.addSelectColumn(Column.getColumn("ComponentVendor","COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","VENDORID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","COMPONENTPRICE"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","WARRANTYPERIODYRS"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","WARRANTYPERIODMTHS"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","MAINTVENDORID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","SUPPORT"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","COMMENTS"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor","TAXRATE"));
            
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","MANUFACTURERNAME"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","PARTNO"));
			sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMMENTS"));
			sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"),true));
			sq.setRange(new Range(1,0));
			
			CVTableModel cvModel=AssetSelectQueryUtil.getInstance().getCVModel(sq);
			int rowCount=cvModel.getRowCount();
			for(int i=0;i<rowCount;i++)
			{
				HashMap row=(HashMap)cvModel.getRow(i);
				ItemList list = new ItemList();
				Iterator it = row.keySet().iterator();
				while(it.hasNext())
				{
					Column key=(Column)it.next();
					// Columns are matched by substring. "COMPONENTID" matches the column in both
					// tables, but the inner join makes their values equal, so either one can set
					// ID.
					if(key.getColumnName().indexOf("COMPONENTNAME") >= 0)
					{
					list.NAME = row.get(key).toString();
					}
					if(key.getColumnName().indexOf("COMPONENTPRICE") >= 0)
					{
						// A missing price or tax rate becomes "0", so callers always get a number
						// string.
						list.PRICE = row.get(key)==null?"0":row.get(key).toString();
					}
                                         if(key.getColumnName().indexOf("TAXRATE") >= 0)
					{
						list.taxrate = row.get(key)==null?"0":row.get(key).toString();
					}
					if(key.getColumnName().indexOf("COMPONENTID") >= 0)
					{
					   list.ID = row.get(key).toString();
					}
                    if(key.getColumnName().indexOf("PARTNO") >= 0)
					{
					   list.partno = (String) row.get(key);
					   // A part number stored as the text "null" is treated the same as a missing
					   // one.
					   if(list.partno == null || "null".equals(list.partno))
					   {
							list.partno = "";
					   }
					}
				}
				// Entries are keyed by component ID, so a later row with the same ID replaces the
				// earlier entry.
				data.put(list.ID, list);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		return data;
	}

	/**
	 * A null ccid returns every cost center. Each value is "CODE,NAME", for example code CC1 and
	 * name Sales give "CC1,Sales". Errors are only printed, so a failed query returns an empty or
	 * partial map instead of throwing.
	 */
	public HashMap getCostCenter(String ccid) throws Exception
    {
        HashMap hash = new LinkedHashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
            if(ccid != null)
            {
                Criteria cri = new Criteria(Column.getColumn("PurchaseCostCenter","CCID"), ccid, QueryConstants.EQUAL);
                sq.setCriteria(cri);
            }
            sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if (dObj.containsTable("PurchaseCostCenter"))
            {
                java.util.Iterator rows = dObj.getRows("PurchaseCostCenter");
                while(rows.hasNext())
                {
                    Row row = (Row)rows.next();
                    hash.put(row.get("CCID").toString(), row.get("CODE").toString()+","+ row.get("NAME").toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }
	
	/**
	 * With restricted access, only cost centers linked through a department to one of the user's
	 * sites are kept. The SITEID filter also drops cost centers that have no department row, even
	 * though the joins are left joins. Errors are printed and a partial map is returned.
	 */
	public HashMap getPRCostCenter() throws Exception {
		HashMap hash = new LinkedHashMap();
		try {
			Map userSites = null;
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
				Join join1 = new Join("PurchaseCostCenter","PurchaseCCDepartment",new String[]{"CCID"},new String[]{"CCID"}, Join.LEFT_JOIN);
				Join join2 = new Join("PurchaseCCDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"}, Join.LEFT_JOIN);
				sq.addJoin(join1);
				sq.addJoin(join2);
				Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), userSites.keySet().toArray(), QueryConstants.IN);
				sq.setCriteria(cri);
			}
			sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("PurchaseCostCenter")) {
				java.util.Iterator rows = dObj.getRows("PurchaseCostCenter");
				while(rows.hasNext()) {
					Row row = (Row)rows.next();
					// Keyed by CCID, so a cost center reached through several departments appears
					// only once.
					hash.put(row.get("CCID").toString(), row.get("CODE").toString()+","+ row.get("NAME").toString());
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return hash;
	}
	
    
    /**
     * A null glid returns every GL code, mapped from GLCODEID to GLCODE. Errors are only printed,
     * as in getCostCenter.
     */
    public HashMap getGLCode(String glid) throws Exception
    {
        HashMap hash = new LinkedHashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseGLCodes"));
            if(glid != null)
            {
                Criteria cri = new Criteria(Column.getColumn("PurchaseGLCodes","GLCODEID"), glid, QueryConstants.EQUAL);
                sq.setCriteria(cri);
            }
            sq.addSelectColumn(Column.getColumn("PurchaseGLCodes", "*"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if (dObj.containsTable("PurchaseGLCodes"))
            {
                java.util.Iterator rows = dObj.getRows("PurchaseGLCodes");
                while(rows.hasNext())
                {
                    Row row = (Row)rows.next();
                    hash.put(row.get("GLCODEID").toString(), row.get("GLCODE").toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Publishes six parallel arrays on the request. The same index in each array describes the
     * same attachment. A null purchaseOrderId loads the attachments of every purchase order.
     */
    public void setAttachmentDetails(HttpServletRequest req, String purchaseOrderId) throws Exception{
                    try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderAttachment"));
			String[] column1= {"ATTACHMENTID"};
			String[] column2= {"ATTACHMENTID"};
			Join join1=new Join("PurchaseOrderAttachment","SDeskAttachment",column1,column2, Join.LEFT_JOIN);						
			sq.addJoin(join1);
			sq.addSelectColumn(Column.getColumn("PurchaseOrderAttachment", "*"));	
			sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));	
                        if(purchaseOrderId!=null){
                            Criteria cri = new Criteria(Column.getColumn("PurchaseOrderAttachment","POID"), purchaseOrderId, QueryConstants.EQUAL);
                            sq.setCriteria(cri);
                        }
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
                        List<String> t_title = new ArrayList<String>();
                        List<String> t_attID = new ArrayList<String>();
			List<String> t_att = new ArrayList<String>();
			List<String> t_attPath = new ArrayList<String>();
                        List<String> t_attSize = new ArrayList<String>();
                        List<String> t_attKey = new ArrayList<String>();
                        Row att;
			if (dObj.containsTable("PurchaseOrderAttachment")) {
				java.util.Iterator rows = dObj.getRows("PurchaseOrderAttachment");
				while(rows.hasNext()) {
					Row row = (Row)rows.next();
                        // The matching SDeskAttachment row is looked up in the DataObject already
                        // fetched, so no extra query runs per attachment.
                        Criteria c = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), row.get("ATTACHMENTID"), QueryConstants.EQUAL);
                        att = dObj.getRow("SDeskAttachment", c);
                // Links without an SDeskAttachment row are skipped in all six lists together,
                // which keeps the arrays the same length.
                if(att != null){	
                                            t_att.add((String) att.get("ATTACHMENTNAME"));
                                            t_attPath.add((String) att.get("ATTACHMENTPATH"));
                                            t_attSize.add(att.get("ATTACHMENTSIZE").toString());
                                            t_attKey.add(att.get("ATTACHMENTKEY").toString());
                                            t_attID.add(att.get("ATTACHMENTID").toString());
                                            t_title.add((String) att.get("DESCRIPTION"));
                                          }   
				}
			}
			// The attributes are set even when there are no attachments, as empty arrays.
			req.setAttribute("att_desc", t_title.toArray(new String[t_title.size()]));
			req.setAttribute("attach", t_att.toArray(new String[t_att.size()]));
			req.setAttribute("attPath", t_attPath.toArray(new String[t_attPath.size()]));
			req.setAttribute("attSize", t_attSize.toArray(new String[t_attSize.size()]));
			req.setAttribute("attKey", t_attKey.toArray(new String[t_attKey.size()]));
			req.setAttribute("attachID", t_attID.toArray(new String[t_attID.size()]));
		}
		catch(Exception e) {
			e.printStackTrace();
                throw e;
		}
                    }
                    
	/**
	 * For a PO, returns true at once if the user is a direct approver of the level. Otherwise
	 * returns true only if a detail row records this approver with an on-behalf approver set.
	 */
	public boolean isConfiguredAsBackupApprover(Long purchaseId, Long approvalLevelId, Long approverId, boolean isPO) throws Exception {
		DataObject dob = null;
		try {
			String levelInfoTable = "PRLevelInfo";
			String levelInfoColumn = "LEVELINFOID";
			String criteriaColumn = "REQUESTID";
			if (isPO) {
				// check if the user is a direct approver of this level
				SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
				String levelInfoId[] = { "LevelID" };
				String levelId[] = { "id" };
				String level[] = { "approval_level_id" };
				Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, Join.INNER_JOIN);
				slqId.addJoin(levelInfo);
				Join join1 = new Join("Purchase_ApprovalLevel", "ApprovalDetails", levelInfoId, level, Join.INNER_JOIN);
				slqId.addJoin(join1);
				slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
				Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), purchaseId,
						QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevelId,
						QueryConstants.EQUAL));
				cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId,
						QueryConstants.EQUAL));
				// Only rows with no on-behalf approver count as a direct approval assignment.
				cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), null,
						QueryConstants.EQUAL));
				slqId.setCriteria(cri);

				DataObject apprDO = DataAccessUtil.getInstance().get(slqId);
				if (apprDO.containsTable("ApprovalDetails")) {

					// is approver ==> return true
					return true;
				}

			}
			String levelInfoId[] = { levelInfoColumn };
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseApprovalDetails"));
			Join join = new Join("PurchaseApprovalDetails", levelInfoTable, levelInfoId, levelInfoId, Join.LEFT_JOIN);
			sql.addJoin(join);
			Join levelInfo = new Join(levelInfoTable, "LevelInfo", levelInfoId, levelInfoId, Join.LEFT_JOIN);
			sql.addJoin(levelInfo);
			Criteria criteria = new Criteria(Column.getColumn(levelInfoTable, criteriaColumn), purchaseId,
					QueryConstants.EQUAL);
			criteria = criteria
					.and(new Criteria(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevelId,
							QueryConstants.EQUAL));
			criteria = criteria
					.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), approverId,
							QueryConstants.EQUAL));
			// Only rows where OBO_APPROVERID is set count as a backup assignment.
			criteria = criteria.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "OBO_APPROVERID"), null,
					QueryConstants.NOT_EQUAL));
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn(levelInfoTable, levelInfoColumn));
			sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
			dob = DataAccessUtil.getInstance().get(sql);

			if (!dob.containsTable("PurchaseApprovalDetails")) {

				return false;
			}

			return true;
		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}

	}
    
        /**
         * An empty map means the approval may proceed. Otherwise "errorcode" holds the first
         * failed check, and for status errors "status" holds the status found. The checks run in a
         * fixed order: permission, canApprovePO, PO status, level membership, level and approver
         * status, then cost limit.
         */
        public HashMap<String, Object> validatePOApproval(Long approvalLevelId,Long poId,Long approverId,Long oboApprover) throws Exception{
            
            String status = "status";
            String errorcode = "errorcode";
            HashMap<String, Object> validationResult = new HashMap<String, Object>();
            
            //1. Validate if logged in user is PO approver and for this level or not
            if(!isPOApprover(approverId) && !isConfiguredAsBackupApprover(poId, approvalLevelId, approverId, true)){
                validationResult.put(errorcode, 60002);
            }
            else if(!canApprovePO(poId.toString(), approverId)){
                validationResult.put(errorcode, 60007);
            } else {
                DataObject poDO = getPODataObject(poId);
                String poStatusName = getStatusName((Long) poDO.getFirstValue("PurchaseOrder", "STATUSID"));

                //2. Validate PO status
                if("Approved".equals(poStatusName) || "Rejected".equals(poStatusName) || "Ordered".equals(poStatusName) || "Partially Received".equals(poStatusName) || "Items Received".equals(poStatusName) || "Payment Done".equals(poStatusName) || "Invoice Received".equals(poStatusName) || "Canceled".equals(poStatusName) || "Closed".equals(poStatusName)){
                    validationResult.put("associatedentity", "Purchase Order");
                    validationResult.put(errorcode, 60005);
                    validationResult.put(status, poStatusName);
                }
                else if("Pending Approval".equals(poStatusName)){

                    //3. check if this approver is one of the approvers of this level
                    ArrayList allLevelApprovers = getApproverIdsOfLevel(poId, approvalLevelId);

                    if(!allLevelApprovers.contains(approverId)){
                        validationResult.put(errorcode, 60002);
                    }
                    else{
                        //4. Validate approving PO level status
                        String levelStatus = getNewPOApprovalStatusName(getLevelStatusId(poId, approvalLevelId));
                        String approverStatus = getNewPOApprovalStatusName(getApproverStatus(poId, approvalLevelId, approverId, oboApprover));
                        // The level status is checked before the approver's own status, so an
                        // approved level reports 60004 even if this approver also approved.
                        if("Approved".equals(levelStatus)){
                            validationResult.put(errorcode, 60004);
                            validationResult.put(status, levelStatus);
                        }
                        else if("Approved".equals(approverStatus)){
                            validationResult.put(errorcode, 60003);
                            // This reports the level status, not the approver's status.
                            validationResult.put(status, levelStatus);
                        }
                        else if("Pending Approval".equals(levelStatus)) {
                            //5. If all checks passes Validate PO total price w.r.t approver's cost limit
                            Double totalValue = (Double) poDO.getFirstValue("PurchaseOrder", "TOTALPRICE");
                            // When acting on behalf of someone, that person's cost limit applies.
                            // -1 means no limit.
                            Double costLimit = getApproverCostLimit(oboApprover == null ? approverId : oboApprover);
                            // The limit must be strictly greater than the total. A limit of 500.0
                            // with a total of 500.0 fails with 60006, while a total of 499.99
                            // passes.
                            if (costLimit != -1D && costLimit <= totalValue) {
                                validationResult.put(errorcode, 60006);
                            }
                        } else {
                            //none of above --- error case
                            validationResult.put(errorcode, 60000);
                        }
                    }
                } 
                else if("Open".equals(poStatusName)){
                    validationResult.put("errorcode", 60000);
                }
            }
            // Every failed validation is logged at SEVERE.
            if(validationResult.size() > 0){
                logger.log(Level.SEVERE, "POUtil :: validatePOApproval ==> validationResult : "+validationResult);
            }

            return validationResult;
        }
        
        /**
         * Only a "reject" operation requires an attribute, "comments". Any other operation
         * requires none.
         */
        public List<String> getMandatoryAttrsForPOApproval(SDPAPIForm apiForm){
            List<String> attributes = new ArrayList<>();
            String operation = apiForm.getSophisticatedOperation();
            if("reject".equals(operation)){
                attributes.add("comments");
            }
            return attributes;
        }
	
	public void updatePOStatus(String purchaseOrderStatus,HttpServletRequest req,Long userID,boolean isNotifyEnabled) throws Exception {
		
		String poID = req.getParameter("poID");
		String reasonForStatusChange = req.getParameter("description");
		String notifyto = req.getParameter("mail_ids");
		String mailSubject = req.getParameter("subject");
		String protocol = req.getScheme();
                // poID comes straight from the request. Long.valueOf throws NumberFormatException
                // if it is missing or not numeric. The approval level is always 1 here.
                updatePOStatus(Long.valueOf(poID),  purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, 1L);
	}
        
        public void updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, boolean isNotifyEnabled, Long approvalLevel, Long approvalId) throws Exception {
            String reasonForStatusChange = req.getParameter("description");
            String notifyto = req.getParameter("mail_ids");
	    // Request parameters take priority. A request attribute is used only when the parameter is
	    // absent.
	    if(notifyto==null){
			notifyto = (String)req.getAttribute("mail_ids");
	    }
            String mailSubject = req.getParameter("subject");
			if(mailSubject==null){
			mailSubject = (String)req.getAttribute("subject");
			}
			if(reasonForStatusChange==null){
				reasonForStatusChange=(String)req.getAttribute("description");
			}
            String protocol = req.getScheme();
            // The values are expected to be URL-encoded. "+" decodes to a space and "%2C" to a
            // comma, and a malformed "%" sequence throws IllegalArgumentException.
            reasonForStatusChange = URLDecoder.decode(reasonForStatusChange, "UTF-8");
            notifyto = URLDecoder.decode(notifyto, "UTF-8");
            mailSubject = URLDecoder.decode(mailSubject, "UTF-8");
            updatePOStatus(poID,  purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel);
        }
	
	public void sendTOApprove(Long poID,String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel, String module) throws Exception {
		// Delegates to the fuller overload, passing null as its last argument.
		sendTOApprove(poID,purchaseOrderStatus,req,userID,reasonForStatusChange,notifyto,mailSubject,protocol,isNotifyEnabled,approvalLevel,module,null);
	}
	}
