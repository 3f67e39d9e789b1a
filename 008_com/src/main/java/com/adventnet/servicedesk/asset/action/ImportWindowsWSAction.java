/*
 * Handles the upload of a standalone workstation audit XML file. It checks the edition and license
 * availability, parses the first uploaded file and passes the document to a discovery task. The
 * outcome is reported through request attributes: success sets isSuccess to "true" and wsId to the
 * returned id, and each failure branch sets isSuccess to "false" plus an operation_failed message.
 * Every return except the edition refusal goes to WMIScanScript, so the same page shows both the
 * form and the result.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.asset.form.ImportWindowsWSForm;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

public class ImportWindowsWSAction extends Action {

    private Logger logger = Logger.getLogger(ImportWindowsWSAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Requests in any other edition are refused before any request attribute is set.
    	if (!MDHSettings.getInstance().isITHelpdesk())
        {
        	return mapping.findForward("AuthError");
        }
        	
        // If licenses are unavailable, the action returns early with license_failed set, so no
        // upload is processed. If the license lookup itself throws, the exception is only logged
        // and processing continues as if a license were available.
        try {
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
			boolean isLicenseCountAvailable = AssetUtil.getInstance().isLicenseCountAvailable();
			 if(!isLicenseCountAvailable)
				{
					request.setAttribute("license_failed", "true");
					return mapping.findForward("WMIScanScript");
				}
		} catch (Exception e1) {
			String message = "Exception while fetching user defined fields.";
			logger.log(Level.SEVERE, message, e1);
		}
        ImportWindowsWSForm iwsf = (ImportWindowsWSForm) form;

        // Processing needs both a submit marker on the form and a multipart file list placed on
        // the request by upload handling; otherwise the page is just redisplayed. Only the first
        // uploaded item is read, so an empty list would make get(0) throw.
        if (iwsf.getCheckSubmit() != null && request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
            UploadedFileItem uploadedFileItem = fileList.get(0);

            // An upload-level error is turned into a message from its error code, and the file is
            // not parsed.
            if (uploadedFileItem.getException() != null) {
                String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
                request.setAttribute("isSuccess", "false");
                request.setAttribute("operation_failed", str);
            } else {
                InputStream stream = null;
                try {
                    stream = uploadedFileItem.getDiskFileItem().getInputStream();
                    // A null document means parsing produced nothing without throwing, and it gets
                    // the same generic error as a failed discovery.
                    Document doc = XMLUtil.parseAndCreateDocument(stream, true);
                    if (doc != null) {
                        String workstation = XMLUtil.getInstance().getWorkstationName(doc);
                        DiscoverNode dno = new DiscoverNode();
                        HashMap os = new HashMap();
                        // DiscoverNode takes its inputs from the map set as the TaskContext user
                        // object: the scan type, the parsed document and the workstation name read
                        // from that document.
                        TaskContext tx = new TaskContext();
                        os.put("SCAN_TYPE", "Standalone audit");
                        os.put("XML_DOC", doc);
                        os.put("WORKSTATIONNAME", workstation);
                        // Only under an MSP license is the Site_Id request parameter passed on as
                        // SITE, exactly as given, which may be null.
                        if(ServiceDeskUtil.getInstance().isMSPLicense()){
                        	String siteId = request.getParameter("Site_Id");
                        	os.put("SITE", siteId);
                        }
                        tx.setUserObject(os);
                        // A null id from discover is reported as a failure.
                        Long wsId = dno.discover(tx);
                        if (wsId != null) {
                            request.setAttribute("isSuccess", "true");
                            request.setAttribute("wsId", wsId);
                        } else {
                            request.setAttribute("isSuccess", "false");
                            request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
                        }
                    } else {
                            request.setAttribute("isSuccess", "false");
                            request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
                    }
                } catch (Exception e) {
                        request.setAttribute("isSuccess", "false");
                        request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
                    e.printStackTrace();
                }
            }
        }

        return mapping.findForward("WMIScanScript");
    }
}
