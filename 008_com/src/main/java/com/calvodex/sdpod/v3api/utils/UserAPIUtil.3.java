package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shapes user, technician and orguser responses and list criteria for the v3 API. The two key sets
 * below are instance state that modifyResponseForRequester refills and then reads.
 */
public class UserAPIUtil
{

    /**
     * Keys a requester may still see in a user response. modifyResponseForRequester calls
     * getPersonalInfoAPIKeyList before reading this set.
     */
    Set<String> personalInfoAPIKeyList = new HashSet<>();

    /**
     * Second allow-list for the requester filter. A key survives that filter if it is in either
     * set.
     */
    Set<String> defaultAPIKeySkiplist = new HashSet<>();

    /**
     * Trims and annotates one user or technician JSON for a GET. A non-null listInfo marks a list
     * call, which skips the per-user lookups (org roles, technician key info, attachment flags)
     * that would otherwise run for every row.
     */
    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception
    {
        Long entityID = entityJSON.getId();
        String entityName = entity.getName();
        Boolean isGetList = listInfo != null;
        if ("technician".equals(entityName))
        {
            // Technician responses always lose this key. Other entities lose it only when the id
            // belongs to a portal technician.
            entityJSON.remove("requester_allowed_to_view");
            // is_online is kept only for requests that come from the client.
            if(!apiRequest.requestPolicy.fromClient) {
                entityJSON.remove("is_online");
            }
            if (entityJSON.has("associated_sites"))
            {
                JSONArray jArray = entityJSON.getJSONArray("associated_sites");
                if (jArray != null && jArray.length() > 0)
                {
                    // Removing at i shifts the later elements down, so i steps back to re-check
                    // the same slot. Without that, adjacent nulls would survive: [null, null, A]
                    // becomes [A] only because of the step back.
                    for (int i = 0; i < jArray.length(); i++)
                    {
                        Object obj = jArray.get(i);
                        if (obj == null || obj == JSONObject.NULL)
                        {
                            jArray.remove(i);
                            i--;
                        }
                    }
                    entityJSON.put("associated_sites", jArray);
                }
            }
        }
        // With no id, type, the detail lookups and the profile_pic default are skipped. The
        // org-admin, requester, license and cost trimming below still run.
        if (entityID != null)
        {
            if (MDHUsers.getInstance().isPortalTechnician(entityID))
            {
                entityJSON.put("type", "Technician");
                entityJSON.remove("requester_allowed_to_view");
            }
            else
            {
                entityJSON.put("type", "User");
            }
            if (!isGetList)
            {
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
                {
                    getOrgRolesForUser(entityID, entityJSON);
                }
                getTechnicianKeyInfo(entityID, entityJSON);
                modifyAttachmentsResponse(entityJSON);
            }
            // profile_pic is always present after this, as JSON null when there is no value.
            if (!entityJSON.has("profile_pic") || entityJSON.isNull("profile_pic"))
            {
                entityJSON.put("profile_pic", JSONObject.NULL);
            }
        }
        // Runs before the requester filter, so the is_org_admin key set here is still subject to
        // it.
        orgAdminChangesForGet(entityJSON, entityName);
        // Requester trimming applies only to client calls made by a requester. An organisation
        // admin viewing an ESM directory entity keeps the full response.
        if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && apiRequest.requestPolicy.fromClient && (!isEsmDirectory(entityName) || !MDHSettings.getInstance().isOrganizationAdmin()))
        {
            modifyResponseForRequester(entityJSON);
        }

