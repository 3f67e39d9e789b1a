package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONObject;

public class POUtil {
    /**
     * True only when the received state is exactly 2.
     */
    public boolean getPOReceivedStatus(Long poId) throws java.lang.Exception
    {
        int receivedState = getPOReceivedState(poId);
        return (receivedState == 2);
    }

    /**
     * Returns the type name of the given component, or null when no ComponentType row matches.
     */
    public String getComponentType(Long componentId)throws java.lang.Exception
    {
        String compType = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join join = new Join("ComponentType", "ComponentDefinition", componentTypeId, componentTypeId, 2);
        sqImpl.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
        if(componentDO.containsTable("ComponentType")){
            Row compTypeRow = componentDO.getFirstRow("ComponentType");
            compType = (String)compTypeRow.get("COMPONENTTYPENAME");
        }
        return compType;
    }


    /**
     * Adds one new POApproverDetails row per call, with no check for an existing row for the same
     * approver.
     */
    public static void addApproverDetails(Long userID,Double costLimit,Long costCenterID,boolean appStatus,String desc) throws Exception {

		Long uid = userID;
		Double cL = Double.valueOf(0);
		Long ccID = null;
		boolean appStat = true;
		String d = "";
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("POApproverDetails");

		row.set("APPROVER", uid);
		row.set("CEILINGLIMIT", costLimit);
		row.set("CCID", ccID);
		row.set("APPROVERSTATUS", appStat);
		row.set("DESCRIPTION", d);

		dobj.addRow(row);
		ResourcesUtil.getInstance().add(dobj);
	}

