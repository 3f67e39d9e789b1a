/*
 * Holds what was parsed from a request URI (the target entity and optional record id, the
 * operation, a named convenience operation with its parameter, navigation details and the first
 * path token) as public mutable fields.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class URIParseResult
{
   public EntityOperation operation;
   public Entity entity;
   public Long entityId;
   public String convenienceOperationName;
   public String convenienceOperationParam;
   public NavigationInfo navigationInfo;
   public String firstTokenInPath;
   /** The operation was named in the path without its leading underscore. */
   public boolean operationWithoutUnderscore;

   @Override
   public String toString()
   {
      // Prints only entity, id, convenience operation, its parameter and navigation; operation,
      // firstTokenInPath and the underscore flag are left out.
      return "{" + "name=" + this.entity + ", id=" + this.entityId + ", op=" + this.convenienceOperationName
            + ", opval=" + this.convenienceOperationParam + ", nav=" + this.navigationInfo + " }";
   }
}
