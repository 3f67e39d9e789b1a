/*
 * Keeps a list of authorisation results, each keyed by an id, an entity and an operation. add
 * appends without checking for duplicates, and get scans the list in insertion order, so the
 * earliest matching entry is the one returned.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedEntities {
	
	List<AuthorizedEntity> authorizedEntities	=	new ArrayList<AuthorizedEntity>();
	
	public void  add(Long id, Entity entity, boolean isauthorized,EntityOperation oper){
		AuthorizedEntity authEntity	=	new AuthorizedEntity( id,  entity,  isauthorized, oper);
		authorizedEntities.add(authEntity);
	}

	public AuthorizedEntity get(Long id,Entity entity,EntityOperation operation){
		
		for(AuthorizedEntity auth:authorizedEntities){
			// Entities are matched by name, not by reference; ids and operations are matched with
			// equals.
			if(auth.id.equals(id) && auth.entity.getName().equals(entity.getName()) && auth.operation.equals(operation)){
				return auth;
			}
		}
		// Returns null when no entry matches, and also when the list is empty.
		return null;
	}
}
