/*
 * Specializes field-update actions for notifications. Which fields may change depends on whether
 * the notification came from an inbound mail and on its type. User references in to, cc and bcc
 * become {"email_id": value} objects whose address is chosen by the notification's mode, and
 * recipients are compared by that key. Security validation uses the HTTP method of the current
 * entity operation instead of the one passed in.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFieldUpdateActionDispatcher extends FieldUpdateActionDispatcher {

  private static final WFLogger WF_LOGGER = WFLogger.getLogger(NotificationFieldUpdateActionDispatcher.class.getSimpleName());

  public NotificationFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
    super(workFlowExecutionIO, actionDetail);
  }

  public NotificationFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
    super(workFlowExecutionIO, module, jsonFromExternalScript);
  }

  /**
   * Only these keys survive from complete-JSON updates of non-conversation notifications that do
   * not come from a mail client.
   */
  public static final Set<String> ALLOWED_FIELDS_FOR_UPDATE = Collections.unmodifiableSet(new HashSet<String>() {
    {
      add("to");
      add("cc");
      add("bcc");
      add("is_public");
      add("subject");
      add("description");
    }
  });

  @Override
  protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
    // When no complete JSON is present the detail passes to the superclass untouched.
    if (fieldUpdateActionDetail.completeJSONToUpdate.isPresent()) {
      NotificationTransientObject notificationTransientObject = NotificationV3APIUtil.getNotificationTransientObject(APIContext.getAPIRequest());
      Boolean isFromMailClient = notificationTransientObject.getIsInBoundedMail(); // whether the notification comes from an inbound mail
      JSONObject completeJSONToUpgrade = fieldUpdateActionDetail.completeJSONToUpdate.get();
      String type = (String) entityDOHolder.getNewEntityObject().get("type");
      WF_LOGGER.logFine("Processing complete json to update. isFromMailClient - {0}, type - {1}, completeJSONToUpgrade - {2}", new Object[] {isFromMailClient, type, completeJSONToUpgrade});
      JSONObject finalJSONToUpgrade = new JSONObject();
      // For conversation notifications finalJSONToUpgrade stays empty, so every complete-JSON
      // field is dropped.
      if (!"conversation".equals(type)) {  // conversation notifications get no complete-json updates.
        if (isFromMailClient) {// from mail client only is_public is updated
          // isNull is true for both a missing key and a JSON null, so neither is copied.
          if(!completeJSONToUpgrade.isNull("is_public")){
            finalJSONToUpgrade.put("is_public", completeJSONToUpgrade.getBoolean("is_public"));
          }
        } else { // allow update of the permitted fields only.
          // Example: {"subject":"x","priority":"High","cc":null} becomes {"subject":"x"}, because
          // priority is not allowed and cc is null.
          ALLOWED_FIELDS_FOR_UPDATE.forEach(field -> {
            if (!completeJSONToUpgrade.isNull(field)) {
              finalJSONToUpgrade.put(field, completeJSONToUpgrade.opt(field));
            }
          });
        }
      }
      // The detail's complete JSON is replaced in place, so the superclass call below and any
      // later reader see only the filtered fields.
      fieldUpdateActionDetail.completeJSONToUpdate = Optional.of(finalJSONToUpgrade);
    }
    return super.processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate);
  }

  @Override
  protected void callSecurityFrameWorkValidation(String apiSecurityTemplateName, JSONObject tempJSON, String apiURL, String httpMethod) throws Exception {
    // validate with the http method of the current entity operation
    super.callSecurityFrameWorkValidation(apiSecurityTemplateName, tempJSON, apiURL, entityOperation.getHttpMethod());
  }


  @Override
  protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate, JSONObject updateConfig) throws Exception {
    NotificationTransientObject notificationTransientObject = NotificationV3APIUtil.getNotificationTransientObject(APIContext.getAPIRequest());
    Boolean isFromMailClient = notificationTransientObject.getIsInBoundedMail();
    // Per-field updates follow the same rule as the complete JSON: a mail-client notification
    // accepts only is_public.
    if(isFromMailClient && !"is_public".equals(fieldName)){ // from mail client only is_public is accepted.
      WF_LOGGER.logFine("{0} field is skipped as it is from mail client", new Object[] {fieldName});
      return;
    }
    super.constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate, updateConfig);
  }

  @Override
  protected Object updateFieldValue(Field field, Object currentValue, Object valueToUpdate, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJsonToUpdate) {
    // The superclass resolves the value first; only the result is converted to a recipient below.
    valueToUpdate = super.updateFieldValue(field, currentValue, valueToUpdate, currentDOHolder, finalEntityJsonToUpdate);
    WF_LOGGER.logFine("Value to update - {0}", new Object[] {valueToUpdate});
    // Only non-null values for to, cc and bcc are converted, and every other field returns the
    // superclass value unchanged.
    if (valueToUpdate != null && field != null && Arrays.asList("to", "cc", "bcc").contains(field.getName())) {
      try {
        DataObject userDO = null;
        // A JSONObject contributes its "id" and a Long is used directly as the user id; any other
        // type yields null.
        if(valueToUpdate instanceof JSONObject){
          userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(((JSONObject)valueToUpdate).get("id"));
        } else if(valueToUpdate instanceof Long){
          userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(valueToUpdate);
        } else {
          return null; // only id is supported
        }
        WF_LOGGER.logFine("User DO - {0}", new Object[] {userDO});
        // A user without the AaaUserContactInfo table yields no recipient.
        if (userDO != null && userDO.containsTable("AaaUserContactInfo")) {
          // The notification's mode picks the address. E-Mail uses the email id, and SMS uses the
          // SMS mail id unless a service-desk build has an SMS gateway configured, in which case
          // it uses the mobile number.
          String mode = String.valueOf(currentDOHolder.getValue(new Variable("mode")));
          String value = null;
          if("E-Mail".equals(mode)){
            value = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
          } else if("SMS".equals(mode)){
            value = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
              AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
              if (sdpBridge.isSMSGatewayConfigured()) {
                value = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                if (value != null && !value.trim().equals("")) {
                  // Strips brackets, plus, underscore, hyphen and whitespace; "+1 (555) 123-4567"
                  // becomes "15551234567".
                  value = value.replaceAll("[()+_-]", "");
                  value = value.replaceAll("\\s", "");
                }
              }
            }
          }
          // A blank address, or a mode other than E-Mail or SMS, yields null.
          if(value == null || value.trim().equals("")){
            return null;
          }
          return new JSONObject().put("email_id", value);
        } else  {
          return null;
        }
      } catch (Exception e) {
        // On an exception the error is logged and the method falls through to return null.
        WF_LOGGER.logSevere("Exception while updating field value \n", e);
      }
      return null;
    } else {
      return valueToUpdate;
    }
  }

  @Override
  protected String getComparisionKey(Field field) {
    // Recipients are matched on email_id, the key that updateFieldValue produces for these fields.
    if(Arrays.asList("to", "cc", "bcc").contains(field.getName())){
      return "email_id";
    }
    return super.getComparisionKey(field);
  }

}
