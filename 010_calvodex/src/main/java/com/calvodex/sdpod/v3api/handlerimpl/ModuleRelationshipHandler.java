/*
 * Defines, lists, scopes, authorizes and records history for relationships (associations) between
 * two modules. On add, the incoming request is turned into definition rows: the entity definition,
 * the relationship row with its table, the id, source and destination field mappings, optional
 * filter and relationship-type fields, a field on each side's module, and a category config row.
 * The cached definitions of the relationship and both side modules are then reset. Listing,
 * lookup-value and scope criteria narrow results to a parent module's hierarchy, to modules that
 * may be associated, and to the association category. Authorization blocks updates to inactive
 * relationships, and blocks deletes of default relationships or of ones whose table still holds
 * instance rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship.ModuleRelationshipField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for the association category; getCategoryName feeds every category lookup made below.
 */
public class ModuleRelationshipHandler extends ModuleHandler {

	private static final Logger LOGGER = Logger.getLogger(ModuleRelationshipHandler.class.getName());

	public ModuleRelationshipHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {

		// A supplied list is changed in place, and source and destination module are appended even
		// if already present, so duplicates are possible; a null list falls back to the
		// superclass.
		if (fieldsRequired != null) {
			List<String> mandatoryFields = Arrays.asList(ModuleRelationshipField.SOURCE_MODULE.getName(), ModuleRelationshipField.DESTINATION_MODULE.getName());
			fieldsRequired.addAll(mandatoryFields);
			return fieldsRequired;
		}
		return super.getModifiedFieldsRequired(fieldsRequired);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

		ModuleRelationship bean = (ModuleRelationship) apiRequest.inputData.getCurrentBeanObject();
		DataObject dObj = super.convertToDO(apiRequest);
		// Generated values are filled before ENTITY_ID and CATEGORY_ID are read, because the API
		// name and every field mapping below depend on them.
		dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);

		Row row = dObj.getRow("EntityDefinition");
		Long entityId = row.getLong("ENTITY_ID");
		Long categoryId = row.getLong("CATEGORY_ID");

		Row modRelRow = dObj.getRow("ModuleRelationship");
		row.set("ENTITY_TYPE", "Association");
		// The API name is derived from the entity id, so entity id 305 gives "association_305";
		// the plural name is copied from the source side's plural name.
		row.set("API_NAME", "association_" + entityId);
		row.set("API_PLURAL_NAME", modRelRow.getString("SOURCE_API_PLURAL_NAME"));
		dObj.updateRow(row);

		String tableName = bean.getTableName();
		// A transient common_tablename takes precedence over the bean's table name, and the chosen
		// name is used by the relationship row, every mapping and the config row.
		if (apiRequest.getTransientValue("common_tablename") != null) {
			tableName = (String) apiRequest.getTransientValue("common_tablename");
		}

		modRelRow.set("TABLENAME", tableName);
		dObj.updateRow(modRelRow);

		// The id field maps to the table's INSTANCE_ID column as a long.
		SDModuleUtil.addFieldAndMapping(dObj, tableName, entityId, categoryId, true, "id", "id", "INSTANCE_ID", "long", null, null, true, true, false, false, false, true, null);

		// Source and destination fields map to SOURCE_INSTANCE_ID and DESTINATION_INSTANCE_ID and
		// refer to the source and destination module ids of the bean.
		SDModuleUtil.addFieldAndMapping(dObj, tableName, entityId, categoryId, false, "source", "source", "SOURCE_INSTANCE_ID", null, null, bean.getSourceModuleID(), true, true, true, false,
		    true, false, null);

		SDModuleUtil.addFieldAndMapping(dObj, tableName, entityId, categoryId, false, "destination", "destination", "DESTINATION_INSTANCE_ID", null, null, bean.getDestinationModuleID(),
		    true, true, true, false, true, false, null);

