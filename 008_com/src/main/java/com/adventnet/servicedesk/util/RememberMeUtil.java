package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHUsers;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A user's signed-in sessions, as the user administration ends them: his account and his active sessions (which
 * MDHUsers keeps), the values of the request's cookies, and the remembered logins (RememberMeDetails) that expired.
 */
public class RememberMeUtil {

    /** The account of the user's login; null for a user without one. */
    public Long getAccountID(Long userId) throws Exception {
        return MDHUsers.getInstance().getAccountId(userId);
    }

    /** Every active session of the user ends. */
    public void removeAllActiveSessions(Long userId) throws Exception {
        MDHUsers.getInstance().removeAllActiveSessions(userId);
    }

    /** The value of the request's cookie of that name; null when it has none. */
    public String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** The remembered logins whose expiry time has passed are forgotten. */
    public void removeExpiredRememberMeDetails() throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "EXPIRY_TIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
    }
}
