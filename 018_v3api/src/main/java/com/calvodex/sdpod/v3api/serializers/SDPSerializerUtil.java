/*
 * Registry that picks a serializer by exact class name and falls back to the plain-text serializer
 * for any name not registered.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SDPSerializerUtil
{
	private static final Map<String, SDPSerializer> SERIALIZER_MAP = new HashMap<>();
	static
	{
		// Keys are exact class names, so subclasses of QEvent or JSONObject are not matched and
		// get the default serializer.
		SERIALIZER_MAP.put(QEvent.class.getName(), new QEventSerializer());
		SERIALIZER_MAP.put(JSONObject.class.getName(), new JSONSerializer());
		SERIALIZER_MAP.put(Object.class.getName(), new DefaultSDPSerializer());
	}
	
	public static byte[] getBytes(Object object)
	{
		// Null serializes to an empty array, which the default serializer reads back as an empty
		// String rather than null.
		if(object == null)
		{
			return new byte[0];
		}
		SDPSerializer serializer = getSerializer(object.getClass().getName());
		return serializer.getBytes(object);
	}
	
	public static Object fromBytes(String className, byte[] data)
	{
		SDPSerializer serializer = getSerializer(className);
		return serializer.fromBytes(data);
	}
	
	private static SDPSerializer getSerializer(String className)
	{
		SDPSerializer serializer = SERIALIZER_MAP.get(className);
		if(serializer == null)
		{
			serializer = SERIALIZER_MAP.get(Object.class.getName());
		}
		return serializer;
	}
}
