/*
 * Struts action for the admin pages that add, update and delete software types and software
 * categories, dispatched on the "module" request parameter. Requests are refused with the
 * "AuthError" forward unless the instance is an IT helpdesk with the Assets module enabled, and
 * each of the six changing modules also requires POST. Delete and update branches, and failed
 * adds, write their own plain-text or XML reply and return null so that no page is rendered.
 * Successful adds and the two list views fall through to code that loads every type or category
 * into the request and forwards to the mapping named by the module value.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.form.AddSoftwareInfoForm;
import com.adventnet.servicedesk.setup.util.SoftwareInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddSoftwareInfoAction extends Action {
	private static Logger logger = Logger.getLogger(AddSoftwareInfoAction.class.getName());

	public ActionForward execute(ActionMapping map,ActionForm form,HttpServletRequest req,HttpServletResponse res) throws Exception
	{
        // This check runs before any parameter is read, so a disabled Assets module blocks even
        // the read-only list views.
        if(!(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")))
    {
        return map.findForward("AuthError");
    }
     
		SDResourceBundle bnd = new SDResourceBundle(req);
		logger.log(Level.INFO,"Inside AddSoftwareInfoAction ......... ");
		// The localized admin header text is stored as "tabName" for the forwarded page, which
		// presumably marks the active tab.
		req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.admin"));
		String module = req.getParameter("module");
		System.out.println("module = " + module);
		AddSoftwareInfoForm f = (AddSoftwareInfoForm)form;
		// The empty default is what reaches the "task" attribute when the module matches no branch
		// and no view below.
		String task = new String();
		try
		{
			// A successful add does not return here; it leaves the branch and reaches the
			// list-reload code after the try block.
			if("addswtype".equals(module)) {
				if(!"POST".equals(req.getMethod())){
					return map.findForward("AuthError");
				}
				task = "softwareTypeView";
				Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
				String swtype = req.getParameter("swtype");
				String swtypedesc = req.getParameter("swtypedescription");
				// Boolean.parseBoolean yields false for a missing parameter or any text other than
				// "true" in any case, so the flag is opt-in.
				boolean isCompliaceCalculate = Boolean.parseBoolean(req.getParameter("isCompliaceCalculate"));
				String swtypeid = new SoftwareInfoUtil().addSWType(loggedUser, swtype, swtypedesc, isCompliaceCalculate);
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				// addSWType reports failure by putting "Error :" in its returned string rather
				// than by throwing. The reply is then a localized message with the HTML-encoded
				// type name, and returning null tells Struts the response is already complete.
				if (swtypeid.indexOf("Error :")>=0) {
					PrintWriter pout = res.getWriter();
					pout.print(bnd.getString("sdp.inventory.softwaretype.msg",new Object[]{XSSEncoder.getInstance().encodeHTML(swtype)}));				
					pout.close();		
					return null; 
				}
			} else if("addswcategory".equals(module)) {
				if(!"POST".equals(req.getMethod())){
					return map.findForward("AuthError");
				}
				task = "softwareCategoryView";
				Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
				String swcategory = req.getParameter("swcategory");
				String swcategorydesc = req.getParameter("swcategorydescription");
				String swcategoryid = new SoftwareInfoUtil().addSWCategory(loggedUser, swcategory, swcategorydesc);
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				if (swcategoryid.indexOf("Error :")>=0) {
					PrintWriter pout = res.getWriter();
					pout.print(bnd.getString("sdp.inventory.softwarecategory.msg",new Object[]{XSSEncoder.getInstance().encodeHTML(swcategory)}));				
					pout.close();
					return null;
				}
			} else if("delete_swtype".equals(module)){
				if(!"POST".equals(req.getMethod())){
					return map.findForward("AuthError");
				}
				task = "softwareTypeView";
				String swtypeid = req.getParameter("swtypeid");
				String status = new SoftwareInfoUtil().deleteSWType(swtypeid);
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter pout = res.getWriter();
				System.out.println(" status = " + status);
				// Any status other than exactly "success", including null, produces the status 500
				// XML body; only a "success" string yields status 200.
				if(!"success".equals(status)) {
					pout.print("<result>");
					pout.print("<status>500</status>");
					pout.print("<errorcode>102</errorcode>");
					pout.print("</result>");
				}
				else {
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
				}
				pout.close();
				return null;
			}else if("delete_swcategory".equals(module)){
				if(!"POST".equals(req.getMethod())){
					return map.findForward("AuthError");
				}
				task = "softwareCategoryView";
				String swcategoryid = req.getParameter("swcategoryid");
				String status = new SoftwareInfoUtil().deleteSWCategory(swcategoryid);
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter pout = res.getWriter();
				System.out.println(" status = " + status);
				if(!"success".equals(status)) {
					pout.print("<result>");
					pout.print("<status>500</status>");
					pout.print("<errorcode>102</errorcode>");
					pout.print("</result>");
				}
				else {
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
				}
				pout.close();
				return null;
			}else if("updateswtype".equals(module)){
				if(!"POST".equals(req.getMethod())){
					return map.findForward("AuthError");
				}
				task = "softwareTypeView";
				String swtypeid = req.getParameter("swtypeid");
				String swtype = req.getParameter("swtype");
				String swtypedesc = req.getParameter("swtypedescription");
				boolean isCompliaceCalculate = Boolean.parseBoolean(req.getParameter("isCompliaceCalculate"));
				String status = new SoftwareInfoUtil().updateSWType(swtypeid, swtype, swtypedesc, isCompliaceCalculate);
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter pout = res.getWriter();
				System.out.println(" status = " + status);
				// The "User doesn't exist" error is passed back HTML-encoded and word for word.
				// Every other error becomes the localized software-type message built around the
				// submitted name.
				if (status.indexOf("Error :")>=0) {
					if("Error : User doesn't exist".equals(status)){
						pout.print(XSSEncoder.getInstance().encodeHTML(status));
					}
					else {
						pout.print(bnd.getString("sdp.inventory.softwaretype.msg",new Object[]{XSSEncoder.getInstance().encodeHTML(swtype)}));				
					}
				}
				else {
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
				}
				pout.close();
				return null;
			} else if("updateswcategory".equals(module)) {
				if(!"POST".equals(req.getMethod())){
					return map.findForward("AuthError");
				}
				task = "softwareCategoryView";
				String swcategoryid = req.getParameter("swcategoryid");
				String swcategory = req.getParameter("swcategory");
				String swcategorydesc = req.getParameter("swcategorydescription");
				String status = new SoftwareInfoUtil().updateSWCategory(swcategoryid, swcategory, swcategorydesc);
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter pout = res.getWriter();
				System.out.println(" status = " + status);
				// The error handling matches the type update above, except that it uses the
				// software-category message key.
				if (status.indexOf("Error :")>=0) {
					if("Error : User doesn't exist".equals(status)){
						pout.print(XSSEncoder.getInstance().encodeHTML(status));
					}
					else {
						pout.print(bnd.getString("sdp.inventory.softwarecategory.msg",new Object[]{XSSEncoder.getInstance().encodeHTML(swcategory)}));				
					}
				}
				else {
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
				}
				pout.close();
				return null;
			}
		}
		catch(Exception e){
			e.printStackTrace();
			req.setAttribute("error",e.getMessage());
		}
		// Example: a successful "addswtype" post reaches this point with task "softwareTypeView",
		// stores every type under SWTYPEDETAILS, and forwards to the "addswtype" mapping.
		if(("softwareTypeView".equals(module)) || ("addswtype".equals(module))){
			task = "softwareTypeView";
			req.setAttribute("SWTYPEDETAILS", new SoftwareInfoUtil().getAllSWTypeDetails(null));
		}else if(("softwareCategoryView".equals(module)) || ("addswcategory".equals(module))){
			task = "softwareCategoryView";
			req.setAttribute("SWCATEGORYDETAILS", new SoftwareInfoUtil().getAllSWCategoryDetails(null));
		}
		System.out.println("Hurray+++++++++"+task);
		req.setAttribute("task", task);
		// The forward name is the raw module value, so each view or add module needs its own
		// forward entry in the Struts mapping.
		return map.findForward(module);
	}
}
