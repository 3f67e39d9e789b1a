/*
 * Struts action for an IT-helpdesk setup page that links workstations to a requester as owner and
 * unlinks them. execute first checks that the viewer may see the requester given by the uID
 * parameter. It then fills the request with a workstation list chosen by the show parameter, and
 * finally applies the association and disassociation commands posted in the
 * AssociateWorkstationForm. The private query helpers only put Hashtable-backed lists into request
 * attributes for the page. setWSAssociatedToReqInRequest also returns a map that execute compares
 * with the user's selection to work out which owner links to add and which to drop. Removed links
 * are handed to deAssociateWorkstations, which moves each workstation to the "In Store" asset
 * state.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.AssociateWorkstationForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request state apart from the static logger, so each request's data travels only
 * through the form and request attributes.
 */
public class AssociateWorkstationAction extends Action {

	private static Logger logger = Logger.getLogger(AssociateWorkstationAction.class.getName());

	/**
	 * Runs in fixed phases: the helpdesk check, the viewer's access to uID, filling the list
	 * chosen by show, associating, then disassociating. A list-fetch failure forwards to
	 * "failure". Association errors return to "showAssociateWSForm" with a message, while
	 * disassociation errors are logged and the request still falls through to the form.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Outside IT-helpdesk mode nothing is read or changed and the request goes straight to
		// "AuthError".
		if (MDHSettings.getInstance().isITHelpdesk()) {
			AssociateWorkstationForm f = (AssociateWorkstationForm) form;
			String associateWorkstations = f.getAssociateWorkstations();
			logger.log(Level.FINEST, "associateWorkstations : {0}", associateWorkstations);
			String disassociateWorkstations = f.getDisassociateWorkstations();
			logger.log(Level.FINEST, "disassociateWorkstations : {0}", disassociateWorkstations);
			String userID = f.getUserID();
			logger.log(Level.FINEST, "userID from form is {0}", userID);
			String[] workstations = f.getWorkstations();
			String[] assignedWS = f.getAssignedWS();
			logger.log(Level.FINE, "Invokededdddddddddd ");
			logger.log(Level.INFO, "associateWorkstations " + associateWorkstations + " disassociateWorkstations " + disassociateWorkstations + " workstations " + workstations + " assignedWS " + assignedWS);

			// uID comes from the query string, while the association branches below use userID
			// from the form. On a plain page load only uID is set.
			String uID = request.getParameter("uID");
			logger.log(Level.FINEST, "userID from getParameter is {0}", uID);
			if (uID != null) {
				// The access check applies only under restricted access. new Long(uID) throws
				// NumberFormatException for a non-numeric value, and that exception is not caught
				// here.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					Boolean isUserAllowedToView = false;
					if (MDHUsers.getInstance().isPortalTechnician(new Long(uID.toString()))) {
						Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
						Vector<Long> userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(new Long(uID.toString()));
						// Access is granted when the viewer and the requester share a site. For
						// example, viewer sites {1,2} and requester sites {2,3} leave {2}, so the
						// view is allowed.
						siteIDs.retainAll(userSites);
						if (siteIDs.isEmpty()) {
							isUserAllowedToView = false;
						} else {
							isUserAllowedToView = true;
						}
						// With no shared site, access can still come from the viewer being allowed
						// on the requester's CI, the same test used for non-portal-technician
						// requesters.
						if (!isUserAllowedToView) {
							isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), CMDBUtil.getInstance().getCIIDForUser(new Long(uID)));
						}
					} else {
						isUserAllowedToView = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), CMDBUtil.getInstance().getCIIDForUser(new Long(uID)));
					}
					if (!isUserAllowedToView) {
						return mapping.findForward("AuthError");
					}
				}
				// Pre-fills the form's user ID and stores the requester's current workstations as
				// request attributes before any command runs.
				f.setUserID(uID);
				try {
					setWSAssociatedToReqInRequest(request, new Long(uID));
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while fetching workstations that have been associated to the requester: ", e);
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.fetching.failure.defaulterror"), true);
					return mapping.findForward("failure");
				}
			}

			//To get the currently logged in user
			Long loggedInUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

			// May store null when no uID parameter was sent. The association branches overwrite it
			// with the form's userID.
			request.setAttribute("uID", uID);
			// All three list helpers write the same "wsArrayList" attribute, so show decides which
			// set the page shows: owned workstations, unowned ones, or every workstation when show
			// is absent. Any other value of show fills no list.
			String show = request.getParameter("show");
			if (show != null) {
				if (show.equals("associatedWS")) {
					try {
						setAssociatedWSInRequest(request);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while fetching associated workstations: ", e);
						ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.fetchingworkstation.failure.defaulterror"), true);
						return mapping.findForward("failure");
					}
				} else if (show.equals("unassociatedWS")) {
					try {
						setUnassociatedWSInRequest(request);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while fetching unassociated workstations: ", e);
						ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.fetchingunassociatedws.failure.defaulterror"), true);
						return mapping.findForward("failure");
					}
					// Only the unassociated view sets this flag.
					request.setAttribute("showAssociatedWSLink", "true");
				}
			} else {
				try {
					setAllWorkstationsInRequest(request);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while fetching all workstations: ", e);
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.fetchingall.failure.defaulterror"), true);
					return mapping.findForward("failure");
				}
			}

			// A non-null associateWorkstations value marks an association submit. Its content is
			// never read, only whether it is present.
			if (associateWorkstations != null) {
				// A submit with no selected workstation goes back to the form with a message and
				// changes nothing.
				if (assignedWS == null) {
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.fetching.choose"), false);
					request.setAttribute("uID", userID);
					return mapping.findForward("showAssociateWSForm");
				}
				try {
					/* Hashtable alreadyAssociatedWS - Workstations that are associated to this requester
				* when the form was loaded. Whenever the user chooses workstations and associates with a requester,
				* we remove that workstation from the list. Thus, during the time of DB committance, this will contain
				* values of those workstations that was associated earlier but not associated now
				* If alreadyAssociatedWS size > 0; it would be disassociated from the requester; else do nothing
				 */
					Hashtable alreadyAssociatedWS = setWSAssociatedToReqInRequest(request, new Long(userID));
					// Reconciles the selection with the existing links. For example, with
					// selection {"5","7"} and existing {5:"A", 9:"B"}, 5 is removed from the map,
					// 7 gets a new owner, and 9 is left over to be disassociated.
					for (int i = 0; i < assignedWS.length; i++) {
						// A "0" entry is rejected as an invalid choice, and processing stops at
						// the first one.
						if (assignedWS[i].equals("0")) {
							ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.fetching.choosevalid"), false);
							request.setAttribute("uID", userID);
							return mapping.findForward("showAssociateWSForm");
						}
						// Keys in the returned map are Long, so each id string is converted to
						// Long before lookup. A non-numeric id throws here and is handled by the
						// generic catch.
						Long workstationId = new Long(assignedWS[i]);
						String wsName = (String) alreadyAssociatedWS.get(workstationId);
						//Remove the elements that are still associated from the Hashtable- to retain the disassociating workstations alone
						if (wsName != null) {
							alreadyAssociatedWS.remove(workstationId);
						} else { //Associate the newly selected workstation
							//To get the department ID associated to the requester
							String department = null;
							// The requester's department is passed along with the owner change.
							// When the lookup is empty, department stays null.
							Hashtable hash = AssetUtil.getInstance().getDepartmentId(new Long(userID));
							if (hash.size() > 0) {
								Enumeration qEnum = hash.keys();
								// Hashtable key order is unspecified, so with several departments,
								// whichever key is enumerated last wins.
								while (qEnum.hasMoreElements()) { //The last department id found is used
									Long deptId = (Long) qEnum.nextElement();
									department = deptId.toString();
								}
							}
							// A newly owned workstation is put in the "In Use" state, and the
							// change is recorded against the logged-in user.
							Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
							AssetUtil.getInstance().handleOwnerChange(workstationId, inUseStateId, userID, department, false, null, null, loggedInUserID);
						}
					}
					logger.log(Level.INFO, "alreadyAssociatedWS {0}", alreadyAssociatedWS);
					// Runs only after the whole selection has been processed, so the map then
					// holds just the links that were not reselected.
					deAssociateWorkstations(alreadyAssociatedWS, loggedInUserID);
				} catch (ServiceDeskException sde) {
					// Each catch rolls back first and then maps the exception's error code to a
					// message through the hashtable handed to handleException, with
					// "Default_Message" as the fallback.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, associating a Owner to the Workstation.");
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.failure.nodata"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while saving the Requester - Workstation association", sde);
					request.setAttribute("uID", userID);
					return mapping.findForward("showAssociateWSForm");
				} catch (DataAccessException dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, Requester - Workstation association");
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.failure.noreference"));
					ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.failure.nullvalue"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while saving the Requester - Workstation association", dae);
					request.setAttribute("uID", userID);
					return mapping.findForward("showAssociateWSForm");
				} catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, Requester - Workstation association : ");
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.associateworkstation.failure.defaulterror"), true);
					logger.log(Level.SEVERE, " Exception while saving the Requester - Workstation association : ", e);
					request.setAttribute("uID", userID);
					return mapping.findForward("showAssociateWSForm");
				}
				// Set only when the loop and the disassociation both finish without throwing.
				request.setAttribute("successfulAssociation", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.associateworkstation.success"));
			}

			// Can run in the same request after an association. It drops every workstation
			// currently linked to the requester, not just a selected subset.
			if (disassociateWorkstations != null) {
				try {
					// The return value is discarded. The call is needed because it refreshes the
					// "assoWSArrayList" attribute, and the map is rebuilt from that attribute
					// below.
					Hashtable alreadyAssociatedWS = setWSAssociatedToReqInRequest(request, new Long(userID));
					alreadyAssociatedWS = new Hashtable();
					// Each CommonListForm in the list carries a workstation id and name, which are
					// turned back into a Long-keyed map. If the attribute is absent, the map stays
					// empty and nothing is disassociated.
					ArrayList alreadyAssociatedWSList = (ArrayList) request.getAttribute("assoWSArrayList");
					if (alreadyAssociatedWSList != null) {
						for (int i = 0; i < alreadyAssociatedWSList.size(); i++) {
							CommonListForm clform = (CommonListForm) alreadyAssociatedWSList.get(i);
							String name = clform.getName();
							String id = clform.getId();
							alreadyAssociatedWS.put(new Long(id), name);
						}
					}
					deAssociateWorkstations(alreadyAssociatedWS, loggedInUserID);
					request.setAttribute("successfulAssociation", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.deassociateworkstation.success"));
				} catch (Exception dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, Disassociation of Requester - Workstation mapping : ");
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.disassociateworkstation.failure.defaulterror"), true);
					logger.log(Level.SEVERE, "Error while disassociating the Workstation from the Requester : ", dae);
				}
				// Keeps the requester selected on the redisplayed form whether or not
				// disassociation succeeded.
				request.setAttribute("uID", userID);
			}
		} else {
			// Non-helpdesk installations are refused.
			return mapping.findForward("AuthError");
		}

		return mapping.findForward("showAssociateWSForm");
	}

	//To get all workstations that have an owner
	private void setAssociatedWSInRequest(HttpServletRequest request)
			throws Exception {
		// Lists workstations that have an owner. It joins SystemInfo to Resources by WORKSTATIONID
		// equal to RESOURCEID, then joins ResourceOwner and ResourceLocation by RESOURCEID. This
		// differs from setUnassociatedWSInRequest only in the comparator used on
		// ResourceOwner.RESOURCEID below.
		String TABLE_WORKSTATION = "SystemInfo";
		String TABLE_RESOURCES = "Resources";
		String TABLE_RESOURCE_OWNER = "ResourceOwner";
		String TABLE_RESOURCE_LOCATION = "ResourceLocation";
		String WORKSTATION_ID = "WORKSTATIONID";
		String WORKSTATION_NAME = "WORKSTATIONNAME";
		String RESOURCE_ID = "RESOURCEID";

		Hashtable wsNames = new Hashtable();
		String[] workstationId = {WORKSTATION_ID};
		String[] resourceId = {RESOURCE_ID};
		SelectQuery sq = new SelectQueryImpl(Table.getTable(TABLE_WORKSTATION));

		Join j = new Join(TABLE_WORKSTATION, TABLE_RESOURCES, workstationId, resourceId, 1);
		sq.addJoin(j);

		Join j1 = new Join(TABLE_RESOURCES, TABLE_RESOURCE_OWNER, resourceId, resourceId, 1);
		sq.addJoin(j1);

		Join j2 = new Join(TABLE_RESOURCES, TABLE_RESOURCE_LOCATION, new String[]{RESOURCE_ID}, new String[]{RESOURCE_ID}, 1);
		sq.addJoin(j2);

		sq.addSelectColumn(Column.getColumn(TABLE_WORKSTATION, WORKSTATION_ID));
		sq.addSelectColumn(Column.getColumn(TABLE_WORKSTATION, WORKSTATION_NAME));

		Criteria c1 = null;

		// The site filter matches ResourceLocation.SITEID against the sites returned by getSites
		// for a null argument.
		Vector vec = ServiceDeskUtil.getInstance().getSites((Long) null);
        c1 = new Criteria(new Column(TABLE_RESOURCE_LOCATION, "SITEID"), vec.toArray(), 8);

		// Users without the "Restrict site access" role, or with "Resources not in any site", also
		// get rows that match SITEID against null.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            c1 = c1.or(new Criteria(new Column(TABLE_RESOURCE_LOCATION, "SITEID"), null, 0));
		}
		// Compares ResourceOwner.RESOURCEID with null using comparator 1, which is how this query
		// differs from the unassociated one. The site filter is ANDed on top.
		Criteria criteria = new Criteria(new Column(TABLE_RESOURCE_OWNER, RESOURCE_ID), null, 1);
		criteria = criteria.and(c1);
		sq.setCriteria(criteria);
		DataObject wsDO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE, "setAssociatedWSInRequest wsDOOOOOOOOooooo " + wsDO);
		// A result with no SystemInfo rows yields an empty map.
		if (wsDO.containsTable(TABLE_WORKSTATION)) {
			Iterator it = wsDO.getRows(TABLE_WORKSTATION);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				wsNames.put((Long) row.get(WORKSTATION_ID), (String) row.get(WORKSTATION_NAME));
			}
		}
		// "noWorkstation" tells the page that the list is empty. getAsArrayList is still called
		// with the empty map.
		if (wsNames.isEmpty()) {
			request.setAttribute("noWorkstation", "true");
		}
		ServiceDeskUtil.getInstance().getAsArrayList(wsNames, request, "wsArrayList");
	}

	//To get all workstation that aren't associated to any users
	private void setUnassociatedWSInRequest(HttpServletRequest request)
			throws Exception {
		// Same joins, columns and site filter as setAssociatedWSInRequest. Only the
		// ResourceOwner.RESOURCEID comparator below differs, and the result goes into the same
		// "wsArrayList" attribute.
		String TABLE_WORKSTATION = "SystemInfo";
		String TABLE_RESOURCES = "Resources";
		String TABLE_RESOURCE_OWNER = "ResourceOwner";
		String TABLE_RESOURCE_LOCATION = "ResourceLocation";
		String WORKSTATION_ID = "WORKSTATIONID";
		String WORKSTATION_NAME = "WORKSTATIONNAME";
		String RESOURCE_ID = "RESOURCEID";

		Hashtable wsNames = new Hashtable();

		String[] workstationId = {WORKSTATION_ID};
		String[] resourceId = {RESOURCE_ID};
		SelectQuery sq = new SelectQueryImpl(Table.getTable(TABLE_WORKSTATION));

		Join j = new Join(TABLE_WORKSTATION, TABLE_RESOURCES, workstationId, resourceId, 1);
		sq.addJoin(j);

		Join j1 = new Join(TABLE_RESOURCES, TABLE_RESOURCE_OWNER, resourceId, resourceId, 1);
		sq.addJoin(j1);

		Join j2 = new Join(TABLE_RESOURCES, TABLE_RESOURCE_LOCATION, new String[]{RESOURCE_ID}, new String[]{RESOURCE_ID}, 1);
		sq.addJoin(j2);

		sq.addSelectColumn(Column.getColumn(TABLE_WORKSTATION, WORKSTATION_ID));
		sq.addSelectColumn(Column.getColumn(TABLE_WORKSTATION, WORKSTATION_NAME));

		Criteria c1 = null;

		Vector vec = ServiceDeskUtil.getInstance().getSites((Long) null);
        c1 = new Criteria(new Column(TABLE_RESOURCE_LOCATION, "SITEID"), vec.toArray(), 8);


		if (!ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            c1 = c1.or(new Criteria(new Column(TABLE_RESOURCE_LOCATION, "SITEID"), null, 0));
		}

		// Comparator 0 against null here, where the associated-workstation query uses 1.
		Criteria criteria = new Criteria(new Column(TABLE_RESOURCE_OWNER, RESOURCE_ID), null, 0);
		criteria = criteria.and(c1);
		sq.setCriteria(criteria);
		DataObject wsDO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE, "setUnassociatedWSInRequest wsDOOOOOOOOooooo " + wsDO);
		if (wsDO.containsTable(TABLE_WORKSTATION)) {
			Iterator it = wsDO.getRows(TABLE_WORKSTATION);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				wsNames.put((Long) row.get(WORKSTATION_ID), (String) row.get(WORKSTATION_NAME));
			}
		}
		if (wsNames.isEmpty()) {
			request.setAttribute("noWorkstation", "true");
		}
		ServiceDeskUtil.getInstance().getAsArrayList(wsNames, request, "wsArrayList");
	}

	//To get all workstations from the database
	private void setAllWorkstationsInRequest(HttpServletRequest request)
			throws Exception {
		// The empty Hashtable is replaced at once by the map that AssetUtil returns, and no site
		// criteria are built in this method.
		Hashtable workstations = new Hashtable();
		workstations = AssetUtil.getInstance().getAllWorkstation((Long) null);
		logger.log(Level.FINEST, "All Workstations are {0}", workstations);
		logger.log(Level.INFO, "workstationssssssssss " + workstations);
		// Uses the same empty flag and list attribute as the two query helpers, so the page reads
		// them the same way whichever view is shown.
		if (workstations.isEmpty()) {
			request.setAttribute("noWorkstation", "true");
		}
		ServiceDeskUtil.getInstance().getAsArrayList(workstations, request, "wsArrayList");
	}

	//To get all workstations associated to this requester
	private Hashtable setWSAssociatedToReqInRequest(HttpServletRequest request, Long userID)
			throws Exception {
		// Runs two queries. The first, by owner USERID plus the site filter, fills
		// "assoWSArrayList". The second joins SystemInfo to ResourceOwner directly with USERID and
		// a WORKSTATIONID criterion over allowedVec, and fills "hiddenAssoWSArrayList". The second
		// query's map is what is returned, and an empty map is returned when the first query
		// returns no SystemInfo rows.
		String TABLE_WORKSTATION = "SystemInfo";
		String TABLE_RESOURCES = "Resources";
		String TABLE_RESOURCE_LOCATION = "ResourceLocation";
		String TABLE_RESOURCE_OWNER = "ResourceOwner";
		String WORKSTATION_ID = "WORKSTATIONID";
		String WORKSTATION_NAME = "WORKSTATIONNAME";
		String RESOURCE_ID = "RESOURCEID";
		String SITE_ID = "SITEID";

		Hashtable wsNames = new Hashtable();
		String[] workstationId = {WORKSTATION_ID};
		String[] resourceId = {RESOURCE_ID};
		// Uses new Table and new Column where the sibling helpers use Table.getTable and
		// Column.getColumn.
		SelectQuery sq = new SelectQueryImpl(new Table(TABLE_WORKSTATION));
		Join j = new Join(TABLE_WORKSTATION, TABLE_RESOURCES, workstationId, resourceId, 1);
		sq.addJoin(j);

		Join j1 = new Join(TABLE_RESOURCES, TABLE_RESOURCE_OWNER, resourceId, resourceId, 1);
		sq.addJoin(j1);

		Join j2 = new Join(TABLE_RESOURCES, TABLE_RESOURCE_LOCATION, new String[]{RESOURCE_ID}, new String[]{RESOURCE_ID}, 1);
		sq.addJoin(j2);

		sq.addSelectColumn(new Column(TABLE_RESOURCE_LOCATION, RESOURCE_ID));
		sq.addSelectColumn(new Column(TABLE_RESOURCE_LOCATION, SITE_ID));
		sq.addSelectColumn(new Column(TABLE_WORKSTATION, WORKSTATION_ID));
		sq.addSelectColumn(new Column(TABLE_WORKSTATION, WORKSTATION_NAME));
		// Restricts the first query to links owned by the requester, with the same site rules as
		// the other listings ANDed on.
		Criteria criteria = new Criteria(new Column(TABLE_RESOURCE_OWNER, "USERID"), userID, 0);
		Vector vec = ServiceDeskUtil.getInstance().getSites((Long) null);
		Vector allowedVec = new Vector();

        Criteria c1 = new Criteria(new Column(TABLE_RESOURCE_LOCATION, SITE_ID), vec.toArray(), 8);


		if (!ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            c1 = c1.or(new Criteria(new Column(TABLE_RESOURCE_LOCATION, SITE_ID), null, 0));
		}

		logger.log(Level.INFO, "setWSAssociatedToReqInRequest c1 " + c1);
		criteria = criteria.and(c1);
		sq.setCriteria(criteria);
		DataObject wsDO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.INFO, "setWSAssociatedToReqInRequest wsDOOOOOOOOooooo " + wsDO);
		// Both attribute lists are set only inside this block. When the first query returns no
		// rows, neither attribute is written by this call.
		if (wsDO.containsTable(TABLE_WORKSTATION)) {
			Iterator it = wsDO.getRows(TABLE_WORKSTATION);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				logger.log(Level.INFO, "row >>> {0}", row);
				wsNames.put((Long) row.get(WORKSTATION_ID), (String) row.get(WORKSTATION_NAME));
			}
			// Stores the site-filtered set of the requester's workstations, which the
			// disassociation branch of execute reads back.
			ServiceDeskUtil.getInstance().getAsArrayList(wsNames, request, "assoWSArrayList");
			logger.log(Level.INFO, "wsNames >>> {0}", wsNames);
			logger.log(Level.FINE, "assoWSArrayList--->" + wsNames);
			// From here wsNames is reused for the second query's results, so the earlier map is no
			// longer what gets returned.
			wsNames = new Hashtable();
			// allowedVec is never filled, so this criterion is always built from an empty array
			// with comparator 9. It is ANDed with the same owner USERID.
			Criteria c3 = new Criteria(new Column(TABLE_WORKSTATION, WORKSTATION_ID), allowedVec.toArray(), 9);
			c3 = c3.and(new Criteria(new Column(TABLE_RESOURCE_OWNER, "USERID"), userID, 0));
			SelectQuery sq1 = new SelectQueryImpl(new Table(TABLE_WORKSTATION));
			// This join links SystemInfo.WORKSTATIONID straight to ResourceOwner.RESOURCEID
			// without the Resources or ResourceLocation tables, so no site filter applies to this
			// query.
			Join j3 = new Join(TABLE_WORKSTATION, TABLE_RESOURCE_OWNER, new String[]{WORKSTATION_ID}, new String[]{RESOURCE_ID}, 1);
			sq1.addJoin(j3);
			sq1.setCriteria(c3);
			sq1.addSelectColumn(new Column(TABLE_WORKSTATION, WORKSTATION_ID));
			sq1.addSelectColumn(new Column(TABLE_WORKSTATION, WORKSTATION_NAME));
			DataObject wsDO3 = DataAccessUtil.getInstance().get(sq1);
			logger.log(Level.FINE, "assoWSArrayList---c3 -->" + wsDO3);
			// Reads rows without checking containsTable first, unlike the first query.
			Iterator it1 = wsDO3.getRows(TABLE_WORKSTATION);
			while (it1.hasNext()) {
				Row row = (Row) it1.next();
				wsNames.put((Long) row.get(WORKSTATION_ID), (String) row.get(WORKSTATION_NAME));
			}
			ServiceDeskUtil.getInstance().getAsArrayList(wsNames, request, "hiddenAssoWSArrayList");
			logger.log(Level.FINE, "hiddenAssoWSArrayList--->" + wsNames);
		}
		// Callers treat this map as the requester's existing links, keyed by workstation id (Long)
		// with the name as value.
		return wsNames;
	}

	//To move the de-associated workstations to the "In Store" state
	private void deAssociateWorkstations(Hashtable alreadyAssociatedWS, Long loggedInUserID)
			throws Exception {
		// Changes only the state of each workstation, using the map's keys and ignoring the names.
		// An empty map makes no calls.
		Iterator wsIdKeys = alreadyAssociatedWS.keySet().iterator();
		while (wsIdKeys.hasNext()) {
			Long wsId = (Long) wsIdKeys.next();
			// The "In Store" state id is looked up again on each pass, and handleState records the
			// change against the logged-in user with the flag set to true.
			Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			AssetUtil.getInstance().handleState(wsId, asStateId, loggedInUserID, true);
		}
	}
}
