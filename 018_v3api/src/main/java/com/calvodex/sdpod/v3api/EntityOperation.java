/*
 * Lists the four entity operations. Each is tied to its lower-case HTTP method name and to the
 * matching operation value of the queued-event protobuf message.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.proto.Qevent;

public enum EntityOperation {
	ADD("post") {
		@Override
		public Qevent.QEventProto.EntityOperationProto getProto() {
			return Qevent.QEventProto.EntityOperationProto.ADD;
		}
	},
	UPDATE("put") {
		@Override
		public Qevent.QEventProto.EntityOperationProto getProto() {
			return Qevent.QEventProto.EntityOperationProto.UPDATE;
		}
	},
	DELETE("delete") {
		@Override
		public Qevent.QEventProto.EntityOperationProto getProto() {
			return Qevent.QEventProto.EntityOperationProto.DELETE;
		}
	},
	GET("get") {
		@Override
		public Qevent.QEventProto.EntityOperationProto getProto() {
			return Qevent.QEventProto.EntityOperationProto.GET;
		}
	};
	
	private String httpmethod;
	
	private EntityOperation(String m) {
		httpmethod= m;
	}	
	
	public String getHttpMethod() {
		return httpmethod;
	}

	public abstract Qevent.QEventProto.EntityOperationProto getProto();
	/**
	 * Matching is case-sensitive, so "POST" returns null, as does any unknown name. A null method
	 * throws NullPointerException from the string switch.
	 */
	public static EntityOperation getOperationForMethod(String method) {
		switch(method) {
			case "post": return ADD;
		
			case "put": return UPDATE;
			
			case "get": return GET;
				
			case "delete": return DELETE;
		}
		return null;
	}
	
}
