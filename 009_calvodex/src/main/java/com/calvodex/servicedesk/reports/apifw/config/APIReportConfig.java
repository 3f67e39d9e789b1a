/*
 * Holds the settings of one API-driven service desk report and builds the column catalogue such
 * reports use. A report config is created by getAPIReportConfig, in one of three ways: from a
 * serialized previousConfig request parameter, from a stored report id, or from the module, report
 * type and default type given in the request. The chosen config is then placed in a thread-local
 * under "REPORT_CONFIG", so later calls on the same thread reach it through the no-argument
 * getAPIReportConfig. Column metadata comes from the entity's metainfo API call and is turned into
 * ColumnData entries, which are cached per entity and locale. The grouping, summary and
 * date-column helpers all filter that cached map.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIReportConfig {

    /**
     * Shared helper used throughout for column id validation, qualified field names, UDF column
     * ids and module-to-entity lookup.
     */
    protected static APIReportUtil apiReportUtil = APIReportUtil.getInstance();
    private final Logger logger = Logger.getLogger(APIReportConfig.class.getName());

    /**
     * Used by the tabular and matrix subclasses that getAPIReportConfig(int) creates, so that the
     * type id is fixed at construction.
     */
    APIReportConfig(long reportType) {
        this.reportTypeId = reportType;
    }

    /**
     * Lazily created by getInstance and used only as an entry point to the factory and loader
     * methods; per-report state lives in the instances those methods return.
     */
    private static APIReportConfig apiReportConfig = null;

    /**
     * The isTabularReport and isMatrixReport checks read 1 as tabular and 3 or 4 as matrix.
     */
    protected long reportTypeId;

    protected APIReportConfig() {
    }

    /**
     * Creates the shared instance on first call and returns that same object on every later call.
     */
    public static APIReportConfig getInstance() {
        if (apiReportConfig == null) {
            apiReportConfig = new APIReportConfig();
        }
        return apiReportConfig;
    }

    public Long getReportTypeId() {
        return this.reportTypeId;
    }

    public void setReportTypeId(long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    private Long reportId = null;

    /**
     * parseJsonString stores -1 when the serialized config has no reportId, so both null and -1
     * come back as null, meaning no saved report.
     */
    public Long getReportId() {
        if (reportId == null || reportId == -1) {
            return null;
        }
        return this.reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    private Long moduleId = null;

    public Long getModuleId() {
        return this.moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    private Long folderId = null;

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    private String reportName = null;

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Treats the stored name as a key into the default-locale resource bundle and writes the
     * result back into the field. If the lookup throws, the raw name is kept, and a null name
     * becomes "Untitled" either way.
     */
    public String getReportName() {
        try {
            reportName = (reportName != null) ? SDResourceBundle.getDefaultLocaleResourceBundle().getString(reportName) : "Untitled";
        } catch (Exception e) {
            reportName = (reportName != null) ? reportName : "Untitled";
        }
        return reportName;
    }

    private String reportDesc = null;

    public void setReportDesc(String reportDesc) {
        this.reportDesc = reportDesc;
    }

    public String getReportDesc() {
        return this.reportDesc;
    }

    private String reportTitle = null;

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportTitle() {
        return this.getReportTitle(false);
    }

    /**
     * A null or "Untitled" title falls back to getReportName; any other title is looked up as a
     * resource key, and the raw text is used if the lookup throws. Under an MSP license, when not
     * saving, the site and account filter values are also passed to the MSP utility together with
     * the title.
     */
    public String getReportTitle(boolean forSavingReport) {
        String returnValue;
        if (reportTitle == null || "Untitled".equals(reportTitle)) {
            returnValue = this.getReportName();
        } else {
            try {
                returnValue = SDResourceBundle.getDefaultLocaleResourceBundle().getString(reportTitle);
            } catch (Exception e) {
                returnValue = reportTitle;
            }
        }
        if (ServiceDeskUtil.isMSPLicense() && !forSavingReport) {
            MSPFactory.getMSPDeskUtil().handleAccountSiteFilterInReportTitle(returnValue, filterSiteID, filterAccountID);
        }
        return returnValue;
    }

    private String reportType = null;

    /**
     * Defaults to "Tabular Reports" on first read when no type was set, and stores that default in
     * the field.
     */
    public String getReportType() {
        if (this.reportType == null) {
            this.reportType = "Tabular Reports";
        }
        return this.reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    private boolean isPublic = true;

    public boolean isPublic() {
        return this.isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    private Long ownerId = null;

    public Long getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Starts true and is set to false by getAPIReportConfig(Long) once a saved report has been
     * loaded; setReportDetails sets it back to true whenever form details are applied.
     */
    private boolean freshReport = true;

    public boolean isFreshReport() {
        return freshReport;
    }

    public void setFreshReport(boolean freshReport) {
        this.freshReport = freshReport;
    }

    private boolean forExport = false;

    public boolean isForExport() {
        return forExport;
    }

    public void setForExport(boolean forExport) {
        this.forExport = forExport;
    }

    /**
     * Filter rules, each carrying a field, condition, criteria id, values array and logical
     * operator; getAsJSONObject and parseJsonString convert them to and from the "criteriaJSON"
     * array.
     */
    private ArrayList<CriteriaDetails> criteriaList = null;

    public ArrayList<CriteriaDetails> getCriteriaList() {
        return this.criteriaList;
    }

    public void setCriteriaList(ArrayList<CriteriaDetails> criteriaList) {
        this.criteriaList = criteriaList;
    }

    private String entityName = null;

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private Long chartId = null;

    public Long getChartId() {
        return this.chartId;
    }

    public void setChartId(Long chartId) {
        this.chartId = chartId;
    }

    private ArrayList columnData = null;

    public void setColumnData(ArrayList list) {
        columnData = list;
    }

    public ArrayList getColumnData() {
        return columnData;
    }

    private boolean summaryOnly = false;

    public void setSummaryOnly(boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    public boolean getSummaryOnly() {
        return this.summaryOnly;
    }

    /**
     * Defaults to one page until a caller sets the count.
     */
    private int totalNoOfPages = 1;

    public int getNumberOfPages() {
        return this.totalNoOfPages;
    }

    public void setNumberOfPages(int pagesCount) {
        totalNoOfPages = pagesCount;
    }

    protected String[] displayColumns = null;
    public void setDisplayColumns(String[] displayColumns) {
        this.displayColumns = displayColumns;
    }

    public String[] getDisplayColumns() {
        return this.displayColumns;
    }

    protected String dateFilterColumn = null;
    public void setDateFilterColumn(String dateFilterColumn) {
        this.dateFilterColumn = dateFilterColumn;
    }

    public String getDateFilterColumn() {
        return this.dateFilterColumn;
    }

    /**
     * preDateFilterType selects the date-filter mode: "predefined" uses dateFilterType, and any
     * other value uses preFromDate and preToDate, as showCustomFilterPage shows.
     */
    protected String preDateFilterType = null;
    protected int dateFilterType;

    public void setPreDateFilterType(String preDateFilterType){
        this.preDateFilterType = preDateFilterType;
    }

    public String getPreDateFilterType(){
        return this.preDateFilterType;
    }

    public void setDateFilterType(int dateFilterType){
        this.dateFilterType = dateFilterType;
    }

    public int getDateFilterType(){
        return this.dateFilterType;
    }

    protected String preFromDate = null;
    public void setPreFromDate(String preFromDate){
        this.preFromDate = preFromDate;
    }

    public String getPreFromDate(){
        return this.preFromDate;
    }

    protected String preToDate = null;
    public void setPreToDate(String preToDate){
        this.preToDate = preToDate;
    }

    public String getPreToDate(){
        return this.preToDate;
    }

    protected String filterSiteID = null;
    public void setFilterSiteID(String filterSiteID){
        this.filterSiteID = filterSiteID;
    }

    public String getFilterSiteID(){
        return this.filterSiteID;
    }

    protected String filterAccountID = null;
    public void setFilterAccountID(String filterAccountID){
        this.filterAccountID = filterAccountID;
    }

    public String getFilterAccountID(){
        return this.filterAccountID;
    }

    public boolean isTabularReport() {
		return (this.reportTypeId == 1);
	}

	public boolean isMatrixReport() {
		return (this.reportTypeId == 3 || this.reportTypeId == 4);
	}

    /**
     * The chart data is kept as a JSON string. Each getChartData call therefore parses a new
     * JSONObject, and changes a caller makes to the returned object do not reach the stored data.
     */
    private String chartData = null;
    private Integer totalRowCount = null;
    private String reportShowQuery = null;

    public void setReportShowQuery(String query){
        this.reportShowQuery = query;
    }

    public String getReportShowQuery(){
        return this.reportShowQuery;
    }
    
    public JSONObject getChartData() {
    	return (chartData != null) ? new JSONObject(chartData) : null;
    }

    public void setChartData(JSONObject chartData) {
        this.chartData = chartData.toString();
    }

    public Integer getTotalRowCount(){
        return this.totalRowCount;
    }
    public void setTotalRowCount(Integer totalRowCount){
        this.totalRowCount = totalRowCount;
    }

	/**
	 * Stores the given config in the thread-local slot that the no-argument getAPIReportConfig
	 * reads, making it the current report for the rest of the request on this thread.
	 */
	public void setReportConfig(APIReportConfig rc) {
		MDHThreadLocal.setAdditionalInfo("REPORT_CONFIG", rc);
	}

    public APIReportConfig getAPIReportConfig() {
        return (APIReportConfig) MDHThreadLocal.getAdditionalInfo("REPORT_CONFIG");
    }

	/**
	 * Treats both null and the literal text "null" as absent. Any other value must parse as a
	 * long, or a NumberFormatException is thrown.
	 */
	protected Long parseLong(Object obj) {
		if (obj == null || "null".equals(obj.toString())) {
			return null;
		}
		return Long.parseLong(obj.toString());
	}

	private String getPreviousConfig(HttpServletRequest req) {
		if (req != null) {
			return req.getParameter("previousConfig");
		}
		return null;
	}

	/**
	 * Serializes the current thread's config into the "previousConfig" request attribute.
	 * getPreviousConfig reads the same name back as a request parameter, so the config can be
	 * carried across requests.
	 */
	public void setPreviousConfig(HttpServletRequest req) throws Exception {
		APIReportConfig rc = getAPIReportConfig();
		if (rc != null) {
			String pc = rc.getAsStr();
			req.setAttribute("previousConfig", pc);
		}

	}

	public String getAsStr() throws JSONException {
		return getAsJSONObject().toString();
	}

	/**
	 * Skips null values so absent settings leave no key, and writes Long values as strings; for
	 * example a reportId of 42 is stored as "42".
	 */
	protected void putInObject(JSONObject rc, String key, Object obj) throws JSONException {
		if (obj != null) {
			if (obj instanceof Long) {
				obj = obj.toString();
			}
			rc.put(key, obj);
		}
	}

	/**
	 * Builds the JSON form that parseJsonString reads back. The date filter block is written only
	 * when dateFilterColumn is a valid column id. Criteria with a null entry or an invalid column
	 * are dropped. displayReportName is computed by getReportName, which may replace the stored
	 * name with its resource-bundle value.
	 */
	protected JSONObject getAsJSONObject() throws JSONException {
		JSONObject reportConfig = new JSONObject();
		putInObject(reportConfig, "reportId", reportId);
		putInObject(reportConfig, "moduleId", moduleId);
		putInObject(reportConfig, "folderId", folderId);
		putInObject(reportConfig, "reportName", reportName);		
		putInObject(reportConfig, "reportTitle", reportTitle);
		putInObject(reportConfig, "reportDesc", reportDesc);
		putInObject(reportConfig, "reportType", reportType);
		putInObject(reportConfig, "reportTypeId", reportTypeId); 
		putInObject(reportConfig, "freshReport", freshReport);
		putInObject(reportConfig, "displayReportName", getReportName());
		putInObject(reportConfig, "isPublic", isPublic);
		putInObject(reportConfig, "ownerId", ownerId);
		putInObject(reportConfig, "entity", getEntityName());
		if (apiReportUtil.isValidColumnId(dateFilterColumn)) {
			JSONObject dt = new JSONObject();
			putInObject(dt, "dateFilterColumn", dateFilterColumn);
			putInObject(dt, "preDateFilterType", preDateFilterType);
			putInObject(dt, "dateFilterType", dateFilterType);
			putInObject(dt, "preFromDate", preFromDate);
			putInObject(dt, "preToDate", preToDate);
			putInObject(reportConfig, "datefilter", dt);
		}

		putInObject(reportConfig, "totalRowCount", totalRowCount);
		
		if (criteriaList != null && criteriaList.size() > 0) {
			JSONArray arr = new JSONArray();
			for (CriteriaDetails cd : criteriaList) {
				if (cd != null && apiReportUtil.isValidColumnId(cd.columnName)) {
					JSONObject criObj = new JSONObject();
					putInObject(criObj, "logical_operator", cd.matchType);
					// A criterion's value is written as its JSON array text parsed again; a
					// missing or JSON-null value becomes JSONObject.NULL, so the "values" key is
					// still present.
					Object value = (cd.value != null && cd.value != JSONObject.NULL) ? new JSONArray(cd.value.toString()) : JSONObject.NULL;
					putInObject(criObj, "values", value); 
					putInObject(criObj, "field", cd.columnName);
					putInObject(criObj, "criteriaId", cd.criteriaID);
					putInObject(criObj, "condition", cd.criteriaName);
					arr.put(criObj);
				}
			}
			reportConfig.put("criteriaJSON", arr);
		}
		return reportConfig;
	}

	/**
	 * Factory by type id: 1 gives a tabular config and 3 or 4 gives a matrix config. Any other id
	 * throws, so callers must pass a supported type.
	 */
	public APIReportConfig getAPIReportConfig(int reportTypeId) throws Exception {
		if(reportTypeId == 1) {
			return new APITabularReportConfig(reportTypeId);
		} else if (reportTypeId == 3 || reportTypeId == 4 ) {
			return new APIMatrixReportConfig(reportTypeId);
        }
		throw new Exception("UnSupported Report Type");
	}	

	/**
	 * Fills this config from JSON produced by getAsJSONObject. The optLong fields without a
	 * default (moduleId, folderId, reportTypeId, ownerId) become 0 rather than null when absent,
	 * and isPublic becomes false. freshReport, the date filter and totalRowCount keep their
	 * current values unless their keys are present.
	 */
	protected void parseJsonString(JSONObject rc) throws JSONException {
		reportId = rc.optLong("reportId", -1L);
		moduleId = rc.optLong("moduleId");
		folderId = rc.optLong("folderId");
		reportName = rc.optString("reportName", null);
		reportDesc = rc.optString("reportDesc", null);
		reportTitle = rc.optString("reportTitle", null);
		reportType = rc.optString("reportType", null);
		reportTypeId = rc.optLong("reportTypeId");
		isPublic = rc.optBoolean("isPublic");
		ownerId = rc.optLong("ownerId");
		if (rc.has("freshReport")) {
			freshReport = rc.getBoolean("freshReport");
		}
		if (rc.has("datefilter")) {
			JSONObject df = rc.getJSONObject("datefilter");
			dateFilterColumn = df.optString("dateFilterColumn");
			preDateFilterType = df.optString("preDateFilterType", null);
			dateFilterType = df.optInt("dateFilterType");
			preFromDate = df.optString("preFromDate", null);
			preToDate = df.optString("preToDate", null);
		}

		if (rc.has("totalRowCount")) {
			totalRowCount = rc.optInt("totalRowCount");
		}

		if (rc.has("criteriaJSON")) {
			JSONArray arr = rc.getJSONArray("criteriaJSON");
			criteriaList = new ArrayList<>(arr.length());
			for (int i = 0, arrayLength = arr.length(); i < arrayLength; i++) {
				JSONObject criObj = arr.optJSONObject(i);
				CriteriaDetails cd = new CriteriaDetails();
				cd.matchType = criObj.optString("logical_operator");
				// Reads "values" with get, so each criterion object must contain that key. JSON
				// null is kept as JSONObject.NULL; otherwise the value's text is parsed into a
				// JSONArray, with "[]" as the fallback.
				cd.value = criObj.get("values") == JSONObject.NULL ? JSONObject.NULL : new JSONArray(criObj.optString("values", "[]"));
				cd.columnName = criObj.optString("field");
				cd.criteriaName = criObj.optString("condition");
				cd.criteriaID = criObj.optInt("criteriaId");
				criteriaList.add(cd);
			}
		}

	}
	/**
	 * Qualifies the column id for the entity, then looks it up in the cached column map; an id
	 * missing from that map throws instead of returning null.
	 */
	public String getDisplayName(String column_id, String entityName) throws Exception{
		column_id = apiReportUtil.getQualifiedFieldName(entityName, column_id);
			LinkedHashMap<String, ColumnData> result = this.getColumnDetailsHash(entityName);
			if(result.get(column_id)!= null){
				return result.get(column_id).DISPLAY_NAME;
			}
			else{
				throw new Exception("Column id : "+column_id+ " Not found");
			}

	}
    /**
     * Loads the stored report row, builds a subclass config for its REPORTTYPE_ID, and copies the
     * row's fields into it. Each listed key is dereferenced directly, so the row must supply them.
     * The result also becomes the thread's current config.
     */
    public APIReportConfig setReportInformation(Long reportId) throws Exception {
		HashMap<String, Object> hash = APIReportData.getInstance().getReportInformation(reportId);
		if (hash != null) {
			long reportTypeId = Long.parseLong(hash.get("REPORTTYPE_ID").toString());
			APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig((int) reportTypeId);
			rc.reportId = (Long) hash.get("REPORTID");
			rc.reportName = hash.get("REPORT_NAME").toString();
			rc.reportDesc = hash.get("REPORT_DESC").toString();
			rc.moduleId = (Long) hash.get("MODULE_ID");
			rc.entityName = apiReportUtil.getReportEntityName(rc.moduleId);
			rc.folderId = (Long) hash.get("FOLDER_ID");
			rc.reportTypeId = reportTypeId;
			rc.isPublic = Boolean.parseBoolean(hash.get("IS_PUBLIC").toString());
			rc.ownerId = Long.parseLong(hash.get("OWNERID").toString());
			rc.reportTitle = hash.get("REPORT_TITLE").toString();
			rc.chartId = (Long)hash.get("CHART_ID");
			setReportConfig(rc);
			return rc;
		} else {
			logger.log(Level.SEVERE, "API Report :: Report Id : {0} is not present", reportId);
			throw new Exception("REPORT NOT PRESENT");
		}
	}

	/**
	 * Completes a loaded report by asking APIReportData to fill in the date filter on this config
	 * and to return the saved criteria for the report's entity. reportId and entityName must
	 * already be set, as setReportInformation does.
	 */
	void fetchAllData() throws Exception {
		APIReportData reportData = APIReportData.getInstance();
		reportData.setDateFilterData(reportId, this);
		setCriteriaList(reportData.getCriteriaFrom(reportId, getEntityName()));
    }
    /**
     * Full load of a saved report: base information first, then date filter and criteria, then the
     * report is marked as not fresh. The config is stored in the thread-local again after these
     * steps.
     */
    public APIReportConfig getAPIReportConfig(Long reportId) throws Exception {
		APIReportConfig rc = setReportInformation(reportId);
		rc.fetchAllData();
		rc.setFreshReport(false);
		setReportConfig(rc);
		return rc;
	}

	/**
	 * "Matrix Reports" maps to 3; "Tabular Reports", null and every other string map to 1.
	 */
	public int getReportTypeID(String reportType) {
		if ("Tabular Reports".equals(reportType)) {
			return 1;
		} else if ("Matrix Reports".equals(reportType)) {
			return 3;
		}
		return 1;
	}

	/**
	 * Rejects null, empty and the "Untitled" placeholder, so form values that carry no real title
	 * never overwrite stored ones.
	 */
	private boolean isValidString(String str) {
		return (str != null && str.length() > 0 && !str.equals("Untitled"));
	}

	/**
	 * Parses the "criteriaJSON" request parameter into CriteriaDetails. A missing or empty
	 * parameter gives an empty list. Condition "eq" becomes "is" and "neq" becomes "is not" before
	 * the criteria id is looked up from that condition and the column's DATA_TYPE. "field",
	 * "condition" and "logical_operator" are read with getString, so each rule must include them.
	 */
	public ArrayList<CriteriaDetails> parseCriteriaColumns(HttpServletRequest req) throws Exception {
		ArrayList<CriteriaDetails> criteriaList = new ArrayList<>();
		if (req.getParameter("criteriaJSON") != null) {	
			String criteriaJSON = req.getParameter("criteriaJSON");
			if(criteriaJSON != null && !criteriaJSON.isEmpty()) {
				JSONArray criteriaArr = new JSONArray(criteriaJSON);
		    	if (criteriaArr.length() > 0) {
		    		int len = criteriaArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject ruleJSON = criteriaArr.getJSONObject(i);
						CriteriaDetails cds = new CriteriaDetails();
						cds.columnName = ruleJSON.getString("field");
						cds.criteriaName = ruleJSON.getString("condition");
						if("eq".equals(cds.criteriaName)) {
							cds.criteriaName = "is";
						} else if("neq".equals(cds.criteriaName)) {
							cds.criteriaName = "is not";
						}
						// The column is resolved through the cached column map, so the field must
						// exist for this entity; an unknown field yields a null ColumnData here.
						cds.criteriaID = ReportDataUtil.getInstance().getCriteriaId(getColumnDataFromId(getEntityName(), apiReportUtil.getQualifiedFieldName(getEntityName(), cds.columnName)).DATA_TYPE, cds.criteriaName);
						cds.value = ruleJSON.optJSONArray("values");
						cds.matchType = ruleJSON.getString("logical_operator");
						criteriaList.add(cds);
					}
		    	}	    	
			}			
		}
		return criteriaList;
	}

	/**
	 * Applies the submitted form over this config: module id and valid titles first. When the
	 * request has "filterEnabled", criteria are reparsed from the request, and the date filter is
	 * copied from the form unless its column is null or "-1", in which case it is cleared.
	 */
	public void setReportDetails(HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
		if (crf.getModuleID() != null) { 
			moduleId = crf.getModuleID();
		}
		if (isValidString(crf.getReportTitle())) {
			reportTitle = crf.getReportTitle();
		}
		if (isValidString(crf.getReportName())) {
			reportTitle = crf.getReportName();
		}

		if (req.getParameter("filterEnabled") != null) {
			criteriaList = parseCriteriaColumns(req);
			Object dateFilterColumn = crf.getDateFilterColumn();
			if (dateFilterColumn != null && !"-1".equals(dateFilterColumn)) {
				setDateFilterColumn(crf.getDateFilterColumn().toString());
				// The form supplies the filter type as text, so it must be a parseable integer
				// whenever a date filter column is chosen.
				setDateFilterType(Integer.parseInt(crf.getDateFilterType()));
				setPreDateFilterType(crf.getPreDateFilterType());
				setPreFromDate(crf.getPreFromDate());
				setPreToDate(crf.getPreToDate());
			} else {
				setDateFilterColumn(null);
			}
		}
		freshReport = true;
	}

	/**
	 * Resolves the config for a request in this order: previousConfig, then report_id, then
	 * moduleID together with reportType, then defaultReportType. With a previousConfig, a
	 * defaultReportType other than -1 overrides the serialized type id before the JSON is applied.
	 * If none apply, null is returned. Otherwise the request's moduleID, the entity name derived
	 * from it and the form details are layered on, and the result becomes the thread's current
	 * config.
	 */
	public APIReportConfig getAPIReportConfig(HttpServletRequest req, CustomReportHandlerForm crf, int defaultReportType) throws Exception {
		Long reportId = (req != null) ? parseLong(req.getParameter("report_id")) : null;
		Long moduleId = (req != null) ? parseLong(req.getParameter("moduleID")) : null;
		APIReportConfig rc = null;
		String previousConfig = getPreviousConfig(req);
		if (previousConfig != null) {
			JSONObject prcJson = new JSONObject(previousConfig);
			Long reportTypeId = parseLong(prcJson.opt("reportTypeId"));
			if (defaultReportType != -1) {
				rc = getAPIReportConfig(defaultReportType);
			} else {
				// Reached only when defaultReportType is -1; the serialized config must then
				// contain reportTypeId, or the unboxing here fails.
				rc = getAPIReportConfig(reportTypeId.intValue());
			}
			if (rc != null) {
				rc.parseJsonString(prcJson);
			}
		} else if (reportId != null) {
			rc = getAPIReportConfig(reportId);
		} else if (moduleId != null && req.getParameter("reportType") != null) {
			String reportType = req.getParameter("reportType");
			rc = getAPIReportConfig(getReportTypeID(reportType));
		} else if (defaultReportType > -1) {
			rc = getAPIReportConfig(defaultReportType);
		}

		if (rc != null) {
			if (moduleId != null) {
				rc.setModuleId(moduleId);
			}
			if (rc.getModuleId() != null) {
				// The entity name is always derived again from the module id, so a module id from
				// the request replaces the entity of a loaded or deserialized config.
				rc.setEntityName(apiReportUtil.getReportEntityName(rc.getModuleId()));
			}
			if (crf != null) {
				rc.setReportDetails(req, crf);
			}
			setReportConfig(rc);
		}
		return rc;
	}
    public LinkedHashMap<String, ColumnData> getColumnDetailsHash(String entityName) throws Exception {
    	return this.getColumnDetailsHash(entityName, false);
    }
	
	/**
	 * Returns this entity's column map from the two-level map built or cached by
	 * checkAndAddColumnDetailsInCache. The export and non-export maps are cached under different
	 * keys.
	 */
	public LinkedHashMap<String, ColumnData> getColumnDetailsHash(String entityName, boolean isForExport) throws Exception {
		LinkedHashMap<String, LinkedHashMap<String, ColumnData>> columnDetailsHash = this.checkAndAddColumnDetailsInCache(entityName,isForExport);
		return columnDetailsHash.get(entityName);
	}
	
	public ColumnData getColumnDataFromDisplayName(String entityName, String displayName, boolean isForExport) throws Exception {		
		HashMap<String, ColumnData> hash = this.getColumnDetailsHash(entityName, isForExport);
		ColumnData cdata = null;
		for (String id : hash.keySet()) {
			cdata = hash.get(id);

			if (displayName.equals(cdata.DISPLAY_NAME)) {
				break;
			}
		}
		return cdata;
    }
    
    public ColumnData getColumnDataFromId(String entityName, String id) throws Exception {
    	return this.getColumnDataFromId(entityName, id, false);
    }
    
    /**
     * Ids must be given in the qualified form used as map keys, for example "status.name" for a
     * lookup column; any other form returns null.
     */
    public ColumnData getColumnDataFromId(String entityName, String id, boolean isForExport) throws Exception {
    	HashMap<String, ColumnData> hash = this.getColumnDetailsHash(entityName, isForExport);
		return hash.get(id);
    }

    /**
     * Calls the entity's API handler with a GET custom operation named "metainfo". Unless building
     * for export, "for": "reports" is passed in the input, and the "metainfo" object is returned.
     * Failures inside the call are logged at INFO level.
     */
    public JSONObject getMetaInfo(String entityName, boolean isForExport) throws Exception {
        JSONObject responseObj = null;
        try{
    	APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName(entityName));      
		JSONObject inputJSON = new JSONObject();
		if (!isForExport) {
			inputJSON.put("for", "reports"); 
		}
        InputData inputData = InputData.getInputDataForCustomOperation(inputJSON,Entity.getByName(entityName),null);
        APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
        apiRequest.convenienceOperationName = "metainfo";
        handler.handleAPICall(apiRequest);
        responseObj = apiRequest.result.er.getResultJSON(EntityOperation.GET);

        } catch(Exception e) {
            logger.log(Level.INFO, "Reports :: Exception on getting meta-info for the entity : "+entityName, e);
        }
        return responseObj.getJSONObject("metainfo");
    }
    /**
     * Maps metainfo field types to the Java type names that the filters in this class compare
     * against. For example "lookup" becomes java.lang.String, "memory" becomes java.lang.Long and
     * "timediff" becomes java.sql.Time; unknown types fall to "javax.lang.Text".
     */
    private String getDataTypeForReport(String fieldDataType){
        String returnType;
        switch(fieldDataType){
            case "lookup":
            case "string":
                returnType = "java.lang.String";
                break;
            case "datetime":
            case "date":
                returnType = "java.util.Date";
                break;
            case "int":
                returnType = "java.lang.Integer";
                break;
            case "memory":
            case "long":
                returnType = "java.lang.Long";
                break;
            case "double":
                returnType = "java.lang.Double";
                break;
            case "boolean":
                returnType = "java.lang.Boolean";
                break;
            case "timediff":
                returnType = "java.sql.Time";
                break;
            default:
                returnType = "javax.lang.Text";
                break;
        }
        return returnType;
    }

	/**
	 * Builds one ColumnData from a metainfo field entry and appends it to the given list. The
	 * field's "type" is required. The display name is cleaned by removing double quotes and dollar
	 * signs and turning backslashes into slashes, so My "A\B" becomes My A/B. A non-null
	 * udfHolderName marks a UDF and replaces the column id with the one getUDFColumnId derives
	 * from the holder and field.
	 */
	private ColumnData setColumnData(String fieldName, JSONObject metaInfoFieldObj, ArrayList<ColumnData> columnDataList, String entityName, String udfHolderName) throws Exception {
        String fieldType = metaInfoFieldObj.getString("type");
		ColumnData columndata = new ColumnData();
		columndata.entity_name = entityName;
		columndata.COLUMN_ID = fieldName;
		columndata.COLUMN_NAME = fieldName;
		columndata.DISPLAY_NAME = metaInfoFieldObj.optString("display_name");
		columndata.DISPLAY_STATUS = "true";
		columndata.href = metaInfoFieldObj.optString("href");
        String columnType = getDataTypeForReport(fieldType);
        columndata.client_meta_info_type = fieldType;
		columndata.DATA_TYPE = columnType;
		columndata.display_type = metaInfoFieldObj.optString("display_type");
		columndata.is_multi_select_field = metaInfoFieldObj.has("multiple");
		columndata.DISPLAY_NAME = ReportUtil.getInstance().modifyAdditionalField(columndata.DISPLAY_NAME);
		columndata.DISPLAY_NAME = columndata.DISPLAY_NAME.replaceAll("\"","");
		columndata.DISPLAY_NAME = columndata.DISPLAY_NAME.replaceAll("\\\\","/"); 
		columndata.DISPLAY_NAME = columndata.DISPLAY_NAME.replaceAll("\\$","");
		if (udfHolderName != null) {
			boolean isEncryptedField = metaInfoFieldObj.optBoolean("is_encrypted");
            columndata.is_encrypted_field = isEncryptedField;
            columndata.COLUMN_ID = apiReportUtil.getUDFColumnId(udfHolderName, fieldName);
			columndata.udf_holder = udfHolderName;
		}

		// A field whose table name is null is flagged as having no database column, which removes
		// it from getGroupingColumn. Exceptions while reading the table name, including a field
		// not known to EntityFields, are logged and the default flag is kept.
		Field fieldObj = EntityFields.getFieldByName(Entity.getByName(entityName), fieldName);
		try {
            String tableName = fieldObj.getTableName();
            if(tableName == null) {
                columndata.is_db_column_available = false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports :: Exception on getting the table name for the field: {0}", fieldName);
            logger.log(Level.INFO, "", e);
        }
        // Lookup fields point at an attribute of the lookup entity, translated for the entity.
        // Entities ending in "_descriptive_field" use "description". A non-UDF lookup gets a
        // dotted column id, for example field "status" with lookup field "name" gives
        // "status.name".
        if("lookup".equalsIgnoreCase(fieldType) || metaInfoFieldObj.has("lookup_entity")) {
            Object lookUpEntity = null;
            String lookUpField = null;

            lookUpEntity = metaInfoFieldObj.get("lookup_entity");

            if(lookUpEntity.toString().endsWith("_descriptive_field")) {
                lookUpField = "description";
            } else {
                lookUpField = metaInfoFieldObj.optString("lookup_field");
            }
            lookUpField = TranslationUtil.getInstance().getTranslatedLookUpName(entityName,lookUpEntity.toString(),lookUpField);
            columndata.lookup_entity = lookUpEntity;
            if(lookUpField != null){
                Field lookUpFieldObj = EntityFields.getFieldByName(Entity.getByName(lookUpEntity.toString()), lookUpField);
                if(lookUpFieldObj != null && lookUpFieldObj.isHtml()) {
                    columndata.is_html_field = true;
                }

                columndata.COLUMN_NAME = lookUpField;
                columndata.lookup_entity_attribute = lookUpField;
                columndata.partial_field_holder = fieldName;
				if (udfHolderName == null) {
					columndata.COLUMN_ID = fieldName + "." + lookUpField;
					columndata.COLUMN_NAME = lookUpField;
				}

            } else if (fieldObj != null && fieldObj.isHtml()) {
                columndata.is_html_field = true;
            }
        }
		columnDataList.add(columndata);
		return columndata;
	} 

	/**
	 * Reads the adjusted field list that checkAndAddColumnDetailsInCache stores under the same
	 * "RC_META_INFO_" and locale key when it builds for reports. It then removes linked_entity and
	 * linked_instance for user and technician, and linked_instance for cmdb-category modules and
	 * for department.
	 */
	public JSONObject getMetaInfoForReports(String entityName) throws Exception {
		ArrayList<String> tableList = new ArrayList<>();
		tableList.add("ColumnAliases");
		tableList.add("SDUserProfile");
		JSONObject toReturn = (JSONObject) CacheUtil.getFromCache(entityName, "RC_META_INFO_" + ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()), tableList, true);
		if ("user".equals(entityName) || "technician".equals(entityName)) {
			toReturn.remove("linked_entity");
			toReturn.remove("linked_instance");
		}

		if ("cmdb".equals(SDModuleUtil.getModuleDetails(entityName).getCategoryName())) {
			toReturn.remove("linked_instance");
		}

		if ("department".equals(entityName)) {
			toReturn.remove("linked_instance");
		}

		return toReturn;
	}
    /**
     * Returns the column map for an entity, building it on a cache miss from the metainfo fields.
     * The cache key combines a prefix, which differs for export, with the current user's locale,
     * and the table list is passed alongside it. On a miss the method produces two results: the
     * ColumnData map keyed by COLUMN_ID, and, for non-export builds only, an adjusted field list
     * that getMetaInfoForReports later serves.
     */
    public  LinkedHashMap<String, LinkedHashMap<String, ColumnData>> checkAndAddColumnDetailsInCache(String entityName, boolean isForExport) throws Exception {
		ArrayList<String> tableList = new ArrayList<>();

		tableList.add("ColumnAliases");
		tableList.add("SDUserProfile");
		tableList.add("EntityFieldMapping");

		if(entityName.equals("request")){
			tableList.add("TranslationDetails");
		}
		String columnCacheDynamicKey = null;
		if (isForExport) {
			columnCacheDynamicKey = "REPORT_META_INFO_" + ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		} else {
			columnCacheDynamicKey = "REPORT_META_INFO_FOR_REPORTS_" + ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		}
		String fieldCacheDynamicKey = "RC_META_INFO_" + ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
		
		LinkedHashMap<String, LinkedHashMap<String, ColumnData>> columnDetailsHash = (LinkedHashMap) CacheUtil.getFromCache(entityName, columnCacheDynamicKey, tableList, true);
		if(columnDetailsHash == null) {
			columnDetailsHash = new LinkedHashMap<>();

            JSONObject metaInfo = getMetaInfo(entityName, isForExport);
            JSONObject fieldListFromMetaInfo = metaInfo.getJSONObject("fields");
            // Working copy made by reparsing the text, so entries can be added to and removed from
            // the adjusted field list while the original keys are still being iterated.
            JSONObject modifiedFieldListFromMetaInfo = new JSONObject(fieldListFromMetaInfo.toString());
			LinkedHashMap<String, ColumnData> columnDetailsCache = new LinkedHashMap<>();
			ArrayList<ColumnData> columnDataList = new ArrayList<>();

			Iterator keys = fieldListFromMetaInfo.keys();
            ColumnData columnDataObj = null;
            while(keys.hasNext()){
                String fieldName = (String)keys.next();
                JSONObject metaInfoFieldObj = fieldListFromMetaInfo.getJSONObject(fieldName);
                String fieldType = metaInfoFieldObj.optString("type").equals("") ? null : metaInfoFieldObj.getString("type");
                // Group entries are flattened: each child with a display_name becomes a column
                // that records its group, and single-select children are copied to the top level
                // of the adjusted list. The group entry itself is then removed. UDF entries become
                // columns tagged with their holder, and multi-select UDF children are collected
                // and then removed from the holder's fields.
                if("group".equalsIgnoreCase(fieldType) || "udf".equalsIgnoreCase(fieldType)) {
                	if ("group".equalsIgnoreCase(fieldType)) {
						JSONObject groupFields = metaInfoFieldObj.optJSONObject("fields");
						if(groupFields != null) {
							Iterator groupKeyList = groupFields.keys();
							while(groupKeyList.hasNext()) {
								String groupFieldName = (String)groupKeyList.next();
								JSONObject groupFieldConf = groupFields.getJSONObject(groupFieldName);
								if(groupFieldConf.has("display_name")) {
									columnDataObj = setColumnData(groupFieldName,groupFieldConf,columnDataList,entityName,null);
									columnDataObj.group_holder = fieldName;
									if(!columnDataObj.is_multi_select_field) {
										modifiedFieldListFromMetaInfo.put(groupFieldName,groupFieldConf);
									}
								}
							}
							modifiedFieldListFromMetaInfo.remove(fieldName);
						}
					} else if ("udf".equalsIgnoreCase(fieldType)){
						JSONObject udfFields = metaInfoFieldObj.optJSONObject("fields");
						if(udfFields != null) {
                            Iterator udfKeyList = udfFields.keys();
                            List<String> keysToRemove = new ArrayList<>();
                            while(udfKeyList.hasNext()) {
                                String udfFieldName = (String)udfKeyList.next();
                                JSONObject udfFieldConf = udfFields.getJSONObject(udfFieldName);
                                if(udfFieldConf.has("display_name")) {
                                    columnDataObj = setColumnData(udfFieldName,udfFieldConf,columnDataList,entityName,fieldName);
									if(columnDataObj.is_multi_select_field) {
										keysToRemove.add(udfFieldName);
									}
                                }
                            }
                            for(String key : keysToRemove) {
                                udfFields.remove(key);
                            }
                        }
					} 
                } else if(metaInfoFieldObj.has("display_name")) {
                    columnDataObj = setColumnData(fieldName,metaInfoFieldObj,columnDataList,entityName,null);
                    // Multi-select fields still get a column, but leave the adjusted field list
                    // unless the field is marked include_in_adv_filter.
                    if(columnDataObj.is_multi_select_field && !metaInfoFieldObj.optBoolean("include_in_adv_filter")){
                        modifiedFieldListFromMetaInfo.remove(fieldName);
                        continue;
                    }
                    if(("sub_form".equals(fieldType) || "lookup".equals(fieldType)) && metaInfoFieldObj.has("lookup_entity")){
                        Object lookUpEntity = metaInfoFieldObj.get("lookup_entity");
                        // A descriptive lookup is retyped as string and listed under its name plus
                        // ".description", replacing the plain field name in the adjusted list.
                        if(lookUpEntity.toString().endsWith("_descriptive_field")) {
                        	metaInfoFieldObj.put("type","string");
                        	modifiedFieldListFromMetaInfo.put(fieldName+".description",metaInfoFieldObj);
                            modifiedFieldListFromMetaInfo.remove(fieldName);
                        }
                    }
                }
			}

			if (columnDataList.size() > 0) {
				// Step 1: Create a map to hold DEFAULT column names (non-UDF)
				HashMap<String, Integer> defaultDisplayNames = new HashMap<>();
				for (ColumnData columnData : columnDataList) {
					if (columnData.udf_holder == null) {
						defaultDisplayNames.put(columnData.DISPLAY_NAME, 1);
					}
				}

				// Step 2: Start with default names and rename conflicting UDF fields
				HashMap<String, Integer> seenDisplayNames = new HashMap<>(defaultDisplayNames);
				for (ColumnData columnData : columnDataList) {
					if (columnData.udf_holder != null) {
						String displayName = columnData.DISPLAY_NAME;
						// A default column always keeps its name, so a UDF is renamed when it
						// clashes with a default column or with an earlier UDF. For example, if a
						// default "Cost" exists, UDF "Cost" becomes "Cost (Custom)"; with no
						// default "Cost", the first UDF "Cost" stays as it is and a second becomes
						// "Cost (Custom)".
						if (seenDisplayNames.containsKey(displayName)) {
							columnData.DISPLAY_NAME = displayName + " (Custom)";
							logger.log(Level.INFO, "API Reports :: Duplicate display name found: {0}, renamed to: {1}", new Object[]{displayName, columnData.DISPLAY_NAME});
						}
						seenDisplayNames.put(columnData.DISPLAY_NAME, 1);
					}
				}

				// Sorting by display name, ignoring case, before filling the LinkedHashMap makes
				// every consumer list columns alphabetically. If two columns share a COLUMN_ID,
				// the later one replaces the value but keeps the first one's position.
				columnDataList.sort(Comparator.comparing((ColumnData columnData1) -> columnData1.DISPLAY_NAME, String.CASE_INSENSITIVE_ORDER));
				for (ColumnData columnData : columnDataList) {
					columnDetailsCache.put(columnData.COLUMN_ID, columnData);
				}
			}
			columnDetailsHash.put(entityName, columnDetailsCache);

			CacheUtil.addToCache(entityName, columnCacheDynamicKey, columnDetailsHash, tableList);
			if (!isForExport) {
				CacheUtil.addToCache(entityName, fieldCacheDynamicKey, modifiedFieldListFromMetaInfo, tableList);
			}
        }
		return columnDetailsHash;
	}   
    /**
     * Offers as grouping choices the columns that are visible, have a database column, and are not
     * encrypted, partial or multi-select, restricted to string, boolean, date, timestamp and
     * numeric types. The result maps column id to display name, in the sorted order of the column
     * map.
     */
    public HashMap<String, String> getGroupingColumn(String entityName) throws Exception{
		HashMap<String,String> cols = new LinkedHashMap<>();
		HashMap<String, ColumnData> columnDetails = this.getColumnDetailsHash(entityName);

		for(Map.Entry<String, ColumnData> item:columnDetails.entrySet()){
			ColumnData cData = item.getValue();
			String fieldType = cData.DATA_TYPE;
			if (!cData.is_encrypted_field && !cData.is_partial_field && "true".equalsIgnoreCase(cData.DISPLAY_STATUS) && !cData.is_multi_select_field && cData.is_db_column_available) {// fields not to be included in grouping criteria
				if("java.lang.String".equalsIgnoreCase(fieldType) || 
						"java.lang.Boolean".equalsIgnoreCase(fieldType) || 
							"java.util.Date".equalsIgnoreCase(fieldType) ||
								"java.sql.Timestamp".equalsIgnoreCase(fieldType) ||
									"java.lang.Double".equalsIgnoreCase(fieldType) ||
										"java.lang.Long".equalsIgnoreCase(fieldType) ||
					"java.lang.Integer".equalsIgnoreCase(fieldType)){
					cols.put(cData.COLUMN_ID, cData.DISPLAY_NAME);
				}
			}
		}
		return cols;
	}

	/**
	 * Picks numeric and time columns from the given ids, or from every column when none are given.
	 * Each id must exist in the entity's column map, since its ColumnData is dereferenced
	 * directly.
	 */
	public ArrayList<ColumnData> getSummaryColumn(String entityName, String[] displayColumn) throws Exception{
		ArrayList<ColumnData> list = new ArrayList<ColumnData>();
		List<String> selectColList =  new ArrayList<String>();
		if(displayColumn!=null){
			selectColList = Arrays.asList(displayColumn);
		}
		else{
			ArrayList<ColumnData> obj = this.getColumnList(entityName);
			for (ColumnData columnData : obj) {
				selectColList.add(columnData.COLUMN_ID);
			}

		}
		HashMap<String, ColumnData> columnDetails = this.getColumnDetailsHash(entityName);
		for(String s:selectColList){
			ColumnData cData = columnDetails.get(s);
			String fieldType = cData.DATA_TYPE;

			if("java.lang.Integer".equalsIgnoreCase(fieldType) ||
						"java.lang.Long".equalsIgnoreCase(fieldType) ||
							"java.lang.Double".equalsIgnoreCase(fieldType) ||
								"java.sql.Time".equalsIgnoreCase(fieldType) ||
									"javax.lang.Memory".equalsIgnoreCase(fieldType)){
				list.add(cData);
			}
		}
		return list;
	}
	/**
	 * Date columns, mapped id to display name, excluding partial fields; getDateColumns below
	 * keeps partial fields.
	 */
	public HashMap<String, String> getDateColumn(String entityName) throws Exception{
		HashMap<String,String> cols = new LinkedHashMap<>();
		HashMap<String, ColumnData> columnDetails = this.getColumnDetailsHash(entityName);		
		for(Map.Entry<String, ColumnData> item:columnDetails.entrySet()){
			ColumnData cData = item.getValue();
			if("java.util.Date".equalsIgnoreCase(cData.DATA_TYPE) && !cData.is_partial_field){
				cols.put(cData.COLUMN_ID,cData.DISPLAY_NAME);
			}
		}
		return cols;
	}
    /**
     * Copies the cached column map's values into a new list, so callers can change the list
     * without touching the cache; the ColumnData objects themselves are shared.
     */
    protected ArrayList<ColumnData> getColumnList(String entityName) throws Exception {
		ArrayList<ColumnData> result = new ArrayList<ColumnData>();
		HashMap<String, ColumnData> columnDetails = this.getColumnDetailsHash(entityName);
		for (Map.Entry<String, ColumnData> item : columnDetails.entrySet()) {
			result.add(item.getValue());
		}
		return result;
	}
	public HashMap<String, String> getDateColumns(String entityName) throws Exception {
		HashMap<String, String> dateCols = new LinkedHashMap<>();
		HashMap<String, ColumnData> columnDetails = this.getColumnDetailsHash(entityName);
		for (String colId : columnDetails.keySet()) {
			ColumnData cData = columnDetails.get(colId);
			if ("java.util.Date".equals(cData.DATA_TYPE)) {
				dateCols.put(cData.COLUMN_ID, cData.DISPLAY_NAME);
			}

		}
		return dateCols;	
	}
   
    /**
     * Resolves the request's config without a default type, then sets the owner, the entity
     * derived from the form's module, and the form title as both name and title. The entity's full
     * column list is published as "display_columns" and also stored on the receiving instance.
     */
    public void showDisplayColumns(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {		
		APIReportConfig rc = getAPIReportConfig(req, crf,-1);
		String entityName = APIReportUtil.getInstance().getReportEntityName(crf.getModuleID());
        rc.setOwnerId(userId);
        rc.setEntityName(entityName);
		rc.setReportName(crf.getReportTitle());
        rc.setReportTitle(crf.getReportTitle());
		ArrayList<ColumnData> displayColumns = rc.getColumnList(entityName);
		req.setAttribute("display_columns", displayColumns);		
        this.setColumnData(displayColumns);
	}

	/**
	 * Publishes the entity's date columns and the current date filter for the filter page. A
	 * "predefined" filter exposes its type id, and any other mode exposes the from and to dates. A
	 * missing mode is reported as "predefined".
	 */
	public void showCustomFilterPage(HttpServletRequest req) throws Exception {
		APIReportConfig rc = getAPIReportConfig(req,null,-1);		
		req.setAttribute("date_columns", getDateColumns(rc.getEntityName()));
		String dateFilterColumn = rc.getDateFilterColumn();
		String filterType = rc.getPreDateFilterType();

		if (dateFilterColumn != null) {
			req.setAttribute("dateFilterColumn", dateFilterColumn);
			if ("predefined".equals(filterType)) {
				req.setAttribute("dateFilterType", rc.getDateFilterType());
			} else {
				req.setAttribute("preFromDate", rc.getPreFromDate());
				req.setAttribute("preToDate", rc.getPreToDate());
			}
		}
		if (filterType == null) {
			filterType = "predefined";
		}
		req.setAttribute("preDateFilterType", filterType);
	}
    
    /**
     * Loads the saved report named by report_id and adds the field-count limit for tabular
     * reports. It then hands the request to the loaded config's own editReport, which may be a
     * subclass override.
     */
    public String editReport(HttpServletRequest req) throws Exception {		
		APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(new Long(req.getParameter("report_id")));
		if ("Tabular Reports".equals(rc.getReportType())) {
			req.setAttribute("maxFieldsCount", ReportStabilityUtil.getInstance().getMaxFieldsCount());
		} 
		return rc.editReport(req);
	}
	
}
