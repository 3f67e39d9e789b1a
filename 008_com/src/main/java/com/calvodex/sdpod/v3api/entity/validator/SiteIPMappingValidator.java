/*
 * Validates and normalizes the ipaddress field of a site-to-IP mapping on add and update. After
 * confirming the referenced site, it splits the comma-separated input into single addresses and
 * dash ranges and checks each for format, order and the loopback value. Stored SiteIPMapping rows
 * selected by a SITEID criterion are parsed the same way, and every input entry is tested for
 * clashes with them. Surviving entries are rewritten in canonical dotted form and joined back into
 * the bean, so the saved value can differ in spelling and order from what was sent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SiteIPMappingValidator extends DefaultEntityValidator {

	public SiteIPMappingValidator(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(SiteIPMappingValidator.class.getName());

	/**
	 * Runs the base validation first and returns its result unchanged. Every rule below reports
	 * failure only by throwing SDPAPIException, and on success it rewrites ipaddress in the bean.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		boolean valid = super.validate(diff, currentBean, req);
		EntityOperation entityOperation = req.operation;
		// Any other operation, or a null one, skips all IP checks.
		if (entityOperation != null
				&& (entityOperation.equals(EntityOperation.ADD) || entityOperation.equals(EntityOperation.UPDATE))) {
			logger.log(Level.INFO, "Entering ADD/UPDATE operation in SiteIPMappingvalidator-----------------");
			// currentObject is the same object as the bean, so the put at the end changes the
			// request's data.
			JSONObject currentObject = currentBean;
			// Input entries go to the check* sets, and entries parsed from stored rows go to
			// singleIP and rangeIP. Ranges are kept as "low-high" strings and split again on '-'
			// whenever they are compared.
			HashSet<String> checkSingleIP = new HashSet<>();
			HashSet<String> checkRangeIP = new HashSet<>();
			HashSet<String> singleIP = new HashSet<>();
			HashSet<String> rangeIP = new HashSet<>();
			String fullIP = null;
			Long siteId = null;
			// A blank or whitespace-only ipaddress counts as missing.
			if (currentObject.has("ipaddress") && currentObject.getString("ipaddress") != null
					&& !"".equals(currentObject.getString("ipaddress").trim())) {
				fullIP = currentObject.getString("ipaddress");
			} else {
				logger.log(Level.INFO, "IP Address not provided");
				throw new SDPAPIException(4012, "ipaddress");
			}
			// site must be an object whose id parses as a long. An absent, blank or non-numeric id
			// raises the same 4012 error on site.
			if (currentObject.has("site")) {
				if (currentObject.getJSONObject("site").has("id") && currentObject.getJSONObject("site").getString("id") != null
						&& !"".equals(currentObject.getJSONObject("site").getString("id").trim())) {
					try {
						siteId = Long.parseLong(currentObject.getJSONObject("site").getString("id"));
					} catch (Exception e) {
						logger.log(Level.INFO, "Error while obtaining Site id");
						throw new SDPAPIException(4012, "site");
					}
				} else {
					logger.log(Level.INFO, "Site not provided");
					throw new SDPAPIException(4012, "site");
				}
			} else {
				logger.log(Level.INFO, "Site not provided");
				throw new SDPAPIException(4012, "site");
			}

			if (fullIP == null || siteId == null) {
				if (fullIP == null) {
					logger.log(Level.INFO, "IP Address not provided");
					throw new SDPAPIException(4012, "ipaddress");
				}

				if (siteId == null) {
					logger.log(Level.INFO, "Site not provided");
					throw new SDPAPIException(4012, "site");
				}

			} else {
				logger.log(Level.INFO, "Started Validating input IP Addresses in SiteIPMappingvalidator-----------------");
				SelectQuery sqlSite = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				sqlSite.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
				sqlSite.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
				Criteria siteCheck = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
				siteCheck = siteCheck.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
				sqlSite.setCriteria(siteCheck);
				DataObject dobSite = DataAccessUtil.getInstance().get(sqlSite);
				// A result without the SiteDefinition table means no row matched the SITEID and
				// ISDELETED criteria, and the site is rejected.
				if (dobSite != null && !dobSite.containsTable("SiteDefinition")) {//when site id provided is invalid
					throw new SDPAPIException(4011, "site");
				}
				// Entries are comma separated and trimmed. An input of ",," has no tokens, so
				// neither set gets an entry and the empty check near the end throws.
				StringTokenizer regexcsIP = new StringTokenizer(fullIP, ",");
				while (regexcsIP.hasMoreElements()) {

					String regexip = ((String) regexcsIP.nextElement()).trim();

					StringTokenizer regexipRange = new StringTokenizer(regexip, "-");

					// Exactly two dash-separated parts make a range; any other count is validated
					// as a single address.
					int counts = regexipRange.countTokens();

					if (counts == 2) {
						String regexip2 = null;
						String regexip1 = (String) regexipRange.nextElement();
						String regexip2Temp = (String) regexipRange.nextElement();

						if (!AssetUtil.getInstance().isValidIp(regexip1)) {
							logger.log(Level.INFO, "Invalid IP range");
							throw new SDPAPIException(4001, "ipaddress");
						}

						int i = 0;
						String iparr[] = new String[4];

						StringTokenizer ipSplit = new StringTokenizer(regexip1, ".");
						while (ipSplit.hasMoreTokens()) {
							iparr[i++] = ipSplit.nextToken();
						}

						// The end of a range may give only its last one, two or three octets
						if (Pattern.matches("25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?", regexip2Temp)) {
							regexip2 = iparr[0] + "." + iparr[1] + "." + iparr[2] + "." + regexip2Temp;
						} else if (Pattern.matches("(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)", regexip2Temp)) {
							regexip2 = iparr[0] + "." + iparr[1] + "." + regexip2Temp;

						} else if (Pattern.matches("(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)", regexip2Temp)) {
							regexip2 = iparr[0] + "." + regexip2Temp;
						} else {
							regexip2 = regexip2Temp;
						}

						// The expanded end is validated too, and the error text shows the expanded
						// form.
						if (!AssetUtil.getInstance().isValidIp(regexip2)) {
							logger.log(Level.INFO, "Invalid IP range");
							throw new SDPAPIException(4001, "ipaddress: " + regexip1 + "-" + regexip2);
						}

						if (IpUtil.getAddrLong(regexip1) >= IpUtil.getAddrLong(regexip2)) {
							logger.log(Level.INFO, "Invalid IP range");
							throw new SDPAPIException(4001, "ipaddress: " + regexip1 + "-" + regexip2);
						}

						// 2130706433 is 127.0.0.1 (loopback)
						if (2130706433L >= IpUtil.getAddrLong(regexip1) && 2130706433L <= IpUtil.getAddrLong(regexip2)) {
							logger.log(Level.INFO, "Invalid IP range");
							throw new SDPAPIException(4001, "ipaddress: " + regexip1 + "-" + regexip2);
						}
						// Stored with the expanded end, so the overlap checks and normalization
						// below never see shorthand.
						checkRangeIP.add(regexip1 + "-" + regexip2);
					} else {
						if (!AssetUtil.getInstance().isValidIp(regexip)) {
							logger.log(Level.INFO, "Invalid IP");
							throw new SDPAPIException(4001, "ipaddress");
						}

						if (2130706433L == IpUtil.getAddrLong(regexip)) {
							logger.log(Level.INFO, "Invalid IP");
							throw new SDPAPIException(4001, "ipaddress: " + regexip);
						}

						checkSingleIP.add(regexip);
					}
				}
			}

			logger.log(Level.INFO, "Started fetching Already assigned Ip addresses in SiteIPMappingvalidator-----------------");
			// Each selected row's IPADDRESS is a comma list in the same format. A stored range
			// needs a full end address, because no shorthand expansion is applied here.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
			sql.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
			sql.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
			sql.setCriteria(new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), siteId, 1));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if (dob != null && dob.containsTable("SiteIPMapping")) {
				Iterator iter = dob.getRows("SiteIPMapping");
				while (iter.hasNext()) {
					Row r = (Row) iter.next();
					String alreadyAssignedIPs = (String) r.get("IPADDRESS");

					StringTokenizer csAlreadyAssignedip = new StringTokenizer(alreadyAssignedIPs, ",");
					while (csAlreadyAssignedip.hasMoreElements()) {
						String alreadyAssignedIP = ((String) csAlreadyAssignedip.nextElement()).trim();

						StringTokenizer alreadyAssignedIPRange = new StringTokenizer(alreadyAssignedIP, "-");

						int count = alreadyAssignedIPRange.countTokens();

						if (count == 2) {

							String alreadyAssignedIP1 = (String) alreadyAssignedIPRange.nextElement();
							String alreadyAssignedIP2 = (String) alreadyAssignedIPRange.nextElement();

							// Malformed or non-ascending stored entries abort the request with
							// 4004 rather than being skipped.
							if (!AssetUtil.getInstance().isValidIp(alreadyAssignedIP1)) {
								logger.log(Level.INFO, "Invalid IP Range(in DB)");
								throw new SDPAPIException(4004, "ipaddress");
							}

							if (!AssetUtil.getInstance().isValidIp(alreadyAssignedIP2)) {
								logger.log(Level.INFO, "Invalid IP Range(in DB)");
								throw new SDPAPIException(4004, "ipaddress");
							}

							if (IpUtil.getAddrLong(alreadyAssignedIP1) >= IpUtil.getAddrLong(alreadyAssignedIP2)) {
								logger.log(Level.INFO, "Invalid IP range(in DB)");
								throw new SDPAPIException(4004, "ipaddress");
							}

							rangeIP.add(alreadyAssignedIP1 + "-" + alreadyAssignedIP2);
						} else {

							if (!AssetUtil.getInstance().isValidIp(alreadyAssignedIP)) {
								logger.log(Level.INFO, "Invalid IP Range(in DB)");
								throw new SDPAPIException(4004, "ipaddress");
							}

							singleIP.add(alreadyAssignedIP);
						}
					}
				}
			}
			logger.log(Level.INFO, "Started Comparing Ip address from input_data with already assigned Ip addresses in SiteIPMappingvalidator-----------------");
			// Each input address must equal no stored single address and fall in no stored range.
			// Equality is tested on the getAddrLong form, not on the string.
			for (String ip : checkSingleIP) {

				Long check = IpUtil.getAddrLong(ip);

				Iterator<String> ite = singleIP.iterator();
				while (ite.hasNext()) {

					String lowHigh = (String) ite.next();
					if (IpUtil.getAddrLong(lowHigh) == check) {
						logger.log(Level.INFO, "Already Present IPaddress");
						throw new SDPAPIException(4008, "ipaddress:" + ip);
					}
				}

				Iterator<String> ite2 = rangeIP.iterator();
				while (ite2.hasNext()) {

					String lowHigh = (String) ite2.next();

					StringTokenizer alreadyAssignedIPRange = new StringTokenizer(lowHigh, "-");
					String lowIp = (String) alreadyAssignedIPRange.nextElement();
					String highIp = (String) alreadyAssignedIPRange.nextElement();

					if (IpUtil.isAddressInRange(ip, lowIp, highIp)) {
						logger.log(Level.INFO, "Already Present IPaddress");
						throw new SDPAPIException(4008, "ipaddress:" + ip);
					}

				}

			}

			for (String ip : checkRangeIP) {

				StringTokenizer ipRange = new StringTokenizer(ip, "-");
				String ip1 = (String) ipRange.nextElement();
				String ip2 = (String) ipRange.nextElement();

				Iterator<String> iterate = rangeIP.iterator();
				while (iterate.hasNext()) {
					String lowHighIpAddr = iterate.next();
					StringTokenizer alreadyAssignedIPAddrRange = new StringTokenizer(lowHighIpAddr, "-");
					String lowIpAddr = (String) alreadyAssignedIPAddrRange.nextElement();
					String highIpAddr = (String) alreadyAssignedIPAddrRange.nextElement();

					if (IpUtil.isAddressInRange(ip1, lowIpAddr, highIpAddr) || IpUtil.isAddressInRange(ip2, lowIpAddr, highIpAddr)) {
						logger.log(Level.INFO, "Already Present IPaddress_Range");
						throw new SDPAPIException(4008, "ipaddress:" + ip);
					}

					if (IpUtil.getAddrLong(ip1) <= IpUtil.getAddrLong(lowIpAddr) && IpUtil.getAddrLong(ip2) >= IpUtil.getAddrLong(highIpAddr)) {
						logger.log(Level.INFO, "Already Present IPaddress_Range");
						throw new SDPAPIException(4008, "ipaddress:" + ip);
					}
				}

				Iterator<String> iterate2 = singleIP.iterator();
				while (iterate2.hasNext()) {
					String lowHighIpAddr2 = iterate2.next();

					// A stored single address lying within the input range is a clash too.
					if (IpUtil.isAddressInRange(lowHighIpAddr2, ip1, ip2)) {
						logger.log(Level.INFO, "Already Present IPaddress_Range");
						throw new SDPAPIException(4008, "ipaddress:" + ip);
					}
				}
			}

			//Optimising the data
			HashSet<String> optimisedIP = new HashSet<>();

			// Each address is round-tripped through getAddrLong and convertAddr, so it is written
			// in canonical dotted form and the set drops entries that normalize alike.
			for (String ip : checkSingleIP) {
				optimisedIP.add(IpUtil.convertAddr(IpUtil.getAddrLong(ip)));
			}

			// Ranges are normalized the same way at both ends before being added as low-high.
			Iterator<String> ite = checkRangeIP.iterator();
			while (ite.hasNext()) {

				String lowHigh = (String) ite.next();

				StringTokenizer alreadyAssignedIPRange = new StringTokenizer(lowHigh, "-");
				String lowIp = (String) alreadyAssignedIPRange.nextElement();
				String highIp = (String) alreadyAssignedIPRange.nextElement();

				String fullIp = IpUtil.convertAddr(IpUtil.getAddrLong(lowIp)) + "-" + IpUtil.convertAddr(IpUtil.getAddrLong(highIp));

				if (!optimisedIP.contains(fullIp)) {
					optimisedIP.add(fullIp);
				}
			}

			// The set is empty here only when the input held no comma-separated tokens.
			if (optimisedIP.size() == 0) {
				throw new SDPAPIException(4012, "ipaddress");
			}
			// HashSet order is unspecified, so the saved list need not keep the input order.
			currentObject.put("ipaddress", String.join(",", optimisedIP));
			logger.log(Level.INFO, "Leaving ADD/UPDATE operation in SiteIPMappingvalidator-----------------");
		}

		return valid;
	}

}
