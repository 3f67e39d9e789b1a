package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Describes what is being authorized: the original entity and operation, and whether and how the
 * parent is checked.
 */
public class AuthInfo {

    public Entity originalEntity;
    public EntityOperation originalEntityOperation;

    public String operationName;
    public boolean isGetList = false;

    public boolean childOperation = false;
    public NavigationInfo parentInfo = null;
    /**
     * The parent is checked by default. parentOpertionToCheck stays null unless set.
     */
    public boolean checkParent = true;
    public EntityOperation parentOpertionToCheck = null;
    public EntityBeanObject oldBean = null;
    /** The field of the parent entity through which this entity is reached, if any. */
    public Field referringField = null;
    private boolean fromLinks = false;

    public AuthInfo(Entity originalEntity, EntityOperation originalEntityOperation) {
        this.originalEntity = originalEntity;
        this.originalEntityOperation = originalEntityOperation;
    }

    public AuthInfo(Entity originalEntity, EntityOperation originalEntityOperation, EntityBeanObject oldBean) {
        // Delegates so oldBean is the only extra field set.
        this(originalEntity, originalEntityOperation);
        this.oldBean = oldBean;
    }

    /**
     * fromLinks: the check is made for a link to the entity (its parent's or a referring entity's),
     * not for a request on the entity itself.
     */
    public AuthInfo(Entity originalEntity, EntityOperation originalEntityOperation, boolean fromLinks) {
        this(originalEntity, originalEntityOperation);
        this.fromLinks = fromLinks;
    }

    public boolean isFromLinks() {
        return fromLinks;
    }

    @Override
    public String toString() {
        return "Original Entity: " + this.originalEntity + ", original entity operation: " + this.originalEntityOperation
                + ", operation name: " + this.operationName + ", isGetList: " + isGetList;
    }
}
