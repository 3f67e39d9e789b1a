/*
 * Finds license agreements that are near or past expiry, mails each agreement's notify-to group an
 * HTML summary once, and marks agreements, software licenses, their downgrade licenses and
 * purchase quotes as Expired. checkForExpiredLicenses runs the agreement pass and then the license
 * pass over all active licenses. The agreement pass gets comma-joined addresses from getMailIds
 * and a filled template from getAgreementDetails, then sets ISESCALATED so later runs skip the
 * agreement. Every license status change is copied to the licenses downgraded from it by
 * updateDowngradeLicensesStatus. The public passes print and error-log failures instead of
 * throwing them.
 */
package com.adventnet.servicedesk.software.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpiryNotification
{
    private Logger logger = Logger.getLogger(LicenseExpiryNotification.class.getName());
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static LicenseExpiryNotification contractNotification = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private LicenseExpiryNotification()
    {
        logger.log(Level.INFO, " LicenseExpiryNotification instantiated ");
    }

    public static LicenseExpiryNotification getInstance()
    {

        if (contractNotification==null)
        {
            contractNotification = new LicenseExpiryNotification();
        }
        return contractNotification;
    }

    /**
     * Runs the agreement notification and status pass, then the software license pass with no id
     * list, which covers only licenses that are currently Active.
     */
    public void checkForExpiredLicenses()
    {
        notifyLicenseExpiry();
        markExpiredLicenses();
    }

    private void notifyLicenseExpiry(){
        try{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYBEFORE"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYTOID"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "CREATEDBY"));
            sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ISESCALATED"));

            // Only Active agreements are selected, with a condition on EXPIRYDATE against null, so
            // agreements already marked Expired are never read again.
            Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), null, 1);
            cri = cri.and(Column.getColumn("LicenseAgreement", "STATUSID"), new LicenseAgreementRepository().getAgreementStatusId("Active"), 0);


            sql.setCriteria(cri);

            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("LicenseAgreement")) {
                Row row = null;
                long expiryDate = 0;
                long notifyBefore = 0;
                // Taken once so every row in this run is compared against the same instant.
                long currentTime = System.currentTimeMillis();
                Long notifyToId = null;
                for(Iterator it = dObj.getRows("LicenseAgreement");it.hasNext();){
                    row =(Row) it.next();
                    // Both EXPIRYDATE and NOTIFYBEFORE are unboxed, so a null in either throws
                    // here; the outer catch logs it and the remaining rows are not processed.
                    expiryDate = (Long) row.get("EXPIRYDATE");
                    // NOTIFYBEFORE holds days and is converted to milliseconds, for example 7 days
                    // becomes 604,800,000 ms.
                    notifyBefore = (Long) row.get("NOTIFYBEFORE")* 24*60*60*1000;
                    notifyToId = (Long) row.get("NOTIFYTOID");
                    System.out.println(" expiryDate = "+expiryDate);
                    System.out.println("currentTime + notifyBefore"+(currentTime + notifyBefore ));


                    // The value logged here is the test used just below: whole days left after the
                    // notify window, truncated toward zero. Example: expiry in 10 days with a 7
                    // day window gives 3, so no mail is sent. Expiry in 7.5 days gives 0.5, which
                    // truncates to 0, so a mail is sent. Any past expiry gives a negative value
                    // and also qualifies.
                    logger.log(Level.INFO,"Notiy or not (if the value < 1 send notification) :"+(expiryDate - currentTime - notifyBefore)/(24*3600*1000));
                    // notify once the agreement is within its NOTIFYBEFORE window
                    if(((expiryDate - currentTime - notifyBefore)/(24*3600*1000))<1){
                        String mailIds;
                        // The mail is localized for the agreement's creator and falls back to
                        // en_US when the creator has no locale.
                        String localeStr = ResourcesUtil.getInstance().getUserLocale((Long)row.get("CREATEDBY"));
                        if(localeStr == null) {
                            localeStr = "en_US";
                        }
                        // The locale string must have the form language_COUNTRY. A value without
                        // an underscore fails at tmp[1] before the inner try, so the outer catch
                        // ends the whole run.
                        String []tmp = localeStr.split("_");
                        Locale locale = new Locale(tmp[0], tmp[1]);
                        SDResourceBundle bnd = new SDResourceBundle(locale);
                        try{
                            mailIds = getMailIds(notifyToId);
                            // An agreement that is already past expiry is set to Expired in the
                            // same pass that may still mail about it. Each update persists the
                            // whole data object.
                            if(expiryDate < currentTime){
                                row.set("STATUSID", new LicenseAgreementRepository().getAgreementStatusId("Expired"));
                                dObj.updateRow(row);
                                ResourcesUtil.getInstance().update(dObj);
                            }
                            Boolean isEscalated = (Boolean) row.get("ISESCALATED");
                            // Sending is skipped when no address was found, when the flag is null,
                            // or when the agreement was already escalated. Only the
                            // missing-address case is written to the error log.
                            if(mailIds == null || isEscalated == null || isEscalated){
                                if(mailIds == null){
                                    ServiceDeskUtil.getInstance().populateErrorLog("Software", bnd.getString("sdp.software.license.expiry.notification.failed")+" "+row, "");
                                }
                                continue;
                            }
                            // The subject and the HTML body both come from the creator's resource
                            // bundle, and the body is rendered from the agreement's stored
                            // details.
                            String messageID = NotificationFactory.getInstance().sendMailNotification(mailIds, bnd.getString("sdp.software.license.agreement.agreementexpirynotification"), getAgreementDetails((Long)row.get("AGREEMENTID"),bnd),null, "text/html");
                            // Records the sent mail against the creator so that its notification
                            // id can be stored on the agreement.
                            Long notificationId = NotificationFactory.getInstance().populateNotificationTable(null, (Long)row.get("CREATEDBY"),null ,bnd.getString("sdp.software.license.agreement.agreementexpirynotification"), "AGREEMENTEXPIRY" ,messageID);
                            row.set("NOTIFICATIONID",notificationId );
                            // Setting ISESCALATED makes the check above skip this agreement on
                            // every later run, so each agreement is mailed at most once.
                            row.set("ISESCALATED",true );
                            dObj.updateRow(row);
                            ResourcesUtil.getInstance().update(dObj);
                        }catch(Exception ex){
                            // A failure for one agreement is logged and the loop moves on to the
                            // next row.
                            ex.printStackTrace();
                            ServiceDeskUtil.getInstance().populateErrorLog("Software", ex.getMessage(), "");
                        }
                    }else if(expiryDate < currentTime){
                        row.set("STATUSID", new LicenseAgreementRepository().getAgreementStatusId("Expired"));
                        dObj.updateRow(row);
                        ResourcesUtil.getInstance().update(dObj);

                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // Writing to the error log can fail as well, so it has its own try.
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Software", e.getMessage(), "");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }


    }

    /**
     * Fills the licenseagreementexpiry.html template under the custom/customtemplate folder with
     * localized labels, the agreement's fields and one repeated block per license. Returns an
     * empty string when the agreement is not found.
     */
    private String getAgreementDetails(Long agreementId,SDResourceBundle bnd)
    throws Exception{
        String agreementDetails = "";
        DataObject dObj = new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId,false);
        if(dObj.containsTable("LicenseAgreement")) {
            Row agree = dObj.getFirstRow("LicenseAgreement");
            // getFirstRow is used for status and manufacturer without a containsTable check,
            // unlike the vendor below, which is optional and shown as "-" when missing.
            Row status = dObj.getFirstRow("AgreementStatus");
            Row swmfg = dObj.getFirstRow("SoftwareManufacturer");
            Row vendor = null;
            if(dObj.containsTable("SDOrganization")) {
                vendor = dObj.getFirstRow("SDOrganization");
            }
            JDynamiTe dynamiTe = new JDynamiTe();
            dynamiTe.setInput(SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customtemplate"+File.separator+"licenseagreementexpiry.html");
            dynamiTe.setVariable("TITLE",bnd.getString("sdp.software.license.agreement.agreementexpirynotification"));
            dynamiTe.setVariable("LADETAILS",bnd.getString("sdp.software.license.agreement.detail"));
            dynamiTe.setVariable("LANOLABEL",bnd.getString("sdp.software.license.agreement.number"));
            dynamiTe.setVariable("EXPLABEL",bnd.getString("sdp.software.license.agreement.expireon"));
            dynamiTe.setVariable("MFGLABEL",bnd.getString("sdp.inventory.detailWS.manufacturer"));
            dynamiTe.setVariable("EXPINLABEL",bnd.getString("sdp.software.license.agreement.expirein"));
            dynamiTe.setVariable("STATUSLABEL",bnd.getString("sdp.contract.printView.status"));
            dynamiTe.setVariable("VENDORLABEL",bnd.getString("sdp.header.newvendor"));
            dynamiTe.setVariable("LICDETAILS",bnd.getString("sdp.license.popup.licensedetails"));
            dynamiTe.setVariable("SWLABEL",bnd.getString("sdp.header.software"));
            dynamiTe.setVariable("LTYPE",bnd.getString("sdp.license.type"));
            dynamiTe.setVariable("LOPTION",bnd.getString("sdp.license.addnew.licenseoption"));
            dynamiTe.setVariable("COUNT",bnd.getString("sdp.reports.default.summary_count"));
            dynamiTe.setVariable("LKEY",bnd.getString("sdp.inventory.asset.licenselistview.licensekey"));
            dynamiTe.setVariable("COST",bnd.getString("sdp.inventory.detailAsset.Costs.title"));

            dynamiTe.setVariable("AGREEMENTNO",(String)agree.get("AGREEMENTNUMBER"));

            // The status DISPLAYNAME is used as a resource key, so the label appears in the
            // creator's language.
            dynamiTe.setVariable("STATUS", bnd.getString((String)status.get("DISPLAYNAME")));
            dynamiTe.setVariable("SWMFG", (String)swmfg.get("NAME"));
            Long expiryDate = (Long)agree.get("EXPIRYDATE");
            Long noOfDaysLeft = null;
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // Dates are formatted with the creator's own date format.
            SimpleDateFormat sd = new SimpleDateFormat(sdUtil.getDateFormatForUser((Long)agree.get("CREATEDBY")));
            if(expiryDate!=null){
                // Fractional days are floored. Example: 2.5 days left gives 2, 0.3 days gives 0
                // ("today"), and 12 hours past expiry gives -0.5, which floors to -1 and is shown
                // as 1 day ago.
                noOfDaysLeft    = new Double(Math.floor(((expiryDate.longValue() - System.currentTimeMillis())/ (1000.0 * 60 * 60 * 24))) ).longValue();
                dynamiTe.setVariable("EXPDATE", sd.format(new Date(expiryDate.longValue())));
            }
            if((noOfDaysLeft!=null) &&  (noOfDaysLeft > 0)){
                dynamiTe.setVariable("EXPIREIN", noOfDaysLeft + " " + bnd.getString("sdp.admin.auditsettings.auditclean.cleaninterval.days"));
            }else if((noOfDaysLeft!=null) &&  (noOfDaysLeft == 0)){
                dynamiTe.setVariable("EXPIREIN", bnd.getString("sdp.reports.today"));
            }else if(noOfDaysLeft!=null){
                // A negative count is negated so that the days-ago text gets a positive number.
                dynamiTe.setVariable("EXPIREIN", noOfDaysLeft*-1 + " " + bnd.getString("sdp.software.licenseagreement.expires.ndaysago"));
            }
            if(vendor != null)
                dynamiTe.setVariable("VENDOR", (String)vendor.get("NAME"));
            else
                dynamiTe.setVariable("VENDOR", "-");
            // For each license row the per-license variables are set and then parseDynElem appends
            // one ADD_LICENSE_DETAILS block, so the variables must be set before that call on
            // every pass.
            if(dObj.containsTable("SoftwareLicenses")){
                Row row = null;
                String licenseType = null;
                Long softwareId = null;
                Long componentId = null;
                Iterator it = dObj.getRows("SoftwareLicenses");
                while(it.hasNext()){
                    row = (Row) it.next();
                    // The type display name is tried as a resource key. If the lookup throws, the
                    // raw name is kept.
                    licenseType = (String)dObj.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), row.get("LICENSETYPEID"), 0)).get("DISPLAYNAME");
                    try{licenseType = bnd.getString(licenseType);}
                    catch(Exception e){e.printStackTrace();}
                    // The software name is reached through the chain license resource, then
                    // component, then software id, then SoftwareList.
                    componentId = (Long) dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), row.get("RESOURCEID"), 0)).get("COMPONENTID");
                    softwareId = (Long) dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, 0)).get("SOFTWAREID");

                    dynamiTe.setVariable("SOFTWARENAME", (String)dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0)).get("SOFTWARENAME") );
                    dynamiTe.setVariable("LICENSETYPE", licenseType);
                    dynamiTe.setVariable("LICENSEOPTION", (String)dObj.getRow("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), row.get("LICENSEOPTIONID"), 0)).get("OPTIONNAME"));
                    // A null installation count is shown with the unlimited label.
                    dynamiTe.setVariable("INSCOUNT",     (row.get("INSTALLATIONSCOUNT")==null)?bnd.getString("sdp.asset.software.listview.unlimited"):(row.get("INSTALLATIONSCOUNT")).toString()  );
                    dynamiTe.setVariable("LICENSEKEY", (row.get("LICENSEKEY")==null)?"-":(String)row.get("LICENSEKEY"));
                    // A license with no ResourceCost row is shown with a cost of 0.0.
                    Row costrow     = dObj.getRow("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), row.get("RESOURCEID"), 0));
                    if(costrow != null){
                        dynamiTe.setVariable("LICCOST",costrow.get("COST").toString()  );
                    }else{
                        dynamiTe.setVariable("LICCOST", "0.0" );
                    }
                    dynamiTe.parseDynElem("ADD_LICENSE_DETAILS");
                }
            }
            // The whole template is parsed only after every repeated block has been added.
            dynamiTe.parse();
            agreementDetails = dynamiTe.toString();
        }

        return agreementDetails;
    }
    /**
     * Joins EscalateToN to the user contact info tables, filters on the given ESCALATETOID and
     * joins the email ids with commas, for example two contacts a and b give "a,b". Returns null
     * when no contact row is found, which the caller treats as having nowhere to send.
     */
    private String getMailIds(Long notifyToId) throws Exception{
        String mailId = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EscalateToN"));
        String [] userId = {"USERID"};
        String [] user_Id = {"USER_ID"};
        Join join1 = new Join("EscalateToN", "AaaUserContactInfo", userId, user_Id, 1);
        sql.addJoin(join1);
        String [] contId  = {"CONTACTINFO_ID"};
        Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", contId, contId, 1);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        Criteria cri = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), notifyToId, 0);
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("AaaContactInfo")) {
            Row row = null;
            for(Iterator it = dObj.getRows("AaaContactInfo");it.hasNext();){
                row = (Row) it.next();
                if(mailId != null){
                    mailId = mailId + "," + row.get("EMAILID");
                }else{
                    mailId = (String)row.get("EMAILID");
                }
            }
        }
        return mailId;
    }

    /**
     * Passing null selects every Active license instead of a given id list. The list method
     * catches its own exceptions.
     */
    public void markExpiredLicenses(){
        try{
            markExpiredLicenses(null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Selects quotes through the query generator, comparing status_id with 1 and comparing
     * validity against null and 0. Every PurchaseQuotes row whose QUOTEVALIDITY is before now gets
     * the Expired quote status.
     */
    public void markExpiredQuotes(){
        try{
            QueryGenerator query = new QueryGenerator("quotes");
            query.addFields(new String[]{"validity","status_id"});
            Compare compareObj = new Compare("status_id",Long.valueOf(1),0);
            compareObj = compareObj.and("validity",(null),1);
            compareObj = compareObj.and("validity",Long.valueOf(0),5);
            query.addCriteria(compareObj);
            DataObject dObj = (new DOManager()).getDataObject(query);
            if(dObj.containsTable("PurchaseQuotes")) {
                Row rowObj = null;
                Long expiryDate = null;
                // The Expired status id is looked up once, before the loop.
                Long expiredStateId = new PurchaseRepository().getQuoteStatusID("Expired");
                Iterator it = dObj.getRows("PurchaseQuotes");
                while(it.hasNext()){
                    rowObj=(Row) it.next();
                    expiryDate =(Long) rowObj.get("QUOTEVALIDITY");
                    // Each row reads the clock again, unlike the license passes, which take one
                    // time for the whole run.
                    if(expiryDate < System.currentTimeMillis()){
                        rowObj.set("STATUSID",expiredStateId);
                        dObj.updateRow(rowObj);
                    }
                }
               // All changed quote rows are persisted in one update after the loop.
               ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
            }
        } catch(Exception e){
            e.printStackTrace();
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Purchase", e.getMessage(), "");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
        
    }

    /**
     * Has two modes. With null, only Active licenses are read and those past expiry become
     * Expired. With a list, the given resource ids are read whatever their status, and each one is
     * set to Expired or back to Active by its date. Either status is copied to the downgrade
     * licenses.
     */
    public void markExpiredLicenses(List licenseIds){
        try{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
            String [] resourceId = {"RESOURCEID"};
            Join resources = new Join("SoftwareLicenses", "Resources", resourceId, resourceId, 1);
            sql.addJoin(resources);
            sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("Resources", "EXPIRYDATE"));
            // Licenses are joined to Resources because the expiry date is stored on the resource
            // row.
            Criteria cri = new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), null, 1);
            if(licenseIds == null){
                cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Active"), 0);
            }
            if(licenseIds != null){
                // The id list is passed as an array for a set match on RESOURCEID.
                cri = cri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseIds.toArray(), 8);
            }
            sql.setCriteria(cri);

            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("SoftwareLicenses")) {
                Row row = null;
                long expiryDate = 0;
                long currentTime = System.currentTimeMillis();
                for(Iterator it = dObj.getRows("SoftwareLicenses");it.hasNext();){
                    row = (Row) it.next();
                    // The expiry date comes from the joined Resources row with the same
                    // RESOURCEID. A null date throws on unboxing, and the catch below logs it and
                    // ends the pass.
                    expiryDate = (Long) dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Long) row.get("RESOURCEID"), 0)).get("EXPIRYDATE");
                    if(expiryDate < currentTime){
                        Long statusId = CommonAssetUtil.getInstance().getLicenseStatusId("Expired");
                        row.set("STATUSID", statusId);
                        dObj.updateRow(row);
						// The downgrade licenses are persisted right away by their own update,
						// before this object's rows are saved at the end of the loop.
						updateDowngradeLicensesStatus((Long)row.get("RESOURCEID"), statusId);
                    }else if(licenseIds!=null){
                        Long statusId = CommonAssetUtil.getInstance().getLicenseStatusId("Active");
                        row.set("STATUSID", statusId);
                        dObj.updateRow(row);
						updateDowngradeLicensesStatus((Long)row.get("RESOURCEID"), statusId);
                    }
                }
                // A single update saves every changed license row.
                ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
            }
        }catch(Exception e){
            e.printStackTrace();
            try{
                ServiceDeskUtil.getInstance().populateErrorLog("Software", e.getMessage(), "");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
	/**
	 * Finds the licenses recorded in DowngradeLicenses under the given base license, joined on
	 * DOWNGRADEDLICENSEID, and gives each of them the same status. It looks only at direct
	 * downgrades of that base license.
	 */
	private void updateDowngradeLicensesStatus(Long licenseId,Long statusId) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		String [] downgradedId = {"DOWNGRADEDLICENSEID"};
        String [] baseLicenseId = {"RESOURCEID"};
        Join softwareLicense = new Join("DowngradeLicenses", "SoftwareLicenses", downgradedId, baseLicenseId, 1);
        query.addJoin(softwareLicense);
		query.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		query.addSelectColumn(Column.getColumn("SoftwareLicenses", "STATUSID"));
		query.setCriteria(new Criteria(Column.getColumn("DowngradeLicenses","BASELICENSEID"),licenseId,0));
		DataObject downgradeDO = DataAccessUtil.getInstance().get(query);
		if(downgradeDO.containsTable("SoftwareLicenses")){
			 Row row;
            for(Iterator it = downgradeDO.getRows("SoftwareLicenses");it.hasNext();)
			{
                row = (Row) it.next();
				row.set("STATUSID", statusId);
				downgradeDO.updateRow(row);
			}
			// Saved only when at least one downgrade license exists. Errors go to the caller's
			// catch.
			ResourcesUtil.getInstance().getPersistenceLite().update(downgradeDO);
		}		
	}
}
