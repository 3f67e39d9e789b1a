/*
 * Stores a customer portal link's icon when the link is created or edited. Both paths first let
 * the base handler build the DataObject, then `updateIconPathInDO` rewrites the ICON column of the
 * PortalLinkConfiguration row. A forward-slash path is relocated: the named file is moved from the
 * current user's temporary inline folder into a custom icons folder, and only the bare file name
 * is stored. A value containing a backslash is blanked. `isAuthorized` sets a
 * "customer_portal_icons" entry in `MDHThreadLocal` before the base check, and
 * `mediaPostDBOperation` later sets the same key to `Boolean.FALSE`.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class CustomerPortalLinkHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(CustomerPortalLinkHandler.class.getName());

	public CustomerPortalLinkHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject linkDO) throws Exception
	{
		// The base handler applies the request to the DataObject first, so ICON already holds the
		// incoming value when it is rewritten below.
		super.updateDOForEdit(apiRequest, linkDO);
		updateIconPathInDO(linkDO);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject linkDO = super.convertToDO(apiRequest);
		updateIconPathInDO(linkDO);
		return linkDO;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// The flag is placed in the thread-local before delegating, so it is set even when the
		// base check refuses access.
		MDHThreadLocal.setAdditionalInfo("customer_portal_icons","true");
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	private void updateIconPathInDO(DataObject linkDO) throws Exception
	{
		Row linkRow = linkDO.getRow("PortalLinkConfiguration");
		if (linkRow.get("ICON") != null)
		{
			String iconPath = (String) linkRow.get("ICON");
			// Only forward-slash paths are relocated. A value with no slash at all leaves
			// `lastIndex` at -1 and stays unchanged.
			if (!iconPath.contains("\\"))
			{
				// For example, "a/b/logo.png" gives `lastIndex` 3, and `fileName` becomes
				// "logo.png".
				int lastIndex = iconPath.lastIndexOf('/');
				if (lastIndex != -1)
				{
					String fileName = iconPath.substring(lastIndex + 1);
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					// The source file is looked up in a folder keyed by the current user's id
					// under the inline portal_icon path.
					String tempLocation = ServiceDeskUtil.webContenPath + "inline" + File.separator + "portal_icon" + File.separator + userId.toString() + File.separator;
					String finalLocation = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customerportal_icons" + File.separator;
					// The name is sanitised once, and the same result builds both the source and
					// target paths.
					fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
					File source = new File(tempLocation + fileName);
					File target = new File(finalLocation + fileName);
					// The source is deleted only after the copy and the row update succeed, so a
					// failed copy leaves the temporary file in place.
					FileUtils.copyFile(source, target);
					linkRow.set("ICON", fileName);
					linkDO.updateRow(linkRow);
					source.delete();

				}
			}
			else 
			{
				// A backslash in the path clears the icon instead of copying any file.
				linkRow.set("ICON", "");
				linkDO.updateRow(linkRow);
			}
		}
	}

	public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception
	{
		MDHThreadLocal.setAdditionalInfo("customer_portal_icons",Boolean.FALSE);
	}
}
