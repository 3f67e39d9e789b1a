/*
 * Turns a chart drill-down into a list-view forward. When columnNames is given, it stores
 * SEARCH_COLUMN and SEARCH_VALUE state on the SoftwareView view context, mapping the localized
 * compliance label back to fixed English names. It then forwards to /SoftwareListView.do, adding
 * SWType and SWComplainceType ids when both type and compliance values were found. Without
 * columnNames, it forwards to the workstation list view with filterColumn, filterValue and
 * operator "2".
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SWDrillDownAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {		

		ViewContext viewCtx = ViewContext.getViewContext("SoftwareView", "SoftwareView", request);
		String columnNames = request.getParameter("columnNames");
		if(columnNames!=null){
			viewCtx.setStateParameter("SEARCH_COLUMN", request.getParameter("columnNames"));
			int indexOfComp = -1;
			int indexOfType = -1;
			int indexOfMfg = -1;
			String swtype = null, swCompType = null, swManufacturer = null;


			if(columnNames.indexOf("ComplianceType")!=-1 && columnNames.indexOf("Type")!=-1){
				String[] columnNameArr = columnNames.split(",");
				for(int i=0;i<columnNameArr.length;i++){
					if(columnNameArr[i].startsWith("ComplianceType")){
						indexOfComp = i;
					}else if(columnNameArr[i].startsWith("Type")){
						indexOfType = i;
					}else if(columnNameArr[i].startsWith("Manufacturer")){
						indexOfMfg = i;
					}
				}
			}

			String paramString = null;

			// Parses the raw query string itself; if several parameters start with columnValues,
			// each overwrites SEARCH_VALUE and the last one wins.
			String[] params = request.getQueryString().split("&");
			for(int i=0;i<params.length;i++){
				if(params[i].startsWith("columnValues")){
					// Takes the text after the first '=' and URL-decodes it as UTF-8.
					String paramValue = URLDecoder.decode(params[i].split("=")[1], "UTF-8");// NO I18N

					SDResourceBundle bnd = new SDResourceBundle(request);
					paramString = null;
					// The regex #\$# splits on the literal separator "#$#"; for example
					// "L#$#M#$#T", where L is the localized compliant label, gives compliance
					// "Compliant", manufacturer "M", type "T" and SEARCH_VALUE
					// "Compliant#$#M#$#T".
					String[] pValues = paramValue.split("#\\$#"); // NO I18N
					if(pValues!=null && pValues.length>0){
						swCompType = paramValue.split("#\\$#")[0]; // NO I18N

						// A label that matches none of the three localized strings is passed on
						// unchanged.
						if((bnd.getString("sdp.asset.software.underlicensed")).equals(swCompType)) {
							swCompType = "Under Licensed";
						} else if((bnd.getString("sdp.asset.software.overlicensed")).equals(swCompType)) {
							swCompType = "Over Licensed";
						} else if((bnd.getString("sdp.asset.software.compliant")).equals(swCompType)) {
							swCompType = "Compliant";
						}
						paramString = swCompType;
					}
					if(pValues!=null && pValues.length>1){
						swManufacturer = paramValue.split("#\\$#")[1]; // NO I18N
						paramString = paramString+"#$#"+swManufacturer;  // NO I18N
					}
					if(pValues!=null && pValues.length>2){
						swtype = paramValue.split("#\\$#")[2]; // NO I18N
						paramString = paramString + "#$#" + swtype; // NO I18N
					}

					viewCtx.setStateParameter("SEARCH_VALUE", paramString);
				}
			}

			if(request.getParameter("pieChartSectionIndex")!=null){
				viewCtx.setStateParameter("PIESECTIONINDEX",request.getParameter("pieChartSectionIndex"));
			}



			ActionForward af = new ActionForward("/SoftwareListView.do");
			String path = af.getPath();
			// swtype is set only when the value had three parts, so the ids are added only for a
			// full compliance/manufacturer/type triple.
			if(swtype!=null && swCompType!=null){
				Long swCompTypeL = new SoftwareUtil().getSWComplianceTypeId(swCompType);
				Long swtypeL = new SoftwareRepository().getSoftwareTypeId(swtype);
				path = path+"?SWType="+swtypeL+"&SWComplainceType="+swCompTypeL;
				af = new ActionForward(path);
			}


			return af;
		}else{

			String filterColumn = request.getParameter("filterColumn");
			String filterValue = request.getParameter("filterValue");

			// The operator code is passed on as the string "2".
			String filterOperator = new Long(2L).toString();

			// The filter column and value go into the path as received.
			return new ActionForward("/WorkstationListView.do?mode=get&cSearch=true&FC="+filterColumn+"&FO="+filterOperator+"&FV="+filterValue);
		}		
	}	
}
