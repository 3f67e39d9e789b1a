// Stand-in for the security layer's filter (com.adventnet.iam.security) in front of the web
// application: it hands each request that it is mapped to on as the layer's SecurityRequestWrapper,
// the form in which the program's own filters and servlets take it. It checks no rules.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityRequestWrapperFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(SecurityRequestWrapper.getInstance((HttpServletRequest) request), response);
    }
}
