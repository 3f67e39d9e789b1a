/*
 * Handles POST requests from a remote data source: each call is first authenticated by an API key
 * whose technician must hold the SDAdmin role, then either returns the site list as JSON or stores
 * an uploaded data file under the server's remotedata folder and registers it for a site. The
 * operation name comes from a request parameter, falling back to a header of the same name.
 * Rejections set status 406 plus a response header whose name describes the cause, mostly with the
 * value "true".
 */
package com.adventnet.servicedesk.discoveryServlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class RemoteDataServlet extends HttpServlet 
{
    private static Logger logger = Logger.getLogger(RemoteDataServlet.class.getName());
    private static HashMap remoteServerKeys = new LinkedHashMap();
    
    /**
     * Each rejection path sets its status and header and returns at once, so later steps never run
     * for a refused request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
    {
        logger.log(Level.INFO," Scan Data iServlet's doPost called ... ");
        
        BufferedOutputStream bos = null; 
        ObjectOutputStream ostream = null; 

        try 
        {    
            // If both the parameter and the header are absent, the request is still authenticated
            // but matches neither branch, so nothing is written to the response.
            String operation = request.getParameter("operation");        
            if(operation == null){
                operation = request.getHeader("operation");
            }
            
            String siteName  = request.getParameter("siteName");        
            request.getParameter("accountName");
            String buildNumber =request.getParameter("buildnumber");
            String apiKey = request.getParameter("apiKey");
            // A missing or empty key is refused before any lookup, with a header distinct from the
            // authentication failure.
            if(apiKey==null||"".equals(apiKey)){
                response.setStatus(406);
                response.setHeader("API Key Missing", "true");
                return;
            }
            DataObject keyDO = null;
            try{
                // An SDPAPIException here is answered the same way as a key that resolves to
                // nothing.
                keyDO = SDPAPIUtil.getInstance().authenticateTech(apiKey) ;
            }catch(SDPAPIException apie){
                logger.log(Level.INFO,"Exception in API Key authentication : "+apie.getMessage());
                response.setStatus(406);
                response.setHeader("Authentication Failed", "true");
                return;
            }
            
            // Starts true and is cleared only when the key lookup returns no rows or the
            // technician id is -1.
            boolean authenticated = true;
            
            if(keyDO == null || keyDO.isEmpty()){
            	authenticated=false;
            }
            else
	            {
                Long userId = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
                if(userId == -1){
                    authenticated = false;
                }else{
                	logger.log(Level.FINE, "UserId: " + userId);
                    // A valid key without the SDAdmin role is refused with its own header, so
                    // callers can tell missing privilege from a bad key.
                    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId)){
                        logger.log(Level.INFO, "Not enough privilege to add asset");
                        response.setStatus(406);
                        response.setHeader("Not enough privilege to add asset", "true");
                        return ;
                    }
                	
                }
            }
            
            if(!authenticated){
                response.setStatus(406);
                response.setHeader("Authentication Failed", "true");
                return ;
            }    
                                    
            if("GetSites".equals(operation)) 
                {                   
                    response.setContentType("application/json");
                    response.setCharacterEncoding("utf-8");
                PrintWriter pout = response.getWriter();
                Map map = new HashMap();
                // Site ids map to names; org.json turns the Long keys into string keys in the JSON
                // output.
                map.putAll(ServiceDeskUtil.getInstance().getAllSite(true));
                    if(!ServiceDeskUtil.isMSPLicense())
                    {
                        // Without an MSP license an extra entry with id 0 and the localized "no
                        // site" label is added.
                        map.put(new Long(0), ResourcesUtil.getInstance().getResourceBundle(request).getString("common.site.nosite"));
                    }
                JSONObject site = new JSONObject(map);
                pout.print(site);
                pout.flush();
                pout.close();
                }
            else if("PushData".equals(operation)) 
            {
                    Long siteId = null;
                String filePath = null;
                String completePath = null;
                    // The literal text "null" counts as absent; an unparsable value such as "abc"
                    // only prints a stack trace and leaves siteId null.
                    if(request.getParameter("siteId") != null && (!"null".equalsIgnoreCase(request.getParameter("siteId")))){
                        try{
                            siteId = new Long(request.getParameter("siteId"));
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    // The name is looked up only when no usable id was given, so with siteId "abc"
                    // and siteName "Head Office" the site is found by name; an unknown name
                    // refuses the request.
                    if(siteName != null && (!"null".equalsIgnoreCase(siteName)) && siteId==null){                        
                        Criteria c = new Criteria(new Column("SDOrganization","NAME"), siteName, 0);
                        DataObject  siteDO  = DataAccessUtil.getInstance().get("SDOrganization", c);                        
                        if(siteDO.containsTable("SDOrganization")==false){
                            response.setStatus(406);
                            response.setHeader("Site Not Available", "true");
                        	return ;
                        }
                        siteId = (Long)siteDO.getFirstValue("SDOrganization","ORG_ID");
                    }       
                    // The check runs only when the client sends a build number; 0 lets the push
                    // continue.
                    if(buildNumber != null){
                    int buildCompatibility = ExportImportUtil.getInstance().checkBuildCompatabilityForImport(buildNumber);
                    logger.log(Level.INFO,"buildCompatibility :: "+buildCompatibility);
                    if(buildCompatibility != 0)
                    {
                        response.setStatus(406);
                        // A result of -1 asks for the remote side to be upgraded, and any other
                        // nonzero result for the central side; the header value carries this
                        // server's build number either way.
                        if(buildCompatibility == -1)
                        {
                            response.setHeader("Build doesnt match, upgrade remote", SDDataManager.getInstance().getBuildNumber());
                        }
                        else
                        {
                            response.setHeader("Build doesnt match, upgrade central", SDDataManager.getInstance().getBuildNumber());
                        }
                        return ;
                    }
                    }               
                   // Uploads are refused while scheduled compliance calculation is running, and
                   // the refusal is also written to the system log.
                   if(!ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning())
                   {
                        // completePath starts as the directory and only gets the file name
                        // appended once an upload is present.
                        filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "remotedata" + File.separator ;
                            completePath = filePath;
                        boolean isValid = false;
                        // Without the multipart attribute no file is stored and no error status is
                        // set, so the request ends without a 406. Only the first uploaded item is
                        // read.
                        if(request.getAttribute("MULTIPART_FORM_REQUEST")!=null)
                        {
                            ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                            UploadedFileItem uploadedFileItem = fileList.get(0);        
                            if(uploadedFileItem.getException()!=null)
                            {
                                AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
                                ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exportImort.centralData.failedMessage");
                                response.setStatus(406);
                                response.setHeader("Writing to file failed", "true");
                                return ;
                            }
                            String fileName = uploadedFileItem.getFileName();
                            // The name returned here, not the client's original name, is used for
                            // both the stored file and the registration below.
                            fileName=AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
                            File f = new File(completePath);
                            // The directory is created before copying, so the first upload on a
                            // fresh server does not fail for a missing folder.
                            f.mkdirs();
                            completePath = completePath + fileName;     
                            FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(completePath));
                            isValid = true;         
                            // siteId may still be null here when the client sent neither a usable
                            // siteId nor a siteName.
                            ExportImportUtil.getInstance().populateCentralDetails(fileName, siteId);                             
                        }
                    }
                   else{
                       ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Remote data", "Unable to scan, CAUSE : Schedule compliance is running", "", 2, 4);
                       logger.log(Level.INFO,"schedule compliance is running when Export and push action ---> execute.");
                       response.setStatus(406);
                          response.setHeader("compliance running", "true");
                          return ;
                   }
            }            
        } catch (Exception e) {
            e.printStackTrace();
            response.setHeader("Writing to file failed", "true");
        }
        finally{            
                    try {
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (ostream != null) {
                            ostream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
         }
    }
}