	/**
	 * Removes the approver rows of all given ids in one delete, joined with OR. A null array
	 * throws before anything runs. Every id must parse as a Long, or NumberFormatException is
	 * raised before any delete.
	 */
	public static void deleteApproverDetails(String[] usedID) throws Exception {

		if (usedID == null) {
			throw new Exception("No Users selected to delete!!!");
		}

		Criteria criteria = null;
		for(int i=0; i<usedID.length;i++)
			{
	        Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), (Long.valueOf(usedID[i])), 0);
		        if(criteria != null){
					criteria = criteria.or(c);
				}else{
					criteria = c;
				}
			}
		ResourcesUtil.getInstance().delete(criteria);
	}

	/**
	 * Changes only the first row found for userID, and does nothing when the approver has no row.
	 */
	public static void updateApproverDetails(Long userID,Double costLimit,Long costCenterID,boolean appStatus,String desc) throws Exception {

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("POApproverDetails"));
		Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, 0);
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("POApproverDetails","*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
                if(dObj.containsTable("POApproverDetails")){
                Row row = dObj.getFirstRow("POApproverDetails");
		Long ccID = null;
		String d = "";

		row.set("CEILINGLIMIT", costLimit);
		row.set("CCID", ccID);
		row.set("APPROVERSTATUS", appStatus);
		row.set("DESCRIPTION", d);

		dObj.updateRow(row);
		ResourcesUtil.getInstance().update(dObj);
        }
	}

	/**
	 * Delegates to PurchaseRepository.
	 */
	public static boolean isPOApprover(Long approver) throws Exception {
		return new PurchaseRepository().isPOApprover(approver);
    }

    /**
     * Maps service name to the vendor's cost for that service. Two services with the same name
     * keep the cost read last.
     */
    private HashMap getAllVendorAssociatedServices (Long vendorId) throws Exception{
        HashMap hashmap = new HashMap();
		Criteria cri = null;
		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("ServiceVendor"));
		Join join1 = new Join ("ServiceVendor", "ServiceInfo", new String[]{"SERVICEINFOID"}, new String[]{"SERVICEINFOID"}, 1);
		sqImpl2.addJoin(join1);
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEVENDORID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICECOST"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceInfo", "SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceInfo", "SERVICENAME"));
		Criteria vendCrit = new Criteria (Column.getColumn("ServiceVendor", "VENDORID"),vendorId, 0);
		sqImpl2.setCriteria(vendCrit);
		DataObject venDO = DataAccessUtil.getInstance().get(sqImpl2);

		if(venDO.containsTable("ServiceInfo")){
			Iterator rows = venDO.getRows("ServiceInfo");
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				String serviceName = (String)row.get("SERVICENAME");
				Criteria criteria = new Criteria (Column.getColumn("ServiceVendor", "SERVICEINFOID"), row.get("SERVICEINFOID"), 0);
				// The lookup runs on the fetched DataObject, so it only sees this vendor's
				// ServiceVendor rows.
				Row costRow = venDO.getRow("ServiceVendor", criteria);
	                        hashmap.put(serviceName, costRow.get("SERVICECOST"));
			}
		}
		return hashmap;
	}

	 /**
	  * Returns null when vendorId is null. Otherwise product names are matched case-insensitively,
	  * and each result key keeps the caller's spelling.
	  */
	 public JSONObject getProductEstimatedCost(String vendorId, String[] productName) throws Exception{
		        if(vendorId != null){
		            JSONObject productCostData = new JSONObject();
			    HashMap hash = getAllComponents (Long.valueOf(vendorId),null);
	                Iterator  keyIterator = hash.keySet().iterator();
               		while(keyIterator.hasNext())    {
					Object temp = keyIterator.next();
					ItemList list=(ItemList)hash.get(temp);
					for(int i=0;i<productName.length;i++){
					if(list.NAME.equalsIgnoreCase(productName[i]))
					{
						// Zero prices are left out, so a product with no set price is absent from
						// the result, not 0.
						if(new Double(list.PRICE).doubleValue() != 0)
						productCostData.put(productName[i], format(new Double(list.PRICE),2,2));
					}
					}
				}
				// Service costs are added after component prices, so a service with the same name
				// as a component replaces that component's price.
				HashMap serviceMap = getAllVendorAssociatedServices(Long.valueOf(vendorId));
				Set set = serviceMap.entrySet();
			    // Get an iterator
 			    Iterator it = set.iterator();
			    while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				for(int i=0;i<productName.length;i++){
					if (((String)entry.getKey()).equalsIgnoreCase(productName[i])){
						if(((Double)entry.getValue()).doubleValue() != 0)
						productCostData.put(productName[i], format((Double)entry.getValue(),2,2));
					}
				}

			   }

		    return productCostData;
		}
		return null;
        }

    // Drops every U+00C2 and U+00C3 character from the text.
    public String getModifiedContent(String desc) throws java.lang.Exception{
	// A null desc throws NullPointerException here.
	int length = desc.length();
	StringBuffer buffer = new StringBuffer();
	for(int i = 0; i < length; i++){
	char ch = desc.charAt(i);
	int num = ch;
            if(num != 194 && num != 195){
                buffer.append(ch);
            }
	}
	return buffer.toString();
   }

   /**
    * Returns the 23:59:59 moment of the day that holds time, in the default time zone. The
    * milliseconds are zero, so the last 999 ms of the day fall after it.
    */
   public long getDayEndTime(long time){
	Calendar cl = Calendar.getInstance(Locale.US);
	cl.setTimeInMillis(time);
	int year = cl.get(Calendar.YEAR);
	// Calendar.MONTH counts from 0, so 1 is added to give the 1 to 12 value the pattern expects.
	int month = cl.get(Calendar.MONTH)+1;
	int day = cl.get(Calendar.DATE);
	String dayEnd = year + "-" + month + "-" + day + " 23:59:59";
	long dayClosureTime = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
	return(dayClosureTime);
	}
       /**
        * Builds a script line of the form parent['VENDOR_LIST'] = new Object({12:'Name',...});
        * with vendors sorted by name.
        */
       public String getVendorJS () throws Exception{
       String callName = "parent['VENDOR_LIST'] = new Object({";
       HashMap vendorHash = AssetUtil.getInstance().getAllVendor();
       Iterator  keyIterator = vendorHash.keySet().iterator();
       TreeMap tm = new TreeMap(new AlphabeticSortImpl());
       while(keyIterator.hasNext())    {
	 Object temp = keyIterator.next();
	 String vendorName = (String)vendorHash.get(temp);
	   // Keyed by name, so vendors whose names the comparator treats as equal collapse to one
	   // entry, keeping the id put last.
	   tm.put(vendorName,temp.toString());
       }

	Iterator venIter = tm.keySet().iterator();
	Collection col = tm.values();
	// Keys and values of a TreeMap come out in the same order, so the two iterators stay paired.
	Iterator venIter2 = col.iterator();
	StringBuilder builder = new StringBuilder(callName);

    while(venIter.hasNext()){
	String key = (String)venIter.next();
	String value = (String)venIter2.next();
	if(key.indexOf("'") != -1){
	    key = key.replaceAll("'", "&#39;");
	}
	if(key.indexOf(",") != -1){
	    key = key.replaceAll(",", "&#44;");
	}
	if(key.indexOf("#") != -1){
	    key = key.replaceAll("#", "&#35;");
	}
	if(key.indexOf("&") != -1){
	    key = key.replaceAll("&", "&#38;");
	}
	builder.append(value).append(":'").append(key).append("'");
	// The comma goes only between entries, so the object literal has no trailing comma.
	if(venIter.hasNext())
	    builder.append(",");
    }
    builder.append("});");
    return builder.toString();
   }

    /**
     * Maps each approver's display name to the comment of an "Approved" status change for this PO.
     * Returns null when there is no such history.
     */
    public Hashtable getPOApprovalDetails(Long poID) throws Exception{

	Hashtable details = null;
	SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column4 = {"PURCHASEORDERID"};
        Join join3  = new Join("PurchaseOrder", "POHistory", column4, column4, 1);
        sq.addJoin(join3);
        String[] column1= {"HISTORYID"};
        Join join1  = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
        sq.addJoin(join1);
        Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
        Criteria c1 = new Criteria(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
        c=c.and(c1);
        Criteria c2 = new Criteria(Column.getColumn("POHistoryDiff", "CURRENT_VALUE"), "Approved", 0);
        c=c.and(c2);
        sq.setCriteria(c);
	    // The false flag sorts by OPERATIONTIME descending.
	    sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), false));
	    sq.addSelectColumn(Column.getColumn("POHistory", "*"));
        sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
	    DataObject dObj = DataAccessUtil.getInstance().get(sq);
	    if(dObj.containsTable("POHistory")){
	        details = new Hashtable();
	        Row poHistRow = null;
	        Iterator it = dObj.getRows("POHistory");
	        while(it.hasNext()){
	             poHistRow = (Row)it.next();
	             // Hashtable takes neither null keys nor null values, so a row with no COMMENTS or
	             // an owner with no name throws. Two approvals by the same person keep only the
	             // comment read last.
	             details.put(getRequesterName((Long)poHistRow.get("OPERATIONOWNERID")),(String)poHistRow.get("COMMENTS"));
	        }
	    }
	    return details;
    }

    /**
     * The result is cached under PO_CUSTOM_LOGO and bound to SDOrgDetail. On a miss, only the
     * first SDOrgDetail row's DISPLAYLOGOINPO is used.
     */
    public boolean hasCustomLogo() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("SDOrgDetail");
		Boolean hasLogo = (Boolean)CacheManager.getCacheRepository().getFromCache("PO_CUSTOM_LOGO", tableNames, true);
		if(hasLogo == null){
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrgDetail"));
			sq.addSelectColumn(Column.getColumn("SDOrgDetail","*"));
			DataObject purConDO = DataAccessUtil.getInstance().get(sq);
			Row row = null;
			Iterator it = purConDO.getRows("SDOrgDetail");
			if(it.hasNext()){
				row = (Row) it.next();
				hasLogo = (Boolean) row.get("DISPLAYLOGOINPO");
			}
			CacheManager.getCacheRepository().addToCache("PO_CUSTOM_LOGO", hasLogo, tableNames);
		}
		return hasLogo;
	}

    public boolean canOwnerApprove() throws Exception{
      return (Boolean)DBUtilities.getInstance().getResultObject("PurchaseConfigValue",null,"CANOWNERAPPROVE");
    }

    /**
     * Returns conflict rows keyed by RESOURCEID. RECEIVEDWSID is joined both as a SystemInfo
     * workstation id and as a Resources id, so one id must name both records. For "actionTab" the
     * result also gets the PO's other workstations.
     */
    public Hashtable getReconcileWSOfPO(Long poId, String callFrom) throws Exception{
        Hashtable wsIDs = null;
        Hashtable wsIDsHT = new Hashtable();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("POConflictWS"));
        String[] columns1= {"RECEIVEDWSID"};
        String[] columns2= {"WORKSTATIONID"};
        String[] columns3 = {"RESOURCEID"};
        String[] columns4 = {"COMPONENTID"};
        sq.addJoin(new Join("POConflictWS", "SystemInfo", columns1, columns2, 1));
        sq.addJoin(new Join("POConflictWS", "Resources", columns1, columns3, 1));
        sq.addJoin(new Join("Resources", "ComponentDefinition", columns4, columns4, 1));
        sq.addSelectColumn(Column.getColumn("POConflictWS", "*"));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));

        Criteria crit = new Criteria(Column.getColumn("POConflictWS","PURCHASEORDERID"), poId, 0);
        sq.setCriteria(crit);
        DataObject poConflictDO = DataAccessUtil.getInstance().get(sq);
        if(poConflictDO.containsTable("POConflictWS")){
            Iterator poConfIt = poConflictDO.getRows("POConflictWS");
            while(poConfIt.hasNext()){
                Row poConfRow = (Row)poConfIt.next();
                Long poConfId = (Long)poConfRow.get("POCONFLICTID");
                Long receWSId = (Long)poConfRow.get("RECEIVEDWSID");
                Long scanWSId = (Long)poConfRow.get("SCANNEDWSID");
                String serTag = null;
                Iterator sysDataObj = poConflictDO.getRows("SystemInfo",new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), receWSId, 0));
                // With several matching SystemInfo rows, the last one read supplies the tag.
                while(sysDataObj.hasNext()){
                   Row sysRow = (Row)sysDataObj.next();
                   serTag = (String)sysRow.get("SERVICETAG");
                }

                Iterator resourcesIt = poConflictDO.getRows("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), receWSId, 0));
                while(resourcesIt.hasNext()){
                    Row rRow = (Row)resourcesIt.next();
                    Long rID= (Long)rRow.get("RESOURCEID");
                    String name = (String)rRow.get("RESOURCENAME");
                    Long compId = (Long)rRow.get("COMPONENTID");
                    String partno = null;
                    String componentName = null;
                    Iterator compDataIt = poConflictDO.getRows("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
                    while(compDataIt.hasNext()){
                        Row compRow = (Row)compDataIt.next();
                        partno = (String)compRow.get("PARTNO");
                        componentName = (String)compRow.get("COMPONENTNAME");
                    }
                    ItemList il = new ItemList();
                    il.receiveWsName = name;
                    il.componentName = componentName;
                    // A missing or empty part number is shown as "-".
                    if(partno == null || "".equals(partno)){partno = "-";}
                    il.partno = partno;
                    il.serviceTag = serTag;
                    il.scannedWsName = AssetUtil.getInstance().getWorkstationName(scanWSId);
                    wsIDsHT.put(rID, il);
                    }
                }
            }
        if("actionTab".equals(callFrom)){
            wsIDs = getWorkstationInPO(poId, wsIDsHT);
        }
        else{
            wsIDs = wsIDsHT;
        }

        return wsIDs;
    }

    /**
     * Fills in the Workstation and Server resources of this PO that the conflict table did not
     * already give, and returns the same table it was passed. Callers must pass a non-null table,
     * since new entries are put into it.
     */
    public Hashtable getWorkstationInPO(Long poId, Hashtable wsIDsHT) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
        String[] columns1= {"PURCHASEORDERITEMID"};
        String[] columns2= {"PURCHASELOTID"};
        String[] columns3 = {"COMPONENTID"};
        String[] columns4 = {"COMPONENTTYPEID"};
        sq.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", columns1, columns1, 1));
        sq.addJoin(new Join("PurchaseLot", "Resources", columns2, columns2, 1));
        sq.addJoin(new Join("PurchaseOrderItem", "ComponentDefinition", columns3, columns3, 1));
        sq.addJoin(new Join("ComponentDefinition", "ComponentType", columns4, columns4, 1));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "*"));

        String poCustomID = getPOCustomID(poId.toString());

        // Resource names are matched as a pattern with asterisks on both sides, so a custom PO id
        // of 42 gives "*- PO# 42*", and the marker can sit anywhere in the name.
        Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*- PO# "+poCustomID+"*", 2);
        crit = crit.and(new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"), poId, 0));
        // Only Workstation or Server items count. The type names come from getEditedProductType,
        // so renamed product types still match.
        crit = crit.and(new Criteria (Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Workstation"),0)
                .or(new Criteria (Column.getColumn("ComponentType", "COMPONENTTYPENAME"),AssetUtil.getInstance().getEditedProductType("Server"),0)));
        sq.setCriteria(crit);
        DataObject poItemDataObj = DataAccessUtil.getInstance().get(sq);
        if(poItemDataObj.containsTable("PurchaseOrderItem")){
            Iterator poItemIt = poItemDataObj.getRows("PurchaseOrderItem");
            while(poItemIt.hasNext()){
                Row poItemRow = (Row)poItemIt.next();
                Long compId = (Long)poItemRow.get("COMPONENTID");
                Long poItemId = (Long)poItemRow.get("PURCHASEORDERITEMID");
                String partno = null;
                String componentName = null;
                Iterator compDataObj = poItemDataObj.getRows("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
                while(compDataObj.hasNext()){
                    Row compRow = (Row)compDataObj.next();
                    partno = (String)compRow.get("PARTNO");
                    componentName = (String)compRow.get("COMPONENTNAME");
                }
                Iterator poLotIt = poItemDataObj.getRows("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
                while(poLotIt.hasNext()){
                    Row poLotRow = (Row)poLotIt.next();
                    Long poLotID = (Long)poLotRow.get("PURCHASELOTID");
                    Iterator resourcesIt = poItemDataObj.getRows("Resources",new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), poLotID, 0));
                    while(resourcesIt.hasNext()){
                        Row rRow = (Row)resourcesIt.next();
                        Long rID= (Long)rRow.get("RESOURCEID");
                        String name = (String)rRow.get("RESOURCENAME");
                        String s_Tag = getSerTagForWSName(name);
                        // A resource is left out only when a service tag can be read from its name
                        // and that tag is not valid. A name with no readable tag is kept.
                        if(s_Tag != null && !AssetUtil.getInstance().isValidServiceTag(s_Tag)){
                            continue;
                        }
                        ItemList il = new ItemList();
                        il.receiveWsName = name;
                        il.componentName = componentName;
                        if(partno == null || "".equals(partno)){partno = "-";}
                        il.partno = partno;
                        il.serviceTag = "";
                        il.scannedWsName = "";
                        // An entry already present, such as one from POConflictWS, is kept, so
                        // conflict details with a service tag and scanned name win over this blank
                        // entry.
                        if(wsIDsHT != null && wsIDsHT.containsKey(rID)){
                            continue;
                        }
                        wsIDsHT.put(rID, il);
                    }
               }
            }
        }
        return wsIDsHT;
    }

    /**
     * Returns -1 when the approver has no row or the lookup throws. The exception is printed, not
     * passed on. A row with no CEILINGLIMIT returns null.
     */
    public static Double getApproverCostLimit(Long approverId) throws Exception {
        Double costLimit = new Double(-1);
        try {
            SelectQuery sq = null;
            sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
            sq.addSelectColumn(Column.getColumn("POApproverDetails","*"));
            Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0);
            sq.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(dObj.containsTable("POApproverDetails")){
                Row row = dObj.getFirstRow("POApproverDetails");
                costLimit = (Double)row.get("CEILINGLIMIT");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return costLimit;
    }
    }
