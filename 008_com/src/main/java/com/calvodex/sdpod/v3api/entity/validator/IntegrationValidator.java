/*
 * Validates integration action entities. For "app_action", a value flagged is_encrypted is first
 * encrypted, then the base validation runs, and then ADD and UPDATE requests have their key and
 * value checked by action type. For "app_service_action", the nested actions array is counted per
 * type against fixed or configured limits. The same branch enforces minimum counts and caps the
 * payload length. The private match helper requires a full-string regex match.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationValidator extends DefaultEntityValidator {
	
	public IntegrationValidator(Entity entity) {
              super(entity);
         }

	@Override 
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, 
                                  APIRequest apiRequest) throws Exception 
	{
	        // Encryption runs before the base validation, so the base checks and the stored bean
	        // see the encrypted value.
	        if("app_action".equals(entity.getName())){
	          currentBean=encryptValues(apiRequest,currentBean);
	        }
		if(!super.validate(diff, currentBean,apiRequest)){
                        return false;
                }

		ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

                if("app_action".equals(entity.getName()))
				{
                            EntityOperation operation = apiRequest.operation;
			    if(operation.equals(EntityOperation.ADD)||operation.equals(EntityOperation.UPDATE))
			    {
			      // Types other than the three cases below pass through the switch with no key or
			      // value check.
			      switch(currentBean.get("type").toString())
		              {
			      	case "request_params":
                                     if("http_method".equals(currentBean.optString("key")))
				     {
				       // Only these five uppercase methods are accepted, and the whole value must
				       // match, so "get" or "GETX" is rejected.
				       if(!match("GET|DELETE|POST|PUT|PATCH",currentBean.optString("value")))
					  throw new SDPAPIException("sdp.api.security.exception.method.invalid",4001);
				     }
				     else if("url".equals(currentBean.optString("key")))
				     {
					// A url that does not match the http or https pattern is rejected only when it
					// is shorter than 2048 characters.
					if(!match("http[s]?://(?:[a-zA-Z]|[0-9]|[$-{}_@.&+]|[!*\\(\\),]|(?:%[0-9a-fA-F][0-9a-fA-F]))+",currentBean.optString("value")))
					{
					        if(currentBean.optString("value").length()<2048){
						  throw new SDPAPIException("api.common.invalid_url",4001);
				                }
					}
				     }
				     else
					throw new SDPAPIException("sdp.api.security.exception.value.invalid",4001); 
			             break;
			
				case "auth_details":
				     // Here auth_mechanism must be exactly "basic" or "No Auth". Usernames and
				     // passwords are accepted without a value check, and any other key is
				     // rejected.
				     if("auth_mechanism".equals(currentBean.optString("key")))
				     {
				       if(!match("basic|No Auth",currentBean.optString("value")))
					       throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.security.pattern.notmatched", new Object[]{"auth_mechanism"}),4001);
				     }
				     else if("username".equals(currentBean.optString("key"))|| "password".equals(currentBean.optString("key")))
				     {
				     }
				     else
					    throw new SDPAPIException("sdp.api.security.exception.value.invalid",4001);
				     break;

				case "payload_params":
                                     // Only payload_data_type is allowed here, and it must be
                                     // form_encode or raw_json.
                                     if("payload_data_type".equals(currentBean.optString("key")))
				     {
				       if(!match("form_encode|raw_json",currentBean.optString("value")))
				              throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.security.pattern.notmatched", new Object[]{"payload_data_type"}),4001);
				     }
				     else
					    throw new SDPAPIException("sdp.api.security.exception.value.invalid",4001);
				     break;
			    }

			}
		}
		else if("app_service_action".equals(entity.getName()))
		{
             // Holds a counter and a ceiling per action type: url_params and request_headers take
             // their ceilings from the integration global config, request_params allows 2,
             // payload_params 1 and auth_details 3.
             JSONObject count=new JSONObject().put("url_params",new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PARAMS", "integration"))).put("count", 0))
					      .put("request_headers",new JSONObject().put("max_count", new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HEADER", "integration"))).put("count", 0))
					       .put("request_params",new JSONObject().put("max_count", 2).put("count", 0))
					   .put("payload_params",new JSONObject().put("max_count", 1).put("count", 0))
					       .put("auth_details",new JSONObject().put("max_count", 3).put("count", 0));
             JSONArray actions=currentBean.getJSONArray("actions");

			for(int i=0;i<actions.length();i++){
				// An action whose type is not one of the five keys makes getJSONObject throw, so
				// unknown types fail the request.
				JSONObject obj=count.getJSONObject(actions.getJSONObject(i).optString("type"));
				obj.put("count", obj.getLong("count")+1);
				// The limit is checked after each increment, so a third request_params action
				// raises its count to 3, above 2, and throws at once.
				if(obj.getLong("max_count")<obj.getLong("count")){
					throw new SDPAPIException(SDPAPIUtil.getI18NString("common.limit.message", new Object[]{actions.getJSONObject(i).optString("type")}),4001);
				}

			}
			// Together with the ceiling of 2, this requires exactly two request_params actions.
			if(count.getJSONObject("request_params").getLong("count")<2)
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{"request_params"}),4001);	
			if(count.getJSONObject("auth_details").getLong("count")<1)
			{
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{"auth_details"}),4001);
			}
			if(count.getJSONObject("payload_params").getLong("count")<1)
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{"payload_params"}),4001);
			// The configured value is in megabytes, with "3" passed as the default; at 3 the cap
			// is 3 * 1024 * 1024 = 3145728 characters of payload text.
			if(currentBean.optString("payload").length()>(new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_PAYLOAD", "integration","3"))*1024*1024))
				throw new SDPAPIException(SDPAPIUtil.getI18NString("common.limit.message", new Object[]{"payload"}),4001);


		}
                
		
		return true;
	}

/**
 * Replaces the bean's value with its encrypted form when is_encrypted is true and returns the same
 * bean. apiRequest must be a SubApiRequest, because the fromWebClient flag is read from its parent
 * request. When that flag is true, the value arrives RSA-encrypted and is decrypted before being
 * re-encrypted. A missing flag fails on unboxing; it and any other exception are printed and
 * rethrown as a 4001 invalid-value error.
 */
private EntityBeanObject encryptValues(APIRequest apiRequest, EntityBeanObject dobj) throws Exception{ 
	try {
         if(dobj.has("is_encrypted")&&dobj.getBoolean("is_encrypted")) {
            String value=dobj.getString("value");
            if((Boolean) ((APIRequest.SubApiRequest) apiRequest).getParentRequest().getTransientValue("fromWebClient")) {
              value = SecurityUtil.getInstance().decryptDataWithRSA(value);
            }
            dobj.put("value",IntegrationUtil.getInstance().getEncriptedValue(value));
          }
      return dobj;
} catch (Exception e){
           e.printStackTrace();
           throw new SDPAPIException("sdp.api.security.exception.value.invalid",4001);
}
}

/**
 * Compiles the pattern on every call and uses matches(), so the entire value must fit the regex; a
 * null value returns false.
 */
private boolean match(String regex, String value) {
      Pattern p = Pattern.compile(regex);
      if(value==null)
	      return false;
      Matcher m=p.matcher(value);
      return m.matches();
}

}
