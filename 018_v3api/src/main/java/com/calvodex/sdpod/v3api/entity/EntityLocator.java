/*
 * Turns an API request path into a URIParseResult by walking its segments. The first segment
 * selects the root entity. Numbers set the current record id. Field names descend into related
 * entities, building a chain of NavigationInfo records. Any other word becomes a convenience
 * operation, and later segments are collected as its parameters. Separately, getEntityHandler
 * creates an entity's APIHandler by reflection and caches it in EntityMetaDataHolder.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityLocator {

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
     * Example: "/api/v3/requests/5/notes/7" gives the tokens [requests, 5, notes, 7]. If notes is
     * a stand-alone field of requests, the result is the notes entity with id 7, and a
     * NavigationInfo holds requests, its id 5 and the notes field. An unknown first segment raises
     * error 4007.
     */
    public static URIParseResult getURIParseResult(String reqPath) throws SDPAPIException {

        LOGGER.log(Level.FINE, () -> String.format("request path %s", reqPath));
        URIParseResult result = new URIParseResult();
        List<String> urlTokens = getURLTokenList(reqPath);
        int size = urlTokens.size();
        Entity curEntity = null;
        Long curEntityId = null;
        Field curField = null;
        NavigationInfo navInfo = null;
        // Decided from the raw path before tokenising, so a path ending in metainfo also stops
        // segments from being collected as operation parameters.
        Boolean metaInfoCall = isMetaInfoCall(reqPath);

        String token = urlTokens.get(0);
        result.firstTokenInPath = token;
        curEntity = Entity.getByPath("/" + token);
        if (curEntity == null) {
            throw new SDPAPIException(4007);
        }
        for (int i = 1; i < size; i++) {
            token = urlTokens.get(i);
            Long id = null;
            try {
                id = Long.parseLong(token);
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "given token is not a number");
            }
            // Once an operation is named, later segments are joined with commas as its parameter.
            // "download" is never collected and is handled like any other segment. For
            // allowed_values, only a numeric last segment is collected, and other segments fall
            // through to normal handling.
            if (!metaInfoCall && result.convenienceOperationName != null && !"download".equals(token)
                    && (!"allowed_values".equals(result.convenienceOperationName) || (id != null && i == size - 1))) {
                result.convenienceOperationParam = (result.convenienceOperationParam != null ? result.convenienceOperationParam.concat(",") : "").concat(token);
            } else if (id != null) {
                curEntityId = id;
            } else {
                Field field = EntityFields.getFieldByName(curEntity, token);
                if (field == null) {
                    // Only the segment right after the root of a dynamic entity may name a dynamic
                    // sub-entity, which then replaces the current entity.
                    if (curEntity.isDynamicEntity() && i == 1) {
                        Entity entity = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicEntity(token, curEntity);
                        if (entity != null) {
                            curEntity = entity;
                            continue;
                        }
                    }
                    String operationName = token;
                    // An underscore-prefixed segment is mapped through the entity's operation
                    // name. A plain word is used as is, and operationWithoutUnderscore records
                    // which form was used.
                    if (token.startsWith("_")) {
                        operationName = curEntity.getOperationName(token);
                    } else {
                        result.operationWithoutUnderscore = true;
                    }
                    result.convenienceOperationName = operationName;
                } else {
                    // A UDF holder always consumes the next segment as the dynamic field's name,
                    // and an unknown name raises 4007.
                    if (field.isUDFFieldHolder()) {
                        String tempToken = urlTokens.get(i + 1);
                        Field dynamicField = UDFValueHandler.getDynamicField(field, tempToken);
                        if (dynamicField == null) {
                            throw new SDPAPIException(4007);
                        } else {
                            field = dynamicField;
                            i++;
                        }
                    }
                    // A field that is not stand-alone is reachable only to list its allowed
                    // values. Any other such field raises 4007.
                    if (!field.isStandaloneCRUD()) {
                        if (field.isUDFFieldHolder() || (field.isDynamicField() && field.isSelectable()) || field.getRefEntity() != null) {
                            result.convenienceOperationName = "allowed_values";
                        } else {
                            throw new SDPAPIException(4007);
                        }
                    }
                    curField = field;
                    // The new record's parent is the previous NavigationInfo, so the chain leads
                    // from the deepest step back to the root.
                    navInfo = new NavigationInfo(curEntity, curEntityId, curField, navInfo);
                    // Dynamic fields without a referenced entity, and UDF holders, descend into
                    // the "option" entity. The id is reset so that only a number after this
                    // segment selects a record.
                    if ((field.isDynamicField() && field.getRefEntity() == null) || field.isUDFFieldHolder()) {
                        curEntity = Entity.getByName("option");
                    } else {
                        curEntity = field.getRefEntity();
                    }
                    curEntityId = null;
                    curField = null;
                }
            }
        }
        // A metainfo path always ends as the metainfo operation, whatever operation the segments
        // produced.
        if (!"metainfo".equals(result.convenienceOperationName) && metaInfoCall) {
            result.convenienceOperationName = "metainfo";
        }
        result.entity = curEntity;
        result.entityId = curEntityId;
        result.navigationInfo = navInfo;

        return result;
    }

    /**
     * One trailing slash is ignored, so "/requests/metainfo/" counts as a metainfo call.
     */
    private static boolean isMetaInfoCall(String path) {
        path = (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        return path.endsWith("/metainfo") || path.endsWith("/_metainfo");
    }

    private static List<String> getURLTokenList(String reqPath) {
        List<String> urlTokenList = new ArrayList<>();

        // Every occurrence of these fragments is removed wherever it appears in the path, before
        // splitting on "/". Empty segments are dropped by the tokenizer.
        reqPath = reqPath.replaceAll("/xml", "");
        reqPath = reqPath.replaceAll("/json", "");
        reqPath = reqPath.replaceAll("/v3", "");
        reqPath = reqPath.replaceAll("/api", "");

        StringTokenizer token = new StringTokenizer(reqPath, "/");
        while (token.hasMoreTokens()) {
            urlTokenList.add(token.nextToken());
        }
        return urlTokenList;
    }

    /**
     * The handler class is taken from the handlerimpl package, named by entity.getHandler(). It is
     * built once per entity and then served from the holder's map.
     */
    public static APIHandler getEntityHandler(Entity entity) throws SDPAPIException {
        APIHandler apiHandler = EntityMetaDataHolder.getApiHandler(entity);
        if (apiHandler != null) {
            return apiHandler;
        }
        Constructor constructor;
        APIHandler apiHandlerImpl;
        String handlerclass = "com.calvodex.sdpod.v3api.handlerimpl." + entity.getHandler();
        try {
            Class handler = Class.forName(handlerclass);

            // The constructor parameter type follows the entity's runtime subtype. The subtype
            // checks run first and the general Entity constructor is the fallback.
            if (entity instanceof SettingsEntity) {
                constructor = handler.getConstructor(SettingsEntity.class);
            } else if (entity instanceof ManyToManyRelationship) {
                constructor = handler.getConstructor(ManyToManyRelationship.class);
            } else {
                constructor = handler.getConstructor(Entity.class);
            }

            apiHandlerImpl = (APIHandler) constructor.newInstance(entity);
            EntityMetaDataHolder.addToHandlerMap(entity, apiHandlerImpl);
            return apiHandlerImpl;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            // Any failure, from a missing class or constructor to an exception thrown by the
            // constructor, is logged and reported as error 4004.
            throw new SDPAPIException(4004);
        }
    }
}
