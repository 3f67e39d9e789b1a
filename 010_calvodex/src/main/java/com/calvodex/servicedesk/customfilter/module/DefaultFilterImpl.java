/*
 * Gives the default rules for a module's custom list-view filters: who may list, view, create,
 * update or delete a filter, which placeholder values a field offers, and how the custom-view
 * metadata is trimmed for a user's role. isUserPermitted combines small predicates on the filter
 * JSON: creator and updater ids compared with the system user, "scope", "inactive" and
 * "is_advanced_search". Module subclasses override hasAllViewsAccess and canCreatePublicFilter to
 * change these rules. Parent-entity context comes from the Referer stored on the current API
 * request. Parsing it also sets baseEntity, so any code that reads baseEntity must first call
 * getNavigationInfo.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultFilterImpl implements CustomFilterModuleInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());
	protected Entity entity;
	protected String module;
	/**
	 * Obtained reflectively in the constructor and used for shared-view and entity-share checks.
	 * If that lookup fails it stays null.
	 */
	protected DefaultAccessControlManager accessControlManager = null;
	/**
	 * Set only as a side effect of getNavigationInfo, to the parent entity named by the Referer,
	 * or null when none is found.
	 */
	protected String baseEntity;

	public DefaultFilterImpl(Entity entity, String module) {
		this.entity = entity;
		this.module = module;

		try {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class
					.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			this.accessControlManager = sdpBridge.getSDAccessControlManager();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Returns null when the field has no placeholders, so callers must tell "no dynamic values"
	 * apart from an empty array.
	 */
	@Override
	public JSONArray getDynamicValues(Field field) {

		List<String> placeholders = getPlaceHolders(field);
		if (placeholders != null && !placeholders.isEmpty()) {
			JSONArray returnArray = new JSONArray();

			for (String placeholder : placeholders) {

				JSONObject jsonObject = new JSONObject();
				// A placeholder name is wrapped as an id, so "none" becomes "$(none)", while the
				// display name comes from its i18n value.
				jsonObject.put("id", "$(" + placeholder + ")");
				PlaceHolderUtil.getInstance();
				jsonObject.put("name", PlaceHolderUtil.getI18NValueForPlaceHolders(placeholder));

				returnArray.put(jsonObject);
			}

			return returnArray;
		}

		return null;
	}

	protected List<String> getPlaceHolders(Field field) {

		// A field referring to an entity listed in PLACEHOLDERS takes that entity's list first.
		// Otherwise, only a dynamic selectable field gets the single "none" placeholder.
		if (field.getRefEntityName() != null && CustomFilterUtil.PLACEHOLDERS.containsKey(field.getRefEntityName())) {
			return CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName());
		} else if (field.isDynamicField() && field.isSelectable()) {
			return Arrays.asList("none");
		}

		return null;
	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
		String entityName = entity.getName();
		// The call also refreshes baseEntity, so this order matters. Inside a parent context such
		// as a project, the parent's license is checked instead of this entity's.
		if (getNavigationInfo() != null) {
			entityName = baseEntity;
		}
		if (!SDPAPIUtil.validateLicenseForEntity(entityName)) {
			return false;
		}
		boolean isAuthorized = false;
		switch (operation) {
		// Listing requires an active filter that the user owns or that is public or shared with
		// them, and it never includes advanced-search filters.
		case SHOW_ALL:
			isAuthorized = isActiveFilter(filterDetails)
					&& (isOwnFilter(userID, filterDetails) || isFilterInUserScope(userID, filterDetails))
					&& !isAdvancedSearch(filterDetails);
			break;

		case VIEW_FILTER:
			// With no filter given, viewing falls back to whether the user may call get_list on
			// the entity.
			if (filterDetails != null) {
				isAuthorized = (hasAllViewsAccess(userID, filterDetails) || isOwnFilter(userID, filterDetails)
						|| isFilterInUserScope(userID, filterDetails)) && !isAdvancedSearch(filterDetails);
			} else {
				isAuthorized = isAuthorizedForGetListOperation();
			}
			break;

		case CREATE_CLOSELY_SHARED_FILTER:
		case CREATE_PUBLIC_FILTER:
			isAuthorized = hasAllViewsAccess(userID, filterDetails) || canCreatePublicFilter(userID);
			break;

		case ADD_FILTER:
			isAuthorized = isAuthorizedForGetListOperation();
			break;

		// A default (system-owned) filter is judged by canUpdateDefaultFilter. Any other filter
		// falls through to the delete rules below.
		case UPDATE_FILTER:
			if (isDefaultFilter(filterDetails)) {
				isAuthorized = canUpdateDefaultFilter(filterDetails, userID);
				break;
			}
		case DELETE_FILTER:
			boolean isPublicOrShared = filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC.intValue()
					|| filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED.intValue();
			// Default filters can never be deleted. A public or closely shared filter may also be
			// changed by anyone allowed to create public filters.
			isAuthorized = !isDefaultFilter(filterDetails) && (hasAllViewsAccess(userID, filterDetails)
					|| isOwnFilter(userID, filterDetails) || (isPublicOrShared && canCreatePublicFilter(userID)));
			break;

		// Unknown operations leave isAuthorized false.
		default:
			break;
		}

		return isAuthorized;
	}

	protected boolean isAdvancedSearch(JSONObject filterDetails) {
		return filterDetails.optBoolean("is_advanced_search");
	}

	/**
	 * A default filter's activity depends on its per-portal "default_filter_status" array. Any
	 * other filter is active unless "inactive" is true, and a missing flag counts as active.
	 */
	protected boolean isActiveFilter(JSONObject filterDetails) {
		if (isDefaultFilter(filterDetails)) {
			JSONArray defaultFilterStatus = filterDetails.optJSONArray("default_filter_status");
			return CustomFilterUtil.getInstance().isActiveDefaultFilterInPortal(defaultFilterStatus);
		}
		return !filterDetails.optBoolean("inactive");
	}

	/**
	 * Modules that grant access to all views override this method.
	 */
	protected boolean hasAllViewsAccess(Long userID, JSONObject filterDetails) {
		return false;
	}

	/**
	 * Sharing follows the same permission as public creation unless a subclass overrides it.
	 */
	protected boolean canCreateSharedFilter(Long userID) {
		return canCreatePublicFilter(userID);
	}

	protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
		return hasAllViewsAccess(userID, filterDetails) || canCreatePublicFilter(userID);
	}

	protected boolean isFilterInUserScope(Long userId, JSONObject filterDetails) {

		// optInt gives 0 for a missing "scope", and that matches neither branch unless PUBLIC or
		// CLOSELY_SHARED equals 0.
		if (filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC.intValue()) {
			return true;
		} else if (filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED.intValue()) {
			try {
				// A failing share check is treated as not shared.
				return isViewSharedForUser(filterDetails.optString("internal_name"),
						filterDetails.optJSONArray("shared_to"), userId);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * A filter counts as default when the system user created or last updated it. An id missing
	 * from "created_by" becomes 0L through optLong.
	 */
	protected boolean isDefaultFilter(JSONObject filterDetails) {
		Long defaultVal = null;
		try {
			defaultVal = ServiceDeskUtil.getInstance().getSystemUser();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "unable to get system user id", e.getMessage());
		}
		Long createdBy = filterDetails.optJSONObject("created_by") != null
				? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id"))
				: null;
		Long updatedBy = filterDetails.optJSONObject("updated_by") != null
				? Long.valueOf(filterDetails.optJSONObject("updated_by").optLong("id"))
				: null;
		boolean isDef = defaultVal.equals(createdBy) || defaultVal.equals(updatedBy);

		return isDef;
	}

	/**
	 * Modules that restrict public filters to users with specific roles override
	 * this method.
	 */
	protected boolean canCreatePublicFilter(Long userID) {
		return true;
	}

	/**
	 * Asks the entity handler whether the user may run get_list, using a synthetic GET request
	 * built with empty input. Any failure, including a missing get_list operation (error 4002), is
	 * logged and yields false.
	 */
	private boolean isAuthorizedForGetListOperation() {
		boolean isAuthorized = false;
		try {
			NavigationInfo navigationInfo = getNavigationInfo();
			Entity entity = this.entity;
			// In a parent context, permission is checked on the entity referenced by the
			// navigation field rather than on this one.
			if (navigationInfo != null && navigationInfo.getRefField() != null
					&& navigationInfo.getRefField().getRefEntity() != null) {
				entity = navigationInfo.getRefField().getRefEntity();
			}

			DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();

			InputData inputData = new InputData(entity, new JSONObject());

			APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, false, EntityOperation.GET);
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET,
					apiRequest.navigationInfo, null, true);
			// The request is marked as coming from a client and from the list-view filter, so the
			// handler evaluates it as a client call.
			apiRequest.setTransientValue("fromListViewFilter", "true");
			apiRequest.authInfo = info;
			apiRequest.requestPolicy.fromClient = true;
			JSONArray roles = null;

			Operation listOper = SDPAPIUtil.getEntityOperation(entity, "get_list");
			if (listOper == null) {
				throw new SDPAPIException(4002);
			}
			roles = new JSONArray(listOper.getRoles());
			// An operation with no roles passes null instead of an empty array to the handler.
			if (roles.length() == 0) {
				roles = null;
			}
			isAuthorized = handler.isAuthorized(info, roles, null, apiRequest);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unauthorized to do the filter operation", e.getMessage());
		}

		return isAuthorized;

	}

	/**
	 * A filter created by the system user is never anyone's own, even if the user later updated
	 * it. Otherwise the user must match the creator or the last updater.
	 */
	protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
		Long createdBy = filterDetails.optJSONObject("created_by") != null
				? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id"))
				: null;
		Long systemUser = null;
		try {
			systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "unable to get system user id", e.getMessage());
		}

		if (createdBy.equals(systemUser)) {
			return false;
		}
		Long updatedBy = filterDetails.optJSONObject("updated_by") != null
				? Long.valueOf(filterDetails.optJSONObject("updated_by").optLong("id"))
				: null;
		boolean isOwn = userId.equals(updatedBy) || userId.equals(createdBy);

		return isOwn;

	}

	@Deprecated
	public JSONArray getDynamicFilters(Long userID, JSONArray jsonArray) {
		return new JSONArray();
	}

	@Override
	public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID) {
		return null;
	}

	/**
	 * Rebuilds an API path from the Referer query string. For example,
	 * "?projectid=5&milestoneid=7" gives "/projects/5/milestones/7", followed by "/" and this
	 * entity's plural name. baseEntity is reset first, so it only holds the parent found by this
	 * call.
	 */
	private NavigationInfo getNavigationInfo() {
		NavigationInfo navigationInfo = null;
		baseEntity = null;
		try {
			String path = "";
			APIRequest apiReqFromCntxt = APIContext.getAPIRequest();
			if (apiReqFromCntxt != null && apiReqFromCntxt.getTransientValue("Referer") != null) {
				String referer = apiReqFromCntxt.getTransientValue("Referer").toString();
				if (referer.contains("?")) {
					String refererParams = referer.substring(referer.indexOf("?") + 1);
					if (!refererParams.isEmpty()) {
						String[] params = refererParams.split("&");
						Map<String, String> map = new HashMap<>();
						for (int i = 0; i < params.length; i++) {
							// Splitting on "=" keeps only the text before a second "=", so such a
							// value is cut short.
							String[] pair = params[i].split("=");
							String key = pair[0];
							// parameters without a value map to an empty string
							String value = pair.length > 1 ? pair[1] : "";
							map.put(key, value);
						}

						// The checks run in a fixed order: project ids take precedence over the
						// change, problem, request and release forms.
						if (map.containsKey("projectid")) {
							path = "/projects/" + map.get("projectid");
							if (map.containsKey("milestoneid")) {
								path += "/milestones/" + map.get("milestoneid");
							}
							baseEntity = "project";
						} else if (referer.contains("/ui/changes")) {
							path = "/changes/" + map.get("entity_id");
							baseEntity = "change";
						} else if (map.containsKey("PROBLEMID")) {
							path = "/problems/" + map.get("PROBLEMID");
							baseEntity = "problem";
						} else if (map.containsKey("woID")) {
							path = "/requests/" + map.get("woID");
							baseEntity = "request";
						} else if (referer.contains("/ui/releases")) {
							path = "/releases/" + map.get("entity_id");
							baseEntity = "release";
						}
					}
				} else if (referer.contains("ui/modules")) {
					// Skips "ui/modules/" (10 characters plus the slash). For example,
					// ".../ui/modules/assets/42" yields path "/assets/42" and baseEntity "assets".
					String[] referer1 = referer.substring(referer.indexOf("ui/modules") + 11).split("/");
					path = "/" + referer1[0] + "/" + referer1[1];
					baseEntity = referer1[0];
				}
			}
			if (!"".equals(path)) {
				navigationInfo = SDPAPIUtil.getNavigationInfo(path + "/" + entity.getPluralName());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "unable to construct navigation info from referrer", e.getMessage());
		}
		return navigationInfo;
	}

	@Override
	public Criteria getScopingCriteria(Long userId) {
		return null;
	}

	@Override
	public boolean isViewSharedForUser(String internalName, JSONArray shared_to, Long userId) throws Exception {
		return this.accessControlManager.hasAccess(shared_to, userId);
	}

	@Override
	public JSONObject getDynamicFilters() {
		return new JSONObject();
	}

	@Override
	public JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID) {
		return filters;
	}

	@Override
	public void appendAdditionalDataInAllowedValues(Field referringField, AllowedValues allowedValuesList,
			ListInfo info) throws SDPAPIException {
		if (CustomFilterUtil.isCustomViewFeatureEnabled(module)) {
			// The search term is the first value of the first search criterion. With no criteria,
			// every permitted placeholder is added.
			String searchTerm = !info.getListInfo().isNull("search_criteria")
					? info.getListInfo().getJSONArray("search_criteria").optJSONObject(0).optJSONArray("values")
							.getString(0)
					: null;
			JSONObject featureConfigurations = SDConfigurationUtil.getFeatureConfigurations(module,
					"custom_views");
			JSONArray placeholdersConfig = !featureConfigurations.isEmpty()
					? featureConfigurations.optJSONArray("placeholders_for_allowed_values")
					: new JSONArray();
			String fieldName = referringField.getName();
			String refEntityName = referringField.getRefEntityName();
			for (int i = 0; i < placeholdersConfig.length(); i++) {
				JSONObject fieldConfig = placeholdersConfig.getJSONObject(i);
				// Configurations are matched on the referenced entity name, even though the key is
				// called "field".
				if (fieldConfig.optString("field").equals(refEntityName)) {
					JSONArray placeholders = fieldConfig.optJSONArray("placeholders");
					for (int j = 0; j < placeholders.length(); j++) {
						JSONObject placeholder = placeholders.getJSONObject(j);
						JSONArray excludeFor = placeholder.optJSONArray("exclude_for");
						JSONArray includeFor = placeholder.optJSONArray("include_for");
						String placeholderName = placeholder.getString("name");
						// A placeholder is skipped when exclude_for names the referenced entity,
						// or when include_for exists and lacks this field's name. With neither
						// list present, it applies to every field.
						boolean canAddPlaceholderForField = (excludeFor == null
								|| !excludeFor.toList().contains(refEntityName))
								&& (includeFor == null || includeFor.toList().contains(fieldName));
						String displayName = SDPAPIUtil
								.getI18NString(placeholder.getString("display_name"));
						// Matching is a case-insensitive substring test on the translated name, so
						// the term "ad" matches a display name "Admin".
						if (canAddPlaceholderForField && (searchTerm == null
								|| displayName.toLowerCase().contains(searchTerm.toLowerCase()))) {
							HashMap<String, Object> placeholderMap = new HashMap<>();
							placeholderMap.put("id", placeholderName);
							placeholderMap.put("name", displayName);
							allowedValuesList.add(placeholderMap);
						}
					}
				}
			}
		}
	}

	@Override
	public void modifyCustomViewConfBasedOnRole(APIRequest apiRequest, JSONObject metadataJson) {
		try {
			if (CustomFilterUtil.isCustomViewFeatureEnabled(module)) {
				JSONObject customViews = metadataJson.optJSONObject("module_details")
						.optJSONObject("features")
						.optJSONObject("custom_views")
						.optJSONObject("configuration");
				JSONArray modifiedEntitiesToShare = new JSONArray();

				boolean allowedToCreatePublicFilter = CustomFilterUtil.getInstance()
						.isAllowedToCreatePublicFilter(apiRequest.userId, entity.getName());

				// The flag is written whether or not it is true. When it is false, no entities are
				// collected below, so "entities_to_share" is removed.
				customViews.put("can_create_public_filter", allowedToCreatePublicFilter);

				if (allowedToCreatePublicFilter) {
					JSONArray entitiesToShare = customViews.optJSONArray("entities_to_share");
					for (int i = 0; i < entitiesToShare.length(); i++) {
						String entityName = entitiesToShare.getString(i);
						// Only entities the access control manager lets this user reach stay
						// shareable.
						if (accessControlManager.isEntityAccessAllowedForUser(apiRequest, entityName)) {
							modifiedEntitiesToShare.put(entityName);
						}
					}
				}
				// An empty result drops the key instead of leaving an empty array. Any exception
				// above leaves metadataJson with whatever changes were made up to that point.
				if (modifiedEntitiesToShare.isEmpty()) {
					customViews.remove("entities_to_share");
				} else {
					customViews.put("entities_to_share", modifiedEntitiesToShare);
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

}
