/*
 * Works out which security reminders the current user should see and returns them as a one-element
 * JSON array of flags for a banner. getInstance lazily creates one shared instance together with a
 * resource bundle built from the user id current at that first call. getSecurityHeaderJson first
 * checks whether the default administrator and guest accounts still have unchanged passwords. Only
 * when isShowBanner allows it does it add the wider checks: backup password, password policy,
 * forced reset, bad-login lockout, HTTP scheme, two-factor and SSO status. Shared reminder fields
 * are added last, and only if any flag was set.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerUtil {

    private static BannerUtil bannerUtil= null;
    /**
     * Created once in getInstance and then reused by every caller; it is used only to format the
     * remind-me tooltip text.
     */
    private static SDResourceBundle bnd=null;

    /**
     * The instance and the bundle are created together on the first call only; later calls return
     * the cached instance and leave bnd as it was.
     */
    public static BannerUtil getInstance() throws Exception {
        if(bannerUtil==null){
            bannerUtil= new BannerUtil();
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        }
        return bannerUtil;
    }

    /**
     * Any exception is printed and skips the final put, so the caller then gets an empty array
     * instead of one holding an object.
     */
    public JSONArray getSecurityHeaderJson(HttpServletRequest request){
        JSONArray securityBannerArray = new JSONArray();
        JSONObject securityBannerInfo = new JSONObject();
        try {
            String userType = Wield.getInstance().getUserType();
            // The default-account checks run only when the user type is not "T" and local
            // authentication is on.
            if(!"T".equals(userType) && ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()){
                String loginName = ServiceDeskUtil.getInstance().getLoginName();
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || "guest".equals(loginName) || "administrator".equals(loginName)) {
                    // Boolean.valueOf yields false for a missing or non-"true" value, so an absent
                    // config entry counts as "password not changed".
                    boolean isAdminPwdChanged = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY"));
                    boolean isGuestPwdChanged = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY"));
                    if(!(isAdminPwdChanged && isGuestPwdChanged)){
                        boolean isGuestPWd = false;
                        boolean isAdminPwd = false;
                        Long adUserId = ServiceDeskUtil.getInstance().getUserIdFromLoginName("administrator");
                        Long guUserId = ServiceDeskUtil.getInstance().getUserIdFromLoginName("guest");
                        // Logging in as the account itself adds a *_login flag; the matching
                        // *_password flag is decided separately below.
                        if("administrator".equals(loginName) && !isAdminPwdChanged ) {
                            securityBannerInfo.put("admin_login",true);
                            isAdminPwd = true;
                        }
                        if("guest".equals(loginName) && !isGuestPwdChanged) {
                            isGuestPWd = true;
                            securityBannerInfo.put("guest_login",true);
                        }

                        // Org admins are reminded about each default account whose password is
                        // still unchanged, whatever name they logged in with.
                        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                           if(!isAdminPwdChanged){
                               isAdminPwd = true;
                           }
                           if(!isGuestPwdChanged ){
                               isGuestPWd = true;
                           }
                        }
                        // The password flag and id are only added when the account exists; for
                        // example, logging in as administrator with no id found gives admin_login
                        // but no admin_password.
                        if(isAdminPwd && adUserId!=null){
                           securityBannerInfo.put("admin_password",true);
                           securityBannerInfo.put("admin_userid",adUserId);
                        }
                        if(isGuestPWd && guUserId!=null){
                            securityBannerInfo.put("guest_password",true);
                            securityBannerInfo.put("guest_userid",guUserId);
                        }
                    }
                }
            }
            // The second group of checks is skipped when isShowBanner is false, on demo builds, or
            // when the automation_setup system property is "true".
            if(isShowBanner() && !SDDataManager.getInstance().isDemoBuild() && !"true".equals(System.getProperty("automation_setup"))){

            // Needs all four conditions: not remote, backup schedule enabled, config value not
            // "true" (missing defaults to "false"), and the static flag on ServiceDeskUtil still
            // false.
            if(!AssetUtil.isRemote && (CalendarScheduler.isScheduleEnabled("BackupSchedule") && !"true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BACKUP_PASSWORD_CHANGED","SECURITY", "false")))) {
                boolean isBackupPwdChanged = ServiceDeskUtil.isBackupPwdChanged;
                if(!isBackupPwdChanged) {
                    securityBannerInfo.put("backup_password",true);
                }
            }
            if(ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
                if(!SecuritySettingsUtil.isPasswordPolicyEnabled()) {
                    securityBannerInfo.put("password_policy",true);
                }
                if(!SecuritySettingsUtil.isForcePasswordReset()) {
                    securityBannerInfo.put("reset_password_first_login",true);
                }
                // A missing value defaults to "false", so an unset bad-login configuration also
                // raises the reminder.
                if("false".equals( GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED", "SECURITY_SETTINGS", "false"))) {
                    securityBannerInfo.put("user_account_failure",true);
                }
            }
            new SDClientUtil();
            // A plain "http" scheme raises the HTTPS reminder.
            if("http".equals(SDClientUtil.getRequestScheme())){
                securityBannerInfo.put("https_mode",true);
            }
            if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
                // This inner catch only drops the two-factor flag on failure; the checks after it
                // still run.
                try {
                    if(ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled() || ADAuthenticationUtil.getInstance().isLDAPAuthenticationEnabled() ||
                        ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                        securityBannerInfo.put("two_factor_auth",true);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // This key is put in every run of this branch, holding whatever getSSOStatus returns.
            securityBannerInfo.put("show_ntlm_eol_banner",ADUtil.getInstance().getSSOStatus());
          }
            // The expiry days, default "30", feed both the tooltip text and expiry_days, so the
            // client sees one value in both.
            if(!securityBannerInfo.isEmpty()) {
                String expiryDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXPIRY_DAYS","SECURITY_BANNER","30");
                securityBannerInfo.put("remindeme_tooltip",bnd.getString("securitybanner.remind.me.later.tooltip",new String[]{expiryDays}));
                securityBannerInfo.put("expiry_days",expiryDays);
                securityBannerInfo.put("license_tpye",userType);
            }
            securityBannerArray.put(securityBannerInfo);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return securityBannerArray;
    }
    /**
     * Returns false for user type "T" or non-org-admins; otherwise false while a stored snooze
     * endtime lies in the future, e.g. endtime = now + 86,400,000 ms hides the banner for one day,
     * and a missing or null endtime shows it.
     */
    private boolean isShowBanner() throws Exception {
        boolean isShowBanner = true;
        String userType = Wield.getInstance().getUserType();
        if("T".equals(userType) || !MDHSettings.getInstance().isOrganizationAdmin()) {
            isShowBanner = false;
        }else {
            JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization("SECURITYBANNER_PREFERENCE_" + ServiceDeskUtil.getInstance().getUserId());
            if (reorderJSON != null && !reorderJSON.isEmpty() && !reorderJSON.isNull("endtime")) {
                Long endTime = reorderJSON.getLong("endtime");
                if (endTime > System.currentTimeMillis()) {
                    isShowBanner = false;
                }
            }
        }
        return isShowBanner;
    }

}
