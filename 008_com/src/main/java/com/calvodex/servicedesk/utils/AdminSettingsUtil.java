/*
 * Builds the JSON model of the admin home page: an ordered list of groups, each holding links made
 * of a name, a URL and an id. getAdminHomePageDetails reads the caller's roles from the servlet
 * request and from ServiceDeskUtil. It also reads the multi-helpdesk, asset-build, remote and
 * module flags, then walks fixed sections in order. Each section fills one shared working array
 * through constructConfig and wraps it with constructConfigGroup. The working array is reset only
 * at some section boundaries, so section order matters: a section that skips the reset appends to
 * the array object the previous section built. Callers use the single instance from getInstance,
 * and all per-request data lives in method locals.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminSettingsUtil {
	/**
	 * Shared instance, created lazily by getInstance; it is the class's only field, so no request
	 * data is kept between calls.
	 */
	private static AdminSettingsUtil adminSettingsUtil;

	/**
	 * Creates the instance while the field is still null and returns that same object on every
	 * later call.
	 */
	public static AdminSettingsUtil getInstance() {
		if (adminSettingsUtil == null) {
			adminSettingsUtil = new AdminSettingsUtil();
		}
		return adminSettingsUtil;
	}

	/**
	 * Wraps a finished list of entries as one admin group with id, name, icon_class and
	 * configurations. The icon class is derived from the id, so id "zia" gives icon_class
	 * "admin-zia"; renaming a group id therefore also renames its icon class. The caller keeps its
	 * own reference to configJSONArray, so any later put on that same array object lands in the
	 * array this group was built from.
	 */
	private JSONObject constructConfigGroup(String configGroupName,
			JSONArray configJSONArray, String id) throws Exception {
		JSONObject configGroup = new JSONObject();
		configGroup.put("id", id);
		configGroup.put("name", configGroupName);
		configGroup.put("icon_class", "admin-" + id);
		configGroup.put("configurations", configJSONArray);
		return configGroup;
	}

	/**
	 * Builds one link entry with keys id, name and url. Nearly every caller passes a name from the
	 * resource bundle. The exceptions are the literal integration name and the custom-link label,
	 * which is read from global config.
	 */
	protected JSONObject constructConfig(String configName, String configUrl,
			String id) throws Exception {
		JSONObject config = new JSONObject();
		config.put("id", id);
		config.put("name", configName);
		config.put("url", configUrl);
		return config;
	}

	/**
	 * Suppresses the deprecation warning for the reflective Class.newInstance calls that create
	 * the bridge. Returns an object holding either admin_settings, the ordered group array, or
	 * Error with the no-privilege message. Any exception from role lookups, bundle lookups or
	 * creating the bridge propagates to the caller.
	 */
	@SuppressWarnings("deprecation")
	public JSONObject getAdminHomePageDetails(HttpServletRequest request)
			throws Exception {
		JSONObject adminSettingsJson = new JSONObject();
		// Resource bundle bound to this request; it supplies the localized title of every group
		// and almost every entry below.
		SDResourceBundle bnd = new SDResourceBundle(request);
		// SDAdmin is asked through ServiceDeskUtil, while the site-admin and fine-grained config
		// roles below are asked through the servlet request, so the two sources are checked
		// independently.
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
		
		MDHSettings.getInstance().isMDHSetup();
		MDHSettings.getInstance().isOrganizationAdmin();
		// Multi-helpdesk mode holds when MDH is set up or the user can reach more than one portal.
		// For example, isMDHSetup false with two accessible portals still gives true. Most
		// sections switch between their single- and multi-helpdesk layouts on this flag, not on
		// isMDHSetup alone.
		boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
		
		// Each of these role flags is read once here, and the sections below only test the stored
		// values; none of them changes which groups exist, only which entries qualify.
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin") ;
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig = request.isUserInRole("CSIConfig");
		boolean isStatusConfig = request.isUserInRole("StatusConfig");
		boolean isLevelConfig = request.isUserInRole("LevelConfig");
		boolean isModeConfig = request.isUserInRole("ModeConfig");
		boolean isImpactConfig = request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig = request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixConfig = request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");
		boolean isTaskConfig = request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isSLAConfig = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isPreventiveMaintenanceConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
		boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig = request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig = request.isUserInRole("ServiceRequestConfig");
		boolean isRLCConfig = request.isUserInRole("RLCConfig");
		
		// In asset builds most helpdesk sections are skipped, and several asset, purchase and
		// contract lists are split into separate groups.
		boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
		

		// Entry gate: SDAdmin, a site admin whose getSites(null, "ForHeader") list is not empty,
		// or a HelpdeskConfig holder. For example, a site admin with no sites and no
		// HelpdeskConfig role falls to the else branch and gets only the Error key.
		if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()) || isHelpdeskConfig)
		{
		// Settings a site admin may manage, probed with autoboxed Integer keys. The code checks 1
		// for operating hours, 2 for holidays, 3 for departments, 4 for support groups and group
		// roles, 5 for business rules and 6 for SLAs.
		HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
		
		// Groups are put here in the order the sections run, and that order is what admin_settings
		// carries.
		JSONArray configGroupList = new JSONArray();
		// Working list shared by every section. Each section either replaces it with a new
		// JSONArray or keeps appending to the current object, which is why the reset points below
		// must stay where they are.
		JSONArray configList = new JSONArray();

		// Servicedesk configuration
		if (!isAssetBuild) {
			// Instance settings are listed only for the portal owner, and only in multi-helpdesk
			// mode.
			if(is_mdh_setup && MDHSettings.getInstance().isPortalOwner()) {
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.instancesettings"),
						"/SetUpWizard.do?forwardTo=instancesettings", "instancesettings"));
			}
			if (isSDAdmin && !is_mdh_setup)
			configList
					.put(constructConfig(bnd
							.getString("sdp.gettingstarted.subhead2.organization.regions"),
							"/SetUpWizard.do?forwardTo=location", "regions"));
			// Same site-admin-with-sites test as the entry gate; it is recomputed at each use, so
			// getSites is called again every time.
			if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())) {
				configList.put(constructConfig(bnd
						.getString("sdp.gettingstarted.subhead2.organization.sites"),
						"/SetUpWizard.do?forwardTo=site", "sites"));
			}
			// SDAdmin always sees operating hours; a site admin sees them only when the permitted
			// set contains 1, and holidays below follow the same rule with 2.
			if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(1)))
			configList.put(constructConfig(bnd
					.getString("sdp.admin.leftpanel.helpdesk.operatinghours"),
					"/SetUpWizard.do?forwardTo=ophours", "operationalhours"));
			if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2)))
			configList.put(constructConfig(bnd
					.getString("sdp.admin.leftpanel.helpdesk.holidays"),
					"/SetUpWizard.do?forwardTo=holidays", "holidays"));
			if(isSDAdmin && is_mdh_setup)
			configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"), "/SetUpWizard.do?forwardTo=leaveType", "leavetypes"));
			if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())) {
				configList
						.put(constructConfig(bnd
								.getString("sdp.gettingstarted.subhead2.organization.departments"),
								"/SetUpWizard.do?forwardTo=department",
								"departments"));	
			} 
			// SLA for a site admin needs multi-helpdesk mode, no HelpdeskConfig role, permission 6
			// and the SLA config role. HelpdeskConfig holders with the SLA role get SLAs in the
			// incident management group instead.
			if ( is_mdh_setup && !isHelpdeskConfig && ( isSDSiteAdmin && permittedConfigs.contains(6) && isSLAConfig) ) {
			    configList.put(constructConfig(
							bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),
							"/SetUpWizard.do?forwardTo=sla",
							"servicelevelagreements"));
					}
			if(isSDAdmin){
			    if (!is_mdh_setup) {
					configList.put(constructConfig(bnd
							.getString("sdp.admin.leftpanel.helpdesk.orgroles"),
							"/SetUpWizard.do?forwardTo=orgroles",
							"organizationalroles"));
				    }
				    configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"), "/SetUpWizard.do?forwardTo=email", "mailserversettings"));	
				    // Without MDH, SMS configuration is added for every SDAdmin; in multi-helpdesk
				    // mode it is limited to IT helpdesks.
				    if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk))
				    configList.put(constructConfig(bnd.getString("admin.sms_conf"),  "/app#/admin/sms_configurations", "sms_configurations"));
				}
			
			// Windows domain scan sits here only when the Assets module is off; with Assets on, IT
			// helpdesks get it in the discovery group instead.
			if(isSDAdmin && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isITHelpDesk)	
			{
						configList
								.put(constructConfig(bnd
										.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),
										"/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
			}
			
			// This group is attached only in multi-helpdesk mode, for SDAdmin or a site admin with
			// sites. The single-helpdesk layout is built by the next section from a fresh list.
			if(is_mdh_setup && (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())))
			configGroupList.put(constructConfigGroup(
					bnd.getString("sdp.admin.leftpanel.servicedeskconfiguration"),
					configList, "servicedeskconfiguration"));
		}
		// / helpdesk Customizer
		configList = new JSONArray();
		// Single-helpdesk SDAdmin lists start with organization details (skipped when
		// AssetUtil.isRemote), mail server settings and, outside asset builds, SMS configuration.
		if (!is_mdh_setup && isSDAdmin) {
			if (!AssetUtil.isRemote) {
			configList.put(constructConfig(bnd
					.getString("sdp.admin.leftpanel.helpdesk.organization"),
					"/SetUpWizard.do?forwardTo=orgdetails",
					"organizationdetails"));
			}
			configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"), "/SetUpWizard.do?forwardTo=email", "mailserversettings"));
			if (!isAssetBuild) {
			 configList.put(constructConfig(bnd.getString("admin.sms_conf"), "/app#/admin/sms_configurations", "sms_configurations"));
			}
		} 
		// Everything from here to the end of this section runs only without MDH; the
		// multi-helpdesk counterparts were added in the previous section.
		if(!is_mdh_setup) {
			if (isSDAdmin && !AssetUtil.isRemote){
		configList.put(constructConfig(
				bnd.getString("sdp.gettingstarted.subhead2.organization.regions"),
				"/SetUpWizard.do?forwardTo=location", "regions"));
		
		
		} if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())) {
			if (!AssetUtil.isRemote)
			configList.put(constructConfig(bnd
					.getString("sdp.gettingstarted.subhead2.organization.sites"),
					"/SetUpWizard.do?forwardTo=site", "sites"));
		} if (!isAssetBuild) {
			if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(1)))
		configList.put(constructConfig(bnd
				.getString("sdp.admin.leftpanel.helpdesk.operatinghours"),
				"/SetUpWizard.do?forwardTo=ophours", "operationalhours"));
		if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2)))
		configList.put(constructConfig(bnd
				.getString("sdp.admin.leftpanel.helpdesk.holidays"),
				"/SetUpWizard.do?forwardTo=holidays", "holidays"));
		} if ((isSDAdmin) || (isSDSiteAdmin && (permittedConfigs.contains(3) || ServiceDeskUtil.getInstance().isAssetBuild()))) {
			if (!AssetUtil.isRemote)
			configList
					.put(constructConfig(bnd
							.getString("sdp.gettingstarted.subhead2.organization.departments"),
							"/SetUpWizard.do?forwardTo=department",
							"departments"));
		}
		
		// Organizational roles need SDAdmin and a non-asset build, unlike the multi-helpdesk
		// branch, where they need SDAdmin without MDH.
		if(isSDAdmin && !isAssetBuild) {
			configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.orgroles"), "/SetUpWizard.do?forwardTo=orgroles", "organizationalroles"));
			}
		// Same site-admin SLA rule as in the multi-helpdesk branch, without the MDH condition.
		if ( !isHelpdeskConfig && ( isSDSiteAdmin && permittedConfigs.contains(6) && isSLAConfig) ) {
		    configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),
						"/SetUpWizard.do?forwardTo=sla",
						"servicelevelagreements"));
				}
		// Pure site admins, holding neither SDAdmin nor HelpdeskConfig, get the list under
		// organizational details in asset builds and under the helpdesk customizer id otherwise.
		// This branch and the helpdesk section further down never both add a helpdeskcustomizer
		// group, because that section needs SDAdmin or HelpdeskConfig.
		if (!isSDAdmin && !isHelpdeskConfig) {
			if(isAssetBuild && isSDSiteAdmin)
				configGroupList.put(constructConfigGroup(
						bnd.getString("sdp.admin.leftnav.OrganizationalDetails"),
						configList, "organizationaldetails"));
			else
		configGroupList.put(constructConfigGroup(
				bnd.getString("sdp.admin.leftpanel.helpdeskcustomizer"),
				configList, "helpdeskcustomizer"));
		}
		else
			{
			// Asset builds get notification rules here; the helpdesk section, which lists them in
			// other builds, is skipped for asset builds.
			if (isAssetBuild) {
				configList.put(constructConfig(
						bnd.getString("sdp.contract.printView.notifyRules"),
						"/SetUpWizard.do?forwardTo=notification",
						"notificationrules"));
			}
			// Windows domain scan is added again when Assets is off; this branch does not test
			// SDAdmin, so a HelpdeskConfig holder reaching it also gets the entry.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
					configList
					.put(constructConfig(bnd
							.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),
							"/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
				}
			// A HelpdeskConfig holder who is neither SDAdmin nor a site admin with sites reaches
			// this else branch but gets no organizational details group.
			if(!is_mdh_setup && (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()))) {
				configGroupList.put(constructConfigGroup(
						bnd.getString("sdp.admin.leftnav.OrganizationalDetails"),
						configList, "organizationaldetails"));
			}
		} }
		// Users
		if (!isAssetBuild) {
			configList = new JSONArray();
		}
		// Roles and user additional fields need SDAdmin and a non-remote AssetUtil.
		if (isSDAdmin && !AssetUtil.isRemote) {
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.users.role"),
					"/SetUpWizard.do?forwardTo=role", "roles"));			
			configList
					.put(constructConfig(bnd.getString("sdp.admin.additionalfields.user.leftnavtext"),
									"/SetUpWizard.do?forwardTo=requesterUDF",
									"useradditionalfields"));
		}
		// Requesters and technicians use the same gate as the page entry check, minus
		// HelpdeskConfig.
		if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty())) {
			configList
					.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users"),
							"/SetUpWizard.do?forwardTo=requester", "requesters"));

			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.users.technician"),
					"/SetUpWizard.do?forwardTo=technician", "technicians"));
		} if ((isSDAdmin) || (isSDSiteAdmin && permittedConfigs.contains(4))) {
			if (!isAssetBuild) {
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.helpdesk.queues"),
					"/SetUpWizard.do?forwardTo=queues", "supportgroups"));		
			configList.put(constructConfig(
					bnd.getString("grouprole.pl"),
					"/app#/admin/modules/group-roles", "group-roles"));		
			}
		}
		if (isSDAdmin) {
			if (!isAssetBuild) {
				configList.put(constructConfig(
						bnd.getString("sdp.admin.group.user"),
						"/SetUpWizard.do?forwardTo=userGroupsDef", "usergroups"));
			}
			// Active Directory, LDAP and SAML entries appear only when ServiceDeskUtil.isIT360 is
			// false and MDH is off.
			if (!ServiceDeskUtil.isIT360 && !is_mdh_setup) {
					configList.put(constructConfig(
							bnd.getString("sdp.admin.leftpanel.users.activedirectory"),
							"/SetUpWizard.do?forwardTo=activeDirectory",
							"activedirectory"));

					configList
							.put(constructConfig(
									bnd.getString("sdp.admin.leftpanel.users.LDAP"),
									"/SetUpWizard.do?forwardTo=LDAP", "ldap"));

					configList.put(constructConfig(
							bnd.getString("saml.title"), "/SetUpWizard.do?forwardTo=Saml",
							"saml"));
			}
			if(!is_mdh_setup && !isAssetBuild)
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"), "/SetUpWizard.do?forwardTo=leaveType", "leavetypes"));
		}
		// Technician auto-assign depends only on its own role, not on SDAdmin, so any caller past
		// the entry gate who holds that role sees it.
		if (!isAssetBuild) {
				if(isTechnicianAutoAssignConfig)
					configList
						.put(constructConfig(bnd.getString("sdp.admin.techautoassign"), "/app#/admin/technicianautoassign", "technicianautoassign"));
				// The users group is attached in every non-asset build, even when nothing above
				// qualified. For example, a HelpdeskConfig-only caller without the auto-assign
				// role gets an empty list here.
				configGroupList.put(constructConfigGroup(
							bnd.getString("sdp.admin.leftpanel.users"),
							configList, "userssettings"));
		}
		// Helpdesk
		configList = new JSONArray();
		
		// Helpdesk and incident management need a non-asset build and SDAdmin or HelpdeskConfig.
		// Inside, each entry is gated by its own fine-grained role, so a caller without those
		// roles sees only the entries that have no role check.
		if (!isAssetBuild && (isSDAdmin || isHelpdeskConfig)) {
			
			if(isCSIConfig)
				configList.put(constructConfig(bnd.getString("sdp.reportcols.mod1.categoryname"), "/app#/admin/modules/category", "category"));
			if(isStatusConfig)
				configList.put(constructConfig(bnd.getString("sdp.itil.common.service.item.status"), "/app#/admin/modules/status", "status"));
			if(isLevelConfig)
				configList.put(constructConfig(bnd.getString("sdp.reportcols.mod1.levelname"), "/app#/admin/modules/level", "level"));
			if(isModeConfig)
				configList.put(constructConfig(bnd.getString("sdp.requests.common.mode"), "/app#/admin/modules/mode", "mode"));
			if(isImpactConfig)
				configList.put(constructConfig(bnd.getString("sdp.problem.impact"), "/app#/admin/modules/impact", "impact"));
			if(isUrgencyConfig)
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.urgency"), "/app#/admin/modules/urgency", "urgency"));
			if(isPriorityConfig)
				configList.put(constructConfig(bnd.getString("sdp.itil.common.priority"), "/app#/admin/modules/priority", "priority"));
			if(isPriorityMatrixConfig)
				configList.put(constructConfig(bnd.getString("sdp.admin.prioritymatrix.prioritymatrix"), "/app#/admin/modules/prioritymatrix", "prioritymatrix"));
			 if(isCommonRequestConfig)
				configList.put(constructConfig(bnd.getString("sdp.requests.common.requesttype"), "/app#/admin/modules/requesttype", "requesttype"));
			 // WorkLogConfig gates both work log types here and work log additional fields after
			 // the task entries, so the two sit at different positions in the list.
			 if(isWorkLogConfig)
				
			 configList.put(constructConfig(bnd.getString("sdp.requests.common.worklogtype"), "/SetUpWizard.do?forwardTo=worklogType", "worklogType"));
			
			 // Task

			if(isTaskConfig) {
				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.task.tasktypes"),
						"/SetUpWizard.do?forwardTo=tasktypes",
						"tasktypes"));
				
