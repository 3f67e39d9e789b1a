/*
 * Builds the paged table for the user-merge list view. updateViewModel gets the selected filter
 * from the request, or from the local cache when the request has none. It builds a duplicate query
 * that is paged, searched, sorted and fetched as the table model. A second, merge-view query is
 * only sorted and is handed with that model to UserMergeUtil.constructListViewObject. The
 * resulting JSON goes into the request, and the model backs a TableViewModel set on the view
 * context.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.Model;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserMergeListViewController extends TableRetrieverAction
{
	private static Logger logger = Logger.getLogger(UserMergeListViewController.class.getName());
	
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
	
    /**
     * Applies a range with the from index and page length converted. Example: _FI "21" and _PL
     * "20" give 21/2+1 = 11 and 20/2 = 10 for setRange. Afterwards the original strings are
     * restored in the state.
     */
    public void setCustomRange(SelectQuery query,ViewContext viewCtx)
    {
    	String fromIndexStr = (String) viewCtx.getStateParameter("_FI");
		String pageLengthStr = (String) viewCtx.getStateParameter("_PL");

		if(fromIndexStr != null && pageLengthStr != null )
		{
			// parseInt is outside the try, so a non-numeric _FI or _PL throws out of this method.
			viewCtx.setStateParameter("_FI", Integer.toString(Integer.parseInt(fromIndexStr)/2+1));
			viewCtx.setStateParameter("_PL", Integer.toString(Integer.parseInt(pageLengthStr)/2));
			try
			{
				setRange(query,viewCtx);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			viewCtx.setStateParameter("_FI", Integer.toString(Integer.parseInt(fromIndexStr)));
			viewCtx.setStateParameter("_PL", Integer.toString(Integer.parseInt(pageLengthStr)));
		}
		else
		{
			try
			{
				// With no paging state, the page length is read from column index 12 of the view
				// config. A value of 25 gives _FI 0 and _PL 12, and _PL is reset to 25 afterwards.
				// If the column is null, no range is set.
				Row tableRow = (viewCtx.getModel().getViewConfiguration()).getFirstRow("ACTableViewConfig");
				Integer pageLength = (Integer)tableRow.get(12);
				if(pageLength != null)
				{
					viewCtx.setStateParameter("_FI", Integer.toString(0));
					viewCtx.setStateParameter("_PL", Integer.toString(pageLength.intValue()/2));
					setRange(query,viewCtx);
					viewCtx.setStateParameter("_PL", Integer.toString(pageLength.intValue()));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }

	/**
	 * Criteria are added only when SEARCH_VALUE is present; SEARCH_COLUMN is only written back to
	 * the state with it.
	 */
	public void setCriteria(SelectQuery query,JSONObject selFilter,ViewContext viewCtx) throws Exception
	{
		String searchColumn = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
		String searchValue = (String) viewCtx.getStateParameter("SEARCH_VALUE");
		if(searchValue != null)
		{
			query = UserMergeUtil.getInstance().setCustomCriteria(query, selFilter, searchValue);
			viewCtx.setStateParameter("SEARCH_COLUMN",searchColumn);
			viewCtx.setStateParameter("SEARCH_VALUE",searchValue);
		}
	}

	public void setSortColumn(SelectQuery query,JSONObject selFilter,ViewContext viewCtx,boolean includeDomainSort)
	{
		String columnName = (String) viewCtx.getStateParameter("_SB");
		String sortOrder = (String) viewCtx.getStateParameter("_SO");
		boolean isAscending = true;
		// Only "D" or "DESC" means descending; null or any other value sorts ascending. The state
		// is then normalized, so "DESC" is stored as "D".
		if((sortOrder != null) && (sortOrder.equals("D") || (sortOrder.equals("DESC"))))
		{
			isAscending = false;
		}
		query = UserMergeUtil.getInstance().setCustomSort(query, selFilter, isAscending, includeDomainSort);
		if(isAscending)
		{
			viewCtx.setStateParameter("_SO","A");
		}
		else
		{
			viewCtx.setStateParameter("_SO","D");
		}
	}
	
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		initializeReferences();
		DataObject tableViewDO = (DataObject) (viewCtx.getModel().getViewConfiguration());
		HttpServletRequest request = viewCtx.getRequest();
		request.setAttribute("usermerge", "true");
		JSONObject selFilter = (JSONObject) request.getAttribute("selFilter");
		// A filter from the request is cached, so later paging or sorting requests without the
		// attribute reuse it. With neither, selFilter stays null.
		if(selFilter != null)
		{
			ServiceDeskUtil.getInstance().setToLocalCache("USERMERGE_SELFILTER", selFilter, request);
		}
		else
		{
			selFilter = (JSONObject) ServiceDeskUtil.getInstance().getFromLocalCache("USERMERGE_SELFILTER", request);
		}
		SelectQuery q1 = UserMergeUtil.getInstance().getUserMergeListViewDuplicateQuery(selFilter);
		// UserMergeListViewData rendering for actual list view need to be done with the below procedure
		setCustomRange(q1,viewCtx);
		setCriteria(q1, selFilter, viewCtx);
		// Only the merge-view query below gets domain sorting; the duplicate query is sorted with
		// includeDomainSort false.
		setSortColumn(q1, selFilter, viewCtx, false);
		SelectQuery q2 = UserMergeUtil.getInstance().getUserMergeListViewQueryForMergeView(selFilter);
		setSortColumn(q2, selFilter, viewCtx, true);
		
		HashMap criteriaMap = getCustomCriteria(tableViewDO, request);
		ViewData viewData = getViewData(q1, viewCtx, criteriaMap);
		logger.log(Level.FINE, "ViewData : {0}", viewData);
		Model viewSuperModel = viewData.getModel();
		
		// The cast requires the custom-view manager to return a CVTableModelImpl.
		CVTableModelImpl obj = (CVTableModelImpl) viewSuperModel;
		JSONObject userDetails = UserMergeUtil.getInstance().constructListViewObject(q2, obj, selFilter, request);
		request.setAttribute("userMergeListViewObject", userDetails);
		TableViewModel viewModel = new TableViewModel(viewSuperModel,viewCtx);
		viewModel.init();
		viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
		viewCtx.setViewModel(viewModel);
		setStateParameters(viewCtx,viewModel);
		updateDCAIfNecessary(viewCtx);
	}
	
	public ViewData getViewData(SelectQuery query,ViewContext viewCtx, HashMap criteriaMap) throws Exception
	{
		ViewData viewData = null;
		CustomViewRequest cvRequest = new CustomViewRequest(query);
		HttpServletRequest request = viewCtx.getRequest();
		if(criteriaMap != null)
		{
			SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
			cvRequest.putServiceConfiguration(serConfig);
		}
		boolean showCount = true;
		if(!showCount)
		{
			String fromIndexStr = (String) viewCtx.getStateParameter("_FI");
			String pageLengthStr = (String) viewCtx.getStateParameter("_PL");
			String pageNumberStr = (String) viewCtx.getStateParameter("_PN");
			int totalCount = 0;
			if(fromIndexStr != null && pageLengthStr != null)
			{
				int fromIndex = Integer.parseInt(fromIndexStr);
				int pageLength = Integer.parseInt(pageLengthStr);
				totalCount = fromIndex + pageLength;
				cvRequest.set("TOTAL", new Long(totalCount));
			}
			else {
				try
				{
					Row tableRow = (viewCtx.getModel().getViewConfiguration()).getFirstRow("ACTableViewConfig");
					Integer pageLength = (Integer)tableRow.get("PAGELENGTH");
					if(pageLength != null)
					{
						totalCount = pageLength.intValue() + 1;
						cvRequest.set("TOTAL", new Long(totalCount));
					}
					else {
						cvRequest.set("TOTAL", new Long(26l));
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}				
			}
			request.setAttribute("disableCount", "true");
		}
		// Use the configured data source when one is set
		String dsname = (String)viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig",11);
		// Column index 11 of the view config names a data source. When it is set, the query goes
		// to the multi-data-source manager with a one-name list; otherwise it uses the inherited
		// cvMgr.
		if(dsname != null)
		{
			ArrayList dsList = new ArrayList();
			dsList.add(dsname);
			cvRequest.set("DATASOURCE_LIST", dsList);
			viewData=LookUpUtil.getCVManagerForMDS().getData(cvRequest);
			return viewData;
		}
		viewData=cvMgr.getData(cvRequest);
		return viewData;
	}
}
