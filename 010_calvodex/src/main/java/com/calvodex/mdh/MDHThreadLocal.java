/*
 * Holds per-thread request context (portal id, user id, flags, locale and an open-ended info map)
 * in one HashMap kept in a ThreadLocal, and reads and writes it through static accessors.
 * setThreadLocal resets that map to defaults, later setters change single entries, and remove()
 * drops the map. Changing the portal id or user id always resets the ESM-authorized flag to false.
 * enableOrgAdminOperation negates the portal id and saves the previous flag in the info map, and
 * disableOrgAdminOperation uses that saved entry to undo it. loadHelpdeskDetails sets the portal
 * id and, for web requests, rebuilds the current credential with the user's roles added.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MDHThreadLocal
{
    /**
     * Keys into the per-thread map; the public ones let callers work on the same entries through
     * the map returned by get().
     */
    private static final String PORTALID = "portalId";
    private static final String USERID = "userId";
    private static final String FETCH_ONLY_COMMON_DATA = "fetchOnlyCommonData";
    private static final String SKIP_USER_VALIDATION = "SkipUserValidation";
    private static final String IS_REQUEST_FROM_WEB = "WEBREQ";
    private static final String IS_REQUEST_FROM_SDP_MOBILE_NATIVE = "isReqFromSDPMobileNative";
    private static final String ADDITIONAL_INFO_MAP = "ADDITIONAL_INFO_MAP";
    private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";
    private static final String LOCALE = "LOCALE";
    private static final String INTEGRATION_KEY = "INTEGRATION_KEY";
    private static final String EXISTING_ORGADMIN_OPERATION = "existing_orgadmin_operation";
    private static final String ESMACCESSAUTHORIZEDBYFILTER = "ESMACCESSAUTHORIZEDBYFILTER";
    public  static final String  IS_REQUEST_FROM_NONLOGIN = "isRequestFromNonLogin";
    public static final String CAN_SKIP_ESM_CHECK = "can_skip_esm_check";
	public static final String IS_REPORT_SCHEDULED_OR_DASHBOARD = "isReportScheduledOrDashboard";
	public static final String REPORT_SCHEDULED_OR_DASHBOARD_DATA = "reportScheduledOrDashboardData";
	private static final String AIAGENT 	= "AIAGENT";
    private static final String FETCH_ALL_AI_AGENTS	= "fetchAllAIAgents";

    /**
     * initialValue gives each thread its own empty HashMap on first access and again after
     * remove(), so the accessors never see a null map, but every key starts absent.
     */
    private static final ThreadLocal THREAD_LOCAL = new ThreadLocal()
    {
        public HashMap initialValue() {
            return (new HashMap());
        }
    };


    /**
     * Resets only the keys listed here. Web, mobile-native, integration-key and report entries
     * left by earlier use of the same thread survive. The info map is replaced, so any saved
     * org-admin state is discarded.
     */
    private static void set(Long portalId, Long userId){
        HashMap portalDetails = (HashMap)THREAD_LOCAL.get();
        portalDetails.put(PORTALID, portalId);
        portalDetails.put(USERID, userId);
        portalDetails.put(FETCH_ONLY_COMMON_DATA, Boolean.FALSE);
        portalDetails.put(SKIP_USER_VALIDATION, Boolean.FALSE);
        portalDetails.put(IS_ORG_ADMIN_OPERATION_ENABLED,Boolean.FALSE);
        portalDetails.put(LOCALE,Locale.getDefault());
        portalDetails.put(ADDITIONAL_INFO_MAP,new HashMap());
        portalDetails.put(ESMACCESSAUTHORIZEDBYFILTER,Boolean.FALSE);
        portalDetails.put(CAN_SKIP_ESM_CHECK, Boolean.FALSE);
        portalDetails.put(AIAGENT,Boolean.FALSE);
        portalDetails.put(FETCH_ALL_AI_AGENTS,Boolean.FALSE);
        // The map put back here is the same instance read above.
        THREAD_LOCAL.set(portalDetails);
    }

    public static void setThreadLocal(Long portalId, Long userId){
        set(portalId, userId);
    }

    protected static void setESMAccessAuthorizedByFilter(Boolean isEsmAccessAuthorizedByFilter) {
        ((HashMap)THREAD_LOCAL.get()).put(ESMACCESSAUTHORIZEDBYFILTER,isEsmAccessAuthorizedByFilter);
    }

    /**
     * Any portal change clears the ESM flag, so a filter authorization given for one portal does
     * not carry over to another.
     */
    public static void setHelpdeskId(Long helpdeskid){
        ((HashMap)THREAD_LOCAL.get()).put(PORTALID, helpdeskid);
        ((HashMap)THREAD_LOCAL.get()).put(ESMACCESSAUTHORIZEDBYFILTER,Boolean.FALSE);
    }

	public static void setAIAgentEnabled(boolean enabled){
    	((HashMap)THREAD_LOCAL.get()).put(AIAGENT, enabled);
	}

	/**
	 * An absent entry, for example after remove(), reads as false.
	 */
	public static boolean isAIAgentEnabled(){
		Boolean isAIAgentEnabled = (Boolean)((HashMap)THREAD_LOCAL.get()).get(AIAGENT);
		return isAIAgentEnabled == null ? Boolean.FALSE : isAIAgentEnabled;
	}

    public static void fetchAllAIAgents(boolean fetchAll) {
        ((HashMap)THREAD_LOCAL.get()).put(FETCH_ALL_AI_AGENTS, fetchAll);
    }

    public static boolean isAllAIAgentsEnabled() {
        Boolean fetchAll = (Boolean)((HashMap)THREAD_LOCAL.get()).get(FETCH_ALL_AI_AGENTS);
        return fetchAll == null ? Boolean.FALSE : fetchAll;
    }

    /**
     * Any non-null value under the backup/restore key in the info map makes this true, whatever
     * the stored flag says.
     */
    public static Boolean isEsmAccessAuthorizedByFilter() {
    	if(getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS")!=null) {
    		return true;
    	}
        Boolean skipEsmAccessAuthorizationValidation = (Boolean)((HashMap)THREAD_LOCAL.get()).get(ESMACCESSAUTHORIZEDBYFILTER);
        return skipEsmAccessAuthorizationValidation == null ? Boolean.FALSE : skipEsmAccessAuthorizationValidation;
    }
    /**
     * The portal id is set and the ESM flag cleared even when the id is null or the request is not
     * from the web; only the credential rebuild is conditional.
     */
    public static void loadHelpdeskDetails(Long helpdeskid) {
        setHelpdeskId(helpdeskid);
        if(helpdeskid != null){
            // The rebuild is skipped while helpdesk creation is in process, and for non-web
            // requests.
            if(isRequestFromWeb() && !MDHSettings.getInstance().isHelpDeskCreationInProcess()){
                try{
                    Credential cred=AuthUtil.getUserCredential();
                    if(cred!=null)
                    {
                        // Copies the current credential field by field into a writable one. Time
                        // zone and locale parts are copied only when present, then roles are added
                        // and the result is installed as the thread's credential.
                        WritableCredential wcr = new WritableCredential();
                        wcr.setUserId(cred.getUserId());
                        wcr.setLoginId(cred.getLoginId());
                        wcr.setAccountId(cred.getAccountId());
                        wcr.setLoginName(cred.getLoginName());
                        wcr.setServiceName(cred.getServiceName());
                        wcr.setDomainName(cred.getDomainName());
                        wcr.setSessionId(cred.getSessionId());
                        if(cred.getUserTimeZone()!= null) {
                            wcr.setTimeZone(cred.getUserTimeZone().getID());
                        }
                        if(cred.getUserLocale()!= null) {
                            wcr.setCountryCode(cred.getUserLocale().getCountry());
                            wcr.setLangCode(cred.getUserLocale().getLanguage());
                        }
                        MDHUsers.getInstance().addRolesForUser(wcr);
                        AuthUtil.setUserCredential(AuthUtil.transform(wcr));
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setUserId(Long userId){
        ((HashMap)THREAD_LOCAL.get()).put(USERID, userId);
        ((HashMap)THREAD_LOCAL.get()).put(ESMACCESSAUTHORIZEDBYFILTER,Boolean.FALSE);
    }

    public static void setCanSkipEsmCheck(Boolean canSkipEsmCheck) {
        ((HashMap)THREAD_LOCAL.get()).put(CAN_SKIP_ESM_CHECK,canSkipEsmCheck);
    }
    
    /**
     * Has no null fallback: this returns null when the key is absent, for example after remove()
     * without a later setThreadLocal.
     */
    public static Boolean getCanSkipEsmCheck() {
        return (Boolean)((HashMap)THREAD_LOCAL.get()).get(CAN_SKIP_ESM_CHECK);
    }
    
	public static void setReportScheduledOrDashboard(Boolean isReportScheduledOrDashboard) {
		((HashMap) THREAD_LOCAL.get()).put(IS_REPORT_SCHEDULED_OR_DASHBOARD,isReportScheduledOrDashboard);
	}

	/**
	 * set() gives no default for the report entries, so this and getReportScheduledOrDashboardData
	 * return null unless set explicitly.
	 */
	public static Boolean getReportScheduledOrDashboard() {
		return (Boolean) ((HashMap) THREAD_LOCAL.get()).get(IS_REPORT_SCHEDULED_OR_DASHBOARD);
	}

	public static void setReportScheduledOrDashboardData(Map reportScheduledOrDashboardData) {
		((HashMap) THREAD_LOCAL.get()).put(REPORT_SCHEDULED_OR_DASHBOARD_DATA,reportScheduledOrDashboardData);
	}

	public static Map getReportScheduledOrDashboardData() {
		return (Map) ((HashMap) THREAD_LOCAL.get()).get(REPORT_SCHEDULED_OR_DASHBOARD_DATA);
	}
	public static void setUserSkipValidation(Boolean skipValidation){
        ((HashMap)THREAD_LOCAL.get()).put(SKIP_USER_VALIDATION, skipValidation);
    }

    public static void fetchOnlyCommonData(Boolean fetchCommonData){
        ((HashMap)THREAD_LOCAL.get()).put(FETCH_ONLY_COMMON_DATA, fetchCommonData);
    }

    protected static Boolean isOnlyCommonDataToBeFetched(){
        Boolean fetchOnlyCommonData = (Boolean)((HashMap)THREAD_LOCAL.get()).get(FETCH_ONLY_COMMON_DATA);
        if(fetchOnlyCommonData == null){
            fetchOnlyCommonData = Boolean.FALSE;
        }
        return fetchOnlyCommonData;
    }

    public static Boolean skipUserValidation(){
        Boolean skipValidation = (Boolean)((HashMap)THREAD_LOCAL.get()).get(SKIP_USER_VALIDATION);
        if(skipValidation == null){
            skipValidation = false;
        }
        return skipValidation;
    }
    
    public static void setOrgAdminOperation(Boolean isEnable){
        ((HashMap)THREAD_LOCAL.get()).put(IS_ORG_ADMIN_OPERATION_ENABLED, isEnable);
    }

    /**
     * True only when no setup transition is in progress, setup is done, and the current user's
     * roles include "SDOrgAdmin". Any exception, including one from the role lookup, yields false.
     * The stored org-admin flag is not consulted.
     */
    public static Boolean isESMDirectory() {
        try {
            if (!MDHSettings.getInstance().isMDHSetupTransitionInProgress()
                    && MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().getRolesForUser(getUserId())
                                                                                .contains("SDOrgAdmin")) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    public static Boolean isOrgAdminOperationEnabled(){
        Boolean isOrgAdminOperationEnabled = (Boolean)((HashMap)THREAD_LOCAL.get()).get(IS_ORG_ADMIN_OPERATION_ENABLED);
        if(isOrgAdminOperationEnabled == null){
            isOrgAdminOperationEnabled = false;
        }
        // Needs both the flag and a negative portal id. With the flag true, -5 gives true, while 5
        // or null gives false.
        return isOrgAdminOperationEnabled && getHelpdesk()!=null && getHelpdesk()<0;
    }


    protected static void setWebRequest(Boolean isRequestFromWeb){
        ((HashMap)THREAD_LOCAL.get()).put(IS_REQUEST_FROM_WEB, isRequestFromWeb);
    }

    public static Boolean isRequestFromWeb(){
        Boolean isRequestFromWeb = (Boolean)((HashMap)THREAD_LOCAL.get()).get(IS_REQUEST_FROM_WEB);
        if(isRequestFromWeb == null){
            isRequestFromWeb = false;
        }
        return isRequestFromWeb;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller alter this thread's state.
     */
    public static HashMap get(){

        return (HashMap) THREAD_LOCAL.get();

    }

    public static Long getHelpdesk() {
        return (Long)((HashMap) THREAD_LOCAL.get()).get(PORTALID);
    }

    public static Long getUserId() {
        return (Long)((HashMap) THREAD_LOCAL.get()).get(USERID);
    }

    /**
     * Pooled threads keep ThreadLocal values between tasks, so without this call a later task on
     * the same thread would see this context.
     */
    public static void remove(){

        THREAD_LOCAL.remove();
    }

    /**
     * Goes through setHelpdeskId, so the ESM flag is cleared too.
     */
    public static void removeHelpdesk(){
        setHelpdeskId(null);
    }

    /**
     * Goes through setUserId, so the ESM flag is cleared as well.
     */
    public static void removeUser(){
        setUserId(null);
    }

    protected static void setSDPMobileNativeRequest(Boolean isSDPMobileNative){
        ((HashMap)THREAD_LOCAL.get()).put(IS_REQUEST_FROM_SDP_MOBILE_NATIVE, isSDPMobileNative);
    }

    public static Boolean isRequestFromSDPMobileNative(){
        Boolean isRequestFromWeb = (Boolean)((HashMap)THREAD_LOCAL.get()).get(IS_REQUEST_FROM_SDP_MOBILE_NATIVE);
        if(isRequestFromWeb == null){
            isRequestFromWeb = false;
        }
        return isRequestFromWeb;
    }

    /**
     * A null key or value is ignored, so an entry can't be cleared by storing null; use
     * removeAdditionalInfo. The info map is created when absent, as it is after remove().
     */
    public static void setAdditionalInfo(String key,Object value){
        if(key !=null && value !=null){
            HashMap additionalInfoMap = (HashMap)((HashMap)THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
            if(additionalInfoMap == null){
                additionalInfoMap = new HashMap();
            }
            additionalInfoMap.put(key,value);
            ((HashMap)THREAD_LOCAL.get()).put(ADDITIONAL_INFO_MAP, additionalInfoMap);
        }
    }

    /**
     * Returns null for a null key, a missing info map or an absent key.
     */
    public static Object getAdditionalInfo(String key){
        Object toReturn = null;
        if(key != null){
            HashMap additionalInfoMap = (HashMap)((HashMap)THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
            if(additionalInfoMap != null && additionalInfoMap.containsKey(key)){
                toReturn = additionalInfoMap.get(key);
            }
        }
        return toReturn;
    }

    public static void removeAdditionalInfo(String key){
        if(key != null){
            HashMap additionalInfoMap = (HashMap)((HashMap)THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
            if(additionalInfoMap !=null){
                additionalInfoMap.remove(key);
            }
        }
    }

    public static void setLocale(Locale localStr){
        ((HashMap)THREAD_LOCAL.get()).put(LOCALE, localStr);
    }

    /**
     * After setThreadLocal this is the JVM default locale. It is null if set() never ran on this
     * thread.
     */
    public static Locale getLocale(){
        return (Locale)((HashMap)THREAD_LOCAL.get()).get(LOCALE);
    }

    public static void setIntegrationKey(String techKey){
        ((HashMap)THREAD_LOCAL.get()).put(INTEGRATION_KEY, techKey);
    }

    public static String getIntegrationKey(){
        return (String)((HashMap)THREAD_LOCAL.get()).get(INTEGRATION_KEY);
    }

    /**
     * Example: portal 7 with the flag false saves false under the saved-state key, sets the flag
     * true and the portal to -7, and clears the ESM flag. If the operation is already enabled
     * nothing changes, so a nested call does not overwrite the saved state. A null portal stays
     * null, so isOrgAdminOperationEnabled stays false afterwards.
     */
    public static void enableOrgAdminOperation(){
        if(!MDHThreadLocal.isOrgAdminOperationEnabled()){
            Long portalId = MDHThreadLocal.getHelpdesk();
            portalId = portalId != null ? -portalId :null;
            // The raw flag is saved, possibly null. Restoring it later puts back exactly what was
            // stored before.
            Boolean isOrgAdminOperationEnabled = (Boolean)((HashMap)THREAD_LOCAL.get()).get(IS_ORG_ADMIN_OPERATION_ENABLED);
            MDHThreadLocal.setAdditionalInfo(EXISTING_ORGADMIN_OPERATION, isOrgAdminOperationEnabled);
            MDHThreadLocal.setOrgAdminOperation(true);
            MDHThreadLocal.setHelpdeskId(portalId);
        }
    }

    /**
     * Acts only when the saved-state key is present. A setThreadLocal call in between replaces the
     * info map, and this then does nothing.
     */
    public static void disableOrgAdminOperation(){
        HashMap additionalInfoMap = (HashMap)((HashMap)THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
        if(additionalInfoMap != null && additionalInfoMap.containsKey(EXISTING_ORGADMIN_OPERATION)){
            Long portalId = MDHThreadLocal.getHelpdesk();
            // Math.abs turns -7 back into 7. A portal id that was already positive is left
            // unchanged.
            portalId = portalId != null ? Math.abs(portalId) :null;
            MDHThreadLocal.setHelpdeskId(portalId);
            // Restores the saved flag, then removes the key, so a second call does nothing.
            MDHThreadLocal.setOrgAdminOperation((Boolean) MDHThreadLocal.getAdditionalInfo(EXISTING_ORGADMIN_OPERATION));
            MDHThreadLocal.removeAdditionalInfo(EXISTING_ORGADMIN_OPERATION);
        }
    }

}
