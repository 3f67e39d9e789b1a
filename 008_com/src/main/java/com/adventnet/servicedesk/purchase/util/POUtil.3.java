package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.Base64FileEncoder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

public class POUtil {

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
    
  
}
