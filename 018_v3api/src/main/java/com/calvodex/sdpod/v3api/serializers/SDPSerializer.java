/*
 * Contract for two-way conversion between objects and byte arrays, chosen per class by
 * SDPSerializerUtil.
 */
package com.calvodex.sdpod.v3api.serializers;

public interface SDPSerializer
{
	public byte[] getBytes(Object object);
	public Object fromBytes(byte[] data);
}
