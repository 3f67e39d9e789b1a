/*
 * Records one step of a nested API path as a linked chain: each node holds a parent entity, its
 * id, the field leading to the child, and the node above it. notifyParent lets the parent's
 * handler add mapping rows for a child, and the lookup methods walk the chain upward by entity
 * name.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;

public class NavigationInfo implements Cloneable{

	private Field refField					= null;
	private Entity parentEntity				= null;
	private Long parentId					= null;
	private NavigationInfo grandParentInfo	= null;
	/**
	 * Set only through setParentBean and not carried over by clone.
	 */
	private EntityBeanObject parentBean		= null;
	
	
	public NavigationInfo(Entity parent, Long id, Field field, NavigationInfo ni) {
		parentEntity		= parent;
		parentId			= id;
		grandParentInfo		= ni;
		refField			= field;
	}

	public Field getRefField() {
		return refField;
	}

	public Entity getParentEntity(){
		return parentEntity;
	}
	
	public Long getParentId(){
		return parentId;
	}
	
	public NavigationInfo getGrandParentInfo(){
		return grandParentInfo;
	}
	
	public void notifyParent(DataObject dobj, Entity child, Object idValue, EntityOperation ep) throws Exception {
		// Does nothing unless parent entity, id and field are all set, and only handlers
		// implementing EntityHandler are notified.
		if(parentEntity != null && parentId != null && refField != null){
			APIHandler handler = EntityLocator.getEntityHandler(parentEntity);
			
			if(handler instanceof EntityHandler){
				((EntityHandler)handler).addMappingRowsForSubEntity(this, child, dobj, idValue, ep);
			}
		}
	}


	@Override
	public String toString() {
		return "{entity=" + parentEntity + ", id=" + parentId + ", field=" + refField + ", parent=" + grandParentInfo + "}";
	}


	@Override
	public Object clone(){
		// Collects nodes from this one up to the root, then rebuilds from the root down, so the
		// copy keeps the same chain order without sharing nodes.
		List<NavigationInfo> order	= new ArrayList<NavigationInfo>();
		NavigationInfo navInfo		= this;
		
		order.add(navInfo);
		
		while(navInfo.grandParentInfo != null){
			navInfo	= navInfo.grandParentInfo;
			order.add(navInfo);
		}
		
		
		NavigationInfo nInfo, toReturn	= null;
		int length 						= order.size();

		for(int i = length-1;i>=0;i--){
			nInfo		= order.get(i);

			if(toReturn == null){
				toReturn= new NavigationInfo(nInfo.parentEntity, nInfo.parentId, nInfo.refField, null);
			}
			else{
				toReturn= new NavigationInfo(nInfo.parentEntity, nInfo.parentId, nInfo.refField, toReturn);
			}

		}

		return toReturn;
	}

	public boolean isEntityInPath(String ename){
		// Checks this node first, then recurses toward the root; each node on the way needs a
		// parent entity.
		if(parentEntity.getName().equals(ename)){
			return true;
		}
		if(grandParentInfo != null){
			return grandParentInfo.isEntityInPath(ename);
		}

		return false;
	}

	/**
	 * Returns the id held by the nearest node whose entity name matches, or null if none does.
	 */
	public Long getEntityIdInPath(String ename) {
		if (parentEntity.getName().equals(ename)) {
			return parentId;
		}

		if (grandParentInfo != null) {
			return grandParentInfo.getEntityIdInPath(ename);
		}
		return null;
	}

	public void setParentBean(EntityBeanObject eob) {
		parentBean = eob;
	}

	public EntityBeanObject getParentBean() {
		return parentBean;
	}
}
