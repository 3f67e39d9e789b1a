/*
 * Runs the quick-setup link between the help desk and an Analytics Plus install. A lazily created
 * singleton first logs into Analytics Plus as admin in initiate, then builds a sync configuration
 * and starts the data sync in invokeIntegration, and finally checks in isIntegrationEnabled
 * whether that configuration was stored. All progress flags, messages and responses live as
 * attributes on the shared AplusQSUtil instance, and saveToJsonFile persists them. initiate must
 * run first, because invokeIntegration stops unless IsLoginDone was recorded. If either outbound
 * call fails on a certificate, the Analytics Plus host's certificate is registered under the
 * aplusInteg trust store and the call is retried once.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.action.ZRConfigurationDefAction;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * initDataSync, called from invokeIntegration, is not declared here, so it comes from
 * ZRConfigurationDefAction or one of its parents.
 */
public class SyncInitiator extends ZRConfigurationDefAction implements AplusQSConstants {

    /**
     * Only getInstance assigns this, when it creates the singleton; initiate and invokeIntegration
     * read messages from it.
     */
    private SDResourceBundle bnd = null;
    private static SyncInitiator syncInitiator = null;
    /**
     * Shared by all methods, and replaced by AplusQSUtil.getInstance() on every getInstance call
     * rather than only on first creation.
     */
    private static AplusQSUtil aplusQSUtil = null;

    private static final String QSETUP_OAUTH_FILE_NAME = "quicksetup_oauth.conf";
    /**
     * Together with the attempt count below, the credentials file is awaited for at most 6 × 5000
     * ms = 30 s.
     */
    private static final long QSETUP_OAUTH_FILE_WAIT_INTERVAL = 5000;
    private static final int QSETUP_OAUTH_FILE_WAIT_ATTEMPTS = 6;
    /**
     * Used for both the login retries and the template-population retries: at most 60 × 5000 ms =
     * 300 s each.
     */
    private static final long APLUS_TEMPLATE_WAIT_INTERVAL = 5000;
    private static final int APLUS_TEMPLATE_WAIT_ATTEMPTS = 60;

    /**
     * The instance and its bundle are created once, but the utility is fetched again on each call,
     * and getAPlusURL is invoked with its result discarded; any exception from either reaches the
     * caller.
     */
    public static SyncInitiator getInstance() throws Exception {
        if (syncInitiator == null) {
            syncInitiator = new SyncInitiator();
            syncInitiator.bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
        }
        aplusQSUtil = AplusQSUtil.getInstance();
        aplusQSUtil.getAPlusURL();
        return syncInitiator;
    }

