/*
 * Supports two-factor handling for the self-service portal: it reads the roles for which
 * two-factor is enforced from GlobalConfig TFA_CONFIG/ENFORCED_ROLES, uses them to decide whether
 * a user needs two-factor, and enrolls users of those roles in mail verification. Enrollment goes
 * through ADSTwoFactorHandler with the mail authenticator as the mode. The role list is cached on
 * the shared instance after its first successful read, so a later change to ENFORCED_ROLES is not
 * seen by that instance.
 */
package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.Iterator;

import org.json.JSONObject;

public class SCPTFAUtil extends SDTFAUtil{
    /**
     * Created on the first getInstance call and reused afterward.
     */
    private static SCPTFAUtil scpTFAUtil = null;
    public String[] tfaEnforcedRoles=null;

    public static SCPTFAUtil getInstance(){
        if(scpTFAUtil == null){
        	scpTFAUtil = new SCPTFAUtil();
        }
        return scpTFAUtil;
    }
    
    /**
     * Loads the comma-split role list once; if no GlobalConfig row exists the field stays null and
     * the query runs again on the next call. A stored value of "A,B" yields {"A","B"}.
     */
    public String[] gettfaEnforcedRoles() throws Exception{
    	if(tfaEnforcedRoles==null){
    		
    		Criteria cri = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"TFA_CONFIG" ,0);
    		cri = cri.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"ENFORCED_ROLES" ,0));
			DataObject gcDO = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig",cri);
			Row gcRow = gcDO.getRow("GlobalConfig");
			if(gcRow != null){
				String roles = (String)gcRow.get("PARAMVALUE");
				tfaEnforcedRoles = roles.split(",");
			}
    	}
		return tfaEnforcedRoles;
    }

    @Override
    public void handleME1FWUserEnrollmentDetails(String action, JSONObject tfaArguments) throws Exception {
		if(action.equals("enrollUser")) {
			String loginName = tfaArguments.optString("loginName");
			// A domainName of JSON null is stored as "-"; otherwise it must be an object with a
			// name field.
			String domainName = tfaArguments.get("domainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("domainName").getString("name");
			String emailID = tfaArguments.optString("email_id");
			ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR", true, emailID);
		} else {
			super.handleME1FWUserEnrollmentDetails(action, tfaArguments);
		}
	}
    
    /**
     * True only when a row exists for the given mode name with ENABLED set to true.
     */
    public boolean isTFA_SecondFactorModeEnabled(String modeName) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADSTFAProviderModes"));
		sql.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "MODE_ID"));
		sql.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"));
		sql.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "ENABLED"));
		
		Criteria crit = new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), modeName, 0);
		crit = crit.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), true, 0));
		sql.setCriteria(crit);
		
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		return !dObj.isEmpty();
	}
    
    
	/**
	 * Finds the logins of enforced-role users together with their contact rows, and enrolls each
	 * one in the mail authenticator using the stored e-mail address.
	 */
	public void autoEnrollForEmailVerification() throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
		String user_IDCol[] = {"USER_ID"};
		String userIDCol[] = {"USERID"};
		String typeIDCol[] = {"TYPEID"};
		String cntinfo_IDCol[] = {"CONTACTINFO_ID"};
		// The joins link each login to its user type and to its contact info, so the role and
		// e-mail filters below apply to the same rows.
		sql.addJoin(new Join("AaaLogin", "SDUser",user_IDCol, userIDCol, 1));
		sql.addJoin(new Join("SDUser", "SDUserType",typeIDCol, typeIDCol, 1));
		sql.addJoin(new Join("AaaLogin", "AaaUserContactInfo",user_IDCol, user_IDCol, 1));
		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo",cntinfo_IDCol, cntinfo_IDCol, 1));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		
		// users of the enforced roles that have an e-mail address
		Criteria crit = new Criteria(Column.getColumn("SDUserType", "TYPE"), gettfaEnforcedRoles(), 8);
		crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1));
		crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1));
		
		sql.setCriteria(crit);
		DataObject dObj= PersistenceUtil.getPurePersistenceLite().get(sql);
		
		Iterator itr = dObj.getRows("AaaLogin");
		
		while(itr.hasNext()){
			Row loginRow = (Row)itr.next();
			String loginName = (String)loginRow.get("NAME");
			String domainName = (String)loginRow.get("DOMAINNAME");
			// Users already enrolled with the Google authenticator are skipped so the mail mode
			// does not replace it.
			if ("TFA_GOOGLE_AUTHENTICATOR".equals(getUserEnrolledSecondFactor(loginName, domainName))) {
				continue; 
			}
			// The contact rows are reached from the login row through the joined tables in the
			// same result.
			Row aaaUserContactInfoRow = dObj.getRow("AaaUserContactInfo",loginRow);
			Row contactRow = dObj.getRow("AaaContactInfo",aaaUserContactInfoRow);
			String emailID = (String)contactRow.get("EMAILID");
			ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR", true, emailID);
		}
	}
	
	/**
	 * True when the user's type is one of the enforced roles; a user outside them or an unknown id
	 * gives no rows.
	 */
	public boolean isTFA_ApplicableforUser(Long userID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
		String typeIDCol[] = {"TYPEID"};
		sql.addJoin(new Join("SDUser", "SDUserType",typeIDCol, typeIDCol, 1));
		Criteria cri = new Criteria(Column.getColumn("SDUserType","TYPE"),gettfaEnforcedRoles(),8);
		cri = cri.and(new Criteria(Column.getColumn("SDUser","USERID"),userID,0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("SDUserType", "TYPEID"));
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		return !dObj.isEmpty();
	}
	
	/**
	 * Returns the MODE_NAME from the handler's user details, or null when no mode is recorded for
	 * that login and domain.
	 */
	public String getUserEnrolledSecondFactor(String loginName, String domainName){
		String returnValue = null;
		JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
		if(tfaUserDetails.has("MODE_NAME")){
			returnValue = tfaUserDetails.getString("MODE_NAME");
		}
		return returnValue;
	}
}
