/*
 * Serves the admin endpoints for GDPR privacy settings and file protection. The action parameter
 * selects the operation, and the result is written as JSON. GET requests are forwarded to doPost
 * only when MDH is not set up or the caller is an organization admin; the two write actions then
 * require an actual POST. Reading and updating GDPR settings need site admin outside MDH, SDAdmin,
 * or organization admin, while file protection needs SDAdmin. Update outcomes are reported inside
 * the JSON body, and the servlet never sets the HTTP status itself.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIServlet extends HttpServlet 
{
    private static Logger logger = Logger.getLogger(PIIServlet.class.getName());
    private static PIIUtil piiUtil = PIIUtil.getInstance();
    /**
     * Placed as strings in the message's status_code field, not used as HTTP status codes.
     */
    private static final String UPDATE_SUCCESS_CODE = "200";
    private static final String UPDATE_FAILURE_CODE = "500";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        logger.log(Level.INFO, "PII Servlet doGet invoked");
        try {
            // Under MDH only organization admins may continue; everyone else is redirected before
            // doPost runs.
            if(MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()){
                res.sendRedirect("/AuthError.jsp");
            }else {
                doPost(req, res);
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in doGet of PIIServlet : {0}", e.getMessage());
        }
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
    {
        logger.log(Level.INFO, "PII Servlet doPost invoked");
        try {
            String action = req.getParameter("action");
            req.getParameter("subAction");
            boolean isMdhSetup = MDHSettings.getInstance().isMDHSetup();
            // Site admin counts only when MDH is not set up; SDAdmin and organization admin are
            // accepted in either case.
            if((!isMdhSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || MDHSettings.getInstance().isOrganizationAdmin()){
                if("getGDPRSettings".equals(action)) {
                    JSONObject gdprObj = piiUtil.getGDPRSettings(req);
                    res.setContentType("application/json");
                    res.setCharacterEncoding("UTF-8");

                    PrintWriter out = res.getWriter();
                    out.write(gdprObj.toString());
                    out.close();
                } else if("updateGDPRSettings".equals(action)) {

                    String requestType = "post";
                    // Because doGet forwards to doPost, this check keeps a GET request from
                    // changing settings.
                    if(!requestType.equalsIgnoreCase(req.getMethod())) {
                        res.sendRedirect("/AuthError.jsp");
                        return;
                    }

                    // input_data must hold a JSON object. A missing or malformed value throws here
                    // and lands in the outer catch, which only logs.
                    JSONObject gdprObj = new JSONObject(req.getParameter("input_data"));

                    boolean updateStatus = false;
                    // Failures inside the update become a false status, so the client still gets a
                    // failure response body.
                    try {
                        updateStatus = piiUtil.updateGDPRSettings(gdprObj); //update the GDPR settings
                    }
                    catch(Exception e) {
                        updateStatus = false;
                        logger.log(Level.SEVERE, "Exception while trying to update GDPR settings : {0}", e.getMessage());
                        e.printStackTrace();
                    }

                    SDResourceBundle bnd = new SDResourceBundle(req);
                    // The response also carries the current settings, read after the update
                    // attempt.
                    JSONObject responseObj = constructResponseObjectForPrivacySettingsUpdate(updateStatus, bnd);
                    res.setContentType("application/json");
                    res.setCharacterEncoding("UTF-8");

                    PrintWriter out = res.getWriter();
                    out.write(responseObj.toString());
                    out.close();
                }
            }
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if("fileProtection".equals(action)) {
                    String requestType = "post";
                    if (!requestType.equalsIgnoreCase(req.getMethod())) {
                        res.sendRedirect("/AuthError.jsp");
                        return;
                    }
                    // Same input_data contract as the GDPR update; a bad value ends in the outer
                    // catch.
                    JSONObject fileProtectData = new JSONObject(req.getParameter("input_data"));
                    boolean fileProtectStatus;
                    // Any exception while saving gives status failure; otherwise the status is
                    // success.
                    try{
                        piiUtil.saveFileProtectData(fileProtectData);
                        fileProtectStatus = true;
                    }catch (Exception e){
                        fileProtectStatus = false;
                        logger.log(Level.SEVERE, "Exception while updating file protection settings");
                        e.printStackTrace();
                    }
                    JSONObject responseObj = new JSONObject();
                    if(fileProtectStatus) {
                        responseObj.put("status","success");
                    }else {
                        responseObj.put("status","failure");
                    }
                    res.setContentType("application/json");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter out = res.getWriter();
                    out.write(responseObj.toString());
                    out.close();
                }
            }
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !MDHSettings.getInstance().isOrganizationAdmin()){
                res.sendRedirect("/AuthError.jsp");
            }
        }
        catch(Exception e) {
            // Errors here are only logged, and no error body is written to the client.
            logger.log(Level.SEVERE, "Exception in doPost of PIIServlet : {0}", e.getMessage());
        }
    }
    
    /**
     * Builds {response_status:{status, messages:[{status_code, type, message}]}, gdpr_settings}.
     * For a false status the message carries "500", type failure and the localized failure text.
     * The settings are re-read through PIIUtil using the resource bundle.
     */
    private JSONObject constructResponseObjectForPrivacySettingsUpdate(boolean status, SDResourceBundle bnd) throws Exception {
        JSONObject responseObj = new JSONObject();
        
        JSONObject responseStatusObj = new JSONObject();
        
        JSONObject msgObj = new JSONObject();
        
        if(status) {
            msgObj.put("status_code", UPDATE_SUCCESS_CODE);
            msgObj.put("type", "success");
            msgObj.put("message", bnd.getString("admin.privacysettings.update.successmsg"));
            
            responseStatusObj.put("status", "success");
        }
        else {
            msgObj.put("status_code", UPDATE_FAILURE_CODE);
            msgObj.put("type", "failure");
            msgObj.put("message", bnd.getString("admin.privacysettings.update.failuremsg"));
            
            responseStatusObj.put("status", "failure");
        }
        
        // The single message is wrapped in a one-element array under messages.
        JSONArray msgArr = new JSONArray();
        msgArr.put(msgObj);
        
        responseStatusObj.put("messages", msgArr);
        
        responseObj.put("response_status", responseStatusObj);
        
        responseObj.put("gdpr_settings", piiUtil.getGDPRSettings(bnd));
        
        return responseObj;
    }
}
