/*
 * Works out default values for API fields from placeholder strings and builds display labels for
 * those placeholders. autoFill looks for a "$(name)" variable and hands the inner name to
 * PlaceHolder; for date fields it wraps the result with a display value. A plain string is instead
 * resolved to a referenced entity bean when an ADD operation needs one. The instance methods each
 * build a value for one field's referenced entity, and many of them return null in this class. The
 * instance comes from a lazily loaded holder that may choose a registered or extended subclass,
 * while a static map links placeholder names to i18n keys.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.ConfigField;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlaceHolderUtil class is used to get value for placeholders.
 */

public class PlaceHolderUtil
{
    private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtil.class.getName());
    /**
     * The lazy group captures the text between the first "$(" and the nearest ")", so "$(my_site)"
     * yields "my_site". Because callers use find(), the pattern may sit anywhere in the string.
     */
    private static final Pattern AUTOFILL_PATTERN = Pattern.compile("\\$\\((.*?)\\)");
    /**
     * Keys are placeholder variable names (the text inside "$(...)") and values are i18n keys; the
     * map is filled once in the static block below and only read afterwards.
     */
    private static final Map<String, String> I18N_MAP = new HashMap<>();
    private static PlaceHolderUtil instance = null;

    static
    {
        I18N_MAP.put("is_pending", "sdp.common.allpending");
        I18N_MAP.put("is_completed", "sdp.common.allcompleted");
        I18N_MAP.put("is_cancelled", "sdp.common.cancelled");
        I18N_MAP.put("approved", "sdp.common.status.approved");
        I18N_MAP.put("unapproved", "sdp.common.status.unapproved");
        I18N_MAP.put("my_group", "sdp.requests.listview.allmyqueues");
        I18N_MAP.put("my_site", "sdp.common.site.allmysite");
        I18N_MAP.put("none", "common.none");
        I18N_MAP.put("my_department", "sdp.common.department.mydepartment");
        I18N_MAP.put("logged_in_user", "sdp.common.loggedinuser");
        I18N_MAP.put("system_user", "common.systemuser");
        I18N_MAP.put("my_sites", "sdp.common.mysite");
        I18N_MAP.put("last_week", "sdp.common.lastweek");
        I18N_MAP.put("this_week", "sdp.common.thisweek");
        I18N_MAP.put("next_week", "sdp.common.nextweek");
        I18N_MAP.put("last_month", "sdp.common.lastmonth");
        I18N_MAP.put("this_month", "sdp.common.thismonth");
        I18N_MAP.put("next_month", "sdp.common.nextmonth");
        I18N_MAP.put("this_year", "sdp.common.thisyear");
        I18N_MAP.put("today", "sdp.common.today");
        I18N_MAP.put("tomorrow", "sdp.common.tomorrow");
        I18N_MAP.put("yesterday", "sdp.common.yesterday");
        I18N_MAP.put("current_time", "sdp.common.currenttime");
        // The four day-range keys are added only when ServiceDeskUtil reports an MSP or SCP setup,
        // so in other setups the map has no entry for them.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            I18N_MAP.put("last_30_days", "sdp.common.last30days");
            I18N_MAP.put("next_7_days", "sdp.home.globalview.next7days");
            I18N_MAP.put("next_30_days", "sdp.home.globalview.next30days");
            I18N_MAP.put("next_90_days", "sdp.common.next90days");
        }
        I18N_MAP.put("my_changes","sdp.change.listview.mychanges");
        I18N_MAP.put("current_user","sdp.common.loggedinuser");
		I18N_MAP.put("user_department","sdp.admin.notificationrules.customize.notify.template.department");
        I18N_MAP.put("user_site", "common.requester.sites");
        I18N_MAP.put("open_status", "sdp.dashboard.open");
        I18N_MAP.put("closed_status", "sdp.requests.history.closed");
        I18N_MAP.put("pending_approval_status", "common.pending.approvalstatuses");
        I18N_MAP.put("OLA_TIMER", "common.ola.timer");
        I18N_MAP.put("OLA_STATUS", "common.ola.isviolated");
    }

    /**
     * Holder idiom: the static block runs only on the first getInstance call, and JVM class
     * initialization makes it run once even under concurrent first calls.
     */
    private static class ObjectHolder {
        public static PlaceHolderUtil instance;

        static {
            try {
                // A service desk build prefers the class registered under "PLACEHOLDER_UTIL" and
                // otherwise loads PlaceHolderUtilExt by reflection; other builds use this base
                // class. If any step throws, instance stays null and getInstance returns null from
                // then on.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    instance = (PlaceHolderUtil) ServiceDeskUtil.getUtilClassInstance("PLACEHOLDER_UTIL", null);
                    if (instance == null) {
                        instance = (PlaceHolderUtil) Class.forName("com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt").newInstance();
                    }
                } else {
                    instance = new PlaceHolderUtil();
                }
            } catch (Exception e) {
                LOGGER.severe("PlaceHolderUtil Instantiation failed");
                e.printStackTrace();
            }
        }
    }

    public static PlaceHolderUtil getInstance()
    {
        return ObjectHolder.instance;
    }

    /**
     * ConfigField values are never filled here. A string holding a "$(...)" variable goes to the
     * variable path, and any other string is treated as a literal default, which may still become
     * a reference bean.
     */
    public static Object autoFill(String placeHolderString, Field field, EntityOperation operation) throws Exception
    {
        if(field instanceof ConfigField){
            return null;
        }
        PlaceHolder holder = getHolder(placeHolderString);
        Object replaceValue = null;
        if (holder != null) {
            replaceValue = getReplaceValForVariable(holder, field, operation);
        } else {
            replaceValue = getReplaceValForNonVariable(placeHolderString, field, operation);
        }
        return replaceValue;
    }

    /**
     * For DATE and DATETIME fields the raw value is wrapped as {"value": v, "display_value": d};
     * display_value is left out when v is null, so callers get an object rather than a bare value
     * for these types. The field type is only read when field is non-null.
     */
    public static Object getReplaceValForVariable(PlaceHolder holder, Field field, EntityOperation operation) throws Exception
    {
        Object replaceValue = null;
        if (holder != null)
        {
            replaceValue = holder.getReplaceVal(operation, field);
            if (field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME)))
            {
                JSONObject dateObj = new JSONObject();
                dateObj.put("value", replaceValue);
                if (replaceValue != null)
                {
                    dateObj.put("display_value", ApiInterfaceUtil.getApiInterfaceImpl().getDisplayValue(field, replaceValue));
                }
                replaceValue = dateObj;
            }
        }
        return replaceValue;
    }

    public static Object getReplaceValForNonVariable(String placeHolderString, Field field, EntityOperation operation) throws Exception
    {
        String toReplace = placeHolderString;
        Object replaceValue = null;
        // field and operation must be non-null here. The dynamic-field branch comes first and
        // treats the string as the referenced record's id, then returns that record's partial
        // data.
        if (field.isDynamicField() && field.getRefEntityName()!=null && operation.equals(EntityOperation.ADD))
        {
            EntityBeanObject refJson = EntityBeanObject.getNewBeanObject(field.getRefEntity());
            refJson.put("id", toReplace);
            Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field,  null, refJson, null);
            EntityBeanObject partialData = (EntityBeanObject) APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(),refId);
            replaceValue = partialData;
        }
        else if (field.getRefEntityName() != null && operation.equals(EntityOperation.ADD))
        {
                // In this branch the literal string is treated as the referenced record's name,
                // not its id, and the id found for it is attached to the same bean.
                String key = "name";
                String value = toReplace;
                EntityBeanObject refJson = EntityBeanObject.getNewBeanObject(field.getRefEntity());
                refJson.put(key, value);
                Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null, refJson, null);
            // If checkAllowedValueAndGetId already set an id on refJson, that id is kept;
            // otherwise the returned refId is added.
            if (!refJson.has("id")) {
                refJson.put("id", refId);
            }
            replaceValue = refJson;
        }
        else
        {
            // Fields without a referenced entity, and every operation other than ADD, get the
            // literal string back unchanged.
            replaceValue = toReplace;
        }
        return replaceValue;
    }

    /**
     * Returns null when the string has no "$(...)" group; PlaceHolder.getHolder decides what a
     * captured name maps to.
     */
    public static PlaceHolder getHolder(String placeHolderString)
    {
        Matcher matcher = AUTOFILL_PATTERN.matcher(placeHolderString);
        if (matcher.find())
        {
            return PlaceHolder.getHolder(matcher.group(1));
        }
        return null;
    }

    /**
     * A known variable defers to its holder. A literal such as "High" counts as valid for any
     * operation, while "$(unknown)" gives false when no holder is found for it. The string must be
     * non-empty, since charAt(0) is read directly.
     */
    public static boolean hasValueForOperation(String placeHolderString, EntityOperation oper)
    {
        PlaceHolder holder = getHolder(placeHolderString);
        if (holder != null)
        {
            return holder.hasValueForOperation(oper);
        }
        else if (placeHolderString.charAt(0) != '$')
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a bean of the field's referenced entity from the default site id and then adds its
     * name; any failure is logged and null returned.
     */
    public Object getDefaultSite(Field field){
        try {
            EntityBeanObject siteEntityBeanObject = EntityBeanUtil.getTempObject(field.getRefEntity(), ServiceDeskUtil.getInstance().getDefaultSiteId());
            siteEntityBeanObject.put("name", ServiceDeskUtil.getInstance().getDefaultSiteName());
            return siteEntityBeanObject;
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception while fetching default site");
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    public Object getSitesForUser(Field field){
        JSONArray returnObj = null;
        try
        {
            // A null site list gives a null result, while an empty list gives an empty JSON array.
            ArrayList<Long> sites = TechSiteMappingUtil.getInstance().getAssociatedSites();
            if(sites !=null) {
                returnObj = new JSONArray();
                for (Long id : sites) {
                    // A null id in the list is replaced by -1 so that each entry still yields a
                    // bean.
                    id = (id == null) ? -1 : id;
                    EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
                    returnObj.put(bean);
                }
            }
        }
        catch (Exception e){
            LOGGER.severe("Exception while fetching sites for the user");
            e.printStackTrace();
        }
        return returnObj;
    }

    public Object getDefaultO365ScheduleStatus(Field field){
        JSONObject returnObj = null;
        try
        {
            // Looks up the O365 status id by its "Not Yet Scanned" label and parses it with
            // Long.valueOf; a lookup or parse failure is caught and null is returned.
            returnObj = EntityBeanUtil.getTempObject(field.getRefEntity(), Long.valueOf(ServiceDeskUtil.getInstance().getO365AccountStatusId("Not Yet Scanned")));
        }
        catch (Exception e){
            LOGGER.severe("Exception while fetching O365 default schedule status.");
            e.printStackTrace();
        }
        return returnObj;
    }

    public Object getDepartmentForUser(Field field){
        JSONObject returnObj = null;
        try
        {
            // Chains logged-in user id, then that user's department id, then a bean of the
            // referenced entity carrying that id.
            Long userId = SDPAPIUtil.getLoggedInUser();
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
            returnObj = EntityBeanUtil.getTempObject(field.getRefEntity(), deptId);
        }
        catch (Exception e){
            LOGGER.severe("Exception while fetching department for the user");
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * This and the following placeholder getters return null in this class; the object picked by
     * ObjectHolder is what callers reach through getInstance.
     */
    public Object getPendingStatuses(Field field){
        return null;
    }
    public Object getAllTimerRunningStatuses(Field field) {
        return null;
    }
    public Object getGroupsForUser(Field field){
        return null;
    }
    public Object getCompletedStatuses(Field field){
        return null;
    }
    public Object getCancelledStatus(Field field){ return null; }
    public Object getApprovedStatus(Field field){return null;};
    public Object getPendingClarificationStatus(Field field){return null;};
    public Object getRejectedStatus(Field field){return null;};
    public Object getOpenStatus(Field field) { return null; };
    public Object getOnholdStatus(Field field) { return null; };
    public Object getClosedStatus(Field field) { return null; };
    public Object getRequesterDepartment(Field field) { return null; };
    public Object getOLATimer (Field field) { return null; };
    public Object getOLAStatusID (Field field) { return null; };
    public Object getRequesterSite (Field field) { return null; };
    public Object getPendingApprovalStatus (Field field) { return null; };
    public Object getMyChanges(Field field) { return null; };
   /**
    * Returns whatever ServiceDeskUtil gives for the system user, or null if that call throws.
    */
   public Object getSystemUser(Field field) {
        Object systemUser = null;
        try{
            systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        }
        catch (Exception e)
        {
            LOGGER.severe("PlaceHolderUtil Instantiation failed");
            e.printStackTrace();
        }
        return systemUser;
    }

    /**
     * Copies only id and name of the default template into a new bean of the referenced entity. If
     * the lookup returns null, the exception raised at the id copy is caught and the newly created
     * bean is returned without id or name.
     */
    public Object getDefaultTemplate(Field field){
        EntityBeanObject returnObj = null;
        try {
            Entity entity = field.getRefEntity();
            String entityName = field.getEntity().getName();
            EntityBeanObject defaultBean = TemplateUtil.getDefaultTemplate(entity, entityName);
            returnObj = EntityBeanObject.getNewBeanObject(entity);
            returnObj.put("id",defaultBean.getId());
            returnObj.put("name",defaultBean.getString("name"));
            return returnObj;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception while fetching default value for template",e);
            return returnObj;
        }
    }

    public Object getUserAccount(Field field) { return null; }

    public Object getVendorId() { return null; }

    public JSONObject getDefaultStage(Field field) { return null; }

    public JSONObject getDefaultStatus(Field field) { return null; }

    public Long getParentSite(Field field){ return null; }

    public Object[] getRolesWithViewAllProjects(Field field){ return null; }
    public Object[] getViewProjectUsers(Field field){ return null; }
    public Object[] getViewProjectTaskUsers(Field field){ return null; }
    public Object[] getProjectMembers(Field field){ return null; }
    public Object[] getViewAllSolutionsUsers(Field field){ return null; }

    public Object getWorklogIncludeNonOperationalHrs(Field field){ return null; }

    /**
     * val must be non-null. The check looks only at the ends, so "$()" and "$(a)b)" both count as
     * placeholders.
     */
    public static boolean isPlaceholder(String val)
    {
        return val.startsWith("$(") && val.endsWith(")");
    }

    /**
     * Strips the "$(" prefix and ")" suffix, so "$(today)" becomes "today"; a string that is not a
     * placeholder is returned as is.
     */
    public static String getPlaceholderVariable(String placeholder)
    {
        if (isPlaceholder(placeholder))
        {
            return placeholder.substring(2, placeholder.length() - 1);
        }
        return placeholder;
    }

    /**
     * Produces {"id": the original placeholder, "name": its localized label}; for example
     * "$(today)" gets id "$(today)" and the label for key sdp.common.today.
     */
    public static JSONObject getDisplayJSON(String placeholder)
    {
        JSONObject placeholderJSON = new JSONObject();
        placeholderJSON.put("id",placeholder);
        placeholderJSON.put("name", getI18NValueForPlaceHolders(getPlaceholderVariable(placeholder)));
        return placeholderJSON;
    }

    /**
     * Expects the bare variable name; a name missing from I18N_MAP makes the map lookup yield
     * null, which is passed on to getI18NString.
     */
    public static String getI18NValueForPlaceHolders(String placeholder)
    {
        return SDPAPIUtil.getI18NString(I18N_MAP.get(placeholder));
    }
}
