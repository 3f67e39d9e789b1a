/*
 * Builds, caches and maintains the set of web-tab custom modules whose sub-entities include
 * "approval_levels", and creates or removes the schema columns, notification template, config row
 * and shared filter that approval support adds to a module. The cached value is one map stored
 * under MODULE_TREE_WITH_APPROVAL that holds two maps keyed by module id: one to the module
 * itself, one to the approval mapping table name. getAllModulesWithAppovalsCache rebuilds that
 * value across every portal on a cache miss, while addToApprovalCache and deleteFromApprovalCache
 * store an updated copy. The setup and teardown methods switch the thread's helpdesk and user ids
 * while they run and restore the saved values in a finally block.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Stateless helper with only static members; all shared state lives in the common cache and the
 * thread-local context.
 */
public class ApprovalSDModuleUtil {


    private static final Logger LOGGER = Logger.getLogger(ApprovalSDModuleUtil.class.getName());

    /**
     * Common-cache key for the combined map that holds both id-keyed maps.
     */
    public static final String MODULE_TREE_WITH_APPROVAL = "MODULE_TREE_WITH_APPROVAL";

    /**
     * Key, inside the cached map, of the module-id to SDModule map.
     */
    public static final String MODULE_ID_WITH_APPROVAL = "module_id_with_approval";

    /**
     * Key, inside the cached map, of the module-id to approval mapping table name map.
     */
    public static final String MODULE_APPROVAL_MAPPING_TABLE = "module_approval_mapping_table";

    /**
     * Notification type written on the template row when approvals are added and matched again
     * when they are removed, so both sides depend on this one value.
     */
    public static final String APPROVAL_TEMPLATE ="APPROVAL_TEMPLATE";

    /**
     * Returns the cached approval modules that the current caller may see, or an empty list when
     * the cached map is empty or has no id map. The caller is resolved once and applied to every
     * module, so a draft module is listed only for its creator, while the system user or an
     * unresolved caller also sees drafts.
     */
    public static List<SDModule> getModulesWithApprovals() {

        Map modulesWithApprovals = getAllModulesWithAppovalsCache();

        if(modulesWithApprovals.size() == 0){
            return new ArrayList<>();
        }

        // Raw cast; the builder and both cache-update methods always store this entry as a HashMap
        // of id to module.
        HashMap<Long,SDModule> moduleWithId = (HashMap) modulesWithApprovals.get(MODULE_ID_WITH_APPROVAL);

        if(moduleWithId == null){
            return new ArrayList<>();
        }

        // A null result here turns off the draft-creator check for every module below.
        Long restrictedUserId = getUserIdForDraftFiltering();

        return moduleWithId.values().stream()
                .filter(module -> isModuleWithApprovalsAccessible(module, restrictedUserId))
                .collect(Collectors.toList());

    }

    /**
     * Public form that resolves the caller on each call and then applies the same rules as the
     * list filter.
     */
    public static boolean isModuleWithApprovalsAccessible(SDModule module){
        return isModuleWithApprovalsAccessible(module, getUserIdForDraftFiltering());
    }

    /**
     * Returns the logged-in user id, or null when there is no user, the user is the system user,
     * or the lookup throws. For example, a call made as the system user returns null, so drafts
     * pass the accessibility check.
     */
    private static Long getUserIdForDraftFiltering() {
        try {
            Long userId = SDPAPIUtil.getLoggedInUser();
            if(userId == null || userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
                return null;
            }
            return userId;
        }catch (Exception e){
            // The error is only logged, so a failed lookup falls through to null and applies no
            // draft restriction instead of failing the listing.
            LOGGER.log(Level.SEVERE, "Error while resolving user to check approval module accessibility :: {0} ", e);
        }
        return null;
    }

    /**
     * A module qualifies only if it is non-null, a web tab, active, and has a module permission. A
     * draft must also have been created by the restricted user: a draft created by user 5 passes
     * for restrictedUserId 5 or null but fails for 7.
     */
    private static boolean isModuleWithApprovalsAccessible(SDModule module, Long restrictedUserId){
        if(module == null
                || module.getCustomEntityType() != CustomModuleConstants.CustomEntityType.WEB_TAB
                || !module.isActive()
                || module.getModulePermission() == null){
            return false;
        }
        // Reached only by active modules, so a draft must also be active to be listed.
        if(restrictedUserId != null && module.isDraft()){
            return restrictedUserId.equals(module.getCreatedBy());
        }
        return true;
    }

