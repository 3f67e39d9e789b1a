package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;

public class ImportCIAction extends Action
{
    private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

    		
	/**
	 * Imports one CSV row as a workstation, server or asset. An existing record is updated,
	 * otherwise a new one is created. Column fields in the import form hold 0-based positions into
	 * data, and "-1" means the column is unmapped.
	 */
	private void addOrUpdateWSCI(ImportCIForm cif, Vector data, Long loggedInUser, String dateFormat, HttpServletRequest request, boolean isWsImport) throws Exception {
		AddWorkstationForm wsForm = null;
		AssetDefForm assetForm = null;
		String tempStr = null;
		// The workstation-name column wins, and the asset-name column is used only when it is
		// null.
		tempStr = cif.getWsName();
		if(tempStr == null) {
			tempStr = cif.getAssetName();
		}
		String from = (String) request.getParameter("from");
		// Outside asset import, the product type comes from the MAPTO value of the chosen CI type.
		// If there is no mapping, the form's product type is left as it was.
		if(!"assetImport".equals(from)) {
          Long ciTypeId = new Long(cif.getCiTypeId());
          Long productTypeId = (Long)DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "MAPTO");
          if(productTypeId != null) {
            cif.setProductType(productTypeId.toString());
          }    
		}
        String isWorkstation = (String) request.getParameter("isWorkstation");
        String isServer = (String) request.getParameter("isServer");
        String isAsset = (String) request.getParameter("isAsset");
		
