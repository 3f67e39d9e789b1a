/*
 * Validates font entities for the API. On add it rejects disallowed type and flag combinations
 * and, for an uploaded font, checks that the referenced attachment matches this upload. On add and
 * update it rejects names with path or markup characters, and on update it caps the number of
 * enabled uploaded fonts. Each rule failure throws SDPAPIException with code 4001, so a value that
 * is returned is always the base validator's verdict.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontEntityValidator extends DefaultEntityValidator {

	public FontEntityValidator(Entity entity) throws Exception {
		super(entity);
	}
	/**
	 * Matches any one of / \ ' < > " and the next pattern matches a literal dot. For example
	 * "My.Font" and "a/b" are rejected, while "Arial Bold" passes.
	 */
	private static Pattern special_char_skip = Pattern.compile("([/\\\\\'<>\"])");
	private static Pattern dotts_char_skip = Pattern.compile("\\.");
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The base result is kept but not returned early, so the rules below still run and throw
		// even when it is false.
		boolean isValid = super.validate(diff, currentBean, apiRequest);
		if(apiRequest.operation.equals(EntityOperation.ADD)){
			// On add, getString and getBoolean need type, is_enabled and name to be present; a new
			// font can't be of the default type or start enabled.
			if ("default".equals(currentBean.getString("type"))) {
					isValid=false;
					throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.security.exception.value.invalid"),4001);
			}

			if(currentBean.getBoolean("is_enabled")){
				isValid=false;
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.security.exception.value.invalid"),4001);
			}

			// System fonts take no uploaded file, while newfontfile must name one.
			if("osfonts".equals(currentBean.getString("type")) && currentBean.has("font_file")){
				isValid=false;
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.security.exception.value.invalid"),4001);
			}

			if("newfontfile".equals(currentBean.getString("type"))){
				if(!currentBean.has("font_file")){
					isValid=false;
					throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.security.exception.value.invalid"),4001);
				}

				// The attachment lookup runs only when the base validation passed; otherwise the
				// false result is returned after the name check.
				if(isValid){
					isValid=fontfileValidate(currentBean,apiRequest);
					if(!isValid){
						throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.security.exception.value.invalid"),4001);
					}
				}
			}

			// The message lists the forbidden characters ../\'<> and " together with the localized
			// field name.
			if(special_char_skip.matcher(currentBean.getString("name")).find() || dotts_char_skip.matcher(currentBean.getString("name")).find()){
				isValid=false;
				String fontname=SDPAPIUtil.getI18NString("sdp.common.name");
				String namepattern="../\\'<>\"";
				throw new SDPAPIException(SDPAPIUtil.getI18NString("constraints.not.allowed.for.field.type", new String[] { namepattern, fontname }),4001);
			}
		}
		if(apiRequest.operation.equals(EntityOperation.UPDATE)){
			if(special_char_skip.matcher(currentBean.getString("name")).find() || dotts_char_skip.matcher(currentBean.getString("name")).find()){
				isValid=false;
				String fontname=SDPAPIUtil.getI18NString("sdp.common.name");
				String namepattern="../\\'<>\"";
				throw new SDPAPIException(SDPAPIUtil.getI18NString("constraints.not.allowed.for.field.type", new String[] { namepattern, fontname }),4001);
			}
			String type=currentBean.getString("type");
			if("default".equals(type) && diff.get("is_enabled").equals("null")){
				isValid=false;
				throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.security.exception.value.invalid"),4001);
			}

			if("newfontfile".equals(type)){
				// Only enabling an uploaded font triggers the count below.
				Boolean isenabled = currentBean.getBoolean("is_enabled");
				if(isenabled){
					// count the uploaded fonts that are already enabled
					JSONObject list_info=new JSONObject();
					list_info.put("get_total_count", true);
					JSONObject search_criteria=new JSONObject();
					// Lists fonts whose type contains newfontfile and whose is_enabled equals
					// true, asking for the total count.
					search_criteria.put("field","type").put("value","newfontfile").put("condition","contains");
					search_criteria.put("children",new JSONArray().put(new JSONObject().put("field","is_enabled").put("value",true).put("condition","eq").put("logical_operator", "and")));
					list_info.put("search_criteria",search_criteria);
					APIResult fontapiResult = SDPAPIUtil.invokeListAPICall("fonts", list_info, null, null, true, false).result;
					// If the list call does not succeed, the cap is not checked and the update
					// goes on.
					if(fontapiResult.er.getFinalStatus() == MessageType.SUCCESS){
						JSONObject response = fontapiResult.getResultJSON(EntityOperation.GET);
						JSONArray fontdata =response.optJSONArray("fonts");
						// Counts the fonts in the response: with two already enabled the update
						// passes, and with three or more it is rejected.
						if(fontdata.length() >= 3){
							isValid=false;
							throw new SDPAPIException(SDPAPIUtil.getI18NString("api.error.message.maximum.upload.limit"),4001);
						}
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * Loads the SDeskAttachment row for font_file.id and returns true only if all four checks
	 * pass: it was attached under the fonts module, its name equals the bean's filename, it was
	 * attached by the requesting user, and its content type is one of the five listed. All checks
	 * run, and any failure makes the result false. A missing row or any exception also gives
	 * false; the exception is printed, not thrown.
	 */
	private Boolean fontfileValidate(EntityBeanObject currentBean,APIRequest apiRequest) throws Exception{
		Boolean isValid=true;

		try{
			SelectQueryImpl sq = new SelectQueryImpl(new Table("SDeskAttachment"));
			sq.addSelectColumn(Column.getColumn("SDeskAttachment", "MODULE"));
			sq.addSelectColumn(Column.getColumn("SDeskAttachment", "CONTENTTYPE"));
			sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHEDBY"));
			sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
			sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));

			// 0 is the equality comparator
			sq.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),currentBean.getJSONObject("font_file").getLong("id"), 0));

			DataObject fontObj = ResourcesUtil.getInstance().get(sq);
			if (fontObj.containsTable("SDeskAttachment")) {
				Row row_data = fontObj.getRow("SDeskAttachment");
				ArrayList<String> fileTypes = new ArrayList<String>();
				fileTypes.add("application/x-font-ttf");
				fileTypes.add("application/x-font-otf");
				fileTypes.add("application/x-font-woff");
				fileTypes.add("application/x-font-woff2");
				fileTypes.add("application/octet-stream");

				String module = (String)row_data.get("MODULE");
				String contenttype = (String)row_data.get("CONTENTTYPE");
				Long attachedby = (Long)row_data.get("ATTACHEDBY");
				String attachmentname = (String)row_data.get("ATTACHMENTNAME");

				if(!"fonts".equals(module)){
					isValid=false;
				}

				// filename must be present in the bean and must match exactly, including case.
				if(!currentBean.getString("filename").equals(attachmentname)){
					isValid=false;
				}

				if(!apiRequest.userId.equals(attachedby)){
					isValid=false;
				}

				if(fileTypes.indexOf(contenttype)==-1){
					isValid=false;
				}
			}
			else{
				isValid=false;
			}
		}
		catch(Exception e){
			isValid=false;
			e.printStackTrace();
		}

		return isValid;
	}
}