    /**
     * Resolves the module name to its id through live module details, then reads that id's table
     * from the cached mapping; an id that is not in the mapping gives null.
     */
    public static String getApprovalMappingTable(String module){

        Map modulesWithApprovals = getAllModulesWithAppovalsCache();

        HashMap<Long,String> moduleApprovalMapping = (HashMap) modulesWithApprovals.get(MODULE_APPROVAL_MAPPING_TABLE);

        return moduleApprovalMapping.get(SDModuleUtil.getModuleDetails(module).getId());
    }

    /**
     * Same cached lookup as the name form, without resolving module details first.
     */
    public static String getApprovalMappingTable(Long moduleId){

        Map modulesWithApprovals = getAllModulesWithAppovalsCache();

        HashMap<Long,String> moduleApprovalMapping = (HashMap) modulesWithApprovals.get(MODULE_APPROVAL_MAPPING_TABLE);

        return moduleApprovalMapping.get(moduleId);
    }


    /**
     * Returns the cached approval map, building it on a miss by scanning each portal's web-tab
     * modules. The cache entry is registered against the "EntityDefinition" table list, and the
     * same list is passed when the entry is read and written. A built result is returned to this
     * caller even when it is not stored.
     */
    private static Map getAllModulesWithAppovalsCache() {

        HashMap<Long,SDModule> moduleWithId = new HashMap<>();
        HashMap<Long,String> moduleApprovalMapping = new HashMap<>();

        ArrayList<String> tableNames = new ArrayList<>(Arrays.asList("EntityDefinition"));
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;

        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }

        Map<String, HashMap> modulesWithApprovals = (Map) cacheRepository.getFromCommonCache(MODULE_TREE_WITH_APPROVAL, tableNames, false);

        if(modulesWithApprovals == null){

            // The caller's helpdesk, portal and user are saved first because the loop below
            // overwrites them for each portal.
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            String currentPortalStr = APIContext.getCurrentPortal();
            Long currentUserId = MDHThreadLocal.getUserId();
            boolean hasSkippedModules = false;

            try{
                // Keys are portal ids as strings; each value lists that portal's web-tab modules.
                Map<String, List<SDModule>> all_portal_modules = SDModuleUtil.getPortalWebTabMap();
                Iterator<String> it = all_portal_modules.keySet().iterator();

                while (it.hasNext()) {

                    String portalId = it.next();

                    List<SDModule> all_modules = all_portal_modules.get(portalId);

                    // Switches the thread to the portal being scanned so its module metadata is
                    // read in that portal's context; Long.valueOf throws NumberFormatException for
                    // a non-numeric key, which leaves this method after the finally block runs.
                    MDHThreadLocal.setHelpdeskId(Long.valueOf(portalId));
                    // The user id is cleared so the scan runs without the caller's user set on the
                    // thread.
                    MDHThreadLocal.setUserId(null);
                    APIContext.storeCurrentPortal(portalId);

                    for (SDModule sdModule : all_modules) {
                        try {
                            Map<String, SubEntity> subEntities = sdModule.getSubEntities();

                            if (subEntities != null && subEntities.containsKey("approval_levels")) {

                                // The mapping table is the text before the first dot of the
                                // sub-entity's relational mapping, so "TBL_A.COL_B" gives "TBL_A";
                                // a mapping with no dot is used whole.
                                String approvalMappingTable = subEntities.get("approval_levels").getRelationalMapping().split("\\.")[0];
                                // Both maps are keyed by module id across all portals, so when two
                                // portals list the same id, the module seen last is kept.
                                moduleWithId.put(sdModule.getId(), sdModule);
                                moduleApprovalMapping.put(sdModule.getId(), approvalMappingTable);
                            }
                        } catch (Exception e) {
                            // A failure on one module skips only that module, and the flag keeps
                            // the partial result from being cached below.
                            hasSkippedModules = true;
                            LOGGER.log(Level.WARNING, "Skipping module {0} while building approval cache :: {1}", new Object[]{sdModule.getName(), e.getMessage()});
                        }
                    }

                }

                // Reached only when every portal was scanned; if getPortalWebTabMap itself throws,
                // nothing is built and the exception propagates after the context is restored.
                modulesWithApprovals = new HashMap<>();
                modulesWithApprovals.put(MODULE_ID_WITH_APPROVAL,moduleWithId);
                modulesWithApprovals.put(MODULE_APPROVAL_MAPPING_TABLE,moduleApprovalMapping);
            }
            finally {
                // Restores the saved context on every path, whether the scan succeeded or threw.
                MDHThreadLocal.setHelpdeskId(currentPortal);
                MDHThreadLocal.setUserId(currentUserId);
                APIContext.storeCurrentPortal(currentPortalStr);
            }

            // Cache only when no module was skipped, so a module that failed to load is not left out of the cache
            if (cacheRepository != null && !hasSkippedModules) {
                cacheRepository.addToCommonCache(MODULE_TREE_WITH_APPROVAL, modulesWithApprovals, tableNames);
            }
        }

