/*
 * Lets a request under /STATE_ID/<digits>/ through only when its last path segment is on one of
 * two allowlists, and answers every other request with 404. Helpdesk-suffixed names such as
 * GroupsView_HD_5.cc are checked first by their letter-only base name against ALLOWED_HD.
 * Otherwise the whole final segment, extension included, must appear in ALLOWED_URL. Both lookups
 * are exact, case-sensitive List.contains calls.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDStateFilter implements Filter {

	/**
	 * Full file names with their .cc or .do extension, compared against the single segment after
	 * the state id; adding a name here opens it for any numeric state id.
	 */
	private static final List<String> ALLOWED_URL = Arrays.asList(
			"WOAssociatedPOListView.cc", "AutoAssignWsView.cc","GroupsView.cc",
			"DomainView.cc", "RemoteDataView.cc", "UpgradeDowngradeLicenses.cc", "LoanableAssetsListView.cc", "GroupView.cc",
			"GroupDisplayView.cc", "HfWsToInstallListView.cc", "ExportImportCentralView.cc", "LoanRegistryListView.cc",
			"Agreements.cc", "Groups.cc", "CredentialsLibraryListView.cc", "POAssociatedWOListView.cc", "HotfixWorkstationListView.cc",
			"NetworkListView.cc", "WorkstationViewForGraph.cc", "LicenseAgreementListView.cc", "HotfixListView.cc",
			"LoanedAssetsListView.cc", "CALListView.cc", "SoftwareLicenseTypes.cc", "LoanExpiredAssetsListView.cc",
			"SWUnlicencedInstallationView.cc", "AllSoftwareLicenceView.cc", "SuiteInstallations.cc", "SWLicencedInstallationView.cc",
			"LoanSelectResourcesView.cc", "RequestAdditionalFieldListView.cc", "GroupListView.cc", "CFChangesList.cc", "HolidayListView.cc",
			"ContractListView.cc", "AssociateDependency.cc", "DependencyRequests.cc", "ChangesList.cc", "ShowChangeTemplate.cc",
			"ChooserListTypeInline.cc", "ListViewConfigurations.cc", "FilterCreateForm.cc", "TableLayoutCustomization.cc", "DummyListView.cc",
			"TabCustomization.cc", "RenewedList.cc", "ChildList.cc", "ContractsView.cc", "ContractAssetsView.cc", "AssociatedChangeIncidents.cc",
			"AssociatedIncidentsCausedByChange.cc", "AssociateNewIncidentsCausedByChange.cc", "AssociateNewChangeIncidents.cc", "SLADefListView.cc",
			"ArcWOTaskView.cc", "ArchiveRequestsView.cc",
			"AESettings.do", "CredentialsLibrary.do", "DomainDiscovery.do", "EditDomain.do", "EditNetwork.do", "ExportImport.do",
			"ImportWindowsWS.do", "NodeDiscovery.do", "ViewResourceContracts.do", "WSAction.do", "WSInvokeScan.do", "WsScanSettings.do",
			"GroupListView.do", "GroupResourcesDef.do", "BulkEditRequest.do", "WorkOrder.do", "HotfixDetailView.do",
			"HotfixListView.do", "SWWorkstationListView.do", "SoftwareHome.do");
	/**
	 * Bare view names without an extension, consulted only for names of the form Name_HD_n.cc, so
	 * an entry here does not by itself allow plain Name.cc.
	 */
	private static final List<String> ALLOWED_HD = Arrays.asList("LoanedAssetsListView", "LoanExpiredAssetsListView", "ContractListView",
			"GroupDisplayView", "WOAssociatedPOListView", "LoanRegistryListView", "Groups", "POAssociatedWOListView",
			"GroupView", "GroupsView", "LoanSelectResourcesView", "ChangeTypeList", "RequestAdditionalFieldListView",
			"GroupListView", "CFChangesList", "HolidayListView", "LoanableAssetsListView", "AssociateDependency",
			"DependencyRequests", "ChangesList", "ShowChangeTemplate",
			"TabCustomization", "FilterCreateForm", "GridCustomization", "ListViewConfigurations", "TableLayoutCustomization",
			"DummyListView", "RenewedList", "ChildList", "ContractsView", "ContractAssetsView",
			"AssociatedChangeIncidents", "AssociatedIncidentsCausedByChange", "AssociateNewIncidentsCausedByChange",
			"AssociateNewChangeIncidents", "SLADefListView",
			"ArcWOTaskView", "ArchiveRequestsView");
	/**
	 * Captures exactly one segment with no slash, so deeper paths such as /STATE_ID/7/a/b.cc never
	 * match.
	 */
	private static final Pattern PATH_EXTRACTION = Pattern.compile("^/STATE_ID/[0-9]+/([^/]+)$");
	/**
	 * The base must be letters only; a name with digits or underscores before _HD_ falls through
	 * to the plain check.
	 */
	private static final Pattern HD_SUFFIX_PATTERN = Pattern.compile("^/STATE_ID/[0-9]+/([A-Za-z]+)_HD_[0-9]+\\.cc$");

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String forwardPath = SecurityUtil.getRequestPath(request);
		Matcher hdMatcher = HD_SUFFIX_PATTERN.matcher(forwardPath);
		// A suffixed name whose base is not in ALLOWED_HD is not rejected here but is still tried
		// against ALLOWED_URL, where the full name including _HD_ would have to be listed.
		if (hdMatcher.matches()) {
			String baseName = hdMatcher.group(1);
			if (ALLOWED_HD.contains(baseName)) {
				fc.doFilter(request, response);
				return;
			}
		}
		Matcher matcher = PATH_EXTRACTION.matcher(forwardPath);
		// Because the pattern is anchored at both ends, find behaves like a full match. Example:
		// /STATE_ID/42/WorkOrder.do yields WorkOrder.do, which is listed, so it passes.
		if (matcher.find()) {
		    String fileName = matcher.group(1);
		    if (ALLOWED_URL.contains(fileName)) {
		    	fc.doFilter(request, response);
				return;
		    }
		}
		// Reached for paths outside the /STATE_ID/ shape and for unlisted names; the chain is not
		// invoked.
		response.sendError(404);
	}

}
