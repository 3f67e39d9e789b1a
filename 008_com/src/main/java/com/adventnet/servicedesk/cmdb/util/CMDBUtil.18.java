package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util class for  AddCI and related operations
 */
public class CMDBUtil {

	private static Logger logger;

	/**
	 * Records history details for the CI, user or department edited by the user.
	 * @param form holds add ci params.
	 * @param dObj holds editedDO by the user.
	 */
	public void insertCIHistoryInfo(DataObject dObj,AddCIForm form,DataObject oldDO,Boolean isUserOrDept) throws Exception{
		// Operator precedence makes this (dObj != null && has CI) || isUserOrDept. dObj is
		// dereferenced below in both cases, so it must be non-null whenever isUserOrDept is true.
		if(dObj != null && dObj.containsTable("CI") || isUserOrDept){
			Row row;
			Long cIId = null;
			Long ciTypeId=null;
			String typeName="";
			String wkEditedName=getEditedCIType("Workstation");
			String serverEditedName=getEditedCIType("Server");
			if(dObj.containsTable("CI")){
				row=dObj.getFirstRow("CI");
				cIId = (Long)row.get("CIID");
				ciTypeId=getCITypeId(cIId);
				Long topMtPrntCITypeId = getTopMostParentCITypeID(ciTypeId);
				typeName= getCITypeName(topMtPrntCITypeId);
				// When no old data is given, it is loaded here. Types whose top-most parent name
				// contains the edited Workstation or Server name use the scan details; other types
				// use the CI details.
				if(oldDO==null){
					if((wkEditedName!=null && typeName.contains(wkEditedName)) || (serverEditedName!=null && typeName.contains(serverEditedName))){
						oldDO = AssetUtil.getInstance().getWSDetailsForScanNowOption(getResourceID(cIId), false);
					} else{
						oldDO = getCIDetailsDo(cIId);
					}
				}
			}
			//	taking operation list of every table 
			List operationList=new ArrayList();
			//taking column list of every table
			List<String> columnList=new ArrayList<String>();
			List<String> procsPKList=new ArrayList<String>();
			List<String> hardPKList=new ArrayList<String>();
			List<String> netPKList=new ArrayList<String>();
			List<String> monitorPKList=new ArrayList<String>();
			Boolean isProcessorDel=false,isHardDiskDel=false,isNetworkDel=false, isMonitorDel=false;

			String columnValue="";
			String tableName="";
			int operation=0;
			operationList=dObj.getOperations();
			DataObject addDO=form.getCiHisDetailsDO();
			DataObject ciHistoryDO=null;
			DataObject userDeptDO=null;
			//primaryKeyId is the pk of the row whose old values are looked up
			Long primaryKeyId=null;	
			//take oldvalue and new value if the table name is deleted or edited
			String newValue=null;
			String oldValue=null;
			ArrayList addOPSkipTables=getAddOperationSkipTables();
			ArrayList updateSkipTables=getUpdateOperationSkipTables();
			String conversionType="-";
			String hyphen="-";
			Long operationTime=null;

			Object ciHistoryId=null;
			Object userDeptHistoryID=null;
			int count=0;	
			ciHistoryId = form.getCiHistoryId();
			Boolean isDataFromApi = form.getIsDataFromApi();
			Boolean isDataFromCsvFile = form.isDataFromCSVFile();
			operationTime=new Long (System.currentTimeMillis());
			String editMode="";
			// Precedence of the edit source: CSV import, then API, then AD import, then LDAP
			// import, otherwise manual. The values are resource keys.
			if(isDataFromCsvFile){
				editMode = "sdp.history.csv.import";
			} else if(isDataFromApi){
				editMode = "sdp.admin.api.key.head";
			} else if (form.isDataFromADImport()){
				editMode = "sdp.history.AD.import";
			} else if(form.isDataFromLDAPImport()){
				editMode = "sdp.history.LDAP.import";
			} else{
				editMode = "sdp.history.manual";
			}

			// A new CI history header is created only when the form carries neither pending
			// details nor a history id. Because addDO is stored back on the form at the end, later
			// calls for the same form append to the same details.
			if(addDO==null && ciHistoryId==null){
				if(dObj.containsTable("CI")){
					addDO=ResourcesUtil.getInstance().constructDataObject();
					ciHistoryDO = getInstance().constructDOForCIHistory(cIId, editMode, operationTime);
					ciHistoryId= getInstance().getCIHistoryId(ciHistoryDO);
				}
			}
			if(isUserOrDept && userDeptHistoryID==null){
				if(addDO==null){
					addDO=ResourcesUtil.getInstance().constructDataObject();
				}
				Long userID = null;
				Long deptID = null;
				// A user edit is recognised by an AaaUser row. Otherwise dObj must hold a
				// DepartmentDefinition row.
				if(dObj.containsTable("AaaUser")){
					userID = (Long)dObj.getFirstRow("AaaUser").get("USER_ID");
				} else{
					deptID = (Long)dObj.getFirstRow("DepartmentDefinition").get("DEPTID");
				}
				userDeptDO = constructDOForUserDeptHistory(userID, deptID, editMode, operationTime);	 
				userDeptHistoryID= getUserDeptHistoryId(userDeptDO);	
				Row secRow = handleHistoryForSecondaryEmailIds(dObj, oldDO, userDeptHistoryID, userID,operationTime);
				if(secRow!=null){
					addDO.addRow(secRow);
				}
			}
			for(Object obj : operationList){
				ActionInfo actInfo=(ActionInfo)obj;
				operation=actInfo.getOperation();			
				Row actRow=actInfo.getValue();
				columnList=actRow.getColumns();
				tableName=actRow.getTableName();
				// Only the first primary key column is used, both for the old-row lookup and to
				// skip the key column in the entries.
				String primaryKeyName=(String)MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);

				// The CI's InstanceAttributes rows are dropped from oldDO before each operation.
				// This keeps earlier-loaded attribute rows out of the old-value comparison.
				if(oldDO.containsTable("InstanceAttributes")){
					oldDO.deleteRows("InstanceAttributes",new Criteria(Column.getColumn("InstanceAttributes", "CIID"),cIId, QueryConstants.EQUAL));
				}
				// For an update to a table that oldDO does not hold, the old row is fetched by the
				// table's first primary key column. InstanceAttributes is keyed by PRIMARYKEYID
				// and ResourceCost by RESOURCECOSTID. Every other table is looked up with the CI
				// id.
				if(!oldDO.containsTable(tableName) && operation==2){
					if("InstanceAttributes".equals(tableName)){
						primaryKeyId = (Long)actRow.get("PRIMARYKEYID");
					}else if("ResourceCost".equals(tableName)){
						primaryKeyId = (Long)actRow.get("RESOURCECOSTID");
					}else{
						primaryKeyId = cIId;
					}
					DataObject getDO=getDataObjectForCIHistory(tableName, primaryKeyName, primaryKeyId);
					if(getDO!=null && !getDO.isEmpty()){
						oldDO.merge(getDO);
					}
				}

				logger.log(Level.FINE,"History tablename ==>"+tableName);
				//if operation type is insert
				if(operation==1 && !addOPSkipTables.contains(tableName)){
					for(String columnName : columnList ){
						if("HELPDESKID".equals(columnName)){
							continue;
						}	
						newValue=hyphen;
						oldValue=hyphen;
						conversionType=hyphen;
						// Several branches below turn an insert into an update-style entry
						// (operation 2) with "-" as the old value. Resetting here keeps that
						// change from carrying over to the next column.
						operation=1;	
						// The text "null" is treated like a missing value.
						if (actRow.get(columnName)!=null && !"null".equals(actRow.get(columnName))){
							columnValue=actRow.get(columnName).toString();
						}else{
							columnValue="";
						}
						// Keyboard, mouse, memory, OS and domain rows are merged into one readable
						// summary entry under a display table name, with "-" as the column.
						if("KeyboardInfo".equals(tableName) && isValidRowForHistory(actRow, tableName)){
							tableName="Keyboard";
							columnName=hyphen;
							columnValue="Keyboard Type - "+actRow.get("KEYBOARDTYPE").toString()+
							",Manufacturer - "+actRow.get("MANUFACTURER").toString()+
							",Serial Number - "+actRow.get("KEYBOARDSERIALNUMBER");

						} else if("MouseInfo".equals(tableName)){
							tableName="Mouse";
							columnName=hyphen;
							columnValue="Mouse Type - "+actRow.get("MOUSETYPE").toString()+
							",Manufacturer - "+actRow.get("MOUSEMANUFACTURER").toString()+
							",Serial Number - "+actRow.get("MOUSESERIALNUMBER");
						} else if("MemoryInfo".equals(tableName)){
							tableName="Memory";
							columnName=hyphen;
							// Memory sizes are converted to GB for display. A missing size is
							// shown as "-".
							columnValue = getUIFieldName("MemoryInfo", "TOTALMEMORY", null, ciTypeId)+" - "+(actRow.get("TOTALMEMORY")!=null?AssetUtil.getInstance().convertIntoGB(Long.valueOf(actRow.get("TOTALMEMORY").toString()).longValue())+"GB":"-")+","+
								getUIFieldName("MemoryInfo", "VIRTUALMEMORY", null, ciTypeId)+" - "+ (actRow.get("VIRTUALMEMORY")!=null?AssetUtil.getInstance().convertIntoGB(Long.valueOf(actRow.get("VIRTUALMEMORY").toString()).longValue())+"GB":"-");						
						} else if("SystemInfoDomain".equals(tableName)){
							tableName="Domain";
							columnName=hyphen;
							columnValue= ServiceDeskUtil.getInstance().getDomainName(Long.valueOf(actRow.get("DOMAINID").toString()));
						} else if("UserDepartment".equals(tableName) || "Department".equals(tableName)){
							if("USERID".equals(columnName)){
								continue;
							}
							tableName="Department";
							columnName="Department";
							operation=2;
							oldValue=hyphen;
							newValue=ServiceDeskUtil.getInstance().getAllDepartments().get(Long.valueOf(actRow.get("DEPTID").toString())).toString();
						} else if("SDUserProjectRoles".equals(tableName)){
							if(!"PROJECTROLEID".equals(columnName)){
								continue;
							}
							columnName="Project Role";
							operation=2;
							oldValue=hyphen;
							newValue=getProjectRoleName(Long.valueOf(actRow.get("PROJECTROLEID").toString()));
						} else if("AaaLogin".equals(tableName)){
							if(!"NAME".equals(columnName)){
								continue;
							}
							columnName="Login Name";
							operation=2;
							oldValue=hyphen;
							newValue=actRow.get("NAME").toString();
						} else if("ResourceLocation".equals(tableName)){
							if(!"LOCATION".equals(columnName)){
								continue;
							}
							newValue= actRow.get("LOCATION")!=null ? actRow.get("LOCATION").toString():hyphen;
							oldValue=hyphen;
							operation=2;
						} else if("OsInfo".equals(tableName) && isValidRowForHistory(actRow, tableName)){
							tableName="Os";
							columnName=hyphen;
							columnValue= getUIFieldName("OsInfo", "OSNAME", null, ciTypeId)+" - "+(actRow.get("OSNAME")==null?"-":actRow.get("OSNAME").toString())+","+
								getUIFieldName("OsInfo", "SERVICEPACK", null, ciTypeId)+" - "+(actRow.get("SERVICEPACK")==null?"-":actRow.get("SERVICEPACK").toString());
						} else if("SRApproverDetails".equals(tableName)){
							if(!"APPROVER".equals(columnName)){
								continue;
							}
							columnName="Service Request Approver";
							operation=2;
							oldValue="false";
							newValue="true";
						} else if("AaaAuthorizedRole".equals(tableName)){
							// Role rows are logged only for the ROLE_ID column of the SDOrgAdmin
							// role, and never in an asset build.
							if(!(actRow.get("ROLE_ID").equals(UserAPIUtil.getInstance().getRoleId("SDOrgAdmin"))) ||  
									!("ROLE_ID").equals(columnName) || ServiceDeskUtil.getInstance().isAssetBuild()){
								continue;
							}
							columnName="Enable Organization Administrator Privileges";
							operation=2;
							oldValue="false";
							newValue="true";
						} else if("UserManager".equals(tableName)){
							if(!"MANAGERROLE".equals(columnName)){
								continue;
							}
							columnName="Requester Allowed to view";
							operation=2;
							oldValue=getUserManagerRole(0);
							newValue=getUserManagerRole(Integer.parseInt(actRow.get("MANAGERROLE").toString()));
						} else if ("POApproverDetails".equals(tableName)){
							// Approver columns are logged only while APPROVERSTATUS is "true". A
							// ceiling of -1.0 is shown as "Unlimited".
							if("APPROVER".equals(columnName) && "true".equals(actRow.get("APPROVERSTATUS").toString())){
								columnName="Purchase Approver";
								oldValue="false";
								newValue="true";
							} else if("CEILINGLIMIT".equals(columnName) && "true".equals(actRow.get("APPROVERSTATUS").toString())){
								columnName="Purchase Approver cost limit";
								oldValue=hyphen;
								newValue=("-1.0".equals(actRow.get("CEILINGLIMIT").toString())?"Unlimited":actRow.get("CEILINGLIMIT").toString());
							} else{
								continue;
							}
							operation=2;
						} else if ("SRApproverDetails".equals(tableName)){
							columnName=hyphen;
							columnValue="Is vm host changed from false to true and added allowed vms is "+(actRow.get("ALLOWEDVMS")!=null?actRow.get("ALLOWEDVMS").toString():"-");
						} else if ("VMInfo".equals(tableName)){
							columnName=hyphen;
							Object hostId=actRow.get("HOSTID");
							String hostName=hyphen;
							if(hostId != null){
								hostName = AssetUtil.getInstance().getWorkstationName(Long.valueOf(hostId.toString()));
							}
							columnValue="Is Virtual Machine changed from false to true and added vm host is "+hostName;
						} else if ("ResourceCost".equals(tableName)){
							newValue=actRow.get("COST").toString();
							columnName=getUIFieldName("ResourceCost","COST", null, ciTypeId);
							operation=2;
						} else if("Workstation_Fields".equals(tableName) || "Resource_Fields".equals(tableName) || "UserAdditionalFields".equals(tableName)){
							if(actRow.get(columnName)==null){
								continue;
							}
							newValue=actRow.get(columnName).toString();
							oldValue=hyphen;
							columnValue=hyphen;
							operation=2;
							String lableName = getAdminLabel(columnName, tableName);
							if(lableName.contains("Date/Time") || ("UserAdditionalFields".equals(tableName) && columnName.contains("UDF_DATE"))){
								conversionType="Date";
							}
						} else if("Barcodes".equals(tableName)){
							tableName="Barcode";
							columnValue=(String)actRow.get("BARCODE");
						}
						// An entry is written when a non-key column has a value other than "" or
						// "-". For the custom field tables it is also written when columnValue is
						// "-" and the value was moved into newValue/oldValue instead.
						if ((!columnName.equals(primaryKeyName) && !"".equals(columnValue) && !"-".equals(columnValue)) ||
								(("Workstation_Fields".equals(tableName) || "Resource_Fields".equals(tableName) || "UserAdditionalFields".equals(tableName)) && (!"".equals(newValue) || !"-".equals(oldValue)) && "-".equals(columnValue) && !columnName.equals(primaryKeyName))){
							String attr = getUIFieldName(tableName,columnName, null, ciTypeId);
							String historyTableName = null;
							Object historyID = null;
							// User and department fields go to the user/department history.
							// Dynamic ATTRIBUTE_ columns and IMPACTID always go to the CI history,
							// even during a user or department edit.
							if(isUserOrDept && !columnName.contains("ATTRIBUTE_") && !"IMPACTID".equals(columnName)){
								historyTableName = "UserDeptHistoryDetails";
								historyID = userDeptHistoryID;
							} else{
								historyTableName = "CIHistoryDetails";
								historyID = ciHistoryId;
							}				
							Row row1=constructRowForCIHistory(historyID, tableName, attr != null ? attr : columnName, conversionType, newValue, oldValue,hyphen,operation,columnValue,historyTableName);					
							addDO.addRow(row1);
						}
						// actRow.getTableName() is used because tableName may have been renamed
						// above, for example to "Keyboard". These tables yield one summary entry
						// per row, so the loop stops after the first column. Other tables get one
						// entry per column.
						if("VMInfo".equals(actRow.getTableName()) || "KeyboardInfo".equals(actRow.getTableName()) || "MouseInfo".equals(actRow.getTableName()) 
								|| "MemoryInfo".equals(actRow.getTableName()) ||  "OsInfo".equals(actRow.getTableName()) || "SystemInfoDomain".equals(actRow.getTableName()) || "VMHosts".equals(actRow.getTableName()) ||
								"RequesterEMailIDs".equals(actRow.getTableName()) || "ResourceCost".equals(actRow.getTableName()) || "ResourceLocation".equals(actRow.getTableName())){
							break;
						} else{
							continue;
						}
					}
				} else if (operation==2 && !updateSkipTables.contains(tableName)){
					// This assumes oldDO holds a row for the table by now, either loaded up front
					// or fetched above. Only its first row is compared.
					Row oldRow=oldDO.getFirstRow(tableName);
					String refTableName="";
					for(String columnName : columnList ){
						if("HELPDESKID".equals(columnName) || "IS_IN_AD".equals(columnName)){
							continue;
						}

						conversionType=hyphen;
						// Cases: both values present, giving old and new; only new present, giving
						// old "-"; only old present and non-empty, giving new "-". Any other case
						// yields null/null, and the column is then skipped.
						if(actRow.get(columnName)!=null && oldRow.get(columnName)!=null){
							newValue=actRow.get(columnName).toString();
							oldValue=oldRow.get(columnName).toString();
						}else if(actRow.get(columnName)!=null && oldRow.get(columnName)==null){
							newValue=actRow.get(columnName).toString();
							oldValue=hyphen;
						}else if(actRow.get(columnName)==null && oldRow.get(columnName)!=null && !"".equals(oldRow.get(columnName))){
							newValue=hyphen;
							oldValue=oldRow.get(columnName).toString();
						}else{
							newValue=null;
							oldValue=null;
						}
						// For a purchase approver being switched on, a ceiling of -1.0 means
						// unlimited. Example: old -1.0 and new -1.0 is logged as "-" to
						// "Unlimited". If the approver is being switched off, the ceiling change
						// is not logged.
						if("POApproverDetails".equals(tableName) && "CEILINGLIMIT".equals(columnName)){
							String newAppValue=actRow.get("APPROVERSTATUS").toString();
							String oldAppValue=oldRow.get("APPROVERSTATUS").toString();
							if("true".equals(newAppValue) && "false".equals(oldAppValue)){
								if("-1.0".equals(newValue) && "-1.0".equals(oldValue)){
									newValue="Unlimited";
									oldValue=hyphen;
								} else if(!"-1.0".equals(newValue) && "-1.0".equals(oldValue)){
									oldValue=hyphen;
								} 
							} else if("false".equals(newAppValue) && "true".equals(oldAppValue)){
								continue;
							}
						}
						// Only columns whose value actually changed are logged. Listed bookkeeping
						// columns are excluded, as is a move from "" to "-", which is not a real
						// change.
						if (newValue!=null && oldValue!=null && !newValue.equals(oldValue) && !("SystemInfo".equals(tableName) && ("ISMANUALLYUPDATED".equals(columnName) ||"LASTAGENTSCANTIME".equals(columnName))) && !("QueueDefinition".equals(tableName) && ("QUEUENAME".equals(columnName) || "QUEUEDESCRIPTION".equals(columnName) || "SITEID".equals(columnName)) )
								&& !("VMInfo".equals(tableName) && "VMNAME".equals(columnName)) && !("Resources".equals(tableName) && ("BARCODEID".equals(columnName)||"RESOURCESTATEID".equals(columnName))) && !("-".equals(newValue) && "".equals(oldValue))){

							// The referenced table decides how stored ids are turned into display
							// names below, such as impact, user, site, department or region.
							refTableName = getReferenceTableName(tableName,columnName);

							if(columnName.contains("ATTRIBUTE_")){
								String dataType = getDataTypeIdFromAttributes(columnName);
								if("DateTime".equals(dataType)){
									conversionType="Date";
								}
							} else if(columnName.contains("UDF_")){
								String lableName = getAdminLabel(columnName, tableName);
								if(lableName.contains("Date/Time")){
									conversionType="Date";
								}else if("UserAdditionalFields".equals(tableName) && columnName.contains("UDF_DATE")){
									conversionType="Date";
								}
							} else if (("Resources".equals(tableName) && ("ACQUISITIONDATE".equals(columnName) || "WARRANTYEXPIRY".equals(columnName) || "EXPIRYDATE".equals(columnName))) ||
									("Document".equals(tableName) && ("DATE".equals(columnName))) ||
									("SoftwareInfo".equals(tableName) && "FILECREATEDTIME".equals(columnName))){
								conversionType="Date";
							}		
							if("KeyboardInfo".equals(tableName)){
								tableName="Keyboard";
							} else if("MouseInfo".equals(tableName)){
								tableName="Mouse";
							} else if("MemoryInfo".equals(tableName)){
								// These != "-" checks compare references, not contents. They only
								// recognise the hyphen placeholder assigned above, which is the
								// same interned literal. A value that was built as the text "-" is
								// not caught, so hyphen must stay a plain literal.
								newValue= (newValue!="-") ? AssetUtil.getInstance().convertIntoGB(Long.valueOf(newValue).longValue()) +"GB" :"-";
								oldValue= (oldValue!="-") ? AssetUtil.getInstance().convertIntoGB(Long.valueOf(oldValue).longValue()) +"GB":"-"; 
								// Values are compared again after GB conversion because two
								// different byte counts can convert to the same GB text.
								if(newValue.equals(oldValue)){
									continue;
								}
							}
							if("Resources".equals(tableName) && "VENDORID".equals(columnName)){
								newValue = newValue != "-" ? ServiceDeskUtil.getInstance().getVendorName(Long.valueOf(newValue)) : newValue;
								oldValue= (oldValue != "-"? ServiceDeskUtil.getInstance().getVendorName(Long.valueOf(oldValue)):"-");
							}else if("Resources".equals(tableName) && "COMPONENTID".equals(columnName)){
								newValue = AssetUtil.getInstance().getComponentName(Long.valueOf(newValue));
								oldValue= AssetUtil.getInstance().getComponentName(Long.valueOf(oldValue));
							}else if(("ResourceCost".equals(tableName) && "COST".equals(columnName)) || ("SDUser".equals(tableName) && "COSTPERHOUR".equals(columnName))){
								String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
								newValue= newValue+""+currency;
								oldValue=oldValue+""+currency;
							}else if("ResourceLocation".equals(tableName)){
								if(!"LOCATION".equals(columnName)){
									continue;
								}
							} else if ("ImpactDefinition".equals(refTableName)){
								HashMap getHash = ServiceDeskUtil.getImpactHash();
								newValue = (newValue != "-" ? (String)getHash.get(Long.valueOf(newValue)) : newValue);
								oldValue = (oldValue != "-" ? (String)getHash.get(Long.valueOf(oldValue)) : oldValue);
							} else if ("VMInfo".equals(tableName) && "HOSTID".equals(columnName)){
								newValue= newValue != "-" ?AssetUtil.getInstance().getWorkstationName(Long.valueOf(newValue.toString())): newValue;
								oldValue = oldValue!= "-"? AssetUtil.getInstance().getWorkstationName(Long.valueOf(oldValue.toString())) : oldValue;
							} else if ("SystemInfoDomain".equals(tableName) && "DOMAINID".equals(columnName) || ("SDUser".equals(tableName) && "DOMAIN_ID".equals(columnName))){
								newValue = newValue != "-" ? ServiceDeskUtil.getInstance().getDomainName(Long.valueOf(newValue)) : newValue;
								oldValue= (oldValue != "-"? ServiceDeskUtil.getInstance().getDomainName(Long.valueOf(oldValue)):"-");
							} else if("UserManager".equals(tableName)){
								newValue=getUserManagerRole(Integer.parseInt(newValue));
								oldValue=getUserManagerRole(Integer.parseInt(oldValue));
							}else if("AaaUser".equals(refTableName)){
								newValue= newValue != "-" ?  ServiceDeskUtil.getInstance().getUserName(Long.valueOf(newValue)) : "-";
								oldValue= oldValue != "-" ?  ServiceDeskUtil.getInstance().getUserName(Long.valueOf(oldValue)) : "-";
							}else if ("DEPTHEADID".equals(columnName)){
								newValue= newValue != "-" ?  ServiceDeskUtil.getInstance().getUserName(Long.valueOf(newValue)) : "-";
								oldValue= oldValue != "-" ?  ServiceDeskUtil.getInstance().getUserName(Long.valueOf(oldValue)) : "-";
							} else if (("CI".equals(tableName) && "SITEID".equals(columnName)) || "SDOrganization".equals(refTableName)){
								newValue= newValue != "-" ?  ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(newValue)) : "-";
								oldValue= oldValue != "-" ?  ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(oldValue)) : "-";
							}else if("SDUserProjectRoles".equals(tableName) && "PROJECTROLEID".equals(columnName)){
								newValue= newValue != "-" ? getProjectRoleName(Long.valueOf(newValue)) : newValue;
								oldValue= oldValue != "-" ? getProjectRoleName(Long.valueOf(oldValue)) : oldValue;
							} else if ("POApproverDetails".equals(tableName) && "CEILINGLIMIT".equals(columnName)){
								if("-1.00".equals(newValue) && "-1.0".equals(oldValue)){
									continue;
								}
								if("-1.0".equals(oldValue)){
									oldValue="Unlimited";
								}
								if("-1.0".equals(newValue)){
									newValue="Unlimited";
								}
							} else if ("SDUser".equals(tableName) && "REPORTINGTO".equals(columnName)){
								newValue= newValue != "-" ? ServiceDeskUtil.getInstance().getUserName(Long.valueOf(newValue)):newValue;
								oldValue= oldValue != "-" ?ServiceDeskUtil.getInstance().getUserName(Long.valueOf(oldValue)):oldValue;
							}else if ("DepartmentDefinition".equals(refTableName) || "UserDepartment".equals(tableName)){
								newValue= newValue != "-" ?  ServiceDeskUtil.getInstance().getAllDepartments().get(Long.valueOf(newValue)).toString() : newValue;
								oldValue= oldValue != "-" ? ServiceDeskUtil.getInstance().getAllDepartments().get(Long.valueOf(oldValue)).toString() : "-";
							} else if ("RegionDefinition".equals(refTableName)){
								newValue= newValue != "-" ?  ServiceDeskUtil.getInstance().getRegionName(Long.valueOf(newValue)) : newValue;
								oldValue= oldValue != "-" ?  ServiceDeskUtil.getInstance().getRegionName(Long.valueOf(oldValue)) : oldValue;
							}
							// Final filter: the primary key, CI.CITYPEID, WORKSTATIONNAME and
							// RESOURCENAME are never logged. COMPONENTID is logged only for types
							// that are neither Workstation nor Server.
							if(!primaryKeyName.equals(columnName) && newValue != null && oldValue != null && (!"".equals(newValue) || !"".equals(oldValue)) 
									&& ( (!"CI".equals(tableName) || !"CITYPEID".equals(columnName)) ) && !("".equals(newValue) && "-".equals(oldValue)) &&
									!"WORKSTATIONNAME".equals(columnName) && !"RESOURCENAME".equals(columnName) &&
									((wkEditedName!=null && serverEditedName!=null && !typeName.contains(wkEditedName) && !typeName.contains(serverEditedName)) || !"COMPONENTID".equals(columnName))){
								// Blank values are shown as "-" so both sides of an entry always
								// have text.
								if(newValue.trim().equals("")){
									newValue = hyphen;
								}
								if(oldValue.trim().equals("")){
									oldValue = hyphen;
								}
								String getReturn = getUIFieldName(tableName,columnName, primaryKeyId, ciTypeId);
								getReturn = getReturn == null ? columnName : getReturn;
								String historyTableName = null;
								Object historyID = null;
								if(isUserOrDept && !columnName.contains("ATTRIBUTE_") && !"IMPACTID".equals(columnName)){
									historyTableName = "UserDeptHistoryDetails";
									historyID = userDeptHistoryID;
								} else{
									historyTableName = "CIHistoryDetails";
									historyID = ciHistoryId;
								}				
								Row ciHistory=constructRowForCIHistory(historyID,tableName,getReturn,conversionType,newValue, oldValue,"-",2,"-",historyTableName);
								addDO.addRow(ciHistory);
							}
						}
					}
				} else if (operation==1 && ("ProcessorInfo".equals(tableName) || "HardDiskInfo".equals(tableName) || "NetworkInfo".equals(tableName)
						|| "MonitorInfo".equals(tableName))){
					if("ProcessorInfo".equals(tableName)){
						procsPKList.add((String)actRow.get("CPUNAME"));
						continue;
					} else if("HardDiskInfo".equals(tableName)){
						hardPKList.add((String)actRow.get("MODELNUMBER"));
						continue;
					} else if("NetworkInfo".equals(tableName)){
						netPKList.add((String)actRow.get("MACADDRESS"));
						continue;
					} else if("MonitorInfo".equals(tableName)){
						monitorPKList.add((String)actRow.get("MONITORTYPE"));
						continue;
					}
				} else if (operation==3 && ("ProcessorInfo".equals(tableName) || "HardDiskInfo".equals(tableName) || "NetworkInfo".equals(tableName)
						|| "MonitorInfo".equals(tableName))){
					if("ProcessorInfo".equals(tableName)){
						isProcessorDel=true;
						continue;
					} else if("HardDiskInfo".equals(tableName)){
						isHardDiskDel=true;
						continue;
					} else if("NetworkInfo".equals(tableName)){
						isNetworkDel=true;
						continue;
					} else if("MonitorInfo".equals(tableName)){
						isMonitorDel=true;
						continue;
					}
				} else if(operation==3 && ("UserDepartment".equals(tableName) || "AaaLogin".equals(tableName) || "AaaAuthorizedRole".equals(tableName) || "UserManager".equals(tableName) || "VMHosts".equals(tableName)
						|| "SRApproverDetails".equals(tableName) || "SDUserProjectRoles".equals(tableName) || "VMInfo".equals(tableName) || "SystemInfoDomain".equals(tableName) || "Barcodes".equals(tableName))){
					int operationVal=3;
					String historyTableName = "CIHistoryDetails";
					Object historyId = ciHistoryId;
					String attribute = "-";
					if("SystemInfoDomain".equals(tableName)){
						tableName="Domain";
						columnValue=ServiceDeskUtil.getInstance().getDomainName(Long.valueOf(actRow.get("DOMAINID").toString()));
					} else if("UserDepartment".equals(tableName)){
						tableName = "Department";
						historyTableName = "UserDeptHistoryDetails";
						historyId = userDeptHistoryID;
						operationVal=2;
						newValue=hyphen;
						attribute="Department";
						oldValue=ServiceDeskUtil.getInstance().getAllDepartments().get(Long.valueOf(oldDO.getFirstValue("UserDepartment", "DEPTID").toString())).toString();
					} else if ("SDUserProjectRoles".equals(tableName)){
						historyTableName = "UserDeptHistoryDetails";
						historyId = userDeptHistoryID;
						operationVal=2;
						newValue=hyphen;
						attribute="Project Role";
						oldValue=getProjectRoleName(Long.valueOf(oldDO.getFirstValue("SDUserProjectRoles", "PROJECTROLEID").toString()));
					} else if ("AaaLogin".equals(tableName)){
						historyTableName = "UserDeptHistoryDetails";
						historyId = userDeptHistoryID;
						operationVal=2;
						newValue=hyphen;
						attribute="Login Name";
						oldValue=oldDO.getFirstValue("AaaLogin","NAME").toString();
					} else if ("SRApproverDetails".equals(tableName) || "AaaAuthorizedRole".equals(tableName)){
						historyTableName = "UserDeptHistoryDetails";
						historyId = userDeptHistoryID;
						attribute="Service Request Approver";
						if ("AaaAuthorizedRole".equals(tableName)){
							if(!(actRow.get("ROLE_ID").equals(UserAPIUtil.getInstance().getRoleId("SDOrgAdmin"))) || (ServiceDeskUtil.getInstance().isAssetBuild())){
								continue;
							}
							attribute = "Enable Organization Administrator Privileges";
						}
						operationVal=2;
						oldValue="true";
						newValue="false";
					} else if ("UserManager".equals(tableName)){
						historyTableName = "UserDeptHistoryDetails";
						historyId = userDeptHistoryID;
						attribute = "Requester allowed to view";			
						operationVal = 2;						
						// The delete row gives only USERID, so the old role is looked up per user.
						// The new role is the one for code 0.
						oldValue=getUserManagerRole(getUserManagerRoleForUser(new Long(actRow.get("USERID").toString())));
						newValue=getUserManagerRole(0);
					} else if ("Barcodes".equals(tableName)){
							tableName = "Barcode";
							if(oldDO.containsTable("Barcodes")){
								columnValue=oldDO.getFirstRow("Barcodes").get("BARCODE").toString();
							}else{
								columnValue=(String)actRow.get("BARCODE");
							}
					} else if ("VMInfo".equals(tableName)){
						Object hostId=actRow.get("HOSTID");
						String hostName="-";
						if(hostId != null){
							hostName = AssetUtil.getInstance().getWorkstationName(Long.valueOf(hostId.toString()));
						}
						columnValue="Is Virtual Machine changed from true to false and removed vm host is "+hostName;
					} else{
						columnValue="Is vm host changed from true to false and removed allowed vms is "+(actRow.get("ALLOWEDVMS")!=null?actRow.get("ALLOWEDVMS").toString():"-");
					}
					Row ciHistory=constructRowForCIHistory(historyId,tableName,attribute,"-", newValue, oldValue,"-",operationVal,columnValue,historyTableName);
					addDO.addRow(ciHistory);
				}
			}
			// Multi-row hardware tables are compared by key only for Workstation and Server types.
			// A row in dObj with no matching key in oldDO is logged as added (operation 1). If a
			// delete was seen for the table, oldDO rows whose key is not among the inserted keys
			// are logged as removed (operation 3).
			if(dObj!=null && (dObj.containsTable("ProcessorInfo") || dObj.containsTable("HardDiskInfo") || 
					(dObj.containsTable("NetworkInfo"))) &&  (typeName.contains(wkEditedName) || typeName.contains(serverEditedName))){
				List tableList=new ArrayList();
				tableList.add("ProcessorInfo"); tableList.add("HardDiskInfo");tableList.add("NetworkInfo");tableList.add("MonitorInfo");
				String pkColumn="";
				for(Object table: tableList){
					String name = table.toString();
					if(dObj.containsTable(name)){
						if("ProcessorInfo".equals(name)){
							pkColumn="CPUNAME";
						} else if("HardDiskInfo".equals(name)){
							pkColumn="MODELNUMBER";
							// procsPKList is reused as the key list of whichever table is being
							// processed. ProcessorInfo comes first in tableList, so it still sees
							// its own keys. Each later table swaps in its own list, which makes
							// the order of tableList significant.
							procsPKList = new ArrayList<String>(hardPKList);
						} else if("NetworkInfo".equals(name)){
							pkColumn="MACADDRESS";
							procsPKList = new ArrayList<String>(netPKList);
						} else if("MonitorInfo".equals(name)){
							pkColumn="MONITORTYPE";
							procsPKList = new ArrayList<String>(monitorPKList);
						}
						Iterator itr = dObj.getRows(name);
						while (itr.hasNext()){
							Row tempRow = (Row)itr.next();
							Row temp = oldDO.getRow(name,new Criteria(Column.getColumn(name, pkColumn),(String)tempRow.get(pkColumn),QueryConstants.EQUAL));
							if(temp == null){
								Row ciHistory= getRowForCIHistory(ciHistoryId, tempRow, name,1);
								if(ciHistory!=null){
									addDO.addRow(ciHistory);
								}							}
						}
						if(("ProcessorInfo".equals(name) && isProcessorDel) || ("HardDiskInfo".equals(name) && isHardDiskDel) || ("NetworkInfo".equals(name) && isNetworkDel || 
								("MonitorInfo".equals(name) && isMonitorDel))){
							String[] condition = procsPKList.toArray(new String[procsPKList.size()]);
							Iterator it = oldDO.getRows(name,new Criteria(Column.getColumn(name, pkColumn),condition,QueryConstants.NOT_IN));	
							while (it.hasNext()){
								Row tempRow = (Row)it.next();
								Row ciHistory= getRowForCIHistory(ciHistoryId, tempRow, name,3);
								if(ciHistory!=null){
									addDO.addRow(ciHistory);
								}
							}
						}
					}
				}
			}
			// The history headers and all collected detail rows are saved here. User scope changes
			// are recorded separately afterwards.
			addHistoryDO(ciHistoryDO, userDeptDO, addDO);	
			if(dObj.containsTable("SDAuthorizedRole") || dObj.containsTable("UserSiteMapping") || dObj.containsTable("Queue_Technician")){
				handleHistoryUserScope(dObj, oldDO, editMode, operationTime);
			}
			// Storing addDO on the form lets a later call for the same form add to the same
			// details rather than start new ones.
			form.setCiHisDetailsDO(addDO);
		}
	}
}
