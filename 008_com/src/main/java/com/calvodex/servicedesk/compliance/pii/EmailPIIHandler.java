/*
 * Replaces a user's email addresses with a per-user replacement value in every table and column
 * listed in the "email_pii_config" JSON array. Columns with a delimiter are loaded row by row,
 * split, and only exact matches are swapped. Columns without one are changed by a single bulk
 * update matching any of the user's ids. Columns under "additional_columns" receive the user's
 * name or the replacement email on the same rows. Returns true when nothing is given or all
 * entries finish, and false if an exception stops processing.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailPIIHandler implements DefaultPIIHandler {

	private static Logger logger = Logger.getLogger(EmailPIIHandler.class.getName());
	/**
	 * Keys read from each configuration entry, shaped like {"tablename",
	 * "columns":[{"columnname","delimiter"}],
	 * "additional_columns":[{"columnname","replacement_type"}]}.
	 */
	private static final String EMAILPIICONFIG = "email_pii_config";
	private static final String TABLENAME = "tablename";
	private static final String COLUMNS = "columns";
	private static final String COLUMNNAME = "columnname";
	private static final String DELIMITER = "delimiter";
	private static final String ADDITIONALCOLUMNS = "additional_columns";
	private static final String REPLACETYPE = "replacement_type";


	@Override
	public boolean handlePIIDeletion(Long userId, JSONObject emailColumnsInfoJSON, ArrayList userEmailIds) {
		logger.log(Level.INFO, "EmailPIIHandler.handlePIIDeletion invoked.");
		// A null or empty id list returns true with no queries run.
		if(userEmailIds != null && !userEmailIds.isEmpty() ) {
			try {
				JSONArray emailColumnsArray = emailColumnsInfoJSON.getJSONArray(EMAILPIICONFIG);
				for(int index = 0; index < emailColumnsArray.length(); index++) {
					JSONObject emailColumnJSON = emailColumnsArray.getJSONObject(index);
					String tableName = emailColumnJSON.getString(TABLENAME);
					JSONArray columns = emailColumnJSON.getJSONArray(COLUMNS);

					// The dependent values are computed once per table entry and reused for each
					// of its columns.
					HashMap<String,String> dependentColumnsMap = getDependentColums(emailColumnJSON, userId);

					for(int i = 0; i < columns.length(); i++) {
						JSONObject columnObj = columns.getJSONObject(i);

						String emailColumn = columnObj.getString(COLUMNNAME);
						String delimiter = columnObj.getString(DELIMITER);

						// An empty delimiter means each cell holds one address, so whole-value
						// matching in a bulk update is enough.
						if(!"".equals(delimiter)) {
							for(int k = 0 ; k < userEmailIds.size(); k++) {
								SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
								sq.addSelectColumn(Column.getColumn(tableName, "*"));
								String userEmailId = (String) userEmailIds.get(k);
								Criteria cri = new Criteria(Column.getColumn(tableName, emailColumn), "*"+userEmailId+"*", QueryConstants.LIKE);
								sq.setCriteria(cri);
								DataObject dob = ResourcesUtil.getInstance().get(sq);
								if(dob.containsTable(tableName)) {
									Iterator iter = dob.getRows(tableName);
									while(iter.hasNext()) {
										Row row = (Row) iter.next();
										String emailColumnValue = (String) row.get(emailColumn);
										// String.split treats the delimiter as a regular
										// expression. The comparison below ignores case.
										String[] emailColumnValues = emailColumnValue.split(delimiter);
										String replacedEmailValue = null;

										for(int count = 0; count < emailColumnValues.length; count++) {
											String emailId  = emailColumnValues[count];
											if(userEmailId.equalsIgnoreCase(emailId)) {
												emailId = PIIUtil.getInstance().getEmailValueReplacement(userId);
											}
											replacedEmailValue = replacedEmailValue == null ? emailId : (replacedEmailValue+delimiter+emailId);
										}
										row.set(emailColumn, replacedEmailValue);
										Iterator<Entry<String, String>> it = dependentColumnsMap.entrySet().iterator();
										while(it.hasNext()) {
											Map.Entry pair = (Entry) it.next();
											// Dependent columns are set on every fetched row,
											// including rows where no exact match was found.
											row.set((String)pair.getKey(), (String)pair.getValue());
										}
									}
									// One update is issued per email id per column, after all of
									// its fetched rows have been modified.
									ResourcesUtil.getInstance().update(dob);
								}
							}
						}
						else {
							UpdateQuery updateQuery = new UpdateQueryImpl(tableName);	
							updateQuery.setUpdateColumn(emailColumn, PIIUtil.getInstance().getEmailValueReplacement(userId));

							Iterator<Entry<String, String>> it = dependentColumnsMap.entrySet().iterator();
							while(it.hasNext()) {
								Map.Entry pair = (Entry) it.next();
								updateQuery.setUpdateColumn((String)pair.getKey(), (String)pair.getValue());
							}

							// IN compares whole column values with the ids, unlike the
							// case-insensitive per-entry comparison in the delimited path.
							Criteria cri = new Criteria(Column.getColumn(tableName, emailColumn), userEmailIds.toArray(), QueryConstants.IN);
							updateQuery.setCriteria(cri);
							ResourcesUtil.getInstance().update(updateQuery);
						}
					}
				}
				// Reached only after every table entry and column has been processed.
				return true;

			}
			catch(Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps each additional column to its new value: "AnonymousName" takes the user's name from
	 * ServiceDeskUtil, and any other type takes the email replacement. An entry without
	 * "additional_columns" yields an empty map.
	 */
	private HashMap<String, String> getDependentColums(JSONObject emailColumnJSON, Long userId) throws Exception {
		HashMap<String, String> columnsMap = new HashMap<String, String>();
		if(emailColumnJSON.has(ADDITIONALCOLUMNS)) {
			JSONArray additionalColumns = emailColumnJSON.getJSONArray(ADDITIONALCOLUMNS);
			for(int j = 0; j < additionalColumns.length(); j++) {
				JSONObject additionalColumn = additionalColumns.getJSONObject(j);
				String addColumnName = additionalColumn.getString(COLUMNNAME);
				String replaceValue = null;
				if("AnonymousName".equals(additionalColumn.getString(REPLACETYPE))) {
					replaceValue = ServiceDeskUtil.getInstance().getUserName(userId);
				}
				else {
					replaceValue = PIIUtil.getInstance().getEmailValueReplacement(userId);
				}
				columnsMap.put(addColumnName, replaceValue);
			}
		}
		return columnsMap;
	}

}
