/*
 * Serves admin JSON requests and picks the work from the "action" parameter. A GET either builds
 * the confirmation text for editing a product that purchase orders or requests may use, or lists a
 * notification type's template fields plus the asset custom fields not yet in that template. A
 * POST saves the user's chosen and hidden fields through AddValues, which reorders the existing
 * template rows, deletes hidden custom-field rows and inserts rows for newly chosen custom fields.
 * Field keys built in doGet are parsed back in AddValues, so the two must agree on the
 * prefix-plus-id format.
 */
package com.calvodex.servicedesk.admin.apiServlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminApiServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(AdminApiServlet.class.getName());
	
	/**
	 * The two action checks are independent ifs, so an action matching neither prints an empty
	 * JSON object. Any exception is only printed to the stack trace, so the client then gets no
	 * body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONObject outResponseJSON = new JSONObject();
			JSONArray responseData = new JSONArray();
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			
			PrintWriter pout = response.getWriter();
			String action = request.getParameter("action");
			if(action.equals("get_product_po_pr_associations")) {
				// Long.valueOf throws NumberFormatException on a missing or non-numeric value, and
				// the catch below ends the request.
				Long productId = Long.valueOf(request.getParameter("id"));
				String oldProductName = request.getParameter("old_product_name");
				Long oldProductTypeId = Long.valueOf(request.getParameter("old_producttype_id")); 
				String newProductName = request.getParameter("new_product_name");
				Long newProductTypeId = Long.valueOf(request.getParameter("new_producttype_id")); 
				String newPart = request.getParameter("new_part");
				String oldPart = request.getParameter("old_part");
				outResponseJSON = getEditProductPopUpContent(productId, oldProductName, oldProductTypeId, newProductName, newProductTypeId, newPart, oldPart);				
			}
			if(action.equals("notification_fields")){
				
				// Maps a column alias FIELD_TYPE to the prefix of its notification field key. The
				// key is prefix plus COLUMNALIASESID, e.g. a Pick List alias with id 42 becomes
				// "udf_pick_42", and AddValues reads the id back from that suffix.
				HashMap<String, String> udffield_map = new HashMap<String, String>();
				udffield_map.put("Single Line","udf_sline_");
				udffield_map.put("Pick List","udf_pick_");
				udffield_map.put("Numeric Field","udf_long_");
				udffield_map.put("Date/Time Field","udf_date_");
				
				String notifyType =request.getParameter("notifType"); 
				
				// Inner joins reach NotificationContent so the rows can be filtered by
				// notification type. Sorting on ORDER_BY and then on the field id keeps rows with
				// equal ORDER_BY in a stable order.
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
			 	sql.addJoin(new Join("NotificationTemplateFields","NotificationTemplate",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.INNER_JOIN));
                sql.addJoin(new Join("NotificationTemplate","NotificationContent",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.INNER_JOIN));
				sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
				sql.addSelectColumn(Column.getColumn("NotificationTemplate","VARIABLENAME"));
				sql.addSelectColumn(Column.getColumn("NotificationTemplate","TEMPLATEID"));
				Criteria cri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notifyType,QueryConstants.EQUAL);
				sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","ORDER_BY"),true));
				sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields","NOTIFICATIONTEMPLATEFIELDID"),true));
				sql.setCriteria(cri);
				
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while(itr.hasNext()){
						JSONObject data = new JSONObject();
					Row row = (Row) itr.next();
					   String field = (String) row.get("FIELDNAME");
					   String displayName = "";
				       // Custom-field rows store their display name literally, while the other
				       // rows store a resource bundle key that is resolved for the current user.
				       if(field.startsWith("udf_")) {
				    	   displayName = (String)row.get("DISPLAYNAME");
				       }else {
				    	   displayName = bnd.getString((String)row.get("DISPLAYNAME"));
				       }
					   data.put("display_name",displayName);
					   data.put("field",(String)row.get("FIELDNAME"));
					   // A null ISSELECTED counts as unselected, and the flag is sent as the
					   // string "true" or "false", not a boolean.
					   if(row.get("ISSELECTED")!=null && (Boolean)row.get("ISSELECTED")){
						   data.put("is_selected","true");
					   }else{
						   data.put("is_selected","false");
					   }
					   responseData.put(data);
					}
					
					// Offer asset custom fields that are not yet part of the template as unselected entries
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[] {"Resource_Fields", "Workstation_Fields"}, QueryConstants.IN);
					query.setCriteria(udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[] {"Multi Line"}, QueryConstants.NOT_IN)));
					query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
					DataObject Dobject = DataAccessUtil.getInstance().get(query);
					if(Dobject.containsTable("ColumnAliases")){
						
						Iterator udfItr = Dobject.getRows("ColumnAliases");
						while(udfItr.hasNext()){
							JSONObject data = new JSONObject();
							Row row = (Row)udfItr.next();
							Long id = row.getLong("COLUMNALIASESID");
							String field_type = row.getString("FIELD_TYPE");
							String field_key = udffield_map.get(field_type)+id;
							
							// The lookup runs against the rows already fetched, not the database,
							// so only aliases missing from this template are appended, after the
							// template fields and marked unselected.
							Row checkRow = dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), field_key, QueryConstants.EQUAL));
							if(checkRow == null) {
								data.put("field",field_key);
								data.put("display_name",row.getString("ALIASNAME"));
								data.put("is_selected","false");
							    responseData.put(data);
							}
					      }
						}
					// The variable name is taken from the first NotificationTemplate row returned
					// by the joined query.
					if(dob.containsTable("NotificationTemplate")){
					 Row row = dob.getFirstRow("NotificationTemplate");
					 outResponseJSON.put("variable", row.getString("VARIABLENAME"));
				       
					 }
					
					// These keys are set only when the template has field rows; otherwise the
					// response stays an empty object.
					outResponseJSON.put("notification_type", notifyType);
					outResponseJSON.put("response_data", responseData);
				}
					
			}
			
			pout.print(outResponseJSON);
			pout.close();
		} catch(Exception e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Only "get_selected_notification_fields" is handled, and any other action returns without
	 * writing a body.
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		
		PrintWriter pout = response.getWriter();
		JSONObject outResponseJSON = new JSONObject();
		try{
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String action = request.getParameter("action");
			if(action.equals("get_selected_notification_fields")){
				String notifyType =request.getParameter("notifType");
				String selectedList = request.getParameter("showList");
				String unSelectedList = request.getParameter("hideList");
				// The asset name column may not be hidden. The test is a substring check on the
				// raw JSON text, so any hidden field whose name contains "resource_name" also
				// blocks the save.
				if(!unSelectedList.contains("resource_name")) {
					AddValues(notifyType, selectedList, unSelectedList);
					outResponseJSON.put("status", "success");
				}else {
					outResponseJSON.put("status", "failed");
					outResponseJSON.put("message", bnd.getString("notification.column.chooser.disble.assetname"));
				}
			}else {
				return;
			}
		}catch(Exception e){
			outResponseJSON.put("status", "failed");
			e.printStackTrace();
		}
		pout.print(outResponseJSON);
		pout.close();
   }
	
	/**
	 * Applies the chosen order: shown fields are marked selected and numbered first, hidden fields
	 * follow, hidden custom-field rows are deleted, and newly shown custom fields are inserted.
	 * The lists are JSON arrays of field keys.
	 */
	private void AddValues( String notifyType,String selectedList,String unSelectedList )throws Exception
	{
		HashMap<String,Integer> addAdditionalFields = new HashMap<>();
		
		Long templateid = null;
		
		try{	 
			// Left joins return the content row even when the template has no field rows.
			// TEMPLATEID is read from the first field row that getRow returns.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
			Criteria cri = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notifyType,QueryConstants.EQUAL);
			
			
			sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},Join.LEFT_JOIN));
			sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
			
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
			
			sql.setCriteria(cri);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			
			templateid = dob.getRow("NotificationTemplateFields").getLong("TEMPLATEID");
			// One counter numbers both lists. Example: shown ["subject","udf_pick_7"], with
			// subject existing and udf_pick_7 new, gives subject 1 and records 2 for udf_pick_7;
			// hidden ["priority"] then gets 3.
			int order = 1;
			JSONArray selectedarray = new JSONArray(selectedList);
			
			
			 for(int count =0 ;count<selectedarray.length();count++)
				{
					String field = selectedarray.getString(count);
					Row row =(Row) dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), field, QueryConstants.EQUAL));		
					if(row!=null){
						row.set("ISSELECTED", true);
						row.set("ORDER_BY", order);
						dob.updateRow(row);
						order++;
					}
					else if(field.startsWith("udf_sline_") || field.startsWith("udf_pick_")|| field.startsWith("udf_long_") ||field.startsWith("udf_date_")) {
						addAdditionalFields.put(field, order);
						order++;
					}
				}
				if(unSelectedList != null && !unSelectedList.equals("")){
					JSONArray unSelectedarray = new JSONArray(unSelectedList);
					 for(int count =0 ;count<unSelectedarray.length();count++)
						{
						String field = unSelectedarray.getString(count);
						Row row =(Row) dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), field, QueryConstants.EQUAL));
						// Hidden custom fields are deleted, not flagged, and doGet then offers
						// them again as unselected alias entries.
						if(field.startsWith("udf_sline_") || field.startsWith("udf_pick_")|| field.startsWith("udf_long_") ||field.startsWith("udf_date_")) {
							 ResourcesUtil.getInstance().delete(row);
						}
						else if(row!=null){
							row.set("ISSELECTED", false);
							row.set("ORDER_BY", order);
							dob.updateRow(row);
							order++;
						}
					}
					 // One update call writes the ISSELECTED and ORDER_BY changes made to rows of
					 // dob in both loops.
					 ResourcesUtil.getInstance().update(dob);
				}
				
			  if(addAdditionalFields.size()>0) {
				  
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[] {"Resource_Fields", "Workstation_Fields"}, QueryConstants.IN));
					query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[] {"Multi Line"}, QueryConstants.NOT_IN));
					query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
					DataObject dobject = DataAccessUtil.getInstance().get(query);
				  
					  // The new rows are gathered in a fresh DataObject and added in a single
					  // call.
					  DataObject newDob = ResourcesUtil.getInstance().constructDataObject();
					  for(String field : addAdditionalFields.keySet()) {
						  // The column alias id is the suffix after the last underscore of the field key
						  Long id =  Long.parseLong(field.substring(field.lastIndexOf("_") + 1));
							Row row = dobject.getRow("ColumnAliases",
									new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, QueryConstants.EQUAL));
							
						  Row newRow = new Row("NotificationTemplateFields");
						  
						 if(templateid != null) {
							 newRow.set("TEMPLATEID", templateid); 
						 }
						  newRow.set("FIELDNAME", field); 
						  newRow.set("DISPLAYNAME", row.getString("ALIASNAME"));
						  newRow.set("TABLENAME", row.getString("TABLENAME"));
						  newRow.set("COLUMNNAME", row.getString("COLUMNNAME"));
						  newRow.set("ISSELECTED", true);
						  newRow.set("ISDATECOLUMN", false);
						  // Uses the order number recorded in the shown-list loop, so the new
						  // field takes the position the user chose.
						  newRow.set("ORDER_BY", addAdditionalFields.get(field));
						  newDob.addRow(newRow);
					  }					  
					  ResourcesUtil.getInstance().add(newDob);
				  }
				 	
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Lists which of part number, product name and product type changed, using localized labels,
	 * and picks a warning key from whether the product appears in purchase orders, purchase
	 * requests or both. The result always carries the product id, plus a message only when there
	 * is something to warn about.
	 */
	private JSONObject getEditProductPopUpContent(Long productId, String oldProductName, Long oldProductTypeId, String newProductName, Long newProductTypeId, String newPart, String oldPart) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONObject outResponseJSON = new JSONObject();
		Object[] params = new Object[1];
		String param = "";
		String message = null;
		String[] productIds = { productId.toString() };
		// The part number counts only when both values are present and differ, because & binds
		// tighter than && and a null oldPart makes the whole test false.
		if (newPart != null && oldPart != null & !newPart.equals(oldPart)) {
			String partNo = bnd.getString("sdp.purchase.newpo.addproduct.partno");
			// param starts empty, so the first label gets a leading space and later ones get ", ".
			// With name and type changed it becomes " <name label>, <type label>".
			if (param.length() > 0) {
				param = param.concat(", " + partNo);
			} else {
				param = param.concat(" " + partNo);
			}
		}
		if (!(newProductName.equals(oldProductName))) {
			String product = bnd.getString("sdp.admin.productvendor.productname");
			if (param.length() > 0) {
				param = param.concat(", " + product);
			} else {
				param = param.concat(" " + product);
			}
		}
		if (newProductTypeId.longValue() != oldProductTypeId.longValue()) {
			String productType = bnd.getString("sdp.admin.leftpanel.assetmgmt.producttype");
			if (param.length() > 0) {
				param = param.concat(", " + productType);
			} else {
				param = param.concat(" " + productType);
			}
		}
		// Use in both POs and PRs takes precedence, then PO only, then PR only. An unused product
		// leaves message null.
		if (POUtil.getInstance().isProductUsedInPO(productIds) && POUtil.getInstance().isProductUsedInPR(productIds)) {
			message = "ae.product.edit.confirm.popr.pnpt.message";
		} else if (POUtil.getInstance().isProductUsedInPO(productIds)) {
			message = "ae.product.edit.confirm.po.pnpt.message";
		} else if (POUtil.getInstance().isProductUsedInPR(productIds)) {
			message = "ae.product.edit.confirm.pr.pnpt.message";
		}
		outResponseJSON.put("product", new JSONObject().put("id", productId));
		// The key is resolved only when the product is used and at least one attribute changed,
		// with the label list passed as its single argument.
		if (message != null && param.length() > 0) {
			params[0] = param;
			message = bnd.getString(message, params);
			outResponseJSON.put("message", message);
		}

		return outResponseJSON;
	}
}
