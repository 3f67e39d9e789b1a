// Stand-in for the two-factor and directory framework's filter (com.calvodex.wsmfw.ids), which asks a user for a
// second factor before a protected call goes on. That framework is a sign-in service, not rebuilt: no second factor
// can be asked for or verified here, so a call that the program hands to this filter is refused (403).
package com.calvodex.wsmfw.ids.core.client.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class IDSFilter implements Filter {

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "The second factor of this call can not be verified");
	}

	@Override
	public void destroy() {
	}
}
