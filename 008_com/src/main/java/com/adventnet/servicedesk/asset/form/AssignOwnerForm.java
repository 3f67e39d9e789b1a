/*
 * Holds the request values for assigning, changing or removing the owner of one or more resources
 * as a Struts ActionForm. Each property is a String, except isComponent, which is a boolean. The
 * framework sets them through the setters when it fills the bean from a request, and the handling
 * action reads them back. Apart from toString, which summarises the identity, owner and button
 * fields, there is no logic here. The lease, state, site and multi-resource fields do not depend
 * on one another in this class; any rule that ties them together lives in the code that reads the
 * form.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

public class AssignOwnerForm extends ActionForm {

    /**
     * Every String field starts as null, so a property the request never supplies reads back as
     * null rather than as an empty string.
     */
    private String workstationId          = null;
    private String name                   = null;
    private String type                   = null;
    private String owner                  = null;
    private String user                   = null;
    private String department             = null;
    private String asset                  = null;
    /**
     * toString labels setOwner, cancel and disassociateOwner as button values, unlike the data
     * fields around them.
     */
    private String setOwner               = null;
    private String cancel                 = null;
    private String disassociateOwner      = null;
    private String resourceState              = null;
    private String isStateChange              = null;
    //Leased
    private String isLeased                   = null;
    private String leaseStart                   = null;
    private String leaseEnd                   = null;

    private String assignedType                   = null;
    private String resourcePage                   = null;
    /**
     * resourceIds is one String rather than an array, so several ids, if sent, share one value
     * whose layout is fixed by the code that fills and reads it.
     */
    private String resourceIds                    = null;
    private String site                   = null;//No I18N
    private String assetSite;
    private String userSite;
    private String isSiteChange;
    private String viewName = null;

    /**
     * Being public, isComponent can be read or written directly as well as through setIsComponent
     * and getIsComponent. As a primitive it starts as false, never null.
     */
    public boolean isComponent;

    /**
     * A public no-argument constructor lets the framework create the bean by reflection before it
     * calls the setters; this one does nothing else.
     */
    public AssignOwnerForm(){
    }

    public void setWorkstationId(String wsIdArg){
        this.workstationId = wsIdArg;
    }
    public String getWorkstationId(){
       return this.workstationId;
    }
    public void setName(String nameArg){
        this.name = nameArg;
    }
    public String getName(){
       return this.name;
    }
    public void setType(String typeArg){
        this.type = typeArg;
    }
    public String getType(){
       return this.type;
    }
    public void setOwner(String ownerArg){
        this.owner = ownerArg;
    }
    public String getOwner(){
       return this.owner;
    }
    public void setUser(String user){
        this.user = user;
    }
    public String getUser() {
        return user;
    }
    public void setDepartment(String department){
        this.department = department;
    }
    public String getDepartment() {
        return department;
    }
    public void setAsset(String asset){
        this.asset = asset;
    }
    public String getAsset() {
        return asset;
    }
    public void setSetOwner(String setOwnerArg){
        this.setOwner = setOwnerArg;
    }
    public String getSetOwner(){
       return this.setOwner;
    }
    public void setCancel(String cancelArg){
        this.cancel = cancelArg;
    }
    public String getCancel(){
       return this.cancel;
    }
    public void setDisassociateOwner(String disassociateOwnerArg){
        this.disassociateOwner = disassociateOwnerArg;
    }
    public String getDisassociateOwner(){
       return this.disassociateOwner;
    }
    public void setResourceState(String resourceState){
        this.resourceState = resourceState;
    }
    public String getResourceState() {
        return resourceState;
    }
    public void setIsStateChange(String isStateChange){
        this.isStateChange = isStateChange;
    }
    public String getIsStateChange(){
       return this.isStateChange;
    }
    //Leased
    public void setIsLeased(String isLeased){
        this.isLeased = isLeased;
    }
    public String getIsLeased(){
        return this.isLeased;
    }
    public void setLeaseStart(String leaseStart){
        this.leaseStart = leaseStart;
    }
    public String getLeaseStart(){
        return this.leaseStart;
    }

    public void setLeaseEnd(String leaseEnd){
        this.leaseEnd = leaseEnd;
    }
    public String getLeaseEnd(){
        return this.leaseEnd;
    }
    public void setAssignedType(String assignedType){
        this.assignedType = assignedType;
    }
    public String getAssignedType(){
       return this.assignedType;
    }
    public void setResourcePage(String resourcePage){
        this.resourcePage = resourcePage;
    }
    public String getResourcePage(){
       return this.resourcePage;
    }
    public void setResourceIds(String resourceIds){
        this.resourceIds = resourceIds;
    }
    public String getResourceIds(){
       return this.resourceIds;
    }
    /**
     * Only seven fields are printed: workstationId, name, type, owner, setOwner, cancel and
     * disassociateOwner. State, lease, site and resource fields are left out. Unset fields print
     * as "null", so workstationId "12" and name "PC-1" with everything else unset give "WS Id :12,
     * Name : PC-1, Type : null, Owner :null, Set Owner Button :null, Cancel Button :null,
     * Disassociate Button :null".
     */
    @Override
    public String toString(){
       StringBuffer sb = new StringBuffer() ;
       sb.append("WS Id :") ;
       sb.append(this.workstationId).append(", Name : ").append(this.name)
         .append(", Type : ").append(this.type) ;
       sb.append(", Owner :") ;
       sb.append(this.owner) ;
       sb.append(", Set Owner Button :") ;
       sb.append(this.setOwner) ;
       sb.append(", Cancel Button :") ;
       sb.append(this.cancel) ;
       sb.append(", Disassociate Button :") ;
       sb.append(this.disassociateOwner) ;
       return sb.toString() ;
    }

    public void setSite(String site){
        this.site = site;
    }//No I18N

    public String getSite(){
        return site;
    }//No I18N

    public void setAssetSite(String assetSite){
        this.assetSite = assetSite;
    }

    public String getAssetSite(){
        return assetSite;
    }

    public void setUserSite(String userSite){
        this.userSite = userSite;
    }

    public String getUserSite(){
        return userSite;
    }

    public void setIsSiteChange(String isSiteChange){
        this.isSiteChange = isSiteChange;
    }//No I18N

    public String getIsSiteChange(){
        return isSiteChange;
    }//No I18N
    public void setViewName(String viewNameArg){
        this.viewName = viewNameArg;
    }
    public String getViewName(){
       return this.viewName;
    }

    public void setIsComponent(boolean isComponent){
       this.isComponent = isComponent;
    }
    /**
     * The property is reached by getIsComponent with a get prefix, not isIsComponent, so a bean
     * lookup for isComponent finds this getter and its setter as a pair.
     */
    public boolean getIsComponent(){
      return this.isComponent;
    }
}
