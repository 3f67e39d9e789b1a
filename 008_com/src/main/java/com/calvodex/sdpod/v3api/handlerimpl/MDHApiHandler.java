/*
 * Serves the portal (help desk instance) API entity and its associate_portal_requester
 * relationship on top of DefaultEntityHandler, adding access checks, reshaping the parent's JSON,
 * creating new portals, managing landing-page and default-portal settings, and running a search
 * across portals. Reads mostly slice the cached HelpDeskDetails DataObject held by MDHSettings.
 * The add path validates input with validatePortalData and holds a process-wide "creation in
 * process" flag while it runs; getFilterCriteria reads the same flag to hide the new portal from
 * lists until creation ends. handleOperation dispatches named convenience operations. The search
 * helpers switch the thread's current help desk through MDHThreadLocal for each portal and restore
 * the previous one in finally blocks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.mdh.MDHFactory;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each override first checks the entity name ("portal" or "associate_portal_requester") and
 * otherwise defers to DefaultEntityHandler, so one handler class serves both entities.
 */
public class MDHApiHandler extends DefaultEntityHandler {

    /**
     * Loaded by name with Class.forName and instantiated with newInstance; each search helper
     * builds its own bridge instance from this name.
     */
    private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";

    private Logger logger = Logger.getLogger(MDHApiHandler.class.getName());

    /**
     * The entity given here becomes the handler's entity, which getFilterCriteria later tests by
     * name.
     */
    public MDHApiHandler(Entity entity) {
        super(entity);
    }

