/*
 * Stand-in for the maker's sign-in host in front of the web application; the sign-in service itself
 * is not rebuilt. A request that carries a user name and password (HTTP Basic) is checked against the
 * product's login tables (AaaLogin, AaaAccount, AaaAccPassword, AaaPassword: the password hashed as
 * AuthUtil hashes it, with the row's salt and algorithm); a match makes that user the thread's
 * credential for the request (user, login, account, and the roles of AaaAuthorizedRole / AaaRole),
 * cleared afterwards. A request without a user name, or with a wrong password, is answered 401 with a Basic challenge,
 * but on the paths that the product serves without a login (init-param non-login-urls: servlet URL patterns), where it
 * passes unsigned (the credential that the call may sign in by itself, e.g. by a technician's key, is cleared afterwards).
 * As the host does, it sets the thread's help desk and user (MDHThreadLocal) for a signed-in request: the help desk the
 * request names, else the user's default one, else the default help desk; removed when the request ends.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {

    private final List<String> nonLoginUrls = new ArrayList<>();

    @Override
    public void init(FilterConfig config) {
        String urls = config.getInitParameter("non-login-urls");
        if (urls != null) {
            nonLoginUrls.addAll(java.util.Arrays.asList(urls.trim().split("\\s+")));
        }
    }

    /** Whether the path (less the context path) matches a non-login URL pattern: exact, "/prefix/*" or "*.ext". */
    private boolean isNonLogin(String path) {
        for (String url : nonLoginUrls) {
            if (url.equals(path) || url.endsWith("/*") && (path + "/").startsWith(url.substring(0, url.length() - 1))
                    || url.startsWith("*.") && path.endsWith(url.substring(1))) {
                return true;
            }
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(SignInFilter.class.getName());

    private static final String ACCOUNT_SQL = "SELECT l.USER_ID, l.LOGIN_ID, l.DOMAINNAME, a.ACCOUNT_ID, p.PASSWORD, p.SALT, p.ALGORITHM"
            + " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID"
            + " JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID WHERE l.NAME = ?";
    private static final String ROLES_SQL = "SELECT r.NAME FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ?";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        Credential credential = signIn(req.getHeader("Authorization"));
        if (credential == null) {
            if (!isNonLogin(req.getRequestURI().substring(req.getContextPath().length()))) {
                HttpServletResponse res = (HttpServletResponse) response;
                res.setHeader("WWW-Authenticate", "Basic realm=\"ServiceDesk\"");
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            try {
                chain.doFilter(request, response);
            } finally {
                AuthUtil.setUserCredential(null); // a user that the call signed in itself (e.g. by a technician's key)
                MDHThreadLocal.remove();
            }
            return;
        }
        AuthUtil.setUserCredential(credential);
        req.getSession().setAttribute("userID", credential.getUserId()); // the signed-in user, as the product's pages read it
        MDHThreadLocal.setThreadLocal(helpdeskOf(req, credential.getUserId()), credential.getUserId());
        try {
            chain.doFilter(new HttpServletRequestWrapper(req) {
                @Override
                public String getRemoteUser() {
                    return credential.getLoginName();
                }

                @Override
                public java.security.Principal getUserPrincipal() {
                    return credential::getLoginName;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return credential.getRoles().contains(role);
                }
            }, response);
        } finally {
            AuthUtil.setUserCredential(null);
            MDHThreadLocal.remove();
        }
    }

    /** The help desk the request names (parameter portalid, else the cookie PORTALID), else the user's default, else the default one. */
    private static Long helpdeskOf(HttpServletRequest req, Long userId) {
        String named = req.getParameter("portalid");
        for (javax.servlet.http.Cookie cookie : req.getCookies() != null ? req.getCookies() : new javax.servlet.http.Cookie[0]) {
            named = named == null && "PORTALID".equals(cookie.getName()) ? cookie.getValue() : named;
        }
        try {
            Long helpdesk = named != null && named.matches("\\d+") ? Long.valueOf(named) : MDHSettings.getInstance().getUserDefaultHelpdesk(userId, req);
            return helpdesk != null ? helpdesk : MDHSettings.getInstance().getDefaultHelpdeskId();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The help desk of the request could not be read", e);
            return null;
        }
    }

    /** The credential of the Basic header's user when the password matches, else null. */
    static Credential signIn(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String loginName = pair.substring(0, colon);
        try (Connection connection = RelationalAPI.getInstance().newConnection();
                PreparedStatement account = connection.prepareStatement(ACCOUNT_SQL)) {
            account.setString(1, loginName);
            try (ResultSet rs = account.executeQuery()) {
                while (rs.next()) {
                    String stored = rs.getString("PASSWORD");
                    if (!stored.equals(AuthUtil.getEncryptedPassword(pair.substring(colon + 1), rs.getString("SALT"), rs.getString("ALGORITHM")))) {
                        continue;
                    }
                    WritableCredential wc = new WritableCredential();
                    wc.setUserId(rs.getLong("USER_ID"));
                    wc.setLoginId(rs.getLong("LOGIN_ID"));
                    wc.setAccountId(rs.getLong("ACCOUNT_ID"));
                    wc.setLoginName(loginName);
                    wc.setDomainName(rs.getString("DOMAINNAME"));
                    wc.addRoles(rolesOf(connection, wc.getAccountId()));
                    return AuthUtil.transform(wc);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Sign-in of " + loginName + " failed", e);
        }
        return null;
    }

    private static List<String> rolesOf(Connection connection, Long accountId) throws Exception {
        List<String> roles = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(ROLES_SQL)) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        }
        return roles;
    }
}
