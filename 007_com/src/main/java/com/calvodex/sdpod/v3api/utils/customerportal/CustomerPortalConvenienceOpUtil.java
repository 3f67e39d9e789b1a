/*
 * Carries out customer portal convenience operations: marking a default portal, enabling or
 * disabling a portal, associating portals, and reading portal configurations. Each method follows
 * the same pattern. It calls CustomerPortalUtil with the request's entity id and records a
 * localized success message. On any exception it records the failure and logs it. A finally block
 * attaches the messages, so every returned result carries either the success or the failure
 * message.
 */
package com.calvodex.sdpod.v3api.utils.customerportal;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Util class for the convenience operations of the customer portal APIs. @see {@link CustomerPortalConvenienceOperations}
 */
public class CustomerPortalConvenienceOpUtil {

  private static Logger logger = Logger.getLogger(CustomerPortalConvenienceOpUtil.class.getName());
  private static CustomerPortalConvenienceOpUtil customerPortalOpUtil = null;

  static {
    // The single instance is built once, when the class loads, so getInstance needs no null check.
    customerPortalOpUtil = new CustomerPortalConvenienceOpUtil();
  }

  public static CustomerPortalConvenienceOpUtil getInstance() throws Exception {
    return customerPortalOpUtil;
  }

  public APIResult markAsDefaultPortal(APIRequest apiRequest) {
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("customer_portal");
    try {
      // Here, and in the other operations, the entity id from the request URL selects the portal
      // being acted on.
      CustomerPortalUtil.getInstance().markAsDefaultPortal(apiRequest.entityId);
      em.addLocalizedSuccessMessage("scp.v3.customerportal.markasdefault.successmsg");
    } catch (Exception ex) {
      em.addFailure(ex);
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      // Attaching the messages in finally means a failed call still returns an APIResult with the
      // failure message rather than throwing.
      er.addMessages(em);
    }
    return new APIResult(er);
  }

  public APIResult enablePortal(APIRequest apiRequest) {
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("customer_portal");
    try {
      // Enabling and disabling share one utility call; only the boolean flag differs between the
      // two methods.
      CustomerPortalUtil.getInstance().enableOrDisablePortal(apiRequest.entityId, true);
      em.addLocalizedSuccessMessage("scp.customerportal.portalenable.successmsg");
    } catch (Exception ex) {
      em.addFailure(ex);
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      er.addMessages(em);
    }
    return new APIResult(er);
  }

  public APIResult disablePortal(APIRequest apiRequest) {
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("customer_portal");
    try {
      CustomerPortalUtil.getInstance().enableOrDisablePortal(apiRequest.entityId, false);
      em.addLocalizedSuccessMessage("scp.customerportal.portaldisable.successmsg");
    } catch (Exception ex) {
      em.addFailure(ex);
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      er.addMessages(em);
    }
    return new APIResult(er);
  }

  public APIResult associatePortals(APIRequest apiRequest) {
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("customer_portal");
    // The input JSON is read before the try block. Only the lookup of "associate_portals" falls
    // inside it, so a missing key there is reported as a failure message.
    JSONObject inputData = apiRequest.inputData.getInputJSON();
    try {
      CustomerPortalUtil.getInstance().associatePortals(apiRequest.entityId, inputData.getJSONArray("associate_portals"), true);
      em.addLocalizedSuccessMessage("scp.customerportal.update.successmsg");
    } catch (Exception ex) {
      em.addFailure(ex);
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      er.addMessages(em);
    }
    return new APIResult(er);
  }
  
  public APIResult getPortalConfigurations(APIRequest apiRequest) {
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("portal_configurations");
    try {
      // The configurations JSON becomes the response data only when the lookup succeeds; on
      // failure the response carries just the failure message.
      er.setData(CustomerPortalUtil.getInstance().getPortalConfigurationsJson(apiRequest.entityId));
      em.addLocalizedSuccessMessage("scp.v3.customerportal.portalconfigurations.successmsg");
    } catch (Exception ex) {
      em.addFailure(ex);
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    } finally {
      er.addMessages(em);
    }
    return new APIResult(er);
  }

}
