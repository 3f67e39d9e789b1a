/*
 * Converts an event about an entity change (entity, operation, current bean, optional previous
 * bean and navigation info) to and from a QEventProto message. getQEventProto writes navInfo and
 * oldBean only when they are non-null, and getQEvent restores them as null when the message lacks
 * them.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.proto.Qevent.QEventProto;

public class QEvent {

    /**
     * Serialized by name only, so reading it back depends on Entity.getByName resolving that name.
     */
    private Entity entity;
    private EntityOperation operation;
    private EntityBeanObject bean;
    /**
     * May be null; the message then carries no old bean.
     */
    private EntityBeanObject oldBean;
    private NavigationInfo navInfo;

    public QEvent(Entity entity, EntityOperation operation, NavigationInfo navInfo, EntityBeanObject bean, EntityBeanObject oldBean) {
        this.entity = entity;
        this.operation = operation;
        this.bean = bean;
        this.navInfo = navInfo;
        this.oldBean = oldBean;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityOperation getOperation() {
        return operation;
    }

    public EntityBeanObject getBean() {
        return bean;
    }

    public NavigationInfo getNavInfo() {
        return navInfo;
    }

    public EntityBeanObject getOldBean() {
        return oldBean;
    }

    public static QEventProto getQEventProto(QEvent qEvent) {
        QEventProto.Builder builder = QEventProto.newBuilder();
        builder.setEntity(qEvent.entity.getName()).setBean(EntityBeanObject.getEntityBeanObjectProto(qEvent.bean));
        // The optional parts are set only when present.
        if (qEvent.navInfo != null) {
            builder.setNavInfo(NavigationInfo.getNavigationInfoProto(qEvent.navInfo));
        }
        if (qEvent.oldBean != null) {
            builder.setOldBean(EntityBeanObject.getEntityBeanObjectProto(qEvent.oldBean));
        }
        builder.setOperation(qEvent.operation.getProto());
        return builder.build();
    }

    public static QEvent getQEvent(QEventProto qEventProto) throws Exception {
        Entity entity = Entity.getByName(qEventProto.getEntity());
        // Maps between the two enums by constant name, so both enums must share constant names;
        // otherwise valueOf throws IllegalArgumentException.
        EntityOperation operation = EntityOperation.valueOf(qEventProto.getOperation().name());
        EntityBeanObject bean = EntityBeanObject.getEntityBeanObject(qEventProto.getBean());
        EntityBeanObject oldBean = null;
        NavigationInfo navInfo = null;
        // Presence checks leave absent fields null, mirroring the null checks in getQEventProto.
        if (qEventProto.hasNavInfo()) {
            navInfo = NavigationInfo.getNavigationInfo(qEventProto.getNavInfo());
        }
        if (qEventProto.hasOldBean()) {
            oldBean = EntityBeanObject.getEntityBeanObject(qEventProto.getOldBean());
        }
        return new QEvent(entity, operation, navInfo, bean, oldBean);
    }
}
