/*
 * Hands attachment-field handling to a module-specific implementation chosen by the event entity's
 * name. Each hook looks the implementation up again on every event, stores it in a field, and
 * invokes its afterDBEvent with the event.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;

import java.util.logging.Logger;

/**
 * 
 * This listener is used to trigger subclass methods for the corresponding
 * entity to update attachment(s) field.
 */
public class AttachmentFieldListener implements EntityListener {
  private static Logger logger = Logger
      .getLogger(AttachmentFieldListener.class.getName());
  /**
   * Overwritten on every event, so it only holds the implementation from the most recent lookup on
   * this listener instance.
   */
  private AttachmentFieldsByModules attachmentFieldsImpl;

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    Entity entity = event.getEntity();
    attachmentFieldsImpl = AttachmentFieldsByModules
        .getAttachmentFieldsImpl(entity.getName());
    attachmentFieldsImpl.afterDBEvent(event);
  }

  @Override
  public void beforeDBEvent(EntityEvent event) throws Exception {
    Entity entity = event.getEntity();
    attachmentFieldsImpl = AttachmentFieldsByModules.getAttachmentFieldsImpl(entity.getName());
    attachmentFieldsImpl.afterDBEvent(event);

  }
}
