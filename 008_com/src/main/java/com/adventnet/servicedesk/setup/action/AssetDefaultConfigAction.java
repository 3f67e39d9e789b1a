/*
 * Struts action that either saves or displays notification settings for assets, purchases and
 * contracts. A save reads checkbox values from the form bean, or from a JSON "data" parameter when
 * isAjaxSubmit is "ajaxSubmit". It writes them through setNotificationValues,
 * updateNotificationStatus or NotificationFactory and records a text summary in the system log.
 * Every save first rewrites the purchase-order closure rules, and enabled expiry notifications
 * pull the expiry schedule forward to now. A display instead loads the eight purchase-request
 * flags into the form bean. Both paths forward to the defConfigPage mapping, except a successful
 * Ajax save, which answers "success" directly.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.AssetDefaultConfigForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts shares one action instance across requests, so the fields below are shared too and must
 * never carry per-request values; all request state stays in locals and the form bean.
 */
public class AssetDefaultConfigAction extends Action
{
    /**
     * Class-wide logger; the save path logs each asset flag at FINE and the high-level branch
     * taken at INFO.
     */
    private static Logger logger = Logger.getLogger(AssetDefaultConfigAction.class.getName());

    /**
     * Helper used by setNotificationValues to split comma-separated technician and email lists
     * into Vectors; it is shared by all requests along with the action instance.
     */
    private StringUtil strUtil = new StringUtil();