    public void initiate(HttpServletRequest request) throws Exception {
        ZRLogger.log(Level.INFO, "[QSsync]- initiate() invoked at : {0}", System.currentTimeMillis());
        // This default failure text is written at the start of the outer catch, and the handling
        // branches may overwrite it.
        String errMsg = bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.internal.error") + "<br>" + aplusQSUtil.supportZipMsg;
        // This is only used in the message for the case where Analytics Plus is unreachable.
        String productName = ServiceDeskUtil.getInstance().isAssetBuild()? bnd.getString("ae.common.assetexplorer") : bnd.getString("sdp.common.servicedeskplus");
        try {
            // This persists isIntegInitiated to the JSON file at once, so the flag stays recorded
            // even if every later step fails.
            syncInitiator.setIsIntegInitiated(true);
            aplusQSUtil.addAplusAttribute("currentAction", "integ");
            aplusQSUtil.addAplusAttribute("syncInitiatedAt", System.currentTimeMillis());
            aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", aplusQSUtil.successMessage);
            String aplusAdminEmail = aplusQSUtil.getAplusAdminEmail();
            String reportsURL = aplusQSUtil.getAPlusURL();
            aplusQSUtil.addAplusAttribute("reportURL", reportsURL);
            // Both checks throw on failure and skip the login. Exceptions thrown before the inner
            // try reach the outer handler unchanged, so only they can match the ConnectException
            // or certificate branches.
            isAplusAccessible();
            isPrePackageLockRemoved();
            Properties loginProps = null;
            try {
                // Only a two-letter language code from the request locale replaces the default:
                // "fr" is used as is, while an empty or longer code leaves "en".
                String language = "en";
                Locale localinfo = ResourcesUtil.getInstance().getLocale(request);
                String localInfoLang = localinfo.getLanguage();
                if (localInfoLang != null && !"".equals(localInfoLang) && localInfoLang.length() == 2) {
                    language = localInfoLang;
                }
                try {
                    loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL), IntegCommonUtil.getInstance().getPortFromURL(reportsURL), "/aplusinit?task=loginAsAdmin&adminUsername=admin&adminPwd=admin&adminEmail=" + aplusAdminEmail + "&language=" + language);
                } catch (SSLHandshakeException ssleh) {
                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
                        PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(), aplusQSUtil.generateJSONForCustomTrustHistory());
                    }
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", IntegCommonUtil.getInstance().getHostNameFromURL(aplusQSUtil.getAPlusURL()), IntegCommonUtil.getInstance().getPortFromURL(aplusQSUtil.getAPlusURL()), true, aplusQSUtil.generateJSONForCustomTrustHistory());
                    loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL), IntegCommonUtil.getInstance().getPortFromURL(reportsURL), "/aplusinit?task=loginAsAdmin&adminUsername=admin&adminPwd=admin&adminEmail=" + aplusAdminEmail + "&language=" + language);
                } catch (Exception e) {
                    // In FIPS mode a PKIX failure can arrive as a different exception type, so it
                    // gets the same trust-and-retry handling. Any other exception is rethrown.
                    if (FIPSUtil.isFIPSModeEnabled() && (PKIXPathUtil.ErrorCode.PKIX_FAILED.equals(PKIXPathUtil.getInstance().checkForSSLHandshakeExceptionInFIPSMode(e)))){
                        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
                            PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(), aplusQSUtil.generateJSONForCustomTrustHistory());
                        }
                        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", IntegCommonUtil.getInstance().getHostNameFromURL(aplusQSUtil.getAPlusURL()), IntegCommonUtil.getInstance().getPortFromURL(aplusQSUtil.getAPlusURL()), true, aplusQSUtil.generateJSONForCustomTrustHistory());
                        loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL), IntegCommonUtil.getInstance().getPortFromURL(reportsURL), "/aplusinit?task=loginAsAdmin&adminUsername=admin&adminPwd=admin&adminEmail=" + aplusAdminEmail + "&language=" + language);
                    }else {
                        throw e;
                    }
                }
                // A response without "success" leads to another request every 5 s, up to 60 more
                // requests after the first. An exception from any of them leaves the loop straight
                // for the catch below.
                int attempt = 1;
                while (attempt <= APLUS_TEMPLATE_WAIT_ATTEMPTS && !isLoginSuccessful(loginProps)) {
                    ZRLogger.log(Level.INFO, "[QSsync] analytics plus template is not ready yet, retrying the login. attempt {0}", attempt);
                    Thread.sleep(APLUS_TEMPLATE_WAIT_INTERVAL);
                    loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL), IntegCommonUtil.getInstance().getPortFromURL(reportsURL), "/aplusinit?task=loginAsAdmin&adminUsername=admin&adminPwd=admin&adminEmail=" + aplusAdminEmail + "&language=" + language);
                    attempt++;
                }
                // The last response is stored whether or not the login succeeded.
                aplusQSUtil.addAplusAttribute("loginProps", loginProps);
                if (!isLoginSuccessful(loginProps)) {
                    throw new Exception("[QSsync]Err: Unable to login into aplus..");
                }
                aplusQSUtil.addAplusAttribute("IsLoginDone", true);
            } catch (Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: err in getting loginProps due to ", e);
                // The original cause is only logged, and the plain Exception thrown here always
                // takes the generic branch of the outer handler.
                throw new Exception("[QSsync]Error]Unable to create admin user in Aplus");
            }
        }catch(Exception sre) {
            aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
            ZRLogger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed due to...", sre);
            if (sre instanceof ConnectException) {//No I18N
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", bnd.getString("qsetup.aplus.down", new Object[]{AplusQSUtil.getAplusHomeDir(), "_blank", productName}));
                return;
            } else if ((sre instanceof CertificateException) || (sre instanceof CertPathBuilderException)) {
                // This branch keeps the default internal-error message set at the start of the
                // handler.
                ZRLogger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed as bundled jre cacerts is incompatible. Message: ", sre);
                return;
            } else {
                String eMess = bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + aplusQSUtil.supportZipMsg;
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", eMess);
                return;
            }
        }finally{
            try{
                aplusQSUtil.saveToJsonFile();
            }catch(Exception e){
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: in saving to json due to ..", e);
            }
        }
    }

    /**
     * Fails while bin/prepackage.lock exists under the Analytics Plus home. It records
     * isPrePackRemoved as false in that case, or on any other error, and rethrows; when the file
     * is absent it records true.
     */
    private boolean isPrePackageLockRemoved() throws Exception {
        boolean isPrePackRemoved = false;
        try {
            String prepackFile = AplusQSUtil.getAplusHomeDir() + File.separator + "bin" + File.separator + "prepackage.lock";
            File f = new File(prepackFile);
            if (f.exists()) {
                aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
                throw new Exception("prepackage.lock not removed");//No I18N
            } else {
                aplusQSUtil.addAplusAttribute("isPrePackRemoved", true);
            }
            return isPrePackRemoved;
        } catch (Exception ex) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: isPrePackageLockRemoved *** check failed due to...", ex);
            aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
            throw ex;
        }
    }

    /**
     * This requires IsLoginDone from initiate. Every exception inside is caught here and turned
     * into the internal-error message attribute instead of reaching the caller.
     */
    public void invokeIntegration(HttpServletRequest request) throws Exception {
        try {
            if (!aplusQSUtil.getBoolean("IsLoginDone")) {//No I18N
                throw new Exception("unable to proceed with integration as login to aplus is failed");
            }
            ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm(); 
            zrConfigForm.setZROP(true);
            // This may block for up to 30 s waiting for the file plus 300 s waiting for template
            // population.
            Properties props = readQuickSetupOAuthCredentialsFromFile();
            String clientId = props.getProperty("clientId");//No I18N
            String clientSecret = props.getProperty("clientSecret");//No I18N
            // Both values must be present and non-blank before the trimmed values are decrypted; a
            // missing one fails before any decryption is tried.
            if (clientId == null || clientId.trim().isEmpty() || clientSecret == null || clientSecret.trim().isEmpty()) {
                throw new Exception("[QSsync] " + QSETUP_OAUTH_FILE_NAME + " does not hold both clientId and clientSecret");
            }
            clientId = decryptQuickSetupCredential("clientId", clientId.trim());//No I18N
            clientSecret = decryptQuickSetupCredential("clientSecret", clientSecret.trim());//No I18N
            zrConfigForm.setURL(aplusQSUtil.getAPlusURL());
            zrConfigForm.setRootUserEmailID(aplusQSUtil.getAplusAdminEmail());
            zrConfigForm.setClientID(clientId);
            zrConfigForm.setClientSecret(clientSecret);
            zrConfigForm.setOauth(true);
            zrConfigForm.setResetATKey(true);
            zrConfigForm.setAccountsURL(aplusQSUtil.getAPlusURL() + "/iam");//No I18N
            zrConfigForm.setTemplateEmailId(ZRMEHandlerConstant.ZROP_TPLT_EMAILID);
            String zrDataBaseName; 
            // MSP licences and asset builds use fixed names. Otherwise the constant is joined with
            // the help desk name, spaces turned into underscores, and the help desk id: for a desk
            // named "IT Desk" with id 3, this gives the constant + "_IT_Desk_3".
            if (ServiceDeskUtil.isMSPLicense()) {
                zrDataBaseName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
            } else {
                zrDataBaseName = ServiceDeskUtil.getInstance().isAssetBuild()?"ME AssetExplorer Analytics":ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS+"_"+zrHandler.getHelpDeskName( zrHandler.getCurrentHelpdeskID()).replace(" ", "_")+"_"+zrHandler.getCurrentHelpdeskID();//No I18N
            }
            // Names longer than 50 characters are cut to their first 50; shorter names pass
            // unchanged.
            zrConfigForm.setZrDatabaseName(zrDataBaseName.substring(0, Math.min(zrDataBaseName.length(), 50)));
            int syncInterval = aplusQSUtil.syncInterval;
            try {
                // A missing, empty or non-positive value gives 1 (for example "0" → 1). A value
                // that fails to parse, such as "abc", is caught and leaves the field's default in
                // place.
                String interval = aplusQSUtil.getString("syncInterval");
                syncInterval = interval != null && !"".equals(interval) && Integer.parseInt(interval) > 0 ? Integer.parseInt(interval) : 1;
            } catch (Exception ex) {
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration-get interval::", ex);
            }
            Calendar calendar = new GregorianCalendar();
            // The sync start is moved back by whole years: with syncInterval 2, fromDate is the
            // current time two years earlier.
            calendar.add(Calendar.YEAR, -syncInterval);
            long fromDate = calendar.getTimeInMillis();
            zrConfigForm.setFromDate(fromDate);
            // This is recorded before the sync call, so isIntegrationEnabled will look for the
            // stored configuration even if initDataSync fails.
            aplusQSUtil.addAplusAttribute("IsDataSyncAPICalled", true);
            // The certificate is registered first only if no aplusInteg store exists. After a
            // handshake failure, the store is rebuilt and initDataSync is tried exactly once more;
            // a second failure goes to the outer catch.
            ensureAplusCertificateIsTrusted(false);
            try {
                initDataSync(zrConfigForm, request, "saveandsync", true);//No I18N
            } catch (Exception initException) {
                if (!isSSLHandshakeFailure(initException)) {
                    throw initException;
                }
                ZRLogger.log(Level.INFO, "[QSsync] retrying initDataSync after trusting the analytics plus certificate", initException);
                ensureAplusCertificateIsTrusted(true);
                initDataSync(zrConfigForm, request, "saveandsync", true);//No I18N
            }
            // This is only reached when one of the initDataSync calls returned normally.
            aplusQSUtil.addAplusAttribute("IsZRInitCalled", true);
        } catch (Exception ex) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration:", ex);
            String errMsg = bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.internal.error") + "<br>" + aplusQSUtil.supportZipMsg;
            aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
        }
    }

    /**
     * With replaceExisting false, an existing aplusInteg store is left alone. With true, it is
     * removed and rebuilt from the Analytics Plus host. Errors are only logged, so the caller goes
     * on and its own request reports the failure.
     */
    private void ensureAplusCertificateIsTrusted(boolean replaceExisting) {
        try {
            boolean isConfigured = PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg");
            if (isConfigured && !replaceExisting) {
                return;
            }
            if (isConfigured) {
                PKIXPathUtil.getInstance().removeCustomTrustStore("aplusInteg", MDHThreadLocal.getHelpdesk(), aplusQSUtil.generateJSONForCustomTrustHistory());
            }
            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", IntegCommonUtil.getInstance().getHostNameFromURL(aplusQSUtil.getAPlusURL()), IntegCommonUtil.getInstance().getPortFromURL(aplusQSUtil.getAPlusURL()), true, aplusQSUtil.generateJSONForCustomTrustHistory());
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: unable to trust the analytics plus certificate", e);
        }
    }

    /**
     * This walks the whole cause chain looking for handshake or certificate exceptions. When none
     * is found, it asks the FIPS-specific detector, and treats a failure of that check as "not a
     * handshake error".
     */
    private boolean isSSLHandshakeFailure(Exception e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof SSLHandshakeException || cause instanceof CertificateException || cause instanceof CertPathBuilderException) {
                return true;
            }
            cause = cause.getCause();
        }
        try {
            return FIPSUtil.isFIPSModeEnabled() && PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.PKIX_FAILED, true, e);
        } catch (Exception ex) {
            ZRLogger.log(Level.INFO, "[QSsync] unable to check the fips handshake error", ex);
            return false;
        }
    }

    /**
     * The file is expected directly in the Analytics Plus home directory, named by
     * QSETUP_OAUTH_FILE_NAME.
     */
    private static File getQuickSetupOAuthCredentialsFile() {
        return new File(AplusQSUtil.getAplusHomeDir() + File.separator + QSETUP_OAUTH_FILE_NAME);
    }

    /**
     * This waits in two phases: first for the file to exist, then for the licence-specific
     * populated flag inside it. The file is re-read on every attempt, so values written meanwhile
     * are picked up. Each phase throws once its attempts run out.
     */
    private Properties readQuickSetupOAuthCredentialsFromFile() throws Exception {
        File credFile = getQuickSetupOAuthCredentialsFile();
        int attempt = 1;
        while (attempt <= QSETUP_OAUTH_FILE_WAIT_ATTEMPTS && !credFile.exists()) {
            ZRLogger.log(Level.INFO, "[QSsync] waiting for the analytics plus credentials file, attempt {0}", attempt);
            Thread.sleep(QSETUP_OAUTH_FILE_WAIT_INTERVAL);
            attempt++;
        }
        if (!credFile.exists()) {
            throw new Exception("[QSsync] analytics plus credentials file is not available at " + credFile.getAbsolutePath());
        }
        Properties props = loadQuickSetupOAuthCredentialsFile(credFile);
        attempt = 1;
        while (attempt <= APLUS_TEMPLATE_WAIT_ATTEMPTS && !isTemplatePopulationCompleted(props)) {
            ZRLogger.log(Level.INFO, "[QSsync] analytics plus template/copydbkey population is not completed yet, retrying. attempt {0}", attempt);
            Thread.sleep(APLUS_TEMPLATE_WAIT_INTERVAL);
            props = loadQuickSetupOAuthCredentialsFile(credFile);
            attempt++;
        }
        if (!isTemplatePopulationCompleted(props)) {
            throw new Exception("[QSsync] analytics plus did not finish the template/copydbkey population within the wait time. " + credFile.getAbsolutePath());
        }
        ZRLogger.log(Level.INFO, "[QSsync] read the analytics plus credentials from {0}", credFile.getAbsolutePath());
        return props;
    }

    /**
     * Each call reads the file afresh into a new Properties object, and the stream is closed even
     * when load throws.
     */
    private Properties loadQuickSetupOAuthCredentialsFile(File credFile) throws Exception {
        Properties props = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(credFile);
            props.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return props;
    }

    private boolean isTemplatePopulationCompleted(Properties props) {
        // An SCP licence is checked before MSP, and plain SDP is the fallback. The flag counts
        // only when its value is exactly the lowercase string "true".
        String key = ServiceDeskUtil.isSCPLicense() ? "scpTemplateCopyDbKeyPopulated" : (ServiceDeskUtil.isMSPLicense() ? "sdpMspTemplateCopyDbKeyPopulated" : "sdpTemplateCopyDbKeyPopulated");//No I18N
        return props != null && "true".equals(props.getProperty(key));//No I18N
    }

    private boolean isLoginSuccessful(Properties loginProps) {
        // This is a substring test on the whole Properties text, so "success" appearing in any key
        // or value counts as a successful login.
        return loginProps != null && loginProps.toString().contains("success");//No I18N
    }

    private String decryptQuickSetupCredential(String name, String encryptedValue) throws Exception {
        String value = new EnDecryptAES256Impl().decrypt(encryptedValue, "<QSETUP_CRED_ENCRYPTION_KEY>".toCharArray());//No I18N
        // A null result, or output equal to the input, is taken as a failed decryption and stops
        // the integration before the value reaches the form.
        if (value == null || value.equals(encryptedValue)) {
            throw new Exception("[QSsync] unable to decrypt " + name + " from " + QSETUP_OAUTH_FILE_NAME + ", analytics plus must be encrypting it with the same QSETUP_CRED_ENCRYPTION_KEY");
        }
        return value;
    }

    /**
     * This only acts after initiate has flagged the start and invokeIntegration has reached the
     * sync call. It records the stored configuration id and marks success only for a positive
     * number, then saves. A non-numeric or null id throws from parseInt and is just logged.
     */
    public void isIntegrationEnabled() {
        try {
            if (aplusQSUtil.isIsIntegInitiated() && aplusQSUtil.getBoolean("IsDataSyncAPICalled")) {
                String dbID = aplusQSUtil.getDBIDZRConfigurationTable();
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_DB_ID", dbID);
                if (!"".equals(dbID) && Integer.parseInt(dbID) > 0) {
                    aplusQSUtil.addAplusAttribute("IS_QS_SUCCESS", true);
                    aplusQSUtil.addAplusAttribute("currentAction", "access");
                    aplusQSUtil.saveToJsonFile();
                    ZRLogger.log(Level.INFO, "[QSsync] APLUSQUICKSETUP IS SUCCESS!!!");
                }
            }
        } catch (Exception ex) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: 3 isIntegrationEnabled due to ", ex);
        }
    }

    private void removeAplusExe() {
        try {
            // A missing executablePath attribute or any delete error is caught and logged at INFO,
            // so reachability checks never fail because of this cleanup.
            File file = new File(aplusQSUtil.getString("executablePath"));
            if (file.exists()) {
                FileUtils.forceDelete(file);
            }
        } catch (Exception ex) {
            ZRLogger.log(Level.INFO, "[QSsync]Err: unable to delete .");
        }
    }

    /**
     * The response code is not examined: only an exception from the request counts as unreachable.
     * Once reachable, the downloaded executable is removed, and the exception is rethrown after
     * logging.
     */
    public boolean isAplusAccessible() throws Exception {
        try {
            AplusQSUtil.getInstance().getRequestResponseCode();
            removeAplusExe();
            return true;
        } catch (Exception ex) {
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: in isAplusAccessible due to ", ex);
            throw ex;
        }
    }
    /**
     * This writes the flag and saves the JSON file at once, so a save failure reaches the caller.
     */
    public void setIsIntegInitiated(boolean status) throws Exception{
        aplusQSUtil.addAplusAttribute("isIntegInitiated", status);
        aplusQSUtil.saveToJsonFile();
    }
    /**
     * These attributes are removed only from the in-memory set; nothing is saved here, so the JSON
     * file keeps them until the next saveToJsonFile.
     */
    public void removeIntegAttributes(){
        aplusQSUtil.removeAplusAttribute("integ_status");
        aplusQSUtil.removeAplusAttribute("isIntegInitiated");
        aplusQSUtil.removeAplusAttribute("IsDataSyncAPICalled");
        aplusQSUtil.removeAplusAttribute("syncInitiatedAt");
        aplusQSUtil.removeAplusAttribute("isLoginDone");
        aplusQSUtil.removeAplusAttribute("IsZRInitCalled");
    }
}
