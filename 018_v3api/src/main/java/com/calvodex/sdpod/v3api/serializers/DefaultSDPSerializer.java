/*
 * Converts objects to bytes through toString, and bytes back to a String, both with the platform
 * default charset.
 */
package com.calvodex.sdpod.v3api.serializers;

public class DefaultSDPSerializer implements SDPSerializer
{

	@Override
	public Object fromBytes(byte[] data)
	{
		return new String(data);
	}

	@Override
	public byte[] getBytes(Object object)
	{
		return object.toString().getBytes();
	}
}