    /**
     * For portal lists, rejects non-admin requesters, then enriches each parent-built portal
     * object for organization admins or strips admin-only keys for everyone else, and marks the
     * caller's default portal. Listing associate_portal_requester through this path is always
     * refused.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        String entityName = apiRequest.entity.getName();
        // The rejection needs both conditions: the caller is not an organization admin and their
        // user type is "Requester"; non-admin users of other types still get the reduced list.
        if (apiRequest.entity.getName().equals("portal")) {
            Boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
            if (!(isOrgAdmin) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
                throw new SDPAPIException(4002);
            }

            // The parent runs the query and builds one JSON object per portal row; the loop below
            // edits those objects in place.
            JSONArray portalDetails = super.converToJSONArray(apiRequest, query, listInfo);

            // Read once before the loop; a null value makes every portal's is_default false
            // because Long.equals(null) is false.
            Long userDefaultPortal = MDHSettings.getInstance().getUserDefaultHelpdesk();
            for (int i = 0; i < portalDetails.length(); i++) {
                JSONObject portal = portalDetails.getJSONObject(i);
                Long helpdeskId = portal.getLong("id");
                // Admins get the owner list from the cache, a resolved logo path and normalised
                // license details.
                if (isOrgAdmin) {
                    portal.put("owners", getPortalOwnerDetails(helpdeskId));
                    // logo_url can be a JSON object holding content-url or some other value; only
                    // the object form supplies a path, otherwise null is passed and
                    // getPortalLogoPath works from the type id, the "big" size and the helpdesk id
                    // alone. The portal must carry a type object with an id here, or getJSONObject
                    // throws.
                    if (portal.has("logo_url")) {
                        String logo_path = null;
                        if(portal.optJSONObject("logo_url") != null) {
                            logo_path=portal.getJSONObject("logo_url").getString("content-url");
                        }
                        portal.put("logo_url", MDHSettings.getInstance().getPortalLogoPath(Long.valueOf(portal.getJSONObject("type").getLong("id")), "big",logo_path, helpdeskId));
                    }
                    setLicenseDetails(portal, helpdeskId);

                } else {
                    // Non-admins see neither license, type nor status, so the admin-only
                    // enrichment above has nothing to act on for them.
                    portal.remove("license_details");
                    portal.remove("type");
                    portal.remove("status");

                }
                // These requester-association keys are removed for every caller, admin or not.
                portal.remove("is_alluser_as_requester");
                portal.remove("requester_conditions");
                if (helpdeskId.equals(userDefaultPortal)) {
                    portal.put("is_default", true);
                } else {
                    portal.put("is_default", false);
                }

            }
            return portalDetails;
        } else if ("associate_portal_requester".equals(entityName)) {
            throw new SDPAPIException(4002);
        } else {
            return super.converToJSONArray(apiRequest, query, listInfo);
        }

    }

    /**
     * Only an owner of this help desk (checked against the thread's user id) or an organization
     * admin may read it. Any exception, including the 4002 rejection, is turned into a failure
     * message on apiRequest.er tied to the id, so callers get an APIResult rather than an
     * exception.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        try {
            if (MDHSettings.getInstance().isPortalOwnerForHelpdesk(id, MDHThreadLocal.getUserId()) || MDHSettings.getInstance().isOrganizationAdmin()) {
                return super.getEntity(id, apiRequest);
            } else {
                throw new SDPAPIException(4002);
            }
        } catch (Exception exp) {
            EntityMessages messages = new EntityMessages(id);
            messages.addFailure(exp);
            apiRequest.er.addMessages(messages);
            return new APIResult(apiRequest.er);
        }
    }

    /**
     * Creates a new portal in order: refuse asset builds, claim the creation flag, check the
     * instance limit, validate and normalise input, create through MDHFactory, reread the new
     * portal from the cache and convert it, then write a system log entry. Every failure becomes a
     * failure message, so the method never throws. The finally block releases the flag only when
     * this call set it.
     */
    @Override
    public void add(APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages();
        boolean isHelpdeskCreationByCurrentUser = false;
        try {
            // This check runs before the flag is claimed, so a refusal here leaves
            // isHelpdeskCreationByCurrentUser false and the finally block does not touch the flag.
            if (MDHSettings.getInstance().isAssetBuild()) {
                throw new SDPAPIException("mdh.unsupported.operation", 11002);
            }

            /*
             * setting the helpdesk creation in process
             */
            if (MDHSettings.getInstance().isAnyHelpdeskCreationInProcess()) {
                throw new SDPAPIException("mdh.instance.create.process.exist", 11030);
            } else {
                // Recording ownership of the flag matters: a call refused with 11030 because
                // another creation is running must not clear that other creation's flag in
                // finally.
                isHelpdeskCreationByCurrentUser = true;
                MDHSettings.getInstance().setHelpdeskCreationInProcess(true);
            }

            if (!MDHSettings.getInstance().canCreateNewInstance()) {
                // The error message is filled with the MAX_HELPDESK_COUNT value from the ESM
                // global config category.
                throw new SDPAPIException("mdh.instance.limit.exceed", GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"), 11031, (String) null);
            }

            JSONObject input_data = apiRequest.inputData.getInputJSON();

            // Only a top-level status key is dropped; keys inside the portal object are passed on
            // as given.
            if (input_data.has("status")) {
                input_data.remove("status");
            }

            // validatePortalData also rewrites the portal object in place, replacing the type and
            // first owner with resolved ids, so MDHFactory receives ids rather than names.
            DTObject dto = validatePortalData(input_data.getJSONObject("portal"));

            // Creation runs only for the portal entity and only after validation returned 200;
            // otherwise dto still holds the validation result.
            if (apiRequest.entity.getName().equals("portal") && dto.statusCode == 200) {
                dto = new MDHFactory().addNewHelpDesk(input_data);
            }

            if (dto.statusCode != 200) {
                // Uses the DTObject message when present and falls back to the localized text for
                // its i18n key; the DTObject status code becomes the error code.
                String msg = dto.message;
                if (msg == null)
                    msg = SDResourceBundle.getI18nMsg(dto.i18nKey);

                throw new SDPAPIException(msg, dto.statusCode.intValue());
            }

            JSONObject responseJson = null;
            // The id is read back from the input's portal object, so this step needs that object
            // to carry an id once creation has run; otherwise getLong throws and the error becomes
            // a failure message.
            DataObject entityDO = getEntityDO(input_data.getJSONObject("portal").getLong("id"));
            responseJson = convertToJSON(apiRequest, entityDO);

            // Fields the entity marks as internal are removed from the response sent back to the
            // client.
            for (Field entityField : apiRequest.entity.getFields()) {
                if (entityField.isInternal()) {
                    responseJson.remove(entityField.getName());
                }
            }
            apiRequest.er.setData(responseJson);

            /*
             * Added the system log while the service desk created
             */
            MDHSettings.getInstance().populateCommonMessageInSystemLog("ESM", "servicedesk instance", "New service desk instance named " + responseJson.getString("name") + " is created", "service desk instance creation", "Add", MDHThreadLocal.getUserId());

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, validation or creation, is recorded as a failure message instead of
            // propagating.
            messages.addFailure(e);
        } finally {
            /*
             * To reset the helpdesk creation in process to false while adding the current
             * helpdesk details
             */
            if (isHelpdeskCreationByCurrentUser) {
                MDHSettings.getInstance().setHelpdeskCreationInProcess(false);
            }

        }
        // Messages are attached on every path; on success the object is empty and the data set
        // above carries the result.
        apiRequest.er.addMessages(messages);
    }

    /**
     * Asset builds cannot list portals (error 11002); other builds use the parent's listing
     * unchanged.
     */
    @Override
    public ListResponse getList(ListInfo arg0, APIRequest arg1) throws Exception {
        if (MDHSettings.getInstance().isAssetBuild()) {
            throw new SDPAPIException("mdh.unsupported.operation", 11002);
        }
        return super.getList(arg0, arg1);
    }

    /**
     * Post-processes the parent's single-object JSON. For portal it resolves logo_url (unless the
     * request is internal) and normalises license_details; for associate_portal_requester it fills
     * each requester condition with a values array resolved from the DataObject rows of that
     * condition.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject responseBean = super.convertToJSON(apiRequest, dobj);

        if (apiRequest.entity.getName().equals("portal")) {
            // Internal requests keep the raw logo_url but still get license normalisation below.
            if (!apiRequest.isInternalReq) {
                String logo_path = null;
                if (responseBean.has("logo_url")) {
                    if(responseBean.optJSONObject("logo_url") != null) {
                        logo_path=responseBean.getJSONObject("logo_url").getString("content-url");
                    }
                    // apiRequest.entityId is used as the helpdesk id, so this resolution needs the
                    // request to target one portal.
                    logo_path = MDHSettings.getInstance().getPortalLogoPath(Long.valueOf(responseBean.getJSONObject("type").getLong("id")), "big",logo_path, apiRequest.entityId);

                }

                // Web-client requests get logo_url as a plain path string; every other caller gets
                // an object with name and content-url.
                if (Boolean.TRUE.equals(apiRequest.getTransientValue("fromWebClient"))) {
                    responseBean.put("logo_url", logo_path);
                } else {
                    // An existing logo object keeps its name and only has content-url replaced; a
                    // new object takes its name from the text after the last slash, e.g.
                    // "/img/p/logo.png" gives "logo.png", and a path with no slash gives the whole
                    // path because lastIndexOf returns -1.
                    JSONObject jObj = responseBean.optJSONObject("logo_url");
                    if (jObj == null) {
                        jObj = new JSONObject();
                        jObj.put("name", logo_path.substring(logo_path.lastIndexOf("/") + 1));
                        responseBean.put("logo_url", jObj);
                    }
                    jObj.put("content-url", logo_path);
                }
            }
            // Applies to internal and external portal requests alike, using the bean's own id as
            // the helpdesk id.
            setLicenseDetails(responseBean, responseBean.getId());

        } else if (apiRequest.entity.getName().equals("associate_portal_requester")) {
            String value = null;
            // An empty conditions array is removed entirely, so the following check skips the
            // resolution loop and the response has no requester_conditions key.
            if (responseBean.optJSONArray("requester_conditions") != null && responseBean.optJSONArray("requester_conditions").length() == 0) {
                responseBean.remove("requester_conditions");
            }

            if (responseBean.optJSONArray("requester_conditions") != null) {
                JSONArray requesterConditions = responseBean.getJSONArray("requester_conditions");
                JSONObject criteriaJson = null;

                for (int i = 0; i < requesterConditions.length(); i++) {
                    JSONArray valuesArray = new JSONArray();
                    criteriaJson = requesterConditions.getJSONObject(i);
                    // Each condition's id selects its value rows in the matching table of the same
                    // DataObject that getEntityDO loaded.
                    Long criteriaId = criteriaJson.getLong("id");
                    Iterator it = null;
                    JSONObject valueObj = null;

                    // Site values map to id and site name; a row with a null VALUEID becomes id -1
                    // named by the localized "no site" text.
                    if (criteriaJson.getString("field").equals("Site")) {
                        it = dobj.getRows("UserCriteriaSiteValues", new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), criteriaId, QueryConstants.EQUAL, false));
                        while (it.hasNext()) {
                            valueObj = new JSONObject();
                            Long siteId = (Long) ((Row) it.next()).get("VALUEID");
                            if (siteId == null) {
                                siteId = -1l;
                                value = SDResourceBundle.getI18nMsg("common.site.nosite");
                            } else {
                                value = ServiceDeskUtil.getInstance().getSiteName(siteId);
                            }
                            valueObj.put("id", siteId);
                            valueObj.put("name", value);
                            valuesArray.put(valueObj);
                        }

                    } else if (criteriaJson.getString("field").equals("Department")) {
                        // Department values are resolved from the department DataObject by DEPTID;
                        // the name is the department name, followed by ",<site name>" when the
                        // department has a site, and is_deleted is copied from the department row.
                        it = dobj.getRows("UserCriteriaDepartmentValues", new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), criteriaId, QueryConstants.EQUAL, false));
                        while (it.hasNext()) {
                            valueObj = new JSONObject();
                            Long deptId = (Long) ((Row) it.next()).get("VALUEID");

                            // The department DataObject is fetched again for every value row of
                            // the condition.
                            DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();

                            Row row = deptDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
                            value = (String) row.get("DEPTNAME");
                            if (row.get("SITEID") != null) {
                                value += "," + ServiceDeskUtil.getInstance().getSiteName((Long) row.get("SITEID"));
                            }
                            valueObj.put("id", deptId);
                            valueObj.put("name", value);
                            Boolean is_deleted = (Boolean) row.get("ISDELETED");
                            valueObj.put("is_deleted", is_deleted);
                            valuesArray.put(valueObj);
                        }
                    } else if ("User".equals(criteriaJson.getString("field"))) {
                        // User conditions list the associated users as partial orguser reference
                        // objects built by SDPAPIUtil.
                        it = dobj.getRows("PortalUserAssociation", new Criteria(Column.getColumn("PortalUserAssociation", "CRITERIAID"), criteriaId, QueryConstants.EQUAL, false));
                        while (it.hasNext()) {
                            valueObj = new JSONObject();
                            Long userID = (Long) ((Row) it.next()).get("USERID");
                            JSONObject jObj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("orguser"), userID);
                            valuesArray.put(jObj);
                        }
                    }
                    // A condition whose field is none of Site, Department or User still gets a
                    // values key holding an empty array.
                    criteriaJson.put("values", valuesArray);
                }
            }
        }

        return responseBean;
    }

    /**
     * Returns the slice of the cached HelpDeskDetails DataObject for one portal across eight
     * related tables, or null when the cache is null. The Row holding only ID acts as the key that
     * getDataObject follows into the related tables.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        List<String> tablenames = new ArrayList<>();
        tablenames.add("HelpDeskDetails");
        tablenames.add("HelpDeskOwners");
        tablenames.add("DynamicUserCriteria");
        tablenames.add("UserCriteriaFields");
        tablenames.add("UserCriteriaType");
        tablenames.add("UserCriteriaSiteValues");
        tablenames.add("UserCriteriaDepartmentValues");
        tablenames.add("PortalUserAssociation");

        Row row = new Row("HelpDeskDetails");
        row.set("ID", id);
        DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();

        if (dObject != null) {
            dObject = dObject.getDataObject(tablenames, row);
            // Sorting by ID ascending keeps requester conditions in a stable order from one read
            // to the next.
            if (dObject.containsTable("DynamicUserCriteria")) {
                dObject.sortRows("DynamicUserCriteria", new SortColumn[] { new SortColumn(Column.getColumn("DynamicUserCriteria", "ID"), true) });
            }
        }
        return dObject;
    }

    /**
     * Validates and normalises a portal creation payload and reports the outcome as a DTObject
     * rather than throwing: 200 with "success", the SDPAPIException's code and message, or 11050
     * with the message of any other exception (such as a missing type or owners key). On success
     * the portal object's type id and first owner id hold resolved values.
     */
    private DTObject validatePortalData(JSONObject portal) {
        DTObject dto = new DTObject();
        try {
            // A missing name reads as an empty string; after trimming, empty text and the literal
            // text "null" are both rejected with 11001.
            String portalName = portal.optString("name").trim();
            if (portalName.isEmpty() || "null".equals(portalName)) {
                throw new SDPAPIException("mdh.instance.field.empty", "name", 11001, "name");
            }

            if (MDHSettings.getInstance().isHelpdeskNameAlreadyExists(portalName)) {
                throw new SDPAPIException("mdh.instance.field.duplicate", "name", 11001, "name");
            }

            // The type object must exist and carry an id or an internal_name; both absent gives
            // 11003.
            JSONObject portal_type = portal.getJSONObject("type");
            if (!portal_type.has("id") && !portal_type.has("internal_name")) {
                throw new SDPAPIException("mdh.instance.field.empty", "type details", 11003, "type");
            }

            try {

                Map<Long, String> portalTypes = MDHSettings.getInstance().getPortalTypeDetails();
                Long typeId = null;

                // Without an id, the internal_name is matched exactly against the values of the
                // portal type map and the first matching key is taken; no match leaves typeId
                // null, which the containsKey check below rejects with 11004.
                if (!portal_type.has("id")) {
                    String portalTypeName = portal_type.optString("internal_name");
                    if (portalTypeName.isEmpty()) {
                        throw new SDPAPIException("mdh.instance.field.empty", "type details", 11003, "type");
                    }
                    for (Long portalTypeId : portalTypes.keySet()) {
                        if (portalTypes.get(portalTypeId).equals(portalTypeName)) {
                            typeId = portalTypeId;
                            break;
                        }
                    }
                } else {
                    typeId = portal_type.getLong("id");
                }
                if (!portalTypes.containsKey(typeId)) {
                    throw new SDPAPIException("mdh.instance.field.unknown", "type details", 11004, "type");
                }
                // The resolved id is written back so later steps can rely on type.id even when the
                // client sent only internal_name.
                portal.getJSONObject("type").put("id", typeId);
            }

            catch (NumberFormatException nfe) {
                // A NumberFormatException while reading the type is reported as an unknown type,
                // 11004.
                nfe.printStackTrace();
                throw new SDPAPIException("mdh.instance.field.unknown", "type details", 11004, "type");
            }

            // Only the first entry of owners is checked; a missing or empty owners array throws
            // here and ends as code 11050 through the generic catch.
            JSONObject owned_by = portal.getJSONArray("owners").getJSONObject(0);
            if (!owned_by.has("id") && !owned_by.has("name")) {
                throw new SDPAPIException("mdh.instance.field.empty", "owner's details", 11005, "owners");
            }

            try {

                Long ownedBy = null;
                // An id takes precedence over a name; a name alone is resolved to a user id
                // through ServiceDeskUtil.
                if (owned_by.has("id")) {
                    ownedBy = owned_by.optLong("id");
                } else if (owned_by.has("name") && !owned_by.has("id")) {
                    ownedBy = ServiceDeskUtil.getInstance().getUserID(owned_by.optString("name"));
                }

                if (ownedBy != null) {
                    // The owner must have a login name, otherwise 11007 is raised with the owner's
                    // user name in the message.
                    if (ServiceDeskUtil.getInstance().getLoginNameFor(ownedBy) == null) {
                        throw new SDPAPIException("mdh.instance.owners.no.login", ServiceDeskUtil.getInstance().getUserName(ownedBy), 11007, "owners");
                    }
                }

                // Writes the resolved owner id back into the first owner entry for the creation
                // step.
                portal.getJSONArray("owners").getJSONObject(0).put("id", ownedBy);
            }

            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                throw new SDPAPIException("mdh.instance.unknown.owner", 11008);
            }

            // License details are optional; when given, the name must be non-empty and be a key of
            // the first object in the available license_details, otherwise 11222. No check is made
            // when the available-license JSON has no license_details array.
            JSONObject allocateLicense = portal.optJSONObject("license_details");

            if (allocateLicense != null) {
                String licenseName = allocateLicense.optString("name");
                JSONObject availableLicense = ServiceDeskUtil.getInstance().getAvailableLicense();
                JSONArray availableLicenseDetails = availableLicense.optJSONArray("license_details");

                if (availableLicenseDetails != null) {
                    if (licenseName.isEmpty() || (availableLicenseDetails.getJSONObject(0).optJSONObject(licenseName) == null)) {
                        throw new SDPAPIException("mdh.instance.license.invalid", 11222);
                    }
                }
            }

            dto.statusCode = 200;
            dto.message = "success";

        } catch (SDPAPIException se) {
            se.printStackTrace();
            dto.statusCode = se.getErrorCode();
            dto.message = se.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            dto.statusCode = 11050;
            dto.message = e.getMessage();
        }
        return dto;
    }

