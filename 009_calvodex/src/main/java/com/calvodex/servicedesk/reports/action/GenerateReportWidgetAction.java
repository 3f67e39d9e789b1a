/*
 * Serves one dashboard report widget. It finds the report's module, returns early for inactive
 * asset modules, checks that the user may see the widget, then renders the report as a chart or a
 * matrix. Whether the module is supported by the API report framework decides if the API
 * generators or the core report designer build the output. Chart widgets requested with
 * isWidget=true get JSON written straight to the response. Every other path forwards to the
 * showWidget view, with request attributes set for it.
 */
package com.calvodex.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.form.ReportWidgetForm;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.utils.RowMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GenerateReportWidgetAction
{
	private static Logger logger=Logger.getLogger(GenerateReportWidgetAction.class.getName());

	/**
	 * The synchronized method allows one call at a time on this action instance. The
	 * try-with-resources closes the LoadbalancerSynchronized on every return and on every
	 * exception.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized())
		{
			response.setCharacterEncoding("UTF-8");
			ReportWidgetForm chartForm = (ReportWidgetForm) form;
			String report_id = chartForm.getReportId();
			String forwardTo = "showWidget";
			long userId = ServiceDeskUtil.getInstance().getUserId();
			ReportUtil rutil = ReportUtil.getInstance();

			// The module id is read from the cached report map, keyed by the report_id parameter.
			// A missing or non-numeric report_id throws here, before any branch runs.
			long module_id=((RowMap) ReportDataUtil.getInstance().getReports().get(Long.parseLong(request.getParameter("report_id")))).getLong("MODULE_ID");
			// The early exit is reached only when the module is API-supported, is an asset entity,
			// and is inactive.
			if(APIReportUtil.getInstance().isAPISupported(module_id))
			{
				if(APIReportUtil.getInstance().is_asset_entity(module_id))
				{
					if(APIReportUtil.getInstance().is_asset_inactive(module_id))
					{
						if (request.getParameter("report_id") != null)
						{
							logger.log(Level.SEVERE, "The widget should be not visible in dashboard due module in active state....");
							Long reportId = Long.valueOf(request.getParameter("report_id"));
							HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
							String reportTypeId = hash.get("REPORTTYPE_ID").toString();
							// Report type ids other than 3 and 4 get a JSON body with failure
							// INACTIVE_MODULE. Because the response is already written, the method
							// then returns the null forward instead of a view.
							if(!"3".equals(reportTypeId) && !"4".equals(reportTypeId) )
							{
								JSONObject chartData = new JSONObject();
								chartData.put("failure", "INACTIVE_MODULE");
								response.setContentType("application/json");
								response.setHeader("Content-Disposition", "attachment; filename=chartdata.json");
								response.getWriter().write(chartData.toString());
								return mapping.findForward(null);
							}
							// Types 3 and 4 are the ids this action treats as matrices further
							// down. They go to the view flagged as an empty, inactive-module
							// matrix.
							request.setAttribute("reportType", "Matrix");
							request.setAttribute("IS_INACTIVE_MODULE",true);
							request.setAttribute("isEmptyReport", true);
							
							if (request.getParameter("id") != null)
							{
								request.setAttribute("windowId", request.getParameter("id"));
							}

							return mapping.findForward(forwardTo);
						}

						return mapping.findForward(forwardTo);
					}
				}
			}

			// Sets the thread-local scheduled-or-dashboard flag before any designer or generator
			// work starts.
			MDHThreadLocal.setReportScheduledOrDashboard(Boolean.TRUE);
			CoreReportDesigner crd = null;
			// MSP licenses get the designer through ReportUtil, using the request. Other licenses
			// get it from DesignerObject by user id alone.
			if (ServiceDeskUtil.getInstance().isMSPLicense())
			{
				crd = ReportUtil.getInstance().getDesignerObject(userId, request);
			}
			else
			{
				crd = DesignerObject.getDesignerObject(userId);
			}

			Long widgetId = new Long(request.getParameter("widget_id"));
			Long widgetReportId = new Long(request.getParameter("report_id"));
			try
			{
				// The access check runs before any report data is read. On
				// UnauthorizedAccessException the user is redirected, and null is returned so that
				// no forward follows.
				ManagerialDashBoardUtil.getInstance().validateReportWidgetAccess(widgetId, widgetReportId);
			}
			catch (UnauthorizedAccessException ex)
			{
				response.sendRedirect("/jsp/AuthError.jsp");
				return null;
			}

			// The widget type comes from the cached widget configuration. If no row matches
			// widgetId, reportType stays null, neither the chart branch nor the matrix branch
			// runs, and the plain view forward follows.
			DataObject widgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
			Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
			Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);
			String reportType = null;
			if (widgetRow != null)
			{
				reportType = (String) widgetRow.get("TYPE");
			}
			// The key is built from the user id, so user 5 stores the report id under
			// "5_reportId".
			rutil.setUserReportProperties(userId + "_" + "reportId", new Long(request.getParameter("report_id")));

			Properties prop = rutil.getProperties(request);
			rutil.showUserReportProperties();

			// Width and height must both be present to be used. If either one is missing, both
			// fall back to 350 by 225.
			if (request.getParameter("widget_width") != null && request.getParameter("widget_height") != null)
			{
				prop.setProperty("WIDGET_WIDTH", request.getParameter("widget_width"));
				prop.setProperty("WIDGET_HEIGHT", request.getParameter("widget_height"));
			}
			else
			{
				prop.setProperty("WIDGET_WIDTH", "350");
				prop.setProperty("WIDGET_HEIGHT", "225");
			}

			request.setAttribute("reportTypeId", rutil.getReportTypeId(crd.getReportType(), crd.getMatrixReportType()));
			String folderid = rutil.getFolderID(report_id);
			String[] folderids = { folderid };

			// The site preference is stored under "WIDGET_<userId>_SITEID" for the generators
			// below. It is reset to null once generation is done.
			if (request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET") != null && request.getParameter("widget_id") != null)
			{
				Long userSiteId = Long.valueOf(request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
				ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_" + "SITEID", userSiteId);
			}
			
			request.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
			boolean shouldCheckFusionChart = false;
			if (request.getParameter("report_id") != null)
			{
				Long reportId = Long.valueOf(request.getParameter("report_id"));
				HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
				String reportTypeId = hash.get("REPORTTYPE_ID").toString();
				// Type ids 3 and 4 become Matrix and id 1 becomes Chart; any other id leaves the
				// attribute unset. The generator is chosen later by the widget's TYPE, not by this
				// attribute.
				if("3".equals(reportTypeId) || "4".equals(reportTypeId) )
				{
					request.setAttribute("reportType", "Matrix");
				}
				else if("1".equals(reportTypeId))
				{
					request.setAttribute("reportType", "Chart");
				}
				// For modules the API framework does not support, the designer fetches the report
				// data with the default locale. API-supported modules skip this step and use their
				// own generators below.
				if(!APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID")))
				{
					crd.fetchAllData(new Long(request.getParameter("report_id")), Locale.getDefault());
				}
				if (reportType != null && reportType.equalsIgnoreCase("Chart"))
				{
					// Only chart widgets enable the JSON response path checked after generation.
					shouldCheckFusionChart = true;
					if(APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID")))
					{
						APITabularReportGenerator.getInstance().getChartForWidget(reportId, request, prop, userId);
					}
					else
					{
						crd.generateChartForWidget(request, prop);
					}
				}
				else if (reportType != null && reportType.equalsIgnoreCase("Matrix"))
				{
					if(APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID")))
					{
						APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
						APIMatrixReportGenerator.getInstance().generateReport(rc, request, prop, userId,true);
					}
					else
					{
						crd.generateMatrixReport(request, prop, true);
					}
					if (request.getParameter("id") != null)
					{
						request.setAttribute("windowId", request.getParameter("id"));
					}

				}
			}
			// Clears the per-user widget site preference set above.
			ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_" + "SITEID", null);
			// JSON is written only when the widget is a chart and the request carries
			// isWidget=true. The chart generator is expected to have left a JSONObject in the
			// widgetData attribute.
			if (shouldCheckFusionChart && "true".equals(request.getParameter("isWidget")))
			{
				// for fusion chart always need to get jsonObject info for render widget.
				if (request.getAttribute("widgetData") != null)
				{
					JSONObject chartData = (JSONObject) request.getAttribute("widgetData");
				        // For widget 12 and report 7 the key is "Dashboard_Graph_12_7". A stored
				        // preference under that key replaces graphType in the chart data.
				        String graphTypePrefKey = "Dashboard_Graph_" + widgetId + "_" + request.getParameter("report_id");
				        String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request,graphTypePrefKey);
				        if (cachedGraphType != null) {
					    chartData.put("graphType", cachedGraphType);
				        }
					// The attribute is dropped because the data goes straight into the response
					// body.
					request.removeAttribute("widgetData");
					response.setContentType("application/json");
					response.setHeader("Content-Disposition", "attachment; filename=chartdata.json");
					response.getWriter().write(chartData.toString());
					return mapping.findForward(null);
				}
				else
				{
					// A chart widget requested with isWidget=true but with no widgetData ends in
					// an exception that names the report id and the widget type.
					throw new Exception("FusionChart data creation unhandled for reportid : " + report_id + ", reportType: " + reportType);
				}
			}

			return mapping.findForward(forwardTo);
		}
	}
}