		// Filter fields are added only when the relationship row carries a filter; they are given
		// no table name or column.
		Row moduleRelRow = dObj.getRow("ModuleRelationship");
		if (moduleRelRow.get("SOURCE_FILTER") != null) {
			SDModuleUtil.addFieldAndMapping(dObj, null, entityId, null, false, "source_filter", "source_filter", null, null, null, null, false, false, false, false, true, true, null);
		}
		if (moduleRelRow.get("DESTINATION_FILTER") != null) {
			SDModuleUtil.addFieldAndMapping(dObj, null, entityId, null, false, "destination_filter", "destination_filter", null, null, null, null, false, false, false, false, true, true, null);
		}

		// The relationship_type and is_inverse fields are added only for a custom association
		// whose table has a foreign key to AssociationType with at least one column; the mapped
		// column is the first referenced column of that key.
		ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("AssociationType", tableName);
		if (fkDef != null && !fkDef.getFkColumns().isEmpty() && AssociationUtil.getInstance().isCustomAssociation(bean)) {
			String colName = (String) fkDef.getFkRefColumns().get(0);
			SDModuleUtil.addFieldAndMapping(dObj, tableName, entityId, categoryId, false, "relationship_type", "relationship_type", colName, null, null,
			    SDModuleUtil.getEntityID("association_type"), true, true, false, false, true, true, null);
			SDModuleUtil.addFieldAndMapping(dObj, null, entityId, categoryId, false, "is_inverse", "is_inverse", null, FieldType.BOOLEAN.getTypeAsStr(), null, null, true, false, false, true,
			    true, true, null);
		}

		// The relationship's field on each side's module: its records' links, by the names that side goes by
		AssociationUtil.getInstance().createNonUDFFeild(tableName, bean.getSourceApiName(), bean.getSourceApiPluralName(), bean.getSourceDisplayName(), "source",
		    bean.getSourceModuleID(), entityId, SDModuleUtil.getModuleDetails(bean.getSourceModuleID()).getCategoryId(), dObj);
		// Each side's field takes the category of that side's module, not the relationship's
		// category.
		AssociationUtil.getInstance().createNonUDFFeild(tableName, bean.getDestinationApiName(), bean.getDestinationApiPluralName(), bean.getDestinationDisplayName(),
		    "destination", bean.getDestinationModuleID(), entityId, SDModuleUtil.getModuleDetails(bean.getDestinationModuleID()).getCategoryId(), dObj);

