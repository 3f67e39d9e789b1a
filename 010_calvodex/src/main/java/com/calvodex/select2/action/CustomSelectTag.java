/*
 * Serves a site picker as JSONP. It reads the search text and an optional selected site id, picks
 * the sites the current user may see, and hands them to constructJSONData, which turns them into
 * an array of id/text objects wrapped in the caller's callback name. Restricted users get only
 * their own sites, filtered here by a case-insensitive substring match. Other users get a capped
 * list from getAllMatchingSites. Any failure in the try block, including a non-numeric siteId,
 * becomes an HTTP 500.
 */
package com.calvodex.select2.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CustomSelectTag{

    /**
     * Accepts one JavaScript identifier or a dotted chain of them, such as cb or jQuery1.handle,
     * so only identifier characters and dots reach the response wrapper.
     */
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*$");

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
    		res.setContentType("application/json");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
	        try {
	        	Map userSites = null;
				String searchText = req.getParameter("searchText");
				// A value such as abc makes Long.valueOf throw NumberFormatException, which the
				// catch below turns into a 500.
				Long siteId = req.getParameter("siteId") != null ? Long.valueOf(req.getParameter("siteId")) : null;
	           	// A blank or whitespace-only search counts as no search, so the restricted branch
	           	// below returns every user site unfiltered.
	           	if( searchText != null && searchText.trim().equals(""))
	           	{
	           		searchText = null;
	           	}
	        	if(ServiceDeskUtil.getInstance().isRestrictedAccess())
	        	{
	        		userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	        		//to handle the like functionality
	        		if(searchText != null) {
	        			Map filteredSites = new LinkedHashMap();
	        			Iterator it = userSites.keySet().iterator();
	        			while (it.hasNext()) {
	        				Long key = (Long) it.next();
	        				String siteName = userSites.get(key).toString();
	        				if (siteName.toLowerCase().contains(searchText.toLowerCase())) {
	        					filteredSites.put(key, siteName);
	        				}
	        			}
	        			userSites = filteredSites;
	        		}
	        	}
	        	else
	        	{
	        		// The site-listing setting is the result cap, and zero or a negative value
	        		// falls back to 100. The raw searchText parameter is passed on, not the
	        		// normalised value above.
	        		Integer siteCountAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getSiteListing());
	        		if(siteCountAllowed > 0) {
	        			userSites = ServiceDeskUtil.getInstance().getAllMatchingSites(true, siteCountAllowed, req.getParameter("searchText"));
	        		} else {
	        			userSites = ServiceDeskUtil.getInstance().getAllMatchingSites(true, 100, req.getParameter("searchText"));
	        		}
	        	}
	        	// Keeps the selected site in the list even when the filter or cap left it out. For
	        	// example, siteId 42 not matching the search is still added under its own name.
	        	// The values -1 and the default site id skip this step.
	        	if(siteId != null && siteId != -1 && !siteId.equals(ServiceDeskUtil.getInstance().getDefaultSiteId())) {
            		if(!userSites.containsKey(siteId)) {
            			userSites.put(siteId, ServiceDeskUtil.getInstance().getSiteName(siteId));
            		}
            	}
        		out.print(constructJSONData(req, userSites));
	        }
	        catch(Exception e)
	        {
				res.sendError(500, e.getMessage());
	        	e.printStackTrace();
	        }
	        // The writer is closed on both the success and the error path, and null is returned,
	        // so the response is complete once this method ends.
	        out.close();
	        return null;
    }


    private String constructJSONData(HttpServletRequest req, Map userSites) throws Exception {
        SDResourceBundle bnd =new SDResourceBundle(req);
        List allsites = new ArrayList(userSites.size());
        JSONObject json = new JSONObject();
        String id = "id";
		String text = "text";
        String htmlCodeForQuot = "&" + "quot;";
        String searchText = req.getParameter("searchText");
        
        // The leading -1 entry is offered only when there is no search text. With
        // noallsiteoption=no it uses the choose-site label, with the parameter absent it uses the
        // all-sites label, and any other value adds no leading entry.
        if(!(searchText != null)|| (searchText.trim().equals(""))) {
        	json = new JSONObject();
    		   if ("no".equals(req.getParameter("noallsiteoption"))) {
    		        json.put(id, "-1");
    		        json.put(text, bnd.getString("sdp.asset.assignOwner.chooseSite"));
    		        allsites.add(json);
                }
    		   else if (req.getParameter("noallsiteoption") == null) {
    		        json.put(id, "-1");
    		        json.put(text, bnd.getString("sdp.reports.globalview.allsites"));
    		        allsites.add(json);
    		   }
        }
        Long siteId = null;
		// Each site becomes an id/text object in the map's iteration order, which for a
		// LinkedHashMap such as the filtered one in execute is insertion order.
		for (Iterator it = userSites.keySet().iterator(); it.hasNext();) {
            siteId = (Long) it.next();
            json = new JSONObject();
            json.put(id, siteId);
            json.put(text, userSites.get(siteId).toString());
            allsites.add(json);
        }
        String callback = req.getParameter("callback");
        if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
            throw new IllegalArgumentException("Invalid callback parameter");
        }
        // ArrayList.toString gives [a, b], so the substring drops its brackets before they are
        // added back inside the call. Sites 5 and 7 yield cb([{...5...}, {...7...}]), and an empty
        // list gives cb([]).
        return callback + "([" + allsites.toString().substring(1, allsites.toString().length() - 1) + "])";
	}
}
