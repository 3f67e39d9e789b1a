package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.apache.struts.action.Action;

/**
 * The reset of a user's password, whose page the requests' requester link opens: who may reach a user's details
 * (RequesterDefAction asks it for a request's requester).
 */
public class ResetPasswordAction extends Action {

    /** Whether the signed-in user may see the user's details: himself, or a technician who sees the user's site (every user when not kept to sites). */
    public boolean checkUserAccessPermission(Long userId) throws Exception {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        Long signedIn = util.getUserId();
        if (userId.equals(signedIn)) {
            return true;
        }
        if (util.isRequester(signedIn)) {
            return false;
        }
        Long site = util.getUserSite(userId);
        return site == -1 || util.isUserCanAccessSite(site);
    }
}
