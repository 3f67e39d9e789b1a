/*
 * Mail-processing helper for the incoming-mail pipeline. One shared instance, built at class load,
 * decides how a fetched mail maps to users, queues, modules and earlier notifications. It also
 * cleans the mail's content and attachments, and sends the system notices that go with rejected
 * mails, stripped attachments and fetch errors. Callers pass in an IncomingMail, and many methods
 * write their findings back onto it (notification data, approval flags, rewritten HTML, attachment
 * ids, stripped-item maps) for later steps to read. Order matters: attachments and inline images
 * are uploaded before the stripped-item notice, because that notice reports what the uploads
 * dropped.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mail.bean.CustomMail;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ApprovalPrediction;
import com.calvodex.servicedesk.sdpai.utils.ParserBean;
import com.calvodex.servicedesk.sdpai.utils.ZiaBaseHandler;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import jakarta.mail.Address;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Singleton: the private constructor runs once, through the static mailAPI field, and every caller
 * shares that instance via getInstance. The instance itself holds only the configured
 * attachment-name character set. The other state is static: the scan lists, the MIME session and
 * the cache repository.
 */
public class MailAPI
{
    
    private static final String DESCRIPTION = "description";
    private static final String ENABLED = "Enabled";
    private static final String MESSAGE = "message";
    private static final String APPROVAL_WITH_MODULE_AS_KEY = "Approval";
    private static final String APPROVAL = "approval";
    private static final String CM_PREFIX = "cm_";
    private static final String CHANGE = "Change";
    private static final String RELEASE = "Release";
    /**
     * Treated as a set of single characters, not as a pattern.
     * replaceSpecialCharactersForMailAttachments quotes it inside a character class, so each
     * listed character becomes an underscore. A non-null regexFromDBForSplCharAttachment replaces
     * this set.
     */
    private static final String SPECIAL_CHARACTERS_IN_FILE_NAME = "%`~\"&*=/<>\\|?:";
    private static final String EMAIL_PROCESSING_GLOBAL_CONFIG_CATEGORY = "EMAIL_PROCESSING";
    private static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    private static final String NOTIFY_NEW_USER_ON_MAIL_REJECTION = "NOTIFY_NEW_USER_ON_MAIL_REJECTION";
    
    /**
     * Filled by the constructor from the ATTACHMENT_SCAN_PROPERTIES JSON. These lists must stay
     * declared above mailAPI, because static fields initialise in textual order. The constructor
     * that mailAPI triggers adds to these lists, and they would still be null if they were
     * declared later.
     */
    private static final ArrayList<String> ATTACHMENT_SCAN_NAME_PROPERTIES = new ArrayList<String>();
    private static final ArrayList<String> ATTACHMENT_SCAN_EXTENSION_PROPERTIES = new ArrayList<String>();
    
    /**
     * Created during class initialisation, so the constructor's config reads run the first time
     * the class is used. An exception thrown from the constructor therefore surfaces as a class
     * initialisation error.
     */
    private static MailAPI mailAPI = new MailAPI();
    private static Logger logger = Logger.getLogger(MailAPI.class.getName());
    
    /**
     * Initialised after mailAPI, so it is built from system properties that already carry whatever
     * the constructor added for EWS. getMimeMessageFromMimeContent parses raw MIME text with it.
     */
    public static final Session DEFAULT_SESSION = Session.getInstance(System.getProperties());

    /**
     * Cache used by getNotificationTablesList to keep the module-to-notification-table map between
     * calls.
     */
    private static SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
    
    /**
     * Optional replacement for SPECIAL_CHARACTERS_IN_FILE_NAME, read once at construction. While
     * it is null, the built-in character set applies.
     */
    private String regexFromDBForSplCharAttachment;
    
    /**
     * Adds the EWS mail properties to the JVM-wide system properties, so they affect every later
     * reader of System.getProperties, not just this class. A failure there is logged and
     * construction continues. The scan configuration is a JSON object whose name and extension
     * entries are comma-separated lists. They are split exactly as written, with no trimming, and
     * isAttachmentUnderScan compares against them verbatim.
     */
    private MailAPI() {
        Properties props = System.getProperties();
        try {
            MailUtilities.getInstance().checkAndAddMailProperties("ews", props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting EWS mail properties.  Hence not setting any mail properties.", e);
        }
        this.regexFromDBForSplCharAttachment = MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "ATTACH_NAME_PATTERN");

        JSONObject attachmentScanVerificationProperties = new JSONObject(MailUtilities.getInstance().getApplicationSpecificMailConfigValue(EMAIL_PROCESSING_GLOBAL_CONFIG_CATEGORY, "ATTACHMENT_SCAN_PROPERTIES"));
        ATTACHMENT_SCAN_NAME_PROPERTIES.addAll(Arrays.asList(attachmentScanVerificationProperties.getString("name").split(",")));
        ATTACHMENT_SCAN_EXTENSION_PROPERTIES.addAll(Arrays.asList(attachmentScanVerificationProperties.getString("extension").split(",")));
    }
    
    public static MailAPI getInstance()
    {
        return mailAPI;
    }
    
