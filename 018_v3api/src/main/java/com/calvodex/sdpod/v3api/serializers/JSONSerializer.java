/*
 * Parses the decoded text as a JSONArray when its first character is '[' and as a JSONObject
 * otherwise. Encoding is inherited and uses toString.
 */
package com.calvodex.sdpod.v3api.serializers;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONSerializer extends DefaultSDPSerializer implements SDPSerializer
{

	@Override
	public Object fromBytes(byte[] data)
	{
		String object = (String) super.fromBytes(data);
		if(object.startsWith("["))
		{
			return new JSONArray(object);
		}
		else
		{
			return new JSONObject(object);
		}
	}

}