    /**
     * Entry point for both saving and showing the settings. The save branch runs when the form
     * carries a submit value or the request is an Ajax save; otherwise the display branch fills
     * the purchase-request flags. Errors on either branch are caught here and turned into failure
     * messages on the request rather than propagated, so the method normally ends with the forward
     * built at the bottom. A successful Ajax save is the one case that returns null after writing
     * its own response body.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception
    {
		logger.log(Level.INFO," Inside AssetDefaultConfigAction .......... ");
		// The admin header label comes from the request's resource bundle, so the page tab is
		// labelled in the user's locale.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        AssetDefaultConfigForm dcf = (AssetDefaultConfigForm) form;

        String submit = dcf.getSubmit();

        // A non-empty defModule parameter overrides the module held in the form bean and is echoed
        // as a request attribute. A missing or empty parameter leaves the form's value alone, but
        // the local variable stays null or empty, and it is this local value that later selects
        // the save block and builds the forward URL.
        String defModule = request.getParameter("defModule");
		String formName = "";

        logger.log(Level.INFO,"defModule : {0}",defModule);
        if((defModule!=null)&&(!defModule.equals("")))
        {
            dcf.setDefModule(defModule);
            request.setAttribute("defModule",defModule);
        }

        if((dcf.getDefModule()!=null)&&(dcf.getDefModule().equals("")))
        {
            logger.log(Level.INFO,"dcf.getDefModule : {0}",dcf.getDefModule());
            request.setAttribute("defModule",dcf.getDefModule());
        }


        //To check whether any mandatory change happended ..
        new POUtil().checkForAdditionalFieldChange();
        
        // Contract Notification Starts...
        Boolean notifyProhibitedSWToUsers = dcf.getNotifyProhibitedSWToUsers();
        
        // These Boolean values are read from the form bean before either branch. They act as
        // defaults that an Ajax save overwrites from the JSON payload, but only for the form named
        // by formName.
        Boolean notifyContractExpiryToTechnician = dcf.getNotifyContractExpiryToTechnician();

        // Contract Notification Ends...

        // Purchase Notification starts...

        Boolean notifyPOCanceled = dcf.getNotifyPOCanceled();
        Boolean notifyPOApproved = dcf.getNotifyPOApproved();
        Boolean notifyPORejected = dcf.getNotifyPORejected();
        Boolean notifyPOPendingApproval = dcf.getNotifyPOPendingApproval();
        Boolean notifyPORejectedForSrt = dcf.getNotifyPORejectedForSrt();
        Boolean notifyPOReceivedForSrt = dcf.getNotifyPOReceivedForSrt();
        Boolean notifyPOPartiallyReceivedForSrt = dcf.getNotifyPartiallyReceivedSrt();
        // The four SRT flags are read only inside the purchase save block, and only when the build
        // is a service desk build; an Ajax purchase save replaces all four from JSON.
        Boolean notifyPOCanceledForSrt = dcf.getNotifyPOCanceledForSrt();

        // Purchase Notification ends...
        
        // AssetLoanNotification Start...
        Boolean notifyNewLoan = dcf.getNotifyNewLoan();
        // The loan and owner flags are later replaced with optBoolean values on an Ajax asset save
        // when the deployment is not remote. A key missing from the JSON then reads as false, so
        // it turns that notification off rather than failing.
        Boolean notifyReturnLoan = dcf.getNotifyReturnLoan();
        Boolean notifyExtendLoan = dcf.getNotifyExtendLoan();
        Boolean notifyAssignOwner = dcf.getNotifyAssignOwner();
        Boolean notifyDeAssignOwner = dcf.getNotifyDeAssignOwner();
        // AssetLoanNotification End..
                
        // PR Notification Start
        Boolean isPendingPRApprovalEnabled = Boolean.FALSE;
        // Purchase-request flags start as FALSE and are set only from the JSON of an Ajax
        // purchase-form save. They are read only in the purchase block, which runs only for that
        // form, so the FALSE defaults are never written on their own.
        Boolean isApprovedPRNotificationEnabled = Boolean.FALSE;
        Boolean rejectedPR = Boolean.FALSE;
        Boolean closedPR = Boolean.FALSE; 
        Boolean cancelPR = Boolean.FALSE;
        Boolean itemReceivedPR = Boolean.FALSE;
        Boolean itemPartiallyReceivedPR = Boolean.FALSE;
        Boolean overduePR = Boolean.FALSE;
      
        
        // An Ajax save may arrive without a submit value, so forcing submit to "Save" sends it
        // into the save branch. The same isAjaxSubmit test is repeated below to choose JSON
        // parsing and a plain-text reply.
        String isAjaxSubmit = request.getParameter("isAjaxSubmit");
        if(isAjaxSubmit != null && "ajaxSubmit".equals(isAjaxSubmit))
        {
            submit = "Save";
        }

        // With no submit value and no Ajax marker, the request is a page display and the else
        // branch loads current settings.
        if (submit != null)
        {
			logger.log(Level.INFO," Inside submit != null ");

            // Collects a readable summary of every setting written during this save. It is logged
            // once through populateSystemLog after all form blocks have run, even when it is still
            // empty.
            StringBuffer defaultvalBuf = new StringBuffer();

            // Purchase Properties Starts...

            String actAsEmail = dcf.getProperty6();

            String purchaseOrderCanceled = dcf.getProperty7();

            String poMailSignature = dcf.getProperty8();

            String defaultCurrency = dcf.getProperty9();

            // String flags here follow the HTML checkbox convention: "on" means enabled, and
            // anything else, including null, means disabled.
            String notifyPOOverdue = dcf.getNotifyPOOverdue();

            String terms = dcf.getTerms();

            String signingAuthority = dcf.getSigningAuthority();

            // Purchase Properties Ends...

            // Asset Notification Starts...

            String notifyAuditChanges = dcf.getNotifyAuditChanges();

            // Recipient lists and day counts default to empty strings. They are filled only when
            // the matching JSON flag is true, so a disabled notification passes nothing but its
            // name to disableNotification.
            String selectedNotifyAuditChanges_TechList = "";

            String notifyAuditChangesEmailIDs = "";

            String notifySWUnderCompliance = dcf.getNotifySWUnderCompliance();

            String selectedNotifySWUnderCompliance_TechList = "";

            String notifySWUnderComplianceEmailIDs = "";

            String notifyProhibitedSoftware = dcf.getNotifyProhibitedSoftware();

            String selectedNotifyProhibitedSoftware_TechList = "";

            String notifyProhibitedSoftwareEmailIDs = "";

            String notifyLeaseExpiry = dcf.getNotifyLeaseExpiry();

            String selectedLeaseExpiry_TechList = "";

            String notifyLeaseExpiryEmailIDs = "";

            String notifyLeaseExpiryBefore = "";

            String notifyLeaseExpiryAfter = "";

            String notifyLeaseExpiryFrequency = "";
            
            
            // Multiapprover start
            String canOwnerApprove = dcf.getCanOwnerApprove();
            String multiapprove = dcf.getIsMultiApproval();
            // Multiapprover end 

            //AssetWarrantyExpiry
            String notifyAssetWarrantyExpiry=dcf.getNotifyAssetWarrantyExpiry();

            String selectedNotifyAssetWarrantyExpiry_TechList = "";

            String notifyAssetWarrantyExpiryEmailIDs = "";

            String notifyAssetWarrantyExpiryBefore = "";

            String notifyAssetWarrantyExpiryAfter = "";

            String notifyAssetWarrantyExpiryFrequency = "";

            //AssetExpiry
            String notifyAssetExpiry=dcf.getNotifyAssetExpiry();

            String selectedNotifyAssetExpiry_TechList = "";

            String notifyAssetExpiryEmailIDs = "";

            String notifyAssetExpiryBefore = "";

            String notifyAssetExpiryAfter = "";

            String notifyAssetExpiryFrequency = "";

            // Asset Notification Ends...

            update_POClosureRules(request);
            // The closure rules were written just before this try, so a failure anywhere below
            // leaves them saved while the notification settings stay partly written.
            try
            {

                //  Ajax Check
                if(isAjaxSubmit != null && "ajaxSubmit".equals(isAjaxSubmit))
                {
                    Boolean temp = false;

                    // Every Ajax save is treated as the notification-settings module, which forces
                    // the save block below to run and sets the task value in the forward URL.
                    defModule="assetNotDefconfig";

					formName = request.getParameter("formName");

                    // A missing data parameter makes trim throw, and malformed JSON makes the
                    // constructor throw. Both land in the generic catch at the end, which records
                    // the default failure message.
                    String data = request.getParameter("data");
                    JSONObject jObj = new JSONObject(data.trim());

                    if (jObj != null)
                    {
                        // formName decides which subset of settings this save touches. Settings
                        // belonging to the other forms are left unchanged because their blocks
                        // below are also keyed on formName.
                        if("assetForm".equals(formName))
                        {
                            // Audit, software-compliance and prohibited-software settings are
                            // parsed and saved only on the IT help desk setup; the save block
                            // checks the same condition.
                            if(MDHSettings.getInstance().isITHelpdesk())
                            {
                                // getBoolean throws if the key is missing or not boolean-like,
                                // which aborts the whole save through the generic catch. When the
                                // flag is false, the variable keeps the value read from the form
                                // bean, and its recipient strings stay empty.
                                temp = jObj.getBoolean("notifyAuditChanges");
                                if (temp)
                                {
                                    notifyAuditChanges = "on";
                                    // The lists arrive as JSON values and are turned into strings.
                                    // Technician lists are expected to be comma-separated numeric
                                    // user IDs, because setNotificationValues parses each entry as
                                    // a Long.
                                    selectedNotifyAuditChanges_TechList = jObj.get("selectedNotifyAuditChanges_TechList").toString();
                                    notifyAuditChangesEmailIDs = jObj.get("notifyAuditChangesEmailIDs").toString();
                                }

                                temp = jObj.getBoolean("notifySWUnderCompliance");
                                if (temp)
                                {
                                    notifySWUnderCompliance = "on";
                                    selectedNotifySWUnderCompliance_TechList = jObj.get("selectedNotifySWUnderCompliance_TechList").toString();
                                    notifySWUnderComplianceEmailIDs = jObj.get("notifySWUnderComplianceEmailIDs").toString();
                                }
                                
                                temp = jObj.getBoolean("notifyProhibitedSoftware");
                                if (temp)
                                {
                                    notifyProhibitedSoftware = "on";
                                    selectedNotifyProhibitedSoftware_TechList = jObj.get("selectedNotifyProhibitedSoftware_TechList").toString();
                                    notifyProhibitedSoftwareEmailIDs = jObj.get("notifyProhibitedSoftwareEmailIDs").toString();
                                }
                                
                                // Unlike the three flags above, this one is taken as a Boolean
                                // directly, so a false value in the JSON always turns the setting
                                // off.
                                notifyProhibitedSWToUsers = jObj.getBoolean("notifyProhibitedSWToUsers");
                            }
            
                            // Lease-expiry and loan settings exist only when the deployment is not
                            // remote; the save block applies the same check, so remote saves never
                            // touch them.
                            if(!AssetUtil.isRemote)
                            {
                                temp = jObj.getBoolean("notifyLeaseExpiry");
                                if (temp)
                                {
                                    notifyLeaseExpiry = "on";
                                    selectedLeaseExpiry_TechList = jObj.get("selectedLeaseExpiry_TechList").toString();
                                    notifyLeaseExpiryEmailIDs = jObj.get("notifyLeaseExpiryEmailIDs").toString();
                                
                                    // The day counts stay strings here; enableNotification and
                                    // setNotificationValues parse and range-check them, so a
                                    // non-numeric value fails the save there.
                                    notifyLeaseExpiryBefore = jObj.get("notifyLeaseExpiryBefore").toString();

                                    notifyLeaseExpiryAfter =jObj.get("notifyLeaseExpiryAfter").toString();

                                    notifyLeaseExpiryFrequency =jObj.get("notifyLeaseExpiryFrequency").toString();
                                }
                            }
                            
                            // Asset-expiry and warranty-expiry settings are read for every
                            // deployment, independent of the help desk and remote checks.
                            temp = jObj.getBoolean("notifyAssetExpiry");
                            if (temp)
                            {
                                notifyAssetExpiry = "on";
                                selectedNotifyAssetExpiry_TechList = jObj.get("selectedNotifyAssetExpiry_TechList").toString();
                                notifyAssetExpiryEmailIDs = jObj.get("notifyAssetExpiryEmailIDs").toString();
            
                                notifyAssetExpiryBefore = jObj.get("notifyAssetExpiryBefore").toString();

                                notifyAssetExpiryAfter = jObj.get("notifyAssetExpiryAfter").toString();

                                notifyAssetExpiryFrequency = jObj.get("notifyAssetExpiryFrequency").toString();
                            }

                            temp = jObj.getBoolean("notifyAssetWarrantyExpiry");
                            if (temp)
                            {
                                notifyAssetWarrantyExpiry = "on";
                                selectedNotifyAssetWarrantyExpiry_TechList = jObj.get("selectedNotifyAssetWarrantyExpiry_TechList").toString();
                                notifyAssetWarrantyExpiryEmailIDs = jObj.get("notifyAssetWarrantyExpiryEmailIDs").toString();
            
                                notifyAssetWarrantyExpiryBefore = jObj.get("notifyAssetWarrantyExpiryBefore").toString();

                                notifyAssetWarrantyExpiryAfter = jObj.get("notifyAssetWarrantyExpiryAfter").toString();

                                notifyAssetWarrantyExpiryFrequency = jObj.get("notifyAssetWarrantyExpiryFrequency").toString();
                            }
                            if(!AssetUtil.isRemote)
                            {
                                // optBoolean yields false for a missing key, so an older client
                                // that omits these keys switches the loan and owner notifications
                                // off instead of raising an error.
                                notifyNewLoan= jObj.optBoolean("notifyNewLoan");
                                notifyReturnLoan= jObj.optBoolean("notifyReturnLoan");
                                notifyExtendLoan=   jObj.optBoolean("notifyExtendLoan");
                                notifyAssignOwner = jObj.optBoolean("notifyAssignOwner");
                                notifyDeAssignOwner = jObj.optBoolean("notifyDeAssignOwner");
                            }

                        }
                        else if("purchaseForm".equals(formName))
                        {
                            // The overdue flag keeps its string form and becomes "on" only for
                            // true. On false it keeps the value read from the form bean.
                            temp = jObj.getBoolean("notifyPOOverdue");
                            if (temp)
                            {
                                notifyPOOverdue = "on";
                            }

                            notifyPORejectedForSrt = jObj.getBoolean("notifyPORejectedForSrt");
                            notifyPOReceivedForSrt = jObj.getBoolean("notifyPOReceivedForSrt");
                            // The JSON key is notifyPartiallyReceivedSrt, without "PO", matching
                            // the form-bean getter rather than the local variable name.
                            notifyPOPartiallyReceivedForSrt = jObj.getBoolean("notifyPartiallyReceivedSrt");
                            notifyPOCanceledForSrt = jObj.getBoolean("notifyPOCanceledForSrt");

                            // Each purchase-request key is read with getBoolean, so the purchase
                            // form must send all eight keys or the save aborts before anything in
                            // the purchase block is written.
                            isPendingPRApprovalEnabled = jObj.getBoolean("PRPendingApprovalNotification");
                            isApprovedPRNotificationEnabled = jObj.getBoolean("PRApprovedNotification");
                            rejectedPR = jObj.getBoolean("PRRejectedNotification");
                            closedPR =jObj.getBoolean("PRCloseNotification");
                            cancelPR = jObj.getBoolean("PRCancelNotification");
                            itemReceivedPR = jObj.getBoolean("PRReceivedNotification");
                            itemPartiallyReceivedPR = jObj.getBoolean("PRPartiallyReceivedNotification");
                            overduePR = jObj.getBoolean("PROverdueNotification");
                        }
                        else if("contractForm".equals(formName))
                        {
                             // The contract form carries only this one flag.
                             notifyContractExpiryToTechnician = jObj.getBoolean("notifyContractExpiryToTechnician");
                        }
                    }
                }

                // Outside an Ajax save, formName stays empty, so none of the three form blocks
                // below run. When defModule is "assetNotDefconfig", only the system log entry and
                // the success message follow.
                if (defModule != null)
                {
                    if( "assetNotDefconfig".equals(defModule))
                    {
                        if("assetForm".equals(formName))
                        {
                            // Same gate as in parsing, so the values used here are either freshly
                            // parsed JSON or form-bean defaults from this same deployment mode.
                            if(MDHSettings.getInstance().isITHelpdesk())
                            {
                                // Save Asset Notification and Properties starts :

                                logger.log(Level.FINE,"Notify Audit Changes - " + notifyAuditChanges);
                                //Save Notify Audit Changes Notification status
                                if (notifyAuditChanges != null && notifyAuditChanges.equals("on"))
                                {
                                    // Passing null day values skips all day-range checks, so these
                                    // three notifications store only the enabled flag and their
                                    // recipients.
                                    enableNotification("Notify_Audit_Changes",selectedNotifyAuditChanges_TechList,notifyAuditChangesEmailIDs,null,null,null);
                                    defaultvalBuf.append("\nAudit Change notification : \"on\", ");
                                    defaultvalBuf.append("Technicians to notify: \"" + selectedNotifyAuditChanges_TechList + "\"");
                                    defaultvalBuf.append("Extra EmailIDs to notify: \"" + notifyAuditChangesEmailIDs + "\"");
                                }
                                else
                                {
                                    // Disabling passes null recipients, so setNotificationValues
                                    // sets ISENABLED to false and leaves the stored recipients and
                                    // day values as they were.
                                    disableNotification("Notify_Audit_Changes");
                                    defaultvalBuf.append("\nAudit Change notification : \"off\"");
                                }

                                logger.log(Level.FINE," Notify Software Under Compliance - " + notifySWUnderCompliance);
                                // Save Software Under Compliance Notification status
                                if (notifySWUnderCompliance != null && notifySWUnderCompliance.equals("on"))
                                {
                                    enableNotification("Notify_SW_Under_Compliance",selectedNotifySWUnderCompliance_TechList,notifySWUnderComplianceEmailIDs,null,null,null);
                                    defaultvalBuf.append("\nSoftware under complicance notification : \"on\", ");
                                    defaultvalBuf.append("Technicians to notify: \"" + selectedNotifySWUnderCompliance_TechList + "\"");
                                    defaultvalBuf.append("Extra EmailIDs to notify: \"" + notifySWUnderComplianceEmailIDs + "\"");
                                }
                                else
                                {
                                    disableNotification("Notify_SW_Under_Compliance");
                                    defaultvalBuf.append("\nSoftware under complicance notification : \"off\", ");
                                }
                                
                                logger.log(Level.FINE," Notify Prohibited Software - " + notifyProhibitedSoftware);
                                // Save Prohibited Software Notification status
                                if (notifyProhibitedSoftware != null && notifyProhibitedSoftware.equals("on"))
                                {
                                    enableNotification("Notify_Prohibited_Software",selectedNotifyProhibitedSoftware_TechList,notifyProhibitedSoftwareEmailIDs,null,null,null);
                                    defaultvalBuf.append("\nProhibited Software notification : \"on\", ");
                                    defaultvalBuf.append("Technicians to notify: \"" + selectedNotifyProhibitedSoftware_TechList + "\"");
                                    defaultvalBuf.append("Extra EmailIDs to notify: \"" + notifyProhibitedSoftwareEmailIDs + "\"");
                                }
                                else
                                {
                                    disableNotification("Notify_Prohibited_Software");
                                    defaultvalBuf.append("\nProhibited Software notification : \"off\"");
                                }
                                // This flag is saved as a plain enable/disable row through
                                // updateNotificationStatus, with no recipient list.
                                if(notifyProhibitedSWToUsers != null && notifyProhibitedSWToUsers)
                                {
                                    updateNotificationStatus("notifyProhibitedSWToUsers", Boolean.TRUE);
                                }
                                else
                                {
                                    updateNotificationStatus("notifyProhibitedSWToUsers", Boolean.FALSE);
                                }
                            }

                            // Set when any of the three expiry notifications is enabled. Lease
                            // expiry can set it only when not remote, while warranty and asset
                            // expiry can set it in any deployment.
                            boolean checkForSchedule = false;

                            if (!AssetUtil.isRemote){
                                if(notifyNewLoan != null && notifyNewLoan){
                                    // Loan and owner notifications go through NotificationFactory
                                    // instead of the NotificationContent helpers in this class,
                                    // and none of them adds text to the system log summary.
                                    NotificationFactory.getInstance().setNotificationStatus("NewLoanNotification",true);
                                }else{
                                    NotificationFactory.getInstance().setNotificationStatus("NewLoanNotification",false);
                                }

                                if(notifyReturnLoan != null && notifyReturnLoan){
                                    NotificationFactory.getInstance().setNotificationStatus("ReturnAssetNotification",true);
                                }else{
                                    NotificationFactory.getInstance().setNotificationStatus("ReturnAssetNotification",false);
                                }

                               if(notifyAssignOwner != null && notifyAssignOwner){
                                    NotificationFactory.getInstance().setNotificationStatus("AssignOwnerNotification",true);
                                }else{
                                    NotificationFactory.getInstance().setNotificationStatus("AssignOwnerNotification",false);
                                }

                                if(notifyDeAssignOwner != null && notifyDeAssignOwner){
                                    NotificationFactory.getInstance().setNotificationStatus("DeAssignOwnerNotification",true);
                                }else{
                                    NotificationFactory.getInstance().setNotificationStatus("DeAssignOwnerNotification",false);
                                }
                                
                                if(notifyExtendLoan != null && notifyExtendLoan){
                                    NotificationFactory.getInstance().setNotificationStatus("ExtendLoanNotification",true);
                                }else{
                                    NotificationFactory.getInstance().setNotificationStatus("ExtendLoanNotification",false);
                                }

                                logger.log(Level.FINE," Notify Asset Lease Expiry - " + notifyLeaseExpiry);
                                // Save Lease Expiry Notification status
                                if (notifyLeaseExpiry != null && notifyLeaseExpiry.equals("on"))
                                {
                                    checkForSchedule = true;
                                    // Lease expiry is stored under the LoanExpiryNotification
                                    // type. When no row exists yet, setNotificationValues accepts
                                    // any notify-before value from 1 to 90 for this type, against
                                    // 7 to 90 for the other types.
                                    enableNotification("LoanExpiryNotification",selectedLeaseExpiry_TechList,notifyLeaseExpiryEmailIDs,notifyLeaseExpiryBefore,notifyLeaseExpiryAfter,notifyLeaseExpiryFrequency);
                                    defaultvalBuf.append("\nAsset Lease expiring notification : \"on\", ");
                                    defaultvalBuf.append("Technicians to notify: \"" + selectedLeaseExpiry_TechList + "\", ");
                                    defaultvalBuf.append("Extra EmailIDs to notify: \"" + notifyLeaseExpiryEmailIDs + "\"");
                                    defaultvalBuf.append("Notify before days: \"" + notifyLeaseExpiryBefore + "\"");
                                }
                                else
                                {
                                    disableNotification("LoanExpiryNotification");
                                    defaultvalBuf.append("\nAsset Lease expiring notification : \"off\"");
                                }
                            }
                            logger.log(Level.FINE," Notify AssetWarrantyExpiry - " + notifyAssetWarrantyExpiry);
                            // AssetWarrantyExpiry Notification start..
                            if (notifyAssetWarrantyExpiry != null && notifyAssetWarrantyExpiry.equals("on"))
                            {
                                checkForSchedule = true;
                                // Warranty and asset expiry pass before, after and frequency
                                // values. Shortening notify-before on an existing row also
                                // refreshes the stored per-asset notification state in
                                // setNotificationValues.
                                enableNotification("Notify_Asset_Warranty_Expiry", selectedNotifyAssetWarrantyExpiry_TechList,notifyAssetWarrantyExpiryEmailIDs,notifyAssetWarrantyExpiryBefore,notifyAssetWarrantyExpiryAfter,notifyAssetWarrantyExpiryFrequency);
                                defaultvalBuf.append("\nAsset Warranty Expiry notification : \"on\", ");
                                defaultvalBuf.append("Technicians to notify: \"" + selectedNotifyAssetWarrantyExpiry_TechList + "\"");
                                defaultvalBuf.append("Extra EmailIDs to notify: \"" + notifyAssetWarrantyExpiryEmailIDs + "\"");
                                defaultvalBuf.append("Notify before days: \"" + notifyAssetWarrantyExpiryBefore + "\"");

                            }else{

                                disableNotification("Notify_Asset_Warranty_Expiry");
                                defaultvalBuf.append("\nAsset Warranty Expiry Notification : \"off\", ");

                            }
                            // AssetWarrantyExpiry Notification End..

                            logger.log(Level.FINE," Notify AssetExpiry - " + notifyAssetExpiry);
                            // AssetExpiry Notification starts..
                            if (notifyAssetExpiry != null && notifyAssetExpiry.equals("on"))
                            {
                                checkForSchedule = true;
                                enableNotification("Notify_Asset_Expiry", selectedNotifyAssetExpiry_TechList,notifyAssetExpiryEmailIDs,notifyAssetExpiryBefore,notifyAssetExpiryAfter,notifyAssetExpiryFrequency);
                                defaultvalBuf.append("\nAsset Expiry notification : \"on\", ");
                                defaultvalBuf.append("Technicians to notify: \"" + selectedNotifyAssetExpiry_TechList + "\"");
                                defaultvalBuf.append("Extra EmailIDs to notify: \"" + notifyAssetExpiryEmailIDs + "\"");
                                defaultvalBuf.append("Notify before days: \"" + notifyAssetExpiryBefore + "\"");

                            }else{

                                disableNotification("Notify_Asset_Expiry");
                                defaultvalBuf.append("\nAsset Expiry Notification : \"off\", ");

                            }
                            // AssetExpiry Notification End..

                            // trigger schedule
                            if(checkForSchedule)
                            {
                                // Moves the expiry schedule's next run to the current time, so
                                // newly enabled expiry settings are applied without waiting for
                                // the normal interval.
                                triggerSchedule("AssetLeaseExpirySchedule");
                            }else{
                                logger.log(Level.FINE,"Schedule need not to run as any one of the lease Expiry, Asset Expiry and Asset warranty Expiry is not on");
                            }

                        }

                        if("purchaseForm".equals(formName))
                        {
                            // PurchaseNotification starts..

                            if (notifyPOOverdue != null && notifyPOOverdue.equals("on"))
                            {
                                //Save PurchaseNotification Notification status
                                updateNotificationStatus("Purchase_Notification", Boolean.TRUE);
                                // PO overdue is stored as the Purchase_Notification type, with an
                                // on/off state only.
                                defaultvalBuf.append("Purchase order overdue mail notification: \"on\"");
                            }
                            else
                            {
                                updateNotificationStatus("Purchase_Notification", Boolean.FALSE);
                                defaultvalBuf.append("Purchase order overdue mail notification: \"off\"");
                            }//PO overdue ends.
                            
                            //PR Pending Approval Notification - starts
                            if(isPendingPRApprovalEnabled)
                            {
                                // Purchase-request states go through NotificationFactory, the same
                                // source the display branch reads, so what is saved here is what
                                // the page shows next time.
                                NotificationFactory.getInstance().setNotificationStatus("PRPendingApprovalNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Pending approval' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRPendingApprovalNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Pending approval' mail notification: \"off\"");
                            }
                            
                            //PR Approved Notification - starts
                            if(isApprovedPRNotificationEnabled)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRApprovedNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Approved' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRApprovedNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Approved' mail notification: \"off\"");
                            }
                            
                            //PR Rejected Notification - starts
                            if(rejectedPR)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRRejectedNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Rejected' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRRejectedNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Rejected' mail notification: \"off\"");
                            }
                            
                            //PR Close Notification - starts
                            if(closedPR)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRCloseNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Close' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRCloseNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Close' mail notification: \"off\"");
                            }
                            
                            //PR Cancel Notification - starts 
                            if(cancelPR)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRCancelNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Cancel' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRCancelNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Cancel' mail notification: \"off\"");
                            }
                            
                            //PR Overdue Notification - starts
                            if(overduePR)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PROverdueNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Overdue' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PROverdueNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Overdue' mail notification: \"off\"");
                            }
                            
                            //PR Item Received Notification - starts
                            if(itemReceivedPR)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRReceivedNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Item Received' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRReceivedNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Item Received' mail notification: \"off\"");
                            }
                            
                            //PR partially Received Notification - starts
                            if(itemPartiallyReceivedPR)
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRPartiallyReceivedNotification",Boolean.TRUE);
                                defaultvalBuf.append("Purchase request 'Partially Received' mail notification: \"on\"");
                            }
                            else
                            {
                                NotificationFactory.getInstance().setNotificationStatus("PRPartiallyReceivedNotification",Boolean.FALSE);
                                defaultvalBuf.append("Purchase request 'Partially Received' mail notification: \"off\"");
                            }

                            //Save PurchaseNotification Notification status For SRT
                            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() ){

                                //Save PORejectedNotification For SRT status
                                if(notifyPORejectedForSrt != null && notifyPORejectedForSrt)
                                {
                                    // The four SRT settings are saved only on a service desk
                                    // build, and on other builds their stored state is left
                                    // untouched.
                                    updateNotificationStatus("PORejectedNotificationForSRT",Boolean.TRUE);
                                    defaultvalBuf.append("Purchase Order Rejected Notification For SRT mail Notification : \"on\" ");
                                }
                                else
                                {
                                    updateNotificationStatus("PORejectedNotificationForSRT",Boolean.FALSE);
                                    defaultvalBuf.append("Purchase Order Rejected Notification For SRT mail Notification : \"off\" ");
                                }
                                //Save POCanceledNotification For SRT status
                                if(notifyPOCanceledForSrt != null && notifyPOCanceledForSrt)
                                {
                                    updateNotificationStatus("POCanceledNotificationForSRT",Boolean.TRUE);
                                    defaultvalBuf.append("Purchase Order cancelled Notification For SRT mail Notification : \"on\" ");
                                }
                                else
                                {
                                    updateNotificationStatus("POCanceledNotificationForSRT",Boolean.FALSE);
                                    defaultvalBuf.append("Purchase Order cancelled Notification For SRT mail Notification : \"off\" ");
                                }
                                //Save POReceivedNotification For SRT status
                                if(notifyPOReceivedForSrt != null && notifyPOReceivedForSrt)
                                {
                                    updateNotificationStatus("POReceivedNotificationForSRT",Boolean.TRUE);
                                    defaultvalBuf.append("Purchase Order received Notification For SRT mail Notification : \"on\" ");
                                }
                                else
                                {
                                    updateNotificationStatus("POReceivedNotificationForSRT",Boolean.FALSE);
                                    defaultvalBuf.append("Purchase Order received Notification For SRT mail Notification : \"off\" ");
                                }
                                //Save POPartiallyReceivedNotification For SRT status
                                if(notifyPOPartiallyReceivedForSrt != null && notifyPOPartiallyReceivedForSrt)
                                {
                                    updateNotificationStatus("POPartiallyReceivedNotificationForSRT",Boolean.TRUE);
                                    defaultvalBuf.append("Purchase order partially received Notification for SRT Mail Notification : \"on\" ");
                                }
                                else
                                {
                                    updateNotificationStatus("POPartiallyReceivedNotificationForSRT",Boolean.FALSE);
                                    defaultvalBuf.append("Purchase order partially received Notification for SRT Mail Notification : \"off\" ");
                                }
                            }
                        }
                        
                        if("contractForm".equals(formName))
                        {
                            //Save Contract Notification status
                            if(notifyContractExpiryToTechnician != null && notifyContractExpiryToTechnician )
                            {
                                // Contract expiry is stored as the Contract_Notification type,
                                // with an on/off state only.
                                updateNotificationStatus("Contract_Notification", Boolean.TRUE);
                                defaultvalBuf.append("contract Expiry Notification : \"on\" ");
                            }
                            else
                            {
                                updateNotificationStatus("Contract_Notification", Boolean.FALSE);
                                defaultvalBuf.append("contract Expiry Notification : \"off\" ");
                            }//Contract Expiry ends.
                        }

                        // One system log entry is written per save of this module, covering
                        // whichever form block ran; the entry is still written when no block ran
                        // and the summary is empty.
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Asset Notification Rules", defaultvalBuf.toString(), "", 2, 2);

                        //  Ajax Check
                        if(isAjaxSubmit != null && "ajaxSubmit".equals(isAjaxSubmit))
                        {
                            // An Ajax caller receives the plain body "success" only after every
                            // write above has completed without an exception. A failed Ajax save
                            // skips this and falls through to the normal forward.
                            PrintWriter pout = response.getWriter();
                            response.setContentType("text/plain");
                            response.setCharacterEncoding("UTF-8");
                            pout.print("success");
                            pout.close();
                            // Returning null tells Struts the response is already written, so no
                            // forward happens.
                            return null;
                        }
                    }
                }

                // Reached on non-Ajax saves, including those that saved nothing because defModule
                // did not match.
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
            }
            catch (ServiceDeskException se)
            {
                logger.log(Level.SEVERE, "ServiceDesk exception :", se);
                // Service desk exceptions carry their own message, which is shown unchanged.
                ServiceDeskUtil.addFailureMessage(request, se.getMessage(), false);
            }
            catch (DataAccessException dae)
            {
                logger.log(Level.SEVERE, "Exception occurred.", dae);

                // Message table for the shared error handler: one entry for a missing referenced
                // row and a default for other database error codes.
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.noreference"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"));

                handleException(dae.getErrorCode(), request, ht);
            }
            catch (Exception e)
            {
                // Catches JSON parse and key errors, number-format errors and the plain Exception
                // that enableNotification throws for an out-of-range day count. Each gets the
                // generic failure message and an error entry in the system log.
                logger.log(Level.SEVERE, "Exception while trying to add values for Default Configuration table", e);
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Purchase Default Value", "Error while updating values for default configuration", e.toString(), 1, 2);
            }

           // Clears the submit value on the form bean once the save attempt has finished, whether
           // it succeeded or failed.
           dcf.setSubmit(null);        
        }
        else
        {
			logger.log(Level.INFO," Inside submit == null ");
            try 
            {   
                // The display branch sets each purchase-request flag to "on" when
                // NotificationFactory reports it enabled, and to null otherwise, which the page
                // renders as a checked or unchecked box.
                boolean isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRPendingApprovalNotification");
                if(isNotificationEnabled)
                    dcf.setPendingPRApproval("on");
                else
                    dcf.setPendingPRApproval(null);
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRApprovedNotification");
                if(isNotificationEnabled)
                    dcf.setApprovedPR("on");
                else
                    dcf.setApprovedPR(null);
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRRejectedNotification");
                if(isNotificationEnabled)
                    dcf.setRejectedPR("on");
                else
                    dcf.setRejectedPR(null);
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRCloseNotification");
                if(isNotificationEnabled)
                    dcf.setClosedPR("on");
                else
                    dcf.setClosedPR(null); 
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PROverdueNotification");
                if(isNotificationEnabled)
                    dcf.setOverduePR("on");
                else
                    dcf.setOverduePR(null);
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRCancelNotification");
                if(isNotificationEnabled)
                    dcf.setCancelPR("on");
                else
                    dcf.setCancelPR(null);
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRReceivedNotification");
                if(isNotificationEnabled)
                    dcf.setItemReceivedPR("on");
                else
                    dcf.setItemReceivedPR(null);
                
                isNotificationEnabled = NotificationFactory.getInstance().isNotificationEnabled("PRPartiallyReceivedNotification");
                if(isNotificationEnabled)
                    dcf.setItemPartiallyReceivedPR("on");
                else
                    dcf.setItemPartiallyReceivedPR(null);
  
            }
            catch (DataAccessException dae)
            {
                logger.log(Level.SEVERE, "Exception occurred.", dae);

                Hashtable ht = new Hashtable();
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"));

                handleException(dae.getErrorCode(), request, ht);
            }
            catch (Exception e) 
            {
                logger.log(Level.SEVERE, "Exception while trying to get values from Default Configuration table", e);
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"), true);
            }
        }


        // The defConfigPage mapping must exist, or getPath is called on null. The module is
        // appended as the task parameter, so an Ajax save that failed returns to the path followed
        // by ?task=assetNotDefconfig.
        ActionForward af = mapping.findForward("defConfigPage");

        String str = af.getPath();

        // Directory traversal characters are stripped from the module value before it goes into
        // the forward URL.
        str = str+"?task="+SecurityUtil.getInstance().removeDirectoryTraversalChars(defModule);

        logger.log(Level.FINE," str : {0}",str);

        return (new ActionForward(str));
    }


    /**
     * Finds the named schedule and sets its Task_Input run time to the current second. It returns
     * true when the schedule row exists and false, with nothing changed, when it does not.
     */
    private boolean triggerSchedule(String scheduleName)throws RemoteException, DataAccessException, Exception
    {
        boolean success = false;

        // Selects every column of both tables so the Task_Input row comes back complete and can be
        // updated in place.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "*"));
        sq.addSelectColumn(Column.getColumn("Task_Input", "*"));

        String[] column1 = {"SCHEDULE_ID"};
        String[] column2 = {"SCHEDULE_ID"};
        // Joins Schedule to Task_Input on SCHEDULE_ID, so each schedule's run-time row is fetched
        // together with it.
        Join j1 = new Join("Schedule", "Task_Input", column1, column2, 1);
        sq.addJoin(j1);

        Criteria c = new Criteria (Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName,0);
        sq.setCriteria(c);

        DataObject doObject = DataAccessUtil.getInstance().get(sq);

        // Without a matching schedule the DataObject has no Schedule table, and the method returns
        // false.
        if(doObject.containsTable("Schedule")){

            Row schedule_row = doObject.getFirstRow("Schedule");
            Long schedule_id = (Long)schedule_row.get("SCHEDULE_ID");

            Criteria task_inputCriteria = new Criteria (Column.getColumn("Task_Input","SCHEDULE_ID"),schedule_id,0);
            // Picks, from the same DataObject, the Task_Input row that belongs to the found
            // schedule's ID.
            Row task_inputRow = doObject.getRow("Task_Input",task_inputCriteria);

            // Set the next run time of the schedule to now
            Date date=new Date();
            // Formatting the time and parsing it back with a pattern that has no milliseconds
            // drops the milliseconds. For example, 10:15:30.789 is stored as 10:15:30.000.
            String modifiedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            GregorianCalendar cal = new GregorianCalendar (Locale.US);

            SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            cal.setTime (format.parse (modifiedDate));

            task_inputRow.set("SCHEDULE_TIME",new Timestamp (cal.getTime ().getTime ()));

            // The row is marked updated on the DataObject, and the following update call persists
            // it.
            doObject.updateRow(task_inputRow);
            ResourcesUtil.getInstance().update(doObject);

            success = true;
        }
        return success;
    }
    
