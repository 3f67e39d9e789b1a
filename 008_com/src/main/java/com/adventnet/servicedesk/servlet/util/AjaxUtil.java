/*
 * Finds which domains a login name belongs to and returns them as one string joined with "|";
 * APIUtil.analyzeLoginFailureRootCause calls both search methods. searchDomain reads AaaLogin
 * through SDUser and then either DomainInfo or LDAPAdapter, chosen by whether AD authentication is
 * on. searchLocalAuthDomain reads AaaLogin directly, or through the portal technician tables on
 * asset builds, with an optional account filter. Both check the two AuthenticationUtil flags first
 * and return null or the marker "showAllDomains" without querying. Query errors are logged, and
 * the list built so far, possibly null, is returned.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

public class AjaxUtil {

	private static AjaxUtil ajaxUtil = null;
	private static java.util.logging.Logger logger =
	        java.util.logging.Logger.getLogger(AjaxUtil.class.getName());
    private AjaxUtil(){}
	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls cannot build
	 * two.
	 */
	public static synchronized AjaxUtil getInstance() throws Exception {
    	if(ajaxUtil==null){
    		ajaxUtil = new AjaxUtil();
    	}
        return ajaxUtil;
    }
	
	public String searchDomain(String search) {

		// Both flag checks run before any query: dropdown off yields null, filtering off yields
		// the fixed marker "showAllDomains".
		if (!AuthenticationUtil.isDomainDropdownEnabled()) {
			return null;
		} else if (!AuthenticationUtil.isDomainFilteringEnabled()) {
			return "showAllDomains";
		} else {
			String strDomainList = null;
			int domainCount = 0;

			try {

				SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
				sql.addSelectColumn(new Column("AaaLogin", "*"));
				Join IdJoin = new Join("AaaLogin", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);

				boolean adAuthEnabled = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
				Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"), search, 0, false);
				Join DomainJoin = null;
				Criteria crt3 = null;
				// With AD on, the login's DOMAINNAME must match a DomainInfo row reached through
				// SDUser.DOMAIN_ID, and crt3 adds the ISPUBLIC condition; otherwise crt3 requires
				// the user's LDAPAdapter row to have ISIMPORTED "true".
				if (adAuthEnabled) {
					DomainJoin = new Join("SDUser", "DomainInfo", new String[] { "DOMAIN_ID" }, new String[] { "DOMAINID" }, 1);
					crt1 = crt1.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), new Column("DomainInfo", "DOMAINNAME"), 2));
					crt3 = new Criteria(new Column("DomainInfo", "ISPUBLIC"),"true",2);	//No I18N
				} else {
					DomainJoin = new Join("SDUser", "LDAPAdapter", new String[] { "LDAP_ID" }, new String[] { "LDAP_ID" }, 1);
					crt3 = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"),"true",0);	//No I18N
				}

				// Rows come back sorted on DOMAINNAME ascending, so the joined list keeps that
				// order.
				SortColumn sortColumn = new SortColumn(new Column("AaaLogin","DOMAINNAME"),true);
				sql.addSortColumn(sortColumn);   
				crt1 = crt1.and(crt3);
				sql.addJoin(IdJoin);
				sql.addJoin(DomainJoin);
				sql.setCriteria(crt1);
				logger.log(Level.FINE," Query to fetch domain name for given loginname {0} ",RelationalAPI.getInstance().getSelectSQL(sql));
				DataObject daob = ResourcesUtil.getInstance().get(sql);
				Iterator it = daob.getRows("AaaLogin");
				int intPos = 0;

				// Each row adds one entry: the first starts the list, later ones are appended
				// after "|", and the placeholder "-" is shown as "Not in Domain". Example: rows
				// read as "-" then "ACME" give "Not in Domain|ACME".
				while (it.hasNext()) {
					Row r = (Row) it.next();
					String strData = null;
					strData = (r.get("DOMAINNAME").toString());
					if ((strData != null) && ("-".equals(strData)))
					{
						strData = "Not in Domain";
					}
					if (intPos == 0) {
						strDomainList = strData;
						domainCount = 1;
					} else {
						strDomainList = strDomainList + "|" + strData;

						domainCount++;
					}
					intPos++;
				}

			} catch (Exception domainNameSearch) {
				// Only the message is logged, at INFO; the method then returns the partial list or
				// null.
				logger.log(Level.INFO,domainNameSearch.getMessage());
			}

			return strDomainList;
		}
	}

	/**
	 * Delegates with a null accountId, which skips the account joins below.
	 */
	public String searchLocalAuthDomain(String search) 
	{
		return searchLocalAuthDomain(search, null);
	}
	public String searchLocalAuthDomain(String search , String accountId) 
	{
		
		if(!AuthenticationUtil.isDomainDropdownEnabled())
		{
			return null;
		}
		else if(!AuthenticationUtil.isDomainFilteringEnabled())
		{
			return "showAllDomains";
		}
		else
		{
			String strDomainList = null;
			int domainCount = 0;
			try
			{
				SelectQueryImpl sql1 = null;
				
				// On asset builds the query starts at PortalTechnicians and reaches AaaLogin
				// through PortalUsers and SDUser; otherwise it reads AaaLogin directly.
				if(!ServiceDeskUtil.getInstance().isAssetBuild())
				{
					sql1 = new SelectQueryImpl(new Table("AaaLogin"));
				}
				else
				{					
					sql1 = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
					String sduser_userId_Col[] = {"USERID"};
					String aaalogin_userId_Col[] = {"USER_ID"};
					sql1.addJoin(new Join("PortalTechnicians","PortalUsers", new String[] {"ID"}, new String[] {"ID"}, 1));
					sql1.addJoin(new Join("PortalUsers","SDUser", new String[] {"USERID"}, new String[] {"USERID"}, 1));
					Join sdUser_aaalogin_join = new Join("SDUser", "AaaLogin", sduser_userId_Col, aaalogin_userId_Col, 1);
					sql1.addJoin(sdUser_aaalogin_join);
				}
				sql1.addSelectColumn(new Column("AaaLogin", "*"));
				Criteria crt5 = new Criteria(new Column("AaaLogin", "NAME"), search, 0,false);
							
				// Joins login to department, department to site and site to account, then keeps
				// rows whose AccountSiteMapping.ACCOUNTID matches accountId.
				if(ServiceDeskUtil.getInstance().isMSPLicense() && accountId != null)
				{
					Join userDept = new Join("AaaLogin","UserDepartment", new String[] {"USER_ID"} ,new String[] {"USERID"} ,2);
					Join deptSite = new Join("UserDepartment","DepartmentDefinition", new String[] {"DEPTID"} ,new String[] {"DEPTID"} ,2);
					Join siteAccount = new Join("DepartmentDefinition","AccountSiteMapping",new String[] {"SITEID"},new String[] {"SITEID"} ,2);
					
					sql1.addJoin(userDept);
					sql1.addJoin(deptSite);
					sql1.addJoin(siteAccount);
					
					Criteria crit = new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accountId, 0);
					
					crt5 = crt5.and(crit);
				}
				
				sql1.setCriteria(crt5);
				SortColumn sortColumn1 = new SortColumn(new Column("AaaLogin","DOMAINNAME"),true);
				sql1.addSortColumn(sortColumn1);
				// Prints the generated SELECT to standard output; searchDomain logs its query at
				// FINE instead.
				System.out.println(RelationalAPI.getInstance().getSelectSQL(sql1));
				
				DataObject daob = ResourcesUtil.getInstance().get(sql1);
				Iterator it = daob.getRows("AaaLogin");
				String strData = null;
				boolean bolNotInDomain = false;
				int intPos = 0;
	
				// A null DOMAINNAME sets bolNotInDomain, which stays set for the rest of the loop;
				// once set, every later row goes through the else branch.
				while(it.hasNext()) 
				{
					Row r = (Row) it.next();
					if(r.get("DOMAINNAME") != null)
					{
						strData = (r.get("DOMAINNAME").toString());
						if((strData != null) && ("-".equals(strData)))
						{
							strData = "Not in Domain";
						}
					}
					else
					{
						bolNotInDomain = true;
					}
					
					if((intPos == 0) && ! bolNotInDomain)
					{
						strDomainList = strData;
						domainCount = 1 ;
					}
					else
					{
						if(strDomainList != null)
						{
							strDomainList = strDomainList + "|" + strData;
							domainCount++;
						}
						else
						{
							strDomainList = strData;
						}
					}
					intPos++;
				}
				// Any number of null-domain rows add one "Not in Domain" entry at the end.
				// Example: a single row with null DOMAINNAME leaves the list null in the loop, so
				// the result is just "Not in Domain".
				if(bolNotInDomain )
				{
					if(strDomainList!=null)
					{
						strDomainList = strDomainList + "|Not in Domain";
					}
					else
					{
						strDomainList = "Not in Domain";
					}
				}
			}
			catch(Exception ee)
			{
				logger.log(Level.INFO,ee.getMessage());
			}
		
			return strDomainList;
		}
	
}
	
	public String showAllPublicDomains()
	{
		// Starts from "Not in Domain" and appends each key of the TreeMap from
		// AssetUtil.getAllDomainForLogin in sorted key order. Example: keys "ACME" and "BETA" give
		// "Not in Domain|ACME|BETA". On an exception it returns what was built so far, at least
		// "Not in Domain".
		String strDomainList = "Not in Domain";
		try
		{
			TreeMap tm = AssetUtil.getInstance().getAllDomainForLogin();
			Set set = tm.keySet();
			Iterator it1 = set.iterator();
			while(it1.hasNext())
			{
				String strData = (String)it1.next();
				strDomainList = strDomainList + "|" + strData ;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.INFO,"Exception in getting all domains name");
		}
		return strDomainList;
	}

}
