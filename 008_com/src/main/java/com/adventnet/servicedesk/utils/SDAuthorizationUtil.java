package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/** Decides whether the signed-in user may perform an operation (a role name) of a module. */
public interface SDAuthorizationUtil {

    boolean isUserPermitted(HttpServletRequest request, String operationName) throws Exception;
}
