package com.calvodex.servicedesk.customfilter.util;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.module.AssetFilterImpl;
import com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list views' custom filters: the labels of the placeholders that their criteria and dates show,
 * and who may see, add, change, delete or share a module's filters (the module's filter rules,
 * getModuleInstance).
 */
public class CustomFilterUtil {

    private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

    /** A filter's scope (CustomFilterDetails.SCOPEID): its owner's only, everyone's, or the users it is shared to. */
    public static final Integer PRIVATE = 1;
    public static final Integer PUBLIC = 2;
    public static final Integer CLOSELY_SHARED = 3;

    /** The placeholders that a criterion on a field referring to the entity may take, by the entity's name. */
    public static final Map<String, List<String>> PLACEHOLDERS = new HashMap<>();

    static {
        PLACEHOLDERS.put("user", Arrays.asList("logged_in_user"));
        PLACEHOLDERS.put("technician", Arrays.asList("logged_in_user"));
        PLACEHOLDERS.put("department", Arrays.asList("my_department"));
        PLACEHOLDERS.put("site", Arrays.asList("my_site"));
        PLACEHOLDERS.put("support_group", Arrays.asList("my_group"));
    }

    /**
     * The pick list that a criterion on a field referring to the entity takes its values from (Select2Servlet), by the
     * entity's name; the MSP edition adds its accounts' and its parameters.
     */
    public static final Map<String, String> HREF_MAP = new HashMap<>();

    static {
        for (String entity : new String[]{"user", "department", "site"}) {
            HREF_MAP.put(entity, "/servlet/Select2Servlet?module=customfilter_" + entity + "&per_page=100&params={module:customfilter_" + entity + "}");
        }
    }

    public static CustomFilterUtil getInstance() {
        return INSTANCE;
    }

    /** The label of a placeholder ("today", "current_user"), in the user's language, as PlaceHolderUtil gives it. */
    public String getI18NValueForPlaceHolders(String placeholder) {
        return PlaceHolderUtil.getI18NValueForPlaceHolders(placeholder);
    }

    /** The filter rules of the module: the assets' (their inventory roles) or the default ones. */
    public CustomFilterModuleInterface getModuleInstance(String module) {
        Entity entity = Entity.getByName(module);
        return "asset".equals(module) ? new AssetFilterImpl(entity, module) : new DefaultFilterImpl(entity, module);
    }

    /** Whether the module's records are listed with custom views (its feature custom_views). */
    public static Boolean isCustomViewFeatureEnabled(String module) {
        return module != null && SDConfigurationUtil.isFeatureEnabled(module, "custom_views");
    }

    /** Whether a view of the module keeps its preferred columns: the custom views' (entity custom_view) own. */
    public static Boolean isPreferredColumnsEnabled(String module) {
        return isCustomViewFeatureEnabled(module);
    }

    /** A name that is no entity's (such as a custom view's "custom_view_<module>", or none) has no filters to view or add. */
    public boolean isAllowedToViewFilter(Long userId, String module, JSONObject filterDetails) {
        return Entity.getByName(module) != null && getModuleInstance(module).isUserPermitted(userId, FilterOperation.VIEW_FILTER, filterDetails);
    }

    public boolean isAllowedToAddFilter(Long userId, String module) {
        return Entity.getByName(module) != null && getModuleInstance(module).isUserPermitted(userId, FilterOperation.ADD_FILTER, null);
    }

    /** A filter added with a public or shared scope also needs the right to share filters. */
    public boolean isAllowedToAddFilter(Long userId, String module, int scope) {
        return isAllowedToAddFilter(userId, module) && isAllowedForScope(userId, module, scope);
    }

    /** Whether the user may add a filter of the module; a public one (isPublic) also needs the right to make it public. */
    public boolean isAllowedToAddFilter(Long userId, String module, boolean isPublic) {
        return isPublic ? isAllowedToAddFilter(userId, module, PUBLIC) : isAllowedToAddFilter(userId, module);
    }

    public boolean isAllowedToUpdateFilter(Long userId, String module, JSONObject oldFilter, int scope) {
        return getModuleInstance(module).isUserPermitted(userId, FilterOperation.UPDATE_FILTER, oldFilter)
                && (scope == 0 || scope == oldFilter.optInt("scope") || isAllowedForScope(userId, module, scope));
    }

    public boolean isAllowedToDeleteFilter(Long userId, String module, JSONObject oldFilter) {
        return getModuleInstance(module).isUserPermitted(userId, FilterOperation.DELETE_FILTER, oldFilter);
    }

    public boolean isAllowedToCreatePublicFilter(Long userId, String module) {
        return getModuleInstance(module).isUserPermitted(userId, FilterOperation.CREATE_PUBLIC_FILTER, null);
    }

    private boolean isAllowedForScope(Long userId, String module, int scope) {
        if (scope == PUBLIC) {
            return isAllowedToCreatePublicFilter(userId, module);
        } else if (scope == CLOSELY_SHARED) {
            return getModuleInstance(module).isUserPermitted(userId, FilterOperation.CREATE_CLOSELY_SHARED_FILTER, null);
        }
        return true;
    }

    /**
     * Whether a filter that the system made (default_filter_status: entries {"portal", "inactive"}) is active in the
     * request's help desk: it is, unless that help desk's entry turns it off.
     */
    public boolean isActiveDefaultFilterInPortal(JSONArray defaultFilterStatus) {
        if (defaultFilterStatus == null) {
            return true;
        }
        Long portal = MDHThreadLocal.getHelpdesk();
        for (int i = 0; i < defaultFilterStatus.length(); i++) {
            JSONObject status = defaultFilterStatus.optJSONObject(i);
            if (status != null && (portal == null ? status.isNull("portal") : portal.longValue() == status.optLong("portal", -1))) {
                return !status.optBoolean("inactive");
            }
        }
        return true;
    }

    /** The module's fields that a filter's criteria may name: their labels, types and placeholders. */
    public JSONObject getCriteriaFieldDetails(String module) {
        JSONObject details = new JSONObject();
        Entity entity = Entity.getByName(module);
        if (entity == null) {
            return details;
        }
        CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
        for (Field field : entity.getFields()) {
            if (field.isCollection()) {
                continue;
            }
            JSONObject fieldDetails = new JSONObject();
            fieldDetails.put("display_name", field.getDisplayValue() != null ? field.getDisplayValue() : field.getName());
            fieldDetails.put("type", field.getRefEntityName() != null ? field.getRefEntityName() : field.getType());
            JSONArray dynamicValues = moduleInstance.getDynamicValues(field);
            if (dynamicValues != null) {
                fieldDetails.put("dynamic_values", dynamicValues);
            }
            details.put(field.getName(), fieldDetails);
        }
        return details;
    }

    /** What a new filter of the module may take: the criteria's fields, and whether the user may make it public. */
    public JSONObject getAllowedValues(String module, Long userId) {
        return new JSONObject().put("criteria_field_details", getCriteriaFieldDetails(module))
                .put("can_create_public", isAllowedToCreatePublicFilter(userId, module));
    }

    /** The id of the module's filter of that internal name (else of that name); null when the module has none. */
    public Long getFilterIDFromName(String module, String name) throws Exception {
        com.adventnet.ds.query.Criteria ofModule = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, 0);
        Object id = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("CustomFilterDetails", ofModule.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CustomFilterDetails", "INTERNALNAME"), name, 0)), "FILTERID");
        if (id == null) {
            id = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("CustomFilterDetails", ofModule.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CustomFilterDetails", "FILTERNAME"), name, 0)), "FILTERID");
        }
        return (Long) id;
    }
}
