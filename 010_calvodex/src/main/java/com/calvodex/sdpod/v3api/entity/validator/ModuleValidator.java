/*
 * Checks and prepares module definitions before they are saved. doFieldValidation adds a category
 * prefix to name and api_plural_name on non-default modules and runs batch uniqueness checks on
 * the name pairs. On ESM directory updates it fills a default permission, and when the category
 * forbids field sharing it rejects fields already mapped elsewhere. preProcess sets the Published
 * status on the "module" entity. For non-shareable categories it compares the first layout with
 * the previous one and queues EntityFieldMapping flag updates as pre-DB operations of the current
 * request, then normalizes the features array and enables each listed feature.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleValidator extends AdminEntityValidator {
	public static final String NAME = "name";
	public static final String API_PLURAL_NAME = "api_plural_name";
	public static final String DISPLAY_NAME = "display_name";
	public static final String DISPLAY_PLURAL_NAME = "display_plural_name";

	private static final String ASSOCIATED_FIELDS = "ASSOCIATED_FIELDS";
	private static final String UNASSOCIATED_FIELDS = "UNASSOCIATED_FIELDS";
	private static final String NULLABLE_FIELDS = "NULLABLE_FIELDS";
	private static final String NOT_NULLABLE_FIELDS = "NOT_NULLABLE_FIELDS";
	private static final String UNIQUE_FIELDS = "UNIQUE_FIELDS";
	private static final String NOT_UNIQUE_FIELDS = "NOT_UNIQUE_FIELDS";

	public ModuleValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Returning null means doFieldValidation applies no prefix; a subclass can override this to
	 * supply one for its category.
	 */
	public String getPrefixForCategory() {
		return null;
	}

	/**
	 * The result is passed as applyEntityScoping to the display-name batch check, so false here
	 * leaves display names unscoped.
	 */
	protected boolean isDisplayNameUniqueInCategory(EntityBeanObject currentBean) {
		return false;
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean)
			throws Exception {
		// The bean must carry a category with a name, because this value later selects the
		// field_shareable config.
		String category = currentBean.getEntityBeanObject("category").getString(NAME);
		// Default modules keep their names as given. With prefix "cm", the name "asset" becomes
		// "cm_asset", while "cmdb" is left as is because it already starts with "cm" (no
		// underscore is required).
		if (!currentBean.optBoolean("is_default")) {
			String prefix = getPrefixForCategory();
			if (prefix != null && !currentBean.isNull("name") && !currentBean.getString(NAME).startsWith(prefix)) {
				currentBean.put(NAME, prefix + "_" + currentBean.getString(NAME));
			}
			if (prefix != null && !currentBean.isNull("api_plural_name")
					&& !currentBean.getString("api_plural_name").startsWith(prefix)) {
				currentBean.put("api_plural_name", prefix + "_" + currentBean.getString("api_plural_name"));
			}
		}
		// Prefixing has to happen before this check so that uniqueness is tested against the form
		// that will be stored; name and api_plural_name are checked together without entity
		// scoping.
		doBatchUniqueCheck(entity, Arrays.asList(entity.getFieldByName(NAME), entity.getFieldByName(API_PLURAL_NAME)),
				currentBean, diff, false);
		doBatchUniqueCheck(entity,
				Arrays.asList(entity.getFieldByName(DISPLAY_NAME), entity.getFieldByName(DISPLAY_PLURAL_NAME)),
				currentBean, diff, isDisplayNameUniqueInCategory(currentBean));

		// In ESM directories, default the module permission to the SDOrgAdmin role
		// when layouts are given without a permission
		if (MDHThreadLocal.isESMDirectory() && apiRequest.operation.equals(EntityOperation.UPDATE)
				&& !(currentBean.isNull("layouts") || currentBean.getJSONArray("layouts").isEmpty())
				&& currentBean.isNull("permission")) {
			// This fails if no role has the unique name SDOrgAdmin. The rule built below matches
			// associated_roles equal to that role id, and it is wrapped in a custom_permission
			// under "all" with allowed_users set to All.
			Long roleID = APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("role"),
					new JSONObject().put("name", "SDOrgAdmin"));
			JSONObject job = new JSONObject().put("field", "associated_roles");
			JSONArray jsonArray = new JSONArray().put(roleID.toString());
			job.put("values", jsonArray);
			job.put("condition", "is");
			job.put("logical_operator", "and");

			EntityBeanObject ejob = EntityBeanObject.getNewBeanObject(Entity.getByName("custom_permission"), job);
			jsonArray = new JSONArray();
			JSONObject perObj = new JSONObject();
			jsonArray.put(ejob);
			perObj.put("all", jsonArray).put("allowed_users", "All");
			EntityBeanObject eob = EntityBeanObject.getNewBeanObject(Entity.getByName("custom_permission"), perObj);
			currentBean.put("permission", eob);
		}

		// A null config skips the sharing check entirely; only an explicit false triggers it.
		Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(category, "field_shareable");
		JSONArray fieldArray = currentBean.isNull("fields") ? null : currentBean.getJSONArray("fields");
		if (isFieldSharable != null && !isFieldSharable && fieldArray != null && !fieldArray.isEmpty()) {
			List<Long> fieldIds = new ArrayList<Long>();
			for (int i = 0; i < fieldArray.length(); i++) {
				JSONObject jobj = fieldArray.getJSONObject(i);
				// Each field entry must carry a numeric id, or getLong throws.
				fieldIds.add(jobj.getLong("id"));
			}
			List<Long> existingFieldIds = new ArrayList<Long>();
			Criteria fieldIdCrit = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(),
					QueryConstants.IN);
			// On update, mappings to this module and its parent modules are excluded, so the
			// module's own or inherited fields do not count as taken; on add, any existing mapping
			// counts.
			if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
				Long entityId = currentBean.getId();
				List<Long> parentIds = SDModuleUtil.getParentModules(entityId);
				parentIds.add(entityId);
				fieldIdCrit = fieldIdCrit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),
						parentIds.toArray(), QueryConstants.NOT_IN));
			}
			Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityFieldMapping", fieldIdCrit)
					.getRows("EntityFieldMapping");
			rows.forEachRemaining(row -> existingFieldIds.add(row.getLong("FIELD_ID")));
			if (!existingFieldIds.isEmpty()) {
				// Fields whose ColumnAliases row has IS_UDF false are dropped from the conflict
				// list. Example: ids 5 and 7 are mapped elsewhere and 5 has IS_UDF false, so the
				// error reports "field ids: [7]" with code 4001.
				fieldIdCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),
						existingFieldIds.toArray(), QueryConstants.IN);
				fieldIdCrit = fieldIdCrit
						.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL));
				List<Long> duplicateFieldIds = new ArrayList<Long>();
				rows = DataAccessUtil.getInstance().get("ColumnAliases", fieldIdCrit).getRows("ColumnAliases");
				rows.forEachRemaining(row -> duplicateFieldIds.add(row.getLong("COLUMNALIASESID")));
				existingFieldIds.removeAll(duplicateFieldIds);
				if (!existingFieldIds.isEmpty()) {
					throw new SDPAPIException("field ids: " + existingFieldIds.toString(), 4001,
							"fields");
				}
			}
		}

		// The parent validation runs last and sees the bean after the prefixes and default
		// permission have been applied.
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}

	/**
	 * @param entity               - module entity
	 * @param fieldsToCheck        - fields in the combination to be checked for
	 *                             uniqueness
	 * @param inputJSON            - input JSON object
	 * @param diff                 - difference between actual data and input data
	 *                             in case of update operation
	 * @param applyEntityScoping   - whether the check is scoped by entity
	 * @throws Exception
	 */
	private void doBatchUniqueCheck(Entity entity, List<Field> fieldsToCheck, EntityBeanObject inputJSON,
			Map<String, FieldDiff> diff, boolean applyEntityScoping) throws DataAccessException, Exception {
		CustomModuleUtil.doBatchUniqueCheck(entity, fieldsToCheck, inputJSON, diff, applyEntityScoping, false);
	}

	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff,
			EntityBeanObject currentBean) throws Exception {
		// Returns true straight away for the four name fields, which doFieldValidation already
		// checks in batches; every other field goes to the parent check.
		if (Arrays.asList(NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME).contains(field.getName())) {
			return true;
		}
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// Only the entity named "module" gets this. Its status is set to the entity_status record
		// whose internal_name equals Published, found through the cached handler.
		if (entity.getName().equals("module")) {
			CachedEntityHandler hdlr = (CachedEntityHandler) Entity.getByName("entity_status").getHandlerInstance();
			JSONObject search = RuleParser.getCriteriaObject("internal_name", "Published", QueryConstants.EQUAL);
			Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
			currentBean.put(EntityFields.getFieldByName(entity, "status"), hdlr.searchAndGet(rule));
		}

		EntityBeanObject categoryObject = currentBean.getEntityBeanObject("category");
		Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryObject.getString(NAME),"field_shareable");

		// Boolean.FALSE.equals means a null config skips the association update, and layouts must
		// be present and non-empty.
		if (Boolean.FALSE.equals(isFieldShareable) && currentBean.has("layouts")
				&& !currentBean.getJSONArray("layouts").isEmpty()) {
			entityFieldAssociation(currentBean, diff);
		}

		// A missing or null features value is replaced by an empty array, so later reads of
		// "features" always find an array.
		JSONArray featuresArray = new JSONArray();
		if (!currentBean.isNull("features")) {
			featuresArray = currentBean.getJSONArray("features");
		}
		currentBean.put("features", featuresArray);
		if (!currentBean.isNull("features") && !currentBean.getJSONArray("features").isEmpty()) {
			JSONArray features = currentBean.getJSONArray("features");
			BidiMap<Long,String> featureMap = SDConfigurationUtil.getFeatureNameMap();
			EntityBeanObject entityBeanObject;
			SDFeatureEnum sdFeatureEnum;
			for (int i = 0; i < features.length(); i++) {
				entityBeanObject = ((EntityBeanObject) features.get(i)).getEntityBeanObject("feature");
				// The enum constant comes from the feature's name in upper case or, when the name
				// is null, from the id looked up in the feature name map. Enum valueOf throws
				// IllegalArgumentException when no constant matches, and each enable call receives
				// the whole features array.
				sdFeatureEnum = SDFeatureEnum
						.valueOf(entityBeanObject.isNull(NAME) ? featureMap.get(entityBeanObject.getId())
								: entityBeanObject.getString(NAME).toUpperCase());
				sdFeatureEnum.enable(currentBean, features);
			}
		}

	}

	private void entityFieldAssociation(EntityBeanObject currentBean, Map<String, FieldDiff> diffMap) throws Exception {
		// Updates the field association flags from the first layout against the old one
		JSONArray layoutsArray = currentBean.getJSONArray("layouts");
		JSONObject firstLayout = layoutsArray.getJSONObject(0);
		Layout layout = Layout.parse(firstLayout);
		Layout oldLayout = null;
		// There is an old layout only when the diff holds a non-null, non-empty old layouts array.
		// On add it stays null, so no field is marked unassociated.
		if (diffMap != null && diffMap.containsKey("layouts") && diffMap.get("layouts").getOldValue() != null) {
			JSONArray oldLayoutsArray = (JSONArray) diffMap.get("layouts").getOldValue();
			if (!oldLayoutsArray.isEmpty()) {
				oldLayout = diffMap.get("layouts").getOldValue() != null
						? Layout.parse(oldLayoutsArray.getJSONObject(0))
						: null;
			}
		}
		Map<String, Set<Long>> fieldsToUpdate = categorizeFields(layout, oldLayout, currentBean);
		registerUpdateQuery(fieldsToUpdate);
	}

	/**
	 * Builds at most one UpdateQuery for each of the six categories. Each query sets one boolean
	 * column on the EntityFieldMapping rows whose FIELD_ID is in that category's set, and empty
	 * sets produce no query.
	 */
	private void registerUpdateQuery(Map<String, Set<Long>> fieldsToUpdate) {
		for (Map.Entry<String, Set<Long>> entry : fieldsToUpdate.entrySet()) {
			if (entry.getValue().isEmpty()) {
				continue;
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("EntityFieldMapping");
			updateQuery.setCriteria(new Criteria(new Column("EntityFieldMapping", "FIELD_ID"),
					entry.getValue().toArray(), QueryConstants.IN));

			switch (entry.getKey()) {
			case ASSOCIATED_FIELDS:
				updateQuery.setUpdateColumn("ASSOCIATED", Boolean.TRUE);
				break;
			case UNASSOCIATED_FIELDS:
				updateQuery.setUpdateColumn("ASSOCIATED", Boolean.FALSE);
				break;
			case NULLABLE_FIELDS:
				updateQuery.setUpdateColumn("NULLABLE", Boolean.TRUE);
				break;
			case NOT_NULLABLE_FIELDS:
				updateQuery.setUpdateColumn("NULLABLE", Boolean.FALSE);
				break;
			case UNIQUE_FIELDS:
				updateQuery.setUpdateColumn("UNIQUE", Boolean.TRUE);
				break;
			case NOT_UNIQUE_FIELDS:
				updateQuery.setUpdateColumn("UNIQUE", Boolean.FALSE);
				break;
			}

			// Queued to run as a pre-DB operation of the current request
			APIRequest apiRequest = APIContext.getAPIRequest();
			apiRequest.addToPreDBOperations(updateQuery);
		}
	}

	/**
	 * Works only on entries of the module's fields array whose form_field is true. Example:
	 * "priority" is in the new layout with mandatory false and unique true, so it goes to
	 * ASSOCIATED, NULLABLE and UNIQUE. A field found only in the old layout is usage-checked and
	 * then marked UNASSOCIATED, and a field in neither layout is left alone.
	 */
	private Map<String, Set<Long>> categorizeFields(Layout layout, Layout oldLayout, EntityBeanObject moduleBean)
			throws Exception {
		// The module bean must contain a fields array here, or getJSONArray throws.
		JSONArray fieldsArray = moduleBean.getJSONArray("fields");
		List<String> fieldNames = layout.getFieldNames();
		List<String> oldFieldNames = oldLayout != null ? oldLayout.getFieldNames() : new ArrayList<String>();

		Map<String, Set<Long>> fieldsToUpdate = new HashMap<>();

		fieldsToUpdate.put(ASSOCIATED_FIELDS, new HashSet<>());
		fieldsToUpdate.put(UNASSOCIATED_FIELDS, new HashSet<>());
		fieldsToUpdate.put(NULLABLE_FIELDS, new HashSet<>());
		fieldsToUpdate.put(NOT_NULLABLE_FIELDS, new HashSet<>());
		fieldsToUpdate.put(UNIQUE_FIELDS, new HashSet<>());
		fieldsToUpdate.put(NOT_UNIQUE_FIELDS, new HashSet<>());

		SDModule sdModule = SDModuleUtil.getModuleDetails(moduleBean.getId());
		for (int i = 0; i < fieldsArray.length(); i++) {
			JSONObject fieldObject = fieldsArray.getJSONObject(i);
			if (!fieldObject.optBoolean("form_field")) {
				continue;
			}
			String fieldName = fieldObject.getString("name");
			boolean isAssociated = fieldNames.contains(fieldName);
			Long fieldId = fieldObject.getLong("id");

			if (isAssociated) {
				fieldsToUpdate.get(ASSOCIATED_FIELDS).add(fieldId);
				// Only an explicit false makes a field nullable; a null mandatory flag lands in
				// NOT_NULLABLE, and a null unique flag in NOT_UNIQUE.
				if (Boolean.FALSE.equals(layout.getField(fieldName).isMandatory())) {
					fieldsToUpdate.get(NULLABLE_FIELDS).add(fieldId);
				} else {
					fieldsToUpdate.get(NOT_NULLABLE_FIELDS).add(fieldId);
				}
				if (Boolean.TRUE.equals(layout.getField(fieldName).isUnique())) {
					fieldsToUpdate.get(UNIQUE_FIELDS).add(fieldId);
				} else {
					fieldsToUpdate.get(NOT_UNIQUE_FIELDS).add(fieldId);
				}
			} else if (oldFieldNames.contains(fieldName)) {
				// This runs before the field is queued and before any query is registered, so an
				// exception here stops the whole association update.
				AdditionalFieldUtil.checkFieldUsageInFeature(sdModule, fieldName);
				fieldsToUpdate.get(UNASSOCIATED_FIELDS).add(fieldId);
			}
		}
		return fieldsToUpdate;
	}

}
