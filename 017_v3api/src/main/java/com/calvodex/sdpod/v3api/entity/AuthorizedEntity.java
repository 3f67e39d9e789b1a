/*
 * Plain holder for one authorisation result. Its public fields are set by the constructor and read
 * directly by AuthorizedEntities.get.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;

public class AuthorizedEntity {
	public Long id;	
	public Entity entity;
	public boolean isauthorized	=	false;
	public EntityOperation operation;
	public AuthorizedEntity(Long id, Entity entity, boolean isauthorized,EntityOperation oper){
		this.id	=	id;
		this.entity	=	entity;
		this.isauthorized	=	isauthorized;
		this.operation	=	oper;
	}
}