configList.put(constructConfig(bnd.getString("sdp.admin.tasktemplate"),
         "/app#/admin/task-templates", "task-templates"));

				configList.put(constructConfig(
						bnd.getString("sdp.admin.taskclosingrules"),
						"/SetUpWizard.do?forwardTo=TaskClosingRules",
						"taskclosingrules"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.task.customtrigger"),
						 "/SetUpWizard.do?forwardTo=taskautoaction",
						"taskcustomtriggers"));
				configList.put(constructConfig(bnd.getString("dre.task.title"), "/app#/admin/custom-functions/tcf/custom-actions", "tcf"));
				
			}
			if(isWorkLogConfig)
				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftnav.WorkLogAdditionalFields"),
						"/SetUpWizard.do?forwardTo=workLogUDF", "workLogUDF"));
			//Custom Notification Rules
			configList.put(constructConfig(
					bnd.getString("sdp.contract.printView.notifyRules"),
					 "/SetUpWizard.do?forwardTo=notDefconfig",
					"notificationrules"));
			// Checklists and announcement types, like the notification rules just above, carry no
			// role check of their own.
			configList.put(constructConfig(
					bnd.getString("sdp.header.checklist"),
					 "/app#/admin/checklists", "checklists"));
			
			configList.put(constructConfig(bnd.getString("announcement.type"), "/app#/admin/modules/announcement-types", "announcement-types"));
			// The helpdesk customizer group is always attached in this branch, so it holds at
			// least the three role-free entries.
			configGroupList.put(constructConfigGroup(
						bnd.getString("sdp.admin.leftpanel.helpdeskcustomizer"),
						configList, "helpdeskcustomizer"));

			// Fresh list for incident management, started after the customizer group has taken the
			// previous array.
			configList = new JSONArray();
	
			
			
			// Incident templates, their field and form rules and request additional fields all
			// need IncidentRequestConfig.
			if(isIncidentRequestConfig) {
				configList.put(constructConfig(bnd.getString("common.incident.template"), "/app#/admin/incident-templates", "incident-templates"));
				// added for field & form rules
				configList.put(constructConfig(bnd.getString("sdp.overview.requestMgmt.fieldAndFormRules.title"), "/app#/admin/fafr-incident-templates", "fafr-incident-templates"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.helpdesk.requestcustomfields"),
						"/SetUpWizard.do?forwardTo=reqUDF",
						"incidentadditionalfields"));
				
			}
			 // CommonRequestConfig gates closure codes, closing rules, resolution and reply
			 // templates, the custom menu and custom triggers. Each is checked in its own block,
			 // so the entries keep their listed positions around the service categories entry.
			 if(isCommonRequestConfig) {
				configList.put(constructConfig(
						bnd.getString("sdp.request.closurecode"),
						"/app#/admin/modules/requestclosurecode",
						"requestclosurecode"));

				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.helpdesk.closerequestrule"),
						"/SetUpWizard.do?forwardTo=closerequestfilter",
						"requestclosingrules"));
			
			}
			 if(isCommonRequestConfig) {
				configList.put(constructConfig(
						bnd.getString("sdp.admin.resolutiontemplate"),
						"/SetUpWizard.do?forwardTo=ResolutionTemplate",
						"resolutiontemplate"));
                configList.put(constructConfig(
				bnd.getString("sdp.admin.replytemplate"),
				"/SetUpWizard.do?forwardTo=ReplyTemplate", "replytemplate"));
			 }
				
			// Service categories appear here only when the ServiceCatalog module is off; with it
			// on, the service catalog group lists them instead. Both places require
			// ServiceRequestConfig.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && isServiceRequestConfig)
			
			configList.put(constructConfig(
					bnd.getString("sdp.itil.common.service.categories.it"),
					"/SetUpWizard.do?forwardTo=service",
					"servicecategories"));
	
			if (isCommonRequestConfig)
			   configList.put(constructConfig(
					bnd.getString("sdp.request.externalaction"),
					"/SetUpWizard.do?forwardTo=externalMenuAction",
					"requestcustommenu"));
			
			if(isCommonRequestConfig)
			    configList.put(constructConfig(
					bnd.getString("sdp.request.externalaction.autoaction"),
					"/app#/admin/modules/customtriggers", "customtriggers"));
			
			// Request custom functions follow HelpdeskConfig alone, and chat settings below follow
			// SDAdmin alone.
			if(isHelpdeskConfig) {
				configList.put(constructConfig(bnd.getString("dre.request.title"), "/app#/admin/custom-functions/rcf/custom-actions", "rcf"));
			}
			
			if(isSDAdmin) {
				configList.put(constructConfig(bnd.getString("chat.settings"), "/app#/admin/chats/settings", "chats"));
			}
			
			if(isRLCConfig) {
				configList.put(constructConfig(
					bnd.getString("admin.rlc"), "/app#/admin/rlc", "rlc"));
			}

			if (isPreventiveMaintenanceConfig) {
				configList.put(constructConfig(
						bnd.getString("sdp.admin.srequest.title"),
						 "/SetUpWizard.do?forwardTo=scheduleReq",
						"preventivemaintenancetasks"));
			}
			// Business rules: SDAdmin also needs permission 5 in the permitted set, while
			// HelpdeskConfig needs no permission; the IncidentBusinessRuleConfig role is required
			// either way.
			if (((isSDAdmin && permittedConfigs.contains(5)) || isHelpdeskConfig) && isIncidentBusinessRuleConfig) {
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.rule.addrule.rules"),
								"/app#/admin/modules/businessrules",
								"businessrules"));
			}
			
			// SLAs follow the same pattern with permission 6 and the SLA config role.
			if (((isSDAdmin && permittedConfigs.contains(6)) || isHelpdeskConfig) && isSLAConfig) {	
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),
								"/SetUpWizard.do?forwardTo=sla",
								"servicelevelagreements"));
			}
			
			
			// Incident management is attached even when no entry qualified, so it can be an empty
			// group.
			configGroupList.put(constructConfigGroup(
					bnd.getString("sdp.admin.leftpanel.incidentmanagement"),
					configList, "incidentmanagement"));
		}

		// Problem and Change
		configList = new JSONArray();
		if (!isAssetBuild) {
			// The bridge implementation is loaded by name at run time. If the class can't be found
			// or instantiated, the exception propagates and the whole response fails. The instance
			// is read later for the project custom-trigger check.
			Class sdpBridgeClass = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)sdpBridgeClass.newInstance();
			
	
		// Problem and change entries need SDAdmin plus at least one of the two modules; the list
		// is reset only inside this block.
		if (isSDAdmin && (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))) {
			configList = new JSONArray();
			
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
				configList.put(constructConfig(
						bnd.getString("sdp.admin.problemcustomfields.title"),
						"/SetUpWizard.do?forwardTo=problemudf", "problemadditionalfields"));

				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.helpdesk.probclosefield"),
						"/SetUpWizard.do?forwardTo=problemmanclose",
						"problemclosurerules"));
			}
			if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.helpdesk.changetype"),
					"/SetUpWizard.do?forwardTo=changetype", "changetypes"));
			configList.put(constructConfig(

					bnd.getString("sdp.admin.change.risk"),
					 "/SetUpWizard.do?forwardTo=risk",

					"risk"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.reasonforchange"),
					 "/SetUpWizard.do?forwardTo=reasonforchange",
					"reasonforchange"));
			configList
					.put(constructConfig(
							bnd.getString("sdp.admin.leftpanel.helpdesk.cab"),
							 "/SetUpWizard.do?forwardTo=cab",
							"changeadvisoryboardcab"));

			configList.put(constructConfig(
					bnd.getString("sdp.admin.change.changeroles"),
					 "/SetUpWizard.do?forwardTo=changeroles",
					"changeroles"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.change.changestage"),
					 "/SetUpWizard.do?forwardTo=changestage",
					"changestage"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.change.stageandstatus"),
					 "/SetUpWizard.do?forwardTo=stageandstatus",
					"stageandstatus"));
			configList
					.put(constructConfig(bnd.getString("sdp.admin.changeworkflow"), "/app#/admin/modules/cwf", "cwf"));
			configList
					.put(constructConfig(
							bnd.getString("sdp.admin.changecustomfields.title"),
							"/SetUpWizard.do?forwardTo=changeudf",
							"changeadditionalfields"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.changetemplate"),
					 "/SetUpWizard.do?forwardTo=changetemplate",
					"changetemplate"));
			configList
					.put(constructConfig(
							bnd.getString("sdp.admin.change.changeclosurecode"),
							"/SetUpWizard.do?forwardTo=changeclosurecode",
							"changeclosurecode"));
			configList
					.put(constructConfig(
							bnd.getString("sdp.admin.leftpanel.helpdesk.changeclosefield"),
							 "/SetUpWizard.do?forwardTo=changemanclose",
							"changeclosurerules"));
			configList.put(constructConfig(
					bnd.getString("sdp.change.sla.admin.lbl"),
					 "/SetUpWizard.do?forwardTo=changeslalistview",
					"changesla"));
			configList
					.put(constructConfig(
							bnd.getString("sdp.admin.change.customtrigger"),
							 "/SetUpWizard.do?forwardTo=changeautoaction",
							"changecustomtriggers"));
			configList.put(constructConfig(bnd.getString("dre.change.title"), "/app#/admin/custom-functions/ccf/custom-actions", "ccf"));
			
			}
			// Group title and id follow the enabled modules: both give problemchangemanagement,
			// only problem gives problemmanagement, and only change gives changemanagement. The
			// SDAdmin test is not repeated here. A HelpdeskConfig holder with either module
			// enabled therefore gets the group built from the list reset before this section.
			if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				configGroupList
						.put(constructConfigGroup(
								bnd.getString("sdp.admin.leftpanel.helpdesk.problem&change"),
								configList, "problemchangemanagement"));
			}
			else if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
				configGroupList
						.put(constructConfigGroup(
								bnd.getString("sdp.admin.leftpanel.helpdesk.problem"),
								configList, "problemmanagement"));
			}
			else if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				configGroupList
					.put(constructConfigGroup(
							bnd.getString("sdp.admin.leftpanel.helpdesk.change"),
							configList, "changemanagement"));
			}
			
		}
		
		// Release settings reuse the ChangeModule flag; there is no separate release module test.
		if (isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			configList = new JSONArray();
			configList.put(constructConfig(bnd.getString("admin.releaseconf.stageandstatus"), "/app#/admin/modules/release-stages", "release-stages"));
			configList.put(constructConfig(bnd.getString("admin.releaseconf.udf"), "/app#/admin/additional-fields/release", "release"));
			configList.put(constructConfig(bnd.getString("admin.releaseconf.roles"), "/app#/admin/modules/release-roles", "release-roles"));
			configList.put(constructConfig(bnd.getString("admin.releaseconf.downtime_type"), "/app#/admin/modules/release-downtimetypes", "release-downtimetypes"));
			configList.put(constructConfig(bnd.getString("admin.releaseconf.template"), "/app#/admin/release-templates", "release-templates"));
			configList.put(constructConfig(bnd.getString("admin.releaseconf.workflow"), "/app#/admin/modules/rwf", "rwf"));
			configList.put(constructConfig(bnd.getString("admin.releaseconf.closurecode"), "/app#/admin/modules/release-closurecodes", "release-closurecodes"));
			// Closure rule entry for releases, the last of the eight release entries.
			configList.put(constructConfig(bnd.getString("admin.releaseconf.closurerule"), "app#/admin/modules/release-closurerule", "release-closurerule"));
			
			configGroupList.put(constructConfigGroup(bnd.getString("admin.release_conf"), configList, "releasemanagement"));
		}
			
		// ServiceCatalog
		if(isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
		configList = new JSONArray();
		configList.put(constructConfig(
				bnd.getString("sdp.itil.common.service.categories.it"),
				"/SetUpWizard.do?forwardTo=servicecategorylist",
				"servicecategorylist"));

		configList.put(constructConfig(
				bnd.getString("sdp.itil.common.service.catalog"),
				"/app#/admin/modules/servicecatalog", "servicecatalog"));
		
		configList.put(constructConfig(bnd.getString("sdp.overview.serviceCatalog.fieldAndFormRules.title"), "/app#/admin/fafr-service-templates", "fafr-service-templates"));
		
		configList
				.put(constructConfig(
						bnd.getString("sdp.admin.servicemanagement.customfields.title"),
						 "/SetUpWizard.do?forwardTo=servicecatalogudf",
						"servicecatalogudf"));
		configList.put(constructConfig(
				bnd.getString("sdp.admin.service.resourcequestions"),
				 "/app#/admin/modules/resource-questions",
				"resource-questions"));
		configList.put(constructConfig(
				bnd.getString("resource.sections"),
				 "/app#/admin/modules/resource-sections",
				"resource-sections"));
		
		configList.put(constructConfig(
				bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),
				 "/app#/admin/service-SLA/", "service-SLA"));
		// The name joins two bundle strings with " - ", so its wording changes with both keys.
		configList.put(constructConfig(
				bnd.getString("sdp.itil.common.service.catalog") + " - " + bnd.getString("sdp.admin.leftpanel.helpdesk.rule"),
				"/app#/admin/modules/servicecatalogbrules",
				"servicecatalogbrules"));
		
		
		configGroupList.put(constructConfigGroup(
				bnd.getString("sdp.itil.common.service.catalog"),
				configList, "servicecatalog"));
		}
		// projects
		if (isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			configList = new JSONArray();
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.project.projecttypes"),
					"/SetUpWizard.do?forwardTo=projecttypes", "projecttypes"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.project.projectroles"),
					"/SetUpWizard.do?forwardTo=projectroles", "projectroles"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.project.projectstatus"),
					"/SetUpWizard.do?forwardTo=projectstatus", "projectstatus"));
			configList.put(constructConfig(
					bnd.getString("sdp.admin.project.customfields.title"),
					"/SetUpWizard.do?forwardTo=projectudf", "projectudf"));

			configList.put(constructConfig(bnd.getString("project.templates"), "/app#/admin/project-templates", "project-templates"));

			// Project custom triggers and custom functions also need the bridge to allow the
			// Projects tab for this user.
			if (sdpBridge.isUserAllowedToViewProjectsTab()) {
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.project.projectcustomtrigger"),
								"/SetUpWizard.do?forwardTo=projectautoaction",
								"projectcustomtriggers"));
				configList.put(constructConfig(bnd.getString("dre.project.title"), "/app#/admin/custom-functions/pcf/custom-actions", "pcf"));
			}
			configGroupList.put(constructConfigGroup(
					bnd.getString("sdp.project.license.text"), configList,
					"projectmanagement"));
		}
		}

		// Assets
		if(isSDAdmin) {
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				// The discovery group needs an IT helpdesk as well as the Assets module.
				if(isITHelpDesk) {
				configList = new JSONArray();
				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting"),
						"/SetUpWizard.do?forwardTo=agentsettings",
						"windowsagentconfiguration"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.credentialslibrary.title"),
						"/SetUpWizard.do?forwardTo=credentials",
						"credentialslibrary"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),
						"/SetUpWizard.do?forwardTo=domain", "windowsdomainscan"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"),
						"/SetUpWizard.do?forwardTo=network", "networkscan"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.discovery.schedulescan"),
						 "/SetUpWizard.do?forwardTo=netDefconfig", "auditsettings"));
				configList.put(constructConfig(
								bnd.getString("sdp.common.admin.DistributedAssetScan"),
								"/SetUpWizard.do?forwardTo=ExportImport",
								"distributedassetscan"));
				configList.put(constructConfig(
						bnd.getString("ae.admin.discovery.rcsetting"),
						 "/SetUpWizard.do?forwardTo=rcSettings",
						"remotecontroltools"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.discovery.scansettings"),
						 "/SetUpWizard.do?forwardTo=aesettings",
						"scansettings"));
				configList.put(constructConfig(
						bnd.getString("sdp.discovery.sccm.sccmadminoption"),
						 "/SetUpWizard.do?forwardTo=sccmsettings",
						"sccmsettings"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.snmp.snmpconfiguration"),
						 "/SetUpWizard.do?forwardTo=snmpConfigurations",
						"snmpConfigurations"));
				// Desktop Central is listed under discovery only in asset builds; non-asset
				// SDAdmins find it under integrations.
				if (isAssetBuild) {
					configList.put(constructConfig(
							bnd.getString("meintegration.desktopcentral.title"),
							 "/SetUpWizard.do?forwardTo=dcinteg",
							"dcinteg"));
				}
				configGroupList.put(constructConfigGroup(
						bnd.getString("sdp.admin.leftnav.discoveryHead"),
						configList, "discoverysettings"));
				}
				
				// Asset Management
				configList = new JSONArray();
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.product.listview.type"),
								"/app#/admin/modules/producttype", "producttype"));
				if (!AssetUtil.isRemote) {
				configList
						.put(constructConfig(bnd.getString("sdp.header.newproduct"),
								"/app#/admin/modules/product", "product"));
				

				configList
						.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor"),
								"/app#/admin/modules/vendor", "vendor"));
				
				if(isITHelpDesk)
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.workstationcustomfields.title"),
								 "/SetUpWizard.do?forwardTo=wsUDF",
								"workstationadditionalfields"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.assetmgmt.assetcustomfields"),
								 "/SetUpWizard.do?forwardTo=assetUDF",
								"assetadditionalfields"));
				// CSV import of assets is offered only in asset builds.
				if ((isAssetBuild)) {
					configList
							.put(constructConfig(
									bnd.getString("sdp.common.admin.assetmgt.ImportassetFromCSV"),
									"ImportCIs.do?operation=showImportCIForm&from=assetImport",
									"assetImport"));
				}
								configList
						.put(constructConfig(
								bnd.getString("sdp.admin.assetmgt.resourcestate"),
								 "/app#/admin/modules/assetstate", "assetstate"));
				}
				if ((isAssetBuild) && !AssetUtil.isRemote) {
					configList.put(constructConfig(
							bnd.getString("ae.cmdb.admin.itservices"),
							 "/SetUpWizard.do?forwardTo=service",
							"service"));
				}
				// Asset builds attach asset management now and start a fresh list so that CMDB
				// gets its own group. Other builds keep appending and attach the combined list at
				// the non-asset check below.
				if (isAssetBuild) {
					configGroupList
							.put(constructConfigGroup(
									bnd.getString("sdp.admin.leftpanel.assetmgmt"),
									configList, "assetmanagement"));
					configList = new JSONArray();
				}
				// Outside asset builds, CI types and relationship types go into the asset
				// management list. For example, a non-asset build with CMDB enabled shows them
				// inside asset management. Only asset builds add impact and CSV import and get a
				// separate cmdb group.
				if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
					configList.put(constructConfig(
							bnd.getString("ae.cmdb.citypes"),
							 "/SetUpWizard.do?forwardTo=ciType",
							"configurationitemtypes"));
					configList.put(constructConfig(
							bnd.getString("ae.cmdb.relationshiptypes"),
							 "/SetUpWizard.do?forwardTo=relationshipType",
							"relationshiptypes"));
					if((isAssetBuild)) {
						configList.put(constructConfig(bnd.getString("sdp.problem.impact"), "/SetUpWizard.do?forwardTo=impact", "impact"));
					
						configList.put(constructConfig(
								bnd.getString("sdp.common.admin.assetmgt.ImportCIsFromCSV"),
								"/ImportCIs.do?operation=showImportCIForm",
								"ImportCIsFromCSV"));
						configGroupList.put(constructConfigGroup(
								bnd.getString("ae.cmdb"), configList, "cmdb"));
					}
				}
				if (!isAssetBuild) {
					configGroupList.put(constructConfigGroup(
							bnd.getString("sdp.admin.leftpanel.assetmgmt"),
							configList, "assetmanagement"));
				}
				// Software, purchase and contract settings are all skipped when AssetUtil.isRemote
				// is set.
				if (!AssetUtil.isRemote) {
				
				// / Software Management
				if(isITHelpDesk) {
					// The software group needs an IT helpdesk; on other helpdesks the purchase
					// section below starts its own list anyway.
					configList = new JSONArray();
				configList.put(constructConfig(
						bnd.getString("sdp.inventory.newSW.swType"),
						 "/SetUpWizard.do?forwardTo=softwareTypeView",
						"softwaretype"));
				configList.put(constructConfig(
						bnd.getString("sdp.inventory.detailWS.SWcategory"),
						 "/SetUpWizard.do?forwardTo=softwareCategoryView",
						"softwarecategory"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.adminhome.licenseudf"),
								 "/SetUpWizard.do?forwardTo=licenseudf",
								"licenseadditionalfields"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.software.license.types"),
								 "/SetUpWizard.do?forwardTo=licenseTypes",
								"softwarelicensetypes"));
				
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.software.agreement.additionalfields"),
								 "/SetUpWizard.do?forwardTo=agreementudf",
								"agreementadditionalfields"));
				configList.put(constructConfig(
								bnd.getString("sdp.admin.software.license.import"),
								 "/SetUpWizard.do?forwardTo=importswlicenses",
								"importlicensesfromcsv"));

				configGroupList.put(constructConfigGroup(
						bnd.getString("sdp.inventory.wsDetailView.tabHeader.software"),
						configList, "softwaremanagement"));
				}
				// Puchase And Contract
				configList = new JSONArray();
				configList
						.put(constructConfig(
								bnd.getString("sdp.common.admin.general.PurchaseAdditionalFields"),
								 "/SetUpWizard.do?forwardTo=purchaseudf",
								"purchaseadditionalfields"));
				// The two purchase request entries are added only when purchase requests are
				// enabled.
				if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {

					configList
							.put(constructConfig(
									bnd.getString("sdp.purchase.request.admin.settings"),
									 "/SetUpWizard.do?forwardTo=prsettings",
									"purchaserequestadditionalfields"));
					configList
							.put(constructConfig(
									bnd.getString("sdp.purchase.request.additionalfields"),
									 "/SetUpWizard.do?forwardTo=purchaserequestudf",
									"purchaserequestdefaultvalues"));
				}
				configList.put(constructConfig(
						bnd.getString("sdp.admin.purchasedefault.header"),
						 "/app#/admin/modules/purchasedefaultvalues",
						"purchasedefaultvalues"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.addnew.costcenterlabel"),
						 "/app#/admin/modules/costcenter", "costcenter"));
				configList.put(constructConfig(
						bnd.getString("sdp.admin.addnew.glcodelabel"),
						 "/app#/admin/modules/glcode", "glcode"));
				// Currency is omitted in multi-helpdesk mode.
				if (!is_mdh_setup) {
				configList.put(constructConfig(
						bnd.getString("ae.currency"),
						 "/app#/admin/modules/currency", "currency"));
				}
				configList.put(constructConfig(
						bnd.getString("ae.admin.vendorServices"),
						 "/app#/admin/modules/vendorServices", "vendorServices"));
				// Asset builds split purchase and contracts into two groups. The purchase group
				// reuses the id servicecatalog, which does not clash because the service catalog
				// group is built only outside asset builds. Other builds append the contract
				// entries to the purchase list and attach one combined group.
				if (isAssetBuild) {
					configGroupList.put(constructConfigGroup(
							bnd.getString("sdp.header.purchase"), configList,
							"servicecatalog"));

					configList = new JSONArray();
				}
				configList.put(constructConfig(
						bnd.getString("ae.admin.contract.contractType"),
						 "/app#/admin/modules/contracttype", "contracttype"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftnav.ContractAdditionalFields"),
								 "/SetUpWizard.do?forwardTo=contractsUDF",
								"contractadditionalfields"));
				if (!isAssetBuild) {
					configGroupList
							.put(constructConfigGroup(
									bnd.getString("sdp.common.admin.general.purchase&contract"),
									configList, "purchasecontractmanagement"));
				} else {
					configGroupList.put(constructConfigGroup(
							bnd.getString("sdp.header.contracts"), configList,
							"purchasecontractmanagement"));
				}
				}
			}
			// //Survey related settings
			if (!isAssetBuild) {
				configList = new JSONArray();
				
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.survey.configuration"),
								 "/SetUpWizard.do?forwardTo=surveyconfig",
								"surveysettings"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.survey.excluderules"),
								 "/SetUpWizard.do?forwardTo=surveyglobalrules",
								"surveyglobalrules"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.survey.emailsettings"),
								 "/SetUpWizard.do?forwardTo=emailsettings",
								"emailsettings"));
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.survey.reports"),
								 "/SetUpWizard.do?forwardTo=surveyreports",
								"surveyreports"));
				configGroupList.put(constructConfigGroup(
						bnd.getString("sdp.admin.leftpanel.survey"),
						configList, "usersurveyrelated"));
			}
		}
		// The list is reset only for SDAdmin or HelpdeskConfig. A caller who is only a site admin
		// keeps appending to whatever array the last section left, which can receive the data
		// archiving entry below, and no general settings group is attached for them.
		if (isSDAdmin || isHelpdeskConfig)
			configList = new JSONArray();
		if (isSDAdmin==true) {
		// //General Settings
		if (!isAssetBuild) {
			configList.put(constructConfig(
					bnd.getString("sdp.admin.leftpanel.general.settings"),
					 "/SetUpWizard.do?forwardTo=settings",
					"selfserviceportalsettings"));
		}
				configList.put(constructConfig(
						bnd.getString("sdp.admin.security.settings.key"),
						 "/SetUpWizard.do?forwardTo=securitysettings",
						"securitysettings"));
				
				// SSL import appears only without MDH and when the enabled value under importssl
				// is the string true; "true".equals makes a missing value count as not enabled.
				if(!is_mdh_setup && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl"))){
					configList.put(constructConfig(
							bnd.getString("sslimport.importsslcer"),
							 "/SetUpWizard.do?forwardTo=importssl",
							"importssl"));
				}
				configList.put(constructConfig(bnd.getString("sdp.admin.css.title"), "/app#/admin/themes", "themes"));

				if (!is_mdh_setup) {
					// Attachment Settings
					configList
							.put(constructConfig(
									bnd.getString("admin.ssp.attachmentsettings"),
									"/app#/admin/attachment-settings", "attachment-settings"));
					configList.put(constructConfig(bnd.getString("ads.login.twofactor.two_factor_authentication_heading"), "/app#/admin/two-factor-auth", "two-factor-auth"));

					// Backup Schedule
					if (!AssetUtil.isRemote) {
						configList.put(constructConfig(
								bnd.getString("sdp.admin.leftpanel.general.backupschedule"),
								"/SetUpWizard.do?forwardTo=backupschedule",
								"backupscheduling"));
					}
				}
		}
		
			// Data archiving depends only on its own role and the build type, not on SDAdmin.
			if (!isAssetBuild) {
				// Data Archiving
				if(isDataArchiveConfig)
				configList
						.put(constructConfig(
								bnd.getString("sdp.archive.adminSetup.dataArchivingTitle"),
								 "/SetUpWizard.do?forwardTo=archive",
								"dataarchiving"));
			}
		
		if (isSDAdmin==true) {
			if (!isAssetBuild) {
				// Custom Schedules
				configList.put(constructConfig(
						bnd.getString("admin.custom.schedules"),
						"/app#/admin/custom-schedules", "custom-schedules"));
				
				configList.put(constructConfig(
						bnd.getString("admin.custom.schedules.function"),
						 "/app#/admin/custom-functions/csf/custom-actions",
						"csf"));
				
				configList.put(constructConfig(
						bnd.getString("admin.callback.custom.function"),
						 "/app#/admin/custom-functions/cbf/custom-actions",
						"cbf"));
				// The migration entry uses the same string test on isEnabled under the
				// OPtoODMigration config.
				String isEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration");
				if("true".equals(isEnabled)) {
				configList
						.put(constructConfig(
								bnd.getString("admin.optood"),
								 "/SetUpWizard.do?forwardTo=optood",
								"optood"));				
				}
			}
			// The API entry links to the app page with id api in non-asset builds and to the
			// wizard page with id apisettings in asset builds; both are omitted when
			// AssetUtil.isRemote.
			if (!AssetUtil.isRemote) {
				if (!isAssetBuild) {
				// API
					configList
							.put(constructConfig(
									bnd.getString("sdp.admin.api.key.head"),
									 "/app#/admin/api", "api"));
				} else {
					// API settings for the asset build

					configList.put(constructConfig(
							bnd.getString("sdp.admin.api.key.head"),
							"/SetUpWizard.do?forwardTo=apisettings",
							"apisettings"));
				}
			}
		}
		// Proxy settings need SDAdmin on a non-asset build without MDH.
		if (!is_mdh_setup && isSDAdmin && !isAssetBuild) {
			configList
					.put(constructConfig(
							bnd.getString("sdp.dc.dcmenus.admin.proxy_settings"),
							"/SetUpWizard.do?forwardTo=ProxySettings",
							"proxysettings"));
		}
		// Privacy settings use different URLs and ids for the two build types; asset builds also
		// require a non-remote AssetUtil.
		if (isSDAdmin) {
			if (!isAssetBuild) {
			configList.put(constructConfig(bnd.getString("admin.privacysettings"),"/SetUpWizard.do?forwardTo=PrivacySettings", "PrivacySettings"));
			}
			if (isAssetBuild && !AssetUtil.isRemote) {
				configList.put(constructConfig(
						bnd.getString("admin.privacysettings"),
						 "/SetUpWizard.do?forwardTo=privacy-settings",
						"privacy-settings"));
			}
			// Performance settings need both MDH off and a non-remote AssetUtil.
			if (!is_mdh_setup && !AssetUtil.isRemote) {
				configList
						.put(constructConfig(
								bnd.getString("admin.performancesettings"),
								"/SetUpWizard.do?forwardTo=PerformanceSettings",
								"PerformanceSettings"));
			}

			if (!isAssetBuild) {
				// Self-monitoring is offered only when the server's os.name starts with Windows
				// and this is an IT helpdesk.
				if (System.getProperty("os.name").startsWith("Windows") && isITHelpDesk)
					configList
							.put(constructConfig(
									bnd.getString("sdp.admin.s247.title"),
									 "/SetUpWizard.do?forwardTo=s247settings",
									"selfmonitoringserviceforsdp"));
				
				// The bundle key gets a .mdh suffix when isMDHSetup is true, so
				// sdp.admin.translation.title becomes sdp.admin.translation.title.mdh. This tests
				// isMDHSetup directly, not is_mdh_setup, so a user with several portals but no MDH
				// setup gets the plain key.
				configList
						.put(constructConfig(
								bnd.getString("sdp.admin.translation.title"+(MDHSettings.getInstance().isMDHSetup()?".mdh":"")),
								 "/SetUpWizard.do?forwardTo=translations",
								"translations"));

				// Page Scripts
				configList.put(constructConfig(bnd.getString("admin.pagescripts"), "/app#/admin/pagescripts", "pagescripts"));
				
			}			
		}
 
		// General settings are attached for SDAdmin or HelpdeskConfig even when nothing qualified;
		// for a HelpdeskConfig holder without SDAdmin the group can hold only the data archiving
		// entry.
		if (isSDAdmin || isHelpdeskConfig)
			configGroupList
					.put(constructConfigGroup(
							bnd.getString("sdp.reports.customReport.generalSettings"),
							configList, "generalsettings"));
		
		// ZIA and integrations groups are built for non-asset SDAdmins only, each from its own
		// fresh list.
		if (!isAssetBuild && isSDAdmin) {
			
			// ZIA
			
			configList = new JSONArray();
			
			configList.put(constructConfig(bnd.getString("admin.ziaconfiguration"), "/SetUpWizard.do?forwardTo=ziaconfiguration", "ziaconfigurations"));

			configList.put(constructConfig(bnd.getString("zia.bot.label"), "/app#/admin/modules/zia-bot", "zia-bot"));

			configGroupList.put(constructConfigGroup(bnd.getString("admin.zia"), configList, "zia"));
			
			// Integrations
			
			configList = new JSONArray();
			Class bridgeClass = Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl");
			AeSdpBridgeInterface bridge = (AeSdpBridgeInterface)bridgeClass.newInstance();
			
			
			
			
			// Several integrations are offered without MDH or, in multi-helpdesk mode, only on IT
			// helpdesks; the same condition is repeated for each batch below.
			if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
			
			
			
			
			configList.put(constructConfig(bnd.getString("common.admp"),"/app#/admin/admanagerplus","admanagerplus"));
			
			configList.put(constructConfig(bnd.getString("meintegration.adselfservice.title"), "/app#/admin/adselfserviceplus","adselfserviceplus"));
			
			}
			
			// The reports integration needs a non-rebranded install, the SDAdmin role checked
			// again through ServiceDeskUtil, and a helpdesk from MDHThreadLocal that is neither
			// retired nor license-expired.
			if (!SDDataManager.getInstance().isRebranded() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
				configList.put(constructConfig(bnd.getString("sdp.admin.zreports.zrconfiguration"),"/SetUpWizard.do?forwardTo=zrconfig", "zohoreportsintegration"));
			    }
			
			if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
			
			
			
			configList.put(constructConfig(bnd.getString("meintegration.desktopcentral.title"),"/app#/admin/desktopcentral","desktopcentral"));
			
			 String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
             // The license type comparison ignores case, so enterprise or PROFESSIONAL also
             // qualify.
             if("Enterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)){
					configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"), "/app#/admin/mobiledevicemanagerplus", "mobiledevicemanagerplus"));
			 }
			
			
			
			configList.put(constructConfig(bnd.getString("meintegration.opmanager.title"), "/app#/admin/opmanager", "opmanager"));
			
			
			
			configList.put(constructConfig(bnd.getString("pmp.title"),"/app#/admin/passwordmanagerpro","passwordmanagerpro"));
			
			// This entry's name is a literal rather than a bundle key, so it is not localized.
			configList.put(constructConfig("Site24x7","/app#/admin/site24x7","site24x7"));
			
			}
			   // The custom-link label is read from display_name under CreatorLinks in global
			   // config, so changing it needs no bundle edit.
			   String Creator_Links_name = GlobalConfigUtil.getInstance().getGlobalConfigValue("display_name", "CreatorLinks");
				configList.put(constructConfig(Creator_Links_name, "/app#/admin/custom-link", "custom-link"));

			if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {	
			configList.put(constructConfig(bnd.getString("jira.title"), "/app#/admin/jira/","jira"));
			
			configList.put(constructConfig(bnd.getString("msteams.title"), "/app#/admin/microsoftteams", "microsoftteams"));
			
			configList.put(constructConfig(bnd.getString("kmp.title"), "/app#/admin/keymanagerplus", "keymanagerplus"));
			
			  configList.put(constructConfig(bnd.getString("outlookoffice.title"),"/app#/admin/outlookoffice","outlookoffice"));
				
			  configList.put(constructConfig(bnd.getString("mscalendar.title"),"/app#/admin/mscalendar","mscalendar"));
			  // Telephony is listed only when CTI is enabled, inside the same MDH condition as the
			  // other integrations in this batch.
			  if (ServiceDeskUtil.getInstance().isCTIEnabled()) {
				  configList.put(constructConfig(bnd.getString("com.me.admin.telephony.title"),"/app#/admin/telephony/","telephony"));
			  }
			}  
			// Webhooks and the integration key are added for every non-asset SDAdmin, whatever the
			// MDH mode.
			configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/webhooks","webhooks"));
			
			configList.put(
					constructConfig(bnd.getString("sdp.admin.integration.name.key"),
							"/SetUpWizard.do?forwardTo=integrationkey", "integrationkey"));
			configGroupList.put(constructConfigGroup(bnd.getString("admin.integrations"), configList, "integrations"));
		}
		// Reached only past the entry gate, so the response carries either admin_settings or
		// Error, never both.
		adminSettingsJson.put("admin_settings", configGroupList);
		}
		else
			{
			adminSettingsJson.put("Error",bnd.getString("sdp.common.noprivilege"));		
			}
		return adminSettingsJson;
	}

}
