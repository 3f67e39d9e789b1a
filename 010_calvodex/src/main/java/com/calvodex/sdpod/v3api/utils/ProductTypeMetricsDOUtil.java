/*
 * Counts the products and resources that depend on a product type and on its child types. It
 * builds one grouped select query over component types, component definitions and resources, runs
 * it through the custom view manager, and folds the returned rows into a nested JSON summary. The
 * single-argument getDependenciesCountObject(Long) is the usual entry point: it builds the model,
 * finds the column positions by alias, then aggregates the rows. Instances come from a lazily
 * created shared singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductTypeMetricsDOUtil extends CommonDO {
	/**
	 * Holds the alias given to the second join onto ComponentDefinition, so that the query can
	 * refer to the same table twice.
	 */
	public static final class RESOURCECOMPONENTDEFINITION {
		public static final String TABLE = "ResourceComponentDefinition";
	}

	private static final Logger LOGGER = Logger.getLogger(ProductTypeMetricsDOUtil.class.getName());
	/**
	 * This field is set on the first getInstance call; if the constructor throws, the exception is
	 * dropped, the field stays null and null is returned.
	 */
	private static ProductTypeMetricsDOUtil util = null;

	public static ProductTypeMetricsDOUtil getInstance() {
		if (util == null) {
			try {
				util = new ProductTypeMetricsDOUtil();
			} catch (Exception e) {
			}
		}
		return util;
	}

	/**
	 * The query is executed by the custom view manager, and the model it returns is cast to
	 * CVTableModel, which the aggregation methods below read by row and column index.
	 */
	public CVTableModel getModel(SelectQuery selectQuery) throws Exception {
		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(selectQuery));
		return (CVTableModel) viewData.getModel();
	}

	/**
	 * A null criteria gives a null query instead of an unrestricted one. ComponentDefinition joins
	 * twice: directly from ComponentType, giving all products of the type, and through Resources
	 * under the alias, giving the product each resource belongs to.
	 */
	public SelectQuery getDependenciesCountQuery(Criteria criteria) {
		if (criteria != null) {
			Join productJoin = new Join("ComponentType", "ComponentDefinition",
					new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" },
					1);
			Join resourceJoin = new Join("ComponentType", "Resources",
					new String[] { "COMPONENTTYPEID" }, new String[] { "ENTITY_ID" },
					1);
			Join resourceProductJoin = new Join("Resources", "ComponentDefinition",
					new String[] { "COMPONENTID" },
					new String[] { "COMPONENTID" }, "Resources",
					RESOURCECOMPONENTDEFINITION.TABLE, 1);
			List columns = new ArrayList(5);
			columns.add(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
			columns.add(
					Column.getColumn(RESOURCECOMPONENTDEFINITION.TABLE, "COMPONENTID"));
			// The group-by clause is built while the list holds only the type id and the aliased
			// component id; the two count columns are added to the list after this line.
			GroupByClause gbc = new GroupByClause(columns);
			columns.add(Column
					.getColumn("ComponentDefinition", "COMPONENTID", "product_count").distinct().count());
			columns.add(Column.getColumn(RESOURCECOMPONENTDEFINITION.TABLE, "COMPONENTID"));
			columns.add(Column.getColumn("Resources", "RESOURCEID", "resource_count").distinct().count());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentType"));
			selectQuery.addSelectColumns(columns);
			selectQuery.addJoin(productJoin);
			selectQuery.addJoin(resourceJoin);
			selectQuery.addJoin(resourceProductJoin);
			selectQuery.setCriteria(criteria);
			selectQuery.setGroupByClause(gbc);
			SortColumn sc = new SortColumn(
					Column.getColumn("ComponentType", "COMPONENTTYPEID"), true);
			// Rows are sorted by type id and capped at 15000, so any groups beyond that are left
			// out of the totals.
			Range range = new Range(0, 15000);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.setRangeWithSort(selectQuery, range, sc);
			return selectQuery;
		}
		return null;
	}

	/**
	 * The insertion-ordered set keeps the requested type first, followed by its children, and
	 * drops any child id that repeats the parent; a null id returns null without running a query.
	 */
	public CVTableModel getDependenciesCountModel(Long productTypeId) throws Exception {
		if (productTypeId != null) {
			Collection<Long> productTypeIds = new LinkedHashSet<>();
			productTypeIds.add(productTypeId);
			Collection<Long> childProductTypeIds = SDModuleUtil.getChildModules(productTypeId);
			productTypeIds.addAll(childProductTypeIds);
			Criteria criteria = ComponentTypeDO.getInstance().getCriteria(productTypeIds);
			SelectQuery selectQuery = getDependenciesCountQuery(criteria);
			return getModel(selectQuery);
		}
		return null;
	}

	/**
	 * A type's product_count is taken only from the first row seen for that type, while
	 * resource_count is summed over every row. For example, rows (type 10, 3 products, product 7,
	 * 2 resources) and (type 10, 3, product 8, 4) give type 10 product_count 3, resource_count 6
	 * and products {7:2, 8:4}, with top-level totals of 3 and 6.
	 */
	public JSONObject getDependenciesCountObject(int productTypeIdIndex, int productCountIndex, int productIdIndex,
			int resourceCountIndex, CVTableModel model) throws Exception {
		JSONObject countObject = new JSONObject();
		JSONObject productTypesObject = null;
		if (productTypeIdIndex != -1 && productCountIndex != -1 && productIdIndex != -1 && resourceCountIndex != -1
				&& model != null) {
			long size = model.getRowCount();
			if (size > 0) {
				CVTableModelImpl modelImp = (CVTableModelImpl) model;
				productTypesObject = new JSONObject();
				countObject.put("product_types", productTypesObject);
				for (int i = 0; i < size; i++) {
					CVTableModelRow row = modelImp.getCVTableModelRow(i);
					if (row != null) {
						List valueList = row.getRowContents();
						Long productTypeId = (Long) valueList.get(productTypeIdIndex);
						Integer product_count = (Integer) valueList.get(productCountIndex);
						Long productId = (Long) valueList.get(productIdIndex);
						Integer resource_count = (Integer) valueList.get(resourceCountIndex);
						if (productTypeId != null) {
							String productTypeIdStr = String.valueOf(productTypeId);
							String productIdStr = String.valueOf(productId);
							JSONObject productTypeObject = productTypesObject.optJSONObject(productTypeIdStr);
							if (productTypeObject == null) {
								productTypeObject = new JSONObject();
								productTypeObject.put("product_count", product_count);
								productTypeObject.put("resource_count", resource_count);
								JSONObject productsObject = new JSONObject();
								productTypeObject.put("products", productsObject);
								// A null product id is never written as a key in products, though
								// its resource count still goes into the totals.
								if (productId != null) {
									productsObject.put(productIdStr, resource_count);
								}
								productTypesObject.put(productTypeIdStr, productTypeObject);
								Long current_product_count = countObject.optLong("product_count");
								countObject.put("product_count",
										current_product_count + product_count);
							} else {
								Long current_product_type_resource_count = productTypeObject
										.optLong("resource_count");
								productTypeObject.put("resource_count",
										current_product_type_resource_count + resource_count);
								if (productId != null) {
									JSONObject productsObject = productTypeObject.optJSONObject("products");
									Long current_product_resource_count = productsObject.optLong(productIdStr);
									productsObject.put(productIdStr, current_product_resource_count + resource_count);
								}
							}
							Long current_resource_count = countObject.optLong("resource_count");
							countObject.put("resource_count", current_resource_count + resource_count);
						}
					}
				}
			}
		}
		// When no row produced a type entry, including when an index is -1 or the model is null,
		// both totals are forced to 0, so callers always receive these two keys.
		if (productTypesObject == null || productTypesObject.length() == 0) {
			countObject.put("product_count", 0);
			countObject.put("resource_count", 0);
		}
		return countObject;
	}

	/**
	 * Column positions are found by the alias on each base column; if an alias is missing its
	 * index stays -1 and the result falls back to zero totals, and if two columns share an alias
	 * the later index wins.
	 */
	public JSONObject getDependenciesCountObject(CVTableModel model) throws Exception {
		int productTypeIdIndex = -1;
		int productCountIndex = -1;
		int productIdIndex = -1;
		int resourceCountIndex = -1;
		if (model != null) {
			Column[] columns = model.getColumns();
			if (columns != null) {
				int length = columns.length;
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						Column column = columns[i];
						Column baseColumn = getBaseColumn(column);
						if (baseColumn != null) {
							String columnAlias = baseColumn.getColumnAlias();
							if (columnAlias != null) {
								switch (columnAlias) {
									case "COMPONENTTYPEID":
										productTypeIdIndex = i;
										break;
									case "product_count":
										productCountIndex = i;
										break;
									case "COMPONENTID":
										productIdIndex = i;
										break;
									case "resource_count":
										resourceCountIndex = i;
										break;
								}
							}
						}
					}
				}
			}
		}
		return getDependenciesCountObject(productTypeIdIndex, productCountIndex, productIdIndex, resourceCountIndex,
				model);
	}

	/**
	 * Builds the model for the type and its children, then summarises it; a null id gives a null
	 * model and so a result with zero totals.
	 */
	public JSONObject getDependenciesCountObject(Long productTypeId) throws Exception {
		CVTableModel model = getDependenciesCountModel(productTypeId);
		return getDependenciesCountObject(model);
	}
}
