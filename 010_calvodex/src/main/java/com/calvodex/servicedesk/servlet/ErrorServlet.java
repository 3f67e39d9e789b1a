/*
 * Handles error dispatches for GET, PUT, DELETE and POST by sending each one to handleError. When
 * the original URI is a v3 or cmdb API path, the MFA authenticate path, the backup-restore servlet
 * or an SNMP MIB upload, a security exception stored on the request is passed to SDPAPIUtil. For
 * any other URI, the response status decides which JSP the request is forwarded to.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorServlet extends HttpServlet
{
    
    Logger log = Logger.getLogger(ErrorServlet.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		handleError(request, response);
	}
	public void doPut(HttpServletRequest request, HttpServletResponse response)
   	{
		handleError(request, response);
    }

	public void doDelete(HttpServletRequest request, HttpServletResponse response)
    {
		handleError(request, response);
    }
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		handleError(request, response);
	}
	public void handleError(HttpServletRequest request, HttpServletResponse response)
	{
		// Reads the original URI that was saved under the forward attribute name. When it is
		// absent, control falls to the status-based branch.
		String reqURI = (String)request.getAttribute("javax.servlet.forward.request_uri");
		if(reqURI != null && (reqURI.contains("api/v3") || "/ids-authn/v1/mfa/authenticate".equals(reqURI) || "/servlet/InstanceBackUpRestoreServlet".equals(reqURI) || reqURI.contains("api/cmdb") || ((reqURI.contains("/SNMPConfiguration.do")) && request.getParameter("method")!=null && "uploadMIBFile".equals(request.getParameter("method")))))//NO I18N
		{
			// The exception is looked up under its own class name. If none was stored, nothing is
			// written to the response and only a log line is left.
			IAMSecurityException exp = (IAMSecurityException)request.getAttribute(IAMSecurityException.class.getName());
            if (exp != null)
			{
       			SDPAPIUtil.sendSecurityErrorResponse(exp, request, response);

			}
            else
            {
                log.info("Came to ErrorServlet - Error Not handled ");
            }
		}
		else
		{
			int errorCode = response.getStatus();
			try
			{
				// A 400 or 403 status goes to the auth error page, and a 404 goes to the not-found
				// page.
				if (errorCode == HttpServletResponse.SC_BAD_REQUEST || errorCode == HttpServletResponse.SC_FORBIDDEN) {
					request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
				}
				else if(errorCode == HttpServletResponse.SC_NOT_FOUND ){
					request.getRequestDispatcher("/jsp/pagenotfound.jsp").forward(request, response);
				}
				else{
					// Any other status is changed to 404 and sent to the not-found page only for a
					// plain REQUEST dispatch. For every other dispatch type the response is left
					// as it is.
					if(DispatcherType.REQUEST.equals(request.getDispatcherType())) {
                        response.setStatus(404);
						request.getRequestDispatcher("/jsp/pagenotfound.jsp").forward(request, response);
					}
				}
			}catch (Exception e)
			{
                log.info("Came to ErrorServlet - Error Not handled ");
			}
		}
	}
}
