/*
 * Lists entity operations, each paired with its lowercase HTTP method name.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation
{
	ADD("post"),
	UPDATE("put"),
	DELETE("delete"),
	GET("get")
	;
    
    private String httpmethod = null;
    
    EntityOperation(String httpmethod)
    {
        this.httpmethod = httpmethod;
    }
    
    public String getHttpMethod()
    {
        return this.httpmethod;
    }
    
    /**
     * Matches on the constant name, case-sensitive, so "ADD" finds ADD but "post" does not;
     * returns null when nothing matches.
     */
    public static EntityOperation getOperationForMethod(String method)
    {
        for(EntityOperation eo : EntityOperation.values())
            if(eo.name().equals(method))
            {
                return eo;
            }
        return null;
    }
}
