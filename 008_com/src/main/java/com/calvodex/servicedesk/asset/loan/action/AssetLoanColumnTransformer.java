/*
 * Renders the cells of an asset-loan list view, picking each cell's HTML by its column name and,
 * where the column has a menu action, building a link from that action's parameters.
 * initCellRendering runs first and loads a per-loan JSON map into asset_loans, which renderCell
 * then reads for the asset-names and loan-end tooltips. getLoanListViewJSON builds that map by
 * paging through every loan and every loaned asset through AssetLoanUtil, and keeps it in
 * CacheUtil so later renders reuse it. initLinkForActionName fills actionDataObj, which renderCell
 * uses to append row values to the action link.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds state across calls: actionDataObj and asset_loans are instance fields set by the init
 * methods and read by later renderCell calls on the same instance.
 */
public class AssetLoanColumnTransformer extends  SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(AssetLoanColumnTransformer.class.getName());
    /**
     * Menu item data for the column's action, or null when no action name is configured; while
     * null, no link is built and no edit overlay is added.
     */
    DataObject actionDataObj;
    /**
     * Maps a loan id string to an object with "title" (attribute-encoded tooltip HTML) and
     * "assetnames" (HTML for the names cell), as built by getLoanListViewJSON.
     */
    JSONObject asset_loans;


    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String propName = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        // Date format of the current user, used for every date cell below.
        String userFormat = ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId());

        logger.log(Level.FINE, "Rendering cell : {0}", new Object[]{propName});
        // When the context gives no property name, the column alias from the column configuration
        // is used instead, so the equals checks below have a name to compare.
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // The superclass fills the default rendered attributes first, and the branches below
        // overwrite VALUE and LINK only for the columns they recognise.
        super.renderCell(tableContext);
        Long loanId = (Long) tableContext.getAssociatedPropertyValue("LOANID");
        String status = (String) tableContext.getAssociatedPropertyValue("Status");
        Long exceededBy = null;

        if (propName.equals("LOANID")) {
            // A missing or zero loan id shows "-" with no link. Otherwise the cell shows the
            // custom id and links with the value currently held in the inherited link field, which
            // the block at the end of this method may replace.
            if (loanId == null || loanId.longValue() == 0L) {
                tableContext.getRenderedAttributes().put("VALUE", "-");
                tableContext.getRenderedAttributes().remove("LINK");
            } else {
                tableContext.getRenderedAttributes().put("LINK", this.link);
                Long customId = (Long) tableContext.getAssociatedPropertyValue("LOANCUSTOMID");
                tableContext.getRenderedAttributes().put("VALUE", customId);
            }
        }

        if (propName.equals("CheckBox")) {
            tableContext.getRenderedAttributes().put("VALUE", "<input type='checkbox' name='checkbox' value='" + tableContext.getAssociatedPropertyValue("USERID") + "'>&nbsp;");
        }
        if (propName.equals("AssetNames")) {
            String assetNames = (String) tableContext.getAssociatedPropertyValue("AssetNames");
            Integer count = (Integer) tableContext.getAssociatedPropertyValue("Count");
            // With no assets counted or no loan map, the cell shows the no-asset text with a
            // deleted-asset tooltip. Otherwise the prebuilt HTML for this loan is taken from the
            // map.
            if (count.intValue() <= 0 || asset_loans == null) {
                String title = "<div class=\"linkhoverdiv toolTipDetails\"><ul><li><div>" + bnd.getString("sdp.asset.details.empty.deleted") + "</div></li></ul></div>";
                assetNames = "<span rel='uitooltip-track' title='" + title + "'>" + bnd.getString("sdp.requests.viewrequest.noworkstation") + "</span>";
            } else {
                JSONObject loanJSON = asset_loans.optJSONObject(loanId.toString());
                if (loanJSON != null) {
                    assetNames = loanJSON.optString("assetnames");
                }
            }
            // An empty result falls back to the raw names, encoded here. Names over 30 characters
            // are cut to 30 plus " ..." and the cut text also goes into the tooltip, so a
            // 45-character list shows its first 30 characters.
            if ("".equals(assetNames)) {
                assetNames = (String) tableContext.getAssociatedPropertyValue("AssetNames");
                if (assetNames.length() > 30) {
                    assetNames = assetNames.substring(0, 30) + " ...";
                    assetNames = "<span rel='uitooltip-track' title='" + XSSEncoder.getInstance().encodeHTMLAttribute(assetNames) + "'>" + XSSEncoder.getInstance().encodeHTML(assetNames) + "</span>";
                } else {
                    assetNames = "<span>" + XSSEncoder.getInstance().encodeHTML(assetNames) + "</span>";
                }

            }
            tableContext.getRenderedAttributes().put("VALUE", assetNames);
        }


        if (propName.equals("ReturnedOn")) {
            Long returnedOn = (Long) tableContext.getAssociatedPropertyValue("ReturnedOn");
            // ReturnedOn treats zero like null and shows "-"; LoanStart and CreatedOn check only
            // for null.
            if (returnedOn == null || returnedOn.longValue() == 0L) {
                tableContext.getRenderedAttributes().put("VALUE", "-");
            } else {
                tableContext.getRenderedAttributes().put("VALUE", DateTime.longdateToString(returnedOn, userFormat));
            }
        }
        if (propName.equals("LoanStart")) {
            Long loanStart = (Long) tableContext.getAssociatedPropertyValue("LoanStart");
            if (loanStart == null) {
                tableContext.getRenderedAttributes().put("VALUE", "-");
            } else {
                tableContext.getRenderedAttributes().put("VALUE", DateTime.longdateToString(loanStart, userFormat));
            }
        }
        if (propName.equals("LoanEnd")) {
            Long loanEnd = (Long) tableContext.getAssociatedPropertyValue("LoanEnd");
            // Only loans whose status is "On Loan" get the tooltip treatment. Other loans show the
            // end date when there is one and otherwise keep what the superclass rendered.
            if (loanEnd == null || !"On Loan".equals(status)) {
                if (loanEnd != null) {
                    tableContext.getRenderedAttributes().put("VALUE", DateTime.longdateToString(loanEnd, userFormat));
                }
            } else {
                Long minEndTime = (Long) tableContext.getAssociatedPropertyValue("Min_EndTime");
                Long maxEndTime = (Long) tableContext.getAssociatedPropertyValue("Max_EndTime");
                // When the earliest and latest asset end times both equal the loan end, a plain
                // date is shown. Otherwise the date is followed by "..." and carries the cached
                // tooltip, which lists assets with other end dates.
                if (loanEnd.equals(minEndTime) && loanEnd.equals(maxEndTime)) {
                    tableContext.getRenderedAttributes().put("VALUE", DateTime.longdateToString(loanEnd, userFormat));
                } else {
                    JSONObject loanJSON = asset_loans.optJSONObject(loanId.toString());

                    if (loanJSON.optString("title") != "") {
                        String value = "<a rel='uitooltip-track' title='" + loanJSON.optString("title") + "'>" + DateTime.longdateToString(loanEnd.longValue(), userFormat) + "...</a>";
                        tableContext.getRenderedAttributes().put("VALUE", value);
                    }

                }
            }
        }
        if (propName.equals("CreatedOn")) {
            Long createdOn = (Long) tableContext.getAssociatedPropertyValue("CreatedOn");

            if (createdOn == null) {
                tableContext.getRenderedAttributes().put("VALUE", "-");
            } else {
                tableContext.getRenderedAttributes().put("VALUE", DateTime.longdateToString(createdOn, userFormat));
            }
        }
        if (propName.equals("Status")) {
            Long loanEnd = (Long) tableContext.getAssociatedPropertyValue("LoanEnd");
            // A loan that is not closed has its status replaced by the red expired label when
            // printDiff from now to the loan end returns a negative number.
            if (loanEnd != null && !"Closed".equals(status)) {
                long loanEndDate = Long.valueOf(loanEnd.longValue());
                long currentTime = System.currentTimeMillis();
                Date dateTest = new Date(currentTime);
                Date datTest1 = new Date(loanEndDate);
                int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
                if (daysDiff < 0) {
                    status = "<span class='redtext'> " + bnd.getString("sdp.asset.loan.status.expired") + "</span>";
                }
            }
            tableContext.getRenderedAttributes().put("VALUE", status);
        }
        if (propName.equals("ExceededBy")) {
            String dueIn = "-";
            // exceededBy is set only while this column renders, so the dialog link rewrite at the
            // end of the method applies to this column alone.
            exceededBy = (Long) tableContext.getAssociatedPropertyValue("LoanEnd");
            if (exceededBy != null && !"Closed".equals(status)) {
                long loanEndDate = Long.valueOf(exceededBy.longValue());
                long currentTime = System.currentTimeMillis();
                Date dateTest = new Date(currentTime);
                Date datTest1 = new Date(loanEndDate);
                int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
                // The day difference picks the label: 0 is today, 1 is tomorrow, -1 is yesterday,
                // other positive values show "n day", and other negative values use the
                // expired-days text with the absolute value, so -4 passes 4 as its parameter.
                // Same-day and past cases are red.
                if (daysDiff == 0) {
                    dueIn = "<span class='redtext'>" + bnd.getString("sdp.asset.loan.expire.today") + "</span>";
                } else if (daysDiff == 1) {
                    dueIn = "<span>" + bnd.getString("sdp.asset.loan.expire.tomorrow") + "</span>";
                } else if (daysDiff == -1) {
                    dueIn = "<span class='redtext'>" + bnd.getString("sdp.asset.loan.status.expired.yesterday") + "</span>";
                } else if (daysDiff > 0) {
                    dueIn = "<span>" + daysDiff + " " + bnd.getString("sdp.contract.addNew.day") + "</span>";
                } else {
                    Object[] params = {Math.abs(daysDiff)};
                    dueIn = "<span class='redtext'>" + bnd.getString("sdp.asset.loan.status.expired.days", params) + "</span>";
                }
                // For users allowed ModifyInventoryWS, the cell gets an overlay marker when a
                // column action exists.
                if (sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ModifyInventoryWS") && this.actionDataObj != null) {
                    dueIn = "<span class='ceoverlay'>" + dueIn + "<i></i></span>";
                }
            }
            tableContext.getRenderedAttributes().put("VALUE", dueIn);
        }

        if (this.actionDataObj != null) {
            String configuredLink = (String) this.actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
            // A configured link without '?' gets one, and a link that does not already end in '?'
            // or '&' gets '&', so parameters can be appended as name=value&. For example,
            // "view.do?a=1" becomes "view.do?a=1&".
            StringBuilder linkBuf = new StringBuilder(configuredLink);
            if (configuredLink.indexOf('?') == -1) {
                linkBuf.append('?');
            }
            int lastChar = linkBuf.charAt(linkBuf.length() - 1);
            if (lastChar != '?' && lastChar != '&') {
                linkBuf.append('&');
            }
            // Each ACParams row names a row property in VALUE and a query parameter in NAME; the
            // property's value is read from the current row and appended under that name.
            Iterator ite = this.actionDataObj.getRows("ACParams");
            while (ite.hasNext()) {
                Row webMenuParamDetails = (Row) ite.next();
                Object obj = tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE"));
                // A null or "0" property value discards everything built so far, and later
                // parameters are appended to the emptied buffer.
                if ((obj == null) || ("0".equals(obj.toString()))) {
                    linkBuf = new StringBuilder();
                } else {
                    linkBuf.append((Object) webMenuParamDetails.get("NAME"));
                    linkBuf.append('=').append(obj).append('&');
                }
            }
            // The link is applied only when AssetUtil.isRemote is false.
            if (!AssetUtil.isRemote) {
                String href = linkBuf.toString();

                // On the ExceededBy column of a loan that is not closed, permitted users get the
                // link wrapped in a javascript call that opens it in the extend-loan dialog. Other
                // users get an empty href, which removes the link below.
                if (exceededBy != null && !"Closed".equals(status)) {
                    href = "";
                    if (sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ModifyInventoryWS")) {
                        // replaceAll with "\\\\'" puts a backslash before each apostrophe in the
                        // dialog title so it cannot end the single-quoted JavaScript string;
                        // "Don't" becomes "Don\'t".
                        href = "javascript:showURLInDialog('" + linkBuf.toString() + "',' position=relative,closeButton=yes,title=" + bnd.getString("sdp.asset.loan.extendLoan").replaceAll("'", "\\\\'") + ",width=450" + "')";
                    }
                }

                // Both branches store href in the inherited link field; the first also drops any
                // existing LINK when the superclass set ACTUAL_VALUE.
                if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
                    if (tableContext.getRenderedAttributes().containsKey("LINK")) {
                        tableContext.getRenderedAttributes().remove("LINK");
                    }
                    this.link = href;
                } else {
                    this.link = href;
                }
                // An empty link removes LINK, so the cell renders without an anchor.
                if (!"".equals(this.link)) {
                    tableContext.getRenderedAttributes().put("LINK", this.link);
                } else {
                    tableContext.getRenderedAttributes().remove("LINK");
                }
            }
        }
    }


    /**
     * Reads the value at index 8 of the column configuration row and, when it is not null, loads
     * the complete menu item data for that action name; otherwise actionDataObj keeps its earlier
     * value.
     */
    @Override
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow)
            throws Exception {
        if (columnConfigRow.get(8) != null) {
            String actionName = (String) columnConfigRow.get(8);
            this.actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }

    @Override
    public void initCellRendering(TransformerContext tableContext) throws Exception {
        super.initCellRendering(tableContext);
        String propName = tableContext.getPropertyName();

        logger.log(Level.FINE, "Rendering cell : {0}", new Object[]{propName});
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        // Loads the per-loan map before cells are rendered, taking it from the cache when present.
        this.asset_loans = getLoanListViewJSON(tableContext.getRequest());
    }

    /**
     * Returns the cached map when present. Otherwise it builds the map in three passes: it pages
     * through all loans, pages through loaned assets grouping them by loan id, and then derives
     * each loan's tooltip and names HTML. The result is cached against the Loan, LoanResources and
     * Resources tables.
     */
    private JSONObject getLoanListViewJSON(HttpServletRequest request) throws Exception {
        JSONObject loanJSON = (JSONObject) CacheUtil.getFromCache("LOAN_LISTVIEW_DATA");
        if (loanJSON == null) {
            loanJSON = new JSONObject();
            int start_index = 0;
            JSONArray loans = new JSONArray();
            JSONObject list_info = new JSONObject();
            // Loans are requested 100 at a time in ascending id order, returning only id and
            // extended_to.
            list_info.put("get_total_count", true);
            list_info.put("row_count", 100);
            list_info.put("sort_field", "id");
            list_info.put("sort_order", "asc");
            list_info.put("fields_required", new JSONArray().put("id").put("extended_to"));

            while (true) {
                list_info.put("start_index", start_index);
                JSONObject resultJSON = AssetLoanUtil.getInstance().getAssetLoans(null, list_info);
                JSONArray loansJSON = resultJSON.optJSONArray("asset_loans");

                // Paging stops when a page has no asset_loans array or list_info reports no more
                // rows. start_index advances by the row count: 0, 100, 200 and so on.
                if (loansJSON == null) {
                    break;
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                Boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                for (int i = 0; i < loansJSON.length(); i++) {
                    JSONObject assetLoan = loansJSON.optJSONObject(i);
                    loans.put(assetLoan);
                }
                if (!has_more_rows) {
                    break;
                }
                start_index += 100;
            }

            JSONObject asset_list = new JSONObject();
            // Loaned assets are fetched only when at least one loan exists. The criteria match
            // assets whose loan status is Closed or whose is_returned is false.
            if (loans.length() > 0) {
                JSONObject res_list_info = new JSONObject();
                JSONObject search_cri = new JSONObject().put("field", "asset_loan.status").put("condition", "is").put("value", "Closed").put("logical_operator", "OR").put("children", new JSONArray().put(new JSONObject().put("field", "is_returned").put("condition", "is").put("value", "false").put("logical_operator", "OR")));
                res_list_info.put("get_total_count", true);
                res_list_info.put("row_count", 100);
                res_list_info.put("sort_field", "id");
                res_list_info.put("sort_order", "asc");
                res_list_info.put("fields_required", new JSONArray().put("id").put("end_time").put("asset_loan").put("asset.name"));
                start_index = 0;
                while (true) {
                    res_list_info.put("start_index", start_index);
                    JSONObject resultJSON = AssetLoanUtil.getInstance().getLoanedAssets(search_cri, res_list_info);
                    // A null result ends paging. Otherwise each asset is appended to the array
                    // stored in asset_list under its loan's id string.
                    if (null == resultJSON)
                        break;
                    JSONArray assetArray = resultJSON.optJSONArray("loaned_assets");
                    for (int i = 0; i < assetArray.length(); i++) {
                        JSONObject assetLoan = (JSONObject) assetArray.optJSONObject(i);
                        Long assetId = Long.valueOf(assetLoan.optLong("id"));
                        if (assetId != null) {
                            String loanId = assetLoan.optJSONObject("asset_loan").optString("id");
                            JSONArray assets = new JSONArray();
                            if (asset_list.has(loanId)) {
                                assets = asset_list.optJSONArray(loanId);
                            }
                            assets.put(assetLoan);
                            asset_list.put(loanId, assets);
                        }
                    }
                    JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                    Boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                    if (!has_more_rows.booleanValue()) {
                        break;
                    }
                    start_index += 100;
                }
            }
            Long today = Long.valueOf(System.currentTimeMillis());
            SDResourceBundle bnd = new SDResourceBundle(request);

            // Each loan's end is its extended_to value, and every asset whose end display differs
            // from it can add a tooltip line.
            for (int i = 0; i < loans.length(); i++) {
                JSONObject asset_loan = (JSONObject) loans.optJSONObject(i);
                Long loanId = Long.valueOf(asset_loan.optLong("id"));
                String loan_end = asset_loan.optJSONObject("extended_to").optString("display_value");
                Long loan_end_time = Long.valueOf(asset_loan.optJSONObject("extended_to").optLong("value"));

                String title = "";
                int exceededbyassets = 0;
                String assetnames = "";
                JSONArray assetNamesArr = new JSONArray();

                JSONArray assets = (JSONArray) asset_list.optJSONArray(loanId.toString());
                if ((null != assets) && (assets.length() > 0)) {
                    for (int asset = 0; asset < assets.length(); asset++) {
                        JSONObject resourceDetails = (JSONObject) assets.optJSONObject(asset);
                        JSONObject resJSON = (JSONObject) resourceDetails.optJSONObject("asset");
                        String name = resJSON.optString("name");
                        if (null != name) {
                            assetNamesArr.put(name);
                            if (assetnames != "") {
                                assetnames = assetnames + ", " + name;
                            } else {
                                assetnames = name;
                            }
                        }
                        String res_end = resourceDetails.optJSONObject("end_time").optString("display_value");
                        Long res_end_time = Long.valueOf(resourceDetails.optJSONObject("end_time").optLong("value"));

                        // Display strings are compared, so an asset whose end shows the same as
                        // the loan end adds no line.
                        if (!loan_end.equals(res_end)) {
                            String dueIn = "";
                            // An asset end before now is shown as expired with a day count, or
                            // with the today text when printDiff returns 0. An asset end after the
                            // loan end is shown with the extend-to text, its {0} replaced by the
                            // asset end display.
                            if (res_end_time.longValue() < today.longValue()) {
                                Date dateTest = new Date(today.longValue());
                                Date dateTest1 = new Date(res_end_time.longValue());
                                int daysDiff = AssetUtil.getInstance().printDiff(dateTest1, dateTest, null, null);
                                if (daysDiff == 0) {
                                    dueIn = "<span class=\"redtext\">" + bnd.getString("sdp.asset.loan.status.expired") + "</span> (" + bnd.getString("sdp.asset.loan.expire.today") + ")";
                                } else {
                                    dueIn = "<span class=\"redtext\">" + bnd.getString("sdp.asset.loan.status.expired") + "</span> (" + daysDiff + " " + bnd.getString("sdp.contract.addNew.day") + ")";
                                }
                            } else if (loan_end_time.longValue() < res_end_time.longValue()) {
                                dueIn = bnd.getString("sdp.asset.loan.extendTo.text").replace("{0}", res_end);
                            }
                            if (dueIn != "") {
                                // Only the first three such assets are written into the title, but
                                // all of them are counted.
                                if (exceededbyassets < 3) {
                                    title = title + "<li><div>" + XSSEncoder.getInstance().encodeHTML(name) + "</div><div>" + dueIn;
                                    title = title + "</div></li>";
                                }
                                exceededbyassets++;
                            }
                        }
                    }

                    // With more than three, the last closing tags are cut and the "and n others"
                    // text is appended inside the last item; five flagged assets list three and
                    // report 2 others.
                    if (exceededbyassets > 3) {
                        int index = title.lastIndexOf("</div></li>");
                        title = title.substring(0, index);
                        title = title + "... " + bnd.getString("sdp.admin.common.and") + " " + (exceededbyassets - 3) + " " + bnd.getString("sdp.inventory.assethome.others");
                        title = title + "</div></li>";
                    }

                    if (assetNamesArr.length() > 0) {
                        String trimmed_value = "";
                        // The tooltip lists at most ten names; twelve names give the first ten
                        // followed by "and 2 others".
                        int len = assetNamesArr.length() > 10 ? 10 : assetNamesArr.length();
                        for (int j = 0; j < len; j++) {
                            if (trimmed_value != "") {
                                trimmed_value = trimmed_value + ", ";
                            }
                            trimmed_value = trimmed_value + assetNamesArr.optString(j);
                        }
                        if (assetNamesArr.length() > 10) {
                            trimmed_value = trimmed_value + "... " + bnd.getString("sdp.admin.common.and") + " " + (assetNamesArr.length() - 10) + " " + bnd.getString("sdp.inventory.assethome.others");
                        }
                        String tooltip = "<div class=\"linkhoverdiv toolTipDetails\"><ul>" + XSSEncoder.getInstance().encodeHTML(trimmed_value) + "</ul></div>";
                        // The names cell shows the comma-joined list cut to 30 characters plus "
                        // ..." when it is longer, with the tooltip on the span. Shorter lists are
                        // encoded inside a plain span.
                        if (assetnames.length() > 30) {
                            assetnames = assetnames.substring(0, 30) + " ...";
                            assetnames = "<span rel='uitooltip-track' title='" + XSSEncoder.getInstance().encodeHTMLAttribute(tooltip) + "'>" + XSSEncoder.getInstance().encodeHTML(assetnames) + "</span>";
                        } else {
                            assetnames = "<span>" + XSSEncoder.getInstance().encodeHTML(assetnames) + "</span>";
                        }
                    }
                }

                // Only a non-empty title is wrapped in the tooltip container.
                if (title != "") {
                    title = "<div class=\"linkhoverdiv toolTipDetails\"><ul>" + title + "</ul></div>";
                }
                // The title is attribute-encoded once here so it can go straight into a title
                // attribute; the names are stored as finished HTML.
                loanJSON.put(loanId.toString(), new JSONObject().put("title", XSSEncoder.getInstance().encodeHTMLAttribute(title)).put("assetnames", assetnames));
            }
            // Registers the map under LOAN_LISTVIEW_DATA together with the tables its data came
            // from.
            ArrayList tableNames = new ArrayList();
            tableNames.add("Loan");
            tableNames.add("LoanResources");
            tableNames.add("Resources");
            CacheUtil.addToCache("LOAN_LISTVIEW_DATA", loanJSON, tableNames);
            return loanJSON;
        } else {
            return loanJSON;
        }
    }
}
