/*
 * Turns a drill-down click into a redirect to the workstation list view. With a columnNames
 * parameter, the column and its decoded value are stored as search state on the WorkstationView
 * context, and the list opens in drill-down mode. Otherwise a custom search URL is built from the
 * filterColumn and filterValue parameters.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSDrillDownAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {

        ViewContext viewCtx = ViewContext.getViewContext("WorkstationView", "WorkstationView", request);
        String columnNames = request.getParameter("columnNames");
        String url;

        if (columnNames != null) {
            viewCtx.setStateParameter("SEARCH_COLUMN", request.getParameter("columnNames"));
            // The value is read from the raw query string. For each parameter starting with
            // "columnValues", the text after the first "=" (up to any second "=") is URL-decoded
            // as UTF-8, and a later match overwrites an earlier one.
            String params[] = request.getQueryString().split("&");
            for (int i = 0; i < params.length; i++) {
                if (params[i].startsWith("columnValues"))
                    viewCtx.setStateParameter("SEARCH_VALUE", URLDecoder.decode(params[i].split("=")[1],"UTF-8"));
            }
            url = "/WorkstationListView.do?mode=get&drillDown=true";
        }
        else {
            String filterColumn = request.getParameter("filterColumn");
            String filterValue = request.getParameter("filterValue");
            // The filter operator is fixed at "2", and filterColumn and filterValue are appended
            // as given, so a missing one appears as the text "null".
            String filterOperator = new Integer(2).toString();
            url = "/WorkstationListView.do?mode=get&cSearch=true&FC="+filterColumn+"&FO="+filterOperator+"&FV="+filterValue;
        }
        return new ActionForward(url);
    }
}
