/*
 * Narrows a user list-view query with a condition on AaaUser.FIRST_NAME built from two fixed
 * names, and renders the custom AaaUser USER_ID cell as an edit icon that opens the requester edit
 * form in a new window.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;

public class OrgUsersPreProcessor extends FlexiPreprocess {

    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
        Criteria cri = query.getCriteria();
        String[] ignoredUser = new String[] {"System","$DEPT_HEAD$"};
        // With no existing criteria the new condition becomes the whole filter; otherwise it is
        // ANDed on so earlier filters still apply.
        if(cri == null) cri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),ignoredUser,9);
        else cri = cri.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),ignoredUser,9));
        query.setCriteria(cri);
        return query;
    }
    
    @Override
    public String  renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds) throws Exception {
        // The link's id comes from the dataset row's USER_ID, not from the incoming value; every
        // other column is rendered by the parent class.
        if(( "custom".equals(columnObj.type)) && columnObj.name.equals("USER_ID") && columnObj.tablename.equals("AaaUser") ) {
    		value = "<a class='common-sprite icon-sm common-edit-icon1' href='javascript:NewWindow(&quot;/RequesterDef.do?mode=edit&amp;forwardTo=orgusers&amp;id="+ds.getLong("USER_ID")+"&quot;, &quot;NewOrgUser&quot;, &quot;1300&quot;, &quot;800&quot;, &quot;yes&quot;, &quot;center&quot;)'></a>";
        } else {
        	value = super.renderCellValue(columnObj, viewName, userId, value, ds);
        }
        return value.toString();
    }
}
