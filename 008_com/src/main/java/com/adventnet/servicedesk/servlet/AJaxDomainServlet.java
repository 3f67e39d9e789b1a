/*
 * Answers AJAX requests by choosing a branch from the action and search parameters and printing
 * one string built from AjaxUtil, SDPAPIUtil, CurrencyUtil or ServiceDeskUtil. A non-blank search
 * value sends the request only to the two domain-search actions, whose results are HTML-encoded
 * with the pipe separators kept. Only when search is blank or absent are the other actions
 * considered. Each branch sets the content type and leaves its result in value, which is written
 * once at the end.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AJaxDomainServlet extends HttpServlet {
private static Logger logger = Logger.getLogger(AJaxDomainServlet.class.getName());

    public AJaxDomainServlet() {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        logger.log(Level.INFO, " AJaxDomainServlet's doPost called ... ");
        // POST is handled exactly like GET, so both verbs accept the same parameters.
        doGet(request, response);
    }

    @SuppressWarnings("CallToThreadDumpStack")
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String action = request.getParameter("action");

            String search = request.getParameter("search");
            
            String value = null;
            
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
        	// search is tested before action. For example, search=abc with action=isADEnabled
        	// matches neither inner branch and skips the whole else-if chain, so value stays null.
        	if (search != null && !search.trim().equals("")) {
        		if (action != null && action.trim().equals("searchDomain")) {
        			logger.log(Level.FINE,"AjaxDomainServlet >> Domain Search");
        			response.setContentType("text/xml");
        			value =  AjaxUtil.getInstance().searchDomain(search);
        			if(value != null){
        				// HTML encoding turns '|' into "&#x7c;". replaceAll puts the literal pipe
        				// back so the result keeps its '|' characters.
        				value = XSSEncoder.getInstance().encodeHTML(value).replaceAll("&#x7c;", "|");
        			}
            	} else if (action != null && action.trim().equals("searchLocalAuthDomain")) {
            		logger.log(Level.FINE,"AjaxDomainServlet >> searchLocalAuthDomain");
            		response.setContentType("text/xml");
            		value =  AjaxUtil.getInstance().searchLocalAuthDomain(search);
            		if(value != null){
            			// This applies the same pipe restoration as the searchDomain branch, so
            			// both search results keep their '|' separators.
            			value = XSSEncoder.getInstance().encodeHTML(value).replaceAll("&#x7c;", "|");
            		}
            	}
            }else if (action != null && "showAllPublicDomains".equals(action.trim())) {
            	logger.log(Level.FINE,"AjaxDomainServlet >> showAllPublicDomainsDomain");
            	response.setContentType("text/xml");
            	value =  AjaxUtil.getInstance().showAllPublicDomains();
            }else if(action != null && action.trim().equals("isADEnabled"))
            {
                logger.log(Level.FINE, "AjaxDomainServlet >> is Ad Authentication Enabled");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                // The boolean is concatenated with an empty string, producing the text "true" or
                // "false".
                value = SDPAPIUtil.getInstance().isADAuthenticationEnabled()+"";
            }else if(action != null && "getVendorCurrency".equals(action.trim()))
            	{
            	 response.setContentType("text/plain");
            	 
                 // Long.valueOf throws NumberFormatException when vendorId is missing or not
                 // numeric. The outer catch takes it and nothing is printed.
                 value = new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(request.getParameter("vendorId")));
                 if(value==null) {
                 	// When the vendor has no symbol, the default currency is sent instead,
                 	// HTML-encoded.
                 	value = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getDefaultCurrency());
                 }
            	}
            	else if(action != null && "hideLoginDetails".equals(action.trim()))
            	{
            		response.setContentType("text/plain");
            		response.setCharacterEncoding("UTF-8");//No I18N
            		value = ServiceDeskUtil.getInstance().hideLoginDetails();
            	}
            	
        	// If no branch set value, PrintWriter.print(null) writes the four characters "null".
        	PrintWriter out = response.getWriter();
  			out.print(value);
  			out.close();
        }
        
       
        catch(Exception e)
        {
            // Errors are only printed to the console, so the client receives whatever was written
            // before the failure.
            e.printStackTrace();
        }
        
	}
}