    /**
     * Copies each element of a JSON array text into a raw Vector, keeping order. Nested arrays and
     * objects are added as JSON values, not converted. If the text cannot be parsed, the failure
     * is logged at INFO and the Vector holds whatever was added before the failure, usually
     * nothing.
     */
    public Vector jsonToVector(String jsonText){
        Vector vec = new Vector();
        try {
            JSONArray arr = new JSONArray(jsonText);
            for(int i = 0; i < arr.length(); i++) {
                 vec.add(arr.get(i));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while converting JSONObject to vector::", e.getMessage());
        }
        
        return vec;
    }
    
    /**
     * Finds which module tag appears earliest in a subject. Each ModuleDelimiter row picked by the
     * MODULE criterion against BaseDelimiter supplies a module and its delimiter. The base
     * delimiter is prefixed to that delimiter, and the position where the result first occurs in
     * the subject is recorded. Returns null when no tag occurs at all.
     */
    public String getModuleFromTitle(String subject) throws Exception{
        HashMap moduleMap = new HashMap();
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        String module = null;
        DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria)null);
        Criteria baseCri = new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), "BaseDelimiter", 1 );
        Iterator itr = delimiterDO.getRows("ModuleDelimiter",baseCri);
        while(itr.hasNext()){
            Row delimiterRow = (Row)itr.next();
            String mod = (String)delimiterRow.get("MODULE");
            String delimiter = (String)delimiterRow.get("DELIMITER");
            delimiter = baseDelimiter + delimiter;
            // The contains test and the indexOf guard check the same thing. Only the first
            // occurrence of a tag is recorded, so a repeat later in the subject is ignored.
            if(subject.contains(delimiter)){
                int moduleIndex = 0;
                if(subject.indexOf(delimiter)!=-1){
                    moduleIndex = subject.indexOf(delimiter);
                    moduleMap.put(moduleIndex, mod);
                }
            }
        }
        // The TreeMap orders the positions ascending, so tags found at positions 12 and 3 yield
        // the module at 3. If two tags start at the same position, the row read later has already
        // replaced the earlier one in moduleMap.
        Map sortedMap = new TreeMap(moduleMap);
        Set entries = sortedMap.entrySet();
        Iterator entryIterator = entries.iterator();
        if(entryIterator.hasNext()){
            Map.Entry firstEntry = (Map.Entry) entryIterator.next();
            module = firstEntry.getValue().toString();
            return module;
        }
        return module;
    }

    /**
     * Resolves which queues the mail was addressed to. The To, Cc and Bcc strings are each split
     * on commas and matched against Queue_Email.EMAIL with the case flag false. The three criteria
     * are ORed, then ANDed with the join to QueueDefinition rows whose ISDELETED is false.
     * Grouping by QUEUEID returns one row per queue, so a queue reached through several addresses
     * appears once. None of the three arguments may be null, since split is called on each.
     */
    public ArrayList<Long> getQueueIdsForEmail(String toAddress, String ccAddress, String bccAddress) throws Exception{
        ArrayList<Long> vect = new ArrayList();
        String[] string_to=toAddress.split(",");
        String[] string_cc=ccAddress.split(",");
        String[] string_bcc=bccAddress.split(",");
        Criteria crit1=new Criteria(new Column("Queue_Email","EMAIL"),string_to,8,false);
        Criteria crit2=new Criteria(new Column("Queue_Email","EMAIL"),string_cc,8,false);
        Criteria crit3=new Criteria(new Column("Queue_Email","EMAIL"),string_bcc,8,false);
        Criteria criteria = crit3.or(crit2.or(crit1));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Queue_Email"));
        // Every selected column is aggregated with maximum(), but its plain name and alias are set
        // back. This lets the grouped rows still be read by QUEUEEMAILID, QUEUEID and EMAIL.
        Column col1=new Column("Queue_Email","QUEUEEMAILID").maximum();
        col1.setColumnName("QUEUEEMAILID");
        col1.setColumnAlias("QUEUEEMAILID");
        col1.setTableAlias("Queue_Email");
        Column col2=new Column("Queue_Email","QUEUEID").maximum();
        col2.setColumnName("QUEUEID");
        col2.setColumnAlias("QUEUEID");
        col2.setTableAlias("Queue_Email");
        Column col3=new Column("Queue_Email","EMAIL").maximum();
        col3.setColumnName("EMAIL");
        col3.setColumnAlias("EMAIL");
        col3.setTableAlias("Queue_Email");
        sql.addSelectColumn(col1);
        sql.addSelectColumn(col2);
        sql.addSelectColumn(col3);
        sql.addGroupByColumn(new Column("Queue_Email","QUEUEID"));
        Join join = new Join("Queue_Email","QueueDefinition", new String[] {"QUEUEID"},new String[] {"QUEUEID"}, 1);
        sql.addJoin(join);
        criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE,0));
        sql.setCriteria(criteria);
        logger.log(Level.FINE, "Select Query is : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject queue_do = DataAccessUtil.getInstance().get(sql);
        // A null result, or one without Queue_Email rows, gives an empty list rather than null.
        if(queue_do!=null && queue_do.containsTable("Queue_Email")){
            Iterator iter = queue_do.getRows("Queue_Email");
            while(iter.hasNext()){
                Row row = (Row)iter.next();
                vect.add((Long) row.get("QUEUEID"));
            }
        }
        logger.log(Level.INFO, "Queue vector to be returned is {0}", vect);
        return vect;
    }
    
    /**
     * Reports whether the sender's address already belongs to some user. It first looks for a
     * contact record with that EMAILID linked to a user. Failing that, it looks for a login whose
     * NAME is the address, then reads that login's USER_ID. Returns false only when no such login
     * exists or the login has no user. A query failure returns true.
     */
    public boolean checkContactDetailsForHandleRequesterAdditionInConsole(String fromAddress)
    {
        Long	userID  = null;
        Long    contactId = null;
        Long    loginId = null;
        //check AaaUserContactInfo table for emails
        SelectQuery contactInfoQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        
        Join join = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},2);	
        contactInfoQuery.addJoin(join);
        
        Column contactInfoIdColumn = Column.getColumn("AaaContactInfo","CONTACTINFO_ID");
        contactInfoQuery.addSelectColumn(contactInfoIdColumn);
        
        Column userContactIdColumn = Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID");		
        contactInfoQuery.addSelectColumn(userContactIdColumn);
        
        Column userIdColumn = Column.getColumn("AaaUserContactInfo","USER_ID");		
        contactInfoQuery.addSelectColumn(userIdColumn);	
        
        Column emailColumn = Column.getColumn("AaaContactInfo","EMAILID");		
        Criteria emailCriteria = new Criteria(emailColumn, (Object)fromAddress, 2, false);		
        
        contactInfoQuery.setCriteria(emailCriteria);
        
        logger.log(Level.INFO, "Select Query in handleRequesterAdditionInConsole for identifying contactinfo---> {0}", contactInfoQuery);
        try	{
            DataObject  contactInfoDO = DataAccessUtil.getInstance().get(contactInfoQuery);
            Row  contactInfoRow, userContactRow;
            // Only the first row of each table is read; several contacts sharing the address still
            // give true.
            contactInfoRow =  contactInfoDO.getRow("AaaContactInfo");	
            userContactRow = contactInfoDO.getRow("AaaUserContactInfo");
            if( userContactRow != null )
            {
                userID = (Long)userContactRow.get("USER_ID");
                contactId = (Long)contactInfoRow.get("CONTACTINFO_ID"); 
                logger.log(Level.INFO, "Returning from the Requester Addition In Console since the mailid  already exists "
                + "as EMAIL_ID for another user: {0}", userID);
                return true;
            }
            logger.log(Level.INFO, "FFF Getting the contactId in handleRequesterAdditionInConsole through login name..");

            Column col1 = Column.getColumn("AaaLogin", "NAME");
            Criteria crit1 = new Criteria(col1, fromAddress, 2, false);
            // Second lookup: the address is compared with AaaLogin.NAME using the case flag false,
            // and LOGIN_ID is read from the match.
            loginId = (Long)DBUtilities.getInstance().getResultObject("AaaLogin",crit1, "LOGIN_ID");
            if(loginId == null)	
            {
                return false;
            }
            crit1 = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,0 );
            userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",crit1, "USER_ID");
            if( userID == null )
                return false;
            logger.log(Level.INFO, "Returning from the Requester Addition In Console since the mailid "
                    + " already exists as LOGIN_ID for another user : {0}", userID);
        }
        catch( Exception ex )
        {
            logger.log(Level.SEVERE, "FFF Error in getting contactId of requester",ex);
            return true;
        }
        return true;
    }
    
    /**
     * Looks up the user for an address, first through getUserIdForMail and then by login name. A
     * match for which MDHUsers.isPortalUser returns false is discarded. The method therefore
     * returns null both for unknown addresses and for users that fail that check.
     */
    public Long getExistingUserId(String fromAddress) throws Exception{
        Long    userID = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
        if(userID == null) {
            Column col1 = Column.getColumn("AaaLogin", "NAME");
            Criteria crit1 = new Criteria(col1, fromAddress, 2, false);
            userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",crit1, "USER_ID");
        }
        if(userID != null && !MDHUsers.getInstance().isPortalUser(userID)) {
            userID = null;
        };
        return userID;
    }
    
    /**
     * Creates a requester from a mail sender and returns the new user id. The display name comes
     * from getSendersName. A login name and a generated password are added only when dynamic user
     * login is enabled. In MSP or SCP setups, an account id attaches the user to a department,
     * sub-account or account. The unapproved-requester setting may then mark the user UNAPPROVED
     * and drop the login fields again. The JSON goes to importNewUserInSchedule with dataFrom set
     * to MailAPI.
     */
    public Long addNewUserFromMail(String fromAddress, String sendersName, Long accountID) throws Exception {
        logger.log(Level.INFO,"FFF Getting the contactId through login name..");
        Long        userID = null;
        sendersName = getSendersName(fromAddress, sendersName);
        boolean addLogin = true;

        if(!ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled()) {
            addLogin = false;
        }
        
        JSONObject userInputData = new JSONObject();
        userInputData.put("name", sendersName);
        userInputData.put("email_id", fromAddress);
        String userPwd = null;
        if(addLogin) {
            userInputData.put("login_name", fromAddress);
            userPwd = ServiceDeskUtil.getInstance().getUserPassword();
            userInputData.put("password", userPwd);
        }
        
        if(ServiceDeskUtil.isMSPOrSCP()) {
            if (accountID!= null) {
                // With an MSP license, the account is expressed through a department: the
                // account's default site, then that site's unassigned department. Without that
                // license, the account id is sent as subaccount or as account, depending on
                // isSubAccount.
                if (ServiceDeskUtil.isMSPLicense()) {
                    Long siteID = MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountID);
                    logger.log(Level.INFO,"addUserThroEmail:accountID : {0}, siteID : {1} ", new Object[]{accountID, siteID});
                    Long departmentId = MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(siteID);
                    logger.log(Level.INFO,"addUserThroEmail:department : {0}", departmentId);
                    JSONObject departmentJSON = new JSONObject();
                    departmentJSON.put("id",departmentId);
                    userInputData.put("department",departmentJSON);
                }
                else if (MSPFactory.getAccountUtil().isSubAccount(accountID)) {
                    JSONObject subAccountJSON = new JSONObject();
                    subAccountJSON.put("id",accountID);
                    userInputData.put("subaccount",subAccountJSON);
                }
                else {
                    JSONObject accountJSON = new JSONObject();
                    accountJSON.put("id",accountID);
                    userInputData.put("account",accountJSON);
                }
            }
            if(ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
                String requesterApprovalStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");
                if (requesterApprovalStr!=null) {
                    Long requesterApproval = Long.valueOf(requesterApprovalStr);
                    // Setting 1 marks every new mail user UNAPPROVED, and setting 2 does so only
                    // when no account was resolved; 0 and other values leave the user approved. An
                    // unapproved user gets no login, so the login fields added above are removed.
                    // For example, with setting 2 and accountID null, the user is stored
                    // UNAPPROVED without login_name or password.
                    if(requesterApproval != 0 && (requesterApproval==1||(requesterApproval==2 && accountID==null)))	{
                        userInputData.put("org_user_status","UNAPPROVED");
                        userInputData.remove("login_name");
                        userInputData.remove("password");
                    }
                }
            }
        }
        userInputData.put("dataFrom", "MailAPI");
        userID = (Long) UserAPIUtil.getInstance().importNewUserInSchedule(userInputData);
        // The account auto-association notice is sent only when all of these hold: an MSP or SCP
        // setup, a created user, a known account, and the AutoAssignNotification flag on. In
        // addition, the user must not have just been marked UNAPPROVED, unless unapproved
        // requesters are disabled.
        if(ServiceDeskUtil.isMSPOrSCP() && userID != null && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoAssignNotification", ENABLED) && accountID != null && (!ServiceDeskUtil.isUnapprovedRequesterEnabled() || !"UNAPPROVED".equals(userInputData.optString("org_user_status")))) {
            NotificationStringParser.getInstance().notifyRequesterAccountAutoAssociation(userInputData);
        }
        logger.log(Level.INFO,"FFF userID : {0}", userID);
        return userID;
    }
    
    /**
     * Adds the sender as a new user and returns the id, or null when creation produced none. In
     * MSP or SCP setups an account is resolved first and passed along; otherwise no account is
     * given.
     */
    public Long getAddedUserID(String fromAddress,String toAddress,String sendersName) throws Exception 
    {
        Long userID = null;
        boolean contactAvailable = false;
        if( ServiceDeskUtil.isIT360 )
        {			
            contactAvailable = checkContactDetailsForHandleRequesterAdditionInConsole( fromAddress ) ;
            logger.log(Level.INFO," ::::::contactAvailable ::::::: {0}",contactAvailable);
        }		
        if(ServiceDeskUtil.isMSPOrSCP()) {
            Long accountID = null;
            String requestAccountReason = null;
            // Account lookup falls through three sources in order: the support address in To (MSP
            // license only), the sender's configured domain, then a queue mail address in To.
            // requestAccountReason names the source of the latest attempt, so once an account is
            // found it names the source that found it. For example, a miss on To followed by a hit
            // on the domain leaves FROMADDRESS.
            if (ServiceDeskUtil.isMSPLicense()) {
                accountID = MSPFactory.getMSPDeskUtil().getAccountIdForEmailAddresses(toAddress);
                logger.log(Level.INFO,"accountID obtained using support e-mail address is {0}", accountID);
                requestAccountReason = "TOADDRESS";
            }
            if (accountID==null) {
                accountID = MSPFactory.getMSPDeskUtil().getAccountIdForRequester(fromAddress);
                logger.log(Level.INFO,"accountID obtained using configured domain is {0}", accountID);
                requestAccountReason = "FROMADDRESS";
            }
            if (accountID==null) {
                accountID = MSPFactory.getMSPDeskUtil().getAccountIdFromQueueMail(toAddress);
                logger.log(Level.INFO,"accountID obtained using Queue mail is {0}", accountID);
                requestAccountReason = "QUEUE_MAIL";
            }
            userID = addNewUserFromMail(fromAddress, sendersName, accountID);
            // The reason is stored only with an MSP license and a resolved account.
            if(ServiceDeskUtil.isMSPLicense() && accountID!=null) {
                JSONObject requestAccountReason_obj = new JSONObject();
                requestAccountReason_obj.put("request_account_reason", requestAccountReason);
                RequestMailUtil.getInstance().setRequestAccountReason(requestAccountReason_obj);
            }
        }
        else {
            userID = addNewUserFromMail(fromAddress,sendersName, null);
        }
        return userID;
    }    
    
    /**
     * Reads Accept_Email_From_New_User under EmailParsing from the cached global config, matching
     * category and parameter with the case flag false. Returns false only when the row exists and
     * its value is not 'true' in any letter case. A missing row counts as allowed.
     */
    public boolean processEmailFromNewUser() throws Exception 
    {
        // CHECK THE BOOLEAN VALUE OF THE KEY IN THE GLOBALCONFIG TABLE
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EmailParsing",2,false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Accept_Email_From_New_User",2,false);
        c1 = c1.and(c2);
        Row row = dobj.getRow("GlobalConfig", c1);
        if(row != null && !("true").equalsIgnoreCase((String)row.get("PARAMVALUE"))){
            return false;
        }
        return true;
    }
    
    public String getSendersName(String  fromAddress,String sendersName){
        if( sendersName == null )
        {
            sendersName = fromAddress;
        }
        else if(sendersName!=null && sendersName.equalsIgnoreCase("Not Provided")) {
            int index = fromAddress.indexOf("@");
            if(index != -1) {
                sendersName = fromAddress.substring(0, index);
            }
        }
        return sendersName;
    }
    
    
    /**
     * Returns true only when the EMAIL_PARSER/IS_ENABLED row exists and its value passes
     * Boolean.valueOf. That accepts 'true' in any case and nothing else, so missing, blank or
     * other values give false.
     */
    public boolean emailParserEnabled() throws Exception
    {
        boolean parserEnabled = false;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMAIL_PARSER",2,false);
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IS_ENABLED",2,false);
        crit = crit.and(crit1);
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row row = dobj.getRow("GlobalConfig", crit );
        if(row != null)
        {
            String parse = (String)row.get("PARAMVALUE");
            if( (parse != null) && !("".equals(parse.trim())) )
            {
                Boolean bool = Boolean.valueOf(parse);
                parserEnabled = bool.booleanValue();
            }
        }
        return parserEnabled;
    }
    /**
     * Returns the configured EMAIL_PARSER_SUBJECT_ID marker, or null when no row exists.
     */
    public String getSubjectString() throws Exception
    {
        String subjectString = null;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMAIL_PARSER",2,false);
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMAIL_PARSER_SUBJECT_ID",2,false);
        crit = crit.and(crit1);
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row row = dobj.getRow("GlobalConfig", crit );
        if(row != null)
        {
            subjectString = (String)row.get("PARAMVALUE");
        }
        return subjectString;
    }
    /**
     * Case-insensitive substring test of the configured marker against the subject. If either side
     * is null or blank after trimming, the result is false, so an unset marker never matches.
     */
    public boolean isSubjectContainsString(String subject) throws Exception
    {
        boolean contains = false;
        String subjectString = getSubjectString();
        if(subject != null && !"".equals(subject.trim()) && subjectString != null && !"".equals(subjectString.trim()))
        {
            subject = subject.toLowerCase();
            subjectString = subjectString.toLowerCase();
            int index = subject.indexOf(subjectString);
            if( index > -1 )
            {
                contains = true;
            }
        }
        logger.log(Level.INFO,"Subject contains parse string : {0}",contains);
        return contains;
    }
    /**
     * Parses field = value pairs that the sender wrapped in the configured delimiter D, in the
     * form D field = value D. For each D it finds the next '='. If another D comes before that
     * '=', the current D is skipped and scanning resumes from the later one. The field is the
     * trimmed text between D and '=', and the value is the trimmed text from '=' up to the next D.
     * Known field names map to fixed lowercase keys; unknown names are stored as written.
     */
    public Properties getMailProperties(String contentStr) throws Exception
    {
        Properties prop = new Properties();	
        contentStr = contentStr.trim();
        int contentsLength = contentStr.length();
        String parseId = getParseString();
        String equal = "=";
        int parseIdLen = parseId.length();
        // Example with D = @@ and the content '@@PRIORITY=High@@': index is 0, the '=' is at 10
        // and the next D at 15, which is not before 10. So the field is text 2 to 9, 'PRIORITY',
        // and the value is text 11 to 14, 'High', stored under 'priority'. The next search starts
        // at 17, past the closing D, so a closing D is never reused as an opening one.
        int index = contentStr.indexOf(parseId);
        int equalIndex = -1;	
        while( index != -1 )
        {
            equalIndex = contentStr.indexOf(equal,(index + parseIdLen));
            if(equalIndex == -1)
            {
                break;
            }
            int nextParseIndex = contentStr.indexOf(parseId,(index + parseIdLen));
            // When no later D exists, nextParseIndex is -1, which is below equalIndex. index then
            // becomes -1 and the loop ends. Such a pair would have no closing D in any case.
            if( nextParseIndex < equalIndex )
            {
                index = nextParseIndex;
                continue;
            }
            int endIndex = -1;
            if( equalIndex >= ( index + parseIdLen ))
            {
                String field = contentStr.substring(index + parseIdLen,equalIndex);
                if(field != null)
                {
                    field = field.trim();
                }
                if(!(field.equals("")))
                {
                    endIndex = contentStr.indexOf(parseId,equalIndex);
                    if(endIndex == -1)
                    {
                        // No D follows the '=': parsing stops and the pairs read so far are
                        // returned.
                        break;
                    }
                    String value = contentStr.substring(equalIndex + 1,endIndex );
                    if(value != null)
                    {
                        value = value.trim();
                    }
                    
                    if(!(value.equals("")))
                    {
                        // Every non-empty value passes through getUnHTMLTrimmedString with a limit
                        // of 3500 before it is stored.
                        value = StringUtil.getInstance().getUnHTMLTrimmedString(value,3500);
                        // REQUESTID is parsed as a number, passed through checkParentRequest, and
                        // the result is stored under workOrderID. A non-numeric id or a lookup
                        // failure is logged and leaves workOrderID unset.
                        if(field.equalsIgnoreCase("REQUESTID"))
                        {
                            try
                            {
                                Long woId = new Long(value);
                                woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
                                if(woId != null)
                                {
                                    prop.put("workOrderID", woId.toString() );
                                }
                            }catch( Exception e ){
                                logger.log(Level.SEVERE,"Exception while trying to get parent id for the request id",e);
                            }
                        }else if(field.equalsIgnoreCase("OPERATION")){
                            prop.put("operation",value);
                        }else if(field.equalsIgnoreCase("CATEGORY")){
                            prop.put("category",value);
                        }else if(field.equalsIgnoreCase("SUBCATEGORY")){
                            prop.put("subcategory",value);
                        }else if(field.equalsIgnoreCase("ITEM")){
                            prop.put("item",value);
                        }else if(field.equalsIgnoreCase("STATUS")){
                            prop.put("status",value);
                        }else if(field.equalsIgnoreCase("LEVEL")){
                            prop.put("level",value);
                        }else if(field.equalsIgnoreCase("MODE")){
                            prop.put("mode",value);
                        }else if(field.equalsIgnoreCase("PRIORITY")){
                            prop.put("priority",value);
                        }else if(field.equalsIgnoreCase("URGENCY")){
                            prop.put("urgency",value);
                        }else if(field.equalsIgnoreCase("IMPACT")){
                            prop.put("impact",value);
                        }else if(field.equalsIgnoreCase("IMPACTDETAILS")){
                            prop.put("impactDetails",value);
                        }else if(field.equalsIgnoreCase("GROUP")){
                            prop.put("group",value);
                        }else if(field.equalsIgnoreCase("TECHNICIAN")){
                            prop.put("technician",value);
                        }else if(field.equalsIgnoreCase("TECHNICIANEMAIL")){
                            prop.put("technicianemail",value);
                        }else if(field.equalsIgnoreCase("REQUESTER")){
                            prop.put("requester",value);
                        }else if(field.equalsIgnoreCase("REQUESTEREMAIL")){
                            prop.put("requesteremail",value);
                        }else if(field.equalsIgnoreCase("REQUESTTEMPLATE")){
                            prop.put("reqtemplate",value);
                        }else if(field.equalsIgnoreCase("REQUESTTYPE")){
                            prop.put("requesttype",value);
                        }else if(field.equalsIgnoreCase("SITE")){
                            prop.put("site", value);
                        }else if(field.equalsIgnoreCase("ASSET")){
                            prop.put("asset",value);
                        }else if(field.equalsIgnoreCase("RESOLUTION")){
                            // Only &lt; and &gt; are turned back into angle brackets in the
                            // resolution text.
                            String resolution = value;
                            resolution = resolution.replaceAll("&lt;","<");
                            resolution = resolution.replaceAll("&gt;",">");
                            prop.put("resolution",resolution);
                        }else if(field.equalsIgnoreCase("MEMO")){
                            prop.put("memo",value);
                        }else if(field.equalsIgnoreCase("CLOSECOMMENT")){
                            prop.put("closecomment",value);
                        }else if(field.equalsIgnoreCase("closeAccepted")){
                            prop.put("closeaccepted",value);
                        }else if(field.equalsIgnoreCase("FCR")){
                            prop.put("fcr",value);
                        }else if (ServiceDeskUtil.isSCPLicense() && "contact".equalsIgnoreCase(field)) { //No I18N
                            prop.put("requester", value);
                        }else if (ServiceDeskUtil.isSCPLicense() && "contactemail".equalsIgnoreCase(field)) { //No I18N
                            prop.put("requesteremail", value);
                        }else if(field.equalsIgnoreCase("interestedParty")){
                            // interestedParty values may hold HTML links, so only the mailto
                            // addresses are kept, as a comma list.
                            value = removeHTMLInMailAddress(value);
                            logger.log(Level.FINE,"The returned emailcc value : {0}",value);
                            prop.put("interestedParty",value);
                        }else if(field.equalsIgnoreCase("Account")){
                            prop.put("account",value);
                        }else if (ServiceDeskUtil.isSCPLicense() && "product".equalsIgnoreCase(field)) { //No I18N
                            prop.put("product", value);
                        }else if (ServiceDeskUtil.isSCPLicense() && "SUPPORTREP".equalsIgnoreCase(field)) { //No I18N
                            prop.put("technician", value);
                        }else if (ServiceDeskUtil.isSCPLicense() && "SUPPORTREPEMAIL".equalsIgnoreCase(field)) { //No I18N
                            prop.put("technicianemail", value);
                        }else {
                            prop.put(field,value);
                        }
                        
                    }
                }else{
                    // An empty field name sets endIndex to this D, so the next search begins just
                    // after it. An empty value stores nothing and resumes after its closing D.
                    endIndex = index; 
                } 
            }  
            index = contentStr.indexOf(parseId,(endIndex + parseIdLen));
        }
        logger.log(Level.FINE,"Props parsed from Email : {0}", prop);
        return prop;
    }
    /**
     * Returns the EMAIL_PARSER_DELIMITER value from the cached config, or null when the row is
     * absent. getMailProperties uses it as D.
     */
    public String getParseString() throws Exception
    {
        String parseString = null;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMAIL_PARSER",2,false);
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"EMAIL_PARSER_DELIMITER",2,false);
        crit = crit.and(crit1);
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row row = dobj.getRow("GlobalConfig", crit );
        if(row != null)
        {
            parseString = (String)row.get("PARAMVALUE");
        }
        return parseString;
    }
    
    /**
     * Turns HTML containing mailto links into a comma-separated list of the addresses. Each
     * address runs from just after 'mailto:' to whichever quote comes first, double or single.
     * Input without 'mailto:' is returned unchanged. So is any input where extraction throws, for
     * example a link with no closing quote.
     */
    public String removeHTMLInMailAddress(String str)
    {
        try
        {
            String match = "mailto:";
            logger.log(Level.FINE,"The mail id string which have the html content : {0}",str);
            
            int indx =-1, endIndx =-1;
            if(str != null)
            {
                indx = str.indexOf(match);
                if( indx == -1 ){
                    return  str;
                }
            }
            StringBuffer sbuff = new StringBuffer();
            String manu = str;
            while( indx != -1 ){
                indx = indx + match.length();
                manu = manu.substring(indx);
                endIndx = manu.indexOf("\"");
                int endIndx1 = manu.indexOf("'");
                if( endIndx != -1 && endIndx1 != -1 ){
                    endIndx = ( endIndx < endIndx1 ) ? endIndx : endIndx1;
                }else if(endIndx == -1){
                    endIndx = endIndx1;
                }			
                String mail = manu.substring(0,endIndx);
                logger.log(Level.FINE,"Email String and Index {0} {1}",new Object[]{mail,endIndx});
                // An address is skipped when its text already occurs anywhere in the built list.
                // This is a substring search, not an exact match per entry.
                if(sbuff.indexOf(mail) == -1)
                {	
                    sbuff.append(mail+",");
                }
                indx = manu.indexOf(match);
                logger.log(Level.FINE,"Next indx : {0}",indx);
            }
            String mailIds = sbuff.toString();
            // Cuts the trailing comma left by the last append.
            mailIds = mailIds.substring(0,mailIds.lastIndexOf(","));
            logger.log(Level.FINE,"The returned mail ids from the html mail string is : {0}",mailIds);
            return  mailIds;
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while getting the mail ids from the html mail string. Hence returning the original string");
            return str;
        }
    }
    
    /**
     * Collects candidate message ids: In-Reply-To and References when the mail's flags allow them,
     * plus the mail's own Message-ID. It then asks each module's notification tables in turn
     * whether a stored notification carries one of them. The first module with a match fills the
     * returned map and ends the search. HashMap iteration order decides which module is asked
     * first. An empty map means no module matched or the lookup failed.
     */
    public HashMap getNotificationId(IncomingMail incomingMail) 
    {
        String inReplyTo = incomingMail.getInReplyTo();
        String referencesHeader = incomingMail.getReferencesHeader();
        String messageID = incomingMail.getMessageId();
        
        ArrayList<String> idList = new ArrayList<String>();
        List<String>  referencesIdList = new ArrayList<String>();
        
        if(inReplyTo != null && incomingMail.canCheckInReplyToForConversation) {
            idList.add(inReplyTo);
        }
        
        if(incomingMail.canCheckReferencesAgainstNotification && referencesHeader != null){
            referencesIdList =  parseReferencesHeader(referencesHeader);
            idList.addAll(referencesIdList);
        }
        if(messageID !=null){
            idList.add(messageID);
        }
        
        HashMap notifIDMap = new HashMap();
        
        try
        {
            HashMap<String, List<String>> moduleVsNotificationTables=getNotificationTablesList();
            Iterator iterator = moduleVsNotificationTables.keySet().iterator();
            while(iterator.hasNext()){
                String module = (String)iterator.next();
                boolean isSuccess = loadNotificationDO(incomingMail, module, moduleVsNotificationTables.get(module), idList, referencesIdList, notifIDMap);
                if(isSuccess){
                    break;
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting notification id",e);
        }
        return notifIDMap;
    }
    /**
     * The lists built by getNotificationTablesList hold three table names, and only the first,
     * which holds MESSAGEID, is filtered. The DataObject is fetched across all three, so the
     * linked rows come along. On a hit it is stored on incomingMail.notificationDO, and the map
     * gets replyid_notifId, messageid_notifId, referenceid_notifId, notificationtype and module.
     * Those keys come from the rows matching In-Reply-To, the mail's own Message-ID, References,
     * or any of them. With no match, it returns false and leaves the mail and the map untouched.
     */
    public boolean loadNotificationDO(IncomingMail incomingMail, String module, List<String> notificationTables, List<String> idList, List<String> referencesIdList, HashMap notifIDMap) throws Exception{
        Criteria crit = new Criteria(new Column(notificationTables.get(0), "MESSAGEID"), idList.toArray(), 8,false );
        DataObject notifyDO = DataAccessUtil.getInstance().get(notificationTables, crit);
        logger.log(Level.FINE,"notifiction do using messageid and replyid::{0}",notifyDO);
        if(!notifyDO.isEmpty()){
            incomingMail.notificationDO = notifyDO; 
            Criteria crit1 = new Criteria(new Column(notificationTables.get(0),"MESSAGEID"),incomingMail.getInReplyTo(),0);
            Criteria crit2 = new Criteria(new Column(notificationTables.get(0),"MESSAGEID"),incomingMail.getMessageId(),0);
            Criteria crit3= null;
            
            Row replyIdRow = notifyDO.getRow(notificationTables.get(0),crit1);
            logger.log(Level.INFO,"replyidrow::{0}",replyIdRow);
            if(replyIdRow != null)
            {
                notifIDMap.put("replyid_notifId",(replyIdRow.get("NOTIFICATIONID")));
            }
            Row messageIdRow = notifyDO.getRow(notificationTables.get(0),crit2);
            logger.log(Level.INFO,"messageidrow::{0}",messageIdRow);
            // A Contract_Notification row is dropped here, so such a notification never sets
            // messageid_notifId.
            messageIdRow = createNotificationAsEntity(messageIdRow);
            if (messageIdRow != null)
            {
                notifIDMap.put("messageid_notifId",(messageIdRow.get("NOTIFICATIONID")));
            }
            if (incomingMail.canCheckReferencesAgainstNotification && referencesIdList.size() > 0)
            {
                crit3 = new Criteria(new Column(notificationTables.get(0),"MESSAGEID"), referencesIdList.toArray(), 8,false );
                
                Row referencesIdRow = notifyDO.getRow(notificationTables.get(0),crit3);
                logger.log(Level.INFO,"referenceidrow::{0}",referencesIdRow);
                if(referencesIdRow != null)
                {
                    notifIDMap.put("referenceid_notifId",(referencesIdRow.get("NOTIFICATIONID")));
                }
            }
            // The type is read from a single matching row. When several rows match, the row
            // DataObject.getRow returns decides the type.
            Criteria crit4 = crit1.or(crit2).or(crit3);
            Row notificationTypeRow = notifyDO.getRow(notificationTables.get(0),crit4);
            if(notificationTypeRow != null)
            {
                notifIDMap.put("notificationtype",(notificationTypeRow.get("NOTIFICATIONTYPE")));
            }
            
            notifIDMap.put("module", module);
            
            logger.log(Level.INFO,"hashmap with notificationid::{0}",notifIDMap);
            return true;
        }
        return false;
    }
    
    
    /*
    * @returns map with module name vs the corresponding notification tables
    */
    private HashMap<String, List<String>> getNotificationTablesList() throws Exception {
        // Builds, or reads from cache, a map from module name to its three notification tables:
        // the table holding MESSAGEID, the table linking notifications to records, and the record
        // table. Request is always present; Change and Release only when enabled. Custom web-tab
        // modules are added only when they have a 'notifications' field, and all of them share the
        // cm_notification table as their first entry. The work runs under the singleton's lock, so
        // concurrent callers do not build the map twice.
        synchronized (this) {
            List<String> cacheTableList = Arrays.asList("ColumnAliases","EntityDefinition");
            HashMap<String, List<String>> moduleVsNotificationTables = (HashMap<String, List<String>>) cacheRepository.getFromCache("MODULE_NOTIFICATION_TABLE_LIST", cacheTableList, true);
            if (moduleVsNotificationTables == null || moduleVsNotificationTables.isEmpty()) {
                moduleVsNotificationTables = new HashMap<String, List<String>>();
                moduleVsNotificationTables.put("Request", Arrays.asList("RequestNotification", "Notify_WorkOrder", "WorkOrder"));
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                    moduleVsNotificationTables.put(CHANGE, Arrays.asList("Notification", "Notify_Change", "ChangeDetails"));
                }
                if (ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
                    moduleVsNotificationTables.put(RELEASE, Arrays.asList("ReleaseNotification", "Notify_Release", "ReleaseDetails"));
                }

                // A failure while reading custom modules is logged, and the built-in entries are
                // still cached.
                try {
                    SDModule cmNotification =  SDModuleUtil.getModuleDetails("cm_notification");
                    Long customModuleCategoryId = CustomModuleUtil.getCategoryId("custom_module");
                    SelectQuery webTabModules = new SelectQueryImpl(Table.getTable("EntityDefinition"));
                    webTabModules.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
                    webTabModules.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
                    Criteria categoryCrit = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), customModuleCategoryId, 0);
                    categoryCrit = categoryCrit.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "web_tab", 0));
                    webTabModules.setCriteria(categoryCrit);
                    DataObject dob = DataAccessUtil.getInstance().get(webTabModules);
                    String notificationTable = cmNotification.getIdentifierField().getTableName();
                    if (dob.containsTable("EntityDefinition")) {
                        Iterator<Row> itr = dob.getRows("EntityDefinition");
                        while (itr.hasNext()) {
                            Row row = itr.next();
                            Long moduleId = row.getLong("ENTITY_ID");
                            SDModule currentCM = SDModuleUtil.getModuleDetails(moduleId);
                            Field notificationField = currentCM.getFieldByName("notifications");
                            if (notificationField != null) {
                                String mappingTable = notificationField.getTableName();
                                String instanceTable = currentCM.getIdentifierField().getTableName();
                                String module = currentCM.getName();
                                List<String> notificationTables = new ArrayList<String>();
                                notificationTables.add(notificationTable);
                                notificationTables.add(mappingTable);
                                notificationTables.add(instanceTable);
                                moduleVsNotificationTables.put(module, notificationTables);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting custom modules notification table list",e);
                }
                // Cached with ColumnAliases and EntityDefinition given as its related tables.
                cacheRepository.addToCache("MODULE_NOTIFICATION_TABLE_LIST", moduleVsNotificationTables, cacheTableList);
            }
            return moduleVsNotificationTables;    
        }
    }

    public ArrayList<String>  parseReferencesHeader(String referenceHeader)
    {
        String refHeader[] = referenceHeader.split(">");
        ArrayList<String> referenceMsgIdList = new ArrayList<String>();
        for(String msgId : refHeader)
        {
            referenceMsgIdList.add(msgId.trim()+">");
        }
        return referenceMsgIdList;
    }

    /**
     * Reads AppendOnRequestReferences from EMAIL_PROCESSING. Only 'true' in any case enables it,
     * and a lookup failure gives false.
     */
    public boolean canCheckReferencesAgainstWorkOrder() {
        try {
            return "true".equalsIgnoreCase( GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences","EMAIL_PROCESSING"));
        } catch(Exception ex) {
            logger.log(Level.INFO,"Failed to get AppendOnRequestReferences config from GlobalConfig");
        }
        return false;
    }

    /**
     * Boolean.parseBoolean treats null and anything other than 'true', in any case, as false.
     */
    public boolean getMailConfigValueAsBoolean(String category,String parameter){
        return Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue(category, parameter));
    }
    
    /**
     * Returns the row unchanged, or null when its NOTIFICATIONTYPE is Contract_Notification in any
     * case.
     */
    private Row createNotificationAsEntity(Row messIdRow) {
        if(messIdRow != null) {
            String notifyType = messIdRow.getString("NOTIFICATIONTYPE");
            if("Contract_Notification".equalsIgnoreCase(notifyType)) {
                messIdRow = null;
            }
        }
        return messIdRow;
    }

    /**
     * Returns 'Request' when any id from the References header is recorded in WO_TO_MESSAGEID for
     * a work order whose ISPARENT is true; otherwise returns null. The header is split the same
     * way as in parseReferencesHeader.
     */
    public String getModuleFromReferenceHeader(String referencesHeader) throws Exception {
        String module = null;
        String refHeader[] = referencesHeader.split(">");
        ArrayList referenceMsgIdList = new ArrayList();
        for(String msgId : refHeader) {
            referenceMsgIdList.add(msgId.trim()+">");
        }
        if(!referenceMsgIdList.isEmpty()){
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
            sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID","*"));

            Join woJoin = new Join("WO_TO_MESSAGEID","WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},1);
            sq.addJoin(woJoin);

            Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID","MESSAGEID"), referenceMsgIdList.toArray(),8);
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
            sq.setCriteria(crit);

            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if(!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID"))
            {
                module = "Request";
            }
        }
       return module;
    }
    
    /**
     * Reads the id tagged in the subject for the given module, using getIDFromTitle. For 'request'
     * in any case, the id goes through ConversationUtil.getParentWoId. If that yields null and
     * WorkOrderUtil.checkTrash returns true for the id, the subject id itself is returned;
     * otherwise the getParentWoId result is returned, which may be null. For other modules the
     * subject id is returned as it is.
     */
    public Long getParentIdFromTitle(String subject,String module) throws Exception
    {
        Long parentId  = null;
        Long parentIdStr = getIDFromTitle(subject,module);
        logger.log(Level.INFO,"Parent woId with module delimiter in subject : {0}",parentIdStr);
        if( parentIdStr != null ){
            if("request".equalsIgnoreCase(module)){
                try{
                    parentId = ConversationUtil.getInstance().getParentWoId(parentIdStr);
                    if( (parentId == null) && (WorkOrderUtil.getInstance().checkTrash(parentIdStr)) ){
                        parentId = parentIdStr;
                        logger.log(Level.INFO,"Parent woId in subject to be returned : {0}",parentId);
                        return parentId;
                    }
                }catch( NumberFormatException e){
                    logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.",subject);
                }
            }else{
                parentId = parentIdStr;
                logger.log(Level.INFO,"For other than request module Parent id is returned from subject : {0}",parentId);
            }
        }
        logger.log(Level.INFO,"Parent Id : {0}",parentId);
        return parentId;
    }

    /**
     * Same lookup for subjects that carry only a number between two base delimiters, with no
     * module tag. Text that does not parse as a long is logged and yields null. A subject with
     * fewer than two base delimiters also yields null.
     */
    public Long getParentIdFromOldTitle(String subject) throws Exception{
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        logger.log(Level.INFO,"baseDelimiter inside oldtitle::{0}",baseDelimiter);
        int i = subject.indexOf(baseDelimiter);
        Long parentId  = null;
        if(i!=-1){
            int j = subject.indexOf(baseDelimiter, i + baseDelimiter.length());
            if(j!=-1){
                String idWithModuleDelimiter = subject.substring(i + baseDelimiter.length(),j);
                String idAlone = idWithModuleDelimiter;
                try{
                    Long parentIdStr = Long.parseLong(idAlone);
                    logger.log(Level.INFO,"Parent woId with delimiter in subject : {0}",parentIdStr);
                    parentId = ConversationUtil.getInstance().getParentWoId(parentIdStr);
                    if( parentId == null && WorkOrderUtil.getInstance().checkTrash(parentIdStr) ){
                        parentId = parentIdStr;
                        logger.log(Level.INFO,"Parent woId in subject to be returned : {0}",parentId);
                        return parentId;
                    }
                }catch( NumberFormatException e){
                    logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.",subject);
                }
            }
        }
        logger.log(Level.INFO,"Parent Id from subject: {0}",parentId);
        return parentId;
    }
    /**
     * Extracts the number between the first two base delimiters; that text must contain the module
     * delimiter followed by '-'. With a base delimiter of ## and a module delimiter of XY, 'Re:
     * ##XY-42## Printer' gives the text 'XY-42', which becomes 42 once 'XY-' is removed. Text
     * without the module tag, or with a non-numeric remainder, returns null. A subject with fewer
     * than two base delimiters also returns null.
     */
    public Long getIDFromTitle(String subject,String module) throws Exception{
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module)+"-";
        logger.log(Level.INFO,"baseDelimiter::{0}::moduleDelimiter::{1}",new Object[]{baseDelimiter,moduleDelimiter});
        int i = subject.indexOf(baseDelimiter);
        Long parentId  = null;
        if(i!=-1){
            int j = subject.indexOf(baseDelimiter, i + baseDelimiter.length());
            if(j!=-1){
                String idWithModuleDelimiter = subject.substring(i + baseDelimiter.length(),j);
                if(idWithModuleDelimiter.contains(moduleDelimiter)){
                    String idAlone = idWithModuleDelimiter.replace(moduleDelimiter, "");
                    try{
                    parentId = Long.parseLong(idAlone);
                    }catch(NumberFormatException nfe){
                        return null;
                    }                
                }else{
                    return null;
                }
            }
        }
        return parentId;
    }

    /**
     * Removes every occurrence of a string from another, ignoring case
     * @param wholeString which one contains the other string
     * @param matchString String to be removed
     * @return the string after removing every instance of the specified string
     */
    public String replaceParseString(String wholeString, String matchString) {
        // Removes the first case-insensitive occurrence, then recurses on the shortened string
        // until none remain. For example, removing '[x]' from 'Help [X] now [x]' yields 'Help  now
        // ', with both spaces kept. The position is found on lowercased copies, but the cut is
        // made in the original string.
        int index = wholeString.toLowerCase().indexOf(matchString.toLowerCase());
        if(index > -1 ) {
            wholeString = wholeString.substring(0,index) + wholeString.substring(index+matchString.length(),wholeString.length());
            return replaceParseString(wholeString, matchString);
        }

        return wholeString;
    }
    
    /**
     * Returns the configured keyword, passing an empty string as the default to the lookup.
     */
    public String getKeywordForTechReplyExclusion() throws Exception {
    	String keyword = GlobalConfigUtil.getInstance().getGlobalConfigValue("KEYWORD_FOR_TECH_REPLY_EXCLUDE", "EMailNotification", "");
    	return keyword;
    }

    /**
     * Turns getAddedUserID's result into a go or no-go decision. Null means the user could not be
     * created. In that case the sender, name, subject and full content go to the MAIL_FETCHING
     * error log and out as a system error notice, and null is returned so the mail is dropped. A
     * user id of 0 counts as an unknown user and also returns null, with only an INFO log line.
     */
    public Long contactAdditionCheck(String fromAddress,String toAddress,String sendersName,String subject,String mailContent) throws Exception{
        Long userID = getAddedUserID(fromAddress, toAddress, sendersName);
        if(userID == null){
            logger.log(Level.SEVERE,"FFF User Does not exist. SO RETURNING and dropping the email.");
            String errorMessage = "Error while fetching user info for the <br>[Email Address] : "+fromAddress+" <br>"
                            + "[Sender's Name] : "+sendersName+" <br>[Email Subject] :  "+subject+" <br> Hence request "
                            + "is not getting generated out of the e-mail.  <br><br>[Email Content] : <br>"+mailContent+"<br>";
            HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Unable to fetch contact.",errorMessage);
            WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching",errorMessage);
            return null;
        }
        else if(userID.equals(0L)){
        	logger.log(Level.INFO,"Unknown user so not create request");
        	return null;
        }
        return userID;
    }

    /**
    *This method checks whether the request creation through email should be processed or dropped
    */
   public boolean checkNewRequestRestriction(String fromAddress,String subject) throws Exception {
       HashMap<String,Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
       Boolean noNewEmailRequestCreationAllowed = (Boolean)propsMap.get("disablenewrequest");
       if(noNewEmailRequestCreationAllowed)
       {
           String allowedMailList = (String)propsMap.get("exceptionlist");
           if(allowedMailList==null)
           {
              return false;
           }
           fromAddress = fromAddress.trim().toLowerCase();
           String fromDomainAddress = fromAddress.contains("@")?"*"+fromAddress.substring(fromAddress.indexOf('@')):null;
           String allowedMailArray[] = allowedMailList.split(",");
           if(fromDomainAddress!=null)
           {
               boolean matchFound = false;
               for(String key:allowedMailArray)
               {
                  // List entries are trimmed and lowercased before comparing, so spacing and case
                  // in the configured list do not matter.
                  key = key.trim().toLowerCase();
                  if(key.equals(fromAddress)||key.equals(fromDomainAddress))
                  {
                     matchFound = true;
                     break;
                  }
               }
               return matchFound;
           }
           else {
                //this case explains that fromAddress is without domain
                //this is not a valid mail, as the worst case to check here
                if(MailUtilities.getInstance().isMailDebugEnabled())
                {
                   logger.severe("Error due to the absence of domain in FROM_ADDRESS : " + fromAddress);
                }
                else
                {
                   logger.severe("Error due to the absence of domain in FROM_ADDRESS");
                }
                return false;
           }
       }
       return true;
   }


    /**
     * Mails the configured RequestRejection_E-Mail template to the sender, and records it in the
     * notification table under MAIL_FETCHING. Known senders supply a user name and first, middle
     * and last names. Unknown senders get the part of the address before '@' as their name, with
     * empty name parts. Subject and body placeholders are filled from the same map. A send failure
     * is logged and written to the Admin error log, not rethrown.
     */
    public void sendRequestRejectionMail(IncomingMail incomingMail) throws Exception {
        String fromAddress = incomingMail.getFromAddress();
        String subject = incomingMail.subject;
        String messageID = null;
        String rejNotiSub = NotificationStringParser.getInstance().getSubjectConfiguration("RequestRejection_E-Mail");
        String rejNotiDesc = NotificationStringParser.getInstance().getContentConfiguration("RequestRejection_E-Mail");

        Long findUserID = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
        String findUserName =null;
        String first_name="",middle_name="",last_name="";
        if(findUserID != null)
        {
            findUserName = HdServiceDeskUtil.getInstance().getUserName(findUserID);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(findUserID);
            first_name = (String) userDO.getRow("SDUser").get("FIRSTNAME");
            middle_name = (String) userDO.getRow("SDUser").get("MIDDLENAME");
            last_name = (String) userDO.getRow("SDUser").get("LASTNAME");
        }
        else
        {
           findUserName =  getInstance().getSendersName(fromAddress, "Not Provided");
        }
        HashMap userInfoMap = new HashMap();
        userInfoMap.put("username", findUserName);
        userInfoMap.put("email",fromAddress);
        userInfoMap.put("subject",subject);
        userInfoMap.put("first_name",first_name);
        userInfoMap.put("middle_name",middle_name);
        userInfoMap.put("last_name",last_name);
        rejNotiSub = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiSub,userInfoMap);
        rejNotiDesc = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiDesc,userInfoMap);
        OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setSystemNotification(true).setToAddress(fromAddress);
        try {
        	if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
        	{
        		// With HTML notifications, line breaks become <br>. \r\n is replaced first so the
        		// pair becomes a single <br> with no stray \r left behind.
        		rejNotiSub = rejNotiSub.replaceAll("\r\n", "<br>");
        		rejNotiSub = rejNotiSub.replaceAll("\n", "<br>");
        		rejNotiDesc = rejNotiDesc.replaceAll("\r\n", "<br>");
        		rejNotiDesc = rejNotiDesc.replaceAll("\n", "<br>");
        		mailBuilder.setContentType("text/html");
        	}
            mailBuilder.setTitle(rejNotiSub).setDescription(rejNotiDesc);
            OutgoingMail mail = mailBuilder.build();
            messageID = NotificationFactory.getInstance().sendMail(mail);
            NotificationFactory.getInstance().populateNotificationTable(incomingMail.userId, null, rejNotiSub, rejNotiDesc,
                    "RequestRejection", messageID, fromAddress, null, null, null, "MAIL_FETCHING");
        }
        catch (Exception e)
        {
            String msg = "Exception while trying to send notification for mail request restriction to "+fromAddress;
            logger.log(Level.SEVERE, msg, e);
            HdServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");
        }   
        logger.log(Level.INFO," request reject messageID :: {0}",messageID);
    }
   
    /**
     * Tells a sender that their mail was not accepted, but only when
     * NOTIFY_NEW_USER_ON_MAIL_REJECTION is 'true'; a config lookup failure leaves this off.
     * Subject and body come from the default-locale resource bundle, with the original subject
     * filled into the body. The notice is recorded with no user and no notification type. Send
     * failures are logged, not thrown, and the final log line then shows a null message id.
     */
    public void notifyNewUserOnMailRejection(IncomingMail incomingMail) {
        logger.log(Level.INFO,"Inside MailAPI.notifyNewUserOnMailRejection");
        logger.log(Level.INFO,"Going to send rejection notification to the sender");
        Boolean canSendNotification = false;
        try {
            canSendNotification = Boolean.valueOf(MailUtilities.getInstance().getApplicationSpecificMailConfigValue(EMAIL_PROCESSING_GLOBAL_CONFIG_CATEGORY, NOTIFY_NEW_USER_ON_MAIL_REJECTION));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting notification configuration for \"NOTIFY_NEW_USER_ON_MAIL_REJECTION\"", e);
        }
        if (canSendNotification) {
            String fromAddress = incomingMail.getFromAddress();
            String messageID = null;
            try {
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String notificationSub = bnd.getString("sdp.email.from.new.user.rejection.subject");
                String notificationDesc = bnd.getString("sdp.email.from.new.user.rejection.description", new String[] { incomingMail.subject });
                OutgoingMail mail = new OutgoingMailBuilder().setSystemNotification(true).setToAddress(fromAddress).setTitle(notificationSub).setDescription(notificationDesc).build();
                messageID = NotificationFactory.getInstance().sendMail(mail);
                NotificationFactory.getInstance().populateNotificationTable(null, null, notificationSub, notificationDesc, null,
                        messageID, fromAddress, null, null, null, "MAIL_FETCHING");
            } catch (Exception e) {
                String msg = "Exception while sending notification email to sender";
                logger.log(Level.SEVERE, msg, e);
                logger.log(Level.FINE, "Rejection email notification failed for {0}", fromAddress);
            }
            logger.log(Level.INFO,"Rejection notification sent | Notification email messageID :: {0}", new String[] {messageID});
        } else {
            logger.log(Level.INFO,"Notification is disabled; email not sent.");
        }
    }
    
    /**
     * Returns the configured outgoing address, or null if the lookup fails.
     * getCurrentMailContentFromBlockquote uses it to find quoted copies of earlier outgoing mails.
     */
    public String getOutGoingEmail() {
        String fromEmailId = null;
        try {
            fromEmailId = MailUtilities.getInstance().getFromAddress();
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception occurs while getting outgoing email address");
        }
        return fromEmailId;
    }

    /**
     * Tries to isolate the newest part of a reply through signatureRemovalAPI. When that returns
     * null, it falls back to cutting at quote markers. On a failure the content is returned as far
     * as it got. Debug lines are collected and printed only when mail debugging is enabled.
     */
    public String getCurrentMailContent(String mailContent){

        try {
            ArrayList<String> logPrints = new ArrayList<String>();
            logPrints.add("initial mailcontent::222::"+mailContent);
            String signRemovedContent = ZiaBaseHandler.getInstance().signatureRemovalAPI(mailContent);
            logPrints.add("signature removal end::"+signRemovedContent);
            // Only null triggers the fallback; an empty string from the signature API is kept as
            // the new content.
            if(signRemovedContent == null) {
                mailContent = getCurrentMailContentFromBlockquote(mailContent);
                
            } else {
                mailContent = signRemovedContent;
            }
            if(MailUtilities.getInstance().isMailDebugEnabled()){
                for (String logPrint : logPrints) {
                    logger.log(Level.INFO,"ZIA_DEBUG::{0}", logPrint);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurs while getting mail content",e);
        }
        return mailContent;
    }
    
    /**
     * Strips quoted history from an HTML reply and returns the rest as plain text. The steps run
     * in this order: drop from '<blockquote' onward, remove newlines, and cut at the first div or
     * br block that mentions the outgoing address. Then it cuts at the last 'From:' or '---- On',
     * and converts the HTML to plain text. On a failure the content is returned as far as it got.
     */
    public String getCurrentMailContentFromBlockquote(String mailContent) {      
        try {
            ArrayList<String> logPrints = new ArrayList<String>();
            int position;
            
            // Newlines are still present here, and '.' does not cross them. So this removes text
            // only from '<blockquote' to the end of that line.
            mailContent = mailContent.replaceAll("<blockquote.*","");
            //replace newline 
            mailContent = mailContent.replaceAll ("\n", "");
            
            String outgoingEmail = getOutGoingEmail();
            logPrints.add("outgoingmail::"+outgoingEmail);
            
            if(outgoingEmail !=null){
                // The first pattern matches a <div> containing the address before its closing
                // </div>. The second matches a stretch from one <br> to the next that contains it.
                // Each pattern runs on the text the previous one already cut, and the content is
                // cut at the start of the match.
                String[] patternStr= new String[]{"<div((?!<\\/div>).)*?"+outgoingEmail+".*?\\/div>","<br((?!<br>).)*?"+outgoingEmail+".*?<br>"};
                for (int i=0;i < patternStr.length;i++){
                    Pattern pattern = Pattern.compile(patternStr[i]);
                    logPrints.add("pattern::"+pattern);
                    Matcher matcher = pattern.matcher(mailContent);
                    logPrints.add("matcher::"+matcher);
                    if (matcher.find()) {
                        position = matcher.start();
                        logPrints.add("matcher-position::"+position);
                        mailContent = mailContent.substring(0,position);
                    }
                }
                
                logPrints.add("mailcontent after pattern removal::"+mailContent);
                
                // The last 'From:' is used, so earlier ones in the new text survive. A position of
                // 0 counts as no match, so the content is never cut to nothing. When there is no
                // 'From:', the last '---- On' is used instead.
                int startIndex = mailContent.lastIndexOf("From:");
                if(startIndex <=0){
                    startIndex = mailContent.lastIndexOf("---- On");
                }
                if(startIndex >0){
                    mailContent=mailContent.substring(0, startIndex );
                }
                logPrints.add("mailcontent after from/on pattern removal::"+mailContent);
            	
            }
            
            mailContent = HtmlParser.getInstance().getPlainTextFromHtmlWithNewLine(mailContent);           
            logPrints.add("mailcontent after converting into Plain Text format::"+mailContent);
            
            if(MailUtilities.getInstance().isMailDebugEnabled()){
                for (String logPrint : logPrints) {
                    logger.log(Level.INFO,"ZIA_DEBUG::{0}", logPrint);
                }
            }
            
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception occurs while getting mail content from blockquote",exception);
        }
        return mailContent;
    }
    
    /**
     * Checks whether the mail replies to an approval request, by looking up its In-Reply-To in
     * Approval_Messageid. For such a reply, approval prediction may be on in the AI module
     * settings (with merged label data for the current helpdesk) or in PlatformAIUtil. If so, the
     * mail is flagged as an approver reply, given the approval map and parent module, and true is
     * returned. Otherwise the approval links are removed from its HTML and false is returned. Any
     * failure gives false.
     */
    public boolean isApprovalEmailReply(IncomingMail incomingMail)
     {
        Boolean processAsApprovalMail = false;
        try {
            Criteria crit=new Criteria(Column.getColumn("Approval_Messageid","MESSAGEID"),incomingMail.getInReplyTo(),0);
            boolean isApprovalReply = !ResourcesUtil.getInstance().get("Approval_Messageid",crit).isEmpty();
            if(isApprovalReply){
                HashMap approvalMap=ApprovalMailHandler.getInstance().getApprovalId(incomingMail);
                String parentModule = (String)approvalMap.get("module");
                boolean isZiaActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction") && ApprovalPrediction.getInstance().isMergedLabelDataPresentForPortal(MDHThreadLocal.getHelpdesk());
                boolean isPlatformAIEnabled = PlatformAIUtil.isUseCaseEnabled("approval_prediction");
                if(isZiaActionEnabled || isPlatformAIEnabled) {
                    processAsApprovalMail = true;
                    incomingMail.isApproverReply = true;
                    incomingMail.approvalMap = approvalMap;
                    incomingMail.parentModuleForApproval = parentModule;
                    incomingMail.isApprovalViaZiaEnabled = isZiaActionEnabled;
                    incomingMail.isApprovalViaPlatformAIEnabled = isPlatformAIEnabled;
                } else {
                    removeApprovalLink(incomingMail, parentModule);
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception occurs while cheking inreplyTo in Approval messageid table ##  {0}" ,ex);
         }
        return processAsApprovalMail;
     }

    /**
     * True only for the notification types REQ_APPROVAL, POPendingApproval and PRPendingApproval;
     * null gives false.
     */
    public Boolean isApprovalResponse(String notificationType){
        ArrayList typeArray = new ArrayList();
        typeArray.add("REQ_APPROVAL");
        typeArray.add("POPendingApproval");
        typeArray.add("PRPendingApproval");
        return typeArray.contains(notificationType);
    }

     /**
      * Rewrites incomingMail.htmlContent in place; a failure leaves the content as it was.
      */
     public void removeApprovalLink(IncomingMail incomingMail, String module)
     {
         try{
             incomingMail.htmlContent = removeApprovalLink(incomingMail.htmlContent,module);
         }catch(Exception ex){
            logger.log(Level.INFO,"Exception occurs while replacing approvaL link from mail {0} ",ex);
         }
     }

     /**
      * Neutralises approval links in mail content for the request, change and release modules,
      * with the module name in any case. Anchors that point at the module's approval page become
      * an anchor whose href and text are the literal $ApprovalLink. Bare URLs become the literal
      * $ApprovalLink. If an anchor placeholder is then present, HtmlParser disables it as a link;
      * otherwise every placeholder is wrapped in a grey paragraph. Other modules get no link
      * replacement, but the placeholder step still runs.
      */
     public String removeApprovalLink(String mailContent, String module) 
     {
            try {
                // quoteReplacement escapes the '$', so each replacement is inserted literally
                // instead of being read as a group reference. The escaped text \$ApprovalLink also
                // works as a regex for the literal placeholder, which the grey-paragraph step
                // relies on.
                String urlToReplace =Matcher.quoteReplacement("$ApprovalLink");
                String attributeToReplace = Matcher.quoteReplacement("<a href='$ApprovalLink' rel='noopener'>$ApprovalLink</a>");
                String anchorLink = null;
                String directLink = null;
                module = module.toLowerCase();

                switch(module) {
                    case "request":
                         // (?s) lets the anchor pattern span lines. The tempered part
                         // ((?!</a>).)*? stops a match from running past one anchor's closing tag
                         // into the next. The direct-link pattern ends before the next '<br' or
                         // whitespace.
                         anchorLink = "(?s)<a((?!</a>).)*?approval\\/Approve.jsp.*?\\/a>";
                         directLink = "http((?!\\s).)*?approval\\/Approve.jsp.*?(?=(<br|\\s))";
                         break;
                    case "change":
                         anchorLink = "(?s)<a((?!</a>).)*?sd\\/[Cc]hangeDetails.sd.*?\\/a>";
                         directLink = "http((?!\\s).)*?sd\\/[Cc]hangeDetails.sd.*?(?=(<br|\\s))";
                         break;
                    case "release":
                        anchorLink = "(?s)<a((?!</a>).)*?\\/releases.*?\\/a>";
                        directLink = "http((?!\\s).)*?\\/releases.*?(?=(<br|\\s))";
                        break;
                    default :
                        logger.log(Level.SEVERE,"Could not find any approval Link to replace");
                        break;
               }
               if(anchorLink != null) {
                   mailContent = RegExUtils.replaceAll(mailContent, anchorLink, attributeToReplace);
                   mailContent = RegExUtils.replaceAll(mailContent, directLink, urlToReplace);
               }
               if(mailContent.contains("href='$ApprovalLink'")) {
                   mailContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(mailContent, "$ApprovalLink");
               } else {
                   mailContent = RegExUtils.replaceAll(mailContent, urlToReplace, "<p style=\"color: grey;\">"+urlToReplace+"</p>");
               }
            } catch (Exception ex) {
                logger.log(Level.INFO,"Exception occurs while replacing approvaL link from mail {0} ",ex);
            }
                return mailContent;
     }

    /**
     * Sends the notices about attachments the mail lost. Antivirus-stripped attachments, kept
     * under the AVSCAN key, get their own notice: for Request only when at least one request was
     * created from the mail, and for Change and Release always. The general stripped-items notice
     * follows in every case. sendAttachmentStrippedNotification starts as true but takes the
     * parsed config value, so any value other than 'true' turns it off. Only a lookup exception
     * keeps it true.
     */
    public void sendAttachmentInlineImagesStrippedNotificationMail(IncomingMail incomingMail)
    {
        HashMap<String,HashMap<String, String>> attachMap = incomingMail.getStrippedAttachmentMap();
        boolean sendAttachmentStrippedNotification = true;
        try
        {
            sendAttachmentStrippedNotification = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("sendAttachmentStrippedNotification","EMAIL_PROCESSING"));
            logger.log(Level.INFO,"sendAttachmentStrippedNotification::{0}",sendAttachmentStrippedNotification);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception in getting sendAttachmentStrippedNotification configuration from DB",ex);
        }
        if(attachMap != null && !attachMap.isEmpty())
        {
            // Only the AVSCAN reason feeds the antivirus notice; all reasons, including AVSCAN,
            // are reported again by the general notice below.
            HashMap<String, String> strippedAttachmentMap= attachMap.get("AVSCAN");
            if(strippedAttachmentMap != null && !strippedAttachmentMap.isEmpty())
            {
                if("Request".equals(incomingMail.avScanDetails.get("module")))
                {
                    RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
                    try
                    {
                        // addedRequestList holds one map per request created from this mail. With
                        // no such request, no antivirus notice is sent for Request.
                        boolean isAdded = (requestMail.addedRequestList != null && !requestMail.addedRequestList.isEmpty()) ? true : false;
                        if(isAdded)
                        {
                            sendAttachmentStrippedAVScanNotificationMail(strippedAttachmentMap, incomingMail, incomingMail.subject, incomingMail.getMessageId(), incomingMail.getFromAddress());
                        }    
                    } 
                    catch(Exception ex)
                    {
                        logger.log(Level.SEVERE, "Exception in sending AVScan notification mail", ex);
                    }
                }
                else
                {
                    if(CHANGE.equals(incomingMail.avScanDetails.get("module")) || RELEASE.equals(incomingMail.avScanDetails.get("module")))
                    {
                        sendAttachmentStrippedAVScanNotificationMail(strippedAttachmentMap, incomingMail, incomingMail.subject, incomingMail.getMessageId(), incomingMail.getFromAddress());
                    }
                }
            }
        }
        notifyAttachmentInlineImagesStripped(incomingMail, sendAttachmentStrippedNotification);
    }

    /**
     * Builds an HTML ordered list with one item per strip reason. Each item holds the reason's
     * label and a nested list of its files from appendAttachmentDetails. A reason key not handled
     * by the switch gets an item with no label but still lists its files.
     */
    private String getStrippedAttachmentDetailsAsHTML(IncomingMail incomingMail, SDResourceBundle bnd)
    {
       StringBuilder sb = new StringBuilder();
       sb.append("<div><p>").append(bnd.getString("mail.attachment.strip.details")).append("<br>"); //No i18n
       sb.append("<ol>"); //No i18n
       
       HashMap<String, HashMap<String,String>> strippedMap = incomingMail.strippedAttachmentMap;
       strippedMap.forEach((key,value) ->
        {
            sb.append("<li>");
            switch(key)
            {
                case "FILE_SIZE_MORE_THAN_ALLOWED_SIZE": sb.append(bnd.getString("mail.attachment.strip.size")) ; break;
                case "EMPTY_FILE_NOT_ALLOWED": sb.append(bnd.getString("mail.attachment.strip.empty")); break;
                case "INVALID_FILE_EXTENSION": sb.append(bnd.getString("mail.attachment.strip.extension")); break;
                case "UNMATCHED_FILE_CONTENT_TYPE": sb.append(bnd.getString("mail.attachment.strip.contenttype"));break;
                case "INVALID_FILE_NAME": sb.append(bnd.getString("mail.attachment.strip.filename")); break;
                case "ERROR_WHILE_UPLOADING": sb.append(bnd.getString("mail.attachment.strip.unknown")); break;
                default: break;
            }
            sb.append(" :").append("</li><ul>");  //No i18n
            sb.append(appendAttachmentDetails(value,bnd,incomingMail));
            sb.append("</ul><br>"); //No i18n
        });
        sb.append("</ol></div>"); //No i18n
        return sb.toString();
    }
    
    /**
     * Reports every attachment and inline image the mail lost. A plain-text summary always goes to
     * the system log under MAIL_FETCHING. An HTML notice is sent only when attachment notices are
     * enabled or the mail allows inline-image notices. Nothing happens when both stripped
     * collections are empty. getModuleDetailsForStrippedNotification fills moduleIds as a side
     * effect, so it must run before the log and the send step read that list.
     */
    private void notifyAttachmentInlineImagesStripped(IncomingMail incomingMail, boolean sendAttachmentStrippedNotification)
    {
        if(incomingMail.strippedAttachmentMap.isEmpty() && incomingMail.strippedInlineImages.isEmpty())
        {
            logger.log(Level.INFO,"No attachments / inline images were stripped");
            return;
        }

        boolean isAttachmentStripped = !incomingMail.strippedAttachmentMap.isEmpty();
        boolean isInlineImagesStripped = !incomingMail.strippedInlineImages.isEmpty();
        
        StringBuilder syslog = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        try{
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String module = (String) incomingMail.module;
                List<Long> moduleIds = new ArrayList<Long>(); 
               
                String descriptionContent = ""; 
                String attachmentDetails = isAttachmentStripped ? getStrippedAttachmentDetailsAsHTML( incomingMail, bnd ) : ""; //No i18n 
                String inlineImagesDebugInfo = "", inlineImageStripCause = ""; //No i18n
                    
                if(isInlineImagesStripped)
                {
                    StringBuilder inline = new StringBuilder();
                    StringBuilder inlineCause = new StringBuilder();
                    
                    //debug info for inline images
                    inlineCause.append("<div><p>").append(bnd.getString("inline.image.strip.email.notification.title")).append(":").append("</p>");  //No i18n
                    inlineCause.append("<ol>");  //No i18n
                    incomingMail.strippedInlineImages.forEach((name,json) ->
                    {
                        inline.append(name).append(" - ").append(json).append("\n\n"); 
                        
                        inlineCause.append("<li>"); //No i18n
                        //Parsing the static response for inline image upload
                        String errorKey = json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONObject(MESSAGE).getString(MESSAGE); //No i18n
                        if("EMPTY_FILE_NOT_ALLOWED".equals(errorKey)) //No i18n
                        {
                            inlineCause.append(bnd.getString("inline.image.strip.email.notification.image.empty"));
                        }
                        else if("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(errorKey)) //No i18n
                        {
                            inlineCause.append(bnd.getString("inline.image.strip.email.notification.image.size.exceeded", new Object[]{MailUtilities.getInstance().getInlineImageMaxSizeUploadForMail()}));
                        }
                        else if("Pixel size limit exceded.".equals(errorKey)) //No i18n
                        {
                            inlineCause.append(bnd.getString("inline.image.strip.email.notification.image.pixel.size.exceeded")); 
                        }
                        else
                        {
                            inlineCause.append(bnd.getString("inline.image.strip.email.notification.unknown.error")); 
                        }
                        inlineCause.append("</li>"); //No i18n
                    });
                    
                    inlineCause.append("</ol></div>");  //No i18n
                    inlineImagesDebugInfo = inline.toString();
                    inlineImageStripCause = inlineCause.toString();
                }
                
                String attachmentCount = isAttachmentStripped ? incomingMail.strippedAttachmentMap.size()+" "+bnd.getString("sdp.common.attachments") : "";  //No i18n
                String inlineCount = isInlineImagesStripped ? bnd.getString("mail.inline.strip.count", new Object[]{incomingMail.strippedInlineImages.size()}) : ""; //No i18n
                
                String moduleDetails = getModuleDetailsForStrippedNotification(incomingMail, moduleIds);
                
                syslog.append("Attachment / Inline images stripped \n\n"); //No i18n
                syslog.append("Entity details: \n");  //No i18n
                syslog.append("Module: ").append(incomingMail.module).append("\n");  //No i18n
                syslog.append("Module Id: ").append((moduleIds.stream().map(String::valueOf).collect(Collectors.joining(",")))).append("\n\n"); //No i18n
                
                if(!attachmentDetails.isEmpty())
                {
                    // The HTML is flattened for the log. Closing tags with one- or two-letter
                    // names become line breaks. Then anything from a '<' to the last '>' on the
                    // same line is removed. For example, '<li>a</li>' first becomes '<li>a' plus a
                    // line break, and then 'a' plus a line break.
                    String attachment = attachmentDetails.replaceAll("</.{1,2}>", "\n"); //No i18n
                    attachment = attachment.replaceAll("<.*>", ""); //No i18n
                    syslog.append(attachment).append("\n\n");  //No i18n
                }
                if(!inlineImagesDebugInfo.isEmpty())
                {
                    syslog.append("Dropped inline images debugging info: \n\n"); //No i18n
                    String inline = inlineImagesDebugInfo.replaceAll("</.{1,2}>", "\n");  //No i18n
                    inline = inline.replaceAll("<.*>",""); //No i18n
                    syslog.append(inline); 
                }
                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "ATTACHMENT_INLINEIMAGE_STRIPPED", syslog.toString(), null, 2, 4);
                logger.log(Level.INFO, "{0}", syslog.toString());

                if(sendAttachmentStrippedNotification || incomingMail.canSendInlineStrippedNotification)
                {
                    logger.log(Level.INFO, "Going to send attachment/inline stripped notification");

                    String droppedItems = "", title = ""; //No i18n
                    // Title and count cover three cases: both kinds stripped with both notices
                    // allowed, attachments with attachment notices on, or inline images with
                    // inline notices allowed.
                    if(sendAttachmentStrippedNotification && incomingMail.canSendInlineStrippedNotification && isAttachmentStripped && isInlineImagesStripped)
                    {
                        droppedItems = attachmentCount + " " + bnd.getString("sdp.admin.common.and") + " " + inlineCount; //No i18n
                        title = bnd.getString("sdp.common.attachments") + "/" + bnd.getString("mail.inline.strip.count", new Object[]{""}).trim(); //No i18n
                        title = bnd.getString("sdp.attachment.strip.notify.title", new Object[]{title});
                    }
                    else if(sendAttachmentStrippedNotification && isAttachmentStripped)
                    {
                        droppedItems = attachmentCount;
                        title = bnd.getString("sdp.attachment.strip.notify.title", new Object[]{bnd.getString("sdp.common.attachments")});
                    }
                    else if(incomingMail.canSendInlineStrippedNotification && isInlineImagesStripped)
                    {
                        droppedItems = inlineCount;
                        title = bnd.getString("sdp.attachment.strip.notify.title",  new Object[]{bnd.getString("mail.inline.strip.count", new Object[]{""}).trim()}); 
                    }

                    descriptionContent = bnd.getString("sdp.attachment.strip.notify.content", new Object[]{droppedItems});

                    sb.append(descriptionContent).append("<br><br>"); //No i18n
                    // Attachment details are added whenever attachment notices are on.
                    // attachmentDetails is empty when no attachment was stripped.
                    if(sendAttachmentStrippedNotification)
                    {
                        sb.append(attachmentDetails);
                    }
                    if(incomingMail.canSendInlineStrippedNotification && isInlineImagesStripped)
                    {
                        sb.append(inlineImageStripCause);
                    }
                    sb.append(moduleDetails);
                    sb.append("<br>").append(bnd.getString("mail.attachment.strip.notify.contact"));

                    String description = sb.toString();
                    // Remaining newlines, such as those in the bundle texts, become <br> because
                    // the notice is HTML.
                    description = description.replaceAll("\n", "<br>");
                    
                    sendStrippedNotificationMail(incomingMail, moduleIds, title, description);
                }
        }

        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while sending attachment stripped notification",ex);
        }
    
    }

    /**
     * Delivers the stripped-items notice and records it against each affected record. For
     * requests, the notice goes through the V3 notification API once per request id, as a 'reply'
     * to the sender, with the system-error notifiers as copy recipients. For other modules, one
     * mail goes to the sender in reply to the original message. A notification row is then stored
     * for each record id, with the module's reply type and the sent message id. A failure for one
     * record is logged and the rest continue.
     */
    private void sendStrippedNotificationMail(IncomingMail incomingMail, List<Long> moduleIds, String title, String description)
    {
        try
        {
            logger.log(Level.INFO,"Going to send stripped notification - {0}",title);
            String finalNotifyType = getNotificationTypeForStrippedNotification(incomingMail);
            List<String> notifiers = getSystemErrorNotifiers();
            // The notifiers are joined with commas; an empty list is passed on as null.
            String systemErrorNotifiers = !notifiers.isEmpty() ? String.join(",", notifiers) : null;
            if("Request".equals(incomingMail.module))
            {
                moduleIds.forEach(moduleId1 -> 
                {
                    try{
                        NotificationV3APIUtil.getInstance().sendSystemNotificationsUsingAPI( title, description, "request", Boolean.TRUE, moduleId1, Entity.getByName("request_notification"), "reply", incomingMail.getFromAddress(), "text/html", systemErrorNotifiers, "E-Mail");//No i18n   
                    }  
                    catch(Exception ex1)
                    {
                        logger.log(Level.INFO,"Exception occurred in populating notification table",ex1);
                    }
                });
            }
            else
            {
                OutgoingMailBuilder builder = new OutgoingMailBuilder();
                builder = builder.setTitle(title).setDescription(description).setContentType("text/html").setToAddress(incomingMail.getFromAddress()).setCcAddress(systemErrorNotifiers).setInReplyTo(incomingMail.getMessageId()).setSystemNotification(true);
                OutgoingMail mail = builder.build();
                String messageId = NotificationFactory.getInstance().sendMail(mail);
                for (Long moduleId : moduleIds) 
                {
                    try
                    {
                        // The same builder is reused for each record, so only module, id, type and
                        // message id change between rows.
                        builder = builder.setModule(incomingMail.module).setModuleId(moduleId).setNotificationType(finalNotifyType).setMessageId(messageId);
                        NotificationFactory.getInstance().populateNotificationWithModule(builder.buildForNotification());
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO,"Exception occurred in populating notification table",e);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while sending attachment stripped notification ::{0}",ex);
        }
    }

    /**
     * Renders each file of one strip reason as list entries giving its name and display size. A
     * name carrying the suffix marker _!@#$ is cut at that marker when the marker appears after
     * the first character. A content-type entry is added only when one was recorded for the cut
     * name. A failure is logged and returns the entries built so far.
     */
    private String appendAttachmentDetails(HashMap<String,String> attachmentMap,SDResourceBundle bnd, IncomingMail incomingMail)
    {
        StringBuilder sb=new StringBuilder();
        try
        {
            if(!attachmentMap.isEmpty())
            {
                attachmentMap.forEach((name,size)->
                {
                    int index = name.indexOf("_!@#$"); //No i18n
                    if(index > 0)
                    {
                        name = name.substring(0, index);
                    }
                    sb.append(bnd.getString("sdp.attachment.strip.notify.attachdetails", new String[]{name, size}));
                    if(incomingMail.getContentTypeForAttachment(name)!=null) {
                        sb.append("<li><p>" + bnd.getString("sdp.common.content") + " : " + incomingMail.getContentTypeForAttachment(name)+"</p></li>"); //No i18n
                    }
                });
            }
        }
        catch(Exception ex)
        { 
            logger.log(Level.INFO,"Exception while constructing attachment details",ex);
        }
        return sb.toString();
    }

    /**
     * Formats one id into the given bundle message, passing it as a string argument.
     */
    private String doLongObjectTranslation(SDResourceBundle bnd,String key, Object id){
        return bnd.getString(key, new String[]{String.valueOf(id)});
    }

    /**
     * Writes the record part of the stripped-items notice and, as a side effect, adds each
     * affected record id to moduleIds for the caller. For Request it lists each created request,
     * with its conversation id when present: inline for one request, as a bulleted list for
     * several. For other modules it names the single record in incomingMail.entityId, using a
     * Change, Release or custom-module label. Any other module gets only the introduction.
     */
    private String getModuleDetailsForStrippedNotification(IncomingMail incomingMail, List<Long> moduleIds){
        StringBuilder sb = new StringBuilder();
        try
        {
            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            if("Request".equals(incomingMail.module))  
            {
                sb.append(bnd.getString("mail.attachment.strip.notify.request.content", new String[]{incomingMail.subject}));
                RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
                ArrayList<HashMap<String,Long>> addedRequestList = requestMail.addedRequestList;
                if(addedRequestList != null && !addedRequestList.isEmpty())
                {
                    if(addedRequestList.size() == 1)
                    {
                        HashMap<String,Long> workOrderMap = addedRequestList.get(0);
                        Long moduleId = workOrderMap.get("requestId");
                        moduleIds.add(moduleId);
                        sb.append(doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.requestid", moduleId));
                        
                        Long value;
                        if((value = workOrderMap.get("conversationId")) != null)
                        {
                            sb.append(doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.conversationid", value));
                        }               
                    }
                    else
                    {
                        sb.append("<ul>"); //No i18n
                        for (HashMap<String,Long> workOrderMap : addedRequestList)
                        {
                            Long moduleId = workOrderMap.get("requestId");
                            moduleIds.add(moduleId);
                            sb.append("<li>").append(doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.requestid", moduleId)); //No i18n
                            
                            Long value;
                            if((value = workOrderMap.get("conversationId")) != null)
                            {
                                sb.append(doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.conversationid", value));
                            }
                            sb.append("</li>"); //No i18n
                        }
                        sb.append("</ul>"); //No i18n
                    }
                }
            }
            else
            {
                sb.append(bnd.getString("mail.attachment.strip.notify.conversation.content", new String[]{incomingMail.subject}));
                moduleIds.add(incomingMail.entityId);
                String entityKey = "";
                if(CHANGE.equals(incomingMail.module))
                {
                    entityKey = doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.changeid", incomingMail.entityId);
                }
                else if(RELEASE.equals(incomingMail.module))
                {
                    entityKey = doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.releaseid", incomingMail.entityId);
                }
                else if((incomingMail.module != null) && (incomingMail.module.startsWith(CM_PREFIX)))
                {
                    CustomMail customMail = (CustomMail)incomingMail.moduleBean;
                    entityKey = bnd.getString("sdp.attachment.strip.notify.module", new String[]{customMail.getModuleDetails().getDisplayValue()});
                    entityKey = entityKey + doLongObjectTranslation(bnd, "sdp.attachment.strip.notify.moduleid", incomingMail.entityId);
                }
                sb.append(entityKey);
            }
        }  
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while getting module details for attachment stripped notification",ex);
        }
        return sb.toString();
    }

    /**
     * Maps the module to the notification type stored with the stripped notice: reply, CHG_REPLY,
     * RLS_REPLY, or outgoing for cm_ modules. Anything else gets an empty string.
     */
    private String getNotificationTypeForStrippedNotification(IncomingMail incomingMail){
        String notifyType = "";
        try
        {
            if("Request".equals(incomingMail.module))
            {
                notifyType = "reply";
            }
            else if(CHANGE.equals(incomingMail.module))
            {
                notifyType="CHG_REPLY";
            }
            else if(RELEASE.equals(incomingMail.module))
            {
                notifyType="RLS_REPLY";
            }
            else if((incomingMail.module != null) && (incomingMail.module.startsWith(CM_PREFIX)))
            {
                notifyType="outgoing";
            }  
        }     
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while getting notification type for attachment stripped notification",ex);
        }
        return notifyType;
    }

    /**
     * Returns the trimmed addresses of the users configured for e-mail system-error notices, but
     * only when EmailSystemError is 'on' in any case. ESCALATETOID is read as a long and expanded
     * through getUsersToNofity. Failures, including a non-numeric id, are logged and return
     * whatever was collected.
     */
    private List<String> getSystemErrorNotifiers(){
        List<String> notifiers = new ArrayList<>();
        try
        {   
            String notifySystemError = GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError","SystemErrorNotification"); //No i18n
            if("on".equalsIgnoreCase(notifySystemError)) //No i18n
            {
                String escalateToId = GlobalConfigUtil.getInstance().getGlobalConfigValue("ESCALATETOID","SystemErrorNotification"); //No i18n
                Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(Long.valueOf(escalateToId),"E-Mail");
                hash.forEach((key,value) -> 
                {
                    notifiers.add(value.toString().trim());
                });    
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while getting system error notifiers",ex);
        }
        return notifiers;
    }
    
    /**
     * Sends the antivirus-strip notice, driven by avScanDetails. descKey picks the introduction,
     * moduleId and subModuleId name the keys read from each added-entity map, and the matching
     * i18n keys label them. For modules other than request, one mail goes to toAddress in reply to
     * messageId, and a notification row is stored per added entity. For request, the V3
     * notification API is called once per added entity, so a request with no added entities gets
     * no notice.
     */
    public void sendAttachmentStrippedAVScanNotificationMail(HashMap<String,String> attachmentMap,IncomingMail incomingMail, String subject, String messageId, String toAddress)
    {
        logger.log(Level.INFO,"Going to send attachment stripped notification");
        try{
            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            String title = bnd.getString("sdp.attachment.av.scan.strip.notify.title");
            
            StringBuilder sb = new StringBuilder();
            HashMap<String,Object> avScanDetails = incomingMail.avScanDetails;
            sb.append("<html><body>").append(bnd.getString((String)avScanDetails.get("descKey"), new String[]{subject}));
            ArrayList<HashMap<String, Long>> addedData = (ArrayList<HashMap<String, Long>>) avScanDetails.get("addedEntityData");
            String moduleIdStr = (String)avScanDetails.get("moduleId");
            String subModuleIdStr = (String)avScanDetails.get("subModuleId");
            String moduleI18nkey = (String)avScanDetails.get("moduleI18nKey");
            String subModuleI18nkey = (String)avScanDetails.get("subModuleI18nKey");
            String moduleName = (String)avScanDetails.get("module");
            String notifType = (String)avScanDetails.get("notifType");

            if(addedData != null && !addedData.isEmpty())
            {
                if(addedData.size() == 1)
                {
                    HashMap<String, Long> dataMap = addedData.get(0);
                    sb.append(doLongObjectTranslation(bnd, moduleI18nkey, dataMap.get(moduleIdStr)));              
                    Object value;
                    if((value = dataMap.get(subModuleIdStr)) != null)
                    {
                        sb.append(doLongObjectTranslation(bnd, subModuleI18nkey, value));
                    }
                }
                else
                {
                    sb.append("<ul>");
                    for (HashMap<String, Long> dataMap : addedData) 
                    {
                        sb.append("<li>").append(doLongObjectTranslation(bnd, moduleI18nkey, dataMap.get(moduleIdStr)));
                        
                        Object value;
                        if((value = dataMap.get(subModuleIdStr)) != null)
                        {
                            sb.append(doLongObjectTranslation(bnd, subModuleI18nkey, value));
                        }
                        sb.append("</li>");
                    }
                    sb.append("</ul>");
                }
            }
            sb.append("<br/>").append(bnd.getString("sdp.attachment.av.scan.strip.notify.attach")).append("<ul>");
            if(attachmentMap != null)
            {
                for (Object key : attachmentMap.keySet()) 
                {
                    String name = (String)key;
                    int index;
                    // The suffix marker is cut wherever it occurs, including at position 0,
                    // whereas appendAttachmentDetails cuts only after the first character.
                    if((index = name.indexOf("_!@#$")) != -1) { //No i18n
                        name = name.substring(0, index);
                    }
                    sb.append(bnd.getString("sdp.attachment.av.scan.strip.notify.attachdetails", new String[]{name, attachmentMap.get(key)}));
                }
            }
            sb.append("</ul><br/></body></html>");
            
            if(!"request".equalsIgnoreCase(moduleName)) //No i18n
            {
                OutgoingMailBuilder builder = new OutgoingMailBuilder();
                builder = builder.setTitle(title).setDescription(sb.toString()).setToAddress(toAddress).setInReplyTo(messageId).setContentType("text/html");
                OutgoingMail outgoingMail = builder.build();
                messageId = NotificationFactory.getInstance().sendMail(outgoingMail);
                
                if(addedData != null && !addedData.isEmpty())
                {
                    for(HashMap<String, Long> dataMap: addedData)
                    {
                        builder = builder.setModule(moduleName).setModuleId(dataMap.get(moduleIdStr)).setNotificationType(notifType).setMessageId(messageId);
                        NotificationFactory.getInstance().populateNotificationWithModule(builder.buildForNotification());
                    }
                }
             } 
             else 
             {
                if(addedData != null && !addedData.isEmpty())
                {
                    for(HashMap<String, Long> dataMap: addedData)
                    {
                        NotificationV3APIUtil.getInstance().sendSystemNotificationsUsingAPI( title, sb.toString(), "request", Boolean.TRUE, dataMap.get(moduleIdStr), Entity.getByName("request_notification"), notifType, toAddress, "text/html", null, "E-Mail");//No i18n     
                    }
                }
             }
            logger.log(Level.INFO,"Attachment stripped notification sent successfully");
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while sending attachment stripped notification",ex);
        }
    }

    /**
     * Writes a fetch failure to the system log. The entry holds the exception message, plus the
     * mail's basic details when a mail is attached, and the root cause. In both the message and
     * the cause, <br> tags become newlines. The exception's type and action codes are passed
     * through unchanged. Every failure inside is swallowed.
     */
    public void populateMailLog(FetcherException fetcherException)
    {
        try
        {
            String message = fetcherException.getMessage();
            if(fetcherException.incomingMail!=null)
            {
                message = message + "\n\nDetails of the mail : "+fetcherException.incomingMail.getBasicDetails();
            }
            message = message.replaceAll("<br>", "\n");
            String cause = MailUtilities.getInstance().getRootCauseAsString(fetcherException);
            if(cause.contains("<br>"))
            {
               cause = cause.replaceAll("<br>", "\n");
            }
            populateMailLog(message, cause, fetcherException.type, fetcherException.action);
        }
        catch(Exception e)
        {}
    }
    
    /**
     * Stores one MAIL_FETCHING entry with an empty second argument; errors are swallowed so that
     * logging never interrupts fetching.
     */
    public void populateMailLog(String message, String cause, int type, int action)
    {
        try
        {
            ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", message, cause, type, action);
        }
        catch(Exception e)
        {}
    }

    /**
     * Reads the bouncedmail flag from EMAIL_PROCESSING. Only 'true' in any case enables it, and a
     * lookup failure gives false.
     */
    public boolean isBouncedMailEnabled()
    {
        try
        {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("bouncedmail","EMAIL_PROCESSING")); //No i18n
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getting bouncedmail configuration from DB",ex);
            return false;
        }
    }

    /**
     * A mail counts as bounced or automatic when its Return-Path is exactly '<>', or when an
     * Auto-Submitted header is present with any value other than 'no' in any case. For example,
     * 'auto-replied' gives true, while 'No' gives false. Header names are looked up in lowercase,
     * so getAllHeaders must key them that way.
     */
    public boolean isBouncedMail(IncomingMail incomingMail){
        HashMap<String,String> allHeadersMap = incomingMail.getAllHeaders();
        String returnPath = allHeadersMap.get("return-path");
        String autoSubmitted = allHeadersMap.get("auto-submitted");
        logger.log(Level.INFO,"Auto submitted header ::{0}",autoSubmitted);
        if("<>".equals(returnPath)) //No i18n
        {
            logger.log(Level.INFO,"##### The mail with subject ::{0} is a bounced mail since return-path header is <>", incomingMail.subject); //No i18n
            return true;
        }
        if(autoSubmitted != null)
        {
            if("no".equalsIgnoreCase(autoSubmitted))
            {
                logger.log(Level.INFO,"Value of auto-submitted header is 'no'. Hence, not marking this mail as bounced mail");
                return false;
            }
            logger.log(Level.INFO,"##### The mail with subject ::{0} is an auto-generated mail", incomingMail.subject);
            return true;
        }
        return false;
    }

    /**
     * True when the address belongs to a user whose SDUser STATUS is BLOCKED. The address may
     * match as a primary contact e-mail (AaaContactInfo through AaaUserContactInfo) or as a
     * secondary address in RequesterEMailIDs. Both queries always run, and the primary result is
     * checked first. Address and status comparisons pass the case flag false.
     */
    public boolean isBlockedUserMail(String fromAdd) throws Exception {
        boolean blockedUserMail = false;
        Long userId = null;
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlImpl.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 2));
        sqlImpl.addJoin(new Join("AaaUserContactInfo", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2));
        Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), (Object) fromAdd, 0, false);
        c = c.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0, false)); //No i18n
        sqlImpl.setCriteria(c);
        DataObject emailDO = DataAccessUtil.getInstance().get(sqlImpl);

        SelectQueryImpl sqlSecEmail = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
        sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
        sqlSecEmail.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlSecEmail.addJoin(new Join("RequesterEMailIDs", "SDUser", new String[] {"USERID"}, new String[] {"USERID"}, 2));
        Criteria secEmailCri = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), (Object) fromAdd, 0, false);
        secEmailCri = secEmailCri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0, false)); //No i18n
        sqlSecEmail.setCriteria(secEmailCri);
        DataObject secEmailDO = DataAccessUtil.getInstance().get(sqlSecEmail);
        if(emailDO.containsTable("AaaUserContactInfo"))
        {
            userId = (Long) emailDO.getFirstValue("AaaUserContactInfo", "USER_ID");
        }
        else if(secEmailDO.containsTable("RequesterEMailIDs")) //No i18n
        {
            userId = (Long) secEmailDO.getFirstValue("RequesterEMailIDs", "USERID");
        }
        if(userId != null)
        {
            blockedUserMail = true;
        }
        logger.log(Level.FINE,"User with email address===>{0} is blocked : {1}", new Object[]{fromAdd,blockedUserMail});
        return blockedUserMail;
    }   
   
    /**
     * A mail can count as rejected only in MSP or SCP setups with unapproved requesters enabled. A
     * DEFAULT_REQUESTER_APPROVAL value of '0' turns the check off. Any other value looks the
     * address up in RejectedEmail and returns true when a row exists.
     */
    public boolean isRejectedUserMail(String fromAdd) throws Exception {
        if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
            String requesterApproval = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");
            if("0".equals(requesterApproval)) //No i18n
            {
                return false;
            }
            Criteria crit = new Criteria(Column.getColumn("RejectedEmail", "EMAILID"), fromAdd, 0);
            DataObject rejectedEmailDO = DataAccessUtil.getInstance().get("RejectedEmail", crit);
            boolean isRejectedEMail = rejectedEmailDO.containsTable("RejectedEmail"); //No i18n
            if(isRejectedEMail) {
                logger.log(Level.FINE, "User with email address===> {0} is in the rejected email list : {1}", new Object[]{fromAdd, isRejectedEMail});
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a file name unique by inserting '_' and System.nanoTime() before the extension, which
     * starts at the last '.'. The base is shortened so the result fits in 250 characters. For
     * example, 'report.pdf' with a nanoTime of 123456 becomes 'report_123456.pdf'. With a
     * 300-character base and the 14-character suffix '_123456789.pdf', the base is cut to 236.
     */
    public String getNanoTimedFileName(String fileName) {
        logger.log(Level.INFO,"Inside getNanoTimedFileName - before :: {0}", fileName);
        String name = fileName;
        String ext = "";
        String nanoTime = "_" + System.nanoTime();
        int attIndex = fileName.lastIndexOf(".");
        if(attIndex != -1) {
            name = fileName.substring(0,attIndex);
            ext = fileName.substring(attIndex);
        }
        String nano_extn = nanoTime + ext;
        int max_char = 250 - nano_extn.length();
        if(name.length() > max_char) {
            name = name.substring(0,max_char);
        }
        name = name + nano_extn;
        logger.log(Level.INFO,"after :: {0}", name);
        return name;
    }   

    /**
     * Recursively converts a Map into a JSONObject, turning nested Maps into JSONObjects and Lists
     * into JSONArrays. Keys are cast to String, so a non-String key throws ClassCastException.
     */
    public JSONObject mapToJSONObject(Map map){
        JSONObject jsonObject = new JSONObject();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof Map) {
                value = mapToJSONObject((Map) value);
            }
            else if (value instanceof List) {
                value = listToJSONArray((List) value);
            }
            jsonObject.put((String)key, value);
        }
        return jsonObject;
    }

    /**
     * List counterpart of mapToJSONObject; element order is kept.
     */
    public JSONArray listToJSONArray(List list){
        JSONArray jsonArray = new JSONArray();
        for (Object element : list) {
            if (element instanceof Map) {
                element = mapToJSONObject((Map) element);
            }
            else if (element instanceof List){
                element = listToJSONArray((List) element);
            }
            jsonArray.put(element);
        }
        return jsonArray;
    }
    
    /**
     * Parses raw MIME text with the shared session, turning the text into bytes with the platform
     * default charset. Null or empty text, or a parse failure, gives null.
     */
    public MimeMessage getMimeMessageFromMimeContent(String mimeContent){
        MimeMessage message = null;
        try {
            if(!MailUtilities.isNullOrEmptyString(mimeContent)){
                message = new MimeMessage(DEFAULT_SESSION, new ByteArrayInputStream(mimeContent.getBytes()));
            }else{
                logger.log(Level.INFO, "Given MimeContent is empty or null. So, MimeMessage object is not formed");
            }            
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception while constructing MimeMessage object from the mimeContent",ex);
        }

        return message;
    }
    
    /**
     * Joins the bare addresses, without display names, into a lowercase, trimmed, comma-separated
     * string. Each address is passed through decodeMime. An address that cannot be parsed or
     * decoded is logged and its text left out.
     */
    public String addressToString(Address[] addresses) 
    {
        StringBuilder sb = new StringBuilder();
        for(int j=0;j<addresses.length;j++) 
        {
        	if(j>0) 
        	{
        		sb.append(",");
        	}
            String prr; 
            try 
            { 
                InternetAddress inAdd = new InternetAddress(addresses[j].toString());
                prr = inAdd.getAddress();
                prr = decodeMime(prr);
            } 
            catch(Exception e) 
            {
            	logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : addressToString()");
                logger.log(Level.SEVERE,"Exception in getting processing addressToString :: Unable to resolve address", e);
                continue;
            }
            sb.append(prr.toLowerCase().trim());
        }
        return sb.toString();
    }
    
    /**
     * Converts plain-text layout to HTML: each tab becomes four non-breaking spaces and each
     * newline a <br>. Null or empty input gives an empty string.
     */
    public String replaceTxtToHtml(String stringToBeReplaced) 
    {
        String resString = "";
        if(stringToBeReplaced != null && !stringToBeReplaced.equals("")) 
        {
            stringToBeReplaced = stringToBeReplaced.replaceAll("\t","&nbsp;&nbsp;&nbsp;&nbsp;") ;
            stringToBeReplaced = stringToBeReplaced.replaceAll("\n", "<br>");
            return  stringToBeReplaced;
        }
        return resString;
    }
    
    /**
     * For mails without an HTML part, builds htmlContent from the plain text. Angle brackets are
     * escaped before newlines become <br>. The inserted tags therefore stay tags, while any '<' or
     * '>' typed by the sender shows as text.
     */
    public void handlePlainTextMails(IncomingMail incomingMail) 
    {
        try 
        {
            if (!incomingMail.hasHtml) 
            {
                incomingMail.htmlContent = replaceTxtToHtml(handlePlainTextMails(incomingMail.plainTextContent));
            }
        } 
        catch (Exception ex) 
        {
            logger.log(Level.SEVERE, "Exception while handling plain text mails", ex);
        }
    }
    
    /**
     * Escapes '<' and '>' as entities; '&' is left as it is.
     */
    public String handlePlainTextMails(String textContent) 
    {
        textContent = textContent.replaceAll("<", "&lt;");
        textContent = textContent.replaceAll(">", "&gt;");
        return textContent;
    }

    /**
     * Returns the ids of logged-in technicians who hold the SDAdmin role. A role check that throws
     * counts as not an admin. Any other failure returns an empty list.
     */
    public ArrayList<Long> getLoggedInSDAdmins() {
        ArrayList<Long> loggedInTechs = new ArrayList<Long>();
        try {
            ArrayList<String> techs = NotificationUtil.getInstance().getLoggedInTechinicans();
            loggedInTechs = (ArrayList<Long>) techs.stream().filter(techId-> {
                try {
                    return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(techId));
                } catch (Exception ex1) {
                    logger.log(Level.SEVERE, "Exception while getting SDAdmins",ex1);
                }
                return false;
            }).map(Long::valueOf).collect(Collectors.toCollection(ArrayList::new));
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting logged in SDAdmins", ex);
        }
        return loggedInTechs;
    }

    /**
     * Classifies an error message as a connectivity problem when its lowercased text contains any
     * of the listed fragments. Matching is by substring, so surrounding context does not matter. A
     * null message never counts.
     */
    public boolean isConnectivityException(String errorMsg) {
        if(errorMsg != null) {
            errorMsg = errorMsg.toLowerCase();
            return (   errorMsg.contains("connection reset")
                    || errorMsg.contains("read timed out")
                    || errorMsg.contains("operation timed out")
                    || errorMsg.contains("(503)service unavailable")
                    || errorMsg.contains("internal server error")
                    || errorMsg.contains("this connection to store is dead")
                    || errorMsg.contains("connection closed")
                    || errorMsg.contains("lost folder connection to server")
                    || errorMsg.contains("no server unavailable")
                    || errorMsg.contains("unexpected end of zlib input stream")
                    || errorMsg.contains("the specified attachment id is invalid")
                    || errorMsg.contains("parseerror at") //No i18n
                    || errorMsg.contains("the specified object was not found in the store")
                    || errorMsg.contains("premature end of chunk coded message body")
                    || errorMsg.contains("ssl peer shut down incorrectly")
                    || errorMsg.contains("unexpected event type") //No i18n
                    || errorMsg.contains("failed to respond")
                    || errorMsg.contains("messagingexception while handling the mail")
                    );
        }
        return false;
    }

    /**
     * Counts consecutive connectivity failures in MailFetcher's shared retry value and raises an
     * alert once the count passes a threshold. The threshold is CONSECUTIVE_RETRY_THRESHOLD capped
     * at 30, or 5 when the value is missing or not a number. With a threshold of 5, calls one to
     * five store counts 1 to 5. The sixth call sees 6, sends the alert when notifications are
     * enabled, and resets the count to 0. The reset happens even when notifications are disabled.
     */
    public void notifyConnectivityIssue()
    {
        Long actualRetries = MailFetcher.getConnectivityRetryValue();
        // A null counter means no failure has been counted yet, so this call counts as the first.
        actualRetries = actualRetries == null ? 1 : actualRetries+1;
        long threshold;
        try{
            threshold = Math.min(Long.parseLong(MailUtilities.getInstance().getMailConfigValue("FETCHING_MAILBOX_CONNECTIVITY", "CONSECUTIVE_RETRY_THRESHOLD")),30);
        }
        catch(NumberFormatException|NullPointerException ex){
            threshold = 5;
        }
        logger.log(Level.INFO,"Number of retries {0} and threshold value {1}", new Object[] {actualRetries, threshold});
        if(actualRetries > threshold)
        {
            // Only 'true' in any case enables the alert, and it gates both the tech-space notice
            // and the system-error notice.
            if("true".equalsIgnoreCase(MailUtilities.getInstance().getMailConfigValue("FETCHING_MAILBOX_CONNECTIVITY", NOTIFICATION_ENABLED))) //No i18n
            {
                logger.log(Level.INFO,"Going to send mailfetching-connectivity-issue notification");
                MailUtilities.getInstance().notifyTechSpace("mailfetching-connectivity-issue");
                String content = "";
                try{
                    SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                    // Because the count resets each time it passes the threshold, the alert always
                    // fires at threshold + 1 failures, and that is the number shown.
                    content = bnd.getString("notification.mailfetching.connectivity.notif.content", new Object[]{threshold+1});
                    content = content + " [<a href=\"" + bnd.getString("notification.mailfetching.connectivity.kb") + "\" target=\"_blank\">" + bnd.getString("ae.admin.banner.dbperformance.knowmore") + "</a>]";
                }
                catch(Exception ex){
                    logger.log(Level.SEVERE,"Exception while getting content for mailfetching-connectivity-issue notification",ex);
                }
                try
                {              
                    WorkOrderUtil.getInstance().notifySystemError("ERROR: Mails not fetched",content);
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE,"Exception while sending mailfetching-connectivity-issue notification",ex);  
                }
            } 
            MailFetcher.setConnectivityRetryValue((long) 0);           
        }
        else
        {
            MailFetcher.setConnectivityRetryValue(actualRetries);
        }
    }

    /**
     * Normalises an attachment file name for storage. After trimming, carriage returns and tabs
     * are removed and newlines become spaces. Script extensions are neutralised by
     * processFileName, and every character in the special-character set becomes '_'. '.eml' is
     * appended when requested, and the result is cut to 250 characters. For example, 'a:b?.txt'
     * with the built-in set becomes 'a_b_.txt'.
     */
    public String replaceSpecialCharactersForMailAttachments(String fileName,boolean appendEmlExtension) 
    {

        logger.log(Level.INFO,"Inside MailAPI.replaceSpecialCharactersForMailAttachments - before replacement :: {0}", fileName);
        fileName = fileName.trim(); 
        fileName = fileName.replaceAll("\r","");
        fileName = fileName.replaceAll("\t","");
        fileName = fileName.replaceAll("\n", " "); // file name should be single line only.
        fileName = processFileName(fileName);
        String splCharRegex = SPECIAL_CHARACTERS_IN_FILE_NAME;
        if(regexFromDBForSplCharAttachment!=null)
        {
            splCharRegex = regexFromDBForSplCharAttachment;
        }
        // Pattern.quote inside the brackets makes every character of the set a literal member of
        // the class, so regex metacharacters in a configured set need no escaping.
        fileName = fileName.replaceAll("["+Pattern.quote(splCharRegex)+"]","_");
        // '.eml' is added before the length cut, so it counts toward the 250 limit and survives as
        // the extension.
        fileName = appendEmlExtension? fileName + ".eml" : fileName;
        
        // Keep the file name within 250 characters
        fileName =  trimFileNameLength(fileName);

        logger.log(Level.INFO,"after replacement :: {0}", fileName);
        return fileName;
    }

    /**
     * Names ending in .jsp, .php, .cgi or .pl (case-sensitive) get '.txt' appended, so 'x.php'
     * becomes 'x.php.txt'. Four spaces are prepended before trimFileNameLength and trimmed off
     * afterwards; this reserves four characters for '.txt'. For example, a 260-character name is
     * cut to 250 including the spaces. That leaves 246 characters, which end at 250 with '.txt'.
     * Any exception returns the input unchanged.
     */
    private String processFileName(String fName)
    {
        String processedFileName ;
        try
        {
            if(fName.endsWith(".jsp") || fName.endsWith(".php") || fName.endsWith(".cgi") || fName.endsWith(".pl")) {
                logger.log(Level.INFO,"Inside processFileName : {0}", fName);
                processedFileName = trimFileNameLength("    "  + fName).trim() + ".txt";	
            }else{
            	processedFileName = fName;
            }
        }
        catch( Exception e)
        {
            processedFileName = fName;
            logger.log(Level.SEVERE,"Exception in getting processedFileName......so returing the input argument",e);
        }
        return processedFileName;
    }
    
    /**
     * Names of up to 250 characters are left alone. Longer ones keep the extension from the last
     * '.' and cut the base so the total is exactly 250. For example, a 300-character name ending
     * in '.pdf' keeps 246 base characters plus '.pdf'.
     */
    private String trimFileNameLength(String fileName)
    {
    	if(fileName.length() > 250) {
            int dot = fileName.lastIndexOf(".");	
            String extn = "";
            if(dot!=-1) {
                extn = fileName.substring(dot);
                fileName = fileName.substring(0,dot);				
            }
            fileName = fileName.substring(0,250-extn.length()) + extn;
        }
    	return fileName;
    }

    /**
     * Flags the mail when its sender was a BCC recipient of the notification it replies to. The
     * recipient table depends on the module: RequestNotification_Recipients for Request, and
     * Notification_Recipients otherwise. Nothing is set when no reply notification id is known.
     * Addresses are lowercased and trimmed on both sides before comparing.
     */
    public void replyFromBCCRecipient(IncomingMail incomingMail) {
        Long notifyId = incomingMail.notificationIdForReplyId;
        if(notifyId != null) {
            ArrayList<String> bccList = new ArrayList<String>();
            if(incomingMail.module.equalsIgnoreCase("Request")) {
                bccList = getBccRecipients(notifyId, "RequestNotification_Recipients");
            }
            else {
                bccList = getBccRecipients(notifyId, "Notification_Recipients");
            }
            incomingMail.isMailFromBCCRecipient = bccList.contains(incomingMail.getFromAddress().toLowerCase().trim());
        }
    }

    /**
     * Lists the lowercased, trimmed BCC addresses of one notification from the given recipients
     * table, comparing TO_CC_BCC with the case flag false. Failures are logged and return the list
     * collected so far.
     */
    public ArrayList<String> getBccRecipients(Long notificationId, String tableName) {
        ArrayList<String> bccList = new ArrayList<String>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(new Column(tableName,"NOTIFICATIONID"));
            sq.addSelectColumn(new Column(tableName,"RECIPIENT_EMAIL"));
            sq.addSelectColumn(new Column(tableName,"TO_CC_BCC"));
            Criteria cri = new Criteria(new Column(tableName,"TO_CC_BCC"),"bcc",0, false);
            cri = cri.and(new Criteria(new Column(tableName,"NOTIFICATIONID"),notificationId,0));
            sq.setCriteria(cri);
            DataObject notifyDO = DataAccessUtil.getInstance().get(sq);
            if(notifyDO.containsTable(tableName)) {
                Iterator itr = notifyDO.getRows(tableName, (Criteria) null);
                while(itr.hasNext()) {
                    Row r = (Row) itr.next();
                    bccList.add(r.getString("RECIPIENT_EMAIL").toLowerCase().trim());
                }
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting bcc recipients",ex);
        }
        return bccList;
    }

    /**
     * Returns the request's BCC recipients from WorkOrder_Recipients as a lowercase comma list, or
     * null when there are none or the lookup fails. Each address is prefixed with a comma and the
     * first character is dropped at the end, so addresses a and b give 'a,b'.
     */
    public String getBccAddressForRequest(Long woID) {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("WorkOrder_Recipients");
            // criteria for selecting only bcc users
            Criteria cri = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woID, 0);
            cri = cri.and(new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "BCC", 0, false));
            DataObject recipientDO = DataAccessUtil.getInstance().get(tableNames, cri);
            if (recipientDO.containsTable("WorkOrder_Recipients")) {
                StringBuffer sb = new StringBuffer();
                Iterator itr = recipientDO.getRows("WorkOrder_Recipients");
                while(itr.hasNext()) {
                    Row recipientRow = (Row) itr.next();
                    sb.append(",").append(recipientRow.getString("RECIPIENT_EMAIL").toLowerCase().trim());
                }
                return sb.substring(1);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting bcc address for request", ex);
        }
        return null;
    }
    
    /**
     * True when the request id is non-null and the request has at least one BCC recipient.
     */
    public boolean isBccMail(Long workorderId) 
    {
    	return ((workorderId != null) && (getBccAddressForRequest(workorderId) != null));
    }
    
    /**
     * Decodes MIME encoded words in a header value such as a subject or attachment name. Text not
     * starting with '=?' is returned trimmed but otherwise unchanged. The iso-8859-8-i label is
     * rewritten to iso-8859-8, in upper- and lowercase forms, before decoding. Parse and charset
     * errors are logged and rethrown.
     */
    public String decodeMime(String encodedText) throws Exception {
        encodedText = encodedText.trim();
        if(encodedText.toLowerCase().contains("iso-8859-8-i")) {
            encodedText = encodedText.replaceAll("=\\?ISO-8859-8-I\\?","=\\?ISO-8859-8\\?");
            encodedText = encodedText.replaceAll("=\\?iso-8859-8-i\\?","=\\?iso-8859-8\\?");
        }
        if(encodedText.startsWith("=?")) {
            try{
                String subjectOrAttchmentName= MimeUtility.unfold(encodedText);
                // Runs only when the unfolded text contains at least one complete encoded word.
                if(subjectOrAttchmentName.replaceAll("=\\?.+\\?=", "").length()!=subjectOrAttchmentName.length()){
                    Pattern pat=Pattern.compile("=\\?.+?\\?[BQ]\\?");
                    Matcher m = pat.matcher(subjectOrAttchmentName);
                    String matchedValue = "";
                    boolean uniformBase64Encoded = false;
                    if(m.find()) {
                        matchedValue = m.group();
                        // All occurrences of the first word's '=?charset?B?' or '=?charset?Q?'
                        // prefix are removed. If no other prefix remains, every encoded word uses
                        // the same charset and encoding.
                        String justEncodings= subjectOrAttchmentName.replaceAll(Pattern.quote(matchedValue), "");
                        uniformBase64Encoded=!pat.matcher(justEncodings).find();
                    }
                    // padded is true when an encoded word's payload ends with '=' right before its
                    // '?=' and more text follows.
                    boolean padded=Pattern.compile("=\\?.+?\\?[BQ]\\?.*?=\\?=.+?").matcher(subjectOrAttchmentName).find();
                    if(uniformBase64Encoded && !padded){
                        // Only for uniform, unpadded words, the boundary between adjacent words is
                        // removed, merging them into one encoded word before decoding. For
                        // example, '=?UTF-8?B?AAAA?= =?UTF-8?B?BBBB?=' becomes
                        // '=?UTF-8?B?AAAABBBB?='.
                        subjectOrAttchmentName=subjectOrAttchmentName.replaceAll("\\?=\\s+=\\?.+?\\?[BQ]\\?","");
                    }
                }
                subjectOrAttchmentName=MimeUtility.decodeText(subjectOrAttchmentName);
                // for word strings like =?Windows-1252?Q?Przyj=EAcie_potwierdzone=3A_HELPDESKPLUS?=
                encodedText = encodedText.equals(subjectOrAttchmentName) ? MimeUtility.decodeWord(encodedText): subjectOrAttchmentName;
            } catch(ParseException | UnsupportedEncodingException ex) {
                logger.log(Level.INFO,"Failed to decode. So returning {1}",encodedText);
                throw ex;
            }   
        }
        return encodedText;
    }
    
    /**
     * Fills the work-order bean from email commands found in the newest part of the plain text. If
     * the bean is still empty afterwards, that part is removed from the content and the following
     * part is parsed once. Failures are logged and leave the bean as it was filled so far.
     */
    public void parseEmailCommands(IncomingMail incomingMail, WorkOrder requestMailPropertyBean) {
        String mailContent = incomingMail.plainTextContent;
        try {
            String latestMail = getFirstMailContentFromPlainText(mailContent);
            RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(latestMail,requestMailPropertyBean, incomingMail.userId);
            if ( requestMailPropertyBean.length() == 0 ) {
                mailContent=mailContent.replace(latestMail, "");
                latestMail = getFirstMailContentFromPlainText(mailContent);
                RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(latestMail,requestMailPropertyBean, incomingMail.userId);
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while parsing email commands",ex);
        }
    }

    /**
     * Sends the newest part of the plain text to the AI query handler with the action 'parser' and
     * returns its result JSON. On failure the stack trace is printed and an empty JSON object is
     * returned.
     */
    public JSONObject parseZiaCommands(IncomingMail incomingMail) {
        String mailContent = incomingMail.plainTextContent;
        JSONObject ziaCommands = new JSONObject();
        String latestMail = getFirstMailContentFromPlainText(mailContent);
        QueryParameter qrParameter = new QueryParameter();
        qrParameter.setActionName("parser").setQueryString(latestMail);
        try{
        ziaCommands = ZiaOperationHandler.getInstance().queryData(qrParameter);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return ziaCommands;
    }
    
    /**
     * Removes the subject marker of the chosen parsing method (email command or AI parser)
     * case-insensitively; any other method leaves the subject unchanged.
     */
    public String getParserStringReplacedSubject(IncomingMail incomingMail)
    {
        String subject = incomingMail.subject;
        EmailCommandConfig emailCommandConfig = EmailCommandConfig.getEmailCommandConfig();
        if(incomingMail.parsingMethod.equals("EMAILCOMMAND"))
        {
            subject = replaceParseString(subject, emailCommandConfig.getEmailCommandSubjectId());
        }
        else if(incomingMail.parsingMethod.equals("ZIAPARSER"))
        {
            subject = replaceParseString(subject, emailCommandConfig.getZiaParserSubjectId());
        }
        return subject;
    }   
    
    /**
     * Cuts a plain-text thread down to its newest message. When an outgoing address is configured,
     * the text is first cut where that address first appears followed by '>', as in a quoted
     * '<address>'. Then the first 'From:' after position 0, or else the first '---- On', marks the
     * cut, and the marker itself is kept at the end. getCurrentMailContentFromBlockquote uses the
     * last marker and cuts before it.
     */
    public String getFirstMailContentFromPlainText(String mailContent) {      
        try {
            ArrayList<String> logPrints = new ArrayList<String>();
            JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
            if(outgoingMailDetailsObj.has("outgoing_address")){
                try{
                String outgoingEmail = outgoingMailDetailsObj.getJSONObject("outgoing_address").getString("email");
                logPrints.add("outgoingmail::"+outgoingEmail);
                // '<*?' allows any number of leading '<'. The '*?' after the address repeats only
                // the address's last character, so a match needs the address followed by '>'.
                Pattern pattern = Pattern.compile("<*?"+outgoingEmail+"*?>");
                Matcher matcher = pattern.matcher(mailContent);
                logPrints.add("outgoing-email-pattern::"+pattern);
                if (matcher.find()) {
                    int position = matcher.start();
                    logPrints.add("matcher-position::"+position);
                    mailContent = mailContent.substring(0,position);
                    logPrints.add("mail-content after outgoing-email-pattern removal::"+mailContent);
                }
                else{
                    logPrints.add("no match found for outgoing-email-pattern");
                }
                }catch(Exception e)
                {
                	logger.log(Level.SEVERE,"Exception in finding outgoing email address", e);
                }
            }else{
                logPrints.add("outgoing_address is not configured ");
            }
                String pattern = "From:";
                int startIndex = mailContent.indexOf(pattern);
                if(startIndex <=0){
                    pattern = "---- On";
                    startIndex = mailContent.indexOf(pattern);
                }
                if(startIndex >0){
                    mailContent=mailContent.substring(0, startIndex+pattern.length());
                    logPrints.add("mail-content after from/on-pattern removal::"+mailContent);
                }
                else {
                    logPrints.add("no match found for from/on-pattern");
                }
            
            if(MailUtilities.getInstance().isMailDebugEnabled()){
                for (String logPrint : logPrints) {
                    logger.log(Level.INFO,"MAIL_DEBUG::{0}", logPrint);
                }
            }
            
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception occured while getting first mail content from plain text",exception);
        }
        return mailContent;
    }

    /**
     * True when the EWS message has an inline attachment whose content type is
     * application/octet-stream in any case; the first such attachment ends the scan. Failures are
     * logged and give false.
     */
    public static boolean hasOctetStreamInlineAttachment(EmailMessage emailMessage)
    {
        try
        {
            String octetStream = "application/octet-stream";
            boolean hasOctetStreamInlineAttachment = false;
            if (emailMessage.getHasAttachments() || emailMessage.getAttachments().getItems().size() > 0)
            {
                AttachmentCollection attachments = emailMessage.getAttachments();
                for (Attachment attachment : attachments)
                {
                    if (attachment.getIsInline() && attachment.getContentType().equalsIgnoreCase(octetStream))
                    {
                        hasOctetStreamInlineAttachment = true;
                        break;
                    }
                }
            }
            return hasOctetStreamInlineAttachment;
        }
        catch(Exception exception)
        {
            logger.log(Level.SEVERE, "Exception occured while checking whether mail has octet-stream attachment", exception);
        }
        return false;
    }

    /**
     * Rate-limits the mail-processing error notice to one per 1,800,000 ms, which is 30 minutes.
     * The last send time comes from the MAIL_PROCESSING_ERROR_NOTIFICATION cache entry. When there
     * is no entry, as after clearMailProcessingErrorFlag, a send is allowed.
     */
    private boolean canSendMailProcessingErrorNotification() {
        long notifyInterval = 1800000;
        HashMap<String,String> unprocessedMailsNotificationProps = ((HashMap<String,String>)CacheUtil.getFromCache("MAIL_PROCESSING_ERROR_NOTIFICATION"));
        // The cached map stores the time as a string, which is parsed back to a long here.
        Long lastNotificationSentTime = unprocessedMailsNotificationProps != null? Long.valueOf(unprocessedMailsNotificationProps.get("lastNotificationSentTime")):null;
        logger.log(Level.INFO,"Last notification sent time for Inbox Sanity Error::{0}", lastNotificationSentTime);
        if(lastNotificationSentTime == null || (System.currentTimeMillis() - lastNotificationSentTime) > notifyInterval) {
            return true;
        }
        return false;
    }

    /**
     * Clear mail processing error flag.
     */
    public void clearMailProcessingErrorFlag()
    {
        // Stores null under the cache key. The next canSendMailProcessingErrorNotification check
        // then finds no send time and allows a notice at once.
        try
        {
            CacheUtil.addToCache("MAIL_PROCESSING_ERROR_NOTIFICATION", null,Arrays.asList("IncomingMailServer"));
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while clearing mail processing error flag",ex);
        }
    }


    /**
     * Uploads each pending attachment of the mail to the target module and moves it out of the
     * pending collections. Successful uploads add their id to attachmentIdList, and failures go to
     * the stripped-attachment map. If a file's original name matches the scan lists, processing
     * stops with a FetcherException marked to ignore the skip map. Files already handled are gone
     * by then, while that file and later ones stay pending.
     */
    public void uploadAttachment(IncomingMail incomingMail) throws FetcherException {
        String module = moduleForUpload(incomingMail.module);
        // Approval replies upload to the module of the record being approved, lowercased.
        if(APPROVAL_WITH_MODULE_AS_KEY.equalsIgnoreCase(incomingMail.module))
        {
            module = incomingMail.parentModuleForApproval.toLowerCase();  
        }
        Entity entity = Entity.getByName(module);
        // cm_ modules pass a null field; other modules attach to the entity's attachments field.
        Field entityfield=incomingMail.module != null && incomingMail.module.startsWith(CM_PREFIX)?null:EntityFields.getFieldByName(entity,"attachments");
        HashMap<String, String> fileNameVsOriginalName = incomingMail.attachmentFileNameVsOriginalFileName;
        HashMap<String, BufferedInputStream> attachmentMap = incomingMail.attachmentMap;
        ArrayList<String> attchmentList = incomingMail.attachmentList;
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream bais = null;
        ByteArrayInputStream baisReplace = null;
        BufferedInputStream clonedStream = null;
        // Each pass removes the current entry from attachmentList and steps i back, so the loop
        // always works on index 0 until the list is empty.
        for(int i = 0; i < attchmentList.size(); i++) {
            String fileName = attchmentList.get(i);
            String originalName = fileNameVsOriginalName.get(fileName);
            BufferedInputStream bis = attachmentMap.get(fileName);
            if (isAttachmentUnderScan(originalName))
            {
                logger.log(Level.WARNING, "Found attachments of this email is under scan, so skipping the processing of this email without adding to skip map");
                try 
                {
                    if(bis != null)
                    {
                        bis.close();
                    }
                } 
                catch(IOException ioe) 
                {
                    logger.log(Level.INFO, "Exception closing bis during scan detection :: {0}", ioe);
                }
                FetcherException fe = new FetcherException("Attachment under scanning so skipping the processing of current email without adding to skip map", null);
                fe.setIgnoreSkipMap(true);
                throw fe;
            }
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            JSONObject errorJson;
            try
            {
                int length;
                // The stream is read fully into memory so the bytes can be used twice. One copy
                // goes to the upload. The second, baisReplace, also becomes the new map entry, and
                // the failure path reads it for size and content type.
                while ((length = bis.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, length); 
                }
                bais = new ByteArrayInputStream(outputStream.toByteArray());
                baisReplace = new ByteArrayInputStream(outputStream.toByteArray());
                clonedStream = new BufferedInputStream(bais);
                incomingMail.attachmentMap.replace(fileName, new BufferedInputStream(baisReplace)); 

                EntityOrRelationshipResponse er = AttachmentAPIUtil.getInstance().uploadStreamAsAttachment(module, clonedStream, fileName, entity, null, entityfield, userIdForUpload(incomingMail), null);
                JSONObject responseJson = er.getResultJSON(EntityOperation.ADD);
                // A FAILED result takes its reason from response_status.messages[0].message and is
                // recorded as stripped under the original name.
                if(er.getFinalStatus() == MessageType.FAILED) {
                    errorJson = responseJson.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONObject(MESSAGE); 
                    errorJson.put("originalName", originalName);
                    handleFailureForAttachmentUpload(incomingMail, errorJson);
                } 
                else 
                {
                    // The new attachment id is read from the 'attachment' object of the add
                    // response.
                    incomingMail.attachmentIdList.add((Long)(new JSONObject(responseJson.get("attachment"))).get("id")); //No i18n
                }
                // The entry is removed from all three collections to keep them in step; removing
                // it from the list is what advances the loop.
                incomingMail.attachmentFileNameVsOriginalFileName.remove(fileName);
                incomingMail.attachmentMap.remove(fileName);
                incomingMail.attachmentList.remove(fileName);
                i--;
            } 
            catch (Exception e) 
            {
                logger.log(Level.INFO, "Failure in uploading attachments :: {0}", e);
                errorJson = new JSONObject();
                errorJson.put(MESSAGE, "ERROR_WHILE_UPLOADING");
                errorJson.put("name", fileName);
                errorJson.put("originalName", originalName);
                try
                {
                    // available() on the unread in-memory copy equals the attachment's byte size.
                    // It is 0 when no copy exists.
                    long size = baisReplace == null ? 0 : baisReplace.available();
                    errorJson.put("size", size);
                    String contentType = SecurityUtil.getMimeTypeUsingTika(baisReplace, originalName);
                    errorJson.put("contentType",contentType);
                }
                catch(Exception ex)
                {
                    logger.log(Level.SEVERE,"Failure in getting contentType",ex);
                }
                handleFailureForAttachmentUpload(incomingMail, errorJson);
                i--;
            }
            finally
            {
                try
                {
                    if(outputStream != null)
                    {
                        outputStream.close();
                    }
                    if(bais != null)
                    {   
                        bais.close();
                    }
                    if(clonedStream != null)
                    {
                        clonedStream.close();
                    }
                    if(baisReplace != null)
                    {
                        baisReplace.close();
                    }   
                    if(bis != null)
                    {
                        bis.close();
                    } 
                }
                catch(IOException e)
                {
                    logger.log(Level.INFO,"Exception in closing streams :: {0}",e);
                }
            }
         }
      }
      
      /**
       * Files one failed attachment under its reason, with the original name and a display size,
       * and records its content type. It then removes the file from the three pending collections
       * so uploadAttachment's loop moves on. Missing keys in errorJson give empty strings and a
       * size of 0.
       */
      private void handleFailureForAttachmentUpload(IncomingMail incomingMail, JSONObject errorJson) 
      {
        String message = errorJson.optString(MESSAGE);
        String fileName = errorJson.optString("name");
        String originalName = errorJson.optString("originalName");
        logger.log(Level.INFO,"Attachment dropped due to : {0}",message);
        incomingMail.putInStrippedAttachmentMap(message, originalName, AssetUtil.convertByteIntoDisplayString(errorJson.optLong("size")));
        incomingMail.putFileNameAndContentType(fileName, errorJson.optString("contentType"));
        incomingMail.attachmentFileNameVsOriginalFileName.remove(fileName);
        incomingMail.attachmentMap.remove(fileName);
        incomingMail.attachmentList.remove(fileName);
      }
      
      /**
       * Uploads each inline image in cid order and rewrites its references in htmlContent. A
       * successful upload with a content-url rewrites every src pointing at the cid to src="url".
       * This covers quoted and unquoted forms, matched case-insensitively. A failed upload, or a
       * missing url, records the response under 'fileName_cid_cid' in strippedInlineImages and
       * removes those src attributes. Each stream is closed in finally, also after continue, and
       * both inline maps are cleared at the end.
       */
      public void uploadInlineImage(IncomingMail incomingMail) {
        LinkedHashMap<String, String> cidVsFileName = incomingMail.inlineCidVsFileNameMap;
        LinkedHashMap<String, BufferedInputStream> FileNameVsBis = incomingMail.inlineFileNameVsStreamMap;
        Iterator iter = (Iterator) cidVsFileName.keySet().iterator();
        while(iter.hasNext()) {
            BufferedInputStream bis = null;
            String cid = (String) iter.next();
            String fileName = cidVsFileName.get(cid);
            try {
                bis = FileNameVsBis.get(fileName);
                JSONObject resultJson = new JSONObject();
                Pattern pattern = Pattern.compile("(?i)(src=\"" + Pattern.quote(cid) + "\"|src='" + Pattern.quote(cid) + "'|src=" + Pattern.quote(cid)+ ")");
                try {
                    EntityOrRelationshipResponse response = InlineImageUtil.getInstance().uploadStreamAsImageForMail(getInlineImageUploadURL(incomingMail), bis,fileName, userIdForUpload(incomingMail));
                    resultJson = response.getResultJSON(EntityOperation.ADD);
                    if(response.getFinalStatus() == MessageType.FAILED) {
                        logger.log(Level.INFO, "Failed to upload inlineimage due to {0}", resultJson);
                    } else if(resultJson.optJSONObject("image") != null) {
                        String contenturl = resultJson.optJSONObject("image").optString("content-url");
                        if(!contenturl.isEmpty()) {
                            Matcher matcher = pattern.matcher(incomingMail.htmlContent);
                            incomingMail.htmlContent =  matcher.replaceAll("src=\"" + contenturl + "\"");
                            continue;
                        }
                    }
                }
                catch (Exception ex) {
                    resultJson.put("error_message", ex.getMessage());
                    logger.log(Level.SEVERE, "Failed to upload inlineimage", ex);
                }
                incomingMail.strippedInlineImages.put(fileName+"_cid_"+cid, resultJson);
                Matcher matcher = pattern.matcher(incomingMail.htmlContent);
                incomingMail.htmlContent =  matcher.replaceAll("");
            }
            catch (Exception e) {
                logger.log(Level.INFO,"Exception in uploading inline images :: {0}",e);
            }
            finally
            {
                if(bis != null)
                {
                    try 
                    {
                        bis.close();
                    }
                    catch (IOException e) 
                    {
                        logger.log(Level.SEVERE,"Exception while closing stream",e);
                    }
                }
            }
        }
        incomingMail.inlineCidVsFileNameMap.clear();
        incomingMail.inlineFileNameVsStreamMap.clear();
      }
    
    /**
     * Picks the image upload path. Request, and a null module, use /requests/images. Change or
     * Release, as the module or as the approval parent, use their own paths, and cm_ modules use
     * their plural name. For example, an approval reply whose parent is Request has the module
     * 'Approval'. It matches none of the branches and keeps /requests/images.
     */
    private String getInlineImageUploadURL(IncomingMail incomingMail)
    {
        String module = incomingMail.module;
        String parentModule = incomingMail.parentModuleForApproval;
        String url = "/requests/images";
        if(module != null && !"Request".equalsIgnoreCase(module)) 
	{
            if(CHANGE.equalsIgnoreCase(module) || CHANGE.equalsIgnoreCase(parentModule)) 
            {
                url = "/changes/images";
            }
            else if(RELEASE.equalsIgnoreCase(module) || RELEASE.equalsIgnoreCase(parentModule))
            {
                url = "/releases/images";
            }
            else if(module.startsWith(CM_PREFIX))
            {
                url = "/" + Entity.getByName(incomingMail.module).getPluralName() + "/notifications/images";
            }           
        }
        return url;
    }
    
    
    /**
     * Maps the mail's module to the entity name used for upload. Change and Release (exact case)
     * become lowercase names, and cm_ modules are lowercased. Everything else, including null,
     * becomes request.
     */
    private String moduleForUpload(String module)  {
        if(CHANGE.equals(module))
        {
            return "change";
        }
        else if(RELEASE.equals(module)) 
        {
            return "release";
        }
        else if(module != null && module.startsWith(CM_PREFIX)) 
        {
            return module.toLowerCase();
        }
        return "request";
    }

    /**
     * Change and Release uploads run as the sender when the sender's user id is known, and as the
     * system user otherwise. Every other module uploads as the system user.
     */
    private long userIdForUpload(IncomingMail incomingMail) throws Exception 
    {
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        if(CHANGE.equals(incomingMail.module)) 
        {
            return incomingMail.userId == null ? systemUser : incomingMail.userId;    
        }
        else if(RELEASE.equals(incomingMail.module))
        {
            return incomingMail.userId == null ? systemUser : incomingMail.userId;
        }
        return systemUser;
    }
    
    
    /**
     * @param workorderid               - Id of request for which the details has to be fetched
     * @param numberOfConversations     - Maximum number of conversations to be fetched
     * @param numberOfNotes             - Maximum number of notes to be fetched
     * @param maxCharacters             - Max characters for summary
     * @param includeResolution         - If this is true, this method will return the request details not the summary
     * @return String                   - Conversation Details
     * @throws SDPAPIException 
     */
    public String getConversationDetailsForSummary(Long workorderid,Long numberOfConversations, Long numberOfNotes,Long maxCharacters,boolean includeResolution) throws SDPAPIException {
        // Builds plain text from a request for summarising. It holds the description, up to
        // numberOfConversations reply, conversation and approval mails, and up to numberOfNotes
        // notes, each defaulting to 10. Each text is flattened and capped at 30000 characters, and
        // items follow in time order. Requesters see only notes marked show_to_requester. An
        // SDPAPIException is rethrown. Other failures are logged and give '' with
        // includeResolution, or the text built so far without it.
        StringBuilder conversationsInPlainText = new StringBuilder();
        StringBuilder timeLogger = new StringBuilder("__debug__\n");
        long start = System.currentTimeMillis();
        try {   
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            JSONObject inputData = new JSONObject();
            JSONObject listInfo = new JSONObject();
            long apiStart = start;
            APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", workorderid, inputData, null, userId, false, false, false, null);
            timeLogger.append("Got request response in ").append(System.currentTimeMillis()-apiStart).append(" ms\n");
            apiStart = System.currentTimeMillis();
            JSONObject request = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("request");
            // A missing request object is reported as SDPAPIException with code 4002.
            if(request == null) {
                throw new SDPAPIException(4002);
            }
            String description = "";
            int characterLength = 0;
            if(request.has(DESCRIPTION)) {
                description = request.optString(DESCRIPTION);
                description = Jsoup.parse(description).text();
                description = description.substring(0, Math.min(description.length(), 30000));
                conversationsInPlainText.append(description).append("\n\n");
                characterLength = conversationsInPlainText.length();
            }
            timeLogger.append("Processed request description in ").append(System.currentTimeMillis()-apiStart).append(" ms\n");
            apiStart = System.currentTimeMillis();
            // Keyed by sent or added time, so the TreeMap merges conversations and notes into
            // ascending time order.
            Map<Long,String> notificationsAndNotesDesc = new TreeMap<Long, String>();
            if(request.has("has_conversation") && request.optBoolean("has_conversation")) {
                JSONArray requiredNotificationTypes = new JSONArray();
                requiredNotificationTypes.put("reply").put("conversation").put(APPROVAL).put("approver_reply");
                listInfo.put("search_criteria", new JSONObject().put("field", "type").put("condition","in").put("values",requiredNotificationTypes));
                listInfo.put("fields_required", new JSONArray().put("sent_time"));
                listInfo.put("sort_order", "desc");
                listInfo.put("sort_field", "id");
                listInfo.put("row_count", numberOfConversations==null?10L:numberOfConversations.longValue());
                inputData.put("list_info",listInfo);
                apiRequest = SDPAPIUtil.invokeListAPICall("request_notification", inputData, null, "/requests/"+workorderid+"/notifications", "", userId, false, false, null, null, null, false, false);
                timeLogger.append("Got conversation response in ").append(System.currentTimeMillis()-apiStart).append(" ms\n");
                apiStart = System.currentTimeMillis();
                JSONObject notifications = apiRequest.er.getResultJSON(EntityOperation.GET);
                if(notifications.has("notifications")) {
                    JSONArray notificationsArray = notifications.optJSONArray("notifications");
                    if(notificationsArray != null && !notificationsArray.isEmpty() ){
                        for(Object notificationObj:notificationsArray) {
                            JSONObject notification = (JSONObject) notificationObj;
                            Long notificationID = notification.getLong("id");
                            apiRequest = SDPAPIUtil.invokeGetAPI("request_notification", notificationID, "/requests/"+workorderid+"/notifications/"+notificationID, userId, false, false, true, null);
                            if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus()))
                            {
                                String desc = ((EntityBeanObject)apiRequest.er.getData()).getString(DESCRIPTION);
                                JSONObject sentTimeJson = notification.optJSONObject("sent_time");
                                Long sentTime = sentTimeJson.optLong("value");
                                // Each notification body is cut to its newest part twice: first on
                                // HTML quote markers, then, after Jsoup flattens it, on plain-text
                                // markers.
                                desc = getCurrentMailContentFromBlockquote(desc);
                                desc = Jsoup.parse(desc).text();
                                desc = getFirstMailContentFromPlainText(desc);
                                desc = desc.substring(0, Math.min(desc.length(), 30000));
                                notificationsAndNotesDesc.put(sentTime, desc);
                                // characterLength counts each text plus two for its blank-line
                                // separator, which matches what the append loop will add.
                                characterLength += desc.length()+2;
                            }
                        }
                    }
                }
                timeLogger.append("Conversation processed in ").append(System.currentTimeMillis()-apiStart).append(" ms\n");
            } else {
                timeLogger.append("No conversations found\n");
            }
            if(request.has("has_notes") && request.optBoolean("has_notes")) {
                JSONArray fieldsRequired = new JSONArray().put(DESCRIPTION).put("added_time");
                listInfo = new JSONObject().put("fields_required", fieldsRequired);
                listInfo.put("sort_order", "desc");
                listInfo.put("row_count", numberOfNotes==null?10L:numberOfNotes.longValue());
                if("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                    listInfo.put("search_criteria", new JSONObject().put("field", "show_to_requester").put("condition","eq").put("value",true));
                }
                inputData = new JSONObject().put("list_info",listInfo);
                APIRequest apirequest = SDPAPIUtil.invokeListAPICall("request_note", inputData, null, "/requests/"+workorderid+"/notes", "", userId, false, false, null, null, null, false, false);
                JSONObject notes = apirequest.er.getResultJSON(EntityOperation.GET);
                if(notes.has("notes")) {
                    JSONArray notesArray = notes.optJSONArray("notes");
                    if(notesArray != null && !notesArray.isEmpty()) {
                        for(Object noteObj: notesArray) {
                            JSONObject note = (JSONObject)noteObj;
                            Long addedTime = note.optJSONObject("added_time").optLong("value");
                            String desc = note.optString(DESCRIPTION);
                            desc = Jsoup.parse(desc).text();
                            desc = desc.substring(0, Math.min(desc.length(), 30000));
                            notificationsAndNotesDesc.put(addedTime,desc);
                            characterLength += desc.length()+2;
                        }
                    }
                }
            } else {
                timeLogger.append("No notes found!\n");
            }
            /**
            * Within maxCharacters everything is appended as it is; beyond it, the description and
            * each notification/note are trimmed to an equal share of 90% of maxCharacters
            **/
            if(characterLength < maxCharacters) {
                // Below the limit, the items are appended whole after the description already in
                // the builder.
                logger.log(Level.INFO,"Request Details - Total characters ::{0}",characterLength);
                for(String desc:notificationsAndNotesDesc.values()) {
                        conversationsInPlainText.append(desc).append("\n\n");
                }
            } else {
                // Above the limit, the builder is started afresh, so the description is written
                // again at its trimmed length.
                logger.log(Level.INFO,"Request Details - Total characters {0} exceeds the limit {1}. Trimming the description, notification and notes to 20,000 characters",new Object[]{characterLength,maxCharacters});
                conversationsInPlainText = new StringBuilder();
                int totalFields = notificationsAndNotesDesc.size() + 1;
                // Example: maxCharacters of 10000 with 3 conversations and notes gives totalFields
                // 4. Each item and the description then get 10000 / 4 * 90 / 100 = 2250
                // characters. The division is on longs, so the share is rounded down before the
                // 90% step.
                int perFieldLength = (int) (maxCharacters / totalFields * 90L / 100L);
                description = description.substring(0, Math.min(description.length(), perFieldLength));
                conversationsInPlainText.append(description).append("\n\n");
    
                for(String desc : notificationsAndNotesDesc.values()) {
                    desc = desc.substring(0, Math.min(desc.length(), perFieldLength));
                    conversationsInPlainText.append(desc).append("\n\n");
                }
                logger.log(Level.INFO,"Request Details - Total characters after trimming :: {0}",conversationsInPlainText.length());
            }
            // With includeResolution, the text is placed in a fixed template with the ticket id,
            // title, requester, dates, resolution and impact. Fields that are absent stay empty
            // strings.
            if(includeResolution){
                String ticketId = "";
                String title = "";
                String reportedBy = "";
                String reportedOn = "";
                String resolvedBy = "";
                String resolutionSubmittedDate = "";
                String resolutionSteps = "";
                String resolvedDate = "";
                String completedDate = "";
                String impact = "";
                String conversationDetailsSummary = "";
                if(request.has("id")){
                    ticketId = request.getString("id");
                }
                if(request.has("subject")){
                    title = request.getString("subject");
                }
                if(request.has("requester")){
                    reportedBy = request.getJSONObject("requester").getString("name");
                }
                if(request.has("created_time")){
                    reportedOn = request.getJSONObject("created_time").getString("display_value");
                }
                // Resolution fields are read only when a resolution with content exists; its HTML
                // content is flattened with Jsoup.
                if(!request.isNull("resolution") && !request.getJSONObject("resolution").isNull("content")){
                    JSONObject resolution = request.getJSONObject("resolution");
                    resolvedBy = resolution.getJSONObject("submitted_by").getString("name");
                    resolutionSubmittedDate = resolution.getJSONObject("submitted_on").getString("display_value");
                    resolutionSteps = Jsoup.parse(resolution.getString("content")).text();
                }
                if(request.has("resolved_time")){
                    resolvedDate = request.getJSONObject("resolved_time").getString("display_value");
                }
                if(request.has("completed_time")){
                    completedDate = request.getJSONObject("completed_time").getString("display_value");
                }
                if(!request.isNull("impact")){
                    impact = request.getJSONObject("impact").getString("name");
                }
                if(conversationsInPlainText.length() != 0){
                    conversationDetailsSummary = conversationsInPlainText.toString();
                }
                String postIncidentReviewTemplate = String.format("- Ticket ID: ```%s```\n- Title: ```%s```\n- Description with notes, "+ "comments and conversations: ```%s```\n- " +
	                    "Reported by: ```%s```\n- Reported on: ```%s```\n- Resolved by: ```%s```\n- Resolution submitted date: ```%s```\n- Resolution steps: ```%s```\n- " +
	                    "Resolved date: ```%s```\n- Completed date: ```%s```\n- Impact: ```%s```\n",
	                    ticketId, title, conversationDetailsSummary, reportedBy, reportedOn, resolvedBy, resolutionSubmittedDate, resolutionSteps, resolvedDate, completedDate, impact);

                return postIncidentReviewTemplate;
            }
        }
        catch(SDPAPIException sae) {
            throw sae;
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting conversation details",ex);
            if(includeResolution)
            {
                return "";
            }
        }
        logger.log(Level.FINE, "{0}", timeLogger);
        logger.log(Level.INFO,"Got summary details in {0} ms", System.currentTimeMillis()-start);
        return conversationsInPlainText.toString();
    }
    
    /**
     * Appends the parser info text to outgoing content when all of these hold: the parser is
     * enabled, the append mode is 'all', the info is non-empty, and the content is non-empty and
     * does not already contain the HTML form. Plain text gets the plain form after two newlines.
     * HTML content gets the HTML form after two <br/>.
     */
    public String appendZiaParserContent(String content,String contentType){
        EmailCommandConfig commandConfig = EmailCommandConfig.getEmailCommandConfig();
        String ziaParserInfo = commandConfig.getZiaParserInfoContentForDollarVariable(true);
        if(commandConfig.isZiaParserEnabled() && "all".equalsIgnoreCase(commandConfig.getAppendZiaParserInfo()) && !ziaParserInfo.isEmpty() && !MailUtilities.isNullOrEmptyString(content) && !content.contains(ziaParserInfo)) {
            boolean isPlainText = !"text/html".equalsIgnoreCase(contentType);
            content = content + (isPlainText ? ("\n\n" + commandConfig.getZiaParserInfoContentForDollarVariable(false)) : ("<br/><br/>" + ziaParserInfo));
        }
        return content;
    }

    /**
     * Decides which subject marker drives parsing, and runs the AI parser when its marker wins.
     * Only modules in EMAILCOMMAND_SUPPORTED_MODULES take part, and a null module counts as
     * Request. The email-command marker is searched case-sensitively and the AI-parser marker
     * case-insensitively. The TreeMap picks the marker that starts earliest, so markers at 0 and
     * 15 select the one at 0. At an equal position, the AI-parser entry, put second, replaces the
     * other. Parser failures are swallowed.
     */
    public void extractEmailCommands(IncomingMail incomingMail) {
        String module = incomingMail.module != null ? incomingMail.module : "Request";
        if (IncomingMail.EMAILCOMMAND_SUPPORTED_MODULES.contains(module.toLowerCase())) {
            String subject = incomingMail.subject;
            int emailCommandIndex= -1, ziaParserIndex = -1;
            TreeMap<Integer, String> parsersMap = new TreeMap<Integer,String>();
            EmailCommandConfig emailCommandConfig = EmailCommandConfig.getEmailCommandConfig();
            if(emailCommandConfig.isEmailCommandEnabled()) {
                String subjectDelimiter = emailCommandConfig.getEmailCommandSubjectId();
                if(!MailUtilities.isNullOrEmptyString(subjectDelimiter)) {
                    emailCommandIndex = subject.indexOf(subjectDelimiter);
                    if(emailCommandIndex > -1) {
                        parsersMap.put(emailCommandIndex, "EMAILCOMMAND");
                    }
                }
            }
            if(emailCommandConfig.isZiaParserEnabled()){  
                ziaParserIndex = subject.toLowerCase().indexOf(emailCommandConfig.getZiaParserSubjectId().toLowerCase());
                if(ziaParserIndex > -1) {
                    parsersMap.put(ziaParserIndex, "ZIAPARSER");
                }
            }
            if(!parsersMap.isEmpty()) {
                incomingMail.parsingMethod = parsersMap.firstEntry().getValue();
            }
            if("ZIAPARSER".equals(incomingMail.parsingMethod)){
                try{
                    JSONObject resultJson = parseZiaCommands(incomingMail);
                    ParserBean parserBean = (ParserBean) resultJson.get("result_bean");
                    if(parserBean != null){
                        JSONObject emailProperties = parserBean.getPredictedJson();
                        incomingMail.setEmailCommands(emailProperties);
                        incomingMail.setParserBean(parserBean);
                    }
                }catch(Exception e){}
            }
        }      
    }
    
    /**
     * This method returns Max mail size to be processed
     *
     * @return the value of the MAX_MAIL_SIZE
     */
    public long getMaxMailSize()
    {
        // Returns the limit in bytes. The config value is in megabytes and is multiplied by 1024 *
        // 1024, so 25 gives 26,214,400 bytes. The default of 50, used when the value is missing or
        // not a number, gives 52,428,800 bytes.
        long maxMailSize = 50; // since MAX_MAIL_SIZE is in MB. Default it is 50 MB.
        try 
        {
            logger.log(Level.FINE, "Fetching max mail size from db");
            maxMailSize = Long.parseLong(MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "MAX_MAIL_SIZE"));
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Exception in getting max mail size", e);
        }
        logger.log(Level.INFO, "Max mail size :: {0} MB", maxMailSize);
        maxMailSize = 1024L * 1024L * maxMailSize; // converting maxMailSize to bytes.
        return maxMailSize;
    }
    
    public long getUnprocessedMailThreshold() 
    {
        logger.log(Level.INFO, "Inside MailAPI.getUnprocessedMailThreshold");
        // Defaults to 10 mails when the config is missing or invalid. The result never exceeds
        // MailFetcher.NUMBER_OF_EMAILS_TO_FETCH.
        long threshold = 10;
        try
        {
            threshold = Long.parseLong(MailUtilities.getInstance().getMailConfigValue(EMAIL_PROCESSING_GLOBAL_CONFIG_CATEGORY, "UNPROCESSED_MAILS_THRESHOLD"));
        } 
        catch(Exception e) 
        {
            logger.log(Level.SEVERE, "Exception in getting threshold for unprocessed mails", e);
        }
        logger.log(Level.INFO, "Threshold for unprocessed mail :: {0} Mails", threshold);
        return Math.min(threshold, MailFetcher.NUMBER_OF_EMAILS_TO_FETCH.longValue());
    }

    /**
     * Sends at most one mail-processing error notice per 30 minutes. The set flags become a
     * numbered HTML list; for example, quota and oversized give '1. Recoverable folder quota
     * exceeded' and '2. Oversized emails'. After notifying the tech space and the system-error
     * recipients, it caches the send time and flags under MAIL_PROCESSING_ERROR_NOTIFICATION. That
     * starts the next window, and the notice is then copied to the mail log. If the bundle texts
     * fail, the English title is sent with an empty body.
     */
    public void sendMailProcessingErrorNotification(boolean outOfQuotaError, boolean unsupportedMailError, boolean oversizedMailError)
    {
        logger.log(Level.INFO, "Inside MailAPI.sendMailProcessingErrorNotification");
        if(canSendMailProcessingErrorNotification())
        {
            String content = "";
            String title = "Mail Processing Error";
            try
            {
                int counter = 0;
                StringBuilder errors = new StringBuilder();
                // counter numbers only the flags that are set, so the list has no gaps.
                if(outOfQuotaError)
                {
                    errors.append("<br>").append(++counter).append(". Recoverable folder quota exceeded"); //No i18nl
                }
                if(unsupportedMailError)
                {
                    errors.append("<br>").append(++counter).append(". Unsupported encoding"); //No i18nl
                }
                if(oversizedMailError)
                {
                    errors.append("<br>").append(++counter).append(". Oversized emails"); //No i18nl
                }
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                title = bnd.getString("mail.processing.error.notification.title");
                content = bnd.getString("mail.processing.error.notification.content", new String[]{errors.toString(), "<br><br><a href=\"https://help.product.example/configurations/helpdesk/troubleshootingmailserver$mailprocessingerror\" target=\"_blank\" class=\"text-link\">","</a>"}); //No i18nl
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE,"Exception while getting content for mail processing error",ex);
            }
            try
            { 
                MailUtilities.getInstance().notifyTechSpace("mail-processing-error"); //No i18nl
                WorkOrderUtil.getInstance().notifySystemError(title, content);
                HashMap<String,String> unprocessedMailsNotificationProps = new HashMap<>();
                unprocessedMailsNotificationProps.put("lastNotificationSentTime", String.valueOf(System.currentTimeMillis()));
                unprocessedMailsNotificationProps.put("outOfQuotaError", String.valueOf(outOfQuotaError));
                unprocessedMailsNotificationProps.put("unsupportedMailError", String.valueOf(unsupportedMailError));
                unprocessedMailsNotificationProps.put("oversizedMailError", String.valueOf(oversizedMailError));
                CacheUtil.addToCache("MAIL_PROCESSING_ERROR_NOTIFICATION",unprocessedMailsNotificationProps,Arrays.asList("IncomingMailServer"));
                MailAPI.getInstance().populateMailLog(title, content, 1, 1);
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE,"Exception while sending mail processing error notification",ex);
            }
        }
        else
        {
            logger.log(Level.INFO, "Mail processing error notification is already sent within the past 30 minutes. So, ignoring this now");
        }
    }
    
    /**
     * 
     *  This method is to check whether the attachment is under AV Scan.
     * 
     * @param fileName : Name of the file
     * @return true when the file name or extension matches the configured scan properties, otherwise false
     */
    public boolean isAttachmentUnderScan(String fileName) 
    {
        // Splits the name at the last occurrence of character 46 into a base and the text after
        // it. Each part is matched exactly and case-sensitively against its configured scan list.
        // A name without that character is compared whole against the name list, and as an empty
        // extension against the extension list. A null name never matches.
        if(fileName != null) 
        {
            String name = fileName;
            String extension = "";
            int extensionIndex = fileName.lastIndexOf(46);
            if(extensionIndex != -1)
            {
                name = fileName.substring(0, extensionIndex);
                extension = fileName.substring(extensionIndex + 1);
            }
            if(ATTACHMENT_SCAN_NAME_PROPERTIES.contains(name) || ATTACHMENT_SCAN_EXTENSION_PROPERTIES.contains(extension))
            {
                return true;
            }
        }
        return false;
    }
}
