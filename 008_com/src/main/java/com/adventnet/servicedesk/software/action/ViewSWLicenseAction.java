/*
 * Struts action that shows one software license: after a role check it loads the license details
 * for the resourceId request parameter into the request. When those details name a software-info
 * record, it also looks up a workstation name for the page. Any failure while loading is logged
 * and added as a failure message, and the request still goes on to the license details view.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewSWLicenseAction extends Action{
	
	private static Logger logger = Logger.getLogger(ViewSWLicenseAction.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException, Exception 
	{		
		// Users without the ViewInventoryWS role go to the AuthError forward before any request
		// attribute is set or any data is read.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
		logger.log(Level.INFO, "Form passed is : "+form);
		String resourceId = request.getParameter("resourceId");
		request.setAttribute("resourceId", resourceId);
		try{
			// Long.valueOf throws NumberFormatException for a missing or non-numeric resourceId,
			// and the catch below turns that into a failure message rather than an error page.
			Hashtable licenseInfo = AssetUtil.getInstance().getLicenseInformation(Long.valueOf(resourceId), false);
			request.setAttribute("licenseInfo", licenseInfo);
			// The workstation lookup runs only when the license info holds a softwareInfoId;
			// otherwise wsName is never set.
			if(licenseInfo.get("softwareInfoId") != null){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
				sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
				sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
				String[] wsId = {"WORKSTATIONID"};
				Join join = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, 1);
				sql.addJoin(join);
				Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), licenseInfo.get("softwareInfoId"),0);
				sql.setCriteria(cri);
				DataObject dObj = DataAccessUtil.getInstance().get("SystemInfo", cri);
				// wsName is taken from the first SystemInfo row only when the fetched data
				// contains that table, so finding no workstation leaves the attribute unset.
				if(dObj.containsTable("SystemInfo")){
					request.setAttribute("wsName", dObj.getFirstRow("SystemInfo").get("WORKSTATIONNAME"));
				}
			}
		}catch(Exception e){
			String message = "Problem while displaying Software License details";
			logger.log(Level.SEVERE,message,e);
			ServiceDeskUtil.addFailureMessage(request, message,true);
		}
		return mapping.findForward("displayLicenseDetails");
	}
}
