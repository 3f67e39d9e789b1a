package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityLocator {

	/**
	 * One handler instance per entity, created on first lookup and reused for all later requests
	 * to that entity. A failed creation is not stored, so it is attempted again next time.
	 */
	private static Map<Entity, APIHandler> entityHandlers = new HashMap<>();
	private static final Logger LOGGER = Logger.getLogger(EntityLocator.class.getName());

	public static void init() {
	}

	private static Long checkAndGetIdFromToken(List<String> urlTokens, int index) {
		String str = urlTokens.get(index);
		Long id = null;
		try {
			id = Long.parseLong(str);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Walks the path left to right, tracking the current entity, id and field. For example,
	 * "/api/v3/orders/12/items/5" gives entity = items' ref entity, entityId = 5, and one
	 * NavigationInfo for (orders, 12, items).
	 */
	public static URIParseResult getURIParseResult(String reqPath) throws SDPAPIException {
		URIParseResult result = new URIParseResult();

		List<String> urlTokens = getURLTokenList(reqPath);

		int size = urlTokens.size();

		Entity curEntity = null;
		Long curEntityId = null;
		Field curField = null;
		/*
		 * We have a fixed set of APIs and we are sure about some parts of way the URL resolution works for all URLs. We
		 * can hence ignore checks on it. 1. The first token is always the entity path. 2. If it is not the first token,
		 * it is either an ID belonging to the last entity to be resolved or a field name belonging to the last entity to
		 * be resolved or a convenience API.
		 */
		NavigationInfo navInfo = null;
		for (int i = 0; i < size; i++) {
			String token = urlTokens.get(i);

			if (i == 0) {
				result.firstTokenInPath = token;
				curEntity = Entity.getByPath("/" + token);
				if (curEntity == null) {
					// An unknown first segment fails the whole request.
					throw new SDPAPIException(4007);
				}
			} else {
				// API can have field values as params. So we just collect them. No specific validation for now.
				if (result.convenienceOperationName != null) {
					// Once a convenience operation is named, every later token is joined into its
					// parameter. The tokens "x" then "y" give "x,y".
					result.convenienceOperationParam = (result.convenienceOperationParam != null ? result.convenienceOperationParam + ","
							: "")
							+ token;
					continue;
				}

				// Assumption is that Field Names need not contain numbers.
				Long id = null;
				try {
					id = Long.parseLong(token);
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "given token is not a number");
				}

				if (id != null) {
					// A later numeric token replaces an earlier one. In "/orders/3/7" the id is 7.
					curEntityId = id;
				} else {
					Field field = EntityFields.getFieldByName(curEntity, token);
					if (field == null) // API
					{
						result.convenienceOperationName = token;
					} else {
						// Fields that are not standalone CRUD resolve to an allowed-values
						// operation. Plain fields do so only as the last token; UDF holders do so
						// at any position, and any tokens after them become its parameter.
						if (! field.isStandaloneCRUD()) {
							if (i == size - 1 && !field.isUDFFieldHolder()) {
								result.convenienceOperationName = "allowed_values";
							} else if (field.isUDFFieldHolder()) {
								result.convenienceOperationName = "udf_allowed_values";
							}
						}
						curField = field;
						// Each navigation step links to the previous one, so navInfo ends as a
						// chain from the last field back to the first entity.
						navInfo = new NavigationInfo(curEntity, curEntityId, curField, navInfo);
						if (!field.isUDFFieldHolder()) {
							curEntity = field.getRefEntity();
						} else {
							curEntity = Entity.getByName("udf_field");
						}
						// The id and field apply to the entity just left. The referenced entity
						// starts with no id until a later numeric token supplies one.
						curEntityId  = null;
						curField = null;
					}
				}
			}
		}
		result.entity = curEntity;
		result.entityId = curEntityId;
		result.navigationInfo = navInfo;

		return result;
	}

	private static List<String> getURLTokenList(String reqPath) {
		List<String> urlTokenList = new ArrayList<>();

		// Every occurrence is removed, not only a prefix. "/api/v3/json/orders/12" becomes
		// "/orders/12", and a segment such as "/apiary" becomes "ary".
		reqPath = reqPath.replaceAll("/xml", "");
		reqPath = reqPath.replaceAll("/json", "");
		reqPath = reqPath.replaceAll("/v3", "");
		reqPath = reqPath.replaceAll("/api", "");

		// StringTokenizer skips empty segments, so doubled or trailing slashes add no empty
		// tokens. An empty path gives no tokens and a result with a null entity.
		StringTokenizer token = new StringTokenizer(reqPath, "/");
		while (token.hasMoreTokens()) {
			urlTokenList.add(token.nextToken());
		}
		return urlTokenList;
	}

	public static APIHandler getEntityHandler(Entity entity) throws SDPAPIException {
		if (entityHandlers.containsKey(entity)) {
			return entityHandlers.get(entity);
		} else {
			// The handler class is looked up by name in the handlerimpl package from the entity's
			// configured handler name.
			String handlerclass = "com.calvodex.sdpod.v3api.handlerimpl." + entity.getHandler();
			try {
				Class handler = Class.forName(handlerclass);
				Constructor constructor;
				// getConstructor needs an exact parameter type match, so a handler for a
				// SettingsEntity or ManyToManyRelationship must declare a constructor taking that
				// subtype rather than Entity.
				if (entity instanceof SettingsEntity) {
					constructor = handler.getConstructor(SettingsEntity.class);
				} else if (entity instanceof ManyToManyRelationship) {
					constructor = handler.getConstructor(ManyToManyRelationship.class);
				} else {
					constructor = handler.getConstructor(Entity.class); // All CustomHandlers are meant to have a constructor that takes the entity in which the customHandler is defined
				}
				APIHandler apiHandler = (APIHandler) constructor.newInstance(entity);
				entityHandlers.put(entity, apiHandler);
				return apiHandler;
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
				throw new SDPAPIException(4004);
			}
		}
	}

}