		//Check the user rights before importing
		Boolean isUpdateAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
		Boolean isCreateAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
		if(tempStr != null && !tempStr.equals("-1")) {
			String strData = (String)data.get(Integer.parseInt(tempStr));
			if(strData != null && !"".equals(strData.trim())) {
				Long assetId = null;
				// Workstations and servers are matched through the service tag and name.
				// Everything else is matched by resource name alone.
				if (isWorkstation.equals("true") || isServer.equals("true")) {
					//Workstations and servers are looked up by the mapped service tag and the name
					String serviceTag =  cif.getServiceTag();
					
					String csvServiceTag = null;
					// With no service tag column mapped, null is passed and matching depends on
					// the name only.
					if(serviceTag != null && !"-1".equals(serviceTag)) {
						csvServiceTag = (String)data.get(Integer.parseInt(serviceTag));
					}
					assetId = AssetUtil.getInstance().getWorkstationIdToUpdate(null, csvServiceTag, strData,  null );
				} else {
                    assetId = (Long)DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), strData, 0, false), "RESOURCEID");	
				}
				if(assetId != null){
					if(!isUpdateAllowed) {
						throw new Exception("User does not have this permission");
					}
					//Update the existing Asset/WS
                    Row existingRow = new Row("Resources");
					existingRow.set("RESOURCEID", assetId);
					// The stored record is loaded before the form is rebuilt, so the old
					// COMPONENTID is still available for comparison.
					DataObject existingData = ResourcesUtil.getInstance().getForPersonality("Resources", existingRow);
					if("true".equals(isWorkstation)) {
						wsForm = new AddWorkstationForm();
						wsForm.setDataFromCSVFile(true);
						wsForm.setWorkstationId(assetId.toString());
						if("true".equals(isServer)){
							wsForm.setIsServer("true");
						}
						wsForm = updateWSForm(cif, wsForm, request, data);
						logger.log(Level.INFO,"the isServer***="+wsForm.getIsServer());
						
						Long ciId = CMDBUtil.getInstance().getConfigurationItemID(assetId);
						
						CMDBUtil.getInstance().constructDOForCIhistoryInfo(wsForm,ciId);
						
						//Update the CI-Component relationship, when updating a workstation
						
						//to update COMPONENTID from the existing data in Resources table
						if(existingData.containsTable("Resources")) {
							Row resourceRow = existingData.getFirstRow("Resources");
							Long oldComponentId = (Long)resourceRow.get("COMPONENTID"); 
						    String proudctId = wsForm.getComponentID();
						    Long newComponentId=null;
						    if(proudctId!=null){
						        newComponentId = new Long(proudctId);
						    }						    
						    if(new Long(newComponentId).intValue() != oldComponentId.intValue()){
						        CMDBUtil.getInstance().updateComponentId(existingData, new Long(newComponentId), oldComponentId,null);
							}
							// Writes the stored record, with any new component, before the CI
							// details update runs.
							ResourcesUtil.getInstance().update(existingData);//Update Resources table with existing data/ DO 
						}
						
						// Passing the resource id makes addUpdateCIData use that resource's CI id
						// rather than one from the import form.
						wsForm = (AddWorkstationForm)addUpdateCIData(cif, data, request, dateFormat, new Long(assetId), wsForm, wsForm.getSite());
						// This overrides any CI name taken from the CSV CI-name column, so an
						// updated workstation's CI name always equals its workstation name.
						wsForm.setCiName(wsForm.getWsName());
						DataObject importWsDO = CMDBUtil.getInstance().updateCIDetails(wsForm);
					    Row workstationRow = importWsDO.getFirstRow("Resources");
					    (new DepreciationUtil()).depreciationCalculation((Long) workstationRow.get("RESOURCEID"));	
						
						 DataObject ciHisDetailsDO = wsForm.getCiHisDetailsDO();
						 // History is saved only when both the header and detail tables are
						 // present, so a header without details is never written.
						 if(ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")){
						        ResourcesUtil.getInstance().add(ciHisDetailsDO);
						 }						
						
					} else if("true".equals(isAsset)) {
						assetForm = new AssetDefForm();
						assetForm.setDataFromCSVFile(true);
						assetForm.setAssetID(assetId.toString());
						assetForm = updateAssetForm(cif, assetForm, request, data);
											
						Long ciId = CMDBUtil.getInstance().getConfigurationItemID(assetId);		
						 //CI History
							CMDBUtil.getInstance().constructDOForCIhistoryInfo(assetForm,ciId);
						
						//Update the CI-Component relationship, when updating a Asset
						if(existingData.containsTable("Resources")) {
							Row resourceRow = existingData.getFirstRow("Resources");
							Long oldComponentId = (Long)resourceRow.get("COMPONENTID"); 
							// The product name field holds the component id as a numeric string,
							// and a non-numeric value throws NumberFormatException.
							Long newComponentId = new Long(assetForm.getProductName());
							if(new Long(newComponentId).intValue() != oldComponentId.intValue()){
								CMDBUtil.getInstance().updateComponentId(existingData, new Long(newComponentId), oldComponentId,null);
									//Record the component change in CI History
								
								DataObject dObj = null;
								// The list holds the new id first, then the old one.
								ArrayList array = new ArrayList();
								array.add(newComponentId);
								array.add(oldComponentId);
								dObj = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,"ComponentDefinition",2,null,array,assetForm.getCiHistoryId());
								
								DataObject ciHisDetailsDO = assetForm.getCiHisDetailsDO();
								// The component change is merged only into an existing history
								// object. When there is none, the change is not recorded.
								if(dObj != null && !dObj.isEmpty() && ciHisDetailsDO != null){
									ciHisDetailsDO.merge(dObj);
									assetForm.setCiHisDetailsDO(ciHisDetailsDO);
								}											
							}
							ResourcesUtil.getInstance().update(existingData);
						}
						
						assetForm = (AssetDefForm)addUpdateCIData(cif, data, request, dateFormat, new Long(assetId), assetForm, assetForm.getSite());
						// Likewise, the asset name replaces any CSV CI name on update.
						assetForm.setCiName(assetForm.getAssetName());
						DataObject importCIDO = CMDBUtil.getInstance().updateCIDetails(assetForm);
					    
					    Row ciRow = importCIDO.getFirstRow("Resources");
					    (new DepreciationUtil()).depreciationCalculation((Long) ciRow.get("RESOURCEID"));
					    
						DataObject ciHisDetailsDO = assetForm.getCiHisDetailsDO();
						 if(ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")){
						        ResourcesUtil.getInstance().add(ciHisDetailsDO);
						 }						
					}
				} else {
					//Create the new Asset/WS
					if(!isCreateAllowed) {
						throw new Exception("User does not have this permission");
					}
					CommonAssetUtil.getInstance().getAssetStateId("In Store");
					if("true".equals(isWorkstation)) {
						//create workstation
						wsForm = new AddWorkstationForm();
						wsForm.setDataFromCSVFile(true);
						if("true".equals(isServer)){
							wsForm.setIsServer("true");
						}
						wsForm = updateWSForm(cif, wsForm, request, data);
						wsForm = (AddWorkstationForm)addUpdateCIData(cif, data, request, dateFormat, null, wsForm, wsForm.getSite());
						// On workstation create, depreciation runs only if a Resources row came
						// back. The asset path reads that row unconditionally.
						DataObject importWsDO = CMDBUtil.getInstance().handleAddCI(wsForm);
					    if(importWsDO.containsTable("Resources")) {
					       Row workstationRow = importWsDO.getFirstRow("Resources");
					       (new DepreciationUtil()).depreciationCalculation((Long) workstationRow.get("RESOURCEID"));	
					    }	
						} else if("true".equals(isAsset)) {
					//create asset
					try {
					logger.log(Level.INFO, "===inside asset check=");
					assetForm = new AssetDefForm();
					assetForm.setDataFromCSVFile(true);
					assetForm = updateAssetForm(cif, assetForm, request, data);
					assetForm = (AssetDefForm)addUpdateCIData(cif, data, request, dateFormat, null, assetForm, assetForm.getSite());
					assetForm.setCiName(assetForm.getAssetName());
					DataObject daob=CMDBUtil.getInstance().handleAddCI(assetForm);
					Row assetRow = daob.getFirstRow("Resources");
								(new DepreciationUtil()).depreciationCalculation((Long) assetRow.get("RESOURCEID"));	

					logger.log(Level.INFO, "===inside asset check==" + daob);
					} catch(Exception e) {
					e.printStackTrace();
					throw e;  
					}
						}						
					}
				tempStr = cif.getProductType();
			} else {
				// A mapped but blank name cell and an unmapped name column give different
				// messages.
				Exception e = new Exception("Mandatory Field is blank or Null.");
				throw e;
			}
		} else {
			throw new Exception("You didn't specified the mandatory field.");
		}
	}
	
	/*
	 * This method sets the  CINAME, CITypeId and SITEID 
	 */
	private AddCIForm addUpdateCIData(ImportCIForm cif, Vector data, HttpServletRequest request, String dateFormat, Long assetId, AddCIForm aciForm, String siteId) throws Exception {
		String tempStr = null;
		if(aciForm == null) {
			aciForm = new AddCIForm();
		}

		Long ciid=null;
		// A CI id found from the resource takes precedence over the id carried by the import form.
		if(assetId != null){
		 ciid = CMDBUtil.getInstance().getConfigurationItemID(assetId);
		 aciForm.setCiId(ciid.toString());
		}
		
		if(ciid == null){
			String cid = cif.getCiId();
			if(cid != null){
			 aciForm.setCiId(cid);
			}
		}
		
		String from = request.getParameter("from");
		// In asset import, servers and workstations get the fixed Server or Workstation CI type
		// and are named from the workstation-name column. Plain assets keep the selected type.
		if("assetImport".equals(from)) {
			//Mapping logic for Server/Workstation field.
			if("true".equals(request.getParameter("isServer"))) {
				logger.log(Level.INFO, "this is the server asset Import");
				Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));
				aciForm.setCiTypeId(ciTypeId.toString());
				tempStr = cif.getWsName();
				aciForm.setCiName((String) data.get(Integer.parseInt(tempStr)));
			} else if("true".equals(request.getParameter("isWorkstation"))) {
				logger.log(Level.INFO, "this is the workstation asset Import");
				Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
				aciForm.setCiTypeId(ciTypeId.toString());
				tempStr = cif.getWsName();
				aciForm.setCiName((String) data.get(Integer.parseInt(tempStr)));
			} else if("true".equals(request.getParameter("isAsset"))) {
				logger.log(Level.INFO, "this is the asset Import");
				tempStr = cif.getAssetName();
				aciForm.setCiName((String) data.get(Integer.parseInt(tempStr)));
				//Map the asset to the selected CI type
				aciForm.setCiTypeId(cif.getCiTypeId());
			}
		} else {
			//Set the CITypeId
			aciForm.setCiTypeId(cif.getCiTypeId());
			
		}
		//Map the asset to a child CI type given in the CSV column
		logger.log(Level.INFO, "the CINAME8="+cif.getCiName());
		String mapMultiCIType = request.getParameter("mapMultiCIType");
		// A CSV column can move the CI to a more specific type. An unknown type name throws. A
		// known name that is not a child of the selected type is ignored, and the selected type is
		// kept.
		if(("true".equals(request.getParameter("isWorkstation")) || "true".equals(request.getParameter("isServer")) || "true".equals(request.getParameter("isAsset"))) && (mapMultiCIType!=null) && (!"-1".equals(mapMultiCIType))){
  		    String ciType = (String) data.get(Integer.parseInt(mapMultiCIType));
  		    if(ciType != null && !ciType.equals("")){
  				Long ciTypeId = CMDBUtil.getInstance().getCITypeId((String) data.get(Integer.parseInt(mapMultiCIType)));
  				if(ciTypeId == null) {
  					throw new Exception("This " + (String) data.get(Integer.parseInt(mapMultiCIType)) + " CIType is not available please create the "+ (String) data.get(Integer.parseInt(mapMultiCIType)) + " and import.");
  				}
  				Vector childCITypeIdsVec = CMDBUtil.getChildCITypeIds(new Long(cif.getCiTypeId()),null);
  				if(childCITypeIdsVec.contains(ciTypeId)){
  				  	aciForm.setCiTypeId(ciTypeId.toString());
  				}	
  		    }				
		}
		
		//Find the CI name column, also for imports from other modules
		
		String otherMapTo = request.getParameter("otherMapTo");
		
		// The name column is looked up in order: CI name, workstation name, asset name, then a
		// module-specific request parameter.
		tempStr = cif.getCiName();
		if(tempStr == null){
			tempStr = cif.getWsName();
		}
		if(tempStr == null){
			tempStr = cif.getAssetName();
		}
		if("User".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("displayName");
		}else if("IT Service".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("serviceName");
		}else if("Department".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("deptName");
		}else if("groups".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("queueName");
		}		
		
		
		if(tempStr != null) {
			logger.log(Level.INFO, "the vector size="+data.size());
			// The name column is read only when no name was set earlier, as in the asset-import
			// branch.
			if(aciForm.getCiName() == null || "".equals(aciForm.getCiName())) {
				String ciName = (String) data.get(Integer.parseInt(tempStr));
				if("".equals(ciName.trim())){
					throw new Exception("You didn't provided CI Name");
				} else {
					aciForm.setCiName(ciName);
				}
			}
			//Set the CIVersion 
			logger.log(Level.INFO, "the value=2"+cif.getCiVersion());
			// For these optional columns, null or "-1" clears the field rather than leaving an
			// earlier value.
			if(cif.getCiVersion() != null && !"-1".equals(cif.getCiVersion())) {
				aciForm.setCiVersion((String)data.get(Integer.parseInt(cif.getCiVersion())));
			} else {
				aciForm.setCiVersion(null);
			}
			//Set the CILabel
			if(cif.getCiLabel() != null && !"-1".equals(cif.getCiLabel())){
				aciForm.setCiLabel((String)data.get(Integer.parseInt(cif.getCiLabel())));
			} else {
				aciForm.setCiLabel(null);
			}
			//Set the CILastModified
			if(cif.getCiLastModified() != null && !"-1".equals(cif.getCiLastModified())) {
				aciForm.setCiLastModified((String)data.get(Integer.parseInt(cif.getCiLastModified())));
			} else {
				aciForm.setCiLastModified(null);
			}
			//Set the CILifeCycle
			if(cif.getCiLifeCycle() != null && !"-1".equals(cif.getCiLifeCycle())) {
				aciForm.setCiLifeCycle((String)data.get(Integer.parseInt(cif.getCiLifeCycle())));
			} else {
				aciForm.setCiLifeCycle(null);
			}
			
			//Set the SITEID
			String reqIsWorkstation = request.getParameter("isWorkstation");
			String isAsset = request.getParameter("isAsset");
			// Workstation and asset imports always use the site passed in from the product form.
			// Other imports keep a site that is already set, and only otherwise resolve it from
			// the CSV site column.
			if((reqIsWorkstation != null && "true".equals(reqIsWorkstation)) || (isAsset != null && "true".equals(isAsset))) {
				aciForm.setCiSite(siteId);
			} else if(aciForm.getCiSite() != null) {
				;//Do nothing
			} else if(cif.getCiSite() != null && !"-1".equals(cif.getCiSite())){
				Long siteId1 = null;
                // With an MSP license, the site is found per account. siteSelect "1" reads the
                // account id from the accountName parameter; any other value reads the account
                // name from the CSV through the accountId column. If siteSelect is absent, the
                // site stays unset.
                if(ServiceDeskUtil.getInstance().isMSPLicense()) {
					String csvAccountName = null;
					if(request.getParameter("siteSelect") != null){
						if(!request.getParameter("siteSelect").equals("1")){ 
							csvAccountName = getSiteName(data, request, request.getParameter("accountId"));
						}
						else{
							csvAccountName =  MSPFactory.getAccountUtil().getAccountName(new Long(request.getParameter("accountName")));						
						}	
						siteId1 = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(getSiteName(data, request, cif.getCiSite()), request, csvAccountName);
					}
				} else {
					siteId1 = CMDBUtil.getInstance().getSiteIdForImport((String)data.get(Integer.parseInt(cif.getCiSite())), request);
				}
				if(siteId1 != null) {
					aciForm.setCiSite(siteId1.toString());
				}
			}
			
			//Set the CICreatedDate
			if(cif.getCiCreatedDate() != null && !"-1".equals(cif.getCiCreatedDate())) {
				// Re-formats a cell written in dateFormat into yyyy-MM-dd. A cell that does not
				// parse throws ParseException and fails the row.
				String tempDate = (String)data.get(Integer.parseInt(cif.getCiCreatedDate()));
				SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
				Date date = sdfSource.parse(tempDate);
				SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
				tempDate = sdfDestination.format(date);
				aciForm.setCiCreatedDate(tempDate.toString());
			} else {
				aciForm.setCiCreatedDate(null);
			}
				//Set the CILastModified
				aciForm.setCiLastModified(null);
				
				HashMap ciDetailsHash  = getCIAttributeValuesAsHashMap(request, data, dateFormat);
				  
				aciForm.setAllCIDataHash(ciDetailsHash);
			
		} else {
			throw new Exception("You didn't provide the CI name");
		}
		return aciForm;
	}
		
	/*
 	* This method is used to retrieve the CI details and other details which needs to be added / updated for the CI
 	* This method return the Map with CIType Id and Attribute Name as key and CI value/ Product definition Id as value
 	*/
  public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request, Vector data, String dateFormat) throws Exception {
    HashMap returnMap = new HashMap();
    if(request != null) {
      Map map = request.getParameterMap();
      Iterator it = map.keySet().iterator();
      while(it.hasNext()) {
        String formElementName = (String)it.next();
        if(formElementName.indexOf("CI_") == -1) {
          continue;
        }
        if(request.getParameter(formElementName) != null && !request.getParameter(formElementName).equals("-1")) {
           updateCITypeAttMap(returnMap, formElementName, request, data, dateFormat);
        }
      }
      // These fixed keys are written after the loop, so they replace any same-named entry the loop
      // added.
      returnMap.put("CI_CI_CINAME", request.getParameter("ciName"));
      returnMap.put("CI_CI_CITYPEID", request.getParameter("ciTypeId"));
      returnMap.put("CI_CI_DESCRIPTION", request.getParameter("ciDescription"));
      returnMap.put("CI_CI_VERSION", request.getParameter("ciVersion"));
      returnMap.put("CI_CI_CREATEDDATE", request.getParameter("ciCreatedDate"));
      returnMap.put("CI_CI_LASTMODIFIED", request.getParameter("ciLastModified"));
      returnMap.put("CI_CI_LIFECYCLEGROUPIDENTIFIER", request.getParameter("ciLifeCycle"));
      returnMap.put("CI_CI_LABEL", request.getParameter("ciLabel"));
      //csv import of software details
      if(request.getParameter("isSWIns") != null){
      	 returnMap.put("isSWIns", request.getParameter("isSWIns"));
      	 returnMap.put("CI_SoftwareInfo_SOFTWAREID", request.getParameter("CI_SoftwareInfo_SOFTWAREID"));
      	 if(request.getParameter("CIWorkstationId") != null){
      	    // CIWorkstationId must be numeric, or NumberFormatException is thrown.
      	    returnMap.put("SWWorkstationId", new Long(request.getParameter("CIWorkstationId")));
	     }
      }
      if(request.getAttribute("addSrcFieldData") != null){
      	 returnMap.put("addSrcFieldData", (String) request.getAttribute("addSrcFieldData"));
      }
	  //Add CI ID
	  String ciId = request.getParameter("ciId");
		  // The literal text "null" is treated the same as a missing id.
		  if(ciId != null && !ciId.equals("null") && !ciId.trim().equals("")){
		  returnMap.put("ciId", ciId);
	  }
		
    }
    return returnMap;
  }


}
