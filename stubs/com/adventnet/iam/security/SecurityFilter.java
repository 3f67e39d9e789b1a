// Stand-in for the security layer's filter (com.adventnet.iam.security) in front of the paths that
// its context's rules cover (web.xml's "Security Filter"): the request becomes the thread's current
// request, as the layer's SecurityRequestWrapper, and is checked against the rules
// (SecurityUtil.validateRequest). A refused request is ended with the layer's exception kept as
// its attribute, for the application's error page to answer.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance((HttpServletRequest) request);
        SecurityUtil.setCurrentRequest(wrapper);
        try {
            try {
                SecurityUtil.validateRequest(wrapper);
            } catch (IAMSecurityException e) {
                wrapper.setAttribute(IAMSecurityException.class.getName(), e);
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            chain.doFilter(wrapper, response);
        } finally {
            SecurityUtil.setCurrentRequest(null);
        }
    }
}
