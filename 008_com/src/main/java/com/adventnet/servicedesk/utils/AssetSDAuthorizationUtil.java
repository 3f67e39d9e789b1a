/*
 * Decides which quick-create links and top tabs an asset user sees, and whether a requested tab
 * page may be shown. Every decision reads the current user's type and roles from the
 * ServiceDeskUtil singleton and labels from the request's resource bundle. Both menu methods
 * return maps from a localized label to a target URL or JavaScript action, ordered by CompareImpl.
 * checkIfAuthorizedPage reads the tabName and technicianAllowed request attributes, which must be
 * set before it is called.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.common.CompareImpl;

import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class AssetSDAuthorizationUtil implements SDAuthorizationUtil
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	public static AssetSDAuthorizationUtil authUtil = null;
	
	public AssetSDAuthorizationUtil() throws Exception
	{
		
	}
	
	public static AssetSDAuthorizationUtil getInstance() throws Exception
	{
		if(authUtil == null)
			authUtil = new AssetSDAuthorizationUtil();
		return authUtil;
	}
	
	/**
	 * Builds the map in a fixed order of checks. Because keys are labels, two entries with the
	 * same localized text keep only the later URL.
	 */
	public TreeMap showLinksForUser(HttpServletRequest request) throws Exception
	{
		TreeMap newLinkProp = new TreeMap(new CompareImpl());
		ResourceBundle bnd =  ResourcesUtil.getInstance().getResourceBundle(request);
		
		String typeOfUser = ServiceDeskUtil.getInstance().getUserType();
		String ShowTask = ServiceDeskUtil.getInstance().showTask();
		
		// The problem and change links need both the module switched on and the matching role,
		// checked through isUserPermitted.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isUserPermitted(request, "CreateProblems"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newproblem"),"AddNewProblem.cc");
		}
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && isUserPermitted(request, "CreateChanges"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newchange"),"AddNewChange.cc");
		}
		// A requester gets the new-event link only when showTask is non-null and not false, and
		// never gets the new-task link; any other user type, including null, gets both.
		if(typeOfUser != null && typeOfUser.equals("Requester"))
		{
		if((ShowTask != null) && (!ShowTask.equals("false")))
		{
			newLinkProp.put(bnd.getString("sdp.events.newevent"),"javascript:NewWindow('ReminderDisplay.do?from=Common','RemDisplay','500','500','yes','center');closeDialog();");
		}
		}
		else
		{
		newLinkProp.put(bnd.getString("sdp.events.newevent"),"javascript:NewWindow('ReminderDisplay.do?from=Common','RemDisplay','500','500','yes','center');closeDialog();");
		
		newLinkProp.put(bnd.getString("sdp.header.newtask"),"javascript:NewWindow('/tasks/CUDTask.jsp?MODE=New','RemDisplay','800','300','yes','center');closeDialog();");	
		}
		
		if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newsolution"),"AddSolution.do");
		}
		
		if( ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))
		{											 
			newLinkProp.put(bnd.getString("sdp.header.newasset"),"AssetDef.do?mode=get");
			newLinkProp.put(bnd.getString("sdp.header.newworkstation"),"ManualNodeAddition.do?mode=get");
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) 
		{
			newLinkProp.put(bnd.getString("sdp.header.newpo"),"PurchaseOrder.do?mode=newPO");
		}
		
		if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateContract")) 
		{
		newLinkProp.put(bnd.getString("sdp.header.newcontract"),"ContractDef.do");
		}
		// SDAdmin alone unlocks the requester, product and vendor creation links.
		if( ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			newLinkProp.put(bnd.getString("sdp.header.newrequester"),"RequesterDef.do?toShowView=addForm");
	                newLinkProp.put(bnd.getString("sdp.header.newproduct"),"ProductDef.do?mode=add_new&toShowView=addForm");
	                newLinkProp.put(bnd.getString("sdp.header.newvendor"),"VendorDef.do?mode=vendor_view&toShowView=addForm");
		}
		
		return newLinkProp;
		
	}
	
	/**
	 * Home is added unconditionally; each other tab depends on one role or on the user type.
	 */
	public TreeMap showTabsForUser(HttpServletRequest request) throws Exception
	{
		ResourceBundle bnd =  ResourcesUtil.getInstance().getResourceBundle(request);
		TreeMap tabProperty = new TreeMap(new CompareImpl());
		
		tabProperty.put(bnd.getString("sdp.header.home"),"AssetHomePage.do");
		String utype = ServiceDeskUtil.getInstance().getUserType();
		
		if( ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
		{
			tabProperty.put(bnd.getString("sdp.header.inventory"),"InventoryHome.do");
		}
		
		if( ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder"))
		{
			tabProperty.put(bnd.getString("sdp.header.purchase"),"PurchaseOrderList.do");
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract"))
	          {
		    tabProperty.put(bnd.getString("sdp.header.contracts"),"ContractView.do?contractMode=contractListView");
	          }
	        if(ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))
	          {
		    tabProperty.put(bnd.getString("ae.cmdb"),"BusinessView.do");
	          }
	        
	        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
	          {
		    tabProperty.put(bnd.getString("sdp.header.admin"),"AdminHome.do");
	          }
	        
		if( ServiceDeskUtil.getInstance().isUserContainsRole("ViewReports"))
		{
			tabProperty.put(bnd.getString("sdp.header.reports"),"CustomReportHandler.do");                       
		}
		
		if(utype != null && utype.equals("Requester"))
		{
			// The user id is embedded in the URL so the requester edits only their own record.
			tabProperty.put(bnd.getString("sdp.header.mydetails"),"RequesterDef.do?id="+ServiceDeskUtil.getInstance().getUserId().toString()+ "&showUserDetails=true&mode=edit");
		}
		
		if(utype != null && utype.equals("Technician"))
		{
			tabProperty.put(bnd.getString("sdp.header.community"),"Support.do");                       
		}
		
		return tabProperty;
		
	}
	
	/**
	 * The request argument is not consulted; the answer is just whether the user holds a role
	 * named operationName.
	 */
	public boolean isUserPermitted(HttpServletRequest request , String operationName) throws Exception
	{
		boolean isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole(operationName);
		return isAllowed;
	}
	
	
	/**
	 * Returns false as soon as the technicianAllowed attribute is exactly false, before any role
	 * is looked at.
	 */
	public boolean checkIfAuthorizedPage(HttpServletRequest request)
	{
		try
		{
			String  isTechnicianAllowed = (String)request.getAttribute("technicianAllowed");  
		if (isTechnicianAllowed != null && isTechnicianAllowed.equals("false"))
	        {
		return false;
	       }
	    	String utype = ServiceDeskUtil.getInstance().getUserType();
	    	List role = ServiceDeskUtil.getInstance().getRole();
		String tabName = (String)request.getAttribute("tabName");
		
		ResourceBundle bnd =  ResourcesUtil.getInstance().getResourceBundle(request);
		// Requesters are refused six tabs outright whatever their roles. For example, a requester
		// whose tabName equals the reports label gets false, while any other tab returns true.
		if(utype.equals("Requester")) 
		{
			if( tabName.equals(bnd.getString("sdp.header.community"))||tabName.equals(bnd.getString("sdp.header.reports")) || tabName.equals(bnd.getString("sdp.header.admin")) || tabName.equals(bnd.getString("sdp.header.inventory")) || tabName.equals(bnd.getString("sdp.header.purchase")) || tabName.equals(bnd.getString("sdp.header.contracts")) )
			{
				System.out.println("<h1> You are not authorized to view this page<h1><br><br><a href=javascript:history.go(-1)>Go Back</a> ");
				return false;
			}
			else
			{
			return true;
			}
		}
	              
		else
		{
			if( tabName.equals(bnd.getString("sdp.header.home")) && tabName.equals(bnd.getString("sdp.header.community")))
	    		{
				return true;
	    		}
				else if(tabName.equals(bnd.getString("sdp.header.requests"))&& !(role.contains("ViewRequests")) ) 
	    		{
				System.out.println("2 You are not authorized to view this page");
				return false;
	    		}
	    		else if((tabName.equals(bnd.getString("sdp.header.solutions")))&& !(role.contains("ViewSolutions"))) 
	    		{
				System.out.println("3 You are not authorized to view this page");
				return false;
	    		}
				else if(tabName.equals(bnd.getString("sdp.header.inventory"))&&!(role.contains("ViewInventoryWS")) ) 
	    		{
		      		System.out.println("4 You are not authorized to view this page");
				return false;
	    		}
				else if( tabName.equals(bnd.getString("sdp.header.purchase"))&&!(role.contains("ViewPurchaseOrder")) && !(role.contains("ViewPR")) ) 
	    		{
    				System.out.println("5 You are not authorized to view this page");
				return false;
   	            	}
				else if( tabName.equals(bnd.getString("sdp.header.contracts"))&&!(role.contains("ViewContract"))) 
	    		{
				System.out.println("6 You are not authorized to view this page");
				return false;
	    		}
				else if(tabName.equals(bnd.getString("sdp.header.admin"))&& !(role.contains("SDAdmin")) && !(role.contains("SDSiteAdmin"))) 
	    		{
		                System.out.println("7 You are not authorized to view this page");
				return false;
	    		}
				else if(tabName.equals(bnd.getString("sdp.header.reports"))&&!(role.contains("SDAdmin")) && !(role.contains("ViewReports")))
	    		{
				System.out.println("8 You are not authorized to view this page");
				return false;
	    		}
				else
				{
				// Any tab not listed above, including an unknown name, is allowed.
				return true;
				}
	      	}
		
		}
	catch(Exception e)
   		{
      		e.printStackTrace();
      		return false;
   		}     
   	}
}
