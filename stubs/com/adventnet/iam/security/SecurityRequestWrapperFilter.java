// Stand-in for the security layer's filter (com.adventnet.iam.security) in front of the web
// application: it hands each request that it is mapped to on as the layer's SecurityRequestWrapper,
// the form in which the program's own filters and servlets take it, with the files of a multipart request saved
// and listed in its attribute MULTIPART_FORM_REQUEST (UploadedFileItem), as the layer hands uploads on. It checks
// no rules.
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityRequestWrapperFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance((HttpServletRequest) request);
        if (wrapper.isMultipartRequest() && wrapper.getAttribute("MULTIPART_FORM_REQUEST") == null) {
            try {
                wrapper.setAttribute("MULTIPART_FORM_REQUEST", new ArrayList<>(wrapper.getMultipartFiles()));
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
        chain.doFilter(wrapper, response);
    }
}
