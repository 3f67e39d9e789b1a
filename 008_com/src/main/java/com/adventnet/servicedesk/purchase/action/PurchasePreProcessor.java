/*
 * Adjusts the purchase order list query and its rendering for a flexible list view. getModifiedSQL
 * reads "filterBy" and "searchText" from the servlet request. It ANDs a status or due-date
 * condition onto the view's existing criteria, then ORs in the ids of orders whose items match the
 * search text. getExportSQLString rewrites the date columns in the select part of the generated
 * SQL for the current user. renderCellValue formats totals and turns the order name cells into
 * links to the order page.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PurchasePreProcessor extends FlexiPreprocess{
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
		// The filter is applied first and the search second, so the search criteria is merged into
		// criteria that may already hold the filter.
		String filterBy = this.getServletRequest().getParameter("filterBy");
		String searchText = this.getServletRequest().getParameter("searchText");
		Criteria existCriteria = query.getCriteria();	
		Criteria criteria = null;
		POUtil poutil = new POUtil();
		if (filterBy != null) {
			// An order is overdue when DATEREQUIRED compares with comparator 7 against now and its
			// status is one of five open-style statuses (comparator 8 over the list).
			if ("overdue".equals(filterBy)) { 
				criteria = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),Long.valueOf(System.currentTimeMillis()), 7);
				criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder","STATUSID"),new Long[]{poutil.getPOStatusId("Open"), poutil.getPOStatusId("Pending Approval"), poutil.getPOStatusId("Approved"), poutil.getPOStatusId("Partially Received"), poutil.getPOStatusId("Ordered")},8));
			} else if ("duefor30days".equals(filterBy)) {	
				Calendar cal=Calendar.getInstance();
				// Calendar is lenient, so adding days past the month end rolls over. The upper
				// bound keeps the current time of day, and the lower bound uses the current time.
				cal.set(Calendar.DATE,(cal.get(Calendar.DATE)+30));
				long time=cal.getTimeInMillis();
				long timeNow =System.currentTimeMillis();
				criteria = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),Long.valueOf(time), 7);
				criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),Long.valueOf(timeNow),4));
				criteria = criteria.and(poutil.getCriteria());
			} else if ("duefor7days".equals(filterBy)) {
				Calendar cal=Calendar.getInstance();
				cal.set(Calendar.DATE,(cal.get(Calendar.DATE)+7));
				long time=cal.getTimeInMillis();
				long timeNow =System.currentTimeMillis();
				criteria = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),Long.valueOf(time), 7);
				criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),Long.valueOf(timeNow),4));
				criteria = criteria.and(poutil.getCriteria());
			} else if ("allActivePOs".equals(filterBy)) {  
				// Matches STATUSID against the Canceled and Closed ids with comparator 9.
				criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"),new Long[]{poutil.getPOStatusId("Canceled"), poutil.getPOStatusId("Closed")},9);
			} else if ("allMyActivePOs".equals(filterBy)) {
				criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"),new Long[]{poutil.getPOStatusId("Canceled"), poutil.getPOStatusId("Closed")},9);
				// Adds an OWNERID condition on the logged-in user's id, which narrows the active
				// orders to the user's own.
				criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder","OWNERID"),ServiceDeskUtil.getInstance().getUserId(),0));
			} else if (!"SearchedPOs".equals(filterBy) && !"all".equals(filterBy)) {
				Long statusId = new PurchaseRepository().getStatusID(filterBy);
				if (statusId != null) {
					criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0);
				}
			}
			// The new condition is ANDed onto whatever criteria the view already carries. If the
			// view had none, it becomes the only one.
			if (criteria != null) {
				if (existCriteria == null) {
					existCriteria = criteria;
				} else {
					existCriteria = existCriteria.and(criteria);
				}
				query.setCriteria(existCriteria);
			}
		}
		if (searchText != null) {
			// The search matches through item names, not order fields. An empty result gives an
			// empty id array, so the search then adds a condition that no id satisfies.
			criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), getPOIds(searchText).toArray(), 8);
			if (existCriteria == null) {
				existCriteria = criteria;
			} else {
				// The search condition is merged by OR, so it widens the existing criteria instead
				// of narrowing it. See getModifiedCriteria for how it is placed.
				existCriteria = getModifiedCriteria(existCriteria, criteria);
			}
			query.setCriteria(existCriteria);
		}
		return query;
	}
	
	/**
	 * It reads the right child of existCriteria and that child's own right child. For A AND (B AND
	 * C), the right child has a right child, and the result is A AND ((B AND C) OR S). Otherwise
	 * the whole tree is ORed, giving (existing) OR S.
	 */
	private Criteria getModifiedCriteria(Criteria existCriteria, Criteria criteria) {
		Criteria rightCri = existCriteria.getRightCriteria();
		Criteria innerRightCri = rightCri.getRightCriteria();
		Criteria finalCri = null;
		if (innerRightCri != null) { 	
			finalCri = rightCri.or(criteria);
			existCriteria = existCriteria.getLeftCriteria().and(finalCri);
		} else {
			existCriteria = existCriteria.or(criteria);
		}
		return existCriteria;
	}	
	
	@Override
	public String getExportSQLString(SelectQuery query, ArrayList<FlexColumn> columns) throws Exception {
		// The superclass result is not used. The SQL is regenerated from the query by
		// RelationalAPI.
		super.getExportSQLString(query, columns);
		String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
		try {
			new SDResourceBundle(this.getServletRequest());
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // Splitting on the WHERE keyword, in either case, keeps the date rewriting out of the
            // filter clause. When exactly two parts come back, only the select part is rewritten
            // and then rejoined with an upper-case WHERE.
            String[] queryPart = sqlQuery.split(" WHERE ");
            if (queryPart.length == 1) {
                queryPart = sqlQuery.split(" where ");
            }
            if (queryPart.length == 2) {            	
            	queryPart[0] = this.updateSQLDateColumn(queryPart[0], "PurchaseOrder", "DATEORDERED", userId);
            	queryPart[0] = this.updateSQLDateColumn(queryPart[0], "PurchaseOrder", "DATEREQUIRED", userId);
            	queryPart[0] = this.updateSQLDateColumn(queryPart[0], "PurchaseOrder_Fields", "UDF_DATE1", userId);
            	queryPart[0] = this.updateSQLDateColumn(queryPart[0], "PurchaseOrder_Fields", "UDF_DATE2", userId);
            	queryPart[0] = this.updateSQLDateColumn(queryPart[0], "PurchaseOrder_Fields", "UDF_DATE3", userId);
            	queryPart[0] = this.updateSQLDateColumn(queryPart[0], "PurchaseOrder_Fields", "UDF_DATE4", userId);
            	sqlQuery = queryPart[0] + " WHERE " + queryPart[1];
            }
            else {
                // With no WHERE found, queryPart[0] is the whole SQL, so every date column is
                // rewritten across the full text.
                sqlQuery = this.updateSQLDateColumn(queryPart[0],"PurchaseOrder", "DATEORDERED", userId);
                sqlQuery = this.updateSQLDateColumn(sqlQuery,"PurchaseOrder", "DATEREQUIRED", userId);
                sqlQuery = this.updateSQLDateColumn(sqlQuery,"PurchaseOrder_Fields", "UDF_DATE1", userId);
                sqlQuery = this.updateSQLDateColumn(sqlQuery,"PurchaseOrder_Fields", "UDF_DATE2", userId);
                sqlQuery = this.updateSQLDateColumn(sqlQuery,"PurchaseOrder_Fields", "UDF_DATE3", userId);
                sqlQuery = this.updateSQLDateColumn(sqlQuery,"PurchaseOrder_Fields", "UDF_DATE4", userId);
            }
        }
        catch (Exception exp) {
            // On failure the stack trace is printed and the SQL is returned as last assigned,
            // which may be only partly rewritten.
            exp.printStackTrace();
        }
        return sqlQuery;
	}
	
	/**
	 * Uses one query over PurchaseOrderItem with the text wrapped in "*" on each side (comparator
	 * 2, flag false). It collects the parent PURCHASEORDERID of each matching item, so an order
	 * with several matching items appears several times.
	 */
	private List getPOIds(String itemName) throws Exception {
		List poIDs = new ArrayList();
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		query.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
                query.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), ("*" + itemName + "*"), 2, false);
		query.setCriteria(criteria);
		DataObject dObject = DataAccessUtil.getInstance().get(query);
		if (dObject.containsTable("PurchaseOrderItem")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("PurchaseOrderItem");
			while(it.hasNext()) {
				rowObj = (Row)it.next();
                                poIDs.add((Long)rowObj.get("PURCHASEORDERID"));
			}
		}
		return poIDs;
	}
        
        private String totalPrice = "TOTALPRICE";
		private String poName = "PONAME";
		/**
		 * This holds the id from the last PURCHASEORDERID cell rendered. It is shared state
		 * between calls on this instance.
		 */
		private String purchaseOrderId = null;
		
		@Override
		public String renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds)
				throws Exception {
			 // The link built below depends on the PURCHASEORDERID cell of a row being rendered
			 // before that row's PONAME or POCUSTOMID. Otherwise the link carries the previous
			 // row's id, or null.
			 if ("PURCHASEORDERID".equals(columnObj.name) && value != null && !value.toString().equals("")) {
		    	 purchaseOrderId = value.toString();
		     }
			 if (totalPrice.equals(columnObj.name) && value != null && !value.toString().equals("")) {	
				 // The cast assumes a non-empty TOTALPRICE value is a Double. The number is
				 // reformatted to decimal form before the superclass renders it.
				 value = AssetUtil.getInstance().getNumberInDecimalFormat((Double)value);
			 }
			 if (poName.equals(columnObj.name) || "POCUSTOMID".equals(columnObj.name)) {
				 // Sets the link on the shared column object each time it is called. The
				 // superclass is expected to substitute the cell text for ##DATA##.
				 columnObj.link = "<a class='' href='/PurchaseOrder.do?module=view&poID="+purchaseOrderId+"'>##DATA##</a>";
			 }				
			return super.renderCellValue(columnObj, viewName, userId, value, ds);
		}
}
