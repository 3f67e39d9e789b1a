package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomPermission;

/** The permissions of custom modules (CustomModulePermission: a role per module and operation). */
public class CustomPermissionUtil {

    /** The module's permission; null for a module that sets none (open to every user). A failed read is unchecked: the callers handle none. */
    public static CustomPermission getCustomPermission(Long moduleId) {
        CustomPermission permission = (CustomPermission) CacheUtil.getFromCache("CUSTOM_PERMISSION", moduleId);
        if (permission == null) {
            Map<String, List<String>> roles = new LinkedHashMap<>();
            Iterator<?> rows;
            try {
                rows = DBUtilities.getInstance().getRows("CustomModulePermission", new Criteria(Column.getColumn("CustomModulePermission", "MODULE_ID"), moduleId, 0)).getRows("CustomModulePermission");
            } catch (DataAccessException e) {
                throw new IllegalStateException(e);
            }
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                roles.computeIfAbsent((String) row.get("OPERATION"), o -> new ArrayList<>()).add((String) row.get("ROLE_NAME"));
            }
            if (roles.isEmpty()) {
                return null;
            }
            permission = new CustomPermission(roles);
            CacheUtil.addToCache("CUSTOM_PERMISSION", moduleId, permission, Arrays.asList("CustomModulePermission"));
        }
        return permission;
    }

    /** Whether the user holds a role that may do the operation on the module (any user, for a module that sets none). */
    public static boolean isUserAllowed(String moduleName, EntityOperation operation, CustomPermission permission, Long userId) throws Exception {
        if (permission == null) {
            permission = getCustomPermission(SDModuleUtil.getEntityID(moduleName));
        }
        if (permission == null) {
            return true;
        }
        List<String> held = ServiceDeskUtil.getInstance().getRolesOfUser(userId);
        for (String role : permission.getRoles(operation.name().toLowerCase())) {
            if (held.contains(role)) {
                return true;
            }
        }
        return false;
    }

    /** The rule of the users who may see the module: those holding a role that may get it; null for a module open to all. */
    public static Rule getPermissionAsRule(Long moduleId, APIRequest apiRequest) {
        CustomPermission permission = getCustomPermission(moduleId);
        if (permission == null) {
            return null;
        }
        return new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("roles.name", permission.getRoles("get").toArray(), QueryConstants.IN))).build();
    }
}
