/*
 * Servlet filter that guards requests for inline images. It normalizes the request URI and drops
 * one trailing slash, keeping a bare "/". For paths under "/inline/" it compares the numeric path
 * segment at index 3 with the "userID" session attribute. On a mismatch it redirects to the auth
 * error page and stops the chain, and every other request passes straight through. init and
 * destroy do nothing.
 */
package com.calvodex.servicedesk.common.filter;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDCommonFilter implements Filter {

    /**
     * Logger to log the details.
     */
    private static final Logger LOGGER = Logger.getLogger(SDCommonFilter.class.getPackage().getName());

    private static final String INLINE_IMAGE_TEMP_LOCATION = "/inline/";
    private static final String USERID = "userID";
    private static final String URI_SEPARATOR = "/";
    private static final String AUTH_ERROR_JSP_PATH = "/jsp/AuthError.jsp";

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String uri = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request));
        // The trailing slash is trimmed so that "/inline/a/42/" and "/inline/a/42" split into the
        // same tokens.
        uri = !URI_SEPARATOR.equals(uri) && uri.endsWith(URI_SEPARATOR) ? uri.substring(0, uri.length() - 1) : uri;

        if (uri.startsWith(INLINE_IMAGE_TEMP_LOCATION)) {

            // Splitting "/inline/a/42/img.png" on "/" gives ["", "inline", "a", "42", "img.png"],
            // so tokens[3] is "42".
            String tokens[] = uri.split(URI_SEPARATOR);

            Long userIDInUrl = null;

            if (uri.startsWith(INLINE_IMAGE_TEMP_LOCATION)) {
                userIDInUrl = Long.parseLong(tokens[3]);
            }

            // Long.equals is true only when the session attribute is itself a Long with the same
            // value, so a String "42" in the session does not match.
            if (!userIDInUrl.equals(request.getSession().getAttribute(USERID))) {

                // The redirect goes out first, and the return below skips fc.doFilter, so the
                // requested image is never served.
                response.sendRedirect(AUTH_ERROR_JSP_PATH);

                LOGGER.log(Level.FINE, "\n\n************************** INLINE IMAGES AUTHENTICATION EXCEPTION STARTS **************************\n\n");
                LOGGER.log(Level.FINE, "******** Authentication is failed ********");
                LOGGER.log(Level.FINE, "RequestURI ::: " + uri);
                LOGGER.log(Level.FINE, "userIDInUrl :::" + userIDInUrl);
                LOGGER.log(Level.FINE, "\n\n************************** INLINE IMAGES AUTHENTICATION EXCEPTION ENDS **************************\n\n");
                return;
            }
        }
        fc.doFilter(request, response);
    }

    public void destroy() {
    }

    public void init(FilterConfig fc) throws ServletException {
    }
}
