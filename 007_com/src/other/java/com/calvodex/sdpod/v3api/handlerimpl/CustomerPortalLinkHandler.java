/*
 * Moves an uploaded portal link icon from a per-user temporary folder into
 * custom/customerportal_icons, and stores only the bare file name in PortalLinkConfiguration.ICON.
 * On both create (convertToDO) and edit (updateDOForEdit), the parent builds or updates the data
 * object first and the icon column is rewritten afterward.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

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

	/**
	 * Requires a PortalLinkConfiguration row in the DO. A path containing a backslash gets ICON
	 * set to an empty string, and a path with no slash is left as is. For example, "a/b/logo.png"
	 * yields "logo.png", copied from webContenPath/inline/portal_icon/<userId>/ to
	 * rootDir/custom/customerportal_icons/, and ICON becomes "logo.png".
	 */
	private void updateIconPathInDO(DataObject linkDO) throws Exception
	{
		Row linkRow = linkDO.getRow("PortalLinkConfiguration");
		if (linkRow.get("ICON") != null)
		{
			String iconPath = (String) linkRow.get("ICON");
			if (!iconPath.contains("\\"))
			{
				int lastIndex = iconPath.lastIndexOf('/');
				if (lastIndex != -1)
				{
					String fileName = iconPath.substring(lastIndex + 1);
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					String tempLocation = ServiceDeskUtil.webContenPath + "inline" + File.separator + "portal_icon" + File.separator + userId.toString() + File.separator;
					String finalLocation = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customerportal_icons" + File.separator;
					// Directory traversal characters are stripped from the name before it is
					// joined to either folder path.
					fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
					File source = new File(tempLocation + fileName), target = new File(finalLocation + fileName);
					FileUtils.copyFile(source, target);
					linkRow.set("ICON", fileName);
					linkDO.updateRow(linkRow);
					// The temporary file is deleted only after copyFile returns; a failed copy
					// throws and leaves it in place. The result of delete is ignored.
					source.delete();
				}
			}
			else
			{
				linkRow.set("ICON", "");
				linkDO.updateRow(linkRow);
			}
		}
	}
}
