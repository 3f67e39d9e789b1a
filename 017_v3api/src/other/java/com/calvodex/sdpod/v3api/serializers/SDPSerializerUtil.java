/*
 * Picks a serializer by a class name from a fixed map that is filled once at class load. When no
 * entry matches, it falls back to the serializer stored under Object. getBytes looks up the
 * object's exact runtime class, so subclasses get the fallback. fromBytes must therefore be given
 * the same class name the bytes were written under.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SDPSerializerUtil {

	private static final Map<String, SDPSerializer> SERIALIZER_MAP = new HashMap<>();

	static {
		SERIALIZER_MAP.put(QEvent.class.getName(), new QEventSerializer());
		SERIALIZER_MAP.put(EntityBeanObject.class.getName(), new EntityBeanObjectSerializer());
		SERIALIZER_MAP.put(JSONObject.class.getName(), new JSONSerializer());
		SERIALIZER_MAP.put(Object.class.getName(), new DefaultSDPSerializer());
	}

	public static byte[] getBytes(Object object) {
		if (object == null) {
			// Null is written as an empty array and never reaches a serializer.
			return new byte[0];
		}
		SDPSerializer serializer = getSerializer(object.getClass().getName());
		return serializer.getBytes(object);
	}

	public static Object fromBytes(String className, byte[] data) {
		SDPSerializer serializer = getSerializer(className);
		return serializer.fromBytes(data);
	}

	private static SDPSerializer getSerializer(String className) {
		SDPSerializer serializer = SERIALIZER_MAP.get(className);
		if (serializer == null) {
			serializer = SERIALIZER_MAP.get(Object.class.getName());
		}
		return serializer;
	}

}
