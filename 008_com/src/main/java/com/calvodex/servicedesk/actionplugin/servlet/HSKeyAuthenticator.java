/*
 * Servlet that checks a handshake key posted in the HANDSHAKE_KEY parameter against the keys
 * issued by HSKeyGenerator. It answers with the single line "SUCCESS" or "FAILED" as text/html;
 * any exception is only logged.
 */
package com.calvodex.servicedesk.actionplugin.servlet;

import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HSKeyAuthenticator extends HttpServlet {
	private static Logger out = Logger.getLogger("HSKeyAuthenticator");
	private final static String HANDSHAKE_KEY = "HANDSHAKE_KEY";
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		out.log(Level.INFO, "---> Inside HSKeyAuthenticator");
		try {
				String message = "FAILED";
				String handShakeKey = request.getParameter(HANDSHAKE_KEY);
				// validateKey removes the key from the map when it looks it up, so posting the
				// same key a second time gets FAILED.
				boolean validate = HSKeyGenerator.validateKey(handShakeKey);
				if (validate) {
					message = "SUCCESS";
				}
                
                // This local PrintWriter shadows the static logger named out inside the try block.
                // The catch block below is outside that scope, so its out is the logger again.
                PrintWriter out = response.getWriter();
                response.setContentType("text/html");
                out.println(message);
                out.close();                
			}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
}
