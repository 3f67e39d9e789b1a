/*
 * Guards widget pages and unauthenticated requests before the rest of the chain runs. A request
 * whose normalized path names a dashboard, ssp or homepage widget page is redirected to the auth
 * error page. A request with no user principal is first passed to the API authentication helper.
 * If that throws, only a fixed set of login, image and style paths go on, plus customer portal
 * paths under one license check, and everything else is redirected to the root.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;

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

public class CustomURLFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(CustomURLFilter.class.getPackage().getName());

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		// Lowercasing makes the widget check case-insensitive, so a path such as
		// /Widgets/Dashboard1.HTML is caught too.
		String uriPath = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request)).toLowerCase();
		if (uriPath.matches("/widgets/(dashboard|ssp|homepage)(.*)\\.(htm|html)")) {
			HttpServletResponse response = (HttpServletResponse) res;
			response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror");
			return;
		}
		if (request.getUserPrincipal() == null) {
			try {
				SDPAPIAuthenticationUtil.authenticateAPICall(request);
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception occured in CustomURLFilter", e);
				String uri = SecurityUtil.getRequestURI(request);
				LOGGER.log(Level.FINE, "URI invoked is {0}", uri);
				// This raw URI is neither normalized nor lowercased, so these exemptions are
				// case-sensitive; the portal entries count only when isSCPLicense returns true.
				if (!((uri.matches("/esm/esm-(hr|facility|blank|it|travel|finance)(1)?\\.png") || uri.startsWith("/login/") || uri.startsWith("/customimages/") || uri.startsWith("/logo/") || uri.startsWith("/style/")) || (uri.contains("/img_0_0")) || (ServiceDeskUtil.isSCPLicense() && (uri.startsWith("/customerportal_icons/") || uri.equals("/scripts/CustomerPortal/PortalCustomScript.js") || uri.matches("/customtemplate/[1-9].html") || uri.matches("/customtemplate/[1-9][0-9]+.html"))))) {
					HttpServletResponse response = (HttpServletResponse) res;
                    response.sendRedirect("/");
                    return;
				}
			}
		}
		// Reached when a principal exists, when authentication returns normally, or when an exempt
		// path failed it.
		fc.doFilter(req, res);
	}

	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig config) throws ServletException {

	}

}
