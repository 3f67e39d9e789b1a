package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.transaction.Status;
import org.json.JSONObject;

public class CMDBUtil{

	/*
	 * Deletes a CI type (or the CI type behind a product type) together with its CIs,
	 * products, attributes and views; default types are marked as hidden instead.
	 */
	public JSONObject deleteCIType(Long typeId, Boolean isCIType, APIRequest apiRequest) throws Exception
	{
		JSONObject obj = new JSONObject();
		Boolean isSuccess = false;
		String otherMapTo = null;
		if(typeId!=null)
		{
			Long ciTypeId = null;
			if(isCIType)
			{
				ciTypeId = typeId;
				otherMapTo = getInstance().getCITypeOtherMapTo(ciTypeId);
			}
			else
			{
				// For a product type, typeId is a component type id and is resolved to its CI
				// type. If that lookup yields null, ciTypeId stays null.
				Long changedCITyped = getInstance().getCITypeIdForComponentTypeID(typeId);
				if(changedCITyped != null)
				{
					ciTypeId = changedCITyped;
				}
			}
			DataObject daOb = getInstance().getCITypeDeleteDO(ciTypeId);
			if(daOb!=null && !daOb.isEmpty())
			{
				List productList = new ArrayList();
				List hideCITypeList = new ArrayList();
				List hideProductTypeList = new ArrayList();
				List deleteCITypeList = new ArrayList();
				List productNameList = new ArrayList();
				List hideCITypeNameList = new ArrayList();
				List hideProductTypeNameList = new ArrayList();
				List deleteCITypeNameList = new ArrayList();
				List dynamicTablesList = new ArrayList();
				String ciTypeName = null;
				Long productTypeId = null;
				String tableName = "";
				Boolean moveCIsToParent = false ;
				Long parentCITypeId = null;
				if (daOb.containsTable("CIType")) 
				{
					Criteria isDefaultCri =  new Criteria(Column.getColumn("CIType", "ISDEFAULT"), null, 1);
					Iterator ciTypeRows = daOb.getRows("CIType");
					while(ciTypeRows.hasNext()) 
					{
						Row ciTypeRow = (Row) ciTypeRows.next();
						if (ciTypeRow != null) 
						{
							tableName = (String) ciTypeRow.get("TABLENAME");
							Long deleteCITypeId = (Long) ciTypeRow.get("TYPEID");
							otherMapTo = (String) ciTypeRow.get("OTHERMAPTO");
							if (deleteCITypeId != null) 
							{
								Boolean isDefault = (Boolean) ciTypeRow.get("ISDEFAULT");
								String deleteCITypeName = (String)ciTypeRow.get("TYPENAME");
								// Default types are never deleted; they are collected here and
								// marked as not visible further down.
								if(isDefault)
								{
									hideCITypeList.add(deleteCITypeId);
									hideCITypeNameList.add(deleteCITypeName);
								}
								else
								{
									// CIs of these types are moved to the parent type instead of
									// being deleted. otherMapTo is overwritten on every row, so
									// the check inside the batch loop uses the value from the last
									// CIType row read.
									if("User".equals(otherMapTo) || "Department".equals(otherMapTo) || ("Software Installation".equals(otherMapTo)))
									{
										moveCIsToParent = true;
										parentCITypeId = getParentTypeIdForCITypeID(ciTypeId);
									}
									deleteCITypeList.add(deleteCITypeId);
									deleteCITypeNameList.add(deleteCITypeName);
								}
								// MAPTO and the name reported back are taken only from the row of
								// the type being deleted, not from the other rows in the set.
								if(deleteCITypeId.equals(ciTypeId))
								{
									productTypeId = (Long) ciTypeRow.get("MAPTO");
									ciTypeName = deleteCITypeName;
								}
							}
						}
					}
				}
				if(daOb.containsTable("CITypeHierarchy"))
				{
					Criteria hrchyCri=new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeId,  0);
					hrchyCri = hrchyCri.and(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"),1,0);
					Row hrchyRow =daOb.getRow("CITypeHierarchy", hrchyCri);
					if(hrchyRow!=null && productTypeId!=null)//ProductType exists only if the type is of 1st level
					{
						Criteria isDefaultCri =  new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPEID"), productTypeId, 0);
						Row productTypeRow = daOb.getRow("InternalComponentType", isDefaultCri);
						if(productTypeRow!=null)
						{
							hideProductTypeList.add(productTypeId); //don't delete ProductType
							hideProductTypeNameList.add(ciTypeName); 
						} 
						if(daOb.containsTable("ComponentDefinition"))
						{
							Criteria productCri = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, 0);
							Iterator productRows = daOb.getRows("ComponentDefinition",productCri);
							while(productRows.hasNext()) 
							{
								Row row = (Row) productRows.next();
								if (row != null)
								{
									Long productId = (Long)row.get("COMPONENTID");
									if(productId != null && !productList.contains(productId))
									{
										productList.add(productId);
									}
									String productName = (String)row.get("COMPONENTNAME");
									if(productName != null && !productNameList.contains(productName))
									{
										productNameList.add(productName);
									}
								}
							}
						}
					}
				}
				JSONObject json = getCITypePopUpJSON(ciTypeId);
				int ciCount = json.optInt("ci");
				Long componentId = null;
				boolean isActiveTrans = false;
				try 
				{
					// A transaction the caller already opened is joined. Only when none is active
					// does this method begin its own transaction with a one-hour timeout, and only
					// then does the catch block roll back.
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION)
					{
						isActiveTrans = true;
					}
					if(!isActiveTrans)
					{
						ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(3600);
						ResourcesUtil.getInstance().getUserTransaction().begin();
					}
					if( ciCount > 0)
					{
						Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
						int deletedCICount = 0;
						// Every pass re-reads the lowest 50 CIIDs from the type's table, and
						// deletedCICount counts every CIID read. For example, with 120 CIs leaving
						// the table batch by batch, the passes read 50, 50 and 20 rows, and the
						// loop ends at 120.
						while(ciCount > deletedCICount)
						{
							SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
							sql.addSelectColumn(Column.getColumn(tableName,"CIID"));
							sql.addSortColumn(new SortColumn(Column.getColumn(tableName,"CIID"),true));
							Range limit =	new Range(0, 50);
							sql.setRange(limit);
							DataObject ciDo = DataAccessUtil.getInstance().get(sql);
							if(!ciDo.isEmpty())
							{
								Iterator itr = ciDo.getRows(tableName);
									
								List ciList = new ArrayList();
								ArrayList associatedResourcesIds = new ArrayList();
								while(itr.hasNext())
								{
									Row row = (Row) itr.next();
									Long ciId = (Long)row.get("CIID");
									if(ciId!=null)
									{
										deletedCICount++;
										ciList.add(ciId);
										// Associated resources are gathered without duplicates
										// across the batch. Before the batch's CIs are deleted,
										// they are moved to the In Store state.
										List associatedRes = AssetUtil.getInstance().getAssociatedResources(getInstance().getResourceID(ciId));
										if(associatedRes!=null){
											for(int i=0;i<associatedRes.size();i++)
											{
												if(!associatedResourcesIds.contains(associatedRes.get(i)))
												{
													associatedResourcesIds.add(associatedRes.get(i));
												}
											}
										}
									}
								}
								if(!ciList.isEmpty())
								{
									if(moveCIsToParent)
									{
										Criteria cri = new Criteria(Column.getColumn("CI", "CIID"),ciList.toArray(), 8);
										if(otherMapTo != null && "Software Installation".equals(otherMapTo)){
											SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CI"));
											subQuery.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
											subQuery.setCriteria(cri);
											UpdateQuery updateQuery = new UpdateQueryImpl("SoftwareList");
											// This must run before the CI update below, because
											// the subquery reads the batch's current CITYPEID
											// values from CI; once CI is retyped, the subquery
											// would no longer find the old types in SoftwareList.
											Criteria udfFieldCriteria = new Criteria(Column.getColumn("SoftwareList","CITYPEID"),new DerivedColumn("CITYPEID", subQuery), 8);
											updateQuery.setCriteria(udfFieldCriteria);
											updateQuery.setUpdateColumn("CITYPEID", parentCITypeId);
											ResourcesUtil.getInstance().update(updateQuery);
										}
										UpdateQuery query = new UpdateQueryImpl("CI");
										query.setCriteria(cri);
										query.setUpdateColumn("CITYPEID",parentCITypeId);
										ResourcesUtil.getInstance().update(query);
									}
									else
									{
										Long[] ciids = (Long[]) ciList.toArray(new Long[ciList.size()]);
										for(int i=0; i < associatedResourcesIds.size() ; i++)
										{
											Long rId = (Long)associatedResourcesIds.get(i);
											AssetUtil.getInstance().handleState(rId,inStoreStateId,ServiceDeskUtil.getInstance().getUserId(),true,"After deleting main asset the associated resources are moved to In Store state.");
										}
										deleteCI(ciids);
									}
								}
							}
						}
					}
					if(!productList.isEmpty())
					{
						for(int i=0;i<productList.size();i++)
						{
							componentId=(Long)productList.get(i);
        					try
        					{
        						HashMap transientObj = new HashMap();
        						transientObj.put("parentInfo", "from_asset"); //$NON-NLS-1$
								APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("product", componentId, EntityOperation.DELETE, null, null, false, null); //$NON-NLS-1$
        						// A failed product delete returns at once with isSuccess false.
        						// The finally block still runs on this path and, because
        						// componentId is still set, puts the "product in use" message into
        						// the same obj.
        						if(newAPIRequest.er.getFinalStatus().equals(MessageType.FAILED)){
        							isSuccess = false;
        							obj.put("isSuccess", isSuccess);
        							return obj;
        						}
        					}
        					catch(Exception apiex){
        						apiex.printStackTrace();
        					}
							ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product", "Deleted the Product : "+productNameList.get(i), "",2,3);//No I18N 
							// componentId is cleared after each product, so the finally block sees
							// it non-null only when the loop was left early, and reports that as
							// the product being in use.
							componentId = null;
						}	
					}
					
					if(!deleteCITypeList.isEmpty())
					{
						for(int i=0;i<deleteCITypeList.size();i++)
						{
							Long delCITypeId = (Long)deleteCITypeList.get(i);
							if(delCITypeId != null)
							{
								// A type is deleted only when it has a view name and its row is
								// present in daOb. Its attributes are removed before the CIType
								// row itself.
								String viewName = getCITypeViewName(delCITypeId);
								if(viewName!=null)
								{
									Criteria curr = new Criteria( new Column( "CIType", "TYPEID" ), new Long( delCITypeId ), 0 );
									Row row =	daOb.getRow("CIType",curr );
									if( row != null )
									{
										deleteAttributes(delCITypeId, null, true,false);
										String dynamicTableName = getCITypeTableName(delCITypeId);
										dynamicTablesList.add(dynamicTableName);
										String delCITypeName = (String)deleteCITypeNameList.get(i);
										ResourcesUtil.getInstance().delete( curr );
										// The view name is mapped through the portal settings
										// before the view is deleted.
										viewName = MDHSettings.getInstance().getPortalViewName(viewName);
										deleteMickeyClientView(viewName);
										deleteReportEntries(delCITypeName);
									}
								}
								if(isCIType)
								{
									ServiceDeskUtil.getInstance().populateSystemLog("Admin","CIType", "Deleted the CIType : "+deleteCITypeNameList.get(i), "",2,3);//No I18N
								}
							}
						}
					}
					if(!hideProductTypeList.isEmpty())
					{
						Criteria cri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), hideProductTypeList.toArray(), 8);
						UpdateQuery query = new UpdateQueryImpl("ComponentType");
						query.setCriteria(cri);
						query.setUpdateColumn("ISVISIBLE",false);
						ResourcesUtil.getInstance().update(query);
						if(!isCIType)
						{
							for(int i=0;i<hideProductTypeNameList.size();i++)
							{
	    						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product Type", "Product Type "+hideProductTypeNameList.get(i)+" has been marked as hidden.", "",2,6);//No I18N
							}
						}
					}
					if(!hideCITypeList.isEmpty())
					{
						Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"), hideCITypeList.toArray(), 8);
						UpdateQuery query = new UpdateQueryImpl("CIType");
						query.setCriteria(cri);
						query.setUpdateColumn("ISVISIBLE",false);
						ResourcesUtil.getInstance().update(query);
						// Relationships that touch a hidden type on either side are hidden too.
						Criteria relCri=new Criteria(Column.getColumn("Relationship", "CITYPEID1"), hideCITypeList.toArray(), 8);
						relCri = relCri.or(new Criteria(Column.getColumn("Relationship", "CITYPEID2"), hideCITypeList.toArray(),  8));
						UpdateQuery relQuery = new UpdateQueryImpl("Relationship");
						relQuery.setCriteria(relCri);
						relQuery.setUpdateColumn("ISVISIBLE",false);
						ResourcesUtil.getInstance().update(relQuery);
						if(isCIType)
						{
							for(int i=0;i<hideCITypeNameList.size();i++)
							{
	    						ServiceDeskUtil.getInstance().populateSystemLog("Admin","CIType", "CI Type "+hideCITypeNameList.get(i)+" has been marked as hidden.", "",2,6);//No I18N
							}
						}
					}
					// When called through the API, this method neither commits nor drops the
					// dynamic tables. It hands the table names to the request, and the caller does
					// both.
					if(apiRequest!=null)
					{
						apiRequest.setTransientValue("dynamic_tables",dynamicTablesList);
					}
					else
					{
						ResourcesUtil.getInstance().getUserTransaction().commit();
						// The timeout is set back to 300 seconds after the one-hour delete.
						ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
						// The dynamic tables are dropped only after the commit, so a rollback
						// earlier in the method leaves them in place.
						if(!dynamicTablesList.isEmpty())
						{
							for(int i=0;i<dynamicTablesList.size();i++)
							{
								String dynamicTableName = (String)dynamicTablesList.get(i);
								if(dynamicTableName != null)
								{
									deleteTable(dynamicTableName);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if(!isActiveTrans)
					{
						AssetUtil.rollback();
						ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(300);
					}
				}
				finally
				{
					// A message is built only when the deleted type's own row was found; otherwise
					// obj carries isSuccess alone.
					if(ciTypeName != null)
					{
						// The name is HTML-encoded before it goes into the message and the system
						// log.
						ciTypeName = XSSEncoder.getInstance().encodeHTML(ciTypeName);
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						SDResourceBundle bnd=new SDResourceBundle(userId);
						String message = null;
						if(componentId != null)//product in use 
						{
							String componentName = null;
							Row componentRow = daOb.getRow("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
							if(componentRow!=null)
							{
								componentName = (String) componentRow.get("COMPONENTNAME");
								Object[] failedData = { ciTypeName };
								if(isCIType)
								{
									message = bnd.getString("ae.admin.cmdb.citype.deleteCIType.productInUse", failedData);//No I18N
								}
								else
								{
									message = bnd.getString("ae.admin.asset.productType.deleteProductType.productInUse", failedData); //No I18N
								}
							}
						}
						else{
							String log = "";
							if(ciCount > 0)
							{
								log = log + ciCount;
								if(isCIType)
								{
									log = log + " CI(s)"; //No I18N
								}
								else
								{
									log = log + " Asset(s)"; //No I18N
								}
							}
							if(productNameList.size() >0)
							{
								if(log != "")
								{
									log = log + "#";//No I18N
								}
								log = log + productNameList.size() + " Product(s) "; //No I18N
								// Names are joined with "#", and the last pair with " and ". For
								// example, three products A, B and C give "A#B and C".
								int count = 0;
								int products=productNameList.size();
								for(int i=0;i<products;i++)
								{
									if(count < 80)
									{
										log = log + productNameList.get(i);
										count++;
									}
									else 
									{
										if( count == 80)	//at most 80 product names are listed
										{
											log = log + " and "+(products-80) + " more Product(s)#";
											break;
										}
									}
									if(count == (products-1) || count==79)
									{
										log = log + " and "; //No I18N
									}
									else if (count<products)
									{
										log = log + "#";//No I18N
									}
								}
							}
							if(deleteCITypeNameList.size() >0)
							{
								if(log !="")
								{
									log = log + "#";
								}
								log = log + deleteCITypeList.size();
								if(isCIType)
								{
									log = log + " CIType(s)"; //No I18N
								}
								else
								{
									log = log + " Product Type(s)"; //No I18N
								}
							}
							if(log != "")
							{
								log = log + " have been deleted";
							}
							// Only one hidden count is reported: CI types when isCIType is set,
							// product types otherwise.
							if(hideCITypeList.size() >0 && isCIType)
							{
								obj.put("isCITypeHidden", true);
								if(log != "")
								{
									log = log + "#";
								}
								log = log + hideCITypeList.size();
								log = log + " CIType(s) have been marked as hidden"; // No I18N
							}
							else if(hideProductTypeList.size() >0 && !isCIType)
							{
								obj.put("isProductTypeHidden", true);
								if(log !="")
								{
									log = log + "#"; //No I18N
								}
								log = log + hideProductTypeList.size();
								log = log + " Product Types(s) have been marked as hidden";
							}
							// The last "#" becomes " and " and every earlier one becomes ", ". For
							// example, "3 CI(s)#1 CIType(s) have been deleted" becomes "3 CI(s)
							// and 1 CIType(s) have been deleted".
							int index = log.lastIndexOf("#"); // No I18N
							if(index != -1)
							{
								String first = log.substring(0,index).replace("#", ", ");
								String last = log.substring(index).replace("#", " and ");
								log = first.concat(last);
							}
							isSuccess = true;
							Object[] data = { ciTypeName };
							message = bnd.getString("sdp.admin.common.delete.success", data); //No I18N
							if(isCIType)
							{
								ServiceDeskUtil.getInstance().populateSystemLog("Admin","CIType", "Delete operation for the CIType "+ ciTypeName+" completed successfully. \n"+log+".", "",2,3);
							}
							else
							{
								ServiceDeskUtil.getInstance().populateSystemLog("Admin","Product Type", "Delete operation for the Product Type "+ciTypeName+" completed successfully. \n"+log+".", "",2,3);//No I18N
							}
						}
						obj.put("message", message);
					}
				}
			}	
		}
		// isSuccess stays false when typeId is null, the delete data object is empty, or no
		// message was built.
		obj.put("isSuccess", isSuccess);
		return obj;
	}
	
	/**
	 * Returns the CI types with their hierarchy and internal rows, sorted by TYPEID, and served
	 * from the cache when present.
	 */
	public DataObject getDefaultCITypes() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("CIType");
		tableNames.add("CITypeHierarchy");
		tableNames.add("InternalCIType");
		DataObject ciTypeDO = (DataObject)CacheUtil.getFromCache("DEFAULTCITYPESDO",tableNames, true);
		// The query runs only on a cache miss. A null result is not cached, so the next call
		// queries again.
		if(ciTypeDO==null){
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CIType"));
			Join join = new Join("CIType","CITypeHierarchy", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1);
			sql.addJoin( join );
			
			Join join_internal = new Join("CIType","InternalCIType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 2);
			sql.addJoin( join_internal );
			sql.addSelectColumn(Column.getColumn("CIType", "*"));
			sql.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
			sql.addSelectColumn(Column.getColumn("InternalCIType", "*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("CIType","TYPEID"),true));
			Criteria cr = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", 1, false);
			sql.setCriteria(cr);
			ciTypeDO = DataAccessUtil.getInstance().get(sql);
			if(ciTypeDO!=null){
				CacheUtil.addToCache("DEFAULTCITYPESDO", ciTypeDO, tableNames);
			}
		}
		return ciTypeDO;
	}
}
