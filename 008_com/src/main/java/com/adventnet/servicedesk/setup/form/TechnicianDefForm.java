/*
 * Extends RequesterDefForm with technician settings: login and admin flags, available and assigned
 * role lists, a user domain, dc login values and telephony details. Each is held in its own field
 * behind a getter and setter. Most accessors log the value at FINEST through one static logger,
 * while the role setters log at INFO. The user-domain and to-move accessors override the parent
 * and keep their values in this class's own fields. Nothing here depends on call order.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianDefForm extends RequesterDefForm
{
    private String provideLogin = null;
    private String isAdmin = null;
    private String tomove = null;
	private String availableRoles[] = null;
	private String assignedRoles[] = null;
        /**
         * Shared by every instance. The {0} in each message is filled from the logged value, and
         * FINEST messages appear only when the logger level allows them.
         */
        private static Logger logger = Logger.getLogger(TechnicianDefForm.class.getName());
        private String userDomain = null;
        private String dcRole = null;
        private String isEnableDCLogin = null;


    /**
     * to set dcRole for login
     */
	public void setDcRole(String dcRole){
        logger.log(Level.FINEST, "setting dcRole {0}", dcRole);
		this.dcRole = dcRole;
	}

    /**
     * to get dcRole for login
     */
	public String getDcRole(){
        logger.log(Level.FINEST, "getting dcRole {0}", dcRole);
		return this.dcRole;
	}

    /**
     * to set isEnableDCLogin
     */
	public void setIsEnableDCLogin(String isEnableDCLogin){
        logger.log(Level.FINEST, "setting isEnableDCLogin  {0}", isEnableDCLogin);
		this.isEnableDCLogin = isEnableDCLogin;
	}

    /**
     * to get isEnableDCLogin
     */
	public String getIsEnableDCLogin(){
        logger.log(Level.FINEST, "getting isEnableDCLogin  {0}", isEnableDCLogin);
		return this.isEnableDCLogin;
	}

    /**
     * to set userDomain
     */
    @Override
    public void setUserDomain(String userDomain){
        // Writes only this class's userDomain field. Because getUserDomain is overridden too, a
        // value set here is read back from this field whatever the reference type.
        this.userDomain = userDomain;
    }

    /**
     * to get userDomain
     */
	@Override
	public String getUserDomain(){
		return this.userDomain;
	}

    /**
     * to set provideLogin
     */
    public void setProvideLogin(String provideLogin){
        logger.log(Level.FINEST, "setting provideLogin... {0}", provideLogin);
        this.provideLogin = provideLogin;
    }

    /**
     * to get provideLogin
     */
    public String getProvideLogin(){
        logger.log(Level.FINEST, "getting provideLogin...{0}", provideLogin);
        return this.provideLogin;
    }

    /**
     * to set Isadmin
     */
    public void setIsAdmin(String isAdmin){
        logger.log(Level.FINEST, "setting isAdmin...{0}", isAdmin);
        this.isAdmin = isAdmin;
    }

    /**
     * to get isAdmin
     */
    public String getIsAdmin(){
        logger.log(Level.FINEST, "getting isAdmin...{0}", isAdmin);
        return this.isAdmin;
    }

    /**
     * to get available roles
     * @return
     */
	public String[] getAvailableRoles(){
		return availableRoles;
	}

    /**
     * to set available roles
     * @param roles
     */
	public void setAvailableRoles(String[] roles){
		// Logged at INFO rather than FINEST, so role updates appear at the usual default
		// threshold. The array is stored by reference, not copied.
		logger.log(Level.INFO, "setting availableRoles.. {0}", roles);
		this.availableRoles = roles;
	}
    /**
     * to get assigned roles
     * @return
     */
	public String[] getAssignedRoles(){
		return assignedRoles;
	}

    /**
     * to set assigned roles
     * @param roles
     */
	public void setAssignedRoles(String[] roles){
		logger.log(Level.INFO, "setting assignedRoles.. {0}", roles);
		this.assignedRoles = roles;
	}

    /**
     * to set tomove
     */
	@Override
	public void setToMove(String toMove){
        logger.log(Level.FINEST, "setting tomove...{0}", toMove);
		// Stores in this class's tomove field; the overriding getToMove below reads the same
		// field.
		this.tomove = toMove;
	}

    /**
     * to get tomove
     */
	@Override
	public String getToMove(){
        logger.log(Level.FINEST, "getting tomove...{0}", tomove);
		return this.tomove;
	}

    /**
     * to set enableTelephony
     */
    public void setEnableTelephony(Boolean enableTelephony){
        logger.log(Level.FINEST, "setting enableTelephony... {0}", enableTelephony);
		// Boxed Boolean, so null is accepted and replaces the Boolean.FALSE default.
		this.enableTelephony = enableTelephony;
	}

    /**
     * to get enableTelephony
     */
	public Boolean getEnableTelephony(){
        logger.log(Level.FINEST, "getting enableTelephony...{0}", enableTelephony);
		return this.enableTelephony;
	}

    /**
     * to set Extension
     */
	public void setExtension(String extension){
        logger.log(Level.FINEST, "setting extension... {0}", extension);
		this.extension = extension;
	}

    /**
     * to get Extension
     */
	public String getExtension(){
        logger.log(Level.FINEST, "getting extension...{0}", extension);
		return this.extension;
	}

    /**
     * to set sipuser
     */
	public void setSipUser(String sipUser){
        logger.log(Level.FINEST, "setting sipUser... {0}", sipUser);
		this.sipUser = sipUser;
	}

    /**
     *to get sipuser
     */
	public String getSipUser(){
        logger.log(Level.FINEST, "getting sipUser...{0}", sipUser);
		return this.sipUser;
	}

	/**
	 * Declared after the accessors that use them, which Java permits. enableTelephony starts as
	 * Boolean.FALSE, while extension and sipUser start as null.
	 */
	private String extension = null;
	private String sipUser = null;
	private Boolean enableTelephony = Boolean.FALSE;

}