    /**
     * Hands the database error code and the message table to ServiceDeskUtil to pick a failure
     * message. If that handler itself throws, it falls back to the default failure message, so a
     * failure message is shown either way.
     */
    private void handleException(int errorCode, HttpServletRequest request, Hashtable ht) throws Exception
    {
        try
        {
            ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
        }
        catch (Exception innerE)
        {
            logger.log(Level.SEVERE, "Exception while handling exception.", innerE);
            ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
        }
    }
     /*
     *@param:notificationType
     *@param: A comma Seperated String of technician user IDs
     *@param: A comma Seperated String of EmailIDs to be notified
     *@param: notifyBefore How many days before expiry the technicians have to be notified
     *Enable particular type of asset notification
     */
    private void enableNotification(String assetNotificationName,String selectedTechniciansList,String selectedEmailIDsList,String notifyBefore,String notifyAfter,String frequency)throws Exception
    {
        
        // A non-null notify-before value must parse to 1 through 90 days, or a plain Exception is
        // thrown before anything is written. For example, "0" and "91" are rejected while "90"
        // passes, and a non-numeric value fails in parseLong. Both branches then make the same
        // call.
        if(notifyBefore != null){
            Long min_days = 0L;
            if(Long.parseLong(notifyBefore)<=min_days || Long.parseLong(notifyBefore)>=91){
                throw new Exception();
            }
            setNotificationValues(assetNotificationName, true,selectedTechniciansList,selectedEmailIDsList,notifyBefore,notifyAfter,frequency);
        }else{
            setNotificationValues(assetNotificationName, true,selectedTechniciansList,selectedEmailIDsList,notifyBefore,notifyAfter,frequency);
        }
    }
    
