/*
 * After the base validation passes, rejects a drive whose free_space exceeds its capacity. The
 * error text comes from a resource bundle built for the current user.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class DriveValidator extends DefaultEntityValidator {

  public DriveValidator(Entity entity) {
    super(entity);
  }

  @Override
  public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
    boolean valid = super.validate(diff, currentBean, req);
    if (valid) {
      Long capacity = currentBean.optLong("capacity");
      Long freeSpace = currentBean.optLong("free_space");
      // The bundle is built on every call that reaches this point, even when no error is raised.
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

      if (capacity != null && freeSpace != null) {
        // Example: capacity 500 with free_space 600 throws, while equal values such as 500 and 500
        // pass.
        if (freeSpace > capacity) {
          throw new SDPAPIException(bnd.getString("sdp.asset.drive.space.error"), 4001);
        }
      }

      return valid;
    }
    return valid;
  }
}
