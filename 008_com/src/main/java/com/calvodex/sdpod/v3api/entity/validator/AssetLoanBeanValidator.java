/*
 * Checks an asset loan and copies its shared values down to each loaned asset row. Date columns
 * are normalized first; unless basic validation is skipped, extended_to defaults to the loan end,
 * Expired statuses become On Loan and extending a Closed loan fails. On add, every loaned asset
 * must be a real asset, loanable and at one common site, which is then set on the loan, and each
 * row gets the loan's start, end and comments. On update, unreturned rows take changed extended_to
 * and comments. The base validator runs last and gives the result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanBeanValidator extends DefaultEntityValidator {
	public AssetLoanBeanValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		AssetLoanBean bean = (AssetLoanBean) currentBean;
		
		// Date normalization runs before the skip check, so it happens even when basic validation
		// is skipped.
		JSONArray dateColumns = new JSONArray().put("extended_to"). put("start_time").put("end_time").put("created_on");
		AssetLoanUtil.getInstance().updateDateTime(bean, dateColumns);
		
		if (req.requestPolicy.skipBasicValidation)
			return true;

		EntityOperation operation = req.operation;
		JSONObject start_time = bean.getLoanStart();
		JSONObject end_time = bean.getLoanEnd();
		JSONObject extendedTo = bean.getExtendedTo();
		// With no extended_to, the update branch, which reads extended_to as each row's end time,
		// falls back to the loan end.
		if (extendedTo == null) {
			bean.setExtendedTo(bean.getLoanEnd());
		}
		String comments = bean.getComments();

		String status = bean.getStatus();
		// A status containing Expired is stored back as On Loan before the closed-loan check
		// below.
		if(status.contains("Expired")) {
			status="On Loan";
			bean.setStatus(status);
		}
		if (operation == EntityOperation.UPDATE && diff.containsKey("extended_to")
				&& bean.getStatus().equals("Closed")) {
			throw new SDPAPIException("sdp.asset.loan.extend.closedloan.failure", 4001,
					"extended_to");
		}

		// site carries the first asset's site across iterations so each later asset is compared
		// against it.
		Long site = null;
		JSONArray loaned_assets = bean.getLoanedAssets();
		for (int i = 0; i < loaned_assets.length(); i++) {
			JSONObject loaned_asset = loaned_assets.optJSONObject(i);
			if (loaned_asset != null) {
				loaned_asset.put("start_time", start_time);
				if (operation == EntityOperation.ADD) {
					JSONObject loan_res_JSON = loaned_asset.optJSONObject("asset");
					if (loan_res_JSON != null) {
						Long resourceId = loan_res_JSON.optLong("id");
						// optLong gives 0 for a missing id, and such entries skip every asset
						// check.
						if (resourceId != 0) {
							if (!AssetUtil.getInstance().isAsset(resourceId)) {
								throw new SDPAPIException("sdp.asset.loan.add.component.failure",
										4001, "asset");
							}
							Long assetSite = AssetUtil.getInstance().getResourceSite(resourceId);
							Boolean ignore_site_validation = false;
							// The ignore_site_validation value counts only when its string form is
							// exactly true; then the bean's own site is used and no cross-asset
							// comparison is made.
							if (req.getTransientValue("ignore_site_validation") != null) {
								ignore_site_validation = "true"
										.equals(String.valueOf((Object) req.getTransientValue("ignore_site_validation")));
							}
							if (ignore_site_validation) {
								site = bean.getSiteID();
							} else {
								// Example: assets at sites 5 and 5 pass; assets at 5 then 7 throw
								// on the second, naming site.
								if (site != null && !site.equals(assetSite)) {
									throw new SDPAPIException("sdp.asset.loan.add.site.failure",
											4001, "site");
								}
								site = assetSite;
							}
							// This flag holds whether the ignore_validation value is true; only
							// when it is not is the loanable check run.
							Boolean isAssetLoanable = "true"
									.equals(String.valueOf((Object) req.getTransientValue("ignore_validation")));
							if (!isAssetLoanable) {
								if (!AssetLoanUtil.getInstance().isAssetLoanable(resourceId)) {
									throw new SDPAPIException("sdp.asset.loan.add.failure",
											4001, "loaned_assets");
								}
							}
						}
						// Site is written for every add entry with an asset object, even one whose
						// id was 0, in which case the last known site, possibly null, is written.
						bean.setSite(site);
					}
					loaned_asset.put("end_time", end_time);
					loaned_asset.put("comments", comments);
				} else if (operation == EntityOperation.UPDATE) {

					// Child rows are left untouched when the skipChildUpdate value is Boolean
					// true.
					Boolean skipChildUpdate = req.getTransientValue("skipChildUpdate") != null
							&& ((Boolean) req.getTransientValue("skipChildUpdate"));
					if (!skipChildUpdate) {
						currentBean.insertTrackedKey("loaned_assets");
						end_time = bean.getExtendedTo();
						// Returned assets keep their end time and comments; others pick up
						// extended_to and comments only when those fields appear in the diff.
						Boolean is_returned = loaned_asset.optBoolean("is_returned");
						if (!is_returned) {
							if (diff.containsKey("extended_to")) {
								loaned_asset.put("end_time", end_time);
							}
							if (diff.containsKey("comments")) {
								loaned_asset.put("comments", comments);
							}
						}
					}
				}

			}
		}
		// Base validation runs last, after the child rows have been filled in.
		return super.validate(diff, currentBean, req);
	}
}
