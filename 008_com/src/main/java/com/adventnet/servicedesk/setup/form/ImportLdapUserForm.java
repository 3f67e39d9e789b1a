/*
 * Holds the values posted by an LDAP user import page as a Struts form bean. Struts fills each
 * field through its setter from the matching request parameter, and an action reads the values
 * back through the getters. The connection settings (domain controller, credentials, base DN,
 * search filter, context factory), the directory attribute names, the user-detail fields and the
 * button values all sit side by side in one flat bean. No method validates or converts anything:
 * each setter stores its argument as given, null included.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class ImportLdapUserForm extends ActionForm {

    /**
     * Stored exactly as posted, with no range or format check.
     */
    private String step = null;
    /**
     * Exposed as the bean property checkbox, not check, because its accessors are setCheckbox and
     * getCheckbox. A page must post the parameter under that name for this array to be filled, and
     * it stays null otherwise.
     */
    private String[] check = null;
    private String domainController = null;
    private String ldapId = null;   
    private String securityAuthentication = null;    
    private String userName = null;
    private String userPassword = null;    
    private String baseDn = null;    
    private String searchFilter = null;    
    /**
     * Unlike most fields, this one and the three attribute names below start with defaults, so
     * their getters return a value even when the request omits the parameter. Any posted value, an
     * empty one included, replaces the default, because the setters store their argument
     * unchecked.
     */
    private String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";    
    private String loginAttribute = "samAccountName";    
    private String mailAttribute = "mail";    
    private String dnAttribute = "distinguishedName";    
    /**
     * Held as the string "1", not a number, and the setter accepts any string.
     */
    private String ldapType = "1";    
    private String isSecured = null;
    private String ldapDomainName = null;
    private String submit = null;    
    private String submitImport = null;
    private String cancel = null;

    /**
     * User-detail fields are plain strings with no defaults, so each getter returns null until the
     * matching setter runs.
     */
    private String mobile = null;
    private String department = null;
    private String phone = null;
    private String office = null;
    private String email = null;
    private String job = null;
    
    public void setStep(String step){
        this.step = step;
    }
    
    public String getStep(){
        return step;
    }
    
    public void setCheckbox(String[] check){
        this.check = check;
    }
    
    public String[] getCheckbox(){
        return check;
    }
    
    public void setLdapId(String ldapId){
        this.ldapId = ldapId;
    }
    
    public String getLdapId(){
        return ldapId;
    }
    
    /**
     * Prints the incoming value to standard output before storing it, so every population of this
     * property writes a line to the server console.
     */
    public void setDomainController(String domainController){
        System.out.println("set cont::::::"+domainController);
        this.domainController = domainController;
    }
    
    /**
     * Also prints on every read, so each lookup of this property adds another console line.
     */
    public String getDomainController(){
        System.out.println("get cont:::::::"+domainController);
        return domainController;
    }
    
    public void setSecurityAuthentication(String securityAuthentication){
        this.securityAuthentication = securityAuthentication;
    }
    
    public String getSecurityAuthentication(){
        return securityAuthentication;
    }
    
    public void setUserName(String userName){
        this.userName = userName;
    }
    
    public String getUserName(){
        return userName;
    }
    
    /**
     * Stores the password string exactly as posted, and the getter hands back the same reference
     * without masking.
     */
    public void setUserPassword(String userPassword){
        this.userPassword = userPassword;
    }
    
    public String getUserPassword(){
        return userPassword;
    }
    
    public void setSubmitImport(String submitImport){
        this.submitImport = submitImport;
    }
    
    public String getSubmitImport(){
        return submitImport;
    }    
    
    public void setSubmit(String submit){
        this.submit = submit;
    }
    
    public String getSubmit(){
        return submit;
    }
    
    public void setBaseDn(String baseDn){
        this.baseDn = baseDn;
    }
    
    public String getBaseDn(){
        return baseDn;
    }
    
    public void setSearchFilter(String searchFilter){
        this.searchFilter = searchFilter;
    }
    
    public String getSearchFilter(){
        return searchFilter;
    }
    
    public void setInitialContextFactory(String initialContextFactory){
        this.initialContextFactory = initialContextFactory;
    }
    
    public String getInitialContextFactory(){
        return initialContextFactory;
    }
    
    public void setLoginAttribute(String loginAttribute){
        this.loginAttribute = loginAttribute;
    }
    
    public String getLoginAttribute(){
        return loginAttribute;
    }
    
    public void setMailAttribute(String mailAttribute){
        this.mailAttribute = mailAttribute;
    }
    public String getMailAttribute(){
        return mailAttribute;
    }
    
    public void setDnAttribute(String dnAttribute){
        this.dnAttribute = dnAttribute;
    }
        
    public String getDnAttribute(){
        return dnAttribute;
    }
    
    public void setLdapType(String ldapType){
        this.ldapType = ldapType;
    }
    
    public String getLdapType(){
        return ldapType;
    }
    
    public void setIsSecured(String isSecured){
        this.isSecured = isSecured;
    }
    
    public String getIsSecured(){
        return isSecured;
    }
    
    public void setCancel(String cancel){
        this.cancel = cancel;
    }
    
    public String getCancel(){
        return cancel;
    }  
    
    public void setPhone(String phone)
    {
        this.phone=phone;
    }
    
    public String getPhone()
    {
        return phone;
    }
    
    public void setOffice(String office)
    {
        this.office=office;
    }
    
    public String getOffice()
    {
        return office;
    }
    
    public void setDepartment(String department)
    {
        this.department=department;
    }
    
    public String getDepartment()
    {
        return department;
    }
    
    public void setEmail(String email)
    {
        this.email=email;
    }
    
    public String getEmail()
    {
        return email;
    }
    
    public void setMobile(String mobile)
    {
        this.mobile=mobile;
    }
    
    public String getMobile()
    {
        return mobile;
    }
    
    public void setJob(String job)
    {
        this.job=job;
    }
    
    public String getJob()
    {
        return job;
    }

    
    /**
     * Declared apart from the other fields but filled the same way, and null until set.
     */
    private String accountName = null;

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * The parameter name differs from the field, but the bean property is still ldapDomainName,
     * since JavaBeans takes property names from the accessor names.
     */
    public void setLdapDomainName(String ldapDName){
        this.ldapDomainName = ldapDName;
    }
    
    public String getLdapDomainName(){
        return ldapDomainName;
    }
}
