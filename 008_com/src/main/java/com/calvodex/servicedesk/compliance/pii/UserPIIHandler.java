/*
 * Removes the CMDB item tied to a user; PIIHandler runs this step for every marked user.
 * handleUser looks up the user's CI id, builds a criteria on BaseElement.CIID for it, and deletes
 * the matching rows through ResourcesUtil. Any exception, from the lookup or the delete, is logged
 * and reported as false.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserPIIHandler {
    
    private static Logger logger = Logger.getLogger(UserPIIHandler.class.getName());
    
    public static boolean handleUser(Long userId) {
        logger.log(Level.INFO, "UserPIIHandler.handleUser invoked for user Id"+ userId);
        try {
            ResourcesUtil.getInstance().delete(getCICriteriaForUser(userId));
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to clean up user information completely in CMDB.");
            return false;
        }
    }
    private static Criteria getCICriteriaForUser(Long userId) throws Exception {
    	Criteria c = null;
    	Long ciId = CMDBUtil.getInstance().getCIIDForUser(userId);
    	logger.log(Level.INFO, "CIID for the user is " + ciId);
    	c = new Criteria(Column.getColumn("BaseElement", "CIID"),ciId,0);
    	return c;
    }
}
