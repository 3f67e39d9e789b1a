/*
 * Records the path of parents through which a nested entity is reached: each node holds a parent
 * entity, its id and the reference field, and links to the next node toward the root. notifyParent
 * passes a child's write to the parent's EntityHandler so mapping rows can be added. Path lookups,
 * clone and the protobuf conversion all walk the chain recursively from the nearest parent
 * outward. The parent bean is kept on the node only and is not part of toString, clone or the
 * protobuf form.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.proto.NavigationInfo.NavigationInfoProto;

import java.util.ArrayList;
import java.util.List;

/**
 * NavigationInfo contains information on parent entity and its id, reference field that connects to the rhs entity and a reference to its parent navigation info
 */
public class NavigationInfo implements Cloneable
{
	private Field refField = null;
	private Entity parentEntity = null;
	private Long parentId = null;
	private NavigationInfo grandParentInfo = null;
	private EntityBeanObject parentBean = null;
	public NavigationInfo(Entity parent, Long id, Field field, NavigationInfo ni)
	{
		this.parentEntity = parent;
		this.parentId = id;
		grandParentInfo = ni;
		refField = field;
	}
	
	public Field getRefField()
	{
		return refField;
	}
	public Entity getParentEntity()
	{
		return parentEntity;
	}
	public Long getParentId()
	{
		return parentId;
	}
	public NavigationInfo getGrandParentInfo()
	{
		return grandParentInfo;
	}
	public void notifyParent(DataObject dobj, Entity child, Object idValue, EntityOperation ep)throws Exception
    {
        // Does nothing unless entity, id and reference field are all set, and only when the
        // parent's handler is an EntityHandler.
        if(parentEntity!=null && parentId!=null && refField!=null)
		{
			APIHandler handler = parentEntity.getHandlerInstance();
			if(handler instanceof EntityHandler)
			{
				((EntityHandler)handler).addMappingRowsForSubEntity(this, child, dobj, idValue, ep);
			}
		}
    }

    @Override
    public String toString()
    {
        // Recurses through the grandparent, so the text covers the whole chain; ETagStore hashes
        // this text into its keys.
        return "{entity="+parentEntity+", id="+parentId+", field="+refField+", parent="+grandParentInfo+"}";
    }

    /**
     * Copies the chain by listing the nodes from nearest to root, then rebuilding from the root:
     * for A→B→C it builds C', then B'→C', then A'→B'→C' and returns A'. Parent beans are not
     * copied.
     */
    @Override
    public Object clone()
    {
        NavigationInfo navInfo = this;
        List<NavigationInfo> order = new ArrayList<>();
        order.add(navInfo);
        while(navInfo.grandParentInfo!=null){
            navInfo = navInfo.grandParentInfo;
            order.add(navInfo);
        }
        NavigationInfo toReturn = null;
        int length = order.size();
        for(int i=length-1;i>=0;i--){
            NavigationInfo nInfo = order.get(i);
            if(toReturn==null){
                toReturn = new NavigationInfo(nInfo.parentEntity, nInfo.parentId, nInfo.refField, null);
            }
            else{
                toReturn = new NavigationInfo(nInfo.parentEntity, nInfo.parentId, nInfo.refField, toReturn);
            }
        }
        return toReturn;
    }
    /**
     * Searches from the nearest parent toward the root.
     */
    public boolean isEntityInPath(String ename) {
    	if(this.parentEntity.getName().equals(ename)) {
    		return true;
    	}
    	if(this.grandParentInfo != null) {
    		return this.grandParentInfo.isEntityInPath(ename);
    	}
    	return false;
    }
    
    /**
     * When an entity appears more than once, the id of the occurrence nearest to this node is
     * returned; null if it does not appear.
     */
    public Long getEntityIdInPath(String ename) {
    	if(this.parentEntity.getName().equals(ename)) {
    		return this.parentId;
    	}
    	if(this.grandParentInfo != null) {
    		return this.grandParentInfo.getEntityIdInPath(ename);
    	}
    	return null;
    }
    
    public void setParentBean(EntityBeanObject eob) {
    	this.parentBean = eob;
    }
    
    public EntityBeanObject getParentBean() {
    	return this.parentBean;
    }
    
    /**
     * Unset entity, field or id are left unset in the builder, and the grandparent is converted
     * recursively.
     */
    public static NavigationInfoProto getNavigationInfoProto(NavigationInfo navInfo) {
    	NavigationInfoProto.Builder builder = NavigationInfoProto.newBuilder();
    	if(navInfo.parentEntity != null) {
    		builder.setParentEntity(navInfo.parentEntity.getName());
    	}
    	if(navInfo.refField != null) {
    		builder.setReferenceFeild(EntityFields.getAbsoluteName(navInfo.refField));
    	}
    	if(navInfo.parentId != null) {
    		builder.setParentId(navInfo.parentId);
    	}
    	if(navInfo.grandParentInfo != null) {
    		builder.setGrandParentInfo(getNavigationInfoProto(navInfo.grandParentInfo));
    	}
    	return builder.build();
    }
    
    /**
     * The reference field is resolved by its absolute name within the parent entity, matching how
     * getNavigationInfoProto wrote it.
     */
    public static NavigationInfo getNavigationInfo(NavigationInfoProto proto) {
    	Entity parentEntity = Entity.getByName(proto.getParentEntity());
    	Field refField = EntityFields.getFieldByAbsoluteName(parentEntity, proto.getReferenceFeild());
    	Long parentId = proto.getParentId();
    	NavigationInfo grandParentInfo = null;
    	if(proto.hasGrandParentInfo()) {
    		grandParentInfo = getNavigationInfo(proto.getGrandParentInfo());
    	}
    	return new NavigationInfo(parentEntity, parentId, refField, grandParentInfo);
    }
}
