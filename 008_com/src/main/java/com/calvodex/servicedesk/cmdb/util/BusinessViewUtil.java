/*
 * Reads and writes business views, which are saved relationship maps rooted at a base CI. Each
 * view is stored as one RelationshipView row, optional permitted-site rows, per-user favourite
 * rows and one RelationshipViewData row per mapped CI. getUserPermittedViews and getCards let a
 * user see private views they created and public views that either have no site rows or list one
 * of the user's sites. saveView and updateMapData turn the client's nodes/links JSON into data
 * rows through saveMapData, and loadView turns those rows back into nodes and links, dropping rows
 * whose parent chain breaks. Per-module counts for a view's CIs are summed into BusinessViewStats
 * by updateBusinessViewStats and computed live for dashboard cards by getCards.
 */
package com.calvodex.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessViewUtil
{
	/**
	 * Assigned once in the constructor and used by the delete, reorder, save, update and load
	 * paths for logging.
	 */
	private Logger logger = null;
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	private static BusinessViewUtil util = null;

	public BusinessViewUtil()
	{
		try
		{
			logger = Logger.getLogger(BusinessViewUtil.class.getName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls return the
	 * same object.
	 */
	public static synchronized BusinessViewUtil getInstance() throws Exception
	{
		if (util == null)
		{
			util = new BusinessViewUtil();
		}

		return util;
	}

	/**
	 * getUserPermittedViews narrows only its public branch by view ID, and private views created
	 * by the user come back whatever their ID, so this loop must compare each returned viewId with
	 * the requested one. Example: a user who owns private view 8 and asks for a public view 5 they
	 * may not see gets an array holding only view 8, so the result is false.
	 */
	public boolean isAllowed(Long userId, Long viewId) throws Exception
	{
		JSONArray permittedViews = getUserPermittedViews(userId, viewId);

		for (int i = 0; i < permittedViews.length(); i++)
		{
			JSONObject viewObj = permittedViews.getJSONObject(i);
			if (viewObj.getLong("viewId") == viewId.longValue())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Creator and ID are matched together against the loaded view rows, so a user who did not
	 * create the view gets false even if they can see it.
	 */
	public boolean isOwner(Long userId, Long viewId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL);

		c = c.and(new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL));
		DataObject viewDO = getViewDOFromCache();

		if (viewDO.getRow("RelationshipView", c) != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Runs a fresh query on each call, and nothing is kept between calls. The left joins keep
	 * views that have no site rows or no favourites. Callers then filter the returned DataObject
	 * in memory with criteria instead of issuing more queries. Favourite rows of all users are
	 * included, so callers add USERID to their favourite criteria themselves.
	 */
	public DataObject getViewDOFromCache() throws Exception
	{
		List<String> tableNames = new ArrayList<String>();
		tableNames.add("RelationshipView");
		tableNames.add("RelationshipViewPermittedSites");
		tableNames.add("FavouriteBusinessViews");

		DataObject viewDO = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] baseViewId = {"ID"};
		String[] refViewId = {"VIEWID"};
		Join viewSitesJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", baseViewId, refViewId, Join.LEFT_JOIN);
		sql.addJoin(viewSitesJoin);

		Join favViewsJoin = new Join("RelationshipView", "FavouriteBusinessViews", baseViewId, refViewId, Join.LEFT_JOIN);
		sql.addJoin(favViewsJoin);

		sql.addSelectColumn(new Column("RelationshipView", "*"));
		sql.addSelectColumn(new Column("FavouriteBusinessViews", "*"));
		sql.addSelectColumn(new Column("RelationshipViewPermittedSites", "*"));
		viewDO = DataAccessUtil.getInstance().get(sql);

		return viewDO;
	}

	public JSONArray getUserPermittedViews(Long userId, Long viewId) throws Exception
	{

		DataObject viewDO = getViewDOFromCache();
		// The user's sites for the cmdb module decide which public views with site restrictions
		// stay in the result.
		Vector userSites = ServiceDeskUtil.getInstance().getAllUserSites(userId, "cmdb");
		Criteria cr = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "public", QueryConstants.EQUAL);

		if (viewId != null)
		{
			cr = cr.and(new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL));
		}

		Criteria cr2 = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "private", QueryConstants.EQUAL);
		cr2 = cr2.and(new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL));
		// The final condition is (public, and the given ID when one is passed) or (private and
		// created by this user); another user's private view never matches.
		Criteria finalCr = cr.or(cr2);

		Iterator it = viewDO.getRows("RelationshipView", finalCr);

		JSONArray views = new JSONArray();
		while (it.hasNext())
		{
			Row viewRow = (Row) it.next();
			Long id = (Long) viewRow.get("ID");
			String visibility = (String) viewRow.get("VISIBILITY");
			if (visibility.equals("public"))
			{
				// A public view with no site row is open to every user; only views that list sites
				// need one of them to be in the user's site list.
				Row siteRow = viewDO.getRow("RelationshipViewPermittedSites", viewRow);
				if (siteRow != null)
				{
					Criteria siteCr = new Criteria(Column.getColumn("RelationshipViewPermittedSites", "SITEID"), userSites.toArray(), QueryConstants.IN);
					siteCr = siteCr.and(new Criteria(Column.getColumn("RelationshipViewPermittedSites", "VIEWID"), id, QueryConstants.EQUAL));
					Row siteRow2 = viewDO.getRow("RelationshipViewPermittedSites", siteCr);
					// The view is skipped when none of its listed sites belongs to the user.
					if (siteRow2 == null)
						continue;
				}
			}

			// Both view and user are matched, so only the requesting user's favourite position is
			// attached.
			Row favRow = viewDO.getRow("FavouriteBusinessViews", new Criteria(Column.getColumn("FavouriteBusinessViews", "VIEWID"), id, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FavouriteBusinessViews", "USERID"), userId, QueryConstants.EQUAL)));

			// Uses URL form encoding, so a name such as "Core Network" is returned as
			// "Core+Network"; callers receive encoded names.
			String viewName = URLEncoder.encode((String) viewRow.get("NAME"), "UTF-8");
			Long baseciid = (Long) viewRow.get("BASECIID");

			JSONObject viewObj = new JSONObject();
			viewObj.put("viewId", id);
			viewObj.put("name", viewName);
			viewObj.put("baseCIID", baseciid);

			// Views the user has not marked as favourite carry no position key.
			if (favRow != null)
			{

				int position = (Integer) favRow.get("POSITION");
				viewObj.put("position", position);

			}

			views.put(viewObj);
		}

		return views;
	}

	/**
	 * The same criteria first selects the names for the log and then drives the delete, so the
	 * logged names are the rows the criteria matches.
	 */
	public void deleteViews(Long[] viewId, Long userId) throws Exception
	{
		Criteria vdCr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.IN);

		// Non-admins are limited to views they created; IDs of other users' views in the array are
		// left out without error.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
		{
			vdCr = vdCr.and(new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL));
		}

		DataObject viewDO = getViewDOFromCache();

		ArrayList<String> deletedViews = new ArrayList<String>();
		Iterator it = viewDO.getRows("RelationshipView", vdCr);
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			deletedViews.add((String) r.get("NAME"));
		}

		// The delete runs from the criteria rather than the loaded rows; names were read
		// beforehand because the rows are gone afterwards.
		ResourcesUtil.getInstance().delete(vdCr);
		logger.log(Level.INFO, "Deleting views " + deletedViews);
		ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Business views", "Views deleted successfully " + deletedViews, "-", 2, 3);
	}

	public Boolean isNewState(Long userId) throws Exception
	{
		// True when the user can see no view at all, public or private.
		return getUserPermittedViews(userId, null).length() == 0;
	}

	/**
	 * Counts the distinct CIs in a view by CI type name; the result holds totalCIs and a
	 * distribution object keyed by type name with a count for each.
	 */
	public JSONObject getCIDistribution(Long viewId) throws DataAccessException, Exception
	{
		JSONObject ciDistribution = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RelationshipViewData"));
		String[] base = {"CIID"};
		// The inner join drops data rows whose CI no longer exists, while CIType is a left join.
		Join join = new Join("RelationshipViewData", "CI", base, base, Join.INNER_JOIN);
		sql.addJoin(join);
		String[] ciTypeId = {"CITYPEID"};
		String[] typeId = {"TYPEID"};
		Join join3 = new Join("CI", "CIType", ciTypeId, typeId, Join.LEFT_JOIN);
		sql.addJoin(join3);
		sql.addSelectColumn(Column.getColumn("RelationshipViewData", "ID"));
		sql.addSelectColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sql.addSelectColumn(Column.getColumn("CI", "CIID"));
		sql.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sql.addGroupByColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sql.addGroupByColumn(Column.getColumn("RelationshipViewData", "ID"));
		sql.addGroupByColumn(Column.getColumn("CIType", "TYPEID"));
		sql.addGroupByColumn(Column.getColumn("CIType", "TYPENAME"));
		sql.addGroupByColumn(Column.getColumn("CI", "CIID"));
		sql.addGroupByColumn(Column.getColumn("CI", "CITYPEID"));
		sql.setCriteria(new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL));
		DataObject viewDO = DataAccessUtil.getInstance().get(sql);
		Iterator it = viewDO.getRows("RelationshipViewData");
		Long totalCount = 0l;
		HashSet<Long> countedCIs = new HashSet<Long>();
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			Long ciId = (Long) r.get("CIID");
			// A CI can appear in more than one data row of a view, for example as a reference
			// node, so each CI ID is counted once. Example: rows for CI 5, 5 and 7, both of type
			// Server, give {"Server":{"count":2}} and totalCIs 2.
			if (countedCIs.contains(ciId))
				continue;
			countedCIs.add(ciId);
			// The type is resolved from the CI and CIType rows already fetched, without another
			// query.
			Long ciType = (Long) viewDO.getValue("CI", "CITYPEID", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
			String typeName = (String) viewDO.getValue("CIType", "TYPENAME", new Criteria(Column.getColumn("CIType", "TYPEID"), ciType, QueryConstants.EQUAL));
			if (ciDistribution.has(typeName))
			{
				JSONObject oldData = ciDistribution.getJSONObject(typeName);
				oldData.put("count", oldData.getInt("count") + 1);
				ciDistribution.put(typeName, oldData);
			}
			else
			{
				JSONObject data = new JSONObject();
				data.put("count", 1);
				ciDistribution.put(typeName, data);
			}
			totalCount = totalCount + 1;
		}
		JSONObject result = new JSONObject();
		result.put("totalCIs", totalCount);
		result.put("distribution", ciDistribution);
		return result;
	}

	/**
	 * Replaces the user's favourite list with the given array. Favourite rows are deleted in
	 * memory, new rows are added with POSITION 1..n in array order, and one update persists both.
	 */
	public void reorderViews(Long userId, JSONArray views) throws DataAccessException, Exception
	{
		logger.log(Level.FINE, "Reordering views for user" + userId);
		DataObject viewDO = getViewDOFromCache();
		Criteria c = new Criteria(Column.getColumn("FavouriteBusinessViews", "USERID"), userId, QueryConstants.EQUAL);
		// Only this user's favourites are removed; views left out of the array stop being
		// favourites, and an empty array clears them all.
		viewDO.deleteRows("FavouriteBusinessViews", c);

		for (int i = 0; i < views.length(); i++)
		{
			Row r = new Row("FavouriteBusinessViews");
			r.set("USERID", userId);
			// Array elements are stored as VIEWID unchanged, so each must be a view ID.
			r.set("VIEWID", views.get(i));
			r.set("POSITION", i + 1);
			viewDO.addRow(r);
		}
		ResourcesUtil.getInstance().update(viewDO);
	}

	/**
	 * Builds the dashboard cards: one JSON object per visible view with module counts, favourite
	 * data, owner details of the base CI and two map URLs.
	 */
	public JSONArray getCards(Long userId) throws Exception
	{
		JSONArray views = new JSONArray();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = {"ID"};
		String[] viewIdCol = {"VIEWID"};
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(viewdataJoin);
		String[] ciIdCol = {"CIID"};
		Join ciinfoJoin = new Join("RelationshipViewData", "CIInfo_OtherApps", ciIdCol, ciIdCol, Join.LEFT_JOIN);
		sq.addJoin(ciinfoJoin);

		Join favviewJoin = new Join("RelationshipView", "FavouriteBusinessViews", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(favviewJoin);

		Join siteJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(siteJoin);

		Join ciSite = new Join("RelationshipView", "CI", new String[] {"BASECIID"}, new String[] {"CIID"}, Join.LEFT_JOIN);
		sq.addJoin(ciSite);

		Criteria privateCriteria = new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL);
		privateCriteria = privateCriteria.and(new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "private", QueryConstants.EQUAL));

		Criteria publicCriteria = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "public", QueryConstants.EQUAL);
		Vector userSites = ServiceDeskUtil.getInstance().getAllUserSites(userId, "cmdb");
		// A public view with no site rows gets a null SITEID from the left join, so the null check
		// keeps it visible to everyone; a view with listed sites must include one of the user's.
		Criteria siteCriteria = new Criteria(Column.getColumn("RelationshipViewPermittedSites", "SITEID"), userSites.toArray(), QueryConstants.IN);
		siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("RelationshipViewPermittedSites", "SITEID"), null, QueryConstants.EQUAL));

		publicCriteria = publicCriteria.and(siteCriteria);

		Criteria finalCriteria = privateCriteria.or(publicCriteria);

		// For a non-admin under restricted access, the base CI itself must also sit in one of the
		// user's sites, on top of the view visibility rules.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("CI", "SITEID"), userSites.toArray(), QueryConstants.IN));
		}
		sq.setCriteria(finalCriteria);

		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "NAME"));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "CREATEDBY"));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "BASECIID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "CIID"));

		sq.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
		sq.addSelectColumn(Column.getColumn("FavouriteBusinessViews", "*"));
		sq.addSelectColumn(Column.getColumn("CI", "CIID"));
		sq.addSelectColumn(Column.getColumn("CI", "SITEID"));

		DataObject viewDataDO = DataAccessUtil.getInstance().get(sq);

		// Iterates the RelationshipView rows of the joined result; per-view rows of the other
		// tables are pulled back out with criteria on VIEWID.
		Iterator it = viewDataDO.getRows("RelationshipView");
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			Long viewId = (Long) r.get("ID");
			String viewName = (String) r.get("NAME");
			viewName = URLEncoder.encode(viewName, "UTF-8");
			Long baseCI = (Long) r.get("BASECIID");

			Long incidentCount = 0l;
			Long problemCount = 0l;
			Long changeCount = 0l;
			Long emergencyChangeCount = 0l;

			Long baseCIIncidentCount = 0l;
			Long baseCIProblemCount = 0l;
			Long baseCIChangeCount = 0l;
			Long baseCIEChangeCount = 0l;

			if (viewDataDO.containsTable("CIInfo_OtherApps"))
			{
				// Passing the join lets the criteria on RelationshipViewData.VIEWID select the
				// CIInfo_OtherApps rows that belong to this view's CIs.
				Iterator ciinfoIt = viewDataDO.getRows("CIInfo_OtherApps", new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL), ciinfoJoin);
				while (ciinfoIt.hasNext())
				{
					Row ciinfoRow = (Row) ciinfoIt.next();
					String module = (String) ciinfoRow.get("MODULE");
					Long ciId = (Long) ciinfoRow.get("CIID");
					// COUNT is used only for the base CI, and Request rows feed the incident keys.
					// Example: a base CI with a Request COUNT of 4 and two other CIs with Request
					// COUNTs of 3 and 9 give baseCIIncidentCount 4 and incidentCount 2, so
					// incidentCount is a number of CIs, not of records. Modules other than the
					// four listed add nothing.
					Long count = (Long) ciinfoRow.get("COUNT");

					// Base CI keeps its own count; other CIs count once each per module
					if (module.equals("Request"))
					{
						if (ciId.equals(baseCI))
						{
							baseCIIncidentCount = count;
						}
						else
						{
							incidentCount = incidentCount + 1;
						}

					}
					else if (module.equals("Problem"))
					{
						if (ciId.equals(baseCI))
						{
							baseCIProblemCount = count;
						}
						else
						{
							problemCount = problemCount + 1;
						}

					}
					else if (module.equals("Change"))
					{
						if (ciId.equals(baseCI))
						{
							baseCIChangeCount = count;
						}
						else
						{
							changeCount = changeCount + 1;
						}

					}
					else if (module.equals("EmergencyChange"))
					{
						if (ciId.equals(baseCI))
						{
							baseCIEChangeCount = count;
						}
						else
						{
							emergencyChangeCount = emergencyChangeCount + 1;
						}

					}
				}
			}
			JSONObject viewJSON = new JSONObject();
			viewJSON.put("viewName", viewName);
			viewJSON.put("viewId", viewId);
			viewJSON.put("baseCI", baseCI);
			// Views without a favourite row get neither key; favourite is stored as the string
			// "true".
			if (viewDataDO.containsTable("FavouriteBusinessViews"))
			{
				Row favViewRow = viewDataDO.getRow("FavouriteBusinessViews", new Criteria(Column.getColumn("FavouriteBusinessViews", "VIEWID"), viewId, QueryConstants.EQUAL));
				if (favViewRow != null)
				{
					viewJSON.put("favourite", "true");
					viewJSON.put("position", favViewRow.get("POSITION"));
				}
			}

			viewJSON.put("baseCIIncidentCount", baseCIIncidentCount);
			viewJSON.put("baseCIProblemCount", baseCIProblemCount);
			viewJSON.put("baseCIChangeCount", baseCIChangeCount);
			viewJSON.put("baseCIEmergencyChangeCount", baseCIEChangeCount);

			// Runs further queries per card and yields an empty object when the base CI is neither
			// an IT service nor a business service.
			JSONObject ownerJSON = getOwnerDetails(baseCI);
			viewJSON.put("ownerDetails", ownerJSON);

			viewJSON.put("incidentCount", incidentCount);
			viewJSON.put("problemCount", problemCount);
			viewJSON.put("changeCount", changeCount);
			viewJSON.put("emergencyChangeCount", emergencyChangeCount);

			// url adds the iframe and dashboard flags for embedding, and newTabUrl is the same map
			// address without them.
			viewJSON.put("url", "/RelationshipMapD3.do?operation=showRelD3&viewId=" + viewId.toString() + "&ciId=" + baseCI.toString() + "&iframe=true&dashboard=true");

			viewJSON.put("newTabUrl", "/RelationshipMapD3.do?operation=showRelD3&viewId=" + viewId.toString() + "&ciId=" + baseCI.toString());

			views.put(viewJSON);
		}

		return views;
	}

	/**
	 * For an IT Service CI, reads ITService.MANAGEDBY; for a Business Service CI, reads
	 * BusinessService.OWNEDBY. It then follows user, user contact info and contact info to return
	 * name, email and phone. CIs of any other type return an empty object.
	 */
	public JSONObject getOwnerDetails(Long ciId) throws Exception
	{
		Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciId);
		// Type IDs for both service types are resolved through CMDBUtil on every call.
		Long itServiceId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IT Service"));
		Long businesServiceId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Business Service"));
		JSONObject ownerJSON = new JSONObject();

		if (ciTypeId.equals(itServiceId) || ciTypeId.equals(businesServiceId))
		{
			String table = "BusinessService";
			String column = "OWNEDBY";
			if (ciTypeId.equals(itServiceId))
			{
				table = "ITService";
				column = "MANAGEDBY";
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable(table));
			String[] base = {column};
			String[] ref = {"USER_ID"};

			// Left joins keep the service row even when no user or contact info is linked, so
			// name, email and phone are each added only when their rows exist.
			Join ownerJoin = new Join(table, "AaaUser", base, ref, Join.LEFT_JOIN);
			sql.addJoin(ownerJoin);

			Join contactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", ref, ref, Join.LEFT_JOIN);
			sql.addJoin(contactInfoJoin);

			String[] ref2 = {"CONTACTINFO_ID"};

			Join usercontactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", ref2, ref2, Join.LEFT_JOIN);
			sql.addJoin(usercontactInfoJoin);

			sql.addSelectColumn(Column.getColumn(table, column));
			sql.addSelectColumn(Column.getColumn(table, "CIID"));

			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

			sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
			sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
			sql.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));

			Criteria c = new Criteria(Column.getColumn(table, "CIID"), ciId, QueryConstants.EQUAL);

			sql.setCriteria(c);
			DataObject ciDO = DataAccessUtil.getInstance().get(sql);

			if (ciDO.containsTable(table) && ciDO.containsTable("AaaUser"))
			{
				// Only the first user row and the first contact row are used; a user with several
				// contact records gets the first one fetched.
				Row userRow = ciDO.getFirstRow("AaaUser");
				if (userRow != null)
				{
					String ownerName = (String) userRow.get("FIRST_NAME");
					ownerJSON.put("name", ownerName);
				}

				if (ciDO.containsTable("AaaContactInfo"))
				{
					Row contactRow = ciDO.getFirstRow("AaaContactInfo");
					if (contactRow != null)
					{
						String emailId = (String) contactRow.get("EMAILID");
						String phone = (String) contactRow.get("LANDLINE");

						ownerJSON.put("email", emailId);
						ownerJSON.put("phone", phone);
					}
				}

			}
		}

		return ownerJSON;
	}

	/**
	 * Returns the view row as JSON with name and description URL-encoded and, when site rows
	 * exist, a sites array of site ID and name pairs.
	 */
	public JSONObject getViewDetails(Long viewId) throws DataAccessException, Exception
	{
		DataObject viewDO = getViewDOFromCache();
		Criteria rvCriteria = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
		Row r = viewDO.getRow("RelationshipView", rvCriteria);

		JSONArray viewSites = new JSONArray();

		// Site rows are reached through the view row in the joined DataObject, so only this view's
		// sites are listed.
		Iterator it = viewDO.getRows("RelationshipViewPermittedSites", r);
		while (it.hasNext())
		{
			Row siteRow = (Row) it.next();
			Long siteId = (Long) siteRow.get("SITEID");
			// Each site name costs one call to ServiceDeskUtil.
			String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
			JSONObject siteJSON = new JSONObject();
			siteJSON.put("siteId", siteId);
			siteJSON.put("siteName", siteName);
			viewSites.put(siteJSON);
		}

		JSONObject viewDetails = r.getAsJSON();

		String viewName = viewDetails.getString("name");
		viewName = URLEncoder.encode(viewName, "UTF-8");
		viewDetails.put("name", viewName);

		// org.json getString throws a JSONException when the key is absent, so the row JSON must
		// carry a description.
		String description = viewDetails.getString("description");
		description = URLEncoder.encode(description, "UTF-8");
		viewDetails.put("description", description);

		if (viewSites.length() > 0)
		{
			viewDetails.put("sites", viewSites);
		}

		return viewDetails;
	}

	// Saves view to the database. Returns null in case of a data access
	// exception, otherwise returns the saved view ID.
	public Long saveView(String viewName, JSONObject data, Long baseCiid, String description, String visibility, Boolean isEditable, String[] site, Long userId) throws Exception
	{
		try
		{
			// Order inside the transaction matters. The view row is saved first because its
			// returned ID keys the data rows. Stats are computed last so that their query sees the
			// data rows just added. Exceptions other than DataAccessException pass to the caller.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			Long viewId = saveNewView(viewName, baseCiid, description, visibility, isEditable, site, userId);
			DataObject viewDataDO = DataAccessUtil.getInstance().constructDataObject();
			viewDataDO = saveMapData(viewId, baseCiid, data, viewDataDO);
			ResourcesUtil.getInstance().add(viewDataDO);
			updateBusinessViewStats(new Long[] { viewId });
			ResourcesUtil.getInstance().getUserTransaction().commit();
			return viewId;
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Exception while creating business view", e);
		}
		return null;

	}

	/**
	 * Saves the view row and, for a public view with a non-empty site array, one permitted-site
	 * row per entry, all in a single add. Returns the ID read back from the saved DataObject.
	 */
	private Long saveNewView(String viewName, Long baseCiid, String description, String visibility, Boolean isEditable, String[] site, Long userId) throws DataAccessException, Exception
	{
		DataObject newRVDO = DataAccessUtil.getInstance().constructDataObject();
		Row newRVRow = new Row("RelationshipView");
		newRVRow.set("NAME", viewName);
		newRVRow.set("BASECIID", baseCiid);
		newRVRow.set("DESCRIPTION", description);
		newRVRow.set("VISIBILITY", visibility);
		newRVRow.set("ISEDITABLE", isEditable);
		newRVRow.set("CREATEDBY", userId);
		newRVDO.addRow(newRVRow);
		if (visibility.equals("public") && site != null && site.length != 0)
		{
			for (String s : site)
			{
				Row siteRow = new Row("RelationshipViewPermittedSites");
				// Site rows take the ID value from the unsaved view row, so both kinds of row sit
				// in one DataObject and are added together.
				siteRow.set("VIEWID", newRVRow.get("ID"));
				// Each entry must be a decimal site ID; Long.parseLong throws
				// NumberFormatException otherwise.
				siteRow.set("SITEID", Long.parseLong(s));
				newRVDO.addRow(siteRow);
			}
		}
		DataObject savedDO = ResourcesUtil.getInstance().add(newRVDO);
		// The ID is read from the DataObject returned by add, not from the row built above.
		Long viewId = (Long) savedDO.getFirstValue("RelationshipView", "ID");
		ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Business views", "View created successfully " + viewId, "-", 2, 1, userId);

		return viewId;
	}

	/**
	 * Adds rows to the given DataObject without persisting them; callers save or update it.
	 * viewData must hold a nodes object keyed by CI ID string and a links array whose entries
	 * carry source, target and relationshipId.
	 */
	private DataObject saveMapData(Long viewId, Long baseCIID, JSONObject viewData, DataObject viewDataDO) throws DataAccessException, Exception
	{

		JSONObject nodes = viewData.getJSONObject("nodes");
		JSONArray links = viewData.getJSONArray("links");
		// One row per link plus a final row for the base CI
		for (int i = 0; i < links.length() + 1; i++)
		{
			JSONObject target = null;
			Long relId = null;
			Long parentCiid = null;
			// Example: base CI 1 and links [{source:1,target:2,relationshipId:10}] give a row for
			// CI 2 with parent 1 and relationship 10, then a row for CI 1 with parent -1 and no
			// relationship. The -1 parent marks the base row for every reader in this class.
			if (i == links.length())
			{
				target = nodes.getJSONObject(baseCIID.toString());
				parentCiid = -1l;
			}
			else
			{
				JSONObject link = links.getJSONObject(i);
				target = nodes.getJSONObject(link.get("target").toString());
				relId = link.getLong("relationshipId");
				parentCiid = link.getLong("source");
				if (link.has("isReference"))
				{
					// target is the shared node object, so the flag stays on it and every later
					// row written for the same node stores it too; rows already serialized are not
					// affected.
					target.put("isReference", true);
				}
			}

			Boolean expanded = false;
			if (target.has("expanded"))
			{
				expanded = target.getBoolean("expanded");
			}

			// The base row is always stored as expanded, whatever its node says.
			if (parentCiid.equals(-1l))
			{
				expanded = true;
			}

			Row dataRow = new Row("RelationshipViewData");
			dataRow.set("VIEWID", viewId);
			dataRow.set("CIID", target.getLong("CIID"));
			dataRow.set("PARENTCIID", parentCiid);
			dataRow.set("RELATIONSHIPID", relId);
			// The whole node JSON, including position and flags, is kept in DATA and parsed back
			// by getNodes and getLinks.
			dataRow.set("DATA", target.toString());
			dataRow.set("ISEXPANDED", expanded);
			viewDataDO.addRow(dataRow);
		}
		return viewDataDO;
	}

	/**
	 * Replaces all data rows of a view in one update. The existing rows are deleted in memory and
	 * rebuilt by saveMapData. The view row then gets the last-edited user and time, and
	 * ResourcesUtil writes deletes, adds and changes together.
	 */
	public void updateMapData(long viewId, JSONObject viewData, Long baseCI, Long userId) throws DataAccessException, Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] base = {"ID"};
		String[] ref = {"VIEWID"};
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", base, ref, Join.LEFT_JOIN);
		sql.addJoin(viewdataJoin);
		sql.addSelectColumn(new Column("RelationshipViewData", "*"));
		sql.addSelectColumn(new Column("RelationshipView", "*"));
		Criteria vdCr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
		sql.setCriteria(vdCr);
		DataObject viewDataDO = DataAccessUtil.getInstance().get(sql);
		viewDataDO.deleteRows("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL));
		viewDataDO = saveMapData(viewId, baseCI, viewData, viewDataDO);
		// With the criteria on a single ID, the DataObject holds one RelationshipView row.
		Row viewRow = viewDataDO.getRow("RelationshipView");
		viewRow.set("LASTEDITEDBY", userId);
		// Stored as milliseconds since the epoch.
		viewRow.set("LASTEDITEDAT", System.currentTimeMillis());
		ResourcesUtil.getInstance().update(viewDataDO);
	}

	/**
	 * Recomputes BusinessViewStats for each given view by summing COUNT per module over the
	 * CIInfo_OtherApps rows of every CI in the view, base CI included. Example: CIs 1 and 2 with
	 * Request COUNTs 4 and 3 give INCIDENT 7.
	 */
	public void updateBusinessViewStats(Long[] viewIds) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = {"ID"};
		String[] viewIdCol = {"VIEWID"};
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(viewdataJoin);
		String[] ciIdCol = {"CIID"};
		Join join1 = new Join("RelationshipViewData", "CIInfo_OtherApps", ciIdCol, ciIdCol, Join.LEFT_JOIN);
		sq.addJoin(join1);

		Join join2 = new Join("RelationshipView", "BusinessViewStats", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(join2);

		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sq.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
		sq.addSelectColumn(Column.getColumn("BusinessViewStats", "*"));
		Criteria vdCr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewIds, QueryConstants.IN);
		sq.setCriteria(vdCr);
		DataObject ciinfoDO = DataAccessUtil.getInstance().get(sq);

		Iterator viewIt = ciinfoDO.getRows("RelationshipView");
		while (viewIt.hasNext())
		{
			Row r = (Row) viewIt.next();
			Long viewId = (Long) r.get("ID");
			ArrayList<Long> cis = new ArrayList<Long>();
			// Data rows are reached through the view row, so cis holds only this view's CIs; a CI
			// listed twice adds nothing extra, because the IN criteria filters the
			// CIInfo_OtherApps rows rather than repeating them.
			Iterator vIt = ciinfoDO.getRows("RelationshipViewData", r);
			while (vIt.hasNext())
			{
				Row viewdataRow = (Row) vIt.next();
				Long ciId = (Long) viewdataRow.get("CIID");
				cis.add(ciId);
			}
			Criteria c = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), cis.toArray(), QueryConstants.IN);
			Iterator reqIt = ciinfoDO.getRows("CIInfo_OtherApps", c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Request", QueryConstants.LIKE)));
			Long requestCount = getSum(reqIt);

			Iterator problemIt = ciinfoDO.getRows("CIInfo_OtherApps", c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Problem", QueryConstants.LIKE)));
			Long problemCount = getSum(problemIt);

			Iterator changeIt = ciinfoDO.getRows("CIInfo_OtherApps", c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Change", QueryConstants.LIKE)));
			Long changeCount = getSum(changeIt);

			Iterator eChangeIt = ciinfoDO.getRows("CIInfo_OtherApps", c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "EmergencyChange", QueryConstants.LIKE)));
			Long eChangeCount = getSum(eChangeIt);

			Row bvsRow = new Row("BusinessViewStats");
			// The existing stats row is reused when the join returned one, so each view keeps a
			// single stats row; otherwise a new one is added.
			if (ciinfoDO.getRow("BusinessViewStats", r) != null)
			{
				bvsRow = ciinfoDO.getRow("BusinessViewStats", r);
			}

			bvsRow.set("VIEWID", viewId);
			bvsRow.set("PROBLEM", problemCount);
			bvsRow.set("CHANGE", changeCount);
			bvsRow.set("INCIDENT", requestCount);
			bvsRow.set("EMERGENCYCHANGE", eChangeCount);
			if (ciinfoDO.getRow("BusinessViewStats", r) != null)
				ciinfoDO.updateRow(bvsRow);
			else
				ciinfoDO.addRow(bvsRow);
		}
		// One update writes the stats of every view in the array.
		ResourcesUtil.getInstance().update(ciinfoDO);
	}

	/**
	 * Adds up the COUNT values of the rows; an iterator with no rows gives 0.
	 */
	private Long getSum(Iterator rows)
	{
		Long sum = new Long(0);
		while (rows.hasNext())
		{
			Row r = (Row) rows.next();
			sum = sum + (Long) r.get("COUNT");
		}

		return sum;
	}

	/**
	 * Updates name, description, visibility and editable flag. Sites are replaced when the view is
	 * public and site is non-empty, and all are removed when site is null. They are left as they
	 * are when site is an empty array, or when the view is private and site is non-null.
	 * DataAccessException is logged and not rethrown; other exceptions reach the caller.
	 */
	public void updateView(Long viewId, String viewName, String description, String visibility, Boolean isEditable, String[] site, Long userId) throws Exception
	{
		try
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));
			String[] base = {"ID"};
			String[] ref = {"VIEWID"};
			Join viewsitesJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", base, ref, Join.LEFT_JOIN);
			sql.addJoin(viewsitesJoin);
			sql.addSelectColumn(new Column("RelationshipView", "*"));
			sql.addSelectColumn(new Column("RelationshipViewPermittedSites", "*"));
			Criteria cr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
			sql.setCriteria(cr);
			DataObject viewDO = DataAccessUtil.getInstance().get(sql);
			Row viewRow = viewDO.getFirstRow("RelationshipView");
			viewRow.set("NAME", viewName);
			viewRow.set("DESCRIPTION", description);
			viewRow.set("VISIBILITY", visibility);
			viewRow.set("ISEDITABLE", isEditable);
			viewDO.updateRow(viewRow);
			if (visibility.equals("public") && site != null && site.length != 0)
			{
				// Delete and add happen in the same DataObject, so the single update swaps the old
				// site list for the new one.
				if (viewDO.containsTable("RelationshipViewPermittedSites"))
					viewDO.deleteRows("RelationshipViewPermittedSites", new Criteria(Column.getColumn("RelationshipViewPermittedSites", "VIEWID"), viewId, QueryConstants.EQUAL));
				for (String s : site)
				{
					Row siteRow = new Row("RelationshipViewPermittedSites");
					siteRow.set("VIEWID", viewId);
					siteRow.set("SITEID", Long.parseLong(s));
					viewDO.addRow(siteRow);
				}
			}
			else if (site == null && viewDO.containsTable("RelationshipViewPermittedSites"))
				viewDO.deleteRows("RelationshipViewPermittedSites", new Criteria(Column.getColumn("RelationshipViewPermittedSites", "VIEWID"), viewId, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().update(viewDO);
			// The log entry is written only after the update returns.
			ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Business views", "View updated successfully " + viewId, "-", 2, 2, userId);
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Exception while updating Business view", e);
		}
	}

	/**
	 * Returns nodes and links rebuilt from the stored data rows. Any exception is logged at INFO
	 * and whatever was put so far is returned, so callers may get an empty object, or nodes and
	 * links without the missing-link flag.
	 */
	public JSONObject loadView(Long viewId)
	{
		JSONObject data = new JSONObject();

		try
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipViewData"));
			String[] base = {"CIID"};
			String[] ref = {"CIID"};
			Join ciJoin = new Join("RelationshipViewData", "CI", base, base, Join.LEFT_JOIN);
			sql.addJoin(ciJoin);
			Join swInfoJoin = new Join("CI", "SoftwareInfo", base, base, Join.LEFT_JOIN);
			sql.addJoin(swInfoJoin);
			String[] swId = {"SOFTWAREID"};
			Join swListjoin = new Join("SoftwareInfo", "SoftwareList", swId, swId, Join.LEFT_JOIN);
			sql.addJoin(swListjoin);
			String[] baseCiType = {"CITYPEID"};
			String[] refCiType = {"TYPEID"};
			Join ciTypeJoin1 = new Join("CI", "CIType", baseCiType, refCiType, Join.LEFT_JOIN);
			sql.addJoin(ciTypeJoin1);
			// The DataObject is passed whole to CMDBXmlUtil.getCIDetails for each node, so the
			// joined CI, type and software tables travel with it.
			Join otherAppsJoin = new Join("RelationshipViewData", "CIInfo_OtherApps", base, ref, Join.LEFT_JOIN);
			sql.addJoin(otherAppsJoin);
			String[] baseRelId = {"RELATIONSHIPID"};
			String[] refRelId = {"CIRELATIONSHIPID"};
			Join cirelJoin = new Join("RelationshipViewData", "CIRelationships", baseRelId, refRelId, Join.LEFT_JOIN);
			sql.addJoin(cirelJoin);
			String[] relTypeId = {"RELATIONSHIPTYPEID"};
			Join relTypeJoin = new Join("CIRelationships", "RelationshipType", relTypeId, relTypeId, Join.LEFT_JOIN);
			sql.addJoin(relTypeJoin);

			String[] relId1 = {"RELDID1"};
			// CIRelAttributes is joined twice, under the aliases AttributesAvail1 and
			// AttributesAvail2, once on RELDID1 and once on RELDID2, so an attribute row is found
			// on either column.
			Join attrJoin1 = new Join("CIRelationships", "CIRelAttributes", refRelId, relId1, "CIRelationships", "AttributesAvail1", Join.LEFT_JOIN);
			sql.addJoin(attrJoin1);
			String[] relId2 = {"RELDID2"};
			Join attrJoin2 = new Join("CIRelationships", "CIRelAttributes", refRelId, relId2, "CIRelationships", "AttributesAvail2", Join.LEFT_JOIN);
			sql.addJoin(attrJoin2);
			sql.addSelectColumn(new Column("RelationshipViewData", "*"));

			sql.addSelectColumn(new Column("CIInfo_OtherApps", "*"));
			sql.addSelectColumn(new Column("CI", "CIID"));
			sql.addSelectColumn(new Column("CI", "CITYPEID"));
			sql.addSelectColumn(new Column("CI", "CINAME"));
			sql.addSelectColumn(new Column("CIType", "TYPEID"));
			sql.addSelectColumn(new Column("CIType", "TYPENAME"));

			sql.addSelectColumn(new Column("CIType", "ICON"));
			sql.addSelectColumn(new Column("CIType", "IMAGEPATH"));
			sql.addSelectColumn(new Column("SoftwareInfo", "SOFTWAREINFOID"));
			sql.addSelectColumn(new Column("SoftwareInfo", "SOFTWAREID"));
			sql.addSelectColumn(new Column("SoftwareInfo", "CIID"));
			sql.addSelectColumn(new Column("SoftwareList", "SOFTWAREID"));
			sql.addSelectColumn(new Column("SoftwareList", "SOFTWARENAME"));

			sql.addSelectColumn(new Column("CIRelationships", "CIRELATIONSHIPID"));
			sql.addSelectColumn(new Column("CIRelationships", "RELATIONSHIPTYPEID"));

			sql.addSelectColumn(new Column("CIRelationships", "RELATIONSHIPID"));

			sql.addSelectColumn(new Column("RelationshipType", "RELATIONSHIPTYPEID"));
			sql.addSelectColumn(new Column("RelationshipType", "RELATIONSHIP"));
			sql.addSelectColumn(new Column("AttributesAvail1", "*"));
			sql.addSelectColumn(new Column("AttributesAvail2", "*"));

			Criteria cr = new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL);
			sql.setCriteria(cr);
			DataObject viewDataDO = DataAccessUtil.getInstance().get(sql);

			// Broken rows are found first so that getNodes and getLinks skip the same row IDs.
			HashMap<String, Object> missingData = checkForMissingLinks(viewDataDO);
			HashSet<Long> missingLinks = (HashSet<Long>) missingData.get("missingLinks");
			JSONArray nodes = getNodes(viewDataDO, missingLinks);
			JSONArray links = getLinks(viewDataDO, missingLinks);

			data.put("nodes", nodes);
			data.put("links", links);

			if (!missingLinks.isEmpty())
			{
				Long ciWithMissingLink = (Long) missingData.get("ciWithMissingLink");
				// Only one CI is named even when several chains break: the last unresolved parent
				// that checkForMissingLinks recorded.
				String ciName = CMDBUtil.getInstance().getCINameToDisplay(ciWithMissingLink);
				data.put("missingLinks", true);
				data.put("ciWithMissingLink", ciName);

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Failed to load business view ", e);
		}

		return data;
	}

	/**
	 * Builds one link per non-base row that is not marked missing. Each link carries the relation
	 * name and IDs and, when attribute rows exist, relationship attributes fetched through
	 * CMDBUtil for the current user.
	 */
	private JSONArray getLinks(DataObject viewDataDO, Set<Long> missingLinks) throws DataAccessException, Exception
	{
		JSONArray links = new JSONArray();
		Iterator it = viewDataDO.getRows("RelationshipViewData");
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			if (missingLinks.contains((Long) r.get("ID")))
				continue;

			Long parentCiId = (Long) r.get("PARENTCIID");
			Long ciId = (Long) r.get("CIID");
			String data = (String) r.get("DATA");
			JSONObject dataJSON = new JSONObject(data);
			JSONObject link = new JSONObject();
			if (!parentCiId.equals(-1l))
			{
				Long relId = (Long) r.get("RELATIONSHIPID");
				JSONObject relationDetails = new JSONObject();
				// getValue with the row follows the join to that row's CIRelationships entry.
				Integer relationshipTypeId = ((Long) viewDataDO.getValue("CIRelationships", "RELATIONSHIPTYPEID", r)).intValue();
				Long relationshipId = (Long) viewDataDO.getValue("CIRelationships", "RELATIONSHIPID", r);

				Criteria criteria_relTypeName = new Criteria(Column.getColumn("RelationshipType", "RELATIONSHIPTYPEID"), relationshipTypeId, QueryConstants.EQUAL);
				String relationshipType = (String) viewDataDO.getValue("RelationshipType", "RELATIONSHIP", criteria_relTypeName);

				Criteria criteria_Attribute1 = new Criteria(Column.getColumn("AttributesAvail1", "RELDID1"), relId, QueryConstants.EQUAL);
				Long attributeAvail1 = (Long) viewDataDO.getValue("AttributesAvail1", "PRIMARYKEYID", criteria_Attribute1);
				Criteria criteria_Attribute2 = new Criteria(Column.getColumn("AttributesAvail2", "RELDID2"), relId, QueryConstants.EQUAL);
				Long attributeAvail2 = (Long) viewDataDO.getValue("AttributesAvail2", "PRIMARYKEYID", criteria_Attribute2);

				boolean havingRelAttribute = false;
				if (attributeAvail2 != null || attributeAvail1 != null)
				{

					havingRelAttribute = true;
				}

				// Attributes are fetched only when one of the alias joins found a row, which saves
				// a call for each link without attributes.
				if (havingRelAttribute && relationshipId != null)
				{

					JSONObject ciRelAttr = CMDBUtil.getInstance().getRelationshipAttributesInfo(relationshipId, relId, ServiceDeskUtil.getInstance().getUserId());
					relationDetails.put("ciRelAttr", ciRelAttr);
				}
				relationDetails.put("relation", relationshipType);
				relationDetails.put("relId", relId.toString());
				relationDetails.put("relTypeId", relationshipTypeId.toString());
				link.put("source", parentCiId);
				link.put("target", ciId);
				link.put("relationshipData", relationDetails);

				Criteria linkRefCriteria = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId, QueryConstants.EQUAL);
				linkRefCriteria = linkRefCriteria.and(new Criteria(Column.getColumn("RelationshipViewData", "ID"), r.get("ID"), QueryConstants.NOT_EQUAL));

				// isReference survives only when the stored node carried the flag and another data
				// row in the view holds the same CI; otherwise the link is returned as a plain
				// link.
				if (dataJSON.has("isReference") && viewDataDO.getRow("RelationshipViewData", linkRefCriteria) != null)
				{
					link.put("isReference", true);
				}

				links.put(link);
			}
		}

		return links;
	}

	/**
	 * Builds one node per distinct CI. The first data row for a CI supplies its saved position and
	 * expanded flag, and CMDBXmlUtil supplies the details.
	 */
	private JSONArray getNodes(DataObject viewDataDO, Set<Long> missingLinks) throws DataAccessException, Exception
	{
		Iterator it = viewDataDO.getRows("RelationshipViewData");
		Set<Long> ciSet = new HashSet<Long>();
		JSONArray nodes = new JSONArray();
		ArrayList<Long> nodesToBeCheckedForChildren = new ArrayList<Long>();
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			if (missingLinks.contains((Long) r.get("ID")))
				continue;

			Long ciId = (Long) r.get("CIID");

			if (!ciSet.contains(ciId))
			{
				String cidata = (String) r.get("DATA");
				JSONObject nodeObj = new JSONObject(cidata);
				JSONObject ciDetails = CMDBXmlUtil.getInstance().getCIDetails(viewDataDO, ciId);

				// Saved x and y come back as fx and fy; y is read whenever x is present.
				if (nodeObj.has("x"))
				{
					Double fx = nodeObj.getDouble("x");
					Double fy = nodeObj.getDouble("y");
					ciDetails.put("fx", fx);
					ciDetails.put("fy", fy);
				}
				// Only a true expanded flag is copied; false is left off.
				if (nodeObj.has("expanded") && ((Boolean) nodeObj.get("expanded")).booleanValue())
				{
					ciDetails.put("expanded", nodeObj.get("expanded"));
				}

				// A CI that is the parent of any row in the view has children; the rest are
				// checked against CIRelationships in one query afterwards.
				if (viewDataDO.getRow("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "PARENTCIID"), ciId, QueryConstants.EQUAL)) != null)
				{
					ciDetails.put("hasChildren", true);
				}
				else
				{
					nodesToBeCheckedForChildren.add(ciId);
				}

				nodes.put(ciDetails);
				ciSet.add(ciId);
			}

		}

		// Example: CI 7 with no child in the view but a relationship to CI 9, which is not mapped
		// next to it, gets hasChildren true.
		HashSet<Long> nodesContainingChildren = checkForChildren(nodesToBeCheckedForChildren, viewDataDO);
		for (int i = 0; i < nodes.length(); i++)
		{
			JSONObject n = nodes.getJSONObject(i);
			if (nodesContainingChildren.contains(n.getLong("CIID")))
			{
				n.put("hasChildren", true);
			}
			else if (!n.has("hasChildren"))
				n.put("hasChildren", false);
			// Every node ends with hasChildren set to true or false.
			nodes.put(i, n);
		}

		return nodes;
	}

	// Marks view data rows whose parent chain does not lead back to the base CI
	private HashMap<String, Object> checkForMissingLinks(DataObject viewDataDO) throws Exception
	{
		HashSet<Long> missingLinks = new HashSet<Long>();
		HashSet<Long> correctLinks = new HashSet<Long>();
		HashMap<String, Object> missingData = new HashMap<String, Object>();

		// Each non-base row not yet classified is walked upward by looking up its parent CI as the
		// CIID of another row. A missing parent marks the starting row and every row walked as
		// missing, and records that parent CI. Reaching the base (-1) or a row already known
		// correct marks the walked rows correct. Meeting a row twice ends the walk with no mark.
		Iterator it = viewDataDO.getRows("RelationshipViewData");
		ArrayList<Long> temp = new ArrayList<Long>();
		while (it.hasNext())
		{
			Row r = (Row) it.next();

			Long parentCiId = (Long) r.get("PARENTCIID");
			Long id = (Long) r.get("ID");

			Long tempParentId = parentCiId;

			if ((missingLinks.contains(id)) || (correctLinks.contains(id)) || parentCiId.equals(-1l))
				continue;
			temp.clear();
			do
			{
				// getRow returns one row, so when a CI appears in several rows only one of its
				// chains is followed.
				Row r2 = viewDataDO.getRow("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "CIID"), tempParentId, QueryConstants.EQUAL));
				if (r2 == null)
				{
					missingData.put("ciWithMissingLink", tempParentId);
					missingLinks.add(id);
					// Example: rows A (CI 2, parent 1), B (CI 1, parent -1) and C (CI 3, parent
					// 9), with no row for CI 9. A reaches B and is kept, C is marked missing, and
					// ciWithMissingLink becomes 9.
					missingLinks.addAll(temp);
					break;
				}

				Long temprvdId = (Long) r2.get("ID");
				tempParentId = (Long) r2.get("PARENTCIID");

				// Cycle guard; without it a loop of parents would never end.
				if (temp.contains(temprvdId))
				{

					break;
				}

				temp.add(temprvdId);
				if (correctLinks.contains(temprvdId) || tempParentId.equals(-1l))
				{
					// temp holds only the rows above the starting row, so the starting row itself
					// is not recorded as correct; only its ancestors are skipped later.
					correctLinks.addAll(temp);
					break;
				}
			}
			while (true);
		}
		missingData.put("missingLinks", missingLinks);

		return missingData;
	}

	/**
	 * Collects the CIs next to ciId in this view: the parent of each row where ciId is the child,
	 * and the child of each row where it is the parent. A base row contributes -1.
	 */
	private ArrayList<Long> getMappedCIs(Long ciId, DataObject viewDataDO) throws DataAccessException, Exception
	{
		Criteria c = new Criteria(Column.getColumn("RelationshipViewData", "PARENTCIID"), ciId, QueryConstants.EQUAL);
		c = c.or(new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId, QueryConstants.EQUAL));
		Iterator it = viewDataDO.getRows("RelationshipViewData", c);
		ArrayList<Long> mappedCIs = new ArrayList<Long>();
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			if (r.get("CIID").equals(ciId))
				mappedCIs.add((Long) r.get("PARENTCIID"));
			else
				mappedCIs.add((Long) r.get("CIID"));
		}
		return mappedCIs;
	}

	/**
	 * Queries relationships whose CIID side is one of the given CIs, and keeps each CI that has a
	 * relationship to some CIID2 not already mapped next to it in the view.
	 */
	private HashSet<Long> checkForChildren(ArrayList<Long> cis, DataObject viewDataDO) throws DataAccessException, Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CIRelationships"));
		sql.addSelectColumn(new Column("CIRelationships", "*"));
		Criteria cr = new Criteria(Column.getColumn("CIRelationships", "CIID"), cis.toArray(), QueryConstants.IN);
		sql.setCriteria(cr);
		HashSet<Long> nodesContainingChildren = new HashSet<Long>();
		DataObject childrenDetails = DataAccessUtil.getInstance().get(sql);

		Iterator it = childrenDetails.getRows("CIRelationships");
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			Long ciId = (Long) r.get("CIID");
			ArrayList<Long> mappedCIs = getMappedCIs(ciId, viewDataDO);
			// NOT_IN over the mapped neighbours leaves only relationships that lead outside what
			// the view already shows.
			Criteria c = new Criteria(Column.getColumn("CIRelationships", "CIID2"), mappedCIs.toArray(), QueryConstants.NOT_IN);
			c = c.and(new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId, QueryConstants.EQUAL));
			if (childrenDetails.getRow("CIRelationships", c) != null)
			{
				nodesContainingChildren.add(ciId);
			}
		}

		return nodesContainingChildren;
	}

	/**
	 * Returns the stored ISEDITABLE flag, except that the view's creator always gets true.
	 */
	public Boolean isEditable(Long userId, Long viewId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));
		sql.addSelectColumn(new Column("RelationshipView", "*"));
		Criteria cr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
		sql.setCriteria(cr);
		DataObject viewDO = DataAccessUtil.getInstance().get(sql);

		Boolean editable = (Boolean) viewDO.getFirstValue("RelationshipView", "ISEDITABLE");
		Long createdUser = (Long) viewDO.getFirstValue("RelationshipView", "CREATEDBY");

		if (createdUser.compareTo(userId) == 0)
		{
			editable = true;
		}
		return editable;

	}

	/**
	 * Returns the IDs of views with at least one data row for any of the given CIs; the inner join
	 * drops views with no match.
	 */
	public List<Long> getViewsContainingCIs(Long[] ciIds) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = {"ID"};
		String[] viewIdCol = {"VIEWID"};
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.INNER_JOIN);
		sq.addJoin(viewdataJoin);
		sq.setCriteria(new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciIds, QueryConstants.IN));

		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		DataObject viewDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = viewDO.getRows("RelationshipView");

		ArrayList<Long> viewIds = new ArrayList<Long>();

		while (it.hasNext())
		{
			Row r = (Row) it.next();
			viewIds.add((Long) r.get("ID"));
		}
		return viewIds;

	}

	/**
	 * Expands the given relationship IDs through CIRelationshipsHierarchy before looking for
	 * views: every hierarchy row naming an ID in either column adds both of its IDs. Example:
	 * input {10} and a hierarchy row (10, 11) give {10, 11}, while an ID with no hierarchy row is
	 * not searched.
	 */
	public List<Long> getViewsContainingRelationship(long[] deletedRelIds) throws Exception
	{
		SelectQuery inverserelsq = new SelectQueryImpl(Table.getTable("CIRelationshipsHierarchy"));
		Criteria inverserelCriteria = new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID"), deletedRelIds, QueryConstants.IN);
		inverserelCriteria = inverserelCriteria.or(new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID2"), deletedRelIds, QueryConstants.IN));
		inverserelsq.setCriteria(inverserelCriteria);
		inverserelsq.addSelectColumn(Column.getColumn("CIRelationshipsHierarchy", "*"));
		DataObject ciRelHierarchyDO = DataAccessUtil.getInstance().get(inverserelsq);

		Iterator it2 = ciRelHierarchyDO.getRows("CIRelationshipsHierarchy");
		HashSet<Long> deletedRelationships = new HashSet<Long>();
		while (it2.hasNext())
		{

			Row r = (Row) it2.next();
			deletedRelationships.add((Long) r.get("CIRELATIONSHIPID"));
			deletedRelationships.add((Long) r.get("CIRELATIONSHIPID2"));
		}
		Long[] deletedRels = deletedRelationships.toArray(new Long[deletedRelationships.size()]);
		List<Long> viewIds = getViewsContainingCIRelationships(deletedRels);

		return viewIds;
	}

	/**
	 * Returns the IDs of views that have a data row using any of the given relationship IDs.
	 */
	public List<Long> getViewsContainingCIRelationships(Long[] ciRelationshipIds) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = {"ID"};
		String[] viewIdCol = {"VIEWID"};
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.INNER_JOIN);
		sq.addJoin(viewdataJoin);
		sq.setCriteria(new Criteria(Column.getColumn("RelationshipViewData", "RELATIONSHIPID"), ciRelationshipIds, QueryConstants.IN));

		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		DataObject viewDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = viewDO.getRows("RelationshipView");

		ArrayList<Long> viewIds = new ArrayList<Long>();

		while (it.hasNext())
		{
			Row r = (Row) it.next();
			viewIds.add((Long) r.get("ID"));
		}
		return viewIds;

	}
}
