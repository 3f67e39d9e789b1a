/*
 * Struts form bean that carries one role definition between a setup page and its action: request
 * parameters are copied in through the setters and read back through the getters. Most permission
 * groups are String arrays, so a parameter sent several times arrives whole. The full-control,
 * duplicated and not-in-any-site settings are plain Strings, and mail notification is a boolean.
 * Name, description, button and wizard fields come from SetUpCommonForm and SetUpWizardForm.
 * Nothing here checks or combines values; each setter only stores its argument, and some log it
 * first.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleDefForm extends SetUpCommonForm{
	/**
	 * One logger is shared by all instances. The array setters log at FINEST, so those records
	 * appear only when this logger's level is lowered that far. showAssignedRequests and
	 * enableCMDB log at INFO in both setter and getter.
	 */
	private static Logger logger = Logger.getLogger(RoleDefForm.class.getName());
	/**
	 * Array properties start as null and stay null until Struts finds a request parameter of the
	 * same name. A parameter sent several times, as checkboxes sharing one name are, fills the
	 * array with every submitted value.
	 */
	private String[] woControl = null;
	private String[] woFGAAddControl = null;
	private String[] woFGAEditControl = null;
	private String[] woFGADeleteControl = null;
	private String[] prControl = null;
	private String[] chControl = null;
	private String[] relControl = null;
	private String[] assetControl = null;
	private String[] wsControl = null;
	private String[] purchaseControl = null;
	private String[] purchaseRequestControl = null;
	private String[] assetFGAAddControl = null;
	private String[] purchaseFGAControl = null;
	private String[] contractControl = null;
	private String[] solutionControl = null;
	/**
	 * Unlike the other properties, these two start as "All" rather than null, so on a new form a
	 * request that omits the parameter leaves "All" in place.
	 */
	private String showAssignedRequests = "All";
	private String showAssignedSites = "All";
	private String[] reportsControl = null;
	private String[] announcementControl = null;
	

	public void setWoControl(String[] woControl)
	{
		// With a String[] argument this call binds to the Object[] overload of Logger.log, so {0}
		// shows only the first element: for {"a","b"} the record reads "setting woControl...a". A
		// null or empty array leaves {0} unreplaced in the output.
		logger.log(Level.FINEST,"setting woControl...{0}", woControl);
		this.woControl = woControl;
	}
	public String[] getWoControl()
	{
		return this.woControl;
	}
	
	public void setWoFGAAddControl(String[] woFGAAddControl)
	{
		logger.log(Level.FINEST,"setting woControl...{0}", woFGAAddControl);
		this.woFGAAddControl = woFGAAddControl;
	}
	public String[] getWoFGAAddControl()
	{
		return this.woFGAAddControl;
	}
	public void setWoFGAEditControl(String[] woFGAEditControl)
	{
		logger.log(Level.FINEST,"setting woControl...{0}", woFGAEditControl);
		this.woFGAEditControl = woFGAEditControl;
	}
	public String[] getWoFGAEditControl()
	{
		return this.woFGAEditControl;
	}
	public void setWoFGADeleteControl(String[] woFGADeleteControl)
	{
		logger.log(Level.FINEST,"setting woControl...{0}", woFGADeleteControl);
		this.woFGADeleteControl = woFGADeleteControl;
	}
	public String[] getWoFGADeleteControl()
	{
		return this.woFGADeleteControl;
	}
	
	public void setAssetControl(String[] assetControl)
	{
		logger.log(Level.FINEST,"setting assetControl...{0}", assetControl);
		this.assetControl = assetControl;
	}
	public String[] getAssetControl()
	{
		return this.assetControl;
	}
	public void setWsControl(String[] wsControl)
	{
		logger.log(Level.FINEST,"setting wsControl...{0}", wsControl);
		this.wsControl = wsControl;
	}
	public String[] getWsControl()
	{
		return this.wsControl;
	}
	public void setPurchaseRequestControl(String[] purchaseRequestControl)
	{
		logger.log(Level.FINEST,"setting purchaseRequestControl...{0}", purchaseRequestControl);
		this.purchaseRequestControl = purchaseRequestControl;
	}
	public String[] getPurchaseRequestControl()
	{
		return this.purchaseRequestControl;
	}
	public void setPurchaseControl(String[] purchaseControl)
	{
		logger.log(Level.FINEST,"setting purchaseControl...{0}", purchaseControl);
		this.purchaseControl = purchaseControl;
	}
	public String[] getPurchaseControl()
	{
		return this.purchaseControl;
	}
	public void setAssetFGAAddControl(String[] assetFGAAddControl)
	{
		logger.log(Level.FINEST,"setting purchaseControl...{0}", assetFGAAddControl);
		this.assetFGAAddControl = assetFGAAddControl;
	}
	public String[] getAssetFGAAddControl()
	{
		return this.assetFGAAddControl;
	}
	public void setPurchaseFGAControl(String[] purchaseFGAControl)
	{
		logger.log(Level.FINEST,"setting purchaseCancelControl...{0}", purchaseFGAControl);
		this.purchaseFGAControl = purchaseFGAControl;
	}
	public String[] getPurchaseFGAControl()
	{
		return this.purchaseFGAControl;
	}
	public void setContractControl(String[] contractControl)
	{
		logger.log(Level.FINEST,"setting contractControl...{0}", contractControl);
		this.contractControl = contractControl;
	}
	public String[] getContractControl()
	{
		return this.contractControl;
	}
	public void setSolutionControl(String[] solutionControl)
	{
		logger.log(Level.FINEST,"setting solutionControl...{0}", solutionControl);
		this.solutionControl = solutionControl;
	}
	public String[] getSolutionControl()
	{
		return this.solutionControl;
	}
	public void setShowAssignedRequests(String showAssignedRequests)
	{
		// Logged at INFO, so under default logging settings each value set here is written out,
		// unlike the FINEST records of the array setters.
		logger.log(Level.INFO,"setting showAssignedRequests...{0}", showAssignedRequests);
		this.showAssignedRequests = showAssignedRequests;
	}
	public String getShowAssignedRequests()
	{
		// The getter logs too, so every read adds an INFO record, not only the first read after
		// binding.
		logger.log(Level.INFO,"getting showAssignedRequests...{0}", showAssignedRequests);
		return this.showAssignedRequests;
	}
	public void setShowAssignedSites(String showAssignedSites)
	{
		this.showAssignedSites = showAssignedSites;
	}
	public String getShowAssignedSites()
	{
		return this.showAssignedSites;
	}
	public String[] getReportsControl() {
		return this.reportsControl;
	}
	public void setReportsControl(String[] reportsControl) {
		this.reportsControl = reportsControl;
	}
	public String[] getAnnouncementControl() {
		return announcementControl;
	}
	public void setAnnouncementControl(String[] announcementControl) {
		this.announcementControl = announcementControl;
	}
	public void setPrControl(String[] prControl)
	{
		logger.log(Level.FINEST,"setting prControl...{0}", prControl);
		this.prControl = prControl;
	}
	public String[] getPrControl()
	{
		return this.prControl;
	}
	public void setChControl(String[] chControl)
	{
		logger.log(Level.FINEST,"setting chControl...{0}", chControl);
		this.chControl = chControl;
	}
	public String[] getChControl()
	{
		return this.chControl;
	}
	public String[] getRelControl()
	{
		return relControl;
	}
	public void setRelControl(String[] relControl)
	{
		this.relControl = relControl;
	}
	
	/**
	 * A plain String, so any list must arrive in one parameter value. It is null until such a
	 * parameter is sent.
	 */
	private String techList = null;
	public String getTechList() {
		return techList;
	}
	public void setTechList(String techList) {
		this.techList = techList;
	}
	
	
	/**
	 * Struts converts the submitted text to boolean when it calls the setter. If the parameter is
	 * absent the setter is not called and the field keeps its previous value, which is false on a
	 * new form.
	 */
	private boolean enableMailNotify = false;
	
	public boolean getEnableMailNotify() {
		return enableMailNotify;
	}
	public void setEnableMailNotify(boolean enableMailNotify) {
		this.enableMailNotify = enableMailNotify;
	}
	
	/**
	 * The mail fields are independent Strings. Nothing here ties them to enableMailNotify, so they
	 * are stored even when it is false.
	 */
	private String mailToAddress = null;
	public String getMailToAddress() {
		return mailToAddress;
	}
	public void setMailToAddress(String mailToAddress) {
		this.mailToAddress = mailToAddress;
	}
	private String mailccAddress = null;
	public String getMailccAddress() {
		return mailccAddress;
	}
	public void setMailccAddress(String mailccAddress) {
		this.mailccAddress = mailccAddress;
	}
	private String mailSubject = null;
	public String getMailSubject() {
		return mailSubject;
	}
	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}
	
	private String mailDescription = null;
	public String getMailDescription() {
		return mailDescription;
	}
	public void setMailDescription(String mailDescription) {
		this.mailDescription = mailDescription;
	}
	
	/**
	 * These are kept as Strings rather than booleans, so the form holds exactly the text
	 * submitted, or null when nothing was sent.
	 */
	private String viewRequestsNotInAnySite = null;
	public String getViewRequestsNotInAnySite() {
		return this.viewRequestsNotInAnySite;
	}
	public void setViewRequestsNotInAnySite(String viewRequestsNotInAnySite) {
		this.viewRequestsNotInAnySite = viewRequestsNotInAnySite;
	}
	private String viewAssetsNotInAnySite = null;
	public String getViewAssetsNotInAnySite() {
		return this.viewAssetsNotInAnySite;
	}
	public void setViewAssetsNotInAnySite(String viewAssetsNotInAnySite) {
		this.viewAssetsNotInAnySite = viewAssetsNotInAnySite;
	}
	
	/**
	 * The full-control and duplicated settings are single Strings set from one parameter each,
	 * whereas woControl and the FGA groups are arrays.
	 */
	private String woFullControl = null;
	public void setWoFullControl(String woFullControl) {
		this.woFullControl = woFullControl;
	}
	public String getWoFullControl() {
		return this.woFullControl;
	}
	private String duplicatedCreateRequests = null;
	public void setDuplicatedCreateRequests(String duplicatedCreateRequests){
		this.duplicatedCreateRequests=duplicatedCreateRequests;
	}
	public String getDuplicatedCreateRequests(){
		return duplicatedCreateRequests;
	}
	private String duplicatedModifyRequests = null;
	public void setDuplicatedModifyRequests(String duplicatedModifyRequests){
		this.duplicatedModifyRequests = duplicatedModifyRequests;
	}
	public String getDuplicatedModifyRequests(){
		return duplicatedModifyRequests;
	}
	private String duplicatedDeleteRequests = null;
	public void setDuplicatedDeleteRequests(String duplicatedDeleteRequests){
		this.duplicatedDeleteRequests = duplicatedDeleteRequests;
	}
	public String getDuplicatedDeleteRequests(){
		return duplicatedDeleteRequests;
	}
	
	private String purchaseRequestFullControl = null;
	public void setPurchaseRequestFullControl(String purchaseRequestFullControl) {
		this.purchaseRequestFullControl = purchaseRequestFullControl;
	}
	public	String getPurchaseRequestFullControl() {
		return purchaseRequestFullControl;
	}
	
	private String purchaseFullControl = null;
	public void setPurchaseFullControl(String purchaseFullControl) {
		this.purchaseFullControl = purchaseFullControl;
	}
	public	String getPurchaseFullControl() {
		return purchaseFullControl;
	}
	
	private String duplicatedCreatePurchaseOrder = null;
	public void setDuplicatedCreatePurchaseOrder(String duplicatedCreatePurchaseOrder){
		this.duplicatedCreatePurchaseOrder = duplicatedCreatePurchaseOrder;
	}
	public String getDuplicatedCreatePurchaseOrder(){
		return duplicatedCreatePurchaseOrder;
	}
	
	private String wsFullControl = null;
	public void setWsFullControl(String wsFullControl)
	{
		this.wsFullControl = wsFullControl;
	}
	public String getWsFullControl() {
		return wsFullControl;
	}
	/**
	 * This is an array, unlike wsFullControl just above, so it can hold several values of one
	 * parameter at once.
	 */
	private String[] wsFGAEditControl = null;
	public void setWsFGAEditControl(String[] wsFGAEditControl)
	{
		this.wsFGAEditControl = wsFGAEditControl;
	}
	public String[] getWsFGAEditControl() {
		return wsFGAEditControl;
	}
	
	private String duplicatedModifyInventory=null;
	public void setDuplicatedModifyInventory(String duplicatedModifyInventory){
		this.duplicatedModifyInventory = duplicatedModifyInventory;
	}
	public String getDuplicatedModifyInventory(){
		return duplicatedModifyInventory;
	}
	private String enableCMDB = null;
	public void setEnableCMDB(String enableCMDB ){
		// The record text says cmdbEnable rather than enableCMDB, so search the logs for that
		// word.
		logger.log(Level.INFO,"setting cmdbEnable...{0}", enableCMDB);
		this.enableCMDB = enableCMDB;
	}
	public String getEnableCMDB(){
		logger.log(Level.INFO,"getting cmdbEnable...{0}", enableCMDB);
		return this.enableCMDB;
	}
	private String[] discoveryFGAControl = null;
	/**
	 * The argument is named discoveryControl, but the property Struts binds is
	 * discoveryFGAControl, taken from the method name. A request parameter must use that name to
	 * reach this setter.
	 */
	public void setDiscoveryFGAControl(String[] discoveryControl) {
		logger.log(Level.FINEST,"setting discoveryControl...{0}", discoveryControl);
		this.discoveryFGAControl = discoveryControl;
	}
	public String[] getDiscoveryFGAControl() {
		return discoveryFGAControl;
	}
	private String[] reportsFGAControl = null;
	public void setReportsFGAControl(String[] reportsFGAControl) {
		// Like the other array setters, this logs at FINEST and shows only the first element of
		// the array.
		logger.log(Level.FINEST,"setting reportsFGAControl...{0}", reportsFGAControl);
		this.reportsFGAControl = reportsFGAControl;
	}
	public String[] getReportsFGAControl() {
		return this.reportsFGAControl;
	}

}
