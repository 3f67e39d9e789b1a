package com.adventnet.servicedesk.change;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/** The change module's lists: which changes a user sees, and the change fields the form rules leave out. */
public class ChangeManagementUtil
{
	private static final ChangeManagementUtil INSTANCE = new ChangeManagementUtil();

	/** Fields that the change's own workflow or its creation sets, which no field or form rule may act on. */
	private static final List<String> UNWANTED_FIELDS_FOR_FAFR = Collections.unmodifiableList(Arrays.asList("WFSTAGEID", "WFSTATUSID", "CREATEDTIME", "WORKFLOW", "TEMPLATE"));

	public static ChangeManagementUtil getInstance()
	{
		return INSTANCE;
	}

	public List<String> getUnwantedFieldsForChangeFAFR()
	{
		return UNWANTED_FIELDS_FOR_FAFR;
	}

	/**
	 * The changes (ChangeDetails) of the view that the user sees: those of the user's sites (or of no site), and
	 * with groupRestriction, of a group of the user (or of none) unless the user may see all changes
	 * (SDAdmin). The view ("-2", all changes) and its filter narrow nothing further here.
	 */
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String viewId, String filter, boolean groupRestriction, Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), null, QueryConstants.NOT_EQUAL);
		Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "ChangeDetails", "SITEID");
		if (siteCriteria != null) {
			criteria = criteria.and(siteCriteria);
		}
		if (groupRestriction && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			List groups = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
			Criteria groupCriteria = new Criteria(Column.getColumn("ChangeDetails", "GROUPID"), null, QueryConstants.EQUAL);
			if (!groups.isEmpty()) {
				groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ChangeDetails", "GROUPID"), groups.toArray(), QueryConstants.IN));
			}
			criteria = criteria.and(groupCriteria);
		}
		return criteria;
	}

	/**
	 * The text of a change's notice with its placeholders (replaceList, as NotificationUtil's) filled from the change's
	 * data, then those of the extra values given (placeholder to value; null: none); with {@code escape} the values
	 * are HTML-escaped.
	 */
	public String getReplacedString(String text, com.adventnet.persistence.DataObject changeDO, java.util.ArrayList replaceList, java.util.Map<String, String> extraValues, boolean escape) throws Exception
	{
		text = com.adventnet.servicedesk.helpdesk.util.NotificationUtil.getInstance().getReplacedString(text, changeDO, replaceList, escape);
		if (text != null && extraValues != null) {
			for (java.util.Map.Entry<String, String> value : extraValues.entrySet()) {
				text = text.replace(value.getKey(), value.getValue() == null ? "" : value.getValue());
			}
		}
		return text;
	}

	/**
	 * A change's notice with $Link in its subject and content replaced by the change's path (ProblemAndChangeUtil's),
	 * as "subject" and "content"; the notification it is sent as is not needed for that.
	 */
	public java.util.Hashtable replaceLink(String subject, String content, long notificationId, Long changeId)
	{
		java.util.Hashtable replaced = new java.util.Hashtable();
		com.adventnet.servicedesk.common.ProblemAndChangeUtil util = com.adventnet.servicedesk.common.ProblemAndChangeUtil.getInstance();
		if (subject != null) {
			replaced.put("subject", util.replaceLink(subject, changeId, "Change"));
		}
		if (content != null) {
			replaced.put("content", util.replaceLink(content, changeId, "Change"));
		}
		return replaced;
	}
}
