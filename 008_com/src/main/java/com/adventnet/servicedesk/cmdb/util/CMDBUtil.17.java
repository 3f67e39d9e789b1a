package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {

	private static Logger logger;

	/**
	 * A form value equal to this marker means "clear the field" rather than a literal value.
	 */
	private String emptyValue="(empty)";

	/**
	 * Copies the form's CI values into the CI row, its per-type attribute tables, source-field
	 * tables, software installation rows and instance attributes. Returns basicdataDO with the
	 * changes merged in. Without a CI id, the DO passed in is returned unchanged.
	 */
	public DataObject updateCIDetails(AddCIForm form,DataObject basicdataDO,boolean invokedDuringScan) throws Exception
	{
		boolean allowCommonField = canAllowOrgAdminFields();
		boolean allowInstanceField = canAllowPortalAdminFields();
		boolean canUpdateCIDetails =true;
		boolean isRequesterAllowedToEdit =false ;
		boolean isDept = false;
		logger.log(Level.FINE," inside the updateCIDetails : {0}",basicdataDO);
		DataObject returnDO=null;
		Map dataMap=form.getAllCIDataHash();
		String ciId    = form.getCiId();
		Boolean dataa =form.isDataFromLDAPImport();
		logger.log(Level.FINE," ciid: {0}",ciId);
		// When the form has no CI id, the "ciId" entry of the data map is used instead.
		if(ciId == null){
			if(dataMap.containsKey("ciId")){
				ciId = (String)dataMap.get("ciId");
			}
		}
		
		// With no CI id nothing is written and no history is recorded.
		if(ciId==null || ciId.equals("")) {
			return basicdataDO;
		} else {
			logger.log(Level.FINE," all dataHash : {0}",dataMap);
			
			if(basicdataDO == null){
				basicdataDO = ResourcesUtil.getInstance().constructDataObject();
			}
			
			Long ciTypeId = getCITypeId(new Long(ciId));
			getInstance();
			// CI types mapped to Department are shared. Their name, type and description change
			// only when org-admin fields are allowed.
			boolean isCommonCITable = ("Department").equals(getCITypeOtherMapTo(ciTypeId.longValue()));
			if(isCommonCITable){
				canUpdateCIDetails = allowCommonField;
			}
			// Keeps the stored type before the form's type replaces it, so a type change can be
			// detected.
			Long oldCitypeId=ciTypeId;
			if(form.getCiTypeId()!=null){
				ciTypeId=new Long(form.getCiTypeId());
			}
			//retrieving the detailed information of the given ci
			Vector parentTypeVec =  getParentCITypeIds(new Long(ciTypeId), null);
			logger.log(Level.FINE,"ciTreeMap : {0}",parentTypeVec);
			DataObject attrDo =getCITypeAttrDOFromCache(parentTypeVec);
			SelectQuery sq=null;
			if(invokedDuringScan){
				sq = getCIDetailsSelectQueryForDiscovery(new Long(ciId), attrDo);
			}
			else{
				sq = getCIDetailsSelectQuery(new Long(ciId), attrDo);
			}
			logger.log(Level.FINE,"Inside updateCIDetails() ciQuerry....{0}",sq);
			DataObject ciDo =DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE," ciDo before deletion....{0}",ciDo);	
			
			// A type change reshapes ciDo through handleCITypeChange before any values are copied
			// in, so the per-type rows below match the new type.
			if(oldCitypeId!=ciTypeId)
			{
				ciDo = handleCITypeChange(new Long(ciId), ciTypeId, ciDo,invokedDuringScan);
				logger.log(Level.FINE," ciDo....{0}",ciDo);
			}
			//  basic asset details
			Row ciRow = ciDo.getFirstRow("CI");
			Long cIId = (Long)ciRow.get("CIID");
			String ciName=form.getCiName();
			
			// multiple spaces in the submitted ci-name are replaced with a single space
			if (canUpdateCIDetails || isRequesterAllowedToEdit) { 
				if(ciName != null){
					// Trims and collapses runs of spaces, e.g. "  Web   Server " becomes "Web
					// Server".
					ciName=ciName.trim().replaceAll(" +", " ");
					ciRow.set("CINAME", ciName);
				}
				if(ciTypeId != null){
					ciRow.set("CITYPEID",ciTypeId);
				}
				String ciDesc=form.getCiDescription();
				if(ciDesc != null){
					ciRow.set("DESCRIPTION", ciDesc);
				}
				else if(!invokedDuringScan && !form.isDataFromCSVFile() && !form.isDataFromADImport() && !form.isDataFromLDAPImport()){
					ciRow.set("DESCRIPTION", null);
				}
			}
			
			// The site comes from the first source present: a ResourceLocation row, the site of a
			// UserDepartment's department, a DepartmentDefinition row, then the form.
			if(basicdataDO.containsTable("ResourceLocation")){
				Row siteRow = basicdataDO.getFirstRow("ResourceLocation");
				ciRow.set("SITEID",siteRow.get("SITEID"));
			}
			else if(basicdataDO.containsTable("UserDepartment")){
				Row siteRow = basicdataDO.getFirstRow("UserDepartment");
				Long deptId = (Long)siteRow.get("DEPTID");
				Long siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
				ciRow.set("SITEID", siteId);
			}
			else if(basicdataDO.containsTable("DepartmentDefinition")){
				// An org admin in an MDH setup editing a department cannot write instance fields,
				// and history is taken against the current DepartmentDefinition row.
				if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
					isDept = true;
					allowInstanceField = false;
				}
				Row siteRow = basicdataDO.getFirstRow("DepartmentDefinition");
				
				Long siteId = (Long)siteRow.get("SITEID");
				ciRow.set("SITEID",siteId);
			}
			else {
				// "-1", "null", blank and "undefined" mean no site and clear SITEID. A null form
				// site leaves SITEID as it is.
				if(form.getCiSite()!=null && !form.getCiSite().equals("-1") && !form.getCiSite().equals("null") && !form.getCiSite().trim().equals("") && !form.getCiSite().trim().equals("undefined")){		
					ciRow.set("SITEID",new Long(form.getCiSite()));
				}
				else if(form.getCiSite()!=null && ( form.getCiSite().equals("-1") || form.getCiSite().equals("null") || form.getCiSite().trim().equals("") || form.getCiSite().trim().equals("undefined"))){
					 ciRow.set("SITEID", null);
				}
			}
			ciDo.updateRow(ciRow);
			
			// iterating the ci asset type parents
			if(!invokedDuringScan || (ciTypeId != null && getCITypeName(ciTypeId).equals(getEditedCIType("Cisco IP Phone")))){
				if(dataMap!=null)
				{ 
					// Walks the CI's type together with its parent types, since each contributes
					// its own attribute table.
					for(int indexmain=0;indexmain<parentTypeVec.size();indexmain++)
					{
		
						// Selects attributes with no source field, or with a source field and a
						// column name. Attachment attributes are excluded.
						Criteria criteria =new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 0);
						Criteria commonFieldsCri = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
						commonFieldsCri = commonFieldsCri.and(new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), null, 1));
						criteria = criteria.or(commonFieldsCri);
						criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "ISATTACHMENT"), Boolean.FALSE, 0));
			            Long citypeid=(Long)parentTypeVec.get(indexmain); 
			            DataObject attrDo2= getCITypeAttributesDo(citypeid, criteria);
			            // A type with no editable attributes still has its table row marked as
			            // updated.
			            if(attrDo2.isEmpty()){
			            	DataObject doForFK = getCITypeAttrDOFromCache(citypeid);
			            	Row citypeRow = doForFK.getFirstRow("CIType");
		            		String citypeTableName = (String) citypeRow.get("TABLENAME");
		            		Row attrRow = null;
		            		if(ciDo.containsTable(citypeTableName)){
		            			attrRow = ciDo.getFirstRow(citypeTableName);
		            			if(attrRow!=null){
				    				ciDo.updateRow(attrRow);
				    			}
		            		}
			            }
			            // An exception for one parent type, such as a non-numeric value reaching
			            // new Long, is printed and the loop goes on with the next parent type, so
			            // one bad field does not abort the update.
			            try{
				           if(!attrDo2.isEmpty() && attrDo2.containsTable("CIType") ) {
				        	   	Row citypeRow = attrDo2.getFirstRow("CIType");
				        		String citypeTableName = (String) citypeRow.get("TABLENAME");            		
				        		Row attrRow = null;
				        		if(ciDo.containsTable(citypeTableName)){
				        			if(("DepartmentCI").equals(citypeTableName) && !allowInstanceField){
				        				// This continue leaves the current parent-type iteration,
				        				// so the source-field and software sections below are also
				        				// skipped for this type, not just the DepartmentCI row.
				        				continue;
				        			}
				        			attrRow = ciDo.getRow(citypeTableName,new Criteria(Column.getColumn(citypeTableName, "CIID"), cIId, 0));
				        			if(attrRow!=null){			        				
				        				Iterator itr = attrDo2.getRows("Attributes");
				        				while(itr.hasNext()){
				        					Row attRow = (Row) itr.next();			        					
				        					String columnName = (String)attRow.get("COLUMNNAME");
				        					if(isCommonCITable && ("BaseElement").equals(citypeTableName) && columnName.equalsIgnoreCase("IMPACTID") && !allowInstanceField)
				        						continue;
				        					Long sourceFieldId = (Long) attRow.get("SOURCEFIELDID");
				        					// The form key is "CI_<table>_<column>", e.g.
				        					// "CI_BaseElement_IMPACTID". Otherwise the attribute's
				        					// display name is used as the key.
				        					String keyString = "CI_"+citypeTableName+"_"+columnName;
				        					String value = null;
				        					if(dataMap.containsKey(keyString)){
				    		    				value = (String)dataMap.get(keyString);
				    		    			}else{
				    		    				value = (String)dataMap.get((String)attRow.get("ATTRIBUTE"));
				    		    			}
				        					// Pick-list values are validated only for attributes
				        					// not backed by a source field.
				        					if(attRow.get("SOURCEFIELDID") == null && attRow.get("TYPEOFFIELD").toString().equalsIgnoreCase("pick-list")){
					        					value = validatePickListValue((Long)attRow.get("ATTRIBUTEID"),value,(String)attRow.get("ATTRIBUTE"));
					        				}
				        					// A missing value is skipped for CSV, AD, LDAP and
				        					// scan input, which leaves the stored column alone. An
				        					// interactive edit falls through and clears the
				        					// column.
				        					if(value==null || "null".equals(value)){
				        						if(form.isDataFromCSVFile() || form.isDataFromADImport() || dataa || invokedDuringScan ){
				        							continue;
				        						}
				        					}
				        					Integer dataTypeId=null;
				        					if(sourceFieldId != null){
				        						Criteria crr = new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), sourceFieldId, 0);
				                				Row sourceFieldRow = attrDo.getRow("SourceFields", crr);
				                				String sourceFieldTableName = (String) sourceFieldRow.get("TABLENAME");                				
				                				String sourceFieldColumnName = (String) sourceFieldRow.get("COLUMNNAME");
				                				// These source columns always take the Long data
				                				// type, whatever DATATYPEID the attribute declares.
				                				if((sourceFieldTableName.equals("SystemInfo") && sourceFieldColumnName.equals("MODEL")) ||
				                						(sourceFieldTableName.equals("ComponentDefinition") && sourceFieldColumnName.equals("COMPONENTNAME"))|| 
				                						(sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME"))|| 
				                						(sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME")) ||
				                						(sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME")) ||
				                						(sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME")) || 
				                						(sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME")) 
				                						){
				                						dataTypeId=getDataTypeId("Long");
				                				}
				        					}
				        					if(dataTypeId==null){
				        						dataTypeId = (Integer)attRow.get("DATATYPEID");	
				        					}
				            				String dataType = getDataType(dataTypeId);
				            				if(dataType != null){
				            					// IMPACTID is set here, and the value still falls
				            					// through to the data-type branch below.
				            					if(citypeTableName.equalsIgnoreCase("BaseElement") && columnName.equalsIgnoreCase("IMPACTID")){
				            						if(!emptyValue.equals(value) && value != null && !"null".equals(value)){
					            						attrRow.set(columnName, new Long(value));
					            					}
					            					else{
					            						attrRow.set(columnName, null);
					            					}
				            					}
				            					// Dates are normalized by validateDateFormat, parsed
				            					// as yyyy-MM-dd and stored as a long.
				            					if(dataType.equals("DateTime") && value != null){
				            						if(!emptyValue.equals(value)){
				            							value = validateDateFormat(value);						
				            							attrRow.set(columnName, new Long(DateTime.dateInLong(value,"yyyy-MM-dd")));
				            						} else {
				            							attrRow.set(columnName, null);
				            						}
				            						continue;
				            					}
				            					else if(dataType.equals("Long") && value != null){
				            						// "", "null" and "(empty)" clear the column. Any
				            						// other value must parse as a long.
				            						if((value != null && "".equals(value)) || (value != null && value.equals("null")) || emptyValue.equals(value)){
				            							attrRow.set(columnName, null);
				            						}
				            						else{
				            							attrRow.set(columnName, new Long(value));
				            						}
				            						continue;	
				            					}else if(dataType.equals("Boolean")){
				        							logger.log(Level.FINE,"Boolean : {0} ",value);
				        							// Any value other than "true" (case-insensitive),
				        							// including a missing one or "(empty)", stores
				        							// "false".
				        							if(emptyValue.equals(value)){
				        									value = null;
				        							}
				        							if(value != null && "TRUE".equalsIgnoreCase(value)){
			        									attrRow.set(columnName,"true");
				        							}
				        							else{
			        									attrRow.set(columnName,"false");
				        							}
				        							continue;
				        						}
				            					else{
				            						if((value != null && "".equals(value)) || (value != null && value.equals("null")) || emptyValue.equals(value)){
				            							attrRow.set(columnName, null);
				            						}
				            						else{
				            							attrRow.set(columnName, value);
				            						}
				            					}
				            				}
				        				}
				        				ciDo.updateRow(attrRow);
				            				
				        			}
				        		}
				           }
			            }catch(Exception e){
			            	e.printStackTrace();
			            }
			            
			            //To support SourceFields
			            if(dataMap.containsKey("addSrcFieldData") && (dataMap.get("addSrcFieldData").toString().trim()).equals("true")){
			            	Vector tableNames = getSrcFieldTableNames(parentTypeVec); 
			            	// Excludes ComponentDefinition, SDOrganization and RegionDefinition
			            	// source fields. OTHERMAPTOS must be null or other than "All".
			            	Criteria cr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
			            	cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "ComponentDefinition", 1));
			            	cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "SDOrganization", 1));
			            	cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), "RegionDefinition", 1));
			            	Criteria cri = new Criteria(Column.getColumn("SourceFields", "OTHERMAPTOS"), "All", 1);
			            	cri = cri.or(Column.getColumn("SourceFields", "OTHERMAPTOS"), null, 0);
			            	cr = cr.and(cri);
			             	DataObject attrSrcDo = getCITypeAttributesDo(parentTypeVec, cr); 	            		
			            	if(!tableNames.isEmpty() && !attrSrcDo.isEmpty() && attrSrcDo.containsTable("SourceFields")){
			            		for(int index=0;index<tableNames.size();index++){
					            	String tableName = (String) tableNames.get(index);
					            	Row srcFieldRow = new Row(tableName);
					            	// Source-field rows are keyed by RESOURCEID. NetworkInfo is
					            	// keyed by WORKSTATIONID.
					            	String refColumn = "RESOURCEID";
					            	if(tableName.equalsIgnoreCase("NetworkInfo")){
					        			refColumn = "WORKSTATIONID";
					        			// NetworkInfo is taken from basicdataDO, then from ciDo. A
					        			// new row is created only when the form carries an IP
					        			// address, netmask or MAC address.
					        			if(basicdataDO.containsTable("NetworkInfo")){
					        				srcFieldRow = basicdataDO.getFirstRow("NetworkInfo");
					        			}
					        			else if(ciDo.containsTable("NetworkInfo")){
					        				srcFieldRow = ciDo.getFirstRow("NetworkInfo");
					        			}
										else if(dataMap.containsKey("CI_NetworkInfo_IPADDRESS") || dataMap.containsKey("CI_NetworkInfo_IPNETMASK") || dataMap.containsKey("CI_NetworkInfo_MACADDRESS")){
					        				String networkAttValue = (String)dataMap.get("CI_NetworkInfo_IPADDRESS");              				
											if(networkAttValue==null){
												networkAttValue = (String)dataMap.get("CI_NetworkInfo_IPNETMASK");
											}
					        				if(networkAttValue==null){
					        					networkAttValue = (String)dataMap.get("CI_NetworkInfo_MACADDRESS");
					        				}
					        				if(networkAttValue!=null){
					        					srcFieldRow = new Row("NetworkInfo");
					        					srcFieldRow.set("WORKSTATIONID", basicdataDO.getFirstValue("Resources","RESOURCEID"));
					        					basicdataDO.addRow(srcFieldRow);
					        				}		
					        			}
					            	}
					            	// Setting the key to the resource id lets findRow match the
					            	// stored row.
					            	if(basicdataDO.containsTable("Resources")){		            				
					            		srcFieldRow.set(refColumn, basicdataDO.getFirstValue("Resources","RESOURCEID"));
					            	}
					            	boolean updateCIDo=false;
					            	// An existing row in basicdataDO is updated there. Otherwise
					            	// the match in ciDo is used and written back to ciDo. If
					            	// neither has it, srcFieldRow becomes null and this table is
					            	// skipped.
					            	if(basicdataDO.findRow(srcFieldRow) != null){
					            		srcFieldRow = basicdataDO.findRow(srcFieldRow);
					            	}
				            		else{
					            		srcFieldRow = ciDo.findRow(srcFieldRow);
					            		updateCIDo=true;
					            	}
					            	logger.log(Level.FINE,"srcFieldRow :::::  : {0}",srcFieldRow);
					            	logger.log(Level.FINE,"updateCIDo :::::  : {0}",updateCIDo);
					            	if(srcFieldRow != null){					            		
					            		Criteria crr = new Criteria(Column.getColumn("SourceFields", "TABLENAME"), tableName, 0);
					            		Iterator itr = attrSrcDo.getRows("SourceFields", crr);
					            		while(itr.hasNext()){
					            			Row attRow = (Row) itr.next();
					            			String sourceFieldTableName = (String) attRow.get("TABLENAME");
					            			String sourceFieldColumnName = (String) attRow.get("COLUMNNAME");
											Integer dataTypeId=null;
											if((sourceFieldTableName.equals("SystemInfo") && sourceFieldColumnName.equals("MODEL")) ||
													(sourceFieldTableName.equals("ComponentDefinition") && sourceFieldColumnName.equals("COMPONENTNAME")) || 
													(sourceFieldTableName.equals("SDOrganization") && sourceFieldColumnName.equals("NAME")) || 
													(sourceFieldTableName.equals("RegionDefinition") && sourceFieldColumnName.equals("REGIONNAME")) ||
													(sourceFieldTableName.equals("DepartmentDefinition") && sourceFieldColumnName.equals("DEPTNAME")) ||
													(sourceFieldTableName.equals("ImpactDefinition") && sourceFieldColumnName.equals("NAME")) ||
													(sourceFieldTableName.equals("AaaUser") && sourceFieldColumnName.equals("FIRST_NAME")) 
							                				){
							                				dataTypeId=getDataTypeId("Long");
							                	    }
					            				Row findRow = attrSrcDo.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), (Long) attRow.get("SOURCEFIELDID"), 0));
					            				logger.log(Level.FINE,"attribute row  : {0}",findRow );
					            				String columnName = (String)attRow.get("COLUMNNAME");
					            				String keyString = "CI_"+tableName+"_"+columnName;
					        					String value = null;
					        					if(dataMap.containsKey(keyString)){
					    		    				value = (String)dataMap.get(keyString);
					    		    			}else{
					    		    				value = (String)dataMap.get((String)findRow.get("ATTRIBUTE"));
					    		    			}
					            				// Imports skip missing values. Interactive edits
					            				// proceed even with a null value.
					            				if(value!=null || (!form.isDataFromCSVFile() && !form.isDataFromADImport())){					            					
					            					logger.log(Level.FINE,"Table : {0},Column {1},value {2}",new Object[] {tableName,columnName,value});
					                				if(dataTypeId==null){
					                					dataTypeId = (Integer)findRow.get("DATATYPEID");
					                				}
		                    				String dataType = getDataType(dataTypeId);
																		  // A missing IP address, MAC address or netmask is
																		  // stored as "-" rather than left unset.
																		  if((("IPADDRESS").equals(columnName) || ("MACADDRESS").equals(columnName) || ("IPNETMASK").equals(columnName)) && value == null){
																			value = "-";
																		  }
					                				if(dataType != null && value != null && !value.equals("null")){
					                					if(dataType.equals("DateTime")){
					                						if(!emptyValue.equals(value)){
					                							value = validateDateFormat(value);
					                							srcFieldRow.set(columnName,  new Long(DateTime.dateInLong(value,"yyyy-MM-dd")));
					                						}
					                						else{
					                							srcFieldRow.set(columnName, null);
					                						}
					                					}
					                					else if(dataType.equals("Long")){
					                						if(!emptyValue.equals(value)){
					                							srcFieldRow.set(columnName,  new Long(value));
					                						}
					                						else{
					                							srcFieldRow.set(columnName, null);
					                						}
					                					}
					                					else{
					                						if(!emptyValue.equals(value)){
					                							srcFieldRow.set(columnName, value);
					                						}
					                						else{
					                							srcFieldRow.set(columnName, value);
					                						}
					                					}
					               					 // Each IP address also goes into the comma-separated
					               					 // IPADDRESSES column of the Resources row.
					               					 if("NetworkInfo".equals(tableName) && "IPADDRESS".equals(columnName)){
					                						AssetUtil.getInstance().assignValuesInCommaSeparated(basicdataDO, basicdataDO.getRow("Resources"), "IPADDRESSES", new String[] {value});
					                					}
					                				}
					            				}
					            			}
					            			logger.log(Level.FINE,"Update SRC table query string: {0}",srcFieldRow.toString());
					            			if(updateCIDo){
					            				ciDo.updateRow(srcFieldRow);
					            			}
					            			else{
					            				basicdataDO.updateRow(srcFieldRow);
					            			}
					            		
					            	}
					            }
			            	}
			            }
							//software installation data ========
							String isSWIns="false";
							if(dataMap.containsKey("isSWIns"))
									isSWIns = (String)dataMap.get("isSWIns");
							logger.log(Level.FINE,": isSWIns {0}",isSWIns );
							if(isSWIns != null && isSWIns.equals("true")){
									String swName = (String)dataMap.get("CI_SoftwareInfo_SOFTWAREID");
                   // Software data is written only with a workstation id, and the CI then takes
                   // that workstation's site.
                   if(dataMap.get("SWWorkstationId") != null){
                      Row swInfo = ciDo.getFirstRow("SoftwareInfo");
                      Row swInsKey = null;
											Object wsId = dataMap.get("SWWorkstationId");
											Long siteId = AssetUtil.getInstance().getResourceSite(new Long(wsId+""));
											ciRow.set("SITEID", siteId);
											ciDo.updateRow(ciRow);
                      // Without a stored key row, a new one is created and tied to the
                      // SoftwareInfo row. It is added below rather than updated.
                      if(!ciDo.containsTable("SWInstallationKeyInfo")){
                              swInsKey = new Row("SWInstallationKeyInfo");
                              swInsKey.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                      }
                      else{
                      	swInsKey = ciDo.getFirstRow("SWInstallationKeyInfo");
                      }
			if(swInfo!=null)
			{
					Criteria cr = new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, 1);
	            	cr = cr.and(new Criteria(Column.getColumn("SourceFields", "TABLENAME"), new String[]{"SoftwareInfo","SWInstallationKeyInfo"}, 8));
	             	DataObject attrSrcDo = getCITypeAttributesDo(((Long)parentTypeVec.get(indexmain)),cr);
         			if(!attrSrcDo.isEmpty() && attrSrcDo.containsTable("SourceFields")){
				        Iterator itr = attrSrcDo.getRows("SourceFields");
                	     	while(itr.hasNext()){
                        	        Row attRow = (Row) itr.next();
								Row findRow = attrSrcDo.getRow("Attributes", new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), (Long) attRow.get("SOURCEFIELDID"), 0));
								Row srow = attrSrcDo.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), (Long) attRow.get("SOURCEFIELDID"), 0));
								logger.log(Level.FINE,"attribute row  : {0}",findRow);
								String columnName = (String)srow.get("COLUMNNAME");
								String keyString = "CI_SoftwareInfo_"+columnName;
								String value = null;
								// Looks first under the SoftwareInfo key, then under the
								// SWInstallationKeyInfo key.
								if(dataMap.containsKey(keyString)){
									value = (String)dataMap.get(keyString);
								}else if(dataMap.containsKey("CI_SWInstallationKeyInfo_"+columnName)){
									value = (String)dataMap.get("CI_SWInstallationKeyInfo_"+columnName);
								}
                            	if(value!=null || (!form.isDataFromCSVFile() && !form.isDataFromADImport())){
									logger.log(Level.FINE,"Table : {0},Column {1},value {2}",new Object[]{"SoftwareInfo",columnName,value});
									Integer dataTypeId = (Integer)findRow.get("DATATYPEID");
									Row dataTypeRow = attrSrcDo.getRow("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), dataTypeId, 0));
									logger.log(Level.FINE," dataTypeRow : {0}",dataTypeRow );
									if(dataTypeRow != null && value != null && !value.equals("null")){
										// The software and workstation references are never
										// changed here.
										if(!columnName.equals("SOFTWAREID") && !columnName.equals("WORKSTATIONID"))
										{
											String dataType = (String)dataTypeRow.get("DATATYPE");
											logger.log(Level.FINE,": datatype{0}",dataType);
                                    		  				  // Installation-key columns are stored as the raw
                                    		  				  // string, whatever their data type.
                                    		  				  if(dataMap.containsKey("CI_SWInstallationKeyInfo_"+columnName)){
												swInsKey.set(columnName, value);
												continue;
											  }
												if(dataType.equals("DateTime")){
												  if(!emptyValue.equals(value)){
										  			value = validateDateFormat(value);
													swInfo.set(columnName, new Long(DateTime.dateInLong(value,"yyyy-MM-dd")));
										  		 }else {
													swInfo.set(columnName, null);
												 }
											  }else if(dataType.equals("Long")){
												swInfo.set(columnName, new Long(value));
									  		  }else{
												swInfo.set(columnName, value);
									  		  }
                                    		  }
								  	 }
							  	 	}
							 }
					}
							if(ciDo.containsTable("SWInstallationKeyInfo")){
								ciDo.updateRow(swInsKey);
							}else{
								ciDo.addRow(swInsKey);
							}
							ciDo.updateRow(swInfo);
			 }
            }
				}
			//========================================
					}
				}
			//To update CIInstance attributes			
			
				logger.log(Level.FINE," Merging : {0} {1}",new Object[]{ciDo,basicdataDO});
				getInstance();
				String ciTypeName = getCITypeOtherMapTo(ciTypeId.longValue());
				// Department types get instance attributes only when instance fields are allowed.
				// All other types always do.
				boolean allowInstanceAttr = ("Department").equals(ciTypeName)?allowInstanceField:true;
				if(allowInstanceAttr){
					Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), new Long(ciId),0);
					DataObject ciInstanceAttrDO = DataAccessUtil.getInstance().get("InstanceAttributes",c);
					if(!ciInstanceAttrDO.isEmpty()){
							Iterator itr = ciInstanceAttrDO.getRows("InstanceAttributes");
							while(itr.hasNext()){
								Row ciInstanceRow = (Row) itr.next();
								Long primaryKeyId  = (Long) ciInstanceRow.get("PRIMARYKEYID");
								// The form parameter is "CIInstanceAttribute_<PRIMARYKEYID>", e.g.
								// 42 gives "CIInstanceAttribute_42".
								String paramName = "CIInstanceAttribute_"+primaryKeyId;
								String attrValue = (String) dataMap.get(paramName);
								// A trimmed, non-blank value is stored. A blank or missing one
								// becomes "" on interactive edits and is left alone for imports
								// and scans.
								if(dataMap!=null && dataMap.containsKey(paramName) && attrValue != null && !"".equals(attrValue.trim())){
									ciInstanceRow.set("ATTRIBUTEVALUE", attrValue.trim());
								}
								else if(!form.isDataFromCSVFile() && !form.isDataFromADImport() && !invokedDuringScan){
									ciInstanceRow.set("ATTRIBUTEVALUE", "");	
								}
								ciInstanceAttrDO.updateRow(ciInstanceRow);
							}
							basicdataDO.merge(ciInstanceAttrDO);
					}
				}
			// End of Update CIInstance attributes
			}

				DataObject oldDO = null;
				
				// The department path does not merge ciDo. It loads the current
				// DepartmentDefinition as the old state for history, and the form must then be a
				// DepartmentDefForm.
				if(isDept){
					DepartmentDefForm deptDefForm = (DepartmentDefForm)form;
					String deptId = deptDefForm.getDeptId();
					Long departmentID = new Long(deptId);
					Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),(departmentID),0);
					oldDO = DataAccessUtil.getInstance().get("DepartmentDefinition", criteria);
				}
				else{
					basicdataDO.merge(ciDo);
				}
				logger.log(Level.FINE,"Final DO for updation : {0}",basicdataDO);
				// For workstation forms, the scan flag used for history comes from
				// getIsThroughScan, overriding the argument.
				if(form instanceof AddWorkstationForm){
					String isFromScan = ((AddWorkstationForm)form).getIsThroughScan();
					invokedDuringScan = (isFromScan!=null && "true".equalsIgnoreCase(isFromScan));
				}
				// History is recorded only for updates not made by a scan.
				if(!invokedDuringScan){
					insertCIHistoryInfo(basicdataDO, form,oldDO,isDept);
				}
				returnDO=basicdataDO;
		}
		return returnDO;
	}
	/**
	 * Keyboard and OS rows whose fields are all "-" hold no real data and are not recorded in
	 * history. Rows of other tables always are.
	 */
	private Boolean isValidRowForHistory(Row actRow, String tableName) throws Exception {
		Boolean toReturn = true;
		if("KeyboardInfo".equals(tableName)) {
			if("-".equals(actRow.get("KEYBOARDTYPE")) && "-".equals(actRow.get("MANUFACTURER")) && "-".equals(actRow.get("KEYBOARDSERIALNUMBER"))) {
				toReturn = false;
			}
		} else if("OsInfo".equals(tableName)) {
			if("-".equals(actRow.get("OSNAME")) && "-".equals(actRow.get("SERVICEPACK"))) {
				toReturn = false;
			}
		}
		return toReturn;
	}
}
