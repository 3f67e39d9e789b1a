package com.calvodex.sdpod.v3api;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * This is a dummy implementation.
 */

public class XMLJSONConverter
{

   // Always returns an empty JSONObject; the element is not read.
   public static JSONObject convertToJSON(Element element)
   {
      // Each call gets a new, separate JSONObject.
      return new JSONObject();
   }

}
