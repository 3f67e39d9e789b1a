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
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.Locale;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;
import cb.jdynamite.JDynamiTe;
import com.adventnet.servicedesk.notification.util.Base64FileEncoder;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.text.NumberFormat;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import java.util.Properties;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import java.util.regex.Matcher;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import java.util.Collection;
import java.util.TreeMap;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.util.Organization;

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
	

    public void sendTOApprove(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,String module, Long approverId) throws Exception {
    	
    	if(req == null) {
    		Locale locale = ResourcesUtil.getInstance().getLocale(approverId);
    		new SDResourceBundle(locale);
    	} else {
    		new SDResourceBundle(req);
    	}
        reasonForStatusChange = reasonForStatusChange.replace("%", "&#37;");
        reasonForStatusChange = URLDecoder.decode(reasonForStatusChange, "UTF-8");
        Long modificationDate = new Long(System.currentTimeMillis());
        Long approvalId = null;
        Long levelId = getLevelId(poID, approvalLevel);
        if("sendApprovalNotification".equals(module) && !isNotifyEnabled && levelId != null) {
        	JSONObject inputJson = new JSONObject();
        	inputJson.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
        	inputJson.put("action_taken_on", System.currentTimeMillis());
        	
        	String url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId;
        	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
        	JSONObject levelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, EntityOperation.GET, null, navInfo, true, null);
        	JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
            for (int i = 0; i < approvalJSONArray.length(); i++) {
                JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
                approvalId = approvalJSON.getLong("id");
                
                url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId;
                SDPAPIUtil.invokeUpdateAPI("approval", approvalId, url, inputJson, userID, true, true, false, false, null, false);
            }
            
            url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId;
            SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, inputJson, userID, true, true, false, false, null, false);
        	JSONObject newPOBean = new JSONObject();
    		EntityBeanObject status=SDPAPIUtil.getEntityBeanObject("purchase_status",PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
			newPOBean.put("status", status);
            SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, newPOBean, userID, true, true, false, true, null, false);
        }
           
        if(isNotifyEnabled && notifyto != null) {
            String apiurl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+"send_notification";
            String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification", getPurchaseOrderDetails(poID));
            
            JSONObject approvalJson = new JSONObject();
            JSONObject notification = new JSONObject();
            mailSubject = notificationContent[0];
            String description = notificationContent[1];
            if(reasonForStatusChange != null && reasonForStatusChange.length() > 0) {
                description = description.replaceAll("\\$Comment", reasonForStatusChange.replace("$", "&#36;"));
            } else {
                description = description.replaceAll("\\$Comment", "");
            }
            notification.put("title", mailSubject);
            notification.put("description", description);
            approvalJson.put("approval", new JSONObject().put("notification", notification));
            
            APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation("approval", null, apiurl, EntityOperation.UPDATE, approvalJson, userID, "send_notification", null, true, true, true, true, null);
            JSONObject approvalResult = apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
            if(!approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() || !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {
            	throw new Exception("Sending approval mail notification failed");
            }
        }
    }

    public String isPOPartiallyReceived(Long poID) throws Exception{
    	String partiallyReceived = "false";
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"), poID,0);
		sql.setCriteria(c);
		String[] column11 = { "PURCHASEORDERITEMID" };
		Join join1 = new Join("PurchaseOrderItem","PurchaseLot", column11,column11, 1);
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
		DataObject poitemDO = DataAccessUtil.getInstance().get(sql);
		if (poitemDO.containsTable("PurchaseOrderItem")) {
			Iterator iterate = poitemDO.getRows("PurchaseOrderItem");
			while (iterate.hasNext()) {
				Row lRow = (Row) iterate.next();
				Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), lRow.get("PURCHASEORDERITEMID"),0));
				if(purLot != null) {
					partiallyReceived="true";
				}
			}
		}
	return partiallyReceived;
    }

    public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel) throws Exception {
    	return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled,approvalLevel, null, null);
    }

    public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel, Long approvalId) throws Exception {
        return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel,approvalId,null);
    }

    public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel, Long approvalId, String mode) throws Exception {
        new SDResourceBundle(req);
        Long modificationDate = new Long(System.currentTimeMillis());
        PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
        String operation="U";
        if("Approved".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus)) {
            if(approvalId == null || approvalId == 0) {
                approvalId = getApprovalIdForHeader(poID, approvalLevel, userID);
            }
            Long levelId = getLevelId(poID, approvalLevel);
            JSONObject inputJson = new JSONObject();
            JSONObject approval = new JSONObject();
            approval.put("comments", reasonForStatusChange);
            inputJson.put("approval", approval);
            HashMap transientObj = new HashMap();
            transientObj.put("isNotifyEnabled", isNotifyEnabled);
            if(isNotifyEnabled) {
                transientObj.put("mailSubject", mailSubject);
            }
            if("Approved".equals(purchaseOrderStatus)) {
                String url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"approve";
                SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputJson, userID, "approve", null, false, false, false, false, transientObj);
                if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                	Long l=approvalLevel;
                	approvalLevel+=1;
                	sendTOApprove(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol,isNotifyEnabled,approvalLevel,"sendApprovalNotification");
                }
            } else if("Rejected".equals(purchaseOrderStatus)) {
                String url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"reject";
                SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputJson, userID, "reject", null, false, false, false, false, transientObj);
            }
        } else {
        if("Closed".equals(purchaseOrderStatus)) {
    		Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(poID);
    		Long[] requestIDs = getRequestIds(requestDetails);
    		if(requestIDs != null) {
    			for (int i = 0; i < requestIDs.length; i++) {
    				Long requestId = requestIDs[i];
    				PurchaseApprovalForm formObj = new PurchaseApprovalForm();
    				formObj.setRequestId(requestId);
    				formObj.setMailIds(new PurchaseRepository().getPRRequesterMailID(requestId));
    				formObj.setEnableMailNotify(true);
    				purchaseFactory.updatePRStatus(formObj, "Closed");
    			}
    		}
        }
        }
        DataObject poDO = getPODataObject(poID);
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        Long statusId = (Long) poRow.get("STATUSID");
        Long vendorId = (Long) poRow.get("VENDORID");
        String statusName = getStatusName(statusId);      
            
        Vector pohistory = new Vector(1);
        
        if(!ServiceDeskUtil.getInstance().isAssetBuild()&& "ZIA".equals(mode)) {
        	operation="zia";
        }
  	
        if(!purchaseOrderStatus.equals("Approved") && !purchaseOrderStatus.equals("Rejected")) {

           	purchaseFactory.addToHistoryIfApplicable(pohistory, null, null, "STATUSID", purchaseOrderStatus, statusName, operation);

        	notifyPOAction(req, purchaseOrderStatus, poID, mailSubject, reasonForStatusChange, userID, notifyto, poDO, isNotifyEnabled, pohistory);
        }
        if (!purchaseOrderStatus.equals(statusName)) {
            Long statID = null;
            if (!purchaseOrderStatus.equals("Approved")) {
                statID = new PurchaseRepository().getStatusID(purchaseOrderStatus);
            }
            if (statID != null) {
                poRow.set("STATUSID", statID);
              
                if ("Canceled".equals(purchaseOrderStatus)) {

                    poRow.set("COMMENTS", userID + ":::" + modificationDate + ":::" + reasonForStatusChange + ":::ae.purchase.order.listview.tooltip.canceled.state");
                }
                else if ("Ordered".equals(purchaseOrderStatus)) {
                    poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.ordered.state");
                    poRow.set("ORDEREDDATE", modificationDate);  
                }
                else if ("Items Received".equals(purchaseOrderStatus)) {
                 poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.received.state");
                }
                else if ("Partially Received".equals(purchaseOrderStatus)) {
                  poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.partiallyreceived.state"); 
                }
                else if ("Payment Done".equals(purchaseOrderStatus))
                {
                  poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.payment.state"); 
                }
                else if ("Payment Done".equals(purchaseOrderStatus))
                 {
                  poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.payment.state");
                }
                else if ("Invoice Received".equals(purchaseOrderStatus))
                {
                poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.invoice.state"); 
                }
                else if ("Pending Approval".equals(purchaseOrderStatus))
                {
                 poRow.set("COMMENTS", System.currentTimeMillis()+":::ae.purchase.listview.tooltip.pendingapproval.case4");
                }
                else if("Closed".equals(purchaseOrderStatus))
                {
                    poRow.set("COMMENTS",null);
                }

            }
        }
        
        if (purchaseOrderStatus.equals("Pending Approval")||purchaseOrderStatus.equals("Approved")||purchaseOrderStatus.equals("Partially Received")||purchaseOrderStatus.equals("Ordered")) {
			logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED for PO Status Change");
			poRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
		}
        
        poDO.updateRow(poRow);
        sendNotificationToAssociatedTechnicians(purchaseOrderStatus, poID, reasonForStatusChange);
        return ResourcesUtil.getInstance().update(poDO);
    }

    public void notifyPOAction(HttpServletRequest req, String purchaseOrderStatus, Long poID, String mailSubject, String reasonForStatusChange, Long userID, String notifyto, DataObject poDO, boolean isNotifyEnabled, Vector pohistory) throws Exception {
    	
		
		Long notificationId = null;
		NotificationFactory notifFactory = NotificationFactory.getInstance();
		String[] notificationContent = null;

		DataObject notifyDetails = this.getPONotificationDetails(new PurchaseRepository().getStatusID(purchaseOrderStatus));
		if ((isNotifyEnabled && notifyDetails != null && notifyDetails.containsTable("POStatusNotification"))	|| (isNotifyEnabled && ("Payment Done".equals(purchaseOrderStatus) || "Invoice Received".equals(purchaseOrderStatus)))) {
			
			if(notifyDetails != null && notifyDetails.containsTable("POStatusNotification")) {
			
			Row notifyRow = notifyDetails.getFirstRow("POStatusNotification");
			DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID")); // No I18N
			String notificationType = null;

			if (notifyDO != null
					&& notifyDO.containsTable("NotificationContent")) {
				Row rowObj = notifyDO.getFirstRow("NotificationContent");
				notificationType = (String) rowObj.get("NOTIFICATIONTYPE");

			}
			if (notifyRow.get("MAILIDS") != null) {
				if (notifyto == null) {
					notifyto = (String) notifyRow.get("MAILIDS");
				} else {
					notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
				}
			}
			if (!"".equals(notificationType) && notificationType != null) {
				notificationContent = notifFactory.getNotificationContent(notificationType,getPurchaseOrderDetails(poID));
			}
			}
			SDResourceBundle bnd = new SDResourceBundle(userID);
			if (notifyto != null) {
				String protocol = ServiceDeskUtil.getInstance().getScheme();
				String webUrl = ServiceDeskUtil.getInstance()
						.getSDWebUrl();
				boolean hasCustomLogo = hasCustomLogo();
				String pologo = "AcmeLogo.gif";
				if (hasCustomLogo) {
					pologo = "CompanyLogo.gif";
				}
				HashMap inlineImages = new LinkedHashMap(1);
				inlineImages.put("COMPANYLOGO", SDDataManager.getInstance()
				.getRootDir()
				+ "custom" + File.separator + "customimages" + File.separator + pologo);
				HashMap customparam = new LinkedHashMap();
				customparam.put("COMPANYLOGO", "cid:COMPANYLOGO");
				customparam.put("CUSTOM_DESCRIPTION", reasonForStatusChange);
				customparam.put("HIDE_APPROVE_TAG_START", "<!--");
				customparam.put("HIDE_APPROVE_TAG_END", "-->");
				customparam.put("ENTEREMAIL", bnd.getString("sdp.emailcheck.mailjserror"));
				customparam.put("INVALIDEMAILJSERROR", bnd.getString("sdp.common.notify.invalidemailjserror"));
				if (!"Approved".equals(purchaseOrderStatus)
						&& !"Canceled".equals(purchaseOrderStatus)
						&& !"Rejected".equals(purchaseOrderStatus)
						&& !"Ordered".equals(purchaseOrderStatus)
						&& !"Closed".equals(purchaseOrderStatus) && !"Payment Done".equals(purchaseOrderStatus) && !"Invoice Received".equals(purchaseOrderStatus)){
					String messageId = notifFactory
							.sendMailNotification(notifyto,	mailSubject, getPrintPreviewHTML(poDO, poID,SDDataManager.getInstance().getRootDir()
									+ "custom" + File.separator + "customtemplate" + File.separator	+ "poprintpreview.html", customparam, req).toString(), null, "text/html", null, null, inlineImages);
					if (messageId != null) {
						notificationId = notifFactory.populateNotificationTable(null, userID,mailSubject, reasonForStatusChange, null, messageId, notifyto, null, null, null);
					}
				} else {
					String mailContent = null;
					String url = protocol + "://" + webUrl
					+ "/PurchaseOrder.do?module=view&poID=" + poID
					+ "&amp;sectionLoad=false&PORTALID="+MDHThreadLocal.getHelpdesk();
					if (notificationContent != null) {
						if (mailSubject == null) {
							mailSubject = notificationContent[0];
							if ("Approved".equals(purchaseOrderStatus)
									|| "Canceled".equals(purchaseOrderStatus)
									|| "Rejected".equals(purchaseOrderStatus)) {
								mailSubject = mailSubject
								.replaceAll("\\$Link", protocol + "://" + webUrl
										+ "/PurchaseOrder.do?module=view&poID=" + poID
										+"&amp;sectionLoad=false&PORTALID="+MDHThreadLocal.getHelpdesk());
							}
						}
						mailContent = notificationContent[1];
					}
					if (mailContent != null && ("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus)|| "Rejected".equals(purchaseOrderStatus) || "Closed".equals(purchaseOrderStatus))	) {
						mailContent = mailContent.replaceAll("\\$Comment", reasonForStatusChange.replace("$", "&#36;")).replaceAll("\\$Link", url);
					} else {
						mailContent = reasonForStatusChange.toString();
						mailContent += "<BR><BR>"+ bnd.getString("sdp.puchase.POStatusChange.mailNotifMessage") +" <BR>";
						mailContent += "<a href=\"" + url + "\">" + url + "</a>";
					}
					inlineImages = null;
					String messageId = null;
					try {
						messageId = notifFactory.sendMailNotification(notifyto,	mailSubject, mailContent, null, "text/html", null, null, inlineImages);
					}catch(Exception ex){
						logger.log(Level.SEVERE, "Error while sending mail Notification. ");
						ex.printStackTrace();
					}
					if (messageId != null) {
						notificationId = notifFactory.populateNotificationTable(null, userID,mailSubject, mailContent, null, messageId, notifyto, null, null, null);
					}
				}
			}
		}
		if (!purchaseOrderStatus.equals("Approved") && !purchaseOrderStatus.equals("Rejected")) {
		Long modificationDate = new Long(System.currentTimeMillis());
		new PurchaseFactory("PurchaseOrder").updateHistoryInformation(poID, userID, notificationId, pohistory, modificationDate,reasonForStatusChange);
		}
    }

    public String sendMail(String sendTO, String subject, String desc, String tmplPath, 
            String poID, Long userID, String[] attachFiles, 
            HttpServletRequest request, String ccAddress) throws Exception {
        // poID must parse as a long, or NumberFormatException is thrown before anything is sent.
        DataObject poDO = getPODataObject(new Long(poID));
        HashMap customparam = new LinkedHashMap();
        customparam.put("COMPANYLOGO","cid:COMPANYLOGO");
        customparam.put("CUSTOM_DESCRIPTION", desc);
        // The template is shared with the print preview; for mail these markers turn the
        // preview-only and approve sections into HTML comments.
        customparam.put("HIDE_TAG_START_FOR_PRINTPREVIEW","<!--");	// As this variable is used for both mail and Print preview(approval page)
        customparam.put("HIDE_TAG_END_FOR_PRINTPREVIEW","-->");		//So for mail these values will be such that it will be made as comment
        customparam.put("HIDE_APPROVE_TAG_START","<!--");
        customparam.put("HIDE_APPROVE_TAG_END","-->");
        
        if(request != null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            customparam.put("ENTEREMAIL", bnd.getString("sdp.emailcheck.mailjserror"));			//No I18N
            customparam.put("INVALIDEMAILJSERROR", bnd.getString("sdp.common.notify.invalidemailjserror")); //No I18N
            String notifyTo = request.getParameter("notifyTo");
            // A vendor recipient must not see the approval status, so that block is commented out
            // and the approved-by and rejected-by labels are replaced with blanks.
            if("Vendor".equals(notifyTo)) {
                customparam.put("SHOW_APPROVAL_STATUS_START","<!--");
                customparam.put("SHOW_APPROVAL_STATUS_END","-->");
                customparam.put("HIDE_APPROVED_BY_START","&nbsp;");
                customparam.put("HIDE_APPROVED_BY_END","&nbsp;");
                customparam.put("HIDE_APPROVED_BY_LABEL_START","&nbsp;");
                customparam.put("HIDE_APPROVED_BY_LABEL_END","&nbsp;");
                customparam.put("HIDE_REJECTED_BY_LABEL_START","&nbsp;");
                customparam.put("HIDE_REJECTED_BY_LABEL_END","&nbsp;");
            }
            // For the owner no userID is passed on to sendMailNotification.
            if("Owner".equals(notifyTo)) {
                userID = null;
            }
        }
        customparam.put("PO_CURRENCY", getPOCurrencySymbol(new Long(poID)));
        JDynamiTe tmpl = getPrintPreviewHTML(poDO,new Long(poID),tmplPath, customparam, request);
        
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        
        HashMap inlineImages = new LinkedHashMap(1);
       boolean hasCustomLogo = hasCustomLogo();
       // CompanyLogo.gif is used only when a custom logo exists; the path is built under the root
       // directory in custom/customimages.
       String pologo = "AcmeLogo.gif";
       if(hasCustomLogo == true) {
          pologo = "CompanyLogo.gif";
       }
        pologo = SDDataManager.getInstance().getRootDir() + "custom"+File.separator+"customimages" + File.separator+pologo;
        inlineImages.put("COMPANYLOGO",pologo);
        
        String[] attFiles = null;
        // The preview file always goes last. For example, two attachments give an array of three
        // with popreview.html at index 2.
        if(attachFiles!=null && attachFiles.length>0){
            attFiles = new String[attachFiles.length+1];
            for(int k = 0 ;k<attachFiles.length; k++){
                attFiles[k] = attachFiles[k];
            }
            attFiles[attachFiles.length] = "popreview.html";
        }else{
            attFiles = new String[]{"popreview.html"};        
        }
        
        // popreview.html is a relative path in the working directory, shared by every call and
        // overwritten each time.
        new File("popreview.html").createNewFile();
        
        FileOutputStream fout = null;
        BufferedWriter out = null;
        String mailContent = "";
        
        try{        
            fout = new FileOutputStream(new File("popreview.html"));        //No I18N
            // The preview is written as UTF-8 so non-ASCII template text survives.
            out = new BufferedWriter(new OutputStreamWriter(
                         fout, "UTF8"));        //No I18N
            
            if(desc != null) {
               mailContent=desc;
           }
            
            String encodedLogo = null;
            try {
                encodedLogo = Base64FileEncoder.encodeFile(pologo);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        
            // The copy written to popreview.html gets the logo embedded as Base64 in place of the
            // cid reference, so the attached file shows the logo without the mail's inline images.
            String tmp = tmpl.toString().replaceAll("cid:COMPANYLOGO",encodedLogo);
             out.write(mailContent+tmp);
             out.flush();
             
             // mailContent keeps the cid:COMPANYLOGO reference; it is resolved by the inlineImages
             // entry under the same key COMPANYLOGO, so the key and the placeholder must stay
             // identical.
             mailContent+= tmpl.toString();
        }catch(Exception exe){
            throw exe;
        }finally{
            fout.close();
            out.close();
        }
        // A global setting of exactly "false" also drops userID; any other value, including null,
        // keeps the caller's or earlier choice.
        if("false".equals(isUserIdASFromAddress())) {
            userID=null;
        }
        return notifFactory.sendMailNotification(sendTO,subject,mailContent, ccAddress, "text/html", attFiles, userID, inlineImages);        //No I18N
    }

    /**
     * Returns the raw PARAMVALUE of the USERID_AS_FROMADDRESS row from the cached global config,
     * as a string.
     */
    public String isUserIdASFromAddress() throws Exception {
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"USERID_AS_FROMADDRESS",0);
        Row row = gcDO.getRow("GlobalConfig",cri);
        return (String) row.get("PARAMVALUE");
    }

    /**
     * Vendor Specific APIs
     */
    public String getPOVendorMailID(Long poId)	throws Exception
    {
        //Get vendor from PO table
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column11 = {"VENDORID"};
        String[] column21 = {"ORG_ID"};
        Join join11 = new Join("PurchaseOrder", "SDOrgContactInfo", column11, column21,1);
        sq.addJoin(join11);
        

        String[] column1 = {"CONTACTINFO_ID"};
        String[] column2 = {"CONTACTINFO_ID"};
        Join join1 = new Join("SDOrgContactInfo", "AaaContactInfo", column1, column2,1);
        sq.addJoin(join1);

        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poId,0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));			//No I18N
        
        DataObject dObj =  DataAccessUtil.getInstance().get(sq);
        // Only the first contact row is used; an empty string means no vendor contact or no mail
        // id. Unlike getUserMailID, blank or "-" values are returned as they are.
        if(dObj.containsTable("AaaContactInfo")) {					//No I18N
            Iterator rows = dObj.getRows("AaaContactInfo");				//No I18N
            if(rows.hasNext()) {
                Row row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");			//No I18N
                if(mailId!=null) {
                    return (String)row.get("EMAILID");				//No I18N
                }
            }
        }
        return "";
    }

    public String getPOOwnerMailID(String poId)	throws Exception
    {
        //Get owner from PO table
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column11 = {"OWNERID"};
        String[] column21 = {"USER_ID"};
        Join join11 = new Join("PurchaseOrder", "AaaUser", column11, column21,1);
        sq.addJoin(join11);
        
        String[] column1 = {"USER_ID"};
        String[] column2 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column2,1);
        sq.addJoin(join1);
        
        String[] column3 = {"CONTACTINFO_ID"};
        Join join21 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column3,1);
        sq.addJoin(join21);
        
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poId,0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));		//No I18N
        
        DataObject dObj =  DataAccessUtil.getInstance().get(sq);
        // Same rule as the vendor lookup: first contact row, empty string when nothing is found.
        if(dObj.containsTable("AaaContactInfo")) {				//No I18N
            Iterator rows = dObj.getRows("AaaContactInfo");			//No I18N
            if(rows.hasNext()) {
                Row row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");			//No I18N
                if(mailId!=null) {
                    return (String)row.get("EMAILID");				//No I18N
                }
                    
            }
        }
        return "";
    }

    public String getUserMailID(String user_id)	throws Exception
    {
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] column1 = {"USER_ID"};							//No I18N
        
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column1,1);	//No I18N
        sq.addJoin(join1);
        
        String[] column3 = {"CONTACTINFO_ID"};						//No I18N
        Join join21 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column3,1);//No I18N
        sq.addJoin(join21);
        
        Criteria cri = new Criteria(Column.getColumn("AaaUser","USER_ID"),user_id,0);//No I18N
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));			//No I18N
        
        DataObject dObj =  DataAccessUtil.getInstance().get(sq);
        if(dObj.containsTable("AaaContactInfo")) {					//No I18N
            Iterator rows = dObj.getRows("AaaContactInfo");				//No I18N
            if(rows.hasNext()) {
                Row row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");				//No I18N
                // Blank and "-" are treated as no mail id, so callers get an empty string.
                if(mailId!=null && !mailId.trim().equals("") && !mailId.trim().equals("-")) { 
                    return (String)row.get("EMAILID");					//No I18N
                }
            }
        }
        return "";
    }

    /**
     * Moves one approval slot from the old approver pair to the new pair. The
     * PurchaseApprovalDetails update always runs; the ApprovalDetails update runs only for a PO.
     * In each table only the first row matching entity, level and both old ids is changed. Nothing
     * is written when no row matches.
     */
    public void updateApprovalWithBackupApprover(Long oldApproverId, Long oldOBOApproverId,Long approverId,Long oboApproverId, Long entityId, Long approvalLevel, boolean isPO) throws Exception
    {
        String baseTable = "PRLevelInfo";
        String pk_column = "LEVELINFOID";
        String criteriaColumn = "REQUESTID";
        if(isPO) {
            /*
              This code replaces the OLD Approver information in ApprovalDetails
             */
            SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
            String[] levelInfoId = {"LevelID"};
            String[] levelId = {"id"};
            String[] level = {"approval_level_id"};
            Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId,2);									//No I18N
            slqId.addJoin(levelInfo);
            Join join1 = new Join("Purchase_ApprovalLevel","ApprovalDetails", levelInfoId, level,2);							//No I18N
            slqId.addJoin(join1);
            slqId.addSelectColumn(Column.getColumn("ApprovalDetails","*"));												//No I18N
            
            Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"), entityId,0);							//No I18N
            cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel","level"), approvalLevel,0));								//No I18N
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),oldApproverId,0));						//No I18N
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","OBO_APPROVERID"),oldOBOApproverId,0));					//No I18N
            slqId.setCriteria(cri);
            
            DataObject apprDO = DataAccessUtil.getInstance().get(slqId);
            if(apprDO.containsTable("ApprovalDetails")) {																	//No I18N
                Row row = apprDO.getFirstRow("ApprovalDetails");
                row.set("APPROVERID", approverId);																		//No I18N
                row.set("OBO_APPROVERID", oboApproverId);															//No I18N
                apprDO.updateRow(row);
                DataAccessUtil.getInstance().update(apprDO);
            }
        }
        /*
          This code replaces the OLD Approver information in PurchaseApprovalDetails
         */
        {
            SelectQuery slqId = new SelectQueryImpl(Table.getTable(baseTable));
            String[] levelInfoId = {pk_column};
            Join levelInfo = new Join(baseTable, "LevelInfo",levelInfoId, levelInfoId,2);					//No I18N
            slqId.addJoin(levelInfo);
            Join join1 = new Join(baseTable,"PurchaseApprovalDetails", levelInfoId, levelInfoId,2);						//No I18N
            slqId.addJoin(join1);
            slqId.addSelectColumn(Column.getColumn("PurchaseApprovalDetails","*"));											//No I18N
            
            // Here entityId is matched against REQUESTID of PRLevelInfo, not against
            // Purchase_ApprovalLevel.
            Criteria cri = new Criteria(Column.getColumn(baseTable,criteriaColumn), entityId,0);				//No I18N
            cri = cri.and(new Criteria(Column.getColumn("LevelInfo","APPROVALLEVEL"), approvalLevel,0));				//No I18N
            cri = cri.and(new Criteria(Column.getColumn("PurchaseApprovalDetails","APPROVERID"),oldApproverId,0));		//No I18N
            cri = cri.and(new Criteria(Column.getColumn("PurchaseApprovalDetails","OBO_APPROVERID"),oldOBOApproverId,0));	//No I18N
            slqId.setCriteria(cri);
            
            DataObject apprDO = DataAccessUtil.getInstance().get(slqId);
            if(apprDO.containsTable("PurchaseApprovalDetails")) {											//No I18N
                Row row = apprDO.getFirstRow("PurchaseApprovalDetails");												//No I18N
                row.set("APPROVERID", approverId);															//No I18N
                row.set("OBO_APPROVERID", oboApproverId);														//No I18N
                apprDO.updateRow(row);
                DataAccessUtil.getInstance().update(apprDO);
            }
        }
        
    }

    /**
     * Maps USER_ID as a string to EMAILID in row order; a user id seen twice keeps its last mail
     * id.
     */
    public HashMap getPOApproverIDs(Long poID, Long approvalLevel) throws Exception {
        HashMap ids = new LinkedHashMap();
        DataObject dObj = getPOApproverInfo(poID, approvalLevel);
        if(dObj != null &&  dObj.containsTable("AaaUserContactInfo")) {
            Iterator rows = dObj.getRows("AaaUserContactInfo");
            while(rows.hasNext()) {
                Row row  = (Row) rows.next();
                Long contactId = (Long) row.get("CONTACTINFO_ID");
                //contactId can also be got from AaaContactInfo table without calling another row in the next line
                Criteria cri = new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),contactId,0);
                ids.put(row.get("USER_ID").toString(),dObj.getRow("AaaContactInfo",cri).get("EMAILID"));
            }
        }
        return ids;
    }

    /**
     * Allowed with cancel and view permission, or for the PO owner with modify permission. If a
     * step after the cancel check throws, that check alone decides the result; if the cancel check
     * itself throws, false is returned.
     */
    public boolean canCancelPO(HttpServletRequest req, Long poId) {
        Boolean canCancel = false;
        try {
            SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            canCancel = sdAuthUtil.isUserPermitted(req, "CancelPurchaseOrder");
            Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
            Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
            Long poOwnerId = getPOOwnerId(poId);
            Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
            // A null owner id throws here and ends in the catch below.
            if((canCancel && canView) || (poOwnerId.equals(loggedUserId) && canModify)){
                canCancel = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canCancel;
    }

    /**
     * Mail ids are returned once each in row order, skipping null, blank and "-" entries.
     */
    public ArrayList getPOApproverMailIDs(Long poID, Long approvalLevel) throws Exception {
        ArrayList mailIds = new ArrayList();
        DataObject dObj = getPOApproverInfo(poID, approvalLevel);
        if(dObj!=null && dObj.containsTable("AaaContactInfo")) {				//NO I18N
            Iterator rows = dObj.getRows("AaaContactInfo");				//NO I18N
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");				//NO I18N
                if(mailId!=null && !mailId.trim().equals("") && !mailId.trim().equals("-") && !mailIds.contains(row.get("EMAILID").toString())) { //NO I18N
                    mailIds.add((String)row.get("EMAILID").toString());			//NO I18N
                }
            }
        }
        return mailIds;
    }

    /**
     * Keys are the user acting on the approval. An on-behalf approver maps to the approver it acts
     * for, and a direct approver maps to null.
     */
    private HashMap getPOApproversMap(Long poID, Long approvalLevel) throws Exception {
        HashMap userIds = new HashMap();
        DataObject dObj = getPOApproverInfo(poID, approvalLevel);
        if(dObj!=null && dObj.containsTable("ApprovalDetails")) {				//NO I18N
            Iterator rows = dObj.getRows("ApprovalDetails");				//NO I18N
            while(rows.hasNext()) {
                Row row = (Row) rows.next();
                Long approverId = (Long)row.get("APPROVERID");				//NO I18N
                Long oboApprover = (Long)row.get("OBO_APPROVERID");			//NO I18N
                if(oboApprover == null)
                    userIds.put(approverId, null);
                else
                    userIds.put(oboApprover, approverId);
            }
        }
        return userIds;
    }

    /**
     * Passes false, so no status filter is ever applied through this overload.
     */
    private DataObject getPOApproverInfo(Long poID, Long approvalLevel) throws Exception {
        return getPOApproverInfo(poID,approvalLevel,false);
    }

    /**
     * approvalStatus must not be null, since it is unboxed in the check below.
     */
    private DataObject getPOApproverInfo(Long poID, Long approvalLevel, Boolean approvalStatus) throws Exception {
        DataObject dObj = null;
        try {
            SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));	//NO I18N
            String[] levelInfoId = {"LevelID"};							//NO I18N
            String[] levelID = {"id"};								//NO I18N
            Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelID,1);
            slqId.addJoin(levelInfo);
            
            Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"), poID,0);	//NO I18N
            // With a null approvalLevel every level of the PO is returned, deleted levels
            // included.
            if(approvalLevel != null) {
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel","level"), approvalLevel,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel","is_deleted"), false,0));
            }
            // Narrows the rows by STATUSID against MultiLevelApprovalUtil.approved and denied,
            // using operator 1 where the other conditions use 0.
            if(approvalStatus) {
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.approved,1));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.denied,1));
            }
            slqId.setCriteria(cri);
            
            String[] column1 = {"approval_level_id"};
            Join join1 = new Join("Purchase_ApprovalLevel", "ApprovalDetails", levelInfoId, column1,1);
            slqId.addJoin(join1);
            
            String[] column2 = {"APPROVERID"};						//NO I18N
            String[] column5 = {"APPROVER"};						//NO I18N
            Join join2 = new Join("ApprovalDetails", "POApproverDetails", column2, column5,1);
            slqId.addJoin(join2);
            
            String[] column3 = {"USER_ID"};							//NO I18N
            Join join5 = new Join("POApproverDetails", "AaaUser", column5, column3,1);
            slqId.addJoin(join5);
            
            Join join3 = new Join("AaaUser", "AaaUserContactInfo", column3, column3, 1);
            slqId.addJoin(join3);
            
            String[] column4 = {"CONTACTINFO_ID"};					//NO I18N
            Join join4 = new Join("AaaUserContactInfo", "AaaContactInfo", column4, column4, 1);
            slqId.addJoin(join4);
            
            slqId.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel","*"));	//NO I18N
            slqId.addSelectColumn(Column.getColumn("ApprovalLevel","*"));		//NO I18N
            slqId.addSelectColumn(Column.getColumn("ApprovalDetails","*"));		//NO I18N
            slqId.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));		//NO I18N
            slqId.addSelectColumn(Column.getColumn("AaaContactInfo","*"));		//NO I18N
            slqId.addSelectColumn(Column.getColumn("AaaUser","*"));			//NO I18N
            
            dObj = DataAccessUtil.getInstance().get(slqId);
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        return dObj;
    }

	public LinkedHashMap getPOApproverDetails(Long approverId) throws Exception
	{
		// Keys are USER_ID strings and values are POApprover objects, inserted in ascending
		// FIRST_NAME order. Any exception is printed and whatever was gathered up to that point is
		// returned.
		LinkedHashMap data = new LinkedHashMap();
		try {
			SelectQuery sq = null;
			sq = (SelectQuery) new SelectQueryImpl(Table.getTable("POApproverDetails"));
			String[] col1 = {"APPROVER"};
			String[] col2 = {"USER_ID"};
			Join j1 = new Join("POApproverDetails", "AaaUser", col1, col2, 1);
			sq.addJoin(j1);
			
			String[] col3 = {"USER_ID"};
			String[] col4 = {"USERID"};
			Join j2 = new Join("AaaUser", "UserDepartment", col3, col4, 1);
			sq.addJoin(j2);
			
			String[] col5 = {"DEPTID"};
			String[] col6 = {"DEPTID"};
			Join j3 = new Join("UserDepartment", "DepartmentDefinition", col5, col6, 1);
			sq.addJoin(j3);
			
			String[] column1 = {"USER_ID"};
			String[] column2 = {"USER_ID"};
			Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column2, 1);
			sq.addJoin(join1);

			String[] column3 = {"CONTACTINFO_ID"};
			String[] column4 = {"CONTACTINFO_ID"};
			Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column4, 1);
			sq.addJoin(join2);
			
			String[] column11 = {"USER_ID"};
			String[] column21 = {"USER_ID"};
			Join join11 = new Join("AaaUser", "AaaLogin", column11, column21, 1);
			sq.addJoin(join11);
			
			String[] column31 = {"LOGIN_ID"};
			String[] column41 = {"LOGIN_ID"};
			Join join21 = new Join("AaaLogin", "AaaAccount", column31, column41, 1);
			sq.addJoin(join21);
			
			String[] column51 = {"ACCOUNT_ID"};
			String[] column61 = {"ACCOUNT_ID"};
			Join join31 = new Join("AaaAccount", "SDAuthorizedRole", column51, column61, 1);
			sq.addJoin(join31);
			
			column11 = new String[] {"USER_ID"};
			column21 = new String[] {"USERID"};
			Join join32 = new Join("AaaUser", "SDUser", column11, column21, 1);
			sq.addJoin(join32);

			// Only active users who are enabled approvers qualify, further narrowed by the user
			// criteria from MDHSettings.
			Criteria c = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			Criteria c1 = null;
			c = c.and(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), Boolean.valueOf(true), 0);
			c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			// A given approverId restricts the result to that one approver. Without one, an
			// MSP-licensed user lacking the SDAdmin role sees only approvers whose department is
			// in one of that user's sites. Anyone else sees every approver.
			if (approverId != null){
				c1 = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0);
			}
			else if(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isUserContainsRole(("SDAdmin"))){
				Long userid = ServiceDeskUtil.getInstance().getUserId();			
				 c1 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), ServiceDeskUtil.getInstance().getUserSites(userid).keySet().toArray(), 8);
			}
			if(c1 != null){
				c = c.and(c1);
			}
			sq.setCriteria(c);
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("AaaUser")) {
				Iterator rows = dObj.getRows("AaaUser");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					POApprover pApp = new POApprover();
					pApp.name = (String) row.get("FIRST_NAME");
					// The key is the string form of USER_ID. The contact-info and approver-details
					// loops below look entries up by USER_ID.toString() and APPROVER.toString(),
					// so all three must use the same form.
					pApp.id = (String) ((row.get("USER_ID")).toString());
					data.put(pApp.id, pApp);
				}
			}
			if (dObj.containsTable("AaaUserContactInfo")) {
				Iterator rows = dObj.getRows("AaaUserContactInfo");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long contactId = (Long) row.get("CONTACTINFO_ID");
					// Each contact-info row is matched to its AaaContactInfo row by CONTACTINFO_ID
					// within the fetched DataObject, not by a new query.
					Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, 0);
					String userID = row.get("USER_ID").toString();
					POApprover pApp = (POApprover) data.get(userID);
					String mail = (String) dObj.getRow("AaaContactInfo", cri).get("EMAILID");
					pApp.mailId = mail;
					data.put(userID, pApp);
				}
			}
			if (dObj.containsTable("POApproverDetails")) {
				Iterator rows = dObj.getRows("POApproverDetails");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					POApprover pApp = (POApprover) data.get(row.get("APPROVER").toString());
					// CEILINGLIMIT is read as a Double and stored on the approver as its toString
					// form.
					Double costLimit = (Double) row.get("CEILINGLIMIT");
					pApp.costLimit = costLimit.toString();
					data.put(row.get("APPROVER").toString(), pApp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/*
	 * Deletes the Invoice corresponding to invDetID
	 */
	public void deleteInvoice(String invDetID) throws Exception {
		// A value that is not a number fails in Long.valueOf with NumberFormatException instead of
		// this message.
		if ((invDetID == null) || (invDetID.equals("")))
			throw new Exception("Invoice Not exists");
		else {
			Criteria criteria = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), Long.valueOf(invDetID), 0);
			ResourcesUtil.getInstance().delete(criteria);
		}
	}

	/*
	 * Deletes the Payment corresponding to PaymentDetID.
	 */
	public void deletePayment(String paymentDetID) throws Exception {
		if ((paymentDetID == null) || (paymentDetID.equals("")))
			throw new Exception("Payment Not exists");
		else {
			Criteria criteria = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), Long.valueOf(paymentDetID), 0);
			ResourcesUtil.getInstance().delete(criteria);
		}
	}

	/*
	 * Deletes the given PurchaseOrders along with their approval levels.
	 */
	public void deletePurchaseOrder(String[] po_id) throws Exception {
		// Each id must parse as a Long. An empty array skips the loop and leaves criteria null for
		// the final delete.
		if (po_id == null)        
			throw new Exception("No PurchaseOrder selected to delete!!!");
		else {
			Criteria criteria = null;
			Criteria approval_cri = null;
			Long poIds[] = new Long[po_id.length];
			for (int i = 0; i < po_id.length; i++) {
				JSONArray approvallevels = getApprovalLevels(Long.valueOf(po_id[i]));
				Long level_Ids[] = new Long[approvallevels.length()];
				for (int j = 0; j < approvallevels.length(); j++) {
					JSONObject obj = approvallevels.optJSONObject(j);
					level_Ids[j] = obj.optLong("id");
					// The criteria is rebuilt with the whole array on each pass, so after the loop
					// it covers every approval level of this purchase order.
					approval_cri = new Criteria(Column.getColumn("ApprovalLevel", "id"), level_Ids, 8);
				}
				Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), Long.valueOf(po_id[i]), 0);
				if (criteria != null) {
					criteria = criteria.or(c);
				} else {
					criteria = c;
				}
				poIds[i] = Long.valueOf(po_id[i]);
				// Approval levels are deleted one purchase order at a time, before any
				// PurchaseOrder row is removed.
				ResourcesUtil.getInstance().delete(approval_cri);
			}

			// The history event is recorded before the delete below, while the purchase order rows
			// still exist.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				WOToPOCommonUtil.getInstance().addPODeleteEventToWOHistory(poIds);
			}
			// One delete removes all selected purchase orders through the OR of their id criteria.
			ResourcesUtil.getInstance().delete(criteria);
		}
	}

	public DataObject getVendorProductDetails(String componentName, Long componenTypeId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentDefinition"));
		sql.addSelectColumn(new Column("ComponentDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componenTypeId, 0));
		sql.setCriteria(criteria);
		DataObject productDO = DataAccessUtil.getInstance().get(sql);
		return productDO;
	}

	public String addNewProduct(String componentName, String description, String manufacturer, String componentType, String wsType, String partNo, String isSoftwareSelected, Long[] softwareList, String price, Long vendorID, String taxRate) throws Exception
	{
		// Returns a message key, not an exception, for invalid input. An empty or negative price
		// is rejected, and a given tax rate must not be negative.
		if(price.equals("")){ 
            return "sdp.api.errormessage.invalid.inputdata";
        }
        else if(price != null && Double.parseDouble(price) < 0) {
            return "sdp.api.errormessage.invalid.inputdata";
        }
        if(taxRate != null && !taxRate.equals("") && Double.parseDouble(taxRate) < 0){
            return "sdp.api.errormessage.invalid.inputdata";
        }
        DataObject productDO = getVendorProductDetails(componentName, new Long(componentType));
        Long componentId = null;
        String addedComponentName = null;
        String message = null;
        DataObject addProdDO = null;
        // A product with the same name and type is reused as is. Only the vendor association below
        // is written for it.
        if(!productDO.containsTable("ComponentDefinition"))
        {
        	DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        	Row componentRow = new Row("ComponentDefinition");
        	componentRow.set("COMPONENTNAME", componentName);
        	componentRow.set("MANUFACTURERNAME", manufacturer);
        	componentRow.set("COMPONENTTYPEID", new Long(componentType));
        	componentRow.set("PARTNO", partNo);
        	componentRow.set("COMMENTS", description);
        	if(MDHSettings.getInstance().isITHelpdesk()){
        		String wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")).toString();
        		String serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")).toString();
        		// Only in IT Helpdesk mode, and only for the Workstation or Server product types,
        		// is a computer group row added.
        		if(componentType != null && (componentType.equals(wsComponentId) || componentType.equals(serverComponentId)))
        		{
        			// A wsType of "-1" means no group was chosen, so the Desktop group is used.
        			if(wsType != null && !wsType.equals("-1")){
        				Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
        				componentDefComputerRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
        				componentDefComputerRow.set("COMPUTERGROUPID", Long.valueOf(wsType));
        				dObject.addRow(componentDefComputerRow);
        			}
        			else {
        				Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
        				componentDefComputerRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
        				componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
        				dObject.addRow(componentDefComputerRow);
        			}
        		}
        	}
        	dObject.addRow(componentRow);
        	if(isSoftwareSelected != null && isSoftwareSelected.equals("true")){
        		Row componentSoftwareRow = new Row("ComponentDefinitionSoftware");
        		componentSoftwareRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
        		// Only the first entry of softwareList is linked.
        		componentSoftwareRow.set("SOFTWAREID",softwareList[0]);
        		dObject.addRow(componentSoftwareRow);
        	}
        	try{
        		ResourcesUtil.getInstance().getUserTransaction().begin();
        		addProdDO = ResourcesUtil.getInstance().add(dObject);
        		ResourcesUtil.getInstance().getUserTransaction().commit();
        	}catch(DataAccessException ex){
    			ex.printStackTrace();
    			// ER_DUP_ENTRY is turned into the key "duplicate_product". Any other failure
    			// returns the raw exception message, so callers receive either a key or free text.
    			if("ER_DUP_ENTRY".equals(ex.getErrorString())){
    				message="duplicate_product";
    				return message;
    			}else{
    				message = ex.getMessage();
    				return message;
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    			message = e.getMessage();
    			return message;
    		}
        	finally {
        		// This rollback call runs on every path, including after a successful commit.
        		ServiceDeskUtil.rollback("Rolling back transaction while creating new item from a PurchaseOrder.");
        	}
        	if(addProdDO.containsTable("ComponentDefinition"))
        	{
        		Row row = dObject.getFirstRow("ComponentDefinition");
        		componentId = (Long) row.get("COMPONENTID");
        		addedComponentName = (String) row.get("COMPONENTNAME");
        	}
        	
        }
        else{
        	Row row = productDO.getFirstRow("ComponentDefinition");
    		componentId = (Long) row.get("COMPONENTID");
    		addedComponentName = (String) row.get("COMPONENTNAME");
        }
        // Without a vendor, or without a component id, no association is written, yet the method
        // still returns "SuccessfullyAssociated".
        if(vendorID != null && componentId != null)
        {
        	DataObject compVendorDO = ResourcesUtil.getInstance().constructDataObject();
        	Row compVendorRow = new Row("ComponentVendor");
        	compVendorRow.set("COMPONENTID", componentId);
        	compVendorRow.set("VENDORID", vendorID);
        	// Price and tax rate are stored only when non-empty, and each is passed through
        	// getDouble2Dec first.
        	if(price != null && !price.equals("")){
        		compVendorRow.set("COMPONENTPRICE", ServiceDeskUtil.getDouble2Dec(new Double(price)));
        	}
        	if(taxRate != null && !taxRate.equals("")){
        		compVendorRow.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(new Double(taxRate)));
        	}
        	compVendorDO.addRow(compVendorRow);
        	try{
        		ResourcesUtil.getInstance().getUserTransaction().begin();
        		ResourcesUtil.getInstance().add(compVendorDO);
        		ResourcesUtil.getInstance().getUserTransaction().commit();
        	}catch(DataAccessException ex){
    			ex.printStackTrace();
    			// Here a duplicate means the component is already linked to this vendor.
    			if("ER_DUP_ENTRY".equals(ex.getErrorString())){
    				message="duplicate_association";
    				return message;
    			}else{
    				message = ex.getMessage();
    				return message;
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    			message = e.getMessage();
    			return message;
    		}finally {
    			ServiceDeskUtil.rollback("Rolling back transaction while creating new item from a PurchaseOrder.");
    		}
        }
        message = "SuccessfullyAssociated";
        return message;
	}

	public Long getPOStatusId(String statusName) throws Exception{
		return new PurchaseRepository().getStatusID(statusName);
	}

	public String getStatusName(Long statusId) throws Exception{
		return new PurchaseRepository().getPOStatusName(statusId);
	}

	/*
	 * Checks the whether the PO can be approved or not 
	 * Checks whether the PO owner id and login id are same
	 * Returns boolean based on it.
	 */
	public Boolean canApprovePO(String poID, Long user_id) throws Exception
	{
		DataObject dObject = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
		if(dObject.containsTable("PurchaseOrder")){
			// poOwnerId is a primitive long, so == unboxes user_id and compares the values. A null
			// user_id throws NullPointerException here.
			long poOwnerId =(Long) (dObject.getFirstRow("PurchaseOrder")).get("OWNERID");
			// The owner is refused only when owner approval is disabled. Every other user, and any
			// poID that matches no purchase order, gets true.
			if(user_id == poOwnerId && !canOwnerApprove()){
				logger.log(Level.INFO,">>>> User Id and PO Owner are same, BUT CANOWNERAPPROVESTATUS is SET to FALSE   >>>>>>>  ");
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}

	public boolean isAlreadyApproved(Long poId){
		
		// Returns true only when this purchase order currently has the Approved status. Any error
		// yields false.
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		    sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		    Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),poId, 0);
		    cri = cri.and(Column.getColumn("PurchaseOrder", "STATUSID"), new PurchaseRepository().getStatusID("Approved"), 0);
		    sq.setCriteria(cri);
		    DataObject dObj = DataAccessUtil.getInstance().get(sq);
		    if(!dObj.containsTable("PurchaseOrder")){
		    	return false;
		    }
		    Iterator rows = dObj.getRows("PurchaseOrder");
		    if(!rows.hasNext()){
		    	return false;
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isAlreadySubmitForApproval(Long poId){
		
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("POHistory"));
			String[] column1 = { "HISTORYID" };
			// A POHistory entry is kept only if it has a diff row for STATUSID, so only status
			// changes are considered.
			Join join1 = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
			sq.addJoin(join1);
		    sq.addSelectColumn(Column.getColumn("POHistory", "*"));
		    sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
		    Criteria cri = new Criteria(Column.getColumn("POHistory", "PURCHASEORDERID"),poId, 0);
		    cri = cri.and(Column.getColumn("POHistory", "NOTIFICATIONID"), null, 1);
		    cri = cri.and(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
		    sq.setCriteria(cri);
		    // History is sorted by OPERATIONTIME descending, and the check below reads the first
		    // POHistoryDiff row.
		    sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), false));
		    DataObject dObj = DataAccessUtil.getInstance().get(sq);
		    if(!dObj.containsTable("POHistoryDiff")){
		    	return false;
		    }
		    Row poRow = dObj.getFirstRow("POHistoryDiff");
		    String status_id = (String)poRow.get("CURRENT_VALUE");
		    // CURRENT_VALUE is stored as text, so it is compared with the string form of the
		    // Pending Approval status id.
		    if(poRow == null || status_id == null || !status_id.equals(new PurchaseRepository().getStatusID("Pending Approval").toString())){
		    	return false;
		    }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	//===============================ATTACHMENT STARTS===============================
	/*
	 * Returns all the attachments associated with a particular PO id 
	 * 
	 	HashMap 
		    HashMap ( Attachment ID, Array (Attachment Name, Attachment Description, Attachment Path)
	 */
	public HashMap getAttachments(String poId) throws Exception {
		// Keys are ATTACHMENTID strings in query order. Each value is a list holding the name, the
		// description and the path.
		HashMap details = new LinkedHashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderAttachment"));
			String[] column1 = { "ATTACHMENTID" };
			String[] column2 = { "ATTACHMENTID" };
			Join join1 = new Join("PurchaseOrderAttachment", "SDeskAttachment", column1, column2, 1);
			sq.addJoin(join1);
		    sq.addSelectColumn(Column.getColumn("PurchaseOrderAttachment", "*"));
		    sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
			// With a null poId no criteria is set, and attachments of all purchase orders are
			// returned.
			if (poId != null) {
				Criteria cri = new Criteria(Column.getColumn("PurchaseOrderAttachment", "POID"), poId, 0);
				sq.setCriteria(cri);
			}
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("SDeskAttachment")) {
				Iterator rows = dObj.getRows("SDeskAttachment");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					dObj.getRow("PurchaseOrderAttachment", row);
					ArrayList attDetails = new ArrayList();
					attDetails.add(row.get("ATTACHMENTNAME").toString());
					String desc = "";
					if (row.get("DESCRIPTION") != null) {
						// A description such as "quote" becomes "( quote )". Without a
						// description, an empty string keeps the list at three entries.
						desc = "( " + (String) row.get("DESCRIPTION") + " )";
					}
					attDetails.add(desc);
					attDetails.add(row.get("ATTACHMENTPATH").toString());
					details.put(row.get("ATTACHMENTID").toString(), attDetails);
				}
			}
		} catch (Exception e) {
			// Errors are printed and a partial or empty map is returned.
			e.printStackTrace();
		}
		return details;
	}

	public DataObject getPODataObject(Long poID) throws Exception{
		return DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
	}

	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId, String htmlTmplPath,HashMap customparam,HttpServletRequest request) throws Exception{
		return this.getPrintPreviewHTML(poDO, poId, htmlTmplPath, customparam, request,null);
	}

	/**
	 * Builds the print-preview HTML for a purchase order: fills the template variables
	 * from the order, its vendor and the organization, then adds the i18n labels.
	 */
	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId,String htmlTmplPath,HashMap customparam,HttpServletRequest request, Long approvalLevel) throws Exception{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		new POUtil();
		Long accountId = ServiceDeskUtil.getInstance().getUserId();
		DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(poId);
		// The order DataObject is reloaded by id only when the caller passes none. Vendor currency
		// details are always fetched by id.
		if(poDO == null){
			poDO = getPODataObject(poId);	
		}
		JDynamiTe dynamiTe = new JDynamiTe();

		dynamiTe.setInput(htmlTmplPath);
		Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
		
		Row poRow = null;
		boolean showApprovedTag = false;
		boolean isNotifyVendor = false;
		// A vendor notification suppresses every approved/rejected tag below.
		if(request !=null && request.getParameter("notifyTo") !=null && ("Vendor").equals(request.getParameter("notifyTo") )){
			isNotifyVendor =true;
		}
		if(poDO.containsTable("PurchaseOrder")){

			poRow = poDO.getFirstRow("PurchaseOrder");
			dynamiTe.setVariable("PURCHASEORDERID",poRow.get("PURCHASEORDERID").toString());
			dynamiTe.setVariable("POCUSTOMID",XSSEncoder.getInstance().encodeHTML((String)poRow.get("POCUSTOMID")));

			String postatus = new POUtil().getStatusName((Long)poRow.get("STATUSID"));
			
			dynamiTe.setVariable("PO_STATUS", postatus);
			// Approval tags appear only for internal copies (not vendor notifications) whose
			// status is one of these four. A rejected order hides the "approved by" label, and the
			// other three hide the "rejected by" label.
			if(!isNotifyVendor && ("Approved".equals(postatus) || "Rejected".equals(postatus) ||"Partially Received".equals(postatus) ||("Items Received").equals(postatus)) ){
				showApprovedTag = true;
				if("Rejected".equals(postatus)){
					customparam.put("HIDE_APPROVED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_APPROVED_BY_LABEL_END", "-->");
				}else{
					customparam.put("HIDE_REJECTED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_REJECTED_BY_LABEL_END", "-->");
				}
			}

			Date dt = new Date(((Long)poRow.get("DATEORDERED")).longValue());
			java.text.SimpleDateFormat sd = new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String costcenter = "-";
			if(poRow.get("COSTCENTER") != null){
				String ccode = poRow.get("COSTCENTER").toString();
				costcenter = (String) getCostCenter(ccode).get(ccode);
			}
			String glcode = "-";
			if(poRow.get("GLCODE") != null){
				String glc = poRow.get("GLCODE").toString();
				glcode = (String) getGLCode(glc).get(glc);
			}
			dynamiTe.setVariable("REQUESTER_NAME", getRequesterName((Long)poRow.get("REQUESTERID")));
			getUserMailID(poRow.get("REQUESTERID").toString());
			String ownerMailId = null;
			Object owner = poRow.get("OWNERID");
			if(owner !=null){
			ownerMailId = getUserMailID(owner.toString());
			}
			// The recipient list is the owner's mail first, then approvers joined by commas. A
			// blank owner mail is replaced rather than prefixed, to avoid a leading comma.
			ArrayList mailIds = getPOApproverMailIDs(poId, approvalLevel);
			if(mailIds.size() > 0){
				String notifyto = null;
				int size = mailIds.size();
				for(int i=0;i<size;i++){
					if(notifyto == null){
						notifyto = mailIds.get(i).toString();
					}else{
						notifyto =  notifyto + "," + mailIds.get(i).toString();
					}
				}
				if(notifyto !=null){
					if(ownerMailId !=null && !ownerMailId.trim().equals("")){
						ownerMailId = ownerMailId +","+ notifyto;
					}else{
						ownerMailId =  notifyto;
					}
				}
			}
			if(ownerMailId !=null){
			dynamiTe.setVariable("PO_OWNER_MAILIDS", ownerMailId );
			}

			if(owner!=null)
				dynamiTe.setVariable("CREATEDBY",getRequesterName((Long)owner));		

			// A cost center or GL code lookup can yield null, which shows as "-" and as an empty
			// string respectively.
			dynamiTe.setVariable("COST_CENTER", (costcenter==null)?"-":XSSEncoder.getInstance().encodeHTML( costcenter ));		
			dynamiTe.setVariable("GLCODE",(glcode==null)?"":XSSEncoder.getInstance().encodeHTML(glcode));		
			dynamiTe.setVariable("POREQUESTID","-");
			Long vendorId = (Long) poRow.get("VENDORID");
			if(vendorId !=null){
				Hashtable vendor = sdUtil.getOrganizationDetails(vendorId);
				dynamiTe.setVariable("VENDOR_NAME",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("NAME"))));
				dynamiTe.setVariable("VENDOR_FAX",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("FAX"))));
				// HTML is encoded before newlines become <br>, so the inserted tags are not
				// escaped themselves.
				dynamiTe.setVariable("VENDOR_ADDRESS",XSSEncoder.getInstance().encodeHTML(( String)checkEmptyValue(getOrgAddress(vendor, "\n"))).replaceAll("\n", "<br>"));
				dynamiTe.setVariable("VENDOR_PHONE",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("LANDLINE"))));
				dynamiTe.setVariable("VENDOR_CONCAT",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("CONTACT_PERSON"))));
				dynamiTe.setVariable("VENDOR_EMAILID",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("EMAILID"))));
				setPOSelectedProductInfo(poId,dynamiTe,vendorId.toString());
			}
			// TMPSUBTOTAL must already hold a numeric string here, or parseDouble throws. NETTOTAL
			// is subtotal minus discount only, with shipping and taxes set separately; for
			// example, 1200.50 - 200 gives 1000.50.
			double netTotal = Double.parseDouble(dynamiTe.getVariable("TMPSUBTOTAL"));	
			// A missing discount counts as 0, so NETTOTAL equals the subtotal.
			double discount = Double.parseDouble( (poVendorCurrencyRow.get("DISCOUNT")==null)?"0":poVendorCurrencyRow.get("DISCOUNT").toString() );
			dynamiTe.setVariable("NETTOTAL", (new POUtil().format((new Double(netTotal - discount)),2,2)));
			dynamiTe.setVariable("REMARKS", (poRow.get("REMARKS")==null)?"" :
				XSSEncoder.getInstance().encodeHTML(poRow.get("REMARKS").toString()).replaceAll("\n", "<br>"));		
			dynamiTe.setVariable("TERMS", (poRow.get("TERMS")==null)?"" :
				XSSEncoder.getInstance().encodeHTML(poRow.get("TERMS").toString()).replaceAll("\n", "<br>"));		
			dynamiTe.setVariable("PONAME", (poRow.get("PONAME")==null)?"" : XSSEncoder.getInstance().encodeHTML(poRow.get("PONAME").toString()));		
			dynamiTe.setVariable("DISCOUNT", (new POUtil().format((new Double(discount)),2,2)));
			dynamiTe.setVariable("SHIPPINGPRICE", (new POUtil().format((new Double(( poVendorCurrencyRow.get("SHIPPINGPRICE")==null)?"0":poVendorCurrencyRow.get("SHIPPINGPRICE").toString())),2,2)));
			dynamiTe.setVariable("SALESTAX", (new POUtil().format((new Double(( poVendorCurrencyRow.get("SALESTAX")==null)?"0":poVendorCurrencyRow.get("SALESTAX").toString())),2,2)));
			dynamiTe.setVariable("ADDITIONALTAX", (new POUtil().format((new Double(( poVendorCurrencyRow.get("ADDITIONALTAX")==null)?"0":poVendorCurrencyRow.get("ADDITIONALTAX").toString())),2,2)));
			dynamiTe.setVariable("PRICEADJUST", (new POUtil().format((new Double(( poVendorCurrencyRow.get("PRICEADJUST")==null)?"0":poVendorCurrencyRow.get("PRICEADJUST").toString())),2,2)));
			dynamiTe.setVariable("TOTALPRICE", (new POUtil().format((new Double(( poVendorCurrencyRow.get("TOTALPRICE")==null)?"0":poVendorCurrencyRow.get("TOTALPRICE").toString())),2,2)));

			dynamiTe.setVariable("BILLTO",(poRow.get("BILLTO")==null)?"-" : 
				XSSEncoder.getInstance().encodeHTML(poRow.get("BILLTO").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("SHIPTO",(poRow.get("SHIPTO")==null)?"-" : 
				XSSEncoder.getInstance().encodeHTML(poRow.get("SHIPTO").toString()).replaceAll("\n", "<br>"));

			Object reqDate = poRow.get("DATEREQUIRED");
			if(reqDate != null){
				dynamiTe.setVariable("REQUIREDBY", ServiceDeskUtil.getDateAsString(accountId,(Long)reqDate,"N/A"));
			}
			Object createdDate = poRow.get("DATEORDERED");
			if(createdDate != null){
				dynamiTe.setVariable("CREATED_DATE", ServiceDeskUtil.getDateAsString(accountId,(Long)createdDate,"N/A"));
			}

			String signAuth = "";
			// The sign authority is shown as "<br>(name)" only when it is non-null and non-empty;
			// otherwise the variable is blank.
			if(poRow.get("SIGNAUTHORITY") !=null && !poRow.get("SIGNAUTHORITY").equals("")){
				signAuth = signAuth + "<br>(";
				signAuth = signAuth + XSSEncoder.getInstance().encodeHTML(poRow.get("SIGNAUTHORITY").toString());
				signAuth = signAuth +")";
			}
			dynamiTe.setVariable("SIGNAUTHORITY",signAuth);

			dt = new Date(((Long)poRow.get("DATEORDERED")).longValue());
			sd = new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.US);

			dynamiTe.setVariable("DATEORDERED", ServiceDeskUtil.getDateAsString(accountId,(Long)poRow.get("DATEORDERED"),"N/A"));

			Hashtable details =getPOApprovalDetails(poId);
			if(details !=null){
				// Approver names come from the Hashtable keys, so they follow its enumeration
				// order, not approval order. They are filled only once the order is past Open,
				// Pending Approval and Rejected.
				if(!"Rejected".equals(postatus) && !("Pending Approval").equals(postatus) && !("Open").equals(postatus)){
					Enumeration e = details.keys();
					String approverName = null;
					while(e.hasMoreElements()){
						if(approverName == null){
							approverName = (String)e.nextElement();
						}else{
							approverName = approverName +", " + (String)e.nextElement();
						}
					}
					customparam.put("PO_APPROVED_BY", approverName);
				}

			}else{
				customparam.put("HIDE_APPROVE_COMMENTS_START", "<!--");
				customparam.put("HIDE_APPROVE_COMMENTS_END", "-->");
			}
			// For print preview, or whenever notifyTo is given, approval comments are shown even
			// if no approval details exist.
			if(request !=null && ((request.getParameter("module") !=null && request.getParameter("module").toString().equals("print_preview") ) || request.getParameter("notifyTo") != null)){
				customparam.remove("HIDE_APPROVE_COMMENTS_START");
				customparam.remove("HIDE_APPROVE_COMMENTS_END");
			}
		}

		// The customparam entries are copied into the template only here, after the PO block has
		// added its hide markers, so those markers must be put before this point.
		if(customparam !=null){
			if(!isNotifyVendor && !showApprovedTag){
				
				customparam.put("HIDE_APPROVED_BY_START", "<!--");
				customparam.put("HIDE_APPROVED_BY_END", "-->");
			}	
			Iterator it = customparam.keySet().iterator();
			while(it.hasNext()){
				String key = it.next().toString();
				dynamiTe.setVariable(key,(String)customparam.get(key));
			}
		}
		// The two criteria use the same UDF_COST* pattern and differ only in the comparator. This
		// one feeds the cost rows, and the one below feeds the other additional fields.
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),"UDF_COST*",2);//NO I18N
		HashMap addCosts = getAdditionalCost(new Long(poId.longValue()),cri);
		if(addCosts.size() > 0){
			Iterator it = addCosts.keySet().iterator();
			while(it.hasNext()){
				Object costField = it.next();
				dynamiTe.setVariable("LABEL", XSSEncoder.getInstance().encodeHTML(costField.toString()));
				dynamiTe.setVariable("COST", new POUtil().format(new Double(addCosts.get(costField).toString()),2,2));
				dynamiTe.parseDynElem("ADD_COST_DETAILS");
			}
		}
		cri = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),"UDF_COST*",3);
		HashMap otherAdd = getAdditionalFields(new Long(poId.longValue()),cri,accountId);
		if(otherAdd.size() > 0){
			// Entries at odd positions (1, 3, ...) fill the ODD block, and the second pass fills
			// the EVEN block with positions 0, 2, .... For keys A, B, C in iteration order, EVEN
			// gets A and C and ODD gets B. Both passes iterate the same unchanged HashMap, which
			// is what keeps the two halves consistent.
			int i = 0;
			Iterator it = otherAdd.keySet().iterator();
			while(it.hasNext()){
				Object costField = it.next();
				if(i%2!=0){
					dynamiTe.setVariable("ADD_LABEL_O",XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_O",(otherAdd.get(costField)==null)?"": 
						XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_ODD");
				}
				i++;
			}
			i=0;
			Iterator it1 = otherAdd.keySet().iterator();
			while(it1.hasNext()){
				Object costField = it1.next();
				if(i%2==0){
					dynamiTe.setVariable("ADD_LABEL_E",XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_E",(otherAdd.get(costField)==null)?"":
						XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_EVEN");
				}
				i++;
			}
		}
		Long orgID = sdUtil.getAvailableOrganization();
		Hashtable org = sdUtil.getOrganizationDetails(orgID);

		dynamiTe.setVariable("ORG_NAME",XSSEncoder.getInstance().encodeHTML(( String)checkEmptyValue(org.get("NAME"))) );
		dynamiTe.setVariable("ORG_ADDRESS",XSSEncoder.getInstance().encodeHTML(( String)checkEmptyValue(getOrgAddress(org, "\n"))).replaceAll("\n", "<br>"));	
		dynamiTe.setVariable("LOCATION", XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(org.get("CITY"))));
		// Exactly one of the logo cell and the spacer cell is hidden.
		if(hasCustomLogo()){
			dynamiTe.setVariable("HIDE_SPACE_TD_START", "<!--");
			dynamiTe.setVariable("HIDE_SPACE_TD_END", "-->");
		}else{
			dynamiTe.setVariable("HIDE_COMPANYLOGO_START", "<!--");
			dynamiTe.setVariable("HIDE_COMPANYLOGO_END", "-->");
		}

		// Organization contact lines with null or empty values are commented out of the template.
		if((org.get("LANDLINE") ==null) || (org.get("LANDLINE").toString().equals("") ) ){
			dynamiTe.setVariable("HIDE_LANDLINE_START", "<!--");
			dynamiTe.setVariable("HIDE_LANDLINE_END", "-->");
		}
		if((org.get("FAX") ==null) || (org.get("FAX").toString().equals("") ) ){
			dynamiTe.setVariable("HIDE_FAX_START", "<!--");
			dynamiTe.setVariable("HIDE_FAX_END", "-->");
		}
		if((org.get("EMAILID") ==null) || (org.get("EMAILID").toString().equals("") ) ){
			dynamiTe.setVariable("HIDE_EMAIL_START", "<!--");
			dynamiTe.setVariable("HIDE_EMAIL_END", "-->");
		}
		dynamiTe.setVariable("LANDLINE", XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(org.get("LANDLINE"))));
		dynamiTe.setVariable("FAX",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(org.get("FAX"))));
		dynamiTe.setVariable("EMAILID",(String)checkEmptyValue(org.get("EMAILID")));
		dynamiTe.setVariable("WEB_URL",(String)checkEmptyValue(org.get("WEB_URL")));
		
		// The locale for labels follows the logged-in user when a request exists, and otherwise
		// the order's owner.
		Long userID = null;
		if(request != null){
			userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		}else{
			userID = (Long)poRow.get("OWNERID");
		}
		// Labels must be set before parse() so the rendered output contains them.
		i18n(dynamiTe, userID,request);
		dynamiTe.parse();
		return dynamiTe;

	}

	/**
	 * Sets every listed label as a template variable whose name is the key itself. The bundle
	 * comes from the request's locale when a request is given, otherwise from the user's locale. A
	 * key missing from the bundle makes getString throw MissingResourceException. Keys listed
	 * twice are simply set twice with the same value.
	 */
	public void i18n(JDynamiTe dynamiTe,Long userID,HttpServletRequest req)throws Exception{
		ResourceBundle bnd = null;
		if(req == null){
		   bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
		}else{
			bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(req));
		}
		String[] keys = {"sdp.purchase.printpreview.approvallink.msg","sdp.common.by","sdp.common.comments",
				"sdp.common.on","sdp.common.desc","sdp.purchase.nonlogin.approval.comentsmsg","sdp.common.mail.to",
				"sdp.common.desc","sdp.approve.action","sdp.approve.reject","sdp.header.newpo","sdp.purchase.printview.orderno",
				"sdp.purchase.listViewI.poName","sdp.reportcols.mod4.ordereddate","sdp.purchase.addNew.Pview.receivedBy","sdp.purchase.addNew.general.vendorDetail",
				"sdp.purchase.addNew.Pview.contact","sdp.purchase.addNew.Pview.ph","sdp.purchase.addNew.Pview.fax","sdp.purchase.addNew.Pview.VDetails",
				"sdp.purchase.addNew.Pview.shipAdd","sdp.purchase.addNew.Pview.billAdd","sdp.purchase.view.items.serialno","sdp.purchase.addNew.item.itemName",
				"sdp.purchase.newpo.addproduct.partno","sdp.purchase.addNew.popUpProduct.price","sdp.purchase.addNew.itemLI.quantity","sdp.purchase.addNew.itemLI.extended","sdp.purchase.addNew.item.subTotal",
				"sdp.purchase.newpo.discounttext","sdp.purchase.newpo.nettotaltext","sdp.purchase.addNew.item.shipping","sdp.purchase.addNew.item.salesTax","sdp.purchase.newpo.additionaqltax",
				"sdp.purchase.addNew.item.adjPrice","sdp.purchase.newpo.netpototaltext","sdp.purchase.newpo.generalinfo","sdp.purchase.addNew.Pview.CDate","sdp.purchase.addNew.Pview.owner",
				"sdp.purchase.newpo.requestedby","sdp.admin.addnew.costcenterlabel","sdp.admin.addnew.glcodelabel","sdp.purchase.addNew.Pview.remark",
				"sdp.purchase.addNew.Pview.terms","sdp.common.attachments","sdp.purchase.newpo.pogeneratedplace","sdp.purchase.newpo.ordereddate","sdp.purchase.addNew.Pview.signAuth",
				"sdp.reportcols.mod4.postatus","sdp.purchase.printpreview.rejectedby","sdp.purchase.addNew.item.taxRate", "sdp.purchase.approver.approvelimit.err.message","sdp.purchase.printpreview.approvedby","sdp.admin.requesterDef.phone","sdp.purchase.addNew.Pview.fax",
				"sdp.admin.vendor.listview.email",
				"sdp.admin.vendor.listview.website","sdp.common.close","sdp.common.email"};

		for(int i=0;i<keys.length;i++){
			dynamiTe.setVariable(keys[i], bnd.getString(keys[i]));
		}
	}

    /**
     * The methods here collect additional cost and field values for purchase
     * orders, format numbers and postal addresses, and push purchase order item
     * details into either a web request or a template engine.
     */

/**
 * Returns signed cost aliases mapped to their POVendorCurrency values for one purchase order, in
 * the order the aliases were read.
 */
public HashMap getAdditionalCost(Long poId , Criteria addCriteria) throws Exception{

    HashMap addCosts = new LinkedHashMap();
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    
    sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields" , 0);
    if(addCriteria!=null){
     cri = cri.and(addCriteria);
    }
    sql.setCriteria(cri);
    
    DataObject dObj =  DataAccessUtil.getInstance().get(sql);
    if(dObj.containsTable("ColumnAliases")) {
        HashMap addColumns = new LinkedHashMap();
    	Iterator rows = dObj.getRows("ColumnAliases");
    	while(rows.hasNext()) {
            Row row = (Row)rows.next();
    		String alias = row.get("ALIASNAME").toString();
    		String config_json = (String)row.get("CONFIG_JSON");
    		JSONObject config = new JSONObject(config_json);
    		String field_type = config.get("OPERATION").toString();
    		// Only these two stored operation values are kept, and they are compared exactly as
    		// spelled.
    		if((field_type.equals("ADD") || field_type.equals("SUBSTRACT"))){
    			if(field_type.equals("ADD")){
    				alias = "+ "+alias;
    			}
    			if(field_type.equals("SUBSTRACT")){
    				alias = "- "+alias;
    			}
    			addColumns.put(row.get("COLUMNNAME"),alias);
    		}
    	}
        if(addColumns.size() > 0){
            sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));
            sql.addSelectColumn(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"));
            Iterator it = addColumns.keySet().iterator();
            while(it.hasNext()) {
                sql.addSelectColumn(Column.getColumn("POVendorCurrency",it.next().toString()));
            }
            cri = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId , 0);
            sql.setCriteria(cri);
            dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("POVendorCurrency")) {
            	rows = dObj.getRows("POVendorCurrency");
                // Only the first matching row is read. If no alias or row matches, the map stays
                // empty.
                if(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    it = addColumns.keySet().iterator();
                    while(it.hasNext()) {
                        Object udfcost = it.next();
                        // Keys carry the "+ " or "- " sign, and values are the raw unsigned column
                        // values. Two columns with the same signed alias collapse into one entry.
                        addCosts.put(addColumns.get(udfcost), row.get(udfcost.toString()));
                    }
                }
            }
        }
    }
    return addCosts;
}

/**
 * Same lookup as getAdditionalCost, but over every PurchaseOrder_Fields alias and reading from
 * PurchaseOrder_Fields.
 */
public HashMap getAdditionalFields(Long poId , Criteria addCriteria, Long accountId) throws Exception{

    HashMap additionalFields = new LinkedHashMap();
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    
    sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields" , 0);
    if(addCriteria!=null){
     cri = cri.and(addCriteria);
    }
    sql.setCriteria(cri);
    
    DataObject dObj =  DataAccessUtil.getInstance().get(sql);
    if(dObj.containsTable("ColumnAliases")) {
        HashMap addColumns = new LinkedHashMap();
    	Iterator rows = dObj.getRows("ColumnAliases");
        
    	while(rows.hasNext()) {
            Row row = (Row)rows.next();
    		String alias = row.get("ALIASNAME").toString();
    		row.get("FIELD_TYPE").toString();
			addColumns.put(row.get("COLUMNNAME"),alias);
    	}
        
        if(addColumns.size() > 0){
            sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"));
            Iterator it = addColumns.keySet().iterator();
            while(it.hasNext()) {
                sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields",it.next().toString()));
            }
            cri = new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poId , 0);
            sql.setCriteria(cri);
            dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("PurchaseOrder_Fields")) {
            	rows = dObj.getRows("PurchaseOrder_Fields");
                if(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    it = addColumns.keySet().iterator();
                    while(it.hasNext()) {
                        Object udfFields = it.next();
                        // Any column name containing UDF_DATE is treated as a Long date and
                        // formatted for the account.
                        if(udfFields.toString().indexOf("UDF_DATE") >=0 ){
                             additionalFields.put(addColumns.get(udfFields), ServiceDeskUtil.getDateAsString(accountId, (Long)row.get(udfFields.toString()),"N/A"));
                            }
                        else{
                             additionalFields.put(addColumns.get(udfFields), row.get(udfFields.toString()));
                            }
                    }
                }
            }
        }
    }
    return additionalFields;
}

public String format(Double d , int maxf , int minf){
    // A null value is formatted as zero.
    if(d == null) d = new Double(0);
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
  	nf.setMaximumFractionDigits(maxf);
    nf.setMinimumFractionDigits(minf);
    // Locale.US fixes the decimal point as ".", and removing the grouping commas keeps the result
    // parseable. For example, 1234.5 with (2,2) gives "1,234.50" and then "1234.50".
    return nf.format(d).replaceAll(",", "");
}

private String encodeLines(String text){
    // The -1 limit keeps trailing empty lines, so "a\n\nb\n" becomes "a<br><br>b<br>". Each line
    // is encoded on its own so the inserted <br> tags stay markup.
    String[] lines = text.split("\n", -1);
    StringBuilder html = new StringBuilder();
    for(int i = 0; i < lines.length; i++){
        if(i > 0){
            html.append("<br>");
        }
        html.append(XSSEncoder.getInstance().encodeHTML(lines[i]));
    }
    return html.toString();
}

public Object checkEmptyValue(Object data){
    // Whitespace-only values become "-", and any other value is returned as given, untrimmed.
    if(data==null || data.toString().trim().equals("")){
	     data="-";
    }
	return data;
}

/**
 * Every present value must be a String, or the cast throws. Blank parts are skipped, and an
 * all-blank address yields "-".
 */
public String getOrgAddress(Hashtable hash,String sep){
	String address="";
	
	Object doorName=hash.get("DOOR_NO");
	if(doorName!=null && !((String)doorName).equals("")){
		address=(String)doorName;
	}
	Object street=hash.get("STREET");
	if(street!=null && !((String)street).equals("")){
        if(address.trim().equals("")){
		    address=(String)street;
        }else{
            address=address+sep+(String)street;
        }
	}
		
	Object landMark=hash.get("LANDMARK");
	if(landMark!=null && !((String)landMark).equals("")){
		if(address.trim().equals("")){
		    address=(String)landMark;
        }else{
            address=address+sep+(String)landMark;
        }
	}
		
	Object city=hash.get("CITY");
	if(city!=null && !((String)city).equals("")){
		if(address.trim().equals("")){
		    address=(String)city;
        }else{
            address=address+sep+(String)city;
        }
	}
		

	Object postalCode=hash.get("POSTALCODE");
	if(postalCode!=null && !((String)postalCode).equals("")){
		if(address.trim().equals("")){
		    address=(String)postalCode;
        }else{
            // The postal code is joined with " - " rather than sep. For example, door "12", street
            // "Main St", city "Springfield", code "12345" and sep ", " give "12, Main St,
            // Springfield - 12345".
            address=address+" - "+(String)postalCode;
        }
	}
	Object state=hash.get("STATE");
	if(state!=null && !((String)state).equals("")){
		if(address.trim().equals("")){
		    // A state that comes first is followed by a trailing sep.
		    address=state+sep;
        }else{
            address=address+sep+state;
        }
    }
			
	Object country=hash.get("COUNTRY");
	if(country!=null && !((String)country).equals("")){
		// Country is always preceded by sep, even when nothing came before it.
		address=address+sep+(String)country;
	}
	
	if(address.trim().equals("")){
		address="-";
	}
	
	return address;
	
}

/**
 * Fills either request attributes or template variables, depending on the runtime type of
 * response. Any other type is left untouched. Items come in ascending SERIALNO order.
 */
public void setPOSelectedProductInfo(Long poId, Object response, String vendorId ) throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
        Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(c);

        String[] column11 = {"PURCHASEORDERITEMID"};
        Join join1 = new Join("PurchaseOrderItem","PurchaseLot", column11,column11, 1);
        sql.addJoin(join1);  
        String[] column12 = {"CATEGORYID"};
        Join join2 = new Join("PurchaseOrderItem","PurchaseCategory", column12,column12, 1);
        sql.addJoin(join2);

        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
        sql.addSelectColumn(Column.getColumn("PurchaseCategory", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"), true));
        DataObject poitemDO =	DataAccessUtil.getInstance().get(sql);
        String isAlreadyPartial = "false";
        if(poitemDO.containsTable("PurchaseOrderItem")) {
            Iterator rows = poitemDO.getRows("PurchaseOrderItem");
            String tmp_ids = null;
            if(response instanceof HttpServletRequest){
                HttpServletRequest req = (HttpServletRequest)response;
                HashMap selected_product = new LinkedHashMap();
                ItemList list=null;
                Row row=null;
                double subTotal = 0.0;
                while(rows.hasNext()){
            		 row = (Row)rows.next();

                    list = new ItemList();
            		 list.ID = row.get("ITEMNAME").toString();
                    list.serviceinfoid = row.get("SERVICEINFOID") != null?row.get("SERVICEINFOID").toString():"";
                    list.componentid = row.get("COMPONENTID") != null?row.get("COMPONENTID").toString():"";
                    list.componenttype = row.get("COMPONENTTYPEID") != null?AssetUtil.getInstance().getComponentTypeByName((Long)row.get("COMPONENTTYPEID")):"";
                    list.componenttypeid = row.get("COMPONENTTYPEID") != null?row.get("COMPONENTTYPEID").toString():"";

            		 list.description = row.get("DESCRIPTION")!=null? encodeLines(row.get("DESCRIPTION").toString()):"-";
            		 list.partno = row.get("PARTNO")!=null?row.get("PARTNO").toString():"-";
                     list.PRICE = new POUtil().format((Double)row.get("PRICE"),2,2).toString();
                     list.taxrate = new POUtil().format((Double)row.get("TAXRATE"),2,2).toString();
            		 // A zero quantity is shown as an empty string. A null quantity throws a
            		 // NullPointerException.
            		 list.QUANTITYORDERED = ((Double)row.get("QUANTITYORDERED")).doubleValue() != 0.0 ? row.get("QUANTITYORDERED").toString() : "";
                    
                    Row purCategory = poitemDO.getRow("PurchaseCategory", new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYID"), row.get("CATEGORYID"), 0));
                    if(purCategory != null){
                        list.category = purCategory.get("CATEGORYNAME").toString();
                    }
                    
                    Row purLot = poitemDO.getRow("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), row.get("PURCHASEORDERITEMID"), 0));
                    if(purLot != null)
                      {
                        list.quantityreceived = purLot.get("QUANTITYRECEIVED").toString();
                        // This becomes true once any item has a lot row and never resets.
                        isAlreadyPartial = "true";
                      }
                    else
                      {
                        list.quantityreceived = "0";
                      }
            		 // Items are keyed by ITEMNAME. A repeated name keeps its first position but
            		 // holds the later item, while both items still count in the subtotal.
            		 selected_product.put(list.ID, list);
        
                            Double quantityForCalculation = (Double) row.get("QUANTITYORDERED");
                            
                            // an unset quantity counts as one item in the subtotal
                            if(quantityForCalculation.doubleValue() == 0.0){
                                quantityForCalculation = 1.0;
                            }
        
                            // This uses the price as already rounded to two decimals by format(),
                            // which only parses back because format() drops grouping commas.
                            double itemTotal = quantityForCalculation * Double.valueOf(list.PRICE);
                            // Tax is a percentage on top of the line total. For example, quantity
                            // 2, price 10.00 and tax 5.00 give 20 + 1 = 21.
                            subTotal += itemTotal + (itemTotal * Double.parseDouble(list.taxrate) / 100);
                        
                }
                
                req.setAttribute("isAlreadyPartial" ,isAlreadyPartial);
                // The subtotal is stored unrounded.
                req.setAttribute("subTotal",new Double(subTotal));
               req.setAttribute("selected_vendorItems",selected_product);
            }
            else if(response instanceof JDynamiTe){
                JDynamiTe dynamiTe = (JDynamiTe) response;
                int i = 1;
                double subTotal = 0;
                double productPrice = 0;
                double productRate=0;
                double itemTotal=0;
                Double productOrdered = 0.0;
                while(rows.hasNext()){
            		Row row = (Row)rows.next();
                        dynamiTe.setVariable("INDEX",new Integer(i++).toString());
                        dynamiTe.setVariable("NAME",XSSEncoder.getInstance().encodeHTML((String)row.get("ITEMNAME")) );
                        dynamiTe.setVariable("DESCRIPTION",row.get("DESCRIPTION")!=null?XSSEncoder.getInstance().encodeHTML(row.get("DESCRIPTION").toString()):"_");
                        dynamiTe.setVariable("PARTNO",XSSEncoder.getInstance().encodeHTML((String)row.get("PARTNO")) );
                        
                        // Unlike the request branch, this uses the unrounded price, and a zero
                        // quantity adds nothing to the subtotal. A null PRICE, QUANTITYORDERED or
                        // TAXRATE throws a NullPointerException.
                        productPrice=Double.parseDouble(row.get("PRICE").toString());
                        productOrdered=Double.parseDouble(row.get("QUANTITYORDERED").toString());
                        itemTotal=productOrdered*productPrice;
                        
                        dynamiTe.setVariable("PRICE",new POUtil().format( new Double(productPrice) ,2,2));
                        // The pattern strips a decimal part made only of zeros, so "3.00" becomes
                        // "3", while "2.50" keeps its decimals.
                        dynamiTe.setVariable("QUANTITYORDERED",String.valueOf(format(productOrdered,2,2) ).replaceAll("\\.0*$", ""));
                        productRate=Double.parseDouble(row.get("TAXRATE").toString());
                        dynamiTe.setVariable("TOTALPRODUCTPRICE", new POUtil().format( new Double( itemTotal+((itemTotal*productRate)/100)) ,2,2));       		
                        dynamiTe.setVariable("TAXRATE", new POUtil().format( new Double( productRate) ,2,2));
            		 
                        // All variables for the row must be set before this call, since it renders
                        // the element with the current values.
                        dynamiTe.parseDynElem ("PRODUCT_DETAILS");
                        subTotal += (itemTotal+((itemTotal*productRate)/100));
                }
                
                // Double.toString is unformatted and switches to exponent form from 10^7 upward,
                // e.g. 12345678.9 gives "1.23456789E7". SUBTOTAL below is the rounded form.
                dynamiTe.setVariable("TMPSUBTOTAL",Double.toString(subTotal));
                dynamiTe.setVariable("SUBTOTAL",new POUtil().format( new Double( subTotal) ,2,2));
            }
        }

}

    /**
     * Purchase order persistence, including item reconciliation, custom PO numbering and approver
     * notification.
     */

	/**
	 * Creates a PO when module is "add_new_po" or updates one for "update_po". Item rows are
	 * matched by name, then by serial number, and changes are recorded as history. Approval levels
	 * and notifications follow after the commit.
	 */
	public DataObject updatePurchaseOrder(String module,HttpServletRequest req,String po_id,Long loggedUser,PurchaseOrderForm form) throws Exception{
		
		// A PO whose linked purchase request was cancelled cannot be changed. This check throws
		// before any data is touched.
		if("add_new_po"!=module && new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(po_id))){
			throw new Exception(new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
		}
		
		SDResourceBundle bnd=new SDResourceBundle(req);
		Long poID=null;
		Long userId=loggedUser;
		PurchaseFactory purchaseFactory=new PurchaseFactory("PurchaseOrder");
		// A missing or non-numeric exchangeRate parameter throws before any data is read. Every
		// amount entered in the vendor currency is divided by this rate before it is stored.
		double exchangeRate = Double.parseDouble(req.getParameter("exchangeRate"));
		boolean isItemsDetailsUpdated = false;
		boolean isApprovalDetailsUpdated = false;
		boolean updateProductdetails=true;
		DataObject poDO=null;
		Vector history_objs=null;
		Row poRow=null;
		DataObject poVendorCurrencyDO = null;
		Row poVendorCurrencyRow = null;
		
		try{
    	        ServiceDeskUtil.getInstance();
                
				if("add_new_po"==module){
					poDO=ResourcesUtil.getInstance().constructDataObject();
					poRow=new Row("PurchaseOrder");
				}
				else{
					poVendorCurrencyDO = getPOVendorCurrencyDetails(Long.valueOf(po_id));
					poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
					poDO = getPurchaseOrderDO(new String[]{po_id});
					poRow=poDO.getFirstRow("PurchaseOrder");
					
					history_objs=new Vector();
					
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PONAME",form.getPurchaseOrderName(),poRow.get("PONAME"),"U");
					// A null column and an empty form field both become "-", so they are treated
					// as the same value.
					if((poRow.get("TERMS")==null) && ("".equals(form.getTerms()))){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TERMS","-","-","U");
					}
					else{
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TERMS",form.getTerms(),poRow.get("TERMS"),"U");
					}					
				    if((poRow.get("REMARKS")==null) && ("".equals(form.getRemarks()))){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REMARKS","-","-","U");
				    }
					else{
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REMARKS",form.getRemarks(),poRow.get("REMARKS"),"U");
					}
					if((poRow.get("SIGNAUTHORITY")==null) && ("".equals(form.getSigningAuthority()))){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SIGNAUTHORITY","-","-","U");
				    }
					else{
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SIGNAUTHORITY",form.getSigningAuthority(),poRow.get("SIGNAUTHORITY"),"U");
					}

					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REQUESTERID",form.getReqID(),poRow.get("REQUESTERID"),"U");
					// "-1" is treated as no selection for GL code, cost center and vendor, and it
					// clears the column.
					if((form.getGlcode()!=null)&&(!form.getGlcode().trim().equals("-1"))){
						String GLName = null;
						if(poRow.get("GLCODE") != null){
							GLName = getGLCodeName((Long)poRow.get("GLCODE"));
						}
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"GLCODE",getGLCodeName(Long.valueOf(form.getGlcode())),GLName,"U");
					}
					else if(((form.getGlcode()==null)||(form.getGlcode().trim().equals("-1")))&&(poRow.get("GLCODE")!=null)){
							purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"GLCODE",null,getGLCodeName((Long)poRow.get("GLCODE")),"U");
					}
					if((form.getCostcenter()!=null)&&(!form.getCostcenter().trim().equals("-1"))){
						String CostCenterName = null;
						if(poRow.get("COSTCENTER") != null){
							CostCenterName = getCostCenterName((Long)poRow.get("COSTCENTER"));
						}							
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"COSTCENTER",getCostCenterName(Long.valueOf(form.getCostcenter())),CostCenterName,"U");
					}
					else if(((form.getCostcenter()==null)||(form.getCostcenter().trim().equals("-1")))&&(poRow.get("COSTCENTER")!=null)){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"COSTCENTER",null,getCostCenterName((Long)poRow.get("COSTCENTER")),"D");
					}
					if((form.getVendor()!=null)&&(!form.getVendor().trim().equals("-1"))){						
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"VENDORID",form.getVendor(),poRow.get("VENDORID"),"U");
					}
					else if(((form.getVendor()==null)||(form.getVendor().trim().equals("-1")))&&(poRow.get("VENDORID")!=null)){			
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"VENDORID",null,poRow.get("VENDORID"),"D");
					}

					if((form.getRequiredBy()!=null)&&(!form.getRequiredBy().equals(""))){
						// History is written only when a stored date exists and its formatted
						// value differs from the submitted string.
						String requiredDate = ServiceDeskUtil.getInstance().convertLongToDate((Long)poRow.get("DATEREQUIRED"));
						if(requiredDate!=null && !requiredDate.equals(form.getRequiredBy())){						
							purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEREQUIRED",getDayEndTime(DateTime.dateInLong(form.getRequiredBy(),"yyyy-MM-dd")),poRow.get("DATEREQUIRED"),"U");
						}	
					}
					else if((form.getRequiredBy()==null)||(form.getRequiredBy().trim().equals(""))){						
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEREQUIRED",null,poRow.get("DATEREQUIRED"),"U");
					}

					if((form.getCreatedDate()!=null)&&(!form.getCreatedDate().equals(""))){
						String createdDate = ServiceDeskUtil.getInstance().convertLongToDate((Long)poRow.get("DATEORDERED"));
						if(createdDate!=null && !createdDate.equals(form.getCreatedDate())){						
							purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEORDERED",getDayEndTime(DateTime.dateInLong(form.getCreatedDate(),"yyyy-MM-dd")),poRow.get("DATEORDERED"),"U");
						}	
					}
					else if((form.getCreatedDate()==null)||(form.getCreatedDate().trim().equals(""))){						
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEORDERED",null,poRow.get("DATEORDERED"),"U");
					}
				}
		
				// When the PO is built from purchase requests, the vendor and cost center are not
				// taken from the form. They are set from the purchase request further down.
				if(form.getRequestIds()!= null&&("update_po".equals(module)||"add_new_po".equals(module))){
					updateProductdetails = false;
				}

				poRow.set("REQUESTERID",new Long(form.getReqID()));
				// The approval flag from the form is honoured only when approveCondition_1 is
				// posted. Otherwise approval is switched off.
				if(req.getParameter("approveCondition_1")!=null){
					poRow.set("ISAPPROVALENABLED",form.isPoApprovalEnabled());
				}
				else{	
					poRow.set("ISAPPROVALENABLED",Boolean.valueOf(false));
				}
				if(form.getVendor()!=null && !form.getVendor().trim().equals("-1") && updateProductdetails){				
					poRow.set("VENDORID",new Long(form.getVendor()));
				}
				
				// Dates from the form use yyyy-MM-dd and are stored as the end of that day.
				if(form.getRequiredBy()!=null && !form.getRequiredBy().equals("")){		
					Long requiredTime=getDayEndTime(DateTime.dateInLong(form.getRequiredBy(),"yyyy-MM-dd"));
					poRow.set("DATEREQUIRED",new Long(requiredTime.longValue()));
				}
				
				if(form.getCreatedDate()!=null && !form.getCreatedDate().equals("")){
					Long createdTime=getDayEndTime((DateTime.dateInLong(form.getCreatedDate(),"yyyy-MM-dd")));
					poRow.set("DATEORDERED",new Long(createdTime.longValue()));
				}

				boolean isPOExchangeRateChanged = false;
				Double new_poExchangeRate = 0.0;
				Double old_poExchangeRate = 0.0;
				if("update_po"==module){
					String shipCost = form.getShippingcost();
					if(shipCost!=null){
						// The previous values come from the POVendorCurrency row, which is in the
						// vendor currency, while the PO row itself holds the converted amounts.
						Double prevValueDbl = (Double)poVendorCurrencyRow.get("SHIPPINGPRICE");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SHIPPINGPRICE",shipCost,preValStr,"U");
					}

					String priceAdjust = form.getPriceadjustment();
					if(priceAdjust!=null){
						Double prevValueDbl = (Double)poVendorCurrencyRow.get("PRICEADJUST");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PRICEADJUST",priceAdjust,preValStr,"U");
					}
					String totalVal = form.getTotalvalue();
					if(totalVal!=null){
						Double prevValueDbl = (Double)poVendorCurrencyRow.get("TOTALPRICE");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);

						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TOTALPRICE",totalVal,preValStr,"U");
					}

					String addTaxRate = form.getAddtaxrate();
					if(addTaxRate!=null){
						Double prevValueDbl = (Double)poRow.get("ADDITIONALTAXPERCENT");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"ADDITIONALTAXPERCENT",addTaxRate,preValStr,"U");
						poRow.set("ADDITIONALTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(addTaxRate)));
					}
					String salesTaxRate = form.getTaxrate();
					if(salesTaxRate!=null){
						Double prevValueDbl = (Double)poRow.get("SALESTAXPERCENT");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SALESTAXPERCENT",salesTaxRate,preValStr,"U");
						poRow.set("SALESTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(salesTaxRate)));
					}

					// The rate change is detected with Double.equals on the stored and submitted
					// values. A change is recorded in history and later triggers the resource cost
					// recalculation.
					old_poExchangeRate = (Double)poVendorCurrencyRow.get("EXCHANGERATE");
					new_poExchangeRate = new Double(req.getParameter("exchangeRate"));
					logger.log(Level.INFO,":: old_poExchangeRate ::> "+old_poExchangeRate);
					logger.log(Level.INFO,":: new_poExchangeRate ::> "+new_poExchangeRate);
					if(!old_poExchangeRate.equals(new_poExchangeRate)){
						isPOExchangeRateChanged = true;
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"EXCHANGERATE",new_poExchangeRate,old_poExchangeRate,"U");
					}
				}

				// Shipping of 100.0 at rate 2.0 is stored as 50.0. A rate of 0.0 does not throw;
				// it stores Infinity, or NaN for an amount of 0.
				if(form.getShippingcost() != null && !"".equals(form.getShippingcost())){
					poRow.set("SHIPPINGPRICE", new Double((Double.parseDouble(form.getShippingcost()))/exchangeRate));	
				}
				if(form.getSalestax() != null && !"".equals(form.getSalestax())){
					poRow.set("ADDITIONALTAX", new Double(((Double.parseDouble(form.getSalestax()))/exchangeRate)));
				}
				if(form.getPriceadjustment() != null && !"".equals(form.getPriceadjustment())){
					poRow.set("PRICEADJUST", new Double(((Double.parseDouble(form.getPriceadjustment()))/exchangeRate)));
				}
				if(form.getTotalvalue() != null && !"".equals(form.getTotalvalue())){					
				    poRow.set("TOTALPRICE", new Double(((Double.parseDouble(form.getTotalvalue()))/exchangeRate)));
			    }

				poRow.set("SIGNAUTHORITY", form.getSigningAuthority());

			    if(form.getDiscountvalue() != null && !"".equals(form.getDiscountvalue())){					
				    poRow.set("DISCOUNT", new Double(((Double.parseDouble(form.getDiscountvalue()))/exchangeRate)));
			    }
			    else{					
				    // An empty discount amount or percent is stored as 0 rather than left
				    // unchanged.
				    poRow.set("DISCOUNT",ServiceDeskUtil.getDouble2Dec(new Double("0.0")));
			    }
			    if(form.getDiscount() != null && !"".equals(form.getDiscount())){					
				    poRow.set("DISCOUNTPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(form.getDiscount())));
			    }
			    else{					
				    poRow.set("DISCOUNTPERCENT",ServiceDeskUtil.getDouble2Dec(new Double("0.0")));
			    }
			    if(form.getTaxratevalue() != null && !"".equals(form.getTaxratevalue())){					
				    poRow.set("SALESTAX", new Double(((Double.parseDouble(form.getTaxratevalue()))/exchangeRate)));
			    }
				// These two assignments overwrite the tax percents set in the update block. Both
				// form values must be numeric strings, and a null throws NullPointerException,
				// which fails the save.
				poRow.set("SALESTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(form.getTaxrate())));
				poRow.set("ADDITIONALTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(form.getAddtaxrate())));
				if("add_new_po"==module){
					poRow.set("OWNERID",userId);
					// COMMENTS stores the user id and a resource key separated by ":::".
					poRow.set("COMMENTS",loggedUser+":::ae.purchase.order.listview.tooltip.open.state");   //Sets Initial Status
				}
				if((form.getGlcode() != null)&&(!form.getGlcode().trim().equals("-1")))
					poRow.set("GLCODE", new Long(form.getGlcode()));
				else
					poRow.set("GLCODE",null);
					
				if(updateProductdetails){
					if((form.getCostcenter() != null)&&(!form.getCostcenter().trim().equals("-1")))
						poRow.set("COSTCENTER", new Long(form.getCostcenter()));
					else
						poRow.set("COSTCENTER",null);
				}
				poRow.set("REMARKS",form.getRemarks());

				String shipto=form.getShippingAddress();
				if(shipto!=null){
					if("update_po"==module){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SHIPTO",shipto,poRow.get("SHIPTO"),"U");
					}
					poRow.set("SHIPTO", shipto);
				}
				String billTo=form.getBillingAddress();
				if(billTo!=null){
					if("update_po"==module){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"BILLTO",billTo,poRow.get("BILLTO"),"U");
					}
					poRow.set("BILLTO", billTo);
				}
				String poCustomID=form.getPurchaseOrderID();
				if("update_po"==module){
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"POCUSTOMID",poCustomID,poRow.get("POCUSTOMID"),"U");
				}
				poRow.set("POCUSTOMID", poCustomID);
				poRow.set("PONAME", form.getPurchaseOrderName());
				poRow.set("INCLUDESHIPPING", new Boolean(getDefaultTaxShipping()));
				poRow.set("TERMS",form.getTerms());
				
				if("update_po"==module){
					poDO.updateRow(poRow);
				}
				else {
					poDO.addRow(poRow);
				}
				// Every exception from here to the commit reaches the catch below, which rolls
				// back and rethrows.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// poItems must be present; a missing parameter throws NullPointerException.
				String[] poItems = req.getParameterValues("poItems");
				int itemRowCount=poItems.length;				
				HashMap old_item_details=null;
				HashMap old_price_details=null;
				HashMap old_taxrate_details=null;
				HashMap old_partno_details=null;
				HashMap old_description_details=null;
				HashMap old_itemcategory_details=null;
                HashMap old_itemSerialNum_details = null;
				HashMap old_itemReceivedQuantity_details =null;
				DataObject product_dobj=null;

				// The old item maps are keyed by ITEMNAME and keep database order. If two stored
				// items share a name, the later row overwrites the earlier one in every map.
				if("update_po"==module){
					old_item_details=new LinkedHashMap();
					old_price_details=new LinkedHashMap();
					old_taxrate_details=new LinkedHashMap();
					old_partno_details=new LinkedHashMap();
					old_description_details=new LinkedHashMap();
					old_itemcategory_details=new LinkedHashMap();
					old_itemSerialNum_details = new LinkedHashMap();
					old_itemReceivedQuantity_details = new LinkedHashMap();
					product_dobj=getPurchaseOrderItemDetails(Long.valueOf(po_id));
					Iterator rows=product_dobj.getRows("PurchaseOrderItem");
					Row row=null;

					Row plRow;
					while(rows.hasNext()){
						row = (Row)rows.next();
						old_item_details.put((String)row.get("ITEMNAME"),(row.get("QUANTITYORDERED")).toString());
						old_price_details.put((String)row.get("ITEMNAME"),(row.get("PRICE")).toString());
						old_taxrate_details.put((String)row.get("ITEMNAME"),(row.get("TAXRATE")).toString());
						old_partno_details.put((String)row.get("ITEMNAME"),(String)row.get("PARTNO"));
						old_description_details.put((String)row.get("ITEMNAME"),(String)row.get("DESCRIPTION"));
						old_itemcategory_details.put((String)row.get("ITEMNAME"),(row.get("CATEGORYID")).toString());
						// SERIALNO and CATEGORYID are read with toString, so a stored item with a
						// null in either column throws here.
						old_itemSerialNum_details.put((String)row.get("ITEMNAME"),(row.get("SERIALNO")).toString());
						
						// Received quantities are only known when PurchaseLot rows were loaded.
						// Without them the received-quantity check below is skipped.
						if(product_dobj.containsTable("PurchaseLot")){
							plRow = product_dobj.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),QueryConstants.EQUAL));
							if(plRow != null){
								old_itemReceivedQuantity_details.put((String)row.get("ITEMNAME"),(plRow.get("QUANTITYRECEIVED")).toString());
							}
						}
					}
					int oldItemsDetailsLength = old_item_details.size();
					// A change in item count alone is enough to count as an item update.
					if(itemRowCount != oldItemsDetailsLength){
						isItemsDetailsUpdated=true;
					}
				}
				
				Map<String,Double> priceDetails = null;
				Map<String,Double> taxDetails = null;
				Map<String,String> itemDesc = null;
				Map<String,String> itemPartNum = null;
				Map<String,Long> itemSerialNum = null;
				
				// These maps exist only for a PO built from purchase requests. They carry the
				// submitted price, tax, description, part number and serial number by item name,
				// to be applied to the request's items.
				if(form.getRequestIds()!=null){
					priceDetails = new LinkedHashMap();
					taxDetails = new LinkedHashMap();
					itemDesc = new LinkedHashMap();
					itemPartNum = new LinkedHashMap();
					itemSerialNum = new LinkedHashMap();
				}
				if("add_new_po".equals(module)||"update_po"==module){

					for(int i=0;i<itemRowCount;i++){
						// Each poItems entry holds 14 fields separated by "_,": category,
						// component type, component, asset description, service, service
						// description, other item, other description, part number, price, tax
						// rate, quantity, amount and serial number. String.split drops trailing
						// empty fields, so an entry with an empty serial number has fewer parts,
						// and reading it throws ArrayIndexOutOfBoundsException.
						String[] tmp=poItems[i].split("_,");
						
						String itemCategory=tmp[0];
						String componentType=tmp[1];
						String componentName=tmp[2];
						String assetDescription=tmp[3];
						String serviceName=tmp[4];
						String serviceDescription=tmp[5];
						String otherItem=tmp[6];
						String otherDescription=tmp[7];
						String itemPartNo=tmp[8];
						String itemPrice = tmp[9];
						String itemTaxRate = tmp[10];
						String itemQuantity = tmp[11];
						String itemAmount = tmp[12];
                        String itemSerialNo = tmp[13];
						String itemName=null;
						
						if("Assets".equals(itemCategory)){
							itemName=componentName;
							if(form.getRequestIds()!=null){
								itemDesc.put(itemName,assetDescription);
							}
						} else if("Services".equals(itemCategory)){
							itemName=serviceName;
							if(form.getRequestIds()!=null){
								itemDesc.put(itemName,serviceDescription);
							}
						} else if("Others".equals(itemCategory)){
							itemName=otherItem;
							if(form.getRequestIds()!=null){
								itemDesc.put(itemName,otherDescription);
							}
						}
						if(form.getRequestIds()!=null){
							priceDetails.put(itemName,ServiceDeskUtil.getDouble2Dec(new Double(itemPrice)));
							taxDetails.put(itemName,ServiceDeskUtil.getDouble2Dec(new Double(itemTaxRate)));
							itemPartNum.put(itemName,itemPartNo);
                            itemSerialNum.put(itemName, Long.valueOf(itemSerialNo));
						}
						if(old_item_details!=null){
							if(old_item_details.containsKey(itemName)){
								String quantity_ordered=(String)old_item_details.get(itemName);
								String old_price=(String)old_price_details.get(itemName);
								String old_taxrate=(String)old_taxrate_details.get(itemName);
								logger.log(Level.INFO,"newItemQuan :--> "+itemQuantity+"  quantity_ordered :--> "+quantity_ordered+"  newItemPrice :--> "+itemPrice+"  old_price :--> "+old_price+"  newItemTaxRate :--> "+itemTaxRate+"  old_taxrate :--> "+old_taxrate);
								// Quantity, price and tax rate are compared as exact doubles. Any
								// difference rewrites the row and marks the items as updated,
								// which feeds the reapproval decision.
								if((Double.parseDouble(itemQuantity))!=Double.parseDouble(quantity_ordered) || (Double.parseDouble(itemPrice))!=Double.parseDouble(old_price) || (Double.parseDouble(itemTaxRate))!=Double.parseDouble(old_taxrate)){
									if(old_itemReceivedQuantity_details != null && old_itemReceivedQuantity_details.containsKey(itemName)){
										logger.log(Level.INFO,"receivedQuantity :--> "+old_itemReceivedQuantity_details.get(itemName));
										// Rule: the ordered quantity may not drop below what was
										// already received. With 5 received, changing the order to
										// 3 throws, and the transaction is rolled back.
										if(Double.parseDouble((String)old_itemReceivedQuantity_details.get(itemName))>Double.parseDouble(itemQuantity)){
											throw new Exception(bnd.getString("sdp.purchase.partialpo.orderedquan.errmsg"));
										}
									}
									logger.log(Level.INFO,"######:: Item Details Updated Need to go for Reapproval ::######");				
									Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","ITEMNAME"),itemName,QueryConstants.EQUAL);
									Row row=product_dobj.getRow("PurchaseOrderItem",c);
									row.set("PRICE",ServiceDeskUtil.getDouble2Dec(new Double(itemPrice)));
									row.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
									row.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(new Double(itemTaxRate)));
									product_dobj.updateRow(row);
									poDO.merge(product_dobj);
									if((Double.parseDouble(itemQuantity))!=Double.parseDouble(quantity_ordered)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"QUANTITYORDERED",ServiceDeskUtil.getDouble2DecStr(Double.parseDouble(itemQuantity)),ServiceDeskUtil.getDouble2DecStr(Double.parseDouble(quantity_ordered)),"U");
									}
									if((Double.parseDouble(itemPrice))!=Double.parseDouble(old_price)){
										String preValStr = ServiceDeskUtil.getDouble2DecStr(new Double(old_price));
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"PRICE",ServiceDeskUtil.getDouble2DecStr(new Double(itemPrice)),preValStr,"U");
									}
									if((Double.parseDouble(itemTaxRate))!=Double.parseDouble(old_taxrate)){
										String preValStr = ServiceDeskUtil.getDouble2DecStr(new Double(old_taxrate));
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"TAXRATE",ServiceDeskUtil.getDouble2DecStr(new Double(itemTaxRate)),preValStr,"U");
									}
									isItemsDetailsUpdated=true;
								}
								
								
								String old_partno=(String)old_partno_details.get(itemName);
								String old_description=(String)old_description_details.get(itemName);
								String old_itemCategory=(String)old_itemcategory_details.get(itemName);
                                String old_itemSerialNo = (String)old_itemSerialNum_details.get(itemName);
								
								logger.log(Level.INFO , "old_partno :--> "+old_partno + "  old_description :--> "+old_description + "  old_itemCategory :--> "+old_itemCategory + " old_itemSerialNo :-->"+ old_itemSerialNo + "  new_assetDescription :--> "+assetDescription + "  new_serviceDescription :--> "+serviceDescription + "  new_otherDescription :--> "+otherDescription +"  new_itemPartNo :--> "+itemPartNo + " new_serialNo :--> "+itemSerialNo);

                                // This second check covers serial number, part number and
                                // description. The description is compared against the field that
                                // matches the stored category, not the newly submitted category.
                                if((!old_itemSerialNo.equals(itemSerialNo))||
								   (((old_partno!=null) && (!old_partno.equals(itemPartNo)))) || 
                                   (((old_description!=null) && "Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) && 
								    (!old_description.equals(assetDescription))) || 
                                   (((old_description!=null) && "Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) && 
								    (!old_description.equals(serviceDescription))) || 
                                   (((old_description!=null) && "Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) && 
								   (!old_description.equals(otherDescription)))){
									Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","ITEMNAME"),itemName,QueryConstants.EQUAL);
									Row row=product_dobj.getRow("PurchaseOrderItem",c);
									if("Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))){
										row.set("DESCRIPTION", assetDescription);
									} else if("Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))){
										row.set("DESCRIPTION", serviceDescription);
									}else if("Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))){
										row.set("DESCRIPTION", otherDescription);
									}
									if(!old_partno.equals(itemPartNo)) {
									    row.set("PARTNO",itemPartNo);
									}
                                    if(!old_itemSerialNo.equals(itemSerialNo)) {
                                        row.set("SERIALNO",Long.valueOf(itemSerialNo));
                                    }
									product_dobj.updateRow(row);
									poDO.merge(product_dobj);
									if("Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(assetDescription)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",assetDescription,old_description,"U");
									}
									else if("Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(serviceDescription)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",serviceDescription,old_description,"U");
									}
									else if("Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(otherDescription)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",otherDescription,old_description,"U");
									}
									if(!old_partno.equals(itemPartNo)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"PARTNO",itemPartNo,old_partno,"U");
									}
                                    if(!old_itemSerialNo.equals(itemSerialNo)){
                                        purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"SERIALNO",itemSerialNo,old_itemSerialNo,"U");
                                    }
								}
								//item is still on the order, so it must not be deleted below
								old_item_details.remove(itemName);
							}else{
                                //unknown item name: replace the item with the same serial number, or add it as a new item
                                Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","SERIALNO"),Long.valueOf(itemSerialNo),QueryConstants.EQUAL);
				// Matching by serial number renames the existing row in place, so it keeps its
				// PURCHASEORDERITEMID. History records this as a delete of the old name plus a
				// create of the new one.
				Row row=product_dobj.getRow("PurchaseOrderItem",c);
                String oldItemName = null;
                if(row != null){
                  oldItemName = (String)row.get("ITEMNAME");
								}
                // With no row for this serial number, or one whose name already equals this
                // item's, a new row is added instead.
                if(oldItemName != null && !itemName.equals(oldItemName)){
                // Only the id column for the new category is filled and the others are cleared, so
                // the row never points at both a component and a service.
                row.set("CATEGORYID",getPurchaseCategoryId(itemCategory));
                               if("Assets".equals(itemCategory)){
									row.set("ITEMNAME",componentName);
									Long componentId=CommonAssetUtil.getInstance().getComponentID(componentName);
									if(componentId == null){
									    throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
									}
									row.set("COMPONENTID",componentId);
									row.set("COMPONENTTYPEID",Long.valueOf(componentType));
									row.set("DESCRIPTION", assetDescription);
									row.set("SERVICEINFOID",null);
								}
								else if("Services".equals(itemCategory)){
									row.set("ITEMNAME",serviceName);
									Long serviceInfoId=VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
									if(serviceInfoId == null){
									    throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
									}
									row.set("SERVICEINFOID",serviceInfoId);
									row.set("DESCRIPTION", serviceDescription);
									row.set("COMPONENTID",null);
									row.set("COMPONENTTYPEID",null);
								}
								else if("Others".equals(itemCategory)){
									row.set("ITEMNAME",otherItem);
									row.set("DESCRIPTION", otherDescription);
									row.set("COMPONENTID",null);
									row.set("COMPONENTTYPEID",null);
									row.set("SERVICEINFOID",null);
								}
								row.set("PARTNO",itemPartNo);
								row.set("PRICE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
								row.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
								row.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
								product_dobj.updateRow(row);
								poDO.merge(product_dobj);
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",null,oldItemName,"D");
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",itemName,null,"C");
								isItemsDetailsUpdated=true;
								// Removing the old name keeps the renamed row out of the deletion
								// pass that runs after the loop.
								old_item_details.remove(oldItemName);
                                }else{
                                    Row newRow = new Row("PurchaseOrderItem");
                                    newRow.set("SERIALNO",Long.valueOf(itemSerialNo));
				    newRow.set("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
                                    newRow.set("CATEGORYID",getPurchaseCategoryId(itemCategory));
                                    if("Assets".equals(itemCategory)){
										newRow.set("ITEMNAME",componentName);
                                        Long componentId=CommonAssetUtil.getInstance().getComponentID(componentName);
                                        if(componentId == null){
                                            throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
										}
                                        newRow.set("COMPONENTID",componentId);
                                        newRow.set("COMPONENTTYPEID",Long.valueOf(componentType));
                                        newRow.set("DESCRIPTION", assetDescription);
									} else if("Services".equals(itemCategory)){
										newRow.set("ITEMNAME",serviceName);
                                        Long serviceInfoId=VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
                                        if(serviceInfoId == null){
                                            throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
										}
                                        newRow.set("SERVICEINFOID",serviceInfoId);
                                        newRow.set("DESCRIPTION", serviceDescription);
									} else if("Others".equals(itemCategory)){
										newRow.set("ITEMNAME",otherItem);
										newRow.set("DESCRIPTION", otherDescription);
                                    }
                                    newRow.set("PARTNO",itemPartNo);
                                    newRow.set("PRICE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
                                    newRow.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
                                    newRow.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
                                    poDO.addRow(newRow);
                                    purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",itemName,null,"C");
                                    isItemsDetailsUpdated=true;
                                }
							}
						}else if(form.getRequestIds()==null){
							Row newRow=new Row("PurchaseOrderItem");
                            newRow.set("SERIALNO",Long.valueOf(itemSerialNo));
							newRow.set("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
							newRow.set("CATEGORYID",getPurchaseCategoryId(itemCategory));
							if("Assets".equals(itemCategory)){
								newRow.set("ITEMNAME",componentName);
								Long componentId=CommonAssetUtil.getInstance().getComponentID(componentName);
								if(componentId == null){
									throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
								}
								newRow.set("COMPONENTID",componentId);
								newRow.set("COMPONENTTYPEID",Long.valueOf(componentType));
								newRow.set("DESCRIPTION", assetDescription);
							} else if("Services".equals(itemCategory)){
								newRow.set("ITEMNAME",serviceName);
								Long serviceInfoId=VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
								if(serviceInfoId == null){
									throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
								}
								newRow.set("SERVICEINFOID",serviceInfoId);
								newRow.set("DESCRIPTION", serviceDescription);
							} else if("Others".equals(itemCategory)){
								newRow.set("ITEMNAME",otherItem);
								newRow.set("DESCRIPTION", otherDescription);
							}
							newRow.set("PARTNO",itemPartNo);
							newRow.set("PRICE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
							newRow.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
							newRow.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
							poDO.addRow(newRow);
						}
					}
				}
				DataObject prDO=null;
				// A cost center on the purchase request overrides the form's choice. Without one,
				// the form value is used, and "-1" clears the column.
				if(("update_po".equals(module)||"add_new_po"==module) && form.getRequestIds()!= null){
					prDO=new PurchaseRepository().getProducts(form.getRequestIds());					
					if(prDO.containsTable("PurchaseRequest")){
						Long costCenterId = (Long)prDO.getFirstRow("PurchaseRequest").get("COSTCENTERID");
						if(costCenterId!=null){
							poRow.set("COSTCENTER",costCenterId);
						}
						else{
							if((form.getCostcenter() != null)&&(!form.getCostcenter().trim().equals("-1")))
								poRow.set("COSTCENTER", new Long(form.getCostcenter()));
							else
								poRow.set("COSTCENTER",null);
						}
					}
				}
				// A new PO from purchase requests takes its vendor and items from the first
				// request row. A null vendor or no requested_items throws, and everything is
				// rolled back.
				if("add_new_po"==module && form.getRequestIds()!= null){		
					Long vendorId=null;
					if(prDO.containsTable("PurchaseRequest")){
						vendorId=(Long)prDO.getFirstRow("PurchaseRequest").get("VENDORID");
						poRow.set("VENDORID",vendorId);
					}
					if(vendorId!=null && prDO.containsTable("requested_items")){
						Row prRow=null;
						Iterator it=prDO.getRows("requested_items");
						while(it.hasNext()){
							prRow=(Row)it.next();
							Row newRow=new Row("PurchaseOrderItem");
							Long prItemCategoryId=(Long)prRow.get("CATEGORYID");
							String prItemCategory=getPurchaseCategory(prItemCategoryId);							
							// Submitted details are looked up by the request item's name. A name
							// not present in poItems yields null for that column.
							newRow.set("SERIALNO",itemSerialNum.get((String)prRow.get("ITEMNAME")));
				newRow.set("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
							newRow.set("CATEGORYID",prItemCategoryId);
							newRow.set("ITEMNAME", prRow.get("ITEMNAME"));
							newRow.set("DESCRIPTION", itemDesc.get((String)prRow.get("ITEMNAME")));
							newRow.set("PARTNO",itemPartNum.get((String)prRow.get("ITEMNAME")));
							newRow.set("PRICE",priceDetails.get((String)prRow.get("ITEMNAME")));
							Double getTaxRate = taxDetails.get((String)prRow.get("ITEMNAME"));
							// The conditional has type double, so a missing tax rate is stored as
							// the Double 0.0.
							newRow.set("TAXRATE",getTaxRate==null? 0 : getTaxRate);
							// The quantity comes from the purchase request, not from the submitted
							// entry.
							newRow.set("QUANTITYORDERED",prRow.get("QUANTITY"));
				if("Assets".equals(prItemCategory)){
					newRow.set("COMPONENTID",prRow.get("COMPONENTID"));
					newRow.set("COMPONENTTYPEID",prRow.get("COMPONENTTYPEID"));
				}
				else if("Services".equals(prItemCategory)){
					newRow.set("SERVICEINFOID",prRow.get("SERVICEINFOID"));
				}
							poDO.addRow(newRow);
						}
					}else{
					   throw new Exception("No items available for the PR #"+form.getRequestIds()[0]);
				   }
				}
				// Names still left in old_item_details were not submitted again. They are deleted
				// from the database directly by PO id and item name and logged with "D".
				if(old_item_details!=null && old_item_details.size()>0){
					Iterator it=old_item_details.keySet().iterator();
					while(it.hasNext()){
						String oldItemName=(String)it.next();
						Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),poRow.get("PURCHASEORDERID"),QueryConstants.EQUAL);
						c=c.and(new Criteria(Column.getColumn("PurchaseOrderItem","ITEMNAME"),oldItemName,QueryConstants.EQUAL));
						ResourcesUtil.getInstance().delete(c);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",null,oldItemName,"D");
					}
				}

				Long openStatusId=new PurchaseRepository().getStatusID("Open");
				
				if("add_new_po".equals(module)){					
					poRow.set("STATUSID",openStatusId);
					poRow.set("COMMENTS", loggedUser+":::ae.purchase.order.listview.tooltip.open.state");
				}
				DataObject pcvDO=DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
				// CUSTOMPOID holds the next custom PO number to hand out. This block keeps it
				// ahead of every numeric POCUSTOMID, and a POCUSTOMID of "-" skips the whole step.
				if(pcvDO.containsTable("PurchaseConfigValue") && !"-".equals(form.getPurchaseOrderID())){
					Row pcvRow=pcvDO.getFirstRow("PurchaseConfigValue");
					long custId=-1;
					if("add_new_po"==module){
						logger.log(Level.INFO,"Operation = add_new_po");
						try{
							// For a new PO the counter becomes the entered number plus one. If the
							// entered number is below the counter, the PO takes the counter's
							// value instead. For example, counter 120 and entered 100 gives the PO
							// 120 and the counter 121, while entered 130 gives a counter of 131.
							custId=Long.parseLong(poCustomID)+1;							
							if(Long.parseLong(poCustomID)<(Long)pcvRow.get("CUSTOMPOID")){
								logger.log(Level.INFO,"POCustomId value is less than in PURCHASECONFIGVALUE.CUSTOMPOID, So setting the POCustomId value from PURCHASECONFIGVALUE.CUSTOMPOID");
								poRow.set("POCUSTOMID",pcvRow.get("CUSTOMPOID"));
								poDO.updateRow(poRow);
								custId=(Long)pcvRow.get("CUSTOMPOID")+1;								
							}							
						}catch(Exception e){
							// A POCUSTOMID that does not parse as a long still uses up one counter
							// value, so 120 becomes 121.
							logger.log(Level.INFO,"POCustomId contains alpha numeric value, So need to increase the value by one in PURCHASECONFIGVALUE.CUSTOMPOID");
							custId=(Long)pcvRow.get("CUSTOMPOID")+1;
							e.printStackTrace();
						}
						pcvRow.set("CUSTOMPOID",Long.valueOf(custId));
						pcvDO.updateRow(pcvRow);
						ResourcesUtil.getInstance().update(pcvDO);						
					}
					else{						
						logger.log(Level.INFO,"Operation = update_po");
						try{
							// On update the counter only moves forward. With counter 120, entering
							// 125 makes it 126, entering 110 leaves it alone, and a non-numeric id
							// changes nothing.
							if(Long.parseLong(poCustomID)>=(Long)pcvRow.get("CUSTOMPOID")){
								logger.log(Level.INFO,"User set POCustomId value higher than in PURCHASECONFIGVALUE.CUSTOMPOID, So going to increase the value in PURCHASECONFIGVALUE.CUSTOMPOID");
								custId=Long.parseLong(poCustomID)+1;								
								pcvRow.set("CUSTOMPOID",Long.valueOf(custId));
								pcvDO.updateRow(pcvRow);
								ResourcesUtil.getInstance().update(pcvDO);								
							}	
						}catch(Exception e){
							logger.log(Level.INFO,"POCustomId contains alpha numeric value, So no need to do any operation in PURCHASECONFIGVALUE table.");
						}
					}
				}

				if("update_po"==module){
                    // Custom field and vendor currency rows are deleted and then rebuilt from the
                    // form in the next two calls, so nothing stale survives an update.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),po_id,QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"),po_id,QueryConstants.EQUAL));
				}				
				addAdditionalFields(form,poRow,poDO,exchangeRate);                                
				addPOVendorCurrencyDetails(poDO,poRow,req,form);

				if("update_po"==module){
					ResourcesUtil.getInstance().update(poDO);
					logger.log(Level.INFO,":: isPOExchangeRateChanged ::> "+isPOExchangeRateChanged);
					if(isPOExchangeRateChanged){
						// This runs after the PO update, so the recalculated costs use the newly
						// stored rate.
						updateResourceCostWithCurrentExchangeRate(Long.valueOf(po_id),new_poExchangeRate,isPOExchangeRateChanged);
					}
				}
				else{
					poDO = ResourcesUtil.getInstance().add(poDO);
				}			
				ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch(Exception ex){
			ServiceDeskUtil.rollback("Exception while rolling back transaction, add new PurchaseOrder.");
			throw ex;
		}
		Row potRow=null;
		try{
				// The PO is already committed at this point. Approval levels are handled
				// afterwards, and the collected update history is passed along with them.
				isApprovalDetailsUpdated=addApprovalLevel(module,req,loggedUser,form,poDO,isItemsDetailsUpdated,history_objs);
				potRow=null;
				String message=null;
				String notify=null;
		}catch(Exception ex){
				ServiceDeskUtil.rollback("Exception while add approval level of a PurchaseOrder.");
				throw ex;
		}
		// Failures from here on are only logged. The saved PO is still returned.
		try{
   				potRow=poDO.getFirstRow("PurchaseOrder");
   				poID=(Long)poRow.get("PURCHASEORDERID");
   				
   				ServiceDeskUtil.getInstance().updateRecentItemsList(poID, "PurchaseOrder", userId);
   				if("add_new_po"==module){   					
   					Vector pohobjs=new Vector(1);
					POHistory poh=new POHistory();
					poh.columnName="PURCHASEORDERID";
					poh.current_value=poID.toString();
					poh.operation="C";
					pohobjs.add(poh);
					// Only a new PO gets a creation history entry here.
					purchaseFactory.updateHistoryInformation(poID,userId,(Long)null,pohobjs,new Long(System.currentTimeMillis()),"");
				}
				
		        // Only first-level approvers are notified. Their mail ids are joined with commas,
		        // so three ids give a string with two commas.
		        if(req.getParameter("notifyToApprover")!=null){
		   			Long approvalLevel=1L;
		   			ArrayList mailIds=getPOApproverMailIDs(poID,approvalLevel);
			    	getPOApproverInfo(poID,approvalLevel);
			    	if(mailIds.size()>0){
			    		String notifyto=null;
			    		int size=mailIds.size();
			    		for(int i=0;i<size;i++){
			      			if(notifyto==null){
			        			notifyto=mailIds.get(i).toString();
			      			}else{
			        			notifyto=notifyto+","+mailIds.get(i).toString();
			      			}
			    		}
			    		String poDesc = bnd.getString("sdp.purchase.update.desc",new Object[]{poRow.get("POCUSTOMID"),getRequesterName(loggedUser)});
		    			if("add_new_po".equals(module)){
				    		poDesc = bnd.getString("sdp.purchase.added.desc",new Object[]{poRow.get("POCUSTOMID"),getRequesterName(loggedUser)});
				    	}
			    		POUtil putil=new POUtil();
			    		String protocol=req.getScheme();
	                    String webUrl=ServiceDeskUtil.getInstance().getSDWebUrl();
			    		// For an update, approvers are only notified when the approval details
			    		// changed. For a new PO they are always notified, using the current status
			    		// name.
			    		if(("update_po"==module)&&(isApprovalDetailsUpdated)){
				    		// "$" is escaped because replaceAll treats its pattern as a regular
				    		// expression. The $Link placeholder becomes the view URL built from
				    		// the request scheme and the configured web URL.
				    		sendTOApprove(poID,"Pending Approval",req,loggedUser,poDesc,notifyto,NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",(putil.getPurchaseOrderDetails(new Long(poID.longValue()))))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID),req.getScheme(),true,approvalLevel,null);
				    	}
			    		if("add_new_po".equals(module)){
				    		sendTOApprove(poID,getStatusName((Long)poRow.get("STATUSID")),req,loggedUser,poDesc,notifyto,NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",(putil.getPurchaseOrderDetails(new Long(poID.longValue()))))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID),req.getScheme(),true,approvalLevel,null);
				    	}	
					}
				}
		}catch(Exception srilExp){
			logger.log(Level.SEVERE, "Exception while setting recent item list",srilExp);  
		}
		return poDO;
	}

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

    /**
     * Helpers that turn purchase order history rows into display text and map between requester names
     * and user IDs.
     */

   // Builds the HTML description of the POHistoryDiff rows belonging to the given history entry.
   public String getHistoryInfo(DataObject dObj, Long historyID, String changedBy, String operationTime,
           String comments, HttpServletRequest req) throws Exception {
      Iterator historyRows;
      SDResourceBundle bnd = new SDResourceBundle(req);
      String history = "";
      // Only diffs of the given history entry are read, so the same DataObject can hold diffs for
      // several entries.
      Criteria c = new Criteria(Column.getColumn("POHistoryDiff", "HISTORYID"),historyID, 0); 
      historyRows = dObj.getRows("POHistoryDiff",c);
      // The timestamp heading is added whenever the DataObject has the POHistoryDiff table, even
      // if no row matches this history ID.
      if(dObj.containsTable("POHistoryDiff")){
          history = history+"<strong> "+operationTime+" : </strong><BR>";
      }
      String changed_from=bnd.getString("sdp.purchase.history.changedfrom");
      String unassigned=bnd.getString("sdp.inventory.assetListViewAction.unAssignedFilter");
      String to=bnd.getString("sdp.purchase.history.to");
      String by=bnd.getString("sdp.purchase.history.by");
      // The editor's name is encoded once here and appended as is by every branch.
      changedBy =  XSSEncoder.getInstance().encodeHTML(changedBy);
      
      String styleStart = "<font color='#00AA00'>";
      String styleEnd = "</font>";
      while(historyRows.hasNext()){
      Row r = (Row)historyRows.next();
      String colName = (String)r.get("COLUMNNAME");
      // Both values are HTML-encoded once, as they are read, so most branches below append them
      // without encoding again. A null value stays null, and each branch decides what to show for
      // it.
      String prevValue = (r.get("PREV_VALUE")==null)? null : XSSEncoder.getInstance().encodeHTML((String)r.get("PREV_VALUE"));
      String currValue = (r.get("CURRENT_VALUE")==null)? null : XSSEncoder.getInstance().encodeHTML((String)r.get("CURRENT_VALUE"));
      String operation=(String)r.get("OPERATION");
       if("PURCHASEORDERID".equals(colName)){
              history = history+styleStart + bnd.getString("sdp.purchase.newpo.newpostatusmsg") + styleEnd + " " +bnd.getString("sdp.purchase.history.createdby")+" "+changedBy;

          }
          else if("APPROVALREMINDER".equals(colName)){
              // styleEnd is passed into the message so that the resource text decides where the
              // highlighted part closes.
              history = history+styleStart + bnd.getString("sdp.po.approval.reminder.history", new Object[]{styleEnd,currValue});
          }
          else if("GLCODE".equals(colName)){
              history = history +styleStart + bnd.getString("sdp.admin.addnew.glcodelabel") + styleEnd + " " + changed_from + " ";
              if(prevValue==null)
              prevValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(prevValue)+"' " + to + " ";
              if(currValue==null)
              currValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(currValue)+"' "+by+" "+changedBy;

          }
          else if("PRCANCELED".equals(colName)){
              // A cancellation is shown only when the value goes from null to set.
              if(prevValue == null && currValue != null)
          history = history + styleStart + bnd.getString("sdp.purchase.request.number") + styleEnd + " "+ currValue+" "+bnd.getString("sdp.purchase.requests.history.canceledby")+" "+changedBy;
          }
          else if("REQUESTID".equals(colName)){
              // Association is shown when a request number appears, and detachment when it
              // disappears. A change between two numbers adds nothing.
              if(prevValue == null && currValue != null)
          history = history + styleStart + bnd.getString("sdp.purchase.request.number") + styleEnd + " "+ currValue+" "+bnd.getString("sdp.purchase.requests.history.associatedby")+" "+changedBy;
              else if(prevValue != null && currValue == null)
          history = history + styleStart + bnd.getString("sdp.purchase.request.number") + styleEnd + " "+prevValue+" "+bnd.getString("sdp.purchase.requests.history.detachedby")+" "+changedBy;
          }
          else if("COSTCENTER".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.admin.addnew.costcenterlabel") + styleEnd + " " +changed_from +" ";
             if(prevValue==null)
              prevValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(prevValue)+"' "+to+" ";
             if(currValue==null)
              currValue=unassigned;
              history = history + "'"+XSSEncoder.getInstance().encodeHTML(currValue)+"' "+by+" "+changedBy;

          }
          else if("APPROVERID".equals(colName)){
              // Only an approver being added or removed is described. A row where both values are
              // set, or both are null, adds nothing but the trailing line break.
              if(prevValue == null && currValue != null)
                history = history + styleStart + bnd.getString("sdp.purchase.history.poapprover") + styleEnd + " '"+ getEncodedRequesterName(Long.valueOf(currValue)) +"' "+bnd.getString("sdp.purchase.history.addedby")+" "+changedBy;
              else if(prevValue != null && currValue == null)
                history = history + styleStart + bnd.getString("sdp.purchase.history.poapprover") + styleEnd + " '"+ getEncodedRequesterName(Long.valueOf(prevValue)) +"' "+bnd.getString("sdp.purchase.history.removedby")+" "+changedBy;
          }
          else if("POCUSTOMID".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.history.custpoid")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("PONAME".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.listViewI.poName")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("DATEREQUIRED".equals(colName)){
              // A side that is null is shown as "-".
              String preDate = "-";
              String currDate = "-";
              if(prevValue != null)
                preDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(prevValue)));
              if(currValue != null)
                currDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currValue)));
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.receivedBy") + styleEnd + " " + changed_from + " '" + preDate + "' " + to + " '" + currDate + "' " + by + " " + changedBy + " " +bnd.getString("sdp.purchase.history.on")+" " + operationTime + "";
          }
          else if("DATEORDERED".equals(colName)){
              String preDate = "-";
              String currDate = "-";
              if(prevValue != null)
                preDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(prevValue)));
              if(currValue != null)
                currDate = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currValue)));
              history = history + styleStart +bnd.getString("sdp.purchase.common.po")+" "+  bnd.getString("sdp.purchase.addNew.Pview.CDate") + styleEnd + " " + changed_from + " '" + preDate + "' " + to + " '" + currDate + "' " + by + " " + changedBy + " "+bnd.getString("sdp.purchase.history.on")+" " + operationTime + "<br>";
          }
          else if("SHIPTO".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.admin.purchasedefault.shippingaddress")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("BILLTO".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.admin.purchasedefault.billingaddress")+ styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("REMARKS".equals(colName)){
              if(prevValue == null)
                prevValue = "-";
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.remark") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("TERMS".equals(colName)){
              if(prevValue == null)
                prevValue = "-";
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.terms") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("STATUSID".equals(colName)){
             // Approved and Rejected get the short form "PO <status> by". Any other status is
             // shown as a change from the previous value to the current one.
             if(currValue.equals("Approved") || currValue.equals("Rejected")){
                 history = history + styleStart + bnd.getString("sdp.purchase.common.po") + styleEnd + " " + currValue +" "+ by+" "+changedBy;
             }else{
                 history = history + styleStart + bnd.getString("sdp.reportcols.mod4.postatus") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue +"' "+by + " "+ changedBy;
             }
            if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")){
               // Comments are encoded first, and then only the encoded line-break tag is turned
               // back into a real "<br>". A line break is the one piece of markup the text can
               // carry.
               comments = XSSEncoder.getInstance().encodeHTML(comments);
               comments = comments.replaceAll("&lt;br&gt;", "<br>");
               history = history+ " "+bnd.getString("sdp.common.comments")+" :[ "+comments+" ]";
           }
            // The note for the "zia" operation is never added in the asset build.
            if(ServiceDeskUtil.getInstance().isAssetBuild() == false && "zia".equals(operation)){
                   history = history+" <br>"+bnd.getString("approvalemail.action.byemail")+"&nbsp;"+":"+"&nbsp;"+bnd.getString("admin.zia");
            }
          }
          else if("COMMENTS".equals(colName)){
              // A comment change is shown only when both the old and the new value contain
              // "pendingapproval", and it is then shown as an approval. Every other comment change
              // adds just the line break.
              if(prevValue.contains(("pendingapproval")) && currValue.contains(("pendingapproval"))){
              history = history + styleStart + bnd.getString("sdp.purchase.common.po") + styleEnd + " Approved " + by + " " + changedBy;
              if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")){
                  comments = XSSEncoder.getInstance().encodeHTML(comments);
                  comments = comments.replaceAll("&lt;br&gt;", "<br>");
                  history = history + " "+bnd.getString("sdp.common.comments")+" :[ " + comments +" ]";
              }
            }
          }else if ((!ServiceDeskUtil.getInstance().isAssetBuild()) && ("APPROVAL_VERIFIED".equals(operation))) {
                  // The "verified by" heading is written at most once per history string. The
                  // check searches all the text built so far for the localized label, so an
                  // earlier row that already produced that label also suppresses it.
                  if(!(history.contains(bnd.getString("zia.approval.verifiedby")))){
                   history = history+bnd.getString("zia.approval.verifiedby")+" "+bnd.getString("sdp.common.by")+" : "+"<b>"+changedBy+"</b>"+"<br>";
                  }
                   if("APPROVAL_MAIL_CONTENT".equals(colName)){
                   history = history+bnd.getString("zia.approval.mailcontent")+"&nbsp;"+":"+"&nbsp;"+"<b>"+currValue+"</b>";
                   }else if("ZIA_PREDICTED_AS".equalsIgnoreCase(colName)){
                   history = history+bnd.getString("zia.approval.predictedas")+"&nbsp;"+":"+"&nbsp;"+"<b>"+currValue+"</b>";
                   }else if("USER_VERIFIED_AS".equalsIgnoreCase(colName)){

                   history = history+bnd.getString("zia.approval.verifiedas")+"&nbsp;"+":"+"&nbsp;"+"<b>"+currValue+"</b>";
                }
         }
          else if("REQUESTERID".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.history.porequester") + styleEnd + " " + changed_from + " ";
              // Requester columns hold user IDs. Each ID is resolved to a name that comes back
              // already encoded, and a null ID shows the localized unassigned label.
              if(prevValue!=null)
              prevValue = getEncodedRequesterName(Long.valueOf(prevValue));
              else
              prevValue = unassigned;
              history = history + "'"+prevValue+"' " +to+" ";
              if(currValue!=null)
              currValue = getEncodedRequesterName(Long.valueOf(currValue));
              else
              currValue = unassigned;
              history = history + "'"+currValue+"' "+by+" "+changedBy;
          }
          else if("SIGNAUTHORITY".equals(colName)){
              if(prevValue == null)
                prevValue = "-";
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.signAuth") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " "+ changedBy;
          }
          else if("PURCHASEORDERITEMID".equals(colName)){
              // This follows the same add-or-remove rule as approvers, keyed on the item value.
              if(prevValue == null && currValue != null)
          history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+ currValue+"' "+bnd.getString("sdp.purchase.history.addedby")+" "+changedBy;
              else if(prevValue != null && currValue == null)
          history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+ prevValue+"' "+bnd.getString("sdp.purchase.history.removedby")+" "+changedBy;
          }
          else if("SERIALNO".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              // Item-level rows are written only when RELATIVECOLUMN is set. RELATIVECOLUMN_VALUE
              // names the item and is read without encoding, so it is encoded here.
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("ae.cmdb.source.serialNo") + " " + bnd.getString("sdp.common.for")+" " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("DESCRIPTION".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(prevValue == null)
              prevValue = "-";
              if(currValue == null)
              currValue = "-";
              // Item descriptions turn encoded line breaks back into real "<br>" tags, the same
              // way comments are shown.
              if(relativeCol!=null)
            history = history + styleStart + bnd.getString("ae.po.commom.itemdescription") + " " + bnd.getString("sdp.common.for")+" " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " '" + prevValue.replaceAll("&lt;br&gt;", "<br>") + "' "+to+" '"+currValue.replaceAll("&lt;br&gt;","<br>")+"' "+by+" "+changedBy;
          }
          else if("PARTNO".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(prevValue == null)
                  prevValue = "-";
              if(currValue == null)
                  currValue = "-";
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("ae.po.commom.itempartno") + " " + bnd.getString("sdp.common.for") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("QUANTITYORDERED".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              // Strips a trailing decimal point followed only by zeros. "5.0" and "5.00" become
              // "5", and "5." becomes "5", but "5.50" stays unchanged.
              currValue = currValue.replaceAll("\\.0*$", "");
              prevValue = prevValue.replaceAll("\\.0*$", "");
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.quanchangedfrom")+" " + prevValue + " "+to+" "+currValue+" "+by+" "+changedBy;
          }
          else if("PRICE".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("sdp.purchase.addNew.item.itemCost") + " " + bnd.getString("sdp.common.for") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " " + prevValue + " "+to+" "+currValue+" "+by+" "+changedBy;
          }
          else if("TAXRATE".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              if(relativeCol!=null)
                  history = history + styleStart + bnd.getString("sdp.purchase.history.item.taxRate") + " " + bnd.getString("sdp.common.for") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' " + bnd.getString("sdp.purchase.history.changedfrom") + " " + prevValue + " "+to+" "+currValue+" "+by+" "+changedBy;
          }
          else if("QUANTITYRECEIVED".equals(colName)){
              String relativeCol = (String)r.get("RELATIVECOLUMN");
              String relativeColVal = (String)r.get("RELATIVECOLUMN_VALUE");
              currValue = currValue.replaceAll("\\.0*$", "");
              prevValue = prevValue.replaceAll("\\.0*$", "");
              // Unlike the other item branches, this one does not check RELATIVECOLUMN. The
              // previous value is shown as the total that the received quantity is counted out of.
              history = history + styleStart + bnd.getString("sdp.common.item") + " " + styleEnd + "'"+XSSEncoder.getInstance().encodeHTML(relativeColVal) + "' "+bnd.getString("sdp.purchase.history.received")+" "+currValue + " "+bnd.getString("sdp.purchase.history.of")+" "+ prevValue+" "+by+" "+changedBy;
          }
          else if("PRICEADJUST".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.priceAdj") + styleEnd + " " + changed_from + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("TOTALPRICE".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.common.totalcost") + styleEnd + " " + changed_from + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("SHIPPINGPRICE".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.ship") + styleEnd + " " + changed_from + " '" + prevValue + "' "+to+" '"+currValue+"' "+by+" "+changedBy;
          }
          else if("SALESTAXPERCENT".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.addNew.Pview.salesTax") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("ADDITIONALTAXPERCENT".equals(colName)){
              history = history + styleStart + bnd.getString("sdp.purchase.newpo.additionaqltax") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("EXCHANGERATE".equals(colName)){
              history = history + styleStart + bnd.getString("ae.exchangeRate") + styleEnd + " " + changed_from + " '" + prevValue + "' " + to + " '" + currValue + "' " + by + " " + changedBy;
          }
          else if("WOID".equals(colName)){
              // Only the six listed work-order operations produce text. Any other operation on
              // WOID adds just the line break.
              if("ASSOCIATE_WO".equals(operation)){
              history = history + bnd.getString("sdp.purchase.history.associated.frompo.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }else if("DETACH_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.detached.frompo.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }else if("ASSOCIATED_TO_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.associated.fromreq.text") + " " + currValue + " " + by + " " + changedBy;
              }else if("DETACHED_FROM_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.detached.fromreq.text") + " " + currValue + " " + by + " " + changedBy;
              }else if("DELETE_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.delete.fromreq.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }else if("RESTORE_WO".equals(operation)){
               history = history + bnd.getString("sdp.purchase.history.restore.fromreq.text",new Object[]{currValue}) + " " + by + " " + changedBy;
              }
          }
          // Every diff row ends with one line break, even when no branch matched, so the output
          // has one line per row of this history entry.
          history = history + "<br>";
      
      }
   return history;
   }

    /**
     * Maps a first name to its AaaUser USER_ID. getRequesterName does the reverse lookup.
     */
    public Long getRequesterID(String requester) throws Exception{
        return (Long)DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),requester,0),"USER_ID");
    }

    public String getRequesterName(Long requesterID) throws Exception{
        String reqName = (String)DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),requesterID,0),"FIRST_NAME");
        return reqName;
    }

    /**
     * Returns null when no name is found for the ID. Otherwise it returns the name HTML-encoded
     * for the history text.
     */
    private String getEncodedRequesterName(Long requesterID) throws Exception{
        String reqName = getRequesterName(requesterID);
        return (reqName == null) ? null : XSSEncoder.getInstance().encodeHTML(reqName);
    }

	 public HashMap getPOItemDetails(String poID) throws Exception{
		// The insertion-ordered map keeps the summary keys in the order they are put.
		HashMap item_details = new LinkedHashMap(3); 
    	try{
    		//JOIN purchase order,item,software,componentdef,compdefsoft, lot, ServiceInfo and PRRequestedItems tables
    		SelectQuery sq = new SelectQueryImpl(
                    Table.getTable("PurchaseOrder"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrder","*"));
            sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
            sq.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SWMANUFACTURERID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "ITEMID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "REQUESTID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "ITEMNAME"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "QUANTITY"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "RECEIVED"));
            sq.addSelectColumn(Column.getColumn("ServiceInfo", "*"));
			String[] columns = {"PURCHASEORDERID"};
            String[] columns1 = {"PURCHASEORDERITEMID"};
            String[] columns2 = {"COMPONENTID"};
            String[] columns3 = {"SOFTWAREID"};
            String[] columns4 = {"REQUESTID"};
            String[] columns5 = {"SERVICEINFOID"};
            sq.addJoin(new Join("PurchaseOrder","PurchaseOrderItem",columns,columns,1));
            sq.addJoin(new Join("PurchaseOrderItem","PurchaseLot",columns1,columns1,1));
            sq.addJoin(new Join("PurchaseOrderItem","ComponentDefinition",columns2,columns2,1));
            sq.addJoin(new Join("ComponentDefinition","ComponentDefinitionSoftware",columns2,columns2,1));
            sq.addJoin(new Join("ComponentDefinitionSoftware","SoftwareList",columns3,columns3,1));
            sq.addJoin(new Join("PurchaseOrder","PRPOAssociation",columns,columns,1));
            sq.addJoin(new Join("PRPOAssociation","PRRequestedItems",columns4,columns4,1));
            sq.addJoin(new Join("PurchaseOrderItem","ServiceInfo",columns5,columns5,1)); //NO I18N
            // A non-numeric poID throws NumberFormatException before any query runs.
            sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), new Long(poID), 0));
			// The joins load all related rows into this one DataObject, and the item, lot,
			// software and request lookups below filter it rather than query again.
			DataObject poDO = DataAccessUtil.getInstance().get(sq);
			Row poRow = poDO.getFirstRow("PurchaseOrder");
	
			
			String poCustomId = (String)poRow.get("POCUSTOMID");
			Boolean isServicePresent = false;
            Boolean isOtherPresent = false;
            Boolean isSoftwareLicensePresent = false;
            Boolean isAssetPresent = false;
            Boolean isWorkstationPresent = false;
            
            Hashtable items = new Hashtable();
            SoftwareUtil sutil = new SoftwareUtil();
			Iterator poIt = poDO.getRows("PurchaseOrderItem");
			while(poIt.hasNext()){
                Properties prop = new Properties();
                Boolean isService = false;
                Boolean isOther = false;
                Boolean isSWLicense = false;
                Boolean isAsset = false;
                Boolean isWorkstation = false;

				Row poItemRow = (Row)poIt.next();
                Double quanOrdered = (Double)poItemRow.get("QUANTITYORDERED");
                double tempQuanOrdered = quanOrdered;
				Long poItemId = (Long)poItemRow.get("PURCHASEORDERITEMID");
				Long compId = (Long)poItemRow.get("COMPONENTID");
				String categoryName = getPurchaseCategory((Long)poItemRow.get("CATEGORYID"));
                prop.put("purchaseorderitemid",poItemId);
				String itemName = (String)poItemRow.get("ITEMNAME");
				prop.put("ItemName",itemName);
				// A null category, or one other than these three, leaves every type flag false,
				// but the item is still listed.
				if(categoryName!=null && "Services".equals(categoryName))
				{
                    isService = true;
					prop.put("serviceId",(Long)poItemRow.get("SERVICEINFOID"));
				}
                else if(categoryName!=null && "Others".equals(categoryName))
                {
                    isOther = true;
                }
				else if(categoryName!=null && "Assets".equals(categoryName))
				{
					// Under Assets, a linked software definition marks the item as a software
					// license; otherwise it is classed as a workstation or a plain asset.
					Row compDefSoftRow = poDO.getRow("ComponentDefinitionSoftware",new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),compId,0));
					if(compDefSoftRow!=null)
					{
                        isSWLicense = true;

						Row swRow = poDO.getRow("SoftwareList",new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),compDefSoftRow.get("SOFTWAREID"),0));
						prop.put("softwareId",compDefSoftRow.get("SOFTWAREID"));
						if(swRow!=null)
						{
							prop.put("licenseTypes",sutil.getSoftwareLicenseType((Long)swRow.get("SWMANUFACTURERID")));
							prop.put("SWMANUFACTURERID",(Long)swRow.get("SWMANUFACTURERID"));
						}
					}
					else
					{
						//checking for workstation or server component types
                        Criteria cri=new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0);
                        // Outside IT helpdesk mode, no workstation check is made and every
                        // non-software asset counts as a plain asset.
                        if(MDHSettings.getInstance().isITHelpdesk()){

                            Criteria c = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")),0);
                            // A component whose type is either Workstation or Server counts as a
                            // workstation here.
                            c = c.or(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")),0));
                            cri=cri.and(c);

                            Row compDefWSRow = poDO.getRow("ComponentDefinition",cri);
							if(compDefWSRow!=null)
							{
                            	isWorkstation = true;
							}
							else
							{
                            	isAsset = true;
							}
                        }
                        else
                        {
                            isAsset = true;
                        }
					}
				}
					
                prop.put("isService",isService);
                prop.put("isOther",isOther);
                prop.put("isSWLicense",isSWLicense);
                prop.put("isAsset",isAsset);
                prop.put("isWorkstation",isWorkstation);
                prop.put("quanOrdered",quanOrdered);
				// Only one lot row is read per item, matched on the item id, and its
				// QUANTITYRECEIVED alone is compared with the ordered amount.
				Row poLotRow = poDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
				if(poLotRow != null)
				{
                    Double quanReceived = (Double)poLotRow.get("QUANTITYRECEIVED");
                    // Unboxing throws NullPointerException if the lot has no QUANTITYRECEIVED
                    // value; the same holds for QUANTITYORDERED above.
                    double tempQuanReceived = quanReceived;
					if(tempQuanReceived<tempQuanOrdered)
					{
						// Only the outstanding amount is offered. For example, 10 ordered with 4
						// received gives a quantity of 6.0.
						double diff = tempQuanOrdered-tempQuanReceived;
						prop.put("quantity",diff);
						prop.put("tempQuanReceived",tempQuanReceived);
					}
					else
					{
						// An item whose lot shows it fully received is dropped here: it gets no
						// entry in ITEMS and does not set any of the presence flags below.
						continue;
					}		
				}
				else
				{
					// With no lot row, nothing counts as received, so the whole ordered amount is
					// outstanding.
					prop.put("quantity",tempQuanOrdered);
					prop.put("tempQuanReceived",0.0);
				}
				if(poDO.containsTable("PRRequestedItems")) 
				{
					// Request rows are matched by item name, not item id, so items sharing a name
					// get the same request list.
					prop.put("prdetails",getPurchaseRequestDetails(poDO,itemName));												
				}
                // ITEMS is keyed by the item id as a string.
                items.put(""+poItemId,prop);
                // The summary flags reflect only items that are still outstanding, because fully
                // received items skipped the loop body earlier.
                if(isAsset)isAssetPresent = true;
                if(isSWLicense)isSoftwareLicensePresent = true;
                if(isWorkstation)isWorkstationPresent = true;
                if(isService)isServicePresent = true;
                if(isOther)isOtherPresent = true;
			}
            item_details.put("isServicePresent",isServicePresent);
            item_details.put("isOtherPresent",isOtherPresent);
    		item_details.put("isAssetPresent",isAssetPresent);
    		item_details.put("isWorkstationPresent",isWorkstationPresent);
            item_details.put("isSoftwareLicensePresent",isSoftwareLicensePresent);
            item_details.put("ITEMS",items);
            item_details.put("poCustomId",poCustomId);
		}
		catch(Exception e)
        {
			// The error is logged and rethrown, so callers never receive a partly filled map.
			e.printStackTrace();
			throw e;
		}
        return item_details;
     }

    /**
	 * <p> Method get the PR Information from Purchase Table like quantity and Received values . </p>  
	 * <p>ListFormat.</p>
	 * @param purchaseDO - DataObject
	 * @param itemName - String
	 * @return listObj
	 */
	private List getPurchaseRequestDetails(DataObject purchaseDO, String itemName) throws Exception{
		List listObj = new ArrayList();
		try{
		Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "ITEMNAME"),itemName, 0, false);
		Row prRow  = null;
		Iterator it = purchaseDO.getRows("PRRequestedItems", criteria);
		while(it.hasNext()){
			prRow = (Row)it.next();
			Map prdetails = new LinkedHashMap();
			prdetails.put("REQUESTID",(Long)prRow.get("REQUESTID"));
			prdetails.put("QUANTITY",(Double)prRow.get("QUANTITY"));
			prdetails.put("RECEIVED",(Double)prRow.get("RECEIVED"));
			listObj.add(prdetails);
			}
		}catch(Exception exp){
			// Errors are only logged, so the caller may get a partial or empty list.
			exp.printStackTrace();
		}
		
		return listObj;
	}

	/**
	 * To receive the selected items from a PO.
	 * Returns "Items Received" if all the items of the PO are received, "Partially Received" otherwise,
	 * or a failure message if the number of IT assets allowed by the license is exceeded.
	 */
	public String receiveItems(HttpServletRequest request, ServiceDeskUtil sdUtil, Long userID) throws Exception {
    	boolean isLicenseViolated = false;
    	double totalReceivedQuantity = 0;
    	double totalActualReceivedQuantity = 0;
		Map map = request.getParameterMap();
		String poID = request.getParameter("poID");
		StringUtil strUtil = new StringUtil();
		Vector assetIds = new Vector();
		Hashtable<String, Long> existingSerTagWS = new Hashtable<String, Long>();
    	String[] enableSerTagAsBarcode = null;
    	// By default the boolean value is set as true.
    	boolean isPOReceived = true;
		try
		{
			DataObject poDO = getPODataObject(new Long(poID));
			Row poRow = poDO.getFirstRow("PurchaseOrder");
			Long currentStatusId = (Long)poRow.get("STATUSID");
			Long dateReceived = new Long(System.currentTimeMillis());
			Long vendorID = (Long)poRow.get("VENDORID");
			poRow.set("DATERECEIVED",dateReceived);
			DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(Long.valueOf(poID));
			Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
			Double poExchangeRate = (Double)poVendorCurrencyRow.get("EXCHANGERATE");
			// The transaction starts only after the PO and currency rows are read. Everything from
			// here until the commit is undone by the rollback in the catch blocks.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			DataObject poItemDO = DataAccessUtil.getInstance().get("PurchaseOrderItem", new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),new Long(poID),0));
			int countforLicenseCheck = 0;
			String[] prodExtIDs = request.getParameterValues("productextid");
			// A receive with nothing ticked fails through the generic catch, so it also rolls back
			// and adds the update-failure message.
			if(prodExtIDs == null)
			{
				throw new Exception("No items were selected to receive");
			}
			// Each selection value has the form "<purchaseOrderItemId>_<requestId>", with
			// requestId 0 for quantity not tied to a purchase request. Both membership checks
			// below rely on this format.
			String prodExtStr = strUtil.makeString(prodExtIDs);
			Vector prodExtVector = strUtil.makeVector(prodExtStr, ",");
			boolean isItemsReceived = false;
			DataObject prDO = null;
			// Maps each purchase request raised for this PO to a site id. That site id later
			// becomes the asset location and the license site.
			Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(new Long(poID));
			Long[] requestIds = getRequestIds(requestDetails);
			// With no linked requests, the single sentinel 0 stands for "no PR". Later checks on
			// requestIds[0] != 0 depend on this.
			if(requestIds == null)
			{
				requestIds = new Long[1];
				requestIds[0] = 0L;
			}
			else
			{
				// Receiving against PR-linked items also changes the requests' received counts, so
				// the ModifyPR role is required up front.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR")){
					throw new Exception(new SDResourceBundle(request).getString("ae.purchase.receive.items.for.pr.associated.nomodifyrole"));
				}
				prDO = new PurchaseRepository().getProducts(requestIds, false);
			}
			//Requests whose items are received here, to notify their users
			List<Long> receivedRequestIds = new ArrayList<Long>();
			Iterator it = poItemDO.getRows("PurchaseOrderItem");
			while(it.hasNext())
			{
				DataObject plDO = ResourcesUtil.getInstance().constructDataObject();
				Row poItemRow = (Row)it.next();
				Double quantityOrdered = (Double)poItemRow.get("QUANTITYORDERED");
				Double price = (Double)poItemRow.get("PRICE");
				// Divides the item price by the PO exchange rate, and the divided value becomes
				// the asset and license cost. For example, 100 at rate 2 gives 50. The rate must
				// be present, since unboxing a null fails.
				price = (price)/poExchangeRate;
				String poItemName = (String)poItemRow.get("ITEMNAME");
				Long poItemExtId = (Long)poItemRow.get("PURCHASEORDERITEMID");
				double quantityToCheck = ((Double)poItemRow.get("QUANTITYORDERED")).doubleValue();
				Long compId = null;
				 Long component = null;
	             String resrcType = null;
	             boolean isITResource = false;
	             boolean isWorkstation = false;
	             boolean isSWLicense = false;
	             boolean isServer = false;
	             // Only the Assets category resolves a component type and resource type. For other
	             // categories all flags stay false, and the per-unit branch below is skipped.
	             String itemCategory = getPurchaseCategory((Long)poItemRow.get("CATEGORYID"));
	             if("Assets".equals(itemCategory)){
	             	// CompId is used for software product type
	             	compId = (Long)poItemRow.get("COMPONENTID");
	             	component = (Long) poItemRow.get("COMPONENTID");
	             	DataObject compDO = DataAccessUtil.getInstance().get("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),compId,0));
	             	Row compRow = compDO.getFirstRow("ComponentDefinition");
	             	Long compTypeId = (Long)compRow.get("COMPONENTTYPEID");
	             	DataObject comTypeDo = DataAccessUtil.getInstance().get("ComponentType",new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),compTypeId,0));
	             	Row comptypeRow = comTypeDo.getFirstRow("ComponentType");
	             	Long resrcTypeId = (Long)comptypeRow.get("RESOURCETYPEID");
	             	DataObject resrcDo = DataAccessUtil.getInstance().get("ResourceType",new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resrcTypeId,0));
	             	Row resrcRow = resrcDo.getFirstRow("ResourceType");
	             	resrcType = (String)resrcRow.get("TYPE");
	             	isITResource = AssetUtil.getInstance().isITResource(component);
	             	String compType = getComponentType(component);
	             	if(compType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))){
			           	isWorkstation = true;
			        }else if(compType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
			           	isServer = true;
			        }else if(compType.equals(AssetUtil.getInstance().getEditedProductType("Software")))
			        {
				     	isSWLicense = true;
			        }
	             }
	             // One purchase lot is kept per PO item and reused across receipts. Its
	             // QUANTITYRECEIVED is the running total already received.
	             DataObject tempPlDO = DataAccessUtil.getInstance().get("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), poItemExtId, 0));
	             Double partialReceivedQuan = 0.0;
	            
	            Double receiveQuantity = 0.0;
				Row plRow = null;
	             if(tempPlDO.containsTable("PurchaseLot"))
	             {
	            	 plRow = tempPlDO.getFirstRow("PurchaseLot");
	            	 partialReceivedQuan = (Double) plRow.get("QUANTITYRECEIVED");
	             }
	             else 
	             {
	            	 plRow = new Row("PurchaseLot");
	            	 plRow.set("PURCHASEORDERITEMID", (Long)poItemRow.get("PURCHASEORDERITEMID"));
	            	 partialReceivedQuan = (Double) plRow.get("QUANTITYRECEIVED");
	            	 tempPlDO.addRow(plRow);
	             }
	             double actualReceivedQuantity = 0;	
	             double totalQuanReceived = 0;
	             // HashMap contains the quantity received for the PR items which belongs to a PO!
	             Map<String, Double> itemsReceivedForRequests = null;
	             if(requestIds[0]!=0){
	            	 itemsReceivedForRequests = new LinkedHashMap<String, Double>();
	             }
	             Long[] newRequestIds = null; 
	             // If the PO is PR-linked but the user also ticked the non-PR share of this item
	             // ("_0"), request 0 is appended so that share gets its own pass.
	             if(requestIds[0]!=0 && prodExtVector.contains(poItemExtId+"_"+0)){
	            	 newRequestIds = Arrays.copyOf(requestIds, requestIds.length+1);
	            	 newRequestIds[requestIds.length] = 0L;
	             }else{
	            	 newRequestIds = Arrays.copyOf(requestIds, requestIds.length);
	             }
	             for(Long requestId : newRequestIds)
	             {
	            	 	boolean isUpdatePRItemReceiveQuantity = false;
	             		if(!prodExtVector.contains(poItemExtId+"_"+requestId))
		     			{
		     				logger.log(Level.INFO,"PO Ext ID not selected to receive ::: "+poItemExtId);
		     				continue;
		     			}
	             			// Parameter names follow the same "<field>_<itemId>_<requestId>"
	             			// suffix as the selection values.
	             			String [] quanForItem = (String []) ((String [])map.get("quantity_"+poItemExtId+"_"+requestId));
	             			if(quanForItem!=null){
	             				//requestId could be zero if item is not coming from PR---> That's why condition is used!
		             			if(requestId > 0 && !receivedRequestIds.contains(requestId)){
		             				receivedRequestIds.add(requestId);
		             			}
		             			double prItemActualReceiveQuantity = 0;
		            			if(quanForItem!=null)
		            			{
		            				 receiveQuantity = Double.parseDouble(quanForItem[0]);
		            				 // Caps the receipt at what is still outstanding. For example,
		            				 // ordered 10 with 7 already received and 5 entered gives 3.
		            				 if(receiveQuantity + partialReceivedQuan > quantityOrdered){
		            					 receiveQuantity = quantityOrdered - partialReceivedQuan;
		            				 }
		            				 //In case of PR items, the PR's received column has to be updated too.
		            				 if(requestId!=0){
		            					 itemsReceivedForRequests.put(requestId+"_"+poItemName, receiveQuantity);
		            				 }
		            			}
		            			int serTagArrayLength = 0, serTagCnt = 0;
		            			Vector existingSerTagVector= new Vector();
		            			String[] serviceTagArray=null;
			            		if(isWorkstation || isServer){
			                		enableSerTagAsBarcode = (String[])map.get("enableSerTagAsBarcode_"+ poItemExtId+"_"+requestId);
			            			if(map.get("servicetag_"+ poItemExtId+"_"+requestId) != null){
			            				String [] serviceTag = (String[])((String [])map.get("servicetag_"+ poItemExtId+"_"+requestId));
			            				// Service tags arrive as one comma-separated string. Blank
			            				// entries are dropped so they don't use up a unit. Tags
			            				// are then handed out to created workstations in order,
			            				// and units beyond the tag count get none.
			            				serviceTagArray = serviceTag[0].split(",");
			            				//Remove blank entries
			            				ArrayList<String> list = new ArrayList<String>();
			            			    for (String s : serviceTagArray) {
			            			        if(!"".equals(s.trim())){
			            			        	list.add(s); 
			            			        }
			            			    }
			            			    if(list.size()>0)
			            			    {
				            			    serviceTagArray = list.toArray(new String[list.size()]);
				            			    existingSerTagVector = getAllConFlictedServiceTags(serviceTagArray);
				            			    serTagArrayLength = serviceTagArray.length;
			            			    }	
			            				
			            			}
				             	}
			            		if(isITResource){
			            			// Counts units the user asked to receive for IT resources. The
			            			// difference from totalActualReceivedQuantity is reported as
			            			// the licence failure count.
			            			totalReceivedQuantity += receiveQuantity;
			            		}
		            			ConcurrentHashMap licenseProps= ServiceDeskUtil.getInstance().getLicenseProperties();
		    					String allowedWS = (String) licenseProps.get("NoOfDevices");
		    					long wsCount=0;
		    					// The device count is read once per item/request pass and not
		    					// refreshed. Units added earlier in this call are tracked through
		    					// countforLicenseCheck instead.
		    					wsCount = AssetUtil.getInstance().getWorkstationCount();
		    					
			            		int quantCnt = 1;
			            		// The counter starts at the quantity already received, so asset
			            		// numbering continues from earlier receipts. For example, 3
			            		// already received and 2 now gives names ending [4] and [5]. A
			            		// fractional quantity runs ceil times: 2.5 gives three iterations.
			            		for(double i=partialReceivedQuan; i<receiveQuantity+partialReceivedQuan; i++)
			        			{	
			        				if("Assets".equals(itemCategory))
			            			{
			            				String [] license = {""};
			            				//to get the license key..
			            				if(isSWLicense){
				            			String [] licenseKeys = (String []) (map.get("key_"+ poItemExtId+"_"+requestId));
				            			String keyArray[] = licenseKeys[0].split(",");
				            			if(keyArray.length>0){
				            				license[0] = keyArray[0];
				            			}else{
				            				license[0]="";
				            			}
			            				quantCnt++;
			            				}
			            				DataObject daob =ResourcesUtil.getInstance().constructDataObject();
						    			String assetName = null;
						    			if(isITResource){
					    						if(!allowedWS.equalsIgnoreCase("unlimited"))
					    						{
					    							long allowedWSCount=Long.parseLong(allowedWS);
					    							// The limit is reached once existing devices plus
					    							// units added in this call equal the allowance. For
					    							// example, with an allowance of 100 and 98 devices,
					    							// two more are accepted and the third is refused. A
					    							// refused unit skips the rest of the loop body, so
					    							// it is not counted as received.
					    							if(allowedWSCount<=wsCount+countforLicenseCheck)
					    							{
					    								isLicenseViolated = true;
					    								// Marks this pass so the PR received quantity is
					    								// later overwritten with the units actually created
					    								// rather than the requested amount.
					    								isUpdatePRItemReceiveQuantity = true;
					    								continue;
					    							}
					    							else{
					    								countforLicenseCheck++;
					    							}
					    						}
					    					 //used for PR items receive quantity information ::: Add only those items which are successfully added..
					    			    	prItemActualReceiveQuantity += 1;
				    			    		totalActualReceivedQuantity += 1;
				    			    	}   
						    			Row resourceRow = AssetUtil.getInstance().getResourceRow();
						    			resourceRow.set("COMPONENTID",component);
						    			resourceRow.set("PURCHASELOTID",plRow.get("PURCHASELOTID"));
						    			String componentName = AssetUtil.getInstance().getComponentName(component);
						    			String poCustomID = (String) poRow.get("POCUSTOMID");
						    			// Strips a trailing ".0" from the double counter. For
						    			// example, 4.0 becomes "4".
						    			String nameAddition = String.valueOf(i+1.0).replaceAll("\\.0*$", ""); 
						    			if(requestId == 0L)
						    			{
						    				assetName = componentName+" - PO# "+poCustomID+"["+nameAddition+"]";
						    			}
						    			else
						    			{
						    				assetName = componentName+" - PO# "+poCustomID+"["+nameAddition+"] - PR# "+requestId;
						    			}
						    			resourceRow.set("RESOURCENAME", assetName);
						    			resourceRow.set("VENDORID",vendorID);
						    			resourceRow.set("ACQUISITIONDATE",dateReceived);
						    			// Under an MSP licence the site comes from the request
						    			// parameter. Otherwise it comes from the linked PR, so
						    			// non-PR units (request 0) get no location row.
						    			if(ServiceDeskUtil.getInstance().isMSPLicense())
						    		    {
						    		      if (!resrcType.equals("Consumable") && !isSWLicense)
						    		      {
						    		        String siteId = request.getParameter("siteId");
						    		        if ((siteId != null) && (!"null".equals(siteId)))
						    		        {
						    		          resourceRow.set("SITEID", siteId);
						    		        }
						    		        Row resLoc = new Row("ResourceLocation");
						    		        // The location row is keyed by the new resource row's
						    		        // RESOURCEID so the two are persisted together.
						    		        resLoc.set("RESOURCEID", resourceRow.get("RESOURCEID"));
						    		        resLoc.set("LOCATION", "-");
						    		        resLoc.set("SITEID", siteId);
						    		        tempPlDO.addRow(resLoc);
						    		      }
						    		    }
						    			 else if(!"Consumable".equals(resrcType) && requestDetails.get(requestId) != null && !isSWLicense){
							    				 Row resLoc = new Row("ResourceLocation");
									     		 resLoc.set("RESOURCEID", resourceRow.get("RESOURCEID"));
									     		 resLoc.set("LOCATION", "-");
									     		 resLoc.set("SITEID", requestDetails.get(requestId));
									     		 tempPlDO.addRow(resLoc);
							    		 }
						    			Long swwarrantyExpiry=null;
						    			if(component!=null && vendorID!=null)
						    			{
						    				Criteria compVendorCriteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), component, 0);
						    				compVendorCriteria.and(new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorID, 0));
						    				DataObject compVendorDO = DataAccessUtil.getInstance().get("ComponentVendor", compVendorCriteria);
						    				if(compVendorDO.containsTable("ComponentVendor"))
						    				{
						    					Row row = compVendorDO.getFirstRow("ComponentVendor");
						    					java.lang.Long warrYears = (java.lang.Long)row.get("WARRANTYPERIODYRS");
						    					java.lang.Long warrMonths = (java.lang.Long)row.get("WARRANTYPERIODMTHS");
						    					if(warrYears==null){
						    						warrYears = 0L;
						    					}
						    					if(warrMonths==null){
						    						warrMonths = 0L;
						    					}
						    					// Zero or missing warranty leaves the expiry null,
						    					// and the software license then also gets no
						    					// warranty expiry.
						    					if(warrYears==0 && warrMonths==0)
						    					{
						    						resourceRow.set("WARRANTYEXPIRY", null);
						    					}else{
						    					Calendar c1 = Calendar.getInstance(Locale.US);
						    		            c1.setTimeInMillis(dateReceived);
						    		            // Fields 1 and 2 are Calendar.YEAR and
						    		            // Calendar.MONTH. For example, receipt on 31 January
						    		            // plus one month lands on the last day of February.
						    		            c1.add(1, (int)warrYears.longValue());
						    		            c1.add(2, (int)warrMonths.longValue());
						    		            resourceRow.set("WARRANTYEXPIRY", c1.getTimeInMillis());
						    		            swwarrantyExpiry=new Long(c1.getTimeInMillis());
						    					}
						    				}	
						    			}
						    			Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
						    			resourceRow.set("RESOURCESTATEID", asStateId);
						    			//Adding default values for additional fields
		    				            HashMap<String, String> fieldMap = AssetUtil.getInstance().getDefaultValuesForAdditionalFields("Resource_Fields");
		    				            if(!fieldMap.isEmpty())
		    				            {
		    				                Row resourceFieldRow = new Row("Resource_Fields");
		    				                Set columns = fieldMap.keySet();
		    				                Iterator colIterator = columns.iterator();
		    				                int index = 0;
		    				                while(colIterator.hasNext())
		    				                {
		    				                    // The key column is set once, before the first
		    				                    // default value, so the row is keyed only when
		    				                    // defaults exist.
		    				                    if(index++==0){
		    				                        resourceFieldRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		    				                    }
		    				                    String columnName = (String)colIterator.next();
		    				                    String value = fieldMap.get(columnName);
		    				                    resourceFieldRow.set(columnName, value );
		    				                }
		    				                daob.addRow(resourceFieldRow);
		    				            }
						    			if(isWorkstation || isServer){
						    				Row systemInfoRow = new Row("SystemInfo");
						    				systemInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
						    				systemInfoRow.set("WORKSTATIONNAME", assetName);
						    				if(isServer)
						    					systemInfoRow.set("ISSERVER", true);
						    				systemInfoRow.set("ISMANUALLYUPDATED", true); 
						    				// Tags are consumed one per unit through serTagCnt, so
						    				// tag N goes to the Nth unit created in this pass.
						    				if(serTagArrayLength!= 0 && serTagCnt<serTagArrayLength)
						    					{
						    						systemInfoRow.set("SERVICETAG",serviceTagArray[serTagCnt]);
						    						//If barcode has to be added add row!
						    						 if(enableSerTagAsBarcode!=null && "on".equals(enableSerTagAsBarcode[0])){
						    							 Row barcodeRow = new Row("Barcodes"); 
						    							 barcodeRow.set("BARCODE", serviceTagArray[serTagCnt]); 
						    							 // The resource points at the new barcode row's
						    							 // generated id, so both rows must stay in the same
						    							 // data object.
						    							 resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID")); 
						    							 daob.addRow(barcodeRow);
						    						 }
						    						 Long scannedWSId = getScannedWsIdForServiceTag(serviceTagArray[serTagCnt]);
						    						 //Keep conflicting service tags with the scanned workstation to reconcile later
						    						 if(existingSerTagVector.contains(serviceTagArray[serTagCnt].toUpperCase()) && AssetUtil.getInstance().isValidServiceTag(serviceTagArray[serTagCnt]) && scannedWSId != null)
						    						 {
						    							 existingSerTagWS.put(serviceTagArray[serTagCnt],scannedWSId);
						    						 }
						    						 serTagCnt++;
						    					}
						    				daob.addRow(systemInfoRow);
						    				
						    				//Adding default values for additional fields
		    				                HashMap<String, String> wsFieldMap = AssetUtil.getInstance().getDefaultValuesForAdditionalFields("Workstation_Fields");
		    				                if(!wsFieldMap.isEmpty())
		    				                {
		    				                    Row wsFieldRow = new Row("Workstation_Fields");
		    				                    Set columns = wsFieldMap.keySet();
		    				                    Iterator colIterator = columns.iterator();
		    				                    int index = 0;
		    				                    while(colIterator.hasNext())
		    				                    {
		    				                        if(index++==0){
		    				                            wsFieldRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
		    				                        }
		    				                        String columnName = (String)colIterator.next();
		    				                        String value = wsFieldMap.get(columnName);
		    				                        wsFieldRow.set(columnName, value );
		    				                    }
		    				                    daob.addRow(wsFieldRow);
		    				                } 
						    			}
						    			if(isSWLicense){	
								    		String typeOfLicense = request.getParameter("typeOfLicense_"+ poItemExtId+"_"+requestId);
								    		if("standard".equals(typeOfLicense)){
								    			String[] licenseType = (String[])((String [])map.get("licenseType_"+ poItemExtId+"_"+requestId));
								    			String[] licenseOption = (String[])((String [])map.get("licenseOption_"+ poItemExtId+"_"+requestId));
								    			String[] noOfIns = (String[])((String [])map.get("licenseCount_"+ poItemExtId+"_"+requestId));
								    		//kept warrantyExpiry,site,vendor
								    			if(noOfIns[0]!= null && !"".equals(noOfIns[0])){
								    				String licType = null;
								    				if(licenseType!=null){
								    					licType = licenseType[0];
								    				}
								    				String licOption = null;
								    				if(licenseOption!=null){
								    					licOption = licenseOption[0];
								    				}
							    					SoftwareUtil sutil = new SoftwareUtil();
							    					Long swId = sutil.getSoftwareId(compId);
								    				SoftwareLicenseForm f = new SoftwareLicenseForm();
										    		f.setComponentID(swId);
										    		f.setSite(requestDetails.get(requestId));
										    		if(licType!=null){
										    			f.setLicenseType(new Long(licType));
										    		}
										    		if(licOption!=null){
										    			f.setLicenseOption(new Long(licOption));
										    		}
										    		
										    		f.setVendorID(vendorID);
										    		f.setPurchaseDate(dateReceived.toString());
										    		f.setWarrentyExpiryDate(swwarrantyExpiry);
										    		Long noOfInstallations = null;
										    		// "Unlimited" installations are stored as a null
										    		// installation count, and users allowed stays null
										    		// as well.
										    		if("Unlimited".equals(noOfIns[0])){
										    		    f.setInstallationCount(null);
										    		}else{
										    			 noOfInstallations = new Long(noOfIns[0]);
										    			 f.setInstallationCount(noOfInstallations);
										    		}
										    		// One license record is created per received unit,
										    		// each with count 1 and the per-unit price.
										    		f.setLicenseCount(new Integer(1));
										    		f.setPurchaseCost(ServiceDeskUtil.getDouble2Dec(price));
										    		f.setLicenseKey(license[0]);
										    		f.setNoOfUsersAllowed(noOfInstallations);
										    		if(noOfInstallations!=null){
										    		    f.setCalLicenseCount(noOfInstallations);
										    		}
									    			new SoftwareRepository().getComponentDetails(swId);
									    			DataObject swLicTypeDetails = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(f.getLicenseType());
									    			String swInstallationType = null;
									    			if(swLicTypeDetails.containsTable("SoftwareInstallationTypes")){
									    				swInstallationType = (String)swLicTypeDetails.getFirstRow("SoftwareInstallationTypes").get("NAME");
									    			}
									    			String trackBy = null;
									    			if(swLicTypeDetails.containsTable("SoftwareComplianceTracking")){
									    				trackBy = (String)swLicTypeDetails.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
									    			}	
									    			f.setPurchaseLotId(plRow.get("PURCHASELOTID"));
									    			f.setPOCustomID(poCustomID);
									    			daob = new SoftwareLicenseFactory().addSoftwareLicense(f, false);
									    			tempPlDO.merge(daob);
								    			}
								    			else{
								    				continue;
								    			}
								    		}
								    		else if("upgrade".equals(typeOfLicense)){
								    			SoftwareUtil sutil = new SoftwareUtil();
				    					    	Long swId = sutil.getSoftwareId(compId);
								    			daob = addUpgradeLicenses(request,swId,requestId,poItemExtId,price,plRow.get("PURCHASELOTID"),poCustomID,tempPlDO,vendorID);
								    			// A null result from the upgrade step stops
								    			// receiving further units for this item/request
								    			// pass. The units created so far still count.
								    			if(daob==null){break;}
								    			tempPlDO.merge(daob);
								    		}
						    			}
						    			
						    			
				    		 			long currentTime = System.currentTimeMillis();
					    		 			Row asStateHisRow  = null;
				    		 			if(!isSWLicense){
				    		 				asStateHisRow  = new Row("ResourceStateHistory");
					   				 		asStateHisRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
					   				 		asStateHisRow.set("RESOURCESTATEID",asStateId);
					   				 		asStateHisRow.set("STARTTIME",new Long(currentTime));
					    		 			asStateHisRow.set("USERID",userID);
				    		 			}
					    		 		Row resourceCostRow = null;
					    		 		Row resourceToCostRow = null;
				    		 			if(!isSWLicense){
					    		 			resourceCostRow = new Row("ResourceCost");
					    		 			resourceCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
					    		 			resourceCostRow.set("RESOURCECOSTFACTORID",CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"));
					    		 			resourceCostRow.set("COST",ServiceDeskUtil.getDouble2Dec(price));
					    		 			resourceCostRow.set("DATE",new Long(currentTime));
					    		 			resourceToCostRow = new Row("ResourceToCost");
					    		 			resourceToCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			     				 			resourceToCostRow.set("PURCHASECOST", ServiceDeskUtil.getDouble2Dec(price));
			     				 			resourceToCostRow.set("CURRENTCOST", null);
			     				 			resourceToCostRow.set("OPERATIONALCOST", null);
			     				 			resourceToCostRow.set("TOTALCOST", ServiceDeskUtil.getDouble2Dec(price));
				    		 			}
					    		 		// Consumables and software licenses add no Resources, cost
					    		 		// or state-history rows, and get no CI. They are still
					    		 		// counted as received units.
					    		 		if(!resrcType.equals("Consumable") && !isSWLicense)
					    		 		{
						    		 		daob.addRow(resourceRow);
						    		 		daob.addRow(resourceCostRow);
						    		 		daob.addRow(asStateHisRow);
						    		 		daob.addRow(resourceToCostRow);
					    		 		}
					    		 		if(!resrcType.equals("Consumable") && !isSWLicense)
					    		 		{
					    		 			AddCIForm form = new AddCIForm();
					    		 			Row resourceRow1 = null;
					    		 			if(daob.containsTable("Resources")){
					    		 				resourceRow1 = daob.getFirstRow("Resources");
					    		 			}
					    		 			Long componentId = (Long)resourceRow1.get("COMPONENTID");
					    		 			SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
					    		 			String[] tabColumns = {"COMPONENTTYPEID"};
					    		 			// Resolves the CI type mapped to the component's type,
					    		 			// taking the hierarchy entry with CHILDLEVEL 1. If
					    		 			// nothing matches, the CI is added without a type id.
					    		 			Join j1 = new Join("ComponentDefinition","ComponentType",tabColumns,tabColumns,1);
					    		 			sq.addJoin(j1);
					    		 			String[] compTypes = {"MAPTO"};
					    		 			Join j2 = new Join("ComponentType","CIType",tabColumns,compTypes,1);
					    		 			sq.addJoin(j2);
					    		 			String[] ciTypes = {"TYPEID"};
					    		 			Join j3 = new Join("CIType","CITypeHierarchy",ciTypes,ciTypes,1);
					    		 			sq.addJoin(j3);
					    		 			Criteria wsCrit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
					    		 			wsCrit = wsCrit.and(new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"), 1, 0));
					    		 			sq.setCriteria(wsCrit);
					    		 			sq.addSelectColumn(new Column("CIType", "*"));
					    		 			DataObject ciDO = DataAccessUtil.getInstance().get(sq);
					    		 			String resourceName = (String)resourceRow1.get("RESOURCENAME");
					    		 			form.setCiName(resourceName);
					    		 			Long resourceId = (Long)resourceRow1.get("RESOURCEID");
					    		 			if(!ciDO.isEmpty()){
					    		 				Row ciTypeRow = ciDO.getFirstRow("CIType");
					    		 				String ciTableName = (String)ciTypeRow.get("TABLENAME");
					    		 				Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
					    		 				form.setCiTypeId(ciTypeId.toString());
					    		 			}
					    		 			daob = CMDBUtil.getInstance().handleAddCI(form,daob);
					    		 			tempPlDO.merge(daob);
					    		 		}
			            			}
			            			actualReceivedQuantity += 1;
			        			}	
			            		//For Services and Others categories the received quantity may be fractional
			            		if(("Services".equals(itemCategory)|| "Others".equals(itemCategory)) && actualReceivedQuantity == Math.ceil(receiveQuantity)){
			            			actualReceivedQuantity = receiveQuantity;
			            		}
			            		// The lot row is re-read from tempPlDO after the merges above so
			            		// the update applies to the row that data object holds.
			            		plRow = tempPlDO.getFirstRow("PurchaseLot");
								if(partialReceivedQuan == null){
									totalQuanReceived = actualReceivedQuantity;
								}
								else{
									totalQuanReceived = actualReceivedQuantity+partialReceivedQuan;
								}
								if(requestId!=0 && isUpdatePRItemReceiveQuantity){
									logger.log(Level.INFO,"prItemActualReceiveQuantity >>>> "+prItemActualReceiveQuantity);
									logger.log(Level.INFO,"itemsReceivedForRequests >>>> "+itemsReceivedForRequests);
									itemsReceivedForRequests.put(requestId+"_"+poItemName, prItemActualReceiveQuantity);
									logger.log(Level.INFO,"itemsReceivedForRequests >>>> "+itemsReceivedForRequests);
			            		}	
							if(totalQuanReceived < quantityOrdered)
			    			{
			    				logger.log(Level.INFO," isPOReceived [ totalQuanReceived < quanOrdered ] ");
			    				logger.log(Level.INFO," totalQuanReceived = "+totalQuanReceived);
			    				logger.log(Level.INFO," quanOrdered = "+quantityOrdered);
			    				logger.log(Level.INFO," actualReceivedQuantity = "+actualReceivedQuantity);
			    				
			    			}
			            	logger.log(Level.INFO,">>>> ACTUALRECEIVEDQUANTITY ACTUALRECEIVEDQUANTITY    >>>>>>>  "+actualReceivedQuantity);
		            	}  
	             }
	             if(actualReceivedQuantity > 0)
	             {
		            logger.log(Level.INFO,">>>> actualReceivedQuantity should be greate than 0 :::  >>>>>>>  "+totalQuanReceived);
					plRow.set("DATERECEIVED",dateReceived);
					// The lot keeps the cumulative total, while PurchaseLotExt records only this
					// receipt. For example, 3 earlier plus 2 now gives lot 5 and ext 2.
					plRow.set("QUANTITYRECEIVED",new Double(totalQuanReceived));
	            	tempPlDO.updateRow(plRow);
	 				Row purchaseLotExtRow = new Row("PurchaseLotExt");
	 				purchaseLotExtRow.set("PURCHASELOTID", plRow.get("PURCHASELOTID"));
	 				purchaseLotExtRow.set("PURCHASEORDERITEMID", plRow.get("PURCHASEORDERITEMID"));
	 				purchaseLotExtRow.set("DATERECEIVED",dateReceived);
	 				purchaseLotExtRow.set("QUANTITYRECEIVED",new Double(actualReceivedQuantity));
					tempPlDO.addRow(purchaseLotExtRow);
					plDO.merge(tempPlDO);
					//Do History update
						Vector history_objs = new Vector(1);
						POHistory history = new POHistory();
						history.relativeColumn = "PURCHASEORDERITEMID";
						history.relativeColumnValue = poItemName;
						history.columnName = "QUANTITYRECEIVED";
							// The history entry records the ordered quantity as the previous value
							// and this receipt's quantity as the current value.
							history.prev_value = format(quantityOrdered,2,2);
						history.current_value = format(actualReceivedQuantity,2,2);
						history.operation="U";
						history_objs.add(history);
						new PurchaseFactory("PurchaseOrder").updateHistoryInformation(new Long(poID),userID,null,history_objs,dateReceived,"");
					isItemsReceived = Boolean.TRUE;
					// Adds this receipt to each linked request's RECEIVED column. Keys with no
					// matching requested_items row are passed over.
					if(requestIds[0]!=0 && itemsReceivedForRequests.size()>0){
						String[] itemRequest = null;
						String itemName = null;
						Long requestId = null;
						Double quantityReceived = 0.0;
						Criteria criteria = null;
						for(Iterator prdetails = itemsReceivedForRequests.keySet().iterator(); prdetails.hasNext();){
							// Item names may contain "_", so split only at the first one
							itemRequest = ((String)prdetails.next()).split("_", 2);
							requestId = Long.valueOf(itemRequest[0]);
							itemName = itemRequest[1];
							// Rebuilds the original key from both parts to read the quantity back.
							quantityReceived = itemsReceivedForRequests.get(itemRequest[0]+"_"+itemRequest[1]);
							criteria = new Criteria(Column.getColumn("requested_items", "REQUESTID"), requestId, 0);
							criteria = criteria.and(Column.getColumn("requested_items", "ITEMNAME"), itemName, 0);
							Row rowObj = prDO.getRow("requested_items", criteria);
							if(rowObj!=null)
							{
								quantityReceived = quantityReceived +((Double)rowObj.get("RECEIVED")).doubleValue();
								rowObj.set("RECEIVED", quantityReceived.doubleValue());
								prDO.updateRow(rowObj);
							}
						}
						poDO.merge(prDO);
					}
					poDO.merge(plDO);
	             }
			}
		// Request comments are written before the single update, so they commit with the receipt.
		updatePRComments(poDO,requestIds);
		poDO = ResourcesUtil.getInstance().update(poDO);
		ResourcesUtil.getInstance().getUserTransaction().commit();
		// Full or partial receipt is decided from the stored lots after commit, across all items
		// of the PO, not just the ones in this request.
		isPOReceived = getPOReceivedStatus(Long.valueOf(poID)); 	
		Long statusID = null;
		// The status, comments and PO/PR notifications change only when at least one unit was
		// actually received. Otherwise statusID stays null.
		if(isItemsReceived){
			// If all the items in a PO are received
			if(isPOReceived)
			{
				statusID = new PurchaseRepository().getStatusID("Items Received");
			}
			// If a PO is partially received
			else
			{
				statusID = new PurchaseRepository().getStatusID("Partially Received");
				poRow.set("ISOVERDUENOTIFIED",Boolean.FALSE);	
			}
		poRow = poDO.getFirstRow("PurchaseOrder");
		poRow.set("STATUSID",statusID);
		if(isPOReceived)
			poRow.set("COMMENTS",System.currentTimeMillis()+":::"+"ae.purchase.order.listview.tooltip.received.state");
		else
			poRow.set("COMMENTS",System.currentTimeMillis()+":::"+"ae.purchase.order.listview.tooltip.partiallyreceived.state");
		poRow.set("RECEIVEDDATE", Long.valueOf(System.currentTimeMillis()));
		}
		// This update runs after the commit, so it is not part of the receive transaction.
		poDO.updateRow(poRow);
		poDO = ResourcesUtil.getInstance().update(poDO);
		if(isPOReceived)
		sendNotificationToAssociatedTechnicians("Items Received", Long.valueOf(poID),"");
		else
		sendNotificationToAssociatedTechnicians("Partially Received", Long.valueOf(poID),"");
		if(statusID !=null)
		{
			sendNotificationToPOUsers(statusID,userID,Long.valueOf(poID));
			if(receivedRequestIds.size() >0)
			{
				for(Long requestId : receivedRequestIds)
				{
					sendNotificationToPRUsers(statusID,userID,requestId);
				}
			}
		}	
		new DepreciationUtil().depreciationCalculation(poDO);
		Row serviceRow = poDO.getFirstRow("PurchaseOrder");
		//Code to associate the Service tag with Workstation!
		if(existingSerTagWS != null && existingSerTagWS.size() > 0 ){
			    updatePOConflictWS(existingSerTagWS,(Long)serviceRow.get("PURCHASEORDERID"));
				request.setAttribute("openReconcileWindow", "true");
    			request.setAttribute("countOfConflictWS", existingSerTagWS.size());
		} 
	}
	catch(DataAccessException dae){
		// Database errors are mapped to readable messages by error code before rethrowing. The
		// generic catch below handles everything else.
		ServiceDeskUtil.rollback("Exception while rolling back transaction, receive all items from a PurchaseOrder.");
		logger.log(Level.SEVERE, " Exception while trying to receive all items from a PurchaseOrder.",dae);
		Hashtable ht = new Hashtable();
		ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the PurchaseOrder generated depends on another Object which does not exist."+
										"  Hence cannot receive the items from this PurchaseOrder.");
		ht.put("ER_BAD_NULL_ERROR","One of the value for the receiving items from a PurchaseOrder which is mandatory is set as NULL."+
										"  Hence cannot receive the items from this PurchaseOrder.");
		ht.put("Default_Message", "Database exception while trying to receive the items from this PurchaseOrder.");
		sdUtil.handleException(dae.getErrorCode(), request, ht);
		throw new Exception("Error : "+dae.getMessage());
	}
	
	catch(Exception dae){
		ServiceDeskUtil.rollback("Exception while rolling back transaction, receive all items from a PurchaseOrder.");
		String fmessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.puchase.POAct.updateFail");
		logger.log(Level.SEVERE, fmessage,dae);
		ServiceDeskUtil.addFailureMessage(request, fmessage, true);
		throw new Exception("Error : "+dae.getMessage());
	}
	
	if(isLicenseViolated){
	    request.setAttribute( "license_failed" , "true" );	
    	// For example, 5 IT units asked for and 3 created gives "Failed to receive 2 Item(s)",
    	// with trailing ".0" removed from both counts.
    	double failedQuantity = totalReceivedQuantity -totalActualReceivedQuantity;
    	request.setAttribute("licensefailed" ,String.valueOf(failedQuantity).replaceAll("\\.0*$", "") );
    	request.setAttribute("totalCount" ,String.valueOf(totalReceivedQuantity).replaceAll("\\.0*$", "") );
    	request.setAttribute( "license_failed" , "true" );
    	return "Failed to receive "+String.valueOf(failedQuantity).replaceAll("\\.0*$", "")+" Item(s) as the Max Number of IT Assets exceeds the license!!!";
    	}
    if(!isPOReceived){
    	return "Partially Received";
    }	
    return "Items Received";
		
	}

    /**
     * These are helpers that send purchase request and purchase order status mails and add upgrade
     * licenses from purchase order form rows.
     */

    /**
     * This returns the map's keys in its iteration order. An empty map gives null, not a
     * zero-length array.
     */
    public Long[] getRequestIds(Map<Long, Long> requestDetails) throws Exception {
        Long[] requestIds = null;
        if (requestDetails.size() > 0) {
            requestIds = new Long[requestDetails.size()];
            int index = 0;
            Iterator it = requestDetails.keySet().iterator();
            while (it.hasNext()) {
                requestIds[index++] = (Long) it.next();
            }
        }
        return requestIds;
    }

    /**
     * This builds and sends the mail for a purchase request status change. Recipients are the
     * MAILIDS of the first PRStatusNotification row, then the request's technician, then its
     * requester. Every exception is logged and not rethrown, so a mail problem never fails the
     * caller.
     */
    private void sendNotificationToPRUsers(Long statusID, Long userID, Long requestId) throws Exception {
        try {
            String notifyto = null;
            NotificationFactory notifFactory = NotificationFactory.getInstance();
            String[] notificationContent = null;
            DataObject notifyDetails = getPRNotificationDetails(statusID);
            // This stays enabled when no NotificationContent row is found. Only an explicit
            // ISENABLED value turns the mail off.
            Boolean isNotifyEnabled = true;
            // Only the first configured row for the status is used.
            if (notifyDetails != null && notifyDetails.containsTable("PRStatusNotification")) {
                Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
                DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
                String notificationType = null;
                if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                    Row rowObj = notifyDO.getFirstRow("NotificationContent");
                    isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
                    notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
                }
                if (isNotifyEnabled) {
                    if (notifyRow.get("MAILIDS") != null) {
                        if (notifyto == null) {
                            notifyto = (String) notifyRow.get("MAILIDS");
                        } else {
                            notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
                        }
                    }
                    if (!"".equals(notificationType) && notificationType != null) {
                        notificationContent = notifFactory.getNotificationContent(notificationType, new PurchaseRepository().getPurchaseRequestDetails(requestId));
                    }
                    String technicianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);
                    // A blank technician address is ignored rather than added as an empty entry.
                    if (technicianMailId != null && !technicianMailId.trim().equals("")) {
                        if (notifyto == null) {
                            notifyto = technicianMailId;
                        } else {
                            notifyto = notifyto + "," + technicianMailId;
                        }
                    }
                    String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(requestId);
                    if (prRequesterMailId != null && !prRequesterMailId.trim().equals("")) {
                        // The requester address is added only if it does not already occur as a
                        // substring of the list built so far. The MAILIDS and technician addresses
                        // are not checked this way.
                        if (notifyto != null && notifyto.indexOf(prRequesterMailId) < 0) {
                            notifyto = notifyto + "," + prRequesterMailId;
                        } else if (notifyto == null) {
                            notifyto = prRequesterMailId;
                        }
                    }
                    // The link in the body points to the purchase request view and uses the client
                    // request scheme.
                    if (notifyto != null) {
                        String url = SDClientUtil.getRequestScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?" + "task=viewPR&requestId=" + requestId + "&sectionLoad=false";

                        String messageId = null;
                        String mailSubject = notificationContent[0];
                        String mailContent = notificationContent[1];
                        HashMap inlineImages = null;

                        mailContent = mailContent.replaceAll("\\$Link", url);

                        // A send failure is logged here so the rest of the method still runs. No
                        // notification row is stored because messageId stays null.
                        try {
                            messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                            ex.printStackTrace();
                        }

                        // The notification table is written only for mail that the factory
                        // accepted.
                        if (messageId != null) {
                            notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending purchase request mail Notification. ");
            e.printStackTrace();
        }
    }

    /**
     * This builds and sends the mail for a purchase order status change. Recipients come only from
     * the MAILIDS of the first POStatusNotification row. Unlike the purchase request variant,
     * there is no outer catch, so lookup errors reach the caller. Only a failed send is logged and
     * swallowed.
     */
    private void sendNotificationToPOUsers(Long statusID, Long userID, Long poID) throws Exception {
        String notifyto = null;
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        String[] notificationContent = null;
        DataObject notifyDetails = getPONotificationDetails(statusID);
        Boolean isNotifyEnabled = true;
        if (notifyDetails != null && notifyDetails.containsTable("POStatusNotification")) {
            Row notifyRow = notifyDetails.getFirstRow("POStatusNotification");
            DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
            String notificationType = null;
            if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
                notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
            }
            if (isNotifyEnabled) {
                if (notifyRow.get("MAILIDS") != null) {
                    if (notifyto == null) {
                        notifyto = (String) notifyRow.get("MAILIDS");
                    } else {
                        notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
                    }
                }
                // Content is fetched only for a non-empty notification type.
                if (!"".equals(notificationType) && notificationType != null) {
                    notificationContent = notifFactory.getNotificationContent(notificationType, getPurchaseOrderDetails(poID));
                }
                if (notifyto != null) {
                    String messageId = null;
                    String mailSubject = notificationContent[0];
                    String mailContent = notificationContent[1];
                    HashMap inlineImages = null;

                    try {
                        messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                        ex.printStackTrace();
                    }
                    if (messageId != null) {
                        notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Request parameter names are built from poExtId and rowIndex. For example, poExtId 7 and
     * rowIndex 2 read "licensedSoftware_7_2", "oldLicense_7_2", "licenseKey_7_2" and
     * "installAllowed_7_2". This returns null when no upgrade is requested for the row.
     */
    private DataObject addUpgradeLicenses(HttpServletRequest request, Long softwareId, Long rowIndex, Long poExtId, Double licenseCost, Object purchaselotId, String poCustomID, DataObject poDataObject, Long vendorID) throws Exception {
        String licensedSoftware = "licensedSoftware_" + poExtId + "_";
        String oldLicense = "oldLicense_" + poExtId + "_";
        String licenseKeyParam = "licenseKey_" + poExtId + "_";
        String installAllowed = "installAllowed_" + poExtId + "_";
        // -1 marks an absent licensedSoftware parameter, which fails the ">= 0" test below and
        // skips the upgrade.
        Long licensedSoftwareId = -1L;
        if (request.getParameter(licensedSoftware + rowIndex) != null) {
            licensedSoftwareId = Long.parseLong(request.getParameter(licensedSoftware + rowIndex));
        }
        if (licensedSoftwareId >= 0 && request.getParameter(oldLicense + rowIndex) != null && !"".equals(request.getParameter(oldLicense + rowIndex).trim())) {
            Long installationsAllowed = null;
            // Whenever oldLicense is given, installAllowed must be sent too, since it is trimmed
            // without a null check. A blank value leaves the installation count null.
            if (!request.getParameter(installAllowed + rowIndex).trim().equals("")) {
                installationsAllowed = Long.parseLong(request.getParameter(installAllowed + rowIndex));
            }
            Long oldLicenseId = Long.parseLong(request.getParameter(oldLicense + rowIndex));
            String newLicenseKey = request.getParameter(licenseKeyParam + rowIndex);
            SoftwareLicenseForm formObj = new SoftwareLicenseForm();
            formObj.setLicenseCategory("upgrade");
            formObj.setAlreadyPurchasedLicense(oldLicenseId);
            formObj.setLicenseKey(newLicenseKey);
            formObj.setComponentID(softwareId);
            formObj.setLicensedSoftware(licensedSoftwareId);
            formObj.setPurchaseCost(ServiceDeskUtil.getInstance().getDouble2Dec(licenseCost));
            formObj.setPurchaseLotId(purchaselotId);
            formObj.setPOCustomID(poCustomID);
            formObj.setVendorID(vendorID);
            // The same value is used as both the installation count and the CAL license count.
            formObj.setInstallationCount(installationsAllowed);
            formObj.setCalLicenseCount(installationsAllowed);
            Map downgradeSoftwares = new LinkedHashMap();
            List downgradeLicenseIds = CommonAssetUtil.getInstance().getDowngradeLicenseIds(oldLicenseId);
            // The old license is added to its own downgrade chain so that its key is read along
            // with theirs.
            downgradeLicenseIds.add(oldLicenseId);
            Map downgradeLicenseKeys = new SoftwareLicenseRepository().getLicenseKeys(downgradeLicenseIds);

            String tempLicenseKey = null;
            String upgradedFromSoftware = "upgradedFromSoftware_";
            String upgradedFromSoftwareLicense = "upgradedFromSoftware_license";
            Iterator it = downgradeLicenseKeys.keySet().iterator();

            while (it.hasNext()) {
                tempLicenseKey = (String) it.next();
                ArrayList<Long> tempLicenseIds = (ArrayList) downgradeLicenseKeys.get(tempLicenseKey);
                // The stored key "NA" stands for no key and is passed on as an empty string.
                tempLicenseKey = "NA".equals(tempLicenseKey) ? "" : tempLicenseKey;
                for (Long tempLicenseId : tempLicenseIds) {
                    // The keys depend only on licensedSoftwareId, so each pass writes the same
                    // three keys and the map holds the values of the last license id iterated.
                    downgradeSoftwares.put(licensedSoftwareId, tempLicenseKey);
                    downgradeSoftwares.put(upgradedFromSoftware + licensedSoftwareId, licensedSoftwareId);
                    downgradeSoftwares.put(upgradedFromSoftwareLicense + licensedSoftwareId, tempLicenseId);
                }
            }
            formObj.setDowngradeSoftwares(downgradeSoftwares);
            return new SoftwareLicenseFactory().addUpgradeSoftwareLicense(formObj);
        }
        return null;
    }

    /**
     * This collects the e-mail addresses of the owners of parent work orders linked to the
     * purchase order. It follows the owner through AaaUser and AaaUserContactInfo to
     * AaaContactInfo. It returns an empty list when nothing matches and null if the query throws.
     */
    private ArrayList<String> getAssociatedTechnicianEmailIds(Long poId){
         ArrayList<String> toReturn = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            String[] firstJoinColumn = {"WORKORDERID"};
            query.addJoin(new Join("WorkOrder", "WorkOrderStates", firstJoinColumn, firstJoinColumn, 1));                               // No I18N
            String[] secondJoinColumn1 = {"OWNERID"};
            String[] secondJoinColumn2 = {"USER_ID"};
            query.addJoin(new Join("WorkOrderStates", "AaaUser", secondJoinColumn1, secondJoinColumn2, 1));                               // No I18N
            String[] thirdJoinColumn = {"USER_ID"};
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", thirdJoinColumn, thirdJoinColumn, 1));                              // No I18N
            String[] fourthJoinColumn = {"CONTACTINFO_ID"};
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", fourthJoinColumn, fourthJoinColumn, 1));                       // No I18N
            query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));                                                                         // No I18N
            query.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));                                                                       // No I18N
            query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));                                                                               // No I18N
            query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));                                                                            // No I18N
            query.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));                                                             // No I18N
            query.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));                                                                 // No I18N
            query.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));                                                                        // No I18N
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));                                                     // No I18N
            subQuery.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"));                                                       // No I18N
            // The subquery supplies the work order ids linked to poId in WorkOrderToPurchaseOrder.
            subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","PURCHASEORDERID"),poId,0));               // No I18N
            DerivedColumn valueColumn = new DerivedColumn("WORKORDERID", subQuery);                                                                     // No I18N
            Criteria condition = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE,0);                             // No I18N
            condition = condition.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),valueColumn,8));                        // No I18N
            query.setCriteria(condition);
            DataObject resDO = DataAccessUtil.getInstance().get(query);
            toReturn = new ArrayList<String>();
            // Only AaaContactInfo rows are read, because the other joined tables are selected just
            // to reach the address.
            if(resDO.containsTable("AaaContactInfo")){                                                                                                  // No I18N
                 Iterator<Row> itr = resDO.getRows("AaaContactInfo");                                                                                   // No I18N
                 while(itr.hasNext()){
                    Row tempRow = itr.next();
                    Object obj = tempRow.get("EMAILID");                                                                                              // No I18N
                    // Empty values and the literal text "null" are skipped, along with real nulls.
                    if(obj != null && !"null".equals(obj) && !"".equals(obj)){
                        toReturn.add((String)obj);
                    }
                }
            }
            logger.log(Level.FINE,"Associated Technicians EMail-IDs : "+toReturn);                                                                  // No I18N
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * This mails the technicians of work orders linked to a purchase order when the order reaches
     * certain statuses. It only runs in a ServiceDesk build with the ServiceCatalog module
     * enabled. Otherwise it returns false without sending.
     */
    public boolean sendNotificationToAssociatedTechnicians(String poStatus,Long poID,String comment) {
         boolean toReturn = false;
         try{
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() &&  ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
            String notifyto = null;
            String notificationName = null;
            // Only these five status strings map to a notification. Any other status gives an
            // empty name, and nothing is sent.
            if("Rejected".equals(poStatus)){                                                                                 // No I18N
                notificationName = "PORejectedNotificationForSRT";                                                          // No I18N
            }else if("Canceled".equals(poStatus)){                                                                         // No I18N
                notificationName = "POCanceledNotificationForSRT";                                                          // No I18N
            }else if("Items Received".equals(poStatus)){                                                                   // No I18N                        
                notificationName = "POReceivedNotificationForSRT";                                                          // No I18N
            }else if("Partially Received".equals(poStatus)){                                                               // No I18N
                notificationName = "POPartiallyReceivedNotificationForSRT";                                                 // No I18N
            }else if("Closed".equals(poStatus)){                                                                           // No I18N
                notificationName = "PRCloseNotification";                                                          	    // No I18N
            }else{
                notificationName ="";                                                                                       // No I18N
            }
            logger.log(Level.FINE,"Notification name is "+notificationName);                                                // No I18N
            if(!"".equals(notificationName)){                                                                               // No I18N
                String[] notificationContent = NotificationFactory.getInstance().getNotificationContent(notificationName, getPurchaseOrderDetails(poID));
                if(notificationContent != null){
                     String  webUrl     = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();         // No I18N
                     String actwoUrl = webUrl+"/WorkOrder.do?woMode=viewWO&woID=";          		                       // No I18N
                     String arcwoUrl = webUrl+"/SDArchiveWorkOrder.do?woMode=viewWO&woID=";          		               // No I18N
                     String requestIDs = "";                                                                                    // No I18N
                     // The close notification reads the purchase request link tables, and every
                     // other status reads the purchase order link tables. In both cases active
                     // work orders come first, then archived ones, each linked to its own view
                     // page.
                     if("PRCloseNotification".equals(notificationName)){                                                        // No I18N
                         SelectQuery qry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));                			// No I18N
                         qry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"));				                // No I18N
                         qry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "REQUESTID"));				                // No I18N
                         // In this branch the poID argument is compared with the REQUESTID column
                         // of the work-order link tables, not with a purchase order id.
                         qry.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), poID, 0));          // No I18N
                         SelectQuery arc_qry = new SelectQueryImpl(Table.getTable("Arc_WOToPurchaseRequests"));                			// No I18N
                         arc_qry.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "WORKORDERID"));				                // No I18N
                         arc_qry.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "REQUESTID"));				                // No I18N
                         arc_qry.setCriteria(new Criteria(Column.getColumn("Arc_WOToPurchaseRequests", "REQUESTID"), poID, 0));          // No I18N

                         DataObject wtpObj = DataAccessUtil.getInstance().get(qry);
                         if ((wtpObj != null) && (wtpObj.containsTable("WOToPurchaseRequests")))                       // No I18N
                         {
                                 Iterator wtpRows = wtpObj.getRows("WOToPurchaseRequests");                             // No I18N
                                 while (wtpRows.hasNext()) {
                                         Row wtp = (Row) wtpRows.next();
                                         // WORKORDERID is cast to Long, so a row with a null id
                                         // throws, and the outer catch makes the method return
                                         // false.
                                         String woIdStr = ((Long) wtp.get("WORKORDERID")).toString();       // No I18N
                                         String url = actwoUrl + woIdStr;
                                         requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                                 }
                         }
                         DataObject awtpObj = DataAccessUtil.getInstance().get(arc_qry);
                         if ((awtpObj != null) && (awtpObj.containsTable("Arc_WOToPurchaseRequests")))                       // No I18N
                         {
                                 Iterator awtpRows = awtpObj.getRows("Arc_WOToPurchaseRequests");                             // No I18N
                                 while (awtpRows.hasNext()) {
                                         Row awtp = (Row) awtpRows.next();
                                         String woIdStr = ((Long) awtp.get("WORKORDERID")).toString();       // No I18N
                                         String url = arcwoUrl + woIdStr;
                                         requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                                 }
                         }
                     }
                     else{
                     SelectQuery qry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));                 // No I18N
                     qry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));                  // No I18N
                     qry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));              // No I18N
                     qry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poID, 0));          // No I18N
                     SelectQuery arc_qry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToPurchaseOrder"));                			// No I18N
                     arc_qry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "WORKORDERID"));				                // No I18N
                     arc_qry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"));				                // No I18N
                     arc_qry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poID, 0));          // No I18N
                     DataObject wtpObj = DataAccessUtil.getInstance().get(qry);
                     if ((wtpObj != null) && (wtpObj.containsTable("WorkOrderToPurchaseOrder")))                       // No I18N
                     {
                             Iterator wtpRows = wtpObj.getRows("WorkOrderToPurchaseOrder");                             // No I18N
                             while (wtpRows.hasNext()) {
                                     Row wtp = (Row) wtpRows.next();
                                     String woIdStr = ((Long) wtp.get("WORKORDERID")).toString();       // No I18N
                                     String url = actwoUrl + woIdStr;
                                     requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                             }
                     }
                     DataObject awtpObj = DataAccessUtil.getInstance().get(arc_qry);
                     if ((awtpObj != null) && (awtpObj.containsTable("Arc_WorkOrderToPurchaseOrder")))                       // No I18N
                     {
                             Iterator awtpRows = awtpObj.getRows("Arc_WorkOrderToPurchaseOrder");                             // No I18N
                             while (awtpRows.hasNext()) {
                                     Row awtp = (Row) awtpRows.next();
                                     String woIdStr = ((Long) awtp.get("WORKORDERID")).toString();       // No I18N
                                     String url = arcwoUrl + woIdStr;
                                     requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                             }
                     }
                    }
                     // Each link is appended with a trailing ", ", so the last two characters are
                     // dropped. For example "<a href=\"...=5\">5</a>, " ends as "...5</a>". An
                     // empty list is left as it is.
                     if (requestIDs.length() > 3 ) {
                         requestIDs = requestIDs.substring(0, requestIDs.length()-2);
                     }
                     String mailSubject                      = notificationContent[0];
                     String mailContent                      = notificationContent[1];
                     mailContent = mailContent.replaceAll("\\$RequestID",requestIDs);           // No I18N
                      if("Rejected".equals(poStatus) || "Canceled".equals(poStatus)){           // No I18N
                     // the comment is plain user text, so it is HTML-escaped and '$' and '\' must not be read as group references
                     mailContent = mailContent.replaceAll("\\$Comment",Matcher.quoteReplacement(escapeHtml(comment)));                // No I18N
                     }
                     // The purchase order link is substituted in both the subject and the body.
                     String poUrl = webUrl+"/PurchaseOrder.do?module=view&poID="+poID.toString()+"&sectionLoad=false";  // No I18N
                     mailSubject = mailSubject.replaceAll("\\$Link", poUrl);                    // No I18N
                     mailContent = mailContent.replaceAll("\\$Link", poUrl);                    // No I18N
                     ArrayList<String> emailIds =  getAssociatedTechnicianEmailIds(poID);
                     // The addresses are joined with commas in query order. Duplicates are not
                     // removed.
                     for(String emailID : emailIds){
                        if (notifyto == null) {
                            notifyto = emailID;
                        } else {
                            notifyto = notifyto + "," + emailID;                                // No I18N
                        }
                     }
                     String messageId                      = null;
                     // 0 stays as the marker for "no notification recorded" unless the table
                     // insert returns an id.
                     Long notificationId                   = 0L;
                     try {
                         HashMap  inlineImages = null;
                         messageId = NotificationFactory.getInstance().sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages); // No I18N
                     } catch (Exception ex) {
                         logger.log(Level.SEVERE, "Error while sending mail Notification. ");  // No I18N
                         ex.printStackTrace();
                     }

                     if (messageId != null) {
                         notificationId = NotificationFactory.getInstance().populateNotificationTable(null, ServiceDeskUtil.getInstance().getUserId(), mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                     }
                     // This returns true only when the mail was sent and a notification row was
                     // recorded with a non-zero id. A send failure leaves messageId null and
                     // notificationId at 0.
                     toReturn = (notificationId.longValue() != 0L);
                }
            }
        }
         }catch(Exception ex){
        ex.printStackTrace();
        }

        return  toReturn;
    }

    public int getPOReceivedState(Long poId) {
        return new PurchaseRepository().getPOReceivedState(poId);
    }

    /**
     * This escapes the five HTML-special characters one at a time. Because the output is never
     * rescanned, entities already added are not escaped again. For example "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;         // No I18N
                case '>': sb.append("&gt;"); break;         // No I18N
                case '&': sb.append("&amp;"); break;        // No I18N
                case '"': sb.append("&quot;"); break;       // No I18N
                case '\'': sb.append("&#39;"); break;       // No I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True only when the received state is exactly 2.
     */
    public boolean getPOReceivedStatus(Long poId) throws java.lang.Exception
    {
        int receivedState = getPOReceivedState(poId);
        return (receivedState == 2);
    }

    /**
     * Returns the type name of the given component, or null when no ComponentType row matches.
     */
    public String getComponentType(Long componentId)throws java.lang.Exception
    {
        String compType = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join = new Join("ComponentType", "ComponentDefinition", componentTypeId, componentTypeId, 2);
        sqImpl.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
        if(componentDO.containsTable("ComponentType")){
            Row compTypeRow = componentDO.getFirstRow("ComponentType");
            compType = (String)compTypeRow.get("COMPONENTTYPENAME");
        }
        return compType;
    }

    /**
     * Adds one new POApproverDetails row per call, with no check for an existing row for the same
     * approver.
     */
    public static void addApproverDetails(Long userID,Double costLimit,Long costCenterID,boolean appStatus,String desc) throws Exception {

		Long uid = userID;
		Double cL = Double.valueOf(0);
		Long ccID = null;
		boolean appStat = true;
		String d = "";
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("POApproverDetails");

		row.set("APPROVER", uid);
		row.set("CEILINGLIMIT", costLimit);
		row.set("CCID", ccID);
		row.set("APPROVERSTATUS", appStat);
		row.set("DESCRIPTION", d);

		dobj.addRow(row);
		ResourcesUtil.getInstance().add(dobj);
	}

	/**
	 * Removes the approver rows of all given ids in one delete, joined with OR. A null array
	 * throws before anything runs. Every id must parse as a Long, or NumberFormatException is
	 * raised before any delete.
	 */
	public static void deleteApproverDetails(String[] usedID) throws Exception {

		if (usedID == null) {
			throw new Exception("No Users selected to delete!!!");
		}

		Criteria criteria = null;
		for(int i=0; i<usedID.length;i++)
			{
	        Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), (Long.valueOf(usedID[i])), 0);
		        if(criteria != null){
					criteria = criteria.or(c);
				}else{
					criteria = c;
				}
			}
		ResourcesUtil.getInstance().delete(criteria);
	}

	/**
	 * Changes only the first row found for userID, and does nothing when the approver has no row.
	 */
	public static void updateApproverDetails(Long userID,Double costLimit,Long costCenterID,boolean appStatus,String desc) throws Exception {

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("POApproverDetails"));
		Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, 0);
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("POApproverDetails","*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                if(dObj.containsTable("POApproverDetails")){
                Row row = dObj.getFirstRow("POApproverDetails");
		Long ccID = null;
		String d = "";

		row.set("CEILINGLIMIT", costLimit);
		row.set("CCID", ccID);
		row.set("APPROVERSTATUS", appStatus);
		row.set("DESCRIPTION", d);

		dObj.updateRow(row);
		ResourcesUtil.getInstance().update(dObj);
        }
	}

	/**
	 * Delegates to PurchaseRepository.
	 */
	public static boolean isPOApprover(Long approver) throws Exception {
		return new PurchaseRepository().isPOApprover(approver);
    }

    /**
     * Maps service name to the vendor's cost for that service. Two services with the same name
     * keep the cost read last.
     */
    private HashMap getAllVendorAssociatedServices (Long vendorId) throws Exception{
        HashMap hashmap = new HashMap();
		Criteria cri = null;
		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("ServiceVendor"));
		Join join1 = new Join ("ServiceVendor", "ServiceInfo", new String[]{"SERVICEINFOID"}, new String[]{"SERVICEINFOID"}, 1);
		sqImpl2.addJoin(join1);
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEVENDORID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICECOST"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceInfo", "SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceInfo", "SERVICENAME"));
		Criteria vendCrit = new Criteria (Column.getColumn("ServiceVendor", "VENDORID"),vendorId, 0);
		sqImpl2.setCriteria(vendCrit);
		DataObject venDO = DataAccessUtil.getInstance().get(sqImpl2);

		if(venDO.containsTable("ServiceInfo")){
			Iterator rows = venDO.getRows("ServiceInfo");
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				String serviceName = (String)row.get("SERVICENAME");
				Criteria criteria = new Criteria (Column.getColumn("ServiceVendor", "SERVICEINFOID"), row.get("SERVICEINFOID"), 0);
				// The lookup runs on the fetched DataObject, so it only sees this vendor's
				// ServiceVendor rows.
				Row costRow = venDO.getRow("ServiceVendor", criteria);
	                        hashmap.put(serviceName, costRow.get("SERVICECOST"));
			}
		}
		return hashmap;
	}

	 /**
	  * Returns null when vendorId is null. Otherwise product names are matched case-insensitively,
	  * and each result key keeps the caller's spelling.
	  */
	 public JSONObject getProductEstimatedCost(String vendorId, String[] productName) throws Exception{
		        if(vendorId != null){
		            JSONObject productCostData = new JSONObject();
			    HashMap hash = getAllComponents (Long.valueOf(vendorId),null);
	                Iterator  keyIterator = hash.keySet().iterator();
               		while(keyIterator.hasNext())    {
					Object temp = keyIterator.next();
					ItemList list=(ItemList)hash.get(temp);
					for(int i=0;i<productName.length;i++){
					if(list.NAME.equalsIgnoreCase(productName[i]))
					{
						// Zero prices are left out, so a product with no set price is absent from
						// the result, not 0.
						if(new Double(list.PRICE).doubleValue() != 0)
						productCostData.put(productName[i], format(new Double(list.PRICE),2,2));
					}
					}
				}
				// Service costs are added after component prices, so a service with the same name
				// as a component replaces that component's price.
				HashMap serviceMap = getAllVendorAssociatedServices(Long.valueOf(vendorId));
				Set set = serviceMap.entrySet();
			    // Get an iterator
 			    Iterator it = set.iterator();
			    while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				for(int i=0;i<productName.length;i++){
					if (((String)entry.getKey()).equalsIgnoreCase(productName[i])){
						if(((Double)entry.getValue()).doubleValue() != 0)
						productCostData.put(productName[i], format((Double)entry.getValue(),2,2));
					}
				}

			   }

		    return productCostData;
		}
		return null;
        }

    // Drops every U+00C2 and U+00C3 character from the text.
    public String getModifiedContent(String desc) throws java.lang.Exception{
	// A null desc throws NullPointerException here.
	int length = desc.length();
	StringBuffer buffer = new StringBuffer();
	for(int i = 0; i < length; i++){
	char ch = desc.charAt(i);
	int num = ch;
            if(num != 194 && num != 195){
                buffer.append(ch);
            }
	}
	return buffer.toString();
   }

   /**
    * Returns the 23:59:59 moment of the day that holds time, in the default time zone. The
    * milliseconds are zero, so the last 999 ms of the day fall after it.
    */
   public long getDayEndTime(long time){
	Calendar cl = Calendar.getInstance(Locale.US);
	cl.setTimeInMillis(time);
	int year = cl.get(Calendar.YEAR);
	// Calendar.MONTH counts from 0, so 1 is added to give the 1 to 12 value the pattern expects.
	int month = cl.get(Calendar.MONTH)+1;
	int day = cl.get(Calendar.DATE);
	String dayEnd = year + "-" + month + "-" + day + " 23:59:59";
	long dayClosureTime = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
	return(dayClosureTime);
	}

       /**
        * Builds a script line of the form parent['VENDOR_LIST'] = new Object({12:'Name',...});
        * with vendors sorted by name.
        */
       public String getVendorJS () throws Exception{
       String callName = "parent['VENDOR_LIST'] = new Object({";
       HashMap vendorHash = AssetUtil.getInstance().getAllVendor();
       Iterator  keyIterator = vendorHash.keySet().iterator();
       TreeMap tm = new TreeMap(new AlphabeticSortImpl());
       while(keyIterator.hasNext())    {
	 Object temp = keyIterator.next();
	 String vendorName = (String)vendorHash.get(temp);
	   // Keyed by name, so vendors whose names the comparator treats as equal collapse to one
	   // entry, keeping the id put last.
	   tm.put(vendorName,temp.toString());
       }

	Iterator venIter = tm.keySet().iterator();
	Collection col = tm.values();
	// Keys and values of a TreeMap come out in the same order, so the two iterators stay paired.
	Iterator venIter2 = col.iterator();
	StringBuilder builder = new StringBuilder(callName);

    while(venIter.hasNext()){
	String key = (String)venIter.next();
	String value = (String)venIter2.next();
	if(key.indexOf("'") != -1){
	    key = key.replaceAll("'", "&#39;");
	}
	if(key.indexOf(",") != -1){
	    key = key.replaceAll(",", "&#44;");
	}
	if(key.indexOf("#") != -1){
	    key = key.replaceAll("#", "&#35;");
	}
	if(key.indexOf("&") != -1){
	    key = key.replaceAll("&", "&#38;");
	}
	builder.append(value).append(":'").append(key).append("'");
	// The comma goes only between entries, so the object literal has no trailing comma.
	if(venIter.hasNext())
	    builder.append(",");
    }
    builder.append("});");
    return builder.toString();
   }

    /**
     * Maps each approver's display name to the comment of an "Approved" status change for this PO.
     * Returns null when there is no such history.
     */
    public Hashtable getPOApprovalDetails(Long poID) throws Exception{

	Hashtable details = null;
	SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column4 = {"PURCHASEORDERID"};
        Join join3  = new Join("PurchaseOrder", "POHistory", column4, column4, 1);
        sq.addJoin(join3);
        String[] column1= {"HISTORYID"};
        Join join1  = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
        sq.addJoin(join1);
        Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
        Criteria c1 = new Criteria(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
        c=c.and(c1);
        Criteria c2 = new Criteria(Column.getColumn("POHistoryDiff", "CURRENT_VALUE"), "Approved", 0);
        c=c.and(c2);
        sq.setCriteria(c);
	    // The false flag sorts by OPERATIONTIME descending.
	    sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), false));
	    sq.addSelectColumn(Column.getColumn("POHistory", "*"));
        sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
	    DataObject dObj = DataAccessUtil.getInstance().get(sq);
	    if(dObj.containsTable("POHistory")){
	        details = new Hashtable();
	        Row poHistRow = null;
	        Iterator it = dObj.getRows("POHistory");
	        while(it.hasNext()){
	             poHistRow = (Row)it.next();
	             // Hashtable takes neither null keys nor null values, so a row with no COMMENTS or
	             // an owner with no name throws. Two approvals by the same person keep only the
	             // comment read last.
	             details.put(getRequesterName((Long)poHistRow.get("OPERATIONOWNERID")),(String)poHistRow.get("COMMENTS"));
	        }
	    }
	    return details;
    }

    /**
     * The result is cached under PO_CUSTOM_LOGO and bound to SDOrgDetail. On a miss, only the
     * first SDOrgDetail row's DISPLAYLOGOINPO is used.
     */
    public boolean hasCustomLogo() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("SDOrgDetail");
		Boolean hasLogo = (Boolean)CacheManager.getCacheRepository().getFromCache("PO_CUSTOM_LOGO", tableNames, true);
		if(hasLogo == null){
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrgDetail"));
			sq.addSelectColumn(Column.getColumn("SDOrgDetail","*"));
			DataObject purConDO = DataAccessUtil.getInstance().get(sq);
			Row row = null;
			Iterator it = purConDO.getRows("SDOrgDetail");
			if(it.hasNext()){
				row = (Row) it.next();
				hasLogo = (Boolean) row.get("DISPLAYLOGOINPO");
			}
			CacheManager.getCacheRepository().addToCache("PO_CUSTOM_LOGO", hasLogo, tableNames);
		}
		return hasLogo;
	}

    public boolean canOwnerApprove() throws Exception{
      return (Boolean)DBUtilities.getInstance().getResultObject("PurchaseConfigValue",null,"CANOWNERAPPROVE");
    }

    /**
     * Returns conflict rows keyed by RESOURCEID. RECEIVEDWSID is joined both as a SystemInfo
     * workstation id and as a Resources id, so one id must name both records. For "actionTab" the
     * result also gets the PO's other workstations.
     */
    public Hashtable getReconcileWSOfPO(Long poId, String callFrom) throws Exception{
        Hashtable wsIDs = null;
        Hashtable wsIDsHT = new Hashtable();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POConflictWS"));
        String[] columns1= {"RECEIVEDWSID"};
        String[] columns2= {"WORKSTATIONID"};
        String[] columns3 = {"RESOURCEID"};
        String[] columns4 = {"COMPONENTID"};
        sq.addJoin(new Join("POConflictWS", "SystemInfo", columns1, columns2, 1));
        sq.addJoin(new Join("POConflictWS", "Resources", columns1, columns3, 1));
        sq.addJoin(new Join("Resources", "ComponentDefinition", columns4, columns4, 1));
        sq.addSelectColumn(Column.getColumn("POConflictWS", "*"));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));

        Criteria crit = new Criteria(Column.getColumn("POConflictWS","PURCHASEORDERID"), poId, 0);
        sq.setCriteria(crit);
        DataObject poConflictDO = DataAccessUtil.getInstance().get(sq);
        if(poConflictDO.containsTable("POConflictWS")){
            Iterator poConfIt = poConflictDO.getRows("POConflictWS");
            while(poConfIt.hasNext()){
                Row poConfRow = (Row)poConfIt.next();
                Long poConfId = (Long)poConfRow.get("POCONFLICTID");
                Long receWSId = (Long)poConfRow.get("RECEIVEDWSID");
                Long scanWSId = (Long)poConfRow.get("SCANNEDWSID");
                String serTag = null;
                Iterator sysDataObj = poConflictDO.getRows("SystemInfo",new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), receWSId, 0));
                // With several matching SystemInfo rows, the last one read supplies the tag.
                while(sysDataObj.hasNext()){
                   Row sysRow = (Row)sysDataObj.next();
                   serTag = (String)sysRow.get("SERVICETAG");
                }

                Iterator resourcesIt = poConflictDO.getRows("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), receWSId, 0));
                while(resourcesIt.hasNext()){
                    Row rRow = (Row)resourcesIt.next();
                    Long rID= (Long)rRow.get("RESOURCEID");
                    String name = (String)rRow.get("RESOURCENAME");
                    Long compId = (Long)rRow.get("COMPONENTID");
                    String partno = null;
                    String componentName = null;
                    Iterator compDataIt = poConflictDO.getRows("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
                    while(compDataIt.hasNext()){
                        Row compRow = (Row)compDataIt.next();
                        partno = (String)compRow.get("PARTNO");
                        componentName = (String)compRow.get("COMPONENTNAME");
                    }
                    ItemList il = new ItemList();
                    il.receiveWsName = name;
                    il.componentName = componentName;
                    // A missing or empty part number is shown as "-".
                    if(partno == null || "".equals(partno)){partno = "-";}
                    il.partno = partno;
                    il.serviceTag = serTag;
                    il.scannedWsName = AssetUtil.getInstance().getWorkstationName(scanWSId);
                    wsIDsHT.put(rID, il);
                    }
                }
            }
        if("actionTab".equals(callFrom)){
            wsIDs = getWorkstationInPO(poId, wsIDsHT);
        }
        else{
            wsIDs = wsIDsHT;
        }

        return wsIDs;
    }

    /**
     * Fills in the Workstation and Server resources of this PO that the conflict table did not
     * already give, and returns the same table it was passed. Callers must pass a non-null table,
     * since new entries are put into it.
     */
    public Hashtable getWorkstationInPO(Long poId, Hashtable wsIDsHT) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
        String[] columns1= {"PURCHASEORDERITEMID"};
        String[] columns2= {"PURCHASELOTID"};
        String[] columns3 = {"COMPONENTID"};
        String[] columns4 = {"COMPONENTTYPEID"};
        sq.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", columns1, columns1, 1));
        sq.addJoin(new Join("PurchaseLot", "Resources", columns2, columns2, 1));
        sq.addJoin(new Join("PurchaseOrderItem", "ComponentDefinition", columns3, columns3, 1));
        sq.addJoin(new Join("ComponentDefinition", "ComponentType", columns4, columns4, 1));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "*"));

        String poCustomID = getPOCustomID(poId.toString());

        // Resource names are matched as a pattern with asterisks on both sides, so a custom PO id
        // of 42 gives "*- PO# 42*", and the marker can sit anywhere in the name.
        Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*- PO# "+poCustomID+"*", 2);
        crit = crit.and(new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"), poId, 0));
        // Only Workstation or Server items count. The type names come from getEditedProductType,
        // so renamed product types still match.
        crit = crit.and(new Criteria (Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Workstation"),0)
                .or(new Criteria (Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Server"),0)));
        sq.setCriteria(crit);
        DataObject poItemDataObj = DataAccessUtil.getInstance().get(sq);
        if(poItemDataObj.containsTable("PurchaseOrderItem")){
            Iterator poItemIt = poItemDataObj.getRows("PurchaseOrderItem");
            while(poItemIt.hasNext()){
                Row poItemRow = (Row)poItemIt.next();
                Long compId = (Long)poItemRow.get("COMPONENTID");
                Long poItemId = (Long)poItemRow.get("PURCHASEORDERITEMID");
                String partno = null;
                String componentName = null;
                Iterator compDataObj = poItemDataObj.getRows("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
                while(compDataObj.hasNext()){
                    Row compRow = (Row)compDataObj.next();
                    partno = (String)compRow.get("PARTNO");
                    componentName = (String)compRow.get("COMPONENTNAME");
                }
                Iterator poLotIt = poItemDataObj.getRows("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
                while(poLotIt.hasNext()){
                    Row poLotRow = (Row)poLotIt.next();
                    Long poLotID = (Long)poLotRow.get("PURCHASELOTID");
                    Iterator resourcesIt = poItemDataObj.getRows("Resources",new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), poLotID, 0));
                    while(resourcesIt.hasNext()){
                        Row rRow = (Row)resourcesIt.next();
                        Long rID= (Long)rRow.get("RESOURCEID");
                        String name = (String)rRow.get("RESOURCENAME");
                        String s_Tag = getSerTagForWSName(name);
                        // A resource is left out only when a service tag can be read from its name
                        // and that tag is not valid. A name with no readable tag is kept.
                        if(s_Tag != null && !AssetUtil.getInstance().isValidServiceTag(s_Tag)){
                            continue;
                        }
                        ItemList il = new ItemList();
                        il.receiveWsName = name;
                        il.componentName = componentName;
                        if(partno == null || "".equals(partno)){partno = "-";}
                        il.partno = partno;
                        il.serviceTag = "";
                        il.scannedWsName = "";
                        // An entry already present, such as one from POConflictWS, is kept, so
                        // conflict details with a service tag and scanned name win over this blank
                        // entry.
                        if(wsIDsHT != null && wsIDsHT.containsKey(rID)){
                            continue;
                        }
                        wsIDsHT.put(rID, il);
                    }
               }
            }
        }
        return wsIDsHT;
    }

    /**
     * Returns -1 when the approver has no row or the lookup throws. The exception is printed, not
     * passed on. A row with no CEILINGLIMIT returns null.
     */
    public static Double getApproverCostLimit(Long approverId) throws Exception {
        Double costLimit = new Double(-1);
        try {
            SelectQuery sq = null;
            sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
            sq.addSelectColumn(Column.getColumn("POApproverDetails","*"));
            Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0);
            sq.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(dObj.containsTable("POApproverDetails")){
                Row row = dObj.getFirstRow("POApproverDetails");
                costLimit = (Double)row.get("CEILINGLIMIT");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return costLimit;
    }

    /**
     * Purchase order utilities: invoice details, payment details and payment
     * escalation notifications, and lookups of totals and invoice data.
     */

    /**
     * Saves an invoice for a PO together with a new payment notification. The logged-in user
     * becomes the notification owner.
     */
    public void addInvoiceDetails(HttpServletRequest request, String poID, String invoiceID, String receivedDate, String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception{
        DataObject invDobj = ResourcesUtil.getInstance().constructDataObject();
        Row invRow = new Row("InvoiceDetails");
        invRow.set("INVOICEID", invoiceID);
        invRow.set("COMMENTS", comments);
        invRow.set("PURCHASEORDERID",new Long(poID));
        long userID = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        if(receivedDate != null && (! receivedDate.trim().equals(""))){
            // Parsed leniently in the default time zone and stored as the millisecond instant of
            // local midnight. A malformed string throws ParseException before anything is saved.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(receivedDate);
            invRow.set("DATERECEIVED",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = new Row("POPaymentNotification");
        poPaymentNotifyRow.set("PURCHASEORDERID", new Long(poID));
        poPaymentNotifyRow.set("OPERATIONOWNERID", new Long(userID));
        // AMOUNTDUE starts as the full PO total. getPOTotalPrice returns an empty string when
        // there is no POVendorCurrency row, and new Double then throws before anything is saved.
        poPaymentNotifyRow.set("AMOUNTDUE", new Double(getPOTotalPrice(poID)));
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
        DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
        // The notification row is always created with the amount due and the due date; only the
        // escalation rows depend on the checkbox.
        if(isNotify != null && isNotify.equals("on") ){
            // A null notifyDays leaves ESCALATEBEFORE unset, while an empty string stores 0.
            if(notifyDays !=null){
                long escalateBefore = getNotifyDaysinLong(notifyDays);
            	poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            }
            Row escMediatorRow = new Row("EscalateToMediator");
            notifyDO.addRow(escMediatorRow);
            // The mediator row is not stored yet. Its ESCALATETOID is copied into the notification
            // row and every EscalateToN row, so the single add below saves them all linked to one
            // id.
            poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            // notifyList must not be null while notification is on, and each entry must parse as a
            // long user id.
            for(int i=0;i<notifyList.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyList[i]);
                Row escalateToNRow = new Row("EscalateToN");
                escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyList[i])));
                notifyDO.addRow(escalateToNRow);
            }
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(true));
        }
        notifyDO.addRow(poPaymentNotifyRow);
        // The notification rows are saved first, and POPAYMENTNOTIFYID is read from the row only
        // after that add. The invoice row is stored in a second add, so keep this order.
        notifyDO = ResourcesUtil.getInstance().add(notifyDO);
        invRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
        invDobj.addRow(invRow);
        
        invDobj = ResourcesUtil.getInstance().add(invDobj);
    }

    /**
     * Edits an existing invoice and its notification, so the invoice id must exist and already
     * have a notification row.
     */
    public void updateInvoiceDetails(String poID, String invoiceID, String invoiceDetailsID, String receivedDate, String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), invoiceDetailsID, 0);
        SelectQueryImpl sq = getInvoiceSelectQuery(cri);
        DataObject invDob = DataAccessUtil.getInstance().get(sq);
        Row invRow = invDob.getFirstRow("InvoiceDetails");
        invRow.set("INVOICEID", invoiceID);
        invRow.set("COMMENTS", comments);
        if(receivedDate != null && (! receivedDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(receivedDate);
            invRow.set("DATERECEIVED",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = invDob.getFirstRow("POPaymentNotification");
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
        if(isNotify != null && isNotify.equals("on") ){
            // A null notifyDays keeps the stored ESCALATEBEFORE, while an empty string overwrites
            // it with 0.
            if(notifyDays !=null){
                long escalateBefore = getNotifyDaysinLong(notifyDays);
            	poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            }
            Long escalateToID = (Long)poPaymentNotifyRow.get("ESCALATETOID");
            Row escMediatorRow =  null;
            if(escalateToID == null){
                escMediatorRow = new Row("EscalateToMediator");
                invDob.addRow(escMediatorRow);
            }else{
                 // An existing recipient list is deleted and rebuilt from notifyList, so the new
                 // list replaces the old one rather than merging with it. A user listed twice gets
                 // two rows.
                 invDob.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escalateToID,0));
            }
            for(int i=0;i<notifyList.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyList[i]);
                Row escalateToNRow = new Row("EscalateToN");
                 if(escalateToID == null){
                    escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                 }else{
                    escalateToNRow.set("ESCALATETOID", escalateToID);
                 }
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyList[i])));
                invDob.addRow(escalateToNRow);
            }
            // A mediator that already exists keeps its id; only a newly created one is linked
            // here.
            if(escalateToID == null){
            	poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));                
            }
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(true));
        }else{
            // Turning notification off clears only ISESCALATED. The mediator, its recipients and
            // ESCALATEBEFORE stay stored and are reused if notification is turned on again.
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(false));
        }
        invDob.updateRow(invRow);
        invDob.updateRow(poPaymentNotifyRow);
        ResourcesUtil.getInstance().update(invDob);

    }

    // Converts a number of days to seconds
    private long getNotifyDaysinLong(String notifyBefore){
    	long escalateBefore = 0;
    	if(notifyBefore!=null && (! notifyBefore.equals(""))){
            Long days = new Long(notifyBefore);
            // Days to seconds, e.g. "3" gives 259200. Null or empty gives 0, and text that is not
            // a whole number throws NumberFormatException.
            escalateBefore = new Long(days*24*60*60);
        }
    	return escalateBefore;
    }

    /**
     * Records a payment, a notification holding the remaining amount due, and optional escalation
     * recipients, then updates resource costs.
     */
    public void addPaymentDetails(HttpServletRequest request, String poID, String paymentDate, String comments,  String amountPaid, String paymentExchangeRate, String totalPrice, String[] notifyUsers, String notifyDays, String paymentDueDate, String notifyPOPaymnt) throws Exception {
        double dueAmount = 0;
        boolean isDue = false;
    	// Computed even when notification is off, but stored only when notifyPOPaymnt is "on".
    	long escalateBefore = getNotifyDaysinLong(notifyDays);
        long userID = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        if(amountPaid != null && totalPrice != null){
            double amntPaidD = Double.parseDouble(amountPaid);
            double totalPriceD = Double.parseDouble(totalPrice);
            if(amntPaidD < totalPriceD){
                DoubleFormat df = new DoubleFormat();
                // The due amount is total minus paid, e.g. 100 minus 62.5 gives 37.5. When the
                // paid amount is at or above the total, it stays 0.
                dueAmount = DoubleFormat.formatD(totalPriceD - amntPaidD,2,2);
                isDue = true;
            }
        }
       
        // The payment rows and the resource cost update run in one user transaction, which is
        // committed only after both finish.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        DataObject paymntDO = ResourcesUtil.getInstance().constructDataObject();
        
        Row payRow = new Row("PaymentDetails");
        payRow.set("COMMENTS",comments);
        payRow.set("PURCHASEORDERID",new Long(poID));
        // amountPaid and paymentExchangeRate must parse as numbers here; the null check above does
        // not cover these lines.
        payRow.set("AMOUNTPAID",com.adventnet.servicedesk.utils.ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
        payRow.set("EXCHANGERATE", new Double(paymentExchangeRate));
        if(paymentDate != null && (! paymentDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDate);
            payRow.set("PAYMENTDATE",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = new Row("POPaymentNotification");
        poPaymentNotifyRow.set("PURCHASEORDERID", new Long(poID)); 
        poPaymentNotifyRow.set("AMOUNTDUE", new Double(dueAmount));
        poPaymentNotifyRow.set("OPERATIONOWNERID",new Long(userID));
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
        if(notifyPOPaymnt != null && notifyPOPaymnt.equals("on") ){
            Row escMediatorRow = new Row("EscalateToMediator");
            paymntDO.addRow(escMediatorRow);
            poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            for(int i=0;i<notifyUsers.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyUsers[i]);
                Row escalateToNRow = new Row("EscalateToN");
                escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyUsers[i])));
                paymntDO.addRow(escalateToNRow);
            }
            poPaymentNotifyRow.set("ISESCALATED", Boolean.TRUE);
        }
        // Both rows are saved in the same add, so the payment row takes its notification id from
        // the not yet saved notification row.
        payRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
        paymntDO.addRow(payRow);        
        paymntDO.addRow(poPaymentNotifyRow);
        paymntDO = ResourcesUtil.getInstance().add(paymntDO); 
        
        // update resource cost based on exchange rate
        updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);
        
        ResourcesUtil.getInstance().getUserTransaction().commit();
    }

    /**
     * Works like addPaymentDetails but on an existing payment, so the payment and its notification
     * must already exist.
     */
    public void updatePaymentDetails(String poID, String paymentDetailsID , String paymentDate, String comments, String amountPaid, String totalPrice,String[] notifyList,String notifyDays, String paymentDueDate, String notifyPOPaymnt, String paymentExchangeRate) throws Exception {
        // Matching on both the PO id and the payment id keeps a payment of another PO from being
        // edited through this one.
        Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PURCHASEORDERID"),poID,0);
        Criteria cri1 = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"),paymentDetailsID,0);
        cri = cri.and(cri1);
        ResourcesUtil.getInstance().getUserTransaction().begin();
        SelectQueryImpl sq = getPOPaymentSelectQuery(cri);
        DataObject paymntUpdDo = DataAccessUtil.getInstance().get(sq);
        double dueAmount = 0;
        boolean isDue = false;
        
        // The payment must exist under this PO; the first matching row is edited.
        Row payRow = paymntUpdDo.getFirstRow("PaymentDetails");
        payRow.set("COMMENTS",comments);
       
        if(amountPaid != null && totalPrice != null){
            double amntPaidD = Double.parseDouble(amountPaid);
            double totalPriceD = Double.parseDouble(totalPrice);
            if(amntPaidD < totalPriceD){
                DoubleFormat df = new DoubleFormat();
                dueAmount = DoubleFormat.formatD(totalPriceD - amntPaidD,2,2);
                isDue = true;
            }
        }
        
        payRow.set("AMOUNTPAID",com.adventnet.servicedesk.utils.ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
        payRow.set("EXCHANGERATE", new Double(paymentExchangeRate));
        if(paymentDate != null && (! paymentDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDate);
            payRow.set("PAYMENTDATE",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = paymntUpdDo.getFirstRow("POPaymentNotification");
        poPaymentNotifyRow.set("AMOUNTDUE", new Double(dueAmount));
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
           
       if(notifyPOPaymnt != null && notifyPOPaymnt.equals("on") ){
            if(notifyDays !=null){
                long escalateBefore = getNotifyDaysinLong(notifyDays);
            	poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            }
            Long escalateToID = (Long)poPaymentNotifyRow.get("ESCALATETOID");
            Row escMediatorRow =  null;
            if(escalateToID == null){
            	escMediatorRow = new Row("EscalateToMediator");
                paymntUpdDo.addRow(escMediatorRow);
            }else{
            	paymntUpdDo.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escalateToID,0));
            }
            for(int i=0;i<notifyList.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyList[i]);
                Row escalateToNRow = new Row("EscalateToN");
                 if(escalateToID == null){
                    escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                 }else{
                    escalateToNRow.set("ESCALATETOID", escalateToID);
                 }
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyList[i])));
                paymntUpdDo.addRow(escalateToNRow);
            }
            if(escalateToID == null){
            	poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));                
            }
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(true));
        }else{
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(false));
        }

        paymntUpdDo.updateRow(payRow);
        paymntUpdDo.updateRow(poPaymentNotifyRow);
        
        ResourcesUtil.getInstance().update(paymntUpdDo);
        
        // update resource cost based on exchange rate
        updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);
        
        ResourcesUtil.getInstance().getUserTransaction().commit();
        
    }

    /**
     * Returns an empty string when the PO is not found or the query fails; errors are only
     * printed.
     */
    public String getPOCustomID(String poID){
        String poCustomID = "";
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
            Criteria cri1 = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),poID,0);
            sql.setCriteria(cri1);
            DataObject poDO = DataAccessUtil.getInstance().get(sql);
            if(poDO.containsTable("PurchaseOrder")){
                Row porow = poDO.getFirstRow("PurchaseOrder");
                poCustomID = porow.get("POCUSTOMID").toString();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return poCustomID;
    }

    /**
     * Returns the first matching TOTALPRICE as text, or an empty string when there is no row or
     * the query fails. Callers that parse it as a number must allow for that.
     */
    public String getPOTotalPrice(String poID){
        String totalPrice = "";
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));
            sql.addSelectColumn(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"));
            sql.addSelectColumn(Column.getColumn("POVendorCurrency", "TOTALPRICE"));
            Criteria cri1 = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"),poID,0);
            sql.setCriteria(cri1);
            DataObject poDO = DataAccessUtil.getInstance().get(sql);
            if(poDO.containsTable("POVendorCurrency")){
                Row porow = poDO.getFirstRow("POVendorCurrency");
                totalPrice = porow.get("TOTALPRICE").toString();
            }
        }catch(Exception ex){
            System.out.println("Exception while trying to get the Total price for a POID"+poID);
            ex.printStackTrace();
        }
        return totalPrice;
    }

    /**
     * Loads an invoice with its notification, mediator, recipients and owner login in one
     * DataObject, so callers can read or edit them together.
     */
    public SelectQueryImpl getInvoiceSelectQuery(Criteria criteria){
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("InvoiceDetails"));

        String[] joinCol11 = {"POPAYMENTNOTIFYID"};
        String[] joinCol12 = {"POPAYMENTNOTIFYID"};
        Join join = new Join("InvoiceDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);

        String[] joinCol21 = {"ESCALATETOID"};
        String[] joinCol22 = {"ESCALATETOID"};
        Join join2 = new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
        sq.addJoin(join2);

        String[] joinCol32 = {"ESCALATETOID"};
        // joinCol22 is reused as the source columns; both arrays hold ESCALATETOID.
        Join join3 = new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
        sq.addJoin(join3);

        String[] joinCol41 = {"OPERATIONOWNERID"};
        String[] joinCol42 = {"USER_ID"};
        Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,1);
        sq.addJoin(join4);

        
        sq.addSelectColumn(Column.getColumn("InvoiceDetails","*"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification","*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * Returns display values for one invoice, with dates as yyyy-MM-dd and ESCALATEBEFORE in days.
     * Keys for a table that is not found are left out, and an unknown id yields an empty map.
     */
    public HashMap getInvoiceDetails(String invoiceDetailsID)throws Exception{
        ArrayList notiyfyUserIds = new ArrayList();
        HashMap invHash = new HashMap();
        Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), invoiceDetailsID, 0);
        SelectQueryImpl sq = this.getInvoiceSelectQuery(cri);
        com.adventnet.persistence.DataObject dob = DataAccessUtil.getInstance().get(sq);
        ContractUtil contractUtil = ContractUtil.getInstance();
        Hashtable hashEsca = new Hashtable();
    	StringUtil strUtil = new StringUtil();
        if(dob.containsTable("InvoiceDetails")){
            Row invoiceRows = dob.getFirstRow("InvoiceDetails");
            Long dateReceived = (Long)invoiceRows.get("DATERECEIVED");
            String invID = (String)invoiceRows.get("INVOICEID");
            String comments = (String)invoiceRows.get("COMMENTS");
            Long popayNotId = (Long)invoiceRows.get("POPAYMENTNOTIFYID");
            Long poID = (Long)invoiceRows.get("PURCHASEORDERID");
            String dateRec = "";
            if(dateReceived != null){
                // Uses the same pattern as the input parsing, so the value can be posted back
                // unchanged.
                dateRec = new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateReceived.longValue()));  
            }
            invHash.put("DATERECEIVED",dateRec);
            invHash.put("INVOICEID",invID);
            invHash.put("COMMENTS",comments);
            invHash.put("POPAYNOTID",popayNotId);
            invHash.put("POID",poID);
            invHash.put("INVOICEDETAILSID", invoiceRows.get("INVOICEDETAILSID").toString());
        }
        if(dob.containsTable("POPaymentNotification")){
            Row ponotifyRows = dob.getFirstRow("POPaymentNotification");
            boolean isEscalate = ((Boolean)ponotifyRows.get("ISESCALATED")).booleanValue();
            Long escalateBefore = (Long) ponotifyRows.get("ESCALATEBEFORE");
            Double amountDue = (Double)ponotifyRows.get("AMOUNTDUE");
            Long paymntDueDate = (Long)ponotifyRows.get("PAYMENTDUEDATE");
            
            String payDueDate = "";
            if(paymntDueDate != null){
                payDueDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymntDueDate.longValue()));
            }
            // stored in seconds, shown in days
            if(escalateBefore != null){
                // Integer division back to days, e.g. 259200 gives 3. Any remainder below a full
                // day is dropped.
                escalateBefore = new Long(escalateBefore.longValue()/86400);
                invHash.put("ESCALATEBEFORE",escalateBefore);
            }
            hashEsca = contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
            invHash.put("ESCALATEHASH",hashEsca);
            invHash.put("ISESCALATED",isEscalate);
            invHash.put("AMOUNTDUE",com.adventnet.servicedesk.utils.ServiceDeskUtil.getDouble2DecStr(amountDue));
            invHash.put("PAYMNTDUEDATE",payDueDate);
        }

    	return invHash;
    }

    /**
     * Builds queries for purchase order payments, invoices and closure settings, and shapes the
     * results for callers.
     */

    static {
        POUtil.logger = Logger.getLogger(POUtil.class.getName());
    }

    /**
     * Joins a payment to its notification, the escalation records and the owner's login, and
     * selects all columns of each. The caller supplies the filter.
     */
    public SelectQueryImpl getPOPaymentSelectQuery(final Criteria criteria) {
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
        final String[] joinCol11 = { "POPAYMENTNOTIFYID" };
        final String[] joinCol12 = { "POPAYMENTNOTIFYID" };
        final Join join = new Join("PaymentDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);
        final String[] joinCol13 = { "ESCALATETOID" };
        final String[] joinCol14 = { "ESCALATETOID" };
        final Join join2 = new Join("POPaymentNotification", "EscalateToMediator", joinCol13, joinCol14, 1);
        sq.addJoin(join2);
        final String[] joinCol15 = { "ESCALATETOID" };
        // joinCol14 and joinCol15 both name ESCALATETOID, so the mediator reaches EscalateToN
        // through the same column.
        final Join join3 = new Join("EscalateToMediator", "EscalateToN", joinCol14, joinCol15, 1);
        sq.addJoin(join3);
        final String[] joinCol16 = { "OPERATIONOWNERID" };
        final String[] joinCol17 = { "USER_ID" };
        final Join join4 = new Join("POPaymentNotification", "AaaLogin", joinCol16, joinCol17, 1);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "*"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * Returns one payment as a map of display-ready values. Amounts go through getDouble2DecStr
     * and dates are formatted as yyyy-MM-dd.
     */
    public HashMap getPOPaymentDetails(final String poPaymentID) throws Exception {
        final ArrayList poPayNotyId = new ArrayList();
        final HashMap paymntHash = new HashMap();
        final Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), (Object)poPaymentID, 0);
        final SelectQueryImpl sq = this.getPOPaymentSelectQuery(cri);
        DataObject paymntDO = DataAccessUtil.getInstance().get(sq);
        final ContractUtil contractUtil = ContractUtil.getInstance();
        Hashtable hashEsca = new Hashtable();
        final StringUtil strUtil = new StringUtil();
        // Keys from this table are added only when the query returned it, so callers must cope
        // with a map that lacks them.
        if (paymntDO.containsTable("PaymentDetails")) {
            final Row paymntRows = paymntDO.getFirstRow("PaymentDetails");
            final String comments = (String)paymntRows.get("COMMENTS");
            final Long paymentDate = (Long)paymntRows.get("PAYMENTDATE");
            final Long popayNotId = (Long)paymntRows.get("POPAYMENTNOTIFYID");
            final Long popayDetId = (Long)paymntRows.get("PAYMENTDETAILSID");
            final Double amountPaid = (Double)paymntRows.get("AMOUNTPAID");
            final Double exchangeRate = (Double)paymntRows.get("EXCHANGERATE");
            final Long poID = (Long)paymntRows.get("PURCHASEORDERID");
            String payDate = "";
            if (paymentDate != null) {
                // PAYMENTDATE holds epoch milliseconds. Formatting uses the JVM default time zone
                // and keeps only the day, so the time of day is dropped.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                final java.util.Date date = new java.util.Date(paymentDate);
                payDate = sdf.format(date);
            }
            paymntHash.put("AMOUNTPAID", ServiceDeskUtil.getDouble2DecStr(amountPaid));
            // String.valueOf on a null Double yields the text "null", not an empty string.
            paymntHash.put("EXCHANGERATE", String.valueOf(exchangeRate));
            paymntHash.put("PAYMENTDATE", payDate);
            paymntHash.put("COMMENTS", comments);
            paymntHash.put("POPAYNOTID", popayNotId);
            // PAYMENTDETAILSID is stored as a String, while POPAYNOTID and POID stay Long. Readers
            // of the map must cast each key to its own type.
            paymntHash.put("PAYMENTDETAILSID", popayDetId.toString());
            paymntHash.put("POID", poID);
        }
        // Likewise, the notification keys are added only when a notification row came back.
        if (paymntDO.containsTable("POPaymentNotification")) {
            final Row ponotifyRows = paymntDO.getFirstRow("POPaymentNotification");
            // The cast unboxes the value, so a null ISESCALATED throws NullPointerException here.
            final boolean isEscalate = (boolean)ponotifyRows.get("ISESCALATED");
            Long escalateBefore = (Long)ponotifyRows.get("ESCALATEBEFORE");
            final Double amountDue = (Double)ponotifyRows.get("AMOUNTDUE");
            final Long paymntDueDate = (Long)ponotifyRows.get("PAYMENTDUEDATE");
            String payDueDate = "";
            if (paymntDueDate != null) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                final java.util.Date date = new java.util.Date(paymntDueDate);
                payDueDate = sdf.format(date);
            }
            if (escalateBefore != null) {
                // seconds to days
                escalateBefore = new Long(escalateBefore / 86400L);
                // Integer division drops the remainder, so 172800 gives 2 and 129600 gives 1. The
                // key is left out when ESCALATEBEFORE is null.
                paymntHash.put("ESCALATEBEFORE", escalateBefore);
            }
            hashEsca = contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
            paymntHash.put("ESCALATEHASH", hashEsca);
            paymntHash.put("ISESCALATED", isEscalate);
            paymntHash.put("AMOUNTDUE", ServiceDeskUtil.getDouble2DecStr(amountDue));
            paymntHash.put("PAYMNTDUEDATE", payDueDate);
        }
        return paymntHash;
    }

    /**
     * Returns every invoice of the given purchase order with its notification, owner name,
     * department and site, under the aliases its readers use.
     */
    public DataObject getPOInvoiceDetails(final Long poID) throws Exception {
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("InvoiceDetails"));
        final String[] joinCol11 = { "POPAYMENTNOTIFYID" };
        final String[] joinCol12 = { "POPAYMENTNOTIFYID" };
        final Join join = new Join("InvoiceDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);
        final String[] joinCol13 = { "OPERATIONOWNERID" };
        final String[] joinCol14 = { "USERID" };
        final Join join2 = new Join("POPaymentNotification", "SDUser", joinCol13, joinCol14, 1);
        sq.addJoin(join2);
        final String[] joinCol15 = { "USER_ID" };
        // joinCol14 is reused here, so SDUser.USERID is matched against AaaUser.USER_ID.
        final Join join3 = new Join("SDUser", "AaaUser", joinCol14, joinCol15, 1);
        sq.addJoin(join3);
        final String[] joinCol16 = { "USERID" };
        final String[] joinCol17 = { "USERID" };
        final Join join4 = new Join("SDUser", "UserDepartment", joinCol16, joinCol17, 1);
        sq.addJoin(join4);
        final String[] joinCol18 = { "DEPTID" };
        final String[] joinCol19 = { "DEPTID" };
        final Join join5 = new Join("UserDepartment", "DepartmentDefinition", joinCol18, joinCol19, 1);
        sq.addJoin(join5);
        final String[] joinCol20 = { "SITEID" };
        final String[] joinCol21 = { "ORG_ID" };
        final Join join6 = new Join("DepartmentDefinition", "SDOrganization", joinCol20, joinCol21, 1);
        sq.addJoin(join6);
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID", "InvoiceDetailsID"));
        // The same ID is selected twice under two aliases, so each alias can be read as a separate
        // column of the result.
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID", "CheckBox"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEID", "InvoiceID"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "DATERECEIVED", "ReceivedDate"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "COMMENTS", "Comments"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "POPAYMENTNOTIFYID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "AMOUNTDUE", "DueAmount"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ISESCALATED", "IsEscalated"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATEBEFORE", "EscalateBefore"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PAYMENTDUEDATE", "PaymentDueDate"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATETOID", "EscalateToID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "OPERATIONOWNERID", "Owner"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "CreatedBy"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        final Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "PURCHASEORDERID"), (Object)poID, 0);
        sq.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Overload of getPOPaymentDetails(String). This one takes a purchase order ID and returns the
     * raw DataObject for every payment of that order. The String version returns a formatted map
     * for a single payment.
     */
    public DataObject getPOPaymentDetails(final Long poID) throws Exception {
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
        final String[] joinCol11 = { "POPAYMENTNOTIFYID" };
        final String[] joinCol12 = { "POPAYMENTNOTIFYID" };
        final Join join = new Join("PaymentDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);
        final String[] joinCol13 = { "OPERATIONOWNERID" };
        final String[] joinCol14 = { "USERID" };
        final Join join2 = new Join("POPaymentNotification", "SDUser", joinCol13, joinCol14, 1);
        sq.addJoin(join2);
        final String[] joinCol15 = { "USER_ID" };
        // joinCol14 is reused here, so SDUser.USERID is matched against AaaUser.USER_ID.
        final Join join3 = new Join("SDUser", "AaaUser", joinCol14, joinCol15, 1);
        sq.addJoin(join3);
        final String[] joinCol16 = { "USERID" };
        final String[] joinCol17 = { "USERID" };
        final Join join4 = new Join("SDUser", "UserDepartment", joinCol16, joinCol17, 1);
        sq.addJoin(join4);
        final String[] joinCol18 = { "DEPTID" };
        final String[] joinCol19 = { "DEPTID" };
        final Join join5 = new Join("UserDepartment", "DepartmentDefinition", joinCol18, joinCol19, 1);
        sq.addJoin(join5);
        final String[] joinCol20 = { "SITEID" };
        final String[] joinCol21 = { "ORG_ID" };
        final Join join6 = new Join("DepartmentDefinition", "SDOrganization", joinCol20, joinCol21, 1);
        sq.addJoin(join6);
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID", "PaymentDetailsID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PAYMENTDATE", "PaymentDate"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "COMMENTS", "Comments"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PURCHASEORDERID", "PurchaseOrderID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "AMOUNTPAID", "AmountPaid"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "POPAYMENTNOTIFYID", "PoPaymentNotID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID", "PaymentDetailsID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "EXCHANGERATE", "ExchangeRate"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "AMOUNTDUE", "DueAmount"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ISESCALATED", "IsEscalated"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATEBEFORE", "EscalateBefore"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PAYMENTDUEDATE", "PaymentDueDate"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATETOID", "EscalateToID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "OPERATIONOWNERID", "Owner"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "CreatedBy"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        final Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PURCHASEORDERID"), (Object)poID, 0);
        sq.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sq);
    }

    public LinkedHashMap getFieldsForCloseSetUp_PO() throws Exception {
        final HashMap map = this.getUDFFieldNames_PO();
        final LinkedHashMap fields = new LinkedHashMap();
        final Iterator keys = map.keySet().iterator();
        final String module = "PurchaseOrder";
        while (keys.hasNext()) {
            final String key = (String)keys.next();
            // Each value holds the fields table name, the alias and a call string passing the
            // column name in single quotes. Entries follow the HashMap order of
            // getUDFFieldNames_PO.
            fields.put(key, new String[] { module + "_Fields", (String)map.get(key), "changeNotificationSelection('" + key + "')" });
        }
        POUtil.logger.log(Level.FINE, "The returned fields for PO closure rules : " + fields);
        return fields;
    }

    /**
     * The ColumnAliases rows for PurchaseOrder_Fields are cached under POUDFFIELDS. The database
     * is queried only on a cache miss.
     */
    public DataObject getPOAdditionalFieldsDO() {
        DataObject obj = null;
        try {
            final List table = new ArrayList(1);
            table.add("ColumnAliases");
            // The same key and table list are used when adding to the cache below. Both must stay
            // in step for later lookups to hit.
            obj = (DataObject) CacheManager.getCacheRepository().getFromCache("POUDFFIELDS", table, true);
            if (obj == null) {
                POUtil.logger.log(Level.INFO, "Going to add PO additional fields to cache.");
                final String tableName = "PurchaseOrder_Fields";
                final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), (Object)tableName, 0));
                obj = DataAccessUtil.getInstance().get(sql);
                CacheManager.getCacheRepository().addToCache("POUDFFIELDS", obj, (List)table);
            }
            else {
                POUtil.logger.log(Level.FINE, "Got PO additional fields from cache.");
            }
        }
        catch (Exception ex) {
            // On failure this logs and returns obj as it stands, which is null when the cache
            // lookup itself failed.
            POUtil.logger.log(Level.INFO, "Exception while getting the PO additional fileds DO", ex);
        }
        return obj;
    }

    /**
     * Maps each additional field column name to its alias.
     */
    public HashMap getUDFFieldNames_PO() throws Exception {
        final DataObject obj = this.getPOAdditionalFieldsDO();
        final Iterator iter = obj.getRows("ColumnAliases");
        final HashMap udfFields = new HashMap();
        while (iter.hasNext()) {
            final Row current = (Row)iter.next();
            final String temp = (String)current.get("COLUMNNAME");
            // Any column whose name contains UDF_COST is left out. It is then also missing from
            // the closure field list, the CSV and the mandatory check. A null COLUMNNAME throws
            // here.
            if (temp.indexOf("UDF_COST") == -1) {
                udfFields.put((String)current.get("COLUMNNAME"), (String)current.get("ALIASNAME"));
            }
        }
        return udfFields;
    }

    /**
     * Returns every closure field of the Purchase_Order module, mapped to "true" or "false".
     */
    public Properties getPOCloseMandatoryAdditionalFields() throws Exception {
        final String module = "Purchase_Order";
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
        sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), (Object)module, 0));
        final DataObject obj = DataAccessUtil.getInstance().get(sql);
        final Iterator iter = obj.getRows("Close_Mandatory");
        final Properties mandatory = new Properties();
        while (iter.hasNext()) {
            final Row current = (Row)iter.next();
            // A null MANDATORY throws NullPointerException on unboxing.
            final boolean mandatory2 = (boolean)current.get("MANDATORY");
            final String value = String.valueOf(mandatory2);
            // Properties rejects a null key. If two rows share a FIELD_NAME, the later row wins.
            mandatory.put((String)current.get("FIELD_NAME"), value);
        }
        POUtil.logger.log(Level.FINE, "The configured PO UDF manadatory fields : " + mandatory);
        return mandatory;
    }

    /**
     * Clears the mandatory flag for closure fields that no longer exist as additional fields, then
     * persists the rows.
     */
    public void checkForAdditionalFieldChange() throws Exception {
        // This call is outside the try, so a failure reading the field names propagates instead of
        // being logged.
        final HashMap addFieldList = this.getUDFFieldNames_PO();
        try {
            final String module = "Purchase_Order";
            final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
            sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
            Criteria crit = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), (Object)module, 0);
            sql.setCriteria(crit);
            DataObject manDo = DataAccessUtil.getInstance().get(sql);
            final Iterator iter = manDo.getRows("Close_Mandatory");
            while (iter.hasNext()) {
                final Row curRow = (Row)iter.next();
                final String fieldName = (String)curRow.get("FIELD_NAME");
                final boolean selected = (boolean)curRow.get("MANDATORY");
                // Only rows still marked mandatory whose field is no longer among the additional
                // fields are cleared. Rows that are already false stay false.
                if (selected && !addFieldList.containsKey(fieldName)) {
                    curRow.set("MANDATORY", Boolean.FALSE);
                }
                // Every row is marked for update, changed or not, so the update below writes back
                // all rows of the module.
                manDo.updateRow(curRow);
            }
            manDo = ResourcesUtil.getInstance().update(manDo);
        }
        catch (DataAccessException ex) {
            POUtil.logger.log(Level.INFO, "Exception :", (Throwable)ex);
        }
    }

    /**
     * Returns the additional field column names as a comma separated list. A DataAccessException
     * is logged and the string built so far is returned.
     */
    public String getPOAdditionalFieldsAsCSV() throws Exception {
        String addField = "";
        try {
            final HashMap addFieldMap = this.getUDFFieldNames_PO();
            final Iterator keys = addFieldMap.keySet().iterator();
            while (keys.hasNext()) {
                final String temp = (String)keys.next();
                // Each name is followed by a comma, and the last comma is cut off below. Keys a
                // and b give "a,b", and an empty map gives "".
                addField = addField + temp + ",";
            }
            if (addField != null && !addField.equals("")) {
                addField = addField.substring(0, addField.length() - 1);
            }
        }
        catch (DataAccessException e) {
            POUtil.logger.log(Level.INFO, "GetPOAdditionalFields Method Exception :", e);
        }
        return addField;
    }

    /**
     * Returns the closure fields whose flag is true as a comma separated list, in Properties
     * enumeration order.
     */
    public String getPOMandatoryFields() throws Exception {
        String selectedFields = "";
        try {
            final Properties props = this.getPOCloseMandatoryAdditionalFields();
            final Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                final String fieldName = (String)e.nextElement();
                // Values were written with String.valueOf(boolean), so they are exactly "true" or
                // "false".
                final boolean selected = Boolean.parseBoolean(props.getProperty(fieldName));
                if (selected) {
                    // Each selected name gets a trailing comma, and the last one is cut off below.
                    // No selected fields give "".
                    selectedFields = selectedFields + fieldName + ",";
                }
            }
            if (selectedFields != null && !selectedFields.equals("")) {
                selectedFields = selectedFields.substring(0, selectedFields.length() - 1);
            }
        }
        catch (DataAccessException e2) {
            POUtil.logger.log(Level.INFO, "getPOMandatoryFields Method Exception :", (Throwable)e2);
        }
        return selectedFields;
    }

    /**
     * Returns only the field names flagged mandatory, in the order the rows came back.
     */
    public ArrayList getPOCloseMandatoryFieldKeys() throws Exception {
        final String module = "Purchase_Order";
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
        sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
        Criteria cri = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), (Object)module, 0);
        // MANDATORY is filtered in the query here, whereas getPOMandatoryFields reads every row
        // and filters in Java. Both yield the same set of names.
        cri = cri.and(Column.getColumn("Close_Mandatory", "MANDATORY"), (Object)Boolean.TRUE, 0);
        sql.setCriteria(cri);
        final DataObject obj = DataAccessUtil.getInstance().get(sql);
        final Iterator iter = obj.getRows("Close_Mandatory");
        final ArrayList mandatory = new ArrayList();
        while (iter.hasNext()) {
            final Row current = (Row)iter.next();
            mandatory.add((String)current.get("FIELD_NAME"));
        }
        return mandatory;
    }

	/**
	 * Returns true only when every mandatory closure key that contains UDF_CHAR, UDF_LONG or
	 * UDF_DATE has a non-empty value. Keys of any other kind are never checked, and a PO with no
	 * PurchaseOrder_Fields row also returns true.
	 */
	public boolean validatePOClosureFields( String poID ) throws Exception
	{

		ArrayList fields = getPOCloseMandatoryFieldKeys();


		boolean status = true;

		Iterator itr = fields.iterator();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));

		sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));


		Criteria cri = new Criteria (Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poID, 0);

		sql.setCriteria(cri);
		DataObject obj = DataAccessUtil.getInstance().get(sql);

		Iterator iter = obj.getRows("PurchaseOrder_Fields");


		while (iter.hasNext()) {
			Row current = (Row) iter.next();




			while (itr.hasNext()){
			String key = (String) itr.next();

			if(key.indexOf("UDF_CHAR")!= -1)
			{
				String fieldValue = (String) current.get(key);
				if(fieldValue == null || fieldValue.equals(""))
				{
					status = false;
				}
			}
			else if(key.indexOf("UDF_LONG") != -1)
			{
				// Numbers and dates are turned into text so that a missing value and an empty one
				// are both treated as unset.
				String temp = current.get(key) == null ? "" : current.get(key).toString();
				if((temp == null) || (temp.equals("")))
				{
					status = false;
				}
			}
			else if(key.indexOf("UDF_DATE") != -1)
			{
				String temp = current.get(key) == null ? "" : current.get(key).toString();
				if((temp == null) || (temp.equals("")))
				{
					status = false;
				}
			}
		}

		}
		return status;
	}

	/**
	 * Exposes the PO's additional fields as request attributes named by type prefix plus column,
	 * for example long_UDF_LONG1 or text_UDF_CHAR12. The four long, four date, four cost and
	 * twelve char slots must exist as columns. When the PO has no row, no attribute is set.
	 */
	public void setPOAddtionalFieldValue(HttpServletRequest req, String poId) throws Exception
	{
		DataObject poDO = DataAccessUtil.getInstance().get("PurchaseOrder_Fields", new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poId, 0));


		if (poDO.containsTable("PurchaseOrder_Fields")) {
			Row poRow = poDO.getFirstRow("PurchaseOrder_Fields");

			for(int i=1;i<=4;  i++)
			{
				req.setAttribute("long_UDF_LONG"+i,(poRow.get("UDF_LONG"+i) == null? "":  poRow.get("UDF_LONG"+i).toString()));
			}

			for(int i=1;i<=4;  i++)
			{

				// The stored value is epoch milliseconds and is shown as yyyy-MM-dd, the same
				// pattern updatePOMandatoryFields parses on the way back in.
				req.setAttribute("date_UDF_DATE"+i,(poRow.get("UDF_DATE"+i) == null? "":  new SimpleDateFormat("yyyy-MM-dd").format(new Date(( Long)poRow.get("UDF_DATE"+i)))));
			}

			for(int i=1;i<=4;  i++)
			{
				req.setAttribute("cost_UDF_COST"+i,(new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2)));
			}
			for(int i=1;i<=12;  i++)
			{
				req.setAttribute("text_UDF_CHAR"+i,(poRow.get("UDF_CHAR"+i) == null? "":  poRow.get("UDF_CHAR"+i).toString()));
			}


		}
	}

	/**
	 * Only a DataAccessException is logged and swallowed, so the caller cannot tell that the
	 * update failed. A non-numeric UDF_LONG value throws NumberFormatException, which is not
	 * caught here. Keys are matched by substring, and any key that is not a char, long or date
	 * field is ignored.
	 */
	public void updatePOMandatoryFields(String poID , Hashtable mfieldsValue) throws Exception
	{

		try {
			logger.log(Level.INFO, "Going to update mandatory field values from pop-up for the Id : " + poID + ". The field values mapping is : " + mfieldsValue );
			String key = "";

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));

			sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));



			Criteria crit = new Criteria (Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poID, 0);

			sql.setCriteria(crit);

			DataObject manDo = DataAccessUtil.getInstance().get(sql);


			Row row=manDo.getFirstRow("PurchaseOrder_Fields");


			Enumeration enumer = mfieldsValue.keys();

			while(enumer.hasMoreElements())
			{
				key = (String) enumer.nextElement();
				if(key.indexOf("UDF_CHAR")!= -1)
				{
					String value = (String) mfieldsValue.get(key);
					row.set(key,value);
				}
				else if(key.indexOf("UDF_LONG") != -1)
				{
					// The value must be a plain integer string. An empty string throws as well.
					Long value = new Long((String)mfieldsValue.get(key));
					row.set(key,value);
				}
				else if(key.indexOf("UDF_DATE") != -1)
				{
					String text = (String) mfieldsValue.get(key);
					// The text must be in yyyy-MM-dd, matching the format used when the date
					// attributes are rendered.
					Long value = new Long( DateTime.dateInLong(text,"yyyy-MM-dd"));
					row.set(key,value);
				}
			}
			// All new values are set on the first row before a single update, so the fields are
			// written together in one call.
			manDo.updateRow(row);
			manDo = ResourcesUtil.getInstance().update(manDo);
			logger.log(Level.INFO,"Update success for the mandatory field values for PO "+ poID);
		}
		catch(DataAccessException e){
			logger.log(Level.INFO,"Exception while updating the mandatory field values for PO "+poID+". "+e);
		}
	}

	/**
	 * The cache maps status name to id. If two rows share a name, the later one wins. A failure is
	 * only logged at FINE, which leaves the cache empty, and the next lookup then tries again.
	 */
	private static void populatePOStatusMappingCache() {

		try {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POStatus"));
			sql.addSelectColumn(Column.getColumn("POStatus", "*"));					
			DataObject obj = DataAccessUtil.getInstance().get(sql);

			Iterator iter = obj.getRows("POStatus");
			while (iter.hasNext()) {

				Row current = (Row) iter.next();

				Long statusID = (Long) current.get("STATUSID");
				String statusName = (String) current.get("STATUSNAME");

				poStatusMapping.put(statusName, statusID);
			}

			logger.log(Level.FINE, "The PO Status Cache mapping size: "+ poStatusMapping.size());
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception while populating the PO Status mapping cache. "+ex);
		}

	}// populatePOStatusMappingCache

	/**
	 * Returns -1 for an unknown name or when the lookup fails, so callers must treat -1 as "not
	 * found". The cache fills lazily on first use and is never reloaded once it holds an entry.
	 * Two threads that arrive together may both fill it, which only rewrites the same entries.
	 */
	public static long getPOStatusID(String statusName) {

		Long statusID = new Long("-1");

		try {

			if (poStatusMapping.size() == 0) {
				populatePOStatusMappingCache();
			}

			statusID = (Long) poStatusMapping.get(statusName);
			logger.log(Level.INFO, "Returned PO status id for status name " + statusName + " is : "+statusID);

			if (statusID == null) {
				statusID = new Long("-1");
			}
		} catch (Exception ex) {
			statusID = new Long("-1");
			logger.log(Level.FINE, "Exception in getting the PO status id for PO Status name : "+ statusName);
		}
		return statusID;

	}// getPOStatusID

	/**
	 * Returns the TYPE of every non-consumable resource type linked to the items of this PO, in
	 * the order the DataObject yields its ResourceType rows.
	 */
	public ArrayList getAllReceivedResourceType(Long poId) throws Exception {
		ArrayList arrayList = new ArrayList();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		String[] compDefId = {"COMPONENTID"};

		Join join1 = new Join("PurchaseOrderItem", "ComponentDefinition",compDefId,compDefId,1);
		sqImpl.addJoin(join1);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join join2 = new Join("ComponentDefinition", "ComponentType",compTypeId,compTypeId,1);
		sqImpl.addJoin(join2);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join join3 = new Join("ComponentType", "ResourceType",resTypeId,resTypeId,1);
		sqImpl.addJoin(join3);

		// Resource types other than "Consumable"
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0);
		criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1);
		sqImpl.setCriteria(criteria);

		sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));


		DataObject resourcePODO = DataAccessUtil.getInstance().get(sqImpl);

		if (resourcePODO.containsTable("ResourceType")) {

			Iterator itr = resourcePODO.getRows("ResourceType");

			while (itr.hasNext()) {
				Row row1 = (Row) itr.next();


				String resourceType = (String)row1.get("TYPE");

				arrayList.add(resourceType);

			}
		}

		return arrayList;


	}

	/**
	 * This method is used to obtain the approvers ids for a particular level.
	 * @param poId - PO id
	 * @param approvalLevel - Level of which approvers needs to be obtained.
	 * @return - list of approvers id
	 * @throws Exception
	 */
	public ArrayList getApproverIdsOfLevel(Long poId,Long approvalLevel) throws Exception{

		ArrayList<Long> appIdList = new ArrayList<>();

		JSONArray approvalArray = getApproversDetails(poId,approvalLevel);

		if(approvalArray!=null){
			for(int i = 0; i< approvalArray.length(); i++){

				JSONObject approvals = approvalArray.optJSONObject(i);
				// Each approval must carry an approver object, otherwise this line throws. A
				// missing id becomes 0.
				Long approverId = approvals.optJSONObject("approver").optLong("id");
				appIdList.add(approverId);
			}
		}

		return appIdList;
	}

	/**
	 * This method is used to obtain the current approving level of loggedin user, based on the PO id
	 * @param poID - PO id
	 * @return Approval level of loggedin user
	 * @throws Exception
	 */
	public Long getApprovalLevelOfApprover(Long poID) throws Exception
	{
		return getApprovalLevelOfApprover(poID,ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * This method is used to obtain the current approving level of a particular user based on the PO id and user id
	 * @param poID - PO id
	 * @param userId - userId
	 * @return Approval level of user
	 * @throws Exception
	 */
	public Long getApprovalLevelOfApprover(Long poID,Long userId) throws Exception
	{

		Long appLevel =  null;

		String condition = null;

		JSONArray levelArray = getApprovalLevels(poID);

		if(levelArray!=null)
		{
			for (int i = 0; i< levelArray.length(); i++){
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);

				Long approvalLevelId = approvalLevelobj.optLong("id");

				JSONArray approvals = getApprovals(poID,approvalLevelId);


				for(int j = 0 ; j<approvals.length(); j++){
					JSONObject approvalObj = approvals.getJSONObject(j);

					Long approver = approvalObj.optJSONObject("approver").optLong("id");

					if(approver.equals(userId)){
						int level = approvalLevelobj.optInt("level");
						appLevel = new Long(level);
					}
				}
			}

		}
		return appLevel;
	}

	/**
	 * This method is used to obtain the total number of approval levels for a particular PO id
	 * @param poID - PO id
	 * @return Total No of Approval level
	 * @throws Exception
	 */
	public int getTotalNoOfApprovalLevel(Long poID) throws Exception{

		JSONArray levelArray = getApprovalLevels(poID);

		// Assumes the API always returns an approval_levels array. A null array would throw here.
		return levelArray.length();
	}

	/**
	 * Lists only non-deleted levels, sorted by level number, and later methods rely on that order.
	 */
	public JSONArray getApprovalLevels(Long poID) throws Exception{

		String url="/purchase_orders/"+poID+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		JSONObject list_info = new JSONObject();

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		list_info.put("search_criteria",searchRule);

		list_info.put("sort_field","level");

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONArray levelArray = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");

		return levelArray;
	}

	/**
	 * Lists only non-deleted approvals of one level, sorted by id.
	 */
	public JSONArray getApprovals(Long poID,Long levelId) throws Exception{

		String url ="/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
		SDPAPIUtil.getNavigationInfo(url);

		JSONObject list_info = new JSONObject();

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		list_info.put("search_criteria",searchRule);

		list_info.put("sort_field","id");

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONArray approvals = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");

		return approvals;
	}

	/**
	 * This method is used to obtain the Approved Users of a current level for a particular PO id
	 * @param poID - PO id 
	 * @param approvalLevel - Current Approving Level
	 * @return Number of Approved Users for current level
	 * @throws Exception
	 */
	public int getPOApprovedUsersCount(Long poID,Long approvalLevel) throws Exception
	{
		int count = 0;

		Long levelId = getLevelId(poID, approvalLevel);

		JSONArray approvalsObj = getApprovals(poID, levelId);

		for(int i=0;i<approvalsObj.length();i++) {

			JSONObject approvals = approvalsObj.optJSONObject(i);

			Long status = approvals.optJSONObject("status").optLong("id");

			// Approvals still to be sent or pending are skipped. Every other status is counted.
			if(status.equals(MultiLevelApprovalUtil.to_be_sent) || status.equals(MultiLevelApprovalUtil.pending)){

			}else{
				count++;
			}
		}

		return count;
	}

	public ArrayList getNotApprovedApprovers(Long poID,Long approvalLevel) throws Exception
	{
		ArrayList mailIds = new ArrayList();

		DataObject dObj = getPOApproverInfo(poID, approvalLevel, true);

		if(dObj != null && dObj.containsTable("AaaContactInfo"))
		{
			Iterator rows = dObj.getRows("AaaContactInfo");

			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				String mailId = (String)row.get("EMAILID");
				// Skips blank addresses and the "-" placeholder, and adds each address only once.
				if(mailId != null && !"".equals(mailId.trim()) && !"-".equals(mailId.trim()) && !mailIds.contains(row.get("EMAILID").toString()))
					mailIds.add(row.get("EMAILID").toString());
			}
		}

		return mailIds;
	}

	/**
	 * This method is used to obtain the current status id of a level, based on the approval level
	 * @param poID - PO id
	 * @param approvalLevel - current approving level
	 * @return status id
	 * @throws Exception
	 */
	public Long getLevelStatusId(Long poID,Long approvalLevel) throws Exception
	{
		Long levelStatus = null;

		String url = "/purchase_orders/"+poID+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		JSONArray child_cri = new JSONArray();

		child_cri.put(new JSONObject().put("field","level").put("condition","eq").put("value",approvalLevel).put("logical_operator","AND"));

		searchRule.put("children",child_cri);

		JSONObject list_info = new JSONObject();

		list_info.put("search_criteria",searchRule);

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		// Only the first match is used, and null is returned when no non-deleted level has this
		// number.
		JSONObject levelObj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);

		if(levelObj != null) {

			levelStatus = levelObj.optJSONObject("status").optLong("id");

		}
		return levelStatus;
	}

	/**
	 * This method is used to obtain the  Approvers Details based on the PO id and current approving level
	 * @param poID - PO id 
	 * @param approvalLevel - current approving level
	 * @return Approver Details of a particular level
	 * @throws Exception
	 */
	public JSONArray getApproversDetails(Long poID,Long approvalLevel) throws Exception{

		JSONArray approvalArray = new JSONArray();
		try{
			JSONArray levelArray = getApprovalLevels(poID);

			for(int i = 0;i<levelArray.length();i++){
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);

				Long approvalLevelId = approvalLevelobj.optLong("id");

				Long level = approvalLevelobj.optLong("level");

				// If several levels share the number, the approvals of the last one are returned.
				// If none matches, the result is an empty array rather than null.
				if(level.equals(approvalLevel)){
					approvalArray = getApprovals(poID,approvalLevelId);
				}
			}

		}catch(Exception e){

			// The stack trace is printed and the exception is rethrown unchanged, so callers still
			// see the failure.
			e.printStackTrace();

			throw e;

		}

		return approvalArray;
	}

	private DataObject getPOLevelInfoDO( Long poId ) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
		String[] levelInfoId = { "LevelID" };
		String[] levelId = { "id" };
		Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel",
				levelInfoId, levelId, 1);
		sq.addJoin(levelInfo);

		Criteria cri = new Criteria(Column
				.getColumn("Purchase_ApprovalLevel", "EntityID"), poId,
				0);
		// Deleted approval levels are left out of the result.
		cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel",
				"is_deleted"), Boolean.FALSE, 0));

		sq.setCriteria(cri);
		sq
		.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		return dObj;
	}

	/**
	 * This method is used to obtain inProcess approval level based on the PO id
	 * @param poId - PO Id
	 * @return inProcess level of a PO
	 * @throws Exception
	 */
	public Long getInProcessLevel(Long poId) throws Exception{


		Long inProcessLevel =  null;

		JSONObject levelobj = getInProcessLevelObject(poId);

		if(levelobj!=null)
		{	
			int Level = levelobj.optInt("level");

			inProcessLevel = new Long(Level);

		}

		return inProcessLevel;
	}

	public Boolean isCurrentLevelPending(Long poId) throws Exception{

		Boolean isPending = false;

		JSONObject levelobj = getInProcessLevelObject(poId);

		if(levelobj!=null)
		{	
			String levelStatus =  levelobj.optJSONObject("status").optString("name");
			
			// The query already filters on the pending status id. This name check is an extra
			// condition on top of that filter.
			if("Pending Approval".equals(levelStatus)){
				isPending = true;
			}

		}

		return isPending;

	}

	/**
	 * Returns the first non-deleted level whose status id is pending, or null if there is none. No
	 * sort field is given, so when several levels are pending, the API's default order decides
	 * which one is returned.
	 */
	public JSONObject getInProcessLevelObject(Long poId) throws Exception{

		String url="/purchase_orders/"+poId+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		Long pendingstatusId = MultiLevelApprovalUtil.pending;

		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		JSONArray child_cri = new JSONArray();

		child_cri.put(new JSONObject().put("field","status.id").put("condition","eq").put("value",pendingstatusId).put("logical_operator","AND"));

		searchRule.put("children",child_cri);

		JSONObject list_info = new JSONObject();

		list_info.put("search_criteria",searchRule);

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);

		return levelobj;
	}

	/**
	 * This method is used to obtain the First approval level based on the PO id
	 * @param poId - PO Id
	 * @return First Level of a PO
	 * @throws Exception
	 */
	public Long getFirstLevel(Long poId) throws Exception{

		Long inProcessLevel =  null;

		String url="/purchase_orders/"+poId+"/"+"approval_levels";

		SDPAPIUtil.getNavigationInfo(url);

		Long pendingstatusId = MultiLevelApprovalUtil.pending;

		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;

		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

		JSONArray child_cri = new JSONArray();

		child_cri.put(new JSONObject().put("field","status.id").put("condition","eq").put("value",sentstatusId).put("logical_operator","AND"));

		searchRule.put("children",child_cri);

		JSONObject list_info = new JSONObject();

		list_info.put("search_criteria",searchRule);

		list_info.put("sort_field","id");

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level",list_info,url,MDHThreadLocal.getUserId(),true,true);

		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);

		if(levelobj != null)
		{	
			int Level = levelobj.optInt("level");

			inProcessLevel = new Long(Level);

		}

		return inProcessLevel;
	}

	/**
	 * This method is used to obtain the owner id of PO based on the PO id
	 * @param poId - PO Id
	 * @return owner id of a PO
	 * @throws Exception
	 */
	public Long getPOOwnerId(Long poId) throws Exception{
		Long ownerId = (Long)DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0), "OWNERID");
		return ownerId;

	}

	/**
	 * This method is used to get Already existing Service Tag.                 
	 * @param serviceTagArray - service tag array
	 * @return - Existing Service Tag.
	 * @throws Exception
	 */
	public Vector getAllConFlictedServiceTags(String[] serviceTagArray) throws Exception {
		Vector existingSerTagVector = new Vector();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
		// case-insensitive match on the service tags
		Criteria criteria = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"), serviceTagArray,8,false);
		sqImpl.setCriteria(criteria);
		DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

		if (sysInfoDO.containsTable("SystemInfo")) {
			Iterator itr = sysInfoDO.getRows("SystemInfo");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				existingSerTagVector.add(((String)row.get("SERVICETAG")).toUpperCase());
			}
		}

		return existingSerTagVector;
	}

    /**
     * Collects the stored service tags, upper-cased, of SystemInfo rows whose tag is among the
     * given ones and whose resource meets the PURCHASELOTID condition below. Stored tags that fail
     * isValidServiceTag are dropped. Returns an empty vector when nothing matches.
     */
    private Vector getAllExistingSerTagsReceivedFromPO(String[] serTagArray) throws Exception {
        Vector existingSerTagVector = new Vector<>();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));

        String wSId[] = { "WORKSTATIONID" };
        String resId[] = { "RESOURCEID" };
        Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
        sqImpl.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), null, 1);

        criteria = criteria.and(Column.getColumn("SystemInfo", "SERVICETAG"), serTagArray, 8,
            false);
        sqImpl.setCriteria(criteria);

        DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);
        if (sysInfoDO.containsTable("SystemInfo")) {
            Iterator itr = sysInfoDO.getRows("SystemInfo");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                String serviceTag = (String)row.get("SERVICETAG");
                if (AssetUtil.getInstance().isValidServiceTag(serviceTag)) {
                    // Upper-casing here lets callers match without regard to case, as long as they
                    // upper-case their side too.
                    existingSerTagVector.add(serviceTag.toUpperCase());
                }
            }
        }
        return existingSerTagVector;

    }

    /**
     * Splits a comma list and returns each entry whose upper-cased form is already stored. Only
     * the whole string is trimmed, so " abc" is matched with its leading space. An entry listed
     * twice is reported twice, and the original casing is returned.
     */
    public Vector getAllDuplicateSerTags(String serTags) throws Exception {
        serTags = serTags.trim();
        String[] serTagArray = serTags.split(",");
        Vector duplicateSerTags = new Vector<>();
        Vector allExistingSerTagVector = getAllExistingSerTagsReceivedFromPO(serTagArray);
        for (int i = 0; i < serTagArray.length; i++) {
            if (allExistingSerTagVector.contains(serTagArray[i].toUpperCase())) {
                duplicateSerTags.add(serTagArray[i]);
            }
        }
        return duplicateSerTags;
    }

    /**
     * Keys are service tags and values are scanned workstation ids. For each key, the first
     * SystemInfo row found is paired with the scanned id in a POConflictWS row for this PO. All
     * rows go out in one update, and the update is skipped when nothing matched.
     */
    public void updatePOConflictWS(Hashtable existingSerTagWS, Long poId) throws Exception {

        Enumeration e = existingSerTagWS.keys();
        String key = null;
        Long value = null;
        DataObject sysDo = DataAccessUtil.getInstance().constructDataObject();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            value = (Long)existingSerTagWS.get(key);
            // A fresh query per key, since both the tag and the scanned id go into the criteria.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), key,
                0, false);

            criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), value,
                1);

            sqImpl.setCriteria(criteria);

            DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

            if (sysInfoDO.containsTable("SystemInfo")) {
                Row row = sysInfoDO.getFirstRow("SystemInfo");
                Row wsRow = new Row("POConflictWS");
                wsRow.set("PURCHASEORDERID", poId);
                wsRow.set("RECEIVEDWSID", (Long)row.get("WORKSTATIONID"));
                wsRow.set("SCANNEDWSID", value);
                sysDo.addRow(wsRow);
            }
        }
        if (!sysDo.isEmpty()) {
            ResourcesUtil.getInstance().update(sysDo);
        }

    }

    /**
     * A blank tag gives null without querying. A null tag throws on trim(). If several rows match,
     * only the first row's id is used.
     */
    public Long getScannedWsIdForServiceTag(String serTag) throws Exception {
        Long wsId = null;
        if (!"".equals(serTag.trim())) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            String wSId[] = { "WORKSTATIONID" };
            String resId[] = { "RESOURCEID" };
            Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serTag,
                0, false);

            criteria = criteria.and(Column.getColumn("Resources", "PURCHASELOTID"), null, 0);

            sqImpl.setCriteria(criteria);
            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if (wsDO.containsTable("SystemInfo")) {
                Row row = wsDO.getFirstRow("SystemInfo");
                wsId = (Long)row.get("WORKSTATIONID");
            }
        }
        return wsId;
    }

    /**
     * Same lookup as getScannedWsIdForServiceTag, returning the name instead of the id.
     */
    public String getScannedWsNameForServiceTag(String serTag) throws Exception {
        String wsName = null;
        if (!"".equals(serTag.trim())) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
            String wSId[] = { "WORKSTATIONID" };
            String resId[] = { "RESOURCEID" };
            Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serTag,
                0, false);

            criteria = criteria.and(Column.getColumn("Resources", "PURCHASELOTID"), null, 0);

            sqImpl.setCriteria(criteria);
            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if (wsDO.containsTable("SystemInfo")) {
                Row row = wsDO.getFirstRow("SystemInfo");
                wsName = (String)row.get("WORKSTATIONNAME");
            }
        }
        return wsName;
    }

    /**
     * Returns a workstation name or one of three marker strings, checked in this order. The marker
     * "invalidServiceTag" is returned before any query runs. "alreadyReceivedFromPO" means some
     * workstation has the tag but the scanned lookup found none. "noExistence" means no
     * workstation has the tag.
     */
    public String fetchValidWsNameForServiceTag(String serviceTag) throws Exception {
        serviceTag = serviceTag.trim();
        if (!AssetUtil.getInstance().isValidServiceTag(serviceTag)) {
            return "invalidServiceTag";
        }

        String wsName = getScannedWsNameForServiceTag(serviceTag);
        if (wsName != null) return wsName;

        if (AssetUtil.getInstance().getWorkStationIdWithServiceTag(serviceTag) != null) {
            return "alreadyReceivedFromPO";
        }
        return "noExistence";
    }

    /**
     * Matches on the trimmed name. When names repeat, the first row's tag is returned, or null if
     * none match.
     */
    public String getSerTagForWSName(String wsName) throws Exception {
        String serTag = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), wsName.trim(),
            0, false);

        sqImpl.setCriteria(criteria);
        DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
        if (wsDO.containsTable("SystemInfo")) {
            Row row = wsDO.getFirstRow("SystemInfo");
            serTag = (String)row.get("SERVICETAG");
        }
        return serTag;
    }

    /**
     * Delegates to PurchaseRepository. The getNew* variants below read ApprovalStatusDefinition
     * directly instead.
     */
    public Long getPOApprovalStatusID(String statusName) throws Exception {
        return new PurchaseRepository().getPOApprovalStatusID(statusName);
    }

    public Long getNewPOApprovalStatusID(String statusName) throws Exception {
        return (Long)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition",
            new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName,
            0), "STATUSID");
    }

    public String getPOApprovalStatusName(Long statusId) throws Exception {
        return new PurchaseRepository().getPOApprovalStatusName(statusId);
    }

    public String getNewPOApprovalStatusName(Long statusId) throws Exception {
        return (String)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", 
            new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), statusId,
            0), "STATUSNAME");
    }

    /**
     * Alias rows that describe the PurchaseOrder_Fields columns, sorted by COLUMNNAME.
     */
    public DataObject getAdditionalFieldsInfo() throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"PurchaseOrder_Fields",0);
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), false));
		return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * With no mail recipient, only the logged-in session user is checked for approval rights.
     */
    public void setPODetails(HttpServletRequest req, String poId, DataObject poDO, String mode) throws Exception {
    	setPODetails(req, poId, poDO, mode, null);
    }

    /**
     * Fills request attributes for showing or editing one PO. A caller-supplied poDO must hold the
     * same tables this query would load. POVendorCurrency is required, since its first row is read
     * without a null check.
     */
    public void setPODetails(HttpServletRequest req,String poId,DataObject poDO,String mode, Long mailRecepientId) throws Exception {
    	Long loggedUser = null;
    	if(poDO == null) { 
              // new Long(poId) throws NumberFormatException for a non-numeric id.
              SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));

              String columns[] = {"PURCHASEORDERID"};
              Join join = new Join("PurchaseOrder","POVendorCurrency",columns, columns, 1);
              sql.addJoin(join);

              Join prjoin = new Join("PurchaseOrder","PRPOAssociation",columns, columns, 1);
              sql.addJoin(prjoin);

              String requestId[] = {"REQUESTID"};
              // PRRequestedItems is joined under the alias "requested_items", and its select
              // column uses that alias.
              Join requestjoin = new Join("PRPOAssociation","PRRequestedItems",requestId,requestId,"PRPOAssociation","requested_items",1);
              sql.addJoin(requestjoin);

              Join approvalJoin = new Join("PurchaseOrder","Purchase_ApprovalLevel", new String[] {"PURCHASEORDERID"}, new String[] {"EntityID"}, 1);
              sql.addJoin(approvalJoin);

              sql.addSelectColumn(new Column("PurchaseOrder","*"));
              sql.addSelectColumn(new Column("POVendorCurrency","*"));
              sql.addSelectColumn(new Column("PRPOAssociation", "*"));
              sql.addSelectColumn(new Column("requested_items", "*"));
              sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));

              Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), new Long(poId), 0);
              sql.setCriteria(cri);
              poDO = DataAccessUtil.getInstance().get(sql);
      	}
        
    if(poDO.containsTable("PurchaseOrder")){

        Row poRow = poDO.getFirstRow("PurchaseOrder");

        Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");

        req.setAttribute("ExchangeRate",poVendorCurrencyRow.get("EXCHANGERATE"));

        String poCurrencyList[] = new String[4];

        Row row = new CurrencyUtil().getCurrencyDetails((Long)poVendorCurrencyRow.get("CURRENCYID"));
        poCurrencyList[0] = ((Long)row.get("CURRENCYID")).toString();
        poCurrencyList[1] = (String)row.get("CURRENCYNAME"); 
        poCurrencyList[2] = (String)row.get("CURRENCYCODE"); 
        poCurrencyList[3] = (String)row.get("CURRENCYSYMBOL"); 
        
        req.setAttribute("poCurrencyList",poCurrencyList);

        req.setAttribute("PURCHASEORDERID", poRow.get("PURCHASEORDERID"));

        req.setAttribute("CUSTOMPO", poRow.get("POCUSTOMID"));
        
        String poStatusName = getStatusName((Long)poRow.get("STATUSID"));
        
        // An Open PO with no approval-level rows is shown as Approved. The real status is kept in
        // PO_ORG_STATUS.
        if("Open".equals(poStatusName) && !poDO.containsTable("Purchase_ApprovalLevel")) {
        	req.setAttribute("PO_STATUS", "Approved");
        	req.setAttribute("PO_ORG_STATUS", poStatusName);
        }
        else {
        	req.setAttribute("PO_STATUS", poStatusName);
        }
        
        req.setAttribute("ISAPPROVALENABLED", (Boolean)poRow.get("ISAPPROVALENABLED"));

        Long createdBy = (Long) poRow.get("OWNERID");
        loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // Outside a session, for example when acting from a mail, the recipient stands in as the
        // user.
        if(loggedUser == null) {
            loggedUser = mailRecepientId;
        }
        if (canApprovePO(poId, loggedUser)){
            // The limit is checked against PurchaseOrder.TOTALPRICE. The displayed totalvalue
            // comes from POVendorCurrency instead. Both values are unboxed for the comparison, so
            // a null value throws.
            Double totalValue = (Double)poRow.get("TOTALPRICE");
            Double costLimit = POUtil.getApproverCostLimit(loggedUser);
            boolean hasLimit = false;
            //checking the user's limit only if he is the approver of atleast 1 level.
            req.setAttribute("LOGGED_USER_CAN_APPROVE", "true");
            // A cost limit of -1 means no limit. A limit equal to the total does not count as
            // exceeding it.
            if(costLimit != -1) {
                if (!(costLimit >= totalValue)) {   
                    req.setAttribute("APPROVER_EXCEEDS_LIMIT", "true");
                } else {
                    req.setAttribute("APPROVER_EXCEEDS_LIMIT", "false");
                }
            } else {
                req.setAttribute("APPROVER_EXCEEDS_LIMIT", "false");
            }            
        }        
        if (createdBy != null) {
            req.setAttribute("OWNER", getRequesterName(createdBy));
        } else {
            req.setAttribute("OWNER", "-");
        }
        
        req.setAttribute("PONAME", (poRow.get("PONAME") == null)?"":poRow.get("PONAME").toString());
        Object glcode = poRow.get("GLCODE");
        if (glcode != null) {
            // The value -1 means no GL code is set. View mode shows the looked-up entry keyed by
            // the id string; other modes pass the raw id on to the form.
            if (new Long(glcode.toString()).longValue() != -1L) {
                if ("view".equals(mode)) {
                    req.setAttribute("glcode", getGLCode(glcode.toString()).get(glcode.toString()));
                } else {
                    req.setAttribute("glcode", glcode.toString());
                }

            }
        }
       
        Object costcenter = poRow.get("COSTCENTER");
        if (costcenter != null) {
            // Same -1 rule as the GL code. Outside view mode the id is passed as a long.
            if (new Long(costcenter.toString()).longValue() != -1L) {
                if ("view".equals(mode)) {
                    req.setAttribute("costcenter", getCostCenter(costcenter.toString()).get(costcenter.toString()));
                } else {
                    req.setAttribute("costcenter", new Long(costcenter.toString()).longValue());
                }
            }
        }
        Long requesterId = (Long) poRow.get("REQUESTERID");
        if (requesterId != null) {
            req.setAttribute("reqName", getRequesterName(requesterId));
            req.setAttribute("reqID", requesterId);
        }
        
                        
        // Stored dates are epoch milliseconds, formatted in the JVM's default time zone. For
        // example, 86400000 gives 1970-01-02 in UTC.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        
        
        if (poRow.get("DATEREQUIRED") != null) {
            Date dt = new Date(((Long) poRow.get("DATEREQUIRED")).longValue());               
            req.setAttribute("DATEREQUIRED", sd.format(dt));          
        } else {
            req.setAttribute("DATEREQUIRED", "");
        }

        if (poRow.get("DATEORDERED") != null) {
            
            Date cDate = new Date(((Long) poRow.get("DATEORDERED")).longValue());
            req.setAttribute("CREATEDDATE", sd.format(cDate));
        }
        else {
            req.setAttribute("CREATEDDATE", "");
        }
        
        
        // A null discount counts as 0.0, so the subtraction below cannot throw on it.
        Double discount = (poVendorCurrencyRow.get("DISCOUNT") == null) ? new Double(0.0) : (Double) poVendorCurrencyRow.get("DISCOUNT");

        req.setAttribute("discountvalue",format(discount,2,2));

        Long vendorId = (Long) poRow.get("VENDORID");
        if (vendorId != null) {
            Hashtable vendor = ServiceDeskUtil.getInstance().getOrganizationDetails(vendorId);
           
            req.setAttribute("vendorId", vendorId);
            req.setAttribute("vendorName", checkEmptyValue(vendor.get("NAME")).toString());
            req.setAttribute("fax", checkEmptyValue(vendor.get("FAX")).toString());
            req.setAttribute("contactAddress", checkEmptyValue(getOrgAddress(vendor, "\n")).toString());
            req.setAttribute("phoneNumber", checkEmptyValue(vendor.get("LANDLINE")).toString());
            req.setAttribute("contactPerson", checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
            req.setAttribute("vendorEmailID", checkEmptyValue(vendor.get("EMAILID")).toString());
            
            // This call is expected to set the raw "subTotal" attribute. That value is read back
            // as a Double before being replaced with its formatted form. For example, a subtotal
            // of 150.0 and a discount of 20.0 give a totalitemvalue of 130.0.
            setPOSelectedProductInfo(Long.valueOf(poId), req, vendorId.toString());
            
            if(req.getAttribute("subTotal")!= null) {
                Double subTotal = (Double)req.getAttribute("subTotal");
                req.setAttribute("subTotal", format(subTotal, 2, 2));
                req.setAttribute("totalitemvalue", format(new Double(subTotal - discount), 2, 2));
            }
        }      
        String shipto = (String) poRow.get("SHIPTO");
        if (shipto != null) {
            req.setAttribute("shippingAddress", shipto);
        } else {
            req.setAttribute("shippingAddress", "-");
        }
        String billto = (String) poRow.get("BILLTO");
        if (billto != null) {
            req.setAttribute("billingAddress", billto);
        } else {
            req.setAttribute("billingAddress", "-");
        }
        req.setAttribute("remarks", (poRow.get("REMARKS") == null) ? "" : poRow.get("REMARKS").toString());
        req.setAttribute("signingAuthority", (poRow.get("SIGNAUTHORITY") == null) ? "" : poRow.get("SIGNAUTHORITY").toString());
        req.setAttribute("terms", (poRow.get("TERMS") == null) ? "" : poRow.get("TERMS").toString());
        // Null is shown as "0". A negative percent is shown as blank.
        if(poRow.get("DISCOUNTPERCENT") == null) {
            req.setAttribute("discount", "0");
        }
        else {
            Double disPercent = (Double)poRow.get("DISCOUNTPERCENT");
            if(disPercent < 0) {
                req.setAttribute("discount", "");
            }
            else {
                req.setAttribute("discount", disPercent.toString());
            }
        }
        
        req.setAttribute("shippingcost",format((Double)poVendorCurrencyRow.get("SHIPPINGPRICE"),2,2));
        req.setAttribute("taxratevalue", format((Double)poVendorCurrencyRow.get("SALESTAX"),2,2));
        req.setAttribute("taxrate",format((Double)poRow.get("SALESTAXPERCENT"),2,2));
        req.setAttribute("addtaxrate",format((Double)poRow.get("ADDITIONALTAXPERCENT"),2,2));
        req.setAttribute("salestax",format((Double)poVendorCurrencyRow.get("ADDITIONALTAX"),2,2));
        req.setAttribute("priceadjustment",format((Double)poVendorCurrencyRow.get("PRICEADJUST"),2,2));
        req.setAttribute("totalvalue",format((Double)poVendorCurrencyRow.get("TOTALPRICE"),2,2));

        getApproverList((Long)poRow.get("PURCHASEORDERID"), req);
        /* tax shipping setting */
        DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
        if (pcvDO.containsTable("PurchaseConfigValue")) {
            Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
            Boolean taxShipping = (Boolean)pcvRow.get("TAXSHIPPING");
            req.setAttribute("taxShipping", taxShipping);
        }     
        /* set attachment details */
        setAttachmentDetails(req,poRow.get("PURCHASEORDERID").toString());
    } else {
        // No PO row exists, so the page starts with approval enabled.
        req.setAttribute("ISAPPROVALENABLED", Boolean.TRUE);
    }
        // This runs even when no PO row exists. It needs poId to be numeric.
        if(poDO.containsTable("PRPOAssociation")) {
        	req.setAttribute("isPRCanceled", new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(poId)));
        }
        // Always runs, whether or not the PO was found.
        setApprovers(req);
    // Custom field values for this PO, kept in their own table.
    DataObject poadditionalDO = DataAccessUtil.getInstance().get("PurchaseOrder_Fields",new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poId,0));		
    if(poadditionalDO.containsTable("PurchaseOrder_Fields")){
    	Row poRow = poadditionalDO.getFirstRow("PurchaseOrder_Fields");
    	for(int i=1;i<=4;i++) {
    		req.setAttribute("long_UDF_LONG"+i,(poRow.get("UDF_LONG"+i) == null)?"":poRow.get("UDF_LONG"+i).toString());
    	}
    	for(int i=1;i<=4;i++) {
    		 // This formatter uses the default locale, unlike the Locale.US one above.
    		 req.setAttribute("date_UDF_DATE"+i, (poRow.get("UDF_DATE"+i) == null)?"":new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Long)poRow.get("UDF_DATE"+i)).longValue())));
    	}
        
    	for(int i=1;i<=4;i++) {
    		req.setAttribute("cost_UDF_COST"+i, new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2)); 
    	}
    	for(int i=1;i<=12;i++) {
    		req.setAttribute("text_UDF_CHAR"+i,(poRow.get("UDF_CHAR"+i) == null)?"": poRow.get("UDF_CHAR"+i).toString());
    	}
    	// These UDF_COST values overwrite the ones just set from PurchaseOrder_Fields, so the
    	// vendor-currency values win. Keep this loop last.
    	Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");
    	for(int i=1;i<=4;i++) {
    		req.setAttribute("cost_UDF_COST"+i, new POUtil().format((Double)poVendorCurrencyRow.get("UDF_COST"+i),2,2));
    	}
    }
    }

	// Returns the values of the given purchase order picklist field, ordered by their index
    public Vector getPickListValue(String colName) throws Exception{

        Vector listValues  = new Vector();
        // Values of the purchase order field that are not deleted, in ascending VALUE_INDEX order.
        // The vector is empty when none exist.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));

        Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "PurchaseOrder_Fields", 0);
        criteria = criteria.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), colName, 0);
        criteria = criteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"),false,0));

        sql.setCriteria(criteria);
        sql.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX",true));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Iterator rows = dObj.getRows("UDF_PickListValues");
        Row row;
        while(rows.hasNext()){
            row = (Row) rows.next();
            listValues.add(row.get("VALUE"));
        }

        return listValues;

        }

    // This method is used to set the Additional Fields Information to the attribute
    public void setAdditionalFields(HttpServletRequest req, String mode) throws Exception
    {
              DataObject addInfo = getAdditionalFieldsInfo();

              // When there is no alias data, neither "all_fields" nor "cost_fields" is set, so the
              // page has to cope with both attributes being absent.
              if(!addInfo.isEmpty() && addInfo.containsTable("ColumnAliases"))
              {
                  // Linked maps keep the ColumnAliases row order, so the page lists fields in the
                  // order the rows came back.
                  HashMap costColumns = new LinkedHashMap();

                  HashMap allColumns = new LinkedHashMap();

                  Iterator rows = addInfo.getRows("ColumnAliases");
                  Row row;
                  String colName;
                  String colAlias;
                  String colValue;
                  String colType;

                  while(rows.hasNext())
                  {
                      row = (Row) rows.next();
                      colName = (String)row.get("COLUMNNAME");
                      colAlias = (String)row.get("ALIASNAME");
                      colValue = (String)row.get("DEFAULT_VALUE");
                      colType = (String)row.get("FIELD_TYPE");
                      // Each column is routed by the type marker inside its name. A name
                      // containing none of the four markers sets no attributes at all.
                      if(colName.indexOf("UDF_LONG") >= 0)
                      {
                          // Default values are exposed only in "new" mode. Other modes get only
                          // the alias, and the page fills the stored value itself.
                          if("new".equals(mode))
                          {
                              req.setAttribute ( "long_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          allColumns.put(colName, row.get("FIELD_TYPE"));
                      }
                      else if(colName.indexOf("UDF_DATE") >= 0)
                      {
                          if("new".equals(mode))
                          {
                              req.setAttribute ( "date_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          allColumns.put(colName, row.get("FIELD_TYPE"));
                      }
                      else if(colName.indexOf("UDF_COST") >= 0)
                      {
                          // A blank cost default becomes "0", so a new order starts with a numeric
                          // cost rather than an empty one.
                          if(colValue == null || colValue.trim().equals("")){
                              colValue = "0";
                          }

                          if("new".equals(mode))
                          {
                              req.setAttribute ( "cost_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          // Cost fields go into cost_fields with their OPERATION instead of into
                          // all_fields. CONFIG_JSON must parse as a JSON object that has that key,
                          // or a JSONException ends the whole method.
                          String config_json = (String) row.get("CONFIG_JSON");
                          JSONObject config = new JSONObject(config_json);
                          costColumns.put(colName, config.get("OPERATION"));
                      }
                      else if(colName.indexOf("UDF_CHAR") >= 0)
                      {
                          if("new".equals(mode))
                          {
                              req.setAttribute ( "text_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          allColumns.put(colName, row.get("FIELD_TYPE"));
                          // Only character fields can be pick lists, and their values are loaded
                          // per column, in VALUE_INDEX order.
                          if("Pick List".equals(colType)){
                              req.setAttribute("pick_"+colName,getPickListValue(colName));
                          }
                      }
                  }
                  req.setAttribute ("all_fields",allColumns);
                req.setAttribute ("cost_fields",costColumns);
              }
    }

     // This method is used to set the Approver List to the attribute
    public void setApprovers(HttpServletRequest req) throws Exception
    {

        HashMap map = getPOApproverDetails(null);

        // These strings become JavaScript array literals. For example, approvers 5 and 7, where
        // only 5 has a mail id, give APPROVERIDS "new Array('5','7')" and APPROVERMAILSTATUS "new
        // Array('1','0')".
        String approversId = "";
        String approversMail = "";
        String approversCost = "";
        String approversName = "";

        String loggedUserId = null;
        boolean ownerApprovalSt = canOwnerApprove();

        Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);

        if(loggedUser != null)
        {
        loggedUserId = loggedUser.toString();
        }

        if(map!= null && map.size() > 0)
        {
              Iterator itApp = map.keySet().iterator();

              while(itApp.hasNext())
                {
                      String id = (String) itApp.next();
                      POApprover pApp = (POApprover) map.get(id);
                      String maildId = pApp.mailId;
                      String costLimit = pApp.costLimit;

                      String name = pApp.name;
                      // Single quotes in names become &#39;, so a name cannot close the quoted
                      // literal it is placed in.
                      name = name.replaceAll("'","&#39;");

                    // Only a "1"/"0" flag is sent to the page, not the mail id itself.
                    String hasMail = "0";

                      if(maildId != null && maildId.length() > 0)

                      hasMail = "1";

                      // The skipped approver is matched by comparing the map key with the logged
                      // in user id as a string.
                      if((loggedUserId != null) && id.equals(loggedUserId) && !ownerApprovalSt){
                          // Owner may not approve, so the logged in user is left out of the list.
                      }
                      else
                      {
                            // An empty id string marks the first entry, which is written without a
                            // leading comma.
                            if(approversId.equals(""))
                          {
                      approversId = "'"+ id+"'";
                      approversMail = "'"+ hasMail+"'";
                      approversCost = "'"+ costLimit+"'";
                      name = name.replaceAll("'","&#39;");
                      approversName = "'"+ name+"'";
                    }
                    else
                    {
                      approversId = approversId +",'"+ id+"'";
                      approversMail = approversMail +",'"+ hasMail+"'";
                      approversCost = approversCost +",'"+ costLimit+"'";
                      String appName = pApp.name;
                      appName = appName.replaceAll("'","&#39;");
                      approversName = approversName +",'"+ appName+"'";
                    }
              }
            }

        // If every approver is left out, the attributes become "new Array()". That is still an
        // array, unlike the "null" sent when there are no approvers at all.
        req.setAttribute("APPROVERIDS","new Array("+approversId+")");
        req.setAttribute("APPROVERMAILSTATUS","new Array("+approversMail+")");
        req.setAttribute("APPROVERCOSTLIMIT","new Array("+approversCost+")");
        req.setAttribute("APPROVERNAME","new Array("+approversName+")");

        }
        else
        {
             req.setAttribute("APPROVERIDS","null");
            req.setAttribute("APPROVERMAILSTATUS","null");
            req.setAttribute("APPROVERCOSTLIMIT","null");
            req.setAttribute("APPROVERNAME","null");
        }

    }

    public void getApproverList(Long poID, HttpServletRequest req) throws Exception{
        // TreeMaps keyed by level number, so all three attributes iterate in ascending level
        // order. A repeated level number overwrites the earlier entry.
        TreeMap<Long,String> conditionMap = new TreeMap();
        TreeMap<Long,String> levelMap = new TreeMap();
        TreeMap appNameMap = new TreeMap();

        Long approverID = null;
        Long approvalLevelId = null;
        Long approvalLevel = null;
        String approverName = null;
        String levelName = null;
        JSONArray levelJSON = new JSONArray();
        
        try{
            {
            TreeMap allApproverIdTreeMap  = getAllApproversIDAndNameOfPurchaseOrder(poID);
            String url = "/purchase_orders/"+poID+"/"+"approval_levels";
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
            JSONObject searchRule = new JSONObject().put("field","deleted").put("condition","eq").put("value",false);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria",searchRule);
            // Only levels that are not deleted are requested. A null array leaves all three maps
            // empty, but the attributes are still set.
            levelJSON = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
            if(levelJSON != null)
            {

            	for(int i=0;i<levelJSON.length();i++)
            	{ 

                JSONObject approvalLevelobj = (JSONObject)levelJSON.getJSONObject(i); 
                approvalLevelId = approvalLevelobj.optLong("id");
                // optLong gives 0 when "level" is missing, so such levels all collapse onto key 0.
                approvalLevel = approvalLevelobj.optLong("level");
                levelName = approvalLevelobj.optString("name");
            	String configuredRule = approvalLevelobj.getJSONObject("rule").getString("value");
                

    			// Name and rule are recorded for every level, even one that ends up with no entry
    			// in appNameMap.
    			levelMap.put(approvalLevel,levelName);
    			conditionMap.put(approvalLevel,configuredRule);
                

                JSONObject approvalsObj = SDPAPIUtil.getJSONObjectForEntity("approval_level",approvalLevelId,EntityOperation.GET,null,navInfo,true,null);
                JSONArray approvals = approvalsObj.optJSONArray("approvals");

    			TreeMap<Long,String> appNameArr = new TreeMap();


                for(int j=0;j<approvals.length();j++)
                { 

                    JSONObject approvalobj = (JSONObject)approvals.getJSONObject(j);

                    // Deleted approvals are ignored.
                    if(!approvalobj.optBoolean("deleted"))
                    {


                    // When an on-behalf-of approver is present, it is shown in place of the
                    // original approver.
                    if(approvalobj.optJSONObject("obo_approver") != null)
                    {

                        approverID = approvalobj.getJSONObject("obo_approver").optLong("id");
                        approverName = approvalobj.getJSONObject("obo_approver").optString("name");
                    }
                    else
                    {
                        approverID = approvalobj.getJSONObject("approver").optLong("id");
                        approverName = approvalobj.getJSONObject("approver").optString("name");
                    }
                    // An approver is listed only if they are among the purchase order's approvers.
                    // A level gets an appNameMap entry only once such an approver is found.
                    if(allApproverIdTreeMap.containsKey(approverID))
                    { 
                    	appNameArr.put(approverID,approverName);
                    	appNameMap.put(approvalLevel,appNameArr);
                    }

                }
                }

            }
            }
        }
        }
        catch(Exception e)
        {
            // The trace is printed and the exception rethrown, so no attributes are set on
            // failure.
            e.printStackTrace();
            throw e;
        }
    req.setAttribute("appLevelName",levelMap);
    req.setAttribute("appCondition",conditionMap);
    req.setAttribute("poAppName",appNameMap);
    }

    public Long getLastNotifyDate(Long poId, Long approvalLevel) throws Exception
	{

		Long lastNotifyDate = null;
        DataObject poLevelDO = getPOLevelInfoDO(poId);

        // The level is matched by its number, and the "action_on" of that level row is returned.
        // The result is null if no row has that number.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,0);
        Row poLevelRow = poLevelDO.getRow("ApprovalLevel", criteria);
        
        if(poLevelRow != null){
        	lastNotifyDate = (Long)poLevelRow.get("action_on");
        }

		return lastNotifyDate;
	}

    public Long getApproverStatus(Long poID, Long approvalLevel, Long approverId) throws Exception
	{		
		// Same as the four-argument form with no on-behalf-of approver id.
		return getApproverStatus(poID, approvalLevel,  approverId, null);
	
	}

    public Long getApproverStatus(Long poID, Long approvalLevel, Long approverId, Long oboApproverId) throws Exception
	{
		
		Long approverStatusId = null;

		DataObject daOb = getPOApproverInfo(poID, approvalLevel);

		if(daOb.containsTable("ApprovalLevel"))
		{
            // Only the first ApprovalLevel row in the returned object is used.
            Row poLevelRow = daOb.getRow("ApprovalLevel");

			Long  levelInfoId = (Long)poLevelRow.get("id");

			Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"),levelInfoId,0);
			criteria = criteria.and(Column.getColumn("ApprovalDetails", "APPROVERID"),approverId,0);
            // All three ids must match. The result is null if the level or the approval row is
            // missing.
            criteria = criteria.and(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),oboApproverId,0);
			Row poApprovalRow = daOb.getRow("ApprovalDetails", criteria);

			if(poApprovalRow != null){
				approverStatusId = (Long)poApprovalRow.get("STATUSID");
			}
		}

		return approverStatusId;
	}

    public String getPurchaseOrderStatus(Long poId) throws Exception
	{

		String statusName = null;


		// Returns null when the order does not exist.
		DataObject dObj = getPODataObject(poId);
		if(dObj.containsTable("PurchaseOrder"))
		{
			Row row = dObj.getFirstRow("PurchaseOrder");
			Long statusId = (Long)row.get("STATUSID");
			statusName = getStatusName(statusId);
		}

		return statusName;
	}

    public HashMap getPORejectedApproverDetails(Long poId) throws Exception
	{
		HashMap hm = null;
        SelectQueryImpl slQuery =  new SelectQueryImpl(new Table("ApprovalDetails"));

        String[] levelInfoId = new String[] {"LevelID"};
		String[] levelID = new String[] {"id"};
		String[] level = new String[] {"approval_level_id"};

        Join join = new Join("ApprovalDetails","Purchase_ApprovalLevel",level,levelInfoId,1);
		slQuery.addJoin(join);

		Join levelInfo = new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelID,1);
		slQuery.addJoin(levelInfo);

		Criteria c = new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"),poId,0);
		// Both the level and the individual approval must be Denied.
		c = c.and(Column.getColumn("ApprovalLevel","status_id"),getNewPOApprovalStatusID("Denied"),0);
		c = c.and(Column.getColumn("ApprovalDetails","STATUSID"),getNewPOApprovalStatusID("Denied"),0);
		slQuery.setCriteria(c);

		slQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

		DataObject dObj =  DataAccessUtil.getInstance().get(slQuery);


		if(dObj.containsTable("ApprovalDetails"))
		{
			hm = new HashMap();
			// Only one denied approval is reported. With no sort column, which one is first is not
			// fixed when several match.
			Row row = dObj.getFirstRow("ApprovalDetails");
			hm.put("ApproverName",ServiceDeskUtil.getInstance().getUserName((Long)row.get("APPROVERID")));
			hm.put("RajectedDate",(Long)row.get("ACTION_DATE"));
			hm.put("RejectedDescription",(String)row.get("COMMENTS"));

		}

		return hm;

	}

    public HashMap getPOLevelApprovedApproverDetails(Long poId, Long approvalLevel, Long mailRecepientId) throws Exception
	{
		HashMap hm = null;

		JSONArray approvalArray = getApproversDetails(poId,approvalLevel);
		
		// The loop does not stop at a match, so the last matching entry in the array wins.
		for(int i=0;i<approvalArray.length();i++){
			
			JSONObject approvalObj = (JSONObject)approvalArray.optJSONObject(i);

                        Long approvalStatus = approvalObj.optJSONObject("status").optLong("id");
			Long approver = approvalObj.optJSONObject("approver").optLong("id");
			
			// Both approved and denied actions count. A null mailRecepientId always yields null.
			if( (approvalStatus.equals(MultiLevelApprovalUtil.approved) || approvalStatus.equals(MultiLevelApprovalUtil.denied)) && mailRecepientId!=null && mailRecepientId.equals(approver)){
				hm = new HashMap();
                                hm.put("ApproverName",ServiceDeskUtil.getInstance().getUserName(approver));
				hm.put("ApprovedDate",approvalObj.optLong("action_taken_on"));
				hm.put("ApprovedDescription",approvalObj.optLong("comments"));
			}			
		}
		return hm;	
	}

    /**
     * This function will return the treemap contaning all the approvers id and name for purchase order attachment
     * @param purchaseOrderId
     * @return allApproverTreeMap
     */
    public TreeMap getAllApproversIDAndNameOfPurchaseOrder(Long purchaseOrderId) throws Exception
    {
        // A TreeMap keeps approvers sorted by user id.
        TreeMap<Long,String> allApproverTreeMap = new TreeMap();
        ArrayList allApproverIdArrayList = AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseOrder(purchaseOrderId);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));

        // Only users whose ids AttachmentUtil returns for this order are read. Ids with no AaaUser
        // row are simply absent from the result.
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), allApproverIdArrayList.toArray(), 8);

        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        DataObject poApproverDO = DataAccessUtil.getInstance().get(sql);
        if (poApproverDO.containsTable("AaaUser")) {
            Iterator approverItr = poApproverDO.getRows("AaaUser");
            Row approverRow;
            while (approverItr.hasNext()) {
                approverRow = (Row) approverItr.next();
                allApproverTreeMap.put((Long) approverRow.get("USER_ID"),(String)approverRow.get("FIRST_NAME"));
            }
        }
        return allApproverTreeMap;
    }

    public DataObject getPurchaseOrderDetails(Long poId) throws Exception{

        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);

        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
        sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        // PurchaseOrderItem is one-to-many, so the returned object can hold several item rows and
        // component rows for one order.
        sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));

        String[] statusId = new String[]{"STATUSID"};
		Join status = new Join("PurchaseOrder","POStatus",statusId,statusId, 1);
		sql.addJoin(status);


        String[] ownerId = new String[]{"OWNERID"};
        String[] userId = new String[]{"USER_ID"};
        Join owner = new Join("PurchaseOrder","AaaUser",ownerId,userId, 1);
		sql.addJoin(owner);

        String[] vendorId = new String[]{"VENDORID"};
        String[] orgId = new String[]{"ORG_ID"};
        Join vendor = new Join("PurchaseOrder","SDOrganization",vendorId,orgId, 1);
		sql.addJoin(vendor);

        String[] purchaseOrderId = new String[]{"PURCHASEORDERID"};
        Join poext = new Join("PurchaseOrder","PurchaseOrderItem",purchaseOrderId,purchaseOrderId, 1);
		sql.addJoin(poext);

        Join addfield = new Join("PurchaseOrder","PurchaseOrder_Fields",purchaseOrderId,purchaseOrderId, 1);
		sql.addJoin(addfield);

        String[] componentId = new String[]{"COMPONENTID"};
        Join product = new Join("PurchaseOrderItem","ComponentDefinition",componentId,componentId, 1);
		sql.addJoin(product);

       return DataAccessUtil.getInstance().get(sql);

    }

    // gives you the notification details for PO status
    public DataObject getPONotificationDetails(Long poStatusID) throws Exception
    {
        // Returns the notification rows configured for this purchase order status.
        return DataAccessUtil.getInstance().get("POStatusNotification", new Criteria(Column.getColumn("POStatusNotification",
                                                                               "STATUSID"), poStatusID,
                                                                               0));
    }

    // gives you the notification details for PR status
    public DataObject getPRNotificationDetails(Long poStatusID) throws Exception
    {
        return DataAccessUtil.getInstance().get("PRStatusNotification", new Criteria(Column.getColumn("PRStatusNotification",
                                                                                "STATUSID"), poStatusID,
                                                                                0));
    }

    private void addPOVendorCurrencyDetails(DataObject poDO, Row porow, HttpServletRequest request,PurchaseOrderForm form) throws Exception {
        Row poRow = new Row("POVendorCurrency");
        poRow.set("PURCHASEORDERID", porow.get("PURCHASEORDERID"));
        // The currency id is stored exactly as the request parameter string.
        poRow.set("CURRENCYID", request.getParameter("poCurrencyId"));
        if(request.getParameter("exchangeRate")!=null) {
            // A present but non-numeric exchangeRate throws NumberFormatException before the row
            // is added.
            poRow.set("EXCHANGERATE", new Double(request.getParameter("exchangeRate")));
        }
        // Each optional amount is stored only when non-empty, rounded by getDouble2Dec. Blank
        // amounts leave the column unset.
        if(form.getTaxratevalue() != null && !form.getTaxratevalue().equals("")) {
            poRow.set("SALESTAX", ServiceDeskUtil.getDouble2Dec(new Double(form.getTaxratevalue())));
        }
        if(form.getPriceadjustment()!=null && !form.getPriceadjustment().equals("")) {
            poRow.set("PRICEADJUST", ServiceDeskUtil.getDouble2Dec(new Double(form.getPriceadjustment())));
        }
        if(form.getShippingcost()!=null && !form.getShippingcost().equals("")) {
            poRow.set("SHIPPINGPRICE", ServiceDeskUtil.getDouble2Dec(new Double(form.getShippingcost())));
        }
        if(form.getSalestax()!=null && !form.getSalestax().equals("")) {
            poRow.set("ADDITIONALTAX", ServiceDeskUtil.getDouble2Dec(new Double(form.getSalestax())));
        }
        if(form.getDiscountvalue() != null && !form.getDiscountvalue().equals("")) {
            poRow.set("DISCOUNT", ServiceDeskUtil.getDouble2Dec(new Double(form.getDiscountvalue())));
        }
        // Unlike the amounts above, the total is always set, so the form must carry a parseable
        // total.
        poRow.set("TOTALPRICE", ServiceDeskUtil.getDouble2Dec(new Double(form.getTotalvalue())));
		//cost fields
            Class c = form.getClass();
            Class[] param_types = null;
            Object[] param_values = null;
            // The form's getCost1 to getCost4 getters are read by reflection into UDF_COST1 to
            // UDF_COST4. A missing getter throws NoSuchMethodException.
            for(int i=1; i<=4 ; i++) {
                String text = (String)c.getDeclaredMethod("getCost"+i,param_types).invoke(form,param_values);
                if(text!=null && !text.trim().equals("")) {
                    poRow.set("UDF_COST"+i, new Double(text));
                }
            }
        // The row is added only after every field is set, so any exception above leaves poDO
        // unchanged.
        poDO.addRow(poRow);
    }

    private DataObject getPOVendorCurrencyDetails(Long poId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(new Table("POVendorCurrency"));
        sql.addSelectColumn(new Column("POVendorCurrency", "*"));
        // Selects every column of the currency row for this order.
        Criteria cri = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Purchase order helpers for currency, exchange rate, resource cost, vendor and
     * service association, and approval record handling.
     */

	/**
	* retrieves the currency details of the given Purchase order.
	*
	* @param poId the Long ID of the Purchase Order.
	*
	* @return Object the JSONObject.
	*/
    public JSONObject getPOCurrencyJson(Long poId) throws Exception{
        
        JSONObject object = null;
        Long poCurrencyId = null;
        String poCurrencySymbol = null;
        String poExchangeRate = null;
        
        DataObject poCurrencyDO = getPOVendorCurrencyDetails(poId);
        // With no POVendorCurrency row all three values stay null. org.json drops a key put with a
        // null value, so the result is then an empty object.
        if(poCurrencyDO.containsTable("POVendorCurrency")){
            Row row = poCurrencyDO.getFirstRow("POVendorCurrency");
            poCurrencyId = (Long) row.get("CURRENCYID");
            // The rate is returned as a string, not a number.
            poExchangeRate = ((Double)row.get("EXCHANGERATE")).toString();
            // Unlike getPOCurrencySymbol, this symbol is not HTML-encoded.
            poCurrencySymbol = new CurrencyUtil().getSymbolForCurrency(poCurrencyId);
        }
        object = new JSONObject();
        object.put("poCurrencyId", poCurrencyId);
        object.put("poCurrencySymbol", poCurrencySymbol);
        object.put("poExchangeRate", poExchangeRate);
        
        return object;
    }

	/**
	 * Returns the HTML-encoded symbol of the order's currency, or null when the order has no
	 * POVendorCurrency row.
	 */
	public String getPOCurrencySymbol(Long poId) throws Exception {
		String currencySymbol = null;
		 DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(poId);
		 if(poVendorCurrencyDO.containsTable("POVendorCurrency")){
			 Row row = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
			 currencySymbol = XSSEncoder.getInstance().encodeHTML(new CurrencyUtil().getSymbolForCurrency((Long)row.get("CURRENCYID")));
		 }
		return currencySymbol;
	}

	private DataObject getPaymentDetails(Long poId) throws Exception {
		 		 
		 SelectQueryImpl sql = new SelectQueryImpl(new Table("PaymentDetails"));
		 sql.addSelectColumn(new Column("PaymentDetails","*"));

		 Criteria cri = new Criteria(Column.getColumn("PaymentDetails","PURCHASEORDERID"),poId,QueryConstants.EQUAL);
		 sql.setCriteria(cri);

		 return DataAccessUtil.getInstance().get(sql);
	}

	/*
	 <PurchaseOrderItem dataObject>
	 =======================
	 |P.O Item Id| Component Id|
	 |1337000000163032|1336000000040128|
	 |1337000000163033|1336000000040003|
	  =======================
		<Resources dataObject>
		 ==================
		 |Resource Id|PO Item Id| Component Id|
		 |14|1337000000163032|1336000000040128|
		 |10|null|3|
		 |26|1337000000163033|1336000000040003|
		 ================== 
		 */
	
	private HashMap getResourcesInfoOfPO(Long poId) throws Exception {
		
		HashMap resourcesMap = new HashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
                
        String[] column1 = { "PURCHASEORDERITEMID" };
        Join join1 = new Join("PurchaseOrderItem","PurchaseLot",column1,column1,1);
        sql.addJoin(join1);
        
        String[] column2 = { "PURCHASELOTID" };
        Join join2 = new Join("PurchaseLot","Resources",column2,column2,1);
        sql.addJoin(join2);
        
        sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseLot","PURCHASELOTID"));
        sql.addSelectColumn(new Column("Resources","RESOURCEID"));
        sql.addSelectColumn(new Column("Resources","COMPONENTID"));
 
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		
		if(dataObject.containsTable("Resources")){
			Iterator resourcesItr = dataObject.getRows("Resources");
			while(resourcesItr.hasNext()){
				
				Row resourcesRow = (Row) resourcesItr.next();
				// Maps each resource id to its component id; the caller matches these component
				// ids against the item price map.
				resourcesMap.put(resourcesRow.get("RESOURCEID"), resourcesRow.get("COMPONENTID"));
				
			}
		}
        
		return resourcesMap;
		
	}

	/*
	<PurchaseOrderItem dataObject>
	===================
	|P.O Item Id|Component Id|Price|
	|1337000000163069|1336000000004001|5500.0|
	|1337000000163068|1336000000044010|400.0|
	===================
	*/
	
	private HashMap getPOExtDetails(Long poId) throws Exception {
		
		HashMap poExtMap = new HashMap();

        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        
        sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem","COMPONENTID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem","PRICE"));
 
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		
		if(dataObject.containsTable("PurchaseOrderItem")){
			Iterator poExtItr = dataObject.getRows("PurchaseOrderItem");
			while(poExtItr.hasNext()){
				
				Row poExtRow = (Row) poExtItr.next();
				// Keyed by component, so when two items on one order share a component, the price
				// of the later row replaces the earlier one.
				poExtMap.put(poExtRow.get("COMPONENTID"), poExtRow.get("PRICE"));
				
			}
		}
        
		return poExtMap;
		
	}

	/**
	 * Weighted by amount paid. Example: 100 paid at rate 1.5 and 300 paid at rate 2.0 give (150 +
	 * 600) / 400 = 1.875. Returns null when the order has no PaymentDetails rows.
	 */
	private Double getAverageExchangeRate(Long poId) throws Exception {
		 
		 Double averageExchangeRate = null;
		 Double numerator = 0.0, totalAmount = 0.0;
		 
		 DataObject paymentDeatilsDO = getPaymentDetails(poId);

		 if(paymentDeatilsDO.containsTable("PaymentDetails")) {
			 Iterator paymentItr = paymentDeatilsDO.getRows("PaymentDetails");
			 while(paymentItr.hasNext()) {
				 Row paymentRow = (Row) paymentItr.next();
				 numerator = numerator + ((Double)paymentRow.get("AMOUNTPAID") * (Double)paymentRow.get("EXCHANGERATE"));
				 totalAmount = totalAmount + (Double)paymentRow.get("AMOUNTPAID");
			 }
			 // A zero total paid makes this a floating-point division by zero, so the result is
			 // NaN or infinite rather than an exception.
			 averageExchangeRate = numerator/totalAmount;
		 }
		return averageExchangeRate;
	}

	/**
	 *<br> Description of the Method:
	 * 	this method is used to update the Resource cost based on  
	 * 	new forex rate given for the Purchase Order;
	 * @param	poId
	 * @param 	new_poExchangeRate
	 * 			new exchange rate given by the user.
	 * @param 	isPOExchangeRateChangedByEditPO
	 * 			this attribute represents whether the exchange rate is changed by edit PO(true) or add payment(false).
	 */
	
	
	public void updateResourceCostWithCurrentExchangeRate(Long poId, Double new_poExchangeRate, boolean isPOExchangeRateChangedByEditPO) throws Exception {
		
		// The edit-PO path takes the rate as given; the payment path averages over every payment
		// recorded so far.
		Double averageExchangeRate = 0.0;
		
		if(isPOExchangeRateChangedByEditPO) {
			averageExchangeRate = new_poExchangeRate;
		}
		else {
			averageExchangeRate = getAverageExchangeRate(poId);
		}
 
		HashMap resourcesHashMap = getResourcesInfoOfPO(poId);

        HashMap poExtMap = getPOExtDetails(poId);
		   
        // Only the ResourceCost row under the "Purchase Cost" factor is changed; other cost
        // factors keep their values.
        Long resourceCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

        Set resourcesSet = resourcesHashMap.entrySet();
        Iterator resourcesItr = resourcesSet.iterator();
        
        while(resourcesItr.hasNext()) {
        	
        	Map.Entry resourcesMap = (Map.Entry) resourcesItr.next();
        	
        	// Only resources whose component appears on one of this order's items are repriced;
        	// the map is keyed by component, so a resource with another component is left as it
        	// is.
        	if(poExtMap.containsKey(resourcesMap.getValue())) {
 
        		UpdateQuery uQuery = new UpdateQueryImpl("ResourceCost");

        		Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourcesMap.getKey(), QueryConstants.EQUAL);
        		criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), resourceCostFactorId, QueryConstants.EQUAL);
        		uQuery.setCriteria(criteria);

        		// Stored cost is the item price divided by the rate. Example: price 5500.0 at rate
        		// 2.0 gives cost 2750.0.
        		uQuery.setUpdateColumn("COST",((Double)poExtMap.get(resourcesMap.getValue())/averageExchangeRate));
   
        		ResourcesUtil.getInstance().update(uQuery); 
        		// Depreciation is recalculated for each resource right after its cost is written.
        		new DepreciationUtil().depreciationCalculation((Long) resourcesMap.getKey());
        	}
        }
        
        // The average must be written to POVendorCurrency before the base-currency step, because
        // that step reads EXCHANGERATE back from POVendorCurrency. The edit-PO path leaves both
        // untouched.
        if(!isPOExchangeRateChangedByEditPO) {
        	updateAverageExchangeRateForPO(poId,averageExchangeRate);
        	updatePOBaseCurrencyDetails(poId);
        }
  
	}

	/**
	 * Keys are purchase order ids in string form and values are approver strings. The "Contact"
	 * entry is skipped; any other key must parse as a Long, otherwise Long.valueOf throws and
	 * later entries are not processed.
	 */
	public void addApprRemindHistory(HashMap map) throws Exception {

    	
    	Iterator entries = map.entrySet().iterator();
    	PurchaseFactory purchaseFactory =  new PurchaseFactory("PurchaseOrder");

    	while (entries.hasNext()) {
	    	Map.Entry entry = (Map.Entry) entries.next();
			String key = entry.getKey().toString();


			 if(!key.equals("Contact"))
    		{
		    	String approvers = (String)entry.getValue() ;
		        // A fresh history vector per entry keeps each order's reminder record separate.
		        Vector pohistory = new Vector(1);
		
		        purchaseFactory.addToHistoryIfApplicable(pohistory, null, null, "APPROVALREMINDER", approvers,  null, "U");
		        purchaseFactory.updateHistoryInformation(Long.valueOf(key), Long.valueOf(1L), null, pohistory, new Long(System.currentTimeMillis()), "");
    		}
		 }

    }

	private void updateAverageExchangeRateForPO(Long poId, Double averageExchangeRate) throws Exception {
		
		UpdateQuery uQuery = new UpdateQueryImpl("POVendorCurrency");
		 
		Criteria criteria = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
		uQuery.setCriteria(criteria);
		uQuery.setUpdateColumn("EXCHANGERATE",averageExchangeRate);
			
		ResourcesUtil.getInstance().update(uQuery);  
    }

	/**
	 * PurchaseOrder_Fields is joined so the four UDF cost columns are read along with the order's
	 * price columns.
	 */
	private DataObject getAllPOData(Long poId) throws Exception {
        
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));
        
        String[] column1 = { "PURCHASEORDERID" };
        Join join1 = new Join("PurchaseOrder","PurchaseOrder_Fields",column1,column1,1);
        sql.addJoin(join1);
        
        sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrder","SALESTAX"));
        sql.addSelectColumn(new Column("PurchaseOrder","PRICEADJUST"));
        sql.addSelectColumn(new Column("PurchaseOrder","SHIPPINGPRICE"));
        sql.addSelectColumn(new Column("PurchaseOrder","ADDITIONALTAX"));
        sql.addSelectColumn(new Column("PurchaseOrder","DISCOUNT"));
        sql.addSelectColumn(new Column("PurchaseOrder","TOTALPRICE"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST1"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST2"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST3"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST4"));
        
		Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
        return DataAccessUtil.getInstance().get(sql);
    }

	/**
	 * Inserts a ComponentVendor row only for products not yet linked to this vendor; prices of
	 * existing links are not changed. Map keys are product ids, values the prices to store.
	 */
	public void associateProductAndVendor(Long vendorId, Map<Long, Double> productIdMap) throws Exception {
        List<Long> productIds = new ArrayList(productIdMap.keySet());
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ComponentVendor", "COMPONENTID"), productIds.toArray(), QueryConstants.IN);
        DataObject dObject = DataAccessUtil.getInstance().get("ComponentVendor", criteria);
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Row rowObj;
        // When the lookup returns no ComponentVendor table, no product is linked yet, so every
        // product gets a row.
        if (dObject.containsTable("ComponentVendor")) {
            for (Long productId : productIds) {
                if(dObject.getRow("ComponentVendor", new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), productId, QueryConstants.EQUAL))==null){
                    rowObj = new Row("ComponentVendor");
                    rowObj.set("VENDORID", vendorId);
                    rowObj.set("COMPONENTID", productId);
                    rowObj.set("COMPONENTPRICE", (Double)productIdMap.get(productId));
                    newDO.addRow(rowObj);
                }
            }
        } else {
            for (Long productId : productIds) {
                rowObj = new Row("ComponentVendor");
                rowObj.set("VENDORID", vendorId);
                rowObj.set("COMPONENTID", productId);
                rowObj.set("COMPONENTPRICE", (Double)productIdMap.get(productId));
                newDO.addRow(rowObj);
            }
        }
        // The add call runs only when at least one new row was built.
        if (newDO.size("ComponentVendor") > 0) {
            ResourcesUtil.getInstance().add(newDO);
        }
    }

	/**
	 * Same rule as associateProductAndVendor, for ServiceVendor: only missing service links are
	 * inserted, each with the comment "-".
	 */
	public void associateServiceAndVendor(Long vendorId, Map<Long, Double> serviceIdMap) throws Exception {
        List<Long> serviceIds = new ArrayList(serviceIdMap.keySet());
        Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceIds.toArray(), QueryConstants.IN);
        DataObject dObject = DataAccessUtil.getInstance().get("ServiceVendor", criteria);
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Row rowObj;
        if (dObject.containsTable("ServiceVendor")) {
            for (Long serviceId : serviceIds) {
                if (dObject.getRow("ServiceVendor", new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceId, QueryConstants.EQUAL)) == null) {
                    rowObj = new Row("ServiceVendor");
                    rowObj.set("VENDORID", vendorId);
                    rowObj.set("SERVICEINFOID", serviceId);
                    rowObj.set("SERVICECOST", (Double)serviceIdMap.get(serviceId));
                    rowObj.set("COMMENTS", "-");
                    newDO.addRow(rowObj);
                }
            }
        } else {
            for (Long serviceId : serviceIds) {
                rowObj = new Row("ServiceVendor");
                rowObj.set("VENDORID", vendorId);
                rowObj.set("SERVICEINFOID", serviceId);
                rowObj.set("SERVICECOST", (Double)serviceIdMap.get(serviceId));
                rowObj.set("COMMENTS", "-");
                newDO.addRow(rowObj);
            }
        }
        // The add call runs only when at least one new row was built.
        if (newDO.size("ServiceVendor") > 0) {
            ResourcesUtil.getInstance().add(newDO);
        }
    }

	private void updatePOBaseCurrencyDetails(Long poId) throws Exception {
          
        DataObject dataObj = getPOVendorCurrencyDetails(poId);
        
        if(dataObj.containsTable("POVendorCurrency")) {
        	
            Row row = dataObj.getFirstRow("POVendorCurrency");
            
            Double exchangeRate = (Double)row.get("EXCHANGERATE");
         
            DataObject poDO = getAllPOData(poId);
            
            if(poDO.containsTable("PurchaseOrder")){
            	poDO.set("PurchaseOrder","SALESTAX", (Double)row.get("SALESTAX")/exchangeRate);
            	poDO.set("PurchaseOrder","PRICEADJUST", (Double)row.get("PRICEADJUST")/exchangeRate);
            	poDO.set("PurchaseOrder","SHIPPINGPRICE", (Double)row.get("SHIPPINGPRICE")/exchangeRate);
            	poDO.set("PurchaseOrder","ADDITIONALTAX", (Double)row.get("ADDITIONALTAX")/exchangeRate);
            	poDO.set("PurchaseOrder","DISCOUNT", (Double)row.get("DISCOUNT")/exchangeRate);
            	poDO.set("PurchaseOrder","TOTALPRICE", (Double)row.get("TOTALPRICE")/exchangeRate);
            }
            if(poDO.containsTable("PurchaseOrder_Fields")) {
            	poDO.set("PurchaseOrder_Fields","UDF_COST1", (Double)row.get("UDF_COST1")/exchangeRate);
            	poDO.set("PurchaseOrder_Fields","UDF_COST2", (Double)row.get("UDF_COST2")/exchangeRate);
            	poDO.set("PurchaseOrder_Fields","UDF_COST3", (Double)row.get("UDF_COST3")/exchangeRate);
            	poDO.set("PurchaseOrder_Fields","UDF_COST4", (Double)row.get("UDF_COST4")/exchangeRate);
            }
            ResourcesUtil.getInstance().update(poDO);
          } 
      }

	  /**
	   * For each request, sums QUANTITY and RECEIVED over its requested_items rows and sets the
	   * PurchaseRequest COMMENTS to a resource key. Changes stay in the given DataObject; nothing
	   * is written to the database here.
	   */
	  private void updatePRComments(DataObject poDO,Long[] requestIds) throws Exception{
		if (poDO.containsTable("requested_items")){
					for(Long requestId : requestIds){

					Row rowObj=null;

					Double totalQuantity = 0.00;
					Double quantityReceived = 0.00;

					Criteria criteria=new Criteria(Column.getColumn("requested_items","REQUESTID"), requestId, QueryConstants.EQUAL);

					Iterator iter=poDO.getRows("requested_items",criteria);
					while(iter.hasNext()){
						rowObj=(Row)iter.next();
						totalQuantity += (Double)rowObj.get("QUANTITY");
						quantityReceived += (Double)rowObj.get("RECEIVED");
					}

					 Criteria cri = new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"),requestId,QueryConstants.EQUAL);
					 Row prRow = (Row)poDO.getRow("PurchaseRequest",cri);

					 // Exact Double equality: the request counts as fully received only when the
					 // two sums are identical.
					 if (totalQuantity.equals(quantityReceived)){
							prRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case8");
						 }
							else{
								 prRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case7");
							 }

							poDO.updateRow(prRow);
			  }
		   }
		}

		/**
		 * Sets the approval key on the first PurchaseApprovalDetails row in approvalDo for the
		 * given approver, saves approvalDo, then links the message id to that row's APPROVALID.
		 * Nothing is written when no row matches.
		 */
		public void addApprovalMessageIdEntry(String approvalKey,String messageId,String approverId,DataObject approvalDo){
		try{
			if(approvalDo != null &&  approvalDo.containsTable("PurchaseApprovalDetails")){
				
				Criteria crit = new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL);
				Row approvalRow = approvalDo.getRow("PurchaseApprovalDetails",crit);
				
				if(approvalRow != null){
					approvalRow.set("APPROVAL_KEY",approvalKey);
					approvalDo.updateRow(approvalRow);
					// This update and the message-id insert below are separate writes, so if the
					// insert fails the approval key stays saved.
					ResourcesUtil.getInstance().update(approvalDo);
					Long approvalId = (Long)approvalRow.get("APPROVALID");
					WritableDataObject approvalMsgDob = new WritableDataObject();
					Row approvalMsgidRow = new Row("Approval_Messageid");
					approvalMsgidRow.set("POAPPROVALID",approvalId);
					approvalMsgidRow.set("MESSAGEID",messageId);
					approvalMsgDob.addRow(approvalMsgidRow);
					DataAccessUtil.getInstance().add(approvalMsgDob);
					}
					}
				}catch(Exception e){
					logger.log(Level.INFO,"Exception occurs while adding a row to Approval_messageID table : {0}",e.getMessage());
					}
	    }

		/**
		 * Returns an empty map when no approval matches; otherwise the values come from the first
		 * row of each joined table, under the keys ApproverId, oboApprId, ApprovalLevel and
		 * EntityId.
		 */
		public HashMap getPurchaseApprovalDetailsMap(Long approvalId) throws Exception{
			HashMap approvalDetails = new HashMap();
			SelectQueryImpl sql = getPurchaseApprovalQuery(approvalId);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if (!dob.isEmpty() && dob.containsTable("PurchaseApprovalDetails")){
				approvalDetails.put("ApproverId", (Long)dob.getRow("PurchaseApprovalDetails").get("APPROVERID"));
				approvalDetails.put("oboApprId", (Long)dob.getRow("PurchaseApprovalDetails").get("OBO_APPROVERID"));
				approvalDetails.put("ApprovalLevel", (Long)dob.getRow("LevelInfo").get("APPROVALLEVEL"));
				approvalDetails.put("EntityId", (Long)dob.getRow("PRLevelInfo").get("REQUESTID"));
				
			}
			return approvalDetails;
		}

		/**
		 * Selects the approval together with its LevelInfo and PRLevelInfo rows, joined on
		 * LEVELINFOID, for one APPROVALID.
		 */
		public SelectQueryImpl getPurchaseApprovalQuery(Long approvalId){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
			sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails","*"));
			sql.addSelectColumn(Column.getColumn("LevelInfo","*"));
			sql.addSelectColumn(Column.getColumn("PRLevelInfo","*"));
			Join join1 = new Join("PurchaseApprovalDetails","LevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},1);
			sql.addJoin(join1);
			Join join3 = new Join("LevelInfo","PRLevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},1);
			sql.addJoin(join3);
			Criteria crit = new Criteria(Column.getColumn("PurchaseApprovalDetails","APPROVALID"),(Object)approvalId,QueryConstants.EQUAL);
			sql.setCriteria(crit);
			return sql;
		}

    /**
     * An approvalId with no match yields an empty map, not null. When a match is found, the map
     * holds the approver, the on-behalf approver, the level and the entity id.
     */
    public HashMap getPOApprovalDetailsMap(Long approvalId) throws Exception 
    {
        HashMap approvalDetails = new HashMap();        
        SelectQueryImpl sql = getPOApprovalQuery(approvalId);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (!dob.isEmpty() && dob.containsTable("ApprovalDetails")) {            
            approvalDetails.put("ApproverId",(Long) dob.getRow("ApprovalDetails").get("APPROVERID"));
            approvalDetails.put("oboApprId",(Long) dob.getRow("ApprovalDetails").get("OBO_APPROVERID"));
            // The level column is read as Integer and stored as Long, so every numeric value in
            // this map is a Long.
            approvalDetails.put("ApprovalLevel", new Long( ((Integer) dob.getRow("ApprovalLevel").get("level")).intValue()) );
            // EntityID is the column joined to PURCHASEORDERID in getPOApprovalInfo.
            approvalDetails.put("EntityId", (Long) dob.getRow("Purchase_ApprovalLevel").get("EntityID"));
        }
        return approvalDetails;        
    }

    /**
     * The query joins ApprovalDetails to ApprovalLevel and then to Purchase_ApprovalLevel, so one
     * query yields the approver, the level number and the owning entity.
     */
    public SelectQueryImpl getPOApprovalQuery(Long approvalId){
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
        Join join1 = new Join("ApprovalDetails", "ApprovalLevel",
                new String[]{"approval_level_id"}, new String[]{"id"}, 1);        
        sql.addJoin(join1);
        Join join2 = new Join("ApprovalLevel", "Purchase_ApprovalLevel",
                new String[]{"id"}, new String[]{"LevelID"}, 1);        
        sql.addJoin(join2);
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
        sql.setCriteria(crit);
        return sql;
    }

    /**
     * A single fetch returns the order's items, their lots, and its approval levels and details.
     * Only the id column is taken from PurchaseOrder itself.
     */
    public DataObject getPOApprovalInfo(Long poId) throws Exception 
    {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));

        sql.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1)); 
        sql.addJoin(new Join("PurchaseOrder", "Purchase_ApprovalLevel", new String[]{"PURCHASEORDERID"}, new String[]{"EntityID"}, 1)); 
        sql.addJoin(new Join("Purchase_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, 1));
        sql.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, 1));
        sql.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", new String[]{"PURCHASEORDERITEMID"}, new String[]{"PURCHASEORDERITEMID"}, 1));

        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "*"));
        sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));
        sql.addSelectColumn(new Column("ApprovalLevel", "*"));
        sql.addSelectColumn(new Column("ApprovalDetails", "*"));
        sql.addSelectColumn(new Column("PurchaseLot", "*"));
        
        Criteria cri=new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),poId,0);
        sql.setCriteria(cri);
        
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * The category table is read from the database only on a cache miss. The result is then cached
     * under "PurchaseCategoryTable" together with the PurchaseCategory table name.
     */
    private DataObject getAllPurchaseCategory() throws Exception 
    {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add("PurchaseCategory");
        DataObject PurchaseCategoryDO = (DataObject) CacheManager.getCacheRepository().getFromCache("PurchaseCategoryTable", tableNames, true);
        if (PurchaseCategoryDO == null) {   
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseCategory"));
            sql.addSelectColumn(new Column("PurchaseCategory", "*"));  
            // Rows are sorted by CATEGORYID ascending when loaded, so iteration follows id order.
            sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseCategory", "CATEGORYID"), true));    
            PurchaseCategoryDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("PurchaseCategoryTable", PurchaseCategoryDO, tableNames); 
        }
        return PurchaseCategoryDO;
    }

    /**
     * The method returns null rather than an empty iterator when the cached object has no category
     * rows.
     */
    public Iterator getAllPurchaseCategoryItr() throws Exception 
    {
        Iterator purchaseCategoryItr = null;
        DataObject PurchaseCategoryDO =getAllPurchaseCategory();
        if(PurchaseCategoryDO.containsTable("PurchaseCategory")){
            purchaseCategoryItr = PurchaseCategoryDO.getRows("PurchaseCategory");
        }
        return purchaseCategoryItr;
    }

     public JSONObject getVendorServiceInfo(Long vendorId,String serviceName,Long serviceInfoId) throws Exception
    {       
        JSONObject object = null;
        String serviceCost = null;
        String serviceTaxRate = null;
        String partNo = null;
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
        
        Join join1 = new Join("ServiceVendor","VendorDefinition", new String[]{"VENDORID"}, new String[]{"VENDORID"}, 1);  
        sql.addJoin(join1);
        
        Join join4 = new Join("ServiceVendor", "ServiceInfo",
                new String[]{"SERVICEINFOID"}, new String[]{"SERVICEINFOID"}, 1);
        sql.addJoin(join4);
     
        sql.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
        sql.addSelectColumn(new Column("ServiceVendor", "*"));
        sql.addSelectColumn(new Column("ServiceInfo", "*"));
    
        Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
        // serviceName takes precedence over serviceInfoId. If both are null, every service of the
        // vendor matches, and only the first row below is used.
        if(serviceName != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, 0));
        }
        else if(serviceInfoId != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0));
        }
        sql.setCriteria(criteria);
        DataObject vendorServiceDO=DataAccessUtil.getInstance().get(sql);
        
         if (vendorServiceDO.containsTable("ServiceVendor")) {
                Row row = vendorServiceDO.getFirstRow("ServiceVendor");
                serviceCost = format(((Double) row.get("SERVICECOST")),2,2).toString();
                // The tax rate goes through Double.toString without fixed decimals. For example,
                // 12.5 becomes "12.5", and 10 becomes "10.0".
                serviceTaxRate = ((Double) row.get("TAXRATE")).toString();
            }
            if (vendorServiceDO.containsTable("ServiceInfo")) {
                Row row = vendorServiceDO.getFirstRow("ServiceInfo");
                // The stored name and id overwrite the parameters, so the JSON reflects the
                // matched row, not the caller's input.
                serviceName= (String) row.get("SERVICENAME");
                serviceInfoId=((Long)row.get("SERVICEINFOID"));
                // A part number that is blank or exactly "-" counts as absent, so servicePartNo is
                // sent as null rather than as that text.
                if(row.get("PARTNO") != null && !"".equals(((String) row.get("PARTNO")).trim()) && !"-".equals(row.get("PARTNO"))){
                    partNo=(String)row.get("PARTNO");
                }
            }
            object = new JSONObject();
            object.put("serviceId", serviceInfoId.toString());
            object.put("serviceName",serviceName);    
            object.put("serviceCost",serviceCost);
            object.put("serviceTaxRate", serviceTaxRate);
            object.put("servicePartNo", partNo);
            return object;
    }

     public JSONObject getVendorComponentInfo(Long vendorId,String componentName,Long componentId) throws Exception
     {
        JSONObject object = null;
        String componentCost = null;
        String componentTaxRate = null;
        String componentPartNo = null;
	String componentTypeId = null;
        String componentTypeName = null;
            
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentVendor"));
        
        Join join1 = new Join("ComponentVendor","ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);  
        sql.addJoin(join1);
        Join join2 = new Join("ComponentDefinition","ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 1);  
        sql.addJoin(join2);
        
        sql.addSelectColumn(new Column("ComponentVendor", "*"));
        sql.addSelectColumn(new Column("ComponentDefinition", "*"));    
        sql.addSelectColumn(new Column("ComponentType", "*"));    
        
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0);
        // componentName takes precedence over componentId. If both are null, all components of the
        // vendor match, and only the first rows are read.
        if(componentName != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0));
        }
        else if(componentId != null){
                criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
        }
        sql.setCriteria(criteria);
        DataObject vendorComponentDO=DataAccessUtil.getInstance().get(sql);
        
        // Cost and tax rate stay null when the vendor has no matching price row.
        if(vendorComponentDO.containsTable("ComponentVendor")){
            Row row=vendorComponentDO.getFirstRow("ComponentVendor");
            componentCost=format(((Double)row.get("COMPONENTPRICE")),2,2).toString();
            componentTaxRate = ((Double)row.get("TAXRATE")).toString();
        }
        if(vendorComponentDO.containsTable("ComponentDefinition")){
            Row row=vendorComponentDO.getFirstRow("ComponentDefinition");
            componentId=((Long)row.get("COMPONENTID"));
            componentName = (String) row.get("COMPONENTNAME");
            // A blank or "-" part number is treated as absent, the same as for services.
            if(row.get("PARTNO") != null && !"".equals(((String) row.get("PARTNO")).trim()) && !"-".equals(row.get("PARTNO"))){
                componentPartNo = (String)row.get("PARTNO");
            }
        }
        // The type id is sent as a string, matching componentId.
        if(vendorComponentDO.containsTable("ComponentType")){
            Row row=vendorComponentDO.getFirstRow("ComponentType");
            componentTypeId= ((Long)row.get("COMPONENTTYPEID")).toString();
            componentTypeName= (String)row.get("COMPONENTTYPENAME");
        }
        object = new JSONObject();
        object.put("componentId",componentId.toString());
        object.put("componentName",componentName);    
        object.put("componentCost",componentCost);
        object.put("componentTaxRate", componentTaxRate);
        object.put("componentPartNo", componentPartNo);
        object.put("componentTypeId",componentTypeId);
        object.put("componentTypeName",componentTypeName);
        return object;
    }

     /**
      * Failures come back as returned strings instead of exceptions. Callers get a message key,
      * "duplicate_service", "duplicate_association", an exception message, or
      * "SuccessfullyAssociated".
      */
     public String addNewServiceItem(Long vendorId,String serviceName,String servicePartNo,Long serviceTypeId,Double servicePrice,Double serviceTaxRate) throws Exception
    {
        if("".equals(serviceName.trim()) || serviceTypeId == null){
            return "sdp.api.errormessage.invalid.inputdata";
        }
        // A null price or tax rate passes validation, and only negative values are rejected.
        if(servicePrice != null && servicePrice < 0){
            return "sdp.api.errormessage.invalid.inputdata";
        }
        if(serviceTaxRate != null  && serviceTaxRate < 0){
            return "sdp.api.errormessage.invalid.inputdata";
        }

        DataObject dObject = VendorServicesUtil.getInstance().getVendorServiceDetails(serviceName, serviceTypeId);
        Long serviceInfoId=null;
        String addedserviceName=null;
        String message=null;
        // An existing service with the same name and type is reused, so only the vendor
        // association is added for it.
        if(dObject.containsTable("ServiceInfo")) {
                Row row = dObject.getFirstRow("ServiceInfo");
                serviceInfoId =(Long)row.get("SERVICEINFOID");
                addedserviceName = (String)row.get("SERVICENAME");
        }
        else {
            try
            {
                dObject = VendorServicesUtil.getInstance().addNewVendorService(serviceName, serviceTypeId, null, servicePartNo , null);
            }
            catch(DataAccessException ex){
                ex.printStackTrace();
                // ER_DUP_ENTRY is the database's duplicate-key error. It is mapped to a fixed key
                // so the caller can tell a duplicate apart from other failures.
                if("ER_DUP_ENTRY".equals(ex.getErrorString()))
                {
                        message="duplicate_service";
                }
                else{
                    message=ex.getMessage();
                }
                return message;
            }
            catch(Exception e){
                e.printStackTrace();
                message=e.getMessage();
                return message;
            }
            if (dObject.containsTable("ServiceInfo")) {
                    Row row = dObject.getFirstRow("ServiceInfo");
                    serviceInfoId =(Long)row.get("SERVICEINFOID");
                    addedserviceName = (String)row.get("SERVICENAME");
            }
         }
         // The association is attempted only when a service id was found or created.
         if(serviceInfoId != null){
            try
            {
                VendorServicesUtil.getInstance().addNewVendorAssociation(serviceInfoId, vendorId, servicePrice, serviceTaxRate, null, null, null, null);
            }
            catch(DataAccessException ex){
                ex.printStackTrace();
                if("ER_DUP_ENTRY".equals(ex.getErrorString()))
                {
                        message="duplicate_association";
                }
                else{
                    message=ex.getMessage();
                }
                return message;
            }
            catch(Exception e){
                e.printStackTrace();
                message=e.getMessage();
                return message;
            }
        }
        return "SuccessfullyAssociated";
    }

    /**
     * The lookup runs against the cached categories rather than the database. It returns null when
     * no name matches.
     */
    public Long getPurchaseCategoryId(String categoryName) throws Exception 
    {
        Long categoryId = null;
        DataObject categoryDO= getAllPurchaseCategory();
        Criteria cri = new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYNAME"), categoryName,0);
        Row categoryRow= categoryDO.getRow("PurchaseCategory",cri);
        if(categoryRow!=null){
            categoryId= (Long)categoryRow.get("CATEGORYID");
        }        
        return categoryId;
    }

    /**
     * The lookup runs against the cached categories and returns null for an unknown id.
     */
    public String getPurchaseCategory(Long categoryId) throws Exception 
    {
        String categoryName=null;
        DataObject categoryDO = getAllPurchaseCategory();
        Criteria cri = new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYID"), categoryId, 0);
        Row categoryRow = categoryDO.getRow("PurchaseCategory", cri);
        if (categoryRow != null) {
            categoryName = (String) categoryRow.get("CATEGORYNAME");
        }
        return categoryName;
    }

    /**
     * Rows are keyed by ITEMNAME in a LinkedHashMap, so the result keeps row order, and a later
     * row with the same item name replaces the earlier entry while keeping its first position.
     */
    public HashMap setPRRequestedItems(DataObject dObject) throws Exception 
    {
        HashMap selected_product = new LinkedHashMap();
        if(dObject != null)
        {
            Long vendorId = null;
            // vendorId stays null when no vendor row is supplied, and it is then used as-is in the
            // tax-rate lookups below.
            if(dObject.containsTable("vendor")) {
                    vendorId = (Long)dObject.getFirstRow("vendor").get("ORG_ID");
            }
            Row row=null;
            Iterator itr = dObject.getRows("requested_items");
            while(itr.hasNext())
            {
                // The tax rate is reset for each row. Items outside Assets and Services, or
                // without a vendor price row, keep "0.00".
                String taxRate = "0.00";
                row =(Row)itr.next();
                ItemList list = new ItemList();    
                String categoryName = getPurchaseCategory((Long)row.get("CATEGORYID"));
                list.ID = row.get("ITEMNAME").toString();
                // A missing description becomes "" and a missing part number becomes "-", so these
                // fields are never null.
                list.description = (row.get("DESCRIPTION") != null ? row.get("DESCRIPTION").toString() : ""); 
                list.category = categoryName;
                list.PRICE = new POUtil().format(((Double)row.get("ESTIMATED_COST")),2,2).toString();
                list.partno = (row.get("PARTNO") != null ? row.get("PARTNO").toString() : "-"); 
                list.quantityreceived = "0.00";
                // A zero quantity is shown as an empty string rather than "0.0".
                list.QUANTITYORDERED = ((Double)row.get("QUANTITY")).doubleValue() != 0.0 ? row.get("QUANTITY").toString():"";  

                // Only Assets and Services items have a vendor-specific tax rate, looked up by
                // component or service id together with the vendor.
                if("Assets".equals(categoryName)){
                    list.componenttypeid =row.get("COMPONENTTYPEID").toString();
                    list.componenttype =AssetUtil.getInstance().getComponentTypeByName((Long)row.get("COMPONENTTYPEID"));
                    Long componentId = (Long)row.get("COMPONENTID");
                    
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentVendor"));
                    sql.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
                    sql.addSelectColumn(Column.getColumn("ComponentVendor", "TAXRATE"));
                    Criteria cri = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0));
                    sql.setCriteria(cri);
                    DataObject dObj =DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("ComponentVendor")){
                        Row cvRow =dObj.getFirstRow("ComponentVendor");
                        taxRate = cvRow.get("TAXRATE").toString();
                    }
                }
                else if("Services".equals(categoryName)){
                    Long serviceInfoId = (Long)row.get("SERVICEINFOID");
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceVendor"));
                    sql.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEVENDORID"));
                    sql.addSelectColumn(Column.getColumn("ServiceVendor", "TAXRATE"));
                    Criteria cri = new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceInfoId, 0);
                    cri = cri.and(new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0));
                    sql.setCriteria(cri);
                    DataObject dObj =DataAccessUtil.getInstance().get(sql);
                    if (dObj.containsTable("ServiceVendor")){
                        Row cvRow =dObj.getFirstRow("ServiceVendor");
                        taxRate = cvRow.get("TAXRATE").toString();
                    }
                }
                list.taxrate = taxRate;
                selected_product.put(list.ID,list);
            }
        }
        return selected_product;
    } 

    public String fetchProductWithDoubleValue(String[] requestIds) throws Exception 
    {
        String message=null;
        if(requestIds != null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));
            sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
            sql.addSelectColumn(new Column("PRRequestedItems", "ITEMNAME"));
            sql.addSelectColumn(new Column("PRRequestedItems", "QUANTITY"));
            Criteria criteria =new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), requestIds, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), null, 1));
            sql.setCriteria(criteria);
            
            DataObject requestItemDO=DataAccessUtil.getInstance().get(sql);
            if(requestItemDO.containsTable("PRRequestedItems"))
            {
                Row row=null;
                Iterator itr =requestItemDO.getRows("PRRequestedItems");
                while(itr.hasNext())
                {
                    row=(Row)itr.next();
                    Double quantity = (Double)row.get("QUANTITY");
                    // A quantity with a fractional part is flagged. For example, 2.5 % 1 is 0.5,
                    // so the item is flagged, while 3.0 % 1 is 0.0, so it passes.
                    if(quantity.doubleValue() % 1 != 0.0)
                    {
                        // Flagged names are joined with ", ", for example "Cable, Toner".
                        if(message == null) {
                               message = (String)row.get("ITEMNAME");                                   
                        }
                        else {
                                message = message +", "+(String)row.get("ITEMNAME");                                   
                        }
                    }
                }
            }            
        }
        // "Success" means no fractional quantity was found, and it is also returned when
        // requestIds is null.
        if(message == null) {
             message = "Success";
        }
        return message;
    }               

	/**
	 * Sets PARTNO on purchase request items and purchase order items for one component, filtered
	 * by the status of the parent request or order. Runs as two separate updates, so a failure in
	 * the second leaves the first applied.
	 */
	public void updatePartNoInPurchaseModule(Long componentId, String partNo) throws Exception {

        /**Updating Purchase Request Items */
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));

        Join prJoin = new Join("PRRequestedItems","PurchaseRequest",new String[]{"REQUESTID"},new String[]{"REQUESTID"},1);
        sql.addJoin(prJoin);

        Join statusJoin = new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},1);
        sql.addJoin(statusJoin);

        sql.addSelectColumn(new Column("PRRequestedItems","ITEMID"));
        sql.addSelectColumn(new Column("PurchaseRequest","REQUESTID"));
        sql.addSelectColumn(new Column("POStatus","STATUSID"));

        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems","COMPONENTID"),componentId,0);
        // Status names are matched as literal text, so the spelling "Canceled" has to match
        // POStatus.STATUSNAME exactly.
        criteria = criteria.and(Column.getColumn("POStatus", "STATUSNAME"), new String[]{"Canceled","Closed"}, 9);
        sql.setCriteria(criteria);

        DataObject requestItemDO = DataAccessUtil.getInstance().get(sql);

        // The update runs only when matching rows exist, so the IN list of item ids is never
        // empty.
        if(requestItemDO.containsTable("PRRequestedItems")) {
            Row row = null;
            Long itemId = null;

            // The array is sized from the row count, so every slot is filled by the loop below.
            Object[] itemIdArray = new Object[requestItemDO.size("PRRequestedItems")];
            int i=0;

            Iterator itr = requestItemDO.getRows("PRRequestedItems");

            while (itr.hasNext()) {
                row = (Row)itr.next();
                itemIdArray[i] = row.get("ITEMID");
                i++;
            }

            UpdateQuery uQuery = new UpdateQueryImpl("PRRequestedItems");
            criteria = new Criteria(Column.getColumn("PRRequestedItems","ITEMID"), itemIdArray,8);

            uQuery.setCriteria(criteria);
            uQuery.setUpdateColumn("PARTNO", partNo);

            ResourcesUtil.getInstance().update(uQuery);
        }

        /** Updating Purchase Order Items */

        sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));

        Join poJoin = new Join("PurchaseOrderItem","PurchaseOrder",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},1);
        sql.addJoin(poJoin);

        statusJoin = new Join("PurchaseOrder","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},1);
        sql.addJoin(statusJoin);

        sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));
        sql.addSelectColumn(new Column("POStatus","STATUSID"));

        criteria = new Criteria(Column.getColumn("PurchaseOrderItem","COMPONENTID"),componentId,0);
        criteria = criteria.and(Column.getColumn("POStatus", "STATUSNAME"), new String[]{"Canceled","Closed"}, 9);
        sql.setCriteria(criteria);

        requestItemDO = DataAccessUtil.getInstance().get(sql);

        // Same select-ids-then-update pattern as for request items, keyed on PURCHASEORDERITEMID.
        if(requestItemDO.containsTable("PurchaseOrderItem")) {
            Row row = null;
            Object[] itemIdArray = new Object[requestItemDO.size("PurchaseOrderItem")];
            int i=0;

            Iterator itr = requestItemDO.getRows("PurchaseOrderItem");

            while(itr.hasNext()) {
                row = (Row)itr.next();
                itemIdArray[i] = row.get("PURCHASEORDERITEMID");
                i++;
            }

            UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
            criteria = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERITEMID"), itemIdArray,8);

            uQuery.setCriteria(criteria);
            uQuery.setUpdateColumn("PARTNO", partNo);

            ResourcesUtil.getInstance().update(uQuery);
        }
    } 

    	/**
    	 * Returns null, not an empty DataObject, when purchaseOrderId is null; otherwise the
    	 * order's items together with their PurchaseLot rows.
    	 */
    	public DataObject getPurchaseOrderItemDetails(Long purchaseOrderId) throws Exception {
		DataObject PurchaseItemDO = null;
		if (purchaseOrderId != null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
			Join poLotJoin = new Join("PurchaseOrderItem", "PurchaseLot",
					new String[] { "PURCHASEORDERITEMID" }, new String[] { "PURCHASEORDERITEMID" },
					1);
			sql.addJoin(poLotJoin);
			sql.addSelectColumn(new Column("PurchaseOrderItem", "*"));
			sql.addSelectColumn(new Column("PurchaseLot", "*"));
			Criteria criteria = new Criteria(
					Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"),
					purchaseOrderId, 0);
			sql.setCriteria(criteria);
			PurchaseItemDO = DataAccessUtil.getInstance().get(sql);
		}
		return PurchaseItemDO;
	}

    /**
     * Picks the approval row for the given on-behalf-of approver from the level's approver data;
     * returns null when no row matches.
     */
    public Long getApprovalId(Long poId, Long levelId, Long oboApprover) throws Exception {
        Long returnValue = null;
        DataObject dob = this.getPOApproverInfo(poId, levelId);
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), oboApprover, 0);
        Row row = dob.getRow("ApprovalDetails", cri);
        if (row != null) {
            returnValue = (Long) row.get("APPROVALID");
        }
        return returnValue;
    }

    /**
     * Builds an OR chain over PurchaseOrder.STATUSID from the ids that these five status names
     * have at call time, so no status id is hard-coded. Returns null when none of the names exist
     * in POStatus.
     */
    public Criteria getCriteria() throws Exception {
        Criteria criteria = null;
        Criteria c1 = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Pending Approval", 0);
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Approved", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Ordered", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Partially Received", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Open", 0));
        DataObject dO = DataAccessUtil.getInstance().get("POStatus", c1);
        logger.log(Level.FINE, "dooooooooo " + dO);
        Iterator it = dO.getRows("POStatus");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long statusId = (Long) row.get("STATUSID");
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0);
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0));
            }
        }
        logger.log(Level.FINE, "criteriassssssssss " + criteria);
        return criteria;
    }

    /**
     * True when any purchase order item for one of the given products matches the Closed/Canceled
     * status filter on its order.
     */
    public Boolean isProductUsedInPO(String[] productIds) throws Exception {
        String[] poStatus = new String[]{"Closed", "Canceled"};
        SelectQuery sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));

        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), productIds, 8);

        String[] poid = new String[]{"PURCHASEORDERID"};
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", poid, poid, 1);
        sql.addJoin(poJoin);
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));

        String statusid[] = new String[]{"STATUSID"};
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        sql.addJoin(poStatusJoin);
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));

        criteria = criteria.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), poStatus, 9));

        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PurchaseOrderItem");
    }

    public Boolean isProductUsedInPR(String[] productIds) throws Exception {
        String[] poStatus = new String[]{"Closed", "Canceled"};
        SelectQuery sql = new SelectQueryImpl(new Table("PRRequestedItems"));
        sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));

        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), productIds, 8);
        String[] requestId = new String[]{"REQUESTID"};
        Join prJoin = new Join("PRRequestedItems", "PurchaseRequest", requestId, requestId, "PRRequestedItems", "prequest", 1);
        sql.addJoin(prJoin);

        // POStatus is joined twice, once for the request and once for the linked order, so each
        // join needs its own alias (prps, pops) to keep their STATUSNAME columns apart.
        Join prStatusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "prequest", "prps", 1);
        sql.addJoin(prStatusJoin);

        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "prequest", "prpoa", 1);
        sql.addJoin(prpoAssociationJoin);

        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        sql.addJoin(poJoin);

        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        sql.addJoin(poStatusJoin);

        // First branch: the same Closed/Canceled status filter is applied to both the request and
        // the purchase order it is linked to.
        Criteria cri = criteria.and(new Criteria(Column.getColumn("prps", "STATUSNAME"), poStatus, 9));
        cri = cri.and(new Criteria(Column.getColumn("pops", "STATUSNAME"), poStatus, 9));

        // Second branch: the request status filter alone, for rows where the prpoa alias has a
        // null REQUESTID, meaning no PRPOAssociation row was joined.
        Criteria cri1 = criteria.and(new Criteria(Column.getColumn("prps", "STATUSNAME"), poStatus, 9));
        cri1 = cri1.and(new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0));

        // A row qualifies through either branch; the product counts as used if any
        // PRRequestedItems row survives.
        criteria = cri.or(cri1);

        sql.addSelectColumn(Column.getColumn("prequest", "*"));
        sql.addSelectColumn(Column.getColumn("prps", "*"));
        sql.addSelectColumn(Column.getColumn("prpoa", "*"));
        sql.addSelectColumn(Column.getColumn("po", "*"));
        sql.addSelectColumn(Column.getColumn("pops", "*"));

        sql.setCriteria(criteria);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PRRequestedItems");
    }

    /**
     * No status filter: any Resources row with one of the given component ids counts as a use.
     */
    public Boolean isProductUsedInAsset(String[] productIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
		sql.addSelectColumn(new Column("Resources", "RESOURCEID"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productIds, 8));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj.containsTable("Resources");
	}

    /**
     * Maps COLUMNNAME to ALIASNAME for PurchaseOrder_Fields aliases whose column matches the
     * UDF_COST* pattern. Returns an empty map when none match; a repeated column name keeps the
     * last alias read.
     */
    public HashMap getPurchaseAdditionalFieldNames() throws Exception{
        DataObject purchaseUdfDO = null;
        HashMap udf_fields = new HashMap();

        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "*"));

        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "PurchaseOrder_Fields", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), "UDF_COST*", 3));

        sql.setCriteria(criteria);
        purchaseUdfDO = DataAccessUtil.getInstance().get(sql);

        if(purchaseUdfDO.containsTable("ColumnAliases")){
            Iterator fieldRows = purchaseUdfDO.getRows("ColumnAliases");

            while(fieldRows.hasNext()){
                Row fieldRow = (Row)fieldRows.next();
                String aliasName = (String)fieldRow.get("ALIASNAME");
                String columnName = (String)fieldRow.get("COLUMNNAME");
                udf_fields.put(columnName,aliasName);
            }
        }

        return udf_fields;
    }

    public void updatePurchaseRequestItem(Long productId, String productName, Long productTypeId) throws Exception
    {
        String[] status = new String[]{"Closed", "Canceled"};
        UpdateQueryImpl uQuery = new UpdateQueryImpl("PRRequestedItems");
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), productId, 0);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        Join requestStatusJoin = new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},"PurchaseRequest","prps", 1);
        subQuery.addJoin(requestStatusJoin);
        subQuery.addSelectColumn(Column.getColumn("PurchaseRequest","REQUESTID"));

        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"},  "PurchaseRequest", "prpoa", 1);
        subQuery.addJoin(prpoAssociationJoin);

        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        subQuery.addJoin(poJoin);

        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        subQuery.addJoin(poStatusJoin);


        // This subquery repeats the request/order status logic of isProductUsedInPR, so the two
        // methods decide the same set of requests; change them together.
        Criteria cri = new Criteria(Column.getColumn("prps", "STATUSNAME"), status, 9);
        cri = cri.and(new Criteria(Column.getColumn("pops", "STATUSNAME"), status, 9));

        Criteria cri1 = new Criteria(Column.getColumn("prps", "STATUSNAME"), status, 9);
        cri1 = cri1.and(new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0));

        cri = cri.or(cri1);

        subQuery.setCriteria(cri);
        DerivedColumn prCondtlColumn = new DerivedColumn("REQUESTID", subQuery);
        // The update touches only this product's items whose REQUESTID is among the subquery
        // results, in a single statement without loading rows first.
        criteria = criteria.and(new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), prCondtlColumn, 8));

        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("ITEMNAME", productName);
        uQuery.setUpdateColumn("COMPONENTTYPEID", productTypeId);

        ResourcesUtil.getInstance().update(uQuery);
        // productId must be non-null; it is dereferenced here for the log text even after the
        // update has run.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PRRequestedItems", "Item Name updated", "ComponentId : "+productId.toString()+" was updated", 2, 2);
    }

	/**
     * Tells if Purchase Approval comment is mandate
     * @throws Exception
     */

    public boolean isPurchaseApprovalCommentMandatory() throws Exception{

        boolean isApprovalComentMandatory = false;

        ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"ApprovalAction", 0);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"MandatePurchaseApprovalComments", 0);

        c1 = c1.and(c2);

        // Reads from the cached GlobalConfig DataObject rather than querying the database.
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        String temp = null;
        Object obj = globaConfigDO.getValue("GlobalConfig","PARAMVALUE",c1);

        if(obj != null){
            temp = obj.toString();
        }

        // Only a case-insensitive "true" turns the rule on; a missing row, a null value or any
        // other text leaves it false.
        if("true".equalsIgnoreCase(temp)){
            isApprovalComentMandatory = true;
        }

        return isApprovalComentMandatory;
    }

    /**
     * Updates the name and type of the product in the items of purchase orders that are not closed or canceled.
     */
    public void updatePurchaseOrderItem(Long productId, String productName, Long productTypeId) throws Exception
    {
        String[] status = new String[]{"Closed", "Canceled"};
        UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), productId, 0);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PurchaseOrder"));

        String statusid[] = new String[]{"STATUSID"};
        Join requestStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        subQuery.addJoin(requestStatusJoin);
        subQuery.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));

        subQuery.setCriteria(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), status, 9));

        DerivedColumn poCondtlColumn = new DerivedColumn("PURCHASEORDERID", subQuery);
        criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poCondtlColumn, 8));

        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("ITEMNAME", productName);
        uQuery.setUpdateColumn("COMPONENTTYPEID", productTypeId);

        ResourcesUtil.getInstance().update(uQuery);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PurchaseOrderItem", "Item Name updated", "ComponentId : "+productId.toString()+" was updated", 2, 2);
    }

    /**
     * Looks up the non-deleted approval level with the given level number on this purchase order
     * and returns its rule value. Only the first match is used; returns null when there is none.
     */
    public String getPOApprovalCondition(Long poId, Long level) throws Exception{
        String condition = null;
        String url = "/purchase_orders/"+poId+"/"+"approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        JSONObject searchRule = new JSONObject().put("field","deleted").put("condition","eq").put("value",false);
        JSONArray child_cri = new JSONArray();
        child_cri.put(new JSONObject().put("field","level").put("condition","eq").put("value",level).put("logical_operator","AND"));
        searchRule.put("children",child_cri);
        JSONObject list_info = new JSONObject().put("search_criteria",searchRule);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url,MDHThreadLocal.getUserId(),true,true);
        JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
        if(levelobj != null) {
            // Throws JSONException if the matched level has no rule object or the rule has no
            // string value.
            condition = levelobj.getJSONObject("rule").getString("value");
        }
        return condition;
    }

    /**
     * Same level search as getPOApprovalCondition, returning the level's id instead of its rule.
     */
    public Long getLevelId(Long poId, Long approvalLevel) throws Exception{
        Long levelId = null;
        String url = "/purchase_orders/"+poId+"/"+"approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        JSONObject searchRule = new JSONObject().put("field","deleted").put("condition","eq").put("value",false);
        JSONArray child_cri = new JSONArray();
        child_cri.put(new JSONObject().put("field","level").put("condition","eq").put("value",approvalLevel).put("logical_operator","AND"));
        searchRule.put("children",child_cri);
        JSONObject list_info = new JSONObject().put("search_criteria",searchRule);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url,MDHThreadLocal.getUserId(),true,true);
        JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
        if(levelobj != null) {
            // optLong yields 0 when "id" is absent, so a found level without an id returns 0, not
            // null.
            levelId = levelobj.optLong("id");
        }
        return levelId;
    }

    /**
     * Resolves the level id first, then scans that level's approvals for the given approver.
     * Returns null when the level is not found or no approver matches.
     */
    public Long getApprovalIdForHeader(Long poId, Long approvalLevel, Long approverId) throws Exception{
        Long returnValue = null;
        String url = "/purchase_orders/"+poId+"/"+"approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        Long levelId = getLevelId(poId, approvalLevel);
        if(levelId != null){
            JSONArray approvals = getApprovals(poId, levelId);
            for(int i=0; i<approvals.length(); i++){
                JSONObject approvalObj = approvals.optJSONObject(i);
                Long approvalId = approvalObj.optLong("id");
                Long approver = approvalObj.optJSONObject("approver").optLong("id");
                // The loop does not stop at the first match, so if several approvals share the
                // approver the last one wins. A null approverId never matches.
                if(approver.equals(approverId)){
                    returnValue = approvalId;
                }
            }
        }
        return returnValue;
    }

    /**
     * Rebuilds the approval levels of a purchase order from the form's levelCount, approver_i and
     * approveCondition_i parameters, records approver changes in history_objs, sets the PO status
     * and saves poDO. Returns true when the level conditions changed, or when approvals changed
     * and there is history to record.
     */
    public Boolean addApprovalLevel(String module, HttpServletRequest req, Long loggedUser, PurchaseOrderForm f, DataObject poDO,
        Boolean isItemsDetailsUpdated, Vector history_objs) throws Exception {
        DataObject prDO = null;
        // prDO is only checked for null below: with request ids the approval block runs only while
        // RECEIVEDDATE is unset.
        if (f.getRequestIds() != null) {
            prDO = new PurchaseRepository().getProducts(f.getRequestIds());
        }
        ArrayList oldApproverIdList = null;
        Vector old_approver_details = null;
        Vector old_approval_condition = null;
        Vector old_levelIds = null;
        TreeMap oldApproverDetailsWithLevelInfo = null;
        boolean isApprovalDetailsUpdated = false;
        boolean conditionUpdate = false;
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        Long poId = (Long) poRow.get("PURCHASEORDERID");
        int old_level_count = 0;
        Long oldApproverId = null;
        // On update, the stored levels are loaded so the submitted ones can be compared and, if
        // changed, deleted.
        if ("update_po" == module) {
            old_approver_details = new Vector();
            old_approval_condition = new Vector();
            old_levelIds = new Vector();
            oldApproverDetailsWithLevelInfo = new TreeMap();
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
            String[] levelInfoId = {
                "LevelID"
            };
            String[] levelId = {
                "id"
            };
            Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 1);
            sqImpl.addJoin(levelInfo);
            sqImpl.setCriteria(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), poId, 0));
            sqImpl.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
            sqImpl.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
            // Ascending level order makes the 1-based keys put below line up with the approver_i
            // parameter numbering.
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
            DataObject polevel_dobj = DataAccessUtil.getInstance().get(sqImpl);
            for (Iterator poLevelRow = polevel_dobj.getRows("ApprovalLevel"); poLevelRow.hasNext();) {
                oldApproverIdList = new ArrayList();
                Row levelRow = (Row) poLevelRow.next();
                old_approval_condition.add(levelRow.get("rule"));
                old_levelIds.add(levelRow.get("id"));
                DataObject poapprover_dobj = DataAccessUtil.getInstance().get("ApprovalDetails",
                    new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelRow.get("id"), 0));
                for (Iterator rows = poapprover_dobj.getRows("ApprovalDetails"); rows.hasNext();) {
                    Row row = (Row) rows.next();
                    oldApproverId = (Long) row.get("OBO_APPROVERID");
                    // The on-behalf approver takes precedence; APPROVERID is used only when no
                    // on-behalf approver is stored.
                    if (oldApproverId == null) {
                        oldApproverId = (Long) row.get("APPROVERID");
                    }
                    // Ids are kept as strings here because they are matched against raw request
                    // parameter values further down.
                    old_approver_details.add(oldApproverId.toString());
                    oldApproverIdList.add(oldApproverId);
                }
                oldApproverDetailsWithLevelInfo.put(old_level_count + 1, oldApproverIdList);
                old_level_count++;
            }
        }
        Long currentId = (Long) poRow.get("STATUSID");
        Long pendingID = new PurchaseRepository().getStatusID("Pending Approval");
        Long openStatusId = new PurchaseRepository().getStatusID("Open");
        if ("update_po" == module) {
            getStatusName(currentId);
            f.getPurchaseOrderStatus();
            long currentTime = System.currentTimeMillis();
            Long requiredTime = (Long) poRow.get("DATEREQUIRED");
            // The overdue-notified flag is cleared for a past required date unless the PO is Open;
            // the row is saved at the end either way.
            if (currentId.longValue() != openStatusId.longValue() && requiredTime != null && requiredTime < currentTime) {
                logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED without PO Status change");
                poRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
            }
        }
        String levelCount = req.getParameter("levelCount");
        // An empty or zero level count turns approval off, so the whole approval block below is
        // skipped.
        if (levelCount.equals("") || levelCount.equals("0")) {
            f.setPoApprovalEnabled(false);
        }
        if (f.isPoApprovalEnabled() && Integer.parseInt(levelCount) > 0 && (prDO == null || poRow.get("RECEIVEDDATE") == null)) {
            ArrayList newApproverIdList = null;
            Vector new_approver_details = null;
            Vector new_approval_condition = null;
            TreeMap newApproverDetailsWithLevelInfo = null;
            if ("update_po" == module) {
                new_approver_details = new Vector();
                new_approval_condition = new Vector();
                newApproverDetailsWithLevelInfo = new TreeMap();
                for (int i = 1; i <= Integer.parseInt(levelCount); i++) {
                    newApproverIdList = new ArrayList();
                    String appIds[] = req.getParameterValues("approver_" + i);
                    String appCondition = req.getParameter("approveCondition_" + i);
                    if (appIds != null) {
                        // A single approver with "and" is recorded as "or" for the comparison
                        // only; the API payload re-reads the raw parameter.
                        if (appIds != null && appIds.length == 1 && appCondition.equals("and")) {
                            appCondition = "or";
                        }
                        for (int j = 0; j < appIds.length; j++) {
                            new_approver_details.add(appIds[j]);
                            newApproverIdList.add(Long.valueOf(appIds[j]));
                        }
                        new_approval_condition.add(appCondition);
                        newApproverDetailsWithLevelInfo.put(i, newApproverIdList);
                    }
                }
                // Levels count as unchanged only if the count, the ordered list of conditions, and
                // each level's approver set all match. Order inside a level is ignored: old [5, 7]
                // and new [7, 5] is no change.
                if (old_level_count == Integer.parseInt(levelCount)) {
                    if (new_approval_condition.equals(old_approval_condition)) {
                        newApproverIdList = new ArrayList();
                        oldApproverIdList = new ArrayList();
                        for (int m = 1; m <= old_level_count; m++) {
                            newApproverIdList = (ArrayList) newApproverDetailsWithLevelInfo.get(m);
                            oldApproverIdList = (ArrayList) oldApproverDetailsWithLevelInfo.get(m);
                            if (newApproverIdList.size() != oldApproverIdList.size()) {
                                isApprovalDetailsUpdated = true;
                                break;
                            }
                            for (int n = 0; n < newApproverIdList.size(); n++) {
                                // This break leaves only the inner loop; the flag is already set,
                                // so later levels cannot undo it.
                                if (!oldApproverIdList.contains(newApproverIdList.get(n))) {
                                    isApprovalDetailsUpdated = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        conditionUpdate = true;
                        isApprovalDetailsUpdated = true;
                    }
                } else {
                    isApprovalDetailsUpdated = true;
                }
                // A change to the items also forces every old level to be deleted and recreated,
                // even when approvers are unchanged.
                if (isApprovalDetailsUpdated || isItemsDetailsUpdated) {
                    isApprovalDetailsUpdated = true;
                    // old_levelIds is non-null here because this block runs only on update.
                    Long[] level_Ids = new Long[old_levelIds.size()];
                    level_Ids = (Long[]) old_levelIds.toArray(level_Ids);
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), level_Ids, 8));
                }
            }
            PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
            // A new PO always gets its levels; an update re-adds them only after the old ones were
            // deleted above.
            if ("add_new_po" == module || ("update_po" == module && isApprovalDetailsUpdated)) {
                String apiurl = new StringBuilder().append("/purchase_orders/").append(poId).append("/").append("approval_levels").
                    toString();
                SDPAPIUtil.getNavigationInfo(apiurl);
                new JSONObject();
                // One object is reused for every level; name, rule and approvals are overwritten
                // before each add call.
                JSONObject approvallevel = new JSONObject();
                for (int i = 1; i <= Integer.parseInt(levelCount); i++) {
                    JSONObject approver = null;
                    JSONObject approval = null;
                    JSONArray approvals = new JSONArray();
                    JSONObject ruleMap = new JSONObject();
                    approvallevel.put("name", "Level " + i);
                    String[] approverIds = req.getParameterValues("approver_" + i);
                    // A level with no approvers is not sent, but later levels keep their form
                    // number in the "Level i" name.
                    if (approverIds != null && approverIds.length != 0) {
                        String approveCondition = req.getParameter("approveCondition_" + i);
                        ruleMap.put("type", "condition");
                        ruleMap.put("value", approveCondition);
                        approvallevel.put("rule", ruleMap);
                        for (int j = 0; j < approverIds.length; j++) {
                            approver = new JSONObject();
                            approval = new JSONObject();
                            approver.put("id", approverIds[j]);
                            approval.put("approver", approver);
                            approvals.put(approval);
                            // old_approver_details exists only on update. Each approver not
                            // previously present gets a "C" history entry. One matching old entry
                            // is removed per new approver, so whatever remains afterwards was
                            // dropped.
                            if (old_approver_details != null) {
                                if (!old_approver_details.contains(approverIds[j])) {
                                    purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", approverIds[j],
                                        null, "C");
                                }
                                old_approver_details.remove(approverIds[j]);
                            }
                        }
                        approvallevel.put("approvals", approvals);
                        HashMap transientObj = new HashMap();
                        transientObj.put("fromClient", true);
                        SDPAPIUtil.invokeAddAPI("approval_level", apiurl, approvallevel, loggedUser, false, false, false,
                            false, transientObj, false);
                    }
                }
            }
            // Entries still in the old list are logged as "D" only if absent from the submitted
            // list. This also covers an unchanged update, where nothing was removed above.
            // new_approver_details is non-null here since both lists are built only on update.
            if (old_approver_details != null && old_approver_details.size() > 0) {
                for (int i = 0; i < old_approver_details.size(); i++) {
                    if (!new_approver_details.contains(old_approver_details.get(i))) {
                        purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", null,
                            old_approver_details.get(i), "D");
                    }
                }
            }
            // History is written once, together with any entries the caller already placed in
            // history_objs.
            if (history_objs != null && history_objs.size() > 0) {
                purchaseFactory.updateHistoryInformation(Long.valueOf(poId.longValue()), loggedUser, (Long) null, history_objs,
                    new Long(System.currentTimeMillis()), "");
            }
            // Without notifyToApprover or ownerAsOnlyApproverForFirstLevel the PO goes to Open,
            // otherwise to Pending Approval. COMMENTS holds "<prefix>:::<resource key>", prefixed
            // with the user id for Open and the current time for pending.
            if ("update_po" == module && isApprovalDetailsUpdated) {
                if (req.getParameter("notifyToApprover") == null && req.getParameter("ownerAsOnlyApproverForFirstLevel") == null) {
                    poRow.set("STATUSID", openStatusId);
                    poRow.set("COMMENTS", loggedUser + ":::ae.purchase.order.listview.tooltip.open.state");
                } else {
                    poRow.set("STATUSID", pendingID);
                    poRow.set("COMMENTS", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.pendingapproval.case4");
                }
            } else if ("add_new_po" == module) {
                if (req.getParameter("notifyToApprover") == null && req.getParameter("ownerAsOnlyApproverForFirstLevel") == null) {
                    poRow.set("STATUSID", openStatusId);
                    poRow.set("COMMENTS", loggedUser + ":::ae.purchase.order.listview.tooltip.open.state");
                } else {
                    poRow.set("STATUSID", pendingID);
                    poRow.set("COMMENTS", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.pendingapproval.case4");
                }
            }
        }
        // Saved on every path so the overdue flag reset and status changes persist.
        poDO.updateRow(poRow);
        ResourcesUtil.getInstance().update(poDO);
        // Unlike conditionUpdate, an approver-only change reports true only when some history was
        // recorded.
        isApprovalDetailsUpdated = conditionUpdate || (isApprovalDetailsUpdated && history_objs != null && history_objs.size() > 0);
        return isApprovalDetailsUpdated;
    }

    /**
     * Returns an Organization for every site not flagged deleted, sorted by organization name; a
     * non-null siteid narrows it to that organization. Returns an empty Vector when nothing
     * matches.
     */
    public Vector getAllSiteDetails(String siteid) throws Exception {
        Vector data = new Vector();

        SelectQueryImpl sqImpl = null;
        Table tb = Table.getTable("SiteDefinition");
        sqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = {
            "SITEID"
        };
        String[] referencedTableColumns1 = {
            "ORG_ID"
        };
        Join join1 = new Join("SiteDefinition", "SDOrganization", baseTableColumns1, referencedTableColumns1, 2);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        Criteria sitecrt = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
        if (siteid != null) {
            Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteid, 0);
            sitecrt = sitecrt.and(criteria);
        }
        sqImpl.setCriteria(sitecrt);
        DataObject orgDO = DataAccessUtil.getInstance().get(sqImpl);

        if (orgDO.containsTable("SDOrganization")) {

            for (Iterator orgRows = orgDO.getRows("SDOrganization"); orgRows.hasNext();) {
                Row orgRow = (Row) orgRows.next();
                Organization org = new Organization();
                // ORG_ID and NAME are read with toString, so a null in either column throws here.
                org.ORG_ID = orgRow.get("ORG_ID").toString();
                org.NAME = orgRow.get("NAME").toString();
                org.DESCRIPTION = (String) orgRow.get("DESCRIPTION");
                data.add(org);
            }
        }

        return data;
    }

    /**
     * Reports whether any purchase order item references one of the given product type ids. The
     * result is true whenever item rows come back from the joined query.
     */
    public Boolean isProductTypeUsedInPO(String[] productTypeId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTTYPEID"), productTypeId, 8);
        sql.setCriteria(criteria);
        String[] poid = {
            "PURCHASEORDERID"
        };
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", poid, poid, 1);
        sql.addJoin(poJoin);
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        String[] statusid = {
            "STATUSID"
        };
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        sql.addJoin(poStatusJoin);
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PurchaseOrderItem");
    }

    /**
     * Reports whether any requested item of a purchase request references one of the given product
     * type ids. The filter is only on the component type; the other joins only add columns to the
     * result.
     */
    public Boolean isProductTypeUsedInPR(String[] productTypeIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("PRRequestedItems"));
        sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTTYPEID"), productTypeIds, 8);
        String[] requestId = {
            "REQUESTID"
        };
        Join prJoin = new Join("PRRequestedItems", "PurchaseRequest", requestId, requestId, "PRRequestedItems", "prequest", 1);
        sql.addJoin(prJoin);
        Join prStatusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "prequest", "prps", 1);
        sql.addJoin(prStatusJoin);
        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "prequest", "prpoa", 1);
        sql.addJoin(prpoAssociationJoin);
        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        sql.addJoin(poJoin);
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        sql.addJoin(poStatusJoin);
        new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0);
        sql.addSelectColumn(Column.getColumn("prequest", "*"));
        sql.addSelectColumn(Column.getColumn("prps", "*"));
        sql.addSelectColumn(Column.getColumn("prpoa", "*"));
        sql.addSelectColumn(Column.getColumn("po", "*"));
        sql.addSelectColumn(Column.getColumn("pops", "*"));
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PRRequestedItems");
    }

    /**
     * Returns null for a null id. Any exception during the lookup is printed and also yields null.
     */
    public String getCostCenterName(Long ccid) {
        SelectQuery sq = null;
        DataObject dObj = null;
        Row row = null;
        String CostCenterName = null;

        try {
            sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
            if (ccid != null) {
                Criteria cri = new Criteria(Column.getColumn("PurchaseCostCenter", "CCID"), ccid, 0);
                sq.setCriteria(cri);
                sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
                dObj = DataAccessUtil.getInstance().get(sq);
                row = dObj.getFirstRow("PurchaseCostCenter");
                CostCenterName = row.get("NAME").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CostCenterName;
    }

    /**
     * Returns null for a null id. Any exception during the lookup is printed and also yields null.
     */
    public String getGLCodeName(Long glid) {
        SelectQuery sq = null;
        DataObject dObj = null;
        Row row = null;
        String GLCodeName = null;

        try {
            sq = new SelectQueryImpl(Table.getTable("PurchaseGLCodes"));
            if (glid != null) {
                Criteria cri = new Criteria(Column.getColumn("PurchaseGLCodes", "GLCODEID"), glid, 0);
                sq.setCriteria(cri);
                sq.addSelectColumn(Column.getColumn("PurchaseGLCodes", "*"));
                dObj = DataAccessUtil.getInstance().get(sq);
                row = dObj.getFirstRow("PurchaseGLCodes");
                GLCodeName = row.get("GLCODE").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GLCodeName;
    }
}
