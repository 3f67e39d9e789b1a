/*
 * Gates and routes navigation in the admin setup wizard as a Struts action. It reads the forwardTo
 * request parameter and answers with the AuthError forward when a role, module-license or portal
 * check fails. Otherwise it picks the target from the first-login flag or the Exit, Previous or
 * Next buttons, stepping through the ordered module list that AdminUtil returns for the wizard.
 * The chosen target and the wizard's visibility go into request attributes, and the first and last
 * module names go into the session. Some checks run on the raw parameter and again on the resolved
 * target, so button navigation cannot reach a page the direct link would refuse.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.SetUpWizardForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetUpWizardAction extends Action {
    private static Logger logger = Logger.getLogger(SetUpWizardAction.class.getName());
    private static ArrayList siteAdminPermitted = new ArrayList();
    /**
     * Targets a site administrator may still reach in the post-resolution site-admin check,
     * whatever their site membership.
     */
    private static  ArrayList<String> orgAdminPermitted = new ArrayList();
    
    static {
        siteAdminPermitted.add("site");
        siteAdminPermitted.add("ophours");
        siteAdminPermitted.add("holidays");
        siteAdminPermitted.add("department");
        siteAdminPermitted.add("rule");
        siteAdminPermitted.add("sla");
        siteAdminPermitted.add("requester");
        siteAdminPermitted.add("technician");
        siteAdminPermitted.add("queues");
        siteAdminPermitted.add("home");
        siteAdminPermitted.add("exitWizard");
        
        orgAdminPermitted.add("orgdetails");
        orgAdminPermitted.add("location");
        orgAdminPermitted.add("PrivacySettings");
        orgAdminPermitted.add("ProxySettings");
        orgAdminPermitted.add("securitysettings");
        orgAdminPermitted.add("backupschedule");
        orgAdminPermitted.add("orgroles");
        orgAdminPermitted.add("announcement-types");
        orgAdminPermitted.add("LDAP");
        orgAdminPermitted.add("Saml");
        orgAdminPermitted.add("activeDirectory");
        orgAdminPermitted.add("requesterUDF");
        orgAdminPermitted.add("currencyConfig");
    }

    /**
     * Returns the forward named by the resolved target, or AuthError on the first failing check.
     * The early checks compare only the raw forwardTo parameter, so a target reached through
     * Previous or Next passes only the checks made after resolution.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String forwardTo = request.getParameter("forwardTo");
        // True when the MDH setup flag is on or the user can reach more than one portal; only the
        // instancesettings gate reads it.
        boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
        // The API documentation page returns before any role or module check.
        if(("apidoc".equals(forwardTo))){
        	return mapping.findForward(forwardTo);
        }
        // Only administrators may list inactive requesters
        if (("requester".equals(forwardTo))) {
            String userViewType = request.getParameter("userViewType");
            if (userViewType != null && "inactiveUsers".equals(userViewType) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
	        return mapping.findForward("AuthError");
	    }
	}

        // An org admin in an MDH setup passes both the requester/technician gate and the later
        // site-admin check.
        boolean isOrgAdminInESMSetup = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
	// Requester and technician pages need SDAdmin, or SDSiteAdmin together with at least one site
	// from getSites(null, "ForHeader"), unless the user is the org admin above.
	if((("requester".equals(forwardTo)) || (("technician".equals(forwardTo)))) && !(request.isUserInRole("SDAdmin") || (request.isUserInRole("SDSiteAdmin") && (!ServiceDeskUtil.getInstance().getSites((Long)null, "ForHeader").isEmpty()))) && !isOrgAdminInESMSetup) {
            return mapping.findForward("AuthError");
        }
        // Change-management pages need the ChangeModule license; changeautoaction alone is matched
        // case-insensitively. The error page receives a localized message and an empty module
        // attribute.
        if ((("changetype".equals(forwardTo)) || (("risk".equals(forwardTo))) || (("reasonforchange".equals(forwardTo))) || (("changeroles".equals(forwardTo))) || (("changestage".equals(forwardTo))) || (("stageandstatus".equals(forwardTo))) || (("changeworkflow".equals(forwardTo))) || (("changeudf".equals(forwardTo))) || (("changetemplate".equals(forwardTo))) || (("changeclosurecode".equals(forwardTo))) || (("changemanclose".equals(forwardTo))) || (("changeautoaction".equalsIgnoreCase(forwardTo)))) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
             request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
             request.setAttribute("module", "");
			return mapping.findForward("AuthError");
		}
	// These license and agreement pages need both the IT help desk flag and the Assets module.
	if ((("licenseudf".equals(forwardTo)) || (("agreementudf".equals(forwardTo))) || (("licenseTypes".equals(forwardTo))) || (("importswlicenses".equals(forwardTo))) || (("wsUDF".equals(forwardTo)))) && !(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
            return mapping.findForward("AuthError");
	 
        }
        if (((("purchaseudf".equals(forwardTo)) || (("purchaserequestudf".equals(forwardTo))) || (("prsettings".equals(forwardTo))) || (("purDefconfig".equals(forwardTo)))) && !ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) ) {//NO I18N
            return mapping.findForward("AuthError");
        }
        if(("assetUDF".equals(forwardTo)) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
            return mapping.findForward("AuthError");
        }
        if(("contractsUDF".equals(forwardTo)) && !ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
            return mapping.findForward("AuthError");
        }
        if(("translations".equals(forwardTo)) && !(MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
        	return mapping.findForward("AuthError");
        }
        if(("instancesettings".equals(forwardTo)) && !(is_mdh_setup && MDHSettings.getInstance().isPortalOwner())){
        	return mapping.findForward("AuthError");
        }
        SetUpWizardForm f = (SetUpWizardForm) form;
        String showWizard = request.getParameter("showWizard");
        // showWizard falls back from the request parameter to the form value and then to "true".
        if (showWizard == null || showWizard.equals("")) {
            showWizard = f.getShowWizard();
        }
        if (showWizard == null || showWizard.equals("")) {
            showWizard = Boolean.toString(true);
        }
        String previousButton = f.getPreviousButton();
        String nextButton = f.getNextButton();
        String exitButton = f.getExitButton();
        String setUpModule = f.getSetUpModule();
        String isFirstLogin = request.getParameter("isFirstLogin");
        String wizardName = request.getParameter("wizardName");
        List roles = ServiceDeskUtil.getInstance().getRole();
        // Scoped to this call, this shorter list, not the static field of the same name, is what
        // getModules receives and what the site-admin check below tests.
        ArrayList siteAdminPermitted = new ArrayList();
        siteAdminPermitted.add("site");
        siteAdminPermitted.add("department");
        siteAdminPermitted.add("requester");
        siteAdminPermitted.add("technician");
        siteAdminPermitted.add("home");
        siteAdminPermitted.add("exitWizard");
        // An ordered list of module names; Previous and Next move one position along it from the
        // current setUpModule.
        Vector moduleVec = AdminUtil.getInstance().getModules(wizardName, siteAdminPermitted); //List of what to be shown in the left
        // With an empty list the session keeps whatever first and last elements an earlier request
        // stored.
        if (!moduleVec.isEmpty()) {
            HttpSession session = request.getSession(true);
            session.setAttribute("firstelement", moduleVec.firstElement().toString());
            session.setAttribute("lastelement", moduleVec.lastElement().toString());
        }

        boolean isHelpdeskConfig = roles.contains("HelpdeskConfig");

        if (wizardName != null && wizardName.equals("reqFromCustom")) {
            request.setAttribute("wizardName", "reqFromCustom");
        }

        // First login wins over any button. It clears the ISFIRSTLOGIN row (CATEGORY
        // Server_StartUp) in GlobalConfig, then overrides forwardTo. A failed update is logged and
        // recorded in the error log but does not stop navigation.
        if (isFirstLogin != null && isFirstLogin.equals("true")) {
            request.setAttribute("isFirstLogin", "true");
            f.setSetIsFirstLogin("true");
            try {
                Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Server_StartUp", QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISFIRSTLOGIN", QueryConstants.EQUAL));
                DBUtilities.getInstance().updateColumnStatus("GlobalConfig", "PARAMVALUE", "false", c);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to update ISFIRSTLOGIN as false.", e);
                try {
                    ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
                } catch (Exception se) {
                    logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to update ISFIRSTLOGIN as false.", se);
                }
            }
            // Asset builds land on the asset getting-started page, all others on home.
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                forwardTo = "home";
            } else {
                forwardTo = "AEGettingStarted";
            }

        } else if (exitButton != null) {
            forwardTo = "exitWizard";
            showWizard = Boolean.toString(false);
            request.setAttribute("isFirstLogin", "false");
            f.setSetIsFirstLogin("true");
            request.setAttribute("wizardName", null);
        } else if (previousButton != null) {
            // Requires setUpModule to be in moduleVec past index 0. With [site, department,
            // requester] and department, index 1 gives site. If it is missing, indexOf gives -1
            // and get(-2) throws ArrayIndexOutOfBoundsException.
            int temp = moduleVec.indexOf(setUpModule);
            forwardTo = (String) moduleVec.get(temp - 1);
        } else if (nextButton != null) {
            int temp = moduleVec.indexOf(setUpModule);
            // With [site, department, requester] and department, index 1 gives requester; on the
            // last element get(size) throws.
            forwardTo = (String) moduleVec.get(temp + 1);
        }
        // No parameter and no button leads to the exit page.
        if (forwardTo == null) {
            forwardTo = "exitWizard";
        }
        logger.log(Level.INFO, " forwardTo : {0}", forwardTo);
        request.setAttribute("setUpModule", forwardTo);
        request.setAttribute("showWizard", showWizard);
        // The site-admin restriction applies only outside asset builds.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            boolean isSDSiteAdmin = roles.contains("SDSiteAdmin");
            // Under an MSP license, holding SDAccountAdmin lifts the site-admin restriction; the
            // non-short-circuit & gives the same result as && here.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				isSDSiteAdmin = isSDSiteAdmin
						& (!roles.contains("SDAccountAdmin"));
			}
            // A site admin is let through only for a target in the local list who also has at
            // least one AdminSettings site. Otherwise HelpdeskConfig, an MDH org admin, or a
            // target in orgAdminPermitted still passes.
            if ((isSDSiteAdmin && !(siteAdminPermitted.contains(forwardTo) && (!ServiceDeskUtil.getInstance().getSites((Long) null, "AdminSettings").isEmpty()))) && !isHelpdeskConfig && !isOrgAdminInESMSetup && !orgAdminPermitted.contains(forwardTo)) {
                return mapping.findForward("AuthError");
            }
        }
        // These module checks run on the resolved target, so they also cover pages reached by
        // Previous or Next.
        if (forwardTo.equals("servicecatalogudf") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            return mapping.findForward("AuthError");
        }
        if (forwardTo.equals("projectudf") && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            return mapping.findForward("AuthError");
        }
        
        if("servicecatalogudf".equals(forwardTo)){
            request.setAttribute("forwardName", "servicecatalogudf");
        }
        
        request.setAttribute("forwardTo", forwardTo);
        // After Previous or Next, these three targets forward to their mapped path with
        // "&forwardTo=<target>" appended; for priority the path gains "&forwardTo=priority".
        if ( ((nextButton != null) || (previousButton != null)) && (("changetype".equalsIgnoreCase(forwardTo)) || ("leaveType".equalsIgnoreCase(forwardTo)) || ("priority".equalsIgnoreCase(forwardTo))) ) {
            ActionForward actionForward = (ActionForward) mapping.findForward(forwardTo);
            String path = (String) actionForward.getPath();
            path = path + "&forwardTo=" + forwardTo ;
            return new ActionForward(path);
        }
        return mapping.findForward(forwardTo);
    }
}