    /**
     * Rewrites license_details, when the key is present, into an object with name and, when a real
     * license is resolved, edition and no_of_techs from ServiceDeskUtil. A null value gives the
     * placeholder name "NO_LICENSE_ALLOCATED_<id>", e.g. helpdesk 7 gives
     * "NO_LICENSE_ALLOCATED_7", and then the output holds only that name.
     */
    private void setLicenseDetails(JSONObject responseJSON, Long helpdeskId) throws Exception {
        if (responseJSON.has("license_details")) {
            String licenseName = null;
            // In org.json, JSONObject.NULL.equals(null) is true, so this test catches an explicit
            // JSON null as well as a missing value.
            if (responseJSON.opt("license_details").equals(null) || responseJSON.opt("license_details") == null) {
                licenseName = "NO_LICENSE_ALLOCATED_" + helpdeskId;
            }
            if (licenseName == null) {
                try {
                    // The value may be a license object or a plain name; text that does not parse
                    // as a JSON object falls back to being used as the name itself.
                    JSONObject licenseObject = new JSONObject(responseJSON.optString("license_details"));
                    licenseName = licenseObject.optString("name");
                } catch (JSONException e) {

                    licenseName = responseJSON.optString("license_details");
                }
            }

            JSONObject responseLicenseObj = new JSONObject();

            // Outside an MDH license and MDH setup, the name is forced to a fixed license name
            // whatever was stored, which also replaces the placeholder and triggers the lookup
            // below.
            if (!MDHLicense.getInstance().isMDHLicense() && !MDHSettings.getInstance().isMDHSetup()) {
                licenseName = "ServiceDesk";
            }
            // The detail lookup is skipped only for the placeholder name, so unallocated portals
            // never query license details.
            if (licenseName != null && !licenseName.equals("NO_LICENSE_ALLOCATED_" + helpdeskId)) {
                JSONObject licenseJSON = ServiceDeskUtil.getInstance().getLicenseDetails(licenseName, helpdeskId);

                responseLicenseObj.put("edition", licenseJSON.get("Edition"));
                responseLicenseObj.put("no_of_techs", licenseJSON.get("NoOfUsers"));
            }

            responseLicenseObj.put("name", licenseName);
            responseJSON.put("license_details", responseLicenseObj);
        }
    }