        return modulesWithApprovals == null ? new HashMap<>() : modulesWithApprovals;
    }

    /**
     * Lists modules the given user may GET, using the live module list rather than the approval
     * cache. Since && binds tighter than ||, a module passes when it is either active and not a
     * draft, or created by this user, so a creator also sees their own inactive or draft module;
     * getCreatedBy is only called when the first part fails.
     */
    public static List<SDModule> getWebTabCustomModulesForUser(Long userId) {
        Predicate<SDModule> predicate = m->m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB
                && (m.isActive() && !m.isDraft() || m.getCreatedBy().equals(userId))
                && m.getModulePermission() != null
                && CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET,null,userId);
        return SDModuleUtil.getAllModuleListByPredicate(predicate);
    }



    /**
     * Reads live module details rather than the cache; true only when the sub-entities contain
     * "approval_levels", and false when there are none.
     */
    public static boolean isApprovalSupported(Long moduleId) {
        SDModule sdModule = SDModuleUtil.getModuleDetails(moduleId);
        Map<String, SubEntity> subEntities = sdModule.getSubEntities();
        if(subEntities != null && subEntities.containsKey("approval_levels")){
            return true;
        }
        return false;
    }

    /**
     * Same check as the id form, with the module looked up by name.
     */
    public static boolean isApprovalSupported(String module) {
        SDModule sdModule = SDModuleUtil.getModuleDetails(module);
        Map<String, SubEntity> subEntities = sdModule.getSubEntities();

        if(subEntities != null && subEntities.containsKey("approval_levels")){
            return true;
        }
        return false;
    }



    /**
     * Adds approval support to a module. The status column, field metadata and ACTIONID column are
     * added first, then the email notification template row. On service desk builds it also
     * creates the mapper table, registers the module with the bridge, adds the reply-action config
     * row and creates the shared pending-approvals filter if none exists. Any exception is
     * rethrown as a RuntimeException, and the saved helpdesk and user are restored afterwards.
     */
    public static void addApprovalRelatedEntries(SDModule parentModule, String mappingTableName) {

        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        Long threadLocaluserId = MDHThreadLocal.getUserId();

        try{

            Long parentID = parentModule.getId();
            // Runs while the thread still carries the caller's helpdesk, so the field mapping row
            // it writes is scoped to that helpdesk.
            addApprovalStatusColumn(parentModule,mappingTableName);
            String parentName = parentModule.getDisplayValue();
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            Row notif_row = new Row("NotificationContent");
            notif_row.set("NOTIFICATIONTYPE", APPROVAL_TEMPLATE);
            notif_row.set("SUBJECT", "Approval required for a " + parentName);

            // The $ApproverName, $ApprovalLink and $ApprovalEmailAction tokens stay as literal
            // text in the stored template; only the module's display name is inserted now.
            String description ="<div>Dear $ApproverName,"
                    + "</br></br>Your approval is required for a " + parentName + " to proceed with its execution. "
                    + "</br></br>The details of the " + parentName + " can be found at  <a href=\"$ApprovalLink\" target=\"_blank\" rel=\"noopener noreferrer\">$ApprovalLink</a><br>$ApprovalEmailAction<br></div>";
            notif_row.set("CONTENT", description);
            notif_row.set("ISENABLED", true);
            notif_row.set("MODULE", parentModule.getName());
            notif_row.set("DISPLAYNAME", "admin.notification.release.notifyingforapproval");


            dataObject.addRow(notif_row);

            DataAccessUtil.getInstance().add(dataObject);


            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){

                // Name derived from the module's identifier table in upper case, so "cm_asset"
                // gives "ZIA_MAPPER_CM_ASSET"; removeApprovalRelatedEntries derives it the same
                // way to drop the table.
                String zia_mapper_table ="ZIA_MAPPER_"+parentModule.getIdentifierField().getTableName().toUpperCase();

                // Failures while creating the table or its columns and keys are only logged, so
                // the rest of the setup still runs.
                try {
                    DynamicMetaDataUtil.createDynamicTable(zia_mapper_table, null, "ID", Boolean.FALSE,null);
                    DynamicMetaDataUtil.addDynamicColumn(zia_mapper_table, "ZID", "BIGINT", 19, null, false);
                    // Links ZID to ZIA_PREDICTION_INDEX, and ENTITY_ID below to the module's
                    // identifier column, each with its own foreign key.
                    DynamicMetaDataUtil.addForeignKey(zia_mapper_table,"ZIA_PREDICTION_INDEX", "ZID", "ZID", 1);

                    DynamicMetaDataUtil.addDynamicColumn(zia_mapper_table, "ENTITY_ID", "BIGINT", 19, null, false);
                    DynamicMetaDataUtil.addForeignKey(zia_mapper_table,parentModule.getIdentifierField().getTableName(), "ENTITY_ID", parentModule.getIdentifierField().getColumnName(), 1);

                }catch (Exception e){
                    LOGGER.log(Level.WARNING,"Exception while adding zia mapper table :: {0} ",zia_mapper_table);
                }

                AeSdpBridgeInterface sdpBridge = null;
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    // The bridge class is loaded by name through reflection and created with its
                    // no-argument constructor.
                    sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                }

                sdpBridge.addCustomModuleToZiaMapperCache(parentID,zia_mapper_table);


                DataObject global_dob = DataAccessUtil.getInstance().constructDataObject();
                Row globalrow = new Row("GlobalConfig");
                globalrow.set("CATEGORY", "ApprovalEmailReplyAction");
                // The parameter is the template prefix plus the module name; removal deletes the
                // row by this same category and parameter.
                globalrow.set("PARAMETER", "APPROVAL_TEMPLATE_"+parentModule.getName());
                globalrow.set("PARAMVALUE", "Alternatively, you can reply to this email with your decision in the first line of the message. The approval will be accordingly processed.");
                global_dob.addRow(globalrow);

                DataAccessUtil.getInstance().add(global_dob);

                // Clears helpdesk and user so the filter lookup and insert below are not scoped to
                // the caller's portal or user; the row itself also stores a null HELPDESKID.
                MDHThreadLocal.setHelpdeskId(null);
                MDHThreadLocal.setUserId(null);

                // For a module named "asset" this gives "my_asset_pending_approvals", used as both
                // display and internal name.
                String moduel_pending_filter_name = "my_"+parentModule.getName() + "_pending_approvals";

                Criteria filter_criteria = new Criteria(new Column("CustomFilterDetails", "FILTERMODULE"), "all_modules_approval", QueryConstants.EQUAL);
                filter_criteria = filter_criteria.and(new Criteria(new Column("CustomFilterDetails", "INTERNALNAME"), moduel_pending_filter_name, QueryConstants.EQUAL));

                // Inserts only when no filter with this internal name exists, so repeated setup,
                // or a same-named module in another portal, does not create a duplicate.
                if(DataAccessUtil.getInstance().get("CustomFilterDetails",filter_criteria).isEmpty()){

                    DataObject dob = DataAccessUtil.getInstance().constructDataObject();
                    Row filterRow = new Row("CustomFilterDetails");
                    filterRow.set("FILTERNAME", moduel_pending_filter_name);
                    filterRow.set("INTERNALNAME", moduel_pending_filter_name);
                    filterRow.set("FILTERMODULE", "all_modules_approval");
                    // Matches approvals whose approver is the logged-in user and whose status is
                    // pending approval, or'd with pending clarification through the nested child
                    // condition.
                    filterRow.set("CRITERIAJSON", "[{\"condition\":\"is\",\"field\":\"approver\",\"logical_operator\":\"\",\"values\":[\"$(logged_in_user)\"]},{\"logical_operator\":\"and\",\"field\":\"status\",\"condition\":\"is\",\"values\":[\"$(pending_approval_status)\"],\"children\":[{\"field\":\"status\",\"condition\":\"is\",\"values\":[\"$(pending_clarification_status)\"],\"logical_operator\":\"or\"}]}]");
                    filterRow.set("SCOPEID", "2");
                    filterRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getSystemUser());
                    filterRow.set("CREATEDON", System.currentTimeMillis());
                    filterRow.set("UPDATEDBY", ServiceDeskUtil.getInstance().getSystemUser());
                    filterRow.set("UPDATEDON", System.currentTimeMillis());
                    filterRow.set("HELPDESKID", null);
                    dob.addRow(filterRow);
                    DataAccessUtil.getInstance().add(dob);
                }


            }

        } catch (Exception e) {
            // Checked exceptions from the data and metadata calls, including the reflective bridge
            // creation, reach callers as unchecked RuntimeExceptions.
            throw new RuntimeException(e);
        }
        finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            MDHThreadLocal.setUserId(threadLocaluserId);
        }

    }

    /**
     * Adds an APPROVAL_STATUS BIGINT column to the module's identifier table with a foreign key to
     * ApprovalStatusDefinition.STATUSID. It registers that column as a "Pick List" alias that
     * references the sdp_approval_status entity and maps it to the module. Last, it adds ACTIONID
     * to the mapping table with a foreign key to WFAction. Any failure is rethrown as a
     * RuntimeException.
     */
    private static void addApprovalStatusColumn(SDModule parentModule,String mappingTableName){

        try {

            DynamicMetaDataUtil.addDynamicColumn(parentModule.getIdentifierField().getTableName(), "APPROVAL_STATUS", "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(parentModule.getIdentifierField().getTableName(), "ApprovalStatusDefinition", "APPROVAL_STATUS", "STATUSID", 2);

            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();

            Row fieldRow = new Row("ColumnAliases");
            fieldRow.set("API_NAME", "approval_status");
            fieldRow.set("ALIASNAME", "sdp.approve.approvalstatus");
            fieldRow.set("TABLENAME", parentModule.getIdentifierField().getTableName());
            fieldRow.set("COLUMNNAME", "APPROVAL_STATUS");
            fieldRow.set("IS_UDF", false);
            fieldRow.set("DEFAULT_VALUE", null);
            fieldRow.set("CATEGORY_ID", CustomModuleUtil.getCategoryId("custom_module"));
            fieldRow.set("IDENTIFIER", false);
            fieldRow.set("LISTVIEW_DEFAULT", true);
            fieldRow.set("IS_REMOVABLE", false);
            fieldRow.set("REFERENCE_ENTITY_ID", SDModuleUtil.getEntityID("sdp_approval_status"));
            fieldRow.set("FILL_ALLOWED_VALUES", false);
            fieldRow.set("READONLY", false);
            fieldRow.set("INTERNAL", false);
            fieldRow.set("FORM_FIELD", false);
            fieldRow.set("FIELD_TYPE", "Pick List");
            dobj.addRow(fieldRow);

            Row mappingRow = new Row("EntityFieldMapping");
            mappingRow.set("ENTITY_ID", parentModule.getId());
            // FIELD_ID is taken from the alias row in the same data object, so both rows are
            // written together by the single add call below.
            mappingRow.set("FIELD_ID", fieldRow.get("COLUMNALIASESID"));
            mappingRow.set("ASSOCIATED", true);
            // Uses the helpdesk on the thread at call time, which is still the caller's when this
            // runs from addApprovalRelatedEntries.
            mappingRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            dobj.addRow(mappingRow);

            DataAccessUtil.getInstance().add(dobj);

            DynamicMetaDataUtil.addDynamicColumn(mappingTableName, "ACTIONID", "BIGINT", 19, null, true);
            DynamicMetaDataUtil.addForeignKey(mappingTableName,"WFAction", "ACTIONID", "ACTIONID", 2);



        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Reverses the approval setup. It drops the APPROVAL_STATUS column, deletes its alias rows and
     * deletes the module's approval notification template. On service desk builds it also drops
     * the mapper table, unregisters the module from the bridge and deletes the reply-action config
     * row. The shared pending-approvals filter is removed only when no approval module with the
     * same name is still listed.
     */
    public static void removeApprovalRelatedEntries(SDModule parentModule) {


        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        Long threadLocaluserId = MDHThreadLocal.getUserId();

        try{

            Long parentID = parentModule.getId();
            // The table is resolved from a fresh lookup by id, while the alias delete below uses
            // the passed module's identifier table.
            DynamicMetaDataUtil.removeColumn(SDModuleUtil.getModuleDetails(parentID).getIdentifierField().getTableName(), "APPROVAL_STATUS");

            Criteria as_crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), parentModule.getIdentifierField().getTableName(), QueryConstants.EQUAL);
            as_crit = as_crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),"APPROVAL_STATUS", QueryConstants.EQUAL));

            DataAccessUtil.getInstance().delete(as_crit);


            Criteria notif_criteria = new Criteria(new Column("NotificationContent","MODULE"),parentModule.getName(), QueryConstants.EQUAL);
            notif_criteria = notif_criteria.and(new Criteria(new Column("NotificationContent","NOTIFICATIONTYPE"),APPROVAL_TEMPLATE, QueryConstants.EQUAL));

            DataAccessUtil.getInstance().delete(notif_criteria);


            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){

                String zia_mapper_table ="ZIA_MAPPER_"+parentModule.getIdentifierField().getTableName().toUpperCase();

                try {
                    // A failed drop is only logged, so the rest of the teardown continues.
                    DynamicMetaDataUtil.dropTable(zia_mapper_table);
                }catch (Exception e){
                    LOGGER.log(Level.WARNING,"Exception while deleting zia mapper table :: {0} ",zia_mapper_table);
                }

                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.removeCustomModuleFromZiaMapperCache(parentID);

                Criteria mail_reply_criteria = new Criteria(new Column("GlobalConfig", "CATEGORY"), "ApprovalEmailReplyAction", QueryConstants.EQUAL);
                mail_reply_criteria = mail_reply_criteria.and(new Criteria(new Column("GlobalConfig", "PARAMETER"),"APPROVAL_TEMPLATE_"+parentModule.getName(), QueryConstants.EQUAL));
                DataAccessUtil.getInstance().delete(mail_reply_criteria);

                String moduel_pending_filter_name = "my_"+parentModule.getName() + "_pending_approvals";

                // Uses the cached, access-filtered list for the current caller, so this module
                // itself still counts if the cache entry for its id is present when this runs.
                List modulesWithSameName = ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(sdmodule -> sdmodule.getName().equals(parentModule.getName())).collect(Collectors.toList());

                // Only when no same-named module remains is the filter, which is shared by name
                // across portals, deleted with portal and user scope cleared.
                if(modulesWithSameName.size() == 0){

                    MDHThreadLocal.setHelpdeskId(null);
                    MDHThreadLocal.setUserId(null);

                    Criteria filter_criteria = new Criteria(new Column("CustomFilterDetails", "FILTERMODULE"), "all_modules_approval", QueryConstants.EQUAL);
                    filter_criteria = filter_criteria.and(new Criteria(new Column("CustomFilterDetails", "INTERNALNAME"), moduel_pending_filter_name, QueryConstants.EQUAL));
                    DataAccessUtil.getInstance().delete(filter_criteria);
                }

            }


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
            MDHThreadLocal.setUserId(threadLocaluserId);
        }

    }

    /**
     * Removes one module id from both cached maps by building copies without it and storing them
     * as a new value. When nothing is cached it does nothing, and the next read rebuilds the
     * cache. For example, cached ids {1, 2} with parentID 2 leave {1}.
     */
    public static void deleteFromApprovalCache(Long parentID) {

        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;

        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }

        ArrayList<String> tableNames = new ArrayList<>(Arrays.asList("EntityDefinition"));

        Map<String, HashMap> modulesWithApprovals = (Map) cacheRepository.getFromCommonCache(MODULE_TREE_WITH_APPROVAL, tableNames, true);

        if (modulesWithApprovals == null) {
            return;
        }

        // An empty cached map is left as it is, and nothing is stored.
        if (modulesWithApprovals != null && modulesWithApprovals.size() > 0) {

            HashMap<Long, SDModule> moduleWithId = modulesWithApprovals.get(MODULE_ID_WITH_APPROVAL);

            HashMap<Long, String> moduleApprovalMapping = modulesWithApprovals.get(MODULE_APPROVAL_MAPPING_TABLE);

            HashMap<Long, SDModule> new_moduleWithId = new HashMap<>();
            HashMap<Long, String> new_moduleApprovalMapping = new HashMap<>();


            // Copies are built so the update is written as a whole new value rather than by
            // editing the maps read from the cache.
            new_moduleWithId.putAll(moduleWithId);
            new_moduleApprovalMapping.putAll(moduleApprovalMapping);

            new_moduleWithId.remove(parentID);
            new_moduleApprovalMapping.remove(parentID);

            Map<String, HashMap> new_modulesWithApprovals = new HashMap<>();
            new_modulesWithApprovals.put(MODULE_ID_WITH_APPROVAL,new_moduleWithId);
            new_modulesWithApprovals.put(MODULE_APPROVAL_MAPPING_TABLE,new_moduleApprovalMapping);

            cacheRepository.addToCommonCache(MODULE_TREE_WITH_APPROVAL, new_modulesWithApprovals, tableNames);

        }

    }

    /**
     * Adds one module and its mapping table to the cached maps and stores the result as a new
     * value. When nothing is cached it returns at once, and the next read rebuilds the cache by
     * scanning.
     */
    public static void addToApprovalCache(SDModule parentModule, String approvalMappingTbale) {

        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;

        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }

        ArrayList<String> tableNames = new ArrayList<>(Arrays.asList("EntityDefinition"));

        Map<String, HashMap> modulesWithApprovals = (Map) cacheRepository.getFromCommonCache(MODULE_TREE_WITH_APPROVAL, tableNames, true);

        if (modulesWithApprovals == null) {
            return;
        }

        Long parentID = parentModule.getId();

        HashMap<Long, SDModule> new_moduleWithId = new HashMap<>();
        HashMap<Long, String> new_moduleApprovalMapping = new HashMap<>();

        // The new entry is put first and the cached entries are copied over it, so an id already
        // in the cache keeps its cached value: a cached 5 to "OLD_T" stays when adding 5 with
        // "NEW_T".
        new_moduleWithId.put(parentID,parentModule);
        new_moduleApprovalMapping.put(parentID,approvalMappingTbale);

        if (modulesWithApprovals != null && modulesWithApprovals.size() > 0) {

            HashMap<Long, SDModule> moduleWithId = modulesWithApprovals.get(MODULE_ID_WITH_APPROVAL);

            HashMap<Long, String> moduleApprovalMapping = modulesWithApprovals.get(MODULE_APPROVAL_MAPPING_TABLE);

            new_moduleWithId.putAll(moduleWithId);
            new_moduleApprovalMapping.putAll(moduleApprovalMapping);

        }

        Map<String, HashMap> new_modulesWithApprovals = new HashMap<>();
        new_modulesWithApprovals.put(MODULE_ID_WITH_APPROVAL,new_moduleWithId);
        new_modulesWithApprovals.put(MODULE_APPROVAL_MAPPING_TABLE,new_moduleApprovalMapping);

        cacheRepository.addToCommonCache(MODULE_TREE_WITH_APPROVAL, new_modulesWithApprovals, tableNames);

    }
}
