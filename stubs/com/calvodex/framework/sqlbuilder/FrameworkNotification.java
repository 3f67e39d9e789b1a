/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): a module's say in the framework's lists: the allowed values of a field, the condition
 * a search makes, the permissions of the module and the conditions added to every list.
 */
package com.calvodex.framework.sqlbuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public interface FrameworkNotification {

    JSONArray getAllowedValues(String moduleName, String tableAlias) throws Exception;

    Compare getCompareObject(Compare compareObj, String searchColumn, String searchValue) throws Exception;

    void updatePermissions(ModuleDetails moduleObj, String baseTable, JSONObject jsonObj) throws Exception;

    Compare updateAdditionalCriteria(Compare compareObj, JSONObject listViewInputObj) throws Exception;
}
