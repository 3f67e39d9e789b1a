/*
 * Carries one entity event (entity, operation, bean and optional navigation info) and converts it
 * to and from the generated QEventProto message. getQEventProto writes the entity by name and the
 * operation in its proto form. getQEvent resolves them back through Entity.getByName and an enum
 * lookup by constant name, so a round trip needs both enums to share constant names.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.proto.Qevent;

public class QEvent
{
	public Entity entity;
	public EntityOperation operation;
	public EntityBeanObject bean;
	public NavigationInfo navInfo;
	
	public QEvent(Entity entity, EntityOperation operation, EntityBeanObject bean, NavigationInfo navInfo)
	{
		this.entity = entity;
		this.operation = operation;
		this.bean = bean;
		this.navInfo = navInfo;
	}
	public Entity getEntity()
	{
		return entity;
	}
	public EntityOperation getOperation()
	{
		return operation;
	}
	public EntityBeanObject getBean()
	{
		return bean;
	}
	public NavigationInfo getNavInfo()
	{
		return navInfo;
	}
	
	public static Qevent.QEventProto getQEventProto(QEvent qEvent)
	{
		Qevent.QEventProto.Builder builder = Qevent.QEventProto.newBuilder();
		// Entity and bean are dereferenced with no null check, and operation is dereferenced
		// below, so a QEvent with a null entity or operation throws NullPointerException here;
		// only navInfo is optional.
		builder.setEntity(qEvent.entity.getName()).setBean(EntityBeanObject.getEntityBeanObjectProto(qEvent.bean));
		if(qEvent.navInfo != null)
		{
			builder.setNavInfo(NavigationInfo.getNavigationInfoProto(qEvent.navInfo));
		}
		builder.setOperation(qEvent.operation.getProto());
		Qevent.QEventProto qEventProto = builder.build();
		return qEventProto;
	}
	
	public static QEvent getQEvent(Qevent.QEventProto qEventProto) throws Exception
	{
		Entity entity = Entity.getByName(qEventProto.getEntity());
		// valueOf throws IllegalArgumentException when the proto constant name has no matching
		// EntityOperation constant.
		EntityOperation operation = EntityOperation.valueOf(qEventProto.getOperation().name());
		EntityBeanObject bean = EntityBeanObject.getEntityBeanObject(qEventProto.getBean());
		NavigationInfo navInfo = null;
		// hasNavInfo keeps absent navigation info as null instead of a default message, mirroring
		// the null check on the write side.
		if(qEventProto.hasNavInfo())
		{
			navInfo = NavigationInfo.getNavigationInfo(qEventProto.getNavInfo());
		}
		return new QEvent(entity, operation, bean, navInfo);
	}
}
