package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.mindrot.jbcrypt.BCrypt;

public class UserAdminUtil {
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

	public String getFileProtectPassword(Long userId,Boolean generate){
		String password = null;
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDUser"));
			Column column1 = Column.getColumn("SDUser","USERID");
			Criteria cri = new Criteria ( column1, userId, 0 );
			sqi.setCriteria(cri);
			sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sqi);
			if(dObject.containsTable("SDUser")){
				Row row = dObject.getRow("SDUser");
				password = (String) row.get("FILE_PROTECT_PASSWORD");
			}

			if(String.valueOf(password).equalsIgnoreCase("null") && generate){			
				password = ServiceDeskUtil.getInstance().getUserRandomPassword();
				if(password.length() > 15){
					password = password.substring(0,15);
				}
				addFileProtectPassword(userId,password);
			}

		}catch(Exception e){
			logger.log(Level.INFO, " Exception while getting file Protection password for userID " + userId);
		}
		return password;
	}

	private DataObject setQueueAssociation( String[] associatedQueues, Object userID) throws Exception
	{
		try{
			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("QueueDefinition") );
			sql.addJoin( new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1) );
			Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"),"refer",0);
			crittemp=crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),new Integer(4),0));
			sql.setCriteria(crittemp);

			sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
			DataObject dob1 =      DataAccessUtil.getInstance().get(sql);
			Column dcolumn=    new DerivedColumn("QUEUEID",sql);

			logger.log(Level.FINE,"sites for association :: : "+RelationalAPI.getInstance().getSelectSQL(sql)+"\nsq object:{0}",sql);
			Criteria cri = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),(Long)userID,0 );
			if(!dob1.getRows("QUEUEID").hasNext())
			{
				cri=cri.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"),dcolumn,9));
			}
			ResourcesUtil.getInstance().delete(cri );
		}
		catch(Exception e){
			e.printStackTrace();
		}

		try{//Deleting escalation rules set the user in QueueEscalation table,while de configuring sites
			SelectQueryImpl subquery = new SelectQueryImpl(Table.getTable("QueueEscalation"));
			if(associatedQueues!=null){
				subquery.setCriteria(new Criteria(Column.getColumn("QueueEscalation","QUEUEID"),associatedQueues,9));
			}
			subquery.addSelectColumn(Column.getColumn("QueueEscalation","ESCALATETOID"));
			Column esctoID = new DerivedColumn("ESCALATETOID",subquery);

			Criteria delGrEscalationCri = new Criteria(Column.getColumn("EscalateToN","USERID"),userID,0);
			delGrEscalationCri = delGrEscalationCri.and(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),esctoID,8));
			ResourcesUtil.getInstance().delete(delGrEscalationCri);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if( associatedQueues != null )
		{
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			for( int i = 0; i < associatedQueues.length; i++ )
			{
				Row queue = new Row( "Queue_Technician");
				queue.set( "TECHNICIANID", ( Long )userID);
				queue.set("QUEUEID", Long.parseLong( associatedQueues[ i ] ));
				dObj.addRow( queue );
			}
			return ResourcesUtil.getInstance().add( dObj );
		}
		return null;
	}
	/**
	 * Associates the Technician/Process Admin with the Sites
	 * @param associatedSites
	 * @param isAdmin
	 * @param userID
	 * @param isAssetExplorer
	 */
	private DataObject setSiteAssociation( String[] associatedSites, String isAdmin, Object userID,boolean isAssetExplorer ) throws Exception{

		if( associatedSites == null )
		{
			return ( DataObject )null;
		}
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		int length = associatedSites.length;
		List referList = null;
		for( int i = 0; i < length; i++ )
		{
			if (associatedSites[i]==null || (associatedSites[i].equals("null") && isAssetExplorer) || associatedSites[i].equals("NoSite")) {
				continue;
			}
			Row siteRow = new Row( "UserSiteMapping" );
			siteRow.set( "USERID", new Long( userID.toString() ) );
			if(!associatedSites[i].contains("null")){
				siteRow.set( "SITEID", new Long( associatedSites[i] ) );
			}
			if( isAdmin != null ){
				siteRow.set( "ISADMIN", Boolean.TRUE );
			}
			dObj.addRow( siteRow );
			//				for technicians in the web client always associate refer sites.
			if(!isAssetExplorer){
				if(associatedSites[i].equals("null")){
					referList = SiteUtil.getInstance().getSitesForConfig(7, "refer", null);
				}else{
					referList = SiteUtil.getInstance().getSitesForConfig(7, "refer", new Long(associatedSites[i]));
				}
				if(referList.size()>0){
					Row referSiteRow = null;
					for (Object id : referList) {
						referSiteRow = new Row("UserSiteMapping");
						referSiteRow.set("USERID", new Long(userID.toString()));
						referSiteRow.set("SITEID", id);
						dObj.addRow(referSiteRow);
					}
				}
			}

		}

		return dObj;
	}
	private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID, String strDomainName,boolean isAssetExplorer) throws Exception{
		return setAccountInfo(userType, form, userID, strDomainName, isAssetExplorer, false);
	}
	
	private DataObject setAccountInfo(String userType, RequesterDefForm form, Object userID, String strDomainName, boolean isAssetExplorer,boolean isFromExporImort) throws Exception{
		if(strDomainName == null || "".equals(strDomainName.trim())) {
			strDomainName="-";
		}
		logger.entering("UserAdminUtil", "setAccountInfo", new Object[]{userType, form, userID}); 

		String userName = form.getUserName();
		logger.log(Level.FINEST, "userName : {0}", userName); 

		String userPwd = " ";
		if( form.getUserPwd() != null && !form.getUserPwd().trim().equals("")){			
			userPwd = form.getUserPwd();
		} else if( userName != null && !userName.trim().equals("")){
			userPwd = userName;
		} 
		DataObject acctInfoDO = ResourcesUtil.getInstance().constructDataObject();

		if( "None".equals(strDomainName) ) {
			strDomainName = "-";
		}


		Row r_login = new Row("AaaLogin");
		r_login.set("USER_ID",userID);
		r_login.set("NAME",userName);
		r_login.set("DOMAINNAME",strDomainName.toUpperCase());
		acctInfoDO.addRow(r_login);
		if( strDomainName != null && !"null".equals(strDomainName) && !"".equals(strDomainName) && !"-".equals(strDomainName) ){
			addDomainName( strDomainName );
		}

		Row r_acc = new Row("AaaAccount");
		r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
		Long accProfID = AuthUtil.getAccountProfileId( "Profile 2" );
		r_acc.set( "ACCOUNTPROFILE_ID", accProfID );
		r_acc.set( "CREATEDTIME", new Long( System.currentTimeMillis() ) );
		r_acc.set("SERVICE_ID", AuthUtil.getServiceId("System"));
		acctInfoDO.addRow(r_acc);

		Row r_act_status = new Row ("AaaAccountStatus");
		r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
		r_act_status.set("EXPIREAT", new Long(-1L));
		r_act_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
		acctInfoDO.addRow(r_act_status);

		Row r_pwd = new Row ("AaaPassword");
		String salt = BCrypt.gensalt(12);
		String password = userPwd;
		if(!ServiceDeskUtil.isIT360 && !isFromExporImort)
		{
			password = AuthUtil.getEncryptedPassword(userPwd, salt, "bcrypt");
		}

		if(ServiceDeskUtil.isIT360 && (password.indexOf("###SALT###") != -1)){
			String[] tempStr = password.split("###SALT###");
			password = tempStr[0];
			salt = tempStr[1];
		}
		r_pwd.set( "PASSWORD", password );
		r_pwd.set( "ALGORITHM", "bcrypt");
		r_pwd.set("SALT",salt);
		Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",0);
		Long pwdRuleID = (Long)DBUtilities.getInstance().getResultObject("AaaPasswordRule",pwdRuleCrit,"PASSWDRULE_ID");
		r_pwd.set("PASSWDRULE_ID",pwdRuleID);
		Long pwdProfID = AuthUtil.getPasswordProfileId( "Profile 2" );
		r_pwd.set( "PASSWDPROFILE_ID", pwdProfID );
		r_pwd.set( "CREATEDTIME", new Long( System.currentTimeMillis() ) );
		acctInfoDO.addRow( r_pwd );

		Row r_acc_pwd = new Row("AaaAccPassword");
		r_acc_pwd.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
		r_acc_pwd.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
		acctInfoDO.addRow(r_acc_pwd);

		Row r_pwd_status = new Row("AaaPasswordStatus");
		r_pwd_status.set("PASSWORD_ID",r_pwd.get("PASSWORD_ID"));
		r_pwd_status.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
		acctInfoDO.addRow(r_pwd_status);

		if( userType.equals("SDUser")  && !isAssetExplorer)
		{
			Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"SDGuest",0);
			Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"ROLE_ID");
			if (MDHThreadLocal.getHelpdesk() != null) {
				Row sdAuthRole = new Row("SDAuthorizedRole");
				sdAuthRole.set("ACCOUNT_ID",r_acc.get("ACCOUNT_ID"));
				sdAuthRole.set("ROLE_ID", roleID);
				acctInfoDO.addRow(sdAuthRole);
			}

		}
		else if( userType.equals("SDCrew") )
		{
			String isAdmin = null;
			TechnicianDefForm tForm = ( TechnicianDefForm )form;
			isAdmin = tForm.getIsAdmin();
			logger.log(Level.FINEST, "isAdmin : {0}", isAdmin); 				
		} 

		logger.exiting("UserAdminUtil", "setAccountInfo", acctInfoDO);
		return acctInfoDO;
	}
	protected Long addDomainName(String strDomainName) throws Exception{
		return CSVAssetUtil.getInstance().getDomainId(strDomainName);
	}
}
