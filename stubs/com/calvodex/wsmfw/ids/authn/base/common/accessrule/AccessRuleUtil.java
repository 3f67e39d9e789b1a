// Stand-in for the two-factor and directory framework (com.calvodex.wsmfw.ids), a sign-in service, not rebuilt: the
// criteria that select the endpoint access rules (IDSFwEndpointAccessRule) a call is checked against.
package com.calvodex.wsmfw.ids.authn.base.common.accessrule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class AccessRuleUtil {

	/** The rule of the id; the framework's narrowing by space type, module, resource and inheritance is not rebuilt. */
	public static Criteria getRuleIdSpaceCriteria(int spaceType, Long accessRuleId, String moduleName, String resourceName, boolean inherited) {
		return new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), accessRuleId, 0);
	}
}
