/*
 * A Struts form bean for importing users from a directory server across a series of steps named by
 * a step marker. It holds connection details (server, domain, a user name and password, and an
 * LDAPS flag), the organizational units offered and chosen, and two parallel sets of strings. One
 * set holds person values such as mobile, department, phone and email; the other, in the
 * properties ending in Field, holds a second value for each of those same attributes. Struts fills
 * each property through its setter by parameter name, and the class does no validation or
 * conversion.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class ImportADUserForm extends ActionForm 
{
        // Declaration of Variables
        
        private String step = null;

        private String serverName = null;
        private String domainName = null;
        private String userName = null;
        private String userPassword = null;
        /**
         * submit, cancel, selectOUs and importUser each hold the text of a request parameter. A
         * browser sends a submit button's value only for the button pressed, so if these are bound
         * to buttons, the non-null one shows which action was chosen.
         */
        private String submit = null;
        private String cancel = null;
        private String selectOUs = null;
        private String importUser = null;
	/**
	 * Struts fills this array from a parameter sent several times, with one entry per value. The
	 * setter keeps the caller's array and the getter returns that same array, so any change made
	 * to it through either side is shared with the form.
	 */
	private String [] selectedOUs;
	private String mobile = null;
	private String department = null;
	private String phone = null;
	private String office = null;
	private String email = null;
	/**
	 * job pairs with jobField below, just as mobile, department, phone, office and email pair with
	 * their Field counterparts; organization has no such counterpart.
	 */
	private String job = null;	
	private String organization = null;

        //Getter / Setter Methods

        private String userLogin = null;

        public void setStep(String value){
                step = value;
        }

        public String getStep(){
                return this.step;
        }

        /**
         * Unlike moveAssetsAlso, this Boolean starts as null. A caller that unboxes getIsLdaps()
         * without a null check will throw NullPointerException when no value was ever set.
         */
        private Boolean isLdaps= null;

        public void setIsLdaps(Boolean value)
        {
                this.isLdaps=value;
        }

        public Boolean getIsLdaps()
        {
                return this.isLdaps;
        }

        public void setServerName(String value){
                serverName = value;
        }

        public String getServerName(){
                return this.serverName;
        }

        public void setDomainName(String value){
                domainName = value;
        }

        public String getDomainName(){
                return this.domainName;
        }

        public void setUserName(String value){
                userName = value;
        }

        public String getUserName(){
                return this.userName;
        }

        public void setUserPassword(String value){
                userPassword = value;
        }

        public String getUserPassword(){
                return this.userPassword;
        }

        public void setSubmit(String value){
                submit = value;
        }

        public String getSubmit(){
                return this.submit;
        }
	
        public void setImportUser(String value){
                importUser = value;
        }

        public String getImportUser(){
                return this.importUser;
        }

        public void setSelectOUs(String value){
                selectOUs = value;
        }

        public String getSelectOUs(){
                return this.selectOUs;
        }

        public void setCancel(String value){
                cancel= value;
        }

        public String getCancel(){
                return this.cancel;
        }

	public void setSelectedOUs(String[] selectedOUsArg){
		selectedOUs = selectedOUsArg;
	}

	public String[] getSelectedOUs(){
		return this.selectedOUs;
	}
       
        public void setPhone(String value){
                phone = value;
        }

        public String getPhone(){
                return this.phone;
        }

	public void setOffice(String value){
                office = value;
        }

        public String getOffice(){
                return this.office;
        }

	public void setDepartment(String value){
                department = value;
        }


        public String getDepartment(){
                return this.department;
        }

	public void setEmail(String value){
                email = value;
        }

        public String getEmail(){
                return this.email;
        }

	public void setMobile(String value){
                mobile = value;
        }

        public String getMobile(){
                return this.mobile;
        }

	public void setJob(String value){
                job= value;
        }

        public String getJob(){
                return this.job;
        }
        
        /**
         * reportingTo has no explicit initializer, but Java still starts it at null. Its
         * counterpart is named reportingToFieldValue rather than reportingToField.
         */
        private String reportingTo;
      
        public String getReportingTo() {
            return reportingTo;
        }
        
        public void setReportingTo(String reportingTo){
            this.reportingTo = reportingTo;
        }
	
        /**
         * Note the lowercase id: the property is employeeid, so the request parameter must use
         * that spelling, and its counterpart is employeeidField.
         */
        private String employeeid= null;

        public void setEmployeeid(String value){
                employeeid= value;
        }

        public String getEmployeeid(){
                return this.employeeid;
        }

        public void setOrganization(String value){
                organization= value;
        }
	
        public String getOrganization(){
                return this.organization;
        }

        // Active Directory fields

	private String mobileField = null;

        public void setMobileField(String value){
                mobileField = value;
        }

        public String getMobileField(){
                return this.mobileField;
        }

	private String departmentField = null;

        public void setDepartmentField(String value){
                departmentField = value;
        }

        public String getDepartmentField(){
                return this.departmentField;
        }

	private String phoneField = null;

        public void setPhoneField(String value){
                phoneField = value;
        }

        public String getPhoneField(){
                return this.phoneField;
        }

	private String officeField = null;

        public void setOfficeField(String value){
                officeField = value;
        }

        public String getOfficeField(){
                return this.officeField;
        }

	private String emailField = null;

        public void setEmailField(String value){
                emailField = value;
        }

        public String getEmailField(){
                return this.emailField;
        }

	private String jobField = null;

        public void setJobField(String value){
                jobField = value;
        }

        public String getJobField(){
                return this.jobField;
        }

        private String reportingToFieldValue;

        public String getReportingToFieldValue() {
            return reportingToFieldValue;
        }

        public void setReportingToFieldValue(String reportingToFieldValue) {
            this.reportingToFieldValue = reportingToFieldValue;
        }
        
	
        private String employeeidField= null;

        public void setEmployeeidField(String value){
                employeeidField= value;
        }

        public String getEmployeeidField(){
                return this.employeeidField;
        }

	/**
	 * This starts as false, so it reads false on a fresh form unless the request supplies the
	 * flag. Setting it to null still makes the getter return null.
	 */
	private Boolean moveAssetsAlso=false;
	
	public void setMoveAssetsAlso(Boolean moveAssetsAlso)
	{
		this.moveAssetsAlso=moveAssetsAlso;
	}
	public Boolean getMoveAssetsAlso()
	{	
		return moveAssetsAlso;
	}

        /**
         * userLogin is separate from userName above: setting one never changes the other.
         */
        public void setUserLogin(String value){
         userLogin = value;
        }

        public String getUserLogin(){
        return this.userLogin;
        }

}