		// Field bookkeeping for the relationship starts at zero fields in the chosen table, with a
		// limit of 90.
		Row configRow = new Row("EntityCategoryConfig");
		configRow.set("CATEGORY_ID", bean.getCategoryId());
		configRow.set("ENTITY_ID", row.get("ENTITY_ID"));
		configRow.set("CURRENT_TABLE", tableName);
		configRow.set("TOTAL_FIELDS", 0);
		configRow.set("MAX_FIELDS", 90);
		dObj.addRow(configRow);
		return dObj;
	}

	/**
	 * A relationship added is loaded as the CI relationship is (MDHUtil): its own module, and each side's module with
	 * the relationship's field on it.
	 */
	@Override
	public void add(APIRequest apiRequest) {
		super.add(apiRequest);
		// Module definitions are reset only after the base add and only when the response data is
		// a ModuleRelationship; a failed reset is rethrown as an unchecked IllegalStateException.
		if (apiRequest.er.getData() instanceof ModuleRelationship) {
			ModuleRelationship bean = (ModuleRelationship) apiRequest.er.getData();
			try {
				SDModuleUtil.resetSDModule(bean.getName());
				SDModuleUtil.resetSDModule(SDModuleUtil.getEntityName(bean.getSourceModuleID()));
				SDModuleUtil.resetSDModule(SDModuleUtil.getEntityName(bean.getDestinationModuleID()));
			} catch (SDPAPIException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {

		Criteria baseCri = super.getFilterCriteria(sq, input, navigationInfo);

		// Under a parent module, only relationships touching that module or any of its parent
		// modules are listed; for parent 10 with parent module 4, relationships with 4 or 10 as
		// source or destination are kept.
		if (navigationInfo != null && navigationInfo.getParentId() != null) {
			List<Long> parentModuleIds = SDModuleUtil.getParentModules(navigationInfo.getParentId());
			parentModuleIds.add(navigationInfo.getParentId());
			Criteria filterCriteria = new Criteria(new Column("ModuleRelationship", "SOURCE_MODULEID"), parentModuleIds.toArray(), 8);
			filterCriteria = filterCriteria.or(new Criteria(new Column("ModuleRelationship", "DESTINATION_MODULEID"), parentModuleIds.toArray(), 8));
			baseCri = SDPAPIUtil.mergeCriteria(baseCri, filterCriteria);
		}
		return baseCri;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {

		boolean isAuth = super.isAuthorized(info, definedRoles, bean, apiRequest);
		if (!isAuth) {
			return false;
		}
		// Even after the base check passes, a call that is neither from the web client, internal,
		// nor a convenience operation is refused.
		if (!apiRequest.isFromWebClient() && !apiRequest.isInternalCall() && apiRequest.convenienceOperationName == null) {
			return false;
		}

		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {

			// The stored bean, not the incoming one, decides whether an update is allowed.
			ModuleRelationship moduleRelationship = (ModuleRelationship) info.oldBean;
			if (moduleRelationship.isNotActive()) {
				throw new SDPAPIException("association.msg.inactive", 4002);
			}
		}

		if (apiRequest.operation.equals(EntityOperation.DELETE)) {
			ModuleRelationship moduleRelationshipBean = (ModuleRelationship) bean;
			if (moduleRelationshipBean.isDefault()) {
				throw new SDPAPIException("association.msg.delete.default", 4002);
			}
			// Deleting an inactive relationship, or a request that skips authorization, returns
			// before the instance-row check.
			Boolean isDeleteForInactiveAssociation = moduleRelationshipBean.isNotActive();
			if (isDeleteForInactiveAssociation) {
				return true;
			}
			if (apiRequest.requestPolicy.skipAuthorization) {
				return true;
			}
			// An association that still has instances cannot be deleted
			String tableName = moduleRelationshipBean.getTableName();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "INSTANCE_ID"));
			ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK("ModuleRelationship", tableName);

			// Without a foreign key from the table to ModuleRelationship no criteria is set, so
			// any row in the table blocks the delete.
			if (foreignKeyDefinition != null) {
				selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, (String) foreignKeyDefinition.getFkColumns().get(0)), moduleRelationshipBean.getId(), 0));
			}

			// One row sorted by INSTANCE_ID is enough to prove instances exist.
			Range range = new Range(0, 1);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.setRangeWithSort(selectQuery, range, new SortColumn(Column.getColumn(tableName, "INSTANCE_ID"), true));
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if (!dataObject.isEmpty()) {
				// The CI type relationship entity gets its own CMDB message; every other entity
				// gets the generic association one.
				if ("ci_type_relationship".equals(entity.getName())) {
					throw new SDPAPIException("sdp.cmdb.citype.relationship.delete.exist", 4002);
				}
				throw new SDPAPIException("association.msg.delete.exist", 4002);
			}
		}

		return true;

	}

	/**
	 * The empty body means the superclass version does not run for this handler.
	 */
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {

	}

	/**
	 * Builds the allowed-value criteria for a lookup field, chosen by the referring field's name,
	 * and merges it into the base criteria.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,
	    ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		Criteria cri = null;
		// The fields lookup offers only UDF column aliases of the association category, narrowed
		// further by getSharableCriteria.
		if ("fields".equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0);
			cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(getCategoryName()), 0));
			cri = SDPAPIUtil.mergeCriteria(cri, getSharableCriteria(apiRequest, id));
		}
		// Source and destination module lookups offer only modules with CAN_ASSOCIATE, refined by
		// the custom-module criteria; modules in the categories from
		// getCategoryListToExcludeAssociation are excluded.
		if (ModuleRelationshipField.SOURCE_MODULE.getName().equals(referringField.getName()) || ModuleRelationshipField.DESTINATION_MODULE.getName().equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("EntityDefinition", "CAN_ASSOCIATE"), true, 0);
			cri = AssociationUtil.getInstance().getCustomModuleCriteria(cri, referringField.getName(), referEnt, apiRequest.operation, entity);
			ArrayList<Long> categoryListToExcludeAssociation = getCategoryListToExcludeAssociation();
			cri = cri.and(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryListToExcludeAssociation.toArray(), 9));
			// The destination lookup also drops modules already associated with the source
			// module's hierarchy.
			if (ModuleRelationshipField.DESTINATION_MODULE.getName().equals(referringField.getName())) {
				cri = getDestinationModuleCriteria(cri, apiRequest);
			}
		}
		// The category lookup offers only the association category itself.
		if (ModuleRelationshipField.CATEGORY.getName().equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(getCategoryName()), 0);
		}
		return SDPAPIUtil.mergeCriteria(baseCrit, cri);
	}

	private Criteria getDestinationModuleCriteria(Criteria cri, APIRequest apiRequest) throws Exception {

		InputData inputData = apiRequest.inputData;
		ListInfo listInfo = inputData.getListInfo();
		JSONObject filterby = null;
		Long filterModuleId = null;
		Long relationshipTypeId = null;

		// For a GET, the source module and association type come from the list's filter_by JSON,
		// and only when it has both keys; for other operations they come from the bean being
		// saved.
		if (apiRequest.operation.equals(EntityOperation.GET)) {

			String filterByStr = listInfo.getFilterBy();
			if (filterByStr != null) {
				filterby = new JSONObject(listInfo.getFilterBy());
				if (filterby.has(ModuleRelationshipField.ASSOCIATION_TYPE.getName()) && filterby.has(ModuleRelationshipField.SOURCE_MODULE.getName())) {
					filterModuleId = filterby.getLong(ModuleRelationshipField.SOURCE_MODULE.getName());
					relationshipTypeId = filterby.getLong(ModuleRelationshipField.ASSOCIATION_TYPE.getName());
				}
			}

		}

		else {
			ModuleRelationship currentBeanObject = (ModuleRelationship) inputData.getCurrentBeanObject();
			filterModuleId = currentBeanObject.getSourceModuleID();
			relationshipTypeId = currentBeanObject.getAssociationTypeID();
		}

		if (filterModuleId != null) {

			// Modules already associated with the source module's hierarchy are excluded
			List<Long> hierarchyModuleIds = AssociationUtil.getInstance().getParentAndChildModules(filterModuleId);
			ArrayList<Long> associatedModules = new ArrayList<Long>();
			// Matches cached relationships touching any hierarchy module whose type equals the
			// chosen type or is unset.
			Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), hierarchyModuleIds.toArray(), 8);
			criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), hierarchyModuleIds.toArray(), 8));
			criteria = criteria.and(
			    new Criteria(Column.getColumn("ModuleRelationship", "ASSOCIATION_TYPEID"), relationshipTypeId, 0).or(new Criteria(Column.getColumn("ModuleRelationship", "ASSOCIATION_TYPEID"), null, 0)));

			SDModuleUtil.getModuleDetails(filterModuleId).getCategoryId();

			DataObject dataObject = getFromCache();
			Iterator iterator = dataObject.getRows("ModuleRelationship", criteria);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long destModId = row.getLong("DESTINATION_MODULEID");
				// Takes the end outside the hierarchy: with hierarchy [12, 13], a row with source
				// 20 and destination 12 records 20.
				if (hierarchyModuleIds.contains(destModId)) {
					destModId = row.getLong("SOURCE_MODULEID");
				}
				associatedModules.add(destModId);
				// When the other end has a parent, its whole parent and child chain is excluded as
				// well.
				if (SDModuleUtil.getParentModule(destModId) != null) {
					associatedModules.addAll(SDModuleUtil.getParentModules(destModId));
					associatedModules.addAll(SDModuleUtil.getChildModules(destModId));
				}
			}
			// The release module is always excluded when it exists.
			Long releaseEntityId = SDModuleUtil.getEntityID("release");
			if (releaseEntityId != null) {
				associatedModules.add(releaseEntityId);
			}
			// The collected ids are excluded from EntityDefinition.ENTITY_ID.
			cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), associatedModules.toArray(), 9), true);

		}
		return cri;
	}

	private Criteria getSharableCriteria(APIRequest apiRequest, Long moduleRelId) throws Exception {

		// When no stored relationship exists for the id during an add or update, the incoming bean
		// and its id are used.
		ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelId);
		if (bean == null && (apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.ADD))) {
			bean = (ModuleRelationship) apiRequest.inputData.getCurrentBeanObject();
			moduleRelId = bean.getId();
		}
		// Only for sharable fields is a subquery built, excluding aliases whose FIELD_ID is
		// already mapped to this relationship's entity; otherwise null is returned.
		Boolean isSharable = AssociationUtil.getInstance().isFieldSharable(bean);
		if (isSharable) {
			// Skip fields already mapped to this relationship
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleRelId, 0));
			Column der = new DerivedColumn("FIELD_ID", selectQuery);
			return new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), der, 9);
		}
		return null;
	}

	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {

		// Returns null whatever the input.
		return null;
	}

	@Override
	protected String getCategoryName() {

		return "association";
	}

	@Override
	public void applyEntityScope(SelectQuery query) {

		// Scoping applies only to queries that include EntityDefinition: it first adds an
		// association-category condition ahead of the existing criteria.
		if (query.getTableList().contains(Table.getTable("EntityDefinition"))) {
			String categoryName = getCategoryName();
			if (categoryName != null) {
				Long catId = CustomModuleUtil.getCategoryId(categoryName);
				Criteria crit = query.getCriteria();
				Criteria scopeCrit = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, 0);
				query.setCriteria(scopeCrit.and(crit));
			}

			try {
				// Users with HelpdeskConfig but not SDAdmin also get a condition on the request
				// module as source and destination, merged by SDPAPIUtil.mergeCriteria; a failure
				// here is printed and skipped, leaving only the category scope.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					Long requestEntityId = SDModuleUtil.getEntityID("request");
					Criteria requestCriteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), requestEntityId, 0);
					requestCriteria = SDPAPIUtil
					    .mergeCriteria(requestCriteria, new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), requestEntityId, 0));
					Criteria crit = query.getCriteria();
					query.setCriteria(requestCriteria.and(crit));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public RuleValidator getRuleValidatorInstance(Entity processingEntity, Field field, EntityBeanObject currentBean) throws SDPAPIException {

		ModuleRelationship moduleRelationshipBean = (ModuleRelationship) currentBean;
		// When both modules are set, source criteria are validated against the source module's
		// entity and any other field against the destination module's; otherwise the given entity
		// is kept.
		if (field != null) {
			if (moduleRelationshipBean != null) {
				if (moduleRelationshipBean.getSourceModule() != null && moduleRelationshipBean.getDestinationModule() != null) {
					if (ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(field.getName())) {
						processingEntity = Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
					}
					else {
						processingEntity = Entity.getByName(moduleRelationshipBean.getDestinationModule().getString("name"));
					}
				}
			}
		}
		return super.getRuleValidatorInstance(processingEntity, field, currentBean);
	}

	@Override
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {

		// For this handler's own entity, the primary value is API_PLURAL_NAME from the first
		// EntityDefinition row.
		if (entity.equals(entityObj)) {
			Row modRelRow = dataObject.getFirstRow("EntityDefinition");
			return modRelRow.getString("API_PLURAL_NAME");
		}

		return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
	}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		JSONObject toReturn = super.transformHistoryJson(historyJson, historyRowData);
		String entityName = (String) historyRowData.get("ENTITY");
		Long modRelId = historyRowData.getLong("ENTITYID");
		// The entity name in history shows the stored relationship's source API name, or the
		// recorded api_plural_name once the relationship no longer exists.
		ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(modRelId);
		if (historyJson.has(entityName) && historyJson.get(entityName) instanceof JSONObject) {
			if (moduleRelationshipBean == null) {
				historyJson.getJSONObject(entity.getName()).put("name", historyJson.getJSONObject(entity.getName()).getString("api_plural_name"));
			}

			else {
				historyJson.getJSONObject(entity.getName()).put("name", moduleRelationshipBean.getSourceApiName());
			}

		}

		if (historyJson.has("diff")) {
			// Filter diffs hold JSON array strings; each becomes a list of the entries' names, so
			// "[{\"name\":\"Open\"},{\"id\":5}]" becomes ["Open"], and an empty result becomes
			// null.
			historyJson.getJSONArray("diff").forEach(diff -> {
				JSONObject diffJson = (JSONObject) diff;
				if (diffJson.has("field") && (ModuleRelationshipField.SOURCE_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name"))
				    || ModuleRelationshipField.DESTINATION_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name")))) {
					JSONArray previousValues = new JSONArray(diffJson.get("previous_value") == JSONObject.NULL ? "[]" : diffJson.getString("previous_value"));
					JSONArray currentValues = new JSONArray(diffJson.get("current_value") == JSONObject.NULL ? "[]" : diffJson.getString("current_value"));
					ArrayList<String> previousValue = new ArrayList<>();
					ArrayList<String> currentValue = new ArrayList<>();
					previousValues.forEach(previousValueObj -> {
						JSONObject previousValueJson = (JSONObject) previousValueObj;
						if (previousValueJson.has("name")) {
							previousValue.add(previousValueJson.getString("name"));
						}
					});
					currentValues.forEach(currentValueObj -> {
						JSONObject currentValueJson = (JSONObject) currentValueObj;
						if (currentValueJson.has("name")) {
							currentValue.add(currentValueJson.getString("name"));
						}
					});

					((JSONObject) diff).put("previous_value", previousValue.size() > 0 ? previousValue : JSONObject.NULL);
					((JSONObject) diff).put("current_value", currentValue.size() > 0 ? currentValue : JSONObject.NULL);
				}
				else if (diffJson.has("field")
				    && (ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name")) || ModuleRelationshipField.DESTINATION_CRITERIA.getName()
				        .equals(diffJson.getJSONObject("field").getString("name")))) {

					((JSONObject) diff).put("previous_value", JSONObject.NULL);
					((JSONObject) diff).put("current_value", JSONObject.NULL);

				}
			});
		}

		return toReturn;
	}

	@Override
	public Field getPrimaryField(Entity entity) {

		// Matches getPrimaryFieldValue, which returns the API plural name for this entity.
		return EntityFields.getFieldByName(entity, "api_plural_name");
	}

	/**
	 * Left empty, so no scoping rules are added to the query.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

	}

	@Override
	public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
		// Returns null whatever field is passed.
		return null;
	}

	protected ArrayList<Long> getCategoryListToExcludeAssociation() throws Exception {
		// The cmdb category id is added even when the lookup returns null, while the request
		// category id is added only when found.
		Long cmdbCategoryId = CustomModuleUtil.getCategoryId("cmdb");
		Long requestCategoryId = CustomModuleUtil.getCategoryId("request");
		ArrayList<Long> categoryList = new ArrayList<Long>();
		categoryList.add(cmdbCategoryId);
		if (requestCategoryId != null) {
			categoryList.add(requestCategoryId);
		}
		return categoryList;
	}
}
