/*
 * Converts EntityBeanObject values to and from bytes through their protobuf form, as one of the
 * SDPSerializer implementations.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityBeanObjectSerializer implements SDPSerializer 
{
	public static final Logger LOGGER = Logger.getLogger(EntityBeanObjectSerializer.class.getName());

	@Override
	public byte[] getBytes(Object object) {
		EntityBeanObject ebo = (EntityBeanObject) object;
		return EntityBeanObject.getEntityBeanObjectProto(ebo).toByteArray();
	}

	@Override
	public Object fromBytes(byte[] data) {
		EntityBeanObject ebo = null;
		try 
		{
			// Any parse or conversion failure is logged at INFO and gives null instead of an
			// exception, so callers must handle a null result.
			ebo = EntityBeanObject.getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.parseFrom(data));
		} 
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while parsing data from bytes",e);
		}
		return ebo;
	}

}