        // orguser responses skip both license trimming and cost trimming.
        if (!"orguser".equals(entityName))
        {
            modifyResponseBasedOnLicense(entityJSON);
        }
        // Cost fields depend on the logged-in user's permission, not on the user being returned.
        if (!"orguser".equals(entityName) && !getInstance().isTechAllowedToViewCost(APIContext.getLoggedInUserId()))
        {
            if (entityJSON.has("cost_per_hour"))
            {
                entityJSON.remove("cost_per_hour");
            }
            if (entityJSON.has("allowed_to_view_cost"))
            {
                entityJSON.remove("allowed_to_view_cost");
            }
        }
    }

    /**
     * Returns the ALLOWEDTOVIEWCOST flag of the technician record for the current helpdesk.
     * Returns false when the user is not cached, either table is missing, the user is not a portal
     * technician, or there is no PortalUsers row for this helpdesk.
     */
    public boolean isTechAllowedToViewCost(Long userID) throws Exception
    {
        DataObject dObject = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        if (dObject != null && dObject.containsTable("PortalTechnicians") && dObject.containsTable("PortalUsers") && MDHUsers.getInstance().isPortalTechnician(userID))
        {
            // Picks the PortalUsers row for the helpdesk bound to the current thread. Its ID leads
            // to the matching PortalTechnicians row.
            Row row = dObject.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
            if (row != null)
            {
                row = dObject.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), row.get("ID"), 0));
                return (Boolean) row.get("ALLOWEDTOVIEWCOST");
            }
        }
        return false;
    }

    /**
     * Builds a lightweight user bean flagged as partial and not filled. An empty cached DataObject
     * gives a bean with only those flags and no id. Contact fields are put with null values when
     * AaaContactInfo is absent.
     */
    public EntityBeanObject getUserPartialData(Long id, String entityName) throws Exception
    {
        EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        partialData.setPartialObject(true);
        partialData.setNotFilled(true);
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(id);
        if (!userDO.isEmpty())
        {
            // The user id is sent as a string. Department and site ids are sent as the raw column
            // values.
            partialData.put("id", String.valueOf(id));
            partialData.put("name", (String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
            Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
            String email_id = null;
            String mobile = null;
            String phone = null;
            if (userDO.containsTable("AaaContactInfo"))
            {
                email_id = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                mobile = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                phone = (String) userDO.getFirstValue("AaaContactInfo", "LANDLINE");
            }
            partialData.put("email_id", email_id);
            partialData.put("mobile", mobile);
            partialData.put("phone", phone);
            partialData.put("is_vipuser", isVIPUser);
            partialData.put("profile_pic", getUserProfilePicPath(id, entityName));
            if (userDO.containsTable("UserDepartment"))
            {
                EntityBeanObject deptData = EntityBeanObject.getNewBeanObject(Entity.getByName("department"));
                // The department is looked up from the first UserDepartment row. If no
                // DepartmentDefinition row matches, the department key is left unset. This differs
                // from having no UserDepartment table, which gives JSON null.
                Row row = userDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDO.getFirstValue("UserDepartment", "DEPTID"), 0));
                if (row != null)
                {
                    deptData.put("id", (Object) row.get("DEPTID"));
                    deptData.put("name", (Object) row.get("DEPTNAME"));
                    // site becomes JSON null when the department has no SITEID or SDOrganization
                    // is not loaded. If SITEID is set but no organization row matches, site is
                    // left unset.
                    if (row.get("SITEID") != null && userDO.containsTable("SDOrganization"))
                    {
                        row = userDO.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), row.get("SITEID"), 0));
                        if (row != null)
                        {
                            EntityBeanObject siteData = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                            siteData.put("id", (Object) row.get("ORG_ID"));
                            siteData.put("name", (Object) row.get("NAME"));
                            deptData.put("site", siteData);
                        }
                    }
                    else
                    {
                        deptData.put("site", JSONObject.NULL);
                    }
                    partialData.put("department", deptData);
                }
            }
            else
            {
                partialData.put("department", JSONObject.NULL);
            }
        }
        return partialData;
    }

    private void modifyResponseBasedOnLicense(EntityBeanObject entityJSON) throws Exception
    {
        JSONArray keyList = getRestrictedKeysBasedOnLicense();
        for (int i = 0; i < keyList.length(); i++)
        {
            entityJSON.remove(keyList.getString(i));
        }
    }

    /**
     * Keeps only keys found in either allow-list. It loops over a copied array of keys because
     * removing entries while iterating the JSONObject's live keySet would fail.
     */
    private void modifyResponseForRequester(EntityBeanObject entityJSON) throws Exception
    {
        getPersonalInfoAPIKeyList();
        getDefaultAttributeSkipList();
        Set<String> keySet = entityJSON.keySet();
        Object[] keys = keySet.toArray();
        String key = null;
        for (int index = 0; index < keys.length; index++)
        {
            key = keys[index].toString();
            if (!personalInfoAPIKeyList.contains(key) && !defaultAPIKeySkiplist.contains(key))
            {
                entityJSON.remove(key);
            }
        }
        // user_udf_fields is kept only for the ShowAndEdit or ShowTabWithAdditionalFields
        // settings. A missing config value removes it.
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("requesterdetail", "RequesterFeatures");
        if (value == null || !("ShowAndEdit".equals(value) || "ShowTabWithAdditionalFields".equals(value)))
        {
            entityJSON.remove("user_udf_fields");
        }
    }

    /**
     * ESM directory entities always get is_org_admin as a boolean: any present, non-null value
     * becomes true and anything else becomes false. Other entities never expose the key.
     */
    private void orgAdminChangesForGet(EntityBeanObject entityJSON, String entityName) throws Exception
    {
        if (isEsmDirectory(entityName))
        {
            if (entityJSON.has("is_org_admin") && !entityJSON.isNull("is_org_admin"))
            {
                entityJSON.put("is_org_admin", true);
            }
            else
            {
                entityJSON.put("is_org_admin", false);
            }
        }
        else
        {
            entityJSON.remove("is_org_admin");
        }
    }

    /**
     * Marks an attachment as common when its SDeskAttachment row has no HELPDESKID and the setup
     * is MDH. attachments is written back even when it is empty.
     */
    private void modifyAttachmentsResponse(EntityBeanObject entityJSON) throws Exception
    {
        DataObject dataObj = AttachmentUtil.getInstance().getAttachmentDO("User", entityJSON.getId());
        JSONArray resFileInfoJson = entityJSON.getJSONArray("attachments");
        if (resFileInfoJson != null && resFileInfoJson.length() > 0)
        {
            for (int index = 0; index < resFileInfoJson.length(); index++)
            {
                JSONObject jObj = resFileInfoJson.getJSONObject(index);
                Row row = dataObj.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), jObj.getLong("id"), 0));
                if (row.get("HELPDESKID") == null && MDHSettings.getInstance().isMDHSetup())
                {
                    jObj.put("is_common_attachment", true);
                }
                else
                {
                    jObj.put("is_common_attachment", false);
                }
            }
        }
        entityJSON.put("attachments", resFileInfoJson);
    }

    /**
     * Collects roles from the site, region, department and organisation mappings, in that order,
     * then appends the Department Head and Reporting To entries. Duplicates are kept, so a role
     * mapped at two levels appears twice.
     */
    private void getOrgRolesForUser(Long userID, JSONObject entityJSON) throws Exception
    {
        JSONArray toReturnArray = new JSONArray();

        DataObject dObj = RoleUtils.getInstance().getRoleDOFromCache();
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SiteRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("SiteRoleToUserMapping", new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("RegionRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("RegionRoleToUserMapping", new Criteria(Column.getColumn("RegionRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("DeptRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("DeptRoleToUserMapping", new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("OrganizationRoleToUserMapping"))
        {
            Iterator itr = dObj.getRows("OrganizationRoleToUserMapping", new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "USERID"), userID, 0));
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                Row roleDefRow = dObj.getRow("RoleDefinition", row);
                jObj.put("id", (Object) roleDefRow.get("ROLEID"));
                jObj.put("name", (Object) roleDefRow.get("ROLENAME"));
                toReturnArray.put(jObj);
            }
        }

        if (isDeptHeadUser(userID))
        {
            Object deptHeadRoleID = DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$DEPT_HEAD$", 0), "ORGROLEID");
            JSONObject jObj = new JSONObject();
            jObj.put("id", deptHeadRoleID);
            jObj.put("name", "Department Head");
            toReturnArray.put(jObj);
        }
        // Any SDUser reporting to this user marks them as a manager. The range of 0,1 fetches at
        // most one row because only existence matters.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), userID, 0));
        Range range = new Range(0, 1);
        sql.setRange(range);
        // dObj is reused here; the role cache object is not read after this point.
        dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("SDUser"))
        {
            Object deptHeadRoleID = DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$REPORTING_TO$", 0), "ORGROLEID");
            JSONObject jObj = new JSONObject();
            jObj.put("id", deptHeadRoleID);
            jObj.put("name", "Reporting To");
            toReturnArray.put(jObj);
        }
        entityJSON.put("org_roles", toReturnArray);
    }

    /**
     * Strips AE-restricted keys. For the user entity, associated_roles is kept when the operation
     * is not GET and the request carries no isUpdateCall flag.
     */
    public void removeUnwantedFieldForAEBuild(EntityBeanObject entityJSON, String entityName, APIRequest apiRequest)
    {
        Set<String> apiKeySkipList = new HashSet<>();
        apiKeySkipList.addAll(getRestrickedKeysForAE());
        if ("user".equals(entityName))
        {
            apiKeySkipList.addAll(getUserEntiryRestrictedKeysForAE());
            if (apiRequest.operation != EntityOperation.GET && apiRequest.getTransientValue("isUpdateCall") == null)
            {
                apiKeySkipList.remove("associated_roles");
            }
        }
        Iterator itr = apiKeySkipList.iterator();
        while (itr.hasNext())
        {
            entityJSON.remove((String) itr.next());
        }
        // Clears isUpdateCall after an UPDATE so the flag does not affect later handling of the
        // same request.
        if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.getTransientValue("isUpdateCall") != null)
        {
            apiRequest.setTransientValue("isUpdateCall", null);
        }
    }

    /**
     * A resigned-status list narrows the fields to names and anonymisation, and adds a fixed
     * CREATEDTIME comparison. Outside ESM directories it compares PortalUsers STATUS with RESIGNED
     * using comparator 0. Other lists use comparator 1 against RESIGNED on SDUser STATUS, and also
     * on PortalUsers STATUS outside ESM directories.
     */
    public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException
    {
        Boolean isResignedGet = isResignedStatusListView(input);
        String entityName = entity.getName();
        if (isResignedGet)
        {
            ArrayList<String> list = new ArrayList<>();
            list.add("name");
            list.add("employee_id");
            list.add("last_name");
            list.add("first_name");
            list.add("middle_name");
            list.add("is_user_anonymized");
            input.setFieldsRequired(list);
            if (cri != null)
            {
                cri = cri.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 1));
            }
            else
            {
                cri = new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 1);
            }
            if (!isEsmDirectory(entityName))
            {
                cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0));
            }
        }
        else
        {
            if (cri != null)
            {
                cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1));
            }
            else
            {
                cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1);
            }
            if (!isEsmDirectory(entityName))
            {
                cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 1));
            }
            JSONObject jObj = input.getListInfo();
            // filter_by.id is treated as a CI type and limits rows to the type ids returned for
            // it. Any failure is printed and the type filter is dropped, so the list is still
            // returned.
            if (jObj.has("filter_by") && jObj.getJSONObject("filter_by").has("id"))
            {
                try
                {
                    CMDBUtil.getInstance();
                    Vector vec = CMDBUtil.getChildCITypeIds(jObj.getJSONObject("filter_by").getLong("id"), null);
                    cri = cri.and(new Criteria(Column.getColumn("CIType", "TYPEID"), vec.toArray(), 8));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if ("user".equals(entityName))
            {
                cri = addJoinForUserCriteria(sq, input, navigationInfo, cri);
            }
        }
        return cri;
    }

    /**
     * Adds the resigned-status condition. Outside ESM directories it also joins PortalUsers to CI
     * to CIType so that the CIType id and name can be selected.
     */
    public Criteria modifyGetQuery(Criteria cr, SelectQuery query, List allTables, Entity entity, EntityOperation operation) throws Exception
    {
        if (!isEsmDirectory(entity.getName()))
        {
            if (cr != null)
            {
                cr = cr.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 1));
            }
            else
            {
                cr = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 1);
            }

            query.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            query.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
            Join join2 = new Join("PortalUsers", "CI", new String[]
            {
                "CIID"
            }, new String[]
            {
                "CIID"
            }, 1);
            query.addJoin(join2);
            Join join3 = new Join("CI", "CIType", new String[]
            {
                "CITYPEID"
            }, new String[]
            {
                "TYPEID"
            }, 1);
            query.addJoin(join3);

            // Only for technician GETs in the ServiceDesk build whose query already holds
            // UserSiteMapping. Keeps rows whose site setting with CONFIGID 7 passes the "refer"
            // comparison, or whose SiteConfigSettings SITEID is null.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && "technician".equals(entity.getName()) && allTables.contains("UserSiteMapping") && operation == EntityOperation.GET)
            {
                query.addJoin(new Join("UserSiteMapping", "SiteConfigSettings", new String[]
                {
                    "SITEID"
                }, new String[]
                {
                    "SITEID"
                }, 1));

                Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
                crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7), 0));
                Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null, 0);
                cr = cr.and(crittemp.or(crittemp1));
            }
        }
        else if (cr != null)
        {
            cr = cr.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1));
        }
        else
        {
            cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", 1);
        }
        return cr;

    }

    /**
     * Joins PortalTechnicians when the search uses a type field or any search_criteria, adding the
     * join at most once. cri is returned unchanged.
     */
    private Criteria addJoinForUserCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri) throws SDPAPIException
    {
        JSONObject jObj = input.getListInfo();
        Boolean isUTCriApplied = false;
        if (jObj != null && jObj.has("search_fields"))
        {
            JSONObject searchJSON = jObj.getJSONObject("search_fields");
            if (searchJSON.has("type"))
            {
                sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
                isUTCriApplied = true;
            }
        }
        if (!isUTCriApplied && jObj.has("search_criteria"))
        {
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
        }
        return cri;
    }

    /**
     * True only when search_fields.status is RESIGNED in any case. If search_fields is absent, it
     * is true when search_criteria is a single object on status or org_user_status with the exact
     * value RESIGNED. search_fields takes precedence, and a search_criteria array never counts.
     */
    public Boolean isResignedStatusListView(ListInfo input)
    {
        Boolean toReturn = false;
        if (input != null)
        {
            JSONObject jObj = input.getListInfo();
            if (jObj != null && jObj.has("search_fields"))
            {
                JSONObject searchJSON = jObj.getJSONObject("search_fields");
                if (searchJSON != null && searchJSON.has("status") && "RESIGNED".equalsIgnoreCase(searchJSON.getString("status")))
                {
                    toReturn = true;
                }
            }
            else if (jObj != null && jObj.has("search_criteria"))
            {
                Object searchJSONObj = jObj.get("search_criteria");
                if (searchJSONObj instanceof JSONObject)
                {
                    JSONObject searchJSON = jObj.getJSONObject("search_criteria");
                    if (searchJSON != null && searchJSON.has("field") && ("status".equals(searchJSON.getString("field")) || "org_user_status".equals(searchJSON.getString("field"))) && searchJSON.has("value") && "RESIGNED".equals(searchJSON.getString("value")))
                    {
                        toReturn = true;
                    }
                }
            }
        }
        return toReturn;
    }
}
