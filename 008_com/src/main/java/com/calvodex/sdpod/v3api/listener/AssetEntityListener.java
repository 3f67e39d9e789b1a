/*
 * Does the side work an asset or CI (configuration item) entity change needs beyond its own row:
 * ownership, state and loan history, costs, depreciation, barcodes, workstation data and work
 * order links. beforeDBEvent runs before the database write and, for deletes, stores the parent
 * id, associated asset ids and active loan id as transient values on the request. afterDBEvent
 * reads those values back once the asset is gone, so both must see the same request object and run
 * in that order. For adds and updates afterDBEvent works from the field diff map, acting only on
 * fields that changed. bulkInitiationEvent resolves asset and CI ids for a whole bulk request and
 * does the delete cleanup once for all of them.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetEntityListener implements EntityListener{

	private static Logger logger = Logger.getLogger(AssetEntityListener.class.getName());

	/**
	 * Splits on the request operation for deletes but on the event type for updates; for any other
	 * case nothing happens before the write.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EventType eventType = event.getType();
		AssetBean oldBean = (AssetBean)	event.old_ro_beanobj;
		AssetBean newBean = (AssetBean)	event.new_beanobj;
		Map<String, FieldDiff> diffMap = event.differingValues;
		if(event.request.operation != null && event.request.operation == EntityOperation.DELETE)
		{

			JSONObject currentObject = event.old_ro_beanobj;
			// The id comes as a string in the old object's JSON; a non-numeric id throws here,
			// before any cleanup starts.
			long resourceId = new Long((String) currentObject.get("id"));
			long ciId = -1;
			String prodType = "";

//if entity group is cmdb then cimapping id is the id of cmdb module and we need to get the associated resourceId
			if("cmdb".equals(event.request.entity.getGroup()))
			{
				// For cmdb entities the incoming id is the CI id, so the two ids swap roles and
				// the resource id is looked up from it.
				ciId = resourceId;
				resourceId =CMDBUtil.getInstance().getResourceID(ciId);
			}
			else
			{
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resourceId);
			}
			// The product type's internal name picks the workstation and server cleanup below;
			// when it is missing, prodType stays empty and neither name matches.
			if(!(currentObject.isNull("product_type")))
			{
				JSONObject productType = (JSONObject) currentObject.get("product_type");
				if(!(productType.isNull("internal_name")))
				{
					prodType = (String) productType.get("internal_name");
				}
			}
			// The parent id and associated assets are read here, before the delete, so
			// afterDBEvent can recost the parent and move the children afterwards.
			Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);
			event.request.setTransientValue("parentId",parentId);
			event.request.setTransientValue("associated_assets",AssetUtil.getInstance().getAssociatedResources(resourceId));
			//Sync WorkOrderCI event and ChangeCI
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
            {
                // The bridge class is loaded by reflection and only in service desk builds; it
                // updates work order and change tables that refer to the CI.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                ArrayList<Long> ciidList = new ArrayList<Long>();
                // -1 is the value set before the lookup, so work order tables are touched only
                // when ciId holds another value.
                if(ciId != -1)
                {
                    ciidList.add(ciId);
                    sdpBridge.updateWOTablesOnCIDeletion(ciidList);
                }
            }

			// A failure finding the active loan is printed and ignored, so the delete goes on; a
			// found id is kept for afterDBEvent to close.
			try
			{
				Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
				if(loanId != null)
				{
					event.request.setTransientValue("loan_id", loanId);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try {

				// Bulk deletes skip this because bulkInitiationEvent does the same workstation
				// cleanup for every id at once.
				if (!event.request.isBulkOperation()){
					if ("Workstation".equals(prodType) || "Server".equals(prodType))
					{
						// Recent items, installed software and CAL usage rows keyed by this
						// workstation id are removed.
						AssetApiUtil.removeRecentItems(new ArrayList<Long>(Arrays.asList(resourceId)));
						AssetUtil.getInstance().deleteInstalledSoftwares(resourceId);
						Criteria calDeleteCriteria = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(calDeleteCriteria);
					}
					if ("Workstation".equals(prodType) || "Server".equals(prodType))
					{
						// Audit history removal shares the try block above, so an exception in the
						// earlier removals skips it.
						AssetApiUtil.removeAuditHistory(new ArrayList<Long>(Arrays.asList(resourceId)));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (eventType.equals(EventType.UPDATE))
		{
			Long resId = oldBean.getId();
			// The state id stored in the database before the write is kept as a transient value,
			// separate from the state in the incoming bean.
			Long currentStateId = AssetUtil.getInstance().getResourceStateId(resId);
			event.request.setTransientValue("currentAssetStateId", currentStateId);
			// The license check runs only when the diff map shows the state field changed.
			if(diffMap.containsKey("state"))
			{
				AssetApiUtil.checkLicense(oldBean, newBean);
			}
			// The association is cleared only when the new user or department is non-null;
			// clearing the owner to null leaves used_by_asset as it is.
			if ((diffMap.containsKey("user") && newBean.getUserID() != null) || (diffMap.containsKey("department") && newBean.getDepartmentID() != null))
			{
				newBean.setUsedByAssetID(JSONObject.NULL);  //Association should be removed if we assign department / user to the asset.
			}
		}
		
	}

	public void afterDBEvent(EntityEvent event) throws Exception
	{
		APIContext.getAPIRequest();
		Map<String, FieldDiff> diffMap = event.differingValues;
		AssetBean oldBean = (AssetBean)	event.old_ro_beanobj;
		AssetBean newBean = (AssetBean) event.new_beanobj;
		String parentEntity = event.request.entity.getName();
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Long resID = newBean.getId();

		// For these CI entities the bean id is the CI id, so it is turned into the resource id
		// that every later call uses.
		if("assetci".equals(parentEntity)||"workstationci".equals(parentEntity))
		{
			resID = CMDBUtil.getInstance().getResourceID(resID);
		}

		if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
		{
			Long componentid = newBean.getProductID();
			Long newResourceStateId = newBean.getAssetStateId();
			if(componentid == null)
			{
				componentid = AssetApiUtil.getComponentID(resID);
			}

			if(event.getType().equals(EventType.ADD))
			{
				boolean isUser = false;

				// The isUser transient value is read only when present; an absent value counts as
				// false and skips owner handling.
				if (event.request.getTransientValue("isUser") != null)
				{
					isUser = (Boolean)event.request.getTransientValue("isUser");
				}

				if (isUser)
				{
					Long userId = (Long) event.request.getTransientValue("userId");
					Long resStateID = (Long) event.request.getTransientValue("resStateID");
					Long siteId = (Long) event.request.getTransientValue("resSiteId");
					Long leaseStart =  null;
					Long leaseEnd =  null;
					// A loan_start value selects the loan path: the loan is created with the
					// stored state, user and site, and no owner notification is sent on this
					// branch.
					if(!newBean.isNull("loan_start"))
					{
						leaseStart = newBean.getLoanStart().optLong("value");
						leaseEnd = newBean.getLoanEnd().optLong("value");
					}
					Long[] resourceIds = {resID};
					if (!newBean.isNull("loan_start"))
					{
						// A null state comment is passed as an empty string.
						AssetLoanUtil.getInstance().addLoan(new JSONArray().put(resID), resStateID, leaseStart, leaseEnd, userId, siteId,newBean.getStateComment() == null ? "" : newBean.getStateComment());
					}
					else
					{
						// The returned notification id is written onto the resource's owner
						// history row; a null id or a missing row writes nothing.
						Long notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds, userId);
						if (notificationId != null)
						{
							DataObject finalDO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resID, QueryConstants.EQUAL));
							Row ownerRow = finalDO.getRow("ResourceOwnerHistory");
							if (ownerRow != null) 
							{
								ownerRow.set("ASSIGNNOTIFICATIONID", notificationId);
								finalDO.updateRow(ownerRow);
								DataAccessUtil.getInstance().update(finalDO);
							}
						}
					}
				}
				//While adding new asset, if there is depreciation available then update it in resource.
				Long newCompID = newBean.getProductId();
				DataObject depreciationConfigForComponent = new DepreciationUtil().getProductDepreciationInfo(newCompID);
				// Depreciation is set up only when the product has a ComponentDepreciation row and
				// the resource row exists.
				if (depreciationConfigForComponent != null && depreciationConfigForComponent.containsTable("ComponentDepreciation"))
				{
					Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resID, QueryConstants.EQUAL);
					DataObject resourceDO = DataAccessUtil.getInstance().get("Resources",c);
					if(resourceDO != null && resourceDO.containsTable("Resources"))
					{
						Row resRow = resourceDO.getFirstRow("Resources");
						// Both flags are set on the same row and written in one update, after the
						// calculation has run on the resource id.
						resRow.set("ISDEPRECIATIONCONFIGURED",true);
						new DepreciationUtil().depreciationCalculation(resID);
						resRow.set("ISDEPRECIATIONCALCULATED",true);
						resourceDO.updateRow(resRow);
						ResourcesUtil.getInstance().update(resourceDO);
					}
				}

				// If cost available then update asset costs
				if(!(newBean.isNull("costs")) && newBean.optJSONArray("costs").length() > 0)
				{
					AssetCostUtil.getInstance().updateAssetCosts(resID,true);
				}
			}
			else if(event.getType().equals(EventType.UPDATE))
			{
				Long oldUser = (Long) oldBean.getUserID();
				Long oldDept = (Long) oldBean.getDepartmentID();
				Long newUser = (Long) newBean.getUserID();
				Long newDept = (Long) newBean.getDepartmentID();
				Object stateHistoryId = null;
				boolean isLease = false;
				if (diffMap.containsKey("state"))
				{
					// Since only the changed state id is passed in, this comparison with the old
					// bean decides whether a state history entry is made.
					boolean isStatechanged = !newResourceStateId.equals(oldBean.getAssetStateId()); // Since we are passing changed state id only
					if (isStatechanged)
					{
						// An asset with no user, department or used_by_asset goes through the
						// plain state handler; an owned asset goes through the owned-asset
						// handler, with the lease flag true when loan_start is set.
						if (newBean.isNull("user") && newBean.isNull("department") && newBean.isNull("used_by_asset"))
						{
							stateHistoryId = AssetUtil.getInstance().handleState(false, resID, newBean.getAssetStateId(), userID, true, newBean.getStateComment());
						}
						else
						{
							if (newBean.isNull("loan_start"))
							{
								stateHistoryId = AssetApiUtil.handleStateChangeForOwnedAssets(false, resID, newBean.getAssetStateId(), userID, newBean.getStateComment());
							}
							else
							{
								isLease = true;
								stateHistoryId = AssetApiUtil.handleStateChangeForOwnedAssets(true, resID, newBean.getAssetStateId(), userID, newBean.getStateComment());
							}
						}
					}
				}
				// Compares both ways so null values count: old user 5 and new user null is a
				// change, both null is not, and the same holds for departments.
				if ((oldUser != null && !oldUser.equals(newUser)) || (newUser != null && !newUser.equals(oldUser)) || (newDept != null && !newDept.equals(oldDept)) || (oldDept != null && !oldDept.equals(newDept)))
				{
					// stateHistoryId is still null here when the state did not change, so the
					// owner history entry links to no state history.
					AssetApiUtil.populateAssetOwnerHistory(resID,stateHistoryId,isLease,APIContext.getLoggedInUserId(),newUser,newDept,newBean.getUsedByAssetID(),newBean.getAssetStateId(),newBean.getStateComment());
				}

				if (diffMap.containsKey("used_by_asset") && newBean.getUsedByAssetID() != null)
				{
					Long assetToAssociate = newBean.getUsedByAssetID();
					// Associates this asset with the newly chosen one, using the id as a string
					// and the state history id from above.
					AssetApiUtil.handleAssociationChange(resID, assetToAssociate.toString(), userID, stateHistoryId, newBean.getStateComment());
				}

				//On assigning user or department for a particular asset, the associated assets also get assigned with same user
				if(diffMap.containsKey("user") || diffMap.containsKey("department"))
				{
					// Each immediate child found under the old site id is associated with this
					// asset in the In Use state, with the new and old site ids passed on.
					List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resID,(Long) oldBean.getSiteID());
					for(int i=0; i<associatedResources.size(); i++)
					{
						Long rId = (Long) associatedResources.get(i);
						Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
						AssetUtil.getInstance().handleAssociationChange(rId,resID.toString(),inUseStateId,userID,newBean.getSiteID(),oldBean.getSiteID(),newBean.getStateComment());
					}
				}

				//Recalculate the costs of the parent asset
				if(!diffMap.containsKey("used_by_asset"))
				{
					Long associatedAssetId = AssetUtil.getInstance().getParentResourceID(resID);
					if (associatedAssetId != null)
					{
						AssetCostUtil.getInstance().updateAssetCosts(associatedAssetId,true);
					}
				}

				Long newCompID = newBean.getProductId();
				// The depreciation flag on the resource decides whether depreciation is
				// recalculated; the result is unboxed, so it must be non-null.
				Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(resID);
				if (isDepreciationConfigured)
				{
					Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resID, QueryConstants.EQUAL);
					DataObject resourceDO = DataAccessUtil.getInstance().get("Resources",c);
					if(resourceDO != null && resourceDO.containsTable("Resources"))
					{
						Row resRow = resourceDO.getFirstRow("Resources");
						new DepreciationUtil().depreciationCalculation(resID);
						resRow.set("ISDEPRECIATIONCALCULATED",true);
						resourceDO.updateRow(resRow);
						ResourcesUtil.getInstance().update(resourceDO);
					}
				}

				// If cost available then update asset costs, and those of the former parent asset when a component was detached
				if(newBean.optJSONArray("costs").length() > 0 || !newBean.isNull("purchase_cost"))
				{
					AssetCostUtil.getInstance().updateAssetCosts(resID, true);
					if(AssetUtil.getInstance().isComponent(newCompID) && !oldBean.isNull("used_by_asset") && newBean.isNull("used_by_asset"))
					{
						AssetCostUtil.getInstance().updateAssetCosts(oldBean.getUsedByAssetID(), true);
					}
				}
				// if a parent asset is changed as a component then reset its state and the state of its child assets

				if (!newCompID.equals(oldBean.getProductId()) && AssetUtil.getInstance().isComponent(newCompID) && !AssetUtil.getInstance().isComponent(oldBean.getProductId()))
				{
					ArrayList<Long> childAssets = (ArrayList<Long>)AssetUtil.getInstance().getAssociatedResources(resID);
					AssetUtil.getInstance().handleState(resID, Long.valueOf(1L), userID,false);
					for (int ind =0; ind < childAssets.size(); ind++)
					{
						Long resourceId = childAssets.get(ind);
						AssetUtil.getInstance().handleState(resourceId, Long.valueOf(1L), userID, false);
					}
				}
				// A changed user gets the same owner notification and history link as on add.
				if (diffMap.containsKey("user"))
				{
					Long[] resourceIds = {resID};
					Long userId = newBean.getUserID();
					Long notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds, userId);
					if (notificationId != null)
					{
						DataObject finalDO = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resID, QueryConstants.EQUAL));
						Row ownerRow = finalDO.getRow("ResourceOwnerHistory");
						if (ownerRow != null)
						{
							ownerRow.set("ASSIGNNOTIFICATIONID", notificationId);
							finalDO.updateRow(ownerRow);
							DataAccessUtil.getInstance().update(finalDO);
						}
					}
				}
			}
		}
		// Loan handling runs on updates that change loan dates, user, department or state.
		if(event.request.operation == EntityOperation.UPDATE && (diffMap.containsKey("loan_start") || diffMap.containsKey("loan_end") || diffMap.containsKey("user") || diffMap.containsKey("department") || diffMap.containsKey("state")))
		{
			Long loan_id = AssetLoanUtil.getInstance().getActiveLoanId(resID);
			if (loan_id != null)
			{
				// When both loan dates were cleared, the asset is returned from the active loan
				// without a state change before the loan is closed.
				if(newBean.isNull("loan_start") && newBean.isNull("loan_end"))
				{
					AssetApiUtil.returnLoanedAssetWithoutChangingState(resID,loan_id);
				}
				AssetLoanUtil.getInstance().checkAndCloseLoan(loan_id);
			}

			// With both loan dates present a new loan is handled; it needs a user id in the bean,
			// while department and site may be null.
			if(!newBean.isNull("loan_start") && !newBean.isNull("loan_end"))
			{
				AssetLoanUtil.getInstance().handleLoanChange(new Long[]{resID},newBean.getAssetStateId(),newBean.getUserID().toString(), newBean.getDepartmentID() != null ? newBean.getDepartmentID().toString() : null, newBean.getSiteID() != null ? newBean.getSiteID().toString() : null, true, newBean.getLoanStart().optLong("value"), newBean.getLoanEnd().optLong("value"), userID,(String) null, System.currentTimeMillis(), true);

			}
		}
		if(event.request.operation == EntityOperation.DELETE)
		{
			JSONObject oldObject = event.old_ro_beanobj;
			Long barcodeId = null;
			Long parentId = null;
			ArrayList associatedResourceIds = new ArrayList();

			if (!oldObject.isNull("barcode_id"))
			{
				// The barcode id is a string in the old object; when it is absent, barcodeId stays
				// null for the delete below.
				barcodeId = new Long((String) oldObject.get("barcode_id"));
			}
			// These transient values were set by beforeDBEvent; when they are absent, parentId
			// stays null and the child list stays empty.
			if(event.request.getTransientValue("parentId") != null)
			{
				parentId = (Long)event.request.getTransientValue("parentId");
			}
			//Associated resources collected before the asset was deleted.
			if(event.request.getTransientValue("associated_assets") != null)
			{
				associatedResourceIds = (ArrayList) event.request.getTransientValue("associated_assets");
			}
			//Close the loan that was active before deletion.
			try
			{
				// A failure closing the loan is printed and does not stop the remaining delete
				// steps.
				Long loanId = (Long) event.request.getTransientValue("loan_id");
				AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			//Handled for parent asset
			AssetCostUtil.getInstance().updateAssetCosts(parentId,true);

			//While deleting the main asset, that associated asset should be moved to InStore State.

			Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			// Each child of the deleted asset is set to In Store, with a fixed comment and the
			// current user.
			for(int i = 0; i < associatedResourceIds.size(); i++)
			{
				Long resId = (Long)associatedResourceIds.get(i);
				AssetUtil.getInstance().handleState(resId,inStoreStateId,ServiceDeskUtil.getInstance().getUserId(), true,"After deleting main asset the associated resources are moved to In Store state.");
			}

			//This is where we delete the barcodeID.
			Criteria barcodeCrit = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barcodeId, QueryConstants.EQUAL);
			// Removes the Barcodes rows matching the old barcode id.
			ResourcesUtil.getInstance().delete(barcodeCrit);
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		// Always false, for every delete.
		return false;
	}

	@Override
	public void bulkInitiationEvent(EntityEvent event) throws Exception
	{
		// The interface's default handling runs before the ids are collected.
		EntityListener.super.bulkInitiationEvent(event);
		APIRequest apiRequest = event.request;
		ArrayList<Long> assetIds = new ArrayList<>();
		ArrayList<Long> ciIds = new ArrayList<>();
		ArrayList<Long> workstationIds = null;
		// For these entity names the request ids are resource ids and CI ids are looked up; for
		// all other entities the ids are CI ids and resource ids are looked up.
		if (apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine"))
		{
			assetIds = new ArrayList<Long>(Arrays.asList((Long[])  apiRequest.inputData.getEntityIDs()));
			for(int i =0 ; i < assetIds.size(); i++)
			{
				Long assetId = assetIds.get(i);
				Long ciId = CMDBUtil.getInstance().getCIIDForResourceId(assetId);
				// Assets without a CI are left out of ciIds, so only found CI ids reach the work
				// order sync.
				if (ciId != null)
				{
					ciIds.add(ciId);
				}
				if (AssetUtil.getInstance().isWorkstation(assetId))
				{
					// The workstation list is created only when a first workstation is found, so
					// null means the request has none.
					if (workstationIds == null)
					{
						workstationIds = new ArrayList<>();
						workstationIds.add(assetId);
					}
					else {
						workstationIds.add(assetId);
					}
				}
			}
		}
		else
		{
			ciIds = new ArrayList<Long>(Arrays.asList((Long[])  apiRequest.inputData.getEntityIDs() ));
			for(int i =0 ; i < ciIds.size(); i++)
			{
				Long ciId = ciIds.get(i);
				Long assetId = CMDBUtil.getInstance().getResourceID(ciId);

				// A CI with no resource adds nothing to assetIds or workstationIds.
				if (assetId != null)
				{
					assetIds.add(assetId);
					if (AssetUtil.getInstance().isWorkstation(assetId))
					{
						if (workstationIds == null)
						{
							workstationIds = new ArrayList<>();
							workstationIds.add(assetId);
						}
						else {
							workstationIds.add(assetId);
						}
					}
				}
			}
		}


		if (event.request.operation != null && event.request.operation.equals(EntityOperation.DELETE)) {
			try
			{

				//Sync WorkOrderCI event and ChangeCI
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					// All collected CI ids are synced in one call, unlike the single-item delete
					// in beforeDBEvent.
					sdpBridge.updateWOTablesOnCIDeletion(ciIds);
				}
				//Remove history
				if(workstationIds != null && workstationIds.size()>0)
				{
					AssetApiUtil.removeAuditHistory(workstationIds);

					//Remove recentitems & Software Info

					AssetApiUtil.removeRecentItems(workstationIds);
					AssetApiUtil.getInstance().deleteInstalledSoftwares(workstationIds);
					// One criteria matches CAL usage rows for every workstation id in the array.
					Criteria calDeleteCriteria = new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),workstationIds.toArray(),QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(calDeleteCriteria);
				}
			}
			catch (Exception exception)
			{
				// Any failure in the bulk cleanup is printed and not thrown, so the bulk operation
				// goes on.
				exception.printStackTrace();
			}

		}
	}
}