    private void disableNotification(String assetNotificationName)throws Exception
    {
        setNotificationValues(assetNotificationName, false,null,null,null,null,null);        
    }
    
    /**
     * Looks up the NotificationContent row for the given type and updates it, or creates it when
     * missing. When enabled, it also stores day values and replaces the recipient technicians
     * (EscalateToN rows linked through ESCALATETOID) and extra email IDs. When disabled, only
     * ISENABLED changes on an existing row.
     */
    private void setNotificationValues(String assetNotificationName,boolean isEnabled,String selectedTechniciansList,String selectedEmailIDsList,String notifyBefore,String notifyAfter,String frequency)throws Exception
    {
        String table = "NotificationContent";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));

        Criteria ct1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 0);
        sq.setCriteria(ct1);

        // The lookup filters NotificationContent on NOTIFICATIONTYPE, and the first returned row
        // is the one updated.
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        
        if(!dObject.isEmpty())
        {   
            Row row = dObject.getFirstRow(table);
            Long assetnotificationId = (Long) row.get("NOTIFICATIONCONTENTID");
            
            // ISENABLED is always written. Recipients and day values change only under the enabled
            // conditions below.
            row.set("ISENABLED",isEnabled);
            
            if(isEnabled && notifyBefore != null)
            {
               Long min_days = 0L;
               Long notifyBeforeValue = Long.parseLong(notifyBefore);
               // The same 1 to 90 bounds that enableNotification checks, so on this path the block
               // runs whenever notify-before is present.
               if(notifyBeforeValue > min_days && notifyBeforeValue <91)
               {
                   // Only asset expiry and warranty expiry compare against the previous
                   // notify-before value; a shorter value (for example 30 after 60) triggers the
                   // refresh.
                   if( "Notify_Asset_Expiry".equals(assetNotificationName) || "Notify_Asset_Warranty_Expiry".equals(assetNotificationName))
                   {
                       Long currentEscalation = (Long) row.get("ESCALATEBEFORE");
                       
                       if (currentEscalation!=null && notifyBeforeValue < currentEscalation )
                       {
                           //Refresh the asset notification status when the notify-before period is shortened
                           AssetNotificationUtil.updateAssetNotifStatus(assetNotificationName);
                       }
                   }   
                   row.set("ESCALATEBEFORE", Long.parseLong(notifyBefore));
                   // Notify-after is kept only when it is 1 to 90. An empty, zero or out-of-range
                   // value clears the stored ESCALATEAFTER.
                   if((notifyAfter != null) && notifyAfter.length()>0){
                        Long notifyAfterValue = Long.parseLong(notifyAfter);
                        if(notifyAfterValue > min_days && notifyAfterValue <91){
                            row.set("ESCALATEAFTER", Long.parseLong(notifyAfter));
                        }else{
                            row.set("ESCALATEAFTER", null);
                        }
                   }else{
                        row.set("ESCALATEAFTER", null);
                   }
                    // Frequency must be 1 to 90 and no greater than notify-before, or it is
                    // cleared. With notify-before 30, a frequency of 7 is stored, while 45 is
                    // cleared.
                    if((frequency != null) && frequency.length() > 0){
                        Long frequencyvalue = Long.parseLong(frequency);
                        if(frequencyvalue > min_days && frequencyvalue<91 && frequencyvalue<=notifyBeforeValue){
                            row.set("FREQUENCY", Long.parseLong(frequency));
                        }else{
                            row.set("FREQUENCY", null);
                        }
                    }else{
                         row.set("FREQUENCY", null);
                    }
               }
            }
            
            // Recipients are rewritten only when enabling and at least one of the two lists is
            // non-empty. Enabling with both lists empty keeps the old recipients.
            if(isEnabled && (selectedTechniciansList != null || selectedEmailIDsList != null) && (!selectedTechniciansList.equals("") || !selectedEmailIDsList.equals("")))
            {
                Long escalateToID = (Long) row.get("ESCALATETOID");
                Row escalationToIDRow = new Row("EscalateToMediator");
                // When no recipient group exists yet, a new EscalateToMediator row is added, and
                // its ESCALATETOID is copied to the notification row so both are written together
                // on update.
                if(escalateToID == null)
                {
                    dObject.addRow(escalationToIDRow);
                    row.set("ESCALATETOID",escalationToIDRow.get("ESCALATETOID"));
                }
                else {
                    // For an existing group, the old EscalateToN rows are deleted directly,
                    // outside dObject. The new rows added below then replace the previous
                    // technicians instead of adding to them, and the group ID is reused.
                    Criteria deleteCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0);
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    escalationToIDRow.set("ESCALATETOID",escalateToID);
                }
                
                Vector notifyTechniciansList = new Vector();
                // Both lists are split on commas; each technician entry becomes one EscalateToN
                // row.
                notifyTechniciansList = strUtil.makeVector(selectedTechniciansList, ",");
                
                Vector notifyEmailIDsList = new Vector();
                notifyEmailIDsList = strUtil.makeVector(selectedEmailIDsList, ",");
                
                if(notifyTechniciansList.size() >0)
                {
                    int notifyTechniciansListSize = notifyTechniciansList.size();
                    int notifyEmailIDsListSize = notifyEmailIDsList.size();
                    
                    for(int j=0; j<notifyTechniciansListSize; j++)
                    {
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID",escalationToIDRow.get("ESCALATETOID"));
                        // Each technician entry must be a numeric user ID; any other text throws
                        // NumberFormatException and aborts the save through execute's generic
                        // catch.
                        Long userID = new Long((String)notifyTechniciansList.get(j));
                        escalateToNRow.set("USERID" ,userID );
                        dObject.addRow(escalateToNRow);
                    }
                }
                // All whitespace is removed before storing, so a list with spaces after its commas
                // is saved as one unbroken comma-separated string. An empty result clears
                // EMAILIDS.
                selectedEmailIDsList = selectedEmailIDsList.replaceAll("\\s","");
                if((selectedEmailIDsList!= null)&&selectedEmailIDsList.length()>0)
                {
                     row.set("EMAILIDS",selectedEmailIDsList);
                }else{
                    row.set("EMAILIDS",null);
                }
                
            }
            // Rows added for recipients and the updated notification row are persisted together in
            // one update call.
            dObject.updateRow(row);
            ResourcesUtil.getInstance().update(dObject);
        } else {
            // No row exists for this type yet, so a fresh DataObject receives a new row, whether
            // the type is being enabled or disabled.
            dObject = ResourcesUtil.getInstance().constructDataObject();
            Row gConRow = new Row("NotificationContent");
            gConRow.set("NOTIFICATIONTYPE",assetNotificationName);
            gConRow.set("ISENABLED",isEnabled);
            
            if(isEnabled && notifyBefore != null)
            {
               // A new row stores notify-before only when it is 7 to 90, or 1 to 90 for
               // LoanExpiryNotification. A value such as 5 passes enableNotification but leaves
               // ESCALATEBEFORE unset here. This path never sets ESCALATEAFTER or FREQUENCY.
               Long min_days = 6L;
               if("LoanExpiryNotification".equals(assetNotificationName)){
                   min_days = 0L;
               }
               Long notifyBeforeValue = Long.parseLong(notifyBefore);
               if(notifyBeforeValue > min_days && notifyBeforeValue <91)
               {
                   gConRow.set("ESCALATEBEFORE", Long.parseLong(notifyBefore));
               }
            }
            
            // Same recipient condition as for existing rows. A new row always gets a fresh
            // EscalateToMediator group, since no earlier recipients exist to replace.
            if(isEnabled && (selectedTechniciansList != null || selectedEmailIDsList != null) && (!selectedTechniciansList.equals("") || !selectedEmailIDsList.equals(""))){
                Row escalationToIDRow = new Row("EscalateToMediator");
                dObject.addRow(escalationToIDRow);
                gConRow.set("ESCALATETOID",escalationToIDRow.get("ESCALATETOID"));
                Vector notifyTechniciansList = new Vector();
                notifyTechniciansList = strUtil.makeVector(selectedTechniciansList, ",");
                
                Vector notifyEmailIDsList = new Vector();
                Vector notifyEmailIDsListRemovedDuplicates = new Vector();
                notifyEmailIDsList = strUtil.makeVector(selectedEmailIDsList, ",");
                
                for(int j=0;j<notifyEmailIDsList.size();j++){
                    if(!notifyEmailIDsListRemovedDuplicates.contains(notifyEmailIDsList.get(j))){
                        notifyEmailIDsListRemovedDuplicates.add(notifyEmailIDsList.get(j));
                    }
                }

                if(notifyTechniciansList.size() >0)
                {
                    int notifyTechniciansListSize = notifyTechniciansList.size();
                    int notifyEmailIDsListSize = notifyEmailIDsListRemovedDuplicates.size();
                    for(int j=0; j<notifyTechniciansListSize; j++)
                    {
                        Row escalateToNRow = new Row("EscalateToN");
                        escalateToNRow.set("ESCALATETOID",escalationToIDRow.get("ESCALATETOID"));
                        Long userID = new Long((String)notifyTechniciansList.get(j));
                        escalateToNRow.set("USERID" ,userID );
                        dObject.addRow(escalateToNRow);
                    }
                }
                // Whitespace is stripped from the email list as on the update path; an empty
                // result leaves EMAILIDS unset on the new row.
                selectedEmailIDsList = selectedEmailIDsList.replaceAll("\\s","");
                if((selectedEmailIDsList!= null)&&selectedEmailIDsList.length()>0)
                {
                     gConRow.set("EMAILIDS",selectedEmailIDsList);
                }
            }
            
            dObject.addRow(gConRow);
            logger.log(Level.INFO,"DO for "+assetNotificationName+" : {0}",dObject );

            // The new notification row, together with any group and technician rows, is added in a
            // single call.
            ResourcesUtil.getInstance().add(dObject);
        }
    }
    
    /**
     * Sets ISENABLED for the given type, or adds a row holding only the type and that flag when
     * none exists. Recipients and day values are never touched here.
     */
    private void updateNotificationStatus(String notificationTemplateName, Boolean enableNotification) throws Exception 
	{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationTemplateName, 0,false);
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
        sql.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // A missing NotificationContent table in the result means no row matched, and the else
        // branch creates one.
        if (dObject.containsTable("NotificationContent")) 
		{
            Row row = dObject.getFirstRow("NotificationContent");
            row.set("ISENABLED", enableNotification);
            dObject.updateRow(row);
            ResourcesUtil.getInstance().update(dObject);
            
        } 
		else 
		{
            //Adding the New Notification Rule
            Row gConRow = new Row("NotificationContent");
            // The new row is added to the same DataObject returned by the empty lookup, then
            // persisted with add rather than update.
            gConRow.set("NOTIFICATIONTYPE",notificationTemplateName);
            gConRow.set("ISENABLED",enableNotification);
            dObject.addRow(gConRow);
            ResourcesUtil.getInstance().add(dObject);            
        }
        
    }
    
     /**
      * Marks each Close_Mandatory field of the Purchase_Order module as mandatory exactly when the
      * request has a parameter with that field's name. Any value counts, even an empty one. A save
      * whose request lacks these parameters therefore marks all of them not mandatory.
      */
     public void update_POClosureRules(HttpServletRequest request) throws Exception
    {
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
            sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
            Criteria crit = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), "Purchase_Order", 0);
            sql.setCriteria(crit);
            DataObject manDo = DataAccessUtil.getInstance().get(sql);
           
            Iterator iter = manDo.getRows("Close_Mandatory");
            while(iter.hasNext())
            {
                Row curRow = (Row) iter.next();
                
                String fieldName = (String) curRow.get("FIELD_NAME");
                // Only the parameter's presence is tested, so an empty value still marks the field
                // mandatory.
                if(request.getParameter(fieldName) != null)
                {
                    curRow.set("MANDATORY",Boolean.TRUE);
                }
                else
                {
                    curRow.set("MANDATORY",Boolean.FALSE);
                }
                manDo.updateRow(curRow);
            }
            
            // All changed rows are written back in one update call.
            manDo = (DataObject) ResourcesUtil.getInstance().update(manDo);
            
        } catch (DataAccessException dae)
        {
            // A database error here is logged at INFO and swallowed, so execute carries on with
            // the notification save even though the closure rules were not written.
            logger.log(Level.INFO, "Exception :", dae);
        }
    }
}
