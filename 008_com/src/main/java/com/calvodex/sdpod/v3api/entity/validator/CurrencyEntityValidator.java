package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class CurrencyEntityValidator extends DefaultEntityValidator {

	public CurrencyEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}

		// Both flags are compared by their string form, so Boolean true and "true" both count. A
		// missing value becomes "null" and reads as false.
		Boolean isfromdelete = "true".equals(String.valueOf(apiRequest.getTransientValue("isDeleteCall"))) ? true : false; // To check if it is called from currency delete
		Boolean changeBase = "true".equals(String.valueOf(apiRequest.getTransientValue("changeBase"))) ? true : false; // Denotes base currency change
		// Delete calls and base-currency changes skip every field check below.
		if(!isfromdelete && !changeBase) {
			// Other calls must carry a "currency" object in the input JSON.
			JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("currency");
			// The base currency's exchange rate cannot change, and its symbol must be present in
			// the input.
			if (currentBean.optBoolean("is_base_currency")) {
				if(diff.containsKey("exchange_rate")){											// Checking for base currency exchange rate change
					throw new SDPAPIException("sdp.currency.basecurrency.exchangerate.error",4001,"exchange_rate");
				}
				if (!inputJson.has("symbol")) {													// Checking for base currency symbol if missing throw exception
					throw new SDPAPIException("sdp.currency.symbol.validation.error",4001,"symbol");
				}
			}
			// A currency that is not frequent needs both exchange_rate and symbol in the input.
			if (!currentBean.optBoolean("is_frequent_currency") && (!inputJson.has("exchange_rate") || 
																	!inputJson.has("symbol"))) {  // Checking if exchange_rate or symbol not  exists in case of adding new currency
				throw new SDPAPIException("sdp.currency.addnew.validation.error",4001);
			}
			// A rate that is sent must be positive, so 0 and negative values are rejected.
			if (inputJson.has("exchange_rate") && inputJson.optDouble("exchange_rate") <= 0) {
				throw new SDPAPIException("ae.exchangeRate.validation.jserr",4001,"exchange_rate");
			}
		}
		return true;
	}
}