    /**
     * Builds the owner list for one help desk from HelpDeskOwners rows in the cached DataObject;
     * each entry has the user id and, when an AaaUser row for that id is in the same cache, the
     * first name. Owners without such a row are listed by id only.
     */
    private JSONArray getPortalOwnerDetails(Long helpdeskId) throws DataAccessException {

        JSONArray ownedByArray = new JSONArray();
        DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Criteria cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        Iterator iterator = dObject.getRows("HelpDeskOwners", cri);
        while (iterator.hasNext()) {
            Row rowObj = (Row) iterator.next();
            Long userId = (Long) rowObj.get("OWNEDBY");
            JSONObject ownedByJSON = new JSONObject();
            ownedByJSON.put("id", userId);
            rowObj = dObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            if (rowObj != null) {
                ownedByJSON.put("name", (String) rowObj.get("FIRST_NAME"));
            }
            ownedByArray.put(ownedByJSON);
        }

        return ownedByArray;
    }

    /**
     * While any portal creation is running, excludes the newly created helpdesk id from portal
     * lists so a portal still being set up is not returned. The exclusion is ANDed with the
     * parent's criteria, or used alone when the parent returns null.
     */
    @Override
    protected Criteria getFilterCriteria(final SelectQuery sq, final ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        final Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
        if (entity.getName().equals("portal") && MDHSettings.getInstance().isAnyHelpdeskCreationInProcess()) {
            Criteria newPortalRemoveCriteria = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHSettings.getInstance().getNewlyCreatedHelpdeskId(), QueryConstants.NOT_EQUAL);
            return ((cri == null) ? newPortalRemoveCriteria : cri.and(newPortalRemoveCriteria));
        }
        return cri;
    }

    /**
     * Portal edits are limited to exactly one id per request; otherwise a failure message with
     * code 11030 is added and the parent edit never runs. messages stays null on every accepted
     * path, so it doubles as the signal to delegate to the parent; non-portal entities always
     * delegate.
     */
    @Override
    public void edit(APIRequest apiReq) {
        EntityMessages messages = null;
        if ("portal".equals(apiReq.entity.getName())) {
            try {
                if (getInputIds(apiReq).length != 1) {
                    throw new SDPAPIException("sdp.api.errormessage.operation.notsupported", 11030);
                }
            } catch (Exception e) {
                e.printStackTrace();
                messages = new EntityMessages();
                messages.addFailure(e);
            } finally {
                if (messages != null) {
                    apiReq.er.addMessages(messages);
                }
            }
        }
        if (messages == null) {
            super.edit(apiReq);
        }
    }

    /**
     * After an image upload, stores the uploaded file's unique_file_name as the entity's logo_url
     * through an internal UPDATE API call, and returns {entityName: {logo_url: content-url}} built
     * from the update response. A non-success update status is logged and raised as 4004.
     */
    private JSONObject savePortalLogoUrl(JSONObject resp, String entityName, Long entityID) throws Exception {
        JSONObject imageJObj = resp.getJSONObject("image");
        JSONObject inputData = new JSONObject();
        inputData.put("logo_url", new JSONObject().put("name", imageJObj.getString("unique_file_name")));

        APIResult apiResult = SDPAPIUtil.invokeAPICall(entityName, entityID, EntityOperation.UPDATE, inputData, null, true, null).result;
        JSONObject updateRes = apiResult.getResultJSON(EntityOperation.UPDATE);
        if (updateRes.has("response_status") && !"success".equals(updateRes.getJSONObject("response_status").get("status"))) {
            logger.log(Level.INFO, updateRes.getJSONObject("response_status").toString());
            throw new SDPAPIException(4004);
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.put(entityName, new JSONObject().put("logo_url", updateRes.getJSONObject(entityName).getJSONObject("logo_url").get("content-url")));
        return jsonObj;
    }

    /**
     * Dispatches convenience operations: "images" with owner and admin checks, "search" across
     * portals, and under MDH setup only, toggle_default, get_landing_config and
     * update_landing_config; any other name goes to the parent.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if ("images".equals(apiRequest.convenienceOperationName)) {
            boolean portalOwner = MDHSettings.getInstance().isPortalOwnerForHelpdesk(apiRequest.entityId, ServiceDeskUtil.getInstance().getUserId());
            boolean orgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
            if (EntityOperation.ADD == apiRequest.operation) {
                // Uploading is allowed to a portal owner, or to an organization admin only while
                // the portal's status is "New"; anyone else gets 4002.
                if (!(portalOwner || (orgAdmin && "New".equals(MDHSettings.getInstance().getHelpdeskStatus(apiRequest.entityId))))) {
                    throw new SDPAPIException(4002);
                }

                APIResult result = super.handleOperation(apiRequest);
                JSONObject resp = result.getResultJSON(EntityOperation.ADD);
                // Only a successful upload is followed by saving the logo, and the response is
                // replaced by the saved logo URL with a localized success message; otherwise the
                // parent's result is returned unchanged.
                if (resp.has("response_status") && "success".equals(resp.getJSONObject("response_status").get("status"))) {
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("image", false);
                    er.setData(savePortalLogoUrl(resp, apiRequest.entity.getName(), apiRequest.entityId));
                    EntityMessages em = new EntityMessages();
                    em.addLocalizedSuccessMessage("portallogopic.uploadedMessage");
                    er.addMessages(em);

                    return new APIResult(er);
                }
                return result;
            }
            // Other image operations need the caller to be an organization admin or have this
            // portal among their accessible portals.
            if (!orgAdmin && MDHSettings.getInstance().getAccessiblePortals(MDHThreadLocal.getUserId()).containsKey(apiRequest.entityId) == false) {
                throw new SDPAPIException(4002);
            }
            return super.handleOperation(apiRequest);
        } else if ("search".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
            er.setData(searchAcrossPortal(apiRequest));
            er.addMessages(new EntityMessages());
            return new APIResult(er);

        }

        else {

            // Every remaining operation requires a non-asset build with MDH set up, otherwise
            // 4004.
            if (MDHSettings.getInstance().isAssetBuild() || !MDHSettings.getInstance().isMDHSetup()) {
                throw new SDPAPIException("mdh.unsupported.operation", 4004);
            } else if ("toggle_default".equals(apiRequest.convenienceOperationName)) {
                toggleUserDefaultPortal(apiRequest);
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
                EntityMessages em = new EntityMessages();
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.api.update.default.portal.success.msg");
                er.addMessages(em);
                // The response echoes the request input rather than reading the stored default
                // back.
                er.setData(apiRequest.inputData.getInputJSON());
                return new APIResult(er);
            } else if ("get_landing_config".equals(apiRequest.convenienceOperationName)) {
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("portal_landing_config", false);
                EntityMessages em = new EntityMessages();
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.api.operation.fetched");
                er.addMessages(em);
                er.setData(getPortalLandingConfig());
                return new APIResult(er);
            } else if ("update_landing_config".equals(apiRequest.convenienceOperationName)) {
                updatePortalLandingConfig(apiRequest);

                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("portal_landing_config", false);
                EntityMessages em = new EntityMessages();
                JSONObject responseJSON = apiRequest.inputData.getInputJSON();

                // An esm_portal response always states the flag explicitly, because optBoolean
                // gives false for a missing key.
                if ("esm_portal".equals(responseJSON.getString("type")) && !responseJSON.optBoolean("is_allowed_preferred_portal_for_users")) {
                    responseJSON.put("is_allowed_preferred_portal_for_users", false);
                }
                er.setData(responseJSON);
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.api.portal.landing.page.update.success.msg");
                er.addMessages(em);
                return new APIResult(er);
            } else {
                return super.handleOperation(apiRequest);
            }
        }

    }

    /**
     * Sets or clears the caller's default portal, allowed only when an organization default portal
     * exists or the global ESMPortalLanding config allows users to choose their own. Every failure
     * inside, including the 4001 checks, is rethrown as a generic 4004 update failure.
     */
    private void toggleUserDefaultPortal(APIRequest apiRequest) throws Exception {
        if (MDHSettings.getInstance().getOrganizationDefaultPortalID() != null || Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "false"))) {
            try {
                JSONObject inputDataJSON = apiRequest.inputData.getInputJSON();
                JSONObject defaultPortalObj = inputDataJSON.getJSONObject("default_portal");

                Long portalID = null;
                // optLong returns 0 for a missing or unparsable id, so 0 is treated as no id and
                // ends in 4001.
                if (defaultPortalObj.optLong("id") != 0L) {
                    portalID = defaultPortalObj.getLong("id");
                }

                Long userID = apiRequest.userId;

                if (userID == null || portalID == null) {
                    throw new SDPAPIException(4001);
                }

                // The portal must be a valid helpdesk id and accessible to the current user.
                if (!MDHSettings.getInstance().isValidHelpdeskId(portalID) || MDHSettings.getInstance().hasUserAccessToThisPortal(portalID) == false) {
                    throw new SDPAPIException("mdh.invalid.instance.id.provided", 4001);
                }

                addOrUpdateDefaultHelpdesk(userID, portalID);

            } catch (Exception e) {
                throw new SDPAPIException("sdp.api.update.default.portal.failure.msg", 4004);
            }
        } else {
            throw new SDPAPIException("mdh.unsupported.operation", 4004);
        }
    }

    /**
     * Describes the landing page in one of two shapes: "org_default_portal" with the default
     * portal's id and name when an organization default exists, or "esm_portal" with the
     * user-preference flag read from global config (default "false").
     */
    private JSONObject getPortalLandingConfig() throws Exception {
        JSONObject jObj = new JSONObject();

        Long portalID = MDHSettings.getInstance().getOrganizationDefaultPortalID();

        if (portalID != null) {
            jObj.put("type", "org_default_portal");
            JSONObject defaultPortalJson = new JSONObject();
            defaultPortalJson.put("id", portalID);
            defaultPortalJson.put("name", MDHSettings.getInstance().getAllHelpdeskNames().get(portalID));
            jObj.put("default_portal", defaultPortalJson);
        }

        else {
            String isAllowdStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "false");
            jObj.put("is_allowed_preferred_portal_for_users", Boolean.valueOf(isAllowdStr));
            jObj.put("type", "esm_portal");
        }

        return jObj;
    }

    /**
     * Applies a landing-page change and writes a system log entry. For "esm_portal" it stores the
     * user-preference flag and deletes any organization default portal row; for
     * "org_default_portal" it validates a production portal, inserts or updates the single default
     * row, and turns the user-preference flag off on insert. Write failures become 4004.
     */
    private void updatePortalLandingConfig(APIRequest apiRequest) throws Exception {
        JSONObject inputDataJSON = apiRequest.inputData.getInputJSON();
        String landingType = inputDataJSON.getString("type");

        Long existingportalID = MDHSettings.getInstance().getOrganizationDefaultPortalID();

        String userName = ServiceDeskUtil.getInstance().getUserName();
        String message = null;

        if ("esm_portal".equals(landingType)) {
            try {
                boolean isAllowed = inputDataJSON.optBoolean("is_allowed_preferred_portal_for_users");
                if (isAllowed) {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "true");
                    message = "Default landing page is configured as 'ESM Portal' by '" + ServiceDeskUtil.getInstance().getUserName() + "' and Allow users and technicians to change their default landing page.";
                } else {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "false");
                    message = "Default landing page is configured as 'ESM Portal' by '" + ServiceDeskUtil.getInstance().getUserName() + "'.";
                }

                if (existingportalID != null) {
                    // HELPDESKID not equal to null matches every OrganizationDefaultPortal row, so
                    // this clears the organization default entirely.
                    Criteria cri = new Criteria(Column.getColumn("OrganizationDefaultPortal", "HELPDESKID"), null, QueryConstants.NOT_EQUAL);

                    ResourcesUtil.getInstance().delete(cri);

                    if (isAllowed) {
                        message = "\"" + userName + "\" has set the default landing page as \"ESM Portal\" and has allowed users and technicians to change their default landing page.";
                    } else {
                        message = "\"" + userName + "\" has set the default landing page as \"ESM Portal\"";
                    }
                }

                else {
                    if (isAllowed) {
                        message = "\"" + userName + "\" has allowed users and technicians to change their default landing page.";
                    } else {
                        message = "\"" + userName + "\" has restricted users and technicians from changing their default landing page.";
                    }
                }

            } catch (Exception e) {
                throw new SDPAPIException("sdp.api.portal.landing.page.update.failure.msg", 4004);
            }
        }

        else if ("org_default_portal".equals(landingType)) {
            // The default_portal object is required; a missing object, an id of 0 or absent, an
            // invalid id or a non-production portal all give 4001.
            if (inputDataJSON.optJSONObject("default_portal") == null) {
                throw new SDPAPIException("mdh.invalid.instance.id.provided", 4001);
            }

            JSONObject defaultPortalObj = inputDataJSON.getJSONObject("default_portal");
            Long portalID = null;
            if (defaultPortalObj.optLong("id") != 0L) {
                portalID = defaultPortalObj.getLong("id");
            }

            if ((portalID == null) || !MDHSettings.getInstance().isValidHelpdeskId(portalID) || !MDHSettings.getInstance().isProductionHelpdesk(portalID)) {
                throw new SDPAPIException("mdh.invalid.instance.id.provided", 4001);
            }

            try {
                // First-time setup inserts the row and disables user-chosen landing pages; an
                // existing row is updated only when the id changes, and choosing the same portal
                // again writes nothing but still logs the message.
                if (existingportalID == null) {
                    DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                    Row rowObj = new Row("OrganizationDefaultPortal");
                    rowObj.set("HELPDESKID", portalID);
                    dObject.addRow(rowObj);
                    ResourcesUtil.getInstance().add(dObject);

                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("Is_Allowed_Preferred_Portal_For_Users", "ESMPortalLanding", "false");
                }

                else if (existingportalID != null && !portalID.equals(existingportalID)) {
                    UpdateQuery uQuery = new UpdateQueryImpl("OrganizationDefaultPortal");
                    uQuery.setCriteria(new Criteria(Column.getColumn("OrganizationDefaultPortal", "HELPDESKID"), existingportalID, QueryConstants.EQUAL));
                    uQuery.setUpdateColumn("HELPDESKID", portalID);
                    ResourcesUtil.getInstance().update(uQuery);
                }

                message = "\"" + userName + "\" has set the organization default instance as \"" + MDHSettings.getInstance().getHelpdeskName(portalID) + "\"";
            } catch (Exception e) {
                throw new SDPAPIException("sdp.api.portal.landing.page.update.failure.msg", 4004);
            }
        }

        ServiceDeskUtil.getInstance().populateSystemLog("ESM", "Landing page customization", message, "", 2, 2);

    }

    /**
     * Toggles the user's default portal. With a default already set, choosing the same helpdesk
     * deletes it and choosing another updates the row; with none set, a row is inserted. Each
     * write is mirrored into the MDHSettings cache, e.g. with default 5, choosing 5 clears it and
     * choosing 9 switches it to 9.
     */
    private void addOrUpdateDefaultHelpdesk(Long userID, Long helpdeskID) throws Exception {
        try {
            String userName = ServiceDeskUtil.getInstance().getUserName();
            String message = null;

            if (MDHSettings.getInstance().isUserHaveAnyDefaultHelpdesk(userID)) {
                Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userID, QueryConstants.EQUAL);

                // The comparison uses MDHSettings.getUserDefaultHelpdesk(), the current thread
                // user's default, rather than a lookup by the userID argument.
                if (helpdeskID.equals(MDHSettings.getInstance().getUserDefaultHelpdesk())) {
                    MDHSettings.getInstance().deleteAllHelpdeskData(cri);
                    MDHSettings.getInstance().removeUserDefaultPortalFromCache(userID, helpdeskID);

                    message = "\"" + userName + "\" has removed \"" + MDHSettings.getInstance().getHelpdeskName(helpdeskID) + "\" as default instance.";
                } else {
                    UpdateQuery uQuery = new UpdateQueryImpl("UserDefaultHelpDesk");
                    uQuery.setCriteria(cri);
                    uQuery.setUpdateColumn("HELPDESKID", helpdeskID);
                    MDHSettings.getInstance().updateAllHelpdeskData(uQuery);
                    MDHSettings.getInstance().updateUserDefaultCache(userID, helpdeskID);

                    message = "\"" + userName + "\" has set the default instance as \"" + MDHSettings.getInstance().getHelpdeskName(helpdeskID) + "\"";
                }
            } else {
                DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("UserDefaultHelpDesk");
                row.set("USERID", userID);
                row.set("HELPDESKID", helpdeskID);
                dObject.addRow(row);

                MDHSettings.getInstance().addAllHelpdeskData(dObject);
                MDHSettings.getInstance().updateUserDefaultCache(userID, helpdeskID);

                message = "\"" + userName + "\" has set the default instance as \"" + MDHSettings.getInstance().getHelpdeskName(helpdeskID) + "\"";
            }

            ServiceDeskUtil.getInstance().populateSystemLog("ESM", "Default instance", message, "", 2, 2);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are printed and rethrown unchanged; toggleUserDefaultPortal then replaces
            // them with its own 4004.
            throw e;
        }

    }

    /**
     * Runs a search across portals from input_data.search: it sets the luceneSearchInAllPortal
     * flag, narrows to one portal when the given portal id or name is accessible, and runs the
     * module searches in include_modules. The finally block removes the flag and reloads the
     * original helpdesk, so the thread context is restored even after an error, and any exception
     * returns what was collected so far.
     */
    private JSONObject searchAcrossPortal(APIRequest apiRequest) throws Exception {
        Long oldHelpdeskid = MDHThreadLocal.getHelpdesk();
        JSONObject responseJson = new JSONObject();
        try {
            Map paramMap = apiRequest.inputData.getParams();
            // Without an input_data parameter the search does nothing and returns an empty object.
            if (paramMap != null && paramMap.containsKey("input_data")) {
                JSONObject inputParamJSON = apiRequest.inputData.getInputJSON();
                JSONObject searchInputObj = (JSONObject) inputParamJSON.get("search");
                String searchText = (String) searchInputObj.get("search_text");
                if (searchText != null) {
                    searchText = searchText.trim();
                }

                // "true" means search every accessible portal; the module helpers read this flag,
                // and a matched portal below switches it to "false" after making that portal
                // current.
                MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "true");
                if (searchInputObj.has("portal")) {
                    JSONObject portalDetails = (JSONObject) searchInputObj.get("portal");
                    if (portalDetails.has("id")) {
                        Long portalId = (Long) portalDetails.get("id");
                        if (portalId != null && MDHSettings.getInstance().isValidHelpdeskId(portalId) && MDHSettings.getInstance().getAccessiblePortals().containsKey(portalId)) {
                            MDHThreadLocal.setHelpdeskId(portalId);
                            MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "false");
                        }
    
                    } else if (portalDetails.has("name")) {
                        String portalName = (String) portalDetails.get("name");
                        if (portalName != null && !"".equals(portalName.trim())) {
                            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAccessiblePortals();
                            for (Long helpdeskId : helpdeskDetails.keySet()) {
                                // Names are compared case-insensitively against accessible
                                // portals, and the first match wins.
                                if (portalName.equalsIgnoreCase(helpdeskDetails.get(helpdeskId))) {
                                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                                    MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "false");
                                    break;
                                }
                            }
                        }
                    }
                }

                // Module names are matched case-insensitively and unknown names are ignored; each
                // result lands under a plural key such as "requests".
                JSONArray includeModules = (JSONArray) searchInputObj.get("include_modules");
                if (includeModules != null) {
                    for (int i = 0; i < includeModules.length(); i++) {
                        String moduleName = (String) includeModules.get(i);
                        if ("request".equalsIgnoreCase(moduleName)) {
                            responseJson.put("requests", luceneSearchAcrossPortalInRequest(searchText));
                        } else if ("project".equalsIgnoreCase(moduleName)) {
                            responseJson.put("projects", luceneSearchAcrossPortalInProject(searchText));
                        } else if ("solution".equalsIgnoreCase(moduleName)) {
                            responseJson.put("solutions", luceneSearchAcrossPortalInSolution(searchText));
                        } else if ("announcement".equalsIgnoreCase(moduleName)) {
                            responseJson.put("announcements", luceneSearchAcrossPortalInAnnouncement(searchText));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return responseJson;
        } finally {
            MDHThreadLocal.removeAdditionalInfo("luceneSearchInAllPortal");
            MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskid);
        }
        return responseJson;
    }

    /**
     * Searches requests portal by portal with the bridge's request search query, keeping the total
     * across portals at most the global search row count. Each portal is made current first so
     * role checks and queries run in its context; portals where the user lacks ViewRequests are
     * skipped. The starting helpdesk is restored in finally.
     */
    private JSONArray luceneSearchAcrossPortalInRequest(String searchText) throws Exception {

        // The anonymous HashMap subclass fills the search parameters in its initializer, capturing
        // searchText from the method.
        HashMap<String, String> searchValues = new HashMap<String, String>() {
            {
                put("SearchStr", searchText);
                put("subSearchStr", "Default Search");
            }
        };

        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        List<Long> accessiblePortalIds = new ArrayList<>();
        if ("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
        } else {
            accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
        }

        // Each portal's query is limited to the first endIndex rows and the loop returns as soon
        // as the total hits endIndex; with 25, a portal giving 20 rows and a second giving 8
        // returns after the second's fifth row.
        int endIndex = getRowCountForGlobalSearch();
        JSONArray requestMatchingArrays = new JSONArray();
        Map<Long, String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();

        try {
            for (Long portalId : accessiblePortalIds) {
                MDHThreadLocal.loadHelpdeskDetails(portalId);
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    continue;
                }

                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
                SelectQuery query = sdpBridge.getSelectQuery("All_Requests", "SearchNWorkOrder", null, searchValues, null);
                query.setRange(new Range(1, endIndex));
                DataObject dObject = DataAccessUtil.getInstance().get(query);

                if (dObject.containsTable("wo")) {
                    Iterator it = dObject.getRows("wo");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        JSONObject requestObj = new JSONObject();
                        requestObj.put("id", String.valueOf((Long) row.get("WORKORDERID")));
                        requestObj.put("title", (String) row.get("TITLE"));
                        requestObj.put("description", (String) row.get("DESCRIPTION"));
                        requestObj.put("is_service_request", String.valueOf((Boolean) row.get("IS_CATALOG_TEMPLATE")));

                        JSONObject portalDetails = new JSONObject();
                        portalDetails.put("id", String.valueOf((Long) row.get("HELPDESKID")));
                        portalDetails.put("name", helpdeskNames.get((Long) row.get("HELPDESKID")));
                        requestObj.put("portal", portalDetails);

                        requestMatchingArrays.put(requestObj);

                        if (requestMatchingArrays.length() == endIndex) {
                            return requestMatchingArrays;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return requestMatchingArrays;
        } finally {
            MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskId);
        }

        return requestMatchingArrays;
    }

    /**
     * Searches projects in a single query over all accessible portals: Lucene ids for the Project
     * module, limited to projects the user is a member of or to portals where the user's default
     * project role has ViewAllProjects. Results are sorted by scheduled start then id, capped at
     * the global search row count, and descriptions are stripped of HTML and trimmed to 500
     * characters. Unlike the request and solution searches, this loop ignores the single-portal
     * flag.
     */
    private JSONArray luceneSearchAcrossPortalInProject(String searchText) throws Exception {

        JSONArray projectMatchingArray = new JSONArray();
        if (!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()) {
            return projectMatchingArray;
        }

        // An empty or null Lucene result returns an empty array before any database query.
        ArrayList<Long> projectsSearchResultSet = LuceneIndexUtil.getInstance().search(LuceneIndexUtil.getInstance().getSearchModuleID("Project"), searchText);
        if (projectsSearchResultSet == null || projectsSearchResultSet.isEmpty()) {
            return projectMatchingArray;
        }

        SelectQuery projectSearchQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectSearchQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID", "Projectid"));
        projectSearchQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        projectSearchQuery.addJoin(new Join("ProjectDetails", "ProjectDescription", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, 1));
        projectSearchQuery.addSelectColumn(Column.getColumn("ProjectDescription", "*"));
        SelectQueryImpl subQuery = new SelectQueryImpl(new Table("ProjectMembers"));
        subQuery.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "USERID"), MDHThreadLocal.getUserId(), QueryConstants.EQUAL));
        // The derived column is a subquery of the project ids in which the current thread user is
        // a member, used in an IN criterion.
        DerivedColumn dc = new DerivedColumn("PROJECTID", subQuery);

        Criteria luceneCriteria = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectsSearchResultSet.toArray(), QueryConstants.IN);
        Criteria projectMemberCri = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), dc, QueryConstants.IN);

        ArrayList<Long> viewAllProjectList = new ArrayList<>();
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
        // Each accessible portal is made current in turn to read the user's default project role
        // there, and the original helpdesk is reloaded after the loop.
        for (Long portalId : MDHSettings.getInstance().getAccessiblePortals().keySet()) {
            MDHThreadLocal.loadHelpdeskDetails(portalId);
            Long defaultRole = sdpBridge.getUserDefaultProjectRole(MDHThreadLocal.getUserId());
            Boolean viewAll = sdpBridge.checkRoleTOPermisson(defaultRole, "ViewAllProjects");
            if (viewAll) {
                viewAllProjectList.add(portalId);
            }
        }
        MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskId);

        if (viewAllProjectList.size() > 0) {
            // Portals with view-all permission widen the membership criterion with an OR on
            // HELPDESKID.
            projectMemberCri = projectMemberCri.or(new Criteria(Column.getColumn("ProjectDetails", "HELPDESKID"), viewAllProjectList.toArray(), QueryConstants.IN));
        }
        projectSearchQuery.setCriteria(luceneCriteria.and(projectMemberCri));
        projectSearchQuery.addSortColumn(new SortColumn("ProjectDetails", "SCHEDULEDSTARTTIME", true));
        projectSearchQuery.addSortColumn(new SortColumn("ProjectDetails", "PROJECTID", true));

        int endIndex = getRowCountForGlobalSearch();
        projectSearchQuery.setRange(new Range(1, endIndex));

        DataObject dObject = DataAccess.get(projectSearchQuery);

        if (dObject.containsTable("ProjectDetails")) {

            Map<Long, String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();
            Iterator it = dObject.getRows("ProjectDetails");

            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject projectObj = new JSONObject();
                Row descriptionRow = dObject.getRow("ProjectDescription", new Criteria(Column.getColumn("ProjectDescription", "PROJECTID"), row.get("PROJECTID"), QueryConstants.EQUAL));

                projectObj.put("id", String.valueOf((Long) row.get("PROJECTID")));
                projectObj.put("title", (String) row.get("TITLE"));
                projectObj.put("description", StringUtil.getInstance().getUnHTMLTrimmedString((descriptionRow.get("DESCRIPTION") != null) ? (String) descriptionRow.get("DESCRIPTION") : "", 500));

                JSONObject portalDetails = new JSONObject();
                portalDetails.put("id", String.valueOf((Long) row.get("HELPDESKID")));
                portalDetails.put("name", helpdeskNames.get((Long) row.get("HELPDESKID")));
                projectObj.put("portal", portalDetails);

                projectMatchingArray.put(projectObj);
            }
        }

        return projectMatchingArray;
    }

    /**
     * Searches solutions portal by portal in that portal's context, skipping technicians without
     * ViewSolutions and requesters the bridge denies solution access. One query object from the
     * bridge is reused, with its criteria reset to each portal's Lucene ids. Results are capped in
     * total at the global search row count, and the starting helpdesk is restored in finally.
     */
    private JSONArray luceneSearchAcrossPortalInSolution(String searchText) throws Exception {

        JSONArray solutionMatchingArray = new JSONArray();
        if (!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()) {
            return solutionMatchingArray;
        }

        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        List<Long> accessiblePortalIds = new ArrayList<>();
        if ("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
        } else {
            accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
        }

        try {
            Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Solution");
            int endIndex = getRowCountForGlobalSearch();
            Map<Long, String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();

            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
            SelectQuery solutionSearchQuery = sdpBridge.getSolutionsSelectQuery();

            for (Long portalId : accessiblePortalIds) {
                MDHThreadLocal.loadHelpdeskDetails(portalId);
                String userType = ServiceDeskUtil.getInstance().getUserType();
                if (("Technician".equals(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) || ("Requester".equals(userType) && !sdpBridge.canRequesterAccessSolution())) {
                    continue;
                }

                // The Lucene search runs inside the loop, after the portal is made current, so
                // each portal's index results are used for that portal's query.
                ArrayList<Long> solutionSearchResultSet = LuceneIndexUtil.getInstance().search(moduleID, searchText);
                if (solutionSearchResultSet == null || solutionSearchResultSet.isEmpty()) {
                    continue;
                }
                Criteria searchCriteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionSearchResultSet.toArray(), QueryConstants.IN);
                solutionSearchQuery.setCriteria(searchCriteria);

                // Requesters additionally get the bridge's requester criteria applied to the
                // query.
                if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                    sdpBridge.applyRequesterCriteria(solutionSearchQuery, null);
                }

                solutionSearchQuery.setRange(new Range(1, endIndex));
                DataObject solutionDObj = DataAccessUtil.getInstance().get(solutionSearchQuery);
                if (solutionDObj.containsTable("Solution")) {
                    Iterator it = solutionDObj.getRows("Solution");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        JSONObject solutionObj = new JSONObject();
                        solutionObj.put("id", String.valueOf((Long) row.get("SOLUTIONID")));
                        solutionObj.put("title", (String) row.get("TITLE"));
                        solutionObj.put("description", StringUtil.getInstance().getUnHTMLTrimmedString((row.get("DESCRIPTION") != null) ? (String) row.get("DESCRIPTION") : "", 500));

                        JSONObject portalDetails = new JSONObject();
                        portalDetails.put("id", String.valueOf((Long) row.get("HELPDESKID")));
                        portalDetails.put("name", helpdeskNames.get((Long) row.get("HELPDESKID")));
                        solutionObj.put("portal", portalDetails);

                        solutionMatchingArray.put(solutionObj);

                        if (solutionMatchingArray.length() == endIndex) {
                            return solutionMatchingArray;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return solutionMatchingArray;
        } finally {
            MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskId);
        }

        return solutionMatchingArray;
    }

    /**
     * Fetches announcement ids and details through the bridge, limited to the global search row
     * count. When searching all portals, the thread's helpdesk and user id are cleared for the
     * bridge call and the user id is passed explicitly; both are restored in finally.
     */
    private JSONArray luceneSearchAcrossPortalInAnnouncement(String searchText) throws Exception {

        JSONArray announcementMatchingArray = new JSONArray();
        if (!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()) {
            return announcementMatchingArray;
        }

        int endIndex = getRowCountForGlobalSearch();
        Long userId = MDHThreadLocal.getUserId();
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();

        try {
            if (!("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))) {
                MDHThreadLocal.setHelpdeskId(null);
                MDHThreadLocal.setUserId(null);
            }

            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();

            ArrayList<Long> result = sdpBridge.getAnnouncementIds(searchText, endIndex, userId);

            if (result != null && !result.isEmpty()) {
                JSONObject details = sdpBridge.getAnnouncementDetailsAsJSON(result, true);
                // Announcement objects are appended in the key order of the details JSON.
                for (Object name : details.keySet()) {
                    announcementMatchingArray.put(details.get((String) name));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return announcementMatchingArray;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
            MDHThreadLocal.setUserId(userId);
        }

        return announcementMatchingArray;
    }

    /**
     * Gives the row limit for global search: 25 by default, or the PARAMVALUE of the cached
     * GlobalConfig row with category GLOBALSEARCHACROSSPORTAL, e.g. "50" gives 50. A non-numeric
     * value throws NumberFormatException to the caller.
     */
    private int getRowCountForGlobalSearch() throws Exception {
        int endIndex = 25;
        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row rowObj = dObj.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "GLOBALSEARCHACROSSPORTAL", QueryConstants.EQUAL));
        if (rowObj != null) {
            endIndex = Integer.valueOf((String) rowObj.get("PARAMVALUE"));
        }
        return endIndex;
    }
}
