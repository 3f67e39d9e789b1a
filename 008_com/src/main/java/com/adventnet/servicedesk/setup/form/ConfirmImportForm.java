/*
 * A Struts form bean that holds, as plain strings, the inputs of a multi-step import. These are
 * the file's name and path, one value per person attribute (including numbered udf_char, udf_long
 * and udf_date slots), a step marker, import data, a user name and password, a date format, and
 * one Boolean flag. Struts fills each property by calling the setter whose name matches a request
 * parameter, and the getters hand the same values back. No method checks, parses or relates one
 * field to another, and reset and validate are inherited from ActionForm without being overridden.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class ConfirmImportForm extends ActionForm 
{
	
	/************************************************************************************
	Variables Declared.
	 ************************************************************************************/
	
	private static Logger logger = Logger.getLogger(ConfirmImportForm.class.getName());
        /**
         * These fields carry no access modifier, so other classes in this package can read or
         * write them directly and bypass the setters; each one starts as null.
         */
        String fileName = null;
        String filePath = null;
	String displayName = null;
	String firstName = null;
	String middleName = null;
	String lastName = null;
	String empId = null;
	String emailId = null;
	String phone = null;
	String mobile = null;
	String department = null;
	String office = null;
	String userDomain = null;
	String jobTitle = null;	
	/**
	 * The udf_char fields form one numbered family of twelve, with six declared here and six more
	 * below. Each has its own getter and setter, so adding a slot means adding a field plus both
	 * accessors.
	 */
	String udf_char1 = null;
	String udf_char2 = null;
	String udf_char3 = null;
	String udf_char4 = null;
	String udf_char5= null;
	String udf_char6= null;
	String siteId = null;
	String account = null;

	String udf_char7 = null;
	String udf_char8 = null;
	String udf_char9 = null;
	String udf_char10 = null;
	String udf_char11 = null;
	String udf_char12 = null;
	/**
	 * Although named for long values, these are kept as String. Whatever text the request carried
	 * is stored without conversion, so a non-numeric value is returned unchanged by its getter.
	 */
	String udf_long1 = null;
	String udf_long2 = null;
	String udf_long3 = null;
	String udf_long4 = null;
	/**
	 * The date slots are raw text as well; nothing here parses them or applies dateFormat to them.
	 */
	String udf_date1 = null;
	String udf_date2 = null;
	String udf_date3 = null;
	String udf_date4 = null;


        /**
         * step is an untyped marker; nothing here restricts it to known values, so any string the
         * request sends is accepted.
         */
        String step = null;
        String importData = null;

        String login = null;
        String password = null;
        String dateFormat = null;
	
	public void setSiteId(String value){
		siteId =value;
	}

	public String getSiteId(){
		return siteId;
	}

	public void setAccount(String acc){
		account = acc;
	}
	public String getAccount(){
		return account;
	}
	
	public void setFileName(String value){
		fileName = value;
	}

	public String getFileName(){
		return fileName;
	}

	public void setUserDomain(String value){
		userDomain = value;
	}

	public String getUserDomain(){
		return userDomain;
	}

	public void setFilePath(String value){
		filePath = value;
	}

	public String getFilePath(){
		return filePath;
	}

	public void setDisplayName(String value){
		displayName = value;
	}

	public String getDisplayName(){
		return displayName;
	}

	public void setFirstName(String value){
		firstName = value;
	}

	public String getFirstName(){
		return firstName;
	}

	public void setMiddleName(String value){
		middleName = value;
	}

	public String getMiddleName(){
		return middleName;
	}

	public void setLastName(String value){
		lastName = value;
	}

	public String getLastName(){
		return lastName;
	}

	public void setEmpId(String value){
		empId = value;
	}

	public String getEmpId(){
		return empId;
	}

	public void setEmailId(String value){
		emailId = value;
	}

	public String getEmailId(){
		return emailId;
	}

	public void setPhone(String value){
		phone = value;
	}

	public String getPhone(){
		return phone;
	}

	public void setMobile(String value){
		mobile = value;
	}

	public String getMobile(){
		return mobile;
	}

	public void setDepartment(String value){
		department = value;
	}

	public String getDepartment(){
		return department;
	}

	public void setOffice(String value){
		office = value;
	}

	public String getOffice(){
		return office;
	}

	public void setJobTitle(String value){
		jobTitle = value;
	}

	public String getJobTitle(){
		return jobTitle;
	}

	/**
	 * The accessor names follow the JavaBeans rule, so setUdf_char1 exposes the property
	 * udf_char1. A request parameter must match that spelling, underscore included, for Struts to
	 * call it.
	 */
	public void setUdf_char1(String value){
		udf_char1 = value;
	}

	public String getUdf_char1(){
		return udf_char1;
	}

	public void setUdf_char2(String value){
		udf_char2 = value;
	}

	public String getUdf_char2(){
		return udf_char2;
	}

	public void setUdf_char3(String value){
		udf_char3 = value;
	}

	public String getUdf_char3(){
		return udf_char3;
	}

	public void setUdf_char4(String value){
		udf_char4 = value;
	}

	public String getUdf_char4(){
		return udf_char4;
	}

	public void setUdf_char5(String value){
		udf_char5 = value;
	}

	public String getUdf_char5(){
		return udf_char5;
	}

	public void setUdf_char6(String value){
		udf_char6 = value;
	}

	public String getUdf_char6(){
		return udf_char6;
	}

	public void setUdf_char7(String value){
		udf_char7 = value;
	}

	public String getUdf_char7(){
		return udf_char7;
	}

	public void setUdf_char8(String value){
		udf_char8 = value;
	}

	public String getUdf_char8(){
		return udf_char8;
	}

	public void setUdf_char9(String value){
		udf_char9 = value;
	}

	public String getUdf_char9(){
		return udf_char9;
	}

	public void setUdf_char10(String value){
		udf_char10 = value;
	}

	public String getUdf_char10(){
		return udf_char10;
	}

	public void setUdf_char11(String value){
		udf_char11 = value;
	}

	public String getUdf_char11(){
		return udf_char11;
	}

	public void setUdf_char12(String value){
		udf_char12 = value;
	}

	public String getUdf_char12(){
		return udf_char12;
	}

	public void setUdf_long1(String value){
		udf_long1 = value;
	}

	public String getUdf_long1(){
		return udf_long1;
	}

	public void setUdf_long2(String value){
		udf_long2 = value;
	}

	public String getUdf_long2(){
		return udf_long2;
	}

	public void setUdf_long3(String value){
		udf_long3 = value;
	}

	public String getUdf_long3(){
		return udf_long3;
	}

	public void setUdf_long4(String value){
		udf_long4 = value;
	}

	public String getUdf_long4(){
		return udf_long4;
	}

	public void setUdf_date1(String value){
		udf_date1 = value;
	}

	public String getUdf_date1(){
		return udf_date1;
	}

	public void setUdf_date2(String value){
		udf_date2 = value;
	}

	public String getUdf_date2(){
		return udf_date2;
	}

	public void setUdf_date3(String value){
		udf_date3 = value;
	}

	public String getUdf_date3(){
		return udf_date3;
	}

	public void setUdf_date4(String value){
		udf_date4 = value;
	}

	public String getUdf_date4(){
		return udf_date4;
	}

        public void setStep(String value){
		step = value;
	}

	public String getStep(){
		return step;
	}

        public void setImportData(String value){
		importData = value;
	}

	public String getImportData(){
		return importData;
	}

        /**
         * The bean property is userName, but the value lives in the field login. A parameter named
         * login would not reach it, since no setLogin exists.
         */
        public void setUserName(String value){
		login = value;
	}

	public String getUserName(){
		return login;
	}

        public void setPassword(String value){
		password = value;
	}

	public String getPassword(){
		return password;
	}

	/**
	 * The value is kept verbatim; no check of the pattern happens here.
	 */
	public void setDateFormat(String dateFormatArg) {
		this.dateFormat = dateFormatArg;
	}

	public String getDateFormat() {
		return this.dateFormat;
	}

	/**
	 * Unlike the String fields, which start as null, this Boolean starts as false, so a fresh form
	 * without the parameter reads false. Passing null to the setter still makes the getter return
	 * null, so a caller that unboxes it must allow for that.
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
}
