/*
 * Decides whether an anonymous request to a custom module page or the solutions page may proceed.
 * The path is parsed into entity name, record id and mode, and the current helpdesk is stored in
 * the API context. The module's active, draft, nonlogin feature and mode-support flags together
 * gate access. Rejected solution paths are forwarded to a no-privilege error page, and other
 * rejections go to the not-found page.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringUtils;

public class NonLoginFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(NonLoginFilter.class.getName());

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		try {
			String urlPath = ((SecurityRequestWrapper)req).getValidatedRequestPath();
			// Paths under /public/ are judged by the forwardedUrl attribute instead; if that
			// attribute is missing, the call throws and lands in the catch below.
			urlPath = urlPath.contains("/public/") ? req.getAttribute("forwardedUrl").toString() : urlPath;
			Boolean isNonLoginAllowed = false;
			if (urlPath != null && urlPath.startsWith("/ui/modules/cm_")) {
				// Example: /ui/modules/cm_assets/12 gives tokens ["", cm_assets, 12], so the
				// entity is cm_assets, the id is 12 and there is no explicit mode, which becomes
				// details. /ui/modules/cm_assets/new gives mode new, and a bare
				// /ui/modules/cm_assets gives list.
				String[] tokens = StringUtils.replace(urlPath, "/ui/modules", "").split("/");
				String entityName = tokens.length > 1 ? tokens[1] : null;
				Long entityID = tokens.length > 2 && tokens[2].matches("\\d+") ? Long.valueOf(tokens[2]) : null;
				String mode = tokens.length > 2 && !tokens[2].matches("\\d+") ? tokens[2] : tokens.length > 3 ? tokens[3] : null;
				mode = mode != null ? mode : entityID != null ? "details" : "list";
				Long portalId = MDHThreadLocal.getHelpdesk();
				if(portalId !=null) {
					APIContext.storeCurrentPortal(String.valueOf(portalId));
				}
				SDModule module = SDModuleUtil.getModuleDetailByApiPluralName(entityName);
				if (module != null) {
					isNonLoginAllowed = module.isActive() && !module.isDraft() && module.isFeatureEnabled("nonlogin") && NonLoginAPIUtil.isURLSupportedForNonLogin(module, mode);
				}
			} else if (urlPath != null && urlPath.startsWith("/ui/solutions")) {
				isNonLoginAllowed = NonLoginAPIUtil.isNonLoginSupported("solution");
			}
			if (!isNonLoginAllowed) {
				if (urlPath != null && urlPath.startsWith("/ui/solutions")) {
					req.getRequestDispatcher("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege").forward(req,res);
				}else {
					req.getRequestDispatcher("/jsp/pagenotfound.jsp").forward(req,res);
				}
			}
			else {
				fc.doFilter(req, res);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception Occurred ",e);
		}
	}

}
