/*
 * Manages software records for workstations: linking software to workstations with a configuration
 * item (CI) per installation, listing software a workstation lacks, changing category,
 * manufacturer and type, saving and deleting hotfixes, and grouping software into suites. Most
 * public methods wrap repository calls in a try block and report in a DataTransferObject whose
 * status starts as SUCCESS; a failure swaps in a method-specific code and the exception message,
 * and the exception is printed, not rethrown. Form-based overloads turn form fields into id arrays
 * and delegate to the array-based versions. One repository instance serves every call on a
 * factory, including the transaction that a software type change opens and closes on it.
 */
package com.adventnet.servicedesk.software.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.AssociateSWToWSForm;
import com.adventnet.servicedesk.software.form.ChangeSWCategoryForm;
import com.adventnet.servicedesk.software.form.ChangeSWManufacturerForm;
import com.adventnet.servicedesk.software.form.ChangeSWTypeForm;
import com.adventnet.servicedesk.software.form.CommonSoftwareForm;
import com.adventnet.servicedesk.software.form.HotfixDetailViewForm;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SoftwareFactory implements BusinessObject {
    /**
     * Built once in the constructor; the type change below begins, commits and rolls back its
     * transaction through this same instance.
     */
    private SoftwareRepository repository = null;
    public SoftwareFactory(){
        repository = new SoftwareRepository();
    }
    /**
     * Links the chosen software to the single workstation held in the form, with the repository's
     * system user recorded as the one who added them.
     */
    public DataTransferObject addManualSoftwareInstallation(AssociateSWToWSForm formObj) throws Exception{
        return addSoftwareInstallation(new Long[]{formObj.getWsId()},formObj.getSelectedList(),repository.getSystemUserID());
    }
    /**
     * Overloads fill the defaults: addedBy null, then skipCIHistory false.
     */
    public DataTransferObject addSoftwareInstallation(final Long[] workstationIds, final Long[] softwareIds) throws Exception{
        return addSoftwareInstallation(workstationIds,softwareIds,null);
    }
    public DataTransferObject addSoftwareInstallation(final Long[] workstationIds, final Long[] softwareIds, final Long addedBy) throws Exception{
        return addSoftwareInstallation(workstationIds,softwareIds, addedBy,false);
    }
    
    /**
     * For each workstation row it builds one SoftwareInfo row per software found; software with a
     * CI type also gets its own CI, created through CMDBUtil and merged into the same DataObject,
     * so each workstation's rows and CIs are saved together.
     */
    public DataTransferObject addSoftwareInstallation(final Long[] workstationIds, final Long[] softwareIds, final Long addedBy, final boolean skipCIHistory) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;
        resultObj.message = "success";
        final Long operationTime=Long.valueOf(System.currentTimeMillis());
        // Null or empty input returns the success result without touching storage.
        if((workstationIds == null) || (softwareIds == null) || (workstationIds.length == 0) || (softwareIds.length == 0)) return resultObj;
        for(Long wsId :workstationIds){
        	// Under restricted access, one workstation the current user may not see makes the
        	// method return the untouched success result, so nothing is added for any workstation
        	// in the call.
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),wsId)){
        		return resultObj;
        	}
        }
        try{
            DataObject workstationDO = repository.getWorkstationDetails(workstationIds);
            Row tempRow = null;
            Iterator iterator = workstationDO.getRows("Resources");
            while(iterator.hasNext()) {
                tempRow = (Row)iterator.next();
                String ciName = (String)tempRow.get("RESOURCENAME");
                Long workstationCIID = (Long)tempRow.get("CIID");
                Long workstationID = (Long)tempRow.get("RESOURCEID");
                // The workstation's CI row supplies the CI type and site that the software CI form
                // carries along.
                Row ciRow = workstationDO.getRow("CI",new Criteria(Column.getColumn("CI","CIID"),tempRow.get("CIID"),0));
                Long ciTypeId = (Long) ciRow.get("CITYPEID");
                Long workstationSiteId = (Long) ciRow.get("SITEID");
                // Software details are fetched again for every workstation, and each pass starts a
                // fresh DataObject, so rows from one workstation never mix with the next.
                DataObject dObject = repository.getSoftwareDetails(softwareIds);
                DataObject softwareObject = repository.createNewEmptyDataObject();
                Row row =null;
                ArrayList array = new ArrayList();
                Iterator iterator1 = dObject.getRows("SoftwareList");
                while(iterator1.hasNext()){
                    row = (Row)iterator1.next();
                    String softwareName = (String)row.get("SOFTWARENAME");
                    Row softwareRow = new Row("SoftwareInfo");
                    softwareRow.set("WORKSTATIONID",workstationID);
                    softwareRow.set("SOFTWAREID",row.get("SOFTWAREID"));
                    softwareRow.set("ADDEDBY",addedBy);
                    // Only non-null software ids go into the list used for the CI history entry.
                    if(softwareRow.get("SOFTWAREID")!=null)
                    {
                    	array.add(softwareRow.get("SOFTWAREID"));
                    }
                    // Software without a CI type gets a SoftwareInfo row with no CIID; one with a
                    // type gets the id of the CI just created.
                    if(row.get("CITYPEID")!=null){
	                    AddCIForm softwareForm = getSoftwareCIForm((Long)row.get("SOFTWAREID"),(String)row.get("SOFTWARENAME"),ciName,(Long)row.get("CITYPEID"),workstationID,workstationSiteId,ciTypeId,workstationCIID);
	                    DataObject cidObject = CMDBUtil.getInstance().handleAddCI(softwareForm,null,true);
	                    Object softwareCIID = cidObject.getFirstValue("CI","CIID");
	                    softwareRow.set("CIID",softwareCIID);
	                    softwareObject.merge(cidObject);
                    }
                    softwareObject.addRow(softwareRow);
                }
                // The history entry against the workstation CI lists the ids gathered in this pass
                // and is written only when skipCIHistory is true; all entries of the call share
                // the operation time taken at entry.
                if(array !=null && array.size() > 0 && skipCIHistory)
                {
                	CMDBUtil.getInstance().handleAddDeleteCIhistory(null,null,workstationCIID,"SoftwareList",1,operationTime,array,null);		
                }
                try{
                    // A save failure reaches the outer catch and stops the loop: workstations
                    // saved earlier keep their rows, later ones are not processed, and the status
                    // becomes UNABLE_TO_ASSOCIATE_SOFTWARE.
                    repository.addSoftwareCI(softwareObject);
                }
                catch(Exception e){
                    throw e;
                }
            }
        }
        catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_ASSOCIATE_SOFTWARE;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }
    /**
     * Builds the CI form for a software installed on a workstation; the software CI takes the workstation's site.
     **/
    private  AddCIForm getSoftwareCIForm(Long softwareId, String softwareName,String softwareCIName,Long ciTypeID,Long workstationID,Long workstationSiteId,Long workstationCITypeID,Long workstationCIID) throws Exception{
       	AddCIForm softwareForm  = new AddCIForm();
        // A null site is passed on as a null CI site rather than as a string.
        if(workstationSiteId!=null)
        {
        	 softwareForm.setCiSite(workstationSiteId.toString());
        }
        else
        {
        	softwareForm.setCiSite(null);
        }
    	// The CI name joins software and workstation names, for example "Office" on "WS-01" gives
    	// "Office (WS-01)".
    	softwareForm.setCiName(softwareName+" "+"("+softwareCIName+")");
        softwareForm.setCiTypeId(ciTypeID.toString());
        // These entries tie the new CI to its software id and to the workstation's id, CI id and
        // CI type; the software id goes in as a string, the workstation values as Long objects.
        Map softwareMap = new HashMap();
        softwareMap.put("isSWIns","true");
        softwareMap.put("CI_SoftwareInfo_SOFTWAREID",softwareId.toString());
        softwareMap.put("SWWorkstationId",workstationID);
        softwareMap.put("SWWorkstationCIID", workstationCIID);
        softwareMap.put("SWWorkstationCITypeId", workstationCITypeID);
    	softwareMap.put("SoftwareInfoAdded","true");
        softwareForm.setAllCIDataHash(softwareMap);
        return softwareForm;
    }
    
    /**
     * Returns a form for each software absent from the workstation, counting installed suite
     * components and every suite as present, so suites never appear in the result.
     */
    public List getNotInstalledSoftwares(Long workstationId) throws Exception{
        DataObject softwareList = repository.getSoftwareList();
        DataObject installedSoftwareList = repository.getInstalledSoftwareList(workstationId);
        List installedSoftwareIds = new ArrayList();
        Iterator iterator = installedSoftwareList.getRows("SoftwareInfo");
        while (iterator.hasNext()){
            Row row = (Row)iterator.next();
            installedSoftwareIds.add((Long)row.get("SOFTWAREID"));
        }
        // Each SuiteSoftwares row pairs a suite (SUITESOFTWAREID) with one component (SOFTWAREID).
        DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails();
        if(dObject.containsTable("SuiteSoftwares")) 
        {
            Row row= null;
            Long suiteSoftwareId=null;
            Long suiteComponentId=null;
            Iterator it= dObject.getRows("SuiteSoftwares");
            // A component counts as installed when its suite is: with suite 20 installed and row
            // (20, 9), software 9 is left out too.
            while(it.hasNext()) {
                row = (Row)it.next();
                suiteSoftwareId = (Long)row.get("SUITESOFTWAREID");
                suiteComponentId = (Long)row.get("SOFTWAREID");
                if(installedSoftwareIds.contains(suiteSoftwareId))
                {
                	installedSoftwareIds.add(suiteComponentId);	
                }
            }
            // The second pass marks every suite id, installed or not, so none is offered for
            // installation.
            Iterator it1= dObject.getRows("SuiteSoftwares");
            while(it1.hasNext()) {
                row = (Row)it1.next();
                suiteSoftwareId = (Long)row.get("SUITESOFTWAREID");

                if(!installedSoftwareIds.contains(suiteSoftwareId))
                {
                	installedSoftwareIds.add(suiteSoftwareId);	
                }
            }
        }
        
        List notInstalledIds = new ArrayList();
        Iterator iterator1 = softwareList.getRows("SoftwareList");
        while(iterator1.hasNext()){
            Row row = (Row)iterator1.next();
            String softwareName = (String)row.get("SOFTWARENAME");
            Long softwareId = (Long)row.get("SOFTWAREID");
            if(installedSoftwareIds.contains(softwareId)){
                continue;
            }
            CommonSoftwareForm softwareForm = new CommonSoftwareForm();
            softwareForm.setSoftwareName(softwareName);
            softwareForm.setSwId(softwareId.toString());
            notInstalledIds.add(softwareForm);
        }
        return notInstalledIds;
    }
    /**
     * The ids arrive as one string split on ";", so "12;15" becomes [12, 15]; any part that is not
     * a number throws NumberFormatException out of the method, as it lies outside any try block.
     */
    public DataTransferObject updateSoftwareCategory(ChangeSWCategoryForm formObj) throws Exception{
        String softwareCategory = formObj.getSwCategory();
        if(softwareCategory != null){
            Vector<String> tempSoftwareIds = new StringUtil().makeVector(formObj.getSoftwareIds(),";");
            Long[] softwareIds = new Long[tempSoftwareIds.size()];
            int index = 0;
            for(String softwareId : tempSoftwareIds){
                softwareIds[index++] = Long.valueOf(softwareId);
            }
            return updateSoftwareCategory(softwareIds,Long.valueOf(softwareCategory));
        }
        // A null category yields EMPTY_SOFTWARE_CATEGORY with no message set.
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.EMPTY_SOFTWARE_CATEGORY;
        return resultObj;
    }
    public DataTransferObject updateSoftwareCategory(final Long[] softwareIds,final Long softwareCategoryId) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;
        resultObj.message = "success";
        try{
            repository.updateSoftwareCategory(softwareIds,softwareCategoryId);
        }
        catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_ASSOCIATE_CATEGORY;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }
    /**
     * Works like the category change, reading the ";"-separated ids from getSoftwareIdss; a null
     * manufacturer id yields EMPTY_SOFTWARE_MANUFACTURER.
     */
    public DataTransferObject updateSoftwareManufacturer(ChangeSWManufacturerForm formObj) throws Exception{
        Long manufacturerId = formObj.getSwManufacturer();
        if(manufacturerId != null){
            Vector<String> tempSoftwareIds = new StringUtil().makeVector(formObj.getSoftwareIdss(),";");
            Long[] softwareIds = new Long[tempSoftwareIds.size()];
            int index = 0;
            for(String softwareId : tempSoftwareIds){
                softwareIds[index++] = Long.valueOf(softwareId);
            }
            return updateSoftwareManufacturer(softwareIds,manufacturerId);
        }
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.EMPTY_SOFTWARE_MANUFACTURER;
        return resultObj;
    }
    public DataTransferObject updateSoftwareManufacturer(final Long[] softwareIds,final Long manufacturerId) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;
        resultObj.message = "success";
        try{
            repository.updateSoftwareManufacturer(softwareIds,manufacturerId);
        }
        catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_ASSOCIATE_MANUFACTURER;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }

    public DataTransferObject updateSoftwareType(ChangeSWTypeForm formObject) throws Exception{
        return updateSoftwareType(formObject.getSwType(), formObject.getSwId());
    }
    /**
     * Suite ids are dropped first, and the list is then narrowed to ids that still have a
     * SoftwareList row, before the type change is applied.
     */
    public DataTransferObject updateSoftwareType(final Long softwareTypeId, Long[] softwareIds) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;

        try{
        	// An empty selection, or one left empty after suites are removed, returns
        	// EMPTY_SOFTWARE_LIST with the user's localized message.
        	if(softwareIds == null || softwareIds.length==0)
        	{
        		resultObj.statusCode = SoftwareConstants.EMPTY_SOFTWARE_LIST;
                resultObj.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.inventory.software.listView.moveSWMsg");
                return resultObj;
        	}
            
            softwareIds = repository.removeSuiteSoftwareIds(softwareIds);
            if(softwareIds==null)
            {
            	resultObj.statusCode = SoftwareConstants.EMPTY_SOFTWARE_LIST;
                resultObj.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.inventory.software.listView.moveSWMsg");
                return resultObj;
            }
            
            DataObject dataObject = repository.getSoftwareDetails(softwareIds); 
            // When no SoftwareList rows come back the type change is skipped, yet the result still
            // reports success.
            if( dataObject.containsTable("SoftwareList"))
            {
                Long[] softwareList = new Long[dataObject.size("SoftwareList")];
                int index = 0;
                Row row = null;
                Iterator it= dataObject.getRows("SoftwareList");
                while(it.hasNext()) {
                    row = (Row)it.next();
                    softwareList[index++] = (Long)row.get("SOFTWAREID");
                }
                updateSoftwareTypeChanges(softwareTypeId,softwareList);
            }
            resultObj.message = "success";
        }
        catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_ASSOCIATE_TYPE;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }
    
    /**
     * Loads the installation data for the software ids, sets the new type on each SoftwareList
     * row, and, when the target is the "Managed" type, gives software that lacks a CI type the
     * edited Software CI type and a CI per installation. The loaded DataObject with those edits is
     * then saved inside one repository transaction.
     */
    private void updateSoftwareTypeChanges(Long softwareTypeId, Long[] softwareList) throws Exception{
        if((softwareList == null) || (softwareList.length == 0)) return;
        // Ids returned here already have a CI type, so moving them to Managed creates no new CIs.
        DataObject softwareDO = repository.getCITypeAssociatedSoftwares(softwareList);  
        List softwareIds = new ArrayList();
        Row tempRow = null;
        Iterator it= softwareDO.getRows("SoftwareList");
        while(it.hasNext()) {
            tempRow = (Row)it.next();
            softwareIds.add((Long)tempRow.get("SOFTWAREID"));
        }
        Long managedTypeId = repository.getSoftwareTypeId("Managed");
        boolean changingToManaged = false;
        // The target type is compared with the "Managed" type id by numeric value.
        if(softwareTypeId.longValue() == managedTypeId.longValue()){
            changingToManaged = true;
        }
        DataObject installationDO = repository.getSoftwareInstallationDetails(softwareList,softwareTypeId);
        Long softwareCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
        
        for(int i=0;i<softwareList.length;i++){
            Long softwareId = softwareList[i];
            Row softwareListRow = new Row("SoftwareList");
            softwareListRow.set("SOFTWAREID",softwareId);
            // findRow matches the loaded SoftwareList row by SOFTWAREID; ids with no loaded row
            // are skipped.
            softwareListRow = installationDO.findRow(softwareListRow);
            if(softwareListRow != null){
                // CI creation runs before beginTransaction, so whatever handleAddCI does on its
                // own happens before the transaction opens.
                if(changingToManaged && (!softwareIds.contains(softwareId))){
                    softwareListRow.set("CITYPEID",softwareCITypeId);
                    addSoftwareCI(installationDO,softwareId,softwareCITypeId);
                }
                softwareListRow.set("SOFTWARETYPEID",softwareTypeId);
                installationDO.updateRow(softwareListRow);
            }
        }
        try{
            repository.beginTransaction();

            // Moving to any type but Managed first removes each software's licenses; a status
            // other than "success" is thrown, rolling back the transaction.
            if(!changingToManaged){
                for(int i=0;i<softwareList.length;i++){
                    Long softwareId = softwareList[i];
                    String status = new SoftwareLicenseRepository().removeSoftwareLicense(softwareId);
                    if(!status.equals("success")){
                        throw new Exception(status);
                    }
                    Criteria criteria = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),softwareId,0);
                    tempRow = installationDO.getRow("SoftwareList",criteria);
                    if(tempRow != null){
                        tempRow.set("SOFTWARETYPEID",softwareTypeId);
                        installationDO.updateRow(tempRow);
                    }
                }
            }
            repository.updateSoftwareType(installationDO);
            repository.commitTransaction();
        }
        catch(Exception ex){
            // On any failure the transaction is rolled back and the exception rethrown to the
            // caller, which turns it into UNABLE_TO_ASSOCIATE_TYPE.
            repository.rollbackTransaction();
            throw ex;
        }
    }
    
    /**
     * Creates one CI for each installation (SoftwareInfo row) of the software and writes the new
     * CI id back into that row.
     */
    private void addSoftwareCI(final DataObject installationDO, final Long softwareId, final Long softwareCITypeId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),softwareId,0);
        Iterator itr = installationDO.getRows("SoftwareInfo",criteria);
        while(itr.hasNext()){
            Row softwareInfoRow = (Row)itr.next();
            Long workstationId = (Long)softwareInfoRow.get("WORKSTATIONID");
            criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),workstationId,0);
            // The workstation's Resources row gives the CI id and the name used in the software
            // CI's name.
            Row resourceRow = installationDO.getRow("Resources",criteria);
            Long workstationCIID =  (Long)resourceRow.get("CIID");
            String resourceName = (String)resourceRow.get("RESOURCENAME");
            criteria = new Criteria(Column.getColumn("CI","CIID"),workstationCIID,0);
            Row ciRow = installationDO.getRow("CI",criteria);
            Long workstationCITypeId = null;
            Long workstationSiteId = null;
            // With no CI row for the workstation, its CI type and site stay null, and the software
            // CI gets a null site.
            if(ciRow != null){
                workstationCITypeId = (Long) ciRow.get("CITYPEID");
                workstationSiteId = (Long) ciRow.get("SITEID");
            }
            Criteria softwareListCriteria = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),softwareId,0);
            Row softwareRow = installationDO.getRow("SoftwareList",softwareListCriteria);
            String softwareName = (String)softwareRow.get("SOFTWARENAME");
            AddCIForm softwareForm = getSoftwareCIForm(softwareId,softwareName,resourceName,softwareCITypeId,workstationId,workstationSiteId,workstationCITypeId,workstationCIID);
            DataObject cidObject = CMDBUtil.getInstance().handleAddCI(softwareForm,null,true);
            Object swCIID = cidObject.getFirstValue("CI","CIID");
            softwareInfoRow.set("CIID",swCIID);
            installationDO.updateRow(softwareInfoRow);
            // The new CI's data is merged into installationDO so the later updateSoftwareType call
            // saves it with the type change.
            installationDO.merge(cidObject);
        }
    }
    
    /**
     * Passes the hotfix id, name, description, type and software list from the form to the
     * repository in one call.
     */
    public DataTransferObject saveHotfixDetails(HotfixDetailViewForm hotfixForm) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;
        resultObj.message = "success";
        try{
            repository.saveHotfixDetails(hotfixForm.getHotfixId(),hotfixForm.getHotfixName(),hotfixForm.getHotfixDesc(),hotfixForm.getHotfixType(),hotfixForm.getSwList());
        }
        catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_SAVE_HOTFIX;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }

    /**
     * Deletes a hotfix for the workstations ticked in the form.
     */
    public DataTransferObject deleteHotfixes(HotfixDetailViewForm hotfixForm) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;
        resultObj.message = "success";
        Long hotfixId = hotfixForm.getHotfixId();
        Long[] workstationIds = hotfixForm.getCheckbox();
        try{
        	// Under restricted access, a single workstation the user may not see throws before the
        	// repository is called, so nothing is deleted, and the result carries
        	// UNABLE_TO_SAVE_HOTFIX, the same code a save failure uses.
        	if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
        		int length = workstationIds.length;
        		long userId = ServiceDeskUtil.getInstance().getUserId();
                for(int i=0;i<length;i++){
                	if(!AssetUtil.getInstance().isUserAllowed(userId,workstationIds[i])){
                		throw new Exception("User does not have enough privelege");
                		}
                	
                }
        	}
            repository.deleteHotfixes(hotfixId,workstationIds);
        }
        catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_SAVE_HOTFIX;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }
    
    /**
     * The selected ids include the suite itself; the others become its components only when they
     * pass every filter and share one manufacturer with the suite. Example: selection [5, 7, 9]
     * with suite 5 gives [7, 9]; an existing row (20, 9) removes 9; if 7 is managed and both 5 and
     * 7 have manufacturer 3, software 7 joins suite 5.
     */
    public DataTransferObject addToSuiteSoftware(SoftwareHomeForm formObject) throws Exception{
        DataTransferObject resultObj = new DataTransferObject();
        resultObj.statusCode = SoftwareConstants.SUCCESS;
        resultObj.message = "success";
        try{
            DataObject dObj = null;
            Long suiteId = formObject.getSuiteId();
            Long[] suiteSoftwareIds = formObject.getSoftwareId();
            List<Long> componentSoftwareIds = new ArrayList<Long>(suiteSoftwareIds.length);
            for(Long softwareId:suiteSoftwareIds){
                componentSoftwareIds.add(softwareId);
            }
            // remove(Object) drops the suite id from the candidate list.
            componentSoftwareIds.remove(suiteId);
            dObj = CommonAssetUtil.getInstance().getSuiteDetails();
            if(dObj.containsTable("SuiteSoftwares")){
            	// Any existing suite row that names a selected id as suite or component removes
            	// both ids of that row, so software already in a suite relation is never
            	// regrouped.
            	Criteria cri=new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"),suiteSoftwareIds,8);
            	cri=cri.or(Column.getColumn("SuiteSoftwares","SOFTWAREID"), suiteSoftwareIds, 8);
            	Row tempRow = null;
            	Iterator it = dObj.getRows("SuiteSoftwares",cri);
            	while(it.hasNext()){
            		tempRow = (Row)it.next();
            		componentSoftwareIds.remove((Long)tempRow.get("SUITESOFTWAREID"));
            		componentSoftwareIds.remove((Long)tempRow.get("SOFTWAREID"));
            	}
            }
            // The repository narrows the candidates; an empty result leaves storage untouched and
            // still reports success.
            componentSoftwareIds = repository.getManagedSoftware(componentSoftwareIds);
            if((componentSoftwareIds!=null) && (componentSoftwareIds.size() > 0)){
                // The suite is added back only for the manufacturer check, then removed before
                // saving, so the suite is never stored as its own component.
                componentSoftwareIds.add(suiteId);
                Long manufacturerId = isSameManufacturer(componentSoftwareIds.toArray(new Long[componentSoftwareIds.size()]));
                // Mixed manufacturers give null, and the method returns success with no DataObject
                // attached.
                if(manufacturerId !=null){
                    componentSoftwareIds.remove(suiteId);
                    dObj = repository.addToSuiteSoftware(suiteId, componentSoftwareIds,formObject.isCreateNewSuite());
                    resultObj.setDataObject(dObj);
                }
            }
        }catch(Exception exp){
            exp.printStackTrace();
            resultObj.statusCode = SoftwareConstants.UNABLE_TO_ADD_SUITE;
            resultObj.message = exp.getMessage();
        }
        return resultObj;
    }

    /**
     * Reads the manufacturer of each given software id and returns it when all read values are
     * equal; an empty result or any mismatch gives null, so [3, 3] yields 3 and [3, 4] yields
     * null.
     */
    public static Long isSameManufacturer(Object[] swIdsArr) throws Exception
    {
    	Long manufacturerId = null;
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareList"));
		sq.setCriteria( new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swIdsArr, 8) );  
		sq.addSelectColumns(Arrays.asList(new Column[]{Column.getColumn("SoftwareList", "SOFTWAREID"),Column.getColumn("SoftwareList", "SWMANUFACTURERID")}));
		// The query runs through DataAccessUtil directly, not the repository, so the method is
		// static.
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		Iterator itr = dataObject.get("SoftwareList","SWMANUFACTURERID");
		if(itr.hasNext())
		{
			// The first value read becomes the reference that each later value must equal.
			manufacturerId = (Long)itr.next();
		}
		while(itr.hasNext())
		{
			if(!(manufacturerId.equals((Long) itr.next())))
			{
				return null;
			}
		}
    	return manufacturerId;
    }

}
