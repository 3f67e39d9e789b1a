/*
 * Adjusts media uploads after they are stored. On bulk completion of an ADD, the per-item response
 * array is folded into one object, with image URLs placed under "thumbnail_image". After each
 * database write, an UPDATE links the stored media to its parent entity by issuing a second update
 * API call on that parent. That call skips image reference validation and throws on failure. Every
 * operation then ends with the parent handler's media post-processing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaListener implements EntityListener {

  protected static final Logger LOGGER = Logger.getLogger(MediaListener.class.getName());

  /**
   * To change the structure of the POST images API response
   *
   * @param event
   * @throws Exception
   */
  @Override
  @ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)
  public void bulkCompletionEvent(EntityEvent event) throws Exception {
    APIRequest apiRequest = event.request;
    // The response data is taken to be an array of objects, each with a "content-url" string.
    JSONObject[] object = (JSONObject[]) apiRequest.er.getData();
    JSONObject responseObj = new JSONObject();
    // Items are folded into one object, so if several items fall in the same branch only the last
    // one is kept. For example, one "/images/" item and one other item give
    // {"thumbnail_image":{id,content-url}, "id":..., "content-url":...}.
    for (JSONObject obj : object) {
      if (obj.getString("content-url").contains("/images/")) {
        JSONObject thumbnailImage = new JSONObject();
        thumbnailImage.put("id", obj.get("id"));
        thumbnailImage.put("content-url", obj.get("content-url"));
        responseObj.put("thumbnail_image", thumbnailImage);
      } else {
        responseObj.put("id", obj.get("id"));
        responseObj.put("content-url", obj.get("content-url"));
      }
    }
    // Clears the array form before setting the single-object form, so the response carries only
    // the folded object.
    apiRequest.er.setData((JSONObject[]) null);
    apiRequest.er.setData(responseObj);
  }

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    APIRequest apiRequest = event.request;
    NavigationInfo navigationInfo = apiRequest.navigationInfo;
    if (apiRequest.operation == EntityOperation.UPDATE) {
      // The image field is read from a transient value that an earlier step of the same request
      // must have stored.
      Field imageField = (Field) apiRequest.getTransientValue("imageTypeField");
      JSONObject inputData = new JSONObject();
      // A collection field is replaced as a whole on update, so existing links are reloaded and
      // the new id is appended. For example, mapped ids 5 and 7 plus new media 9 give
      // [{"id":5},{"id":7},{"id":9}].
      if (imageField.isCollection()) {
        String mappingTable = imageField.getTableName();
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) navigationInfo.getParentEntity()
            .getHandlerInstance();
        String thisEntityReferringCol = handler.getReferringColumnName(imageField);
        String refEntityReferringCol = imageField.getColumnName();
        // Selects the mapping rows whose parent-side column matches the parent id from the
        // navigation info.
        DataObject mappingDO = DataAccessUtil.getInstance().get(mappingTable,
            new Criteria(Column.getColumn(mappingTable, thisEntityReferringCol), navigationInfo.getParentId(), 0));
        Iterator<Row> iter = mappingDO.getRows(mappingTable);
        JSONArray jsonArray = new JSONArray();
        while (iter.hasNext()) {
          Row row = iter.next();
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("id", row.get(refEntityReferringCol));
          jsonArray.put(jsonObject);
        }
        jsonArray.put(new JSONObject().put("id", apiRequest.inputData.getCurrentBeanObject().getId()));
        inputData.put(imageField.getName(), jsonArray);
      } else {
        // A single-valued field is simply pointed at the new media id.
        inputData.put(imageField.getName(), new JSONObject().put("id", apiRequest.inputData.getCurrentBeanObject().getId()));
      }
      HashMap<String, Object> transientMap = new HashMap<>();
      transientMap.put("skipImgRefEntityValidation", "true");
      // The parent's path is obtained by removing "/images" from this request path. The transient
      // flag stops the update from re-validating the image reference.
      APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(navigationInfo.getParentEntity().getName(),
          navigationInfo.getParentId(), apiRequest.reqPath.replace("/images", ""), inputData, apiRequest.userId, false,
          false, false, false, transientMap, false, false);
      if (!SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
        LOGGER.log(Level.SEVERE, "Unexpected error occurred in updating the parent entity with the uploaded image");
        // Throwing here fails the media request when the parent could not be linked.
        throw new SDPAPIException(4004);
      }
    }
    // Runs for every operation, not only UPDATE.
    DefaultEntityHandler handlerInstance = (DefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance();
    handlerInstance.mediaPostDBOperation(event, navigationInfo.getParentId());
  }
}
